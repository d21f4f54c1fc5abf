/*
 * Holds one change record, as getValueChanges returns it: the resource and property that changed,
 * the old and new values, who changed them, when, a description, and flags for encryption,
 * addition and deletion. It has no logic, and every field starts as null or false until its setter
 * runs.
 */
package util;

import java.util.Date;

/**
 * One logged change to a property of a stored resource. Resources and the changer are held by
 * name. Encrypted changes keep both values encrypted.
 */
public class ValueChange {
	private String resourceName;
	private String propertyName;
	private String prevValue;
	private String newValue;
	private String changerResourceName;
	/**
	 * The Date object is stored and returned as given, so editing it later changes this record's
	 * time.
	 */
	private Date time;
	private String description;
	private boolean encrypted;
	/**
	 * add and delete are separate flags, and nothing here stops both being true or both being
	 * false.
	 */
	private boolean add;
	private boolean delete;

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPrevValue() {
		return prevValue;
	}

	public void setPrevValue(String prevValue) {
		this.prevValue = prevValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public String getChangerResourceName() {
		return changerResourceName;
	}

	public void setChangerResourceName(String changerResourceName) {
		this.changerResourceName = changerResourceName;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

}
