/*
 * JUnit tests that drive the ontology client through the same calls the Players, Research,
 * Hospitals, SS Comms, Legislators and Sponsor Sign Off tabs make, then read the results back.
 * Each test gets a new database directory, a running test bill server and a new client that is
 * also stored in the static Driver.ont_2, with bills and legislators already loaded. Most tests
 * write resources as the admin account and read them back, sometimes as the "jsmith" login to show
 * what another member of the group sees. The last two tests build real Vaadin panels and inspect
 * their private fields or child windows. Static state (Driver.ont_2, Driver.baseDirectory,
 * NHOntologyClientInterface.statStudComms) is shared across tests.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;
import ont.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.Resource;

import util.AES;
import util.Account;
import util.Bill;
import util.BillActor;
import util.BillHearing;
import util.Client;
import util.Hospital;
import util.Legislator;
import util.ResearchPoint;
import util.StatutoryStudyCommittee;
import util.Task;

import com.vaadin.data.Item;
import com.vaadin.ui.Button;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Window;

/** The Players, Research, Hospitals, SS Comms, Legislators and Sponsor Sign Off tabs' jobs. */
public class WorkJobsTest {

	/**
	 * Client under test; a new instance is made for every test and shut down in tearDown.
	 */
	private NHOntologyClientInterface ont;
	private TestSupport.BillServer server;
	private Account admin;

	/**
	 * The database directory is made before the client is constructed, and the server is started
	 * before the bill update runs. Driver.ont_2 is set so that UI classes reading that static
	 * field get this client.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.newDbDirectory();
		server = new TestSupport.BillServer();
		ont = new NHOntologyClientInterface();
		Driver.ont_2 = ont;
		ont.updateAllLocalBillsFromAdvoKitServer();
		ont.updateLegislators();
		admin = ont.getUser("admin");
	}

	/**
	 * The client is shut down before the server it was loading from is stopped.
	 */
	@After
	public void tearDown() {
		ont.shutdown();
		server.stop();
	}

	/**
	 * Sorts so assertions do not depend on the order the client returns legislators; for example
	 * [2001, 1006] becomes [1006, 2001].
	 */
	private ArrayList<String> employeeNums(ArrayList<Legislator> legs) {
		ArrayList<String> nums = new ArrayList<String>();
		for (Legislator leg : legs) {
			nums.add(leg.getEmployeeNum());
		}
		java.util.Collections.sort(nums);
		return nums;
	}

	/**
	 * Builds an ArrayList so it can be compared with the lists the client's getters return.
	 */
	private ArrayList<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	/**
	 * Covers adding a player to a bill, checking that it is scoped to that bill and visible to the
	 * group, and then removing it.
	 */
	@Test
	public void playerAddedToBillWithPosition() {
		Bill bill = ont.getBill("HB 1");
		// the Add Player button
		Resource actorResource = TestSupport.addPlayer(ont, admin, bill, "NH Hospital Assn");
		// Saving the name is a separate call, and the assertion on getSavedNames below depends on
		// it.
		ont.addSavedName("NH Hospital Assn");
		// the position box, the note and the "Us" check box
		ont.setDataPropertyValue(actorResource, "hasActorPosition", "Leaning Yea");
		// The note is stored encrypted, and the reader must decrypt it, as the assertion on the
		// note does.
		ont.setDataPropertyValue(actorResource, "hasActorNote", AES.encrypt("Supports the budget lines"));
		ont.setDataPropertyValue(actorResource, "isRepresentingUs", "true");

		// another login of the group sees it on the bill, and only there
		ArrayList<BillActor> actors = ont.getActorsForBill(ont.getUser("jsmith"), ont.getBill("HB 1"));
		// Reading as "jsmith" checks that the player reaches other logins of the group.
		assertEquals(1, actors.size());
		assertEquals("NH Hospital Assn", actors.get(0).getName());
		assertEquals("Leaning Yea", actors.get(0).getPosition());
		assertEquals("Supports the budget lines", AES.decrypt(actors.get(0).getNote()));
		assertTrue(actors.get(0).isRepresentingUs());
		assertEquals(1, ont.getWitnesses(bill).size());
		// HB 2 must show no players, so players are attached to one bill, not to the group as a
		// whole.
		assertTrue(ont.getActorsForBill(admin, ont.getBill("HB 2")).isEmpty());
		assertTrue(ont.getSavedNames().contains("NH Hospital Assn"));

		// the row's player removed, as Delete Player does
		BillActor victim = ont.getBillActor(admin, bill, "NH Hospital Assn");
		// Looking the player up by bill and name must return the same resource that addPlayer
		// created.
		assertEquals(actorResource, victim.getBillActorResource());
		ont.removeResource(victim.getBillActorResource());
		assertTrue(ont.getActorsForBill(admin, bill).isEmpty());
	}

