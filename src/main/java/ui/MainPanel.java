/*
 * Builds the main tabbed screen for the signed-in user. The constructor first creates the feature
 * panels, each sharing the same ontology client. It then picks which panels become tabs, and in
 * what order, from the driver's group name, the current account's username and login flag, and
 * driver flags such as testMode. Only the first matching branch of one long if/else chain adds
 * tabs. A selection listener and refresh() then refresh the selected tab, which is cast to
 * SystemPanel, so every panel added as a tab must be one.
 */
package ui;

import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.Account;
import util.Client;

public class MainPanel extends Panel {
	/**
	 * Shared with every panel built below; each receives this same client in its constructor.
	 */
	private NHOntologyClientInterface ont;
	private TabSheet tabsheet;
	private AdminPanel adminPanel;
	private BillInfo billInfoPanel;
	private BillsView billsViewPanel;
	private Alerts myAlertsPanel;
	private Players playersPanel;
	private Bills myBillsPanel;
	private Categories myCategoriesPanel;
	private Clients myClientsPanel;
	private MyCustomFieldsPanel myCustomFieldsPanel;
	private MyCustomNotes myCustomNotesPanel;
	private MyCustomReportsPanel myCustomReportsPanel;
	private Reports reportsPanel;
	private Tasks myTasksPanel;
	private VoteCount voteCountPanel;
	private Search searchPanel;
	private Research researchPanel;
	private LegislatorInfo legPanel;

	private Scorecard scorecardPanel;
	private Dashboard dashboardPanel;
	private Positions positionsPanel;
	private Hospitals hospitalPanel;
	private BillReview reviewPanel;
	private LSRsReviewPanel lsrsPanel;
	private DivisionReviewPanel divReviewPanel;
	private SingleBill notesPanel;
	private Team teamPanel;
	private Driver driver;
	private Meetings meetingsPanel;
	private SSComms ssCommsPanel;
	private SponsorSignOff signOffPanel;
	/**
	 * Set only for one named account in one group; when true, the Positions, Team, Clients and
	 * Categories tabs are left out of the two general tab lists.
	 */
	private boolean limitedView = false;

