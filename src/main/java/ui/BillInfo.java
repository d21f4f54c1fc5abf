package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import main.Driver;

import ont.NHOntologyClientInterface;
import org.vaadin.openesignforms.ckeditor.CKEditorConfig;
import org.vaadin.openesignforms.ckeditor.CKEditorTextField;

import util.AES;
import util.Account;
import util.Bill;
import util.Category;
import util.Client;
import util.Document;
import util.FileDownloadResource;
import util.ValueChange;

@SuppressWarnings("serial")
public class BillInfo extends SystemPanel {
    private final NHOntologyClientInterface ont;
    private final Table alliesTable = new Table();
    private Table filesTable = new Table();
    private TextField billNumTF;
    protected boolean reload;
    protected boolean dontListen;
    private boolean clientAlerts = true;
    private Button getButton;
    private HashMap<String, String> noteMap;
    private CKEditorTextField billNotesTA;
    private Button saveButton;
    private VerticalLayout customInfoLayout;
    private Label messageLabel = new Label();
    private Table categoriesTable;
    private ArrayList<CKEditorTextField> editors = new ArrayList<CKEditorTextField>();
    private Bill activeBill = null;
    private ComboBox notesCB = new ComboBox();
    private CKEditorConfig config;


    /**
     * Builds the panel if it has not been shown, then loads the bill by putting its number in the
     * field and clicking the get button.
     */
    public void loadBill(Bill bill) {
        // build the panel first if it has not been shown yet
        if (billNumTF == null) {
            refresh();
        }
        // Cleared before the field value changes, so the change and the click below run with
        // reload off.
        reload = false;
        billNumTF.setValue(bill.getBillNum());
        getButton.click();
        enableItems();
    }

    protected void refreshFilesTableOld(Bill bill) {
        filesTable.removeAllItems();
        int index = 0;
        ArrayList<Document> docs = ont.getBillFiles(Driver.getInstance().getCurrentUser(), bill);

        for (Document doc : docs) {
            Button downloadButton = new Button("Download");
            downloadButton.setStyleName("link");
            downloadButton.setData(doc);
            downloadButton.addListener(new Button.ClickListener() {
                public void buttonClick(Button.ClickEvent event) {
                    Button button = event.getButton();
                    Document d = (Document) button.getData();
                    System.out.println("download " + d.getPath());
                    FileDownloadResource fdr = new FileDownloadResource(d.getFile(), Driver.getInstance());
                    getWindow().open(fdr, "_blank");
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
                    System.out.println("delete " + d.getPath());
                    // The file is removed from disk before the bill loses the link and the
                    // deletion is logged.
                    File file = d.getFile();
                    file.delete();

                    ont.removeFileFromBill(Driver.getInstance().getCurrentUser(), bill, d);

                    ValueChange valueChange = new ValueChange();
                    valueChange.setResourceName(ont.getResourceName(d.getFileResource()));
                    valueChange.setDelete(true);
                    valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
                    valueChange.setTime(new Date());
                    valueChange.setDescription("Delete Bill Document '" + file.getName() + "' from " + bill.getBillNum());
                    ont.addValueChangeItem(valueChange);


                    refreshFilesTable(bill);
                }
            });

            final TextArea ta = new TextArea();
            ta.setSizeFull();
            ta.setImmediate(true);
            // Notes are stored encrypted and shown decrypted.
            ta.setValue(AES.decrypt(doc.getNote()));
            ta.setData(doc);
            ta.addListener(new Property.ValueChangeListener() {
                public void valueChange(Property.ValueChangeEvent event) {
                    String note = ta.getValue().toString();
                    Document d = (Document) ta.getData();
                    note = AES.encrypt(note);

                    // Taken from the document before the new note is saved. Both logged values are
                    // in encrypted form, hence the encrypted flag.
                    String prevValue = d.getNote();
                    String newValue = note;

                    ont.setDataPropertyValue(d.getFileResource(),
                            "hasDocumentNote", note);

                    ValueChange valueChange = new ValueChange();
                    valueChange.setResourceName(ont.getResourceName(d.getFileResource()));
                    valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("hasDocumentNote")));
                    valueChange.setEncrypted(true);
                    valueChange.setPrevValue(prevValue);
                    valueChange.setNewValue(newValue);
                    valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
                    valueChange.setTime(new Date());
                    valueChange.setDescription(bill.getBillNum() + " Document '" + d.getName() + "' note ");
                    ont.addValueChangeItem(valueChange);
                }
            });