	/**
	 * Mirrors Add Point, editing the row and checking Followup, then checks the task that Followup
	 * creates and removes.
	 */
	@Test
	public void researchPointSavedWithFollowupTask() {
		Bill bill = ont.getBill("HB 2");
		// the Add Point button
		HashMap<String, String> map = new HashMap<String, String>();
		// Single-space placeholders stand in for the fields the new row starts with; quality and
		// position are overwritten below.
		map.put("hasPointQuality", " ");
		map.put("hasPointPosition", " ");
		map.put("hasPointTag", " ");
		Resource pointResource = ont.createResourceAndPopulateWithMap("ResearchPoint", map);
		ont.setDataPropertyValue(pointResource, "hasPointText", AES.encrypt("New Point"));
		ont.setDataPropertyValue(pointResource, "hasPointReaction", AES.encrypt("New Reaction"));
		ont.setDataPropertyValue(pointResource, "hasPointSource", AES.encrypt("New Source"));
		// The point is linked to both the group and the bill, and the followup task is linked the
		// same way below.
		ont.addObjectPropertyToResource(admin.getGroupResource(), "hasResearchPoint", pointResource);
		ont.addObjectPropertyToResource(bill.getBillResource(), "hasResearchPoint", pointResource);
		// the row's fields
		ont.setDataPropertyValue(pointResource, "hasPointText", AES.encrypt("Fee increase hits rural hospitals"));
		ont.setDataPropertyValue(pointResource, "hasPointQuality", "High");
		ont.setDataPropertyValue(pointResource, "hasPointPosition", "Con");
		// The placeholder tag is removed before the two real tags are added, so the point ends
		// with exactly two tags rather than three.
		ont.removePropertyFromResource(pointResource, "hasPointTag");
		ont.addPropertyToResource(pointResource, "hasPointTag", "fees");
		ont.addPropertyToResource(pointResource, "hasPointTag", "rural");
		// the Followup check box: the flag and a task for the point
		ont.setDataPropertyValue(pointResource, "needsFollowup", "true");
		HashMap<String, String> taskMap = new HashMap<String, String>();
		taskMap.put("hasTaskDescription", "Followup: Fee increase hits rural hospitals");
		taskMap.put("hasTaskPriority", "None");
		taskMap.put("hasTaskDueDate", "None");
		taskMap.put("hasTaskCompletionDate", "None");
		taskMap.put("hasTaskAssignment", "None");
		taskMap.put("isTaskCompleted", "false");
		taskMap.put("hasTaskNote", "");
		Resource taskResource = ont.createResourceAndPopulateWithMap("Task", taskMap);
		ont.addObjectPropertyToResource(admin.getGroupResource(), "hasTask", taskResource);
		ont.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResource);
		// Links the task back to its point; removeTaskForPoint(point) is then expected to delete
		// this task only.
		ont.addObjectPropertyToResource(taskResource, "isTaskForPoint", pointResource);
		ont.addObjectPropertyToResource(taskResource, "hasTaskAssignment", admin.getAccountResource());

		ArrayList<ResearchPoint> points = ont.getResearchPoints(ont.getUser("jsmith"), ont.getBill("HB 2"));
		assertEquals(1, points.size());
		ResearchPoint point = points.get(0);
		assertEquals("Fee increase hits rural hospitals", AES.decrypt(point.getPoint()));
		// The source keeps its first value because only the text was rewritten.
		assertEquals("New Source", AES.decrypt(point.getSource()));
		assertEquals("High", point.getQuality());
		assertEquals("Con", point.getPosition());
		assertEquals(2, point.getTags().size());
		assertTrue(point.getTags().containsAll(list("fees", "rural")));
		assertTrue(point.needsFollowup());
		assertTrue(ont.getResearchPoints(admin, ont.getBill("HB 1")).isEmpty());
		ArrayList<Task> tasks = ont.getTasks(admin, bill);
		assertEquals(1, tasks.size());
		// The task was assigned the admin's account resource, so admin must appear among its
		// assigned people.
		assertTrue(tasks.get(0).getAssignedPeople().contains(admin));

