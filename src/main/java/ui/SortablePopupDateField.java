/*
 * Date field ordered chronologically by its date; if either date is missing, or the other object
 * is not a date field, hash codes decide.
 */
package ui;

import com.vaadin.ui.PopupDateField;

import java.util.Date;

public class SortablePopupDateField extends PopupDateField implements Comparable{
	
	@Override
	public int compareTo(Object o) {
		
		if( o instanceof PopupDateField){
		
			PopupDateField pdf = (PopupDateField) o;
			Object first = this.getValue();
			Object second =  pdf.getValue();
			if(first == null || second == null){
				return this.hashCode() - o.hashCode();
			}
			return ((Date)first).compareTo((Date)second);
		}
		return this.hashCode() - o.hashCode();
	}

}
