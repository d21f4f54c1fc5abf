/*
 * Lays out an ally editor under the caption "My Allies". On the left, a Name/Email table sits
 * between add and delete buttons. On the right, a form offers name and email address boxes plus a
 * save button. No listeners are attached and no rows are loaded; the ontology client is only
 * stored.
 */
package ui;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import ont.NHOntologyClientInterface;

public class MyDashboardPanel extends Panel
{
	private NHOntologyClientInterface ont;
	private final Table alliesTable = new Table();
	
	public MyDashboardPanel(NHOntologyClientInterface initOnt)
	{
		ont = initOnt;
		
		setCaption("My Allies");
		
		alliesTable.addContainerProperty("Name", String.class,  null, "Name", null, Table.ALIGN_LEFT);
		alliesTable.addContainerProperty("Email", String.class,  null, "Email", null, Table.ALIGN_LEFT);
		
		// Ten rows show before scrolling; Email is fixed at 150 pixels and Name takes the rest.
		alliesTable.setPageLength(10);
		alliesTable.setColumnWidth("Email", 150);
		alliesTable.setWidth("100%");
		
		final Form clientInfoEditor = new Form();
		
		final TextField clientName = new TextField("Name");
		clientName.setWidth("100%");
		
		final TextField clientAbbrev = new TextField("Email Address");
		clientAbbrev.setWidth("100%");
		
		clientInfoEditor.addField("Name", clientName);
		// The email box is registered under the form id "Abbrev", so code looking the field up by
		// id must use that id, not "Email".
		clientInfoEditor.addField("Abbrev", clientAbbrev);
		
		Button saveButton = new Button("Save");
		clientInfoEditor.addField("Save", saveButton);
		saveButton.setSizeFull();
		
		Button addButton = new Button("Add Ally");
		addButton.setWidth("125px");
		
		Button deleteButton = new Button("Delete Ally");
		deleteButton.setWidth("125px");
		
		
		GridLayout clientsTableLayout = new GridLayout(1, 3);
		clientsTableLayout.addComponent(addButton,  0, 0);
		clientsTableLayout.addComponent(alliesTable, 0, 1);
		clientsTableLayout.addComponent(deleteButton, 0, 2);
		clientsTableLayout.setWidth("400px");
		
		
		
		GridLayout layout = new GridLayout(2,1);
		layout.setSpacing(true);
		layout.addComponent(clientsTableLayout, 0, 0);
		layout.addComponent(clientInfoEditor, 1, 0);
		// Spare width is shared about five parts to the table column and three to the form.
		layout.setColumnExpandRatio(0, .5f);
		layout.setColumnExpandRatio(1, .3f);
		layout.setComponentAlignment(clientInfoEditor, Alignment.TOP_LEFT);

		addComponent(layout);
		setSizeFull();
	}
}
