/*
 * Lays out a panel captioned for custom notes with the same structure as MyCustomFieldsPanel. On
 * the left, a Name/Type/Scope table sits between add and delete buttons labelled for custom
 * fields. On the right, a form offers name, type, selection choices and scope inputs plus a save
 * button. No listeners are attached and no rows are loaded; the ontology client is only stored.
 */
package ui;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import ont.NHOntologyClientInterface;

public class MyCustomNotes extends Panel
{
	private NHOntologyClientInterface ont;
	private final Table fieldsTable = new Table();
	
	public MyCustomNotes(NHOntologyClientInterface initOnt)
	{
		ont = initOnt;
		
		setCaption("My Custom Notes");
		
		fieldsTable.addContainerProperty("Name", String.class,  null, "Name", null, Table.ALIGN_LEFT); 
		fieldsTable.addContainerProperty("Type", String.class,  null, "Type", null, Table.ALIGN_LEFT); 
		fieldsTable.addContainerProperty("Scope", String.class,  null, "Scope", null, Table.ALIGN_LEFT); 
		
		// The table shows 10 rows before it scrolls.
		fieldsTable.setPageLength(10);
		
		
		// Name gets no fixed width, so it takes whatever space the two 75-pixel columns leave.
		fieldsTable.setColumnWidth("Type", 75);
		fieldsTable.setColumnWidth("Scope", 75);
		fieldsTable.setWidth("100%");
		
		
		final Form fieldInfoEditor = new Form();
		
		final TextField fieldName = new TextField("Name");
		fieldName.setWidth("100%");
		
		final ComboBox fieldType = new ComboBox("Type");
		fieldType.addItem("Text");
		fieldType.addItem("Choice Selection");
		fieldType.addItem("Checkbox");
		
		final TextField choicesTF = new TextField("Selection Choices");
		
		ComboBox fieldScope = new ComboBox("Scope");
		fieldScope.addItem("The same info applies for each client for bill");
		fieldScope.addItem("Specific to each client for a bill");
		
		fieldInfoEditor.addField("Name", fieldName);
		fieldInfoEditor.addField("Type", fieldType);
		fieldInfoEditor.addField("Choices", choicesTF);
		fieldInfoEditor.addField("Scope", fieldScope);
		
		Button saveButton = new Button("Save");
		// Passing the save button through addField places it as a form row beneath the inputs.
		fieldInfoEditor.addField("Save", saveButton);
		saveButton.setSizeFull();
		
		Button addButton = new Button("Add Custom Field");
		addButton.setWidth("125px");
		
		Button deleteButton = new Button("Delete Custom Field");
		deleteButton.setWidth("125px");
		
		
		GridLayout clientsTableLayout = new GridLayout(1, 3);
		clientsTableLayout.addComponent(addButton,  0, 0);
		clientsTableLayout.addComponent(fieldsTable, 0, 1);
		clientsTableLayout.addComponent(deleteButton, 0, 2);
		clientsTableLayout.setWidth("400px");
		
		GridLayout layout = new GridLayout(2,1);
		layout.setSpacing(true);
		layout.addComponent(clientsTableLayout, 0, 0);
		layout.addComponent(fieldInfoEditor, 1, 0);
		// Spare width is shared about five parts to the table column and three to the form.
		layout.setColumnExpandRatio(0, .5f);
		layout.setColumnExpandRatio(1, .3f);
		layout.setComponentAlignment(fieldInfoEditor, Alignment.TOP_LEFT);

		addComponent(layout);
		setSizeFull();
	}
}
