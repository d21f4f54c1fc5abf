/*
 * Builds and runs a two-column bill search panel. The left column picks a search type and its
 * options, saves the current query and lists saved searches; the right column lists matching bills
 * with per-row track, hide, client, category and role editors. refresh() rebuilds every component
 * and wires listeners that lead either to updateResults(), a live query from the current selector,
 * or to applySearches(), the union of ticked saved searches. Both end in updateBillsTable(), which
 * sorts, filters and renders the rows. Row editors write straight to the ontology client and log
 * each change through addValueChange.
 */
package ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Link;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;
import org.openrdf.repository.RepositoryConnection;

import util.Account;
import util.Bill;
import util.BillSubject;
import util.Category;
import util.Client;
import util.Committee;
import util.SavedSearch;
import util.Sponsor;

public class Search extends SystemPanel
{
	/**
	 * Ontology client used for every read and write in this panel; it is set once in the
	 * constructor and kept for the panel's life.
	 */
	private NHOntologyClientInterface ont;
	/**
	 * Each component field below is replaced with a fresh instance on every refresh(). Listeners
	 * read these fields at call time, so they act on the current instance and not on one from an
	 * earlier build.
	 */
	private Table billsTable = new Table("Search Results:");
	private Table optionsTable = new Table();
	private TextField optionsTF = new TextField();
	private ComboBox searchTypeCB = new ComboBox("Search By:");
	private CheckBox showAllCB=new CheckBox("Show Hidden Bills");
	private CheckBox showTrackedCB=new CheckBox("Show Already Tracked Bills");
	/**
	 * The caption here differs from the one refresh() assigns; the refresh() caption is the one
	 * that ends up on screen.
	 */
	private CheckBox showFilteredCB=new CheckBox("Show "+Driver.groupName+" Keyword Bills");
	private Button saveButton = new Button("Save Search Query");
	private Table savedSearchesTable = new Table("Saved Searches");
	
	/**
	 * Start and end of the introduction-date range. They stay hidden unless the "Introduction
	 * Date" type is selected, and both feed updateResults() on change.
	 */
	private PopupDateField startDateCB = new PopupDateField();
	private PopupDateField endDateCB = new PopupDateField();
	
	/**
	 * Set by the track-checkbox handler around its programmatic update of the roles combo, so the
	 * roles listener returns early instead of writing to the ontology.
	 */
	private boolean skipUpdate =false;
	/**
	 * Kept as a field so the next refresh() can empty the previous query column before building a
	 * new one.
	 */
	private VerticalLayout queryLayout;
	/**
	 * Peer accounts of the current user, loaded in refresh(). Every saved-search row uses them as
	 * the recipient choices, so refresh() must load them before updateSavedSearchTable() runs.
	 */
	private ArrayList<Account> peerAccounts;
	private Button loadCacheButton;
	
	/**
	 * Stores the ontology client and sizes the panel, but builds no child components. The UI
	 * exists only after refresh() runs.
	 */
	public Search(NHOntologyClientInterface initOnt)
	{
		ont = initOnt;
		this.setSizeFull();
		this.setImmediate(true);
	}

