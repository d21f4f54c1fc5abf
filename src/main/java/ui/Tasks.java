/*
 * Builds a Vaadin panel where users track bills, manage each bill's tasks and plan legislator
 * meetings, and every edit is written through ont_2 to the ontology store and also logged as a
 * value change. refresh() builds the whole layout. The left side holds the bills list with its
 * track, find and filter or client controls. The right side holds the tasks table, an optional
 * people table, the legislator filters and the meetings table. Selecting a bill stores it in the
 * shared bill field, then calls refreshTasksTable and updateMeetingTable and enables the add
 * buttons; the add and delete buttons change task resources and then rebuild the tasks table.
 * Within a row, every widget reads and writes one Task (or LegislatorTask) object through a single
 * checkbox's data, and much of the layout and email behaviour depends on Driver static flags and
 * Driver.groupName.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Upload.SucceededEvent;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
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
import util.FileDownloadResource;
import util.Legislator;
import util.LegislatorTask;
import util.MessageSender;
import util.Task;
import util.UploadReceiverForBillFile;

/**
 * Panel whose UI exists only after refresh() runs, since the constructor just stores the ontology
 * client; refresh can be called again to rebuild everything.
 */
public class Tasks extends SystemPanel {

	/**
	 * Ontology client used for every read and write in this panel, including the value-change log
	 * entries recorded after each edit.
	 */
	private NHOntologyClientInterface ont_2;

	/**
	 * Final, so it survives repeated refresh() calls; its item ids are Bill objects, so getValue()
	 * on a selection returns the Bill itself.
	 */
	private final Table billsTable = new Table();
	/**
	 * Kept so refresh() can detach the listener it added last time before adding a new one;
	 * billsTable is reused across refreshes, so without this each refresh would stack another
	 * listener and a selection would rebuild the tasks several times.
	 */
	private Property.ValueChangeListener billsTableListener;

	/**
	 * Recreated on every refresh(); item ids are Task objects, so the selected value is the Task
	 * shown in that row.
	 */
	private Table tasksTable = new Table();
	/**
	 * Bill currently selected in billsTable, set and cleared by the bills listener; the add-task
	 * buttons, the delete button and the legislator filter listeners all read it when they fire.
	 */
	private Bill bill = null;

	/**
	 * Recreated on every refresh(); rows are keyed by a running integer index rather than by
	 * legislator.
	 */
	private Table legislatorTable = new Table();
	private ComboBox legislatorFilterCB = new ComboBox("Filter:");

	/**
	 * Peer accounts of the current user, reloaded for each task row and once per meetings-table
	 * build, and used to fill assignment options.
	 */
	private ArrayList<Account> peerAccounts;

	/**
	 * Maps an account's full name to the Account; it is filled while building assignment combos
	 * and read by their listeners to turn selected names back into accounts, so two accounts with
	 * the same full name collapse to whichever was stored last.
	 */
	HashMap<String, Account> accountMap;

	/**
	 * Created only when Driver.groupTasksByClient is set; its items are client abbreviations, not
	 * Client objects.
	 */
	private ComboBox clientsCB;
	/**
	 * Client chosen in clientsCB, or null; when tasks are grouped by client it scopes task queries
	 * and is linked to every new task and legislator task.
	 */
	private Client client;
	/**
	 * The six legislator filter combos are recreated in refresh() and read together by
	 * filterLegsList.
	 */
	private MultiSelectComboBox districtCB;
	private MultiSelectComboBox partyCB;
	private MultiSelectComboBox bodyCB;
	private MultiSelectComboBox committeeCB;
	private MultiSelectComboBox countyCB;
	private MultiSelectComboBox ratingCB;
	private MultiSelectComboBox tagsCB;
	/**
	 * Legislator to the bill resources that legislator is marked for meetings on; reloaded in
	 * updateMeetingTable and edited in place by the engage checkbox so the "Others" column stays
	 * current.
	 */
	private HashMap<Legislator, ArrayList<Resource>> meetingsMap = new HashMap<Legislator, ArrayList<Resource>>();
	/**
	 * Gate for updateMeetingTable: while false, the call returns without touching the meetings
	 * table; the bills listener raises it around the initial build and again after resetting the
	 * filters.
	 */
	boolean updateLegs = false;
	private Table peopleTable = new Table();
	/**
	 * Task whose assignment was last toggled in peopleTable; the task email button uses it in
	 * place of the row's task when both refer to the same task resource.
	 */
	private Task activeTask = null;
	/**
	 * When true, the bills list is limited to bills assigned to the current user, and, if
	 * portalClient is set, account lists are limited to accounts assigned to that client.
	 */
	private boolean portalViewMode = false;
	private Client portalClient = null;

	/**
	 * Only stores the client and creates the name map; no widgets are built until refresh().
	 */
	public Tasks(NHOntologyClientInterface initOnt) {
		this.ont_2 = initOnt;
		accountMap = new HashMap<String, Account>();
	}

	/**
	 * Fills billsTable from the given list, first applying the assigned-bills restrictions; the
	 * caller's list is sorted in place, and filtering keeps that order because the loops copy
	 * matching bills in sequence.
	 */
	protected void refreshBillsTable(ArrayList<Bill> bills) {

		Collections.sort(bills);
		billsTable.removeAllItems();

		int index = 0;
		// The assigned-only filter applies only when a setup account is configured, the flag is
		// on, a user is logged in, and that user is neither the setup account nor "admin".
		if (Driver.setupAccount != null && Driver.onlyListAssignedBills) {
			if (Driver.getInstance() != null && Driver.getInstance().getCurrentUser() != null &&

			!Driver.getInstance().getCurrentUser().getUsername().equals(Driver.setupAccount)

					&& (!Driver.getInstance().getCurrentUser().getUsername().equals("admin"))

					&& Driver.onlyListAssignedBills) {

				// Keeps each given bill that also appears in the user's assigned list; contains
				// relies on Bill.equals, and the cost grows with the product of both list sizes.
				ArrayList<Bill> assignedBills = ont_2.getAssignedBills(Driver.getInstance().getCurrentUser());
				ArrayList<Bill> cleaned = new ArrayList<Bill>();
				for (Bill loopBill : bills) {
					if (assignedBills.contains(loopBill)) {
						cleaned.add(loopBill);
					}
				}
				bills = cleaned;
			}
		}

		
		// In portal mode the same assigned-bills filter runs for every user, including admin; it
		// needs a Driver instance with a current user.
		if (portalViewMode) {
			ArrayList<Bill> assignedBills = ont_2.getAssignedBills(Driver.getInstance().getCurrentUser());
			ArrayList<Bill> cleaned = new ArrayList<Bill>();
			for (Bill loopBill : bills) {
				if (assignedBills.contains(loopBill)) {
					cleaned.add(loopBill);
				}
			}
			bills = cleaned;
		}
		
		// This loop variable shadows the bill field, so nothing here touches the selected bill.
		for (Bill bill : bills) {
			String billNumField = bill.getBillNum();
			// Priority bills get a "* " prefix, and a crossfiled number longer than three
			// characters is appended in parentheses; a priority HB 12 crossfiled with SB 7 shows
			// as "* HB 12 (SB 7)".
			if (bill.isPriority()) {
				billNumField = "* " + billNumField;
			}
			if (bill.getCrossfiledBillNum() != null && bill.getCrossfiledBillNum().length() > 3) {
				billNumField += " (" + bill.getCrossfiledBillNum() + ")";
			}

			// The title goes in as a Label fixed at 75px high, so long titles are clipped to that
			// row height instead of stretching it.
			Label label = new Label(bill.getTitle());

			label.setHeight("75px");

			// The Bill is the item id, which is what lets the bills listener and the find box
			// select rows by Bill.
			this.billsTable.addItem(new Object[] { billNumField, label }, bill);
		}

		// Shows min(n + 2, 10) rows: 3 bills give 5 rows, and 40 give 10. Because the page length
		// is always at least 2, the cache rate n / pageLength never divides by zero; 40 / 10 gives
		// 4, and 3 / 5 gives 0.
		this.billsTable.setPageLength(Math.min(bills.size() + 2, 10));
		this.billsTable.setCacheRate(bills.size() / billsTable.getPageLength());
		this.billsTable.refreshRowCache();
	}

	/**
	 * Rebuilds tasksTable for the given bill with one row per task, made of editable widgets whose
	 * listeners write each change to the store, log it and update the in-memory Task; row contents
	 * depend on the group and flags.
	 */
	protected void refreshTasksTable(final Bill bill) {
		this.tasksTable.removeAllItems();
		this.tasksTable.setSortDisabled(false);
		this.tasksTable.setCaption(bill.getBillNum() + " Tasks");
		// Captured once, so every listener created below acts for the user who was logged in when
		// the table was built.
		final Account user = Driver.getInstance().getCurrentUser();
		long start = System.currentTimeMillis();
		ArrayList<Task> tasks;
		// With client grouping on, only tasks tied to the currently chosen client are loaded.
		if (!Driver.groupTasksByClient) {
			tasks = ont_2.getTasks(user, bill);
		} else {
			tasks = ont_2.getTasks(user, bill, new Client[] { client });
		}
		long end = System.currentTimeMillis();
		System.out.println("got tasks in:" + (end - start));

		// Uses Task's natural ordering, so rows appear in that order until the user sorts a
		// column.
		Collections.sort(tasks);

		int index = 0;
		for (final Task task : tasks) {

			// Each task's attachment folder is dbDirectory/files/<session>/<bill
			// number>/attachments/<task resource>; the upload receiver below is given the same
			// attachments/<task resource> suffix.
			final File directory = new File(Driver.dbDirectory + "/files/" + bill.getSession() + "/" + bill.getBillNum()
					+ "/" + "attachments/" + task.getTaskResource().toString());
			// This checkbox's data holds the row's Task; every other listener in the row reads and
			// writes the task through completionCB.getData(), so all cells work on one shared
			// object.
			final SortableCheckBox completionCB = new SortableCheckBox();
			completionCB.setImmediate(true);
			completionCB.setData(task);
			completionCB.setValue(task.isCompleted());
			// On click, this writes the new state, logs it, optionally emails the assignees, and
			// only then updates the in-memory task.
			completionCB.addListener(new Button.ClickListener() {
				public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

					Task task = (Task) completionCB.getData();
					// Completion is stored as the string "true" or "false".
					ont_2.setDataPropertyValue(task.getTaskResource(), "isTaskCompleted",
							String.valueOf(event.getButton().booleanValue()));

					// The logged old value is simply the negation of the new one, for example
					// "false" to "true" when the box is checked, and the two branches differ only
					// in the log text.
					if (completionCB.booleanValue()) {
						ont_2.addValueChange(
								task.getTaskResource(),
								"isTaskCompleted",
								false,
								String.valueOf(!completionCB.booleanValue()),
								String.valueOf(completionCB.booleanValue()),
								Driver.getInstance().getCurrentUser(),
								("Completion of Task '" + task.getDescription() + "' for " + bill.getBillNum()), false,
								false);
					} else {
						ont_2.addValueChange(
								task.getTaskResource(),
								"isTaskCompleted",
								false,
								String.valueOf(!completionCB.booleanValue()),
								String.valueOf(completionCB.booleanValue()),
								Driver.getInstance().getCurrentUser(),
								("Uncompletion of Task '" + task.getDescription() + "' for " + bill.getBillNum()),
								false, false);
					}

					// Completion emails go to the task's assigned people and include the decrypted
					// note; the bill is reloaded from the task's bill resource, and if none is
					// found the email is skipped and only a console line is printed.
					if (Driver.taskCompletionNotification) {
						ArrayList<Account> recipients = task.getAssignedPeople();
						Account doer = Driver.getInstance().getCurrentUser();
						Bill bill = ont_2.getBill(task.getBillResource());
						if (bill == null) {
							System.out.println("bill not found:\t" + task.getBillResource());
						} else if (completionCB.booleanValue()) {
							String subject = bill.getBillNum() + " Task Completed";
							String body = "";
							body += "Bill:" + bill.getBillNum() + "\t" + (bill.getTitle());
							body += "Task:" + task.getDescription() + "\n";
							body += "Note:" + AES.decrypt(task.getNote()) + "\n";
							body += "By:" + doer.getFullName();

							MessageSender.sendEmail(recipients, subject, body, null);
						} else {
							String subject = bill.getBillNum() + " Task NOT Completed";
							String body = "";
							body += "Bill:" + bill.getBillNum() + "\t" + (bill.getTitle());
							body += "Task:" + task.getDescription() + "\n";
							body += "Note:" + AES.decrypt(task.getNote()) + "\n";
							body += "By:" + doer.getFullName();

							MessageSender.sendEmail(recipients, subject, body, null);
						}
					}
					
					// The in-memory state is updated last, after the store write, the log and the
					// email have all used the checkbox value.
					task.setCompleted(completionCB.booleanValue());
					completionCB.setData(task);
				}

			});

			// The description editor writes on every committed change because it is immediate.
			final SortableTextArea descTA = new SortableTextArea();
			descTA.setData(task);
			descTA.setValue(task.getDescription());
			// For group CC, tasks described exactly "Draft Testimony" or "Oral Testimony" are
			// locked, which matches the descriptions the two CC preset buttons create.
			if (Driver.groupName.equals("CC")) {
				if (task.getDescription().equals("Draft Testimony") || task.getDescription().equals("Oral Testimony")) {
					descTA.setReadOnly(true);
				}
			}
			descTA.setImmediate(true);
			descTA.setWidth("95%");
			descTA.addListener(new Property.ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {
					// Order matters here: the log entry takes its old value from
					// task.getDescription(), so the task may only be updated after addValueChange.
					Task task = (Task) completionCB.getData();
					ont_2.setDataPropertyValue(task.getTaskResource(), "hasTaskDescription", descTA
							.getValue().toString());

					ont_2.addValueChange(
							task.getTaskResource(),
							"hasTaskDescription",
							false,
							task.getDescription(),
							descTA.getValue().toString(),
							Driver.getInstance().getCurrentUser(),
							("Set " + bill.getBillNum() + " Task Description to '" + descTA.getValue().toString()
									+ "'"), false, false);

					task.setDescription(descTA.getValue().toString());
					completionCB.setData(task);
				}
			});