	public MainPanel(NHOntologyClientInterface initOnt, Driver initDriver) {
		this.driver = initDriver;
		System.out.println("setup info:" + driver.groupName + "|\t"
				+ driver.getInstance().getCurrentUser());
		// Both the group and the trimmed username must match, so any other account in that group
		// keeps the full view.
		if (driver.groupName.equals("Dupont")
				&& driver.getInstance().getCurrentUser().getUsername().trim()
						.equals("dupont.staff1"))
			limitedView = true;
		System.out.println("in main panel");
		ont = initOnt;
		setImmediate(true);
		tabsheet = new TabSheet();

		// Read from the ontology rather than from driver.groupName, and used only by the two Vote
		// Count checks below.
		String groupName = ont.getGroupName();

		// Panels are built whether or not a tab is later added for them, so their constructors run
		// for every user.
		billsViewPanel = new BillsView(ont);
		this.meetingsPanel = new Meetings(ont);
		
		ssCommsPanel = new SSComms(ont);
		signOffPanel  = new SponsorSignOff(ont);
		billInfoPanel = new BillInfo(ont);
		myAlertsPanel = new Alerts(ont);
		playersPanel = new Players(ont);
		myBillsPanel = new Bills(ont);
		myCategoriesPanel = new Categories(ont);
		myClientsPanel = new Clients(ont);
		reportsPanel = new Reports(ont);
		myTasksPanel = new Tasks(ont);
		researchPanel = new Research(ont);
		legPanel = new LegislatorInfo(ont);
		// The scorecard panel is built when its tab can be shown (showScorecardPanel or testMode).
		if (driver.showScorecardPanel || driver.testMode) {
			scorecardPanel = new Scorecard(ont);
		}
		voteCountPanel = new VoteCount(ont);
		dashboardPanel = new Dashboard(ont);
		positionsPanel = new Positions(ont);
		// Matches the showHospitalTab check that adds the Hospitals tab, so hospitalPanel is only
		// null when that tab is never added.
		if (driver.showHospitalTab) {
			hospitalPanel = new Hospitals(ont);
		}

		teamPanel = new Team(ont);
		searchPanel = new Search(ont);
		reviewPanel = new BillReview(ont);

		lsrsPanel = new LSRsReviewPanel(ont);
		// Every branch that adds divReviewPanel is reached only by one of these groups or in
		// testMode, so this list must grow with any new branch that shows it.
		if (driver.groupName.equals("DAS") || driver.groupName.equals("DOT")
				|| driver.groupName.equals("DOS")
				|| driver.groupName.equals("DRA")
				|| driver.groupName.equals("DES")
				|| driver.groupName.equals("HGOP") || driver.testMode) {
			divReviewPanel = new DivisionReviewPanel(ont);
		}
		notesPanel = new SingleBill(ont);
		System.out.println("created panels");
		// create the tabs
		// DES users other than the listed accounts get a limited set of tabs
		boolean limited = false;
		// Of the null checks on getInstance in this constructor, this is the only one. A limited
		// user loses the Vote Count, Scorecard, Players, Tasks and SS Comms tabs and the
		// account-admin tabs, and Bills View is selected at the end.
		if (driver.groupName.equals("DES") && driver.getInstance() != null
				&& !driver.getInstance().getCurrentUser().getUsername()
						.equals("admin")
				&& !driver.getInstance().getCurrentUser().getUsername()
						.equals("des.staff1"))
			limited = true;
		// The first matching condition wins. Accounts in these groups that cannot log in get only
		// the review panel, plus Dashboard for some groups.
		if (driver.groupName.equals("DOT")
				&& !driver.getInstance().getCurrentUser().isCanLogin()) {
			// dot may have access to single div review
			tabsheet.addTab(divReviewPanel, "Bill Review");
			tabsheet.addTab(dashboardPanel, "Dashboard");
		} else if (driver.groupName.equals("HGOP")
				&& !driver.getInstance().getCurrentUser().isCanLogin()) {
			tabsheet.addTab(divReviewPanel, "Bill Review");
		} else if (driver.groupName.equals("DRA")
				&& !driver.getInstance().getCurrentUser().isCanLogin()) {
			tabsheet.addTab(divReviewPanel, "Bill Review");
			tabsheet.addTab(dashboardPanel, "Dashboard");
		} else if (driver.groupName.equals("DOS")
				&& !driver.getInstance().getCurrentUser().getUsername()
						.equals("admin")
				&& !driver.getInstance().getCurrentUser().getUsername()
						.equals("dos.staff1")
				&& !driver.getInstance().getCurrentUser().getUsername()
						.equals("dos.staff2")
				&& !driver.getInstance().getCurrentUser().getUsername()
						.equals("dos.staff3")
				&& !driver.getInstance().getCurrentUser().getUsername()
						.equals("dos.staff4")
				&& !driver.getInstance().getCurrentUser().getUsername()
						.equals("dos.staff5")) {
			// dos may have access to single div review
			tabsheet.addTab(divReviewPanel, "Bill Review");
			tabsheet.addTab(dashboardPanel, "Dashboard");
			// add tasks for division leads
			boolean isDivLead = false;
			// Accounts not on the exception list reach this branch whether or not they can log in.
			Account acct = driver.getInstance().getCurrentUser();
			System.out.println("acct is:" + acct);
			Client leadForClient = null;
			// Scans the clients of the admin user and stops at the first one this account leads.
			// For example, an account leading clients B and C, in that order, is scoped to B only.
			// If it leads none, no Tasks tab is added.
			for (Client c : ont.getClients(ont.getUser("admin"))) {
				if (ont.isAccountLeadOnClient(c, acct)) {
					isDivLead = true;
					leadForClient = c;
					break;
				}
			}
			if (isDivLead) {
				// Portal mode and the client are set before the tab is added, so the Tasks panel
				// opens already scoped to that client.
				myTasksPanel.setPortalViewMode(true);
				myTasksPanel.setPortalClient(leadForClient);
				tabsheet.addTab(myTasksPanel, "Tasks");
			}

		} else if (driver.groupName.equals("DAS")
				&& !driver.getInstance().getCurrentUser().isCanLogin()) {
			// das has access to division review, reports and dashboard
			tabsheet.addTab(divReviewPanel, "Bill Review");
			tabsheet.addTab(reportsPanel, "Reports");
			tabsheet.addTab(dashboardPanel, "Dashboard");
		} else if (driver.groupName.equals("NHAJ")
				&& !driver.getInstance().getCurrentUser().getUsername()
						.equals("nhaj.staff1")
				&& !driver.getInstance().getCurrentUser().getUsername()
						.equals("nhaj.staff2")) {
			// Any other account in this group gets only the general review panel. The two listed
			// accounts fall through to the later branches.
			tabsheet.addTab(reviewPanel, "Bill Review");
		} else if (driver.groupName.equals("RYP")
				&& driver.getInstance().getCurrentUser().isCanLogin()) {
			// special rules for ryp

			tabsheet.addTab(dashboardPanel, "Dashboard");
			// Only accounts in this group that can log in reach this list; those that cannot fall
			// through to the branch for non-login users.
			tabsheet.addTab(reportsPanel, "Reports");
			tabsheet.addTab(billInfoPanel, "Bill Info");

			tabsheet.addTab(searchPanel, "Search");
			// set clients tab as the default tab
			tabsheet.setSelectedTab(myClientsPanel);

			tabsheet.addTab(myBillsPanel, "Bills");

			if (driver.groupName.equals("Bianco")) {
				tabsheet.addTab(myClientsPanel, "Clients");
			}

			if (driver.groupName.equals("DAS")
					|| driver.groupName.equals("DES") || driver.testMode) {
				tabsheet.addTab(divReviewPanel, "Bill Review");
			} else if (driver.groupName.equals("NHAJ")
					|| driver.getInstance().getCurrentUser().getUsername()
							.equals("admin")) {
				tabsheet.addTab(reviewPanel, "Bill Review");
			}

			if (driver.groupName.equals("Weston") || driver.testMode) {
				tabsheet.addTab(lsrsPanel, "LSR Review");
			}

			tabsheet.addTab(notesPanel, "Bill Notes");

			tabsheet.addTab(billsViewPanel, "Bills View");
			// The tab is added when showVoteCountPanel or testMode is set, or when the ontology's
			// group is not the one named here. For that group with both flags off, the condition
			// is false and the tab is skipped. A limited user never gets it.
			if (!((driver.showVoteCountPanel || driver.testMode == true || groupName
					.equals("Carefirst") == false))) {
				// dont show vote count for carefirst
			} else {
				if (!limited) {
					tabsheet.addTab(voteCountPanel, "Vote Count");
				}
			}
			if (driver.showScorecardPanel || driver.testMode) {
				if (!limited) {
					tabsheet.addTab(scorecardPanel, "Scorecard");
				}
			}

			tabsheet.addTab(legPanel, "Legislators");
			if (driver.groupName.equals("OLS") ) {
				tabsheet.addTab(signOffPanel,"Sponsor Sign Off");
			}
			if (driver.groupName.equals("NHHA")
					|| driver.groupName.equals("Bianco")
					|| driver.groupName.equals("BiState")
					|| driver.groupName.equals("DM")
					|| driver.groupName.equals("SPCG")
					|| driver.groupName.equals("BernShur")
					|| driver.groupName.equals("Sightline")

			) {
				tabsheet.addTab(meetingsPanel, "Meetings");
			}

			tabsheet.addTab(researchPanel, "Research");
			if (!limited) {
				tabsheet.addTab(playersPanel, "Players");
			}
			if (!limited) {
				tabsheet.addTab(myTasksPanel, "Tasks");
			}

			tabsheet.addTab(myAlertsPanel, "Alerts");
			if (!driver.groupName.equals("DOT")) {
				tabsheet.addTab(myBillsPanel, "Bills");
			}

			if (!limited) {
				tabsheet.addTab(ssCommsPanel, "SS Comms");
				if (driver.showHospitalTab) {
					tabsheet.addTab(hospitalPanel, "Hospitals");
				}

				// With no setupAccount configured, every account passes. Otherwise only that
				// account or admin gets the account-admin tabs.
				if (!limitedView
						&& (driver.setupAccount == null
								|| driver.getInstance().getCurrentUser()
										.getUsername()
										.equals(driver.setupAccount) || driver
								.getInstance().getCurrentUser().getUsername()
								.equals("admin"))) {
					tabsheet.addTab(positionsPanel, "Positions");
					tabsheet.addTab(teamPanel, "Team");
					if (driver.showClientsTab
							|| driver.getInstance().getCurrentUser()
									.getUsername().equals("admin")) {
						if (!driver.groupName.equals("Bianco")) {
							tabsheet.addTab(myClientsPanel, "Clients");
						}
					}
					tabsheet.addTab(myCategoriesPanel, "Categories");
				}

			}

		} else if (driver.groupName.equals("CFS")) {
			// A fixed tab list for this group that ignores the login flag, limited and every
			// driver flag.
			tabsheet.addTab(dashboardPanel, "Dashboard");
			tabsheet.addTab(reportsPanel, "Reports");
			tabsheet.addTab(billInfoPanel, "Bill Details");
			tabsheet.addTab(notesPanel, "Bill Notes");
			tabsheet.addTab(billsViewPanel, "Table View");
			tabsheet.addTab(myBillsPanel, "Tracked Bills");
			tabsheet.addTab(searchPanel, "Search");
			tabsheet.addTab(ssCommsPanel, "SS Comms");
			tabsheet.addTab(myAlertsPanel, "Alerts");
			tabsheet.addTab(myCategoriesPanel, "Categories");
			tabsheet.addTab(legPanel, "Legislators");

		} else if (driver.testMode != true
				&& !driver.getInstance().getCurrentUser().isCanLogin()) {
			// as long as you're not in testmode, if you can't login, only gain
			// access of any kind to review panel
			if (driver.groupName.equals("NHLA") || driver.testMode) {
				// This branch is reached only outside testMode by accounts that cannot log in.
				// Only the one group named here gets a tab; any other group ends with no tabs from
				// this chain.
				tabsheet.addTab(reviewPanel, "Bill Review");
			}

		} else {
			// For this group these panels are added ahead of the tabs shared by the rest of this
			// branch.
			if (driver.groupName.equals("NHHA")) {
				tabsheet.addTab(reportsPanel, "Reports");
				tabsheet.addTab(myBillsPanel, "Bills");
				tabsheet.addTab(meetingsPanel, "Meetings");
				tabsheet.addTab(researchPanel, "Research");
				tabsheet.addTab(searchPanel, "Search");
				tabsheet.addTab( ssCommsPanel,"SS Comms");
			}

			tabsheet.addTab(dashboardPanel, "Dashboard");
			tabsheet.addTab(reportsPanel, "Reports");

			if (driver.groupName.equals("DOT")) {
				tabsheet.addTab(myBillsPanel, "Bills");
			}
			if (driver.groupName.equals("Bianco")) {
				tabsheet.addTab(myClientsPanel, "Clients");
			}

			if (driver.groupName.equals("DAS")
					|| driver.groupName.equals("DES") || driver.testMode) {
				// The division review panel takes precedence. The general review panel is used
				// only when the group is not DAS or DES and not in testMode, and is either the
				// named group or the admin account.
				tabsheet.addTab(divReviewPanel, "Bill Review");
			} else if (driver.groupName.equals("NHAJ")
					|| driver.getInstance().getCurrentUser().getUsername()
							.equals("admin")) {
				tabsheet.addTab(reviewPanel, "Bill Review");
			}
			// In testMode both review panels and the LSR panel can appear, since testMode
			// satisfies each check.
			if (driver.groupName.equals("Weston") || driver.testMode) {
				tabsheet.addTab(lsrsPanel, "LSR Review");
			}

			tabsheet.addTab(billInfoPanel, "Bill Info");
			tabsheet.addTab(notesPanel, "Bill Notes");

			tabsheet.addTab(billsViewPanel, "Bills View");
			if (!((driver.showVoteCountPanel || driver.testMode == true || groupName
					.equals("Carefirst") == false))) {
				// dont show vote count for carefirst
			} else {
				if (!limited) {
					tabsheet.addTab(voteCountPanel, "Vote Count");
				}
			}
			if (driver.showScorecardPanel || driver.testMode) {
				if (!limited) {
					tabsheet.addTab(scorecardPanel, "Scorecard");
				}
			}

			tabsheet.addTab(legPanel, "Legislators");
			if (driver.groupName.equals("OLS")) {
				tabsheet.addTab(signOffPanel, "Sponsor Sign Off");
			
			}

			if (driver.groupName.equals("NHHA")
					|| driver.groupName.equals("Bianco")
					|| driver.groupName.equals("BiState")
					|| driver.groupName.equals("DM")
					|| driver.groupName.equals("SPCG")
					|| driver.groupName.equals("BernShur")
					|| driver.groupName.equals("Sightline")

			) {
				tabsheet.addTab(meetingsPanel, "Meetings");
			}

			tabsheet.addTab(researchPanel, "Research");

			if (!limited) {
				tabsheet.addTab(playersPanel, "Players");
			}

			if (!limited) {
				tabsheet.addTab(myTasksPanel, "Tasks");
			}

			tabsheet.addTab(myAlertsPanel, "Alerts");
			tabsheet.addTab(searchPanel, "Search");
			if (!driver.groupName.equals("DOT")) {
				tabsheet.addTab(myBillsPanel, "Bills");
			}

			if (!limited) {
				tabsheet.addTab(ssCommsPanel, "SS Comms");
				if (driver.showHospitalTab) {
					tabsheet.addTab(hospitalPanel, "Hospitals");
				}

				// Same rule as in the branch above: limitedView and setupAccount decide who sees
				// Positions, Team, Clients and Categories.
				if (!limitedView
						&& (driver.setupAccount == null
								|| driver.getInstance().getCurrentUser()
										.getUsername()
										.equals(driver.setupAccount) || driver
								.getInstance().getCurrentUser().getUsername()
								.equals("admin"))) {
					tabsheet.addTab(positionsPanel, "Positions");
					tabsheet.addTab(teamPanel, "Team");
					// The Clients tab needs showClientsTab or the admin account, and the named
					// group gets its Clients tab earlier in the list instead.
					if (driver.showClientsTab
							|| driver.getInstance().getCurrentUser()
									.getUsername().equals("admin")) {
						if (!driver.groupName.equals("Bianco")) {
							tabsheet.addTab(myClientsPanel, "Clients");
						}
					}
					tabsheet.addTab(myCategoriesPanel, "Categories");
				}

				// For this group the Clients tab is made the opening tab.
				if (driver.groupName.equals("HJM")) {
					tabsheet.setSelectedTab(myClientsPanel);
				}

			}
		}
		// These run after the chain, so they override any tab chosen inside it. The limited check
		// comes last, so a limited user in testMode still opens on Bills View.
		if (driver.testMode) {
			tabsheet.setSelectedTab(reportsPanel);
		}
		if (limited) {
			tabsheet.setSelectedTab(billsViewPanel);
		}
		System.out.println("created tab sheets");
		// react to tab changes
		tabsheet.addListener(new TabSheet.SelectedTabChangeListener() {

			// Fires on every tab switch, including a call to setSelectedTab.
			public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
				TabSheet source = (TabSheet) event.getSource();
				if (source == tabsheet) {
					// Throws a ClassCastException if a tab component is not a SystemPanel.
					SystemPanel activePanel = (SystemPanel) source
							.getSelectedTab();

					// clear the bills view and search panels before
					// refreshing the newly selected tab
					billsViewPanel.clear();
					searchPanel.clear();
					activePanel.refresh();

				}
			}
		});
		// The tab sheet is the panel's only content and is attached after its tabs and listener
		// are set up.
		addComponent(tabsheet);
	}

	// refresh only selected tab
	public void refresh() {
		// Unlike the listener, this does not clear the bills view or search panels; it refreshes
		// only the current tab.
		SystemPanel panel = (SystemPanel) tabsheet.getSelectedTab();
		System.out.println("refresh selected panel:" + panel.getCaption()
				+ "\t" + panel.toString());
		panel.refresh();

	}
}
