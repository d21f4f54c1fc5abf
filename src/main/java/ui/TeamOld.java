/*
 * Builds a team-management panel with a selectable table of peer accounts on the left and an edit
 * form on the right, and rebuilds it from scratch each time refresh runs. Selecting a row copies
 * that account into the form and enables it. Save compares each field with the account, records
 * every difference through ont.addValueChange, then writes the account back with updateAccount and
 * selects it again. Add and Delete create or remove accounts and log the change the same way. The
 * table, delete button and user are fields shared by the listeners, so refresh must run before
 * refreshTable or any listener is used.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Collections;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.AES;
import util.Account;

@SuppressWarnings("serial")
public class TeamOld extends SystemPanel {
	
	/**
	 * Ontology client used for every read and write of accounts; it is set once in the
	 * constructor.
	 */
	private NHOntologyClientInterface ont;
	/**
	 * Recreated on every refresh. Each row's item ID is the Account object itself, so getValue
	 * returns the selected Account directly.
	 */
	private Table accountsTable;
	/**
	 * Assigned in refresh after the table listener that uses it is registered, which is still
	 * before any row can be selected.
	 */
	private Button deleteButton;
	/**
	 * Account that was logged in when the panel was built; peer accounts are loaded relative to
	 * it, and admin checks compare its username.
	 */
	private Account user=null;
			
	/**
	 * Captures the current user only; no components exist until refresh is called.
	 */
	public TeamOld(NHOntologyClientInterface initOnt) {
		ont=initOnt;
		user=Driver.getInstance().getCurrentUser();
		setSizeFull();
	}
	
	/**
	 * Replaces all rows with the user's peer accounts, sorted by Account's natural order, each
	 * showing its full name in the single column.
	 */
	protected void refreshTable(){
		accountsTable.removeAllItems();
		ArrayList<Account> accounts=ont.getPeerAccounts(user);
		Collections.sort(accounts);
		for (int i=0; i<accounts.size(); i++){
			Account a=accounts.get(i);
			accountsTable.addItem(new Object[] {a.getFullName()}, a);
		}
		// Redraws the cached rows after the bulk replace so the client shows the new list.
		accountsTable.refreshRowCache();
	}
	
	public void refresh() {
		updateCurrentPanelMap();
		// Drops the previous layout so repeated refresh calls do not stack copies of the panel.
		removeAllComponents();	
		
		accountsTable=new Table();
		accountsTable.addContainerProperty("Name", String.class, null, "Name",null,"b");
		accountsTable.setPageLength(7);
		accountsTable.setWidth("100%");
		// Immediate mode sends selection changes to the server at once, so the listener below
		// fires on each click.
		accountsTable.setImmediate(true);
		accountsTable.setSelectable(true);
		
		refreshTable();
		
		Form accountInfoViewer=new Form();
		// Fields are final because the listeners capture them. For the NHLA group the caption
		// changes, but the box still edits the canLogin value.
		final CheckBox canLoginCB=new CheckBox("Can Login?");
		if (Driver.groupName.equals("NHLA"))
			canLoginCB.setCaption("Admin?");
		canLoginCB.setImmediate(true);
		canLoginCB.setWidth("200px");
		// Every field starts disabled and is enabled only once a row is selected.
		canLoginCB.setEnabled(false);
		final TextField usernameTF=new TextField("Username:");
		usernameTF.setImmediate(true);
		usernameTF.setWidth("200px");
		usernameTF.setEnabled(false);
		final TextField passwordTF=new TextField("Password:");
		passwordTF.setImmediate(true);
		passwordTF.setWidth("200px");
		passwordTF.setEnabled(false);
		
		final TextField fName=new TextField("First Name:");
		fName.setImmediate(true);
		fName.setWidth("200px");
		fName.setEnabled(false);
		
		final TextField lName=new TextField("Last Name:");
		lName.setImmediate(true);
		lName.setWidth("200px");
		lName.setEnabled(false);
		
		final TextField email=new TextField("Email:");
		email.setImmediate(true);
		email.setWidth("200px");
		email.setEnabled(false);
		
		final TextField cell=new TextField("Cell:");
		cell.setImmediate(true);
		cell.setWidth("200px");
		cell.setEnabled(false);

		// Choices come from Account.providers. Save compares the chosen value against the
		// account's stored provider string.
		ComboBox cellProvider=new ComboBox("Provider:");
		for (String option: Account.providers)
			cellProvider.addItem(option);
		cellProvider.setImmediate(true);
		cellProvider.setWidth("200px");
		
		cellProvider.setEnabled(false);
		
		final Button saveButton=new Button("Save");
		
		// A non-null selection fills and enables the form. A null selection, for example after
		// deselecting, clears and disables it.
		accountsTable.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				Object itemID=accountsTable.getValue();
				if (itemID!=null){
					Account selectedAccount=(Account) itemID;
					System.out.println("selected:"+selectedAccount);
					
					if (selectedAccount.isCanLogin())	deleteButton.setEnabled(false);
					
					canLoginCB.setValue(selectedAccount.isCanLogin());
					usernameTF.setValue(selectedAccount.getUsername());
					// The stored password is encrypted, so the form shows the decrypted text and
					// Save encrypts it again.
					passwordTF.setValue(AES.decrypt(selectedAccount.getPassword()));
					fName.setValue(selectedAccount.getFirstName());
					lName.setValue(selectedAccount.getLastName());
					email.setValue(selectedAccount.getEmail());
					cell.setValue(selectedAccount.getCell());
					// A provider that is null or at most one character long is shown as an empty
					// selection.
					if (selectedAccount.getCellProvider()!=null && selectedAccount.getCellProvider().length()>1)
						cellProvider.setValue(selectedAccount.getCellProvider());
					else
						cellProvider.setValue("");
					
					deleteButton.setEnabled(true);
					canLoginCB.setEnabled(true);
					usernameTF.setEnabled(true);
					passwordTF.setEnabled(true);
					fName.setEnabled(true);
					lName.setEnabled(true);
					email.setEnabled(true);
					cell.setEnabled(true);
					cellProvider.setEnabled(true);
					saveButton.setEnabled(true);
					
					// Someone other than admin viewing a different, login-capable account gets a
					// disabled form. For example, user bob selecting login-capable carol gets a
					// disabled form, while selecting himself leaves it enabled.
					if (!selectedAccount.equals(user) && !user.getUsername().equals("admin") && selectedAccount.isCanLogin())
						accountInfoViewer.setEnabled(false);
					else
						accountInfoViewer.setEnabled(true);
				}
				else{
					// The clearing path resets names, email, cell and provider, then disables
					// every field and the Save button.
					deleteButton.setEnabled(false);
					
					canLoginCB.setValue(false);
					fName.setValue("");
					lName.setValue("");
					email.setValue("");
					cell.setValue("");
					cellProvider.setValue("");	
					
					canLoginCB.setEnabled(false);
					usernameTF.setEnabled(false);
					passwordTF.setEnabled(false);
					fName.setEnabled(false);
					lName.setEnabled(false);
					email.setEnabled(false);
					cell.setEnabled(false);
					cellProvider.setEnabled(false);
					
					accountInfoViewer.setEnabled(false);
					saveButton.setEnabled(false);
				}
			}
		});
		
		// Only admin sees the username and password fields. In the NHLA group, a login-capable
		// user sees only the checkbox, captioned Admin?.
		if (user.getUsername().equals("admin")){
			accountInfoViewer.addField("Can Login",canLoginCB);
			accountInfoViewer.addField("Username",usernameTF);
			accountInfoViewer.addField("Password",passwordTF);
		}
		else if (Driver.groupName.equals("NHLA") && Driver.getInstance().getCurrentUser().isCanLogin())
			accountInfoViewer.addField("Can Login",canLoginCB);
		
		accountInfoViewer.addField("First Name",fName);
		accountInfoViewer.addField("Last Name",lName);
		accountInfoViewer.addField("Email",email);
		accountInfoViewer.addField("Cell",cell);
		accountInfoViewer.addField("Provider",cellProvider);
		accountInfoViewer.addField("Save",saveButton);
		saveButton.setEnabled(false);
		
		// Logs each changed field against the still-unmodified account first, then copies the form
		// into the account. The order matters: the comparisons read old values from
		// selectedAccount, so running the setters first would hide every change.
		saveButton.addListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event) {
				Object selectedItemID=accountsTable.getValue();
				if (selectedItemID!=null){
					Account selectedAccount=(Account) selectedItemID;
					System.out.println("saving:"+selectedAccount);
					
					

					// The old value is passed as the negation of the new one, which equals the
					// stored value because this branch runs only when the two differ.
					if (selectedAccount.isCanLogin()!=canLoginCB.booleanValue())
						ont.addValueChange(selectedAccount.getAccountResource(), "canLogin", false, !(canLoginCB.booleanValue())+"", ""+canLoginCB.booleanValue(), Driver.getInstance().getCurrentUser(), "Edit Can Login for "+selectedAccount.getFullName(), false,false);
					if (!selectedAccount.getUsername().equals(usernameTF.getValue()))
						ont.addValueChange(selectedAccount.getAccountResource(), "hasUsername", false, selectedAccount.getUsername(), usernameTF.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit Username for "+selectedAccount.getFullName(), false,false);
				
					if (!selectedAccount.getFirstName().equals(fName.getValue()))
						ont.addValueChange(selectedAccount.getAccountResource(), "hasFirstName", false, selectedAccount.getFirstName(), fName.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit First Name for "+selectedAccount.getFullName(), false,false);
					if (!selectedAccount.getLastName().equals(lName.getValue()))
						ont.addValueChange(selectedAccount.getAccountResource(), "hasLastName", false, selectedAccount.getLastName(), lName.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit Last Name for "+selectedAccount.getFullName(), false,false);
					if (!selectedAccount.getEmail().equals(email.getValue()))
						ont.addValueChange(selectedAccount.getAccountResource(), "hasEmailAddress", false, selectedAccount.getEmail(), email.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit Email for "+selectedAccount.getFullName(), false,false);
					if (!selectedAccount.getCell().equals(cell.getValue()))
						ont.addValueChange(selectedAccount.getAccountResource(), "hasCellPhoneNumber", false, selectedAccount.getCell(), cell.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit Cell for "+selectedAccount.getFullName(), false,false);
					// A changed non-null provider is logged as old to new. A cleared selection is
					// logged as old to "" only when the account had a provider.
					if (cellProvider.getValue()!=null && !cellProvider.getValue().equals(selectedAccount.getCellProvider()))
						ont.addValueChange(selectedAccount.getAccountResource(), "hasCellPhoneProvider", false, selectedAccount.getCellProvider(), cellProvider.getValue()+"", Driver.getInstance().getCurrentUser(), "Edit Cell Provider for "+selectedAccount.getFullName(), false,false);
					else if (cellProvider.getValue()==null && selectedAccount.getCellProvider()!=null)
						ont.addValueChange(selectedAccount.getAccountResource(), "hasCellPhoneProvider", false, selectedAccount.getCellProvider(), "", Driver.getInstance().getCurrentUser(), "Edit Cell Provider for "+selectedAccount.getFullName(), false,false);
					
					
					// Null fields become empty strings. A null password becomes the encrypted
					// default "password", the same value new accounts get.
					selectedAccount.setCanLogin(canLoginCB.booleanValue());
					if (usernameTF.getValue()!=null)
						selectedAccount.setUsername(usernameTF.getValue()+"");
					else
						selectedAccount.setUsername("");
					if (passwordTF.getValue()!=null)
						selectedAccount.setPassword(AES.encrypt(passwordTF.getValue()+""));
					else
						selectedAccount.setPassword(AES.encrypt("password"));
					if (fName.getValue()!=null)
						selectedAccount.setFirstName(fName.getValue()+"");
					else
						selectedAccount.setFirstName("");
					if (lName.getValue()!=null)
						selectedAccount.setLastName(lName.getValue()+"");
					else
						selectedAccount.setLastName("");
					if (email.getValue()!=null)
						selectedAccount.setEmail(email.getValue()+"");
					else
						selectedAccount.setEmail("");
					if (cell.getValue()!=null)
						selectedAccount.setCell(cell.getValue()+"");
					else
						selectedAccount.setCell("");
					if (cellProvider.getValue()!=null)
						selectedAccount.setCellProvider(cellProvider.getValue()+"");
					else
						selectedAccount.setCellProvider(null);

					// Persists the account and rebuilds the rows. Setting the same Account as the
					// value reselects it, so the listener refills the form from the saved values.
					ont.updateAccount(selectedAccount);
					
					refreshTable();
					accountsTable.setValue(selectedAccount);
				}
			}
		});
		
	
		Button addButton=new Button("Add Team Member");
		addButton.setWidth("175px");
		addButton.addListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event) {
				// Probes ont.hasAccount with "First Name 1", "First Name 2", and so on, stopping
				// at the first name not taken. For example, if 1 and 2 exist, count ends at 3 and
				// the account becomes "First Name 3" / "Last Name 3".
				String newID="First Name";
				int count=1;
				// find the first default name not yet taken
				while (ont.hasAccount(newID+" "+count))	count++;
				
				Account newAccount=new Account();
					newAccount.setFirstName("First Name "+count);
					newAccount.setLastName("Last Name "+count);
					newAccount.setEmail("");
					newAccount.setPassword(AES.encrypt("password"));
					newAccount.setCell("");
					newAccount.setCellProvider("");
					newAccount.setCanLogin(false);
				
				// The resource returned by addAccount must be set on the account before
				// addValueChange, which reads it.
				Resource accountResource=ont.addAccount(user, newAccount);
				newAccount.setAccountResource(accountResource);
				// An empty property changing from "false" to "true", with the first flag set,
				// records the creation; Delete logs the mirror image.
				ont.addValueChange(newAccount.getAccountResource(), "", false, "false", "true", Driver.getInstance().getCurrentUser(), "Add Team Member "+newAccount.getFullName(), true,false);

				refreshTable();
				// Selecting the new account fires the selection listener, so the form opens on it
				// straight away.
				accountsTable.select(newAccount);
			}
		});
		
		
		deleteButton=new Button("Delete Team Member");
		deleteButton.setWidth("175px");
		deleteButton.setEnabled(false);
		deleteButton.addListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event) {
				Object selectedItemID=accountsTable.getValue();
				if (selectedItemID!=null){
					Account option=(Account) selectedItemID;
					// Login-capable accounts can be removed only by admin. Otherwise nothing is
					// removed, but the form is still cleared and disabled.
					if (!option.isCanLogin() || Driver.getInstance().getCurrentUser().getUsername().equals("admin")){
						ont.removeAccount(option);
						// Resets the shared static peer list to null before fetching peer accounts
						// again.
						NHOntologyClientInterface.allPeerAccounts=null;
						ont.getPeerAccounts(user);
					}
					System.out.println("remove:"+option);
					
					refreshTable();
					
					canLoginCB.setValue(false);
					fName.setValue("");
					lName.setValue("");
					email.setValue("");
					cell.setValue("");
					cellProvider.setValue("");		
					
					// Logged under the same condition as the removal, as "true" to "false" with
					// the last flag set, the reverse of Add's entry.
					if (!option.isCanLogin() || Driver.getInstance().getCurrentUser().getUsername().equals("admin"))
						ont.addValueChange(option.getAccountResource(), "", false, "true", "false", Driver.getInstance().getCurrentUser(), "Delete Team Member "+option.getFullName(), false,true);
					
					accountInfoViewer.setEnabled(false);
				}
				// Runs even when nothing was selected, so a click with no selection still reloads
				// the list.
				refreshTable();
			}
		});
		
		// The left column stacks Add, the table and Delete. The right column holds the form, and
		// both columns get equal expand ratios.
		GridLayout accountListLayout=new GridLayout(1,3);
			accountListLayout.addComponent(addButton,0,0);
			accountListLayout.addComponent(accountsTable,0,1);
			accountListLayout.addComponent(deleteButton,0,2);
		accountListLayout.setWidth("300px");
		accountInfoViewer.setWidth("300px");
		
		GridLayout layout=new GridLayout(2,1);
		layout.setSpacing(true);
		layout.addComponent(accountListLayout,0,0);
		layout.addComponent(accountInfoViewer,1,0);
		layout.setColumnExpandRatio(0, 0.45f);
		layout.setColumnExpandRatio(1, 0.45f);
		layout.setComponentAlignment(accountInfoViewer, Alignment.TOP_LEFT);
		
		addComponent(layout);
		
		// Applied last so the lock state covers every component built above.
		makeReadOnly(shouldLock());
	}
	
}
