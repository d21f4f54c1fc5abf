/*
 * Builds a single-bill panel with a bill-number field, a load button, a title label, a
 * client-notes checkbox, an alerts multi-select and a notes editor, and recreates all of them on
 * every refresh. Entering a number looks the bill up through the ontology client, records it as
 * the driver's current bill, shows its number and title, and preselects the alerts the current
 * user already receives. Changing the alert selection then compares it with the stored alerts and
 * adds or removes the user as a recipient. When the driver allows it, additions are copied onto
 * the crossfiled bill's alert. The looked-up bill is held in a field shared by both listeners, so
 * alert edits depend on a bill having been loaded first.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Account;
import util.Alert;
import util.Bill;

/**
 * The panel is its own listener for the alerts combo box, so valueChange below handles alert
 * edits, not bill-number edits.
 */
public class SingleBill extends SystemPanel implements Property.ValueChangeListener{
	private NHOntologyClientInterface ont = null;
	/**
	 * Set by the bill-number listener or taken from the driver in refresh, and read by valueChange
	 * to find the alerts to change.
	 */
	private Bill bill = null;
	private NotesEditorPanel notesPanel = null;

	private TextField billNumTF = null;
	private CheckBox clientNotesCheckBox = null;
	private Button loadButton = null;
	private MultiSelectComboBox alertsCB = null;
	/**
	 * Re-read from the driver each time alerts are listed or changed.
	 */
	private Account user = null;	
	private Label label = null;
	@SuppressWarnings("unused")
	private LinkLabel link = new LinkLabel("Official Bill Page","");

	
	/**
	 * Only stores the client and fills the parent; the components are built in refresh.
	 */
	public SingleBill(NHOntologyClientInterface ont)
	{
		this.ont = ont;
		setSizeFull();
	}
	
	
	/**
	 * Removes the old components and replaces every component field with a new instance, so each
	 * call starts from an empty panel.
	 */
	@Override
	public void refresh()
	{
		updateCurrentPanelMap();
		this.removeAllComponents();
		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(true);
		this.notesPanel = new NotesEditorPanel(ont,false,null);

		billNumTF = new TextField("Bill #");
		billNumTF.setImmediate(true);
		// This listener uses clientNotesCheckBox, alertsCB and label, which are created further
		// down; it first fires at the end of refresh or on user input, when they already exist.
		billNumTF.addListener(new Property.ValueChangeListener() {
		    public void valueChange(Property.ValueChangeEvent event) {
		        // Looks the number up as typed, in the driver's current state and session; an
		        // unknown number returns early and leaves the previous bill and display in place.
		        Bill found = ont.getBill(Driver.currentState, billNumTF.getValue().toString(), Driver.currentSession, false);
		        if(found==null)return;
		        bill = found;
		        // Publishing the bill as current lets the next refresh reload it through the
		        // branch at the end of refresh.
		        Driver.getInstance().setCurrentBill(bill);
		        // The checkbox and combo box stay disabled until a bill is found, because both act
		        // on the bill field.
		        clientNotesCheckBox.setEnabled(true);
		        alertsCB.setEnabled(true);
		        
				// For example, bill "HB5" crossfiled as "SB12" with title "Budget" shows "HB5
				// (SB12) - Budget"; a crossfiled number of two characters or fewer is left out.
				if(bill.getCrossfiledBillNum()!=null && bill.getCrossfiledBillNum().length()>2)//arbitrary length value
					label.setValue(bill.getBillNum() + " (" + bill.getCrossfiledBillNum() + ") - "+bill.getTitle());
				else
					label.setValue(bill.getBillNum()+" - "+bill.getTitle());

				ArrayList<String> options = Alert.getAlertOptions(); 
				// preselect the alerts that are on and already include the current user
				ArrayList<Alert> currAlerts = ont.getAlertsForBill(bill);
				ArrayList<String> currAlertEvents = new ArrayList<String>();
				ArrayList<String> selections = new ArrayList<String>();
				user = Driver.getInstance().getCurrentUser();
				
				// A null list is treated as empty, so nothing is preselected.
				if(currAlerts==null)currAlerts = new ArrayList<Alert>();
				for(Alert currAlert: currAlerts)
				{
					// An alert that is off shows as unselected even when the user is still listed
					// as a recipient.
					if(currAlert.isOn() && currAlert.getAdvocateRecipients().contains(user))
					{
						selections.add(currAlert.getEvent());
						currAlertEvents.add(currAlert.getEvent());
						
					}
				}
				// The options are replaced on each load, then the selection is applied, then the
				// box is redrawn.
				alertsCB.setOptions(options);
				alertsCB.setSelectedItems(selections);
				alertsCB.refresh();
				alertsCB.setWidth("200px");
				alertsCB.setFilteringMode(2); // contains
				alertsCB.setImmediate(true);
                // Checks the box, then click() runs its click listener, which copies the box state
                // into the notes panel and redraws the notes.
                clientNotesCheckBox.setValue(true);
                clientNotesCheckBox.click();	
		        notesPanel.update(bill);
		    } 
		});
		loadButton = new Button("Load Notes");
		loadButton.setImmediate(true);
		loadButton.addListener(new Button.ClickListener() {
		    // Each click grows the text by one space, so "HB5" becomes "HB5 " and then "HB5  ".
		    public void buttonClick(Button.ClickEvent event) {
		    	// changing the text fires the bill number listener again
		        billNumTF.setValue(billNumTF.getValue() + " ");
		    }
		});
		
		clientNotesCheckBox = new CheckBox("Show Client Notes");
		// Disabled until a bill number resolves to a bill.
		clientNotesCheckBox.setEnabled(false);
		clientNotesCheckBox.setImmediate(true);
		clientNotesCheckBox.addListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event)
			{
				// One box value drives both the display of all client notes and the client email
				// button.
				notesPanel.setShowAllClientNotes(clientNotesCheckBox.booleanValue());
				notesPanel.setIncludeClientEmailButton(clientNotesCheckBox.booleanValue());
		        notesPanel.update(bill);
			}});
		// Created empty; options and selections are filled only when a bill is found.
		alertsCB = new MultiSelectComboBox(new ArrayList<String>(), " Alerts",new ArrayList<String>());
		System.out.println("creating empty alerts cb");
		alertsCB.setEnabled(false);
		alertsCB.setWidth("200px");
		alertsCB.setFilteringMode(2); // contains
		alertsCB.setImmediate(true);
		System.out.println("adding alerts listener");
		// Registers this panel, so valueChange runs on every selection change.
		alertsCB.addListener(this);
		label = new Label ("");
		label.setImmediate(true);
		
		HorizontalLayout hLayout = new HorizontalLayout();
		hLayout.setSpacing(true);
		hLayout.addComponent(billNumTF);
		hLayout.addComponent(loadButton);
		hLayout.addComponent(label);
		hLayout.setComponentAlignment(label, Alignment.BOTTOM_LEFT);
		
		layout.addComponent(hLayout);
		layout.addComponent(clientNotesCheckBox);
		layout.addComponent(alertsCB);
		layout.addComponent(notesPanel);

        addComponent(layout);
		makeReadOnly(shouldLock());
        // If the driver already holds a bill, writing its number fires the number listener, which
        // reloads the label, alerts and notes; this step comes last so every component exists.
        if(Driver.getInstance().getCurrentBill()!=null)
        {
        	bill = Driver.getInstance().getCurrentBill(); 
        	billNumTF.setValue(bill.getBillNum());
        }
	}


	/**
	 * Works out which alerts the user held before the change, then, for each alert option, writes
	 * to the ontology only where that differs from the new selection; unchanged options cause no
	 * writes.
	 */
	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		Alert.getAlertOptions(); 
		// collect the alerts that are on and already include the current user
		ArrayList<Alert> currAlerts = ont.getAlertsForBill(bill);
		ArrayList<String> currAlertEvents = new ArrayList<String>();
		ArrayList<String> selections = new ArrayList<String>();
		user = Driver.getInstance().getCurrentUser();
		
		// A null list is treated as empty, so every selected option counts as an addition.
		if(currAlerts==null)currAlerts = new ArrayList<Alert>();
		for(Alert currAlert: currAlerts)
		{
			if(currAlert.isOn() && currAlert.getAdvocateRecipients().contains(user))
			{
				selections.add(currAlert.getEvent());
				currAlertEvents.add(currAlert.getEvent());
				
			}
		}
        
	    // Event names selected after the user's change.
	    ArrayList<String> selectedAlerts =  alertsCB.getSelectedItems();
	    ont.getPeerAccounts(Driver.getInstance().getCurrentUser()); 
		// add or remove the user for every alert whose selection changed
	    for(String alert : Alert.getAlertOptions())
	    {
	    	 boolean alreadyAssigned = currAlertEvents.contains(alert);
	    	 // Looked up for each option for this user and bill, and used by both branches below.
	    	 Alert focusAlert = ont.getAlert(user, bill, alert);
	    	 
	    	String cfNum = bill.getCrossfiledBillNum();
	        // Any crossfiled number longer than one character counts here.
	        boolean crossfile = cfNum!=null && cfNum.length()>1;

	        // the crossfiled alert depends on the alert, so it is looked up per alert
	        Alert cfAlert = null;
	        if(Driver.transferAlertsToCrossfile&&crossfile)
	        	cfAlert = ont.getAlert(user, ont.getBill(bill.getState(), cfNum, bill.getSession()), alert);
	         // Addition: the option is selected now but was not held before. The alert is turned
	         // on with email and the user is added. When transfer is enabled and the crossfiled
	         // bill's alert was found, the same three writes are made to that alert.
	         if(!alreadyAssigned && selectedAlerts.contains(alert))
	         {
	        	 ont.setDataPropertyValue(focusAlert.getAlertResource(), "isOn", "true");
			     ont.setDataPropertyValue(focusAlert.getAlertResource(), "shouldEmail", "true");
			     ont.addRecipientAccountToAlert(user, focusAlert);
			     
			     if(Driver.transferAlertsToCrossfile && crossfile&&cfAlert!=null)
			     {
			        ont.setDataPropertyValue(cfAlert.getAlertResource(), "isOn", "true");
				    ont.setDataPropertyValue(cfAlert.getAlertResource(), "shouldEmail", "true");
				    ont.addRecipientAccountToAlert(user, cfAlert);
			     }
			     currAlertEvents.add(focusAlert.getEvent());
			     // ArrayList.clone makes a shallow copy, so adding the user leaves the alert's own
			     // list intact and the logged change records the old and new recipient lists side
			     // by side.
			     ArrayList<Account> list = (ArrayList<Account>) focusAlert.getAdvocateRecipients().clone();
			     list.add(user);
			     ont.addValueChange(focusAlert.getAlertResource(), "alerts", false, focusAlert.getAdvocateRecipients().toString(), list.toString(), Driver.getInstance().getCurrentUser(), "Add " + user.getFullName() + " to " +
	        		focusAlert.getEvent() + " alert for " + bill.getBillNum(), false, false);
	        	 
	         }
	         // Removal: the option was held but is now deselected. Only this bill's alert is
	         // changed in this branch.
	         if(alreadyAssigned && !selectedAlerts.contains(alert))
	         {
	        	 ont.removeAccountFromAlert(user, focusAlert);
	        	 ArrayList<Account> list = (ArrayList<Account>) focusAlert.getAdvocateRecipients().clone();
	        	 list.remove(user);
	        	 // The alert is turned off only when no recipients would remain: recipients [A]
	        	 // minus A leaves an empty list and isOn becomes false, while [A, B] minus A stays
	        	 // on.
	        	 if(list.size()==0)
	        		 ont.setDataPropertyValue(focusAlert.getAlertResource(), "isOn", "false");
	        	 ont.addValueChange(focusAlert.getAlertResource(), "alerts", false, focusAlert.getAdvocateRecipients().toString(), list.toString(), Driver.getInstance().getCurrentUser(),"Remove " + user.getFullName() + " from " + focusAlert.getEvent() + " alert for " + bill.getBillNum(), false, false);	 
	         
	         }
		}
	} 
}
