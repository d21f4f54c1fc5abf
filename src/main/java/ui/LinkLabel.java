/*
 * Underlined clickable label that, depending on the constructor, downloads a file, opens a URL, or
 * pops up a sub-window with a bill's details. Each of these constructors puts a raw-HTML label in
 * this layout and registers a click listener on the layout itself; the newWindow flag is read at
 * click time and decides whether the file or URL opens in a new browser window.
 */
package ui;

import com.vaadin.event.LayoutEvents;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;

import main.Driver;

import util.Bill;
import util.FileDownloadResource;

public class LinkLabel  extends VerticalLayout {

	private boolean newWindow = false; 

	public LinkLabel() {
	}

	/**
	 * Builds an empty layout with no label or listener; the String argument is ignored.
	 */
	public LinkLabel(String test) {
	}
	
	public LinkLabel(final File file, String text) {
		text = "<u>" + text + "</u>";

		Label label = new Label(text);
		label.setContentMode( Label.CONTENT_RAW );


		addComponent(label);

		addListener(new LayoutEvents.LayoutClickListener() {

			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				FileDownloadResource fdr = new FileDownloadResource( file, Driver.getInstance());
				if ( newWindow ) {
					getWindow().open(fdr, "_blank");
				}
				else {
					getWindow().open(fdr);
				}
			}
		});
	}

	public LinkLabel(final String url, String text) {
		text = "<u>" + text + "</u>";

		Label label = new Label(text);
		label.setContentMode( Label.CONTENT_RAW );

		addComponent(label);

		addListener(new LayoutEvents.LayoutClickListener() {

			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				if ( newWindow ) {
					getWindow().open(new ExternalResource(url), "_blank");
				}
				else {
					getWindow().open(new ExternalResource(url));
				}
			}
		});
	}

	public LinkLabel(final Bill bill) {
		String text = "<u>" + bill.getBillNum() + "</u>";
		// For the DES group the label reads Full Details instead of the bill number.
		if ( Driver.groupName.equals("DES"))
			text = "<u>Full Details</u>";

		Label label = new Label(text);
		label.setContentMode( Label.CONTENT_RAW );

		addComponent(label);

		addListener(new LayoutEvents.LayoutClickListener() {

			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				Window window = new Window();
				window.setWidth("75%");
				window.setHeight("75%");
				BillInfo billInfoPanel = new BillInfo(Driver.getInstance().ont_2);
				billInfoPanel.loadBill(bill);
				window.addComponent(billInfoPanel);
				// Every click adds a new 75% by 75% sub-window to the application's main window.
				Driver.getInstance().getMainWindow().addWindow(window);
			}
		});
	}

	public boolean isNewWindow() {
		return newWindow;
	}

	public void setNewWindow(boolean newWindow) {
		this.newWindow = newWindow;
	}
}
