/*
 * Holds one saved search as a mutable bean: a type, its value list, a description, an auto-run
 * flag, the RDF resource it corresponds to, and the accounts that receive it. Instances sort by
 * description. Recipients can be replaced wholesale through the setter or changed one at a time
 * through add and remove.
 */
package util;

import java.util.ArrayList;

import org.openrdf.model.Resource;

public class SavedSearch implements Comparable
{
	private String type;
	private ArrayList<String> values;
	private String desc;
	private boolean autoRun;
	private Resource searchResource;
	private ArrayList<Account> recipients;
	
	/**
	 * Only the recipient list is created here. The values list, description and resource stay null
	 * until set, so callers must expect null from their getters.
	 */
	public SavedSearch() {
		recipients = new ArrayList<Account>();
	}

	public boolean isAutoRun() {
		return autoRun;
	}

	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return "SavedSearch [type=" + type + ", values=" + values + ", desc="
				+ desc + ", autoRun=" + autoRun + ", searchResource="
				+ searchResource + ", recipients=" + recipients + "]";
	}

	public Resource getSearchResource() {
		return searchResource;
	}

	public void setSearchResource(Resource searchResource) {
		this.searchResource = searchResource;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<String> getValues() {
		return values;
	}

	public void setValues(ArrayList<String> values) {
		this.values = values;
	}

	/**
	 * Two saved searches compare by description in case-sensitive `String` order, and a null
	 * description on this object throws. Against any other type, the difference of hash codes is
	 * returned.
	 */
	public int compareTo(Object obj) {
		if (obj instanceof SavedSearch) {
			return desc.compareTo(((SavedSearch)obj).desc);
		} else {
			return hashCode()-obj.hashCode();
		}
	}

	public ArrayList<Account> getRecipients() {
		return recipients;
	}

	public void setRecipients(ArrayList<Account> recipients) {
		this.recipients = recipients;
	}
	
	public void addRecipient(Account acct) {
		recipients.add(acct);
	}
	
	/**
	 * Removes the first recipient equal to `acct` by `equals`; an account not in the list leaves
	 * it unchanged.
	 */
	public void removeRecipient(Account acct) {
		recipients.remove(acct);
	}
}
