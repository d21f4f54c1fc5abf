/*
 * Common type for calendar entries: Comparable, with equals redeclared.
 */
package util;

public interface CalendarItem extends Comparable {
	boolean equals(Object obj);
}