            // Item ids are consecutive indexes starting at 0, in the order the documents come
            // back.
            filesTable.addItem(new Object[]{downloadButton, name, ta, deleteButton}, index++);
        }
        // One row more than the document count, capped at 5. For example, no documents give 1 row,
        // 3 give 4, and 10 give 5.
        filesTable.setPageLength(Math.min(5, docs.size() + 1));
    }

    /**
     * Builds one check box per category name, across the categories of every client in the list
     * that is interested in the bill. Each box maps to its label text, and ticking it files the
     * bill in that category or takes it out. An empty client list gives an empty table.
     */
    protected Hashtable<CategoryCheckBox, String> getCategoriesTable(final Bill bill, ArrayList<Client> clients) {
        Account user = Driver.getInstance().getCurrentUser();

        // Maps a category name to the abbreviations of the interested clients that have it, each
        // abbreviation at most once.
        Hashtable<String, ArrayList> catTable = new Hashtable<String, ArrayList>();
        Hashtable<CategoryCheckBox, String> returnTable = new Hashtable<CategoryCheckBox, String>();
        for (Client client : clients) {
            if (ont.hasInterestedClient(bill, client)) {
                ArrayList<Category> cats = ont.getClientCategories(user, client);
                Collections.sort(cats);
                for (Category cat : cats) {
                    if (catTable.containsKey(cat.getName())) {
                        ArrayList<String> clientsWithCat = (ArrayList<String>) catTable.get(cat.getName());
                        if (!clientsWithCat.contains(client.getAbbrev())) {
                            clientsWithCat.add(client.getAbbrev());
                        }
                    } else {
                        ArrayList<String> clientsWithCat = new ArrayList<String>();
                        clientsWithCat.add(client.getAbbrev());
                        catTable.put(cat.getName(), clientsWithCat);
                    }
                }
            }
            ArrayList<String> keys = new ArrayList<String>(catTable.keySet());

            System.out.println("unsorted keys:" + keys);

            Collections.sort(keys);

            System.out.println("keys:" + keys);

            int index = 0;

            // The result is rebuilt after each client from everything gathered so far, so the
            // table left after the last client covers all interested clients.
            returnTable.clear();

            for (String key : keys) {
                System.out.println("key:" + key);
                CategoryCheckBox cb = new CategoryCheckBox();
                cb.setData(ont.getCategory(user, key));
                cb.setImmediate(true);
                cb.setDescription(key);
                cb.setValue(ont.hasBillInCategory(bill, ont.getCategory(user, key)));
                cb.addListener(new Button.ClickListener() {
                    public void buttonClick(Button.ClickEvent event) {
                        // The category is looked up again by the name held in the description, so
                        // the change applies to whatever category has that name when clicked.
                        String catName = event.getButton().getDescription();
                        Category cat = ont.getCategory(user, catName);
                        // The handler sees the box after the toggle, so the logged previous value
                        // is the opposite of the current one.
                        String prevValue = "" + !cb.booleanValue();
                        String newValue = "" + cb.booleanValue();

                        if (event.getButton().booleanValue()) {
                            ont.addBillToCategory(bill, cat);
                        } else {
                            ont.removeBillFromCategory(bill, cat);
                        }

                        ValueChange valueChange = new ValueChange();
                        valueChange.setResourceName(ont.getResourceName(cat.getCatResource()));
                        valueChange.setPropertyName(ont.getResourceName(ont.getSesameProperty("categorizes")));
                        valueChange.setEncrypted(false);
                        valueChange.setPrevValue(prevValue);
                        valueChange.setNewValue(newValue);
                        valueChange.setChangerResourceName(ont.getResourceName(Driver.getInstance().getCurrentUser().getAccountResource()));
                        valueChange.setTime(new Date());
                        valueChange.setDescription("Categorization of " + bill.getBillNum() + " in Category '" + cat.getName() + "'");
                        ont.addValueChangeItem(valueChange);
                    }
                });
                String catText = key;
                // Client abbreviations are shown only when more than one client is passed in. For
                // example, "Health" held by clients B and A becomes "Health (A, B)".
                if (clients.size() > 1) {
                    ArrayList<String> clientsWithCat = (ArrayList<String>) catTable.get(key);
                    Collections.sort(clientsWithCat);
                    catText += " (";
                    for (String clientName : clientsWithCat) {
                        catText += clientName + ", ";
                    }
                    // Strips the trailing ", " left by the loop. The list always holds at least
                    // one abbreviation, so there is always one to strip.
                    catText = catText.substring(0, catText.length() - 2);
                    catText += ")";
                }

                System.out.println("putting in return table:" + cb.getData().toString());

                returnTable.put(cb, catText);
            }
        }
        return returnTable;
    }

    public BillInfo(
            NHOntologyClientInterface initOnt) {
        ont = initOnt;

        this.setSizeFull();

        config = new CKEditorConfig();
        config.useCompactTags();
        config.setWidth("100%");
        config.enableVaadinSavePlugin();
        config.disableElementsPath();
        config.setResizeEnabled(false);
        config.setToolbarCanCollapse(false);
        // The elements path is both disabled and its plugin removed.
        config.addToRemovePlugins("elementspath");
        config.addCustomToolbarLine("{ name: 'styles', items : ['PasteFromWord','VaadinSave','NumberedList','BulletedList','Outdent','Indent','-','Bold','Italic','Strike','Underline','-','Undo','Redo'] }");

    }


    private void refreshNotesCB(Bill bill) {
        // Cleared first so that repeated calls do not duplicate options.
        notesCB.removeAllItems();

        notesCB.addItem("Bill Note");
        // The internal note option appears only when the clients tab is hidden.
        if (!Driver.showClientsTab) notesCB.addItem(Driver.internalNoteHeader + " Note");


        notesCB.addItem("Process Note");
        if (Driver.analysisNotes) {
            notesCB.addItem("Bill Analysis");
            notesCB.addItem("Amendment Analysis");
        }
        if (Driver.chamberExtraNotes) {
            notesCB.addItem("History Note");
            notesCB.addItem("Position Summary");
        }

        // Client notes are offered only for clients that are both interested in the bill and among
        // the current user's clients. A null bill adds none.
        if (Driver.showClientsTab && bill != null) {
            ArrayList<Client> interestedClients = ont.getClientsInterestedInBill(Driver.getInstance().getCurrentUser(), bill);
            ArrayList<Client> userClients = ont.getClients(Driver.getInstance().getCurrentUser());
            for (Client client : interestedClients) {
                if (userClients.contains(client)) {
                    notesCB.addItem(client.getName() + " Note");
                }
            }
        }
    }
}
