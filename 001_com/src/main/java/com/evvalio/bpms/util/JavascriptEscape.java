package com.evvalio.bpms.util;

/**
 * The escape() and unescape() functions of JavaScript: letters, digits and @*_+-./ stay as they
 * are, other characters up to 0xFF become %XX and the others %uXXXX
 */
public class JavascriptEscape {

	private static final String UNESCAPED = "@*_+-./";

	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() * 3);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || UNESCAPED.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				sb.append('%');
				if (c < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(c).toUpperCase());
			} else {
				sb.append("%u");
				String hex = Integer.toHexString(c).toUpperCase();
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses escape(); a '%' that starts no valid escape stays as it is
	 */
	public static String unescape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%') {
				if (i + 1 < s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, 4)) {
					sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				}
				if (isHex(s, i + 1, 2)) {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 3;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int start, int len) {
		if (start + len > s.length()) {
			return false;
		}
		for (int k = start; k < start + len; k++) {
			if (Character.digit(s.charAt(k), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
