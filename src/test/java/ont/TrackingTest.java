package ont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;

import main.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.Resource;

import util.AES;
import util.Account;
import util.Bill;
import util.Category;
import util.Client;
import util.ValueChange;

public class TrackingTest {

	private NHOntologyClientInterface ont;
	private TestSupport.BillServer server;
	private Account admin;
	/**
	 * Clients created after carryover or undo; they are kept here so that tearDown can shut each
	 * one down.
	 */
	private ArrayList<NHOntologyClientInterface> reopened = new ArrayList<NHOntologyClientInterface>();

	@Before
	public void setUp() throws Exception {
		TestSupport.newDbDirectory();
		// The session is fixed before the client is built, so bills load into the right session
		// even if an earlier test changed it.
		Driver.currentSession = "2021";
		server = new TestSupport.BillServer();
		ont = new NHOntologyClientInterface();
		Driver.ont_2 = ont;
		assertTrue(ont.updateAllLocalBillsFromAdvoKitServer());
		admin = ont.getUser("admin");
	}

	@After
	public void tearDown() {
		for (NHOntologyClientInterface opened : reopened) {
			opened.shutdown();
		}
		ont.shutdown();
		server.stop();
		Driver.currentSession = "2021";
	}

	/**
	 * Each bill becomes "number/session", for example "HB 101/2021", so the carryover test can
	 * tell the old copy of a bill from the moved one.
	 */
	private static ArrayList<String> billNums(ArrayList<Bill> bills) {
		ArrayList<String> nums = new ArrayList<String>();
		for (Bill bill : bills) {
			nums.add(bill.getBillNum() + "/" + bill.getSession());
		}
		return nums;
	}

	@Test
	public void trackThenUntrackForAccount() {
		Bill bill = ont.getBill(Driver.currentState, "HB 101", Driver.currentSession);
		// The bill is ignored first, so the test can show that tracking it and removing the
		// "ignores" link takes it off the ignored list.
		ont.setBillIgnoreStatus(admin, bill, true);
		assertTrue(billNums(ont.getIgnoredBills()).contains("HB 101/2021"));
		// Bills' "Track" button
		ont.addBillToAccount(admin, bill);
		ont.removeObjectPropertyFromResource(admin.getGroupResource(), "ignores", bill.getBillResource());
		NHOntologyClientInterface.groupBills = null;
		assertTrue(billNums(ont.getBillsForAccount(admin, true)).contains("HB 101/2021"));
		assertTrue(ont.isTracked(admin, bill));
		assertFalse(billNums(ont.getIgnoredBills()).contains("HB 101/2021"));
		assertNotNull(ont.getTrackDate(bill));
		// Bills' "Untrack Bill" button
		ont.removeBillFromAccount(admin, bill.getBillResource());
		// Untracking removes the bill from the account and from the all-bills list; after that
		// isTracked is false and there is no track date.
		ont.removeBillFromAllBills(bill);
		NHOntologyClientInterface.groupBills = null;
		assertFalse(billNums(ont.getBillsForAccount(admin)).contains("HB 101/2021"));
		assertFalse(ont.isTracked(admin, bill));
		assertNull(ont.getTrackDate(bill));
	}

	@Test
	public void clientPriorityAndPositionReadBack() {
		Bill bill = ont.getBill(Driver.currentState, "HB 203", Driver.currentSession);
		Client client = ont.getClient(admin, "GHA");
		ont.addBillToClient(bill, client);
		assertTrue(ont.isTracked(admin, bill));
		assertTrue(ont.getClientsInterestedInBill(admin, bill).contains(client));
		ont.setClientPriorityForBill(client, bill, "High");
		ont.setClientPosition(client, bill, "Support");
		// The second position replaces the first, which is why the positions list is exactly
		// "[Oppose]".
		ont.setClientPosition(client, bill, "Oppose");
		assertEquals("High", ont.getClientPriorityForBill(client, bill));
		assertEquals("Oppose", ont.getClientPosition(client, bill));
		assertEquals("[Oppose]", ont.getPositionsOnBill(admin, bill).toString());
		assertTrue(ont.isPriorityBill(bill));
		Client other = ont.getClient(admin, "SBC");
		// A client with nothing set gives back null for priority but an empty string for position,
		// so callers must handle both kinds of empty value.
		assertNull(ont.getClientPriorityForBill(other, bill));
		assertEquals("", ont.getClientPosition(other, bill));
		ont.removeClientPriority(client, bill);
		// Once the only priority set on the bill is removed, the bill no longer counts as a
		// priority bill.
		assertFalse(ont.isPriorityBill(bill));
	}

