/*
 * Builds a scorecard panel where the current user marks recorded votes as scoring, gives each a
 * position and a point weight, and sees each legislator's resulting score, rating and note.
 * refresh rebuilds the whole layout. It defines the columns of both tables, then fills them
 * through refreshVotesTable and refreshLegsTable; the row arrays those methods add rely on these
 * column definitions. Row widgets write each change straight to the ontology client, and position
 * and weight edits then call refreshLegsTable, which recomputes scores through calculateScores.
 * Scores are read from the "admin" user's scorecard items, while checkbox edits link items to the
 * current user's group resource.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

import util.AES;
import util.Account;
import util.ActualVote;
import util.Bill;
import util.BillDocument;
import util.Legislator;
import util.ScorecardItem;
import util.VoteSummary;

public class Scorecard extends SystemPanel {

	/**
	 * Ontology client through which every read and write of bills, votes, scorecard items and
	 * legislator data passes; set once by the constructor.
	 */
	private NHOntologyClientInterface ont;
	/**
	 * Replaced in refresh by a table with eight columns; rows are keyed by their VoteSummary,
	 * which the bill lookup listener relies on when it casts item ids.
	 */
	private Table votesTable = new Table();
	/**
	 * Replaced in refresh; rows are keyed by a running integer, and the Rating column exists only
	 * when Driver.includeRating is set.
	 */
	private Table legsTable = new Table();
	private ProgressIndicator progress = new ProgressIndicator();
	public Scorecard(NHOntologyClientInterface initOnt){
		ont = initOnt;
	}
	
	/**
	 * Adds one row per vote of each bill, in bill sort order, with widgets whose listeners persist
	 * edits at once; the caller's list is sorted in place, so Bill must be Comparable.
	 */
	protected void refreshVotesTable(ArrayList<Bill> bills){
		
		votesTable.removeAllItems();
		Collections.sort(bills);
		votesTable.removeAllItems();
		int index = 0;
		// The loop runs over a shallow copy, so the loop itself is unaffected if the passed list's
		// structure is changed while rows are built.
		ArrayList<Bill> billsCopy = (ArrayList<Bill>)bills.clone();
		for(Bill bill:billsCopy){
			if(Driver.testMode) System.out.println("process bill:"+bill.getBillNum()+"\t"+bill.getVotes().size());
			ArrayList<VoteSummary> votes = bill.getVotes();
			HashMap<VoteSummary,BillDocument> docMap = null;
			// Outside test mode the document map comes from the static billVoteDocMap cache and
			// may be null, in which case every vote of the bill falls back to the generated link;
			// in test mode the client is queried directly.
			if(!Driver.testMode){
				docMap = NHOntologyClientInterface.billVoteDocMap.get(bill);
				if(docMap != null) System.out.println("found doc in doc map");
			}
			else{
				docMap = ont.getVoteDocMap(bill);
				System.out.println("had to search for doc map");
			}
			if(Driver.testMode) System.out.println("doc map = "+docMap);
			for(VoteSummary vote:votes){
				System.out.println("find vote:"+vote.toString());
				try{
					SortableCheckBox useCB = new SortableCheckBox();
					SortableComboBox positionCB = new SortableComboBox();
					SortableTextField weightTF = new SortableTextField();
					Link voteDocLink = new Link();
					BillDocument doc = null;
					if(docMap != null) doc = docMap.get(vote);
					// Without a stored document, a non-Committee vote gets a roll-call detail link
					// built from sequence number, session, the chamber's first letter upper-cased
					// (e.g. "house" gives 'H') and the padded bill number, and a Committee vote
					// gets a disabled "None" link; a stored document opens its own URL in a new
					// window.
					if(doc == null){
						if(!vote.getType().equals("Committee")){
							String link = "http://www.gencourt.state.nh.us/bill_status/Roll_calls/billstatus_rcdetails.aspx?vs="+vote.getSeqNum()+"&sy="+vote.getSession()+"&lb="+vote.getChamber().toUpperCase().charAt(0)+"&eb="+Bill.getPaddedBillNum(vote.getBillNum())+"&sortoption=&ddlsponsors=";
							voteDocLink.setEnabled(true);
							voteDocLink.setCaption("Link");
							voteDocLink.setResource(new ExternalResource(link));
						}
						else{
							voteDocLink.setEnabled(false);
							voteDocLink.setCaption("None");
						}
					}
					else{
						voteDocLink.setStyleName("link");
						voteDocLink.setTargetName("_blank");
						voteDocLink.setCaption("Link");
						voteDocLink.setResource(new ExternalResource(doc.getUrl()));
					}
					String avail = "";
					boolean isProcessed = false;
					// hasVotesMap is a static cache filled on first use and keyed by bill number,
					// a dash and the motion; a missing key counts as false, so the Avail. column
					// shows "No" unless the cached value is true.
					if(NHOntologyClientInterface.hasVotesMap == null) NHOntologyClientInterface.hasVotesMap = ont.getHasActualVotesMap();
					if(NHOntologyClientInterface.hasVotesMap.get(bill.getBillNum()+"-"+vote.getMotion()) == null){
						isProcessed = false;
					}
					else{
						isProcessed = NHOntologyClientInterface.hasVotesMap.get(bill.getBillNum()+"-"+vote.getMotion());
					}
					if(isProcessed) avail = "Yes";
					else avail = "No";
					useCB.setImmediate(true);
					// The checkbox's data slot carries the row's state: a ScorecardItem when the
					// vote already scores for this user, otherwise the vote's Resource, and the
					// listeners below branch on which one it holds.
					final boolean isScoring = ont.isScoringVote(Driver.getInstance().getCurrentUser(), vote);
					useCB.setValue(isScoring);
					ScorecardItem scorecardItem = null;
					if(isScoring){
						scorecardItem = ont.getScorecardItem(Driver.getInstance().getCurrentUser(), vote);
						useCB.setData(scorecardItem);
					}
					else{
						useCB.setData(vote.getVoteResource());
					}
					// Checking creates a ScorecardItem resource with the default weight and a
					// blank position and links it to the group and the vote; unchecking undoes
					// both links, removes the resource and puts the vote resource back into the
					// data slot.
					useCB.addListener(new Button.ClickListener() {
						
						public void buttonClick(Button.ClickEvent event) {
							boolean use = useCB.booleanValue();
							if(use){
								// When the box goes from unchecked to checked, the data slot holds
								// the vote Resource, left there by the initial setup or by the
								// uncheck branch.
								Resource voteResource = (Resource)useCB.getData();
								HashMap<String,String> values = new HashMap<String, String>();
								values.put("hasScorecardWeight", Driver.defaultScorecardWeight);
								// A single-space position is none of Yea, Nay or Other, so
								// calculateScores skips the new item until a real position is
								// picked.
								values.put("hasScorecardPosition", " ");
								Resource scorecardResource = ont.createResourceAndPopulateWithMap("ScorecardItem", values);
								ScorecardItem newItem = new ScorecardItem();
								newItem.setBillResource(bill.getBillResource());
								newItem.setScorecardItemResource(scorecardResource);
								newItem.setVoteSummaryResource(voteResource);
								useCB.setData(newItem);
								ont.addObjectPropertyToResource(Driver.getInstance().getCurrentUser().getGroupResource(), "hasScorecardItem", scorecardResource);
								ont.addObjectPropertyToResource(scorecardResource, "scores", voteResource);
								weightTF.setEnabled(true);
								// The field is enabled before its value is set, so its listener
								// sees an enabled field whose checkbox data is already newItem and
								// writes the default weight to the new resource.
								weightTF.setValue(Driver.defaultScorecardWeight);
								positionCB.setEnabled(true);
							}
							else{
								ScorecardItem item = (ScorecardItem)useCB.getData();
								if(item != null && item.getVoteSummaryResource() != null){
									useCB.setData(item.getVoteSummaryResource());
									System.out.println("removing scorecard item");
									ont.removeObjectPropertyFromResource(item.getScorecardItemResource(), "scores", item.getVoteSummaryResource());
									ont.removeObjectPropertyFromResource(Driver.getInstance().getCurrentUser().getGroupResource(), "hasScorecardItem", item.getScorecardItemResource());
									ont.removeResource(item.getScorecardItemResource());
								}
								// The field is cleared while still enabled, but the data slot
								// already holds the vote resource, so the weight listener writes
								// nothing and only rescoring runs.
								weightTF.setValue("");
								weightTF.setEnabled(false);
								positionCB.setValue(null);
								positionCB.setEnabled(false);
							}
						}
					});

					// The combo starts disabled and is enabled only for an existing ScorecardItem.
					positionCB.setEnabled(false);
					positionCB.setWidth("90%");
					positionCB.setImmediate(true);
					positionCB.addItem("Yea");
					positionCB.addItem("Nay");
					positionCB.addItem("Other");
					if(useCB.getData() instanceof ScorecardItem){
						scorecardItem = (ScorecardItem) useCB.getData();
						if(scorecardItem != null){
							// Its stored position is set before the listener is attached, so
							// filling the row neither writes back nor triggers rescoring.
							positionCB.setValue(scorecardItem.getPosition());
							positionCB.setEnabled(true);
							positionCB.setData(scorecardItem);
						}
					}
					else{
						positionCB.setData(null);
						positionCB.setEnabled(false);
					}
					// A null value, set when the row is unchecked, is ignored, so clearing the
					// position does not recompute scores.
					positionCB.addListener(new Property.ValueChangeListener() {
						
						public void valueChange(Property.ValueChangeEvent event) {
							if(positionCB.getValue() != null){
								String newPosition = positionCB.getValue().toString();
								ScorecardItem item = (ScorecardItem)useCB.getData();
								if(item != null){
									ont.setDataPropertyValue(item.getScorecardItemResource(), "hasScorecardPosition", newPosition);
								}
								refreshLegsTable();
							}
						}
					});
					weightTF.setWidth("90%");
					weightTF.setEnabled(false);
					weightTF.setImmediate(true);
					// As with the position combo, the stored weight is filled in before the
					// listener is attached, so loading does not write it back.
					if(useCB.getData() instanceof ScorecardItem){
						scorecardItem = (ScorecardItem) useCB.getData();
						if(scorecardItem != null){
							weightTF.setValue(scorecardItem.getWeight());
							weightTF.setEnabled(true);
							weightTF.setData(scorecardItem);
						}
					}
					else{
						weightTF.setData(null);
						weightTF.setEnabled(false);
						weightTF.setValue("");
					}
					weightTF.addListener(new Property.ValueChangeListener() {
						
						public void valueChange(Property.ValueChangeEvent event) {
							// Changes are written only while the field is enabled and the row
							// holds a ScorecardItem, but scores are recomputed for any non-null
							// value of an enabled field.
							if(weightTF.getValue() != null && weightTF.isEnabled()){
								String newWeight = weightTF.getValue().toString();
								if(useCB.getData() instanceof ScorecardItem){
									ScorecardItem item = (ScorecardItem)useCB.getData();
									if(item != null && item != null){
										ont.setDataPropertyValue(item.getScorecardItemResource(), "hasScorecardWeight", newWeight);
									}
								}
								refreshLegsTable();
							}
						}
					});
					// Empty parts are left out; e.g. motion "OTP", sequence "12" and vote motion
					// "Passed" give "OTP (12) / Passed".
					String motionText = vote.getMotion();
					if(vote.getSeqNum().length() > 0) motionText+=" ("+vote.getSeqNum()+")";
					if(vote.getVoteMotion().length() > 0) motionText+=" / "+vote.getVoteMotion();
					votesTable.addItem(new Object[]{useCB,bill.getBillNumWithSession(),bill.getTitle(),motionText,voteDocLink,avail,positionCB,weightTF}, vote);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		//now sort
		Object[] ids = new Object[]{"Use"};
		// A new boolean array is all false, so the Use column is sorted in descending order; the
		// page length of 15 replaces the 8 set in refresh.
		boolean[] ordering = new boolean[1];
		
		votesTable.sort(ids,ordering);
		votesTable.setPageLength(15);
		votesTable.refreshRowCache();
	}
	
	/**
	 * Rebuilds one row per legislator; each score is rounded to two decimals by formatting with
	 * ".00" and parsing back, e.g. 0.8333 becomes ".83" and then 0.83.
	 */
	protected void refreshLegsTable(){
		legsTable.removeAllItems();
		ArrayList<Legislator> legs = ont.getAllLegislators();
		Random rand = new Random(System.currentTimeMillis());
		HashMap<Legislator,Double> scores = calculateScores();
		int index = 0;
		for(final Legislator leg:legs){
			double score = scores.get(leg);
			DecimalFormat formatter = new DecimalFormat(".00");
			
			score = Double.valueOf(formatter.format(score));
			// The rating combo carries its legislator in its data; null selection is disallowed,
			// so the listener's getValue() has a value to convert to a string.
			final SortableComboBox ratingCB = new SortableComboBox();
			ratingCB.setData(leg);
			for (String option:ont.getLegislatorRatingOptions()){
				ratingCB.addItem(option);
			}
			ratingCB.setImmediate(true);
			ratingCB.setWidth("90%");
			ratingCB.setValue(leg.getScorecardScore());
			ratingCB.setNullSelectionAllowed(false);
			ratingCB.addListener(new Property.ValueChangeListener() {
				
				public void valueChange(Property.ValueChangeEvent event) {
					Legislator legislator = (Legislator)ratingCB.getData();
					ont.setDataPropertyValue(legislator.getLegResource(), "hasScorecardScore", ratingCB.getValue().toString());
					leg.setScorecardScore(ratingCB.getValue().toString());
					// Removing and re-adding the legislator, then sorting, keeps the static
					// allLegislators list ordered after the rating change.
					NHOntologyClientInterface.allLegislators.remove(leg);
					NHOntologyClientInterface.allLegislators.add(leg);
					Collections.sort(NHOntologyClientInterface.allLegislators);
				}
			});
			// Notes are decrypted for display; each edit is encrypted before it is stored and is
			// also kept encrypted on the legislator object, matching what the next display
			// decrypts.
			final SortableTextArea noteTA = new SortableTextArea();
			noteTA.setImmediate(true);
			noteTA.setWidth("95%");
			noteTA.setValue(AES.decrypt(leg.getScorecardInfo()));
			noteTA.addListener(new Property.ValueChangeListener() {
				
				public void valueChange(Property.ValueChangeEvent event) {
					String value = noteTA.getValue().toString();
					value = AES.encrypt(value);
					ont.setDataPropertyValue(leg.getLegResource(),"hasScorecardInfo",value);
					leg.setScorecardInfo(value);
				}
			});
			// The row array must match the columns defined in refresh: four values with the Rating
			// column, three without it.
			if(Driver.includeRating){
				legsTable.addItem(new Object[]{leg.getFullName()+" "+leg.getAbbreviatedRepresentationInfo(),score,ratingCB,noteTA}, index++);
			}
			else{
				legsTable.addItem(new Object[]{leg.getFullName()+" "+leg.getAbbreviatedRepresentationInfo(),score,noteTA}, index++);
			}
		}
		
	}
	/**
	 * For each legislator, divides the weight of items whose position matched their recorded vote
	 * by the weight of the items they were counted on. An item whose position is not Yea, Nay or
	 * Other is skipped. A match adds the weight to both sides. A mismatch adds zero points but
	 * still adds the weight to the possible side, though only for Yea or Nay items. E.g. with A
	 * (weight 2, Yea) and B (weight 3, Nay), a legislator voting Yea on both gets 2/5 = 0.4; if
	 * B's position were Other, B is ignored and the score is 2/2 = 1.0.
	 */
	public HashMap<Legislator,Double> calculateScores(){
		System.out.println("calculating scores");
		ArrayList<Legislator> legs = ont.getAllLegislators();
		HashMap<Legislator,Double> scores = new HashMap<Legislator, Double>();
		for(Legislator leg:legs){
			scores.put(leg, 0.0);
		}
		HashMap<Legislator,ArrayList<Double>> tally = new HashMap<Legislator, ArrayList<Double>>();
		HashMap<Legislator,Double> possiblePointsMap = new HashMap<Legislator, Double>();
		ArrayList<ScorecardItem> items = ont.getScorecardItems(ont.getUser("admin"));
		double totalPoints = 0.0;
		System.out.println("# scorecard items:"+items.size());
		for(ScorecardItem item:items){
			String position = item.getPosition();
			totalPoints += item.getWeight();
			if(!position.equals("Yea") && !position.equals("Nay") && !position.equals("Other")) continue;
			VoteSummary vote = ont.getVote(item.getVoteSummaryResource());
			Bill bill = ont.getBill(item.getBillResource());
			vote.setBillNum(bill.getBillNum());
			HashMap<String,ActualVote> voteMap = ont.getActualVotesMapForVote(vote);
			System.out.println("vote map:\t"+vote.toString()+"\n"+voteMap);
			for(Legislator leg:legs){
				if(tally.get(leg) == null){
					tally.put(leg, new ArrayList<Double>());
				}
				if(possiblePointsMap.get(leg) == null){
					possiblePointsMap.put(leg,0.0);
				}
				// Recorded votes are matched by the legislator's ordered name; a legislator with
				// no entry, or an empty vote, is not counted for this item.
				ActualVote actualVoteObject = voteMap.get(leg.getOrderedName());
				String actualVote = "";
				if(actualVoteObject != null) actualVote = actualVoteObject.getVote();
				System.out.println("scorecard actual vote info:"+leg.getOrderedName()+"\t"+actualVote);
				if(actualVoteObject != null && actualVote != null && !actualVote.equals("")){
					if(!actualVote.equals("") && position.equals(actualVote)){
						ArrayList<Double> points = tally.get(leg);
						points.add(item.getWeight());
						tally.put(leg,points);
						Double possiblePoints = possiblePointsMap.get(leg);
						possiblePoints += item.getWeight();
						possiblePointsMap.put(leg,possiblePoints);
					}
					else if(position.equals("Yea") || position.equals("Nay")){
						ArrayList<Double> points = tally.get(leg);
						points.add(0.0);
						tally.put(leg,points);
						Double possiblePoints = possiblePointsMap.get(leg);
						possiblePoints += item.getWeight();
						possiblePointsMap.put(leg,possiblePoints);
					}
				}
			}
		}
		for(Legislator key:tally.keySet()){
			ArrayList<Double> points = tally.get(key);
			Double possiblePoints = possiblePointsMap.get(key);
			double score = 0.0;
			double sum = 0.0;
			for(Double point:points){
				sum += point;
			}
			// Legislators never counted on any item keep the 0.0 they were given at the start.
			if(points.size() > 0) score = sum/possiblePoints;
			scores.put(key, score);
		}
		if(Driver.testMode) System.out.println("scores map:"+scores);
		return scores;
		
	}
			
	@Override
	public void refresh(){
		long start = System.currentTimeMillis();
		updateCurrentPanelMap();
		removeAllComponents();
		final Account user = Driver.getInstance().getCurrentUser();
		ont.getClients(user);
		final TextField findBillTF = new TextField("Select Bill:");
		findBillTF.setImmediate(true);
		findBillTF.addListener(new Property.ValueChangeListener() {
			
			// The typed number is stripped of padding and compared with each row's bill number;
			// the page moves to a matching row, and when several rows match, the last one wins.
			public void valueChange(Property.ValueChangeEvent event) {
				if(findBillTF.getValue() != null){
					String billNum = findBillTF.getValue().toString();
					Bill findBill = new Bill();
					findBill.setSession(Driver.currentSession);
					findBill.setState(Driver.currentState);

					findBill.setBillNum(Bill.removePadding(billNum));
					System.out.println("find bill:"+findBill.getBillNum());
					ArrayList<VoteSummary> ids = new ArrayList<VoteSummary>((Collection<VoteSummary>) votesTable.getItemIds());
					for(VoteSummary id:ids){
						if(id.getBillNum().equals(findBill.getBillNum())){
							votesTable.setCurrentPageFirstItemId(id);
						}
					}
				}
			}
		});
        progress.setValue(0);
		 
		votesTable = new Table("Votes");
		votesTable.addContainerProperty("Use", SortableCheckBox.class, null, "Use", null, "b");
		votesTable.addContainerProperty("Bill #", String.class, null, "Bill #", null, "b");
		votesTable.addContainerProperty("Title", String.class, null, "Title", null, "b");
		votesTable.addContainerProperty("Motion", String.class, null, "Motion", null, "b");
		votesTable.addContainerProperty("Doc", Link.class, null, "Doc", null, "b");
		votesTable.addContainerProperty("Avail.", String.class, null, "Avail.", null, "b");
		votesTable.addContainerProperty("Position", SortableComboBox.class, null, "Position", null, "b");
		votesTable.addContainerProperty("Weight", SortableTextField.class, null, "Points", null, "b");
		votesTable.setColumnExpandRatio("Use", 0.05f);
		votesTable.setColumnExpandRatio("Bill #", 0.07f);
		votesTable.setColumnExpandRatio("Title", 0.2f);
		votesTable.setColumnExpandRatio("Position", 0.15f);
		votesTable.setColumnExpandRatio("Weight", 0.05f);
		votesTable.setColumnExpandRatio("Motion", 0.2f);
		votesTable.setColumnExpandRatio("Doc", 0.05f);
		votesTable.setColumnExpandRatio("Avail.", 0.05f);
		votesTable.setWidth("100%");
		votesTable.setImmediate(true);
		votesTable.setSelectable(false);
		votesTable.setPageLength(8);
		votesTable.setSortDisabled(false);
		// The initial rows come from the bills of the "admin" account, not from the current user's
		// bills.
		refreshVotesTable(ont.getBillsForAccount(ont.getUser("admin")));
		GridLayout relationshipTablesLayout = new GridLayout(1,2);
		relationshipTablesLayout.setSpacing(true);
		relationshipTablesLayout.setSizeFull();
		legsTable = new Table("Legislators");
		legsTable.addContainerProperty("Name", String.class, null, "Name", null, "b");
		legsTable.addContainerProperty("Score", Double.class, null, "Score", null, "b");
		if(Driver.includeRating){
			legsTable.addContainerProperty("Rating", SortableComboBox.class, null, "Rating", null, "b");
		}
		legsTable.addContainerProperty("Note", SortableTextArea.class, null, "Note", null, "b");
		legsTable.setColumnExpandRatio("Name", 0.25f);
		if(Driver.includeRating) legsTable.setColumnExpandRatio("Rating",0.15f);
		legsTable.setColumnExpandRatio("Score", 0.15f);
		legsTable.setColumnExpandRatio("Note", 0.4f);
		legsTable.setPageLength(25);
		legsTable.setWidth("100%");
		legsTable.setImmediate(true);
		legsTable.setSelectable(false);
		relationshipTablesLayout.addComponent(legsTable,0,0);
		refreshLegsTable();
		ArrayList<String> options = ont.getBillFilterOptions(user);
		ArrayList<String> selections = new ArrayList<String>();
		final MultiSelectComboBox filterCB = new MultiSelectComboBox(options,"Filters",selections);
		// Each change sends all selected filters with the user to the client and replaces the vote
		// rows with the result; legislator scores are not recomputed here.
		filterCB.addListener(new Property.ValueChangeListener() {
			
			public void valueChange(Property.ValueChangeEvent event) {
				ArrayList<String> selectedItems = filterCB.getSelectedItems();
				for(String item:selectedItems){
					System.out.println(item+"|\t"+(int)(item.charAt(item.length()-1)));
				}
				ArrayList<Bill> results = ont.getBillsForFilter(user,selectedItems);
				refreshVotesTable(results);
			}
		});
		VerticalLayout billsTableLayout = new VerticalLayout();
		billsTableLayout.setSpacing(true);
		billsTableLayout.addComponent(filterCB);
		billsTableLayout.addComponent(findBillTF);
		billsTableLayout.addComponent(votesTable);
		billsTableLayout.setWidth("100%");
		// Two columns: bill filtering, lookup and votes on the left, legislators on the right.
		GridLayout layout = new GridLayout(2,1);
		layout.setSpacing(true);
		layout.addComponent(billsTableLayout,0,0);
		layout.addComponent(relationshipTablesLayout,1,0);
		billsTableLayout.setSizeFull();
		relationshipTablesLayout.setSizeFull();
		layout.setSizeFull();
		layout.setColumnExpandRatio(0, 0.5f);
		layout.setColumnExpandRatio(1,0.45f);
		addComponent(layout);
		setSizeFull();
		makeReadOnly(shouldLock());
		long end = System.currentTimeMillis();
		System.out.println("loaded scorecard panel in:"+(end-start));
	}
}
