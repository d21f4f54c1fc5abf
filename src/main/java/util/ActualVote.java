/*
 * Holds one vote string, empty until set, and prints it in a bracketed debugging form.
 */
package util;

/**
 * A legislator's recorded vote on a roll call, such as "Yea" or "Nay".
 */
public class ActualVote {
	private String vote = "";

	public String getVote() {
		return vote;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}

	@Override
	public String toString() {
		return "ActualVote [vote=" + vote + "]";
	}
}
