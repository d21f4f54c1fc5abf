/*
 * Pairs a legislator's stated intention on a vote with an actual value and a note, and links each
 * record to RDF resources for the intention itself, the vote, the legislator and the bill. Every
 * field starts null and is set only through the accessors. With no equals or hashCode, instances
 * compare by identity.
 */
package util;

import org.openrdf.model.Resource;

public class LegislatorIntention {
	

	private Resource legIntentionResource;
	private Resource voteResoure;
	private Resource legResoure;
	private Resource billResource;
	
	private String intention;
	private String note;
	
	private String actual;
	public Resource getLegIntentionResource() {
		return legIntentionResource;
	}
	public void setLegIntentionResource(Resource legIntentionResource) {
		this.legIntentionResource = legIntentionResource;
	}
	public Resource getVoteResoure() {
		return voteResoure;
	}
	public void setVoteResoure(Resource voteResoure) {
		this.voteResoure = voteResoure;
	}
	public String getIntention() {
		return intention;
	}
	public void setIntention(String intention) {
		this.intention = intention;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getActual() {
		return actual;
	}
	public void setActual(String actual) {
		this.actual = actual;
	}

	@Override
	public String toString(){
		// Lists the intention resource, the vote resource and the three strings, but leaves out
		// the legislator and bill resources.
		return "LegislatorIntention [legIntentionResource="
				+ legIntentionResource + ", voteResoure=" + voteResoure + ", intention=" + intention + ", note=" + note + ", actual=" + actual + "]";
	}
	public Resource getLegResoure() {
		return legResoure;
	}
	public void setLegResoure(Resource legResoure) {
		this.legResoure = legResoure;
	}
	public Resource getBillResource() {
		return billResource;
	}
	public void setBillResource(Resource billResource) {
		this.billResource = billResource;
	}
	

}
