/*
 * Holds one committee meeting as a mutable record of text fields, day and start dates, type
 * labels, linked bills and interested advocates and clients, and builds display text and times
 * from them. Identity rests on uid alone: equals and hashCode read only it, so two meetings with
 * the same uid count as one in sets and maps. Meetings order by start time, and compareTo also
 * accepts a BillHearing through its getTime, so a meeting can be compared with a hearing.
 * getEndTime reads the duration label, relying on getDuration to turn "Unspecified" into blank,
 * and getFixedTime moves the start back by a fixed number of hours.
 */
package util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

public class CommitteeMeeting implements Comparable, CalendarItem {
	/**
	 * String fields start empty rather than null, so the text builders print blanks; duration
	 * could still become null through its setter, which is why getEndTime checks it before calling
	 * getDuration.
	 */
	private String committee = "";
	private Date day;
	private Date startTime;
	private boolean isMerged = false;
	private ArrayList<Bill> bills = new ArrayList<Bill>();
	private Bill bill = null;
	private String contactInfo = "";
	private String subject = "";
	private String location = "";
	private String note = "";
	private Resource meetingResource;
	private String uid = "";
	private String changes = "";
	/**
	 * Holds a label such as "90 Minutes"; getEndTime understands only the exact labels it lists,
	 * while toString prints whatever text is stored.
	 */
	private String duration = "";
	/**
	 * Kept in sorted order by setTypes, so the printed list is alphabetical.
	 */
	private ArrayList<String> types = new ArrayList<String>();
	public static final String[] MEETING_TYPES = { "Budget Hearing", "Subcommittee", "Standing", "Briefing",
			"Work Session", "Other" };

	private ArrayList<Account> interestedAdvocates = new ArrayList<Account>();
	private ArrayList<Client> interestedClients = new ArrayList<Client>();

	@Override
	public String toString() {
		String text = "";
		// Dates print through Date.toString, and duration is the raw field rather than
		// getDuration, so "Unspecified" shows here unchanged.
		text += "UID:" + uid + "\n";
		text += "Name:" + committee + "\n";
		text += "Date:" + day + "\n";
		text += "Start:" + startTime + "\n";
		text += "Duration:" + duration + "\n";
		text += "subj: " + subject + "\n";
		text += "contact: " + contactInfo + "\n";
		text += "note: " + note + "\n";
		text += "changes: " + changes + "\n";
		text += "types: " + types + "\n";
		text += "location: " + location + "\n\n\n";
		return text;
	}

	public String toSimpleString() {
		// DATE - COMMITTEENAME
		String text = NHOntologyClientInterface.getDateText(startTime) + " - " + committee;
		return text;
	}

	public String getCommittee() {
		return committee;
	}

	public void setCommittee(String committee) {
		this.committee = committee;
	}

	public Date getDay() {
		return day;
	}

	public void setDay(Date day) {
		this.day = day;
	}

	public Date getStartTime() {
		return startTime;
	}

