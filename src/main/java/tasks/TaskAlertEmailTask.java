/*
 * Sends weekday reminder emails to the peer accounts of the admin account, driven by a timer
 * through run. run checks the group, session and weekend gates, loads the admin's tasks once and
 * sorts them, then for each peer account builds an HTML body of overdue, uncompleted tasks and
 * emails it. After that it calls sendHearingReminders for the same account, which repeats the
 * gates and lists assigned bills with hearings past a cutoff a week out. Both methods read static
 * Driver settings (groupName, testMode, afterSession) that decide whether and to whom mail goes.
 */
package tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimerTask;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Account;
import util.Bill;
import util.BillHearing;
import util.MessageSender;
import util.ObjectSizer;
import util.Task;

public class TaskAlertEmailTask extends TimerTask {

	private Driver driver;
	/**
	 * Ontology client that supplies the admin account, its group name, tasks, bills and peer
	 * accounts; every lookup in both methods goes through it.
	 */
	private NHOntologyClientInterface ont;

	/**
	 * look at the account's bills and make up a list of upcoming hearings
	 * even if the User didn't request it - send to the User.
	 */
	public void sendHearingReminders(Account account) {
		System.out.println("Task Alert Email Task @ "+new Date());
		System.out.println("memory usage:"+ObjectSizer.getMemoryUse()+"\t"+Runtime.getRuntime().totalMemory()+"\t"+Runtime.getRuntime().freeMemory());

		// The gate uses the group name the client stores for the admin account, not
		// Driver.groupName; only "DAS" and "DOS" pass, although the log line prints
		// Driver.groupName.
		if ( !ont.getGroupName(ont.getUser("admin")).equals("DAS") && !ont.getGroupName(ont.getUser("admin")).equals("DOS")) {
			System.out.println("wrong group name" + Driver.groupName);
			return;
		}

		// Outside the session nothing is sent unless test mode is on.
		if (Driver.afterSession && !Driver.testMode) {
			System.out.println("not sending after session");
			return;
		}

		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_WEEK);

