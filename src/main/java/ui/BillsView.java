/*
 * Builds a Vaadin panel that lists legislative bills in a three-column table (bill info text,
 * per-bill edit widgets, combined notes) with filter combo boxes above it and a notes editor
 * beside it. refresh() builds the whole layout when doneFirstRefresh is false; each filter
 * listener then calls applyFilter, which asks the ontology client for matching bills and passes
 * them to updateBillsTable to create one row per bill, keyed by the Bill object. Row widgets write
 * edits straight to the ontology and mirror them into the cached lookup maps that updateMaps
 * loads. Selecting a row stores the bill in Driver, feeds the notes panel and rebuilds the
 * previous row's note cell through updateBillNotesInTable. A Refresher polls refresh(Refresher),
 * which calls update for a bill flagged through refreshNeeded and refreshSelectBill.
 */
package ui;

import com.github.wolfie.refresher.Refresher;
import com.github.wolfie.refresher.Refresher.RefreshListener;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.event.LayoutEvents.LayoutClickEvent;
import com.vaadin.event.LayoutEvents.LayoutClickListener;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.terminal.gwt.server.WebBrowser;
import com.vaadin.ui.AbstractSelect.Filtering;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;
import org.openrdf.repository.RepositoryConnection;
import org.vaadin.openesignforms.ckeditor.CKEditorConfig;

import util.Account;
import util.Bill;
import util.Category;
import util.Client;
import util.Document;
import util.FileDownloadResource;
import util.HTMLSanitiser;

public class BillsView extends SystemPanel implements RefreshListener {

	/**
	 * Ontology client behind every read and write in this view: filters, maps, positions,
	 * priorities, categories and change logging.
	 */
	private NHOntologyClientInterface ont;
	private Table billsTable = new Table();
	/**
	 * The single client the rows are built for. Null means no single client, and then the
	 * multi-client branches or no client widgets are used. Both the clients filter listener and
	 * clearFilter set it.
	 */
	private Client client = null;
	/**
	 * Yes/No filter on each bill's misc boolean. It is only added to the menu bar when
	 * Driver.miscCheckBoxMeaning is non-null, and it reuses that text as its caption.
	 */
	ComboBox miscCB = new ComboBox();
	private MultiSelectComboBox colCB = null;
	private ComboBox clientsCB = new ComboBox();
	private ComboBox sessionCB = new ComboBox();
	private ComboBox categoriesCB = new ComboBox();
	private ComboBox positionsCB = new ComboBox();
	private ComboBox advocateCB = new ComboBox();
	private ComboBox leadCB = new ComboBox();
	private Account user;
	private VerticalLayout layout = new VerticalLayout();
	private ArrayList<Account> accounts;
	private ArrayList<String> positionOptions;
	private Button loadCacheButton;
	private Button clearFilterButton;
	private ArrayList<Client> clients;
	/**
	 * Gate checked first in applyFilter. clearFilter turns it off while it resets several boxes,
	 * so the value-change listeners those resets fire do not each run a query.
	 */
	private boolean applyFilter = true;
	private String noteHeight;
	private CKEditorConfig config;
	/**
	 * Last list passed to updateBillsTable, stored before the null check there, so it can be null.
	 * refresh() re-renders it when filters are not being reset.
	 */
	private ArrayList<Bill> billsField;
	/**
	 * When true, update() appends a crossfiled bill's note text after a bill's own note. refresh()
	 * sets it from the group name and Driver.testMode.
	 */
	private boolean appendCFNote = false;
	/**
	 * Static, so it is shared by every instance. update and updateBillNotesInTable set it to
	 * false. While it is false, refresh() restores the previous rows from billsField instead of
	 * starting with an empty table.
	 */
	static boolean resetFilters = true;
	/**
	 * Flag and bill set from outside this view. The Refresher callback consumes them once: it
	 * calls update(refreshSelectBill) and clears both.
	 */
	public boolean refreshNeeded = false;
	public Bill refreshSelectBill = null;
	public Refresher refresher;
	private ProgressIndicator progress;
	/**
	 * Note cache: Bill to note name (for example "Bill Note" or a client name followed by " Note")
	 * to HTML text. updateMaps fills it, or leaves it empty when the clients tab is shown.
	 * updateBillsTable adds missing bills one at a time, and updateNoteMap edits entries.
	 */
	private HashMap<Bill, HashMap<String, String>> noteMap;
	/**
	 * While false, refresh() tears down and rebuilds the whole layout. While true, it only syncs
	 * the client and bill-number boxes with Driver.
	 */
	private boolean doneFirstRefresh = false;
	private TextField findBillTF;
	/**
	 * When true, the per-row position, priority, note and category widgets are built for each
	 * client picked in multiClientsCB instead of for the single client.
	 */
	private boolean multiClientMode = false;
	private MultiSelectComboBox multiClientsCB;
	private Component oldComponent = null;
	/**
	 * Bill selected before the current one. When the selection changes, the table listener
	 * rebuilds that bill's note cell so the cell shows edits made in the notes panel.
	 */
	private Bill priorSelBill = null;
	private NotesEditorPanel notesPanel;
	private ArrayList<String> multiClientsValues = new ArrayList<String>();
	/**
	 * Bill number to accounts assigned to that bill. It seeds the Roles box selections in
	 * updateBillsTable.
	 */
	private HashMap<String, ArrayList<Account>> assignedMap;
	/**
	 * Bill number to accounts set as lead on that bill. It seeds the Lead entries of the Roles
	 * box.
	 */
	private HashMap<String, ArrayList<Account>> leadsMap;
	/**
	 * Client name to the bill numbers that client follows. The row client box and its listener
	 * keep this in step with the ontology.
	 */
	private HashMap<String, ArrayList<String>> clientBillsMap;
	/**
	 * Bill number to the category names the bill is filed under. The category box listener updates
	 * it after each add or remove.
	 */
	private HashMap<String, ArrayList<String>> billInCatsMap;
	/**
	 * Bill number to the categories offered for that bill. It is reloaded after a client change on
	 * a row, because the available categories follow the bill's clients.
	 */
	private HashMap<String, ArrayList<Category>> catOptionsMap;
	/**
	 * Bill to client to position text. updateMaps resets it to empty, so row boxes read positions
	 * from the ontology until a position is set or removed through a row box, which then caches it
	 * here.
	 */
	private HashMap<Bill, HashMap<Client, String>> positionMap;
	private HorizontalLayout menusLayout = new HorizontalLayout();
	/**
	 * Static flag. When set, the next refresh() reloads the maps a second time and clears
	 * doneFirstRefresh so the full rebuild runs, and then resets the flag.
	 */
	public static boolean refreshTableDataOnRefresh = false;

	/**
	 * Only stores the client and loads the user's clients. The widgets are built in refresh(),
	 * which reads getApplication() and so needs the view to be attached first.
	 */
	public BillsView(NHOntologyClientInterface initOnt) {
		this.ont = initOnt;
		setSizeFull();
		user = Driver.getInstance().getCurrentUser();
		clients = ont.getClients(user);
		this.setImmediate(true);
		refreshTableDataOnRefresh = false;
	}

	/**
	 * Reloads the shared lookup maps on every call. The rest either does a light sync, when
	 * already built, or tears down and rebuilds every component, listener and menu.
	 */
	public void refresh() {
		updateCurrentPanelMap();
		updateMaps();

		// A pending data refresh forces a second map reload and re-enables the full rebuild below
		// for this call.
		if (refreshTableDataOnRefresh) {
			updateMaps();
			refreshTableDataOnRefresh = false;
			doneFirstRefresh = false; // reset process to update from refresh on
										// prior session
		}

		// Already built: only copy Driver's current client and bill into the filter box and the
		// bill search box. This happens only when Driver holds both a current bill and a current
		// client.
		if (doneFirstRefresh) { // update anything?
			if (Driver.getInstance() != null
					&& Driver.getInstance().getCurrentBill() != null
					&& Driver.getInstance().getCurrentClient() != null) {
				clientsCB.setValue(Driver.getInstance().getCurrentClient()
						.getName());
				findBillTF
						.setValue(Driver.getInstance().getCurrentBill()
								.getBillNum());
			}
			return;
		}
		appendCFNote = Driver.groupName.equals("HJM") || Driver.testMode;
		positionOptions = ont.getPositionOptionsList();
		accounts = ont.getPeerAccounts(Driver.getInstance().getCurrentUser());
		// Full rebuild path: clear the table rows and caption and remove every child component,
		// including any earlier Refresher, before adding new ones.
		billsTable.removeAllItems();
		billsTable.setCaption("");
		this.removeAllComponents();

		// A new poller is attached on each rebuild with interval 0. refresh(Refresher) sets 0
		// again on each callback, while update and updateBillNotesInTable set -1.
		this.refresher = new Refresher();
		refresher.setRefreshInterval(0);
		refresher.addListener(this);
		this.addComponent(refresher);

		if (layout != null) {
			layout.removeAllComponents();
		}

		layout = new VerticalLayout();
		layout.setSpacing(true);
		layout.setSizeFull();

		config = new CKEditorConfig();
		config.useCompactTags();
		config.setWidth("100%");
		config.disableElementsPath();
		config.setResizeEnabled(false);
		config.setToolbarCanCollapse(false);

		config.enableVaadinSavePlugin();
		config.addToRemovePlugins("elementspath");
		config.addCustomToolbarLine(""
				+ "['PasteFromWord','VaadinSave','NumberedList','BulletedList','Outdent','Indent'],"
				+ "'/'," + "['Bold','Italic','Strike','Underline','-','Undo','Redo']");

		// The notes editor shares this view and the current noteMap. Its client is set here only
		// when the clients tab is hidden, otherwise by the clients filter listener.
		notesPanel = new NotesEditorPanel(ont, client, null, this, noteMap);
		System.out.println("resetting filters");
		menusLayout = new HorizontalLayout();

		menusLayout.setSpacing(true);

		// Builds the category filter options as the union of every visible client's categories.
		// contains() keeps one copy of a category that several clients share.
		ArrayList<Category> cats = new ArrayList<Category>();
		clientsCB = new ComboBox("Clients");
		clientsCB.setImmediate(true);
		clientsCB.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
		for (Client client : clients) {
			clientsCB.addItem(client.getName());
			ArrayList<Category> clientCats = ont.getClientCategories(Driver
					.getInstance().getCurrentUser(), client);
			for (Category cat : clientCats) {
				if (!cats.contains(cat)) {
					cats.add(cat);
				}
			}
		}
		menusLayout.addComponent(clientsCB);
		// Reload the client list. When the clients tab is hidden, the first client acts as the
		// single organization, so the list must not be empty on that path.
		clients = ont.getClients(user); // all clients
		if (!Driver.showClientsTab) {
			client = clients.get(0);
			clientsCB.setCaption("Organization");
			notesPanel.setClient(client);
		}

		sessionCB = new ComboBox("Session");
		sessionCB.setImmediate(true);
		sessionCB.setNullSelectionAllowed(false);
		sessionCB.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);

		for (String session : ont.getSessionOptions()) {
			sessionCB.addItem(session);
		}
		// Pre-selects the session held in Driver.currentSession. Null selection is disallowed, so
		// the user cannot clear this box back to empty.
		sessionCB.setValue(Driver.currentSession);

		categoriesCB = new ComboBox("Categories");
		categoriesCB.setImmediate(true);
		categoriesCB.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
		Collections.sort(cats);
		for (Category cat : cats) {
			categoriesCB.addItem(cat.getName());
		}
		menusLayout.addComponent(categoriesCB);

		positionsCB = new ComboBox("Position");
		positionsCB.setImmediate(true);
		positionsCB.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
		// Sorts positionOptions in place. The row position boxes in updateBillsTable iterate the
		// same list, so they show the options in this sorted order too.
		Collections.sort(positionOptions);
		for (String position : positionOptions) {
			positionsCB.addItem(position);
		}
		menusLayout.addComponent(positionsCB);

