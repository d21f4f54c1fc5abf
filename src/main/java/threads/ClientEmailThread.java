/*
 * Once a day, emails each of the admin user's clients a legislative tracking chart built by the
 * Reports panel. One hard-coded client abbreviation gets a category report, and every other client
 * gets a client report. Each report thread's run() is called directly, so the spreadsheet is
 * written under the reports folder before it is attached and sent. The static running flag is
 * shared across instances and cleared after each pass. end() takes effect only after the day-long
 * sleep returns.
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

public class ClientEmailThread extends Thread {

	private Driver driver;

	private NHOntologyClientInterface ont;

	/**
	 * Shared by all instances of this class; true only while a pass is sending emails.
	 */
	static boolean running=false;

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

				body+="Attached please find your updated legislative tracking chart. "
					+"Please contact us if you have any questions or concerns with the "
					+"bills that appear in this document. "
					+"If you would like us to add or remove any bills, please let us know.\n\n";

				body+="Thank you,\n\n";

				body+="Jordan\n\n";

				ArrayList<Client> clients=ont.getClients(ont.getUser("admin"));

				for(Client client:clients){

					// Report threads are inner classes of Reports, so a panel instance is created
					// per client to construct them through panel.new.
					Reports panel=new Reports(ont);

					String subject="";

					// The subject ends with the current date as formatted by getDateText, so each
					// day's email is distinguishable.
					subject+=client.getName()+" Legislative Tracking Chart "+NHOntologyClientInterface.getDateText(new Date());

					File file=null;

					// The branch chooses which report runs. The attached file name must match what
					// that report writes: the abbreviation followed by CategoryReport.xls or
					// ClientReport.xls.
					if(client.getAbbrev().equals("WMT")){

						ArrayList<Client> clientsParam=new ArrayList<Client>();

						clientsParam.add(client);

						Reports.CategoryReportThread thread=
							panel.new CategoryReportThread(Driver.getInstance(), client, null);
						// Running on this thread guarantees the category spreadsheet exists before
						// sendHJMEmail reads it.
						thread.run();

						file=new File(
								Driver.dbDirectory
                                    +"/reports/"
                                    +client.getAbbrev()
                                    +"CategoryReport.xls");

						MessageSender.sendHJMEmail(
								"reports@mailer.example",
								subject,
								body,file,false);

					} else {

						Reports.ClientReportThread thread=
							panel.new ClientReportThread(Driver.getInstance(), client, null, true);
						// Same ordering as above: the client report is written synchronously
						// before the file is attached.
						thread.run();

						file=new File(
								Driver.dbDirectory
                                    +"/reports/"
                                    +client.getAbbrev()
                                    +"ClientReport.xls");

						MessageSender.sendHJMEmail(
								"reports@mailer.example",
								subject,
								body,file,false);

					}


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

	public ClientEmailThread(
			Driver initDriver,
			NHOntologyClientInterface initOnt){

		driver=initDriver;
		ont=initOnt;

	}
}
