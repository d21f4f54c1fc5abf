/*
 * Timer job that builds a report of upcoming meetings and hearings and emails it as an attachment.
 * run checks the admin account's group unless Driver.testMode is on. It then regenerates the
 * report on the calling thread and sends it, and any exception on the way is mailed to the alert
 * address instead.
 */
package tasks;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import main.Driver;

import ont.NHOntologyClientInterface;

import ui.Reports;

import util.MessageSender;
import util.ObjectSizer;

public class SightlineScheduleEmailTask extends TimerTask {

    private Driver driver;
    private NHOntologyClientInterface ont;
    private boolean testMode = false;

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    @Override
    public void run() {
        System.out.println("Schedule Email Task Client:  updating @ " + new Date());
        System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());

        // The group check is skipped in test mode, so any group can build the report.
        if (!Driver.testMode) {
            if (!this.ont.getGroupName(this.ont.getUser("admin")).equals("Bluefield")) {
                System.out.println("this task only emails shedules for Bluefield");
                return;
            }
        }

        Calendar cal = Calendar.getInstance();
        cal.get(Calendar.DAY_OF_WEEK);

        System.out.println("create report");
        String body = "";
        body += "Attached is a schedule of upcoming meetings and hearings.\n";

        Reports panel = new Reports(this.ont);

        String subject = "Upcoming Schedule Report";

        try {
            System.out.println("try...");
            // run is called directly below, so the report is produced on this thread before the
            // file size is printed and the mail is sent.
            Reports.ScheduleReportThread thread = panel.new ScheduleReportThread(this.driver, null, null, true);
            System.out.println("got thread...");
            File file = new File(Driver.dbDirectory + "/reports/" + "ScheduleReport.xls");
            file.delete();
            System.out.println("running...");
            thread.run();
            System.out.println("file info:"+file.length());

            String email = "";
            if (Driver.testMode) {
                email = "alerts@tracker.example";
            } else {
                email = "schedules@bluefield.example";
            }
            System.out.println("sending...");
            // With Driver.testMode set, the recipient is still chosen but nothing is sent.
            if(!Driver.testMode)
                MessageSender.sendEmail(email, subject, body, file);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception's message and cause are mailed; a missing cause shows as null.
            MessageSender.sendEmail("alerts@tracker.example", "Send Schedule Email Exception", e.getMessage()+"\n" + String.valueOf(e.getCause()), null);
        }
        System.gc();
        ObjectSizer.putOutTheGarbage();
        System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());

    }

    public SightlineScheduleEmailTask(Driver initDriver, NHOntologyClientInterface initOnt) {
        this.driver = initDriver;
        this.ont = initOnt;
        this.testMode = false;
    }
}
