/*
 * Sends the daily summary emails that collect the alert texts gathered since the previous summary.
 * The run returns early if summary alerts are off, before SEND_HOUR, or once today's summary is
 * sent; test mode skips only the last two checks. It swaps out the shared message map under the
 * Alert class lock, regroups the texts by single address, and sends one email per address listing
 * each bill's text in sorted order.
 */
package tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Alert;
import util.Bill;
import util.MessageSender;
import util.ObjectSizer;

/**
 * Summary alerts. When Driver.summaryAlert is set, Alert.executeAlert does not send each alert but
 * adds its text to Alert.messageMap (recipient address -> bill -> text). This task, run after every
 * update by UpdaterTask, sends once a day, from SEND_HOUR on, one email to each address holding
 * the texts gathered for all its bills, and then starts a new map for the next day. Advocate keys
 * of the map are comma-joined address lists; each address in them gets its own summary.
 */
public class DailyAlertTask extends TimerTask {

	/** The summary goes out at the first run at or after this hour (the summary timer's 16:00). */
	public static final int SEND_HOUR = 16;

	/** The day (yyyy * 1000 + day of year) the last summary was sent on; -1 before the first. */
	private static int lastSentDay = -1;

	/**
	 * Held but never read by run.
	 */
	private Driver driver;
	private NHOntologyClientInterface ont;

	public DailyAlertTask(Driver initDriver, NHOntologyClientInterface initOnt) {
		driver = initDriver;
		ont = initOnt;
	}

	public void run() {
		System.out.println("Daily Alert Task @ " + new Date());
		System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());

		if (!Driver.summaryAlert) {
			System.out.println("summary alerts are off");
			return;
		}

		Calendar now = Calendar.getInstance();
		// A day of year never exceeds 366, so year * 1000 + day is unique per day and only grows.
		int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
		// In test mode the summary goes out at every run.
		if (!Driver.testMode) {
			// A run at 15:59 returns here and the texts keep gathering; the first run at 16:00 or
			// later sends them.
			if (now.get(Calendar.HOUR_OF_DAY) < SEND_HOUR) {
				System.out.println("summary alerts go out at " + SEND_HOUR + ":00, gathering until then");
				return;
			}
			if (lastSentDay == today) {
				System.out.println("summary alerts already sent today");
				return;
			}
		}

		// The gathered texts are taken and a new map started first, so alerts executed while the
		// emails go out land in the next summary.
		HashMap<String, HashMap<Bill, String>> gathered;
		synchronized (Alert.class) {
			gathered = Alert.getMessageMap();
			Alert.setMessageMap(new HashMap<String, HashMap<Bill, String>>());
		}
		// Set before any email goes out, so later runs that day skip even if the sending below
		// stops early; test mode also updates it.
		lastSentDay = today;

		// one entry per single address, merging the comma-joined advocate keys
		HashMap<String, HashMap<Bill, String>> byAddress = new HashMap<String, HashMap<Bill, String>>();
		ArrayList<String> addresses = new ArrayList<String>();
		if (gathered != null) {
			for (String key : gathered.keySet()) {
				HashMap<Bill, String> texts = gathered.get(key);
				if (key == null || texts == null) {
					continue;
				}
				// A key "A, B;C" yields A, B and C, each receiving every text under that key;
				// empty pieces from doubled separators are dropped.
				for (String address : key.split("[,;]")) {
					address = address.trim();
					if (address.length() == 0) {
						continue;
					}
					HashMap<Bill, String> merged = byAddress.get(address);
					if (merged == null) {
						merged = new HashMap<Bill, String>();
						byAddress.put(address, merged);
						// The list keeps addresses in first-seen order, which fixes the sending
						// order.
						addresses.add(address);
					}
					for (Bill bill : texts.keySet()) {
						String text = texts.get(bill);
						if (text == null || text.length() == 0) {
							continue;
						}
						String prev = merged.get(bill);
						if (prev == null) {
							merged.put(bill, text);
						} else if (!prev.contains(text)) {
							merged.put(bill, prev + text);
						}
					}
				}
			}
		}

		String subject = "Daily Alert Summary - " + NHOntologyClientInterface.getDateText(new Date());
		int sent = 0;
		for (String address : addresses) {
			HashMap<Bill, String> texts = byAddress.get(address);
			// An address whose texts were all null or empty has an empty map and gets no email.
			if (texts.size() == 0) {
				continue;
			}
			ArrayList<Bill> bills = new ArrayList<Bill>(texts.keySet());
			try {
				// If the bills cannot be compared, the failure is logged and the summary goes out
				// in map order.
				Collections.sort(bills);
			} catch (Exception e) {
				System.out.println("can't sort summary bills:" + e.getMessage());
			}
			String body = "Below is a summary of today's alerts for " + bills.size() + (bills.size() == 1 ? " bill" : " bills") + ".\n\n";
			for (Bill bill : bills) {
				String text = texts.get(bill);
				body += "----------------------------------------\n";
				// advocate texts already start with the bill number, client texts do not
				if (bill.getBillNum() != null && !text.startsWith(bill.getBillNum())) {
					body += bill.getBillNum() + "\n";
				}
				body += text + "\n";
			}
			String to = address;
			if (Driver.noAlerts) {
				// With alerts switched off every summary goes to one fixed test recipient, one
				// email per original address.
				to = "test-recipient@mail.example";
			}
			System.out.println("sending alert summary to " + to + " for " + bills.size() + " bills");
			MessageSender.sendEmail(to, subject, body, null);
			sent++;
		}
		System.out.println("alert summaries sent:" + sent);

		System.gc();
		ObjectSizer.putOutTheGarbage();
		System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
	}
}
