package com.elmetia.validation;

/**
 * Accepts a text once it has at least the given number of characters (the phone screens use it
 * as their minimum length).
 */
public class MaxLengthFilter extends LengthRule {

	public MaxLengthFilter(int length) {
		// No String is longer than Integer.MAX_VALUE, so only the minimum applies.
		super(length, Integer.MAX_VALUE);
	}
}
