/*
 * Builds the client report spreadsheet and the hearing calendar file through the Reports panel's
 * worker classes, then reads the files back to check their contents. Each test gets a new database
 * directory and bills loaded from the local bill server. The worker threads are not started; their
 * run or update methods are called directly, so the file exists when the call returns. readReport
 * turns a report sheet into a map from bill number to one column's value.
 */
package ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jxl.Sheet;
import jxl.Workbook;

import main.Driver;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import ont.NHOntologyClientInterface;
import ont.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import util.Account;
import util.Bill;
import util.Client;

public class ReportsTest {

	private NHOntologyClientInterface ont;
	private TestSupport.BillServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDbDirectory();
		ont = new NHOntologyClientInterface();
		Driver.ont_2 = ont;
		server = new TestSupport.BillServer();
		ont.updateAllLocalBillsFromAdvoKitServer();
	}

	@After
	public void tearDown() {
		ont.shutdown();
		server.stop();
	}

	/** Bill number to the value in the named column, read from the report's only sheet. */
	static HashMap<String, String> readReport(Workbook workbook, String column) {
		Sheet sheet = workbook.getSheet(0);
		int header = 0;
		while (!sheet.getCell(0, header).getContents().equals("Bill #")) {
			header++;
		}
		int col = 0;
		while (!sheet.getCell(col, header).getContents().equals(column)) {
			col++;
		}
		HashMap<String, String> rows = new HashMap<String, String>();
		for (int row = header + 1; row < sheet.getRows(); row++) {
			rows.put(sheet.getCell(0, row).getContents(), sheet.getCell(col, row).getContents());
		}
		workbook.close();
		return rows;
	}

	@Test
	public void clientReportHoldsTheClientsBillsWithItsPositions() throws Exception {
		Client gha = ont.getClientByAbbrev("GHA");
		Client sbc = ont.getClientByAbbrev("SBC");
		ont.addBillToClient(ont.getBill("HB 1"), gha);
		ont.addBillToClient(ont.getBill("SB 1"), gha);
		ont.addBillToClient(ont.getBill("HB 2"), sbc);
		ont.setClientPosition(gha, ont.getBill("HB 1"), "Support");
		// SBC's position on HB 1 belongs to another client. GHA's report must show only its own
		// Support on HB 1, and an empty value for SB 1, which has no position.
		ont.setClientPosition(sbc, ont.getBill("HB 1"), "Oppose");

		Reports panel = new Reports(ont);
		// Created as an inner object of the panel and run on this thread. The client argument
		// decides which bills are in the report.
		panel.new ClientReportThread(null, gha, null, true).run();

		// The file name is the client's abbreviation followed by ClientReport.xls, in the reports
		// folder of the database directory.
		File file = new File(Driver.dbDirectory + "/reports/GHAClientReport.xls");
		HashMap<String, String> positions = readReport(Workbook.getWorkbook(file), "Position");
		assertEquals(2, positions.size());
		assertEquals("Support", positions.get("HB 1"));
		assertEquals("", positions.get("SB 1"));
	}

	@Test
	public void clientReportForAUserHoldsOnlyTheUsersBills() throws Exception {
		Client gha = ont.getClientByAbbrev("GHA");
		ont.addBillToClient(ont.getBill("HB 1"), gha);
		ont.addBillToClient(ont.getBill("SB 1"), gha);
		Account jsmith = ont.getUser("jsmith");
		// Only SB 1 is assigned to the account. Passing that account to the report narrows GHA's
		// two bills to one.
		ont.assignAccountToBill(jsmith, ont.getBill("SB 1"));

		Reports panel = new Reports(ont);
		panel.new ClientReportThread(null, gha, jsmith, null, true).run();

		File file = new File(Driver.dbDirectory + "/reports/GHAClientReport.xls");
		assertEquals(Set.of("SB 1"), readReport(Workbook.getWorkbook(file), "Title").keySet());
	}

	@Test
	public void scheduleCalendarHoldsOneEventPerHearingInTheRange() throws Exception {
		Account admin = ont.getUser("admin");
		// HB 203: a cancelled hearing on 01/27 and its rescheduled one on 02/03; SB 88: a cancelled
		// hearing on 02/09; HB 250: hearings after the range.
		for (String num : new String[] { "HB 1", "HB 203", "SB 88", "HB 250" }) {
			ont.addBillToAccount(admin, ont.getBill(num));
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Reports panel = new Reports(ont);
		// Only hearings whose times fall between the two bounds belong in the calendar.
		Reports.ScheduleCalendarThread thread = panel.new ScheduleCalendarThread(null, ont.getBillsForAccount(admin, true),
				format.parse("2021-01-25 00:00"), format.parse("2021-03-01 00:00"));
		File file = thread.updateCalendarFile();

		FileInputStream in = new FileInputStream(file);
		net.fortuna.ical4j.model.Calendar calendar = new CalendarBuilder().build(in);
		in.close();
		ArrayList<String> events = new ArrayList<String>();
		for (Object component : calendar.getComponents(Component.VEVENT)) {
			VEvent event = (VEvent) component;
			// The first two words of an event summary form the bill number. For example, a summary
			// starting HB 203 gives the key HB 203 plus the event's start time.
			String[] summary = event.getSummary().getValue().split(" ");
			events.add(summary[0] + " " + summary[1] + " " + format.format(event.getStartDate().getDate()));
		}
		// Equal sizes of the list and the set mean no hearing produced two events.
		assertEquals(new HashSet<String>(events).size(), events.size());
		// Cancelled hearings give no event, while a rescheduled hearing does. Each bill appears
		// once per hearing inside the range.
		assertEquals(Set.of("HB 1 2021-02-09 10:00", "HB 1 2021-02-16 13:00", "HB 203 2021-02-03 11:00", "HB 203 2021-02-17 10:00",
				"SB 88 2021-02-16 13:00", "HB 250 2021-02-02 10:00"), new HashSet<String>(events));
	}
}
