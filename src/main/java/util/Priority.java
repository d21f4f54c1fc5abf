/*
 * A shared constant array of the three labels, listed from highest to lowest.
 */
package util;

/**
 * The priority levels a client can give a bill.
 */
public class Priority {
	public static final String[] PRIOIRTY_OPTIONS = {"High", "Medium", "Low"};
}
