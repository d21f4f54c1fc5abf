/*
 * Builds a three-column review screen for legislative bills: a date-filtered bill list, an editor
 * column for client interest, priority, position, categories and alerts, and a reading column with
 * the bill text, a rich-text note and attached files. Selecting a row in the bill table drives
 * everything else: its listener stores the chosen bill in the shared field, rebuilds the editor
 * and reading columns, and then fills the clients and categories tables. Nearly every edit is
 * written straight to the ontology client and paired with a value-change record. Changes to client
 * interest also patch the Clients cell of the bill row in place, so the list does not have to be
 * reloaded.
 */
package ui;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.FileResource;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.terminal.gwt.server.WebBrowser;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;
import org.vaadin.openesignforms.ckeditor.CKEditorConfig;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

import util.AES;
import util.Account;
import util.Alert;
import util.Bill;
import util.BillDocument;
import util.Category;
import util.Client;
import util.Document;
import util.FileDownloadResource;
import util.MessageSender;
import util.PDFUtil;
import util.Priority;
import util.UploadReceiverForBillFile;
import util.ValueChange;

public class LSRsReviewPanel extends SystemPanel {

    /**
     * Created fresh on each refresh and set to full. It is not attached to any layout here.
     */
    private ProgressIndicator progressBar;
    /**
     * The ontology client behind every read and write on this panel. Most calls pass the "admin"
     * account rather than the logged-in user.
     */
    private NHOntologyClientInterface ont;
    /**
     * Client whose name and abbreviation go into notification messages and which is credited with
     * note and upload changes outside the one group that credits the user account. It is given
     * directly in the client-login constructor and looked up otherwise.
     */
    private Client client;

    /**
     * Rebuilt on every bill selection and refilled by refreshFilesTable after each upload or
     * delete.
     */
    private Table filesTable;
    /**
     * Row item IDs are the Bill objects themselves. The selection listener casts the table value
     * to Bill, and the interest checkboxes find a row with getItem(bill).
     */
    private Table billsTable;
    /**
     * The middle column, cleared and refilled on every selection change.
     */
    private VerticalLayout editorLayout;
    /**
     * The right-hand column, cleared and refilled on every selection change.
     */
    private VerticalLayout readingLayout;

    /**
     * The currently selected bill, shared by the note, alert and upload listeners created during
     * selection. The note listener may replace it with a freshly loaded copy.
     */
    private Bill bill = null;

    private CheckBox limitCB = new CheckBox();
    /**
     * Its value-change listener reloads the bill list for bills introduced from the chosen day up
     * to one year ahead.
     */
    private PopupDateField startDateDF = new PopupDateField("Bills Introduced Since:");
    protected CheckBox trackCB;

    /**
     * True only for the constructor that receives a client; it hides the alerts selector.
     */
    private boolean clientLogin = false;
    /**
     * Created during bill selection, so it is null until the first row is chosen.
     */
    private Table clientsTable;
    /**
     * All clients, fetched in refresh and sorted in place each time the clients table is rebuilt.
     */
    private ArrayList<Client> clients;
    private ArrayList<Account> peers;
    /**
     * Starts as an empty table so it can be cleared before any bill is selected. Each selection
     * replaces it with a new instance.
     */
    private Table categoriesTable = new Table();
    /**
     * Replaced in refresh by the "Hide Bill" button, which is re-added to the editor column on
     * every selection.
     */
    private Button hideButton = new Button();

    /**
     * Resolves the client by the default client's name through the admin user and builds no
     * components; the UI appears only once refresh is called.
     */
    public LSRsReviewPanel(NHOntologyClientInterface initOnt) {
	ont = initOnt;
	client = null;
	this.client = ont.getClient(ont.getUser("admin"), Driver.defaultClient.getName());
    }

    /**
     * Client-login variant: it keeps the given client, sets the login flag that hides alert
     * editing, and builds the UI at once through refresh.
     */
    public LSRsReviewPanel(NHOntologyClientInterface initOnt, Client initClient) {
	ont = initOnt;
	client = initClient;
	this.setImmediate(true);
	clientLogin = true;
	refresh();
    }

