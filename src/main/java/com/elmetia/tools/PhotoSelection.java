package com.elmetia.tools;

/**
 * How many photos the next photo pick may select.
 */
public class PhotoSelection {
	/**
	 * Stays at the last value set and applies to every later pick until changed again.
	 */
	public static int maxCount = 1;

	public static void setMaxCount(int count) {
		maxCount = count;
	}
}
