/*
 * Builds and drives a Vaadin panel for managing clients. It has a client list, an edit form,
 * tables of advocates, committees, subjects and files for the selected client, and a table of that
 * client's bills with categories, priority or position. The constructor picks the acting account,
 * prepares the upload receiver and loads the subject list. refresh() then rebuilds every component
 * and attaches the listeners. Selecting a row in clientsTable reloads that client into selClient,
 * and the per-client refresh methods fill the side tables from it. The Save Subjects, upload, Add
 * Bill(s) and category handlers all act on selClient. Every read and write of stored data goes
 * through the ontology interface held in ont. refresh() must run before any selection, because the
 * selection handler and refreshBillsForClientTable use buttons and fields that only refresh()
 * creates.
 */
package ui;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Upload.FailedEvent;
import com.vaadin.ui.Upload.FinishedEvent;
import com.vaadin.ui.Upload.StartedEvent;
import com.vaadin.ui.Upload.SucceededEvent;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import tasks.BernShurClientEmailTask;
import tasks.DMClientEmailTask;

import util.AES;
import util.Account;
import util.Bill;
import util.BillSubject;
import util.Category;
import util.Client;
import util.Document;
import util.FileDownloadResource;
import util.StatutoryStudyCommittee;
import util.UploadReceiverForClientFile;
import util.ValueChange;

/**
 * Each refresh() call discards its children and lays the panel out again. Fields hold the pieces
 * that event handlers need to reach after refresh() has returned.
 */
public class Clients extends SystemPanel{
	
	/**
	 * The one gateway for every lookup, change and change-log entry made by this panel.
	 */
	private NHOntologyClientInterface ont;
	
	/**
	 * Each item id is the Client object itself, so clientsTable.getValue() yields the selected
	 * Client directly. The table is created once and keeps its columns across refreshes.
	 */
	private final Table clientsTable = new Table();
	/**
	 * Created in refresh() and disabled until a client is selected. The selection listener
	 * switches it on and off.
	 */
	private Button deleteButton;
	
	/**
	 * Reloaded by refresh() from getPeerAccounts for the acting user. refreshPeersTable gives each
	 * account one row.
	 */
	private ArrayList<Account> peers = new ArrayList<Account>();
	
	/**
	 * Replaced by a new Table in every refresh(). refreshPeersTable fills whichever instance the
	 * field holds at that moment.
	 */
	private Table peersTable = new Table();
	private Table statStudTable = new Table();
	
	private Table subjectsTable = new Table();
	
	private Table filesTable = new Table();
	private Table billsTable = new Table();
	
	private ArrayList<Client> clients;
	
	/**
	 * Set by the clientsTable selection listener to the client re-read from the store. If that
	 * lookup returns null, this is left null. Clearing the selection does not reset it. The
	 * subject save, upload, bill-adding, category and file-delete handlers all read it when they
	 * fire.
	 */
	private Client selClient = null;
	private Upload uploadButton;
	/**
	 * Shows upload progress as a fraction from 0 to 1. The upload listeners enable it and drive
	 * its value.
	 */
	private ProgressIndicator progress;
	
	/**
	 * Scratch list of category names for one bill. Both the row-building loop and the category
	 * listeners overwrite it, and it is reset to empty after each bills-table rebuild.
	 */
	private ArrayList<String> billInCats;
	/**
	 * Categories for the client whose bills were last shown, sorted. The category listeners
	 * iterate over this field when they fire, so they use the most recently loaded list.
	 */
	private ArrayList<Category> catOptions; 
	
	/**
	 * One receiver serves the panel for its whole life. The selection listener only swaps the
	 * client it stores uploads for.
	 */
	private UploadReceiverForClientFile reciever;
	
	private Button saveSubjectsButton;
	
	/**
	 * Subject names waiting to be tracked when Save Subjects is pressed. removeSubjs holds those
	 * waiting to be untracked. refreshSubjectsTable empties both lists, and the subject checkboxes
	 * move names between them.
	 */
	private ArrayList<String> addSubjs = new ArrayList<String>();
	private ArrayList<String> removeSubjs = new ArrayList<String>();
	
	private Button sendTestButton;
	private Button sendRealButton;
	
	private Account user;
	
	/**
	 * Loaded once in the constructor. refreshSubjectsTable sorts it in place on every call.
	 */
	private ArrayList<BillSubject> subjects = new ArrayList<BillSubject>();
	
	private TextArea billsTA;
	private Button addBillsButton;
	
	private MultiSelectComboBox studyCommsCB;
	
	/**
	 * Kept so that refresh() can detach the previous listener before attaching a new one.
	 * Otherwise each refresh would add another listener bound to older text fields.
	 */
	private Property.ValueChangeListener clientsTableListener;
	
	/**
	 * uploadButton is created once in the constructor and survives every refresh(). This flag
	 * makes sure its five listeners are attached only once.
	 */
	private boolean uploadListenersAdded = false;
	
	/**
	 * The acting account is chosen in this order: the admin account when Driver.initLogin is set,
	 * otherwise the Driver's current user if one exists. If neither applies, user stays null.
	 */
	public Clients(NHOntologyClientInterface initOnt){
		
		long start = System.currentTimeMillis();
				
		ont = initOnt;
		
		if(Driver.initLogin){
			user = ont.getUser("admin");
		}
		else if(Driver.getInstance() != null && Driver.getInstance().getCurrentUser() != null){
			System.out.println("setting user from driver");
			user = Driver.getInstance().getCurrentUser();
		}

		setSizeFull();
		
		// Uploads stay disabled until a client is selected. The receiver starts with no client and
		// gets one on selection.
		uploadButton = new Upload();
		uploadButton.setEnabled(false);
		
		reciever = new UploadReceiverForClientFile(user, null);

		uploadButton.setReceiver(reciever);
		
		subjects = ont.getAllBillSubjects();
				
		long end = System.currentTimeMillis();
		
		System.out.println("init clients in:" + (end-start));
	}
	
