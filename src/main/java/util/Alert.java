/*
 * Alert ties one bill and one event label to an on switch, email and phone flags, and two
 * recipient lists: advocate accounts and clients. executeAlert builds a message from the bill's
 * details and the given change lines. It then either starts a MessageSender for each send or, when
 * Driver.summaryAlert is set, appends the text into the static messageMap for later summary
 * sending. All instances share a static sentAlerts list of AlertRecords, checked with contains, so
 * whether an alert counts as already sent depends on AlertRecord's equality. Phone alerts go out
 * as text messages only outside summary mode and from hour 8 onward.
 */
package util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

public class Alert
{
	/**
	 * Event labels used as the event value and in subjects; EMAIL, PHONE and NONE are not read
	 * anywhere in this class.
	 */
	public static final String ANY_CHANGE = "Any Change";
	public static final String NEW_DOCKET = "New Docket Item";
	public static final String NEW_FPN = "New Fiscal Note";
	public static final String NEW_SPONSOR = "New Sponsor";
	public static final String NEW_HEARING = "New Hearing";
	public static final String NEW_AMENDMENT = "New Amendment";
	public static final String NEW_REPORT = "New Document";
	public static final String NEW_CROSSFILE = "New Crossfile";
	public static final String LSR_CHANGE = "LSR Change";
	public static final String EMAIL = "Email";
	public static final String PHONE = "Phone";
	public static final String NONE = "None";
	private Resource billResource;
	private Bill bill;
	private boolean on;
	private boolean email;
	private boolean phone;
	private String event;
	private Resource alertResource;
			
	private ArrayList<Account> advocateRecipients = new ArrayList<Account>();
	private ArrayList<Client> clientRecipients = new ArrayList<Client>();
	
	
	/**
	 * Summary store shared by every Alert: outer key is an address string, inner key is the bill,
	 * and the value is the text gathered so far; nothing in this class clears it.
	 */
	public static HashMap<String, HashMap<Bill, String>> messageMap = new HashMap<String, HashMap<Bill, String>>();
	
	/**
	 * Builds a new list on each call in a fixed order; NEW_CROSSFILE is not offered here, although
	 * executeAlert checks for it.
	 */
	public static ArrayList<String> getAlertOptions()
	{
		ArrayList<String> options = new ArrayList<String>();
		options.add(Alert.ANY_CHANGE);
		options.add(Alert.NEW_DOCKET);
		options.add(Alert.NEW_FPN);
		options.add(Alert.NEW_SPONSOR);
		options.add(Alert.NEW_HEARING);
		options.add(Alert.NEW_AMENDMENT);
		options.add(Alert.NEW_REPORT);
		options.add(Alert.LSR_CHANGE);
		
		return options;
	}

