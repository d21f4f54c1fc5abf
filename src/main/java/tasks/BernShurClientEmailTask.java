/*
 * Weekday timer job that emails each client of one group its regenerated tracking report as an
 * attachment, with the accounts assigned to that client on copy. run checks the admin account's
 * group, the weekday and Driver.afterSession before doing anything. It then calls sendClientEmail
 * for every client of the admin account and ends with a success notice. sendClientEmail repeats
 * the group check, skips clients with no bills, builds the report on the calling thread and
 * chooses recipients from the two test flags.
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
 * Emails each BernShur client its tracking report on weekdays, then sends a success notice.
 */
public class BernShurClientEmailTask extends TimerTask {

    private Driver driver;
    private NHOntologyClientInterface ont;
    /**
     * Set through setTestMode. Like Driver.testMode, it routes mail to a test recipient, and it
     * also empties the CC list.
     */
    private boolean testMode = false;

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    @Override
    public void run() {
        System.out.println("Client Email Task Client:  updating @ " + new Date());
        System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());

        if (!this.ont.getGroupName(this.ont.getUser("admin")).equals("BernShur")) {
            System.out.println("this task only emails clients of BernShur");
            return;
        }

        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Only Saturday and Sunday, by the default calendar, stop the run.
        if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) {
            System.out.println("not running on the weekend");
            return;
        }
        if (Driver.afterSession) {
            System.out.println("not sending after session");
            return;
        }

        boolean failure = false;
        ArrayList<Client> clients = this.ont.getClients(this.ont.getUser("admin"));
        // Errors inside sendClientEmail's report-and-send block are caught there, so one client's
        // failure there does not end the loop.
        for (Client client : clients) {
            sendClientEmail(client);
        }
        if (!failure) {
            MessageSender.sendEmail("alerts@tracker.example", "Send Client Emails SUCCESSFUL", "Good Job", null);
        }
        System.gc();
        ObjectSizer.putOutTheGarbage();
        System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
    }

    public void sendClientEmail(Client client) {
        System.out.println("Client Email Task Client:  updating @ " + new Date());
        System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());

        // Checked again so a direct call is also limited to BernShur.
        if (!this.ont.getGroupName(this.ont.getUser("admin")).equals("BernShur")) {
            System.out.println("this task only emails clients of BernShur");
            return;
        }

        // Clients with no bills get no email.
        if (this.ont.getClientBills(client.getClientResource()).size() == 0) {
            System.out.println("no bills");
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.get(Calendar.DAY_OF_WEEK);

        boolean failure = false;
        this.ont.getClients(this.ont.getUser("admin"));
        // The signature uses the logged-in user's first name, or the staffuser account's when
        // nobody is logged in.
        Account user = Driver.getInstance().getCurrentUser();
        if (user == null) {
            user = this.ont.getUser("staffuser");
        }
        ArrayList<Account> people = this.ont.getAccountsAssignedToClient(client);

        String body = "";
        body += "Attached please find your updated legislative tracking chart. Please contact us if you have any questions or concerns with the bills that appear in this document. If you would like us to add or remove any bills, please let us know.\n\n";
        body += "Thank you,\n\n";
        body += user.getFirstName() + "\n\n";

        Reports panel = new Reports(this.ont);

        String subject = "";
        try {
            subject = client.getName() + " Legislative Tracking Chart " + NHOntologyClientInterface.getDateText(new Date());
            Reports.ClientReportThread thread = panel.new ClientReportThread(Driver.getInstance(), client, null, true);
            // The report path is the database folder plus the client abbreviation with spaces
            // removed, so an abbreviation of "A B" gives ABClientReport.xls. Any file already at
            // that path is deleted first.
            File file = new File(Driver.dbDirectory + "/reports/" + client.getAbbrev().replace(" ", "") + "ClientReport.xls");
            file.delete();
            // Because run is called directly rather than start, the report is built on this thread
            // and finishes before the mail is sent.
            thread.run();

            String email = "";
            // With either test flag set, the mail goes to a test address, or to the logged-in
            // user's email when there is one. The client's own address is placed at the top of the
            // body so the tester can see who the intended recipient was.
            if (this.testMode || Driver.testMode) {
                email = "alerts@tracker.example";
                if (Driver.getInstance() != null && Driver.getInstance().getCurrentUser() != null) {
                    email = Driver.getInstance().getCurrentUser().getEmail();
                }
                body = client.getEmail() + "\n\n" + body;
            } else {
                email = "reports@northwind.example";
            }

            ArrayList<String> list = new ArrayList<String>();
            for (Account person : people) {
                list.add(person.getEmail());
            }
            // The assigned accounts' addresses become one string, with semicolons replaced by
            // commas, passed as a single CC entry.
            String ccs = NHOntologyClientInterface.makeListIntoString(list).replace(";", ",");
            if (this.testMode) {
                ccs = "";
            }
            MessageSender.sendEmail(email, new String[] { ccs }, subject, body, file);
        }catch(Exception e){
            // The failure is reported with the client name, the message and the cause;
            // String.valueOf prints null when there is no cause.
            MessageSender.sendEmail("alerts@tracker.example", "Send Client Email Exception", client.getName()+"\n"+e.getMessage()+"\n" + String.valueOf(e.getCause()), null);
            failure = true;
        }
        System.gc();
        ObjectSizer.putOutTheGarbage();
        System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
    }

    public BernShurClientEmailTask(Driver initDriver, NHOntologyClientInterface initOnt) {
        this.driver = initDriver;
        this.ont = initOnt;
        this.testMode = false;
    }
}
