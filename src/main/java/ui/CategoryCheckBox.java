/*
 * Makes check boxes sortable by the Category each one holds as its data.
 */
package ui;

import com.vaadin.ui.CheckBox;

import util.Category;

public class CategoryCheckBox extends CheckBox implements Comparable {
	public int compareTo(Object o) {
		if ( o instanceof CategoryCheckBox ) {
			CategoryCheckBox other = (CategoryCheckBox)o;
			// Both boxes must hold a Category as data, or the cast throws.
			Category thisCat = (Category)getData();
			Category otherCat = (Category)other.getData();
			return thisCat.compareTo(otherCat) ;
		}
		else return this.hashCode() - o.hashCode() ;
	}
}