    /**
     * Rebuilds the bill list from the given bills. Hidden bills and bills from other sessions are
     * dropped, and each kept bill becomes a row of number, title and a read-only text area listing
     * the abbreviations of interested clients.
     */
    protected void refreshBillsTable(ArrayList<Bill> bills) {
	long start = System.currentTimeMillis();
	Account user = Driver.getInstance().getCurrentUser();
	// Fetched once per call so each row does a map lookup instead of a query. The key is the bill
	// number.
	HashMap<String, ArrayList<Client>> clientInterestMap = ont.getInterestedClientsMap();
	if (Driver.testMode) {
	    System.out.println("sorted bills");
	    for (Bill bill : bills) {
		System.out.println("*" + bill.getBillNum() + "*");
	    }
	}
	System.out.println("# bills = " + bills.size());
	billsTable.removeAllItems();
	int index = 0;
	int count = 0;
	ArrayList<Bill> hiddenBills = ont.getIgnoredBills();
	// Sorted by natural order first; the list returned by the ontology's priority-ignoring sort
	// then replaces it.
	Collections.sort(bills);
	bills = ont.sortBillsIgnoringPriority(bills);
	for (Bill bill : bills) {
	    // Bills the group has hidden with the Hide button never reappear in the list.
	    if (hiddenBills.contains(bill)) {
		System.out.println("skip hidden bill:" + bill.getBillNum());
		continue;
	    }
	    // Only bills whose session equals the driver's current session are listed.
	    if (!bill.getSession().equals(Driver.currentSession)) {
		System.out.println("skip bad session bill:" + bill.getBillNum());
		continue;
	    }
	    System.out.println("list bill:" + bill.getBillNum() + "\t"
		    + bill.getSession());
	    count++;
	    String billNumField = bill.getBillNum();
	    if (bill.getCrossfiledBillNum() != null
		    && bill.getCrossfiledBillNum().length() > 3) {
		billNumField += " (" + bill.getCrossfiledBillNum() + ")";
	    }
	    Link link = new Link(billNumField, new ExternalResource(
		    NHOntologyClientInterface.getURLForBill(bill)));
	    link.setTargetName("_blank");
	    HashMap<String, String> billNotes = ont.getFieldValueMapForBill(bill);
	    String note = billNotes.get("Bill Note");
	    if (note == null) {
		note = "";
	    }
	    Label noteLabel = new Label(note);
	    noteLabel.setContentMode(Label.CONTENT_RAW);
	    String text = "";	    
	    // Builds one abbreviation per line; for clients A and B the text is "A\nB\n", trimmed
	    // below to "A\nB".
	    ArrayList<Client> list = clientInterestMap.get(bill.getBillNum());
	    if (list != null) {
		for (Client client : list) {
		    text += client.getAbbrev() + "\n";
		}
	    }
	    if (text.endsWith("\n")) {
		text = text.substring(0, text.lastIndexOf("\n"));
	    }
	    TextArea ta = new TextArea();
	    ta.setValue(text);
	    ta.setReadOnly(true);
	    // The Bill is the item ID, which is what lets the selection and checkbox listeners work
	    // with it directly.
	    billsTable.addItem(new Object[] { bill.getBillNum(),
		    bill.getTitle(), ta }, bill);
	}
	// The size counts all passed bills, including skipped ones. For example, 3 bills give 5 rows
	// and 20 bills are capped at 10.
	billsTable.setPageLength(Math.min(bills.size() + 2, 10));
	// Integer division; 20 bills with page length 10 give a cache rate of 2.
	billsTable.setCacheRate(bills.size() / billsTable.getPageLength());
	billsTable.refreshRowCache();
	long end = System.currentTimeMillis();
	System.out.println("refresh bills table in:" + (end-start));
    }

    /**
     * Lists the files attached to a bill. Each file gets a "Get" button, its name, a "Del" button
     * and an editable note. The button data holds the Document so the shared listener code knows
     * which file a click refers to.
     */
    protected void refreshFilesTable(final Bill bill) {
	filesTable.removeAllItems();
	int index = 0;
	ArrayList<Document> docs = this.ont.getBillFiles(this.ont
		.getUser("admin"), bill);
	for (Document doc : docs) {
	    Button downloadButton = new Button("Get");
	    downloadButton.setStyleName("link");
	    downloadButton.setData(doc);
	    downloadButton.addListener(new Button.ClickListener() {
		public void buttonClick(Button.ClickEvent event) {
		    Button button = event.getButton();
		    Document d = (Document) button.getData();
		    // Stored document paths are relative to the driver's database directory.
		    String path = Driver.dbDirectory + "/" + d.getPath();
		    System.out.println("download " + path);
		    FileDownloadResource fdr = new FileDownloadResource(
			    new File(path), getApplication());
		    Driver.getInstance().getMainWindow().open(fdr, "_blank");
		}
	    });

	    String name = doc.getName();

	    Button deleteButton = new Button("Del");
	    deleteButton.setStyleName("link");
	    deleteButton.setData(doc);
	    deleteButton.addListener(new Button.ClickListener() {
		public void buttonClick(Button.ClickEvent event) {
		    Button button = event.getButton();
		    Document d = (Document) button.getData();
		    // Same path rule as the download button, so the deleted file is the one that was
		    // offered for download.
		    String path = Driver.dbDirectory + "/" + d.getPath();
		    System.out.println("delete " + path);
		    File file = new File(path);
		    String message = "";
		    message += "Client: " + client.getName() + "\n";
		    message += "Bill: " + bill.getBillNum() + " - "
			    + bill.getTitle() + "\n";
		    message += "Deleted File: " + file.getName() + "\n\n";
		    // The notification, with the file attached, is sent for one configured group only, and
		    // before deletion so the attachment still exists.
		    if (Driver.groupName.equals("MSBA")) {
			MessageSender.sendEmail("alerts@bill-review.example", client
					.getAbbrev()
					+ " Deleted File from "
					+ bill.getBillNum(), message, file);
		    }
		    // Makes the file writable for all users before deleting it.
		    file.setWritable(true, false);
		    System.out.println(file.canWrite());
		    file.delete();
		    // Removes the ontology link as well as the file on disk, then rebuilds the table so
		    // the deleted row disappears.
		    LSRsReviewPanel.this.ont.removeFileFromBill(LSRsReviewPanel.this.ont.getUser("admin"), bill, d);
		    refreshFilesTable(bill);
		}
	    });
	    final TextArea ta = new TextArea();
	    ta.setSizeFull();
	    ta.setImmediate(true);
	    // Notes are kept encrypted in the ontology. They are decrypted for display and encrypted
	    // again on every change.
	    ta.setValue(AES.decrypt(doc.getNote()));
	    ta.setData(doc);
	    ta.addListener(new Property.ValueChangeListener() {

		// Immediate mode makes each edit save the whole note as the document's encrypted note
		// property.
		public void valueChange(Property.ValueChangeEvent event) {
		    String note = ta.getValue().toString();
		    Document d = (Document) ta.getData();
		    ont
			    .setDataPropertyValue(d.getFileResource(),
				    "hasDocumentNote", AES.encrypt(note));

		}
	    });

	    // The row ID is the file name, so two documents with the same name map to one row.
	    filesTable.addItem(new Object[] { downloadButton, name,
		    deleteButton }, name);
	}
	// For example, no files give 1 row, 2 files give 3, and 7 files are capped at 5.
	filesTable.setPageLength(Math.min(5, docs.size() + 1));

    }

