/*
 * Holds one vote value, the bill number it applies to, and its RDF resource, with plain accessors.
 * toString leaves out the resource. The fields are package-private, so other util classes can read
 * them directly.
 */
package util;

import org.openrdf.model.Resource;

public class Vote {
	String vote;
	String billNum;
	Resource voteResource;

	public String getVote() {
		return vote;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}

	public String getBillNum() {
		return billNum;
	}

	public void setBillNum(String billNum) {
		this.billNum = billNum;
	}

	@Override
	public String toString() {
		return "Vote [vote=" + vote + ", billNum=" + billNum + "]";
	}

	public Resource getVoteResource() {
		return voteResource;
	}

	public void setVoteResource(Resource voteResource) {
		this.voteResource = voteResource;
	}

}
