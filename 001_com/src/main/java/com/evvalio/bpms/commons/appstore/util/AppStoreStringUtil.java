package com.evvalio.bpms.commons.appstore.util;

import java.util.regex.Pattern;

/**
 * Text of the app store's descriptions.
 */
public final class AppStoreStringUtil {

	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern SPACE = Pattern.compile("(&nbsp;|\\s)+");

	private AppStoreStringUtil() {
	}

	/**
	 * The text without HTML tags, runs of spaces made one; null gives "".
	 */
	public static String removeHtmlTag(String html) {
		if (html == null) {
			return "";
		}
		return SPACE.matcher(TAG.matcher(html).replaceAll("")).replaceAll(" ").trim();
	}

	/**
	 * The first length characters followed by more when the text is longer.
	 */
	public static String subString(String s, int length, String more) {
		if (s == null) {
			return "";
		}
		return s.length() <= length ? s : s.substring(0, length) + (more == null ? "" : more);
	}
}
