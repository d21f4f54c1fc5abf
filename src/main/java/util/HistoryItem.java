/*
 * Plain holder for one history entry with a calendar date, a legislative date, a chamber and a
 * description; setters accept any value, null included, and toString prints all four fields.
 */
package util;

import java.util.Date;

public class HistoryItem {
	private Date calendarDate;
	private Date legislativeDate;
	private String chamber;
	private String desc;

	public Date getCalendarDate() {
		return calendarDate;
	}

	public void setCalendarDate(Date calendarDate) {
		this.calendarDate = calendarDate;
	}

	public Date getLegislativeDate() {
		return legislativeDate;
	}

	public void setLegislativeDate(Date legislativeDate) {
		this.legislativeDate = legislativeDate;
	}

	public String getChamber() {
		return chamber;
	}

	public void setChamber(String chamber) {
		this.chamber = chamber;
	}

	/**
	 * Reads the field desc, which toString prints under that same short name.
	 */
	public String getDescription() {
		return desc;
	}

	public void setDescription(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return "HistoryItem [calendarDate=" + calendarDate + ", legislativeDate=" + legislativeDate + ", chamber="
				+ chamber + ", desc=" + desc + "]";
	}

}
