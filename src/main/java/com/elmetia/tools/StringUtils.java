package com.elmetia.tools;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Text helpers for sorting and searching names, Chinese ones by their pinyin.
 */
public class StringUtils {

	/**
	 * One shared format, set once below: lower case, no tone marks.
	 */
	private static final HanyuPinyinOutputFormat PINYIN = new HanyuPinyinOutputFormat();

	static {
		PINYIN.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		PINYIN.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static String nullIfEmpty(String text) {
		return TextUtils.isEmpty(text) ? null : text;
	}

	/**
	 * The name in lower-case Latin letters (Chinese characters as pinyin, syllables separated by
	 * spaces), or null for an empty name.
	 */
	public static String toPinyin(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		StringBuilder latin = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] readings = null;
			try {
				// Only Chinese characters give readings. Other characters give null.
				readings = PinyinHelper.toHanyuPinyinStringArray(c, PINYIN);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// The format above is a valid one.
			}
			if (readings != null && readings.length > 0) {
				// Each syllable is padded with spaces and the padding is collapsed below: "李明"
				// gives "li ming".
				latin.append(' ').append(readings[0]).append(' ');
			} else {
				// Other characters keep their place, lower-cased: "Tom 李" gives "tom li".
				latin.append(Character.toLowerCase(c));
			}
		}
		// Trims the padding at the ends and collapses runs of spaces to one.
		return latin.toString().trim().replaceAll("\\s+", " ");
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
		// "Tom 李明" gives "tom li ming", so the initials are "tlm".
		for (String word : pinyin.trim().split("\\s+")) {
			if (word.length() > 0) {
				initials.append(word.charAt(0));
			}
		}
		return initials.toString();
	}
}
