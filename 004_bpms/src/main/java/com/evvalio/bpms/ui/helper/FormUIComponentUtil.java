/*
 * Converts a component-list string to a form where escaped colons, escaped pipes and leftover
 * backslashes are spelled as "&" tokens, and converts those tokens back.
 */
package com.evvalio.bpms.ui.helper;

import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;

public class FormUIComponentUtil {
	public static UtilString EscapeComponentList(UtilString data) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("&colon", "\\:");
		map.put("&division", "\\|");
		String str = data.toString();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			str = str.replace(entry.getValue(), entry.getKey());
		}
		// This runs after the pair replacements so that the backslashes in "\:" and "\|" are
		// already gone; only lone backslashes become "&backslash". For example, "a\:b\c" becomes
		// "a&colonb&backslashc".
		str = str.replace("\\", "&backslash");
		return new UtilString(str);
	}

	/**
	 * The tokens do not overlap, so HashMap iteration order does not change the result. Tokens
	 * become bare ":" and "|" rather than "\:" and "\|", so "a&colonb" comes back as "a:b".
	 */
	public static String UnescapeComponentList(String data) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("&colon", ":");
		map.put("&division", "|");
		map.put("&backslash", "\\");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			data = data.replace(entry.getKey(), entry.getValue());
		}
		return data;
	}

}
