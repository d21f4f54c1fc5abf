/*
 * Covers the Clients tab's add-and-edit flow with its test and real e-mails, plus the Search tab's
 * keyword search and a saved search that outlives a reopened store. setUp gives each test a new
 * database directory, an ontology client published through Driver.ont_2, and all bills loaded from
 * the local bill server. The e-mail test runs an in-memory GreenMail server and tells the two
 * messages apart by recipient. The saved-search test closes and reopens the store, then sets up a
 * login by hand to run the search through the Search panel.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import main.Driver;

import ont.NHOntologyClientInterface;
import ont.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tasks.DMClientEmailTask;
import util.AES;
import util.Account;
import util.Bill;
import util.Client;
import util.SavedSearch;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.vaadin.data.Item;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Link;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;

/** The Clients tab's new client and its e-mails, and the Search tab's keyword and saved searches. */
public class ClientSearchJobsTest {

	private NHOntologyClientInterface ont;
	private TestSupport.BillServer server;
	private Account admin;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDbDirectory();
		ont = new NHOntologyClientInterface();
		Driver.ont_2 = ont;
		server = new TestSupport.BillServer();
		ont.updateAllLocalBillsFromAdvoKitServer();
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
		// Sorted, so list-to-string comparisons do not depend on the order the store returns
		// bills.
		Collections.sort(nums);
		return nums;
	}

	@Test
	public void addedClientGetsTestAndRealEmailWithItsChart() throws Exception {
		// Add Client: a numbered client with the placeholder e-mail
		Client added = new Client();
		added.setName("New Client 1");
		added.setAbbrev("NC 1");
		added.setPassword(AES.encrypt("password"));
		added.setEmail("user@domain.com");
		// The returned resource is stored on the object, and updateClient below needs it to find
		// the client being edited.
		added.setClientResource(ont.addClient(admin, added));
		// Save with the fields edited
		Client edited = new Client();
		edited.setName("Lakes Region Health");
		edited.setAbbrev("LRH");
		edited.setPassword(AES.encrypt("lrh2021"));
		edited.setEmail("lrh@example.org");
		ont.updateClient(admin, added, edited);
		// The static client list is cleared before the client is reloaded under its new name.
		NHOntologyClientInterface.allClients = null;
		// selecting the row reloads the client by name
		Client client = ont.getClient(admin, "Lakes Region Health");
		assertEquals("LRH", client.getAbbrev());
		assertEquals("lrh@example.org", client.getEmail());
		// Add Bill(s)
		Bill bill = ont.getBill(Driver.currentState, "HB 1", Driver.currentSession);
		ont.addBillToAccount(admin, bill);
		ont.addBillToClient(bill, client);

		GreenMail mail = TestSupport.startMail();
		try {
			// Test Email, then Real Email (the DM group's buttons)
			DMClientEmailTask task = new DMClientEmailTask(null, ont);
			// One message is sent in test mode and one in real mode, so two messages are expected.
			task.setTestMode(true);
			assertTrue(task.sendClientEmail(client));
			task.setTestMode(false);
			assertTrue(task.sendClientEmail(client));
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			MimeMessage[] messages = mail.getReceivedMessages();
			assertEquals(2, messages.length);
			// Delivery order is not fixed, so the test copy is taken to be the one addressed to
			// the admin and the real copy is the other.
			MimeMessage test = messages[0].getRecipients(Message.RecipientType.TO)[0].toString().equals("admin@nhgroup.example") ? messages[0] : messages[1];
			MimeMessage real = test == messages[0] ? messages[1] : messages[0];
			assertTrue(GreenMailUtil.getBody(test).contains("To: lrh@example.org"));
			assertEquals("lrh@example.org", real.getRecipients(Message.RecipientType.TO)[0].toString());
			for (MimeMessage message : messages) {
				assertTrue(message.getSubject().startsWith("Lakes Region Health Legislative Tracking Chart"));
				// The report is the second body part, named after the client's abbreviation
				// followed by ClientReport.xls.
				assertEquals("LRHClientReport.xls", ((MimeMultipart) message.getContent()).getBodyPart(1).getFileName());
			}
		} finally {
			mail.stop();
		}
	}

	@Test
	public void keywordSearchMatchesAnyTermInTitleOrSynopsis() {
		// the Keywords text box: terms separated by ";", case ignored
		assertEquals("[HB 145, SB 1, SB 60]", billNums(ont.getBillsWithKeywords("Minimum Hourly; BROADBAND")).toString());
		// A query of only separators and blanks finds nothing.
		assertTrue(ont.getBillsWithKeywords(" ; ").isEmpty());
	}

	@Test
	public void savedSearchKeptAcrossReopenedStoreAndRun() throws Exception {
		// Save Search Query after a keyword search
		ont.addSavedSearch(admin, "Keywords: minimum hourly; broadband");
		// The store is closed and reopened, and the admin account is reloaded from it, so the
		// saved search must come from storage rather than from memory.
		ont.shutdown();
		ont = new NHOntologyClientInterface();
		Driver.ont_2 = ont;
		admin = ont.getUser("admin");
		ArrayList<SavedSearch> searches = ont.getSavedSearches(admin);
		assertEquals(1, searches.size());
		assertEquals("Keywords: minimum hourly; broadband", searches.get(0).getDesc());
		// The type is the text before the colon in the saved description.
		assertEquals("Keywords", searches.get(0).getType());

		// a new login opens the Search tab, ticks the search's Run box and runs it
		Driver driver = new Driver();
		driver.setCurrentUser(admin);
		Driver.set(driver);
		Driver.currentPanelMap = new HashMap<Driver, Panel>();
		Search panel = new Search(ont);
		panel.refresh();
		Table saved = (Table) TestSupport.field(panel, "savedSearchesTable");
		assertEquals(1, saved.size());
		Item row = saved.getItem(saved.getItemIds().iterator().next());
		((CheckBox) row.getItemProperty("Run").getValue()).setValue(true);
		// Runs the ticked saved searches, and the results fill billsTable.
		panel.applySearches();
		Table results = (Table) TestSupport.field(panel, "billsTable");
		ArrayList<String> found = new ArrayList<String>();
		for (Object id : results.getItemIds()) {
			found.add(((Link) results.getItem(id).getItemProperty("Bill #").getValue()).getCaption());
		}
		Collections.sort(found);
		// The same three bills as the direct keyword search. Each caption also names the bill's
		// companion in parentheses when it has one.
		assertEquals("[HB 145 (SB 60), SB 1, SB 60 (HB 145)]", found.toString());
	}
}
