/*
 * Runs one data refresh pass against the server and then reschedules itself on a fresh Timer. run
 * returns at once in test mode; otherwise the static running flag makes an overlapping run skip
 * the work. A pass refreshes code maps, committees, committee meetings and bills, writes schedule
 * calendar files and group-specific reports, and sends missed alerts. Shared state lives in static
 * Driver fields (groupName, stopUpdating, updateAllBills, updateTimer, skipRefreshCB,
 * lastDataUpdate) that the pass reads and sets. Afterwards, whether the pass worked, was skipped
 * or threw, Driver.updateTimer is cancelled and replaced by a new Timer carrying a new UpdaterTask
 * whose start and period depend on weekday and session.
 */
package tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import main.Driver;

import ont.NHOntologyClientInterface;

import ui.Reports;

import util.Client;
import util.MessageSender;
import util.ObjectSizer;
import util.StatutoryStudyCommittee;

public class UpdaterTask extends TimerTask {

	Driver driver;
	NHOntologyClientInterface ont;
	Timer timer;

	/**
	 * Set for the length of a pass and cleared at its end and in the catch; a run that finds it
	 * set skips the refresh but still reschedules.
	 */
	public static boolean running = false;

	/**
	 * With a null timer, run skips the cancel and reschedule steps, so a one-off run leaves the
	 * schedule alone.
	 */
	public UpdaterTask(Driver initDriver, NHOntologyClientInterface initOnt, Timer updateTimer) {
		driver = initDriver;
		ont = initOnt;
		timer = updateTimer;
	}

