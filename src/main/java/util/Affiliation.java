/*
 * Holds one affiliation's description, year and type as plain strings with no checks; every field
 * starts as "", so a fresh object returns no null until a setter is given one.
 */
package util;

/**
 * A legislator affiliation (education, organization or experience) as shown in the affiliations
 * table: description, year and type.
 */
public class Affiliation {
	private String description = "";
	private String year = "";
	private String type = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
