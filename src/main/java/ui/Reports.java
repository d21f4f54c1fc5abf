/*
 * Vaadin panel that also holds the report builders the background tasks use. refresh() builds the
 * form, and the Create button checks the options, normalises the dates and starts one ReportThread
 * subclass. Each thread gathers bills from the store, optionally refreshes them from the bill-data
 * server, and turns them into rows or hearings. It writes them through writeWorkbook or
 * writeCalendar (the website report writes its own HTML). done() then fills the bar, offers the
 * file as a download and relists the folder. The threads are inner classes, so each needs a
 * Reports instance for ont and progressBar.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.BaseTheme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.PageOrientation;
import jxl.format.VerticalAlignment;
import jxl.write.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import main.Driver;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

import ont.NHOntologyClientInterface;

import util.Account;
import util.Bill;
import util.BillAction;
import util.BillHearing;
import util.Category;
import util.Client;
import util.FileDownloadResource;

/**
 * The Reports tab. The user picks a report kind (and a client or dates where the kind needs one)
 * and the report is built by one of the report threads below and downloaded. The threads are also
 * run by the e-mail tasks and the updater: every report is written under
 * Driver.dbDirectory/reports (calendars under reports/ical) with a fixed name, so a caller can
 * find the file after run() returns.
 */
public class Reports extends SystemPanel
{
	/**
	 * These names are compared as strings in both listeners, so renaming an entry means changing
	 * those comparisons too. The array order is the combo box order, and the first entry is
	 * preselected.
	 */
	private static final String[] REPORT_TYPES = { "Client Report", "Category Report", "Status Report", "Schedule Report",
			"Bills In Committee Report", "Schedule Calendar", "My Schedule Calendar", "Website Report" };

	/**
	 * Must stay in step with the seven values ClientReportThread puts in each row.
	 */
	private static final String[] CLIENT_HEADERS = { "Bill #", "Title", "Status", "Next Hearing", "Position", "Priority", "Notes" };

	private NHOntologyClientInterface ont;

	/**
	 * The bar a thread reports to when it was given none. DivisionReviewPanel sets it before
	 * starting a BillsInCommitteeReportThread; refresh() makes the tab's own.
	 */
	public ProgressIndicator progressBar;

	/**
	 * The form widgets exist only after refresh(); until then they and filesTable are null.
	 */
	private ComboBox reportCB;
	private ComboBox clientCB;
	private PopupDateField startField;
	private PopupDateField endField;
	private Table filesTable;

	/**
	 * Builds no widgets; refresh() does. This lets the tasks make a panel just to reach the report
	 * threads.
	 */
	public Reports(NHOntologyClientInterface initOnt)
	{
		ont = initOnt;
		setSizeFull();
	}