		if (day != Calendar.SATURDAY && day != Calendar.SUNDAY) {  // don't throw any alerts on weekends
			ArrayList<Task> tasks = ont.getTasks(ont.getUser("admin"));
			Collections.sort(tasks);

			cal = Calendar.getInstance();
			// Cutoff example: run on a Wednesday, cal moves to the next Wednesday, and only
			// hearings whose time is after the value getJustDate returns for that day are listed.
			cal.add(Calendar.DATE, 7);
			Date cutoff = NHOntologyClientInterface.getJustDate(cal.getTime());

			String body = "<font face=\"arial\" size=\"3\">";
			body += "Below is a list of hearings occuring 7 days or more from today:\n\n";

			boolean hasContent = false;
			ArrayList<Bill> bills = ont.getAssignedBills(account);
			for (Bill bill : bills) {
				// hasContent is reset for each bill and only decides whether that bill is listed;
				// the send decision below looks at the body text instead.
				hasContent = false;

				// The first pass only checks whether any upcoming hearing falls after the cutoff,
				// so a bill whose hearings all fall within the week gets no heading.
				for (BillHearing hearing : bill.getUpcomingHearingDates()) {
					if (hearing.getTime().after(cutoff)) {
						hasContent = true;
						break;
					}
				}
				if (hasContent) {
					body += bill.getBillNum() + " - " + bill.getTitle() + "\n";
					body += NHOntologyClientInterface.getURLForBill(bill) + "\n";

					// The second pass writes one report line per hearing after the cutoff,
					// skipping the same earlier hearings the first pass ignored.
					for (BillHearing hearing : bill.getUpcomingHearingDates()) {
						if (!hearing.getTime().after(cutoff)) {
							continue;
						}
						body += hearing.toReportString() + "\n";
					}
					body += "\n\n";
				}
			}
			body += "</font>";
			String subject = "Hearing Reminders for " + account.getFullName() + " - " + NHOntologyClientInterface.getDateText(new Date());

			// The intro line has no " - ", so the body contains it only once a bill heading was
			// written; this acts as the check that at least one bill was listed.
			if (body.contains(" - ")) {
				if (!Driver.testMode) {
					ArrayList<Account> accts = new ArrayList <Account> ();
					accts.add(ont.getUser("admin"));
					String[] emails = {account.getEmail()};

					// Live sending happens only for "DOS"; for any other group the body is built
					// but nothing is mailed.
					if (Driver.groupName.equals("DOS")) {
						String[] replyTos = {"staff.one@agency-b.example"};
						String[] bccs = {"staff.one@agency-b.example"};
						// The recipient's address is appended to the body, so the copy sent to the
						// bcc list shows which account it was for.
						body += account.getEmail() + "\n\n";
						MessageSender.sendHTMLEmail(emails, replyTos, bccs, subject, body, null);
					}

				} else {
					// In test mode the body goes to one fixed developer address and System.exit(1)
					// then ends the process, so no later account is handled.
					MessageSender.sendHTMLEmail("developer@vendor.example", subject, body, null);
					System.exit(1);
				}
			}
		} else {
			System.out.println("not runnig on the weekend");
		}
	}

	public void run() {
		System.out.println("Task Alert Email Task @ "+new Date());
		System.out.println("memory usage:"+ObjectSizer.getMemoryUse()+"\t"+Runtime.getRuntime().totalMemory()+"\t"+Runtime.getRuntime().freeMemory());

		if ( !ont.getGroupName(ont.getUser("admin")).equals("DAS") && !ont.getGroupName(ont.getUser("admin")).equals("DOS")) {
			System.out.println("wrong group name" + Driver.groupName);
			return;
		}

		if (Driver.afterSession && !Driver.testMode) {
			System.out.println("not sending after session");
			return;
		}

		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_WEEK);

		if (day != Calendar.SATURDAY && day != Calendar.SUNDAY) {  // don't throw any alerts on weekends

			// "ASEA" is further limited to Mondays.
			if (Driver.groupName.equals("ASEA") && day != Calendar.MONDAY) {
				System.out.println("only run on Mondays for ASEA");
				return;
			}

			// Tasks are loaded and sorted once, then filtered separately for each peer account
			// below.
			ArrayList<Task> tasks = ont.getTasks(ont.getUser("admin"));
			Collections.sort(tasks);

			Date today = new Date();
			today = NHOntologyClientInterface.getJustDate(today);

			ArrayList<Account> users = ont.getPeerAccounts(ont.getUser("admin"));

			for (Account user : users) {
				String body = "<font face=\"arial\" size=\"3\">";
				body += "Below is a list of uncompleted tasks past their due date:\n\n";

				boolean hasContent = false;
				for (Task task : tasks) {
					// Assignment is tested with List.contains, so it relies on Account equality;
					// completed tasks are skipped too.
					if (!task.getAssignedPeople().contains(user) || task.isCompleted() ) {
						continue;
					}
					// A task counts as overdue when its due date is not after today; with today at
					// Tuesday's date, a task due that Tuesday is listed and one due Wednesday is
					// not. Tasks without a due date never appear.
					if (task.getDueDate() == null  || task.getDueDate().after(today)) {
						continue;
					}
					// Tasks whose description is exactly "FYI" are left out.
					if (task.getDescription().equals("FYI")) {
						continue;
					}
					Bill bill = ont.getBill(task.getBillResource());
					body += bill.getBillNum()+" - "+bill.getTitle();
					body += task.getEmailText() + "\n\n";
					hasContent = true;
				}
				body += "</font>";

				String subject = "Uncompleted Tasks Reminder - " + NHOntologyClientInterface.getDateText(new Date());
				// hasContent is set only when a task line was written, so users with nothing
				// overdue get no task email but still reach the hearing reminders.
				if (hasContent) {
					if (!Driver.testMode) {
						ArrayList<Account> accts = new ArrayList <Account> ();
						accts.add(ont.getUser("admin"));
						String[] emails = {user.getEmail()};

						// Each of "DAS", "DOS" and "ASEA" has its own reply-to and bcc lists; for
						// other groups the body is built but not sent.
						if (Driver.groupName.equals("DAS")) {
							String[] replyTos = {"staff.two@agency-a.example", "staff.three@agency-a.example"};
							String[] bccs = {"staff.two@agency-a.example", "staff.three@agency-a.example"};
							body += user.getEmail() + "\n\n";
							MessageSender.sendHTMLEmail(emails, replyTos, bccs, subject, body, null);
						}
						if (Driver.groupName.equals("DOS")) {
							String[] replyTos = {"staff.one@agency-b.example"};
							String[] bccs = {"staff.one@agency-b.example"};
							body += user.getEmail() + "\n\n";
							MessageSender.sendHTMLEmail(emails, replyTos, bccs, subject, body, null);
						}
						if (Driver.groupName.equals("ASEA")) {
							String[] replyTos = {"staff.four@association.example"};
							String[] bccs = {"staff.four@association.example"};
							body += user.getEmail() + "\n\n";
							MessageSender.sendHTMLEmail(emails, replyTos, bccs, subject, body, null);
						}

					} else {
						// Test mode sends each user's content to the developer address and, unlike
						// the hearing reminders, does not end the process here.
						MessageSender.sendHTMLEmail("developer@vendor.example", subject, body, null);
					}
				}

				// Called for every peer account whether or not a task email went out; it repeats
				// the gates and, in test mode, ends the process after its first email.
				sendHearingReminders(user);
			}

			System.gc();
			ObjectSizer.putOutTheGarbage();

			System.out.println("DONE THREAD memory usage:"+ObjectSizer.getMemoryUse()+"\t"+Runtime.getRuntime().totalMemory()+"\t"+Runtime.getRuntime().freeMemory());
		} else {
			System.out.println("not runnig on the weekend");
		}
	}

	/**
	 * Both fields are set only here; ont must not be null, since each method dereferences it
	 * first.
	 */
	public TaskAlertEmailTask(Driver initDriver, NHOntologyClientInterface initOnt) {
		driver = initDriver;
		ont = initOnt;
	}

}