	/**
	 * Fills one row per peer account: a Lead checkbox, an On checkbox and the full name. Each box
	 * writes its change to the store as soon as it is clicked. Every assignment or unassignment is
	 * also recorded with addValueChange.
	 */
	protected void refreshPeersTable(Client client){
		peersTable.removeAllItems();
		
		int index = 0;
		
		for(final Account acct : peers){
			final String name = acct.getFullName();
			
			final CheckBox assignCB = new CheckBox();
			CheckBox leadCB = new CheckBox();
			
			assignCB.setImmediate(true);
			boolean isAssigned = ont.isClientAssignedToAccount(client, acct);
			assignCB.setValue(isAssigned);
			// Checking On assigns the account to the client. Except in the DOS group, it also
			// assigns the account to every bill of the client, logging each one. Unchecking
			// removes the assignment and, outside DOS, any lead role on the client. It then clears
			// the Lead box. Bill assignments are left as they are when unchecking.
			assignCB.addListener(new Button.ClickListener(){
				public void buttonClick(ClickEvent event) {
					if(assignCB.booleanValue()){
						ont.assignAccountToClient(acct, client);
						
						ont.addValueChange(acct.getAccountResource(), "assignedTo", false, "false", "true", user, "Assign " + acct.getFullName() + " to Client '" + client.getName() + "'", false, false);
						
						if(!Driver.groupName.equals("DOS")){
							ArrayList<Bill> clientBills = ont.getClientBills(client.getClientResource());
							
							for(Bill clientBill : clientBills){
								ont.assignAccountToBill(acct, clientBill);
								
								ont.addValueChange(acct.getAccountResource(), "assignedTo", false, "false", "true", user, "Assign " + acct.getFullName() + " to " + clientBill.getBillNum(), false, false);
							}
						}
						
					}
					else{
						ont.removeAccountFromClient(acct, client);
						
						ont.addValueChange(acct.getAccountResource(), "assignedTo", false, "true", "false", user, "Unassign " + acct.getFullName() + " from Client '" + client.getName() + "'", false, false);
						
						if(!Driver.groupName.equals("DOS")){
							if(ont.isAccountLeadOnClient(client, acct)){
								ont.removeLeadOnClient(acct, client);
								
								ont.addValueChange(acct.getAccountResource(), "isLeadOn", false, "true", "false", user, "Unassign " + acct.getFullName() + " as Lead for Client '" + client.getName() + "'", false, false);
							}
							
						}
						
						leadCB.setValue(false);
					}
				}
			});
						
			leadCB.setImmediate(true);
			boolean isLead = ont.isAccountLeadOnClient(client, acct);
			leadCB.setValue(isLead);
			// Checking Lead makes the account lead on the client, assigns it to the client and
			// ticks the On box. It then assigns the account, and the lead role, on every bill of
			// the client. This branch has no group check. Unchecking only drops the lead role on
			// the client, and only if the store says it is set.
			leadCB.addListener(new Button.ClickListener(){
				public void buttonClick(ClickEvent event) {
					if(leadCB.booleanValue()){
						ont.assignLeadOnClient(acct, client);
						
						ont.addValueChange(acct.getAccountResource(), "isLeadOn", false, "false", "true", user, "Assign " + acct.getFullName() + " as Lead for Client '" + client.getName() + "'", false, false);
						
						ont.assignAccountToClient(acct, client);
						// Keeps the On box in step with the assignment just stored. Without this
						// line the row would show an unassigned advocate who is in fact assigned.
						assignCB.setValue(true);
						
						ont.addValueChange(acct.getAccountResource(), "assignedTo", false, "false", "true", user, "Assign " + acct.getFullName() + " to Client '" + client.getName() + "'", false, false);
						
						ArrayList<Bill> clientBills = ont.getClientBills(client.getClientResource());
						
						for(Bill clientBill : clientBills){
							ont.assignAccountToBill(acct, clientBill);
							
							ont.addValueChange(acct.getAccountResource(), "assignedTo", false, "false", "true", user, "Assign " + acct.getFullName() + " to " + clientBill.getBillNum(), false, false);
						
							ont.assignLeadOnBill(acct, clientBill);
							
							ont.addValueChange(acct.getAccountResource(), "isLeadOn", false, "false", "true", user, "Assign " + acct.getFullName() + " as Lead on " + clientBill.getBillNum(), false, false);
						}
					}
					else{
						if(ont.isAccountLeadOnClient(client, acct)){
							ont.removeLeadOnClient(acct, client);
							
							ont.addValueChange(acct.getAccountResource(), "isLeadOn", false, "true", "false", user, "Unassign " + acct.getFullName() + " as Lead for Client '" + client.getName() + "'", false, false);
						}
					}
				}
			});
			
			// Rows use item ids 0, 1, 2, … in the order of peers. The array order must match the
			// Lead, Related, Name columns declared in refresh().
			peersTable.addItem(new Object[]{leadCB, assignCB, name}, index++);
		}
		
		// Sizes the table to show every peer plus one spare row. For example, four peers give a
		// page length of 5.
		peersTable.setPageLength(peers.size() + 1);
		peersTable.refreshRowCache();
	}
	
	/**
	 * Lists every committee in the static statStudComms list with a checkbox. A box is ticked when
	 * the client's tracksComm values contain that committee's name. Toggling a box adds or removes
	 * that name value at once, with no change-log entry.
	 */
	protected void refreshStatStudTable(final Client client){
		statStudTable.removeAllItems();
		
		int index = 0;
		
		ArrayList<String> trackedComms = ont.getPropertyStringValues(client.getClientResource(), "tracksComm");
		
		// Sorts the shared static list in place, so every later reader also sees it sorted.
		Collections.sort(NHOntologyClientInterface.statStudComms);
		
		for(final StatutoryStudyCommittee comm : NHOntologyClientInterface.statStudComms){
			final CheckBox cb = new CheckBox();
			cb.setImmediate(true);
			boolean isTracked = trackedComms.contains(comm.getName());
			cb.setValue(isTracked);
			cb.addListener(new Button.ClickListener(){
				public void buttonClick(ClickEvent event) {
					if(cb.booleanValue()){
						ont.addPropertyToResource(client.getClientResource(), "tracksComm", comm.getName());
					}
					else{
						ont.removePropertyFromResource(client.getClientResource(), "tracksComm", comm.getName());
					}
				}
			});
			
			statStudTable.addItem(new Object[]{cb, comm.getName()}, index++);
		}
		
		statStudTable.refreshRowCache();
	}
	
	/**
	 * Rebuilds the rows from a fresh getClients call sorted by Client's natural order. It reads a
	 * local list rather than the clients field.
	 */
	protected void refreshClientsTable(){
		clientsTable.removeAllItems();
		
		ArrayList<Client> clients = ont.getClients(user);
		Collections.sort(clients);
		
		System.out.println("my clients:" + clients);
		
		for(int i = 0; i < clients.size(); i++){
			Client client = clients.get(i);
			
			
			// The Client object is the item id, which the selection, save and delete handlers cast
			// back from getValue().
			clientsTable.addItem(new Object[] {client.getName(), client.getAbbrev()}, client);
		}
		
		// Shows at most 20 rows. For example, 5 clients give 6 rows, while 30 clients give 20.
		clientsTable.setPageLength(Math.min(20, clients.size() + 1));
		clientsTable.refreshRowCache();
		clientsTable.setCaption(clientsTable.size() + " Clients");
	}
	
