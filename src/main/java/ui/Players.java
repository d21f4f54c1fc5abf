/*
 * Builds a two-pane panel: bills for the current user on the left and, for the selected bill, an
 * editable table of the people ("players") linked to it on the right. refresh() rebuilds every
 * widget and wires the listeners. Selecting a bill stores it in the bill field, which the add and
 * delete handlers read. Each edit writes through the ontology client with setDataPropertyValue and
 * then records an entry with addValueChange. Notes and contact info are passed through AES.encrypt
 * before storing and AES.decrypt for display. savedNamesCB and deleteButton are only created in
 * refresh(), so it must run before refreshNameCB or the actor-table listener.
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
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.AES;
import util.Account;
import util.Bill;
import util.BillActor;

public class Players extends SystemPanel {

	private NHOntologyClientInterface ont;

	private Table billsTable, actorsTable;
	private Form infoForm;
	private Button deleteButton;

	/**
	 * The bill currently selected in billsTable. The bills-table listener sets it and clears it to
	 * null when the selection is cleared.
	 */
	protected Bill bill;
	protected BillActor actor;
	private ComboBox savedNamesCB;
	
	private float width;

	/**
	 * Creates empty tables and a form so the fields are non-null before the first refresh(), which
	 * replaces all of them.
	 */
	public Players(NHOntologyClientInterface initOnt) {
		billsTable = new Table();
		actorsTable = new Table();
		infoForm = new Form();
		ont = initOnt;
		setSizeFull();
	}

	/**
	 * Rebuilds every actor row for the given bill, and a null bill just empties the table. Actors
	 * are sorted by their natural order. Each row gets its own widgets, whose listeners capture
	 * that row's actor and the bill argument. The row id is the actor's Resource, so the table's
	 * selected value is a Resource.
	 */
	protected void refreshActorsTable(final Bill bill) {
		if(bill == null) {
			System.out.println("bill is null");
			actorsTable.removeAllItems();
			return;
		}
		// The actor list is scoped to the current user as well as the bill.
		ArrayList<BillActor> actors = ont.getActorsForBill(Driver.getInstance().getCurrentUser(),bill);
		Collections.sort(actors);
		actorsTable.removeAllItems();
		int index = 0;
		for(final BillActor actor : actors) {
			final ComboBox positionCB = new ComboBox();
			for(String option : ont.getIntendedVoteOptions()) {
				positionCB.addItem(option);
			}
			// The stored position is set before the listener is attached, so filling the row does
			// not write it back or log a change.
			positionCB.setValue(actor.getPosition());
			positionCB.setImmediate(true);
			positionCB.setWidth("90%");
			positionCB.addListener(
					new Property.ValueChangeListener() {

						@Override
						public void valueChange(Property.ValueChangeEvent event) {
							Object value = event.getProperty().getValue();
							// The old value is read from the ontology, not the actor object, so
							// the log entry records what was actually stored before this write.
							String prevValue = ont.getPropertyStringValue(actor.getBillActorResource(), "hasActorPosition");
							// A cleared selection is stored as a single space rather than null.
							String newValue = value == null ? " " : value.toString();
							System.out.println("set position for actor to:"+value);
							ont.setDataPropertyValue(actor.getBillActorResource(), "hasActorPosition", newValue);
							ont.addValueChange(actor.getBillActorResource(), "hasActorPosition", false, prevValue, newValue, Driver.getInstance().getCurrentUser(), "Set Position of Player '"+actor.getName()+"' for "+bill.getBillNum()+" to "+newValue, false, false);
						}
					}
					);
			final TextArea noteTA = new TextArea();
			noteTA.setWidth("95%");
			// The stored note is decrypted for display, and the listener below encrypts edits, so
			// the widget always holds plain text.
			noteTA.setValue(AES.decrypt(actor.getNote()));
			noteTA.setImmediate(true);
			noteTA.addListener(
					new Property.ValueChangeListener() {
						@Override
						public void valueChange(Property.ValueChangeEvent event) {
							Object value = event.getProperty().getValue();
							String prevValue = ont.getPropertyStringValue(actor.getBillActorResource(), "hasActorNote");
							String newValue = value.toString();
							// Notes are stored encrypted. The log receives the encrypted old and
							// new values, and its message text omits the note.
							newValue = AES.encrypt(newValue);
							System.out.println("set note for actor");
							ont.setDataPropertyValue(actor.getBillActorResource(), "hasActorNote", newValue);
							ont.addValueChange(actor.getBillActorResource(), "hasActorNote", true, prevValue, newValue, Driver.getInstance().getCurrentUser(), "Set Note for Player '"+actor.getName()+"' for "+bill.getBillNum(), false, false);
						}
					}
					);
			
			// Same pattern as the note field, but for the hasActorContactNote property.
			final TextArea contactTA = new TextArea();
			contactTA.setWidth("95%");
			contactTA.setValue(AES.decrypt(actor.getContactInfoNote()));
			contactTA.setImmediate(true);
			contactTA.addListener(
					new Property.ValueChangeListener() {
						@Override
						public void valueChange(Property.ValueChangeEvent event) {
							Object value = event.getProperty().getValue();
							String prevValue = ont.getPropertyStringValue(actor.getBillActorResource(), "hasActorContactNote");
							String newValue = value.toString();
							newValue = AES.encrypt(newValue);
							System.out.println("set contact note for actor");
							ont.setDataPropertyValue(actor.getBillActorResource(), "hasActorContactNote", newValue);
							ont.addValueChange(actor.getBillActorResource(), "hasActorContactNote", true, prevValue, newValue, Driver.getInstance().getCurrentUser(), "Set Contact Info for Player '"+actor.getName()+"' for "+bill.getBillNum(), false, false);
						}
					}
					);
			
			// The checkbox stores its state as the string "true" or "false". The logged old value
			// comes from the actor object as it was when the row was built.
			final SortableCheckBox cb = new SortableCheckBox();
			cb.setImmediate(true);
			cb.setValue(actor.isRepresentingUs());
			cb.addListener(
					new Button.ClickListener() {
						@Override
						public void buttonClick(Button.ClickEvent event) {
							ont.setDataPropertyValue(actor.getBillActorResource(), "isRepresentingUs", cb.booleanValue()+"");
							ont.addValueChange(actor.getBillActorResource(), "isRepresentingUs", true, actor.isRepresentingUs()+"", cb.booleanValue()+"", Driver.getInstance().getCurrentUser(), "Set Representing Us for Player '"+actor.getName()+"' for "+bill.getBillNum()+" to "+((cb.booleanValue()) ? ("Yes"):("No")), false, false);
							// The bills table is rebuilt after the flag changes, then the same
							// bill is selected again and scrolled into view.
							refreshBillsTable(ont.getBillsForAccount(Driver.getInstance().getCurrentUser()));
							billsTable.select(bill);
							billsTable.setCurrentPageFirstItemId(bill);
							billsTable.setValue(bill);
						}
					}
					);
			// The cell order must match the columns added in refresh(), where the "Us" column
			// exists and comes first only with testimony management on.
			if(Driver.enableTestimonyManagement)actorsTable.addItem(new Object[]{cb,actor.getName(),positionCB,noteTA,contactTA}, actor.getBillActorResource());
			else actorsTable.addItem(new Object[]{actor.getName(),positionCB,noteTA,contactTA}, actor.getBillActorResource());
			} 
		// The table shows one row more than there are actors, up to 10. For example, 3 actors give
		// 4 rows and 15 actors give 10.
		actorsTable.setPageLength(Math.min(actors.size()+1, 10));
		actorsTable.refreshRowCache();
	}

	@Override
	public void refresh() {
		updateCurrentPanelMap();
		this.setWidth("100%");
		this.removeAllComponents();
		billsTable = new Table();
		actorsTable = new Table();
		// Typing a bill number looks it up in the current state and session, with its padding
		// removed, then selects it and scrolls to it.
		final TextField findBillTF = new TextField("Select Bill:");
		findBillTF.setImmediate(true);
		findBillTF.addListener(
				new Property.ValueChangeListener() {

					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						if(findBillTF.getValue() == null)return;
						String billNum = findBillTF.getValue().toString();
						Bill findBill = new Bill();
						findBill.setSession(Driver.currentSession);
						findBill.setState(Driver.currentState);
						findBill.setBillNum(Bill.removePadding(billNum));
						System.out.println("find bill:"+(findBill.getBillNum()));
						Bill bill = ont.getBill(findBill.getState(), findBill.getBillNum(), findBill.getSession());
						billsTable.select(bill); 
						ArrayList<Bill> tableBills = new ArrayList<Bill>();
						for(Object item : billsTable.getItemIds()) {
							tableBills.add((Bill)item);
						}
						// scroll so the found bill is shown a few rows below the top
						int index = tableBills.indexOf(bill);
						// For example, a bill at index 12 puts row 8 first, so the bill is the
						// fifth visible row. Indices 0 to 5 are used unchanged.
						if(index > 5)index -= 4;
						billsTable.setCurrentPageFirstItemIndex(index);
						billsTable.setValue(bill);
					}
				}
				);
		// The third column, "# Us", exists only with testimony management on. refreshBillsTable
		// fills the rows in this same column order.
		billsTable.addContainerProperty("Bill #", String.class,null,"Bill #",null,Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Title", String.class,null,"Title",null,Table.ALIGN_LEFT);
		if(Driver.enableTestimonyManagement)billsTable.addContainerProperty("Our Witnesses", Integer.class, null, "# Us", null, Table.ALIGN_CENTER);
		if(Driver.enableTestimonyManagement) {
		billsTable.setColumnExpandRatio("Bill #",.2f);
		billsTable.setColumnExpandRatio("Title",.6f);
		billsTable.setColumnExpandRatio("Our Witnesses",.15f);
		}
		else {
		billsTable.setColumnExpandRatio("Bill #",.2f);
		billsTable.setColumnExpandRatio("Title",.8f);
			
		}
		billsTable.setImmediate(true);
		billsTable.setSelectable(true);
		// The bills are filled before the selection listener is attached further down, so this
		// first fill does not trigger actor loading.
		refreshBillsTable(ont.getBillsForAccount(Driver.getInstance().getCurrentUser()));
		actorsTable.addListener(
				new Property.ValueChangeListener() {
					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						// Delete is enabled only while an actor row is selected.
						if(actorsTable.getValue() == null)deleteButton.setEnabled(false);
						else deleteButton.setEnabled(true);
					}
				}

				);
		// The column order here sets the cell order that refreshActorsTable uses for each row.
		if(Driver.enableTestimonyManagement)actorsTable.addContainerProperty("Us", CheckBox.class, null,"Us",null,Table.ALIGN_CENTER);
		actorsTable.addContainerProperty("Name",String.class,null,"Name",null,Table.ALIGN_LEFT);
		actorsTable.addContainerProperty("Position",ComboBox.class,null,"Position",null,Table.ALIGN_LEFT);
		actorsTable.addContainerProperty("Note", TextArea.class, null, "Note", null, Table.ALIGN_LEFT);
		actorsTable.addContainerProperty("Contact", TextArea.class, null, "Contact Info", null, Table.ALIGN_LEFT);

		actorsTable.setColumnExpandRatio("Us", .1f);
		actorsTable.setColumnExpandRatio("Name", .2f);
		actorsTable.setColumnExpandRatio("Position",.15f);
		actorsTable.setColumnExpandRatio("Note",.3f);
		actorsTable.setColumnExpandRatio("Contact",.25f);
		actorsTable.setImmediate(true);
		actorsTable.setSelectable(true);
		// Until a bill is selected, the actor table is a one-row, empty page.
		actorsTable.setPageLength(1);
		actorsTable.setWidth("100%");
		refreshActorsTable(null);
		infoForm = new Form();
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setSpacing(true);
		final TextField nameTF = new TextField();

		nameTF.setCaption("Player Name:");
		savedNamesCB = new ComboBox("Saved Names:");
		savedNamesCB.setImmediate(true);
		refreshNameCB();
		savedNamesCB.addListener(
				new Property.ValueChangeListener() {

					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						// Picking a saved name copies it into the name field. Clearing the box
						// sets its value to null, which is ignored.
						if(savedNamesCB.getValue() == null)return;
						String selectedName = savedNamesCB.getValue().toString();
						nameTF.setValue(selectedName);
					}
				}
				);
		buttonLayout.addComponent(savedNamesCB);
		nameTF.setWidth("150px");
		buttonLayout.addComponent(nameTF);
		final Button addButton = new Button("Add Player");
		addButton.setWidth("125px");
		buttonLayout.addComponent(addButton);
		buttonLayout.setComponentAlignment(addButton, Alignment.MIDDLE_CENTER);
		final Button removeNameButton = new Button("Unsave Name");
		removeNameButton.setWidth("175px");
		buttonLayout.addComponent(removeNameButton);
		removeNameButton.addListener(
				new Button.ClickListener() {
					@Override
					public void buttonClick(Button.ClickEvent event) {
						// Removes the typed name from the saved list and refreshes the box. The
						// removal is logged against the user's group resource, with the name as
						// the old value and an empty new value. The field is then cleared.
						if(nameTF.getValue() == null)return;
						ont.removeSavedName(nameTF.getValue().toString());
						refreshNameCB();
						
						ont.addValueChange(Driver.getInstance().getCurrentUser().getGroupResource(), "hasSavedName", false, nameTF.getValue().toString(),"",Driver.getInstance().getCurrentUser(),"Remove Saved Player '"+nameTF.getValue().toString()+"'",false ,true);
						nameTF.setValue("");
					}
				}
				);

		buttonLayout.setComponentAlignment(removeNameButton, Alignment.MIDDLE_CENTER);
		deleteButton = new Button("Delete Player");
		deleteButton.setWidth("20%");
		deleteButton.setEnabled(false);
		deleteButton.setImmediate(true);

		addButton.addListener(
				new Button.ClickListener() {
					@Override
					public void buttonClick(Button.ClickEvent event) {
						// The name starts as "New Bill Actor", or empty when initEmptyValues is
						// set. Any non-null field value, even an empty one, replaces it. An empty
						// name creates nothing.
						HashMap<String,String> values = new HashMap<String,String>();
						String name = "New Bill Actor";
						if(Driver.initEmptyValues)name = "";
						if(nameTF.getValue() != null)name = nameTF.getValue().toString();
						if(name != null && name.length() != 0) {
							values.put("hasActorName", name);
							values.put("hasActorPosition","TBD");
							// Creates the actor with its name and position "TBD", then sets an
							// encrypted note and contact, either empty or placeholder text. It
							// then links the actor to both the user's group and the selected bill,
							// and saves the name for reuse.
							Resource actorResource = ont.createResourceAndPopulateWithMap("BillActor", values);
							if(Driver.initEmptyValues) {
								ont.setDataPropertyValue(actorResource, "hasActorNote", AES.encrypt(""));
								ont.setDataPropertyValue(actorResource, "hasActorContactNote", AES.encrypt(""));
							}
							else {
								ont.setDataPropertyValue(actorResource, "hasActorNote", AES.encrypt("Note"));
								ont.setDataPropertyValue(actorResource, "hasActorContactNote",AES.encrypt("Contact Info"));
							}
							ont.addObjectPropertyToResource(Driver.getInstance().getCurrentUser().getGroupResource(), "hasBillActor", actorResource);
							ont.addObjectPropertyToResource(bill.getBillResource(), "hasBillActor", actorResource);
							ont.addSavedName(name);
							ont.addValueChange(Driver.getInstance().getCurrentUser().getGroupResource(), "hasSavedName", false, "",name,Driver.getInstance().getCurrentUser(),"Add Saved Player '"+name+"'",true ,false);
							refreshNameCB();
							System.out.println("refreshing actors table");
							refreshActorsTable(bill);
							// Selecting by actorResource works because refreshActorsTable uses
							// each actor's resource as its row id.
							actorsTable.setValue(actorResource);
							nameTF.setValue("");
							ont.addValueChange(actorResource, "", false, "", name, Driver.getInstance().getCurrentUser(), "Add Player '"+name+"' to "+bill.getBillNum(), true, false);
						}
					}
				}
				);
		deleteButton.addListener(
				new Button.ClickListener() {
					@Override
					public void buttonClick(Button.ClickEvent event) {
						// The name is read from the row before the resource is removed, for the
						// log message.
						Object selectedID = actorsTable.getValue();
						if(selectedID != null) {
							Item item = actorsTable.getItem(selectedID);
							String name = item.getItemProperty("Name").getValue().toString();
							System.out.println("remove "+name);
							// The actor is the selected row id, which is its resource.
							Resource victimResource = (Resource)selectedID;
							ont.removeResource(victimResource);
							ont.addValueChange(victimResource, "", false, "", "", Driver.getInstance().getCurrentUser(), "Delete Player '"+name+"' from "+bill.getBillNum(), false, true);
						}
						// The actors table is rebuilt even when nothing was selected.
						refreshActorsTable(bill);
					}
				}
				);
		billsTable.addListener(
				new Property.ValueChangeListener() {
					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						// A selection loads that bill's actors, enables the actor controls, and
						// records the bill in Driver. Clearing the selection empties the actor
						// table, disables the controls, and clears the recorded bill.
						Object selectedItemID = billsTable.getValue();
						if(selectedItemID != null) {
							bill = (Bill)billsTable.getValue();
							System.out.println(bill.getBillNum());
							actorsTable.removeAllItems();
							refreshActorsTable(bill);
							addButton.setEnabled(true);
							savedNamesCB.setEnabled(true);
							nameTF.setEnabled(true);
							addButton.setEnabled(true);
							removeNameButton.setEnabled(true);
							deleteButton.setEnabled(true);
							actorsTable.setEnabled(true);
							if(Driver.getInstance() != null)Driver.getInstance().setCurrentBill(bill);
						}
						else {
							System.out.println("nothing selected in bills");
							actorsTable.removeAllItems();
							bill = null;
							addButton.setEnabled(false);
							savedNamesCB.setEnabled(false);
							nameTF.setEnabled(false);
							addButton.setEnabled(false);
							removeNameButton.setEnabled(false);
							deleteButton.setEnabled(false);
							actorsTable.setEnabled(false);
							if(Driver.getInstance() != null)Driver.getInstance().setCurrentBill(null);
						}
					}
				}

				);
		// The filter options come from the ontology for this user and start with nothing selected.
		// Each change reruns the filter query and replaces the bills table rows with its results.
		final Account user = Driver.getInstance().getCurrentUser();
		ArrayList<String> options = ont.getBillFilterOptions(user);
	  	ArrayList<String> selections = new ArrayList<String>();
		final MultiSelectComboBox filterCB = new MultiSelectComboBox(options, "Filters", selections);
		filterCB.setWidth("75%");
		filterCB.addListener(
				new Property.ValueChangeListener() {

					@Override
					public void valueChange(Property.ValueChangeEvent event) {
						ArrayList<String> selectedItems = filterCB.getSelectedItems();
						for(String item : selectedItems) {
							System.out.println(item+"|\t"+(int)item.charAt(item.length()-1));
						}
						ArrayList<Bill> results = ont.getBillsForFilter(user, selectedItems);
						refreshBillsTable(results);
					}
				}
				);
		// Left column holds the filter, the find field and the bills table. The right grid stacks
		// the add-name controls, the actors table and the delete button. The columns are weighted
		// .3 and .65.
		VerticalLayout billsTableLayout = new VerticalLayout();
		billsTableLayout.addComponent(filterCB);
		billsTableLayout.addComponent(findBillTF);
		billsTableLayout.addComponent(billsTable);
		billsTableLayout.setSizeFull();
		GridLayout actorTableLayout = new GridLayout(1,3);
		actorTableLayout.setSpacing(true);
		actorTableLayout.addComponent(buttonLayout,0,0);
		actorTableLayout.addComponent(actorsTable,0,1);
		actorTableLayout.addComponent(deleteButton,0,2);
		actorTableLayout.setSizeFull();
		GridLayout layout = new GridLayout(2,1);
		layout.setSpacing(true);
		layout.addComponent(billsTableLayout,0,0);
		layout.addComponent(actorTableLayout,1,0);
		layout.setColumnExpandRatio(0, .3f);
		layout.setColumnExpandRatio(1, .65f);
		this.setSizeFull();
		billsTable.setSizeFull();
		layout.setSizeFull();
		// The actor controls stay disabled until a bill is selected.
		savedNamesCB.setEnabled(false);
		nameTF.setEnabled(false);
		addButton.setEnabled(false);
		removeNameButton.setEnabled(false);
		deleteButton.setEnabled(false);
		actorsTable.setEnabled(false);
		addComponent(layout);
		// Setting the find field's value fires its listener, which reselects the bill Driver last
		// recorded after a rebuild.
		if(Driver.getInstance() != null && Driver.getInstance().getCurrentBill() != null) {
			findBillTF.setValue(Driver.getInstance().getCurrentBill().getBillNum());
		}
	}

	/**
	 * Merges the saved names with the full names of the peer accounts of the "admin" user. A name
	 * is added only if it is not already in the list, and the result is sorted before filling the
	 * box.
	 */
	protected void refreshNameCB() {
		savedNamesCB.removeAllItems();
		ArrayList<String> names = ont.getSavedNames();
		for(Account acct : ont.getPeerAccounts(ont.getUser("admin"))) {
			if(!names.contains(acct.getFullName()))names.add(acct.getFullName());
		}
		Collections.sort(names);
		for(String name : names) {
			savedNamesCB.addItem(name);
		}
	}

	/**
	 * Sorts the given list in place, then adds one row per bill with the Bill itself as the row
	 * id, so a selection yields a Bill.
	 */
	protected void refreshBillsTable(ArrayList<Bill> bills) {
		System.out.println("refreshing bills table");
		Collections.sort(bills);
		String billNumField = null;
		billsTable.removeAllItems();
		int index = 0;
		for(Bill bill : bills) {
			// Priority bills get a "* " prefix, and a cross-filed number longer than 3 characters
			// is appended in parentheses. For example, priority "AB 12" cross-filed with "SB 345"
			// shows as "* AB 12 (SB 345)".
			billNumField = bill.getBillNum();
			if(bill.isPriority()) {
				billNumField = "* "+billNumField;
			}
			
			if(bill.getCrossfiledBillNum() != null && bill.getCrossfiledBillNum().length()>3)billNumField = billNumField+" ("+bill.getCrossfiledBillNum()+")";
			if(Driver.enableTestimonyManagement)billsTable.addItem(new Object[]{billNumField,bill.getTitle(), ont.getWitnesses(bill).size()}, bill);
			else billsTable.addItem(new Object[]{billNumField, bill.getTitle()}, bill);
			} 
		// The page shows the bill count plus two rows, up to 10. The cache rate is the integer
		// quotient of count by page length, so 30 bills give a page of 10 and a rate of 3.
		billsTable.setPageLength(Math.min(bills.size()+2, 10));
		billsTable.setCacheRate(bills.size()/billsTable.getPageLength());
		billsTable.refreshRowCache();
	}


}
