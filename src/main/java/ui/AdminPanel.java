/*
 * Displays only a "main panel" label. refresh() first calls the inherited updateCurrentPanelMap,
 * then clears the panel and re-adds the same label.
 */
package ui;

import com.vaadin.ui.Label;

import ont.NHOntologyClientInterface;

public class AdminPanel extends SystemPanel{
	
	private NHOntologyClientInterface ont;
	
	
	public AdminPanel(NHOntologyClientInterface initOnt){
		
		ont=initOnt;
		
		Label label=new Label("main panel");
		
		addComponent(label);
		
		
	}
	
	public void refresh(){
		
		updateCurrentPanelMap();
		
		removeAllComponents();
		
		Label label=new Label("main panel");
		
		addComponent(label);
		
	}

}
