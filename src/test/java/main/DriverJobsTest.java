/*
 * JUnit tests that open a fresh store for each test, place it and its group name in Driver's
 * static fields, and then drive logins, account edits and the remote command file as the program
 * does. Driver keeps its state in static fields, so every change is undone: tearDown restores test
 * mode, stops any bill server and shuts the store, and tests reset other fields in finally blocks.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;

import javax.mail.internet.MimeMessage;

import ont.NHOntologyClientInterface;
import ont.TestSupport;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import tasks.RemoteCommandCheckTask;
import ui.AppWindow;
import ui.ClientWindow;
import util.AES;
import util.Account;
import util.Client;
import util.UploadReceiverForClientFile;

import com.icegreen.greenmail.util.GreenMail;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;

/**
 * Logins, the account window's and the Team tab's account changes, and the commands of
 * RemoteCommandCheckTask, through the calls the program makes for them.
 */
public class DriverJobsTest {

	private NHOntologyClientInterface ont;
	/**
	 * Only tests that need the bill-data server set this, so tearDown stops the server only when
	 * one was started.
	 */
	private TestSupport.BillServer server;

	@Before
	public void setUp() throws Exception {
		// Called before the store is constructed, so the store opens whatever this prepares.
		TestSupport.newDbDirectory();
		ont = new NHOntologyClientInterface();
		// The Driver methods called below read the store through this static field.
		Driver.ont_2 = ont;
		Driver.groupName = ont.getGroupName();
	}

	@After
	public void tearDown() {
		Driver.testMode = true;
		if (server != null) {
			server.stop();
		}
		ont.shutdown();
	}

	@Test
	public void configWithABlankLineAndAPathValueIsReadWhole() throws Exception {
		// Opens the file in append mode so the existing config keeps its lines. The leading
		// newline can leave a blank line before the new entry.
		FileWriter writer = new FileWriter(new File(Driver.dbDirectory, "config.txt"), true);
		// The key and value run together with no separator, and the value itself contains slashes.
		// The assertion expects everything after the key to be kept.
		writer.write("\nLogoFileName/images/logo.png\n");
		writer.close();
		try {
			Driver.loadConfigFile();
			assertEquals("images/logo.png", Driver.logoFileName);
		} finally {
			// logoFileName is static, so it is cleared even when the test fails, to keep later
			// tests from seeing the logo.
			Driver.logoFileName = "";
		}
	}

	@Test
	public void clientLogsInWithItsAbbreviationToItsFiles() throws Exception {
		Client gha = ont.getClientByAbbrev("GHA");
		// a file uploaded for the client on the Clients tab
		UploadReceiverForClientFile receiver = new UploadReceiverForClientFile(ont.getUser("admin"), gha);
		receiver.setSlow(false);
		OutputStream out = receiver.receiveUpload("brief.txt", "text/plain");
		out.write("GHA brief".getBytes("UTF-8"));
		out.close();
		assertNotNull(ont.addFileToClient(ont.getUser("admin"), gha, "brief.txt"));

		Driver driver = new Driver();
		driver.onRequestStart(null, null);
		// The client logs in with its abbreviation in lower case, so the match must ignore case.
		driver.authenticate("gha", "gha2021");
		assertTrue(driver.getMainWindow() instanceof ClientWindow);
		Table files = TestSupport.findTable(driver.getMainWindow(), "Files");
		assertEquals(1, files.size());
		// Builds the stored file's location from the data directory and the path the store holds,
		// then checks that the uploaded bytes landed there intact.
		File stored = new File(Driver.dbDirectory + "/" + ont.getClientFiles(null, gha).get(0).getPath());
		assertEquals("GHA brief", new String(java.nio.file.Files.readAllBytes(stored.toPath()), "UTF-8"));

		try {
			// The right abbreviation with another client's password must fail with the same
			// message as any other bad login.
			new Driver().authenticate("GHA", "sbc2021");
			throw new AssertionError("another client's password logged in");
		} catch (Exception e) {
			assertEquals("Login failed!", e.getMessage());
		}
	}

	@Test
	public void accountWindowChangesEmailAndPassword() {
		// as AccountEditWindow's Save does
		Account account = ont.getAccount(ont.getUser("jsmith").getAccountResource());
		account.setEmail("jordan@example.org");
		// Passwords go to the store already encrypted, while isUserLoginValid takes plain text.
		account.setPassword(AES.encrypt("newpass42"));
		ont.updateAccount(account);

		assertTrue(ont.isUserLoginValid("jsmith", "newpass42"));
		assertFalse(ont.isUserLoginValid("jsmith", "welcome1"));
		assertEquals("jordan@example.org", ont.getUser("jsmith").getEmail());
	}

