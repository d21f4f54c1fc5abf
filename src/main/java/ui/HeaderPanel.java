/*
 * Builds the header strip at the top of the main screen as a four-column grid. The columns hold
 * the current user's account and logout controls plus admin tools, a read-only list of other
 * signed-in users, a summary of today's value changes that opens a detail table when clicked, and
 * a refresh and logo column. The constructor creates every widget once, with the admin tools
 * hidden and disabled. refresh() later re-reads the current user and the shared session map and
 * switches those tools on for the admin account. Most actions go through the ontology client in
 * ont and read or write static state on Driver, such as groupName, currentPanelMap, testMode and
 * lastDataUpdate.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.event.LayoutEvents;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.FileResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import main.Driver;

import ont.NHOntologyClientInterface;

import tasks.BackupTask;
import tasks.DMClientEmailTask;
import tasks.ORZipReportsTask;
import tasks.PPPBackupEmailTask;
import tasks.SightlineScheduleEmailTask;
import tasks.UpdaterTask;

import util.AES;
import util.Account;
import util.Alert;
import util.Bill;
import util.Client;
import util.HTMLSanitiser;
import util.MessageSender;
import util.ValueChange;

/**
 * A Vaadin panel, so every widget change made in the listeners below happens on the server and is
 * pushed to the browser on the next response.
 */
public class HeaderPanel extends Panel
{
	/**
	 * Ontology client used for every data read and write in this panel, including the admin
	 * maintenance actions.
	 */
	private NHOntologyClientInterface ont;
	private Button userButton;
	private Button helpButton;
	/**
	 * Holds this panel so the anonymous listeners can call refresh() and pass the panel to the
	 * account editor.
	 */
	private HeaderPanel thisPanel;
	/**
	 * Refreshed by the Refresh button just before this panel refreshes itself.
	 */
	private MainPanel mainPanel;
	/**
	 * Shows the other signed-in users. It is filled by refresh() and kept read-only between
	 * updates.
	 */
	private TextArea otherUserInfoTA;
	/**
	 * One-line-per-change summary. Only the first line fits in its 50px height, so that line acts
	 * as the prompt to click for the detail window.
	 */
	private TextArea changesTA;
	private Driver driver;
	/**
	 * These admin buttons start hidden and disabled. Only refresh() makes them visible, and only
	 * when the current user is the admin account.
	 */
	private Button killThreadsButton;
	private Button reloadAllBillsButton;
	private Button exportButton;
	private Button clientEmailTestButton;
	private Button clientEmailSendButton;
	private Button fixButton;
	private Button reloadAllCommsButton;
	private Button updateBillsButton;
	/**
	 * Ad hoc query box. Each change of its value is sent to the ontology client as a query.
	 */
	private TextArea queryTA;
	
