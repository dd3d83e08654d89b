package com.elmetia.validation;

/**
 * Accepts a phone number of exactly the length its country uses.
 */
public class CountryLengthRule implements Gate.Rule {

	private int length;

	public CountryLengthRule(int length) {
		this.length = length;
	}

	@Override
	public boolean accept(String text) {
		return text.length() == length;
	}
}
