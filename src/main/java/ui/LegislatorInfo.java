/*
 * Builds a two-column screen for browsing legislators and editing private notes about them, and
 * exports Excel reports from the same data. `refresh` lays out six multi-select filters, a name
 * combo box and a table on the left, plus three export buttons. `filterLegsList` asks the ontology
 * client for the matching legislators, and `refreshLegLists` stores them in `listedLegs`, which
 * the email button and the mail-merge and legislator reports read later. Picking a row or a combo
 * entry sets the shared `leg` field and calls `refreshLegInfo`, which rebuilds the right-hand
 * detail tables and note editors. Notes are kept AES-encrypted: they are decrypted for display,
 * and each edit is encrypted, written to the ontology, logged as a value change and copied into
 * the in-memory legislator.
 */
package ui;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import jxl.CellView;
import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.AES;
import util.Affiliation;
import util.CampaignContribution;
import util.Committee;
import util.ContactMechanism;
import util.Endorsement;
import util.FileDownloadResource;
import util.Hospital;
import util.Legislator;
import util.MailingAddress;
import util.Rating;
import util.Role;
import util.StructuredName;

/**
 * A panel the application shows by calling `refresh`, which clears the panel and rebuilds every
 * component. Nothing is built in the constructor, so the fields holding widgets stay null until
 * the first `refresh`.
 */
public class LegislatorInfo extends SystemPanel {

	/**
	 * Source of every legislator, committee and option list here, and the target of every note and
	 * rating write.
	 */
	private NHOntologyClientInterface ont;
	/**
	 * Rows are added with the legislator ID as item ID, so the table's value is an ID that
	 * `ont.getLegislator` can look up.
	 */
	private Table legTable;
	/**
	 * The legislator shown on the right. Either selection listener sets it. The note listeners and
	 * the single-legislator report read this field when they fire, not when they were created, so
	 * they act on whichever legislator is current at that moment.
	 */
	private Legislator leg;
	private GridLayout legInfoLayout;
	/**
	 * Holds display strings of the form "name info". A selection is turned back into a legislator
	 * by cutting the text at its first "(" and looking the name up.
	 */
	private ComboBox legCB;
	/**
	 * Each multi-select filter's change listener calls `filterLegsList`, which reads all six
	 * filters together, so changing one keeps the others.
	 */
	private MultiSelectComboBox districtCB;
	private MultiSelectComboBox partyCB;
	private MultiSelectComboBox bodyCB;
	private MultiSelectComboBox committeeCB;
	private MultiSelectComboBox countyCB;
	private MultiSelectComboBox scoreCB;
	/**
	 * The list currently shown in the table. `refreshLegLists` replaces it wholesale. The email
	 * button and the mail-merge and legislator reports read it when clicked, so they cover exactly
	 * what the filters show.
	 */
	private ArrayList<Legislator> listedLegs = new ArrayList<Legislator>();

	/**
	 * Only stores the client. Widgets are created later by `refresh`.
	 */
	public LegislatorInfo(NHOntologyClientInterface initOnt){
		ont = initOnt;
	}

