/*
 * Builds an interactive bill-review screen in three columns: a filterable table of bills, a viewer
 * for the selected bill's text versions, and editors for that bill's categories, reviewers,
 * scores, flags and notes. refresh rebuilds the whole screen and must run before updateUIForBill,
 * because it creates the column layouts and the text area that updateUIForBill fills. Selecting a
 * row, whether by a click, through the bill-number field or after an edit, runs updateUIForBill
 * for that bill. Each editor writes its change through the ontology client at once and logs it as
 * a value change and, for most editors, as a review change on the bill. Edit listeners set edited
 * and add to editedFields, and the next selection change sends one message about those fields to
 * the accounts assigned to the bill being left. refreshBillsTable is the single path that fills
 * the table; it applies the hide checkboxes and keeps the list it was given in resultList so later
 * redraws can reuse it.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;
import org.vaadin.openesignforms.ckeditor.CKEditorConfig;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

import util.AES;
import util.Account;
import util.Bill;
import util.BillDocument;
import util.Category;
import util.Committee;
import util.HTMLSanitiser;
import util.MessageSender;
import util.ValueChange;

/**
 * Overrides SystemPanel's refresh to rebuild every component from scratch. The constructor only
 * creates placeholders, so the panel shows nothing until refresh has run.
 */
public class BillReview extends SystemPanel {
	/**
	 * Every read and write of bills, accounts, categories, notes and change history goes through
	 * this client; the panel keeps no copy of its own apart from the Bill objects held in the
	 * table.
	 */
	private NHOntologyClientInterface ontClient;
	/**
	 * Item IDs in this table are the Bill objects themselves, so select, setValue and getValue all
	 * take or return a Bill. refresh replaces this instance, and listeners reach it through the
	 * field, so they always see the current table.
	 */
	private Table billsTable;
	/**
	 * Stays null until refresh creates it. It is kept read-only, and every write to it briefly
	 * lifts read-only around setValue.
	 */
	private RichTextArea billTextTA;
	/**
	 * The bill selected in the table. The table's selection listener replaces it after it has used
	 * the old value for the edit message. The listeners built in updateUIForBill capture that
	 * method's parameter, not this field.
	 */
	protected Bill bill;
	private float width;
	/**
	 * Right-hand column holding the review editors. updateUIForBill empties it and fills it again
	 * for each bill.
	 */
	private VerticalLayout reviewLayout;
	/**
	 * Middle column holding the version chooser and the bill text area. It is also emptied and
	 * refilled for each bill.
	 */
	private VerticalLayout textLayout;
	/**
	 * History table for the selected bill, rebuilt on every call to updateUIForBill.
	 */
	private Table changeTable;
	/**
	 * Set to true by edit listeners and read by the table's selection listener, which sends one
	 * message when the selection moves after an edit and then resets this flag.
	 */
	private boolean edited;
	/**
	 * Names of the fields edited on the current bill, in the order edited, with repeats.
	 * Duplicates are dropped only when the message text is built.
	 */
	private ArrayList<String> editedFields;
	/**
	 * Holds the input control of whichever filter option is chosen; its contents are swapped each
	 * time the option changes.
	 */
	private VerticalLayout filterFields;
	private VerticalLayout filterLayout;
	/**
	 * The last list given to refreshBillsTable, including any rows the hide checkboxes skipped.
	 * Score and flag listeners redraw the table from it, and the hide checkboxes reuse it when a
	 * filter value is set.
	 */
	private ArrayList<Bill> resultList;
	/**
	 * Created in the constructor so refreshBillsTable can read their state even before refresh
	 * runs. refresh replaces all three with new, unchecked boxes.
	 */
	private CheckBox hideLSRsCB;
	private CheckBox hideReviewedCB;
	private CheckBox hideUnreviewedCB;
	/**
	 * Assigned only in refresh, and only to true, so once set it stays true for the life of this
	 * panel.
	 */
	private boolean limited;//restricted UI for NHAJ users other than the full-access reviewers
	
	/**
	 * Creates only placeholder state; the table and checkboxes made here are replaced by refresh,
	 * and nothing is added to the panel until then.
	 */
	public BillReview(NHOntologyClientInterface initOnt) {
		billsTable = new Table();
		billTextTA = null;
		edited = false;
		editedFields = new ArrayList<String>();
		resultList = new ArrayList<Bill>();
		hideLSRsCB = new CheckBox("Hide LSRs");
		hideReviewedCB = new CheckBox("Hide Reviewed Bills");
		hideUnreviewedCB = new CheckBox("Hide Unreviewed Bills");
		ontClient = initOnt;
		setSizeFull();
	}

