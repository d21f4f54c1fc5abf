package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;
import ont.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.Resource;

import util.AES;
import util.Account;
import util.Bill;
import util.Category;
import util.Client;
import util.PositionOption;
import util.ValueChange;

import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

/** Get Info's players, Categories' bill list, the Bills tab's draft bills, the review panels' fields and the Positions tab's options. */
public class BillJobsTest {

	private NHOntologyClientInterface ont;
	private TestSupport.BillServer server;
	private Account admin;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDbDirectory();
		// Fixes Driver.currentSession before the bills load; the tests pass it back to getBill and
		// into the draft bill's fields.
		Driver.currentSession = "2021";
		server = new TestSupport.BillServer();
		ont = new NHOntologyClientInterface();
		Driver.ont_2 = ont;
		// The update must succeed, or no test below has bills to work with.
		assertTrue(ont.updateAllLocalBillsFromAdvoKitServer());
		admin = ont.getUser("admin");
	}

	@After
	public void tearDown() {
		ont.shutdown();
		server.stop();
	}

	private static ArrayList<String> billNums(ArrayList<Bill> bills) {
		ArrayList<String> nums = new ArrayList<String>();
		for (Bill bill : bills) {
			nums.add(bill.getBillNum());
		}
		return nums;
	}

	@Test
	public void getInfoListsTheBillsPlayers() throws Exception {
		// The player carries encrypted note and contact text, as the Players tab stores them.
		TestSupport.addPlayer(ont, admin, ont.getBill("HB 1"), "NH Hospital Assn");

		Driver driver = TestSupport.signIn(admin);
		try {
			BillInfo panel = new BillInfo(ont);
			// The panel is refreshed first, and the number is then typed and Get clicked through
			// its private fields.
			panel.refresh();
			((TextField) TestSupport.field(panel, "billNumTF")).setValue("HB 1");
			((Button) TestSupport.field(panel, "getButton")).click();
			Table actors = TestSupport.findTable(panel, "Actors");
			assertEquals(1, actors.size());
			// The table's single row shows the player's name under Name.
			assertEquals("NH Hospital Assn", actors.getItem(actors.getItemIds().iterator().next()).getItemProperty("Name").getValue());
		} finally {
			driver.onRequestEnd(null, null);
		}
	}

	@Test
	public void categoryListingLeavesTheSharedBillListWhole() throws Exception {
		Category cat = ont.addCategory(admin, "Hospital Rates");
		ont.addBillToCategory(ont.getBill("HB 1"), cat);
		// The count of all bills, taken before the panel lists the one-bill category.
		int bills = ont.getAllBills(false).size();
		assertTrue(bills > 1);

		Driver driver = TestSupport.signIn(admin);
		try {
			Categories panel = new Categories(ont);
			panel.refresh();
			panel.refreshBillsInCategoryTable(cat);
			// Listing that category must leave the static allBills at the same size, not cut down
			// to the category's one bill.
			assertEquals(bills, NHOntologyClientInterface.allBills.size());
		} finally {
			driver.onRequestEnd(null, null);
		}
	}

	@Test
	public void draftBillTrackedThenConvertedToServerBill() {
		// Bills' "Add Draft Bill"
		Bill draft = new Bill();
		// Mirrors what Add Draft Bill writes: a Legislation resource with a draft number, plus the
		// basic fields and alert options.
		draft.setState(Driver.currentState.toUpperCase());
		draft.setSession(Driver.getCurrentSession().toUpperCase());
		draft.setDraftBillNum("CHARTER SCHOOLS");
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("hasState", Driver.currentState.toUpperCase());
		values.put("hasSession", Driver.currentSession.toUpperCase());
		values.put("hasDraftBillNum", draft.getBillNum());
		values.put("hasUpdateDate", new Date().toString());
		values.put("hasCreationDate", new Date().toString());
		Resource draftResource = ont.createResourceAndPopulateWithMap("Legislation", values);
		draft.setBillResource(draftResource);
		ont.addBasicFields(draft);
		ont.addAlertOptions(draft);
		// Reloaded by state, number and session, the bill must be recognized as a draft.
		draft = ont.getBill(draft.getState(), draft.getBillNum(), draft.getSession());
		assertNotNull(draft);
		assertTrue(draft.isDraftBill());
		ont.addBillToAccount(admin, draft);
		// groupBills is emptied so the next listing is built again and includes the bill just
		// added.
		NHOntologyClientInterface.groupBills = null;
		assertTrue(billNums(ont.getBillsForAccount(admin)).contains("DB CHARTER SCHOOLS"));

		// Bills' "Convert Draft to Real Bill" with "HB 203", which the server has
		Bill existing = ont.getBill(Driver.currentState, "HB 203", Driver.currentSession, false);
		// The server's own HB 203 is removed first, so after the renumbering the draft resource is
		// the only HB 203.
		ont.removeResource(existing.getBillResource());
		ont.setDataPropertyValue(draftResource, "hasBillNum", "HB 203");
		ont.setDataPropertyValue(draftResource, "hasDraftBillNum", "");
		// The converted bill keeps the draft's resource, and its title comes from the server's HB
		// 203 data.
		Bill converted = ont.getBill(draft.getState(), "HB 203", draft.getSession(), true);
		assertEquals(draftResource, converted.getBillResource());
		assertFalse(converted.isDraftBill());
		assertEquals("Relative to the Penalties for Driving While Intoxicated", converted.getTitle());
		assertTrue(ont.isTracked(admin, converted));
		// The draft number is gone, and the tracked list has HB 203 in its place.
		assertNull(ont.getBill(Driver.currentState, "DB CHARTER SCHOOLS", Driver.currentSession));
		NHOntologyClientInterface.groupBills = null;
		ArrayList<String> tracked = billNums(ont.getBillsForAccount(admin, true));
		assertTrue(tracked.contains("HB 203"));
		assertFalse(tracked.contains("DB CHARTER SCHOOLS"));
	}

	@Test
	public void draftConvertedWithAnUnspacedNumberKeepsTheFormattedNumber() throws Exception {
		Driver driver = TestSupport.signIn(admin);
		try {
			Bills panel = new Bills(ont);
			panel.refresh();
			// The draft is typed in mixed case, and the lookup below finds it as DB CHARTER
			// SCHOOLS.
			TestSupport.find(panel, TextField.class, "Bill #").setValue("Charter Schools");
			TestSupport.find(panel, Button.class, "Add Draft Bill").click();
			Bill draft = ont.getBill(Driver.currentState, "DB CHARTER SCHOOLS", Driver.currentSession);
			((Table) TestSupport.field(panel, "billsTable")).setValue(draft);
			// The unspaced "hb203" must be stored as "HB 203" on the draft's resource.
			TestSupport.find(panel, TextField.class, "Set Bill #").setValue("hb203");
			TestSupport.find(panel, Button.class, "Convert Draft to Real Bill").click();
			Bill converted = ont.getBill(Driver.currentState, "HB 203", Driver.currentSession);
			assertEquals(draft.getBillResource(), converted.getBillResource());
			assertEquals("HB 203", ont.getPropertyStringValue(draft.getBillResource(), "hasBillNum"));
		} finally {
			driver.onRequestEnd(null, null);
		}
	}

	@Test
	public void billFiltersPanelShowsTheClientFilter() throws Exception {
		Driver driver = TestSupport.signIn(admin);
		try {
			BillFiltersPanel panel = new BillFiltersPanel(ont);
			assertTrue(panel.getComponentIterator().hasNext());
			// The client filter combo box is the panel's first component.
			assertEquals(TestSupport.field(panel, "clientsFilterCB"), panel.getComponentIterator().next());
		} finally {
			driver.onRequestEnd(null, null);
		}
	}

	@Test
	public void hgopRemovePositionClearsTheUsersOwnPositionOnly() throws Exception {
		Bill bill = ont.getBill("HB 1");
		Client gha = ont.getClient(admin, "GHA");
		ont.addBillToClient(bill, gha);
		// The client's Support and admin's own Oppose are set apart, so removing one can be seen
		// to leave the other.
		ont.setClientPosition(gha, bill, "Support");
		ont.setAccountPosition(admin, bill, "Oppose");
		String group = Driver.groupName;
		Driver.groupName = "HGOP";
		Driver driver = TestSupport.signIn(admin);
		try {
			DivisionReviewPanel panel = new DivisionReviewPanel(ont, gha);
			// no bill text to show, which only a browser's session can
			bill.getDocs().clear();
			ArrayList<Bill> bills = new ArrayList<Bill>();
			bills.add(bill);
			panel.refreshBillsTable(bills);
			((Table) TestSupport.field(panel, "billsTable")).setValue(bill);
			// Choosing --Remove Position-- in admin's combo box clears only the account's position
			// and logs one change whose previous value is Oppose.
			TestSupport.find(panel, ComboBox.class, admin.getFullName() + " Position:").setValue("--Remove Position--");
			assertEquals("", ont.getAccountPosition(admin, bill));
			assertEquals("Support", ont.getClientPosition(gha, bill));
			ArrayList<ValueChange> changes = ont.getValueChanges(admin.getAccountResource(), "hasPosition");
			assertEquals(1, changes.size());
			assertEquals("Oppose", changes.get(0).getPrevValue());
		} finally {
			Driver.groupName = group;
			driver.onRequestEnd(null, null);
		}
	}

	@Test
	public void weekOnlyBoxWithNoSectionChosenLeavesTheTableEmpty() throws Exception {
		String group = Driver.groupName;
		Driver.groupName = "MSBA";
		Driver.showClientsTab = true;
		Driver driver = TestSupport.signIn(admin);
		try {
			DivisionReviewPanel panel = new DivisionReviewPanel(ont, null);
			((CheckBox) TestSupport.field(panel, "limitCB")).click();
			assertEquals(0, ((Table) TestSupport.field(panel, "billsTable")).size());
		} finally {
			Driver.groupName = group;
			Driver.showClientsTab = false;
			driver.onRequestEnd(null, null);
		}
	}

	@Test
	public void reviewScoreAndSummaryReadBackWithReviewHistory() {
		Bill bill = ont.getBill(Driver.currentState, "HB 2", Driver.currentSession);
		// BillReview's Impact options
		ont.setDataPropertyValue(bill.getBillResource(), "hasImpactRatingScore", "High Impact");
		ont.addReviewChange(bill, "hasImpactRatingScore", false, bill.getImpactRatingScore(), "High Impact", admin,
				"Set HB 2 Impact to High Impact", false, false);
		// BillReview's Bill Summary
		ont.setFieldValue(bill, "Bill Summary", "Fee changes");
		// The summary change is built by hand, with encrypted values, and dated 1000 ms ahead so
		// it comes after the impact change.
		ValueChange change = new ValueChange();
		change.setResourceName(ont.getResourceName(ont.getCustomFieldResource(bill, "Bill Summary")));
		change.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
		change.setEncrypted(true);
		change.setPrevValue(AES.encrypt(""));
		change.setNewValue(AES.encrypt("Fee changes"));
		change.setChangerResourceName(ont.getResourceName(admin.getAccountResource()));
		change.setTime(new Date(System.currentTimeMillis() + 1000));
		change.setDescription("HB 2 Bill Summary");
		ont.addValueChangeItem(change);
		ont.addReviewChangeItemToBill(bill, change);

		Bill again = ont.getBill(Driver.currentState, "HB 2", Driver.currentSession);
		assertEquals("High Impact", again.getImpactRatingScore());
		assertEquals("Fee changes", ont.getFieldValueMapForBill(again).get("Bill Summary"));
		ArrayList<ValueChange> history = ont.getReviewChanges(again);
		// Two changes, newest first: the summary, then the impact.
		assertEquals(2, history.size());
		assertEquals("HB 2 Bill Summary", history.get(0).getDescription());
		// The stored value is encrypted; decrypting it gives back the summary text.
		assertEquals("Fee changes", AES.decrypt(history.get(0).getNewValue()));
		assertEquals("Set HB 2 Impact to High Impact", history.get(1).getDescription());
	}

	@Test
	public void positionOptionAddedRenamedAndSetForOneClient() {
		// Positions' "Add Position Option", then Save with a new name
		PositionOption option = new PositionOption();
		option.setPosition("New Position 1");
		// A max weight of -1 makes a plain option, offered under its own name.
		option.setMaxWeight(-1);
		option.setOptionResource(ont.addPositionOption(admin, option));
		assertTrue(ont.hasPositionOption(admin, "New Position 1"));
		PositionOption renamed = new PositionOption();
		renamed.setPosition("Monitor Closely");
		renamed.setMaxWeight(-1);
		// Renaming keeps a single option: the new name is offered and the old one is gone.
		ont.updatePositionOption(option, renamed);
		assertTrue(ont.getPositionOptionsList().contains("Monitor Closely"));
		assertFalse(ont.hasPositionOption(admin, "New Position 1"));
		// a weighted option is offered once per weight
		PositionOption weighted = new PositionOption();
		weighted.setPosition("Priority");
		// A max weight of 2 is offered as "Priority 1" and "Priority 2", not as plain "Priority".
		weighted.setMaxWeight(2);
		ont.addPositionOption(admin, weighted);
		ArrayList<String> list = ont.getPositionOptionsList();
		assertTrue(list.contains("Priority 1") && list.contains("Priority 2"));
		assertFalse(list.contains("Priority"));

		// Bills' client table and the division review's section position
		Bill bill = ont.getBill(Driver.currentState, "HB 1", Driver.currentSession);
		Client gha = ont.getClient(admin, "GHA");
		Client sbc = ont.getClient(admin, "SBC");
		ont.addBillToClient(bill, gha);
		ont.addBillToClient(bill, sbc);
		ont.setClientPosition(gha, bill, "Monitor Closely");
		ont.setClientPosition(sbc, bill, "Priority 2");
		// Clearing SBC's position leaves an empty string and does not touch GHA's position on the
		// same bill.
		ont.clearClientPosition(sbc, bill);
		assertEquals("Monitor Closely", ont.getClientPosition(gha, bill));
		assertEquals("", ont.getClientPosition(sbc, bill));

		// Positions' "Delete Position Option"
		ont.removePositionOption(admin, renamed);
		assertFalse(ont.getPositionOptionsList().contains("Monitor Closely"));
	}
}
