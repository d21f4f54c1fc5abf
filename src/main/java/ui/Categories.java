/*
 * Vaadin panel that lets the current user manage bill categories: a sorted category list, an
 * editor for the selected category's name, keywords and emails, its client links, and the bills
 * filed under it. refresh() builds every component and wires the listeners. Picking a row in
 * categoriesTable fires categorySelectionListener, which fills the editor and calls
 * refreshClientCategoryTable and refreshBillsInCategoryTable. Checkbox and combo-box listeners
 * write each change through ont and log it with addValueChange, passing old and new values as
 * "false"/"true" strings. The clients field is a shared cache reloaded by several methods, and
 * refresh() must run before the refresh helpers because it creates clientCategoriesTable,
 * selectAllButton and the live billsTable.
 */
package ui;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Account;
import util.Bill;
import util.Category;
import util.Client;

public class Categories extends SystemPanel{

	/**
	 * Source of all categories, clients and bills; every read and write in this panel goes through
	 * it.
	 */
	private NHOntologyClientInterface ont;
	
	/**
	 * Item ids are the Category objects themselves, so getValue() returns a Category, and the
	 * listeners cast it directly.
	 */
	private final Table categoriesTable = new Table();
	/**
	 * Kept so refresh() can detach the previous listener from the reused categoriesTable before it
	 * attaches a new one.
	 */
	private Property.ValueChangeListener categorySelectionListener;
	/**
	 * Null until refresh() creates it, so refreshClientCategoryTable must not run before then.
	 */
	private Table clientCategoriesTable;
    /**
     * Cache of the current user's clients, reloaded by refresh, refreshTable and
     * refreshClientCategoryTable; the select-all caption logic and the bill combo-box listener
     * iterate it.
     */
    private ArrayList<Client> clients;
    
    /**
     * Its caption also stores state: the click handler chooses add or remove by reading the
     * caption text.
     */
    private Button selectAllButton;
	/**
	 * Replaced with a captioned table in refresh(); this first instance only keeps the field
	 * non-null until then.
	 */
	private Table billsTable = new Table();
    
     
    public Categories(NHOntologyClientInterface initOnt) {
        	super();
        	ont = initOnt;
	}
     
		   
	/**
	 * Rebuilds the category list for the current user and optionally selects selCat, which also
	 * loads that category's client table.
	 */
	protected void refreshTable(Category selCat){ 
		categoriesTable.removeAllItems();
		clients = ont.getClients(Driver.getInstance().getCurrentUser());
		ArrayList<Category> cats = ont.getCategories(Driver.getInstance().getCurrentUser());
    	
		try{
			// Uses Category's natural ordering; if sorting throws, the trace is printed and the
			// list keeps its original order.
			Collections.sort(cats);
		}catch(Exception e){e.printStackTrace();}
		for (int i = 0; i < cats.size(); i ++){
			Category cat  = cats.get(i);
			categoriesTable.addItem(new Object[]{cat.getName()}, cat);
	    	
		}
		
		// The client table is loaded only for a real selection, so the call refreshTable(null) in
		// refresh() works even before clientCategoriesTable exists.
		if (selCat != null){
		 	categoriesTable.setValue(selCat);
		 	refreshClientCategoryTable(selCat);
		}
		// indexOf returns -1 when selCat is null or not in the list.
		categoriesTable.setCurrentPageFirstItemIndex(cats.indexOf(selCat));
		categoriesTable.select(selCat);
		// Shows one row more than the number of categories, capped at 20: 5 categories give 6
		// rows, 30 give 20.
		categoriesTable.setPageLength(Math.min(20, cats.size()+1));
	}
	
