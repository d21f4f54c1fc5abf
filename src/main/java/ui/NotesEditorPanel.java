/*
 * Builds a vertical stack of rich-text editors for the notes attached to one bill: a bill note,
 * group-specific extra notes, client notes, a process note and optional analysis notes. init
 * empties the layout and rebuilds every editor, seeding each from noteMap.get(bill) under the
 * note's name. Each editor is immediate; on every value change its listener strips a leading
 * "<p>", cleans the text, writes it to the ontology, mirrors it into noteMap and the BillsView,
 * and records an encrypted before/after ValueChange entry. update swaps in a new bill and
 * rebuilds, so init runs again for every bill shown.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;
import org.vaadin.openesignforms.ckeditor.CKEditorConfig;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

import util.AES;
import util.Account;
import util.Bill;
import util.Client;
import util.MessageSender;
import util.ValueChange;

/**
 * Panel holding the rich-text note editors for a bill
 *
 */
@SuppressWarnings("serial")
public class NotesEditorPanel extends VerticalLayout {
	/**
	 * Single interested client; when null, init instead builds one editor per name in selClients.
	 */
	private Client client; 
	private NHOntologyClientInterface ont;
	private HeaderPanel topPanel; 
	private Bill bill; 
	private BillsView billsViewPanel;
	/**
	 * Shared scratch field for the note name while init builds editors; the client-note listeners
	 * recompute it on each change because later editors overwrite it during init.
	 */
	private String noteName;
	/**
	 * Per-bill cache of note name to stored text, read to seed editors and to capture previous
	 * values for the audit log; the same map reference handed in by the caller is mutated by
	 * updateNoteMap.
	 */
	private HashMap<Bill, HashMap<String, String>> noteMap;
	/**
	 * Client names whose notes are shown when no single client is set; init sorts this list in
	 * place and update appends to it.
	 */
	private ArrayList<String> selClients = new ArrayList<String>();
	/**
	 * When false, the multi-client branch of init creates no client editors at all.
	 */
	private boolean showAllClientNotes=false;
	private boolean singleBillMode=false; 
	private boolean includeClientEmailButton = false;
	
	/**
	 * Constructor
	 * @param initOnt
	 * @param showAllClientNotes
	 * @param initBill
	 */
	public NotesEditorPanel(NHOntologyClientInterface initOnt, boolean showAllClientNotes, Bill initBill) {
		// Single-bill form: builds no components here, so init or update must be called before
		// anything is shown.
		ont = initOnt; 
		this.showAllClientNotes=showAllClientNotes;
		singleBillMode=true; 
		bill=initBill;
		// Takes the ontology's whole field-value map rather than one supplied by a BillsView.
		this.noteMap=ont.getFieldValueMap();
		billsViewPanel=null; 
   }
	
	/**
	 * 
	 * @param initOnt
	 * @param initClient
	 * @param initBill
	 * @param initBillsViewPanel
	 * @param noteMap
	 */
	public NotesEditorPanel(NHOntologyClientInterface initOnt, Client initClient, Bill initBill, BillsView initBillsViewPanel, HashMap<Bill, HashMap<String, String>> noteMap) {
		ont = initOnt; 
		client = initClient; 
		bill = initBill; 
		billsViewPanel = initBillsViewPanel; 
		this.noteMap=noteMap;
		// Skipping init on a null bill leaves the panel empty until update supplies one.
		if (bill!=null)
			init(); 
		setCaption("Notes Editor");
	}

	/**
	 * 
	 * @param initOnt
	 * @param initSelClients
	 * @param initBill
	 * @param initBillsViewPanel
	 * @param noteMap
	 */
	public NotesEditorPanel(NHOntologyClientInterface initOnt, ArrayList<String> initSelClients, Bill initBill, BillsView initBillsViewPanel, HashMap<Bill, HashMap<String, String>> noteMap) {
		ont = initOnt; 
		// A null client makes init take the per-client loop over initSelClients.
		client=null; 
		selClients = initSelClients; 
		bill = initBill; 
		billsViewPanel = initBillsViewPanel; 
		this.noteMap=noteMap;
		init(); 
		setCaption("Notes Editor");
    }
	
