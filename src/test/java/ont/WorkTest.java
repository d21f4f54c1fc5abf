package ont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import main.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.Resource;

import util.Account;
import util.Bill;
import util.CommitteeMeeting;
import util.Legislator;
import util.LegislatorIntention;
import util.Task;
import util.VoteSummary;

public class WorkTest {

	private NHOntologyClientInterface ont;
	private TestSupport.BillServer server;
	private Account admin;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDbDirectory();
		server = new TestSupport.BillServer();
		ont = new NHOntologyClientInterface();
		Driver.ont_2 = ont;
		ont.updateAllLocalBillsFromAdvoKitServer();
		ont.updateLegislators();
		admin = ont.getUser("admin");
	}

	@After
	public void tearDown() {
		ont.shutdown();
		server.stop();
	}

	/** The bill's roll call in the chamber (HB 1 has a House and a Senate one). */
	private VoteSummary vote(Bill bill, String body) {
		// Returns the first roll call whose body matches; a bill with two House votes would give
		// the earlier one in getVotes order.
		for (VoteSummary vote : bill.getVotes()) {
			if (vote.getBody().equals(body)) {
				return vote;
			}
		}
		throw new AssertionError("no " + body + " roll call on " + bill.getBillNum() + ": " + bill.getVotes());
	}

	private Legislator legislator(String employeeNum) {
		for (Legislator leg : ont.getAllLegislators()) {
			if (employeeNum.equals(leg.getEmployeeNum())) {
				return leg;
			}
		}
		throw new AssertionError("no legislator " + employeeNum);
	}

	@Test
	public void taskWithDueDateAndPeople() {
		Bill bill = ont.getBill("HB 1");
		Account jsmith = ont.getUser("jsmith");
		// the Add Task button
		HashMap<String, String> map = new HashMap<String, String>();
		// A new task starts with these placeholders; while they stand, the checks below expect no
		// Due Date or People line.
		map.put("hasTaskDescription", "New Task");
		map.put("hasTaskPriority", "None");
		map.put("hasTaskDueDate", "None");
		map.put("hasTaskCompletionDate", "None");
		map.put("hasTaskAssignment", "None");
		map.put("isTaskCompleted", "false");
		map.put("hasTaskNote", "");
		Resource taskResource = ont.createResourceAndPopulateWithMap("Task", map);
		ont.addObjectPropertyToResource(admin.getGroupResource(), "hasTask", taskResource);
		ont.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResource);

		// a fresh task: "None" is neither a date nor a person
		ArrayList<Task> tasks = ont.getTasks(admin, bill);
		assertEquals(1, tasks.size());
		assertFalse(tasks.get(0).getEmailText().contains("Due Date:"));
		assertFalse(tasks.get(0).getEmailText().contains("People:"));
		// The task is linked to HB 1 only, so HB 2 has none.
		assertTrue(ont.getTasks(admin, ont.getBill("HB 2")).isEmpty());

		// the due-date field and the people box
		Calendar cal = Calendar.getInstance();
		cal.set(2021, Calendar.MARCH, 3, 14, 30, 0);
		// Calendar.getInstance keeps the current milliseconds and Date.toString drops them, so
		// without zeroing them the due date read back could differ from due by up to 999 ms.
		cal.set(Calendar.MILLISECOND, 0);
		Date due = cal.getTime();
		ont.setDataPropertyValue(taskResource, "hasTaskDueDate", due.toString());
		// Removing the "None" value first leaves the two accounts as the only assignments.
		ont.removePropertyFromResource(taskResource, "hasTaskAssignment");
		ont.addObjectPropertyToResource(taskResource, "hasTaskAssignment", admin.getAccountResource());
		ont.addObjectPropertyToResource(taskResource, "hasTaskAssignment", jsmith.getAccountResource());

		Task task = ont.getTasks(admin, bill).get(0);
		assertEquals(due, task.getDueDate());
		assertEquals(bill.getBillResource(), task.getBillResource());
		String text = task.getEmailText();
		// The e-mail text carries the due date in the client's weekday format and ends with the
		// two full names joined by makeListIntoString, admin first.
		assertTrue(text, text.contains("Due Date: " + NHOntologyClientInterface.getDateTextWithWeekday(due) + "\n"));
		ArrayList<String> names = new ArrayList<String>();
		names.add(admin.getFullName());
		names.add(jsmith.getFullName());
		assertTrue(text, text.endsWith("People: " + NHOntologyClientInterface.makeListIntoString(names)));
	}

	@Test
	public void intendedVoteCountedInVoteCount() {
		Bill bill = ont.getBill("HB 1");
		VoteSummary house = vote(bill, "House");
		Legislator yea = legislator("1001");
		Legislator nay = legislator("1002");
		Legislator leaning = legislator("1003");

		// the vote count's rows: a blank record per legislator, then the intention combo box
		LegislatorIntention intention = ont.getLegislatorIntentionForBill(admin, bill, house, yea);
		// A legislator with no intention yet gets a blank record, read as an empty string.
		assertEquals("", intention.getIntention());
		ont.setDataPropertyValue(intention.getLegIntentionResource(), "hasIntendedVote", "Yea");
		ont.setDataPropertyValue(ont.getLegislatorIntentionForBill(admin, bill, house, nay).getLegIntentionResource(), "hasIntendedVote", "Nay");
		ont.setDataPropertyValue(ont.getLegislatorIntentionForBill(admin, bill, house, leaning).getLegIntentionResource(), "hasIntendedVote",
				"Leaning Yea");

		// VoteCount.updateTotals: the reloaded bill, its vote of the motion, every legislator
		bill = ont.getBill(bill.getBillResource());
		VoteSummary counted = null;
		// Picks the House roll call whose motion is contained in the first one's motion; if
		// several match, the last one wins.
		for (VoteSummary item : bill.getVotes()) {
			if (house.getMotion().contains(item.getMotion()) && item.getBody().equals("House")) {
				counted = item;
			}
		}
		assertNotNull(counted);
		int[] totals = new int[3];
		for (Legislator leg : ont.getAllLegislators()) {
			String intended = ont.getLegislatorIntentionForBill(admin, bill, counted, leg).getIntention();
			if (intended.trim().length() < 1) {
				continue;
			}
			// Yea counts in slot 0, Nay in slot 1, and any other text, here "Leaning Yea", in slot
			// 2, so the three intentions give 1-1-1; blank ones were skipped above.
			totals[intended.equals("Yea") ? 0 : intended.equals("Nay") ? 1 : 2]++;
		}
		assertEquals("1-1-1", totals[0] + "-" + totals[1] + "-" + totals[2]);

		// the same legislator's intention on the Senate roll call of the bill is its own
		assertEquals("", ont.getLegislatorIntentionForBill(admin, bill, vote(bill, "Senate"), yea).getIntention());
		assertEquals("Yea", ont.getLegislatorIntentionForBill(admin, bill, counted, yea).getIntention());
	}

	/** A ScorecardItem as the Scorecard tab's check box, position box and weight field make it. */
	private void score(VoteSummary vote, String position, String weight) {
		HashMap<String, String> values = new HashMap<String, String>();
		// The item is created with the default weight and a blank position, and the position and
		// weight are then written over them, in the order the tab's controls set them.
		values.put("hasScorecardWeight", Driver.defaultScorecardWeight);
		values.put("hasScorecardPosition", " ");
		Resource item = ont.createResourceAndPopulateWithMap("ScorecardItem", values);
		ont.addObjectPropertyToResource(admin.getGroupResource(), "hasScorecardItem", item);
		ont.addObjectPropertyToResource(item, "scores", vote.getVoteResource());
		ont.setDataPropertyValue(item, "hasScorecardPosition", position);
		ont.setDataPropertyValue(item, "hasScorecardWeight", weight);
	}

	@Test
	public void scorecardValueFromVotesOnScoringBills() {
		VoteSummary hb1 = vote(ont.getBill("HB 1"), "House");
		VoteSummary hb2 = vote(ont.getBill("HB 2"), "House");
		VoteSummary sb1 = vote(ont.getBill("SB 1"), "House");
		assertFalse(ont.isScoringVote(admin, hb1));
		score(hb1, "Yea", "2");
		score(hb2, "Yea", "1");
		score(sb1, " ", "5"); // no position chosen yet: not counted
		assertTrue(ont.isScoringVote(admin, hb1));
		// All three items are listed, including the one with no position.
		assertEquals(3, ont.getScorecardItems(admin).size());

		// HB 1: 1001 Yea, 1002 Nay, 1003 Yea, 1005 Yea, 1006 Excused; HB 2: 1001 Yea, 1002 Yea,
		// 1003 Nay, 1005 Not Voting, 1006 Yea
		assertEquals(1.0, ont.getScorecardValue(legislator("1001"), admin), 1e-9);
		// The weights are 2 for HB 1 and 1 for HB 2, a total of 3: 1002 matches only HB 2, giving
		// 1/3, and 1003 matches only HB 1, giving 2/3.
		assertEquals(1.0 / 3, ont.getScorecardValue(legislator("1002"), admin), 1e-9);
		assertEquals(2.0 / 3, ont.getScorecardValue(legislator("1003"), admin), 1e-9);
		// Not Voting and Excused count as no match, but their weight stays in the total: 1005 gets
		// 2 of 3 and 1006 gets 1 of 3.
		assertEquals(2.0 / 3, ont.getScorecardValue(legislator("1005"), admin), 1e-9);
		assertEquals(1.0 / 3, ont.getScorecardValue(legislator("1006"), admin), 1e-9);
		// a senator voted on none of the House roll calls
		assertEquals(0.0, ont.getScorecardValue(legislator("2001"), admin), 1e-9);
	}

	@Test
	public void meetingTrackedThenIgnored() {
		ont.updateCommitteeMeetingsFromAdvoKitServer();
		CommitteeMeeting meeting = null;
		for (CommitteeMeeting item : ont.getAllCommitteeMeetings()) {
			// Picks the meeting by its uid in the server's data.
			if ("202102091000101".equals(item.getUid())) {
				meeting = item;
			}
		}
		assertNotNull(meeting);
		assertTrue(ont.getTrackedMeetings().isEmpty());

		// the Track check box
		ont.addObjectPropertyToResource(admin.getGroupResource(), "interestedInMeeting", meeting.getMeetingResource());
		ArrayList<CommitteeMeeting> tracked = ont.getTrackedMeetings();
		assertEquals(1, tracked.size());
		assertTrue(tracked.contains(meeting));
		assertTrue(ont.getIgnoredMeetings().isEmpty());

		// the Hide check box (it unchecks Track without Track's click handler)
		ont.addObjectPropertyToResource(admin.getGroupResource(), "ignoresMeeting", meeting.getMeetingResource());
		// The meeting now has both links, yet getTrackedMeetings leaves it out: being ignored
		// outweighs being tracked.
		assertTrue(ont.getIgnoredMeetings().contains(meeting));
		assertFalse(ont.getTrackedMeetings().contains(meeting));

		// a meeting of no stated length lasts the group's default length
		meeting.setDuration("Unspecified");
		// 60 * 60 * 1000 = 3,600,000 ms, one hour between start and end.
		assertEquals(60 * 60 * 1000L, meeting.getEndTime().getTime() - meeting.getStartTime().getTime());
	}
}
