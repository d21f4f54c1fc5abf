/*
 * Check box ordered by its checked state, unchecked before checked; if the other object is not a
 * check box, or a value is null, their hash codes decide.
 */
package ui;

import com.vaadin.ui.CheckBox;

public class SortableCheckBox extends CheckBox implements Comparable{
	
	@Override
	public int compareTo(Object o) {

		if( o instanceof CheckBox){
			CheckBox chB = (CheckBox) o;
			Boolean thisBool = this.booleanValue();
			Boolean chBool = chB.booleanValue();
			if( thisBool == null || chBool == null ){
				return this.hashCode() - o.hashCode();
			}

			return thisBool.compareTo(chBool);
		}
	return this.hashCode() - o.hashCode();
	}

}
