/*
 * Holds one legislative committee's members, chairs, staff contacts and graph resource, plus child
 * subcommittees that form a tree. Equality and hashing use chamber, name and session. compareTo
 * puts committees whose chamber is exactly House or Senate ahead of all others and orders by name
 * within each group. getBody and getNameWithBody normalise the chamber to House or Senate, and the
 * static getAbbrev maps a fixed set of committee names to short codes.
 */
package util;

import java.util.ArrayList;

import org.openrdf.model.Resource;

public class Committee implements Comparable{
	/**
	 * These start null, unlike the staff and contact strings below, which default to empty.
	 */
	private String id;
	private String chamber;
	private String state;
	private String name;
	private String subcommittee;
	private String parentID;
	private ArrayList<String> chairs = new ArrayList<String>();
	private ArrayList<String> viceChairs = new ArrayList<String>();
	private String url;
	/**
	 * Unlike the other lists, this one stays null until setLegislators runs.
	 */
	ArrayList<Legislator> legislators;
	/**
	 * setSubcommittees replaces this list instance, so later addSubcommittee calls add to the
	 * caller's list.
	 */
	private ArrayList<Committee> subcommittees=new ArrayList<Committee>();
	private ArrayList<String> memberNames=new ArrayList<String>();
	Resource commResource;
	private String abbrev;
	private String aide="";
	private String clerk="";
	private String secretary="";
	private String researcher="";
	private String phone="";
	private String location="";
	private String email="";
	private String session="";
	/**
	 * Defaults to false until setActive is called.
	 */
	private boolean active;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChamber() {
		return chamber;
	}

	public void setChamber(String chamber) {
		this.chamber = chamber;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// A leading quote removes the first and the last character, e.g. "Finance" in quotes
		// becomes Finance; a null name throws.
		if(name.startsWith("\""))
			name = name.substring(1, name.length()-1);
		this.name = name;
	}

	public String getSubcommittee() {
		return subcommittee;
	}

