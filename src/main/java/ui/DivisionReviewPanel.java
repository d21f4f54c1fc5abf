/*
 * Builds a three-column Vaadin screen: a bill list with its controls on the left, the selected
 * bill's synopsis and text in the middle, and editors for tracking, alerts, assignments,
 * positions, notes and attached files on the right. Nearly every branch compares Driver.groupName
 * with fixed group strings, so one class serves several groups with different columns, controls
 * and bill sources. Each constructor settles the client and then calls refresh, which rebuilds all
 * components, wires their listeners and finally loads bills through refreshBillsTable. Selecting a
 * table row rebuilds the middle and right columns. Their listeners write straight to the ontology
 * and read the shared fields client, bill, user and leadForClient at the moment they fire.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.FileResource;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Link;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;
import org.vaadin.openesignforms.ckeditor.CKEditorConfig;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

import util.AES;
import util.Account;
import util.Alert;
import util.Bill;
import util.BillDocument;
import util.Client;
import util.Committee;
import util.Document;
import util.FileDownloadResource;
import util.Legislator;
import util.MessageSender;
import util.UploadReceiverForBillFile;
import util.ValueChange;

/**
 * Group-specific behaviour is keyed on Driver.groupName throughout. The component tree is rebuilt
 * by refresh, which removes earlier components before adding new ones.
 */
public class DivisionReviewPanel extends SystemPanel {

	/**
	 * Created anew on every refresh. The report button hands it to the Reports threads, either as
	 * a constructor argument or, for HGOP, through the panel's progressBar field.
	 */
	private ProgressIndicator progressBar;
	private NHOntologyClientInterface ontology;
	private Client client;
	private Table filesTable;
	private Table billsTable;
	private VerticalLayout editorLayout;
	private VerticalLayout readingLayout;
	/**
	 * The bill picked in billsTable. The selection listener sets it, and the nested note, alert,
	 * assignment, position, track and upload listeners read this field when they fire instead of
	 * keeping a local copy, so they act on whichever bill is selected at that moment. The note
	 * listener may replace it with a freshly loaded instance.
	 */
	private Bill bill = null;
	private CheckBox limitCB = new CheckBox();
	private PopupDateField thisWeekDF = new PopupDateField("Week Start Date");
	/**
	 * Stays null unless refresh creates it, which happens when Driver.showClientsTab is set or the
	 * group is DAS or DES.
	 */
	private com.vaadin.ui.ComboBox clientsCB = null;
	/**
	 * Recreated on every bill selection. The section combo box listener enables or disables
	 * whichever instance is current and checks it for null first, since no bill may have been
	 * selected yet.
	 */
	protected CheckBox trackCB;
	private TextField billNumTF;
	private Button addButton;
	/**
	 * The signed-in account. It is reloaded from Driver in refresh, in refreshBillsTable and in
	 * the HGOP branches, and read by the filter box, the note captions and keys, and the DOS
	 * report.
	 */
	private Account user;
	private CheckBox filterCB;
	/**
	 * Set in refresh when the current account leads any client. DOS shows the assignment editor
	 * only when this is true or Driver.testMode is set.
	 */
	private boolean isDivLead;
	/**
	 * The first client, in the order getClients returns them, on which the account is lead, or
	 * null when there is none. Assignment options and selections only list accounts assigned to
	 * this client, so a null value leaves the assignment box empty.
	 */
	private Client leadForClient;

	/**
	 * Takes the client from Driver.defaultClient by looking it up again by name as the admin user.
	 * For the DOS group, when that gives nothing, the client with abbreviation DOS is used.
	 * refresh runs last because it reads client to set the caption and the section selection.
	 */
	public DivisionReviewPanel(NHOntologyClientInterface initOnt) {
		super();

		ontology = initOnt;
		client = null;

		if (Driver.defaultClient != null) {
			client = ontology.getClient(ontology.getUser("admin"),
					Driver.defaultClient.getName());
		}

		// Only the DOS group has a fallback; every other group keeps a null client here when there
		// is no default client.
		if (client == null && Driver.groupName.equals("DOS")) {
			client = ontology.getClientByAbbrev("DOS");
		}

		refresh();
	}

	/**
	 * Uses the supplied client, which may be null, and falls back to the DOS client for that
	 * group. It then builds the panel the same way as the other constructor, but also marks the
	 * panel immediate.
	 */
	public DivisionReviewPanel(NHOntologyClientInterface initOnt,
			Client initClient) {
		super();

		ontology = initOnt;
		client = initClient;

		if (client == null && Driver.groupName.equals("DOS")) {
			client = ontology.getClientByAbbrev("DOS");
		}

		this.setImmediate(true);

		refresh();
	}

	/**
	 * Replaces every row of billsTable with the given bills after a group-specific sort. Rows are
	 * keyed by the Bill object itself, so the table's value is the selected Bill and select(b)
	 * finds the row for a Bill. The method also sets the caption, page length and cache rate. An
	 * empty list clears the table.
	 */
	protected void refreshBillsTable(ArrayList<Bill> bills) {
		if (Driver.testMode) {
			System.out.println("# bills in:" + bills.size() + "\t" + bills);
		}

		// Start and end times bracket the whole rebuild and are printed as the elapsed
		// milliseconds.
		long start = System.currentTimeMillis();

		user = Driver.getInstance().getCurrentUser();
		// DOS sorts without priority and HGOP by hearing and committee, both through the ontology,
		// which returns the list to use. Every other group uses Bill's natural ordering, which
		// sorts the passed list in place.
		if (Driver.groupName.equals("DOS")) {
			bills = ontology.sortBillsIgnoringPriority(bills);
		} else if (Driver.groupName.equals("HGOP")) {
			bills = ontology.sortBillsByHearingAndComm(bills);
		} else {

			System.out.println("sorting bills");
			Collections.sort(bills);
		}

		if (Driver.testMode) {
			System.out.println("sorted bills");
			for (Bill bill : bills) {
				System.out.println("*" + bill.getBillNum() + "\t"
						+ bill.getFullLSR() + "*");
			}
		}

		System.out.println("# bills = " + bills.size());

		billsTable.removeAllItems();
		int index = 0;
		int count = 0;

		// count goes up for every bill in the input list, including ones skipped below, and feeds
		// the table caption.
		for (Bill bill : bills) {
			count++;
			String billNumField = bill.getBillNum();

			// A crossfiled number is shown in parentheses only when it is longer than three
			// characters, so "HB 12" with crossfiled "SB 34" becomes "HB 12 (SB 34)". A value of
			// three characters or fewer is ignored.
			if (bill.getCrossfiledBillNum() != null
					&& bill.getCrossfiledBillNum().length() > 3) {
				billNumField += " (" + bill.getCrossfiledBillNum() + ")";
			}

			// These four groups get no priority star and need no client, so the empty block lets
			// them go straight to row creation.
			if (Driver.groupName.equals("DOT") || Driver.groupName.equals("DOS")
					|| Driver.groupName.equals("HGOP")
					|| Driver.groupName.equals("DRA")) {

			} else {
				if (client == null) {
					continue;// don't show anything for client mode
				}

				// Bills the ontology marks as priority for the client get a leading "* ", so "HB
				// 12" is shown as "* HB 12".
				if (ontology.isBillPriorityForClient(client, bill)) {
					billNumField = "* " + billNumField;
				}
			}

			// The first cell is a link to the URL getURLForBill returns, opened in a new browser
			// window through the "_blank" target.
			com.vaadin.ui.Link link = new com.vaadin.ui.Link(billNumField,
					new ExternalResource(
							NHOntologyClientInterface.getURLForBill(bill)));
			link.setTargetName("_blank");

			// The box is ticked when the client has a non-empty position on the bill. For DOT, DOS
			// and HGOP it is set to unticked before getClientPosition is ever called. It is
			// read-only, so it only displays state, and it is placed in a row only for DAS and
			// DES.
			SortableCheckBox cb = new SortableCheckBox();
			if (Driver.groupName.equals("DOT")
					|| Driver.groupName.equals("DOS")
					|| Driver.groupName.equals("HGOP")
					|| ontology.getClientPosition(client, bill).length() == 0) {
				cb.setValue(false);
			} else {
				cb.setValue(true);
			}
			cb.setReadOnly(true);

			String timeText = "";
			// The pattern gives the weekday, month/day, a two-digit year and 12-hour time with an
			// AM/PM marker. Bills without a hearing date leave the cell empty, and only HGOP rows
			// show this cell.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE M/d/yy h:mm a");
			if (bill.getLastHearingDate() != null) {
				timeText = sdf.format(bill.getLastHearingDate().getTime());
			}

			// A read-only text area with a fixed height of 150 holds the title inside the cell.
			TextArea titleTA = new TextArea();
			titleTA.setValue(bill.getTitle());
			titleTA.setReadOnly(true);
			titleTA.setHeight("150");

			// Each cell array must match the container properties refresh defines for the group:
			// four cells for HGOP (link, title, hearing time, committee), three for DAS and DES
			// (adding the position box) and two for every other group. Vaadin rejects a row whose
			// cell count differs from the column count.
			if (Driver.groupName.equals("HGOP")) {

				billsTable.addItem(new Object[] { link, titleTA, timeText,
						bill.getCurrentCommitteeName() }, bill);
			} else if (Driver.groupName.equals("DAS")
					|| Driver.groupName.equals("DES")) {
				billsTable.addItem(new Object[] { link, titleTA, cb }, bill);
			} else {
				billsTable.addItem(new Object[] { link, titleTA }, bill);
			}
		}

		billsTable.setCaption(count + " Bills");

		// The page length is the bill count plus two, capped at 4 rows for AFLCIO and at 10 rows
		// otherwise. For example, 3 bills give 5 rows and 25 bills give 10. An empty list still
		// gives 2, so the division below never divides by zero.
		if (Driver.groupName.equals("AFLCIO")) {
			billsTable.setPageLength(Math.min(bills.size() + 2, 4));
		} else {
			billsTable.setPageLength(Math.min(bills.size() + 2, 10));
		}

		// This is integer division of the bill count by the page length. For example, 25 bills
		// over 10 rows give a cache rate of 2, while any list shorter than the page length gives
		// 0.
		billsTable.setCacheRate(bills.size() / billsTable.getPageLength());
		billsTable.refreshRowCache();
		long end = System.currentTimeMillis();

		System.out.println("refresh bills table in:" + (end - start));
	}

