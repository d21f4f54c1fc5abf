/*
 * Pairs a committee name with a role type. Both start as the empty string, so an unset role reads
 * as blank rather than null.
 */
package util;

/**
 * A legislator's role on a committee, for example "Member", "Chair" or "Vice-Chair".
 */
public class Role {
	private String committee = "";
	private String type = "";

	public String getCommittee() {
		return committee;
	}

	public void setCommittee(String committee) {
		this.committee = committee;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