	/**
	 * Tears down the previous UI and builds a new one. It creates fresh components, configures the
	 * saved-search, options and results tables, sets the date defaults, wires every listener, and
	 * finally preselects the introduction-date search so the panel opens with results. Any caller
	 * that clears the search type ends up back here through the type listener.
	 */
	public void refresh()
	{
		updateCurrentPanelMap();
		
		billsTable.setCaption("Search Results:");
		// The old tables are emptied before their fields are reassigned, so no rows linger in
		// components that might still be referenced elsewhere.
		billsTable.removeAllItems();
		optionsTable.removeAllItems();
		if(queryLayout != null) queryLayout.removeAllComponents();
		this.removeAllComponents();
		this.requestRepaintAll();
		
		billsTable =  new Table("Search Results:");
		optionsTable = new Table();
		optionsTF = new TextField();
		searchTypeCB = new ComboBox("Search By:");
		showAllCB=new CheckBox("Show Hidden Bills");
		showTrackedCB=new CheckBox("Show Already Tracked Bills");
		showFilteredCB=new CheckBox("Show Only "+Driver.groupName+" Keyword Bills");
		saveButton = new Button("Save Search Query");
		savedSearchesTable = new Table("Saved Searches");
			
		startDateCB = new PopupDateField();
		endDateCB = new PopupDateField();
		
		savedSearchesTable.setSelectable(true);
		// The column order Run, Auto, Description, Delete must match the object arrays that
		// updateSavedSearchTable() adds. applySearches() reads the "Run" and "Description"
		// property ids by name.
		savedSearchesTable.addContainerProperty("Run", CheckBox.class,null,"Run",null,Table.ALIGN_LEFT);
		savedSearchesTable.addContainerProperty("Auto", MultiSelectComboBox.class,null,"Auto",null,Table.ALIGN_LEFT);
		savedSearchesTable.addContainerProperty("Description", TextArea.class,null,"Query",null,Table.ALIGN_LEFT);
		savedSearchesTable.addContainerProperty("Delete", Button.class,null,"Del.",null,Table.ALIGN_LEFT);
		// The expand ratios split the table width proportionally; together they sum to 0.9 of the
		// width.
		savedSearchesTable.setColumnExpandRatio("Description", 0.42f);
		savedSearchesTable.setColumnExpandRatio("Delete", 0.17f);
		savedSearchesTable.setColumnExpandRatio("Run", 0.13f);
		savedSearchesTable.setColumnExpandRatio("Auto", 0.18f);
		savedSearchesTable.setWidth("100%");
		savedSearchesTable.setPageLength(4);
		
		Account user = Driver.getInstance().getCurrentUser();
		// Fetched once per refresh and shared by every saved-search row built later, so peer
		// changes show up only after the next refresh.
		peerAccounts = ont.getPeerAccounts(user);
		
		// Two columns and one row: column 0 holds the query controls and column 1 the results.
		// Their expand ratios are set near the end of this method.
		GridLayout layout = new GridLayout(2,1); 
		layout.setSpacing(true);
		
		queryLayout = new VerticalLayout();
		queryLayout.setImmediate(true);
		queryLayout.setSpacing(true);
		
		//options table/cb for search options on the left side of panel
		optionsTable.setCaption("Options:");
		optionsTable.addContainerProperty("Select", CheckBox.class,null," ",null,Table.ALIGN_LEFT);
		optionsTable.addContainerProperty("Value", String.class,null,"Value",null,Table.ALIGN_LEFT);
		optionsTable.setWidth("100%");
		optionsTF.setVisible(false);
		optionsTF.setImmediate(true);
		
		//initialize date fields
		Calendar today = Calendar.getInstance();
		Calendar lastWeek = Calendar.getInstance();
		if(Driver.groupName.equals("MSEA"))lastWeek.add(Calendar.DATE, -3);
		else lastWeek.add(Calendar.DATE, -7);
		if(Driver.testMode)lastWeek.add(Calendar.MONTH, -1);
		// Default end date. The deprecated Date setters count months from zero and expect the year
		// minus 1900, hence the subtraction from the session number. getJustDate then reduces it
		// to a date without a time of day.
		Date preFileDefaultDate = new Date();
		preFileDefaultDate.setMonth(1);
		preFileDefaultDate.setDate(12);
		// Driver.currentSession must parse as an integer, or Integer.valueOf throws and the panel
		// never builds.
		preFileDefaultDate.setYear((Integer.valueOf(Driver.currentSession).intValue())-1900);
		preFileDefaultDate = NHOntologyClientInterface.getJustDate(preFileDefaultDate);
		startDateCB.setCaption("Start:");
		startDateCB.setVisible(false);
		startDateCB.setImmediate(true);
		startDateCB.setResolution(PopupDateField.RESOLUTION_DAY);
		// The start defaults to the first of January of the session year. The final set(YEAR)
		// overrides the year adjustment made just before it, so the session alone decides the
		// year.
		Calendar newYear = Calendar.getInstance();
		newYear.set(Calendar.MONTH, Calendar.JANUARY);
		newYear.set(Calendar.DATE, 1);
		newYear.add(Calendar.YEAR, -1);
		newYear.set(Calendar.YEAR, Integer.valueOf(Driver.currentSession).intValue());
		startDateCB.setValue(newYear.getTime());
		startDateCB.setWidth("200px");
		endDateCB.setWidth("200px");
		// Changing either date re-runs updateResults(), which queries by whatever type is
		// currently selected. The dates only affect the results when that type is "Introduction
		// Date".
		startDateCB.addListener(new Property.ValueChangeListener()
		{
			@Override
			public void valueChange(ValueChangeEvent event)
			{
				updateResults();
			}
		});
		endDateCB.setCaption("End:");
		endDateCB.setVisible(false);
		endDateCB.setImmediate(true);
		endDateCB.setResolution(PopupDateField.RESOLUTION_DAY);
		endDateCB.setValue(preFileDefaultDate);
		endDateCB.addListener(new Property.ValueChangeListener()
		{
			@Override
			public void valueChange(ValueChangeEvent event)
			{
				updateResults();
			}
		});
		
		searchTypeCB.setImmediate(true);
		// These entries are the type strings that the listener below, the save button and
		// applySearches() all compare against, so renaming one means updating every branch that
		// tests it.
		searchTypeCB.setValue(null);
		searchTypeCB.addItem("Committee");
		searchTypeCB.addItem("Keywords");
		searchTypeCB.addItem("RSA");
		searchTypeCB.addItem("House");
		searchTypeCB.addItem("Senate");
		searchTypeCB.addItem("Sponsor");
		searchTypeCB.addItem("Introduction Date");
		searchTypeCB.addListener(new Property.ValueChangeListener()
		{
			@Override
			public void valueChange(ValueChangeEvent event)
			{
				// Clearing the type triggers a full rebuild. Because refresh() ends by selecting
				// "Introduction Date", an empty selection never persists.
				if(searchTypeCB.getValue() == null)
				{
					refresh();
					return;
				}
				billsTable.setCaption("Search Results:");
				String type = searchTypeCB.getValue().toString();
				//show selector for the available options for the selected category
				optionsTable.removeAllItems();
				billsTable.removeAllItems();
				
				if(type.equals("Committee"))
				{
					// The columns of the previous type are removed first. The value column's
					// property id equals the type name, which is what the save button relies on
					// when it reads item.getItemProperty(type).
					removeOptionTableColumns();
					optionsTable.setCaption("Committees:");
					optionsTable.addContainerProperty("Select", CheckBox.class,null," ",null,Table.ALIGN_LEFT);
					optionsTable.addContainerProperty("Committee", String.class,null,"Committee Name",null,Table.ALIGN_LEFT);
					optionsTable.setColumnExpandRatio("Select", 0.1f);
					optionsTable.setColumnExpandRatio("Committee", 0.8f);
					
					// These timestamps bracket the committee fetch in the console, for timing it.
					System.out.println("getting all comms @ "+System.currentTimeMillis());
					ArrayList<Committee> committees = ont.getAllCommittees();
					System.out.println("got all comms @ "+System.currentTimeMillis());
					ArrayList<String> names = new ArrayList<String>();
					for(Committee comm:committees)
					{
						// Committees whose name contains DIVISION in any letter case are left out
						// of the list.
						if(comm.getName().toUpperCase().contains("DIVISION"))
						{
							continue;
						}
						// Each option reads as the ontology helper's title-cased committee name, a
						// slash, and the first character of the body. For example, a body of
						// "House" gives a suffix of "/H". That combined string is exactly what
						// updateResults() passes to getBillsInCommittees.
						String name = NHOntologyClientInterface.makeTitleCase(comm.getName())+"/"+comm.getBody().charAt(0);
						names.add(name);
					}
					// The names are sorted as plain strings after the body suffix is attached.
					// Each row's item id is the current table size, so the ids run 0, 1, 2 in
					// display order.
					Collections.sort(names);
					for(String name:names)
					{
						CheckBox cb = new CheckBox();
						// Immediate checkboxes send each tick to the server straight away, so
						// every tick re-runs the search with the full set of ticked rows.
						cb.setImmediate(true);
						cb.setValue(false);						
						cb.addListener(new Property.ValueChangeListener()
						{
							@Override
							public void valueChange(ValueChangeEvent event)
							{
								updateResults();			
							}
						});
						optionsTable.addItem(new Object[]{cb,name},optionsTable.size());
					}
					optionsTable.refreshRowCache();
				}
				if(type.equals("Subject"))
				{
					removeOptionTableColumns();
					optionsTable.setCaption("Subjects:");
					optionsTable.addContainerProperty("Select", CheckBox.class,null," ",null,Table.ALIGN_LEFT);
					optionsTable.addContainerProperty("Subject", String.class,null,"Subject",null,Table.ALIGN_LEFT);
					optionsTable.setColumnExpandRatio("Select", 0.1f);
					optionsTable.setColumnExpandRatio("Subject", 0.8f);
					
					ArrayList<BillSubject> subjects = ont.getAllBillSubjects();
					Collections.sort(subjects);
					for(BillSubject subject:subjects)
					{
						CheckBox cb = new CheckBox();
						cb.setImmediate(true);
						cb.setValue(false);						
						cb.addListener(new Property.ValueChangeListener()
						{
							@Override
							public void valueChange(ValueChangeEvent event)
							{
								updateResults();			
							}
						});
						optionsTable.addItem(new Object[]{cb,subject.getName()},optionsTable.size());
					}
					optionsTable.refreshRowCache();
				}
				if(type.equals("Sponsor"))
				{
					removeOptionTableColumns();
					optionsTable.setCaption("Sponsors:");
					optionsTable.addContainerProperty("Select", CheckBox.class,null," ",null,Table.ALIGN_LEFT);
					optionsTable.addContainerProperty("Sponsor", String.class,null,"Sponsor",null,Table.ALIGN_LEFT);
					optionsTable.setColumnExpandRatio("Select", 0.1f);
					optionsTable.setColumnExpandRatio("Sponsor", 0.8f);
					// Sponsors are keyed by the text after the last space of their name. For
					// example, "X Y Z" becomes "Z" and "Z" alone stays "Z". Sorting the keys
					// orders the list by that last word. Sponsors with the same key share one
					// entry, and the one put last is kept.
					HashMap<String,Sponsor> sponsorMap = new HashMap<String,Sponsor>();
					ArrayList<Sponsor> sponsors = ont.getAllSponsors();
					for(Sponsor sponsor:sponsors) //alphabetize by last name
					{
						// Null sponsors and sponsors with null or empty names are skipped, so
						// substring never runs on them.
						if(sponsor == null || sponsor.getName() == null || sponsor.getName().length() <=0 )
						{
							continue;
						}
						String lastName = sponsor.getName();
						lastName = lastName.substring(lastName.lastIndexOf(" ")+1);
						sponsorMap.put(lastName, sponsor);
					}
					ArrayList<String> sortedKeys = new ArrayList<String>(sponsorMap.keySet());
					Collections.sort(sortedKeys);
					sponsors = new ArrayList<Sponsor>();
					for(String key:sortedKeys)
					{
						sponsors.add(sponsorMap.get(key));
					}
					
					for(Sponsor sponsor:sponsors)
					{
						if(sponsor == null)
						{
							continue;
						}
						CheckBox cb = new CheckBox();
						cb.setImmediate(true);
						cb.setValue(false);						
						// The Sponsor object rides on the checkbox, so updateResults() can pass
						// real Sponsor instances to the ontology instead of matching on display
						// names.
						cb.setData(sponsor);
						cb.addListener(new Property.ValueChangeListener()
						{
							@Override
							public void valueChange(ValueChangeEvent event)
							{
								updateResults();			
							}
						});
						optionsTable.addItem(new Object[]{cb,sponsor.getName()},optionsTable.size());
					}
					optionsTable.refreshRowCache();
				}
				if(type.equals("RSA"))
				{
					removeOptionTableColumns();
					optionsTable.setCaption("Statutes:");
					optionsTable.addContainerProperty("Select", CheckBox.class,null," ",null,Table.ALIGN_LEFT);
					optionsTable.addContainerProperty("RSA", String.class,null,"RSA",null,Table.ALIGN_LEFT);
					optionsTable.setColumnExpandRatio("Select", 0.1f);
					optionsTable.setColumnExpandRatio("RSA", 0.8f);
					
					// Statutes are shown in the order the ontology returns them; this list is not
					// sorted here.
					ArrayList<String> statutes = ont.getAllStatutes();
					for(String statute:statutes)
					{
						CheckBox cb = new CheckBox();
						cb.setImmediate(true);
						cb.setValue(false);						
						cb.addListener(new Property.ValueChangeListener()
						{
							@Override
							public void valueChange(ValueChangeEvent event)
							{
								updateResults();			
							}
						});
						optionsTable.addItem(new Object[]{cb,statute},optionsTable.size());
					}
					optionsTable.refreshRowCache();
				}
				// Keyword search uses the text field instead of the table. Clearing its value
				// fires the field's listener, which runs a keyword query for the empty string.
				if(type.equals("Keywords"))
				{
					removeOptionTableColumns();
					optionsTF.setCaption("Separate terms with a semicolon");
					optionsTF.setVisible(true);
					optionsTable.setVisible(false);
					startDateCB.setVisible(false);
					endDateCB.setVisible(false);
					optionsTF.setValue("");
					optionsTF.setWidth("90%");
				}
				else if(type.equals("Introduction Date"))
				{
					removeOptionTableColumns();
					startDateCB.setVisible(true);
					endDateCB.setVisible(true);
					optionsTable.setVisible(false);
					optionsTF.setVisible(false);
					startDateCB.setWidth("200px");
					endDateCB.setWidth("200px");
					updateResults();
				}
				else if(type.equals("House"))
				{
					removeOptionTableColumns();
					updateResults();
				}
				else if(type.equals("Senate"))
				{
					removeOptionTableColumns();
					updateResults();
				}
				else
				{
					optionsTF.setVisible(false);
					startDateCB.setVisible(false);
					endDateCB.setVisible(false);
					optionsTF.setValue("");
					optionsTable.setVisible(true);
				}
			}
		});
		queryLayout.addComponent(searchTypeCB);
		queryLayout.addComponent(optionsTF);
		queryLayout.addComponent(startDateCB);
		queryLayout.addComponent(endDateCB);
		queryLayout.addComponent(optionsTable);
		queryLayout.addComponent(saveButton);
		queryLayout.addComponent(savedSearchesTable);
		// Every committed change to the keyword text runs a keyword query and refreshes the
		// results. The text is passed as one string; the caption tells users to separate terms
		// with semicolons.
		optionsTF.addListener(new Property.ValueChangeListener()
		{
			@Override
			public void valueChange(ValueChangeEvent event)
			{
				System.out.println("keyword text:"+optionsTF.getValue().toString());
				
				ArrayList<Bill> bills = ont.getBillsWithKeywords(optionsTF.getValue().toString());
				updateBillsTable(bills);
			}
		});
		
		saveButton.setWidth("150px");
		saveButton.addListener(new Button.ClickListener()
		{
			@Override
			public void buttonClick(ClickEvent event)
			{
				//save the current query so it can be re-used in the future
				if(searchTypeCB.getValue() == null)
				{
					return;
				}
				String type = searchTypeCB.getValue().toString();
				// The column to read values from is named after the type, because each
				// options-table type creates its value column with the type string as the property
				// id.
				String colName = type;
				
				String desc ="";
				Resource res = null;
				if(type.equals("Keywords") || type.equals("Introduction Date"))
				{
					// This keyword description is replaced in the date branch below, so only
					// Keywords searches are saved with this text.
					desc = "Keywords: "+optionsTF.getValue().toString();
					if(type.equals("Keywords"))
					{
						res	= ont.addSavedSearch(Driver.getInstance().getCurrentUser(), desc);
					}
					if(type.equals("Introduction Date"))
					{
						// The time fields are zeroed on the Date objects the pickers hold, so the
						// saved text always shows midnight. applySearches() later parses this text
						// back with Date.parse.
						Date startDate = (Date) startDateCB.getValue();
						startDate.setHours(0);
						startDate.setMinutes(0);
						startDate.setSeconds(0);
						Date endDate = (Date) endDateCB.getValue();
						endDate.setHours(0);
						endDate.setMinutes(0);
						endDate.setSeconds(0);
						// The text is saved as "Introduction Date: <start> - <end>".
						// applySearches() splits it on the first ':' and the first '-', so the
						// type label must contain neither character.
						desc = "Introduction Date: "+startDate.toString()+" - "+endDate.toString();
						res = ont.addSavedSearch(Driver.getInstance().getCurrentUser(), desc);
					}
				}
				else
				{
					ArrayList<String> values = new ArrayList<String>();
					
					// Only ticked rows go into the description, in table order.
					Collection<?> ids = optionsTable.getItemIds();
					for(Iterator<?> iterator = ids.iterator();iterator.hasNext();)
					{
						Object id = iterator.next();
						Item item = optionsTable.getItem(id);
						CheckBox cb = (CheckBox)item.getItemProperty("Select").getValue();
						if(cb.booleanValue() )
						{
							String value = item.getItemProperty(colName).getValue().toString();
							values.add(value);
						}
					}
					// Builds "Type: v1|v2|" and then cuts the final character. For example,
					// ticking A and B gives "Committee: A|B". With nothing ticked, the text
					// "Committee: " loses its trailing space and becomes "Committee:". The same
					// applies to House and Senate, whose options table is empty, giving "House:".
					desc = type + ": ";
					for(String value:values)
					{
						desc += value+"|";
					}
					desc = desc.substring(0,desc.length()-1);
					res	= ont.addSavedSearch(Driver.getInstance().getCurrentUser(), desc);
				}
				// The new saved-search resource is logged as an addition under the user captured
				// when refresh() ran, and the table is then rebuilt from the ontology so the new
				// row appears.
				ont.addValueChange(res, "", false, "", "", user, "Add Saved Search '"+desc+"'", true, false);
				updateSavedSearchTable();
			}
		});

		
		queryLayout.setSizeFull();
		// The saved-search rows are built now, after peerAccounts was loaded, because each row's
		// recipient combo draws its choices from that list.
		updateSavedSearchTable();
		layout.addComponent(queryLayout, 0, 0);
		
		
		VerticalLayout resultsLayout= new VerticalLayout();
		resultsLayout.setSpacing(true);
		resultsLayout.setSizeFull();
		HorizontalLayout filterLayout = new HorizontalLayout();
		filterLayout.setSpacing(true);
		showAllCB.setValue(false);
		showAllCB.setImmediate(true);
		showAllCB.addListener(new Button.ClickListener()
		{
			@Override
			public void buttonClick(ClickEvent event)
			{
				updateResults();
			}
		});
		// The hidden and tracked filters start disabled. updateResults() and updateBillsTable()
		// enable them once there are results to filter.
		showAllCB.setEnabled(false);
		showTrackedCB.setValue(true);
		showTrackedCB.setImmediate(true);
		showTrackedCB.addListener(new Button.ClickListener()
		{
			@Override
			public void buttonClick(ClickEvent event)
			{
				updateResults();
			}
		});
		showTrackedCB.setEnabled(false);
		
		showFilteredCB.setValue(true);
		// For one group name the keyword-only filter starts unticked; for all others it starts
		// ticked.
		if(Driver.groupName.equals("NHSBA"))showFilteredCB.setValue(false);
		showFilteredCB.setImmediate(true);
		showFilteredCB.addListener(new Button.ClickListener()
		{
			@Override
			public void buttonClick(ClickEvent event)
			{
				updateResults();
			}
		});
		showFilteredCB.setEnabled(true);
		filterLayout.addComponent(showAllCB);
		filterLayout.addComponent(showTrackedCB);
		// The keyword filter checkbox is shown only for one group name or when a keyword list is
		// configured. updateBillsTable() also applies the filter only while that list is
		// non-empty.
		if(Driver.groupName.equals("NHLC") || NHOntologyClientInterface.keywords.size() > 0 )filterLayout.addComponent(showFilteredCB);
		resultsLayout.addComponent(filterLayout);
		
		// This starts the column set empty, so the properties below are added in a known order.
		// That order (Track, Ignore, Bill #, Synopsis, the optional misc column, the optional
		// Clients column, Categories, Advocates) must match the row arrays built at the end of
		// updateBillsTable().
		ArrayList colIds = new ArrayList(billsTable.getContainerPropertyIds()); 
		for(Object id:colIds)billsTable.removeContainerProperty(id);
		billsTable.addContainerProperty("Track", CheckBox.class,null,"Track",null,Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Ignore", CheckBox.class,null,"Hide",null,Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Bill #", Link.class,null,"Bill #",null,Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Synopsis", TextArea.class,null,"Summary",null,Table.ALIGN_LEFT);
		billsTable.setColumnExpandRatio("Bill #", 0.08f);
		billsTable.setColumnExpandRatio("Track", 0.05f);
		billsTable.setColumnExpandRatio("Ignore", 0.05f);
		// The optional misc checkbox column uses the configured meaning as its property id and the
		// abbreviation as its header.
		if(Driver.miscCheckBoxMeaning != null)
		{
			billsTable.addContainerProperty(Driver.miscCheckBoxMeaning, CheckBox.class,null,Driver.miscCheckBoxMeaningAbbrev,null,Table.ALIGN_CENTER);
			billsTable.setColumnExpandRatio(Driver.miscCheckBoxMeaning, 0.05f);
		}
		
		// When the Clients column is shown, Synopsis shrinks from 0.43 to 0.33 so the ratios keep
		// the same total.
		if(Driver.showClientsTab)
		{
			billsTable.addContainerProperty("Clients", VerticalLayout.class,null,"Clients",null,Table.ALIGN_LEFT);
			billsTable.setColumnExpandRatio("Clients", 0.15f);
			billsTable.setColumnExpandRatio("Synopsis", 0.33f);
		}
		else
		{
			billsTable.setColumnExpandRatio("Synopsis", 0.43f);
		}
		billsTable.addContainerProperty("Categories", VerticalLayout.class,null,"Categories",null,Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Advocates", VerticalLayout.class,null,"Roles",null,Table.ALIGN_LEFT);
		billsTable.setColumnExpandRatio("Categories", 0.15f);
		billsTable.setColumnExpandRatio("Advocates", 0.15f);
		billsTable.setImmediate(true);
		billsTable.setPageLength(15);
		billsTable.setWidth("100%");
		
		loadCacheButton=new Button("Load Full Table Cache");
		loadCacheButton.setImmediate(true);
		loadCacheButton.addListener(new Button.ClickListener()
		{
			@Override
			public void buttonClick(ClickEvent event)
			{
				loadTableCache();
			}
		});
		// The manual cache button is offered only in test mode. clear() calls the same paging
		// logic without it.
		if(Driver.testMode)resultsLayout.addComponent(loadCacheButton);
		
		resultsLayout.addComponent(billsTable);
		
		resultsLayout.setSizeFull();
		optionsTable.setSizeFull();
		
		layout.addComponent(resultsLayout, 1, 0);
		
		layout.setSizeFull();
		this.setSizeFull();
		layout.setColumnExpandRatio(0, 0.27f);
		layout.setColumnExpandRatio(1, 0.68f); 
		this.addComponent(layout);
		// The lock state is applied after every component exists, so it covers the whole rebuilt
		// tree.
		this.makeReadOnly(this.shouldLock());
		
		//preselect the introduction date search
		searchTypeCB.setValue("Introduction Date");

	}
	
	/**
	 * Rebuilds the saved-search table from the ontology for the current user. Each row gets a run
	 * checkbox, a recipient multi-select, a read-only description and a delete button, with item
	 * ids 0 to n-1. It is called after saving, after deleting and during refresh().
	 */
	protected void updateSavedSearchTable() 
	{
		savedSearchesTable.removeAllItems();
		int index = 0;
		ArrayList<SavedSearch> searches = ont.getSavedSearches(Driver.getInstance().getCurrentUser());
		for(final SavedSearch search:searches)
		{
			CheckBox runCB = new CheckBox();
			runCB.setImmediate(true);
			// Ticking any row's run box parses and prints only this row's description, but then
			// calls applySearches(), which runs every row currently ticked.
			runCB.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(ClickEvent event)
				{
					String description = search.getDesc();
					// indexOf(':') must find a colon. Every description written by the save button
					// has one, for example "RSA: x|y", which gives type "RSA" and values x and y.
					String type = description.substring(0,description.indexOf(':'));
					String valuesText = description.substring(description.indexOf(':')+1).trim();
					String[] values = valuesText.split("[|]");
					System.out.println(type);
					for(String value:values)
					{
						System.out.println(value);
					}
					
					applySearches();
				}
			});
			final Account user = Driver.getInstance().getCurrentUser();
			ArrayList<String> options = new ArrayList<String>();
			ArrayList<String> selections = new ArrayList<String>();
			// Recipient choices are the peer accounts loaded at the last refresh(); current
			// recipients come from the ontology for this search. Both are matched by full name.
			ArrayList<Account> accounts = peerAccounts;
			ArrayList<Account> recipientAccounts = ont.getRecipientAccountsForSavedSearch(search);
			for(Account acct:accounts)
			{
				options.add(acct.getFullName());
			}
			for(Account acct:recipientAccounts)
			{
				selections.add(acct.getFullName());
			}
			final MultiSelectComboBox recipientsCB = new MultiSelectComboBox(options, "People", selections);
			recipientsCB.setImmediate(true);
			recipientsCB.setData(search);
			recipientsCB.setWidth("95%");
			// Each change is compared with the ontology, account by account. An account that is a
			// recipient but no longer selected is removed; one that is selected but not yet a
			// recipient is added. Every change is logged and mirrored on the SavedSearch object.
			// Accounts are matched only by full name, so two peers with the same name move
			// together.
			recipientsCB.addListener(new Property.ValueChangeListener()
			{
				@Override
				public void valueChange(ValueChangeEvent event)
				{
					SavedSearch savedSearch = (SavedSearch)recipientsCB.getData();
					ArrayList<String> selectedRecipients = recipientsCB.getSelectedItems();
					for(Account acct:accounts)
					{
						boolean alreadySelected = ont.isRecipientForSavedSearch(acct, savedSearch);
						if(alreadySelected && !selectedRecipients.contains(acct.getFullName()))
						{
							ont.removeAccountFromSavedSearch(acct, savedSearch);
							ont.addValueChange(savedSearch.getSearchResource(), "autoRunsFor", false, "true", "false", Driver.getInstance().getCurrentUser(), "Remove "+acct.getFullName()+" from auto run for Saved Search '"+savedSearch.getDesc()+"'", false, false);
							savedSearch.removeRecipient(acct);
						}
						if(!alreadySelected && selectedRecipients.contains(acct.getFullName()))
						{
							ont.addRecipientAccountToAlert(acct, savedSearch);
							ont.addValueChange(savedSearch.getSearchResource(), "autoRunsFor", false, "false", "true", Driver.getInstance().getCurrentUser(), "Add "+acct.getFullName()+" to auto run for Saved Search '"+savedSearch.getDesc()+"'", false, false);
							savedSearch.addRecipient(acct);
						}
					}
					recipientsCB.setData(savedSearch);
				}
			});
			
			// Mirrors the stored auto-run flag. Its handler replaces the isAutoRun property with
			// the new value and logs activation or deactivation, with the old value shown as the
			// negation of the new one.
			final CheckBox autoRunCB = new CheckBox();
			autoRunCB.setImmediate(true);
			autoRunCB.setValue(search.isAutoRun());
			autoRunCB.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(ClickEvent event)
				{
					// Removing before adding leaves exactly one isAutoRun value on the resource.
					ont.removePropertyFromResource(search.getSearchResource(), "isAutoRun");
					ont.addPropertyToResource(search.getSearchResource(), "isAutoRun", String.valueOf(autoRunCB.booleanValue()));
					if(autoRunCB.booleanValue())
					{
						ont.addValueChange(search.getSearchResource(), "isAutoRun", false, ""+!autoRunCB.booleanValue(), ""+autoRunCB.booleanValue(), Driver.getInstance().getCurrentUser(), "Activate Auto Run for Saved Search '"+search.getDesc()+"'", true, false);
					}
					else
					{
						ont.addValueChange(search.getSearchResource(), "isAutoRun", false, ""+!autoRunCB.booleanValue(), ""+autoRunCB.booleanValue(), Driver.getInstance().getCurrentUser(), "Deactivate Auto Run for Saved Search '"+search.getDesc()+"'", true, false);
					}
					
				}
			});
			
