package ui;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.AES;
import util.Account;
import util.Bill;
import util.Client;
import util.Legislator;
import util.LegislatorTask;
import util.MessageSender;
import util.Task;

/**
 * Vaadin panel that pairs a selectable list of bills with two editors for the selected bill:
 * free-form tasks and per-legislator meeting tasks. Each edit in a row widget is written straight
 * to the ontology through ont, logged with addValueChange, and mirrored into the Task or
 * LegislatorTask carried as that row's widget data. refresh() builds every component and must run
 * before refreshTasksTable, updateMeetingTable or filterLegsList, because those use the tables and
 * filter boxes it creates.
 */
public class TasksOld extends SystemPanel {

	/**
	 * Ontology client behind every read and write on this panel; set once in the constructor.
	 */
	private NHOntologyClientInterface ont;
	/**
	 * Final and reused across refresh() calls; its item ids are the Bill objects themselves, so
	 * getValue() on a selection yields the Bill directly.
	 */
	private final Table billsTable = new Table();
	/**
	 * Replaced by a new Table in each refresh(); item ids are row indexes 0..n-1, and the Task for
	 * a row is held as data on that row's "Completed" check box.
	 */
	private Table tasksTable = new Table();
	/**
	 * Bill currently selected in billsTable, or null when nothing is selected; the add and delete
	 * buttons and the filter listeners all act on this field.
	 */
	private Bill bill = null;
	/**
	 * Kept so refresh() can detach the previous listener from the reused billsTable; without that,
	 * each refresh would add another listener and one selection would rebuild both tables several
	 * times.
	 */
	private Property.ValueChangeListener billsTableListener;
	private Table legislatorTable = new Table();	
	private ComboBox legislatorFilterCB = new ComboBox("Filter:");
	/**
	 * Refetched for every task row and for every meeting table rebuild, then used to fill
	 * assignment options.
	 */
	private ArrayList<Account> peerAccounts;
	/**
	 * Maps a full name to its Account so assignment listeners can turn selected names back into
	 * accounts; two accounts with the same full name share one key and the later one wins.
	 */
	HashMap<String, Account> accountMap;
	/**
	 * Created only when Driver.groupTasksByClient is set; client is the chosen client and becomes
	 * null when the box is cleared.
	 */
	private ComboBox clientsCB;
	private Client client;
	
	
	/**
	 * Legislator filter boxes; a change in any of them calls filterLegsList with the current bill.
	 */
	private MultiSelectComboBox districtCB;
	private MultiSelectComboBox partyCB;
	private MultiSelectComboBox bodyCB;
	private MultiSelectComboBox committeeCB;
	private MultiSelectComboBox countyCB;
	private MultiSelectComboBox ratingCB;
	/**
	 * Legislator to list of bill resources they are to be engaged about; reloaded from the
	 * ontology on each meeting table rebuild and patched locally by the engage check box.
	 */
	private HashMap<Legislator, ArrayList<Resource>> meetingsMap = new HashMap<Legislator, ArrayList<Resource>>();
	/**
	 * Gate for updateMeetingTable: while false, rebuild requests, such as those from filter
	 * listeners, do nothing.
	 */
	boolean updateLegs = false;
	
	/**
	 * Only stores the ontology client and creates the account map; no components exist until
	 * refresh() runs.
	 */
	public TasksOld(NHOntologyClientInterface initOnt) {
		ont = initOnt;
		this.accountMap = new HashMap<String, Account>();
	}

	/**
	 * Sorts the given list in place, so the caller's list is reordered, then replaces every row.
	 * The shown number gets a "* " prefix for priority bills and the crossfiled number in
	 * brackets, so a priority bill X crossfiled as Y shows as "* X (Y)".
	 */
	protected void refreshBillsTable(ArrayList<Bill> bills) {
		
		Collections.sort(bills);
		
		billsTable.removeAllItems();
		int index = 0;
		for(Bill bill : bills){
			String billNumField = bill.getBillNum();
			if(bill.isPriority()){
				billNumField = "* " + billNumField;
			}
			// A crossfiled number is shown only when it is longer than three characters; shorter
			// values are treated as absent.
			if (bill.getCrossfiledBillNum() != null && bill.getCrossfiledBillNum().length() > 3) {
				billNumField = billNumField + " (" + bill.getCrossfiledBillNum() + ")";
			}
			
			billsTable.addItem(new Object[]{billNumField, bill.getTitle()}, bill);
		}
		// Page length is the bill count plus two, capped at 10: 3 bills give 5 rows, 30 bills give
		// 10. The cache rate uses integer division, so 30 bills give 30/10 = 3 and 3 bills give
		// 3/5 = 0; the page length is at least 2, so the division never sees zero.
		billsTable.setPageLength(Math.min(bills.size() + 2, 10));
		billsTable.setCacheRate(bills.size()/billsTable.getPageLength());
		billsTable.refreshRowCache();
	}

