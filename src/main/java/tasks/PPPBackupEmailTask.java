/*
 * Timer task that emails the newest file in the backup folder to the admin. When the folder holds
 * none, it asks the store to export a backup first. If there is still nothing after the export, or
 * anything throws, an alert mail goes out instead of the backup.
 */
package tasks;

import java.io.File;
import java.util.Date;
import java.util.TimerTask;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Account;
import util.MessageSender;
import util.ObjectSizer;

/**
 * Emails the newest backup of the store (the zips export() writes to
 * NHOntologyClientInterface.backupFolder, which BackupTask prunes) to the admin. When there is no
 * backup yet, one is made first.
 */
public class PPPBackupEmailTask extends TimerTask {

	private Driver driver;
	private NHOntologyClientInterface ont;

	public PPPBackupEmailTask(Driver initDriver, NHOntologyClientInterface initOnt) {
		this.driver = initDriver;
		this.ont = initOnt;
	}

	@Override
	public void run() {
		System.out.println("Backup Email Task Client:  updating @ " + new Date());
		System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
		try {
			File backup = getNewestBackup();
			if (backup == null) {
				System.out.println("no backup yet, exporting one");
				// The folder is listed again after the export, and only a file that then appears
				// there is sent.
				this.ont.export();
				backup = getNewestBackup();
			}
			if (backup == null) {
				System.out.println("no backup to send");
				MessageSender.sendEmail("alerts@tracker.example", Driver.groupName + " Backup Email Failed", "no backup file in " + NHOntologyClientInterface.backupFolder, null);
				return;
			}

			Account admin = this.ont.getUser("admin");
			String subject = Driver.groupName + " Backup " + NHOntologyClientInterface.getDateText(new Date());
			String body = "Attached is the latest backup of your data (" + backup.getName() + ", made "
					+ NHOntologyClientInterface.makeDateTimeText(new Date(backup.lastModified())) + ").";
			System.out.println("sending backup:" + backup.getAbsolutePath() + "\t" + backup.length());
			MessageSender.sendEmail(admin.getEmail(), subject, body, backup);
		} catch (Exception e) {
			e.printStackTrace();
			MessageSender.sendEmail("alerts@tracker.example", "Send Backup Email Exception", e.getMessage() + "\n" + String.valueOf(e.getCause()), null);
		}
		System.gc();
		ObjectSizer.putOutTheGarbage();
		System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
	}

	/**
	 * The most recently modified file in the backup folder, or null when there is none.
	 */
	private File getNewestBackup() {
		File backupFolder = new File(NHOntologyClientInterface.backupFolder);
		File[] files = backupFolder.listFiles();
		// listFiles() gives null when the folder is missing or is not a directory, which counts as
		// no backup.
		if (files == null) {
			return null;
		}
		File newest = null;
		for (File backupFile : files) {
			// Subfolders are skipped, so only plain files can be sent.
			if (!backupFile.isFile()) {
				continue;
			}
			// The strict comparison keeps the first file seen among equal times. With a.zip and
			// b.zip modified in the same millisecond, whichever listFiles() returns first wins.
			if (newest == null || backupFile.lastModified() > newest.lastModified()) {
				newest = backupFile;
			}
		}
		return newest;
	}
}