	/**
	 * Creates the GUI 
	 */
	public void init(){
		//Empty panel
		removeAllComponents();
		
		// One config object is shared by every editor that init creates, so a toolbar change here
		// applies to all notes.
		CKEditorConfig config = new CKEditorConfig();
		config.useCompactTags();
		config.setWidth("100%");
		config.disableElementsPath();
		config.setResizeEnabled(false);
		config.setToolbarCanCollapse(false);
		// The VaadinSave toolbar button is listed in the custom toolbar line below; together with
		// setImmediate it makes edits reach the value-change listeners.
		config.enableVaadinSavePlugin();
		config.addToRemovePlugins("elementspath");
		config.addCustomToolbarLine("{ name: 'styles', items : ['PasteFromWord','VaadinSave','NumberedList','BulletedList','Outdent','Indent','-','Bold','Italic','Strike','Underline','-','Undo','Redo'] }");

		setSpacing(true);
		setMargin(false);
		// Passed to the NoteTextArea wrappers before they are resized by string heights further
		// down.
		int noteHeight=400;
		
		long start =System.currentTimeMillis(); 
		NoteTextArea billNoteNTA = new NoteTextArea(ont, "Bill Note");
		billNoteNTA.setSizeFull();
		billNoteNTA.setHeight(noteHeight); 
		CKEditorTextField billNoteTA = new CKEditorTextField(config); 
		billNoteTA.setHeight(noteHeight); 
		billNoteTA.setImmediate(true);
		// A bill with no cached map, or a map without this key, yields an empty editor rather than
		// null.
		String value=""; 
		if (noteMap.get(bill)!=null)
			value=noteMap.get(bill).get("Bill Note"); 
		if (value==null) value=""; 
		billNoteTA.setValue(value);
		billNoteTA.setReadOnly(false);
		billNoteTA.setHeight("200px");
		
		// The field resource is stored as component data for the note editors; the listeners look
		// the resource up again rather than reading it back.
		billNoteTA.setData(ont.getCustomFieldResource(bill, "Bill Note"));
		billNoteTA.commit();
		
		System.out.println("bill note value = "+value+"\n"+billNoteTA.getValue());

		billNoteTA.setSizeFull();
		// Save path shared in shape by all editors: reload the bill if unsaved, read the old
		// value, normalise, persist, update caches, audit, then refresh the table.
		billNoteTA.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				//reload the bill when it has no resource yet
				if (bill.getBillResource()==null)
					bill = ont.getBill(Driver.currentState, bill.getBillNum(), bill.getSession());
				
				// Read before updateNoteMap overwrites the entry; otherwise the audit record would
				// show the new text as the previous one.
				String prevValue="";
				
				if (noteMap.get(bill)!=null)
					prevValue=noteMap.get(bill).get("Bill Note"); 
				
				String newValue=billNoteTA.getValue().toString();
				// Drops only the opening tag, e.g. "<p>Hi</p>" becomes "Hi</p>" before cleanText
				// runs.
				if (newValue.startsWith("<p>"))
					newValue=newValue.substring(3);
				newValue=BillsView.cleanText(newValue);
				if (Driver.testMode) System.out.println("bill field values:"+ont.getFieldValueMapForBill(bill));
				ont.setFieldValue(bill, "Bill Note", newValue); 
				// Keeps the local cache and the BillsView cache in step with the value just
				// stored.
				updateNoteMap(bill, "Bill Note", newValue);
				
				System.out.println("setting bill note for "+bill.getBillNum()+" to "+billNoteTA.getValue().toString());
 	
				Resource fieldResource = ont.getCustomFieldResource(bill, "Bill Note");
				// Audit entry for the change; both values are passed through AES.encrypt and the
				// entry is flagged encrypted.
				ValueChange valueChange = new ValueChange(); 
				valueChange.setResourceName(ont.getResourceName(fieldResource));
				valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
				valueChange.setEncrypted(true);
				valueChange.setPrevValue(AES.encrypt(prevValue));
				valueChange.setNewValue(AES.encrypt(newValue));
				valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				valueChange.setTime(new Date());
				valueChange.setDescription(bill.getBillNum()+" "+Driver.billNoteColumnTitle);
				ont.addValueChangeItem(valueChange);

					// Caption wording depends on the configured group name; both forms append the
					// ontology's timestamp.
					if (Driver.groupName.equals("PPP"))
						billNoteTA.setCaption("PPP Note Saved @ "+ont.getTimeStamp());
					else billNoteTA.setCaption("Bill Note Saved @ "+ont.getTimeStamp());
					
					if (billsViewPanel!=null)
						billsViewPanel.updateBillNotesInTable(bill);
			}
		});
		noteHeight=175; 
		
		billNoteNTA.setTA(billNoteTA);
		
		billNoteTA.setCaption(Driver.billNoteColumnTitle);
		
		billNoteNTA.setHeight(noteHeight+"px");
		
		System.out.println("bill note info:"+billNoteTA.getWidth()+"\t"+billNoteTA.getHeight());

		// The email button is added above the bill note only for this group name.
		if (Driver.groupName.equals("BiState")) {
			Button button = new Button("Email Bill Note to Northwind");
			button.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					System.out.println("email note to:"+client);
					Account user = Driver.getInstance().getCurrentUser();
					// Reads the stored note from the ontology rather than from noteMap, so it
					// sends what was last persisted.
					String note=ont.getFieldValueMapForBill(bill).get("Bill Note"); 
					if (note==null) note="";
					// Body is title, bill URL, note text and the sender's full name, separated by
					// blank lines, then newlines become <br> for the HTML mail.
					note=bill.getTitle()+"\n\n"+ont.getURLForBill(bill)+"\n\n"+note+"\n\n"+user.getFullName();
					note=note.replace("\n", "<br>"); 
					String to = "contact1@northwind.example, contact2@northwind.example, contact3@eastfield.example, contact4@eastfield.example, contact5@eastfield.example";
					MessageSender.sendHTMLEmail(to, bill.getBillNum()+" Note from Eastfield", note, null);
					}
					
			});
			addComponent(button);
		}
		addComponent(billNoteNTA);
		
	
		// Extra note names chosen by Driver.groupName; each name is both the editor caption source
		// and the field key.
		ArrayList<String> miscNotes = new ArrayList<String>();
		if (Driver.groupName.equals("Bianco")){
			miscNotes.add("House Committee Report Blurb");
			miscNotes.add("Senate Committee Report Blurb");
			miscNotes.add("Amendment Blurb");
		}
		if (Driver.groupName.equals("NF"))
			miscNotes.add("Position Explanation");
		if (Driver.groupName.equals("ACLU")) 
			miscNotes.add("Newsletter Note");
		// For this group one note per account assigned to the bill, named "<username> Note", e.g.
		// account "jdoe" gives "jdoe Note".
		if (Driver.groupName.equals("DOT")) {
			ArrayList<Account> accts = ont.getAccountsAssignedToBill(bill);
			for (Account user:accts) 
				miscNotes.add(user.getUsername()+" Note");
		}
		// Each misc note gets its own wrapper, editor and listener; the listener captures its own
		// miscNote and commNoteTA.
		for (String miscNote:miscNotes) {
			NoteTextArea commNoteNTA = new NoteTextArea(ont, ont.makeTitleCase(miscNote));
			commNoteNTA.setSizeFull();
			commNoteNTA.setHeight(noteHeight); 
			CKEditorTextField commNoteTA = new CKEditorTextField(config); 
			commNoteTA.setHeight(noteHeight); 
			commNoteTA.setImmediate(true);
			value=""; 
			if (noteMap.get(bill)!=null)
				value=noteMap.get(bill).get(miscNote); 
			if (value==null) value=""; 
			commNoteTA.setValue(value);
			commNoteTA.setReadOnly(false);
			commNoteTA.setHeight("200px");
			commNoteTA.setData(ont.getCustomFieldResource(bill, miscNote));
			commNoteTA.commit();
			
			System.out.println(miscNote+" note value = "+value+"\n"+commNoteTA.getValue());

			commNoteTA.setSizeFull();
			commNoteTA.addListener(new Property.ValueChangeListener() {
				public void valueChange(Property.ValueChangeEvent event) {
					if (bill.getBillResource()==null)
						bill = ont.getBill(Driver.currentState, bill.getBillNum(), bill.getSession());
					
					String prevValue="";
					
					if (noteMap.get(bill)!=null)
						prevValue=noteMap.get(bill).get(miscNote); 
					
					String newValue=commNoteTA.getValue().toString();
					if (newValue.startsWith("<p>"))
						newValue=newValue.substring(3);
					newValue=BillsView.cleanText(newValue);
					if (Driver.testMode) System.out.println("bill field values:"+ont.getFieldValueMapForBill(bill));
					ont.setFieldValue(bill, miscNote, newValue); 
					updateNoteMap(bill, miscNote, newValue);
					
					System.out.println("setting bill note for "+bill.getBillNum()+" to "+commNoteTA.getValue().toString());
		
					Resource fieldResource = ont.getCustomFieldResource(bill, miscNote);
					ValueChange valueChange = new ValueChange(); 
					valueChange.setResourceName(ont.getResourceName(fieldResource));
					valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
					valueChange.setEncrypted(true);
					valueChange.setPrevValue(AES.encrypt(prevValue));
					valueChange.setNewValue(AES.encrypt(newValue));
					valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
					valueChange.setTime(new Date());
					// Description uses the bill-note column title rather than the misc note name.
					valueChange.setDescription(bill.getBillNum()+" "+Driver.billNoteColumnTitle);
					ont.addValueChangeItem(valueChange);

					commNoteTA.setCaption(miscNote+" Saved @ "+ont.getTimeStamp());
					
					if (billsViewPanel!=null)
						billsViewPanel.updateBillNotesInTable(bill);
				}
			});
			noteHeight=175; 
			
			commNoteNTA.setTA(commNoteTA);
			
			commNoteTA.setCaption(ont.makeTitleCase(miscNote));
			
			commNoteNTA.setHeight(noteHeight+"px");
			
			System.out.println("bill note info:"+commNoteTA.getWidth()+"\t"+commNoteTA.getHeight());

			addComponent(commNoteNTA);
		}

		// Reassigned per client in the loop, so after it only the last wrapper is referenced.
		NoteTextArea clientNoteNTA=null; 
		
		if (client==null) {
			// Sorting in place orders the client editors alphabetically and also reorders the list
			// returned by getSelClients.
			Collections.sort(selClients);
			for (String selClientName:selClients) {
   			    if (showAllClientNotes) {
				   // This local client shadows the field; the lookup is made as the admin user.
				   Client client = ont.getClient(ont.getUser("admin"), selClientName);
				   // Clients not interested in this bill get no editor.
				   if (!ont.hasInterestedClient(bill, client)) continue; 
				   CKEditorTextField clientNoteTA = new CKEditorTextField(config);
				   noteName="";
				   // With the clients tab on, the key is per client, e.g. "Alpha" gives "Alpha
				   // Note"; otherwise every client shares the internal header key.
				   if (Driver.showClientsTab) noteName=selClientName+" Note"; 
				   else noteName=Driver.internalNoteHeader+" Note"; 
				   clientNoteTA.setCaption(noteName);
				   clientNoteNTA = new NoteTextArea(ont, noteName); 		
				   
				   clientNoteNTA.setSizeFull();
				   clientNoteTA.setImmediate(true);
				   clientNoteTA.setDescription(noteName);
				   value=""; 
   		    	   if (noteMap.get(bill)!=null)
					  value=noteMap.get(bill).get(noteName); 
   		    	   clientNoteTA.setValue(value);
   		    	   clientNoteTA.setReadOnly(false);
				   clientNoteTA.commit();
				   // The Client is kept as component data so the listener can rebuild the note
				   // name for its own client.
				   clientNoteTA.setData(client);
				   System.out.println("bill client value = "+clientNoteTA.getValue()+"\n"+clientNoteTA.getValue());
   				   clientNoteTA.setSizeFull();
   				   clientNoteTA.addListener(new Property.ValueChangeListener() {
   					   public void valueChange(Property.ValueChangeEvent event) {
    						   if (bill.getBillResource()==null)
    				    			bill=ont.getBill(Driver.currentState, bill.getBillNum(), bill.getSession());
    						   
    						   // Reading the client back from data avoids relying on the shared
    						   // noteName field, which the loop has since overwritten.
    						   Client client = (Client)clientNoteTA.getData();
							   if (Driver.showClientsTab) noteName=client.getName()+" Note";
							   else noteName=Driver.internalNoteHeader+" Note";
							   
						 	   String prevValue="";
							   
							   if (noteMap.get(bill)!=null) {
							    prevValue=noteMap.get(bill).get(noteName);
							   }
							   
							   String newValue=clientNoteTA.getValue().toString();
							   if (newValue.startsWith("<p>"))
								   newValue=newValue.substring(3);
							   newValue=BillsView.cleanText(newValue);
							   
   				   	           ont.setFieldValue(bill, noteName, newValue);
   				   	           updateNoteMap(bill, noteName, newValue);
   				   	           
   				   	           System.out.println("setting client note to "+newValue+"\t"+noteName);
   				   	           Resource fieldResource = ont.getCustomFieldResource(bill, noteName);
   				   	           ValueChange valueChange = new ValueChange(); 
   				   	           valueChange.setResourceName(ont.getResourceName(fieldResource));
   				   	           valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
   				   	           valueChange.setEncrypted(true);
   				   	           valueChange.setPrevValue(AES.encrypt(prevValue));
   				   	           valueChange.setNewValue(AES.encrypt(newValue));
   				   	           valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
   				   	           valueChange.setTime(new Date());
   				   	           valueChange.setDescription(bill.getBillNum()+" "+noteName);
   				   	           ont.addValueChangeItem(valueChange);

  				   		       clientNoteTA.setCaption(noteName+" Saved @ "+ont.getTimeStamp());

   				   	 		   if (billsViewPanel!=null)
   				   	 			   billsViewPanel.updateBillNotesInTable(bill);
   				 			   }
   				 		   });
   				   noteHeight=200; 
				   if (clientNoteNTA!=null)  {
					   clientNoteNTA.setTA(clientNoteTA);
					   clientNoteNTA.setHeight(noteHeight+"px");
				   }
				   // Client editors are built but not added for these two group names.
				   if (!Driver.groupName.equals("MSEA") && !Driver.groupName.equals("MHA"))
				        addComponent(clientNoteNTA);
			    } //end of showing all notes 
 			}
		}
		else { //panel created with interested client
			System.out.println("NEP client:"+client);
		    CKEditorTextField clientNoteTA = new CKEditorTextField(config);
		    noteName="";
			  if (Driver.showClientsTab) noteName = client.getName()+" Note";
			  else noteName=Driver.internalNoteHeader+" Note"; 
			if (Driver.showClientsTab) clientNoteTA.setCaption(noteName);
			else clientNoteTA.setCaption(Driver.internalNoteHeader+" Note");
			// Key is rebuilt here with the internal header trimmed, so the caption above may
			// contain spaces the key lacks.
			if ( client!=null) {
  	    	  noteName = client.getName()+" Note";
  	    	  if (!Driver.showClientsTab)
  	    		noteName=Driver.internalNoteHeader.trim()+" Note";
			  clientNoteNTA = new NoteTextArea(ont, noteName); 		
			  clientNoteNTA.setSizeFull();
			  clientNoteTA.setImmediate(true);
			  clientNoteTA.setDescription(noteName);
			  value=""; 
  		      if (noteMap.get(bill)!=null)
 				value=noteMap.get(bill).get(noteName); 
  		      clientNoteTA.setValue(value);
  		      clientNoteTA.setReadOnly(false);
			  clientNoteTA.commit();
			  // Unlike the loop branch, data here is the field resource; the listener uses the
			  // captured client field instead.
			  clientNoteTA.setData(ont.getCustomFieldResource(bill, noteName));
			  System.out.println("bill client value = "+clientNoteTA.getValue()+"\n"+clientNoteTA.getValue());
  				   clientNoteTA.setSizeFull();
  				   clientNoteTA.addListener(new Property.ValueChangeListener() {
  					   public void valueChange(Property.ValueChangeEvent event) {
   						   if (bill.getBillResource()==null)
   				    			bill=ont.getBill(Driver.currentState, bill.getBillNum(), bill.getSession());

   						  // Recomputed on each change because the shared noteName field now holds
   						  // a later note's name.
   						  if (Driver.showClientsTab) noteName=client.getName()+" Note";
   						  else noteName=Driver.internalNoteHeader.trim()+" Note";
   						   
   					 	   String prevValue="";
   						   
   						   if (noteMap.get(bill)!=null) {
   						    prevValue=noteMap.get(bill).get(noteName);
   						   }
   						   
   						   String newValue=clientNoteTA.getValue().toString();
   						   if (newValue.startsWith("<p>"))
   							   newValue=newValue.substring(3);
   						   newValue=BillsView.cleanText(newValue);
   						   
   						   ont.setFieldValue(bill, noteName, newValue);
   						   updateNoteMap(bill, noteName, newValue);
   				   	           
   						   System.out.println("setting client note to "+newValue+"\t"+noteName);
   				   	       Resource fieldResource = ont.getCustomFieldResource(bill, noteName);
   				   	       ValueChange valueChange = new ValueChange(); 
   				   	       valueChange.setResourceName(ont.getResourceName(fieldResource));
   				   	       valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
   				   	       valueChange.setEncrypted(true);
   				   	       valueChange.setPrevValue(AES.encrypt(prevValue));
   				   	       valueChange.setNewValue(AES.encrypt(newValue));
   				   	       valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
   				   	       valueChange.setTime(new Date());
   				   	       
   					   	  if (Driver.showClientsTab) {
   					   	       valueChange.setDescription(bill.getBillNum()+" "+noteName);
  				   		       clientNoteTA.setCaption(noteName+" Saved @ "+ont.getTimeStamp());
   					   	  }
   					   	  else {
   					   		   valueChange.setDescription(bill.getBillNum()+" "+noteName);
 				   		       clientNoteTA.setCaption(noteName+" Saved @ "+ont.getTimeStamp());
   					   	  }
   				   	       
   				   	       ont.addValueChangeItem(valueChange);

   				   	       if (billsViewPanel!=null)
   				   	 			   billsViewPanel.updateBillNotesInTable(bill);
   				 	   }
   				   });
   			} //end of null client check for interested client
  			else {
  				// Disabled editor when no client is known; it gets no listener.
  				clientNoteTA.setEnabled(false);
  			}
			noteHeight=200; 
			if (clientNoteNTA!=null)  {
				clientNoteNTA.setTA(clientNoteTA);
				clientNoteNTA.setHeight(noteHeight+"px");
			}
		    addComponent(clientNoteNTA);  
		}
		
		// Fixed field key "Process Note" is used for loading, saving and the audit description.
		NoteTextArea processNoteNTA = new NoteTextArea(ont, "Process Note"); 	
			 processNoteNTA.setSizeFull();
		     CKEditorTextField processNoteTA = new CKEditorTextField(config); 	
	 	     noteName="Process Note";
	 	     processNoteTA.setData(ont.getCustomFieldResource(bill, "Process Note"));
	 	     processNoteTA.setImmediate(true);
	 	     processNoteTA.setDescription(noteName);
	 	     value="";
	 	     if (noteMap.get(bill)!=null)
	 	    	 value=noteMap.get(bill).get(noteName); 
	 	     processNoteTA.setValue(value);
   		     processNoteTA.setReadOnly(false);
   		     processNoteTA.commit();
   		     System.out.println("bill process note value = "+processNoteTA.getValue()+"\n"+processNoteTA.getValue());

 		     processNoteTA.setSizeFull();
   		     processNoteTA.addListener(new Property.ValueChangeListener() {
   	 		    public void valueChange(Property.ValueChangeEvent event) {
   	 		    	if (bill.getBillResource()==null)
	 				    bill=ont.getBill(Driver.currentState, bill.getBillNum(), bill.getSession());
   	 		    	// Local name shadows the shared field so later reassignments in init cannot
   	 		    	// affect this listener.
   	 		    	String noteName="Process Note";
   	 		    	
   					   String prevValue="";
   					   
   					   if (noteMap.get(bill)!=null) {
   					    prevValue=noteMap.get(bill).get("Process Note");
   					   }
   					   
   					   String newValue=processNoteTA.getValue().toString();
   					   if (newValue.startsWith("<p>"))
   						   newValue=newValue.substring(3);
   					   newValue=BillsView.cleanText(newValue);
   					   
   	 					// The field is written under the editor's description, which was set to
   	 					// "Process Note" above.
   	 					ont.setFieldValue(bill, processNoteTA.getDescription(), newValue);
   	 					updateNoteMap(bill, noteName, newValue);
	    				
   	 					System.out.println("setting process note to "+processNoteTA.getValue().toString());
   	 					Resource fieldResource = ont.getCustomFieldResource(bill, "Process Note");
   				           ValueChange valueChange = new ValueChange(); 
   				           valueChange.setResourceName(ont.getResourceName(fieldResource));
   				           valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
   				           valueChange.setEncrypted(true);
   				           valueChange.setPrevValue(AES.encrypt(prevValue));
   				           valueChange.setNewValue(AES.encrypt(newValue));
   				           valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
   				           valueChange.setTime(new Date());
   				           valueChange.setDescription(bill.getBillNum()+" "+"Process Note");
   				           ont.addValueChangeItem(valueChange);
  				   		   processNoteTA.setCaption("Process Note Saved @ "+ont.getTimeStamp());

   	 					if (billsViewPanel!=null)
   							billsViewPanel.updateBillNotesInTable(bill);
 	 		    }
   		     });
   		     noteHeight=200; 
			 processNoteNTA.setTA(processNoteTA);
	   		 processNoteNTA.setHeight(noteHeight+"px");
	   	     // The caption is moved from the editor to its wrapper.
	   	     processNoteTA.setCaption(null); 
	   	     processNoteNTA.setCaption("Process Note");
	   	     // The process note is shown only when analysis notes are off.
	   	     if (!Driver.analysisNotes) 
	   	            addComponent(processNoteNTA);

 		// Two optional editors: analysis notes give "Bill Analysis" and "Amendment Analysis",
 		// chamber extra notes give "History Note" and "Position Summary"; the chamber flag is
 		// checked second, so it wins when both are set.
 		NoteTextArea customNote1NTA = null; 	
		NoteTextArea customNote2NTA = null;
		System.out.println("Include Notes:\t"+Driver.analysisNotes+"\t"+Driver.chamberExtraNotes);
		if (Driver.analysisNotes) 
			customNote1NTA = new NoteTextArea(ont, "Bill Analysis"); 
		if (Driver.chamberExtraNotes) 
			customNote1NTA = new NoteTextArea(ont, "History Note");
	     CKEditorTextField customNote1TA = new CKEditorTextField(config); 		
	     noteName="";
		 if (Driver.analysisNotes) noteName="Bill Analysis"; 
		 if (Driver.chamberExtraNotes) noteName="History Note";
		 noteHeight=200;
    	 // With neither flag set, noteName is empty, the wrapper stays null and the editor is
    	 // never added.
    	 customNote1TA.setData(ont.getCustomFieldResource(bill, noteName));
    	 customNote1TA.setImmediate(true);
		 customNote1TA.setDescription(noteName);
		 value="";
		 if (noteMap.get(bill)!=null) 
			 value=noteMap.get(bill).get(noteName);      
		 customNote1TA.setValue(value);
    	 customNote1TA.setReadOnly(false);
    	 customNote1TA.commit();
    	 System.out.println(noteName+" note value = "+customNote1TA.getValue());
    	 customNote1TA.addListener(new Property.ValueChangeListener() {
    		public void valueChange(Property.ValueChangeEvent event) {
	 		    if (bill.getBillResource()==null)
 				        bill=ont.getBill(Driver.currentState, bill.getBillNum(), bill.getSession());
	 		    // Repeats the flag logic rather than reading the shared noteName, which later code
	 		    // in init changes.
	 		    String noteName="";
	 		    if (Driver.analysisNotes) noteName="Bill Analysis"; 
	 		    if (Driver.chamberExtraNotes) noteName="History Note";
    	    	String prevValue="";

    			if (noteMap.get(bill)!=null) {
    			  prevValue=noteMap.get(bill).get(noteName);
    			}
    					 
    			String newValue=customNote1TA.getValue().toString();
    			if (newValue.startsWith("<p>"))
    			  newValue=newValue.substring(3);
    			newValue=BillsView.cleanText(newValue);

				ont.setFieldValue(bill, customNote1TA.getDescription(), newValue);
				updateNoteMap(bill, noteName, newValue);
				
	 		    System.out.println("setting "+noteName+" note to "+customNote1TA.getValue().toString());
	 		    Resource fieldResource = ont.getCustomFieldResource(bill, noteName);
    			ValueChange valueChange = new ValueChange(); 
    			valueChange.setResourceName(ont.getResourceName(fieldResource));
    			valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
    			valueChange.setEncrypted(true);
    			valueChange.setPrevValue(AES.encrypt(prevValue));
    			valueChange.setNewValue(AES.encrypt(newValue));
    			valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
    			valueChange.setTime(new Date());
    			valueChange.setDescription(bill.getBillNum()+" "+noteName);
    			ont.addValueChangeItem(valueChange);
 				customNote1TA.setCaption(noteName+" Saved @ "+ont.getTimeStamp());

    			if (billsViewPanel!=null)
			       billsViewPanel.updateBillNotesInTable(bill);
  		   }
    	 });
    	 // Only added when a flag created the wrapper.
    	 if (customNote1NTA!=null) {
		     customNote1NTA.setTA(customNote1TA);
		     customNote1NTA.setHeight(noteHeight+"px");
		     customNote1TA.setCaption(noteName); 
		     addComponent(customNote1TA);
    	 }
    	     
    	 if (Driver.analysisNotes) 
     		customNote2NTA = new NoteTextArea(ont, "Amendment Analysis");
    	 if (Driver.chamberExtraNotes) 
     		customNote2NTA = new NoteTextArea(ont, "Position Summary");
	     CKEditorTextField customNote2TA = new CKEditorTextField(config); 		
	     noteName=""; 
		 if (Driver.analysisNotes) noteName="Amendment Analysis"; 
		 if (Driver.chamberExtraNotes) noteName="Position Summary";
    	 // Same pattern as the first custom note, keyed by the second note's name.
    	 customNote2TA.setData(ont.getCustomFieldResource(bill, noteName));
    	 customNote2TA.setImmediate(true);
		 customNote2TA.setDescription(noteName);
   	     value="";
		 if (noteMap.get(bill)!=null)
   		    value=noteMap.get(bill).get(noteName);      
		 customNote2TA.setValue(value);
    	 customNote2TA.setReadOnly(false);
    	 customNote2TA.commit();
    	 System.out.println(noteName+" note value = "+customNote2TA.getValue());
    	 customNote2TA.addListener(new Property.ValueChangeListener() {
    		public void valueChange(Property.ValueChangeEvent event) {
	 		    if (bill.getBillResource()==null)
 				    bill=ont.getBill(Driver.currentState, bill.getBillNum(), bill.getSession());
	 		    // Name recomputed from the flags on each change, mirroring the setup above.
	 		    String noteName="";
	 		    if (Driver.analysisNotes) noteName="Amendment Analysis"; 
	 		    if (Driver.chamberExtraNotes) noteName="Position Summary";
  	    	    String prevValue="";
   
  				if (noteMap.get(bill)!=null) {
  				  prevValue=noteMap.get(bill).get(noteName);
  				}
  						 
  				String newValue=customNote2TA.getValue().toString();
    			if (newValue.startsWith("<p>"))
   				  newValue=newValue.substring(3);
   				newValue=BillsView.cleanText(newValue);

	 	        ont.setFieldValue(bill, customNote2TA.getDescription(), newValue);
			    updateNoteMap(bill, noteName, newValue);
			    
	 		    System.out.println("setting "+customNote2TA.getDescription()+" note to "+newValue);
	 		    Resource fieldResource = ont.getCustomFieldResource(bill, noteName);
    			ValueChange valueChange = new ValueChange(); 
    			valueChange.setResourceName(ont.getResourceName(fieldResource));
    			valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasFieldValue")));
    			valueChange.setEncrypted(true);
    			valueChange.setPrevValue(AES.encrypt(prevValue));
    			valueChange.setNewValue(AES.encrypt(newValue));
    			valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
    			valueChange.setTime(new Date());
    			valueChange.setDescription(bill.getBillNum()+" "+noteName);
    			ont.addValueChangeItem(valueChange);
 				customNote2TA.setCaption(noteName+" Saved @ "+ont.getTimeStamp());

    			if (billsViewPanel!=null)
			       billsViewPanel.updateBillNotesInTable(bill);
  	     }
    	 });
	 // Added only when a flag created the second wrapper.
	 if (customNote2NTA!=null) {
		   customNote2NTA.setTA(customNote2TA);
		   customNote2NTA.setHeight(noteHeight+"px");
		   customNote2TA.setCaption(noteName); 
		   addComponent(customNote2TA);
	 }
	     
	 setImmediate(true);
     // Height grows with the children added: e.g. 4 components give 175*4+125 = 825px.
     this.setHeight((175*this.getComponentCount()+125)+"px");
	 
	 addStyleName("light");
	 this.setStyle("light");
	} 
	

	/**
	 * Gets or creates the bill's inner map, stores the value, and puts it back so a newly created
	 * map is registered; then forwards the same change to the BillsView cache.
	 */
	protected void updateNoteMap(Bill bill, String noteName, String newValue) {
			HashMap<String, String> billNotesMap = noteMap.get(bill);
			if (billNotesMap==null)
				billNotesMap = new HashMap<String, String>();
				billNotesMap.put(noteName, newValue);
			noteMap.put(bill, billNotesMap);
			// The single-bill constructor leaves billsViewPanel null, so only the local map is
			// updated there.
			if (billsViewPanel!=null)
	   			billsViewPanel.updateNoteMap(bill, noteName, newValue);			
	}
	    
	/**
	 * Points the panel at a new bill, adds every client interested in it to selClients without
	 * duplicates, and rebuilds all editors; a null bill just empties the panel.
	 */
	public void update(Bill bill){
		long end=0;
		long start = System.currentTimeMillis();
		this.bill=bill; //sets the bill for the editpanel at runtime
		if (bill!=null) {
			// Interested clients are looked up as the admin user, matching the lookup used in
			// init.
			ArrayList<Client> clients = ont.getClientsInterestedInBill(ont.getUser("admin"), bill);
			for (Client c:clients)
				if (!selClients.contains(c.getName()))
					selClients.add(c.getName());
			// init reads this.bill and selClients, so both are set before the rebuild.
			init(); 
		}
		else removeAllComponents();
		end = System.currentTimeMillis();
		System.out.println("update editors in:"+(end-start));
	}
	
	/**
	 * Takes effect only on the next init or update, which choose between the single-client and
	 * per-client branches.
	 */
	public void setClient(Client client){
		this.client=client;
	}
	
	public ArrayList<String> getSelClients() {
		return selClients;
	}

	/**
	 * Replaces the list reference; init later sorts whichever list is held.
	 */
	public void setSelClients(ArrayList<String> selClients) {
		this.selClients = selClients;
	}
	
	public boolean isShowAllClientNotes() {
		return showAllClientNotes;
	}

	public void setShowAllClientNotes(boolean showAllClientNotes) {
		this.showAllClientNotes = showAllClientNotes;
	}
	
	/**
	 * Set by the single-bill constructor; init does not consult it.
	 */
	public boolean isSingleBillMode() {
		return singleBillMode;
	}

	public void setSingleBillMode(boolean singleBillMode) {
		this.singleBillMode = singleBillMode;
	}

	public boolean isIncludeClientEmailButton() {
		return includeClientEmailButton;
	}

	public void setIncludeClientEmailButton(boolean includeClientEmailButton) {
		this.includeClientEmailButton = includeClientEmailButton;
	}

}
