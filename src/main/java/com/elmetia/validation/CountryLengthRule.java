package com.elmetia.validation;

/**
 * Accepts a phone number of exactly the length its country uses.
 */
public class CountryLengthRule extends LengthRule {

	public CountryLengthRule(int length) {
		// min equals max, e.g. 11 accepts exactly 11 characters.
		super(length, length);
	}
}