			// Priority choices come from the ontology; clearing the box is stored as "None", the
			// same placeholder the add buttons use for a new task.
			SortableComboBox priorityOptionsCB = new SortableComboBox();
			priorityOptionsCB.setData(task);
			priorityOptionsCB.setImmediate(true);
			for (String option : ont_2.getPriorityOptions()) {
				priorityOptionsCB.addItem(option);
			}
			priorityOptionsCB.setValue(task.getPriority());
			priorityOptionsCB.setWidth("95%");
			priorityOptionsCB.addListener(new Property.ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {

					Task task = (Task) completionCB.getData();
					String priority = event.getProperty().getValue() == null ? "None" : event.getProperty().getValue().toString();
					ont_2.setDataPropertyValue(task.getTaskResource(), "hasTaskPriority", priority);

					ont_2.addValueChange(
							task.getTaskResource(),
							"hasTaskPriority",
							false,
							task.getPriority(),
							priority,
							Driver.getInstance().getCurrentUser(),
							("Set " + bill.getBillNum() + " Task '" + task.getDescription() + "' Priority to "
									+ priority), false, false);

					task.setPriority(priority);
					completionCB.setData(task);
				}
			});

			// The assignment combo lists the current user's peers by full name and preselects the
			// names of the people already assigned.
			final MultiSelectComboBox assignmentCB = new MultiSelectComboBox(new ArrayList<String>(), " People",
					new ArrayList<String>());
			ArrayList<Account> assignedPeople = task.getAssignedPeople();
			assignmentCB.setData(task);
			assignmentCB.setImmediate(true);
			assignmentCB.setWidth("95%");

			// Peers are fetched again for every task row, and each fetch refreshes accountMap as
			// well.
			peerAccounts = ont_2.getPeerAccounts(Driver.getInstance().getCurrentUser());
			ArrayList<String> names = new ArrayList<String>();
			for (Account acct : peerAccounts) {
				names.add(acct.getFullName());
				accountMap.put(acct.getFullName(), acct);
			}

			assignmentCB.setOptions(names);
			assignmentCB.refresh();

			ArrayList<String> selections = new ArrayList<String>();
			if (assignedPeople != null && assignedPeople.size() != 0) {
				for (Account acct : assignedPeople) {
					selections.add(acct.getFullName());
				}
			}

			assignmentCB.setSelectedItems(selections);
			assignmentCB.refresh();

			// Rewrites the assignment in full: it removes every hasTaskAssignment value, then adds
			// one for each selected name found in accountMap; names missing from the map are
			// dropped without notice.
			assignmentCB.addListener(new Property.ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {

					Task task = (Task) completionCB.getData();
					ont_2.removePropertyFromResource(task.getTaskResource(), "hasTaskAssignment");
					ArrayList<String> selections = assignmentCB.getSelectedItems();
					System.out.println("selections:" + selections);
					ArrayList<Account> list = new ArrayList<Account>();
					for (String name : selections) {
						Account acct = accountMap.get(name);
						if (acct != null) {
							ont_2.addObjectPropertyToResource(task.getTaskResource(),
									"hasTaskAssignment", acct.getAccountResource());
							list.add(acct);
						}
					}

					// A change is logged only if the resolved accounts differ from the task's
					// current list; List.equals depends on order and on Account.equals, so the
					// same people in another order count as a change.
					if (!list.equals(task.getAssignedPeople())) {
						System.out.println("adding change value for assignment");
						ont_2.addValueChange(task.getTaskResource(), "hasTaskAssignment", false, task
								.getAssignedPeople().toString(), selections.toString(), Driver.getInstance()
								.getCurrentUser(),
								("Set Assignments for " + bill.getBillNum() + " Task '" + task.getDescription()
										+ "' to " + NHOntologyClientInterface.makeListIntoString(selections)), false,
								false);

						if (Driver.emailToDoAssignment) {
							ArrayList<Account> recipients = new ArrayList<Account>();
							ArrayList<Account> from = new ArrayList<Account>();

						}
					}
					task.setAssignedPeople(list);
					completionCB.setData(task);

				}
			});

			// A cleared date is stored as "None", otherwise as the Date's toString(); the log
			// records both dates through getDateText.
			SortablePopupDateField dueDate = new SortablePopupDateField();
			dueDate.setResolution(4);
			dueDate.setValue(task.getDueDate());
			dueDate.setImmediate(true);
			dueDate.setData(task);
			dueDate.setWidth("95%");
			dueDate.addListener(new Property.ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {

					Task task = (Task) completionCB.getData();
					ont_2.setDataPropertyValue(task.getTaskResource(), "hasTaskDueDate", event
							.getProperty().getValue() == null ? "None" : event.getProperty().getValue().toString());
					Date date = (Date) event.getProperty().getValue();

					ont_2.addValueChange(task.getTaskResource(), "hasTaskDueDate", false, NHOntologyClientInterface.getDateText(task.getDueDate()), NHOntologyClientInterface
							.getDateText(date), Driver.getInstance().getCurrentUser(), ("Set Due Date for "
							+ bill.getBillNum() + " Task '" + task.getDescription() + "' to "
							+ NHOntologyClientInterface.getDateText(date)), false, false);
					task.setDueDate(date);
					completionCB.setData(task);
				}
			});

			// Notes are stored encrypted and decrypted for display; a null result or the literal
			// text "null" is shown as empty.
			SortableTextArea noteTA = new SortableTextArea();
			String note = AES.decrypt(task.getNote());
			if (note == null || note.equals("null")) {
				noteTA.setValue("");
			} else {
				noteTA.setValue(note);
			}
			noteTA.setData(task);
			noteTA.setSizeFull();
			noteTA.setImmediate(true);
			noteTA.addListener(new Property.ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {

					TextArea ta = noteTA;

					Task task = (Task) completionCB.getData();
					// The whole text is encrypted before it is stored; the log gets the encrypted
					// old and new values plus a description that contains the plain new text, and
					// this is the only task change logged with the third argument true.
					String text = AES.encrypt(ta.getValue().toString());
					System.out.println(task.getNote() + " set note to " + text);
					ont_2.setDataPropertyValue(task.getTaskResource(), "hasTaskNote", text);
					ont_2.addValueChange(task.getTaskResource(), "hasTaskNote", true, task.getNote(),
							text, Driver.getInstance().getCurrentUser(),
							("Set Note for " + bill.getBillNum() + " Task '" + task.getDescription() + "' to '"
									+ ta.getValue().toString() + "'"), false, false);
					task.setNote(text);
					completionCB.setData(task);
				}
			});

			// Sends an email about this row's task; the recipients, subject, body and attachments
			// depend on the group and on the task description.
			Button emailButton = new Button("Email");
			emailButton.setImmediate(true);
			
			
			
			
			
			emailButton.addListener(new Button.ClickListener() {
				public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

					System.out.println("email:" + assignmentCB.getSelectedItems());
					ArrayList<Account> tos = new ArrayList<Account>();

					// For DAS, DOS, DES and ASEA, recipients come from the task selected in
					// tasksTable, which may be a different row; with nothing selected the list
					// stays empty. Other groups resolve the names chosen in this row's assignment
					// combo.
					if (Driver.groupName.equals("DAS") || Driver.groupName.equals("DOS")
							|| Driver.groupName.equals("DES") || Driver.groupName.equals("ASEA")) {
						Task t = (Task) tasksTable.getValue();
						if (t != null) {
							tos = t.getAssignedPeople();
						}
					} else {
						for (String name : assignmentCB.getSelectedItems()) {
							Account acct = ont_2.getAccountByFullName(user, name);
							tos.add(acct);
						}
					}

					Task task = (Task) completionCB.getData();
					// When the last peopleTable checkbox clicked was for this row's task,
					// activeTask is used in place of this row's task.
					if (activeTask != null && activeTask.getTaskResource().equals(task.getTaskResource())) {
						task = activeTask;
					}
					// The bill title, bill URL and primary sponsors are stored on the task, and
					// getEmailText then builds the default body used by the branches that don't
					// replace it.
					String billDesc = "";
					billDesc += bill.getTitle() + "\n";
					billDesc += NHOntologyClientInterface.getURLForBill(bill) + "\n";
					billDesc += bill.getPrimarySponsorsList();

					task.setBillDesc(billDesc);
					String body = task.getEmailText();
					String subject = "Task Assignment for " + bill.getBillNum();

					// DAS and DES "Get Bill Comments" tasks get an HTML request with fixed
					// reply-to and copy addresses, a bill comment form attached, and a return, so
					// none of the later branches runs.
					if (task.getDescription().contains("Get Bill Comments")
							&& (Driver.groupName.equals("DAS") || Driver.groupName.equals("DES"))) {
						String name = "";

						// With no due date the deadline phrase is left out below.
						String byDate = null;
						if (task.getDueDate() != null) {
							byDate = NHOntologyClientInterface.makeLongDateTimeText(task.getDueDate());
						}

						body = "<font face=\"arial\" size=\"3\">";
						body += "Please click on the link below and review the bill.  After you review the bill, please fill out the attached bill comment form.    As a reminder, a bill comment is an internal document that helps the Office of Policy, Research, and Government Affairs advise the Secretary on bills of interest to the Department.\n\n";
						body += "A bill comment requires the following:\n";
						body += "<ul>";
						body += ("<li>Thorough reading of the bill</li>");
						body += "<li>Summary of what the bill does</li>";
						body += "<li>Background information/context (why was the bill introduced) \ufffd this may require some quick research</li>";
						body += "<li>Insight/expertise that you may have</li>";
						body += "<li>Explanation of pros/cons</li>";
						body += "<li>Recommendation and explanation on what position Commerce should take (if any)</li>";
						body += "</ul>";

						// The note is decrypted and trimmed; a blank note adds nothing, and a
						// non-blank one is HTML-escaped so it can't alter the email's markup.
						String note = AES.decrypt(task.getNote()).trim();
						if (note.length() > 0) {
							body += ("<br>" + escapeHtml(note) + "<br>");
						}
						body += ("Send your comment by e-mail to Jordan Smith and Casey Brown");
						// Without a due date the sentence ends with a period; with one it ends
						// with the bolded date, followed by the closing signature and the font end
						// tag.
						if (byDate == null) {
							body += ".\n\n";
						} else {

							body += (" by <b>" + byDate + "</b>.\n\nCommerce OPRGA\n</font>");
						}

						body += "<h2>" + bill.getBillNum() + " - " + bill.getTitle() + "\n";
						// The heading links to the bill's latest text document if it has one,
						// otherwise to the bill's page URL.
						if (bill.getLatestTextDoc() != null) {
							body += (bill.getLatestTextDoc().getUrl() + "</h2>");
						} else {
							body += NHOntologyClientInterface.getURLForBill(bill) + "\n";
						}

						subject = bill.getBillNum() + " Bill Comment Request";
						// The comment form template is read from the base directory and is always
						// attached.
						File file = new File(Driver.baseDirectory.getAbsolutePath() + "/Bill Comment Form - Template.docx");
						
						String[] replyTos = new String[]{"jordan.smith@agency.example","casey.brown@agency.example"};
						

						ArrayList<String> ccsList = new ArrayList<String>();
						String[] ccs = new String[] { "jordan.smith@agency.example", "casey.brown@agency.example" };
						for (String cc : ccs) {
							ccsList.add(cc);
						}
						String[] emails = new String[tos.size()];
						for (int i = 0; i < tos.size(); i++) {
							emails[i] = tos.get(i).getEmail();
						}
						// The form takes slot 0 and the uploaded files follow: with two uploaded
						// files the array holds three. When the folder is missing or empty,
						// listFiles gives null or nothing, and only the form is sent.
						if (directory.listFiles() != null && directory.listFiles().length > 0) {
							File[] attachments = new File[directory.listFiles().length + 1];
							File[] list = directory.listFiles();
							attachments[0] = file;
							for (int i = 0; i < list.length; i++) {
								File item = list[i];
								attachments[i + 1] = item;
							}

							MessageSender.sendHTMLEmail(emails,replyTos, ccsList, subject, body, attachments);
						} else {
							MessageSender.sendHTMLEmail(emails,replyTos, ccsList, subject, body, file);
						}

						return;
					}

					else if (task.getDescription().contains("Get Fiscal Estimate")) {
						String name = "";

						String byDate = null;
						if (task.getDueDate() != null) {
							byDate = NHOntologyClientInterface.makeLongDateTimeText(task.getDueDate());
						}

						body = "<font face=\"arial\" size=\"3\">";
						body += ("The Office of Policy, Research, and Government Affairs received a fiscal estimate request from the Department of Legislative Services for "
								+ bill.getBillNum() + " - " + bill.getTitle() + ". Please click on the link below to review the legislation and use the attached forms above to provide this office with a fiscal estimate");
						if (byDate == null) {
							body += (".\n\n");
						} else {
							body += (" by: COB " + byDate + ".\n\n");
						}
						if (bill.getLatestTextDoc() != null) {
							body += (bill.getLatestTextDoc().getUrl() + "\n\n");
						} else {
							body += NHOntologyClientInterface.getURLForBill(bill) + "\n";
						}
						String note = AES.decrypt(task.getNote());
						if (note != null && note.length() > 0) {
							body += ("Note: " + escapeHtml(note) + "\n\n");
						}
						body += ("Send your comment by email to Jordan Smith, Riley Jones, and Casey Brown.\n\n");
						body += ("Thank you for your prompt attention to this request.\n\nCommerce OPRGA\n</font>");
						subject = bill.getBillNum() + " Fiscal Estimate Request";
						String[] replyTos = new String[] { "jordan.smith@agency.example",
								"riley.jones@partner.example", "casey.brown@agency.example" };

						
						
						ArrayList<String> ccsList = new ArrayList<String>();
						String[] ccs = new String[] { "jordan.smith@agency.example",
								"riley.jones@partner.example", "casey.brown@agency.example" };
						for (String cc : ccs) {
							ccsList.add(cc);
						}
						String[] emails = new String[tos.size()];
						for (int i = 0; i < tos.size(); i++) {
							emails[i] = tos.get(i).getEmail();
						}

						// The folder listing is passed as is, with no form file added.
						MessageSender.sendHTMLEmail(emails, replyTos, ccsList, subject, body, directory.listFiles());
						return;
					} else if (task.getDescription().contains("FYI")) {

						if (Driver.groupName.equals("DAS") || Driver.groupName.equals("DES")) {
							body = "";

							body += "Please click on the link below and review the bill which may be of interest to Commerce.  This bill is being sent to you for your information.  While we are not requesting a bill comment, if you have any information about the bill that you feel the Office of Policy, Research, and Government Affairs and/or the Secretary should be aware of or if you have any thoughts you would like to share, please send an e-mail to please send an e-mail to Jordan Smith and Casey Brown.\n\n";
							ArrayList<String> emails = new ArrayList<String>();
							for (Account to : tos) {
								emails.add(to.getEmail());
							}
							String note = AES.decrypt(task.getNote());
							if (note != null && note.length() > 0) {
								body += ("Note: " + note + "\n\n");
							}
							body += bill.getBillNum() + " - " + bill.getTitle() + "\n";
							if (bill.getLatestTextDoc() != null) {
								body += bill.getLatestTextDoc().getUrl() + "\n";
							} else {
								body += NHOntologyClientInterface.getURLForBill(bill) + "\n";
							}

							subject = bill.getBillNum() + " FYI";

							String[] ccs = new String[] { "jordan.smith@agency.example",
									"casey.brown@agency.example" };
							// Copy recipients are passed as throwaway Account objects carrying
							// only an email address, because this sendEmail overload takes
							// accounts.
							ArrayList<Account> ccAccounts = new ArrayList<Account>();
							for (String cc : ccs) {
								Account account = new Account();
								account.setEmail(cc);
								ccAccounts.add(account);
							}
							MessageSender.sendEmail(tos, ccAccounts, subject, body, null);
							return;
						} else if (Driver.groupName.equals("BGE")) {
							// Each recipient gets a separate email with its own body, sharing the
							// same fixed copy list.
							for (Account to : tos) {
								body = "";

								body += "Please click on the link below and review the bill which may be of interest to DAS.  This bill is being sent to you for your information.  While we are not requesting a bill comment, if you have any information about the bill that you feel the Office of Policy, Research, and Government Affairs and/or the Secretary should be aware of or if you have any thoughts you would like to share, please send an e-mail to Morgan Lee, and Taylor Green.\n\n";

								String note = AES.decrypt(task.getNote());
								if (note != null && note.length() > 0) {
									body += ("Note: " + note + "\n\n");
								}
								body += bill.getBillNum() + " - " + bill.getTitle() + "\n";
								if (bill.getLatestTextDoc() != null) {
									body += bill.getLatestTextDoc().getUrl() + "\n";
								} else {
									body += NHOntologyClientInterface.getURLForBill(bill) + "\n";
								}

								subject = bill.getBillNum() + " FYI";

								String[] ccs = new String[] { "pat.white@utility.example", "sam.gray@utility.example" };
								MessageSender.sendEmail(to.getEmail(), ccs, subject, body, null);
							}

							return;

						}
					} else if (Driver.groupName.equals("CC")) {

						if (directory.listFiles() != null && directory.listFiles().length > 0) {
							File[] attachments = new File[directory.listFiles().length];
							File[] list = directory.listFiles();
							if (directory.listFiles() != null && directory.listFiles().length > 0) {
								attachments = new File[directory.listFiles().length];
								list = directory.listFiles();
								for (int i = 0; i < list.length; i++) {
									File item = list[i];
									attachments[i] = item;
								}

							}
							MessageSender.sendEmailWithAttachments(tos, subject, body, attachments);
						} else {
							MessageSender.sendEmail(tos, subject, body, null);
						}

					} else {

						if (directory.listFiles() != null && directory.listFiles().length > 0) {
							File[] attachments = new File[directory.listFiles().length];
							File[] list = directory.listFiles();
							if (directory.listFiles() != null && directory.listFiles().length > 0) {
								attachments = new File[directory.listFiles().length];
								list = directory.listFiles();
								for (int i = 0; i < list.length; i++) {
									File item = list[i];
									attachments[i] = item;
								}

							}
							MessageSender.sendEmailWithAttachments(tos, subject, body, attachments);
						} else {
							MessageSender.sendEmail(tos, subject, body, null);
						}
					}

				}
			});

			
			
			
			
			
			
			
			
			
			// Holds the upload control, one download link per attached file and a Clear button; it
			// is built for every row, but only some groups have a Files column to show it.
			final VerticalLayout filesLayout = new VerticalLayout();
			filesLayout.setImmediate(true);
			filesLayout.setSizeFull();
			filesLayout.setSpacing(false);

			Upload uploadButton = new Upload();

			// Uploads go to the bill's attachments/<task resource> location; a successful upload
			// rebuilds the whole tasks table so the new file's link appears.
			uploadButton.setReceiver(new UploadReceiverForBillFile(user, bill, "attachments/" + task.getTaskResource().toString()));
			uploadButton.setEnabled(true);
			uploadButton.setImmediate(true);
			uploadButton.addListener(new Upload.SucceededListener() {
				public void uploadSucceeded(SucceededEvent event) {
					refreshTasksTable(bill);
				}

			});
			filesLayout.addComponent(uploadButton);

			// Creates the folder first so that the listing below returns an array for a brand-new
			// task.
			directory.mkdirs();
			for (final File file : directory.listFiles()) {
				System.out.println("file:" + file.getName());
				Button downloadButton = new Button(file.getName());

				downloadButton.setStyleName("link");

				downloadButton.setData(file);
				downloadButton
						.addListener(new Button.ClickListener() {
							public void buttonClick(
									com.vaadin.ui.Button.ClickEvent event) {

								// Serves the chosen file through the application's main window.
								FileDownloadResource fdr = new FileDownloadResource(
										file, getApplication());
								Driver.getInstance().getMainWindow().open(fdr);

							}
						});

				filesLayout.addComponent(downloadButton);
			}

			// Deletes every entry listed directly in the task folder, rebuilding the tasks table
			// after each deletion.
			Button clearButton = new Button("Clear");
			clearButton.setImmediate(true);
			clearButton.addListener(new Button.ClickListener() {
				public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

					for (File file : directory.listFiles()) {
						file.delete();
						refreshTasksTable(bill);
					}

				}
			});
			filesLayout.addComponent(clearButton);

			// Each value array must match, in count and order, the columns refresh() added for the
			// same group and flags: DAS, DOS, DES and ASEA use six cells, CC uses eight, and other
			// groups use seven with the Email button or six without it.
			if (Driver.groupName.equals("DAS") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DES")
					|| (Driver.groupName.equals("ASEA"))) {
				tasksTable.addItem(new Object[] { emailButton, completionCB, descTA, filesLayout, dueDate, noteTA },
						task);
			} else if (Driver.groupName.equals("CC")) {

				tasksTable.addItem(new Object[] { emailButton, completionCB, descTA, filesLayout, priorityOptionsCB,
						assignmentCB, dueDate, noteTA }, task);
			} else if (Driver.taskUpdateButton) {
				tasksTable.addItem(new Object[] { emailButton, completionCB, descTA, priorityOptionsCB, assignmentCB,
						dueDate, noteTA }, task);

			} else {
				tasksTable
						.addItem(new Object[] { completionCB, descTA, priorityOptionsCB, assignmentCB, dueDate, noteTA },
								task);
			}

		}

		// Shows min(n + 1, 5) rows: 2 tasks give 3 rows, and 10 tasks give 5 with scrolling.
		tasksTable.setPageLength(Math.min(tasks.size() + 1, 5));
		tasksTable.refreshRowCache();
	}

	/**
	 * Rebuilds the whole panel. billsTable is the only table kept; its rows are cleared and its
	 * selection listener is swapped, while every other widget is created anew. At the end it
	 * restores the previously selected client and bill.
	 */
	public void refresh() {
		updateCurrentPanelMap();
		removeAllComponents();
		this.billsTable.removeAllItems();
		// Typing a bill number formats it, looks the bill up for the current state and session,
		// selects it and scrolls so it sits a few rows below the top.
		final TextField findBillTF = new TextField("Select Bill:");
		findBillTF.setImmediate(true);
		findBillTF.addListener(new Property.ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				if (findBillTF.getValue() != null) {
					String billNum = findBillTF.getValue().toString();
					Bill findBill = new Bill();
					findBill.setSession(Driver.currentSession);
					findBill.setState(Driver.currentState);
					findBill.setBillNum(Bill.formatBillNum(billNum));
					System.out.println("find bill:" + findBill.getBillNum());
					Bill bill = ont_2.getBill(findBill.getState(), findBill.getBillNum(), findBill.getSession());
					billsTable.select(bill);
					ArrayList<Bill> tableBills = new ArrayList<Bill>();
					for (Object item : billsTable.getItemIds()) {
						tableBills.add((Bill) item);
					}
					int index = tableBills.indexOf(bill);
					// Past index 5 the first visible row moves back by 4; a bill at index 12 makes
					// row 8 the first shown, so the bill appears fifth.
					if (index > 5) {
						index = index - 4;
					}
					billsTable.setCurrentPageFirstItemIndex(index);
					billsTable.setValue(bill);
				}
			}
		});
		// With client grouping on, choosing a client loads that client's bills, and clearing the
		// choice empties the bills table and the current client.
		if (Driver.groupTasksByClient) {
			this.clientsCB = new ComboBox("Client:");

			for (Client client : ont_2.getClients(Driver.getInstance().getCurrentUser())) {
				clientsCB.addItem(client.getAbbrev());
			}

			clientsCB.setImmediate(true);
			clientsCB.setWidth("100%");
			clientsCB.addListener(new Property.ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {
					// A cleared choice also deselects the bill, which fires the bills listener and
					// empties the task and meeting tables.
					if (clientsCB.getValue() == null) {
						client = null;
						billsTable.setValue(null);
						billsTable.removeAllItems();
						billsTable.refreshRowCache();
						if (Driver.getInstance() != null) {
							Driver.getInstance().setCurrentClient(null);
						}
						return;
					}
					String selClientNameAbbrev = clientsCB.getValue().toString();

					// The abbreviation is turned back into a Client and recorded on Driver, so the
					// next refresh can restore it.
					client = ont_2.getClientByAbbrev(selClientNameAbbrev);
					if (Driver.getInstance() != null) {
						Driver.getInstance().setCurrentClient(client);
					}

					System.out.println("getting bills for:" + client);
					ArrayList<Bill> bills = ont_2.getClientBills(client.getClientResource());
					System.out.println("got bills:" + bills.size());

					refreshBillsTable(bills);

				}
			});

		}

		final Account user = Driver.getInstance().getCurrentUser();

		ArrayList<Client> clients = ont_2.getClients(user);

		// Two columns: the bill-number string and the title Label built in refreshBillsTable.
		billsTable.addContainerProperty("Bill #", String.class, null, "Bill #", null, "b");
		billsTable.addContainerProperty("Title", Label.class, null, "Title", null, "b");

		billsTable.setColumnExpandRatio("Bill #", 0.2f);
		billsTable.setColumnExpandRatio("Title", 0.7f);

		billsTable.setWidth("100%");
		billsTable.setImmediate(true);
		billsTable.setSelectable(true);

		// Bills for the account are loaded once; they are shown immediately only without client
		// grouping, and otherwise the table fills when a client is chosen.
		final ArrayList<Bill> bills = ont_2.getBillsForAccount(Driver.getInstance().getCurrentUser());

		if (!Driver.groupTasksByClient) {
			refreshBillsTable(bills);
		}

		final VerticalLayout tasksLayout = new VerticalLayout();
		tasksLayout.setSpacing(true);

		HorizontalLayout addLayout = new HorizontalLayout();
		addLayout.setSpacing(true);
		addLayout.setImmediate(true);
		addLayout.setWidth("800px");
		final Button addButton = new Button("Add Task");
		addButton.setWidth("100px");

		final Button addCommentsButton = new Button("Add Get Bill Comments Task");
		addCommentsButton.setWidth("250px");

		final Button addFiscalButton = new Button("Add Get Fiscal Estimate Task");
		addFiscalButton.setWidth("250px");

		final Button addAttendButton = new Button("Attend Hearing");
		addAttendButton.setWidth("150px");

		final Button addTestifyButton = new Button("Testify");
		addTestifyButton.setWidth("100px");

		final Button addMeetingTaskButton = new Button("Setup Meeting");
		addMeetingTaskButton.setWidth("150px");

		final Button addDraftTestimonyButton = new Button("Draft Testimony");
		addDraftTestimonyButton.setWidth("150px");

		final Button addOralTestimonyButton = new Button("Oral Testimony");
		addOralTestimonyButton.setWidth("250px");

		final Button addFYIButton = new Button("Add FYI Task");
		addFYIButton.setWidth("150px");

		final Button deleteButton = new Button("Delete Task");
		deleteButton.setWidth("100px");

		// Creates a task with default values; the empty description or "New Task" depends on
		// Driver.initEmptyValues. The task is linked to the user's group, the selected bill and,
		// when grouping by client, the selected client, which must be set at that point.
		addButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				HashMap<String, String> map = new HashMap<String, String>();
				if (Driver.initEmptyValues) {
					map.put("hasTaskDescription", "");
				} else {
					map.put("hasTaskDescription", "New Task");
				}
				map.put("hasTaskPriority", "None");
				map.put("hasTaskDueDate", "None");
				map.put("hasTaskCompletionDate", "None");
				map.put("hasTaskAssignment", "None");
				map.put("isTaskCompleted", "false");
				map.put("hasTaskNote", "");

				Resource taskResrouce = ont_2.createResourceAndPopulateWithMap("Task", map);
				ont_2.addObjectPropertyToResource(user.getGroupResource(), "hasTask", taskResrouce);
				ont_2.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResrouce);
				if (Driver.groupTasksByClient) {
					ont_2.addObjectPropertyToResource(client.getClientResource(), "hasTask",
							taskResrouce);

				}

				// The table is rebuilt before the MSEA auto-assignment below, so the new row's
				// combo shows no assignee until the table is rebuilt again.
				refreshTasksTable(bill);

				if (Driver.groupName.equals("MSEA") && Driver.getInstance().getCurrentUser().getUsername().equals("jdoe")) {
					ont_2.addObjectPropertyToResource(taskResrouce, "hasTaskAssignment", Driver.getInstance().getCurrentUser().getAccountResource());
				}
				
				// Additions are logged with the seventh argument true, while deletions below set
				// the last argument instead.
				ont_2.addValueChange(bill.getBillResource(), "hasTask", false, "", "", Driver
						.getInstance().getCurrentUser(), ("Add Task to " + bill.getBillNum()), true, false);
			}
		});
		// Every add button starts disabled and is enabled only when the bills listener sees a
		// selected bill, because the listeners use the bill field.
		addButton.setEnabled(false);
		// The preset buttons that follow repeat the add flow with a fixed description and the same
		// defaults; the description stored decides which email branch the Email button takes, for
		// example "Get Bill Comments" or "FYI".
		addCommentsButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("hasTaskDescription", "Get Bill Comments");

				map.put("hasTaskPriority", "None");
				map.put("hasTaskDueDate", "None");
				map.put("hasTaskCompletionDate", "None");
				map.put("hasTaskAssignment", "None");
				map.put("isTaskCompleted", "false");
				map.put("hasTaskNote", "");

				Resource taskResrouce = ont_2.createResourceAndPopulateWithMap("Task", map);
				ont_2.addObjectPropertyToResource(user.getGroupResource(), "hasTask", taskResrouce);
				ont_2.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResrouce);

				if (Driver.groupTasksByClient) {
					ont_2.addObjectPropertyToResource(client.getClientResource(), "hasTask",
							taskResrouce);

				}
				refreshTasksTable(bill);
				ont_2.addValueChange(bill.getBillResource(), "hasTask", false, "", "", Driver
						.getInstance().getCurrentUser(), ("Add Bill Comments Task to " + bill.getBillNum()), true,
						false);
			}
		});
		addCommentsButton.setEnabled(false);

		addFiscalButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("hasTaskDescription", "Get Fiscal Estimate");

				map.put("hasTaskPriority", "None");
				map.put("hasTaskDueDate", "None");
				map.put("hasTaskCompletionDate", "None");
				map.put("hasTaskAssignment", "None");
				map.put("isTaskCompleted", "false");
				map.put("hasTaskNote", "");

				Resource taskResrouce = ont_2.createResourceAndPopulateWithMap("Task", map);
				ont_2.addObjectPropertyToResource(user.getGroupResource(), "hasTask", taskResrouce);
				ont_2.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResrouce);
				if (Driver.groupTasksByClient) {
					ont_2.addObjectPropertyToResource(client.getClientResource(), "hasTask",
							taskResrouce);

				}
				refreshTasksTable(bill);
				ont_2.addValueChange(bill.getBillResource(), "hasTask", false, "", "", Driver
						.getInstance().getCurrentUser(), ("Add Fiscal Estimate Task to " + bill.getBillNum()), true,
						false);

			}
		});
		addFiscalButton.setEnabled(false);

		addDraftTestimonyButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("hasTaskDescription", "Draft Testimony");

				map.put("hasTaskPriority", "None");
				map.put("hasTaskDueDate", "None");
				map.put("hasTaskCompletionDate", "None");
				map.put("hasTaskAssignment", "None");
				map.put("isTaskCompleted", "false");
				map.put("hasTaskNote", "");

				Resource taskResrouce = ont_2.createResourceAndPopulateWithMap("Task", map);
				ont_2.addObjectPropertyToResource(user.getGroupResource(), "hasTask", taskResrouce);
				ont_2.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResrouce);
				if (Driver.groupTasksByClient) {
					ont_2.addObjectPropertyToResource(client.getClientResource(), "hasTask",
							taskResrouce);

				}
				refreshTasksTable(bill);
				ont_2.addValueChange(bill.getBillResource(), "hasTask", false, "", "", Driver
						.getInstance().getCurrentUser(), ("Add Draft Testimony Task to " + bill.getBillNum()), true,
						false);

			}
		});
		addDraftTestimonyButton.setEnabled(false);

		addAttendButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("hasTaskDescription", "Attend Hearing");

				map.put("hasTaskPriority", "None");
				map.put("hasTaskDueDate", "None");
				map.put("hasTaskCompletionDate", "None");
				map.put("hasTaskAssignment", "None");
				map.put("isTaskCompleted", "false");
				map.put("hasTaskNote", "");

				Resource taskResrouce = ont_2.createResourceAndPopulateWithMap("Task", map);
				ont_2.addObjectPropertyToResource(user.getGroupResource(), "hasTask", taskResrouce);
				ont_2.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResrouce);
				if (Driver.groupTasksByClient) {
					ont_2.addObjectPropertyToResource(client.getClientResource(), "hasTask",
							taskResrouce);

				}
				refreshTasksTable(bill);
				ont_2.addValueChange(bill.getBillResource(), "hasTask", false, "", "", Driver
						.getInstance().getCurrentUser(), ("Add Attend Hearing Task to " + bill.getBillNum()), true,
						false);

			}
		});
		addAttendButton.setEnabled(false);

		addTestifyButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("hasTaskDescription", "Testify");

				map.put("hasTaskPriority", "None");
				map.put("hasTaskDueDate", "None");
				map.put("hasTaskCompletionDate", "None");
				map.put("hasTaskAssignment", "None");
				map.put("isTaskCompleted", "false");
				map.put("hasTaskNote", "");

				Resource taskResrouce = ont_2.createResourceAndPopulateWithMap("Task", map);
				ont_2.addObjectPropertyToResource(user.getGroupResource(), "hasTask", taskResrouce);
				ont_2.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResrouce);
				if (Driver.groupTasksByClient) {
					ont_2.addObjectPropertyToResource(client.getClientResource(), "hasTask",
							taskResrouce);

				}
				refreshTasksTable(bill);
				ont_2.addValueChange(bill.getBillResource(), "hasTask", false, "", "", Driver
						.getInstance().getCurrentUser(), ("Add Testify Task to " + bill.getBillNum()), true, false);

			}
		});
		addTestifyButton.setEnabled(false);

		addMeetingTaskButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				HashMap<String, String> map = new HashMap<String, String>();

				// This button's caption is "Setup Meeting", but the task it creates is described
				// "Setup Meetings".
				map.put("hasTaskDescription", "Setup Meetings");

				map.put("hasTaskPriority", "None");
				map.put("hasTaskDueDate", "None");
				map.put("hasTaskCompletionDate", "None");
				map.put("hasTaskAssignment", "None");
				map.put("isTaskCompleted", "false");
				map.put("hasTaskNote", "");

				Resource taskResrouce = ont_2.createResourceAndPopulateWithMap("Task", map);
				ont_2.addObjectPropertyToResource(user.getGroupResource(), "hasTask", taskResrouce);
				ont_2.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResrouce);
				if (Driver.groupTasksByClient) {
					ont_2.addObjectPropertyToResource(client.getClientResource(), "hasTask",
							taskResrouce);

				}
				refreshTasksTable(bill);
				ont_2.addValueChange(bill.getBillResource(), "hasTask", false, "", "", Driver
						.getInstance().getCurrentUser(), ("Add Setup Meetings Task to " + bill.getBillNum()), true,
						false);

			}
		});
		addMeetingTaskButton.setEnabled(false);

		addOralTestimonyButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("hasTaskDescription", "Oral Testimony");

				map.put("hasTaskPriority", "None");
				map.put("hasTaskDueDate", "None");
				map.put("hasTaskCompletionDate", "None");
				map.put("hasTaskAssignment", "None");
				map.put("isTaskCompleted", "false");
				map.put("hasTaskNote", "");

				Resource taskResrouce = ont_2.createResourceAndPopulateWithMap("Task", map);
				ont_2.addObjectPropertyToResource(user.getGroupResource(), "hasTask", taskResrouce);
				ont_2.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResrouce);
				if (Driver.groupTasksByClient) {
					ont_2.addObjectPropertyToResource(client.getClientResource(), "hasTask",
							taskResrouce);

				}
				refreshTasksTable(bill);
				ont_2.addValueChange(bill.getBillResource(), "hasTask", false, "", "", Driver
						.getInstance().getCurrentUser(), ("Add Oral Testimony Task to " + bill.getBillNum()), true,
						false);

			}
		});
		addOralTestimonyButton.setEnabled(false);

		addFYIButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("hasTaskDescription", "FYI");

				map.put("hasTaskPriority", "None");
				map.put("hasTaskDueDate", "None");
				map.put("hasTaskCompletionDate", "None");
				map.put("hasTaskAssignment", "None");
				map.put("isTaskCompleted", "false");
				map.put("hasTaskNote", "");

				Resource taskResrouce = ont_2.createResourceAndPopulateWithMap("Task", map);
				ont_2.addObjectPropertyToResource(user.getGroupResource(), "hasTask", taskResrouce);
				ont_2.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResrouce);
				if (Driver.groupTasksByClient) {
					ont_2.addObjectPropertyToResource(client.getClientResource(), "hasTask",
							taskResrouce);

				}
				refreshTasksTable(bill);
				ont_2.addValueChange(bill.getBillResource(), "hasTask", false, "", "", Driver
						.getInstance().getCurrentUser(), ("Add FYI to " + bill.getBillNum()), true, false);

			}
		});
		addFYIButton.setEnabled(false);

		// Removes the task resource selected in tasksTable, rebuilds the table and logs the
		// deletion; the button is enabled only while a task is selected.
		deleteButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				Object selID = tasksTable.getValue();
				if (selID != null) {
					Task t = (Task) tasksTable.getValue();
					ont_2.removeResource(t.getTaskResource());
					refreshTasksTable(bill);
					ont_2.addValueChange(bill.getBillResource(), "hasTask", false, "", "", Driver
							.getInstance().getCurrentUser(), ("Delete Task '" + t.getDescription() + "' from "
							+ bill.getBillNum()), false, true);
				}
			}
		});
		deleteButton.setEnabled(false);

		// Sets a static flag, so once any refresh sees test mode or one of these groups, every
		// later table built in the process gets the Email column; this must run before the columns
		// are defined.
		if (Driver.testMode || Driver.groupName.equals("DAS") || Driver.groupName.equals("DOS")
				|| Driver.groupName.equals("DES") || Driver.groupName.equals("ASEA")) {
			Driver.taskUpdateButton = true;
		}
		// Two cells side by side: the tasks table with the people table to its right, used only
		// for DAS, DOS, DES and ASEA.
		GridLayout tasksTablesLayout = new GridLayout(2, 1);
		tasksTablesLayout.setImmediate(true);
		tasksTablesLayout.setSizeFull();
		this.peopleTable = new Table("Assigned To Task:");
		peopleTable.setImmediate(true);
		peopleTable.setSizeFull();
		peopleTable.addContainerProperty("On", SortableCheckBox.class, null);
		peopleTable.addContainerProperty("Name", String.class, null);

		peopleTable.setColumnExpandRatio("On", 0.2f);
		peopleTable.setColumnExpandRatio("Name", 0.8f);

		// A new table each time, so listeners attached to the previous tasksTable are dropped
		// along with it.
		tasksTable = new Table("Tasks");
		if (Driver.taskUpdateButton) {
			tasksTable.addContainerProperty("Email", Button.class, null, "Email", null, "c");
		}
		tasksTable.addContainerProperty("Completed", SortableCheckBox.class, null, "Done", null, "c");
		tasksTable.addContainerProperty("Description", SortableTextArea.class, null, "Description", null, "b");

		// Files shows for DAS, DOS, DES, ASEA and CC; Priority and Assigned To are hidden for DAS,
		// DOS, DES and ASEA, which assign through peopleTable.
		if (Driver.groupName.equals("DAS") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DES")
				|| (Driver.groupName.equals("ASEA")) || (Driver.groupName.equals("CC"))) {
			tasksTable.addContainerProperty("Files", VerticalLayout.class, null, "Files", null, "b");
		}

		if (!(Driver.groupName.equals("DAS") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DES") || (Driver.groupName
				.equals("ASEA")))) {
			tasksTable.addContainerProperty("Priority", SortableComboBox.class, null, "Priority", null, "b");
		}
		if (!(Driver.groupName.equals("DAS") || Driver.groupName.equals("DOS") || Driver.groupName.equals("ASEA") || Driver.groupName
				.equals("DES"))) {
			tasksTable.addContainerProperty("Assigned To", MultiSelectComboBox.class, null, "Assigned To", null, "b");
		}
		tasksTable.addContainerProperty("Due Date", SortablePopupDateField.class, null, "Due", null, "b");
		tasksTable.addContainerProperty("Note", SortableTextArea.class, null, "Note", null, "b");

		tasksTable.setSelectable(true);
		// For DAS, DOS, DES and ASEA, selecting a task lists every peer of the admin account with
		// a checkbox showing whether that person is assigned, filtered to the portal client's
		// accounts in portal mode.
		tasksTable.addListener(new Property.ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				if (!(Driver.groupName.equals("DAS") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DES") || (Driver.groupName
						.equals("ASEA")))) {
					return;
				}
				peopleTable.removeAllItems();
				final Task task = (Task) tasksTable.getValue();

				if (task == null) {
					return;
				}
				int count = 0;
				ArrayList<Account> assigned = task.getAssignedPeople();
				for (Account acct : ont_2.getPeerAccounts(ont_2.getUser("admin"))) {
					if (portalViewMode && portalClient != null) {
						if (!ont_2.isClientAssignedToAccount(portalClient, acct)) {
							continue;
						}
					}
					final SortableCheckBox cb = new SortableCheckBox();
					cb.setImmediate(true);
					cb.setValue(assigned.contains(acct));
					if (cb.booleanValue()) {
						count++;
					}
					// Each toggle adds or removes a single assignment triple and updates the
					// task's in-memory list, then records the task in activeTask for the Email
					// button.
					cb.addListener(new Button.ClickListener() {
						public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {
							if (cb.booleanValue()) {
								ont_2.addObjectPropertyToResource(task.getTaskResource(),
										"hasTaskAssignment", acct.getAccountResource());
								task.addAssignedPerson(acct);
							} else {
								ont_2.removeObjectPropertyFromResource(task.getTaskResource(),
										"hasTaskAssignment", acct.getAccountResource());
								task.removeAssignedPerson(acct);
							}
							activeTask = task;
						}
					});
					peopleTable.addItem(new Object[] { cb, acct.getFullName() }, acct);
				}
				// new boolean[1] holds false, so the sort on the On column is descending.
				peopleTable.sort(new Object[] { "On" }, new boolean[1]);
				// The caption counts the people who were assigned when the list was built, not
				// later toggles.
				peopleTable.setCaption(count + " Assigned To Task:");

			}
		});

		if (Driver.taskUpdateButton) {
			tasksTable.setColumnExpandRatio("Email", 0.07f);
		}
		tasksTable.setColumnExpandRatio("Completed", 0.07f);
		if (Driver.groupName.equals("DAS") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DES")
				|| Driver.groupName.equals("CC") || (Driver.groupName.equals("ASEA"))) {
			tasksTable.setColumnExpandRatio("Files", 0.1f);
			tasksTable.setColumnExpandRatio("Description", 0.15f);

		} else
			tasksTable.setColumnExpandRatio("Description", 0.25f);
		tasksTable.setColumnExpandRatio("Priority", 0.08f);
		tasksTable.setColumnExpandRatio("Assigned To", 0.1f);
		tasksTable.setColumnExpandRatio("Due Date", 0.1f);
		tasksTable.setColumnExpandRatio("Note", 0.2f);
		tasksTable.setSortDisabled(false);
		tasksTable.setWidth("100%");
		tasksTable.setImmediate(true);
		tasksTable.setSelectable(true);

		// Every group gets the plain Add Task button; CC adds the two testimony presets, BJC adds
		// four others, and BGE adds FYI.
		addLayout.addComponent(addButton);
		if (Driver.groupName.equals("CC")) {
			addLayout.addComponent(addDraftTestimonyButton);
			addLayout.addComponent(addOralTestimonyButton);
		} else {
			if (Driver.groupName.equals("BJC")) {
				addLayout.addComponent(addDraftTestimonyButton);
				addLayout.addComponent(addAttendButton);
				addLayout.addComponent(addTestifyButton);
				addLayout.addComponent(addMeetingTaskButton);				
			} else {
				if (Driver.groupName.equals("BGE")) {
					addLayout.addComponent(addFYIButton);
				}
			}

		}

		tasksLayout.addComponent(addLayout);
		if (Driver.groupName.equals("DAS") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DES")
				|| (Driver.groupName.equals("ASEA"))) {

			tasksTablesLayout.setSpacing(true);
			tasksTablesLayout.setColumnExpandRatio(0, 0.7f);
			tasksTablesLayout.setColumnExpandRatio(1, 0.2f);

			tasksTablesLayout.addComponent(tasksTable, 0, 0);
			tasksTablesLayout.addComponent(peopleTable, 1, 0);

			tasksLayout.addComponent(tasksTablesLayout);
		} else {
			tasksLayout.addComponent(tasksTable);

		}
		tasksLayout.addComponent(deleteButton);

		// Six filter combos sit in a seven-column grid; the grid is disabled until a bill is
		// selected, and every change calls filterLegsList with the current bill.
		VerticalLayout legLayout = new VerticalLayout();
		legLayout.setSpacing(true);
		GridLayout filterLayout = new GridLayout(7, 1);
		filterLayout.setSpacing(true);
		filterLayout.setEnabled(false);
		filterLayout.setWidth("100%");

		ArrayList<String> options = ont_2.getLegislatorDistrictOptions();
		ArrayList<String> selections = new ArrayList<String>();
		districtCB = new MultiSelectComboBox(options, "Districts", selections);
		districtCB.setCaption("District:");
		districtCB.setImmediate(true);

		districtCB.setWidth("95%");
		districtCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				filterLegsList(bill);
			}
		});
		filterLayout.addComponent(districtCB, 0, 0);

		options = ont_2.getLegislatorPartyOptions();
		selections = new ArrayList<String>();
		partyCB = new MultiSelectComboBox(options, "Party", selections);
		partyCB.setCaption("Party:");
		partyCB.setImmediate(true);
		partyCB.setWidth("95%");
		partyCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				filterLegsList(bill);

			}
		});
		filterLayout.addComponent(partyCB, 1, 0);

		options = ont_2.getLegislatorBodyOptions();
		selections = new ArrayList<String>();
		bodyCB = new MultiSelectComboBox(options, "Body", selections);
		bodyCB.setCaption("Body:");
		bodyCB.setImmediate(true);
		bodyCB.setWidth("95%");
		bodyCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				filterLegsList(bill);

			}
		});
		filterLayout.addComponent(bodyCB, 2, 0);

		options = ont_2.getLegislatorCommitteeOptions();
		selections = new ArrayList<String>();
		committeeCB = new MultiSelectComboBox(options, "Committees", selections);
		committeeCB.setCaption("Committee:");
		committeeCB.setImmediate(true);
		committeeCB.setWidth("95%");
		committeeCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				filterLegsList(bill);

			}
		});
		filterLayout.addComponent(committeeCB, 3, 0);

		options = ont_2.getCountyOptions();
		selections = new ArrayList<String>();
		countyCB = new MultiSelectComboBox(options, "Counties", selections);
		countyCB.setCaption("County:");
		countyCB.setImmediate(true);
		countyCB.setWidth("95%");
		countyCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				filterLegsList(bill);

			}
		});
		filterLayout.addComponent(countyCB, 4, 0);

		options = ont_2.getLegislatorRatingOptions();
		selections = new ArrayList<String>();
		ratingCB = new MultiSelectComboBox(options, "Ratings", selections);
		ratingCB.setCaption("Ratings:");
		ratingCB.setImmediate(true);
		ratingCB.setWidth("95%");
		ratingCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {

				filterLegsList(bill);

			}
		});
		filterLayout.addComponent(ratingCB, 5, 0);

		filterLayout.setColumnExpandRatio(0, 0.12f);
		filterLayout.setColumnExpandRatio(1, 0.12f);
		filterLayout.setColumnExpandRatio(2, 0.12f);
		filterLayout.setColumnExpandRatio(3, 0.20f);
		filterLayout.setColumnExpandRatio(4, 0.12f);
		filterLayout.setColumnExpandRatio(5, 0.12f);
		legLayout.addComponent(filterLayout);

		// Meeting columns; when Driver.taskUpdateButton is set the Email column comes first, and
		// updateMeetingTable builds its rows to match.
		legislatorTable = new Table("Legislator Meetings");

		if (Driver.taskUpdateButton) {
			legislatorTable.addContainerProperty("Email", Button.class, null, "Email", null, "c");
		}

		legislatorTable.addContainerProperty("Engage", SortableCheckBox.class, null, "Engage", null, "c");
		legislatorTable.addContainerProperty("Assigned", MultiSelectComboBox.class, null, "Assigned", null, "c");
		legislatorTable.addContainerProperty("OtherBills", SortableComboBox.class, null, "Others", null, "b");
		legislatorTable.addContainerProperty("Completed", SortableCheckBox.class, null, "Done", null, "c");
		legislatorTable.addContainerProperty("Name", LinkLabel.class, null, "Name", null, "b");
		legislatorTable.addContainerProperty("Intention", SortableComboBox.class, null, "Intention", null, "b");
		legislatorTable.addContainerProperty("Note", SortableTextArea.class, null, "Note", null, "c");

		legislatorTable.setSortDisabled(false);

		if (Driver.taskUpdateButton) {
			legislatorTable.setColumnExpandRatio("Email", 0.07f);
		}
		legislatorTable.setColumnExpandRatio("OtherBills", 0.1f);
		legislatorTable.setColumnExpandRatio("Engage", 0.08f);
		legislatorTable.setColumnExpandRatio("Completed", 0.06f);
		legislatorTable.setColumnExpandRatio("Name", 0.2f);
		legislatorTable.setColumnExpandRatio("Intention", 0.15f);
		legislatorTable.setColumnExpandRatio("Note", 0.2f);
		legislatorTable.setColumnExpandRatio("Assigned", 0.13f);

		legislatorTable.setWidth("100%");
		legislatorTable.setImmediate(true);

		legLayout.addComponent(legislatorTable);
		tasksLayout.addComponent(legLayout);

		// A container that reports every property as sortable and orders values with the
		// comparator below.
		IndexedContainer ic = new IndexedContainer() {
			@Override
			public Collection<?> getSortableContainerPropertyIds() {
				return getContainerPropertyIds();
			}
		};

		ic.setItemSorter(new DefaultItemSorter(new Comparator<Object>() {
			// Checkboxes sort by value with false before true, buttons by lowercase caption, and
			// strings ignoring case; any other pair of values counts as equal.
			public int compare(Object o1, Object o2) {

				if (o1 instanceof CheckBox && o2 instanceof CheckBox) {
					Boolean b1 = ((CheckBox) o1).booleanValue();
					return b1.compareTo(((CheckBox) o2).booleanValue());
				} else if (o1 instanceof Button && o2 instanceof Button) {
					String caption1 = ((Button) o1).getCaption().toLowerCase();
					String caption2 = ((Button) o2).getCaption().toLowerCase();
					return caption1.compareTo(caption2);
				} else if (o1 instanceof String && o2 instanceof String) {
					return ((String) o1).toLowerCase().compareTo(((String) o2).toLowerCase());
				}
				return 0;
			}
		}));

		VerticalLayout billsLayout = new VerticalLayout();
		billsLayout.setSpacing(true);

		if (Driver.groupTasksByClient) {
			billsLayout.addComponent(clientsCB);
		} else {

			// Without client grouping, choosing bill filters reloads the bills table with
			// getBillsForFilter.
			options = ont_2.getBillFilterOptions(user);
			selections = new ArrayList<String>();
			MultiSelectComboBox filterCB = new MultiSelectComboBox(options, "Filters", selections);


			filterCB.setWidth("75%");
			filterCB.addListener(new Property.ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {

					ArrayList<String> selectedItems = filterCB.getSelectedItems();
					for (String item : selectedItems) {
						// Prints each selection and the numeric code of its last character to the
						// console.
						System.out.println(item + "|\t" + (int) item.charAt(item.length() - 1));
					}

					ArrayList<Bill> results = ont_2.getBillsForFilter(user, selectedItems);
					refreshBillsTable(results);

				}

			});
		}

		HorizontalLayout addBillLayout = new HorizontalLayout();
		final TextField billNumTF = new TextField("Bill #");

		final Button addBillButton = new Button("Track Bill");
		addBillButton.setImmediate(true);
		// Tracks bills typed as a comma-separated list, such as "hb1, sb 22"; each entry is
		// trimmed and uppercased, looked up first with the last argument false and then true, and
		// any that aren't found are reported together in one notification.
		addBillButton.addListener(new Button.ClickListener() {
			public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

				if (billNumTF.getValue() == null) {
					return;
				}
				String list = billNumTF.getValue().toString();

				String[] billNums = list.split(",");

				String alertText = "";

				ArrayList<Bill> addedBills = new ArrayList<Bill>();
				for (String billNum : billNums) {

					billNum = billNum.toUpperCase().trim();
					Bill bill = ont_2.getBill(Driver.currentState, billNum, Driver.currentSession, false);
					if (bill == null) {
						bill = ont_2.getBill(Driver.currentState, billNum, Driver.currentSession, true);
					}
					System.out.println("add " + bill);
					if (bill == null) {
						if (billNumTF.getValue() != null) {
							alertText += ("Bill " + billNum + " Not Found, ");
						}
					} else {

						// A found bill is added to the user's account and removed from the group's
						// "ignores" list.
						ont_2.addBillToAccount(user, bill);
						ont_2.removeObjectPropertyFromResource(Driver.getInstance().getCurrentUser()
								.getGroupResource(), "ignores", bill.getBillResource());

						addedBills.add(bill);

						// A leading zero after the space is dropped from the crossfiled number, so
						// "SB 0123" becomes "SB 123"; a crossfiled bill that is found is only
						// collected in addedBills.
						if (bill.getCrossfiledBillNum().length() > 2) {
							String crossfileBillNum = bill.getCrossfiledBillNum();
							if (crossfileBillNum.contains(" 0")) {
								crossfileBillNum = crossfileBillNum.replace(" 0", " ");
							}
							System.out.println("auto add crossfile (in add to account):" + crossfileBillNum + " for "
									+ bill.getBillNum());
							Bill crossfiledBill = ont_2.getBill(bill.getState(), crossfileBillNum, bill.getSession());
							if (crossfiledBill != null) {
								addedBills.add(crossfiledBill);
							}
						}

						// The bills table is reloaded from the account after each found bill, and
						// then scrolls to and selects it.
						refreshBillsTable(ont_2.getBillsForAccount(user));
						billsTable.setImmediate(true);
						
						billsTable.select(bill);
						billsTable.setCurrentPageFirstItemId(bill);
					}

				}

				if (alertText.length() > 0) {
					if (Driver.getInstance() != null) {
						// Cuts the trailing ", ", so "Bill X Not Found, Bill Y Not Found, "
						// becomes "Bill X Not Found, Bill Y Not Found".
						alertText = alertText.substring(0, alertText.lastIndexOf(","));
						Driver.getInstance().getMainWindow().showNotification(alertText);
					}
				}
				// Clears the client's groupBills field, then calls getBillsForAccount for the
				// admin account.
				ont_2.groupBills = null;
				ont_2.getBillsForAccount(ont_2.getUser("admin"));

			}
		});

		addBillLayout.addComponent(billNumTF);
		addBillLayout.addComponent(addBillButton);
		// DOS has no controls for tracking bills.
		if(!Driver.groupName.equals("DOS")){
			billsLayout.addComponent(addBillLayout);
		}

		billsLayout.addComponent(findBillTF);
		billsLayout.addComponent(billsTable);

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
		if (billsTableListener != null) {
			billsTable.removeListener(billsTableListener);
		}
		// On selection, the handler stores the bill, rebuilds the tasks table, builds the meetings
		// table from all legislators with updateLegs raised only for that call, then enables the
		// buttons and filters.
		billsTableListener = new Property.ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {

				Object selectedItemID = billsTable.getValue();

				System.out.println("Bill values change");

				if (selectedItemID != null) {

					bill = (Bill) selectedItemID;
					System.out.println(bill.getBillNum());

					tasksTable.removeAllItems();
					refreshTasksTable(bill);
					updateLegs = true;
					updateMeetingTable(bill, ont_2.getAllLegislators());
					updateLegs = false;

					addButton.setEnabled(true);
					addCommentsButton.setEnabled(true);
					addFiscalButton.setEnabled(true);
					addFYIButton.setEnabled(true);
					addDraftTestimonyButton.setEnabled(true);
					addOralTestimonyButton.setEnabled(true);
					addAttendButton.setEnabled(true);

					addTestifyButton.setEnabled(true);

					addMeetingTaskButton.setEnabled(true);

					addDraftTestimonyButton.setEnabled(true);

					filterLayout.setEnabled(true);
					// The filters are reset while updateLegs is false, so any listener they
					// trigger returns without rebuilding the meetings table.
					districtCB.setSelectedItems(new ArrayList<String>());
					partyCB.setSelectedItems(new ArrayList<String>());
					bodyCB.setSelectedItems(new ArrayList<String>());

					committeeCB.setSelectedItems(new ArrayList<String>());

					countyCB.setSelectedItems(new ArrayList<String>());

					ratingCB.setSelectedItems(new ArrayList<String>());

					// The gate is raised only after the reset, so later filter changes, including
					// the committee preset just below, rebuild the meetings table.
					updateLegs = true;

					if (Driver.testMode || Driver.listCommitteesInTasks) {
						committeeCB.setSelectedItems(bill.getCommittees());
					}

					if (Driver.getInstance() != null) {
						Driver.getInstance().setCurrentBill(bill);
					}
				} else {
					System.out.println("nothing selected");
					tasksTable.removeAllItems();
					peopleTable.removeAllItems();
					legislatorTable.removeAllItems();
					bill = null;
					addButton.setEnabled(false);
					addCommentsButton.setEnabled(false);
					addFiscalButton.setEnabled(false);
					addFYIButton.setEnabled(false);
					addDraftTestimonyButton.setEnabled(false);
					addOralTestimonyButton.setEnabled(false);
					addAttendButton.setEnabled(false);

					addTestifyButton.setEnabled(false);

					addMeetingTaskButton.setEnabled(false);

					addDraftTestimonyButton.setEnabled(false);

					filterLayout.setEnabled(false);

					updateLegs = false;

					districtCB.setSelectedItems(new ArrayList<String>());
					partyCB.setSelectedItems(new ArrayList<String>());
					bodyCB.setSelectedItems(new ArrayList<String>());

					committeeCB.setSelectedItems(new ArrayList<String>());

					countyCB.setSelectedItems(new ArrayList<String>());

					ratingCB.setSelectedItems(new ArrayList<String>());

					legislatorTable.setCaption("Legislator Meetings:");

					if (Driver.getInstance() != null) {
						Driver.getInstance().setCurrentBill(null);
					}
				}
			}

		};
		billsTable.addListener(billsTableListener);

		// Delete works only with a selected task, so the button follows the selection.
		tasksTable.addListener(new Property.ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {

				Object selectedItemID = tasksTable.getValue();
				if (selectedItemID != null) {

					deleteButton.setEnabled(true);
				} else {

					deleteButton.setEnabled(false);
				}

			}
		});

		// Applies the inherited lock state to the freshly built widgets.
		makeReadOnly(shouldLock());
		// Restores the earlier selection: the client is set first so the bills table is filled
		// before the find box looks the bill up, and with client grouping both a bill and a client
		// must be remembered.
		if (Driver.groupTasksByClient) {
			if (Driver.getInstance() != null) {
				if (Driver.getInstance() != null && Driver.getInstance().getCurrentBill() != null
						&& Driver.getInstance().getCurrentClient() != null) {

					clientsCB.setValue(Driver.getInstance().getCurrentClient().getAbbrev());
					findBillTF.setValue(Driver.getInstance().getCurrentBill().getBillNum());
				}

			}
		} else {
			if (Driver.getInstance() != null) {
				if (Driver.getInstance() != null && Driver.getInstance().getCurrentBill() != null) {
					findBillTF.setValue(Driver.getInstance().getCurrentBill().getBillNum());

				}

			}

		}

	}

	/**
	 * Reads the six filter selections, asks the ontology for matching legislators and rebuilds the
	 * meetings table for the given bill.
	 */
	protected void filterLegsList(Bill bill) {
		ArrayList<String> districts = districtCB.getSelectedItems();

		ArrayList<String> chambers = bodyCB.getSelectedItems();

		ArrayList<String> committees = committeeCB.getSelectedItems();

		ArrayList<String> counties = countyCB.getSelectedItems();

		ArrayList<String> parties = partyCB.getSelectedItems();

		ArrayList<String> ratings = ratingCB.getSelectedItems();

		ArrayList<Legislator> legs = ont_2.getLegislatorsForFilters(districts, parties, chambers, committees, counties,
				ratings);

		updateMeetingTable(bill, legs);
	}

	/**
	 * Builds one meeting row per given legislator for the bill, creating a stored legislator task
	 * when none exists; it returns at once when there is no bill or when updateLegs is false.
	 */
	protected void updateMeetingTable(final Bill bill, ArrayList<Legislator> legs) {
		if (bill == null || updateLegs == false) {
			return;
		}

		legislatorTable.removeAllItems();

		
		legislatorTable.setCaption("Legislator Meetings:  (" + bill.getBillNum() + " in: "
				+ NHOntologyClientInterface.makeListIntoString(bill.getCommittees()) + " and Sponsored by: "
				+ bill.getSponsorsList(true) + ")");
		int index = 0;

		// Existing legislator tasks for the bill, keyed by legislator, scoped to the selected
		// client when grouping by client.
		final HashMap<Legislator, LegislatorTask> legTaskMap;
		long start = System.currentTimeMillis();
		if (!Driver.groupTasksByClient) {
			legTaskMap = ont_2.getLegislatorTasksMapForBill(Driver.getInstance().getCurrentUser(), bill);
		} else {
			legTaskMap = ont_2.getLegislatorTasksMapForBill(Driver.getInstance().getCurrentUser(), bill, client);
		}
		System.out.println("leg tasks:" + legTaskMap.size());
		long end = System.currentTimeMillis();
		System.out.println("got tasks maps in:" + (end - start));
		start = end;
		// Reloads the map of meetings per legislator, so earlier in-memory edits are replaced by
		// the stored state.
		meetingsMap = ont_2.getLegislatorBillMeetings(Driver.getInstance().getCurrentUser());
		end = System.currentTimeMillis();
		System.out.println("got meeting maps in:" + (end - start));

		ArrayList<String> intendedVoteOptions = ont_2.getIntendedVoteOptions();

		peerAccounts = ont_2.getPeerAccounts(Driver.getInstance().getCurrentUser());

		start = System.currentTimeMillis();
		for (final Legislator leg : legs) {
			System.out.println("get meetings for:" + leg.getFullName() + "\t" + bill.getBillNum());
			LegislatorTask legTask = legTaskMap.get(leg);
			final SortableCheckBox engageCB = new SortableCheckBox();

			// As in the tasks table, engageCB's data holds the row's LegislatorTask, which the
			// other cells' listeners read and update.
			engageCB.setData(legTask);

			final SortableCheckBox completedCB = new SortableCheckBox();

			final SortableTextArea noteTA = new SortableTextArea();

			final SortableComboBox intentionCB = new SortableComboBox();

			final MultiSelectComboBox assignmentCB = new MultiSelectComboBox(new ArrayList<String>(), " People",
					new ArrayList<String>());

			// No stored task for this legislator and bill yet: create and link one.
			if (legTask == null) {
				System.out.println("didn't find leg task for:\t" + leg.getFullName() + "\t" + bill.getBillNum());

				legTask = new LegislatorTask();

				// The new legislator task starts with engage and completion off, an encrypted
				// empty note and a single space as the vote intention, and is linked to the group,
				// the bill, the client when grouping, and the legislator.
				HashMap<String, String> values = new HashMap<String, String>();
				values.put("shouldEngage", "false");
				values.put("isCompleted", "false");
				values.put("hasLegTaskNote", AES.encrypt(""));
				values.put("hasVoteIntention", " ");

				Resource legTaskResource = ont_2.createResourceAndPopulateWithMap("LegislatorTask", values);

				ont_2.addObjectPropertyToResource(Driver.getInstance().getCurrentUser().getGroupResource(),
						"hasLegislatorTask", legTaskResource);
				ont_2.addObjectPropertyToResource(bill.getBillResource(), "hasLegislatorTask",
						legTaskResource);

				if (Driver.groupTasksByClient) {
					ont_2.addObjectPropertyToResource(client.getClientResource(),
							"hasLegislatorTask", legTaskResource);

				}

				ont_2.addObjectPropertyToResource(legTaskResource, "hasLegislator",
						leg.getLegResource());
				legTask.setLegTaskResource(legTaskResource);
				legTask.setLegResource(leg.getLegResource());
				legTask.setBillResource(bill.getBillResource());

				engageCB.setData(legTask);
			}
			engageCB.setImmediate(true);

			engageCB.setData(legTask);
			engageCB.setValue(legTask.isShouldEngage());
			// Toggling engage stores the flag, updates this legislator's bill list in meetingsMap,
			// logs the change, and enables or disables the row's other editors to match.
			engageCB.addListener(new Button.ClickListener() {
				public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {
					CheckBox cb = (CheckBox) event.getButton();

					LegislatorTask legTask = (LegislatorTask) engageCB.getData();
					Resource legTaskResource = legTask.getLegTaskResource();

					ont_2.setDataPropertyValue(legTaskResource, "shouldEngage",
							String.valueOf(cb.booleanValue()));

					if (cb.booleanValue()) {

						Legislator leg1 = ont_2.getLegislator(legTask.getLegResource());
						// Checking adds the bill resource to the legislator's list, creating the
						// list if needed; unchecking removes one occurrence, and a missing list
						// becomes an empty one.
						if (!meetingsMap.containsKey(leg1)) {
							meetingsMap.put(leg1, new ArrayList<Resource>());
						}
						ArrayList<Resource> legBills = meetingsMap.get(leg1);
						legBills.add(bill.getBillResource());
						meetingsMap.put(leg1, legBills);

					} else {
						Legislator leg1 = ont_2.getLegislator(legTask.getLegResource());
						ArrayList<Resource> legBills = meetingsMap.get(leg1);
						if (legBills == null) {
							legBills = new ArrayList<Resource>();
						}
						legBills.remove(bill.getBillResource());
						meetingsMap.put(leg1, legBills);

					}

					if (cb.booleanValue()) {
						ont_2.addValueChange(
								legTask.getLegTaskResource(),
								"shouldEngage",
								false,
								String.valueOf(!cb.booleanValue()),
								String.valueOf(cb.booleanValue()),
								Driver.getInstance().getCurrentUser(),
								("Engage " + leg.getFullName() + " about " + bill.getBillNum()), false, false);
					} else {
						ont_2.addValueChange(
								legTask.getLegTaskResource(),
								"shouldEngage",
								false,
								String.valueOf(!cb.booleanValue()),
								String.valueOf(cb.booleanValue()),
								Driver.getInstance().getCurrentUser(),
								("Do not engage " + leg.getFullName() + " about " + bill.getBillNum()), false, false);
					}

					legTask.setShouldEngage(engageCB.booleanValue());
					engageCB.setData(legTask);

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

			// Completion stores the flag, optionally emails the assignees with the decrypted note,
			// logs the change and then updates the in-memory task.
			completedCB.addListener(new Button.ClickListener() {
				public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

					CheckBox cb = (CheckBox) event.getButton();

					LegislatorTask taskItem = (LegislatorTask) engageCB.getData();
					Resource legTaskResource = taskItem.getLegTaskResource();
					Legislator leg = ont_2.getLegislator(taskItem.getLegResource());

					ont_2.setDataPropertyValue(legTaskResource, "isCompleted",
							String.valueOf(cb.booleanValue()));

					ArrayList<Account> recipients = taskItem.getAssignedPeople();
					Account doer = Driver.getInstance().getCurrentUser();
					// The bill is reloaded from the task's bill resource, and its number and title
					// are used in both the email and the log text.
					Bill bill = ont_2.getBill(taskItem.getBillResource());
					if (Driver.taskCompletionNotification) {
						if (completedCB.booleanValue()) {
							String subject = bill.getBillNum() + " Task Completed";
							String body = "";
							body += "Bill:" + bill.getBillNum() + "\t" + (bill.getTitle());
							body += "Task: Meeting with " + leg.getFullName() + "\n";
							body += "Note:" + AES.decrypt(taskItem.getNote()) + "\n";
							body += "By:" + doer.getFullName();

							MessageSender.sendEmail(recipients, subject, body, null);
						} else {
							String subject = bill.getBillNum() + " Task NOT Completed";
							String body = "";
							body += "Bill:" + bill.getBillNum() + "\t" + (bill.getTitle());
							body += "Task: Meeting with " + leg.getFullName() + "\n";
							body += "Note:" + AES.decrypt(taskItem.getNote()) + "\n";
							body += "By:" + doer.getFullName();

							MessageSender.sendEmail(recipients, subject, body, null);
						}
					}
					if (cb.booleanValue()) {
						ont_2.addValueChange(taskItem.getLegTaskResource(), "isCompleted", false,
								String.valueOf(!cb.booleanValue()), String.valueOf(cb.booleanValue()),
								Driver.getInstance().getCurrentUser(), ("Completed Meeting with " + leg.getFullName()
										+ " about " + bill.getBillNum()), false, false);
					} else {
						ont_2.addValueChange(taskItem.getLegTaskResource(), "isCompleted", false,
								String.valueOf(!cb.booleanValue()), String.valueOf(cb.booleanValue()),
								Driver.getInstance().getCurrentUser(), ("Uncompleted Meeting with " + leg.getFullName()
										+ " about " + bill.getBillNum()), false, false);
					}

					taskItem.setCompleted(completedCB.booleanValue());
					engageCB.setData(taskItem);
				}

			});

			String legName = leg.getFullName();

			// The note is stored encrypted and shown decrypted; an edit encrypts the whole text,
			// stores it and logs it with the third argument true.
			noteTA.setValue(AES.decrypt(legTask.getNote()));
			noteTA.setData(legTask);
			noteTA.setSizeFull();
			noteTA.setImmediate(true);
			noteTA.setEnabled(engageCB.booleanValue());
			noteTA.addListener(new Property.ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {

					TextArea ta = noteTA;

					LegislatorTask legTask = (LegislatorTask) engageCB.getData();
					String text = AES.encrypt(ta.getValue().toString());
					System.out.println(legTask.getNote() + " set note to " + text);
					ont_2.setDataPropertyValue(legTask.getLegTaskResource(), "hasLegTaskNote", text);
					ont_2.addValueChange(legTask.getLegTaskResource(), "hasLegTaskNote", true,
							legTask.getNote(), text,
							Driver.getInstance().getCurrentUser(), ("Set Meeting Note with " + leg.getFullName()
									+ " about " + bill.getBillNum()), false, false);
					legTask.setNote(text);
					engageCB.setData(legTask);
				}
			});

			for (String option : intendedVoteOptions) {
				intentionCB.addItem(option);
			}
			intentionCB.setValue(legTask.getVoteIntention());
			intentionCB.setImmediate(true);
			intentionCB.setWidth("95%");
			intentionCB.setEnabled(engageCB.booleanValue());
			intentionCB.addListener(new Property.ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {

					TextArea ta = noteTA;

					LegislatorTask legTask = (LegislatorTask) engageCB.getData();
					// A cleared intention is stored as a single space, the same value a new
					// legislator task starts with.
					String intentedVote = intentionCB.getValue() == null ? " " : intentionCB.getValue().toString();
					System.out.println("set intended vote to " + intentedVote);
					ont_2.setDataPropertyValue(legTask.getLegTaskResource(), "hasVoteIntention",
							intentedVote);
					ont_2.addValueChange(legTask.getLegTaskResource(), "hasVoteIntention", false,
							legTask.getVoteIntention(), intentedVote,
							Driver.getInstance().getCurrentUser(), ("Set Vote Intention for " + leg.getFullName()
									+ " about " + bill.getBillNum()), false, false);
					legTask.setVoteIntention(intentedVote);
					engageCB.setData(legTask);
				}
			});

			// Lists this legislator's other meeting bills under a count entry; null selection is
			// disallowed, so one entry is always shown.
			SortableComboBox otherBillsCB = new SortableComboBox();
			otherBillsCB.setWidth("95%");
			otherBillsCB.setImmediate(true);

			otherBillsCB.setNullSelectionAllowed(false);

			start = System.currentTimeMillis();
			ArrayList<Resource> billResources = meetingsMap.get(leg);
			if (billResources == null) {
				billResources = new ArrayList<Resource>();
			}
			ArrayList<Bill> bills = new ArrayList<Bill>();

			// Each bill resource in meetingsMap is resolved to a Bill; the lookup by leg depends
			// on Legislator's equals and hashCode.
			for (Resource billResource : billResources) {
				bills.add(ont_2.getBill(billResource));
			}
			end = System.currentTimeMillis();

			int size = 0;
			if (bills != null) {
				size = bills.size();
			}
			if (bills != null && bills.size() > 0) {
				Collections.sort(bills);

				// The current bill is left out of the count and the list: meetings on HB1, HB3 and
				// HB5 viewed from HB3 give "2 Bills", HB1 and HB5. If only HB3 is listed, the
				// count becomes 0, so the box holds "0 Bills" and then "None", and shows "None".
				if (bills.contains(bill)) {
					size = size - 1;
				}
				otherBillsCB.addItem(size + " Bills");
				for (Bill billItem : bills) {
					if (!bill.equals(billItem)) {
						otherBillsCB.addItem(billItem.getBillNum());
					}
				}
				otherBillsCB.setValue(size + " Bills");
			}
			if (size == 0 || bills == null || bills.size() == 0) {
				otherBillsCB.addItem("None");
				otherBillsCB.setValue("None");

			}

			ArrayList<Account> assignedPeople = legTask.getAssignedPeople();
			assignmentCB.setData(legTask);
			assignmentCB.setImmediate(true);
			assignmentCB.setWidth("95%");

			// Unlike the task rows, names here are sorted, and in portal mode only the portal
			// client's accounts are offered.
			ArrayList<String> names = new ArrayList<String>();
			for (Account acct : peerAccounts) {
				if (portalViewMode && portalClient != null) {
					if (!ont_2.isClientAssignedToAccount(portalClient, acct)) {
						continue;
					}
				}
				names.add(acct.getFullName());
				accountMap.put(acct.getFullName(), acct);
			}
			Collections.sort(names);
			assignmentCB.setOptions(names);
			assignmentCB.refresh();

			ArrayList<String> selections = new ArrayList<String>();
			if (assignedPeople != null && assignedPeople.size() != 0) {
				for (Account acct : assignedPeople) {
					selections.add(acct.getFullName());
				}
			}

			assignmentCB.setSelectedItems(selections);
			assignmentCB.refresh();

			assignmentCB.setEnabled(engageCB.booleanValue());

			// Rewrites the meeting assignment in full from the selected names found in accountMap,
			// logging only when the account list differs, with order taken into account.
			assignmentCB.addListener(new Property.ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {

					LegislatorTask legTask = (LegislatorTask) engageCB.getData();
					ont_2.removePropertyFromResource(legTask.getLegTaskResource(),
							"hasMeetingAssignment");

					ArrayList<String> selections = assignmentCB.getSelectedItems();
					ArrayList<Account> list = new ArrayList<Account>();
					System.out.println("selections:" + selections);
					for (String name : selections) {
						Account acct = accountMap.get(name);
						if (acct != null) {
							ont_2.addObjectPropertyToResource(legTask.getLegTaskResource(),
									"hasMeetingAssignment", acct.getAccountResource());
							list.add(acct);
						}
					}

					if (!list.equals(legTask.getAssignedPeople())) {
						ont_2.addValueChange(legTask.getLegTaskResource(), "hasMeetingAssignment", false,
								legTask.getAssignedPeople().toString(), list.toString(), Driver.getInstance()
										.getCurrentUser(),
								("Set Assignments for " + leg.getFullName() + " about " + bill.getBillNum()), false,
								false);
					}
					legTask.setAssignedPeople(list);

					engageCB.setData(legTask);
				}
			});

			Button emailButton = new Button("Email");
			emailButton.setImmediate(true);
			// Emails the people chosen in this row; the legislator's name and email address and
			// the bill description are stored on the task, and its getEmailText supplies the body.
			emailButton.addListener(new Button.ClickListener() {
				public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {

					System.out.println("email:" + assignmentCB.getSelectedItems());
					ArrayList<Account> tos = new ArrayList<Account>();
					for (String name : assignmentCB.getSelectedItems()) {
						Account acct = ont_2.getAccountByFullName(Driver.getInstance().getCurrentUser(), name);
						tos.add(acct);
					}

					LegislatorTask legTask = (LegislatorTask) engageCB.getData();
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

			// Shows the legislator's name as a mailto link that opens in a new window.
			LinkLabel legLabel = new LinkLabel("mailto:" + leg.getEmail(), legName);

			legLabel.setNewWindow(true);

			// Cell order must match the columns defined in refresh(), with Email present only
			// while Driver.taskUpdateButton is set; rows are keyed by a running index.
			if (Driver.taskUpdateButton) {
				legislatorTable.addItem(new Object[] { emailButton, engageCB, assignmentCB, otherBillsCB,
						completedCB, legLabel, intentionCB, noteTA }, index++);
			} else {
				legislatorTable.addItem(new Object[] { engageCB, assignmentCB, otherBillsCB, completedCB, legLabel, intentionCB, noteTA },
						index++);
			}

		}

		legislatorTable.refreshRowCache();
		end = System.currentTimeMillis();
		System.out.println("updated table in:" + (end - start));
	}

	/**
	 * Escapes the five HTML-special characters so a note cannot change the HTML email's markup.
	 * For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The text must not be null.
	 */
	private static String escapeHtml(String text) {
		// The input length is a lower bound for the output size, which grows by a few characters
		// for each escaped character.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Portal settings are read only when the bills table, the people list or the meetings rows are
	 * built, so they should be set before refresh() to take effect.
	 */
	public boolean isPortalViewMode() {
		return portalViewMode;
	}

	public void setPortalViewMode(boolean portalViewMode) {
		this.portalViewMode = portalViewMode;
	}

	public Client getPortalClient() {
		return portalClient;
	}

	/**
	 * A null client leaves portal mode limiting bills only, while account lists stay unfiltered.
	 */
	public void setPortalClient(Client portalClient) {
		this.portalClient = portalClient;
	}
}
