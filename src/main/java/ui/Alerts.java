/*
 * Builds a two-pane panel where the user picks a bill on the left and edits that bill's alert
 * settings on the right; every edit is written through the ontology client and logged with
 * addValueChange. refresh() rebuilds everything: a bills table filled from the user's bills, a
 * filter box and a bill-number search box that repopulate or scroll that table, and a selection
 * listener on it. Selecting a bill rebuilds the alerts table with one row per alert option that
 * has an Alert. The controls in a row share one Alert through their component data. With crossfile
 * transfer on, most turn-on and add actions repeat on the crossfiled bill's alert.
 */
package ui;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Account;
import util.Alert;
import util.Bill;
import util.Client;

/**
 * Panel whose visible contents exist only after refresh(); the constructor builds no controls.
 */
public class Alerts extends SystemPanel{
	
	/**
	 * Ontology client behind every lookup, write and change-log entry made by this panel.
	 */
	private NHOntologyClientInterface ont;
	
	/**
	 * Placeholder tables that refresh() replaces. Listeners read these fields when an event fires
	 * rather than capturing a local, so they act on the tables from the latest refresh.
	 */
	private Table alertsTable = new Table();
	private Table billsTable = new Table(); 
	private Alert activeAlert = null;
	/**
	 * Copied from Driver.enableClientAlerts in the constructor. It decides whether the alerts
	 * table gets separate Advocates and Clients columns or a single Recipients column, and how
	 * many cells each row supplies.
	 */
	private boolean clientAlerts = true;
	
	private MultiSelectComboBox clientsFilterCB; //filter for clients
	private MultiSelectComboBox categoriesFilterCB; //filter for categories
	
	/**
	 * Keeps the client and the client-alert flag and fills the available space; refresh() must run
	 * before the panel shows any controls.
	 */
	public Alerts(NHOntologyClientInterface initOnt){
		super();
		ont = initOnt;
		clientAlerts = Driver.enableClientAlerts;
		setSizeFull();
	}
	
