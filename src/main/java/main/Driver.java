/*
 * Serves as the web application's entry point and holds its process-wide state. It reads a
 * Name/value config file into static settings and builds one shared ontology client, ont_2, that
 * every session and timer task uses. It also starts static Timers for data updates, backups,
 * emails, remote commands and a daily shutdown. Each browser session is a Driver instance: init
 * either logs a configured user in automatically or shows the login window, and authenticate then
 * swaps in the staff or client window. The timers and ont_2 are created only while null, so
 * whichever of init or contextInitialized reaches them first fixes their schedules.
 * quitApplication cancels and nulls several of them.
 */
package main;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.HttpServletRequestListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ont.NHOntologyClientInterface;

import tasks.BackupTask;
import tasks.DailyAlertTask;
import tasks.DMClientEmailTask;
import tasks.ORZipReportsTask;
import tasks.PPPBackupEmailTask;
import tasks.RemoteCommandCheckTask;
import tasks.ShutdownTask;
import tasks.SightlineScheduleEmailTask;
import tasks.TaskAlertEmailTask;
import tasks.UpdaterTask;

import ui.AppWindow;
import ui.ClientWindow;
import ui.LoginWindow;

import util.Account;
import util.Bill;
import util.BillHearing;
import util.Client;
import util.Legislator;
import util.MessageSender;
import util.ValueChange;

/**
 * Each instance holds one session's user, client and windows. Everything static is shared by every
 * session, by the timer tasks and by the servlet context callbacks.
 */
public class Driver extends Application implements HttpServletRequestListener, ServletContextListener {

	/**
	 * Binds the Driver serving the current request to its thread. It is set in onRequestStart and
	 * transactionStart and cleared at their ends, so getInstance returns null on any other thread,
	 * such as a Timer thread, unless that thread calls set.
	 */
	private static ThreadLocal<Driver> currentApplication = new ThreadLocal<Driver>();
	/**
	 * Sessions that updateOtherInstances refreshes. close removes the session bound to the calling
	 * thread.
	 */
	public static ArrayList<Driver> instances = new ArrayList<Driver>();
	public static File baseDirectory;
	private Account currentUser = null;
	private Client currentClient = null;
	/**
	 * Static, so a bill set through any session's setCurrentBill is seen by every session.
	 */
	public static Bill currentBill = null;
	private Window appWindow = null;

	/**
	 * The single data interface shared by all sessions and timer tasks. It is created lazily in
	 * init or contextInitialized while still null, replaced after a carryover, and shut down by
	 * quitApplication.
	 */
	public static NHOntologyClientInterface ont_2;

	public static String currentSession = "2021";
	public static String currentState = "NH";
	/**
	 * Base folder for stored data. init and contextInitialized append the deployment folder name
	 * to it, and loadConfigFile reads config.txt from the result.
	 */
	public static String dbDirectory = "/opt/data/LegIT_DBs/";

	/**
	 * All timers below are static and checked for null before creation, so one set of scheduled
	 * tasks serves the whole process no matter how many sessions start.
	 */
	public static Timer updateTimer;
	private static Timer emailHJMClientsTimer;
	private static Timer emailSightlineScheduleTimer;
	private static Timer emailORTimer;
	private static Timer backupTimer;
	private static Timer summaryAlertTimer;
	private static Timer backupEmailTimer;
	private static Timer remoteCommandCheckTimer;
	private static Timer taskAlertEmailTimer;
	private static Timer shutdownTimer;
	private static ThreadGroup threadGroup;