	public void setSubcommittee(String subcommittee) {
		this.subcommittee = subcommittee;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	

	@Override
	public String toString() {
		// Prints every field, including the nested lists, so each subcommittee's own toString runs
		// recursively.
		return "Committee [id=" + id + ", chamber=" + chamber + ", state=" + state + ", name=" + name
				+ ", subcommittee=" + subcommittee + ", parentID=" + parentID + ", chairs=" + chairs + ", viceChairs="
				+ viceChairs + ", url=" + url + ", legislators=" + legislators + ", subcommittees=" + subcommittees
				+ ", memberNames=" + memberNames + ", commResource=" + commResource + ", abbrev=" + abbrev + ", aide="
				+ aide + ", clerk=" + clerk + ", secretary=" + secretary + ", researcher=" + researcher + ", phone="
				+ phone + ", location=" + location + ", email=" + email + ", session=" + session + ", active=" + active
				+ "]";
	}

	@Override
	public int compareTo(Object obj) {
		if(obj instanceof Committee){
		Committee other= (Committee) obj;
		// Standing committees sort before all others, and names decide within each group; a null
		// name throws. Non-Committee arguments fall back to a hash difference.
		if(this.isStandingCommittee() && other.isStandingCommittee())
			return this.getName().compareTo(((Committee)obj).getName());
		else if(this.isStandingCommittee() && !other.isStandingCommittee())
			return -1;
		else if(!this.isStandingCommittee() && other.isStandingCommittee())
			return 1;
		else if(!this.isStandingCommittee() && !other.isStandingCommittee())
			return this.getName().compareTo(((Committee)obj).getName());
		else
			return(this.hashCode()-obj.hashCode());
		}else
			return(this.hashCode()-obj.hashCode());
	}
	
	public boolean isStandingCommittee(){
		// Needs an exact "House" or "Senate", so chambers stored as "lower" or "upper", which
		// getBody would map, do not count; a null chamber throws.
		if(chamber.equals("House") || chamber.equals("Senate"))
			return true;
		else
			return false;
	}

	public ArrayList<Legislator> getLegislators() {
		return legislators;
	}

	public void setLegislators(ArrayList<Legislator> legislators) {
		this.legislators = legislators;
	}

	
	public Resource getCommResource() {
		return commResource;
	}

	public void setCommResource(Resource commResource) {
		this.commResource = commResource;
	}

	public String getBody() {
		// Same mapping as the hearing's body lookup, but a null chamber returns an empty string.
		if(chamber==null)
			return "";
		else if(chamber.equals("lower") || chamber.startsWith("H"))
				return "House";
		else if(chamber.equals("upper") || chamber.startsWith("S"))
				return "Senate";
		else
			return chamber;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ArrayList<Committee> getSubcommittees() {
		return subcommittees;
	}
	
	public void setSubcommittees(ArrayList<Committee> subcommittees) {
		this.subcommittees = subcommittees;
	}

	public void addSubcommittee(Committee comm){
		this.subcommittees.add(comm);
	}

	public ArrayList<String> getMemberNames() {
		return memberNames;
	}

	public void setMemberNames(ArrayList<String> memberNames) {
		this.memberNames = memberNames;
	}

	public ArrayList<String> getChairs() {
		return chairs;
	}

	public void setChairs(ArrayList<String> chairs) {
		this.chairs = chairs;
	}

	public ArrayList<String> getViceChairs() {
		return viceChairs;
	}

	public void setViceChairs(ArrayList<String> viceChairs) {
		this.viceChairs = viceChairs;
	}

	public void addViceChair(String name){
		this.viceChairs.add(name);
	}
	public void addChair(String name){
		this.chairs.add(name);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((chamber == null) ? 0 : chamber.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		// Session takes part, so the same committee name in two sessions gives two distinct keys
		// in a set or map.
		result = prime * result + ((session == null) ? 0 : session.hashCode());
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
		Committee other = (Committee) obj;
		if (chamber == null) {
			if (other.chamber != null)
				return false;
		} else if (!chamber.equals(other.chamber))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (session == null) {
			if (other.session != null)
				return false;
		} else if (!session.equals(other.session))
			return false;
		return true;
	}

	public static String getAbbrev(String name) {
		// Matching uses the trimmed, upper-cased name, so case and surrounding spaces are ignored.
		// Unmatched names come back trimmed and upper-cased, not as given: " finance " gives FIN,
		// while " Tax " gives TAX.
		name = name.trim().toUpperCase();
		if(name.equals("Budget and Taxation".toUpperCase())) return "B&T"; 
		if(name.equals("Education, Health, and Environmental Affairs".toUpperCase())) return "EHE";
		if(name.equals("Executive Nominations".toUpperCase())) return "EXN";
		if(name.equals("Finance".toUpperCase())) return "FIN";
		if(name.equals("Judicial Proceedings".toUpperCase())) return "JPR";
		if(name.equals("Rules".toUpperCase())) return "SRU";
		
		if(name.equals("Appropriations".toUpperCase())) return "APP"; 
		if(name.equals("Economic Matters".toUpperCase())) return "ECM";
		if(name.equals("Environmental Matters".toUpperCase())) return "ENV";
		if(name.equals("Health and Government Operations".toUpperCase())) return "HGO";
		if(name.equals("Rules and Executive Nominations".toUpperCase())) return "HRU";
		
		if(name.equals("Judiciary".toUpperCase())) return "JUD";
		if(name.equals("Ways and Means".toUpperCase())) return "W&M";
		else return name;
	}
	
	/**
	 * The instance field is set separately and is not derived from the static mapping above.
	 */
	public String getAbbrev() {
		return abbrev;
	}

	public void setAbbrev(String abbrev) {
		this.abbrev = abbrev;
	}

	public String getAide() {
		return aide;
	}

	public void setAide(String aide) {
		this.aide = aide;
	}

	public String getClerk() {
		return clerk;
	}

	public void setClerk(String clerk) {
		this.clerk = clerk;
	}

	public String getSecretary() {
		return secretary;
	}

	public void setSecretary(String secretary) {
		this.secretary = secretary;
	}

	public String getResearcher() {
		return researcher;
	}

	public void setResearcher(String researcher) {
		this.researcher = researcher;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getNameWithBody() {
		// Appends the first letter of the body, e.g. Finance in chamber "upper" gives Finance/S. A
		// null or empty chamber makes the body empty, and charAt then throws.
		return name+"/"+getBody().charAt(0);
	}
	
}