	@Override
	public void refresh()
	{
		updateCurrentPanelMap();

		// Clearing first lets refresh() run again without stacking a second copy of the form.
		this.removeAllComponents();

		reportCB = new ComboBox("Report:");
		for (String type : REPORT_TYPES)
		{
			reportCB.addItem(type);
		}
		reportCB.setNullSelectionAllowed(false);
		reportCB.setImmediate(true);
		reportCB.setWidth("250px");

		// With no client chosen, the status and category reports cover all tracked bills.
		clientCB = new ComboBox("Client:");
		clientCB.setImmediate(true);
		clientCB.setWidth("250px");
		// Contains-filtering lets the user type any part of a client name to narrow the list.
		clientCB.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
		ArrayList<Client> clients = ont.getClients(ont.getUser("admin"));
		for (Client client : clients)
		{
			clientCB.addItem(client);
			// The items are the Client objects themselves, with the name as caption, so getValue()
			// gives back a Client.
			clientCB.setItemCaption(client, client.getName());
		}
		// The first client is preselected so a Client Report can be made at once. With no clients
		// the box stays empty, and the button shows a notification.
		if (clients.size() > 0)
		{
			clientCB.setValue(clients.get(0));
		}

		// Default range is today to three months ahead, both cut to midnight by getJustDate.
		Calendar cal = Calendar.getInstance();
		startField = new PopupDateField("From:");
		startField.setResolution(DateField.RESOLUTION_DAY);
		startField.setDateFormat("MM/dd/yyyy");
		startField.setValue(NHOntologyClientInterface.getJustDate(cal.getTime()));
		cal.add(Calendar.MONTH, 3);
		endField = new PopupDateField("To:");
		endField.setResolution(DateField.RESOLUTION_DAY);
		endField.setDateFormat("MM/dd/yyyy");
		endField.setValue(NHOntologyClientInterface.getJustDate(cal.getTime()));

		reportCB.addListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event)
			{
				String type = (String) reportCB.getValue();
				// Category and Status reports use the client but also work without one. Only the
				// Client and Website reports insist on one when the button is pressed.
				boolean usesClient = type.equals("Client Report") || type.equals("Category Report")
						|| type.equals("Status Report") || type.equals("Website Report");
				boolean usesDates = type.equals("Schedule Report") || type.equals("Schedule Calendar");
				clientCB.setEnabled(usesClient);
				startField.setEnabled(usesDates);
				endField.setEnabled(usesDates);
			}
		});
		// Set after the listener is attached, so the listener runs once and sets the enabled state
		// of the client and date fields for the first type.
		reportCB.setValue(REPORT_TYPES[0]);

		progressBar = new ProgressIndicator();
		// Idle state is full and disabled. A polling interval of 500 ms makes the browser ask for
		// the bar's value twice a second while a thread moves it.
		progressBar.setValue(new Float(1));
		progressBar.setEnabled(false);
		progressBar.setPollingInterval(500);

		Button createButton = new Button("Create Report");
		createButton.setImmediate(true);
		createButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				String type = (String) reportCB.getValue();
				Client client = (Client) clientCB.getValue();
				Date start = (Date) startField.getValue();
				Date end = (Date) endField.getValue();
				Driver driver = Driver.getInstance();

				if ((type.equals("Client Report") || type.equals("Website Report")) && client == null)
				{
					driver.getMainWindow().showNotification("Choose a client first");
					return;
				}
				if ((type.equals("Schedule Report") || type.equals("Schedule Calendar")) && (start == null || end == null))
				{
					driver.getMainWindow().showNotification("Choose the dates first");
					return;
				}
				if (end != null)
				{
					// The end day is included.
					Calendar endCal = Calendar.getInstance();
					endCal.setTime(NHOntologyClientInterface.getJustDate(end));
					// Example: an end of 03/15 at any time becomes 03/16 00:00. getHearings keeps
					// hearings not after that instant, so all of 03/15 is covered.
					endCal.add(Calendar.DAY_OF_MONTH, 1);
					end = endCal.getTime();
				}
				if (start != null)
				{
					// The start is cut to midnight so hearings earlier on the first day are kept.
					start = NHOntologyClientInterface.getJustDate(start);
				}

				Thread thread = null;
				if (type.equals("Client Report"))
				{
					thread = new ClientReportThread(driver, client, progressBar, false);
				}
				else if (type.equals("Category Report"))
				{
					thread = new CategoryReportThread(driver, client, progressBar);
				}
				else if (type.equals("Status Report"))
				{
					// With no client, the status report covers every tracked bill and is written
					// as StatusReport.xls.
					thread = new StatusReportThread(driver, client, progressBar, client == null);
				}
				else if (type.equals("Schedule Report"))
				{
					// This form ignores the client and always covers the admin's tracked bills
					// between the chosen dates.
					thread = new ScheduleReportThread(driver, ont.getBillsForAccount(ont.getUser("admin")), start, end, "Excel");
				}
				else if (type.equals("Bills In Committee Report"))
				{
					thread = new BillsInCommitteeReportThread(driver, ont.getBillsForAccount(ont.getUser("admin")));
				}
				else if (type.equals("Schedule Calendar"))
				{
					// Writes the same reports/ical/Schedule.ics that updateCalendarFile() rewrites
					// for the shared calendar, but only for the chosen dates.
					thread = new ScheduleCalendarThread(driver, ont.getBillsForAccount(ont.getUser("admin")), start, end);
				}
				else if (type.equals("My Schedule Calendar"))
				{
					// Uses the signed-in user of the session and none of the form's values.
					thread = new MyScheduleCalendarThread(driver);
				}
				else if (type.equals("Website Report"))
				{
					thread = new WebsiteReportThread(driver, client, progressBar);
				}

				if (thread != null)
				{
					System.out.println("start report:" + type + "\t" + client + "\t" + start + "\t" + end);
					progressBar.setCaption("Creating " + type + "...");
					progressBar.setEnabled(true);
					progressBar.setValue(new Float(0));
					// start(), not run(), so the click returns at once and the thread reports
					// through the bar and done(). Only a type matching no branch leaves thread
					// null.
					thread.start();
				}
			}
		});

		filesTable = new Table("Report Files");
		// Each row's first cell is a Button, which the Table shows as a live component.
		filesTable.addContainerProperty("Download", Button.class, null, "Download", null, Table.ALIGN_LEFT);
		filesTable.addContainerProperty("Name", String.class, null, "Name", null, Table.ALIGN_LEFT);
		filesTable.addContainerProperty("Created", String.class, null, "Created", null, Table.ALIGN_LEFT);
		filesTable.setColumnExpandRatio("Download", 0.15f);
		filesTable.setColumnExpandRatio("Name", 0.55f);
		filesTable.setColumnExpandRatio("Created", 0.3f);
		filesTable.setWidth("100%");
		// Called after filesTable is assigned; before that it returns without doing anything.
		refreshFilesTable();

		VerticalLayout optionsLayout = new VerticalLayout();
		optionsLayout.setSpacing(true);
		optionsLayout.addComponent(reportCB);
		optionsLayout.addComponent(clientCB);
		HorizontalLayout datesLayout = new HorizontalLayout();
		datesLayout.setSpacing(true);
		datesLayout.addComponent(startField);
		datesLayout.addComponent(endField);
		optionsLayout.addComponent(datesLayout);
		optionsLayout.addComponent(createButton);
		optionsLayout.addComponent(progressBar);

		GridLayout layout = new GridLayout(2, 1);
		layout.setSpacing(true);
		layout.setWidth("100%");
		layout.addComponent(optionsLayout, 0, 0);
		layout.addComponent(filesTable, 1, 0);
		layout.setColumnExpandRatio(0, 0.35f);
		layout.setColumnExpandRatio(1, 0.65f);
		this.addComponent(layout);

		makeReadOnly(shouldLock());
	}

	/**
	 * Lists the report files (workbooks, calendars, web pages, zips) in the reports folder and its
	 * ical folder, newest first.
	 */
	protected void refreshFilesTable()
	{
		if (filesTable == null)
		{
			return;
		}
		// The table is emptied and rebuilt from disk each time, so deleted files drop out of the
		// list.
		filesTable.removeAllItems();
		ArrayList<File> files = new ArrayList<File>();
		// getReportsFolder() creates the reports folder, but the ical folder is not created here.
		// When ical is missing, listFiles() gives null and it is skipped.
		File[] folders = { getReportsFolder(), new File(getReportsFolder(), "ical") };
		for (File folder : folders)
		{
			File[] list = folder.listFiles();
			if (list == null)
			{
				continue;
			}
			for (File file : list)
			{
				String name = file.getName().toLowerCase();
				// Only these four extensions are listed, so other files in the folders stay
				// hidden.
				if (file.isFile() && (name.endsWith(".xls") || name.endsWith(".ics") || name.endsWith(".html") || name.endsWith(".zip")))
				{
					files.add(file);
				}
			}
		}
		Collections.sort(files, new Comparator<File>()
		{
			public int compare(File a, File b)
			{
				// Comparing b to a puts larger lastModified values first. Files from 10:05 and
				// 09:00 are listed 10:05, then 09:00.
				return Long.valueOf(b.lastModified()).compareTo(Long.valueOf(a.lastModified()));
			}
		});

		int index = 0;
		for (File file : files)
		{
			Button downloadButton = new Button("Download");
			downloadButton.setStyleName(BaseTheme.BUTTON_LINK);
			// The file is stored on the button, so its listener reads it back from the clicked
			// button.
			downloadButton.setData(file);
			downloadButton.addListener(new Button.ClickListener()
			{
				public void buttonClick(Button.ClickEvent event)
				{
					File f = (File) event.getButton().getData();
					System.out.println("download " + f.getAbsolutePath());
					FileDownloadResource fdr = new FileDownloadResource(f, getApplication());
					// Opens the download in a new browser window from the current session's main
					// window.
					Driver.getInstance().getMainWindow().open(fdr, "_blank");
				}
			});
			String created = NHOntologyClientInterface.makeDateTimeText(new Date(file.lastModified()));
			// Row ids are the list positions 0, 1, 2 and so on. removeAllItems() above frees them
			// for the next relisting.
			filesTable.addItem(new Object[] { downloadButton, file.getName(), created }, index++);
		}
		// The table is between 5 and 15 rows tall. No files gives 5, 8 files give 9, and 20 files
		// give 15.
		filesTable.setPageLength(Math.min(15, Math.max(5, files.size() + 1)));
	}

	// ---------------------------------------------------------------------------------------
	// Static helpers used across the project
	// ---------------------------------------------------------------------------------------

	/**
	 * Turns a note kept as HTML (lists, paragraphs, line breaks) into plain text: each list item
	 * becomes a "- " line, paragraphs and breaks become new lines, other tags are dropped and the
	 * common entities are decoded. null gives "".
	 */
	public static String convertHTMLListToText(String html)
	{
		if (html == null)
		{
			return "";
		}
		String text = html.replace("\r\n", "\n");
		// Breaks and list markup are turned into text before the catch-all tag removal below,
		// which would otherwise erase them.
		text = text.replaceAll("(?i)<br\\s*/?>", "\n");
		// The pattern allows attributes, so <li class="x"> also becomes "- ".
		text = text.replaceAll("(?i)<li[^>]*>", "- ");
		text = text.replaceAll("(?i)</li>", "\n");
		text = text.replaceAll("(?i)</(p|div|ul|ol|h[1-6])>", "\n");
		text = text.replaceAll("<[^>]*>", "");
		text = text.replace("&nbsp;", " ");
		text = text.replace("&lt;", "<");
		text = text.replace("&gt;", ">");
		text = text.replace("&quot;", "\"");
		text = text.replace("&#39;", "'");
		text = text.replace("&rsquo;", "'");
		text = text.replace("&lsquo;", "'");
		text = text.replace("&ldquo;", "\"");
		text = text.replace("&rdquo;", "\"");
		// &amp; is decoded last so an escaped entity stays literal: &amp;lt; becomes &lt;, not <.
		text = text.replace("&amp;", "&");
		text = text.replaceAll("[ \\t]+\n", "\n");
		// Runs of three or more newlines shrink to one blank line. Example: <ul><li>A</li><li>B
		// &amp; C</li></ul> ends as "- A" and "- B & C" on two lines after the trim.
		text = text.replaceAll("\n{3,}", "\n\n");
		return text.trim();
	}

	/**
	 * Keeps a dated copy of a report: the file is copied to
	 * Driver.dbDirectory/reports/archive/yyyy-MM-dd/ under its own name (a later copy the same day
	 * replaces it). Returns the copy, or null when the copy failed.
	 */
	public static File copyFile(File file)
	{
		if (file == null || !file.exists())
		{
			System.out.println("nothing to copy:" + file);
			return null;
		}
		// One folder per calendar day, named with the yyyy-MM-dd pattern. mkdirs() makes it and
		// any missing parents, and does nothing when it already exists.
		File folder = new File(Driver.dbDirectory + "/reports/archive/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		folder.mkdirs();
		File copy = new File(folder, file.getName());
		try
		{
			// Any failure here, including a source that vanished after the check above, is only
			// logged and gives null.
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			setFilePermissions(copy);
			System.out.println("copied " + file.getAbsolutePath() + " to " + copy.getAbsolutePath());
			return copy;
		}
		catch (Exception e)
		{
			System.out.println("couldn't copy " + file.getAbsolutePath() + ":" + e.getMessage());
			return null;
		}
	}

	/**
	 * Lets every user read and write the file (the web server and the mail and backup scripts run
	 * as other users). Returns the same file.
	 */
	public static File setFilePermissions(File file)
	{
		if (file == null)
		{
			return null;
		}
		// The false second argument applies the permission to everyone, not just the owner. A
		// failure is only logged, so callers always get the file back.
		boolean readable = file.setReadable(true, false);
		boolean writable = file.setWritable(true, false);
		if (!readable || !writable)
		{
			System.out.println("couldn't set permissions on " + file.getAbsolutePath());
		}
		return file;
	}

	// ---------------------------------------------------------------------------------------
	// Private helpers for the report threads
	// ---------------------------------------------------------------------------------------

	private static File getReportsFolder()
	{
		// mkdirs() on every call means report writers never need to check that the folder exists.
		File folder = new File(Driver.dbDirectory + "/reports");
		folder.mkdirs();
		return folder;
	}

	private static File getCalendarFolder()
	{
		File folder = new File(Driver.dbDirectory + "/reports/ical");
		folder.mkdirs();
		return folder;
	}

	/**
	 * Removes spaces only, so an abbreviation "N H" gives files named NHClientReport.xls and so
	 * on. ORZipReportsTask builds the same name on its own, so both must change together.
	 */
	private static String getFileAbbrev(Client client)
	{
		return client.getAbbrev().replace(" ", "");
	}

	private static String text(String value)
	{
		// Turns null into "" so string concatenation never prints null.
		return value == null ? "" : value;
	}

	/**
	 * The session that can show a download: the given driver when it has a window, else the one
	 * handling the current request; null on a timer thread.
	 */
	private static Driver getWindowDriver(Driver driver)
	{
		if (driver != null && driver.getMainWindow() != null)
		{
			return driver;
		}
		Driver current = Driver.getInstance();
		if (current != null && current.getMainWindow() != null)
		{
			return current;
		}
		return null;
	}

	/**
	 * Brings a bill up to date from the bill-data server before it goes into a report, unless
	 * "Skip Server Update When Generating Report" is checked. Falls back to the local copy.
	 */
	private Bill refreshBill(Bill bill)
	{
		// A null flag is treated like a checked one, so no server call is made until
		// Driver.skipRefreshCB holds false.
		if (Driver.skipRefreshCB == null || Driver.skipRefreshCB.booleanValue())
		{
			return bill;
		}
		try
		{
			Bill updated = ont.getUpdatedLocalBillFromAdvoKitServer(bill);
			// A null result or an exception keeps the store's copy, so an unreachable server slows
			// the report but does not stop it.
			if (updated != null)
			{
				return updated;
			}
		}
		catch (Exception e)
		{
			System.out.println("couldn't update " + bill.getBillNum() + " for the report:" + e.getMessage());
		}
		return bill;
	}

	/** A sorted copy, so the store's lists are not reordered. */
	private ArrayList<Bill> sortedCopy(ArrayList<Bill> bills)
	{
		ArrayList<Bill> copy = new ArrayList<Bill>();
		if (bills != null)
		{
			copy.addAll(bills);
		}
		// Uses Bill's natural order. A null list gives an empty one, so callers can loop without a
		// null check.
		Collections.sort(copy);
		return copy;
	}

	/** "House: Public Hearing (01/12/2021)" from the current status action, else the status code text. */
	private String getStatusText(Bill bill)
	{
		BillAction action = bill.getCurrentStatus();
		if (action == null)
		{
			// With no current status action, the raw status value is shown, or "" when that is
			// null.
			return text(bill.getStatus());
		}
		return action.getBody() + ": " + action.getDescription() + " (" + NHOntologyClientInterface.getDateText(action.getCalendarDate()) + ")";
	}

	private String getCommitteeText(Bill bill)
	{
		try
		{
			// Any exception while reading the committee becomes an empty cell rather than failing
			// the whole report.
			return text(bill.getCurrentCommitteeName());
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** The earliest upcoming, not cancelled hearing of the bill, or null. */
	private BillHearing getNextHearing(Bill bill)
	{
		BillHearing next = null;
		try
		{
			for (BillHearing hearing : bill.getUpcomingHearingDates())
			{
				// Strictly before, so the first of two hearings at the same time is kept. A
				// failure to read the hearings gives null, which callers show as an empty cell.
				if (next == null || hearing.getTime().before(next.getTime()))
				{
					next = hearing;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("no hearings for " + bill.getBillNum() + ":" + e.getMessage());
		}
		return next;
	}

	private String getEventText(BillHearing hearing)
	{
		String type = hearing.getType();
		if (type == null || type.length() == 0)
		{
			// A hearing with no type falls back to its description, so the event cell is not
			// blank.
			type = hearing.getDescription(true);
		}
		return text(type);
	}

	private String getNextHearingText(Bill bill)
	{
		BillHearing next = getNextHearing(bill);
		if (next == null)
		{
			return "";
		}
		String location = text(next.getLocation());
		// Example: type "Public Hearing" in "Room 202" gives "<date and time> - Public Hearing
		// (Room 202)". The brackets are left out when the location is empty.
		return NHOntologyClientInterface.makeDateTimeText(next.getTime()) + " - " + getEventText(next)
				+ (location.length() > 0 ? " (" + location + ")" : "");
	}

	/**
	 * The hearings of the bills with a time between start and end (either may be null for no
	 * limit), cancelled ones left out, sorted by time.
	 */
	private ArrayList<BillHearing> getHearings(ArrayList<Bill> bills, Date start, Date end)
	{
		ArrayList<BillHearing> hearings = new ArrayList<BillHearing>();
		if (bills == null)
		{
			return hearings;
		}
		for (Bill bill : bills)
		{
			ArrayList<BillHearing> billHearings = null;
			try
			{
				// Reads all hearing dates and filters by the window below. A bill whose hearings
				// can't be read is skipped, and the other bills still count.
				billHearings = bill.getHearingDates();
			}
			catch (Exception e)
			{
				System.out.println("no hearings for " + bill.getBillNum() + ":" + e.getMessage());
				continue;
			}
			for (BillHearing hearing : billHearings)
			{
				if (hearing.getTime() == null || hearing.isCancelled())
				{
					continue;
				}
				// Both bounds are inclusive: a hearing exactly at start or exactly at end is kept.
				if (start != null && hearing.getTime().before(start))
				{
					continue;
				}
				if (end != null && hearing.getTime().after(end))
				{
					continue;
				}
				if (hearing.getBill() == null)
				{
					// Links the hearing back to its bill, changing the shared object, because the
					// comparator below and the writers read the bill from the hearing.
					hearing.setBill(bill);
				}
				hearings.add(hearing);
			}
		}
		Collections.sort(hearings, new Comparator<BillHearing>()
		{
			public int compare(BillHearing a, BillHearing b)
			{
				int result = a.getTime().compareTo(b.getTime());
				if (result == 0)
				{
					// Hearings at the same time are ordered by their bills' natural order, so the
					// result does not depend on the order the bills came in.
					result = a.getBill().compareTo(b.getBill());
				}
				return result;
			}
		});
		return hearings;
	}

	private static int getColumnWidth(String header)
	{
		// Widths are jxl column widths in characters. Wide text columns get 50, medium ones 35,
		// and everything else, such as Bill # or Date, gets 15.
		if (header.equals("Title") || header.equals("Status") || header.equals("Notes"))
		{
			return 50;
		}
		if (header.equals("Next Hearing") || header.equals("Event") || header.equals("Location") || header.equals("Committee"))
		{
			return 35;
		}
		return 15;
	}

	/**
	 * Writes one sheet: a title line, the date it was made, the header row and the rows. A row
	 * of one value is a bold section heading (a category or committee). Returns the file.
	 */
	private File writeWorkbook(File file, String sheetName, String title, String[] headers, ArrayList<String[]> rows)
	{
		// Makes the parent folder first, since creating the workbook needs it.
		file.getParentFile().mkdirs();
		WritableWorkbook workbook = null;
		try
		{
			workbook = Workbook.createWorkbook(file);
			WritableSheet sheet = workbook.createSheet(sheetName, 0);
			SheetSettings settings = sheet.getSettings();
			settings.setOrientation(PageOrientation.LANDSCAPE);
			// Fit to one page wide; a fit height of 0 puts no limit on the number of pages down.
			settings.setFitWidth(1);
			settings.setFitHeight(0);
			settings.setPrintGridLines(true);
			settings.setLeftMargin(0.5);
			settings.setRightMargin(0.5);
			settings.setTopMargin(0.5);
			settings.setBottomMargin(0.5);

			WritableFont titleFont = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
			WritableCellFormat titleFormat = new WritableCellFormat(titleFont);
			WritableFont boldFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
			WritableCellFormat headerFormat = new WritableCellFormat(boldFont);
			headerFormat.setBackground(Colour.GREY_25_PERCENT);
			headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			headerFormat.setWrap(true);
			WritableCellFormat sectionFormat = new WritableCellFormat(boldFont);
			WritableCellFormat cellFormat = new WritableCellFormat();
			cellFormat.setWrap(true);
			cellFormat.setVerticalAlignment(VerticalAlignment.TOP);
			cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);

			// Row 0 holds the title, row 1 the creation time, row 2 stays empty, row 3 holds the
			// headers, and data starts at row 4.
			int row = 0;
			sheet.addCell(new Label(0, row++, title, titleFormat));
			sheet.addCell(new Label(0, row++, "Created " + NHOntologyClientInterface.makeDateTimeText(new Date())));
			row++;
			for (int col = 0; col < headers.length; col++)
			{
				sheet.addCell(new Label(col, row, headers[col], headerFormat));
				// The width follows the header text, so each report gets its widths from its
				// headers alone.
				sheet.setColumnView(col, getColumnWidth(headers[col]));
			}
			row++;
			for (String[] values : rows)
			{
				// A one-value row signals a heading, so a data row must never have just one value.
				if (values.length == 1)
				{
					// A heading gets an empty row above it. Starting at row 4, a heading lands on
					// row 5 and the next bill on row 6.
					row++;
					sheet.addCell(new Label(0, row++, text(values[0]), sectionFormat));
					continue;
				}
				// Every cell is a text Label, so dates and numbers reach the sheet as strings.
				for (int col = 0; col < values.length; col++)
				{
					String value = text(values[col]);
					// A cell holds at most 32767 characters.
					if (value.length() > 32000)
					{
						value = value.substring(0, 32000);
					}
					sheet.addCell(new Label(col, row, value, cellFormat));
				}
				row++;
			}
			// close() in the finally block releases the workbook whether or not write() was
			// reached.
			workbook.write();
		}
		catch (Exception e)
		{
			// Failures are only logged; the file is returned and its permissions set either way.
			System.out.println("couldn't write " + file.getAbsolutePath());
			e.printStackTrace();
		}
		finally
		{
			if (workbook != null)
			{
				try
				{
					workbook.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		setFilePermissions(file);
		System.out.println("wrote report:" + file.getAbsolutePath() + "\t" + rows.size() + " rows");
		return file;
	}

	/**
	 * Writes an iCalendar file with one one-hour VEvent per hearing (times in UTC), the bill
	 * number and hearing type as summary, the title and description as description. Returns the
	 * file.
	 */
	private File writeCalendar(File file, String name, ArrayList<BillHearing> hearings)
	{
		// The whole calendar is built in memory before the file is opened, so an exception while
		// building propagates and leaves any older file untouched.
		net.fortuna.ical4j.model.Calendar icsCalendar = new net.fortuna.ical4j.model.Calendar();
		// The product id carries the report name, for example -//Schedule//iCal4j 1.0//EN.
		icsCalendar.getProperties().add(new ProdId("-//" + name + "//iCal4j 1.0//EN"));
		icsCalendar.getProperties().add(Version.VERSION_2_0);
		icsCalendar.getProperties().add(CalScale.GREGORIAN);

		for (BillHearing hearing : hearings)
		{
			Bill bill = hearing.getBill();
			DateTime start = new DateTime(hearing.getTime());
			// Marking the DateTime as UTC writes the instant in UTC, so calendar clients convert
			// it to their own zone.
			start.setUtc(true);
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(hearing.getTime());
			// Every event is given a length of one hour from its start.
			endCal.add(Calendar.HOUR_OF_DAY, 1);
			DateTime end = new DateTime(endCal.getTime());
			end.setUtc(true);

			String billNum = bill == null ? "" : bill.getBillNum();
			// Trimmed so a hearing with no bill gives just the event text, without a leading
			// space.
			String summary = (billNum + " " + getEventText(hearing)).trim();
			VEvent event = new VEvent(start, end, summary);
			event.getProperties().add(new Location(text(hearing.getLocation())));
			String description = "";
			if (bill != null)
			{
				description += billNum + ": " + text(bill.getTitle()) + "\n";
			}
			description += text(hearing.getDescription());
			event.getProperties().add(new Description(description));
			// The same hearing keeps the same id from one file to the next, so a subscribed
			// calendar updates it instead of adding a copy.
			String uid = billNum.replace(" ", "") + "-" + hearing.getTime().getTime() + "-" + text(hearing.getChamber()).replace(" ", "")
					+ "@" + (Driver.groupName == null ? "" : Driver.groupName.replace(" ", ""));
			// Example: bill "HB 123", chamber "House" and group "Our Group" give HB123-<time in
			// ms>-House@OurGroup. A change to the hearing's time or chamber therefore produces a
			// new event.
			event.getProperties().add(new Uid(uid));
			icsCalendar.getComponents().add(event);
		}

		file.getParentFile().mkdirs();
		FileOutputStream fout = null;
		try
		{
			// FileOutputStream replaces any earlier file of the same name.
			fout = new FileOutputStream(file);
			// Not validating, so a calendar with no hearings is still written.
			CalendarOutputter outputter = new CalendarOutputter(false);
			outputter.output(icsCalendar, fout);
		}
		catch (Exception e)
		{
			System.out.println("couldn't write " + file.getAbsolutePath());
			e.printStackTrace();
		}
		finally
		{
			if (fout != null)
			{
				try
				{
					fout.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		setFilePermissions(file);
		System.out.println("wrote calendar:" + file.getAbsolutePath() + "\t" + hearings.size() + " events");
		return file;
	}

	private static String escapeHTML(String value)
	{
		// & is replaced first; done later, it would turn the &lt; just produced into &amp;lt;.
		// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		return text(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Three years either side of today: the window the updater uses for the shared calendar. */
	private static Date[] getCalendarWindow()
	{
		Calendar start = Calendar.getInstance();
		start.add(Calendar.YEAR, -3);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 3);
		return new Date[] { start.getTime(), end.getTime() };
	}

	// ---------------------------------------------------------------------------------------
	// Report threads
	// ---------------------------------------------------------------------------------------

	/**
	 * What the report threads share: the session that asked for the report, the bar to move, the
	 * file written, and whether it is for an e-mail (then it is not downloaded).
	 */
	abstract class ReportThread extends Thread
	{
		protected Driver driver;
		protected ProgressIndicator progress;
		/**
		 * Set by run() once a file has been written; done() offers it for download only if it then
		 * exists.
		 */
		protected File file;
		public boolean forEmail = false;

		ReportThread(Driver initDriver, ProgressIndicator initProgress, boolean initForEmail)
		{
			driver = initDriver;
			progress = initProgress;
			forEmail = initForEmail;
		}

		private ProgressIndicator getIndicator()
		{
			// A thread given no bar falls back to the panel's progressBar. That is null when the
			// panel was never refreshed and nothing set it, and then no progress is shown.
			return progress != null ? progress : progressBar;
		}

		protected void showProgress(float value)
		{
			ProgressIndicator indicator = getIndicator();
			if (indicator == null)
			{
				return;
			}
			if (indicator.getApplication() != null)
			{
				// The value is set while holding the bar's application, because this runs on the
				// report thread rather than on a request thread.
				synchronized (indicator.getApplication())
				{
					indicator.setValue(new Float(value));
				}
			}
			else
			{
				// A bar not attached to an application is set directly.
				indicator.setValue(new Float(value));
			}
		}

		/**
		 * Fills the bar, then offers the file as a download in the asking session, unless the
		 * report is for an e-mail or no session window is there (timer runs).
		 */
		protected void done(String message)
		{
			System.out.println(message + ":" + (file == null ? "no file" : file.getAbsolutePath()));
			ProgressIndicator indicator = getIndicator();
			Driver app = getWindowDriver(driver);
			if (app == null)
			{
				if (indicator != null)
				{
					indicator.setValue(new Float(1));
					indicator.setEnabled(false);
				}
				return;
			}
			// The download and relisting happen under the session's lock, because they change the
			// UI from this thread.
			synchronized (app)
			{
				if (indicator != null)
				{
					indicator.setValue(new Float(1));
					indicator.setCaption(message);
					indicator.setEnabled(false);
				}
				// forEmail keeps the mail runs from pushing downloads into whatever session is
				// current.
				if (!forEmail && file != null && file.exists())
				{
					FileDownloadResource fdr = new FileDownloadResource(file, app);
					app.getMainWindow().open(fdr, "_blank");
				}
				// Relists this panel's report folders so the new file shows. On a panel that was
				// never refreshed, this does nothing.
				refreshFilesTable();
			}
		}
	}

	/**
	 * One client's tracking chart: a row per bill the client tracks (or, with a user, per such
	 * bill assigned to that user) with number, title, status, next hearing, the client's position
	 * and priority and the client's note. Writes reports/<abbrev>ClientReport.xls.
	 */
	public class ClientReportThread extends ReportThread
	{
		private Client client;
		private Account user;

		public ClientReportThread(Driver initDriver, Client initClient, ProgressIndicator initProgress, boolean initForEmail)
		{
			// Without a user, every bill the client tracks is listed.
			this(initDriver, initClient, null, initProgress, initForEmail);
		}

		public ClientReportThread(Driver initDriver, Client initClient, Account initUser, ProgressIndicator initProgress, boolean initForEmail)
		{
			super(initDriver, initProgress, initForEmail);
			client = initClient;
			user = initUser;
		}

		public void run()
		{
			if (client == null)
			{
				System.out.println("no client for the client report");
				// done() still runs, so the bar is reset even when there is nothing to report.
				done("No client");
				return;
			}
			System.out.println("client report for:" + client.getName() + "\t" + user + " @ " + new Date());
			try
			{
				showProgress(0);
				ArrayList<Bill> bills = sortedCopy(ont.getClientBills(client.getClientResource()));
				if (user != null)
				{
					ArrayList<Bill> assigned = ont.getAssignedBills(user);
					ArrayList<Bill> userBills = new ArrayList<Bill>();
					for (Bill bill : bills)
					{
						// Membership uses Bill's equals against the user's assigned list, and the
						// sorted client order is kept.
						if (assigned.contains(bill))
						{
							userBills.add(bill);
						}
					}
					bills = userBills;
				}

				ArrayList<String[]> rows = new ArrayList<String[]>();
				for (int i = 0; i < bills.size(); i++)
				{
					Bill bill = refreshBill(bills.get(i));
					HashMap<String, String> notes = ont.getFieldValueMapForBill(bill);
					String note = "";
					if (notes != null)
					{
						// Notes are looked up under the client's name plus " Note", so a client
						// named "Water Board" reads the field "Water Board Note". The HTML note is
						// then flattened to text for the cell.
						note = convertHTMLListToText(BillsView.cleanText(notes.get(client.getName() + " Note")));
					}
					rows.add(new String[] { bill.getBillNum(), text(bill.getTitle()), getStatusText(bill), getNextHearingText(bill),
							text(ont.getClientPosition(client, bill)), text(ont.getClientPriorityForBill(client, bill)), note });
					// Progress is the share of bills done: with 4 bills the bar goes 0.25, 0.5,
					// 0.75, 1. An empty list skips the loop, so there is no division by zero and
					// the sheet has only headers.
					showProgress((float) (i + 1) / (float) bills.size());
				}
				// The title carries today's date, plus the user's full name when the report is for
				// one user.
				String title = client.getName() + " Legislative Tracking Chart " + NHOntologyClientInterface.getDateText(new Date());
				if (user != null)
				{
					title += " (" + user.getFullName() + ")";
				}
				file = writeWorkbook(new File(getReportsFolder(), getFileAbbrev(client) + "ClientReport.xls"), "Client Report", title,
						CLIENT_HEADERS, rows);
			}
			catch (Exception e)
			{
				System.out.println("client report failed for " + client.getName());
				e.printStackTrace();
			}
			// Called after both success and failure, so the bar is always released.
			done("Client report done");
		}
	}

	/**
	 * The bills and their current status: the client's bills, or every tracked bill when
	 * allTrackedBills is set (or no client is given). Writes reports/<abbrev>StatusReport.xls, or
	 * reports/StatusReport.xls for all tracked bills.
	 */
	public class StatusReportThread extends ReportThread
	{
		private Client client;
		private boolean allTrackedBills;

		public StatusReportThread(Driver initDriver, Client initClient, ProgressIndicator initProgress, boolean initAllTrackedBills)
		{
			// Status reports are never for email, so a finished one is offered for download
			// whenever a window is there.
			super(initDriver, initProgress, false);
			client = initClient;
			// A null client forces the all-bills form, so client is never read when it is null.
			allTrackedBills = initAllTrackedBills || initClient == null;
		}

		public void run()
		{
			System.out.println("status report for:" + (allTrackedBills ? "all tracked bills" : client.getName()) + " @ " + new Date());
			try
			{
				showProgress(0);
				ArrayList<Bill> bills = null;
				if (allTrackedBills)
				{
					bills = sortedCopy(ont.getBillsForAccount(ont.getUser("admin")));
				}
				else
				{
					bills = sortedCopy(ont.getClientBills(client.getClientResource()));
				}

				String[] headers = null;
				if (allTrackedBills)
				{
					// The two header sets match the two row shapes below: five columns for all
					// bills, six with the client's position.
					headers = new String[] { "Bill #", "Title", "Status", "Committee", "Next Hearing" };
				}
				else
				{
					headers = new String[] { "Bill #", "Title", "Status", "Committee", "Next Hearing", "Position" };
				}
				ArrayList<String[]> rows = new ArrayList<String[]>();
				for (int i = 0; i < bills.size(); i++)
				{
					Bill bill = refreshBill(bills.get(i));
					if (allTrackedBills)
					{
						rows.add(new String[] { bill.getBillNum(), text(bill.getTitle()), getStatusText(bill), getCommitteeText(bill),
								getNextHearingText(bill) });
					}
					else
					{
						rows.add(new String[] { bill.getBillNum(), text(bill.getTitle()), getStatusText(bill), getCommitteeText(bill),
								getNextHearingText(bill), text(ont.getClientPosition(client, bill)) });
					}
					showProgress((float) (i + 1) / (float) bills.size());
				}
				// The all-bills and client reports use different file names, so neither overwrites
				// the other.
				String name = allTrackedBills ? "StatusReport.xls" : getFileAbbrev(client) + "StatusReport.xls";
				String title = (allTrackedBills ? "" : client.getName() + " ") + "Bill Status Report "
						+ NHOntologyClientInterface.getDateText(new Date());
				file = writeWorkbook(new File(getReportsFolder(), name), "Status Report", title, headers, rows);
			}
			catch (Exception e)
			{
				System.out.println("status report failed");
				e.printStackTrace();
			}
			done("Status report done");
		}
	}

	/**
	 * The upcoming hearings of a set of bills, one row each: date, time, bill, title, event and
	 * location. Given bills and dates, or (client form) the client's bills, or every tracked bill
	 * for a null client, from today on. Writes reports/ScheduleReport.xls
	 * (reports/<abbrev>ScheduleReport.xls for a client; .ics for the calendar formats).
	 */
	public class ScheduleReportThread extends ReportThread
	{
		private ArrayList<Bill> bills;
		private Client client;
		private Date start;
		private Date end;
		private String format = "Excel";

		public ScheduleReportThread(Driver initDriver, ArrayList<Bill> initBills, Date initStart, Date initEnd, String initFormat)
		{
			// This form gets no bar of its own, so progress goes to the panel's progressBar.
			super(initDriver, null, false);
			bills = initBills;
			start = initStart;
			end = initEnd;
			if (initFormat != null)
			{
				format = initFormat;
			}
		}

		public ScheduleReportThread(Driver initDriver, Client initClient, ProgressIndicator initProgress, boolean initForEmail)
		{
			super(initDriver, initProgress, initForEmail);
			client = initClient;
			// The client form starts at today's midnight with no end, so every hearing from today
			// on is listed.
			start = NHOntologyClientInterface.getJustDate(new Date());
			end = null;
		}

		public void run()
		{
			System.out.println("schedule report:" + client + "\t" + start + "\t" + end + "\t" + format + " @ " + new Date());
			try
			{
				showProgress(0);
				// The looked-up list is stored in bills, so running the same thread again reuses
				// it.
				if (bills == null)
				{
					if (client != null)
					{
						bills = ont.getClientBills(client.getClientResource());
					}
					else
					{
						bills = ont.getBillsForAccount(ont.getUser("admin"));
					}
				}
				ArrayList<Bill> reportBills = sortedCopy(bills);
				for (int i = 0; i < reportBills.size(); i++)
				{
					reportBills.set(i, refreshBill(reportBills.get(i)));
					// Dividing by n + 1 leaves the last step to done(). With 3 bills the bar shows
					// 0.25, 0.5 and 0.75 before it is filled.
					showProgress((float) (i + 1) / (float) (reportBills.size() + 1));
				}
				ArrayList<BillHearing> hearings = getHearings(reportBills, start, end);
				// A client abbreviated "WB" gives WBScheduleReport; no client gives
				// ScheduleReport, the name ORZipReportsTask looks for.
				String name = (client == null ? "" : getFileAbbrev(client)) + "ScheduleReport";

				// "iCal", "ics" and "Calendar", in any case, choose the calendar format. Anything
				// else, including the default Excel, writes a workbook.
				if (format.equalsIgnoreCase("iCal") || format.equalsIgnoreCase("ics") || format.equalsIgnoreCase("Calendar"))
				{
					file = writeCalendar(new File(getReportsFolder(), name + ".ics"), "Schedule Report", hearings);
				}
				else
				{
					ArrayList<String[]> rows = new ArrayList<String[]>();
					for (BillHearing hearing : hearings)
					{
						// getHearings linked every kept hearing to its bill, so bill is not null
						// here.
						Bill bill = hearing.getBill();
						rows.add(new String[] { NHOntologyClientInterface.getDateTextWithWeekday(hearing.getTime()),
								NHOntologyClientInterface.getTime(hearing.getTime()), bill.getBillNum(), text(bill.getTitle()),
								getEventText(hearing), text(hearing.getLocation()) });
					}
					String title = (client == null ? "" : client.getName() + " ") + "Schedule of Hearings "
							+ NHOntologyClientInterface.getDateText(start == null ? new Date() : start);
					if (end != null)
					{
						title += " - " + NHOntologyClientInterface.getDateText(end);
					}
					file = writeWorkbook(new File(getReportsFolder(), name + ".xls"), "Schedule", title,
							new String[] { "Date", "Time", "Bill #", "Title", "Event", "Location" }, rows);
				}
			}
			catch (Exception e)
			{
				System.out.println("schedule report failed");
				e.printStackTrace();
			}
			done("Schedule report done");
		}
	}

	/**
	 * The firm's schedule calendar: one event per hearing of the given bills between the given
	 * dates, in reports/ical/Schedule.ics. updateCalendarFile() rewrites it; run() also offers it
	 * for download.
	 */
	public class ScheduleCalendarThread extends ReportThread
	{
		private ArrayList<Bill> bills;
		private Date start;
		private Date end;

		public ScheduleCalendarThread(Driver initDriver, ArrayList<Bill> initBills, Date initStart, Date initEnd)
		{
			super(initDriver, null, false);
			bills = initBills;
			start = initStart;
			end = initEnd;
		}

		/**
		 * Can be called directly, as RemoteCommandCheckTask does, to rewrite the file without
		 * starting the thread or calling done(). Exceptions then go to that caller.
		 */
		public File updateCalendarFile()
		{
			System.out.println("update calendar file @ " + new Date());
			// A null bills list gives an empty calendar that is still written.
			ArrayList<BillHearing> hearings = getHearings(sortedCopy(bills), start, end);
			file = writeCalendar(new File(getCalendarFolder(), "Schedule.ics"), "Schedule", hearings);
			return file;
		}

		public void run()
		{
			try
			{
				updateCalendarFile();
			}
			catch (Exception e)
			{
				System.out.println("calendar failed");
				e.printStackTrace();
			}
			done("Calendar done");
		}
	}

	/**
	 * Each user's own calendar: the hearings of the bills assigned to the user, three years
	 * either side of today, in reports/ical/<username>Schedule.ics. run() makes the session
	 * user's and offers it for download; makeAllUserCalendarFiles() makes everyone's.
	 */
	public class MyScheduleCalendarThread extends ReportThread
	{
		public MyScheduleCalendarThread(Driver initDriver)
		{
			super(initDriver, null, false);
		}

		private File makeUserCalendarFile(Account account)
		{
			Date[] window = getCalendarWindow();
			ArrayList<BillHearing> hearings = getHearings(sortedCopy(ont.getAssignedBills(account)), window[0], window[1]);
			// One file per username, so two users never share a calendar file. Each file is
			// rewritten in full every time.
			return writeCalendar(new File(getCalendarFolder(), account.getUsername() + "Schedule.ics"), account.getFullName() + " Schedule",
					hearings);
		}

		public void makeAllUserCalendarFiles()
		{
			System.out.println("make all user calendar files @ " + new Date());
			// Every peer account of the admin is covered. A failure for one account is logged, and
			// the rest still get their files.
			for (Account account : ont.getPeerAccounts(ont.getUser("admin")))
			{
				try
				{
					makeUserCalendarFile(account);
				}
				catch (Exception e)
				{
					System.out.println("calendar failed for " + account.getUsername());
					e.printStackTrace();
				}
			}
		}

		public void run()
		{
			// The user comes from the session the thread was made with. With no driver or no
			// signed-in user, nothing is written.
			Account account = driver == null ? null : driver.getCurrentUser();
			if (account == null)
			{
				System.out.println("no user for my schedule calendar");
				done("No user");
				return;
			}
			try
			{
				file = makeUserCalendarFile(account);
			}
			catch (Exception e)
			{
				System.out.println("calendar failed for " + account.getUsername());
				e.printStackTrace();
			}
			done("Calendar done");
		}
	}

	/**
	 * A web page of the client's tracked bills (number linked to the official page, title,
	 * position, status, next hearing) for the group's website: reports/<abbrev>WebsiteReport.html,
	 * with a dated copy kept by copyFile.
	 */
	public class WebsiteReportThread extends ReportThread
	{
		private Client client;

		public WebsiteReportThread(Driver initDriver, Client initClient, ProgressIndicator initProgress)
		{
			super(initDriver, initProgress, false);
			client = initClient;
		}

		public void run()
		{
			if (client == null)
			{
				System.out.println("no client for the website report");
				done("No client");
				return;
			}
			System.out.println("website report for:" + client.getName() + " @ " + new Date());
			FileWriter writer = null;
			try
			{
				// The page is built in memory and written in one go at the end.
				showProgress(0);
				ArrayList<Bill> bills = sortedCopy(ont.getClientBills(client.getClientResource()));
				// Every value put into the page goes through escapeHTML, the bill link included,
				// so a title with < or & leaves the markup intact.
				String html = "<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>" + escapeHTML(client.getName()) + " Legislation</title>\n</head>\n<body>\n";
				html += "<h2>" + escapeHTML(client.getName()) + " Legislation</h2>\n";
				html += "<p>Updated " + escapeHTML(NHOntologyClientInterface.makeDateTimeText(new Date())) + "</p>\n";
				html += "<table border=\"1\" cellpadding=\"4\" cellspacing=\"0\">\n";
				html += "<tr><th>Bill</th><th>Title</th><th>Position</th><th>Status</th><th>Next Hearing</th></tr>\n";
				for (int i = 0; i < bills.size(); i++)
				{
					Bill bill = refreshBill(bills.get(i));
					html += "<tr><td><a href=\"" + escapeHTML(NHOntologyClientInterface.getURLForBill(bill)) + "\">" + escapeHTML(bill.getBillNum())
							+ "</a></td>";
					html += "<td>" + escapeHTML(bill.getTitle()) + "</td>";
					html += "<td>" + escapeHTML(ont.getClientPosition(client, bill)) + "</td>";
					html += "<td>" + escapeHTML(getStatusText(bill)) + "</td>";
					html += "<td>" + escapeHTML(getNextHearingText(bill)) + "</td></tr>\n";
					// Same progress steps as the client report: one share per bill, and none when
					// there are no bills.
					showProgress((float) (i + 1) / (float) bills.size());
				}
				html += "</table>\n</body>\n</html>\n";

				File page = new File(getReportsFolder(), getFileAbbrev(client) + "WebsiteReport.html");
				writer = new FileWriter(page);
				writer.write(html);
				writer.flush();
				// Closed and set to null here, so the finally block closes it only when writing
				// failed part way.
				writer.close();
				writer = null;
				// file is set only after a full write, so a failed run leaves it null and done()
				// offers no download.
				file = setFilePermissions(page);
				// The dated copy goes to reports/archive under today's folder, with the same name.
				copyFile(file);
				System.out.println("wrote website report:" + file.getAbsolutePath() + "\t" + bills.size() + " bills");
			}
			catch (Exception e)
			{
				System.out.println("website report failed for " + client.getName());
				e.printStackTrace();
			}
			finally
			{
				if (writer != null)
				{
					try
					{
						writer.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			done("Website report done");
		}
	}

	/**
	 * The bills by category: for each of the client's categories (every category for a null
	 * client) a heading row and a row per bill in it with number, title, status, next hearing and
	 * the client's position. Writes reports/<abbrev>CategoryReport.xls (reports/CategoryReport.xls
	 * with no client).
	 */
	public class CategoryReportThread extends ReportThread
	{
		private Client client;

		public CategoryReportThread(Driver initDriver, Client initClient, ProgressIndicator initProgress)
		{
			super(initDriver, initProgress, false);
			client = initClient;
		}

		public void run()
		{
			System.out.println("category report for:" + client + " @ " + new Date());
			try
			{
				showProgress(0);
				Account admin = ont.getUser("admin");
				ArrayList<Category> categories = new ArrayList<Category>();
				if (client != null)
				{
					// With a client, only that client's categories are listed; without one, every
					// category of the admin is.
					categories.addAll(ont.getClientCategories(admin, client));
				}
				else
				{
					categories.addAll(ont.getCategories(admin));
				}
				// Sorted by Category's natural order, so headings appear in the same order from
				// run to run.
				Collections.sort(categories);

				String[] headers = null;
				if (client != null)
				{
					headers = new String[] { "Bill #", "Title", "Status", "Next Hearing", "Position" };
				}
				else
				{
					headers = new String[] { "Bill #", "Title", "Status", "Next Hearing" };
				}
				ArrayList<String[]> rows = new ArrayList<String[]>();
				for (int i = 0; i < categories.size(); i++)
				{
					Category cat = categories.get(i);
					// The bills of each category come from the admin's account without a client
					// filter, so a heading lists every tracked bill in that category.
					ArrayList<Bill> bills = sortedCopy(ont.getBillsInCategory(admin, cat.getName()));
					// Heading row with the bill count: a category "Energy" with two bills gives
					// the single-cell row "Energy (2)".
					rows.add(new String[] { cat.getName() + " (" + bills.size() + ")" });
					for (Bill bill : bills)
					{
						bill = refreshBill(bill);
						if (client != null)
						{
							rows.add(new String[] { bill.getBillNum(), text(bill.getTitle()), getStatusText(bill), getNextHearingText(bill),
									text(ont.getClientPosition(client, bill)) });
						}
						else
						{
							rows.add(new String[] { bill.getBillNum(), text(bill.getTitle()), getStatusText(bill), getNextHearingText(bill) });
						}
					}
					// Progress advances once per category, whatever its number of bills.
					showProgress((float) (i + 1) / (float) categories.size());
				}
				String name = (client == null ? "" : getFileAbbrev(client)) + "CategoryReport.xls";
				String title = (client == null ? "" : client.getName() + " ") + "Bills by Category "
						+ NHOntologyClientInterface.getDateText(new Date());
				file = writeWorkbook(new File(getReportsFolder(), name), "Category Report", title, headers, rows);
			}
			catch (Exception e)
			{
				System.out.println("category report failed");
				e.printStackTrace();
			}
			done("Category report done");
		}
	}

	/**
	 * The given bills grouped by the committee they are in now: a heading row per committee and
	 * a row per bill with number, title, status and next hearing. Writes
	 * reports/BillsInCommitteeReport.xls.
	 */
	public class BillsInCommitteeReportThread extends ReportThread
	{
		private ArrayList<Bill> bills;

		public BillsInCommitteeReportThread(Driver initDriver, ArrayList<Bill> initBills)
		{
			super(initDriver, null, false);
			bills = initBills;
		}

		public void run()
		{
			System.out.println("bills in committee report:" + (bills == null ? 0 : bills.size()) + " bills @ " + new Date());
			try
			{
				showProgress(0);
				HashMap<String, ArrayList<Bill>> committeeMap = new HashMap<String, ArrayList<Bill>>();
				ArrayList<Bill> reportBills = sortedCopy(bills);
				for (int i = 0; i < reportBills.size(); i++)
				{
					Bill bill = refreshBill(reportBills.get(i));
					String committee = getCommitteeText(bill);
					if (committee.length() == 0)
					{
						// Bills whose committee is empty or can't be read are grouped under "No
						// Committee".
						committee = "No Committee";
					}
					if (!committeeMap.containsKey(committee))
					{
						committeeMap.put(committee, new ArrayList<Bill>());
					}
					// Bills are added in sorted order, so each committee's list stays sorted too.
					committeeMap.get(committee).add(bill);
					// n + 1 steps again, so the grouping and writing that follow are covered when
					// done() fills the bar.
					showProgress((float) (i + 1) / (float) (reportBills.size() + 1));
				}
				ArrayList<String> committees = new ArrayList<String>(committeeMap.keySet());
				// Committee names sort as plain strings, "No Committee" included, so it sits among
				// the others alphabetically rather than last.
				Collections.sort(committees);

				ArrayList<String[]> rows = new ArrayList<String[]>();
				for (String committee : committees)
				{
					rows.add(new String[] { committee + " (" + committeeMap.get(committee).size() + ")" });
					for (Bill bill : committeeMap.get(committee))
					{
						rows.add(new String[] { bill.getBillNum(), text(bill.getTitle()), getStatusText(bill), getNextHearingText(bill) });
					}
				}
				file = writeWorkbook(new File(getReportsFolder(), "BillsInCommitteeReport.xls"), "Bills In Committee",
						"Bills in Committee " + NHOntologyClientInterface.getDateText(new Date()),
						new String[] { "Bill #", "Title", "Status", "Next Hearing" }, rows);
			}
			catch (Exception e)
			{
				System.out.println("bills in committee report failed");
				e.printStackTrace();
			}
			done("Bills in committee report done");
		}
	}
}