	// config params
	public static boolean autoLogin;
	public static String autoLoginUsername = "admin";
	public static boolean autoAssignAllUsersToTrackedBills, groupTasksByClient, loadAccounts, loadPositions, loadCategories;
	public static boolean showClientsTab, showHospitalTab;
	public static boolean enableClientAlerts;
	public static String internalNoteHeader = "";
	public static boolean dashboardListSponsors, onlyAssignedBills;
	public static String logoFileName = "";
	public static boolean loadWeekCategories;
	public static boolean clearUserData;
    public static boolean refreshAllBills;
    public static Client defaultClient;
    public static boolean autoCreateAlertForLeadsOnPriorityBills;
    public static boolean applyPriorityToCrossfile;
    public static boolean clientSubjectMatching;
    public static boolean autoTrackCrossfiles;
    public static String billNoteColumnTitle;
    public static String defaultScorecardWeight;
    public static boolean onlyLeadBills;
    public static boolean transferPriortyToCrossfile, transferLeadToCrossfile;
    public static boolean scheduleDateOwnColumn;
    public static boolean showVoteCountPanel, showScorecardPanel;
    public static boolean loadClients;
    public static boolean taskCompletionNotification;
    public static boolean enablePanelLocking;
    public static String logoType;
    public static boolean autoAssignUsersToBillsByClientAssignment;
    public static boolean transferAlertsToCrossfile;
    public static boolean autoAssignAllUsersToAlerts;
    public static String defaultLead;
    public static boolean useRichTextField;
    public static boolean analysisNeeded;
    public static String autoAnyChangeAlertForUser;
    public static boolean initEmptyValues, lobbyDayNote, includeRating;
    public static String miscCheckBoxMeaning, miscCheckBoxMeaningAbbrev;
    public static boolean loadAllLegislators;
    public static boolean analysisNotes;
    /**
     * Stays null until config names users under AutoAssignSpecificUsersToTrackedBills.
     */
    public static ArrayList<String> autoAssignSpecificUsers;
    public static boolean chamberExtraNotes;
    public static boolean transferPositionToCrossfile;
    public static boolean autoEmailClients;
    public static boolean seperateRowsWithBlankLine;
    public static String setupAccount;
    public static boolean reloadCommittees;
    public static Date lastDataUpdate;
    public static boolean sendClientEmailsNow = false;
    public static String groupName = "";
    public static boolean clearAllMeetings = false;
    /**
     * Set by quitApplication together with stopUpdating as a signal for running tasks to stop.
     */
    public static boolean stopRunning = false;
    public static boolean loading = false;
    public static boolean testMode = false;
    public static boolean noAlerts = false;
    public static boolean summaryAlert = false;
    public static boolean clearLists = false;
    public static boolean refreshData = false;
    public static CheckBox skipRefreshCB;
	public static boolean updating;
	public static boolean stopUpdating;
	/**
	 * True during contextInitialized's startup until the initial bill loads finish without an
	 * exception.
	 */
	public static boolean initLogin;
	public static boolean stopClientEmails = false;
	public static boolean afterSession = false;
	public static HashMap<Driver, Panel> currentPanelMap;
	public static boolean updateAllBills = false;
	public static boolean enableTestimonyManagement = true;
	public static Boolean initialize = false;
	public static boolean listCommitteesInTasks;
	public static boolean carryoverMode = false;
	public static boolean undoCarryoverMode = false;
	public static boolean carryoverInterimStudyMode = false;
	public static boolean hideWithdrawnLRSs = true;
	public static boolean getInfoFromDocket = true;
	public static boolean demoMode = false;
	public static boolean reloadWebpages = true;
	public static boolean add2019PreFiles = false;
	public static boolean dontsave;
	public static boolean sortByIntroDate;
	public static boolean onlyListAssignedBills = false;
	public static boolean emailToDoAssignment = false;
	public static boolean taskUpdateButton = false;
	/**
	 * Counts consecutive failed logins per login name across all sessions. authenticate increments
	 * the count on each failure and resets it to 0 on a successful staff login; a client login
	 * leaves it unchanged.
	 */
	public static HashMap<String, Integer> loginAttemptMap = new HashMap<String, Integer>();
	/**
	 * 86,400,000 ms = 24 × 60 × 60 × 1000, one day. It is also the period of the daily task alert
	 * and PPP email timers.
	 */
	private final long BACKUP_INTERVAL = 86400000;//24 hours
	public static String defaultPosition;
	/**
	 * Reads config.txt from dbDirectory, one setting per line written as Name/value. Lines
	 * starting with # or containing no slash are skipped and unknown names are ignored. Every if
	 * runs, so a name given twice keeps its last value. A missing file is created empty, which
	 * leaves every field at its current value. createNewFile needs dbDirectory to exist, so
	 * callers make the folder first.
	 */
	public static void loadConfigFile() {
		try {
			File configFile = new File(
					Driver.dbDirectory + "/" + "config.txt");
			if (!configFile.exists()) {
				configFile.createNewFile();
			}
			Scanner scan = new Scanner(configFile);
			String line = "";
			while (scan.hasNext()) {
				line = scan.nextLine();
				if (line.startsWith("#")) {
					continue;
				}
				// The limit of 2 splits only at the first slash, so LogoFileName/img/a.png yields
				// setting LogoFileName and value img/a.png.
				String[] parts = line.split("/", 2);
				if (parts.length < 2) {
					continue;
				}
				String setting = parts[0];
				String value = parts[1];
				if (setting.equals("AutoLogin")) {
					// Boolean.valueOf gives true only for the text true in any letter case.
					// Anything else, including true followed by a space, gives false.
					autoLogin = Boolean.valueOf(value);
				}
				if (setting.equals("AutoLoginUsername")) {
					// String settings are stored exactly as written, untrimmed, unlike
					// DefaultPosition below.
					autoLoginUsername = value;
				}
				if (setting.equals("LoadInitCategories")) {
					loadCategories = Boolean.valueOf(value);
				}
				if (setting.equals("LoadInitPositions")) {
					loadPositions = Boolean.valueOf(value);
				}
				if (setting.equals("LoadInitAccounts")) {
					loadAccounts = Boolean.valueOf(value);
				}
				if (setting.equals("LoadInitClients")) {
					loadClients = Boolean.valueOf(value);
				}
				if (setting.equals("ShowClientsTab")) {
					showClientsTab = Boolean.valueOf(value);
				}
				if (setting.equals("ShowHospitalsTab")) {
					showHospitalTab = Boolean.valueOf(value);
				}
				if (setting.equals("EnableClientAlerts")) {
					enableClientAlerts = Boolean.valueOf(value);
				}
				if (setting.equals("InternalNoteHeader")) {
					internalNoteHeader = value;
				}
				if (setting.equals("DashboardListSponsors")) {
					dashboardListSponsors = Boolean.valueOf(value);
				}
				if (setting.equals("OnlyAssignedBills")) {
					onlyAssignedBills = Boolean.valueOf(value);
				}
				if (setting.equals("LogoFileName")) {
					logoFileName = value;
				}
				if (setting.equals("LoadWeekCategories")) {
					loadWeekCategories = Boolean.valueOf(value);
				}
				if(setting.equals("ClearUserData")){
                    clearUserData = Boolean.valueOf(value);
                }
                if (setting.equals("DefaultClient")) {
                    // The value is split at its last comma and both parts are trimmed. For
                    // example, North Group, East, NG gives the name North Group, East and the
                    // abbreviation NG. The value must contain a comma: without one, lastIndexOf
                    // returns -1 and substring throws StringIndexOutOfBoundsException, which
                    // neither catch below handles.
                    defaultClient = new Client();
                    defaultClient.setName(value.substring(0, value.lastIndexOf(",")).trim());
                    defaultClient.setAbbrev(value.substring(value.lastIndexOf(",")+1).trim());
                    defaultClient.setPassword("password");
                }
                if (setting.equals("RefreshAllBills")) {
                    refreshAllBills = Boolean.valueOf(value);
                }
                if (setting.equals("AutoAssignAllUsersToTrackedBills")) {
                    autoAssignAllUsersToTrackedBills = Boolean.valueOf(value);
                }
                if (setting.equals("AutoCreateAlertForLeadsOnPriorityBills")) {
					autoCreateAlertForLeadsOnPriorityBills = Boolean.valueOf(value);
				}
                if (setting.equals("ApplyPriorityToCrossfile")) {
					applyPriorityToCrossfile = Boolean.valueOf(value);
				}
                if (setting.equals("ClientSubjectMatching")) {
					clientSubjectMatching = Boolean.valueOf(value);
				}
                if (setting.equals("AutoTrackCrossfiles")) {
					autoTrackCrossfiles = Boolean.valueOf(value);
				}
				if (setting.equals("BillNoteColumnTitle")) {
					billNoteColumnTitle = value;
				}
				if (setting.equals("DefaultScorecardWeight")) {
					defaultScorecardWeight = value;
				}
				if (setting.equals("OnlyLeadBills")) {
					onlyLeadBills = Boolean.valueOf(value);
				}
				if (setting.equals("TransferPriortyToCrossfile")) {
					transferPriortyToCrossfile = Boolean.valueOf(value);
				}
				if (setting.equals("TransferLeadToCrossfile")) {
					transferLeadToCrossfile = Boolean.valueOf(value);
				}
				if (setting.equals("GroupTasksByClient")) {
					groupTasksByClient = Boolean.valueOf(value);
				}
				if (setting.equals("ScheduleDateOwnColumn")) {
					scheduleDateOwnColumn = Boolean.valueOf(value);
				}
				if (setting.equals("ShowVoteCountPanel")) {
					showVoteCountPanel = Boolean.valueOf(value);
				}
				if (setting.equals("ShowScorecardPanel")) {
					showScorecardPanel = Boolean.valueOf(value);
				}
				if (setting.equals("TaskCompletionNotification")) {
					taskCompletionNotification = Boolean.valueOf(value);
				}
				if (setting.equals("EnablePanelLocking")) {
					enablePanelLocking = Boolean.valueOf(value);
				}
				if (setting.equals("LogoType")) {
					logoType = value;
				}
				if (setting.equals("AutoAssignUsersToBillsByClientAssignment")) {
					autoAssignUsersToBillsByClientAssignment = Boolean
							.valueOf(value);
				}
				if (setting.equals("TransferAlertsToCrossfile")) {
					transferAlertsToCrossfile = Boolean.valueOf(value);
				}
				if (setting.equals("AutoAssignAllUsersToAlerts")) {
					autoAssignAllUsersToAlerts = Boolean.valueOf(value);
				}
				if (setting.equals("DefaultLead")) {
					defaultLead = value;
				}
				if (setting.equals("UseRichTextField")) {
					useRichTextField = Boolean.valueOf(value);
				}
				if (setting.equals("AnalysisNeeded")) {
					analysisNeeded = Boolean.valueOf(value);
				}
				if (setting.equals("AutoAnyChangeAlertForUser")) {
					autoAnyChangeAlertForUser = value;
				}
				if (setting.equals("InitEmptyValues")) {
					initEmptyValues = Boolean.valueOf(value);
				}
				if (setting.equals("LobbyDayNote")) {
					lobbyDayNote = Boolean.valueOf(value);
				}
				if (setting.equals("IncludeRating")) {
					includeRating = Boolean.valueOf(value);
				}
				if (setting.equals("MiscCheckBoxMeaning")) {
					// Needs at least two comma-separated parts, the meaning and then its
					// abbreviation. With fewer, values[1] throws ArrayIndexOutOfBoundsException
					// out of the method.
					String[] values = value.split(",");
					miscCheckBoxMeaning = values[0].trim();
					miscCheckBoxMeaningAbbrev = values[1].trim();
				}
				if (setting.equals("LoadLegislators")) {
					loadAllLegislators = Boolean.valueOf(value);
				}
				if (setting.equals("ListCommitteesInTasks")) {
					listCommitteesInTasks = Boolean.valueOf(value);
				}
				if (setting.equals("AnalysisNotes")) {
					analysisNotes = Boolean.valueOf(value);
				}
				if(setting.equals("AutoAssignSpecificUsersToTrackedBills")){
					// Each occurrence replaces the whole list. Names are not trimmed, so a, b adds
					// a and then b with its leading space.
					autoAssignSpecificUsers = new ArrayList<String>();
					String[] names = value.split(",");
					for(String name:names){
						autoAssignSpecificUsers.add(name);
					}
				}
				if(setting.equals("ChamberExtraNotes")){
					chamberExtraNotes = Boolean.valueOf(value);
				}
				if (setting.equals("TransferPositionToCrossfile")) {
					transferPositionToCrossfile = Boolean.valueOf(value);
				}
				if(setting.equals("SeperateRowsWithBlankLine")){
					seperateRowsWithBlankLine = Boolean.valueOf(value);
				}
				if(setting.equals("SetupAccount")){
					setupAccount = value;
				}				
				if(setting.equals("ReloadCommittees")){
					reloadCommittees = Boolean.valueOf(value);
				}
				if(setting.equals("SortByIntroDate")){
					sortByIntroDate = Boolean.valueOf(value);
				}
				if(setting.equals("DefaultPosition")){
					defaultPosition = value.trim();
				}
				if(setting.equals("SendClientEmailsNow")){
					sendClientEmailsNow = Boolean.valueOf(value);
				}
				if(setting.equals("ClearAllMeetings")){
					clearAllMeetings = Boolean.valueOf(value);
				}
				if(setting.equals("EnableTestimonyManagement")){
					enableTestimonyManagement = Boolean.valueOf(value);
				}
				if(setting.equals("Initialize")){
					initialize = Boolean.valueOf(value);
				}
				if(setting.equals("SummaryAlert")){
					summaryAlert = Boolean.valueOf(value);
				}
			}
			
			
		} catch (FileNotFoundException e) {
			// Reached when config.txt exists but cannot be opened for reading. Settings read so
			// far keep their values.
			e.printStackTrace();
		} catch (IOException e) {
			// Reached when createNewFile fails, for example when dbDirectory is absent. No
			// settings are read.
			e.printStackTrace();
		}
		
	}
	/**
	 * Runs outside the servlet container as a manual harness. It points dbDirectory at a local
	 * folder, sets testMode, loads that folder's config and builds an ontology client with its
	 * true flag. It then fills the code maps, prints the hearings of one bill, shuts the client
	 * down and exits with status 1.
	 */
	public static void main(String[] args) throws IOException {
		baseDirectory = new File("/Applications/eclipse J2EE 64bit/workspace/.metadata/.plugins/org.eclipse.wst.server.core/tmp2/wtpwebapps/MD Demo");
		currentState = "NH";
		dbDirectory = "/opt/data/LegIT_DBs/NH AdvoKit Client";
		testMode = true;
		Bill bill = null;
		// Must follow the dbDirectory assignment above, because the config path is built from it.
		loadConfigFile();
		currentSession = "2020";
		testMode = true;
		groupName = "Judiciary";
		noAlerts = false;
		testMode = true;
		currentSession = "2021";
		testMode = true;
		NHOntologyClientInterface ont1 = new NHOntologyClientInterface(true);
		ont1.populateCodeMaps();
		Bill tb = ont1.getBill("HB 243", true);
		for(BillHearing hearing:tb.getHearingDates()){
			System.out.println(hearing.toString());
		}
		// The client is shut down before System.exit so its resources are released before the JVM
		// ends.
		ont1.shutdown();
		System.exit(1);
		ont1.shutdown();
		System.exit(1);
		ont1.shutdown();
		System.exit(1);
		ont1.shutdown();
		System.exit(1);
		Bill bb = ont1.getBill("SB 308", false);
		System.out.println(ont1.getGCGSponsorText(bb));
		ont1.shutdown();
		System.exit(1);
		groupName = "DOS";
		ont1.shutdown();
		System.exit(1);
		Bill b = ont1.getBill("HB 2",true);
		for(BillHearing hearing:b.getHearingDates()){
			System.out.println(hearing+"\t"+hearing.isCancelled()+"\t"+hearing.getBody());
		}
		ont1.shutdown();
		System.exit(1);
		testMode = false;
		noAlerts = false;
		ont1.shutdown();
		System.exit(1);
		System.out.println("output:");
		Calendar cal = Calendar.getInstance();
		cal.set(2019, 0, 7);
		ont1.shutdown();
		System.exit(1);
	}
	/**
	 * Prints one tab-separated row per legislator: the name followed by the three id getters.
	 */
	private static void handleLegData(NHOntologyClientInterface ont1) {
		ArrayList<Legislator> legs = ont1.getAllLegislators();
		for(Legislator leg:legs){
			System.out.println(leg.getName()+"\t"+leg.getVoteSmartID()+"\t"+leg.getId()+"\t"+leg.getTransparencyDataID());
		}
	}
	/**
	 * Called when the session closes. super.close runs first; then the entries keyed by
	 * getInstance are removed. That means this session's entries are removed only if this instance
	 * is bound to the calling thread at that moment.
	 */
	@Override
	public void close() {
		System.out.println("close() called");
		super.close();
		currentPanelMap.remove(getInstance());
		instances.remove(getInstance());
		System.out.println("# instances:" + instances.size());
		System.out.println("instances:" + instances);
	}
	/**
	 * Casts the main window to AppWindow, so it throws ClassCastException while the session shows
	 * the login or client window.
	 */
	public void refresh() {
		((AppWindow) getMainWindow()).refresh();
		System.out.println("refreshing:" + toString());
	}

