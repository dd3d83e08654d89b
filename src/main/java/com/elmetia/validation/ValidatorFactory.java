package com.elmetia.validation;

import java.util.regex.Pattern;

/**
 * The shared rules and formats of the input fields.
 */
public class ValidatorFactory {

	/**
	 * matches() must cover the whole text, so any leading or trailing space makes it fail.
	 */
	private static final Pattern EMAIL = Pattern
			.compile("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$");

	/**
	 * Accepts any text that is not empty.
	 */
	public static Gate.Rule defaultRule() {
		return new LengthRule(1, Integer.MAX_VALUE);
	}

	public static Gate.Rule createEmailRule() {
		return new Gate.Rule() {
			@Override
			public boolean accept(String text) {
				// A null text throws here instead of being rejected.
				return EMAIL.matcher(text).matches();
			}
		};
	}

	/**
	 * Leaves out the spaces around the text.
	 */
	public static InputValidator.Format defaultFormat() {
		return new InputValidator.Format() {
			@Override
			public String format(String text) {
				// trim() also removes tabs, newlines and other control characters at both ends.
				return text.trim();
			}
		};
	}
}
