package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jxl.Sheet;
import jxl.Workbook;

import main.Driver;

import ont.NHOntologyClientInterface;
import ont.TestSupport;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.Model;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

import util.Client;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

public class ReportTasksTest {

	private NHOntologyClientInterface ont;
	private TestSupport.BillServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDbDirectory();
		ont = new NHOntologyClientInterface();
		Driver.ont_2 = ont;
		server = new TestSupport.BillServer();
		ont.updateAllLocalBillsFromAdvoKitServer();
	}

	@After
	public void tearDown() {
		ont.shutdown();
		server.stop();
	}

	@Test
	public void backupZipHoldsTheStore() throws Exception {
		// No backup is taken during hour 5.
		Assume.assumeFalse(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 5);
		new BackupTask(null, ont).run();

		File[] zips = new File(NHOntologyClientInterface.backupFolder).listFiles();
		// The backup folder lies inside the new database directory, so this run's zip is the only
		// file there.
		assertEquals(1, zips.length);
		ZipFile zip = new ZipFile(zips[0]);
		ZipEntry entry = zip.getEntry("store.ttl");
		Model model = Rio.parse(zip.getInputStream(entry), NHOntologyClientInterface.NS, RDFFormat.TURTLE);
		zip.close();
		RepositoryConnection con = ont.getLocalConnection();
		// The zipped Turtle must hold exactly as many statements as the live store and include
		// both the account and a bill.
		assertEquals(con.size(), model.size());
		con.close();
		assertFalse(model.filter(ont.getUser("jsmith").getAccountResource(), null, null).isEmpty());
		assertFalse(model.filter(ont.getBill("HB 1").getBillResource(), null, null).isEmpty());
	}

	/** Bill numbers in the attached client report. */
	private static Set<String> attachedBills(MimeMessage message) throws Exception {
		MimeMultipart multipart = (MimeMultipart) message.getContent();
		for (int i = 0; i < multipart.getCount(); i++) {
			Part part = multipart.getBodyPart(i);
			if (part.getFileName() != null && part.getFileName().endsWith(".xls")) {
				Workbook workbook = Workbook.getWorkbook(part.getInputStream());
				Sheet sheet = workbook.getSheet(0);
				int header = 0;
				// Walks column 0 down to the header row, past any title rows above it.
				while (!sheet.getCell(0, header).getContents().equals("Bill #")) {
					header++;
				}
				HashMap<String, String> rows = new HashMap<String, String>();
				for (int row = header + 1; row < sheet.getRows(); row++) {
					// Each bill number becomes a key, so a number listed twice counts once.
					rows.put(sheet.getCell(0, row).getContents(), "");
				}
				workbook.close();
				return rows.keySet();
			}
		}
		throw new AssertionError("no .xls attached to " + message.getSubject());
	}

	@Test
	public void clientEmailRunSendsEachClientItsReport() throws Exception {
		ont.addBillToClient(ont.getBill("HB 1"), ont.getClientByAbbrev("GHA"));
		ont.addBillToClient(ont.getBill("SB 1"), ont.getClientByAbbrev("GHA"));
		ont.addBillToClient(ont.getBill("HB 2"), ont.getClientByAbbrev("SBC"));
		GreenMail mail = TestSupport.startMail();
		try {
			DMClientEmailTask task = new DMClientEmailTask(null, ont);
			task.setTestMode(true);
			task.run();
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			MimeMessage[] messages = mail.getReceivedMessages();
			// Two messages: one for GHA and one for SBC.
			assertEquals(2, messages.length);
			HashMap<String, Set<String>> byClient = new HashMap<String, Set<String>>();
			for (MimeMessage message : messages) {
				// In test mode every e-mail goes to the admin, naming the client's address.
				assertEquals("admin@nhgroup.example", message.getRecipients(Message.RecipientType.TO)[0].toString());
				String body = GreenMailUtil.getBody(message);
				// The client is told apart by the To line in the body; a body naming neither
				// becomes its own key, which leaves the GHA or SBC lookup below null.
				String to = body.contains("To: contact@gha.example") ? "GHA" : body.contains("To: info@sbc.example") ? "SBC" : body;
				byClient.put(to, attachedBills(message));
			}
			assertEquals(Set.of("HB 1", "SB 1"), byClient.get("GHA"));
			assertEquals(Set.of("HB 2"), byClient.get("SBC"));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void clientEmailGoesToTheClientWithItsStaffCopiedAndNoneWithoutBills() throws Exception {
		Client gha = ont.getClientByAbbrev("GHA");
		ont.addBillToClient(ont.getBill("HB 1"), gha);
		ont.assignAccountToClient(ont.getUser("jsmith"), gha);
		GreenMail mail = TestSupport.startMail();
		try {
			DMClientEmailTask task = new DMClientEmailTask(null, ont);
			// sendClientEmail returns true when it sends, and false for SBC, which has no bills
			// and is sent nothing.
			assertTrue(task.sendClientEmail(gha));
			assertFalse(task.sendClientEmail(ont.getClientByAbbrev("SBC")));
			// GHA's single e-mail makes two deliveries: the client in To and jsmith in CC.
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			// GreenMail delivers one copy per recipient.
			MimeMessage message = mail.getReceivedMessages()[0];
			assertEquals("contact@gha.example", message.getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("jsmith@nhgroup.example", message.getRecipients(Message.RecipientType.CC)[0].toString());
			assertEquals(Set.of("HB 1"), attachedBills(message));
			// The pause gives a stray SBC message time to arrive before the count is checked
			// again.
			Thread.sleep(500);
			assertEquals(2, mail.getReceivedMessages().length);

			// the same e-mail of the BernShur group (the Clients tab's Real Email), with its staff copied
			String group = Driver.groupName;
			ont.setGroupName("BernShur");
			Driver driver = TestSupport.signIn(ont.getUser("admin"));
			try {
				new BernShurClientEmailTask(driver, ont).sendClientEmail(gha);
			} finally {
				Driver.groupName = group;
				driver.onRequestEnd(null, null);
			}
			// Four deliveries in all, so index 2 is the first copy of the BernShur e-mail.
			assertTrue(mail.waitForIncomingEmail(5000, 4));
			MimeMessage copy = mail.getReceivedMessages()[2];
			assertEquals("jsmith@nhgroup.example", copy.getRecipients(Message.RecipientType.CC)[0].toString());
		} finally {
			mail.stop();
		}
	}
}
