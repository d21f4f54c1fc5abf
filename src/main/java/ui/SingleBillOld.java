/*
 * Builds a single-bill panel with a bill-number field, a title label, a link to the bill's
 * official page, a client-notes checkbox, an alerts multi-select and a notes editor, and recreates
 * all of them on each refresh. Entering a number finds the bill, makes it the driver's current
 * bill, swaps in a link built from the bill's URL and preselects the alerts the user already
 * receives. Alert selection changes are written back by adding or removing the user as a
 * recipient, with additions also applied to the crossfiled bill's alert when the driver allows it.
 * Both listeners share the bill field, which must be set before alerts can change.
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

public class SingleBillOld extends SystemPanel implements Property.ValueChangeListener{
	private NHOntologyClientInterface ont = null;
	/**
	 * Set by the bill-number listener or taken from the driver in refresh, and read by
	 * valueChange.
	 */
	private Bill bill = null;
	private NotesEditorPanel notesPanel = null;

	private TextField billNumTF = null;
	private CheckBox  cb = null;
	private MultiSelectComboBox alertsCB = null;
	private Account user = null;
	private Label label = null;
	/**
	 * Placeholder link, replaced by the bill's own link each time a bill is found.
	 */
	private LinkLabel link = new LinkLabel("Official Bill Page","");
	
	/**
	 * Flags exposed through the accessors at the end of the class.
	 */
	private boolean showAllClientNotes = false;
	private boolean singleBillMode = false;
	private boolean includeClientEmailButton = false;
	
	public SingleBillOld(NHOntologyClientInterface initOnt)
	{
		ont = initOnt;
		setSizeFull();
	}
	

	/**
	 * Clears the panel and builds new components, so each call starts from an empty panel.
	 */
	@Override
	public void refresh()
	{
		updateCurrentPanelMap();
		this.removeAllComponents();
		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(true);
		notesPanel = new NotesEditorPanel(ont,true,null);

		billNumTF = new TextField("Bill #");
		billNumTF.setImmediate(true);
		// The listener uses cb, alertsCB, label and link, which are created further down; it first
		// fires after refresh has created them.
		billNumTF.addListener(new Property.ValueChangeListener() {
		    public void valueChange(Property.ValueChangeEvent event) 
		    {
		        // An unknown number returns early and keeps the previous bill and display.
		        Bill foundBill = ont.getBill(Driver.currentState, billNumTF.getValue().toString(), Driver.currentSession, false);
		        if(foundBill==null)return;
		        bill = foundBill;
		        Driver.getInstance().setCurrentBill(bill);
		        // Both controls stay disabled until a bill is found, because both act on the bill
		        // field.
		        cb.setEnabled(true);
		        alertsCB.setEnabled(true);
		        
				// For example, "HB5" crossfiled as "SB12" with title "Budget" shows "HB5 (SB12) -
				// Budget"; crossfiled numbers of two characters or fewer are not shown.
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
					// Alerts that are off show as unselected even when the user is still listed.
					if(currAlert.isOn() && currAlert.getAdvocateRecipients().contains(user))
					{
						selections.add(currAlert.getEvent());
						currAlertEvents.add(currAlert.getEvent());	
					}
				}
				
				alertsCB.setOptions(options);
				alertsCB.setSelectedItems(selections);
				
				alertsCB.refresh();
				alertsCB.setWidth("200px");
				alertsCB.setFilteringMode(2); // contains
				alertsCB.setImmediate(true);
				
				// The link text is the bill number followed by "Official Bill Page", and it opens
				// in a new window.
				LinkLabel newLinkLabel = new LinkLabel(NHOntologyClientInterface.getURLForBill(bill),bill.getBillNum()+" Official Bill Page");
				newLinkLabel.setNewWindow(true);
				
				// replaceComponent is given the link currently in the layout, and the field is
				// then updated so the next load replaces this new link.
				layout.replaceComponent(link, newLinkLabel);
				link = newLinkLabel;
				// Checks the box, then click() runs its click listener, which pushes the box state
				// into the notes panel.
				cb.setValue(true);
				cb.click();	
		        notesPanel.update(bill);
		    } 
		});

		cb = new CheckBox("Show Client Notes");
		cb.setEnabled(false);
		cb.setImmediate(true);
		// Shows all client notes according to the box; the email button is only switched on, and
		// only when the group name is exactly "AC".
		cb.addListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event)
			{
				notesPanel.setShowAllClientNotes(cb.booleanValue());

				if(Driver.groupName.equals("AC")){
					notesPanel.setIncludeClientEmailButton(true);
				}
				
		        notesPanel.update(bill);
			}});
		// Created empty and disabled; options arrive when a bill is found.
		alertsCB = new MultiSelectComboBox(new ArrayList<String>(), " Alerts",new ArrayList<String>());
		alertsCB.setShowCaption(true);
		alertsCB.setKeepBlank(false);
		alertsCB.refresh();
		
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
		hLayout.addComponent(label);
		hLayout.setComponentAlignment(label, Alignment.BOTTOM_LEFT);
		
		layout.addComponent(hLayout);
		layout.addComponent(link);

		layout.addComponent(cb);
		layout.addComponent(alertsCB);
		layout.addComponent(notesPanel);

        addComponent(layout);
		makeReadOnly(shouldLock());
        // Loading the driver's current bill by writing its number fires the number listener; this
        // runs last so every component exists.
        if(Driver.getInstance().getCurrentBill()!=null)
        {
        	bill = Driver.getInstance().getCurrentBill(); 
        	billNumTF.setValue(bill.getBillNum());
        }
	}


	/**
	 * Rebuilds the set of alerts the user held, then compares each alert option with the new
	 * selection and writes only the differences, adding or removing the user as a recipient.
	 */
	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		Alert.getAlertOptions(); 
		// collect the alerts that are on and already include the current user
		ArrayList<Alert> currAlerts = ont.getAlertsForBill(bill);
		ArrayList<String> currAlertEvents = new ArrayList<String>();
		ArrayList<String> selections = new ArrayList<String>();
		user = Driver.getInstance().getCurrentUser();
		
		// A null list is treated as empty, so every selected option is an addition.
		if(currAlerts==null)currAlerts = new ArrayList<Alert>();
		for(Alert currAlert: currAlerts)
		{
			if(currAlert.isOn() && currAlert.getAdvocateRecipients().contains(user))
			{
				selections.add(currAlert.getEvent());
				currAlertEvents.add(currAlert.getEvent());
				
			}
		}
        
	    ArrayList<String> selectedAlerts =  alertsCB.getSelectedItems();
	    ont.getPeerAccounts(Driver.getInstance().getCurrentUser()); 
		// add or remove the user for every alert whose selection changed
	    for(String alert : Alert.getAlertOptions())
	    {
	    	 boolean alreadyAssigned = currAlertEvents.contains(alert);
	    	 // Looked up for each option and used by both branches below.
	    	 Alert focusAlert = ont.getAlert(user, bill, alert);
	    	 
	    	String cfNum = bill.getCrossfiledBillNum();
	        // Any crossfiled number longer than one character counts here.
	        boolean crossfile = cfNum!=null && cfNum.length()>1;

	        // the crossfiled alert depends on the alert, so it is looked up per alert
	        Alert cfAlert = null;
	        if(Driver.transferAlertsToCrossfile && crossfile)
	        	cfAlert = ont.getAlert(user, ont.getBill(bill.getState(), cfNum, bill.getSession()), alert);
	         // Addition: turn the alert on with email and add the user, then repeat on the
	         // crossfiled bill's alert when transfer is enabled and that alert exists.
	         if(!alreadyAssigned && selectedAlerts.contains(alert))
	         {
	        	 ont.setDataPropertyValue(focusAlert.getAlertResource(), "isOn", "true");
			     ont.setDataPropertyValue(focusAlert.getAlertResource(), "shouldEmail", "true");
			     ont.addRecipientAccountToAlert(user, focusAlert);
			     
			     if(Driver.transferAlertsToCrossfile && crossfile && cfAlert!=null)
			     {
			        ont.setDataPropertyValue(cfAlert.getAlertResource(), "isOn", "true");
				    ont.setDataPropertyValue(cfAlert.getAlertResource(), "shouldEmail", "true");
				    ont.addRecipientAccountToAlert(user, cfAlert);
			     }
			     currAlertEvents.add(focusAlert.getEvent());
			     // The shallow copy keeps the alert's own list unchanged, so the log records both
			     // the before and the after recipient lists.
			     ArrayList<Account> list = (ArrayList<Account>) focusAlert.getAdvocateRecipients().clone();
			     list.add(user);
			     ont.addValueChange(focusAlert.getAlertResource(), "alerts", false, focusAlert.getAdvocateRecipients().toString(), list.toString(), Driver.getInstance().getCurrentUser(), "Add " + user.getFullName() + " to " +
	        		focusAlert.getEvent() + " alert for " + bill.getBillNum(), false, false);
	        	 
	         }
	         // Removal: only this bill's alert is changed here.
	         if(alreadyAssigned && !selectedAlerts.contains(alert))
	         {
	        	 ont.removeAccountFromAlert(user, focusAlert);
	        	 ArrayList<Account> list = (ArrayList<Account>) focusAlert.getAdvocateRecipients().clone();
	        	 list.remove(user);
	        	 // Recipients [A] minus A leaves none, so the alert is turned off; [A, B] minus A
	        	 // stays on.
	        	 if(list.size()==0)
	        		 ont.setDataPropertyValue(focusAlert.getAlertResource(), "isOn", "false");
	        	 ont.addValueChange(focusAlert.getAlertResource(), "alerts", false, focusAlert.getAdvocateRecipients().toString(), list.toString(), Driver.getInstance().getCurrentUser(),"Remove " + user.getFullName() + " from " + focusAlert.getEvent() + " alert for " + bill.getBillNum(), false, false);	 
	         
	         }
		}
	}


	public boolean isShowAllClientNotes() {
		return showAllClientNotes;
	}


	public void setShowAllClientNotes(boolean showAllClientNotes) {
		this.showAllClientNotes = showAllClientNotes;
	}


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
