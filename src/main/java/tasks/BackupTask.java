/*
 * Periodic timer job that exports the ontology, prunes the backup folder and checks disk space on
 * the first filesystem root. run guards the export-and-prune step with the static running flag and
 * skips it during hour 5. Otherwise it calls export, then removeOldFiles (which ends by calling
 * removeOldCalendarFiles), then removeExtraFiles. After that, run compares usable to total space
 * twice and emails a warning when the ratio is under 20% outside test mode. The static cleanup
 * methods only touch the filesystem, and main runs the duplicate pass on its own.
 */
package tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.MessageSender;
import util.ObjectSizer;

public class BackupTask extends TimerTask {

    Driver driver;
    NHOntologyClientInterface ont;
    /**
     * Static, so it is shared by every instance; while an export-and-prune pass is underway, an
     * overlapping run skips that pass but still does the disk checks.
     */
    static boolean running = false;

    public BackupTask(Driver initDriver, NHOntologyClientInterface initOnt) {
        this.driver = initDriver;
        this.ont = initOnt;
    }

    @Override
    public void run() {
        System.out.println("Backup Task Client:  updating @ " + new Date());
        System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
        try {
            if (!running) {
                running = true;
                try {
                    Calendar now = Calendar.getInstance();
                    // From 05:00 to 05:59 local time, the export and both pruning passes are
                    // skipped, but the disk checks below still run.
                    if (now.get(Calendar.HOUR_OF_DAY) == 5) {
                        System.out.println("not backing up at this time of night");
                    } else {
                        // The export comes first, so if it throws, neither pruning pass runs; the
                        // finally still clears the flag so a later run can try again.
                        this.ont.export();
                        removeOldFiles();
                        removeExtraFiles();
                        System.gc();
                    }
                } finally {
                    running = false;
                }
            }

            File[] roots = File.listRoots();
            File root = roots[0];
            // This is the fraction of the first root still usable: 15 GB usable out of 100 GB
            // gives 0.15, which is below 0.20 and triggers the warning.
            double freePercent = (double) root.getUsableSpace() / (double) root.getTotalSpace();
            String message = "drive memory usage:" + freePercent + "\t" + root.getFreeSpace() + "\t" + root.getTotalSpace() + "\t" + root.getUsableSpace() + "\t" + root.getAbsolutePath();
            // Only a blank line is printed here; the composed message goes into the email alone.
            System.out.println();
            if (freePercent < 0.20 && !Driver.testMode) {
                MessageSender.sendEmail("alerts@tracker.example", Driver.groupName + " Memory Usage Warning", message, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // This second check runs even when the block above threw, so while space stays low one run
        // can send two warnings, this one with an empty body.
        System.gc();
        ObjectSizer.putOutTheGarbage();
        File[] roots = File.listRoots();
        File root = roots[0];
        double freePercent = (double) root.getUsableSpace() / (double) root.getTotalSpace();
        System.out.println("drive memory usage:" + freePercent + "\t" + root.getFreeSpace() + "\t" + root.getTotalSpace() + "\t" + root.getUsableSpace() + "\t" + root.getAbsolutePath());
        if (freePercent < 0.20 && !Driver.testMode) {
            MessageSender.sendEmail("alerts@tracker.example", Driver.groupName + " Memory Usage Warning", "", null);
        }
        System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Deletes calendar files older than eight days from three fixed folders, each with the same
     * loop. A file qualifies when its name contains the text ics anywhere and its last-modified
     * time is before the limit. mkdirs creates each folder before it is listed.
     */
    public static void removeOldCalendarFiles() {

        // remove calendar files...
        File backupFolder = new File("/var/www/ical");
        backupFolder.mkdirs();
        File[] files = backupFolder.listFiles();
        Calendar limit = Calendar.getInstance();
        // The limit is eight days before this instant: at a noon run on the 10th, a file from
        // 11:00 on the 2nd is deleted and one from 13:00 on the 2nd is kept.
        limit.add(Calendar.DAY_OF_YEAR, -8);

        for (File icalFile : files) {
            if (!icalFile.getName().contains("ics")) {
                continue;
            }
            Calendar fileTime = Calendar.getInstance();
            fileTime.setTime(new Date(icalFile.lastModified()));
            if (fileTime.before(limit)) {
                System.out.println("delete:" + icalFile.getName());
                icalFile.delete();
            }
        }

        // remove calendar files...
        backupFolder = new File("/opt/data/Acme_DBs/ROOT/reports/icals");
        backupFolder.mkdirs();
        files = backupFolder.listFiles();
        limit = Calendar.getInstance();
        limit.add(Calendar.DAY_OF_YEAR, -8);

        for (File icalFile : files) {
            if (!icalFile.getName().contains("ics")) {
                continue;
            }
            Calendar fileTime = Calendar.getInstance();
            fileTime.setTime(new Date(icalFile.lastModified()));
            if (fileTime.before(limit)) {
                System.out.println("delete:" + icalFile.getName());
                icalFile.delete();
            }
        }

        // remove calendar files...
        backupFolder = new File("/opt/data/Acme_DBs/ROOT/reports");
        backupFolder.mkdirs();
        files = backupFolder.listFiles();
        limit = Calendar.getInstance();
        limit.add(Calendar.DAY_OF_YEAR, -8);

        for (File icalFile : files) {
            if (!icalFile.getName().contains("ics")) {
                continue;
            }
            Calendar fileTime = Calendar.getInstance();
            fileTime.setTime(new Date(icalFile.lastModified()));
            if (fileTime.before(limit)) {
                System.out.println("delete:" + icalFile.getName());
                icalFile.delete();
            }
        }

    }

    public static void main(String args[]) {
        BackupTask.removeExtraFiles();
    }

    /**
     * Deletes every backup-folder entry last modified more than one day ago, logging each name and
     * size, then runs the calendar cleanup.
     */
    public static void removeOldFiles() {
        File backupFolder = new File("/opt/backups/backup_rdfs/");
        File[] files = backupFolder.listFiles();
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.DAY_OF_YEAR, -1);
        for (File backupFile : files) {
            Calendar fileTime = Calendar.getInstance();
            fileTime.setTime(new Date(backupFile.lastModified()));
            System.out.println(backupFile.getName() + "\t" + backupFile.length());
            if (fileTime.before(limit)) {
                System.out.println("delete:" + backupFile.getName());
                backupFile.delete();
            }
        }
        BackupTask.removeOldCalendarFiles();
        return;
    }

    /**
     * Files count as copies purely when their byte lengths match; each same-size group of two or
     * more keeps only its newest member.
     */
    public static void removeExtraFiles() {
        File backupFolder = new File("/opt/backups/backup_rdfs/");
        File[] files = backupFolder.listFiles();
        HashMap<Long, ArrayList<File>> filesMap = new HashMap<Long, ArrayList<File>>();
        for (File backupFile : files) {
            long size = backupFile.length();
            if (!filesMap.containsKey(size)) {
                filesMap.put(size, new ArrayList<File>());
            }
            ArrayList<File> filesList = filesMap.get(size);
            filesList.add(backupFile);
            filesMap.put(size, filesList);
        }

        // go through and find the most recent file...
        File mostRecent = null;
        for (Long size : filesMap.keySet()) {
            mostRecent = null;
            ArrayList<File> sameSizeFiles = filesMap.get(size);
            if (sameSizeFiles.size() == 1) {
                System.out.println("only one file of size:" + size + "\n\n");
                continue;
            }
            for (File backupFile : sameSizeFiles) {
                if (mostRecent == null) {
                    mostRecent = backupFile;
                }
                // Because the test is >=, a later-listed file with an equal time wins. With times
                // 1, 3, 3 the third file is kept.
                if (backupFile.lastModified() >= mostRecent.lastModified()) {
                    mostRecent = backupFile;
                }
            }
            System.out.println("most recent:" + mostRecent.getName());
            for (File backupFile : sameSizeFiles) {
                // Names are unique within one folder, so a name match singles out the kept file;
                // with times 1, 3, 2 the file at 3 is saved and the other two are deleted.
                if (!backupFile.getName().equals(mostRecent.getName())) {
                    System.out.println("delete:" + backupFile + "\t" + size);
                    backupFile.delete();
                } else {
                    System.out.println("SAVE:" + backupFile + "\t" + size);
                }
            }
            System.out.println("\n\n");
        }
    }
}
