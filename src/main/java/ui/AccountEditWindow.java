/*
 * Shows a modal form for editing one account's names, password, email, cell number and cell
 * provider, and saves the changes back to the ontology. The constructor reloads the account by its
 * resource, and refresh() builds the fields from it. The Save listener copies the field values
 * into that same account object and writes it through updateAccount. It then reloads the account
 * as the current user and refreshes the header panel.
 */
package ui;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Form;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.AES;
import util.Account;

public class AccountEditWindow extends Window {
	
	
	
	Account account;
	
	NHOntologyClientInterface ont;
	
	HeaderPanel headerPanel;
	
	public AccountEditWindow(
			Account initAccount,
			NHOntologyClientInterface initOnt,
			HeaderPanel initHeaderPanel){
		
		ont=initOnt;
		
		headerPanel=initHeaderPanel;
		
		// Re-reads the account by its resource, so the form shows the stored values rather than
		// those held in the caller's object.
		account=ont.getAccount(initAccount.getAccountResource());
		
		setCaption("Edit Account");
		
		setModal(true);
		
		setWidth("400px");
		
		setHeight("600px");
		
		refresh();
		
	}
	
	private void refresh(){
		
		Form accountEditForm=new Form();
		
		accountEditForm.setWidth("400px");
		
		accountEditForm.setHeight("600px");
		
		final TextField fName=new TextField("First Name:");
		
		fName.setWidth("100%");
		
		if(account.getFirstName()!=null)
			fName.setValue(account.getFirstName());
		
		accountEditForm.addField("First Name", fName);
		
		final TextField lName=new TextField("Last Name:");
		
		lName.setWidth("100%");
		
		if(account.getLastName()!=null)
			lName.setValue(account.getLastName());
		
		accountEditForm.addField("Last Name", lName);
		
		final TextField login=new TextField("Login:");
		
		login.setWidth("100%");
		
		if(account.getUsername()!=null)
			login.setValue(account.getUsername());
		
		// Read-only, so the username written back on save is always the one that was loaded.
		login.setReadOnly(true);
		
		accountEditForm.addField("Login", login);
		
		final TextField password=new TextField("Password:");
		
		password.setWidth("100%");
		
		// The stored password is encrypted. It is decrypted into the field only when a Driver
		// instance exists and either the current user is admin or the group name is not DAS;
		// otherwise the field starts empty.
		if(account.getPassword()!=null
				&&Driver.getInstance()!=null
				&&(Driver.getInstance().getCurrentUser().getUsername().equals("admin")
						||!Driver.groupName.equals("DAS"))
				)
			password.setValue(AES.decrypt(account.getPassword()));
		
		accountEditForm.addField("Password", password);
		
		final TextField email=new TextField("Email:");
		
		email.setWidth("100%");
		
		if(account.getEmail()!=null)
			email.setValue(account.getEmail());
		
		accountEditForm.addField("Email", email);
		
		final TextField cell=new TextField("Cell:");
		
		cell.setWidth("100%");
		
		if(account.getCell()!=null)
			cell.setValue(account.getCell());
		
		accountEditForm.addField("Cell", cell);
		
		final ComboBox provider=new ComboBox("Provider:");
		
		
		provider.setWidth("100%");
		
		// The provider choices come from Account.providers, so a stored provider outside that list
		// is set as a value that has no matching item.
		for(String option:Account.providers)
			provider.addItem(option);
		
		if(account.getCellProvider()!=null)
			provider.setValue(account.getCellProvider());
		
		accountEditForm.addField("Provider", provider);
		
		final Button saveButton=new Button("Save");
		
		// The account travels on the button's data and is read back in the listener, so the edits
		// apply to the object loaded in the constructor.
		saveButton.setData(account);
		
		saveButton.addListener(new Button.ClickListener(){

			@Override
			public void buttonClick(Button.ClickEvent event) {
				
				String firstName=fName.getValue().toString();
				
				String lastName=lName.getValue().toString();
				
				String username=login.getValue().toString();
				
				// The field is encrypted before saving, matching the decrypt used when it was
				// loaded.
				String pw=AES.encrypt(password.getValue().toString());
				
				// An empty field is stored as an empty string, not as the encryption of an empty
				// string.
				if(password.getValue().toString().length()==0)
					pw="";
				
				String emailAddress=email.getValue().toString();
				
				String cellNumber=cell.getValue().toString();
				
				String providerName="";
				
				// An unselected provider is saved as an empty string.
				if(provider.getValue()!=null)
					providerName=provider.getValue().toString(); 
				
				Account editAccount=(Account) saveButton.getData();
				
				editAccount.setFirstName(firstName);
				editAccount.setLastName(lastName);
				editAccount.setUsername(username);
				editAccount.setPassword(pw);
				editAccount.setEmail(emailAddress);
				editAccount.setCell(cellNumber);
				editAccount.setCellProvider(providerName);
				
				ont.updateAccount(editAccount);
				
				// After the update, the edited account is re-read from the ontology and installed
				// as the current user, so the header refresh shows the saved names.
				Driver.getInstance().setCurrentUser(
						ont.getAccount(editAccount.getAccountResource()));
				
				headerPanel.refresh();
				
			}
			
		});
		
		accountEditForm.addField("Save", saveButton);
		
		
		addComponent(accountEditForm);
		
	}

}
