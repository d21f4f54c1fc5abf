/*
 * Holds four name parts and does no splitting or joining itself. Each getter returns "" until its
 * setter is called, and from then on exactly what was passed, null included.
 */
package util;

/**
 * A name split into its parts. Every part starts as "".
 */
public class StructuredName {
	private String firstName = "";
	private String initial = "";
	private String lastName = "";
	private String suffix = "";

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getInitial() {
		return initial;
	}

	public void setInitial(String initial) {
		this.initial = initial;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
