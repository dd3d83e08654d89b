package com.elmetia.user;

/**
 * A country a phone number can belong to: its ISO code, dialling code (without "+") and name.
 */
public class Country {

	public String isoCode;

	/**
	 * Put "+" in front when showing it, e.g. "44" as "+44".
	 */
	public String dialCode;

	public String name;
}