	@Override
	public void refresh(){
		// Builds the whole panel from scratch. The form fields are locals captured by the
		// listeners made here, which is why the old clientsTable listener must be swapped out
		// below.
		long start = System.currentTimeMillis();
		
		System.out.println("refreshing clients panel");
		
		updateCurrentPanelMap();
			
		removeAllComponents();
		
		// Reloads the client and peer lists for the acting user before any per-client table is
		// filled.
		clients = ont.getClients(user);
		peers = ont.getPeerAccounts(user);
		
		clientsTable.addContainerProperty("Name", String.class, null, "Name", null, "b");
		clientsTable.addContainerProperty("Abbrev", String.class, null, "Abbrev", null, "b");
		
		clientsTable.setPageLength(10);
		clientsTable.setColumnExpandRatio("Abbrev", .27f);
		clientsTable.setColumnExpandRatio("Name", .7f);
		clientsTable.setWidth("100%");
		clientsTable.setImmediate(true);
		clientsTable.setSelectable(true);
		
		refreshClientsTable();
		
		VerticalLayout clientInfoLayout = new VerticalLayout();
		clientInfoLayout.setSpacing(true);
		
		final TextField clientName = new TextField("Name");
		clientName.setImmediate(true);
		clientName.setWidth("70%");
		
		final TextField clientAbbrev = new TextField("Abbrev.");
		clientAbbrev.setImmediate(true);
		clientAbbrev.setWidth("70%");
		
		final TextField clientPassword = new TextField("Password");
		clientPassword.setImmediate(true);
		clientPassword.setWidth("70%");
		
		final TextField clientEmail = new TextField("Email(s)");
		clientEmail.setImmediate(true);
		clientEmail.setWidth("70%");
		
		final TextField clientKeywords = new TextField("Keywords");
		clientKeywords.setImmediate(true);
		clientKeywords.setWidth("70%");
				
		if(clientsTableListener != null){
			clientsTable.removeListener(clientsTableListener);
		}
		// Fires on every selection change. It re-reads the chosen client by name for the Driver's
		// current user, so the form shows stored values rather than the table's copy of the
		// client.
		clientsTableListener = new Property.ValueChangeListener() {
		    public void valueChange(ValueChangeEvent event) {
		    	Object itemID = clientsTable.getValue();
		    	
		    	System.out.println("in clients table listner");
		    	
		    	if (itemID != null) {
		    		Client client = (Client)itemID;
		    		
		    		client = ont.getClient(Driver.getInstance().getCurrentUser(), client.getName());
		    		selClient = client;
		    		
		            Item item = clientsTable.getItem(itemID);
		            String name = item.getItemProperty("Name").toString();
		            String abbrev = item.getItemProperty("Abbrev").toString();
		            
		            // selClient has already been set at this point. A failed lookup therefore
		            // leaves selClient null and the form showing the previous client.
		            if (client == null) return;
		            
		            clientName.setValue(client.getName());
		            clientAbbrev.setValue(client.getAbbrev());
		            // The stored password is AES-encrypted, so it is decrypted for display. The
		            // Save handler encrypts it again.
		            clientPassword.setValue(AES.decrypt(client.getPassword()));
		            clientEmail.setValue(client.getEmail());
		            clientKeywords.setValue(NHOntologyClientInterface.makeListIntoString(client.getKeywords()));
		            
		            deleteButton.setEnabled(true);
		            	    
		            // Rebuilds each side table for the newly selected client. This call also hands
		            // the client to both email buttons through refreshBillsForClientTable.
		            refreshPeersTable(client);
		            refreshStatStudTable(client);
		            refreshSubjectsTable(client);
		            refreshBillsForClientTable(client);
		            refreshFilesTable(client);
		            
		            
		            // Later uploads are stored against this client until another selection changes
		            // it.
		            reciever.setClient(client);
		            uploadButton.setEnabled(true);
		            
		            billsTA.setValue("");
		            billsTA.setEnabled(true);
		            addBillsButton.setEnabled(true);
		            
		            System.out.println("set receiver");
		        }
		    	else{
		    		// With no selection, every per-client table and field is emptied, and
		    		// deleting, uploading and bill entry are disabled. The receiver keeps its last
		    		// client.
		    		peersTable.removeAllItems();
		    		statStudTable.removeAllItems();
		    		subjectsTable.removeAllItems();
		    		billsTable.removeAllItems();
		    		
		    		filesTable.removeAllItems();
		    		
		    		deleteButton.setEnabled(false);
		    		
		    		clientName.setValue("");
		    		clientAbbrev.setValue("");
		    		clientPassword.setValue("");
		    		clientEmail.setValue("");
		    		clientKeywords.setValue("");
		    		
		    		uploadButton.setEnabled(false);
		    		
		    		System.out.println("remove receiver");
		    		
		    		billsTA.setValue("");
		    		billsTA.setEnabled(false);
		    		addBillsButton.setEnabled(false);
		    	}
		    }
		};
		clientsTable.addListener(clientsTableListener);
		
		clientInfoLayout.addComponent(clientName);
		clientInfoLayout.addComponent(clientAbbrev);
		clientInfoLayout.addComponent(clientPassword);
		clientInfoLayout.addComponent(clientEmail);
		clientInfoLayout.addComponent(clientKeywords);
		
		Button saveButton = new Button("Save");
		clientInfoLayout.addComponent(saveButton);
		saveButton.setWidth("75px");
		// Builds a new Client from the form. If no client is selected it is added as new; if one
		// is selected it replaces that client in the store.
		saveButton.addListener(new Button.ClickListener() {
            public void buttonClick(ClickEvent event) {
            	Object selectedItemID = clientsTable.getValue();
            	
        		String newName = clientName.getValue().toString();
        		String newAbbrev = clientAbbrev.getValue().toString();
        		
        		// A null password or email field is saved as an empty string. The password is then
        		// stored AES-encrypted.
        		String newPassword = "";
        		
        		if(clientPassword.getValue() != null){
        			newPassword = clientPassword.getValue().toString();
        		}
        		
        		String newEmail = "";
        		
        		if(clientEmail.getValue() != null){
        			newEmail = clientEmail.getValue().toString();
        		}
        		
        		Client client = new Client();
        		client.setName(newName);
        		client.setAbbrev(newAbbrev);
        		client.setPassword(AES.encrypt(newPassword));
        		client.setEmail(newEmail);
        		
        		// Keywords are split on semicolons and trimmed. For example, "tax; energy ;" gives
        		// [tax, energy], because split drops trailing empty parts. An empty field gives
        		// one empty keyword.
        		String[] list = clientKeywords.getValue().toString().split(";");
        		ArrayList<String> keywords = new ArrayList<String>();
        		
        		for(String item : list){
        			keywords.add(item.trim());
        		}
        		
        		client.setKeywords(keywords);
        		
            	// Add path. A duplicate name is checked first, then a duplicate abbreviation, and
            	// only then empty name or abbreviation text. Each failure shows a notification and
            	// stores nothing.
            	if(selectedItemID == null){
            		//does not have a selected client - add
            		
            		boolean hasClient = ont.hasClient(user, newName);
            		
            		if(hasClient){
            			Driver.getInstance().getMainWindow().showNotification("Client Name " + newName + " Already Exists");
            			return;
            		}
            		
            		boolean hasAbbrev = ont.hasClientAbbrev(user, newAbbrev);
            		
            		if(hasAbbrev){
            			Driver.getInstance().getMainWindow().showNotification("Client Abbreviation" + newAbbrev + " Already Exists");
            			return;
            		}
            		
            		if(newName.length() == 0 || newAbbrev.length() == 0){
            			Driver.getInstance().getMainWindow().showNotification("No Text Entered");
            			return;
            		}
            		
            		Resource clientResource = ont.addClient(user, client);
            		client.setClientResource(clientResource);   		
            		
            		// Clearing the static allClients cache makes the following getClients call
            		// reload it, so the new client appears in the rebuilt table.
            		NHOntologyClientInterface.allClients = null;
            		ont.getClients(user);
            		
            		 System.out.println(NHOntologyClientInterface.allClients);
            		
            		refreshClientsTable();
            		
            		clientsTable.select(client);
            		clientsTable.setCurrentPageFirstItemId(client);
            	}
            	else if(selectedItemID != null){
            		//has selected client - update
            		
            		Client oldClient = (Client)clientsTable.getValue();
            		
            		System.out.println("oldClient = " + oldClient);            		
            		System.out.println("newClient = " + client);
            		            		
            		// Update path. updateClient receives the old and new objects, then every
            		// hasKeyword value on the old resource is replaced by the new keyword list.
            		ont.updateClient(user, oldClient, client);
            		
            		ont.removePropertyFromResource(oldClient.getClientResource(), "hasKeyword");
            		
            		for(String keyword : client.getKeywords()){
            			ont.addPropertyToResource(oldClient.getClientResource(), "hasKeyword", keyword.trim());
            		}
            		
            		NHOntologyClientInterface.allClients = null;
            		ont.getClients(user);
            		
            		refreshClientsTable();
            		clientsTable.select(client);
            		clientsTable.setCurrentPageFirstItemId(client);
            	}
            	 
            	// Re-applies the selection that was current when Save was pressed. The selection
            	// listener then runs against that item id.
            	clientsTable.setValue(selectedItemID);
            }
        });
		
		peersTable = new Table("Advocates");
		peersTable.setImmediate(true);
		peersTable.setWidth("100%");
		peersTable.setPageLength(5);
		peersTable.setSelectable(false);
		
		// Column ids and their order must match the {leadCB, assignCB, name} arrays added by
		// refreshPeersTable.
		peersTable.addContainerProperty("Lead", CheckBox.class, null, "Lead", null, "c");
		peersTable.addContainerProperty("Related", CheckBox.class, null, "On", null, "c");
		
		peersTable.addContainerProperty("Name", String.class, null, "Name", null, "b");
		
		peersTable.setColumnExpandRatio("Lead", .2f);
		peersTable.setColumnExpandRatio("Related", .2f);
		peersTable.setColumnExpandRatio("Name", .5f);
		
		clientInfoLayout.addComponent(peersTable);
		
		statStudTable = new Table("Stat. and Study Committees");
		statStudTable.setImmediate(true);
		statStudTable.setWidth("100%");
		statStudTable.setPageLength(15);
		statStudTable.setSelectable(false);
		
		statStudTable.addContainerProperty("Related", CheckBox.class, null, "On", null, "c");
		statStudTable.addContainerProperty("Name", String.class, null, "Name", null, "b");
		
		statStudTable.setColumnExpandRatio("Related", .2f);
		statStudTable.setColumnExpandRatio("Name", .8f);
		
		// The committee table is shown only for the SPCG and NHHA groups. The selection listener
		// still fills it for every group.
		if(Driver.groupName.equals("SPCG") || Driver.groupName.equals("NHHA")){
			clientInfoLayout.addComponent(statStudTable);
		}
		
		filesTable = new Table("Files");
		
		progress = new ProgressIndicator();
		progress.setEnabled(false);
		// Starts full at 1. The started listener resets it to 0 for each upload.
		progress.setValue(1);
		
		filesTable.addContainerProperty("Download", Button.class, null, "Download", null, "b");
		filesTable.addContainerProperty("Name", String.class, null, "Name", null, "b");
		filesTable.addContainerProperty("Delete", Button.class, null, "Delete", null, "b");
		filesTable.setColumnExpandRatio("Download", .15f);
		filesTable.setColumnExpandRatio("Delete", .15f);
		filesTable.setColumnExpandRatio("Name", .6f);
		filesTable.setPageLength(3);
		filesTable.setWidth("100%");
		
		if(!uploadListenersAdded){
		uploadListenersAdded = true;
		uploadButton.addListener(new Upload.StartedListener(){
			public void uploadStarted(StartedEvent event) {
				System.out.println("upload started");
				
				progress.setEnabled(true);
				progress.setValue(0f);
				progress.setPollingInterval(500);
			}
		});
		
		// Reports bytes read over total as a fraction. For example, 250000 of 1000000 bytes gives
		// 0.25. The display is polled every 500 ms while enabled.
		uploadButton.addListener(new Upload.ProgressListener(){
			public void updateProgress(long readBytes, long contentLength) {
				progress.setValue(new Float((float)readBytes / (float)contentLength));
				
				System.out.println("progress:" + progress.getValue());
			}
		});
		


		uploadButton.addListener(new Upload.SucceededListener() {
			public void uploadSucceeded(SucceededEvent event) {
				System.out.println("successful");
				
				Driver.getInstance().getMainWindow().showNotification("Uploading file \"" + event.getFilename() + "\" succeeded");
			}
		});	
		

		uploadButton.addListener(new Upload.FailedListener(){
			public void uploadFailed(FailedEvent event) {
				System.out.println("upload interrupted");
				
				Driver.getInstance().getMainWindow().showNotification("Uploading interrupted");
			}
		});	
		
		
		uploadButton.addListener(new Upload.FinishedListener(){
			public void uploadFinished(FinishedEvent event ) {
				System.out.println("upload finished");
				
				progress.setEnabled(false);
				
				// The finished event follows both a succeeded and a failed upload; only a
				// succeeded one registers the file with selClient. Only a non-null resource gets
				// a change log entry.
				if (event instanceof FailedEvent) {
					return;
				}
				// The upload is recorded on selClient under its file name. A change-log entry is
				// added only when a resource comes back, and the file list is then reloaded.
				Resource fileResource = ont.addFileToClient(Driver.getInstance().getCurrentUser(), selClient, event.getFilename());
								
				if(fileResource != null){
					ont.addValueChange(fileResource, "", false, "false", "true", user, "Add File " + event.getFilename() + " for Client '" + selClient.getName() + "'", true, false);
				}
				
				refreshFilesTable(selClient);
			}
		});	
		}

		// The file list and upload button are shown only for the admin user or the RLLS, GFR and
		// bFresh groups.
		if(user.getUsername().equals("admin") || Driver.groupName.equals("RLLS") || Driver.groupName.equals("GFR") || Driver.groupName.equals("bFresh")){
			clientInfoLayout.addComponent(filesTable);
			clientInfoLayout.addComponent(uploadButton);
		}
				
		VerticalLayout subjectsLayout = new VerticalLayout();
		saveSubjectsButton = new Button("Save Subjects");
		saveSubjectsButton.setImmediate(true);
		
		subjectsTable = new Table("Subjects:");
		subjectsTable.setImmediate(true);
		subjectsTable.setWidth("100%");
		subjectsTable.setPageLength(20);
		subjectsTable.setSelectable(false);
		
		subjectsTable.addContainerProperty("Related", CheckBox.class, null, "Track", null, "c");
		subjectsTable.addContainerProperty("Name", String.class, null, "Subject", null, "b");
		
		subjectsTable.setColumnExpandRatio("Related", .2f);
		subjectsTable.setColumnExpandRatio("Name", .7f);
		
		subjectsLayout.addComponent(saveSubjectsButton);
		subjectsLayout.addComponent(subjectsTable);
		
		clientInfoLayout.addComponent(subjectsLayout);
		
		// Applies the pending subject changes, all removals first and then all additions, logging
		// each one. The pending lists are not cleared here, so pressing the button again reissues
		// the same calls until refreshSubjectsTable runs.
		saveSubjectsButton.addListener(new Button.ClickListener(){
			public void buttonClick(ClickEvent event) {
				
				System.out.println("clicked button");
				
				//remove first
				for(String subj : removeSubjs){
					System.out.println("remove subj tracking:" + subj);
					ont.removeSubjectTrackingForClient(subj, selClient);
					
					ont.addValueChange(selClient.getClientResource(), "tracksSubject", false, "true", "false", user, "Untrack Subject " + subj + " for Client '" + selClient.getName() + "'", false, false);
				}
				
				//then add
				for(String subj : addSubjs){
					System.out.println("add subj tracking:" + subj);
					ont.trackSubjectForClient(subj, selClient);
					
					ont.addValueChange(selClient.getClientResource(), "tracksSubject", false, "false", "true", user, "Track Subject " + subj + " for Client '" + selClient.getName() + "'", false, false);
				}
				
				// Reloads the client's bills after the tracking has been written.
				refreshBillsForClientTable(selClient);
			}
			
		});
		
		HorizontalLayout buttonsLayout = new HorizontalLayout();
		buttonsLayout.setSpacing(true);
		
		sendTestButton = new Button("Test Email");
		sendTestButton.setImmediate(true);
		// Both email buttons take the client from sendTestButton's data, which
		// refreshBillsForClientTable sets. They send only in the DM and BernShur groups and do
		// nothing elsewhere. This button runs the task in test mode.
		sendTestButton.addListener(new Button.ClickListener() {
			public void buttonClick(ClickEvent event) {
				Client client = (Client)sendTestButton.getData();

				if (Driver.groupName.equals("DM")){

					DMClientEmailTask task = new DMClientEmailTask(Driver.getInstance(), ont);
			
					task.setTestMode(true);			
					
					task.sendClientEmail(client);
				}
				else if(Driver.groupName.equals("BernShur")){
					BernShurClientEmailTask task = new BernShurClientEmailTask(Driver.getInstance(), ont);
						
					task.setTestMode(true);			
					
					task.sendClientEmail(client);
				}
			}				
		});		
		
		sendRealButton = new Button("Real Email");
		sendRealButton.setImmediate(true);
		// Same as the test button, except the task's test mode is off.
		sendRealButton.addListener(new Button.ClickListener() {
			public void buttonClick(ClickEvent event) {
				Client client = (Client)sendTestButton.getData();
					
				if (Driver.groupName.equals("DM")){
					DMClientEmailTask task = new DMClientEmailTask(Driver.getInstance(), ont);
					
					task.setTestMode(false);			
					
					task.sendClientEmail(client);
				}
				else if(Driver.groupName.equals("BernShur")){
					BernShurClientEmailTask task = new BernShurClientEmailTask(Driver.getInstance(), ont);
						
					task.setTestMode(false);			
					
					task.sendClientEmail(client);
				}
			}				
		});	
		
		buttonsLayout.addComponent(sendTestButton);
		buttonsLayout.addComponent(sendRealButton);
		
		// Columns in order: Related, then Position for the DB group or Categories otherwise, then
		// Priority for the listed groups, then Bill Num and Title. Row arrays built in
		// refreshBillsForClientTable must follow this order.
		billsTable = new Table("Bills for Client");
		billsTable.addContainerProperty("Related", CheckBox.class, null, "Track", null, "c");
		if(Driver.groupName.equals("DB")){
			billsTable.addContainerProperty("Position", SortableComboBox.class, null, "Position", null, "b");
		}
		else{
			billsTable.addContainerProperty("Categories", MultiSelectComboBox.class, null, "Categories", null, "b");
		}
		
		if(Driver.groupName.equals("Dupont") || Driver.groupName.equals("SPCG") || Driver.groupName.equals("Weston") || Driver.groupName.equals("Judiciary") || Driver.showClientsTab || Driver.groupName.equals("NHHA") || Driver.groupName.equals("NHMS") || Driver.groupName.equals("DOS")){
			billsTable.addContainerProperty("Priority", SortableComboBox.class, null, "Priority", null, "b");
		}
		
		billsTable.addContainerProperty("Bill Num", String.class, null, "Bill #", null, "b");
		billsTable.addContainerProperty("Title", String.class, null, "Title", null, "b");
		// For the wider layout the ratios sum to .99 (.11 + .15 + .18 + .35 + .2). For the
		// narrower one they sum to .95 (.11 + .15 + .4 + .29).
		if(Driver.groupName.equals("Judiciary") || Driver.groupName.equals("Dupont") || Driver.groupName.equals("SPCG") || Driver.groupName.equals("Weston") || Driver.showClientsTab || Driver.groupName.equals("NHHA")){
			billsTable.setColumnExpandRatio("Related", .11f);
			billsTable.setColumnExpandRatio("Bill Num", .15f);
			billsTable.setColumnExpandRatio("Priority", .18f);
			billsTable.setColumnExpandRatio("Title", .35f);
			billsTable.setColumnExpandRatio(Driver.groupName.equals("DB") ? "Position" : "Categories", .2f);
		}
		else{
			billsTable.setColumnExpandRatio("Related", .11f);
			billsTable.setColumnExpandRatio("Bill Num", .15f);
			billsTable.setColumnExpandRatio("Title", .4f);
			billsTable.setColumnExpandRatio("Categories", .29f);
		}
		
		billsTable.setImmediate(true);
		billsTable.setPageLength(15);
		billsTable.setWidth("100%");	
		
		Button addButton = new Button("Add Client");
		addButton.setWidth("60%");
		
		// Adds a placeholder client with the first free numbered name and abbreviation, a default
		// encrypted password and a sample email. It then shows the client in the form and selects
		// it.
		addButton.addListener(new Button.ClickListener(){
			public void buttonClick(ClickEvent event) {
				Client newClient = new Client();
				newClient.setName("New Client");
				newClient.setAbbrev("NC");
				
				int suffix = 1;
				
				// find the first unused numbered name/abbreviation
				while(ont.hasClient(user, "New Client " + suffix) || ont.hasClientAbbrev(user, "NC " + suffix)){
					suffix++;
				}
							
				newClient.setName("New Client " + suffix);
				newClient.setAbbrev("NC " + suffix);
				
				newClient.setPassword(AES.encrypt("password"));
				newClient.setEmail("user@domain.com");
				
				Resource clientResource = ont.addClient(user, newClient);
				newClient.setClientResource(clientResource);
				
				clientName.setValue(newClient.getName());
				clientAbbrev.setValue(newClient.getAbbrev());
				clientPassword.setValue(AES.decrypt(newClient.getPassword()));
				clientEmail.setValue(newClient.getEmail());
						
				clientsTable.addItem(new Object[]{newClient.getName(), newClient.getAbbrev()}, newClient);
				
				// The table is rebuilt from the store, so the row added just above is replaced by
				// the freshly loaded list.
				refreshClientsTable();
				clientsTable.refreshRowCache();
				clientsTable.select(newClient);
				clientsTable.setCurrentPageFirstItemId(newClient);
				
				ont.addValueChange(newClient.getClientResource(), "hasClient", false, "false", "true", Driver.getInstance().getCurrentUser(), "Add Client '" + newClient.getName() + "'", true, false);
			}

		});
		
		deleteButton = new Button("Delete Client");
		deleteButton.setWidth("60%");
		deleteButton.setEnabled(false);
		// Removes the selected client from the store, clears the form and logs the deletion. With
		// no selection it only rebuilds the table.
		deleteButton.addListener(new Button.ClickListener(){
			public void buttonClick(ClickEvent event) {
				Object selectedItemID = clientsTable.getValue();
				
				if(selectedItemID != null){
					Item selectedItem = clientsTable.getItem(selectedItemID);
					String name = selectedItem.getItemProperty("Name").toString();
		       		String abbrev = selectedItem.getItemProperty("Abbrev").toString();
		       		
		       		// The Name and Abbrev shown in the row are copied onto the Client object
		       		// before removeClient receives it.
		       		Client client = (Client)clientsTable.getValue();
		       		client.setName(name);
		       		client.setAbbrev(abbrev);
		       		
		       		ont.removeClient(user, client);
		       		System.out.println("remove:" + client);
		       		
		       		refreshClientsTable();
		       		clientName.setValue("");
		    		clientAbbrev.setValue("");
		    		clientPassword.setValue("");
		    		clientEmail.setValue("");
					
		    		ont.addValueChange(client.getClientResource(), "hasClient", false, "true", "false", Driver.getInstance().getCurrentUser(), "Delete Client '" + client.getName() + "'", false, true);
				}
				
				
				refreshClientsTable();
			}
		});
		
		GridLayout clientsTableLayout = new GridLayout(1, 3);
		
		clientsTableLayout.addComponent(addButton, 0, 0);
		clientsTableLayout.addComponent(clientsTable, 0, 1);
		
		// The Bianco group gets no delete button.
		if(!Driver.groupName.equals("Bianco")){
			clientsTableLayout.addComponent(deleteButton, 0, 2);
		}
		
		VerticalLayout billsTableLayout = new VerticalLayout();
		
		System.out.println("group is:" + Driver.groupName);
		
		// The email buttons are shown only in test mode, to the admin user, or in the DM and
		// BernShur groups.
		if(Driver.testMode || user.getUsername().equals("admin") || Driver.groupName.equals("DM") || Driver.groupName.equals("BernShur")){
			billsTableLayout.addComponent(buttonsLayout);
		}
		
		billsTableLayout.setSpacing(true);
		billsTableLayout.setImmediate(true);
		
		HorizontalLayout addBillsLayout = new HorizontalLayout();
		addBillsLayout.setSpacing(true);
		addBillsLayout.setImmediate(true);
		
		billsTA = new TextArea("Bill #s");
		billsTA.setHeight("45px");
		billsTA.setWidth("250px");
		billsTA.setEnabled(false);
		billsTA.setImmediate(true);
		
		addBillsButton = new Button("Add Bill(s)");		
		addBillsButton.setImmediate(true);
		addBillsButton.setEnabled(false);
		// Parses the text area into bill numbers and links each bill found to the acting account
		// and to selClient. Bill numbers the store cannot find are reported together in one
		// notification.
		addBillsButton.addListener(new Button.ClickListener(){
			public void buttonClick(ClickEvent event) {
				System.out.println(billsTA.getValue());
            	
            	if(billsTA.getValue() == null) return;
            	
            	String list = billsTA.getValue().toString();
            	
        		// Newlines and commas both act as separators, and double quotes are stripped. For
        		// example, "hb 1"\nSB 2 gives the entries "hb 1" and "SB 2".
        		list = list.replace("\n", ",");
        		list = list.replace("\"", "");
        		
        		String[] billNums = list.split(",");
        		
        		String alertText = "";
        		
        		ArrayList<Bill> addedBills = new ArrayList<Bill>();
        		
        		for(String billNum : billNums){
        			String fixedBillNum = billNum.toUpperCase().trim();
        			
        			// A value with four dash-separated parts, such as W-X-Y-Z, is turned into "LSR
        			// Y".
        			if(fixedBillNum.split("[-]").length == 4){
        				//Has Full LSR Num
        				fixedBillNum = "LSR " + fixedBillNum.split("[-]")[2].trim();
        			}
        			
        			// Tries lookups in order until one returns a bill: the current state and
        			// session, the same lookup with the extra flag, the full LSR form using the
        			// raw entry, and then the server update call.
        			Bill bill = ont.getBill(Driver.currentState, fixedBillNum, Driver.currentSession);
        			
        			if(bill == null){
        				bill = ont.getBill(Driver.currentState, fixedBillNum, Driver.currentSession, true);
        			}
        			if(bill == null){
        				bill = ont.getBillByFullLSR(billNum);
        			}
        			if(bill == null){
        				bill = ont.getUpdatedLocalBillFromAdvoKitServer(bill);
        			}
        			System.out.println("add " + bill);
        			
        			if(bill == null){
        				alertText += "Bill " + fixedBillNum + " Not Found, ";
        			}
        			else{
        				ont.addBillToAccount(user, bill);
        				ont.addBillToClient(bill, selClient);
        				
        				// Drops the bill from the group's ignores list, so a newly added bill is
        				// no longer ignored by the group.
        				ont.removeObjectPropertyFromResource(Driver.getInstance().getCurrentUser().getGroupResource(), "ignores", bill.getBillResource());
        				
        				addedBills.add(bill);
        				
        				if(bill.getCrossfiledBillNum().length() > 2){
							String crossfileBillNum = bill.getCrossfiledBillNum();
							
							// Removes a zero that follows a space in the crossfile number, e.g.
							// "SB 012" becomes "SB 12", before looking it up in the bill's own
							// state and session. A crossfile found here goes only into addedBills.
							if(crossfileBillNum.contains(" 0")){
								crossfileBillNum = crossfileBillNum.replace(" 0", " ");
							}
							
							System.out.println("auto add crossfile (in add to account):" + crossfileBillNum + " for " + bill.getBillNum());
							
							Bill crossfiledBill = ont.getBill(bill.getState(), crossfileBillNum, bill.getSession());
							
							if(crossfiledBill != null){
								addedBills.add(crossfiledBill);
							}
						}
        				
        				// The bills table is rebuilt once for each bill added.
        				refreshBillsForClientTable(selClient);
        			}
        		}
        		
        		if(alertText.length() > 0 && Driver.getInstance() != null){
        			// Cuts off the trailing comma. For example, "Bill A Not Found, Bill B Not
        			// Found, " becomes "Bill A Not Found, Bill B Not Found".
        			alertText = alertText.substring(0, alertText.lastIndexOf(","));
        			
        			Driver.getInstance().getMainWindow().showNotification(alertText);
        		}
        		
        		// Clears the static groupBills cache, and the next call reloads it through the
        		// admin account.
        		NHOntologyClientInterface.groupBills = null;
        		ont.getBillsForAccount(ont.getUser("admin"));
			}
			
		});
		
		addBillsLayout.addComponent(billsTA);
		addBillsLayout.addComponent(addBillsButton);
		addBillsLayout.setComponentAlignment(addBillsButton, Alignment.MIDDLE_LEFT);
		
		billsTableLayout.addComponent(addBillsLayout);
		billsTableLayout.addComponent(billsTable);
		
		clientsTableLayout.setSizeFull();
		clientInfoLayout.setSizeFull();
		billsTableLayout.setSizeFull();
			
		// Three columns: the client list, the client details, and the bills area, expanding in the
		// ratio .2 : .3 : .4.
		GridLayout layout = new GridLayout(3, 1);
		layout.setSpacing(true);
		
		layout.addComponent(clientsTableLayout, 0, 0);
		layout.addComponent(clientInfoLayout, 1, 0);
		layout.addComponent(billsTableLayout, 2, 0);
		
		layout.setColumnExpandRatio(0, .2f);
		layout.setColumnExpandRatio(1, .3f);
		layout.setColumnExpandRatio(2, .4f);
	
		
		layout.setComponentAlignment(clientInfoLayout, Alignment.TOP_LEFT);
		layout.setSizeFull();
		
		setSizeFull();
		
		addComponent(layout);
		
		long end = System.currentTimeMillis();
		
		System.out.println("refresh clients panel in:" + (end-start));
	}
	
