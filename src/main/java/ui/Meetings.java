/*
 * Builds a panel that lists committee meetings from the ontology client, with filter controls,
 * per-row tracking and hiding controls, and a tab-separated export. refresh() creates every
 * control, loads the shared meetings list and then calls refreshMeetingsTable().
 * refreshMeetingsTable() sorts and filters that list against the current filter values, rebuilds
 * every row and writes tracking, hiding and interest changes back through the client. Because
 * refreshMeetingsTable() reads the filter controls, refresh() must run first. For test mode or
 * certain group names, a form adds, edits or deletes meetings, and table selection switches its
 * button between Add and Save.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.Reindeer;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.Account;
import util.Client;
import util.CommitteeMeeting;
import util.FileDownloadResource;

public class Meetings extends SystemPanel {

	/**
	 * Client supplied by the constructor; every read of meetings, accounts and clients and every
	 * write of links and value changes goes through it.
	 */
	NHOntologyClientInterface ont;

	private Table meetingsTable;

	/**
	 * Working list shared by all handlers. refresh() and the reload button fill it, add, edit,
	 * delete and advocate changes mutate it, and refreshMeetingsTable() sorts it in place and
	 * filters it into rows.
	 */
	private ArrayList<CommitteeMeeting> meetings;

	/**
	 * The filter controls are created in refresh() and read again on each rebuild of the table, so
	 * they must exist before refreshMeetingsTable() runs.
	 */
	private CheckBox showTrackedMeetingsCB;
	private CheckBox hideIgnoredMeetingsCB;
	private MultiSelectComboBox typeFilterCB;
	private CheckBox hidePastMeetingsCB;
	private MultiSelectComboBox commFilterCB;

	private Button exportButton;

	/**
	 * The add, edit and delete form fields are created only inside the group and test-mode branch
	 * of refresh(), and stay null otherwise.
	 */
	private HorizontalLayout addMeetingLayout;
	private Button deleteButton;
	private TextField descTF;
	private PopupDateField date;
	private TextField locationTF;
	private Button addButton;

	/**
	 * Only stores the client. No components exist until refresh() is called.
	 */
	public Meetings(NHOntologyClientInterface initOnt) {
		ont = initOnt;
	}

	/**
	 * Writes every loaded meeting, not only the rows that pass the filters, to meetings_export.txt
	 * under Driver.dbDirectory. FileWriter replaces any earlier file. Each meeting becomes one
	 * tab-separated line, and the Flag, Order Number and final note columns are left blank.
	 */
	public void export() {
		try {
			File file = new File(Driver.dbDirectory + "/meetings_export.txt");
			FileWriter writer = new FileWriter(file);
			// The whole export is built in memory as one string and written with a single call
			// after the loop.
			String text = "";
			text += "UID\tFlag\tWeekday\tDay\tTime\tDuration\tCommittee\tSubject\tLocation\tContact Info\tChange Note\tNote\tTypes\tOrder Number\tJordan Note"
					+ "\n";
			for (CommitteeMeeting meeting : meetings) {
				text += meeting.getUid() + "\t";
				text += "\t";
				text += ont.getDayOfWeek(meeting.getStartTime()) + "\t";
				text += ont.getDay(meeting.getStartTime()) + "\t";
				text += ont.getTime(meeting.getStartTime()) + "\t";
				text += meeting.getDuration() + "\t";
				text += meeting.getCommittee().trim() + "\t";
				// Tabs inside the subject become spaces so they cannot shift later columns. The
				// other fields are only trimmed.
				text += meeting.getSubject().replace("\t", " ").trim() + "\t";
				text += meeting.getLocation().trim() + "\t";
				text += meeting.getContactInfo().trim() + "\t";
				text += meeting.getChangeNote().trim() + "\t";
				text += meeting.getNote().trim() + "\t";
				// Types are written in the list's toString form, for example [Custom] for a
				// meeting created by the form.
				text += meeting.getTypes().toString() + "\t";
				text += "\t"; // orderNumber
				text += "\t"; // note column
				text += "\n";

			}
			writer.write(text);
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void refresh() {
		removeAllComponents();
		exportButton = new Button("Export");
		exportButton.setImmediate(true);

		meetings = ont.getAllCommitteeMeetings();

		meetingsTable = new Table("All Available Meetings");

		meetingsTable.setSortDisabled(false);
		meetingsTable.setSizeFull();

		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(true);

		// The UID column exists only for the admin user. refreshMeetingsTable() adds the UID cell
		// under the same test, so the row values stay aligned with the columns by position.
		if (Driver.getInstance().getCurrentUser().getUsername().equals("admin"))
			meetingsTable.addContainerProperty("UID", Long.class, null);
		meetingsTable.addContainerProperty("Track", SortableCheckBox.class, null);
		meetingsTable.addContainerProperty("Hide", SortableCheckBox.class, null);
		meetingsTable.addContainerProperty("iCal", Button.class, null);
		meetingsTable.addContainerProperty("Description", TextArea.class, null);
		meetingsTable.addContainerProperty("Start", SortablePopupDateField.class, null);
		// The column is captioned Type for NHHA and Location otherwise, but each row fills it from
		// getLocation(). The form's locationTF caption switches the same way.
		if (Driver.groupName.equals("NHHA"))
			meetingsTable.addContainerProperty("Type", String.class, null);
		else
			meetingsTable.addContainerProperty("Location", String.class, null);
		meetingsTable.addContainerProperty("Advocates", MultiSelectComboBox.class, null);
		// Without braces, the else belongs to the inner if. No extra column is added when
		// showClientsTab is false. When it is true, the column is captioned Sections for MSBA or
		// BGE and Clients otherwise. refreshMeetingsTable() adds the matching cell under the same
		// showClientsTab test.
		if (Driver.showClientsTab)
			if (Driver.groupName.equals("MSBA") || Driver.groupName.equals("BGE"))
				meetingsTable.addContainerProperty("Sections", MultiSelectComboBox.class, null);
			else
				meetingsTable.addContainerProperty("Clients", MultiSelectComboBox.class, null);

		// Expand ratios share out spare width. In the clients layout each column gets a smaller
		// share because more columns compete for the width.
		if (Driver.showClientsTab) {
			meetingsTable.setColumnExpandRatio("Track", 0.05f);
			meetingsTable.setColumnExpandRatio("Hide", 0.05f);
			meetingsTable.setColumnExpandRatio("Start", 0.1f);
			meetingsTable.setColumnExpandRatio("Length", 0.05f);
			meetingsTable.setColumnExpandRatio("Committee", 0.15f);
			meetingsTable.setColumnExpandRatio("Description", 0.25f);
			meetingsTable.setColumnExpandRatio("Types", 0.07f);
			meetingsTable.setColumnExpandRatio("Advocates", 0.1f);
			meetingsTable.setColumnExpandRatio("Clients", 0.1f);
			meetingsTable.setColumnExpandRatio("Sections", 0.1f);
		} else {
			meetingsTable.setColumnExpandRatio("Track", 0.1f);
			meetingsTable.setColumnExpandRatio("Hide", 0.1f);
			meetingsTable.setColumnExpandRatio("Start", 0.2f);
			meetingsTable.setColumnExpandRatio("Description", 0.3f);
			meetingsTable.setColumnExpandRatio("Type", 0.15f);
			meetingsTable.setColumnExpandRatio("Advocates", 0.15f);
		}

		// Table item ids are the CommitteeMeeting objects themselves, so the selection is cast
		// directly. Clearing the selection resets the form and sets the caption to Add. Selecting
		// a row loads that meeting and sets the caption to Save. The add button uses this caption
		// to choose between creating and updating.
		meetingsTable.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				CommitteeMeeting selected = (CommitteeMeeting) meetingsTable.getValue();
				if (selected == null) {
					descTF.setValue("");
					date.setValue(new Date());
					locationTF.setValue("");
					addButton.setCaption("Add");
				} else {
					descTF.setValue(selected.getSubject());
					date.setValue(selected.getStartTime());
					locationTF.setValue(selected.getLocation());
					addButton.setCaption("Save");
				}
			}
		});

		HorizontalLayout cbLayout = new HorizontalLayout();
		cbLayout.setSpacing(true);

		// All three checkboxes start checked: past meetings hidden, hidden meetings hidden,
		// tracked meetings shown. Any click rebuilds the rows without reloading data.
		hidePastMeetingsCB = new CheckBox("Hide Past Meetings");
		hidePastMeetingsCB.setImmediate(true);
		hidePastMeetingsCB.setValue(true);
		hidePastMeetingsCB.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				refreshMeetingsTable();
			}
		});
		cbLayout.addComponent(hidePastMeetingsCB);

		hideIgnoredMeetingsCB = new CheckBox("Hide Hidden Meetings");
		hideIgnoredMeetingsCB.setImmediate(true);
		hideIgnoredMeetingsCB.setValue(true);
		hideIgnoredMeetingsCB.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				refreshMeetingsTable();
			}
		});
		cbLayout.addComponent(hideIgnoredMeetingsCB);

		showTrackedMeetingsCB = new CheckBox("Show Tracked Meetings");
		showTrackedMeetingsCB.setImmediate(true);
		showTrackedMeetingsCB.setValue(true);
		showTrackedMeetingsCB.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				refreshMeetingsTable();
			}
		});
		cbLayout.addComponent(showTrackedMeetingsCB);

		// Options come from CommitteeMeeting.MEETING_TYPES and start with nothing selected. An
		// empty selection means no type filtering.
		ArrayList<String> options = new ArrayList<String>();
		for (String type : CommitteeMeeting.MEETING_TYPES) {
			options.add(type);
		}
		typeFilterCB = new MultiSelectComboBox(options, "Types", new ArrayList<String>());
		typeFilterCB.setCaption("Meeting Type Filter:");
		typeFilterCB.setImmediate(true);
		typeFilterCB.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				refreshMeetingsTable();
			}
		});

		// The committee options are a Clear Filter entry followed by the names returned by
		// getCommitteeMeetingOptions().
		options = new ArrayList<String>();
		options.add("Clear Filter");
		ArrayList<String> savedSelections = ont.getCommitteeMeetingOptions();
		options.addAll(savedSelections);

		ArrayList<String> selections = new ArrayList<String>();
		commFilterCB = new MultiSelectComboBox(options, "Committees", selections);
		// 2 = filter by "contains"
		commFilterCB.setFilteringMode(2);
		commFilterCB.setCaption("Committee Filter:");
		commFilterCB.setImmediate(true);
		commFilterCB.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				// Picking Clear Filter empties the whole selection, so it is never used as a
				// committee name to match. The table is then rebuilt.
				if (commFilterCB.getSelectedItems().contains("Clear Filter")) {
					commFilterCB.setSelectedItems(new ArrayList<String>());
				}
				refreshMeetingsTable();
			}
		});

		Button refreshButton = new Button("Load Server Meetings");
		refreshButton.setImmediate(true);
		refreshButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Pulls meetings from the server, reloads the shared list and rebuilds the rows.
				// Unlike refresh(), this keeps the current filter selections.
				ont.updateCommitteeMeetingsFromAdvoKitServer();
				meetings = ont.getAllCommitteeMeetings();
				refreshMeetingsTable();
			}
		});

		exportButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				export();
			}
		});

		cbLayout.addComponent(typeFilterCB);
		cbLayout.addComponent(commFilterCB);
		cbLayout.addComponent(refreshButton);
		cbLayout.addComponent(exportButton);
		layout.addComponent(cbLayout);

		// The form is shown only in test mode or for the listed group names.
		// refreshMeetingsTable() uses the same condition to make rows selectable and to drive the
		// delete button.
		if (Driver.testMode || Driver.groupName.equals("NHHA") || Driver.groupName.equals("Bianco")
				|| Driver.groupName.equals("BiState") || Driver.groupName.equals("AFSCME") || Driver.groupName.equals("DM")
				|| Driver.groupName.equals("BernShur") || Driver.groupName.equals("SPCG")
				|| Driver.groupName.equals("Sightline")) {
			addMeetingLayout = new HorizontalLayout();
			addMeetingLayout.setSpacing(true);
			descTF = new TextField("* Description");
			descTF.setWidth("175px");
			date = new PopupDateField("* Start");
			// Minute resolution matches the Start cells shown in the table.
			date.setResolution(PopupDateField.RESOLUTION_MIN);
			date.setWidth("150px");
			final TextField durationTF = new TextField("Duration");
			durationTF.setWidth("150px");
			if (Driver.groupName.equals("NHHA"))
				locationTF = new TextField("Type");
			else
				locationTF = new TextField("Location");
			locationTF.setWidth("150px");
			TextField contactInfoTF = new TextField("Contact Info");
			contactInfoTF.setWidth("150px");
			TextField noteTF = new TextField("Note");
			noteTF.setWidth("175px");
			addButton = new Button("Add");
			addButton.setImmediate(true);

			addButton.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					// The description must be non-blank, and the start time is checked next.
					// Either failure shows a notification and returns without touching the
					// ontology.
					if ((descTF.getValue() != null) && (descTF.getValue().toString().trim().length() != 0)) {
						if (date.getValue() == null) {
							Driver.getInstance().getMainWindow().showNotification("Need Start Time", 3);
							return;
						}

						// The caption set by the selection listener decides the branch: Add
						// creates a meeting, anything else saves the selected one.
						if (addButton.getCaption().equals("Add")) {
							CommitteeMeeting newMeeting = new CommitteeMeeting();
							ArrayList<String> types = new ArrayList<String>();
							// New meetings get a single type, Personal for JHU and Custom
							// otherwise. The delete-button listener enables deletion for exactly
							// these two types.
							if (Driver.groupName.equals("JHU"))
								types.add("Personal");
							else
								types.add("Custom");
							newMeeting.setTypes(types);
							// The UID is the current System.nanoTime() as decimal text. It parses
							// back with Long.valueOf when the admin UID column is filled.
							newMeeting.setUid(System.nanoTime() + "");
							newMeeting.setStartTime((Date) date.getValue());
							newMeeting.setDuration((String) durationTF.getValue());
							newMeeting.setLocation((String) locationTF.getValue());
							newMeeting.setSubject((String) descTF.getValue());
							newMeeting.setDay(NHOntologyClientInterface.getJustDate(newMeeting.getStartTime()));
							newMeeting.setCommittee("");
							// Keys are ontology property names. Start time and day are stored as
							// Date.toString() text, and types are stored as the list itself.
							HashMap<String, Object> values = new HashMap<String, Object>();
							values.put("hasMeetingUID", newMeeting.getUid());
							values.put("hasCommittee", newMeeting.getCommittee());
							values.put("hasContactInfo", newMeeting.getContactInfo());
							values.put("hasStartTime", newMeeting.getStartTime().toString());
							values.put("hasDuration", newMeeting.getDuration());
							values.put("hasMeetingSubject", newMeeting.getSubject());
							values.put("hasLocation", newMeeting.getLocation());
							values.put("hasMeetingNote", newMeeting.getNote());
							values.put("hasMeetingChangeNote", newMeeting.getChangeNote());
							values.put("hasMeetingType", newMeeting.getTypes());
							values.put("hasMeetingDate", newMeeting.getDay().toString());
							Resource meetingResource = ont.createResourceAndPopulateWithMap("CommitteeMeeting", values);
							newMeeting.setMeetingResource(meetingResource);
							// Except for DM and BernShur, the creator is linked as an interested
							// advocate and the group gets the same interestedInMeeting link that
							// the Track checkbox writes. The new row therefore appears tracked.
							if (!Driver.groupName.equals("DM") && !Driver.groupName.equals("BernShur")) {
								ont.addObjectPropertyToResource(meetingResource, "hasInterestedAdvocate",
										Driver.getInstance().getCurrentUser().getAccountResource());
								ont.addObjectPropertyToResource(
										Driver.getInstance().getCurrentUser().getGroupResource(), "interestedInMeeting",
										meetingResource);
							}
							// The meeting is appended unsorted. The rebuild sorts it into place,
							// and then the new row is selected and scrolled to the top of the
							// page.
							meetings.add(newMeeting);
							refreshMeetingsTable();
							meetingsTable.select(newMeeting);
							meetingsTable.setCurrentPageFirstItemId(newMeeting);
						} else {
							// Editing changes only start time, location, subject and day, both on
							// the object and through four property writes. Duration, contact info
							// and notes keep their stored values.
							CommitteeMeeting editMeeting = (CommitteeMeeting) meetingsTable.getValue();
							editMeeting.setStartTime((Date) date.getValue());
							editMeeting.setLocation((String) locationTF.getValue());
							editMeeting.setSubject((String) descTF.getValue());
							// The day is recomputed from the new start time so the two stay
							// consistent.
							editMeeting.setDay(NHOntologyClientInterface.getJustDate(editMeeting.getStartTime()));
							ont.setDataPropertyValue(editMeeting.getMeetingResource(), "hasStartTime",
									editMeeting.getStartTime().toString());
							ont.setDataPropertyValue(editMeeting.getMeetingResource(), "hasLocation",
									editMeeting.getLocation());
							ont.setDataPropertyValue(editMeeting.getMeetingResource(), "hasMeetingSubject",
									editMeeting.getSubject());
							ont.setDataPropertyValue(editMeeting.getMeetingResource(), "hasMeetingDate",
									editMeeting.getDay().toString());
							// Removing and re-adding moves the meeting to the end of the list. The
							// sort in refreshMeetingsTable() restores the order.
							meetings.remove(editMeeting);
							meetings.add(editMeeting);
							refreshMeetingsTable();
							meetingsTable.select(editMeeting);
							meetingsTable.setCurrentPageFirstItemId(editMeeting);
						}
					} else {
						Driver.getInstance().getMainWindow().showNotification("Need Description", 3);
						return;
					}
				}
			});
			deleteButton = new Button("Delete Selected Meeting");
			// Delete starts disabled. Only the selection listener registered in
			// refreshMeetingsTable() turns it on.
			deleteButton.setEnabled(false);
			deleteButton.setImmediate(true);
			deleteButton.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					// A null selection does nothing. Otherwise the selected meeting's resource is
					// removed, and list.remove drops the first equal entry. The loop then removes
					// the resource of any remaining entry that equals the victim.
					Object selectedItem = meetingsTable.getValue();
					if (selectedItem != null) {
						CommitteeMeeting victim = (CommitteeMeeting) selectedItem;
						Resource res = victim.getMeetingResource();
						ont.removeResource(res);
						meetings.remove(victim);
						for (CommitteeMeeting meeting : meetings) {
							if (meeting.equals(victim))
								ont.removeResource(meeting.getMeetingResource());
						}
						refreshMeetingsTable();
					}
				}
			});
			addMeetingLayout.addComponent(descTF);
			addMeetingLayout.addComponent(date);
			addMeetingLayout.addComponent(locationTF);
			addMeetingLayout.addComponent(addButton);
			addMeetingLayout.addComponent(deleteButton);
			addMeetingLayout.setComponentAlignment(addButton, Alignment.BOTTOM_CENTER);
			addMeetingLayout.setComponentAlignment(deleteButton, Alignment.BOTTOM_CENTER);
			layout.addComponent(addMeetingLayout);

		}

		// The first table build runs only after every filter control exists, because
		// refreshMeetingsTable() reads them.
		refreshMeetingsTable();
		layout.addComponent(meetingsTable);
		setSizeFull();
		addComponent(layout);
	}

	/**
	 * Rebuilds all rows from the shared meetings list. It sorts the list, applies the past,
	 * hidden, tracked, committee and type filters, and creates live controls for each row whose
	 * listeners write back to the ontology.
	 */
	public void refreshMeetingsTable() {
		meetingsTable.removeAllItems();
		if (Driver.testMode || Driver.groupName.equals("NHHA") || Driver.groupName.equals("Bianco")
				|| Driver.groupName.equals("BiState") || Driver.groupName.equals("AFSCME") || Driver.groupName.equals("DM")
				|| Driver.groupName.equals("BernShur") || Driver.groupName.equals("SPCG")
				|| Driver.groupName.equals("Sightline")) {
			meetingsTable.setImmediate(true);
			meetingsTable.setSelectable(true);
			meetingsTable.addListener(new Property.ValueChangeListener() {
				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					// Each selection change first disables delete. It is re-enabled for the admin
					// user outside test mode, even with no row selected, or for any selected
					// Personal or Custom meeting.
					deleteButton.setEnabled(false);
					if (Driver.getInstance().getCurrentUser().getUsername().equals("admin") && !Driver.testMode)
						deleteButton.setEnabled(true);
					if (meetingsTable.getValue() != null) {
						CommitteeMeeting meeting = (CommitteeMeeting) meetingsTable.getValue();
						if (meeting.getTypes().contains("Personal") || meeting.getTypes().contains("Custom"))
							deleteButton.setEnabled(true);
					}
				}
			});
		}
		// Peer accounts and clients are looked up for the admin user, not the current user. They
		// become the option lists for every row, and the row listeners capture them.
		final ArrayList<Account> peers = ont.getPeerAccounts(ont.getUser("admin"));
		final ArrayList<Client> clients = ont.getClients(ont.getUser("admin"));
		ArrayList<String> commFilterSelections = commFilterCB.getSelectedItems();
		// Sorts the shared list in place using CommitteeMeeting's natural ordering.
		Collections.sort(meetings);
		// The cutoff is one hour before whatever getJustDate returns for now. For example, if it
		// returns midnight Tuesday, the cutoff is 23:00 Monday, so Tuesday's meetings stay listed
		// all day.
		Date now = new Date();
		now = NHOntologyClientInterface.getJustDate(now);
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.add(Calendar.MINUTE, -60);
		now = cal.getTime();
		ArrayList<CommitteeMeeting> trackedMeetings = ont.getTrackedMeetings();
		ArrayList<CommitteeMeeting> ignoredMeetings = ont.getIgnoredMeetings();
		ArrayList<String> typeFilters = typeFilterCB.getSelectedItems();
		for (final CommitteeMeeting meeting : meetings) {
			// Only meetings that start strictly before the cutoff are skipped.
			if (hidePastMeetingsCB.booleanValue() && meeting.getStartTime().before(now)
					&& !meeting.getStartTime().equals(now))
				continue;
			if (hideIgnoredMeetingsCB.booleanValue() && ignoredMeetings.contains(meeting))
				continue;
			// Unchecking Show Tracked Meetings hides tracked meetings. Hide Hidden Meetings hides
			// ignored ones.
			if (!showTrackedMeetingsCB.booleanValue() && trackedMeetings.contains(meeting))
				continue;
			// Committee filtering uses an exact match of the trimmed committee name against the
			// selected names. With no selection, nothing is filtered.
			if (commFilterSelections.size() > 0 && !commFilterSelections.contains(meeting.getCommittee().trim()))
				continue;
			// Type filters combine with OR: a meeting stays if any of its types is selected. For
			// example, with Personal selected, a meeting typed [Custom] is skipped and one typed
			// [Personal, Custom] is kept.
			if (typeFilters.size() > 0) {
				boolean include = false;
				ArrayList<String> meetingTypes = meeting.getTypes();
				for (String typeFilter : typeFilters) {
					if (meetingTypes.contains(typeFilter)) {
						include = true;
						break;
					}
				}
				if (!include)
					continue;
			}
			// Values must be added in the same order as the container properties from refresh(),
			// because addItem matches them by position.
			ArrayList<Object> items = new ArrayList<Object>();
			if (Driver.getInstance().getCurrentUser().getUsername().equals("admin"))
				items.add(Long.valueOf(meeting.getUid()));

			final SortableCheckBox trackCB = new SortableCheckBox();
			// Both checkboxes carry the meeting as data, so the listeners can recover it after the
			// loop variable moves on.
			trackCB.setData(meeting);
			trackCB.setImmediate(true);
			trackCB.setValue(trackedMeetings.contains(meeting));
			items.add(trackCB);
			final SortableCheckBox ignoreCB = new SortableCheckBox();
			ignoreCB.setData(meeting);
			ignoreCB.setImmediate(true);
			ignoreCB.setValue(ignoredMeetings.contains(meeting));
			items.add(ignoreCB);

			Button downloadButton = new Button("iCal");
			downloadButton.setStyleName(Reindeer.BUTTON_LINK);
			// The iCal file for each shown row is produced while the row is built, on every
			// rebuild. A click opens it as a download in the window.
			downloadButton.setData(NHOntologyClientInterface.getPrivateICalFileForEvent(meeting));
			downloadButton.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					Button button = event.getButton();
					File d = (File) button.getData();
					System.out.println("download " + d.getPath());
					FileDownloadResource fdr = new FileDownloadResource(d, Driver.getInstance());
					getWindow().open(fdr);
				}
			});
			items.add(downloadButton);

			SortableTextArea descTA = new SortableTextArea();
			String desc = "";
			// The description holds the subject line when it is non-empty, plus the interested
			// advocates list for NHHA.
			if (meeting.getSubject().length() > 0)
				desc += meeting.getSubject() + '\n';
			if (Driver.groupName.equals("NHHA"))
				desc += meeting.getInterestedAdvocates() + "\n";

			descTA.setSizeFull();
			descTA.setValue(desc);

			descTA.setReadOnly(true);

			items.add(descTA);

			// A read-only date field with minute resolution serves as the Start cell.
			SortablePopupDateField start = new SortablePopupDateField();
			start.setResolution(PopupDateField.RESOLUTION_MIN);
			start.setValue(meeting.getStartTime());
			start.setReadOnly(true);
			items.add(start);

			items.add(meeting.getLocation());

			SortableTextArea typesTA = new SortableTextArea();
			typesTA.setValue(ont.makeListIntoMultiLineText(meeting.getTypes()));
			typesTA.setReadOnly(true);

			// Advocate options are peer full names, and the initial selections are the meeting's
			// interested advocates. Matching is by full name throughout.
			ArrayList<String> options = new ArrayList<String>();
			ArrayList<String> selections = new ArrayList<String>();
			for (Account peer : peers) {
				options.add(peer.getFullName());
			}
			for (Account acct : meeting.getInterestedAdvocates()) {
				selections.add(acct.getFullName());
			}
			final MultiSelectComboBox advocatesCB = new MultiSelectComboBox(options, "Advocates", selections);
			advocatesCB.setWidth("90%");
			advocatesCB.setImmediate(true);
			// Advocate and client choices are editable only while the row is tracked. The track
			// and hide listeners toggle this later.
			advocatesCB.setEnabled(trackCB.booleanValue());
			// Compares the selection with the current ontology links. If A and B are interested
			// and B and C are selected, A's link is removed and C's is added, and each change is
			// logged. The table is then rebuilt and scrolled to this meeting.
			advocatesCB.addListener(new Property.ValueChangeListener() {
				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					ArrayList<String> selAccounts = advocatesCB.getSelectedItems();
					CommitteeMeeting selMeeting = (CommitteeMeeting) ignoreCB.getData();
					ArrayList<Account> alreadyInterestedAdvocates = ont.getAdvocatesInterestedInMeeting(selMeeting);
					System.out.println("already interested:" + alreadyInterestedAdvocates);
					System.out.println("sel accounts:" + selAccounts);
					for (Account account : peers) {
						if (alreadyInterestedAdvocates.contains(account)
								&& !selAccounts.contains(account.getFullName())) {
							ont.removeObjectPropertyFromResource(selMeeting.getMeetingResource(),
									"hasInterestedAdvocate", account.getAccountResource());
							ont.addValueChange(selMeeting.getMeetingResource(), "hasInterestedAdvocate", false, "true",
									"false", Driver.getInstance().getCurrentUser(), account.getFullName()
											+ " not interested in Meeting " + selMeeting.toSimpleString(), false, false);
							alreadyInterestedAdvocates.remove(account);
							// Keeps the in-memory list in step with the ontology and re-sorts it,
							// so the rebuilt row shows the new advocates.
							meeting.setInterestedAdvocates(alreadyInterestedAdvocates);
							meetings.remove(meeting);
							meetings.add(meeting);
							Collections.sort(meetings);
						}
					}
					for (Account account : peers) {
						if (!alreadyInterestedAdvocates.contains(account) && selAccounts.contains(account.getFullName())) {
							ont.addObjectPropertyToResource(selMeeting.getMeetingResource(),
									"hasInterestedAdvocate", account.getAccountResource());
							ont.addValueChange(selMeeting.getMeetingResource(), "hasInterestedAdvocate", false,
									"false", "true", Driver.getInstance().getCurrentUser(), account.getFullName()
											+ " interested in Meeting " + selMeeting.toSimpleString(),
									false, false);
							alreadyInterestedAdvocates.add(account);
							meeting.setInterestedAdvocates(alreadyInterestedAdvocates);
							meetings.remove(meeting);
							meetings.add(meeting);
							Collections.sort(meetings);
						}
					}
					refreshMeetingsTable();
					meetingsTable.setCurrentPageFirstItemId(meeting);
				}
			});
			items.add(advocatesCB);

			options = new ArrayList<String>();
			selections = new ArrayList<String>();
			for (Client client : clients) {
				options.add(client.getAbbrev());
			}
			for (Client client : meeting.getInterestedClients()) {
				selections.add(client.getAbbrev());
			}
			final MultiSelectComboBox clientsCB = new MultiSelectComboBox(options, "Clients", selections);
			if (Driver.groupName.equals("MSBA") || Driver.groupName.equals("BGE")) {
				clientsCB.setCaptionSuffix("Sections");
				clientsCB.refresh();
			}
			clientsCB.setWidth("90%");
			clientsCB.setImmediate(true);
			clientsCB.setEnabled(trackCB.booleanValue());
			// Applies the same comparison to clients, matched by abbreviation. Unlike the advocate
			// listener, it neither updates the in-memory meeting nor rebuilds the table.
			clientsCB.addListener(new Property.ValueChangeListener() {
				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					ArrayList<String> selClients = clientsCB.getSelectedItems();
					CommitteeMeeting selMeeting = (CommitteeMeeting) ignoreCB.getData();
					ArrayList<Client> alreadyInterestedClients = ont.getClientsInterestedInMeeting(selMeeting);
					System.out.println("already interested:" + alreadyInterestedClients);
					System.out.println("sel accounts:" + selClients);
					for (Client client : clients) {
						if (alreadyInterestedClients.contains(client) && !selClients.contains(client.getAbbrev())) {
							ont.removeObjectPropertyFromResource(selMeeting.getMeetingResource(),
									"hasInterestedClient", client.getClientResource());
							ont.addValueChange(selMeeting.getMeetingResource(), "hasInterestedClient", false, "true",
									"false", Driver.getInstance().getCurrentUser(),
									"Client" + " '" + client.getName() + "' " + " not interested in Meeting "
											+ selMeeting.toSimpleString(), false, false);
							alreadyInterestedClients.remove(client);
						}
					}
					for (Client client : clients) {
						if (!alreadyInterestedClients.contains(client) && selClients.contains(client.getAbbrev())) {
							ont.addObjectPropertyToResource(selMeeting.getMeetingResource(),
									"hasInterestedClient", client.getClientResource());
							ont.addValueChange(selMeeting.getMeetingResource(), "hasInterestedClient", false,
									"false", "true", Driver.getInstance().getCurrentUser(), "Client"
											+ " '" + client.getName() + "' " + " interested in Meeting "
											+ selMeeting.toSimpleString(), false, false);
						}
					}
				}
			});
			// Added only when showClientsTab is set, matching the column added in refresh().
			if (Driver.showClientsTab)
				items.add(clientsCB);

			// Checking Track links the group to the meeting with interestedInMeeting and logs the
			// change. Outside client mode for non-admin users, the user is also added as an
			// interested advocate (the link is skipped for NHHA, but the log entry is still
			// written) and their name is selected in the combo. Unchecking removes the group link,
			// clears the advocate selection and disables both combos.
			trackCB.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					final CommitteeMeeting selMeeting = (CommitteeMeeting) trackCB.getData();
					Account user = Driver.getInstance().getCurrentUser();
					if (trackCB.booleanValue()) {
						ont.addObjectPropertyToResource(user.getGroupResource(), "interestedInMeeting",
								selMeeting.getMeetingResource());
						ont.addValueChange(user.getGroupResource(), "interestedInMeeting", false, "false", "true",
								Driver.getInstance().getCurrentUser(), "Track Meeting " + selMeeting.toSimpleString(),
								false, false);
						if (!Driver.showClientsTab && !Driver.getInstance().getCurrentUser().getUsername().equals("admin")) {
							if (!Driver.groupName.equals("NHHA"))
								ont.addObjectPropertyToResource(selMeeting.getMeetingResource(),
										"hasInterestedAdvocate", Driver.getInstance().getCurrentUser().getAccountResource());
							ont.addValueChange(selMeeting.getMeetingResource(), "hasInterestedAdvocate",
									false, "false", "true", Driver.getInstance().getCurrentUser(), Driver.getInstance()
											.getCurrentUser().getFullName()
											+ " interested in Meeting " + selMeeting.toSimpleString(),
									false, false);
							ArrayList<String> list = advocatesCB.getSelectedItems();
							list.add(Driver.getInstance().getCurrentUser().getFullName());
							advocatesCB.setSelectedItems(list);
							advocatesCB.refresh();
						}
						// Tracking a meeting clears this row's Hide checkbox.
						ignoreCB.setValue(false);
						advocatesCB.setEnabled(true);
						clientsCB.setEnabled(true);
					} else {
						ont.removeObjectPropertyFromResource(user.getGroupResource(), "interestedInMeeting",
								selMeeting.getMeetingResource());
						ont.removeObjectPropertyFromResource(selMeeting.getMeetingResource(),
								"hasInterestedAdvocate", null);
						ont.removeObjectPropertyFromResource(selMeeting.getMeetingResource(),
								"hasInterestedClient", null);
						advocatesCB.setSelectedItems(new ArrayList<String>());
						advocatesCB.refresh();
						ont.addValueChange(user.getGroupResource(), "interestedInMeeting", false, "true", "false",
								Driver.getInstance().getCurrentUser(), "Untrack Meeting " + selMeeting.toSimpleString(),
								false, false);
						advocatesCB.setEnabled(false);
						clientsCB.setEnabled(false);
					}
				}
			});
			// Checking Hide links the group with ignoresMeeting, logs the change, then unchecks
			// and disables Track and disables both combos. Unchecking removes the link and
			// re-enables Track. The combos stay disabled until the row is tracked again.
			ignoreCB.addListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					CommitteeMeeting selMeeting = (CommitteeMeeting) ignoreCB.getData();
					Account user = Driver.getInstance().getCurrentUser();
					if (ignoreCB.booleanValue()) {
						ont.addObjectPropertyToResource(user.getGroupResource(), "ignoresMeeting",
								selMeeting.getMeetingResource());
						ont.addValueChange(user.getGroupResource(), "ignoresMeeting", false, "false", "true",
								Driver.getInstance().getCurrentUser(), "Hide Meeting " + selMeeting.toSimpleString(),
								false, false);
						trackCB.setEnabled(false);
						trackCB.setValue(false);
						advocatesCB.setEnabled(false);
						clientsCB.setEnabled(false);
					} else {
						ont.removeObjectPropertyFromResource(user.getGroupResource(), "ignoresMeeting",
								selMeeting.getMeetingResource());
						trackCB.setEnabled(true);
						ont.addValueChange(user.getGroupResource(), "ignoresMeeting", false, "true", "false",
								Driver.getInstance().getCurrentUser(), "Unhide Meeting " + selMeeting.toSimpleString(),
								false, false);
						advocatesCB.setEnabled(false);
						clientsCB.setEnabled(false);
					}
				}
			});
			// The meeting object is the item id, which is what the selection listeners cast back.
			meetingsTable.addItem(items.toArray(), meeting);
		}
		// The caption shows the number of rows left after filtering.
		meetingsTable.setCaption("All Available Meetings:" + meetingsTable.size());
		meetingsTable.setPageLength(15);
		// The page length of 15 stays only in test mode. Otherwise loadTableCache() replaces it
		// based on the row count.
		if (!Driver.testMode)
			loadTableCache();
		meetingsTable.refreshRowCache();
	}

	/**
	 * Sizes the table from its row count. With no rows it uses page length 5 and cache rate 2.
	 * Otherwise the page length is min(10, rows + 1) and the cache rate is rows divided by the
	 * page length in integer division. For example, 3 rows give page 4 and rate 0, and 25 rows
	 * give page 10 and rate 2.
	 */
	public void loadTableCache() {
		if (meetingsTable.size() == 0) {
			meetingsTable.setPageLength(5);
			meetingsTable.setCacheRate(2);
		} else {
			meetingsTable.setPageLength(Math.min(10, meetingsTable.size() + 1));
			meetingsTable.setCacheRate(meetingsTable.size() / meetingsTable.getPageLength());
		}
	}

}
