/*
 * Carries every field scraped for one committee as text, plus lists of member names, meeting dates
 * and report documents. Identity rests on the name alone: equals, hashCode and compareTo all read
 * only name. Two entries with the same name but different years or bills therefore count as one in
 * sets and maps and tie when sorted. toString prints every field, the three lists included, for
 * logging.
 */
package util;

import java.util.ArrayList;

/**
 * A statutory or study committee scraped from the legislature site, with its meetings, members
 * and reports. Committees are identified and sorted by name.
 */
public class StatutoryStudyCommittee implements Comparable {
	/**
	 * This is the key for equality, hashing and sorting. It starts as "", so two committees whose
	 * names were never set are equal.
	 */
	private String name = "";
	private String title = "";
	private String url = "";
	/**
	 * These text fields all start as "" and hold dates and counts as plain text; nothing here
	 * parses or checks them.
	 */
	private String year = "";
	private String billNumber = "";
	private String effectiveDate = "";
	private String amendingBills = "";
	private String law = "";
	private String rsa = "";
	private String reportFiled = "";
	private String status = "";
	private String finalReportDue = "";
	private String firstMeeting = "";
	private String quorum = "";
	private String report = "";
	private String termination = "";
	/**
	 * The three lists start empty. Their setters keep the caller's own list, so a caller who edits
	 * that list afterwards changes this committee.
	 */
	private ArrayList<String> memberNames = new ArrayList<String>();
	private ArrayList<String> meetingDates = new ArrayList<String>();
	private ArrayList<BillDocument> reports = new ArrayList<BillDocument>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public String getAmendingBills() {
		return amendingBills;
	}

	public void setAmendingBills(String amendingBills) {
		this.amendingBills = amendingBills;
	}

	public String getLaw() {
		return law;
	}

	public void setLaw(String law) {
		this.law = law;
	}

	public String getRsa() {
		return rsa;
	}

	public void setRsa(String rsa) {
		this.rsa = rsa;
	}

	public String getReportFiled() {
		return reportFiled;
	}

	public void setReportFiled(String reportFiled) {
		this.reportFiled = reportFiled;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFinalReportDue() {
		return finalReportDue;
	}

	public void setFinalReportDue(String finalReportDue) {
		this.finalReportDue = finalReportDue;
	}

	public String getFirstMeeting() {
		return firstMeeting;
	}

	public void setFirstMeeting(String firstMeeting) {
		this.firstMeeting = firstMeeting;
	}

	public String getQuorum() {
		return quorum;
	}

	public void setQuorum(String quorum) {
		this.quorum = quorum;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public String getTermination() {
		return termination;
	}

	public void setTermination(String termination) {
		this.termination = termination;
	}

	public ArrayList<String> getMemberNames() {
		return memberNames;
	}

	public void setMemberNames(ArrayList<String> memberNames) {
		this.memberNames = memberNames;
	}

	public ArrayList<String> getMeetingDates() {
		return meetingDates;
	}

	public void setMeetingDates(ArrayList<String> meetingDates) {
		this.meetingDates = meetingDates;
	}

	public ArrayList<BillDocument> getReports() {
		return reports;
	}

	public void setReports(ArrayList<BillDocument> reports) {
		this.reports = reports;
	}

	@Override
	public String toString() {
		// The lists are printed through ArrayList.toString, which calls each element's own
		// toString.
		return "StatutoryStudyCommittee [name=" + name + ", title=" + title + ", url=" + url + ", year=" + year
				+ ", billNumber=" + billNumber + ", effectiveDate=" + effectiveDate + ", amendingBills=" + amendingBills + ", law=" + law
				+ ", rsa=" + rsa + ", reportFiled=" + reportFiled + ", status=" + status + ", finalReportDue=" + finalReportDue
				+ ", firstMeeting=" + firstMeeting + ", quorum=" + quorum + ", report=" + report + ", termination=" + termination
				+ ", memberNames=" + memberNames + ", meetingDates=" + meetingDates + ", reports=" + reports + "]";
	}

	// Orders by name. Non-committee objects are ordered by hash difference.
	@Override
	public int compareTo(Object obj) {
		if(obj instanceof StatutoryStudyCommittee){
			StatutoryStudyCommittee other = (StatutoryStudyCommittee) obj;
			// A null name is read as "", which sorts before any other name.
			String thisName = (name == null) ? "" : name;
			String otherName = (other.name == null) ? "" : other.name;
			// Names compare case-sensitively, so "Zoning" sorts before "agriculture" because
			// upper-case letters come first.
			return thisName.compareTo(otherName);
		}
		return hashCode() - obj.hashCode();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the only field equals compares, so committees that are equal by name always share
		// a hash.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		StatutoryStudyCommittee other = (StatutoryStudyCommittee) obj;
		// Two null names count as equal; a null name and a non-null name do not.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

}