	/**
	 * Created lazily on the first executeAlert call that gets past the on check, then kept for the
	 * life of the process across all alerts.
	 */
	private static ArrayList<AlertRecord> sentAlerts;
	/**
	 * The guards run in order (global noAlerts, off switch, RLLS after session, empty changes),
	 * and each one returns before anything is recorded in sentAlerts.
	 */
	public void executeAlert(ArrayList<String> changes)
	{
	  	System.out.println("execute:"+this.toString()+"\n"+changes);
	  	if (Driver.noAlerts) return;

	   	if (!isOn()) return;
	   	System.out.println("send:"+this.toString()+"\n"+changes);
	   	
	   	if (sentAlerts== null)
	   	{
	   		System.out.println("initializing sent alerts");
	   		sentAlerts = new ArrayList<AlertRecord>();
	   	}
	   	if ((Driver.groupName.equals("RLLS"))&&Driver.afterSession)
	   	{
	   		System.out.println("stop RLLS alerts after session");
	   		return;
	   	}
	   	if (changes.size()==0)
	   	{
	   		System.out.println("no changes");
	   		return;
	   	}
	   	
	   	if (email)
		{
	   	    				
			// For example, bill number "HB 100" with event "New Hearing" gives the subject "HB 100
			// New Hearing".
			String subj = bill.getBillNum() + " " +this.getEvent();
			String message = "";
		
			// The GCG group links to the docket page; every other group links to the bill page.
			if (Driver.groupName.equals("GCG"))
			{
				message+= "Official Page: "+ NHOntologyClientInterface.getDocketURLForBill(bill)+"\n";
			}
			else
			{
				message+= "Official Page: "+ NHOntologyClientInterface.getURLForBill(bill)+"\n";
			}

			message+=bill.getTitle()+"\n";
			if (bill.getBroadSubjects().size()>0)
				message+=NHOntologyClientInterface.makeListIntoString(bill.getBroadSubjects())+"\n";
			message+=bill.getSponsorsList(true);
			
			// Crossfile sponsors are added for the RLLS group or for crossfile events; a crossfile
			// number of two characters or fewer is skipped, and the lookup uses the same state and
			// session as this bill.
			if (Driver.groupName.equals("RLLS") || this.event.equals(Alert.NEW_CROSSFILE))
			{
				String cfNum = bill.getCrossfiledBillNum();
		    	if ((cfNum!=null)&&(cfNum.length()>2))
		    	{
		    		Bill cfBill = Driver.ont_2.getBill(bill.getState(), cfNum, bill.getSession());
		    		if (cfBill!=null)
		    		{
		    			message+="\nCF "+cfNum+" Sponsors: "+cfBill.getSponsorsList(true);
		    		} else message += "\nCouldn't find CF Bill Info";
		    	}
			}
			
			message+="\n\n";		
			for (String change : changes)
			{
					message+=	change+"\n\n";
			}

			// sent stops an account listed twice from being handled twice within this call, while
			// sentAlerts stops repeats across calls. The record is stored even when the account
			// has no email address, so that account is not tried again for the same alert.
			ArrayList<Account> sent = new ArrayList<Account>();
			String emails = "";

			ArrayList<String> list = new ArrayList<String>();
			for (Account account: getAdvocateRecipients())
			{
					AlertRecord newRecord = new AlertRecord();
					newRecord.setAccount(account);
					newRecord.setBill(bill);
					newRecord.setMessage(message);
					newRecord.setType(this.getEvent());
				
					if (!sent.contains(account)&&!sentAlerts.contains(newRecord))
					{
						sent.add(account);
						sentAlerts.add(newRecord);
						if (Driver.noAlerts || Driver.testMode)
						{
							list.add("test-recipient@mail.example");
						}
						else if (account.getEmail().length()>0)
							list.add(account.getEmail());
					}
					else
					{
						System.out.println("logic says don't send this alert again");
					}
			}
			
			// Only the accounts that have not had this alert yet are addressed.
			emails = NHOntologyClientInterface.makeListIntoString(list);
			// Any semicolons become commas, so one MessageSender gets a comma-separated address
			// list.
			emails = emails.replace(";",",");
			
			// Outside summary mode, a single sender carries every advocate address; the static
			// alert flag is set after the sender is built but before start.
			if (!Driver.summaryAlert)
			{
				System.out.println("send alert to:"+emails);
				MessageSender sender =new MessageSender("Email", subj, emails, message,null);
				MessageSender.setAlert(true);
				sender.start();
			}
			else
			{
				// The key is the whole joined address string, so a different set of advocates
				// makes a separate entry. Advocate entries get the bill number before the message,
				// which client entries do not.
				String addy = emails;
				if (Driver.noAlerts)addy = "test-recipient@mail.example";
				HashMap<Bill, String> alertsForAddy = messageMap.get(addy);
				if (alertsForAddy==null)
				{
					alertsForAddy = new HashMap<Bill, String>();
				}
				String value = alertsForAddy.get(bill);
				if (value==null)value = "";
				value += bill.getBillNum()+"\n"+message;
				alertsForAddy.put(bill, value);
				messageMap.put(addy, alertsForAddy);
			}
			
			// Clients are checked only against sentAlerts. The record is added after all of the
			// client's addresses are handled, so a second copy of the same client later in the
			// list is skipped.
			for (Client client : this.getClientRecipients())
			{				
				AlertRecord newRecord = new AlertRecord();
				newRecord.setClient(client);
				newRecord.setBill(bill);
				newRecord.setMessage(message);
				newRecord.setType(this.getEvent());
				
				if (sentAlerts.contains(newRecord))
				{
					System.out.println("logic says don't send this alert again");
					continue;
				}
				
				String clientEmail =client.getEmail();
				if (Driver.noAlerts)
				{
					clientEmail = "test-recipient@mail.example";
				}
				
				// A client's email field may hold several addresses separated by commas, and each
				// one is sent or summarised on its own.
				String clientEmails[] = clientEmail.split(",");
				
				if (Driver.testMode) subj = "Client Alert:"+subj;
				
				for (String emailAddr : clientEmails)
				{
					if (!Driver.summaryAlert)
					{
						MessageSender sender =new MessageSender("Email", subj, emailAddr, message,null);
						sender.start();
					}
					else
					{
						String addy = emailAddr;
						HashMap<Bill,String> alertsForAddy = messageMap.get(addy);
						if (alertsForAddy==null)
						{
							alertsForAddy = new HashMap<Bill,String>();
						}
						
						String m = alertsForAddy.get(bill);
						if (m == null) m="";
						m+=message;
						alertsForAddy.put(bill, m);
						messageMap.put(addy, alertsForAddy);
						
					   }
					
					
				}
				
				
				
				sentAlerts.add(newRecord);	
			}

			System.out.println("email "+email+" "+changes.size()+" changes");
		}
		
		// Text messages carry only the change lines, with no bill header, and are addressed as
		// cell number, then "/", then provider.
		if (phone&&!Driver.summaryAlert)
		{
			Date now =new Date();
			// getHours uses local time: at 7:59 it returns 7 and the text is skipped, while at
			// 8:00 it returns 8 and the text is sent; there is no upper bound on the hour.
			if (now.getHours()>7)
			{			
				String subj = bill.getBillNum() + " " +this.getEvent();
				String message = "";
			
				for (String change : changes)
				{
						message+=	change+"\n\n";
				}
	
				for (Account account: getAdvocateRecipients())
				{
					AlertRecord newRecord = new AlertRecord();
					newRecord.setAccount(account);
					newRecord.setBill(bill);
					newRecord.setMessage(message);
					newRecord.setType(this.getEvent());
					
					if (!sentAlerts.contains(newRecord))
					{
						MessageSender sender =new MessageSender("Text", subj, 
								account.getCell()+"/"+account.getCellProvider(), message,null);
						sender.start();		
						sentAlerts.add(newRecord);	
					}
				}
				System.out.println("text message "+phone+" "+changes.size()+" changes");
		}
		else
		{
			System.out.println("skip text message "+phone+" "+changes.size()+" changes at this hour:"+now.toString());			
		}			 
		}
	}

