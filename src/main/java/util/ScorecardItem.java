/*
 * Holds one scorecard entry as a mutable bean: a weight, a position string, RDF resources for the
 * entry, its vote summary and its bill, plus the bill number used for ordering. Sorting places
 * empty bill numbers first. It then groups by the first character of the bill number and orders
 * within a group by the number `Bill.getJustBillNum` extracts.
 */
package util;

import org.openrdf.model.Resource;

public class ScorecardItem implements Comparable
{
	private Resource scorecardItemResource;
	private double weight;
	private Resource voteSummaryResource;
	private Resource billResource;
	private String position;
	private String billNum;
	
	public ScorecardItem() {
		
	}

	public Resource getScorecardItemResource() {
		return scorecardItemResource;
	}

	public void setScorecardItemResource(Resource scorecardItemResource) {
		this.scorecardItemResource = scorecardItemResource;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public Resource getVoteSummaryResource() {
		return voteSummaryResource;
	}

	public void setVoteSummaryResource(Resource voteSummaryResource) {
		this.voteSummaryResource = voteSummaryResource;
	}

	public Resource getBillResource() {
		return billResource;
	}

	public void setBillResource(Resource billResource) {
		this.billResource = billResource;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	@Override
	public String toString() {
		return "ScorecardItem [scorecardItemResource="
				+ scorecardItemResource + ", weight=" + weight
				+ ", voteSummaryResource=" + voteSummaryResource
				+ ", billResource=" + billResource + ", position=" + position
				+ ", billNum=" + billNum + "]";
	}

	@Override
	public int compareTo(Object o) {
		if (o instanceof ScorecardItem) {
			ScorecardItem otherItem = (ScorecardItem)o;
			
			// Empty bill numbers sort before non-empty ones, and two empty ones are equal. A null bill
			// number throws.
			if (getBillNum().equals("") || otherItem.getBillNum().equals("")) {
				// With this bill number empty and the other `H5`, the result is 0 - 1 = -1. With
				// the two swapped it is 1 - 0 = 1, and two empty numbers give 1 - 1 = 0.
				return (otherItem.getBillNum().equals("") ? 1 : 0) - (getBillNum().equals("") ? 1 : 0);
			} else {
				// When the leading characters match, the order is the difference of the numeric
				// values `Bill.getJustBillNum` returns for the two bill numbers.
				if (getBillNum().charAt(0) == otherItem.getBillNum().charAt(0)) {
					return Bill.getJustBillNum(getBillNum())-Bill.getJustBillNum(otherItem.getBillNum());
				} else {
					// Different leading characters order by character code, so an `H` bill against
					// an `S` bill gives 72 - 83 = -11.
					return getBillNum().charAt(0)-otherItem.getBillNum().charAt(0);
				}
			}
		} else {
			// Against any object that is not a `ScorecardItem`, the difference of hash codes
			// decides the order.
			return hashCode()-o.hashCode();
		}
	}

	public String getBillNum() {
		return billNum;
	}
	
	public void setBillNum(String billNum) {
		this.billNum = billNum;
	}
}