	/**
	 * Lists the client's stored documents, with a Download and a Delete link for each. The
	 * document travels in each button's data.
	 */
	protected void refreshFilesTable(final Client client){
		filesTable.removeAllItems();
		
		ArrayList<Document> docs;
		int index = 0;
		
		docs = ont.getClientFiles(Driver.getInstance().getCurrentUser(), client);
		
		for(final Document doc : docs){
						
			Button downloadButton = new Button("Download");
			downloadButton.setStyleName(Button.STYLE_LINK);
			downloadButton.setData(doc);
			downloadButton.addListener(new Button.ClickListener() {
	            public void buttonClick(ClickEvent event) {
	            	Button button = event.getButton();
	            	
	            	Document d = (Document)button.getData();
	            	// Paths are stored relative to Driver.dbDirectory and joined with a slash. The
	            	// file opens in a new browser window.
	            	String path = Driver.dbDirectory + "/" + d.getPath();
	            	
	            	System.out.println("download " + path);
	            	
	            	FileDownloadResource fdr = new FileDownloadResource(new File(path), getApplication());
	            	
	            	Driver.getInstance().getMainWindow().open(fdr, "_blank");
	            }
			});
			
			String name = doc.getName(); 
					
			Button deleteButton = new Button("Delete");
			deleteButton.setStyleName(Button.STYLE_LINK);
			deleteButton.setData(doc);
			deleteButton.addListener(new Button.ClickListener() {
	            public void buttonClick(ClickEvent event) {
	            	Button button = event.getButton();
	            	
	            	Document d = (Document)button.getData();
	            	String path = Driver.dbDirectory + "/" + d.getPath();
	            	
	            	System.out.println("delete " + path);
	            	
	            	File file = new File(path);
					
					// Makes the file writable for all users before deleting it from disk. The
					// store record is then removed, the list reloaded and the deletion logged.
					file.setWritable(true, false);
					
	            	System.out.println(file.canWrite());
	            	
	            	System.out.println("delete file:" + file.getAbsolutePath());
	        		
	        		file.delete();
	        			       		
	        		ont.removeFileFromBill(Driver.getInstance().getCurrentUser(), client, d);
	        		
	        		refreshFilesTable(client);
	        		
	        		ont.addValueChange(d.getFileResource(), "", false, "true", "false", Driver.getInstance().getCurrentUser(), "Delete File " + d.getName() + " from Client '" + selClient.getName() + "'", false, true);
	            }
			});
			
		    // Rows are keyed by document name. Table.addItem returns null for an id already
		    // present, so of two documents with the same name only the first gets a row.
		    filesTable.addItem(new Object[]{downloadButton, name, deleteButton}, name);
		}
		
		// Shows at least five rows. For example, 2 documents give 5 rows, while 9 give 10.
		filesTable.setPageLength(Math.max(5, docs.size()+1));	
	}
	