	public void run() {
		// Test mode returns before anything, including rescheduling.
		if (Driver.testMode) {
			return;
		}
		System.out.println("Update Task Client:  updating @ "+new Date());
		System.out.println("memory usage:"+ObjectSizer.getMemoryUse()+"\t"+Runtime.getRuntime().totalMemory()+"\t"+Runtime.getRuntime().freeMemory());

		System.gc();

		try {
			if (!UpdaterTask.running) {
				UpdaterTask.running = true;

				ont.populateCodeMaps();

				NHOntologyClientInterface.setFixMap();
				// Only one group gets the server-down email.
				if (!ont.canConnectToAdvoKitServer() && Driver.groupName.equals("Dupont")) {
					MessageSender.sendEmail("developer@vendor.example", "NH Server Down?", "", null, false);
				}

				// The checkbox is ticked and its caption extended while the pass runs; both are
				// undone after the data update.
				if (Driver.skipRefreshCB !=null) {
					Driver.skipRefreshCB.setValue(true);
					String caption = Driver.skipRefreshCB.getCaption();
					caption += " (already in the middle of updating)";
					Driver.skipRefreshCB.setCaption(caption);
				}

				if (!Driver.testMode) {
					Date now = new Date();

					// Runs start on the hour and half hour, so the check for missing documents
					// runs twice a day, at 8:00 and 8:30.
					if (now.getHours() == 8) {
						ont.testForMissingUploadedDocs();
					}

					ArrayList<StatutoryStudyCommittee> serverSSComms = ont.getSSComms();
					if (NHOntologyClientInterface.statStudComms.size() <= serverSSComms.size()) {
						// only take the server's list when it is not smaller than the local one
						NHOntologyClientInterface.statStudComms = serverSSComms;
					}

					// updateAllBills is true only for runs in hour 17 (17:00 and 17:30) and is
					// reset to false by every other run.
					if (now.getHours() == 17) {
						Driver.updateAllBills = true;
					} else {
						Driver.updateAllBills = false;
					}
					ont.updateCommitteeMeetingsFromAdvoKitServer();
					// Once stopUpdating is set at hour 4 below, bill updates are skipped while
					// committee meetings still refresh; this code never clears it.
					if (Driver.stopUpdating) {
						System.out.println("stopping update");
					}
					else {
						ont.updateAllLocalBillsFromAdvoKitServer();
					}
					// The daily summary runs synchronously on this thread, before the pass
					// continues.
					if (Driver.summaryAlert) {
						DailyAlertTask task = new DailyAlertTask(Driver.getInstance(), ont);
						task.run();
					}
				}

				// Stamped even when the bill update was skipped.
				Driver.lastDataUpdate = new Date();

				if (Driver.skipRefreshCB !=null) {
					Driver.skipRefreshCB.setValue(false);
					String caption = Driver.skipRefreshCB.getCaption();
					// Removes the suffix added earlier, restoring the original caption.
					if (caption.contains(" (already ")) {
						caption = caption.substring(0, caption.indexOf(" (already "));
					}
					Driver.skipRefreshCB.setCaption(caption);
				}

				if (Driver.groupName.equals("ANHPE") || Driver.groupName.equals("RHNH") || Driver.groupName.equals("Bianco") || Driver.groupName.equals("NEA")) {
				}

				// refresh the schedule calendar file covering three years either side of today
				Calendar start = Calendar.getInstance();
				start.add(Calendar.YEAR, -3);
				Calendar end = Calendar.getInstance();
				end.add(Calendar.YEAR, 3);
				Reports panel = new Reports(ont);
				Reports.ScheduleCalendarThread thread = panel.new ScheduleCalendarThread(driver, ont.getBillsForAccount(ont.getUser("admin"), true), start.getTime(), end.getTime());
				thread.updateCalendarFile();

				ont.getBillsForAccount(ont.getUser("admin"), true);

				if (Driver.groupName.equals("SPCG") || Driver.groupName.equals("ANHPE") || Driver.groupName.equals("RHNH")) {
					// save a copy of each user's calendar file
					Reports reports = new Reports(ont);
					Reports.MyScheduleCalendarThread myCalThread = reports.new MyScheduleCalendarThread(Driver.getInstance());
					myCalThread.makeAllUserCalendarFiles();
				}

				if (Driver.groupName.equals("DRA")) {
					Reports reports = new Reports(ont);
					Reports.MyScheduleCalendarThread myCalThread = reports.new MyScheduleCalendarThread(Driver.getInstance());
					myCalThread.makeAllUserCalendarFiles();
				}

				if (Driver.groupName.equals("NHPA")) {
					Reports reports = new Reports(ont);
					// These groups build a website report for the admin's first client; with no
					// clients get(0) throws, and the catch below ends the pass.
					Reports.WebsiteReportThread myCalThread = reports.new WebsiteReportThread(Driver.getInstance(), ont.getClients(ont.getUser("admin")).get(0), null);
					myCalThread.run();
				}
				if (Driver.groupName.equals("NHSAA")) {
					Reports reports = new Reports(ont);
					Reports.WebsiteReportThread myCalThread = reports.new WebsiteReportThread(Driver.getInstance(), ont.getClients(ont.getUser("admin")).get(0), null);
					myCalThread.run();
				}
				if (Driver.groupName.equals("NHHA")) {
					Reports reports = new Reports(ont);
					Reports.WebsiteReportThread myCalThread = reports.new WebsiteReportThread(Driver.getInstance(), ont.getClients(ont.getUser("admin")).get(0), null);
					myCalThread.run();
				}
				if (Driver.groupName.equals("ADACA")) {
					Reports reports = new Reports(ont);
					Reports.WebsiteReportThread myCalThread = reports.new WebsiteReportThread(Driver.getInstance(), ont.getClients(ont.getUser("admin")).get(0), null);
					myCalThread.run();
				}
				ont.sendMissedAlerts();

				Calendar now = Calendar.getInstance();

				// For "SPCG" hearing issues are checked in hours divisible by 4 (0, 4, 8, 12, 16,
				// 20), at both runs of each such hour.
				if (Driver.groupName.equals("SPCG") && now.get(Calendar.HOUR_OF_DAY)%4 == 0) {
					ont.findHearingIssues();
				}

				// Any run during hour 4 sets stopUpdating, which stops later bill updates.
				if (now.get(Calendar.HOUR_OF_DAY) == 4) {
					System.out.println("stopping updates @ "+new Date());
					Driver.stopUpdating = true;
				}
				UpdaterTask.running = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			UpdaterTask.running = false;
			Driver.updating = false;
		}

		System.out.println("timer object 1:"+Driver.updateTimer);

		// The Driver's timer is the one running this task, so cancelling it stops this schedule;
		// the new Timer created below takes over.
		if (timer !=null && Driver.updateTimer != null) {
			Driver.updateTimer.cancel();
			Driver.updateTimer.purge();
		}

		System.gc();
		ObjectSizer.putOutTheGarbage();

		if (timer != null) {
			Driver.updateTimer = new Timer();
			System.out.println("timer object 2:"+Driver.updateTimer);

			Calendar now = Calendar.getInstance();
			int day = now.get(Calendar.DAY_OF_WEEK);

			if (!Driver.afterSession && day != Calendar.SATURDAY && day != Calendar.SUNDAY) {  // regular updates only during the session on weekdays
				if (Driver.testMode) {
					now.add(Calendar.MINUTE, 1);
					Driver.updateTimer.scheduleAtFixedRate(new UpdaterTask(driver, ont, Driver.updateTimer), now.getTime(), 1000*60); // do every 60 seconds
				} else {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.HOUR, 0);
					// The start is half past the current hour. At 10:45 that start is already
					// past, so the start moves on to 11:00.
					cal.set(Calendar.MINUTE, 30);
					cal.set(Calendar.SECOND, 0);
					if (!cal.after(now)) {
						cal.add(Calendar.MINUTE, 30);
					}
					System.out.println("update bill data starting @ "+cal.getTime().toString());
					// Each run replaces the timer, so the schedule restarts every time: a run at
					// 10:30 resets the first run to 11:00, and the period is 1,800,000 ms.
					Driver.updateTimer.scheduleAtFixedRate(new UpdaterTask(driver, ont, Driver.updateTimer), cal.getTime(), 1000*60*30);  // do every half hour
				}
			} else {
				// On weekends or after the session the first run is three hours away, and that run
				// replaces the timer again, so runs in practice fall three hours apart (a Saturday
				// 10:00 run leads to 13:00) rather than every 3 minutes.
				now.add(Calendar.MINUTE, 180);
				Driver.updateTimer.scheduleAtFixedRate(new UpdaterTask(driver, ont, Driver.updateTimer), now.getTime(), 1000*60*3); // do every 3 minutes
			}
		}

		System.out.println("DONE THREAD memory usage:\t"+new Date()+ObjectSizer.getMemoryUse()+"\t"+Runtime.getRuntime().totalMemory()+"\t"+Runtime.getRuntime().freeMemory());
	}
}
