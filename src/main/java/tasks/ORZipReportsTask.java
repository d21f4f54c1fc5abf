/*
 * Timer task that rebuilds every client's client report and the all-bills schedule report, zips
 * them into one archive, keeps a dated copy and emails it. It runs only on weekdays while
 * Driver.afterSession is not set, unless testMode is on. The report threads are run synchronously
 * on this thread, and only files that exist afterwards are zipped. An empty set of reports, or any
 * exception, sends an alert mail instead of the zip.
 */
package tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import main.Driver;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import ont.NHOntologyClientInterface;

import ui.Reports;

import util.Account;
import util.Client;
import util.MessageSender;
import util.ObjectSizer;

/**
 * Builds the reports (each client's client report and the upcoming schedule report), zips them
 * into reports/ORReports.zip and emails the zip to the admin. In test mode it runs on any day
 * and goes to the signed-in user when there is one.
 */
public class ORZipReportsTask extends TimerTask {

	private Driver driver;
	private NHOntologyClientInterface ont;
	/**
	 * Set by the caller after construction. When true, the weekday and after-session checks are
	 * skipped and the mail goes to the signed-in user if there is one.
	 */
	public boolean testMode = false;

	public ORZipReportsTask(Driver initDriver, NHOntologyClientInterface initOnt) {
		this.driver = initDriver;
		this.ont = initOnt;
		this.testMode = false;
	}

	@Override
	public void run() {
		System.out.println("OR Zip Reports Task:  updating @ " + new Date());
		System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());

		if (!this.testMode) {
			Calendar cal = Calendar.getInstance();
			int day = cal.get(Calendar.DAY_OF_WEEK);
			if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) {
				System.out.println("not running on the weekend");
				return;
			}
			// Driver.afterSession is static, so every instance of this task stops while it is set.
			if (Driver.afterSession) {
				System.out.println("not sending after session");
				return;
			}
		}

		try {
			// This panel is never refreshed, so its progress bar and files table stay null. The
			// threads then move no bar, and relisting files in done() does nothing.
			Reports panel = new Reports(this.ont);
			ArrayList<File> files = new ArrayList<File>();

			// run() builds each report on this thread, so the files are there when zipped.
			for (Client client : this.ont.getClients(this.ont.getUser("admin"))) {
				File file = new File(Driver.dbDirectory + "/reports/" + client.getAbbrev().replace(" ", "") + "ClientReport.xls");
				// Deleting first makes the exists() test below show whether this run wrote the
				// report. The name is built the same way ClientReportThread names its file.
				file.delete();
				// Passing true marks the report for email, so done() offers no download.
				Reports.ClientReportThread thread = panel.new ClientReportThread(this.driver, client, null, true);
				thread.run();
				if (file.exists()) {
					files.add(file);
				} else {
					System.out.println("no client report for " + client.getName());
				}
			}

			File scheduleFile = new File(Driver.dbDirectory + "/reports/" + "ScheduleReport.xls");
			scheduleFile.delete();
			// With a null client this form covers every bill the admin tracks from today on and
			// writes reports/ScheduleReport.xls.
			Reports.ScheduleReportThread scheduleThread = panel.new ScheduleReportThread(this.driver, null, null, true);
			scheduleThread.run();
			if (scheduleFile.exists()) {
				files.add(scheduleFile);
			}

			if (files.size() == 0) {
				System.out.println("no reports to zip");
				MessageSender.sendEmail("alerts@tracker.example", "OR Zip Reports Failed", "no reports were written", null);
				// This return, like the ones above, skips the garbage collection and memory
				// logging at the end of run().
				return;
			}

			// Any earlier archive is deleted first, so the zip holds only this run's files.
			File zip = new File(Driver.dbDirectory + "/reports/" + "ORReports.zip");
			if (zip.exists()) {
				zip.delete();
			}
			ZipFile zipFile = new ZipFile(zip);
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(net.lingala.zip4j.util.Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(net.lingala.zip4j.util.Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			for (File file : files) {
				zipFile.addFile(file, parameters);
			}
			Reports.setFilePermissions(zip);
			// Keeps a copy of the zip in today's folder under reports/archive.
			Reports.copyFile(zip);
			System.out.println("zipped " + files.size() + " reports:" + zip.getAbsolutePath() + "\t" + zip.length());

			Account admin = this.ont.getUser("admin");
			String email = admin.getEmail();
			if (this.testMode && Driver.getInstance() != null && Driver.getInstance().getCurrentUser() != null) {
				email = Driver.getInstance().getCurrentUser().getEmail();
			}
			String subject = "Legislative Reports " + NHOntologyClientInterface.getDateText(new Date());
			String body = "Attached are the latest reports (" + files.size() + " files):\n\n";
			for (File file : files) {
				body += file.getName() + "\n";
			}
			MessageSender.sendEmail(email, subject, body, zip);
		} catch (Exception e) {
			e.printStackTrace();
			MessageSender.sendEmail("alerts@tracker.example", "OR Zip Reports Exception", e.getMessage() + "\n" + String.valueOf(e.getCause()), null);
		}
		System.gc();
		ObjectSizer.putOutTheGarbage();
		System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
	}
}