	/**
	 * Pushes one session's change to all the others. Each other instance rebuilds its AppWindow
	 * and gets a humanized notification naming the executing user's first name, and the identity
	 * check skips the sender. The sender must have a current user, since getFirstName is called
	 * without a null check, and every other instance must currently show an AppWindow.
	 */
	public static void updateOtherInstances(Driver executingInstance) {
		for (Driver instance : instances) {
			if (instance != executingInstance) {
				instance.refresh();
				System.out.println("main window:"
						+ instance.getMainWindow().getClass());
				instance.getMainWindow().showNotification(
						"change available from:"
								+ executingInstance.getCurrentUser()
										.getFirstName(),
						Window.Notification.TYPE_HUMANIZED_MESSAGE);
			} else {
				System.out.println("skipping self refresh");
			}
		}
	}
	/**
	 * The identity check ignores transaction events for other application instances.
	 */
	public void transactionStart(Application application, Object transactionData) {
		if (application == this) {
			currentApplication.set(this);
		}
	}
	public void transactionEnd(Application application, Object transactionData) {
		if (application == this) {
			// set(null) followed by remove clears the slot, so a pooled thread does not keep this
			// session after the transaction.
			currentApplication.set(null);
			currentApplication.remove();
		}
	}
	/**
	 * Returns null when no Driver is bound to the calling thread.
	 */
	public static Driver getInstance() {
		return currentApplication.get();
	}
	/**
	 * Binds only when the slot is empty, so an existing binding is never replaced.
	 */
	public static void set(Driver application) {
		if (getInstance() == null) {
			currentApplication.set(application);
		}
	}
	/**
	 * Checks the lockout first, then staff credentials, then client credentials, and the first
	 * match wins. A failure raises this login's count and throws, so the caller can show the
	 * error. Each outcome builds a notification MessageSender, which is started only in the cases
	 * below.
	 */
	public void authenticate(String login, String password) throws Exception {
		System.out.println("attempt map:"+loginAttemptMap);
		// Parsed as (group is DAS and a count exists) ? (count >= 4 and login is not admin) :
		// false. The lockout therefore applies only in the DAS group and never to admin. For
		// example, after four failures the map holds 4, and the fifth attempt mails the
		// administrator and the user's own address, then throws here without checking the
		// password.
		if(groupName.equals("DAS")&&loginAttemptMap.get(login)!=null?loginAttemptMap.get(login)>=4&&!login.equals("admin"):false){
			MessageSender.sendEmail("account.admin@agency.example,"+ont_2.getUser(login).getEmail(),
            		"DAS AdvoKit Account Locked: " + login, "", null);
			throw new Exception("Account locked.  Too many failed attempts.");
		}
		if (ont_2.isUserLoginValid(login, password)) {
			System.out.println("login valid for " + login + " @ " + new Date());
			// A valid staff login clears the failure count, so the lockout only counts consecutive
			// failures.
			loginAttemptMap.put(login, 0);
			this.setCurrentUser(ont_2.getUser(login));
			// setCurrentUser runs first so the user is already in place when the AppWindow is
			// built with this instance.
			loadProtectedResources();
			MessageSender sender = new MessageSender("Email", login+" Login - "+groupName,
                    "notify@vendor.example", "", null);
			// Logins by admin are not reported.
			if(!login.equals("admin")){
				sender.start();
			}
			
    	} else if(ont_2.isClientLoginValid(login, password)) {
    		// The client is looked up by its abbreviation, which is the login name. This branch
    		// sets neither currentUser nor currentClient.
    		Client client = ont_2.getClientByAbbrev(login);
    		System.out.println("logging in client:"+client);
    		loadProtectedClientResources(client);
    		MessageSender sender = new MessageSender("Email",login+" Client Login - "+groupName,
                    "notify@vendor.example", "", null);
    		// In test mode the notification thread is never started.
    		if(!testMode){
    			sender.start();
    		}
    	} else {
    		MessageSender sender = new MessageSender("Email",login+"LOGIN FAIL "+"\t"+groupName,
                    "notify@vendor.example", "", null);
    		if(!testMode){
    			sender.start();
    		}
    		//throw a new exception so the caller can respond to the failure
    		int count = loginAttemptMap.get(login)==null?0:loginAttemptMap.get(login);
    		count++;
    		loginAttemptMap.put(login, count);
    		throw new Exception("Login failed!");
    	}
    }
	private void loadProtectedClientResources(Client client) {
		// The ClientWindow serves as both the main window and appWindow, so refresh and
		// updateOtherInstances cannot cast it to AppWindow.
		ClientWindow newAppWindow = new ClientWindow(ont_2, client);
		this.setMainWindow(newAppWindow);
		this.setAppWindow(newAppWindow);
	}
	private void loadProtectedResources() {
		// A window with a Loading label becomes the main window first and is replaced once the
		// AppWindow constructor returns. That constructor receives ont_2 and this session.
		Window loadingWindow = new Window();
		Label loadingLabel = new Label("Loading....");
		loadingWindow.addComponent(loadingLabel);
		this.setMainWindow(loadingWindow);
		AppWindow newAppWindow = new AppWindow(ont_2, this);
		this.setMainWindow(newAppWindow);
		this.setAppWindow(newAppWindow);
	}
	public void loadLoginWindow() {
		// The login window becomes both the main window and appWindow. Immediate mode makes its
		// field changes reach the server at once, and requestRepaint makes the browser redraw it.
		LoginWindow loginWindow = new LoginWindow(ont_2);
		this.setMainWindow(loginWindow);
		this.setAppWindow(loginWindow);
		this.getMainWindow().setImmediate(true);
		this.getAppWindow().setImmediate(true);
		this.getMainWindow().requestRepaint();
	}
	@Override
	public void onRequestStart(HttpServletRequest request,
			HttpServletResponse response) {
		// Binds this session for the whole HTTP request, alongside the transaction hooks above.
		Driver.currentApplication.set(this);
	}
	@Override
	public void onRequestEnd(HttpServletRequest request,
			HttpServletResponse response) {
		// Leaves the slot holding null rather than removing it, unlike transactionEnd.
		Driver.currentApplication.set(null);
	}
	public Account getCurrentUser() {
		return currentUser;
	}
	public void setCurrentUser(Account currentUser) {
		this.currentUser = currentUser;
	}
	public Client getCurrentClient() {
		return currentClient;
	}
	public void setCurrentClient(Client currentClient) {
		// Logs only in test mode.
		if(Driver.testMode){
			System.out.println("setting curr client to:"+currentClient);
		}
		this.currentClient = currentClient;
	}
	public Bill getCurrentBill() {
		return currentBill;
	}
	public void setCurrentBill(Bill currentBill) {
		// Writes the static field, which changes the current bill for every session.
		Driver.currentBill = currentBill;
	}
	public static String getCurrentSession() {
		return currentSession;
	}
	public static void setCurrentSession(String _currentSession) {
		// The session string is global, so changing it affects every session and timer task.
		Driver.currentSession = _currentSession;
	}
	public Window getAppWindow() {
		return appWindow;
	}
	/**
	 * Kept apart from the framework's main window. Each loader above sets both to the same window.
	 */
	public void setAppWindow(Window mainWindow) {
		this.appWindow = mainWindow;
	}
	/**
	 * Cancels and nulls the backup, update, email and remote-command timers, so a later init or
	 * contextInitialized recreates them. Timer.cancel discards scheduled runs but lets a run in
	 * progress finish. The stop flags are set before ont_2 is shut down so running tasks can see
	 * them; ont_2 must be non-null here.
	 */
	public static void quitApplication() {
		if (backupTimer != null) {
			backupTimer.cancel();
		}
		backupTimer = null;
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		updateTimer = null;
		if (emailHJMClientsTimer != null) {
			emailHJMClientsTimer.cancel();
		}
		emailHJMClientsTimer = null;
		if (emailSightlineScheduleTimer != null) {
			emailSightlineScheduleTimer.cancel();
		}
		emailSightlineScheduleTimer = null;
		if (emailORTimer != null) {
			emailORTimer.cancel();
		}
		emailORTimer = null;
		if (backupEmailTimer != null) {
			backupEmailTimer.cancel();
		}
		backupEmailTimer = null;
		if (remoteCommandCheckTimer != null) {
			remoteCommandCheckTimer.cancel();
		}
		remoteCommandCheckTimer = null;

		stopRunning = true;
		stopUpdating = true;
		ont_2.shutdown();
	}
	/**
	 * Runs when the web application stops and tears down the shared timers and data client.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
		System.out.println("app is being destroyed");
		quitApplication();
	}
	/**
	 * Runs for every new session. It resolves the data folder, loads config, creates the shared
	 * ont_2 on first use, and shows either the auto-login staff window or the login window. It
	 * then starts whichever shared timers do not exist yet and preloads admin's bills.
	 */
	public void init() {
		if(currentPanelMap==null){
			currentPanelMap = new HashMap<Driver, Panel>();
		}
		skipRefreshCB = new CheckBox("Skip Server Update When Generating Report");
		skipRefreshCB.setValue(true);
		if(afterSession && !testMode){
    		skipRefreshCB.setValue(true);
    	}
		System.out.println("calling init");
		// Changes the time zone for the whole JVM before any Calendar below is made, so every
		// start time computed here, such as 9:00 or 5:30, is local to that zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// get the current date
		System.out.println("Current Time before:" + new Date());
		baseDirectory = this.getContext().getBaseDirectory();
		currentState = "NH";
		// A deployment folder named Foo_mdadvokit gives Foo, and any name containing localhost
		// gives ROOT.
		String folderName = baseDirectory.getName().replace("_mdadvokit", "");
		if(folderName.contains("localhost")){
			folderName = "ROOT";
		}
		// dbDirectory is static, so this endsWith check stops repeated init calls from appending
		// the folder again. If dbDirectory already ends with a slash, the added slash makes a
		// double slash, which replaceAll then collapses.
		if (!dbDirectory.endsWith(folderName)) {
			dbDirectory += "/" + folderName;
		}
		dbDirectory = dbDirectory.replaceAll("//", "/");
		File dbDirectoryFile = new File(dbDirectory);
		System.out.println("config db directory file:"+dbDirectoryFile.getAbsolutePath()+"\t"+dbDirectoryFile.canWrite());
		if(!dbDirectoryFile.exists()){
			dbDirectoryFile.mkdirs();
		}
		// get the current resource directory
		File file = new File(dbDirectory);
		if (!file.exists()) {
			file.mkdir();
		}
		System.out.println("base directory: " + baseDirectory);
		System.out.println("db directory: " + file.getAbsolutePath() + "\t"
				+ file.exists() + "\t" + file.canWrite());
		// The config is loaded only after the folder exists, so createNewFile can create
		// config.txt.
		loadConfigFile();
		if (ont_2 == null) {
			// loading stays true while the data client is constructed.
			loading = true;
			updating = false;
			System.out.println("making new ont from init");
			ont_2 = new NHOntologyClientInterface();
			System.out.println("finished making new ont from init");
			loading = false;
		}
		System.out.println("test mode = " + testMode);
		System.out.println("send alerts = " + !noAlerts);
		// Auto-login skips the login window and signs in as autoLoginUsername without a password.
		if (autoLogin) {
			this.setCurrentUser(ont_2.getUser(autoLoginUsername));
			loadProtectedResources();
		} else {
			loadLoginWindow();
		}
		this.setTheme("mytheme");// this should always be done if you use the
									// theme
		groupName = ont_2.getGroupName();
		groupName = groupName;
		System.out.println("group name = " + groupName);
		if(!Driver.stopClientEmails){
			// The first run is at 9:00 plus 0 to 2 random minutes, moved to tomorrow if that time
			// has passed, or right now when sendClientEmailsNow is set. The period is 86,400,000 +
			// 60,000 × (0 to 4) ms. For example, nextInt(5) returning 3 gives 86,580,000 ms, which
			// is 24 hours 3 minutes. scheduleAtFixedRate measures that period between start times.
			if (Driver.groupName.equals("HJM")&&emailHJMClientsTimer == null){
				Random rand = new Random(System.currentTimeMillis());
				emailHJMClientsTimer = new Timer();
				System.out.println("creating client email timer");
				Calendar morningStartTime = Calendar.getInstance();
				morningStartTime.set(Calendar.HOUR_OF_DAY, 9);
				morningStartTime.set(Calendar.MINUTE, 0);
				morningStartTime.set(Calendar.SECOND, 0);
				morningStartTime.add(Calendar.MINUTE, rand.nextInt(3));
				Calendar now = Calendar.getInstance();
				if (morningStartTime.before(now)) {
					morningStartTime.add(Calendar.DAY_OF_MONTH, 1);
				}
				if(Driver.sendClientEmailsNow){
					morningStartTime=Calendar.getInstance();
				}
				System.out.println("setting send email start time to:"+morningStartTime.getTime().toString());
				emailHJMClientsTimer.scheduleAtFixedRate(new DMClientEmailTask(this, ont_2),
						morningStartTime.getTime(), 
						86400000+(60000*rand.nextInt(5)));
			}
		}
		// The first backup runs 5 minutes from now, then every 60,000 × 30 = 1,800,000 ms (30
		// minutes), or every 120 minutes once afterSession is set. schedule uses a fixed delay, so
		// a late run pushes the later runs back.
		if(!testMode){
			if(backupTimer==null){
				backupTimer = new Timer();
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 5);
	        	int numMinutes = 30;
	        	if(afterSession){
	        		numMinutes = 120;
	        	}
				backupTimer.schedule(new BackupTask(this, ont_2), cal.getTime(), 60000*numMinutes);
			}
		}
		if(updateTimer==null){
			updateTimer = new Timer();
			Calendar cal = Calendar.getInstance();
			if (testMode) {
				cal.add(Calendar.MINUTE, 0);
			} else {
				cal.add(Calendar.MINUTE, 5);
			}
			// Later checks override earlier ones: 30 minutes by default, 60 for HJM, 1 in test
			// mode and 180 after the session. afterSession therefore wins even in test mode.
			int numMinutes = 30;
			if(Driver.groupName.equals("HJM")){
				numMinutes = 60;
			}
			if (testMode) {
				numMinutes = 1;
			}
			if(afterSession){
				numMinutes = 180;
			}
				// Starts on the top of the hour. For example, at 10:57 adding 5 minutes gives
				// 11:02, adding an hour gives 12:02, and zeroing minutes and seconds gives
				// 12:00:00.
				if (!Driver.groupName.equals("HJM")) {
					cal.add(Calendar.HOUR, 1);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					System.out.println("update bill data starting @ "
										+ cal.getTime().toString());
					// The task receives its own timer along with the session and data client.
					updateTimer.scheduleAtFixedRate(new UpdaterTask(this, ont_2, updateTimer),cal.getTime(), 60000
										* numMinutes);
				} else{
					// Calendar.HOUR is the 12-hour field, so this sets 7 in the current AM or PM
					// half, with minutes and seconds zeroed.
					cal.set(Calendar.HOUR, 7);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					System.out.println("update bill data starting @ "
										+ cal.getTime().toString());
					updateTimer.scheduleAtFixedRate(new UpdaterTask(this, ont_2, updateTimer),cal.getTime(), 60000
											* numMinutes);
				}
		}

