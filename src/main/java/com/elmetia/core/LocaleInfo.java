package com.elmetia.core;

import java.util.Locale;

/**
 * Facts about the device's locale that choose the SDK's services and wording.
 */
public class LocaleInfo {

	/**
	 * 0 in China (the region with its own sign-in and share services), 1 elsewhere.
	 */
	public static int getRegion() {
		// Read on each call, so a locale change takes effect at once.
		return "CN".equals(Locale.getDefault().getCountry()) ? 0 : 1;
	}

	/**
	 * Whether accounts are known by phone number first, as in the China region; the others by
	 * email.
	 */
	public static boolean isPhoneFirst() {
		return getRegion() == 0;
	}

	/**
	 * Whether the locale's language puts spaces between words.
	 */
	public static boolean isWordSpacedLocale() {
		String language = Locale.getDefault().getLanguage();
		// Every other language counts as spaced, including an empty one.
		return !("zh".equals(language) || "ja".equals(language) || "th".equals(language));
	}
}
