/*
 * Builds a three-column dashboard panel showing upcoming hearings and meetings, open tasks, and
 * tracked bills. All data comes from the ontology client for the current account. refresh()
 * settles the per-table filter flags from Driver settings and the account, then rebuilds the
 * layout. Each table is filled by its own refresh method, and each table's filter combo box resets
 * that table's flags and calls only that method again. The three fill methods share the user,
 * clients and interestMap fields. The group name in Driver decides which columns, filters and cell
 * widgets appear.
 */
package ui;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.AES;
import util.Account;
import util.Alert;
import util.Bill;
import util.BillAction;
import util.BillActor;
import util.BillHearing;
import util.CalendarItem;
import util.Client;
import util.CommitteeMeeting;
import util.FileDownloadResource;
import util.Legislator;
import util.LegislatorTask;
import util.MessageSender;
import util.Sponsor;
import util.Task;

/**
 * A SystemPanel whose content is discarded and rebuilt on every refresh(), so every component
 * field points at the widgets of the latest build.
 */
public class Dashboard extends SystemPanel {



	/**
	 * Item ids in this table are the Bill objects themselves, which lets the selection listener
	 * hand the selected bill straight to Driver.
	 */
	private Table billsTable;

	private Table tasksTable;

	/**
	 * Item ids here are BillHearing objects or committee meeting resources, depending on the row
	 * kind.
	 */
	private Table scheduleTable;

	private Reports reportsPanel;

	/**
	 * Every bill, task, alert and client read or write goes through this interface.
	 */
	private NHOntologyClientInterface ont;

	/**
	 * The account whose bills and tasks are listed. The DRC alert code reassigns it from Driver
	 * while rows are built or edited.
	 */
	private Account user;

	private GridLayout layout;

	/**
	 * Reloaded in refresh() and again in refreshScheduleTable(). Its size picks column ratios and
	 * whether client positions are listed per client.
	 */
	private ArrayList<Client> clients;


	/**
	 * Copied from Driver on each refresh; when true, schedule descriptions end with up to three
	 * sponsor names.
	 */
	private boolean listSponsors;
	/**
	 * Per-table filter flags. Each table's combo box sets at most one flag true for that table and
	 * then refreshes only that table, so the tables can be filtered independently.
	 */
	private boolean onlyAssignedBillsForBillsTable;
	private boolean onlyAssignedBillsForScheduleTable;
	private boolean onlyAssignedTasksForTasksTable;
	private boolean onlyAssignedBillsForTasksTable;
	/**
	 * The priority flags are never reset by refresh(), so a priority choice made in a combo box
	 * survives later refreshes while the other flags are recomputed.
	 */
	private boolean onlyPriorityBillsForTasksTable;

	private boolean onlyPriorityBillsForBillsTable;
	private boolean onlyPriorityBillsForScheduleTable;
	private boolean onlyLeadBillsForBillsTable;
	private boolean onlyLeadBillsForScheduleTable;
	private boolean onlyLeadTasksForTasksTable;
	private boolean onlyLeadBillsForTasksTable;
	/**
	 * Maps a bill's full LSR string to the clients interested in it. It is cleared on refresh and
	 * loaded lazily by whichever table fill needs it first, so one refresh costs one lookup.
	 */
	private HashMap<String,ArrayList<Client>> interestMap;

	private Button scheduleReportButton;

	private Button statusReportButton;


	/**
	 * A user is picked first from the "admin" account when Driver.initLogin is set. A current user
	 * known to Driver then replaces it, so a logged-in session always wins.
	 */
	public Dashboard(NHOntologyClientInterface initOnt) {
		ont = initOnt;
		if(Driver.initLogin){
			user = ont.getUser("admin");
		}
		if(Driver.getInstance()!=null && Driver.getInstance().getCurrentUser()!=null){
			System.out.println("setting user from driver");
			user = Driver.getInstance().getCurrentUser();
		}
		// The first build is skipped when the ontology reports group "PPP" or Driver's group is
		// "HJM"; such panels stay empty until refresh() is called from elsewhere.
		if(!ont.getGroupName().equals("PPP") && !Driver.groupName.equals("HJM")){
			refresh();
		}
	}

