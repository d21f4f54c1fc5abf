/*
 * Builds the bill-tracking panel: a selectable table of the user's bills on the left and, on the
 * right, editors for the selected bill's nickname, draft number, position, priority level,
 * clients, categories and assigned advocates. refresh() creates every widget and installs a
 * selection listener on billsTable, and that listener fills the right-hand side by calling
 * refreshClientsTable, refreshCategoriesTable and refreshPeersTable for the chosen Bill. Each
 * checkbox, combo box and button writes its change straight through the ont interface, records
 * most changes with addValueChange or addValueChangeItem, then redraws from ont. Widgets carry
 * their target Bill, Client or Category in setData, so handlers act on whatever was bound at click
 * time. The constructor must set user, and refresh() must run before any refresh*Table method,
 * because the tables, clients and peers are only filled there.
 */
package ui;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.Account;
import util.Bill;
import util.Category;
import util.Client;
import util.ValueChange;

/**
 * A SystemPanel subclass; refresh() overrides the panel hook, and updateCurrentPanelMap,
 * makeReadOnly and shouldLock are inherited from SystemPanel.
 */
public class Bills extends SystemPanel {

	/**
	 * Every read and write of bills, accounts, clients, categories and audit entries goes through
	 * this interface.
	 */
	private NHOntologyClientInterface ont;
	/**
	 * Rows are keyed by the Bill objects themselves, so billsTable.getValue() returns the selected
	 * Bill directly and select(bill) works with a Bill from ont.
	 */
	private final Table billsTable = new Table();
	/**
	 * Replaced by a new Table in refresh(); refreshCategoriesTable always fills whichever instance
	 * the field holds at call time.
	 */
	private Table categoriesTable = new Table();
	/**
	 * Also replaced in refresh(); the checkbox listeners built in refreshPeersTable read the
	 * current bill back from this table's data.
	 */
	private Table peersTable = new Table();
	/**
	 * Filled in refresh() from ont.getPeerAccounts(user); refreshPeersTable creates one row per
	 * entry, so the advocates table stays empty until refresh() runs.
	 */
	private ArrayList<Account> peers = new ArrayList<Account>(); //these are accounts that are peers, which excludes the current user account
	/**
	 * Created only in refresh(), so refreshClientsTable depends on refresh() having run first.
	 */
	private Table clientsTable;
	/**
	 * When the clients tab is off, the selection, position and priority handlers use the first
	 * entry as the single client, so they need this list to be non-empty.
	 */
	private ArrayList<Client> clients;
	/**
	 * Holds an unsorted clone of the list last passed to refreshBillsTable; the find-bill listener
	 * declares a local of the same name that shadows this field.
	 */
	private ArrayList<Bill> tableBills;//note: this is not the same as the ont.allBills and may not match for newly added bills!

	/**
	 * Set to true around the programmatic setValue in the selection listener, so priorityLevelCB's
	 * listener does not write back the value it has just read.
	 */
	private boolean dontListen = false;//this is a protection against the priority combo box being messed with when the selected bill changes in the bills table.

	/**
	 * The account whose bills, clients and peers are shown, and the changer recorded in every
	 * addValueChange call.
	 */
	private Account user;

	/**
	 * Holds the Set Bill # field and the convert button; it is visible only while the selected
	 * bill is a draft.
	 */
	private HorizontalLayout draftLayout;

	/**
	 * Kept so that a repeated refresh() removes the previous listener before adding a new one;
	 * otherwise every refresh would add another listener tied to older widgets.
	 */
	private Property.ValueChangeListener billsTableListener;

	/**
	 * Rebuilt on every bill selection and swapped on positionCB the same way, so the combo box has
	 * one position listener at a time.
	 */
	private Property.ValueChangeListener positionListener;


	/**
	 * Chooses user: the admin account from ont while Driver.initLogin is set, otherwise Driver's
	 * current user when both exist; in any other case user stays null.
	 */
	public Bills(NHOntologyClientInterface initOnt) {
		ont = initOnt;
		if (Driver.initLogin) {
			user = ont.getUser("admin");
		}
		else {
			if (Driver.getInstance() != null && Driver.getInstance().getCurrentUser() != null) {
				System.out.println("setting user from driver");
				user = Driver.getInstance().getCurrentUser();
			}
		}
	}