	/**
	 * Fills billsTable with one row per bill in cat, each with a checkbox that starts ticked,
	 * because every listed bill is in the category.
	 */
	protected void refreshBillsInCategoryTable(final Category cat){
		ArrayList<Bill> inCatBills = ont.getBillsInCategory(Driver.getInstance().getCurrentUser(), cat.getName());
		System.out.println("# blls in cat...:" + inCatBills.size());
		// The caption carries the live count, for example "12 Bills in Category".
		billsTable.setCaption("" + inCatBills.size() + " Bills in Category");
		for (Bill b : inCatBills){
			System.out.println("\t" + b.getBillNum());
		}
		
		// This is a copy of the static list, so the in-place sort and the per-row removal
		// below do not change it for other readers of allBills.
		ArrayList<Bill> allBills = new ArrayList<Bill>(NHOntologyClientInterface.allBills);
		billsTable.removeAllItems();
		int index = 0;
		
		try{
			Collections.sort(inCatBills);
			Collections.sort(allBills);
		}catch(Exception e){e.printStackTrace();}
		
		for (final Bill bill : inCatBills){
			
			final CheckBox cb = new CheckBox();
			cb.setImmediate(true);
			cb.setData(bill);
			cb.setValue(true);
			// The listener reads the box's new state: ticked adds the bill to cat and logs
			// false→true, unticked removes it and logs true→false. The row stays in the table
			// until the next refresh.
			cb.addListener(new Button.ClickListener() {
				
				public void buttonClick(Button.ClickEvent event) {
					Bill bill = (Bill) cb.getData();
					if (cb.booleanValue() == true){ //then add bill
						ont.addBillToCategory(bill, cat);
						ont.addValueChange(cat.getCatResource(), "categorizes", false, "false", "true", Driver.getInstance().getCurrentUser(), "Categorize " + bill.getBillNum() + " in " + cat.getName(), false, false);
						// When the clients tab is hidden, a newly categorized bill is also
						// attached to the user's account.
						if (!Driver.showClientsTab){
							ont.addBillToAccount(Driver.getInstance().getCurrentUser(), bill);
							// With the clients tab hidden, the bill is also tied to the account
							// and to the first cached client, if one exists.
							if (clients.size() > 0)
								ont.addBillToClient(bill, clients.get(0)); // add to first client
						}
						
					}else{ //then remove bill
						ont.removeBillFromCategory(bill, cat);
						ont.addValueChange(cat.getCatResource(), "categorizes", false, "true", "false", Driver.getInstance().getCurrentUser(), "De-Categorize " + bill.getBillNum() + " from " + cat.getName(), false, false);
					}
				}
			});
		
			// This condition must match the one in refresh() that adds the "Clients" column,
			// because the row arrays below have four cells in one case and three in the other.
			if (Driver.showClientsTab || Driver.getInstance().getCurrentUser().getUsername().equals("admin")){
				final MultiSelectComboBox clientsCB ;
			    ArrayList<String> options = new ArrayList<String>();
			    ArrayList<String> selections = new ArrayList<String>();
				// Options are the clients that have this category. Preselected entries are those
				// already interested in the bill.
				ArrayList<Client> clientOptions = ont.getClientsWithCategory(Driver.getInstance().getCurrentUser(), cat);
				
				selections = new ArrayList<String>();
			    options = new ArrayList<String>();

				for (Client client : clientOptions){
					options.add(client.getAbbrev());
					if (ont.hasInterestedClient(bill, client)){
						selections.add(client.getAbbrev());
					}
				}
				clientsCB = new MultiSelectComboBox(options, " Clients:", selections);
				clientsCB.setWidth("90%");
				clientsCB.setImmediate(true);
				// Compares the new selection with every cached client, not just the options. An
				// interested client that is no longer selected is removed, and a selected client
				// that is not yet interested is added. Clients whose state already matches are
				// left alone.
				clientsCB.addListener(new Property.ValueChangeListener(){
					public void valueChange(Property.ValueChangeEvent event) {
						ArrayList<String> selectedClients = clientsCB.getSelectedItems();
						ArrayList<String> clientsToRemove = new ArrayList<String>();
						for (Client client : clients){
							boolean alreadyInterested = ont.hasInterestedClient(bill, client);
							if (alreadyInterested && !selectedClients.contains(client.getAbbrev())){
								ont.removeBillFromClient(bill, client);
								ont.addValueChange(client.getClientResource(), "interestedIn", false, "true", "false", Driver.getInstance().getCurrentUser(), "Remove Bill " + bill.getBillNum() + " from Client '" + client.getAbbrev() + "'", false, false);
							}
							if (!alreadyInterested && selectedClients.contains(client.getAbbrev())){
								ont.addBillToClient(bill, client);
								ont.addValueChange(client.getClientResource(), "interestedIn", false, "false", "true", Driver.getInstance().getCurrentUser(), "Add Bill " + bill.getBillNum() + " to Client '" + client.getAbbrev() + "'", false, false);
								// Adding a client interest also puts the bill back into cat, so a
								// bill whose checkbox was unticked is recategorized.
								ont.addBillToCategory(bill, cat); //make sure bill is in category
								ont.addValueChange(cat.getCatResource(), "categorizes", false, "false", "true", Driver.getInstance().getCurrentUser(), "Categorize " + bill.getBillNum() + " in " + cat.getName(), false, false);

							}
						}
					}
				});
				// Display number: priority bills get a "* " prefix, and a crossfiled number longer
				// than three characters is appended; for example priority "HB12" crossfiled with
				// "SB456" shows as "* HB12 (SB456)".
				String billNumField = bill.getBillNum();
				if (bill.isPriority()) billNumField = "* " + billNumField;
				if (bill.getCrossfiledBillNum() != null && bill.getCrossfiledBillNum().length() > 3){
					billNumField += " (" + bill.getCrossfiledBillNum() + ")";
				}

				// Rows are keyed by a running index, not by the Bill, so row ids restart at 0 on
				// each rebuild.
				billsTable.addItem(new Object[]{cb, clientsCB, billNumField, bill.getTitle()}, index++);
			}else{
				String billNumField = bill.getBillNum();
				if (bill.isPriority()) billNumField = "* " + billNumField;
				if (bill.getCrossfiledBillNum() != null && bill.getCrossfiledBillNum().length() > 3){
					billNumField += " (" + bill.getCrossfiledBillNum() + ")";
				}
				billsTable.addItem(new Object[]{cb, billNumField, bill.getTitle()}, index++);
			}
			
			allBills.remove(bill);

		}
		 
		// Forces the table to redraw component cells after the rows are replaced.
		billsTable.refreshRowCache();
	}
	
