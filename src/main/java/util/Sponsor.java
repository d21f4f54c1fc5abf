/*
 * Describes a bill sponsor by name, legislator id, sponsor type and Resource. compareTo, equals
 * and hashCode look only at name and type, so the id and the Resource play no part in sorting, set
 * membership or map keys.
 */
package util;

import org.openrdf.model.Resource;

/**
 * A bill sponsor with its type ("primary", "prime", "cosponsor", "Request" and so on) and
 * legislator id. Two sponsors are equal when name and type match. Sorting puts primary sponsors
 * first and then orders by name.
 */
public class Sponsor implements Comparable {
	private String name = "";
	private String id = "";
	private String type = "";
	private Resource sponsorResource;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Resource getSponsorResource() {
		return sponsorResource;
	}

	public void setSponsorResource(Resource sponsorResource) {
		this.sponsorResource = sponsorResource;
	}

	@Override
	public String toString() {
		return "Sponsor [name=" + name + ", id=" + id + ", type=" + type + ", sponsorResource=" + sponsorResource + "]";
	}

	// Primary sponsors come before the others, then sponsors are ordered by name. Non-sponsor
	// objects are ordered by hash difference.
	@Override
	public int compareTo(Object obj) {
		if(obj instanceof Sponsor){
			Sponsor other = (Sponsor) obj;
			// Both spellings count as primary. The test is case-sensitive, so "Primary" ranks with
			// the other types.
			boolean thisPrime = "primary".equals(type) || "prime".equals(type);
			boolean otherPrime = "primary".equals(other.type) || "prime".equals(other.type);
			// For example, a "prime" sponsor named "Z" comes before a "cosponsor" named "A",
			// whatever the names.
			if(thisPrime && !otherPrime)
				return -1;
			if(otherPrime && !thisPrime)
				return 1;
			// Within the same group, null names sort as "" and names compare case-sensitively, so
			// "B" comes before "a".
			String thisName = (name == null) ? "" : name;
			String otherName = (other.name == null) ? "" : other.name;
			return thisName.compareTo(otherName);
		}
		return hashCode() - obj.hashCode();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the same two fields that equals compares, so equal sponsors always share a hash.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		Sponsor other = (Sponsor) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

}