	@Test
	public void categorizedBillFoundThroughCategoryAndClient() {
		Bill bill = ont.getBill(Driver.currentState, "SB 88", Driver.currentSession);
		Client client = ont.getClient(admin, "GHA");
		Category cat = ont.addCategory(admin, "Hospital Rates");
		ont.addBillToCategory(bill, cat);
		ont.addBillToClient(bill, client);
		// Categories' client check box
		ont.addObjectPropertyToResource(client.getClientResource(), "hasCategory", cat.getCatResource());
		assertEquals("[SB 88/2021]", billNums(ont.getBillsInCategory(admin, "Hospital Rates")).toString());
		assertEquals("GHA", ont.makeClientsListIntoString(ont.getClientsWithCategory(admin, cat)));
		// The map is keyed by bill number without the session, for example "SB 88".
		assertEquals("[Hospital Rates]", ont.getClientBillCategoriesMap(client).get("SB 88").toString());
		assertTrue(ont.getCategoryOptionsForBill(bill).contains(cat));
		assertTrue(ont.getClientsWithCategory(admin, ont.getCategory(admin, "Health Care")).isEmpty());
	}

	@Test
	public void billNoteWrittenAndReadBack() {
		Bill bill = ont.getBill(Driver.currentState, "HB 2", Driver.currentSession);
		// NotesEditorWindow: the field resource first, then the save and its logged change
		Resource field = ont.getCustomFieldResource(bill, "Bill Note");
		ont.setFieldValue(bill, "Bill Note", "Testify on Tuesday");
		// The change record is built the way the editor logs it: the field and property names, the
		// previous and new values AES-encrypted (the previous value is the encrypted empty
		// string), the changer and the time.
		ValueChange change = new ValueChange();
		change.setResourceName(ont.getResourceName(ont.getCustomFieldResource(bill, "Bill Note")));
		change.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
		change.setEncrypted(true);
		change.setPrevValue(AES.encrypt(""));
		change.setNewValue(AES.encrypt("Testify on Tuesday"));
		change.setChangerResourceName(ont.getResourceName(admin.getAccountResource()));
		change.setTime(new Date());
		change.setDescription(bill.getBillNum() + " Bill Note");
		ont.addValueChangeItem(change);
		ont.setFieldValue(bill, "Process Note", "Amendment pending");
		assertEquals("Testify on Tuesday", ont.getFieldValueMapForBill(bill).get("Bill Note"));
		assertEquals("Amendment pending", ont.getFieldValueMapForBill(bill).get("Process Note"));
		assertEquals(field, ont.getCustomFieldResource(bill, "Bill Note"));
		// NoteTextArea's history
		ArrayList<ValueChange> changes = ont.getValueChanges(field, "hasFieldValue");
		// setFieldValue adds no history entry itself; the one change found is the one added by
		// hand above, and the Process Note write adds none.
		assertEquals(1, changes.size());
		assertEquals("Testify on Tuesday", AES.decrypt(changes.get(0).getNewValue()));
		ont.setFieldValue(bill, "Bill Note", "Done");
		assertEquals("Done", ont.getFieldValueMapForBill(bill).get("Bill Note"));
		// Overwriting the Bill Note leaves one entry per field, so the map still holds two.
		assertEquals(2, ont.getFieldValueMapForBill(bill).size());
	}

	@Test
	public void carryoverMovesTrackedBillAndUndoBringsItBack() {
		Bill retained = ont.getBill(Driver.currentState, "HB 250", "2021");
		assertTrue(retained.isRetained());
		ont.addBillToAccount(admin, retained);
		ont.addBillToAccount(admin, ont.getBill(Driver.currentState, "HB 1", "2021"));
		ont.setClientPosition(ont.getClient(admin, "GHA"), retained, "Support");
		// Driver with CarryoverMode in the next session
		Driver.currentSession = "2022";
		Driver.ont_2.carryoverBills();
		Driver.ont_2 = new NHOntologyClientInterface();
		reopened.add(Driver.ont_2);
		NHOntologyClientInterface.groupBills = null;
		ArrayList<String> tracked = billNums(Driver.ont_2.getBillsForAccount(admin, true));
		assertTrue(tracked.toString(), tracked.contains("HB 250/2022"));
		assertTrue(tracked.toString(), tracked.contains("HB 1/2021"));
		Bill moved = Driver.ont_2.getBill(Driver.currentState, "HB 250", "2022");
		assertNotNull(moved);
		// The client's position on the bill moves along with it into the new session.
		assertEquals("Support", Driver.ont_2.getClientPosition(Driver.ont_2.getClient(admin, "GHA"), moved));
		// Driver with UndoCarryoverMode
		Driver.ont_2.undoCarryoverBills();
		Driver.ont_2 = new NHOntologyClientInterface();
		reopened.add(Driver.ont_2);
		NHOntologyClientInterface.groupBills = null;
		tracked = billNums(Driver.ont_2.getBillsForAccount(admin, true));
		assertTrue(tracked.toString(), tracked.contains("HB 250/2021"));
		assertEquals("2021", Driver.ont_2.getBill(Driver.currentState, "HB 250", "2021").getSession());
	}
}