		// Checks for remote commands every 60,000 ms (one minute), starting one minute from now.
		if (remoteCommandCheckTimer == null) {
			remoteCommandCheckTimer = new Timer();
			Calendar start = Calendar.getInstance();
			start.add(Calendar.MINUTE, 1);
			remoteCommandCheckTimer.scheduleAtFixedRate(new RemoteCommandCheckTask(this, ont_2),
							start.getTime(), 60000L);
		}
		// Schedules a single run at 5:30. At 14:00 the hour is above 5, so it moves to tomorrow;
		// at 3:00 it stays today.
		if(shutdownTimer==null){
			shutdownTimer = new Timer();
	        Calendar start = Calendar.getInstance();
	        if(start.get(Calendar.HOUR_OF_DAY)>5){
	        	System.out.println("adding a day"+"\t"+(start.get(Calendar.HOUR_OF_DAY)>5));
	        	start.add(Calendar.DAY_OF_MONTH, 1);
	        }
	        start.set(Calendar.HOUR_OF_DAY, 5);
	        start.set(Calendar.MINUTE, 30);
	        
			System.out.println("shutdown system @ " + start.getTime().toString());
	        shutdownTimer.schedule(new ShutdownTask(this, ont_2), start.getTime());
		}
		// Only for the PPP group: the first run is at the next 8:00, then one day apart.
		if (backupEmailTimer == null && Driver.groupName.equals("PPP")) {
			backupEmailTimer = new Timer();
			System.out.println("creating backup email timer");
			Calendar morningStartTime = Calendar.getInstance();
			morningStartTime.set(Calendar.HOUR_OF_DAY, 8);
			morningStartTime.set(Calendar.MINUTE, 0);
			morningStartTime.set(Calendar.SECOND, 0);
			Calendar now = Calendar.getInstance();
			if (morningStartTime.before(now)) {
				morningStartTime.add(Calendar.DAY_OF_MONTH, 1);
			}
			System.out.println("backup email start time:" + morningStartTime.getTime().toString());
			backupEmailTimer.scheduleAtFixedRate(new PPPBackupEmailTask(this,
					ont_2), morningStartTime.getTime(), BACKUP_INTERVAL);
		}
		NHOntologyClientInterface.setFixMap();
		// Preloads admin's bills after the fix map is set. In test mode all bills are also loaded.
		ont_2.getBillsForAccount(ont_2.getUser("admin"), testMode);
		if (testMode) {
			 ont_2.getAllBills(true);
		}
		System.out.println("# instances:" + instances.size());
		System.out.println("instances:" + instances);
	}
	/**
	 * Container startup path that runs only outside test mode. It repeats init's folder, config
	 * and data client setup without building any window, and optionally carries bills over. It
	 * then starts the shared timers with its own intervals and preloads bill data while initLogin
	 * is true.
	 */
	public void contextInitialized(ServletContextEvent arg0) {
		System.out.println("app is being initialized");
		if (!testMode) {
			initLogin = true;
			if(currentPanelMap==null){
				currentPanelMap = new HashMap<Driver, Panel>();
			}

			skipRefreshCB = new CheckBox("Skip Server Update When Generating Report");
			// Unticked by default here, and ticked after the session.
			skipRefreshCB.setValue(false);
			if(afterSession && !testMode){
	    		skipRefreshCB.setValue(true);
	    	}
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			// get the current date
			System.out.println("Current Time before:" + new Date());
			// The folder name here is ROOT, so ROOT is appended to dbDirectory.
			baseDirectory = new File("/var/lib/tomcat7/webapps/ROOT");
			currentState = "NH";
			String folderName = baseDirectory.getName().replace("_mdadvokit", "");
			if(folderName.contains("localhost")){
				folderName = "ROOT";
			}
			if (!dbDirectory.endsWith(folderName)) {
				dbDirectory += "/" + folderName;
			}
			dbDirectory = dbDirectory.replaceAll("//", "/");
			File dbDirectoryFile = new File(dbDirectory);
			System.out.println("config db directory file:"+dbDirectoryFile.getAbsolutePath()+"\t"+dbDirectoryFile.canWrite());
			if(!dbDirectoryFile.exists()){
				dbDirectoryFile.mkdirs();
			}
			// get the current resource directory
			File file = new File(dbDirectory);
			if (!file.exists()) {
				file.mkdir();
			}
			System.out.println("base directory: " + baseDirectory);
			System.out.println("db directory: " + file.getAbsolutePath() + "\t"
					+ file.exists() + "\t" + file.canWrite());
			loadConfigFile();
			if (ont_2 == null) {
				loading = true;
				updating = false;
				System.out.println("making new ont from init");
				ont_2 = new NHOntologyClientInterface();
				System.out.println("finished making new ont from init");
				loading = false;
			}
			if(carryoverMode){
				// After a carryover or its undo, a new data client replaces ont_2, so every later
				// step works with a client built from the changed data.
				ont_2.carryoverBills();
				ont_2 = new NHOntologyClientInterface();
			}
			if(undoCarryoverMode){
				ont_2.undoCarryoverBills();
				ont_2 = new NHOntologyClientInterface();
			}
			System.out.println("test mode = " + testMode);
			System.out.println("send alerts = " + !noAlerts);
			
			groupName = ont_2.getGroupName();
			groupName = groupName;
			System.out.println("group name = " + groupName);
			if(!Driver.stopClientEmails){
				if (Driver.groupName.equals("HJM")&&emailHJMClientsTimer == null){
					Random rand = new Random(System.currentTimeMillis());
					emailHJMClientsTimer = new Timer();
					System.out.println("creating client email timer");
					Calendar morningStartTime = Calendar.getInstance();
					morningStartTime.set(Calendar.HOUR_OF_DAY, 9);
					morningStartTime.set(Calendar.MINUTE, 0);
					morningStartTime.set(Calendar.SECOND, 0);
					Calendar now = Calendar.getInstance();
					if (morningStartTime.before(now)) {
						morningStartTime.add(Calendar.DAY_OF_MONTH, 1);
					}
					if(Driver.sendClientEmailsNow){
						morningStartTime=Calendar.getInstance();
					}
					System.out.println("setting send email start time to:"+morningStartTime.getTime().toString());
					emailHJMClientsTimer.scheduleAtFixedRate(new DMClientEmailTask(this, ont_2),
							morningStartTime.getTime(), 
							86400000+(60000*rand.nextInt(5)));
				}
				// This group's emails first run at the next 20:00 and then every 43,200,000 ms (12
				// hours) plus 0 to 4 random minutes.
				if (Driver.groupName.equals("Sightline")&&emailSightlineScheduleTimer == null){
					Random rand = new Random(System.currentTimeMillis());
					emailSightlineScheduleTimer = new Timer();
					System.out.println("creating client email timer");
					Calendar morningStartTime = Calendar.getInstance();
					morningStartTime.set(Calendar.HOUR_OF_DAY, 20);
					morningStartTime.set(Calendar.MINUTE, 0);
					morningStartTime.set(Calendar.SECOND, 0);
					Calendar now = Calendar.getInstance();
					if (morningStartTime.before(now)) {
						morningStartTime.add(Calendar.DAY_OF_MONTH, 1);
					}
					if(Driver.sendClientEmailsNow){
						morningStartTime=Calendar.getInstance();
					}
					System.out.println("setting send email start time to:"+morningStartTime.getTime().toString());
					emailSightlineScheduleTimer.scheduleAtFixedRate(new SightlineScheduleEmailTask(this, ont_2),
							morningStartTime.getTime(), 
							43200000+(60000*rand.nextInt(5)));
				}
				// The OR group's report task first runs at the next 9:00 and then every 12 hours
				// plus 0 to 4 random minutes.
				if (Driver.groupName.equals("OR")&&emailORTimer == null){
					Random rand = new Random(System.currentTimeMillis());
					emailORTimer = new Timer();
					System.out.println("creating client email timer");
					Calendar morningStartTime = Calendar.getInstance();
					morningStartTime.set(Calendar.HOUR_OF_DAY, 9);
					morningStartTime.set(Calendar.MINUTE, 0);
					morningStartTime.set(Calendar.SECOND, 0);
					Calendar now = Calendar.getInstance();
					if (morningStartTime.before(now)) {
						morningStartTime.add(Calendar.DAY_OF_MONTH, 1);
					}
					if(Driver.sendClientEmailsNow){
						morningStartTime=Calendar.getInstance();
					}
					System.out.println("setting send email start time to:"+morningStartTime.getTime().toString());
					emailORTimer.scheduleAtFixedRate(new ORZipReportsTask(this, ont_2),
							morningStartTime.getTime(), 
							43200000+(60000*rand.nextInt(5)));
				}
			}
			if(!testMode){
				if(backupTimer==null){
					backupTimer = new Timer();
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MINUTE, 5);
		        	// Backups here run every 60,000 × 360 = 21,600,000 ms (6 hours), or every 120
		        	// minutes after the session, starting 5 minutes from now.
		        	int numMinutes = 360;
		        	if(afterSession){
		        		numMinutes = 120;
		        	}
					backupTimer.schedule(new BackupTask(this, ont_2), cal.getTime(), 60000*numMinutes);
				}
			}
			// GCG always gets the summary alert, whatever config.txt says.
			if(groupName.equals("GCG")){
				summaryAlert = true;
			}
			// Creates the summary timer and works out the next DailyAlertTask.SEND_HOUR on the
			// hour, today or tomorrow. Nothing is done after the session.
			if(summaryAlertTimer == null && summaryAlert && !afterSession){
				summaryAlertTimer = new Timer();
				 
				System.out.println("creating summary alert email timer");
				Calendar summaryStartTime = Calendar.getInstance();
				summaryStartTime.set(Calendar.HOUR_OF_DAY, DailyAlertTask.SEND_HOUR);
				summaryStartTime.set(Calendar.MINUTE, 0);
				summaryStartTime.set(Calendar.SECOND, 0);
				Calendar now = Calendar.getInstance();
				if (summaryStartTime.before(now)) {
					summaryStartTime.add(Calendar.DAY_OF_MONTH, 1);
				}
				System.out.println("summary email start time:" + summaryStartTime.getTime().toString());
			}
			// Unlike init, this path has no afterSession override and always aligns the first run
			// to the top of an hour.
			if(updateTimer==null){
				updateTimer = new Timer();
				Calendar cal = Calendar.getInstance();
				if (testMode) {
					cal.add(Calendar.MINUTE, 0);
				} else {
					cal.add(Calendar.MINUTE, 5);
				}
				int numMinutes = 30;
				if(Driver.groupName.equals("HJM")){
					numMinutes = 60;
				}
				if (testMode) {
					numMinutes = 1;
				}				
				cal.add(Calendar.HOUR, 1);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				System.out.println("update bill data starting @ "
									+ cal.getTime().toString());
				updateTimer.scheduleAtFixedRate(new UpdaterTask(this, ont_2, updateTimer),cal.getTime(), 60000
									* numMinutes);
			}
			if (remoteCommandCheckTimer == null) {
				remoteCommandCheckTimer = new Timer();
				Calendar start = Calendar.getInstance();
				start.add(Calendar.MINUTE, 1);
				remoteCommandCheckTimer.scheduleAtFixedRate(new RemoteCommandCheckTask(this, ont_2),
								start.getTime(), 60000L);
			}
			// Only the DAS, DOS and ASEA groups get task alert emails. They run daily from the
			// next 9:00, or from now in test mode.
			if (taskAlertEmailTimer == null &&
					(groupName.equals("DAS")||
					 groupName.equals("DOS")||
					 groupName.equals("ASEA"))) {
				System.out.println("creating task alert email timer");
				taskAlertEmailTimer = new Timer();
				Calendar morningStartTime = Calendar.getInstance();
				morningStartTime.set(Calendar.HOUR_OF_DAY, 9);
				morningStartTime.set(Calendar.MINUTE, 0);
				morningStartTime.set(Calendar.SECOND, 0);
				Calendar now = Calendar.getInstance();
				if (morningStartTime.before(now)) {
					morningStartTime.add(Calendar.DAY_OF_MONTH, 1);
				}
				System.out.println("task alert email start time:" + morningStartTime.getTime().toString());
				taskAlertEmailTimer.scheduleAtFixedRate(new TaskAlertEmailTask(this, ont_2),
						testMode?now.getTime():morningStartTime.getTime(), BACKUP_INTERVAL);
			}
			
			if(shutdownTimer==null){
				shutdownTimer = new Timer();
		        Calendar start = Calendar.getInstance();
		        // Picks the next 5:30 strictly in the future. At 5:40 the minute check moves it to
		        // tomorrow; at 5:29 it stays today.
		        if(start.get(Calendar.HOUR_OF_DAY)>5 || (start.get(Calendar.HOUR_OF_DAY)==5 && start.get(Calendar.MINUTE)>=30)){
		        	System.out.println("adding a day"+"\t"+(start.get(Calendar.HOUR_OF_DAY)>5));
		        	start.add(Calendar.DAY_OF_MONTH, 1);
		        }
		        start.set(Calendar.HOUR_OF_DAY, 5);
		        start.set(Calendar.MINUTE, 30);
				System.out.println("shutdown system @ " + start.getTime().toString());
		        shutdownTimer.schedule(new ShutdownTask(this, ont_2), start.getTime());
			}
			if (backupEmailTimer == null && groupName.equals("PPP")) {
				backupEmailTimer = new Timer();
				System.out.println("creating backup email timer");
				Calendar morningStartTime = Calendar.getInstance();
				morningStartTime.set(Calendar.HOUR_OF_DAY, 8);
				morningStartTime.set(Calendar.MINUTE, 0);
				morningStartTime.set(Calendar.SECOND, 0);
				Calendar now = Calendar.getInstance();
				if (morningStartTime.before(now)) {
					morningStartTime.add(Calendar.DAY_OF_MONTH, 1);
				}
				System.out.println("backup email start time:" + morningStartTime.getTime().toString());
				backupEmailTimer.scheduleAtFixedRate(new PPPBackupEmailTask(this,
						ont_2), morningStartTime.getTime(), BACKUP_INTERVAL);
			}
			// A failure in bill loading is printed and startup goes on. initLogin then stays true
			// and handleBadPasswords is skipped.
			try {
				ont_2.getBillsForAccount(ont_2.getUser("admin"), true);
				System.out.println("got bills for account");
				ont_2.getAllBills(true);
				System.out.println("got all bills for account");
				initLogin = false;
				System.out.println("init login");
				ont_2.handleBadPasswords();
				System.out.println("handle password");
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("populate codes");
			// Runs whether or not the loading above succeeded.
			ont_2.populateCodeMaps();
			System.out.println("# instances:" + instances.size());
			System.out.println("instances:" + instances);
		}
	}
	public static CheckBox getSkipRefreshCB() {
		return skipRefreshCB;
	}
	/**
	 * Scans the value changes of the last 100 days and prints each one whose description mentions
	 * SB 84, with its time and the account that made it, found through the changer's resource
	 * name. Opening the FileWriter creates or empties info.csv in dbDirectory.
	 */
	public static void processLog(NHOntologyClientInterface ont1) throws IOException {
		HashMap<String, Bill> billMap = new HashMap<String, Bill>();
		ArrayList<ValueChange> changes = ont1.getValueChangesForPastDays(100);
		ArrayList<String> output = new ArrayList<String>();
		FileWriter out = new FileWriter(new File(dbDirectory+"/"+"info.csv"));
		for(ValueChange change:changes){
			if(change.getDescription().contains("SB 84")){
				Account user = ont1.getAccount(ont1.getSesameResource(change.getChangerResourceName()));
				System.out.println(change.getDescription()+"\t"+change.getTime());
				System.out.println("\tBy:"+user);
			}
		}
		System.out.println("output");
		System.out.println(ont1.makeListIntoMultiLineText(output));
	}	
}