	/**
	 * Re-reads the session's current user and the shared Driver.currentPanelMap and rewrites both
	 * text areas. It then enables the admin tools when needed. It can be called repeatedly;
	 * nothing here hides a button that an earlier call showed.
	 */
	public void refresh()
	{
		long start = System.currentTimeMillis();
		this.userButton.setCaption(driver.getCurrentUser() == null ? "None" : driver.getCurrentUser().getFullName());
		// The account stored as button data is what the click listener later passes to the account
		// editor, so it must follow the caption.
		this.userButton.setData(driver.getCurrentUser());
		this.userButton.requestRepaint();
		
		// other users logged in
		System.out.println("refreshing header for:" + driver + "\t" + driver.getCurrentUser());
		System.out.println(Driver.currentPanelMap);
		// Keyed by first name so a person with several open windows shows once. When the same name
		// appears twice, the later put overwrites, so the listed panel is whichever entry the map
		// iteration reached last.
		HashMap<String, Panel> nameMap = new HashMap<String, Panel>();
		// put in a map so we only get one entry per person, rather than one entry per window
		for(Driver driverItem : Driver.currentPanelMap.keySet())
		{
			// Sessions with no signed-in user and sessions of the admin account are left out of
			// the list.
			if(driverItem.getCurrentUser() != null && !driverItem.getCurrentUser().getUsername().equals("admin"))
			{
				String name = driverItem.getCurrentUser().getFirstName();
				Panel panel = Driver.currentPanelMap.get(driverItem);
				// Compares first names, not accounts, so any other session whose user shares the
				// current user's first name is also left out.
				if(!name.equals(driver.getCurrentUser().getFirstName()))
				{
					nameMap.put(name, panel);
				} else
				{
					System.out.println("skipping myself:" + name);
				}
			}
		}
		
		System.out.println(nameMap);
		String text = "";
		// Builds entries like "A-P; B-Q; ", where P and Q are the simple class names of the panels
		// those users have open.
		for(String name : nameMap.keySet())
		{
			text += name + "-" + nameMap.get(name).getClass().getSimpleName() + "; ";
		}
		// Cuts at the last semicolon, so "A-P; B-Q; " becomes "A-P; B-Q". When no other users are
		// listed, the text stays empty.
		if(text.contains(";"))
		{
			text =  text.substring(0, text.lastIndexOf(";"));
		}
		
		System.out.println(text);
		
		// A read-only Vaadin field rejects setValue, so the area is unlocked for the write and
		// locked again right after.
		this.otherUserInfoTA.setReadOnly(false);
		if(!driver.getCurrentUser().getUsername().equals("alexm"))
		{
			this.otherUserInfoTA.setValue(text);
		}
		this.otherUserInfoTA.setReadOnly(true);
		this.otherUserInfoTA.setWidth("100%");
		this.otherUserInfoTA.setHeight("50px");
		
		String changesText = "";

		// The list stays empty unless the signed-in user is admin. For everyone else the loop is
		// skipped and the summary is only the prompt line.
		ArrayList<ValueChange>changes = new ArrayList<ValueChange>();
		if(Driver.getInstance().getCurrentUser().getUsername().equals("admin"))
		{
			changes = this.ont.getValueChangesForToday();
		}
		for(ValueChange change : changes)
		{
			// The changer is recorded as a resource name. It is resolved to an account to decide
			// between showing a first name and the literal "admin".
			Account doerAccount = this.ont.getAccount(this.ont.getSesameResource(change.getChangerResourceName()));
			String doer = "";
			if(!doerAccount.getUsername().equals("admin"))
			{
				doer = this.ont.getAccount(this.ont.getSesameResource(change.getChangerResourceName())).getFirstName();
			} else
			{
				doer = "admin";
				// Changes made by admin are dropped from the summary whenever the session's user
				// is not admin.
				if(Driver.getInstance() != null && !Driver.getInstance().getCurrentUser().getUsername().equals("admin"))
				{
					continue;
				}
			}
			
			Date d = change.getTime();
			this.ont.makeDateTimeTextWithoutWeekday(d);
			String prev = change.getPrevValue();
			// An encrypted change with no previous value is given an encryption of the empty
			// string, so the decrypt step below always has ciphertext to work on. A plain null
			// becomes the empty string.
			if(prev == null && change.isEncrypted())
			{
				prev = AES.encrypt("");
			}
			if(prev == null)
			{
				prev = "";
			}
			if(prev != null && change.isEncrypted())
			{
				prev = AES.decrypt(prev);
			}
			
			// The log prints the stored previous value and, for encrypted changes, a marker
			// instead of the decrypted text.
			System.out.println("prev value:" + change.getPrevValue() + "\t" + (change.isEncrypted() ? "<encrypted>" : prev));
			// Tags are stripped only when both angle brackets appear, because the summary is a
			// plain text area and cannot render markup.
			if(prev != null && prev.contains("<") && prev.contains(">"))
			{
				prev = this.ont.removeTags(prev);
			}
			if(prev == null)
			{
				prev = "";
			}
			
			// A missing new value becomes the empty string before any decryption, so encrypted
			// changes never pass null to AES.decrypt here.
			String newValue = change.getNewValue();
			if(newValue == null)
			{
				newValue = "";
			}
			if(change.isEncrypted())
			{
				newValue = AES.decrypt(newValue);
			}
			if(newValue != null && newValue.contains("<") && newValue.contains(">"))
			{
				newValue = this.ont.removeTags(newValue);
			}
			// One line per change in the order description|new|old|doer. For example, a status
			// change made by admin reads "Status|Passed|Introduced|admin".
			changesText += change.getDescription() + "|" + newValue + "|" + prev + "|" + doer + "\n";
		}
		if(changesText.contains("<\n>"))
		{
			changesText = changesText.substring(0, changesText.lastIndexOf("<\n>"));
		}
		// The prompt line goes first because the 50px-high area shows only the top line.
		changesText =  "click here to see recent changes" + "\n" + changesText;

		this.ont.makeDateTimeTextWithoutWeekday(Driver.lastDataUpdate);
		changesTA.setReadOnly(false);
		if(!driver.getCurrentUser().getUsername().equals("alexm"))
		{
			this.changesTA.setValue(changesText);
		}
		this.changesTA.setReadOnly(true);
		this.changesTA.setWidth("300px");
		this.changesTA.setHeight("50px");
		// Admin sees every maintenance tool. The two client email buttons also require the admin
		// account's group to be one of two specific group names.
		if(driver.getCurrentUser().getUsername().equals("admin"))
		{
			this.killThreadsButton.setVisible(true);
			this.killThreadsButton.setEnabled(true);
			this.reloadAllBillsButton.setVisible(true);
			this.reloadAllBillsButton.setEnabled(true);
			this.reloadAllCommsButton.setVisible(true);
			this.reloadAllCommsButton.setEnabled(true);
			this.exportButton.setVisible(true);
			this.exportButton.setEnabled(true);
			this.fixButton.setVisible(true);
			this.fixButton.setEnabled(true);
			
			if(this.ont.getGroupName(this.ont.getUser("admin")).equals("HJM") || this.ont.getGroupName(this.ont.getUser("admin")).equals("PPP"))
			{
				this.clientEmailTestButton.setVisible(true);
				this.clientEmailTestButton.setEnabled(true);
				this.clientEmailSendButton.setVisible(true);
				this.clientEmailSendButton.setEnabled(true);
			}
		}
		
		// Repaints the panel and all its children so the caption, text and visibility changes
		// above reach the browser together.
		this.requestRepaintAll();
		
		long end = System.currentTimeMillis();
		System.out.println("refresh header in:" + (end - start));
	}
	
