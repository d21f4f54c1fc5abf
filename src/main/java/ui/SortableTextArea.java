/*
 * Text area ordered by its text in case-sensitive order, for example "Zeta" before "alpha"; a
 * missing value or another type falls back to hash codes.
 */
package ui;

import com.vaadin.ui.TextArea;

public class SortableTextArea extends TextArea implements Comparable{

	@Override
	public int compareTo(Object o) {
		
		if( o instanceof TextArea){
			
			TextArea tb = (TextArea) o;
			Object val1 =  this.getValue();
			Object val2 =  tb.getValue();
			
			if(val1 != null && val2 != null)
				return val1.toString().compareTo(val2.toString());
			else
				return this.hashCode() - o.hashCode();
		}
		return this.hashCode() - o.hashCode();
	}

}
