/*
 * Wraps a CKEditor text field in a vertical layout and, on a context-button click, opens a new
 * browser window listing the field's recorded value changes. setTA must run before any such click,
 * because the history lookup reads the ontology resource stored as the editor's data. Changes come
 * from the ontology client, with encrypted values decrypted through AES and each changer resolved
 * to a first name.
 */
package ui;

import com.vaadin.event.LayoutEvents;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Label;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Date;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

import util.AES;
import util.ValueChange;

public class NoteTextArea extends VerticalLayout
{

	private CKEditorTextField ta;
	private String noteName;
	private NHOntologyClientInterface ont;

	public NoteTextArea(NHOntologyClientInterface initOnt, String noteName)
	{
		this.ont = initOnt;
		this.noteName = noteName;
		addListener(new LayoutEvents.LayoutClickListener()
		{
			public void layoutClick(LayoutEvents.LayoutClickEvent event)
			{
				System.out.println(event.toString());
				// Any other button only logs the event and opens nothing.
				if (2 == event.getButton()) // context
				{
					System.out.println("get changes for that field...open window");
					Window window = new Window();
					window.setCaption("History for field: " + noteName);
					Table table = new Table();
					//add the columns
					table.addContainerProperty("Description", Label.class, null, "Description", null, "b");
					table.addContainerProperty("New", RichTextArea.class, null, "New Value", null, "b");
					table.addContainerProperty("Old", RichTextArea.class, null, "Old Value", null, "b");
					table.addContainerProperty("Doer", Label.class, null, "Doer", null, "b");
					table.addContainerProperty("When", Label.class, null, "When", null, "b");
					table.setColumnExpandRatio("Description", 0.3f);
					table.setColumnExpandRatio("New", 0.2f);
					table.setColumnExpandRatio("Old", 0.2f);
					table.setColumnExpandRatio("Doer", 0.1f);
					table.setColumnExpandRatio("When", 0.1f);
					//add the rows
					int index = 0;
					//get the change based on the resource and relation
					ArrayList<ValueChange> changes = ont.getValueChanges((Resource) ta.getData(), "hasFieldValue");
					// Each change becomes one row keyed by a running index from 0, so item ids
					// stay distinct and follow list order.
					for (ValueChange change : changes)
					{
						String doer = ont.getAccount(ont.getSesameResource(change.getChangerResourceName())).getFirstName();
						Date d = change.getTime();
						String date = NHOntologyClientInterface.makeDateTimeText(d);
						// Values are decrypted only when the change is flagged encrypted;
						// otherwise they are shown as stored.
						String prev = change.getPrevValue(); if (change.isEncrypted()) prev = AES.decrypt(change.getPrevValue());
						RichTextArea prevTA = new RichTextArea();
						prevTA.setValue(prev);
						prevTA.setReadOnly(true);
						String newValue = change.getNewValue(); if (change.isEncrypted()) newValue = AES.decrypt(change.getNewValue());
						RichTextArea newTA = new RichTextArea();
						newTA.setValue(newValue);
						newTA.setReadOnly(true);
						table.addItem(new Object[] {change.getDescription(), newTA, prevTA, doer, date}, index++);
					}
					table.setSizeFull();
					window.addComponent(table);
					Driver.getInstance().addWindow(window);
					// The window is added to the application first, since in Vaadin a window's URL
					// is only available once it is attached; "_new" opens it as a separate browser
					// window.
					Driver.getInstance().getMainWindow().open(new ExternalResource(window.getURL()), "_new");
				}
			}
		});
	}
	
	public void setTA(CKEditorTextField newTA)
	{
		// Clearing first keeps the layout holding only the current editor.
		removeAllComponents();
		ta = newTA;
		// With the clients tab hidden the caption is the internal note header plus " Note";
		// otherwise it is the note name.
		if (!Driver.showClientsTab)
			ta.setCaption(Driver.internalNoteHeader + " Note");
		else
			ta.setCaption(noteName);
		addComponent(ta);
	}
	
	public CKEditorTextField getTa()
	{
		return ta;
	}
	
}