		advocateCB = new ComboBox("Advocate");
		advocateCB.setImmediate(true);
		advocateCB.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
		// The advocate and lead filters list the same peer accounts, sorted by Account's natural
		// order and shown by full name.
		ArrayList<Account> advocates = ont.getPeerAccounts(Driver
				.getInstance().getCurrentUser());
		Collections.sort(advocates);
		for (Account acct : advocates) {
			advocateCB.addItem(acct.getFullName());
		}
		menusLayout.addComponent(advocateCB);

		leadCB = new ComboBox("Lead");
		leadCB.setImmediate(true);
		leadCB.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
		for (Account acct : advocates) {
			leadCB.addItem(acct.getFullName());
		}
		menusLayout.addComponent(leadCB);

		if (Driver.miscCheckBoxMeaning != null) {
			miscCB.setCaption(Driver.miscCheckBoxMeaning);
			miscCB.setImmediate(true);
			miscCB.addItem("Yes");
			miscCB.addItem("No");
			menusLayout.addComponent(miscCB);
		}

		// Manual button that rescales the table's page length and cache rate for the rows
		// currently loaded; see loadTableCache.
		loadCacheButton = new Button("Load Table Cache");
		loadCacheButton.setImmediate(true);
		loadCacheButton.addListener(new ClickListener() {
			public void buttonClick(ClickEvent event) {
				loadTableCache();
			}
		});
		menusLayout.addComponent(loadCacheButton);

		clearFilterButton = new Button("Clear Filters");
		clearFilterButton.setImmediate(true);
		clearFilterButton.addListener(new ClickListener() {
			public void buttonClick(ClickEvent event) {
				clearFilter();
			}
		});
		menusLayout.addComponent(clearFilterButton);

