/*
 * Builds the bill detail panel. refresh() tears down and recreates every widget, then the Get Info
 * button's click handler looks a bill up through the ontology client and fills the read-only
 * tables on the left and the editable tracking widgets on the right. The bill it finds is kept in
 * activeBill and as getButton's data, and nearly every edit listener reads it from there when it
 * fires, so a listener built for one row acts on whichever bill is current. Most edits write
 * straight back through ont and then record a ValueChange entry holding the previous and new
 * values. loadBill() and the automatic lookup in refresh() both work by clicking getButton, so
 * refresh() must have run first; enableItems() and disableItems() switch the whole right-hand
 * column on or off.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;
import org.vaadin.openesignforms.ckeditor.CKEditorConfig;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

import util.AES;
import util.Account;
import util.ActualVote;
import util.Alert;
import util.Bill;
import util.BillAction;
import util.BillActor;
import util.BillDocument;
import util.BillHearing;
import util.Category;
import util.Client;
import util.Document;
import util.FileDownloadResource;
import util.Legislator;
import util.LegislatorTask;
import util.ResearchPoint;
import util.Sponsor;
import util.Task;
import util.UploadReceiverForBillFile;
import util.ValueChange;
import util.VoteSummary;

/**
 * Panel with a lookup bar, a read-only public-record column and an editable tracking column for
 * one bill at a time. Widgets are kept in fields or final locals so the many anonymous listeners
 * can still reach them after refresh() returns.
 */
@SuppressWarnings("serial")
public class BillInfo extends SystemPanel {

	/**
	 * Ontology client behind every read and write on this panel; fixed at construction.
	 */
	private final NHOntologyClientInterface ont;
	/**
	 * Replaced with a new table on every refresh(); refreshFilesTable and refreshFilesTableOld
	 * fill whichever instance is current.
	 */
	private Table filesTable = new Table();
	private final Table alliesTable = new Table();
	/**
	 * Lists the note fields for the current bill. refreshNotesCB rebuilds its items after each
	 * lookup, and selecting one loads that note into billNotesTA.
	 */
	private ComboBox notesCB = new ComboBox();
	/**
	 * Nothing in this class assigns it again, so the alerts table gets separate Advocates and
	 * Clients recipient columns. The column set and the row arrays built during a lookup both
	 * branch on it and must agree.
	 */
	private boolean clientAlerts = true;
	/**
	 * Right-hand column holding the editable widgets; disableItems and enableItems toggle its
	 * direct children.
	 */
	private VerticalLayout customInfoLayout;
	/**
	 * Created in refresh() and refilled by refreshCategoriesTable, which can also run from the
	 * track and client-interest listeners after the build.
	 */
	private Table categoriesTable;
	/**
	 * Shared CKEditor settings handed to every rich-text editor that refresh() creates; built once
	 * in the constructor.
	 */
	private CKEditorConfig config;
	/**
	 * Maps a note field name such as "Bill Note" or "<client name> Note" to its text for the
	 * current bill. It is reloaded from ont on each lookup, created empty on the first build if
	 * still null, and updated in place by the save paths so the next change compares against what
	 * was last written.
	 */
	private HashMap<String, String> noteMap;
	/**
	 * Hint label; replaced and shown only for one configured group.
	 */
	private Label messageLabel = new Label();
	/**
	 * Enabled by the notes dropdown only while a note field is selected; its click handler assumes
	 * a selection exists.
	 */
	private Button saveButton;
	/**
	 * Editor behind the notes dropdown and the Save button; its text comes from noteMap when a
	 * field is picked.
	 */
	private CKEditorTextField billNotesTA;
	/**
	 * One editor per note field option, rebuilt on each refresh() and refilled from noteMap by the
	 * Get Info handler.
	 */
	private ArrayList<CKEditorTextField> editors = new ArrayList<CKEditorTextField>();
	/**
	 * Bill from the last successful lookup, or null after a miss; the note editors and client note
	 * areas write against it.
	 */
	private Bill activeBill = null;
	/**
	 * When true, the Priority Level listener returns without writing; nothing in this class sets
	 * it.
	 */
	protected boolean dontListen;
	/**
	 * Created in refresh(); loadBill treats a null value here as a sign that the panel has not
	 * been built yet.
	 */
	private TextField billNumTF;
	/**
	 * Its data holds the looked-up Bill, or null after a miss. Most row listeners fetch the bill
	 * from here at click time instead of capturing the bill they were built for.
	 */
	private Button getButton;
	/**
	 * Force-reload flag passed to ont.getBill during a lookup; the Get Info handler recomputes it
	 * on every click.
	 */
	protected boolean reload;

    /**
     * Stores the ontology client and prepares the shared editor configuration; no widgets are
     * built until refresh() runs.
     */
    public BillInfo(
            NHOntologyClientInterface initOnt) {
        ont = initOnt;

        this.setSizeFull();

        // The configuration turns on the Vaadin save plugin, hides the elements path both by
        // setting and by removing that plugin, fixes the editor size, and keeps the toolbar from
        // collapsing.
        config = new CKEditorConfig();
        config.useCompactTags();
        config.setWidth("100%");
        config.enableVaadinSavePlugin();
        config.disableElementsPath();
        config.setResizeEnabled(false);
        config.setToolbarCanCollapse(false);
        config.addToRemovePlugins("elementspath");
        // One toolbar line with paste-from-Word, save, list and indent buttons, basic inline
        // styles and undo or redo; each '-' entry is a separator.
        config.addCustomToolbarLine("{ name: 'styles', items : ['PasteFromWord','VaadinSave','NumberedList','BulletedList','Outdent','Indent','-','Bold','Italic','Strike','Underline','-','Undo','Redo'] }");

    }

