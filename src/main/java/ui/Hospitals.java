/*
 * Builds a Vaadin panel for keeping a list of hospitals and their state and federal districts in
 * an ontology store, and exports a spreadsheet of hospitals by legislative district. refresh
 * rebuilds the whole panel. It first seeds the store from Hospitals.xls when fewer than five
 * hospitals are stored, then creates a table whose item IDs are Hospital objects, an edit form,
 * and buttons. Selecting a row fills and enables the form. Saving, adding and deleting each change
 * the store through ont first and then call refreshTable to redraw. createReport reads legislators
 * and hospitals for districts 1 to 47 from the store and offers the finished workbook as a
 * download.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jxl.Cell;
import jxl.CellView;
import jxl.HeaderFooter;
import jxl.Sheet;
import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.PageOrientation;
import jxl.format.VerticalAlignment;
import jxl.read.biff.BiffException;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.Committee;
import util.ContactMechanism;
import util.FileDownloadResource;
import util.Hospital;
import util.Legislator;
import util.MailingAddress;

@SuppressWarnings("serial")
public class Hospitals extends SystemPanel {

	/**
	 * Client for the ontology store; every load, edit and report in this panel goes through it.
	 */
	private NHOntologyClientInterface ont;
	/**
	 * Recreated on each refresh; refreshTable and the listeners read it through this field, so
	 * they act on the current table.
	 */
	private Table hospitalsTable;
	/**
	 * Assigned in refresh after the table's selection listener is created; the listener reads the
	 * field only when an event fires, and by then it is set.
	 */
	private Button deleteButton;
	private Button reportButton;
	
	
	/**
	 * Report output location under the database directory; createReport deletes and rewrites this
	 * same file on every run.
	 */
	String path = Driver.dbDirectory+"/reports/";
	File file = new File(path+"HospitalsByLegislativeDistricts.xls");

	/**
	 * Keeps the store client and fills the available space; the components are built later by
	 * refresh.
	 */
	public Hospitals(NHOntologyClientInterface initOnt) {
		ont = initOnt;
		setSizeFull();
	}
	

	/**
	 * Replaces the stored hospitals with the rows of Hospitals.xls in the base directory, reading
	 * only the first sheet. Each row with a non-empty first column becomes one Hospital with one
	 * congressional and one legislative district, and it is added to the store at once, so a
	 * failure partway through keeps the rows read so far. Read and I/O errors are printed and
	 * otherwise ignored.
	 */
	private void importHospitalsDataFile() {
		System.out.println(Driver.baseDirectory.getAbsolutePath());
		File file = new File(Driver.baseDirectory.getAbsoluteFile()+"/Hospitals.xls");
		System.out.println("date file:"+file.exists()+"\t"+file.getAbsolutePath());
		
		ArrayList<Hospital> hospitals = new ArrayList<Hospital>();
		
		Workbook workbook = null;
		try {
			workbook = Workbook.getWorkbook(file);
			// All stored hospitals are removed once the file is open, so a reload replaces the
			// data instead of adding duplicates, and a missing file leaves the stored ones.
			ont.removeAll("Hospital");
		
			Sheet sheet = workbook.getSheet(0);
		
			for (int row = 0;row < sheet.getRows();row++){
				
				// columns: number, name, address, PO box, city, state, zip, congressional district, legislative district
				Cell num = sheet.getCell(0,row);
				Cell name = sheet.getCell(1,row);
				Cell address = sheet.getCell(2,row);
				Cell pobox = sheet.getCell(3,row);
				Cell city = sheet.getCell(4,row);
				Cell state = sheet.getCell(5,row);
				Cell zip = sheet.getCell(6,row);
				Cell congDistrict = sheet.getCell(7,row);
				Cell legDistrict = sheet.getCell(8,row);
			
				
				// Rows whose number column is empty are skipped and create no hospital.
				if (num.getContents() != null && num.getContents().length()  > 0){
					
					Hospital hospital = new Hospital();
						
					hospital.setName(name.getContents());
					
					ArrayList<String> districts = new ArrayList<String>();
					districts.add(congDistrict.getContents());
					hospital.setCongressionalDistricts(districts);
					
					districts = new ArrayList<String>();
					districts.add(legDistrict.getContents());
					hospital.setStateLegislativeDistricts(districts);
					
					// Builds a two-line address: the street plus an optional PO box, then city,
					// state and zip. For example, 12 Main St, PO Box 4 followed by a newline and
					// Dover, NH 03820.
					String addressText = "";
					addressText += address.getContents();
					if (pobox.getContents() != null && pobox.getContents().length() > 0){
						addressText += ", "+pobox.getContents();
					}
					addressText += "\n";
					addressText += city.getContents()+", "+state.getContents()+" "+zip.getContents();
					
					hospital.setAddress(addressText);
					
					System.out.println(hospital);
					
					hospitals.add(hospital);
					ont.addHospital(hospital);
				}
			}
			
		} catch (BiffException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Rebuilds every table row from the store. Hospitals are sorted by their own ordering, and
	 * each row is keyed on its Hospital, so getValue on the table returns the Hospital itself.
	 * District lists become comma-joined text and active legislators become an HTML label.
	 */
	protected void refreshTable() {
		hospitalsTable.removeAllItems();
		ArrayList<Hospital> hospitals = ont.getAllHospitals();
		
		Collections.sort(hospitals);
		
		ont.getLegislatorDistrictOptions();
		
		for (int i = 0; i < hospitals.size(); i++){
			
			Hospital hospital = hospitals.get(i);
			
			ArrayList<String> stateDistricts = hospital.getStateLegislativeDistricts();
			ArrayList<String> federalDistricts = hospital.getCongressionalDistricts();
			
			String stateDistrictsText ="";
			String federalDistrictsText ="";
			
			// This is a string sort, so district 12 comes before 3; [3, 12] becomes the text 12, 3
			// once the trailing comma and space are cut at the last comma.
			Collections.sort(stateDistricts);
			
			for (String district: stateDistricts){
				stateDistrictsText += district + ", ";
			}
			if (stateDistricts.size() > 0){
				stateDistrictsText = stateDistrictsText.substring(0,stateDistrictsText.lastIndexOf(","));
			}
			
			Collections.sort(federalDistricts);
			
			for (String district: federalDistricts){
				federalDistrictsText += district + ", ";
			}
			if (federalDistricts.size() > 0){
				federalDistrictsText = federalDistrictsText.substring(0,federalDistrictsText.lastIndexOf(","));
			}
			
			Label legsLabel = new Label();
			String legsText = "";
			ArrayList<Legislator> legislators = hospital.getLegs();

			Collections.sort(legislators);
			
			// Inactive legislators are left out. Each active one adds a name, the first letter of
			// the party and a <br>, and the last <br> is cut, giving for example A (D)<br>B (R).
			for (Legislator leg : legislators){
				if (!leg.isActive())continue;
				legsText += leg.getOrderedName()+" ("+leg.getParty().charAt(0)+")<br>";
			}
			
			if (legsText.contains("<br>")){
				legsText = legsText.substring(0,legsText.lastIndexOf("<br>"));
			}
			
			// Raw mode makes the browser render the <br> tags as line breaks instead of showing
			// them as text.
			legsLabel.setContentMode(Label.CONTENT_RAW);
			legsLabel.setWidth("100%");
			legsLabel.setValue(legsText);
			legsLabel.setReadOnly(true);
			
			hospitalsTable.addItem(new Object[]{hospital.getName(),stateDistrictsText,federalDistrictsText,legsLabel}, hospital);
			
		}
	
		hospitalsTable.refreshRowCache();
	}



	/**
	 * Rebuilds the whole panel from scratch, so it can be called repeatedly. The import runs only
	 * while fewer than five hospitals are stored, so a nearly empty store is seeded from the
	 * spreadsheet but a store with five or more is left as it is.
	 */
	@Override
	public void refresh() {
		
		if (ont.getAll("Hospital").size() <  5){
			importHospitalsDataFile();
		}
		
		removeAllComponents();
		
		// Four columns; the Legislators column holds Label components so the HTML line breaks
		// render inside the cells.
		hospitalsTable = new Table();
		hospitalsTable.addContainerProperty("Name", String.class, null, "Name", null, Table.ALIGN_LEFT);
		hospitalsTable.addContainerProperty("State Districts", String.class, null, "State Districts", null, Table.ALIGN_LEFT);
		hospitalsTable.addContainerProperty("Federal Districts", String.class, null, "Federal Districts", null, Table.ALIGN_LEFT);
		hospitalsTable.addContainerProperty("Legislators", Label.class, null, "Legislators", null, Table.ALIGN_LEFT);
		
		hospitalsTable.setColumnExpandRatio("Name",0.20f);
		hospitalsTable.setColumnExpandRatio("Legislators",0.30f);
		hospitalsTable.setColumnExpandRatio("Federal Districts",0.22f);
		hospitalsTable.setColumnExpandRatio("State Districts",0.20f);
		
		hospitalsTable.setPageLength(7);
		hospitalsTable.setWidth("100%");
		hospitalsTable.setImmediate(true);
		hospitalsTable.setSelectable(true);

		refreshTable();
		
		final Form hospitalInfoViewer = new Form();
		
		final TextField hospitalName = new TextField("Hospital Name:");
		
		hospitalName.setImmediate(true);
		hospitalName.setWidth("70%");
		hospitalName.setEnabled(false);
		
		// State district choices come from the store, while federal districts are fixed to 1
		// through 8 below.
		ArrayList<String> options = ont.getLegislatorDistrictOptions();
		ArrayList<String> selections = new ArrayList<String>();
		
		final MultiSelectComboBox stateDistrictsCB = new MultiSelectComboBox(options,"Districts",selections);

		stateDistrictsCB.setImmediate(true);
		stateDistrictsCB.setCaption("State Districts:");
		stateDistrictsCB.setWidth("70%");
		stateDistrictsCB.setEnabled(false);
		
		options = new ArrayList<String>();
		
		for (int i = 1; i <= 8; i++){
			options.add(i+"");
		}
		
		selections = new ArrayList<String>();

		final MultiSelectComboBox federalDistrictsCB = new MultiSelectComboBox(options,"Districts",selections);

		federalDistrictsCB.setImmediate(true);
		federalDistrictsCB.setCaption("Federal Districts:");
		federalDistrictsCB.setWidth("70%");
		federalDistrictsCB.setEnabled(false);
		
		final Button saveButton = new Button("Save");
		
		// Item IDs are Hospital objects, so the selection is cast directly. A non-null selection
		// copies the name and districts into the form and enables it; null clears the form and
		// disables it.
		hospitalsTable.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				Object itemID = hospitalsTable.getValue();
				
				
				if (itemID != null){
					Hospital selectedHospital = (Hospital)itemID;
					System.out.println("selected:"+selectedHospital);

					hospitalName.setValue(selectedHospital.getName());
					
					ont.getLegislatorDistrictOptions();
					ArrayList<String> stateSelections = selectedHospital.getStateLegislativeDistricts();
					ArrayList<String> federalSelections = selectedHospital.getCongressionalDistricts();
					
					stateDistrictsCB.setImmediate(true);
					stateDistrictsCB.setSelectedItems(stateSelections);
					stateDistrictsCB.setData(selectedHospital);

					federalDistrictsCB.setImmediate(true);
					federalDistrictsCB.setSelectedItems(federalSelections);
					federalDistrictsCB.setData(selectedHospital);

					
					deleteButton.setEnabled(true);
					hospitalInfoViewer.setEnabled(true);
					hospitalName.setEnabled(true);
					stateDistrictsCB.setEnabled(true);
					federalDistrictsCB.setEnabled(true);
					saveButton.setEnabled(true);

				}else{
					deleteButton.setEnabled(false);
					hospitalName.setValue("");
					stateDistrictsCB.setSelectedItems(new ArrayList<String>());
					federalDistrictsCB.setSelectedItems(new ArrayList<String>());
					hospitalName.setEnabled(false);
					stateDistrictsCB.setEnabled(false);
					federalDistrictsCB.setEnabled(false);
					saveButton.setEnabled(false);
					
				}
				
			}
		});
		
		hospitalInfoViewer.addField("Name", hospitalName);
		hospitalInfoViewer.addField("State Districts", stateDistrictsCB);
		hospitalInfoViewer.addField("Federal Districts", federalDistrictsCB);
		hospitalInfoViewer.addField("Save", saveButton);
		saveButton.setEnabled(false);
		
		// Writes the form back to the selected hospital's resource. The name is set first. Then
		// each district property is removed completely and added again once per selection, so
		// deselected districts disappear and an empty selection leaves none.
		saveButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				Object selectedItemID =  hospitalsTable.getValue();
				
				if (selectedItemID != null){

					Hospital selectedHospital = (Hospital)selectedItemID;
					
					System.out.println("saving:"+selectedHospital);
					
					String newNameText = hospitalName.getValue().toString();
					
					ArrayList<String> stateDistricts = stateDistrictsCB.getSelectedItems();		
					ArrayList<String> federalDistricts = federalDistrictsCB.getSelectedItems();
					
					System.out.println("set hospital name:"+newNameText+"\t"+selectedHospital.getHospitalResource());
					ont.setDataPropertyValue(selectedHospital.getHospitalResource(), "hasHospitalName", newNameText);
					
					ont.removePropertyFromResource(selectedHospital.getHospitalResource(), "hasLegislativeDistrict");
					System.out.println("district selections:"+stateDistricts);

					for (String districtSelection: stateDistricts){
						ont.addPropertyToResource(selectedHospital.getHospitalResource(), "hasLegislativeDistrict", districtSelection);
					}
					
					ont.removePropertyFromResource(selectedHospital.getHospitalResource(), "hasCongressionalDistrict");
					System.out.println("district selections:"+federalDistricts);

					for (String districtSelection: federalDistricts){
						ont.addPropertyToResource(selectedHospital.getHospitalResource(), "hasCongressionalDistrict", districtSelection);
					}

					
					// refreshTable replaces every item, so the selection is set again using the
					// hospital read back from the store for the same resource.
					refreshTable();
					
					
					hospitalsTable.setValue(ont.getHospital(selectedHospital.getHospitalResource()));

				}
			}
		});

		
		// Creates a placeholder hospital named with the lowest free number; if New Hospital 1 and
		// 2 exist, the loop stops at 3. The name starts with a space, as written in newID.
		Button addButton = new Button("Add Hospital");
		addButton.setImmediate(true);
		addButton.setWidth("40%");
		addButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				String newID = " New Hospital";
				
				int count = 1;
				
				while (ont.hasHospital(newID+" "+count)){
					count++;
				}
		
				Hospital newHospital = new Hospital();
			
				newHospital.setName(newID+" "+count);
				
				// The resource returned by the store is kept on the object so that later saves
				// address the same node.
				Resource optionResource = ont.addHospital(newHospital);
				newHospital.setHospitalResource(optionResource);
				
				refreshTable();
				hospitalsTable.select(newHospital);
			}
		});
		
		deleteButton = new Button("Delete Hospital");
		deleteButton.setImmediate(true);
		deleteButton.setWidth("40%");
		deleteButton.setEnabled(false);
		// Removes the selected hospital from the store, redraws the table and blanks the form;
		// with nothing selected it only redraws.
		deleteButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				Object selectedItemID =  hospitalsTable.getValue();
				
				if (selectedItemID != null){
					Hospital option = (Hospital)selectedItemID;
					ont.removeHospital(option);
					System.out.println("remove:"+option);

					refreshTable();
					//set fields to blank and disable them
					hospitalName.setValue("");
					stateDistrictsCB.setSelectedItems(new ArrayList<String>());
					federalDistrictsCB.setSelectedItems(new ArrayList<String>());
					hospitalInfoViewer.setEnabled(false);
				}
				
				refreshTable();
			}
		});
		
		
		reportButton = new Button("Hospital Report");
		reportButton.setImmediate(true);
		reportButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				createReport();
				
			}
		});
		
		// Re-imports the spreadsheet no matter how many hospitals are stored, so all stored
		// hospitals are replaced once the file opens.
		Button importButton = new Button("Reload Hospital Data");
		importButton.setImmediate(true);
		importButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				
				importHospitalsDataFile();
				refreshTable();
				
			}
		});
	
		// Top row holds the add button, the import button and the report button; the first column
		// takes 30% of the spare width.
		GridLayout topLayout = new GridLayout(3,1);
		
		topLayout.setWidth("100%");
		topLayout.setSpacing(true);
		topLayout.setColumnExpandRatio(0, 0.30f);
		
		topLayout.addComponent(addButton,0,0);
		
		// Only the user named admin gets the import button; other users see an empty middle cell.
		if (Driver.getInstance().getCurrentUser().getUsername().equals("admin")){
			topLayout.addComponent(importButton,1,0);
		}
		
		topLayout.addComponent(reportButton,2,0);
		
		GridLayout hospitalListLayout = new GridLayout(1,3);
		
		hospitalListLayout.addComponent(topLayout,0,0);
		hospitalListLayout.addComponent(hospitalsTable,0,1);
		hospitalListLayout.addComponent(deleteButton,0,2);

		hospitalListLayout.setSizeFull();
		hospitalInfoViewer.setSizeFull();
		
		// Puts the table column on the left and the form on the right, with expand ratios of 55
		// and 35.
		GridLayout layout = new GridLayout(2,1);
		layout.setSpacing(true);
		layout.addComponent(hospitalListLayout,0,0);
		layout.addComponent(hospitalInfoViewer,1,0);
		layout.setSizeFull();
		layout.setColumnExpandRatio(0, 0.55f);
		layout.setColumnExpandRatio(1, 0.35f);
		
		layout.setComponentAlignment(hospitalInfoViewer, Alignment.TOP_LEFT);
		
		this.setSizeFull();
		this.addComponent(layout);
	
	}
	
	/**
	 * Writes a one-sheet workbook with one block of rows per district from 1 to 47. Its columns
	 * hold the district, legislator name, address, phone, committees and hospitals, and the file
	 * is then offered as a download. Any exception is printed, and in that case no download is
	 * opened.
	 */
	private void createReport(){
		ont.getAllHospitals();
		
		try{
			file.delete();
			
			WritableWorkbook workbook = Workbook.createWorkbook(file);
			int row = 0;
			WritableSheet sheet = workbook.createSheet("Hospitals By District", 0);
			
			// Sets the print layout: landscape, one page wide, gridlines shown, half-inch margins.
			SheetSettings settings = sheet.getSettings();
			settings.setFitWidth(1);
			settings.setOrientation(PageOrientation.LANDSCAPE);
			settings.setPrintGridLines(true);
			
			settings.setLeftMargin(0.5);
			settings.setRightMargin(0.5);
			settings.setTopMargin(0.5);
			settings.setBottomMargin(0.5);
			
			settings.setHeaderMargin(0.1);
			settings.setFooterMargin(0.1);
			
			// The page header carries the title on the left and centre and the creation time on
			// the right; the footer marks the sheet confidential.
			HeaderFooter header = new HeaderFooter();
			header.getLeft().append("Lakeview Care Council");
			header.getCentre().append("LCC Member Hospitals by Legislative Districts");
			header.getRight().append(NHOntologyClientInterface.makeDateTimeText(new Date()));
			
			settings.setHeader(header);
			
			HeaderFooter footer = new HeaderFooter();
			footer.getLeft().append("***CONFIDENTIAL***");
			
			settings.setFooter(footer);
			
			// Plain cells wrap their text at top alignment in Arial 12; header cells use bold
			// Arial 12.
			WritableCellFormat cellFormat = new WritableCellFormat();
			cellFormat.setWrap(true);
			cellFormat.setVerticalAlignment(VerticalAlignment.TOP);
			WritableFont  arial12font = new WritableFont (WritableFont.ARIAL, 12);
			new WritableCellFormat (arial12font);
			cellFormat.setFont(arial12font);
			
			WritableCellFormat format;
			WritableFont newFont = new WritableFont(WritableFont.ARIAL, 12);
			newFont.setBoldStyle(WritableFont.BOLD);
			format =  new WritableCellFormat(newFont);
			format.setVerticalAlignment(VerticalAlignment.TOP);
			
			CellView dataCellView = new CellView();
			dataCellView.setFormat(cellFormat);
			
			CellView view = new CellView();
			view.setFormat(format);
		
			jxl.write.Label label;
			
			label = new jxl.write.Label(0,0,"District");
			label.setCellFormat(format);
			sheet.addCell(label);
			
			// Column widths are in 1/256 of a character. 2560 gives 10 characters for District,
			// 20480 gives 80 for Name, 10240 gives 40 each for Address, Phone and Committees, and
			// 6400 gives 25 for Hospitals.
			CellView billCellView = new CellView();
			billCellView.setSize(2560);
			billCellView.setFormat(cellFormat);
			sheet.setColumnView(0, billCellView);
			
			label = new jxl.write.Label(1,0,"Name");
			label.setCellFormat(format);
			sheet.addCell(label);
			
			CellView titleCellView = new CellView();
			titleCellView.setSize(20480);
			titleCellView.setFormat(cellFormat);
			sheet.setColumnView(1, titleCellView);
			
			label = new jxl.write.Label(2,0,"Address");
			label.setCellFormat(format);
			sheet.addCell(label);
			
			CellView statusCellView = new CellView();
			statusCellView.setSize(10240);
			statusCellView.setFormat(cellFormat);
			sheet.setColumnView(2, statusCellView);
			
			label = new jxl.write.Label(3,0,"Phone");
			label.setCellFormat(format);
			sheet.addCell(label);
			
			CellView hearingCellView = new CellView();
			hearingCellView.setSize(10240);
			hearingCellView.setFormat(cellFormat);
			sheet.setColumnView(3, hearingCellView);

			label = new jxl.write.Label(4,0,"Committees");
			label.setCellFormat(format);
			sheet.addCell(label);

			sheet.setColumnView(4, hearingCellView);
			
			label = new jxl.write.Label(5,0,"Hospitals");
			label.setCellFormat(format);
			sheet.addCell(label);
			
			CellView positionCellView = new CellView();
			positionCellView.setSize(6400);
			positionCellView.setFormat(cellFormat);
			sheet.setColumnView(5, positionCellView);

			// Row heights are in twentieths of a point, so the header row is 15 points and the
			// data rows set later with 1000 are 50 points.
			view = new CellView();
			view.setSize(300);
			view.setFormat(format);
			sheet.setRowView(0, view);
			
			row++;
			
			CellView rowCellView = new CellView();
			rowCellView.setSize(1000);
			rowCellView.setFormat(cellFormat);
			
			// Districts 1 to 47 are always written, in order. Each district takes one sheet row
			// per legislator returned for it, inactive ones included, and at least one row. The active legislators are
			// packed into the first of those rows by count.
			for (int district = 1; district <= 47; district++){
				ArrayList<Legislator> districtLegs = ont.getLegsByDistrict(""+district);
				ArrayList<Hospital> districtHospitals = ont.getHospitalsByDisrict(""+district);
				
				int rowsNeeded = Math.max(1, districtLegs.size());
				
				int count = 0;
				String text = ""+district;
				
				// The district number spans all the rows of its block; at row 5 with three
				// legislators, rows 5 to 7 are merged in column 0.
				label = new jxl.write.Label(0,row,text);
				sheet.addCell(label);
				sheet.mergeCells(0, row, 0, row+rowsNeeded-1);
				
				for (Legislator leg: districtLegs){
					if (!leg.isActive())continue;
					
					text = leg.getNameWithMiddleAndSuffix()+" ("+leg.getParty().charAt(0)+")";
					
					// count advances only for active legislators, so their names fill the top rows
					// of the block in list order. Rows left over for inactive legislators stay
					// empty in this column.
					label = new jxl.write.Label(1,row+count,text);
					sheet.addCell(label);
					
					count++;
				}
				
				text = "";
				count = 0;
				//address
				for (Legislator leg: districtLegs){
					if (!leg.isActive())continue;
					
					// Only the first mailing address is used, with newlines flattened to spaces.
					// count advances even when there is no address, so each address stays on its
					// legislator's row.
					MailingAddress address = leg.getMailingAddresses().isEmpty() ? null : leg.getMailingAddresses().get(0);

					if (address != null){
						text = address.getRaw().replaceAll("\n"," ");
						
						label = new jxl.write.Label(2,row+count,text);
						sheet.addCell(label);
					}
					count++;
				}
				
				text = "";
				count = 0;
				ContactMechanism phone = null;
				String phoneText = "";
				
				//phone
				for (Legislator leg: districtLegs){
					if (!leg.isActive())continue;
					
					boolean gotAnnap = false;
					boolean gotDistrict = false;
					
					ArrayList<String> items = new ArrayList<String>();
					
					ArrayList<ContactMechanism> phones = leg.getPhones();
					System.out.println(leg.getLegID()+"\t"+leg.getPhones());
					
					// Keeps at most one Annapolis number and one District number, the first of
					// each type in list order. A legislator with neither still gets a cell, built
					// from an empty list.
					for (ContactMechanism item : phones){
						System.out.println(item);
						if (item.getType().equals("Annapolis Phone") && !gotAnnap){
							items.add(item.getInfo()+"("+"Annapolis"+")");
							gotAnnap = true;
						}
						
						if (item.getType().equals("District Phone") && !gotDistrict){
							items.add(item.getInfo()+"("+"District"+")");
							gotDistrict = true;
						}
					}
					
					label = new jxl.write.Label(3,row+count,ont.makeListIntoMultiLineText(items));
					sheet.addCell(label);
					count++;
				}
				

				text = "";
				count = 0;
				
				ArrayList<Committee> comms = new ArrayList<Committee>();

				//committees
				for (Legislator leg: districtLegs){
					if (!leg.isActive())continue;
					
					// Committees are joined with semicolons, leaving out names that contain
					// Executive Nominations, Reapportionment or Rules. The last semicolon and what
					// follows it are cut, so Health; Finance; becomes Health; Finance. text is
					// reset for each legislator, so each row lists only that legislator's
					// committees.
					comms = ont.getCommitteesForLegislator(leg,true);
					for (Committee comm: comms){
						if (!comm.getName().contains("Executive Nominations") 
								&& !comm.getName().contains("Reapportionment") 
								&& !comm.getName().contains("Rules")){
							text += comm.getName()+"; ";
						}
					}
					
					if (text.contains(";")){
						text = text.substring(0,text.lastIndexOf(";"));
					}
					
					label = new jxl.write.Label(4,row+count,text);
					sheet.addCell(label);

					text = "";
					count++;
				}
				
				text = "";
				count = 0;
				
				// Hospital names are separated by a blank line. Dropping the final character
				// leaves one newline at the end, so A and B give A, a blank line, B and a newline.
				// The cell is merged across the block like the district cell.
				for (Hospital hospital: districtHospitals){
					text += hospital.getName()+"\n\n";
			
				}
				
				if (text.length() > 0){
					text = text.substring(0,text.length()-1);
				}
				
				label = new jxl.write.Label(5,row,text);
				sheet.addCell(label);
				sheet.mergeCells(5, row, 5, row+rowsNeeded-1);
				
				// Sets the 50-point height on every row of the block and on the next row index as
				// well; the next block sets its own first row again.
				for (int i = row; i <= row+rowsNeeded; i++){
					sheet.setRowView(i, rowCellView);
				}
												
				// The next district's block starts right below this one.
				row = row+rowsNeeded;
			}
			
			System.out.println("writing...");
			workbook.write();
			workbook.close();
			
			System.out.println("done writing:"+file.getAbsolutePath());
			
			// The closed file is opened in the panel's window as a download resource.
			FileDownloadResource dlr = new FileDownloadResource(file, this.getApplication());
			this.getWindow().open(dlr);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		
	}


}
