/*
 * Holds one selectable position, its optional weight cap and its Resource. compareTo, equals and
 * hashCode read only position and maxWeight. The setters change fields in place, so an option held
 * in a hashed set or sorted list must not be edited while it is there.
 */
package util;

import org.openrdf.model.Resource;

/**
 * A position a user can take on a bill, with an optional maximum weight; a max weight of -1 means
 * the position is not weighted. Options sort by position text. Equality and hash use only the
 * position and the max weight, not the resource, so an option rebuilt from form values matches
 * the stored one when nothing was edited.
 */
public class PositionOption implements Comparable {
	private String position = "";
	/**
	 * -1 is the unweighted marker that toString tests for. Any other value, including 0, is shown
	 * as a weight.
	 */
	private int maxWeight = -1;
	private Resource optionResource;

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getMaxWeight() {
		return maxWeight;
	}

	public void setMaxWeight(int maxWeight) {
		this.maxWeight = maxWeight;
	}

	public Resource getOptionResource() {
		return optionResource;
	}

	public void setOptionResource(Resource optionResource) {
		this.optionResource = optionResource;
	}

	/**
	 * The position, with the weight when there is one: "Support (max weight 5)" or "Oppose".
	 */
	@Override
	public String toString() {
		if(maxWeight == -1)
			return position;
		else
			return position + " (max weight " + maxWeight + ")";
	}

	@Override
	public int compareTo(Object obj) {
		if(obj instanceof PositionOption){
			PositionOption objOption = (PositionOption) obj;
			// A null position sorts as the empty string, ahead of any non-empty text.
			String thisPosition = position == null ? "" : position;
			String otherPosition = objOption.position == null ? "" : objOption.position;
			// compareToIgnoreCase makes "support" and "Support" tie here, which leaves the weight
			// to decide the order.
			int result = thisPosition.compareToIgnoreCase(otherPosition);
			if(result != 0)
				return result;
			// When the text ties, the weight decides: an unweighted option (-1) comes before one
			// weighted 5, since -1 - 5 = -6.
			return maxWeight - objOption.maxWeight;
		}else
			return(obj.hashCode()-this.hashCode());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + maxWeight;
		result = prime * result + ((position == null) ? 0 : position.hashCode());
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
		PositionOption other = (PositionOption) obj;
		if (maxWeight != other.maxWeight)
			return false;
		if (position == null) {
			if (other.position != null)
				return false;
		} else if (!position.equals(other.position))
			return false;
		return true;
	}
}
