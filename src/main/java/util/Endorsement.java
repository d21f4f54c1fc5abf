/*
 * Holds a group's name and the endorsement year as strings that start as "", with no checks and no
 * ordering.
 */
package util;

/**
 * An endorsement of a legislator by a group in a given year.
 */
public class Endorsement {
	private String name = "";
	private String year = "";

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
}
