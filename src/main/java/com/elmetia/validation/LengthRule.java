package com.elmetia.validation;

/**
 * Accepts a text of min to max characters.
 */
public class LengthRule implements Gate.Rule {

	private int min;

	private int max;

	public LengthRule(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean accept(String text) {
		// Both ends are inclusive, e.g. 6 to 18 accepts 6 and 18. The length counts UTF-16 chars.
		return text.length() >= min && text.length() <= max;
	}
}
