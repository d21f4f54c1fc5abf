/*
 * Shows the statutory and study committees in a searchable table and lets the admin user's clients
 * or peer accounts be marked as tracking a committee. Driver.showClientsTab picks the layout: when
 * set, selecting a committee fills a clients table; when not, the committees table gets a Track
 * column and selection fills an advocates table of peer accounts. Tracking is stored as
 * "tracksComm" string properties holding the committee name on the client or account resource,
 * added or removed as each check box is clicked. The constructor calls refresh, which rebuilds
 * every component.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Account;
import util.Client;
import util.StatutoryStudyCommittee;

public class SSComms extends SystemPanel
{
	private Table commsTable;
	private NHOntologyClientInterface ont;
	private TextField searchTF;
	private Table clientsTable;
	private Table peersTable;
	/**
	 * Holds the admin user's first client, or null when there are none; refreshCommsTable
	 * reassigns it on each loop pass and its check box listeners read it when clicked.
	 */
	private Client client;

	public SSComms(NHOntologyClientInterface initOnt)
	{
		ont = initOnt;
		refresh();
	}

	@Override
	public void refresh()
	{
		this.removeAllComponents();
		GridLayout layout = new GridLayout(2, 1);

		// Wrap the search box and the committees table in a vertical layout:
		layout.setImmediate(true);
		layout.setSizeFull();
		VerticalLayout tableLayout = new VerticalLayout();
		tableLayout.setSpacing(true);
		tableLayout.setImmediate(true);
		tableLayout.setSizeFull();

		// Create search box and add to layout:
		searchTF = new TextField("Search:");
		searchTF.setImmediate(true);
		searchTF.setWidth("200px");
		tableLayout.addComponent(searchTF);
		// Filters by case-insensitive substring match on the committee name; for example "fin"
		// matches a name containing "Finance". A blank or whitespace-only keyword restores the
		// full list.
		searchTF.addListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event)
			{
				// Search for applicable statutory study committees:
				String keyword = searchTF.getValue().toString().toLowerCase();
				System.out.println("keyword:" + keyword);
				if (keyword.trim().length() != 0)
				{
					ArrayList<StatutoryStudyCommittee> results = new ArrayList<StatutoryStudyCommittee>();
					for (StatutoryStudyCommittee comm : NHOntologyClientInterface.statStudComms)
					{
						String name = comm.getName().toLowerCase();
						if (name.contains(keyword))
						{
							results.add(comm);
						}
					}
					refreshCommsTable(results);
				} else
				{
					refreshCommsTable(NHOntologyClientInterface.statStudComms);
				}
			}
		});

		// Create table for statutory study committees:
		commsTable = new Table("Statutory and Study Committees");
		
		// Show the track column only when the clients tab is hidden:
		if(!Driver.showClientsTab)
		{
			// The Track column exists only in this mode, and refreshCommsTable then supplies two
			// cells per row to match.
			commsTable.addContainerProperty("Track", SortableCheckBox.class, null);
		}
		
		commsTable.addContainerProperty("Name", Label.class, null);
		commsTable.setColumnExpandRatio("Track", (float)0.15);
		commsTable.setColumnExpandRatio("Name", (float)0.80);
		commsTable.setPageLength(15);
		commsTable.setSizeFull();
		commsTable.setSelectable(true);
		commsTable.setImmediate(true);
		
		// Requires commsTable to exist already, since refreshCommsTable clears and fills it.
		refreshCommsTable(NHOntologyClientInterface.statStudComms);
		tableLayout.addComponent(commsTable);
		layout.addComponent(tableLayout, 0, 0);
		
		VerticalLayout editorLayout = new VerticalLayout();
		// Only one of clientsTable and peersTable is rebuilt per refresh, so only the refresh
		// method matching this mode may be called.
		if(Driver.showClientsTab)
		{
			clientsTable = new Table("Clients");
			clientsTable.setImmediate(true);
			clientsTable.setSelectable(true);
			clientsTable.setSizeFull();
			clientsTable.addContainerProperty("Related", SortableCheckBox.class,
					null);
			clientsTable.addContainerProperty("Name", Label.class,
					null);
			
			editorLayout.addComponent(clientsTable);		
		}
		else
		{
			peersTable= new Table("Advocates");
			peersTable.setImmediate(true);
			peersTable.setSizeFull();
			peersTable.addContainerProperty("Related", SortableCheckBox.class, null);
			peersTable.addContainerProperty("Name", String.class, null);		
			editorLayout.addComponent(peersTable);
		}
		
		layout.addComponent(editorLayout, 1, 0);
		layout.setSpacing(true);
		
		layout.setColumnExpandRatio(0, (float)0.6);
		layout.setColumnExpandRatio(1,  (float)0.35);
		layout.setWidth("800px");
		
		this.addComponent(layout);
		// Each selection rebuilds the right-hand table for the chosen committee; a cleared
		// selection passes null, which leaves that table empty.
		commsTable.addListener(new Property.ValueChangeListener()
		{
			@Override
			public void valueChange(Property.ValueChangeEvent event)
			{
				StatutoryStudyCommittee comm = (StatutoryStudyCommittee) commsTable.getValue();

				if (comm != null)
				{
					System.out.println("ss comm selected:" + comm + "\n"+NHOntologyClientInterface.getHearingsFromAStatStudyComm(comm));
				}
				
				if(Driver.showClientsTab)
				{			
					refreshClientsTable(comm);
				}
				else
				{
					refreshPeersTable(comm);
				}

			}
		});
	}
	/**
	 * Lists every client of the admin user with a check box showing whether that client's
	 * tracksComm values contain the committee name; clicking adds or removes that name. A null
	 * committee leaves the table empty.
	 */
	protected void refreshClientsTable(StatutoryStudyCommittee comm)
	{
		clientsTable.removeAllItems();
		if(comm == null)
		{
			return;
		}
		
		for(Client client: ont.getClients(ont.getUser("admin")))
		{
			
			ArrayList<String> trackedComms = ont.getPropertyStringValues(client.getClientResource(),"tracksComm");
			SortableCheckBox cb = new SortableCheckBox();
			cb.setImmediate(true);
			cb.setValue(trackedComms.contains(comm.getName()));
			cb.addListener(new Button.ClickListener() 
			{
				
				public void buttonClick(Button.ClickEvent event)
				{
					if (cb.booleanValue())
					{
						ont.addPropertyToResource(client.getClientResource(),"tracksComm", comm.getName());
					}	
					else
					{
						ont.removePropertyFromResource(client.getClientResource(),"tracksComm",comm.getName());
					}
				}
			});
			
			Label label = new Label(client.getName());
			clientsTable.addItem(new Object[]
			{ cb, label },client);	
		}
	}
	
	/**
	 * Works like refreshClientsTable but over the admin user's peer accounts, storing tracksComm
	 * on each account resource and showing the full name as plain text.
	 */
	protected void refreshPeersTable(StatutoryStudyCommittee comm)
	{
		peersTable.removeAllItems();
		if(comm == null)
		{
			return;
		}
		
		for(Account acct: ont.getPeerAccounts(ont.getUser("admin")))
		{
			SortableCheckBox cb = new SortableCheckBox();
			cb.setImmediate(true);
			
			ArrayList<String> trackedComms = ont.getPropertyStringValues(acct.getAccountResource(),"tracksComm");
			cb.setValue(trackedComms.contains(comm.getName()));
			
			cb.addListener(new Button.ClickListener() 
			{
				
				public void buttonClick(Button.ClickEvent event)
				{
					if (cb.booleanValue())
					{
						ont.addPropertyToResource(acct.getAccountResource(),"tracksComm", comm.getName());
					}	
					else
					{
						ont.removePropertyFromResource(acct.getAccountResource(),"tracksComm",comm.getName());
					}
				}
			});
			
			peersTable.addItem(new Object[]
			{ cb, acct.getFullName() },acct);
		}
	}

	/**
	 * Rebuilds the committees table from the given list, skipping committees whose status contains
	 * "Archived" unless their year matches one fixed year. Each check box reflects whether the
	 * admin user's first client tracks the committee; with no clients every box starts unchecked
	 * and clicks store nothing. Rows carry the box only when the clients tab is hidden, matching
	 * the columns set in refresh.
	 */
	public void refreshCommsTable(ArrayList<StatutoryStudyCommittee> comms)
	{
		commsTable.removeAllItems();
		for (StatutoryStudyCommittee comm : comms)
		{
			if(comm.getStatus().contains("Archived") && (!comm.getYear().equals("2019")))
				continue;
			
			client = null;
			if (ont.getClients(ont.getUser("admin")).size() > 0)
				client = ont.getClients(ont.getUser("admin")).get(0);

			SortableCheckBox cb = new SortableCheckBox();
			cb.setImmediate(true);
			// Without any client nothing is tracked.
			ArrayList<String> trackedComms = client == null ? new ArrayList<String>() : ont
					.getPropertyStringValues(client.getClientResource(),
							"tracksComm");

			
			cb.setValue(trackedComms.contains(comm.getName()));

			cb.addListener(new Button.ClickListener()
			{
				public void buttonClick(Button.ClickEvent event)
				{
					if (client == null)
					{
						return;
					}
					if (cb.booleanValue())
					{
						ont.addPropertyToResource(client.getClientResource(),
								"tracksComm", comm.getName());
					} else
					{
						ont.removePropertyFromResource(
								client.getClientResource(), "tracksComm",
								comm.getName());
					}
				}

			});

			Label label = new Label(comm.getName());
			if(!Driver.showClientsTab)
				commsTable.addItem(new Object[]
						{ cb, label }, comm);
			else
				commsTable.addItem(new Object[]
						{ label }, comm);
		}
	}
}
