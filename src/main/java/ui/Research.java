/*
 * Builds a two-column research screen: on the left, a bill list with a filter box and a
 * bill-number lookup; on the right, the selected bill's PDF link, an editable table of research
 * points and a table of uploaded files. refresh rebuilds every component and fills the bill list
 * through refreshBillsTable. Selecting a bill stores it in the bill field, then calls
 * refreshFPNLink, refreshPointsTable and refreshFilesTable. Each edit writes to the ontology
 * through ont, with point text, source, reaction and file notes encrypted by AES, and records the
 * edit with ont.addValueChange.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.BaseTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.AES;
import util.Account;
import util.Bill;
import util.BillDocument;
import util.Document;
import util.FileDownloadResource;
import util.ResearchPoint;
import util.UploadReceiverForBillFile;

/**
 * A SystemPanel subclass; refresh overrides the parent, and updateCurrentPanelMap, makeReadOnly
 * and shouldLock are inherited because this class does not declare them.
 */
public class Research extends SystemPanel
{
	/**
	 * Ontology client that serves every read, every write and every change-log entry on this
	 * screen.
	 */
	private NHOntologyClientInterface ont;
	/**
	 * Final, so the same table survives every refresh; that is why refresh detaches the old
	 * selection listener before adding a new one.
	 */
	private final Table billsTable = new Table();
	/**
	 * Replaced by a new captioned table on each refresh; the points loader always fills whichever
	 * instance is current.
	 */
	private Table pointsTable = new Table();
	/**
	 * Also replaced on each refresh, in the same way as pointsTable.
	 */
	private Table filesTable = new Table();
	/**
	 * Enabled only when the selected bill has a document whose URL contains ".pdf".
	 */
	private Link fpnLink = new Link();
	
	/**
	 * The currently selected bill, set and cleared by the selection listener; the add-point,
	 * upload and note handlers read it when their event fires.
	 */
	private Bill bill = null;
	/**
	 * Kept so that the next refresh can remove it from billsTable.
	 */
	private Property.ValueChangeListener billsListener = null;
	
	public Research(NHOntologyClientInterface initOnt)
	{
		super();
		ont = initOnt;
		
	}
	
	/**
	 * Sorts the list in place using Bill's own ordering, then clears the table and adds one row
	 * per bill. The Bill object is the item id, so reading the selection returns the Bill itself.
	 * A priority bill gets a "* " prefix, and a crossfiled number is appended in parentheses only
	 * when it is longer than three characters, e.g. priority "HB 12" crossfiled with "SB 450"
	 * shows as "* HB 12 (SB 450)".
	 */
	protected void refreshBillsTable(ArrayList<Bill> bills)
	{
		Collections.sort(bills);
		billsTable.removeAllItems();
		int index=0;
		for (Bill bill : bills)
		{
			String billNumField = bill.getBillNum();
			if(bill.isPriority())
			{
				billNumField = "* " + billNumField;
			}
			if(bill.getCrossfiledBillNum()!=null && bill.getCrossfiledBillNum().length()>3)
			{
				billNumField = billNumField + " ("+bill.getCrossfiledBillNum() + ")";
			}
			
			billsTable.addItem(new Object[] { billNumField,  
					bill.getTitle()
					
			}, bill );
		}
		// Shows two more rows than there are bills, capped at 10: 3 bills give 5 rows, 40 bills
		// give 10.
		billsTable.setPageLength(Math.min(bills.size()+2, 10));
		// Integer division: 40 bills over 10 rows gives 4, and 3 bills over 5 rows gives 0. The
		// page length is at least 2, so an empty list cannot divide by zero.
		billsTable.setCacheRate(bills.size()/billsTable.getPageLength());
		billsTable.refreshRowCache();
	}
	
