/*
 * Holds the five parts of a sent alert so that alerts can be compared. equals and hashCode both
 * cover all five fields, so records can go into a hash set or map, and a repeat alert is found by
 * lookup. There are only setters: a record is filled in and then compared, never read back.
 */
package util;

/**
 * A record of one alert sent: the recipient (an account or a client), the bill, the alert type
 * and the message. Two records are equal when all five match, which is how an alert already sent
 * is recognised.
 */
public class AlertRecord {
	private Account account;
	private Client client;
	private Bill bill;
	private String message;
	private String type;

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public void setBill(Bill bill) {
		this.bill = bill;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field is folded in as result * 31 plus its hash, with null counting as 0. This must
		// cover the same five fields that equals checks, or equal records could hash apart.
		result = prime * result + ((account == null) ? 0 : account.hashCode());
		result = prime * result + ((bill == null) ? 0 : bill.hashCode());
		result = prime * result + ((client == null) ? 0 : client.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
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
		AlertRecord other = (AlertRecord) obj;
		// Each pair of fields matches when both are null, or when the field's own equals says so.
		// Account, Client and Bill therefore decide their own equality.
		if (account == null) {
			if (other.account != null)
				return false;
		} else if (!account.equals(other.account))
			return false;
		if (bill == null) {
			if (other.bill != null)
				return false;
		} else if (!bill.equals(other.bill))
			return false;
		if (client == null) {
			if (other.client != null)
				return false;
		} else if (!client.equals(other.client))
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
}
