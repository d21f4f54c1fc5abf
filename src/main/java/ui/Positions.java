/*
 * Lets the current user list, add, edit and delete position options kept in the ontology, and logs
 * each change through addValueChange. refresh rebuilds the whole panel: a selectable table filled
 * by refreshTable, a form whose fields follow the table selection, and add, save and delete
 * buttons whose listeners call the ontology and then reload the table. A max weight of -1 marks an
 * unweighted option throughout. refreshTable uses the table that refresh creates, so refresh must
 * run first.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Collections;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.Account;
import util.PositionOption;

/**
 * The constructor only stores the ontology client and sizes the panel; no components exist until
 * refresh is called.
 */
public class Positions extends SystemPanel
{
	private NHOntologyClientInterface ont;
	/**
	 * Built anew by each refresh; each item ID is the PositionOption itself, so getValue returns
	 * the selected option directly.
	 */
	private Table positionsTable;
	/**
	 * Kept as a field because the table selection listener, created before this button, enables
	 * and disables it.
	 */
	private Button deleteButton;

	public Positions(NHOntologyClientInterface initOnt)
	{
		ont = initOnt;
		setSizeFull();
	}

	/**
	 * Reloads every option for the current user, sorted by PositionOption's natural order, with
	 * each option as its own item ID. The page length is one more than the row count, capped at
	 * 15; for example 3 options give 4 visible rows and 20 options give 15.
	 */
	protected void refreshTable()
	{
		positionsTable.removeAllItems();
		ArrayList<PositionOption> options = ont.getPositionOptions(Driver
				.getInstance().getCurrentUser());

		Collections.sort(options);

		for (int i = 0; i < options.size(); i++)
		{
			PositionOption option = options.get(i);
			positionsTable.addItem(new Object[]
			{ option.getPosition() }, option);
		}
		positionsTable.setPageLength(Math.min(15, options.size() + 1));
	}

