/*
 * Holds one legislative bill's parsed data and derives report text, status, committee, hearing,
 * amendment and ordering answers from it. Most derived answers read the actions list, which
 * setActions filters, deduplicates and sorts before it caches the introduction date and rebuilds
 * the hearings field, so actions should be set before those readers run. Many answers also depend
 * on static settings held by Driver and NHOntologyClientInterface, such as the group name, test
 * mode, docket mode and code-to-name maps, so the same bill can give different text under
 * different settings. Equality and hashing rest on the partial LSR rather than on the bill number.
 */
package util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.apache.commons.lang.StringUtils;
import org.openrdf.model.Resource;

/**
 * Comparable is used in its raw form, so compareTo receives Object and falls back to hash codes
 * for non-Bill arguments. Instances are mutable, and several getters change fields as they read:
 * getBillNum can shorten billNum, getLsr rewrites lsr, and the current-committee and hearing
 * getters sort the shared actions list.
 */
public class Bill implements Comparable{
	/**
	 * Defaults to the moment the object is built, not to any parsed value, until setUpdateDate
	 * replaces it.
	 */
	private Date updateDate = new Date();
	/**
	 * Kept sorted by setActions; addAction only appends, so readers of the first or last entries
	 * see the appended order until getHouseCurrentCommittee, getSenateCurrentCommittee or
	 * getHearingDates sorts the list again.
	 */
	private ArrayList<BillAction> actions = new ArrayList<BillAction>();
	private ArrayList<String> sources = new ArrayList<String>();
	private String session = "";
	private String id = "";
	private ArrayList<VoteSummary> votes = new ArrayList<VoteSummary>();
	private ArrayList<BillDocument> docs = new ArrayList<BillDocument>();
	private String title = "";
	private ArrayList<String> altTitles = new ArrayList<String>();
	private String state = "";
	private ArrayList<String> broadSubjects = new ArrayList<String>();
	private ArrayList<String> narrowSubjects = new ArrayList<String>();
	private String chamber = "";//i.e. house, senate
	private ArrayList<String> types = new ArrayList<String>();
	private ArrayList<String> statutes = new ArrayList<String>();
	private ArrayList<Sponsor> sponsors = new ArrayList<Sponsor>();
	private ArrayList<BillDocument> versions = new ArrayList<BillDocument>();
	private String country = "";
	/**
	 * Like updateDate, this defaults to construction time until setCreationDate replaces it.
	 */
	private Date creationDate = new Date();
	private String level = "";//state, country
	private String synopsis = "";
	/**
	 * Stored trimmed by setBillNum; getBillNum may cut it at the first '<' and write the shorter
	 * value back here.
	 */
	private String billNum = "";
	private String crossfiledBillNum = "";
	private String prevIntroductionBillNum = "";

	private Resource billResource = null;
	/**
	 * Read by getBillNumWithFN to add the -FN suffix; the overload hasFiscalNote(boolean) and
	 * setHasFiscalNote both write it.
	 */
	private boolean hasFiscalNote;
	private boolean hasUpdate;//see if the bill previously defined changed in the parse
	private String hasUpdateMessage = "";
	/**
	 * Cache for getIntroductionDate: once non-null it is returned as is, so later action changes
	 * do not move it unless setIntroductionDate resets it.
	 */
	private Date introductionDate = null;
	private String facts = "";
	private String effectiveDate = "";
	/**
	 * Written by setStatus and read directly by getFinalOutcome and getMHAFinalOutcome; getStatus
	 * does not return it but looks up statusCode instead.
	 */
	private String status = "";//passed, etc., 1 word title for bill file summary
	private String houseCommitteeName = "";
	private String senateCommitteeName = "";
	private ArrayList<String> committees = new ArrayList<String>();
	private boolean isPriority;
	private String nickname = "";
	private String manualCF = "";
	private boolean miscBooleanValue;
	/**
	 * compareTo reads these flags differently: sortByIntroDate and sortByPassage only from the
	 * bill compareTo is called on, ignorePriority from either bill, and sortyByLSR only when both
	 * bills have it set.
	 */
	private boolean sortByIntroDate;
	private boolean sortCrossfilesGrouped;
	private boolean ignorePriority;
	private boolean sortByPassage = false;
	private boolean sortyByLSR;
	/**
	 * Null until setActions fills it from getHearingDates; setHearings can replace it, and
	 * getHearings returns whatever was stored last without recomputing.
	 */
	private ArrayList<BillHearing> hearings;

	private String appropriationCode = "";
	private String type = "";
	private String chapter = "";
	private String condensedBillNum = "";
	private String expandedBillNum = "";
	private String fiscalImpactCode = "";
	/**
	 * Basis of equals and hashCode through getPartialLSR, and of getLSRNum for LSR ordering and
	 * the withdrawn key.
	 */
	private String fullLSR = "";
	/**
	 * Used by getBillNum for the 'LSR ' fallback label and by isWithdrawn for the withdrawn
	 * lookup; getLsr strips two fixed HTML fragments from it in place.
	 */
	private String lsr  = "";
	/**
	 * Mapped through genStatusCodeMap by getStatus; the codes 04, 05 and 06 make getFinalOutcome
	 * report PASSED, and 09 makes isKilled report true.
	 */
	private String statusCode = "";

	private boolean isHouseAmended;
	private String houseCommitteeReferralCode = "";
	private String houseCurrentCommitteeCode = "";
	private Date houseIntroductionDate;
	private Date houseDueDate;
	private Date houseFloorDate;
	private String houseStatusCode = "";
	private Date houseStatusDate;
	private String latestCommitteeHearingCode = "";
	private Date latestCommitteeHearingDate;
	private String latestCommitteeHearingPlace = "";
	private String latestMajorityReportCode = "";
	private String latestMinorityReportCode = "";
	private String latestReportingCommitteeCode = "";
	private String localCode = "";
	private boolean isReferred;
	private boolean isSenateAmended;
	private String senateCommitteeReferralCode = "";
	private String senateCurrentCommitteeCode = "";
	private Date senateIntroductionDate;
	private Date senateDueDate;
	private Date senateFloorDate;
	private String senateStatusCode = "";
	private Date senateStatusDate;
	private boolean isRetained;

	private String libertyRatingScore = "";
	private String impactRatingScore = "";
	private boolean isStudyCommitteeBill;
	private String civilRightsScore = "";
	private String personalResponsibilityScore = "";
	private String rightToPropertyScore = "";
	private String clarityScore = "";
	private String accountabilityScore = "";

	private String constitutionalityScore = "";
	private String enforcibilityScore = "";
	private String regulationsScore = "";
	private String fiscalImpactScore = "";
	private String taxationScore = "";
	private boolean isReportCardCandidate;
	private boolean isInterestingToNHLAMember;
	/**
	 * Starts true for every new bill until setNeedsReview clears it.
	 */
	private boolean needsReview = true;
	/**
	 * When non-empty it overrides billNum in getBillNum, which adds a 'DB ' prefix if the value
	 * lacks one.
	 */
	private String draftBillNum = "";
	private Date latestTextDateTime = null;
	/**
	 * Set only by setWithdrawn and read by getBillNumWithSession and
	 * getBillBumWithWithdrawnStatus; isWithdrawn() does not read it but checks the shared
	 * withdrawn LSR collection.
	 */
	private boolean isWithdrawn;
	private Date lbaDate = null;
	private Date dueDate = null;
	private Date sentDate = null;

	public Date getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	public ArrayList<BillAction> getActions() {
		return actions;
	}
	/**
	 * Replaces the actions with a filtered copy: descriptions containing 'Please note:' or any of
	 * three fixed strings are dropped, as are repeats by BillAction.equals, so the first of equal
	 * actions wins. The copy is sorted by BillAction's natural order before getIntroductionDate
	 * runs, and the hearings field is rebuilt from the same sorted list. A null argument throws in
	 * the loop.
	 */
	public void setActions(ArrayList<BillAction> actions) {
		//check for duplicate actions
		ArrayList<BillAction> clean = new ArrayList<BillAction>();
		for(BillAction action : actions) {
			if(action.getDescription().contains("Please note:") || action.getDescription().contains("020421") || action.getDescription().contains("021721") || action.getDescription().contains("021821") || clean.contains(action)) {}
			else {
				clean.add(action);
			}
		}
		this.actions = clean;
		//need to make sure to get introduction date here
		Collections.sort(this.actions);
		// Called for its caching side effect and its result is ignored; an already cached date is
		// kept, so this call does not recompute it.
		this.getIntroductionDate();
		this.hearings = null;
		// getHearingDates sorts the actions again and returns an empty list for prefile bills, so
		// a prefile bill ends up with an empty, non-null hearings field.
		this.hearings = this.getHearingDates();
	}

	public ArrayList<String> getSources() {
		return sources;
	}