	/**
	 * Clears the panel and rebuilds it as a 2x2 grid: the lookup bar in the top-left cell, the
	 * public bill data below it and the editable tracking column to the right. Every widget and
	 * listener is created here, but none holds a bill until the Get Info handler runs. If
	 * Driver.currentBill is set, a lookup is triggered right away; at the end the panel is locked
	 * according to shouldLock() and, outside test mode, the tracking column is disabled.
	 */
	@Override
	public void refresh() {
		long start = System.currentTimeMillis();
		updateCurrentPanelMap();
		System.out.println("in bill info refresh");
		// Earlier components go first so a repeated refresh replaces the layout instead of
		// appending a second copy.
		removeAllComponents();
		System.out.println("calling refresh of bill info table");

		// Cells used: (0,0) lookup bar, (0,1) basic info, (1,1) tracking column; cell (1,0) stays
		// empty.
		GridLayout mainLayout = new GridLayout(2, 2);
		mainLayout.setSpacing(true);

		GridLayout billNumLayout = new GridLayout(2, 1);
		billNumLayout.setSpacing(true);
		billNumLayout.setWidth("100%");
		
		Form billNumForm = new Form();
		HorizontalLayout billIDLayout = new HorizontalLayout();
		billIDLayout.setSpacing(true);
		// Accepts either a bill number or a nickname; the Get Info handler tries the raw text as a
		// nickname first.
		billNumTF = new TextField("Bill #");
		billNumTF.setWidth("100%");
		billNumTF.setValue("");
		billNumForm.addField("Num",billNumTF);
		billNumForm.setWidth("50%");
		billIDLayout.addComponent(billNumTF);

		getButton = new Button("Get Info");

		// Not immediate, so the selection is only read when Get Info is clicked. It starts on
		// Driver.currentSession, and both loadBill and the automatic lookup leave it there.
		final ComboBox sessionCB = new ComboBox("Session");
		sessionCB.setImmediate(false);		
		sessionCB.addItem("2013");
		sessionCB.addItem("2014");
		sessionCB.addItem("2015");
		sessionCB.addItem("2016");
		sessionCB.addItem("2017");
		sessionCB.addItem("2018");
		sessionCB.addItem("2019");
		sessionCB.addItem("2020");
		sessionCB.addItem("2021");
		sessionCB.setValue(Driver.currentSession);

		billIDLayout.addComponent(sessionCB);
		
		// Column 0 of the lookup bar holds the number and session fields and column 1 the Get Info
		// button, each given half the width.
		billNumLayout.addComponent(billIDLayout, 0, 0);
		
		billNumLayout.addComponent(getButton, 1, 0);
		getButton.setWidth("100px");
		
		billNumLayout.setComponentAlignment(billIDLayout, Alignment.MIDDLE_LEFT);
		billNumLayout.setComponentAlignment(getButton, Alignment.MIDDLE_LEFT);
		
		billNumLayout.setColumnExpandRatio(0, 0.5f);
		billNumLayout.setColumnExpandRatio(1, 0.5f);
		billNumLayout.setSizeFull();
		mainLayout.addComponent(billNumLayout,0,0);
		
		final VerticalLayout basicInfoLayout = new VerticalLayout();
		basicInfoLayout.setSpacing(true);
		basicInfoLayout.setCaption("Basic Info");

		// Disabled until a lookup finds a bill that is not a prefile; the handler then points it
		// at the URL from getURLForBill, opening in a new window.
		final Link officialBillPageLink = new Link();
		officialBillPageLink.setCaption("GenCourt Status Page");
		officialBillPageLink.setTargetName("_blank");
		officialBillPageLink.setEnabled(false);
		basicInfoLayout.addComponent(officialBillPageLink);		
		
		// Two-column Info/Value list; the handler rebuilds it on each lookup and sizes it to its
		// row count so it never scrolls.
		final Table basicInfoTable = new Table("Basics");
		basicInfoTable.addContainerProperty("Info", String.class,  null, "Info", null, "b");
		basicInfoTable.addContainerProperty("Value", String.class,  null, "Value", null, "b");
		basicInfoTable.setColumnExpandRatio("Info", 0.25f);
		basicInfoTable.setColumnExpandRatio("Value", 0.75f);
		basicInfoTable.setWidth("100%");
		basicInfoLayout.addComponent(basicInfoTable);
		
		// The Time column holds a link-styled button per hearing that downloads a calendar file
		// for that hearing.
		final Table hearingInfoTable = new Table("Hearings");
		hearingInfoTable.addContainerProperty("Time", Button.class, null);
		hearingInfoTable.addContainerProperty("Place", String.class, null);
		hearingInfoTable.addContainerProperty("Bills", String.class, null);
		hearingInfoTable.setColumnExpandRatio("Time", 0.4f);
		hearingInfoTable.setColumnExpandRatio("Place", 0.2f);
		hearingInfoTable.setColumnExpandRatio("Description", 0.4f);
		
		hearingInfoTable.setWidth("100%");
		basicInfoLayout.addComponent(hearingInfoTable);
		
		// Shows the bill's own sponsors followed by those of its crossfiled bill, the latter with
		// " CF" added to the type.
		final Table sponsorsTable = new Table("Sponsors");
		sponsorsTable.addContainerProperty("Name", String.class,  null, "Name", null, "b");
		sponsorsTable.addContainerProperty("Party", String.class,  null, "Party", null, "b");
		sponsorsTable.addContainerProperty("Type", String.class,  null, "Type", null, "b");

		sponsorsTable.setWidth("100%");
		sponsorsTable.setPageLength(5);
		basicInfoLayout.addComponent(sponsorsTable);
		
		// Each Date cell is a read-only PopupDateField, so the date shows at day resolution and
		// cannot be edited.
		final Table actionsTable = new Table("Docket");
		actionsTable.addContainerProperty("Date", PopupDateField.class,  null, "Date", null, "b");
		actionsTable.addContainerProperty("Body", String.class,  null, "Body", null, "b");
		actionsTable.addContainerProperty("Description", String.class,  null, "Description", null, "b");
		actionsTable.setColumnExpandRatio("Description", 0.5f);
		
		actionsTable.setPageLength(7);
		actionsTable.setWidth("100%");
		basicInfoLayout.addComponent(actionsTable);
		
		// Holds both the bill's documents and its versions; each Download button opens the
		// document URL in a new window.
		final Table docsTable = new Table("Documents");
		docsTable.addContainerProperty("Download", Button.class,  null, "Download", null, "b");
		docsTable.addContainerProperty("Name", String.class,  null, "Name", null, "b");
		docsTable.setColumnExpandRatio("Name", 0.6f);
		
		docsTable.setPageLength(7);
		docsTable.setWidth("100%");		
		basicInfoLayout.addComponent(docsTable);

		// One row per vote summary with a roll-call document link, motion, outcome and tally;
		// committee votes get a disabled link.
		final Table votesTable = new Table("Votes");
		votesTable.addContainerProperty("Link", Link.class,  null, "Link", null, "b");
		votesTable.addContainerProperty("Description", String.class,  null, "Description", null, "b");
		votesTable.addContainerProperty("Outcome", String.class,  null, "Outcome", null, "b");
		votesTable.addContainerProperty("Vote", String.class,  null, "Vote", null, "b");
		votesTable.setColumnExpandRatio("Outcome", 0.2f);
		votesTable.setColumnExpandRatio("Vote", 0.2f);
		votesTable.setColumnExpandRatio("Body", 0.2f);
		
		votesTable.setPageLength(4);
		votesTable.setWidth("100%");		
		basicInfoLayout.addComponent(votesTable);
		
		mainLayout.addComponent(basicInfoLayout, 0, 1);
		
		// Everything added here is what disableItems and enableItems switch; the listeners wired
		// below write user data for the bill.
		customInfoLayout = new VerticalLayout();
		customInfoLayout.setWidth("50%");		
		customInfoLayout.setCaption("My Info");		
		customInfoLayout.setSpacing(true);
		
		// Shown only when the clients tab is hidden. Its data is set to the bill by the lookup,
		// and a click adds the bill to or removes it from the current account.
		final CheckBox trackCB = new CheckBox("Track Bill");
		trackCB.setImmediate(true);
		trackCB.setData(null);
		if (!Driver.showClientsTab){
			customInfoLayout.addComponent(trackCB);
		}
		// For one configured group the same field is captioned "Effective Date", but it is still
		// stored as the bill's nickname property.
		final TextField nicknameTF = new TextField("Nickname:");
		if (Driver.groupName.equals("Judiciary")){
			nicknameTF.setCaption("Effective Date");
		}
		
		nicknameTF.setImmediate(true);
		nicknameTF.setData(null);
		customInfoLayout.addComponent(nicknameTF);
		
		// not added to the layout
		TextField manualCF = new TextField("Manual Crossfile");
		manualCF.setImmediate(true);
		manualCF.setData(null);
		
		// These three date fields are shown and given listeners only for one configured group;
		// their listeners read the bill from positionCB's data.
		final PopupDateField requestDF = new PopupDateField("LBA Request Date");
		requestDF.setResolution(PopupDateField.RESOLUTION_DAY);
		requestDF.setImmediate(true);
		
		final PopupDateField dueDF = new PopupDateField("Due Date");
		dueDF.setResolution(PopupDateField.RESOLUTION_DAY);
		dueDF.setImmediate(true);
		
		final PopupDateField sentDF = new PopupDateField("Sent Date");
		// Starts on today's date until a bill with a sent date is loaded.
		sentDF.setValue(new Date());
		sentDF.setResolution(PopupDateField.RESOLUTION_DAY);
		sentDF.setImmediate(true);
		if (Driver.groupName.equals("Judiciary")){
			customInfoLayout.addComponent(requestDF);
			customInfoLayout.addComponent(dueDF);
			customInfoLayout.addComponent(sentDF);
		}				
		
		// Options come from ont, plus an empty entry so the user can pick a blank position.
		final ComboBox positionCB = new ComboBox("Position");
		positionCB.setImmediate(true);
		for (String option:ont.getPositionOptionsList()){
			positionCB.addItem(option);
		}	
		positionCB.addItem("");
		if (!Driver.showClientsTab){
			customInfoLayout.addComponent(positionCB);
		}
		
		// Shown only when the clients tab is hidden and the group is one of five named groups.
		final ComboBox priorityCB = new ComboBox("Priority Level");
		priorityCB.setImmediate(true);
		for (String option:ont.getPriorityOptions()){
			priorityCB.addItem(option);
		}
		if (!Driver.showClientsTab && (Driver.groupName.equals("NHHA") || 
				Driver.groupName.equals("ACLU") || 
				Driver.groupName.equals("NHMS") ||
				Driver.groupName.equals("SPCG") ||
				Driver.groupName.equals("Judiciary")
				)){
			customInfoLayout.addComponent(priorityCB);			
		}
				
		// Adds or removes the bill for the current user according to the new checkbox state, then
		// rebuilds the categories table for that bill.
		trackCB.addListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event) {
				Bill bill = (Bill) trackCB.getData();
				
				if (trackCB.booleanValue()){
					ont.addBillToAccount(Driver.getInstance().getCurrentUser(), bill);					
				}else{
					ont.removeBillFromAccount(Driver.getInstance().getCurrentUser(), bill.getBillResource());
				}
				categoriesTable.removeAllItems();
				refreshCategoriesTable(bill);				
			}
		});

		// Saves the nickname only when it differs from the bill's current nickname. A null value
		// or no bound bill resets the field to an empty string with this listener detached, so the
		// reset does not re-enter it.
		nicknameTF.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				Bill bill = (Bill) nicknameTF.getData();
				if (nicknameTF.getValue() == null || bill == null){
					nicknameTF.removeListener(this);
					nicknameTF.setValue("");
					nicknameTF.addListener(this);
					return;
				}
				String nickname = nicknameTF.getValue().toString();
				System.out.println("setting nick name for " + bill.getBillNum() + "\t" + nickname);
				if (!bill.getNickname().equals(nickname)){
					ont.setDataPropertyValue(bill.getBillResource(), "hasNickname", nickname);
				}				
			}
		});
		
		// Links or unlinks a manually crossfiled bill on both sides. An empty value while the bill
		// already has a manual crossfile longer than two characters clears it on both bills; any
		// other value links the named bill unless it equals the automatic crossfile number.
		// Example: bill HB 5 holding manual crossfile "SB 9" with the field emptied clears the
		// property on both HB 5 and SB 9 and reloads both.
		manualCF.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				Bill bill = (Bill) manualCF.getData();
				if (manualCF.getValue() == null || bill == null){
					manualCF.removeListener(this);
					manualCF.setValue("");
					manualCF.addListener(this);
					return;
				}
				// The null test repeats the early-return check, so this reduces to a stored manual
				// crossfile of at least three characters and an empty field.
				if ((manualCF.getValue() != null && bill.getManualCF().length() > 2 && manualCF.getValue().toString().equals(""))){
					String manualCFNum = manualCF.getValue().toString();
					System.out.println("clearing cf for " + bill.getBillNum() + "\t" + manualCFNum);
					ont.setDataPropertyValue(bill.getBillResource(), "hasManualCrossfiledBillNum", "");					
					String otherBillNum = bill.getManualCF();
					Bill otherBill = ont.getBill(bill.getState(), otherBillNum, bill.getSession());
					// The partner bill is cleared too, since each side stores the other's number.
					ont.setDataPropertyValue(otherBill.getBillResource(), "hasManualCrossfiledBillNum", "");
					bill.setManualCF("");
					otherBill.setManualCF("");
					
					// Both bills are pushed into the all-bills and group-bills lists so cached
					// copies lose the link, then both are fetched again with a forced reload.
					ont.updateBillInAllBillsList(bill);
					ont.updateBillInGroupBillsList(bill);					
					ont.updateBillInAllBillsList(otherBill);
					ont.updateBillInGroupBillsList(otherBill);
					
					bill = ont.getBill(bill.getState(), bill.getBillNum(), bill.getSession(), true);
					System.out.println("bill manual cf = " + bill.getManualCF());
					otherBill = ont.getBill(bill.getState(), otherBillNum, bill.getSession(), true);
					System.out.println("other bill manual cf = " + bill.getManualCF());
					
				}else{
					// The listener stays detached for this whole branch and is reattached on both
					// the early return and the normal exit.
					manualCF.removeListener(this);
					String manualCFNum = manualCF.getValue().toString();
					// Entering the number that is already the automatic crossfile changes nothing.
					if (bill.getCrossfiledBillNum().equals(manualCFNum)){
						System.out.println("skip match:" + bill.getCrossfiledBillNum() + "\t" + manualCFNum);
						manualCF.addListener(this);
						return;
					}				
					System.out.println("setting cf for " + bill.getBillNum() + "\t" + manualCFNum);
					// The stored number is passed through Bill.removePadding, while the partner
					// lookup below uses the text as typed.
					ont.setDataPropertyValue(bill.getBillResource(), "hasManualCrossfiledBillNum", Bill.removePadding(manualCFNum));
					Bill cfBill = ont.getBill(bill.getState(), manualCFNum, bill.getSession());
					// When the named bill is not found, only this bill's property is written.
					if (cfBill != null){
						ont.setDataPropertyValue(cfBill.getBillResource(), "hasManualCrossfiledBillNum", bill.getBillNum());
						cfBill = ont.getBill(bill.getState(), manualCFNum, bill.getSession());
						cfBill.setManualCF(bill.getBillNum());
						// After linking back, transferCFInfo runs with false as its flag; then
						// both bills are removed from the all-bills list, refetched by resource
						// and put back into both lists so the caches hold the updated pair.
						ont.transferCFInfo(bill, cfBill, false);
						ont.removeBillFromAllBills(bill);
						ont.removeBillFromAllBills(cfBill);
						bill = ont.getBill(bill.getBillResource());
						cfBill = ont.getBill(cfBill.getBillResource());
						ont.updateBillInAllBillsList(bill);
						ont.updateBillInGroupBillsList(bill);
						ont.updateBillInAllBillsList(cfBill);						
						ont.updateBillInGroupBillsList(cfBill);
					}
					manualCF.addListener(this);
				}
				
			}
		});
		
		// Each date listener stores Date.toString() of the chosen date under its own property and
		// ignores a cleared field.
		if (Driver.groupName.equals("Judiciary")){			
			System.out.println("Load listeners");
			requestDF.addListener(new Property.ValueChangeListener() {
				public void valueChange(Property.ValueChangeEvent event){
					Bill bill = (Bill) positionCB.getData();
					if (requestDF.getValue() != null) {
						ont.setDataPropertyValue(bill.getBillResource(), "hasLBARequestDate", requestDF.getValue().toString());
					}	
				}
			});
			
			dueDF.addListener(new Property.ValueChangeListener() {
				public void valueChange(Property.ValueChangeEvent event){
					Bill bill = (Bill) positionCB.getData();
					if (dueDF.getValue() != null) {
						ont.setDataPropertyValue(bill.getBillResource(), "hasDueDate", dueDF.getValue().toString());
					}	
				}
			});
			
			sentDF.addListener(new Property.ValueChangeListener() {
				public void valueChange(Property.ValueChangeEvent event){
					Bill bill = (Bill) positionCB.getData();
					if (sentDF.getValue() != null) {
						ont.setDataPropertyValue(bill.getBillResource(), "hasSentDate", sentDF.getValue().toString());
					}	
				}
			});
		}
		
		
		// Stores the position for the first client of the current user; a cleared selection writes
		// nothing.
		positionCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event){
				Bill bill = (Bill) positionCB.getData();
				Object position = positionCB.getValue();
				if (position != null) {
					ont.setClientPosition(ont.getClients(Driver.getInstance().getCurrentUser()).get(0), bill, position.toString());
				}
			}			
		});
		
		// Stores the priority for the first client of the admin user, not of the current user. It
		// does nothing while dontListen is set, when no bill is bound or when nothing is selected.
		priorityCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				if (dontListen){
					return;
				}
				Bill bill = (Bill) positionCB.getData();
				Object priority = priorityCB.getValue();
				if (bill == null || priority == null){
					return;
				}
				String selPriority = priority.toString();
				ont.setClientPriorityForBill(ont.getClients(ont.getUser("admin")).get(0), bill, selPriority);
			}
		});
		
		// This table is added to the layout, and given rows by the lookup, only when the clients
		// tab is shown.
		final Table clientsAndPositionsTable = new Table();
		if (Driver.showClientsTab){
			clientsAndPositionsTable.setCaption("Client Info");
		}else{
			clientsAndPositionsTable.setCaption("Position");
		}
		clientsAndPositionsTable.addContainerProperty("Related", CheckBox.class,  null, "Related", null, "b");
		// Most groups get a plain checkbox in the Priority column; the seven listed groups get a
		// SortableComboBox of priority levels. The same group list picks the row shape when rows
		// are added, so the two lists must change together.
		if (!(Driver.groupName.equals("Dupont") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DM") || Driver.groupName.equals("NHMS") || Driver.groupName.equals("SPCG") || Driver.groupName.equals("BernShur") || Driver.groupName.equals("Judiciary"))){
			clientsAndPositionsTable.addContainerProperty("Priority", CheckBox.class,  null, "Priority", null, "b");
		}else{
			clientsAndPositionsTable.addContainerProperty("Priority", SortableComboBox.class,  null, "Priority", null, "b");			
		}
		clientsAndPositionsTable.addContainerProperty("Name", String.class,  null, "Name", null, "b");
		clientsAndPositionsTable.addContainerProperty("Position", ComboBox.class,  null, "Position", null, "b");		
		clientsAndPositionsTable.addContainerProperty("Note", TextArea.class,  null, "Note", null, "b");
		clientsAndPositionsTable.setWidth("100%");		
		clientsAndPositionsTable.setPageLength(5);

		clientsAndPositionsTable.setColumnExpandRatio("Related", 0.07f);
		clientsAndPositionsTable.setColumnExpandRatio("Priority", 0.12f);
		clientsAndPositionsTable.setColumnExpandRatio("Name", 0.2f);
		clientsAndPositionsTable.setColumnExpandRatio("Position", 0.2f);
		clientsAndPositionsTable.setColumnExpandRatio("Note", 0.4f);
		if (Driver.showClientsTab){
			customInfoLayout.addComponent(clientsAndPositionsTable);
		}
		
		// One checkbox and one label per category; refreshCategoriesTable fills it for the current
		// bill.
		categoriesTable = new Table("Categories");
		categoriesTable.addContainerProperty("Related", SortableCheckBox.class,  null, " ", null, "b");
		categoriesTable.addContainerProperty("Name", String.class,  null, "Name", null, "b");
		categoriesTable.setColumnExpandRatio("Related", 0.2f);
		categoriesTable.setColumnExpandRatio("Name", 0.8f);
		categoriesTable.setWidth("100%");
		categoriesTable.setPageLength(5);
		customInfoLayout.addComponent(categoriesTable);
		
		final VerticalLayout notesLayout = new VerticalLayout();
		notesLayout.setCaption("Notes");
		HorizontalLayout horizontal = new HorizontalLayout();
		horizontal.setSpacing(true);
		notesCB = new ComboBox();

		notesCB.setImmediate(true);
		// Picking a note field enables Save and loads that field's text from noteMap into
		// billNotesTA, tagging the editor with the bill. The internal-note entry is read under the
		// first client's "<name> Note" key instead. Clearing the selection disables Save.
		notesCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				Object value = notesCB.getValue();
				if (value == null){
					saveButton.setEnabled(false);
				}else{
					saveButton.setEnabled(true);
					String field = value.toString();					
					Bill bill = (Bill) getButton.getData();
					if (field.equals(Driver.internalNoteHeader + " Note")){	
						Client c = ont.getClients(Driver.getInstance().getCurrentUser()).get(0);
						field = c.getName() + " Note";
					}
					// A field missing from noteMap loads as an empty editor.
					value = "";
					if (noteMap.get(field) != null){
						value = noteMap.get(field);	
					}
					billNotesTA.setValue(value);
					billNotesTA.setData(bill);					
				}
			}
		});
		horizontal.addComponent(notesCB);
		
		// Saves billNotesTA under the selected field name. The editor is committed first so its
		// value is current, the note goes to setFieldValue as plain text, and a ValueChange is
		// logged whose previous and new values are passed through AES.encrypt. noteMap is updated
		// last so later comparisons use the saved text. It assumes notesCB has a selection, the
		// only state in which the dropdown listener enables the button.
		saveButton = new Button("Save");
		saveButton.setEnabled(false);
		saveButton.setWidth("75px");
		saveButton.setImmediate(true);
		saveButton.addListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event) {
				billNotesTA.commit();
				billNotesTA.focus();
				billNotesTA.requestRepaint();
				billNotesTA.focus();
				billNotesTA.setWriteThrough(true);
				final String fieldName = notesCB.getValue().toString();
				Driver.getInstance().getCurrentUser();
				Bill bill = (Bill) getButton.getData();
								
				// The previous value comes from noteMap rather than the store, so it is what this
				// panel last loaded or saved.
				String prevValue = "";
				if (noteMap.get(fieldName) != null){
					prevValue = noteMap.get(fieldName);
				}
				String newValue = billNotesTA.getValue().toString();
				
				prevValue = AES.encrypt(prevValue);
				newValue = AES.encrypt(newValue);
				
				ont.setFieldValue(bill, fieldName, billNotesTA.getValue().toString());
				
				final ValueChange valueChange = new ValueChange();
				valueChange.setResourceName(ont.getResourceName(ont.getCustomFieldResource(bill, fieldName)));
	    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
	    		valueChange.setEncrypted(true);
	    		valueChange.setPrevValue(prevValue);
	    		valueChange.setNewValue(newValue);
	    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
	    		valueChange.setTime(new Date());
	    		valueChange.setDescription(bill.getBillNum() + " " + fieldName);
	    				
				System.out.println("add change value at " + System.nanoTime());				
			    ont.addValueChangeItem(valueChange);								
			    
				noteMap.put(fieldName, billNotesTA.getValue().toString());
			}
		});
		horizontal.addComponent(saveButton);
		
		// Only one configured group sees this hint beside the Save button.
		if (Driver.groupName.equals("PPP")){
			messageLabel = new Label("(Wait a second between editing and clicking save.)");
			horizontal.addComponent(messageLabel);
		}
		
		// Builds one rich-text editor per note field option reported by ont, skipping one reserved
		// option, and adds each to the notes layout and the editors list.
		ArrayList<String> noteFieldOptions= ont.getFieldOptions();
		editors = new ArrayList<CKEditorTextField>(); 
		for(String fieldName:noteFieldOptions){
			CKEditorTextField editor = new CKEditorTextField(config);
			// At build time activeBill is usually still null; the listener below writes against
			// the activeBill field itself, not this data.
			editor.setData(activeBill);
			
			// The reserved option is skipped after its editor is created, so that editor is simply
			// dropped.
			if (fieldName.equals("PPP Note")){
				continue;
			}
			editor.setCaption(fieldName);
			editor.setWidth("100%");
			editor.setHeight("200px");
			editor.setImmediate(true);
			// For one configured group the "Bill Note" field is shown under the group's own note
			// caption; the listener maps that caption back to "Bill Note" before saving.
			if (Driver.groupName.equals("PPP") && fieldName.equals("Bill Note")){
				editor.setCaption("PPP Note");
			}
			String value = "";
			// noteMap is still null on the first build because only a lookup loads it.
			if (noteMap == null){
				noteMap = new HashMap<String, String>();
			}
			System.out.println("note map:" + noteMap);
			if (noteMap.get(fieldName) != null){
				value = noteMap.get(fieldName);
			}
			// The initial text is the internal note when this is the internal-note field and the
			// clients tab is hidden, and the admin user's first client note otherwise. A lookup
			// later replaces every editor's text from the bill's own map.
			String internalNoteFieldName = Driver.internalNoteHeader.trim() + " Note";
			if (fieldName.equals(internalNoteFieldName) && !Driver.showClientsTab){
				value = noteMap.get(internalNoteFieldName);
			}else{
				String clientNoteFieldName = ont.getClients(ont.getUser("admin")).get(0).getName() + " Note";
				value = noteMap.get(clientNoteFieldName);
			}
			value = BillsView.cleanText(value);
			
			editor.setValue(value);
			// Saves an editor's text when it changes. The field name is recovered from the caption
			// by cutting everything from "Saved", then display captions map back to stored names:
			// the group caption becomes "Bill Note" and the default client's note becomes the
			// internal note. Example: caption "Process Note Saved @ <time>" gives field "Process
			// Note". Unchanged text returns early; otherwise the cleaned text is written for
			// activeBill, noteMap is updated, a ValueChange is logged and the caption gets a fresh
			// "Saved @" stamp.
			editor.addListener(new Property.ValueChangeListener() {
				public void valueChange(Property.ValueChangeEvent event) {
					String fieldName = editor.getCaption();
					String caption = "";
					if (fieldName.contains("Saved")){
						fieldName = fieldName.substring(0,fieldName.indexOf("Saved")).trim();
					}
					caption = fieldName;
					if (fieldName.equals("PPP Note")){
						fieldName = "Bill Note";
					}
					if (fieldName.equals(Driver.defaultClient.getName() + " Note")){
						fieldName = Driver.internalNoteHeader.trim() + " Note";
					}
					String newValue = (String)editor.getValue();
					System.out.println("new editor value:" + newValue);
					String oldValue = "";
					if (noteMap.get(fieldName) != null){
						oldValue = noteMap.get(fieldName); 
					}
					// A null value does not count as unchanged and goes on to the save path.
					if (newValue != null && newValue.equals(oldValue)){
						return;
					}
					
					// Only the logged copies are passed through AES.encrypt; setFieldValue and
					// noteMap receive the cleaned plain text.
					oldValue = AES.encrypt(oldValue);
					newValue = AES.encrypt(newValue);					
					
					System.out.println("set field:" + fieldName);
					String noteFieldName = Driver.internalNoteHeader + " Note";
					
					ont.setFieldValue(activeBill, fieldName, BillsView.cleanText(editor.getValue().toString()));
					noteMap.put(fieldName, BillsView.cleanText(editor.getValue().toString()));
					final ValueChange valueChange = new ValueChange();
					valueChange.setResourceName(ont.getResourceName(ont.getCustomFieldResource(activeBill, fieldName)));
		    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
		    		valueChange.setEncrypted(true);
		    		valueChange.setPrevValue(oldValue);
		    		valueChange.setNewValue(newValue);
		    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
		    		valueChange.setTime(new Date());
		    		valueChange.setDescription(activeBill.getBillNum() + " " + caption);
		    				
					System.out.println("add change value at " + System.nanoTime());				
				    ont.addValueChangeItem(valueChange);
		    		
					System.out.println("update field:" + fieldName);
					// The caption is switched back to the group's display name before the stamp is
					// added, so the next change maps it to "Bill Note" again.
					if (fieldName.equals("Bill Note") && Driver.groupName.equals("PPP")){
						fieldName = "PPP Note";
					}
					editor.setCaption(fieldName + " Saved @ " + ont.getTimeStamp());
				}
			});
			
			NHOntologyClientInterface.getDateText(new Date());
			
			notesLayout.addComponent(editor);
			editors.add(editor);			
		}
		
		// Editor used by the notes dropdown and the Save button; its own listener only logs.
		billNotesTA = new CKEditorTextField(config);
		billNotesTA.setImmediate(true);
		billNotesTA.setWidth("100%");
		billNotesTA.setHeight("200px");
		billNotesTA.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				System.out.println("value changed to:" + billNotesTA.getValue() + " @ " + System.nanoTime());
			}
		});
		customInfoLayout.addComponent(notesLayout);
		
		// One row per peer account of the current user, with Lead and Assigned checkboxes. The
		// lookup sets the table's data to the bill, which the Assigned listener reads.
		final Table teamTable = new Table("Team");
		teamTable.addContainerProperty("Lead", CheckBox.class,  null, "Lead", null, "c");
		teamTable.addContainerProperty("Assigned", CheckBox.class,  null, "Assigned", null, "c");
		teamTable.addContainerProperty("Name", String.class,  null, "Name", null, "b");
		teamTable.setColumnExpandRatio("Lead", 0.2f);
		teamTable.setColumnExpandRatio("Assigned", 0.2f);
		teamTable.setColumnExpandRatio("Name", 0.6f);
		teamTable.setPageLength(4);
		teamTable.setWidth("100%");
		teamTable.setImmediate(true);
		teamTable.setSelectable(false);
		customInfoLayout.addComponent(teamTable);
		
		// One row per task of the current user on the bill; every cell is an editable widget that
		// writes back as soon as it changes.
		final Table tasksTable = new Table("Tasks");
		tasksTable.addContainerProperty("Completed", CheckBox.class,  null, "Done", null, "c");
		tasksTable.addContainerProperty("Description", TextField.class,  null, "Description", null, "b");
		tasksTable.addContainerProperty("Priority", ComboBox.class,  null, "Priority", null, "b");
		tasksTable.addContainerProperty("Due Date", PopupDateField.class,  null, "Due", null, "b");
		tasksTable.addContainerProperty("Note", TextArea.class,  null, "Note", null, "b");
		tasksTable.setColumnExpandRatio("Completed", 0.1f);
		tasksTable.setColumnExpandRatio("Description", 0.4f);
		tasksTable.setColumnExpandRatio("Priority", 0.13f);
		tasksTable.setColumnExpandRatio("Due Date", 0.12f);
		tasksTable.setColumnExpandRatio("Note", 0.25f);
		tasksTable.setSortDisabled(false);
		tasksTable.setPageLength(4);
		tasksTable.setWidth("100%");
		tasksTable.setImmediate(true);
		tasksTable.setSelectable(false);
		customInfoLayout.addComponent(tasksTable);
		
		// One row per legislator meeting task marked for engagement, with completion, intended
		// vote and a note.
		final Table meetingsTable = new Table("Meetings");
		meetingsTable.addContainerProperty("Completed", CheckBox.class,  null, "Done", null, "c");
		meetingsTable.addContainerProperty("Name", String.class,  null, "Description", null, "b");
		meetingsTable.addContainerProperty("Intention", ComboBox.class,  null, "Intention", null, "b");
		meetingsTable.addContainerProperty("Note", TextArea.class,  null, "Note", null, "b");
		meetingsTable.setColumnExpandRatio("Completed", 0.1f);
		meetingsTable.setColumnExpandRatio("Name", 0.3f);
		meetingsTable.setColumnExpandRatio("Intention", 0.15f);
		meetingsTable.setColumnExpandRatio("Note", 0.35f);
		meetingsTable.setSortDisabled(false);
		meetingsTable.setPageLength(4);
		meetingsTable.setWidth("100%");
		meetingsTable.setImmediate(true);
		meetingsTable.setSelectable(false);
		customInfoLayout.addComponent(meetingsTable);
		
		// The Representing column exists only with testimony management on, and the rows added by
		// the lookup check the same flag to decide whether to include its checkbox.
		final Table actorsTable = new Table("Actors");
		if (Driver.enableTestimonyManagement){
			actorsTable.addContainerProperty("Representing", SortableCheckBox.class,  null, "Representing Us", null, "b");
		}
		actorsTable.addContainerProperty("Name", String.class,  null, "Name", null, "b");
		actorsTable.addContainerProperty("Position", ComboBox.class,  null, "Position", null, "b");
		actorsTable.addContainerProperty("Note", TextArea.class,  null, "Note", null, "b");
		actorsTable.addContainerProperty("Contact", TextArea.class,  null, "Contact", null, "b");
		actorsTable.setColumnExpandRatio("Name", 0.2f);
		actorsTable.setColumnExpandRatio("Position", 0.2f);
		actorsTable.setColumnExpandRatio("Note", 0.3f);
		actorsTable.setColumnExpandRatio("Contact", 0.3f);
		actorsTable.setWidth("100%");
		actorsTable.setPageLength(5);
		customInfoLayout.addComponent(actorsTable);
		
		// Research points with text, reaction, position, quality and a follow-up flag; hidden when
		// the bill has none.
		final Table pointsTable = new Table("Research Points");
		pointsTable.addContainerProperty("Point", TextArea.class,  null, "Point", null, "b");
		pointsTable.addContainerProperty("Reaction", TextArea.class,  null, "Reaction", null, "b");
		pointsTable.addContainerProperty("Position", ComboBox.class,  null, "Pos", null, "b");
		pointsTable.addContainerProperty("Quality", ComboBox.class,  null, "Qual", null, "b");
		pointsTable.addContainerProperty("Followup", CheckBox.class,  null, "Followup?", null, "b");
		
		pointsTable.setColumnExpandRatio("Position", 0.1f);
		pointsTable.setColumnExpandRatio("Quality", 0.15f);
		pointsTable.setColumnExpandRatio("Point", 0.3f);
		pointsTable.setColumnExpandRatio("Reaction", 0.3f);
		pointsTable.setColumnExpandRatio("Followup", 0.15f);

		pointsTable.setWidth("100%");
		pointsTable.setPageLength(3);
		customInfoLayout.addComponent(pointsTable);
	    
		VerticalLayout filesLayout = new VerticalLayout();
		
		// Stays disabled until a lookup gives it a receiver bound to the current user and bill.
		final Upload uploadButton = new Upload();
		uploadButton.setEnabled(false);
		uploadButton.setWidth("75%");
		
		filesTable = new Table("Files");

		// Disabled and full until an upload starts; the started listener resets it to zero and
		// turns on polling.
		final ProgressIndicator progress = new ProgressIndicator();    					 
		progress.setEnabled(false);
		progress.setValue(1);
		
		filesTable.addContainerProperty("Download", Button.class, null, "Download", null, "b");
		filesTable.addContainerProperty("Name", String.class, null, "Name", null, "b");
		filesTable.addContainerProperty("Note", TextArea.class, null, "Note", null, "b");
		filesTable.addContainerProperty("Delete", Button.class, null, "Delete", null, "b");
		filesTable.setColumnExpandRatio("Download", 0.15f);
		filesTable.setColumnExpandRatio("Delete", 0.15f);
		filesTable.setColumnExpandRatio("Name", 0.4f);
		filesTable.setColumnExpandRatio("Note", 0.3f);
		filesTable.setPageLength(3);
		filesTable.setWidth("100%");
		
		filesLayout.addComponent(filesTable);
		filesLayout.addComponent(uploadButton);
		filesLayout.addComponent(progress);

		customInfoLayout.addComponent(filesLayout);

		//alerts table
		final Table alertsTable = new Table("Alerts");
		alertsTable.addContainerProperty("On", CheckBox.class,  null, "On", null, "b");
		alertsTable.addContainerProperty("Event", String.class,  null, "Event", null, "b");
		alertsTable.addContainerProperty("Email", CheckBox.class,  null, "Email", null, "b");
		alertsTable.addContainerProperty("Text", CheckBox.class,  null, "Text", null, "b");
		// The row arrays built during the lookup branch on the same flag, so each row matches the
		// column count.
		if (clientAlerts){
			alertsTable.addContainerProperty("Advocates", MultiSelectComboBox.class,  null, "Advocates", null, "b");
			alertsTable.addContainerProperty("Clients", MultiSelectComboBox.class,  null, "Clients", null, "b");
		}else{
			alertsTable.addContainerProperty("Recipients", MultiSelectComboBox.class,  null, "Recipients", null, "b");
		}
		alertsTable.setSelectable(true);
		alertsTable.setImmediate(true);
		alertsTable.setWidth("100%");
		
		alertsTable.setColumnExpandRatio("On", 0.1f);
		alertsTable.setColumnExpandRatio("Event", 0.3f);
		alertsTable.setColumnExpandRatio("Email", 0.1f);
		alertsTable.setColumnExpandRatio("Text", 0.1f);
		alertsTable.setColumnExpandRatio("Advocates", 0.2f);
		alertsTable.setColumnExpandRatio("Clients", 0.2f);		

		alertsTable.setPageLength(8);
		
		// One configured group gets the alerts table at the top of the column instead of the
		// bottom.
		if (!Driver.groupName.equals("SPCG")){
			customInfoLayout.addComponent(alertsTable);
		}else{
			customInfoLayout.addComponent(alertsTable, 0);
		}
		
		customInfoLayout.setSizeFull();
		mainLayout.addComponent(customInfoLayout, 1,1);
		// The top row gets a small share of height, and the right column slightly more width than
		// the left.
		mainLayout.setRowExpandRatio(0, 0.15f);
		mainLayout.setColumnExpandRatio(0, 0.4f);
		mainLayout.setColumnExpandRatio(1, 0.55f);
		
		// Looks up the typed bill and fills every table for it. The raw text is tried as a
		// nickname first, then as a formatted bill number in the chosen session; a miss shows a
		// notification, disables the tracking column and returns. On a hit the bill is stored in
		// activeBill and getButton's data, noteMap is reloaded, and each table is cleared and
		// refilled with new per-row listeners. The upload listeners are the only ones attached
		// once rather than on every lookup.
		getButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				long firstStart = System.currentTimeMillis();
				// A null number or session aborts silently; an empty number still goes on to the
				// by-number lookup.
				if (billNumTF.getValue() == null || sessionCB.getValue() == null){
					return;
				}
				
				System.out.println("curr group:" + Driver.groupName);
				// Example: " hb 5 " is upper-cased and trimmed to "HB 5" before Bill.formatBillNum
				// normalizes it.
				String billNum = billNumTF.getValue().toString().toUpperCase().trim();
				billNum = Bill.formatBillNum(billNum);
				String session = sessionCB.getValue().toString().trim();
				long start = System.currentTimeMillis();
				reload = false;
				// A forced reload is used for one configured group, when the scorecard panel is
				// on, for the admin user and in test mode.
				if (Driver.groupName.equals("NF") || Driver.showScorecardPanel || Driver.getInstance().getCurrentUser().getUsername().equals("admin") || Driver.testMode){
					reload = true;
				}
				Bill bill = null;
				if (billNumTF.getValue().toString().trim().length() > 0){
					bill = ont.getBillByNickname(billNumTF.getValue().toString());
					if (bill == null){
						bill = ont.getBill(Driver.currentState, billNum, session, reload);
					}
				}				
				// Fallback chain: fetch by number with the computed reload flag; if that fails, or
				// the bill is neither retained nor referred, fetch again with a forced reload. A
				// retained or referred bill with a full LSR is instead replaced by the bill found
				// under that LSR.
				if (bill == null){
					bill = ont.getBill(Driver.currentState, billNum, session, reload);
					if (bill == null || (!(bill.isRetained() || bill.isReferred()))){
						bill = ont.getBill(Driver.currentState, billNum, session, true);
					}else{
						if (bill != null && bill.getFullLSR().length() > 0){
							bill = ont.getBillByFullLSR(bill.getFullLSR());
						}
					}
				}									
				// Both copies are set before any table is filled, because the listeners built
				// below read one or the other.
				activeBill = bill;
				long end = System.currentTimeMillis();
				System.out.println("got bill in:" + (end - start));
				
				getButton.setData(bill);
				System.out.println("got bill:" + bill);
				// On a miss the method returns before any table is cleared, and the tracking
				// column is disabled.
				if (bill == null){
					if (billNumTF.getValue() != null){
						Driver.getInstance().getMainWindow().showNotification("Bill " + billNumTF.getValue().toString() + " Not Found");
					}
					disableItems();
					
					return;
				}else{
					enableItems();
				}
				String url = "";
				// Prefile bills have no public status page, so the link is disabled for them.
				if (!bill.isPrefile()){
					url = NHOntologyClientInterface.getURLForBill(bill);
					officialBillPageLink.setEnabled(true);
					officialBillPageLink.setResource(new ExternalResource(url));
				}else{
					officialBillPageLink.setEnabled(false);
				}
				
				// Clearing the notes selection fires its listener, which disables Save until a
				// field is chosen for the new bill.
				saveButton.setData(null);
				notesCB.setValue(null);
				notesCB.setData(null);
				
				billNotesTA.setValue("");
				billNotesTA.setData(null);
				
				// noteMap is replaced before the editors are set, so an editor whose caption maps
				// to the same key here and in its listener finds the new text equal to the stored
				// one and saves nothing. Each caption is stripped of any "Saved @" suffix and set
				// to the stored field name, which also turns the group-specific caption into "Bill
				// Note".
				noteMap = ont.getFieldValueMapForBill(bill);				
				for (CKEditorTextField editor:editors){
					String fieldName = editor.getCaption();
					if (fieldName.contains("Saved")){
						fieldName = fieldName.substring(0,fieldName.indexOf("Saved")).trim();
					}
					System.out.println("note map:\t" + noteMap);
					if (fieldName.equals("PPP Note")){
						fieldName = "Bill Note";
					}
					String value = noteMap.get(fieldName);
					if (value == null){
						value = "";
					}
					editor.setValue(value);
					editor.setCaption(fieldName);
				}
				
				// Rows use consecutive integer ids; the test-mode row and the status rows are
				// conditional, so the row count varies by bill.
				basicInfoTable.removeAllItems();
				int index = 0;
				
				basicInfoTable.addItem(new Object[]{"Bill #", bill.getBillNumWithSession()}, index++);				
				basicInfoTable.addItem(new Object[]{"Withdrawn", bill.isWithdrawn()?"Yes":"No"}, index++);
				basicInfoTable.addItem(new Object[]{"Full LSR", bill.getFullLSR()}, index++);
				basicInfoTable.addItem(new Object[]{"Title", bill.getTitle()}, index++);
				basicInfoTable.addItem(new Object[]{"Synopsis", bill.getSynopsis(Driver.testMode)}, index++);
				if (Driver.testMode){
					basicInfoTable.addItem(new Object[]{"Creation Date", bill.getCreationDate()}, index++);
				}
				// A fiscal impact code of "1" shows as Yes; any other code shows No.
				basicInfoTable.addItem(new Object[]{"Fiscal Note", bill.getFiscalImpactCode().equals("1")? "Yes" : "No"}, index++);
				
				// Status, committee and statute rows appear only for bills that are not prefiles
				// and have a current status.
				if (!bill.isPrefile() && bill.getCurrentStatus() != null){
					basicInfoTable.addItem(new Object[]{"Current Status", 
							bill.getCurrentStatus().getBody() + ": " + 
							NHOntologyClientInterface.makeTitleCase(bill.getCurrentStatus().getDescription()) +
							(bill.getCurrentStatus().getLegislativeDate() == null ? "" : " (" + 
									NHOntologyClientInterface.getDateText(bill.getCurrentStatus().getLegislativeDate()) + ")")}, index++);
					
					// Each chamber's text is the title-cased status, its date in parentheses when
					// set, then ".  Due: " and ".  Floor Date: " parts only for dates that are
					// set.
					String status = NHOntologyClientInterface.makeTitleCase(bill.getHouseStatus()) +
							(bill.getHouseStatusDate() == null ? "" : " (" + 
									NHOntologyClientInterface.getDateText(bill.getHouseStatusDate()) + ")");
					if (bill.getHouseDueDate() != null){
						status += ".  Due: " + NHOntologyClientInterface.getDateText(bill.getHouseDueDate());
					}
					if (bill.getHouseFloorDate() != null){
						status += ".  Floor Date: " + NHOntologyClientInterface.getDateText(bill.getHouseFloorDate());
					}
					basicInfoTable.addItem(new Object[]{"House Status", status}, index++);

					status = NHOntologyClientInterface.makeTitleCase(bill.getSenateStatus()) +
							(bill.getSenateStatusDate() == null ? "" : " (" + 
									NHOntologyClientInterface.getDateText(bill.getSenateStatusDate()) + ")");
					if (bill.getSenateDueDate() != null){
						status += ".  Due: " + NHOntologyClientInterface.getDateText(bill.getSenateDueDate());
					}
					if (bill.getSenateFloorDate() != null){
						status += ".  Floor Date: " + NHOntologyClientInterface.getDateText(bill.getSenateFloorDate());
					}
					basicInfoTable.addItem(new Object[]{"Senate Status", status}, index++);
					
					String houseComm = NHOntologyClientInterface.makeListIntoTitleCaseString(bill.getHouseCommitteeNames());
					basicInfoTable.addItem(new Object[]{"House Committee", houseComm == null?"":houseComm}, index++);
					
					String senComm =  NHOntologyClientInterface.makeListIntoTitleCaseString(bill.getSenateCommitteeNames());
					basicInfoTable.addItem(new Object[]{"Senate Committee", senComm == null?"":senComm}, index++);					
					
					basicInfoTable.addItem(new Object[]{"RSA Chapters", NHOntologyClientInterface.makeListIntoString(bill.getStatutes())}, index++);
				}
				// The last-change row is added for every bill, after the conditional rows.
				basicInfoTable.addItem(new Object[]{"Last Change Date", NHOntologyClientInterface.makeDateTimeText(bill.getUpdateDate())}, index++);

				// Page length equals the row count so the whole table shows without scrolling.
				basicInfoTable.setPageLength(basicInfoTable.getItemIds().size());
				basicInfoTable.refreshRowCache();
				
				start = System.currentTimeMillis();
				hearingInfoTable.removeAllItems();
				index = 0;
				ArrayList<BillHearing> hearings = bill.getHearings();
				System.out.println("got hearings data in:" + (System.currentTimeMillis() - start));
				// Hearings are sorted in place; each time button carries the calendar file built
				// for its hearing and opens it through a FileDownloadResource in a new window.
				Collections.sort(hearings);
				for (BillHearing hearing:hearings){
					Button downloadButton = new Button(hearing.getTimeText());					
					downloadButton.setStyleName("link");
					downloadButton.setData(NHOntologyClientInterface.getPrivateICalFileForEvent(hearing));
					downloadButton.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {
							Button button = event.getButton();
							File d = (File) button.getData();
							System.out.println("download " + d.getPath());
							FileDownloadResource fdr = new FileDownloadResource(d, Driver.getInstance());
							getWindow().open(fdr, "_blank");
						}
					});
					
					String location = hearing.getLocation();
					String bills = hearing.getDescription();
					hearingInfoTable.addItem(new Object[]{downloadButton, location, bills}, index++);
				}
				// One extra row of height is kept beyond the number of hearings.
				hearingInfoTable.setPageLength(hearings.size() + 1);
				System.out.println("loaded hearings in:" + (System.currentTimeMillis() - start));
				
				index = 0;
				sponsorsTable.removeAllItems();

				ArrayList<Sponsor> sponsors = bill.getSponsors();
				Collections.sort(sponsors);
				// Sponsors named "Departmental" or containing ")" are skipped. A sponsor that ont
				// can match to a legislator shows as "Full Name (district)" with party; otherwise
				// the raw name is shown with an empty party.
				for (Sponsor sponsor:sponsors){
					if (sponsor.getName().trim().equals("Departmental")){						
						continue;
					}
					if (sponsor.getName().contains(")")){
						continue;
					}
					Legislator leg = ont.convertSponsor(sponsor);
					if (leg != null){
						sponsorsTable.addItem(new Object[]{leg.getFullName() + " (" + leg.getDistrict() + ")", leg.getParty(), sponsor.getType()}, index++);
					}else{
						sponsorsTable.addItem(new Object[]{sponsor.getName(), "", sponsor.getType()}, index++);
					}
				}
				
				// add the sponsors of the crossfiled bill
				if (bill.getCrossfiledBillNum().length() > 3){
					// Crossfile sponsors are added only when the crossfile number has more than
					// three characters. They skip "Departmental" but not names with ")", continue
					// the running row index, and are dropped when no legislator matches.
					String crossBillNum = bill.getCrossfiledBillNum();
					System.out.println("crossfile: " + crossBillNum + "*");
					Bill crossfile = ont.getBill(bill.getState(), crossBillNum, bill.getSession());
					if (crossfile != null){
						sponsors = crossfile.getSponsors();
						for (Sponsor sponsor:sponsors){
							if (sponsor.getName().trim().equals("Departmental")){						
								continue;
							}
							Legislator leg = ont.convertSponsor(sponsor);
							if (leg != null){
								sponsorsTable.addItem(new Object[]{leg.getFullName() + " (" + leg.getDistrict() + ")" , leg.getParty(), sponsor.getType() + " CF"}, index++);							
							}
						}
					}
				}
				
				sponsorsTable.refreshRowCache();
				
				// In test mode the raw hearing and action lists are printed for inspection.
				if (Driver.testMode){
					hearings = bill.getHearings();
					System.out.println("hearings list:");
					for (BillHearing hearing:hearings){
						System.out.println(hearing + "\t*" + hearing.getType() + "*");
					}
					System.out.println("\n\n");
				}

				if (Driver.testMode){
					System.out.println("actions list:");
					for (BillAction action: bill.getActions()){
						System.out.println(action);
					}
				}
				
				actionsTable.removeAllItems();
				ArrayList<BillAction> actions = bill.getActions();
				// Actions are sorted and then added from last to first, so the table shows them in
				// reverse sort order. The page length set before the loop is overwritten by the
				// full count afterwards.
				Collections.sort(actions);
				index = 0;
				actionsTable.setPageLength(Math.min(15, actions.size()));
				for (int i = actions.size()-1;i>=0;i--){
					BillAction action = actions.get(i);
					PopupDateField dateField = new PopupDateField();
					dateField.setValue(action.getCalendarDate());
					dateField.setResolution(PopupDateField.RESOLUTION_DAY);
					dateField.setReadOnly(true);
					actionsTable.addItem(new Object[]{dateField,  action.getBody(), action.getDescription()}, index++);
				}
				actionsTable.setPageLength(actions.size());
				actionsTable.refreshRowCache();
				
				docsTable.removeAllItems();
				// Versions are appended to the list returned by getDocs, so one table lists both.
				ArrayList<BillDocument> docs = bill.getDocs();
				docs.addAll(bill.getVersions());
				index = 0;
				docsTable.setPageLength(Math.min(5,docs.size() + 1));
				// The tooltip shows the document count and the list's string form.
				docsTable.setDescription(docs.size() + "\n\n" + docs.toString());
				for (BillDocument doc:docs){
					
					System.out.println("add doc:" + doc);
					Button downloadButton = new Button("Download");
					downloadButton.setStyleName("link");
					downloadButton.setData(doc);
					downloadButton.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {
							Button button = event.getButton();
							BillDocument d = (BillDocument) button.getData();
							String docURL = d.getUrl();
							// For two configured groups the URL's txtFormat=html parameter is
							// swapped for txtFormat=pdf before opening.
							if (Driver.groupName.equals("NHID") || Driver.groupName.equals("DOI")){
								docURL = docURL.replace("txtFormat=html", "txtFormat=pdf");
							}
							System.out.println("download " + docURL);
							getWindow().open(new ExternalResource(docURL),
									"_blank");
						}
					});
					docsTable.addItem(new Object[]{downloadButton, doc.getName()}, index++);
				}
				
				docsTable.setPageLength(docsTable.getItemIds().size());
				docsTable.refreshRowCache();
				
				votesTable.removeAllItems();
				// Votes are sorted in place, and each tally is computed from that vote's
				// actual-votes map from ont.
				ArrayList<VoteSummary> votes = bill.getVotes();
				Collections.sort(votes);
				System.out.println("local bill votes:" + votes);
				index = 0;
				votesTable.setPageLength(Math.min(5,votes.size()));
				for (VoteSummary vote:votes){					
					HashMap<String,ActualVote>voteMap = ont.getActualVotesMapForVote(vote);					
					String tally = vote.getVoteTally(voteMap);
					
					// Outcome rule: "Failed" by default, "Passed" if the vote passed, "TBD" when
					// the tally is "0-0", and a non-empty final action overrides all three.
					// Example: a passed vote with tally "0-0" and no final action shows "TBD".
					String outcome = "Failed";
					if (vote.isPassed()){
						outcome = "Passed";
					}
					if (tally.equals("0-0")){
						outcome = "TBD";
					}
					if (vote.getFinalAction().length() > 0){
						outcome = vote.getFinalAction();
					}					
					// A non-empty vote motion is appended to the motion after " - ".
					String motion = vote.getMotion();
					if (vote.getVoteMotion().length() > 0){
						motion += " - " + vote.getVoteMotion();
					}								
					
					Link voteDocLink = new Link();
					// Non-committee votes link their roll-call document; committee votes show a
					// disabled "none" link.
					if (!vote.getType().equals("Committee")){
						voteDocLink.setStyleName("link");
						voteDocLink.setTargetName("_blank");
						voteDocLink.setCaption("RC Doc");
						voteDocLink.setResource(new ExternalResource(vote.getRollCallVoteDocURL()));
						System.out.println("rc doc link:" + vote.getRollCallVoteDocURL());
					}else{
						voteDocLink.setStyleName("link");
						voteDocLink.setTargetName("_blank");
						voteDocLink.setCaption("none");
						voteDocLink.setEnabled(false);
					}

					votesTable.addItem(new Object[]{voteDocLink, motion, outcome, tally}, index++);
				}
				
				votesTable.setPageLength(votesTable.getItemIds().size());
				votesTable.refreshRowCache();
				
				// The track box's data is set first so its click listener acts on this bill. For
				// the nickname and crossfile fields below the order matters more, since setValue
				// fires their value listeners, which read the bill from the data.
				trackCB.setData(bill);
				// Tracking is read for the admin user, while the click listener adds to or removes
				// from the current user's account.
				trackCB.setValue(ont.isTracked(ont.getUser("admin"), bill));

				nicknameTF.setData(bill);
				nicknameTF.setValue(bill.getNickname());				
				manualCF.setData(bill);
				manualCF.setValue(bill.getManualCF());
				
				// positionCB's data must hold the bill before the date fields are set, since their
				// listeners take the bill from it; each date is set only when the bill has one.
				positionCB.setData(bill);
				System.out.println("set jud dates:" + bill.getLbaDate() + "\t" + bill.getDueDate() + "\t" + bill.getSentDate());
				if (bill.getLbaDate() != null){
					requestDF.setValue(bill.getLbaDate());
				}
				if (bill.getDueDate() != null){
					dueDF.setValue(bill.getDueDate());
				}
				if (bill.getSentDate() != null){
					sentDF.setValue(bill.getSentDate());
				}
				
				positionCB.setData(bill);
				// Position and priority shown here are those of the current user's first client; a
				// missing position clears the box.
				String position = ont.getClientPosition(ont.getClients(Driver.getInstance().getCurrentUser()).get(0), bill);
				System.out.println(bill.getBillNum() + " position = " + position);
				if (position != null){
					positionCB.setValue(position);
				}else{
					positionCB.setValue(null);
				}

				priorityCB.setValue(
						ont.getClientPriorityForBill(
								ont.getClients(
										Driver.getInstance().getCurrentUser()
										).get(0), bill));
				
				teamTable.removeAllItems();
			    // Each peer gets Lead and Assigned boxes set from ont. Their values are set before
			    // the listeners are attached, so filling the table writes nothing; row ids
			    // continue the running index from the tables above.
			    ArrayList<Account> peers = ont.getPeerAccounts(Driver.getInstance().getCurrentUser());
			    teamTable.setData(bill);
			    
			    for (final Account acct:peers){
			    	String name = acct.getFullName();
			    	final CheckBox leadCB = new CheckBox();
		    		leadCB.setImmediate(true);
			    	boolean isLead = ont.isLeadOnBill(bill, acct);
			    	final CheckBox assignCB = new CheckBox();
		    		assignCB.setImmediate(true);
			    	boolean isAssigned = ont.isBillAssignedToAccount(bill, acct);
			    	assignCB.setValue(isAssigned);
			    	// Unassigning also removes the lead role and unticks the Lead box; the
			    	// previous value is read from ont before any change is written.
			    	assignCB.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {
							Bill bill = (Bill) teamTable.getData();
							String prevValue = ont.isBillAssignedToAccount(bill, acct) + "";
							String newValue = assignCB.booleanValue() + "";
							if (assignCB.booleanValue()){
								ont.assignAccountToBill(acct, bill);								
							}else{
								ont.removeAccountAssignmentFromBill(acct, bill);
								ont.removeLeadOnBill(acct, bill);
								leadCB.setValue(false);
							}
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(bill.getBillResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("assignedTo")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		valueChange.setDescription("Assignment of " + acct.getFullName() + " to " + bill.getBillNum());
				    		ont.addValueChangeItem(valueChange);	
				
						}
					});
			    	
			    	leadCB.setValue(isLead);
			    	// Making someone lead also assigns them and ticks Assigned; when the option is
			    	// on and the bill is a priority bill, its alert is updated to match.
			    	leadCB.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {							
							Bill bill = (Bill) getButton.getData();
							String prevValue = ont.isLeadOnBill(bill, acct) + "";
							String newValue = leadCB.booleanValue() + "";
							if (leadCB.booleanValue()){
								ont.assignLeadOnBill(acct, bill);
								ont.assignAccountToBill(acct, bill);
								assignCB.setValue(true);
								
								if (Driver.autoCreateAlertForLeadsOnPriorityBills && ont.isPriorityBill(bill)){
									ont.updateBillAlertToReflectPriority(bill);
								}				
								
							}else{
								ont.removeLeadOnBill(acct, bill);
							}
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(bill.getBillResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("isLeadOn")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		valueChange.setDescription("Lead of " + acct.getFullName() + " on " + bill.getBillNum());
				    		ont.addValueChangeItem(valueChange);	
							
						}
					});
			    	
					teamTable.addItem(new Object[]{leadCB, assignCB, name}, index++);
				}
				// Shows at most four rows, one more than the peer count when that is smaller.
				teamTable.setPageLength(Math.min(4, peers.size() + 1));
				teamTable.refreshRowCache();
				
				tasksTable.removeAllItems();
				// The same account is used for tasks, meetings, actors, research points, uploads
				// and alerts below.
				final Account user = Driver.getInstance().getCurrentUser();
				
				// Tasks of the current user for this bill; as elsewhere, each widget gets its
				// value before its listener so building the row writes nothing.
				ArrayList<Task> tasks = ont.getTasks(user, bill);
				
				index = 0;
				for (final Task task:tasks){
					final CheckBox completionCB = new CheckBox();
					completionCB.setImmediate(true);
					completionCB.setData(task);
					completionCB.setValue(task.isCompleted());
					
					// Writes the new completion state, updates the Task object and logs the
					// change; the previous value comes from the Task before it is updated.
					completionCB.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {
							Task targetTask = (Task) event.getButton().getData();
							String prevValue = task.isCompleted() + "";
							String newValue = completionCB.booleanValue() + "";
							
							ont.setDataPropertyValue(task.getTaskResource(), "isTaskCompleted", event.getButton().booleanValue() + "");
							task.setCompleted(completionCB.booleanValue());
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(task.getTaskResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("isTaskCompleted")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Completion of Task '" + task.getDescription() + "' for " + bill.getBillNum());
						    ont.addValueChangeItem(valueChange);							
						}
					});
					
					Client client = null;
					if (Driver.groupTasksByClient){
						client = ont.getClientForTask(task);
					}
					
					// When tasks are grouped by client, the description is shown as "ABBR:
					// description", and the listener strips everything up to the first colon
					// before saving. Example: "AB: call sponsor" is saved as "call sponsor".
					final TextField descTF = new TextField();
					descTF.setData(task);
					if (Driver.groupTasksByClient && client != null){
						descTF.setValue(client.getAbbrev() + ": " + task.getDescription());	
					}else{
						descTF.setValue(task.getDescription());
					}
					
					descTF.setImmediate(true);
					// Fires on text change events rather than on value commit, and writes the
					// description to both the store and the Task object.
					descTF.addListener(new FieldEvents.TextChangeListener() {
						public void textChange(FieldEvents.TextChangeEvent event) {
							Task targetTask = (Task) (((TextField) event.getComponent()).getData());
							if (event.getText() == null){
								return;
								
							}
							String desc = event.getText();
							if (Driver.groupTasksByClient){
								desc = desc.substring(desc.indexOf(":") + 1).trim();
							}
							String prevValue = targetTask.getDescription();
							String newValue = desc;
							
							ont.setDataPropertyValue(task.getTaskResource(), "hasTaskDescription", desc);
							task.setDescription(desc);
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(task.getTaskResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasTaskDescription")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Description of Task for " + bill.getBillNum());
						    ont.addValueChangeItem(valueChange);
						}
					});
					
					ComboBox priorityOptionsCB = new ComboBox();
					priorityOptionsCB.setData(task);
					priorityOptionsCB.setImmediate(true);
					for (String option:ont.getPriorityOptions()){
						priorityOptionsCB.addItem(option);
					}
					
					// The value is set before the listener is added, so loading the row does not
					// write or log anything.
					priorityOptionsCB.setValue(task.getPriority());
					// The previous priority is read from the Task before it is replaced by the new
					// selection.
					priorityOptionsCB.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event) {
							String prevValue = task.getPriority();
							String newValue = event.getProperty().getValue().toString();
							
							ont.setDataPropertyValue(task.getTaskResource(), "hasTaskPriority", newValue);
							task.setPriority(newValue);
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(task.getTaskResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasTaskPriority")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Priority of Task '" + task.getDescription() + "' for " + bill.getBillNum());
						    ont.addValueChangeItem(valueChange);
						}
					});
					priorityOptionsCB.setWidth("90%");				
					
					final PopupDateField dueDate = new PopupDateField();
					dueDate.setResolution(PopupDateField.RESOLUTION_DAY);
					dueDate.setValue(task.getDueDate());
					dueDate.setImmediate(true);
					dueDate.setData(task);
					
					dueDate.addListener(new Property.ValueChangeListener(){
						public void valueChange(Property.ValueChangeEvent event) {
							String prevValue = "";
							if (task.getDueDate() != null){
								prevValue = task.getDueDate().toString();
							}
							String newValue = "";
							if (dueDate.getValue() != null){
								newValue =  dueDate.getValue().toString();
							}
							
							task.setDueDate((Date) dueDate.getValue());
							// A cleared due date is stored as "None" but logged as an empty
							// string.
							ont.setDataPropertyValue(task.getTaskResource(), "hasTaskDueDate", dueDate.getValue() == null ? "None" : newValue);
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(task.getTaskResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasTaskDueDate")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Due Date of Task '" + task.getDescription() + "' for " + bill.getBillNum());
						    ont.addValueChangeItem(valueChange);
						}
					});
					
					dueDate.setWidth("90%");
					
					final TextArea noteTA = new TextArea();
					
					// Task notes are decrypted for display; a null result or the literal text
					// "null" is shown as empty.
					String note = AES.decrypt(task.getNote());
					if (note == null || note.equals("null")){
						note = "";
					}					
					noteTA.setValue(note);					
					noteTA.setData(task);
					noteTA.setSizeFull();
					noteTA.setImmediate(true);
					noteTA.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event) {
							TextArea ta = noteTA;
							Task task = (Task)ta.getData();
							// The text is passed through AES.encrypt before being stored, and both
							// logged values are the encrypted forms.
							String text = AES.encrypt(ta.getValue().toString());
							
							System.out.println(task.getNote() + " set note to " + text);
							String prevValue = task.getNote();
							String newValue = text;
							
							ont.setDataPropertyValue(task.getTaskResource(), "hasTaskNote", text);
							task.setNote(text);
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(task.getTaskResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasTaskNote")));
				    		valueChange.setEncrypted(true);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Note for Task '" + task.getDescription() + "' for " + bill.getBillNum());
						    ont.addValueChangeItem(valueChange);		
						}
					});
					
					tasksTable.addItem(new Object[]{completionCB, descTF, priorityOptionsCB, dueDate, noteTA}, index++);				
				}
				tasksTable.refreshRowCache();
				
				
				meetingsTable.removeAllItems();
				// Meetings come as a map keyed by legislator; the keys are sorted so rows appear
				// in a stable order, and entries not marked for engagement are skipped.
				HashMap<Legislator,LegislatorTask> meetings = ont.getLegislatorTasksMapForBill(user, bill);
				index = 0;
				
				ArrayList<Legislator> meetingsKeys = new ArrayList<Legislator>(meetings.keySet());
				Collections.sort(meetingsKeys);
				
				for (final Legislator legKey:meetingsKeys){
					final LegislatorTask legTask = meetings.get(legKey);
					
					if (!legTask.isShouldEngage()){
						continue;
					}					
					final CheckBox completedCB = new CheckBox();
					completedCB.setImmediate(true);
					completedCB.setData(legTask);
					completedCB.setValue(legTask.isCompleted());
					completedCB.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {
							CheckBox cb = (CheckBox)event.getButton();							
							LegislatorTask legTask = (LegislatorTask) cb.getData();
							Resource legTaskResource = legTask.getLegTaskResource();
							String prevValue = legTask.isCompleted() + "";
							String newValue = completedCB.booleanValue() + "";
							
							// Writes completion to the store and the LegislatorTask, which is put
							// back as the checkbox's data.
							ont.setDataPropertyValue(legTaskResource, "isCompleted", cb.booleanValue() + "");
							legTask.setCompleted(completedCB.booleanValue());
							completedCB.setData(legTask);
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(legTask.getLegTaskResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("isCompleted")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Completion of Meeting with " + legKey.getFullName() + " for " + bill.getBillNum());
						    ont.addValueChangeItem(valueChange);		
						}
					});	
					
					String legName = legKey.getFullName();
					final TextArea noteTA = new TextArea();
					noteTA.setValue(AES.decrypt(legTask.getNote()));
					noteTA.setData(legTask);
					noteTA.setSizeFull();
					noteTA.setImmediate(true);
					noteTA.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event) {
							TextArea ta = noteTA;
							LegislatorTask legTask = (LegislatorTask)ta.getData();
							String text = AES.encrypt(ta.getValue().toString());
							
							System.out.println(legTask.getNote() + " set note to " + text);
							String prevValue = legTask.getNote();
							String newValue = text;
							
							ont.setDataPropertyValue(legTask.getLegTaskResource(), "hasLegTaskNote", text);
							legTask.setNote(text);
							ta.setData(legTask);
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(legTask.getLegTaskResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasLegTaskNote")));
				    		valueChange.setEncrypted(true);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Note for Meeting with " + legKey.getFullName() + " for " + bill.getBillNum());
						    ont.addValueChangeItem(valueChange);		
						}
					});
					
					final ComboBox intentionCB = new ComboBox();
					for (String option:ont.getIntendedVoteOptions()){
						intentionCB.addItem(option);
					}
					intentionCB.setValue(legTask.getVoteIntention());
					intentionCB.setImmediate(true);
					intentionCB.setWidth("90%");
					intentionCB.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event) {
							// Takes the LegislatorTask from the row's note area, which holds the
							// same object; a cleared selection is stored as a single space.
							TextArea ta = noteTA;
							LegislatorTask legTask = (LegislatorTask)ta.getData();
							String intentedVote = intentionCB.getValue() == null ? " " : intentionCB.getValue().toString();
							System.out.println("set intended vote to " + intentedVote);
							
							String prevValue = legTask.getVoteIntention();
							String newValue = intentedVote;
													
							ont.setDataPropertyValue(legTask.getLegTaskResource(), "hasVoteIntention", intentedVote);
							legTask.setVoteIntention(newValue);
							intentionCB.setData(legTask);
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(legTask.getLegTaskResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasVoteIntention")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Intention from Meeting with " + legKey.getFullName() + " for " + bill.getBillNum());
						    ont.addValueChangeItem(valueChange);							
						}
					});										
						
					meetingsTable.addItem(new Object[]{completedCB, legName, intentionCB, noteTA}, index++);				
				}
				// The page length counts all meetings, including those skipped above.
				meetingsTable.setPageLength(Math.min(5, meetings.size()));
				clientsAndPositionsTable.removeAllItems();
				index = 0;
				// Rows are built from a copy of the sorted client list; when the clients tab is
				// hidden the copy is emptied, so the table gets no rows.
				final ArrayList<Client> allClients = ont.getClients(Driver.getInstance().getCurrentUser());
				Collections.sort(allClients);
				// Interested clients are fetched once per lookup and compared with contains, so
				// Client equality decides which boxes start ticked.
				ArrayList<Client> interestedClients = ont.getClientsInterestedInBill(Driver.getInstance().getCurrentUser(), bill);
				ArrayList<Client> copy = (ArrayList<Client>) allClients.clone();
			
				if (!Driver.showClientsTab){
					copy = new ArrayList<Client>();
				}
				for (final Client client:copy){
					
					boolean isInterested = interestedClients.contains(client);
					final String clientName = client.getName();
					ont.getClientPosition(client, bill);
					final ComboBox positionsCB = new ComboBox();
					final CheckBox isInterestedCB = new CheckBox();
					final SortableComboBox priorityCB = new SortableComboBox();
					final TextArea noteTA = new TextArea();
					
					isInterestedCB.setValue(isInterested);
					// For one configured group the interest box is read-only.
					if (Driver.groupName.equals("DOS")){
						isInterestedCB.setReadOnly(true);
					}
					
					isInterestedCB.setImmediate(true);
					isInterestedCB.setData(client.getClientResource());
				
					// Ticking adds the bill to the current user's account and to the client and
					// enables the row's widgets; unticking removes it from the client and clears
					// and disables them. The previous value is taken as the opposite of the new
					// state. Category labels list interested clients, so the categories table is
					// rebuilt afterwards.
					isInterestedCB.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {
						    String prevValue = !isInterestedCB.booleanValue() + "";
							String newValue = isInterestedCB.booleanValue() + "";
							
							CheckBox cb = (CheckBox)event.getButton();
							Client client = ont.getClient((Resource) cb.getData());
							Bill bill = (Bill) getButton.getData();
							
							if (cb.booleanValue()){
								ont.addBillToAccount(user,bill);
								ont.addBillToClient(bill, client);
								positionsCB.setEnabled(true);
								noteTA.setEnabled(true);
								priorityCB.setEnabled(true);
								
							}else{
								ont.removeBillFromClient(bill,client);
								if (!Driver.showClientsTab){
									ont.removeBillFromAccount(user,bill.getBillResource());
								}
								positionsCB.setValue(null);
								positionsCB.setEnabled(false);
								noteTA.setEnabled(false);
								priorityCB.setEnabled(false);
								
							}
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(client.getClientResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("interestedIn")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		valueChange.setDescription("Client '" + client.getAbbrev() + "' interest in " + bill.getBillNum());
				    		ont.addValueChangeItem(valueChange);
							
							refreshCategoriesTable(bill);
							
						}
					});
					
					// Used as the Priority cell for groups outside the combo-box list; enabled
					// only when the client is already interested.
					final CheckBox clientPriorityCB = new CheckBox();
					clientPriorityCB.setEnabled(isInterestedCB.booleanValue());
					clientPriorityCB.setImmediate(true);
					
					clientPriorityCB.setValue(ont.isBillPriorityForClient(client, bill));						
					clientPriorityCB.setData(bill);	
					
					// Writes the bill's isPriority flag, logs the change against the client,
					// stores the client priority and refreshes the bill in the all-bills list.
					// With crossfile transfer on and a crossfile number longer than one character,
					// the same priority and log entry are applied to the crossfile bill.
					clientPriorityCB.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {							
							Bill bill = (Bill) getButton.getData();
							Resource res = bill.getBillResource();
							String fieldName = "isPriority";
							ont.setDataPropertyValue(res, fieldName, clientPriorityCB.booleanValue() + "");
							
							if (clientPriorityCB.booleanValue()){									
								ont.addValueChange(client.getClientResource(), "hasPriorityBillNum", false, "false", "true", user, "Make " + bill.getBillNum() + " a priority for " + client.getName(), false, false);
							}else{
								ont.addValueChange(client.getClientResource(), "hasPriorityBillNum", false, "true", "false", user, "Remove priority from " + bill.getBillNum() + " for " + client.getName(), false, false);
							}
							ont.setBillPriorityForClient(client, bill, clientPriorityCB.booleanValue());
							ont.updateBillInAllBillsList(bill);
							if (Driver.autoCreateAlertForLeadsOnPriorityBills && clientPriorityCB.booleanValue()){
								ont.updateBillAlertToReflectPriority(bill);
							}
							if (Driver.transferPriortyToCrossfile){
								String cf = bill.getCrossfiledBillNum();
								if (cf != null && cf.length() > 1){
									Bill cfBill = ont.getBill(bill.getState(), cf, bill.getSession());										
									ont.setBillPriorityForClient(client, cfBill, clientPriorityCB.booleanValue());
									
									if (clientPriorityCB.booleanValue()){									
										ont.addValueChange(client.getClientResource(), "hasPriorityBillNum", false, "false", "true", user, "Make crossfile " + cfBill.getBillNum() + " a priority for " + client.getName(), false, false);
									}else{
										ont.addValueChange(client.getClientResource(), "hasPriorityBillNum", false, "true", "false", user, "Remove priority from crossfile " + cfBill.getBillNum() + " for " + client.getName(), false, false);
									}
									if (Driver.autoCreateAlertForLeadsOnPriorityBills && clientPriorityCB.booleanValue()){
										ont.updateBillAlertToReflectPriority(cfBill);
									}
									ont.setBillPriorityForClient(client, cfBill, clientPriorityCB.booleanValue());
									ont.updateBillInAllBillsList(cfBill);
								}
							}
						}
					});
					
				
					positionsCB.setImmediate(true);					
					for (String positionOption:ont.getPositionOptionsList()){
						positionsCB.addItem(positionOption);
					}					
					positionsCB.setValue(ont.getClientPosition(client, bill));
					
					positionsCB.setData(client);
					// Position, note and priority widgets are enabled only while the client is
					// interested; the interest box toggles them.
					if (!isInterested){
						positionsCB.setEnabled(false);
					}
					// An empty position is not written but is still logged; a cleared box does
					// nothing.
					positionsCB.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event){
							if (positionsCB.getValue() == null){
								return;
							}
							String positionItem = positionsCB.getValue().toString();
							Client client = (Client)positionsCB.getData();
							Bill bill = (Bill) getButton.getData();
							String prevValue =  ont.getClientPosition(client, bill);
							String newValue = positionItem;
							if (positionItem.length() > 0){
								ont.setClientPosition(client, bill, positionItem);
							}
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(client.getClientResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasPosition")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		valueChange.setDescription("Client '" + client.getAbbrev() + "'  position on " + bill.getBillNum());
				    		ont.addValueChangeItem(valueChange);
						}
					});
					
					noteTA.setImmediate(true);						
					noteTA.setSizeFull();
					if (noteTA instanceof TextArea){
						noteTA.setWordwrap(true);
					}
					noteTA.setHeight("125px");
					noteTA.setEnabled(isInterestedCB.booleanValue());
					
					// The client's note is read from noteMap under "<client name> Note", cleaned,
					// and its HTML lists converted to text for the plain text area.
					String clientNote = noteMap.get(client.getName() + " Note");
					if (clientNote == null){
						clientNote = "";
					}
					clientNote = Reports.convertHTMLListToText(BillsView.cleanText(clientNote));
					noteTA.setValue(clientNote);
					// Saves the note for activeBill under the client's note field, updates
					// noteMap, stamps the caption with the save time, and logs encrypted old and
					// new values.
					noteTA.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event){
							Client client = (Client) positionsCB.getData();
							Bill bill = (Bill) getButton.getData();
							System.out.println(client.getName() + "\n" + bill.getBillNum() + "\n" + noteTA.getValue().toString());
							String fieldName = client.getName() + " Note";
							String newValue = BillsView.cleanText(noteTA.getValue().toString());
							
							String oldValue = "";
							if (noteMap.get(fieldName) != null){
								oldValue = noteMap.get(fieldName);
							}
							
							ont.setFieldValue(activeBill, fieldName, newValue);
							
							noteMap.put(fieldName, newValue);
							noteTA.setCaption("Saved @ " + ont.getTimeStamp());
							System.out.println("new editor value:" + newValue);
							
							final ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(ont.getCustomFieldResource(activeBill, fieldName)));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
				    		valueChange.setEncrypted(true);
				    		valueChange.setPrevValue(AES.encrypt(oldValue));
				    		valueChange.setNewValue(AES.encrypt(newValue));
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		valueChange.setDescription(activeBill.getBillNum() + " " + fieldName);
				    				
							System.out.println("add change value at " + System.nanoTime());				
						    ont.addValueChangeItem(valueChange);
						}
					});
				
					priorityCB.setWidth("90%");
					for (String option:ont.getPriorityOptions()){
						priorityCB.addItem(option);
					}
					priorityCB.setValue(ont.getClientPriorityForBill(client, bill));
					priorityCB.setImmediate(true);
					// A cleared selection removes the client's priority for the bill; any other
					// selection stores it.
					priorityCB.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event) {
							System.out.println(priorityCB.getValue());
							Bill bill = (Bill) getButton.getData();
							if (priorityCB.getValue() == null){
								ont.removeClientPriority(client, bill);
								return;
							}
							if (priorityCB.getValue() != null && client != null && bill != null){
								ont.setClientPriorityForBill(client, bill, priorityCB.getValue().toString());								
							}
						}
					});
					// Must use the same group list as the Priority column type chosen when the
					// table was built.
					if (Driver.groupName.equals("Dupont") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DM") || Driver.groupName.equals("BernShur") || Driver.groupName.equals("NHMS")|| Driver.groupName.equals("SPCG") || Driver.groupName.equals("Judiciary")){

						clientsAndPositionsTable.addItem(new Object[]{isInterestedCB, priorityCB, clientName, positionsCB, noteTA},
								index++);
					}else{							
						clientsAndPositionsTable.addItem(new Object[]{isInterestedCB, clientPriorityCB, clientName, positionsCB, noteTA},
								index++);
					}
				}		
				// Never shorter than five rows, and one row longer than the client count.
				clientsAndPositionsTable.setPageLength(Math.max(5,allClients.size() + 1));
				
				refreshCategoriesTable(bill);
				
				actorsTable.removeAllItems();
				index = 0;
				ArrayList<BillActor> actors = ont.getActorsForBill(user, bill);
				// Hidden when the bill has no actors and shown again when a later bill has some.
				if (actors.size() == 0){
					actorsTable.setVisible(false);
				}else{
					actorsTable.setVisible(true);
				}
				for (final BillActor actor:actors){					
					
					final ComboBox positionsCB = new ComboBox();
					for (String pos:ont.getBasicPositions()){
						 positionsCB.addItem(pos);
					}
					positionsCB.setWidth("95%");
					positionsCB.setValue(actor.getPosition());
					positionsCB.setData(actor);
					positionsCB.setImmediate(true);
					// Writes the chosen basic position to the actor resource and the BillActor
					// object, then logs it.
					positionsCB.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event){
							BillActor a = (BillActor) positionsCB.getData();
							String position = positionsCB.getValue().toString();
							
							String prevValue = actor.getPosition();
							String newValue = position;
							
							ont.setDataPropertyValue(a.getBillActorResource(), "hasActorPosition", position);							
							actor.setPosition(newValue);
							
							ValueChange valueChange =  new ValueChange();
							valueChange.setResourceName(ont.getResourceName(actor.getBillActorResource()));
							valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasActorPosition")));
							valueChange.setEncrypted(false);
							valueChange.setPrevValue(prevValue);
							valueChange.setNewValue(newValue);
							valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
							valueChange.setTime(new Date());
							Bill bill = (Bill) getButton.getData();
							valueChange.setDescription("Actor '" + actor.getName() + "' Position for " + bill.getBillNum());
							ont.addValueChangeItem(valueChange);
						}
					});
					
					final TextArea ta = new TextArea();
					ta.setReadOnly(false);
					ta.setSizeFull();
					ta.setValue(AES.decrypt(actor.getNote()));
					ta.setData(actor);
					ta.setImmediate(true);
					ta.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event){
							BillActor a = (BillActor)ta.getData();
							String note = ta.getValue().toString();
							note = AES.encrypt(note);
		
							// The previous note is read back from the store before the new
							// encrypted note overwrites it.
							String prevValue = ont.getPropertyStringValue(actor.getBillActorResource(), "hasActorNote");
							String newValue = note;
							
							ont.setDataPropertyValue(a.getBillActorResource(), "hasActorNote", note);
							actor.setNote(note);
							
							ValueChange valueChange =  new ValueChange();
							valueChange.setResourceName(ont.getResourceName(actor.getBillActorResource()));
							valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasActorNote")));
							valueChange.setEncrypted(true);
							valueChange.setPrevValue(prevValue);
							valueChange.setNewValue(newValue);
							valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
							valueChange.setTime(new Date());
							Bill bill = (Bill) getButton.getData();
							valueChange.setDescription("Actor '" + actor.getName() + "' Note for " + bill.getBillNum());
							ont.addValueChangeItem(valueChange);
						}
					});
					
					final TextArea contactTA = new TextArea();					
					contactTA.setValue(AES.decrypt(actor.getContactInfoNote()));
					contactTA.setData(actor);
					contactTA.setSizeFull();
					contactTA.setReadOnly(false);
					
					contactTA.setImmediate(true);
					// Contact notes are stored encrypted, and the logged previous value is read
					// from the store first.
					contactTA.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event) {
							BillActor a = (BillActor)contactTA.getData();
							String note = contactTA.getValue().toString();
							note = AES.encrypt(note);
							
							String prevValue = ont.getPropertyStringValue(actor.getBillActorResource(), "hasActorContactNote");
							String newValue = note;
							
							ont.setDataPropertyValue(a.getBillActorResource(), "hasActorContactNote", note);
							
							ValueChange valueChange =  new ValueChange();
							valueChange.setResourceName(ont.getResourceName(actor.getBillActorResource()));
							valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasActorContactNote")));
							valueChange.setEncrypted(true);
							valueChange.setPrevValue(prevValue);
							valueChange.setNewValue(newValue);
							valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
							valueChange.setTime(new Date());
							Bill bill = (Bill) getButton.getData();
							valueChange.setDescription("Actor '" + actor.getName() + "' Contact Note for " + bill.getBillNum());
							ont.addValueChangeItem(valueChange);
						}
					});
					
				    final SortableCheckBox cb = new SortableCheckBox();
				    cb.setImmediate(true);
					cb.setValue(actor.isRepresentingUs());
					// Stores the representing flag and logs it through addValueChange, describing
					// the new state as Yes or No.
					cb.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {
							Bill bill = (Bill)getButton.getData();
							ont.setDataPropertyValue(actor.getBillActorResource(), "isRepresentingUs", cb.booleanValue() + "");
							ont.addValueChange(actor.getBillActorResource(), "isRepresentingUs", true, actor.isRepresentingUs() + "", cb.booleanValue() + "", Driver.getInstance().getCurrentUser(), "Set Representing Us for Player '" + actor.getName() + "' for " + bill.getBillNum() + " to " + (cb.booleanValue()?"Yes":"No"), false, false);
							
						}
					});
					
					if (Driver.enableTestimonyManagement){
						actorsTable.addItem(new Object[]{cb, actor.getName(), positionsCB, ta,  contactTA}, index++);
					}else{
						actorsTable.addItem(new Object[]{actor.getName(), positionsCB, ta,  contactTA}, index++);
					}
					
				}
				actorsTable.setPageLength(Math.min(5, actors.size() + 1));
				
				pointsTable.removeAllItems();
				index = 0;
				ArrayList<ResearchPoint> points = ont.getResearchPoints(user, bill);
				// Hidden when the bill has no research points.
				if (points.size() == 0){
					pointsTable.setVisible(false);
				}else{
					pointsTable.setVisible(true);
				}
				for (final ResearchPoint point:points){
					
					final TextArea ta = new TextArea();
					ta.setImmediate(true);
					ta.setValue(AES.decrypt(point.getPoint()));
					ta.setData(point);
					ta.setWidth("100%");
					// Point text is stored encrypted; the logged previous value is the encrypted
					// text held by the ResearchPoint.
					ta.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event){
							ResearchPoint p = (ResearchPoint)ta.getData();
							String note = ta.getValue().toString();
							note = AES.encrypt(note);
		
							String prevValue = p.getPoint();
							String newValue = note;
							
							ont.setDataPropertyValue(p.getPointResource(), "hasPointText", note);
							p.setPoint(newValue);
							ta.setData(p);
							
							ValueChange valueChange =  new ValueChange();
							valueChange.setResourceName(ont.getResourceName(p.getPointResource()));
							valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasPointText")));
							valueChange.setEncrypted(true);
							valueChange.setPrevValue(prevValue);
							valueChange.setNewValue(newValue);
							valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
							valueChange.setTime(new Date());
							Bill bill = (Bill) getButton.getData();
							valueChange.setDescription("Research point text for " + bill.getBillNum());
							ont.addValueChangeItem(valueChange);
						}
					});					
					final TextArea reactionTA = new TextArea();
					reactionTA.setImmediate(true);
					reactionTA.setValue(AES.decrypt(point.getReaction()));
					reactionTA.setData(point);
					reactionTA.setWidth("100%");
					// Takes the ResearchPoint from the point text area, which holds the same
					// object.
					reactionTA.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event){
							ResearchPoint p = (ResearchPoint)ta.getData();
							String note = reactionTA.getValue().toString();
							note = AES.encrypt(note);
		
							String prevValue = p.getReaction();
							String newValue = note;
							
							ont.setDataPropertyValue(p.getPointResource(), "hasPointReaction", note);
							p.setReaction(newValue);
							reactionTA.setData(p);
							
							ValueChange valueChange =  new ValueChange();
							valueChange.setResourceName(ont.getResourceName(p.getPointResource()));
							valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasPointReaction")));
							valueChange.setEncrypted(true);
							valueChange.setPrevValue(prevValue);
							valueChange.setNewValue(newValue);
							valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
							valueChange.setTime(new Date());
							Bill bill = (Bill) getButton.getData();
							valueChange.setDescription("Reaction for Point '" + AES.decrypt(p.getPoint()) + "'" + bill.getBillNum());
							ont.addValueChangeItem(valueChange);
						}
					});	
					
					// Quality is one of three fixed levels; the new value is stored and logged as
					// plain text.
					final ComboBox qualityCB = new ComboBox();
					qualityCB.addItem("High");
					qualityCB.addItem("Med");
					qualityCB.addItem("Low");					
					qualityCB.setWidth("95%");
					qualityCB.setValue(point.getQuality());
					qualityCB.setData(point);
					qualityCB.setImmediate(true);
					qualityCB.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event){
							ResearchPoint p = (ResearchPoint) qualityCB.getData();
							String quality = qualityCB.getValue().toString();
							String prevValue = p.getQuality();
							String newValue = quality;
							ont.setDataPropertyValue(p.getPointResource(), "hasPointQuality", quality);
							p.setQuality(newValue);
							qualityCB.setData(p);
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(p.getPointResource()));
							valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasPointQuality")));
							valueChange.setEncrypted(false);
							valueChange.setPrevValue(prevValue);
							valueChange.setNewValue(newValue);
							valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
							valueChange.setTime(new Date());
							Bill bill = (Bill) getButton.getData();
							valueChange.setDescription("Quality for Point '" + AES.decrypt(p.getPoint()) + "'" + bill.getBillNum());
							ont.addValueChangeItem(valueChange);
						}
					});
					
					final ComboBox positionsCB = new ComboBox();
					positionsCB.addItem("Pro");
					positionsCB.addItem("Con");
					positionsCB.addItem("Neutral");
					positionsCB.setWidth("95%");
					positionsCB.setValue(point.getPosition());
					positionsCB.setData(point);
					// Takes the ResearchPoint from the quality box, which holds the same object.
					positionsCB.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event){
							ResearchPoint p = (ResearchPoint)qualityCB.getData();
							String position = positionsCB.getValue().toString();
							String prevValue = p.getPosition();
							String newValue = position;
							ont.setDataPropertyValue(p.getPointResource(), "hasPointPosition", position);
							p.setPosition(newValue);
							positionsCB.setData(p);
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(p.getPointResource()));
							valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasPointPosition")));
							valueChange.setEncrypted(false);
							valueChange.setPrevValue(prevValue);
							valueChange.setNewValue(newValue);
							valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
							valueChange.setTime(new Date());
							Bill bill = (Bill) getButton.getData();
							valueChange.setDescription("Position for Point '" + AES.decrypt(p.getPoint()) + "'" + bill.getBillNum());
							ont.addValueChangeItem(valueChange);
						}
					});
					
					final CheckBox cb = new CheckBox();
					cb.setData(point);
					cb.setValue(point.needsFollowup());
					cb.setImmediate(true);
					cb.addListener(new Button.ClickListener(){	
						public void buttonClick(Button.ClickEvent event) {
							ResearchPoint point = (ResearchPoint) cb.getData();
							// The previous value is taken as the opposite of the new checkbox
							// state.
							String prevValue = !cb.booleanValue() + "";
							String newValue = cb.booleanValue() + "";
							
							ont.setDataPropertyValue(point.getPointResource(), "needsFollowup", cb.booleanValue() + "");
							point.setNeedsFollowup(cb.booleanValue());
							cb.setData(point);
							
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(point.getPointResource()));
							valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("needsFollowup")));
							valueChange.setEncrypted(false);
							valueChange.setPrevValue(prevValue);
							valueChange.setNewValue(newValue);
							valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
							valueChange.setTime(new Date());
							Bill bill = (Bill) getButton.getData();
							valueChange.setDescription("Needs Followup for Point '" + AES.decrypt(point.getPoint()) + "'" + bill.getBillNum());
							ont.addValueChangeItem(valueChange);
						}						
					});
					
					pointsTable.addItem(new Object[]{ta, reactionTA, positionsCB, qualityCB, cb}, index++);				
				}
				// At most five rows, one more than the number of points when fewer.
				pointsTable.setPageLength(Math.min(5, points.size() + 1));
				
				// Files are listed for the current user and bill by refreshFilesTable.
				refreshFilesTable(bill);
		
				// A new receiver bound to the current bill is installed on each lookup, so uploads
				// land on the bill shown.
				uploadButton.setReceiver(new UploadReceiverForBillFile(user, bill, "docs"));
				uploadButton.setEnabled(true);
				// The upload listeners are attached on the first load only. They read the current
				// bill when they fire.
				if (uploadButton.getData() == null){
				// Marks the button so later lookups skip adding these listeners again.
				uploadButton.setData(Boolean.TRUE);
				uploadButton.addListener(new Upload.StartedListener() {
					public void uploadStarted(Upload.StartedEvent event) {
						progress.setEnabled(true);
						// Polling every 500 ms lets the browser fetch progress updates while the
						// upload runs.
						progress.setValue(new Float(0.0));
						progress.setPollingInterval(500); 
		            }
				});
	
				uploadButton.addListener(new Upload.ProgressListener() {
					public void updateProgress(long readBytes, long contentLength) {
						// Fraction of bytes read; for example 250 of 1000 bytes gives 0.25.
						progress.setValue(new Float(readBytes/(float)contentLength));
		            }
				});
				
				uploadButton.addListener(new Upload.SucceededListener() {		    	 
				    public void uploadSucceeded(Upload.SucceededEvent event) {
		                Driver.getInstance().getMainWindow().showNotification("Uploading file \"" + event.getFilename() + "\" succeeded");
		            }
		        });
					                    
		        uploadButton.addListener(new Upload.FailedListener() {
		            public void uploadFailed(Upload.FailedEvent event) {
		                Driver.getInstance().getMainWindow().showNotification("Uploading interrupted");
		            }
		        });

		        // Runs for both success and failure; a failed upload only disables the indicator.
		        // Otherwise the file is attached to the bill currently in getButton's data, an add
		        // entry is logged when ont returns a resource, and the files table is rebuilt.
		        uploadButton.addListener(new Upload.FinishedListener()  {
		            public void uploadFinished(Upload.FinishedEvent event)  {
		                progress.setEnabled(false);
		                if (event instanceof Upload.FailedEvent) {
		                	return;
		                }
		                
		                Bill bill = (Bill) getButton.getData();		                
						Resource fileResource = ont.addFileToBill(Driver.getInstance().getCurrentUser(), bill, event.getFilename());
						if (fileResource != null){
							final ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(fileResource));
				    		valueChange.setAdd(true);				    		
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		valueChange.setDescription("Add Bill Document '" + event.getFilename() + "' to " + bill.getBillNum());
						    ont.addValueChangeItem(valueChange);	
						}
						refreshFilesTable(bill);
		            }
		        });
				
				}
			    // One row per alert option for which the current user has an alert on this bill;
			    // options with no alert object are skipped, and hasAlert is only logged.
			    alertsTable.removeAllItems();
			    final Bill selBill = bill;
			    index = 0;
				for (final String alertEvent:Alert.getAlertOptions()){
					System.out.println(alertEvent);
			    	boolean hasAlert = ont.hasAlert(selBill, alertEvent);
			    	System.out.println("has alert for " + alertEvent + " = " + hasAlert);
			    	// Only a non-null alert becomes a row; its flags set the initial checkbox
			    	// states.
			    	final Alert alert = ont.getAlert(user, selBill, alertEvent);
			    	if (alert == null){
			    		continue;
			    	}
			    	System.out.println("alert:" + alert);
						    	
			    	final CheckBox onCB = new CheckBox();
			    	onCB.setImmediate(true);
			    	onCB.setValue(alert.isOn());
			    	onCB.setData(alert);
			    	onCB.setDescription(alertEvent);			    	
			    	String alertOption = alertEvent;
			    	
			    	final CheckBox emailCB = new CheckBox();
			    	emailCB.setData(alert);			    	
			    	emailCB.setImmediate(true);
			    	emailCB.setValue(alert.isEmail());
			    	final CheckBox textCB = new CheckBox();
			    	textCB.setData(alert);
			    	textCB.setImmediate(true);
			    	textCB.setValue(alert.isPhone());

					// Advocate choices are the full names of peer accounts, with the alert's
					// current recipient accounts preselected.
					ArrayList<String> options = new ArrayList<String>();
					ArrayList<String> selections = new ArrayList<String>();
					final ArrayList<Account> accounts = ont.getPeerAccounts(user);
					
					ArrayList<Account> recipientAccounts = ont.getRecipientAccountsForAlert(alert);					
					for (Account a:accounts){						
						options.add(a.getFullName());						
					}
					for (Account a:recipientAccounts){											
						selections.add(a.getFullName());						
					}
					
					final MultiSelectComboBox advocatesCB = new MultiSelectComboBox(options, "People", selections);	
					advocatesCB.setImmediate(true);
					advocatesCB.setData(alert);					
					advocatesCB.setWidth("90%");					
					
					// Compares each peer's stored recipient state with the new selection by full
					// name: a recipient no longer selected is removed, a newly selected one is
					// added, and one ValueChange is logged per changed account with the whole
					// recipient list as text.
					advocatesCB.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event){
							Alert selAlert = (Alert) advocatesCB.getData();							
							ArrayList<String> selectedRecipients = advocatesCB.getSelectedItems();
							
							for (Account acct:accounts){
								boolean alreadySelected = ont.isRecipientForAlert(acct, selAlert);
								if (alreadySelected && !selectedRecipients.contains(acct.getFullName())){
									
									String prevValue = ont.makeAccountListIntoString(alert.getAdvocateRecipients());
									String newValue = NHOntologyClientInterface.makeListIntoString(selectedRecipients);
									
									ont.removeAccountFromAlert(acct, selAlert);
									selAlert.removeRecipieent(acct);
									
									final ValueChange valueChange = new ValueChange();
									valueChange.setResourceName(ont.getResourceName(selAlert.getAlertResource()));
						    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("alerts")));
						    		valueChange.setEncrypted(false);
						    		valueChange.setPrevValue(prevValue);
						    		valueChange.setNewValue(newValue);
						    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
						    		valueChange.setTime(new Date());
						    		Bill bill = (Bill) getButton.getData();
						    		valueChange.setDescription("Advocate Recipients for Alert '" + alertEvent + "' for " + bill.getBillNum());
						    		ont.addValueChangeItem(valueChange);
									
								}
								if (!alreadySelected && selectedRecipients.contains(acct.getFullName())){
									
									String prevValue = ont.makeAccountListIntoString(alert.getAdvocateRecipients());
									String newValue = NHOntologyClientInterface.makeListIntoString(selectedRecipients);
									
									ont.addRecipientAccountToAlert(acct, selAlert);
									selAlert.addRecipient(acct);
									
									final ValueChange valueChange = new ValueChange();
									valueChange.setResourceName(ont.getResourceName(selAlert.getAlertResource()));
						    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("alerts")));
						    		valueChange.setEncrypted(false);
						    		valueChange.setPrevValue(prevValue);
						    		valueChange.setNewValue(newValue);
						    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
						    		valueChange.setTime(new Date());
						    		Bill bill = (Bill) getButton.getData();
						    		valueChange.setDescription("Advocate Recipients for Alert '" + alertEvent + "' for " + bill.getBillNum());
						    		ont.addValueChangeItem(valueChange);
								}
								
							}
							
							advocatesCB.setData(selAlert);
						}
					});
			    	
			    	// Client choices and selections use client abbreviations.
			    	options = new ArrayList<String>();
					selections = new ArrayList<String>();
					ArrayList<Client> clientAccounts = ont.getClients(user);
					ArrayList<Client> clientRecipientAccounts = ont.getClientRecipientsForAlert(alert.getAlertResource());
					for (Client a:clientAccounts){						
						options.add(a.getAbbrev());						
					}
					for (Client a:clientRecipientAccounts){											
						selections.add(a.getAbbrev());						
					}
			    	
			    	final MultiSelectComboBox clientsCB = new MultiSelectComboBox(options, "Clients", selections);
			    	clientsCB.setImmediate(true);
			    	clientsCB.setData(alert);					
			    	clientsCB.setWidth("90%");					
					
			    	// Same comparison as the advocates box, matching clients by abbreviation
			    	// against a fresh client list from ont.
			    	clientsCB.addListener(new Property.ValueChangeListener() {
						public void valueChange(Property.ValueChangeEvent event){
							Alert selAlert = (Alert) clientsCB.getData();							
							ArrayList<String> selectedRecipients = clientsCB.getSelectedItems();
							ArrayList<Client> clients = ont.getClients(user);
							for (Client client:clients){
								boolean alreadySelected = ont.isRecipientForAlert(client, selAlert);
								if (alreadySelected && !selectedRecipients.contains(client.getAbbrev())){
									
									String prevValue = ont.makeClientsListIntoString(alert.getClientRecipients());
									String newValue = NHOntologyClientInterface.makeListIntoString(selectedRecipients);
									
									ont.removeClientFromAlert(client, selAlert);
									selAlert.removeRecipieent(client);
									
									final ValueChange valueChange = new ValueChange();
									valueChange.setResourceName(ont.getResourceName(selAlert.getAlertResource()));
						    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("alerts")));
						    		valueChange.setEncrypted(false);
						    		valueChange.setPrevValue(prevValue);
						    		valueChange.setNewValue(newValue);
						    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
						    		valueChange.setTime(new Date());
						    		Bill bill = (Bill) getButton.getData();
						    		valueChange.setDescription("Client Recipients for Alert '" + alertEvent + "' for " + bill.getBillNum());
						    		ont.addValueChangeItem(valueChange);
									
								}
								if (!alreadySelected && selectedRecipients.contains(client.getAbbrev())){
									String prevValue = ont.makeClientsListIntoString(alert.getClientRecipients());
									String newValue = NHOntologyClientInterface.makeListIntoString(selectedRecipients);
									
									ont.addClientAccountToAlert(client, selAlert);
									selAlert.addRecipient(client);
									
									final ValueChange valueChange = new ValueChange();
									valueChange.setResourceName(ont.getResourceName(selAlert.getAlertResource()));
						    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("alerts")));
						    		valueChange.setEncrypted(false);
						    		valueChange.setPrevValue(prevValue);
						    		valueChange.setNewValue(newValue);
						    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
						    		valueChange.setTime(new Date());
						    		Bill bill = (Bill) getButton.getData();
						    		valueChange.setDescription("Client Recipients for Alert '" + alertEvent + "' for " + bill.getBillNum());
						    		ont.addValueChangeItem(valueChange);
								}
							}
							clientsCB.setData(selAlert);
						}
					});
			    	
					// The email, text and recipient widgets start enabled only when the alert is
					// on.
					if (!alert.isOn()){
	    				emailCB.setEnabled(false);
	    				textCB.setEnabled(false);
	    				advocatesCB.setEnabled(false);
	    				clientsCB.setEnabled(false);
	    			}else{
	    				emailCB.setEnabled(true);
	    				textCB.setEnabled(true);
	    				advocatesCB.setEnabled(true);
	    				clientsCB.setEnabled(true);
	    			}
			    	
			    	// Switching stores isOn, sets the row's widgets to match, ticks the email box
			    	// and stores shouldEmail with the same state as isOn. Switching off also
			    	// stores shouldText as false, calls removePropertyFromResource for the alerts
			    	// property and clears both selections. In both cases the change is logged, and
			    	// the current user is then added as a recipient and appended to the advocates
			    	// selection.
			    	onCB.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {
							CheckBox cb = (CheckBox)event.getButton();
							Alert selAlert = (Alert)cb.getData();
							System.out.println("sel alert = " + selAlert + "\t" + onCB.getData().toString());							
							
							ont.setDataPropertyValue(selAlert.getAlertResource(), "isOn", cb.booleanValue() + "");
							emailCB.setEnabled(cb.booleanValue());
							textCB.setEnabled(cb.booleanValue());
							advocatesCB.setEnabled(cb.booleanValue());
							clientsCB.setEnabled(cb.booleanValue());
							emailCB.setValue(true);							
							ont.setDataPropertyValue(selAlert.getAlertResource(), "shouldEmail", cb.booleanValue() + "");
							selAlert.setOn(cb.booleanValue());
							selAlert.setEmail(cb.booleanValue());
							cb.setData(selAlert);
							if (!cb.booleanValue()){
								ont.setDataPropertyValue(selAlert.getAlertResource(), "shouldText", false + "");
								ont.removePropertyFromResource(selAlert.getAlertResource(), "alerts");
								advocatesCB.setSelectedItems(new ArrayList<String>());
								clientsCB.setSelectedItems(new ArrayList<String>());
								advocatesCB.setEnabled(false);
								clientsCB.setEnabled(false);
								selAlert.setAdvocateRecipients(new ArrayList<Account>());								
								selAlert.setClientRecipients(new ArrayList<Client>());
								cb.setData(selAlert);
							}
							
							// The previous value is taken as the opposite of the new state.
							String prevValue = !onCB.booleanValue() + "";
							String newValue = cb.booleanValue() + "";
							
							final ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(selAlert.getAlertResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("isOn")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Activation of Alert '" + alertEvent + "' for " + bill.getBillNum());
				    		ont.addValueChangeItem(valueChange);	
				    		
				    		// This block runs for both states, after the log entry.
				    		ont.addRecipientAccountToAlert(user, selAlert);
				    		ont.addValueChange(selAlert.getAlertResource(), "alerts", false, selAlert.getAdvocateRecipients().toString(), "", Driver.getInstance().getCurrentUser(), "Add " +  user.getFullName() + " to " + selAlert.getEvent() + " alert for " + selBill.getBillNum(), false, false);
				    		selAlert.addRecipient(user);
				    		ArrayList<String> list = advocatesCB.getSelectedItems();
				    		list.add(user.getFullName());
				    		advocatesCB.setSelectedItems(list);
				    		advocatesCB.refresh();
						}					
						
					});
			    	
			    	// Stores shouldEmail, updates the Alert object and logs the change.
			    	emailCB.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {
							CheckBox cb = (CheckBox)event.getButton();
							Alert selAlert = (Alert)cb.getData();
							ont.setDataPropertyValue(selAlert.getAlertResource(), "shouldEmail", cb.booleanValue() + "");
							selAlert.setEmail(cb.booleanValue());
							cb.setData(selAlert);
							
							String prevValue = !emailCB.booleanValue() + "";
							String newValue = emailCB.booleanValue() + "";
							
							final ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(selAlert.getAlertResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("shouldEmail")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Send email for Alert '" + alertEvent + "' for " + bill.getBillNum());
				    		ont.addValueChangeItem(valueChange);	
						}
					});	
			    	
			    	// Stores shouldText, updates the Alert's phone flag and logs the change.
			    	textCB.addListener(new Button.ClickListener(){
						public void buttonClick(Button.ClickEvent event) {
							CheckBox cb = (CheckBox)event.getButton();
							Alert selAlert = (Alert)cb.getData();
							ont.setDataPropertyValue(selAlert.getAlertResource(), "shouldText", cb.booleanValue() + "");
							selAlert.setPhone(cb.booleanValue());
							cb.setData(selAlert);

							String prevValue = !textCB.booleanValue() + "";
							String newValue = textCB.booleanValue() + "";
							
							final ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ont.getResourceName(selAlert.getAlertResource()));
				    		valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("shouldText")));
				    		valueChange.setEncrypted(false);
				    		valueChange.setPrevValue(prevValue);
				    		valueChange.setNewValue(newValue);
				    		valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				    		valueChange.setTime(new Date());
				    		Bill bill = (Bill) getButton.getData();
				    		valueChange.setDescription("Send text for Alert '" + alertEvent + "' for " + bill.getBillNum());
				    		ont.addValueChangeItem(valueChange);								
						}
					});
			    	
			    	// The row has six cells with client recipients and five without, matching the
			    	// columns chosen when the table was built.
			    	if (clientAlerts){
			    		alertsTable.addItem(new Object[]{onCB, alertOption ,emailCB, textCB, advocatesCB, clientsCB}, index++);
			    	}else{
			    		alertsTable.addItem(new Object[]{onCB, alertOption ,emailCB, textCB, advocatesCB}, index++);
			    	}
			    	
					System.out.println("adding " + onCB + alertOption + emailCB + textCB + advocatesCB);
				}
				alertsTable.refreshRowCache();
								
				// The notes dropdown is rebuilt for this bill's interested clients, and the bill
				// is attached as its data.
				refreshNotesCB(bill);
				notesCB.setData(bill);
				
				System.out.println("loaded bill data in:" + (System.currentTimeMillis() - firstStart));
			}
		});

		// With a current bill set elsewhere in the application, its number is entered and Get Info
		// clicked, in the session preselected above.
		if (Driver.currentBill != null){
			billNumTF.setValue(Driver.currentBill.getBillNum());
			getButton.click();
			enableItems();
		}
					
		mainLayout.setSizeFull();
		addComponent(mainLayout);
		
		// makeReadOnly runs after that lookup; outside test mode disableItems then runs last, so
		// the tracking column ends disabled even when the lookup above enabled it.
		makeReadOnly(shouldLock());
		if (!Driver.testMode){
			disableItems();
		}
		
		System.out.println("refresh bill info in:" + (System.currentTimeMillis() - start));
	}

    /**
     * Shows the given bill: builds the panel first if refresh() has not run, then enters the bill
     * number and clicks Get Info, which reads the number field and the session box, and finally
     * enables the tracking column.
     */
    public void loadBill(Bill bill) {
        // build the panel first if it has not been shown yet
        if (billNumTF == null) {
            refresh();
        }
        // The Get Info handler sets reload again from its own conditions.
        reload = false;
        billNumTF.setValue(bill.getBillNum());
        getButton.click();
        enableItems();
    }

    /**
     * Fills the files table from ont with download, name, note and delete cells, using consecutive
     * integer row ids. Download opens the Document's own file; delete removes the file from disk
     * and from the bill, logs a delete entry and rebuilds the table through refreshFilesTable.
     * Note edits are stored encrypted and logged.
     */
    protected void refreshFilesTableOld(Bill bill) {
        filesTable.removeAllItems();
        int index = 0;
        ArrayList<Document> docs = ont.getBillFiles(Driver.getInstance().getCurrentUser(), bill);

        // Each Download button opens the Document's file directly; this variant builds no path
        // from Driver.dbDirectory.
        for (Document doc : docs) {
            Button downloadButton = new Button("Download");
            downloadButton.setStyleName("link");
            downloadButton.setData(doc);
            downloadButton.addListener(new Button.ClickListener() {
                public void buttonClick(Button.ClickEvent event) {
                    Button button = event.getButton();
                    Document d = (Document) button.getData();
                    System.out.println("download " + d.getPath());
                    FileDownloadResource fdr = new FileDownloadResource(d.getFile(), Driver.getInstance());
                    getWindow().open(fdr, "_blank");
                }
            });

            String name = doc.getName();

            Button deleteButton = new Button("Delete");
            deleteButton.setStyleName("link");
            deleteButton.setData(doc);
            deleteButton.addListener(new Button.ClickListener() {
                public void buttonClick(Button.ClickEvent event) {
                    Button button = event.getButton();
                    Document d = (Document) button.getData();
                    System.out.println("delete " + d.getPath());
                    File file = d.getFile();
                    file.delete();

                    ont.removeFileFromBill(Driver.getInstance().getCurrentUser(), bill, d);

                    ValueChange valueChange = new ValueChange();
                    valueChange.setResourceName(ont.getResourceName(d.getFileResource()));
                    valueChange.setDelete(true);
                    valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
                    valueChange.setTime(new Date());
                    valueChange.setDescription("Delete Bill Document '" + file.getName() + "' from " + bill.getBillNum());
                    ont.addValueChangeItem(valueChange);


                    refreshFilesTable(bill);
                }
            });

            final TextArea ta = new TextArea();
            ta.setSizeFull();
            ta.setImmediate(true);
            ta.setValue(AES.decrypt(doc.getNote()));
            ta.setData(doc);
            ta.addListener(new Property.ValueChangeListener() {
                public void valueChange(Property.ValueChangeEvent event) {
                    String note = ta.getValue().toString();
                    Document d = (Document) ta.getData();
                    note = AES.encrypt(note);

                    String prevValue = d.getNote();
                    String newValue = note;

                    ont.setDataPropertyValue(d.getFileResource(),
                            "hasDocumentNote", note);

                    ValueChange valueChange = new ValueChange();
                    valueChange.setResourceName(ont.getResourceName(d.getFileResource()));
                    valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasDocumentNote")));
                    valueChange.setEncrypted(true);
                    valueChange.setPrevValue(prevValue);
                    valueChange.setNewValue(newValue);
                    valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
                    valueChange.setTime(new Date());
                    valueChange.setDescription(bill.getBillNum() + " Document '" + d.getName() + "' note ");
                    ont.addValueChangeItem(valueChange);
                }
            });

            filesTable.addItem(new Object[]{downloadButton, name, ta, deleteButton}, index++);
        }
        // At most five rows of height, one more than the file count when fewer.
        filesTable.setPageLength(Math.min(5, docs.size() + 1));
    }

	/**
	 * Rebuilds the files table for the bill. Each file's path is Driver.dbDirectory, a slash and
	 * the Document's relative path; for example "docs/a.pdf" under a directory "db" gives
	 * "db/docs/a.pdf". Download opens that file in a new main-window tab; delete makes it
	 * writable, deletes it, removes it from the bill and rebuilds the table; note edits are stored
	 * encrypted without a log entry.
	 */
	protected void refreshFilesTable(final Bill bill){
		filesTable.removeAllItems();
		int index = 0;
		ArrayList<Document> docs = ont.getBillFiles(Driver.getInstance().getCurrentUser(), bill);
		for(Document doc : docs){
			Button downloadButton = new Button("Download");
			downloadButton.setStyleName("link");
			downloadButton.setData(doc);
			downloadButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					Button button = event.getButton();
					Document d = (Document) button.getData();
					String path = Driver.dbDirectory + "/" + d.getPath();
					System.out.println("download " + path);
					FileDownloadResource fdr = new FileDownloadResource(new File(path), getApplication());
					Driver.getInstance().getMainWindow().open(fdr, "_blank");
				}
			});
			String name = doc.getName();
			Button deleteButton = new Button("Delete");
			deleteButton.setStyleName("link");
			deleteButton.setData(doc);
			deleteButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					Button button = event.getButton();
					Document d = (Document) button.getData();
					String path = Driver.dbDirectory + "/" + d.getPath();
					System.out.println("delete " + path);
					File file = new File(path);
					// setWritable(true, false) grants write permission to everyone, not just the
					// owner, before the delete.
					file.setWritable(true, false);
					System.out.println(file.canWrite());
					file.delete();
					ont.removeFileFromBill(Driver.getInstance().getCurrentUser(), bill, d);
					refreshFilesTable(bill);
				}
			});
			final TextArea ta = new TextArea();
			ta.setSizeFull();
			ta.setImmediate(true);
			ta.setValue(AES.decrypt(doc.getNote()));
			ta.setData(doc);
			// Only the store is updated; the Document object keeps its earlier note.
			ta.addListener(new Property.ValueChangeListener(){
				public void valueChange(Property.ValueChangeEvent event) {
					String note = ta.getValue().toString();
					Document d = (Document)ta.getData();
					ont.setDataPropertyValue(d.getFileResource(), "hasDocumentNote", AES.encrypt(note));
				}
			});
			// Rows are keyed by file name, so a second file with the same name does not get its
			// own row.
			filesTable.addItem(new Object[] {downloadButton, name, ta, deleteButton}, name);
		}
		// Up to five rows, one more than the file count when fewer.
		filesTable.setPageLength(Math.min(5, docs.size()+1));
	}

	/**
	 * Rebuilds the categories table with one checkbox per category option; a tick adds the bill to
	 * the category and an untick removes it, with no log entry.
	 */
	protected void refreshCategoriesTable(final Bill bill){
		categoriesTable.removeAllItems();
		HashMap<Category, ArrayList<Client>> map = ont.getCategoryClientsMap(bill);
		ArrayList<Category> catOptions = ont.getCategoryOptionsForBillWithQuery(bill);
		// Without the clients tab, the options are replaced by all of the admin user's categories.
		if(!Driver.showClientsTab)
			catOptions = ont.getCategories(ont.getUser("admin"));
		// A category starts ticked when its name appears among the bill's category names.
		ArrayList<String> billCats = ont.getBillCategories(bill);
		for(Category cat: catOptions){
			boolean inCat = billCats.contains(cat.getName());
			String catText = cat.getName();
			// With the clients tab, each label lists the abbreviations of the category's clients
			// in parentheses. Example: clients AB and CD give "Health (AB, CD, ", cut at the last
			// comma to "Health (AB, CD" and closed to "Health (AB, CD)"; no clients give "Health
			// ()".
			if(Driver.showClientsTab){
			catText += " (";
			ArrayList<Client> catClients = map.get(cat);
			for(Client client: catClients)
				catText += client.getAbbrev()+", ";
			// strip the trailing separator after the last client
			if(!catClients.isEmpty())
				catText = catText.substring(0, catText.lastIndexOf(","));
			catText += ")";
			}
			// Each checkbox carries its Category, so the listener needs no lookup.
			SortableCheckBox cb = new SortableCheckBox();
			cb.setImmediate(true);
			cb.setData(cat);
			cb.setValue(inCat);
			cb.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					Category cat = (Category) event.getButton().getData();
					if (event.getButton().booleanValue()){
						ont.addBillToCategory(bill, cat);
					}
					else {
						ont.removeBillFromCategory(bill, cat);
					}

				}
			});
			// Rows are keyed by label text.
			categoriesTable.addItem(new Object[] {cb, catText}, catText);
		}
		categoriesTable.setPageLength(Math.min(10, catOptions.size()+1));
		// The cache rate is rows per page by integer division; for example 30 categories with a
		// page length of 10 give 3.
		categoriesTable.setCacheRate(categoriesTable.size()/categoriesTable.getPageLength());
		categoriesTable.refreshRowCache();
	}

    /**
     * Builds checkbox-to-label pairs for the categories of those given clients that are interested
     * in the bill. Categories are gathered by name with the abbreviations of the clients that have
     * them; the key list is sorted and the return table cleared and refilled after each client, so
     * the result reflects all clients processed. Each checkbox starts ticked when the bill is in
     * that category and, on click, adds or removes the bill and logs the change.
     */
    protected Hashtable<CategoryCheckBox, String> getCategoriesTable(final Bill bill, ArrayList<Client> clients) {
        Account user = Driver.getInstance().getCurrentUser();

        Hashtable<String, ArrayList> catTable = new Hashtable<String, ArrayList>();
        Hashtable<CategoryCheckBox, String> returnTable = new Hashtable<CategoryCheckBox, String>();
        for (Client client : clients) {
            if (ont.hasInterestedClient(bill, client)) {
                ArrayList<Category> cats = ont.getClientCategories(user, client);
                Collections.sort(cats);
                for (Category cat : cats) {
                    // A client's abbreviation is added to a category's list only once, even if the
                    // client's categories repeat.
                    if (catTable.containsKey(cat.getName())) {
                        ArrayList<String> clientsWithCat = (ArrayList<String>) catTable.get(cat.getName());
                        if (!clientsWithCat.contains(client.getAbbrev())) {
                            clientsWithCat.add(client.getAbbrev());
                        }
                    } else {
                        ArrayList<String> clientsWithCat = new ArrayList<String>();
                        clientsWithCat.add(client.getAbbrev());
                        catTable.put(cat.getName(), clientsWithCat);
                    }
                }
            }
            // This block sits inside the client loop, so the table is rebuilt after every client.
            ArrayList<String> keys = new ArrayList<String>(catTable.keySet());

            System.out.println("unsorted keys:" + keys);

            Collections.sort(keys);

            System.out.println("keys:" + keys);

            int index = 0;

            returnTable.clear();

            for (String key : keys) {
                System.out.println("key:" + key);
                CategoryCheckBox cb = new CategoryCheckBox();
                // Each checkbox carries its Category and uses the category name as its
                // description, which the listener reads to fetch the category again.
                cb.setData(ont.getCategory(user, key));
                cb.setImmediate(true);
                cb.setDescription(key);
                cb.setValue(ont.hasBillInCategory(bill, ont.getCategory(user, key)));
                cb.addListener(new Button.ClickListener() {
                    public void buttonClick(Button.ClickEvent event) {
                        String catName = event.getButton().getDescription();
                        Category cat = ont.getCategory(user, catName);
                        // The previous value is taken as the opposite of the new state.
                        String prevValue = "" + !cb.booleanValue();
                        String newValue = "" + cb.booleanValue();

                        if (event.getButton().booleanValue()) {
                            ont.addBillToCategory(bill, cat);
                        } else {
                            ont.removeBillFromCategory(bill, cat);
                        }

                        ValueChange valueChange = new ValueChange();
                        valueChange.setResourceName(ont.getResourceName(cat.getCatResource()));
                        valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("categorizes")));
                        valueChange.setEncrypted(false);
                        valueChange.setPrevValue(prevValue);
                        valueChange.setNewValue(newValue);
                        valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
                        valueChange.setTime(new Date());
                        valueChange.setDescription("Categorization of " + bill.getBillNum() + " in Category '" + cat.getName() + "'");
                        ont.addValueChangeItem(valueChange);
                    }
                });
                String catText = key;
                // Abbreviations are appended only when more than one client was passed in. Each
                // list has at least one entry, so dropping the last two characters removes a
                // trailing ", ". Example: sorted ["AB", "CD"] for "Tax" gives "Tax (AB, CD)".
                if (clients.size() > 1) {
                    ArrayList<String> clientsWithCat = (ArrayList<String>) catTable.get(key);
                    Collections.sort(clientsWithCat);
                    catText += " (";
                    for (String clientName : clientsWithCat) {
                        catText += clientName + ", ";
                    }
                    catText = catText.substring(0, catText.length() - 2);
                    catText += ")";
                }

                System.out.println("putting in return table:" + cb.getData().toString());

                returnTable.put(cb, catText);
            }
        }
        return returnTable;
    }

    /**
     * Rebuilds the note field choices: "Bill Note", the internal note when the clients tab is
     * hidden, "Process Note", optional analysis and chamber notes, and with the clients tab one
     * "<client name> Note" per interested client that also belongs to the current user.
     */
    private void refreshNotesCB(Bill bill) {
        notesCB.removeAllItems();

        notesCB.addItem("Bill Note");
        // The internal-note entry is offered only without the clients tab.
        if (!Driver.showClientsTab) notesCB.addItem(Driver.internalNoteHeader + " Note");


        notesCB.addItem("Process Note");
        if (Driver.analysisNotes) {
            notesCB.addItem("Bill Analysis");
            notesCB.addItem("Amendment Analysis");
        }
        if (Driver.chamberExtraNotes) {
            notesCB.addItem("History Note");
            notesCB.addItem("Position Summary");
        }

        // Client note entries need a bill; the lookup calls this with the found bill after each
        // successful lookup.
        if (Driver.showClientsTab && bill != null) {
            ArrayList<Client> interestedClients = ont.getClientsInterestedInBill(Driver.getInstance().getCurrentUser(), bill);
            ArrayList<Client> userClients = ont.getClients(Driver.getInstance().getCurrentUser());
            for (Client client : interestedClients) {
                if (userClients.contains(client)) {
                    notesCB.addItem(client.getName() + " Note");
                }
            }
        }
    }

	/**
	 * Sorts the list in place and joins its trimmed entries with ", ". Example: ["b ", "a"] gives
	 * "a, b"; an empty list gives "".
	 */
	protected String formatStringArray(ArrayList<String> strings){
		Collections.sort(strings);
		String text = "";
		for(String string: strings)
			text += string.trim()+ ", ";
		if(text.length()>2)
			text = text.substring(0, text.length()-2);
		return text;
	}
	
	
	/**
	 * Disables each direct child of the tracking column and the Save button; the lookup calls this
	 * when no bill is found.
	 */
	protected void disableItems() {
		Iterator<Component> iterator = customInfoLayout.getComponentIterator();
		while(iterator.hasNext()){
			Component item = iterator.next();
			item.setEnabled(false);
		}
		saveButton.setEnabled(false);
	}


	/**
	 * Enables the same children and the Save button, even when no note field is selected.
	 */
	protected void enableItems() {
		Iterator<Component> iterator = customInfoLayout.getComponentIterator();
		while(iterator.hasNext()){
			Component item = iterator.next();
			item.setEnabled(true);
		}
		saveButton.setEnabled(true);
	}
}
