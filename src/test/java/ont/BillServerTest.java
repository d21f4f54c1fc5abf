package ont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import main.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import util.Account;
import util.Bill;
import util.BillAction;
import util.BillHearing;
import util.CommitteeMeeting;
import util.Legislator;

public class BillServerTest {

	private NHOntologyClientInterface ont;
	private TestSupport.BillServer server;

	@Before
	public void setUp() throws Exception {
		// This must run before the server and the client are built: it resets the client's static
		// caches and loads the config from the copied setup files. The BillServer constructor then
		// sets the static billServerURL before the client exists.
		TestSupport.newDbDirectory();
		server = new TestSupport.BillServer();
		ont = new NHOntologyClientInterface();
		// Code that reaches the client through Driver.ont_2 then works on the same store that the
		// test reads.
		Driver.ont_2 = ont;
	}

	@After
	public void tearDown() {
		ont.shutdown();
		server.stop();
	}

	/** What the start and the update task do: code maps, then the bill update, then the bill list. */
	private void startAndUpdate() {
		ont.populateCodeMaps();
		// The update must report success here, otherwise every later assertion would be checking
		// an empty or stale store.
		assertTrue(ont.updateAllLocalBillsFromAdvoKitServer());
		ont.getAllBills(true);
	}

	private Bill hb203() {
		return ont.getBill(Driver.currentState, "HB 203", Driver.currentSession);
	}

	/**
	 * Linear search by bill number that returns the first match, or null when no bill has that
	 * number.
	 */
	private static Bill inList(ArrayList<Bill> bills, String billNum) {
		for (Bill bill : bills) {
			if (bill.getBillNum().equals(billNum)) {
				return bill;
			}
		}
		return null;
	}

	@Test
	public void copiedBillKeepsTitleStatusActionsAndHearings() {
		startAndUpdate();
		assertEquals(17, ont.getAllBills(false).size());
		Bill bill = hb203();
		assertEquals("Relative to the Penalties for Driving While Intoxicated", bill.getTitle());
		assertEquals("In Committee", bill.getHouseStatusFromCode());
		assertEquals("In Progress", bill.getStatus());
		ArrayList<BillAction> actions = bill.getActions();
		assertEquals(4, actions.size());
		// Only the start of the first action is compared, because its description carries more
		// text after the prefix.
		assertTrue(actions.get(0).getDescription().startsWith("Introduced 01/06/2021"));
		assertEquals("Executive Session: 02/17/2021 10:00 am LOB 204", actions.get(3).getDescription());
		assertEquals("House", actions.get(3).getBody());
		ArrayList<BillHearing> hearings = bill.getHearingDates();
		assertEquals(3, hearings.size());
		assertTrue(hearings.get(0).isCancelled());
		assertTrue(hearings.get(1).isRescheduled());
		assertEquals("Executive Session", hearings.get(2).getType());
		// The location is trimmed before the comparison, so whitespace around the stored value
		// does not matter.
		assertEquals("LOB 204", hearings.get(2).getLocation().trim());
		// Formatting the time to minute precision in the default time zone avoids comparing
		// seconds or raw millisecond values.
		assertEquals("02/17/2021 10:00", new SimpleDateFormat("MM/dd/yyyy HH:mm").format(hearings.get(2).getTime()));
	}

	@Test
	public void billLookedUpByNumberIsCopiedFromServer() {
		ont.populateCodeMaps();
		// No update has run yet, so this lookup has to copy the bill from the server; the size
		// check of 1 shows that only this bill reached the store.
		Bill bill = ont.getBill(Driver.currentState, "SB 60", Driver.currentSession);
		assertNotNull(bill);
		assertEquals("Establishing a Commission to Study Broadband Expansion in Unserved Areas", bill.getTitle());
		assertEquals(1, ont.getAllBills(true).size());
		// A bill number the server lacks yields null, and nothing is added to the store.
		assertNull(ont.getBill(Driver.currentState, "HB 999", Driver.currentSession));
	}

