/*
 * Holds four text fields, each starting as the empty string, so getters return "" rather than null
 * until set. Year and score are kept as text, not numbers.
 */
package util;

/**
 * A score given to a legislator by a rating group for one year, on one subject.
 */
public class Rating {
	private String name = "";
	private String year = "";
	private String score = "";
	private String subject = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