	/**
	 * Rebuilds the bills table for one client. It also points both email buttons at that client,
	 * which is why the selection listener relies on it. Each row carries listeners that write
	 * tracking, category, priority and position changes straight to the store.
	 */
	protected void refreshBillsForClientTable(final Client client){
		long start = System.currentTimeMillis();
		
		sendTestButton.setData(client);
		sendRealButton.setData(client);
		
		ArrayList<Bill> clientBills = ont.getClientBills(client.getClientResource());
		// ArrayList.clone gives a shallow copy, so the sorting below does not reorder the list
		// returned by the store.
		clientBills = (ArrayList<Bill>)clientBills.clone();
		
		System.out.println("num of client bills = " + clientBills.size());
		
		billsTable.removeAllItems();	
		
		billsTable.setCaption(clientBills.size() + " Bills For Client");
		
		int index = 0;
		
		// A failing comparison is printed and the unsorted order is kept, so the table still
		// fills.
		try{
			Collections.sort(clientBills);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		// Categories are read through the admin account for this client and sorted, which fixes
		// the option order in every row.
		catOptions = ont.getClientCategories(ont.getUser("admin"), client);
		Collections.sort(catOptions);
		
		//Now map each bill to its categories		
		HashMap<String,ArrayList<String>> map = ont.getClientBillCategoriesMap(client);
		
		//Now sort bills by client priority for these groups
		
		if(Driver.groupName.equals("Dupont") || Driver.groupName.equals("SPCG") || Driver.groupName.equals("Weston") || Driver.showClientsTab || Driver.groupName.equals("NHHA")){
			clientBills = ont.sortBillsByClientPriority(clientBills, client);
		}
		
		for(final Bill bill : clientBills){
			System.out.println("client bill:" + bill.getBillNum());
			
			// Every row starts ticked because every listed bill already belongs to the client.
			// Unticking removes the bill from the client; ticking again adds it back.
			final CheckBox cb = new CheckBox();
			cb.setImmediate(true);
			cb.setData(bill);
			cb.setValue(true);
			
			cb.addListener(new Button.ClickListener(){
				public void buttonClick(ClickEvent event) {
					final Bill bill = (Bill)cb.getData();
					
					// The previous value is taken to be the opposite of the new one. For example,
					// unticking logs prev "true" and new "false" under the interestedIn property.
					String prevValue = "" + !cb.booleanValue();
					String newValue = "" + cb.booleanValue();
										
					if(cb.booleanValue()){
						ont.addBillToClient(bill, client);
					}
					else{
						ont.removeBillFromClient(bill, client);
					}
					
					ValueChange valueChange = new ValueChange();
					
					valueChange.setResourceName(ont.getResourceName(client.getClientResource()));
					valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("interestedIn")));
					valueChange.setEncrypted(false);
					valueChange.setPrevValue(prevValue);
					valueChange.setNewValue(newValue);
					valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
					valueChange.setTime(new Date());
					
					if(cb.booleanValue()){
						valueChange.setDescription("Track " + bill.getBillNum() + " for Client '" + client.getAbbrev());
					}
					else{
						valueChange.setDescription("Untrack " + bill.getBillNum() + " from Client '" + client.getAbbrev());
					}
					
					ont.addValueChangeItem(valueChange);
				}
			});
			
			ArrayList<String> options = new ArrayList<String>();
			ArrayList<String> selections = new ArrayList<String>();
			
			// Category names for this bill come from the map keyed by bill number. A bill missing
			// from the map gets an empty list.
			billInCats = map.get(bill.getBillNum());
			
			if(billInCats == null) billInCats = new ArrayList<String>();
			
			Collections.sort(billInCats);
			
			//adding options first
			for(Category currentCat : catOptions){
				options.add(currentCat.getName());
				
				//setting selection second
				if(billInCats.contains(currentCat.getName())){
					selections.add(currentCat.getName());
				}
			}
			
			final MultiSelectComboBox categoriesCB = new MultiSelectComboBox(options, "Categories:", selections);
			
			categoriesCB.setWidth("90%");
			categoriesCB.setImmediate(true);
			
			categoriesCB.setData(bill);
			
			// Compares the combo's selection with the bill's categories as stored now, and changes
			// only the differences. For example, stored {A, B} and selected {B, C} remove A, add C
			// and leave B alone.
			categoriesCB.addListener(new Property.ValueChangeListener(){
				public void valueChange(ValueChangeEvent event) {
					
					ArrayList<String> selectedCategories = categoriesCB.getSelectedItems();
					
					// The listener detaches itself for the duration and re-attaches at the end, so
					// it is not re-entered for this box while its updates run.
					categoriesCB.removeListener(this);
					
					Bill bill = (Bill)categoriesCB.getData();
					
					System.out.println("updating bill:" + bill.getBillNum());
					
					billInCats = ont.getBillCategories(bill);
					
					System.out.println("Bill currently in:" + billInCats);
					
					for(final Category category : catOptions){
						boolean alreadyInCategory = billInCats.contains(category.getName());
					
						System.out.println("already in?\t" + category.getName() + "\t" + alreadyInCategory);
								    					
						if(alreadyInCategory && !selectedCategories.contains(category.getName())){
							System.out.println("remove bill from category:" + category);
							ont.removeBillFromCategory(bill, category);
							
							ont.addValueChange(selClient.getClientResource(), "categorizes", false, "true", "false", user, "Remove " + bill.getBillNum() + " from Category '" + category.getName() + "'", false, false);
							
							billInCats.remove(category.getName());
						}
						else if(!alreadyInCategory && selectedCategories.contains(category.getName())){							
							System.out.println("add bill to category:" + category);
							ont.addBillToCategory(bill, category);	
							
							ont.addValueChange(selClient.getClientResource(), "categorizes", false, "false", "true", user, "Add " + bill.getBillNum() + " to Category '" + category.getName() + "'", false, false);
							
							billInCats.add(category.getName());
						}
					}
					
					categoriesCB.addListener(this);
					
				}
			});
			
			// Prefixes "* " for a priority bill and appends a crossfile number longer than three
			// characters. For example, "HB 5" crossfiled with "SB 7" shows as "HB 5 (SB 7)".
			String billNumField = bill.getBillBumWithWithdrawnStatus();
			
			if(bill.isPriority()){
				billNumField = "* " + billNumField;
			}
			
			if(bill.getCrossfiledBillNum() != null && bill.getCrossfiledBillNum().length() > 3){
				billNumField += " (" + bill.getCrossfiledBillNum() + ")";
			}
			
			final SortableComboBox priorityCB = new SortableComboBox();
			priorityCB.setWidth("90%");
			
			for(String priority : ont.getPriorityOptions()){
				priorityCB.addItem(priority);
			}
			
			// Starts at the client's stored priority. Clearing the combo removes the priority
			// instead of storing null.
			priorityCB.setValue(ont.getClientPriorityForBill(client, bill));
			
			priorityCB.setImmediate(true);
			priorityCB.addListener(new Property.ValueChangeListener(){
				public void valueChange(ValueChangeEvent event) {
					System.out.println(priorityCB.getValue());
					
					if(priorityCB.getValue() == null){
						ont.removeClientPriority(client, bill);
						return;
					}
					
					ont.setClientPriorityForBill(client, bill, priorityCB.getValue().toString());
				}				
			});
			
			final SortableComboBox positionCB = new SortableComboBox();
			positionCB.setWidth("90%");
			
			for(String position : ont.getPositionOptionsList()){
				positionCB.addItem(position);
			}
			
			// Starts at the client's stored position. Clearing the combo removes the position from
			// the store.
			positionCB.setValue(ont.getClientPosition(client, bill));
			
			positionCB.setImmediate(true);
			positionCB.addListener(new Property.ValueChangeListener(){
				public void valueChange(ValueChangeEvent event) {
					System.out.println(positionCB.getValue());
					
					if(positionCB.getValue() == null){
						ont.removeClientPosition(client, bill);
						return;
					}
					
					ont.setClientPosition(client, bill, positionCB.getValue().toString());
				}				
			});
			
			// For the listed groups the row has five cells, with Position replacing Categories for
			// DB. For all other groups it has four cells. The cell order must match the columns
			// declared in refresh().
			if(Driver.groupName.equals("Dupont") || Driver.groupName.equals("SPCG") || Driver.groupName.equals("Judiciary") || Driver.groupName.equals("Weston") || Driver.showClientsTab || Driver.groupName.equals("NHHA") || Driver.groupName.equals("NHMS") || Driver.groupName.equals("DOS") || Driver.groupName.equals("DM") || Driver.groupName.equals("BernShur")){
				billsTable.addItem(new Object[]{cb, Driver.groupName.equals("DB") ? positionCB : categoriesCB, priorityCB, billNumField, bill.getTitle()}, index++);
			}
			else{
				billsTable.addItem(new Object[]{cb, categoriesCB, billNumField, bill.getTitle()}, index++);
			}
		}
		
