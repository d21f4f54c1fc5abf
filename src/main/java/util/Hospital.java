/*
 * Groups a hospital's name and address with the districts it falls in and the legislators for
 * them. Identity and ordering use different fields: equals and hashCode use only the RDF resource,
 * while compareTo uses the name. Two hospitals with the same name but different resources
 * therefore sort together yet stay distinct in a set. The list getters return the lists held in
 * the fields, so adding through them changes the hospital.
 */
package util;

import java.util.ArrayList;

import org.openrdf.model.Resource;

/**
 * A hospital with its address, districts and the legislators for those districts. Hospitals are
 * identified by their RDF resource and sorted by name.
 */
public class Hospital implements Comparable {
	private String name = "";
	private String address = "";
	/**
	 * District identifiers are kept as strings. Both lists start empty so that callers can add to
	 * them without a null check.
	 */
	private ArrayList<String> stateLegislativeDistricts = new ArrayList<String>();
	private ArrayList<String> congressionalDistricts = new ArrayList<String>();
	private ArrayList<Legislator> legs = new ArrayList<Legislator>();
	private Resource hospitalResource;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public ArrayList<String> getStateLegislativeDistricts() {
		return stateLegislativeDistricts;
	}

	public void setStateLegislativeDistricts(ArrayList<String> stateLegislativeDistricts) {
		this.stateLegislativeDistricts = stateLegislativeDistricts;
	}

	public ArrayList<String> getCongressionalDistricts() {
		return congressionalDistricts;
	}

	public void setCongressionalDistricts(ArrayList<String> congressionalDistricts) {
		this.congressionalDistricts = congressionalDistricts;
	}

	/**
	 * The legislators take no part in equality, hashing or toString.
	 */
	public ArrayList<Legislator> getLegs() {
		return legs;
	}

	public void setLegs(ArrayList<Legislator> legs) {
		this.legs = legs;
	}

	public Resource getHospitalResource() {
		return hospitalResource;
	}

	public void setHospitalResource(Resource hospitalResource) {
		this.hospitalResource = hospitalResource;
	}

	// The legislators are left out to keep the text short.
	@Override
	public String toString() {
		return "Hospital [name=" + name + ", address=" + address + ", stateLegislativeDistricts=" + stateLegislativeDistricts
				+ ", congressionalDistricts=" + congressionalDistricts + ", hospitalResource=" + hospitalResource + "]";
	}

	// Orders by name. Non-hospital objects are ordered by hash difference.
	@Override
	public int compareTo(Object obj) {
		if(obj instanceof Hospital){
			Hospital other = (Hospital) obj;
			String thisName = (name == null) ? "" : name;
			String otherName = (other.name == null) ? "" : other.name;
			// Case-sensitive name order with null read as "", so a hospital without a name sorts
			// ahead of named ones.
			return thisName.compareTo(otherName);
		}
		return hashCode() - obj.hashCode();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the resource counts, to match equals: two hospitals without a resource are equal
		// and hash alike.
		result = prime * result + ((hospitalResource == null) ? 0 : hospitalResource.hashCode());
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
		Hospital other = (Hospital) obj;
		if (hospitalResource == null) {
			if (other.hospitalResource != null)
				return false;
		} else if (!hospitalResource.equals(other.hospitalResource))
			return false;
		return true;
	}

}
