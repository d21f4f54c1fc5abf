/*
 * Wraps one subject name and sorts it ignoring case, with null read as "". equals is not
 * overridden, so two subjects with the same name compare as 0 but are not equal.
 */
package util;

/**
 * A bill subject heading. Subjects are ordered by name.
 */
public class BillSubject implements Comparable {
	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int compareTo(Object obj) {
		if(obj instanceof BillSubject){
			BillSubject objSubject = (BillSubject) obj;
			String thisName = name == null ? "" : name;
			String otherName = objSubject.name == null ? "" : objSubject.name;
			return thisName.compareToIgnoreCase(otherName);
		}else
			return(obj.hashCode()-this.hashCode());
	}
}
