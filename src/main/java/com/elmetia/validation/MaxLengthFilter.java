package com.elmetia.validation;

/**
 * Accepts a text once it has at least the given number of characters (the phone screens use it
 * as their minimum length).
 */
public class MaxLengthFilter implements Gate.Rule {

	private int length;

	public MaxLengthFilter(int length) {
		this.length = length;
	}

	@Override
	public boolean accept(String text) {
		return text.length() >= length;
	}
}
