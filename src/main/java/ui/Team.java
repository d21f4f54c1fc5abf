/*
 * Builds a team-management panel with three columns: the peer accounts of the current user, a form
 * that shows and edits the selected account, and the bills assigned to that account with lead and
 * assignment checkboxes. The constructor builds no components, so refresh() must run before
 * refreshTable() or refreshBillsTable(). Selecting a row fires a listener that fills the form,
 * stores the account in selAccount and rebuilds the bills table. The save, add, delete and assign
 * handlers write through ont, record each edit with addValueChange, and then rebuild the account
 * list.
 */
package ui;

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

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.AES;
import util.Account;
import util.Bill;

public class Team extends SystemPanel
{
	private NHOntologyClientInterface ont;
	/**
	 * Item IDs are the Account objects themselves, so getValue() returns the selected Account, or
	 * null when nothing is selected. A new table is created on every refresh().
	 */
	private Table accountsTable;
	/**
	 * Held as a field because the selection listener, which is registered earlier in refresh(),
	 * enables and disables it. The button itself is created later in refresh().
	 */
	private Button deleteButton;
	/**
	 * The signed-in account captured at construction. It owns the peer list and is passed to
	 * addAccount and addBillToAccount.
	 */
	private Account user=null;
	/**
	 * Written only by the selection listener, and null while nothing is selected.
	 * refreshBillsTable, the unlock button and the assign button all read it.
	 */
	private Account selAccount=null;
	private Table billsTable=new Table();

	private VerticalLayout billsTableLayout;
	
	/**
	 * These fields are created near the end of refresh(), after the listener that toggles them is
	 * registered but before any selection can fire it.
	 */
	private TextArea billsTA;
	private Button addBillsButton;
	private Button unlockButton;
	
	/**
	 * Only stores the ontology client and the current user. All layout is built by refresh().
	 */
	public Team(NHOntologyClientInterface initOnt)
	{
		this.ont=initOnt;
		user=Driver.getInstance().getCurrentUser();
		setSizeFull();
	}

	/**
	 * Clears the rows, fetches the current user's peer accounts, sorts them with Account's natural
	 * ordering and adds one single-column row per account, keyed by the Account. Requires
	 * accountsTable to exist already.
	 */
	protected void refreshTable()
	{
		accountsTable.removeAllItems();
		//get all the members on your team
		ArrayList<Account> accounts=ont.getPeerAccounts(user);
		Collections.sort(accounts);
		for(int i=0;i<accounts.size();i++)
		{
			Account account=accounts.get(i);
			accountsTable.addItem(new Object[]{account.getFullName()}, account);
		}
		// Forces the rebuilt rows to be rendered again.
		accountsTable.refreshRowCache();
	}

