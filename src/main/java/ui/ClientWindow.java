/*
 * Shows one client's report panel in a window titled with the client's name; closing the window
 * closes the Driver application, and setMainPanel swaps the displayed panel.
 */
package ui;

import com.vaadin.ui.Panel;
import com.vaadin.ui.Window;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Client;

public class ClientWindow extends Window {
	private Client client ;
	private NHOntologyClientInterface ont ;
	private HeaderPanel topPanel ;
	private Panel mainPanel ;

	public ClientWindow( NHOntologyClientInterface initOnt, Client initClient) {
		ont = initOnt ;
		client = initClient;
		init();
	}

	public void init() {
		setCaption( client.getName() + " Report Generator");

		mainPanel = new MainClientPanel(ont, client);
		addComponent(mainPanel);
		mainPanel.setSizeFull();
		addListener( 
			new CloseListener() {
				public void windowClose(CloseEvent e) {
					Driver.getInstance().close();
				}
			}
		);
	}

	public void setMainPanel(Panel newPanel) {
		// Replaces the panel in the same place, then tracks the new one so the next swap finds it.
		replaceComponent(mainPanel, newPanel);
		mainPanel = newPanel;
	}
}