	/**
	 * Rebuilds the advocates table for a bill. It fetches the assigned, lead and attending
	 * accounts from ont once, then gives each peer a row of Lead, Assigned and, for one group,
	 * Attend checkboxes pre-ticked by membership in those lists.
	 */
	protected void refreshPeersTable(final Bill bill) {
		peersTable.removeAllItems();
		peersTable.setCaption(bill.getBillNum() + " Assignments");
		int index = 0;
		// The listeners below read the bill from peersTable.getData() at click time, which is the
		// bill this table was last refreshed for.
		peersTable.setData(bill);
		ArrayList<Account> assignedList = ont.getAccountsAssignedToBill(bill);
		ArrayList<Account> leadList = ont.getLeadAccountsOnBill(bill);
		ArrayList<Account> attendList = ont.getAccountsAttendingBill(bill);
		System.out.println("assigned:" + assignedList.size() + "\t" + assignedList);
		System.out.println("leads:" + leadList.size() + "\t" + leadList);
		System.out.println("attend:" + attendList.size() + "\t" + attendList);
		for (final Account acct : peers) {
			String name = acct.getFullName();

			final CheckBox assignCB = new CheckBox();
			assignCB.setImmediate(true);
			final CheckBox leadCB = new CheckBox();
			leadCB.setImmediate(true);
			final CheckBox attendingCB = new CheckBox();
			attendingCB.setImmediate(true);

			// Membership is decided by Account.equals against the lists ont returned.
			boolean isAssigned = assignedList.contains(acct);
			boolean isLead = leadList.contains(acct);
			boolean isAttending = attendList.contains(acct);
			assignCB.setValue(isAssigned);
			// Ticking assigns the account; unticking removes both the assignment and any lead role
			// and clears leadCB, so an unassigned account is never left marked as lead.
			assignCB.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					final Bill bill = (Bill) peersTable.getData();
					if (assignCB.booleanValue()) {
						ont.assignAccountToBill(acct, bill);
						ont.addValueChange(bill.getBillResource(), "assignedTo", false, "false", "true", user,
								"Assign " + acct.getFullName() + " to " + bill.getBillNum(), false, false);
					}
					else {
						ont.removeAccountAssignmentFromBill(acct, bill);
						ont.removeLeadOnBill(acct, bill);
						ont.addValueChange(bill.getBillResource(), "assignedTo", false, "false", "true", user,
								"Remove " + acct.getFullName() + " from " + bill.getBillNum(), false, false);
						leadCB.setValue(false);
					}
				}
			});

			leadCB.setValue(isLead);
			// Ticking lead also ticks and records the assignment, so a lead is always assigned as
			// well.
			leadCB.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					Bill bill = (Bill) peersTable.getData();
					if (leadCB.booleanValue()) {
						assignCB.setValue(true);
						ont.assignAccountToBill(acct, bill);
						ont.assignLeadOnBill(acct, bill);
						ont.addValueChange(bill.getBillResource(), "isLeadOn", false, "false", "true", user,
								"Make " + acct.getFullName() + " lead on " + bill.getBillNum(), false, false);
						// The priority alert is refreshed only when the auto-alert flag is on and
						// ont reports the bill as priority.
						if (Driver.autoCreateAlertForLeadsOnPriorityBills && ont.isPriorityBill(bill)) {
							//create a message for that lead
							ont.updateBillAlertToReflectPriority(bill);
						}
						// A crossfiled number that is null or at most one character counts as no
						// crossfile; otherwise the bill with that number in the same state and
						// session gets the same lead, and the audit entry is still filed on the
						// original bill's resource.
						if (Driver.transferLeadToCrossfile) {
							String cf = bill.getCrossfiledBillNum();
							if (cf == null || cf.length() <= 1) {
								//do nothing
							}
							else {
								//set person to be lead also
								Bill cfBill = ont.getBill(bill.getState(), cf, bill.getSession());
								ont.assignLeadOnBill(acct, cfBill);
								ont.addValueChange(bill.getBillResource(), "isLeadOn", false, "false", "true", user,
										"Make " + acct.getFullName() + " lead on Crossfile " + cfBill.getBillNum(), false, false);
								// Priority is checked on the original bill, while the alert that
								// gets updated is the crossfile's.
								if (Driver.autoCreateAlertForLeadsOnPriorityBills && ont.isPriorityBill(bill)) {
									//create a message for that lead
									ont.updateBillAlertToReflectPriority(cfBill);
								}
							}
						}
					}
					else {
						System.out.println("removing lead:" + acct + "\t" + bill);
						ont.removeLeadOnBill(acct, bill);
						ont.addValueChange(bill.getBillResource(), "isLeadOn", false, "true", "false", user,
								"Remove" + acct.getFullName() + " as lead on " + bill.getBillNum(), false, false);
						// Lead removal is mirrored to the crossfile under the same null-or-short
						// rule used when a lead is added.
						if (Driver.transferLeadToCrossfile) {
							String cf = bill.getCrossfiledBillNum();
							if (cf == null || cf.length() <= 1) {
								//do nothing
							}
							else {
								//remove person as lead on the crossfile too
								Bill cfBill = ont.getBill(bill.getState(), cf, bill.getSession());
								ont.removeLeadOnBill(acct, cfBill);
								ont.addValueChange(bill.getBillResource(), "isLeadOn", false, "true", "false", user,
										"Remove" + acct.getFullName() + " as lead on crossfile " + cfBill.getBillNum(), false, false);
							}
						}
					}
				}
			});

			// Only this group gets the Attend column in refresh(), so only here is the row four
			// cells long; the cell order must match the column order Lead, Assigned, Attend, Name.
			// Rows are keyed 0, 1, 2 and so on.
			if (Driver.groupName.equals("DHHS")) {
				attendingCB.setValue(isAttending);
				attendingCB.addListener(new Button.ClickListener() {
					@Override
					public void buttonClick(Button.ClickEvent event) {
						final Bill bill = (Bill) peersTable.getData();
						if (attendingCB.booleanValue()) {
							ont.assignAccountToAttendBill(acct, bill);
							ont.addValueChange(bill.getBillResource(), "attendingBy", false, "false", "true", user,
									"Assign " + acct.getFullName() + " to " + bill.getBillNum(), false, false);
						}
						else {
							ont.removeAttendingAccountAssignmentFromBill(acct, bill);
							ont.addValueChange(bill.getBillResource(), "attendingBy", false, "false", "true", user,
									"Remove " + acct.getFullName() + " from " + bill.getBillNum(), false, false);
							attendingCB.setValue(false);
						}
					}
				});
				peersTable.addItem(new Object[] { leadCB, assignCB, attendingCB, name }, index++);
			}
			else {
				peersTable.addItem(new Object[] { leadCB, assignCB, name }, index++);
			}
		}
		// One row per peer plus one, so every advocate is visible without scrolling; for example,
		// 4 peers give a page length of 5.
		peersTable.setPageLength(peers.size() + 1);
		peersTable.refreshRowCache();

	}


	/**
	 * Redraws the bills table from a list. It keeps an unsorted copy in tableBills, sorts the
	 * list, rebuilds one row per bill keyed by the Bill, and sizes the page and cache from the
	 * count.
	 */
	@SuppressWarnings("unchecked")
	protected void refreshBillsTable(ArrayList<Bill> bills) {
		long start = System.currentTimeMillis();
		// The clone is taken before sorting, so tableBills keeps the caller's order.
		tableBills = (ArrayList<Bill>) bills.clone();
		// For this group ont returns a separately sorted list that replaces the local reference.
		if (Driver.groupName.equals("DOT")) {
			bills = ont.sortBillsIgnoringPriority(bills);
		}
		else {
			System.out.println("sorting bills");
			try {
				// Collections.sort reorders the caller's list in place using Bill's natural order;
				// a failure is only printed, and the list stays in whatever order it reached.
				Collections.sort(bills);
			}
			catch (Exception E) {
				E.printStackTrace();
			}

		}
		if (Driver.testMode) {
			System.out.println("sorted bills");
			for (Bill bill : bills) {
				System.out.println("*" + bill.getBillNum() + "*");
			}
		}
		System.out.println("# bills = " + bills.size());
		billsTable.setCaption(bills.size() + " Bills");
		billsTable.removeAllItems();
		// Users other than admin cannot re-sort by clicking column headers, so the order chosen
		// above stays.
		if (!user.getUsername().equals("admin")) {
			billsTable.setSortDisabled(true);
		}
		int index = 0;
		ArrayList<Bill> copy = (ArrayList<Bill>) bills.clone();
		for (final Bill bill : copy) {
			// The Bill # cell shows the crossfile in parentheses only when its number is longer
			// than three characters, for example "HB 12 (SB 7)"; the hide handler later cuts this
			// text at "(" to get the bill number back.
			String billNumField = bill.getBillBumWithWithdrawnStatus();
			if (bill.getCrossfiledBillNum() != null && bill.getCrossfiledBillNum().length() > 3) {
				billNumField += " (" + bill.getCrossfiledBillNum() + ")";
			}
			final CheckBox priorityCB = new CheckBox();
			priorityCB.setImmediate(true);
			priorityCB.setValue(bill.isPriority());
			// The bill is stored on the checkbox so the listener acts on the row's own bill.
			priorityCB.setData(bill);
			// Writes isPriority as "true" or "false", logs the audit entry with previous and new
			// values matching the direction, updates the Bill object and ont's cached copy,
			// optionally refreshes the alert, then mirrors all of this onto the crossfile when
			// transferPriortyToCrossfile is set.
			priorityCB.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					Bill bill = (Bill) priorityCB.getData();
					Resource res = bill.getBillResource();
					ont.setDataPropertyValue(res, "isPriority", String.valueOf(priorityCB.booleanValue()));
					if (priorityCB.booleanValue()) {
						ont.addValueChange(bill.getBillResource(), "isPriority", false, "false", "true", user,
								"Make " + bill.getBillNum() + " a priority", false, false);
					}
					else {
						ont.addValueChange(bill.getBillResource(), "isPriority", false, "true", "false", user,
								"Remove priority from " + bill.getBillNum(), false, false);
					}
					bill.setPriority(priorityCB.booleanValue());
					ont.updateBillInAllBillsList(bill);

					if (Driver.autoCreateAlertForLeadsOnPriorityBills && priorityCB.booleanValue()) {
						//create a message for that bill if it is a priority bill
						ont.updateBillAlertToReflectPriority(bill);
					}

					// The same rule as for leads applies here: a crossfiled number that is null or
					// at most one character means there is nothing to mirror.
					if (Driver.transferPriortyToCrossfile) {
						String cf = bill.getCrossfiledBillNum();
						if (cf == null || cf.length() <= 1) {
							//do nothing
						}
						else {
							Bill cfBill = ont.getBill(bill.getState(), cf, bill.getSession());
							ont.setDataPropertyValue(cfBill.getBillResource(), "isPriority", String.valueOf(priorityCB.booleanValue()));
							if (priorityCB.booleanValue()) {
								ont.addValueChange(cfBill.getBillResource(), "isPriority", false, "false", "true", user,
										"Make crossfile " + cfBill.getBillNum() + " a priority", false, false);
							}
							else {
								ont.addValueChange(cfBill.getBillResource(), "isPriority", false, "true", "false", user,
										"Remove priority from crossfile " + cfBill.getBillNum(), false, false);
							}
							if (Driver.autoCreateAlertForLeadsOnPriorityBills && priorityCB.booleanValue()) {
								//create a message for that bill if it is a priority bill
								ont.updateBillAlertToReflectPriority(cfBill);
							}
							cfBill.setPriority(priorityCB.booleanValue());
							ont.updateBillInAllBillsList(cfBill);
						}
					}
				}
			});

			// This check reads Driver's current user rather than the user field; admins get a
			// tooltip with the full LSR, session, LSR, and the retained, referred and withdrawn
			// flags.
			if (Driver.getInstance().getCurrentUser().getUsername().equals("admin")) {
				priorityCB.setDescription(bill.getFullLSR() + " " + bill.getSession() + " " + bill.getLsr() + " " + bill.isRetained()
						+ " " + bill.isReferred() + " " + bill.isWithdrawn());
			}

			Label titleLabel = new Label(bill.getTitle());
			// Each title label is given a fixed height of 120px.
			titleLabel.setHeight("120px");

			// The cells must match the columns added in refresh(): groups without the Priority
			// column get only the number and title.
			if (!Driver.groupName.equals("NHHA")) {
				billsTable.addItem(new Object[] { priorityCB, billNumField, titleLabel }, bill);
			}
			else {//no priority CB for NHHA
				billsTable.addItem(new Object[] { billNumField, titleLabel }, bill);
			}

		}
		// The page length is the bill count plus two, capped at 4 for this group and at 10
		// otherwise; for example, 3 bills give 5 rows and 30 bills give 10.
		if (Driver.groupName.equals("AFLCIO")) {
			billsTable.setPageLength(Math.min(bills.size() + 2, 4));
		}
		else {
			billsTable.setPageLength(Math.min(bills.size() + 2, 10));
		}
		// Integer division: 30 bills with a page length of 10 give a cache rate of 3, and fewer
		// bills than the page length give 0. The page length is at least 2, so the divisor is
		// never zero.
		billsTable.setCacheRate(bills.size() / billsTable.getPageLength());
		billsTable.refreshRowCache();
		long end = System.currentTimeMillis();
		System.out.println("refresh bills table in:" + (end - start));
	}


	/**
	 * Rebuilds the categories table for a bill. Every candidate category from ont becomes a row
	 * whose checkbox is ticked when the category's name appears in the bill's category names.
	 */
	protected void refreshCategoriesTable(final Bill bill) {
		categoriesTable.removeAllItems();
		categoriesTable.setCaption(bill.getBillNum() + " Categories");
		HashMap<Category, ArrayList<Client>> map = ont.getCategoryClientsMap(bill);
		ArrayList<Category> catOptions = ont.getCategoryOptionsForBillWithQuery(bill);//gets all categories that can apply to bill, including
		//categories where bill is related to clients
		ArrayList<String> billCats = ont.getBillCategories(bill);
		for (final Category cat : catOptions) {
			// Membership is compared by name string, not by Category object.
			boolean inCat = billCats.contains(cat.getName());
			String catText = cat.getName();
			ArrayList<Client> catClients = map.get(cat);
			// With the clients tab on, the label lists client abbreviations and then drops the
			// trailing ", ", for example "Health (AB, CD)".
			if (Driver.showClientsTab) {
				catText += " (";
				for (Client client : catClients) {
					catText += client.getAbbrev() + ", ";
				}
				if (catText.endsWith(", ")) {
					catText = catText.substring(0, catText.lastIndexOf(","));
				}
				catText += ")";
			}
			CheckBox cb = new CheckBox();
			cb.setImmediate(true);
			cb.setData(cat);
			cb.setValue(inCat);
			// Reads the category from the clicked checkbox's data, adds or removes the bill and
			// logs the change, then rebuilds this whole table so the ticks and labels come back
			// from ont.
			cb.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					Category cat = (Category) event.getButton().getData();
					if (event.getButton().booleanValue()) {
						ont.addBillToCategory(bill, cat);
						ont.addValueChange(cat.getCatResource(), "categorizes", false, "false", "true", user,
								"Add " + bill.getBillNum() + " to category " + cat.getName(), false, false);
					}
					else {
						ont.removeBillFromCategory(bill, cat);
						ont.addValueChange(cat.getCatResource(), "categorizes", false, "true", "false", user,
								"Remove " + bill.getBillNum() + " from category " + cat.getName(), false, false);
					}
					refreshCategoriesTable(bill);
				}
			});
			// Rows are keyed by the displayed label text.
			categoriesTable.addItem(new Object[] { cb, catText }, catText);
		}
		// One row per category plus one, capped at 10.
		categoriesTable.setPageLength(Math.min(10, catOptions.size() + 1));
		categoriesTable.refreshRowCache();
	}


	/**
	 * Rebuilds the whole panel: it loads clients and peers, defines the bill columns, fills the
	 * bills table, creates and wires every editor, lays them out, installs the selection listener,
	 * disables the editors until a bill is selected, and finally applies the read-only lock.
	 */
	@Override
	public void refresh() {
		updateCurrentPanelMap();
		removeAllComponents();

		clients = ont.getClients(user);
		peers = ont.getPeerAccounts(user);

		if (!Driver.groupName.equals("NHHA")) {
			billsTable.addContainerProperty("Priority", CheckBox.class, null, "Priority", null, Table.ALIGN_LEFT);
		}
		billsTable.addContainerProperty("Bill #", String.class, null, "Bill #", null, Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Title", Label.class, null, "Title", null, Table.ALIGN_LEFT);

		// These ratios apply to the Bill # and Title columns; the Priority column, when present,
		// gets no ratio.
		billsTable.setColumnExpandRatio("Bill #", .2f);
		billsTable.setColumnExpandRatio("Title", .7f);

		billsTable.setWidth("100%");
		if (Driver.groupName.equals("MedStar")) {
			billsTable.setWidth("90%");
		}

		billsTable.setImmediate(true);
		billsTable.setSelectable(true);

		// The initial fill shows the bills of this user's account.
		refreshBillsTable(ont.getBillsForAccount(user));

		// The header grid has three cells in one row; it is filled once here and then cleared and
		// refilled further down.
		GridLayout header = new GridLayout(3, 1);
		header.setSpacing(true);
		header.setSizeFull();

		header.setWidth("95%");
		Form billNumForm = new Form();
		HorizontalLayout billIDLayout = new HorizontalLayout();
		billIDLayout.setSpacing(true);
		final TextField billNumTF = new TextField("Bill #");
		billNumTF.setWidth("80%");
		billNumForm.addField("Bill Num", billNumTF);
		billNumForm.setSizeFull();
		billIDLayout.addComponent(billNumTF);
		final Button addButton = new Button("Track Bill(s)");
		if (Driver.groupName.equals("DOS")) {
			addButton.setEnabled(false);
		}
		addButton.setWidth("100%");
		header.addComponent(addButton, 1, 0);
		header.setComponentAlignment(addButton, Alignment.MIDDLE_LEFT);
		// Tracks one or more comma-separated bill numbers. Each is upper-cased and trimmed; a
		// number with four dash-separated parts becomes "LSR " plus its third part, so
		// "x-y-1234-z" becomes "LSR 1234".
		addButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				if (billNumTF.getValue() == null) {
					return;
				}
				//several bills can be tracked at once as a comma separated list
				String list = billNumTF.getValue().toString();
				String[] billNums = list.split(",");
				String alertText = "";
				ArrayList<Bill> addedBills = new ArrayList<Bill>();
				for (String billNum : billNums) {
					System.out.println("process bill num:" + billNum);
					billNum = billNum.toUpperCase().trim();
					if (billNum.split("[-]").length == 4) {//four-part LSR number
						billNum = "LSR " + billNum.split("[-]")[2].trim();
					}
					System.out.println("\t" + billNum);
					Bill bill = ont.getBill(Driver.currentState, billNum, Driver.currentSession);
					// When the lookup in the current state and session finds nothing, ont's server
					// refresh method is tried before the bill counts as not found.
					if (bill == null) {
						bill = ont.getUpdatedLocalBillFromAdvoKitServer(bill);
					}
					System.out.println("add " + bill);
					if (bill != null) {
						// A found bill is added to the account and removed from the group's
						// ignores list, so a bill that was hidden earlier shows up again.
						ont.addBillToAccount(user, bill);
						ont.removeObjectPropertyFromResource(Driver.getInstance().getCurrentUser().getGroupResource(), "ignores",
								bill.getBillResource());
						addedBills.add(bill);
						//bill removed from ignore list and is now monitored by user
						if (bill.getCrossfiledBillNum().length() > 2)//check to see if there is a crossfile that needs to be updated
						{
							String crossfileBillNum = bill.getCrossfiledBillNum();
							// replace changes only one zero after each space: "SB 012" becomes "SB
							// 12", but "SB 0012" becomes "SB 012".
							if (crossfileBillNum.contains(" 0")) {//get rid of leading zeros in bill number
								crossfileBillNum = crossfileBillNum.replace(" 0", " ");
							}
							System.out.println("auto add crossfile (in add to account):" + crossfileBillNum + " for " + bill.getBillNum());
							Bill crossfiledBill = ont.getBill(bill.getState(), crossfileBillNum, bill.getSession());
							if (crossfiledBill != null) {
								addedBills.add(crossfiledBill);
							}
						}
						// The table is redrawn after each found bill and scrolled so that bill is
						// at the top and selected.
						refreshBillsTable(ont.getBillsForAccount(user));
						billsTable.select(bill);
						billsTable.setCurrentPageFirstItemId(bill);
						billsTable.setValue(bill);
					}
					else {
						// Missing numbers collect as "Bill HB 9 Not Found, Bill HB 10 Not Found,
						// "; the final comma and everything after it are cut off before the
						// notification is shown.
						if (billNumTF.getValue() != null) {
							alertText += "Bill " + billNum + " Not Found, ";
						}
					}
				}
				if (alertText.length() > 0 && Driver.getInstance() != null) {
					alertText = alertText.substring(0, alertText.lastIndexOf(","));
					Driver.getInstance().getMainWindow().showNotification(alertText);
				}
				// Sets the shared static groupBills to null, then asks ont again for the admin
				// account's bills with the flag true.
				NHOntologyClientInterface.groupBills = null;
				addedBills = ont.getBillsForAccount(ont.getUser("admin"), true);
			}
		});

		Button addDraftButton = new Button("Add Draft Bill");
		addDraftButton.setWidth("100%");
		header.addComponent(addDraftButton, 2, 0);
		header.setComponentAlignment(addDraftButton, Alignment.MIDDLE_LEFT);
		// Creates a draft bill from the field text: a Legislation resource is filled from the map,
		// attached to localBill, handed to addBasicFields and addAlertOptions, re-read from ont,
		// added to the account, and then selected in a table redrawn from the admin account's
		// bills.
		addDraftButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				if (billNumTF.getValue() == null) {
					return;
				}
				System.out.println("add draft bill:" + billNumTF);
				Bill localBill = new Bill();
				localBill.setState(Driver.currentState.toUpperCase());
				localBill.setSession(Driver.getCurrentSession().toUpperCase());
				localBill.setDraftBillNum(billNumTF.getValue().toString().toUpperCase());
				HashMap<String, String> values = new HashMap<String, String>();
				values.put("hasState", Driver.currentState.toUpperCase());
				values.put("hasSession", Driver.currentSession.toUpperCase());
				// getBillNum is read after setDraftBillNum, so the stored draft number comes from
				// the Bill object rather than from the raw text.
				values.put("hasDraftBillNum", localBill.getBillNum());

				Date d = new Date();
				// Both the update date and the creation date come from the same Date's toString.
				values.put("hasUpdateDate", d.toString());
				values.put("hasCreationDate", d.toString());

				Resource billResource = ont.createResourceAndPopulateWithMap("Legislation", values);
				localBill.setBillResource(billResource);

				System.out.println("adding basic fields");
				//add basic info
				ont.addBasicFields(localBill);

				//now add alerts for parsing
				System.out.println("adding alerts");
				ont.addAlertOptions(localBill);

				//now get newly added bill
				System.out.println("getting bill");
				// localBill is replaced by the copy ont returns, so the account link and the table
				// selection use ont's version.
				localBill = ont.getBill(localBill.getState(), localBill.getBillNum(), localBill.getSession());
				System.out.println("got bill:" + localBill);

				//finally add bill to user's account
				ont.addBillToAccount(user, localBill);
				NHOntologyClientInterface.groupBills = null;
				ArrayList<Bill> newList = ont.getBillsForAccount(ont.getUser("admin"));

				refreshBillsTable(newList);
				billsTable.setValue(localBill);
				billsTable.select(localBill);
			}
		});

		final Button deleteButton = new Button("Untrack Bill");
		deleteButton.setImmediate(true);
		deleteButton.setWidth("150px");
		deleteButton.setEnabled(false);
		// Untracks the selected bill: it is removed from the account and from allBills, the change
		// is logged on the group resource, groupBills is set to null, and the table is redrawn
		// from the user's bills.
		deleteButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				Object selectedItemID = billsTable.getValue();
				if (selectedItemID != null) {
					Bill bill = (Bill) billsTable.getValue();
					ont.removeBillFromAccount(user, bill.getBillResource());
					ont.removeBillFromAllBills(bill);
					ont.addValueChange(user.getGroupResource(), "interestedIn", false, "true", "false", user,
							"Untrack " + bill.getBillNum(), false, false);
					NHOntologyClientInterface.groupBills = null;
					ont.getBillsForAccount(ont.getUser("admin"));
					refreshBillsTable(ont.getBillsForAccount(user));
					Driver.getInstance().getMainWindow().showNotification("Untrack " + bill.getBillNum() + " - " + bill.getTitle());
				}
			}
		});

		// After clearing, column 0 holds the field and column 1 the track button; addComponent
		// without coordinates puts the untrack button in the next free cell, column 2, for this
		// group, and every other group gets the draft button there.
		header.removeAllComponents();
		billNumTF.setWidth("100%");
		header.addComponent(billNumTF, 0, 0);
		header.addComponent(addButton, 1, 0);
		if (Driver.groupName.equals("NHHA")) {
			header.addComponent(deleteButton);
		}
		else {
			header.addComponent(addDraftButton, 2, 0);
		}
		header.setColumnExpandRatio(0, 0.3f);
		header.setColumnExpandRatio(1, 0.35f);
		header.setColumnExpandRatio(2, 0.35f);
		header.setComponentAlignment(billIDLayout, Alignment.MIDDLE_LEFT);
		header.setComponentAlignment(addButton, Alignment.MIDDLE_LEFT);

		Button saveButton = new Button("Save");
		saveButton.setSizeFull();

		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setSpacing(true);
		// Every other group gets the untrack button below the table, since the header keeps column
		// 2 for the draft button.
		if (!Driver.groupName.equals("NHHA")) {
			buttonLayout.addComponent(deleteButton);
		}

		//ignore button so user can hide bills from an account
		final Button ignoreButton = new Button("Hide Bill");
		ignoreButton.setWidth("150px");
		ignoreButton.setImmediate(true);
		ignoreButton.setEnabled(false);
		// Hides the selected bill: the number is taken from the Bill # cell, with any "
		// (crossfile)" suffix cut off, so "HB 12 (SB 7)" becomes "HB 12". The bill is then removed
		// from the account and allBills, and an ignores link is added on the group.
		ignoreButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				Object selectedItemID = billsTable.getValue();
				if (selectedItemID != null) {
					Item item = billsTable.getItem(selectedItemID);
					String billNum = item.getItemProperty("Bill #").getValue().toString();
					if (billNum.contains("(")) {//punctuation demarks a crossfile
						billNum = billNum.substring(0, billNum.indexOf("(")).trim();
					}
					Bill bill = ont.getBill(Driver.currentState, billNum, Driver.currentSession);
					ont.removeBillFromAccount(user, bill.getBillResource());
					ont.removeBillFromAllBills(bill);
					ont.addObjectPropertyToResource(user.getGroupResource(), "ignores", bill.getBillResource());
					ont.addValueChange(user.getGroupResource(), "ignores", false, "false", "true", user,
							"Hide " + bill.getBillNum(), false, false);
					refreshBillsTable(ont.getBillsForAccount(user));
				}
			}
		});
		buttonLayout.addComponent(ignoreButton);

		VerticalLayout filterLayout = new VerticalLayout();
		filterLayout.setSpacing(true);

		ArrayList<String> options = ont.getBillFilterOptions(user);

		ArrayList<String> selections = new ArrayList<String>();
		// Starts with no selections; each change prints the selected items and passes all of them
		// to ont.getBillsForFilter, and the result replaces the table contents.
		final MultiSelectComboBox filterCB = new MultiSelectComboBox(options, "Filters", selections);
		filterLayout.addComponent(filterCB);
		filterCB.setWidth("75%");
		filterCB.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				ArrayList<String> selectedItems = filterCB.getSelectedItems();
				for (String item : selectedItems) {
					System.out.println(item + "|\t" + (int) item.charAt(item.length() - 1));
				}
				ArrayList<Bill> results = ont.getBillsForFilter(user, selectedItems);
				refreshBillsTable(results);
			}
		});

		final TextField findBillTF = new TextField("Select Bill:");
		findBillTF.setImmediate(true);
		// Finds a typed bill: the text goes through Bill.formatBillNum, the bill is looked up and
		// selected, and its position in the table's current order decides the scroll. A position
		// above 5 starts the page four rows earlier, so row 12 scrolls to start at row 8 and row 3
		// starts at row 3.
		findBillTF.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				if (findBillTF.getValue() == null) {
					return;
				}
				String billNum = findBillTF.getValue().toString();
				Bill findBill = new Bill();
				findBill.setSession(Driver.currentSession);
				findBill.setState(Driver.currentState);
				findBill.setBillNum(Bill.formatBillNum(billNum));
				System.out.println("find bill:" + findBill.getBillNum());
				Bill bill = ont.getBill(findBill.getState(), findBill.getBillNum(), findBill.getSession());

				billsTable.select(bill);
				ArrayList<Bill> tableBills = new ArrayList<Bill>();
				for (Object item : billsTable.getItemIds()) {
					tableBills.add((Bill) item);
				}

				int index = tableBills.indexOf(bill);
				if (index > 5) {
					index -= 4;
				}
				billsTable.setCurrentPageFirstItemIndex(index);
				billsTable.setValue(bill);
			}
		});
		filterLayout.addComponent(findBillTF);

		// The left column stacks the header, filters, bills table and buttons in rows 0 to 3.
		GridLayout billsTableLayout = new GridLayout(1, 4);
		billsTableLayout.setSpacing(true);
		billsTableLayout.addComponent(header, 0, 0);
		billsTableLayout.addComponent(filterLayout, 0, 1);
		billsTableLayout.addComponent(billsTable, 0, 2);
		billsTableLayout.addComponent(buttonLayout, 0, 3);

		billsTableLayout.setWidth("100%");

		VerticalLayout relationshipTablesLayout = new VerticalLayout();
		relationshipTablesLayout.setSpacing(true);
		relationshipTablesLayout.setSizeFull();

		// The clients table is shown to admin, when the clients tab flag is on, or when the user
		// has more than one client.
		boolean showClientsTable = user.getUsername().equals("admin") || Driver.showClientsTab || clients.size() > 1;

		//the caption of this checkbox comes from Driver.miscCheckBoxMeaning; it is only shown when that is set
		final CheckBox miscInfoCB = new CheckBox();
		miscInfoCB.setImmediate(true);
		miscInfoCB.setData(null);
		if (Driver.miscCheckBoxMeaning != null) {
			miscInfoCB.setCaption(Driver.miscCheckBoxMeaning);
			relationshipTablesLayout.addComponent(miscInfoCB);//this checkbox in relationshipTables
		}

		final TextField nicknameTF = new TextField("Nickname:");
		nicknameTF.setImmediate(true);
		nicknameTF.setData(null);

		relationshipTablesLayout.addComponent(nicknameTF);

		// The field's text is blanked on every selection and its data set to the selected bill.
		final TextField manualBillNumTF = new TextField("Set Bill #");
		manualBillNumTF.setImmediate(true);
		manualBillNumTF.setData(null);

		draftLayout = new HorizontalLayout();
		draftLayout.setSpacing(true);
		draftLayout.setVisible(false);

		draftLayout.addComponent(manualBillNumTF);

		final Button setBillNumButton = new Button("Convert Draft to Real Bill");
		setBillNumButton.setImmediate(true);
		draftLayout.addComponent(setBillNumButton);
		draftLayout.setComponentAlignment(setBillNumButton, Alignment.BOTTOM_LEFT);

		relationshipTablesLayout.addComponent(draftLayout);

		// The first item works as a clear command handled by positionListener. The combo box is
		// shown only when the clients tab is off; with the tab on, each client's position is
		// edited in the clients table instead.
		final ComboBox positionCB = new ComboBox("Position");
		positionCB.setImmediate(true);
		positionCB.addItem("--Remove Position--");
		for (String option : ont.getPositionOptionsList()) {
			positionCB.addItem(option);
		}
		if (!Driver.showClientsTab) {
			relationshipTablesLayout.addComponent(positionCB);//this combo box in relationshipTables table
		}

		// The priority combo box for the single-client case is shown only for the listed groups
		// and only with the clients tab off, the same condition the selection listener uses before
		// filling it.
		final ComboBox priorityLevelCB = new ComboBox("Priority Level");
		priorityLevelCB.setEnabled(false);
		priorityLevelCB.setImmediate(true);
		priorityLevelCB.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				if (dontListen) {
					return;
				}
				// The bill comes from positionCB's data because the selection listener sets that
				// whenever showClientsTab is off, while priorityLevelCB's own data is set only for
				// the groups that show the Priority Level combo.
				Bill bill = (Bill) positionCB.getData();//note use postionCB to get bill!
				// The priority is written for the first of the user's clients.
				Object priority = priorityLevelCB.getValue();
				if (bill != null && priority != null) {
					String selPriority = priority.toString();
					ont.setClientPriorityForBill(ont.getClients(user).get(0), bill, selPriority);
				}
			}
		});
		for (String option : ont.getPriorityOptions()) {
			priorityLevelCB.addItem(option);
		}
		if (!Driver.showClientsTab
				&& (Driver.groupName.equals("NHHA") || Driver.groupName.equals("ACLU") || Driver.groupName.equals("NHMS")
						|| Driver.groupName.equals("DOS") || Driver.groupName.equals("DAS"))) {
			relationshipTablesLayout.addComponent(priorityLevelCB);
		}

		// With a bound bill and a non-null value, writes hasNickname. The audit entry reads the
		// old nickname before setNickname overwrites it. Otherwise the listener detaches itself,
		// sets the field to "" and reattaches, so that setValue does not re-enter this handler.
		nicknameTF.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				Bill bill = (Bill) nicknameTF.getData();
				if (nicknameTF.getValue() != null && bill != null) {
					String nickname = nicknameTF.getValue().toString();
					System.out.println("setting nick name for " + bill.getBillNum() + "\t" + nickname);
					ont.setDataPropertyValue(bill.getBillResource(), "hasNickname", nickname);
					ont.addValueChange(bill.getBillResource(), "hasNickname", false, bill.getNickname(), nickname, user,
							"Set nick name for " + bill.getBillNum() + " to " + nickname, false, false);
					bill.setNickname(nickname);
					ont.updateBillInAllBillsList(bill);
				}
				else {
					nicknameTF.removeListener(this);
					nicknameTF.setValue("");
					nicknameTF.addListener(this);
				}
			}
		});

		// Turns the bound draft into a numbered bill. The entered number is formatted; an existing
		// bill with that number, looked up with the flag false, has its resource removed. Then
		// hasBillNum is set, hasDraftBillNum is blanked in ont and on the object, and the bill is
		// re-read with the flag true, cached and selected.
		setBillNumButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				Bill draftBill = (Bill) manualBillNumTF.getData();
				System.out.println("draft bill is:" + draftBill.getBillNum() + "\t" + draftBill.getBillResource());
				if (manualBillNumTF.getValue() != null && draftBill != null && !manualBillNumTF.getValue().equals("")) {
					String newBillNum = Bill.formatBillNum(manualBillNumTF.getValue().toString().toUpperCase());

					Bill existingBill = ont.getBill(Driver.currentState, newBillNum, Driver.currentSession, false);
					System.out.println("bill exists?\t" + (existingBill != null) + "\t" + newBillNum);
					if (existingBill != null) {
						System.out.println("removing:" + existingBill);
						ont.removeResource(existingBill.getBillResource());
						//verify removal
						System.out.println("still found?\t" + (ont.getBill(existingBill.getState(), existingBill.getBillNum(),
								existingBill.getSession()) != null));
					}

					System.out.println("setting bill num to \t" + draftBill.getBillNum() + "\t" + manualBillNumTF.getValue().toString());
					ont.setDataPropertyValue(draftBill.getBillResource(), "hasBillNum", newBillNum);
					ont.setDataPropertyValue(draftBill.getBillResource(), "hasDraftBillNum", "");
					draftBill.setBillNum(newBillNum);
					draftBill.setDraftBillNum("");

					draftBill = ont.getBill(draftBill.getState(), draftBill.getBillNum(), draftBill.getSession(), true);
					ont.updateBillInAllBillsList(draftBill);
					refreshBillsTable(ont.getBillsForAccount(user, true));
					billsTable.setValue(draftBill);
					billsTable.select(draftBill);
				}
				else {
					System.out.println("null value:" + manualBillNumTF.getValue() + "\t" + draftBill);
				}
			}
		});

		// Writes hasMiscBooleanValue as "true" or "false" for the bound bill, then updates the
		// Bill object and ont's cached copy.
		miscInfoCB.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				Bill bill = (Bill) miscInfoCB.getData();
				if (miscInfoCB.getValue() != null && bill != null) {
					ont.setDataPropertyValue(bill.getBillResource(), "hasMiscBooleanValue",
							String.valueOf(miscInfoCB.booleanValue()));
					bill.setMiscBooleanValue(miscInfoCB.booleanValue());
					ont.updateBillInAllBillsList(bill);
				}
			}
		});

		VerticalLayout clientsTableLayout = new VerticalLayout();

		// Enabled and bound to the selected bill by the selection listener.
		final Button selectAllClientsButton = new Button("Select All Clients");
		selectAllClientsButton.setImmediate(true);
		selectAllClientsButton.setEnabled(false);

		clientsTableLayout.addComponent(selectAllClientsButton);

		clientsTable = new Table("Clients");
		// Column order is Related, then Priority for the listed groups, Name, then Position when
		// the clients tab is on; refreshClientsTable must build its rows in the same order.
		clientsTable.addContainerProperty("Related", SortableCheckBox.class, null, "Related", null, Table.ALIGN_CENTER);
		if (Driver.groupName.equals("Dupont") || Driver.groupName.equals("GCG") || Driver.groupName.equals("SPCG")
				|| Driver.groupName.equals("Judiciary") || Driver.groupName.equals("Weston") || Driver.groupName.equals("CoLoFu")
				|| Driver.groupName.equals("NHMS") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DM")
				|| Driver.groupName.equals("DAS") || Driver.groupName.equals("DHHS") || Driver.groupName.equals("BernShur")) {
			clientsTable.addContainerProperty("Priority", SortableComboBox.class, null, "Priority", null, Table.ALIGN_CENTER);
		}
		clientsTable.addContainerProperty("Name", String.class, null, "Name", null, Table.ALIGN_LEFT);
		if (Driver.showClientsTab) {
			clientsTable.addContainerProperty("Position", SortableComboBox.class, null, "Position", null, Table.ALIGN_LEFT);
		}

		if (Driver.groupName.equals("Dupont") || Driver.groupName.equals("SPCG") || Driver.groupName.equals("Weston")
				|| Driver.groupName.equals("Judiciary") || Driver.groupName.equals("CoLoFu") || Driver.groupName.equals("NHMS")
				|| Driver.groupName.equals("DOS") || Driver.groupName.equals("DAS") || Driver.groupName.equals("DHHS")) {
			clientsTable.setColumnExpandRatio("Related", .2f);
			clientsTable.setColumnExpandRatio("Name", .4f);
			clientsTable.setColumnExpandRatio("Priority", .2f);
			clientsTable.setColumnExpandRatio("Position", .3f);
		}
		else {
			clientsTable.setColumnExpandRatio("Related", .2f);
			clientsTable.setColumnExpandRatio("Name", .7f);
			if (Driver.showClientsTab) {
				clientsTable.setColumnExpandRatio("Name", .5f);
				clientsTable.setColumnExpandRatio("Position", .3f);
			}
		}
		// The initial page length; refreshClientsTable sets its own on each redraw.
		clientsTable.setPageLength(7);
		clientsTable.setWidth("100%");
		clientsTable.setEnabled(false);
		clientsTable.setImmediate(true);//clicks will immediately register, so new bill selected in bills tables will cause new client list
		if (showClientsTable) {
			clientsTableLayout.addComponent(clientsTable);
			relationshipTablesLayout.addComponent(clientsTableLayout);
		}

		// The caption works as a toggle. While it starts with "Select", the bill is added to every
		// client and the caption becomes "Unselect All Clients"; otherwise the bill is removed
		// from all of them and the caption switches back. The table is then redrawn.
		selectAllClientsButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				Bill bill = (Bill) selectAllClientsButton.getData();
				if (bill == null) {
					return;
				}
				ArrayList<Client> clients = ont.getClients(user);
				if (selectAllClientsButton.getCaption().startsWith("Select")) {//newly track bill for all clients, select all
					for (Client client : clients) {
						ont.addBillToClient(bill, client);
						ont.addValueChange(client.getClientResource(), "interestedIn", false, "false", "true", user,
								"Track " + bill.getBillNum() + " for Client '" + client.getName() + "'", false, false);
					}
					selectAllClientsButton.setCaption("Unselect All Clients");
				}
				else {//untrack for all clients, i.e. de-select all
					for (Client client : clients) {
						ont.removeBillFromClient(bill, client);
						ont.addValueChange(client.getClientResource(), "interestedIn", false, "true", "false", user,
								"Untrack " + bill.getBillNum() + " from Client '" + client.getName() + "'", false, false);

					}
					selectAllClientsButton.setCaption("Select All Clients");
				}
				refreshClientsTable(bill);
			}

		});

		// The checkbox column's id is "Related" and its header reads "In Category";
		// refreshCategoriesTable fills cells in the order checkbox, name.
		categoriesTable = new Table("Categories");
		categoriesTable.addContainerProperty("Related", CheckBox.class, null, "In Category", null, Table.ALIGN_CENTER);
		categoriesTable.addContainerProperty("Name", String.class, null, "Name", null, Table.ALIGN_LEFT);
		categoriesTable.setColumnExpandRatio("Related", .2f);
		categoriesTable.setColumnExpandRatio("Name", .7f);
		categoriesTable.setPageLength(7);
		categoriesTable.setWidth("100%");
		categoriesTable.setImmediate(true);
		categoriesTable.setSelectable(false);
		relationshipTablesLayout.addComponent(categoriesTable);

		VerticalLayout peersLayout = new VerticalLayout();

		final Button selectAllPeersButton = new Button("Select All Advocates");
		selectAllPeersButton.setImmediate(true);
		selectAllPeersButton.setEnabled(false);

		peersLayout.addComponent(selectAllPeersButton);

		// Column order is Lead, Related (headed "Assigned"), Attend for one group, then Name,
		// matching the row arrays built in refreshPeersTable.
		peersTable = new Table("Advocates");
		peersTable.setImmediate(true);
		peersTable.setWidth("100%");
		peersTable.setPageLength(5);
		peersTable.setSelectable(false);
		peersTable.addContainerProperty("Lead", CheckBox.class, null, "Lead", null, Table.ALIGN_CENTER);
		peersTable.addContainerProperty("Related", CheckBox.class, null, "Assigned", null, Table.ALIGN_CENTER);
		if (Driver.groupName.equals("DHHS")) {
			peersTable.addContainerProperty("Attend", CheckBox.class, null, "Attend", null, Table.ALIGN_CENTER);
		}
		peersTable.addContainerProperty("Name", String.class, null, "Name", null, Table.ALIGN_LEFT);

		//adjust widths
		peersTable.setColumnExpandRatio("Lead", .2f);
		peersTable.setColumnExpandRatio("Related", .2f);
		peersTable.setColumnExpandRatio("Name", .5f);
		if (Driver.groupName.equals("DHHS")) {
			peersTable.setColumnExpandRatio("Lead", .2f);
			peersTable.setColumnExpandRatio("Related", .2f);
			peersTable.setColumnExpandRatio("Attend", .2f);
			peersTable.setColumnExpandRatio("Name", .4f);
		}

		peersLayout.addComponent(peersTable);

		relationshipTablesLayout.addComponent(peersLayout);

		// Uses the same caption toggle as the clients button, this time over ont's peer accounts;
		// de-selecting also removes every lead role, as the single-row checkbox does.
		selectAllPeersButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				Bill bill = (Bill) selectAllPeersButton.getData();
				if (bill == null) {
					return;
				}
				ArrayList<Account> accounts = ont.getPeerAccounts(user);
				if (selectAllPeersButton.getCaption().startsWith("Select")) {//assign bill to all advocates, select all
					for (Account account : accounts) {
						ont.assignAccountToBill(account, bill);
						ont.addValueChange(bill.getBillResource(), "assignedTo", false, "false", "true", user,
								"Assign " + bill.getBillNum() + " to " + account.getFullName(), false, false);
					}
					selectAllPeersButton.setCaption("Unselect All Advocates");
				}
				else {//remove bill from all advocates, i.e. de-select all
					for (Account account : accounts) {
						ont.removeAccountAssignmentFromBill(account, bill);
						ont.removeLeadOnBill(account, bill);
						ont.addValueChange(bill.getBillResource(), "assignedTo", false, "false", "true", user,
								"Remove " + account.getFullName() + " from " + bill.getBillNum(), false, false);

					}
					selectAllPeersButton.setCaption("Select All Advocates");
				}
				refreshPeersTable(bill);
			}

		});

		// The bills column takes about 30 percent of the width and the editors take 65.
		GridLayout layout = new GridLayout(2, 1);
		layout.setSpacing(true);
		layout.addComponent(billsTableLayout, 0, 0);
		layout.addComponent(relationshipTablesLayout, 1, 0);

		layout.setColumnExpandRatio(0, 0.30f);
		layout.setColumnExpandRatio(1, 0.65f);
		layout.setSizeFull();

		addComponent(layout);

		setSizeFull();

		// Handle selection change.
		if (billsTableListener != null) {
			// The old listener is removed first so a repeated refresh() leaves only one selection
			// handler on the reused billsTable.
			billsTable.removeListener(billsTableListener);
		}
		// On a selection change, the listener first disables the editors. If a bill is selected,
		// it enables them and binds the bill to each widget with setData before setting that
		// widget's value, so any listener that fires during setValue sees the new bill; with no
		// selection it clears and disables everything.
		billsTableListener = new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				long start = 0;
				long end = 0;
				start = System.currentTimeMillis();
				final Object selectedItemID = billsTable.getValue();
				nicknameTF.setEnabled(false);
				draftLayout.setVisible(false);
				positionCB.setEnabled(false);
				priorityLevelCB.setEnabled(false);
				categoriesTable.setEnabled(false);
				peersTable.setEnabled(false);
				miscInfoCB.setEnabled(false);
				if (selectedItemID != null) {
					nicknameTF.setEnabled(true);
					positionCB.setEnabled(true);
					priorityLevelCB.setEnabled(true);
					categoriesTable.setEnabled(true);
					peersTable.setEnabled(true);
					miscInfoCB.setEnabled(true);
					clientsTable.setEnabled(true);
					deleteButton.setEnabled(true);
					ignoreButton.setEnabled(true);

					Bill bill = (Bill) billsTable.getValue();
					priorityLevelCB.setCaption(bill.getBillNum() + " Priority Level");
					System.out.println("is draft bill: " + bill.getBillNum() + "\t" + bill.isDraftBill());
					// Only drafts show the Set Bill # row.
					if (bill.isDraftBill()) {
						draftLayout.setVisible(true);
						manualBillNumTF.setEnabled(true);
					}
					selectAllClientsButton.setData(bill);
					selectAllPeersButton.setData(bill);
					// Captions are reset so the first click on either button selects all.
					selectAllClientsButton.setCaption("Select All Clients");
					selectAllPeersButton.setCaption("Select All Advocates");
					selectAllClientsButton.setEnabled(true);
					selectAllPeersButton.setEnabled(true);
					// The peers table is filled here and again after the categories refresh
					// further down.
					refreshPeersTable(bill);
					clientsTable.removeAllItems();
					categoriesTable.removeAllItems();

					nicknameTF.setData(bill);
					nicknameTF.setValue(bill.getNickname());
					//always set field blank, since purpose is replace draft with real bill
					manualBillNumTF.setData(bill);
					manualBillNumTF.setValue("");

					miscInfoCB.setData(bill);
					miscInfoCB.setValue(bill.isMiscBooleanValue());

					if (!Driver.showClientsTab) {
						// Setting null first, while the previous bill is still bound, makes the
						// still-attached position listener return at its null check; the real
						// position is then set with the new bill bound.
						positionCB.setValue(null);
						positionCB.setData(bill);
						positionCB.setValue(ont.getClientPosition(clients.get(0), bill));
					}
					if (!Driver.showClientsTab
							&& (Driver.groupName.equals("NHHA") || Driver.groupName.equals("ACLU") || Driver.groupName.equals("NHMS")
									|| Driver.groupName.equals("DOS") || Driver.groupName.equals("DAS"))) {
						priorityLevelCB.setData(bill);
						// Guards the setValue so priorityLevelCB's listener does not store the
						// value it has just read back.
						dontListen = true;
						priorityLevelCB.setValue(ont.getClientPriorityForBill(clients.get(0), bill));
						dontListen = false;
					}

					if (positionListener != null) {
						positionCB.removeListener(positionListener);
					}
					// The "--Remove Position--" item clears the first client's position and then
					// sets the combo box to null, which re-enters this listener and stops at its
					// null check.
					positionListener = new Property.ValueChangeListener() {
						@Override
						public void valueChange(Property.ValueChangeEvent event) {
							Bill bill = (Bill) positionCB.getData();
							Object position = positionCB.getValue();
							if (bill != null && position != null) {
								String selPosition = position.toString();
								if (selPosition.equals("--Remove Position--")) {
									System.out.println("setting position to null...ie. clearing position data");
									ont.clearClientPosition(ont.getClients(user).get(0), bill);
									positionCB.setValue(null);
								}
								else {
									ont.setClientPosition(ont.getClients(user).get(0), bill, position.toString());
								}
							}
						}
					};
					positionCB.addListener(positionListener);

					end = System.currentTimeMillis();
					// The timings are printed in milliseconds for each refresh step.
					System.out.println("before stuff in:" + (end - start));
					start = System.currentTimeMillis();
					refreshClientsTable(bill);
					end = System.currentTimeMillis();
					System.out.println("refresh clients in:" + (end - start));
					start = end;
					System.out.println("CALLING BILL TABLE UPDATE REFRESH CAT TABLE");
					refreshCategoriesTable(bill);
					end = System.currentTimeMillis();
					System.out.println("refresh cats in:" + (end - start));
					start = end;
					refreshPeersTable(bill);
					end = System.currentTimeMillis();
					System.out.println("refresh peers in:" + (end - start));
				}
				else {
					// With nothing selected, every editor is emptied, unbound and disabled; the
					// select-all captions read "Unselect" while the buttons are disabled.
					System.out.println("nothing selected");
					positionCB.setData(null);
					categoriesTable.removeAllItems();
					peersTable.removeAllItems();
					clientsTable.removeAllItems();
					clientsTable.setEnabled(false);
					deleteButton.setEnabled(false);
					ignoreButton.setEnabled(false);

					nicknameTF.setValue(null);
					nicknameTF.setData(null);
					manualBillNumTF.setValue(null);
					manualBillNumTF.setData(null);
					miscInfoCB.setData(null);
					miscInfoCB.setValue(false);
					positionCB.setValue(null);
					nicknameTF.setEnabled(false);
					draftLayout.setVisible(false);
					positionCB.setEnabled(false);
					categoriesTable.setEnabled(false);
					peersTable.setEnabled(false);
					miscInfoCB.setEnabled(false);
					selectAllClientsButton.setData(null);
					selectAllPeersButton.setData(null);
					selectAllClientsButton.setCaption("Unselect All Clients");
					selectAllPeersButton.setCaption("Unselect All Advocates");
					selectAllClientsButton.setEnabled(false);
					selectAllPeersButton.setEnabled(false);

				}

			}
		};
		billsTable.addListener(billsTableListener);

		// Editors start disabled until the first selection event.
		nicknameTF.setEnabled(false);
		manualBillNumTF.setEnabled(false);
		positionCB.setEnabled(false);

		categoriesTable.setEnabled(false);
		peersTable.setEnabled(false);
		miscInfoCB.setEnabled(false);
		// The lock state comes from shouldLock() in SystemPanel.
		makeReadOnly(shouldLock());
	}

	/**
	 * Rebuilds the clients table for a bill with one row per client of the user. Ticks come from
	 * ont.getClientsInterestedInBill, and the position and priority combo boxes are enabled only
	 * for interested clients. Collections.sort reorders the shared clients field in place.
	 */
	protected void refreshClientsTable(final Bill bill) {
		clientsTable.removeAllItems();

		clientsTable.setCaption(bill.getBillNum() + " Clients");

		ArrayList<Client> interestedClients = ont.getClientsInterestedInBill(user, bill);

		Collections.sort(clients);
		System.out.println(clients.size());

		for (final Client client : clients) {
			boolean isInterested = interestedClients.contains(client);
			String clientName = client.getName();
			ont.getClientPosition(client, bill);
			final SortableCheckBox isInterestedCB = new SortableCheckBox();
			final SortableComboBox positionsCB = new SortableComboBox();
			final SortableComboBox priorityCB = new SortableComboBox();

			isInterestedCB.setValue(isInterested);
			// For this group, clients' interest cannot be changed here.
			if (Driver.groupName.equals("DOS")) {
				isInterestedCB.setReadOnly(true);
			}
			isInterestedCB.setImmediate(true);
			isInterestedCB.setData(client.getClientResource());
			isInterestedCB.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					// The previous value is the negation of the new one, so a click that ticks
					// records "false" becoming "true".
					String prevValue = String.valueOf(!isInterestedCB.booleanValue());
					String newValue = String.valueOf(isInterestedCB.booleanValue());
					CheckBox cb = (CheckBox) event.getButton();
					Client client = ont.getClient((Resource) cb.getData());
					// Ticking adds the bill to the account and the client; unticking removes it
					// from the client and, when the clients tab is off, from the account too, and
					// clears that row's position.
					if (cb.booleanValue()) {
						ont.addBillToAccount(user, bill);
						ont.addBillToClient(bill, client);
						positionsCB.setEnabled(true);
						priorityCB.setEnabled(true);
					}
					else {
						ont.removeBillFromClient(bill, client);
						if (!Driver.showClientsTab) {
							ont.removeBillFromAccount(user, bill.getBillResource());
						}
						positionsCB.setValue(null);
						positionsCB.setEnabled(false);
						priorityCB.setEnabled(false);
					}

					ValueChange valueChange = new ValueChange();
					valueChange.setResourceName(ont.getResourceName(client.getClientResource()));
					valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("interestedIn")));
					valueChange.setEncrypted(false);
					valueChange.setPrevValue(prevValue);
					valueChange.setNewValue(newValue);
					valueChange.setChangerResourceName(ont.getResourceName(user.getAccountResource()));
					valueChange.setTime(new Date());
					valueChange.setDescription("Client '" + client.getAbbrev() + "' interest in " + bill.getBillNum());
					// The audit entry is built field by field from resource names, not through
					// addValueChange.
					ont.addValueChangeItem(valueChange);

					// Categories are redrawn because their labels list client abbreviations; the
					// peers table is redrawn only when the auto-assign flag is set.
					refreshCategoriesTable(bill);
					if (Driver.autoAssignUsersToBillsByClientAssignment) {
						refreshPeersTable(bill);
					}
					billsTable.setCurrentPageFirstItemId(bill);

					// For this group, a client with a pairing triggers a full redraw of the
					// clients table, scrolled back to that client.
					if (Driver.groupName.equals("MCA") && ont.hasPairing(client.getAbbrev())) {
						refreshClientsTable(bill);
						clientsTable.setCurrentPageFirstItemId(client);
					}
				}
			});

			positionsCB.setImmediate(true);
			for (String positionOption : ont.getPositionOptionsList()) {
				positionsCB.addItem(positionOption);
			}
			// The stored position is set before the listener is attached, so filling the row does
			// not write it back.
			positionsCB.setValue(ont.getClientPosition(client, bill));

			positionsCB.setData(client);
			if (!isInterested) {
				positionsCB.setEnabled(false);
			}
			positionsCB.addListener(new Property.ValueChangeListener() {
				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					// A null value, including the one set when the interest box is unticked, is
					// ignored. The previous position is read before the write, and an empty
					// selection is logged without being stored.
					if (positionsCB.getValue() == null) {
						return;
					}
					String positionItem = positionsCB.getValue().toString();
					Client client = (Client) positionsCB.getData();
					String prevValue = ont.getClientPosition(client, bill);

					String newValue = positionItem;
					if (positionItem.length() > 0) {
						ont.setClientPosition(client, bill, positionItem);
					}
					ValueChange valueChange = new ValueChange();
					valueChange.setResourceName(ont.getResourceName(client.getClientResource()));
					valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasPosition")));
					valueChange.setEncrypted(false);
					valueChange.setPrevValue(prevValue);
					valueChange.setNewValue(newValue);
					valueChange.setChangerResourceName(ont.getResourceName(user.getAccountResource()));
					valueChange.setTime(new Date());
					valueChange.setDescription("Client '" + client.getAbbrev() + "'  position on " + bill.getBillNum());
					ont.addValueChangeItem(valueChange);
				}
			});
			if (!isInterested) {
				priorityCB.setEnabled(false);
			}
			priorityCB.setWidth("90%");
			for (String option : ont.getPriorityOptions()) {
				priorityCB.addItem(option);
			}
			// As with position, the initial priority is set before the listener exists, so only
			// user changes reach ont.
			priorityCB.setValue(ont.getClientPriorityForBill(client, bill));
			priorityCB.setImmediate(true);

			priorityCB.addListener(new Property.ValueChangeListener() {
				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					// A null value removes the client's priority for this bill; any other value is
					// stored as its string.
					System.out.println(priorityCB.getValue());
					if (priorityCB.getValue() == null) {
						ont.removeClientPriority(client, bill);
					}
					else {
						ont.setClientPriorityForBill(client, bill, priorityCB.getValue().toString());
					}
				}
			});
			// For this group, ont's group name makes the row show the client abbreviation instead
			// of the name.
			if (ont.getGroupName().equals("PPP")) {//use the client abbrev as name
				clientName = client.getAbbrev();
			}
			if (!Driver.showClientsTab) {
				// With the clients tab off, whether a Priority cell is included depends on the
				// columns created in refresh().
				if (clientsTable.getContainerPropertyIds().contains("Priority")) {
					clientsTable.addItem(new Object[] { isInterestedCB, priorityCB, clientName }, client);
				}
				else {
					clientsTable.addItem(new Object[] { isInterestedCB, clientName }, client);
				}
			}
			else {
				// The group list matches the one that added the Priority column in refresh(), so
				// the four-cell row lines up with Related, Priority, Name, Position.
				if (Driver.groupName.equals("Dupont") || Driver.groupName.equals("GCG") || Driver.groupName.equals("Judiciary")
						|| Driver.groupName.equals("SPCG") || Driver.groupName.equals("Weston") || Driver.groupName.equals("CoLoFu")
						|| Driver.groupName.equals("NHMS") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DM")
						|| Driver.groupName.equals("BernShur") || Driver.groupName.equals("DHHS") || Driver.groupName.equals("DAS")) {
					clientsTable.addItem(new Object[] { isInterestedCB, priorityCB, clientName, positionsCB }, client);
				}
				else {//column of client priorities do not apply and are not shown
					clientsTable.addItem(new Object[] { isInterestedCB, clientName, positionsCB }, client);
				}
			}
		}

		if (Driver.showClientsTab) {
			// Every client row is shown; Math.max keeps the divisor at 1 for an empty table,
			// giving a cache rate of 0.
			clientsTable.setPageLength(clientsTable.size());
			clientsTable.setCacheRate(clientsTable.size() / Math.max(1, clientsTable.getPageLength()));
		}
		else {
			// Two rows per page: for example, 7 clients give a cache rate of 7 / 2 = 3.
			clientsTable.setPageLength(2);
			clientsTable.setCacheRate(clientsTable.size() / clientsTable.getPageLength());
		}
		clientsTable.refreshRowCache();
	}
}
