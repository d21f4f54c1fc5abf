/*
 * Lays out a custom-report editor. On the left, a Name/Fields report table sits between add and
 * delete buttons. On the right, a form holds a report name box, a column table, a save button and
 * a sample-report button. The column table declares CheckBox and ComboBox columns, so each of its
 * rows can carry an include toggle and an order chooser. No listeners or rows are set up here, and
 * the ontology client is only stored.
 */
package ui;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import ont.NHOntologyClientInterface;

public class MyCustomReportsPanel extends Panel
{
	private NHOntologyClientInterface ont;
	private final Table reportsTable = new Table();
	
	public MyCustomReportsPanel(NHOntologyClientInterface initOnt)
	{
		ont = initOnt;
		
		setCaption("My Custom Reports");
		
		reportsTable.addContainerProperty("Name", String.class,  null, "Name", null, Table.ALIGN_LEFT); 
		reportsTable.addContainerProperty("Fields", String.class,  null, "Fields", null, Table.ALIGN_LEFT); 
		
		reportsTable.setPageLength(10);
		
		
		// Name is fixed at 150 pixels; Fields takes the rest of the full-width table.
		reportsTable.setColumnWidth("Name", 150);
		reportsTable.setWidth("100%");
		
		Form reportInfoEditor = new Form();
		final TextField clientName = new TextField("Name");
		clientName.setWidth("100%");
		reportInfoEditor.addField("Name", clientName);
		
		Table fieldsTable = new Table("Report Columns");
		
		// Declaring component types lets each row hold a live CheckBox and ComboBox rather than
		// plain text.
		fieldsTable.addContainerProperty("Include", CheckBox.class,  null, "Include", null, Table.ALIGN_LEFT);
		fieldsTable.addContainerProperty("Name", String.class,  null, "Name", null, Table.ALIGN_LEFT);
		fieldsTable.addContainerProperty("Order", ComboBox.class,  null, "Order", null, Table.ALIGN_LEFT);
		
		fieldsTable.setColumnWidth("Include", 50);		
		fieldsTable.setWidth("400px");
		
		// The column table is placed in the form through addField, so it appears as a form row
		// under the name box.
		reportInfoEditor.addField("Fields", fieldsTable);
		
		Button saveButton = new Button("Save");
		reportInfoEditor.addField("Save", saveButton);
		saveButton.setSizeFull();
		
		Button testButton = new Button("Create Sample Report");
		reportInfoEditor.addField("Sample", testButton);
		
		Button addButton = new Button("Add Report");
		addButton.setWidth("125px");
		
		Button deleteButton = new Button("Delete Report");
		deleteButton.setWidth("125px");
		
		
		GridLayout clientsTableLayout = new GridLayout(1, 3);
		clientsTableLayout.addComponent(addButton,  0, 0);
		clientsTableLayout.addComponent(reportsTable, 0, 1);
		clientsTableLayout.addComponent(deleteButton, 0, 2);
		clientsTableLayout.setWidth("400px");
		
		GridLayout layout = new GridLayout(2,1);
		layout.setSpacing(true);
		layout.addComponent(clientsTableLayout, 0, 0);
		layout.addComponent(reportInfoEditor, 1, 0);
		// Unlike the other panels, the form side gets the larger share of spare width, about five
		// parts to the table's four, to fit the 400-pixel column table.
		layout.setColumnExpandRatio(0, .4f);
		layout.setColumnExpandRatio(1, .5f);
		layout.setComponentAlignment(reportInfoEditor, Alignment.TOP_LEFT);

		addComponent(layout);
		setSizeFull();
	}
}
