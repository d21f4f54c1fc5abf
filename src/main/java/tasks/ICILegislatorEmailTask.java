/*
 * Builds a weekly HTML digest of tracked bills, grouped by category, and either sends it by email
 * or writes it to report files that are bundled into a zip archive. run sends one message per
 * legislator, or a single one in test mode; sendLegislatorEmail sends one message; createReports
 * writes three files. All three call makeEmailBodyForLegislator, which adds one table per
 * non-empty category through createHTMLTableForBills. The mode flags and reportChamber are
 * instance fields read while bodies are built, and createReports sets reportMode and combinedMode
 * without resetting them, so bodies built later by the same instance keep those layouts.
 */
package tasks;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.TimerTask;

import main.Driver;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import ont.NHOntologyClientInterface;

import ui.Reports;

import util.Bill;
import util.BillHearing;
import util.Category;
import util.FileDownloadResource;
import util.Legislator;
import util.MessageSender;
import util.ObjectSizer;

/**
 * Extends TimerTask so that run can be scheduled repeatedly on a java.util.Timer.
 */
public class ICILegislatorEmailTask extends TimerTask {
	private Driver driver;
	private NHOntologyClientInterface ont;
	private boolean testMode;
	/**
	 * When true, makeEmailBodyForLegislator leaves out the greeting line and the category link
	 * bar. It is set by createReports.
	 */
	private boolean reportMode;
	/**
	 * When true, the body also leaves out the intro paragraph. createReports turns it on for its
	 * third report and never turns it off.
	 */
	private boolean combinedMode;
	/**
	 * Replaced from the ontology each time a body is built.
	 */
	private HashMap<String,ArrayList<String>> catMap;
	private boolean includeCrossNote = true;
	/**
	 * Chamber of the legislator whose body is being built. createHTMLTableForBills compares each
	 * crossed-over bill's chamber with it to decide on the "FROM ... CHAMBER" tag, so it must be
	 * set before any table is built.
	 */
	private String reportChamber;

	
	/**
	 * All three modes start off. Only setTestMode can change testMode.
	 */
	public ICILegislatorEmailTask(Driver driver, NHOntologyClientInterface ont) {
		this.driver = driver;
		this.ont = ont;
		testMode = false;
		reportMode = false;
		combinedMode = false;
	}
	
	public void setTestMode(boolean tMode) {
		testMode = tMode;
	}
	
