/*
 * Holds one legislator's profile as a mutable bean: identifiers from several sources, name parts,
 * chamber, district and party, lists of roles, contacts and affiliations, and free-text notes.
 * Most members are plain accessors over fields that start as empty strings or empty lists, so
 * getters return non-null values until a caller sets null. A few setters normalise their input
 * (party, email), and several getters build display text from the chamber and names. The chamber
 * string steers the name prefixes, getBody, the photo path and the sort order, while equals and
 * hashCode rest only on email and employee number.
 */
package util;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Date;

import org.openrdf.model.Resource;

/**
 * Uses the raw Comparable type, so compareTo receives any Object and must handle non-Legislator
 * arguments itself.
 */
public class Legislator implements  Comparable {
	
	private String lastName = "";
	/**
	 * Both this and createdDate default to the moment the object is constructed, not to any time
	 * taken from source data.
	 */
	private Date updateDate = new Date();
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public Date getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	public String getNimspCandidateID() {
		return nimspCandidateID;
	}
	public void setNimspCandidateID(String nimspCandidateID) {
		this.nimspCandidateID = nimspCandidateID;
	}

	
	private String nimspCandidateID = "";
	private String fullName = "";
		
	private ArrayList<Role> oldRoles = new ArrayList<Role>();
	private String id = "";
	private String firstName = "";
	private String middleName = "";
	private String district = "";
	private String state = "";
	private String voteSmartID = "";
	private String party = "";

	private String legID = "";
	private boolean isActive = true;
	private String transparencyDataID = "";
	private String photoURL = "";
	private ArrayList<Role> roles = new ArrayList<Role>();	
	private Date createdDate = new Date();
	private String nimspID = "";
	/**
	 * Expected values are "lower"/"upper" or names such as "House"/"Senate". getBody, getPrefix,
	 * getFullName, the photo path and compareTo all call equals or startsWith on it, so a null
	 * chamber makes them throw NullPointerException.
	 */
	private String chamber = "";
	
	private String suffixes = "";

	
	public String getSuffixes() {
		return suffixes;
	}

	public void setSuffixes(String suffixes) {
		this.suffixes = suffixes;
	}

	private String country = "";
	private String level = "";

	/**
	 * Has no initializer, unlike most fields, so it stays null until setLegResource is called.
	 */
	private Resource legResource;
	
	private String email = "";
	private String url = "";
	
	private String bio = "";
	
	/**
	 * Read by getNameWithMiddleAndSuffix, which uses its parts rather than firstName and lastName.
	 */
	private StructuredName structuredName = new StructuredName();
	
	private ArrayList<String> counties = new ArrayList<String>();
	private ArrayList<String> sessions = new ArrayList<String>();
	
	private ArrayList<CampaignContribution> contributions = new ArrayList<CampaignContribution>();
	private ArrayList<Endorsement> endorsements = new ArrayList<Endorsement>();
	private ArrayList<Rating> ratings = new ArrayList<Rating>();
	private ArrayList<ContactMechanism> phones = new ArrayList<ContactMechanism>();
	private ArrayList<ContactMechanism> addresses = new ArrayList<ContactMechanism>();
	private ArrayList<ContactMechanism> emails = new ArrayList<ContactMechanism>();
	
	private ArrayList<Affiliation> organizations = new ArrayList<Affiliation>();
	
	private ArrayList<Affiliation> nonPoliticalExperiences = new ArrayList<Affiliation>();
	private ArrayList<Affiliation> politicalExperiences = new ArrayList<Affiliation>();
	private ArrayList<Affiliation> education = new ArrayList<Affiliation>();
	private ArrayList<Affiliation> professionalExperiences = new ArrayList<Affiliation>();
	
	private ArrayList<Role> committeeRoles = new ArrayList<Role>();
	
	private ArrayList<ContactMechanism> websites = new ArrayList<ContactMechanism>();
	private ArrayList<MailingAddress> mailingAddresses = new ArrayList<MailingAddress>();
	
	private String birthday = "";
	private String birthPlace = "";
	private String family = "";
	private String firstElected= "";
	private String lastElected= "";
	private String nextElection= "";
	private String religion= "";
	private String gender= "";
	private String homeCity= "";
	
	private String voteSmartFullName= "";
	
	/**
	 * Like the other list getters, returns the stored list itself, so a caller that adds to it
	 * changes this object.
	 */
	public ArrayList<String> getCounties() {
		return counties;
	}
	public void setCounties(ArrayList<String> counties) {
		this.counties = counties;
	}
	private String customContactInfo= "";
	private String staffInfo= "";
	private String influenceInfo= "";
	private String concernInfo= "";
	private String biasInfo= "";
	private String reminderInfo= "";
	private String bioInfo= "";
	private String lobbyDayInfo = "";
	