	/**
	 * Rebuilds the panel from scratch. It resets the cache, settles the filter flags, clears old
	 * components, then builds the schedule, tasks and bills columns in grid cells 0, 1 and 2,
	 * filling each table as it is created.
	 */
	@Override
	public void refresh() {

		updateCurrentPanelMap();
		// Dropping the cached map forces the next table fill to reload client interests, so
		// changes made since the last build show up.
		interestMap = null;

		System.out.println("only assigned bills in dashboard = "+Driver.onlyAssignedBills );

		// Default flags come from Driver. The account checks below run in order and each later
		// block overwrites the earlier ones.
		listSponsors = Driver.dashboardListSponsors;
		onlyAssignedBillsForBillsTable = Driver.onlyAssignedBills;
		onlyAssignedBillsForScheduleTable = Driver.onlyAssignedBills;
		onlyAssignedTasksForTasksTable = false;
		onlyAssignedBillsForTasksTable = Driver.onlyAssignedBills;

		onlyLeadBillsForBillsTable = Driver.onlyLeadBills;
		onlyLeadBillsForScheduleTable = Driver.onlyLeadBills;
		onlyLeadTasksForTasksTable = Driver.onlyLeadBills;
		onlyLeadBillsForTasksTable = Driver.onlyLeadBills;
		// The "admin" account always starts unfiltered.
		if(user!=null && user.getUsername().equals("admin")){
			onlyAssignedBillsForBillsTable = false;
			onlyAssignedBillsForScheduleTable = false;
			onlyAssignedTasksForTasksTable = false;
			onlyAssignedBillsForTasksTable = false;

			onlyLeadBillsForBillsTable = false;
			onlyLeadBillsForScheduleTable = false;
			onlyLeadTasksForTasksTable = false;
			onlyLeadBillsForTasksTable = false;
		}
		// An account that cannot log in is limited to assigned bills for bills and schedule, but
		// still sees all tasks on those bills.
		if(user!=null && !user.isCanLogin()){
			onlyAssignedBillsForBillsTable = true;
			onlyAssignedBillsForScheduleTable = true;
			onlyAssignedTasksForTasksTable = false;
			onlyAssignedBillsForTasksTable = true;
			
			onlyLeadBillsForBillsTable = false;
			onlyLeadBillsForScheduleTable = false;
			onlyLeadTasksForTasksTable = false;
			onlyLeadBillsForTasksTable = false;
		}
		// In the "DOS" group every account except "dosuser" is limited to assigned bills and
		// assigned tasks. This block comes last, so it overrides the admin and no-login cases.
		if(Driver.groupName.equals("DOS") && !user.getUsername().equals("dosuser")){
			onlyAssignedBillsForBillsTable = true;
			onlyAssignedBillsForScheduleTable = true;
			onlyAssignedTasksForTasksTable = true;
			onlyAssignedBillsForTasksTable = true;
			
			onlyLeadBillsForBillsTable = false;
			onlyLeadBillsForScheduleTable = false;
			onlyLeadTasksForTasksTable = false;
			onlyLeadBillsForTasksTable = false;
		}

		// Clears the previous build so repeated refreshes do not stack layouts.
		removeAllComponents();

		clients = ont.getClients(user);

		setImmediate(true);
		layout = new GridLayout(3,1);
		layout.setSpacing(true);
		layout.setImmediate(true);

		layout.setSizeFull();

		VerticalLayout scheduleLayout = new VerticalLayout();
		scheduleLayout.setSpacing(true);


		HorizontalLayout scheduleTopLayout = new HorizontalLayout();
		scheduleTopLayout.setSpacing(true);

		scheduleTopLayout.setSizeFull();



		// The combo box's starting value mirrors the flags. The checks run in order, so when
		// several flags are true the last one wins: priority, then lead, then assigned.
		final ComboBox scheduleTableFilter = new ComboBox("Filter:");
		scheduleTableFilter.addItem("All Bills");
		scheduleTableFilter.addItem("Assigned Bills");
		scheduleTableFilter.addItem("Lead Bills");
		scheduleTableFilter.addItem("Priority Bills");
		scheduleTableFilter.setValue("All Bills");
		if(onlyAssignedBillsForScheduleTable){
			scheduleTableFilter.setValue("Assigned Bills");
		}
		if(onlyLeadBillsForScheduleTable){
			scheduleTableFilter.setValue("Lead Bills");
		}
		if(onlyPriorityBillsForScheduleTable){
			scheduleTableFilter.setValue("Priority Bills");
		}
		scheduleTableFilter.setImmediate(true);
		// Turns the chosen label into exactly one true flag (or none for "All Bills") and rebuilds
		// only the schedule table.
		scheduleTableFilter.addListener(new ValueChangeListener(){

			@Override
			public void valueChange(ValueChangeEvent event) {
				String value = scheduleTableFilter.getValue().toString();
				if(value.equals("All Bills")){
					onlyAssignedBillsForScheduleTable = false;
					onlyLeadBillsForScheduleTable = false;
					onlyPriorityBillsForScheduleTable = false;
				}
				else if(value.equals("Assigned Bills")){
					onlyAssignedBillsForScheduleTable = true;
					onlyLeadBillsForScheduleTable = false;
					onlyPriorityBillsForScheduleTable = false;
				}
				else if(value.equals("Lead Bills")){
					onlyAssignedBillsForScheduleTable = false;
					onlyLeadBillsForScheduleTable = true;
					onlyPriorityBillsForScheduleTable = false;
				}
				else if(value.equals("Priority Bills")){
					onlyAssignedBillsForScheduleTable = false;
					onlyLeadBillsForScheduleTable = false;
					onlyPriorityBillsForScheduleTable = true;
				}

				refreshScheduleTable();

			}

		});
		scheduleTopLayout.addComponent(scheduleTableFilter);

		scheduleReportButton = new Button("Create Schedule Report"); 
		scheduleReportButton.setImmediate(true);
		// Builds a schedule report for every bill of the "admin" account, from now to three years
		// ahead, in "Excel" form. run() is called directly, so the report is produced on the
		// thread handling the click.
		scheduleReportButton.addListener(new ClickListener(){
			@Override
			public void buttonClick(ClickEvent event) {
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				end.add(Calendar.YEAR, 3);
				Reports panel = new Reports(ont);
				Reports.ScheduleReportThread thread = panel.new ScheduleReportThread(new Driver(),ont.getBillsForAccount(ont.getUser("admin"), true),start.getTime(),end.getTime(),"Excel");
				thread.run();
			}
		});
		scheduleTopLayout.addComponent(scheduleReportButton);


		scheduleLayout.addComponent(scheduleTopLayout);

		scheduleTable = new Table("Schedule");
		scheduleTable.setWidth("30%");
		scheduleTable.setHeight("600px");
		scheduleTable.setPageLength(10);
		// The column set depends on scheduleDateOwnColumn. refreshScheduleTable() must add
		// three-cell or four-cell rows to match it.
		if(Driver.scheduleDateOwnColumn){
			scheduleTable.addContainerProperty("Date", LinkLabel.class, null,"Date",null,"b");
		}
		scheduleTable.addContainerProperty("Description", Label.class, null,"Description",null,"b");
		scheduleTable.addContainerProperty("Place", Label.class, null,"Place",null,"b");
		scheduleTable.addContainerProperty("Bill", Link.class, null,"Bill",null,"b");

		// Each set of expand ratios adds up to 1.0: 0.15 + 0.45 + 0.23 + 0.17 with the date
		// column, or 0.5 + 0.3 + 0.2 without it.
		if(Driver.scheduleDateOwnColumn){
			scheduleTable.setColumnExpandRatio("Date", 0.15f);
			scheduleTable.setColumnExpandRatio("Description", 0.45f);
			scheduleTable.setColumnExpandRatio("Place",0.23f);
			scheduleTable.setColumnExpandRatio("Bill", 0.17f);
		}
		else{
			scheduleTable.setColumnExpandRatio("Description", 0.5f);
			scheduleTable.setColumnExpandRatio("Place",0.3f);
			scheduleTable.setColumnExpandRatio("Bill", 0.2f);
		}

		scheduleTable.setImmediate(true);
		scheduleTable.setSelectable(true);

		// Filling happens before the table is placed in the layout. refreshScheduleTable() needs
		// scheduleTable, clients and the schedule flags already set.
		refreshScheduleTable();

		scheduleLayout.addComponent(scheduleTable);

		layout.addComponent(scheduleLayout,0,0);

		VerticalLayout tasksLayout = new VerticalLayout();
		tasksLayout.setSpacing(true);

		// Same as the schedule filter plus an "Assigned Tasks" choice. The starting value is set
		// in order, so priority beats assigned tasks, which beats lead, which beats assigned
		// bills.
		final ComboBox tasksTableFilter = new ComboBox("Filter:");
		tasksTableFilter.addItem("All Bills");
		tasksTableFilter.addItem("Assigned Bills");
		tasksTableFilter.addItem("Lead Bills");
		tasksTableFilter.addItem("Priority Bills");
		tasksTableFilter.addItem("Assigned Tasks");
		tasksTableFilter.setValue("All Bills");
		if(onlyAssignedBillsForTasksTable){
			tasksTableFilter.setValue("Assigned Bills");
		}
		if(onlyLeadBillsForTasksTable){
			tasksTableFilter.setValue("Lead Bills");
		}
		if(onlyAssignedTasksForTasksTable){
			tasksTableFilter.setValue("Assigned Tasks");
		}
		if(onlyPriorityBillsForTasksTable){
			tasksTableFilter.setValue("Priority Bills");
		}
		tasksTableFilter.setImmediate(true);
		// Like the schedule filter, but "Assigned Tasks" filters rows by task assignment rather
		// than by bill.
		tasksTableFilter.addListener(new ValueChangeListener(){

			@Override
			public void valueChange(ValueChangeEvent event) {
				String value = tasksTableFilter.getValue().toString();
				System.out.println("refresh tasks table for:" + value);
				if(value.equals("All Bills")){
					onlyAssignedBillsForTasksTable = false;
					onlyLeadBillsForTasksTable = false;
					onlyAssignedTasksForTasksTable = false;
					onlyPriorityBillsForTasksTable = false;
				}
				else if(value.equals("Assigned Bills")){
					onlyAssignedBillsForTasksTable = true;
					onlyLeadBillsForTasksTable = false;
					onlyAssignedTasksForTasksTable = false;
					onlyPriorityBillsForTasksTable = false;
				}
				else if(value.equals("Lead Bills")){
					onlyAssignedBillsForTasksTable = false;
					onlyLeadBillsForTasksTable = true;
					onlyAssignedTasksForTasksTable = false;
					onlyPriorityBillsForTasksTable = false;
				}
				else if(value.equals("Assigned Tasks")){
					onlyAssignedBillsForTasksTable = false;
					onlyLeadBillsForTasksTable = false;
					onlyAssignedTasksForTasksTable = true;
					onlyPriorityBillsForTasksTable = false;
				}
				else if(value.equals("Priority Bills")){
					onlyAssignedBillsForTasksTable = false;
					onlyLeadBillsForTasksTable = false;
					onlyAssignedTasksForTasksTable = false;
					onlyPriorityBillsForTasksTable = true;
				}
				System.out.println(onlyAssignedBillsForTasksTable);
				System.out.println(onlyLeadBillsForTasksTable);
				System.out.println(onlyAssignedTasksForTasksTable);
				refreshTasksTable();

			}

		});
		// The DRC and ACLU groups never see the task filter or table. The table is still built
		// and, for ACLU, still filled.
		if(!Driver.groupName.equals("DRC") && !Driver.groupName.equals("ACLU")){
			tasksLayout.addComponent(tasksTableFilter);
		}
		tasksTable = new Table("My Tasks");
		tasksTable.setSelectable(false);
		tasksTable.setImmediate(true);
		tasksTable.setWidth("30%");
		tasksTable.setHeight("600px");
		tasksTable.setPageLength(10);
		// Column order here is the cell order refreshTasksTable() uses in addItem: checkbox,
		// description label, due text, others text.
		tasksTable.addContainerProperty("Completed", CheckBox.class, null,"Done",null,"b");
		tasksTable.addContainerProperty("Description", Label.class, null,"Description",null,"b");
		tasksTable.addContainerProperty("DueDate", String.class, null,"Due",null,"b");
		tasksTable.addContainerProperty("Others",String.class, null,"Others",null,"b");

		tasksTable.setColumnExpandRatio("Description", 0.4f);
		tasksTable.setColumnExpandRatio("Completed", 0.13f);
		tasksTable.setColumnExpandRatio("DueDate",0.15f);
		tasksTable.setColumnExpandRatio("Others", 0.27f);

		refreshTasksTable();	
		if(!Driver.groupName.equals("DRC") && !Driver.groupName.equals("ACLU")){
			tasksLayout.addComponent(tasksTable);
		}
		layout.addComponent(tasksLayout,1,0);

		VerticalLayout billsLayout = new VerticalLayout();
		billsLayout.setSpacing(true);

		final ComboBox billsTableFilter = new ComboBox("Filter:");
		billsTableFilter.addItem("All Bills");
		billsTableFilter.addItem("Assigned Bills");
		billsTableFilter.addItem("Lead Bills");
		billsTableFilter.addItem("Priority Bills");
		billsTableFilter.setValue("All Bills");
		if(onlyAssignedBillsForBillsTable){
			billsTableFilter.setValue("Assigned Bills");
		}
		if(onlyLeadBillsForBillsTable){
			billsTableFilter.setValue("Lead Bills");
		}
		if(onlyPriorityBillsForBillsTable){
			billsTableFilter.setValue("Priority Bills");
		}
		billsTableFilter.setImmediate(true);
		billsTableFilter.addListener(new ValueChangeListener(){

			@Override
			public void valueChange(ValueChangeEvent event) {
				String value = billsTableFilter.getValue().toString();
				if(value.equals("All Bills")){
					onlyAssignedBillsForBillsTable = false;
					onlyLeadBillsForBillsTable = false;
					onlyPriorityBillsForBillsTable = false;
				}
				else if(value.equals("Assigned Bills")){
					onlyAssignedBillsForBillsTable = true;
					onlyLeadBillsForBillsTable = false;
					onlyPriorityBillsForBillsTable = false;
				}
				else if(value.equals("Lead Bills")){
					onlyAssignedBillsForBillsTable = false;
					onlyLeadBillsForBillsTable = true;
					onlyPriorityBillsForBillsTable = false;
				}
				else if(value.equals("Priority Bills")){
					onlyAssignedBillsForBillsTable = false;
					onlyLeadBillsForBillsTable = false;
					onlyPriorityBillsForBillsTable = true;
				}
				refreshBillsTable();

			}
		});

		HorizontalLayout billsTopLayout = new HorizontalLayout();
		billsTopLayout.setSpacing(true);
		billsTopLayout.setSizeFull();
		billsTopLayout.addComponent(billsTableFilter);

		statusReportButton =  new Button("Create Status Report"); 
		statusReportButton.setImmediate(true);
		// Builds a status report for the first client of the "admin" account, so that account
		// needs at least one client. As with the schedule report, run() executes on the clicking
		// thread.
		statusReportButton.addListener(new ClickListener(){
			@Override
			public void buttonClick(ClickEvent event) {
				Reports panel = new Reports(ont);
				Reports.StatusReportThread thread = panel.new StatusReportThread(Driver.getInstance(),ont.getClients(ont.getUser("admin")).get(0),null,true);
				thread.run();


			}
		});
		billsTopLayout.addComponent(statusReportButton);

		billsLayout.addComponent(billsTopLayout);
		billsTable = new Table("Bills");
		billsTable.setSelectable(true);
		billsTable.setImmediate(true);
		billsTable.setWidth("30%");
		billsTable.setHeight("600px");
		billsTable.setPageLength(10);
		// Columns are added in a fixed order. Every addItem in refreshBillsTable() must pass cells
		// in the same order for the active group: Bill #, Title, then Clients or the two note
		// areas when present, then Status, then Alerts for DRC.
		billsTable.addContainerProperty("Bill #", LinkLabel.class, null,"Bill #",null,"b");
		billsTable.addContainerProperty("Title", String.class, null,"Title",null,"b");
		if(Driver.showClientsTab && !Driver.groupName.equals("DRC") && !Driver.groupName.equals("ACLU")){
			billsTable.addContainerProperty("Clients", String.class, null,"Clients",null,"b");
		}
		if(Driver.groupName.equals("ACLU")){
			billsTable.addContainerProperty("Bill Note", RichTextArea.class, null,"Bill Note",null,"b");
			billsTable.addContainerProperty("Process Note", RichTextArea.class, null,"Process Note",null,"b");
		}
		billsTable.addContainerProperty("Status",String.class, null,"Status",null,"b");

		billsTable.setColumnExpandRatio("Bill #", 0.2f);
		// Publishes the selected bill to Driver.currentBill; with no selection the value is null.
		billsTable.addListener(new ValueChangeListener(){

			@Override
			public void valueChange(ValueChangeEvent event) {
				Driver.currentBill = (Bill)billsTable.getValue();

			}

		});

		// With exactly one client, the Clients ratio is left out and Title gets the extra width
		// (0.35 instead of 0.27).
		if(clients.size()!=1){
			billsTable.setColumnExpandRatio("Title", 0.27f);
			billsTable.setColumnExpandRatio("Clients", 0.18f);	
		}
		else{
			billsTable.setColumnExpandRatio("Title", 0.35f);
		}
		billsTable.setColumnExpandRatio("Status",0.4f);



		// DRC adds an Alerts column of multi-select boxes at the end and spreads the widths evenly
		// as 0.2, 0.3, 0.3, 0.2.
		if(Driver.groupName.equals("DRC")){
			billsTable.addContainerProperty("Alerts", MultiSelectComboBox.class, null,"Alerts",null,"b");
			billsTable.setColumnExpandRatio("Bill #", 0.2f);
			billsTable.setColumnExpandRatio("Title", 0.3f);
			billsTable.setColumnExpandRatio("Status", 0.3f);
			billsTable.setColumnExpandRatio("Alerts", 0.2f);
		}

		if(Driver.groupName.equals("ACLU")){
			billsTable.setColumnExpandRatio("Bill #", 0.1f);
			billsTable.setColumnExpandRatio("Title", 0.2f);
			billsTable.setColumnExpandRatio("Status", 0.2f);
			billsTable.setColumnExpandRatio("Bill Note", 0.25f);
			billsTable.setColumnExpandRatio("Process Note", 0.25f);
		}

		billsLayout.addComponent(billsTable);

		refreshBillsTable();

		layout.addComponent(billsLayout,2,0);

		// For DRC and ACLU the grid gives the wide bills column 0.55 and squeezes the tasks
		// column, since those groups show no tasks.
		if(Driver.groupName.equals("DRC")){
			layout.setColumnExpandRatio(0, 0.35f);
			layout.setColumnExpandRatio(1, 0.1f);
			layout.setColumnExpandRatio(2, 0.55f);
		}
		if(Driver.groupName.equals("ACLU")){
			layout.setColumnExpandRatio(0, 0.35f);
			layout.setColumnExpandRatio(1, 0.05f);
			layout.setColumnExpandRatio(2, 0.55f);
		}

		// Full size is applied only after the fixed widths and heights above, so it is the final
		// setting.
		billsTable.setSizeFull();
		scheduleTable.setSizeFull();
		tasksTable.setSizeFull();

		// The grid is attached last, after all three tables have been filled.
		addComponent(layout);

	}

