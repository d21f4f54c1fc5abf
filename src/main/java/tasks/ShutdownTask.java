/*
 * A timer task whose run only logs the shutdown time, together with static cleanups of the backup
 * folder that run does not call. removeOldFiles deletes entries older than two days, and
 * removeExtraFiles keeps only the newest file of each byte length. main runs just the duplicate
 * pass.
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

public class ShutdownTask extends TimerTask {

    Driver driver;
    NHOntologyClientInterface ont;
    static boolean running = false;

    public ShutdownTask(Driver initDriver, NHOntologyClientInterface initOnt) {
        this.driver = initDriver;
        this.ont = initOnt;
    }

    @Override
    public void run() {
        System.out.println("Shutdown Task Client:  shutdown @ " + new Date());
    }

    public static void main(String args[]) {
        removeExtraFiles();
    }

    public static void removeOldFiles() {
        File backupFolder = new File("/opt/backups/backup_rdfs/");
        File[] files = backupFolder.listFiles();
        Calendar limit = Calendar.getInstance();
        // The limit is two days back from now: at a 10:00 run on the 10th, a file from 09:00 on
        // the 8th is deleted and one from 11:00 on the 8th is kept.
        limit.add(Calendar.DAY_OF_YEAR, -2);
        for (File backupFile : files) {
            Calendar fileTime = Calendar.getInstance();
            fileTime.setTime(new Date(backupFile.lastModified()));
            System.out.println(backupFile.getName() + "\t" + backupFile.length());
            if (fileTime.before(limit)) {
                System.out.println("delete:" + backupFile.getName());
                backupFile.delete();
            }
        }
    }

    /**
     * Same-size files count as copies. Each size group of two or more keeps its newest member and
     * deletes the rest, while a file with a unique size is left alone.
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
                // Because the test is >=, a later-listed file with an equal timestamp takes over,
                // so ties keep the last file in listing order.
                if (backupFile.lastModified() >= mostRecent.lastModified()) {
                    mostRecent = backupFile;
                }
            }
            System.out.println("most recent:" + mostRecent.getName());
            for (File backupFile : sameSizeFiles) {
                // File names are unique within the folder, so a name match picks out exactly the
                // kept file.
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
