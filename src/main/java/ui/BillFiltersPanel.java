package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Panel;

import java.util.ArrayList;
import java.util.Collections;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Client;

public class BillFiltersPanel extends Panel {
	
	NHOntologyClientInterface ont;
	
	private MultiSelectComboBox clientsFilterCB;
	
	private MultiSelectComboBox categoriesFilterCB;
	
	private MultiSelectComboBox advocatesFilterCB;
	
	public BillFiltersPanel(NHOntologyClientInterface initOnt){
		
		ont=initOnt;
		
		ArrayList<String> options=new ArrayList<String>();
		
		ArrayList<String> selections=new ArrayList<String>();
		
		// Options are the abbreviations of the clients that the ontology returns for the user
		// Driver reports as current, so each user sees a different list.
		for(Client client:ont.getClients(Driver.getInstance().getCurrentUser())){
			options.add(client.getAbbrev());
		}

		// Alphabetical order of abbreviations; any duplicates are kept.
		Collections.sort(options);
		
		// The selections list starts empty, so no client is preselected.
		clientsFilterCB=new MultiSelectComboBox(
				options, 
				"Clients", 
				selections);
		
		// Immediate mode sends each selection change to the server as it happens.
		clientsFilterCB.setImmediate(true);
		
		clientsFilterCB.setWidth("300px");
		
		clientsFilterCB
			.addListener(
					new Property.ValueChangeListener(){

						@Override
						public void valueChange(Property.ValueChangeEvent event) {
							
						}
						
					});
		
		addComponent(clientsFilterCB);

	}
	
}
