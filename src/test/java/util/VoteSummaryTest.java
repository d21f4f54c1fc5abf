/*
 * Checks the tally string and the passed flag of VoteSummary on a small map of votes.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class VoteSummaryTest {

	/**
	 * Builds an ActualVote that holds only a vote value; the map keys in the test are arbitrary
	 * ids.
	 */
	private static ActualVote vote(String value) {
		ActualVote vote = new ActualVote();
		vote.setVote(value);
		return vote;
	}

	@Test
	public void tallyCountsYeasAndNaysAndDecidesPassage() {
		VoteSummary summary = new VoteSummary();
		assertFalse(summary.isPassed());
		HashMap<String, ActualVote> votes = new HashMap<String, ActualVote>();
		votes.put("1001", vote("Yea"));
		votes.put("1002", vote("Yea"));
		votes.put("1003", vote("Nay"));
		votes.put("1004", vote("Excused"));
		// "Excused" counts on neither side: two Yeas and one Nay give "2-1".
		assertEquals("2-1", summary.getVoteTally(votes));
		assertTrue(summary.isPassed());
		votes.put("1005", vote("Nay"));
		// A 2-2 tie does not pass, and isPassed follows the latest tally.
		assertEquals("2-2", summary.getVoteTally(votes));
		assertFalse(summary.isPassed());
	}
}
