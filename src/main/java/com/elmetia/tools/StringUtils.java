package com.elmetia.tools;

import android.icu.text.Transliterator;
import android.text.TextUtils;

/**
 * Text helpers for sorting and searching names, Chinese ones by their pinyin.
 */
public class StringUtils {

	private static Transliterator toLatin;

	public static String nullIfEmpty(String text) {
		return TextUtils.isEmpty(text) ? null : text;
	}

	/**
	 * The name in lower-case Latin letters (Chinese characters as pinyin, syllables separated by
	 * spaces), or null for an empty name.
	 */
	public static synchronized String toPinyin(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		if (toLatin == null) {
			toLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		return toLatin.transliterate(name);
	}

	/**
	 * The first letter of each word or Chinese syllable of the name, or null for an empty name.
	 */
	public static String getInitials(String name) {
		String pinyin = toPinyin(name);
		if (pinyin == null) {
			return null;
		}
		StringBuilder initials = new StringBuilder();
		for (String word : pinyin.trim().split("\\s+")) {
			if (word.length() > 0) {
				initials.append(word.charAt(0));
			}
		}
		return initials.toString();
	}
}
