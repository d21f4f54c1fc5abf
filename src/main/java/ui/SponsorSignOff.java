/*
 * Builds a three-column sponsor sign-off screen for one legislator fetched from the ontology
 * client. The left column lists the bills where that legislator is co-sponsor and prime sponsor,
 * the middle column lists the selected bill's co-sponsors, and the right column shows the bill's
 * latest text read-only. refresh() rebuilds every component and fills both bill tables, then wires
 * listeners so that choosing a bill in either table calls refreshEditor. The tables and text area
 * are fields shared by refresh and the helper methods, so the helpers work only after refresh has
 * created them.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.util.ArrayList;

import ont.NHOntologyClientInterface;

import util.Bill;
import util.BillDocument;
import util.Legislator;
import util.Sponsor;

public class SponsorSignOff extends SystemPanel{

	private Table coSponsorTable;
	private Table primeSponsorTable;
	/**
	 * Supplies legislators, sponsor-filtered bill lists and bill text files to every method here.
	 */
	private NHOntologyClientInterface ont;
	private TextField searchTF;
	private Table editSponsorsTable;
	private Table legislatorsTable;
	private RichTextArea billTextTA = null;


	/**
	 * Set on each refresh and read by the selection listeners through the field, so they always
	 * use the latest lookup.
	 */
	private Legislator leg;

	
	public SponsorSignOff(NHOntologyClientInterface initOnt)
	{
		super();
		ont = initOnt;
	}
	public void refresh()
	{

		// Clearing first lets repeated refresh calls replace the screen instead of stacking a
		// second copy below the first.
		this.removeAllComponents();


		GridLayout layout = new GridLayout(3,1);
		layout.setImmediate(true);
		layout.setSizeFull();

		VerticalLayout tableLayout = new VerticalLayout();
		tableLayout.setSpacing(true);
		tableLayout.setImmediate(true);
		tableLayout.setSizeFull();

		// The legislator whose bills are shown is fetched by a fixed identifier on every refresh.
		this.leg = ont.getLegislator("376823");
		Label nameLabel = new Label(leg.getFullName()+ " Sign Off Interface");
		tableLayout.addComponent(nameLabel);

		coSponsorTable = new Table("Co-Sponsorship Invites");
		// Rows are later keyed by their Bill object, so getValue on this selectable table returns
		// the selected Bill, which the listener casts.
		coSponsorTable.addContainerProperty("Accept", SortableCheckBox.class, null);
		coSponsorTable.addContainerProperty("Desc", Label.class, null);

		coSponsorTable.setColumnExpandRatio("Accept", .15f);
		coSponsorTable.setColumnExpandRatio("Desc", .8f);


		coSponsorTable.setPageLength(5);
		coSponsorTable.setSizeFull();
		coSponsorTable.setSelectable(true);
		coSponsorTable.setImmediate(true);


		// Filling must follow the addContainerProperty calls, because addItem passes cell values
		// in the same column order.
		refreshCoSponsorTable(leg);

		tableLayout.addComponent(coSponsorTable);

		primeSponsorTable = new Table("Prime Sponsored Bills");
		primeSponsorTable.addContainerProperty("Bill #", String.class, null);
		
		primeSponsorTable.addContainerProperty("Desc", Label.class, null);

		primeSponsorTable.setColumnExpandRatio("Bill #", .15f);
		primeSponsorTable.setColumnExpandRatio("Desc", .8f);


		primeSponsorTable.setPageLength(5);
		primeSponsorTable.setSizeFull();
		primeSponsorTable.setSelectable(true);
		primeSponsorTable.setImmediate(true);


		refreshPrimeSponsorTable(leg);

		tableLayout.addComponent(primeSponsorTable);

		layout.addComponent(tableLayout,0,0);

		VerticalLayout editorLayout = new VerticalLayout();
		editSponsorsTable = new Table("Select Co-Sponsors");
		editSponsorsTable.setImmediate(true);
		editSponsorsTable.setSizeFull();
		editSponsorsTable.addContainerProperty("Delete", Button.class, null);
		editSponsorsTable.addContainerProperty("Name", SortableComboBox.class, null);

		Button inviteButton = new Button("Invite Co-Sponsors");
		editorLayout.addComponent(inviteButton);
		editorLayout.addComponent(editSponsorsTable);


		layout.addComponent(editorLayout,1,0);
		billTextTA = new RichTextArea();
		billTextTA.setImmediate(true);
		billTextTA.setValue("");
		// While read-only, the area also refuses setValue, so refreshEditor lifts read-only around
		// each update and then restores it.
		billTextTA.setReadOnly(true);
		billTextTA.setHeight("700px");

		billTextTA.setWidth("95%");

		layout.addComponent(billTextTA,2,0);

		layout.setSpacing(true);

		// With the fixed 1400px width these ratios give roughly 420, 420 and 560 pixels to the
		// three columns before spacing.
		layout.setColumnExpandRatio(0,.3f);
		layout.setColumnExpandRatio(1,.3f);
		layout.setColumnExpandRatio(2,.4f);

		layout.setWidth("1400px");

		this.addComponent(layout);
		
		// Clears the co-sponsor selection so only one bill is highlighted across both tables, then
		// shows the chosen prime-sponsored bill in the editor.
		primeSponsorTable.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				Bill bill = (Bill) primeSponsorTable.getValue();
				coSponsorTable.select(null);
				primeSponsorTable.select(bill);
				
				refreshEditor(bill, leg);
			}

		});
		
		// Mirror of the prime-sponsor listener: clears the other table and loads the chosen
		// co-sponsored bill.
		coSponsorTable.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				Bill bill = (Bill) coSponsorTable.getValue();
				primeSponsorTable.select(null);
				coSponsorTable.select(bill);
				
				refreshEditor(bill, leg);
			}		
		});

		
	}
	
	/**
	 * Queries with a Sponsor built from the legislator's name and employee number and typed
	 * "cosponsor", sorts the result by Bill's natural order, and adds one row per bill keyed by
	 * the bill itself. Each row gets an unchecked box and a "number - title" label. The caption
	 * shows the row count, so three bills give "3 Co-Sponsorship Invites" and no bills give "0
	 * Co-Sponsorship Invites".
	 */
	private void refreshCoSponsorTable(Legislator leg)
	{
		coSponsorTable.removeAllItems();


		ArrayList<Bill> bills = new ArrayList<Bill>();

		Sponsor sponsor = new Sponsor();
		sponsor.setName(leg.getFullName());
		sponsor.setId(leg.getEmployeeNum());
		sponsor.setType("cosponsor");

		bills = ont.getBillsWithSponsor(sponsor);

		Collections.sort(bills);

		for(Bill bill: bills)
		{
			SortableCheckBox cb = new SortableCheckBox();

			String text = bill.getBillNum()+ " - "+ bill.getTitle();
			Label label = new Label(text);

			coSponsorTable.addItem(new Object[]{cb, label}, bill);				
		}

		coSponsorTable.setCaption(coSponsorTable.size()+" Co-Sponsorship Invites");


	}
	
	/**
	 * Same query as the co-sponsor table but typed "primary"; the bill number gets its own column
	 * and the label holds only the title.
	 */
	private void refreshPrimeSponsorTable(Legislator leg)
	{
		primeSponsorTable.removeAllItems();


		ArrayList<Bill> bills = new ArrayList<Bill>();

		Sponsor sponsor = new Sponsor();
		sponsor.setName(leg.getFullName());
		sponsor.setId(leg.getEmployeeNum());
		sponsor.setType("primary");

		bills = ont.getBillsWithSponsor(sponsor);

		Collections.sort(bills);

		for(Bill bill: bills)
		{
			String text = bill.getTitle();
			Label label = new Label(text);

			primeSponsorTable.addItem(new Object[]{bill.getBillNum(), label}, bill);				
		}

		primeSponsorTable.setCaption(primeSponsorTable.size()+" Prime Sponsored Bills");


	}
	
	private void refreshEditor(Bill bill, Legislator leg)
	{
		// A null bill or legislator empties the text area and the co-sponsor editor and stops
		// there, leaving nothing from an earlier selection on screen.
		if((bill == null) || (leg == null))
		{
			//show empty contents for text
			billTextTA.setReadOnly(false);
			billTextTA.setValue("");
			billTextTA.setReadOnly(true);
			
			//clear table
			editSponsorsTable.removeAllItems();

			
			return;
		}

		BillDocument doc = bill.getLatestTextDoc();
		if(doc != null)
		{		
			// The local file name joins the bill number and document name, so bill "HB100" with
			// document "intro.html" gives "HB100_intro.html"; its text is shown as HTML.
			File file = NHOntologyClientInterface.downloadFile(doc.getUrl(), bill.getBillNum()+"_"+doc.getName(), false);
			String html = NHOntologyClientInterface.getTextOfFile(file);
		
			billTextTA.setReadOnly(false);
			billTextTA.setValue(html);
			billTextTA.setReadOnly(true);
		}
		else
		{
			billTextTA.setReadOnly(false);
			billTextTA.setValue("");
			billTextTA.setReadOnly(true);
				
		}
		

		editSponsorsTable.removeAllItems();

		// Rows from the previous bill are cleared before the caption and rows for this bill are
		// set.
		this.editSponsorsTable.setCaption("Select Sponsors for "+bill.getBillNum());

		ArrayList<Sponsor> currentCoSponsors = new ArrayList<Sponsor>();
		// Only sponsors typed "cosponsor" get editor rows; the primary sponsor is left out.
		for(Sponsor s: bill.getSponsors())
		{
			if(s.getType().equals("cosponsor"))
			{
				currentCoSponsors.add(s);
			}
		}
		
		for(Sponsor sponsor: currentCoSponsors)
		{
			Button deleteButton = new Button("Delete");
			deleteButton.setStyleName("link");
			// The sponsor is both the button's data and the row's item id, so a click removes
			// exactly its own row; the removal changes only the table.
			deleteButton.setData(sponsor);
			deleteButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					editSponsorsTable.removeItem(event.getButton().getData());
				}
			});

			SortableComboBox nameCB = new SortableComboBox();
			// Each row's combo box lists every legislator's full name, and the current sponsor is
			// preselected by matching its name string against those entries.
			for(Legislator legislator: ont.getAllLegislators())
			{
				nameCB.addItem(legislator.getFullName());
			}
			nameCB.setValue(sponsor.getName());

			editSponsorsTable.addItem(new Object[]{deleteButton, nameCB}, sponsor);
		}
	}
	
	

}