	@Override
	public void refresh()
	{
		updateCurrentPanelMap();
		
		// Drops the previous layout so that repeated refreshes do not stack copies of the panel.
		removeAllComponents();
		
		//build the accounts table
		accountsTable=new Table();
		accountsTable.addContainerProperty("Name", String.class,  null, "Name", null, "b");
		// Shows seven rows before the table scrolls.
		accountsTable.setPageLength(7);
		accountsTable.setWidth("100%");
		// Immediate plus selectable makes a click send a value change to the server right away,
		// which triggers the selection listener.
		accountsTable.setImmediate(true);
		accountsTable.setSelectable(true);
		refreshTable();

		//build the bills table
		billsTable=new Table();
		
		// The Lead and Assigned cells hold live checkbox components built in refreshBillsTable
		// rather than plain values.
		billsTable.addContainerProperty("Lead", SortableCheckBox.class,  null);
		billsTable.addContainerProperty("Assigned", SortableCheckBox.class,  null);
		billsTable.addContainerProperty("Bill Number", LinkLabel.class,  null);
		billsTable.addContainerProperty("Title", String.class,  null);
		
		// The ratios split extra width roughly 0.1 : 0.2 : 0.25 : 0.4, so Title receives the
		// largest share.
		billsTable.setColumnExpandRatio("Lead", 0.1F);
		billsTable.setColumnExpandRatio("Assigned", 0.2F);
		billsTable.setColumnExpandRatio("Bill Number", 0.25F);
		billsTable.setColumnExpandRatio("Title", 0.4F);
		
		billsTable.setSizeFull();
		billsTable.setImmediate(true);
		// Rows are not selectable; all interaction goes through the checkboxes and links in each
		// row.
		billsTable.setSelectable(false);
		
		//form with the selected member's details
		final Form accountInfoViewer=new Form();
		
		unlockButton=new Button("Unlock Account");
		unlockButton.setImmediate(true);
		
		
		//option to allow or disallow this person to login to the site
		final CheckBox canLoginCB=new CheckBox("Can Login?");
		// In the DAS group the same checkbox is captioned as an admin flag, but save still writes
		// it to canLogin.
		if(Driver.groupName.equals("DAS"))
		{
			canLoginCB.setCaption("Is Admin?");
		}
		canLoginCB.setImmediate(true);
		canLoginCB.setWidth("200px");
		// Every edit field starts disabled and is enabled only once an account is selected.
		canLoginCB.setEnabled(false);
		
		//username and password
		final TextField usernameTF=new TextField("Username:");
		usernameTF.setImmediate(true);
		usernameTF.setWidth("200px");
		usernameTF.setEnabled(false);
		
		final TextField passwordTF=new TextField("Password:");
		passwordTF.setImmediate(true);
		passwordTF.setWidth("200px");
		passwordTF.setEnabled(false);
		
		//first name and last name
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

		
		final ComboBox cellProvider=new ComboBox("Provider:");
		// The choices come from Account.providers, and the chosen string is what save stores.
		for(String provider:Account.providers)
		{
			cellProvider.addItem(provider);
		}
		cellProvider.setImmediate(true);
		cellProvider.setWidth("200px");
		cellProvider.setEnabled(false);
		
		final Button saveButton=new Button("Save");

	    //have to select a team member first before you can see their bills and set them as leads
		accountsTable.addListener(new Property.ValueChangeListener()
		{
		    @Override
			public void valueChange(Property.ValueChangeEvent event) 
		    {
		    	Object itemID=accountsTable.getValue();
		    	if(itemID!=null)
		    	{	
		    		Account selectedAccount=(Account)itemID;
		    		
		    		System.out.println("selected:"+selectedAccount);
		    		selAccount=selectedAccount;
		    		
		    		if(selectedAccount.isCanLogin())
		    		{
		    			deleteButton.setEnabled(false);
		    		}
		    		
		    		//fill the fields from the selected account
	    			canLoginCB.setValue(selectedAccount.isCanLogin());
	    			usernameTF.setValue(selectedAccount.getUsername());
	    			
	    			
	    			// The password is decrypted into the field only when the current user is named
	    			// admin or the group is not DAS. Otherwise the field is not written here, and
	    			// the save handler tests the same condition before blanking a password.
	    			if((Driver.getInstance()!=null)
	    			&&(Driver.getInstance().getCurrentUser().getUsername().equals("admin")
	    				||(!Driver.groupName.equals("DAS"))))//in DAS only admin can see passwords
	    			{
	    				passwordTF.setValue(AES.decrypt(selectedAccount.getPassword()));
	    			}
	    			fName.setValue(selectedAccount.getFirstName());
	    			lName.setValue(selectedAccount.getLastName());
	    			email.setValue(selectedAccount.getEmail());
		    		cell.setValue(selectedAccount.getCell());
		    		
		    		// A provider is shown only when it is longer than one character. A null, empty
		    		// or one-character value displays as an empty choice.
		    		if(selectedAccount.getCellProvider()!=null&&selectedAccount.getCellProvider().length()>1)
		    		{
		    			cellProvider.setValue(selectedAccount.getCellProvider());
		    		}
		    		else
		    		{
		    			cellProvider.setValue("");
		    		}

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
		    		
		    		// The form stays editable when the selection is the user themself, the user is
		    		// named admin, the group is DOS, the selected account cannot log in, or the
		    		// user's role is Admin. For example, a regular member selecting a peer who can
		    		// log in sees a disabled form.
		    		if(selectedAccount.equals(user)||user.getUsername().equals("admin")||Driver.groupName.equals("DOS")||(!selectedAccount.isCanLogin())||user.getRole().equals("Admin"))
		    		{
		    			accountInfoViewer.setEnabled(true);
		    		}
		    		else
		    		{
		    			accountInfoViewer.setEnabled(false);
		    		}

		    		//update the bills table for info on which bills are assigned to selected account
	    			refreshBillsTable(selAccount);
	    			billsTable.setEnabled(true);
	    			
	    			billsTA.setEnabled(true);
	    			addBillsButton.setEnabled(true);
		    	}
		    	else//nothing selected: clear and disable the fields
		    	{
		    		deleteButton.setEnabled(false);
		    		
		    		// Clearing selAccount before calling refreshBillsTable makes that method
		    		// return early, leaving the bills table empty.
		    		selAccount=null;

		    		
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
		    		

		    		//refresh the bills table with no assigned accounts
	    			refreshBillsTable(selAccount);
	    			billsTable.setEnabled(false);
	    			
	    			billsTA.setEnabled(false);
	    			addBillsButton.setEnabled(false);
	    			saveButton.setEnabled(false);
		    	}
		    }
		});


		//only admins (or DOS) can edit login permissions and credentials
		if(user.getUsername().equals("admin")
		||	user.getRole().equals("Admin")
		|| 	Driver.groupName.equals("DOS"))
		{
			if(Driver.groupName.equals("DAS"))
			{
				accountInfoViewer.addField("Unlock", unlockButton);
			}
			
			canLoginCB.setReadOnly(false);
			canLoginCB.setEnabled(true);
			accountInfoViewer.addField("Can Login", canLoginCB);
			
			accountInfoViewer.addField("Username", usernameTF);
			accountInfoViewer.addField("Password", passwordTF);
		}
		
		accountInfoViewer.addField("First Name", fName);
		accountInfoViewer.addField("Last Name", lName);
		accountInfoViewer.addField("Email", email);
		accountInfoViewer.addField("Cell", cell);
		accountInfoViewer.addField("Provider", cellProvider);
		
		// Resets the failed-login count stored under the selected username to zero. The button
		// sits inside the form, which is enabled only after a selection.
		unlockButton.addListener(new  Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event) 
			{
				System.out.println("unlock:"+selAccount.getUsername());
				Driver.loginAttemptMap.put(selAccount.getUsername(), 0);
			}
		});
		
		// Added as a form field so that disabling the form also disables Save.
		accountInfoViewer.addField("Save", saveButton);		

		saveButton.setEnabled(false);
		saveButton.addListener(new  Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event) 
			{
				// Re-reads the selection from the table instead of selAccount, so it saves
				// whatever row is currently highlighted.
				Object selectedItemID=accountsTable.getValue();
		    	if(selectedItemID!=null)
		    	{
		    		Account selectedAccount=(Account)selectedItemID;
		    		
		    		System.out.println("saving:"+selectedAccount);
		    		
					//record each changed value
		    		if(selectedAccount.isCanLogin()!=canLoginCB.booleanValue())
		    		{
		    			// For the boolean flag, the old value is simply the negation of the new
		    			// one.
		    			ont.addValueChange(selectedAccount.getAccountResource(), "canLogin", false, !canLoginCB.booleanValue()+"", canLoginCB.booleanValue()+"", Driver.getInstance().getCurrentUser(), "Edit Can Login for "+selectedAccount.getFullName(), false, false);
		    		}
					if(!selectedAccount.getUsername().equals(usernameTF.getValue()))
					{
						ont.addValueChange(selectedAccount.getAccountResource(), "hasUsername", false, selectedAccount.getUsername(), usernameTF.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit Username for "+selectedAccount.getFullName(), false, false);
					}
					if(!selectedAccount.getFirstName().equals(fName.getValue()))
					{
						ont.addValueChange(selectedAccount.getAccountResource(), "hasFirstName", false, selectedAccount.getFirstName(), fName.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit First Name for "+selectedAccount.getFullName(), false, false);
					}
					if(!selectedAccount.getLastName().equals(lName.getValue()))
					{
						ont.addValueChange(selectedAccount.getAccountResource(), "hasLastName", false, selectedAccount.getLastName(), lName.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit Last Name for "+selectedAccount.getFullName(), false, false);
					}
					if(!selectedAccount.getEmail().equals(email.getValue()))
					{
						ont.addValueChange(selectedAccount.getAccountResource(), "hasEmail", false, selectedAccount.getEmail(), email.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit Email for "+selectedAccount.getFullName(), false, false);
					}
					if(!selectedAccount.getCell().equals(cell.getValue()))
					{
						ont.addValueChange(selectedAccount.getAccountResource(), "hasCellPhoneNumber", false, selectedAccount.getCell(), cell.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit Cell for "+selectedAccount.getFullName(), false, false);
					}
					// A provider that differs from the stored one is logged with the new value. A
					// cleared combo box while a provider is stored is logged as a change to an
					// empty string.
					if((cellProvider.getValue()!=null)&&(!cellProvider.getValue().equals(selectedAccount.getCellProvider())))
					{
						ont.addValueChange(selectedAccount.getAccountResource(), "hasCellPhoneProvider", false, selectedAccount.getCellProvider(), cellProvider.getValue().toString(), Driver.getInstance().getCurrentUser(), "Edit Cell Provider for "+selectedAccount.getFullName(), false, false);
					}
					else if((cellProvider.getValue()==null)&&(selectedAccount.getCellProvider()!=null))
					{
						ont.addValueChange(selectedAccount.getAccountResource(), "hasCellPhoneProvider", false, selectedAccount.getCellProvider(), "", Driver.getInstance().getCurrentUser(), "Edit Cell Provider for "+selectedAccount.getFullName(), false, false);
					}

		    		// Copies the form back into the account. A null text value becomes an empty
		    		// string, while a null provider is stored as null.
		    		selectedAccount.setCanLogin(canLoginCB.booleanValue());
		    		
		    		if(usernameTF.getValue()!=null)
		    		{
		    			selectedAccount.setUsername(usernameTF.getValue().toString());
		    		}
		    		else
		    		{
		    			selectedAccount.setUsername("");
		    		}
		    		
		    		// An empty password field overwrites the stored password with an empty string
		    		// only when the listener could have filled the field, which is the same
		    		// admin-or-not-DAS test. Otherwise the stored password is kept. A non-empty
		    		// value is stored AES-encrypted.
		    		if(passwordTF.getValue()==null||passwordTF.getValue().toString().length()<=0)
		    		{
		    			if(Driver.getInstance().getCurrentUser().getUsername().equals("admin")||(!Driver.groupName.equals("DAS")))//field was only filled for these users
		    			{
		    				selectedAccount.setPassword("");
		    			}
		    		}
		    		else
		    		{
		    			if(passwordTF.getValue()!=null)
		    			{
		    				selectedAccount.setPassword(AES.encrypt(passwordTF.getValue().toString()));
		    			}
		    			else
		    			{
		    				selectedAccount.setPassword(AES.encrypt("password"));
		    			}
		    		}

		    		if(fName.getValue()!=null)
		    		{
		    			selectedAccount.setFirstName(fName.getValue().toString());
		    		}
		    		else
		    		{
		    			selectedAccount.setFirstName("");
		    		}
		    		if(lName.getValue()!=null)
		    		{
		    			selectedAccount.setLastName(lName.getValue().toString());
		    		}
		    		else
		    		{
		    			selectedAccount.setLastName("");
		    		}
		    		if(email.getValue()!=null)
		    		{
		    			selectedAccount.setEmail(email.getValue().toString());
		    		}
		    		else
		    		{
		    			selectedAccount.setEmail("");
		    		}
		    		if(cell.getValue()!=null)
		    		{
		    			selectedAccount.setCell(cell.getValue().toString());
		    		}
		    		else
		    		{
		    			selectedAccount.setCell("");
		    		}
		    		if(cellProvider.getValue()!=null)
		    		{
		    			selectedAccount.setCellProvider(cellProvider.getValue().toString());
		    		}
		    		else
		    		{
		    			selectedAccount.setCellProvider(null);
		    		}
		    		
		    		// Persists the account and rebuilds the list, then reselects the account so
		    		// the listener reloads the form from the saved values.
		    		ont.updateAccount(selectedAccount);
		    		refreshTable();
		    		accountsTable.setValue(selectedAccount);
		    	}
			}
		});

		//add and delete team members
		Button addButton=new Button("Add Team Member");
		addButton.setWidth("175px");
		addButton.addListener(new  Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event) 
			{
				//find the first unused placeholder name
				String newID="First Name";
				int count=1;
				while(ont.hasAccount(newID+" "+count))
				{
					count++;
				}
				Account newAccount=new Account();

				newAccount.setFirstName("First Name "+count);
				newAccount.setLastName("Last Name "+count);
				newAccount.setEmail("");

				// A new member starts with an encrypted default password and cannot log in until
				// someone with the admin fields grants login.
				newAccount.setPassword(AES.encrypt("password"));
				newAccount.setCell("");
				newAccount.setCellProvider("");
				
				newAccount.setCanLogin(false);
				
				// The resource returned by addAccount must be stored on the account before
				// addValueChange, which logs against that resource.
				Resource accountResource=ont.addAccount(user, newAccount);
				newAccount.setAccountResource(accountResource); 
				ont.addValueChange(newAccount.getAccountResource(), "", false, "false", "true", Driver.getInstance().getCurrentUser(), "Add Team Member "+newAccount.getFullName(), true, false);
				refreshTable();
				// Selecting the new row fires the listener, which loads its placeholder values
				// into the form for editing.
				accountsTable.select(newAccount);
			}
		});
		
		deleteButton=new Button("Delete Team Member");
		deleteButton.setWidth("175px");
		deleteButton.setEnabled(false);
		deleteButton.addListener(new  Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event) 
			{
				Object selectedItemID=accountsTable.getValue();
		    	if(selectedItemID!=null)
		    	{
		    		Account selectedAccount=(Account) selectedItemID;
		    		//accounts that can login may only be removed by admin
		    		if(!(selectedAccount.isCanLogin())||Driver.getInstance().getCurrentUser().getUsername().equals("admin"))
		    		{
		    			ont.removeAccount(selectedAccount);
		    			// Clears the static peer-account cache and repopulates it before the list
		    			// is rebuilt, so the removed account does not reappear.
		    			NHOntologyClientInterface.allPeerAccounts=null;
		    			ont.getPeerAccounts(user);//reload all team members
		    		System.out.println("remove:"+selectedAccount);
		    		refreshTable();
		    		canLoginCB.setValue(false);
		    		fName.setValue("");
		    		lName.setValue("");
		    		email.setValue("");
		    		cell.setValue("");
		    		cellProvider.setValue("");
			    	// Logged after the removal, using the resource still held on the removed
			    	// Account object.
			    	ont.addValueChange(selectedAccount.getAccountResource(), "", false, "true", "false", Driver.getInstance().getCurrentUser(), "Delete Team Member "+selectedAccount.getFullName(), false, true);
			    	accountInfoViewer.setEnabled(false);
		    		}
		    	}
	    		// Runs whether or not anything was removed.
	    		refreshTable();
			}
		});
		
		
		
		// Left column: the add button, the account list and the delete button stacked in a 1x3
		// grid.
		GridLayout accountListLayout=new GridLayout(1,3);

		accountListLayout.addComponent(addButton, 0,0);
		accountListLayout.addComponent(accountsTable, 0,1);
		accountListLayout.addComponent(deleteButton, 0,2);

		//info viewer: username, password, canLogin, name, email, cell number, cell provider
		accountListLayout.setWidth("300px");
		accountInfoViewer.setWidth("300px");
		
		//right side: table of bills
		billsTableLayout=new VerticalLayout();
		
		billsTA=new TextArea("Bill #s");
		billsTA.setHeight("45px");
		billsTA.setWidth("250px");
		billsTA.setEnabled(false);
		billsTA.setImmediate(true);

		addBillsButton=new Button("Assign Bill(s)");
		addBillsButton.setImmediate(true);
		addBillsButton.setEnabled(false);
    	addBillsButton.addListener(new  Button.ClickListener() 
    	{
    		public void buttonClick(Button.ClickEvent event) 
    		{
    			System.out.println(billsTA.getValue());
    			// Returns without changes when the text area holds no value.
    			if(billsTA.getValue()==null)
    			{
    				return;
    			}
    			
    			// Newlines become commas, quotes are removed and the text is split on commas. For
    			// example, hb 12 on one line and "sb 4" on the next becomes the entries hb 12 and
    			// sb 4, which are then uppercased and trimmed. An empty entry between two commas
    			// is looked up too.
    			String list=billsTA.getValue().toString();
    			list=list.replace("\n", ",");
    			list=list.replace("\"", "");
                String[] billNums=list.split(",");

                String alertText="";
                ArrayList<Bill> addedBills=new ArrayList<Bill>();

                for(String billNum:billNums)
                {
                    billNum=billNum.toUpperCase().trim();

                    // Lookup uses the globally selected state and session.
                    Bill bill=ont.getBill(Driver.currentState, billNum, Driver.currentSession);
                    if(bill==null)
                    {
                    	bill=ont.getUpdatedLocalBillFromAdvoKitServer(bill);
                    }
                    
                    System.out.println("add "+bill);
                    if(bill==null)
                    {
                    	// Unmatched numbers accumulate as "Bill X Not Found, " entries for one
                    	// notification at the end.
                    	alertText=alertText+"Bill "+billNum+" Not Found"+", ";
                    }
                    else
                    {
		    			// The bill is linked to the current user through addBillToAccount, and
		    			// then the selected member is assigned to it.
		    			ont.addBillToAccount(user, bill);
		    			
		    			ont.assignAccountToBill(selAccount, bill);

                        addedBills.add(bill);

                        // When a crossfile number is present, " 0" is replaced by a single space
                        // before lookup; for example "SB 012" becomes "SB 12". The crossfiled bill
                        // is then assigned to the same member.
                        if(bill.getCrossfiledBillNum().length()>2)
                        {
                            String crossfileBillNum=bill.getCrossfiledBillNum();

                            if(crossfileBillNum.contains(" 0"))//strip the leading zero from the bill number
                            {
                                crossfileBillNum=crossfileBillNum.replace(" 0"," ");
                            }

                            System.out.println("auto add crossfile (in add to account):"+crossfileBillNum+" for "+bill.getBillNum());
                            Bill crossfiledBill=ont.getBill(bill.getState(), crossfileBillNum, bill.getSession());

                            if(crossfiledBill!=null)
                            {
                                addedBills.add(crossfiledBill);
                                
                    			ont.assignAccountToBill(selAccount, crossfiledBill);
                            }
                        }

                        // Rebuilt after each matched bill, so the table reflects assignments as
                        // they are made.
                        refreshBillsTable(selAccount);
                    }

                }

                // Cuts the text at the last comma. For example, "Bill A Not Found, Bill B Not
                // Found, " becomes "Bill A Not Found, Bill B Not Found".
                if(alertText.length()>0&&Driver.getInstance()!=null)
                {
                    alertText=alertText.substring(0,alertText.lastIndexOf(","));
                    Driver.getInstance().getMainWindow().showNotification(alertText);
                }

                // Clears the static group-bills cache and repopulates it through the account named
                // admin, so other views see the new assignments.
                NHOntologyClientInterface.groupBills=null;
    			ont.getBillsForAccount(ont.getUser("admin"));
    		}
    	});
		
    	HorizontalLayout addBillsLayout=new HorizontalLayout();
    	addBillsLayout.addComponent(billsTA);
    	addBillsLayout.addComponent(addBillsButton);
    	addBillsLayout.setComponentAlignment(addBillsButton, Alignment.MIDDLE_LEFT);
    	
		billsTableLayout.addComponent(addBillsLayout);
		billsTableLayout.addComponent(billsTable);
		
		billsTableLayout.setWidth("600px");
		
		// Three columns weighted 0.25 / 0.3 / 0.45 for the account list, the form and the bills.
		GridLayout layout=new GridLayout(3,1);
		layout.setSpacing(true);
		layout.addComponent(accountListLayout, 0,0);
		layout.addComponent(accountInfoViewer, 1,0);
		layout.addComponent(billsTableLayout, 2,0);
		layout.setColumnExpandRatio(0, 0.25F);
		layout.setColumnExpandRatio(1, 0.3F);
		layout.setColumnExpandRatio(2, 0.45F);
		layout.setComponentAlignment(accountInfoViewer, Alignment.TOP_LEFT);

		addComponent(layout);

		// Runs after every component has been added, so it is applied to the fully built panel.
		makeReadOnly(shouldLock());
	}

	
	/**
	 * Returns with an empty table and an empty caption if either the argument or the field
	 * selAccount is null. Otherwise it adds one row per assigned bill, keyed by a running index
	 * 0..n-1, with lead and assign checkboxes, a link and the title. The argument shadows the
	 * field, and the row listeners capture the argument.
	 */
	protected void refreshBillsTable(final Account selAccount)
	{
		billsTable.removeAllItems();
		billsTable.setCaption("");
		
		if(selAccount==null||(this.selAccount==null))
		{
			return;
		}
		
		int index=0;
		final ArrayList<Bill> assignedBills=ont.getAssignedBills(selAccount);
		final ArrayList<Bill> leadBills=ont.getLeadBillsForAccount(selAccount);
		// Sorts by Bill's natural ordering before rows are added, so row order follows that
		// ordering.
		edu.emory.mathcs.backport.java.util.Collections.sort(assignedBills);
		selAccount.getFullName();
		for(final Bill bill:assignedBills)
		{
			// Two ontology queries per bill decide the initial checkbox states, by testing whether
			// the selected account appears in each list.
			final ArrayList<Account> assignedList=ont.getAccountsAssignedToBill(bill);
			final ArrayList<Account> leadList=ont.getLeadAccountsOnBill(bill);
				final SortableCheckBox assignCB=new SortableCheckBox();
				assignCB.setImmediate(true);
				// The bill is stored on the assign checkbox, and both row listeners read it back
				// from there.
				assignCB.setData(bill);
				final SortableCheckBox leadCB=new SortableCheckBox();
				leadCB.setImmediate(true);

				boolean isAssigned=assignedList.contains(selAccount);
				boolean isLead=leadList.contains(selAccount);

				assignCB.setValue(isAssigned);
				assignCB.addListener(new  Button.ClickListener() 
				{
					@Override
					public void buttonClick(Button.ClickEvent event) 
					{
			    		final Bill bill=(Bill)assignCB.getData();

			    		// Checking the box assigns the member and logs the change. Unchecking
			    		// removes both the assignment and any lead role, then clears the lead box,
			    		// so a lead never remains without an assignment.
			    		if(assignCB.booleanValue())
			    		{
			    			ont.assignAccountToBill(selAccount, bill);
			    			ont.addValueChange(bill.getBillResource(), "assignedTo", false, "false", "true", user, "Assign "+selAccount.getFullName()+" to "+bill.getBillNum(), false, false);
			    		}
			    		else//remove will also automatically remove lead
			    		{
			    			ont.removeAccountAssignmentFromBill(selAccount, bill);			    			
			    			ont.removeLeadOnBill(selAccount, bill);
			    			ont.addValueChange(bill.getBillResource(), "assignedTo", false, "true", "false", user, "Remove "+selAccount.getFullName()+" from "+bill.getBillNum(), false, false);
			    			leadCB.setValue(false);
			    		}
					}
				});
				
				leadCB.setValue(isLead);
				leadCB.addListener(new  Button.ClickListener() 
				{
					@Override
					public void buttonClick(Button.ClickEvent event) 
					{
			    		final Bill bill=(Bill)assignCB.getData();

			    		if(leadCB.booleanValue())
			    		{
			    			// Making someone lead also checks and records the assignment, which
			    			// keeps the rule that lead implies assigned.
			    			assignCB.setValue(true);
			    			ont.assignAccountToBill(selAccount, bill);
			    			ont.assignLeadOnBill(selAccount, bill);
			    			ont.addValueChange(bill.getBillResource(), "isLeadOn", false, "false", "true", user, "Make "+selAccount.getFullName()+" lead on "+bill.getBillNum(), false, false);

			    			//optionally alert lead when bill goes priority
			    			if(Driver.autoCreateAlertForLeadsOnPriorityBills)
			    			{
			    				if(ont.isPriorityBill(bill))
			    				{
			    					ont.updateBillAlertToReflectPriority(bill);
			    				}
			    			}
			    			
			    			//also make the lead on the crossfiled bill
    		    			if(Driver.transferLeadToCrossfile)
    		    			{
    		    				// A crossfile number longer than one character is looked up in the
    		    				// same state and session as the bill.
    		    				String cf=bill.getCrossfiledBillNum();
    		    				if(cf!=null&&cf.length()>1)
    		    				{
                    				Bill cfBill=ont.getBill(bill.getState(), cf, bill.getSession());
                    				if(cfBill!=null)
                    				{
	            					ont.assignLeadOnBill(selAccount, cfBill);
                					ont.addValueChange(bill.getBillResource(), "isLeadOn", false, "false", "true", user, "Make "+selAccount.getFullName()+" lead on Crossfile "+cfBill.getBillNum(), false, false);

    				    			//optionally alert lead when bill goes priority
					    			if(Driver.autoCreateAlertForLeadsOnPriorityBills)
					    			{
					    				if(ont.isPriorityBill(bill))
					    				{
					    					ont.updateBillAlertToReflectPriority(cfBill);
					    				}
					    			}
                    				}
    		    				}
    		    			}
			    		}
			    		else//remove lead
			    		{
			    			// Removing a lead leaves the assignment in place.
			    			System.out.println("removing lead:"+selAccount+"\t"+bill);
			    			ont.removeLeadOnBill(selAccount, bill);			    			
			    			ont.addValueChange(bill.getBillResource(), "isLeadOn", false, "true", "false", user, "Remove "+selAccount.getFullName()+" as lead on "+bill.getBillNum(), false, false);
			    			

			    			if(Driver.transferLeadToCrossfile)
    		    			{
    		    				String cf=bill.getCrossfiledBillNum();
    		    				if(cf!=null&&cf.length()>1)
    		    				{
        		    				Bill cfBill=ont.getBill(bill.getState(), cf, bill.getSession());
        		    				if(cfBill!=null)
        		    				{
                					ont.removeLeadOnBill(selAccount, cfBill);
                					ont.addValueChange(bill.getBillResource(), "isLeadOn", false, "true", "false", user, "Remove "+selAccount.getFullName()+" as lead on crossfile "+cfBill.getBillNum(), false, false);
        		    				}
    		    				}
    		    			}
			    		}
					}
				});
				
				// A crossfile number longer than three characters is appended in parentheses, for
				// example "HB 12 (SB 7)".
				String billNumField=bill.getBillNum(); 
				if(bill.getCrossfiledBillNum()!=null&&bill.getCrossfiledBillNum().length()>3)
				{
					billNumField=billNumField+" ("+bill.getCrossfiledBillNum()+")";
				}
				final LinkLabel numLabel=new LinkLabel(NHOntologyClientInterface.getURLForBill(bill), billNumField);
				// The bill link opens in a new browser window.
				numLabel.setNewWindow(true);//open in a new window when clicked
				numLabel.setHeight("45px");
				String billInfo=bill.getTitle();
				
				billsTable.addItem(new Object[]{leadCB, assignCB, numLabel, billInfo}, index++);
				// Rewritten for every row, so the caption after the loop reflects the whole set.
				// For example, five assigned bills with two leads gives "5 Bills Assigned (Lead on
				// 2)", with the row count appended in test mode.
				billsTable.setCaption(assignedBills.size()+" Bills Assigned (Lead on "+leadBills.size()+")"+(Driver.testMode?""+billsTable.size():""));				
		}
	}
}