	private String scorecardInfo= "";
	private String scorecardScore= "";
	/**
	 * Together with email it defines equality and the hash; it also appears in toString and forms
	 * the House photo path.
	 */
	private String employeeNum= "";
	private String districtCode= "";
	private String countyCode= "";
	private String seatNum= "";
	

	// Built from chamber and names; anything not recognised as a House chamber gets "Sen. "
	public String getFullName() {
		// Example: chamber "lower", first "Ann", last "Lee" gives "Rep. Ann Lee", while "upper" or
		// an empty chamber gives "Sen. Ann Lee". getPrefix instead gives no prefix for a chamber
		// starting with none of its letters. A null name is skipped, so a null lastName leaves a
		// trailing space.
		String fullName = "";
		if(!chamber.equals("lower") && !chamber.equals("House") && !chamber.startsWith("H")){
			fullName = "Sen. ";
		}else{
			fullName = "Rep. ";
		}
		if(firstName != null){
			fullName += firstName + " ";
		}
		if(lastName != null){
			fullName += lastName;
		}
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public ArrayList<Role> getOldRoles() {
		return oldRoles;
	}
	public void setOldRoles(ArrayList<Role> oldRoles) {
		this.oldRoles = oldRoles;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getMiddleName() {
		return middleName;
	}
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}
	public String getDistrict() {
		return district;
	}
	public void setDistrict(String district) {
		this.district = district;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getVoteSmartID() {
		return voteSmartID;
	}
	public void setVoteSmartID(String voteSmartID) {
		this.voteSmartID = voteSmartID;
	}
	public String getParty() {
		return party;
	}
	// Expands single-letter party codes; other values are stored lower-cased
	public void setParty(String party) {
		// A null argument throws NullPointerException here. The checks compare against single
		// letters, so "D" becomes "Democrat" and "Green" is stored as "green". An expanded name
		// can never match a later check.
		party = party.toLowerCase();
		if(party.equals("d")){
			party = "Democrat";
		}
		if(party.equals("r")){
			party = "Republican";
		}
		if(party.equals("l")){
			party = "Libertarian";
		}
		this.party = party;
	}
	public String getLegID() {
		return legID;
	}
	public void setLegID(String legID) {
		this.legID = legID;
	}
	public boolean isActive() {
		return isActive;
	}
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	public String getTransparencyDataID() {
		return transparencyDataID;
	}
	public void setTransparencyDataID(String transparencyDataID) {
		this.transparencyDataID = transparencyDataID;
	}

	
	// Falls back to a photo path derived from employee number (House) or zero-padded district (Senate)
	public String getPhotoURL() {
		// The derived path is written back into photoURL, so it is computed only once. Later
		// changes to chamber, district or employee number do not alter the returned value unless
		// setPhotoURL is called.
		if(photoURL.equals("")){			
			// Only a chamber of "lower" or "House" reaches this branch through getBody. Every
			// other chamber, including an empty one, takes the Senate path.
			if(getBody().equals("House")){
				photoURL =  "http://www.gencourt.state.nh.us/house/images/memberpics/" + getEmployeeNum() + ".jpg";
			}else{
				String dNum = getDistrict();
				// Pads one-digit districts, so "7" becomes "07"; "12" and an empty district pass
				// through unchanged.
				if(dNum.length()==1){
					dNum = "0" + dNum;
				}
				photoURL = "http://www.gencourt.state.nh.us/Senate/images/senators/" + dNum + ".jpg";
			}		
		
		}
		return photoURL;
	}
	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}
	public ArrayList<Role> getRoles() {
		return roles;
	}
	public void setRoles(ArrayList<Role> roles) {
		this.roles = roles;
	}
	public Date getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	public String getNimspID() {
		return nimspID;
	}
	public void setNimspID(String nimspID) {
		this.nimspID = nimspID;
	}

	public String getChamber() {
		return chamber;
	}
	
	/**
	 * Translates the "lower"/"upper" codes; any other value, such as "House" itself, is returned
	 * unchanged.
	 */
	public String getBody(){
		
		if(chamber.equals("lower")){
			return "House";
		}else if (chamber.equals("upper")){
			return "Senate";
		}
		return chamber;
	}
	
	
	public void setChamber(String chamber) {
		this.chamber = chamber;
	}
	
	public Resource getLegResource() {
		return legResource;
	}
	public void setLegResource(Resource legResource) {
		this.legResource = legResource;
	}
	@Override
	public String toString(){
		// Gives the full name, a tab, the employee number and a trailing "|", e.g. "Rep. Ann
		// Lee\t42|".
		return getFullName() + "\t" + employeeNum + "|";
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	private ArrayList<String> sourceURLs = new ArrayList<String>();
	
	public ArrayList<String> getSourceURLs() {
		return sourceURLs;
	}
	public void setSourceURLs(ArrayList<String> sourceURLs) {
		this.sourceURLs = sourceURLs;
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		
		// The match is case-sensitive, so a prefix written "E-mail" is kept. Example: "e-mail:
		// Name (office)" loses everything up to the colon, then the bracketed note, and is stored
		// as "name". Without a colon, indexOf gives -1, so the substring starts at 0 and the whole
		// text is kept. A null argument throws NullPointerException.
		if(email.startsWith("e-mail")){
			email = email.substring( email.indexOf(":")+1).trim();
		
		}
		if(email.contains("(")){
			email = email.substring(0,email.indexOf("(")).trim();
		}
		
		this.email = email.toLowerCase();
		
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	@Override
	public int hashCode() {
		// Multiplies by 31 over the same two fields that equals compares, so equal objects share a
		// hash; a null field contributes 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result
				+ ((employeeNum == null) ? 0 : employeeNum.hashCode());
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
		Legislator other = (Legislator) obj;
		// Only email and employee number are compared, so two objects with different names or
		// chambers but the same email and employee number are equal.
		if (getEmail() == null) {
			if (other.getEmail() != null)
				return false;
		} else if (!getEmail().equals(other.getEmail()))
			return false;
		if (employeeNum == null) {
			if (other.employeeNum != null)
				return false;
		} else if (!employeeNum.equals(other.employeeNum))
			return false;
		return true;
	}
	/**
	 * The prefix comes from the chamber's first letter: "H" or "l" gives "Rep. ", "S" or "u" gives
	 * "Sen. ", and anything else gives none. The check is case-sensitive. Example: "upper", "Ann",
	 * "Lee" gives "Sen. Ann Lee"; a null first name prints as "null".
	 */
	public String getOrderedName(){
		String prefix = "";
		if(chamber.startsWith("H") || chamber.startsWith("l") ){
			prefix = "Rep. ";
		}
		if(chamber.startsWith("S") || chamber.startsWith("u")){
			prefix = "Sen. ";
		}
		
		return prefix + firstName +" " +lastName;
	}
	/**
	 * Applies the same chamber rule with one-letter prefixes, e.g. "lower" and "Lee" give "R.
	 * Lee".
	 */
	public String getShortenedOrderedName(){
		String prefix = "";
		if(chamber.startsWith("H") || chamber.startsWith("l")){
			prefix = "R. ";
		}
		if(chamber.startsWith("S") || chamber.startsWith("u")){
			prefix = "S. ";
		}
		
		return prefix + lastName;
	}
	

	@Override
	public int compareTo(Object obj) {
		
		
		// A null argument sorts before this object.
		if(obj == null){
			return 1;
		}else if(obj instanceof Legislator){
			
			Legislator otherLeg = (Legislator)obj;
			
			if(otherLeg.getChamber().equals(getChamber())){
				// Within one chamber, last names sort ascending. This "Adams" against "Baker"
				// gives -1 * ('B' - 'A') = -1, so Adams comes first. Equal last names in one
				// chamber compare as 0 even when equals is false.
				return -1 * otherLeg.getLastName().compareTo(getLastName());
			
				
			}else{
				
				// Both strings end in this object's last name, so the chamber strings decide the
				// order. With "lower" against "upper", the "lower" legislator sorts first.
				String thisText = getChamber() + getLastName();
				String otherText = otherLeg.getChamber() + getLastName();
				return -1* otherText.compareTo(thisText);
			}
		
		
			
		}else{
			// Any other type is ordered by the difference of the two hash codes.
			return hashCode()-obj.hashCode();
		}
			
		
		
		
	}
	public ArrayList<CampaignContribution> getContributions() {
		return contributions;
	}
	public void setContributions(ArrayList<CampaignContribution> contributions) {
		this.contributions = contributions;
	}
	public ArrayList<Endorsement> getEndorsements() {
		return endorsements;
	}
	public void setEndorsements(ArrayList<Endorsement> endorsements) {
		this.endorsements = endorsements;
	}
	public ArrayList<Rating> getRatings() {
		return ratings;
	}
	public void setRatings(ArrayList<Rating> ratings) {
		this.ratings = ratings;
	}
	public ArrayList<ContactMechanism> getPhones() {
		return phones;
	}
	public void setPhones(ArrayList<ContactMechanism> phones) {
		this.phones = phones;
	}
	public ArrayList<ContactMechanism> getAddresses() {
		return addresses;
	}
	public void setAddresses(ArrayList<ContactMechanism> addresses) {
		this.addresses = addresses;
	}
	public ArrayList<ContactMechanism> getEmails() {
		return emails;
	}
	public void setEmails(ArrayList<ContactMechanism> emails) {
		this.emails = emails;
	}
	public ArrayList<Affiliation> getOrganizations() {
		return organizations;
	}
	public void setOrganizations(ArrayList<Affiliation> organizations) {
		this.organizations = organizations;
	}
	public ArrayList<Affiliation> getNonPoliticalExperiences() {
		return nonPoliticalExperiences;
	}
	public void setNonPoliticalExperiences(
			ArrayList<Affiliation> nonPoliticalExperiences) {
		this.nonPoliticalExperiences = nonPoliticalExperiences;
	}
	public ArrayList<Affiliation> getPoliticalExperiences() {
		return politicalExperiences;
	}
	public void setPoliticalExperiences(ArrayList<Affiliation> politicalExperiences) {
		this.politicalExperiences = politicalExperiences;
	}
	public ArrayList<Affiliation> getEducation() {
		return education;
	}
	public void setEducation(ArrayList<Affiliation> education) {
		this.education = education;
	}
	public ArrayList<Affiliation> getProfessionalExperiences() {
		return professionalExperiences;
	}
	public void setProfessionalExperiences(
			ArrayList<Affiliation> professionalExperiences) {
		this.professionalExperiences = professionalExperiences;
	}
	public ArrayList<Role> getCommitteeRoles() {
		return committeeRoles;
	}
	public void setCommitteeRoles(ArrayList<Role> committeeRoles) {
		this.committeeRoles = committeeRoles;
	}
	public ArrayList<ContactMechanism> getWebsites() {
		return websites;
	}
	public void setWebsites(ArrayList<ContactMechanism> websites) {
		this.websites = websites;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getBirthPlace() {
		return birthPlace;
	}
	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}
	public String getFamily() {
		return family;
	}
	public void setFamily(String family) {
		this.family = family;
	}
	public String getFirstElected() {
		return firstElected;
	}
	public void setFirstElected(String firstElected) {
		this.firstElected = firstElected;
	}
	public String getLastElected() {
		return lastElected;
	}
	public void setLastElected(String lastElected) {
		this.lastElected = lastElected;
	}
	public String getNextElection() {
		return nextElection;
	}
	public void setNextElection(String nextElection) {
		this.nextElection = nextElection;
	}
	public String getReligion() {
		return religion;
	}
	public void setReligion(String religion) {
		this.religion = religion;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getHomeCity() {
		return homeCity;
	}
	public void setHomeCity(String homeCity) {
		this.homeCity = homeCity;
	}
	public String getVoteSmartFullName() {
		return voteSmartFullName;
	}
	public void setVoteSmartFullName(String voteSmartFullName) {
		this.voteSmartFullName = voteSmartFullName;
	}
	public String getBio() {
		return bio;
	}
	public void setBio(String bio) {
		this.bio = bio;
	}
	public String getCustomContactInfo() {
		return customContactInfo;
	}
	public void setCustomContactInfo(String customContactInfo) {
		this.customContactInfo = customContactInfo;
	}
	public String getStaffInfo() {
		return staffInfo;
	}
	public void setStaffInfo(String staffInfo) {
		this.staffInfo = staffInfo;
	}
	public String getInfluenceInfo() {
		return influenceInfo;
	}
	public void setInfluenceInfo(String influenceInfo) {
		this.influenceInfo = influenceInfo;
	}
	public String getConcernInfo() {
		return concernInfo;
	}
	public void setConcernInfo(String concernInfo) {
		this.concernInfo = concernInfo;
	}
	public String getBiasInfo() {
		return biasInfo;
	}
	public void setBiasInfo(String biasInfo) {
		this.biasInfo = biasInfo;
	}
	public String getReminderInfo() {
		return reminderInfo;
	}
	public void setReminderInfo(String reminderInfo) {
		this.reminderInfo = reminderInfo;
	}
	public String getBioInfo() {
		return bioInfo;
	}
	public void setBioInfo(String bioInfo) {
		this.bioInfo = bioInfo;
	}
	/**
	 * Example: district "5" and party "Democrat" give "(5-(D)". An empty party makes charAt(0)
	 * throw StringIndexOutOfBoundsException.
	 */
	public String getAbbreviatedRepresentationInfo(){
		
		return
		"("+   	district +  "-" + 
		"(" + party.toUpperCase().charAt(0) + ")"
		;
				
		
		
		
	}
	 
	public StructuredName getStructuredName() {
	
		return structuredName;
	}
	public void setStructuredName(StructuredName structuredName) {
		this.structuredName = structuredName;
	}
	public String getScorecardInfo() {
		return scorecardInfo;
	}
	public void setScorecardInfo(String scorecardInfo) {
		this.scorecardInfo = scorecardInfo;
	}
	public String getScorecardScore() {
		return scorecardScore;
	}
	public void setScorecardScore(String scorecardScore) {
		this.scorecardScore = scorecardScore;
	}

	public ArrayList<MailingAddress> getMailingAddresses() {
		return mailingAddresses;
	}
	public void setMailingAddresses(ArrayList<MailingAddress> mailingAddresses) {
		this.mailingAddresses = mailingAddresses;
		
	}
	/**
	 * Appends to whatever list is currently held, so a list passed earlier to setMailingAddresses
	 * changes as well.
	 */
	public void addMailingAddress(MailingAddress address) {
		this.mailingAddresses.add(address);
		
	}
	public String getLobbyDayInfo() {
		return lobbyDayInfo;
	}
	public void setLobbyDayInfo(String lobbyDayInfo) {
		this.lobbyDayInfo = lobbyDayInfo;
	}
	public String getEmployeeNum() {
		return employeeNum;
	}
	public void setEmployeeNum(String employeeNum) {
		this.employeeNum = employeeNum;
	}
	public String getCountyCode() {
		return countyCode;
	}
	public void setCountyCode(String countyCode) {
		this.countyCode = countyCode;
	}
	public String getSeatNum() {
		return seatNum;
	}
	public void setSeatNum(String seatNum) {
		this.seatNum = seatNum;
	}
	public String getDistrictCode() {
		return districtCode;
	}
	public void setDistrictCode(String districtCode) {
		this.districtCode = districtCode;
	}
	/**
	 * Example: chamber "lower", first "Ann", initial "B", last "Lee", suffix "Jr" gives "Rep. Ann
	 * B Lee Jr". With no initial and no suffix it gives "Rep. Ann Lee". Calling length() on a null
	 * initial or suffix throws NullPointerException.
	 */
	public String getNameWithMiddleAndSuffix() {
		StructuredName name = structuredName;
		
		String text = getPrefix();
		text+= name.getFirstName();
		
		if(name.getInitial().length()>0){
			text+=" " + name.getInitial() + " ";
		}else{
			text+=" ";
		}
		
		
		text+= name.getLastName();
		
		if(name.getSuffix().length()>0){
			text+=" " + name.getSuffix();
		}
		
		
		
		return text;
		
		
	}
	/**
	 * Applies the same case-sensitive first-letter rule as getOrderedName and keeps the trailing
	 * space. The result is empty when the chamber starts with none of "H", "l", "S" or "u".
	 */
	public String getPrefix() {
		String prefix = "";
		if(chamber.startsWith("H") || chamber.startsWith("l") ){
			prefix = "Rep. ";
		}
		if(chamber.startsWith("S") || chamber.startsWith("u")){
			prefix = "Sen. ";
		}
		return prefix;
	}
	public ArrayList<ContactMechanism> getAllContactInfo(){
		// Copies the entries into a new list, so the sort leaves the stored lists in their order.
		// Entries go in as addresses, emails, phones, then websites before sorting, and they must
		// be mutually comparable or the sort throws ClassCastException. mailingAddresses is a
		// separate list and is not included.
		ArrayList<ContactMechanism> cms = new ArrayList<ContactMechanism>();
		cms.addAll(addresses);
		cms.addAll(emails);
		cms.addAll(phones);
		cms.addAll(websites);
		Collections.sort(cms);
		return cms;
		
	}
	public ArrayList<String> getSessions() {
		return sessions;
	}
	public void setSessions(ArrayList<String> sessions) {
		this.sessions = sessions;
	}
	/**
	 * trim removes the space when one name is empty, so "" and "Lee" give "Lee"; a null name
	 * prints as "null".
	 */
	public String getName(){
		return (firstName + " " + lastName).trim();
	}
	
}