	/**
	 * Drops every child component and builds the panel again from current store data, so calling
	 * it repeatedly leaves a single copy of the layout. The current panel map is updated before
	 * the rebuild.
	 */
	public void refresh(){
		
		updateCurrentPanelMap();
		removeAllComponents();

		// Search box that selects a bill in the bills table and scrolls to it. It is declared
		// before billsTable is recreated but reads the field when its value changes, so it works
		// on the new table.
		final TextField findBillTF = new TextField("Select Bill:");
		findBillTF.setImmediate(true);
		findBillTF.addListener(new Property.ValueChangeListener(){

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				
				if(findBillTF.getValue()!=null){
					
					String billNum = findBillTF.getValue().toString();
					Bill findBill = new Bill();
					findBill.setSession(Driver.currentSession);
					findBill.setState(Driver.currentState);
					// The typed number goes through Bill.removePadding before lookup. State and
					// session come from Driver's current values, so a bill from another session
					// cannot be found this way.
					findBill.setBillNum(util.Bill.removePadding(billNum));
					
					System.out.println("find bill:"+findBill.getBillNum());
					
					// The bill is fetched fresh from the store. select, indexOf and setValue then
					// locate its row by comparing it with the Bill objects used as row ids.
					Bill bill = ont.getBill(findBill.getState(), findBill.getBillNum(), findBill.getSession());
					
					billsTable.select(bill);
					ArrayList<Bill> tableBills = new ArrayList<Bill>();
					for(Object item:billsTable.getItemIds()){
						tableBills.add((Bill)item);
					}
					// Past the fourth row, the view is scrolled so the bill sits two rows below
					// the top: index 7 makes row 5 the first visible, while index 3 stays as is
					// and becomes the first row shown.
					int index = tableBills.indexOf(bill);
					if(index>3){
						index = index -2;
					}					
					billsTable.setCurrentPageFirstItemIndex(index);
					billsTable.setValue(bill);
					
				}
				
			}
			
		});
		
		
		// Rows use the Bill itself as item id (see updateBillsTable), so the table's value is a
		// Bill and can be cast directly in the selection listener.
		billsTable = new Table("Bills");
		billsTable.addContainerProperty("Bill #", String.class,  null, "Bill #", null, Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Title", String.class,  null, "Title", null, Table.ALIGN_LEFT);
		billsTable.setColumnExpandRatio("Bill #", .2f);
		billsTable.setColumnExpandRatio("Title", .65f);
		billsTable.setWidth("95%");
		billsTable.setSelectable(true);
		billsTable.setImmediate(true);
		
		// Initial contents are all bills tied to the current user's account; the filter box below
		// can later replace them.
		ArrayList<Bill> bills = ont.getBillsForAccount(Driver.getInstance().getCurrentUser());
		updateBillsTable(bills);
		
		// The first four columns are always present. The remaining recipient columns depend on
		// clientAlerts, and the expand ratios are split so the row still fills the width in both
		// layouts.
		alertsTable = new Table("Alert Events");
		alertsTable.addContainerProperty("On", CheckBox.class, null, "On", null, Table.ALIGN_LEFT);
		alertsTable.addContainerProperty("Event", String.class, null, "Event", null, Table.ALIGN_LEFT);
		alertsTable.addContainerProperty("Email", CheckBox.class, null, "Email", null, Table.ALIGN_LEFT);
		alertsTable.addContainerProperty("Text", CheckBox.class, null, "Text", null, Table.ALIGN_LEFT);
		
		alertsTable.setColumnExpandRatio("On", .1f);
		alertsTable.setColumnExpandRatio("Email", .1f);
		alertsTable.setColumnExpandRatio("Text", .1f);
		
		//display clients if this program flag is true
		if(clientAlerts){
			alertsTable.addContainerProperty("Advocates", MultiSelectComboBox.class, null, "Advocates", null, Table.ALIGN_LEFT);
			alertsTable.addContainerProperty("Clients", MultiSelectComboBox.class, null, "Clients", null, Table.ALIGN_LEFT);
			alertsTable.setColumnExpandRatio("Event", .25f);
			alertsTable.setColumnExpandRatio("Advocates", .2f);
			alertsTable.setColumnExpandRatio("Clients", .2f);
		} else {
			alertsTable.addContainerProperty("Recipients", MultiSelectComboBox.class, null, "Recipients", null, Table.ALIGN_LEFT);
			alertsTable.setColumnExpandRatio("Recipients", .2f);
			alertsTable.setColumnExpandRatio("Event", .4f);			
		}
	
		alertsTable.setWidth("100%");
		alertsTable.setSelectable(true);
		alertsTable.setImmediate(true);
		// Eight rows are visible before the alerts table scrolls.
		alertsTable.setPageLength(8);		
	
		// Filter options come from the store per user, and nothing is pre-selected, so the table
		// starts unfiltered.
		final Account user = Driver.getInstance().getCurrentUser();
		final ArrayList<String> options = ont.getBillFilterOptions(user);				
		final ArrayList<String> selections = new ArrayList<String>();
		final MultiSelectComboBox filterCB = new MultiSelectComboBox(options, "Filters", selections);
		
		filterCB.setWidth("75%");
		
		// Each change replaces the bills table with the bills getBillsForFilter returns for the
		// current selections. The loop only prints each selection together with the numeric code
		// of its last character.
		filterCB.addListener(new Property.ValueChangeListener(){
			
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
								
				ArrayList<String> selectedItems = filterCB.getSelectedItems();
				for(String item:selectedItems){
					System.out.println(item+"|\t"+(int)item.charAt(item.length()-1));
				}
				ArrayList<Bill> results = ont.getBillsForFilter(user, selectedItems);
				updateBillsTable(results);

			}
			
		});
		
		VerticalLayout billsTableLayout = new VerticalLayout();
		billsTableLayout.addComponent(filterCB);
		billsTableLayout.addComponent(findBillTF);
		billsTableLayout.addComponent(billsTable);
		
		// Two columns, one row: bills pane on the left at ratio .3, alerts table on the right at
		// .65, top-aligned.
		GridLayout layout = new GridLayout(2,1);
		layout.setSpacing(true);
		layout.addComponent(billsTableLayout,0, 0);
		layout.addComponent(alertsTable,1, 0);
		