	@Override
	public void refresh(){
		this.updateCurrentPanelMap();
		this.removeAllComponents();
		Driver.getInstance().getCurrentUser();
		// Column 0 holds the selection controls and column 1 the detail area. The 0.25/0.75 expand
		// ratios set at the end split the width between them.
		GridLayout layout = new GridLayout(2, 1);
		layout.setSpacing(true);
		layout.setSizeFull();
		layout.setWidth("100%");
		VerticalLayout legSelectionLayout = new VerticalLayout();
		legSelectionLayout.setSpacing(true);
		legSelectionLayout.setWidth("100%");
		Button copyEmails = new Button("Add Emails for Pasting");
		// Joins the primary emails of the active legislators in `listedLegs` into one
		// comma-separated string and shows it in a pop-up text area.
		copyEmails.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				String emails = "";
				// Inactive legislators are skipped, just as in the mail-merge report.
				for(Legislator leg:listedLegs)
				{
					if(!leg.isActive())
					{
						continue;
					}
					emails += leg.getEmail() + ",";
				}
				// Drops the trailing comma: "a@x,b@y," becomes "a@x,b@y". With no active
				// legislators there is no comma, so the text area shows an empty string.
				if(emails.contains(","))
				{
					emails = emails.substring(0, emails.lastIndexOf(","));
				}
				System.out.println("emails:" + emails);
				// The addresses are shown selected in a window, for the user to copy.
				Window window = new Window("Emails for Pasting");
				window.setWidth("50%");
				TextArea emailsTA = new TextArea();
				emailsTA.setWidth("100%");
				emailsTA.setValue(emails);
				window.addComponent(emailsTA);
				Driver.getInstance().getMainWindow().addWindow(window);
				emailsTA.selectAll();
			}});		
		legSelectionLayout.addComponent(copyEmails);
		Button mailMergeReportButton = new Button("Mail Merge Report");
		// Writes one sheet with a header row and one row per active listed legislator to
		// reports/MailMergeReport.xls under the database directory, then offers it for download.
		// The file name is fixed, so each click overwrites the previous report.
		mailMergeReportButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				int maxAddresses = 0;
				int maxEmails = 0;
				int maxWebsites = 0;
				int maxPhones = 0;
				ArrayList<Object> userList = new ArrayList<Object>();
				String htmlTable = "";
				// The report path is built from `Driver.dbDirectory`, so reports land beside the
				// database.
				String path = Driver.dbDirectory + "/" + "reports" + "/";
				File file = new File(path + "MailMergeReport.xls");
				// Creates the reports directory if it is missing, so `createWorkbook` can create
				// the file on the first run.
				file.getParentFile().mkdirs();
				WritableWorkbook workbook = null;
				// Column cursor for the header row. Each header is written at `count` and its
				// width set at `count++`, which keeps a header and its width on the same column.
				int count = 0;
				try {
					workbook = Workbook.createWorkbook(file);
					WritableSheet sheet = workbook.createSheet("Mail Merge Report", 0);
					WritableCellFormat cellFormat = new WritableCellFormat();
					cellFormat.setWrap(true);
					cellFormat.setVerticalAlignment(VerticalAlignment.TOP);
					WritableFont linkFont = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD,
							true);
					linkFont.setItalic(false);
					linkFont.setUnderlineStyle(UnderlineStyle.SINGLE);
					linkFont.setColour(Colour.BLUE);
					// A blue underlined bold Times font for link-style cells.
					WritableCellFormat linkFontFormat = new WritableCellFormat(linkFont);
					linkFontFormat.setWrap(true);
					linkFontFormat.setVerticalAlignment(VerticalAlignment.TOP);
					WritableFont arial14font = new WritableFont(WritableFont.ARIAL, 14);
					WritableCellFormat arial14format = new WritableCellFormat(arial14font);
					// `cellFormat` switches to Arial 14, which every column view below uses. Data
					// cells use `arial14format`, which also wraps and aligns to the top.
					cellFormat.setFont(arial14font);
					arial14format.setWrap(true);
					arial14format.setVerticalAlignment(VerticalAlignment.TOP);
					WritableFont boldFont = new WritableFont(WritableFont.ARIAL, 12);
					boldFont.setBoldStyle(WritableFont.BOLD);
					// Bold Arial 12 with wrapping, used for every header label.
					WritableCellFormat boldCellFormat = new WritableCellFormat(boldFont);
					boldCellFormat.setWrap(true);
					boldCellFormat.setVerticalAlignment(VerticalAlignment.TOP);
					boldCellFormat.setVerticalAlignment(VerticalAlignment.TOP); 
					CellView dataCellView = new CellView(); 
					dataCellView.setFormat(cellFormat);
					CellView headerCellView = new CellView(); 
					headerCellView.setFormat(boldCellFormat);
					// Headers go in row 0, in the same order the per-legislator loop fills
					// `lineParts`. Adding, removing or moving a header means changing that loop in
					// step.
					Label label = new Label(count, 0, "First Name");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					CellView billCellView = new CellView(); 
					// jxl column widths are in 1/256ths of a character, so 7680 is 30 characters,
					// 6400 is 25 and 11520 is 45.
					billCellView.setSize(7680);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					billCellView = new CellView();
					billCellView.setSize(256);
					billCellView.setFormat(cellFormat);
					sheet.setRowView(0, billCellView);
					label = new Label(count, 0, "Middle Name");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Last Name");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Suffix");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Chamber");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "District");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Party");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Regions");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(11520);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Committees");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(11520);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					
					// Election columns. The row loop fills them from `getLastElected` and
					// `getNextElection` right after the committees text.
					label = new Label(count, 0, "Last Election");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(7680);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Next Election");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(7680);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					
					// The first seven-column address block: full text, then room, building,
					// street, city, state, zip. This matches the seven values each sorted address
					// adds in the row loop.
					label = new Label(count, 0, "Capitol Address");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					// 25600 is 100 characters wide, for the full address text.
					billCellView.setSize(25600);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Capitol Address Room");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Capitol Address Building");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Capitol Address Street");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(25600);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Capitol Address City");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(45);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Capitol Address State");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "Capitol Address Zip");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					
					// The second seven-column address block, filled by the second address after
					// sorting.
					label = new Label(count, 0, "District Address");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(25600);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "District Address Room");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "District Address Building");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "District Address Street");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(25600);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "District Address City");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(11520);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "District Address State");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					label = new Label(count, 0, "District Address Zip");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					billCellView = new CellView(); 
					billCellView.setSize(6400);
					billCellView.setFormat(cellFormat);
					sheet.setColumnView(count++, billCellView);
					
					// The group name is read from the "admin" user's group resource, not from the
					// current user.
					String groupName = ont.getPropertyStringValue(ont.getUser("admin").getGroupResource(), "hasGroupName");
					// The Email and Phone columns are added only when that group is not "MHA" or
					// the current user is "admin". The same test is repeated for each row, so the
					// row cells line up with these headers. Example: group "MHA" with a non-admin
					// user gives 25 columns; any other case gives 27.
					if(!groupName.equals("MHA") || Driver.getInstance().getCurrentUser().getUsername().equals("admin"))
					{
						label = new Label(count, 0, "Email(s)");
						label.setCellFormat(boldCellFormat);
						sheet.addCell(label);
						billCellView = new CellView(); 
						billCellView.setSize(7680);
						billCellView.setFormat(cellFormat);
						sheet.setColumnView(count++, billCellView);
						label = new Label(count, 0, "Phone(s)");
						label.setCellFormat(boldCellFormat);
						sheet.addCell(label);
						billCellView = new CellView(); 
						billCellView.setSize(7680);
						billCellView.setFormat(cellFormat);
						sheet.setColumnView(count++, billCellView);
					}
					
					// Data starts in row 1, under the headers.
					int row = 1;
					// Loops over a shallow copy, so changes made to the `listedLegs` list object
					// while the sheet is built do not disturb the loop.
					ArrayList<Legislator> legs = (ArrayList<Legislator>) listedLegs.clone();
					for(Legislator leg:legs)
					{
						// Inactive legislators get no row, matching the email button.
						if(!leg.isActive())
						{
							continue;
						}
						count++;
						// One string per column, in header order. Index i is written to column i
						// of the current row.
						ArrayList<String> lineParts = new ArrayList<String>();
						StructuredName name = leg.getStructuredName();
						lineParts.add(name.getFirstName());
						lineParts.add(name.getInitial());
						lineParts.add(name.getLastName());
						lineParts.add(name.getSuffix());
						lineParts.add(leg.getBody());
						lineParts.add(leg.getDistrict());
						lineParts.add(leg.getParty());
						
						// Region names come from static code maps. The Senate map is keyed by
						// district code alone, and every other body by county code, "-", district
						// code. Example: county "3" and district "12" give the key "3-12".
						String regionText = "";
						if(leg.getBody().equals("Senate"))
						{
							System.out.println(NHOntologyClientInterface.districtSenateCodeMap);
							regionText += NHOntologyClientInterface.makeListIntoString(NHOntologyClientInterface.districtSenateCodeMap.get(leg.getDistrictCode()));
						}
						else
						{
							System.out.println(NHOntologyClientInterface.districtHouseCodeMap);
							regionText += NHOntologyClientInterface.makeListIntoString(NHOntologyClientInterface.districtHouseCodeMap.get(leg.getCountyCode() + "-" + leg.getDistrictCode()));
						}
						lineParts.add(regionText);
						
						// Skips any committee whose name contains "Executive Nominations",
						// "Reapportionment" or "Rules". Each remaining committee is title-cased
						// and tagged " (Chair)" and/or " (Vice-Chair)", with a blank line after
						// each entry. Both tags appear when the legislator is in both lists.
						ArrayList<Committee> legComms = ont.getCommitteesForLegislator(leg, true);
						String text = "";
						for(Committee comm:legComms){
							if(comm.getName().contains("Executive Nominations") || comm.getName().contains("Reapportionment") || comm.getName().contains("Rules"))
							{
								continue;
							}
							text += NHOntologyClientInterface.makeTitleCase(comm.getName());
							System.out.println("leg text 1:" + text);
							System.out.println(comm.getName() + "\t" + " Chairs: " + comm.getChairs() + "\t" + comm.getViceChairs());
							// Chair names are resolved to legislators within the committee's body.
							// `contains` then relies on `Legislator` equality to match the current
							// legislator.
							ArrayList<Legislator> chairs = ont.getLegsWithNames(comm.getChairs(), comm.getBody());
							System.out.println("Chair?\t" + leg + "\t" + chairs);
							if(chairs.contains(leg)){
								System.out.println("is chair");
								text += " (Chair)";
								System.out.println("leg text 2:" + text);
							}
							ArrayList<Legislator> viceChairs = ont.getLegsWithNames(comm.getViceChairs(), comm.getBody());
							System.out.println("Vice-Chair?\t" + leg + "\t" + chairs);
							if(viceChairs.contains(leg)){
								System.out.println("is vice-chair");
								text += " (Vice-Chair)";
								System.out.println("leg text 3:" + text);
							}
							text += "\n\n";
							System.out.println("leg text 4:" + text);
						}
						lineParts.add(text);
						// Last and next election fill the two columns after Committees.
						lineParts.add(leg.getLastElected());
						lineParts.add(leg.getNextElection());
						
						System.out.println("test election info:\t" + leg.getLegID() + "\t" + leg.getLastElected() + "\t" + leg.getNextElection());
						
						leg.getAddresses();
						ArrayList<MailingAddress> addresses = leg.getMailingAddresses();
						// Addresses are put in `MailingAddress` natural order. That order decides
						// which address lands under the Capitol headers and which under the
						// District headers.
						Collections.sort(addresses);
						// Each address adds exactly seven values, one per column of an address
						// block.
						for(MailingAddress address:addresses){
							lineParts.add(address.toString().trim());
							lineParts.add(address.getRoom());
							lineParts.add(address.getBuilding());
							lineParts.add(address.getStreet());
							lineParts.add(address.getCity());
							lineParts.add(address.getState());	
							lineParts.add(address.getZip());
						}
						// With fewer than two addresses, blanks fill the missing address blocks so the
						// email and phone cells stay under their own headers.
						if(addresses.size() < 2){
							// Example: one address starts i at 7 and adds 7 blanks; no addresses
							// start i at 0 and add 14 blanks. Either way, both address blocks are
							// filled.
							for(int i = 7 * addresses.size(); i < 14; i++){
								lineParts.add("");
							}
						}
						
						// Same test as the header row, so the email and phone cells exist only
						// when their headers do.
						if(!groupName.equals("MHA") || Driver.getInstance().getCurrentUser().getUsername().equals("admin"))
						{
							ArrayList<String> items = new ArrayList<String>();
							// The primary email is used only if it has no underscore, and it is
							// lowercased so the duplicate check below matches case-insensitively.
							if(!leg.getEmail().contains("_"))
							{
								items.add(leg.getEmail().toLowerCase());
							}
							for(ContactMechanism cm:leg.getEmails())
							{
								String email = cm.getInfo().toLowerCase();
								if((email.contains("_") && email.contains("md.us")) || !email.contains("@") || items.contains(email))
								{
									continue;
								}
								items.add(email);
							}
							// All kept emails go into one multi-line cell.
							lineParts.add(ont.makeListIntoMultiLineText(items));
							
							items = new ArrayList<String>();
							boolean gotAnnap = false;
							boolean gotDistrict = false;
							// Each phone is listed as its trimmed number followed by a short type
							// in parentheses.
							for(ContactMechanism cm:leg.getPhones())
							{
								String phone = cm.getInfo().trim();
								// The phone type is cut at its first space, so "Office Phone" is
								// shown as "(Office)". A type with no space is shown whole.
								int space = cm.getType().indexOf(" ");
								phone += " (" + (space == -1 ? cm.getType() : cm.getType().substring(0, space)) + ")";
								items.add(phone);
							}
							// All phones go into one multi-line cell after the emails.
							lineParts.add(ont.makeListIntoMultiLineText(items));
						}
						
						System.out.println(lineParts);
						// Writes each part to column i of the current row in the Arial 14 wrapped
						// format. `row` advances only for legislators that got a row.
						for(int i = 0; i < lineParts.size(); i++){
							String html = lineParts.get(i);
							        	
							label = new Label(i, row, html);
							label.setCellFormat(arial14format);
							sheet.addCell(label);
						}
						row++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			    // Writing and closing happen in their own try, after the sheet is built, so the
			    // download starts only after a successful write and close.
			    try {
					workbook.write();
					workbook.close();
					FileDownloadResource dlr = new FileDownloadResource(file, getApplication());
					// Opened in the current window, unlike the other two reports, which use the
					// "_new" target.
					getWindow().open(dlr);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}});	
		legSelectionLayout.addComponent(mailMergeReportButton);
		Button legReportButton = new Button("Legislator Report");
		// Writes reports/LegislatorReport.xls. Its first sheet, "All Legislators", gives each
		// listed legislator one column: photo in row 0, then name, regions, district, party,
		// committees, address and an optional lobby-day note in rows 1 to 7. One extra sheet per
		// legislator follows.
		legReportButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				int count = 0;
				String path = Driver.dbDirectory + "/" + "reports" + "/";
				File file = new File(path + "LegislatorReport.xls");
				try {
					WritableWorkbook workbook = Workbook.createWorkbook(file);
					// Uses `listedLegs` itself and does not check `isActive`, so inactive listed
					// legislators appear too.
					ArrayList<Legislator> legs = listedLegs;
					WritableSheet sheet = workbook.createSheet("All Legislators", 0);
					SheetSettings settings = sheet.getSettings();
					// Print settings: grid lines on, margins of 0.5, and header and footer margins
					// of 0.1.
					settings.setPrintGridLines(true);
					settings.setLeftMargin(0.5);
					settings.setRightMargin(0.5);
					settings.setTopMargin(0.5);
					settings.setBottomMargin(0.5);
					settings.setHeaderMargin(0.1);
					settings.setFooterMargin(0.1);
					int col = 0;
					for(Legislator leg:legs){
						// `count` is checked before it is incremented, so the loop stops after 41
						// legislators (columns 0 to 40). The per-legislator sheets below have no
						// such limit.
						if(count > 40){
							break;
						}
						count++;
						// Formats are rebuilt for each legislator. Only `cellFormat`, through
						// `dataCellView`, is applied to the sheet, giving wrapped, top-aligned
						// Arial 12 columns.
						WritableCellFormat cellFormat = new WritableCellFormat();
						cellFormat.setWrap(true);
						cellFormat.setVerticalAlignment(VerticalAlignment.TOP);
						WritableFont linkFont = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD,
								true);
						linkFont.setItalic(false);
						linkFont.setUnderlineStyle(UnderlineStyle.SINGLE);
						linkFont.setColour(Colour.BLUE);
						WritableCellFormat linkFontFormat = new WritableCellFormat(linkFont);
						linkFontFormat.setVerticalAlignment(VerticalAlignment.TOP);
						WritableFont arial12font = new WritableFont(WritableFont.ARIAL, 12);
						WritableCellFormat arial12format = new WritableCellFormat(arial12font);
						cellFormat.setFont(arial12font);
						arial12format.setVerticalAlignment(VerticalAlignment.TOP);
						WritableFont boldFont = new WritableFont(WritableFont.ARIAL, 12);
						boldFont.setBoldStyle(WritableFont.BOLD);
						WritableCellFormat boldCellFormat = new WritableCellFormat(boldFont);
						boldCellFormat.setVerticalAlignment(VerticalAlignment.TOP);
						boldCellFormat.setVerticalAlignment(VerticalAlignment.TOP); 
						CellView dataCellView = new CellView(); 
						dataCellView.setFormat(cellFormat);
						CellView headerCellView = new CellView(); 
						headerCellView.setFormat(boldCellFormat);
						// 8960 makes each legislator column 35 characters wide.
						dataCellView.setSize(8960);
						sheet.setColumnView(col, dataCellView);
						CellView billCellView = new CellView(); 
						billCellView.setSize(3840);
						billCellView.setFormat(cellFormat);
						// Row 0 holds the photos. Its row view is set again on every pass with the
						// same values.
						sheet.setRowView(0, billCellView);
						String text = "";
						try
						{
							System.out.println("photo url:" + leg.getPhotoURL());
							String photoURL = leg.getPhotoURL();
							// A photo is tried only when the URL is longer than two characters.
							if(photoURL != null && photoURL.length() > 2)
							{
								// A PNG already saved under pics/ with the VoteSmart ID as its
								// name is reused. Otherwise the photo is downloaded as a .jpeg and
								// converted with `ont.convertToPNG`.
								File checkFile = new File(Driver.dbDirectory + "/pics/" + leg.getVoteSmartID() + ".png");
								File imageFile = null;
								File convertedFile = null;
								System.out.println("does image already exist:" + checkFile.getAbsolutePath() + "\t" + checkFile.exists());
								if(!checkFile.exists())
								{
									imageFile = NHOntologyClientInterface.downloadFile(leg.getPhotoURL(), leg.getVoteSmartID() + ".jpeg");
									convertedFile = ont.convertToPNG(imageFile);
								}
								else
								{
									System.out.println(checkFile.getName() + " image already exists");
									convertedFile = checkFile;
								}
								// Anchors the image at this legislator's column in row 0, spanning
								// one cell.
								WritableImage image = new WritableImage(col, 0, 1, 1, convertedFile);
								try
								{
									System.out.println("image:" + image + "\t" + image.getImageWidth() + "\t" + image.getImageHeight());
									if(image != null)
									{
										// Shrinks the image to 0.75 of its one-column span.
										image.setWidth(.75);
										System.out.println("Drawing Group:" + image.getDrawingGroup());
										if(image.getDrawingGroup() != null)
										{
											System.out.println("Drawing Group Data:" + image.getDrawingGroup().getData());
											if(image.getDrawingGroup().getData() != null)
											{
												System.out.println("Drawing Group Data Length:" + image.getDrawingGroup().getData().length);
											}
										}
										// The drawing-group checks above only print diagnostics.
										// The image is added whatever they show.
										sheet.addImage(image);
									}
									else
									{
										System.out.println("image issue:" + imageFile.getAbsolutePath() + "\t" + leg.getPhotoURL());
									}
								}
								catch(Exception e)
								{
									System.out.println("image issue:" + imageFile.getAbsolutePath() + "\t" + leg.getPhotoURL());
									e.printStackTrace();
								}
							}
						}
						catch(Exception e)
						{
							System.out.println("issue making image cell");
							e.printStackTrace();
						}
						// Text rows 1 to 4: name, regions, district and party. Regions here come
						// from `getCounties`, not from the code maps the mail-merge report uses.
						Label label = new Label(col, 1, leg.getFullName());
						sheet.addCell(label);
						String regionText = "";
						regionText += NHOntologyClientInterface.makeListIntoString(leg.getCounties());
						label = new Label(col, 2, "Regions: " + regionText);
						sheet.addCell(label);
						label = new Label(col, 3, "District: " + leg.getDistrict());
						sheet.addCell(label);
						label = new Label(col, 4, "Party: " + leg.getParty());
						sheet.addCell(label);
						ArrayList<Committee> legComms = ont.getCommitteesForLegislator(leg, true);
						// Same committee filter and Chair/Vice-Chair tagging as the mail-merge
						// report.
						for(Committee comm:legComms){
							if(comm.getName().contains("Executive Nominations") || comm.getName().contains("Reapportionment") || comm.getName().contains("Rules"))
							{
								continue;
							}
							text += NHOntologyClientInterface.makeTitleCase(comm.getName());
							System.out.println("leg text 1:" + text);
							System.out.println(comm.getName() + "\t" + " Chairs: " + comm.getChairs() + "\t" + comm.getViceChairs());
							ArrayList<Legislator> chairs = ont.getLegsWithNames(comm.getChairs(), comm.getBody());
							System.out.println("Chair?\t" + leg + "\t" + chairs);
							if(chairs.contains(leg)){
								System.out.println("is chair");
								text += " (Chair)";
								System.out.println("leg text 2:" + text);
							}
							ArrayList<Legislator> viceChairs = ont.getLegsWithNames(comm.getViceChairs(), comm.getBody());
							System.out.println("Vice-Chair?\t" + leg + "\t" + chairs);
							if(viceChairs.contains(leg)){
								System.out.println("is vice-chair");
								text += " (Vice-Chair)";
								System.out.println("leg text 3:" + text);
							}
							text += "\n\n";
							System.out.println("leg text 4:" + text);
						}
						label = new Label(col, 5, "Committees: " + text);
						text = "";						
						sheet.addCell(label);
						// Only the first mailing address is shown, in list order, not sorted. With
						// no addresses the cell reads "Address: ".
						label = new Label(col, 6, "Address: " + (leg.getMailingAddresses().isEmpty() ? "" : leg.getMailingAddresses().get(0).toString()));
						sheet.addCell(label);
						// The lobby-day note is decrypted into row 7 only when the lobby-day
						// feature flag is on.
						if(Driver.lobbyDayNote)
						{
							label = new Label(col, 7, "Lobby Day Note:\n " + AES.decrypt(leg.getLobbyDayInfo()));
							sheet.addCell(label);
						}
						col++;
					}
					// One sheet per listed legislator, named after the full name. It is placed at
					// the legislator's list position plus one, after "All Legislators". `indexOf`
					// gives the first match, so a repeated entry takes the position of its first
					// occurrence.
					for(Legislator leg:legs){
						sheet = workbook.createSheet(leg.getFullName(), legs.indexOf(leg) + 1);
						settings = sheet.getSettings();
						// Each per-legislator sheet is scaled to print one page wide.
						settings.setFitWidth(1);
						settings.setFitToPages(true);
						settings.setPrintGridLines(true);
						settings.setLeftMargin(0.5);
						settings.setRightMargin(0.5);
						settings.setTopMargin(0.5);
						settings.setBottomMargin(0.5);
						settings.setHeaderMargin(0.1);
						settings.setFooterMargin(0.1);
						WritableCellFormat cellFormat = new WritableCellFormat();
						cellFormat.setWrap(true);
						cellFormat.setVerticalAlignment(VerticalAlignment.TOP);
						WritableFont linkFont = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD,
								true);
						linkFont.setItalic(false);
						linkFont.setUnderlineStyle(UnderlineStyle.SINGLE);
						linkFont.setColour(Colour.BLUE);
						WritableCellFormat linkFontFormat = new WritableCellFormat(linkFont);
						linkFontFormat.setVerticalAlignment(VerticalAlignment.TOP);
						WritableFont arial12font = new WritableFont(WritableFont.ARIAL, 12);
						WritableCellFormat arial12format = new WritableCellFormat(arial12font);
						cellFormat.setFont(arial12font);
						arial12format.setVerticalAlignment(VerticalAlignment.TOP);
						WritableFont boldFont = new WritableFont(WritableFont.ARIAL, 12);
						boldFont.setBoldStyle(WritableFont.BOLD);
						WritableCellFormat boldCellFormat = new WritableCellFormat(boldFont);
						boldCellFormat.setVerticalAlignment(VerticalAlignment.TOP);
						boldCellFormat.setVerticalAlignment(VerticalAlignment.TOP); 
						CellView dataCellView = new CellView(); 
						dataCellView.setFormat(cellFormat);
						CellView headerCellView = new CellView(); 
						headerCellView.setFormat(boldCellFormat);
						dataCellView.setSize(8960);
						// Column 0 of a per-legislator sheet is 35 characters wide, and row 0 is
						// sized for the photo.
						sheet.setColumnView(0, dataCellView);
						CellView billCellView = new CellView(); 
						billCellView.setSize(3840);
						billCellView.setFormat(cellFormat);
						sheet.setRowView(0, billCellView);
						try
						{
							System.out.println("photo url:" + leg.getPhotoURL());
							// Unlike the first sheet, these sheets always download and convert the
							// photo, without the cached-file or URL-length checks. A null
							// converted file just leaves the sheet without a photo.
							File imageFile = NHOntologyClientInterface.downloadFile(leg.getPhotoURL(), leg.getVoteSmartID() + ".jpeg");
							File convertedFile = ont.convertToPNG(imageFile);
							if(convertedFile != null)
							{
								WritableImage image = new WritableImage(0, 0, 1, 1, convertedFile);
								System.out.println("image:" + image + "\t" + image.getImageWidth() + "\t" + image.getImageHeight() + "\t");
								if(image != null)
								{
									image.setWidth(.75);
									sheet.addImage(image);
								}
								else
								{
									System.out.println("image issue:" + imageFile + "\t" + leg.getPhotoURL());
								}
							}
						}
						catch(Exception e)
						{
							System.out.println("image issue:" + leg.getPhotoURL());
							e.printStackTrace();
						}
						String text = "";
						Label label = new Label(0, 1, leg.getFullName());
						sheet.addCell(label);
						// Rows 1 to 7 repeat the summary fields, but list committees without
						// filtering or tags.
						label = new Label(0,2, "Counties: " + NHOntologyClientInterface.makeListIntoString(leg.getCounties()));
						sheet.addCell(label);
						label = new Label(0, 3, "Distrct: " + leg.getDistrict());
						sheet.addCell(label);
						label = new Label(0,4, "Party: " + leg.getParty());
						sheet.addCell(label);
						ArrayList<Committee> comms = ont.getCommitteesForLegislator(leg, true);
						// Committee names are joined with "; " and the last separator is cut off:
						// "A; B; " becomes "A; B".
						for(Committee comm:comms){
							text += comm.getName() + "; ";
						}
						if(text.contains(";")){
							text = text.substring(0, text.lastIndexOf(";"));
						}
						label = new Label(0, 5, "Committee: " + text);
						text = "";						
						sheet.addCell(label);
						label = new Label(0, 6, "Annapolis Address: " + (leg.getMailingAddresses().isEmpty() ? "" : leg.getMailingAddresses().get(0).toString()));
						sheet.addCell(label);
						// On these sheets the lobby-day note is written whatever the lobby-day
						// feature flag says.
						label = new Label(0, 7, "Lobby Day Note:\n " + AES.decrypt(leg.getLobbyDayInfo()));
						sheet.addCell(label);
					}
					System.out.println("writing...");
					// Writing, closing and the download sit in the same try as the sheet building,
					// so any earlier failure skips the download.
					workbook.write();
					System.out.println("wrote");
					workbook.close();
					System.out.println("closed");
					FileDownloadResource dlr = new FileDownloadResource(file, getApplication());
					System.out.println("download:" + file.getAbsolutePath());
					// The report opens in a new browser window through the "_new" target.
					getWindow().open(dlr, "_new");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});		
		legSelectionLayout.addComponent(legReportButton);
		// Lets the user pick a legislator by typing part of the display string.
		legCB = new ComboBox("Legislator:");
		legCB.setImmediate(true);
		legCB.setWidth("90%");
		legCB.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
		legCB.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				Object selectedItemID = legCB.getValue();
				if(selectedItemID != null){
					// Keeps only the text before the first "(": "First Last (x)" becomes "First
					// Last", which `getLegislatorByName` then resolves.
					String name = legCB.getValue().toString();
					if(name.indexOf("(") != -1){
						name = name.substring(0, name.indexOf("(")).trim();
					}
					System.out.println("Name selected:" + name); 
					leg = ont.getLegislatorByName(name);
					// Clears the table selection before rebuilding. The table's listener reacts to
					// null by emptying the detail area, so doing this after `refreshLegInfo` would
					// wipe the new details.
					legTable.setValue(null);
					refreshLegInfo();
				}
				else{
					legInfoLayout.removeAllComponents();
				}
			}});
		legSelectionLayout.addComponent(legCB);
		ArrayList<String> options = ont.getLegislatorDistrictOptions();
		ArrayList<String> selections = new ArrayList<String>();
		// Options come from the ontology, and the list starts with nothing selected.
		districtCB = new MultiSelectComboBox(options, "Districts", selections);
		districtCB.setCaption("District:");
		districtCB.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
		districtCB.setImmediate(true);
		districtCB.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				ArrayList<String> districts = districtCB.getSelectedItems();
				// The local selection list is not needed. `filterLegsList` reads every filter
				// again.
				filterLegsList();
			}});
		legSelectionLayout.addComponent(districtCB);
		options = ont.getLegislatorPartyOptions();
		selections = new ArrayList<String>();
		partyCB = new MultiSelectComboBox(options, "Party", selections);
		partyCB.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
		partyCB.setCaption("Party:");
		partyCB.setImmediate(true);
		partyCB.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				ArrayList<String> parties = partyCB.getSelectedItems();
				filterLegsList();
			}});
		legSelectionLayout.addComponent(partyCB);
		options = ont.getLegislatorBodyOptions();
		selections = new ArrayList<String>();
		bodyCB = new MultiSelectComboBox(options, "Body", selections);
		bodyCB.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
		bodyCB.setCaption("Body:");
		bodyCB.setImmediate(true);
		bodyCB.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				ArrayList<String> bodies = bodyCB.getSelectedItems();
				filterLegsList();
			}});
		legSelectionLayout.addComponent(bodyCB);
		options = ont.getLegislatorCommitteeOptions();
		selections = new ArrayList<String>();
		committeeCB = new MultiSelectComboBox(options, "Committees", selections);
		committeeCB.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
		committeeCB.setCaption("Committee:");
		committeeCB.setImmediate(true);
		committeeCB.setWidth("90%");
		committeeCB.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				ArrayList<String> committees = committeeCB.getSelectedItems();
				filterLegsList();
			}});
		legSelectionLayout.addComponent(committeeCB);
		options = ont.getCountyOptions();
		selections = new ArrayList<String>();
		countyCB = new MultiSelectComboBox(options, "Regions", selections);
		countyCB.setCaption("Region:");
		countyCB.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
		countyCB.setImmediate(true);
		countyCB.setWidth("90%");
		countyCB.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				ArrayList<String> counties = countyCB.getSelectedItems();
				filterLegsList();
			}});
		legSelectionLayout.addComponent(countyCB);
		// The rating filter is always built and read by `filterLegsList`, but shown only when the
		// rating feature flag is on.
		options = ont.getLegislatorRatingOptions();
		selections = new ArrayList<String>();
		scoreCB = new MultiSelectComboBox(options, "Score", selections);
		scoreCB.setCaption("Rating:");
		scoreCB.setImmediate(true);
		scoreCB.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				ArrayList<String> scores = scoreCB.getSelectedItems();
				filterLegsList();
			}});
		if(Driver.includeRating)
		{
			legSelectionLayout.addComponent(scoreCB);
		}
		// One "Name" column, 25 rows per page, selectable, with immediate events so a click
		// reaches the server at once.
		legTable = new Table("Legislators:");
		legTable.addContainerProperty("Name", String.class, null, "Name", null, "b");
		legTable.setWidth("95%");
		legTable.setPageLength(25);
		legTable.setSelectable(true);
		legTable.setImmediate(true);
		
		legSelectionLayout.addComponent(legTable);
		// Fills both the table and `legCB`, so it must run after both exist.
		refreshLegLists(ont.getAllLegislators());
		legSelectionLayout.setWidth("100%");
		layout.addComponent(legSelectionLayout, 0, 0);
		// The detail area: basic info in column 0 and the editable notes in column 1, both filled
		// by `refreshLegInfo`.
		legInfoLayout = new GridLayout(2, 1);
		legInfoLayout.setSpacing(true);
		legTable.addListener(new Property.ValueChangeListener(){
			public void valueChange(Property.ValueChangeEvent event) {
				Object selectedItemID = legTable.getValue();
				if(selectedItemID != null){
					Item item = legTable.getItem(selectedItemID);
					// The name is parsed only for the log line. The legislator is looked up by the
					// row's item ID, which is its legislator ID.
					String name = item.getItemProperty("Name").getValue().toString();
					if(name.indexOf("(") != -1){
						name = name.substring(0, name.indexOf("(")).trim();
					}
					System.out.println("Name selected:" + name + "\t" + selectedItemID); 
					leg = ont.getLegislator(selectedItemID.toString());
					System.out.println("setting cb to null\t" + legTable.getValue()); 
					// Clears the combo before rebuilding. Its listener empties the detail area on
					// null, so the order keeps the new details on screen.
					legCB.setValue(null);
					refreshLegInfo();
				}
				else{
					legInfoLayout.removeAllComponents();
				}
			}});
		layout.addComponent(legInfoLayout, 1, 0);
		layout.setSizeFull();
		layout.setColumnExpandRatio(0, 0.25f);
		layout.setColumnExpandRatio(1, 0.75f);
		this.addComponent(layout);
		// Applied last, so the read-only state covers every component just added.
		this.makeReadOnly(shouldLock());
	}

	/**
	 * Gathers the selections of all six filters and asks the ontology for the legislators that
	 * match them. The result replaces the table contents and `listedLegs`.
	 */
	protected void filterLegsList() {
		ArrayList<String> districts = districtCB.getSelectedItems();
		ArrayList<String> chambers = bodyCB.getSelectedItems();
		ArrayList<String> committees = committeeCB.getSelectedItems();
		ArrayList<String> counties = countyCB.getSelectedItems();
		ArrayList<String> parties = partyCB.getSelectedItems();
		ArrayList<String> ratings = scoreCB.getSelectedItems();
		// Clearing the combo fires its listener with null, which empties the detail area, because
		// the shown legislator may no longer be in the list.
		legCB.setValue(null);
		ArrayList<Legislator> legs = ont.getLegislatorsForFilters(districts, parties, chambers, committees, counties, ratings);
		refreshLegLists(legs);
	}

	/**
	 * Rebuilds the detail area for `leg`. The left column holds the photo, report button, contact,
	 * hospital, committee-role, affiliation, rating, contribution and personal-info tables; the
	 * right column holds the encrypted note editors. With no legislator set, the area is left
	 * empty.
	 */
	protected void refreshLegInfo(){
		legInfoLayout.removeAllComponents();
		legInfoLayout.setImmediate(true);
		VerticalLayout basicLegInfoLayout = new VerticalLayout();
		basicLegInfoLayout.setSizeFull();
		basicLegInfoLayout.setSpacing(true);
		VerticalLayout idLayout = new VerticalLayout();
		if(leg == null)
		{
			System.out.println("no leg data");
			return;
		}
		// The browser loads the photo straight from its URL, shown at 180 by 250 pixels.
		if(leg.getPhotoURL() != null){
			Embedded legPhoto = new Embedded("",new ExternalResource(leg.getPhotoURL()));
			legPhoto.setWidth("180px");
			legPhoto.setHeight("250px");
			idLayout.addComponent(legPhoto);
		}
		Button createLegReportButton = new Button("Create Legislator Report");
		createLegReportButton.setImmediate(true);
		idLayout.addComponent(createLegReportButton);
		com.vaadin.ui.Label nameLabel = new com.vaadin.ui.Label(leg.getFullName() + " (" + leg.getParty() + ")");
		idLayout.addComponent(nameLabel);
		String labelText = "District " + leg.getDistrict();
		System.out.println("get list from map:" + leg.getDistrictCode() + "\t" + leg.getCountyCode());
		// The counties list is appended right after the district text.
		labelText += leg.getCounties();
		com.vaadin.ui.Label districtLabel = new  com.vaadin.ui.Label(labelText);
		idLayout.addComponent(districtLabel);
		basicLegInfoLayout.addComponent(idLayout);
		int index = 0;
		Table contactInfoTable = new Table("Contact Info");
		contactInfoTable.addContainerProperty("Info", String.class, null, "Info", null, "b");
		contactInfoTable.addContainerProperty("Type", String.class, null, "Type", null, "b");
		contactInfoTable.removeAllItems();
		// Row IDs are consecutive integers: the primary email first, then the seat number only
		// when it is not blank.
		contactInfoTable.addItem(new Object[]{leg.getEmail(), "Email"}, index++);
		if(leg.getSeatNum().trim().length() > 0){
			contactInfoTable.addItem(new Object[]{leg.getSeatNum(), "Seat Number"}, index++);
		}
		// Starts from the emails and appends every phone, address and website not already present
		// by `equals`, so a mechanism listed in two categories appears once.
		ArrayList<ContactMechanism> cms = leg.getEmails();
		
		for(ContactMechanism cm:leg.getPhones()){
			if(!cms.contains(cm)){
				cms.add(cm);
			}
		}
		for(ContactMechanism cm:leg.getAddresses()){
			if(!cms.contains(cm)){
				cms.add(cm);
			}
		}
		for(ContactMechanism cm:leg.getWebsites()){
			if(!cms.contains(cm)){
				cms.add(cm);
			}
		}
		for(ContactMechanism cm:cms){
			contactInfoTable.addItem(new Object[]{cm.getInfo(), cm.getType()}, index++);
		}
		if(leg.getBody().equals("Senate")){
			// At least five rows are shown, and non-Senate legislators get one extra row. Example:
			// 3 mechanisms give 5 rows; 7 give 7 for the Senate and 8 otherwise.
			contactInfoTable.setPageLength(Math.max(5, cms.size()));
		}
		else{
			contactInfoTable.setPageLength(Math.max(5, cms.size() + 1));
		}
		
		basicLegInfoLayout.addComponent(contactInfoTable);
		contactInfoTable.setWidth("95%");
		contactInfoTable.setColumnExpandRatio("Type", 0.2f);
		contactInfoTable.setColumnExpandRatio("Info", 0.7f);

		// The hospital table appears only when the hospital feature flag is on. Its page length is
		// capped at 3 and is 0 when there are no hospitals.
		if(Driver.showHospitalTab)
		{
			index = 0;
			Table hospitalsTable = new Table("Hospitals");
			hospitalsTable.addContainerProperty("Name", String.class, null, "Info", null, "b");
			ArrayList<Hospital> hospitals = ont.getHospitalsForLegislator(leg);
			System.out.println("hospitals:" + hospitals.size());
			for(Hospital hospital:hospitals){
				hospitalsTable.addItem(new Object[]{hospital.getName()}, index++);
			}
			hospitalsTable.setPageLength(Math.min(3, hospitals.size()));
			basicLegInfoLayout.addComponent(hospitalsTable);
			hospitalsTable.setWidth("95%");
		}

		index = 0;
		Table commTable = new Table("Committee Roles");
		commTable.addContainerProperty("Name", String.class, null, "Info", null, "b");
		commTable.addContainerProperty("Role", String.class, null, "Role", null, "b");
		// One row per committee or subcommittee, from `getCommitteeRoles`.
		ArrayList<Role> comms = this.getCommitteeRoles(leg);
		for(Role role:comms){
			commTable.addItem(new Object[]{NHOntologyClientInterface.makeTitleCase(role.getCommittee()), role.getType()}, index++);
		}
		// Shows at least 3 rows, or one more than the number of roles.
		commTable.setPageLength(Math.max(3, comms.size() + 1));
		basicLegInfoLayout.addComponent(commTable);
		commTable.setWidth("95%");
		commTable.setColumnExpandRatio("Role", 0.2f);
		commTable.setColumnExpandRatio("Name", 0.7f);
		index = 0;
		Table activityInfoTable = new Table("Legislative Activity");
		// No integer digit is required and at most two decimals are kept, so 0.456 is shown as
		// ".46" and 0.5 as ".5".
		DecimalFormat formatter = new DecimalFormat(".##");
		activityInfoTable.addContainerProperty("Info", String.class, null, "Info", null, "b");
		activityInfoTable.addContainerProperty("Value", String.class, null, "Value", null, "b");
		activityInfoTable.addItem(new Object[]{"Sponsored Bills", ont.getBillsWithSponsor(leg).size()}, index++);
		activityInfoTable.addItem(new Object[]{"Success Rate", formatter.format(ont.getSponsorSuccessRate(leg))}, index++);
		activityInfoTable.addItem(new Object[]{"Scorecard Score", formatter.format(ont.getScorecardValue(leg, Driver.getInstance().getCurrentUser()))}, index++);
		activityInfoTable.setWidth("95%");
		activityInfoTable.setPageLength(3);

		index = 0;
		Table affiliationsTable = new Table("Affiliations");
		affiliationsTable.addContainerProperty("Name", String.class, null, "Info", null, "b");
		affiliationsTable.addContainerProperty("Year", String.class, null, "Year", null, "b");
		affiliationsTable.addContainerProperty("Type", String.class, null, "Type", null, "b");
		// Rows come in this order: political experience, organizations, professional experience,
		// education, then non-political experience.
		ArrayList<Affiliation> affiliations = leg.getPoliticalExperiences();
		affiliations.addAll(leg.getOrganizations());
		affiliations.addAll(leg.getProfessionalExperiences());
		affiliations.addAll(leg.getEducation());
		affiliations.addAll(leg.getNonPoliticalExperiences());
		for(Affiliation affiliation:affiliations){
			affiliationsTable.addItem(new Object[]{affiliation.getDescription(), affiliation.getYear(), affiliation.getType()}, index++);
		}
		// Shows at most six rows, scrolling beyond that.
		affiliationsTable.setPageLength(Math.min(6, affiliations.size()));
		basicLegInfoLayout.addComponent(affiliationsTable);
		affiliationsTable.setWidth("95%");
		affiliationsTable.setColumnExpandRatio("Name", 0.55f);
		affiliationsTable.setColumnExpandRatio("Type", 0.25f);
		affiliationsTable.setColumnExpandRatio("Year", 0.2f);
		index = 0;
		Table ratingsTable = new Table("Ratings and Endorsements");
		ratingsTable.addContainerProperty("Name", String.class, null, "Info", null, "b");
		ratingsTable.addContainerProperty("Score", String.class, null, "Score", null, "b");
		ratingsTable.addContainerProperty("Type", String.class, null, "Type", null, "b");
		ArrayList<Endorsement> endorsements = leg.getEndorsements();
		System.out.println("num endorsments:" + endorsements.size());
		for(Endorsement endorsement:endorsements){
			// Endorsements come first, with an empty score and the type "<year> Endorsement".
			ratingsTable.addItem(new Object[]{endorsement.getName(), "", endorsement.getYear() + " Endorsement"}, index++);
		}
		ArrayList<Rating> ratings = leg.getRatings();
		for(Rating rating:ratings){
			// Ratings whose subject is null or the literal text "null" are left out.
			if(rating.getSubject() == null || rating.getSubject().equals("null")){
				continue;
			}
			ratingsTable.addItem(new Object[]{rating.getName() + " (" + rating.getYear() + ")", rating.getScore(), rating.getSubject()}, index++);
		}
		ratingsTable.setPageLength(Math.min(6,affiliations.size()));
		basicLegInfoLayout.addComponent(ratingsTable);
		ratingsTable.setWidth("95%");
		ratingsTable.setColumnExpandRatio("Name", 0.55f);
		ratingsTable.setColumnExpandRatio("Score", 0.2f);
		ratingsTable.setColumnExpandRatio("Type", 0.25f);
		index = 0;
		Table contributionsTable = new Table("Campaign Contributions");
		contributionsTable.addContainerProperty("Name", String.class, null, "Info", null, "b");
		contributionsTable.addContainerProperty("Amount", String.class, null, "Amount", null, "b");
		contributionsTable.addContainerProperty("Cycle", String.class, null, "Cycle", null, "b");
		ArrayList<CampaignContribution> contributions = leg.getContributions();
		// Contributions are listed in their natural sort order, and names are title-cased.
		Collections.sort(contributions);
		for(CampaignContribution contribution:contributions){
			contributionsTable.addItem(new Object[]{NHOntologyClientInterface.makeTitleCase(contribution.getName()), contribution.getAmount(), contribution.getCycle()}, index++);
		}
		contributionsTable.setPageLength(Math.min(6,contributions.size()));
		basicLegInfoLayout.addComponent(contributionsTable);
		contributionsTable.setWidth("95%");
		contributionsTable.setColumnWidth("Amount", 70);
		contributionsTable.setColumnWidth("Cycle", 50);
 
		index = 0;
		Table basicTable = new Table("Personal Info");
		basicTable.addContainerProperty("Info", String.class, null, "Info", null, "b");
		basicTable.addContainerProperty("Value", String.class, null, "Amount", null, "b");
		// Each personal field gets a row only when it is non-null. The table shows at most nine
		// rows, or one more than the number of rows.
		if(leg.getBirthPlace() != null){
			basicTable.addItem(new Object[] {"Birth Place", leg.getBirthPlace()}, index++);
		}
		if(leg.getHomeCity() != null){
			basicTable.addItem(new Object[] {"Home City", leg.getHomeCity()}, index++);
		}
		if(leg.getBirthday() != null){
			basicTable.addItem(new Object[] {"Birthday", leg.getBirthday()}, index++);
		}
		if(leg.getFamily() != null){
			basicTable.addItem(new Object[] {"Family", leg.getFamily()}, index++);
		}
		if(leg.getReligion() != null){
			basicTable.addItem(new Object[] {"Religion", leg.getReligion()}, index++);
		}
		if(leg.getFirstElected() != null){
			basicTable.addItem(new Object[] {"First Elected",leg.getFirstElected()}, index++);
		}
		if(leg.getLastElected() != null){
			basicTable.addItem(new Object[] {"Last Elected",leg.getLastElected()}, index++);
		}
		if(leg.getNextElection() != null){
			basicTable.addItem(new Object[] {"Next Election",leg.getNextElection()}, index++);
		}
		// strip HTML tags from the bio
		String bio = leg.getBio();
		// Text is cut from each "<" to the next ">" after it, so "a<b>c<d>" becomes "ac".
		// The bio must be non-null. A "<" with no later ">" drops the rest of the text.
		while(bio.indexOf("<") != -1){
			int start = bio.indexOf("<");
			int end = bio.indexOf(">", start);
			if(end == -1){
				end = bio.length() - 1;
			}
			String part1 = bio.substring(0, start);
			String part2 = bio.substring(end + 1, bio.length());
			bio = part1 + part2;
		}
		
		basicTable.setPageLength(Math.min(9, basicTable.size() + 1));
		basicLegInfoLayout.addComponent(basicTable);
		basicTable.setWidth("95%");
		basicTable.setColumnWidth("Info", 100);
		legInfoLayout.addComponent(basicLegInfoLayout, 0,0);
		basicLegInfoLayout.setWidth("100%");
		// The right column: a scorecard rating and a set of note text areas, all saved as soon as
		// they change.
		VerticalLayout customInfoLayout = new VerticalLayout();
		customInfoLayout.setSpacing(true);
		customInfoLayout.setImmediate(true);
		String value = "";
		VerticalLayout scorecardLayout = new VerticalLayout();
		final ComboBox ratingCB = new ComboBox("Rating");
		// The options match the rating filter's, and the current score is preselected.
		ratingCB.setData(leg);
		for(String option:ont.getLegislatorRatingOptions())
		{
			ratingCB.addItem(option);
		}
		// The value is set before the listener is added, so filling the box does not record a
		// change. The text areas below follow the same order for the same reason.
		ratingCB.setValue(leg.getScorecardScore());
		// With null selection disallowed, the listener can call `toString` on the value.
		ratingCB.setNullSelectionAllowed(false);
		ratingCB.setImmediate(true);
		ratingCB.addListener(new Property.ValueChangeListener() { 
			public void valueChange(Property.ValueChangeEvent event) {
				ont.setDataPropertyValue(leg.getLegResource(), "hasScorecardScore", ratingCB.getValue().toString());
				// The change is logged while `leg` still holds the old score, which the log
				// records as the previous value. It is set on `leg` only afterwards.
				ont.addValueChange(leg.getLegResource(), "hasScorecardScore", false, leg.getScorecardScore(), ratingCB.getValue().toString(), Driver.getInstance().getCurrentUser(), "Set Scorecard Score for " + leg.getOrderedName() + " to " + ratingCB.getValue().toString(), false, false);
				leg.setScorecardScore(ratingCB.getValue().toString());
				// Also updates the copy held in the ontology client's list of all legislators, so
				// later lists and reports see the new score.
				ont.updateLegInAllLegs(leg);
			}});
		if(Driver.includeRating)
		{
			scorecardLayout.addComponent(ratingCB);
		}
		// Each note editor follows one pattern: show the decrypted stored value, and on change
		// encrypt it, log the change, write the property, set it on `leg` and update the shared
		// list. The log call reads the old encrypted value from `leg`, so `leg` is always updated
		// after the log call.
		final TextArea scorecardInfoTA = new TextArea("Scorecard Notes:");
		scorecardInfoTA.setImmediate(true);
		value = leg.getScorecardInfo();
		value = AES.decrypt(value);
		scorecardInfoTA.setValue(value);
		scorecardInfoTA.addListener(new Property.ValueChangeListener() { 
			public void valueChange(Property.ValueChangeEvent event) {
				String value = scorecardInfoTA.getValue().toString();
				value = AES.encrypt(value);
				// The log gets the old and new encrypted values, plus a description holding the
				// note as typed.
				ont.addValueChange(leg.getLegResource(), "hasScorecardInfo", true, leg.getScorecardInfo(), value, Driver.getInstance().getCurrentUser(), "Set Scorecard Note for " + leg.getOrderedName() + " to " + scorecardInfoTA.getValue().toString(), false, false);
				
				ont.setDataPropertyValue(leg.getLegResource(), "hasScorecardInfo", value);
				leg.setScorecardInfo(value);
				ont.updateLegInAllLegs(leg);
			}});
		scorecardInfoTA.setHeight("100px");
		
		scorecardLayout.addComponent(scorecardInfoTA);
		customInfoLayout.addComponent(scorecardLayout);
		scorecardInfoTA.setWidth("100%");
		
		final Button addButton  = new Button("Add Contact");
		Table moreContactsTable = new Table("Structured Contact Info");
		
		moreContactsTable.addContainerProperty("Info", TextArea.class, null, "Info", null, "b");
		moreContactsTable.addContainerProperty("Type", ComboBox.class, null, "Type", null, "b");
		moreContactsTable.addContainerProperty("Desc", TextField.class, null, "Desc", null, "b");
		
		
		final Button removeButton  = new Button("Remove Contact");
		
		
		// Additional contact notes, stored encrypted as "hasCustomContactInfo" using the same save
		// sequence.
		final TextArea customContactInfoTA = new TextArea("Additional Contact Info:");
		customContactInfoTA.setImmediate(true);
		value = leg.getCustomContactInfo();
		value = AES.decrypt(value);
		customContactInfoTA.setValue(value);
		customContactInfoTA.addListener(new Property.ValueChangeListener() { 
			public void valueChange(Property.ValueChangeEvent event) {
				String value = customContactInfoTA.getValue().toString();
				value = AES.encrypt(value);
				ont.addValueChange(leg.getLegResource(), "hasCustomContactInfo", true, leg.getCustomContactInfo(), value, Driver.getInstance().getCurrentUser(), "Set Custom Contact Info Note for " + leg.getOrderedName() + " to " + customContactInfoTA.getValue().toString(), false, false);
				ont.setDataPropertyValue(leg.getLegResource(), "hasCustomContactInfo", value);
				leg.setCustomContactInfo(value);
				ont.updateLegInAllLegs(leg);
			}});
		customContactInfoTA.setHeight("100px");
		customInfoLayout.addComponent(customContactInfoTA);
		customContactInfoTA.setWidth("100%");
		final TextArea staffInfoTA = new TextArea("Staff & Office Info:");
		staffInfoTA.setImmediate(true);
		staffInfoTA.setValue(AES.decrypt(leg.getStaffInfo()));
		staffInfoTA.addListener(new Property.ValueChangeListener() { 
			public void valueChange(Property.ValueChangeEvent event) {
				// Here the property is written before logging. The log still gets the old value,
				// because `leg` is changed only after it.
				ont.setDataPropertyValue(leg.getLegResource(), "hasStaffInfo", AES.encrypt(staffInfoTA.getValue().toString()));
				ont.addValueChange(leg.getLegResource(), "hasStaffInfo", true, leg.getStaffInfo(), AES.encrypt(staffInfoTA.getValue().toString()), Driver.getInstance().getCurrentUser(), "Set Staff & Office Note for " + leg.getOrderedName() + " to " + staffInfoTA.getValue().toString(), false, false);
				leg.setStaffInfo(AES.encrypt(staffInfoTA.getValue().toString()));
				ont.updateLegInAllLegs(leg);
			}});
		staffInfoTA.setHeight("100px");
		customInfoLayout.addComponent(staffInfoTA);
		staffInfoTA.setWidth("100%");
		
		// The lobby-day editor is always built but shown only when the lobby-day feature flag is
		// on.
		final TextArea lobbyDayInfoTA = new TextArea("Lobby Day Note:");
		lobbyDayInfoTA.setImmediate(true);
		value = leg.getLobbyDayInfo();
		value = AES.decrypt(value);
		lobbyDayInfoTA.setValue(value);
		lobbyDayInfoTA.addListener(new Property.ValueChangeListener() { 
			public void valueChange(Property.ValueChangeEvent event) {
				String value = lobbyDayInfoTA.getValue().toString();
				value = AES.encrypt(value);
				ont.addValueChange(leg.getLegResource(), "hasLobbyDayInfo", true, leg.getLobbyDayInfo(), value, Driver.getInstance().getCurrentUser(), "Set Lobby Day Note for " + leg.getOrderedName() + " to " + lobbyDayInfoTA.getValue().toString(), false, false);
				ont.setDataPropertyValue(leg.getLegResource(), "hasLobbyDayInfo", value);
				leg.setLobbyDayInfo(value);
				ont.updateLegInAllLegs(leg);
			}});
		lobbyDayInfoTA.setHeight("100px");
		if(Driver.lobbyDayNote)
		{
			customInfoLayout.addComponent(lobbyDayInfoTA);
		}
		lobbyDayInfoTA.setWidth("100%");
		// Influence notes are stored encrypted as "hasInfluenceInfo" and follow the log-then-write
		// order.
		final TextArea influenceInfoTA = new TextArea("Influences & Whom They Influence:");
		influenceInfoTA.setImmediate(true);
		influenceInfoTA.setValue(AES.decrypt(leg.getInfluenceInfo()));
		influenceInfoTA.addListener(new Property.ValueChangeListener() { 
			public void valueChange(Property.ValueChangeEvent event) {
				System.out.println("set infl val:" + influenceInfoTA.getValue().toString());
				ont.addValueChange(leg.getLegResource(), "hasInfluenceInfo", true, leg.getInfluenceInfo(), AES.encrypt(influenceInfoTA.getValue().toString()), Driver.getInstance().getCurrentUser(), "Set Influence Note for " + leg.getOrderedName() + " to " + influenceInfoTA.getValue().toString(), false, false);
				ont.setDataPropertyValue(leg.getLegResource(), "hasInfluenceInfo", AES.encrypt(influenceInfoTA.getValue().toString()));
				leg.setInfluenceInfo(AES.encrypt(influenceInfoTA.getValue().toString()));
				ont.updateLegInAllLegs(leg);
			}});
		influenceInfoTA.setHeight("100px");
		customInfoLayout.addComponent(influenceInfoTA);
		influenceInfoTA.setWidth("100%");
		// Personal-concern notes, stored encrypted as "hasConcernInfo".
		final TextArea concernInfoTA = new TextArea("Areas of Personal Concern:");
		concernInfoTA.setImmediate(true);
		concernInfoTA.setValue(AES.decrypt(leg.getConcernInfo()));
		concernInfoTA.addListener(new Property.ValueChangeListener() { 
			public void valueChange(Property.ValueChangeEvent event) {
				ont.setDataPropertyValue(leg.getLegResource(), "hasConcernInfo", AES.encrypt(concernInfoTA.getValue().toString()));
				ont.addValueChange(leg.getLegResource(), "hasConcernInfo", true, leg.getConcernInfo(), AES.encrypt(concernInfoTA.getValue().toString()), Driver.getInstance().getCurrentUser(), "Set Personal Concerns Note for " + leg.getOrderedName() + " to " + concernInfoTA.getValue().toString(), false, false);
				leg.setConcernInfo(AES.encrypt(concernInfoTA.getValue().toString()));
				ont.updateLegInAllLegs(leg);
			}});
		concernInfoTA.setHeight("100px");
		customInfoLayout.addComponent(concernInfoTA);
		concernInfoTA.setWidth("100%");
		// Bias notes, stored encrypted as "hasBiasInfo".
		final TextArea biasInfoTA = new TextArea("Biases:");
		biasInfoTA.setImmediate(true);
		biasInfoTA.setValue(AES.decrypt(leg.getBiasInfo()));
		biasInfoTA.addListener(new Property.ValueChangeListener() { 
			public void valueChange(Property.ValueChangeEvent event) {
				ont.setDataPropertyValue(leg.getLegResource(), "hasBiasInfo", AES.encrypt(biasInfoTA.getValue().toString()));
				ont.addValueChange(leg.getLegResource(), "hasBiasInfo", true, leg.getBiasInfo(), AES.encrypt(biasInfoTA.getValue().toString()), Driver.getInstance().getCurrentUser(), "Set Bias Note for " + leg.getOrderedName() + " to " + biasInfoTA.getValue().toString(), false, false);
				leg.setBiasInfo(AES.encrypt(biasInfoTA.getValue().toString()));
				ont.updateLegInAllLegs(leg);
			}});
		biasInfoTA.setHeight("100px");
		customInfoLayout.addComponent(biasInfoTA);
		biasInfoTA.setWidth("100%");
		// Reminder notes, stored encrypted as "hasReminderInfo".
		final TextArea remindersInfoTA = new TextArea("Reminders:");
		remindersInfoTA.setImmediate(true);
		remindersInfoTA.setValue(AES.decrypt(leg.getReminderInfo()));
		remindersInfoTA.addListener(new Property.ValueChangeListener() { 
			public void valueChange(Property.ValueChangeEvent event) {
				ont.setDataPropertyValue(leg.getLegResource(), "hasReminderInfo", AES.encrypt(remindersInfoTA.getValue().toString()));
				ont.addValueChange(leg.getLegResource(), "hasReminderInfo", true, leg.getReminderInfo(), AES.encrypt(remindersInfoTA.getValue().toString()), Driver.getInstance().getCurrentUser(), "Set Reminder Note for " + leg.getOrderedName() + " to " + remindersInfoTA.getValue().toString(), false, false);
				leg.setReminderInfo(AES.encrypt(remindersInfoTA.getValue().toString()));
				ont.updateLegInAllLegs(leg);
			}});
		remindersInfoTA.setHeight("100px");
		customInfoLayout.addComponent(remindersInfoTA);
		remindersInfoTA.setWidth("100%");
		// Bio notes, stored encrypted as "hasBioInfo". These are separate from the HTML bio shown
		// stripped in the reports.
		final TextArea bioInfoTA = new TextArea("Bio Notes:");
		bioInfoTA.setImmediate(true);
		bioInfoTA.setValue(AES.decrypt(leg.getBioInfo()));
		bioInfoTA.addListener(new Property.ValueChangeListener() { 
			public void valueChange(Property.ValueChangeEvent event) {
				ont.setDataPropertyValue(leg.getLegResource(), "hasBioInfo", AES.encrypt(bioInfoTA.getValue().toString()));
				ont.addValueChange(leg.getLegResource(), "hasBioInfo", true, leg.getBioInfo(), AES.encrypt(bioInfoTA.getValue().toString()), Driver.getInstance().getCurrentUser(), "Set Bio Note for " + leg.getOrderedName() + " to " + bioInfoTA.getValue().toString(), false, false);
				leg.setBioInfo(AES.encrypt(bioInfoTA.getValue().toString()));
				ont.updateLegInAllLegs(leg);
			}});
		bioInfoTA.setHeight("100px");
		customInfoLayout.addComponent(bioInfoTA);
		bioInfoTA.setWidth("100%");
		
		// The notes column is left out of the layout when the configured group name is "DES". Its
		// listeners are still attached but unreachable.
		if(!Driver.groupName.equals("DES"))
		{
		legInfoLayout.addComponent(customInfoLayout, 1, 0);
		}
		customInfoLayout.setWidth("100%");
		legInfoLayout.setSizeFull();
		legInfoLayout.setColumnExpandRatio(0, 0.6f);
		legInfoLayout.setColumnExpandRatio(1, 0.4f);
		legInfoLayout.requestRepaintAll();
	
		// The listener reads the `leg` field on click, so it reports whichever legislator is shown
		// at that moment and returns early if none is.
		createLegReportButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				int count = 0;
				if(leg == null){
					return;
				}
				String path = Driver.dbDirectory + "/" + "reports" + "/";
				// The report is named "<first>_<last>_InfoReport.xls" in the reports directory. An
				// `IOException` while creating the file or setting its permissions is only
				// printed.
				File file = new File(path + leg.getFirstName() + "_" + leg.getLastName() + "_InfoReport.xls");
				try {
					file.createNewFile();
					file = Reports.setFilePermissions(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
				WritableWorkbook workbook = null;
				try {
					workbook = Workbook.createWorkbook(file);
					// One sheet named after the legislator. Column 0 holds every labelled row, and
					// columns 1 to 3 hold the extra fields of rating and contribution rows.
					WritableSheet sheet = workbook.createSheet(leg.getFullName(), 0);
					SheetSettings settings = sheet.getSettings();
					settings.setFitWidth(1);
					settings.setPrintGridLines(true);
					settings.setLeftMargin(0.5);
					settings.setRightMargin(0.5);
					settings.setTopMargin(0.5);
					settings.setBottomMargin(0.5);
					settings.setHeaderMargin(0.1);
					settings.setFooterMargin(0.1);
					int col = 0;
					int row = 0;
					WritableCellFormat cellFormat = new WritableCellFormat();
					cellFormat.setWrap(true);
					cellFormat.setVerticalAlignment(VerticalAlignment.TOP);
					WritableFont linkFont = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD,
							true);
					linkFont.setItalic(false);
					linkFont.setUnderlineStyle(UnderlineStyle.SINGLE);
					linkFont.setColour(Colour.BLUE);
					WritableCellFormat linkFontFormat = new WritableCellFormat(linkFont);
					linkFontFormat.setVerticalAlignment(VerticalAlignment.TOP);
					WritableFont arial12font = new WritableFont(WritableFont.ARIAL, 12);
					WritableCellFormat arial12format = new WritableCellFormat(arial12font);
					cellFormat.setFont(arial12font);
					arial12format.setVerticalAlignment(VerticalAlignment.TOP);
					WritableFont boldFont = new WritableFont(WritableFont.ARIAL, 12);
					boldFont.setBoldStyle(WritableFont.BOLD);
					WritableCellFormat boldCellFormat = new WritableCellFormat(boldFont);
					boldCellFormat.setVerticalAlignment(VerticalAlignment.TOP);
					boldCellFormat.setVerticalAlignment(VerticalAlignment.TOP); 
					CellView dataCellView = new CellView(); 
					dataCellView.setFormat(cellFormat);
					CellView headerCellView = new CellView(); 
					headerCellView.setFormat(boldCellFormat);
					// The view is set to 14080 (55 characters) for column 0, then resized to 6400
					// (25 characters) for columns 1 to 4.
					dataCellView.setSize(14080);
					sheet.setColumnView(col, dataCellView);
					dataCellView.setSize(6400);
					sheet.setColumnView(1, dataCellView);
					sheet.setColumnView(2, dataCellView);
					sheet.setColumnView(3, dataCellView);
					sheet.setColumnView(4, dataCellView);
					CellView billCellView = new CellView(); 
					billCellView.setSize(3840);
					billCellView.setFormat(cellFormat);
					// Row 0 is sized for the photo.
					sheet.setRowView(0, billCellView);
					String text = "";
					try
					{
						System.out.println("photo url:" + leg.getPhotoURL());
						String photoURL = leg.getPhotoURL();
						// Same photo handling as the first report sheet: only URLs longer than two
						// characters, with a cached PNG reused when present.
						if(photoURL != null && photoURL.length() > 2)
						{
							File checkFile = new File(Driver.dbDirectory + "/pics/" + leg.getVoteSmartID() + ".png");
							File imageFile = null;
							File convertedFile = null;
							System.out.println("does image already exist:" + checkFile.getAbsolutePath() + "\t" + checkFile.exists());
							if(!checkFile.exists())
							{
								imageFile = NHOntologyClientInterface.downloadFile(leg.getPhotoURL(), leg.getVoteSmartID() + ".jpeg");
								convertedFile = ont.convertToPNG(imageFile);
							}
							else
							{
								System.out.println(checkFile.getName() + " image already exists");
								convertedFile = checkFile;
							}
							// `row` is 0 here, so the image is anchored at the top-left cell with
							// a span of one by one.
							WritableImage image = new WritableImage(col, row, 1, row + 1, convertedFile);
							try
							{
								System.out.println("image:" + image + "\t" + image.getImageWidth() + "\t" + image.getImageHeight());
								if(image != null)
								{
									image.setWidth(.75);
									System.out.println("Drawing Group:" + image.getDrawingGroup());
									if(image.getDrawingGroup() != null)
									{
										System.out.println("Drawing Group Data:" + image.getDrawingGroup().getData());
										if(image.getDrawingGroup().getData() != null)
										{
											System.out.println("Drawing Group Data Length:" + image.getDrawingGroup().getData().length);
										}
									}
									sheet.addImage(image);
								}
								else
								{
									System.out.println("image issue:" + imageFile.getAbsolutePath() + "\t" + leg.getPhotoURL());
								}
							}
							catch(Exception e)
							{
								System.out.println("image issue:" + imageFile.getAbsolutePath() + "\t" + leg.getPhotoURL());
								e.printStackTrace();
							}
						}
					}
					catch(Exception e)
					{
						System.out.println("issue making image cell");
						e.printStackTrace();
					}
					// Moves down past the photo, so the name lands in row 1.
					row++;
					Label label = new Label(col, row, leg.getFullName());
					sheet.addCell(label);
					row++;
					label = new Label(col, row, "Counties: " + NHOntologyClientInterface.makeListIntoString(leg.getCounties()));
					sheet.addCell(label);
					row++;
					label = new Label(col, row, "Distrct: " + leg.getDistrict());
					sheet.addCell(label);
					row++;
					label = new Label(col, row, "Party: " + leg.getParty());
					sheet.addCell(label);
					row++;
					// Passes false where the other committee lookups pass true.
					ArrayList<Committee> comms = ont.getCommitteesForLegislator(leg, false);
					for(Committee comm:comms){
						// Names are trimmed and joined with newlines, and the last newline is cut:
						// "A\nB\n" becomes "A\nB".
						text += comm.getName().trim() + "\n";
					}
					if(text.contains("\n")){
						text = text.substring(0, text.lastIndexOf("\n"));
					}
					label = new Label(col, row, "Committee(s):\n" + text);
					text = "";						
					sheet.addCell(label);
					row++;
					// `row++` sits inside each guarded call, so fields that are missing leave no
					// empty rows.
					if(leg.getBirthPlace() != null){
						label = new Label(col, row++, "Birth Place: " + leg.getBirthPlace());
						sheet.addCell(label);
					}
					if(leg.getHomeCity() != null){
						label = new Label(col, row++, "Home City: " + leg.getHomeCity());
						sheet.addCell(label);
					}
					if(leg.getBirthday() != null){
						label = new Label(col, row++, "Birthday: " + leg.getBirthday());
						sheet.addCell(label);
					}
					if(leg.getFamily() != null){
						label = new Label(col, row++, "Family: " + leg.getFamily());
						sheet.addCell(label);
					}
					if(leg.getReligion() != null){
						label = new Label(col, row++, "Religion: " + leg.getReligion());
						sheet.addCell(label);
					}
					if(leg.getFirstElected() != null){
						label = new Label(col, row++, "First Elected: " + leg.getFirstElected());
						sheet.addCell(label);
					}
					if(leg.getLastElected() != null){
						label = new Label(col, row++, "Last Elected: " + leg.getLastElected());
						sheet.addCell(label);
					}
					if(leg.getNextElection() != null){
						label = new Label(col, row++, "Next Election: " + leg.getNextElection());
						sheet.addCell(label);
					}
					// strip HTML tags from the bio
					String bio = leg.getBio();
					// Same tag stripping as the on-screen bio: "a<b>c" becomes "ac", and
					// a "<" with no later ">" drops the rest of the text.
					while(bio.indexOf("<") != -1){
						int start = bio.indexOf("<");
						int end = bio.indexOf(">", start);
						if(end == -1){
							end = bio.length() - 1;
						}
						String part1 = bio.substring(0, start);
						String part2 = bio.substring(end + 1, bio.length());
						bio = part1 + part2;
					}
					// The stripped bio is written only when more than two characters remain.
					if(bio != null && bio.length() > 2){
						label = new Label(col, row++, "Bio: " + bio);
						sheet.addCell(label);
					}
					// Each stored note is decrypted into its own row under a label line. All notes
					// are written even when empty.
					label = new Label(col, row++, "Custom Contact Info:\n" + AES.decrypt(leg.getCustomContactInfo()));
					sheet.addCell(label);
					label = new Label(col, row++, "Staff Info:\n" + AES.decrypt(leg.getStaffInfo()));
					sheet.addCell(label);
					label = new Label(col, row++, "Influence Info:\n" + AES.decrypt(leg.getInfluenceInfo()));
					sheet.addCell(label);
					label = new Label(col, row++, "Concerns Info:\n" + AES.decrypt(leg.getConcernInfo()));
					sheet.addCell(label);
					label = new Label(col, row++, "Bias Info:\n" + AES.decrypt(leg.getBiasInfo()));
					sheet.addCell(label);
					label = new Label(col, row++, "Reminder Info:\n" + AES.decrypt(leg.getReminderInfo()));
					sheet.addCell(label);
					label = new Label(col, row++, "Bio Info:\n" + AES.decrypt(leg.getBioInfo()));
					sheet.addCell(label);
					// The lobby-day note is included only when the lobby-day feature flag is on.
					if(Driver.lobbyDayNote)
					{
						label = new Label(col, row++, "Lobby Day Info:\n" + AES.decrypt(leg.getLobbyDayInfo()));
						sheet.addCell(label);
					}
					label = new Label(col, row++, "Scorecard Rating:\n" + leg.getScorecardScore());
					sheet.addCell(label);
					label = new Label(col, row++, "Scorecard Info:\n" + AES.decrypt(leg.getScorecardInfo()));
					sheet.addCell(label);
					// A blank row separates each section from the next.
					row++;
					label = new Label(col, row++, "Contact Info");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					// Skips contact mechanisms equal to one already written, so duplicates across
					// categories appear once.
					ArrayList<ContactMechanism> used = new ArrayList<ContactMechanism>();
					for(ContactMechanism cm:leg.getAllContactInfo())
					{
						if(used.contains(cm))
						{
							continue;
						}
						used.add(cm);
						label = new Label(col, row, cm.getType() + ":\n" + cm.getInfo().trim());
						label.setCellFormat(cellFormat);
						sheet.addCell(label);
						row++;
					}
					row++;
					
					label = new Label(col, row++, "Ratings");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					// One row per rating in four columns: name, year, score, subject. Unlike the
					// screen table, ratings with a null subject are kept.
					for(Rating rating:leg.getRatings()){
						label = new Label(col, row, rating.getName());
						sheet.addCell(label);
						label = new Label(col+1, row, rating.getYear());
						sheet.addCell(label);
						label = new Label(col+2, row, rating.getScore());
						sheet.addCell(label);
						label = new Label(col+3, row, rating.getSubject());
						sheet.addCell(label);
						row++;
					}
					row++;
					
					label = new Label(col, row++, "Endorsements");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					// Endorsement rows use two columns: name and year.
					for(Endorsement endorsement:leg.getEndorsements()){
						label = new Label(col, row, endorsement.getName());
						sheet.addCell(label);
						label = new Label(col+1, row, endorsement.getYear());
						sheet.addCell(label);
						row++;
					}
					row++;
					
					label = new Label(col, row++, "Campaign Contributions");
					label.setCellFormat(boldCellFormat);
					sheet.addCell(label);
					for(CampaignContribution contribution:leg.getContributions()){
						label = new Label(col, row, contribution.getName());
						sheet.addCell(label);
						// Amounts get a "$" prefix. Contributions are written in list order,
						// without the sort the screen table applies.
						label = new Label(col+1, row, "$" +  contribution.getAmount());
						sheet.addCell(label);
						label = new Label(col+2, row, contribution.getCycle());
						sheet.addCell(label);
						row++;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println("writing...");
				// Write and close each have their own try, so a failed write is printed and the
				// close and download are still attempted.
				try {
					workbook.write();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println("wrote");
				try {
					workbook.close();
				} catch (WriteException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println("closed");
				FileDownloadResource dlr = new FileDownloadResource(file, getApplication());
				System.out.println("download:" + file.getAbsolutePath());
				getWindow().open(dlr, "_new");
			}
		});
	}

	/**
	 * Makes `legs` the current list, refills the table with one row per legislator keyed by
	 * legislator ID, adds the same display strings to `legCB`, and shows the count in the caption.
	 * An empty list leaves an empty table captioned "Legislators: 0".
	 */
	private void refreshLegLists(ArrayList<Legislator> legs){
		listedLegs = legs;
		legTable.removeAllItems();
		legTable.setCaption("Legislators: " + legs.size());
		System.out.println("num legs:" + legs.size());
		int index = 0;
		for(Legislator leg:legs){
			System.out.println("leg check:" + leg.getSessions() + "\t" + leg.isActive() + "\t" + Driver.currentSession);
			String name = leg.getFullName();
			// A full name shorter than five characters after trimming is replaced by `getName`:
			// "Al B" (4 characters) falls back, "Ann Lee" (7) is kept.
			if(name.trim().length() < 5)
			{
				name = leg.getName();
			}
			// The display text is the name followed by the abbreviated representation info.
			// `legCB` listeners later cut this text at the first "(" to recover the name.
			legTable.addItem(new Object[]{name + " " + leg.getAbbreviatedRepresentationInfo()}, leg.getLegID());
			legCB.addItem(name + " " + leg.getAbbreviatedRepresentationInfo());
		}
		// Rebuilds the table's cached rows after all items have been replaced.
		legTable.refreshRowCache();	
	}

	/**
	 * Returns one `Role` per committee or subcommittee the legislator belongs to, in the client's
	 * order. An empty membership list gives an empty list. If the last name equals either of two
	 * names written into the code, every role instead gets a fixed leadership title and an empty
	 * type, so that title repeats once per committee.
	 */
	public ArrayList<Role> getCommitteeRoles(Legislator leg){
		ArrayList<Role> roles = new ArrayList<Role>();
		ArrayList<Committee> legComms = ont.getCommitteesAndSubcommitteesForLegislator(leg);
		String text = "";
		Role role = null;
		System.out.println("leg comms:" + legComms);
		for(Committee comm:legComms){
			role = new Role();
			if(leg.getLastName().equals("Miller")){
				text = "Senate President";
				role.setCommittee(text);
				role.setType("");
			}
			else if(leg.getLastName().equals("Busch")){
				text = "Speaker of the House";
				role.setCommittee(text);
				role.setType("");
			}
			else{
				role.setCommittee(comm.getName());
				// Every committee starts as "Member". The chair check below may replace that, and
				// the vice-chair check runs last, so a legislator in both lists ends as
				// "Vice-Chair".
				role.setType("Member");
				// `text` accumulates committee names and tags only for the log lines. The returned
				// roles do not use it.
				text += comm.getName();
				System.out.println("leg text 1:" + text);
				System.out.println(comm.getName() + "\t" + " Chairs: " + comm.getChairs() + "\t" + comm.getViceChairs());
				// Chair names are resolved within the committee's body, and `contains` uses
				// `Legislator` equality to find the current legislator.
				ArrayList<Legislator> chairs = ont.getLegsWithNames(comm.getChairs(), comm.getBody());
				System.out.println("Chair?\t" + leg + "\t" + chairs);
				if(chairs.contains(leg)){
					System.out.println("is chair");
					text += " (Chair)";
					System.out.println("leg text 2:" + text);
					role.setType("Chair");
				}
				ArrayList<Legislator> viceChairs = ont.getLegsWithNames(comm.getViceChairs(), comm.getBody());
				System.out.println("Vice-Chair?\t" + leg + "\t" + chairs);
				if(viceChairs.contains(leg)){
					System.out.println("is vice-chair");
					text += " (Vice-Chair)";
					System.out.println("leg text 3:" + text);
					role.setType("Vice-Chair");
				}
				text += "\n\n";
				System.out.println("leg text 4:" + text);
			}
			roles.add(role);
		}
		return roles;
	}




}