	public String getTimeText() {
		return NHOntologyClientInterface.makeDateTimeText(startTime);
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Resource getMeetingResource() {
		return meetingResource;
	}

	public void setMeetingResource(Resource meetingResource) {
		this.meetingResource = meetingResource;
	}

	@Override
	public int compareTo(Object o) {
		// Another meeting compares by startTime and a BillHearing by its getTime; any other object
		// falls back to the difference of hash codes, which carries no time order.
		if (o instanceof CommitteeMeeting) {
			CommitteeMeeting other = (CommitteeMeeting) o;
			return startTime.compareTo(other.startTime);
		} else if (o instanceof BillHearing) {
			BillHearing hearing = (BillHearing) o;
			return startTime.compareTo(hearing.getTime());
		}
		return this.hashCode() - o.hashCode();
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Override
	public int hashCode() {
		// Uses uid only, to match equals: for uid "A" the result is 31 * 1 + 65 = 96.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the same concrete class, so a subclass instance never equals a
		// CommitteeMeeting; two null uids also count as equal.
		if (getClass() != obj.getClass())
			return false;
		CommitteeMeeting other = (CommitteeMeeting) obj;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		return true;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getChangeNote() {
		return changes;
	}

	public void setChanges(String changes) {
		this.changes = changes;
	}

	public String getDuration() {
		// "Unspecified" reads as blank, so getEndTime gives it the default length.
		if (duration.equals("Unspecified")) {
			return "";
		}
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getChanges() {
		return changes;
	}

	public ArrayList<String> getTypes() {
		return types;
	}

	public void setTypes(ArrayList<String> types) {
		// Sorts the caller's own list in place and keeps that same list, so later changes the
		// caller makes to it show up here and can undo the order.
		Collections.sort(types);
		this.types = types;
	}

	/**
	 * Null start gives null. A known label adds its length: start 10:00 with "90 Minutes" gives
	 * 11:30. A non-blank unknown label adds nothing. A blank, "Unspecified" or null duration adds
	 * 30 minutes for group "JGS", otherwise 1 hour.
	 */
	public Date getEndTime() {
		Date endTime = new Date();
		if (startTime != null) {
			endTime = startTime;
		} else {
			return null;
		}

		// duration is tested for null before getDuration runs, since getDuration calls equals on
		// it; getDuration maps "Unspecified" to blank, so that label takes the default branch
		// below.
		if (duration != null && getDuration().trim().length() > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(startTime);
			// Matching is exact, case included, and at most one check below can match; a non-blank
			// label outside this list leaves cal at startTime, so the end equals the start.
			String value = duration;
			if (value.equals("15 Minutes")) {
				cal.add(Calendar.MINUTE, 15);
			}
			if (value.equals("20 Minutes")) {
				cal.add(Calendar.MINUTE, 20);
			}
			if (value.equals("30 Minutes")) {
				cal.add(Calendar.MINUTE, 30);
			}
			if (value.equals("45 Minutes")) {
				cal.add(Calendar.MINUTE, 45);
			}
			if (value.equals("90 Minutes")) {
				cal.add(Calendar.MINUTE, 90);
			}
			if (value.equals("1 Hour")) {
				// Adding to Calendar.HOUR moves the instant by whole hours, so "1 Hour" from 11:30
				// gives 12:30.
				cal.add(Calendar.HOUR, 1);
			}
			if (value.equals("2 Hours")) {
				cal.add(Calendar.HOUR, 2);
			}
			if (value.equals("3 Hours")) {
				cal.add(Calendar.HOUR, 3);
			}
			if (value.equals("4 Hours")) {
				cal.add(Calendar.HOUR, 4);
			}
			endTime = cal.getTime();
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(startTime);
			// Driver.groupName is read on every call, so the default length follows the group set
			// at that moment.
			if (Driver.groupName.equals("JGS")) {
				cal.add(Calendar.MINUTE, 30);
			} else {
				cal.add(Calendar.HOUR, 1);
			}
			endTime = cal.getTime();
		}
		return endTime;

	}

	public ArrayList<Account> getInterestedAdvocates() {
		return interestedAdvocates;
	}

	public void setInterestedAdvocates(ArrayList<Account> interestedAdvocates) {
		this.interestedAdvocates = interestedAdvocates;
	}

	public ArrayList<Client> getInterestedClients() {
		return interestedClients;
	}

	public void setInterestedClients(ArrayList<Client> interestedClients) {
		this.interestedClients = interestedClients;
	}

	public String getAlertMessageDescription() {
		// Same layout as toString without the UID and Date lines, again with the raw duration
		// text.
		String text = "";
		text += "Name:" + committee + "\n";
		text += "Start:" + startTime + "\n";
		text += "Duration:" + duration + "\n";
		text += "subj: " + subject + "\n";
		text += "contact: " + contactInfo + "\n";
		text += "note: " + note + "\n";
		text += "changes: " + changes + "\n";
		text += "types: " + types + "\n";
		text += "location: " + location + "\n\n\n";
		return text;
	}

	public Date getFixedTime() {
		// A null start is returned as null; otherwise the start is copied into a calendar with
		// seconds and milliseconds zeroed, then 4 hours are subtracted inside the window below and
		// 5 outside it, so 14:00:30 becomes 10:00:00 inside and 09:00:00 outside.
		Date time = startTime;
		if (time != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(time);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Changing the zone does not move the instant; only the add calls below change the
			// returned time.
			cal.setTimeZone(TimeZone.getTimeZone("America/New_York"));

			// check for DST
			Calendar dsStart = Calendar.getInstance();
			// Each bound starts from the current clock and overwrites only month, day, 12-hour
			// hour and year, so its minutes, seconds and AM/PM come from the moment of the call.
			dsStart.set(Calendar.MONTH, Calendar.MARCH);
			dsStart.set(Calendar.DAY_OF_MONTH, 8);
			dsStart.set(Calendar.HOUR, 2);
			dsStart.set(Calendar.YEAR, 2020);

			Calendar dsEnd = Calendar.getInstance();
			dsEnd.set(Calendar.MONTH, Calendar.NOVEMBER);
			dsEnd.set(Calendar.DAY_OF_MONTH, 1);
			dsEnd.set(Calendar.HOUR, 2);
			dsEnd.set(Calendar.YEAR, 2020);

			// getYear counts from 1900, hence the added 1900; a start in any other year takes the
			// 5-hour shift.
			if (time.after(dsStart.getTime()) && time.before(dsEnd.getTime())
					&& (time.getYear() + 1900) == dsEnd.get(Calendar.YEAR)) {
				cal.add(Calendar.HOUR, -4);
			} else {
				cal.add(Calendar.HOUR, -5);
			}
			// Both prints go to standard output on every call with a non-null start.
			System.out.println("in bill hearing fix before:" + cal.toString());
			Date fixedTime = cal.getTime();
			System.out.println("in bill hearing fix after:" + fixedTime);
			return fixedTime;
		}
		return time;
	}

	public boolean isMerged() {
		return isMerged;
	}

	public void setMerged(boolean isMerged) {
		this.isMerged = isMerged;
	}

	public ArrayList<Bill> getBills() {
		return bills;
	}

	public void setBills(ArrayList<Bill> bills) {
		this.bills = bills;
	}

	public Bill getBill() {
		return bill;
	}

	public void setBill(Bill bill) {
		this.bill = bill;
	}

	/**
	 * Appends to whatever list setBills last stored, so the caller's list grows as well.
	 */
	public void addBill(Bill bill) {
		bills.add(bill);
	}

}