	/**
	 * Loads the current user's tasks for the bill, sorts them, and builds one row of live widgets
	 * per task. Every listener in a row reads the latest Task from completionCB's data, writes the
	 * property, logs the old and new values, then updates the Task and stores it back on
	 * completionCB, so that check box is the row's single holder of task state.
	 */
	protected void refreshTasksTable(final Bill bill) {
		tasksTable.removeAllItems();
		tasksTable.setSortDisabled(false);
		ArrayList<Task> tasks;
		Account user = Driver.getInstance().getCurrentUser();
		long start = System.currentTimeMillis();
		// In client mode the tasks are also narrowed to the client field, which the clients box
		// sets before any bill can be chosen.
		if (!Driver.groupTasksByClient) {
			tasks = ont.getTasks(user, bill);
		} else {
			tasks = ont.getTasks(user, bill, new Client[] {client});
		}
		long end = System.currentTimeMillis();
		System.out.println("got tasks in:" + (end-start));
		
		Collections.sort(tasks);
		// Row ids restart at 0 on every rebuild, matching the index-based lookup in the delete and
		// email handlers.
		int index = 0;
		for(final Task task : tasks){
			
			final SortableCheckBox completionCB = new SortableCheckBox();
			
			
			completionCB.setImmediate(true);
			completionCB.setData(task);
			completionCB.setValue(task.isCompleted());
			
			// The flag is stored as the string "true" or "false"; the logged old value is simply
			// the negation of the new one.
			completionCB.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					Task task = (Task) completionCB.getData();
					ont.setDataPropertyValue(task.getTaskResource(), "isTaskCompleted", String.valueOf(event.getButton().booleanValue()));
					if(completionCB.booleanValue()){
						ont.addValueChange(task.getTaskResource(), "isTaskCompleted", false, !completionCB.booleanValue() + "", completionCB.booleanValue() + "", Driver.getInstance().getCurrentUser(),  
							"Completion of Task '" + task.getDescription() + "' for " + bill.getBillNum(), false, false);	
					}else{
						ont.addValueChange(task.getTaskResource(), "isTaskCompleted", false, !completionCB.booleanValue() + "", completionCB.booleanValue() + "", Driver.getInstance().getCurrentUser(),  
								"Uncompletion of Task '" + task.getDescription() + "' for " + bill.getBillNum(), false, false);	

					}
					// notify the assigned people about the completion change
					if((Driver.taskCompletionNotification || Driver.groupName.equals("BiState") || Driver.groupName.equals("NHSBA")) ){
						// Recipients come from the assignees stored on the Task, not from the
						// row's current assignment box.
						ArrayList<Account> recipients = task.getAssignedPeople();
						Account doer = Driver.getInstance().getCurrentUser();
						if(completionCB.booleanValue()){
							String subject = bill.getBillNum() + " Task Completed";
							
							String body = "";
							body += "Bill:" + bill.getBillNum() + "\t" + bill.getTitle();
							body += "\nTask:" + task.getDescription() + "\n";
							// Notes are stored encrypted, so the note is decrypted before it goes
							// into the email body.
							body += "\nNote:" + AES.decrypt(task.getNote()) + "\n";
							body += "\nBy:" + doer.getFullName();
								
							MessageSender.sendEmail(recipients, subject, body, null);
						}else{
							String subject = bill.getBillNum() + " Task NOT Completed";
							
							String body = "";
							body += "Bill:" + bill.getBillNum() + "\t" + bill.getTitle();
							body += "\nTask:" + task.getDescription() + "\n";
							body += "\nNote:" + AES.decrypt(task.getNote()) + "\n";
							body += "\nBy:" + doer.getFullName();
								
							MessageSender.sendEmail(recipients, subject, body, null);
							
						}
					}
					// The in-memory Task is updated only after the write, the log and any email,
					// so the log above still sees the state before the click.
					task.setCompleted(completionCB.booleanValue());
					completionCB.setData(task);
					
					
				}
			});
			
			// Description editor; its listener logs task.getDescription() as the old value before
			// setDescription overwrites it, so the two calls must stay in that order.
			final SortableTextArea descTA = new SortableTextArea();
			descTA.setData(task);
			descTA.setValue(task.getDescription());
			descTA.setImmediate(true);
			descTA.setWidth("95%");
			
			
			descTA.addListener( new Property.ValueChangeListener() {

				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					
					Task task = (Task) completionCB.getData();
					ont.setDataPropertyValue(task.getTaskResource(), "hasTaskDescription", descTA.getValue().toString());
					ont.addValueChange(task.getTaskResource(), "hasTaskDescription", false, task.getDescription(), 
							descTA.getValue().toString(), Driver.getInstance().getCurrentUser(),  
							"Set " + bill.getBillNum() + " Task Description to '" + descTA.getValue().toString() + "'", false, false);		
					task.setDescription(descTA.getValue().toString());
					completionCB.setData(task);
					
				}
			});
			
			// Priority choices are read from the ontology for each row, so every row offers the
			// same options.
			final SortableComboBox priorityOptionsCB = new SortableComboBox();
			priorityOptionsCB.setData(task);
			priorityOptionsCB.setImmediate(true);
			ArrayList<String> priorityOptions = ont.getPriorityOptions();
			for(String option : priorityOptions){
				priorityOptionsCB.addItem(option);
			}
			
			priorityOptionsCB.setValue(task.getPriority());
			priorityOptionsCB.setWidth("95%");
			priorityOptionsCB.addListener(new Property.ValueChangeListener() {

				public void valueChange(Property.ValueChangeEvent event) {
					Task task = (Task) completionCB.getData();
					
					// A cleared selection is stored as "None", the same value the add button gives
					// a new task.
					String priority = event.getProperty().getValue() == null ? "None" : event.getProperty().getValue().toString();
					ont.setDataPropertyValue(task.getTaskResource(), "hasTaskPriority", priority);
					
					ont.addValueChange(task.getTaskResource(), "hasTaskPriority", false, task.getPriority(), priority,
							Driver.getInstance().getCurrentUser(),  "Set " + bill.getBillNum() + " Task '" + task.getDescription() + "' Priority to " + priority, false, false);	
					
					
					task.setPriority(priority);
					
					completionCB.setData(task);
					
				}
				
			});
						
			// Assignment box whose options are the full names of the user's peer accounts, sorted
			// alphabetically.
			final MultiSelectComboBox assignmentCB = new MultiSelectComboBox(new ArrayList<String>(), " People", new ArrayList<String>());
			
			final ArrayList<Account> assignedPeople = task.getAssignedPeople();	
			assignmentCB.setData(task);
			assignmentCB.setImmediate(true);
			assignmentCB.setWidth("95%");
			peerAccounts = ont.getPeerAccounts(Driver.getInstance().getCurrentUser());
			ArrayList<String> names = new ArrayList<String>();
			for(Account acct : peerAccounts){
				names.add(acct.getFullName());
				accountMap.put(acct.getFullName(), acct);
			}
			Collections.sort(names);
			assignmentCB.setOptions(names);
			assignmentCB.refresh();
			ArrayList<String> selections = new ArrayList<String>();
			// A null or empty assignee list leaves the box with nothing selected.
			if(assignedPeople != null && assignedPeople.size() != 0){
				for(Account acct : assignedPeople){
					selections.add(acct.getFullName());
				}
			}
			assignmentCB.setSelectedItems(selections);
			
			assignmentCB.refresh();
			// The listener is attached only after the stored assignees are preselected, so loading
			// the row is not handled as a user edit.
			assignmentCB.addListener(new Property.ValueChangeListener() {
				
				
				@Override
				public void valueChange(
						com.vaadin.data.Property.ValueChangeEvent event) {
					Task task = (Task) completionCB.getData();
					// Assignments are rewritten as a whole: every hasTaskAssignment link is
					// removed, then one is added per selected name found in accountMap; names not
					// in the map are dropped without notice.
					ont.removePropertyFromResource(task.getTaskResource(), "hasTaskAssignment");
					
					ArrayList<String> selections = assignmentCB.getSelectedItems();
					System.out.println("selections:" + selections);
					ArrayList<Account> list = new ArrayList<Account>();
					for(String name : selections){		
						Account acct = accountMap.get(name);
						if(acct != null){
							ont.addObjectPropertyToResource(task.getTaskResource(), "hasTaskAssignment", acct.getAccountResource());
							list.add(acct);
						}
					}
					// A change is logged only when the new account list differs from the stored
					// one, with list equality depending on both order and Account.equals.
					if(!list.equals(task.getAssignedPeople())){
						System.out.println("adding change value for assignment");
						ont.addValueChange(task.getTaskResource(), "hasTaskAssignment", false, task.getAssignedPeople().toString(), selections.toString(),
								Driver.getInstance().getCurrentUser(),  "Set Assignments for " + bill.getBillNum() + " Task '" + task.getDescription() + "' to " + NHOntologyClientInterface.makeListIntoString(selections), false, false);	
					}
					
					task.setAssignedPeople(list);
					completionCB.setData(task);	
					
				}
			});

			
			
			final SortablePopupDateField dueDate = new SortablePopupDateField();
			dueDate.setResolution(4);
			dueDate.setValue(task.getDueDate());
			dueDate.setImmediate(true);
			dueDate.setData(task);
			dueDate.setWidth("95%");
			
			dueDate.addListener(new Property.ValueChangeListener() {
				
				
				@Override
				public void valueChange(
						com.vaadin.data.Property.ValueChangeEvent event) {
					Task task = (Task) completionCB.getData();
					
					// A cleared date is stored as "None", the same value a new task starts with.
					ont.setDataPropertyValue(task.getTaskResource(), "hasTaskDueDate", event.getProperty().getValue() == null ? "None" : event.getProperty().getValue().toString());
					Date date = (Date)event.getProperty().getValue();
					// The old date text is taken from the Task before setDueDate replaces it.
					ont.addValueChange(task.getTaskResource(), "hasTaskDueDate", false, NHOntologyClientInterface.getDateText(task.getDueDate()), 
							NHOntologyClientInterface.getDateText(date), Driver.getInstance().getCurrentUser(), 
							"Set Due Date for " + bill.getBillNum() + " Task '" + task.getDescription() + "' to " + 
								NHOntologyClientInterface.getDateText(date), false, false);	
					
					task.setDueDate(date);
					completionCB.setData(task);	
				}
			});
			
			
			final SortableTextArea noteTA = new SortableTextArea();	
				
				
				
			// The stored note is decrypted for display; a null result or the literal text "null"
			// is shown as an empty area.
			String note = AES.decrypt(task.getNote());
			
			if(note == null || note.equals("null")){
				noteTA.setValue("");	
			}else{
				noteTA.setValue(note);
			}
			noteTA.setData(task);
			noteTA.setSizeFull();
			noteTA.setImmediate(true);
			noteTA.addListener(new Property.ValueChangeListener() {
				
				
				@Override
				public void valueChange(
						com.vaadin.data.Property.ValueChangeEvent event) {
					TextArea ta = noteTA;
					Task task = (Task) completionCB.getData();
					// Text is encrypted before it is stored and logged; the third addValueChange
					// argument is true only for notes, and the old and new values passed are
					// ciphertext while the description string holds the plain text.
					String text = AES.encrypt(ta.getValue().toString());
					System.out.println(task.getNote() + " set note to " + text);
					ont.setDataPropertyValue(task.getTaskResource(), "hasTaskNote", text);
					
					ont.addValueChange(task.getTaskResource(), "hasTaskNote", true, task.getNote(), text,  Driver.getInstance().getCurrentUser(),    
							"Set Note for " + bill.getBillNum() + " Task '" + task.getDescription() + "' to '" + ta.getValue().toString() + "'", false, false);		
					task.setNote(text);
					completionCB.setData(task);	
				}
			});
			
			
			final Button emailButton = new Button("Email");
			emailButton.setImmediate(true);
			emailButton.addListener(new Button.ClickListener() {
				
				@Override
				public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {
					System.out.println("email:" + assignmentCB.getSelectedItems() + "\nbill is:" + bill.getBillNum());
					 ArrayList<Account> tos = new ArrayList<Account>();
					 // For most groups each selected name is resolved to an account; for the one
					 // named group, recipients come from the task on the row selected in the table
					 // instead, and with no row selected the list stays empty.
					 if(!Driver.groupName.equals("DBED")){
						 for(String name : assignmentCB.getSelectedItems()){
							 Account acct = ont.getAccountByFullName(user, name);
							 tos.add(acct);
						 }
					 }else{
						 // the table's item ids are row indexes; the task is held by the row's check box
						 Object selID = tasksTable.getValue();
						 if(selID != null){
							 CheckBox cb = (CheckBox) tasksTable.getItem(selID).getItemProperty("Completed").getValue();
							 Task t = (Task) cb.getData();
							 tos = t.getAssignedPeople();
						 }
					 }
					 
					 Task task = (Task) completionCB.getData();
					 
					 // The bill description set on the task is the title, the bill's URL and its
					 // primary sponsors on separate lines, and the email text is then taken from
					 // the task.
					 String billDesc = "";
					 billDesc += bill.getTitle() + "\n";
					 billDesc += NHOntologyClientInterface.getURLForBill(bill) + "\n";
					 billDesc += bill.getPrimarySponsorsList();
					 task.setBillDesc(billDesc);
					 
					 String body = task.getEmailText();
					 String subject = "Task Assignment for " + bill.getBillNum();

					 MessageSender.sendEmail(tos, subject, body, null);
				}
			});
			
			// Objects must follow the column order that refresh() creates, including the leading
			// Email column that only these two group names get.
			if(Driver.groupName.equals("BiState") || Driver.groupName.equals("NHSBA"))
				tasksTable.addItem(new Object[] {emailButton, completionCB, descTA, priorityOptionsCB, assignmentCB, dueDate, noteTA}, index++);
			else
				tasksTable.addItem(new Object[] {completionCB, descTA, priorityOptionsCB, assignmentCB, dueDate, noteTA}, index++);
			
		}
		// Page length is the task count plus one, capped at 5: 2 tasks give 3 rows, 10 tasks give
		// 5.
		tasksTable.setPageLength(Math.min(tasks.size()+1, 5));
		tasksTable.refreshRowCache();
		
	}

	/**
	 * Rebuilds the whole panel: bill finder, optional client box, bill table setup and load, tasks
	 * area with add and delete buttons, legislator filter row and meeting table, then the bills
	 * column and the two-column layout. Selection listeners are attached last, so they only act on
	 * components that already exist.
	 */
	public void refresh(){
		updateCurrentPanelMap();
		removeAllComponents();
		// billsTable outlives refresh() calls, so its old rows must be removed here.
		billsTable.removeAllItems();
		final TextField findBillTF = new TextField("Select Bill:");
		findBillTF.setImmediate(true);
		findBillTF.addListener(new Property.ValueChangeListener() {
			
			@Override
			public void valueChange(
					com.vaadin.data.Property.ValueChangeEvent event) {
				// Builds a lookup key from the typed number with padding removed plus the current
				// session and state, fetches that bill, selects it, and scrolls the table so it is
				// visible.
				if(findBillTF.getValue() != null){
					String billNum = findBillTF.getValue().toString();
					Bill findBill = new Bill();
					findBill.setSession(Driver.currentSession);
					findBill.setState(Driver.currentState);
					findBill.setBillNum(Bill.removePadding(billNum));
					System.out.println("find bill:" + findBill.getBillNum());
					Bill bill = ont.getBill(findBill.getState(), findBill.getBillNum(), findBill.getSession());
					billsTable.select(bill);
					ArrayList<Bill> tableBills = new ArrayList<Bill>();
					for(Object item : billsTable.getItemIds()){
						tableBills.add((Bill)item);
					}
					// A bill past the fourth row is scrolled to two rows below the top: row 7
					// becomes first-visible row 5, while row 2 stays at 2.
					int index = tableBills.indexOf(bill);
					if(index > 3)
						index -=2;
					billsTable.setCurrentPageFirstItemIndex(index);
					// Setting the value fires billsTableListener, which loads the bill's tasks and
					// meetings.
					billsTable.setValue(bill);
				}
			}
		});
		
		// In client mode, bills are shown only after a client is picked; the box lists clients by
		// their abbreviation.
		if (Driver.groupTasksByClient) {
			clientsCB = new ComboBox("Client:");
			ArrayList<Client> clients = ont.getClients(Driver.getInstance().getCurrentUser());
			for (Client client : clients) {
				clientsCB.addItem(client.getAbbrev());
			}
			clientsCB.setImmediate(true);
			clientsCB.setWidth("100%");
			clientsCB.addListener(new Property.ValueChangeListener() {
				
				public void valueChange(
						com.vaadin.data.Property.ValueChangeEvent event) {
					// Clearing the client empties the bills side; setting billsTable to null first
					// makes the bill listener clear the tasks side too.
					if (clientsCB.getValue() == null) {
						client = null;
						billsTable.setValue(null);
						billsTable.removeAllItems();
					    billsTable.refreshRowCache();
						return;
					}
					
					String selClientNameAbbrev = clientsCB.getValue().toString();
					// The client is looked up by its abbreviation, and its bills replace the table
					// contents.
					client = ont.getClientByAbbrev(selClientNameAbbrev);
					System.out.println("getting bills for:" + client);
					ArrayList<Bill> bills = ont.getClientBills(client.getClientResource());
					System.out.println("got bills:" + bills.size());
					refreshBillsTable(bills);
					
				}
			});
		}
		
		final Account user = Driver.getInstance().getCurrentUser();
		ont.getClients(user);
				
		// Both columns hold plain strings, matching the two-element rows written by
		// refreshBillsTable.
		billsTable.addContainerProperty("Bill #", String.class, null, "Bill #", null, Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Title", String.class, null, "Title", null, Table.ALIGN_LEFT);
		billsTable.setColumnExpandRatio("Bill #", 0.2f);
		billsTable.setColumnExpandRatio("Title", 0.7f);
		
		billsTable.setWidth("100%");
		billsTable.setImmediate(true);
		billsTable.setSelectable(true);
		
		
		// Bills for the account are always fetched but shown only outside client mode.
		ArrayList<Bill> bills = ont.getBillsForAccount(Driver.getInstance().getCurrentUser());
		
		if (!Driver.groupTasksByClient) {
			refreshBillsTable(bills);
		}
		
		VerticalLayout tasksLayout = new VerticalLayout();
		tasksLayout.setSpacing(true);
		final Button addButton = new Button("Add Task");
		addButton.setWidth("100px");
		final Button deleteButton = new Button("Delete Task");
		deleteButton.setWidth("100px");
		addButton.addListener(new Button.ClickListener() {
			
			@Override
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {
				// Creates a Task resource with default values: description empty or "New Task"
				// depending on Driver.initEmptyValues, and "None" for priority, dates and
				// assignment. It links the task to the user's group, the selected bill and, in
				// client mode, the client, then rebuilds the table and logs the addition.
				HashMap<String,String> map = new HashMap<String, String>();
				if(Driver.initEmptyValues)
					map.put("hasTaskDescription", "");
				else
					map.put("hasTaskDescription", "New Task");
				
				map.put("hasTaskPriority", "None");
				map.put("hasTaskDueDate", "None");
				map.put("hasTaskCompletionDate", "None");
				map.put("hasTaskAssignment", "None");
				map.put("isTaskCompleted", "false");
				map.put("hasTaskNote", "");

				
				Resource taskResrouce = ont.createResourceAndPopulateWithMap("Task", map);
				ont.addObjectPropertyToResource(user.getGroupResource(), "hasTask", taskResrouce );
				ont.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResrouce );
				if (Driver.groupTasksByClient) {
					ont.addObjectPropertyToResource(client.getClientResource(), "hasTask", taskResrouce);
				}
				
				refreshTasksTable(bill);
				
				ont.addValueChange(bill.getBillResource(), "hasTask", false, "", "",  Driver.getInstance().getCurrentUser(),    
						"Add Task to " + bill.getBillNum(), true, false);	
			
				
			}
		});
		// Stays disabled until a bill is selected, since the handler uses the bill field and would
		// fail on null.
		addButton.setEnabled(false);
		
		deleteButton.addListener(new Button.ClickListener() {
			
			@Override
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {
				// Row ids are indexes, so the Task is recovered from the data of the row's
				// "Completed" check box, then its resource is removed, the table rebuilt and the
				// deletion logged.
				Object selID = tasksTable.getValue();
				
				if(selID != null){
					Item item = tasksTable.getItem(selID);
					CheckBox cb = (CheckBox) item.getItemProperty("Completed").getValue();
					Task t = (Task) cb.getData();
					ont.removeResource(t.getTaskResource());
					refreshTasksTable(bill);

					ont.addValueChange(bill.getBillResource(), "hasTask", false, "", "",  Driver.getInstance().getCurrentUser(),    
							"Delete Task '" + t.getDescription() + "' from " + bill.getBillNum(), false, true);
				}
			}
		});
		deleteButton.setEnabled(false);
		
		// A fresh table each refresh; the column order here must match the object arrays built in
		// refreshTasksTable.
		tasksTable = new Table("Tasks");
		if(Driver.groupName.equals("BiState") || Driver.groupName.equals("NHSBA"))
			tasksTable.addContainerProperty("Email", Button.class, null,  "Email", null, Table.ALIGN_CENTER);
		tasksTable.addContainerProperty("Completed", SortableCheckBox.class, null, "Done", null, Table.ALIGN_CENTER);
		tasksTable.addContainerProperty("Description", SortableTextArea.class, null, "Description", null, Table.ALIGN_LEFT);
		tasksTable.addContainerProperty("Priority", SortableComboBox.class, null, "Priority", null, Table.ALIGN_LEFT);
		tasksTable.addContainerProperty("Assigned To", MultiSelectComboBox.class, null, "Assigned To", null, Table.ALIGN_LEFT);
		tasksTable.addContainerProperty("Due Date",  SortablePopupDateField.class, null, "Due", null, Table.ALIGN_LEFT);
		tasksTable.addContainerProperty("Note", SortableTextArea.class, null, "Note", null, Table.ALIGN_LEFT);
		
		// Default ratios add up to 0.95; with the extra Email column, Priority and Note are
		// trimmed so the total stays 0.95 (0.1+0.1+0.25+0.1+0.15+0.1+0.15).
		tasksTable.setColumnExpandRatio("Completed", 0.1f);
		tasksTable.setColumnExpandRatio("Description", 0.25f);
		tasksTable.setColumnExpandRatio("Priority", 0.15f);
		tasksTable.setColumnExpandRatio("Assigned To", 0.15f);
		tasksTable.setColumnExpandRatio("Due Date", 0.1f);
		tasksTable.setColumnExpandRatio("Note", 0.2f);
		
		if(Driver.groupName.equals("BiState") || Driver.groupName.equals("NHSBA")){
			tasksTable.setColumnExpandRatio("Email", 0.1f);
			tasksTable.setColumnExpandRatio("Note", 0.15f);
			tasksTable.setColumnExpandRatio("Priority", 0.1f);
		}

		
		tasksTable.setSortDisabled(false);
		tasksTable.setWidth("100%");
		tasksTable.setImmediate(true);
		tasksTable.setSelectable(true);
		
		tasksLayout.addComponent(addButton);
		tasksLayout.addComponent(tasksTable);
		tasksLayout.addComponent(deleteButton);
		
		VerticalLayout legLayout = new VerticalLayout();
		legLayout.setSpacing(true);
		
		// Six filter columns in one row, disabled until a bill is selected.
		GridLayout filterLayout = new GridLayout(6, 1);
		filterLayout.setSpacing(true);
		filterLayout.setEnabled(false);
		filterLayout.setWidth("100%");
		
		
		// Each filter box takes its options from the ontology and starts with nothing selected.
		ArrayList<String> options = ont.getLegislatorDistrictOptions();
		ArrayList<String> selections = new ArrayList<String>();
		districtCB = new MultiSelectComboBox(options, "Districts", selections);
		districtCB.setCaption("District:");
		districtCB.setImmediate(true);
		districtCB.setWidth("95%");
		districtCB.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				filterLegsList(bill);
			}
			
		});
		filterLayout.addComponent(districtCB, 0, 0);
		
		options = ont.getLegislatorPartyOptions();
		selections = new ArrayList<String>();
		partyCB = new MultiSelectComboBox(options, "Party", selections);
		partyCB.setCaption("Party:");
		partyCB.setImmediate(true);
		partyCB.setWidth("95%");
		partyCB.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				filterLegsList(bill);
			}
			
		});
		filterLayout.addComponent(partyCB, 1, 0);
		
		options = ont.getLegislatorBodyOptions();
		selections = new ArrayList<String>();
		bodyCB = new MultiSelectComboBox(options, "Body", selections);
		bodyCB.setCaption("Body:");
		bodyCB.setImmediate(true);
		bodyCB.setWidth("95%");
		bodyCB.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				filterLegsList(bill);
			}
			
		});
		filterLayout.addComponent(bodyCB, 2, 0);
		
		options = ont.getLegislatorCommitteeOptions();
		selections = new ArrayList<String>();
		committeeCB = new MultiSelectComboBox(options, "Committees", selections);
		committeeCB.setCaption("Committee:");
		committeeCB.setImmediate(true);
		committeeCB.setWidth("95%");
		committeeCB.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				filterLegsList(bill);
			}
			
		});
		filterLayout.addComponent(committeeCB, 3, 0);
		
		options = ont.getCountyOptions();
		selections = new ArrayList<String>();
		countyCB = new MultiSelectComboBox(options, "Counties", selections);
		countyCB.setCaption("County:");
		countyCB.setImmediate(true);
		countyCB.setWidth("95%");
		countyCB.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				filterLegsList(bill);
			}
			
		});
		filterLayout.addComponent(countyCB, 4, 0);
		
		options = ont.getLegislatorRatingOptions();
		selections = new ArrayList<String>();
		ratingCB = new MultiSelectComboBox(options, "Ratings", selections);
		ratingCB.setCaption("Ratings:");
		ratingCB.setImmediate(true);
		ratingCB.setWidth("95%");
		ratingCB.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				filterLegsList(bill);
			}
			
		});
		filterLayout.addComponent(ratingCB, 5, 0);
		
		// Column ratios add up to 0.95, with committee getting the widest share.
		filterLayout.setColumnExpandRatio(0, 0.15f);
		filterLayout.setColumnExpandRatio(1, 0.15f);
		filterLayout.setColumnExpandRatio(2, 0.15f);
		filterLayout.setColumnExpandRatio(3, 0.2f);
		filterLayout.setColumnExpandRatio(4, 0.15f);
		filterLayout.setColumnExpandRatio(5, 0.15f);
		
		legLayout.addComponent(filterLayout);
		
		// Recreated each refresh; this column order must match the rows added in
		// updateMeetingTable.
		legislatorTable = new Table("Legislator Meetings");
		if(Driver.groupName.equals("BiState") || Driver.groupName.equals("NHSBA"))
			legislatorTable.addContainerProperty("Email", Button.class, null,  "Email", null, Table.ALIGN_CENTER);
		
		legislatorTable.addContainerProperty("Engage", SortableCheckBox.class, null, "Engage", null, Table.ALIGN_CENTER);
		legislatorTable.addContainerProperty("Assigned", MultiSelectComboBox.class, null, "Assigned", null, Table.ALIGN_CENTER);
		legislatorTable.addContainerProperty("Completed", SortableCheckBox.class, null, "Done", null, Table.ALIGN_CENTER);
		legislatorTable.addContainerProperty("Name", LinkLabel.class, null, "Name", null, Table.ALIGN_LEFT);
		legislatorTable.addContainerProperty("Intention", SortableComboBox.class, null, "Intention", null, Table.ALIGN_LEFT);
		legislatorTable.addContainerProperty("Note", SortableTextArea.class, null, "Note", null, Table.ALIGN_CENTER);
		legislatorTable.setSortDisabled(false);
		legislatorTable.setColumnExpandRatio("Engage", 0.1f);
		legislatorTable.setColumnExpandRatio("Completed", 0.1f);
		legislatorTable.setColumnExpandRatio("Name", 0.2f);
		legislatorTable.setColumnExpandRatio("Intention", 0.15f);
		// Ratios add up to 1.0 in both layouts; with Email added, Note and Assigned give up 0.05
		// each to make room.
		legislatorTable.setColumnExpandRatio("Note", 0.3f);
		legislatorTable.setColumnExpandRatio("Assigned", 0.15f);
		
		if(Driver.groupName.equals("BiState") || Driver.groupName.equals("NHSBA")){
			legislatorTable.setColumnExpandRatio("Email", 0.1f);
			legislatorTable.setColumnExpandRatio("Note", 0.25f);
			legislatorTable.setColumnExpandRatio("Assigned", 0.1f);
		}
		
		
		legislatorTable.setWidth("100%");
		legislatorTable.setImmediate(true);
		
		legLayout.addComponent(legislatorTable);
		
		tasksLayout.addComponent(legLayout);
		
		IndexedContainer ic = new IndexedContainer() {
			  public Collection<?> getSortableContainerPropertyIds() {
			    return getContainerPropertyIds();
			  };
			};
			ic.setItemSorter(new DefaultItemSorter(new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					if(o1 instanceof CheckBox && o2 instanceof CheckBox){
						Boolean b1 = ((CheckBox)o1).booleanValue();
						Boolean b2 = ((CheckBox)o2).booleanValue();
						return b1.compareTo(b2);
					}else if(o1 instanceof Button && o2 instanceof Button){
						String caption1 = ((Button)o1).getCaption().toLowerCase();
						String caption2 = ((Button)o2).getCaption().toLowerCase();
						return caption1.compareTo(caption2);
					}else if(o1 instanceof String && o2 instanceof String){
						String s1 = ((String) o1).toLowerCase();
						String s2 = ((String) o2).toLowerCase();
						return s1.compareTo(s2);
					}else{
						return 0;
					}
				}
			}));
	
			VerticalLayout billsLayout = new VerticalLayout();
			billsLayout.setSpacing(true);		
			
			// The bills column shows either the client box or a bill filter box above the finder
			// field and the table.
			if (Driver.groupTasksByClient) {
				billsLayout.addComponent(clientsCB);
			} else {
			
				options = ont.getBillFilterOptions(user);
				selections = new ArrayList<String>();
				final MultiSelectComboBox filterCB = new MultiSelectComboBox(options, "Filters", selections);
				
				filterCB.setWidth("75%");
				filterCB.addListener(new Property.ValueChangeListener() {
					
					public void valueChange(
							com.vaadin.data.Property.ValueChangeEvent event) {
						ArrayList<String> selectedItems = filterCB.getSelectedItems();
						for(String item : selectedItems){
							System.out.println(item + "|\t" + (int)item.charAt(item.length()-1));
						}
						// The selected filter names go to the ontology, and its result replaces
						// the bills table contents.
						ArrayList<Bill> results = ont.getBillsForFilter(user,selectedItems);
						refreshBillsTable(results);
					}
				});
				billsLayout.addComponent(filterCB);
			} 
		
			billsLayout.addComponent(findBillTF);
			billsLayout.addComponent(billsTable);
			
		// Two columns: bills on the left at 0.3 and tasks with meetings on the right at 0.65.
		GridLayout layout = new GridLayout(2, 1);
		layout.setSpacing(true);

		billsLayout.setSizeFull();

		tasksLayout.setSizeFull();
		
		layout.setSizeFull();
		
		layout.addComponent(billsLayout, 0, 0);
		layout.addComponent(tasksLayout, 1, 0);
		
		
		layout.setColumnExpandRatio(0, 0.3f);
		layout.setColumnExpandRatio(1, 0.65f);
		
		layout.setComponentAlignment(tasksLayout, Alignment.TOP_LEFT);
		layout.setComponentAlignment(billsLayout, Alignment.TOP_LEFT);	
		
		
		
		addComponent(layout);
		setSizeFull();

		// Detaching the previous listener keeps exactly one bill listener on the reused table.
		if(billsTableListener != null)
			billsTable.removeListener(billsTableListener);
		billsTable.addListener(billsTableListener = new Property.ValueChangeListener() { 
			
			public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {		
				Object selectedItemID = billsTable.getValue();
				System.out.println("Bill values change");

				// On a selection the tasks and the meeting table, built from every legislator, are
				// rebuilt first. updateLegs is then false while the six filters are cleared, so
				// any listener calls they cause skip rebuilding, and true again afterwards.
				// Preselecting the bill's committees can then narrow the table to those
				// committees.
				if(selectedItemID != null){
					bill = (Bill)selectedItemID;
					System.out.println(bill.getBillNum());

					tasksTable.removeAllItems();

					refreshTasksTable(bill);
					
					updateLegs = true;
					updateMeetingTable(bill, ont.getAllLegislators());
					updateLegs = false;
					addButton.setEnabled(true);
					filterLayout.setEnabled(true);
					districtCB.setSelectedItems(new ArrayList<String>());
					partyCB.setSelectedItems(new ArrayList<String>());
					bodyCB.setSelectedItems(new ArrayList<String>());
					committeeCB.setSelectedItems(new ArrayList<String>());
					countyCB.setSelectedItems(new ArrayList<String>());
					ratingCB.setSelectedItems(new ArrayList<String>());
					updateLegs = true;
					
					if(Driver.testMode || Driver.listCommitteesInTasks)
						committeeCB.setSelectedItems(bill.getCommittees());
					
				}else{
					// With nothing selected, both tables and all filters are cleared, and
					// updateLegs stays false so filter changes do nothing until the next bill.
					System.out.println("nothing selected");
					
					tasksTable.removeAllItems();
					legislatorTable.removeAllItems();
					bill = null;
					addButton.setEnabled(false);
					filterLayout.setEnabled(false);	
					updateLegs = false;
					districtCB.setSelectedItems(new ArrayList<String>());
					partyCB.setSelectedItems(new ArrayList<String>());
					bodyCB.setSelectedItems(new ArrayList<String>());
					committeeCB.setSelectedItems(new ArrayList<String>());
					countyCB.setSelectedItems(new ArrayList<String>());
					ratingCB.setSelectedItems(new ArrayList<String>());
					legislatorTable.setCaption("Legislator Meetings:");

				}

				
			}	
		});
		
		// Delete is enabled only while a task row is selected.
		tasksTable.addListener(new Property.ValueChangeListener(){

			public void valueChange(Property.ValueChangeEvent event) {
				Object selectedItemID = tasksTable.getValue();
				if(selectedItemID != null){
					deleteButton.setEnabled(true);
				}else{
					deleteButton.setEnabled(false);
				}		
			}
			
		});
		
		// The read-only state is applied last, once every component has been added.
		this.makeReadOnly(this.shouldLock());
	}

	/**
	 * Reads the six filter selections and asks the ontology for matching legislators; the call
	 * takes them in the order districts, parties, chambers, committees, counties, ratings, which
	 * differs from the order they are read here.
	 */
	protected void filterLegsList(Bill bill) {
		ArrayList<String> districts = districtCB.getSelectedItems();
		ArrayList<String> chambers = bodyCB.getSelectedItems();
		ArrayList<String> committees = committeeCB.getSelectedItems();
		ArrayList<String> counties = countyCB.getSelectedItems();

		
		ArrayList<String> parties = partyCB.getSelectedItems();
		ArrayList<String> ratings = ratingCB.getSelectedItems();
		
		ArrayList<Legislator> legs = ont.getLegislatorsForFilters(districts, parties, chambers, committees, counties, ratings);
		
		updateMeetingTable(bill, legs);
	}

	/**
	 * Does nothing unless a bill is given and updateLegs is set. Otherwise it loads the legislator
	 * tasks for the bill (client-scoped in client mode), the meetings map, vote options and peers,
	 * and builds one row per legislator. Its listeners share state through engageCB's data, just
	 * as the task rows do through completionCB.
	 */
	protected void updateMeetingTable(Bill bill, ArrayList<Legislator> legs) {
		if(bill != null && updateLegs){
			legislatorTable.removeAllItems();				
			legislatorTable.setCaption("Legislator Meetings:  \n(" + bill.getBillNum() + " in: " + NHOntologyClientInterface.makeListIntoString(bill.getCommittees()) + 
					" and Sponsored by: " + bill.getSponsorsList(true) + ")");


			HashMap<Legislator, LegislatorTask> legTaskMap;
			int index = 0;
			long start = System.currentTimeMillis();
			if (!Driver.groupTasksByClient) {
				legTaskMap = ont.getLegislatorTasksMapForBill(Driver.getInstance().getCurrentUser(), bill);
			} else {
				legTaskMap = ont.getLegislatorTasksMapForBill(Driver.getInstance().getCurrentUser(), bill, client);
			}
			System.out.println("leg tasks:" +legTaskMap.size());
			long end = System.currentTimeMillis();
			System.out.println("got tasks maps in:" +(end-start));
			start = end;
			meetingsMap = ont.getLegislatorBillMeetings(Driver.getInstance().getCurrentUser());
			end = System.currentTimeMillis();
			System.out.println("got meeting maps in:" +(end-start));
			
			final ArrayList<String> intendedVoteOptions = ont.getIntendedVoteOptions();
			peerAccounts = ont.getPeerAccounts(Driver.getInstance().getCurrentUser());
			start = System.currentTimeMillis();
			for(final Legislator leg : legs){
				
				System.out.println("get meetings for:" + leg.getFullName() + "\t" + bill.getBillNum());
				LegislatorTask legTask = legTaskMap.get(leg);
				final SortableCheckBox engageCB = new SortableCheckBox();
				engageCB.setData(legTask);
				final SortableCheckBox completedCB = new SortableCheckBox();
				final SortableTextArea noteTA = new SortableTextArea();
				
				final SortableComboBox intentionCB = new SortableComboBox();
				
				final MultiSelectComboBox assignmentCB = new MultiSelectComboBox(new ArrayList<String>(), " People", new ArrayList<String>());
				// A legislator without a task for this bill gets one created and saved
				// immediately, so showing the table persists a task for every listed legislator.
				// Defaults are: not engaged, not completed, an encrypted empty note and a
				// single-space intention. It is linked to the group, the bill, the client in
				// client mode, and the legislator.
				if(legTask == null){
					System.out.println("didn't find leg task for:\t" + leg.getFullName() + "\t" + bill.getBillNum());
					
					legTask = new LegislatorTask();
					HashMap<String, String> values = new HashMap<String, String>();
					values.put("shouldEngage", "false");
					values.put("isCompleted", "false");
					values.put("hasLegTaskNote", AES.encrypt(""));
					values.put("hasVoteIntention", " ");
					Resource legTaskResource = ont.createResourceAndPopulateWithMap("LegislatorTask", values);				
					ont.addObjectPropertyToResource(Driver.getInstance().getCurrentUser().getGroupResource(), "hasLegislatorTask",legTaskResource);
					ont.addObjectPropertyToResource(bill.getBillResource(), "hasLegislatorTask",legTaskResource);
					if (Driver.groupTasksByClient) {
						ont.addObjectPropertyToResource(client.getClientResource(), "hasLegislatorTask",legTaskResource);
					}
					ont.addObjectPropertyToResource(legTaskResource, "hasLegislator", leg.getLegResource());
					legTask.setLegTaskResource(legTaskResource);
					
					legTask.setLegResource(leg.getLegResource());
					legTask.setBillResource(bill.getBillResource());
					engageCB.setData(legTask);
					
				}
				
				
				
				engageCB.setImmediate(true);
				engageCB.setData(legTask);
				engageCB.setValue(legTask.isShouldEngage());
				// Writes the engage flag, adds this bill to or removes it from the legislator's
				// entry in meetingsMap, logs the change, and then enables or disables the rest of
				// the row.
				engageCB.addListener(new Button.ClickListener() {
					
					public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {
						Button button = event.getButton();
						CheckBox cb = (CheckBox)button;

						LegislatorTask legTask = (LegislatorTask)engageCB.getData();
						Resource legTaskResource = legTask.getLegTaskResource();
						ont.setDataPropertyValue(legTaskResource, "shouldEngage", cb.booleanValue() + "");
						
						if(cb.booleanValue()){
							Legislator leg2 = ont.getLegislator(legTask.getLegResource());
							if(!meetingsMap.containsKey(leg2)){
								meetingsMap.put(leg2, new ArrayList<Resource>());
							}
							ArrayList<Resource> legBills = meetingsMap.get(leg2);
							legBills.add(bill.getBillResource());
							meetingsMap.put(leg2, legBills);
							
						}else{
							Legislator leg2 = ont.getLegislator(legTask.getLegResource());
							ArrayList<Resource> legBills = meetingsMap.get(leg2);
							// A legislator with no entry gets an empty list, so the removal is a
							// no-op instead of a null dereference.
							if(legBills == null)
								legBills = new ArrayList<Resource>();
							legBills.remove(bill.getBillResource());
							meetingsMap.put(leg2, legBills);
						}
						if(cb.booleanValue()){
							ont.addValueChange(legTask.getLegTaskResource(), "shouldEngage", false, !cb.booleanValue() + "", cb.booleanValue() + "", Driver.getInstance().getCurrentUser(),  
								"Engage " + leg.getFullName() + " about " + bill.getBillNum(), false, false);
						}else{
							ont.addValueChange(legTask.getLegTaskResource(), "shouldEngage", false, !cb.booleanValue() + "", cb.booleanValue() + "", Driver.getInstance().getCurrentUser(), 
								"Do not engage " + leg.getFullName() + " about " + bill.getBillNum(), false, false);
						}

						
						legTask.setShouldEngage(engageCB.booleanValue());
						engageCB.setData(legTask);		
						// The same rule is applied when rows are built: completion, intention,
						// assignment and note are editable only while the legislator is marked for
						// engagement.
						completedCB.setEnabled(engageCB.booleanValue());
						intentionCB.setEnabled(engageCB.booleanValue());
						assignmentCB.setEnabled(engageCB.booleanValue());
						noteTA.setEnabled(engageCB.booleanValue());

					}
				});
				
				completedCB.setImmediate(true);
				completedCB.setData(legTask);
				completedCB.setValue(legTask.isCompleted());
				completedCB.setEnabled(engageCB.booleanValue());
				completedCB.addListener(new Button.ClickListener() {
					
					public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {
						Button button = event.getButton();
						CheckBox cb = (CheckBox)button;
						
						// The legislator and bill are reloaded from the ontology by the resources
						// stored on the task, not taken from the captured variables.
						LegislatorTask taskItem = (LegislatorTask)engageCB.getData();
						Resource legTaskResource = taskItem.getLegTaskResource();
						
						Legislator leg = ont.getLegislator(taskItem.getLegResource());
						
						ont.setDataPropertyValue(legTaskResource, "isCompleted", cb.booleanValue() + "");
						
						// As for plain tasks, the notice goes to the stored assignees and includes
						// the vote intention and the decrypted note.
						ArrayList<Account> recipients = taskItem.getAssignedPeople();
						Account doer = Driver.getInstance().getCurrentUser();
						Bill bill = ont.getBill(taskItem.getBillResource());
						// notify the assigned people about the meeting's completion change
						if(Driver.taskCompletionNotification || Driver.groupName.equals("BiState") || Driver.groupName.equals("NHSBA")){
							if(completedCB.booleanValue()){
								String subject = bill.getBillNum() + " Task Completed";
								
								String body = "";
								body += "Bill:" + bill.getBillNum() + "\t" + bill.getTitle();
								body += "\nTask: Meeting with " + leg.getFullName() + "\n";
								body += "\nIntention:" + taskItem.getVoteIntention() + "\n";
								body += "\nNote:" + AES.decrypt(taskItem.getNote()) + "\n";
								body += "\nBy:" + doer.getFullName();
									
								MessageSender.sendEmail(recipients, subject, body, null);
							}else{
								String subject = bill.getBillNum() + " Task NOT Completed";
								
								String body = "";
								body += "Bill:" + bill.getBillNum() + "\t" + bill.getTitle();
								body += "\nTask: Meeting with " + leg.getFullName() + "\n";
								body += "\nIntention:" + taskItem.getVoteIntention() + "\n";
								body += "\nNote:" + AES.decrypt(taskItem.getNote()) + "\n";
								body += "\nBy:" + doer.getFullName();
									
								MessageSender.sendEmail(recipients, subject, body, null);
								
							}
						}
						if(cb.booleanValue()){
							ont.addValueChange(taskItem.getLegTaskResource(), "isCompleted", false,  !cb.booleanValue() + "", cb.booleanValue() + "",  Driver.getInstance().getCurrentUser(),    
									"Completed Meeting with " + leg.getFullName() + " about " + bill.getBillNum(), false, false);
						}else{
							ont.addValueChange(taskItem.getLegTaskResource(), "isCompleted", false,  !cb.booleanValue() + "", cb.booleanValue() + "",  Driver.getInstance().getCurrentUser(),    
									"Uncompleted Meeting with " + leg.getFullName() + " about " + bill.getBillNum(), false, false);
						}
						taskItem.setCompleted(cb.booleanValue());
						engageCB.setData(taskItem);	
						
					}
				});
				
				String legName = leg.getFullName();

				// The note is decrypted for display; new tasks start with an encrypted empty
				// string.
				noteTA.setValue(AES.decrypt(legTask.getNote()));
				noteTA.setData(legTask);
				noteTA.setSizeFull();
				noteTA.setImmediate(true);
				noteTA.setEnabled(engageCB.booleanValue());
				noteTA.addListener(new Property.ValueChangeListener() {
					
					public void valueChange(
							com.vaadin.data.Property.ValueChangeEvent event) {
						TextArea ta = noteTA;
						LegislatorTask legTask = (LegislatorTask)engageCB.getData();
						String text = AES.encrypt(ta.getValue().toString());
						
						System.out.println(legTask.getNote() + " set note to " + text);
						ont.setDataPropertyValue(legTask.getLegTaskResource(), "hasLegTaskNote", text);	
						
						ont.addValueChange(legTask.getLegTaskResource(), "hasLegTaskNote", true, legTask.getNote(), text,  Driver.getInstance().getCurrentUser(),    
								"Set Meeting Note with " + leg.getFullName() + " about " + bill.getBillNum(), false, false);		
						legTask.setNote(text);
						engageCB.setData(legTask);	

					}
				});
				

				for(String option : intendedVoteOptions){
					intentionCB.addItem(option);
				}
				
				intentionCB.setValue(legTask.getVoteIntention());
				intentionCB.setImmediate(true);
				intentionCB.setWidth("95%");
				intentionCB.setEnabled(engageCB.booleanValue());
				intentionCB.addListener(new Property.ValueChangeListener() {
					
					public void valueChange(
							com.vaadin.data.Property.ValueChangeEvent event) {
						TextArea ta = noteTA;
						LegislatorTask legTask = (LegislatorTask)engageCB.getData();
						// A cleared intention is stored as a single space, the same default new
						// legislator tasks get.
						String intentedVote = intentionCB.getValue() == null ? " " : intentionCB.getValue().toString();
						System.out.println("set intended vote to " + intentedVote);
						ont.setDataPropertyValue(legTask.getLegTaskResource(), "hasVoteIntention", intentedVote);
						
						ont.addValueChange(legTask.getLegTaskResource(), "hasVoteIntention", false, legTask.getVoteIntention(), intentedVote,  Driver.getInstance().getCurrentUser(),    
								"Set Vote Intention for " + leg.getFullName() + " about " + bill.getBillNum(), false, false);	
						
						legTask.setVoteIntention(intentedVote);
						engageCB.setData(legTask);	

					}
				});
				
				
				final SortableComboBox otherBillsCB = new SortableComboBox();
				otherBillsCB.setWidth("95%");
				otherBillsCB.setImmediate(true);
				otherBillsCB.setNullSelectionAllowed(false);

				start = System.currentTimeMillis();
				ArrayList<Resource> billResources = meetingsMap.get(leg);
				if(billResources == null)
					billResources = new ArrayList<Resource>();
				
				ArrayList<Bill> bills = new ArrayList<Bill>();
				for(Resource billResource : billResources){
					bills.add(ont.getBill(billResource));
				}
				end = System.currentTimeMillis();
				int size = 0;
				if(bills != null)
					size = bills.size();
				if(bills != null && bills.size() > 0){
					Collections.sort(bills);
					if(bills.contains(bill)){
						size--;
					}
					otherBillsCB.addItem(size + " Bills");
					
					for(Bill b : bills){
						if(!bill.equals(b))
							otherBillsCB.addItem(b.getBillNum());
					}
					otherBillsCB.setValue(size + " Bills");
				} 
				if(size == 0 || bills == null || bills.size() == 0){
					otherBillsCB.addItem("None");
					otherBillsCB.setValue("None");
				}
					
				// Built like the task assignment box: sorted peer names as options, stored
				// assignees preselected, and the listener attached afterwards.
				final ArrayList<Account> assignedPeople = legTask.getAssignedPeople();
				
				assignmentCB.setData(legTask);
				assignmentCB.setImmediate(true);
				assignmentCB.setWidth("95%");
				ArrayList<String> names = new ArrayList<String>();
				for(Account acct : peerAccounts){
					names.add(acct.getFullName());
					accountMap.put(acct.getFullName(), acct);
				}
				Collections.sort(names);
				assignmentCB.setOptions(names);
				assignmentCB.refresh();
				
				ArrayList<String> selections = new ArrayList<String>();
				
				if(assignedPeople != null && assignedPeople.size() != 0){
					for(Account acct : assignedPeople){
						selections.add(acct.getFullName());
					}
				}
				assignmentCB.setSelectedItems(selections);
				
				assignmentCB.refresh();
				assignmentCB.setEnabled(engageCB.booleanValue());
				assignmentCB.addListener(new Property.ValueChangeListener() {
					
					
					@Override
					public void valueChange(
							com.vaadin.data.Property.ValueChangeEvent event) {
						LegislatorTask legTask = (LegislatorTask)engageCB.getData();
						// Every hasMeetingAssignment link is removed, then one is re-added per
						// selected name found in accountMap; the change is logged only if the
						// account list differs.
						ont.removePropertyFromResource(legTask.getLegTaskResource(), "hasMeetingAssignment");
						
						ArrayList<String> selections = assignmentCB.getSelectedItems();
						ArrayList<Account> list = new ArrayList<Account>();
						System.out.println("selections:" + selections);
						for(String name : selections){
							Account acct = accountMap.get(name);
							if(acct != null){
								ont.addObjectPropertyToResource(legTask.getLegTaskResource(), "hasMeetingAssignment", acct.getAccountResource());
								list.add(acct);
							}
						}
						if(!list.equals(legTask.getAssignedPeople())){
							ont.addValueChange(legTask.getLegTaskResource(), "hasMeetingAssignment", false, legTask.getAssignedPeople().toString(), list.toString(),
									Driver.getInstance().getCurrentUser(),  "Set Assignments for " + leg.getFullName() + " about " + bill.getBillNum(), false, false);	
						}
						legTask.setAssignedPeople(list);
						engageCB.setData(legTask);	

					
					}
				});
				
				// The name cell is a mailto link to the legislator's email and opens in a new
				// window.
				LinkLabel legLabel = new LinkLabel("mailto:" + leg.getEmail(), legName);
				legLabel.setNewWindow(true);
				
				final Button emailButton = new Button("Email");
				emailButton.setImmediate(true);
				emailButton.addListener(new Button.ClickListener() {
					
					@Override
					public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {
						System.out.println("email:" + assignmentCB.getSelectedItems());
						// Recipients are the selected names resolved to accounts; the task gets
						// the legislator's name with email and the bill description before its
						// email text is built.
						ArrayList<Account> tos = new ArrayList<Account>();
						for(String name : assignmentCB.getSelectedItems()){
							Account acct = ont.getAccountByFullName(Driver.getInstance().getCurrentUser(), name);
							tos.add(acct);
						}
						LegislatorTask legTask = (LegislatorTask)engageCB.getData();
						legTask.setLegName(leg.getFullName() + " (" + leg.getEmail() + ")");
					
						 String billDesc = "";
						 billDesc += bill.getTitle() + "\n";
						 billDesc += NHOntologyClientInterface.getURLForBill(bill) + "\n";
						 billDesc += bill.getPrimarySponsorsList();
						 legTask.setBillDesc(billDesc);
						 
						 String body = legTask.getEmailText();
						 String subject = "Meeting Assignment for " + bill.getBillNum() + " w/ " + leg.getFullName();
						 
						 MessageSender.sendEmail(tos, subject, body, null);
					}
				});
				
				// Object order must match the legislatorTable columns, with Email first only for
				// the two group names.
				if(Driver.groupName.equals("BiState") || Driver.groupName.equals("NHSBA"))
					legislatorTable.addItem(new Object[] {emailButton, engageCB, assignmentCB, completedCB, legLabel, intentionCB, noteTA }, index++);
				else
					legislatorTable.addItem(new Object[] {engageCB, assignmentCB, completedCB, legLabel, intentionCB, noteTA }, index++);
				
				
			}
			legislatorTable.refreshRowCache();
			end = System.currentTimeMillis();
			System.out.println("updated table in:" + (end-start));
			
		}
	}

}
