/*
 * Mails each client its tracking-chart report as an attachment, one email per client. run()
 * applies the weekday and session checks, then passes every client the admin account returns to
 * sendClientEmail and counts the emails that went out. sendClientEmail skips clients with no bills
 * or no address, builds the report file synchronously, and sends it to the client with its
 * assigned accounts as CC. Test mode lifts the day checks, sends to the signed-in user or the
 * admin, and drops all CCs.
 */
package tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import main.Driver;

import ont.NHOntologyClientInterface;

import ui.Reports;

import util.Account;
import util.Client;
import util.MessageSender;
import util.ObjectSizer;

/**
 * Emails each client its client report (the tracking chart) on weekdays: one email per client,
 * to the client's email address, with the accounts assigned to the client as CC. In test mode
 * the emails go to the signed-in user (or the admin) instead.
 */
public class DMClientEmailTask extends TimerTask {

	private Driver driver;
	private NHOntologyClientInterface ont;
	/**
	 * Stays false unless setTestMode is called after construction; both run and sendClientEmail
	 * read it.
	 */
	private boolean testMode = false;

	public DMClientEmailTask(Driver initDriver, NHOntologyClientInterface initOnt) {
		this.driver = initDriver;
		this.ont = initOnt;
		this.testMode = false;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	@Override
	public void run() {
		// The two memory lines bracket the run so its memory growth can be compared in the log.
		System.out.println("DM Client Email Task:  updating @ " + new Date());
		System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());

		// A run by hand in test mode goes out on any day.
		if (!this.testMode) {
			Calendar cal = Calendar.getInstance();
			int day = cal.get(Calendar.DAY_OF_WEEK);
			if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) {
				System.out.println("not running on the weekend");
				return;
			}
			// Skipped in test mode, like the weekend check, so a test run is never blocked by the
			// session flag.
			if (Driver.afterSession) {
				System.out.println("not sending after session");
				return;
			}
		}

		// The client list is asked for on behalf of the admin account, not the signed-in user, so
		// a timer run and a manual run cover the same clients.
		ArrayList<Client> clients = this.ont.getClients(this.ont.getUser("admin"));
		int sent = 0;
		for (Client client : clients) {
			// A failure for one client is caught inside sendClientEmail and returns false, so the
			// loop always goes on to the next client.
			if (sendClientEmail(client)) {
				sent++;
			}
		}
		System.out.println("sent client emails:" + sent + " of " + clients.size());
		System.gc();
		ObjectSizer.putOutTheGarbage();
		System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
	}

	/**
	 * Builds one client's report and mails it. Returns whether an email went out; any exception
	 * is reported by email instead of thrown.
	 */
	public boolean sendClientEmail(Client client) {
		System.out.println("DM client email for:" + client.getName() + " @ " + new Date());

		// Clients with no bills get no email.
		if (this.ont.getClientBills(client.getClientResource()).size() == 0) {
			System.out.println("no bills for " + client.getName());
			return false;
		}

		String email = client.getEmail();
		// In test mode the signed-in user's address replaces the admin's when there is one, and
		// the client's real address is never used.
		if (this.testMode) {
			email = this.ont.getUser("admin").getEmail();
			if (Driver.getInstance() != null && Driver.getInstance().getCurrentUser() != null) {
				email = Driver.getInstance().getCurrentUser().getEmail();
			}
		}
		if (email == null || email.trim().length() == 0) {
			System.out.println("no email address for " + client.getName());
			return false;
		}

		// With no signed-in user, as on a timer run, the email is signed by the admin account.
		Account user = null;
		if (Driver.getInstance() != null) {
			user = Driver.getInstance().getCurrentUser();
		}
		if (user == null) {
			user = this.ont.getUser("admin");
		}

		String body = "";
		if (this.testMode) {
			// The tester sees who would have received it.
			body += "To: " + client.getEmail() + "\n\n";
		}
		body += "Attached please find your updated legislative tracking chart. Please contact us if you have any questions or concerns with the bills that appear in this document. If you would like us to add or remove any bills, please let us know.\n\n";
		body += "Thank you,\n\n";
		body += user.getFirstName() + "\n\n";

		// The subject joins the client name, the fixed title and today's date text, so each day's
		// email is told apart.
		String subject = client.getName() + " Legislative Tracking Chart " + NHOntologyClientInterface.getDateText(new Date());
		try {
			Reports panel = new Reports(this.ont);
			Reports.ClientReportThread thread = panel.new ClientReportThread(this.driver, client, null, true);
			// Spaces are removed from the abbreviation, so a client abbreviated "AB C" maps to
			// reports/ABCClientReport.xls under the database directory.
			File file = new File(Driver.dbDirectory + "/reports/" + client.getAbbrev().replace(" ", "") + "ClientReport.xls");
			// The old report is removed first so a stale file is never attached.
			file.delete();
			// run() builds the report on this thread, so the file is there before the send.
			thread.run();
			if (!file.exists()) {
				System.out.println("no report written for " + client.getName());
				MessageSender.sendEmail("alerts@tracker.example", "Send Client Email Failed", client.getName() + "\nno report was written", null);
				return false;
			}

			ArrayList<String> ccs = new ArrayList<String>();
			// In test mode the CC list stays empty, so assigned accounts receive nothing; accounts
			// with null or empty addresses are always left out.
			if (!this.testMode) {
				for (Account person : this.ont.getAccountsAssignedToClient(client)) {
					if (person.getEmail() != null && person.getEmail().length() > 0) {
						ccs.add(person.getEmail());
					}
				}
			}
			MessageSender.sendEmail(email, ccs.toArray(new String[ccs.size()]), subject, body, file);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MessageSender.sendEmail("alerts@tracker.example", "Send Client Email Exception", client.getName() + "\n" + e.getMessage() + "\n" + String.valueOf(e.getCause()), null);
			return false;
		}
	}
}
