/*
 * Keeps the amount as the text it was given and parses it only inside compareTo, so any string can
 * be stored. Sorting then puts the biggest giver first.
 */
package util;

/**
 * A campaign contribution to a legislator: who gave, how much and in which election cycle.
 * Contributions sort by amount, largest first, then by name. An amount that is not a number, such
 * as "", counts as 0; a leading "$" and thousands commas are allowed.
 */
public class CampaignContribution implements Comparable {
	private String name = "";
	private String amount = "";
	private String cycle = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	@Override
	public int compareTo(Object obj) {
		if(obj instanceof CampaignContribution){
			CampaignContribution objContribution = (CampaignContribution) obj;
			double thisAmount = 0;
			double otherAmount = 0;
			try {
				// Strips "$" and commas before parsing, so "$1,500" reads as 1500. Anything that
				// cannot be parsed, a null amount included, is caught and leaves 0.
				thisAmount = Double.parseDouble(amount.replaceAll("[$,]", "").trim());
			} catch (Exception e) {
			}
			try {
				otherAmount = Double.parseDouble(objContribution.amount.replaceAll("[$,]", "").trim());
			} catch (Exception e) {
			}
			// The larger amount returns -1 so that it sorts first: 1500 against 250 gives -1.
			// Equal amounts fall through to a name order that ignores case.
			if(thisAmount != otherAmount)
				return thisAmount > otherAmount ? -1 : 1;
			String thisName = name == null ? "" : name;
			String otherName = objContribution.name == null ? "" : objContribution.name;
			return thisName.compareToIgnoreCase(otherName);
		}else
			return(obj.hashCode()-this.hashCode());
	}
}