	/**
	 * Reloads the clients cache and lists one checkbox per client, ticked when that client already
	 * has cat.
	 */
	protected void refreshClientCategoryTable(final Category cat){
		clients = ont.getClients(Driver.getInstance().getCurrentUser());
		System.out.println("in refresh cat clients:" + clients.size());
		clientCategoriesTable.removeAllItems();
		int index = 0;
		for (final Client client : clients){
			final CheckBox cb = new CheckBox();
			cb.setImmediate(true);
			cb.setData(client);
			if (ont.hasClientCategory(Driver.getInstance().getCurrentUser(), client.getClientResource(), cat.getName())){
				cb.setValue(true);
			}else{
				cb.setValue(false);
			}
			cb.addListener(new Button.ClickListener() {
				
				public void buttonClick(Button.ClickEvent event) {
					if (cb.getData() != null){
						// Uses the category currently selected in categoriesTable, which shadows
						// the cat parameter, so a click acts on whatever row is selected at that
						// moment.
						Category cat = (Category) categoriesTable.getValue();
						Client selClient = (Client) cb.getData();
						// Ticking adds a hasCategory link from client to category; unticking
						// removes it. Each change is logged with matching old and new values.
						if (cb.booleanValue() == true){
							ont.addObjectPropertyToResource(client.getClientResource(), "hasCategory", cat.getCatResource());
							ont.addValueChange(client.getClientResource(), "hasCategory", false, "false", "true", Driver.getInstance().getCurrentUser(), "Add Category '" + cat.getName() + "' to Client '" + client.getAbbrev() + "'", false, false);
						}else{
							ont.removeObjectPropertyFromResource(client.getClientResource(), "hasCategory", cat.getCatResource());
							ont.addValueChange(client.getClientResource(), "hasCategory", false, "true", "false", Driver.getInstance().getCurrentUser(), "Remove Category '" + cat.getName() + "' from Client '" + client.getAbbrev() + "'", false, false);
						}
					    // The select-all caption and the bill combo-box options both depend on
					    // which clients have the category, so both are recomputed after each
					    // change.
					    updateSelectAllButton(cat);
					    refreshBillsInCategoryTable(cat);

					}
				}
			});
			clientCategoriesTable.addItem(new Object[]{cb, client.getName()}, index++);
		}
		// Overrides the page length of 7 set in refresh() once the table holds rows.
		clientCategoriesTable.setPageLength(15);
		clientCategoriesTable.refreshRowCache();
	}
	
