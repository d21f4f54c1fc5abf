/*
 * Once a day, builds a client report spreadsheet for every client of the admin user and emails
 * each one as an attachment. In each pass, a report-panel inner thread writes the spreadsheet, and
 * the file is then read back from the reports folder under the database directory. The static
 * running flag is shared by every instance of this class and is held for the length of a pass.
 * end() stops the loop only when it next checks the flag.
 */
package threads;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import main.Driver;

import ont.NHOntologyClientInterface;

import ui.Reports;

import util.Client;
import util.MessageSender;

public class BackupEmailThread extends Thread {

	private Driver driver;

	private NHOntologyClientInterface ont;

	/**
	 * Static, so all instances share it; it is set for one report pass and cleared before the
	 * day-long sleep.
	 */
	static boolean running=false;

	/**
	 * Read only at the top of the loop, so a thread asleep in its 24-hour wait sees it only after
	 * waking.
	 */
	static boolean end=false;

	public void end(){
		end=true;
	}

	public void run(){

		end=false;

		while(!end){

			if(!running){

				running=true;

				Calendar cal=Calendar.getInstance();

				int day=cal.get(Calendar.DAY_OF_WEEK);

				if ((day == Calendar.SATURDAY) || (day == Calendar.SUNDAY)){
					System.out.println("not runnig on the weekend");
				}

				String body="";

				body+="Attached is a backup of your client report";

				ArrayList<Client> clients=ont.getClients(ont.getUser("admin"));

				for(Client client:clients){

					// A new Reports panel is needed per client because ClientReportThread is an
					// inner class and must be created through an enclosing panel instance.
					Reports panel=new Reports(ont);

					String subject="";

					subject+=client.getName()+" Client Report"+NHOntologyClientInterface.getDateText(new Date());

					Reports.ClientReportThread thread=
						panel.new ClientReportThread(Driver.getInstance(), client, null, true);
					// Calling run() rather than start() produces the report on this thread, so the
					// spreadsheet is on disk before the email below attaches it.
					thread.run();

					File file=new File(
							Driver.dbDirectory
	                            +"/reports/"
	                            +client.getAbbrev()
	                            +"ClientReport.xls");

					MessageSender.sendEmail(
							"reports@mailer.example",
							subject,
							body,file);

				}

			}

			running=false;

			try {
				//sends once a day, 24*60*60*1000 = 86,400,000
				sleep(86400000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	public BackupEmailThread(
			Driver initDriver,
			NHOntologyClientInterface initOnt){

		driver=initDriver;
		ont=initOnt;

	}


}
