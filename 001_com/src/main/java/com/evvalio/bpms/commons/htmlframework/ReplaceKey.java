/*
 * Expands macro tags and then language tags in a template string in one left-to-right pass each,
 * with no state kept between calls. The six-argument replace scans for a start mark, then the
 * first end mark after it, and checks that the text between them is a tag name. It then
 * substitutes the value, drops the tag or copies the start mark through. After that,
 * replaceI18NTag swaps each language tag for I18nRes.findValue of its key in the user's language.
 * Language tags are expanded after macros, so language tags that come from macro values are
 * translated as well.
 */
package com.evvalio.bpms.commons.htmlframework;

import java.util.Map;

import com.evvalio.i18n.I18nRes;

/**
 * Merges macros into a template: each tag <code>&lt;#name&gt;</code> (or another pair of start
 * and end marks, e.g. <code>[#name]</code>) is replaced by the value of name, and each
 * <code>&lt;I18N#text&gt;</code> by the text in the user's language.
 */
public class ReplaceKey {

	public static final String TAG_START = "<#";
	public static final String TAG_END = ">";
	public static final String I18N_TAG_START = "<I18N#";
	public static final String I18N_TAG_END = ">";

	/**
	 * Replaces the <code>&lt;#name&gt;</code> tags whose names the macros hold, then the i18n tags
	 */
	public static String replace(String appId, String content, Map<String, Object> macroLibraries) {
		// Uses the <#name> marks and leaves unknown tags in place.
		return replace(appId, content, macroLibraries, TAG_START, TAG_END, false);
	}

	public static String replace(String appId, String content, Map<String, Object> macroLibraries, String tagStart, String tagEnd) {
		return replace(appId, content, macroLibraries, tagStart, tagEnd, false);
	}

	/**
	 * Replaces the tags from tagStart to tagEnd whose names the macros hold (a null value gives
	 * ""), then the i18n tags
	 *
	 * @param removeUnknown true to remove also the tags that the macros do not hold (the tags of
	 *            a form whose fields are not given); false leaves them as they are
	 */
	public static String replace(String appId, String content, Map<String, Object> macroLibraries, String tagStart, String tagEnd, boolean removeUnknown) {
		// A null template gives "", not null.
		if (content == null) {
			return "";
		}
		String merged = content;
		// The scan is skipped when there is nothing to substitute and nothing to remove, but
		// language tags are still expanded below.
		if ((macroLibraries != null && !macroLibraries.isEmpty()) || removeUnknown) {
			StringBuilder sb = new StringBuilder(content.length() + 1024);
			int pos = 0;
			while (true) {
				int s = content.indexOf(tagStart, pos);
				if (s == -1) {
					break;
				}
				// The first end mark after the start ends the tag, so a name can never contain the
				// end mark.
				int e = content.indexOf(tagEnd, s + tagStart.length());
				if (e == -1) {
					break;
				}
				String name = content.substring(s + tagStart.length(), e);
				// containsKey is used rather than a null check, so a key mapped to null still
				// replaces its tag, with "".
				if (isTagName(name) && macroLibraries != null && macroLibraries.containsKey(name)) {
					Object value = macroLibraries.get(name);
					sb.append(content, pos, s).append(value == null ? "" : value.toString());
					pos = e + tagEnd.length();
				} else if (removeUnknown && isTagName(name)) {
					sb.append(content, pos, s);
					pos = e + tagEnd.length();
				} else {
					sb.append(content, pos, s + tagStart.length());
					pos = s + tagStart.length();
				}
			}
			sb.append(content, pos, content.length());
			merged = sb.toString();
		}
		if (merged.contains(I18N_TAG_START)) {
			merged = replaceI18NTag(appId, I18nRes.getUserLanguage(), merged);
		}
		return merged;
	}

	/**
	 * A name of a tag: not empty, with no blank, quote or tag mark in it
	 */
	private static boolean isTagName(String name) {
		// Empty names and names over 200 characters are not tags.
		if (name.length() == 0 || name.length() > 200) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Blanks, quotes and the marks of both tag styles are rejected, so HTML such as <#
			// foo> or text that spans several tags is left alone.
			if (Character.isWhitespace(c) || c == '<' || c == '>' || c == '"' || c == '\'' || c == '[' || c == ']') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces each <code>&lt;I18N#text&gt;</code> by the text in the language
	 */
	public static String replaceI18NTag(String appId, String lang, String content) {
		return replaceI18NTag(appId, lang, content, I18N_TAG_START);
	}

	/**
	 * Replaces each tag from tagStart to the next "&gt;" by its text in the language
	 */
	public static String replaceI18NTag(String appId, String lang, String content, String tagStart) {
		if (content == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(content.length());
		int pos = 0;
		while (true) {
			// Unlike the macro pass, this pass does not check names: every text between the start
			// mark and ">" is looked up.
			int s = content.indexOf(tagStart, pos);
			if (s == -1) {
				break;
			}
			// The end is always ">", even when a different start mark is given.
			int e = content.indexOf(I18N_TAG_END, s + tagStart.length());
			if (e == -1) {
				break;
			}
			String key = content.substring(s + tagStart.length(), e);
			sb.append(content, pos, s).append(I18nRes.findValue(appId, lang, key));
			pos = e + I18N_TAG_END.length();
		}
		sb.append(content, pos, content.length());
		return sb.toString();
	}
}
