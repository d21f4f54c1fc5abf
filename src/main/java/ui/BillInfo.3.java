package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.AES;
import util.Bill;
import util.Category;
import util.Client;
import util.Document;
import util.FileDownloadResource;

public class BillInfo extends SystemPanel{
	private final NHOntologyClientInterface ont_2;
	private Table filesTable = new Table();

    private Table categoriesTable;
    private VerticalLayout customInfoLayout;
    private Button saveButton;
    private Button getButton;
	
	/**
	 * Sorts the caller's list in place and joins trimmed entries with ", ", so [" b", "a"] gives
	 * "a, b". An empty list gives "".
	 */
	protected String formatStringArray(ArrayList<String> strings){
		Collections.sort(strings);
		String text = "";
		for(String string: strings)
			text += string.trim()+ ", ";
		if(text.length()>2)
			text = text.substring(0, text.length()-2);
		return text;
	}
	
	
	protected void disableItems() {
		Iterator<Component> iterator = customInfoLayout.getComponentIterator();
		while(iterator.hasNext()){
			Component item = iterator.next();
			item.setEnabled(false);
		}
		saveButton.setEnabled(false);
	}


	protected void enableItems() {
		Iterator<Component> iterator = customInfoLayout.getComponentIterator();
		while(iterator.hasNext()){
			Component item = iterator.next();
			item.setEnabled(true);
		}
		saveButton.setEnabled(true);
	}
	
	/**
	 * Rebuilds every row, so each category's checkbox reflects the bill's current membership.
	 * Ticking a box adds or removes the bill from that category at once.
	 */
	protected void refreshCategoriesTable(final Bill bill){
		categoriesTable.removeAllItems();
		HashMap<Category, ArrayList<Client>> map = ont_2.getCategoryClientsMap(bill);
		ArrayList<Category> catOptions = ont_2.getCategoryOptionsForBillWithQuery(bill);
		// Without the clients tab, the options are the admin user's categories instead of the
		// query result.
		if(!Driver.showClientsTab)
			catOptions = ont_2.getCategories(ont_2.getUser("admin"));
		ArrayList<String> billCats = ont_2.getBillCategories(bill);
		for(Category cat: catOptions){
			boolean inCat = billCats.contains(cat.getName());
			String catText = cat.getName();
			// With the clients tab, each label lists client abbreviations, such as "Tax (AB, CD)".
			if(Driver.showClientsTab){
			catText += " (";
			ArrayList<Client> catClients = map.get(cat);
			for(Client client: catClients)
				catText += client.getAbbrev()+", ";
			// strip the trailing separator after the last client
			if(!catClients.isEmpty())
				catText = catText.substring(0, catText.lastIndexOf(","));
			catText += ")";
			}
			SortableCheckBox cb = new SortableCheckBox();
			cb.setImmediate(true);
			cb.setData(cat);
			cb.setValue(inCat);
			cb.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					Category cat = (Category) event.getButton().getData();
					if (event.getButton().booleanValue()){
						ont_2.addBillToCategory(bill, cat);
					}
					else {
						ont_2.removeBillFromCategory(bill, cat);
					}

				}
			});
			// The label text is also the item id, so labels must be unique within the table.
			categoriesTable.addItem(new Object[] {cb, catText}, catText);
		}
		// Shows one row more than there are options, up to 10. For example, 3 options give 4 rows
		// and 25 give 10. The page length is never 0, so the division below is safe.
		categoriesTable.setPageLength(Math.min(10, catOptions.size()+1));
		categoriesTable.setCacheRate(categoriesTable.size()/categoriesTable.getPageLength());
		categoriesTable.refreshRowCache();
	}

	protected void refreshFilesTable(final Bill bill){
		filesTable.removeAllItems();
		int index = 0;
		ArrayList<Document> docs = ont_2.getBillFiles(Driver.getInstance().getCurrentUser(), bill);
		for(Document doc : docs){
			Button downloadButton = new Button("Download");
			downloadButton.setStyleName("link");
			downloadButton.setData(doc);
			downloadButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					Button button = event.getButton();
					Document d = (Document) button.getData();
					String path = Driver.dbDirectory + "/" + d.getPath();
					System.out.println("download " + path);
					FileDownloadResource fdr = new FileDownloadResource(new File(path), getApplication());
					Driver.getInstance().getMainWindow().open(fdr, "_blank");
				}
			});
			String name = doc.getName();
			Button deleteButton = new Button("Delete");
			deleteButton.setStyleName("link");
			deleteButton.setData(doc);
			deleteButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					Button button = event.getButton();
					Document d = (Document) button.getData();
					String path = Driver.dbDirectory + "/" + d.getPath();
					System.out.println("delete " + path);
					// The file is made writable for all users before deletion. It is then dropped
					// from the bill, and the table is rebuilt.
					File file = new File(path);
					file.setWritable(true, false);
					System.out.println(file.canWrite());
					file.delete();
					ont_2.removeFileFromBill(Driver.getInstance().getCurrentUser(), bill, d);
					refreshFilesTable(bill);
				}
			});
			final TextArea ta = new TextArea();
			ta.setSizeFull();
			ta.setImmediate(true);
			// Notes are stored encrypted. They are decrypted for display and re-encrypted on every
			// immediate change.
			ta.setValue(AES.decrypt(doc.getNote()));
			ta.setData(doc);
			ta.addListener(new Property.ValueChangeListener(){
				public void valueChange(Property.ValueChangeEvent event) {
					String note = ta.getValue().toString();
					Document d = (Document)ta.getData();
					ont_2.setDataPropertyValue(d.getFileResource(), "hasDocumentNote", AES.encrypt(note));
				}
			});
			filesTable.addItem(new Object[] {downloadButton, name, ta, deleteButton}, name);
		}
		// Same sizing rule as the categories table, capped at 5 rows.
		filesTable.setPageLength(Math.min(5, docs.size()+1));
	}
}