	/**
	 * Reloads the current user's points for the bill and builds a row of editable widgets for each
	 * one. Stored text is decrypted for display and encrypted again on write. Each listener first
	 * writes the new value, then logs the change with the point's previous stored value as the old
	 * value, then updates the in-memory point so that the next edit logs the right old value.
	 */
	protected void refreshPointsTable(final Bill bill)
	{
		pointsTable.removeAllItems();
		ArrayList<ResearchPoint> points = ont.getResearchPoints(Driver.getInstance().getCurrentUser(), bill);
		int index=0;
		for (final ResearchPoint point : points)
		{
			// This area's data holds the row's point. The source, reaction, quality, position and
			// followup handlers read the point from here and store it back here, so this is the
			// row's shared copy.
			final SortableTextArea pointTA = new SortableTextArea();
			pointTA.setValue(AES.decrypt(point.getPoint()));
			pointTA.setWidth("100%");
			pointTA.setData(point);
			// Immediate mode sends each edit to the server at once, so the listener fires without
			// a separate submit.
			pointTA.setImmediate(true);
			pointTA.addListener(new Property.ValueChangeListener()
			{
				public void valueChange(Property.ValueChangeEvent event) 
				{
					ResearchPoint point = (ResearchPoint)pointTA.getData();
					ont.setDataPropertyValue(point.getPointResource(), "hasPointText", AES.encrypt(pointTA.getValue().toString()));
					// point.getPoint() still returns the earlier ciphertext here because setPoint
					// runs only after this call. Reversing the two steps would log the new text as
					// both the old and the new value.
					ont.addValueChange(point.getPointResource(), "hasPointText", true, 
							point.getPoint(), 
							AES.encrypt(pointTA.getValue().toString()), Driver.getInstance().getCurrentUser(), "Set Point to '" + pointTA.getValue().toString() + "' for " + bill.getBillNum(), false, false);
					point.setPoint(AES.encrypt(pointTA.getValue().toString()));
					pointTA.setData(point);
				}
			});
			// Reads and updates the point kept in pointTA's data rather than its own copy, so all
			// widgets in the row share one point.
			final SortableTextArea sourceTA  = new SortableTextArea();
			sourceTA.setValue(AES.decrypt(point.getSource()));
			sourceTA.setWidth("100%");
			sourceTA.setData(point);
			sourceTA.setImmediate(true);
			sourceTA.addListener(new Property.ValueChangeListener()
			{
				public void valueChange(Property.ValueChangeEvent event) 
				{
					ResearchPoint point = (ResearchPoint)pointTA.getData();
					ont.setDataPropertyValue(point.getPointResource(), "hasPointSource", AES.encrypt(sourceTA.getValue().toString()));
					ont.addValueChange(point.getPointResource(), "hasPointSource", true, 
							point.getSource(), 
							AES.encrypt(sourceTA.getValue().toString()), Driver.getInstance().getCurrentUser(), "Set Source for " + bill.getBillNum() + "Point '" + AES.decrypt(point.getPoint()) + "' to '" + sourceTA.getValue().toString(), false, false);
					point.setSource(AES.encrypt(sourceTA.getValue().toString()));
					pointTA.setData(point);
				}
			});
			final SortableTextArea reactionTA  = new SortableTextArea();
			reactionTA.setValue(AES.decrypt(point.getReaction()));
			reactionTA.setWidth("100%");
			reactionTA.setData(point);
			reactionTA.setImmediate(true);
			reactionTA.addListener(new Property.ValueChangeListener()
			{
				public void valueChange(Property.ValueChangeEvent event) 
				{
					ResearchPoint point = (ResearchPoint)pointTA.getData();
					ont.setDataPropertyValue(point.getPointResource(), "hasPointReaction", AES.encrypt(reactionTA.getValue().toString()));
					ont.addValueChange(point.getPointResource(), "hasPointReaction", true, 
							point.getReaction(), 
							AES.encrypt(reactionTA.getValue().toString()), Driver.getInstance().getCurrentUser(), "Set Reaction for " + bill.getBillNum() + " Point '" + AES.decrypt(point.getPoint())  + "' to '" + reactionTA.getValue().toString(), false, false);
					point.setReaction(AES.encrypt(reactionTA.getValue().toString()));
					pointTA.setData(point);
				}
			});
			// Tags are shown sorted and joined by commas: tags ["b", "a"] become "a, b, ", then
			// "a, b," after trim, then "a, b".
			final SortableTextArea tagsTA  = new SortableTextArea();
			ArrayList<String> tags = point.getTags();
			Collections.sort(tags);
			String tagText = "";
			for(String tag : tags)
			{
				tagText += tag+", ";
			}
			// drop the trailing comma
			tagText = tagText.trim();
			// Without this guard, an empty string would pass -1 to substring and throw.
			if(tagText.length()>0)
			{
				tagText = tagText.substring(0, tagText.length()-1);
			}
			tagsTA.setValue(tagText);
			tagsTA.setWidth("100%");
			tagsTA.setData(point);
			tagsTA.addListener(new Property.ValueChangeListener()
			{
				public void valueChange(Property.ValueChangeEvent event) 
				{
					ResearchPoint point = (ResearchPoint)tagsTA.getData();
					// Replaces the whole tag set: every existing tag is removed, then each
					// comma-separated piece is added after trimming. "x, y" becomes "x" and "y",
					// and empty text adds one empty tag because split returns a single empty
					// piece.
					ont.removePropertyFromResource(point.getPointResource(), "hasPointTag");
					String tagText = tagsTA.getValue().toString();
					String[] tags = tagText.split("[,]") ;
					for(String tag : tags)
					{
						ont.addPropertyToResource(point.getPointResource(), "hasPointTag", tag.trim());
					}
				}
			});
			final SortableComboBox qualityCB = new SortableComboBox();
			qualityCB.addItem("High");
			qualityCB.addItem("Med");
			qualityCB.addItem("Low");
			qualityCB.setValue(point.getQuality());
			qualityCB.setData(point);
			qualityCB.setWidth("100%");
			qualityCB.setImmediate(true);
			qualityCB.addListener(new Property.ValueChangeListener()
			{
				public void valueChange(Property.ValueChangeEvent event) 
				{
					ResearchPoint point = (ResearchPoint)pointTA.getData();
					// A cleared selection is stored as a single space, the same placeholder the
					// add button gives new points.
					String quality = qualityCB.getValue()==null ? " " : qualityCB.getValue().toString();
					ont.setDataPropertyValue(point.getPointResource(), "hasPointQuality", quality);
					ont.addValueChange(point.getPointResource(), "hasPointQuality", false, 
							point.getQuality(), 
							quality, Driver.getInstance().getCurrentUser(), "Set Quality for " + bill.getBillNum() 
							+ " Point '" + AES.decrypt(point.getPoint()) 
							+ "' to '" 
							+ quality, false, false);
					point.setQuality(quality);
					pointTA.setData(point);
				}
			});
			final SortableComboBox positionCB = new SortableComboBox();
			positionCB.addItem("Pro");
			positionCB.addItem("Con");
			positionCB.addItem("Neutral");
			positionCB.setValue(point.getPosition());
			positionCB.setData(point);
			positionCB.setWidth("100%");
			positionCB.setImmediate(true);
			positionCB.addListener(new Property.ValueChangeListener()
			{
				public void valueChange(Property.ValueChangeEvent event) 
				{
					ResearchPoint point = (ResearchPoint)pointTA.getData();
					// Same null-to-space rule as quality, so a cleared position matches a newly
					// created point's value.
					String position = positionCB.getValue()==null ? " " : positionCB.getValue().toString();
					ont.setDataPropertyValue(point.getPointResource(), "hasPointPosition", position);
					ont.addValueChange(point.getPointResource(), "hasPointPosition", false, 
							point.getPosition(), 
							position, Driver.getInstance().getCurrentUser(), "Set Position for " 
							+ bill.getBillNum() 
							+ " Point '" 
							+ AES.decrypt(point.getPoint()) 
							+ "' to '" 
							+ position, false, false);
					point.setPosition(position);
					pointTA.setData(point);
				}
			});
			
			final SortableCheckBox cb = new SortableCheckBox();
			cb.setData(point);
			cb.setValue(point.needsFollowup());
			cb.setImmediate(true);
			// Writes "true" or "false" and logs the change. Ticking creates a Task resource with
			// placeholder values, links it to the user's group and to the bill, points it at this
			// point and assigns it to the current user. Unticking removes the point's task through
			// removeTaskForPoint.
			cb.addListener(new Button.ClickListener()
			{
				public void buttonClick(Button.ClickEvent event) 
				{
					ResearchPoint point = (ResearchPoint)cb.getData();
					ont.setDataPropertyValue(point.getPointResource(), "needsFollowup", cb.booleanValue()+"");
					ont.addValueChange(point.getPointResource(), "needsFollowup", false, 
							!cb.booleanValue()+"", cb.booleanValue()+"", 
							Driver.getInstance().getCurrentUser(), "Set Followup for Point '" 
							+ AES.decrypt(point.getPoint())
							+ "' to " 
							+ cb.booleanValue(), false, false);
					if(cb.booleanValue())
					{
						HashMap<String, String> map = new HashMap<String, String>();
						// The task description uses the decrypted text currently displayed in the
						// point area, prefixed with "Followup: ".
						map.put("hasTaskDescription", "Followup: "+pointTA.getValue());
						map.put("hasTaskPriority", "None");
						map.put("hasTaskDueDate", "None");
						map.put("hasTaskCompletionDate", "None");
						map.put("hasTaskAssignment", "None");
						map.put("isTaskCompleted", "false");
						map.put("hasTaskNote", "");
						Resource taskResource = ont.createResourceAndPopulateWithMap("Task", map);
						ont.addObjectPropertyToResource(Driver.getInstance().getCurrentUser().getGroupResource(), "hasTask", taskResource);
						ont.addObjectPropertyToResource(bill.getBillResource(), "hasTask", taskResource);
						ont.addObjectPropertyToResource(taskResource, "isTaskForPoint", point.getPointResource());
						ont.addObjectPropertyToResource(taskResource, "hasTaskAssignment", Driver.getInstance().getCurrentUser().getAccountResource());
						ont.addValueChange(bill.getBillResource(), "hasTask", false, "", "", 
								Driver.getInstance().getCurrentUser(), "Add Followup Task for Point '" 
										+ AES.decrypt(point.getPoint())
										+ "' for " 
										+ bill.getBillNum(), true, false);
					}
					else
					{
						ont.removeTaskForPoint(point);
						ont.addValueChange(bill.getBillResource(), "hasTask", false, "", "", 
								Driver.getInstance().getCurrentUser(), "Remove Followup Task for Point '" 
										+ AES.decrypt(point.getPoint())
										+ "' from " 
										+ bill.getBillNum(), false, true);
							
					}
					point.setNeedsFollowup(cb.booleanValue());
					pointTA.setData(point);
				}
			});
			// The point is the row's item id, so pointsTable.getValue() returns a ResearchPoint
			// for the delete handler. The cells follow the column order declared in refresh.
			pointsTable.addItem(new Object[] { pointTA,
					sourceTA,
					qualityCB,
					positionCB,
					reactionTA,
					cb,
					
					
			}, point );
		}
		// Shows one more row than there are points, capped at 10: 4 points give 5 rows.
		pointsTable.setPageLength(Math.min(points.size()+1, 10));
		pointsTable.refreshRowCache();
	}
	
