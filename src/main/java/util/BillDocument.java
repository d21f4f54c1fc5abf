/*
 * Holds a document's display name and link as strings that start as "". equals and hashCode cover
 * both, so duplicate links can be dropped through a set; toString gives the text for printing.
 */
package util;

/**
 * A named link to a bill document such as a text version, amendment or roll call. Two documents
 * are equal when name and url both match.
 */
public class BillDocument {
	private String name = "";
	private String url = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "BillDocument [name=" + name + ", url=" + url + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Must cover exactly the fields that equals checks, or equal documents could land in
		// different hash buckets.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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
		BillDocument other = (BillDocument) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

}