		// unchecking Followup removes the point's task but keeps the point
		ont.removeTaskForPoint(point);
		assertTrue(ont.getTasks(admin, bill).isEmpty());
		assertEquals(1, ont.getResearchPoints(admin, bill).size());
	}

	/**
	 * Covers adding and editing a hospital, looking up its district legislators, and importing the
	 * hospital data file.
	 */
	@Test
	public void hospitalWithDistrictShowsItsLegislators() throws Exception {
		// Add Hospital, then the form's Save: name and districts rewritten
		Hospital hospital = new Hospital();
		// The name keeps its leading space, and hasHospital is queried with the same string.
		hospital.setName(" New Hospital 1");
		Resource hospitalResource = ont.addHospital(hospital);
		assertTrue(ont.hasHospital(" New Hospital 1"));
		ont.setDataPropertyValue(hospitalResource, "hasHospitalName", "Concord Hospital");
		// Each district is removed before it is added, so each list holds exactly one value, as
		// the assertions on the districts require.
		ont.removePropertyFromResource(hospitalResource, "hasLegislativeDistrict");
		ont.addPropertyToResource(hospitalResource, "hasLegislativeDistrict", "9");
		ont.removePropertyFromResource(hospitalResource, "hasCongressionalDistrict");
		ont.addPropertyToResource(hospitalResource, "hasCongressionalDistrict", "2");

		ArrayList<Hospital> hospitals = ont.getAllHospitals();
		assertEquals(1, hospitals.size());
		Hospital saved = hospitals.get(0);
		assertEquals("Concord Hospital", saved.getName());
		assertEquals(list("9"), saved.getStateLegislativeDistricts());
		assertEquals(list("2"), saved.getCongressionalDistricts());
		// district 9: Rep. Frank Gagnon (House) and Sen. Grace Hamel (Senate)
		assertEquals(list("1006", "2001"), employeeNums(saved.getLegs()));
		assertEquals(1, ont.getHospitalsByDisrict("9").size());
		assertTrue(ont.getHospitalsByDisrict("12").isEmpty());

		// the tab's refresh with fewer than 5 hospitals tries the data file; without one the
		// stored hospital stays
		File webapp = Files.createTempDirectory("webapp").toFile();
		Driver.baseDirectory = webapp;
		Method importFile = Hospitals.class.getDeclaredMethod("importHospitalsDataFile");
		importFile.setAccessible(true);
		importFile.invoke(new Hospitals(ont));
		assertEquals(1, ont.getAllHospitals().size());
		assertEquals("Concord Hospital", ont.getAllHospitals().get(0).getName());

		// the shipped data file, imported again by "Reload Hospital Data": its hospitals, once each
		Driver.baseDirectory = new File("src/main/ROOT");
		importFile.invoke(new Hospitals(ont));
		importFile.invoke(new Hospitals(ont));
		assertEquals(7, ont.getAllHospitals().size());
		// After the import, district 12 resolves to a hospital from the file whose legislators are
		// 1001 and 376823.
		Hospital concord = ont.getHospitalsByDisrict("12").get(0);
		assertEquals("Merrimack Valley Regional Hospital", concord.getName());
		assertEquals("40 Pleasant Street\nConcord, NH 03301", concord.getAddress());
		assertEquals(list("1001", "376823"), employeeNums(concord.getLegs()));
	}

	/**
	 * Covers listing statutory study committees and the firm's committee hearings, which appear
	 * only while a client tracks the committee.
	 */
	@Test
	public void ssCommsListedWithHearingsOfTrackedOnes() {
		// the updater's copy from the server, which the SS Comms tab lists
		NHOntologyClientInterface.statStudComms = ont.getSSComms();
		ArrayList<String> names = new ArrayList<String>();
		for (StatutoryStudyCommittee comm : NHOntologyClientInterface.statStudComms) {
			names.add(comm.getName());
		}
		assertTrue(names.toString(), names.contains("Commission to Study Broadband Expansion"));
		assertTrue(names.toString(), names.contains("Oversight Commission on Children's Services"));
		// With no client tracking a committee, the firm has no committee hearings.
		assertTrue(ont.getSSCommHearingsForFirm().isEmpty());

		// the Related box of a client in the tab's clients table
		Client client = ont.getClients(admin).get(0);
		// tracksComm holds the committee's name as a plain string value on the client.
		ont.addPropertyToResource(client.getClientResource(), "tracksComm", "Commission to Study Broadband Expansion");
		ArrayList<BillHearing> hearings = ont.getSSCommHearingsForFirm();
		assertEquals(3, hearings.size());
		assertEquals("Organizational Meeting; LOB Room 304", hearings.get(0).getDescription());
		assertEquals("LOB Room 304", hearings.get(0).getLocation());
		// The three hearings come back in time order, so the first is earlier than the last.
		assertTrue(hearings.get(0).getTime().before(hearings.get(2).getTime()));
		assertEquals("Commission to Study Broadband Expansion", hearings.get(2).getStatStudyComm().getName());

		// Removing that one value must bring the hearings back to empty.
		ont.removePropertyFromResource(client.getClientResource(), "tracksComm", "Commission to Study Broadband Expansion");
		assertTrue(ont.getSSCommHearingsForFirm().isEmpty());
	}

	/**
	 * Covers combining the legislator filters and finding one legislator by id and by display
	 * name.
	 */
	@Test
	public void legislatorFiltersCombine() {
		assertTrue(ont.getLegislatorPartyOptions().containsAll(list("Democrat", "Republican")));
		assertTrue(ont.getLegislatorBodyOptions().containsAll(list("House", "Senate")));
		assertTrue(ont.getLegislatorDistrictOptions().contains("9"));
		ArrayList<String> none = new ArrayList<String>();

		// The six list arguments are filters, and an empty list leaves its slot unfiltered. As
		// traced here, the first slot is district, the second party and the third body: 11
		// legislators in all, 5 Republicans, 2 Republican senators, 2 in district 9, and 1 that
		// matches all three.
		assertEquals(11, ont.getLegislatorsForFilters(none, none, none, none, none, none).size());
		assertEquals(list("1001", "1003", "1005", "2001", "2003"),
				employeeNums(ont.getLegislatorsForFilters(none, list("Republican"), none, none, none, none)));
		assertEquals(list("2001", "2003"),
				employeeNums(ont.getLegislatorsForFilters(none, list("Republican"), list("Senate"), none, none, none)));
		assertEquals(list("1006", "2001"), employeeNums(ont.getLegislatorsForFilters(list("9"), none, none, none, none, none)));
		ArrayList<Legislator> one = ont.getLegislatorsForFilters(list("9"), list("Republican"), list("Senate"), none, none, none);
		assertEquals(list("2001"), employeeNums(one));

		// opening the row: the table's id and the combo box's name find the same legislator
		Legislator hamel = ont.getLegislator(one.get(0).getLegID());
		assertNotNull(hamel);
		assertEquals("2001", hamel.getEmployeeNum());
		assertEquals(hamel, ont.getLegislatorByName(hamel.getFullName() + " " + hamel.getAbbreviatedRepresentationInfo()));
		assertTrue(ont.getLegislatorsForFilters(list("9"), list("Democrat"), list("Senate"), none, none, none).isEmpty());
	}

	/**
	 * Covers clicking the email button on the legislator panel and reading the emails from the
	 * window it opens.
	 */
	@Test
	public void listedLegislatorsEmailsAreShownForCopying() throws Exception {
		Driver driver = TestSupport.signIn(admin);
		try {
			// A main window is set so that the button can open its child window. The first child
			// window's first component is taken as the text area.
			driver.setMainWindow(new Window());
			LegislatorInfo panel = new LegislatorInfo(ont);
			panel.refresh();
			TestSupport.find(panel, Button.class, "Add Emails for Pasting").click();
			Window window = driver.getMainWindow().getChildWindows().iterator().next();
			String emails = (String) ((TextArea) window.getComponentIterator().next()).getValue();
			assertTrue(emails.contains("henry.irving@senate.example"));
			// The joined list must not end with a trailing separator.
			assertFalse(emails.endsWith(","));
		} finally {
			// Runs in finally so the request ends even when an assertion fails.
			driver.onRequestEnd(null, null);
		}
	}

	/**
	 * Covers the sign-off panel's invite and prime-sponsor tables, and the sponsor editor that
	 * opens when a prime bill is chosen.
	 */
	@Test
	public void signOffListsInvitesPrimeBillsAndTheCoSponsorsOfTheChosenOne() throws Exception {
		Process proxy = TestSupport.startWebProxy();
		try {
			// opens for legislator 376823, Olive Lambert
			SponsorSignOff panel = new SponsorSignOff(ont);
			panel.refresh();
			// The tables are private fields, read by name through TestSupport.field.
			Table invites = (Table) TestSupport.field(panel, "coSponsorTable");
			Table primes = (Table) TestSupport.field(panel, "primeSponsorTable");
			assertEquals("1 Co-Sponsorship Invites", invites.getCaption());
			assertEquals("LSR 472", ((Bill) invites.getItemIds().iterator().next()).getBillNum());
			assertEquals("1 Prime Sponsored Bills", primes.getCaption());
			Bill lsr460 = (Bill) primes.getItemIds().iterator().next();
			assertEquals("LSR 460", lsr460.getBillNum());

			// Selecting the prime bill fills the sponsor editor and the bill text area for LSR
			// 460.
			primes.select(lsr460);
			Table editor = (Table) TestSupport.field(panel, "editSponsorsTable");
			assertEquals("Select Sponsors for LSR 460", editor.getCaption());
			assertEquals(1, editor.size());
			Item row = editor.getItem(editor.getItemIds().iterator().next());
			assertEquals("Rep. Carla Desrosiers", ((SortableComboBox) row.getItemProperty("Name").getValue()).getValue());
			assertTrue(((String) ((RichTextArea) TestSupport.field(panel, "billTextTA")).getValue()).contains("LSR 460 - LATEST VERSION"));
			((Button) row.getItemProperty("Delete").getValue()).click();
			assertEquals(0, editor.size());
		} finally {
			// The proxy properties are JVM-wide, so they are cleared here to keep later tests from
			// going through the proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.destroy();
		}
	}
}