	/**
	 * Chooses the bill list from the priority or assigned flag, or else all bills for the account.
	 * Bills are sorted and filtered by assignment, lead and withdrawal, and one row is added per
	 * bill with cells built for the active group.
	 */
	private void refreshBillsTable(){
		billsTable.removeAllItems();

		long start = System.currentTimeMillis();
		ArrayList<Bill> bills = new ArrayList<Bill>();
		// The lead flag has no list of its own here; lead filtering happens per bill in the loop.
		if(onlyPriorityBillsForBillsTable){
			bills = ont.getPriorityBillsForAccount(user);
		}
		else if(onlyAssignedBillsForBillsTable){
			bills = ont.getAssignedBills(user);
		}
		else{
			bills = ont.getBillsForAccount(user);
		}
		System.out.println("got dashboard bills in:" + (System.currentTimeMillis() - start));
		// A sorting failure is printed and the bills are shown in the order received.
		try{
			Collections.sort(bills);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("refreshing bills with just assigned bills set to:" + onlyAssignedBillsForBillsTable);

		System.out.println("dashboard bills:" + bills.size());
		System.out.println("dashboard bills:" + onlyPriorityBillsForBillsTable);
		System.out.println("dashboard bills:" + onlyAssignedBillsForBillsTable);
		System.out.println("dashboard bills:" + onlyLeadBillsForBillsTable);
		if(interestMap == null){
			interestMap = ont.getInterestedClientsMap();
		}

		// A local client list is used for the "Clients" text, so only interested clients that the
		// current account also has are named.
		ArrayList<Client> clients = ont.getClients(user);
		for(Bill bill: bills){

			// Each filter that is on costs one ontology query per bill; when both assigned and
			// lead are on, a bill must pass both.
			if(onlyAssignedBillsForBillsTable){
				if(!ont.isBillAssignedToAccount(bill, user)){
					System.out.println(bill.getBillNum() + " not assigned to " + user.getUsername() + " - skipping");
					continue;
				}
			}
			if(onlyLeadBillsForBillsTable){
				if(!ont.isLeadOnBill(bill, user)){
					System.out.println(bill.getBillNum() + " not lead on " + user.getUsername() + " - skipping");
					continue;
				}
			}
			if(bill.isWithdrawn()){
				continue;
			}


			// Display number: "* " marks priority, and a crossfiled number longer than three
			// characters is appended. For example, priority bill HB 1 crossfiled as SB 22 shows as
			// "* HB 1 (SB 22)".
			String billNum = bill.getBillNum();
			if(bill.isPriority()){
				billNum = "* " + billNum;
			}
			if(bill.getCrossfiledBillNum()!=null && bill.getCrossfiledBillNum().length()>3){
				billNum = billNum + " (" + bill.getCrossfiledBillNum() + ")";
			}



			String title = bill.getTitle();
			String clientsText = "";
			ArrayList<Client> interestedClients = interestMap.get(bill.getFullLSR());
			// When fixBill yields a different full LSR, the lookup retries with every "2014-" in
			// the key replaced by "2013-". That result replaces the first one, even if it is null.
			if(!bill.getFullLSR().equals(ont.fixBill(bill).getFullLSR())){
				String key = bill.getFullLSR().replace("2014-", "2013-");
				interestedClients = interestMap.get(key);
			}

			if(interestedClients == null){
				interestedClients = new ArrayList<Client>();
			}
			// Joins the abbreviations of interested clients the account has, then drops the
			// trailing ", ". For example, clients A and B give "A, B, " and then "A, B". An empty
			// text is left as it is.
			for(Client client: interestedClients){
				if(clients.contains(client)){
					clientsText += client.getAbbrev() + ", ";
				}
			}
			if(clientsText.length()>2){
				clientsText = clientsText.substring(0,clientsText.length()-2);
			}


			BillAction currentAction = bill.getCurrentStatus();
			String status = "";

			// Status reads body, description and date, and adds the due and floor dates of the
			// chamber named by the body. For example, "House: Hearing (date).  Due: date". A bill
			// with no current action gets an empty status.
			if(currentAction!=null){
				status = currentAction.getBody()+ ": " + currentAction.getDescription() + " (" + NHOntologyClientInterface.getDateText(currentAction.getCalendarDate()) + ")";
				
				if(currentAction.getBody().equals("House")){
					if(bill.getHouseDueDate()!=null){
						
						status += ".  Due: " + NHOntologyClientInterface.getDateText(bill.getHouseDueDate());
					}
					if(bill.getHouseFloorDate()!=null){
						
						status += ".  Floor Date: " + NHOntologyClientInterface.getDateText(bill.getHouseFloorDate());
					}
				}
				if(currentAction.getBody().equals("Senate")){
					if(bill.getSenateDueDate()!=null){
						
						status += ".  Due: " + NHOntologyClientInterface.getDateText(bill.getSenateDueDate());
					}
					if(bill.getSenateFloorDate()!=null){
						
						status += ".  Floor Date: " + NHOntologyClientInterface.getDateText(bill.getSenateFloorDate());
					}
				}
				System.out.println("status is:" + status + "\t" + currentAction.getBody().equals("Senate") + "\t" + currentAction.getBody().equals("House"));
			}
			else{
				System.out.println("issue with bill:" + bill.getBillNum());
			}

			Link link =  new Link(billNum,new ExternalResource(NHOntologyClientInterface.getURLForBill(bill)));
			link.setTargetName("_blank");
			link.setDescription(bill.getFullLSR() + "|" + ont.getPropertyStringValues(bill.getBillResource(), "hasSession") + "\n" + bill.getSession());
			// ACLU keeps the LinkLabel built from the bill. Other groups get one that links to the
			// bill URL with the display number as text.
			LinkLabel linkLabel = new LinkLabel(bill);
			if(!Driver.groupName.equals("ACLU")){
				linkLabel = new LinkLabel(NHOntologyClientInterface.getURLForBill(bill),billNum);
			}

			linkLabel.setNewWindow(true);


			// For DRC the Alerts box starts with the alert events that are on and list the current
			// user as a recipient.
			if(Driver.groupName.equals("DRC")){
				ArrayList<String> options = Alert.getAlertOptions();
				ArrayList<Alert> currAlerts = ont.getAlertsForBill(bill);

				ArrayList<String> currAlertEvents = new ArrayList<String>();
				ArrayList<String> selections = new ArrayList<String>();
				// Overwrites the field user with Driver's current user, so later rows and the
				// other tables use that account.
				user = Driver.getInstance().getCurrentUser();
				for(Alert currAlert: currAlerts){
					if(currAlert.isOn() && currAlert.getAdvocateRecipients().contains(user)){
						selections.add(currAlert.getEvent());
						currAlertEvents.add(currAlert.getEvent());
					}
				}

				final MultiSelectComboBox alertsCB = new MultiSelectComboBox(options,  " Alerts",selections);
				// The final copy lets the listener, which outlives this loop pass, act on this
				// row's bill.
				final Bill bill2 = bill;
				if(Driver.groupName.equals("DRC")){
					alertsCB.setWidth("90%");
					alertsCB.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
					alertsCB.setImmediate(true);
					System.out.println("adding alerts listener");
					// The listener reloads the bill's alerts and rebuilds the user's current
					// selections before comparing, so changes made elsewhere since the row was
					// drawn are taken into account.
					alertsCB.addListener(new ValueChangeListener(){

						@Override
						public void valueChange(ValueChangeEvent event) {
							ArrayList<String> options = Alert.getAlertOptions();
							ArrayList<Alert> currAlerts = ont.getAlertsForBill(bill2);

							ArrayList<String> currAlertEvents = new ArrayList<String>();
							ArrayList<String> selections = new ArrayList<String>();

							user = Driver.getInstance().getCurrentUser();
							if(currAlerts == null){
								currAlerts = new ArrayList<Alert>();
							}
							for(Alert currAlert: currAlerts){
								if(currAlert.isOn() && currAlert.getAdvocateRecipients().contains(user)){
									selections.add(currAlert.getEvent());
									currAlertEvents.add(currAlert.getEvent());
								}
							}

							ArrayList<String> selectedAlerts = alertsCB.getSelectedItems();
							ArrayList<Account> peers = ont.getPeerAccounts(Driver.getInstance().getCurrentUser());

							// Each alert option is compared with the box's selection. Newly ticked
							// options are switched on for the user, and unticked ones the user had
							// are removed. Options that did not change are left alone.
							for(String alert: Alert.getAlertOptions()){
								boolean alreadyAssigned = currAlertEvents.contains(alert);
								Alert focusAlert = ont.getAlert(user, bill2, alert);

								//crossfiling
								String cfNum = bill2.getCrossfiledBillNum();

								// A crossfile counts here when its number has more than one
								// character, and its alert is fetched only when
								// Driver.transferAlertsToCrossfile is on.
								boolean hasCF = cfNum!=null && cfNum.length()>1;
								Alert cfAlert = null;
								if(Driver.transferAlertsToCrossfile && hasCF){
									cfAlert = ont.getAlert(user, ont.getBill(bill2.getState(), cfNum, bill2.getSession()), alert);
								}

								// Enabling sets isOn and shouldEmail and adds the user as a
								// recipient. The same is mirrored to the crossfile's alert when
								// one was found, and a value change from old to new recipients is
								// logged.
								if(!alreadyAssigned && selectedAlerts.contains(alert)){

									ont.setDataPropertyValue(focusAlert.getAlertResource(), "isOn", "true");
									ont.setDataPropertyValue(focusAlert.getAlertResource(), "shouldEmail", "true");	
									ont.addRecipientAccountToAlert(user, focusAlert);
									if(Driver.transferAlertsToCrossfile && hasCF && cfAlert!=null){
										ont.setDataPropertyValue(cfAlert.getAlertResource(), "isOn", "true");
										ont.setDataPropertyValue(cfAlert.getAlertResource(), "shouldEmail", "true");	
										ont.addRecipientAccountToAlert(user, cfAlert);
									}
									currAlertEvents.add(focusAlert.getEvent());

									// A shallow copy of the recipient list builds the "after"
									// value for the log, so the alert's own list is not touched.
									ArrayList<Account> list = (ArrayList<Account>) focusAlert.getAdvocateRecipients().clone();
									list.add(user);
									ont.addValueChange(focusAlert.getAlertResource(), "alerts", false, focusAlert.getAdvocateRecipients().toString(), list.toString(), Driver.getInstance().getCurrentUser(), "Add " + user.getFullName() + " to " + focusAlert.getEvent() + " alert for " + bill2.getBillNum(), false, false);

								}
								// Removing the user also switches the alert off once no recipients
								// remain in the copied list. The crossfile's alert is not changed
								// on removal.
								if(alreadyAssigned && !selectedAlerts.contains(alert)){
									ont.removeAccountFromAlert(user, focusAlert);

									ArrayList<Account> list = (ArrayList<Account>) focusAlert.getAdvocateRecipients().clone();
									list.remove(user);
									if(list.size()==0){
										ont.setDataPropertyValue(focusAlert.getAlertResource(), "isOn", "false");
									}
									ont.addValueChange(focusAlert.getAlertResource(), "alerts", false, focusAlert.getAdvocateRecipients().toString(), list.toString(), Driver.getInstance().getCurrentUser(), "Remove " + user.getFullName() + " from " + focusAlert.getEvent() + " alert for " + bill2.getBillNum(), false, false);
								}

							}
						}

					});
				}


				// Four cells in DRC column order: Bill #, Title, Status, Alerts.
				billsTable.addItem(new Object[]{linkLabel,title,status,alertsCB}, bill);

			}
			else if(Driver.groupName.equals("ACLU")){
				// ACLU shows the bill's "Bill Note" and "Process Note" field values in read-only
				// rich text areas. A missing value becomes an empty string.
				HashMap<String,String> notes = ont.getFieldValueMapForBill(bill);
				RichTextArea billNoteTA = new RichTextArea();
				String billNote = notes.get("Bill Note");
				if(billNote==null){
					billNote = "";
				}
				billNoteTA.setValue(billNote);
				billNoteTA.setWidth("95%");
				billNoteTA.setReadOnly(true);

				RichTextArea processNoteTA = new RichTextArea();
				String processNote = notes.get("Process Note");
				if(processNote==null){
					processNote = "";
				}
				processNoteTA.setValue(processNote);
				processNoteTA.setWidth("95%");
				processNoteTA.setReadOnly(true);



				// Five cells in ACLU column order: Bill #, Title, Bill Note, Process Note, Status.
				billsTable.addItem(new Object[]{linkLabel,title,billNoteTA, processNoteTA,status}, bill);

			}
			else if(Driver.showClientsTab){
				// Four cells: Bill #, Title, Clients, Status. This matches the Clients column
				// added when showClientsTab is on and the group is neither DRC nor ACLU.
				billsTable.addItem(new Object[]{linkLabel,title,clientsText,status}, bill);

			}
			else{
				billsTable.addItem(new Object[]{linkLabel,title,status}, bill);

			}






		}

		// Makes the table redraw rows from the items just added.
		billsTable.refreshRowCache();

		long end = System.currentTimeMillis();
		// Elapsed time is logged in whole seconds through integer division, so loads under one
		// second print 0.
		System.out.println("loaded dashboard bills in:" + (end-start)/1000);

	}


	/**
	 * Lists open tasks and legislator meetings grouped by bill. First it collects the distinct
	 * bills behind all tasks and meetings, sorts them and filters them by bill flags. Then it
	 * re-queries tasks and meetings per bill, so rows come out in bill order.
	 */
	private void refreshTasksTable(){
		long start = System.currentTimeMillis();
		// DRC never shows tasks, so the table is left untouched.
		if(Driver.groupName.equals("DRC")){
			return;
		}
		System.out.println("refreshing TASKS with just assigned bills set to:" + onlyAssignedBillsForTasksTable + "\t" + onlyAssignedTasksForTasksTable);
		tasksTable.removeAllItems();

		System.out.println("refreshing tasks table " + tasksTable.size());


		// Integer row ids let several rows share a bill or description without clashing.
		int index = 0;
		// Both are fixed at false, so the "~" tests ignore onlyUsers and the meeting row test
		// below always admits the row.
		boolean onlyUsers = false;
		boolean includeOrphans = false;



		ArrayList<Task> tasks = ont.getTasks(user);
		ArrayList<LegislatorTask> meetings = ont.getLegislatorTasks(user);



		ArrayList<Bill> relevantBills = new ArrayList<Bill>();

		// Builds a list of distinct bills from the bill resource of every task and meeting.
		// contains() relies on Bill equality to skip repeats.
		for(Task task: tasks){
			Bill bill = ont.getBill(task.getBillResource());
			if(!relevantBills.contains(bill)){
				relevantBills.add(bill);
			}
		}

		for(LegislatorTask task: meetings){
			Bill bill = ont.getBill(task.getBillResource());
			if(!relevantBills.contains(bill)){
				relevantBills.add(bill);
			}
		}


		Collections.sort(relevantBills);
		for(Bill bill: relevantBills){

			if(onlyAssignedBillsForTasksTable){
				if(!ont.isBillAssignedToAccount(bill, user)){
					continue;
				}
			}
			if(onlyLeadBillsForTasksTable){
				if(!ont.isLeadOnBill(bill, user)){
					continue;
				}
			}
			if(onlyPriorityBillsForTasksTable){
				if(!bill.isPriority()){
					continue;
				}
			}

			// Re-queries this bill's tasks, replacing the earlier list that was used only to find
			// bills.
			tasks = ont.getTasks(user,bill);
			for(final Task task:tasks){
				// Under "Assigned Tasks", a task is kept if it is assigned to the user or to
				// nobody; tasks assigned only to others are dropped.
				if(onlyAssignedTasksForTasksTable){
					if(!task.getAssignedPeople().contains(user) && task.getAssignedPeople().size()!=0){
						continue;
					}
				}

				// Completed tasks are never listed, so a box ticked now stays on screen until the
				// next refresh.
				if(task.isCompleted()){
					continue;
				}


				final CheckBox cb = new CheckBox();
				cb.setData(task);
				cb.setImmediate(true);
				// Writes the new tick state as the string "true" or "false" to isTaskCompleted.
				// When Driver.taskCompletionNotification is on, it emails the assigned people with
				// the bill, task, decrypted note and the user's name, using a subject that says
				// whether the task was completed or not.
				cb.addListener(new ClickListener(){

					@Override
					public void buttonClick(ClickEvent event) {
						final Task taskItem = (Task) cb.getData();
						ont.setDataPropertyValue(taskItem.getTaskResource(), "isTaskCompleted", String.valueOf(cb.booleanValue()));

						if(Driver.taskCompletionNotification){
							ArrayList<Account> recipients = taskItem.getAssignedPeople();
							Account doer = user;
							Bill bill = ont.getBill(taskItem.getBillResource());

							if(cb.booleanValue()){
								String subject = bill.getBillNum() + " Task Completed";
								String body = "";
								body += "Bill:" + bill.getBillNum() + "\t" + bill.getTitle() + "\n";
								body += "Task:" + taskItem.getDescription() + "\n";
								body += "Note:" + AES.decrypt(taskItem.getNote()) + "\n";
								body += "By:" + doer.getFullName();
								MessageSender.sendEmail(recipients,subject,body,null);
							}
							else{
								String subject = bill.getBillNum() + " Task NOT Completed";
								String body = "";
								body += "Bill:" + bill.getBillNum() + "\t" + bill.getTitle() + "\n";
								body += "Task:" + taskItem.getDescription() + "\n";
								body += "Note:" + AES.decrypt(taskItem.getNote()) + "\n";
								body += "By:" + doer.getFullName();
								MessageSender.sendEmail(recipients,subject,body,null);
							}
						}

					}

				});


				// A leading "~" marks a task assigned to someone else; unassigned tasks and the
				// user's own get no mark.
				String descText = bill.getBillNum() + ": " + task.getDescription();
				if(!task.getAssignedPeople().contains(user) && !onlyUsers && task.getAssignedPeople().size()!=0){
					descText = "~" + descText;
				}
				Label desc = new Label(descText);
				desc.setReadOnly(true);
				desc.setImmediate(true);
				desc.setDescription(bill.getTitle());

				String dueDate = NHOntologyClientInterface.getDateText(task.getDueDate());
				System.out.println(descText + "\tdue date:" + task.getDueDate() + "\t" + dueDate);

				// Others lists the first names of other assignees joined by ", ". It shows "None"
				// when the user is the only assignee and "Unassigned" when nobody is. For example,
				// assignees user, Ann and Bo give "Ann, Bo".
				String others = "";
				for(Account acct: task.getAssignedPeople()){
					if(!acct.equals(user)){
						others += acct.getFirstName() + ", ";
					}
				}
				if(others.length()>2){
					others = others.substring(0, others.length()-2);
				}
				else if(task.getAssignedPeople().size()==1  && task.getAssignedPeople().contains(user)){
					others = "None";
				}
				else if(task.getAssignedPeople().size()==0){
					others = "Unassigned";
				}

				tasksTable.addItem(new Object[]{cb,desc,dueDate,others}, index++);

			}
			// Meetings go after this bill's tasks. Those not marked to engage are skipped, and
			// unlike task rows, unassigned meetings are also dropped under "Assigned Tasks".
			meetings = ont.getLegislatorTasksForBill(user, bill);
			for(LegislatorTask task:meetings){
				if(task.isCompleted()){
					continue;
				}

				if(!task.isShouldEngage()){
					continue;
				}
				if(onlyAssignedTasksForTasksTable && !task.getAssignedPeople().contains(user)){
					continue;
				}


				final CheckBox cb = new CheckBox();
				cb.setData(task);
				cb.setImmediate(true);
				// Ticking stores the state under the meeting's isCompleted property; no email is
				// sent for meetings.
				cb.addListener(new ClickListener(){

					@Override
					public void buttonClick(ClickEvent event) {
						LegislatorTask task = (LegislatorTask) cb.getData();
						ont.setDataPropertyValue(task.getLegTaskResource(), "isCompleted", String.valueOf(cb.booleanValue()));
					}

				});

				Legislator leg = ont.getLegislator(task.getLegResource());
				String name = leg.getFullName();


				String descText = bill.getBillNum() + " Meeting: " + name;
				if(!task.getAssignedPeople().contains(user) && !onlyUsers && task.getAssignedPeople().size()!=0){
					descText = "~" + descText;
				}
				Label desc = new Label(descText);
				desc.setReadOnly(true);
				desc.setImmediate(true);
				desc.setDescription(bill.getTitle());

				// Meetings have no due date, so the Due cell stays empty.
				String dueDate = "";

				String others = "";
				// Same others rule as for tasks but with full names.
				for(Account acct: task.getAssignedPeople()){
					if(!acct.equals(user)){
						others += acct.getFullName() + ", ";
					}
				}
				if(others.length()>2){
					others = others.substring(0, others.length()-2);
				}
				else if(task.getAssignedPeople().size()==1  && task.getAssignedPeople().contains(user)){
					others = "None";
				}
				else if(task.getAssignedPeople().size()==0){
					others = "Unassigned";
				}

				if((onlyUsers && task.getAssignedPeople().contains(user)) || !onlyUsers || (task.getAssignedPeople().size()==0 && includeOrphans)){
					tasksTable.addItem(new Object[]{cb,desc,dueDate,others}, index++);

				}

			}
		}






		// Redraws the table and both layouts so the rebuilt rows and changed row count appear.
		tasksTable.refreshRowCache();
		layout.requestRepaintAll();
		requestRepaintAll();
		long end = System.currentTimeMillis();
		System.out.println("loaded dashboard tasks in:" + (end-start)/1000);

	}
	/**
	 * Fills the schedule with upcoming hearings and committee meetings grouped by date. Hearings
	 * come from the filtered bill list, and the flags also choose between advocate and firm
	 * sources inside getHearingsMap. Rows are added date by date in calendar order and, within a
	 * date, in sorted item order.
	 */
	private void refreshScheduleTable(){
		long start = System.currentTimeMillis();

		System.out.println("refreshing SCHEDULE with just assigned bills set to:" + onlyAssignedBillsForScheduleTable);
		scheduleTable.removeAllItems();

		ArrayList<Bill> bills = new ArrayList<Bill>();
		// Unlike the bills table, the lead filter here picks its own bill list from the ontology.
		if(onlyPriorityBillsForScheduleTable){
			bills = ont.getPriorityBillsForAccount(user);
		}
		else if(onlyAssignedBillsForScheduleTable){
			bills = ont.getAssignedBills(user);
		}
		else if(onlyLeadBillsForScheduleTable){
			bills = ont.getLeadBillsForAccount(user);
		}
		else{
			bills = ont.getBillsForAccount(user);
		}
		System.out.println("need to update?");
		HashMap<String,ArrayList<CalendarItem>> map = getHearingsMap(bills);
		// The caption shows the number of distinct dates, and the tooltip holds the whole
		// date-to-items map as text.
		scheduleTable.setCaption("# dates:" + map.size());
		scheduleTable.setDescription(map.toString());
		ArrayList<String> keys = getOrderedHearingDates(map);

		// Reloads clients, since this method also runs on its own from the filter box.
		clients = ont.getClients(user);

		if(interestMap == null){
			interestMap = ont.getInterestedClientsMap();
		}

		// Nothing is ever put into this map, so every position lookup below falls through to
		// ont.getClientPosition.
		HashMap<Bill,HashMap<Client,String>> positionMap = new HashMap<Bill,HashMap<Client,String>>();


		for(String hearingDateText: keys){
			String currHeading = "";
			System.out.println("process date:" + hearingDateText);
			ArrayList<CalendarItem> items = map.get(hearingDateText);
			if(items==null){
				continue;
			}
			ArrayList<CalendarItem> modList = new ArrayList<CalendarItem>();
			// Each hearing is switched to time-only sorting before the duplicate check and sort. A
			// hearing already in the list by equals is dropped, while other items are always kept.
			for(CalendarItem item: items){

				if(item instanceof BillHearing){
					BillHearing h = (BillHearing) item;
					h.setSortJustByTime(true);
					if(!modList.contains(h)){
						modList.add(h);
					}
				}
				else{
					modList.add(item);
				}
			}

			items = modList;
			Collections.sort(items);
			for(int h_i = 0; h_i<items.size(); h_i++){
				CalendarItem item = items.get(h_i);

				if(Driver.testMode){
					System.out.println("list item:" + item.getClass() + "\n" + item);
				}
				// The button carries the event's private iCal file. The same file also feeds the
				// date LinkLabel, so the date cell gets the download target.
				Button downloadButton = new Button("Download");
				downloadButton.setStyleName("link");
				downloadButton.setData(NHOntologyClientInterface.getPrivateICalFileForEvent(item));
				downloadButton.addListener(new ClickListener(){

					@Override
					public void buttonClick(ClickEvent event) {
						Button button = event.getButton();
						File d = (File) button.getData();
						System.out.println("download " + d.getPath());
						FileDownloadResource fdr = new FileDownloadResource(d,Driver.getInstance());
						getWindow().open(fdr, "_blank");
					}

				});


				if(item instanceof BillHearing){
					BillHearing hearing = (BillHearing) item;

					// Hearings without a study commission are bill hearings. Their description is
					// HTML lines of hearing text, bill title, then client positions, witnesses and
					// sponsors as enabled.
					if(hearing.getStatStudyComm()==null){
						Bill bill = hearing.getBill();
						System.out.println("processing hearing:\t" + bill.getBillNum() + "\t" + hearing + "\t" + hearing.getLocation() + "\t|" + hearing.getDescription() + "|");
						String desc = "";
						// Labels here use raw content mode, so every piece of outside text goes
						// through escapeHtml before it joins the markup.
						desc += escapeHtml(hearing.getDescription(true)) + "<br>";

						desc += escapeHtml(bill.getTitle()) + "<br>";

						// Same LSR fallback as in the bills table: when fixBill changes the full
						// LSR, the "2014-" to "2013-" key is used instead.
						ArrayList<Client> interestedClients = interestMap.get(bill.getFullLSR());
						if(!bill.getFullLSR().equals(ont.fixBill(bill).getFullLSR())){
							String key = bill.getFullLSR().replace("2014-", "2013-");
							interestedClients = interestMap.get(key);
						}
						if(interestedClients == null){
							interestedClients = new ArrayList<Client>();
						}

						// With several clients and the clients tab on, every interested client's
						// position is listed as "ABBR: position;  ". Without the tab, only the
						// first client's position is shown, so the client list must not be empty.
						if(Driver.showClientsTab && clients.size()>1){
							for(Client client: interestedClients){
								String position = "";
								if(positionMap.containsKey(bill)){
									if(positionMap.get(bill).containsKey(client)){
										position = positionMap.get(bill).get(client);
									}
									else{
										position = "";
									}
								}
								else{
									position = ont.getClientPosition(client, bill);
								}
								desc += escapeHtml(client.getAbbrev()) + ": " + escapeHtml(position) + ";  ";
							}
						}
						else if(!Driver.showClientsTab){
							Client client = clients.get(0);
							String position = "";
							if(positionMap.containsKey(bill)){
								if(positionMap.get(bill).containsKey(client)){
									position = positionMap.get(bill).get(client);
								}
								else{
									position = "";
								}
							}
							else{
								position = ont.getClientPosition(client, bill);
							}
							if(position==null){
								position = "";
							}
							desc += escapeHtml(position);
						}

						// Witness names are joined by ", " with the last separator cut. When there
						// are none, the text "NEED TO ASSIGN WITNESSES" is shown so the gap stands
						// out.
						if(Driver.enableTestimonyManagement){
							ArrayList<BillActor> witnesses = ont.getWitnesses(bill);
							String witnessLine = "";
							for(BillActor witness: witnesses){
								witnessLine += escapeHtml(witness.getName()) + ", ";
							}
							if(witnessLine.endsWith(", ")){
								witnessLine = witnessLine.substring(0,witnessLine.lastIndexOf(", "));
							}
							if(witnesses.size()==0){
								witnessLine = "NEED TO ASSIGN WITNESSES";
							}
							desc += "<br>"+ witnessLine;
						}

						if(listSponsors){
							// A bill with no sponsors loaded is fetched again by state, number and
							// session before listing.
							if(bill.getSponsors().size() ==0){
								bill = ont.getBill(bill.getState(), bill.getBillNum(), bill.getSession());
							}
							desc+= "<br>";
							int count = 0;
							// Converted legislator names are preferred over raw sponsor names. For
							// example, four sponsors give "A, B, C, et al.", and two give "A, B, "
							// which the check below trims to "A, B".
							for(Sponsor sponsor: bill.getSponsors()){
								Legislator legSponsor = ont.convertSponsor(sponsor);
								if(legSponsor!=null){
									desc += escapeHtml(legSponsor.getFullName()) + ", ";
								}
								else{
									desc += escapeHtml(sponsor.getName()) + ", ";
								}
								count++;

								// only the first three sponsors are listed
								if(count>=3){
									desc += "et al.";
									break;
								}
							}
						}
						// Removes the trailing separator left by the sponsor or client loops.
						if(desc.endsWith(", ")){
							desc = desc.substring(0,desc.lastIndexOf(", "));
						}

						Label descLabel = new Label(desc);
						descLabel.setContentMode(Label.CONTENT_RAW);
						String place = escapeHtml(hearing.getLocation()) + " / " + escapeHtml(bill.getCurrentCommitteeName());

						Label dateLabel = new Label();
						dateLabel.setContentMode(Label.CONTENT_RAW);
						// Flags are prepended, so a hearing both cancelled and rescheduled shows
						// "RESCHEDULED" on top, then "CANCELLED", then the time.
						String text= NHOntologyClientInterface.makeDateTimeText(hearing.getTime());
						if(hearing.isCancelled()){
							text = "CANCELLED<br>"+ text;
						}
						if(hearing.isRescheduled()){
							text = "RESCHEDULED<br>"+ text;
						}
						dateLabel.setValue(text);
						dateLabel.setReadOnly(true);

						Label placeLabel = new Label(place);
						placeLabel.setContentMode(Label.CONTENT_RAW);
						placeLabel.setReadOnly(true);



						String billNum = bill.getBillNum();
						if(bill.isPriority()){
							billNum = "* " + billNum;
						}

						Link link =  new Link(billNum,new ExternalResource(NHOntologyClientInterface.getURLForBill(bill)));
						link.setTargetName("_blank");

						LinkLabel linkLabel = null;
						// The date cell's text is the same HTML as the date label, and its target
						// is the iCal file.
						linkLabel = new LinkLabel((File)downloadButton.getData(),dateLabel.getValue().toString());

						// Each row has three cells without the date column and four with it,
						// matching the columns added in refresh().
						if(!Driver.scheduleDateOwnColumn){
							// without its own column the date heads the description
							descLabel.setValue(text + "<br>" + desc);
							scheduleTable.addItem(new Object[]{descLabel,placeLabel,link}, hearing);
						}
						else{
							scheduleTable.addItem(new Object[]{linkLabel,descLabel,placeLabel,link}, hearing);
						}

					}
					else{
						// Study commission hearings show the commission name and hearing text, the
						// location only, and a link titled "SS Comm" to the commission's URL.
						Label dateLabel = new Label();
						dateLabel.setContentMode(Label.CONTENT_RAW);
						String text= NHOntologyClientInterface.makeDateTimeText(hearing.getTime());
						if(hearing.isCancelled()){
							text = "CANCELLED<br>"+ text;
						}
						if(hearing.isRescheduled()){
							text = "RESCHEDULED<br>"+ text;
						}
						dateLabel.setValue(text);
						dateLabel.setReadOnly(true);

						Label placeLabel = new Label(escapeHtml(hearing.getLocation()));
						placeLabel.setContentMode(Label.CONTENT_RAW);
						placeLabel.setReadOnly(true);

						LinkLabel linkLabel = null;
						linkLabel = new LinkLabel((File)downloadButton.getData(),dateLabel.getValue().toString());

						Label descLabel = new Label(escapeHtml(hearing.getStatStudyComm().getName()) + "<br>" + escapeHtml(hearing.getDescription()));
						descLabel.setContentMode(Label.CONTENT_RAW);

						Link link =  new Link("SS Comm",new ExternalResource(hearing.getStatStudyComm().getURL()));
						link.setTargetName("_blank");
						if(!Driver.scheduleDateOwnColumn){
							// without its own column the date heads the description
							descLabel.setValue(text + "<br>" + descLabel.getValue());
							scheduleTable.addItem(new Object[]{descLabel,placeLabel,link}, hearing);
						}
						else{
							scheduleTable.addItem(new Object[]{linkLabel,descLabel,placeLabel,link}, hearing);
						}

					}
				}
				else if(item instanceof CommitteeMeeting){
					// Committee meetings show their subject, location and start time, plus the
					// trimmed duration when one is given. Their bill link is disabled because no
					// resource is attached.
					CommitteeMeeting meeting = (CommitteeMeeting) item;
					System.out.println("processing meeting:" + meeting);

					String desc = "";
					desc = escapeHtml(meeting.getSubject());
					Label descLabel = new Label(desc);
					descLabel.setContentMode(Label.CONTENT_RAW);


					String place = escapeHtml(meeting.getLocation());



					Label dateLabel = new Label();
					String text="";
					text=NHOntologyClientInterface.makeDateTimeText(meeting.getStartTime());
					if(meeting.getDuration().trim().length()>0){
						text += "<br>" + escapeHtml(meeting.getDuration().trim());
					}

					dateLabel.setContentMode(Label.CONTENT_RAW);
					dateLabel.setValue(text);
					dateLabel.setReadOnly(true);


					Label placeLabel = new Label(place);
					placeLabel.setContentMode(Label.CONTENT_RAW);
					placeLabel.setReadOnly(true);
					LinkLabel linkLabel = null;
					linkLabel = new LinkLabel((File)downloadButton.getData(),dateLabel.getValue().toString());
					Link link =  new Link("Meeting",null);
					link.setTargetName("_blank");
					link.setEnabled(false);
					System.out.println("adding meeting to table:" + meeting + "\t" + placeLabel);
					if(!Driver.scheduleDateOwnColumn){
						// without its own column the date heads the description
						descLabel.setValue(text + "<br>" + desc);
						// Meeting rows use the meeting resource as item id, while hearing rows use
						// the hearing object.
						scheduleTable.addItem(new Object[]{descLabel,placeLabel,link}, meeting.getMeetingResource());
					}
					else{
						scheduleTable.addItem(new Object[]{linkLabel,descLabel,placeLabel,link}, meeting.getMeetingResource());
					}



				}
			}

		}
		scheduleTable.refreshRowCache();
		long end = System.currentTimeMillis();
		System.out.println("loaded dashboard schedule in:" + (end-start)/1000);

	}

	/**
	 * Gathers study commission hearings from the advocate or firm source by the same flags,
	 * removes duplicates, then adds every bill's hearing dates. It keeps only items from today on
	 * and groups them under full date text, adding committee meetings the same way. The returned
	 * map is keyed by text like "Tuesday, March 4, 2014".
	 */
	private HashMap<String,ArrayList<CalendarItem>> getHearingsMap(ArrayList<Bill> bills){

		long start = System.currentTimeMillis();

		ArrayList<CalendarItem> calendarItems = new ArrayList<CalendarItem>();
		ArrayList<BillHearing> hearings = new ArrayList<BillHearing>();

		System.out.println("# bills into get hearings map:" + bills.size() + "\t" + (System.currentTimeMillis() - start) + "\t" + (onlyAssignedBillsForScheduleTable || onlyLeadBillsForScheduleTable));

		if(onlyAssignedBillsForScheduleTable || onlyLeadBillsForScheduleTable){
			hearings.addAll(ont.getSSCommHearingsForAdvocate(Driver.getInstance().getCurrentUser()));
		}
		else{
			hearings.addAll(ont.getSSCommHearingsForFirm());
		}
		System.out.println("add ss comms in:" + hearings.size() + "\t" + (System.currentTimeMillis()-start));

		// Duplicates are removed only from the study commission hearings; bill hearings are added
		// afterwards without this step.
		hearings = NHOntologyClientInterface.removeDuplicates(hearings);


		for(final Bill bill:bills){
			if(Driver.testMode){
				System.out.println("get hearings for:" + bill.getBillNum() + (System.currentTimeMillis()-start));
			}

			ArrayList<BillHearing> billHearings = bill.getHearingDates();

			hearings.addAll(billHearings);

		}

		System.out.println("loaded bill hearings in:" + (System.currentTimeMillis()-start));

		// Sorted and then reversed, so the list runs in reverse of its natural order. A sort
		// failure is printed and the list is kept as it was.
		try{
			Collections.sort(hearings);
			Collections.reverse(hearings);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		HashMap<String,ArrayList<CalendarItem>> map = new HashMap<String,ArrayList<CalendarItem>>();

		Date today = NHOntologyClientInterface.getJustDate(new Date());
		System.out.println("today:" +today);
		// In test or demo mode the cut-off moves ten months back from now, so older hearings still
		// appear.
		if(Driver.testMode || Driver.demoMode){
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -10);
			today = cal.getTime();
		}
		for(BillHearing hearing: hearings){

			Date date = hearing.getTime();

			// Hearings without a time cannot be placed on a date, so they are skipped.
			if(date==null){
				System.out.println("hearing time is null\t" + hearing + "\t" + date);
				continue;
			}

			// When the two values are of different Date classes, both are rewrapped as plain Date,
			// so after() and toString() compare like types.
			if(!date.getClass().equals(today.getClass())){
				date = new Date(date.getTime());
				today = new Date(today.getTime());
			}

			// A hearing is kept if it is later than the cut-off or prints exactly the same as it.
			// Anything earlier is dropped.
			if(!date.after(today) && !date.toString().equals(today.toString())){
				continue;
			}
			calendarItems.add(hearing);

			String dateText = getFullDateText(date);

			// Appends to the list for that date, or starts a new one for a date not seen before.
			if(map.containsKey(dateText)){
				ArrayList<CalendarItem> dateHearings = map.get(dateText);
				dateHearings.add(hearing);
				map.put(dateText, dateHearings);
			}
			else{
				ArrayList<CalendarItem> dateHearings  = new ArrayList<CalendarItem>();
				dateHearings.add(hearing);
				map.put(dateText, dateHearings);
			}
		}

		System.out.println("loaded bill hearings map in:" + (System.currentTimeMillis()-start));

		ArrayList<CommitteeMeeting> meetings = new ArrayList<CommitteeMeeting>();
		// Meetings come from the advocate's list under the assigned or lead filter, or else from
		// the tracked meetings. Only meetings strictly after the cut-off are kept, with no
		// equality case.
		if(onlyAssignedBillsForScheduleTable || onlyLeadBillsForScheduleTable){
			meetings = ont.getMeetingsForAdvocate(user);
		}
		else{
			meetings = ont.getTrackedMeetings();
		}
		for(CommitteeMeeting meeting: meetings){
			Date date = meeting.getStartTime();
			if(!date.after(today)){
				continue;
			}
			calendarItems.add(meeting);

			String dateText = getFullDateText(date);

			if(map.containsKey(dateText)){
				ArrayList<CalendarItem> dateHearings = map.get(dateText);
				dateHearings.add(meeting);
				map.put(dateText, dateHearings);
			}
			else{
				ArrayList<CalendarItem> dateHearings  = new ArrayList<CalendarItem>();
				dateHearings.add(meeting);
				map.put(dateText, dateHearings);
			}
		}
		System.out.println("loaded committees map in:" + (System.currentTimeMillis()-start));



		long end = System.currentTimeMillis();
		System.out.println("got hearings map in:" + (end-start));

		return map;
	}


	/**
	 * Replaces &, <, >, double and single quotes with HTML entities so text shows literally in
	 * raw-mode labels. For example, "a<b" becomes "a&lt;b". Null is returned as null.
	 */
	private static String escapeHtml(String s){
		if(s==null){
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i<s.length(); i++){
			char c = s.charAt(i);
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Formats a date with full day and month names, because letter runs of four or more print the
	 * full form. For example, "Tuesday, March 4, 2014". This text is the hearings map key.
	 */
	private static String getFullDateText(Date d){
		String text = "";

		SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEEEE, MMMMMMMMMM d, yyyy");
		text = sdf.format(d);
		return text;
	}

	/**
	 * Reverses the format above. On a parse failure it prints the error and returns the current
	 * time instead.
	 */
	private static Date getFullDateText(String text){
		Date date = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEEEE, MMMMMMMMMM d, yyyy");

		try {
			date = sdf.parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	/**
	 * Orders map keys by calendar date rather than alphabetically. It parses each key back to a
	 * Date, sorts, and formats again. Two keys that parse to the same date come out as two equal
	 * entries.
	 */
	public static ArrayList<String> getOrderedHearingDates(HashMap<String,ArrayList<CalendarItem>> map){
		ArrayList<String> hearingDates = new ArrayList<String>(map.keySet());
		ArrayList<Date> dates = new ArrayList<Date>();
		for(String hearingDateText: hearingDates){
			Date d = getFullDateText(hearingDateText);
			dates.add(d);
		}
		Collections.sort(dates);

		hearingDates.clear();



		for(Date d: dates){
			hearingDates.add(getFullDateText(d));	
		}

		return hearingDates;
	}


	/**
	 * Looks through the list for hearings other than the given one in the same chamber and earlier
	 * than it. It returns the last such hearing in list order, which is the latest in time only
	 * when the list is sorted ascending. It returns null when none match.
	 */
	private BillHearing getPrevChamberHearing(ArrayList<BillHearing> hearings,BillHearing cancelledHearing){
		BillHearing prevHearing = null;

		for(BillHearing hearing: hearings){
			if(!hearing.equals(cancelledHearing) && hearing.getChamber().equals(cancelledHearing.getChamber())){
				if(hearing.getTime().before(cancelledHearing.getTime())){
					prevHearing = hearing;
				}

			}
		}
		return prevHearing;
	}


}