			Button deleteButton = new Button("X");
			deleteButton.setImmediate(true);
			// Deletion removes the search from the ontology, logs it with the search's resource,
			// and rebuilds the table so the row disappears.
			deleteButton.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(ClickEvent event)
				{
					ont.removeSavedSearch(search);
					ont.addValueChange(search.getSearchResource(), "", false, "", "", Driver.getInstance().getCurrentUser(), "Delete Saved Search '"+search.getDesc()+"'", false,true);
					updateSavedSearchTable();
				}
			});
			
			TextArea ta = new TextArea();
			ta.setValue(search.getDesc());
			ta.setReadOnly(true);
			
			// The array order must match the Run, Auto, Description, Delete columns set up in
			// refresh().
			savedSearchesTable.addItem(new Object[]{runCB,recipientsCB,ta,deleteButton},index++);
		}
		savedSearchesTable.refreshRowCache();
		
	}

	/**
	 * Runs every ticked saved search and shows the union of their results. It first rebuilds each
	 * query from its description text, then resets the selector, then runs each query by type and
	 * merges the bills, skipping duplicates for most types. The final updateBillsTable() must stay
	 * last, because the type changes made along the way fire listeners that also fill the results
	 * table.
	 */
	protected void applySearches()
	{
		ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
		
		long start = System.currentTimeMillis();
		
		Collection<?> ids = savedSearchesTable.getItemIds();
		for(Iterator<?> iterator = ids.iterator();iterator.hasNext();)
		{
			Object id = iterator.next();
			Item item = savedSearchesTable.getItem(id);
			CheckBox runCB = (CheckBox)item.getItemProperty("Run").getValue();
			if(runCB.booleanValue() ) // should run search
			{
				// The description column holds a TextArea, and toString() of a Vaadin field
				// returns its value. That yields the saved text in the "Type: v1|v2" form, which
				// is split here the same way as in the run handler.
				String description = item.getItemProperty("Description").getValue().toString();
				String type = description.substring(0,description.indexOf(':'));
				String valuesText = description.substring(description.indexOf(':')+1).trim();
				ArrayList<String> values = new ArrayList<String>();
				// Splitting on the character class [|] treats the bar literally. A description
				// with no values, such as "House:", gives a single empty value.
				for(String value:valuesText.split("[|]"))
				{
					values.add(value);
				}
				System.out.println(type);
				for(String value:values)
				{
					System.out.println(value);
				}
				
				SavedSearch search = new SavedSearch();
				search.setDesc(description);
				search.setType(type);
				search.setValues(values);
				searches.add(search);
			}
		}
		
		//Reset selector UI so the displayed content matches what is actually getting searched
		//(after the ticked rows are read: clearing the type rebuilds the panel and its tables)
		searchTypeCB.setValue(null);
		// The selector reset above triggers refresh(), so this clears the options table of the
		// freshly built panel.
		optionsTable.removeAllItems();
		
		ArrayList<Bill> bills = new ArrayList<Bill>();
		
		//run each search and combine the results
		ArrayList<Bill> results;
		for(SavedSearch search:searches)
		{
			if(search.getType().equals("Subject"))
			{
				// Each list-based type passes its stored values straight to the matching ontology
				// query. Bills are added only if not already present, so overlapping searches do
				// not show duplicates.
				results = ont.getBillsWithSubjects(search.getValues());
				for(Bill bill:results)
				{
					if(!bills.contains(bill))
					{
						bills.add(bill);
					}
				}
			}
			if(search.getType().equals("RSA"))
			{
				results = ont.getBillsWithStatutes(search.getValues());
				for(Bill bill:results)
				{
					if(!bills.contains(bill))
					{
						bills.add(bill);
					}
				}
			}
			if(search.getType().equals("Sponsor"))
			{
				// Stored sponsor names are mapped back to Sponsor objects by exact full-name match
				// against the current sponsor list. A name that no longer matches any sponsor
				// contributes nothing.
				ArrayList<String> names = search.getValues();
				ArrayList<Sponsor> searchSponsors = new ArrayList<Sponsor>();
				ArrayList<Sponsor> allSponsors = ont.getAllSponsors();		
				for(String name:names)
				{
					for(Sponsor sponsor:allSponsors)
					{
						if(sponsor.getName().equals(name) && !searchSponsors.contains(sponsor))
						{
							searchSponsors.add(sponsor);
						}
					}
				}
				results = ont.getBillsWithSponsors(searchSponsors);
				for(Bill bill:results)
				{
					if(!bills.contains(bill))
					{
						bills.add(bill);
					}
				}
			}
			if(search.getType().equals("Committee"))
			{
				results = ont.getBillsInCommittees(search.getValues());
				for(Bill bill:results)
				{
					if(!bills.contains(bill))
					{
						bills.add(bill);
					}
				}
			}
			if(search.getType().equals("Keywords"))
			{
				// Setting the type fires the type listener, which clears the keyword field. The
				// field is then refilled so the panel shows the text being searched. Only the
				// first value is used, which holds the whole text unless it contained a '|'.
				searchTypeCB.setValue("Keywords");
				optionsTF.setVisible(true);
				optionsTF.setValue(search.getValues().get(0));
				optionsTable.setVisible(false);
				
				results =  ont.getBillsWithKeywords(search.getValues().get(0));
				for(Bill bill:results)
				{
					if(!bills.contains(bill))
					{
						bills.add(bill);
					}
				}
			}
			if(search.getType().equals("Introduction Date"))
			{
				searchTypeCB.setValue("Introduction Date");
				startDateCB.setVisible(true);
				endDateCB.setVisible(true);
				optionsTable.setVisible(false);
				
				String desc = search.getDesc();
				// With text like "Introduction Date: <start> - <end>", the start is everything
				// between the first ':' and the first '-', and the end is everything after that
				// '-'. Both are read with the deprecated Date.parse.
				String startText = desc.substring(desc.indexOf(":")+1,desc.indexOf("-"));
				String endText = desc.substring(desc.indexOf("-")+1);
				Date startDate = new Date(Date.parse(startText));
				Date end = new Date(Date.parse(endText));
				
				results = ont.getBillsIntroducedBetween(startDate, end);
				for(Bill bill:results)
				{
					if(!bills.contains(bill))
					{
						bills.add(bill);
					}
				}
			}
			// House and Senate keep only bills whose body matches exactly. These results are
			// appended without the duplicate check used by the other types, and unlike
			// updateResults() they keep bills numbered with LSR.
			if(search.getType().equals("House"))
			{
				searchTypeCB.setValue("House");
				results = ont.getAllBills(false);
				for(Bill bill:results)
				{
					if(bill.getBody().equals("House"))
					{
						bills.add(bill);
					}
				}
			}
			if(search.getType().equals("Senate"))
			{
				searchTypeCB.setValue("Senate");
				results = ont.getAllBills(false);
				for(Bill bill:results)
				{
					if(bill.getBody().equals("Senate"))
					{
						bills.add(bill);
					}
				}
			}
		}
		long end = System.currentTimeMillis();
		System.out.println("got bills to update in:"+(end-start));
		updateBillsTable(bills);
	}

	/**
	 * Runs the query chosen by the selector against the current widget values and renders the
	 * result. It returns after emptying the table when no type is chosen. Table-based types
	 * collect the ticked rows by their value column, and the other types read the text field, the
	 * date pickers or the whole bill list.
	 */
	protected void updateResults()
	{
		long start = System.currentTimeMillis();
		billsTable.removeAllItems();
	
		// Results exist past this point, so the hidden and tracked filters are enabled here;
		// updateBillsTable() may disable them again when the list is empty.
		if(searchTypeCB.getValue() == null)return;
		showAllCB.setEnabled(true);
		showTrackedCB.setEnabled(true);
		String type = searchTypeCB.getValue().toString();
		
		ArrayList<Bill> results = new ArrayList<Bill>();
		if(type.equals("Committee"))
		{
			ArrayList<String> comms = new ArrayList<String>();
			
			// The ticked committee strings keep the "Name/B" form built in the type listener, and
			// they are passed to the ontology as they are.
			Collection<?> ids = optionsTable.getItemIds();
			for(Iterator<?> iterator = ids.iterator();iterator.hasNext();)
			{
				Object id = iterator.next();
				Item item = optionsTable.getItem(id);
				CheckBox cb = (CheckBox)item.getItemProperty("Select").getValue();
				if(cb.booleanValue() )
				{
					String commName = item.getItemProperty("Committee").getValue().toString();
					comms.add(commName);
				}
			}
			System.out.println("Get Bills with Comms:"+comms);
			ArrayList<Bill> result = ont.getBillsInCommittees(comms);
			for(Bill item:result)
			{
				if(!results.contains(item))
				{
					results.add(item);
				}
			}
		}
		
		if(type.equals("Subject"))
		{
			ArrayList<String> subjs = new ArrayList<String>();
			
			Collection<?> ids = optionsTable.getItemIds();
			for(Iterator<?> iterator = ids.iterator();iterator.hasNext();)
			{
				Object id = iterator.next();
				Item item = optionsTable.getItem(id);
				
				CheckBox cb = (CheckBox)item.getItemProperty("Select").getValue();
				if(cb.booleanValue() )
				{
					String subj = item.getItemProperty("Subject").getValue().toString();
					subjs.add(subj);
				}
			}
			System.out.println("Get Bills with Subj:"+subjs);
			ArrayList<Bill> result = ont.getBillsWithSubjects(subjs);
			for(Bill item:result)
			{
				if(!results.contains(item))
				{
					results.add(item);
				}
			}
		}
		
		if(type.equals("Sponsor"))
		{
			ArrayList<String> sponsorNames = new ArrayList<String>();
			ArrayList<Sponsor> sponsors = new ArrayList<Sponsor>();
			
			Collection<?> ids = optionsTable.getItemIds();
			for(Iterator<?> iterator = ids.iterator();iterator.hasNext();)
			{
				Object id = iterator.next();
				Item item = optionsTable.getItem(id);
				CheckBox cb = (CheckBox)item.getItemProperty("Select").getValue();
				if(cb.booleanValue() )
				{
					// The Sponsor object attached to the checkbox is what the query uses; the
					// display name is only printed.
					Sponsor sponsor = (Sponsor)cb.getData();
					String name = item.getItemProperty("Sponsor").getValue().toString();
					
					sponsorNames.add(name);
					sponsors.add(sponsor);
				}
			}
			System.out.println("Get Bills with Sponsor names:"+sponsorNames);
			System.out.println("Get Bills with Sponsors:"+sponsors);
			System.err.println("issue with legs appearing different ways as sponsors...need to check accuracy");
			ArrayList<Bill> result = ont.getBillsWithSponsors(sponsors);
			for(Bill item:result)
			{
				if(!results.contains(item))
				{
					results.add(item);
				}
			}
		}
		
		if(type.equals("RSA"))
		{
			ArrayList<String> statutes = new ArrayList<String>();
			
			Collection<?> ids = optionsTable.getItemIds();
			for(Iterator<?> iterator = ids.iterator();iterator.hasNext();)
			{
				Object id = iterator.next();
				Item item = optionsTable.getItem(id);
				
				CheckBox cb = (CheckBox)item.getItemProperty("Select").getValue();
				if(cb.booleanValue() )
				{
					String name = item.getItemProperty("RSA").getValue().toString();
					statutes.add(name);
				}
			}
			System.out.println("Get Bills with Statutes:"+statutes);
			ArrayList<Bill> result = ont.getBillsWithStatutes(statutes);
			for(Bill item:result)
			{
				if(!results.contains(item))
				{
					results.add(item);
				}
			}
		}
		
		if(type.equals("Keywords"))
		{
			results =  ont.getBillsWithKeywords(optionsTF.getValue().toString());
		}
		if(type.equals("Introduction Date"))
		{
			// Both pickers must hold a value. If the end picker was cleared, a null end date goes
			// to the ontology query.
			results = ont.getBillsIntroducedBetween((Date)startDateCB.getValue(), (Date)endDateCB.getValue());
		}
		if(type.equals("House"))
		{
			results = new ArrayList<Bill>();
			ArrayList<Bill> allBills = ont.getAllBills(false);
			for(Bill bill:allBills)
			{
				// Bills whose number starts with LSR are left out of House and Senate results, so
				// only numbered bills of that body appear.
				if(bill.getBody().equals("House") && !bill.getBillNum().startsWith("LSR"))
				{
					results.add(bill);
				}
			}
		}
		if(type.equals("Senate"))
		{
			results = new ArrayList<Bill>();
			ArrayList<Bill> allBills = ont.getAllBills(false);
			for(Bill bill:allBills)
			{
				if(bill.getBody().equals("Senate") && !bill.getBillNum().startsWith("LSR"))
				{
					results.add(bill);
				}
			}
		}
		System.out.println("# bills found:"+results.size());
		long end = System.currentTimeMillis();
		System.out.println("got bills to update results in:"+(end-start));
		updateBillsTable(results);
	}
	
	/**
	 * Renders the given bills as table rows. It sorts them, reverses the order for some groups,
	 * and drops bills that the active filters exclude. It then builds a row of editors per
	 * remaining bill, each wired to write to the ontology. Shared lookups (clients, peers, ignored
	 * and tracked bills, role and category maps) are fetched once up front, so rendering does not
	 * query the ontology per bill. The caption is reset at the end to the number of rows actually
	 * shown.
	 */
	public void updateBillsTable(ArrayList<Bill> bills)
	{
		long start = System.currentTimeMillis();
		
		IndexedContainer c = new IndexedContainer();
		int index = 0;
		int count = 0;
		billsTable.removeAllItems();
		int firstLSRIndex = -1;
		
		// With no bills, the hidden and tracked filters are disabled, since there is nothing to
		// filter.
		if(bills.size() == 0)
		{
			showAllCB.setEnabled(false);
			showTrackedCB.setEnabled(false);
		}
		else
		{
			showAllCB.setEnabled(true);
			showTrackedCB.setEnabled(true);
		}
		System.out.println("num bills: "+bills.size());
		billsTable.setCaption("Search Results: "+bills.size()+" bills");
		ArrayList<Client> allClients = ont.getClients(Driver.getInstance().getCurrentUser());
		ArrayList<Account> accounts = ont.getPeerAccounts(Driver.getInstance().getCurrentUser());
		ArrayList<Bill> sortedBills = bills;
		// The flag is cleared just before it is tested, so the else branch is the one taken. Bills
		// are sorted by their natural order and then passed through sortBillsIgnoringPriority.
		Driver.sortByIntroDate = false;
		if(Driver.sortByIntroDate)
		{
			ArrayList<Bill> temp = new ArrayList<Bill>();
			ArrayList<Bill> billsCopy = (ArrayList<Bill>) bills.clone();
			for(Bill bill:billsCopy)
			{
				bill.setSortByIntroDate(true);
				temp.add(bill);
			}
			Collections.sort(temp);
			sortedBills = (ArrayList<Bill>) temp.clone();
			
		}
		else
		{
			// A failure in the natural sort is printed and ignored, and the ontology ordering
			// still runs on the list as it stands.
			try{Collections.sort(bills);}catch(Exception e){e.printStackTrace();}	
			sortedBills = ont.sortBillsIgnoringPriority(bills);
		}
		
		final ArrayList<Bill> ignoredBills = ont.getIgnoredBills();
		// A bill counts as tracked when it belongs to the account named admin, not to the current
		// user.
		final ArrayList<Bill> trackedBills = ont.getBillsForAccount(ont.getUser("admin"));
		if(ignoredBills.size() > 0)
		{
			billsTable.setCaption("Search Results: "+bills.size()+" bills ("+ignoredBills.size()+" hidden)");
		}
		
		HashMap<String,ArrayList<Account>> assignedMap = ont.getAssignmentsMap();
		HashMap<String,ArrayList<Account>> leadsMap = ont.getLeadsMap();
		HashMap<String,ArrayList<Client>> interestedClientsMap = ont.getInterestedClientsMap();
		HashMap<String,ArrayList<String>> billCatsMap = ont.getBillCategoriesMap();
		HashMap<String,ArrayList<Category>> catOptionsMap = ont.getCategoryOptionsMap();
		
		// The local connection is opened here and closed only at the end of this method, so any
		// early return added in between must close it too.
		RepositoryConnection connection = ont.getLocalConnection();
		
		// For some group names, and for two of them only when the username matches, the displayed
		// order is reversed after sorting.
		if((Driver.groupName.equals("DM") || Driver.groupName.equals("BernShur")) && Driver.getInstance().getCurrentUser().getUsername().equals("analyst"))
		{
			Collections.reverse(sortedBills);
		}
		
		if(Driver.groupName.equals("Dupont") || Driver.groupName.equals("CB"))
		{
			Collections.reverse(sortedBills);
		}
		
		for(Iterator<Bill> billIterator = sortedBills.iterator();billIterator.hasNext();)
		{
			Bill bill = billIterator.next();
			// The filters are applied in a fixed order: LSR bills in demo mode, non-keyword bills
			// when the keyword filter is ticked and keywords exist, draft bills in test mode,
			// hidden bills unless "Show Hidden" is ticked, and tracked bills unless "Show Tracked"
			// is ticked.
			if((Driver.demoMode && bill.getBillNum().startsWith("LSR")))continue;
			if((NHOntologyClientInterface.keywords.size() > 0 && showFilteredCB.booleanValue() && !bill.isKeywordBill() ))continue;
			if(Driver.testMode && bill.isDraftBill())continue;
			
			boolean shouldIgnore = ignoredBills.contains(bill);
			
			if(!showAllCB.booleanValue() && shouldIgnore)
			{
				System.out.println("skip ignored bill:"+bill.getBillNum());
				continue;
			}
			
			final CheckBox trackCB = new CheckBox();
			boolean isTracked = trackedBills.contains(bill);
			
			trackCB.setValue(isTracked);
			trackCB.setData(bill);
			trackCB.setImmediate(true);
			// This check runs after the track checkbox is built but before any other widget is
			// made, so skipped tracked bills cost only that one checkbox.
			if(isTracked && !showTrackedCB.booleanValue())
			{
				continue;
			}
			final CheckBox ignoreCB = new CheckBox();
			ignoreCB.setData(bill);
			ignoreCB.setValue(shouldIgnore);
			ignoreCB.setImmediate(true);
			
			final CheckBox miscInfoCB = new CheckBox();		
			miscInfoCB.setImmediate(true);
			miscInfoCB.setData(bill);
			miscInfoCB.setValue(bill.isMiscBooleanValue());
			// The misc checkbox starts disabled and is enabled below only for tracked bills.
			miscInfoCB.setEnabled(false);
			
			TextArea ta = new TextArea();
			ta.setStyleName("synopsisFont");
			String billInfo = bill.getTitle()+"\n";
			// Keyword bills get a first line listing which configured keywords they contain. The
			// rest of the text is the title, the primary sponsors and the synopsis, one per line.
			if(NHOntologyClientInterface.keywords.size() > 0 && bill.isKeywordBill())
			{
				billInfo = "KEYWORD BILL: "+NHOntologyClientInterface.makeListIntoString(bill.containsWhatKeywords(NHOntologyClientInterface.keywords))+"\n"+billInfo;
			}
			System.out.println("group name = "+Driver.groupName+"\t"+Driver.groupName.equals("MSEA"));
			billInfo += bill.getPrimarySponsorsList()+"\n";
			billInfo += bill.getSynopsis();
			ta.setValue(billInfo);
			ta.setReadOnly(true);
			ta.setWidth("100%");
			ta.setHeight("100px");
			
			//client selection
			ArrayList<Client> interestedClients = interestedClientsMap.get(bill.getFullLSR());
			if(interestedClients == null)interestedClients = new ArrayList<Client>();
			ArrayList<String> options = new ArrayList<String>();
			ArrayList<String> selections = new ArrayList<String>();
			for(Client client:interestedClients)
			{
				selections.add(client.getName());
			}
			for(Client client:allClients)
			{
				options.add(client.getName());
			}
			VerticalLayout clientsCBLayout = new VerticalLayout();
			clientsCBLayout.setSizeFull();
			clientsCBLayout.setImmediate(true);
			// For two group names the combos drop the fixed caption text and show an abbreviated
			// caption built from their current selections.
			final MultiSelectComboBox clientsCB = new MultiSelectComboBox(options,  Driver.groupName.equals("Dupont") || Driver.groupName.equals("CB") ? "" : " Clients:", selections);
			clientsCBLayout.addComponent(clientsCB);
			
			clientsCB.setFilteringMode(AbstractSelect.Filtering.FILTERINGMODE_CONTAINS);
			clientsCB.setWidth("90%");
			clientsCB.setImmediate(true);
			if(Driver.groupName.equals("Dupont") || Driver.groupName.equals("CB"))
			{
				clientsCB.setShowCaption(true);
				clientsCB.setAbbrevCaption(true);
				clientsCB.setKeepBlank(true);
				clientsCB.setCaption(clientsCB.getCaptionText());
			}
			//categories selection
			selections = new ArrayList<String>();
			options = new ArrayList<String>();
			// Category choices come per bill from the options map, are sorted, and are preselected
			// when the bill's category list holds the same name.
			ArrayList<Category> catOptions = catOptionsMap.get(bill.getBillNum());
			if(catOptions == null)catOptions=new ArrayList<Category>();
			Collections.sort(catOptions);
			
			ArrayList<String> billCats = billCatsMap.get(bill.getBillNum());
			if(billCats == null)billCats = new ArrayList<String>();
					
			for(Category cat:catOptions)
			{
				options.add(cat.getName());
				if(billCats.contains(cat.getName()))selections.add(cat.getName());
			}	
			VerticalLayout catCBLayout = new VerticalLayout();
			catCBLayout.setSizeFull();
			catCBLayout.setImmediate(true);
			final MultiSelectComboBox categoriesCB = new MultiSelectComboBox(options,  "Categories:", selections);			
			categoriesCB.setFilteringMode(AbstractSelect.Filtering.FILTERINGMODE_CONTAINS);
			categoriesCB.setWidth("90%");
			categoriesCB.setImmediate(true);
			if(Driver.groupName.equals("Dupont") || Driver.groupName.equals("CB"))
			{
				categoriesCB.setShowCaption(true);
				categoriesCB.setAbbrevCaption(true);
				categoriesCB.setCaption(categoriesCB.getCaptionText());
			}
			catCBLayout.addComponent(categoriesCB);
			
			//roles selection
			selections = new ArrayList<String>();
			options = new ArrayList<String>();
			options.add("Assigned:");
			ArrayList<Account> assignedToList = assignedMap.get(bill.getBillNum());
			if(assignedToList == null)assignedToList=new ArrayList<Account>();
					
			for(Account acct:accounts)
			{
				System.out.println(acct.getFullName());
				options.add('\u0011'+acct.getFullName());
				if(assignedToList.contains(acct))
				{
					System.out.println("is assigned:\t"+bill.getBillNum()+"\t"+acct.getFullName());
					selections.add('\u0011'+acct.getFullName());
				}
			}
			
			options.add("Lead:");
			ArrayList<Account> leadsList = leadsMap.get(bill.getBillNum());
			if(leadsList == null)leadsList=new ArrayList<Account>();
			for(Account acct:accounts)
			{
				System.out.println(acct.getFullName());
				options.add('\u0012'+acct.getFullName());
				if(leadsList.contains(acct))
				{
					System.out.println("is lead:\t"+bill.getBillNum()+"\t"+acct.getFullName());
					selections.add('\u0012'+acct.getFullName());
				}
			}			
			VerticalLayout adCBLayout = new VerticalLayout();
			adCBLayout.setSizeFull();
			adCBLayout.setImmediate(true);
			final MultiSelectComboBox advocatesCB = new MultiSelectComboBox(options,  " Roles:", selections);			
			advocatesCB.setFilteringMode(AbstractSelect.Filtering.FILTERINGMODE_CONTAINS);
			advocatesCB.setWidth("90%");
			advocatesCB.setImmediate(true);
			if(Driver.groupName.equals("Dupont") || Driver.groupName.equals("CB"))
			{
				advocatesCB.setShowCaption(true);
				advocatesCB.setAbbrevCaption(true);
				advocatesCB.setCaption(advocatesCB.getCaptionText());
			}
			adCBLayout.addComponent(advocatesCB);
			
			// Only tracked bills can have clients, categories, roles and the misc flag edited.
			// Only untracked bills can be hidden.
			if(isTracked)
			{
				clientsCB.setEnabled(true);
				categoriesCB.setEnabled(true);
				advocatesCB.setEnabled(true);
				ignoreCB.setEnabled(false);
				miscInfoCB.setEnabled(true);
			}
			else
			{
				clientsCB.setEnabled(false);
				categoriesCB.setEnabled(false);
				advocatesCB.setEnabled(false);
				ignoreCB.setEnabled(true);
				miscInfoCB.setEnabled(false);
			}
			// Changing clients compares each client with the admin account's interests. Newly
			// selected clients are added. A deselected client is removed only when it has no
			// pairing, so paired clients stay interested. Because client interest can change which
			// categories apply, the category and role combos are then rebuilt from the ontology.
			clientsCB.addListener(new Property.ValueChangeListener()
			{
				@Override
				public void valueChange(ValueChangeEvent event)
				{
					ArrayList<String> selectedClients = clientsCB.getSelectedItems();
					ArrayList<String> options = new ArrayList<String>();
					ArrayList<Client> interestedClients = ont.getClientsInterestedInBill(ont.getUser("admin"), bill);
					for(Client client:allClients)
					{
						boolean alreadyInterested = interestedClients.contains(client);
						boolean hasPairing = ont.hasPairing(client.getAbbrev());
						System.out.println("already interested?\t"+client.getAbbrev()+"\t"+alreadyInterested);
						if(!alreadyInterested && selectedClients.contains(client.getName()))
						{
							ont.addBillToClient(bill, client);
							ont.addValueChange(client.getClientResource(), "interestedIn", false, "false", "true", Driver.getInstance().getCurrentUser(), "Client '"+client.getName()+"' interest in "+bill.getBillNum(), false, false);
						}
						if(!hasPairing && alreadyInterested && !selectedClients.contains(client.getName()))
						{
							ont.removeBillFromClient(bill, client);
							ont.addValueChange(client.getClientResource(), "interestedIn", false, "true", "false", Driver.getInstance().getCurrentUser(), "Client '"+client.getName()+"' interest in "+bill.getBillNum(), false, false);
						}
					}
					//update categories
					ArrayList<Category> catOptions = ont.getCategoryOptionsForBill(bill);
					ArrayList<String> newOptions = new ArrayList<String>();
					ArrayList<String> newSelections = new ArrayList<String>();
							
					for(Category cat:catOptions)
					{
						newOptions.add(cat.getName());
						if(ont.hasBillInCategory(bill, cat))newSelections.add(cat.getName());
					}
					// Selections are set before options, and refresh() redraws the combo with
					// both.
					categoriesCB.setSelectedItems(newSelections);
					categoriesCB.setOptions(newOptions);
					categoriesCB.refresh();
					
					//update advocates
					ArrayList<String> advocateSelections = new ArrayList<String>();
					ArrayList<String> advocateOptions = new ArrayList<String>();
					advocateOptions.add("Assigned:");
					for(Account acct:accounts)
					{
						System.out.println(acct.getFullName());
						advocateOptions.add('\u0011'+acct.getFullName());
						if(ont.isBillAssignedToAccount(bill, acct))
						{
							System.out.println("is assigned:\t"+bill.getBillNum()+"\t"+acct.getFullName());
							advocateSelections.add('\u0011'+acct.getFullName());
						}
					}
					advocateOptions.add("Lead:");
					for(Account acct:accounts)
					{
						System.out.println(acct.getFullName());
						advocateOptions.add('\u0012'+acct.getFullName());
						if(ont.isLeadOnBill(bill, acct))
						{
							System.out.println("is lead:\t"+bill.getBillNum()+"\t"+acct.getFullName());
							advocateSelections.add('\u0012'+acct.getFullName());
						}
					}
					advocatesCB.setSelectedItems(advocateSelections);
					advocatesCB.setOptions(advocateOptions);
					advocatesCB.refresh();
					if(Driver.groupName.equals("Dupont") || Driver.groupName.equals("CB"))
					{
						clientsCB.setCaption(clientsCB.getCaptionText());
					}
				}
			});		
			// Category changes are compared with every category of the current user. The bill is
			// added to or removed from a category by name match, and each change is logged against
			// the category resource.
			categoriesCB.addListener(new Property.ValueChangeListener()
			{
				@Override
				public void valueChange(ValueChangeEvent event)
				{
					ArrayList<String> selectedCategories = categoriesCB.getSelectedItems();
					
					ArrayList<Category> allCategories = ont.getCategories(Driver.getInstance().getCurrentUser());
					for(Category category:allCategories)
					{
						boolean alreadyInCategory = ont.hasBillInCategory(bill, category);
						if(alreadyInCategory && !selectedCategories.contains(category.getName()))
						{
							ont.removeBillFromCategory(bill, category);
							ont.addValueChange(category.getCatResource(), "categorizes", false, "true", "false", Driver.getInstance().getCurrentUser(), "Remove "+bill.getBillNum()+" from category '"+category.getName()+"'", false, false);
						}
						if(!alreadyInCategory && selectedCategories.contains(category.getName()))
						{
							ont.addBillToCategory(bill, category);
							ont.addValueChange(category.getCatResource(), "categorizes", false, "true", "false", Driver.getInstance().getCurrentUser(), "Add "+bill.getBillNum()+" to category '"+category.getName()+"'", false, false);
						}
					}
				}
			});
			advocatesCB.addListener(new Property.ValueChangeListener()
			{
				@Override
				public void valueChange(ValueChangeEvent event)
				{
					// Set while the track handler repopulates this combo, so that programmatic
					// change is not written back as user edits.
					if(skipUpdate)return;
					ArrayList<String> selectedAdvocates = advocatesCB.getSelectedItems();
					ArrayList<Account> allAdvocates = ont.getPeerAccounts(Driver.getInstance().getCurrentUser());
					for(Account acct:allAdvocates)
					{
						boolean alreadyAssigned = ont.isBillAssignedToAccount(bill, acct);
						boolean alreadyLead = ont.isLeadOnBill(bill, acct);
						// Removing an assignment also removes a lead role, and adding a lead role
						// also assigns the account if needed. This keeps every lead also assigned.
						if(alreadyAssigned && !selectedAdvocates.contains('\u0011'+acct.getFullName()))
						{
							ont.removeAccountAssignmentFromBill(acct, bill);
							if(alreadyLead)ont.removeLeadOnBill(acct, bill);
							ont.addValueChange(bill.getBillResource(), "assignedTo", false, "true", "false", Driver.getInstance().getCurrentUser(), "Remove "+acct.getFullName()+" from "+bill.getBillNum(), false, false);
						}
						if(!alreadyAssigned && selectedAdvocates.contains('\u0011'+acct.getFullName()))
						{
							ont.assignAccountToBill(acct, bill);
							ont.addValueChange(bill.getBillResource(), "assignedTo", false, "false", "true", Driver.getInstance().getCurrentUser(), "Add "+acct.getFullName()+" to "+bill.getBillNum(), false, false);
						}
						if(alreadyLead && !selectedAdvocates.contains('\u0012'+acct.getFullName()))
						{
							ont.removeLeadOnBill(acct, bill);
							ont.addValueChange(bill.getBillResource(), "isLeadOn", false, "true", "false", Driver.getInstance().getCurrentUser(), "Remove "+acct.getFullName()+" as lead from "+bill.getBillNum(), false, false);
						}
						if(!alreadyLead && selectedAdvocates.contains('\u0012'+acct.getFullName()))
						{
							ont.assignLeadOnBill(acct, bill);
							if(!alreadyAssigned)ont.assignAccountToBill(acct, bill);
							ont.addValueChange(bill.getBillResource(), "assignedTo", false, "false", "true", Driver.getInstance().getCurrentUser(), "Add "+acct.getFullName()+" as lead for "+bill.getBillNum(), false, false);
						}
					}
					ArrayList<String> newSelections = new ArrayList<String>();
					ArrayList<String> newOptions = new ArrayList<String>();
					newOptions.add("Assigned:");
					for(Account acct:allAdvocates)
					{
						System.out.println(acct.getFullName());
						newOptions.add('\u0011'+acct.getFullName());
						if(ont.isBillAssignedToAccount(bill, acct))
						{
							System.out.println("is assigned:\t"+bill.getBillNum()+"\t"+acct.getFullName());
							newSelections.add('\u0011'+acct.getFullName());
						}
					}
					newOptions.add("Lead:");
					for(Account acct:allAdvocates)
					{
						System.out.println(acct.getFullName());
						newOptions.add('\u0012'+acct.getFullName());
						if(ont.isLeadOnBill(bill, acct))
						{
							System.out.println("is lead:\t"+bill.getBillNum()+"\t"+acct.getFullName());
							newSelections.add('\u0012'+acct.getFullName());
						}
					}
					// The listener detaches itself while it rewrites options and selections from
					// the ontology, so those programmatic changes do not fire it again in a loop.
					advocatesCB.removeListener(this);
					advocatesCB.setOptions(newOptions);
					advocatesCB.setSelectedItems(newSelections);
					advocatesCB.addListener(this);
				}
			});
			
			// Tracking adds the bill to the current user. Without a Clients tab it also links the
			// bill to the user's first client, which requires at least one client, and reloads the
			// categories. It then enables the row's editors and reloads role selections while
			// skipUpdate is set. Untracking reverses these steps, clears the row's editors and
			// logs the change.
			trackCB.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(ClickEvent event)
				{
					ArrayList<Client> clients = ont.getClients(Driver.getInstance().getCurrentUser());
					if(event.getButton().booleanValue()) //add
					{
						ont.addBillToAccount(Driver.getInstance().getCurrentUser(), ((Bill)trackCB.getData()));
						
						if(!Driver.showClientsTab)
						{
							ont.addBillToClient(bill, clients.get(0));
							//update categories
							ArrayList<Category> catOptions = ont.getCategoryOptionsForBill(bill);
							ArrayList<String> newOptions = new ArrayList<String>();
							ArrayList<String> newSelections = new ArrayList<String>();
									
							for(Category cat:catOptions)
							{
								newOptions.add(cat.getName());
								if(ont.hasBillInCategory(bill, cat))newSelections.add(cat.getName());
							}
							categoriesCB.setSelectedItems(newSelections);
							categoriesCB.setOptions(newOptions);
							categoriesCB.refresh();
						}
						clientsCB.setEnabled(true);
						categoriesCB.setEnabled(true);
						advocatesCB.setEnabled(true);
						ignoreCB.setEnabled(false);
						miscInfoCB.setEnabled(true);
						
						//update advocates
						ArrayList<String> newSelections = new ArrayList<String>();
						ArrayList<Account> allAdvocates = ont.getPeerAccounts(Driver.getInstance().getCurrentUser());
						for(Account acct:allAdvocates)
						{
							System.out.println(acct.getFullName());
							if(ont.isBillAssignedToAccount(bill, acct))
							{
								System.out.println("is assigned:\t"+bill.getBillNum()+"\t"+acct.getFullName());
								newSelections.add('\u0011'+acct.getFullName());
							}
							if(ont.isLeadOnBill(bill, acct))
							{
								System.out.println("is lead:\t"+bill.getBillNum()+"\t"+acct.getFullName());
								newSelections.add('\u0012'+acct.getFullName());
							}
						}
						skipUpdate = true;
						advocatesCB.setSelectedItems(newSelections);
						skipUpdate = false;
					}
					else  //remove
					{
						// For one group name untracking returns before changing anything, although
						// the checkbox itself is left unticked.
						if(Driver.groupName.equals("PPP"))return;
						ont.removeBillFromAccount(Driver.getInstance().getCurrentUser(), ((Bill)trackCB.getData()).getBillResource());
						ont.removeBillFromAllBills(bill);
						if(!Driver.showClientsTab)
						{
							ont.removeBillFromClient(bill, clients.get(0));
						}
						ont.addValueChange(Driver.getInstance().getCurrentUser().getGroupResource(), "interestedIn", false, "true", "false", Driver.getInstance().getCurrentUser(), "Untrack "+bill.getBillNum(), false, false);
						clientsCB.setSelectedItems(new ArrayList<String>());
						categoriesCB.setSelectedItems(new ArrayList<String>());
						advocatesCB.setSelectedItems(new ArrayList<String>());
						miscInfoCB.setValue(false);
						clientsCB.setEnabled(false);
						categoriesCB.setEnabled(false);
						advocatesCB.setEnabled(false);
						ignoreCB.setEnabled(true);
						miscInfoCB.setEnabled(false);
					}
				}
			});
			
			ignoreCB.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(ClickEvent event)
				{
					// The new hide state is stored first, then logged as Hide or Unhide with the
					// previous value as its negation. Hiding also disables tracking and the client
					// and category editors; unhiding re-enables only tracking.
					ont.setBillIgnoreStatus(Driver.getInstance().getCurrentUser(), (Bill)ignoreCB.getData(), ignoreCB.booleanValue());
					if(ignoreCB.booleanValue()) //add
					{
						ont.addValueChange(Driver.getInstance().getCurrentUser().getGroupResource(), "ignores", false, ""+!ignoreCB.booleanValue(), ""+ignoreCB.booleanValue(), Driver.getInstance().getCurrentUser(), "Hide "+bill.getBillNum(), false, false);	
					}
					else
					{
						ont.addValueChange(Driver.getInstance().getCurrentUser().getGroupResource(), "ignores", false, ""+!ignoreCB.booleanValue(), ""+ignoreCB.booleanValue(), Driver.getInstance().getCurrentUser(), "Unhide "+bill.getBillNum(), false, false);
					}
					if(ignoreCB.booleanValue())
					{
						trackCB.setEnabled(false);
						clientsCB.setEnabled(false);
						categoriesCB.setEnabled(false);
					}
					else
					{
						trackCB.setEnabled(true);
					}
				}
			});
			if(Driver.miscCheckBoxMeaning != null)
			{
				// Only wired when a misc meaning is configured, which matches the optional column
				// added in refresh().
				miscInfoCB.addListener(new Button.ClickListener()
				{
					@Override
					public void buttonClick(ClickEvent event)
					{
						Bill bill = (Bill)miscInfoCB.getData();
						// The value is written to the ontology, logged, copied onto the Bill
						// object, and pushed into the cached all-bills list so later renders see
						// it without a reload.
						if(miscInfoCB.getValue() != null && bill != null )
						{
							ont.setDataPropertyValue(bill.getBillResource(), "hasMiscBooleanValue", ""+miscInfoCB.booleanValue());
							ont.addValueChange(bill.getBillResource(), "hasMiscBooleanValue", false, ""+!miscInfoCB.booleanValue(), ""+miscInfoCB.booleanValue(), Driver.getInstance().getCurrentUser(), Driver.miscCheckBoxMeaningAbbrev+" for "+bill.getBillNum(), false, false);
							bill.setMiscBooleanValue(miscInfoCB.booleanValue());
							ont.updateBillInAllBillsList(bill);
						}
					}
				});
			}
			ont.getClients(Driver.getInstance().getCurrentUser());
			String billNumField = bill.getBillNum();
			// The link label is built up in steps. A bill with no actions that is not an LSR gets
			// its LSR appended, then a "* " prefix if it has priority, then a "W " prefix before
			// that if it is withdrawn, then a crossfiled number longer than three characters. For
			// example, a withdrawn priority bill HB1 crossfiled as SB22 reads "W * HB1 (SB22)".
			if(bill.getActions().size() == 0 && !bill.getBillNum().startsWith("LSR"))billNumField = bill.getBillNum() +" (LSR "+bill.getLsr()+")";
			if(bill.isPriority())billNumField = "* "+billNumField;
			if(bill.isWithdrawn())billNumField = "W "+billNumField;
			if(bill.getCrossfiledBillNum() != null && bill.getCrossfiledBillNum().length() > 3)billNumField += " ("+bill.getCrossfiledBillNum()+")";
			Link billLink = new Link(billNumField,new ExternalResource(NHOntologyClientInterface.getURLForBill(bill)));
			// For one group name, bills with documents link to their latest text document instead
			// of the standard bill URL.
			if(Driver.groupName.equals("BernShur") && bill.getDocs().size() > 0)billLink = new Link(billNumField,new ExternalResource(bill.getLatestTextDocURL()));
			billLink.setTargetName("_blank");
			System.out.println("add row split:"+Driver.miscCheckBoxMeaning+"\t"+Driver.showClientsTab);
			// There are four row layouts, one for each combination of the misc column and the
			// Clients column. Each array must follow the column order set in refresh(), where the
			// misc column precedes Clients.
			if(Driver.miscCheckBoxMeaning != null)
			{
				if( Driver.showClientsTab)billsTable.addItem(new Object[]{trackCB,ignoreCB,billLink,ta,miscInfoCB,clientsCBLayout ,catCBLayout,adCBLayout },index++);
				else billsTable.addItem(new Object[]{trackCB,ignoreCB,billLink,ta,miscInfoCB,catCBLayout,adCBLayout },index++);
			}
			else
			{
				if( Driver.showClientsTab)billsTable.addItem(new Object[]{trackCB,ignoreCB,billLink,ta,clientsCBLayout ,catCBLayout,adCBLayout },index++);
				else billsTable.addItem(new Object[]{trackCB,ignoreCB,billLink,ta,catCBLayout,adCBLayout },index++);
			}
		}
		
		if(Driver.groupName.equals("NHLC") || NHOntologyClientInterface.keywords.size() > 0 )
		{
			// The row style is chosen when the generator is called with a null property id. A row
			// turns yellow when its lowercased summary text contains any configured keyword, so
			// keywords only match when they are stored in lowercase.
			billsTable.setCellStyleGenerator(new Table.CellStyleGenerator() //highlight keyword items yellow for emphasis
			{
				@Override
				public String getStyle(Object itemId, Object propertyId)
				{
					if(propertyId == null)
					{
						Item item = billsTable.getItem(itemId);
						String summary = ((TextArea)item.getItemProperty("Synopsis").getValue()).getValue().toString().toLowerCase();
						System.out.println("get style for:"+summary+"\n\t"+NHOntologyClientInterface.keywords);
						
						for(String keyword:NHOntologyClientInterface.keywords)
						{
							if(summary.contains(keyword))
							{
								System.out.println("style yellow");
								return "yellow";
							}
						}
						return "white";
					}				
					return null;
				}
			});
		}
		// The caption is recounted from the rows actually added, replacing the earlier count taken
		// before filtering.
		billsTable.setCaption("Search Results: "+billsTable.size()+" bills");
		// firstLSRIndex starts at -1 and is not changed in this method, so the page jump is
		// skipped.
		if(firstLSRIndex > 0)
		{
			billsTable.setCurrentPageFirstItemIndex(firstLSRIndex);
			System.out.println("set first index to:"+firstLSRIndex);
		}
		
		Container source = billsTable.getContainerDataSource();
		System.out.println("Source info");
		System.out.println(source);
		System.out.println(source.getClass());
		System.out.println(source.getItemIds().size());
		System.out.println(source.getContainerPropertyIds().size());
		
		// This closes the connection opened before the row loop.
		ont.closeConnection(connection);
		
		long end = System.currentTimeMillis();
		System.out.println("updated bills table in:"+(end-start));
	}
	
	/**
	 * Adjusts paging to the current row count. An empty table gets a page length of 5 and a cache
	 * rate of 2.0. Otherwise the page length becomes one more than the row count, with at least
	 * 10, so every row fits on one page. For example, 40 rows gives a page length of 41 and 3 rows
	 * gives 10.
	 */
	public void loadTableCache()
	{
		if(billsTable.size() == 0)
		{
			billsTable.setPageLength(5);
			billsTable.setCacheRate(2.0);
		}
		else
		{
			billsTable.setPageLength(Math.max(10, billsTable.size()+1));
		}
	}
	
	/**
	 * Upper-cases the first character of each run after a space and leaves every other character
	 * as it is. For example, "ways and means" becomes "Ways And Means" and "hELLO" stays "HELLO".
	 * Empty input returns an empty string.
	 */
	public static String makeTitleCase(String input) 
	{
	    StringBuilder titleCase = new StringBuilder();
	    boolean nextTitleCase = true;

	    for (char c : input.toCharArray())
	    {
	        // isSpaceChar covers Unicode space separators but not tabs or newlines, so a word
	        // after a tab is not capitalised.
	        if (Character.isSpaceChar(c))
	        {
	            nextTitleCase = true;
	        } 
	        else if (nextTitleCase)
	        {
	            c = Character.toTitleCase(c);
	            nextTitleCase = false;
	        }
	        titleCase.append(c);
	    }
	    return titleCase.toString();
	}
	
	/**
	 * Removes every column id that any option type may have added, so the next type starts from an
	 * empty column set. Its own ids then become both its columns and the names that
	 * updateResults() and the save button read.
	 */
	public void removeOptionTableColumns()
	{
		optionsTable.removeContainerProperty("Select");
		optionsTable.removeContainerProperty("Value");
		optionsTable.removeContainerProperty("Value");
		optionsTable.removeContainerProperty("Committee");
		optionsTable.removeContainerProperty("Subject");
		optionsTable.removeContainerProperty("Sponsor");
		optionsTable.removeContainerProperty("Statute");
		optionsTable.removeContainerProperty("RSA");
		optionsTable.removeContainerProperty("Article");
	}
	
	/**
	 * Empties the results and reapplies the paging rule, which for an empty table sets a page
	 * length of 5.
	 */
	public void clear()
	{
		billsTable.removeAllItems();
		loadTableCache();
	}
}
