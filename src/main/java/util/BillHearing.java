/*
 * Holds one scheduled hearing or meeting for a bill or statutory study committee, and derives
 * display values from its free-text description. getType, getSimpleType, getLocation, isCancelled
 * and isRescheduled all parse description, so the trimming in setDescription shapes their results.
 * getFixedTime shifts the stored time by a fixed Eastern offset, and the string methods format
 * time through NHOntologyClientInterface. equals and hashCode compare descriptions ignoring case
 * and spaces. compareTo picks its ordering from sortJustByTime, the linked committee and the
 * global Driver.groupName, so the same pair can order differently under different groups.
 */
package util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

public class BillHearing implements CalendarItem{
	private Bill bill; 
	private String location="";
	private Date time;
	private String description="";
	private Resource billHearingResource;
	private String chamber="";
	/**
	 * Defaults to true, so compareTo orders hearings by time unless a caller turns this off.
	 */
	private boolean sortJustByTime=true;
	/**
	 * Explicit flags only; isCancelled and isRescheduled also report true from description
	 * keywords, so setting these false does not undo a keyword match.
	 */
	private boolean cancelled=false;
	private boolean reschedule=false;
	/**
	 * Non-null marks a study-committee meeting: getType then returns only fixed meeting kinds, and
	 * equals requires both sides to hold equal committees.
	 */
	private StatutoryStudyCommittee statStudyComm=null;
	public String getBody(){
		// Maps "lower" or any chamber starting with H to House, and "upper" or any starting with S
		// to Senate; other values, including the empty default, pass through unchanged.
		if(chamber.equals("lower") || chamber.startsWith("H"))
			return "House";
		if(chamber.equals("upper") || chamber.startsWith("S"))
			return "Senate";
		return chamber;
	}
	public String getType(){
		String type="";
		// A floor item is recognised before any other parsing, so its colon prefix is never
		// examined.
		if(this.description.contains(" Floor")){
			return "Floor";
		}else if(description.contains(":")){
			// The type candidate is the text before the first colon; with no colon it stays empty.
			type=description.substring(0, description.indexOf(":"));
		}
		
		// The non-germane check must come before the general amendment check, which would
		// otherwise also match it.
		if(description.contains("Public Hearing on non-germane Amendment")){
			return "Public Hearing on non-germane Amendment";
		}else if(description.contains("Hearing")&&
				description.toLowerCase().contains("amendment ")){
			return "Amendment Hearing";
		}else if(type.contains("==")){
			// Keeps the text after the last "==", e.g. "== House Finance == Public Hearing: HB 1"
			// yields "Public Hearing".
			type= type.substring(type.lastIndexOf("==")+2).trim();
		}
		type = type.replace("Retained Bill -", "");
		// Keeps only the text after the first hyphen, e.g. "Finance - Work Session" yields "Work
		// Session".
		if (type.contains("-")) {
			type = type.substring(type.indexOf("-") + 1).trim();
		}
		type = type.trim();
		
		// For study-committee meetings the parsed type is discarded; only the listed phrases give
		// a result, both subcommittee phrases give the same label, and anything else yields an
		// empty string.
		if(this.getStatStudyComm()!=null){
			if(description.contains("Regular Meeting")){
				return "Regular Meeting";
			}else if(description.contains("Continued")){
				return "Continued";
			}else if(description.contains("Organizational Meeting")){
				return "Organizational Meeting";
			}else if(description.contains("Subcommittee Work Session")){
				return "Subcommittee Work Session";
			}else if(description.contains("Subcommittee Meeting")){
				return "Subcommittee Work Session";
			}else
				return "";
		}
		return type;
	}
	/**
	 * Applies the same colon, "==" and hyphen trimming as getType, without the floor, amendment or
	 * study-committee cases, then removes "Subcommittee". For example, "Subcommittee Work Session:
	 * HB 1" gives "Work Session".
	 */
	public String getSimpleType(){
		String type="";
		if(description.contains(":")){
			type = description.substring(0, description.indexOf(":")).trim();
		}
		if (type.contains("==")) {
			type = type.substring(type.lastIndexOf("==") + 2).trim();
		}
		type = type.replace("Retained Bill -", "");
		if (type.contains("-")) {
			type = type.substring(type.indexOf("-") + 1).trim();
		}
		type = type.trim();
		type = type.replace("Subcommittee", "").trim();
		return type;
	}
	/**
	 * Returns a meeting link or "Via" text from the description if present,
	 * otherwise the stored location.
	 */
	public String getLocation(){
		// The link runs from the first "http" to the end of the description, so any text after it
		// comes along.
		if(description.contains("http")){
			return description.substring(description.indexOf("http"));
		}else if(description.contains(" Via ")){
			// Keeps the word "Via" and everything after it.
			return description.substring(description.indexOf(" Via ")).trim();
		}else
			return location;
	}
	public void setLocation(String location) {
		// Trims the input; a null argument throws.
		this.location = location.trim();
	}
	/**
	 * Returns a new Date with seconds and milliseconds zeroed. It is moved back four hours when
	 * time falls strictly inside the dsStart to dsEnd window and in dsEnd's year, and five hours
	 * otherwise. A null time is returned unchanged.
	 */
	public Date getFixedTime(){
		if(time!=null){
			Calendar cal = Calendar.getInstance();
			cal.setTime(time);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			cal.setTimeZone(TimeZone.getTimeZone("America/New_York"));
			// Both window bounds start from Calendar.getInstance, so the fields not set here come
			// from the moment of the call.
			Calendar dsStart = Calendar.getInstance();
			dsStart.set(Calendar.MONTH,Calendar.MARCH);
			dsStart.set(Calendar.DAY_OF_MONTH,8);
			dsStart.set(Calendar.HOUR,2);
			dsStart.set(Calendar.YEAR,2020);
			
			Calendar dsEnd = Calendar.getInstance();
			dsEnd.set(Calendar.MONTH,Calendar.NOVEMBER);
			dsEnd.set(Calendar.DAY_OF_MONTH,1);
			dsEnd.set(Calendar.HOUR,2);
			dsEnd.set(Calendar.YEAR,2020);

			// shift by the Eastern offset, using daylight time inside the 2020 DST window
			if(time.after(dsStart.getTime())&& time.before(dsEnd.getTime())&& time.getYear()+1900==dsEnd.get(Calendar.YEAR)){
				cal.add(Calendar.HOUR,-4);
			}else{
				cal.add(Calendar.HOUR,-5);
			}
			
			System.out.println("in bill hearing fix before:"+cal.toString());
			Date fixedTime = cal.getTime();
			System.out.println("in bill hearing fix after:"+fixedTime);
			return fixedTime;
		}else
			return time;
	}
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	
	@Override
	public String toString(){
		// Uses "at" when the location holds the video-meeting host text and "in" for anything
		// else.
		if(location.contains("zoom.us")){
		return NHOntologyClientInterface.getAlertTime(this.time)+ " at "+location;
		}else
			return NHOntologyClientInterface.getAlertTime(this.time)+ " in "+location;
	}
	public String toFullString(){
		String text = description+" -> "+				NHOntologyClientInterface.getAlertTime(this.time)+ " @ "+location;
		// The public calendar link is appended only outside test mode.
		if(!Driver.testMode){
			text+=" ("+NHOntologyClientInterface.getPublicICalURLForEvent(this)+")";
		}
		return text;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the bill's getLsr value is hashed, matching equals, which compares bills by that
		// value.
		result = prime * result + ((bill == null || bill.getLsr() == null) ? 0 : bill.getLsr().hashCode());
		result = prime * result
				+ ((chamber == null) ? 0 : chamber.hashCode());
		// The description is lowercased with spaces removed, so descriptions that equals treats as
		// the same also hash the same.
		result = prime * result
				+ ((description == null) ? 0 : description.toLowerCase().replace(" ", "").hashCode());
		result = prime * result
				+ ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((time == null) ? 0 : time.hashCode());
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
		BillHearing other = (BillHearing) obj;
		// The study committee takes part in equality but not in the hash. This keeps the contract,
		// since it only makes equality narrower.
		if(statStudyComm==null){
			if(other.statStudyComm!=null)
				return false;
		}else if(!statStudyComm.equals(other.statStudyComm)){
			return false;
		}
		if (bill == null) {
			if (other.bill != null)
				return false;
		} else if (other.bill == null || !bill.getLsr().equals(other.bill.getLsr()))
			return false;
		if (chamber == null) {
			if (other.chamber != null)
				return false;
		} else if (!chamber.equals(other.chamber))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.toLowerCase().replace(" ", "").equals(other.description.toLowerCase().replace(" ", "")))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (time == null) {
			if (other.time != null)
				return false;
		} else if (!time.equals(other.time))
			return false;
		return true;
	}
	
	/**
	 * Checks the object's type first: BillHearing pairs go through the rules below, a
	 * CommitteeMeeting is compared by start time, and anything else falls back to a hash
	 * difference.
	 */
	public int compareTo(Object o) {
		if(o instanceof BillHearing){
		BillHearing other = (BillHearing) o;
		// When both sides are study-committee meetings, sortJustByTime gives plain time order. For
		// group HGOP with sortJustByTime off, meetings on the same day compare as equal.
		if(this.getStatStudyComm()!=null && other.getStatStudyComm()!=null
				){			
			if(sortJustByTime){
				return(this.getTime().compareTo(other.getTime()));
			}else if(Driver.groupName.equals("HGOP")){
				System.out.println("HGOP sort");
				if(NHOntologyClientInterface.getJustDate(this.getTime()).toString().
						equals(NHOntologyClientInterface.getJustDate(other.getTime()).toString())){
					return 0;
				}else
					return(this.getTime().compareTo(other.getTime()));					
			}
		}		
		// If the runtime classes differ, both times are replaced by fresh Date copies of the same
		// instant before comparing; this writes to the other object's field as well.
		if(!getClass().equals(other.getClass())){
			Calendar cal1 = Calendar.getInstance();
			cal1.setTimeInMillis(time.getTime());
			Calendar cal2 = Calendar.getInstance();
			cal2.setTimeInMillis(other.time.getTime());
			time=cal1.getTime();
			other.time=cal2.getTime();
		}
		// MBA orders by bill alone. MHA does the same after setting ignorePriority on both bills,
		// which changes the bill objects themselves.
		if(Driver.groupName.equals("MBA"))
			return getBill().compareTo(other.getBill());
		if(Driver.groupName.equals("MHA")){
			Bill thisBill = getBill();
			thisBill.setIgnorePriority(true);
			Bill otherBill = other.getBill();
			otherBill.setIgnorePriority(true);
			return thisBill.compareTo(otherBill);
		}
		if(sortJustByTime || Driver.groupName.equals("Dupont")){
			// Time order applies only when both times are set and differ; equal or missing times
			// fall through to the location rules below.
			if(time!=null && other.time!=null && !time.equals(other.time)){
				if(Driver.testMode){
					System.out.println("sort just by time");
				}
				if(!getClass().equals(other.getClass())){
					Calendar cal1 = Calendar.getInstance();
					cal1.setTimeInMillis(time.getTime());
					Calendar cal2 = Calendar.getInstance();
					cal2.setTimeInMillis(other.time.getTime());
					time=cal1.getTime();
					other.time=cal2.getTime();
				}
				
				if(time!=null && other.time!=null){
					if(Driver.testMode){
						System.out.println("compare:"+
								time.getTime()+"|"+
								other.time.getTime()+"|"+(int) (time.getTime() -other.time.getTime()));
					}
					if(this.time.equals(other.time))
						return 0;
    				else if (time.before(other.time))
    					return -1;
    				else if (time.after(other.time))
    					return 1;    				
					else 
						return (int) (time.getTime() -other.time.getTime());
    			}
    			else
    				return this.hashCode()-other.hashCode();
			}
		}
		// Fallback chain: location text first, then reverse bill order for hearings at the same
		// time, then time, then a hash difference.
		if(!location.equals(other.location)){
			return this.location.compareTo(((BillHearing)o).location);
		}else if((this.getBill()!=null) && other.getBill()!=null && 
				this.time!=null && other.time!=null &&this.time.equals(other.time))
			return other.bill.compareTo(this.bill);
		else{
			if(this.time!=null && other!=null && other.time!=null)
				return time.compareTo(other.time);
			else 
				return this.hashCode()-other.hashCode();
		}
		}else if(o instanceof CommitteeMeeting){
			CommitteeMeeting other = (CommitteeMeeting) o;
			// Under group PPP every hearing sorts after any CommitteeMeeting; otherwise start
			// times decide.
			if(Driver.groupName.equals("PPP")){
				return 1;
			}
			return this.time.compareTo(other.getStartTime());
		}else
			return this.hashCode()-o.hashCode();
		
	}
	public String getDescription() {
		return description;
	}
	public String getDescription(boolean limit) {
		// With limit set, returns the text before the first colon, e.g. "Public Hearing: HB 1"
		// gives "Public Hearing"; without a colon, the whole description is returned.
		if(limit){
			if(description.contains(":"))
				return description.substring(0,description.indexOf(":"));
		}
		return description;
	}
	public void setDescription(String description) {
		this.description = description.trim();
	}
	public Bill getBill() {
		return bill;
	}
	public void setBill(Bill bill) {
		this.bill = bill;
	}
	public Resource getBillHearingResource() {
		return billHearingResource;
	}
	public void setBillHearingResource(Resource billHearingResource) {
		this.billHearingResource = billHearingResource;
	}
	/**
	 * @return the chamber
	 */
	public String getChamber() {
		return chamber;
	}
	/**
	 * @param chamber the chamber to set
	 */
	public void setChamber(String chamber) {
		this.chamber = chamber.trim();
	}
	
	public boolean isCancelled(){
		// Any description containing "cancel" or "postponed", in any letter case, counts as
		// cancelled even when the flag is false.
		if(cancelled || description.toLowerCase().contains("cancel")|| description.toLowerCase().contains("POSTPONED".toLowerCase()))
			return true;
		return false;
	}
	public boolean isRescheduled(){
		// Matches "resched" in any letter case, which covers both "rescheduled" and
		// "rescheduling".
		if(reschedule||
				description.toLowerCase().contains("resched"))
			return true;
		return false;
	}
	public boolean isSortJustByTime() {
		return sortJustByTime;
	}
	public void setSortJustByTime(boolean sortJustByTime) {
		this.sortJustByTime = sortJustByTime;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public void setReschedule(boolean reschedule) {
		this.reschedule = reschedule;
	}
	public String getTimeText(){
		return NHOntologyClientInterface.makeDateTimeText(time);
	}
	public StatutoryStudyCommittee getStatStudyComm() {
		return statStudyComm;
	}
	public void setStatStudyComm(StatutoryStudyCommittee statStudyComm) {
		this.statStudyComm = statStudyComm;
	}	
	public String toReportString(){
		// Removes any "12:00 AM" text from the formatted time before adding the location and
		// getType.
		String text = NHOntologyClientInterface.getFullHearingTime(time).
				replace("12:00 AM","")				
				+" in "+location+" - "+this.getType(); 	
		return text;
	}
	
}