		layout.addComponent(menusLayout);
		// Screen width reported by the browser drives the pixel sizes. For example, 1280 gives a
		// 1180px table panel here.
		WebApplicationContext context = (WebApplicationContext) this
				.getApplication().getContext();
		WebBrowser wb = context.getBrowser();
		int width = wb.getScreenWidth();
		Panel billsTablePanel = new Panel();
		billsTablePanel.setWidth((width - 100) + "px");
		billsTablePanel.getContent().setSizeUndefined();
		HorizontalLayout tableItems = new HorizontalLayout();
		tableItems.setSpacing(true);
		// This local box is the one placed in the layout and read by its listener. Typing a number
		// builds a probe Bill from the current session, the current state and the formatted
		// number. It then selects and scrolls to the row whose item id equals that probe.
		final TextField findBillTF = new TextField("Select Bill:");
		findBillTF.setImmediate(true);
		findBillTF.addListener(new ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				if (findBillTF.getValue() != null) {
					String billNum = findBillTF.getValue().toString();
					Bill findBill = new Bill();
					findBill.setSession(Driver.currentSession);
					findBill.setState(Driver.currentState);
					findBill.setBillNum(Bill.formatBillNum(billNum));
					System.out.println("find bill:" + findBill.getBillNum());
					billsTable.select(findBill);
					billsTable.setCurrentPageFirstItemId(findBill);
				}
			}
		});
		tableItems.addComponent(findBillTF);

		String orgName = ont.getPropertyStringValue(
				this.user.getGroupResource(), "hasGroupName");
		// Three columns: text info, a layout of edit widgets, and a component holding the notes.
		// The third column's id is "Bill Analysis" but its header reads "Bill Notes", so code must
		// use the id.
		billsTable.addContainerProperty("Bill Info", TextArea.class, null,
				"Bill Info", null, Table.ALIGN_LEFT);

		billsTable.addContainerProperty("Fields", VerticalLayout.class, null,
				"Fields", null, Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Bill Analysis", Component.class, null,
				"Bill Notes", null, Table.ALIGN_LEFT);
		billsTable.setColumnExpandRatio("Bill Info", 0.25f);
		billsTable.setColumnExpandRatio("Fields", 0.25f);
		billsTable.setColumnExpandRatio("Bill Analysis", 0.6f);

		billsTable.setImmediate(true);
		// One group name gets a single row per page with a fixed 500px height. All others render 5
		// rows per page.
		if (Driver.groupName.equals("PPP")) {
			billsTable.setPageLength(1);
			billsTable.setHeight("500px");
		} else {
			billsTable.setPageLength(5); // only load some inital data, gradually
											// load others
		}
		// Collects the three column ids as options for the "Shrink:" selector. selections starts
		// empty, so no column is shrunk at first.
		ArrayList<String> options = new ArrayList<String>();
		ArrayList<String> selections = new ArrayList<String>();
		System.out.println("container ids:\t"
				+ billsTable.getContainerPropertyIds());
		for (Object id : billsTable.getContainerPropertyIds()) {
			options.add(id.toString());
			System.out.println(billsTable.getColumnWidth(id) + "\t"
					+ billsTable.getColumnExpandRatio(id) + "\t"
					+ billsTable.getWidth() + billsTable.getWidthUnits());
		}

		billsTable.setSelectable(true);
		// On selection change: rebuild the old row's note cell if a different bill, or none, is
		// now selected. Then publish the selection to Driver, pass multi-client picks to the notes
		// panel, and load the selected bill, or null, into it.
		billsTable.addListener(new ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				Bill selBill = (Bill) billsTable.getValue();
				if (priorSelBill != null && !priorSelBill.equals(selBill)) {
					notesPanel.removeAllComponents();
					updateBillNotesInTable(priorSelBill);
				}

				if (selBill == null) {
					if (Driver.getInstance() != null) {
						Driver.getInstance().setCurrentBill(null);
					}
				} else {
					if (Driver.getInstance() != null) {
						Driver.getInstance().setCurrentBill(selBill);
					}
				}
				if (multiClientMode) {
					notesPanel.setSelClients(multiClientsCB.getSelectedItems());
					notesPanel.setClient(null);
				}
				notesPanel.update(selBill);
				priorSelBill = selBill;
			}
		});

		// Each selected column is narrowed to 50px. Emptying the selection calls refresh(), which
		// while doneFirstRefresh is false rebuilds the whole view and so restores default widths.
		colCB = new MultiSelectComboBox(options, "Columns", selections);
		colCB.setImmediate(true);
		colCB.setCaption("Shrink:");
		if (Driver.groupName.equals("PPP")) {
			tableItems.addComponent(colCB);
		}
		colCB.addListener(new ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				ArrayList<String> shrinkCols = colCB.getSelectedItems();
				for (String colID : shrinkCols) {
					System.out.println("col id = " + colID);
					billsTable.setColumnWidth(colID, 50);
					billsTable.requestRepaint();
				}
				if (shrinkCols.size() == 0) {
					refresh();
				}
			}
		});
		VerticalLayout billsLayout = new VerticalLayout();
		billsLayout.setSpacing(true);
		billsLayout.setMargin(false);
		billsLayout.addComponent(tableItems);

		int tableWidth = Math.max(width - 150, 1000);
		billsLayout.addComponent(billsTable);

		// Two-cell grid: table on the left, notes editor on the right, split by expand ratios 0.57
		// and 0.37. Width is the screen width minus 150, but at least 950px; 1280 gives 1130px and
		// 1000 gives 950px.
		GridLayout editorLayout = new GridLayout(2, 1);
		editorLayout.setSpacing(true);
		editorLayout.setMargin(false);
		editorLayout.addComponent(billsLayout, 0, 0);
		System.out.println("editor width:\t" + width);
		layout.setWidth(Math.max(width - 150, 950) + "px");
		editorLayout.setWidth(Math.max(width - 150, 950) + "px");
		editorLayout.addComponent(notesPanel, 1, 0);
		billsTablePanel.addComponent(editorLayout);
		editorLayout.setColumnExpandRatio(0, 0.57f);
		editorLayout.setColumnExpandRatio(1, 0.37f);
		layout.setMargin(false);

		layout.addComponent(billsTablePanel);

		this.addComponent(layout);

		billsTable.setSizeFull();
		billsTablePanel.setSizeFull();

		// With the clients tab shown, position filtering needs a chosen client, because
		// applyFilter checks positions against the client field. The box stays disabled until the
		// clients listener enables it.
		if (Driver.showClientsTab) {
			positionsCB.setEnabled(false);
		}

		// Selecting a name resolves it to a Client, enables the category and position filters and
		// tells the notes panel and Driver. Clearing it only drops the client when the clients tab
		// is shown; otherwise the organization client stays. Both paths re-run the filter.
		clientsCB.addListener(new ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				if (clientsCB.getValue() != null) {
					String clientName = clientsCB.getValue().toString();
					System.out.println(clientName);
					client = ont.getClient(user, clientName);
					categoriesCB.setEnabled(true);
					positionsCB.setEnabled(true);

					notesPanel.setClient(client);
					Driver.getInstance().setCurrentClient(client);
				} else {
					if (Driver.showClientsTab) {
						client = null;
						positionsCB.setEnabled(false);
						notesPanel.setClient(client);
						Driver.getInstance().setCurrentClient(client);
					}
				}
				applyFilter();

			}
		});
		// A category owned by exactly one client also selects that client. That fires the clients
		// listener and its own applyFilter, and this listener then filters once more. Names of one
		// character or less skip the client lookup.
		categoriesCB.addListener(new ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {

				Object value = categoriesCB.getValue();
				if (value != null) {
					String catName = (String) value;
					if (catName != null && catName.length() > 1) {
						Category cat = ont.getCategory(user, catName);
						ArrayList<Client> catClients = ont
								.getClientsWithCategory(user, cat);
						System.out.println("cat clients:" + catClients);
						if (catClients.size() == 1) {
							client = catClients.get(0);
							clientsCB.setValue(client.getName());
						}
					}
				}
				applyFilter();
			}
		});
		sessionCB.addListener(new ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				applyFilter();
			}
		});
		positionsCB.addListener(new ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				applyFilter();
			}
		});
		advocateCB.addListener(new ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				applyFilter();
			}
		});
		leadCB.addListener(new ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				applyFilter();
			}
		});
		// Picking Yes or No clears the category, client, position and lead filters, each of which
		// fires applyFilter. It then replaces the rows with every bill of the current account
		// whose misc flag matches, skipping duplicates. Clearing the box only refreshes the row
		// cache.
		miscCB.addListener(new ValueChangeListener() {
			public void valueChange(ValueChangeEvent event) {
				Object value = miscCB.getValue();
				if (value != null) {
					categoriesCB.setValue(null);
					clientsCB.setValue(null);
					positionsCB.setValue(null);
					leadCB.setValue(null);
					billsTable.removeAllItems();
					int index = 0;
					ArrayList<Bill> bills = new ArrayList<Bill>();
					for (Bill bill : ont.getBillsForAccount(Driver
							.getInstance().getCurrentUser())) {
						boolean cbValue = false;
						if (value.equals("Yes")) {
							cbValue = true;
						}
						if (bill.isMiscBooleanValue() == cbValue) {
							if (!bills.contains(bill)) {
								bills.add(bill);
							}
						}
					}
					updateBillsTable(bills);
				}
				billsTable.refreshRowCache();
			}
		});
		// One group name starts with a fixed client selected. That fires the clients listener and
		// loads its bills.
		if (Driver.groupName.equals("CFS")) {
			clientsCB.setValue("Child and Family Services");
		}

		// Restores the earlier state when filters are not being reset or Driver already has a
		// client. Setting the client box fires a filter, and billsField is then rendered again, so
		// the rows from the last updateBillsTable call are what finally show.
		if (resetFilters == false
				|| Driver.getInstance().getCurrentClient() != null) {

			System.out.println("reset false\t"
					+ Driver.getInstance().getCurrentClient());
			if (Driver.getInstance().getCurrentClient() != null) {
				clientsCB.setValue(Driver.getInstance().getCurrentClient()
						.getName());
			}
			updateBillsTable(billsField);
		}

	}

	/**
	 * Resets the client, category, position, advocate and lead filters with applyFilter off, so
	 * none of the five value changes runs a query. The session box keeps its value. The client
	 * falls back to the first client when the clients tab is hidden, and no filter runs
	 * afterwards, so the table stays empty.
	 */
	protected void clearFilter() {
		System.out.println("clear filter applied");
		applyFilter = false;
		clientsCB.setValue(null);
		categoriesCB.setValue(null);
		positionsCB.setValue(null);
		advocateCB.setValue(null);
		leadCB.setValue(null);
		if (Driver.showClientsTab || clients == null) {
			client = null;
		} else {
			client = clients.get(0);
		}
		billsTable.removeAllItems();
		billsTable.setCaption("0 Bills");
		applyFilter = true;
	}

	/**
	 * Scales the cache rate to the loaded rows. An empty table only gets defaults: rate 2.0 and 5
	 * rows per page.
	 */
	public void loadTableCache() {
		long start = System.currentTimeMillis();

		if (billsTable.size() == 0) {
			billsTable.setCacheRate(2.0);
			billsTable.setPageLength(5);
			return;
		}

		Driver.getInstance()
				.getMainWindow()
				.showNotification(
						"Loading Complete Table Data.  Sorry for the wait...");
		if (Driver.groupName.equals("PPP")) {
			billsTable.setPageLength(1);
			billsTable.setHeight("550px");
		} else {
			// Page length is 5, or size + 1 for tiny tables. The cache rate below is size divided
			// by page length in integer arithmetic; 42 rows at 5 per page gives a rate of 8.
			billsTable.setPageLength(Math.min(5, billsTable.size() + 1)); // only load some inital data, gradually load others
		}
		billsTable.setCacheRate(billsTable.size() / billsTable.getPageLength());
		long end = System.currentTimeMillis();
		System.out.println("Load Table Cache in:" + (end - start));
	}

	/**
	 * Reads each filter box, tags each set value with a control character for its kind, asks the
	 * ontology for bills matching all tags, and renders them sorted. It returns at once while
	 * clearFilter has disabled filtering.
	 */
	public void applyFilter() {
		if (!applyFilter) {
			return;
		}
		long start = System.currentTimeMillis();
		String clientName = null;
		String catName = null;
		String advocate = null;
		String lead = null;
		String position = null;
		String session = null;
		if (clientsCB.getValue() != null) {
			clientName = clientsCB.getValue().toString();
		}
		if (categoriesCB.getValue() != null) {
			catName = categoriesCB.getValue().toString();
		}
		if (advocateCB.getValue() != null) {
			advocate = advocateCB.getValue().toString();
		}
		if (leadCB.getValue() != null) {
			lead = leadCB.getValue().toString();
		}
		if (positionsCB.getValue() != null) {
			position = positionsCB.getValue().toString();
		}
		if (sessionCB.getValue() != null) {
			session = sessionCB.getValue().toString();
		}

		System.out.println("filter input");
		System.out.println(clientName);
		System.out.println(catName);
		System.out.println(advocate);
		System.out.println(lead);
		System.out.println(position);
		System.out.println(session);
		ArrayList<Bill> bills = new ArrayList<Bill>();

		// each filter value is tagged with a control character naming its kind
		ArrayList<String> filters = new ArrayList<String>();
		if (clientName != null) {
			filters.add(clientName + '\u0011');
		}
		if (catName != null) {
			filters.add(catName + '\u0012');
		}
		if (position != null) {
			filters.add(position + '\u0013');
		}
		if (advocate != null) {
			filters.add(advocate + '\u0014');
		}
		if (lead != null) {
			filters.add(lead + '\u0015');
		}
		if (session != null) {
			filters.add(session + '\u0016');
		}
		long start2 = System.currentTimeMillis();
		if (filters.size() > 0) {
			bills = ont.getBillsForFilter(user, filters);
		} else {
			billsTable.setCaption("0 Bills");
		}
		long end = System.currentTimeMillis();
		System.out.println("got bills from filter in:" + (end - start2) + "\t"
				+ bills.size());
		// Iterates a shallow copy so bills can be removed from the original list inside the loop
		// without disturbing the iteration.
		@SuppressWarnings("unchecked")
		ArrayList<Bill> checkBills = (ArrayList<Bill>) bills.clone();
		// With the clients tab shown, a position filter also drops bills whose position for the
		// current client differs from the chosen text. This check uses the client field, not the
		// client box text.
		if (position != null && Driver.showClientsTab) {
			for (Bill bill : checkBills) {
				System.out.println("checking for client:" + client);
				String clientPosition = ont.getClientPosition(client, bill);
				if (!clientPosition.equals(position)) {
					System.out.println("removing mismatch\t" + clientPosition
							+ "\t" + position);
					bills.remove(bill);
				}
			}
		}
		end = System.currentTimeMillis();
		// Sorted by Bill's natural order before rendering. The caption is set again after
		// updateBillsTable so it shows the filtered count.
		Collections.sort(bills);
		updateBillsTable(bills);

		System.out.println("applied filter in:" + (end - start) + "\t"
				+ bills.size());
		billsTable.setCaption(bills.size() + " Bills");

	}

	public void clear() {
	}

	/**
	 * Re-reads the full field-value map and rewrites the Label cells of an existing row. Each
	 * block runs only when the row has a property with that name, and for "Bill Analysis" only
	 * when it holds a Label. This local noteMap is fresh from the ontology and leaves the field
	 * untouched. It also stops the poller and marks filters as not to be reset.
	 */
	public void update(Bill bill) {
		System.out.println("updating table");
		refresher.setRefreshInterval(-1);
		resetFilters = false;

		long start = System.currentTimeMillis();
		HashMap<Bill, HashMap<String, String>> noteMap = ont.getFieldValueMap();
		Item item = billsTable.getItem(bill);
		Property property = item.getItemProperty("Bill Note");
		Label label = property != null ? (Label) property.getValue() : null;
		String value = "";
		if (noteMap.containsKey(bill)
				&& noteMap.get(bill).get("Bill Note") != null) {
			value = noteMap.get(bill).get("Bill Note");
		}
		// Crossfile append: when the crossfile number is longer than 2 characters, the crossfiled
		// bill is looked up in the same state and session. Its note is added as "CF Note:<br>..."
		// only if its plain-text form is longer than 2 characters after trimming.
		if (appendCFNote) {
			String cfNum = bill.getCrossfiledBillNum();
			if (cfNum != null && cfNum.length() > 2) {
				Bill cfBill = ont.getBill(bill.getState(), cfNum,
						bill.getSession());
				if (noteMap.containsKey(cfBill)
						&& noteMap.get(cfBill).get("Bill Note") != null) {
					if (Reports
							.convertHTMLListToText(
									noteMap.get(cfBill).get("Bill Note"))
							.trim().length() > 2) {
						value += "CF Note:<br>"
								+ noteMap.get(cfBill).get("Bill Note");
					}
				}
			}
		}
		if (label != null) {
			label.setReadOnly(false);
			label.setValue(value);
			label.setReadOnly(true);
		}
		property = item.getItemProperty("Process Note");
		if (property != null) {
			label = (Label) property.getValue();
			value = "";
			String noteName = "Process Note";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null) {
				value = noteMap.get(bill).get(noteName);
			}
			if (appendCFNote) {
				String cfNum = bill.getCrossfiledBillNum();
				if (cfNum != null && cfNum.length() > 2) {
					Bill cfBill = ont.getBill(bill.getState(), cfNum,
							bill.getSession());
					if (noteMap.containsKey(cfBill)
							&& noteMap.get(cfBill).get(noteName) != null) {
						if (Reports
								.convertHTMLListToText(
										noteMap.get(cfBill).get(noteName))
								.trim().length() > 2) {
							value += "CF Note:<br>"
									+ noteMap.get(cfBill).get(noteName);
						}
					}
				}
			}
			if (label != null) {
				label.setReadOnly(false);
				label.setValue(value);
				label.setReadOnly(true);
			}

		}
		// The client note column is named from Driver.internalNoteHeader, but its text is looked
		// up under the current client's name followed by " Note". It is skipped when no single
		// client is set.
		property = item.getItemProperty(Driver.internalNoteHeader + " Note");
		if (property != null && client != null) {
			label = (Label) property.getValue();
			value = "";
			String noteName = client.getName() + " Note";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null) {
				value = noteMap.get(bill).get(noteName);
			}
			if (appendCFNote) {
				String cfNum = bill.getCrossfiledBillNum();
				if (cfNum != null && cfNum.length() > 2) {
					Bill cfBill = ont.getBill(bill.getState(), cfNum,
							bill.getSession());
					if (noteMap.containsKey(cfBill)
							&& noteMap.get(cfBill).get(noteName) != null) {
						if (Reports
								.convertHTMLListToText(
										noteMap.get(cfBill).get(noteName))
								.trim().length() > 2) {
							value += "CF Note:<br>"
									+ noteMap.get(cfBill).get(noteName);
						}
					}
				}
			}

			if (label != null) {
				label.setReadOnly(false);
				label.setValue(value);
				label.setReadOnly(true);
			}
		}

		property = item.getItemProperty("Bill Analysis");
		if (property != null && property.getValue() instanceof Label) {
			label = (Label) property.getValue();
			value = "";
			String noteName = "Bill Analysis";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null) {
				value = noteMap.get(bill).get(noteName);
			}
			// An amendment analysis longer than 0 characters is appended under its own heading
			// after the bill analysis in the same cell.
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get("Amendment Analysis") != null
					&& noteMap.get(bill).get("Amendment Analysis").length() > 0) {
				value += "\n\nAmendment Analysis:<br>"
						+ noteMap.get(bill).get("Amendment Analysis");
			} else {
				System.out.println("not found in map " + bill.getBillNum()
						+ "\t" + "Amendment Analysis");
				
			}
			if (label != null) {
				label.setReadOnly(false);
				label.setValue(value);
				label.setReadOnly(true);
			}
		}
		property = item.getItemProperty("Amendment Analysis");
		if (property != null) {
			label = (Label) property.getValue();
			value = "";
			String noteName = "Amendment Analysis";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null) {
				value = noteMap.get(bill).get(noteName);
			}
			if (label != null) {
				label.setReadOnly(false);
				label.setValue(value);
				label.setReadOnly(true);
			}
		}

		property = item.getItemProperty("Position Summary");
		if (property != null) {
			label = (Label) property.getValue();
			value = "";
			String noteName = "Position Summary";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null) {
				value = noteMap.get(bill).get(noteName);
			}
			if (label != null) {
				label.setReadOnly(false);
				label.setValue(value);
				label.setReadOnly(true);
			}
		}

		property = item.getItemProperty("History Note");
		if (property != null) {
			label = (Label) property.getValue();
			value = "";
			String noteName = "History Note";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null) {
				value = noteMap.get(bill).get(noteName);
			}
			if (label != null) {
				label.setReadOnly(false);
				label.setValue(value);
				label.setReadOnly(true);
			}
		}
		// Timing output, then the application header is refreshed so it reflects the changed note
		// data.
		long end = System.currentTimeMillis();
		System.out.println("done update in:" + (end - start));
		((AppWindow) Driver.getInstance().getAppWindow()).refreshHeader();
		end = System.currentTimeMillis();
		System.out.println("2nd done update in:" + (end - start));

	}

	/**
	 * Poll callback: puts the interval back to 0, then applies at most one pending update request
	 * and clears the request whether or not a bill was named.
	 */
	public void refresh(Refresher source) {
		refresher.setRefreshInterval(0);
		System.out.println("checking for refresh");
		if (refreshNeeded) {
			refreshNeeded = false;
			if (refreshSelectBill != null) {
				update(refreshSelectBill);
			}
			refreshSelectBill = null;
		}
	}

	/**
	 * Rebuilds the HTML of one row's notes cell from a fresh per-bill note map. It returns quietly
	 * for a null bill or a bill with no row. The cell must be the VerticalLayout built in
	 * updateBillsTable, whose first component is the RichTextArea.
	 */
	public void updateBillNotesInTable(Bill bill) {
		System.out.println("updating table");
		refresher.setRefreshInterval(-1);
		resetFilters = false;

		long start = System.currentTimeMillis();

		HashMap<String, String> billNoteMap = ont.getFieldValueMapForBill(bill);
		if (Driver.testMode) {
			System.out.println("bill note map:" + billNoteMap);
		}
		HashMap<Bill, HashMap<String, String>> noteMap = new HashMap<Bill, HashMap<String, String>>();
		noteMap.put(bill, billNoteMap);
		if (bill == null) {
			return;
		}
		// The Bill itself is the row id, so this finds the row only if an equal Bill was added.
		Item item = billsTable.getItem(bill); // bill is the item id (see
												// addItem in updateBillsTable)
		if (item == null) {
			return;
		}
		Property property = item.getItemProperty("Bill Analysis");
		String value = "";
		String noteName = "";
		if (property != null) {
			// Casts rely on the row layout from updateBillsTable: a VerticalLayout whose component
			// 0 is the RichTextArea. The area is blanked first, read-only is lifted just for the
			// write and then restored.
			VerticalLayout vLayout = (VerticalLayout) property.getValue();
			vLayout.setImmediate(true);
			RichTextArea rta = (RichTextArea) vLayout.getComponent(0);
			rta.setImmediate(true);
			value = "";
			rta.setReadOnly(false);
			rta.setValue(value);
			System.out.println("update note vaue to:" + value);
			rta.setSizeFull();
			rta.setReadOnly(true);
			noteName = "Bill Note";
			// Sections are concatenated in a fixed order, each only when cleanText leaves
			// non-empty text. Example: Bill Note "<p>A</p>" followed later by Process Note "B"
			// gives "Bill Note:<br>A<br><br>Process Note:<br>B". One group name labels the first
			// section "PPP Note" instead.
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				if (Driver.groupName.equals("PPP")) {
					value += "PPP Note:<br>"
							+ cleanText(noteMap.get(bill).get(noteName));
				} else {
					value += "Bill Note:<br>"
							+ cleanText(noteMap.get(bill).get(noteName));
				}
			}

			ArrayList<String> miscNotes = new ArrayList<String>();
			if (Driver.groupName.equals("Bianco")) {
				miscNotes.add("House Committee Report Blurb");
				miscNotes.add("Senate Committee Report Blurb");
				miscNotes.add("Amendment Blurb");
			}
			if (Driver.groupName.equals("NF")) {
				miscNotes.add("Position Explanation");
			}
			// Unlike the row builder, this list adds "Internal Note" when the clients tab is
			// hidden.
			if (!Driver.showClientsTab) {
				miscNotes.add("Internal Note");
			}
			for (String miscNote : miscNotes) {
				noteName = miscNote;
				if (noteMap.containsKey(bill)
						&& noteMap.get(bill).get(noteName) != null
						&& cleanText(noteMap.get(bill).get(noteName))
								.length() > 0) {
					value += "<br><br>" + noteName + ":<br>"
							+ cleanText(noteMap.get(bill).get(noteName));
				}
			}

			// Client notes: one section for the single client, labelled with
			// Driver.internalNoteHeader when the clients tab is hidden. In multi-client mode there
			// is one section per picked client, in name order, and clients the ontology does not
			// list as interested in the bill are skipped.
			if (client != null) {
				noteName = client.getName() + " Note";
				if (noteMap.containsKey(bill)
						&& noteMap.get(bill).get(noteName) != null
						&& cleanText(noteMap.get(bill).get(noteName))
								.length() > 0) {
					if (Driver.showClientsTab) {
						value += "<br><br>" + noteName + ":<br>"
								+ cleanText(noteMap.get(bill).get(noteName));
					} else {
						value += "<br><br>" + Driver.internalNoteHeader
								+ " Note" + ":<br>"
								+ cleanText(noteMap.get(bill).get(noteName));
					}
				}
			} else {
				if (multiClientMode) {
					ArrayList<String> selClientNames = multiClientsCB
							.getSelectedItems();
					Collections.sort(selClientNames);
					for (String clientName : selClientNames) {
						Client client = ont.getClient(user, clientName);
						if (!ont.hasInterestedClient(bill, client)) {
							continue;
						}

						noteName = client.getName() + " Note";
						if (noteMap.containsKey(bill)
								&& noteMap.get(bill).get(noteName) != null
								&& cleanText(noteMap.get(bill).get(noteName))
										.length() > 0) {
							value += "<br><br>"
									+ noteName
									+ ":<br>"
									+ cleanText(noteMap.get(bill).get(
											noteName));
						}
					}
				}
			}

			noteName = "Newsletter Note";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				value += "<br><br>" + noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName));
			}

			noteName = "Process Note";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				value += "<br><br>" + noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName));
			}

			noteName = "Bill Analysis";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				value += "<br><br>" + noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName));
			}

			noteName = "Amendment Analysis";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				value += "<br><br>" + noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName));
			} else {
				System.out.println("not found in map " + bill.getBillNum()
						+ "\t" + noteName);
			}

			noteName = "Position Summary";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				value += "<br><br>" + noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName));
			}

			noteName = "History Note";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				value += "<br><br>" + noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName));
			}

			if (rta != null) {
				rta.setReadOnly(false);
				rta.setValue(value);
				System.out.println("update note vaue to:" + value);
				rta.setSizeFull();
				rta.setReadOnly(true);
			}

		} else {
			System.out.println("property not found");
		}
		long end = System.currentTimeMillis();
		System.out.println("done update in:" + (end - start));
		// One group name skips the header refresh after a note rebuild.
		if (!Driver.groupName.equals("PPP")) {
			((AppWindow) Driver.getInstance().getAppWindow()).refreshHeader();
		}
		end = System.currentTimeMillis();
		System.out.println("2nd done update in:" + (end - start));

	}

	/**
	 * Returns "" for null. Otherwise the text is sanitised and trimmed, then empty paragraphs,
	 * newlines, <br> and <br /> are peeled off the end, and <p> and <br> off the start. Example:
	 * "<p>Hi</p>\n<p>&nbsp;</p>" becomes "Hi".
	 */
	public static String cleanText(String dirtyText) {
		String cleaned = dirtyText;
		if (cleaned == null) {
			return "";
		}
		// Sanitise and trim before peeling. Each loop below removes one matching piece per pass
		// and re-trims, so repeated endings such as "<br><br>" are removed fully.
		cleaned = HTMLSanitiser.stripInvalidMarkup(cleaned, false).trim();
		// Replaces this exact entity sequence with a plain apostrophe before any tags are peeled.
		cleaned = cleaned.replace("&sbquo;&Auml;&ocirc;", "'");
		while (cleaned.endsWith("\n")) {
			int index = cleaned.lastIndexOf("\n");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 5a:" + cleaned);
		}
		while (cleaned.endsWith("\n<p>&nbsp;</p>")) {
			int index = cleaned.lastIndexOf("\n<p>&nbsp;</p>");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 7:" + cleaned);
		}
		while (cleaned.endsWith("<p>&nbsp;</p>")) {
			int index = cleaned.lastIndexOf("<p>&nbsp;</p>");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 8:" + cleaned);
		}
		while (cleaned.endsWith("<p>&nbsp;</p>\n")) {
			int index = cleaned.lastIndexOf("<p>&nbsp;</p>\n");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 9:" + cleaned);
		}

		// Only leading "<p>" tags are dropped; paragraph tags inside the text stay as they are.
		while (cleaned.startsWith("<p>")) {
			int index = cleaned.indexOf("<p>");
			cleaned = cleaned.substring(index + "<p>".length()).trim();
			System.out.println("cleaning 1:" + cleaned);
		}
		while (cleaned.endsWith("\n")) {
			int index = cleaned.lastIndexOf("\n");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 5b:" + cleaned);
		}
		while (cleaned.endsWith("</p>")) {
			int index = cleaned.lastIndexOf("</p>");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 2:" + cleaned);
		}
		while (cleaned.endsWith("<p>")) {
			int index = cleaned.lastIndexOf("<p>");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 11:" + cleaned);
		}
		while (cleaned.endsWith("<p> </p>")) {
			int index = cleaned.lastIndexOf("<p> </p>");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 11:" + cleaned);
		}
		// This loop does not re-trim, so whitespace after a leading "<br>" is kept.
		while (cleaned.startsWith("<br>")) {
			int index = cleaned.indexOf("<br>");
			cleaned = cleaned.substring(index + "<br>".length());
			System.out.println("cleaning 3:" + cleaned);
		}
		// The trailing "</p>", "\n" and break passes run again below because removing one kind of
		// ending can expose another. For example, "A<br></p>" loses "</p>" first and then "<br>",
		// which leaves "A".
		while (cleaned.endsWith("<br>")) {
			int index = cleaned.lastIndexOf("<br>");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 4:" + cleaned);
		}
		while (cleaned.endsWith("\n")) {
			int index = cleaned.lastIndexOf("\n");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 5:" + cleaned);
		}
		while (cleaned.endsWith("</p>")) {
			int index = cleaned.lastIndexOf("</p>");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 5:" + cleaned);
		}
		while (cleaned.endsWith("<p>&nbsp;")) {
			int index = cleaned.lastIndexOf("<p>&nbsp;");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 6:" + cleaned);
		}
		while (cleaned.endsWith("<br />")) {
			int index = cleaned.lastIndexOf("<br />");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 10:" + cleaned);
		}
		while (cleaned.endsWith("\n")) {
			int index = cleaned.lastIndexOf("\n");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 5:" + cleaned);
		}
		while (cleaned.endsWith("</p>")) {
			int index = cleaned.lastIndexOf("</p>");
			cleaned = cleaned.substring(0, index).trim();
			System.out.println("cleaning 5c:" + cleaned);
		}

		// Logs the before and after text only when cleaning changed something.
		if (!dirtyText.equals(cleaned)) {
			System.out.println("changed text:" + "\n\n" + "dirty:|" + dirtyText
					+ "|" + "\n\n" + "clean:|" + cleaned + "|");
		}

		return cleaned;
	}

	/**
	 * The bill must already have an entry in noteMap; its inner map is changed in place and stored
	 * again under the same key.
	 */
	public void updateNoteMap(Bill bill, String noteName, String newValue) {
		HashMap<String, String> billNotesMap = noteMap.get(bill);
		billNotesMap.put(noteName, newValue);
		noteMap.put(bill, billNotesMap);
	}

	/**
	 * Reloads every cached lookup in one step. The note cache is loaded in full only when the
	 * clients tab is hidden; otherwise it starts empty and updateBillsTable fills it per bill.
	 * positionMap always starts empty.
	 */
	public void updateMaps() {
		System.out.println("updating maps");
		long start = System.currentTimeMillis();
		assignedMap = ont.getAssignmentsMap();
		leadsMap = ont.getLeadsMap();
		clientBillsMap = ont.getClientBillsMap();
		if (!Driver.showClientsTab) {
			noteMap = ont.getFieldValueMap();
		} else {
			noteMap = new HashMap<Bill, HashMap<String, String>>();
		}
		billInCatsMap = ont.getBillCategoriesMap();
		catOptionsMap = ont.getCategoryOptionsMap();
		positionMap = new HashMap<Bill, HashMap<Client, String>>();
		long end = System.currentTimeMillis();
		System.out.println("got maps in:" + (end - start));
	}

	/**
	 * Rebuilds every row from bills (null becomes empty). Each row gets three cells: info text, a
	 * layout of edit widgets and a notes layout, and the Bill is the row id. One ontology
	 * connection opened before the loop serves the position lookups and is closed after it. The
	 * optional Boolean arguments are not read.
	 */
	protected void updateBillsTable(ArrayList<Bill> bills, Boolean... updateMaps) {
		billsField = bills;
		if (bills == null) {
			bills = new ArrayList<Bill>();
		}
		// Note and info cell height: 425px for one group name, otherwise 250px.
		if (Driver.groupName.equals("PPP")) {
			noteHeight = "425px";
		} else {
			noteHeight = "250px";
		}
		System.out.println("note height is:" + noteHeight);
		billsTable.removeAllItems();
		billsTable.refreshRowCache();

		billsTable.setCaption("");
		long start = System.currentTimeMillis();
		int index = 0;
		Account user = Driver.getInstance().getCurrentUser();
		// When the data is locked by another session, a notification names the locking user.
		boolean shouldLock = shouldLock();
		if (shouldLock) {
			Driver blockingInstance = getLockSource();
			String caption = "In Read-Only Mode.  Locked by: "
					+ blockingInstance.getCurrentUser().getFullName();
			System.out.println(caption);
			Driver.getInstance().getMainWindow().showNotification(caption);
		}
		ArrayList<Object> items = new ArrayList<Object>();
		// Group-specific ordering: one group name reorders ignoring priority, test mode and one
		// group name group crossfiled bills together, and one group name sorts by the current
		// client's priority. The caption count is taken before the crossfile grouping.
		if (Driver.groupName.equals("MHA")) {
			bills = ont.sortBillsIgnoringPriority(bills);
		}
		billsTable.setCaption(bills.size() + " Bills");
		if (Driver.testMode || Driver.groupName.equals("PPP")) {
			bills = ont.groupBillsByCF(bills);
		}
		if (Driver.groupName.equals("Dupont")) {
			if (client != null) {
				bills = ont.sortBillsByClientPriority(bills, client);
			}
		}

		RepositoryConnection connection = ont.getLocalConnection();
		for (Bill bill : bills) {
			TextArea billInfoTA = new TextArea();
			billInfoTA.setSizeFull();
			billInfoTA.setHeight(noteHeight);
			String text = "";
			// Example: priority bill "HB 12" crossfiled with "SB 40" gives "* HB 12 (SB 40)". The
			// crossfile number is shown only when it is longer than 3 characters.
			String billNum = bill.getBillBumWithWithdrawnStatus();
			if (bill.isPriority()) {
				billNum = "* " + billNum;
			}
			if (bill.getCrossfiledBillNum() != null
					&& bill.getCrossfiledBillNum().length() > 3) {
				billNum += " (" + bill.getCrossfiledBillNum() + ")";
			}
			text = text + billNum + "\n";
			String title = bill.getTitle() + "\n";
			String synopsis = bill.getSynopsis(100) + "\n";
			title = title + "\n" + bill.getPrimarySponsorsList() + "\n";
			text = text + title + "\n";
			// The full synopsis goes in the tooltip; the cell text holds the number, title,
			// sponsors and status.
			billInfoTA.setDescription(bill.getSynopsis(false));
			String status = "";
			String houseHearing = null;
			String senateHearing = null;
			// Status line for bills that are not prefiled and have actions. When the current and
			// previous statuses switch between "Majority" and "Minority", the previous status is
			// listed too, so both reports appear.
			if (!bill.isPrefile() && bill.getActions().size() > 0) {
				text = text
						+ bill.getCurrentStatus().getDescription()
						+ " ("
						+ NHOntologyClientInterface.getDateText(bill
								.getCurrentStatus().getLegislativeDate()) + ")"
						+ "\n";
				if ((bill.getCurrentStatus().getDescription().contains("Majority") && bill
						.getPreviousStatus().getDescription()
						.contains("Minority"))
						|| (bill.getCurrentStatus().getDescription()
								.contains("Minority") && bill
								.getPreviousStatus().getDescription()
								.contains("Majority"))) {
					text = text
							+ bill.getPreviousStatus().getDescription()
							+ " ("
							+ NHOntologyClientInterface
									.getDateText(bill.getPreviousStatus()
											.getLegislativeDate()) + ")" + "\n";
				}
			}
			billInfoTA.setValue(text);
			billInfoTA.setReadOnly(true);
			items.add(billInfoTA); // bill text

			VerticalLayout fieldsPanel = new VerticalLayout();
			fieldsPanel.setSpacing(true);
			LinkLabel linkLabel = new LinkLabel(bill);

			fieldsPanel.addComponent(linkLabel);
			ArrayList<String> selections = new ArrayList<String>();
			ArrayList<String> options = new ArrayList<String>();
			// Created empty before the client box so that box's listener can refresh it. Its
			// options are filled further down.
			final MultiSelectComboBox billCategoriesCB = new MultiSelectComboBox(
					options, "Categories", selections);
			billCategoriesCB.setKeepBlank(false);

			// Per-row client box, shown with the clients tab or for the "admin" user. Options are
			// client abbreviations, and an abbreviation is pre-selected when clientBillsMap lists
			// this bill for that client.
			if (Driver.showClientsTab || Driver.getInstance().getCurrentUser().getUsername().equals("admin")) {
				options = new ArrayList<String>();
				selections = new ArrayList<String>();
				ArrayList<Client> clientOptions = ont.getClients(user);
				selections = new ArrayList<String>();
				options = new ArrayList<String>();
				for (Client client : clientOptions) {
					options.add(client.getAbbrev());
					ArrayList<String> clientBills = clientBillsMap.get(client
							.getName());
					if (clientBills == null) {
						clientBills = new ArrayList<String>();
					}
					if (clientBills.contains(bill.getBillNum())) {
						selections.add(client.getAbbrev());
					}
				}

				final MultiSelectComboBox clientsCB = new MultiSelectComboBox(
						options, " Clients", selections);
				clientsCB.setKeepBlank(false);
				clientsCB.setWidth("95%");
				clientsCB.setImmediate(true);
				// Compares each client's cached interest with the box. It removes or adds the bill
				// in the ontology, mirrors the change in clientBillsMap and logs an "interestedIn"
				// change. It then reloads the category options and refills this row's category
				// box, since the categories offered depend on the bill's clients.
				clientsCB.addListener(new ValueChangeListener() {
					public void valueChange(ValueChangeEvent event) {
						clientsCB.setKeepBlank(false);
						ArrayList<String> selectedClients = clientsCB
								.getSelectedItems();
						ArrayList<String> newSelections = new ArrayList<String>();
						for (Client client : clients) {
							System.out.println("debug info:");
							System.out.println(client);
							System.out.println(clientBillsMap);
							boolean alreadyInterested = false;
							if (clientBillsMap.get(client.getName())!=null) {
								alreadyInterested = clientBillsMap.get(
										client.getName()).contains(
										bill.getBillNum());
							}
							if (alreadyInterested
									&& !selectedClients.contains(client
											.getAbbrev())) {
								ont.removeBillFromClient(bill, client);

								ArrayList<String> list = clientBillsMap
										.get(client.getName());
								list.remove(bill.getBillNum());
								clientBillsMap.put(client.getName(), list);
								ont.addValueChange(client.getClientResource(),
										"interestedIn", false, "true",
										"false", Driver.getInstance()
												.getCurrentUser(),
										"Remove Bill " + bill.getBillNum()
												+ " from Client '"
												+ client.getAbbrev() + "'",
										false, false);
							}
							if (!alreadyInterested
									&& selectedClients.contains(client
											.getAbbrev())) {
								ont.addBillToClient(bill, client);

								ArrayList<String> list = clientBillsMap
										.get(client.getName());
								if (list == null) {
									list = new ArrayList<String>();
								}
								list.add(bill.getBillNum());
								clientBillsMap.put(client.getName(), list);
								ont.addValueChange(client.getClientResource(),
										"interestedIn", false, "false",
										"true", Driver.getInstance()
												.getCurrentUser(),
										"Add Bill " + bill.getBillNum()
												+ " to Client '"
												+ client.getAbbrev() + "'",
										false, false);
							}
						}

						clientsCB.setKeepBlank(false);
						catOptionsMap = ont.getCategoryOptionsMap();
						
						updateCatCB(billCategoriesCB, bill);
					}
				});
				fieldsPanel.addComponent(clientsCB);
			}
			// Categories offered for this bill come from the cache. In multi-client mode they are
			// replaced by the union of the picked clients' categories.
			ArrayList<Category> catOptions = catOptionsMap.get(bill
					.getBillNum());
			if (catOptions == null) {
				catOptions = new ArrayList<Category>();
			}
			
			if (multiClientMode) {
				catOptions.clear();
				ArrayList<String> selClients = multiClientsCB
						.getSelectedItems();
				for (String clientName : selClients) {
					Client client = ont.getClient(user, clientName);
					ArrayList<Category> clientCats = ont
							.getClientCategories(user, client);
					for (Category clientCat : clientCats) {
						if (!catOptions.contains(clientCat)) {
							catOptions.add(clientCat);
						}
					}
				}
			}
			Collections.sort(catOptions);
			// Pre-selects the offered categories that the cache lists for this bill. Filed
			// categories that are not offered are not shown.
			ArrayList<String> billCats = billInCatsMap.get(bill.getBillNum());
			if (billCats == null) {
				billCats = new ArrayList<String>();
			}
			System.out.println(bill.getBillNum()
					+ " categories");
			options = new ArrayList<String>();
			selections = new ArrayList<String>();
			for (Category cat : catOptions) {
				options.add(cat.getName());
				if (billCats.contains(cat.getName())) {
					selections.add(cat.getName());
				}

			}
			
			billCategoriesCB.setOptions(options);
			billCategoriesCB.setSelectedItems(selections);
			billCategoriesCB.setWidth("95%");
			billCategoriesCB.setImmediate(true);
			// Syncs the box's selection into the ontology, mirrors it in billInCatsMap and logs
			// each change. For most groups the listener detaches itself while it works so its own
			// changes do not re-enter it, and re-attaches at the end.
			billCategoriesCB.addListener(new ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {
					if (!Driver.groupName.equals("MHA")) {
						billCategoriesCB.removeListener(this);
					}
					ArrayList<String> selectedCategories = billCategoriesCB
							.getSelectedItems();
					if (selectedCategories == null) {
						selectedCategories = new ArrayList<String>();
					}
					ArrayList<Category> billCatOptions = catOptionsMap.get(bill
							.getBillNum());
					if (billCatOptions == null) {
						billCatOptions = new ArrayList<Category>();
					}
					Collections.sort(billCatOptions);
					ArrayList<String> currBillCats = ont
							.getBillCategories(bill);
					if (currBillCats == null) {
						currBillCats = new ArrayList<String>();
					}
					currBillCats = NHOntologyClientInterface
							.removeDuplicates(currBillCats);
					String diffItem = null;
					// For one group name only one change is handled per event: the first newly
					// added category, or else the first removed one. If the box and the ontology
					// already agree, the listener re-attaches and stops.
					if (Driver.groupName.equals("MHA")) {
						for (String selItem : selectedCategories) {
							if (!currBillCats.contains(selItem)) {
								System.out.println("add new item:" + selItem);
								diffItem = selItem;
								break;
							}
						}
						if (diffItem == null) {
							for (String selItem : currBillCats) {
								if (!selectedCategories.contains(selItem)) {
									System.out.println("remove diff item:"
											+ selItem);
									diffItem = selItem;
									break;
								}
							}
						}
						if (diffItem == null) {
							billCategoriesCB.addListener(this);
							return;
						}
					}
					// Plain mode: each offered category is added or removed so the ontology
					// matches the box exactly.
					if (!Driver.groupName.equals("MHA")) {
						for (Category cat : billCatOptions) {
							boolean alreadyInCategory = currBillCats.contains(cat
									.getName());

							if (alreadyInCategory
									&& !selectedCategories.contains(cat
											.getName())) {
								ont.removeBillFromCategory(bill, cat);
								ont.addValueChange(cat.getCatResource(),
										"categorizes", false, "true",
										"false", Driver.getInstance()
												.getCurrentUser(),
										"De-Categorize " + bill.getBillNum()
												+ " from " + cat.getName(),
										false, false);
								ArrayList<String> list = billInCatsMap.get(bill
										.getBillNum());
								list.remove(cat.getName());
								currBillCats.remove(cat.getName());
								billInCatsMap.put(bill.getBillNum(), list);
							}
							if (!alreadyInCategory
									&& selectedCategories.contains(cat
											.getName())) {
								ont.addBillToCategory(bill, cat);
								ont.addValueChange(cat.getCatResource(),
										"categorizes", false, "false",
										"true", Driver.getInstance()
												.getCurrentUser(),
										"Categorize " + bill.getBillNum()
												+ " in " + cat.getName(), false,
										false);
								ArrayList<String> list = billInCatsMap.get(bill
										.getBillNum());
								if (list == null) {
									list = new ArrayList<String>();
								}
								list.add(cat.getName());
								currBillCats.add(cat.getName());
								billInCatsMap.put(bill.getBillNum(), list);
							}
						}
					} else {
						for (Category cat : billCatOptions) {
							boolean alreadyInCategory = currBillCats.contains(cat
									.getName());

							// One-change mode: a removed category or any deselected one is
							// dropped. When the changed item does not start with "Week ", every
							// other filed category whose name does not start with "Week " is
							// dropped too. Example: filed under "Health" and "Week 3", add "Tax":
							// "Health" goes, "Week 3" stays and "Tax" is added.
							if ((alreadyInCategory
									&& !cat.getName().startsWith("Week ") && !cat
									.getName().equals(diffItem))
									&& !diffItem.startsWith("Week ")
									|| (!selectedCategories.contains(cat
											.getName()) && alreadyInCategory)) {
								ont.removeBillFromCategory(bill, cat);
								ont.addValueChange(cat.getCatResource(),
										"categorizes", false, "true",
										"false", Driver.getInstance()
												.getCurrentUser(),
										"De-Categorize " + bill.getBillNum()
												+ " from " + cat.getName(),
										false, false);
								ArrayList<String> list = billInCatsMap.get(bill
										.getBillNum());
								list.remove(cat.getName());
								currBillCats.remove(cat.getName());
								billInCatsMap.put(bill.getBillNum(), list);
							}
							if (cat.getName().equals(diffItem)
									&& !alreadyInCategory) {
								ont.addBillToCategory(bill, cat);
								ont.addValueChange(cat.getCatResource(),
										"categorizes", false, "false",
										"true", Driver.getInstance()
												.getCurrentUser(),
										"Categorize " + bill.getBillNum()
												+ " in " + cat.getName(), false,
										false);
								ArrayList<String> list = billInCatsMap.get(bill
										.getBillNum());
								if (list == null) {
									list = new ArrayList<String>();
								}
								list.add(cat.getName());
								currBillCats.add(cat.getName());
								billInCatsMap.put(bill.getBillNum(), list);
							}
						}
						// Rewrites the box from the ontology's current categories with the
						// listener detached, so the selection shows the removals above without
						// firing again.
						billCategoriesCB.removeListener(this);
						ArrayList<String> cats = ont.getBillCategories(bill);
						billInCatsMap.put(bill.getBillNum(), cats);
						billCategoriesCB.setSelectedItems(cats);
						billCategoriesCB.addListener(this);
					}

					if (!Driver.groupName.equals("MHA")) {
						billCategoriesCB.addListener(this);
					}
				}
			});
			fieldsPanel.addComponent(billCategoriesCB);
			// Single-client position box. "--Remove Position--" is a sentinel entry placed ahead
			// of the sorted options. The current value comes from positionMap when the bill has an
			// entry there, otherwise from the ontology over the shared connection.
			if (client != null) {
				SortableComboBox positionCB = new SortableComboBox();
				positionCB.setCaption("Position:");
				if (client != null) {
					positionCB.setImmediate(true);
					positionCB.setWidth("90%");
					positionCB.addItem("--Remove Position--");
					for (String option : positionOptions) {
						positionCB.addItem(option);
					}
					String currPositionText = "";
					if (positionMap.get(bill)!=null) {
						currPositionText = positionMap.get(bill).get(client);
					} else {
						System.out.println("Position not found in map");
						currPositionText = ont.getClientPosition(client, bill, connection);
					}
					positionCB.setReadOnly(false);
					positionCB.setValue(currPositionText);
					System.out.println("Current Position:" + bill.getBillNum()
							+ "\t" + currPositionText);

					// The sentinel clears the stored position, logs the change and empties the
					// box; the null that this causes is ignored by the check above. Any other
					// non-empty choice is logged with the old value, stored and cached in
					// positionMap.
					positionCB.addListener(new ValueChangeListener() {
						public void valueChange(ValueChangeEvent event) {
							if (positionCB.getValue() != null) {
								
								String selPosition = positionCB.getValue()
										.toString();
								if (selPosition.equals("--Remove Position--")) {
									System.out
											.println("setting position to null...ie. clearing position data");
									ont.clearClientPosition(client,
											bill);
									ont.addValueChange(
											client.getClientResource(),
											"hasPosition", false, ont
													.getClientPosition(client,
															bill), "", Driver
													.getInstance()
													.getCurrentUser(),
											"Remove " + client.getName()
													+ " Position on "
													+ bill.getBillNum(), false,
											false);
									positionCB.setValue(null);
									HashMap<Client, String> billPosMap = positionMap
											.get(bill);
									if (billPosMap != null) {
										billPosMap.remove(client);
										positionMap.put(bill, billPosMap);
									}
								} else if (selPosition.length() > 0) {
									ont.addValueChange(
											client.getClientResource(),
											"hasPosition", false, ont
													.getClientPosition(client,
															bill),
											selPosition, Driver.getInstance()
													.getCurrentUser(), "Set "
													+ client.getName()
													+ " Position on "
													+ bill.getBillNum()
													+ " to " + selPosition,
											false, false);
									ont.setClientPosition(client, bill,
											selPosition);
									HashMap<Client, String> billPosMap = positionMap
											.get(bill);
									if (billPosMap == null) {
										billPosMap = new HashMap<Client, String>();
									}
									billPosMap.put(client, selPosition);
									positionMap.put(bill, billPosMap);
								}
							}
						}
					});
				} else {
					positionCB.setEnabled(false);
				}

				fieldsPanel.addComponent(positionCB);
			} else if (multiClientMode) {
				ArrayList<String> selClientNames = multiClientsCB
						.getSelectedItems();
				Collections.sort(selClientNames);
				for (String clientName : selClientNames) {
					Client client = ont.getClient(user, clientName);
					ArrayList<String> clientBills = clientBillsMap.get(client
							.getName());
					if (clientBills == null) {
						clientBills = new ArrayList<String>();
					}
					if (clientBills != null
							&& clientBills.contains(bill.getBillNum())) {
						SortableComboBox positionCB = new SortableComboBox();
						positionCB.setCaption(client.getAbbrev() + " Position:");
						if (client != null) {
							positionCB.setImmediate(true);
							positionCB.setWidth("90%");
							positionCB.addItem("--Remove Position--");
							for (String option : positionOptions) {
								positionCB.addItem(option);
							}
							String currPositionText = "";
							if (positionMap.get(bill)!=null) {
								currPositionText = positionMap.get(bill).get(
										client);
							} else {
								System.out.println("Position not found in map");
								currPositionText = ont.getClientPosition(
										client, bill, connection);
							}
							positionCB.setReadOnly(false);
							positionCB.setValue(currPositionText);
							System.out.println("Current Position:"
									+ bill.getBillNum() + "\t"
									+ currPositionText);

							positionCB
									.addListener(new ValueChangeListener() {
										public void valueChange(
												ValueChangeEvent event) {
											if (positionCB.getValue() != null) {
												String selPosition = positionCB
														.getValue().toString();
												if (selPosition
														.equals("--Remove Position--")) {
													System.out
															.println("setting position to null...ie. clearing position data");
													ont.clearClientPosition(
															ont.getClients(
																	Driver.getInstance()
																			.getCurrentUser())
																	.get(0),
															bill);
													ont.addValueChange(
															client.getClientResource(),
															"hasPosition",
															false,
															ont.getClientPosition(
																	client,
																	bill),
															"",
															Driver.getInstance()
																	.getCurrentUser(),
															"Remove "
																	+ client.getName()
																	+ " Position on "
																	+ bill.getBillNum(),
															false, false);
													positionCB.setValue(null);
													HashMap<Client, String> billPosMap = positionMap
															.get(bill);
													billPosMap.remove(client);
													positionMap.put(bill,
															billPosMap);
												} else if (selPosition
														.length() > 0) {
													ont.addValueChange(
															client.getClientResource(),
															"hasPosition",
															false,
															ont.getClientPosition(
																	client,
																	bill),
															selPosition,
															Driver.getInstance()
																	.getCurrentUser(),
															"Set "
																	+ client.getName()
																	+ " Position on "
																	+ bill.getBillNum()
																	+ " to "
																	+ selPosition,
															false, false);
													ont.setClientPosition(
															client, bill,
															selPosition);
													HashMap<Client, String> billPosMap = positionMap
															.get(bill);
													billPosMap.put(client,
															selPosition);
													positionMap.put(bill,
															billPosMap);
												}
											}
										}
									});
						} else {
							positionCB.setEnabled(false);
						}
						
						if (multiClientMode) {
							fieldsPanel.addComponent(positionCB);
						}
					}
				}
			}
			// Single-client priority. With the clients tab shown it reflects that client's
			// priority; otherwise it reflects the bill's own flag and is captioned just
			// "Priority".
			if (client != null) { // if single client
				final CheckBox clientPriorityCB = new CheckBox("Priority for "
						+ client.getAbbrev());
				if (!Driver.showClientsTab) {
					clientPriorityCB.setCaption("Priority");
				}
				clientPriorityCB.setImmediate(true);
				if (Driver.showClientsTab) {
					clientPriorityCB.setValue(ont.isBillPriorityForClient(
							client, bill));
				} else {
					clientPriorityCB.setValue(bill.isPriority());
				}
				clientPriorityCB.setData(bill);
				// Writes the bill's isPriority flag, logs the change, stores the client priority
				// and refreshes the bill in the all-bills list. When Driver enables it, it also
				// updates the lead alerts and repeats the priority and logging for the crossfiled
				// bill in the same session.
				clientPriorityCB.addListener(new ClickListener() {
					public void buttonClick(ClickEvent event) {
						Resource res = bill.getBillResource();
						ont.setDataPropertyValue(res, "isPriority", ""
								+ clientPriorityCB.booleanValue());
						if (clientPriorityCB.booleanValue()) {
							ont.addValueChange(client.getClientResource(),
									"hasPriorityBillNum", false, "false",
									"true", user, "Make " + bill.getBillNum()
											+ " a priority for "
											+ client.getName(), false, false);
						} else {
							ont.addValueChange(client.getClientResource(),
									"hasPriorityBillNum", false, "true",
									"false", user,
									"Remove priority from " + bill.getBillNum()
											+ " for " + client.getName(), false,
									false);
						}
						if (!Driver.showClientsTab) {
							bill.setPriority(clientPriorityCB.booleanValue());
						}
						ont.setBillPriorityForClient(client, bill,
								clientPriorityCB.booleanValue());
						ont.updateBillInAllBillsList(bill);
						if (Driver.autoCreateAlertForLeadsOnPriorityBills
								&& clientPriorityCB.booleanValue()) {
							ont.updateBillAlertToReflectPriority(bill);
						}

						if (Driver.transferPriortyToCrossfile) {
							String cf = bill.getCrossfiledBillNum();
							if (cf != null && cf.length() > 1) {
								Bill cfBill = ont.getBill(bill.getState(), cf,
										bill.getSession());
								ont.setBillPriorityForClient(client, cfBill,
										clientPriorityCB.booleanValue());
								if (clientPriorityCB.booleanValue()) {
									ont.addValueChange(
											client.getClientResource(),
											"hasPriorityBillNum", false,
											"false", "true", user,
											"Make crossfile "
													+ cfBill.getBillNum()
													+ " a priority for "
													+ client.getName(), false,
											false);
								} else {
									ont.addValueChange(
											client.getClientResource(),
											"hasPriorityBillNum", false,
											"true", "false", user,
											"Remove priority from crossfile "
													+ cfBill.getBillNum()
													+ " for " + client.getName(),
											false, false);
								}
								if (Driver.autoCreateAlertForLeadsOnPriorityBills
										&& clientPriorityCB.booleanValue()) {
									ont.updateBillAlertToReflectPriority(cfBill);
								}
								ont.setBillPriorityForClient(client, cfBill,
										clientPriorityCB.booleanValue());
								ont.updateBillInAllBillsList(cfBill);
							}
						}

					}
				});
				// For these eight group names a priority level box replaces the checkbox; the
				// checkbox built above is then not added. Clearing the box removes the client's
				// priority, and any other choice stores that option's text.
				if (Driver.groupName.equals("Dupont")
						|| Driver.groupName.equals("SPCG")
						|| Driver.groupName.equals("Judiciary")
						|| Driver.groupName.equals("NHMS")
						|| Driver.groupName.equals("DM")
						|| Driver.groupName.equals("BernShur")
						|| Driver.groupName.equals("DB")
						|| Driver.groupName.equals("RYP")) {
					final SortableComboBox priorityCB = new SortableComboBox();
					priorityCB.setCaption(client.getAbbrev() + " Priority");
					priorityCB.setWidth("90%");
					for (String option : ont.getPriorityOptions()) {
						priorityCB.addItem(option);
					}
					priorityCB.setValue(ont.getClientPriorityForBill(client,
							bill));
					priorityCB.setImmediate(true);
					priorityCB.addListener(new ValueChangeListener() {
						public void valueChange(ValueChangeEvent event) {
							System.out.println(priorityCB.getValue());
							if (priorityCB.getValue() == null) {
								ont.removeClientPriority(client, bill);
								return;
							}
							ont.setClientPriorityForBill(client, bill,
									priorityCB.getValue().toString());

						}
					});
					fieldsPanel.addComponent(priorityCB);
				} else {
					fieldsPanel.addComponent(clientPriorityCB);
				}
			} else if (multiClientMode) {
				// Multi-client mode: one priority checkbox per picked client following this bill,
				// with the same write and crossfile steps as the single-client box.
				ArrayList<String> selClientNames = multiClientsCB
						.getSelectedItems();
				Collections.sort(selClientNames);
				for (String clientName : selClientNames) {
					Client client = ont.getClient(user, clientName);
					ArrayList<String> clientBills = clientBillsMap.get(client
							.getName());
					if (clientBills == null) {
						clientBills = new ArrayList<String>();
					}
					if (clientBills != null
							&& clientBills.contains(bill.getBillNum())) {
						final CheckBox clientPriorityCB = new CheckBox(
								"Priority for " + client.getAbbrev());
						clientPriorityCB.setImmediate(true);
						clientPriorityCB.setValue(ont.isBillPriorityForClient(
								client, bill));
						clientPriorityCB.setData(bill);
						clientPriorityCB.addListener(new ClickListener() {
							public void buttonClick(ClickEvent event) {
								Resource res = bill.getBillResource();
								ont.setDataPropertyValue(res,
										"isPriority",
										""
												+ clientPriorityCB
														.booleanValue());
								if (clientPriorityCB.booleanValue()) {
									ont.addValueChange(
											client.getClientResource(),
											"hasPriorityBillNum", false,
											"false", "true", user,
											"Make " + bill.getBillNum()
													+ " a priority for "
													+ client.getName(), false,
											false);
								} else {
									ont.addValueChange(
											client.getClientResource(),
											"hasPriorityBillNum", false,
											"true", "false", user,
											"Remove priority from "
													+ bill.getBillNum()
													+ " for " + client.getName(),
											false, false);
								}
								ont.setBillPriorityForClient(client, bill,
										clientPriorityCB.booleanValue());
								ont.updateBillInAllBillsList(bill);
								if (Driver.autoCreateAlertForLeadsOnPriorityBills
										&& clientPriorityCB.booleanValue()) {
									ont.updateBillAlertToReflectPriority(bill);
								}

								if (Driver.transferPriortyToCrossfile) {
									String cf = bill.getCrossfiledBillNum();
									if (cf != null && cf.length() > 1) {
										Bill cfBill = ont.getBill(
												bill.getState(), cf,
												bill.getSession());
										ont.setBillPriorityForClient(client,
												cfBill, clientPriorityCB
														.booleanValue());
										if (clientPriorityCB.booleanValue()) {
											ont.addValueChange(
													client.getClientResource(),
													"hasPriorityBillNum",
													false,
													"false",
													"true",
													user,
													"Make crossfile "
															+ cfBill.getBillNum()
															+ " a priority for "
															+ client.getName(),
													false, false);
										} else {
											ont.addValueChange(
													client.getClientResource(),
													"hasPriorityBillNum",
													false,
													"true",
													"false",
													user,
													"Remove priority from crossfile "
															+ cfBill.getBillNum()
															+ " for "
															+ client.getName(),
													false, false);
										}
										if (Driver.autoCreateAlertForLeadsOnPriorityBills
												&& clientPriorityCB
														.booleanValue()) {
											ont.updateBillAlertToReflectPriority(cfBill);
										}
										ont.setBillPriorityForClient(client,
												cfBill, clientPriorityCB
														.booleanValue());
										ont.updateBillInAllBillsList(cfBill);
									}
								}
							}

						});

						if (multiClientMode) {
							fieldsPanel.addComponent(clientPriorityCB);
						}
					}
				}
			}

			// Files uploaded for this bill become link buttons. A click resolves
			// Driver.dbDirectory plus "/" plus the document's stored path and opens the file as a
			// download in the main window.
			ArrayList<Document> uploadedBillFiles = ont.getBillFiles(user,
					bill, false);
			if (uploadedBillFiles.size() > 0) {
				System.out.println("user files:\t" + bill.getBillNum() + "\t"
						+ uploadedBillFiles.size());
			}

			for (Document file : uploadedBillFiles) {
				Button downloadButton = new Button(file.getName());
				downloadButton.setStyleName(Button.STYLE_LINK);
				downloadButton.setData(file);
				downloadButton.addListener(new ClickListener() {
					public void buttonClick(ClickEvent event) {
						Button button = event.getButton();
						Document d = (Document) button.getData();
						String path = Driver.dbDirectory + "/" + d.getPath();
						System.out.println("download " + path);
						FileDownloadResource fdr = new FileDownloadResource(
								new File(path), getApplication());
						Driver.getInstance().getMainWindow().open(fdr);
					}
				});
				fieldsPanel.addComponent(downloadButton);
			}

			items.add(fieldsPanel);
			selections = new ArrayList<String>();
			options = new ArrayList<String>();
			selections = new ArrayList<String>();
			options = new ArrayList<String>();
			// assigned entries are prefixed with \u0011, lead entries with \u0012
			options.add("Assigned:");
			ArrayList<Account> assignedToList = assignedMap.get(bill
					.getBillNum());
			if (assignedToList == null) {
				assignedToList = new ArrayList<Account>();
			}
			for (Account acct : accounts) {
				System.out.println(acct.getFullName());
				options.add('\u0011' + acct.getFullName());
				if (assignedToList.contains(acct)) {
					System.out.println("is assigned:\t" + bill.getBillNum()
							+ "\t" + acct.getFullName());
					selections.add('\u0011' + acct.getFullName());
				}
			}
			options.add("Lead:");
			ArrayList<Account> leadsList = leadsMap.get(bill.getBillNum());
			if (leadsList == null) {
				leadsList = new ArrayList<Account>();
			}
			for (Account acct : accounts) {
				System.out.println(acct.getFullName());
				options.add('\u0012' + acct.getFullName());
				if (leadsList.contains(acct)) {
					System.out.println("is lead:\t" + bill.getBillNum() + "\t"
							+ acct.getFullName());
					selections.add('\u0012' + acct.getFullName());
				}
			}

			MultiSelectComboBox advocatesCB = new MultiSelectComboBox(options,
					" Roles:", selections);
			advocatesCB.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
			advocatesCB.setWidth("90%");
			advocatesCB.setImmediate(true);

			String groupName = Driver.groupName;
			MultiSelectComboBox leadAssignmentCB = new MultiSelectComboBox(
					options, " Roles:", selections);
			leadAssignmentCB.setWidth("90%");
			leadAssignmentCB.setImmediate(true);
			leadAssignmentCB.addListener(new ValueChangeListener() {
				public void valueChange(ValueChangeEvent event) {
					ArrayList<String> selectedAdvocates = leadAssignmentCB
							.getSelectedItems();
					ArrayList<Account> allAdvocates = ont
							.getPeerAccounts(Driver.getInstance()
									.getCurrentUser());
					for (Account acct : allAdvocates) {
						boolean alreadyAssigned = ont
								.isBillAssignedToAccount(bill, acct);
						boolean alreadyLead = ont.isLeadOnBill(bill, acct);
						if (alreadyLead && !alreadyAssigned) {
							ont.assignAccountToBill(acct, bill);
							alreadyAssigned = true;
						}
						if (alreadyAssigned
								&& !selectedAdvocates.contains('\u0011'
										+ acct.getFullName())) {
							ont.removeAccountAssignmentFromBill(acct, bill);
							if (alreadyLead) {
								ont.removeLeadOnBill(acct, bill);
							}
							ont.addValueChange(bill.getBillResource(),
									"assignedTo", false, "true",
									"false", Driver.getInstance()
											.getCurrentUser(), "Remove "
											+ acct.getFullName() + " from "
											+ bill.getBillNum(), false, false);
						}
						if (!alreadyAssigned
								&& selectedAdvocates
										.contains('\u0011'
												+ acct.getFullName())) {
							ont.assignAccountToBill(acct, bill);
							ont.addValueChange(bill.getBillResource(),
									"assignedTo", false, "false",
									"true", Driver.getInstance()
											.getCurrentUser(), "Add "
											+ acct.getFullName() + " to "
											+ bill.getBillNum(), false, false);
						}
						if (alreadyLead
								&& !selectedAdvocates.contains('\u0012'
										+ acct.getFullName())) {
							ont.removeLeadOnBill(acct, bill);
							ont.addValueChange(bill.getBillResource(),
									"isLeadOn", false, "true", "false",
									Driver.getInstance().getCurrentUser(),
									"Remove " + acct.getFullName()
											+ " as lead from "
											+ bill.getBillNum(), false, false);
						}
						if (!alreadyLead
								&& selectedAdvocates.contains('\u0012'
										+ acct.getFullName())) {
							ont.assignLeadOnBill(acct, bill);
							if (!alreadyAssigned) {
								ont.assignAccountToBill(acct, bill);
							}
							ont.addValueChange(bill.getBillResource(),
									"assignedTo", false, "false",
									"true", Driver.getInstance()
											.getCurrentUser(), "Add "
											+ acct.getFullName()
											+ " as lead for "
											+ bill.getBillNum(), false, false);
						}
					}
					ArrayList<String> newSelections = new ArrayList<String>();
					ArrayList<String> newOptions = new ArrayList<String>();
					newOptions.add("Assigned:");
					for (Account acct : allAdvocates) {
						System.out.println(acct.getFullName());
						newOptions.add('\u0011'
								+ acct.getFullName());
						if (ont.isBillAssignedToAccount(bill, acct)) {
							System.out.println("is assigned:\t"
									+ bill.getBillNum() + "\t"
									+ acct.getFullName());
							newSelections.add('\u0011'
									+ acct.getFullName());
						}
					}
					newOptions.add("Lead:");
					for (Account acct : allAdvocates) {
						System.out.println(acct.getFullName());
						newOptions.add('\u0012' + acct.getFullName());
						if (ont.isLeadOnBill(bill, acct)) {
							System.out.println("is lead:\t"
									+ bill.getBillNum() + "\t"
									+ acct.getFullName());
							newSelections.add('\u0012'
									+ acct.getFullName());
						}
					}
					// Refills the box from direct ontology queries with the listener detached, so
					// setting options and selections does not re-run this handler.
					leadAssignmentCB.removeListener(this);
					leadAssignmentCB.setOptions(newOptions);
					leadAssignmentCB.setSelectedItems(newSelections);
					leadAssignmentCB.addListener(this);

				}
			});
			fieldsPanel.addComponent(leadAssignmentCB);
			// Per-bill misc checkbox, shown only when Driver.miscCheckBoxMeaning is set. A click
			// stores the flag, logs the old value as its negation, updates the Bill object and
			// refreshes it in the all-bills list.
			if (Driver.miscCheckBoxMeaning != null) {
				SortableCheckBox miscInfoCB = new SortableCheckBox();
				miscInfoCB.setCaption(Driver.miscCheckBoxMeaningAbbrev);
				miscInfoCB.setImmediate(true);
				miscInfoCB.setData(bill);
				miscInfoCB.setValue(bill.isMiscBooleanValue());
				miscInfoCB.addListener(new ClickListener() {
					public void buttonClick(ClickEvent event) {
						Bill bill = (Bill) miscInfoCB.getData();
						if (miscInfoCB.getValue() != null && bill != null) {
							ont.setDataPropertyValue(bill.getBillResource(),
									"hasMiscBooleanValue", miscInfoCB
											.booleanValue()
											+ "");
							ont.addValueChange(bill.getBillResource(),
									"hasMiscBooleanValue", false,
									!miscInfoCB.booleanValue() + "",
									miscInfoCB.booleanValue() + "",
									Driver.getInstance().getCurrentUser(),
									"Set " + Driver.miscCheckBoxMeaningAbbrev
											+ " for " + bill.getBillNum()
											+ " to " + miscInfoCB.booleanValue(),
									false, false);
							bill.setMiscBooleanValue(miscInfoCB.booleanValue());
							ont.updateBillInAllBillsList(bill);
						}
					}
				});
				fieldsPanel.addComponent(miscInfoCB);
			}
			long fieldStart = System.currentTimeMillis();
			RichTextArea billNotesTA = new RichTextArea();
			String noteName = "";
			// The note area's tooltip names "History Note" when chamberExtraNotes is set, else
			// "Bill Analysis" when analysisNotes is set, else nothing.
			if (Driver.analysisNotes) {
				noteName = "Bill Analysis";
			}
			if (Driver.chamberExtraNotes) {
				noteName = "History Note";
			}
			billNotesTA.setImmediate(true);
			billNotesTA.setDescription(noteName);
			billNotesTA.setValue("");

			if (noteMap == null) {
				noteMap = new HashMap<Bill, HashMap<String, String>>();
			}
			// Fills the note cache for this bill on demand, so the lookups below work even when
			// updateMaps left the cache empty.
			if (!noteMap.containsKey(bill)) {
				noteMap.put(bill, ont.getFieldValueMapForBill(bill));
			}

			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get("Bill Note") != null
					&& cleanText(noteMap.get(bill).get("Bill Note")).length() > 0) {
				if (Driver.groupName.equals("PPP")) {
					billNotesTA.setValue(billNotesTA.getValue() + "PPP Note:<br>"
							+ cleanText(noteMap.get(bill).get("Bill Note")));
				} else {
					billNotesTA.setValue(billNotesTA.getValue() + "Bill Note:<br>"
							+ cleanText(noteMap.get(bill).get("Bill Note")));
				}
			} else {
				System.out.println("not found in map " + bill.getBillNum()
						+ "\t" + "Bill Note");
			}

			ArrayList<String> miscNotes = new ArrayList<String>();
			if (Driver.groupName.equals("Bianco")) {
				miscNotes.add("House Committee Report Blurb");
				miscNotes.add("Senate Committee Report Blurb");
				miscNotes.add("Amendment Blurb");
			}
			if (Driver.groupName.equals("NF")) {
				miscNotes.add("Position Explanation");
			}

			// The group-specific sections, client notes, newsletter note and process note always
			// start with "<br><br>". The four analysis-type sections below add that break only
			// when some text already exists, so they never start with an empty break.
			for (String miscNote : miscNotes) {
				noteName = miscNote;
				if (noteMap.containsKey(bill)
						&& noteMap.get(bill).get(noteName) != null
						&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
					billNotesTA.setValue(billNotesTA.getValue() + "<br><br>"
							+ noteName + ":<br>"
							+ cleanText(noteMap.get(bill).get(noteName)));
				} else {
					System.out.println("not found in map " + bill.getBillNum()
							+ "\t" + "Committee Recommendation Note");
				}
			}

			if (multiClientMode) {
				ArrayList<String> selClientNames = multiClientsCB
						.getSelectedItems();
				for (String clientName : selClientNames) {
					ArrayList<String> clientBills = clientBillsMap
							.get(clientName);
					if (clientBills != null
							&& clientBills.contains(bill.getBillNum())) {
						noteName = clientName + " Note";
						if (noteMap.containsKey(bill)
								&& noteMap.get(bill).get(noteName) != null
								&& cleanText(noteMap.get(bill).get(noteName))
										.length() > 0) {
							billNotesTA.setValue(billNotesTA.getValue()
									+ "<br><br>" + noteName + ":<br>"
									+ cleanText(noteMap.get(bill).get(noteName)));
						}
					}
				}
			} else {
				// Single-client note: labelled with the client's name when the clients tab is
				// shown, otherwise with Driver.internalNoteHeader.
				if (client != null) { // single client mode
					noteName = client.getName() + " Note";
					if (noteMap.containsKey(bill)
							&& noteMap.get(bill).get(noteName) != null
							&& cleanText(noteMap.get(bill).get(noteName))
									.length() > 0) {
						if (Driver.showClientsTab) {
							billNotesTA.setValue(billNotesTA.getValue()
									+ "<br><br>" + noteName + ":<br>"
									+ cleanText(noteMap.get(bill).get(noteName)));
						} else {
							billNotesTA.setValue(billNotesTA.getValue()
									+ "<br><br>" + Driver.internalNoteHeader
									+ " Note" + ":<br>"
									+ cleanText(noteMap.get(bill).get(noteName)));
						}
					}
				}
			}

			noteName = "Newsletter Note";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				billNotesTA.setValue(billNotesTA.getValue() + "<br><br>"
						+ noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName)));
			} else {
				System.out.println("not found in map " + bill.getBillNum()
						+ "\t" + "Newsletter Note");
			}

			noteName = "Process Note";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				billNotesTA.setValue(billNotesTA.getValue() + "<br><br>"
						+ noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName)));
			} else {
				System.out.println("not found in map " + bill.getBillNum()
						+ "\t" + "Process Note");
			}

			noteName = "Bill Analysis";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				if (billNotesTA.getValue().toString().trim().length() > 0) {
					billNotesTA.setValue(billNotesTA.getValue() + "<br><br>");
				}
				billNotesTA.setValue(billNotesTA.getValue() + "Bill Analysis:<br>"
						+ cleanText(noteMap.get(bill).get(noteName)));
			}

			noteName = "Amendment Analysis";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				if (billNotesTA.getValue().toString().trim().length() > 0) {
					billNotesTA.setValue(billNotesTA.getValue() + "<br><br>");
				}
				billNotesTA.setValue(billNotesTA.getValue() + noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName)));
			} else {
				System.out.println("not found in map " + bill.getBillNum()
						+ "\t" + noteName);
			}

			noteName = "Position Summary";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				if (billNotesTA.getValue().toString().trim().length() > 0) {
					billNotesTA.setValue(billNotesTA.getValue() + "<br><br>");
				}
				billNotesTA.setValue(billNotesTA.getValue() + noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName)));
			} else {
				System.out.println("not found in map " + bill.getBillNum()
						+ "\t" + noteName);
			}

			noteName = "History Note";
			if (noteMap.containsKey(bill)
					&& noteMap.get(bill).get(noteName) != null
					&& cleanText(noteMap.get(bill).get(noteName)).length() > 0) {
				if (billNotesTA.getValue().toString().trim().length() > 0) {
					billNotesTA.setValue(billNotesTA.getValue() + "<br><br>");
				}
				billNotesTA.setValue(billNotesTA.getValue() + noteName + ":<br>"
						+ cleanText(noteMap.get(bill).get(noteName)));
			} else {
				System.out.println("not found in map " + bill.getBillNum()
						+ "\t" + noteName);
			}

			billNotesTA.setReadOnly(true);

			System.out.println(noteName + " note value = "
					+ billNotesTA.getValue());

			billNotesTA.setSizeFull();
			VerticalLayout billAnalysisNoteLayout = new VerticalLayout();
			billAnalysisNoteLayout.setData(bill);
			billAnalysisNoteLayout.setSizeFull();
			billAnalysisNoteLayout.setHeight(noteHeight);
			// Clicking the note cell toggles the selection of its row: the selected row is
			// deselected, otherwise its bill is selected. Either way the table's value listener
			// runs.
			billAnalysisNoteLayout.addListener(new LayoutClickListener() {
				public void layoutClick(LayoutClickEvent event) {
					System.out.println("select rta");
					Bill currItem = (Bill) billsTable.getValue();
					final Bill selBill = (Bill) billAnalysisNoteLayout.getData();
					if (currItem != null && currItem.equals(selBill)) {
						billsTable.select(null);
						billsTable.setValue(null);
					} else {
						billsTable.select(selBill);
						billsTable.setValue(selBill);
					}
				}
			});
			WebApplicationContext context = (WebApplicationContext) this
					.getApplication().getContext();
			WebBrowser wb = context.getBrowser();
			int width = wb.getScreenWidth();

			// Note width is 24% of the screen width minus 100 (60% of 40%); 1280 gives 283.2px.
			// Test mode then overrides this with full size.
			billNotesTA.setWidth((width - 100) * 0.6 * 0.4 + "px");
			System.out.println("note col width is "+billNotesTA.getWidth()+"\t"+billAnalysisNoteLayout.getWidth());
			billAnalysisNoteLayout.setWidth((width - 100) * 0.6 * 0.4 + "px");
			if (Driver.testMode) {
				billAnalysisNoteLayout.setSizeFull();
			}
			billAnalysisNoteLayout.addComponent(billNotesTA);
			items.add(billAnalysisNoteLayout);

			long fieldEnd = System.currentTimeMillis();
			System.out.println("got fields in:" + (fieldEnd - fieldStart));
			System.out.println(bill.getBillNum() + " items:");
			System.out.println(bill.getBillNum() + " items:" + items.size());
			System.out.println(bill.getBillNum() + " items:" + items);

			// Adds the three cells in column order with the Bill as the item id. getItem and
			// select in the other methods depend on that id, and items is reset for the next row.
			billsTable.addItem(items.toArray(), bill);
			items = new ArrayList<Object>();
			System.out.println("added row:" + bill.getBillNum());
		}

		ont.closeConnection(connection);
		billsTable.refreshRowCache();
		billsTable.requestRepaint();
		long end = System.currentTimeMillis();
		System.out.println("updated table in:" + (end - start));

	}

	/**
	 * Refills a row's category box with the same rules the row builder uses: cached options, or in
	 * multi-client mode the picked clients' categories, sorted and with the bill's cached
	 * categories pre-selected.
	 */
	protected void updateCatCB(MultiSelectComboBox categoriesCB, Bill bill) {
		ArrayList<String> selections;
		ArrayList<String> options = new ArrayList<String>();
		selections = new ArrayList<String>();
		ArrayList<Category> catOptions = catOptionsMap.get(bill
				.getBillNum());
		if (catOptions == null) {
			catOptions = new ArrayList<Category>();
		}
		if (multiClientMode) {
			catOptions.clear();
			ArrayList<String> selClients = multiClientsCB
					.getSelectedItems();
			for (String clientName : selClients) {
				Client client = ont.getClient(user, clientName);
				ArrayList<Category> clientCats = ont
						.getClientCategories(user, client);
				for (Category clientCat : clientCats) {
					if (!catOptions.contains(clientCat)) {
						catOptions.add(clientCat);
					}
				}
			}
		}
		Collections.sort(catOptions);
		ArrayList<String> billInCats = billInCatsMap.get(bill
				.getBillNum());
		if (billInCats == null) {
			billInCats = new ArrayList<String>();
		}
		
		System.out.println(bill.getBillNum()
				+ " categories");
		System.out.println("cat options:" + catOptions);
		System.out.println("bill cats:" + billInCats);

		for (Category cat : catOptions) {
			options.add(cat.getName());
			if (billInCats.contains(cat.getName())) {
				selections.add(cat.getName());
			}
		}
		categoriesCB.setOptions(options);
		categoriesCB.setSelectedItems(selections);
	}

}