    @Override
    public void refresh() {
	this.removeAllComponents();
	this.clients = ont.getClients(ont.getUser("admin"));
	this.peers = ont.getPeerAccounts(ont.getUser("admin"));
	startDateDF.setResolution(PopupDateField.RESOLUTION_DAY);
	// Despite the name, this is two days before now; it becomes the default filter start set at
	// the end of refresh.
	final Calendar today = Calendar.getInstance();
	today.add(Calendar.DAY_OF_MONTH, -2);
	final Calendar end = Calendar.getInstance();
	// The upper bound of the introduction-date query is always one year from when refresh ran.
	end.add(Calendar.YEAR, 1);
	startDateDF.setImmediate(true);
	startDateDF.addListener(new Property.ValueChangeListener() {
	    public void valueChange(Property.ValueChangeEvent event) {
		Date date = (Date) startDateDF.getValue();
		ArrayList<Bill> bills = ont.getBillsIntroducedBetween(date, end
			.getTime());
		refreshBillsTable(bills);
	    }
	});
	GridLayout layout = new GridLayout(3, 1);
	layout.setSpacing(true);
	layout.setImmediate(true);
	System.out.println("in main panel");
	VerticalLayout billsLayout = new VerticalLayout();
	billsLayout.setSpacing(true);
	billsLayout.setSizeFull();
	billsLayout.setImmediate(true);

	readingLayout = new VerticalLayout();
	readingLayout.setSpacing(true);
	readingLayout.setSizeFull();
	readingLayout.setImmediate(true);

	editorLayout = new VerticalLayout();
	editorLayout.setSpacing(true);
	editorLayout.setSizeFull();
	editorLayout.setImmediate(true);
	hideButton = new Button("Hide Bill");
	hideButton.setImmediate(true);
	// Hides the selected bill for the whole group. It unlinks the bill from the admin account and
	// the all-bills list, adds an "ignores" link from the group, and logs the change. A later
	// refreshBillsTable skips it.
	hideButton.addListener(new Button.ClickListener() {
	    public void buttonClick(Button.ClickEvent event) {
		final Object selectedItemID = billsTable.getValue();
		final Account user = ont.getUser("admin");
		if (selectedItemID != null) {
		    billsTable.getItem(selectedItemID);
		    Bill bill = (Bill) selectedItemID;
		    ont.removeBillFromAccount(user, bill.getBillResource());
		    ont.removeBillFromAllBills(bill);
		    ont.addObjectPropertyToResource(user.getGroupResource(),
			    "ignores", bill.getBillResource());
		    ont.addValueChange(user.getGroupResource(), "ignores",
			    false, "false", "true", user, "Hide "
				    + bill.getBillNum(), false, false);
		}
	    }
	}

	);

	// Reads the logo from the database directory and logs its absolute path and whether it exists.
	FileResource logoFileResource = new FileResource(new File(
		Driver.dbDirectory + "/" + Driver.logoFileName), Driver
		.getInstance());
	System.out.println("logo at:"
		+ logoFileResource.getSourceFile().getAbsolutePath() + "\t"
		+ logoFileResource.getSourceFile().exists());
	Embedded logoEmbed = new Embedded(null, logoFileResource);

	progressBar = new ProgressIndicator();
	progressBar.setValue(1);
	progressBar.setImmediate(true);
	billsLayout.addComponent(this.startDateDF);
	billsTable = new Table("Bills");
	billsTable.setImmediate(true);
	billsTable.setSizeFull();
	billsTable.setSelectable(true);
	// The Clients column holds TextArea components that the interest checkbox listener edits in
	// place.
	billsTable.addContainerProperty("Bill Num", String.class, null);
	billsTable.addContainerProperty("Title", String.class, null);
	billsTable.addContainerProperty("Clients", TextArea.class, null);
	billsTable.setColumnExpandRatio("Bill Num", 0.2f);
	billsTable.setColumnExpandRatio("Title", 0.45f);
	billsTable.setColumnExpandRatio("Clients", 0.35f);
	billsLayout.addComponent(billsTable);
	// Selection handler. On deselect it clears both columns and the two editor tables. On select
	// it rebuilds the reading column (link, PDF or text, note) and the editor column (Hide,
	// alerts, clients, categories, files) for the chosen bill.
	billsTable.addListener(new Property.ValueChangeListener() {
	    public void valueChange(Property.ValueChangeEvent event) {
		if (billsTable.getValue() == null) {
		    editorLayout.removeAllComponents();
		    readingLayout.removeAllComponents();
		    refreshClientsTable(null);
		    refreshCategoriesTable(null);
		} else {
		    editorLayout.removeAllComponents();
		    readingLayout.removeAllComponents();
		    bill = (Bill) billsTable.getValue();
		    BillDocument latestTextDoc = bill.getLatestTextDoc();
		    System.out.println("latest text doc:" + latestTextDoc);
		    File doc = null;
		    LinkLabel billPage = new LinkLabel(NHOntologyClientInterface
			    .getURLForBill(bill), "Official Bill Page");
		    billPage.setNewWindow(true);
		    readingLayout.addComponent(billPage);
		    if (latestTextDoc != null) {
			// The latest text PDF is downloaded to a local file named from bill number, session
			// and document name. Both the download button and the text view below use this file.
			doc = NHOntologyClientInterface.downloadFile(
				bill.getLatestTextDocPDFURL(), bill.getBillNum()
					+ "_" + bill.getSession() + "_"
					+ latestTextDoc.getName() + ".pdf",
				false);
		    }

		    TextArea synopsisTA = new TextArea();
		    synopsisTA.setValue(bill.getSynopsis());

		    synopsisTA.setHeight("70px");
		    synopsisTA.setWidth("100%");
		    synopsisTA.setReadOnly(true);
		    if (latestTextDoc != null) {
			Button downloadButton = new Button("Download "
				+ latestTextDoc.getName());
			downloadButton.setStyleName("link");
			downloadButton.setData(doc);
			downloadButton.addListener(new Button.ClickListener() {
			    public void buttonClick(Button.ClickEvent event) {
				Button button = event.getButton();
				File d = (File) button.getData();
				System.out.println("download "
					+ d.getAbsolutePath());
				FileDownloadResource fdr = new FileDownloadResource(
					d, getApplication());
				Driver.getInstance().getMainWindow().open(fdr,
					"_blank");
			    }
			});
			readingLayout.addComponent(downloadButton);
		    }
		    // New table instances are created each time, so the refresh methods called at the end
		    // of this handler fill the tables just attached.
		    categoriesTable = new Table("Categories");

		    categoriesTable.addContainerProperty("Related", CheckBox.class,
			    null, "In Cat", null, "c");
		    categoriesTable.addContainerProperty("Name", String.class,
			    null, "Name", null, "b");
		    categoriesTable.setColumnExpandRatio("Related", 0.2f);
		    categoriesTable.setColumnExpandRatio("Name", 0.7f);
		    categoriesTable.setPageLength(7);
		    categoriesTable.setWidth("100%");
		    categoriesTable.setImmediate(true);
		    categoriesTable.setSelectable(false);
		    clientsTable = new Table("Clients");
		    clientsTable.addContainerProperty("Related", CheckBox.class,
			    null, "Related", null, "c");
		    clientsTable.addContainerProperty("Priority",
			    SortableCheckBox.class, null, "Priority", null, "c");
		    clientsTable.addContainerProperty("Position",
			    SortableComboBox.class, null, "Position", null, "c");
		    clientsTable.addContainerProperty("Name", String.class,
			    null, "Name", null, "b");
		    clientsTable.setColumnExpandRatio("Related", 0.2f);
		    clientsTable.setColumnExpandRatio("Priority", 0.2f);
		    clientsTable.setColumnExpandRatio("Name", 0.4f);
		    clientsTable.setColumnExpandRatio("Position", 0.2f);
		    clientsTable.setPageLength(7);
		    clientsTable.setWidth("100%");
		    clientsTable.setEnabled(true);
		    clientsTable.setImmediate(true);
		    editorLayout.addComponent(hideButton);
		    // Preselects the alert events that are on and already list the current user as a
		    // recipient. currAlertEvents keeps that set so later changes can be compared against
		    // it.
		    final ArrayList<String> options = Alert.getAlertOptions();
		    ArrayList<Alert> currAlerts = ont
			    .getAlertsForBill(bill);
		    final ArrayList<String> currAlertEvents = new ArrayList<String>();
		    ArrayList<String> selections = new ArrayList<String>();
		    if (currAlerts == null) {
			currAlerts = new ArrayList<Alert>();
		    }
		    Account currUser = Driver.getInstance().getCurrentUser();
		    System.out.println("curr user:" + currUser);
		    for (Alert currAlert : currAlerts) {
			System.out.println("alert info:" + currAlert.isOn()
				+ "\t" + currAlert.getAdvocateRecipients());
			if (currAlert.isOn()
				&& currAlert.getAdvocateRecipients().contains(
					currUser)) {
			    selections.add(currAlert.getEvent());
			    currAlertEvents.add(currAlert.getEvent());
			}
		    }

		    final MultiSelectComboBox alertsCB = new MultiSelectComboBox(
			    options, " Alerts", selections);
		    alertsCB.setFilteringMode(AbstractSelect.Filtering.FILTERINGMODE_CONTAINS);
		    alertsCB.setWidth("90%");
		    alertsCB.setImmediate(true);
		    // Compares every alert option with the new selection. Options newly selected are
		    // switched on and the user is added as a recipient. Options deselected have the user
		    // removed. For example, going from {A} to {A,B} adds B, and a later change to {B}
		    // removes A.
		    alertsCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
			    Account user = Driver.getInstance().getCurrentUser();
			    ArrayList<String> selectedAlerts = alertsCB
				    .getSelectedItems();
			    ont.getPeerAccounts(Driver
				    .getInstance().getCurrentUser());
			    // update alerts
			    for (String alert : Alert.getAlertOptions()) {
				boolean alreadyAssigned = currAlertEvents
					.contains(alert);
				Alert focusAlert = ont.getAlert(user, bill, alert);
				if (!alreadyAssigned && selectedAlerts.contains(alert)) {
				    ont.setDataPropertyValue(focusAlert
					    .getAlertResource(), "isOn", "true");
				    ont.setDataPropertyValue(focusAlert
					    .getAlertResource(), "shouldEmail",
					    "true");
				    ont.addRecipientAccountToAlert(user,
					    focusAlert);
				    // Updating currAlertEvents keeps later edits in this session compared against
				    // the latest state rather than the initial one.
				    currAlertEvents.add(focusAlert.getEvent());
				    // The recipient list is cloned so the logged "before" value stays the old
				    // recipients while the "after" value includes the user.
				    ArrayList<Account> list = (ArrayList) focusAlert
					    .getAdvocateRecipients().clone();
				    list.add(user);
				    ont.addValueChange(focusAlert
					    .getAlertResource()
					    , "alerts", false, focusAlert.getAdvocateRecipients().toString(), 
					    list.toString(), Driver
						    .getInstance()
						    .getCurrentUser(), "Add "
						    + user.getFullName()
							    + " to "
						    + focusAlert.getEvent()
						    + " alert for "
						    + bill
							    .getBillNum(),false,false);
				}
				if (alreadyAssigned && !selectedAlerts.contains(alert)) {
				    
				    ont.removeAccountFromAlert(user, focusAlert);
				    currAlertEvents.remove(alert);
				    ArrayList<Account> list = (ArrayList) focusAlert
					    .getAdvocateRecipients().clone();
				    list.remove(user);
				    // When no recipients remain after removing the user, the alert is switched
				    // off.
				    if (list.size() == 0) {
					    ont.setDataPropertyValue(focusAlert.getAlertResource(), "isOn", "false");
				    }
				    ont.addValueChange(focusAlert.getAlertResource(), "alerts", false, focusAlert
						    .getAdvocateRecipients().toString(), 
						    list.toString(), Driver
							    .getInstance()
							    .getCurrentUser(), "Remove "
						    + user.getFullName()
						    + " from "
						    + focusAlert.getEvent()
						    + " alert for "
						    + bill.getBillNum(),false,false);
				}
			    
			   
				
			    }
			}
		    });
		    // Alert editing is not offered when the panel was built for a client login.
		    if (!clientLogin) {
			editorLayout.addComponent(alertsCB);
		    }
		    editorLayout.addComponent(clientsTable);
		    editorLayout.addComponent(categoriesTable);

		    // Always checked and disabled here.
		    trackCB = new CheckBox();
		    trackCB.setEnabled(false);
		    trackCB.setValue(true);
		    CKEditorConfig config = new CKEditorConfig();
		    config.useCompactTags();
		    config.setWidth("100%");
		    config.disableElementsPath();
		    config.setResizeEnabled(false);
		    config.setToolbarCanCollapse(false);
		    // The Vaadin save plugin lets the toolbar save button push the value to the server,
		    // where the note listener stores it.
		    config.enableVaadinSavePlugin();
		    config.addToRemovePlugins("elementspath");
		    config
			    .addCustomToolbarLine("{ name: 'styles', items : ['PasteFromWord','VaadinSave','NumberedList','BulletedList','Outdent','Indent','-','Bold','Italic','Strike','Underline','-','Undo','Redo'] }");
		    final CKEditorTextField noteTA = new CKEditorTextField(config);
		    noteTA.setHeight("125px");
		    noteTA.setImmediate(true);
		    noteTA.setCaption("Bill Note");
		    HashMap<String, String> noteMap = ont
			    .getFieldValueMapForBill(bill);
		    String value = "";
		    value = noteMap.get("Bill Note");
		    if (value == null) {
			value = "";
		    }
		    // keep only the text before the separator character
		    if (value.contains("\u0011")) {
			value = value.substring(0, value.indexOf("\u0011")).trim();
		    }
		    noteTA.setValue(value);

		    noteTA.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
			    // Guards against a change arriving when no bill is selected.
			    if (bill == null) {
				return;
			    }
			    // A bill without a resource is reloaded from the ontology by state, number and
			    // session before its field is written.
			    if (bill.getBillResource() == null) {
				bill = ont.getBill(Driver.currentState, bill
					.getBillNum(), bill.getSession());
			    }
			    String noteName = "Bill Note";
			    HashMap<String, String> noteMap = ont
				    .getFieldValueMapForBill(bill);
			    System.out.println("note map:" + noteMap);
			    String prevValue = "";
			    prevValue = noteMap.get(noteName);
			    String newValue = noteTA.getValue().toString();
			    // Strips a leading paragraph tag; for example "<p>Hi</p>" becomes "Hi</p>" before
			    // cleanText runs.
			    if ((newValue).startsWith("<p>")) {
				newValue = newValue.substring(3);
			    }
			    newValue = BillsView.cleanText(newValue);
			    ont.setFieldValue(bill, noteName, newValue);
			    System.out.println("setting bill note to "
				    + newValue + "\t" + noteName);
			    Resource fieldResource = ont
				    .getCustomFieldResource(bill, noteName);
			    ValueChange valueChange = new ValueChange();
			    valueChange.setResourceName(ont
				    .getResourceName(fieldResource));
			    valueChange.setPropertyName(ont
				    .getResourceName(ont
					    .getSesameProperty("hasFieldValue")));
			    // Both the previous and new note values are logged encrypted, matching how the
			    // note field is treated elsewhere.
			    valueChange.setEncrypted(true);
			    valueChange.setPrevValue(AES.encrypt(prevValue));
			    valueChange.setNewValue(AES.encrypt(newValue));
			    // One configured group credits the change to the logged-in user's account
			    // resource; all others credit the panel's client.
			    if (Driver.groupName.equals("DHCD")) {
				valueChange.setChangerResourceName(Driver
					.getInstance().getCurrentUser()
					.getAccountResource().toString());
			    } else {
				valueChange.setChangerResourceName(ont
					.getResourceName(client
						.getClientResource()));
			    }
			    valueChange.setTime(new Date());
			    valueChange.setDescription(bill.getBillNum() + " "
				    + noteName);
			    ont.addValueChangeItem(valueChange);
			    // The caption is the only save confirmation the user sees.
			    noteTA.setCaption(noteName + " Saved @ "
				    + ont.getTimeStamp());
			}
		    });

		    readingLayout.addComponent(noteTA);
		    if (latestTextDoc != null) {
			WebApplicationContext context = (WebApplicationContext) getApplication()
				.getContext();
			WebBrowser wb = context.getBrowser();
			// Firefox and Internet Explorer get extracted text instead of the embedded PDF. If
			// extraction fails, the exception is printed and an empty text area is shown.
			if (wb.isFirefox() || wb.isIE()) {
			    String billText = "";
			    try {
				billText = PDFUtil.getTextOfPDF(doc);
			    } catch (Exception e) {
				e.printStackTrace();
			    }
			    String[] parts = billText.split("\n");
			    ArrayList<String> list = new ArrayList<String>();
			    for (String part : parts) {
				if (part.trim().length() > 0) {
				    list.add(part);
				}
			    }
			    // Each line break becomes two HTML breaks so the extracted lines appear as spaced
			    // paragraphs in the rich text area.
			    billText = billText.replaceAll("\n", "<br><br>");
			    RichTextArea ta = new RichTextArea();
			    ta.setSizeFull();
			    ta.setValue(billText);
			    ta.setReadOnly(true);
			    readingLayout.addComponent(ta);
			} else {
			    Embedded pdf = new Embedded(null, new FileResource(
				    doc, getApplication()));
			    pdf.setMimeType("application/pdf");
			    pdf.setType(Embedded.TYPE_BROWSER);
			    pdf.setSizeFull();
			    // The embedded PDF height follows the browser screen; a 1080px screen gives
			    // 1005px.
			    pdf.setHeight((wb.getScreenHeight() - 75) + "px");
			    readingLayout.addComponent(pdf);
			}
		    }
		    // add files table
		    VerticalLayout filesLayout = new VerticalLayout();
		    final Upload uploadButton = new Upload();
		    uploadButton.setEnabled(false);
		    uploadButton.setWidth("75%");
		    filesTable = new Table("Files");
		    final ProgressIndicator progress = new ProgressIndicator();
		    progress.setEnabled(false);
		    progress.setValue(1);
		    filesTable.addContainerProperty("Download", Button.class,
			    null, "Get", null, "b");
		    filesTable
			    .addContainerProperty("Name", String.class, null,
				    "Name", null, "b");
		    filesTable.addContainerProperty("Delete", Button.class, null,
			    "Del", null, "b");
		    filesTable.setColumnExpandRatio("Download", 0.15f);
		    filesTable.setColumnExpandRatio("Delete", 0.15f);
		    filesTable.setColumnExpandRatio("Name", 0.4f);
		    filesTable.setPageLength(3);
		    filesTable.setWidth("100%");
		    filesLayout.addComponent(filesTable);
		    filesLayout.addComponent(uploadButton);
		    filesLayout.addComponent(progress);
		    // Uploads are received into the bill's "docs" files under the admin account.
		    uploadButton.setReceiver(new UploadReceiverForBillFile(ont
			    .getUser("admin"), bill, "docs"));
		    uploadButton.setEnabled(true);
		    uploadButton
			    .addListener(new Upload.StartedListener() {
				public void uploadStarted(Upload.StartedEvent event) {
				    progress.setEnabled(true);
				    progress.setValue(0f);
				    // Polling every 500 ms lets the browser pick up progress while the upload
				    // runs.
				    progress.setPollingInterval(500);
				}
			    });
		    uploadButton
			    .addListener(new Upload.ProgressListener() {
				public void updateProgress(long readBytes,
					long contentLength) {
				    // Fraction of bytes read; 250 of 1000 bytes shows 0.25.
				    progress.setValue(new Float(
					    readBytes / (float) contentLength));
				}
			    });
		    uploadButton
			    .addListener(new Upload.SucceededListener() {
				public void uploadSucceeded(
					Upload.SucceededEvent event) {
				    Driver
					    .getInstance()
					    .getMainWindow()
					    .showNotification(
						    "Uploading file \""
							    + event
								    .getFilename()
							    + "\" succeeded");
				}

			    });
		    uploadButton.addListener(new Upload.FailedListener() {
			public void uploadFailed(Upload.FailedEvent event) {
			    Driver.getInstance().getMainWindow()
				    .showNotification("Uploading interrupted");
			}
		    });
		    uploadButton
			    .addListener(new Upload.FinishedListener() {
				// The finished event also fires for failures, so the instanceof check stops a
				// failed upload from being registered on the bill.
				public void uploadFinished(Upload.FinishedEvent event) {
				    progress.setEnabled(false);
				    if (event instanceof Upload.FailedEvent) {
					return;
				    }
				    // The value change is logged only when the ontology returns a resource for the
				    // new file.
				    Resource fileResource = ont.addFileToBill(ont.getUser("admin"),
						    bill, event.getFilename());
				    if (fileResource != null) {
					ValueChange valueChange = new ValueChange();
					valueChange.setResourceName(ont
							.getResourceName(fileResource));
					valueChange.setAdd(true);
					if (Driver.groupName
							.equals("DHCD")) {
						    valueChange
						    .setChangerResourceName(Driver
							    .getInstance()
							    .getCurrentUser()
							    .getAccountResource()
							    .toString());
					} else {
					    valueChange
						    .setChangerResourceName(ont
							    .getResourceName(client
								    .getClientResource()));
					}
					valueChange
						.setTime(new Date());
					valueChange
						.setDescription("Add Bill Document '"
							+ event
								.getFilename()
							+ "' to "
							+ bill
								.getBillNum());
					ont
						.addValueChangeItem(valueChange);
				    }
				    String message = "";
				    message += "Client: "
					    + client.getName()
					    + "\n";
				    message += "Bill: "
					    + bill.getBillNum()
					    + " - "
					    + bill.getTitle() + "\n";
				    message += "Added File: "
					    + event.getFilename()
					    + "\n\n";
				    // The email attachment is read from the session/bill-number/docs path under
				    // the database directory.
				    File file = new File(
					    Driver.dbDirectory
						    + "/files/"
						    + bill.getSession()
						    + "/"
						    + bill.getBillNum()
						    + "/docs/"
						    + event.getFilename());
				    if (Driver.groupName
					    .equals("MSBA")) {
					MessageSender.sendEmail(
						"alerts@bill-review.example",
						client
							.getAbbrev()
							+ " Added File for "
							+ bill
								.getBillNum(),
						message, file);
				    }
				    // Rebuilds the files table so the new file appears with its buttons.
				    refreshFilesTable(bill);
				}
			    });
		    // The clients and categories tables are filled last, after all the components above
		    // are attached.
		    editorLayout.setSizeFull();
		    refreshClientsTable(bill);
		    refreshCategoriesTable(bill);

		}
	    }
	});
	layout.addComponent(billsLayout, 0, 0);
	// Components are placed by column index, so the order of adding does not matter: bills on the
	// left, editor in the middle, reading on the right.
	layout.addComponent(readingLayout, 2, 0);
	layout.addComponent(editorLayout, 1, 0);
	// Column widths split 25/25/50, giving the reading column half the width.
	layout.setColumnExpandRatio(0, 0.25f);
	layout.setColumnExpandRatio(1, 0.25f);
	layout.setColumnExpandRatio(2, 0.5f);
	layout.setSizeFull();
	this.addComponent(layout);
	this.setSizeFull();
	// Set last because its listener fills billsTable, which exists only after the code above has
	// run.
	startDateDF.setValue(today.getTime());
    }

    /**
     * Fills the clients table with one row per client: interest checkbox, priority checkbox,
     * position selector and name. It also clears the categories table. A null bill leaves both
     * empty.
     */
    protected void refreshClientsTable(final Bill bill) {
	this.clientsTable.removeAllItems();
	this.categoriesTable.removeAllItems();
	if (bill == null) {
	    return;
	}
	ArrayList<Client> interestedClients = ont.getClientsInterestedInBill(
		ont.getUser("admin"), bill);
	Collections.sort(clients);
	System.out.println(clients.size());
	for (final Client client : clients) {
	    // Interest controls whether the priority and position controls start enabled.
	    final boolean isInterested = interestedClients.contains(client);
	    String clientName = client.getName();
	    final String position = ont.getClientPosition(client, bill);
	    final CheckBox isInterestedCB = new CheckBox();
	    isInterestedCB.setHeight("75px");
	    final SortableComboBox positionsCB = new SortableComboBox();
	    final SortableComboBox priorityCB = new SortableComboBox();

	    final SortableCheckBox priorityCheckBox = new SortableCheckBox();
	    isInterestedCB.setValue(isInterested);
	    isInterestedCB.setImmediate(true);
	    // The checkbox carries the client resource, and the listener resolves the Client again
	    // from it.
	    isInterestedCB.setData(client.getClientResource());
	    isInterestedCB.addListener(new Button.ClickListener() {
		public void buttonClick(Button.ClickEvent event) {
		    // The listener runs after the toggle, so the previous value is the negation of the
		    // current one: a check logs "false" to "true".
		    String prevValue = ""
			    + (!isInterestedCB.booleanValue());
		    String newValue = "" + (isInterestedCB.booleanValue());
		    CheckBox cb = (CheckBox) event.getButton();
		    Client client = ont.getClient((Resource) cb.getData());
		    // Checking the box links the bill to the admin account and the client, enables the
		    // other controls, and appends the abbreviation on its own line in the bill row's
		    // Clients text.
		    if (cb.booleanValue()) {
			ont.addBillToAccount(ont.getUser("admin"), bill);
			ont.addBillToClient(bill, client);
			priorityCheckBox.setEnabled(true);
			priorityCB.setEnabled(true);
			positionsCB.setEnabled(true);
			Item item = billsTable.getItem(bill);
			Property prop = item.getItemProperty("Clients");
			TextArea ta = (TextArea) prop.getValue();
			ta.setReadOnly(false);
			String text = (String) ta.getValue();
			if (text.length() > 0) {
			    text += "\n";
			}
			text += client.getAbbrev();
			ta.setValue(text);
			ta.setReadOnly(true);
			prop.setValue(ta);

		    } else {
			priorityCB.setEnabled(false);
			ont.removeBillFromClient(bill, client);
			// The bill is removed from the admin account on uncheck only when the clients tab is
			// hidden.
			if (!Driver.showClientsTab) {
			    ont.removeBillFromAccount(ont.getUser("admin"),
				    bill.getBillResource());
			}
			positionsCB.setValue(null);
			positionsCB.setEnabled(false);

			priorityCheckBox.setEnabled(false);
			Item item = billsTable.getItem(bill);
			Property prop = item.getItemProperty("Clients");
			TextArea ta = (TextArea) prop.getValue();
			ta.setReadOnly(false);
			String text = (String) ta.getValue();
			// Removes the abbreviation text, then a leading line break; for example "AB\nCD"
			// without AB becomes "CD".
			text = text.replace(client.getAbbrev(),"");
			if (text.startsWith("\n")) {
			    text = text.substring(1);
			}
			ta.setValue(text);
			ta.setReadOnly(true);
			prop.setValue(ta);
		    }
		    ValueChange valueChange = new ValueChange();
		    valueChange.setResourceName(ont.getResourceName(client
			    .getClientResource()));
		    valueChange.setPropertyName(ont.getResourceName(ont
			    .getSesameProperty("interestedIn")));
		    valueChange.setEncrypted(false);
		    valueChange.setPrevValue(prevValue);
		    valueChange.setNewValue(newValue);
		    valueChange.setChangerResourceName(ont.getResourceName(Driver
			    .getInstance().getCurrentUser().getAccountResource()));
		    valueChange.setTime(new Date());
		    valueChange.setDescription("Client '" + client.getAbbrev()
			    + "' interest in " + bill.getBillNum());
		    ont.addValueChangeItem(valueChange);
		    // Categories are rebuilt because their client lists depend on interest, and the bill
		    // list is scrolled to keep the bill's row in view.
		    refreshCategoriesTable(bill);
		    billsTable.setCurrentPageFirstItemId(bill);
		    // For one configured group, a client with a pairing makes the whole clients table
		    // rebuild and scroll back to that client.
		    if (Driver.groupName.equals("MCA")) {				
				if (ont.hasPairing(client.getAbbrev())) {
				    refreshClientsTable(bill);
					clientsTable.setCurrentPageFirstItemId(client);
				}
		    }

		}

	    });
	    if (!isInterested) {
		priorityCB.setEnabled(false);
	    }
	    priorityCB.setWidth("90%");
	    for (String option : Priority.PRIOIRTY_OPTIONS) {
		priorityCB.addItem(option);
	    }
	    priorityCB.setValue(ont.getClientPriorityForBill(client, bill));
	    priorityCB.setImmediate(true);
	    // Clearing the priority selector removes the stored priority; any other value is stored as
	    // text.
	    priorityCB.addListener(new Property.ValueChangeListener() {
		public void valueChange(Property.ValueChangeEvent event) {
		    System.out.println(priorityCB.getValue());
		    if (priorityCB.getValue() == null) {
			ont.removeClientPriority(client, bill);
			return;
		    }
		    ont.setClientPriorityForBill(client, bill, priorityCB
			    .getValue().toString());
		}
	    });
	    priorityCheckBox.setEnabled(isInterestedCB.booleanValue());
	    priorityCheckBox.setImmediate(true);
	    // The stored priority flag is only read for interested clients; others show unchecked.
	    priorityCheckBox.setValue(priorityCB.isEnabled() ? ont
		    .isBillPriorityForClient(client, bill) : false);
	    priorityCheckBox.setData(bill);
	    priorityCheckBox.addListener(new Button.ClickListener() {
		public void buttonClick(Button.ClickEvent event) {

		    // Works on the bill currently selected in the bill table rather than the bill captured
		    // when the row was built.
		    Bill bill = (Bill) billsTable.getValue();
		    Resource res = bill.getBillResource();
		    Account user = Driver.getInstance().getCurrentUser();

		    ont.setDataPropertyValue(res, "isPriority", ""
			    + priorityCheckBox.booleanValue());
		    if (priorityCheckBox.booleanValue()) {
			ont.addValueChange(client.getClientResource(),
				"hasPriorityBillNum", false, "false", "true",
				user, "Make " + bill.getBillNum()
					+ " a priority for "
					+ client.getName(), false, false);
		    } else {
			ont.addValueChange(client.getClientResource(),
				"hasPriorityBillNum", false, "true", "false",
				user, "Remove priority from "
					+ bill.getBillNum() + " for "
					+ client.getName(), false, false);
		    }
		    ont.setBillPriorityForClient(client, bill,
			    priorityCheckBox.booleanValue());
		    ont.updateBillInAllBillsList(bill);

		    // When the driver option is set, marking a bill as priority also updates its alert to
		    // reflect the priority; unmarking does not.
		    if (Driver.autoCreateAlertForLeadsOnPriorityBills
			    && priorityCheckBox.booleanValue()) {
			ont.updateBillAlertToReflectPriority(bill);
		    }

		}
	    });
	    positionsCB.setImmediate(true);
	    positionsCB.setWidth("90%");
	    for (String positionOption : ont.getPositionOptionsList()) {
		positionsCB.addItem(positionOption);
	    }
	    positionsCB.setValue(ont.getClientPosition(client, bill));
	    positionsCB.setData(client);
	    if (!isInterested) {
		positionsCB.setEnabled(false);
	    }
	    // A null selection is ignored. An empty position is not stored but is still logged as a
	    // change. The previous position is read before the new one is written.
	    positionsCB.addListener(new Property.ValueChangeListener() {
		public void valueChange(Property.ValueChangeEvent event) {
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
		    valueChange.setResourceName(ont.getResourceName(client
			    .getClientResource()));
		    valueChange.setPropertyName(ont.getResourceName(ont
			    .getSesameProperty("hasPosition")));
		    valueChange.setEncrypted(false);
		    valueChange.setPrevValue(prevValue);
		    valueChange.setNewValue(newValue);
		    valueChange.setChangerResourceName(ont.getResourceName(Driver
			    .getInstance().getCurrentUser().getAccountResource()));
		    valueChange.setTime(new Date());
		    valueChange.setDescription("Client '" + client.getAbbrev()
			    + "'  position on " + bill.getBillNum());
		    ont.addValueChangeItem(valueChange);

		}
	    });
	    // One configured group shows the client abbreviation instead of the full name.
	    if (ont.getGroupName().equals("PPP")) {
		clientName = client.getAbbrev();
	    }
	    clientsTable.setPageLength(clientsTable.size() + 1);
	    clientsTable.addItem(new Object[] { isInterestedCB, priorityCheckBox,
		    positionsCB, clientName }, client);

	}
	// Mirrors the bill table sizing: 5 clients give 7 rows, and 20 clients are capped at 10.
	clientsTable.setPageLength(Math.min(clients.size() + 2, 10));
	clientsTable.setCacheRate(clients.size() / clientsTable.getPageLength());
	clientsTable.refreshRowCache();
    }

    /**
     * Lists the candidate categories for the bill with a checkbox showing membership. Toggling a
     * checkbox adds or removes the bill from the category and logs the change against the admin
     * account.
     */
    protected void refreshCategoriesTable(final Bill bill) {
	this.categoriesTable.removeAllItems();
	if (bill == null) {
	    return;
	}
	final Account user = ont.getUser("admin");
	HashMap<Category, ArrayList<Client>> map = ont
		.getCategoryClientsMap(bill);
	ArrayList<Category> catOptions = ont
		.getCategoryOptionsForBillWithQuery(bill);
	ArrayList<String> billCats = ont.getBillCategories(bill);
	for (Category cat : catOptions) {
	    boolean inCat = billCats.contains(cat.getName());
	    String catText = cat.getName();
	    ArrayList<Client> catClients = map.get(cat);
	    // With the clients tab shown, the interested clients are appended; A and B give "Cat (A,
	    // B" after trimming the last comma, then ")" closes it.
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
	    cb.addListener(new Button.ClickListener() {
		public void buttonClick(Button.ClickEvent event) {
		    Category cat = (Category) event.getButton().getData();
		    if (event.getButton().booleanValue()) {
			ont.addBillToCategory(bill, cat);
			ont.addValueChange(cat.getCatResource(), "categorizes",
				false, "false", "true", user, "Add "
					+ bill.getBillNum() + " to category "
					+ cat.getName(), false, false);
		    } else {
			ont.removeBillFromCategory(bill, cat);
			ont.addValueChange(cat.getCatResource(), "categorizes",
				false, "true", "false", user, "Remove "
					+ bill.getBillNum()
					+ " from category " + cat.getName(),
				false, false);
		    }

		}
	    });
	    // The row ID is the display text, which includes the client list when that is shown.
	    categoriesTable.addItem(new Object[] { cb, catText }, catText);
	}
	// For example, 4 categories give 5 rows, and 15 are capped at 10.
	categoriesTable.setPageLength(Math.min(10, catOptions.size() + 1));
	categoriesTable.refreshRowCache();
    }

}