		billsTableLayout.setSizeFull();
		alertsTable.setSizeFull();
		layout.setSizeFull();	
		
		layout.setColumnExpandRatio(0, .3f);
		layout.setColumnExpandRatio(1, .65f);
		layout.setComponentAlignment(alertsTable, Alignment.TOP_LEFT);
		
		// Rebuilds the alerts pane whenever the selected bill changes. A null value, meaning
		// nothing is selected, empties it instead.
		billsTable.addListener(new Property.ValueChangeListener(){

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				
				Object selItemID = billsTable.getValue();
				if(selItemID!=null){
					
					Item selItem = billsTable.getItem(selItemID);
					final Account user = Driver.getInstance().getCurrentUser();
					selItem.getItemProperty("Bill #").getValue().toString();
					final Bill selBill = (Bill) billsTable.getValue();
					alertsTable.removeAllItems();
					// Row ids count only rows actually added, so they run 0..n-1 even when some
					// alert options produce no row.
					int index = 0;
					for(final String alertEvent:Alert.getAlertOptions()){
						
						System.out.println(alertEvent);
						
						boolean hasAlert = ont.hasAlert(selBill, alertEvent);
						System.out.println("has alert for "+alertEvent+" = "+hasAlert);
						
						// An option with no Alert for this user and bill gets no row at all.
						Alert alert = ont.getAlert(user, selBill, alertEvent);
						
						final String cfNum = selBill.getCrossfiledBillNum();
						// A crossfiled number of two or more characters turns on the crossfile
						// steps in the listeners below.
						final boolean hasCF = cfNum!=null&&cfNum.length()>1;
						
						if(alert!=null){

							System.out.println("alert:"+alert);
							
							// Every control in the row carries the same Alert as its data.
							// Listeners read it back from the control rather than capturing alert,
							// then store it again after changing it.
							final CheckBox onCB = new CheckBox();
							onCB.setImmediate(true);
							onCB.setValue(alert.isOn());		
							onCB.setData(alert);	
							onCB.setDescription(alertEvent);
							
							final String alertOption = alertEvent;
												
							final CheckBox emailCB = new CheckBox();
							emailCB.setData(alert);
							emailCB.setImmediate(true);
							emailCB.setValue(alert.isEmail());
							final CheckBox textCB = new CheckBox();
							textCB.setData(alert);
							textCB.setImmediate(true);
							textCB.setValue(alert.isPhone());
							
							// Options are the full names of the user's peer accounts. The names
							// pre-selected are the alert's current account recipients.
							ArrayList<String> options = new ArrayList<String>();
							ArrayList<String> selections = new ArrayList<String>();

							final ArrayList<Account> accounts = ont.getPeerAccounts(user);
							ArrayList<Account> recipientAccounts = ont.getRecipientAccountsForAlert(alert);
							for(Account acct:accounts){
								options.add(acct.getFullName());
							}					
							for(Account acct:recipientAccounts){
								selections.add(acct.getFullName());
							}
							
							final MultiSelectComboBox advocatesCB = new MultiSelectComboBox(options, "People", selections);					
						
							advocatesCB.setImmediate(true);
							advocatesCB.setData(alert);
							
							advocatesCB.setWidth("95%");
							// Diffs the new selection against the store one peer account at a
							// time, matching by full name, so accounts sharing a full name are
							// added or removed together. Each change is written, then logged with
							// the recipient list before and after, then mirrored on the local
							// Alert.
							advocatesCB.addListener(new Property.ValueChangeListener() {
								public void valueChange(Property.ValueChangeEvent event) {
									
									Alert selAlert = (Alert)advocatesCB.getData();
									ArrayList<String> selectedRecipients = advocatesCB.getSelectedItems();																

									for(Account acct:accounts){
										
										boolean alreadySelected = ont.isRecipientForAlert(acct, selAlert);
										if(alreadySelected&&!selectedRecipients.contains(acct.getFullName())){
											
											ont.removeAccountFromAlert(acct, selAlert);
																						
											//update log
											ArrayList<Account> list = (ArrayList<Account>) selAlert.getAdvocateRecipients().clone();											
											// The clone gives the after-value for the log without
											// touching the Alert's own list, which still supplies
											// the before-value in the same call.
											list.remove(acct);
											ont.addValueChange(selAlert.getAlertResource(), "alerts", false, selAlert.getAdvocateRecipients().toString(), list.toString(), 
													Driver.getInstance().getCurrentUser(), "Remove "+acct.getFullName()+" from "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
											
											// Runs after the log call, which reads
											// getAdvocateRecipients() as the before-value. Moving
											// it earlier would log the new list on both sides.
											selAlert.removeRecipieent(acct);
											advocatesCB.setData(selAlert);
										} 
										if(!alreadySelected&&selectedRecipients.contains(acct.getFullName())){
																						
											ont.addRecipientAccountToAlert(acct, selAlert);											
											
											//update log
											ArrayList<Account> list = (ArrayList<Account>) selAlert.getAdvocateRecipients().clone();											
											list.add(acct);
											ont.addValueChange(selAlert.getAlertResource(), "alerts", false, selAlert.getAdvocateRecipients().toString(), list.toString(), 
													Driver.getInstance().getCurrentUser(), "Add "+acct.getFullName()+" to "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
											
											selAlert.addRecipient(acct);
											advocatesCB.setData(selAlert);
											
											// Only additions are copied to the crossfiled bill's
											// alert; removals affect this bill alone. If the
											// crossfiled bill has no matching alert, the copy is
											// skipped for this account.
											if(Driver.transferAlertsToCrossfile&&hasCF){
												Bill crossFiledBill = ont.getBill(selBill.getState(), cfNum, selBill.getSession());
												Alert cfAlert = ont.getAlert(user, crossFiledBill, alertEvent);
												if(cfAlert==null){
													continue;
												}
												ont.addRecipientAccountToAlert(acct, cfAlert);
												
												//update log
												list = (ArrayList<Account>) cfAlert.getAdvocateRecipients().clone();											
												list.add(acct);
												ont.addValueChange(cfAlert.getAlertResource(), "alerts", false, cfAlert.getAdvocateRecipients().toString(), list.toString(), 
														Driver.getInstance().getCurrentUser(), "Add "+acct.getFullName()+" to "+cfAlert.getEvent()+" alert for crossfile "+cfNum,false,false);
											}																					
										}
									} 
									advocatesCB.setData(selAlert);
								}
							});
							
							
							// Clients are offered and matched by abbreviation, while the log
							// messages use the client's name.
							options = new ArrayList<String>();
							selections = new ArrayList<String>();
							ArrayList<Client> clients = ont.getClients(user);
							ArrayList<Client> clientRecipientAccounts = ont.getClientRecipientsForAlert(alert.getAlertResource());
							
							for(Client client:clients){
								options.add(client.getAbbrev());
							}
							for(Client client:clientRecipientAccounts){
								selections.add(client.getAbbrev());
							}
							final MultiSelectComboBox clientsCB = new MultiSelectComboBox(options, "Clients", selections);
							clientsCB.setImmediate(true);
							clientsCB.setData(alert);	
							clientsCB.setWidth("95%");
							clientsCB.addListener(new Property.ValueChangeListener() {
								public void valueChange(Property.ValueChangeEvent event) {
									
									Alert selAlert = (Alert)clientsCB.getData();
									ArrayList<String> selectedRecipients = clientsCB.getSelectedItems();																

									// The client list is fetched again on each change instead of
									// reusing the list that built the options.
									ArrayList<Client> clients = ont.getClients(user);									
									
									for(Client client:clients){																				
										
										boolean alreadySelected = ont.isRecipientForAlert(client, selAlert);
										if(alreadySelected&&!selectedRecipients.contains(client.getAbbrev())){																							
											ont.removeClientFromAlert(client, selAlert);											
											
											//update log
											ArrayList<Client> list = (ArrayList<Client>) selAlert.getClientRecipients().clone();											
											list.remove(client);
											ont.addValueChange(selAlert.getAlertResource(), "alerts", false, selAlert.getClientRecipients().toString(), list.toString(), 
													Driver.getInstance().getCurrentUser(), "Remove "+client.getName()+" from "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
											
											// As with advocates, the local list changes only after
											// the log has read the before-value.
											selAlert.removeRecipieent(client);
											clientsCB.setData(selAlert);											
										} 
										if(!alreadySelected&&selectedRecipients.contains(client.getAbbrev())){
											ont.addClientAccountToAlert(client, selAlert);
											
											//update log																					
											ArrayList<Client> list = (ArrayList<Client>) selAlert.getClientRecipients().clone();											
											list.add(client);											
											ont.addValueChange(selAlert.getAlertResource(), "alerts", false, selAlert.getClientRecipients().toString(), list.toString(), 
													Driver.getInstance().getCurrentUser(), "Add "+client.getName()+" to "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
											
											selAlert.addRecipient(client);
											clientsCB.setData(selAlert);
											
											// Same add-only crossfile copy as for advocates,
											// applied to client recipients.
											if(Driver.transferAlertsToCrossfile&&hasCF){	
												Bill crossFiledBill = ont.getBill(selBill.getState(), cfNum, selBill.getSession());
												Alert cfAlert = ont.getAlert(user, crossFiledBill, alertEvent);
												if(cfAlert==null){
													continue;
												}
												ont.addClientAccountToAlert(client, cfAlert);
												
												//update log																					
												ArrayList<Client> cfList = (ArrayList<Client>) cfAlert.getClientRecipients().clone();											
												cfList.add(client);											
												ont.addValueChange(cfAlert.getAlertResource(), "alerts", false, cfAlert.getClientRecipients().toString(), cfList.toString(), 
														Driver.getInstance().getCurrentUser(), "Add "+client.getName()+" to "+cfAlert.getEvent()+" alert for crossfile "+cfNum,false,false);
											}						
										}
									} 
									clientsCB.setData(selAlert);
								}
							});
							
							//disable other components if alert is off 
							if(!alert.isOn()){
								emailCB.setEnabled(false);
								textCB.setEnabled(false);
								advocatesCB.setEnabled(false);
								clientsCB.setEnabled(false);
							}
							
							//add listeners to update alert when checkbox is clicked
							onCB.addListener(new CheckBox.ClickListener() {
								public void buttonClick(Button.ClickEvent event) {
									CheckBox cb = (CheckBox) event.getButton();							
									Alert selAlert = (Alert) cb.getData();
									System.out.println("sel alert = "+selAlert+"\t"+onCB.getData().toString());
									ont.setDataPropertyValue(selAlert.getAlertResource(), "isOn", cb.booleanValue()+"");							
									 
									//update log
									if(cb.booleanValue()){
										ont.addValueChange(selAlert.getAlertResource(), "isOn", false, "false", "true", Driver.getInstance().getCurrentUser(), "Activate "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
									} else {
										ont.addValueChange(selAlert.getAlertResource(), "isOn", false, "true", "false", Driver.getInstance().getCurrentUser(), "Deactivate "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
									}									
									
									if(cb.booleanValue()){
										
										System.out.println("added to alert:"+user.getUsername());
										System.out.println("add all users:"+Driver.autoAssignAllUsersToAlerts);
										
										// With autoAssignAllUsersToAlerts, every peer account
										// whose isCanLogin is true is added. The log's after-value
										// is their full names joined by newlines rather than a
										// list string.
										if(Driver.autoAssignAllUsersToAlerts){
											
											String newList = "";
											for(Account account:ont.getPeerAccounts(user)){
												
												if(account.isCanLogin()){
												
													ont.addRecipientAccountToAlert(account, selAlert);
													newList+=account.getFullName()+"\n";
												}
											}									
											
											//update log								
											ont.addValueChange(selAlert.getAlertResource(), "alerts", false, selAlert.getAdvocateRecipients().toString(), newList,
													Driver.getInstance().getCurrentUser(), "Add all users to "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
										} else {
											
											// Otherwise only the current user is added, logged
											// from a cloned list, then added to the local Alert
											// after the log call.
											ont.addRecipientAccountToAlert(user, selAlert);
											
											//update log
											ArrayList<Account> newList = (ArrayList<Account>) selAlert.getAdvocateRecipients().clone();
											newList.add(user);
											ont.addValueChange(selAlert.getAlertResource(), "alerts", false, selAlert.getAdvocateRecipients().toString(), newList.toString(),
													Driver.getInstance().getCurrentUser(), "Add "+user.getFullName()+" to "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
											
											selAlert.addRecipient(user);
										}
										
										// On the crossfiled bill's alert, switching on sets isOn
										// and shouldEmail true and adds the same recipients.
										// Switching off is not copied there.
										if(Driver.transferAlertsToCrossfile&&hasCF){	
											Bill crossFiledBill = ont.getBill(selBill.getState(), cfNum, selBill.getSession());
											Alert cfAlert = ont.getAlert(user, crossFiledBill, alertEvent);
											if(cfAlert!=null){
											ont.setDataPropertyValue(cfAlert.getAlertResource(), "isOn", cb.booleanValue()+"");
											ont.setDataPropertyValue(cfAlert.getAlertResource(), "shouldEmail", cb.booleanValue()+"");											
										
											//update log								
											ArrayList<Account> list = (ArrayList<Account>) cfAlert.getAdvocateRecipients().clone();											
											ont.addValueChange(cfAlert.getAlertResource(), "alerts", false, "false", "true", Driver.getInstance().getCurrentUser(), "Activate "+cfAlert.getEvent()+" alert for crossfile "+cfNum,false,false);
										
											String newList = "";
											
											if(Driver.autoAssignAllUsersToAlerts){												

												list = (ArrayList<Account>) cfAlert.getAdvocateRecipients().clone();											
												
												for(Account account:ont.getPeerAccounts(user)){
													if(account.isCanLogin()){
														ont.addRecipientAccountToAlert(account, cfAlert);
														newList+=account.getFullName()+"\n";
														cfAlert.addRecipient(account);
													}
												}										
												
												//update log								
												ont.addValueChange(cfAlert.getAlertResource(), "alerts", false, list.toString(), newList,
														Driver.getInstance().getCurrentUser(), "Add all users to "+cfAlert.getEvent()+" alert for crossfile "+cfNum,false,false);
											} else {
												
												ont.addRecipientAccountToAlert(user, cfAlert);																							
												list = (ArrayList<Account>) cfAlert.getAdvocateRecipients().clone();											
												list.add(user);
												ont.addValueChange(cfAlert.getAlertResource(), "alerts", false, cfAlert.getAdvocateRecipients().toString(), list.toString(),
														Driver.getInstance().getCurrentUser(), "Add "+user.getFullName()+" to "+cfAlert.getEvent()+" alert for crossfile "+cfNum,false,false);
											}						
											}
										}
									} else {
										
										// Off branch: the current user is removed and logged; the
										// rest of the recipients go when the alerts property is
										// removed below.
										System.out.println("removing alert:"+user.getUsername()+"\t"+selAlert.getAdvocateRecipients().toString());
										ont.removeAccountFromAlert(user, selAlert);
										//update log
										ArrayList<Account> list = (ArrayList<Account>) selAlert.getAdvocateRecipients().clone();											
										list.remove(user);
										ont.addValueChange(selAlert.getAlertResource(), "alerts", false, selAlert.getAdvocateRecipients().toString(), list.toString(), 
												Driver.getInstance().getCurrentUser(), "Remove "+user.getFullName()+" from "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
										
									}	
									
									// Enables the row's other controls to match the new on state.
									emailCB.setEnabled(cb.booleanValue());
									textCB.setEnabled(cb.booleanValue());
									advocatesCB.setEnabled(cb.booleanValue());
									clientsCB.setEnabled(cb.booleanValue());
									
									emailCB.setValue(true);
									// shouldEmail in the store follows the on state, so switching
									// an alert on also enables email and switching it off disables
									// it.
									ont.setDataPropertyValue(selAlert.getAlertResource(), "shouldEmail", cb.booleanValue()+"");
									
									
									selAlert.setOn(cb.booleanValue());
									selAlert.setEmail(cb.booleanValue());
									cb.setData(selAlert);
									
									
									
									// Switching off also sets shouldText false, drops all
									// recipients by removing the alerts property, and empties both
									// pickers and the local recipient lists.
									if(!cb.booleanValue()){
										ont.setDataPropertyValue(selAlert.getAlertResource(), "shouldText", "false");
										
										//remove recipients from property list
										ont.removePropertyFromResource(selAlert.getAlertResource(), "alerts");
												
										advocatesCB.setSelectedItems(new ArrayList<String>());
										clientsCB.setSelectedItems(new ArrayList<String>());
										
										selAlert.setAdvocateRecipients(new ArrayList<Account>());
										selAlert.setClientRecipients(new ArrayList<Client>());
										cb.setData(selAlert);
																				
									} else {
										
										// Switching on pre-selects in the advocates picker the
										// same names just added to the store: all peers that can
										// log in, or just the user.
										ArrayList<String> list = new ArrayList<String>();
										if(Driver.autoAssignAllUsersToAlerts){
											for(Account account:ont.getPeerAccounts(user)){
												if(account.isCanLogin()){
													list.add(account.getFullName());
												}
											}
										} else {
											list.add(user.getFullName());											
										}
										System.out.println("set recipients to:"+list);
										advocatesCB.setSelectedItems(list);
									}									
									// onCB then holds an Alert reloaded from the store; the email,
									// text and picker controls keep the instance they were given
									// when the row was built.
									selAlert = ont.getAlert(selAlert.getAlertResource());
									cb.setData(selAlert);									
								}
								
							});
							
							// Writes shouldEmail from the checkbox, updates the local Alert and
							// logs the change, using the opposite value as the before-value. Only
							// switching email on is copied to the crossfiled bill's alert; a
							// missing crossfile alert ends the handler after the local write and
							// log.
							emailCB.addListener(new Button.ClickListener() {
								public void buttonClick(Button.ClickEvent event) {
									CheckBox cb = (CheckBox) event.getButton();							
									Alert selAlert = (Alert) cb.getData();
									
									ont.setDataPropertyValue(selAlert.getAlertResource(), "shouldEmail", cb.booleanValue()+"");
									selAlert.setEmail(cb.booleanValue());
									cb.setData(selAlert);	
									
									if(cb.booleanValue()){
										ont.addValueChange(selAlert.getAlertResource(), "shouldEmail", false, !cb.booleanValue()+"", cb.booleanValue()+"", Driver.getInstance().getCurrentUser(), "Activate email notification for "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
									} else {
										ont.addValueChange(selAlert.getAlertResource(), "shouldEmail", false, !cb.booleanValue()+"", cb.booleanValue()+"", Driver.getInstance().getCurrentUser(), "Deactivate email notification for "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
									}									
									
									if(Driver.transferAlertsToCrossfile&&hasCF&&cb.booleanValue()){	
										Bill crossFiledBill = ont.getBill(selBill.getState(), cfNum, selBill.getSession());
										Alert cfAlert = ont.getAlert(user, crossFiledBill, alertEvent);
										if(cfAlert==null){
											return;
										}
										ont.setDataPropertyValue(cfAlert.getAlertResource(), "shouldEmail", cb.booleanValue()+"");
									
										//update log								
										if(cb.booleanValue()){
											ont.addValueChange(cfAlert.getAlertResource(), "shouldEmail", false, !cb.booleanValue()+"", cb.booleanValue()+"", Driver.getInstance().getCurrentUser(), "Activate email notification for "+cfAlert.getEvent()+" alert for crossfile "+cfNum,false,false);
										} else {
											ont.addValueChange(cfAlert.getAlertResource(), "shouldEmail", false, !cb.booleanValue()+"", cb.booleanValue()+"", Driver.getInstance().getCurrentUser(), "Deactivate email notification for "+cfAlert.getEvent()+" alert for crossfile "+cfNum,false,false);
										}
									}
								}
							});	
							
							// Same pattern as the email listener for text messages: writes
							// shouldText, sets phone on the local Alert, logs, and copies only
							// switching on to the crossfiled bill's alert.
							textCB.addListener(new Button.ClickListener() {
								public void buttonClick(Button.ClickEvent event) {
									CheckBox cb = (CheckBox) event.getButton();							
									Alert selAlert = (Alert) cb.getData();
									
									ont.setDataPropertyValue(selAlert.getAlertResource(), "shouldText", cb.booleanValue()+"");
									selAlert.setPhone(cb.booleanValue());
									cb.setData(selAlert);
									
									if(cb.booleanValue()){
										ont.addValueChange(selAlert.getAlertResource(), "shouldText", false, !cb.booleanValue()+"", cb.booleanValue()+"", Driver.getInstance().getCurrentUser(), "Activate text message notification for "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
									} else {
										ont.addValueChange(selAlert.getAlertResource(), "shouldText", false, !cb.booleanValue()+"", cb.booleanValue()+"", Driver.getInstance().getCurrentUser(), "Deactivate text message notification for "+selAlert.getEvent()+" alert for "+selBill.getBillNum(),false,false);
									}									
									
									if(Driver.transferAlertsToCrossfile&&hasCF&&cb.booleanValue()){	
										Bill crossFiledBill = ont.getBill(selBill.getState(), cfNum, selBill.getSession());
										Alert cfAlert = ont.getAlert(user, crossFiledBill, alertEvent);
										if(cfAlert==null){
											return;
										}
										ont.setDataPropertyValue(cfAlert.getAlertResource(), "shouldText", cb.booleanValue()+"");
									
										//update log								
										if(cb.booleanValue()){
											ont.addValueChange(cfAlert.getAlertResource(), "shouldText", false, !cb.booleanValue()+"", cb.booleanValue()+"", Driver.getInstance().getCurrentUser(), "Activate text message notification for "+cfAlert.getEvent()+" alert for crossfile "+cfNum,false,false);
										} else {
											ont.addValueChange(cfAlert.getAlertResource(), "shouldText", false, !cb.booleanValue()+"", cb.booleanValue()+"", Driver.getInstance().getCurrentUser(), "Deactivate text message notification for "+cfAlert.getEvent()+" alert for crossfile "+cfNum,false,false);
										}
									}
								}
							});	
					
							// Each cell array must match the columns chosen above, in order: six
							// cells with client columns, five without, where the advocates picker
							// fills Recipients.
							if(clientAlerts){
								alertsTable.addItem(new Object[]{onCB, alertOption, emailCB, textCB, advocatesCB, clientsCB}, index++);
							} else {
								alertsTable.addItem(new Object[]{onCB, alertOption, emailCB, textCB, advocatesCB}, index++);
							}
							
							System.out.println("adding "+onCB+alertOption+emailCB+textCB+advocatesCB+clientsCB);
						}
					}
					// Redraws the rows after all of them have been added.
					alertsTable.refreshRowCache();						
				} else {
					// With no bill selected, no alert rows are shown.
					alertsTable.removeAllItems();
				}
			}
		});
		
		addComponent(layout);
		// Applies the inherited lock state last, after every control has been created and added.
		makeReadOnly(shouldLock());
	}

	/**
	 * Replaces all rows with the given bills, using each Bill as its row id. Labels prefix
	 * priority bills with "* " and append a crossfiled number longer than three characters, so a
	 * priority bill "SB 12" crossfiled with "HB 345" shows "* SB 12 (HB 345)".
	 */
	private void updateBillsTable(ArrayList<Bill> bills) {
		billsTable.removeAllItems();
		int index = 0;
		for(Bill bill:bills){	

			String billNumField = bill.getBillNum();
			if(bill.isPriority()){
				billNumField = "* "+billNumField;
			}
			if((bill.getCrossfiledBillNum()!=null)&&!(bill.getCrossfiledBillNum().length()<=3)){
				billNumField += " ("+bill.getCrossfiledBillNum()+")";
			}
			
			billsTable.addItem(new Object[]{billNumField, bill.getTitle()}, bill);
		}
		// Page length is bills plus two, capped at ten: 3 bills give 5 rows, 20 bills give 10, and
		// an empty list gives 2.
		billsTable.setPageLength((bills.size()+2)>10?10:(bills.size()+2));
		// Cache rate uses integer division by the page length: 20 bills over 10 rows give 2, while
		// 3 bills over 5 rows give 0.
		billsTable.setCacheRate(bills.size()/billsTable.getPageLength());
		billsTable.refreshRowCache();
	}
}
