/*
 * Checks staff and client logins, passwords stored in the earlier form, value-change records, a
 * reopened store and mailed new passwords, each against a store built from the setup files. setUp
 * gives every test a new database directory and a new client, shared through Driver.ont_2, and
 * tearDown shuts that client down before the next test opens its own.
 */
package ont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import main.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import util.AES;
import util.Account;
import util.ValueChange;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

public class AccountsTest {

	private NHOntologyClientInterface ont;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDbDirectory();
		ont = new NHOntologyClientInterface();
		Driver.ont_2 = ont;
	}

	@After
	public void tearDown() {
		ont.shutdown();
	}

	@Test
	public void staffAndClientLogins() throws Exception {
		assertTrue(ont.isUserLoginValid("admin", "admin"));
		assertFalse(ont.isUserLoginValid("admin", "wrong"));
		assertTrue(ont.isClientLoginValid("GHA", "gha2021"));
		assertFalse(ont.isClientLoginValid("GHA", "admin"));
		assertEquals("NHGroup", ont.getGroupName());
		// AssertionError is an Error, not an Exception, so the catch below lets it fail the test;
		// only a thrown Exception whose message is "Login failed!" passes.
		try {
			new Driver().authenticate("jsmith", "wrong");
			throw new AssertionError("a wrong password logged in");
		} catch (Exception e) {
			assertEquals("Login failed!", e.getMessage());
		}
	}

	@Test
	public void passwordKeptInTheEarlierFormStillLogsInAndEqualOnesAreStoredApart() {
		// "welcome1" as the earlier build stored it
		ont.setDataPropertyValue(ont.getUser("jsmith").getAccountResource(), "hasPassword", "70jmz0Dqgh7PpP/hxYS8zG==");
		// Empties the cached peer accounts so the login check reads the password just written, not
		// a copy cached before it.
		NHOntologyClientInterface.allPeerAccounts = null;
		// AES.decrypt's GCM attempt fails on this value, and its ECB fallback reads it.
		assertTrue(ont.isUserLoginValid("jsmith", "welcome1"));
		// Each encrypt draws a fresh 12-byte IV, so equal passwords give different stored values.
		assertFalse(AES.encrypt("welcome1").equals(AES.encrypt("welcome1")));
	}

	@Test
	public void valueChangeIsReadBack() {
		Account admin = ont.getUser("admin");
		ont.addValueChange(admin.getAccountResource(), "hasEmail", false, "a@example.org", "b@example.org", admin,
				"Set e-mail", false, false);
		ArrayList<ValueChange> changes = ont.getValueChanges(admin.getAccountResource(), "hasEmail");
		assertEquals(1, changes.size());
		assertEquals("b@example.org", changes.get(0).getNewValue());
		assertEquals(admin, ont.getAccount(ont.getSesameResource(changes.get(0).getChangerResourceName())));
		assertEquals(1, ont.getValueChangesForToday().size());
	}

	@Test
	public void reopenedStoreKeepsAccountsOnce() {
		// Reopens on the same Driver.dbDirectory with the account cache emptied; the count of 2
		// shows that reopening adds no second copy of the accounts.
		ont.shutdown();
		NHOntologyClientInterface.allPeerAccounts = null;
		ont = new NHOntologyClientInterface();
		assertNotNull(ont.getUser("jsmith"));
		assertEquals(2, ont.getAll("Account").size());
		assertTrue(ont.isUserLoginValid("jsmith", "welcome1"));
	}

	@Test
	public void newPasswordsAreMailedAndWork() throws Exception {
		GreenMail mail = TestSupport.startMail();
		try {
			ont.assignAndEmailPasswords();
			// Waits up to 5000 ms for two messages; each body must carry a login and password that
			// log in, and the old password must then fail.
			assertTrue(mail.waitForIncomingEmail(5000, 2));
			for (MimeMessage message : mail.getReceivedMessages()) {
				Matcher m = Pattern.compile("Your login: (\\S+)\\s+Your new password: (\\S+)").matcher(GreenMailUtil.getBody(message));
				assertTrue(m.find());
				assertTrue(ont.isUserLoginValid(m.group(1), m.group(2)));
			}
			assertFalse(ont.isUserLoginValid("jsmith", "welcome1"));
		} finally {
			mail.stop();
		}
	}
}
