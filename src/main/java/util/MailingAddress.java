/*
 * Stores each address part as a string and builds the display form in toString. compareTo uses
 * that same display form to break ties, so any change to the layout also changes the sort order.
 */
package util;

/**
 * A postal address of a legislator, held both in parts and as the raw text it was read from.
 * Every field starts as "". Office addresses, those with a room or a building, sort before the
 * others, so a Capitol address comes ahead of a district address; ties are ordered by the address
 * text.
 */
public class MailingAddress implements Comparable {
	private String room = "";
	private String building = "";
	private String street = "";
	private String city = "";
	private String state = "";
	private String zip = "";
	private String raw = "";

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getBuilding() {
		return building;
	}

	public void setBuilding(String building) {
		this.building = building;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getRaw() {
		return raw;
	}

	public void setRaw(String raw) {
		this.raw = raw;
	}

	/**
	 * The address on up to three lines, for example "Room 105, State House\n107 North Main
	 * Street\nConcord, NH 03301". Empty parts are left out. With no parts at all the raw text is
	 * returned.
	 */
	@Override
	public String toString() {
		String line1 = "";
		if(room != null && room.trim().length() > 0){
			// A room that already starts with "room", in any case, is kept as it is; a bare "105"
			// becomes "Room 105".
			if(room.trim().toLowerCase().startsWith("room"))
				line1 += room.trim();
			else
				line1 += "Room " + room.trim();
		}
		if(building != null && building.trim().length() > 0){
			if(line1.length() > 0)
				line1 += ", ";
			line1 += building.trim();
		}
		String line2 = street == null ? "" : street.trim();
		String line3 = city == null ? "" : city.trim();
		if(state != null && state.trim().length() > 0){
			if(line3.length() > 0)
				line3 += ", ";
			line3 += state.trim();
		}
		if(zip != null && zip.trim().length() > 0){
			if(line3.length() > 0)
				line3 += " ";
			line3 += zip.trim();
		}
		String text = "";
		if(line1.length() > 0)
			text += line1 + "\n";
		if(line2.length() > 0)
			text += line2 + "\n";
		if(line3.length() > 0)
			text += line3 + "\n";
		// Falls back to raw only when every part is blank. trim then drops the newline after the
		// last line.
		if(text.length() == 0)
			return raw == null ? "" : raw;
		return text.trim();
	}

	@Override
	public int compareTo(Object obj) {
		if(obj instanceof MailingAddress){
			MailingAddress objAddress = (MailingAddress) obj;
			// An office address is one with a non-blank room or building. An office address
			// returns -1 against a non-office one, which puts it first.
			boolean thisOffice = (room != null && room.trim().length() > 0) || (building != null && building.trim().length() > 0);
			boolean otherOffice = (objAddress.room != null && objAddress.room.trim().length() > 0)
					|| (objAddress.building != null && objAddress.building.trim().length() > 0);
			if(thisOffice != otherOffice)
				return thisOffice ? -1 : 1;
			// Both sides are of the same kind here, so the formatted text decides, in
			// case-sensitive order.
			return this.toString().compareTo(objAddress.toString());
		}else
			return(obj.hashCode()-this.hashCode());
	}
}