	public void setSources(ArrayList<String> sources) {
		this.sources = sources;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<VoteSummary> getVotes() {
		return votes;
	}

	public void setVotes(ArrayList<VoteSummary> votes) {
		this.votes = votes;
	}

	/**
	 * Merges without duplicates by VoteSummary.equals, keeping the existing order and appending
	 * new entries; a null field is replaced by an empty list first and a null argument adds
	 * nothing.
	 */
	public void addVotes(ArrayList<VoteSummary> votes) {
		if(this.votes == null) {
			this.votes = new ArrayList<VoteSummary>();
		}
		if(votes == null) {
			return;
		}
		for(VoteSummary vote : votes) {
			if(!this.votes.contains(vote)) {
				this.votes.add(vote);
			}
		}
	}

	/**
	 * Single-vote form of addVotes with the same lazy list creation, null skip and equals-based
	 * duplicate check.
	 */
	public void addVote(VoteSummary vote) {
		if(votes == null) {
			votes = new ArrayList<VoteSummary>();
		}
		if(vote == null) {
			return;
		}
		if(!votes.contains(vote)) {
			votes.add(vote);
		}
	}

	public ArrayList<BillDocument> getDocs() {
		return docs;
	}

	/**
	 * True when any document name contains 'Latest'; the match is a case-sensitive substring test.
	 */
	public boolean hasLatestBillText() {
		boolean has = false;
		for(BillDocument doc : this.docs) {
			if(doc.getName().contains("Latest")) {
				return true;
			}
		}
		return has;
	}

	/**
	 * Builds a PDF link from the id query value of the URL picked by getLatestTextDocURL, which
	 * may fall back to an Introduced document or the first document. Returns null when that URL is
	 * empty. The URL needs 'id=' followed later by '&'; with no later '&' the second substring
	 * call throws. Example: a URL ending in '?id=123&v=1' yields id '123', which is combined with
	 * this bill's session.
	 */
	public String getLatestPDFTextURL() {
		String html = this.getLatestTextDocURL();
		if(html.length() < 1) {
			return null;
		}
		String id = html.substring(html.indexOf("id=")+3);
		id = id.substring(0,id.indexOf("&"));
		String pdf = "http://gencourt.state.nh.us/bill_status/billText.aspx?sy="+this.getSession()+"&id="+id+"&txtFormat=pdf&v=current";

		return pdf;
	}

	/**
	 * Documents whose name contains 'Amend', case-sensitive, in stored order.
	 */
	public ArrayList<BillDocument> getAmendments() {
		ArrayList<BillDocument> amends = new ArrayList<BillDocument>();
		for(BillDocument doc : this.docs) {
			if(doc.getName().indexOf("Amend") != -1) {
				amends.add(doc);
			}
		}
		return amends;
	}

	/**
	 * Documents whose name contains 'Roll Call', case-sensitive, in stored order.
	 */
	public ArrayList<BillDocument> getVoteDocs() {
		ArrayList<BillDocument> voteDocs = new ArrayList<BillDocument>();
		for(BillDocument doc : this.docs) {
			if(doc.getName().indexOf("Roll Call") != -1) {
				voteDocs.add(doc);
			}
		}
		return voteDocs;
	}

	/**
	 * Copies the given list without repeats by BillDocument.equals, keeping first occurrences in
	 * order; a null argument throws.
	 */
	public void setDocs(ArrayList<BillDocument> docs) {
		ArrayList<BillDocument> clean = new ArrayList<BillDocument>();
		for(BillDocument doc : docs) {
			if(!clean.contains(doc)) {
				clean.add(doc);
			}
		}
		this.docs = clean;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		//title case everything except for the RYP group
		if(!Driver.groupName.equals("RYP")) {
			// Every group other than RYP stores the title-cased form, so the stored title can
			// differ from the parsed text; Driver.groupName must be non-null here.
			title = NHOntologyClientInterface.makeTitleCase(title);
		}
		this.title = title;
	}

	public ArrayList<String> getAltTitles() {
		return altTitles;
	}


	public void setAltTitles(ArrayList<String> altTitles) {
		this.altTitles = altTitles;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}


	/**
	 * The chamber the bill belongs to, e.g. lower/upper or House/Senate.
	 * See getBody() for the normalized name.
	 */
	public String getChamber() {
		return chamber;
	}

	/**
	 * Normalizes chamber: 'lower' or any value starting with capital H gives House, 'upper' or
	 * capital S gives Senate, and anything else is returned unchanged. Matching is case-sensitive,
	 * so 'senate' comes back as 'senate'. getIntroductionDate, isCrossedOver and getCrossOverDate
	 * compare action bodies to this value.
	 */
	public String getBody() {
		if(chamber.equals("lower") || chamber.startsWith("H")) {
			return "House";
		}
		else if(chamber.equals("upper") || chamber.startsWith("S")) {
			return "Senate";
		}
		else {
			return chamber;
		}
	}

	public void setChamber(String chamber) {
		this.chamber = chamber;
	}

	public ArrayList<String> getTypes() {
		return types;
	}

	public void setTypes(ArrayList<String> types) {
		this.types = types;
	}

	/**
	 * Returns the live list, so callers that change it change this bill; in test mode each call
	 * also prints it.
	 */
	public ArrayList<Sponsor> getSponsors() {
		if(Driver.testMode) {
			System.out.println("bill sponsors:"+sponsors);
		}
		return sponsors;
	}

	/**
	 * Keeps sponsors typed exactly 'primary' or 'prime' and skips any whose name ends in ')', as
	 * the list builders below also do. Example: a prime sponsor named 'Xyz (Committee)' is left
	 * out.
	 */
	public ArrayList<Sponsor> getPrimarySponsors() {
		ArrayList<Sponsor> primes = new ArrayList<Sponsor>();
		for(Sponsor sponsor : sponsors) {
			if(sponsor.getType().equals("primary") || sponsor.getType().equals("prime")) {
				if(sponsor.getName().endsWith(")")) {
					continue;
				}
				primes.add(sponsor);
			}
		}
		return primes;
	}

	/**
	 * Rebuilds the sponsor list. Names shorter than two characters are dropped. A name containing
	 * ' and ' but not 'Committee' is split on ' and ', and each trimmed part becomes its own
	 * Sponsor sharing the source id, type and resource. Other names are added once each by
	 * Sponsor.equals, except that names ending in ')' are kept only when they carry '(By Request',
	 * trimmed to the text before '(By'.
	 */
	public void setSponsors(ArrayList<Sponsor> sponsors) {
		ArrayList<Sponsor> clean = new ArrayList<Sponsor>();

		for(Sponsor sponsor : sponsors) {

			if(sponsor.getName().length() < 2) {
				continue;
			}

			String[] parts = null;

			if(sponsor.getName().contains(" and ") && !sponsor.getName().contains("Committee")) {
				if(sponsor.getName().equals("Labor, Licensing and Regulation")) {
					clean.add(sponsor);
				}

				ArrayList<Sponsor> addItems = new ArrayList<Sponsor>();
				parts = sponsor.getName().split(" and ");
				// Runs only when the name lists the Labor, Licensing and Regulation committee and
				// has a double space after an 'and'; it adds that committee as its own sponsor,
				// and two exact combined strings get fixed replacement parts while any other such
				// string keeps the parts from the split above.
				if(sponsor.getName().contains("Labor, Licensing and Regulation") && sponsor.getName().contains("and  ")) {
					System.out.println("found llr sponsor:"+sponsor);
					if(sponsor.getName().contains("Labor, Licensing and Regulation and  O'Donnell and Fisher")) {
						parts = new String[]{"O'Donnell", "Fisher"};
					}
					else if(sponsor.getName().contains("Labor, Licensing and Regulation and  Reznik")) {
						parts = new String[]{"Reznik"};
					}
					System.out.println("llr new parts");
					Sponsor newSponsor = new Sponsor();
					newSponsor.setId(sponsor.getId());					
					newSponsor.setName("Labor, Licensing and Regulation");
					newSponsor.setType(sponsor.getType());
					newSponsor.setSponsorResource(sponsor.getSponsorResource());
					addItems.add(newSponsor);
				}

				for(String part : parts) {
					if(part == null || clean.contains(part.trim())) {}
					else {
						Sponsor newSponsor = new Sponsor();
						newSponsor.setId(sponsor.getId());					
						newSponsor.setName(part.trim());
						newSponsor.setType(sponsor.getType());
						// A part split from a 'Request' sponsor becomes a cosponsor unless the
						// part mentions administration or regulation, ignoring case.
						if(newSponsor.getType().equals("Request") && !part.toLowerCase().contains("administration") && !part.toLowerCase().contains("regulation")) {
							newSponsor.setType("cosponsor");
						}
						newSponsor.setSponsorResource(sponsor.getSponsorResource());
						addItems.add(newSponsor);
					}
				}

				System.out.println("fixed sponsor\n"+sponsor.getName()+"\n"+addItems+"\t"+this.billNum);
				clean.addAll(addItems);

			}
			else {
				// Duplicates are judged by Sponsor.equals against the sponsors already kept.
				if(clean.contains(sponsor)) {
					//do nothing
				}
				else {
					if(sponsor.getName().endsWith(")")) {}
					else {
						clean.add(sponsor);

					}
					// Example: 'Name (By Request)' becomes 'Name'; the original Sponsor object is
					// renamed in place before it is added.
					if(sponsor.getName().contains("(By Request")) {
						String temp = sponsor.getName();
						temp = temp.substring(0,temp.indexOf("(By"));
						temp = temp.trim();
						sponsor.setName(temp);
						clean.add(sponsor);
					}
				}
			}
		}		
		this.sponsors = clean;
	}

	public ArrayList<BillDocument> getVersions() {
		return versions;
	}

	public void setVersions(ArrayList<BillDocument> versions) {
		this.versions = versions;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
	//some bill synopses are too long, optionally cut at the first space after ~500 characters
	public String getSynopsis(boolean... limitSize) {
		boolean limit = false;
		if(limitSize != null && limitSize.length > 0) {
			limit = limitSize[0];
		}
		if(limit && synopsis.length() > 502) {
			char c = this.synopsis.charAt(501);
			int index = 501;
			while(c != ' ' && this.synopsis.length() > index) {
				c = this.synopsis.charAt(index++);
			}
			return this.synopsis.substring(0, index-1)+"...";
		}
		return synopsis;
	}

	/**
	 * Hard cut at the limit with no word boundary and no ellipsis. Example: a limit of 10 on a
	 * 25-character synopsis returns its first 10 characters.
	 */
	public String getSynopsis(int limit) {
		if(synopsis.length() > limit) {
			return synopsis.substring(0,limit);
		}
		else {
			return synopsis;
		}
	}

	public void setSynopsis(String synopsis) {
		this.synopsis = synopsis;
	}

	//NH: this needs to be formatted the way the Legislature formats, e.g. HB 1 or SB 2.
	public String getBillNum() {
		// Precedence: a non-empty draft number wins and gets 'DB ' prepended if it lacks it;
		// otherwise a non-empty billNum is returned after anything from the first '<' on is cut
		// off, and that cut is written back to the field; with neither, the label is 'LSR ' plus
		// the raw lsr field. Examples: draft '12' gives 'DB 12', billNum 'HB 5<br>' gives 'HB 5',
		// and both empty with lsr '123' gives 'LSR 123'. isDraftBill, compareTo and the padding
		// helpers depend on these prefixes.
		if((this.billNum != null && !this.billNum.equals("")) || !this.draftBillNum.equals("")) {		
			//draft bill nums take precedence
			if(!this.draftBillNum.equals("") && !this.draftBillNum.startsWith("DB ")) {
				return "DB "+this.draftBillNum;
			}
			else if(!this.draftBillNum.equals("") && this.draftBillNum.startsWith("DB ")) {
				return this.draftBillNum;
			}
			if(billNum.contains("<")) {
				billNum = billNum.substring(0,billNum.indexOf("<"));
			}
			return billNum;
		}
		else {
			return "LSR "+this.lsr;
		}
	}

	public void setBillNum(String billNum) {
		// A null argument throws here rather than being stored.
		this.billNum = billNum.trim();
	}

	@Override
	public String toString() {
		return this.getBillNum();
	}

	/**
	 * Appends without the filtering, deduplication or sorting that setActions applies, and
	 * refreshes neither the cached introduction date nor the hearings field.
	 */
	public void addAction(BillAction action) {
		this.actions.add(action);
	}

	public Resource getBillResource() {
		return billResource;
	}

	public void setBillResource(Resource billResource) {
		this.billResource = billResource;
	}

	@Override
	public int hashCode() {
		// Hashes the partial LSR alone, so bills that differ in every other field share a hash.
		final int prime = 31;
		int result = 1;
		// Matches equals, which also compares partial LSRs, so bills whose LSRs differ only after
		// the last '-' are equal and hash alike. Example: 'a-b-1' and 'A-B-2' both reduce to
		// 'A-B'.
		result = prime * result + ((fullLSR == null) ? 0 : getPartialLSR().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Bill other = (Bill) obj;
		if (fullLSR == null) {
			if (other.fullLSR != null)
				return false;
		} else if (!this.getPartialLSR().equals(other.getPartialLSR()))
			return false;
		return true;
	}

	/**
	 * In docket mode, returns the description of the last House action in list order; when that
	 * text mentions Majority or Minority it is replaced by the last two actions of the whole list,
	 * joined by a newline and printed through BillAction.toString, which needs at least two
	 * actions. Outside docket mode, the House status code is mapped through statusCodeMap, falling
	 * back to the raw code when unmapped.
	 */
	public String getHouseStatus() {
		if(Driver.getInfoFromDocket) {
			String status = "";
			for(BillAction action : actions) {
				if(action.getBody().equals("House")){
					status = action.getDescription();
				}
			}
			//if it's the majority/minority, it's too confusing.  show the previous two bill statuses.
			if(status.contains("Majority") || status.contains("Minority")) {
				status = "";
				status += actions.get(actions.size()-2)+"\n";
				status += actions.get(actions.size()-1);
			}
			return status;
		}
		else {
			if(NHOntologyClientInterface.statusCodeMap.get(this.getHouseStatusCode()) != null) {
				return NHOntologyClientInterface.statusCodeMap.get(this.getHouseStatusCode());
			}
			else {
				return this.getHouseStatusCode();
			}
		}
	}

	/**
	 * Same as the non-docket branch of getHouseStatus, whatever the docket setting.
	 */
	public String getHouseStatusFromCode() {
		if(NHOntologyClientInterface.statusCodeMap.get(this.getHouseStatusCode()) != null) {
			return NHOntologyClientInterface.statusCodeMap.get(this.getHouseStatusCode());
		}
		else {
			return this.getHouseStatusCode();
		}
	}

	/**
	 * Like getHouseStatus for Senate actions, with two differences: each Senate description is cut
	 * before its last ';' and trimmed, and the majority/minority replacement uses getDescription
	 * rather than toString.
	 */
	public String getSenateStatus() {
		if(Driver.getInfoFromDocket) {
			String status = "";
			for(BillAction action : actions) {
				if(action.getBody().equals("Senate")){
					status = action.getDescription();
					if(status.contains(";")) {
						status = status.substring(0,status.lastIndexOf(";")).trim();
					}
				}
			}
			//if it's the majority/minority, it's too confusing.  show the previous two bill statuses.
			if(status.contains("Majority") || status.contains("Minority")) {
				status = "";
				status += actions.get(actions.size()-2).getDescription()+"\n";
				status += actions.get(actions.size()-1).getDescription();
			}
			return status;			
		}
		else {
			if(NHOntologyClientInterface.statusCodeMap.get(this.getSenateStatusCode()) != null) {
				return NHOntologyClientInterface.statusCodeMap.get(this.getSenateStatusCode());
			}
			else {
				return this.getSenateStatusCode();
			}
		}
	}

	/**
	 * Same as the non-docket branch of getSenateStatus, whatever the docket setting.
	 */
	public String getSenateStatusFromCode() {
		if(NHOntologyClientInterface.statusCodeMap.get(this.getSenateStatusCode()) != null) {
			return NHOntologyClientInterface.statusCodeMap.get(this.getSenateStatusCode());
		}
		else {
			return this.getSenateStatusCode();
		}
	}

	/**
	 * Returns the last action in list order, or null when there are none, so the result depends on
	 * the latest sort. isSigned, isEnrolled, isVeto, isCrossedOver, isBillStillAlive and the
	 * committee lookups all read this result.
	 */
	public BillAction getCurrentStatus() {

		if(this.actions.size() == 1) {
			return this.actions.get(0);
		}
		if(this.actions.size() == 0) {
			return null;
		}

		BillAction lastAction = this.actions.get(this.actions.size()-1);
		BillAction penUltAction = this.actions.get(this.actions.size()-2);
		// When the last action mentions Minority and the one before mentions Majority, lastAction
		// is set to that earlier action, so a trailing report pair is represented by its Majority
		// side. Example: '... Majority report X' then '... Minority report Y' returns the first of
		// the two.
		if(lastAction.getDescription().contains("Minority") && penUltAction.getDescription().contains("Majority")) {
			BillAction temp = penUltAction;
			lastAction = penUltAction;
			penUltAction = temp;
		}
		if(Driver.testMode) {
			System.out.println(this.getBillNum()+" current state last action:"+lastAction);
		}
		return lastAction;
	}

	/**
	 * Mirror of getCurrentStatus: normally the second-to-last action, but for a trailing
	 * Majority/Minority pair it returns the Minority action that getCurrentStatus passes over.
	 * With exactly one action both methods return that action.
	 */
	public BillAction getPreviousStatus() {
		if(Driver.testMode) {
			System.out.println("in get current status:\t"+this.billNum+"\t"+this.actions.size()+"\t"+this.actions);
		}
		if(this.actions.size() == 1) {
			return this.actions.get(0);
		}
		if(this.actions.size() == 0) {
			return null;
		}

		BillAction lastAction = this.actions.get(this.actions.size()-1);
		BillAction penUltAction = this.actions.get(this.actions.size()-2);
		if(lastAction.getDescription().contains("Minority") && penUltAction.getDescription().contains("Majority")) {
			return lastAction;
		}
		if(Driver.testMode) {
			System.out.println("curent state last action:"+penUltAction);
		}
		return penUltAction;
	}

	/**
	 * Ignores this bill's own data; it only tests whether any of the given action's type strings
	 * contains 'bill:'.
	 */
	public boolean hasBillAction(BillAction action) {
		//determine if it's a bill action using its type, e.g. bill:doc or bill:version

		for(String type : action.getTypes()) {
			if(type.contains("bill:")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Recomputes the hearing list on every call and returns the last entry whose body is exactly
	 * House in that list's sorted order, or null.
	 */
	public BillHearing getHouseHearing() {
		BillHearing hearing = null;
		for(BillHearing option : this.getHearingDates()) {
			if(option.getBody().equals("House")) {
				hearing = option;
			}
		}
		return hearing;
	}

	/**
	 * Senate counterpart of getHouseHearing, with the same recompute-and-take-last rule.
	 */
	public BillHearing getSenateHearing() {
		BillHearing hearing = null;
		for(BillHearing option : this.getHearingDates()) {
			if(option.getBody().equals("Senate")) {
				hearing = option;
			}
		}
		return hearing;
	}

	/**
	 * Resolves each name from getCommittees through getCommByName, skips names with no match,
	 * keeps committees whose body is exactly House and returns their canonical names sorted
	 * alphabetically.
	 */
	public ArrayList<String> getHouseCommitteeNames() {
		if(Driver.testMode) {
			System.out.println("getting house committee names:"+getCommittees());
		}
		ArrayList<String> commNames = new ArrayList<String>();
		for(String commName : this.getCommittees()) {
			Committee comm = NHOntologyClientInterface.getCommByName(commName);
			if(comm == null) {
				continue;
			}
			if(Driver.testMode) {
				System.out.println("getting house committee names:"+comm);
				System.out.println("getting house committee names:"+comm.getBody().equals("House"));
			}
			if(comm.getBody().equals("House")) {
				commNames.add(comm.getName());
			}
		}
		Collections.sort(commNames);
		return commNames;
	}

	/**
	 * Prefile bills have no committee. Otherwise the body of getCurrentStatus picks the House or
	 * Senate lookup, and any other body gives 'n/a'. A bill with a real number needs at least one
	 * action here, because the body is read from getCurrentStatus.
	 */
	public String getCurrentCommitteeName() {
		if(this.isPrefile()) {
			return "";
		}
		BillAction lastAction = this.getCurrentStatus();
		if(lastAction.getBody().equals("House")) {
			return getCurrentHouseCommitteeName();
		}
		else if(lastAction.getBody().equals("Senate")) {
			return getCurrentSenateCommitteeName();
		}
		return "n/a";
	}

	/**
	 * First tries the stored current House committee code: the commCodeMap name plus '/' and the
	 * code's first character, so a code starting with H that maps to 'Finance' gives 'Finance/H'.
	 * An unmapped code concatenates to text containing 'null' and is rejected by the check below.
	 * Only when that yields nothing are House action texts parsed, and the last referral found
	 * wins.
	 */
	public String getCurrentHouseCommitteeName() {
		ArrayList<String> codes = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		codes.add(this.getHouseCurrentCommitteeCode());

		for(String code : codes) {
			if(code == null || code.length() < 1) {} 
			else {
				String name = NHOntologyClientInterface.commCodeMap.get(code)+"/"+code.charAt(0);

				if(name != null && !names.contains(name) && !name.contains("null")) {
					names.add(name);
				}
			}
		}
		Collections.sort(names);
		if(names.size() > 0) {
			return names.get(0);
		}

		String commName = "";
		//no current house committee code - pull from the house referral actions
		for(BillAction action : this.actions) {
			// House actions here are those whose body starts with 'H', a looser test than the
			// exact 'Senate' match in the Senate version.
			if(!action.getBody().startsWith("H")) {
				continue;
			}
			String descLower = action.getDescription().toLowerCase();
			String desc = action.getDescription();

			// Takes the text after 'referred to ' and trims it at the last ';', then at ' 0', '('
			// and 'HJP'. Example: 'Introduced and Referred to Finance; HJ 3' gives 'Finance',
			// stored as 'Finance/H'. Descriptions containing 'rereferred' are skipped by this
			// branch.
			if(descLower.contains("referred to") && !descLower.contains("rereferred")) {
				commName = desc.substring(descLower.indexOf("referred to")+"referred to".length()+1);
				if(commName.contains("; ")) {
					commName = commName.substring(0,commName.lastIndexOf(";")).trim();
				}
				if(commName.contains(" 0")) {
					commName = commName.substring(0,commName.indexOf(" 0")).trim();
				}
				if(commName.contains("(")) {
					commName = commName.substring(0,commName.indexOf("(")).trim();
				}

				if(commName.contains("HJP")) {
					commName = commName.substring(0,commName.indexOf("HJP")).trim();
				}

				// When the match left a fragment beginning 'duced', the name is taken instead from
				// after the last 'to ' in the whole description.
				if(commName.startsWith("duced")) {
					commName = desc.substring(descLower.lastIndexOf("to ")+3).trim();
				}

				commName = commName+"/"+action.getBody().charAt(0);
			}
			else if(descLower.contains("refer to ")) {
				commName = desc.substring(descLower.indexOf("refer to")+"refer to".length()+1);
				if(commName.contains("; ")) {
					commName = commName.substring(0,commName.lastIndexOf(";")).trim();
				}
				if(commName.contains(" 0")) {
					commName = commName.substring(0,commName.indexOf(" 0")).trim();
				}
				if(commName.contains("(")) {
					commName = commName.substring(0,commName.indexOf("(")).trim();
				}

				if(commName.contains("HJP")) {
					commName = commName.substring(0,commName.indexOf("HJP")).trim();
				}

				if(commName.startsWith("duced")) {
					commName = desc.substring(descLower.lastIndexOf("to ")+3).trim();
				}

				commName = commName+"/"+action.getBody().charAt(0);
			}
		}
		return commName;
	}

	/**
	 * Same two-stage lookup as the House version, with the Senate code and actions whose body is
	 * exactly 'Senate'. In the 'referred to' branch the name is cut at '01' rather than ' 0' and
	 * no '(' trim is applied; the 'refer to ' branch cuts at ' 0'.
	 */
	public String getCurrentSenateCommitteeName() {
		ArrayList<String> codes = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		codes.add(this.getSenateCurrentCommitteeCode());
		if(Driver.testMode) {
			System.out.println("codes:"+NHOntologyClientInterface.commCodeMap+"\n"+this.getSenateCurrentCommitteeCode());
		}
		for(String code : codes) {
			if(code == null || code.length() < 1) {} 
			else {
				String name = NHOntologyClientInterface.commCodeMap.get(code)+"/"+code.charAt(0);

				if(name != null && !names.contains(name) && !name.contains("null")) {
					names.add(name);
				}
			}
		}
		Collections.sort(names);
		if(names.size() > 0) {
			if(Driver.testMode) {
				System.out.println("got comm from code");
			}
			return names.get(0);
		}

		String commName = "";
		//no current senate committee code - pull from the senate referral actions
		for(BillAction action : this.actions) {
			if(!action.getBody().equals("Senate")) {
				continue;
			}
			String descLower = action.getDescription().toLowerCase();
			String desc = action.getDescription();
			if(descLower.contains("referred to") && !descLower.contains("rereferred")) {
				commName = desc.substring(descLower.indexOf("referred to")+"referred to".length()+1);
				if(commName.contains("; ")) {
					commName = commName.substring(0,commName.lastIndexOf(";")).trim();
				}
				if(commName.contains("01")) {
					commName = commName.substring(0,commName.indexOf("01")).trim();
				}
				if(commName.contains("HJP")) {
					commName = commName.substring(0,commName.indexOf("HJP")).trim();
				}
				if(commName.startsWith("duced")) {
					commName = desc.substring(descLower.lastIndexOf("to ")+3).trim();
				}
				commName = commName+"/"+action.getBody().charAt(0);
			}
			else if(descLower.contains("refer to ")) {
				commName = desc.substring(descLower.indexOf("refer to")+"refer to".length()+1);
				if(commName.contains("; ")) {
					commName = commName.substring(0,commName.lastIndexOf(";")).trim();
				}
				if(commName.contains(" 0")) {
					commName = commName.substring(0,commName.indexOf(" 0")).trim();
				}
				if(commName.contains("HJP")) {
					commName = commName.substring(0,commName.indexOf("HJP")).trim();
				}
				if(commName.startsWith("duced")) {
					commName = desc.substring(descLower.lastIndexOf("to ")+3).trim();
				}
				commName = commName+"/"+action.getBody().charAt(0);
			}
		}
		return commName;
	}

	/**
	 * Senate counterpart of getHouseCommitteeNames: matched committees whose body is exactly
	 * Senate, sorted by name.
	 */
	public ArrayList<String> getSenateCommitteeNames() {
		ArrayList<String> commNames = new ArrayList<String>();
		for(String commName : this.getCommittees()) {
			Committee comm = NHOntologyClientInterface.getCommByName(commName);
			if(comm == null) {
				continue;
			}
			if(comm.getBody().equals("Senate")) {
				commNames.add(comm.getName());
			}
		}
		Collections.sort(commNames);
		return commNames;
	}
	//get the house committee charged with the bill
	public BillAction getHouseCurrentCommittee() {
		// Returns the action rather than a name: the last House action whose text contains 'Refer
		// to', 'First Reading' or 'Reassigned to', or null. Sorting the shared list first makes
		// 'last' follow BillAction's order, and it leaves this bill's actions in that order for
		// later readers.
		BillAction commReferralAction = null;

		//latest house referral wins
		Collections.sort(this.actions);
		for(BillAction action : this.actions) {
			if(action.getDescription().contains("Refer to") || action.getDescription().contains("First Reading")) {
				if(action.getBody().equals("House")) {
					commReferralAction = action;
				}				
			}
			String desc = action.getDescription();
			if(desc.contains("Reassigned to") && action.getBody().equals("House")) {
				commReferralAction = action;
			}
		}
		return commReferralAction;
	}

	/**
	 * Senate counterpart of getHouseCurrentCommittee with the same phrases, the same sort of the
	 * shared list and the same last-match rule.
	 */
	public BillAction getSenateCurrentCommittee() {
		BillAction commReferralAction = null;
		//latest senate referral wins
		Collections.sort(this.actions);
		for(BillAction action : this.actions) {
			if(action.getDescription().contains("Refer to") || action.getDescription().contains("First Reading")) {
				if(action.getBody().equals("Senate")) {
					commReferralAction = action;
				}				
			}
			String desc = action.getDescription();
			if(desc.contains("Reassigned to") && action.getBody().equals("Senate")) {
				commReferralAction = action;
			}
		}
		return commReferralAction;
	}


	/**
	 * Ordering of bills for reports; depends on the group and the sort flags.
	 */
	public int compareTo(Object obj) {
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		if(obj instanceof Bill) {
			Bill objBill = (Bill) obj;

			if(Driver.testMode) {
				System.out.println("comparing:"+this.getBillNum()+"\t"+objBill.getBillNum());
			}

			// LSR ordering applies only when both bills opt in and subtracts the third '-' part of
			// each LSR as integers, so that part must parse. Example: parts '0123' and '45' give
			// 123 - 45 = 78, so the second bill sorts first.
			if(this.sortyByLSR && objBill.sortyByLSR) {
				return Integer.valueOf(this.getLSRNum())-Integer.valueOf(objBill.getLSRNum());
			}

			// Outside SPCG, bills of equal priority with different prefixes sort by prefix text,
			// taking every non-digit character. Example: 'HB 5' against 'SB 2' compares 'HB ' with
			// 'SB ', which is negative, so the House bill comes first. When priorities differ this
			// step is skipped and later steps decide.
			if(!Driver.groupName.equals("SPCG") && !this.getJustPrefix().equals(objBill.getJustPrefix()) && this.isPriority == objBill.isPriority) {
				return this.getJustPrefix().compareTo(objBill.getJustPrefix());
			}


			// A draft bill against a non-draft: outside SPCG the draft sorts first, in SPCG last.
			// The sign carries the order and the size is the gap between the two getJustBillNum
			// values.
			if(this.isDraftBill() && !objBill.isDraftBill()) {
				if(Driver.groupName.equals("SPCG")) {
					return Math.abs(this.getJustBillNum() - objBill.getJustBillNum());
				}
				else {
					return -1 *Math.abs(this.getJustBillNum() - objBill.getJustBillNum());
				}
			}
			if(!this.isDraftBill() && objBill.isDraftBill()) {
				if(Driver.groupName.equals("SPCG")) {
					return -1 *Math.abs(this.getJustBillNum() - objBill.getJustBillNum());
				}
				else {
					return Math.abs(this.getJustBillNum() - objBill.getJustBillNum());
				}
			}

			if(!Driver.groupName.equals("SPCG")) {
				// Outside SPCG, prefile bills, those with an empty or LSR number, sort ahead of
				// numbered ones.
				if(this.isPrefile() && !objBill.isPrefile()) {
					if(Driver.groupName.equals("SPCG")) {
						return this.getBillNum().compareTo(objBill.getBillNum());
					}
					return -1 *Math.abs(this.getJustBillNum() - objBill.getJustBillNum());
				}
				if(!this.isPrefile() && objBill.isPrefile()) {
					if(Driver.groupName.equals("SPCG")) {
						return this.getBillNum().compareTo(objBill.getBillNum());
					}
					return Math.abs(this.getJustBillNum() - objBill.getJustBillNum());
				}
			}

			if(Driver.groupName.equals("SPCG")) {

				// SPCG only: killed bills go after live ones; two killed bills order by the
				// legislative date of their current status, oldest first, and dates with equal
				// text fall back to bill number text.
				if(this.isKilled() && objBill.isKilled()) {
					BillAction thisCurr = this.getCurrentStatus();
					BillAction otherCurr = objBill.getCurrentStatus();
					if(Driver.testMode) {
						System.out.println("compare debug:"+thisCurr.getLegislativeDate()+"\t"+otherCurr.getLegislativeDate());
					}
					if(thisCurr.getLegislativeDate().toString().equals(otherCurr.getLegislativeDate().toString())) {
						return this.getBillNum().compareTo(objBill.getBillNum());
					}
					else {
						return thisCurr.getLegislativeDate().compareTo(otherCurr.getLegislativeDate());
					}
				}
				else if(this.isKilled() && !objBill.isKilled()) {
					return Math.abs(this.getJustBillNum()-objBill.getJustBillNum());
				}
				else if(!this.isKilled() && objBill.isKilled()) {
					return -1*Math.abs(this.getJustBillNum()-objBill.getJustBillNum());
				}
				// In SPCG, bills with the same number text order as equal here.
				if(this.getBillNum().equals(objBill.getBillNum())) {
					return 0;
				}
			}

			boolean senateFirst = false;
			// Reads the group name from NHOntologyClientInterface rather than Driver; when it is
			// MHA, the final two-character prefix comparison is reversed.
			if(NHOntologyClientInterface.groupName != null && NHOntologyClientInterface.groupName.equals("MHA")) {
				senateFirst = true;
			}

			//LSRs go last for SPCG, first for everyone else
			if(Driver.groupName.equals("SPCG")) {
				if(this.getBillNum().startsWith("LSR") && !objBill.getBillNum().startsWith("LSR")) {
					return Math.abs(this.getJustBillNum()-objBill.getJustBillNum());
				}
				if(objBill.getBillNum().startsWith("LSR") && !this.getBillNum().startsWith("LSR")) {

					return -1*Math.abs(this.getJustBillNum()-objBill.getJustBillNum());
				}
			}
			else {
				if(this.getBillNum().startsWith("LSR") && !objBill.getBillNum().startsWith("LSR")) {
					return -1*Math.abs(this.getJustBillNum()-objBill.getJustBillNum());
				}
				if(objBill.getBillNum().startsWith("LSR") && !this.getBillNum().startsWith("LSR")) {

					return Math.abs(this.getJustBillNum()-objBill.getJustBillNum());
				}
			}

			// Sessions compare as strings and the result is negated. Example: '2021' against
			// '2019' compares positive, and the negation puts 2021 first.
			if(!this.getSession().equals(objBill.getSession())) {
				//newer sessions first
				return -1 * this.getSession().compareTo(objBill.getSession());
			}

			if(this.isDraftBill() && !objBill.isDraftBill()) {
				if(Driver.groupName.equals("SPCG")) {
					return Math.abs(this.getJustBillNum() - objBill.getJustBillNum());
				}
				else {
					return -1 *Math.abs(this.getJustBillNum() - objBill.getJustBillNum());
				}
			}

			// Only this bill's sortByIntroDate flag is consulted, both dates must be known, and
			// later introductions sort first; equal dates fall through to the next rule.
			if(this.sortByIntroDate&& this.getIntroductionDate() != null && objBill.getIntroductionDate() != null) {
				int dif = this.getIntroductionDate().compareTo(objBill.getIntroductionDate());
				if(dif != 0) {
					return -1 *this.getIntroductionDate().compareTo(objBill.getIntroductionDate());
				}
			}

			// Bills whose getFinalOutcome starts with 'Pass' sort before the rest when this bill's
			// flag is on outside SPCG; the size of the result comes from the hash-code difference.
			if(this.sortByPassage && !Driver.groupName.equals("SPCG")) {
				boolean thisPassed = this.getFinalOutcome().startsWith("Pass");
				boolean otherPassed = objBill.getFinalOutcome().startsWith("Pass");
				if(thisPassed != otherPassed) {
					if(thisPassed) {
						return -1 * Math.abs(this.hashCode()-objBill.hashCode());
					}
					else {
						return Math.abs(this.hashCode()-objBill.hashCode());
					}
				}
			}

			// A bill with an empty number has no prefix to compare, so the order falls back to
			// hash codes, which come from the partial LSR.
			if(this.getBillNum().equals("") || objBill.getBillNum().equals("")) {
				return -1 * Math.abs(this.hashCode() - objBill.hashCode());
			}

			// Priority bills sort first unless either bill has ignorePriority set.
			if(!ignorePriority && !objBill.ignorePriority && this.isPriority() != objBill.isPriority()) {
				if(this.isPriority()) {
					return -1 * Math.abs(this.getJustBillNum() - objBill.getJustBillNum());
				}
				else if(objBill.isPriority()) {
					return Math.abs(this.getJustBillNum() - objBill.getJustBillNum());
				}
			}

			// Bills sharing their first two characters order by number, so 'HB 9' precedes 'HB 10'
			// (9 - 10 = -1) where text order would not. Different two-character prefixes compare
			// as text, reversed when senateFirst, so 'SB' precedes 'HB' for MHA.
			if(this.getBillNum().substring(0, 2).equals(objBill.getBillNum().substring(0, 2))) {
				int dif = getJustBillNum(this.getBillNum())-getJustBillNum(objBill.getBillNum());
				return dif;
			}
			else {
				if(!senateFirst) {
					int dif = this.getBillNum().substring(0, 2).compareTo(objBill.getBillNum().substring(0, 2));
					return dif;
				}
				else {
					return -1*this.getBillNum().substring(0, 2).compareTo(objBill.getBillNum().substring(0, 2));
				}
			}
		}
		// Non-Bill arguments order by the difference of hash codes.
		return obj.hashCode() - this.hashCode();
	}

	/**
	 * Finds the first digit and parses everything from that position to the end of the trimmed
	 * string. Example: 'HB 123' gives 123, while 'HB 12a' fails to parse and gives -1, as does a
	 * string with no digit.
	 */
	public static int getJustBillNum(String billNum) {
		for(int index = 0; index < billNum.length(); index++) {
			Character c = billNum.charAt(index);
			if(Character.isDigit(c)) {
				String num = billNum.trim().substring(index);
				try {
					return Integer.valueOf(num);
				}
				catch(NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Same parsing applied to getBillNum, so draft and LSR labels parse too: 'DB 7' gives 7 and
	 * 'LSR 123' gives 123.
	 */
	public int getJustBillNum() {
		String billNum = this.getBillNum();
		for(int index = 0; index < billNum.length(); index++) {
			Character c = billNum.charAt(index);
			if(Character.isDigit(c)) {
				String num = billNum.trim().substring(index);
				try {
					return Integer.valueOf(num);
				}
				catch(NumberFormatException e) {
					return -1;
				}
			}
		}

		return -1;
	}

	public String getCrossfiledBillNum() {
		return crossfiledBillNum;
	}

	public void setCrossfiledBillNum(String crossfiledBillNum) {
		this.crossfiledBillNum = crossfiledBillNum;
	}

	//cited laws; numeric ones sorted after the non-numeric ones
	public ArrayList<String> getStatutes() {
		// Returns a new list; the stored statutes are untouched. Non-numeric entries keep their
		// order and repeats, numeric ones are sorted ascending and added once each, skipping any
		// already present as text. Example: ['5', 'RSA 1', '3', '5'] gives ['RSA 1', '3', '5'].
		// Each non-numeric entry also prints the stack trace of its failed parse.
		ArrayList<String> cleaned = new ArrayList<String>();
		ArrayList<Integer> ints = new ArrayList<Integer>();
		for(String stat : statutes) {
			try {
				int num = Integer.valueOf(stat);
				ints.add(num);
				if(Driver.testMode) {
					System.out.println("add int stat:"+num);
				}
			}
			catch(Exception e) {
				if(Driver.testMode) {
					System.out.println("stat not an int:"+stat);
				}
				e.printStackTrace();
				cleaned.add(stat);
			}
		}
		Collections.sort(ints);
		if(Driver.testMode) {
			System.out.println("ordered ints:"+ints);
		}
		
		for(Integer num : ints) {
			if(!cleaned.contains(""+num)) {
				cleaned.add(""+num);
			}
		}
		return cleaned;
	}

	public void setStatutes(ArrayList<String> statutes) {
		this.statutes = statutes;
	}

	public boolean hasFiscalNote() {
		return hasFiscalNote;
	}

	/**
	 * Overload that takes a boolean and acts as a setter, the same as setHasFiscalNote.
	 */
	public void hasFiscalNote(boolean hasFiscalNote) {
		this.hasFiscalNote = hasFiscalNote;
	}

	public boolean didSucceed() {
		// Case-insensitive 'pass' prefix test on getFinalOutcome, so both a status text beginning
		// 'Passed' and the PASSED override count.
		String outcome = this.getFinalOutcome().toLowerCase();
		if(outcome.startsWith("pass")) {
			return true;
		}
		return false;
	}

	public boolean isDeadInHouse() {
		// True if any House action anywhere in the list mentions 'Unfavorable Report by' or
		// 'Failed'; later actions do not undo it.
		for(BillAction action : actions) {
			if(action.getBody().equals("House")) {
				if(action.getDescription().contains("Unfavorable Report by") || action.getDescription().contains("Failed")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isDeadInSenate() {
		// Senate counterpart of isDeadInHouse with the same two phrases.
		for(BillAction action : actions) {
			if(action.getBody().equals("Senate")) {
				if(action.getDescription().contains("Unfavorable Report by") || action.getDescription().contains("Failed")) {
					return true;
				}
			}
		}
		return false;
	}

	public String getPrevIntroductionBillNum() {
		return prevIntroductionBillNum;
	}

	public void setPrevIntroductionBillNum(String prevIntroductionBillNum) {
		this.prevIntroductionBillNum = prevIntroductionBillNum;
	}

	public String getFinalOutcome() {
		// Starts from the status field, not getStatus, and replaces it with PASSED for status
		// codes 04, 05 or 06.
		String outcome = status;
		if(statusCode.equals("04") || statusCode.equals("05") || statusCode.equals("06")) {
			outcome = "PASSED";
		}
		return outcome;
	}

	public boolean isHasFiscalNote() {
		return hasFiscalNote;
	}

	public void setHasFiscalNote(boolean hasFiscalNote) {
		this.hasFiscalNote = hasFiscalNote;
	}

	public String getHouseCommitteeName() {
		// Returns empty unless getHouseCommitteeNames resolves at least one House committee;
		// otherwise the name from getCurrentHouseCommitteeName, which is looked up separately. The
		// field written by setHouseCommitteeName is not read here.
		ArrayList<String> comms = getHouseCommitteeNames();
		if(comms == null || comms.size() == 0) {
			return "";
		}
		return getCurrentHouseCommitteeName();
	}

	public void setHouseCommitteeName(String houseCommittee) {
		this.houseCommitteeName = houseCommittee;
	}

	public String getSenateCommitteeName() {
		// Senate counterpart of getHouseCommitteeName; the field written by setSenateCommitteeName
		// is not read here either.
		ArrayList<String> comms = getSenateCommitteeNames();
		if(comms == null || comms.size() == 0) {
			return "";
		}
		return getCurrentSenateCommitteeName();
	}

	public void setSenateCommitteeName(String senateCommittee) {
		this.senateCommitteeName = senateCommittee;
	}

	public ArrayList<String> getCurrentCommittees() {
		// Both current committee names, skipping empty ones, sorted alphabetically; both lookups
		// run even for prefile bills.
		ArrayList<String> names = new ArrayList<String>();
		String hComm = this.getCurrentHouseCommitteeName();
		String sComm = this.getCurrentSenateCommitteeName();

		if(hComm.length() > 0) {
			names.add(hComm);
		}
		if(sComm.length() > 0) {
			names.add(sComm);
		}
		Collections.sort(names);
		return names;
	}

	public ArrayList<String> getCommitteeNames() {
		// In docket mode this returns the parsed names from getCommittees, each with a body
		// suffix. Otherwise the five stored codes are mapped through commCodeMap, title-cased,
		// deduplicated and sorted with no suffix, so the two modes return names in different
		// shapes.
		if(Driver.getInfoFromDocket) {
			return this.getCommittees();
		}

		ArrayList<String> codes = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		codes.add(getHouseCommitteeReferralCode());
		codes.add(getHouseCurrentCommitteeCode());
		codes.add(getSenateCommitteeReferralCode());
		codes.add(getSenateCurrentCommitteeCode());
		codes.add(getLatestCommitteeHearingCode());

		for(String code : codes) {
			if(code == null || code.length() < 1) {} 
			else {
				String name = NHOntologyClientInterface.makeTitleCase(NHOntologyClientInterface.commCodeMap.get(code));
				if(name != null && !names.contains(name)) {
					names.add(name);
				}
			}
		}
		Collections.sort(names);

		return names;
	}

	public void setCommittees(ArrayList<String> committees) {
		this.committees = committees;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public ArrayList<String> getBroadSubjects() {
		return broadSubjects;
	}

	public void setBroadSubjects(ArrayList<String> broadSubjects) {
		this.broadSubjects = broadSubjects;
	}

	public ArrayList<String> getNarrowSubjects() {
		return narrowSubjects;
	}

	public void setNarrowSubjects(ArrayList<String> narrowSubjects) {
		this.narrowSubjects = narrowSubjects;
	}

	//NH only
	public String getFacts() {
		return facts;
	}

	public void setFacts(String facts) {
		this.facts = facts;
	}

	public String getStatus() {
		// Maps statusCode through genStatusCodeMap and falls back to the raw code; the status
		// field from setStatus plays no part.
		if(NHOntologyClientInterface.genStatusCodeMap.get(this.getStatusCode()) != null) {
			return NHOntologyClientInterface.genStatusCodeMap.get(this.getStatusCode());
		}
		else {
			return this.getStatusCode();
		}	
	}

	public void setStatus(String status) {
		this.status = status;
	}
	//NH only
	public ArrayList<String> getSubjects() {
		// A fresh list of broad subjects followed by narrow ones, with repeats kept.
		ArrayList<String> allSubjects = new ArrayList<String>();
		allSubjects.addAll(broadSubjects);
		allSubjects.addAll(narrowSubjects);
		return allSubjects;
	}

	/**
	 * Resolution order: the cached value; then a fixed January 8 default for certain sessions when
	 * the bill is prefile or has few actions; then the calendar date of the first action from the
	 * bill's own body whose text mentions Introduced, Pre-filed or First Reading. Each found value
	 * is cached in introductionDate.
	 */
	public Date getIntroductionDate() {
		//cache the value
		if(this.introductionDate != null) {
			return this.introductionDate;
		}

		//fixed default introduction dates (January 8) for some sessions
		if((this.isPrefile() || this.actions.size() == 0) && this.session.equals("2017") || 
				(this.session.equals("2016") && this.actions.size() == 0)) {
			// Date's deprecated setters count years from 1900 and months from zero, so setMonth(0)
			// with setYear(117) gives January of 2017; the result is then passed through
			// getJustDate before caching.
			Date d = new Date();
			d.setMonth(0);
			d.setDate(8);
			d.setYear(117);
			d = NHOntologyClientInterface.getJustDate(d);
			this.introductionDate = d;
			return d;
		}

		// For 2018 through 2021 the default also applies to bills with exactly one action, not
		// only to prefile or actionless ones.
		if((this.isPrefile() || this.actions.size() <= 1) && this.session.equals("2018")) {
			Date d = new Date();
			d.setMonth(0);
			d.setDate(8);
			d.setYear(118);
			d = NHOntologyClientInterface.getJustDate(d);
			this.introductionDate = d;
			return d;
		}

		if((this.isPrefile() || this.actions.size() <= 1) && this.session.equals("2019")) {
			Date d = new Date();
			d.setMonth(0);
			d.setDate(8);
			d.setYear(119);
			d = NHOntologyClientInterface.getJustDate(d);
			this.introductionDate = d;
			return d;
		}

		if((this.isPrefile() || this.actions.size() <= 1) && this.session.equals("2020")) {
			Date d = new Date();
			d.setMonth(0);
			d.setDate(8);
			d.setYear(120);
			d = NHOntologyClientInterface.getJustDate(d);
			this.introductionDate = d;
			return d;
		}

		if((this.isPrefile() || this.actions.size() <= 1) && this.session.equals("2021")) {
			Date d = new Date();
			d.setMonth(0);
			d.setDate(8);
			d.setYear(121);
			d = NHOntologyClientInterface.getJustDate(d);
			this.introductionDate = d;
			return d;
		}

		if(this.isPrefile() && this.session.equals("2016") || (this.session.equals("2016") && this.actions.size() == 0) ) {
			Date d = new Date();
			d.setMonth(0);
			d.setDate(8);
			d.setYear(116);
			d = NHOntologyClientInterface.getJustDate(d);
			this.introductionDate = d;
			return d;
		}
		else if(this.isPrefile() && this.session.equals("2015")) {
			Date d = new Date();
			d.setMonth(0);
			d.setDate(8);
			d.setYear(115);
			d = NHOntologyClientInterface.getJustDate(d);
			this.introductionDate = d;
			return d;
		}
		else if(this.isPrefile() && this.session.equals("2014")) {
			Date d = new Date();
			d.setMonth(0);
			d.setDate(8);
			d.setYear(114);
			d = NHOntologyClientInterface.getJustDate(d);
			this.introductionDate = d;
			return d;
		}
		// The first matching action in list order wins, so the sort in setActions decides which
		// match is found.
		for(BillAction action : actions) {
			String desc = action.getDescription();
			if(action.getBody().equals(this.getBody()) && (desc.contains("Introduced") || desc.contains("Pre-filed") || desc.contains("First Reading"))) {
				this.introductionDate = action.getCalendarDate();
				return action.getCalendarDate();
			}
		}
		
		if(this.getBody().equals("House")) {
			this.introductionDate = getHouseIntroductionDate();
		}
		if(this.getBody().equals("Senate")) {
			this.introductionDate = getSenateIntroductionDate();
		}
		return null;
	}

	public boolean isPriority() {
		return isPriority;
	}

	public void setPriority(boolean isPriority) {
		this.isPriority = isPriority;
	}

	/**
	 * With no argument or true the list holds at most three names; false removes the cap. Sorts
	 * the shared sponsor list in place by Sponsor's natural order, skips names ending in ')', and
	 * joins names with '; '. When the cap is reached and the full list, counting skipped sponsors,
	 * is longer than the cap, ' et al.' is appended. Example: sponsors A and B give 'A; B'.
	 */
	public String getSponsorsList(boolean... limit) {
		String text  = "";
		int MAX = 3;
		if(limit == null || limit.length == 0 || limit[0]) {
			MAX = 3;
		}
		else { 
			MAX = Integer.MAX_VALUE;
		}
		int count = 0;
		Collections.sort(this.sponsors);
		for(Sponsor sponsor : this.sponsors) {

			if(sponsor.getName().endsWith(")")) {//ignore sponsor added because committee of record

			}
			else {
				text += sponsor.getName()+"; ";
				count++;
				if(count < MAX) {

				}
				else {
					if(this.sponsors.size() > MAX) {
						text += " et al.";
					}
					break;
				}
			}
		}

		// The trailing separator is removed only when the text ends in ';', so a list that ended
		// with ' et al.' is returned unchanged.
		if(text.trim().endsWith(";")) {
			return text.substring(0, text.lastIndexOf(";"));
		}
		else {
			return text;
		}
	}

	/**
	 * Same as the flag version with a caller-given cap, but without sorting, so names appear in
	 * the list's current order.
	 */
	public String getSponsorsList(int limit) {
		String text  = "";
		int MAX = limit;
		int count = 0;
		for(Sponsor sponsor : this.sponsors) {

			if(sponsor.getName().endsWith(")")) {//ignore sponsor added because committee of record

			}
			else {
				text += sponsor.getName()+"; ";
				count++;
				if(count < MAX) {

				}
				else {
					if(this.sponsors.size() > MAX) {
						text += " et al.";
					}
					break;
				}
			}
		}

		if(text.trim().endsWith(";")) {
			return text.substring(0, text.lastIndexOf(";"));
		}
		else {
			return text;
		}
	}

	/**
	 * get primary sponsors as a "; " separated list
	 * 
	 * @return
	 */
	public String getPrimarySponsorsList() {
		// Lists only sponsors from getPrimarySponsors, sorted, also skipping blank names, joined
		// with '; ' with the trailing separator removed.
		String text  = "";
		ArrayList<Sponsor> items = this.getPrimarySponsors();
		Collections.sort(items);
		for(Sponsor sponsor : items) {

			if(sponsor.getName().endsWith(")") || sponsor.getName().trim().equals("")) {//ignore sponsor added because committee of record

			}
			else {
				text += sponsor.getName()+"; ";
				if(Driver.testMode) {
					System.out.println("consider sponsor:"+this.billNum+"\t"+sponsor);
				}
				if(sponsor.getType().equals("primary") || sponsor.getType().equals("prime") || sponsor.getType().equals("request") || (sponsor.getName().endsWith(")"))) {

				}
				else {
					text += " et al.";
					break;
				}
			}
		}

		if(text.trim().endsWith(";")) {
			return text.substring(0, text.lastIndexOf(";"));
		}
		else {
			return text;
		}
	}

	public BillDocument getFiscalNote() {
		// First document whose name contains both 'Fiscal' and 'Policy', case-sensitive, or null.
		for(BillDocument doc : this.docs) {
			if(doc.getName().contains("Fiscal") && doc.getName().contains("Policy")) {
				return doc;
			}
		}
		return null;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getManualCF() {
		return manualCF;
	}

	public void setManualCF(String manualCF) {
		this.manualCF = manualCF;
	}

	public boolean isMiscBooleanValue() {
		return miscBooleanValue;
	}

	public void setMiscBooleanValue(boolean miscBooleanValue) {
		this.miscBooleanValue = miscBooleanValue;
	}

	public boolean isBillStillAlive() {
		// With no actions the answer depends only on Driver.afterSession. Otherwise the bill is
		// alive when the current status text contains neither 'unfavorable' nor 'failed', ignoring
		// case; earlier actions are not examined.
		BillAction lastAction = this.getCurrentStatus();

		if(lastAction == null) {
			if(Driver.afterSession) {
				return false;
			}
			return true;
		}

		if((lastAction.getDescription().toLowerCase().indexOf("unfavorable")) == -1 && (lastAction.getDescription().toLowerCase().indexOf("failed")) == -1) {
			return true;
		}
		else {
			return false;
		}
	}

	public String getHasUpdateMessage() {
		return hasUpdateMessage;
	}

	public void setHasUpdateMessage(String hasUpdateMessage) {
		this.hasUpdateMessage = hasUpdateMessage;
	}

	public boolean isHasUpdate() {
		return hasUpdate;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

	public ArrayList<String> getKeyActionsList() {
		// Each action except Pre-filed and First Reading entries becomes 'description (date text)
		// - body initial', with the description cut at the first '<'. Example: a House action
		// 'Passed' whose date formats as D gives 'Passed (D) - H'. An action whose date or body
		// fails is printed and left out.
		ArrayList<String> list = new ArrayList<String>();
		if(Driver.testMode) {
			System.out.println(billNum+"\t"+actions);
		}
		for(BillAction action : actions) {
			String desc = action.getDescription();
			if(desc.contains("Pre-filed") || desc.contains("First Reading")) {

			}
			else {
				if(desc.contains("<")) {
					desc = desc.substring(0,desc.indexOf("<"));
				}
				try {
					list.add(desc+" ("+NHOntologyClientInterface.getDateText(action.getCalendarDate())+") - "+action.getBody().charAt(0));
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	public boolean isSortByIntroDate() {
		return this.sortByIntroDate;
	}

	public void setSortByIntroDate(boolean sortByIntroDate) {
		this.sortByIntroDate = sortByIntroDate;
	}

	public boolean isSortCrossfilesGrouped() {
		return this.sortCrossfilesGrouped;
	}

	public void setSortCrossfilesGrouped(boolean sortCrossfilesGrouped) {
		this.sortCrossfilesGrouped = sortCrossfilesGrouped;
	}

	public boolean isIgnorePriority() {
		return ignorePriority;
	}

	public void setIgnorePriority(boolean ignorePriority) {
		this.ignorePriority = ignorePriority;
	}

	public String getPaddedBillNum() {
		// Pads the getBillNum label, so a draft bill comes out with prefix 'DB' and an LSR label
		// with 'LSR'.
		return getPaddedBillNum(this.getBillNum());
	}

	/**
	 * Returns prefix, a space and the number zero-padded to four digits. The prefix is four
	 * characters for CACR, three for SCR, SJR, HCR, HJR and LSR, and two otherwise; it is cut from
	 * the original text while the search uses a copy with spaces removed. Examples: 'HB 12' gives
	 * 'HB 0012', 'CACR 3' gives 'CACR 0003', 'LSR 45' gives 'LSR 0045'. Null or fewer than three
	 * characters gives empty.
	 */
	public static String getPaddedBillNum(String billNumParam) {

		if(billNumParam == null || billNumParam.length() < 3) {
			return "";
		}
		String billNumber = billNumParam;
		billNumber = billNumParam.replaceAll(" ", "");
		String num = String.valueOf(getJustBillNum(billNumParam));
		String prefix = "";
		if(billNumber.contains("CACR")) {
			prefix = billNumParam.substring(0,4);
		}
		else if(billNumber.contains("SCR") || billNumber.contains("SJR")) {
			prefix = billNumParam.substring(0,3);
		}
		else if(billNumber.contains("HCR") || billNumber.contains("HJR")) {
			prefix = billNumParam.substring(0,3);
		}
		else {
			if(billNumber.contains("LSR")) {
				prefix = billNumParam.substring(0,3);
			}
			else {
				prefix = billNumParam.substring(0,2);
			}
		}
		//zero pad the number to 4 digits
		String paddedNum = StringUtils.leftPad(num, 4, '0');
		billNumber = prefix+" "+paddedNum;

		if(Driver.testMode) {
			System.out.println(billNumParam+" - > "+billNumber);
		}
		return billNumber;
	}

	/**
	 * Same prefix logic as getPaddedBillNum, but only the padded number is returned. Example: 'LSR
	 * 45' gives '0045'. The conversion is printed on every call, not only in test mode.
	 */
	public static String getPaddedLSR(String billNumParam) {

		if(billNumParam == null || billNumParam.length() < 3) {
			return "";
		}
		String billNumber = billNumParam;
		billNumber = billNumParam.replaceAll(" ", "");
		String num = String.valueOf(getJustBillNum(billNumParam));
		String prefix = "";
		if(billNumber.contains("CACR")) {
			prefix = billNumParam.substring(0,4);
		}
		else if(billNumber.contains("SCR") || billNumber.contains("SJR")) {
			prefix = billNumParam.substring(0,3);
		}
		else if(billNumber.contains("HCR") || billNumber.contains("HJR")) {
			prefix = billNumParam.substring(0,3);
		}
		else {
			if(billNumber.contains("LSR")) {
				prefix = billNumParam.substring(0,3);
			}
			else {
				prefix = billNumParam.substring(0,2);
			}
		}
		//zero pad the number to 4 digits
		String paddedNum = StringUtils.leftPad(num, 4, '0');
		billNumber = paddedNum;

		System.out.println(billNumParam+" - > "+billNumber);
		return billNumber;
	}

	/**
	 * Treats the first two characters as the prefix, upper-cases it and strips leading zeros from
	 * the rest. Example: 'hb 0012' gives 'HB 12'. Input shorter than three characters is returned
	 * as given.
	 */
	public static String removePadding(String billNumParam) {
		if(billNumParam.length() < 3) {
			return billNumParam;
		}

		String justNum = billNumParam.substring(2).trim();
		while(justNum.startsWith("0")) {
			justNum = justNum.substring(1);
		}
		String cleaned = billNumParam.substring(0,2).toUpperCase()+" "+justNum;
		return cleaned;
	}

	public boolean isSortByPassage() {
		return sortByPassage;
	}

	public void setSortByPassage(boolean sortByPassage) {
		this.sortByPassage = sortByPassage;
	}

	/**
	 * Walks all actions in order, letting later matches overwrite the outcome: non-amendment
	 * withdrawals give Withdrawn, unfavorable reports give 'UNF RPT' with body and committee
	 * abbreviation, enrolled gives Enrolled, chapter text replaces it from 'chapter' on, and a
	 * veto sets Vetoed and ends the walk. Descriptions are lower-cased first, so every test is
	 * case-insensitive. Only bills not marked passed go through the second pass below, and the
	 * result is upper-cased.
	 */
	public String getMHAFinalOutcome() {
		String outcome = this.status;
		boolean passed = false;
		for(BillAction action : this.actions) {
			String desc = action.getDescription().toLowerCase();
			//kill actions
			if(desc.contains("withdrawn") && !desc.contains("amendment")) {
				outcome = "Withdrawn";
			}
			else if(desc.contains("unfavorable")) {
				outcome = "UNF RPT "+action.getBody()+" ";
				// The committee text is everything after the first 'by', minus any 'withdrawn',
				// and Committee.getAbbrev shortens it. Example: a House action 'unfavorable report
				// by finance' gives 'UNF RPT House ' plus the abbreviation returned for 'finance'.
				String commName = desc.substring(desc.indexOf("by")+2).trim();
				commName = commName.replace("withdrawn", "");
				outcome += Committee.getAbbrev(commName);
			}
			//passed
			else if(desc.contains("enrolled")) {
				outcome = "Enrolled";
			}
			if(desc.contains("chapter") || desc.contains("enroll") || desc.contains("approved by the governor")) {
				passed = true;
			}
			if(desc.contains("chapter")) {
				outcome = desc.substring(desc.indexOf("chapter")).toUpperCase();
			}
			if(desc.contains("veto")) {
				outcome = "Vetoed";
				break;
			}

		}
		//rare cases
		boolean passedHouse = false;
		boolean passedSenate = false;
		if(!passed) {
			for(BillAction action : this.actions) {
				if(action.getDescription().contains("Third Reading Passed")) {
					if(action.getBody().equals("House")) {
						passedHouse = true;
					}
					if(action.getBody().equals("Senate")) {
						passedSenate = true;
					}
				}
				if(action.getDescription().contains("Veto")) {
					outcome = "Vetoed";
				}
			}
			// The session end is April 8 of the current year, since month 3 is April under Date's
			// zero-based months, and it keeps the current time of day; after it, a bill that
			// passed only one body reports failure in the other.
			Date date = new Date();
			Date endOfSession = new Date();
			endOfSession.setMonth(3);
			endOfSession.setDate(8);
			if(passedHouse) {
				outcome = "House Third Reading Passed";
			}
			// Senate passage is checked second, so a bill that passed both bodies reports Senate
			// Third Reading Passed unless the session-end rule applies.
			if(passedSenate) {
				outcome = "Senate Third Reading Passed";
			}
			if(date.after(endOfSession)) {
				if(passedHouse && !passedSenate) {
					outcome = "Failed in Senate";
				}
				if(!passedHouse && passedSenate) {
					outcome = "Failed in House";
				}
			}

			// A status field mentioning Hearing overrides everything above with the body of the
			// current status, which needs at least one action.
			if(this.status.contains("Hearing")) {
				outcome = "Died in "+this.getCurrentStatus().getBody();
			}

		}
		outcome = outcome.toUpperCase();
		if(Driver.testMode) {
			outcome += "/"+this.status;
		}
		return outcome;
	}

	public ArrayList<BillHearing> getHearings() {
		return hearings;
	}

	public void setHearings(ArrayList<BillHearing> hearings) {
		this.hearings = hearings;
	}

	public String getAppropriationCode() {
		return appropriationCode;
	}

	public void setAppropriationCode(String appropriationCode) {
		this.appropriationCode = appropriationCode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public String getCondensedBillNum() {
		return condensedBillNum;
	}

	public void setCondensedBillNum(String condensedBillNum) {
		this.condensedBillNum = condensedBillNum;
	}

	public String getExpandedBillNum() {
		return expandedBillNum;
	}

	public void setExpandedBillNum(String expandedBillNum) {
		this.expandedBillNum = expandedBillNum;
	}

	public String getFiscalImpactCode() {
		return fiscalImpactCode;
	}

	public void setFiscalImpactCode(String fiscalImpactCode) {
		this.fiscalImpactCode = fiscalImpactCode;
	}

	public String getFullLSR() {
		return fullLSR;
	}

	/**
	 * get the full LSR without its last "-" segment, upper cased
	 * @return
	 */
	public String getPartialLSR() {
		if(!this.fullLSR.contains("-")) {
			return this.fullLSR.toUpperCase();
		}
		else {
			String justLSR = this.fullLSR.substring(0,this.fullLSR.lastIndexOf("-"));
			return justLSR.toUpperCase().trim();
		}
	}

	/**
	 * get the third "-" separated part of the full LSR, or the whole LSR upper cased if it has no "-"
	 * @return
	 */
	public String getLSRNum() {
		if(!this.fullLSR.contains("-")) {
			return this.fullLSR.toUpperCase();
		}
		else {
			String[] parts = this.fullLSR.split("[-]");
			return parts[2];
		}
	}

	/**
	 * key used for withdrawn lsr tracking
	 * @return
	 */
	public String getWithdrawnLSRKey() {
		return this.getSession()+"-"+this.getLSRNum();
	}

	public void setFullLSR(String fullLSR) {
		this.fullLSR = fullLSR;
	}

	public String getLsr() {
		this.lsr = this.lsr.replace("<br /><b><a href='billText.aspx?id=1&type=4'>","");
		this.lsr = this.lsr.replace("<br /><b><a href='billText.aspx?id=1&type=3'>","");

		return lsr;
	}

	public void setLsr(String lsr) {
		this.lsr = lsr;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isHouseAmended() {
		return isHouseAmended;
	}

	public void setHouseAmended(boolean isHouseAmended) {
		this.isHouseAmended = isHouseAmended;
	}

	public String getHouseCommitteeReferralCode() {
		return houseCommitteeReferralCode;
	}

	public void setHouseCommitteeReferralCode(String houseCommitteeReferralCode) {
		this.houseCommitteeReferralCode = houseCommitteeReferralCode;
	}

	public String getHouseCurrentCommitteeCode() {
		return houseCurrentCommitteeCode;
	}

	public void setHouseCurrentCommitteeCode(String houseCurrentCommitteeCode) {
		this.houseCurrentCommitteeCode = houseCurrentCommitteeCode;
	}

	public Date getHouseIntroductionDate() {
		return houseIntroductionDate;
	}

	public void setHouseIntroductionDate(Date houseIntroductionDate) {
		this.houseIntroductionDate = houseIntroductionDate;
	}

	public Date getHouseDueDate() {
		return houseDueDate;
	}

	public void setHouseDueDate(Date houseDueDate) {
		this.houseDueDate = houseDueDate;
	}

	public Date getHouseFloorDate() {
		return houseFloorDate;
	}

	public void setHouseFloorDate(Date houseFloorDate) {
		this.houseFloorDate = houseFloorDate;
	}

	public String getHouseStatusCode() {
		return houseStatusCode;
	}

	public void setHouseStatusCode(String houseStatusCode) {
		this.houseStatusCode = houseStatusCode;
	}

	public Date getHouseStatusDate() {
		return houseStatusDate;
	}

	public void setHouseStatusDate(Date houseStatusDate) {
		this.houseStatusDate = houseStatusDate;
	}

	public String getLatestCommitteeHearingCode() {
		return latestCommitteeHearingCode;
	}

	public void setLatestCommitteeHearingCode(String latestCommitteeHearingCode) {
		this.latestCommitteeHearingCode = latestCommitteeHearingCode;
	}

	public Date getLatestCommitteeHearingDate() {
		return latestCommitteeHearingDate;
	}

	public BillHearing getLastHearingDate() {
		// Considers only uncancelled upcoming hearings from getUpcomingHearingDates whose type
		// contains 'Hearing', and returns the one with the latest time, or null; every call
		// recomputes the hearings.
		BillHearing latest = null;
		for(BillHearing hearing : this.getUpcomingHearingDates()) {
			if(!hearing.getType().contains("Hearing")) {
				continue;
			}
			if(latest == null) {
				latest = hearing;
			}
			if(latest.getTime().before(hearing.getTime())) {
				latest = hearing;
			}
		}
		return latest;
	}

	public void setLatestCommitteeHearingDate(Date latestCommitteeHearingDate) {
		this.latestCommitteeHearingDate = latestCommitteeHearingDate;
	}

	public String getLatestCommitteeHearingPlace() {
		return latestCommitteeHearingPlace;
	}

	public void setLatestCommitteeHearingPlace(String latestCommitteeHearingPlace) {
		this.latestCommitteeHearingPlace = latestCommitteeHearingPlace;
	}

	public String getLatestMajorityReportCode() {
		return latestMajorityReportCode;
	}

	public void setLatestMajorityReportCode(String latestMajorityReportCode) {
		this.latestMajorityReportCode = latestMajorityReportCode;
	}

	public String getLatestMinorityReportCode() {
		return latestMinorityReportCode;
	}

	public void setLatestMinorityReportCode(String latestMinorityReportCode) {
		this.latestMinorityReportCode = latestMinorityReportCode;
	}

	public String getLatestReportingCommitteeCode() {
		return latestReportingCommitteeCode;
	}

	public void setLatestReportingCommitteeCode(String latestReportingCommitteeCode) {
		this.latestReportingCommitteeCode = latestReportingCommitteeCode;
	}

	public String getLocalCode() {
		return localCode;
	}

	public void setLocalCode(String localCode) {
		this.localCode = localCode;
	}

	public boolean isReferred() {
		return isReferred;
	}

	public void setReferred(boolean isReferred) {
		this.isReferred = isReferred;
	}

	public boolean isSenateAmended() {
		return isSenateAmended;
	}

	public void setSenateAmended(boolean isSenateAmended) {
		this.isSenateAmended = isSenateAmended;
	}

	public String getSenateCommitteeReferralCode() {
		return senateCommitteeReferralCode;
	}

	public void setSenateCommitteeReferralCode(String senateCommitteeReferralCode) {
		this.senateCommitteeReferralCode = senateCommitteeReferralCode;
	}

	public String getSenateCurrentCommitteeCode() {
		return senateCurrentCommitteeCode;
	}

	public void setSenateCurrentCommitteeCode(String senateCurrentCommitteeCode) {
		this.senateCurrentCommitteeCode = senateCurrentCommitteeCode;
	}

	public Date getSenateIntroductionDate() {
		return senateIntroductionDate;
	}

	public void setSenateIntroductionDate(Date senateIntroductionDate) {
		this.senateIntroductionDate = senateIntroductionDate;
	}

	public Date getSenateDueDate() {
		return senateDueDate;
	}

	public void setSenateDueDate(Date senateDueDate) {
		this.senateDueDate = senateDueDate;
	}

	public Date getSenateFloorDate() {
		return senateFloorDate;
	}

	public void setSenateFloorDate(Date senateFloorDate) {
		this.senateFloorDate = senateFloorDate;
	}

	public String getSenateStatusCode() {
		return senateStatusCode;
	}

	public void setSenateStatusCode(String senateStatusCode) {
		this.senateStatusCode = senateStatusCode;
	}

	public Date getSenateStatusDate() {
		return senateStatusDate;
	}

	public void setSenateStatusDate(Date senateStatusDate) {
		this.senateStatusDate = senateStatusDate;
	}

	public boolean isRetained() {
		return isRetained;
	}

	public void setRetained(boolean isRetained) {
		this.isRetained = isRetained;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public boolean isKeywordBill() {
		// Case-insensitive substring search of title plus synopsis for any shared keyword, with
		// empty keywords never counting. Keywords match inside longer words, so 'tax' matches
		// 'taxation'.
		String text = (this.getTitle()+"\n"+this.getSynopsis()).toLowerCase();
		for(String keyword : NHOntologyClientInterface.keywords) {
			if(text.contains(keyword.toLowerCase())) {
				if(text.length() <= 0 || keyword.length() <= 0) {

				}
				else {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isKeywordBill(ArrayList<String> specificKeywordList) {
		// Same search against a caller-given list, with empty keywords skipped before searching.
		String text = (this.getTitle()+"\n"+this.getSynopsis()).toLowerCase();
		for(String keyword : specificKeywordList) {
			if(keyword.length() == 0) {

			}
			else {
				if(text.contains(keyword.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	public void setIntroductionDate(Date introductionDate) {
		this.introductionDate = introductionDate;
	}

	public ArrayList<BillHearing> getUpcomingHearingDates() {
		// Recomputes all hearings, then keeps uncancelled ones whose time is after the value
		// getJustDate returns for now; each hearing time must be non-null.
		ArrayList<BillHearing> list = this.getHearingDates();
		ArrayList<BillHearing> cleaned = new ArrayList<BillHearing>();

		Date d = NHOntologyClientInterface.getJustDate(new Date());
		for(BillHearing item : list) {
			if(item.isCancelled()) {
				continue;
			}
			if(item.getTime().after(d)) {
				cleaned.add(item);
			}
		}
		return cleaned;
	}

	public ArrayList<BillHearing> getHearingDates() {
		// Builds hearing entries from the sorted actions in three passes: convert matching actions
		// into BillHearing objects, drop entries superseded by a cancelled or rescheduled entry,
		// then collapse entries sharing the same time text. Prefile bills get an empty list. The
		// result is sorted by BillHearing's natural order and returned; this method does not write
		// the hearings field, which setActions stores from the return value.
		ArrayList<BillHearing> hearings = new ArrayList<BillHearing>();

		if(this.isPrefile()) {
			return hearings;
		}

		Collections.sort(this.actions);
		// For NHSBA and DOT only, known floor dates are added first as House Floor and Senate
		// Floor entries.
		if(Driver.groupName.equals("NHSBA") || Driver.groupName.equals("DOT")) {
			if(this.getHouseFloorDate() != null) {
				BillHearing newHearing = new BillHearing();
				String desc = "House Floor";
				newHearing.setBill(this);
				newHearing.setDescription(desc);
				newHearing.setChamber("House");
				newHearing.setLocation("House Floor");
				newHearing.setTime(this.getHouseFloorDate());
				hearings.add(newHearing);
			}
			if(this.getSenateFloorDate() != null) {
				BillHearing newHearing = new BillHearing();
				String desc = "Senate Floor";
				newHearing.setBill(this);
				newHearing.setDescription(desc);
				newHearing.setChamber("Senate");
				newHearing.setLocation("Senate Floor");
				newHearing.setTime(this.getSenateFloorDate());
				hearings.add(newHearing);
			}
		}

		for(BillAction action : this.actions) {
			String desc = action.getDescription().toLowerCase();
			BillHearing newHearing = new BillHearing();

			// Descriptions need at least two characters; those whose second character is '.' and
			// email notices are skipped.
			if(desc.charAt(1) == '.' || desc.contains("the following email")) {
				continue;
			}

			//some actions mention hearings/sessions without being a scheduled hearing - filter those out
			if((desc.contains("hearing") || (desc.startsWith("presentation")) || desc.contains("session") || desc.contains("meeting")) && !desc.contains("suspension to ")
					&& !desc.contains("streamed live")
					&& !desc.contains("special order")
					&& !desc.contains("special session")
					&& !desc.contains("committee report:")
					&& (!desc.contains("introduced") || desc.contains("hearing"))
					&& !(desc.contains("consent calendar"))
					&& !desc.contains("early session")
					&& !desc.contains("moved to suspend")
					&& !desc.contains("previously heard")
					&& !desc.contains("regular calendar")
					&& !desc.contains("enrolled")
					&& !desc.contains("objection")
					&& !desc.contains("will be introduced")
					) {

				// An action becomes a hearing when it mentions hearing, session or meeting, or
				// starts with presentation, and none of the excluded phrases appear; an action
				// mentioning introduced still counts if it also mentions hearing. Location and
				// date are parsed from the action by NHOntologyClientInterface.
				if(Driver.testMode) {
					System.out.println("convert action item:"+action);
				}

				newHearing.setBill(this);
				newHearing.setDescription(action.getDescription());
				newHearing.setChamber(action.getChamber());
				String location = "";
				Date date = null;
				try {
					location = NHOntologyClientInterface.getLocationFromBillAction(action);
					newHearing.setLocation(location);
					date = NHOntologyClientInterface.getDateFromBillAction(action);
					if(Driver.testMode) {
						System.out.println("got date for:"+this.getBillNumWithSession()+"\t"+action+"\n"+date);
					}

					//send email alert if date came back null
					if(date == null && !action.getDescription().contains("/13") && !action.getDescription().contains("2013") && !action.getDescription().contains("Moved Introduction") && Driver.groupName.equals("Judiciary")) {
						// Alerts go out only for the Judiciary group and skip actions mentioning
						// '/13', '2013' or Moved Introduction; the hearing is still added, with a
						// null time.
						MessageSender.sendEmail("alerts@mail.example", "Hearing Parse Issue !!!"+"- Date null + "+Driver.groupName, action.toString()+"\n"+this.getBillNum()+"\n"+date+"\n"+location, null);
					}

					newHearing.setTime(date);
					newHearing.setBillHearingResource(action.getActionResource());
					// 'resched' anywhere in the text, in any case, marks the entry as a reschedule
					// for the pruning pass below.
					if(action.getDescription().toLowerCase().contains("resched")) {
						newHearing.setReschedule(true);
					}
					hearings.add(newHearing);
					if(Driver.testMode) {
						System.out.println("add hearing:"+newHearing);
					}
				}
				catch(Exception e) {
					// A parse failure leaves this action without a hearing entry; the same
					// Judiciary-only alert rules apply.
					e.printStackTrace();
					if(!action.getDescription().contains("/13") && !action.getDescription().contains("2013") && !action.getDescription().contains("Moved Introduction") && Driver.groupName.equals("Judiciary")) {
						MessageSender.sendEmail("alerts@mail.example", "Hearing Parse Issue !!"+Driver.groupName, action.toString()+"\n"+this.getBillNum()+"\n"+date+"\n"+location, null);
					}
				}

			}

			if(desc.contains("cancel")) {
				//cancellations are handled below via the hearing flags
			}

			if(desc.contains("reschedule")) {
				//reschedules are handled below via the hearing flags
			}
		}
		if(Driver.testMode) {
			System.out.println(billNum+" final hearings:"+hearings);			
		}
		// Removals go to this clone while both pruning loops read the original list, so an entry
		// already removed can still trigger removals as a cancelled or rescheduled entry.
		ArrayList<BillHearing> fixed = (ArrayList<BillHearing>)hearings.clone();

		//remove hearings that were cancelled or rescheduled
		for(BillHearing hearing : hearings) {//can't remove items from list you are looping over
			if(hearing.isCancelled()) {
				if(Driver.testMode) {
					System.out.println("have a cancelled hearing:"+hearing);

				}
				
				// A cancelled entry removes every other entry with exactly the same time and the
				// same type that is neither cancelled nor rescheduled; a null time removes
				// nothing.
				Date targetTime = hearing.getTime();	
				
				for(BillHearing test : hearings) {
					if(targetTime != null && targetTime.equals(test.getTime())) {//only remove if the date exists
						if(test.isRescheduled()) {
							//if rescheduled, don't remove
						}
						else {
							if(test.isCancelled()) {
								
							}
							else {
								if(test.getType().equals(hearing.getType())) {//don't remove hearing if exec session at same time as hearing
									fixed.remove(test);								
								}
							}
						}
					}
				}
			}
			if(hearing.isRescheduled()) {
				if(Driver.testMode) {
					System.out.println("have a hearing with a reschedule tag:"+hearing);
				}
				//compare on the date only
				Date targetTime = NHOntologyClientInterface.getJustDate(hearing.getTime());	
				// A rescheduled entry removes every entry of the same simple type on the same
				// calendar day that is neither cancelled nor rescheduled; rescheduled entries
				// themselves always survive. This loop prints each comparison even outside test
				// mode.
				for(BillHearing test : hearings) {
					System.out.println("\tcheck:"+test.getSimpleType()+"\t"+hearing.getSimpleType()+"\t"+test.getTime()+"\t"+hearing.getTime());
					if(test.getSimpleType().equals(hearing.getSimpleType())) {
						if(test.isRescheduled()) {
							//if rescheduled, don't remove
						}
						else {
							if(test.isCancelled()) {
								
							}
							else {
								if(targetTime != null && targetTime.equals(NHOntologyClientInterface.getJustDate(test.getTime()))) {
									System.out.println("\t\tremove:"+test);
									fixed.remove(test);									
								}
							}
						}
					}
				}
			}
		}

		ArrayList<String> list = new ArrayList<String>();
		ArrayList<BillHearing> cleaned = new ArrayList<BillHearing>();
		for(BillHearing hearing : fixed) {
			// The first entry for each time text is kept. A later entry with the same time text is
			// dropped if its type starts with 'Hearing'; any other type replaces the earlier kept
			// entry and moves to the end. HB 1 and HB 2 skip this step, so all their entries stay.
			String key = hearing.getTimeText();
			if(list.contains(key) && !(hearing.getBill().getBillNum().equals("HB 1") || hearing.getBill().getBillNum().equals("HB 2"))) {
				if(hearing.getType().startsWith("Hearing")) {
					//already in list, if overlap in time, ignore the later one
				}
				else {
					ArrayList<BillHearing> copy = (ArrayList<BillHearing>)cleaned.clone();
					for(BillHearing item : copy) {
						if(item.getTimeText().equals(key)) {
							if(Driver.testMode) {
								System.out.println("remove:"+item);
							}
							cleaned.remove(item);
							cleaned.add(hearing);
							break;
						}
					}
				}
			}
			else {
				list.add(key);
				cleaned.add(hearing);
			}
		}
		fixed = cleaned;

		Collections.sort(fixed);
		hearings = fixed;
		return fixed;
	}

	/**
	 * get just the non-digit characters of a bill num
	 * @param billNum
	 * @return
	 */
	public static String getJustPrefix(String billNum) {
		// Every non-digit character in order, spaces and trailing letters included. Example: 'HB
		// 12a' gives 'HB a', and 'HB 12' gives 'HB ' with its space.
		String prefix = "";
		for(int index = 0; index < billNum.length(); index++) {
			Character c = billNum.charAt(index);
			if(Character.isDigit(c)) { 

			}
			else {
				prefix += c;
			}
		}

		return prefix;
	}

	/**
	 * get just the non-digit characters of this bill's num
	 * @return
	 */
	public String getJustPrefix() {

		// Same on getBillNum, so a draft number gives 'DB ' and an LSR label gives 'LSR '.
		String billNum = this.getBillNum();
		String prefix = "";
		for(int index = 0; index < billNum.length(); index++) {
			Character c = billNum.charAt(index);
			if(Character.isDigit(c)) { 

			}
			else {
				prefix += c;
			}
		}
		return prefix;
	}

	public static String formatBillNum(String num) {
		// Normalizes to upper-case prefix, one space, and the number without leading zeros.
		// Example: ' hb0012 ' gives 'HB 12'.
		String fixed = num.toUpperCase().trim();
		String justNum = getJustBillNum(fixed)+"";
		String prefix = getJustPrefix(fixed).trim();
		fixed = prefix+" "+justNum;

		return fixed;
	}

	public boolean isPrefile() {
		// Reads the raw billNum field rather than getBillNum, so a bill with only a draft number
		// still counts as prefile; true for a null or empty number or one starting with LSR.
		if((this.billNum == null || this.billNum.equals("")) || this.billNum.startsWith("LSR")) {
			return true;
		}
		return false;
	}

	public String getLibertyRatingScore() {
		return libertyRatingScore;
	}

	public void setLibertyRatingScore(String libertyRatingScore) {
		this.libertyRatingScore = libertyRatingScore;
	}

	public String getImpactRatingScore() {
		return impactRatingScore;
	}

	public void setImpactRatingScore(String impactRatingScore) {
		this.impactRatingScore = impactRatingScore;
	}

	public boolean isStudyCommitteeBill() {
		return isStudyCommitteeBill;
	}

	public void setStudyCommitteeBill(boolean isStudyCommitteeBill) {
		this.isStudyCommitteeBill = isStudyCommitteeBill;
	}

	public String getCivilRightsScore() {
		return civilRightsScore;
	}

	public void setCivilRightsScore(String civilRightsScore) {
		this.civilRightsScore = civilRightsScore;
	}

	public String getPersonalResponsibilityScore() {
		return personalResponsibilityScore;
	}

	public void setPersonalResponsibilityScore(String personalResponsibilityScore) {
		this.personalResponsibilityScore = personalResponsibilityScore;
	}

	public String getRightToPropertyScore() {
		return rightToPropertyScore;
	}

	public void setRightToPropertyScore(String rightToPropertyScore) {
		this.rightToPropertyScore = rightToPropertyScore;
	}

	public String getClarityScore() {
		return clarityScore;
	}

	public void setClarityScore(String clarityScore) {
		this.clarityScore = clarityScore;
	}

	public String getAccountabilityScore() {
		return accountabilityScore;
	}

	public void setAccountabilityScore(String accountabilityScore) {
		this.accountabilityScore = accountabilityScore;
	}

	public String getConstitutionalityScore() {
		return constitutionalityScore;
	}

	public void setConstitutionalityScore(String constitutionalityScore) {
		this.constitutionalityScore = constitutionalityScore;
	}

	public String getEnforcibilityScore() {
		return enforcibilityScore;
	}

	public void setEnforcibilityScore(String enforcibilityScore) {
		this.enforcibilityScore = enforcibilityScore;
	}

	public String getRegulationsScore() {
		return regulationsScore;
	}

	public void setRegulationsScore(String regulationsScore) {
		this.regulationsScore = regulationsScore;
	}

	public String getFiscalImpactScore() {
		return fiscalImpactScore;
	}

	public void setFiscalImpactScore(String fiscalImpactScore) {
		this.fiscalImpactScore = fiscalImpactScore;
	}

	public String getTaxationScore() {
		return taxationScore;
	}

	public void setTaxationScore(String taxationScore) {
		this.taxationScore = taxationScore;
	}

	public boolean isReportCardCandidate() {
		return isReportCardCandidate;
	}

	public void setReportCardCandidate(boolean isReportCardCandidate) {
		this.isReportCardCandidate = isReportCardCandidate;
	}

	public boolean isInterestingToNHLAMember() {
		return isInterestingToNHLAMember;
	}

	public void setInterestingToNHLAMember(boolean isInterestingToNHLAMember) {
		this.isInterestingToNHLAMember = isInterestingToNHLAMember;
	}

	public boolean isNeedsReview() {
		return needsReview;
	}

	public void setNeedsReview(boolean needsReview) {
		this.needsReview = needsReview;
	}

	/**
	 * Sums nine criterion values, each -1 to 1 except fiscal impact at -1 to 2, adds the liberty
	 * rating of -6, 0 or 6, and multiplies by the impact factor: 0.3 Low, 1 Med or Unsure, 2.5
	 * High, and 0 when nothing matches. Ratings match by substring in the order written, so the
	 * first listed word wins. Example: Pro liberty 6, civil rights Protects 1 and fiscal Positive
	 * 2 with High impact give (6 + 1 + 2) * 2.5 = 22.5.
	 */
	public double getScore() {
		int lib = 0;
		if(this.libertyRatingScore.contains("Unsure") || this.libertyRatingScore.contains("Neutral")) {
			lib = 0;
		}
		else if(this.libertyRatingScore.contains("Anti")) {
			lib = -6;
		}
		else if(this.libertyRatingScore.contains("Pro")) {
			lib = 6;
		}

		double impact = 0;
		if(this.impactRatingScore.contains("Unsure")) {
			impact = 1;
		}
		else if(this.impactRatingScore.contains("High")) {
			impact = 2.5;
		}
		else if(this.impactRatingScore.contains("Low")) {
			impact = 0.3;
		}
		else if(this.impactRatingScore.contains("Med")) {
			impact = 1.0;
		}

		int civilRights = 0;
		if(this.civilRightsScore.contains("Protects")) {
			civilRights = 1;
		}
		else if(this.civilRightsScore.contains("Demeans")) {
			civilRights = -1;
		}

		int personalRes =0;
		if(this.personalResponsibilityScore.contains("Increases")) {
			personalRes = 1;
		}
		else if(this.personalResponsibilityScore.contains("Victimhood")) {
			personalRes = -1;
		}

		int propRights = 0;
		if(this.rightToPropertyScore.contains("Protects")) {
			propRights = 1;
		}
		else if(this.rightToPropertyScore.contains("Controls")) {
			propRights = -1;
		}

		int clarity = 0;
		if(this.clarityScore.contains("Honest")) {
			clarity = 1;
		}
		else if(this.clarityScore.contains("Duplicitous")) {
			clarity = -1;
		}

		int accountability = 0;
		if(this.accountabilityScore.contains("Increases")) {
			accountability = 1;
		}
		else if(this.accountabilityScore.contains("Reduces")) {
			accountability = -1;
		}

		int constitutional = 0;
		if(this.constitutionalityScore.contains("Constitutionally")) {
			constitutional = 1;
		}
		else if(this.constitutionalityScore.contains("Unconstitutional")) {
			constitutional = -1;
		}

		int enforcable = 0;
		if(this.enforcibilityScore.contains("Enforceable")) {
			enforcable = 1;
		}
		else if(this.enforcibilityScore.contains("Unenforceable")) {
			enforcable = -1;
		}

		int reg = 0;
		if(this.regulationsScore.contains("Reduces")) {
			reg = 1;
		}
		else if(this.regulationsScore.contains("Increases")) {
			reg = -1;
		}

		int fiscal = 0;
		if(this.fiscalImpactScore.contains("Positive")) {
			fiscal = 2;
		}
		else if(this.fiscalImpactScore.contains("Low")) {
			fiscal = 1;
		}
		else if(this.fiscalImpactScore.contains("None")) {
			fiscal = 0;
		}
		else if(this.fiscalImpactScore.contains("Considerable")) {
			fiscal = -1;
		}



		int tax = 0;
		if(this.taxationScore.contains("Fee")) {
			tax = 1;
		}
		else if(this.taxationScore.contains("Tax")) {
			tax = -1;
		}


		double score = 0;
		score = civilRights+personalRes+propRights+clarity+
				constitutional+enforcable+reg+fiscal+
				tax;
		score += lib;

		score *= impact;//impact is a multipler

		// The breakdown is printed on every call, not only in test mode.
		System.out.println(this.getBillNum()+"\t"+civilRights+"\t"+personalRes+"\t"+propRights+"\t"+clarity+
				"\t"+constitutional+"\t"+enforcable+"\t"+reg+"\t"+fiscal+
				"\t"+tax+"\t"+
				lib+"\t"+impact+"\t"+score);

		return score;
	}

	public String getDraftBillNum() {
		return draftBillNum;
	}

	public void setDraftBillNum(String draftBillNum) {
		this.draftBillNum = draftBillNum;
	}

	public boolean isDraftBill() {
		// True whenever draftBillNum is non-empty, because getBillNum then always starts with 'DB
		// ', and also when the bill number itself starts with 'DB '.
		return this.getBillNum().startsWith("DB ");
	}

	public String getBillNumWithSession() {
		// Appends the session without its first two characters, so 'HB 1' in session '2021' gives
		// 'HB 1 (21)'; the session needs at least two characters. The 'W ' prefix follows the
		// field set by setWithdrawn, not the lookup in isWithdrawn().
		if(isWithdrawn) {
			return "W "+this.getBillNum()+" ("+this.session.substring(2)+")";
		}
		else {
			return this.getBillNum()+" ("+this.session.substring(2)+")";
		}
	}

	public boolean isWithdrawn() {
		// Looks up the raw lsr field in the shared withdrawn collection; the field set by
		// setWithdrawn is not consulted.
		return NHOntologyClientInterface.withdrawnLSRs.contains(lsr);
	}

	public String getBillBumWithWithdrawnStatus() {
		// Same withdrawn-field rule as getBillNumWithSession, without the session suffix.
		if(isWithdrawn) {
			return "W "+this.getBillNum();
		}
		else {
			return this.getBillNum();
		}
	}

	public void setWithdrawn(boolean isWithdrawn) {
		this.isWithdrawn = isWithdrawn;
	}

	/**
	 * Scans actions newest first and handles only the first one that names an amendment in one of
	 * three wordings: text starting with 'amendment' and containing '#', a committee report naming
	 * 'amendment #', or any other 'amendment #'. An amendment id is cut from it and turned into a
	 * bill-text URL for the current session, which is fetched once. An empty fetch sends an alert
	 * but the URL is still returned; a failed fetch returns an error message instead. Null means
	 * no amendment action was found.
	 */
	public String getLatestAmendmentURL() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -60);
		NHOntologyClientInterface.getJustDate(cal.getTime());
		ArrayList<BillAction> copy = (ArrayList<BillAction>)this.actions.clone();
		Collections.reverse(copy);

		for(BillAction action : copy) {
			String desc = action.getDescription().toLowerCase();
			//cut off trailing journal references
			if(desc.contains(" sc ")) {
				desc = desc.substring(0,desc.indexOf(" sc "));
			}
			if(desc.contains(" hj ")) {
				desc = desc.substring(0,desc.indexOf(" hj "));		
			}
			
			// Example with a numeric current session S: 'amendment #S-0123h, adopted' keeps the
			// text after '#', is cut at the first ',', and removing 'S-' leaves '0123h', which is
			// upper-cased into the URL.
			if(desc.startsWith("amendment") && desc.contains("#")) {
				System.out.println("get amend from:"+action.toString()+"\t"+this.getBillNum());
				String amendID = "";
				if(desc.contains("FLAM")) {
					amendID = desc.substring(desc.indexOf("#")+1);
					if(amendID.contains("(")) {
						amendID = amendID.substring(0, amendID.indexOf("(")).trim();				
					}					
				}
				else if(desc.contains("with amendment")){
					amendID = desc.substring(desc.indexOf("with amendment")+"with amendment".length()).trim();
					if(amendID.contains(",")) {
						amendID = amendID.substring(0, amendID.indexOf(",")).trim();				
					}
					else if(amendID.contains("(")) {
						amendID = amendID.substring(0, amendID.indexOf("(")).trim();				
					}
					else {
						amendID = amendID.substring(0, amendID.indexOf(":")).trim();				
					}
				}
				else {
					amendID = desc.substring(desc.indexOf("#")+1);
				}

				if(amendID.contains(",")) {
					amendID = amendID.substring(0, amendID.indexOf(","));
				}
				else if(amendID.contains("(")) {
					amendID = amendID.substring(0, amendID.indexOf("("));
				}
				else if(amendID.contains(":")) {
					amendID = amendID.substring(0, amendID.indexOf(":"));
				}
				else if(amendID.contains(" for")) {
					amendID = amendID.substring(0, amendID.indexOf(" for"));
				}
				if(amendID.contains("adopted")) {
					amendID = amendID.substring(0, amendID.indexOf("adopted"));
				}
				if(amendID.contains("for")) {
					amendID = amendID.substring(0, amendID.indexOf("for"));
				}
				if(amendID.contains("[^]")) {
					amendID = amendID.substring(0, amendID.indexOf("[^]"));
				}
				// Strips the current session prefix, the words committee amendment and any '#';
				// one further fixed session-pair rewrite also applies.
				amendID = 	amendID.replace(Driver.currentSession+"-", "").trim();
				amendID = 	amendID.replace("committee amendment", "").trim();
				amendID = 	amendID.replace("#", "");
				amendID = 	amendID.replace("2020-2019-", "2019-");

				if(amendID.contains("[")) {
					amendID = amendID.substring(0, amendID.indexOf("[")).trim();				
				}

				if(amendID.contains(";")) {
					amendID = amendID.substring(0, amendID.indexOf(";")).trim();				
				}
				System.out.println("\t"+amendID);	
				getAmendmentDoc(amendID);
				System.out.println("\t\tnot found:"+docs);
				String fix = "http://www.gencourt.state.nh.us/legislation/amendments/"+Driver.currentSession+"-"+amendID.toLowerCase()+".html";
				fix = "http://www.gencourt.state.nh.us/bill_status/billtext.aspx?sy="+Driver.currentSession+"&txtFormat=amend&id="+Driver.currentSession+"-"+amendID.toUpperCase();
				fix = fix.replace("#", "");
				fix = fix.replace("2020-2019-", "2019-");
			
				if(fix.contains(";")) {
					fix = fix.substring(0, fix.indexOf(";"));				
				}
				System.out.println("\t\tfixed amendment url:"+fix);	
				try {
					// downloadFile receives the id plus '.html' as its file name; the fetched text
					// only decides whether an alert is sent.
					String text = NHOntologyClientInterface.getTextOfFile(NHOntologyClientInterface.downloadFile(fix, amendID+".html", false));
					if(text.length() == 0) {
						MessageSender.sendEmail("alerts@mail.example", "BAD AMENDMENT LINK", this.getBillNum()+"\n"+amendID+"\n"+fix, null, false);		
					}
					return fix;
				}
				catch(Exception e) {
					return "couldn't process amendment file:"+fix;
				}
			}
			else if(desc.contains("amendment #") && desc.contains("committee report")) {
				// Committee report wording: the id after '#' is cut at the first ',', '(' or ':',
				// then before ' for' and ' adopted', with the same prefix cleanup as above.
				System.out.println("get amend from:"+action.toString()+"\t"+this.getBillNum());
				String amendID = desc.substring(desc.indexOf("#")+1);
				if(amendID.contains(",")) {
					amendID = amendID.substring(0, amendID.indexOf(","));
				}
				else if(amendID.contains("(")) {
					amendID = amendID.substring(0, amendID.indexOf("("));
				}
				else if(amendID.contains(":")) {
					amendID = amendID.substring(0, amendID.indexOf(":"));
				}
				if(amendID.contains(" for")) {
					amendID = amendID.substring(0, amendID.indexOf(" for"));
				}
				if(amendID.contains(" adopted")) {
					amendID = amendID.substring(0, amendID.indexOf(" adopted"));
				}
				amendID = 	amendID.replace(Driver.currentSession+"-", "").trim();
				amendID = 	amendID.replace("2017-", "").trim();
				amendID = 	amendID.replace("committee amendment", "").trim();
				amendID = 	amendID.replace("#", "");

				amendID = 	amendID.replace("2020-2019-", "2019-");

				if(amendID.contains("[")) {
					amendID = amendID.substring(0, amendID.indexOf("[")).trim();				
				}

				if(amendID.contains(";")) {
					amendID = amendID.substring(0, amendID.indexOf(";")).trim();				
				}
				System.out.println("\t"+amendID);
				getAmendmentDoc(amendID);
				System.out.println("\t\tnot found:"+docs);
				String fix = "http://www.gencourt.state.nh.us/legislation/amendments/"+Driver.currentSession+"-"+amendID.toLowerCase()+".html";
				fix = "http://www.gencourt.state.nh.us/bill_status/billtext.aspx?sy="+Driver.currentSession+"&txtFormat=amend&id="+Driver.currentSession+"-"+amendID.toUpperCase();
				fix = fix.replace("#", "");
				fix = fix.replace("2020-2019-", "2019-");
				System.out.println("\t\tfixed amendment url:"+fix);	
				try {
					String text = NHOntologyClientInterface.getTextOfFile(NHOntologyClientInterface.downloadFile(fix, amendID+".html", false));
					if(text.length() == 0) {
						MessageSender.sendEmail("alerts@mail.example", "BAD AMENDMENT LINK", this.getBillNum()+"\n"+amendID+"\n"+fix, null, false);		
					}					

					return fix;
				}
				catch(Exception e) {
					return "couldn't process amendment file:"+fix;
				}
			}
			else if(desc.contains("amendment #")) {
				// Any other 'amendment #' wording, cut the same way with ';' as a fourth
				// delimiter; session prefixes for two fixed years are removed too.
				System.out.println("get amend from 2:"+action.toString()+"\t"+this.getBillNum());
				String amendID = desc.substring(desc.indexOf("#")+1);
				if(amendID.contains(",")) {
					amendID = amendID.substring(0, amendID.indexOf(","));
				}
				else if(amendID.contains("(")) {
					amendID = amendID.substring(0, amendID.indexOf("("));
				}
				else if(amendID.contains(":")) {
					amendID = amendID.substring(0, amendID.indexOf(":"));
				}
				else if(amendID.contains(";")) {
					amendID = amendID.substring(0, amendID.indexOf(";"));
				}

				if(amendID.contains(" for")) {
					amendID = amendID.substring(0, amendID.indexOf(" for"));
				}
				if(amendID.contains(" adopted")) {
					amendID = amendID.substring(0, amendID.indexOf(" adopted"));
				}
				amendID = 	amendID.replace(Driver.currentSession+"-", "").trim();
				amendID = 	amendID.replace("2019-", "").trim();
				amendID = 	amendID.replace("2017-", "").trim();
				amendID = 	amendID.replace("committee amendment", "").trim();
				amendID = 	amendID.replace("#", "");
				amendID = 	amendID.replace("2020-2019-", "2019-");
				if(amendID.contains("[")) {
					amendID = amendID.substring(0, amendID.indexOf("[")).trim();				
				}

				if(amendID.contains(";")) {
					amendID = amendID.substring(0, amendID.indexOf(";")).trim();				
				}

				System.out.println("\t"+amendID);
				getAmendmentDoc(amendID);
				System.out.println("\t\tnot found:"+docs);
				String fix = "http://www.gencourt.state.nh.us/legislation/amendments/"+Driver.currentSession+"-"+amendID.toLowerCase()+".html";
				//enrolled bill amendments use a BA suffix
				if(amendID.toUpperCase().endsWith("E") && desc.toLowerCase().contains("Enrolled Bill Amendment".toLowerCase())) {
					amendID+="BA";
				}
				
				fix = "http://www.gencourt.state.nh.us/bill_status/billtext.aspx?sy="+Driver.currentSession+"&txtFormat=amend&id="+Driver.currentSession+"-"+amendID.toUpperCase();
				fix = fix.replace("#", "");
				fix = fix.replace("2020-2019-", "2019-");
				// Carried-over bills get a fixed year substitution in the URL; isCarryover defines
				// which bills count.
				if(isCarriedOver()) {
					fix = fix.replace("2020", "2019");
				}

				System.out.println("\t\tfixed amendment url:"+fix);	
				try {
					String text = NHOntologyClientInterface.getTextOfFile(NHOntologyClientInterface.downloadFile(fix, amendID+".html", false));
					if(text.length() == 0) {
						MessageSender.sendEmail("alerts@mail.example", "BAD AMENDMENT LINK", this.getBillNum()+"\n"+amendID+"\n"+fix, null, false);		
					}					
					return fix;
				}
				catch(Exception e) {
					return "couldn't process amendment file:"+fix;
				}
			}
		}
		return null;
	}

	private BillDocument getAmendmentDoc(String amendID) {
		// First document whose name contains the id, case-sensitive, or null.
		for(BillDocument doc : docs) {
			if(doc.getName().contains(amendID)) {
				return doc;
			}
		}
		return null;
	}

	/**
	 * Collects one body's committee reports, newest first. Majority and minority reports are
	 * joined with "; ". Plain reports are appended, also after "; ", as their text after the first ':'.
	 */
	public String getCommitteeReport(String body) {

		String text = "";
		// Works on a reversed copy so the shared list keeps its order while reports are read
		// newest first.
		ArrayList<BillAction> tempActions = (ArrayList<BillAction>)this.getActions().clone();
		Collections.reverse(tempActions);

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -10);
		NHOntologyClientInterface.getJustDate(cal.getTime());
		for(BillAction action : tempActions) {
			System.out.println("check body:\t"+action.getBody()+"\t"+body);
			if(action.getBody().equals(body)) {
				if(Driver.testMode) {
					System.out.println("check action:"+action.getDescription());
				}
				if(action.getDescription().toLowerCase().contains("committee report:")) {
					String desc = action.getDescription();

					if(desc.contains("Majority") || desc.contains("Minority")) {
						text += desc+"; ";
					}
					else {
						// A plain report after earlier text gets a '; ' separator first; its text
						// after the first ':' is appended, and the accumulated text is then cut at
						// its last '; SC' or '; HC' marker.
						if(text.length() > 0 && !text.endsWith("; ")) {
							text += "; ";
						}
						text += desc.substring(desc.indexOf(":")+1).trim();
						if(text.contains("; SC")) {
							text = text.substring(0,text.lastIndexOf("; SC"));
						}
						if(text.contains("; HC")) {
							text = text.substring(0,text.lastIndexOf("; HC"));
						}
						continue;
					}
				}
			}
		}

		// Final cleanup drops journal markers and a trailing separator from the combined text.
		if(text.contains("; SC")) {
			text = text.substring(0,text.lastIndexOf("; SC"));
		}
		if(text.contains("; HC")) {
			text = text.substring(0,text.lastIndexOf("; HC"));
		}
		if(text.endsWith("; ")) {
			text = text.substring(0,text.lastIndexOf(";"));
		}

		return text;
	}

	/**
	 * Preference order: a 'Latest' document, then an 'Introduced' one, then the first document,
	 * else empty; getLatestPDFTextURL builds on this result.
	 */
	public String getLatestTextDocURL() {
		if(Driver.testMode) {
			for(BillDocument doc : this.docs) {
				System.out.println("doc:"+doc);
			}	
		}

		for(BillDocument doc : this.docs) {
			if(doc.getName().contains("Latest")) {
				return doc.getUrl();
			}
		}

		for(BillDocument doc : this.docs) {
			if(doc.getName().contains("Introduced")) {
				return doc.getUrl();
			}
		}		
		if(this.docs.size() >  0) {
			return this.docs.get(0).getUrl();
		}
		else {

			return "";
		}

	}

	public BillDocument getLatestTextDoc() {
		// Preference order: 'Latest', then any name containing 'Text', else null.
		for(BillDocument doc : this.docs) {
			if(doc.getName().contains("Latest")) {
				return doc;
			}
		}

		for(BillDocument doc : this.docs) {
			if(doc.getName().contains("Text")) {
				return doc;
			}
		}	
		return null;
	}

	public String getLatestTextDocPDFURL() {
		// For a 'Latest' document the URL's id value is reused to build a PDF link for this
		// session, with the same 'id=' and '&' requirement as getLatestPDFTextURL; otherwise the
		// URL of a document named with 'Text -', else empty.
		for(BillDocument doc : this.docs) {
			if(doc.getName().contains("Latest")) {
				String url = doc.getUrl();
				System.out.println("latest url:"+url);
				String id = url.substring(url.indexOf("id=")+3);
				id = id.substring(0,id.indexOf("&"));
				url = "http://www.gencourt.state.nh.us/bill_status/billText.aspx?sy="+this.getSession()+"&id="+id+"&txtFormat=pdf&v=current";

				return url;	
			}
		}

		for(BillDocument doc : this.docs) {
			if(doc.getName().contains("Text -")) {
				return doc.getUrl();
			}
		}	
		return "";
	}

	public boolean isCrossedOver() {
		// True when the current status comes from a body other than getBody; needs at least one
		// action.
		if(this.getCurrentStatus().getBody().equals(this.getBody())) {
			return false;
		}
		return true;
	}
	/**
	 * date of the last action in the originating body before the first action in the other body
	 * @return
	 */
	public Date getCrossOverDate() {
		// Relies on sorted actions. Returns null when the first action is already from the other
		// body or when every action stays in the originating body.
		Date prevDate = null;
		for(BillAction action : this.actions) {
			if(action.getBody().equals(this.getBody())) {
				prevDate = action.getCalendarDate();
			}
			else {
				return prevDate;
			}
		}
		return null;
	}

	public boolean isSortyByLSR() {
		return sortyByLSR;
	}

	public void setSortyByLSR(boolean sortyByLSR) {
		this.sortyByLSR = sortyByLSR;
	}

	public String getBillNumWithFN() {
		// Example: 'HB 5' with a fiscal note gives 'HB 5-FN'.
		if(this.hasFiscalNote) {
			return this.getBillNum()+"-FN";
		}
		else {
			return this.getBillNum();
		}
	}

	public boolean isITLorLaidOnTable() {
		// True when either body's status code is 06 or 09; isLaidOnTable checks only 06.
		String houseCode = this.getHouseStatusCode();
		String senateCode = this.getSenateStatusCode();
		if(houseCode.equals("06") || senateCode.equals("06") ||
				houseCode.equals("09") || senateCode.equals("09")) {
			return true;
		}
		return false;
	}

	public boolean isKilled() {
		// Checks run in order: no actions means not killed; an SPCG override marks three named
		// bills killed after one session; a non-empty chapter means not killed; status code 09
		// means killed; otherwise any action matching a kill phrase decides.
		if(this.actions == null || this.actions.size() == 0) {
			return false;
		}

		//special case for 2017
		if(Driver.groupName.equals("SPCG") && Driver.currentSession.equals("2017") && Driver.afterSession) {
			if(this.getBillNum().equals("HB 1") || this.getBillNum().equals("HB 2") || this.getBillNum().equals("HB 353")) {
				return true;
			}			
		}

		if(this.getChapter().length() > 0) {
			return false;
		}

		if(this.getStatusCode().equals("09")) {
			return true;
		}

		// 'Not Filed' is tested before the 'Report:' skip, so 'Conference Committee Report: Not
		// Filed' counts while other report actions never do. An ITL or Inexpedient action counts
		// only with MA, RC or DV in its text and not MF.
		for(BillAction action : this.actions) {
			String desc = action.getDescription();
			if(desc.contains("Not Filed")) {
				return true;
			}
			else if(desc.contains("Report:")) {

			}
			else if(desc.contains("BILL KILLED")) {
				return true;
			}
			else if(desc.contains("Refuses to Accede")) {
				return true;
			}
			else if(desc.contains("Not Signed Off")) {
				return true;
			}
			else if(desc.contains("Failed") && desc.contains("Conference Committee Report")) {
				return true;
			}
			else if(desc.contains("ITL") || desc.contains("Inexpedient")) {
				if(desc.contains("MF")) {

				}
				else if(desc.contains("MA") || desc.contains("RC") || desc.contains("DV") ) {
					return true;
				}
			}
		}

		return false;
	}

	public String getSummarySenateStatus() {
		// Builds a short status text from the Senate actions, empty unless there are at least two.
		// The last Senate action's text, cut before ' HC', picks a branch; branches are tried in
		// order and the first that applies returns. getSummaryStatus and getSummaryHouseStatus
		// follow the same cascade over all actions and over House actions.
		String text = "";

		if(Driver.testMode) {
			System.out.println("get sen sum status for:"+this.getBillNum());
		}
		ArrayList<BillAction> sActions = new ArrayList<BillAction>();
		for(BillAction action : this.actions) {
			if(action.getBody().equals("Senate")) {
				sActions.add(action);
			}
		}

		if(sActions.size() == 0) {
			return "";
		}
		if(sActions.size() == 1) {
			return "";
		}

		BillAction lastAction = sActions.get(sActions.size()-1);
		BillAction penAction = sActions.get(sActions.size()-2);

		if(Driver.testMode) {
			System.out.println("pen:"+penAction.getDescWithDate());
			System.out.println("last:"+lastAction.getDescWithDate()+"\t"+lastAction.hasHearingInfo());
		}

		String status = lastAction.getDescription();
		if(status.contains(" HC")) {
			status = status.substring(0,status.indexOf(" HC")).trim();
		}
		if(status.contains("Conference Committee Report; Not Signed Off")) {
			return NHOntologyClientInterface.getDateText(lastAction.getLegislativeDate())+" Killed in committee of conference (report not signed)";
		}
		else if(status.contains("Conference Committee Report: Not Filed")) {
			return NHOntologyClientInterface.getDateText(lastAction.getLegislativeDate())+" Killed in committee of conference (report not filed)";
		}
		// When the last action has hearing info, walks back collecting hearing actions dated after
		// now and same-day actions that start with Refer or contain MA, stopping at the first
		// other action; a non-empty collection is returned oldest first.
		if(lastAction.hasHearingInfo()) {
			if(Driver.testMode) {
				System.out.println("last action hearing");
			}
			String fixed = "";
			for(int index = sActions.size()-1; index >= 0; index--) {
				if(sActions.get(index).hasHearingInfo() && NHOntologyClientInterface.getDateFromBillAction(sActions.get(index)).after(new Date())) {
					fixed = sActions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else if(lastAction.getLegislativeDate().toString().equals(sActions.get(index).getLegislativeDate().toString()) && (sActions.get(index).getDescription().startsWith("Refer") || sActions.get(index).getDescription().contains("MA"))) {
					fixed = sActions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else {
					break;
				}
			}
			if(fixed.startsWith("\n")) {
				fixed = fixed.substring(1);
			}
			if(fixed.endsWith("\n")) {
				fixed = fixed.substring(0,fixed.lastIndexOf("\n"));
			}
			if(fixed.length() > 0) {
				return fixed;
			}
		}
		// Postpone: the run of trailing Postpone actions plus the action just before it, oldest
		// first.
		if(status.contains("Postpone")) {
			//postpone isn't informative enough
			String fixed = "";
			for(int index = sActions.size()-1; index >= 0; index--) {
				if(sActions.get(index).getDescription().contains("Postpone")) {
					fixed = sActions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else {
					fixed = sActions.get(index).getSimpleDescription()+"\n"+fixed;
					break;
				}
			}
			if(fixed.endsWith("\n")) {
				fixed = fixed.substring(0,fixed.lastIndexOf("\n"));
			}
			return fixed;
		}
		// Remainder Effective: full descriptions back to and including the nearest 'Signed by'
		// action, or all Senate actions if there is none.
		if(status.contains("Remainder Effective")) {
			System.out.println("spec order eff condition");
			text = "";
			for(int index = sActions.size()-1; index >= 0; index--) {
				text = sActions.get(index).getDescription()+"\n"+text;
				if(sActions.get(index).getDescription().contains("Signed by")) {
					break;
				}
			}
			if(text.endsWith("\n")) {
				text = text.substring(0,text.lastIndexOf("\n"));
			}
			return text;
		}


		// Waived: the trailing actions starting with 'Ref' plus the one before them.
		if(status.contains("Waived")) {
			//waived is un-informative
			String fixed = "";
			for(int index = sActions.size()-1; index >= 0; index--) {
				if(sActions.get(index).getDescription().startsWith("Ref")) {
					fixed = sActions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else {
					fixed = sActions.get(index).getSimpleDescription()+"\n"+fixed;
					break;
				}
			}
			if(fixed.endsWith("\n")) {
				fixed = fixed.substring(0,fixed.lastIndexOf("\n"));
			}
			return fixed;
		}

		// Special Order: the nearest 'Report:' action paired with the last action; without a
		// report, the later rules decide.
		if(status.contains("Special Order")) {
			System.out.println("spec order condition");
			BillAction reportAction = null;
			for(int index = sActions.size()-1; index >= 0; index--) {
				if(sActions.get(index).getDescription().contains("Report:")) {
					reportAction = sActions.get(index);
					break;
				}
			}
			if(reportAction!=null) {
				text = reportAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();				
				return text;
			}		
		}
		// A third reading right after a Laid on Table action shows both, as does a reconsideration
		// right after an MA action below.
		if(status.contains("OT3rdg")) {
			if(penAction.getDescription().contains("Laid on Table")) {
				text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
				return text;
			}
		}
		if(status.startsWith("Reconsider")) {
			//reconsideration of a vote - need to show on summary
			if(penAction.getDescription().contains("MA")) {
				text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
				return text;
			}
		}

		if(status.contains("OT3rdg")||status.contains("MA")) {
			text = lastAction.getSimpleDescription();
			return text;
		}

		if(status.contains("Majority")) {
			text = status.replace("Majority", "").trim();
			text += "; minority recommends ";	
			if(Driver.testMode) {
				System.out.println("last status is majority");	
			}

			String minority = sActions.get(sActions.size()-1).getSimpleDescription();
			minority = minority.substring(minority.indexOf(":")+1).trim();
			text += minority;
			return text;
		}
		else if(status.contains("Minority")) {
			status = sActions.get(sActions.size()-2).getSimpleDescription();
			text = status.replace("Majority", "").trim();
			text += "; minority recommends ";		
			if(Driver.testMode) {
				System.out.println("last status is minority");	
			}
			String minority = sActions.get(sActions.size()-1).getSimpleDescription();
			minority = minority.substring(minority.indexOf(":")+1).trim();
			text += minority;
			return text;
		}

		// Fallbacks: an introduction in the other body shows the action before it; a special order
		// after a report shows both; after a committee report only the last; two actions on the
		// same calendar day, or two hearing actions less than two days apart, show both; otherwise
		// the last alone.
		if(lastAction.getDescription().contains("Intro") && !lastAction.getBody().equals(penAction.getBody())) {
			text = penAction.getSimpleDescription();
			return text;
		}
		else if(lastAction.getDescription().contains("Special Order") && penAction.getDescription().contains("Report:")) {
			text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
			return text;
		}
		else if(penAction.getDescription().contains("Committee Report:")) {
			return lastAction.getSimpleDescription();
		}
		else if(penAction.getCalendarDate().toString().equals(lastAction.getCalendarDate().toString())) {
			text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
		}
		else if(penAction.hasHearingInfo() && lastAction.hasHearingInfo()) {
			//show both hearing actions if they are less than 2 days apart
			long difference = lastAction.getLegislativeDate().getTime() -penAction.getLegislativeDate().getTime();
			// 1000*60*60*24*2 is 172,800,000 milliseconds, two days, which fits in an int before
			// widening.
			long cutoff = 1000*60*60*24*2;

			if(Driver.testMode) {
				System.out.println("diff:"+difference+"|"+cutoff);
			}
			if(difference < cutoff) {
				text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
			}
			else {
				text = lastAction.getSimpleDescription();	
			}
		}
		else {
			text = lastAction.getSimpleDescription();
		}

		// 'Public Hearing' becomes 'Hearing', and hearing text loses everything from its last ';'.
		text = text.replace("Public Hearing", "Hearing");	
		if(text.contains("Hearing") && text.contains(";")){
			text = text.substring(0,text.lastIndexOf(";"));
		}
		return text;
	}

	public boolean isNHFPIKeywordBill() {
		// Like isKeywordBill but without its empty-keyword guard.
		String text = (this.getTitle()+"\n"+this.getSynopsis()).toLowerCase();
		for(String keyword : NHOntologyClientInterface.keywords) {
			if(text.contains(keyword.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<String> containsWhatKeywords(ArrayList<String> clientKeywords) {
		// Returns each given keyword, trimmed and lower-cased, that occurs in the raw title and
		// synopsis joined by '|', sorted; repeated input keywords give repeated output.
		ArrayList<String> list = new ArrayList<String>();
		String text = this.title+"|"+this.synopsis;
		text = text.toLowerCase();
		for(String keyword : clientKeywords) {
			keyword = keyword.trim();
			keyword = keyword.toLowerCase();
			if(text.contains(keyword)) {
				list.add(keyword);
			}
		}
		Collections.sort(list);
		return list;
	}

	public String getHouseCommitteeReport() {

		// Scans House committee reports newest first. Majority and minority reports met first
		// accumulate, joined by '; '; the first plain report replaces that text with its part
		// after the first ':', journal markers cut, and returns at once. For DES, text from the
		// first '(' is dropped. Unlike getCommitteeReport the scan stops at a plain report.
		String text = "";
		ArrayList<BillAction> tempActions = (ArrayList<BillAction>)this.getActions().clone();
		Collections.reverse(tempActions);

		for(BillAction action : tempActions) {
			if(action.getBody().equals("House")) {
				if(action.getDescription().toLowerCase().contains("committee report:")) {
					String desc = action.getDescription();

					if(desc.contains("Majority") || desc.contains("Minority")) {
						if(Driver.groupName.equals("DES") && desc.contains("(")) {
							desc = desc.substring(0, desc.indexOf("(")).trim();
						}
						text += desc+"; ";
					}
					else {
						text = desc.substring(desc.indexOf(":")+1).trim();
						if(text.contains("; SC")) {
							text = text.substring(0,text.lastIndexOf("; SC"));
						}
						if(text.contains("; HC")) {
							text = text.substring(0,text.lastIndexOf("; HC"));
						}
						if(Driver.groupName.equals("DES") &&  text.contains("(")) {
							text = text.substring(0, text.indexOf("(")).trim();
						}
						return text;
					}
				}
			}
		}

		if(text.contains("; SC")) {
			text = text.substring(0,text.lastIndexOf("; SC"));
		}
		if(text.contains("; HC")) {
			text = text.substring(0,text.lastIndexOf("; HC"));
		}
		if(text.endsWith("; ")) {
			text = text.substring(0,text.lastIndexOf(";"));
		}

		return text;
	}

	public String getSenateCommitteeReport() {

		// Same as getHouseCommitteeReport for Senate actions, without the DES rule.
		String text = "";
		ArrayList<BillAction> tempActions = (ArrayList<BillAction>)this.getActions().clone();
		Collections.reverse(tempActions);

		for(BillAction action : tempActions) {
			if(action.getBody().equals("Senate")) {
				if(action.getDescription().toLowerCase().contains("committee report:")) {
					String desc = action.getDescription();
					if(desc.contains("Majority") || desc.contains("Minority")) {
						text += desc+"; ";
					}
					else {
						text = desc.substring(desc.indexOf(":")+1).trim();
						if(text.contains("; SC")) {
							text = text.substring(0,text.lastIndexOf("; SC"));
						}
						if(text.contains("; HC")) {
							text = text.substring(0,text.lastIndexOf("; HC"));
						}
						return text;
					}
				}
			}
		}

		if(text.contains("; SC")) {
			text = text.substring(0,text.lastIndexOf("; SC"));
		}
		if(text.contains("; HC")) {
			text = text.substring(0,text.lastIndexOf("; HC"));
		}
		if(text.endsWith("; ")) {
			text = text.substring(0,text.lastIndexOf(";"));
		}

		return text;
	}

	public boolean isSigned() {
		// Looks only at the current status text: 'Signed', ' Effective ' with its spaces,
		// 'Enrolled' for groups other than the three listed, or 'Law Without Signature'.
		if(actions == null || actions.size() == 0) {
			return false;
		}
		String desc = this.getCurrentStatus().getDescription();

		if(desc.contains("Signed")) {
			return true;
		}
		else if(desc.contains(" Effective ")) {
			return true;
		}
		else if(!Driver.groupName.equals("DM") && !Driver.groupName.equals("DOS") && !Driver.groupName.equals("BernShur") && desc.contains("Enrolled")) {
			//these groups don't count an enrolled bill as signed
			return true;
		}
		else if(desc.contains("Law Without Signature")) {
			return true;
		}
		return false;
	}

	public boolean isEnrolled() {
		// Only the current status text is tested, so an earlier enrollment followed by other
		// actions does not count.
		if(actions == null || actions.size() == 0) {
			return false;
		}
		String desc = this.getCurrentStatus().getDescription();
		if(desc.contains("Enrolled")) {
			return true;
		}
		return false;
	}

	public boolean isVeto() {
		// Only the current status text is tested, for 'Vetoed' or 'Veto Sustained'.
		if(actions == null || actions.size() == 0) {
			return false;
		}

		String desc = this.getCurrentStatus().getDescription();
		if(desc.contains("Vetoed") || desc.contains("Veto Sustained")) {
			return true;
		}
		return false;
	}

	public boolean hasExecutiveSession() {
		// True if any action mentions 'Executive Session' or 'Exec Session', case-sensitive.
		for(BillAction action : this.actions) {
			if(action.getDescription().contains("Executive Session")) {
				return true;
			}
			else if(action.getDescription().contains("Exec Session")) {
				return true;
			}
		}
		return false;
	}

	public Date getLatestTextDateTime() {
		return latestTextDateTime;
	}

	public void setLatestTextDateTime(Date latestTextDateTime) {
	}

	public String getSummaryStatus() {
		// Whole-list version of the summary cascade. No actions give empty; one action gives its
		// simple description, except for SPCG, which gets empty. The branch text comes from
		// getCurrentStatus, so for a trailing Majority/Minority pair the Majority action's text
		// steers the branches while lastAction stays the literal last action.
		String text = "";

		if(this.actions.size() == 0) {
			return "";
		}
		if(this.actions.size() == 1 && Driver.groupName.equals("SPCG")) {
			return "";
		}
		if(this.actions.size() == 1) {
			return this.actions.get(0).getSimpleDescription();
		}

		BillAction lastAction = this.actions.get(this.actions.size()-1);
		BillAction penAction = this.actions.get(this.actions.size()-2);

		if(Driver.testMode) {
			System.out.println("pen:"+penAction.getDescWithDate());
			System.out.println("last:"+lastAction.getDescWithDate()+"\t"+lastAction.hasHearingInfo());
		}

		String status = this.getCurrentStatus().getDescription();
		if(status.contains(" HC")) {
			status = status.substring(0,status.indexOf(" HC")).trim();
		}
		if(status.contains("Conference Committee Report; Not Signed Off")) {
			return NHOntologyClientInterface.getDateText(lastAction.getLegislativeDate())+" Killed in committee of conference (report not signed)";
		}
		else if(status.contains("Conference Committee Report: Not Filed")) {
			return NHOntologyClientInterface.getDateText(lastAction.getLegislativeDate())+" Killed in committee of conference (report not filed)";
		}
		if(lastAction.hasHearingInfo()) {
			if(Driver.testMode) {
				System.out.println("last action hearing");
			}
			String fixed = "";
			for(int index = this.actions.size()-1; index >= 0; index--) {
				if(this.actions.get(index).hasHearingInfo() && NHOntologyClientInterface.getDateFromBillAction(this.actions.get(index)).after(new Date())) {
					fixed = this.actions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else if(lastAction.getLegislativeDate().toString().equals(this.actions.get(index).getLegislativeDate().toString()) && (this.actions.get(index).getDescription().startsWith("Refer") || this.actions.get(index).getDescription().contains("MA"))) {
					fixed = this.actions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else {
					break;
				}
			}
			if(fixed.startsWith("\n")) {
				fixed = fixed.substring(1);
			}
			if(fixed.endsWith("\n")) {
				fixed = fixed.substring(0,fixed.lastIndexOf("\n"));
			}
			if(fixed.length() > 0) {
				return fixed;
			}
		}
		if(status.contains("Postpone")) {
			//postpone isn't informative enough
			String fixed = "";
			for(int index = this.actions.size()-1; index >= 0; index--) {
				if(this.actions.get(index).getDescription().contains("Postpone")) {
					fixed = this.actions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else {
					fixed = this.actions.get(index).getSimpleDescription()+"\n"+fixed;
					break;
				}
			}
			if(fixed.endsWith("\n")) {
				fixed = fixed.substring(0,fixed.lastIndexOf("\n"));
			}
			return fixed;
		}
		if(status.contains("Remainder Effective")) {
			System.out.println("spec order eff condition");
			text = "";
			for(int index = this.actions.size()-1; index >= 0; index--) {
				text = this.actions.get(index).getDescription()+"\n"+text;
				if(this.actions.get(index).getDescription().contains("Signed by")) {
					break;
				}
			}
			if(text.endsWith("\n")) {
				text = text.substring(0,text.lastIndexOf("\n"));
			}
			return text;
		}


		if(status.contains("Waived")) {
			//waived is un-informative
			String fixed = "";
			for(int index = this.actions.size()-1; index >= 0; index--) {
				if(this.actions.get(index).getDescription().startsWith("Ref")) {
					fixed = this.actions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else {
					fixed = this.actions.get(index).getSimpleDescription()+"\n"+fixed;
					break;
				}
			}
			if(fixed.endsWith("\n")) {
				fixed = fixed.substring(0,fixed.lastIndexOf("\n"));
			}
			return fixed;
		}

		if(status.contains("Special Order")) {
			System.out.println("spec order condition");
			BillAction reportAction = null;
			// A special order right after a majority or minority report, since 'ority' matches
			// both, shows the last three actions, which needs at least three.
			if(penAction.getDescription().contains("ority")) {
				text = this.actions.get(this.actions.size()-3).getSimpleDescription()+"\n"+this.actions.get(this.actions.size()-2).getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
				return text;
			}
			for(int index = this.actions.size()-1; index >= 0; index--) {
				if(this.actions.get(index).getDescription().contains("Report:")) {
					reportAction = this.actions.get(index);
					break;
				}
			}
			if(reportAction!=null) {
				text = reportAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();				
				return text;
			}		
		}
		if(status.contains("OT3rdg")) {
			if(penAction.getDescription().contains("Laid on Table")) {
				text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
				return text;
			}
		}
		if(status.startsWith("Reconsider")) {
			//reconsideration of a vote - need to show on summary
			if(penAction.getDescription().contains("MA")) {
				text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
				return text;
			}
		}

		if(status.contains("OT3rdg")||status.contains("MA")) {
			text = this.getCurrentStatus().getSimpleDescription();
			return text;
		}

		if(status.contains("Majority")) {
			text = status.replace("Majority", "").trim();
			text += "; minority recommends ";		
			if(Driver.testMode) {
				System.out.println("last status is majority");	
			}

			String minority = actions.get(actions.size()-1).getSimpleDescription();
			minority = minority.substring(minority.indexOf(":")+1).trim();
			text += minority;
			return text;
		}
		else if(status.contains("Minority")) {
			status = actions.get(actions.size()-2).getSimpleDescription();
			text = status.replace("Majority", "").trim();
			text += "; minority recommends ";		
			if(Driver.testMode) {
				System.out.println("last status is minority");	
			}
			String minority = actions.get(actions.size()-1).getSimpleDescription();
			minority = minority.substring(minority.indexOf(":")+1).trim();
			text += minority;
			return text;
		}

		if(lastAction.getDescription().contains("Intro") && !lastAction.getBody().equals(penAction.getBody())) {
			text = penAction.getSimpleDescription();
			return text;
		}
		else if(lastAction.getDescription().contains("Special Order") && penAction.getDescription().contains("Report:")) {
			text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
			return text;
		}
		else if(penAction.getDescription().contains("Committee Report:")) {
			return lastAction.getSimpleDescription();
		}
		else if(penAction.getCalendarDate().toString().equals(lastAction.getCalendarDate().toString())) {
			text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
		}
		else if(penAction.hasHearingInfo() && lastAction.hasHearingInfo()) {
			//show both hearing actions if they are less than 2 days apart
			long difference = lastAction.getLegislativeDate().getTime() -penAction.getLegislativeDate().getTime();
			long cutoff = 1000*60*60*24*2;

			if(Driver.testMode) {
				System.out.println("diff:"+difference+"|"+cutoff);
			}
			if(difference < cutoff) {
				text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
			}
			else {
				text = lastAction.getSimpleDescription();	
			}
		}
		else {
			text = lastAction.getSimpleDescription();
		}

		text = text.replace("Public Hearing", "Hearing");	
		if(text.contains("Hearing") && text.contains(";")){
			text = text.substring(0,text.lastIndexOf(";"));
		}
		return text;
	}

	public String getSummaryHouseStatus() {
		// House-only copy of getSummarySenateStatus, empty with fewer than two House actions.
		String text = "";
		ArrayList<BillAction> hActions = new ArrayList<BillAction>();
		for(BillAction action : this.actions) {
			if(action.getBody().equals("House")) {
				hActions.add(action);
			}
		}

		if(hActions.size() == 0) {
			return "";
		}
		if(hActions.size() == 1) {
			return "";
		}

		BillAction lastAction = hActions.get(hActions.size()-1);
		BillAction penAction = hActions.get(hActions.size()-2);

		if(Driver.testMode) {
			System.out.println("pen:"+penAction.getDescWithDate());
			System.out.println("last:"+lastAction.getDescWithDate()+"\t"+lastAction.hasHearingInfo());
		}

		String status = lastAction.getDescription();
		if(status.contains(" HC")) {
			status = status.substring(0,status.indexOf(" HC")).trim();
		}
		if(status.contains("Conference Committee Report; Not Signed Off")) {
			return NHOntologyClientInterface.getDateText(lastAction.getLegislativeDate())+" Killed in committee of conference (report not signed)";
		}
		else if(status.contains("Conference Committee Report: Not Filed")) {
			return NHOntologyClientInterface.getDateText(lastAction.getLegislativeDate())+" Killed in committee of conference (report not filed)";
		}
		if(lastAction.hasHearingInfo()) {
			if(Driver.testMode) {
				System.out.println("last action hearing");
			}
			String fixed = "";
			for(int index = hActions.size()-1; index >= 0; index--) {
				if(hActions.get(index).hasHearingInfo() && NHOntologyClientInterface.getDateFromBillAction(hActions.get(index)).after(new Date())) {
					fixed = hActions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else if(lastAction.getLegislativeDate().toString().equals(hActions.get(index).getLegislativeDate().toString()) && (hActions.get(index).getDescription().startsWith("Refer") || hActions.get(index).getDescription().contains("MA"))) {
					fixed = hActions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else {
					break;
				}
			}
			if(fixed.startsWith("\n")) {
				fixed = fixed.substring(1);
			}
			if(fixed.endsWith("\n")) {
				fixed = fixed.substring(0,fixed.lastIndexOf("\n"));
			}
			if(fixed.length() > 0) {
				return fixed;
			}
		}
		if(status.contains("Postpone")) {
			//postpone isn't informative enough
			String fixed = "";
			for(int index = hActions.size()-1; index >= 0; index--) {
				if(hActions.get(index).getDescription().contains("Postpone")) {
					fixed = hActions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else {
					fixed = hActions.get(index).getSimpleDescription()+"\n"+fixed;
					break;
				}
			}
			if(fixed.endsWith("\n")) {
				fixed = fixed.substring(0,fixed.lastIndexOf("\n"));
			}
			return fixed;
		}
		if(status.contains("Remainder Effective")) {
			System.out.println("spec order eff condition");
			text = "";
			for(int index = hActions.size()-1; index >= 0; index--) {
				text = hActions.get(index).getDescription()+"\n"+text;
				if(hActions.get(index).getDescription().contains("Signed by")) {
					break;
				}
			}
			if(text.endsWith("\n")) {
				text = text.substring(0,text.lastIndexOf("\n"));
			}
			return text;
		}


		if(status.contains("Waived")) {
			//waived is un-informative
			String fixed = "";
			for(int index = hActions.size()-1; index >= 0; index--) {
				if(hActions.get(index).getDescription().startsWith("Ref")) {
					fixed = hActions.get(index).getSimpleDescription()+"\n"+fixed;
				}
				else {
					fixed = hActions.get(index).getSimpleDescription()+"\n"+fixed;
					break;
				}
			}
			if(fixed.endsWith("\n")) {
				fixed = fixed.substring(0,fixed.lastIndexOf("\n"));
			}
			return fixed;
		}

		if(status.contains("Special Order")) {
			System.out.println("spec order condition");
			BillAction reportAction = null;
			for(int index = hActions.size()-1; index >= 0; index--) {
				if(hActions.get(index).getDescription().contains("Report:")) {
					reportAction = hActions.get(index);
					break;
				}
			}
			if(reportAction!=null) {
				text = reportAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();				
				return text;
			}		
		}
		if(status.contains("OT3rdg")) {
			if(penAction.getDescription().contains("Laid on Table")) {
				text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
				return text;
			}
		}
		if(status.startsWith("Reconsider")) {
			//reconsideration of a vote - need to show on summary
			if(penAction.getDescription().contains("MA")) {
				text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
				return text;
			}
		}

		if(status.contains("OT3rdg")||status.contains("MA")) {
			text = lastAction.getSimpleDescription();
			return text;
		}

		if(status.contains("Majority")) {
			text = status.replace("Majority", "").trim();
			text += "; minority recommends ";		
			if(Driver.testMode) {
				System.out.println("last status is majority");	
			}

			String minority = hActions.get(hActions.size()-1).getSimpleDescription();
			minority = minority.substring(minority.indexOf(":")+1).trim();
			text += minority;
			return text;
		}
		else if(status.contains("Minority")) {
			status = hActions.get(hActions.size()-2).getSimpleDescription();
			text = status.replace("Majority", "").trim();
			text += "; minority recommends ";		
			if(Driver.testMode) {
				System.out.println("last status is minority");	
			}
			String minority = hActions.get(hActions.size()-1).getSimpleDescription();
			minority = minority.substring(minority.indexOf(":")+1).trim();
			text += minority;
			return text;
		}

		if(lastAction.getDescription().contains("Intro") && !lastAction.getBody().equals(penAction.getBody())) {
			text = penAction.getSimpleDescription();
			return text;
		}
		else if(lastAction.getDescription().contains("Special Order") && penAction.getDescription().contains("Report:")) {
			text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
			return text;
		}
		else if(penAction.getDescription().contains("Committee Report:")) {
			return lastAction.getSimpleDescription();
		}
		else if(penAction.getCalendarDate().toString().equals(lastAction.getCalendarDate().toString())) {
			text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
		}
		else if(penAction.hasHearingInfo() && lastAction.hasHearingInfo()) {
			//show both hearing actions if they are less than 2 days apart
			long difference = lastAction.getLegislativeDate().getTime() -penAction.getLegislativeDate().getTime();
			long cutoff = 1000*60*60*24*2;

			if(Driver.testMode) {
				System.out.println("diff:"+difference+"|"+cutoff);
			}
			if(difference < cutoff) {
				text = penAction.getSimpleDescription()+"\n"+lastAction.getSimpleDescription();
			}
			else {
				text = lastAction.getSimpleDescription();	
			}
		}
		else {
			text = lastAction.getSimpleDescription();
		}

		text = text.replace("Public Hearing", "Hearing");	
		if(text.contains("Hearing") && text.contains(";")){
			text = text.substring(0,text.lastIndexOf(";"));
		}
		return text;
	}

	public boolean isCarriedOver() {
		// Alias for isCarryover, used by the amendment URL builders.
		return this.isCarryover();
	}

	public boolean shouldInclude() {
		//include bills with a committee report and no past floor date in the current body
		if(this.getCurrentStatus() == null) {
			return false;
		}

		// A missing floor date counts as future, so a bill with a committee report in its current
		// body and no floor date is included; bodies other than House and Senate are excluded.
		String body = this.getCurrentStatus().getBody();

		if(body.equals("House")) {

			boolean hasCommReport = (this.getHouseCommitteeReport().length() > 0);
			boolean hasFutureFloorDate = true;
			if(this.getHouseFloorDate() != null) {
				hasFutureFloorDate = this.getHouseFloorDate().after(new Date());
			}

			if(!hasCommReport) {
				return false;
			}

			if(!hasFutureFloorDate) {
				return false;
			}
			return true;
		}
		else if(body.equals("Senate")) {
			boolean hasCommReport = (this.getSenateCommitteeReport().length() > 0);
			boolean hasFutureFloorDate = true;
			if(this.getSenateFloorDate() != null) {
				hasFutureFloorDate = this.getSenateFloorDate().after(new Date());
			}

			if(!hasCommReport) {
				return false;
			}

			if(!hasFutureFloorDate) {
				return false;
			}
			return true;
		}

		return false;
	}

	public boolean hasFutureFloorDate() {
		// Same floor-date rule as shouldInclude without the committee-report check, so no floor
		// date means true.
		if(this.getCurrentStatus() == null) {
			return false;
		}

		String body = this.getCurrentStatus().getBody();

		if(body.equals("House")) {

			boolean hasFutureFloorDate = true;
			if(this.getHouseFloorDate() != null) {
				hasFutureFloorDate = this.getHouseFloorDate().after(new Date());
			}

			if(!hasFutureFloorDate) {
				return false;
			}
			return true;
		}
		else if(body.equals("Senate")) {
			boolean hasFutureFloorDate = true;
			if(this.getSenateFloorDate() != null) {
				hasFutureFloorDate = this.getSenateFloorDate().after(new Date());
			}

			if(!hasFutureFloorDate) {
				return false;
			}
			return true;
		}

		return false;
	}

	public ArrayList<BillHearing> getFloorHearings() {
		// One entry per stored floor date, House first; unlike getHearingDates this ignores the
		// group and the actions.
		ArrayList<BillHearing> list = new ArrayList<BillHearing>();

		if(this.houseFloorDate != null) {
			BillHearing bh = new BillHearing();
			bh.setBill(this);
			bh.setDescription("Floor Vote:  House");
			bh.setTime(this.houseFloorDate);
			bh.setChamber("House");
			bh.setLocation("House");
			list.add(bh);
		}

		if(this.senateFloorDate != null) {
			BillHearing bh = new BillHearing();
			bh.setBill(this);
			bh.setDescription("Floor Vote:  Senate");
			bh.setTime(this.senateFloorDate);
			bh.setChamber("Senate");
			bh.setLocation("Senate");
			list.add(bh);
		}
		return list;
	}

	public String getRecentAmendmentURL() {
		// Like getLatestAmendmentURL, but only looks at actions whose calendar date is not before
		// a cutoff of eight days ago passed through getJustDate, handles only the first two
		// wordings, and uses a different fixed session rewrite. Null when no recent amendment
		// action matches.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -8);
		Date cutoff = NHOntologyClientInterface.getJustDate(cal.getTime());
		ArrayList<BillAction> copy = (ArrayList<BillAction>)this.actions.clone();
		Collections.reverse(copy);
		for(BillAction action : copy) {
			if(action.getCalendarDate().before(cutoff)) {
				continue;
			}
			String desc = action.getDescription().toLowerCase();

			//cut off trailing journal references
			if(desc.contains(" sc ")) {
				desc = desc.substring(0,desc.indexOf(" sc "));
			}
			if(desc.contains(" hj ")) {
				desc = desc.substring(0,desc.indexOf(" hj "));		
			}
			if(desc.startsWith("amendment") && desc.contains("#")) {
				System.out.println("get amend from:"+action.toString()+"\t"+this.getBillNum());
				String amendID = "";
				if(desc.contains("FLAM")) {
					amendID = desc.substring(desc.indexOf("#")+1);
					if(amendID.contains("(")) {
						amendID = amendID.substring(0, amendID.indexOf("(")).trim();				
					}					
				}
				else if(desc.contains("with amendment")){
					amendID = desc.substring(desc.indexOf("with amendment")+"with amendment".length()).trim();
					if(amendID.contains(",")) {
						amendID = amendID.substring(0, amendID.indexOf(",")).trim();				
					}
					else if(amendID.contains("(")) {
						amendID = amendID.substring(0, amendID.indexOf("(")).trim();				
					}
					else {
						amendID = amendID.substring(0, amendID.indexOf(":")).trim();				
					}
				}
				else {
					amendID = desc.substring(desc.indexOf("#")+1);
				}

				if(amendID.contains(",")) {
					amendID = amendID.substring(0, amendID.indexOf(","));
				}
				else if(amendID.contains("(")) {
					amendID = amendID.substring(0, amendID.indexOf("("));
				}
				else if(amendID.contains(":")) {
					amendID = amendID.substring(0, amendID.indexOf(":"));
				}
				else if(amendID.contains(" for")) {
					amendID = amendID.substring(0, amendID.indexOf(" for"));
				}
				if(amendID.contains("adopted")) {
					amendID = amendID.substring(0, amendID.indexOf("adopted"));
				}
				if(amendID.contains("for")) {
					amendID = amendID.substring(0, amendID.indexOf("for"));
				}
				if(amendID.contains("[^]")) {
					amendID = amendID.substring(0, amendID.indexOf("[^]"));
				}
				amendID = 	amendID.replace(Driver.currentSession+"-", "").trim();
				amendID = 	amendID.replace("committee amendment", "").trim();
				amendID = 	amendID.replace("#", "");
				amendID = 	amendID.replace("2020-2019", "2020");

				if(amendID.contains("[")) {
					amendID = amendID.substring(0, amendID.indexOf("[")).trim();				
				}

				if(amendID.contains(";")) {
					amendID = amendID.substring(0, amendID.indexOf(";")).trim();				
				}
				System.out.println("\t"+amendID);	
				getAmendmentDoc(amendID);
				System.out.println("\t\tnot found:"+docs);
				String fix = "http://www.gencourt.state.nh.us/legislation/amendments/"+Driver.currentSession+"-"+amendID.toLowerCase()+".html";
				fix = "http://www.gencourt.state.nh.us/bill_status/billtext.aspx?sy="+Driver.currentSession+"&txtFormat=amend&id="+Driver.currentSession+"-"+amendID.toUpperCase();
				fix = fix.replace("#", "");
				fix = fix.replace("2020-2019", "2020");
			
				System.out.println("\t\tfixed amendment url:"+fix);	
				try {
					String text = NHOntologyClientInterface.getTextOfFile(NHOntologyClientInterface.downloadFile(fix, amendID+".html", false));
					if(text.length() == 0) {
						MessageSender.sendEmail("alerts@mail.example", "BAD AMENDMENT LINK", this.getBillNum()+"\n"+amendID+"\n"+fix, null, false);		
					}
					return fix;
				}
				catch(Exception e) {
					return "couldn't process amendment file:"+fix;
				}
			}
			else if(desc.contains("amendment #") && desc.contains("committee report")) {
				System.out.println("get amend from:"+action.toString()+"\t"+this.getBillNum());
				String amendID = desc.substring(desc.indexOf("#")+1);
				if(amendID.contains(",")) {
					amendID = amendID.substring(0, amendID.indexOf(","));
				}
				else if(amendID.contains("(")) {
					amendID = amendID.substring(0, amendID.indexOf("("));
				}
				else if(amendID.contains(":")) {
					amendID = amendID.substring(0, amendID.indexOf(":"));
				}
				if(amendID.contains(" for")) {
					amendID = amendID.substring(0, amendID.indexOf(" for"));
				}
				if(amendID.contains(" adopted")) {
					amendID = amendID.substring(0, amendID.indexOf(" adopted"));
				}
				amendID = 	amendID.replace(Driver.currentSession+"-", "").trim();
				amendID = 	amendID.replace("2017-", "").trim();
				amendID = 	amendID.replace("committee amendment", "").trim();
				amendID = 	amendID.replace("#", "");
				amendID = 	amendID.replace("2020-2019", "2020");

				if(amendID.contains("[")) {
					amendID = amendID.substring(0, amendID.indexOf("[")).trim();				
				}

				if(amendID.contains(";")) {
					amendID = amendID.substring(0, amendID.indexOf(";")).trim();				
				}
				System.out.println("\t"+amendID);
				getAmendmentDoc(amendID);
				System.out.println("\t\tnot found:"+docs);
				String fix = "http://www.gencourt.state.nh.us/legislation/amendments/"+Driver.currentSession+"-"+amendID.toLowerCase()+".html";
				fix = "http://www.gencourt.state.nh.us/bill_status/billtext.aspx?sy="+Driver.currentSession+"&txtFormat=amend&id="+Driver.currentSession+"-"+amendID.toUpperCase();
				fix = fix.replace("#", "");
				fix = fix.replace("2020-2019", "2020");
				// In this method only the committee-report branch applies the carried-over year
				// substitution.
				if(isCarriedOver()) {
					fix = fix.replace("2020", "2019");
				}
				System.out.println("\t\tfixed amendment url:"+fix);	
				try {
					String text = NHOntologyClientInterface.getTextOfFile(NHOntologyClientInterface.downloadFile(fix, amendID+".html", false));
					if(text.length() == 0) {
						MessageSender.sendEmail("alerts@mail.example", "BAD AMENDMENT LINK", this.getBillNum()+"\n"+amendID+"\n"+fix, null, false);		
					}					

					return fix;
				}
				catch(Exception e) {
					return "couldn't process amendment file:"+fix;
				}
			}
		}

		return null;
	}

	public boolean isLaidOnTable() {
		// True when either body's status code is 06.
		String houseCode = this.getHouseStatusCode();
		String senateCode = this.getSenateStatusCode();
		if(houseCode.equals("06") || senateCode.equals("06")) {
			return true;
		}
		return false;
	}

	public boolean isCarryover() {
		// Any of: the referred flag, the retained flag, interim study code 07 in either body, or
		// code 06 in either body.
		if(this.isReferred || this.isRetained || this.isInterimStudyBill() || this.isLaidOnTable()) {
			return true;
		}
		return false;
	}

	public boolean hasNonConcur() {
		// Case-sensitive, unlike isNonConcurred; a 'Moved Nonconcur' action counts only with MA in
		// its text.
		for(BillAction action : this.actions) {

			if(action.getDescription().contains("Non-Concurs")) {
				return true;
			}

			if(action.getDescription().contains("Moved Nonconcur") && action.getDescription().contains("MA")) {//e.g. "Moved Nonconcurrence ..., MA"
				return true;
			}
		}
		return false;
	}

	public boolean hasVeto() {
		// Any action mentioning veto in any case, so an overridden veto counts too.
		for(BillAction action : this.actions) {
			if(action.getDescription().toLowerCase().contains("veto".toLowerCase())) {//case insensitive match
				return true;
			}
		}
		return false;
	}

	public boolean isNonConcurred() {
		// Case-insensitive 'Non-Concurs' match; the Moved Nonconcur wording checked by
		// hasNonConcur does not count here.
		for(BillAction action : this.actions) {
			if(action.getDescription().toLowerCase().contains("Non-Concurs".toLowerCase())) {//case insensitive match
				return true;
			}
		}
		return false;
	}

	public boolean isInterimStudyBill() {
		// True when either body's status code is 07.
		boolean isISBill = false;
		if(this.getHouseStatusCode().equals("07") || this.getSenateStatusCode().equals("07")) {
			isISBill = true;
		}
		return isISBill;
	}

	public boolean isOverriden() {
		// Case-insensitive match for 'Veto Overridden' in any action.
		for(BillAction action : this.actions) {
			if(action.getDescription().toLowerCase().contains("Veto Overridden".toLowerCase())) {//case insensitive match
				return true;
			}
		}
		return false;
	}

	public ArrayList<String> getCommittees() {
		// Docket mode parses committee names from referral actions in list order, deduplicated but
		// not sorted, each suffixed '/' plus the action body's initial; rereferrals to committee
		// are skipped. Otherwise the five stored codes are mapped through commCodeMap with '/'
		// plus the code's first character, and the names are sorted.
		ArrayList<String> codes = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		if(Driver.testMode) {
			System.out.println("get info from docket:"+Driver.getInfoFromDocket);
		}
		if(Driver.getInfoFromDocket) {
			//pull committee names from the referral actions
			for(BillAction action : this.actions) {
				String desc = action.getDescription();
				String descLower = action.getDescription().toLowerCase();
				if(descLower.contains("Rereferred to Committee".toLowerCase())) {

				}
				else {
					if(Driver.testMode) {
						System.out.println("desc:"+desc);
					}
					if(descLower.contains("referred to")) {
						// Example: 'Referred to Judiciary; HJ 4' on a House action gives
						// 'Judiciary/H'. After the ';' cut, a '/' cuts the name there and drops
						// its last word, and the '01', 'HJP', ' HJ', '(' and ';' trims follow.
						String commName = desc.substring(descLower.indexOf("referred to")+"referred to".length()+1);
						if(commName.contains("; ")) {
							commName = commName.substring(0,commName.lastIndexOf(";")).trim();
						}
						if(commName.contains("/")) {
							commName = commName.substring(0,commName.indexOf("/"));
							commName = commName.substring(0,commName.lastIndexOf(" ")).trim();								
						}

						if(commName.contains("01") && !commName.contains("/2017")) {
							commName = commName.substring(0,commName.indexOf("01")).trim();
						}
						if(commName.contains("HJP")) {
							commName = commName.substring(0,commName.indexOf("HJP")).trim();
						}
						if(commName.contains(" HJ")) {
							commName = commName.substring(0,commName.indexOf(" HJ")).trim();
						}
						if(commName.startsWith("duced")) {
							commName = desc.substring(descLower.lastIndexOf("to ")+3).trim();
						}
						if(commName.contains("(")) {
							commName = commName.substring(0, commName.indexOf("(")).trim();
						}
						if(commName.contains(";")) {
							commName = commName.substring(0, commName.indexOf(";")).trim();
						}
						
						commName = commName+"/"+action.getBody().charAt(0);				
						if(!names.contains(commName)) {
							names.add(commName);
						}
					}
				}
			}
			return names;
		}


		codes.add(this.getHouseCommitteeReferralCode());
		codes.add(this.getHouseCurrentCommitteeCode());
		codes.add(this.getSenateCommitteeReferralCode());
		codes.add(this.getSenateCurrentCommitteeCode());
		codes.add(this.getLatestCommitteeHearingCode());

		for(String code : codes) {
			if(code == null || code.length() < 1) {} 
			else {
				String name = NHOntologyClientInterface.commCodeMap.get(code)+"/"+code.charAt(0);

				if(name != null && !names.contains(name)) {
					names.add(name);
				}
			}
		}

		Collections.sort(names);
		return names;
	}

	public Date getLbaDate() {
		return lbaDate;
	}

	public void setLbaData(Date lbaDate) {
		// Writes lbaDate, which getLbaDate returns.
		this.lbaDate = lbaDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}
}