	@Test
	public void teamMemberAddedEnabledAndPasswordReset() throws Exception {
		Account admin = ont.getUser("admin");
		// Add Team Member: a placeholder account that may not log in yet
		Account member = new Account();
		member.setFirstName("First Name 1");
		member.setLastName("Last Name 1");
		member.setEmail("");
		member.setPassword(AES.encrypt("password"));
		member.setCell("");
		member.setCellProvider("");
		member.setCanLogin(false);
		ont.addAccount(admin, member);
		// The account is looked up by first and last name joined with a space, since it has no
		// username yet.
		assertTrue(ont.hasAccount("First Name 1 Last Name 1"));
		// Two accounts exist from the start, so adding one gives three peer accounts.
		assertEquals(3, ont.getPeerAccounts(admin).size());

		// Save with Can Login, a username and a password
		member.setCanLogin(true);
		member.setUsername("pdoe");
		member.setFirstName("Pat");
		member.setLastName("Doe");
		member.setEmail("pat.doe@example.org");
		member.setPassword(AES.encrypt("start123"));
		ont.updateAccount(member);
		assertTrue(ont.isUserLoginValid("pdoe", "start123"));

		// reset: a new password in the Password field, then Save
		member.setPassword(AES.encrypt("reset456"));
		ont.updateAccount(member);
		assertFalse(ont.isUserLoginValid("pdoe", "start123"));
		assertTrue(ont.isUserLoginValid("pdoe", "reset456"));

		GreenMail mail = TestSupport.startMail();
		try {
			Driver driver = new Driver();
			driver.onRequestStart(null, null);
			// as Driver.init does before the login window
			Driver.currentPanelMap = new HashMap<Driver, Panel>();
			driver.authenticate("pdoe", "reset456");
			assertTrue(driver.getMainWindow() instanceof AppWindow);
			assertEquals("pdoe", driver.getCurrentUser().getUsername());
			// A staff login sends a mail, and the test waits up to five seconds for it.
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			MimeMessage message = mail.getReceivedMessages()[0];
			// The subject joins the username, " Login - " and the group name.
			assertEquals("pdoe Login - NHGroup", message.getSubject());
		} finally {
			mail.stop();
		}
	}

	@Test
	public void commandFileRunsBackupUpdateAndShutdownOnce() throws Exception {
		// No backup is taken during hour 5.
		Assume.assumeFalse(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 5);
		server = new TestSupport.BillServer();
		assertTrue(ont.updateAllLocalBillsFromAdvoKitServer());
		String ns = NHOntologyClientInterface.NS;
		// Changes the bill's title at the server only, in lower case. A title-cased copy in the
		// local store then shows the update command pulled the change and formatted it.
		server.update("PREFIX : <" + ns + "> DELETE { :Legislation_2021_HB2 :hasLSRTitle ?t } "
				+ "INSERT { :Legislation_2021_HB2 :hasLSRTitle \"relative to state trust accounts\" } WHERE { :Legislation_2021_HB2 :hasLSRTitle ?t }");

		File commands = new File(Driver.dbDirectory + "/" + RemoteCommandCheckTask.COMMAND_FILE);
		FileWriter writer = new FileWriter(commands);
		// The file holds a comment line, commands in mixed case and an unknown command. The run
		// must accept "Backup" and pass over "bogus" without stopping the other commands.
		writer.write("# nightly\nBackup\nupdate\nshutdown\nbogus\n");
		writer.close();
		// the update command runs UpdaterTask, which does nothing in test mode
		Driver.testMode = false;
		new RemoteCommandCheckTask(null, ont).run();
		// Set back right after run; tearDown also sets it, which covers a run that throws.
		Driver.testMode = true;

		// The command file is deleted once it is read, which is what keeps the commands from
		// running again.
		assertFalse(commands.exists());
		File[] zips = new File(NHOntologyClientInterface.backupFolder).listFiles();
		assertEquals(1, zips.length);
		assertTrue(zips[0].getName().endsWith(".zip"));
		assertEquals("Relative to State Trust Accounts", ont.getBill("HB 2", false).getTitle());
		// the shutdown command leaves the store open
		assertNotNull(ont.getUser("admin"));

		// the file is gone, so the next run does nothing
		new RemoteCommandCheckTask(null, ont).run();
		assertEquals(1, new File(NHOntologyClientInterface.backupFolder).listFiles().length);
	}
}