	/**
	 * Shows "Unselect All Clients" only when every cached client has cat: 3 of 3 gives "Unselect",
	 * 2 of 3 gives "Select". It relies on clients being current.
	 */
	protected void updateSelectAllButton(Category cat) {
		if (ont.getClientsWithCategory(Driver.getInstance().getCurrentUser(), cat).size() == clients.size()){
			selectAllButton.setCaption("Unselect All Clients");
		}else{
			selectAllButton.setCaption("Select All Clients");
		}		
	}


	@Override
	public void refresh() {
		// Rebuilds the whole panel from scratch; the old components are removed and new ones are
		// created on each call.
		this.updateCurrentPanelMap();
		clients = ont.getClients(Driver.getInstance().getCurrentUser());
		removeAllComponents();
		
		final Account user = Driver.getInstance().getCurrentUser();


		categoriesTable.addContainerProperty("Name",  String.class , null, "Name" , null, Table.ALIGN_LEFT);
		categoriesTable.setWidth("100%");
		categoriesTable.setSelectable(true);
		categoriesTable.setImmediate(true);
		// Fills the list with nothing selected; at this point clientCategoriesTable does not exist
		// yet.
		refreshTable(null);

                
		// The editor stays disabled until a category is selected, and it is disabled again when
		// the selection is cleared.
		final Form categoryInfoEditor = new Form();
		categoryInfoEditor.setWidth("100%");

		final TextField editCatNameTF = new TextField("Name");
		editCatNameTF.setImmediate(true);
		editCatNameTF.setWidth("100%");

		final TextField keywordsTF = new TextField("Keywords");
		keywordsTF.setImmediate(true);
		keywordsTF.setWidth("100%");
		
		final TextField emailsTF = new TextField("Emails");
		emailsTF.setImmediate(true);
		emailsTF.setWidth("100%");
		
		final Button saveButton = new Button("Save");
		saveButton.setWidth("50%");
		
		// Created fresh on each refresh and disabled until the selection listener enables it.
		selectAllButton = new Button("Select All Clients");
		selectAllButton.setStyleName("link");
		selectAllButton.setEnabled(false);
		selectAllButton.setImmediate(true);
		
		this.clientCategoriesTable = new Table("Clients:");
		clientCategoriesTable.addContainerProperty("Related",  CheckBox.class , null, "For" , null, Table.ALIGN_CENTER);
		clientCategoriesTable.addContainerProperty("Name",  String.class , null, "Name" , null, Table.ALIGN_LEFT);
		
		clientCategoriesTable.setColumnExpandRatio("Related", 0.2f);
		clientCategoriesTable.setColumnExpandRatio("Name", 0.7f);
		clientCategoriesTable.setPageLength(7);
		clientCategoriesTable.setImmediate(true);
		clientCategoriesTable.setWidth("100%");
		
		categoryInfoEditor.addField("Name", editCatNameTF);
		categoryInfoEditor.addField("Keywords", keywordsTF);
		categoryInfoEditor.addField("Emails", emailsTF);
		categoryInfoEditor.addField("Save", saveButton);
		// The client-related fields are shown only when the clients tab is on or the user is
		// "admin", the same test used for the bills table's "Clients" column.
		if (Driver.showClientsTab || Driver.getInstance().getCurrentUser().getUsername().equals("admin")){
			categoryInfoEditor.addField("Select All", selectAllButton);
			categoryInfoEditor.addField("Clients", clientCategoriesTable);
		}
		categoryInfoEditor.setEnabled(false);
		
		

		// Recreated here; refreshBillsInCategoryTable fills this instance, whose column set
		// depends on the clients-tab test.
		this.billsTable = new Table("Bills in Category");
		billsTable.addContainerProperty("Related",  CheckBox.class , null, "In" , null, Table.ALIGN_CENTER);
		if (Driver.showClientsTab || Driver.getInstance().getCurrentUser().getUsername().equals("admin")){
			billsTable.addContainerProperty("Clients",  MultiSelectComboBox.class , null, "Clients" , null, Table.ALIGN_LEFT);
		}
		billsTable.addContainerProperty("Bill Num",  String.class , null, "Bill #" , null, Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Title",  String.class , null, "Title" , null, Table.ALIGN_LEFT);
		
		
		if (Driver.showClientsTab || Driver.getInstance().getCurrentUser().getUsername().equals("admin")){
			billsTable.setColumnExpandRatio("Related", 0.1f);
			billsTable.setColumnExpandRatio("Bill Num", 0.2f);
			billsTable.setColumnExpandRatio("Title", 0.3f);
			billsTable.setColumnExpandRatio("Clients", 0.3f);
		}else{
			billsTable.setColumnExpandRatio("Related",0.1f);
			billsTable.setColumnExpandRatio("Bill Num",0.25f);
			billsTable.setColumnExpandRatio("Title",0.5f);
		}

		billsTable.setPageLength(10);
		billsTable.setImmediate(true);
		billsTable.setWidth("100%");
		

		//header addition layout
		GridLayout header = new GridLayout(2,1);
		header.setSpacing(true);
		header.setWidth("100%");
		
		Form catNameForm = new Form();
		final TextField catNameTF = new TextField("Name");
		catNameTF.setWidth("95%");
		catNameForm.addField("Name", catNameTF);
		
		Button addButton = new Button("Add Category");
		addButton.setWidth("70%");
		// The new category's name is the fixed text "New Category", so a second click reports that
		// it already exists until the first one is renamed.
		addButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				String newCatName = "New Category";
				
				if (newCatName.length() == 0){
					Driver.getInstance().getMainWindow().showNotification("No Text Entered");
				}else if (ont.hasCategory(user, newCatName)){
					Driver.getInstance().getMainWindow().showNotification("Category '" + newCatName + "' Already Exists");
				}else{
					// After the category is created and logged, refreshTable(cat) rebuilds the
					// list and selects the new entry, which opens it in the editor.
					Category cat = ont.addCategory(user, newCatName);
					ont.addValueChange(cat.getCatResource(), "", false, "", "", user, "Added Category '" + cat.getName() + "'", true, false);
					ArrayList<Category> cats = ont.getCategories(user);
					int catListSize = cats.size();
					categoriesTable.addItem(new Object[]{newCatName}, cat);
					refreshTable(cat);
					categoriesTable.refreshRowCache();
					catNameTF.setValue("");
					
					// With the clients tab hidden, the new category is linked to the first cached
					// client, if there is one.
					if (!Driver.showClientsTab && clients.size() > 0)
						ont.addCategoryToClient(user, clients.get(0).getName() , newCatName);
				}
			}
		});
		header.setColumnExpandRatio(0, 0.8f);
		header.setColumnExpandRatio(1, 0.2f);
		header.setComponentAlignment(catNameForm, Alignment.MIDDLE_LEFT);
		header.setComponentAlignment(addButton, Alignment.MIDDLE_LEFT);	
		
		final Button deleteButton = new Button("Delete Category");
		deleteButton.setWidth("70%");
		deleteButton.setEnabled(false);
		deleteButton.addListener(new Button.ClickListener() {
			
			// Looks up the Category before removing it so that its resource can still be passed to
			// the delete log entry, then clears the list selection and the editor fields.
			public void buttonClick(Button.ClickEvent event) {
				Object selectedItemID = categoriesTable.getValue();
				Account user = Driver.getInstance().getCurrentUser();
				if (selectedItemID != null){
					Item selectedItem = categoriesTable.getItem(selectedItemID);
					String name = selectedItem.getItemProperty("Name").toString();
					Category cat = ont.getCategory(user, name);
					ont.removeCategory(user, name);
					ont.addValueChange(cat.getCatResource(), "", false, "", "", user, "Delete Category '" + name + "'", false, true);
					refreshTable(null);
					editCatNameTF.setValue("");
					keywordsTF.setValue("");
					emailsTF.setValue("");
					selectAllButton.setEnabled(false);
					clientCategoriesTable.removeAllItems();
				}
			}
		});
		
		
		//layout the Categories
		GridLayout categoriesTableLayout = new GridLayout(1,3);
		// Three stacked rows: the Add button, the category list and the Delete button.
		categoriesTableLayout.addComponent(addButton, 0, 0);
		categoriesTableLayout.addComponent(categoriesTable, 0, 1);
		categoriesTableLayout.addComponent(deleteButton, 0, 2);
		categoriesTableLayout.setWidth("100%");
		
		VerticalLayout billsTableLayout = new VerticalLayout();
		billsTableLayout.addComponent(billsTable);
		billsTableLayout.setWidth("100%");
		
		//main layout
		GridLayout layout = new GridLayout(3,1);
		layout.setSpacing(true);
		layout.setSizeFull();
		layout.addComponent(categoriesTableLayout,0,0);
		layout.addComponent(categoryInfoEditor,1,0);
		layout.addComponent(billsTableLayout,2,0);
		
		layout.setColumnExpandRatio(0, 0.2f);
		layout.setColumnExpandRatio(1, 0.3f);
		layout.setColumnExpandRatio(2, 0.45f);
		
		layout.setComponentAlignment(categoryInfoEditor, Alignment.TOP_LEFT);
		
		addComponent(layout);	
		setSizeFull();
		
		//Actions for buttons
		
		selectAllButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				Category cat = (Category) categoriesTable.getValue();
				// The match is case-sensitive, so "Unselect All Clients" does not contain "Select"
				// and goes to the remove branch. The add branch uses the cached clients; the
				// remove branch reloads them into a local list.
				if (selectAllButton.getCaption().contains("Select")){ //add
					selectAllButton.setCaption("Unselect All Clients");
					for (Client client : clients){
						ont.addCategoryToClient(user, client.getName(), cat.getName());
						ont.addValueChange(client.getClientResource(), "hasCategory", false, "false", "true", Driver.getInstance().getCurrentUser(), "Add Category '" + cat.getName() + "' to Client '" + client.getAbbrev() + "'", false, false);
					}
				}else{ //remove
					selectAllButton.setCaption("Select All Clients");
					ArrayList<Client> clients = ont.getClients(user);
					for (Client client : clients){
						ont.removeCategoryFromClient(user, client.getName(), cat.getName());
						ont.addValueChange(client.getClientResource(), "hasCategory", false, "true", "false", Driver.getInstance().getCurrentUser(), "Remove Category '" + cat.getName() + "' from Client '" + client.getAbbrev() + "'", false, false);
					}
				}
				// Rebuilds the client checkboxes so they show the bulk change.
				refreshClientCategoryTable(cat);
			}

		});
		
		
		// categoriesTable is the same instance across refreshes, so without this each refresh
		// would add another listener and a selection would be handled several times.
		if (categorySelectionListener != null){
			categoriesTable.removeListener(categorySelectionListener);
		}
		categorySelectionListener = new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
			    Object itemID = categoriesTable.getValue();
			    Item item = categoriesTable.getItem(itemID);
				
				if (itemID != null && item != null){
					Category cat = (Category) itemID;
					// Reloads the category by name through the "admin" account's lookup, so the
					// editor shows that stored copy.
					cat = ont.getCategory(ont.getUser("admin"),cat.getName());
					deleteButton.setEnabled(true);
					editCatNameTF.setEnabled(true);
					keywordsTF.setEnabled(true);
					emailsTF.setEnabled(true);
					saveButton.setEnabled(true);
					categoryInfoEditor.setEnabled(true);
					editCatNameTF.setValue(cat.getName());
					editCatNameTF.setImmediate(true);
					// Save splits this text on ";", so keywords typed into the field are read back
					// using that separator.
					keywordsTF.setValue(NHOntologyClientInterface.makeListIntoString(cat.getKeywords()));
					keywordsTF.setImmediate(true);
					emailsTF.setValue(cat.getEmails());
					emailsTF.setImmediate(true);
					selectAllButton.setEnabled(true);
					if (ont.getClientsWithCategory(user, cat).size() == clients.size()){
						selectAllButton.setCaption("Unselect All Clients");
					}else{
						selectAllButton.setCaption("Select All Clients");
					}
					if (Driver.showClientsTab || Driver.getInstance().getCurrentUser().getUsername().equals("admin")){
						refreshClientCategoryTable(cat);
					}
					refreshBillsInCategoryTable(cat);
					updateSelectAllButton(cat);
				}else{
					editCatNameTF.setValue("");
					editCatNameTF.setEnabled(false);
					keywordsTF.setValue("");
					keywordsTF.setEnabled(false);
					emailsTF.setValue("");
					emailsTF.setEnabled(false);
					saveButton.setEnabled(false);
					selectAllButton.setEnabled(false);
					clientCategoriesTable.removeAllItems();
					categoryInfoEditor.setEnabled(false);
					billsTable.removeAllItems();
					deleteButton.setEnabled(false);
				}
			}
		};
		categoriesTable.addListener(categorySelectionListener);
		
		// Builds a new Category from the editor, keeping the selected category's resource. The
		// same updateCategoryName call is used whether or not the name changed.
		saveButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				Object id = categoriesTable.getValue();
				if (id != null){
					Category cat = (Category) id;
					Category updateCat = new Category();
					updateCat.setName(cat.getName());
					updateCat.setEmails(emailsTF.getValue().toString());
					// Each part is trimmed: "tax; budget ;" gives ["tax", "budget"], since split
					// drops the trailing empty part, while "a;;b" keeps an empty middle entry.
					String[] list = keywordsTF.getValue().toString().split(";");
					
					ArrayList<String> keywords = new ArrayList<String>();
					for (String item : list){
						keywords.add(item.trim());
					}
					updateCat.setKeywords(keywords);

					String newName = editCatNameTF.getValue().toString();
					
					if (newName == null){
						return;
					}else if (newName.equals(cat.getName())){ //name unchanged
						updateCat.setCatResource(cat.getCatResource());
						ont.updateCategoryName(updateCat, newName);
						refreshTable(updateCat);
					}else{
						// A rename to a name another category already has is rejected with a
						// notification and nothing is written; otherwise the rename is logged with
						// the old and new names before it is applied.
						if (ont.hasCategory(user, newName)){
							Driver.getInstance().getMainWindow().showNotification("Category '" + newName + "' Already Exists");
						}else{
							//update category name 
							ont.addValueChange(cat.getCatResource(), "hasCategoryName", false, cat.getName(), newName, user, "Changed Category Name from '" + cat.getName() + "' to '" + newName + "'", false, false);
							updateCat.setCatResource(cat.getCatResource());
							ont.updateCategoryName(updateCat, newName);
							refreshTable(updateCat);
						}
					}
				}
			}
		});
		
		// Called last, after every component and listener exists.
		makeReadOnly(shouldLock());
	}

}
