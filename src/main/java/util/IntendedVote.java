/*
 * Wraps one expected vote as a string that starts as "", with no check on its value.
 */
package util;

/**
 * A legislator's expected vote on a roll call, such as "Yea" or "Nay".
 */
public class IntendedVote {
	private String vote = "";

	public String getVote() {
		return vote;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}
}
