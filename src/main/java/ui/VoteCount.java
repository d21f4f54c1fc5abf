/*
 * Builds a vote-count panel in which a user picks a bill, then one of its motions, and sees a row
 * per legislator with an editable intended vote, the recorded actual vote, whether they differ and
 * a note. All widgets are created in refresh, and its listeners chain the steps: bill selection
 * fills the motions box, motion selection loads the chamber or committee roster into
 * refreshLegsTable, and edits made in a row write back through the ontology client and then call
 * updateTotals. Fields hold the widgets so each listener can reach the others. refresh must run
 * before any listener fires, because the constructor only stores the client.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import main.Driver;

import ont.NHOntologyClientInterface;

import util.AES;
import util.Account;
import util.ActualVote;
import util.Bill;
import util.BillDocument;
import util.Legislator;
import util.LegislatorIntention;
import util.VoteSummary;

public class VoteCount extends SystemPanel 
{
    /**
     * Chooses the type of the Actual column and of the values put in it. The constructor sets it
     * to true, so actual votes are shown as read-only combo boxes rather than plain text.
     */
    private boolean canSetActualVotes;
    private Table billsTable;
    private Table voteInfoTable;
    private ComboBox motionsCB;
    private NHOntologyClientInterface ont;
    private Label totalsLabel;
    private Link voteDocLink;
    /**
     * The bill currently selected in the bills table, or null when nothing is selected. The
     * motions listener reads it when it looks up a vote.
     */
    private Bill activeBill;
    private Link amendDocLink;
    /**
     * The single motions listener now attached to motionsCB. It is kept so it can be removed
     * before a new one is added on each bill selection; otherwise listeners for earlier bills
     * would pile up and all of them would fire.
     */
    private Property.ValueChangeListener motionsListener;

    /**
     * Only stores the ontology client. Every widget field stays null until refresh builds the
     * panel.
     */
    public VoteCount(NHOntologyClientInterface ont) 
    {
        this.ont = ont;
        canSetActualVotes = true;
    }
    
    /**
     * Clears nothing itself; the caller empties voteInfoTable before this appends one row per
     * active legislator, keyed by a running index from 0. It also sets the roll call and amendment
     * links and writes the totals label. The legislator list decides which rows appear; intentions
     * come from the ontology per user, bill, vote and legislator, and actual votes come from a map
     * keyed by ordered name.
     */
    private void refreshLegsTable(final Bill bill, final ArrayList<Legislator> legs, final VoteSummary vote)
    {   
        //work out the chamber from the motion text and the vote summary
        String motion = vote.getMotion();
        int index = 0;
        String body = "";
        // Senate is checked second, so if both words appear the chamber becomes Senate. The value
        // is only logged here.
        if(motion.contains("House") || vote.getBody().equals("House"))
        {
            body = "House";
        }
        if(motion.contains("Senate") || vote.getBody().equals("Senate"))
        {
            body = "Senate";
        }
        System.out.println("total info:" + motion + "\t" + body);
        
        BillDocument voteDoc = ont.getVoteDocForBill(vote, bill);
        System.out.println("vote doc = " + voteDoc + "\t" + vote.getRollCallVoteDocURL());
        
        
        // The roll call link is disabled, not hidden, when the ontology finds no vote document for
        // this vote and bill. It then keeps whatever resource it pointed to before.
        voteDocLink.setEnabled(voteDoc != null);
        
        if(voteDoc != null)
        {   
            voteDocLink.setStyleName("link");
            voteDocLink.setTargetName("_blank");
            voteDocLink.setData(voteDoc);
            voteDocLink.setResource(new ExternalResource(voteDoc.getUrl()));
        }
        
        //check amend doc stuff: the amendment id starts at the first digit of the motion
        String amendID = "";
        // The amendment id runs from the first digit in the motion up to the next space. For
        // example, "Amendment 2013-0456h adopted" gives "2013-0456h". A motion with no digit
        // leaves the id empty.
        for(int i = 0; i < motion.length(); i++)
        {
            Character c = motion.charAt(i);
            if(Character.isDigit(c))
            {
                amendID = motion.substring(i).trim();
                if(amendID.contains(" "))
                {
                    amendID = amendID.substring(0, amendID.indexOf(" ")).trim();
                }
                break;
            }            
        }
        System.out.println("amend id:" + amendID);
        BillDocument amendDoc = null;
        // Matching ignores case and is by substring. When several document names match, the last
        // one in the bill's list wins.
        for(BillDocument doc : bill.getDocs())
        {
            if(doc.getName().toUpperCase().contains(amendID.toUpperCase()))
            {
                amendDoc = doc;
                System.out.println("got amend text doc:" + doc);
            }
        }
        // The length test matters because an empty id is contained in every name, so amendDoc
        // would be the last document even when no amendment was named.
        if(amendDoc != null && amendID.length() > 0)
        {
            amendDocLink.setStyleName("link");
            amendDocLink.setTargetName("_blank");
            amendDocLink.setData(amendDoc);
            amendDocLink.setResource(new ExternalResource(amendDoc.getUrl()));
            amendDocLink.setVisible(true);
        }
        else
        {
            amendDocLink.setVisible(false);
        }
        
        // In test mode the map stays empty, so no actual votes are shown or counted.
        HashMap<String, ActualVote> voteMap = new HashMap<String, ActualVote>();
        if(!Driver.testMode)
        {
            voteMap = ont.getActualVotesMapForVote(vote);
        }
        // Slots: 0 intended Yea, 1 actual Yea, 2 intended Nay, 3 actual Nay, 4 intended other, 5
        // actual other. A blank or missing vote counts in no slot.
        int totals[] = new int[6];
        int subtract = 0;
        for(final Legislator leg : legs)
        {
            // Inactive legislators get no row and are left out of the count. With 400 in the list
            // and 3 inactive, Num Legs shows 397.
            if(leg.isActive() == false)
            {
                subtract++;
                continue;
            }
            
            final LegislatorIntention legIntent = ont.getLegislatorIntentionForBill(Driver.getInstance().getCurrentUser(), bill, vote, leg);
            String actualVote = null;
            if(voteMap.containsKey(leg.getOrderedName()))
            {
                actualVote = voteMap.get(leg.getOrderedName()).getVote();
            }
            String intendedVote = legIntent.getIntention();
            // A blank intention is treated as none. That keeps it out of the "other" count and
            // leaves the combo box unselected.
            if(intendedVote.trim().length() < 1)
            {
                intendedVote = null;
            }

            String legName = leg.getOrderedName();

            if(intendedVote != null && intendedVote.equals("Yea"))
            {
                totals[0]++;
            }
            if(actualVote != null && actualVote.equals("Yea"))
            {
                totals[1]++;
            }
            if(intendedVote != null && intendedVote.equals("Nay"))
            {
                totals[2]++;
            }
            if(actualVote != null && actualVote.equals("Nay"))
            {
                totals[3]++;
            }
            if(intendedVote != null && !intendedVote.equals("Yea") && !intendedVote.equals("Nay"))
            {
                totals[4]++;
            }
            if(actualVote != null && !actualVote.equals("Yea") && !actualVote.equals("Nay"))
            {
                totals[5]++;
            }

            SortableComboBox intentionCB = new SortableComboBox();
            intentionCB.setWidth("85%");
            intentionCB.setImmediate(true);
            intentionCB.setData(vote);
            for(String voteOption : ont.getIntendedVoteOptions())
            {
                intentionCB.addItem(voteOption);
            }
            if(intendedVote != null)
            {
                intentionCB.setValue(intendedVote);
            }
            // Each row's listener closes over its own legIntent and combo box. A cleared selection
            // is stored as the empty string. The old intention is read for the change record
            // before setIntention overwrites the cached value. Totals are then recomputed for the
            // vote's motion text.
            intentionCB.addListener(new Property.ValueChangeListener()
            {
                @Override
                public void valueChange(Property.ValueChangeEvent event) 
                {
                    String intention = "";
                    if(intentionCB.getValue() != null)
                    {
                        intention = intentionCB.getValue().toString();
                    }
                    ont.setDataPropertyValue(legIntent.getLegIntentionResource(), "hasIntendedVote", intention);                    
                    Legislator leg = ont.getLegislator(legIntent.getLegResoure());
                    ont.addValueChange(legIntent.getLegIntentionResource(), "hasIntendedVote", false, legIntent.getIntention(), intention, 
                        Driver.getInstance().getCurrentUser(), "Set Intention for " + leg.getOrderedName() + " to " +  intention, false, false);
                    legIntent.setIntention(intention);
                    updateTotals(Driver.getInstance().getCurrentUser(), bill, motion);
                }
            });//listener

            String note = "";
            final SortableTextArea noteTA = new SortableTextArea(); 
            noteTA.setWidth("95%");
            noteTA.setValue(legIntent.getNote());
            noteTA.setImmediate(true);
            noteTA.addListener(new Property.ValueChangeListener()
            {
                @Override
                public void valueChange(Property.ValueChangeEvent event) 
                {
                    System.out.println("set note for:" + legIntent);
                    String noteValue = noteTA.getValue().toString();
                    String encrypted = AES.encrypt(noteValue);
                    ont.setDataPropertyValue(legIntent.getLegIntentionResource(), "hasIntentionNote", encrypted);
                    Legislator leg = ont.getLegislator(legIntent.getLegResoure());
                    // The stored note, the change record and the cached note all hold the
                    // encrypted text; the description names only the legislator. The old
                    // value is read before line 220 replaces it.
                    ont.addValueChange(legIntent.getLegIntentionResource(), "hasIntentionNote", true, legIntent.getNote(), encrypted, 
                        Driver.getInstance().getCurrentUser(), "Set Vote Count Note for " + leg.getOrderedName(), false, false);
                    legIntent.setNote(encrypted);
                }
            });//listener

            // Empty when either vote is missing. Otherwise it is a space when the intended text
            // contains the actual text, and "Yes" when not. For example, Yea and Yea give a space,
            // and Yea and Nay give "Yes".
            String difference = "";
            if(intendedVote != null && actualVote != null)
            {
                difference = intendedVote != null && actualVote != null && intendedVote.contains(actualVote) ? " " : "Yes";
            } 

            SortableComboBox actualVoteCB = new SortableComboBox();
            actualVoteCB.setImmediate(true);
            actualVoteCB.setWidth("90%");
            for(String option : ont.getActualVoteOptions())
            {
                actualVoteCB.addItem(option);
            }
            if(actualVote != null)
            {
                actualVoteCB.setValue(actualVote);
            }
            // The actual vote box is set before being made read-only, so the stored value is shown
            // but the user cannot pick a new one.
            actualVoteCB.setReadOnly(true);
            System.out.println(leg.getFullName() + "\t*" + actualVote + "*");

            actualVoteCB.addListener(new Property.ValueChangeListener()
            {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) 
                    {
                        String realVote = actualVoteCB.getValue().toString();
                        ont.setDataPropertyValue(legIntent.getLegIntentionResource(), "hasActualVote", realVote);
                        updateTotals(Driver.getInstance().getCurrentUser(), bill, motion);
                    }
            });//listener
            
            // Both branches must match the Actual column type that refresh chose from the same
            // flag: a combo box when true, the raw string when false.
            if(canSetActualVotes)
            {
                voteInfoTable.addItem(new Object[]{legName + " " + leg.getAbbreviatedRepresentationInfo(), 
                    intentionCB, actualVoteCB, 
                    difference, noteTA}, index++);
            }
            else
            {
                voteInfoTable.addItem(new Object[]{legName + " " + leg.getAbbreviatedRepresentationInfo(), 
                    intentionCB, actualVote, 
                    difference, noteTA}, index++);
            }
        }//for all legs
        voteInfoTable.refreshRowCache();
       
        String totalText = "Totals:     ";
        // When a roll call document exists but fewer than 5 Yea or Nay actual votes were found,
        // the label says the roll call data is not yet processed. For example, 2 Yeas and 1 Nay
        // give 3.
        if(totals[1] + totals[3] < 5 && voteDoc != null)
        {
            totalText = "Totals (roll call data has not yet been processed):     ";
        }
        // Each group reads yes-no-other. For example, 120 Yea, 80 Nay and 3 other intentions show
        // as "Intended: 120-80-3".
        totalText += "Intended: " + totals[0] + "-" + totals[2] + "-" + totals[4] + "   ";
        totalText += "Actual: " + totals[1] + "-" + totals[3] + "-" + totals[5] + "   ";
        totalText += "Num Legs: " + (legs.size() - subtract);
        totalsLabel.setValue(totalText);        
    }
    
    /**
     * Sorts the caller's list in place, then iterates a shallow copy. Each row's item id is the
     * Bill object itself, which the selection listener casts back to a Bill.
     */
    private void refreshBillsTable(final ArrayList<Bill> bills) 
    {
        Collections.sort(bills);  
        billsTable.removeAllItems();
        billsTable.setSortDisabled(false);
        int index = 0;
        ArrayList<Bill> billsCopy = (ArrayList)bills.clone();
        for(Bill bill : billsCopy)
        {
            //only include prefile bills if we are after the session
            if(bill.isPrefile() && !Driver.afterSession)
            {
                continue;
            }
            String billNumField = bill.getBillNum();
            
            // A leading "* " marks priority bills. A crossfiled number is appended only when it is
            // longer than 3 characters.
            if(bill.isPriority())
            {
                billNumField = "* " + bill.getBillNum();
            }
            if(bill.getCrossfiledBillNum() != null && bill.getCrossfiledBillNum().length() > 3)
            {
                billNumField += " (" + bill.getCrossfiledBillNum() + ")";
            }

            // Bills with no votes that are neither drafts nor prefiles are fetched again with the
            // extra true flag. The fetched object, not the listed one, becomes the row's id and
            // supplies the vote document count.
            if(bill.getVotes().size() == 0 && !bill.isDraftBill() && !bill.isPrefile())
            {
                System.out.println("no vote found for " + bill.getBillNum() + " so refreshing");
                bill = ont.getBill(Driver.currentState, bill.getBillNum(), Driver.currentSession, true);
            }

            billsTable.addItem(new Object[]{billNumField, bill.getTitle(), bill.getVoteDocs().size()}, bill);            
        }        
        // The page length uses the full list size, including skipped prefile bills, plus one,
        // capped at 15 rows.
        billsTable.setPageLength(Math.min(bills.size() + 1, 15));
        billsTable.refreshRowCache();
    }

    @Override
    public void refresh() 
    {
        // Rebuilds the whole panel from scratch on every call. Any old widgets are dropped, and
        // every field is replaced by a new component.
        updateCurrentPanelMap();
        removeAllComponents();
        
        GridLayout layout = new GridLayout(2, 1);
        layout.setSpacing(true);
        
        final TextField findBillTF = new TextField("Select Bill:");
        findBillTF.setImmediate(true);
        // Normalises the typed number with Bill.removePadding and fetches the bill for the current
        // state and session. Setting it as the table value fires the bills table listener, which
        // loads that bill's motions.
        findBillTF.addListener(new Property.ValueChangeListener()
        {
            @Override
            public void valueChange(Property.ValueChangeEvent event) 
            {
                if(findBillTF.getValue() != null)
                {
                    final String billNum = findBillTF.getValue().toString();
                    Bill findBill = new Bill();
                    findBill.setSession(Driver.currentSession);
                    findBill.setState(Driver.currentState);
                    findBill.setBillNum(Bill.removePadding(billNum));
                    System.out.println("find bill:" + findBill.getBillNum());
                    Bill bill = ont.getBill(findBill.getState(), findBill.getBillNum(), findBill.getSession());
                    billsTable.select(bill);
                    billsTable.setCurrentPageFirstItemId(bill);
                    billsTable.setValue(bill);
                }
            }
        });
        
        billsTable = new Table();
        billsTable.addContainerProperty("Bill #", String.class, null, "Bill #", null, Table.ALIGN_LEFT);
        billsTable.addContainerProperty("Title", String.class, null, "Title", null, Table.ALIGN_LEFT);
        billsTable.addContainerProperty("# RC Votes", Integer.class, null, "# RC Votes", null, Table.ALIGN_LEFT);
        billsTable.setColumnExpandRatio("Bill #", 0.2f);
        billsTable.setColumnExpandRatio("Title", 0.6f);
        billsTable.setImmediate(true);
        billsTable.setSelectable(true);
        billsTable.setSortDisabled(false);
        // The table is filled before its selection listener is added. Listeners added here refer
        // to motionsCB, voteInfoTable, totalsLabel and voteDocLink, which are assigned later in
        // this method, so they must not fire until refresh has finished.
        refreshBillsTable(ont.getBillsForAccount(Driver.getInstance().getCurrentUser()));
        billsTable.addListener(new Property.ValueChangeListener()
        {
            @Override
            public void valueChange(Property.ValueChangeEvent event) 
            {
                Object selID = billsTable.getValue();
                voteInfoTable.removeAllItems();
                motionsCB.removeAllItems();
                
                if(selID != null)
                {
                    voteInfoTable.removeAllItems();
                    voteInfoTable.refreshRowCache();
                    totalsLabel.setValue("Totals:");
                    motionsCB.setEnabled(true);
                    voteDocLink.setEnabled(true);
                    totalsLabel.setEnabled(true);
                    
                    activeBill = (Bill)selID;
                    System.out.println("selected bill");
                    
                    System.out.println(activeBill.getBillNum());
                    System.out.println(activeBill.getVotes());
                    motionsCB.removeAllItems();
                    ArrayList<VoteSummary> votes = activeBill.getVotes();
                    // Sorts the bill's own vote list in place, so the motions box and the motions
                    // listener see the same order.
                    Collections.sort(votes);
                    for(VoteSummary vote : votes)
                    {
                        String text = vote.getMotion();
                        // A "* " prefix marks motions with any Yea or Nay count, and a " - "
                        // suffix adds the vote motion text. The motions listener removes both
                        // again before it matches.
                        if(vote.getYeas() > 0 || vote.getNays() > 0)
                        {
                            text = "* " + text;
                        }
                        if(vote.getVoteMotion().length() > 0)
                        {
                            text += " - " + vote.getVoteMotion();
                        }
                        motionsCB.addItem(text);
                    }
                    // With no votes, the box shows one placeholder entry and the vote area is
                    // disabled. A listener is still attached, but the placeholder matches no vote,
                    // so it only logs and returns.
                    if(votes.size() == 0)
                    {
                        motionsCB.addItem("No Motions for Bill");
                        motionsCB.setEnabled(false);
                        voteDocLink.setEnabled(false);
                        totalsLabel.setEnabled(false);
                        voteInfoTable.setEnabled(false);
                    }
                    else
                    {
                        voteInfoTable.setEnabled(true);
                    }
                    if(motionsListener != null)
                    {
                        motionsCB.removeListener(motionsListener);
                    }
                    // Each selection clears the legislator rows before the null check, so clearing
                    // the motion also empties the table.
                    motionsListener = new Property.ValueChangeListener()
                    {
                        @Override
                        public void valueChange(Property.ValueChangeEvent event) 
                        {
                            voteInfoTable.removeAllItems();
                            if(motionsCB.getValue() == null)
                            {
                                return;
                            }
                            ArrayList<VoteSummary> votes = activeBill.getVotes();
                            VoteSummary vote = null;
                            String targetMotion = motionsCB.getValue().toString();
                            // Undo the decorations added when the list was built: the leading "* "
                            // marker and everything from the first " - ", which starts the
                            // suffix.
                            if(targetMotion.startsWith("* "))
                            {
                                targetMotion = targetMotion.substring(2);
                            }
                            
                            if(targetMotion.contains(" - "))
                            {
                                targetMotion = targetMotion.substring(0, targetMotion.indexOf(" - ")).trim();
                            }
                            
                            System.out.println(new StringBuilder("target motion:").append(targetMotion).toString());
                            for(int index = 0; index < votes.size(); index++)
                            {
                                VoteSummary testVote = votes.get(index);
                                System.out.println("testing info");
                                System.out.println(testVote.getBody());
                                System.out.println(testVote.getMotion());
                                System.out.println(targetMotion);
                                
                                // The first vote whose trimmed motion is contained in the cleaned
                                // text is taken, so a shorter motion that is part of a longer one
                                // can match first.
                                if(targetMotion.trim().contains(testVote.getMotion().trim()))
                                {
                                    System.out.println(new StringBuilder("FOUND VOTE:").append(testVote.getMotion()).toString());
                                    vote = testVote;
                                    break;
                                }                                
                            }//for get vote
                            if(vote == null)
                            {
                                System.err.println(new StringBuilder("vote is null for ").append(targetMotion).append("\t").append(activeBill.getVotes()).toString());
                                return;
                            }
                            
                            
                            String motion = motionsCB.getValue().toString();
                            ArrayList<Legislator> legs = new ArrayList<Legislator>();
                            // Committee motions list only that committee's members. The name is
                            // the text up to one character past the first "/", with a leading "* "
                            // removed. Other motions use every House or every Senate legislator,
                            // depending on the vote's body.
                            if(motion.contains(" Comm. Vote"))
                            {
                                System.err.println("HANDLE COMMITTEE VOTE");
                                String commName = motion.substring(0, motion.indexOf("/") + 2).trim();
                                if(commName.startsWith("* "))
                                {
                                    commName = commName.substring(2);
                                }
                                legs = ont.getLegsByCommittee(commName);
                            }
                            else if(vote.getBody().equals("House"))
                            {
                                legs = ont.getAllHouseLegislators();
                            }
                            else
                            {
                                legs = ont.getAllSenateLegislators();
                            }
                            // Sorted so rows appear in the legislators' natural order. The table
                            // then numbers them 0, 1, 2 and so on in that order.
                            Collections.sort(legs);
                            System.out.println(new StringBuilder("num legs:").append(legs.size()).toString());
                            System.out.println(new StringBuilder("refresh legs for vote:").append(vote).toString());
                            refreshLegsTable(activeBill, legs, vote);
                        }
                    };
                    motionsCB.addListener(motionsListener);
                }
                else
                {
                    // Clearing the selection disables the motion and totals widgets and empties
                    // the rows. The last motions listener stays attached.
                    activeBill = null;
                    motionsCB.removeAllItems();
                    motionsCB.setEnabled(false);
                    voteDocLink.setEnabled(false);
                    totalsLabel.setEnabled(false);
                    voteInfoTable.removeAllItems();
                    totalsLabel.setValue("Totals:");
                }
            }
        });
        
        final Account user = Driver.getInstance().getCurrentUser();
        ArrayList<String> options = ont.getBillFilterOptions(user);
        ArrayList<String> selections = new ArrayList<String>();
        final MultiSelectComboBox filterCB = new MultiSelectComboBox(options, "Filters", selections);
        // Each change queries the ontology for bills matching the chosen filters and replaces the
        // table rows. An empty selection is passed on as an empty list.
        filterCB.addListener(new Property.ValueChangeListener()
        {
            @Override
            public void valueChange(Property.ValueChangeEvent event) 
            {
                ArrayList<String> selectedItems = filterCB.getSelectedItems();
                for(String item : selectedItems)
                {
                    //log each selection with the code of its last character
                    System.out.println(item + "|\t" + (int)item.charAt(item.length() - 1));
                }

                ArrayList<Bill> results = ont.getBillsForFilter(user, selectedItems);
                refreshBillsTable(results);
            }            
        });
        
        VerticalLayout billsTableLayout = new VerticalLayout();
        billsTableLayout.setSpacing(true);
        billsTableLayout.addComponent(filterCB);
        billsTableLayout.addComponent(findBillTF);
        billsTableLayout.addComponent(billsTable);
        
        VerticalLayout voteLayout = new VerticalLayout();
        voteLayout.setSpacing(true);
        motionsCB = new ComboBox("Motions: (* indicates that roll call vote document available)");
        motionsCB.setImmediate(true);
        motionsCB.setWidth("50%");
        motionsCB.setEnabled(false);
        voteLayout.addComponent(motionsCB);
        
        VerticalLayout headerLayout = new VerticalLayout();
        headerLayout.setSpacing(false);
        totalsLabel = new Label();
        totalsLabel.setEnabled(false);
        totalsLabel.setWidth("100%");
        totalsLabel.setImmediate(true);
        totalsLabel.setContentMode(Label.CONTENT_PREFORMATTED);
        totalsLabel.setValue("Totals:");
        voteDocLink = new Link();
        voteDocLink.setCaption("Roll Call Document");
        voteDocLink.setEnabled(false);
        
        amendDocLink = new Link();
        amendDocLink.setCaption("Amendment Text");
        amendDocLink.setEnabled(true);
        amendDocLink.setVisible(false);
        
        headerLayout.addComponent(totalsLabel);
        HorizontalLayout hLayout = new HorizontalLayout();
        hLayout.setSpacing(true);
        hLayout.setImmediate(true);
        hLayout.addComponent(voteDocLink);
        hLayout.addComponent(amendDocLink);
        headerLayout.addComponent(hLayout);
        voteLayout.addComponent(headerLayout);
        
        voteInfoTable = new Table();
        voteInfoTable.addContainerProperty("Legislator", String.class, null, "Legislator", null, Table.ALIGN_LEFT);
        voteInfoTable.addContainerProperty("Intention", SortableComboBox.class, null, "Intention", null, Table.ALIGN_LEFT);
        // The column type must agree with the values refreshLegsTable adds under the same flag, or
        // the table rejects the rows.
        if(canSetActualVotes)
        {
            voteInfoTable.addContainerProperty("Actual", SortableComboBox.class, null, "Actual", null, Table.ALIGN_LEFT);
        }
        else
        {
            voteInfoTable.addContainerProperty("Actual", String.class, null, "Actual", null, Table.ALIGN_LEFT);
        }
        voteInfoTable.addContainerProperty("Difference", String.class, null, "Difference", null, Table.ALIGN_LEFT);
        voteInfoTable.addContainerProperty("Note", SortableTextArea.class, null, "Note", null, Table.ALIGN_LEFT);
        voteInfoTable.setColumnExpandRatio("Legislator", 0.25f);
        voteInfoTable.setColumnExpandRatio("Intention", 0.15f);
        voteInfoTable.setColumnExpandRatio("Actual", 0.15f);
        voteInfoTable.setColumnExpandRatio("Difference", 0.15f);
        voteInfoTable.setColumnExpandRatio("Note", 0.25f);
        voteInfoTable.setWidth("100%");
        voteInfoTable.setImmediate(true); 
        voteInfoTable.setPageLength(25);
        voteInfoTable.setSortDisabled(false);
        voteLayout.addComponent(voteInfoTable);
                
        billsTable.setSizeFull();
        voteLayout.setSizeFull();
        billsTableLayout.setSizeFull();
        layout.setSizeFull();
         
        layout.addComponent(billsTableLayout, 0, 0);
        layout.addComponent(voteLayout, 1, 0);
        // The bills list gets about a third of the width and the vote area the rest.
        layout.setColumnExpandRatio(0, 0.3f);
        layout.setColumnExpandRatio(1, 0.65f);
        addComponent(layout);  
        // Applied last, so the lock state covers every component just built.
        makeReadOnly(shouldLock());
    }
    
    /**
     * Recomputes the totals after a row edit, using a freshly loaded copy of the bill rather than
     * the one held by the row listeners. Here the chamber comes only from the motion text, and a
     * vote matches only if its motion is contained in the text and its body equals that chamber.
     * If nothing matches, the label keeps its old value.
     */
    private void updateTotals(Account user, Bill bill, final String motion)
    {   
        System.out.println("updating totals:" + bill + "\t" + motion);
        VoteSummary vote = null;
        bill = ont.getBill(bill.getBillResource());
        String body = "";
        
        if(motion.contains("House"))
            body = "House";
        if(motion.contains("Senate"))
            body = "Senate";
        System.out.println("total info:" + motion + "\t" + body);
        
        if(bill.getVotes().size() != 0)
        {
            for(VoteSummary voteItem : bill.getVotes())
            {
                if(motion.contains(voteItem.getMotion()) && voteItem.getBody().equals(body))
                {
                    vote = voteItem;
                    System.out.println("found actual votes for:" + motion);
                    break;
                }                
            }
        }
        
        if(vote == null)
        {
            System.out.println("no vote found for " + motion);
            return;
        }
        
        HashMap<String, ActualVote> voteMap = new HashMap<String, ActualVote>();
        if(!Driver.testMode)
        {
            voteMap = ont.getActualVotesMapForVote(vote);
        }
        int totals[] = new int[6];
        // Loops over every legislator in the ontology, not only the table rows, and skips those
        // with no intention record. Inactive legislators are not excluded here.
        for(Legislator leg : ont.getAllLegislators())
        {
            final LegislatorIntention legIntent = ont.getLegislatorIntentionForBill(user, bill, vote, leg);
            if(legIntent == null)
            {
                continue;
            }
            String actualVote = null;
            if(voteMap.containsKey(leg.getOrderedName()))
            {
                 actualVote = voteMap.get(leg.getOrderedName()).getVote();
            }
            else
            {
                System.out.println("no actual vote for " + leg.getFullName());
            }
            String intendedVote = legIntent.getIntention();
            if(intendedVote.trim().length() < 1)
            {
                intendedVote = null;
            }

            String legName = leg.getOrderedName();
            System.out.println("tally:" + legName + "\t" + actualVote);
            if(intendedVote != null && intendedVote.equals("Yea"))
            {
                totals[0]++;
            }
            if(actualVote != null && actualVote.equals("Yea"))
            {
                totals[1]++;
            }
            if(intendedVote != null && intendedVote.equals("Nay"))
            {
                totals[2]++;
            }
            if(actualVote != null && actualVote.equals("Nay"))
            {
                totals[3]++;
            }
            if(intendedVote != null && !intendedVote.equals("Yea") && !intendedVote.equals("Nay"))
            {
                totals[4]++;
            }
            if(actualVote != null && !actualVote.equals("Yea") && !actualVote.equals("Nay"))
            {
                totals[5]++;
            }
        }
        String totalText = "Totals:     ";
        totalText += "Intended: " + totals[0] + "-" + totals[2] + "-" + totals[4] + "   ";
        totalText += "Actual: " + totals[1] + "-" + totals[3] + "-" + totals[5] + "   ";
        // Here the count is the number of rows in the vote table rather than the roster size minus
        // inactive members.
        totalText += "Num Legs: " + voteInfoTable.size();
        System.out.println(totalText);
        totalsLabel.setValue(totalText);
    }
}