	@Override
	public void run() {
		System.out.println("Legislator Email Task Client:  updating @ " + new java.util.Date());
		System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());	
		// Unlike the other entry points, this group check still applies when Driver.testMode is
		// on.
		if (!ont.getGroupName(ont.getUser("admin")).equals("ICI")) {
			System.out.println("this task only emails for ICI");
			return;
		}
		Calendar cal = Calendar.getInstance();
		int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);
		boolean failure = false;
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		// Test mode sends a single body, built for the legislator found by one fixed address.
		if (testMode) {
			legs.add(ont.getLegislatorByEmail("Test.Legislator@legislature.example".toLowerCase()));
		} else {
			legs = ont.getAllLegislators(false);
		}
		boolean doneSkipping = false;
		System.out.println("# legs:" + legs.size());
		for (Legislator leg: legs) {
			String body = makeEmailBodyForLegislator(leg);
			// Seeded from the current millisecond; the random int appended to the subject makes
			// each subject distinct.
			Random rand = new Random(System.currentTimeMillis());
			String subject = "Early Childhood Legislation of Interest" + rand.nextInt();
			cal = Calendar.getInstance();
			// on Mondays the report covers the week of the coming Tuesday
			if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
				cal.add(Calendar.DAY_OF_MONTH, 2);
			// Steps back one day at a time to the nearest Tuesday. Combined with the Monday shift
			// above, Monday gives the next day, Wednesday gives the day before, and Sunday steps
			// back five days.
			while (cal.get(Calendar.DAY_OF_WEEK)!=Calendar.TUESDAY) {
				cal.add(Calendar.DAY_OF_MONTH,-1);
			}
			String weekText = NHOntologyClientInterface.getWeekText(cal.getTime());
			weekText = weekText.replace(", 2015","").trim();
			weekText = weekText.replace(", 2016","").trim();
			// In either test mode a second random int is appended to the subject.
			if (Driver.testMode || testMode) subject = subject + rand.nextInt();
			String email="";
			// The recipient falls back from a fixed developer address to the current user's
			// address. If that address does not contain "vendor", it is replaced by two fixed
			// staff addresses, so only matching users receive test mail themselves.
			if (testMode) {
				email = "developer@vendor.example";
				if (Driver.getInstance()!=null && Driver.getInstance().getCurrentUser()!=null) {
					String userEmail = Driver.getInstance().getCurrentUser().getEmail();
					if (userEmail!=null && userEmail.length()>0) {
						email= userEmail;
					}
					if (!email.contains("vendor")) {
						email = "staff.one@client.example, staff.two@client.example";
					}
				}
			} else {
				email = leg.getEmail();
			}
			MessageSender.sendICIEmail(email, subject,body,null);
		}
		
		// Requests collection and logs memory afterward so that memory use per run can be
		// compared.
		System.gc();
		ObjectSizer.putOutTheGarbage();
		System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
	}

	/**
	 * Sends one legislator's digest. Unlike run, it skips the group check when Driver.testMode is
	 * on, uses a subject with no random suffix, and has no Monday shift in its own week
	 * calculation.
	 */
	public void sendLegislatorEmail(Legislator leg) {
		System.out.println("Legislator Email Task Client:  updating @ " + new java.util.Date());
		System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());	
		if (!ont.getGroupName(ont.getUser("admin")).equals("ICI") && !Driver.testMode) {
			System.out.println("this task only emails for ICI");
			return;
		}
		Calendar cal = Calendar.getInstance();
		int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);
		boolean failure = false;
		
			String body = makeEmailBodyForLegislator(leg);
			String subject = "Early Childhood Legislation of Interest";
			cal = Calendar.getInstance();
			
			while (cal.get(Calendar.DAY_OF_WEEK)!=Calendar.TUESDAY) {
				cal.add(Calendar.DAY_OF_MONTH,-1);
			}
			String weekText = NHOntologyClientInterface.getWeekText(cal.getTime());
			weekText = weekText.replace(", 2015","").trim();
			String email="";
			if (testMode) {
				email = "developer@vendor.example";
					// In test mode this path assumes that a Driver instance and a current user
					// both exist, because neither is checked for null here.
					String userEmail = Driver.getInstance().getCurrentUser().getEmail();
					if (userEmail!=null && userEmail.length()>0) {
						email= userEmail;
					}
			} else {
				email = leg.getEmail();
			}
			MessageSender.sendICIEmail(email, subject,body,null);
		System.gc();
		ObjectSizer.putOutTheGarbage();
		System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
	}
	
	/**
	 * Assembles the full HTML message: a header with the Tuesday-based week, an optional greeting
	 * and intro, an optional link bar of categories, then one section per category that has bills.
	 */
	public String makeEmailBodyForLegislator(Legislator leg) {
		System.out.println("body text for:" + leg.getFullName());
		String text = "<html>\n";

		catMap = ont.getBillCategoriesMap();
		ArrayList<Bill> trackedBills = ont.getBillsInCategory(ont.getUser("admin"), "Hot List");
		Collections.sort(trackedBills);
		System.out.println("tracked bills:" + trackedBills.size() + "\t" + trackedBills);
		
		String weekText = "";
		// Same rule as run: on Monday jump ahead two days, then walk back to Tuesday. The result
		// labels the "Week of" heading.
		Calendar cal = Calendar.getInstance();
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
			cal.add(Calendar.DAY_OF_MONTH, 2);
		while (cal.get(Calendar.DAY_OF_WEEK)!=Calendar.TUESDAY) {
			cal.add(Calendar.DAY_OF_MONTH,-1);
		}
		weekText = NHOntologyClientInterface.getWeekText(cal.getTime());
		text = text + "<span style=\"font-size: 14pt; font-family: 'Helvetica'\" >";
		text = text + "<span style=\"color: rgb(0, 128, 128);font-size: 26pt;\">";
		text = text + "<center><strong>Early Childhood Legislation of Interest<br>Week of " + weekText + "</strong></center></span><br>";
		
		// The greeting uses the last name, with "Senator " for the chamber value "Senate" and
		// "Representative " for any other value.
		if (!combinedMode) {
			String name="";
			if (leg.getBody().equals("Senate"))
				name = name + "Senator ";
			else
				name = name + "Representative ";
			name = name + leg.getLastName();
			
			if (!reportMode) 
				text = text + "<b>" + name + ",</b><br>";
			text = text + "<br>" + "YOUR INTRO TEXT HERE." + "<br><br>";   
		}
		
		ArrayList<Category> categories = ont.getCategories(ont.getUser("admin"));
		
		// Anchor targets are the category names with spaces removed, for example "Child Care"
		// links to "#ChildCare".
		if (!reportMode && !combinedMode) {
			text = text + "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">";
		    text = text + "<tr>";
		    text = text + "<center>";
	
	    	for(Category cat: categories) {
	    		System.out.println("add comm anchor link:" + cat.getName());
	    		text = text + "<td><center><a href=\"#" + cat.getName().replace(" ","") + "\">" + cat.getName() + "</a></center></td>";
	    	}
		    	text = text + "</tr></table>";
		    	text = text + "<br>";
		}
	
		ArrayList<String> chambers = new ArrayList<String>();
		if (combinedMode) {
			chambers.add("Senate");
			chambers.add("House");
		} else {
			chambers.add(leg.getBody());
		}
		
		ArrayList<Bill> tbdBills = new ArrayList<Bill>();
		String desc = "";
		tbdBills.clear();

		Date thisWeek = new Date();
		cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH,-6);
		thisWeek = ont.getJustDate(cal.getTime());

		Date weekAndAHalfDaysAgo = new Date();
		cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH,-6);
		weekAndAHalfDaysAgo = ont.getJustDate(cal.getTime());

		Date twoWeeksAgo = new Date();
		cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH,-12);
		twoWeeksAgo = ont.getJustDate(cal.getTime());
		
		ArrayList<Bill> tempBills = new ArrayList<Bill>();
		// Even in combined mode, this takes the chamber of the legislator passed in, which is the
		// third one in createReports.
		reportChamber = leg.getBody();

		// Each category is queried again for the admin user's bills. A category with no bills
		// produces no heading and no table.
		for (Category cat: categories) {
			ArrayList<Bill> bills = ont.getBillsInCategory(ont.getUser("admin"), cat.getName());
			if (bills.size() > 0) {
				text = text + "<a name=\"floor\"></a><h3><span style=\"color:#008080; font-size: 18pt;font-family: 'Helvetica'\">" + cat.getName() + "</span></h3>";
				text = text + createHTMLTableForBills(bills);
				continue;
			}
			text = text.replace("<td><a href=\"#" + cat.getName().replace(" ","") + "\">" + cat.getName() + "</a></td>", "");
		}
			
		text = text + "</span>\n";
		text = text + "</html>\n";
		return text;
	}

	/**
	 * Renders one category's bills as a two-column table: the bill, its tags, position and note on
	 * the left; sponsors and derived status on the right. Rows are ordered by a natural sort, then
	 * by the ontology's sort ignoring priority, then by its grouping.
	 */
	public String createHTMLTableForBills(ArrayList<Bill> bills) {
		Collections.sort(bills);
		bills = ont.sortBillsIgnoringPriority(bills);
		Date thisWeek = new Date();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH,-6);
		// Date-only value six days back, compared against the bill's track date.
		thisWeek = ont.getJustDate(cal.getTime());
		

		Date twoWeeksAgo = new Date();
		cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH,-12);
		// Date-only cutoff twelve days back. On the 20th it is the 8th, so an unfavorable bill
		// whose current status date is the 7th is skipped, and one dated the 8th is kept, since
		// before() is strict.
		twoWeeksAgo = ont.getJustDate(cal.getTime());
		bills = ont.groupBillsByCF(bills, false);
		ArrayList<Bill> sorted = new ArrayList<Bill>();
		// Removes duplicates left by grouping. contains uses Bill.equals, so the first occurrence
		// keeps its place.
		for (Bill bill: bills) {
			if (!sorted.contains(bill)) {
				sorted.add(bill);
			}
		}
		bills = (ArrayList<Bill>) sorted.clone();
		String text = "<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">";
		text = text + "<span style=\"color:#008080; font-size: 12pt;font-family: 'Helvetica'\">";
		text = text + "<col width=\"65%\">";
		text = text + "<col width=\"35%\">";
		// Per-bill field values; only the "Bill Note" entry is shown, under the position.
		HashMap<Bill, HashMap<String, String>> map = ont.getFieldValueMap();
		int count = 0;
		for (Bill bill: bills) {
			String block = "";
			System.out.println("make row for:" + bill.getBillNum() + "\t" + bill.getSponsors() + "\t" + bill.toString() + "\n\n");
			
			if (bill.getStatus().contains("Unfavorable") && bill.getCurrentStatus().getCalendarDate().before(twoWeeksAgo)) {// hide unfavorable bills older than two weeks
				continue;
			}
			// Bills with sponsors get the full row. Bills without sponsors get a row with number,
			// title and synopsis and an empty second cell.
			if (bill.getSponsors().size()>0) {
					HashMap<String, String> billNotes = map.get(bill);
					boolean recentTrack = false;
					String position = ont.getClientPosition(ont.getClientByAbbrev("ICI"),bill);
					System.out.println("position:" + position + "\t" + ont.getPositionsOnBill(ont.getUser("admin"),bill) + "\t" + ont.getClientByAbbrev("LCV"));
					Date trackedDate = ont.getTrackDate(bill);
					System.out.println("track date:" + bill.getBillNum() + "\t" + trackedDate);
					if (trackedDate != null && trackedDate.after(thisWeek)) {
						recentTrack = true;
					}
					recentTrack = false;
				
					block = block + "<tr>";
					block = block + "<td valign=\"top\">";
					if (bill.getNickname().length()>0) {
						System.out.println("using nickname:" + bill.getBillNum() + "\t" + bill.getNickname());
					}
					boolean environmentalPriority = false;
					// The environmental-priority tag takes precedence: when it applies, the
					// isPriority tag is suppressed, so at most one priority label appears.
					if (ont.getBillCategories(bill).contains("ENVIRONMENTAL COMMUNITY PRIORITY")) {
						environmentalPriority = true;
					}
					// A nickname replaces the title only when it is non-empty.
					block = block + "<a href=\"" + NHOntologyClientInterface.getURLForBill(bill) +"\">" + bill.getBillNum() + "</a>" + (environmentalPriority ? " - <b>ENVIRONMENTAL COMMUNITY PRIORITY</b>" : "") + (bill.isPriority() && !environmentalPriority ? " - <b>MARYLAND LCV PRIORITY</b>" : "") + "" + 
							(recentTrack ? "<strong style=\"color: rgb(189,183,107); font-size: 14pt;font-family: 'Helvetica'\"><b> - ADDED THIS WEEK</b></strong>" : "") +
							(bill.isCrossedOver() && !bill.getBody().equals(reportChamber) ? "<strong style=\"color: rgb(189,183,107); font-size: 14pt;font-family: 'Helvetica'\"><b> - FROM " + bill.getBody().toUpperCase() + " CHAMBER</b></strong>" : "") 
							+ "<br>" + (bill.getNickname().length() == 0 ? bill.getTitle() : bill.getNickname()); 
					block = block + "<br>";
						if (position.length()>0) {
							// "Support" is tested first, so a position containing both words is
							// shown in green. A position that contains neither is shown in black.
							if (position.contains("Support")) {
								block = block + "<strong style=\"color: rgb(0, 128, 0);\"><b><em>" + position + "</em></b></strong>";
							} else if (position.contains("Oppose")) {
								block = block + "<strong style=\"color: rgb(255, 0, 0);\"><b><em>" + position + "</em></b></strong>";						
							} else {
								block = block + "<strong style=\"color: rgb(0, 0, 0);\"><b><em>" + position + "</em></b></strong>";								
							}
							block = block + "<br>";
						}	
					String billNote = "";
					if (billNotes != null) {
						billNote = billNotes.get("Bill Note");
					}
					block = block + billNote + "<br>";	
				block = block + "</td>";
				block = block + "<td valign=\"top\">";
					
						ArrayList<String> billCats = ont.getBillCategories(bill);
						billCats.remove("Agenda");
						billCats.remove("FRONT");
						billCats.size();
						block = block + "<b>" + bill.getSponsorsList(4) + "</b><br>";

					String status = "";
					// The status text depends on which test matches first. A status containing
					// "Hearing" never reaches the "Report" branch, and one containing "First
					// Reading" but matching nothing earlier leaves the cell empty.
					String lastStatus = bill.getCurrentStatus().getDescription();
					Date today = ont.getJustDate(new Date());
					if (lastStatus.contains("Hearing") && !lastStatus.toLowerCase().contains("cancel")) {
						ArrayList<BillHearing> hearings = bill.getHearingDates();
						hearings = ont.sortHearingsJustByTime(hearings);
						System.out.println("hearing dates:" + bill.getHearingDates());
						// After sorting, the last element is taken, unless it is earlier than the
						// first, in which case the first is used. Either way the later of the two
						// ends is chosen. The list must be non-empty or the index -1 throws.
						BillHearing lastHearing = hearings.get(hearings.size()-1);
						if (hearings.get(hearings.size()-1).getTime().before(hearings.get(0).getTime())) {
							lastHearing = hearings.get(0);
						}
						System.out.println("last hearing for " + bill.getBillNum() + " is " + lastHearing);
						// A hearing earlier than today's date-only value is reported as already
						// heard. Otherwise the location and formatted time are shown.
						if (lastHearing.getTime().before(today)) {
							status = "Committee Hearing: Already Heard";
						} else {
							status = lastHearing.getLocation() + " Committee Hearing: " + ont.getHearingTimeText(lastHearing.getTime());
							// For this one bill number only, " or " in the hearing text becomes "
							// and ".
							if (bill.getBillNum().equals("HB 610"))
								status = status.replace(" or ", " and ");
						}
					} else if (lastStatus.contains("Hearing") && lastStatus.toLowerCase().contains("cancel")) {
						status = "Committee Hearing: CANCELLED";
					} else if (lastStatus.contains("Report")) {
						// Keeps the text up to and including "Report"; "Favorable Report by
						// Committee" becomes "Committee Hearing: Favorable Report".
						status = "Committee Hearing: " + lastStatus.substring(0,lastStatus.indexOf("Report")+"Report".length());
					} else if (lastStatus.contains("Second Reading")) {
						status = bill.getCurrentStatus().getBody() + " Floor Action: " + lastStatus;
					} else if (lastStatus.contains("Second Reading")) {
						status = bill.getCurrentStatus().getBody() + " Floor Action: " + lastStatus;
					} else if (lastStatus.contains("Withdrawn")) {
						status = "Withdrawn";
					} else if (lastStatus.contains("Third Reading")) {
						status = bill.getCurrentStatus().getBody() + " Floor Action: " + lastStatus;
					} else if (!lastStatus.contains("First Reading")) {
						status = lastStatus;
					}
					// Bills that are no longer alive show their status in red, and this branch
					// adds no line break after it.
					if (!bill.isBillStillAlive()) {
						block = block + "<span style=\"color: rgb(255, 0, 0);\">" + status + "</span>";
					} else {
						block = block + status + "<br>";
					}
					
					// A crossed-over bill also shows the final status of its originating chamber.
					// A chamber value other than "House" or "Senate" adds nothing.
					if (bill.isCrossedOver()) {
						if (bill.getBody().equals("House"))
							block = block + "Final House Status: " + bill.getHouseStatus() + "<br>";
						if (bill.getBody().equals("Senate"))
							block = block + "Final Senate Status: " + bill.getSenateStatus() + "<br>";
					}
					block = block + "</td>";
				block = block + "</tr>";
			} else {
				block = block + "<tr>";
				block = block + "<td>";
				block = block + "<b>" + bill.getBillNum() + ": " + bill.getTitle() + "</b><br>";
				block = block + bill.getSynopsis();
				block = block + "</td>";
				block = block + "<td>";
				block = block + "</td>";			
				block = block + "</tr>";
			}
			text = text + block;
		count++;
		}
		text = text + "</span>";
		text = text + "</table><br>";
		return text;
	}
	
	/**
	 * Writes three report files and zips them. The third legislator's body switches to combined
	 * mode. Once this method runs, reportMode stays on for this instance.
	 */
	public void createReports() {
		reportMode = true;
		System.out.println("Legislator Email Task Client:  updating @ " + new java.util.Date());
		System.out.println("memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());	
		if (!ont.getGroupName(ont.getUser("admin")).equals("ICI") && !Driver.testMode) {
			System.out.println("this task only emails for ICI");
			return;
		}
		Calendar cal = Calendar.getInstance();
		int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);
		boolean failure = false;
		ArrayList<Legislator> legs = new ArrayList<Legislator>();
		// The three legislators come from fixed addresses. If a lookup returns no legislator,
		// makeEmailBodyForLegislator will fail on it.
		legs.add(ont.getLegislatorByEmail("senator.one@senate.example"));
		legs.add(ont.getLegislatorByEmail("delegate.one@house.example"));
		legs.add(ont.getLegislatorByEmail("delegate.two@house.example"));
		ArrayList<File> files = new ArrayList<File>();
		
		for (Legislator leg: legs) {
			// the third report combines both chambers
			if (legs.indexOf(leg)==2) {
				combinedMode = true;
			}
			String body = makeEmailBodyForLegislator(leg);
			
			Random rand = new Random(System.currentTimeMillis());
			String subject = "Early Childhood Legislation of Interest" + rand.nextInt();
			cal = Calendar.getInstance();
			if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY)
				cal.add(Calendar.DAY_OF_MONTH, 2);
			while (cal.get(Calendar.DAY_OF_WEEK)!=Calendar.TUESDAY) {
				cal.add(Calendar.DAY_OF_MONTH,-1);
			}
			String weekText = NHOntologyClientInterface.getWeekText(cal.getTime());
			weekText = weekText.replace(", 2015","").trim();
			System.out.println("subject is:" + subject);
			String email="";
			if (testMode) {
				email = "developer@vendor.example";
				if (Driver.getInstance()!=null && Driver.getInstance().getCurrentUser()!=null) {
					String userEmail = Driver.getInstance().getCurrentUser().getEmail();
					if (userEmail!=null && userEmail.length()>0) {
						email= userEmail;
					}
				}
			} else {
				if (driver.getCurrentUser() != null) {
					email = driver.getCurrentUser().getEmail();
				} else {
					email = leg.getEmail();
				}
			}

			// The file name comes from the subject. Spaces become underscores and hyphens are
			// dropped, so a negative random suffix loses its sign: "Early Childhood Legislation of
			// Interest-123" becomes "Early_Childhood_Legislation_of_Interest123.html".
			String title = subject.replace(" ","_");
			title = title.replace("-","");
			// The combined report is written with a .txt extension; the others use .html.
			if (combinedMode) {
				title = title + ".txt";					
			} else {
					title = title + ".html";
			}
			// A failure writing one file is printed and the loop moves on. The file joins the zip
			// list only if writing reached files.add.
			try {
			File file = new File(Driver.dbDirectory+"/reports/" + title);
			file.createNewFile();
			FileWriter writer = new FileWriter(file);
			writer.write(body);
			writer.flush();
			files.add(file);
				Reports.copyFile(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			ZipFile zipFile = new ZipFile(new File(Driver.dbDirectory+"/reports/" + "lcv_reports.zip"));
			// Any previous archive is deleted first, so the zip holds only this run's files.
			if (zipFile.getFile().exists()) {
				zipFile.getFile().delete();
			}
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(net.lingala.zip4j.util.Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(net.lingala.zip4j.util.Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			for (File file: files) {
				zipFile.addFile(file, parameters);
				}
			File file = zipFile.getFile();
			Reports.copyFile(file);
			// The archive is offered as a download only when a driver with a main window exists;
			// otherwise it is just copied.
			if (driver!=null && driver.getMainWindow()!=null) {
				FileDownloadResource dlr = new FileDownloadResource(file,driver);
				driver.getMainWindow().open(dlr,"files");
			}
		} catch (ZipException e) {
			e.printStackTrace();
		}
		
		System.gc();
		ObjectSizer.putOutTheGarbage();
		System.out.println("DONE THREAD memory usage:" + ObjectSizer.getMemoryUse() + "\t" + Runtime.getRuntime().totalMemory() + "\t" + Runtime.getRuntime().freeMemory());
	}
	
	/**
	 * Returns a fixed two-row table of bills not yet introduced. Only the sponsor cells change:
	 * the argument "Senate" selects one pair of names, and any other value selects the other pair.
	 */
	public String createHTMLTableForToBeIntroducedBills(String body) {
		String text = "";
		text = text + "<a name=\"tbi\"></a><h3><span style=\"color:#008080; font-size: 18pt;font-family: 'Helvetica'\">";
		text = text + "To Be Introduced Bills".toUpperCase(); 
		text = text + "</span></h3>";
		text = text + "<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">";
		text = text + "<col width=\"65%\">";
		text = text + "<col width=\"35%\">";	
		text = text + "<span style=\"color:#008080; font-size: 12pt;font-family: 'Helvetica'\">";
		text = text + "<tr>";
		text = text + "<td valign=\"top\" width=\"65\">";
		text = text + "<b>" + "Clean Energy Jobs Act - ENVIRONMENTAL COMMUNITY PRIORITY" + "</b><br><strong style=\"color: rgb(0, 128, 0);\"><b><em>Support</em></b></strong><br>" + "A critical component to the reduction of greenhouse gases is increasing the State’s sourcing of energy from renewable sources.  Current state goals aim to source 20% renewable sources by the year 2022. The Clean Energy Jobs Act seeks to increase the goal to 25% renewables by the year 2020.  The bill also includes a significant investment in workforce development for Minority and Women-Owned Businesses in the renewable energy fields.";
		text = text + "</td>";
		text = text + "<td valign=\"top\">";
		if (body.equals("Senate"))
			text = text + "<b>" + "Senator Ashford" + "</b>";
		else
			text = text + "<b>" + "Delegate Brandt" + "</b>";
		text = text + "</td>";
		text = text + "</tr>";
		text = text + "<tr>";
		text = text + "<td valign=\"top\" width=\"65\">";
		text = text + "<b>" + "Program Open Space - MARYLAND LCV PRIORITY" + "</b><br><strong style=\"color: rgb(0, 128, 0);\"><b><em>Support</em></b></strong><br>" + "The legislation proposed for 2016 will create the Preservation Trust Fund – a lock-box like protection for Program Open Space. The legislation requires re-payment of previous diversions and canceling pre-authorized diversions of transfer tax revenues established in BRFAs for FY2017 and FY2018, and establishes clear, consistent, and very limited circumstances when funds can be diverted from the Preservation Trust Fund.";
		text = text + "</td>";
		text = text + "<td valign=\"top\">";
		if (body.equals("Senate"))
			text = text + "<b>" + "Senator Corwin" + "</b>";
		else
			text = text + "<b>" + "Delegate Dalby" + "</b>";
		text = text + "</td>";
		text = text + "</tr>";
		text = text + "</span>";
		text = text + "</table><br>";
		// Replaces the typographic apostrophe and dash in the fixed text with ASCII characters.
		text = text.replace("’","'");
		text = text.replace("–","-");
		return text;

	}
}
