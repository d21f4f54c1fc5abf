/*
 * Panel for one client that shows the logo, a progress indicator, and a table of the client's
 * files with download links. Construction fills the table from the ontology for the current user;
 * with files present it shows a Create Report button and the table, otherwise it starts a report
 * thread straight away. Each report run builds a fresh Reports and starts its ClientReportThread,
 * passing the progress indicator for it to update.
 */
package ui;

import com.vaadin.terminal.FileResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Panel;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.BaseTheme;

import java.io.File;
import java.util.ArrayList;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Client;
import util.Document;
import util.FileDownloadResource;

public class MainClientPanel extends Panel {

	private ProgressIndicator progressBar ;
	private NHOntologyClientInterface ont ;
	private Client client ;
	private Table filesTable;
	public MainClientPanel(NHOntologyClientInterface initOnt, Client initClient) {
		ont = initOnt ;
		client = initClient;
		
		
		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(true);
		System.out.println("in main panel");
		
		setCaption(client.getName() + " Report Generator");
	    			
		FileResource logoFileResource = new FileResource(new File( Driver.dbDirectory + "/" + Driver.logoFileName), Driver.getInstance() );
		System.out.println("logo at:" + logoFileResource.getSourceFile().getAbsolutePath() + "\t" + logoFileResource.getSourceFile().exists());
		
		Embedded logo =new Embedded(null, logoFileResource);
		layout.addComponent(logo);

		progressBar = new ProgressIndicator();
		layout.addComponent(progressBar);
		
		filesTable = new Table( "Files" );
		filesTable.addContainerProperty("Download", Button.class, null, "Download", null, Table.ALIGN_LEFT);
		filesTable.addContainerProperty("Name", String.class, null, "Name", null, Table.ALIGN_LEFT);
		filesTable.setColumnExpandRatio("Download", 0.15f);
		filesTable.setColumnExpandRatio("Name", 0.6f);
		// This page length is overwritten by refreshFilesTable, which runs next.
		filesTable.setPageLength(3);
		filesTable.setWidth("400px");
		refreshFilesTable(client);
		Button runReportButton = new Button("Create Report");
		runReportButton.setImmediate(true);
		
		runReportButton.addListener(
			new Button.ClickListener() {
		
				public void buttonClick(Button.ClickEvent event) {
				progressBar.setCaption("Creating Client Report...");
				progressBar.setVisible(true);
				Reports panel = new Reports(ont);
				// ClientReportThread is an inner class, so it is created through a Reports
				// instance.
				Reports.ClientReportThread thread = panel.new ClientReportThread(Driver.getInstance(), client, progressBar,false);
				thread.start();

				}
			}
		);
			
		// With no files, neither the button nor the table is added; only the logo and the running
		// progress indicator show.
		if ( filesTable.size() > 0) {
			progressBar.setValue(0);
			progressBar.setVisible(false);
			layout.addComponent(runReportButton);	
			layout.addComponent(filesTable);
		}
		else {
			Reports panel = new Reports(ont);
			progressBar.setCaption("Creating Client Report...");
					
			Reports.ClientReportThread thread = panel.new ClientReportThread(Driver.getInstance(), client, progressBar,false);
			thread.start();
		} 
		addComponent(layout);
		
	}
	
	protected void refreshFilesTable(Client client) {
		// Clears old rows so a refresh does not duplicate them; row ids restart at 0.
		filesTable.removeAllItems();
		
		int index = 0;
	
		ArrayList<Document> docs = ont.getClientFiles( Driver.getInstance().getCurrentUser(), client);
		
		for (Document doc : docs) {
			Button downloadButton = new Button("Download");
			downloadButton.setStyleName(BaseTheme.BUTTON_LINK);
			// Each button carries its Document as data, so the listener can tell which file to
			// download.
			downloadButton.setData(doc);
			downloadButton.addListener(
				new Button.ClickListener() {
					public void buttonClick(Button.ClickEvent event) {
						Button button = event.getButton();
						Document d = (Document) button.getData();
						
						// Document paths are taken as relative to the database directory.
						String path = Driver.dbDirectory + "/"+d.getPath();
						System.out.println("download " + path );
						FileDownloadResource fdr = new FileDownloadResource( new File(path), getApplication() );
						Driver.getInstance().getMainWindow().open(fdr, "_blank");	
					}
				}
			);
			String name = doc.getName();
				
				
			filesTable.addItem( new Object[] { downloadButton, name },  index++);
		}
			
		// At least five rows, otherwise one more than the file count: 3 files give 5, 7 files give
		// 8.
		filesTable.setPageLength(Math.max(5, docs.size()+1) );
	}
}