	/**
	 * Rebuilds the attached-file table for one bill from the ontology's file list, which is read
	 * as the admin user. Each row holds a download button, the file name and a delete button. The
	 * delete handler and the upload finished listener call this again afterwards, so the table
	 * follows the ontology's file list.
	 */
	protected void refreshFilesTable(final Bill bill) {

		filesTable.removeAllItems();

		int index = 0;

		ArrayList<Document> docs = ontology.getBillFiles(
				ontology.getUser("admin"), bill);

		for (final Document doc : docs) {
			Button downloadButton = new Button("Get");
			downloadButton.setStyleName("link");
			downloadButton.setData(doc);
			// Reads the Document from the button's data at click time. It then opens the file,
			// located at Driver.dbDirectory joined with the document's relative path, in a new
			// window through FileDownloadResource.
			downloadButton.addListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
					Button button = event.getButton();
					Document d = (Document) button.getData();

					String path = Driver.dbDirectory + "/" + d.getPath();
					System.out.println("download " + path);
					File file = new File(path);

					FileDownloadResource fdr = new FileDownloadResource(file,
							getApplication());
					Driver.getInstance().getMainWindow()
							.open(fdr, "_blank");
				}
			});

			String name = doc.getName();

			final Button deleteButton = new Button("Del");
			deleteButton.setStyleName("link");
			deleteButton.setData(doc);

			// The order matters here. The MSBA notice is built and sent while the file is still on
			// disk, then the file is made writable and deleted, the ontology link is removed, and
			// the table is rebuilt. The message reads the client's name and abbreviation, so
			// client must be non-null when this handler runs.
			deleteButton.addListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
					Button button = event.getButton();
					Document d = (Document) button.getData();

					String path = Driver.dbDirectory + "/" + d.getPath();
					System.out.println("delete " + path);
					File file = new File(path);

					String message = "";
					message += "Section: " + client.getName() + "\n";
					message += "Bill: " + bill.getBillNum() + " - "
							+ bill.getTitle() + "\n";
					message += "Deleted File: " + file.getName() + "\n\n";

					if (Driver.groupName.equals("MSBA")) {
						MessageSender
								.sendEmail(
										"notices@section-alerts.example ",
										client.getAbbrev() + " Deleted File from "
												+ bill.getBillNum(), message,
										file);
					}

					// setWritable(true, false) grants write permission to all users, not only the
					// owner, before the delete. The printed canWrite result is diagnostic output.
					file.setWritable(true, false);
					System.out.println(file.canWrite());
					file.delete();

					// The ontology record is removed whatever file.delete returned.
					ontology.removeFileFromBill(ontology.getUser("admin"),
							bill, d);

					refreshFilesTable(bill);
				}
			});

			final com.vaadin.ui.TextArea ta = new com.vaadin.ui.TextArea();
			ta.setSizeFull();
			ta.setImmediate(true);
			ta.setValue(AES.decrypt(doc.getNote()));
			ta.setData(doc);

			ta.addListener(new Property.ValueChangeListener() {
				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					String note = ta.getValue().toString();

					Document d = (Document) ta.getData();

					ontology.setDataPropertyValue(d.getFileResource(),
							"hasDocumentNote", AES.encrypt(note));
				}

			});

			// Rows are keyed by file name, so a second document with the same name does not get a
			// row of its own.
			filesTable.addItem(new Object[] { downloadButton, name,
					deleteButton }, name);

		}

		// Shows at most five rows. No files give one row, three files give four rows, and seven
		// files are capped at five.
		filesTable.setPageLength(Math.min(5, docs.size() + 1));
	}

	/**
	 * Rebuilds the whole panel. It clears the panel, recomputes lead status, builds the three
	 * column layouts and all bill-list controls, registers the row-selection listener that builds
	 * the editor, and finally loads bills for the group and role. The order of creation matters,
	 * because setting clientsCB's value fires its listener, and that listener needs billsTable to
	 * exist.
	 */
	@Override
	public void refresh() {
		
		// Removes the components from any earlier call, so repeated refreshes do not stack
		// duplicate layouts.
		removeAllComponents();

		thisWeekDF.setResolution(DateField.RESOLUTION_DAY);

		isDivLead = false;// any section lead for this mode

		Account acct = Driver.getInstance().getCurrentUser();
		// Only in test mode does a missing session user fall back to the admin account. Otherwise
		// acct stays as Driver returned it.
		if (acct == null && Driver.testMode) {
			acct = ontology.getUser("admin");

		}

		System.out.println("acct is:" + acct + "\t" + acct.getRole());

		leadForClient = null;
		// Scans the clients, fetched as admin, in their returned order and stops at the first one
		// the account leads. An account that leads several clients is therefore tied to the first
		// of them only.
		for (Client c : ontology.getClients(ontology.getUser("admin"))) {
			// find client for account
			if (ontology.isAccountLeadOnClient(c, acct)) {
				isDivLead = true;
				leadForClient = c;
				break;
			}
		}

		System.out.println("is div lead:" + isDivLead);

		// One row of three columns (bill list, reading pane and editor), which is added to the
		// panel at the end of refresh.
		GridLayout layout = new GridLayout(3, 1);

		layout.setSpacing(true);
		layout.setImmediate(true);

		System.out.println("in main panel");

		if (client != null) {
			setCaption(client.getName() + " Section");
		}

		final VerticalLayout billsLayout = new VerticalLayout();
		billsLayout.setSpacing(true);
		billsLayout.setSizeFull();
		billsLayout.setImmediate(true);

		readingLayout = new VerticalLayout();
		readingLayout.setSpacing(true);
		readingLayout.setSizeFull();
		readingLayout.setImmediate(true);

		editorLayout = new VerticalLayout();
		editorLayout.setSpacing(true);
		editorLayout.setSizeFull();
		editorLayout.setImmediate(true);

		FileResource logoFileResource = new FileResource(new File(
				Driver.dbDirectory + "/" + Driver.logoFileName),
				Driver.getInstance());
		System.out.println("logo at:"
				+ logoFileResource.getSourceFile().getAbsolutePath() + "\t"
				+ logoFileResource.getSourceFile().exists());

		Embedded logoEmbedded = new Embedded(null, logoFileResource);

		// The bar starts at a value of 1, shown as full. It is placed in the bill column for every
		// group except DRA.
		progressBar = new ProgressIndicator();
		progressBar.setValue(1);
		progressBar.setImmediate(true);
		if (!Driver.groupName.equals("DRA")) {
			billsLayout.addComponent(progressBar);
		}

		// The caption depends on the group: "DOT Status Report" for DOT, "Create Report" for HGOP
		// and DRA, and "MAP Report" for BJC further down. The button is not added for DRA.
		final Button runSectionReportButton = new Button("Division Report");
		if (Driver.groupName.equals("DOT")) {
			runSectionReportButton.setCaption("DOT Status Report");
		}

		if (Driver.groupName.equals("HGOP") || Driver.groupName.equals("DRA")) {
			runSectionReportButton.setCaption("Create Report");
		}
		runSectionReportButton.setImmediate(true);
		runSectionReportButton.addListener(new Button.ClickListener() {

			// Starts one Reports worker thread chosen by group and returns without waiting for it.
			// skipRefreshCB is set first. DOT and DOS also reset the client field to their own
			// client, and the listeners created later read that new value.
			@Override
			public void buttonClick(Button.ClickEvent event) {
				progressBar.setVisible(true);
				progressBar.setCaption("Creating Report...");
				progressBar.setVisible(true);

				Reports panel = new Reports(ontology);
				Driver.skipRefreshCB.setValue(true);

				if (Driver.groupName.equals("DOT")) {
					client = ontology.getClientByAbbrev("DOT");
					Reports.StatusReportThread thread = panel.new StatusReportThread(
							Driver.getInstance(), client, progressBar, false);
					thread.start();
				} else if (Driver.groupName.equals("DOS")) {
					client = ontology.getClientByAbbrev("DOS");
					Reports.ClientReportThread thread = null;
					// filterCB exists here because refresh creates it for DOS. When it is ticked,
					// the ClientReportThread constructor that also takes user is used.
					if (filterCB.booleanValue()) {
						thread = panel.new ClientReportThread(
								Driver.getInstance(), client, user,
								progressBar, false);
					} else {
						thread = panel.new ClientReportThread(
								Driver.getInstance(), client, progressBar, false);
					}

					thread.start();
				} else if (Driver.groupName.equals("HGOP")) {
					// The HGOP thread gets the bar through the panel field instead of a
					// constructor argument. The role tests below repeat the rules refresh uses to
					// load the table for HGOP, so the report uses the same bill selection. A role
					// that matches none of them yields an empty list.
					panel.progressBar = progressBar;
					String commParam = "All";
					String modeParam = "All";
					ArrayList<Bill> relevantBills = new ArrayList<Bill>();

					if (Driver.groupName.equals("HGOP")
							&& Driver.getInstance().getCurrentUser().getRole()
									.contains("Ranking Member")) {
						user = Driver.getInstance().getCurrentUser();

						System.out.println("load bils for:" + user + "\t"
								+ user.getRole());

						Legislator leg = null;
						// Takes the first House legislator whose email equals the user's, or whose
						// last name matches and whose first name starts with the same letter. If
						// none matches, leg stays null and is passed on as it is.
						for (Legislator checkLeg : ontology
								.getAllLegislators()) {
							if (!checkLeg.getBody().equals("House")) {
								continue;
							}

							if (checkLeg.getEmail().equals(user.getEmail())) {
								leg = checkLeg;
								break;
							}

							if (checkLeg.getLastName().equals(
									user.getLastName())
									&& checkLeg.getFirstName().charAt(0) == user
											.getFirstName().charAt(0)) {
								leg = checkLeg;
								break;
							}
						}

						System.out.println("found leg for user:" + user + "\t"
								+ leg);

						// Committee names come from getNameWithBody for each of the legislator's
						// committees. The bills of all those committees are then fetched together
						// and passed through removeDuplicates.
						ArrayList<Committee> legComms = ontology
								.getCommitteesForLegislator(leg, false);

						ArrayList<String> commNames = new ArrayList<>();
						for (Committee comm : legComms) {
							commNames.add(comm.getNameWithBody());
						}

						relevantBills = ontology.getBillsInCommittees(commNames);
						relevantBills = NHOntologyClientInterface
								.removeDuplicates(relevantBills);
					} else if (Driver.groupName.equals("HGOP")
							&& (Driver.getInstance().getCurrentUser().getRole()
									.contains("Staff")
									|| Driver.getInstance().getCurrentUser()
											.getRole().contains("Advisor") || (Driver
									.getInstance().getCurrentUser().getRole()
									.contains("Leader") && !Driver.getInstance()
									.getCurrentUser().getRole()
									.contains("Asst"))) // to exclude Asst Leaders
							) {
						user = Driver.getInstance().getCurrentUser();
						System.out.println("load bils for:" + user + "\t"
								+ user.getRole());

						ArrayList<Bill> list = new ArrayList<Bill>();
						// Keeps bills whose body is the House, or whose current status lies in the
						// House. The null check skips the status test for bills that have no
						// status.
						for (Bill bill : ontology.getAllBills(false)) {
							if (bill.getBody().equals("House")
									|| (bill.getCurrentStatus() != null && bill
											.getCurrentStatus().getBody()
											.equals("House"))) {
								list.add(bill);
							}
						}

						relevantBills = list;
					} else if (Driver.groupName.equals("HGOP")
							&& Driver.getInstance().getCurrentUser().getRole()
									.contains("Asst")) {
						user = Driver.getInstance().getCurrentUser();
						System.out.println("load bils for:" + user + "\t"
								+ user.getRole());

						ArrayList<Client> assignedComms = ontology
								.getAssignedClients(user);
						relevantBills = new ArrayList<Bill>();
						ArrayList<String> comms = new ArrayList<String>();
						// Each assigned client's name gets "/H" appended and is used as a
						// committee name for the bill lookup.
						for (Client commClient : assignedComms) {
							comms.add(commClient.getName() + "/H");
						}

						relevantBills = ontology.getBillsInCommittees(comms);
					}

					Reports.BillsInCommitteeReportThread thread = panel.new BillsInCommitteeReportThread(
							Driver.getInstance(), relevantBills);
					thread.start();

				} else {
					// Every other group runs the client report for the current client with
					// forEmail turned off. The current client may still be null here.
					Reports.ClientReportThread thread = panel.new ClientReportThread(
							Driver.getInstance(), client, progressBar, false);
					thread.forEmail = false;
					thread.start();
				}
			}

		});
		if (!Driver.groupName.equals("DRA")) {
			billsLayout.addComponent(runSectionReportButton);
		}

		// Ticked by default only for MSBA, and only MSBA shows it. Clicking it reloads the current
		// client's bills.
		limitCB = new CheckBox("Only This Week Bills");
		limitCB.setValue(Driver.groupName.equals("MSBA"));// by default for the
															// MSBA
		limitCB.setImmediate(true);

		limitCB.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// With no section selected the table stays empty.
				if (client == null) {
					return;
				}
				refreshBillsTable(ontology.getClientBills(client
						.getClientResource()));
			}

		});

		if (Driver.groupName.equals("MSBA")) {
			billsLayout.addComponent(limitCB);
		}

		if (Driver.showClientsTab || Driver.groupName.equals("DAS")
				|| Driver.groupName.equals("DES")) {
			// Lists every client by name, read as the admin user. Contains-filtering lets users
			// type any part of a name.
			clientsCB = new com.vaadin.ui.ComboBox("Section:");
			clientsCB.setImmediate(true);
			clientsCB.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			clientsCB.setSizeFull();
			for (Client option : ontology.getClients(ontology
					.getUser("admin"))) {
				clientsCB.addItem(option.getName());
			}

			// Clearing the selection nulls client, disables the current track box and empties the
			// table. Picking a name looks up that client as admin and loads its bills. Because
			// this listener calls refreshBillsTable, the box's value must not be set before
			// billsTable is created.
			clientsCB.addListener(new Property.ValueChangeListener() {

				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					Object value = clientsCB.getValue();
					if (value == null) {

						client = null;

						if (trackCB != null) {
							trackCB.setEnabled(false);
						}

						refreshBillsTable(new ArrayList<Bill>());
					} else {
						if (trackCB != null) {
							trackCB.setEnabled(true);
						}

						String clientName = (String) value;
						client = ontology.getClient(
								ontology.getUser("admin"), clientName);

						refreshBillsTable(ontology.getClientBills(client
								.getClientResource()));
					}
				}
			});

			// The box is also created for DOT, DOS and HGOP when showClientsTab is set, but it is
			// only added to the layout for the other groups.
			if (!Driver.groupName.equals("DOT") && !Driver.groupName.equals("DOS")
					&& !Driver.groupName.equals("HGOP")) {
				// don't display client chooser for DOT, DOS nor HGOP
				billsLayout.addComponent(clientsCB);
			}
		}

		// BJC hides section picking and adds a "Track Bill" row instead. This relies on clientsCB
		// having been created, which for BJC requires Driver.showClientsTab.
		if (Driver.groupName.equals("BJC")) {
			clientsCB.setVisible(false);// by default user must add bill

			runSectionReportButton.setCaption("MAP Report");

			HorizontalLayout hLayout = new HorizontalLayout();
			hLayout.setSpacing(true);
			final TextField trackNumTF = new TextField("Bill #");
			addButton = new Button("Track Bill");
			addButton.setImmediate(true);
			// Looks up the typed bill number, attaches the bill to the current client, reloads
			// that client's bills and scrolls to the new row. Any exception, such as one from an
			// unknown number or a null client, is only printed.
			addButton.addListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
					try {
						String num = trackNumTF.getValue().toString();
						Bill b = ontology.getBill(num);

						ontology.addBillToClient(b, client);

						refreshBillsTable(ontology.getClientBills(client
								.getClientResource()));

						billsTable.setCurrentPageFirstItemId(b);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			hLayout.addComponent(trackNumTF);
			hLayout.addComponent(addButton);
			billsLayout.addComponent(hLayout);
		}

		Driver.groupName.equals("DOS");

		// a way to select a bill by its number
		HorizontalLayout hLayout = new HorizontalLayout();
		hLayout.setSpacing(true);
		billNumTF = new TextField("Bill #");
		addButton = new Button("Select Bill");
		addButton.setImmediate(true);
		// Selecting the row fires billsTable's value listener, which builds the reading and editor
		// columns for that bill. Any exception from the lookup or selection is caught and printed.
		addButton.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					String num = billNumTF.getValue().toString();
					Bill b = ontology.getBill(num);

					billsTable.select(b);// select the row
					billsTable.setCurrentPageFirstItemId(b);// start the
															// display on
															// that bill
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		hLayout.addComponent(billNumTF);
		hLayout.addComponent(addButton);
		billsLayout.addComponent(hLayout);

		// DOT and DOS get a box that switches the table between the user's assigned bills when
		// ticked and all bills for the account when not.
		if (Driver.groupName.equals("DOT") || Driver.groupName.equals("DOS")) {
			// check box option to display only your bills

			filterCB = new CheckBox("Display only my assigned bills");
			filterCB.setImmediate(true);
			billsLayout.addComponent(filterCB);

			filterCB.addListener(new Property.ValueChangeListener() {
				@Override
				public void valueChange(
						com.vaadin.data.Property.ValueChangeEvent event) {
					System.out.println("cb value change");
				}
			});

			filterCB.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					System.out.println("cb clicked");

					if (filterCB.booleanValue()) {
						refreshBillsTable(ontology.getAssignedBills(user));
					} else {
						refreshBillsTable(ontology.getBillsForAccount(user));
					}

				}
			});

			// For DOS the box starts ticked, matching the assigned-bill list loaded at the end of
			// refresh. This happens before billsTable exists, and the value-change listener on
			// this box only logs.
			if (Driver.groupName.equals("DOS")) {
				filterCB.setValue(true);
			}
		}

		// Row ids are Bill objects, as set in refreshBillsTable, so getValue returns the selected
		// Bill.
		billsTable = new com.vaadin.ui.Table("Bills");
		billsTable.setImmediate(true);
		billsTable.setSizeFull();
		billsTable.setSelectable(true);

		billsTable.addContainerProperty("Bill Num", Link.class, null);
		billsTable.addContainerProperty("Title", String.class, null);

		// The column set must stay in step with the cell arrays in refreshBillsTable. The blank
		// header " " holds the position box for DAS and DES.
		if (Driver.groupName.equals("DAS") || Driver.groupName.equals("DES")) {
			billsTable.addContainerProperty(" ", SortableCheckBox.class, null);

		}
		if (Driver.groupName.equals("HGOP")) {
			billsTable.addContainerProperty("Hearing", String.class, null);
			billsTable.addContainerProperty("Comm", String.class, null);
		}

		// Expand ratios split the spare width. DAS and DES use 20/60/20 percent, and every other
		// group except HGOP gives the title 80 percent.
		if (Driver.groupName.equals("DAS") || Driver.groupName.equals("DES")) {
			billsTable.setColumnExpandRatio("Bill Num", 0.2f);
			billsTable.setColumnExpandRatio("Title", 0.6f);
			billsTable.setColumnExpandRatio(" ", 0.2f);
		} else if (Driver.groupName.equals("HGOP")) {
			billsTable.setColumnExpandRatio("Bill Num", 0.15f);
			billsTable.setColumnExpandRatio("Title", 0.4f);
			billsTable.setColumnExpandRatio("Date", 0.25f);
			billsTable.setColumnExpandRatio("Comm", 0.2f);
		} else {
			billsTable.setColumnExpandRatio("Bill Num", 0.2f);
			billsTable.setColumnExpandRatio("Title", 0.8f);
		}

		billsLayout.addComponent(billsTable);

		// Placed after billsTable is created because setting the value fires the section listener,
		// which fills the table with that client's bills.
		if (client != null && clientsCB != null) {
			clientsCB.setValue(client.getName());
		}

		// Rebuilds the reading and editor columns whenever the selection changes. A null
		// selection, as after the table is cleared, empties both columns. The nested listeners
		// created here read the bill and client fields when they fire.
		billsTable.addListener(new Property.ValueChangeListener() {

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				if (billsTable.getValue() != null) {
					editorLayout.removeAllComponents();
					readingLayout.removeAllComponents();

					bill = (Bill) billsTable.getValue();

					BillDocument latestTextDoc = bill.getLatestTextDoc();
					File doc = null;
					if (latestTextDoc != null) {
						// The latest text document is downloaded to a local file. Its name is the
						// full LSR and the document name, joined by an underscore, with spaces
						// turned into underscores and ".html" appended. For example, LSR "ABC" and
						// name "As Introduced" give "ABC_As_Introduced.html". The resulting File
						// is stored on the download button.
						doc = NHOntologyClientInterface.downloadFile(
								latestTextDoc.getUrl(), (bill.getFullLSR()
										+ "_" + latestTextDoc.getName())
										.replace(" ", "_") + ".html", true);
					}

					TextArea synopsisTA = new TextArea();
					synopsisTA.setValue(bill.getSynopsis());
					synopsisTA.setWidth("100%");
					synopsisTA.setReadOnly(true);

					if (latestTextDoc != null) {
						Button downloadButton = new Button("Download "
								+ latestTextDoc.getName());
						downloadButton.setStyleName("link");
						downloadButton.setData(doc);
						downloadButton.addListener(new Button.ClickListener() {

							@Override
							public void buttonClick(Button.ClickEvent event) {
								Button button = event.getButton();
								File d = (File) button.getData();

								System.out.println("download "
										+ d.getAbsolutePath());

								FileDownloadResource fdr = new FileDownloadResource(
										d, getApplication());
								Driver.getInstance().getMainWindow()
										.open(fdr, "_blank");
							}
						});

						readingLayout.addComponent(downloadButton);
					}

					readingLayout.addComponent(synopsisTA);

					// The bill text is fetched from its URL, and its line breaks are turned into
					// <br> tags so the read-only rich text area shows them.
					if (latestTextDoc != null) {
						WebApplicationContext context = (WebApplicationContext) getApplication()
								.getContext();
						context.getBrowser();

						String billText = NHOntologyClientInterface
								.getWebsiteText(bill.getLatestTextDocURL(),
										false);

						String[] parts = billText.split("\n");
						ArrayList<String> list = new ArrayList<String>();

						for (String part : parts) {
							if (part.trim().length() > 0) {
								list.add(part);
							}
						}

						billText = billText.replaceAll("\n", "<br>");

						RichTextArea ta = new RichTextArea();
						ta.setSizeFull();
						ta.setValue(billText);
						ta.setReadOnly(true);
						readingLayout.addComponent(ta);
					}

					// The box starts ticked and disabled. Only when a client is set does it get
					// enabled, get a caption with the client's abbreviation and get a click
					// listener.
					trackCB = new CheckBox();
					trackCB.setEnabled(false);
					trackCB.setValue(true);

					if (client != null) {

						trackCB.setEnabled(true);
						trackCB.setCaption("Track Bill for "
								+ client.getAbbrev());
						trackCB.setImmediate(true);
						trackCB.setSizeFull();
						// Ticking adds the bill to the client and unticking removes it. The
						// client's bill list is then reloaded into the table.
						trackCB.addListener(new Button.ClickListener() {

							@Override
							public void buttonClick(Button.ClickEvent event) {
								if (trackCB.booleanValue()) {
									ontology.addBillToClient(bill, client);
								} else {
									ontology.removeBillFromClient(bill, client);
								}

								refreshBillsTable(ontology
										.getClientBills(client
												.getClientResource()));

							}
						});
					}

					if (!Driver.groupName.equals("DOT")
							&& !Driver.groupName.equals("DOS")
							&& !Driver.groupName.equals("HGOP")
                            && !Driver.groupName.equals("DRA")) {
						// disallow section tracking for DOT, DOS, HGOP or DRA
						editorLayout.addComponent(trackCB);
					}

					// populate alerts options in combo box
					ArrayList<String> options = Alert.getAlertOptions();
					ArrayList<Alert> currAlerts = ontology
							.getAlertsForBill(bill);
					final ArrayList<String> currAlertEvents = new ArrayList<String>();
					ArrayList<String> selections = new ArrayList<>();

					if (currAlerts == null) {// bill may have no alerts yet
						currAlerts = new ArrayList<Alert>();
					}

					Account currUser = Driver.getInstance().getCurrentUser();
					for (Alert currAlert : currAlerts) {
						if (currAlert.isOn()
								&& currAlert.getAdvocateRecipients().contains(
										currUser)) {
							selections.add(currAlert.getEvent());
							currAlertEvents.add(currAlert.getEvent());
						}
					}

					final MultiSelectComboBox alertsCB = new MultiSelectComboBox(
							options, " Alerts", selections);
					alertsCB.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
					alertsCB.setWidth("90%");
					alertsCB.setImmediate(true);
					// On each change the handler walks every alert option and compares the new
					// selection with currAlertEvents. A newly picked event turns the user's alert
					// on with email enabled and adds the user as a recipient, and a dropped event
					// removes the user. Each change is logged with before and after recipient
					// lists.
					alertsCB.addListener(new Property.ValueChangeListener() {

						@Override
						public void valueChange(Property.ValueChangeEvent event) {
							Account user = Driver.getInstance()
									.getCurrentUser();

							ArrayList<String> selectedAlerts = alertsCB
									.getSelectedItems();
							ArrayList<Account> peers = ontology
									.getPeerAccounts(Driver.getInstance()
											.getCurrentUser());

							for (String alert : Alert.getAlertOptions()) {
								boolean alreadyAssigned = currAlertEvents
										.contains(alert);

								Alert focusAlert = ontology.getAlert(user,
										bill, alert);

								if (!alreadyAssigned
										&& selectedAlerts.contains(alert)) {
									// add account recipient id to list of
									// recipients of alert
									ontology.setDataPropertyValue(
											focusAlert.getAlertResource(),
											"isOn", "true");// turn on
									ontology.setDataPropertyValue(
											focusAlert.getAlertResource(),
											"shouldEmail", "true");

									ontology.addRecipientAccountToAlert(user,
											focusAlert);
									currAlertEvents.add(focusAlert.getEvent());

									// The after-value for the log is a copy of the recipient list
									// with the user appended. The unchecked cast relies on
									// getAdvocateRecipients returning an ArrayList.
									ArrayList<Account> list = (ArrayList<Account>) focusAlert
											.getAdvocateRecipients().clone();
									list.add(user);

									ontology.addValueChange(focusAlert
											.getAlertResource(), "alerts",
											false, focusAlert
													.getAdvocateRecipients()
													.toString(), list
													.toString(),
											Driver.getInstance()
													.getCurrentUser(),
											"Add " + user.getFullName()
													+ " to "
													+ focusAlert.getEvent()
													+ " alert for "
													+ bill.getBillNum(), false,
											false);
								}

								if (alreadyAssigned
										&& !selectedAlerts.contains(alert)) {
									// remove account from recipients of alert
									ontology.removeAccountFromAlert(user,
											focusAlert);
									currAlertEvents.remove(focusAlert.getEvent());

									ArrayList<Account> list = (ArrayList<Account>) focusAlert
											.getAdvocateRecipients().clone();
									list.remove(user);
									// For example, when the user was the only recipient, removing
									// them leaves the copied list empty.
									if (list.size() == 0) {
										ontology.setDataPropertyValue(
												focusAlert.getAlertResource(),
												"isOn", "false");// turn alert
																	// off - no
																	// recipients
																	// left
									}
									ontology.addValueChange(focusAlert
											.getAlertResource(), "alerts",
											false, focusAlert
													.getAdvocateRecipients()
													.toString(), list
													.toString(),
											Driver.getInstance()
													.getCurrentUser(),
											"Remove "
													+ user.getFullName()
													+ " from "
													+ focusAlert.getEvent()
													+ " alert for "
													+ bill.getBillNum(), false,
											false);
								}
							}

						}
					});
					// AC users never see the alert selector, although it is still built.
					if (!Driver.groupName.equals("AC")) {
						editorLayout.addComponent(alertsCB);
					}

					// populate assignment options in combo box

					options = new ArrayList<String>();// holds all potential
														// options
					selections = new ArrayList<String>();

					final MultiSelectComboBox assignmentCB;

					// assignment options are the other advocates on the list
					for (final Account acct : ontology
							.getPeerAccounts(ontology.getUser("admin"))) {
						if (leadForClient != null
								&& ontology.isClientAssignedToAccount(
										leadForClient, acct)) {
							options.add(acct.getFullName());
						}
					}

					// current assignments are the selections
					ArrayList<Account> assigned = ontology
							.getAccountsAssignedToBill(bill);

					for (Account acct : assigned) {
						if (leadForClient != null
								&& ontology.isClientAssignedToAccount(
										leadForClient, acct)) {
							selections.add(acct.getFullName());
						}
					}

					assignmentCB = new MultiSelectComboBox(options,
							" Assigned", selections);
					assignmentCB.setWidth("90%");
					assignmentCB.setImmediate(true);
					// On each change the handler recomputes the eligible advocates and reconciles
					// each one's assignment with the selected names. It then reloads the options
					// and selections from the ontology, so the box shows what was stored.
					assignmentCB
							.addListener(new Property.ValueChangeListener() {

								@Override
								public void valueChange(Property.ValueChangeEvent event) {
									ArrayList<String> selectedAdvocates = assignmentCB
											.getSelectedItems();
									ArrayList<Account> peers = ontology
											.getPeerAccounts(ontology.getUser("admin"));
									ArrayList<Account> allAdvocates = new ArrayList<Account>();
									for (Account acct : peers) {
										if (leadForClient != null
												&& ontology
														.isClientAssignedToAccount(
																leadForClient,
																acct)) {
											allAdvocates.add(acct);
										}
									}

									for (Account acct : allAdvocates) {
										boolean alreadyAssigned = ontology
												.isBillAssignedToAccount(bill,
														acct);
										boolean alreadyLead = ontology
												.isLeadOnBill(bill, acct);

										// A lead found unassigned is assigned first, so the
										// removal check below treats them as assigned.
										if (alreadyLead && !alreadyAssigned) {
											// lead user must always be assigned
											// too
											ontology.assignAccountToBill(acct,
													bill);
											alreadyAssigned = true;
										}
										// A deselected advocate loses the assignment, and a lead
										// also loses lead status. Each removal is logged on the
										// bill as assignedTo going from true to false.
										if (alreadyAssigned
												&& !selectedAdvocates
														.contains(acct
																.getFullName()))
										{
											ontology.removeAccountAssignmentFromBill(
													acct, bill);

											// a removed lead loses the lead
											// role too
											if (alreadyLead) {
												ontology.removeLeadOnBill(acct,
														bill);
											}
											ontology.addValueChange(
													bill.getBillResource(),
													"assignedTo", false,
													"true", "false", Driver
															.getInstance()
															.getCurrentUser(),
													"Remove "
															+ acct.getFullName()
															+ " from "
															+ bill.getBillNum(),
													false, false);
										}

										// A newly selected advocate is assigned and logged as
										// assignedTo going from false to true.
										if (!alreadyAssigned
												&& selectedAdvocates
														.contains(acct
																.getFullName())) {
											ontology.assignAccountToBill(acct,
													bill);

											ontology.addValueChange(
													bill.getBillResource(),
													"assignedTo", false,
													"false", "true", Driver
															.getInstance()
															.getCurrentUser(),
													"Add " + acct.getFullName()
															+ " to "
															+ bill.getBillNum(),
													false, false);
										}

									}

									// reload selections

									ArrayList<String> newSelections = new ArrayList<String>();
									ArrayList<String> newOptions = new ArrayList<String>();

									// assignment options are the other
									// advocates on the list
									for (final Account acct : allAdvocates) {
										if (leadForClient != null
												&& ontology
														.isClientAssignedToAccount(
																leadForClient,
																acct)) {
											System.out
													.println(acct.getFullName());
											newOptions.add(acct.getFullName());

											if (ontology
													.isBillAssignedToAccount(
															bill, acct)) {
												System.out.println("is assigned:\t"
														+ bill.getBillNum()
														+ "\t"
														+ acct.getFullName());
												newSelections.add(acct
														.getFullName());
											}
										}
									}

									// The listener detaches itself while it rewrites the options,
									// selections and caption, and reattaches afterwards. This
									// keeps these programmatic updates from re-entering this
									// handler.
									assignmentCB.removeListener(this);
									assignmentCB.setOptions(newOptions);
									assignmentCB
											.setSelectedItems(newSelections);
									assignmentCB
											.setCaption(""
													+ NHOntologyClientInterface
															.makeListIntoString(newSelections));
									assignmentCB.addListener(this);
								}
							});
					// The caption lists the currently assigned names joined by makeListIntoString,
					// and the listener updates it after each change.
					assignmentCB.setCaption(""
							+ NHOntologyClientInterface
									.makeListIntoString(selections));

					// Only DOS shows the assignment editor, and only to division leads or in test
					// mode.
					if (Driver.groupName.equals("DOS")
							&& (isDivLead || Driver.testMode)) {
						editorLayout.addComponent(assignmentCB);
					}

					// DOT falls back to its own client here, before the notes and position
					// controls read client.
					if (client == null && Driver.groupName.equals("DOT")) {
						client = ontology.getClientByAbbrev("DOT");
					}

					RichTextArea rta = new RichTextArea(
							"Other Section Notes");

					if (Driver.groupName.equals("DOT")
							|| Driver.groupName.equals("DOS")
							|| Driver.groupName.equals("HGOP")) {
						rta.setCaption("Other User Notes");
					}

					rta.setSizeFull();

					rta.setHeight("400px");
					rta.setImmediate(true);

					HashMap<String, String> billNotes = ontology
							.getFieldValueMapForBill(bill);
					String text = "";

					// For DOT, DOS and HGOP the pane collects per-account notes stored under
					// "<username> Note". DOT reads only the accounts assigned to the bill, while
					// HGOP and DOS read every peer of admin.
					if (Driver.groupName.equals("DOT")
							|| Driver.groupName.equals("DOS")
							|| Driver.groupName.equals("HGOP")) {
						ArrayList<Account> accts = new ArrayList<Account>();

						if (Driver.groupName.equals("HGOP")
								|| Driver.groupName.equals("DOS")) {
							accts = ontology
									.getPeerAccounts(ontology.getUser("admin"));
						} else {
							accts = ontology
									.getAccountsAssignedToBill(bill);
						}

						for (Account acct : accts) {
							// Outside test mode the current user's own note is left out of this
							// pane, since the note editor below loads that same key.
							if (!Driver.testMode) {
								if (acct.equals(Driver.getInstance()
										.getCurrentUser())) {
									continue;
								}
							}

							String note = billNotes.get(acct.getUsername()
									+ " Note");

							if (Driver.testMode) {
								System.out.println("debug notes:");
								System.out.println(acct.getUsername());
								System.out.println(note);
								System.out
										.println(Reports.convertHTMLListToText(note));
							}

							if (note == null) {
								note = "";
							}

							// add position if applicable
							String acctPos = "";

							// show position first when applicable
							if (Driver.groupName.equals("HGOP")) {
								acctPos = ontology.getAccountPosition(acct,
										bill);
								if (acctPos.length() > 0) {
									text += acct.getFullName() + " Position: "
											+ acctPos + "\n";
								}
							}

							// When a position line has already been written, the note follows it
							// without its own heading, as "<name> Position: Support" then the
							// note, instead of a separate "<name> Note:" line.
							if (note.length() > 0) {

								if (acctPos.length() == 0)
								{// leave out name heading when pos is there
									text += acct.getFullName() + " Note: \n";
								}

								text += note + "\n\n";
								System.out.println("add user note:" + acct
										+ "\t" + note);
							}
						}

					} else {
						// Other groups list each other client interested in the bill, with its
						// position and its "<client name> Note" text. This branch needs a non-null
						// client for the abbreviation check. An entry reads "ABC Position:
						// Support", then the note, then blank lines.
						for (Client clientItem : ontology
								.getClientsInterestedInBill(user, bill)) {

							// don't add note for current client
							if (clientItem.getAbbrev().equals(
									client.getAbbrev())) {
								continue;
							}

							String note = billNotes.get(clientItem.getName()
									+ " Note");

							if (Driver.testMode) {
								System.out.println("debug notes:");
								System.out.println(clientItem.getName());
								System.out.println(clientItem.getName()
										+ " Note");
								System.out.println(note);
								System.out
										.println(Reports.convertHTMLListToText(note));
							}

							if (note == null) {
								note = "";
							}

							String position = ontology.getClientPosition(
									clientItem, bill);

							text += clientItem.getAbbrev() + " Position: "
									+ position;
							text += "\n" + note + "\n";
							text += "\n\n";
						}
					}

					// Newlines become <br> because the rich text area renders HTML.
					text = text.replaceAll("\n", "<br>");
					rta.setValue(text);
					rta.setReadOnly(true);

					if (!Driver.groupName.equals("DRA")) {
						editorLayout.addComponent(rta);
					}

					// Holds the position options for the client's position. It is configured and
					// added only when there is a client and the group is not DOS, and it is made
					// read-only for DOT, HGOP and DRA further down.
					final SortableComboBox positionCB = new SortableComboBox();
					positionCB.setCaption(Driver.groupName + " Position:");

					ArrayList<String> positionOptions = ontology
							.getPositionOptionsList();

					// HGOP edits the HGOP client's position here, replacing whatever client was in
					// use.
					if (Driver.groupName.equals("HGOP")) {
						client = ontology.getClientByAbbrev("HGOP");
					}
					if (client != null && !Driver.groupName.equals("DOS")) {
						positionCB.setImmediate(true);
						positionCB.setWidth("90%");

						// "--Remove Position--" is a sentinel entry that the listener turns into
						// clearing the stored position.
						positionCB.addItem("--Remove Position--");

						for (String option : positionOptions) {
							positionCB.addItem(option);
						}

						String currPositionText = "";
						currPositionText = ontology.getClientPosition(client,
								bill);

						// Read-only is lifted before setValue because Vaadin refuses setValue on a
						// read-only field. The read-only flag for some groups is applied
						// afterwards.
						positionCB
								.setReadOnly(false);

						positionCB.setValue(currPositionText);

						System.out.println("Current Position:"
								+ bill.getBillNum() + "\t" + currPositionText);

						positionCB
								.addListener(new Property.ValueChangeListener() {

									@Override
									public void valueChange(
											Property.ValueChangeEvent event) {
										// The null check matters because the remove branch sets
										// the value to null, which fires this listener again.
										if (positionCB.getValue() != null) {
											String selPosition = positionCB
													.getValue().toString();

											// Clearing builds a notice that holds the old
											// position, emails it for MSBA, clears the stored
											// position, logs the change and resets the box.
											if (selPosition
													.equals("--Remove Position--")) {
												System.out
														.println("setting position to null...ie. clearing position data");

												String message = "";
												message += "Section: "
														+ client.getName()
														+ "\n";
												message += "Bill: "
														+ bill.getBillNum()
														+ " - "
														+ bill.getTitle()
														+ "\n";
												message += "Position Change:\nNew: \n\nOld: "
														+ ontology
																.getClientPosition(
																		client,
																		bill);

												if (Driver.groupName
														.equals("MSBA")) {
													MessageSender
															.sendEmail(
																	"notices@section-alerts.example ",
																	client.getAbbrev()
																			+ " Position Cleared on "
																			+ bill.getBillNum(),
																	message,
																	null);
												}

												// clear the position for the
												// client and bill
												ontology.clearClientPosition(
														client, bill);
												ontology.addValueChange(
														client.getClientResource(),
														"hasPosition",
														false,
														ontology.getClientPosition(
																client, bill),
														"",
														client,
														"Remove "
																+ client.getName()
																+ " Position on "
																+ bill.getBillNum(),
														false, false);
												positionCB.setValue(null);
											} else if (selPosition.length() > 0) {
												String message = "";
												message += "Section: "
														+ client.getName()
														+ "\n";
												message += "Bill: "
														+ bill.getBillNum()
														+ " - "
														+ bill.getTitle()
														+ "\n";
												message += "Position Change:\nNew: "
														+ selPosition
														+ "\n\nOld: "
														+ ontology
																.getClientPosition(
																		client,
																		bill);

												if (Driver.groupName
														.equals("MSBA")) {
													MessageSender
															.sendEmail(
																	"notices@section-alerts.example ",
																	client.getAbbrev()
																			+ " Position Set to "
																			+ selPosition
																			+ " for "
																			+ bill.getBillNum(),
																	message,
																	null);
												}

												// Logged before setClientPosition, so
												// getClientPosition still returns the previous
												// position as the old value.
												ontology.addValueChange(
														client.getClientResource(),
														"hasPosition",
														false,
														ontology.getClientPosition(
																client, bill),
														selPosition,
														client,
														"Set "
																+ client.getName()
																+ " Position on "
																+ bill.getBillNum()
																+ " to "
																+ selPosition,
														false, false);
												ontology.setClientPosition(
														client, bill,
														selPosition);// only set
																		// if a
																		// real
																		// position
											}
										}
									}
								});
						editorLayout.addComponent(positionCB);
					}

					// Only HGOP gets this second box, which holds the signed-in user's own
					// position with the same options and sentinel.
					final SortableComboBox accountPositionCB = new SortableComboBox();
					accountPositionCB.setCaption(Driver.getInstance()
							.getCurrentUser().getFullName() + " Position:");

					if (Driver.groupName.equals("HGOP")) {
						accountPositionCB.setImmediate(true);
						accountPositionCB.setWidth("90%");

						accountPositionCB.addItem("--Remove Position--");

						for (String option : positionOptions) {
							accountPositionCB.addItem(option);
						}

						String currPositionText = "";
						currPositionText = ontology.getAccountPosition(user,
								bill);

						accountPositionCB
								.setReadOnly(false);

						accountPositionCB.setValue(currPositionText);

						System.out.println("Current Position:"
								+ bill.getBillNum() + "\t" + currPositionText);

						accountPositionCB
								.addListener(new Property.ValueChangeListener() {

									@Override
									public void valueChange(
											Property.ValueChangeEvent event) {
										if (accountPositionCB.getValue() != null) {
											String selPosition = accountPositionCB
													.getValue().toString();

											// Follows the client-position flow for the account:
											// build the notice, email it for MSBA under the
											// client's abbreviation, log the change, then store ""
											// to clear the position.
											if (selPosition
													.equals("--Remove Position--")) {
												System.out
														.println("setting position to null...ie. clearing position data");

												String message = "";
												message += "User: "
														+ Driver.getInstance()
																.getCurrentUser()
																.getFullName()
														+ "\n";
												message += "Bill: "
														+ bill.getBillNum()
														+ " - "
														+ bill.getTitle()
														+ "\n";
												message += "Position Change:\nNew: \n\nOld: "
														+ ontology
																.getAccountPosition(
																		Driver.getInstance()
																				.getCurrentUser(),
																		bill);

												if (Driver.groupName
														.equals("MSBA")) {
													MessageSender
															.sendEmail(
																	"notices@section-alerts.example ",
																	client.getAbbrev()
																			+ " Position Cleared on "
																			+ bill.getBillNum(),
																	message,
																	null);
												}

												// Logged before setAccountPosition, so the old value
												// read here is still the stored one.
												ontology.addValueChange(
														Driver.getInstance()
																.getCurrentUser()
																.getAccountResource(),
														"hasPosition",
														false,
														ontology.getAccountPosition(Driver.getInstance().getCurrentUser(),
																bill), "",
														Driver.getInstance()
																.getCurrentUser(),
														"Remove " + Driver.getInstance().getCurrentUser().getFullName()
																+ " Position on "
																+ bill.getBillNum(),
														false, false);
												// clear the user's position on
												// the bill
												ontology.setAccountPosition(
														Driver.getInstance()
																.getCurrentUser(),
														bill, "");
												accountPositionCB.setValue(null);
											} else if (selPosition.length() > 0) {
												String message = "";
												message += "User: "
														+ Driver.getInstance()
																.getCurrentUser()
																.getFullName()
														+ "\n";
												message += "Bill: "
														+ bill.getBillNum()
														+ " - "
														+ bill.getTitle()
														+ "\n";
												message += "Position Change:\nNew: "
														+ selPosition
														+ "\n\nOld: "
														+ ontology
																.getAccountPosition(
																		Driver.getInstance()
																				.getCurrentUser(),
																		bill);

												if (Driver.groupName
														.equals("MSBA")) {
													MessageSender
															.sendEmail(
																	"notices@section-alerts.example ",
																	client.getAbbrev()
																			+ " Position Set to "
																			+ selPosition
																			+ " for "
																			+ bill.getBillNum(),
																	message,
																	null);
												}

												ontology.addValueChange(
														Driver.getInstance()
																.getCurrentUser()
																.getAccountResource(),
														"hasPosition",
														false,
														ontology.getAccountPosition(Driver.getInstance().getCurrentUser(),
																bill), selPosition,
														Driver.getInstance()
																.getCurrentUser(),
														"Set " + Driver.getInstance().getCurrentUser().getFullName()
																+ " Position on "
																+ bill.getBillNum()
																+ " to "
																+ selPosition,
														false, false);
												ontology.setAccountPosition(
														Driver.getInstance()
																.getCurrentUser(),
														bill, selPosition);// only
																			// set
																			// if
																			// a
																			// real
																			// position
											}
										}
									}
								});

						if (Driver.groupName.equals("HGOP")) {
							editorLayout.addComponent(accountPositionCB);
						}
					}

					// Applied after the listener is set up, so these groups can see the client
					// position but not change it.
					if (Driver.groupName.equals("DOT")
							|| Driver.groupName.equals("DOS")
							|| Driver.groupName.equals("HGOP")
                            || Driver.groupName.equals("DRA")) {
						// section position is display only for these groups
						positionCB.setReadOnly(true);
					}

					// Configures CKEditor with compact tags, full width, no element path, no
					// resizing, a toolbar that cannot collapse, and the VaadinSave plugin included
					// in the single custom toolbar line.
					CKEditorConfig config = new CKEditorConfig();
					config.useCompactTags();
					config.setWidth("100%");
					config.disableElementsPath();
					config.setResizeEnabled(false);
					config.setToolbarCanCollapse(false);
					config.enableVaadinSavePlugin();
					config.addToRemovePlugins("elementspath");
					config.addCustomToolbarLine("{ name: 'styles', items : ['PasteFromWord','VaadinSave','NumberedList','BulletedList','Outdent','Indent','-','Bold','Italic','Strike','Underline','-','Undo','Redo'] }");

					final CKEditorTextField noteTA = new CKEditorTextField(
							config);
					noteTA.setHeight("300px");
					noteTA.setImmediate(true);

					// Later checks override earlier ones: the client caption comes first, then the
					// user's name for DOT, DOS and HGOP, then "Bill Note" for DRA.
					if (client != null) {
						noteTA.setCaption(client.getName() + " Note");
					}

					if (Driver.groupName.equals("DOT")
							|| Driver.groupName.equals("DOS")
							|| Driver.groupName.equals("HGOP")) {
						noteTA.setCaption(user.getFullName() + " Note");
					}

					if (Driver.groupName.equals("DRA")) {
						noteTA.setCaption("Bill Note");
					}

					// get created note for user or field value
					HashMap<String, String> noteMap = ontology
							.getFieldValueMapForBill(bill);
					String value = "";
					// The stored note key follows the same rule as the save listener: "<username>
					// Note" for DOT, DOS and HGOP, "Bill Note" for DRA, and otherwise "<client
					// name> Note", which needs a client. A missing entry shows as an empty editor.
					if (Driver.groupName.equals("DOT")
							|| Driver.groupName.equals("DOS")
							|| Driver.groupName.equals("HGOP")) {
						value = noteMap.get(user.getUsername() + " Note");
					} else if (Driver.groupName.equals("DRA")) {
						value = noteMap.get("Bill Note");
					} else {
						value = noteMap.get(client.getName() + " Note");
					}

					if (value == null) {
						value = "";
					}

					if (value.contains("\u0011")
							&& !Driver.groupName.equals("DOS")) {
						// keep only the text before the control-character
						// separator
						value = value.substring(0, value.indexOf("\u0011")).trim();
					}

					noteTA.setValue(value);

					// Saves the note on every value change. It reloads the bill if it has no
					// resource, works out the note key, cleans and stores the text, logs an
					// encrypted before and after change, and stamps the caption with the save
					// time.
					noteTA.addListener(new Property.ValueChangeListener() {

						@Override
						public void valueChange(Property.ValueChangeEvent event) {
							// a note needs a selected bill
							if (bill == null) {
								return;
							}

							// get resource if does not already have it
							if (bill.getBillResource() == null) {
								// The bill is reloaded by state, number and session. The reload
								// replaces the shared bill field, so later handlers also see the
								// resource.
								bill = ontology.getBill(Driver.currentState,
										bill.getBillNum(), bill.getSession());
							}

							String noteName = "";

							if (Driver.groupName.equals("DOT")
									|| Driver.groupName.equals("DOS")
									|| Driver.groupName.equals("HGOP")) {
								noteName = user.getUsername() + " Note";
							} else if (Driver.groupName.equals("DRA")) {
								noteName = "Bill Note";
							} else {
								noteName = client.getName() + " Note";
							}

							HashMap<String, String> noteMap = ontology
									.getFieldValueMapForBill(bill);

							System.out.println("note map:" + noteMap);

							String prevValue = "";
							prevValue = noteMap.get(noteName);

							String newValue = noteTA.getValue().toString();

							// A leading "<p>" from the editor is cut off by dropping its three
							// characters before cleaning, so "<p>Text</p>" becomes "Text</p>".
							if (newValue.startsWith("<p>") == true) {
								newValue = newValue.substring(3);
							}

							newValue = BillsView.cleanText(newValue);

							ontology.setFieldValue(bill, noteName, newValue);

							System.out.println(
									"setting section note to "
											+ newValue + "\t" + noteName);

							// describe the change
							Resource fieldResource = ontology
									.getCustomFieldResource(bill, noteName);

							// The change record names the custom field resource and the
							// hasFieldValue property, and stores both the previous and the new
							// value encrypted with AES.
							ValueChange valueChange = new ValueChange();
							valueChange.setResourceName(ontology
									.getResourceName(fieldResource));
							valueChange
									.setPropertyName(ontology
											.getResourceName(ontology
													.getSesameProperty("hasFieldValue")));
							valueChange.setEncrypted(true);
							valueChange.setPrevValue(AES
									.encrypt(prevValue));
							valueChange.setNewValue(AES.encrypt(newValue));// new
																			// prop
																			// value

							if (Driver.groupName.equals("DAS")
									|| Driver.groupName.equals("DES")
									|| Driver.groupName.equals("DOT")
									|| Driver.groupName.equals("HGOP")
                                    || Driver.groupName.equals("DRA")) {
								// DAS, DES, DOT, HGOP and DRA record the user's account as the
								// changer. All other groups, DOS included, record the client's
								// resource.
								valueChange
										.setChangerResourceName(Driver
												.getInstance()
												.getCurrentUser()
												.getAccountResource()
												.toString());
							} else {
								valueChange
										.setChangerResourceName(ontology
												.getResourceName(client
														.getClientResource()));
							}

							valueChange.setTime(new Date());// now
							valueChange.setDescription(bill.getBillNum()
									+ " " + noteName);
							ontology.addValueChangeItem(valueChange);

							noteTA.setCaption(noteName + " Saved @ "
									+ ontology.getTimeStamp());
						}
					});

					editorLayout.addComponent(noteTA);

					// The files area holds the table, the upload button and the progress bar. It
					// is filled for every group except AC but built for all of them.
					final VerticalLayout filesLayout = new VerticalLayout();

					// The upload stays disabled until its receiver is set below, and is enabled
					// right after.
					final Upload uploadButton = new Upload();
					uploadButton.setEnabled(false);
					uploadButton.setWidth("75%");

					filesTable = new Table("Files");
					final ProgressIndicator progress = new ProgressIndicator();
					progress.setEnabled(false);
					progress.setValue(1);
					filesTable.addContainerProperty("Download", Button.class,
							null, "Get", null, "b");
					filesTable.addContainerProperty("Name", String.class, null,
							"Name", null, "b");

					filesTable.addContainerProperty("Delete", Button.class,
							null, "Del", null, "b");
					filesTable.setColumnExpandRatio("Download", 0.15f);
					filesTable.setColumnExpandRatio("Delete", 0.15f);
					filesTable.setColumnExpandRatio("Name", 0.4f);
					filesTable.setPageLength(3);
					filesTable.setWidth("100%");

					if (!Driver.groupName.equals("AC")) {
						// restrict the files tab to non-AC users
						filesLayout.addComponent(filesTable);

						filesLayout.addComponent(uploadButton);
						filesLayout.addComponent(progress);
					}

					// The receiver is given the admin user, the bill and the "docs" folder name.
					uploadButton.setReceiver(new UploadReceiverForBillFile(
							ontology.getUser("admin"), bill, "docs"));
					uploadButton.setEnabled(true);

					uploadButton
							.addListener(new com.vaadin.ui.Upload.StartedListener() {
								@Override
								public void uploadStarted(Upload.StartedEvent event) {
									// Polling every 500 ms while the upload runs lets the browser
									// fetch progress updates for the bar.
									progress.setEnabled(true);
									progress.setValue(0.0f);
									progress.setPollingInterval(500);
								}
							});

					uploadButton
							.addListener(new com.vaadin.ui.Upload.ProgressListener() {
								@Override
								public void updateProgress(long readBytes,
										long contentLength) {
									// The fraction is bytes read over the total length, so 512000
									// of 1024000 bytes gives 0.5.
									progress.setValue(new Float(readBytes
											/ (float) contentLength));
								}
							});

					// when finished
					uploadButton
							.addListener(new com.vaadin.ui.Upload.SucceededListener() {

								@Override
								public void uploadSucceeded(
										final Upload.SucceededEvent event) {

									Driver.getInstance()
											.getMainWindow()
											.showNotification(
													"Uploading file \""
															+ event.getFilename()
															+ "\" succeeded");
								}
							});

					uploadButton
							.addListener(new com.vaadin.ui.Upload.FailedListener() {
								@Override
								public void uploadFailed(Upload.FailedEvent event) {
									Driver.getInstance()
											.getMainWindow()
											.showNotification(
													"Uploading interrupted");
								}
							});

					uploadButton
							.addListener(new com.vaadin.ui.Upload.FinishedListener() {
								@Override
								public void uploadFinished(
										final Upload.FinishedEvent event) {
									// this method gets called always
									progress.setEnabled(false);

									// Because this listener runs after every upload, only a
									// successful upload goes on to the file registration and
									// table refresh below.
									if (!(event instanceof Upload.SucceededEvent)) {
										return;
									}
									// Registration only happens after a successful upload. A null
									// resource skips the log but not the notice or the table
									// refresh.
									Resource fileResource = ontology
											.addFileToBill(
													ontology.getUser("admin"),
													bill, event.getFilename());

									// log the file addition
									if (fileResource != null) {
										ValueChange valueChange = new ValueChange();
										valueChange.setResourceName(ontology
												.getResourceName(fileResource));
										valueChange.setAdd(true);

										// DAS and DES credit the user's account, while other
										// groups credit the client's resource, which needs a
										// client.
										if (Driver.groupName.equals("DAS")
												|| Driver.groupName
														.equals("DES")) {
											valueChange
													.setChangerResourceName(Driver
															.getInstance()
															.getCurrentUser()
															.getAccountResource()
															.toString());
										} else {
											valueChange
													.setChangerResourceName(ontology
															.getResourceName(client
																	.getClientResource()));
										}

										valueChange.setTime(new Date());// now
										valueChange
												.setDescription("Add Bill Document '"
														+ event.getFilename()
														+ "' to "
														+ bill.getBillNum());

										ontology.addValueChangeItem(valueChange);
									}

									String message = "";
									message += "Section: " + client.getName()
											+ "\n";
									message += "Bill: " + bill.getBillNum()
											+ " - " + bill.getTitle() + "\n";
									message += "Added File: "
											+ event.getFilename() + "\n\n";

									File file = new File(Driver.dbDirectory
											+ "/files/" + bill.getSession()
											+ "/" + bill.getBillNum() + "/docs/"
											+ event.getFilename());

									if (Driver.groupName.equals("MSBA")) {
										MessageSender
												.sendEmail(
														"notices@section-alerts.example ",
														client.getAbbrev()
																+ " Added File for "
																+ bill.getBillNum(),
														message, file);
									}

									// The table is rebuilt so the newly registered file appears in
									// it.
									refreshFilesTable(bill);
								}
							});

					// Initial fill of the file table for the bill just selected.
					refreshFilesTable(bill);

					editorLayout.addComponent(filesLayout);

					editorLayout.setSizeFull();
				} else {
					// An empty selection clears both the reading and editor columns.
					editorLayout.removeAllComponents();
					readingLayout.removeAllComponents();
				}
			}

		});

		layout.addComponent(billsLayout, 0, 0);
		layout.addComponent(readingLayout, 1, 0);
		layout.addComponent(editorLayout, 2, 0);
		// These ratios give the bill list 35 percent, the reading pane 40 percent and the editor
		// 25 percent of the spare width.
		layout.setColumnExpandRatio(0, 0.35f);
		layout.setColumnExpandRatio(1, 0.4f);
		layout.setColumnExpandRatio(2, 0.25f);

		layout.setSizeFull();
		addComponent(layout);
		setSizeFull();

		// The final load depends on the group. DOT gets all bills for the account, and DOS and DRA
		// get the assigned bills. Other groups are filled through clientsCB, the BJC track row or
		// the HGOP branches below.
		user = Driver.getInstance().getCurrentUser();
		if (Driver.groupName.equals("DOT")) {
			refreshBillsTable(ontology.getBillsForAccount(user));
		}

		if (Driver.groupName.equals("DOS")) {
			refreshBillsTable(ontology.getAssignedBills(user));
		}
		
		if(Driver.groupName.equals("DRA")){
            refreshBillsTable(ontology.getAssignedBills(user));
        }

		// With exactly one assigned client, DAS preselects it and the section listener loads its
		// bills. Zero or several assigned clients leave the table empty until the user picks one.
		if (Driver.groupName.equals("DAS")) {
			ArrayList<Client> assignedClients = ontology
					.getAssignedClients(Driver.getInstance().getCurrentUser());
			if (assignedClients.size() == 1) {
				clientsCB.setValue(assignedClients.get(0).getName());
			}
		}

		// HGOP ranking members get the bills of their House committees, found through the matching
		// legislator. The caption lists those committee names.
		if (Driver.groupName.equals("HGOP")
				&& Driver.getInstance().getCurrentUser().getRole()
						.contains("Ranking Member")) {

			// ranking members get all bills in their committees

			user = Driver.getInstance().getCurrentUser();

			System.out.println("load bils for:" + user + "\t" + user.getRole());

			Legislator leg = null;
			for (Legislator checkLeg : ontology.getAllLegislators()) {
				if (!checkLeg.getBody().equals("House")) {
					continue;
				}

				if (checkLeg.getEmail().equals(user.getEmail())) {
					leg = checkLeg;
					break;
				}

				// Fallback match on last name and first initial when the email differs. The first
				// House legislator that matches either test ends the scan.
				if (checkLeg.getLastName().equals(user.getLastName())
						&& checkLeg.getFirstName().charAt(0) == user
								.getFirstName().charAt(0)) {
					leg = checkLeg;
					break;
				}
			}

			System.out.println("found leg for user:" + user + "\t" + leg);

			ArrayList<Committee> legComms = ontology.getCommitteesForLegislator(
					leg, false);

			ArrayList<String> commNames = new ArrayList<String>();
			for (Committee comm : legComms) {
				commNames.add(comm.getNameWithBody());
			}

			ArrayList<Bill> bills = ontology.getBillsInCommittees(commNames);

			// Duplicates are removed from the combined list fetched for all of the member's
			// committees.
			bills = NHOntologyClientInterface.removeDuplicates(bills);

			setCaption(NHOntologyClientInterface
					.makeListIntoString(commNames) + " Bills");
			refreshBillsTable(bills);
		} else if (Driver.groupName.equals("HGOP")
				&& (Driver.getInstance().getCurrentUser().getRole()
						.contains("Staff")
						|| Driver.getInstance().getCurrentUser().getRole()
								.contains("Advisor") || (Driver.getInstance()
						.getCurrentUser().getRole().contains("Leader") && !Driver
						.getInstance().getCurrentUser().getRole()
						.contains("Asst"))) // to exclude Asst Leaders
		) {

			// staff, advisors and leaders get all bills in the House

			user = Driver.getInstance().getCurrentUser();

			System.out.println("load bils for:" + user + "\t" + user.getRole());

			ArrayList<Bill> list = new ArrayList<Bill>();
			for (Bill bill : ontology.getAllBills(false)) {
				if (bill.getBody().equals("House")
						|| (bill.getCurrentStatus() != null && bill
								.getCurrentStatus().getBody().equals("House"))) {
					list.add(bill);
				}
			}

			// Staff, advisors and leaders other than assistants see every House bill under this
			// caption.
			setCaption("All Bills in the House");
			refreshBillsTable(list);
		} else if (Driver.groupName.equals("HGOP")
				&& Driver.getInstance().getCurrentUser().getRole()
						.contains("Asst")) {

			// assistants get the bills in their assigned committees

			user = Driver.getInstance().getCurrentUser();

			System.out.println("load bils for:" + user + "\t" + user.getRole());

			ArrayList<Client> assignedComms = ontology
					.getAssignedClients(user);
			ArrayList<Bill> relevantBills = new ArrayList<Bill>();
			ArrayList<String> comms = new ArrayList<String>();
			for (Client commClient : assignedComms) {
				// Each assigned client name gets "/H" appended, as in the report button's
				// assistant branch.
				comms.add(commClient.getName() + "/H");
			}

			relevantBills = ontology.getBillsInCommittees(comms);

			// comma separated list of names
			setCaption("Bills in " + NHOntologyClientInterface.makeListIntoString(comms));
			refreshBillsTable(relevantBills);
		}

	}

}
