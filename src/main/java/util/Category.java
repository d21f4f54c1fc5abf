/*
 * Carries a category's name, keyword list, email string and RDF resource. Identity rests on the
 * name alone: equals, hashCode and compareTo all use only the name. Two categories with the same
 * name but different keywords or resource therefore count as the same in sets and sorts.
 */
package util;

import java.util.ArrayList;

import org.openrdf.model.Resource;

/**
 * A bill category with its keywords and alert emails. Categories are identified and sorted by
 * name.
 */
public class Category implements Comparable {
	private String name = "";
	private ArrayList<String> keywords = new ArrayList<String>();
	private String emails = "";
	private Resource catResource;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the list held in the field itself, so a caller that adds to it changes this
	 * category's keywords.
	 */
	public ArrayList<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(ArrayList<String> keywords) {
		this.keywords = keywords;
	}

	public String getEmails() {
		return emails;
	}

	public void setEmails(String emails) {
		this.emails = emails;
	}

	public Resource getCatResource() {
		return catResource;
	}

	public void setCatResource(Resource catResource) {
		this.catResource = catResource;
	}

	@Override
	public String toString() {
		return "Category [name=" + name + ", keywords=" + keywords + ", emails=" + emails + ", catResource=" + catResource + "]";
	}

	// Orders by name. Non-category objects are ordered by hash difference.
	@Override
	public int compareTo(Object obj) {
		if(obj instanceof Category){
			Category other = (Category) obj;
			// Plain String order, which is case-sensitive, so uppercase names sort before
			// lowercase ones; BillSubject, by contrast, ignores case.
			return getName().compareTo(other.getName());
		}
		return hashCode() - obj.hashCode();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the name only, to match equals.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		Category other = (Category) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

}
