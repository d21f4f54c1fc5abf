/*
 * Builds a Vaadin window for editing one bill's notes, with each note in a CKEditor rich-text
 * field. Every editor is filled from the shared noteMap, keyed first by bill and then by note
 * name. Each editor gets a value-change listener that trims a leading paragraph tag and writes the
 * text to the ontology through setFieldValue. The listener also logs a ValueChange audit entry
 * with AES-encrypted old and new text and the current user from Driver. Static Driver flags and
 * the group name decide which editors are added, and closing the window asks the owning BillsView
 * to refresh and reselect the bill.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Date;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;
import org.vaadin.openesignforms.ckeditor.CKEditorConfig;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

import util.AES;
import util.Bill;
import util.Client;
import util.ValueChange;

public class NotesEditorWindow extends Window {
	private Client client;
	private NHOntologyClientInterface ont;
	private HeaderPanel topPanel;
	private Panel mainPanel;
	private Bill bill;
	private BillsView billsViewPanel;
	private String noteName;
	/**
	 * Outer key is the bill and inner key is the note name, such as "Bill Note", "Process Note" or
	 * a client name plus " Note". Each listener reads the previous text for its audit entry from
	 * here.
	 */
	private HashMap<Bill,HashMap<String,String>> noteMap;
	
	/**
	 * init runs inside the constructor, so every component and listener exists once construction
	 * returns; inBill must be non-null because init reads its bill number at once.
	 */
	public NotesEditorWindow(NHOntologyClientInterface inOnt, Client inClient, Bill inBill, BillsView inBillsViewPanel, HashMap<Bill,HashMap<String, String>> inNotes) {
		ont = inOnt;
		client = inClient;
		bill = inBill;
		billsViewPanel = inBillsViewPanel;
		noteMap = inNotes;
		init();
	}

	/**
	 * Each editor follows the same steps: load its text from noteMap, attach the ontology field
	 * resource as data, add a listener, size it, then add it to the layout if the Driver settings
	 * allow. The layout can receive at most five notes.
	 */
	public void init() {
		setCaption(bill.getBillNum() + " Notes Editor");
		
		// CKEditor Set-up
		CKEditorConfig config = new CKEditorConfig();
		// This one config object is passed to every editor below, so a change here affects all of
		// them. Enabling the VaadinSave plugin puts a save button on the single custom toolbar
		// line.
		config.useCompactTags();
		config.setWidth("100%");
		config.disableElementsPath();
		config.setResizeEnabled(false);
		config.setToolbarCanCollapse(false);
		config.enableVaadinSavePlugin();
		config.addToRemovePlugins("elementspath");
		config.addCustomToolbarLine("{ name: 'styles', items : ['PasteFromWord','VaadinSave','NumberedList','BulletedList','Outdent','Indent','-','Bold','Italic','Strike','Underline','-','Undo','Redo'] }");
		
		// OVERALL LAYOUT
		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(true);
		
		// Bill Note Text Area
		int noteHeight = 400;
		System.currentTimeMillis();
		// The wrapper takes the CKEditor field through setTA further down.
		NoteTextArea billNoteNTA = new NoteTextArea(ont, "Bill Note");
		billNoteNTA.setSizeFull();
		billNoteNTA.setHeight(noteHeight);
		
		CKEditorTextField billNoteTA = new CKEditorTextField(config);
		billNoteTA.setHeight(noteHeight);
		billNoteTA.setImmediate(true);
		// The text falls back to "" when the bill has no map entry or no "Bill Note" key, so
		// setValue never receives null.
		String value = "";
		if (noteMap.get(bill) != null)
			value = noteMap.get(bill).get("Bill Note");
		if (value == null)
			value = "";
		billNoteTA.setValue(value);
		billNoteTA.setReadOnly(false);
		billNoteTA.setHeight(noteHeight);
		billNoteTA.setData(ont.getCustomFieldResource(bill, "Bill Note"));
		billNoteTA.commit();
		System.out.println("bill note value = " + value + "\n" + billNoteTA.getValue());
		
		billNoteTA.setSizeFull();
		billNoteTA.setHeight(noteHeight);
		
		// Immediate mode means each change sent from the browser fires this handler. The previous
		// text is taken from noteMap, and only the first three characters are cut when they are
		// "<p>". For example, "<p>Vote yes</p>" is stored as "Vote yes</p>".
		billNoteTA.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String prevValue = "";
				if (noteMap.get(bill) != null)
					prevValue = noteMap.get(bill).get("Bill Note");
				String newValue = billNoteTA.getValue().toString();
				if (newValue.startsWith("<p>"))
					newValue = newValue.substring(3);
				ont.setFieldValue(bill, "Bill Note", newValue);
				System.out.println("setting bill note for " + bill.getBillNum() + " to " + billNoteTA.getValue().toString());

				// The audit entry names the field resource and the hasFieldValue property through
				// ont.getResourceName. Both values pass through AES.encrypt and the entry is
				// marked encrypted. The changer is the current user's account from the Driver
				// singleton.
				Resource fieldResource = ont.getCustomFieldResource(bill, "Bill Note");
				ValueChange valueChange = new ValueChange();
				valueChange.setResourceName(ont.getResourceName(fieldResource));
				valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
				valueChange.setEncrypted(true);
				valueChange.setPrevValue(AES.encrypt(prevValue));
				valueChange.setNewValue(AES.encrypt(newValue));
				valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				valueChange.setTime(new Date());
				valueChange.setDescription(bill.getBillNum() + " " + Driver.billNoteColumnTitle);
				ont.addValueChangeItem(valueChange);
			}
		});
		
		// Setting 200 here replaces the earlier 400. The pixel-string heights set next are the
		// last ones applied, so both bill-note components end at 200px.
		noteHeight = 200;
		// Add the text area to the window
		billNoteNTA.setTA(billNoteTA);
		billNoteTA.setCaption(Driver.billNoteColumnTitle);
		billNoteTA.setHeight(noteHeight+"px");
		billNoteNTA.setHeight(noteHeight+"px");
		System.out.println("bill note info:" + billNoteTA.getWidth() + "\t" + billNoteTA.getHeight());
		
		// The bill-note editor is built and listening in every case but is shown only when the
		// group is not "HJM".
		if (!Driver.groupName.equals("HJM"))
			layout.addComponent(billNoteNTA);
		
		// Client note text area
		NoteTextArea clientNoteNTA = null;
		if (client != null) {
			CKEditorTextField clientNoteTA = new CKEditorTextField(config);
			// The caption uses the client name when Driver.showClientsTab is set and
			// Driver.internalNoteHeader otherwise. noteName is then reset to the client name, so
			// the map key, description and ontology field follow the client while only the caption
			// varies.
			noteName = "";
			if (Driver.showClientsTab)
				noteName = client.getName() + " Note";
			else
				noteName = Driver.internalNoteHeader + " Note";
			clientNoteTA.setCaption(noteName);
			if (client != null) {
				noteName = client.getName() + " Note";
				clientNoteNTA = new NoteTextArea(ont, noteName);
				clientNoteNTA.setSizeFull();
				clientNoteNTA.setHeight(noteHeight);
				
				clientNoteTA.setImmediate(true);
				clientNoteTA.setDescription(noteName);
				value = "";
				if (noteMap.get(bill) != null)
					value = noteMap.get(bill).get(noteName);
				clientNoteTA.setValue(value);
				clientNoteTA.setReadOnly(false);
				clientNoteTA.commit();
				clientNoteTA.setData(ont.getCustomFieldResource(bill, noteName));
				System.out.println("bill client value = " + clientNoteTA.getValue() + "\n" + clientNoteTA.getValue());
				
				clientNoteTA.setSizeFull();
				clientNoteTA.setHeight(noteHeight);
				
				// setFieldValue, prevValue and the audit text all use the description, which is
				// always the client name. This handler reads it into a local noteName.
				clientNoteTA.addListener(new Property.ValueChangeListener() {
					public void valueChange(Property.ValueChangeEvent event) {
						String noteName = clientNoteTA.getDescription();
						String prevValue = "";
						if (noteMap.get(bill) != null)
							prevValue = noteMap.get(bill).get(noteName);
						String newValue = clientNoteTA.getValue().toString();
						if (newValue.startsWith("<p>"))
							newValue = newValue.substring(3);
						ont.setFieldValue(bill, clientNoteTA.getDescription(), newValue);
						System.out.println("setting client note to " + newValue + "\t" + noteName);

						Resource fieldResource = ont.getCustomFieldResource(bill, noteName);
						ValueChange valueChange = new ValueChange();
						valueChange.setResourceName(ont.getResourceName(fieldResource));
						valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
						valueChange.setEncrypted(true);
						valueChange.setPrevValue(AES.encrypt(prevValue));
						valueChange.setNewValue(AES.encrypt(newValue));
						valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
						valueChange.setTime(new Date());
						valueChange.setDescription(bill.getBillNum() + " " + noteName);
						ont.addValueChangeItem(valueChange);

					}
				});
			} else {
				clientNoteTA.setEnabled(false);
			}
			
			noteHeight = 200;
			if (clientNoteNTA != null) {
				clientNoteNTA.setTA(clientNoteTA);
				clientNoteTA.setHeight(noteHeight+"px");
				clientNoteNTA.setHeight(noteHeight+"px");
			}
			// The client note is left out of the layout for the groups "MSEA" and "MHA".
			if (!Driver.groupName.equals("MSEA") && !Driver.groupName.equals("MHA"))
				layout.addComponent(clientNoteNTA);
		}

		// The process note is always built, and noteHeight is still 200 at this point.
		NoteTextArea processNoteNTA = new NoteTextArea(ont, "Process Note");
		processNoteNTA.setCaption("Process Note");
		processNoteNTA.setSizeFull();
		processNoteNTA.setHeight(noteHeight);
		
		CKEditorTextField processNoteTA = new CKEditorTextField(config);
		noteName = "Process Note";
		processNoteTA.setCaption(noteName);
		processNoteTA.setData(ont.getCustomFieldResource(bill, "Process Note"));
		processNoteTA.setImmediate(true);
		processNoteTA.setDescription(noteName);
		value = "";
		if (noteMap.get(bill) != null)
			value = noteMap.get(bill).get(noteName);
		processNoteTA.setValue(value);
		processNoteTA.setReadOnly(false);
		processNoteTA.commit();
		System.out.println("bill process note value = " + processNoteTA.getValue() + "\n" + processNoteTA.getValue());
		
		processNoteTA.setSizeFull();
		processNoteTA.setWidth("100%");
		
		processNoteTA.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String prevValue = "";
				if (noteMap.get(bill) != null)
					prevValue = noteMap.get(bill).get("Process Note");
				String newValue = processNoteTA.getValue().toString();
				if (newValue.startsWith("<p>"))
					newValue = newValue.substring(3);
				// The description is "Process Note", so the write goes to the same field that the
				// previous text and the audit resource come from.
				ont.setFieldValue(bill, processNoteTA.getDescription(), newValue);
				System.out.println("setting process note to " + processNoteTA.getValue().toString());

				Resource fieldResource = ont.getCustomFieldResource(bill, "Process Note");
				ValueChange valueChange = new ValueChange();
				valueChange.setResourceName(ont.getResourceName(fieldResource));
				valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
				valueChange.setEncrypted(true);
				valueChange.setPrevValue(AES.encrypt(prevValue));
				valueChange.setNewValue(AES.encrypt(newValue));
				valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				valueChange.setTime(new Date());
				valueChange.setDescription(bill.getBillNum() + " " + "Process Note");
				ont.addValueChangeItem(valueChange);
			}
		});
		
		noteHeight = 200;
		processNoteNTA.setTA(processNoteTA);
		processNoteTA.setHeight(noteHeight+"px");
		processNoteNTA.setHeight(noteHeight+"px");
		processNoteTA.setCaption("Process Note");
		
		// The process note is shown only when analysis notes are off and the group is neither
		// "MHA" nor "HJM". In that case the CKEditor field itself, not its wrapper, goes into the
		// layout.
		if (!Driver.analysisNotes && !Driver.groupName.equals("MHA") && !Driver.groupName.equals("HJM"))
			layout.addComponent(processNoteTA);

		// Bill Analysis Note Text Area
		NoteTextArea customNote1NTA = null;
		NoteTextArea customNote2NTA = null;
		System.out.println("Include Notes:\t" + Driver.analysisNotes + "\t" + Driver.chamberExtraNotes);
		// Two flags choose the labels: analysisNotes gives "Bill Analysis" and "Amendment
		// Analysis", and chamberExtraNotes gives "History Note" and "Position Summary".
		// chamberExtraNotes is checked second, so it wins when both flags are true. When neither
		// flag is set, the wrappers stay null and the two editors are built but never added.
		if (Driver.analysisNotes)
			customNote1NTA = new NoteTextArea(ont, "Bill Analysis");
		if (Driver.chamberExtraNotes)
			customNote1NTA = new NoteTextArea(ont, "History Note");

		CKEditorTextField billAnalysisNoteTA = new CKEditorTextField(config);
		noteName = "";
		if (Driver.analysisNotes)
			noteName = "Bill Analysis";
		if (Driver.chamberExtraNotes)
			noteName = "History Note";
		noteHeight = 200;
		billAnalysisNoteTA.setData(ont.getCustomFieldResource(bill, noteName));
		billAnalysisNoteTA.setImmediate(true);
		billAnalysisNoteTA.setDescription(noteName);
		value = "";
		if (noteMap.get(bill) != null)
			value = noteMap.get(bill).get(noteName);
		billAnalysisNoteTA.setValue(value);
		billAnalysisNoteTA.setReadOnly(false);
		billAnalysisNoteTA.commit();
		System.out.println(noteName + " note value = " + billAnalysisNoteTA.getValue());
		billAnalysisNoteTA.setWidth("100%");
		
		billAnalysisNoteTA.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				// The name is worked out again from the Driver flags at change time instead of
				// reading the noteName field. That field is reassigned for each later note, so by
				// the time the listener fires it holds the last note's name. This result matches
				// the description set during init, which setFieldValue uses.
				String noteName = "";
				if (Driver.analysisNotes)
					noteName = "Bill Analysis";
				if (Driver.chamberExtraNotes)
					noteName = "History Note";
				String prevValue = "";
				if (noteMap.get(bill) != null)
					prevValue = noteMap.get(bill).get(noteName);
				String newValue = billAnalysisNoteTA.getValue().toString();
				if (newValue.startsWith("<p>"))
					newValue = newValue.substring(3);
				ont.setFieldValue(bill, billAnalysisNoteTA.getDescription(), newValue);
				System.out.println("setting "+noteName+" note to " + billAnalysisNoteTA.getValue().toString());

				Resource fieldResource = ont.getCustomFieldResource(bill, noteName);
				ValueChange valueChange = new ValueChange();
				valueChange.setResourceName(ont.getResourceName(fieldResource));
				valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
				valueChange.setEncrypted(true);
				valueChange.setPrevValue(AES.encrypt(prevValue));
				valueChange.setNewValue(AES.encrypt(newValue));
				valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				valueChange.setTime(new Date());
				valueChange.setDescription(bill.getBillNum() + " " + noteName);
				ont.addValueChangeItem(valueChange);
			}
		});
		// The editor is added only when one of the two flags created a wrapper. The bare editor
		// goes into the layout after the wrapper receives it through setTA.
		if (customNote1NTA != null) {
			customNote1NTA.setTA(billAnalysisNoteTA);
			billAnalysisNoteTA.setHeight(noteHeight+"px");
			customNote1NTA.setHeight(noteHeight+"px");
			customNote1NTA.setWidth("100%");
			billAnalysisNoteTA.setCaption(noteName);
			layout.addComponent(billAnalysisNoteTA);
		}

		// Amendment Analysis Note Text Area
		if (Driver.analysisNotes)
			customNote2NTA = new NoteTextArea(ont, "Amendment Analysis");
		if (Driver.chamberExtraNotes)
			customNote2NTA = new NoteTextArea(ont, "Position Summary");
		// This second custom note repeats the flag-based name selection above with the amendment
		// and position labels.
		CKEditorTextField amendAnalysisNoteTA = new CKEditorTextField(config);
		noteName = "";
		if (Driver.analysisNotes)
			noteName = "Amendment Analysis";
		if (Driver.chamberExtraNotes)
			noteName = "Position Summary";
		amendAnalysisNoteTA.setData(ont.getCustomFieldResource(bill, noteName));
		amendAnalysisNoteTA.setImmediate(true);
		amendAnalysisNoteTA.setDescription(noteName);
		value = "";
		if (noteMap.get(bill) != null)
			value = noteMap.get(bill).get(noteName);
		amendAnalysisNoteTA.setValue(value);
		amendAnalysisNoteTA.setReadOnly(false);
		amendAnalysisNoteTA.commit();
		System.out.println(noteName + " note value = " + amendAnalysisNoteTA.getValue());
		amendAnalysisNoteTA.setWidth("100%");
		amendAnalysisNoteTA.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				// As in the analysis handler, the name comes from the flags and not from the
				// reused noteName field, which by now holds this note's name only until init ends.
				String noteName = "";
				if (Driver.analysisNotes)
					noteName = "Amendment Analysis";
				if (Driver.chamberExtraNotes)
					noteName = "Position Summary";
				String prevValue = "";
				if (noteMap.get(bill) != null)
					prevValue = noteMap.get(bill).get(noteName);
				String newValue = amendAnalysisNoteTA.getValue().toString();
				if (newValue.startsWith("<p>"))
					newValue = newValue.substring(3);
				ont.setFieldValue(bill, amendAnalysisNoteTA.getDescription(), newValue);
				System.out.println("setting " + amendAnalysisNoteTA.getDescription() + " note to " + newValue);

				Resource fieldResource = ont.getCustomFieldResource(bill, noteName);
				ValueChange valueChange = new ValueChange();
				valueChange.setResourceName(ont.getResourceName(fieldResource));
				valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
				valueChange.setEncrypted(true);
				valueChange.setPrevValue(AES.encrypt(prevValue));
				valueChange.setNewValue(AES.encrypt(newValue));
				valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				valueChange.setTime(new Date());
				valueChange.setDescription(bill.getBillNum() + " " + noteName);
				ont.addValueChangeItem(valueChange);
			}
		});
		// This follows the same rule as the first custom note: the editor appears only when a
		// wrapper exists, so only when analysisNotes or chamberExtraNotes is set.
		if (customNote2NTA != null) {
			customNote2NTA.setTA(amendAnalysisNoteTA);
			amendAnalysisNoteTA.setHeight(noteHeight+"px");
			customNote2NTA.setHeight(noteHeight+"px");
			customNote2NTA.setWidth("100%");
			amendAnalysisNoteTA.setCaption(noteName);
			layout.addComponent(amendAnalysisNoteTA);
		}

		// The window has a fixed size of 800 by 600 pixels, and the single vertical layout holds
		// every note that was added.
		setWidth("800px");
		setHeight("600px");
		addComponent(layout);
		setImmediate(true);
		// On close, the bill is recorded for reselection, BillsView is flagged to refresh, and its
		// refresher interval is set to 250 so the list picks up the edited notes soon.
		addListener(new CloseListener() {
			public void windowClose(CloseEvent e) {
				billsViewPanel.refreshSelectBill= bill;
				billsViewPanel.refreshNeeded = true;
				billsViewPanel.refresher.setRefreshInterval(250);
				}
		});
	}

	/**
	 * Swaps the panel remembered in mainPanel for inPanel inside this window, then keeps inPanel
	 * so the next call replaces it. init never assigns mainPanel.
	 */
	public void setMainPanel(Panel inPanel) {
		this.replaceComponent(mainPanel, inPanel);
		mainPanel = inPanel;
	}
}