	/**
	 * Precondition: the driver must already have a signed-in user, because the admin check on the
	 * next lines dereferences it. Each button is created and its listener attached whether or not
	 * it is added to the layout.
	 */
	public HeaderPanel(final NHOntologyClientInterface initOnt, final MainPanel initMainPanel, Driver initDriver)
	{
		long start = System.currentTimeMillis();
		
		this.driver = initDriver;
		boolean isAdmin = (driver.getCurrentUser().getUsername().equals("admin"));
		
		setImmediate(true);
		ont = initOnt;
		mainPanel = initMainPanel;
		thisPanel = this;
		thisPanel.setImmediate(true);
		
		//sets up layout on the panel and controls what happens regarding specific controls in it
		GridLayout topLayout = new GridLayout(4, 1); //columns: user controls, other users, recent changes, refresh/logo
		topLayout.setSpacing(false);
		topLayout.setMargin(false);
		HorizontalLayout userLayout = new HorizontalLayout();
		userLayout.setSpacing(true);
		//the user layout contains the user button if we select to edit account.  It contains the log out button
		System.out.println(Driver.getInstance().getCurrentUser());
		// The caption and data come from Driver.getInstance(), the session's current driver,
		// rather than from the initDriver argument.
		userButton = new Button(Driver.getInstance().getCurrentUser() == null ? "None" : Driver.getInstance().getCurrentUser().getFullName());
		userButton.setImmediate(true);
		userButton.setStyleName("link");
		userButton.setData(Driver.getInstance().getCurrentUser());
		// Opens the account editor as a separate application window. addWindow registers it so its
		// URL resolves, and opening that URL with the "_new" target shows it in a new browser
		// window.
		userButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				System.out.println("edit account:" + userButton.getData().toString());
				AccountEditWindow window = new AccountEditWindow((Account) userButton.getData(), ont, thisPanel);
				Driver.getInstance().addWindow(window);
				Driver.getInstance().getMainWindow().open(new ExternalResource(window.getURL()), "_new");
			}
		});
		userLayout.addComponent(userButton);
		Button logoutButton;
		logoutButton = new Button("Logout");
		logoutButton.setWidth("75px");
		// Logout clears the session's user, bill and client and removes the session from
		// Driver.instances before closing it. The notification email is started for every account
		// except admin.
		logoutButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				//email logout info
				MessageSender sender = new MessageSender("Email", Driver.getInstance().getCurrentUser().getUsername() + " Logout - " + Driver.groupName, "notify@mailer.example", "", null);
				if(!Driver.getInstance().getCurrentUser().getUsername().equals("admin"))
				{
					sender.start();
				}
				Driver.getInstance().setCurrentUser(null);
				Driver.getInstance().setCurrentBill(null);
				Driver.getInstance().setCurrentClient(null);
				Driver.instances.remove(Driver.getInstance());
				System.out.println("removing instance:" + Driver.getInstance());
				Driver.getInstance().close();
			}
		});
		userLayout.addComponent(logoutButton);
		userLayout.setComponentAlignment(userButton, Alignment.MIDDLE_LEFT);
		userLayout.setComponentAlignment(logoutButton, Alignment.MIDDLE_LEFT);
		topLayout.addComponent(userLayout, 0, 0);
		
		killThreadsButton = new Button("Quit");
		killThreadsButton.setImmediate(true);
		killThreadsButton.setWidth("100px");
		// Hidden and disabled here. refresh() turns it on for admin, and the layout only contains
		// it when the user was admin at construction.
		killThreadsButton.setVisible(false);
		killThreadsButton.setEnabled(false);
		killThreadsButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				Driver.quitApplication();
			}
		});
		if(isAdmin)
		{
			userLayout.addComponent(killThreadsButton);
		}
		
		reloadAllBillsButton = new Button("Update");
		reloadAllBillsButton.setImmediate(true);
		reloadAllBillsButton.setWidth("100px");
		reloadAllBillsButton.setVisible(false);
		reloadAllBillsButton.setEnabled(false);
		// The update-all flag is held false both before and after the full reload of local bills
		// from the remote bill server.
		reloadAllBillsButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				Driver.updateAllBills = false;
				ont.updateAllLocalBillsFromAdvoKitServer();
				Driver.updateAllBills = false;
			}
		});
		if(isAdmin)
		{
			userLayout.addComponent(reloadAllBillsButton);
		}
		
		reloadAllCommsButton = new Button("Reload Legs & Comms");
		reloadAllCommsButton.setImmediate(true);
		reloadAllCommsButton.setWidth("100px");
		reloadAllCommsButton.setVisible(false);
		reloadAllCommsButton.setEnabled(false);
		reloadAllCommsButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				// Legislators are reloaded before committees.
				ont.updateLegislators();
				ont.updateCommittees();
			}
		});
		if(isAdmin)
		{
			userLayout.addComponent(reloadAllCommsButton);
		}
		
		
		exportButton = new Button("Export RDF");
		exportButton.setImmediate(true);
		exportButton.setWidth("100px");
		exportButton.setVisible(false);
		exportButton.setEnabled(false);
		exportButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				// The backup runs synchronously inside the click request, so the browser waits
				// until the export finishes.
				BackupTask backupTask = new BackupTask(driver, ont);
				backupTask.run();
				
			}
		});
		if(isAdmin)
		{
			userLayout.addComponent(exportButton);
		}
		
		queryTA = new TextArea("Query");
		queryTA.setImmediate(true);
		queryTA.setSizeFull();
		// The field is immediate, so each edit that commits a new value sends a request and runs
		// the text as a query right away. The box is shown to admin or in test mode.
		queryTA.addListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event)
			{
				String value = queryTA.getValue().toString();
				System.out.println("query:" + value);
				ont.executeQuery(value);
			}
		});
		if(isAdmin || Driver.testMode)
		{
			userLayout.addComponent(queryTA);
		}
		
		fixButton = new Button("Fix");
		fixButton.setImmediate(true);
		fixButton.setWidth("65px");
		fixButton.setVisible(false);
		fixButton.setEnabled(false);
		// A one-off maintenance action chosen by Driver.groupName. The chain is checked top to
		// bottom and only the first branch whose group name matches runs. Any group not listed
		// falls to the final else, which reloads comms through getSSComms.
		fixButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				// The import needs the spreadsheet in Driver.dbDirectory. Without that file this
				// group matches no later test and ends in the final else, which only calls
				// getSSComms.
				if(Driver.groupName.equals("DHHS") && new File(Driver.dbDirectory + "/DHHSImport.xls").exists())
				{
					ont.importDHHSData();
				} else if(Driver.groupName.equals("Judiciary"))
				{
					ont.importJudiciaryData();
				} else if(Driver.groupName.equals("Preti"))
				{
					// Iterates over a shallow clone of the admin's bill list because the alert
					// calls may change the underlying list. The named user is removed from the Any
					// Change alert of every bill not assigned to them.
					ArrayList<Bill> copy = (ArrayList<Bill>) ont.getBillsForAccount(ont.getUser("admin")).clone();
					Account user = ont.getUser("brian");
					for(Bill b : copy)
					{
						if(!ont.isBillAssignedToAccount(b, user))
						{
							Alert alert = ont.getAlert(user, b, "Any Change");
							ont.removeAccountFromAlert(user, alert);
						}
					}
				} else if(Driver.groupName.equals("DM"))
				{
					// Renames the group in the ontology, not in Driver.groupName, so the running
					// session still sees the old name until it reloads.
					ont.setGroupName("BernShur");
				} else if(Driver.groupName.equals("DM"))
				{
					NHOntologyClientInterface.statStudComms = ont.getSSComms();
				} else if(Driver.groupName.equals("NHSBA"))
				{
					Account user = ont.getUser("carol");
					ArrayList<Bill> copy = (ArrayList<Bill>) ont.getBillsForAccount(ont.getUser("admin")).clone();
					for(Bill bill : copy)
					{
						Alert alert = ont.getAlert(user, bill, "Any Change");
						ont.addRecipientAccountToAlert(user, alert);
					}
				} else if(Driver.groupName.equals("ANHPE") || Driver.groupName.equals("RHNH"))
				{
					// First adds one user to the Any Change alert of every admin bill. It then
					// strips bill assignments from every peer account except two named accounts.
					Account user = ont.getUser("diana");
					ArrayList<Bill> copy = (ArrayList<Bill>) ont.getBillsForAccount(ont.getUser("admin")).clone();
					for(Bill bill : copy)
					{
						Alert alert = ont.getAlert(user, bill, "Any Change");
						ont.addRecipientAccountToAlert(user, alert);
					}
					for(Bill b : copy)
					{
						for(Account acct : ont.getPeerAccounts(ont.getUser("admin")))
						{
							if(!acct.getUsername().equals("diana") && !acct.getUsername().equals("ellen"))
							{
								ont.removeAccountAssignmentFromBill(acct, b);
							}
						}
					}
				} else if(Driver.groupName.equals("DRA"))
				{
					Reports r = new Reports(ont);
					// Writes calendar files for every user through an inner thread class of
					// Reports. It calls the method directly, so it runs on the click's own thread.
					Reports.MyScheduleCalendarThread myCalThread = r.new MyScheduleCalendarThread(Driver.getInstance());
					myCalThread.makeAllUserCalendarFiles();
				} else if(Driver.groupName.equals("SPCG"))
				{
					ont.reduceAndRestore();
				}else if(Driver.groupName.equals("OR"))
				{
					ORZipReportsTask task = new ORZipReportsTask(Driver.getInstance(), ont);
					// Runs the zip reports task in test mode on the click's own thread.
					task.testMode = true;
					task.run();
				} else if(Driver.groupName.equals("DOI"))
				{
					ont.setDataPropertyValue(ont.getUser("admin").getGroupResource(), "hasGroupName", "NHID");
				} else if(Driver.groupName.equals("JGS") || Driver.groupName.equals("OR"))
				{
					// The calendar window spans from three years before now to three years after
					// now.
					Calendar start = Calendar.getInstance();
			        start.add(Calendar.YEAR, -3);
			        Calendar end = Calendar.getInstance();
			        end.add(Calendar.YEAR, 3);
			        Reports panel = new Reports(ont);
			        Reports.ScheduleCalendarThread thread = panel.new ScheduleCalendarThread(driver, ont.getBillsForAccount(ont.getUser("admin"), true), start.getTime(), end.getTime());
			        thread.updateCalendarFile();
				} else if(Driver.groupName.equals("Dupont"))
				{
					// Collects every bill's LSR as an integer, sorts ascending and prints the
					// list. A non-numeric LSR makes Integer.valueOf throw, and the listing stops
					// there.
					ArrayList<Integer> lsrs = new ArrayList<Integer>();
					for(Bill bill : ont.getAllBills(false))
					{
						lsrs.add(Integer.valueOf(bill.getLsr()));
					}
					Collections.sort(lsrs);
					System.out.println("available lsrs:");
					for(Integer lsr : lsrs)
					{
						System.out.println(lsr);
					}
				}
				else if(Driver.groupName.equals("NHSAA"))
				{
					Account user = ont.getUser("frank");
					ArrayList<Bill> copy = (ArrayList<Bill>) ont.getBillsForAccount(ont.getUser("admin")).clone();
					for(Bill bill : copy)
					{
						// For each admin bill, the New Hearing and New Document alerts are
						// switched on with email enabled, and one user is added as a recipient of
						// both.
						Alert alert = ont.getAlert(ont.getUser("admin"), bill, "New Hearing");
						ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
						ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
						ont.addRecipientAccountToAlert(user, alert);
						alert = ont.getAlert(ont.getUser("admin"), bill, "New Document");
						ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
						ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
						ont.addRecipientAccountToAlert(user, alert);
					}
				} else if(Driver.groupName.equals("HGOP"))
				{
					for(Account acct : ont.getPeerAccounts(ont.getUser("admin")))
					{
						System.out.println(acct.getFullName() + "\t" + acct.getUsername() + "\t" + acct.getEmail());
					}
				} else if(Driver.groupName.equals("DM"))
				{
					//unassign all bills with no tracking clients
					ArrayList<Bill> copy = (ArrayList<Bill>) ont.getBillsForAccount(ont.getUser("admin")).clone();
					for(Bill bill : copy)
					{
						// A bill with no interested client is removed from the admin account. The
						// loop runs over a clone because the removal changes the admin's bill
						// list.
						ArrayList<Client> clients = ont.getClientsInterestedInBill(ont.getUser("admin"), bill);
						if(clients.size() == 0)
						{
							ont.removeBillFromAccount(ont.getUser("admin"), bill.getBillResource());
						}
					}
				} else if(Driver.groupName.equals("DOS"))
				{
					ArrayList<Account>allAccounts = ont.getPeerAccounts(ont.getUser("admin"));
					ArrayList<Bill> copy = (ArrayList<Bill>) ont.getBillsForAccount(ont.getUser("admin")).clone();
					for(Bill bill : copy)
					{
						for(Account acct : allAccounts)
						{
							// Only reports accounts that lead a bill without being assigned to it.
							// Nothing is changed.
							if(ont.isLeadOnBill(bill, acct) && !ont.isBillAssignedToAccount(bill, acct))
							{
								System.out.println("fix assignment?:" + acct + "\t" + bill.getBillNum());
							}
						}
					}
				}
				else if(Driver.groupName.equals("DOS"))
				{
					ArrayList<Account>allAccounts = ont.getPeerAccounts(ont.getUser("admin"));
					for(Account acct : allAccounts)
					{
						// After enabling login for every peer, the cached peer list is cleared and
						// reloaded so that password assignment sees the updated accounts.
						ont.setDataPropertyValue(acct.getAccountResource(), "canLogin", "true");
					}
					ont.allPeerAccounts = null;
					ont.getPeerAccounts(ont.getUser("admin"));
					ont.assignAndEmailPasswords();
					System.out.println("login info:");
					for(Account acct : ont.getPeerAccounts(ont.getUser("admin")))
					{
						System.out.println(acct.getUsername() + "\t" + AES.decrypt(acct.getPassword()));
					}
				} else if(Driver.groupName.equals("Preti"))
				{
					Account user = ont.getUser("brian");
					for(Bill bill : ont.getBillsForAccount(ont.getUser("admin")))
					{
						// Only prefiled bills get their LSR Change alert switched on, with one
						// user added as a recipient.
						if(!bill.isPrefile())
						{
							continue;
						}
						Alert alert = ont.getAlert(ont.getUser("admin"), bill, "LSR Change");
						ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
						ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
						ont.addRecipientAccountToAlert(user, alert);
					}
				} else if(Driver.groupName.equals("Sightline"))
				{
					// Runs with a new Driver rather than the session's instance. Test mode is off,
					// so the real schedule emails go out.
					SightlineScheduleEmailTask task = new SightlineScheduleEmailTask(new Driver(), ont);
					task.setTestMode(false);
					task.run();
				} else if(Driver.groupName.equals("DOT"))
				{
					Account user = ont.getUser("grace");
					for(Bill bill : ont.getBillsForAccount(ont.getUser("admin")))
					{
						Alert alert = ont.getAlert(ont.getUser("admin"), bill, "Any Change");
						ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
						ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
						ont.addRecipientAccountToAlert(user, alert);
					}
				} else if(Driver.groupName.equals("NHPHA"))
				{
					// Removes every account assignment, then every lead, from each admin bill.
					for(Bill bill : ont.getBillsForAccount(ont.getUser("admin")))
					{
						ArrayList<Account> assigned = ont.getAccountsAssignedToBill(bill);
						for(Account acct : assigned)
						{
							ont.removeAccountAssignmentFromBill(acct, bill);
						}
						assigned = ont.getLeadAccountsOnBill(bill);
						for(Account acct : assigned)
						{
							ont.removeLeadOnBill(acct, bill);
						}
					}
				} else if(Driver.groupName.equals("DAS"))
				{
					// Grants the Admin role to one named account.
					Account user = ont.getUser("helen.park");
					ont.setDataPropertyValue(user.getAccountResource(), "hasRole", "Admin");
				}
				else if(Driver.groupName.equals("DOS"))
				{
					ont.addDOSAccounts();
				} else if(Driver.groupName.equals("DM"))
				{
					Account user = ont.getUser("ivan");
					for(Bill bill : ont.getBillsForAccount(ont.getUser("admin")))
					{
						Alert alert = ont.getAlert(user, bill, "Any Change");
						System.out.println("remove " + user + " from " + alert);
						ont.removeAccountFromAlert(user, alert);
					}
				} else if(Driver.groupName.equals("SPCG"))
				{
					ont.trackSSCommsByTrackedBill();
				} else if(Driver.groupName.equals("DM"))
				{
					ont.trackSSCommsByTrackedBill();
				} else if(Driver.groupName.equals("DOT"))
				{
					ont.loadDOTAccountsFile();
				}
				else if(Driver.groupName.equals("DM"))
				{
					// Makes one account lead on every bill that another account currently leads.
					Account newLead = ont.getUser("julia");
					for(Bill bill : ont.getLeadBillsForAccount(ont.getUser("ivan")))
					{
						ont.assignLeadOnBill(newLead, bill);
					}
				}
				else if(Driver.groupName.equals("DES"))
				{
					// Moves one user from the broad Any Change alert to the narrower New Docket
					// Item and New Hearing alerts. It then enables login for every disabled peer
					// account before handling bad passwords.
					for(Bill bill : ont.getBillsForAccount(ont.getUser("admin")))
					{
						Alert alert = ont.getAlert(ont.getUser("admin"), bill, "Any Change");
						ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "false");
						ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "false");
						ont.removeAccountFromAlert(ont.getUser("kmiller"), alert);
						alert = ont.getAlert(ont.getUser("admin"), bill, "New Docket Item");
						ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
						ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
						ont.addRecipientAccountToAlert(ont.getUser("kmiller"), alert);
						alert = ont.getAlert(ont.getUser("admin"), bill, "New Hearing");
						ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
						ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
						ont.addRecipientAccountToAlert(ont.getUser("kmiller"), alert);
					}
					for(Account acct : ont.getPeerAccounts(ont.getUser("admin")))
					{
						if(!acct.isCanLogin())
						{
							ont.setDataPropertyValue(acct.getAccountResource(), "canLogin", "true");
						}
					}
					ont.handleBadPasswords();
					for(Account acct : ont.getPeerAccounts(ont.getUser("admin")))
					{
						System.out.println(acct.getUsername() + "\t" + acct.getEmail());
					}
				}
				else if(Driver.groupName.equals("DDC"))
				{
					// Turns on emailed Any Change alerts for every admin bill and makes every peer
					// account a recipient.
					for(Bill bill : ont.getBillsForAccount(ont.getUser("admin")))
					{
						Alert alert = ont.getAlert(ont.getUser("admin"), bill, "Any Change");
						ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
						ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
						for(Account acct : ont.getPeerAccounts(ont.getUser("admin")))
						{
							ont.addRecipientAccountToAlert(acct, alert);
						}
					}
				}
				else if(Driver.groupName.equals("DES"))
				{
					for(Bill bill : ont.getBillsForAccount(ont.getUser("admin")))
					{
						Alert alert = ont.getAlert(ont.getUser("admin"), bill, "Any Change");
						ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
						ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
						ont.addRecipientAccountToAlert(ont.getUser("kmiller"), alert);
					}
				}
				else if(Driver.groupName.equals("DM"))
				{
					Calendar start = Calendar.getInstance();
			        start.add(Calendar.YEAR, -3);
			        Calendar end = Calendar.getInstance();
			        end.add(Calendar.YEAR, 3);
			        Reports panel = new Reports(ont);
			        Reports.ScheduleCalendarThread thread = panel.new ScheduleCalendarThread(driver, ont.getBillsForAccount(ont.getUser("admin"), true), start.getTime(), end.getTime());
			        thread.updateCalendarFile();
				}
				else if(Driver.groupName.equals("DM"))
				{
				}
				else if(Driver.groupName.equals("CB"))
				{
					Account owner = ont.getUser("leon");
					//remove extra clients
					ArrayList<Client> clients = ont.getClients(ont.getUser("admin"));
					for(Client client : clients)
					{
						if(!ont.isClientAssignedToAccount(client, owner))
						{
							ont.removeResource(client.getClientResource());
						}
					}
					
					//untrack bills no client is interested in
					ArrayList<Bill> copy = (ArrayList<Bill>) ont.getBillsForAccount(ont.getUser("admin")).clone();
					for(Bill bill : copy)
					{
						ArrayList<Client> tracks = ont.getClientsInterestedInBill(ont.getUser("admin"), bill);
						if(tracks.size() == 0)
						{
							ont.removeBillFromAccount(ont.getUser("admin"), bill.getBillResource());
						}
					}
					ont.setDataPropertyValue(ont.getUser("admin").getGroupResource(), "hasGroupName", "CB");
				}
				else if(Driver.groupName.equals("Preti"))
				{
					for(Bill bill : ont.getBillsForAccount(ont.getUser("admin")))
					{
						// Bills that have assignees get an emailed Any Change alert sent to those
						// assignees. Bills with no assignees have that alert switched off.
						ArrayList<Account> assigned = ont.getAccountsAssignedToBill(bill);
						if(assigned.size() > 0)
						{
							Alert alert = ont.getAlert(ont.getUser("admin"), bill, "Any Change");
							ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "true");
							ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "true");
							for(Account acct : assigned)
							{
								ont.addRecipientAccountToAlert(acct, alert);
							}
						} else
						{
							Alert alert = ont.getAlert(ont.getUser("admin"), bill, "Any Change");
							ont.setDataPropertyValue(alert.getAlertResource(), "isOn", "false");
							ont.setDataPropertyValue(alert.getAlertResource(), "shouldEmail", "false");
						}
					}
				}
				else if(Driver.groupName.equals("NHSBA"))
				{
					System.out.println("adding NHSBA keyword bills");
					// Scans all bills, not just tracked ones, and adds every keyword bill to the
					// admin account.
					ArrayList<Bill> copy = (ArrayList<Bill>) ont.getAllBills(false).clone();
					System.out.println("# bills:" + copy.size());
					for(Bill bill : copy)
					{
						if(bill.isKeywordBill())
						{
							System.out.println("add keyword bill:" + bill.getBillNum());
							ont.addBillToAccount(ont.getUser("admin"), bill);
						}
					}
				}
				else if(Driver.groupName.equals("NHSBA"))
				{
					Calendar start = Calendar.getInstance();
			        start.add(Calendar.YEAR, -3);
			        Calendar end = Calendar.getInstance();
			        end.add(Calendar.YEAR, 3);
			        Reports panel = new Reports(ont);
			        Reports.ScheduleCalendarThread thread = panel.new ScheduleCalendarThread(driver, ont.getBillsForAccount(ont.getUser("admin"), true), start.getTime(), end.getTime());
			        thread.updateCalendarFile();
			        ont.getBillsForAccount(ont.getUser("admin"), true);
				}
				else if(Driver.groupName.equals("NHAJ"))
				{
					ont.importNHAJData();
				}
				else if(Driver.groupName.equals("NHHA"))
				{
					Reports reports = new Reports(ont);
		    		// Builds the website report for the admin's first client. It throws if the
		    		// admin has no clients.
		    		Reports.WebsiteReportThread webpageThread = reports.new WebsiteReportThread(Driver.getInstance(), ont.getClients(ont.getUser("admin")).get(0), null);
					webpageThread.run();
				}
				else if(Driver.groupName.equals("Bianco"))
				{
					//untrack bills without clients
					ArrayList<Bill> copy = (ArrayList<Bill>) ont.getBillsForAccount(ont.getUser("admin"), true).clone();
					for(Bill bill : copy)
					{
						ArrayList<Client> clients = ont.getClientsInterestedInBill(ont.getUser("admin"), bill);
						if(clients.size() == 0)
						{
							System.out.println("untrack:" + bill.getBillNum());
							ont.removeBillFromAccount(ont.getUser("admin"), bill.getBillResource());
						}
					}
					ont.getSSComms();
				} 
				else if(Driver.groupName.equals("CSNI"))
				{
					// Links every admin bill to the client found by its abbreviation.
					ArrayList<Bill> copy = (ArrayList<Bill>) ont.getBillsForAccount(ont.getUser("admin"), true).clone();
					Client client = ont.getClientByAbbrev("CSNI");
					for(Bill bill : copy)
					{
						ont.addBillToClient(bill, client);
					}
				}
				else 
				{
					ont.getSSComms();
				}
			}
		});
		if(isAdmin)
		{
			userLayout.addComponent(fixButton);
		}

		clientEmailTestButton = new Button("Test Emails");
		clientEmailTestButton.setImmediate(true);
		clientEmailTestButton.setWidth("100px");
		clientEmailTestButton.setVisible(false);
		clientEmailTestButton.setEnabled(false);
		clientEmailTestButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				// While the test emails run, the skip-refresh checkbox is held true in test mode
				// and set back to false afterwards.
				DMClientEmailTask task = new DMClientEmailTask(driver, ont);
				if(Driver.testMode)
				{
					Driver.skipRefreshCB.setValue(true);
				}
				task.setTestMode(true);
				task.run();
				if(Driver.testMode)
				{
					Driver.skipRefreshCB.setValue(false);
				}
			}
		});
		if(isAdmin)
		{
			userLayout.addComponent(clientEmailTestButton);
		}

		clientEmailSendButton = new Button("Send Emails");
		// The caption changes for one group because for that group the button sends backup emails
		// instead of client emails.
		if(Driver.groupName.equals("PPP"))
		{
			clientEmailSendButton.setCaption("Send Backup Emails");
		}
		clientEmailSendButton.setImmediate(true);
		clientEmailSendButton.setWidth("100px");
		clientEmailSendButton.setVisible(false);
		clientEmailSendButton.setEnabled(false);
		clientEmailSendButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				// The group name picks which email task runs. Groups other than these two do
				// nothing on click.
				if(Driver.groupName.equals("HJM"))
				{
					DMClientEmailTask task = new DMClientEmailTask(driver, ont);
					task.setTestMode(false);
					task.run();
				} else if(Driver.groupName.equals("PPP"))
				{
					PPPBackupEmailTask task = new PPPBackupEmailTask(driver, ont);
					task.run();
				}
			}
		});
		if(isAdmin)
		{
			userLayout.addComponent(clientEmailSendButton);
		}

		// Column 1 of the grid. Its value, size and read-only state are set by refresh().
		otherUserInfoTA = new TextArea();
		otherUserInfoTA.setImmediate(true);
		topLayout.addComponent(otherUserInfoTA, 1, 0);
		
		HorizontalLayout layout = new HorizontalLayout();
		changesTA = new TextArea();
		this.ont.makeDateTimeTextWithoutWeekday(Driver.lastDataUpdate);
		changesTA.setImmediate(true);
		changesTA.setReadOnly(true);
		layout.addComponent(changesTA);
		layout.setImmediate(true);
		// The click is caught on the enclosing layout, so clicking anywhere on the read-only
		// summary opens the detail window.
		layout.addListener(new LayoutEvents.LayoutClickListener()
		{
			public void layoutClick(LayoutEvents.LayoutClickEvent event)
			{
				System.out.println("clicked on changes TA...open window");
				Window window = new Window();
				window.setCaption("Recent Changes");
				Table table = new Table();
				// Five columns with expand ratios of 0.3, 0.2, 0.2, 0.1 and 0.1. New Value comes
				// before Old Value, matching the summary's order.
				table.addContainerProperty("Description", Label.class, null, "Description", null, Table.ALIGN_LEFT);
				table.addContainerProperty("New", RichTextArea.class, null, "New Value", null, Table.ALIGN_LEFT);
				table.addContainerProperty("Old", RichTextArea.class, null, "Old Value", null, Table.ALIGN_LEFT);
				table.addContainerProperty("Doer", Label.class, null, "Doer", null, Table.ALIGN_LEFT);
				table.addContainerProperty("When", Label.class, null, "When", null, Table.ALIGN_LEFT);
				table.setColumnExpandRatio("Description", 0.3f);
				table.setColumnExpandRatio("New", 0.2f);
				table.setColumnExpandRatio("Old", 0.2f);
				table.setColumnExpandRatio("Doer", 0.1f);
				table.setColumnExpandRatio("When", 0.1f);
				
				int index = 0;
				// Changes are fetched again at click time, so the table can include changes made
				// after the last refresh. The admin-doer filtering matches refresh().
				for(ValueChange change : ont.getValueChangesForToday())
				{
					Account doerAccount = ont.getAccount(ont.getSesameResource(change.getChangerResourceName()));
					String doer = "";
					if(!doerAccount.getUsername().equals("admin"))
					{
						doer = ont.getAccount(ont.getSesameResource(change.getChangerResourceName())).getFirstName();
					} else
					{
						doer = "admin";
						if(Driver.getInstance() != null && !Driver.getInstance().getCurrentUser().getUsername().equals("admin"))
						{
							continue;
						}
					}
					
					Date d = change.getTime();
					// The table shows the full date and time, unlike the summary, which shows no
					// time.
					String date = NHOntologyClientInterface.makeDateTimeText(d);
					
					String prev = change.getPrevValue();
					// Values are decrypted before markup is checked. Here only invalid markup is
					// stripped, and the rest is rendered by a RichTextArea, whereas the summary
					// removes all tags.
					if(change.isEncrypted())
					{
						prev = AES.decrypt(prev);
					}
					
					if(prev != null && prev.contains("<") && prev.contains(">"))
					{
						prev = HTMLSanitiser.stripInvalidMarkup(prev);
					}
					if(prev == null)
					{
						prev = "";
					}
					String newValue = change.getNewValue(); 
					if(change.isEncrypted())
					{
						newValue = AES.decrypt(newValue);
					}
					if(newValue != null && newValue.contains("<") && newValue.contains(">"))
					{
						newValue = HTMLSanitiser.stripInvalidMarkup(newValue);
					}
					if(newValue == null)
					{
						newValue = "";
					}
					
					RichTextArea prevTA = new RichTextArea();
					prevTA.setValue(prev);
					prevTA.setReadOnly(true);
					prevTA.setSizeFull();
					RichTextArea newTA = new RichTextArea();
					newTA.setValue(newValue);
					newTA.setReadOnly(true);
					newTA.setSizeFull();
					// Item ids run 0, 1, 2, and so on in fetch order. Skipped admin changes do not
					// consume an id.
					table.addItem(new Object[]{change.getDescription(), newTA, prevTA, doer, date}, index++);
				}
				table.setSizeFull();
				// Integer division: 45 rows with a page length of 15 give a cache rate of 3, while
				// 10 rows give 0.
				table.setCacheRate(table.size()/table.getPageLength());
				window.addComponent(table);
				Driver.getInstance().addWindow(window);
				Driver.getInstance().getMainWindow().open(new ExternalResource(window.getURL()), "_new");
			}
		});
		
		topLayout.addComponent(layout, 2, 0);
		topLayout.setComponentAlignment(layout, Alignment.MIDDLE_RIGHT);
		
		Layout logoAndRefreshLayout = new HorizontalLayout();
		// The logo is read from Driver.dbDirectory plus Driver.logoFileName. The log line records
		// whether that file exists.
		FileResource logoFileResource = new FileResource(new File(Driver.dbDirectory + "/" + Driver.logoFileName), Driver.getInstance());
		System.out.println("logo at:" + logoFileResource.getSourceFile().getAbsolutePath() + "\t" + logoFileResource.getSourceFile().exists());
		Embedded logo = new Embedded(null, logoFileResource);
		logo.setHeight("40px");
		
		VerticalLayout updateLayout = new VerticalLayout();
		Button refreshButton = new Button("Refresh");
		refreshButton.setWidth("85px");
		refreshButton.setImmediate(true);
		refreshButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				// The bills view flags force a data reload with cleared filters. The main panel
				// refreshes before this header.
				BillsView.refreshTableDataOnRefresh = true;
				BillsView.resetFilters = true;
				Driver.getInstance().setCurrentClient(null);
				mainPanel.refresh();
				thisPanel.refresh();
			}
		});
		
		updateLayout.addComponent(refreshButton);
		
		updateBillsButton = new Button("Update Bills");
		updateBillsButton.setImmediate(true);
		updateBillsButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				// Scheduling for the current time runs the update once, as soon as possible, on
				// the Timer's own background thread, so the click returns at once. The button is
				// shown in test mode or for one specific group.
				Timer timer = new Timer();
				UpdaterTask updateTask = new UpdaterTask(Driver.getInstance(), ont, null);
				timer.schedule(updateTask, new Date());
			}
		});
		if(Driver.testMode || Driver.groupName.equals("HJM"))
		{
			updateLayout.addComponent(updateBillsButton);
		}
		
		logoAndRefreshLayout.addComponent(updateLayout);
		logoAndRefreshLayout.addComponent(logo);
		topLayout.addComponent((Component) logoAndRefreshLayout, 3, 0);
		topLayout.setComponentAlignment((Component) logoAndRefreshLayout, Alignment.MIDDLE_RIGHT);
		topLayout.setWidth("100%");
		// A wide logo gets a 0.3 share for the logo column instead of 0.1, with the changes column
		// cut from 0.4 to 0.35.
		if(Driver.logoType != null && Driver.logoType.equals("wide"))
		{
			topLayout.setColumnExpandRatio(0, 0.1f);
			topLayout.setColumnExpandRatio(1, 0.3f);
			topLayout.setColumnExpandRatio(2, 0.35f);
			topLayout.setColumnExpandRatio(3, 0.3f);
		} else
		{
			topLayout.setColumnExpandRatio(0, 0.1f);
			topLayout.setColumnExpandRatio(1, 0.25f);
			topLayout.setColumnExpandRatio(2, 0.4f);
			topLayout.setColumnExpandRatio(3, 0.1f);
		}
		
		// The panel fills its slot and does not scroll. The grid is its only content.
		setHeight("100%");
		setScrollTop(100);
		setScrollable(false);
		setWidth("100%");
		setCaption(null);
		topLayout.setCaption(null);
		addComponent(topLayout);
		
		long end = System.currentTimeMillis();
		System.out.println("load header in:" + (end - start));
	}
}
