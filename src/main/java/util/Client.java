/*
 * Holds a client's name, abbreviation, password, email, category resources and keywords. Identity
 * rests on name and abbrev alone: equals and hashCode use both, and compareTo orders by name only.
 * getUpdateMap compares this record with a replacement and reports each differing field under a
 * property key.
 */
package util;

import java.util.ArrayList;
import java.util.HashMap;

import main.Driver;

import org.openrdf.model.Resource;

public class Client implements Comparable{
	private String name="";
	private String abbrev="";
	private String password="";
	private String email="";
	private ArrayList<Resource> categories= new ArrayList<Resource>();	
	private Resource clientResource;
	private ArrayList<String> keywords= new ArrayList<String>();
	public Client(){
	}
	public Client(String initName){
		this.name =initName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}	
	@Override
	public String toString(){
		// Test mode prints every field. Otherwise the email is appended unless it is null or the
		// literal text "null".
		if(Driver.testMode)
			return "Client [name=" + name + ", abbrev=" + abbrev + ", password=" + password + ", email=" + email
				+ ", categories=" + categories + ", clientResource=" + clientResource + ", keywords=" + keywords
				+ "]";
		else if(email!=null && !email.equals("null"))
			return name+"("+abbrev+") - "+email;
		else
			return name+"("+abbrev+")";
	}
	public ArrayList<String> getCategoryNames(){
		return null;
	}
	@Override
	public int compareTo(Object obj) {
		if(obj instanceof Client){
		Client objClient= (Client) obj;
		// Orders by name only, so two clients with the same name but different abbrev compare as 0
		// while being unequal; non-Client arguments fall back to a hash difference.
		return this.getName().compareTo(objClient.getName());
		}else
			return(obj.hashCode()-this.hashCode());
	}	
	/**
	 * Only changed fields get an entry; e.g. if only the email differs, the map holds just
	 * hasClientEmail. A null name or abbrev here throws, while a null password or email here is
	 * always reported as changed.
	 */
	public HashMap getUpdateMap(Client newClient){
		HashMap map = new HashMap();
		if(!this.name.equals(newClient.name))
			map.put("hasClientName", newClient.name);
		if(!this.abbrev.equals(newClient.abbrev))
			map.put("hasClientAbbrev", newClient.abbrev);
		if(this.password==null||!this.password.equals(newClient.password))
			map.put("hasClientPassword", newClient.password);
		if(this.email==null||!this.email.equals(newClient.email))
			map.put("hasClientEmail", newClient.email);
		return map;
	}
	public ArrayList<Resource> getCategories() {
		return categories;
	}
	public void setCategories(ArrayList<Resource> categories) {
		this.categories = categories;		
	}
	public Resource getClientResource() {
		return clientResource;
	}
	public void setClientResource(Resource clientResource) {
		this.clientResource = clientResource;
	}
	public void addCategory(Resource categoryResource){
		this.categories.add(categoryResource);
	}
	public String getAbbrev() {
		// Trimmed on read, while equals and hashCode use the raw stored value, so " AB" and "AB"
		// read the same but make unequal clients.
		return abbrev.trim();
	}
	public void setAbbrev(String abbrev) {
		this.abbrev = abbrev;
	}	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((abbrev == null) ? 0 : abbrev.hashCode());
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
		Client other = (Client) obj;
		if (abbrev == null) {
			if (other.abbrev != null)
				return false;
		} else if (!abbrev.equals(other.abbrev))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public ArrayList<String> getKeywords() {
		return keywords;
	}
	public void setKeywords(ArrayList<String> keywords) {
		this.keywords = keywords;
	}
	
}