		billsTable.refreshRowCache();
		
		// Resets the shared scratch list, so it does not keep pointing at the last row's
		// categories.
		billInCats = new ArrayList<String>();
		
		long end = System.currentTimeMillis();
		
		System.out.println("refresh bill clients in:" + (end-start));
	}
	
	/**
	 * Shows one checkbox per known subject, ticked when the client tracks that subject. The
	 * pending add and remove lists are emptied first, so changes not saved before this call are
	 * dropped.
	 */
	protected void refreshSubjectsTable(final Client client){
		subjectsTable.removeAllItems();
		
		addSubjs.clear();
		removeSubjs.clear();
				
		int index = 0;
				
		Collections.sort(subjects);
		
		for(final BillSubject subject : subjects){
						
			final CheckBox cb = new CheckBox();
			cb.setImmediate(true);
			boolean isTracked = ont.isClientTrackingSubject(client, subject.getName());
			cb.setValue(isTracked);
			cb.addListener(new Button.ClickListener(){
				public void buttonClick(ClickEvent event) {
					// A toggle only moves the name between the pending lists. For example, ticking
					// then unticking X leaves addSubjs empty and removeSubjs holding X. Nothing is
					// written until Save Subjects, though the bills table is rebuilt on each
					// toggle.
					if(cb.booleanValue()){
						addSubjs.add(subject.getName());
						removeSubjs.remove(subject.getName());
					}
					else{
						addSubjs.remove(subject.getName());
						removeSubjs.add(subject.getName());
					}
					
					refreshBillsForClientTable(client);
				}
			});
			
			subjectsTable.addItem(new Object[]{cb, subject.getName()}, index++);
		}
		
		subjectsTable.refreshRowCache();
	}
}
