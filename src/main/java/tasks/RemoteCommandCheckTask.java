/*
 * Polled timer task that lets an operator drive the server by dropping a text file into the
 * database directory. When the file exists, its lines are read into a list, each command runs in
 * file order on this thread, and the file is then deleted. Reading stops at the first I/O error,
 * but the commands read so far still run.
 */
package tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import main.Driver;

import ont.NHOntologyClientInterface;

import ui.Reports;

/**
 * Checks for a command file, Driver.dbDirectory/commands.txt, on every run. Each line is one
 * command (blank lines and lines starting with # are skipped, case does not matter):
 * "backup" runs a BackupTask, "update" runs a one-off UpdaterTask, "calendar" rewrites the
 * schedule calendar, "alerts" sends missed alerts and "shutdown" runs the ShutdownTask. The file
 * is removed once its commands have been carried out.
 */
public class RemoteCommandCheckTask extends TimerTask {

	public static final String COMMAND_FILE = "commands.txt";

	private Driver driver;
	private NHOntologyClientInterface ont;

	public RemoteCommandCheckTask(Driver initDriver, NHOntologyClientInterface initOnt) {
		this.driver = initDriver;
		this.ont = initOnt;
	}

	@Override
	public void run() {
		File file = new File(Driver.dbDirectory + "/" + COMMAND_FILE);
		if (!file.exists()) {
			// No file is the usual case, and it costs only this existence check.
			return;
		}
		System.out.println("Remote Command Check Task:  found " + file.getAbsolutePath() + " @ " + new Date());

		ArrayList<String> commands = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();
			while (line != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					// Lower-casing here is what lets runCommand compare with equals. A line such
					// as "  Backup " becomes "backup", and a duplicate line runs once per line.
					commands.add(line.toLowerCase());
				}
				line = reader.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		try {
			for (String command : commands) {
				runCommand(command);
			}
		} finally {
			// Removed even when a command failed, so a bad command is not repeated every minute.
			if (!file.delete()) {
				System.out.println("couldn't remove command file:" + file.getAbsolutePath());
			}
		}
	}

	private void runCommand(String command) {
		System.out.println("remote command:" + command + " @ " + new Date());
		// Each command catches its own exceptions, so a failing command does not stop the ones
		// after it in the file.
		try {
			if (command.equals("backup")) {
				BackupTask task = new BackupTask(this.driver, this.ont);
				task.run();
			} else if (command.equals("update")) {
				// With no timer the update runs once and is not rescheduled.
				UpdaterTask task = new UpdaterTask(this.driver, this.ont, null);
				task.run();
			} else if (command.equals("calendar")) {
				// Three years either side of today, the same window as
				// Reports.getCalendarWindow(). updateCalendarFile() writes
				// reports/ical/Schedule.ics on this thread and offers no download.
				Calendar start = Calendar.getInstance();
				start.add(Calendar.YEAR, -3);
				Calendar end = Calendar.getInstance();
				end.add(Calendar.YEAR, 3);
				Reports panel = new Reports(this.ont);
				Reports.ScheduleCalendarThread thread = panel.new ScheduleCalendarThread(this.driver, this.ont.getBillsForAccount(this.ont.getUser("admin"), true), start.getTime(), end.getTime());
				thread.updateCalendarFile();
			} else if (command.equals("alerts")) {
				this.ont.sendMissedAlerts();
			} else if (command.equals("shutdown")) {
				ShutdownTask task = new ShutdownTask(this.driver, this.ont);
				task.run();
			} else {
				System.out.println("unknown remote command:" + command);
			}
		} catch (Exception e) {
			System.out.println("remote command failed:" + command);
			e.printStackTrace();
		}
	}
}