	@Override
	public void refresh()
	{
		updateCurrentPanelMap();

		// Clearing first keeps repeated refreshes from stacking duplicate layouts in the panel.
		this.removeAllComponents();

		// Create the positions table.
		positionsTable = new Table();
		positionsTable.addContainerProperty("Position", String.class, null,
				"Position", null, "b");
		positionsTable.setPageLength(10);
		positionsTable.setWidth("100%");
		// Immediate mode sends each selection change to the server at once, so the editor listener
		// below runs on every click.
		positionsTable.setImmediate(true);
		positionsTable.setSelectable(true);

		// Must follow the table setup, since refreshTable fills and resizes positionsTable.
		refreshTable();

		// Editor fields start disabled; only the selection listener enables them once an option is
		// selected.
		final Form positionInfoEditor = new Form();
		final TextField positionName = new TextField("Position");
		positionName.setImmediate(true);
		positionName.setWidth("200px");
		positionName.setEnabled(false);
		final CheckBox isWeightedCB = new CheckBox("Is Weighted?");
		isWeightedCB.setImmediate(true);
		isWeightedCB.setWidth("200px");
		isWeightedCB.setEnabled(false);
		final TextField positionWeight = new TextField("Max Weight");
		positionWeight.setImmediate(true);
		positionWeight.setWidth("200px");
		positionWeight.setEnabled(false);
		final Button saveButton = new Button("Save");

		// Copies the selected option into the editor, or clears and disables the editor when the
		// selection is cleared. An option counts as weighted when its max weight isn't -1: max
		// weight 5 checks the box and shows 5, while -1 unchecks it and empties the weight field.
		// deleteButton is assigned later in refresh, before any selection event can reach this
		// listener.
		positionsTable.addListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event)
			{
				Object itemID = positionsTable.getValue();
				if (itemID != null)
				{
					PositionOption option = (PositionOption) itemID;
					positionName.setValue(option.getPosition());

					boolean isWeighted = option.getMaxWeight() != -1;
					isWeightedCB.setValue(isWeighted);
					if (isWeighted)
					{
						positionWeight.setEnabled(true);
						positionWeight.setValue(option.getMaxWeight());
					} else
					{
						positionWeight.setEnabled(false);
						positionWeight.setValue("");
					}

					deleteButton.setEnabled(true);
					positionName.setEnabled(true);
					isWeightedCB.setEnabled(true);
					saveButton.setEnabled(true);
				} else
				{
					deleteButton.setEnabled(false);
					positionName.setValue("");
					isWeightedCB.setValue(false);
					positionWeight.setValue("");

					positionName.setEnabled(false);
					isWeightedCB.setEnabled(false);
					positionWeight.setEnabled(false);
					saveButton.setEnabled(false);
				}
			}
		});

		// Turning weighting off disables and empties the weight field, so a later save stores -1.
		isWeightedCB.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				boolean isWeighted = isWeightedCB.booleanValue();

				positionWeight.setEnabled(isWeighted);
				if (!isWeighted)
				{
					positionWeight.setValue("");
				}
			}
		});

		positionInfoEditor.addField("Position", positionName);
		positionInfoEditor.addField("IsWeighted", isWeightedCB);
		positionInfoEditor.addField("MaxWeight", positionWeight);
		positionInfoEditor.addField("Save", saveButton);
		saveButton.setEnabled(false);

		// Builds a new option from the editor and either adds it, when nothing is selected, or
		// replaces the selected option in the ontology, logging the change either way. A weight
		// that doesn't parse as an integer leaves newMaxWeight at -1, so the option is saved as
		// unweighted; for example "abc" with the box checked stores -1.
		saveButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				Object selectedItemID = positionsTable.getValue();
				if (selectedItemID == null)
				{
					positionInfoEditor.setEnabled(false);
				} else
				{
					positionInfoEditor.setEnabled(true);
				}

				String newPositionText = positionName.getValue().toString();
				boolean newIsWeighted = isWeightedCB.booleanValue();
				int newMaxWeight = -1;
				if (newIsWeighted)
				{
					try
					{
						newMaxWeight = Integer.valueOf(positionWeight.getValue()
								.toString());
					} catch (Exception e)
					{
					}
				}

				PositionOption newOption = new PositionOption();
				newOption.setPosition(newPositionText);
				if (!newIsWeighted)
				{
					newOption.setMaxWeight(-1);
				} else
				{
					newOption.setMaxWeight(newMaxWeight);
				}

				Account user = Driver.getInstance().getCurrentUser();
				if (selectedItemID == null)
				{
					Resource optionResource = ont
							.addPositionOption(user, newOption);
					ont.addValueChange(optionResource, "", false, "", "",
							Driver.getInstance().getCurrentUser(),
							"Add Position Option " + newOption.toString(),
							true, false);
					// The resource returned by the add is attached so later edits and deletes
					// reach the same ontology node.
					newOption.setOptionResource(optionResource);
					refreshTable();
				} else
				{
					PositionOption option = (PositionOption) selectedItemID;
					// The replacement keeps the selected option's resource, so the update targets
					// the same node.
					newOption.setOptionResource(option.getOptionResource());
					ont.updatePositionOption(option, newOption);

					// Logged only when PositionOption.equals reports a difference, so saving
					// unchanged values writes no history entry.
					if (!option.equals(newOption))
					{
						ont.addValueChange(option.getOptionResource(), "",
								false, option.toString(), newOption.toString(),
								Driver.getInstance().getCurrentUser(),
								"Edit Position Option " + option.toString(),
								false, false);
					}

					refreshTable();
				}

				// Selection after the reload only matches a row if the reloaded item ID equals
				// newOption; a match fires the selection listener and refills the editor.
				positionsTable.setValue(newOption);

				if (selectedItemID == null)
				{
					positionInfoEditor.setEnabled(false);
				} else
				{
					positionInfoEditor.setEnabled(true);
				}
			}
		});

		Button addButton = new Button("Add Position Option");
		addButton.setWidth("200px");
		// Creates an unweighted option named "New Position N", where N is the first number from 1
		// whose name the user doesn't have yet; if "New Position 1" and "New Position 2" exist, N
		// is 3. The option is stored, logged and selected so the editor shows it.
		addButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				Account user = Driver.getInstance().getCurrentUser();
				String newID = "New Position";
				int count = 1;
				while (ont.hasPositionOption(user, newID + " " + count))
				{
					count++;
				}

				PositionOption newOption = new PositionOption();
				newOption.setPosition(newID + " " + count);
				newOption.setMaxWeight(-1); // No weight.
				Resource optionResource = ont.addPositionOption(user, newOption);
				newOption.setOptionResource(optionResource);

				positionName.setValue(newOption.getPosition());
				if (newOption.getMaxWeight() == -1)
				{
					isWeightedCB.setValue(false);
					positionWeight.setValue("");
					positionWeight.setEnabled(false);
				} else
				{
					isWeightedCB.setValue(true);
					positionWeight.setValue(newOption.getMaxWeight());
					positionWeight.setEnabled(true);
				}

				ont.addValueChange(optionResource, "", false, "", "",
						Driver.getInstance().getCurrentUser(),
						"Add Position Option " + newOption.toString(), true,
						false);

				positionsTable.addItem(new Object[]
				{ newOption.getPosition() }, newOption);
				refreshTable();
				positionsTable.refreshRowCache();
				// Selecting fires the selection listener, which enables the editor fields and the
				// delete button.
				positionsTable.select(newOption);
			}
		});

		deleteButton = new Button("Delete Position Option");
		deleteButton.setWidth("200px");
		deleteButton.setEnabled(false);
		// Removes the selected option from the ontology, logs the deletion and empties the editor
		// fields; with no selection it only reloads the table.
		deleteButton.addListener(new Button.ClickListener()
		{
			public void buttonClick(Button.ClickEvent event)
			{
				Object selectedItemID = positionsTable.getValue();
				Account user = Driver.getInstance().getCurrentUser();
				if (selectedItemID != null)
				{
					PositionOption option = (PositionOption) selectedItemID;
					ont.removePositionOption(user, option);

					ont.addValueChange(option.getOptionResource(), "", false,
							"", "", Driver.getInstance().getCurrentUser(),
							"Delete Position Option " + option.toString(),
							false, true);

					System.out.println("remove:" + option);
					refreshTable();
					positionName.setValue("");
					isWeightedCB.setValue(false);
					positionWeight.setValue("");
				}
				refreshTable();
			}
		});

		GridLayout positionsLayout = new GridLayout(1, 3);
		positionsLayout.addComponent(addButton, 0, 0);
		positionsLayout.addComponent(positionsTable, 0, 1);
		positionsLayout.addComponent(deleteButton, 0, 2);
		positionsLayout.setWidth("400px");

		positionInfoEditor.setWidth("350px");

		GridLayout layout = new GridLayout(2, 1);
		layout.setSpacing(true);
		layout.addComponent(positionsLayout, 0, 0);
		layout.addComponent(positionInfoEditor, 1, 0);
		layout.setColumnExpandRatio(0, ((float) .45));
		layout.setColumnExpandRatio(1, ((float) .45));

		layout.setComponentAlignment(positionInfoEditor, Alignment.TOP_LEFT);
		this.addComponent(layout);

		makeReadOnly(shouldLock());
	}

}