	public Resource getAlertResource()
	{
		return alertResource;
	}

	public void setAlertResource(Resource alertResource)
	{
		this.alertResource = alertResource;
	}

	@Override
	public String toString()
	{
		// Prints only the bill number and the sizes of the recipient lists, so logged lines stay
		// short.
		return "Alert [billResource=" + billResource + ", bill=" + ((bill==null)?"null":bill.getBillNum()) + ", on=" + on + ", email=" + email
				+ ", phone=" + phone + ", event=" + event + ", alertResource="
				+ alertResource + ", advocateRecipients="
				+ advocateRecipients.size() + ", clientRecipients="
				+ clientRecipients.size() + "]";
	}

	public boolean isEmail()
	{
		return email;
	}

	public void setEmail(boolean email)
	{
		this.email = email;
	}

	public boolean isPhone()
	{
		return phone;
	}

	public void setPhone(boolean phone)
	{
		this.phone = phone;
	}

	public String getEvent()
	{
		return event;
	}

	public void setEvent(String event)
	{
		this.event = event;
	}

	public void addRecipient(Account acct)
	{
		this.advocateRecipients.add(acct);
	}

	/**
	 * ArrayList.remove(Object) removes just the first equal entry, so an account added twice stays
	 * listed once.
	 */
	public void removeRecipieent(Account acct)
	{
		this.advocateRecipients.remove(acct);
	}
	
	public void addRecipient(Client client)
	{
		clientRecipients.add(client);
	}

	public void removeRecipieent(Client client)
	{
		clientRecipients.remove(client);
	}

	public boolean isOn()
	{
		return on;
	}

	public void setOn(boolean on)
	{
		this.on = on;
	}

	public Resource getBillResource()
	{
		return billResource;
	}

	public void setBillResource(Resource billResource)
	{
		this.billResource = billResource;
	}

	public ArrayList<Account> getAdvocateRecipients()
	{
		return advocateRecipients;
	}

	/**
	 * Keeps the caller's list itself, so later changes the caller makes to that list show up in
	 * this alert.
	 */
	public void setAdvocateRecipients(ArrayList<Account> advocateRecipients)
	{
		this.advocateRecipients = advocateRecipients;
	}

	public ArrayList<Client> getClientRecipients()
	{
		return clientRecipients;
	}

	public void setClientRecipients(ArrayList<Client> clientRecipients)
	{
		this.clientRecipients = clientRecipients;
	}

	public Bill getBill()
	{
		return bill;
	}

	public void setBill(Bill bill)
	{
		this.bill = bill;
	}

	/**
	 * Hashes the recipients, bill, event and the three flags but not billResource or
	 * alertResource, matching equals. Because these fields are mutable, changing them after the
	 * alert is stored in a hashed collection changes its hash.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((advocateRecipients == null) ? 0 : advocateRecipients
						.hashCode());
		result = prime * result + ((bill == null) ? 0 : bill.hashCode());
		result = prime
				* result
				+ ((clientRecipients == null) ? 0 : clientRecipients.hashCode());
		result = prime * result + (email ? 1231 : 1237);
		result = prime * result + ((event == null) ? 0 : event.hashCode());
		result = prime * result + (on ? 1231 : 1237);
		result = prime * result + (phone ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Alert other = (Alert) obj;
		if (advocateRecipients == null)
		{
			if (other.advocateRecipients != null)
				return false;
		}
		else if (!advocateRecipients.equals(other.advocateRecipients))
			return false;
		if (bill == null)
		{
			if (other.bill != null)
				return false;
		}
		else if (!bill.equals(other.bill))
			return false;
		if (clientRecipients == null)
		{
			if (other.clientRecipients != null)
				return false;
		}
		else if (!clientRecipients.equals(other.clientRecipients))
			return false;
		if (email != other.email)
			return false;
		if (event == null)
		{
			if (other.event != null)
				return false;
		}
		else if (!event.equals(other.event))
			return false;
		if (on != other.on)
			return false;
		if (phone != other.phone)
			return false;
		return true;
	}

	public static HashMap<String, HashMap<Bill, String>> getMessageMap()
	{
		return messageMap;
	}

	/**
	 * Replaces the map shared by all alerts, so any summary text gathered in the old map is no
	 * longer reachable through this class.
	 */
	public static void setMessageMap(HashMap<String, HashMap<Bill, String>> messageMap)
	{
		Alert.messageMap = messageMap;
	}

		
	
	
}
