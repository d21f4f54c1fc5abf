/*
 * Holds a file's path, display name, RDF resource and note, and orders documents by name.
 */
package util;

import java.io.File;

import org.openrdf.model.Resource;

public class Document implements Comparable {
	String path;
	String name;
	Resource fileResource;
	File file;
	String note;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Resource getFileResource() {
		return fileResource;
	}

	public void setFileResource(Resource fileResource) {
		this.fileResource = fileResource;
	}

	/**
	 * Builds a new File from path on each call; the file field from setFile is never read here and
	 * shows only in toString.
	 */
	public File getFile() {
		return new File(path);
	}

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public String toString() {
		return "Document [path=" + path + ", name=" + name + ", fileResource=" + fileResource + ", file=" + file
				+ ", note=" + note + "]";
	}

	@Override
	public int compareTo(Object obj) {
		// Documents order by name; any other object falls back to a hash difference taken in the
		// reverse order to CommitteeMeeting's.
		if (obj instanceof Document) {
			Document objDoc = (Document) obj;
			return getName().compareTo(objDoc.getName());
		} else {
			return obj.hashCode() - this.hashCode();
		}
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