	@Override
	public void refresh() {
		// Turns on the restricted view when the group name matches and the current user is neither
		// of two fixed usernames. Both username checks must fail for the flag to be set.
		if (Driver.groupName.equals("NHAJ") && !Driver.getInstance().getCurrentUser().getUsername().equals("reviewer.alpha") && !Driver.getInstance().getCurrentUser().getUsername().equals("reviewer.beta")) {
			limited = true;
		}
		updateCurrentPanelMap();
		setWidth("100%");
		// refresh can run more than once, so the old layout is removed before everything is built
		// again.
		removeAllComponents();
		// Lets the user type a bill number and jump to that bill within the current session and
		// state. refresh also sets this field at its end to restore the previous selection.
		TextField findBillTF = new TextField("Select Bill:");
		findBillTF.setImmediate(true);
		findBillTF.addListener(new Property.ValueChangeListener() {

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				// Runs on every committed change of the field, including the programmatic setValue
				// at the end of refresh.
				if (findBillTF.getValue() != null) {
					String billNum = findBillTF.getValue().toString();
					Bill findBill = new Bill();
					findBill.setSession(Driver.currentSession);
					findBill.setState(Driver.currentState);
					// The typed number goes through Bill.removePadding before the lookup, so the
					// table item is found through the form the client uses, not the raw text.
					findBill.setBillNum(Bill.removePadding(billNum));
					System.out.println("find bill:" + findBill.getBillNum());
					// The table can select this bill only if the client's Bill equals an item
					// already in the table, because item IDs are Bill objects.
					Bill bill = ontClient.getBill(findBill.getState(), findBill.getBillNum(), findBill.getSession());
					billsTable.select(bill);
					// The item IDs are copied into a list only to find the bill's position for
					// scrolling.
					ArrayList<Bill> tableBills = new ArrayList<Bill>();
					for (Object item : billsTable.getItemIds()) {
						tableBills.add((Bill) item);
					}
					// Puts the found row a few lines below the top of the page instead of at the
					// very top. For example, index 20 gives first visible index 16. Indexes 0 to 5
					// are left as they are, and indexOf returns -1 when the bill is not in the
					// table, which is passed on unchanged.
					int index = tableBills.indexOf(bill);
					if (index > 5) {
						index = index - 4;
					}
					billsTable.setCurrentPageFirstItemIndex(index);
					// Setting the value fires the table's selection listener, which builds the
					// review columns for this bill.
					billsTable.setValue(bill);
				}
			}
		});
		// A fresh table replaces any earlier one. The bill-number listener above reads the field
		// when it runs, so it uses this new table.
		billsTable = new Table();
		// The bill-number column holds a Link component, so each row's number opens the bill's
		// page rather than showing plain text.
		billsTable.addContainerProperty("Bill #", Link.class, null, "Bill #",
				null, "b");
		billsTable.addContainerProperty("Title", String.class, null,
				"Title", null, "b");
		billsTable.addContainerProperty("Reviewed", String.class, null,
				"Reviewed", null, "c");
		// The Score column exists only for this one group. refreshBillsTable checks the same group
		// name so that each row array has exactly as many cells as there are columns.
		if (Driver.groupName.equals("NHLA")) {
			billsTable.addContainerProperty("Score", Double.class, null,
					"Score", null, "c");
		}
		// With testimony management on, the three ratios add up to 0.85 and Reviewed gets a share.
		// Without it, Reviewed has no ratio and Bill # and Title split the space 1:4.
		if (Driver.enableTestimonyManagement) {
			billsTable.setColumnExpandRatio("Bill #", 0.2f);
			billsTable.setColumnExpandRatio("Title", 0.4f);
			billsTable.setColumnExpandRatio("Reviewed", 0.25f);
		} else {
			billsTable.setColumnExpandRatio("Bill #", 0.2f);
			billsTable.setColumnExpandRatio("Title", 0.8f);
		}
		billsTable.setImmediate(true);
		billsTable.setSelectable(true);
		// In test mode or in the restricted view, the table first shows only the bills tied to the
		// current account. For users who are not restricted, the full load at the end of refresh
		// replaces this list.
		if (Driver.testMode || limited) {
			refreshBillsTable(ontClient.getBillsForAccount(Driver
					.getInstance().getCurrentUser()));
		}
		// Central selection handler: every change of the selected row, including a cleared
		// selection, passes through here and rebuilds the review columns.
		billsTable.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				Object selectedItemID = billsTable.getValue();
				// When the selection moves to another bill, or is cleared, after edits, the
				// accounts assigned to the previous bill get one message listing the changed
				// fields, with duplicates removed. This must run before the bill field is replaced.
				if (edited && bill != null) {
					MessageSender
							.sendEmail(
									ontClient
											.getAccountsAssignedToBill(bill),
									bill.getBillNum()
											+ " Review Edited by "
											+ Driver.getInstance()
													.getCurrentUser()
													.getFullName(),
									ontClient
											.makeListIntoMultiLineText(NHOntologyClientInterface
													.removeDuplicates(editedFields)),
									null);
				}
				// A new bill starts with a clean edit record, so the next message lists only edits
				// made on this bill.
				if (selectedItemID != null) {
					edited = false;
					editedFields = new ArrayList<String>();
					bill = (Bill) billsTable.getValue();
					updateUIForBill(bill);
					System.out.println(bill.getBillNum());
					// Driver.getInstance is checked for null before use. The selected bill is
					// published to Driver so that refresh can restore it later through the
					// bill-number field.
					if (Driver.getInstance() != null) {
						Driver.getInstance().setCurrentBill(bill);
					}
				} else {
					// On a cleared selection, the panel state and Driver's current bill are
					// cleared too, and updateUIForBill(null) leaves both right-hand columns empty.
					System.out.println("nothing selected in bills");
					edited = false;
					editedFields = new ArrayList<String>();
					bill = null;
					if (Driver.getInstance() != null) {
						Driver.getInstance().setCurrentBill(bill);
					}
					updateUIForBill(null);
				}
			}
		});

		// Captured as final so the filter listeners below keep using the account that was current
		// when refresh ran.
		final Account user = Driver.getInstance().getCurrentUser();
		ArrayList<String> options = ontClient
				.getBillFilterOptions(user);
		final ArrayList<String> selections = new ArrayList<String>();
		// A multi-select of saved filter options for the user. It starts with no selections
		// because the list passed in is empty.
		final MultiSelectComboBox filterCB = new MultiSelectComboBox(options,
				"Filters", selections);
		filterCB.setWidth("75%");
		// Each change queries the client with all selected filter names together and redraws the
		// table with the result. That result then becomes resultList for the hide checkboxes.
		filterCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				ArrayList<String> selectedItems = filterCB.getSelectedItems();
				for (String item : selectedItems) {
					// Debug output: each selected item and the numeric code of its last character.
					System.out
							.println(item + "|\t" + ((int) item.charAt(item.length()-1)));
				}
				ArrayList<Bill> results = ontClient.getBillsForFilter(
						user, selectedItems);
				refreshBillsTable(results);
			}
		});

		// Left column; its contents depend on limited, and the bills table is always added last.
		VerticalLayout billsTableLayout = new VerticalLayout();
		filterLayout = new VerticalLayout();
		filterLayout.setSpacing(true);
		filterFields = new VerticalLayout();
		filterFields.setSpacing(true);
		filterFields.setImmediate(true);
		// Single-choice filter type. Picking an option replaces the contents of filterFields with
		// an input for that type, and each of those inputs redraws the table on change.
		final ComboBox filterOptions = new ComboBox("Filter Option:");
		filterOptions.addItem("Category");
		filterOptions.addItem("Committee");
		filterOptions.addItem("Hearing Date");
		filterOptions.addItem("Keyword");
		filterOptions.addItem("Reviewer");
		filterOptions.setImmediate(true);
		filterLayout.addComponent(filterOptions);
		filterOptions.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				// Clearing the filter type also empties the table, so no bills are listed until
				// another filter is used.
				if (filterOptions.getValue() == null) {
					filterFields.removeAllComponents();
					billsTable.removeAllItems();
				} else {
					// The old input is removed first, so only one filter input is ever shown. The
					// checks below are separate ifs, but the option values are distinct, so at
					// most one of them matches.
					filterFields.removeAllComponents();
					String filterOption = filterOptions.getValue().toString();
					// Offers the category names the current user can see. Choosing one loads the
					// bills in that category for that user; clearing the choice empties the table.
					if (filterOption.equals("Category")) {
						final ComboBox catFilter = new ComboBox("Categories:");
						catFilter.setImmediate(true);
						catFilter.setSizeFull();
						for (Category cat : ontClient.getCategories(user)) {
							catFilter.addItem(cat.getName());
						}
						catFilter.addListener(new Property.ValueChangeListener() {

							public void valueChange(Property.ValueChangeEvent event) {
								if (catFilter.getValue() == null) {
									billsTable.removeAllItems();
								} else {
									String selCat = catFilter.getValue()
											.toString();
									ArrayList<Bill> bills = ontClient
											.getBillsInCategory(user,selCat);
									refreshBillsTable(bills);
								}

							}
						});
						filterFields.addComponent(catFilter);
						System.out.println("added cat filter");
					}
					// Each item is the title-cased committee name, a slash and the first character
					// of its body; for example, a body whose name begins with S gives an item
					// ending in "/S". That same text is then passed as the committee key to
					// getBillsInCommittees.
					if (filterOption.equals("Committee")) {
						final ComboBox commFilter = new ComboBox("Committees");
						commFilter.setImmediate(true);
						commFilter.setSizeFull();
						for (Committee comm : ontClient.getAllCommittees()) {
							commFilter.addItem(NHOntologyClientInterface.makeTitleCase(comm.getName()) + "/"
									+ comm.getBody().charAt(0));
						}
						commFilter.addListener(new Property.ValueChangeListener() {

							public void valueChange(Property.ValueChangeEvent event) {
								if (commFilter.getValue() == null) {
									billsTable.removeAllItems();
								} else {
									String selComm = commFilter.getValue()
											.toString();
									// getBillsInCommittees takes a list, so the single choice is
									// wrapped in a one-element list.
									ArrayList<String> comms = new ArrayList<String>();
									comms.add(selComm);
									ArrayList<Bill> bills = ontClient
											.getBillsInCommittees(comms);
									refreshBillsTable(bills);
								}
							}
						});
						filterFields.addComponent(commFilter);
						System.out.println("added comm filter");
					}
					// The whole field text is sent as one keyword string. Because the field is
					// immediate, the query runs when the value is committed, not on every
					// keystroke.
					if (filterOption.equals("Keyword")) {
						final TextField wordFilter = new TextField("Keywords");
						wordFilter.setImmediate(true);
						wordFilter.addListener(new Property.ValueChangeListener() {

							public void valueChange(Property.ValueChangeEvent event) {
								// Only null empties the table; an empty string is still sent to
								// getBillsWithKeywords.
								if (wordFilter.getValue() == null) {
									billsTable.removeAllItems();
								} else {
									String words = wordFilter.getValue()
											.toString();
									ArrayList<Bill> bills = ontClient
											.getBillsWithKeywords(words);
									refreshBillsTable(bills);
								}
							}
						});
						filterFields.addComponent(wordFilter);
						System.out.println("added keyword filter");
					}
					// Filters by hearing date within a range that starts at today and ends seven
					// days later. Both pickers run the same query, using both current values,
					// whenever either one changes.
					if (filterOption.equals("Hearing Date")) {
						final PopupDateField startDateCB = new PopupDateField();
						final PopupDateField endDateCB = new PopupDateField();
						Calendar today = Calendar.getInstance();
						Calendar nextWeek = Calendar.getInstance();
						// Calendar.add normalises across month ends; for example, the 28th of a
						// 30-day month plus 7 days gives the 5th of the next month.
						nextWeek.add(Calendar.DAY_OF_MONTH, 7);
						startDateCB.setCaption("Start:");
						startDateCB.setImmediate(true);
						startDateCB.setResolution(PopupDateField.RESOLUTION_DAY);
						// The start date is set before its listener is attached, so this call runs
						// no query.
						startDateCB.setValue(today.getTime());
						startDateCB.setWidth("200px");
						endDateCB.setWidth("200px");

						startDateCB.addListener(new Property.ValueChangeListener() {
							@Override
							public void valueChange(
									com.vaadin.data.Property.ValueChangeEvent event) {
								ArrayList<Bill> bills = ontClient
										.getBillsWithHearingsBetween(
												(Date) startDateCB.getValue(),
												(Date) endDateCB.getValue());
								refreshBillsTable(bills);
							}
						});
						endDateCB.setCaption("End:");
						endDateCB.setImmediate(true);
						endDateCB.setResolution(PopupDateField.RESOLUTION_DAY);
						endDateCB.addListener(new Property.ValueChangeListener() {
							@Override
							public void valueChange(
									com.vaadin.data.Property.ValueChangeEvent event) {
								ArrayList<Bill> bills = ontClient
										.getBillsWithHearingsBetween(
												(Date) startDateCB.getValue(),
												(Date) endDateCB.getValue());

								refreshBillsTable(bills);

							}
						});
						// The end date is set after both listeners are attached, so this call
						// fires the end listener once. That call runs the first query over today
						// to a week ahead.
						endDateCB.setValue(nextWeek.getTime());
						filterFields.addComponent(startDateCB);
						filterFields.addComponent(endDateCB);
						System.out.println("added hearing date filter");
					}
					// Lists peers of the current user by title-cased full name. Choosing one loads
					// the bills assigned to that peer.
					if (filterOption.equals("Reviewer")) {
						final ComboBox userFilter = new ComboBox("Name:");
						userFilter.setImmediate(true);
						userFilter.setSizeFull();
						for (Account user : ontClient
								.getPeerAccounts(Driver.getInstance().getCurrentUser())) {
							userFilter.addItem(NHOntologyClientInterface.makeTitleCase(user
									.getFullName()));
						}
						userFilter.addListener(new Property.ValueChangeListener() {

							public void valueChange(Property.ValueChangeEvent event) {
								if (userFilter.getValue() != null) {
									String selName = userFilter.getValue()
											.toString();
									Account selUser = null;
									// Looks up the chosen account by exact, case-sensitive
									// comparison of full names. If no peer's full name equals the
									// selected text, selUser stays null and is passed on as is.
									for (Account item : ontClient
											.getPeerAccounts(user)) {
										if (item.getFullName().equals(
												selName)) {
											selUser = item;
											break;
										}
									}
									ArrayList<Bill> bills = ontClient
											.getAssignedBills(selUser);
									refreshBillsTable(bills);
								} else {
									billsTable.removeAllItems();
								}
							}
						});
						filterFields.addComponent(userFilter);
						System.out.println("added comm filter");
					}
					// filterFields is added to filterLayout every time a filter type is chosen,
					// after its new input has been put in.
					filterLayout.addComponent(filterFields);
				}
			}
		});
		// The three hide checkboxes all use the same handler. refreshBillsTable reads the checkbox
		// states itself, so the handler only chooses which list to redraw from.
		hideLSRsCB = new CheckBox("Hide LSRs");
		hideLSRsCB.setImmediate(true);
		hideLSRsCB.setSizeFull();
		hideLSRsCB.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// This tests the multi-select filter, not the single-choice filter type. With only
				// a single-choice filter in use, a toggle reloads every bill instead of the
				// filtered list.
				if (filterCB.getValue() != null
						&& !filterCB.getValue().equals("")) {
					// refresh component based on what is selected
					// result list contains bills based on filter combobox
					refreshBillsTable(resultList);
				} else {
					// nothing is selected, or search combo box was cleared
					refreshBillsTable(ontClient
							.getAllBills(false));
				}
			}
		});
		// Hides bills that no longer need review, which means bills whose Reviewed column would
		// read Yes.
		hideReviewedCB = new CheckBox("Hide Reviewed Bills");
		hideReviewedCB.setImmediate(true);
		hideReviewedCB.setSizeFull();
		hideReviewedCB.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				if (filterCB.getValue() != null
						&& !filterCB.getValue().equals("")) {
					// refresh component based on what is selected
					// result list contains bills based on filter combobox
					refreshBillsTable(resultList);
				} else {
					// nothing is selected, or search combo box was cleared
					refreshBillsTable(ontClient
							.getAllBills(false));
				}
			}
		});
		// Hides bills still marked as needing review. With both this box and the one above ticked,
		// every bill is skipped.
		hideUnreviewedCB = new CheckBox("Hide Unreviewed Bills");
		hideUnreviewedCB.setImmediate(true);
		hideUnreviewedCB.setSizeFull();
		hideUnreviewedCB.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				if (filterCB.getValue() != null
						&& !filterCB.getValue().equals("")) {
					// refresh component based on what is selected
					// result list contains bills based on filter combobox
					refreshBillsTable(resultList);
				} else {
					// nothing is selected, or search combo box was cleared
					refreshBillsTable(ontClient
							.getAllBills(false));
				}
			}
		});
		// In the restricted view only the bills table is shown: no filters, no bill-number search
		// and no hide checkboxes. The hide checkboxes appear for only two groups.
		if (!limited) {
			billsTableLayout.addComponent(filterLayout);
			billsTableLayout.addComponent(findBillTF);
			if (Driver.groupName.equals("NHLA") || Driver.groupName.equals("NHAJ"))  {
				billsTableLayout.addComponent(hideLSRsCB);
				billsTableLayout.addComponent(hideReviewedCB);
				billsTableLayout.addComponent(hideUnreviewedCB);
			}
		}

		billsTableLayout.addComponent(billsTable);
		billsTableLayout.setSizeFull();
			
		textLayout = new VerticalLayout();
		textLayout.setSpacing(true);

		reviewLayout = new VerticalLayout();
		reviewLayout.setSpacing(true);

		// Made once per refresh and reused for every bill. updateUIForBill adds it to textLayout
		// each time, after clearing that layout.
		billTextTA = new RichTextArea();
		billTextTA.setImmediate(true);
		billTextTA.setReadOnly(true);
		billTextTA.setHeight("700px");
		billTextTA.setWidth("95%");

		// One row of three columns: bills table, bill text and review editors, sharing width 0.3,
		// 0.35 and 0.35.
		GridLayout layout = new GridLayout(3, 1);
		layout.setSpacing(true);
		layout.addComponent(billsTableLayout, 0, 0);
		layout.addComponent(textLayout, 1, 0);
		layout.addComponent(reviewLayout, 2, 0);
		layout.setColumnExpandRatio(0, 0.3f);
		layout.setColumnExpandRatio(1, 0.35f);
		layout.setColumnExpandRatio(2, 0.35f);

		setSizeFull();
		billsTable.setSizeFull();
		layout.setSizeFull();
		addComponent(layout);

		// Users who are not restricted start with every bill. getAllBills is called with false
		// here and in the checkbox handlers.
		if (!limited) {
			refreshBillsTable(ontClient.getAllBills(false));
		}
		// Restores the bill chosen earlier in this session. Setting the field fires its listener,
		// which looks the bill up, scrolls to it and selects it.
		if (Driver.getInstance()!=null && Driver.getInstance().getCurrentBill() != null) {
			findBillTF.setValue(Driver.getInstance().getCurrentBill().getBillNum());
		}
	}
	
	/**
	 * Empties both right-hand columns and, for a non-null bill, fills them with the version
	 * viewer, category and reviewer pickers, score groups, flag checkboxes, note editors and
	 * change history. Requires refresh to have created reviewLayout, textLayout and billTextTA.
	 * Every listener attached here captures the bill parameter, so it keeps writing to that bill
	 * even after the field changes.
	 */
	@SuppressWarnings("serial")
	protected void updateUIForBill(Bill bill) {
		reviewLayout.removeAllComponents();
		textLayout.removeAllComponents();

		// A null bill leaves both columns empty; this is how a cleared table selection is shown.
		if (bill == null) {
			return;
		}
		HorizontalLayout reviewerLayout = new HorizontalLayout();
		reviewerLayout.setSpacing(true);

		// Throughout this method each control gets its stored value before its listener is
		// attached, so loading a bill writes nothing back.
		final CheckBox reviewCheckBox = new CheckBox("Needs Review?");
		reviewCheckBox.setImmediate(true);
		reviewCheckBox.setValue(bill.isNeedsReview());
		reviewCheckBox.addListener(new Property.ValueChangeListener() {

			@Override
			public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
				// The boolean is stored as the text "true" or "false".
				String newValue = reviewCheckBox.booleanValue()+"";
				ontClient.setDataPropertyValue(bill.getBillResource(), "needsReview", newValue);
				// The old value is read from the bill before setNeedsReview runs, so the logged
				// change has the correct before and after values. Swapping these steps would log
				// the new value as both.
				ontClient.addValueChange(bill.getBillResource(), "needsReview", false, bill.isNeedsReview()+"", newValue, Driver.getInstance().getCurrentUser(), "Set " + bill.getBillNum() + " Needs Review to " + newValue, false, false);
				ontClient.addReviewChange(bill, "needsReview", false, bill.isNeedsReview()+"", newValue, Driver.getInstance().getCurrentUser(), "Set " + bill.getBillNum() + " Needs Review to " + newValue, false, false);
				bill.setNeedsReview(reviewCheckBox.booleanValue());
				// Removing and adding again moves the bill to the end of resultList;
				// refreshBillsTable sorts the list, so row order is unaffected. The redraw updates
				// the Reviewed column and the hide filters, then the bill is selected again. This
				// listener does not mark the bill as edited.
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
			}
		});
		reviewerLayout.addComponent(reviewCheckBox);
		//track bill check box
		final CheckBox trackCB = new CheckBox("Track Bill");
		trackCB.setImmediate(true);
		trackCB.setData(bill);
		trackCB.setValue(ontClient.isTracked(Driver.getInstance().getCurrentUser(), bill));
		// The checkbox is shown only if the user can log in, the group matches, and the view is
		// not restricted. Its click handler is attached either way.
		if (Driver.getInstance().getCurrentUser().isCanLogin() && Driver.groupName.equals("NHAJ")) {
			if (!limited) {
				reviewLayout.addComponent(trackCB);
			}
		}
		trackCB.addListener(new Button.ClickListener() {
			
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Ticking adds the bill to the current user's account; unticking removes it by the
				// bill's resource.
				Bill bill = (Bill) trackCB.getData();
				if (trackCB.booleanValue()) {
					ontClient.addBillToAccount(Driver.getInstance().getCurrentUser(), bill);
				} else {
					ontClient.removeBillFromAccount(Driver.getInstance().getCurrentUser(), bill.getBillResource());
				}
			}
		});
		reviewLayout.addComponent(reviewerLayout);
		Label titleLabel = new Label(bill.getTitle());
		reviewLayout.addComponent(titleLabel);
		Label statusLabel;
		// Status text is built only for bills that are not prefiled, in the form "summary;
		// House-x; Senate-y; current status with date".
		if (!bill.isPrefile()) {
			String status = "";
			status += bill.getSummaryStatus() + "; ";
			status += "House-" + bill.getHouseStatusFromCode() + "; ";
			status += "Senate-" + bill.getSenateStatusFromCode() + "; ";
			status += bill.getCurrentStatus().getDescWithDate();
			statusLabel = new Label(status);
			reviewLayout.addComponent(statusLabel);
		}

		// Category choices come from the admin account, so every reviewer sees the same list. A
		// null result is treated as no categories.
		ArrayList<Category> catOptions = ontClient.getCategories(ontClient.getUser("admin"));
		if (catOptions == null) {
			catOptions = new ArrayList<Category>();
		}
		ArrayList<String> billCats = ontClient.getBillCategories(bill);
		ArrayList<String> options = new ArrayList<String>();
		ArrayList<String> selections = new ArrayList<String>();
		if (billCats == null) {
			billCats = new ArrayList<String>();
		}
		System.out.println(bill.getBillNum() + " categories");
		System.out.println("cat options:" + catOptions);
		System.out.println("bill cats:" + billCats);
		// Each option is a category name, and it is preselected when the bill's category names
		// contain it. Names the bill has that are missing from the admin list are not offered.
		for (Category cat : catOptions) {
			options.add(cat.getName());
			if (billCats.contains(cat.getName())) {
				selections.add(cat.getName());
			}
		}
		final MultiSelectComboBox categoriesCB = new MultiSelectComboBox(options,
				"Categories:", selections);
		categoriesCB.setWidth("90%");
		categoriesCB.setImmediate(true);
		categoriesCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				// Compares each admin category with the new selection, changing only the
				// categories whose membership differs. Example: bill in {A}, selection {A, B}: A
				// is unchanged, and B is added with one value change and one review change. Only
				// real changes set edited and record "Category".
				final ArrayList<String> selectedCategories = categoriesCB.getSelectedItems();
				ArrayList<Category> allCategories = ontClient.getCategories(ontClient.getUser("admin"));
				for (Category category : allCategories) {
					boolean alreadyInCategory = ontClient.hasBillInCategory(bill, category);
					if (alreadyInCategory && !selectedCategories.contains(category.getName())) {
						ontClient.removeBillFromCategory(bill, category);
						// The value change is logged on the category's resource, while the review
						// change is logged on the bill, so the history shows in both places.
						ontClient.addValueChange(category.getCatResource(), "categorizes", false, "true", "false", Driver.getInstance().getCurrentUser(), "De-Categorize " + bill.getBillNum() + " from " + category.getName(), false, false);
						ontClient.addReviewChange(bill, "categorizes", false, "true", "false", Driver.getInstance().getCurrentUser(), "De-Categorize " + bill.getBillNum() + " from " + category.getName(), false, false);
						edited = true;
						editedFields.add("Category");
					}
					if (!alreadyInCategory && selectedCategories.contains(category.getName())) {
						ontClient.addBillToCategory(bill, category);
						ontClient.addValueChange(category.getCatResource(), "categorizes", false, "false", "true", Driver.getInstance().getCurrentUser(), "Categorize " + bill.getBillNum() + " in " + category.getName(), false, false);
						ontClient.addReviewChange(bill, "categorizes", false, "false", "true", Driver.getInstance().getCurrentUser(), "Categorize " + bill.getBillNum() + " in " + category.getName(), false, false);
						edited = true;
						editedFields.add("Category");
					}
				}
				// The caption lists the current selection, so the chosen categories stay visible
				// while the drop-down is closed.
				categoriesCB.setCaption("Categories: " + NHOntologyClientInterface.makeListIntoString(selectedCategories));
			}
		});
		categoriesCB.setCaption("Categories: " + NHOntologyClientInterface.makeListIntoString(selections));
		reviewLayout.addComponent(categoriesCB);
		textLayout.setImmediate(true);
		textLayout.removeAllComponents();

		System.out.println("docs:" + bill.getDocs());
		// Version chooser. Each document is listed by name, and choosing one loads that document's
		// text into the read-only area.
		final ArrayList<BillDocument> docs = bill.getDocs();
		final ComboBox docsCB = new ComboBox("Bill Versions:");
		for (BillDocument doc : docs) {
			docsCB.addItem(doc.getName());
		}
		docsCB.setImmediate(true);
		docsCB.setWidth("200px");
		textLayout.addComponent(docsCB);
		textLayout.addComponent(billTextTA);
		docsCB.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {

				Object val = docsCB.getValue();
				if (val != null) {
					String selName = (String) val;
					for (BillDocument doc : docs) {
						// Every document whose name matches is loaded in turn, so if two versions
						// share a name the last one wins.
						if (doc.getName().equals(selName)) { // get url
							// The download is saved under a name made of bill number, session and
							// document name joined by underscores. Its text is read back from that
							// file.
							File file = NHOntologyClientInterface.downloadFile(doc.getUrl(),
									bill.getBillNum() + "_"
											+ bill.getSession() + "_"
											+ doc.getName(), false);
							String html = NHOntologyClientInterface.getTextOfFile(file);
							if (Driver.testMode) {
								System.out.println("doc html\n" + html);
							} else {
								System.out.println("download text:"
										+ doc.getUrl() + "\t"
										+ file.getAbsolutePath() + "\t"
										+ file.length());
							}
							// A read-only field refuses setValue, so read-only is lifted just for
							// the write and set again at once.
							billTextTA.setReadOnly(false);
							billTextTA.setImmediate(true);
							billTextTA.setValue(html);
							billTextTA.setReadOnly(true);
						}
					}
				} else {
					// Clearing the chooser blanks the text area with the same read-only toggle.
					billTextTA.setReadOnly(false);
					billTextTA.setValue("");
					billTextTA.setReadOnly(true);
				}
			}
		});
		// The area is blanked first so a bill with no versions does not show the previous bill's
		// text.
		billTextTA.setReadOnly(false);
		billTextTA.setValue("");
		billTextTA.setReadOnly(true);
		// The chooser's listener is already attached, so selecting the first version here loads
		// its text right away.
		if (docs.size() > 0) {
			docsCB.setValue(docs.get(0).getName());
		}

		// One configuration is shared by all five note editors: compact, no element path, no
		// resizing, and a single toolbar line that includes the save button.
		CKEditorConfig config = new CKEditorConfig();
		config.useCompactTags();
		config.setWidth("100%");
		config.disableElementsPath();
		config.setResizeEnabled(false);
		config.setToolbarCanCollapse(false);
		config.enableVaadinSavePlugin();
		config.addToRemovePlugins("elementspath");
		config.addCustomToolbarLine("{ name: 'styles', items : ['PasteFromWord','VaadinSave','NumberedList','BulletedList','Outdent','Indent','-','Bold','Italic','Strike','Underline','-','Undo','Redo'] }");

		// Field name to stored text for this bill, read once. Each editor's initial value, and the
		// previous value logged by its listener, come from this map.
		final HashMap<String, String> billNotes = ontClient
				.getFieldValueMapForBill(bill);
		System.out.println(billNotes);

		String noteName = "";
		String value = "";
		final CKEditorTextField summaryTA = new CKEditorTextField(config);
		noteName = "Bill Summary";
		summaryTA.setSizeFull();
		summaryTA.setHeight("175px");
		value = "";
		// The assignment inside the condition sets value from the map; a missing note falls back
		// to the empty string.
		if ((value = billNotes.get(noteName)) == null) {
			value = "";
		}
		summaryTA.setCaption(noteName);
		summaryTA.setValue(value);
		summaryTA.setReadOnly(false);
		// The editor's data holds the custom field resource for this note.
		summaryTA.setData(ontClient.getCustomFieldResource(
				bill, noteName));
		summaryTA.commit();
		summaryTA.setImmediate(true);
		summaryTA.addListener(new Property.ValueChangeListener() {

			@Override
			public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
				// Every note editor saves in the same steps: strip one leading paragraph tag,
				// clean the text, store it, then log one ValueChange both as a general change and
				// as a review change on the bill.
				String noteName = "Bill Summary";
				String prevValue = "";
				if (billNotes.get(noteName) != null) {
					prevValue = billNotes.get(noteName);
				}
				String newValue = summaryTA.getValue().toString();
				// drop the editor's leading paragraph tag
				if (newValue.startsWith("<p>")) {
					// Only the opening tag is removed; for example, "<p>Text</p>" becomes
					// "Text</p>". The result is then cleaned by BillsView.cleanText.
					newValue = newValue.substring(3);
				}
				newValue = BillsView.cleanText(newValue);
				ontClient.setFieldValue(bill, noteName, newValue);
				System.out.println("setting bill summary for " + bill.getBillNum() + " to " + summaryTA.getValue().toString());
				// The field resource is fetched again after setFieldValue, so the log entry names
				// the resource that now holds the value.
				Resource fieldResource = ontClient.getCustomFieldResource(bill, noteName);
				ValueChange valueChange = new ValueChange();
				valueChange.setResourceName(ontClient.getResourceName(fieldResource));
				valueChange.setPropertyName(ontClient.getResourceName(ontClient.getSesameProperty("hasFieldValue")));
				// The previous and new values are passed through AES.encrypt and the change is
				// marked as encrypted. The history table decrypts only changes carrying that mark.
				valueChange.setEncrypted(true);
				valueChange.setPrevValue(AES.encrypt(prevValue));
				valueChange.setNewValue(AES.encrypt(newValue));
				valueChange.setChangerResourceName(ontClient.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				valueChange.setTime(new Date());
				valueChange.setDescription(bill.getBillNum() + " " + noteName);
				ontClient.addValueChangeItem(valueChange);
				ontClient.addReviewChangeItemToBill(bill, valueChange);
				edited = true;
				editedFields.add("Bill Summary");

				// The caption shows the save time, since saving happens with no separate save step
				// on the screen.
				summaryTA.setCaption(noteName + " Saved @ "
						+ ontClient.getTimeStamp());
				edited = true;
			}
		});

		// Same steps as the summary editor, for the note stored under "Constitution Note".
		final CKEditorTextField constitutionNoteTA = new CKEditorTextField(config);
		noteName = "Constitution Note";
		constitutionNoteTA.setSizeFull();
		constitutionNoteTA.setHeight("175px");
		value = "";
		if ((value = billNotes.get(noteName)) == null) {
			value = "";
		}
		constitutionNoteTA.setCaption(noteName);
		constitutionNoteTA.setValue(value);
		constitutionNoteTA.setReadOnly(false);
		constitutionNoteTA.setData(ontClient
				.getCustomFieldResource(bill, noteName));
		constitutionNoteTA.commit();
		constitutionNoteTA.setImmediate(true);
		constitutionNoteTA.addListener(new Property.ValueChangeListener() {

			@Override
			public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
				String noteName = "Constitution Note";
				String prevValue = "";
				if (billNotes.get(noteName) != null) {
					prevValue = billNotes.get(noteName);
				}
				String newValue = constitutionNoteTA.getValue().toString();
				if (newValue.startsWith("<p>")) {
					newValue = newValue.substring(3);
				}
				newValue = BillsView.cleanText(newValue);
				ontClient.setFieldValue(bill, noteName, newValue);
				System.out.println("setting constitution note for " + bill.getBillNum() + " to " + constitutionNoteTA.getValue().toString());
				Resource fieldResource = ontClient.getCustomFieldResource(bill, noteName);
				ValueChange valueChange = new ValueChange();
				valueChange.setResourceName(ontClient.getResourceName(fieldResource));
				valueChange.setPropertyName(ontClient.getResourceName(ontClient.getSesameProperty("hasFieldValue")));
				valueChange.setEncrypted(true);
				valueChange.setPrevValue(AES.encrypt(prevValue));
				valueChange.setNewValue(AES.encrypt(newValue));
				valueChange.setChangerResourceName(ontClient.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				valueChange.setTime(new Date());
				valueChange.setDescription(bill.getBillNum() + " " + noteName);
				ontClient.addValueChangeItem(valueChange);
				ontClient.addReviewChangeItemToBill(bill, valueChange);
				constitutionNoteTA.setCaption(noteName + " Saved @ "
						+ ontClient.getTimeStamp());
				edited = true;
				editedFields.add("Constitution Note");
			}
		});

		// Same steps as the summary editor, for the note stored under "Review Note".
		final CKEditorTextField reviewNoteTA = new CKEditorTextField(config);
		noteName = "Review Note";
		reviewNoteTA.setSizeFull();
		reviewNoteTA.setHeight("175px");
		value = "";
		if ((value = billNotes.get(noteName)) == null) {
			value = "";
		}
		reviewNoteTA.setCaption(noteName);
		reviewNoteTA.setValue(value);
		reviewNoteTA.setReadOnly(false);
		reviewNoteTA.setData(ontClient
				.getCustomFieldResource(bill, noteName));
		reviewNoteTA.commit();
		reviewNoteTA.setImmediate(true);
		reviewNoteTA.addListener(new Property.ValueChangeListener() {

			@Override
			public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
				String noteName = "Review Note";
				String prevValue = "";
				if (billNotes.get(noteName) != null) {
					prevValue = billNotes.get(noteName);
				}
				String newValue = reviewNoteTA.getValue().toString();
				if (newValue.startsWith("<p>")) {
					newValue = newValue.substring(3);
				}
				newValue = BillsView.cleanText(newValue);
				ontClient.setFieldValue(bill, noteName, newValue);
				System.out.println("setting review note for " + bill.getBillNum() + " to " + reviewNoteTA.getValue().toString());
				Resource fieldResource = ontClient.getCustomFieldResource(bill, noteName);
				ValueChange valueChange = new ValueChange();
				valueChange.setResourceName(ontClient.getResourceName(fieldResource));
				valueChange.setPropertyName(ontClient.getResourceName(ontClient.getSesameProperty("hasFieldValue")));
				valueChange.setEncrypted(true);
				valueChange.setPrevValue(AES.encrypt(prevValue));
				valueChange.setNewValue(AES.encrypt(newValue));
				valueChange.setChangerResourceName(ontClient.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				valueChange.setTime(new Date());
				valueChange.setDescription(bill.getBillNum() + " " + noteName);
				ontClient.addValueChangeItem(valueChange);
				ontClient.addReviewChangeItemToBill(bill, valueChange);
				reviewNoteTA.setCaption(noteName + " Saved @ "
						+ ontClient.getTimeStamp());
				edited = true;
				editedFields.add("Review Note");
			}
		});
		// Same steps again for "Pro-Liberty Talking Points". The edited-field label recorded is
		// the shorter "Pro-Liberty Note".
		final CKEditorTextField proLibertyNoteTA = new CKEditorTextField(config);
		noteName = "Pro-Liberty Talking Points";
		proLibertyNoteTA.setSizeFull();
		proLibertyNoteTA.setHeight("175px");
		value = "";
		if ((value = billNotes.get(noteName)) == null) {
			value = "";
		}
		proLibertyNoteTA.setCaption(noteName);
		proLibertyNoteTA.setValue(value);
		proLibertyNoteTA.setReadOnly(false);
		proLibertyNoteTA.setData(ontClient.getCustomFieldResource(
				bill, noteName));
		proLibertyNoteTA.commit();
		proLibertyNoteTA.setImmediate(true);
		proLibertyNoteTA.addListener(new Property.ValueChangeListener() {

			@Override
			public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
				String noteName = "Pro-Liberty Talking Points";
				String prevValue = "";
				if (billNotes.get(noteName) != null) {
					prevValue = billNotes.get(noteName);
				}
				String newValue = proLibertyNoteTA.getValue().toString();
				if (newValue.startsWith("<p>")) {
					newValue = newValue.substring(3);
				}
				newValue = BillsView.cleanText(newValue);
				ontClient.setFieldValue(bill, noteName, newValue);
				System.out.println("setting pro-liberty note for " + bill.getBillNum() + " to " + proLibertyNoteTA.getValue().toString());
				Resource fieldResource = ontClient.getCustomFieldResource(bill, noteName);
				ValueChange valueChange = new ValueChange();
				valueChange.setResourceName(ontClient.getResourceName(fieldResource));
				valueChange.setPropertyName(ontClient.getResourceName(ontClient.getSesameProperty("hasFieldValue")));
				valueChange.setEncrypted(true);
				valueChange.setPrevValue(AES.encrypt(prevValue));
				valueChange.setNewValue(AES.encrypt(newValue));
				valueChange.setChangerResourceName(ontClient.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				valueChange.setTime(new Date());
				valueChange.setDescription(bill.getBillNum() + " " + noteName);
				ontClient.addValueChangeItem(valueChange);
				ontClient.addReviewChangeItemToBill(bill, valueChange);
				edited = true;
				editedFields.add("Pro-Liberty Note");
				proLibertyNoteTA.setCaption(noteName + " Saved @ "
						+ ontClient.getTimeStamp());
			}
		});
		// Same steps again for "Anti-Liberty Talking Points", recorded as "Anti-Liberty Note" in
		// the edited fields.
		final CKEditorTextField antiLibertyNoteTA = new CKEditorTextField(config);
		noteName = "Anti-Liberty Talking Points";
		antiLibertyNoteTA.setSizeFull();
		antiLibertyNoteTA.setHeight("175px");
		value = "";
		if ((value = billNotes.get(noteName)) == null) {
			value = "";
		}
		antiLibertyNoteTA.setCaption(noteName);
		antiLibertyNoteTA.setValue(value);
		antiLibertyNoteTA.setReadOnly(false);
		antiLibertyNoteTA.setData(ontClient
				.getCustomFieldResource(bill, noteName));
		antiLibertyNoteTA.commit();
		antiLibertyNoteTA.setImmediate(true);
		antiLibertyNoteTA.addListener(new Property.ValueChangeListener() {

			@Override
			public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
				String noteName = "Anti-Liberty Talking Points";
				String prevValue = "";
				if (billNotes.get(noteName) != null) {
					prevValue = billNotes.get(noteName);
				}
				String newValue = antiLibertyNoteTA.getValue().toString();
				if (newValue.startsWith("<p>")) {
					newValue = newValue.substring(3);
				}
				newValue = BillsView.cleanText(newValue);
				ontClient.setFieldValue(bill, noteName, newValue);
				System.out.println("setting anti-liberty note for " + bill.getBillNum() + " to " + antiLibertyNoteTA.getValue().toString());
				Resource fieldResource = ontClient.getCustomFieldResource(bill, noteName);
				ValueChange valueChange = new ValueChange();
				valueChange.setResourceName(ontClient.getResourceName(fieldResource));
				valueChange.setPropertyName(ontClient.getResourceName(ontClient.getSesameProperty("hasFieldValue")));
				valueChange.setEncrypted(true);
				valueChange.setPrevValue(AES.encrypt(prevValue));
				valueChange.setNewValue(AES.encrypt(newValue));
				valueChange.setChangerResourceName(ontClient.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
				valueChange.setTime(new Date());
				valueChange.setDescription(bill.getBillNum() + " " + noteName);
				ontClient.addValueChangeItem(valueChange);
				ontClient.addReviewChangeItemToBill(bill, valueChange);
				edited = true;
				editedFields.add("Anti-Liberty Note");
				antiLibertyNoteTA.setCaption(noteName + " Saved @ "
						+ ontClient.getTimeStamp());
			}
		});
		
		//score layout 
		GridLayout scoresLayout = new GridLayout(2, 7);
		scoresLayout.setSpacing(true);
		// Single-choice score. With null selection disallowed, the listener can always call
		// toString on the value. An empty stored score shows as "Unsure".
		OptionGroup libertyScoreCB = new OptionGroup(
				"Liberty Friendly");
		libertyScoreCB.setImmediate(true);
		libertyScoreCB.addItem("Unsure");
		libertyScoreCB.addItem("Anti-Liberty");
		libertyScoreCB.addItem("Neutral");
		libertyScoreCB.addItem("Pro-Liberty");
		libertyScoreCB.setNullSelectionAllowed(false);
		System.out.println("liberty rating score:"
				+ bill.getLibertyRatingScore());
		if (bill.getLibertyRatingScore().length() > 0) {
			libertyScoreCB.setValue(bill.getLibertyRatingScore());
		} else {
			libertyScoreCB.setValue("Unsure");
		}
		// Every score listener follows the same order: store the new text, log it with the bill's
		// old score read before the setter, update the bill, redraw the table from resultList,
		// select the bill again, and record the field name. Reading the old value after the setter
		// would log the new value twice.
		libertyScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = libertyScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasLibertyRatingScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasLibertyRatingScore", false, bill.getLibertyRatingScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Liberty Rating to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasLibertyRatingScore", false, bill.getLibertyRatingScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Liberty Rating to "
						+ newValue, false, false);
				bill.setLibertyRatingScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				// The redraw brings the Score column, where shown, and the hide filters up to date
				// for this bill.
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Liberty Friendly Score");
			}
		});
		libertyScoreCB.setWidth("250px");
	
		// Impact score; an empty stored value shows as "Unsure". It follows the same write, log,
		// redraw and reselect steps.
		OptionGroup impactScoreCB = new OptionGroup(
				"Impact");
		impactScoreCB.setImmediate(true);
		impactScoreCB.addItem("Unsure");
		impactScoreCB.addItem("High Impact");
		impactScoreCB.addItem("Average Impact");
		impactScoreCB.addItem("Low Impact");
		impactScoreCB.setNullSelectionAllowed(false);
		System.out.println("impact rating score:"
				+ bill.getImpactRatingScore());
		if (bill.getImpactRatingScore().length() > 0) {
			impactScoreCB.setValue(bill.getImpactRatingScore());
		} else {
			impactScoreCB.setValue("Unsure");
		}
		impactScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = impactScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasImpactRatingScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasImpactRatingScore", false, bill.getImpactRatingScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Impact to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasImpactRatingScore", false, bill.getImpactRatingScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Impact to "
						+ newValue, false, false);
				bill.setImpactRatingScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Impact Rating Score");
			}
		});
		impactScoreCB.setWidth("100%");
		scoresLayout.addComponent(impactScoreCB);
		
		// Civil-rights score; an empty stored value falls back to "n/a", as it does for the
		// remaining three-option groups below.
		OptionGroup civilRightsScoreCB = new OptionGroup(
				"Civil Rights");
		civilRightsScoreCB.setImmediate(true);
		civilRightsScoreCB.addItem("Protects Rights");
		civilRightsScoreCB.addItem("n/a");
		civilRightsScoreCB.addItem("Demeans or Eliminates Rights");
		civilRightsScoreCB.setDescription("Does this bill protect the rights of the people or supplant them with new government granted privileges?");
		civilRightsScoreCB.setNullSelectionAllowed(false);
		if (bill.getCivilRightsScore().length() > 0) {
			civilRightsScoreCB.setValue(bill.getCivilRightsScore());
		} else {
			civilRightsScoreCB.setValue("n/a");
		}
		civilRightsScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = civilRightsScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasCivilRightsScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasCivilRightsScore", false, bill.getCivilRightsScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Civil Rights Score to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasCivilRightsScore", false, bill.getCivilRightsScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Civil Rights Score to "
						+ newValue, false, false);
				bill.setCivilRightsScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Civil Rights Score");
			}
		});
		civilRightsScoreCB.setWidth("100%");
		scoresLayout.addComponent(civilRightsScoreCB);
		// Personal-responsibility score, with the same fallback and the same listener steps.
		OptionGroup personalResponsibilityScoreCB = new OptionGroup(
				"Personal Responsibility");
		personalResponsibilityScoreCB.setImmediate(true);
		personalResponsibilityScoreCB.addItem("Increases Personal Responsibility");
		personalResponsibilityScoreCB.addItem("n/a");
		personalResponsibilityScoreCB.addItem("Promotes Protectionism or Victimhood");
		personalResponsibilityScoreCB.setDescription("Does this bill increase the personal responsibility of individuals or does it promote protectionism or victimhood?");
		personalResponsibilityScoreCB.setNullSelectionAllowed(false);
		if (bill.getPersonalResponsibilityScore().length() > 0) {
			personalResponsibilityScoreCB.setValue(bill.getPersonalResponsibilityScore());
		} else {
			personalResponsibilityScoreCB.setValue("n/a");
		}
		personalResponsibilityScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = personalResponsibilityScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasPersonalResponsibilityScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasPersonalResponsibilityScore", false, bill.getPersonalResponsibilityScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Personal Responsibility Score to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasPersonalResponsibilityScore", false, bill.getPersonalResponsibilityScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Personal Responsibility Score to "
						+ newValue, false, false);
				bill.setPersonalResponsibilityScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Personal Responsibility Score");
			}
		});
		personalResponsibilityScoreCB.setWidth("100%");
		scoresLayout.addComponent(personalResponsibilityScoreCB);
		// Right-to-property score, stored under hasRightToPropertyScore.
		OptionGroup propertyScoreCB = new OptionGroup(
				"Right to Property");
		propertyScoreCB.setImmediate(true);
		propertyScoreCB.addItem("Protects Private Property");
		propertyScoreCB.addItem("n/a");
		propertyScoreCB.addItem("Takes or Controls Someone Else's Property");
		propertyScoreCB.setDescription("Does this bill protect personal property?");
		propertyScoreCB.setNullSelectionAllowed(false);
		if (bill.getRightToPropertyScore().length() > 0) {
			propertyScoreCB.setValue(bill.getRightToPropertyScore());
		} else {
			propertyScoreCB.setValue("n/a");
		}
		propertyScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = propertyScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasRightToPropertyScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasRightToPropertyScore", false, bill.getRightToPropertyScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Right to Property Score to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasRightToPropertyScore", false, bill.getRightToPropertyScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Right to Property Score to "
						+ newValue, false, false);
				bill.setRightToPropertyScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Right to Property Score");
			}
		});
		propertyScoreCB.setWidth("100%");
	
		// Clarity score, stored under hasClarityScore.
		OptionGroup clarityScoreCB = new OptionGroup(
				"Clarity");
		clarityScoreCB.setImmediate(true);
		clarityScoreCB.addItem("Honest and Clear");
		clarityScoreCB.addItem("n/a");
		clarityScoreCB.addItem("Duplicitous and/or Vague");
		clarityScoreCB.setDescription("Is this legislation written clearly?");
		clarityScoreCB.setNullSelectionAllowed(false);
		if (bill.getClarityScore().length() > 0) {
			clarityScoreCB.setValue(bill.getClarityScore());
		} else {
			clarityScoreCB.setValue("n/a");
		}
		clarityScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = clarityScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(), "hasClarityScore",
						newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasClarityScore", false, bill.getClarityScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Clarity Score to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasClarityScore", false, bill.getClarityScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Clarity Score to "
						+ newValue, false, false);
				bill.setClarityScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Clarity Score");
			}
		});
		clarityScoreCB.setWidth("100%");
		scoresLayout.addComponent(clarityScoreCB);

		// Accountability score, stored under hasAccountabilityScore.
		OptionGroup accountabilityScoreCB = new OptionGroup(
				"Accountability");
		accountabilityScoreCB.setImmediate(true);
		accountabilityScoreCB.addItem("Increases/Retains Accountability");
		accountabilityScoreCB.addItem("n/a");
		accountabilityScoreCB.addItem("Reduces Accountability or Absolves Blame");
		accountabilityScoreCB.setDescription("Does this bill absolve officials and agencies of civic responsibility or hold them liable for abuses?");
		accountabilityScoreCB.setNullSelectionAllowed(false);
		if (bill.getAccountabilityScore().length() > 0) {
			accountabilityScoreCB.setValue(bill.getAccountabilityScore());
		} else {
			accountabilityScoreCB.setValue("n/a");
		}
		accountabilityScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = accountabilityScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasAccountabilityScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasAccountabilityScore", false, bill.getAccountabilityScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Accountability Score to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasAccountabilityScore", false, bill.getAccountabilityScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Accountability Score to "
						+ newValue, false, false);
				bill.setAccountabilityScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Accountability Score");
			}
		});
		accountabilityScoreCB.setWidth("100%");
		scoresLayout.addComponent(accountabilityScoreCB);


		// Constitutionality score, stored under hasConstitutionalityScore.
		OptionGroup constScoreCB = new OptionGroup(
				"Constitutionality");
		constScoreCB.setImmediate(true);
		constScoreCB.addItem("Constitutionally Legal");
		constScoreCB.addItem("n/a");
		constScoreCB.addItem("Unconstitutional");
		constScoreCB
		.setDescription("Does this bill adhere to the letter of the law established by the New Hampshire Constitution?");
		constScoreCB.setNullSelectionAllowed(false);
		if (bill.getConstitutionalityScore().length() > 0) {
			constScoreCB
			.setValue(bill.getConstitutionalityScore());
		} else {
			constScoreCB.setValue("n/a");
		}
		constScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = constScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasConstitutionalityScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasConstitutionalityScore", false, bill.getConstitutionalityScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Constitutionality Score to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasConstitutionalityScore", false, bill.getConstitutionalityScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Constitutionality Score to "
						+ newValue, false, false);
				bill.setConstitutionalityScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Constitutionality Score");
			}
		});
		constScoreCB.setWidth("100%");
		scoresLayout.addComponent(constScoreCB);
		// Enforcibility score, stored under hasEnforcibilityScore.
		OptionGroup enforcibilityScoreCB = new OptionGroup(
				"Enforcibility");
		enforcibilityScoreCB.setImmediate(true);
		enforcibilityScoreCB.addItem("Easily Enforceable");
		enforcibilityScoreCB.addItem("n/a");
		enforcibilityScoreCB.addItem("Unenforceable or Arduous");
		enforcibilityScoreCB.setDescription("Is this legislation easily enforceable or arduously burdensome, perhaps unenforceable?");
		enforcibilityScoreCB.setNullSelectionAllowed(false);
		if (bill.getEnforcibilityScore().length() > 0) {
			enforcibilityScoreCB.setValue(bill.getEnforcibilityScore());
		} else {
			enforcibilityScoreCB.setValue("n/a");
		}
		enforcibilityScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = enforcibilityScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasEnforcibilityScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasEnforcibilityScore", false, bill.getEnforcibilityScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Enforcibility Score to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasEnforcibilityScore", false, bill.getEnforcibilityScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Enforcibility Score to "
						+ newValue, false, false);
				bill.setEnforcibilityScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Enforcibility Score");
			}
		});
		enforcibilityScoreCB.setWidth("100%");
		scoresLayout.addComponent(enforcibilityScoreCB);
		// Regulations score. The edited-field label recorded is "Regulations Score".
		OptionGroup regScoreCB = new OptionGroup(
				"Regulations/Bureaucracy");
		regScoreCB.setImmediate(true);
		regScoreCB.addItem("Reduces Bureaucracy or Lessens Regulation");
		regScoreCB.addItem("n/a");
		regScoreCB.addItem("Increases Bureaucracy or Regulation");
		regScoreCB.setDescription("Does this bill decrease or increase bureaucratic and regulatory infrastructure?");
		regScoreCB.setNullSelectionAllowed(false);
		if (bill.getRegulationsScore().length() > 0) {
			regScoreCB.setValue(bill.getRegulationsScore());
		} else {
			regScoreCB.setValue("n/a");
		}
		regScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = regScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasRegulationsScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasRegulationsScore", false, bill.getRegulationsScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Regulations/Bureaucracy Score to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasRegulationsScore", false, bill.getRegulationsScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Regulations/Bureaucracy Score to "
						+ newValue, false, false);
				bill.setRegulationsScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Regulations Score");
			}
		});
		regScoreCB.setWidth("100%");
		scoresLayout.addComponent(regScoreCB);
		// Fiscal-impact score with four options; an empty stored value falls back to "None" rather
		// than "n/a".
		OptionGroup fiscalScoreCB = new OptionGroup(
				"Fiscal Impact");
		fiscalScoreCB.setImmediate(true);
		fiscalScoreCB.addItem("Positive impact");
		fiscalScoreCB.addItem("Low negative impact");
		fiscalScoreCB.addItem("None");
		fiscalScoreCB.addItem("Considerable negative impact");
		fiscalScoreCB
				.setDescription("Is the fiscal impact of this bill on private citizens positive, none, or negative? (A positive fiscal impact would be where a bill reduces taxes or costs.)");
		fiscalScoreCB.setNullSelectionAllowed(false);
		if (bill.getFiscalImpactScore().length() > 0) {
			fiscalScoreCB.setValue(bill.getFiscalImpactScore());
		} else {
			fiscalScoreCB.setValue("None");
		}
		fiscalScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = fiscalScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasFiscalImpactScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasFiscalImpactScore", false, bill.getFiscalImpactScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Fiscal Impact Score to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasFiscalImpactScore", false, bill.getFiscalImpactScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Fiscal Impact Score to "
						+ newValue, false, false);
				bill.setFiscalImpactScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Fiscal Impact Score");
			}
		});
		fiscalScoreCB.setWidth("100%");
		scoresLayout.addComponent(fiscalScoreCB);
		// Taxation score, stored under hasTaxationScore.
		OptionGroup taxationScoreCB = new OptionGroup(
				"Taxation");
		taxationScoreCB.setImmediate(true);
		taxationScoreCB.addItem("Fee for users");
		taxationScoreCB.addItem("n/a");
		taxationScoreCB.addItem("Tax on everyone");
		taxationScoreCB.setDescription("Does this legislation charge everyone for its costs or only those who will use it?");
		taxationScoreCB.setNullSelectionAllowed(false);
		if (bill.getTaxationScore().length() > 0) {
			taxationScoreCB.setValue(bill.getTaxationScore());
		} else {
			taxationScoreCB.setValue("n/a");
		}
		taxationScoreCB.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				String newValue = taxationScoreCB.getValue().toString();
				ontClient.setDataPropertyValue(bill.getBillResource(),
						"hasTaxationScore", newValue);
				ontClient.addValueChange(bill.getBillResource(), "hasTaxationScore", false, bill.getTaxationScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Taxation Score to "
						+ newValue, false, false);
				ontClient.addReviewChange(bill, "hasTaxationScore", false, bill.getTaxationScore(), newValue, Driver.getInstance().getCurrentUser(), "Set "
						+ bill.getBillNum() + " Taxation Score to "
						+ newValue, false, false);
				bill.setTaxationScore(newValue);
				resultList.remove(bill);
				resultList.add(bill);
				refreshBillsTable(resultList);
				billsTable.setValue(bill);
				billsTable.select(bill);
				edited = true;
				editedFields.add("Taxation Score");
			}
		});
		taxationScoreCB.setWidth("100%");

        HorizontalLayout cbLayout = new HorizontalLayout();
        cbLayout.setSpacing(true);
        // Each flag checkbox stores its boolean as "true" or "false" and logs both changes with
        // the old flag read first. Unlike the score groups, these do not redraw the table.
        final CheckBox studyCB = new CheckBox("Study Committee?");
        studyCB.setImmediate(true);
        studyCB.setDescription("Does this bill only seek to create a study committee?");
        studyCB.setValue(bill.isStudyCommitteeBill());
        studyCB.addListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
                String newValue = studyCB.booleanValue() + "";
                ontClient.setDataPropertyValue(bill.getBillResource(), "isStudyCommitteeBill", newValue);
                ontClient.addValueChange(bill.getBillResource(), "isStudyCommitteeBill", false, bill.isStudyCommitteeBill() + "", newValue, Driver.getInstance().getCurrentUser(), "Set " + bill.getBillNum() + " Is Study Committee Bill to " + newValue, false, false);
                ontClient.addReviewChange(bill, "isStudyCommitteeBill", false, bill.isStudyCommitteeBill() + "", newValue, Driver.getInstance().getCurrentUser(), "Set " + bill.getBillNum() + " Is Study Committee Bill to " + newValue, false, false);
                bill.setStudyCommitteeBill(studyCB.booleanValue());
                edited = true;
                editedFields.add("Is Study Committee?");
            }
        });
        studyCB.setSizeFull();
        cbLayout.addComponent(studyCB);

        final CheckBox reportCardCandidateCB = new CheckBox("Report Card candidate?");
        reportCardCandidateCB.setImmediate(true);
        reportCardCandidateCB.setDescription("Is this bill exemplary in some way, such that it should be included on the Legislative Report Card?");
        reportCardCandidateCB.setValue(bill.isReportCardCandidate());
        reportCardCandidateCB.addListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
                String newValue = reportCardCandidateCB.booleanValue() + "";
                ontClient.setDataPropertyValue(bill.getBillResource(), "isReportCardCandidate", newValue);
                ontClient.addValueChange(bill.getBillResource(), "isReportCardCandidate", false, bill.isReportCardCandidate() + "", newValue, Driver.getInstance().getCurrentUser(), "Set " + bill.getBillNum() + " Is Report Card Candidate to " + newValue, false, false);
                ontClient.addReviewChange(bill, "isReportCardCandidate", false, bill.isReportCardCandidate() + "", newValue, Driver.getInstance().getCurrentUser(), "Set " + bill.getBillNum() + " Is Report Card Candidate to " + newValue, false, false);
                bill.setReportCardCandidate(reportCardCandidateCB.booleanValue());
                edited = true;
                editedFields.add("Report Card Candidate?");
            }
        });
        reportCardCandidateCB.setSizeFull();
        cbLayout.addComponent(reportCardCandidateCB);

        final CheckBox interestingCB = new CheckBox("Flagged 'interesting' by NHLA member?");
        interestingCB.setImmediate(true);
        interestingCB.setDescription("Any NHLA member (not necessarily a Bill Reviewer) can flag a bill as 'Interesting'.");
        interestingCB.setValue(bill.isInterestingToNHLAMember());
        interestingCB.addListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
                String newValue = interestingCB.booleanValue() + "";
                ontClient.setDataPropertyValue(bill.getBillResource(), "isInterestingToNHLAMember", newValue);
                ontClient.addValueChange(bill.getBillResource(), "isInterestingToNHLAMember", false, bill.isInterestingToNHLAMember() + "", newValue, Driver.getInstance().getCurrentUser(), "Set " + bill.getBillNum() + " Is Interesting to NHLA Member to " + newValue, false, false);
                ontClient.addReviewChange(bill, "isInterestingToNHLAMember", false, bill.isInterestingToNHLAMember() + "", newValue, Driver.getInstance().getCurrentUser(), "Set " + bill.getBillNum() + " Is Interesting to NHLA Member to " + newValue, false, false);
                bill.setInterestingToNHLAMember(interestingCB.booleanValue());
                edited = true;
                editedFields.add("Interesting to NHLA Member?");
            }
        });
        interestingCB.setSizeFull();
        cbLayout.addComponent(interestingCB);

		// Reviewer choices are the full names of the admin account's peers. The preselected names
		// are those of the accounts already assigned to the bill.
		options = new ArrayList<String>();
		selections = new ArrayList<String>();
		ArrayList<Account> peerAccounts = ontClient
				.getPeerAccounts(ontClient.getUser("admin"));
		for (Account acct : peerAccounts) {
			options.add(acct.getFullName());
		}
		ArrayList<Account> assigned = ontClient
				.getAccountsAssignedToBill(bill);
		for (Account acct : assigned) {
		selections.add(acct.getFullName());
		}
		final MultiSelectComboBox assignmentCB = new MultiSelectComboBox(
				options, " Reviewers:", selections);
		assignmentCB.setWidth("350px");
		assignmentCB.setImmediate(true);
		assignmentCB.addListener(new Property.ValueChangeListener() {

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				// Brings the bill's assignments in line with the selection, going through the
				// current user's peers. A lead who is not assigned is assigned first. An assigned
				// peer who is deselected is removed, and loses the lead role too. A newly selected
				// peer is added. Example: A assigned, selection {B}: A is removed and B is added.
				// Only general value changes are logged here, and edited is not set.
				ArrayList<String> selectedAdvocates = assignmentCB
						.getSelectedItems();
				ArrayList<Account> allAdvocates = ontClient
						.getPeerAccounts(Driver.getInstance().getCurrentUser());
				for (Account acct : allAdvocates) {
					boolean alreadyAssigned = ontClient
							.isBillAssignedToAccount(bill, acct);
					boolean alreadyLead = ontClient.isLeadOnBill(bill, acct);
					// After this step every lead counts as assigned, so the removal check below
					// can unassign a lead who was deselected.
					if (alreadyLead && !alreadyAssigned) {
						ontClient.assignAccountToBill(acct, bill);
						alreadyAssigned = true;
					}
					if (alreadyAssigned
							&& !selectedAdvocates.contains(acct.getFullName())) {
						ontClient.removeAccountAssignmentFromBill(acct, bill);
						if (alreadyLead) {
							ontClient.removeLeadOnBill(acct, bill);
						}
						ontClient.addValueChange(bill.getBillResource(), "assignedTo", false, "true", "false", Driver.getInstance().getCurrentUser(), "Remove "
								+ acct.getFullName() + " from "
								+ bill.getBillNum(), false, false);
					}
					if (!alreadyAssigned
							&& selectedAdvocates.contains(acct.getFullName())) {
						ontClient.assignAccountToBill(acct, bill);
						ontClient.addValueChange(bill.getBillResource(), "assignedTo", false, "false", "true", Driver.getInstance().getCurrentUser(), "Add "
								+ acct.getFullName() + " to "
								+ bill.getBillNum(), false, false);
					}
				}
				// The options and selections are rebuilt from the client's current assignments,
				// not from the user's picks, so the control shows what was actually stored.
				ArrayList<String> newSelections = new ArrayList<String>();
				ArrayList<String> newOptions = new ArrayList<String>();
				for (Account acct : allAdvocates) {
					System.out.println(acct.getFullName());
					newOptions.add(acct.getFullName());
					if (ontClient.isBillAssignedToAccount(bill, acct)) {
						System.out.println("is assigned:\t"+bill.getBillNum() + "\t" + acct.getFullName());
						newSelections.add(acct.getFullName());
					}
				}
				// detach while updating so the refresh does not fire this listener again
				assignmentCB
				.removeListener(this);
				assignmentCB.setOptions(newOptions);
				assignmentCB.setSelectedItems(newSelections);
				assignmentCB.setCaption(""+ NHOntologyClientInterface.makeListIntoString(newSelections));
				assignmentCB.addListener(this);
			}
		});
		// The caption lists the assigned reviewers by name.
		assignmentCB.setCaption("" + NHOntologyClientInterface.makeListIntoString(selections));
		reviewerLayout.addComponent(assignmentCB);

		reviewLayout.addComponent(scoresLayout);
		reviewLayout.addComponent(summaryTA);
		reviewLayout.addComponent(constitutionNoteTA);
		reviewLayout.addComponent(reviewNoteTA);
		// Lists this bill's review history with description, new and old values, who made the
		// change, and when. Row IDs are sequential integers starting at 0.
		changeTable = new Table("Review Changes");
		changeTable
				.addContainerProperty("Description", Label.class, null, "Description", null, "b");
		changeTable.addContainerProperty("New", RichTextArea.class, null,
				"New Value", null, "b");
		changeTable.addContainerProperty("Old", RichTextArea.class, null,
				"Old Value", null, "b");
		changeTable
				.addContainerProperty("Doer", Label.class, null, "Doer", null, "b");
		changeTable
				.addContainerProperty("When", Label.class, null, "When", null, "b");
		changeTable.setColumnExpandRatio("Description", 0.3f);
		changeTable.setColumnExpandRatio("New", 0.2f);
		changeTable.setColumnExpandRatio("Old", 0.2f);
		changeTable.setColumnExpandRatio("Doer", 0.1f);
		changeTable.setColumnExpandRatio("When", 0.1f);
		int index = 0;
		for (ValueChange change : ontClient
				.getReviewChanges(bill)) {
			String doer = "";
			Account doerAccount = ontClient.getAccount(ontClient.getSesameResource(change.getChangerResourceName()));
			// Outside test mode, admin's changes are labelled "admin" and shown only to the admin
			// user; in test mode they show the first name like any other change.
			if (!Driver.testMode && doerAccount.getUsername().equals("admin")) {
				doer = "admin";
				// changes made by admin are only listed for the admin account
				if (Driver.getInstance()!=null && !Driver.getInstance().getCurrentUser().getUsername().equals("admin")) {
					continue;
				}
			} else {
				doer = ontClient.getAccount(ontClient.getSesameResource(change.getChangerResourceName())).getFirstName();
			}
			Date d = change.getTime();
			String date = ontClient.makeDateTimeText(d);
			String prev = change.getPrevValue();
			// Encrypted values are decrypted first. Only text that has both "<" and ">" is passed
			// through the markup stripper, and null becomes the empty string so the text area
			// always receives a string.
			if (change.isEncrypted()) {
				prev = AES.decrypt(prev);
			}
			if (prev!=null && prev.contains("<") && prev.contains(">")) {
				prev = HTMLSanitiser.stripInvalidMarkup(prev);
			}
			if (prev == null) {
				prev = "";
			}
			String newValue = change.getNewValue();
			if (change.isEncrypted()) {
				newValue = AES.decrypt(newValue);
			}
			if (newValue!=null && newValue.contains("<") && newValue.contains(">")) {
				newValue = HTMLSanitiser.stripInvalidMarkup(newValue);
			}

			if (newValue == null) {
				newValue = "";
			}
			// Old and new values are shown in read-only rich-text areas, so note markup displays
			// as formatted text.
			RichTextArea prevTA = new RichTextArea();
			prevTA.setValue(prev);
			prevTA.setReadOnly(true);
			prevTA.setSizeFull();
			RichTextArea newTA = new RichTextArea();
			newTA.setValue(newValue);
			newTA.setReadOnly(true);
			newTA.setSizeFull();
			// The cell order follows the column order set above: description, new value, old
			// value, doer, time.
			changeTable.addItem(
					new Object[] {change.getDescription(), newTA,
							prevTA, doer, date }
					, index++);
		}
		// Shows at most five rows at once. A bill with no history gets a page length of 0.
		changeTable.setPageLength(Math.min(changeTable.size(), 5));
		changeTable.setWidth("100%");
		reviewLayout.addComponent(changeTable);

	}
	/**
	 * Sorts the given list in place, so the caller's list is reordered, then rebuilds every row.
	 * Withdrawn bills are always skipped, and the hide checkboxes skip further bills. Each Bill is
	 * its own row ID, which lets the other methods select rows by Bill.
	 */
	@SuppressWarnings("serial")
	protected void refreshBillsTable(ArrayList<Bill> bills) {
		System.out.println("refreshing bills table");
		Collections.sort(bills);
		billsTable.removeAllItems();
		int index = 0;
		int skip = 0;
		for (Bill bill : bills) {
			if (bill.isWithdrawn()) continue;
			// Hides bills whose number starts with "LSR" as well as draft bills.
			if (hideLSRsCB.booleanValue() && (bill.getBillNum().startsWith("LSR") || bill.isDraftBill())) continue;
			if (hideReviewedCB.booleanValue() && !bill.isNeedsReview()) continue;
			if (hideUnreviewedCB.booleanValue() && bill.isNeedsReview()) continue;
			String billNumField = bill.getBillNum();
			// Builds the link text. For example, a priority bill "HB 100" cross-filed as "SB 5"
			// shows as "* HB 100 (SB 5)". Cross-filed numbers of three characters or fewer are
			// left out.
			if (bill.isPriority()) billNumField = "* "+billNumField;
			if (bill.getCrossfiledBillNum()!=null && bill.getCrossfiledBillNum().length() > 3) {
				billNumField += " (" + bill.getCrossfiledBillNum() + ")";
			}
			// The link opens the bill's page in a new browser window.
			Link link = new Link(billNumField,new ExternalResource(NHOntologyClientInterface.getURLForBill(bill)));
			link.setTargetName("_blank");
			// The extra Score cell is supplied only for the group whose table has a Score column.
			if (Driver.groupName.equals("NHLA") && bill!= null) {
				billsTable
				.addItem(
						new Object[] {
								link,
								bill.getTitle(),
								bill.isNeedsReview() ? "No"
										: "Yes", bill.getScore() },
								bill);
			} else {
				billsTable
				.addItem(
						new Object[] {
								link,
								bill.getTitle(),
								bill.isNeedsReview() ? "No"
										: "Yes" },
								bill);
			}
		}
		// Page length counts the whole list, skipped bills included, plus two, capped at 10. For
		// example, 3 bills give 5 rows and 40 bills give 10. Because of the +2, it is never 0, so
		// the division below cannot be by zero. The cache rate uses integer division: 40 / 10
		// gives 4, and 0 / 2 gives 0.
		billsTable.setPageLength(Math.min(bills.size()+2, 10));
		billsTable.setCacheRate(bills.size() / billsTable.getPageLength());
		// The caption counts only the rows actually shown, for example "37 Bills".
		billsTable.setCaption(billsTable.size() + " Bills");
		billsTable.refreshRowCache();
		// The whole list is kept, hidden rows included, so clearing a hide checkbox later can
		// bring those bills back without a new query.
		resultList = bills;

	}
}
