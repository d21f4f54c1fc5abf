/*
 * Combo box ordered by its selected value: an empty box sorts before a filled one, and two filled
 * boxes compare their values' text.
 */
package ui;

import com.vaadin.ui.ComboBox;

import main.Driver;

public class SortableComboBox extends ComboBox implements Comparable{
	
	@Override
	public int compareTo(Object o){
		if( o instanceof ComboBox){
			
			ComboBox cb = (ComboBox) o;
			Object val1 =  this.getValue();
			Object val2 =  cb.getValue();
			// Trace printed only in test mode.
			if(Driver.testMode)System.out.println("compare cb values:"+val1+"\t"+val2);
			//non empty fields sort after empty ones
			if( val1 != null && val2 == null ){
				return 1;
			}
			if( val1 == null && val2 != null ){
				return -1;
			}
			if( val1 == null || val2 == null ){
				return this.hashCode()-o.hashCode();
			}			
			
			// Text order, so "10" sorts before "9".
			return val1.toString().compareTo(val2.toString());
		}
	return this.hashCode() - o.hashCode();
		
	}
	

}
