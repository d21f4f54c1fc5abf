/*
 * JUnit tests that follow alerts from a change at the bill-data server, through the update task,
 * to the mails sent. setUp opens a fresh store, starts the bill server and loads its bills, starts
 * a mail server, and clears Alert's sent records and summary map, which last as long as the JVM.
 * makeAlert builds an alert with a staff recipient and a client, newDocketItem adds a docket entry
 * at the server, runUpdater runs one update pass, and mailsTo counts the copies each address
 * received.
 */
package ont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import main.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tasks.DailyAlertTask;
import tasks.UpdaterTask;
import util.Account;
import util.Alert;
import util.Bill;
import util.Client;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

public class AlertsTest {

	/**
	 * These are the recipient addresses that mailsTo checks; the client has a single address until
	 * a test edits it.
	 */
	private static final String ADVOCATE = "jsmith@nhgroup.example";
	private static final String CLIENT = "contact@gha.example";
	private static final String CLIENT_2 = "board@gha.example";

	private NHOntologyClientInterface ont;
	private TestSupport.BillServer server;
	private GreenMail mail;
	private Account jsmith;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDbDirectory();
		ont = new NHOntologyClientInterface();
		Driver.ont_2 = ont;
		server = new TestSupport.BillServer();
		assertTrue(ont.updateAllLocalBillsFromAdvoKitServer());
		mail = TestSupport.startMail();
		// the sent-alert records and the summary map live as long as the JVM; each test starts
		// as a fresh start of the program would
		Field sentAlerts = Alert.class.getDeclaredField("sentAlerts");
		sentAlerts.setAccessible(true);
		sentAlerts.set(null, null);
		Alert.setMessageMap(new HashMap<String, HashMap<Bill, String>>());
		jsmith = ont.getUser("jsmith");
	}

	@After
	public void tearDown() {
		// Summary mode is static, so it is switched off after every test, including summary tests.
		Driver.summaryAlert = false;
		mail.stop();
		server.stop();
		ont.shutdown();
	}

	/** A New Docket Item alert on HB 101 for jsmith and GHA, made as ui/Alerts makes it. */
	private Alert makeAlert() {
		Account admin = ont.getUser("admin");
		Bill bill = ont.getBill("NH", "HB101", "2021");
		Alert alert = ont.getAlert(admin, bill, Alert.NEW_DOCKET);
		// Switching an alert on means setting both isOn and shouldEmail; the off test clears the
		// same two properties.
		ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
		ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
		ont.addRecipientAccountToAlert(jsmith, alert);
		for (Client client : ont.getClients(admin)) {
			if (client.getAbbrev().equals("GHA")) {
				ont.addClientAccountToAlert(client, alert);
			}
		}
		// Reads the alert again from the store, so the returned alert carries the recipients just
		// added.
		return ont.getAlert(alert.getAlertResource());
	}

	/** A new docket item on HB 101 at the bill-data server. */
	private void newDocketItem(int seq, String description) throws Exception {
		String docket = "<" + NHOntologyClientInterface.NS + "Docket_2021_HB101_" + seq + ">";
		// seq fills the docket resource name, the sequence number and the last digit of the status
		// day, so each call needs a new seq to add a separate item.
		server.update("PREFIX : <" + NHOntologyClientInterface.NS + "> INSERT DATA { :Legislation_2021_HB101 :hasDocket " + docket + " . "
				+ docket + " a :Docket ; :hasCondensedBillNo \"HB101\" ; :hasExpandedBillNo \"HB0101\" ; :hasLegislativeBody \"S\" ; "
				+ ":hasLSR \"87\" ; :hasSessionYear \"2021\" ; :hasStatusDate \"2021-03-2" + seq + "\" ; :hasSequenceNo \"" + seq + "\" ; "
				+ ":hasDescription \"" + description + "\" . }");
	}

	/** One run of the half-hourly update task, without rescheduling (the task skips test mode). */
	private void runUpdater() {
		// Restored in finally, so a failed run still leaves test mode on for the next step.
		Driver.testMode = false;
		// Cleared so the task does not see a stop request left behind by earlier code.
		Driver.stopUpdating = false;
		try {
			new UpdaterTask(null, ont, null).run();
		} finally {
			Driver.testMode = true;
		}
	}

	private int mailsTo(String address) throws Exception {
		int count = 0;
		for (MimeMessage message : mail.getReceivedMessages()) {
			// One message can carry several recipients, so each recipient is counted separately.
			for (Address to : message.getAllRecipients()) {
				if (((InternetAddress) to).getAddress().equals(address)) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void changeIsMailedOnceToEachRecipient() throws Exception {
		// a client e-mail field may hold several addresses; each gets the alert
		Account admin = ont.getUser("admin");
		Client gha = ont.getClient(admin, "GHA");
		Client edited = new Client(gha.getName());
		edited.setAbbrev(gha.getAbbrev());
		edited.setPassword(gha.getPassword());
		edited.setEmail(CLIENT + "," + CLIENT_2);
		ont.updateClient(admin, gha, edited);
		Alert alert = makeAlert();

		newDocketItem(8, "Hearing: 03/23/2021, Room 103, SH, 09:00 am; SC 14");
		runUpdater();
		// Three copies go out: one to the staff recipient and one to each client address.
		assertTrue(mail.waitForIncomingEmail(5000, 3));
		assertEquals(1, mailsTo(ADVOCATE));
		assertEquals(1, mailsTo(CLIENT));
		assertEquals(1, mailsTo(CLIENT_2));
		for (MimeMessage message : mail.getReceivedMessages()) {
			assertTrue(message.getSubject().endsWith("HB 101 " + Alert.NEW_DOCKET));
			assertTrue(GreenMailUtil.getBody(message).contains("Room 103, SH"));
		}

		// A second pass with no new docket item must send nothing more. The sleep gives any late
		// mail time to arrive before the count.
		runUpdater();
		Thread.sleep(1500);
		assertEquals(3, mail.getReceivedMessages().length);

		// With the staff recipient removed, the next item reaches only the two client addresses,
		// which brings the total to five.
		ont.removeAccountFromAlert(jsmith, alert);
		newDocketItem(9, "Committee Report: Ought to Pass, 03/29/2021; SC 15");
		runUpdater();
		assertTrue(mail.waitForIncomingEmail(5000, 5));
		Thread.sleep(1000);
		assertEquals(1, mailsTo(ADVOCATE));
		assertEquals(2, mailsTo(CLIENT));
	}

	@Test
	public void changesMadeWhileAnAlertIsOffAreNotSentWhenItIsOnAgain() throws Exception {
		Alert alert = makeAlert();
		// switched off as ui/Alerts does it
		ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "false");
		ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "false");
		ont.removePropertyFromResource(alert.getAlertResource(), "alerts");
		newDocketItem(8, "Hearing: 03/23/2021, Room 103, SH, 09:00 am; SC 14");
		// This pass sees the first item while the alert is off.
		runUpdater();

		// Switching the alert back on rebuilds it the same way; the second item must be the only
		// one mailed.
		makeAlert();
		newDocketItem(9, "Committee Report: Ought to Pass, 03/29/2021; SC 15");
		runUpdater();
		// Two mails arrive, one for staff and one for the client, and both name only the second
		// item.
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		Thread.sleep(1000);
		assertEquals(2, mail.getReceivedMessages().length);
		for (MimeMessage message : mail.getReceivedMessages()) {
			String body = GreenMailUtil.getBody(message);
			assertTrue(body.contains("SC 15"));
			assertFalse(body.contains("SC 14"));
		}
	}

	@Test
	public void sentRecordsStopTheSameAlertGoingOutTwice() throws Exception {
		// two runs that overlap (the update task and a remote "send alerts" command) find the
		// same changes before either records them
		Alert alert = makeAlert();
		ArrayList<String> changes = new ArrayList<String>();
		changes.add(Alert.NEW_DOCKET + ": Hearing: 03/23/2021, Room 103, SH, 09:00 am; SC 14");
		Driver.testMode = false;
		try {
			// The second call uses a freshly read alert object, so only records kept outside the
			// object can stop it from sending again.
			alert.executeAlert(changes);
			ont.getAlert(alert.getAlertResource()).executeAlert(changes);
		} finally {
			Driver.testMode = true;
		}
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		Thread.sleep(1500);
		// Each address still gets one copy despite the two executions.
		assertEquals(1, mailsTo(ADVOCATE));
		assertEquals(1, mailsTo(CLIENT));
	}

	@Test
	public void testModeAlertGoesToTheTestAddressOnly() throws Exception {
		Alert alert = makeAlert();
		ArrayList<String> changes = new ArrayList<String>();
		changes.add(Alert.NEW_DOCKET + ": Hearing: 03/23/2021, Room 103, SH, 09:00 am; SC 14");
		// Test mode stays on here, so the mail goes to the test address instead of the recipients.
		alert.executeAlert(changes);
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		Thread.sleep(1000);
		assertEquals(0, mailsTo(ADVOCATE));
		assertEquals(1, mailsTo("test-recipient@mail.example"));
	}

	@Test
	public void summaryModeGathersAlertsIntoOneDailyMail() throws Exception {
		Driver.summaryAlert = true;
		makeAlert();
		newDocketItem(8, "Hearing: 03/23/2021, Room 103, SH, 09:00 am; SC 14");
		runUpdater();
		// In summary mode the update pass mails nothing. The sleep lets any stray mail arrive
		// before the check.
		Thread.sleep(1000);
		assertEquals(0, mail.getReceivedMessages().length);

		// The daily task then sends each recipient one summary holding the gathered change.
		new DailyAlertTask(null, ont).run();
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		assertEquals(1, mailsTo(ADVOCATE));
		assertEquals(1, mailsTo(CLIENT));
		for (MimeMessage message : mail.getReceivedMessages()) {
			assertTrue(message.getSubject().startsWith("Daily Alert Summary"));
			assertTrue(GreenMailUtil.getBody(message).contains("Room 103, SH"));
		}
	}
}
