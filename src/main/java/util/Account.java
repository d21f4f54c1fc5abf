/*
 * Holds one team member's profile and login details. Identity rests only on the RDF account
 * resource: equals and hashCode ignore every name and contact field. Sorting and display use the
 * joined first and last name.
 */
package util;

import org.openrdf.model.Resource;

/**
 * A team member account. Accounts are identified by their RDF resource, and sort by full name.
 * toString gives the full name, so lists of accounts read as names.
 */
public class Account implements Comparable {
	/**
	 * Carrier names offered for cellProvider, shared by every account as one static array.
	 */
	public static String[] providers = new String[]{"AT&T", "Verizon", "T-Mobile", "Sprint", "US Cellular", "Virgin Mobile", "Boost Mobile", "Cricket", "MetroPCS"};

	/**
	 * String fields start as empty strings, so getters give "" rather than null until a setter
	 * stores something else, which may itself be null.
	 */
	private String username = "";
	private String password = "";
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String cell = "";
	private String cellProvider = "";
	private String role = "";
	private boolean canLogin;
	private Resource accountResource;
	private Resource groupResource;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * First and last name joined by a space. A missing part is left out, so a null or empty last
	 * name gives just the first name.
	 */
	public String getFullName() {
		// Example: first "Ann" and last "" gives "Ann " and trims to "Ann". First null and last
		// "Lee" gives " Lee" and trims to "Lee".
		String name = "";
		if(firstName != null)
			name += firstName;
		if(lastName != null)
			name += " " + lastName;
		return name.trim();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCell() {
		return cell;
	}

	public void setCell(String cell) {
		this.cell = cell;
	}

	public String getCellProvider() {
		return cellProvider;
	}

	public void setCellProvider(String cellProvider) {
		this.cellProvider = cellProvider;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isCanLogin() {
		return canLogin;
	}

	public void setCanLogin(boolean canLogin) {
		this.canLogin = canLogin;
	}

	public Resource getAccountResource() {
		return accountResource;
	}

	public void setAccountResource(Resource accountResource) {
		this.accountResource = accountResource;
	}

	public Resource getGroupResource() {
		return groupResource;
	}

	public void setGroupResource(Resource groupResource) {
		this.groupResource = groupResource;
	}

	@Override
	public String toString() {
		return getFullName();
	}

	// Orders by full name. Non-account objects are ordered by hash difference.
	@Override
	public int compareTo(Object obj) {
		// Two distinct accounts with the same full name compare as 0 here, while equals, based on
		// the resource, says they differ.
		if(obj instanceof Account){
			Account other = (Account) obj;
			return getFullName().compareTo(other.getFullName());
		}
		return hashCode() - obj.hashCode();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the resource counts, so an account with no resource always hashes to 31 (31 * 1 +
		// 0).
		result = prime * result + ((accountResource == null) ? 0 : accountResource.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class must match, so a subclass instance never equals a plain Account.
		if (getClass() != obj.getClass())
			return false;
		Account other = (Account) obj;
		// Two accounts that both lack a resource are equal whatever their names.
		if (accountResource == null) {
			if (other.accountResource != null)
				return false;
		} else if (!accountResource.equals(other.accountResource))
			return false;
		return true;
	}

}
