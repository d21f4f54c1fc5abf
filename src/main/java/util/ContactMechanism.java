/*
 * Holds a type label and its info text for both sorting and duplicate removal. compareTo, equals
 * and hashCode all use the same two fields, so a sorted list groups each type's entries together
 * and a set drops exact repeats.
 */
package util;

/**
 * One piece of legislator contact information, such as a phone, email, address or website,
 * with its type label (for example "District Phone"). Sorted by type and then info; equal when
 * both match.
 */
public class ContactMechanism implements Comparable {
	private String type = "";
	private String info = "";

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		return "ContactMechanism [type=" + type + ", info=" + info + "]";
	}

	// Orders by type, then info. Non-contact objects are ordered by hash difference.
	@Override
	public int compareTo(Object obj) {
		if(obj instanceof ContactMechanism){
			ContactMechanism other = (ContactMechanism) obj;
			String thisType = (type == null) ? "" : type;
			String otherType = (other.type == null) ? "" : other.type;
			// Case-sensitive order on the type label, with a null type sorted like "", ahead of
			// any other label. For example "District Phone" comes before "Email" because 'D' sorts
			// before 'E'.
			int dif = thisType.compareTo(otherType);
			if(dif != 0)
				return dif;
			String thisInfo = (info == null) ? "" : info;
			String otherInfo = (other.info == null) ? "" : other.info;
			return thisInfo.compareTo(otherInfo);
		}
		return hashCode() - obj.hashCode();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds in info and then type with the 31 multiplier, null as 0, over the same fields that
		// equals checks.
		result = prime * result + ((info == null) ? 0 : info.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		ContactMechanism other = (ContactMechanism) obj;
		if (info == null) {
			if (other.info != null)
				return false;
		} else if (!info.equals(other.info))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

}