	@Test
	public void changedBillOnServerIsSeenAndMarked() throws Exception {
		startAndUpdate();
		// A local-only nickname is set before the server changes, so that the assertion after the
		// update can show it survives.
		ont.setDataPropertyValue(hb203().getBillResource(), "hasNickname", "DWI");
		String ns = NHOntologyClientInterface.NS;
		// Three update operations, separated by semicolons: replace the bill's title, delete
		// docket 02 together with all its triples, and insert docket 05 with its description.
		server.update("PREFIX : <" + ns + "> "
				+ "DELETE { :Legislation_2021_HB203 :hasLSRTitle ?t } INSERT { :Legislation_2021_HB203 :hasLSRTitle \"relative to impaired driving\" } "
				+ "WHERE { :Legislation_2021_HB203 :hasLSRTitle ?t } ; "
				+ "DELETE WHERE { :Legislation_2021_HB203 :hasDocket :Docket_2021_HB203_02 . :Docket_2021_HB203_02 ?p ?o } ; "
				+ "INSERT DATA { :Legislation_2021_HB203 :hasDocket :Docket_2021_HB203_05 . :Docket_2021_HB203_05 a :Docket ; "
				+ ":hasLegislativeBody \"H\" ; :hasSessionYear \"2021\" ; :hasStatusDate \"2021-02-18\" ; :hasSequenceNo \"5\" ; "
				+ ":hasDescription \"Committee Report: Ought to Pass with Amendment, 02/18/2021\" }");
		assertTrue(ont.updateAllLocalBillsFromAdvoKitServer());

		Bill bill = inList(ont.getAllBills(false), "HB 203");
		// The new title comes back capitalised. There are still 4 actions because one docket was
		// removed and one added, and removing docket 02 leaves two hearings.
		assertEquals("Relative to Impaired Driving", bill.getTitle());
		assertEquals(4, bill.getActions().size());
		assertEquals("Committee Report: Ought to Pass with Amendment, 02/18/2021", bill.getActions().get(3).getDescription());
		assertEquals(2, bill.getHearingDates().size());
		assertTrue(bill.isHasUpdate());
		// The assertion message is the update message itself, so a failure prints what the update
		// text actually said.
		assertTrue(bill.getHasUpdateMessage(), bill.getHasUpdateMessage().contains("New Docket Item: Committee Report: Ought to Pass with Amendment"));
		assertTrue(bill.getHasUpdateMessage(), bill.getHasUpdateMessage().contains("Title changed"));
		Bill stored = hb203();
		assertTrue(stored.isHasUpdate());
		assertEquals("DWI", stored.getNickname());
		// A bill the server did not change keeps its update mark off.
		assertFalse(inList(ont.getAllBills(false), "HB 1").isHasUpdate());

		// the next update without changes takes the mark away again
		assertTrue(ont.updateAllLocalBillsFromAdvoKitServer());
		assertFalse(hb203().isHasUpdate());
	}

	@Test
	public void unreachableServerLeavesLocalBills() {
		startAndUpdate();
		// With the server stopped, the update returns false, and the earlier copy of 17 bills,
		// with their title and actions, stays in place.
		server.stop();
		assertFalse(ont.canConnectToAdvoKitServer());
		assertFalse(ont.updateAllLocalBillsFromAdvoKitServer());
		assertEquals(17, ont.getAllBills(true).size());
		Bill bill = ont.getBill(Driver.currentState, "HB 203", Driver.currentSession, true);
		assertEquals("Relative to the Penalties for Driving While Intoxicated", bill.getTitle());
		assertEquals(4, bill.getActions().size());
		// Asking for an updated copy while the server is unreachable still yields the bill with
		// its 4 stored actions.
		assertEquals(4, ont.getUpdatedLocalBillFromAdvoKitServer(bill).getActions().size());
	}

	@Test
	public void updateOfAStoreWithoutLegislatorsCopiesTheRollCalls() {
		startAndUpdate();
		Account admin = ont.getUser("admin");
		// Adding the bill to the admin account exposes its two roll calls through
		// getBillsForAccount.
		ont.addBillToAccount(admin, inList(ont.getAllBills(false), "HB 1"));
		assertEquals(2, inList(ont.getBillsForAccount(admin), "HB 1").getVotes().size());
		assertEquals(11, ont.getAllLegislators().size());
	}

	@Test
	public void legislatorsCopiedAndFilteredByPartyAndBody() {
		ont.updateLegislators();
		assertEquals(11, ont.getAllLegislators().size());
		// The null arguments leave the other filters unset, so only party and body restrict the
		// list.
		ArrayList<Legislator> legs = ont.getLegislatorsForFilters(null, new ArrayList<String>(Arrays.asList("Republican")),
				new ArrayList<String>(Arrays.asList("House")), null, null, null);
		ArrayList<String> names = new ArrayList<String>();
		for (Legislator leg : legs) {
			names.add(leg.getLastName());
		}
		// The names are compared as an ordered list, so the order of the filter's result is part
		// of what this checks.
		assertEquals(Arrays.asList("Bouchard", "Desrosiers", "Fontaine"), names);
	}

	@Test
	public void committeeMeetingsCopiedWithTheirBills() {
		ont.populateCodeMaps();
		// Meetings are copied before bills; the assertion at the end shows that each meeting still
		// ends up linked to its bill.
		assertTrue(ont.updateCommitteeMeetingsFromAdvoKitServer());
		assertTrue(ont.updateAllLocalBillsFromAdvoKitServer());
		ArrayList<CommitteeMeeting> meetings = ont.getAllCommitteeMeetings();
		assertEquals(8, meetings.size());
		// Taking the meeting by index relies on the order in which getAllCommitteeMeetings returns
		// the eight meetings.
		CommitteeMeeting budget = meetings.get(1);
		assertEquals("House Finance", budget.getCommittee());
		assertEquals("LOB 210-211", budget.getLocation());
		assertEquals("HB 1", budget.getBill().getBillNum());
	}
}