	@Override
	public void refresh()
	{
		updateCurrentPanelMap();
		this.removeAllComponents();
		final Account user = Driver.getInstance().getCurrentUser();
		ont.getClients(user);
		final TextField findBillTF = new TextField("Select Bill:");
		findBillTF.setImmediate(true);
		// Builds a lookup key from the driver's current session and state and the typed number
		// with padding removed. It fetches that bill, selects it and scrolls the list so the bill
		// sits near the top.
		findBillTF.addListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event) 
			{
				if(findBillTF.getValue()!=null)
				{
					String billNum = findBillTF.getValue().toString();
					Bill findBill = new Bill();
					findBill.setSession(Driver.currentSession);
					findBill.setState(Driver.currentState);
					findBill.setBillNum(Bill.removePadding(billNum));
					System.out.println("find bill:"+findBill.getBillNum());
					Bill bill = ont.getBill(findBill.getState(), findBill.getBillNum(), findBill.getSession());
					billsTable.select(bill);
					ArrayList<Bill> tableBills = new ArrayList<Bill>();
					for(Object item : billsTable.getItemIds())
					{
						tableBills.add((Bill)item);
					}
					// For a match at index 10, the list starts at row 8, so two rows show above
					// it; indexes 0 to 3 are used unchanged.
					int index = tableBills.indexOf(bill);
					if(index>3)
					{
						index=index-2;
					}
					billsTable.setCurrentPageFirstItemIndex(index);
					// Setting the value selects the bill, which fires the selection listener and
					// loads the bill's link, points and files.
					billsTable.setValue(bill);
				}
			}
		});
		
		billsTable.addContainerProperty("Bill #", String.class, null, "Bill #", null, Table.ALIGN_LEFT);
		billsTable.addContainerProperty("Title", String.class, null, "Title", null, Table.ALIGN_LEFT);
		billsTable.setColumnExpandRatio("Bill #", 0.2f);
		billsTable.setColumnExpandRatio("Title", 0.7f);	
		billsTable.setWidth("100%");
		billsTable.setImmediate(true);
		billsTable.setSelectable(true);
		// Starts with every bill for the account; the filter listener later replaces the list with
		// the filtered results.
		refreshBillsTable(ont.getBillsForAccount(Driver.getInstance().getCurrentUser()));
		
		VerticalLayout researchLayout = new VerticalLayout();
		researchLayout.setSpacing(true);
		final Button addButton = new Button("Add Point");
		final Button deleteButton = new Button("Delete Point");
		// Creates a ResearchPoint whose quality, position and tag are " " placeholders. Its text,
		// reaction and source are encrypted empty strings when Driver.initEmptyValues is set, or
		// default captions otherwise. The point is linked to the group and the bill, the addition
		// is logged, and the table is reloaded. The button is enabled only while a bill is
		// selected, because this handler dereferences bill.
		addButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event) 
			{
				HashMap<String, String> map = new HashMap<String,String>();
				map.put("hasPointQuality", " ");
				map.put("hasPointPosition", " ");
				map.put("hasPointTag", " ");
				Resource pointResource = ont.createResourceAndPopulateWithMap("ResearchPoint", map);
				if(Driver.initEmptyValues)
				{
					ont.setDataPropertyValue(pointResource, "hasPointText",  AES.encrypt(""));
					ont.setDataPropertyValue(pointResource, "hasPointReaction", AES.encrypt(""));
					ont.setDataPropertyValue(pointResource, "hasPointSource", AES.encrypt(""));
				}
				else
				{
					ont.setDataPropertyValue(pointResource, "hasPointText", AES.encrypt("New Point"));
					ont.setDataPropertyValue(pointResource, "hasPointReaction", AES.encrypt("New Reaction"));
					ont.setDataPropertyValue(pointResource, "hasPointSource", AES.encrypt("New Source"));
				}
				ont.addObjectPropertyToResource(user.getGroupResource(), "hasResearchPoint", pointResource);
				ont.addObjectPropertyToResource(bill.getBillResource(), "hasResearchPoint", pointResource);
				ont.addValueChange(bill.getBillResource(), "hasResearchPoint", false, "", "", 
						Driver.getInstance().getCurrentUser(), "Add Research Point for " + bill.getBillNum(), true, false);
				refreshPointsTable(bill);
				
			}
		});
		addButton.setEnabled(false);
		deleteButton.addListener(new Button.ClickListener()
		{
			// The selection is a ResearchPoint item id. The handler removes its resource and
			// reloads the table; the log entry still uses the removed point's text from the local
			// object.
			public void buttonClick(Button.ClickEvent event) 
			{
				Object selID = pointsTable.getValue();
				if(selID!=null)
				{
					ResearchPoint point = (ResearchPoint)selID;
					if(point!=null)
					{
						ont.removeResource(point.getPointResource());
					}
					refreshPointsTable(bill);
					ont.addValueChange(bill.getBillResource(), "hasResearchPoint", false, "", "", 
							Driver.getInstance().getCurrentUser(), "Remove Research Point '" + AES.decrypt(point.getPoint()) + "' from " + bill.getBillNum(), false, true);
				}
			}
		});
		// Starts disabled; the points-table selection listener enables it only while a point is
		// selected.
		deleteButton.setEnabled(false);
		fpnLink.setCaption("Bill Text - PDF");
		fpnLink.setEnabled(false);
		researchLayout.addComponent(fpnLink);
		// A new table on each refresh; the column types must match the widgets that
		// refreshPointsTable puts in each row.
		pointsTable = new Table("Points");
		pointsTable.addContainerProperty("Point", SortableTextArea.class, null, "Point", null, Table.ALIGN_LEFT);
		pointsTable.addContainerProperty("Source", SortableTextArea.class, null, "Source", null, Table.ALIGN_LEFT);
		pointsTable.addContainerProperty("Quality", SortableComboBox.class, null, "Quality", null, Table.ALIGN_LEFT);
		pointsTable.addContainerProperty("Position", SortableComboBox.class, null, "Position", null, Table.ALIGN_LEFT);
		pointsTable.addContainerProperty("Reaction", SortableTextArea.class, null, "Reaction", null, Table.ALIGN_LEFT);
		pointsTable.addContainerProperty("Followup", SortableCheckBox.class, null, "Followup?", null, Table.ALIGN_LEFT);
		pointsTable.setColumnExpandRatio("Point", 0.2f);	
		pointsTable.setColumnExpandRatio("Source", 0.2f);	
		pointsTable.setColumnExpandRatio("Quality", 0.1f);	
		pointsTable.setColumnExpandRatio("Reaction", 0.2f);	
		pointsTable.setColumnExpandRatio("Followup", 0.1f);
		pointsTable.setColumnExpandRatio("Position", 0.1f);	
		pointsTable.setSortDisabled(false);
		pointsTable.setPageLength(10);
		pointsTable.setWidth("100%");
		pointsTable.setImmediate(true);
		pointsTable.setSelectable(true);
		researchLayout.addComponent(addButton);
		researchLayout.addComponent(pointsTable);
		researchLayout.addComponent(deleteButton);
		
		VerticalLayout filesLayout = new VerticalLayout();
		final Upload uploadButton = new Upload();
		// Stays disabled until a bill is selected, because the upload receiver is set only at that
		// moment.
		uploadButton.setEnabled(false);
		filesTable = new Table("Files");
		// Starts disabled and full. The start listener resets it to 0 and polls every 500 ms, and
		// progress updates set the read fraction, e.g. 250 of 1000 bytes gives 0.25.
		final ProgressIndicator progress = new ProgressIndicator();
		progress.setEnabled(false);
		progress.setValue(1);
		filesTable.addContainerProperty("Download", Button.class, null, "Download", null, Table.ALIGN_LEFT);
		filesTable.addContainerProperty("Name", String.class, null, "Name", null, Table.ALIGN_LEFT);
		filesTable.addContainerProperty("Note", TextArea.class, null, "Note", null, Table.ALIGN_LEFT);
		filesTable.addContainerProperty("Delete", Button.class, null, "Delete", null, Table.ALIGN_LEFT);
		filesTable.setColumnExpandRatio("Download", 0.15f);
		filesTable.setColumnExpandRatio("Delete", 0.15f);
		filesTable.setColumnExpandRatio("Name", 0.3f);
		filesTable.setColumnExpandRatio("Note", 0.3f);	
		filesTable.setPageLength(3);
		filesTable.setWidth("100%");
		filesLayout.addComponent(filesTable);
		filesLayout.addComponent(uploadButton);
		filesLayout.addComponent(progress);
		researchLayout.addComponent(filesLayout);
		uploadButton.addListener(new Upload.StartedListener()
		{
			public void uploadStarted(Upload.StartedEvent event) 
			{
				progress.setEnabled(true);
				progress.setValue(new Float(0));
				progress.setPollingInterval(500);
			}
		});
		uploadButton.addListener(new Upload.ProgressListener()
		{
			public void updateProgress(long readBytes, long contentLength) 
			{
				progress.setValue(new Float((float)readBytes/(float)contentLength));
			}
		});
		uploadButton.addListener(new Upload.SucceededListener()
		{
			// The receiver set on selection saves the upload. This handler then registers the file
			// name with the bill, reloads the files table, and logs the addition only when the
			// ontology returns a resource.
			public void uploadSucceeded(Upload.SucceededEvent event) 
			{
				Driver.getInstance().getMainWindow().showNotification("Uploading file \""+event.getFilename()+"\" succeeded");
				progress.setEnabled(false);
				Resource resource = ont.addFileToBill(Driver.getInstance().getCurrentUser(), bill, event.getFilename());
				refreshFilesTable(bill);
				if(resource!=null)
				{
					ont.addValueChange(bill.getBillResource(), "hasFile", false, "", "", 
							Driver.getInstance().getCurrentUser(), "Add File '" + event.getFilename() + "' to " + bill.getBillNum(), true, false);
				}
			}
		});
		uploadButton.addListener(new Upload.FailedListener()
		{
			public void uploadFailed(Upload.FailedEvent event) 
			{
				Driver.getInstance().getMainWindow().showNotification("Uploading interrupted");	
			}
		});
		uploadButton.addListener(new Upload.FinishedListener()
		{
			public void uploadFinished(Upload.FinishedEvent event) 
			{
			}
		});
		
		VerticalLayout legLayout = new VerticalLayout();
		legLayout.setSpacing(true);
		researchLayout.addComponent(legLayout);
		// A container whose every property is reported as sortable. Its sorter orders checkboxes
		// by value, buttons by lowercased caption, combo boxes by lowercased value and strings
		// case-insensitively, and treats any other pair as equal.
		IndexedContainer ic = new IndexedContainer()
		{
			public Collection<?> getSortableContainerPropertyIds()
			{
				return getContainerPropertyIds();
			}
		};
		ic.setItemSorter(new DefaultItemSorter(new Comparator<Object>()
		{
			public int compare(Object o1, Object o2)
			{
				if(o1 instanceof CheckBox && o2 instanceof CheckBox)
				{
					Boolean b1 = ((CheckBox)o1).booleanValue();
					return b1.compareTo(((CheckBox)o2).booleanValue());
				}
				if(o1 instanceof Button && o2 instanceof Button)
				{
					String caption1 = ((Button)o1).getCaption().toLowerCase();
					String caption2 = ((Button)o2).getCaption().toLowerCase();
					return caption1.compareTo(caption2);
				}
				if(o1 instanceof ComboBox && o2 instanceof ComboBox)
				{
					String caption1 = ((ComboBox)o1).getValue().toString().toLowerCase();
					String caption2 = ((ComboBox)o2).getValue().toString().toLowerCase();
					return caption1.compareTo(caption2);
				}
				if(o1 instanceof String && o2 instanceof String)
				{
					return ((String)o1).toLowerCase().compareTo(((String)o2).toLowerCase());
				}
				return 0;
			}
		}
		));
		
		// Filter options come from the ontology, and the selection starts empty. Each change
		// replaces the bill list with the bills that match the chosen filters.
		ArrayList<String> options = ont.getBillFilterOptions(user);
		ArrayList<String> selections = new ArrayList<String>();
		final MultiSelectComboBox filterCB = new MultiSelectComboBox(options, "Filters", selections);
		filterCB.setWidth("75%");
		filterCB.addListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event) 
			{
				ArrayList<String> selectedItems = filterCB.getSelectedItems();
				for(String item : selectedItems)
				{
					System.out.println(item+"|\t"+(int)item.charAt(item.length()-1));
				}
				ArrayList<Bill> results = ont.getBillsForFilter(user, selectedItems);
				refreshBillsTable(results);
			}
		});
		
		VerticalLayout billsTableLayout = new VerticalLayout();
		billsTableLayout.addComponent(filterCB);
		billsTableLayout.addComponent(findBillTF);
		billsTableLayout.addComponent(billsTable);
		
		// Two columns: the bill list on the left with ratio 0.2, and the research area on the
		// right with ratio 0.75.
		GridLayout layout = new GridLayout(2, 1);
		layout.setSpacing(true);
		layout.setSizeFull();
		billsTableLayout.setSizeFull();
		researchLayout.setSizeFull();
		layout.addComponent(billsTableLayout, 0, 0);
		layout.addComponent(researchLayout, 1, 0);
		layout.setColumnExpandRatio(0, 0.2f);
		layout.setColumnExpandRatio(1, 0.75f);
		layout.setComponentAlignment(researchLayout, Alignment.TOP_LEFT);
		layout.setComponentAlignment(billsTable, Alignment.TOP_LEFT);
		addComponent(layout);
		setSizeFull();
		
		// billsTable is final and outlives each refresh, so without this removal every refresh
		// would stack another listener and one selection would load the bill's data several times.
		if(billsListener!=null)
		{
			billsTable.removeListener(billsListener);
		}
		// On selection, stores the bill, points the upload receiver at that bill with "docs", and
		// enables upload and add. It then loads the link, points and files. On deselection it
		// clears both tables, sets bill to null and disables upload, add and the link.
		billsListener = new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event)
			{
					Object selectedItemID = billsTable.getValue();
					if(selectedItemID!=null)
					{	
						bill = (Bill)billsTable.getValue();
						System.out.println(bill.getBillNum());
						uploadButton.setReceiver(new UploadReceiverForBillFile(user, bill, "docs"));
						uploadButton.setEnabled(true);
						pointsTable.removeAllItems();

						refreshFPNLink(bill);
						refreshPointsTable(bill);
						refreshFilesTable(bill);
						addButton.setEnabled(true);
					}
					else
					{
						System.out.println("nothing selected");
						uploadButton.setEnabled(false);
						filesTable.removeAllItems();
						pointsTable.removeAllItems();
						bill=null;
						addButton.setEnabled(false);
						fpnLink.setEnabled(false);
					}
				}
		};
		billsTable.addListener(billsListener);
		pointsTable.addListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event)
			{
					Object selectedItemID = pointsTable.getValue();
					if(selectedItemID!=null)
					{
						deleteButton.setEnabled(true);
					}
					else
					{
						
						deleteButton.setEnabled(false);
					}
				}
		});
		// Runs last, after every component has been built and added.
		makeReadOnly(shouldLock());
	}
	
	/**
	 * Takes the first document whose lowercased URL contains ".pdf", so "X.PDF" matches, and opens
	 * it in a new window. With no match the link is only disabled, and any resource set for an
	 * earlier bill stays on it.
	 */
	protected void refreshFPNLink(Bill bill)
	{
		BillDocument fpn = null;
		for(BillDocument doc : bill.getDocs())
		{
			if(doc.getUrl().toLowerCase().contains(".pdf"))
			{
				fpn=doc;
				break;
			}
		}
		System.out.println("fpn:"+fpn);
		if(fpn==null)
		{
			fpnLink.setEnabled(false);
		}
		else
		{
			fpnLink.setEnabled(true);
			fpnLink.setStyleName("link");
			fpnLink.setTargetName("_blank");
			fpnLink.setData(fpn);
			fpnLink.setResource(new ExternalResource(fpn.getUrl()));
		}
	}
	
	/**
	 * Reloads the current user's files for the bill and builds a row of download button, name,
	 * note area and delete button for each file. The file name is the row's item id, so rows
	 * depend on names being distinct within a bill.
	 */
	protected void refreshFilesTable(final Bill bill)
	{
		filesTable.removeAllItems();
		int index=0;
		ArrayList<Document> docs = ont.getBillFiles(Driver.getInstance().getCurrentUser(), bill, true);
		for (Document doc : docs)
		{
			Button downloadButton = new Button("Download");
			downloadButton.setStyleName(BaseTheme.BUTTON_LINK);
			downloadButton.setData(doc);
			downloadButton.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event) 
				{
					Button b = event.getButton();
					Document d=(Document)b.getData();
					// The file's stored path is resolved under Driver.dbDirectory and served in a
					// new window through FileDownloadResource.
					String path = Driver.dbDirectory+"/"+d.getPath();
					System.out.println("download "+path);
					FileDownloadResource fdr = new FileDownloadResource(new File(path), getApplication());
					Driver.getInstance().getMainWindow().open(fdr, "_blank");
				}
			});
			String name = doc.getName();
			Button deleteButton = new Button("Delete");
			deleteButton.setStyleName(BaseTheme.BUTTON_LINK);
			deleteButton.setData(doc);
			deleteButton.addListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event) 
				{
					Button b = event.getButton();
					Document d=(Document)b.getData();
					// Deletes the file from disk first, then removes it from the bill in the
					// ontology, reloads the table and logs the removal under file.getName(), the
					// last path segment: "docs/a.pdf" is logged as "a.pdf".
					String path = Driver.dbDirectory+"/"+d.getPath();
					System.out.println("delete "+path);
					File file = new File(path);
					// The second argument, false, makes the file writable by every user, not only
					// its owner, before deletion.
					file.setWritable(true, false);
					System.out.println(file.canWrite());
					file.delete();
					ont.removeFileFromBill(Driver.getInstance().getCurrentUser(), bill, d);
					refreshFilesTable(bill);
					ont.addValueChange(bill.getBillResource(), "hasFile", false, "", "", 
							Driver.getInstance().getCurrentUser(), "Remove File '" + file.getName() + "' from " + bill.getBillNum(), false, true);
				}
			});
			final TextArea ta = new TextArea();
			ta.setSizeFull();
			ta.setImmediate(true);
			ta.setValue(AES.decrypt(doc.getNote()));
			ta.setData(doc);
			// Stores the note encrypted and logs it, with the document's note as the old value and
			// the note text in plain form in the description.
			ta.addListener(new Property.ValueChangeListener()
			{
				public void valueChange(Property.ValueChangeEvent event) 
				{
					String note = ta.getValue().toString();
					Document d = (Document)ta.getData();
					ont.setDataPropertyValue(d.getFileResource(), "hasDocumentNote", AES.encrypt(note));
					ont.addValueChange(d.getFileResource(), "hasDocumentNote", true, 
							d.getNote(), 
							AES.encrypt(note), Driver.getInstance().getCurrentUser(), "Set Note for " + bill.getBillNum() + " File '" + d.getName() + "' to " + note, false, false);
				}
			});
			filesTable.addItem(new Object[] { downloadButton,
					name,
					ta,
					deleteButton,
							
					
				}, name );
		}
		// At most 5 rows, one more than the file count: no files give 1 row and 10 files give 5.
		// This overrides the 3 set in refresh.
		filesTable.setPageLength(Math.min(5, docs.size()+1));
	}
}
