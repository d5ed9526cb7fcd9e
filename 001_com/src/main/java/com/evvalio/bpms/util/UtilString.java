package com.evvalio.bpms.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * String helper. The static members test and join strings; an instance wraps one string and
 * splits it, replaces in it or takes values marked by a start and an end tag out of it.
 */
public class UtilString {

	private String str;

	public UtilString() {
		this("");
	}

	public UtilString(String str) {
		this.str = str == null ? "" : str;
	}

	/**
	 * true if the value is null, a text that is empty or only white space, an empty collection,
	 * map or array
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return o.toString().trim().length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * Joins the items with the separator; null items are taken as empty strings
	 */
	public static String join(Iterable<?> items, String separator) {
		if (items == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Iterator<?> it = items.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			sb.append(o == null ? "" : o.toString());
			if (it.hasNext() && separator != null) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	public static String join(Object[] items, String separator) {
		if (items == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0 && separator != null) {
				sb.append(separator);
			}
			sb.append(items[i] == null ? "" : items[i].toString());
		}
		return sb.toString();
	}

	/**
	 * Computes an arithmetic expression of numbers, + - * / and brackets, such as "(2+3)*1.5"
	 *
	 * @throws IllegalArgumentException if the expression cannot be read
	 */
	public static double analysisStrFormula(String formula) {
		if (formula == null) {
			throw new IllegalArgumentException("formula is null");
		}
		FormulaReader reader = new FormulaReader(formula.replace(" ", "").replace("\t", ""));
		double v = reader.expression();
		if (reader.pos < reader.text.length()) {
			throw new IllegalArgumentException("Unexpected character '" + reader.text.charAt(reader.pos) + "' in formula: " + formula);
		}
		return v;
	}

	private static class FormulaReader {
		private final String text;
		private int pos = 0;

		FormulaReader(String text) {
			this.text = text;
		}

		double expression() {
			double v = term();
			while (pos < text.length()) {
				char c = text.charAt(pos);
				if (c == '+') {
					pos++;
					v += term();
				} else if (c == '-') {
					pos++;
					v -= term();
				} else {
					break;
				}
			}
			return v;
		}

		double term() {
			double v = factor();
			while (pos < text.length()) {
				char c = text.charAt(pos);
				if (c == '*') {
					pos++;
					v *= factor();
				} else if (c == '/') {
					pos++;
					v /= factor();
				} else {
					break;
				}
			}
			return v;
		}

		double factor() {
			if (pos >= text.length()) {
				throw new IllegalArgumentException("Unexpected end of formula: " + text);
			}
			char c = text.charAt(pos);
			if (c == '+') {
				pos++;
				return factor();
			}
			if (c == '-') {
				pos++;
				return -factor();
			}
			if (c == '(') {
				pos++;
				double v = expression();
				if (pos >= text.length() || text.charAt(pos) != ')') {
					throw new IllegalArgumentException("Missing ')' in formula: " + text);
				}
				pos++;
				return v;
			}
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.' || text.charAt(pos) == 'E' || text.charAt(pos) == 'e' || ((text.charAt(pos) == '-' || text.charAt(pos) == '+') && pos > start && (text.charAt(pos - 1) == 'E' || text.charAt(pos - 1) == 'e')))) {
				pos++;
			}
			if (start == pos) {
				throw new IllegalArgumentException("Unexpected character '" + c + "' in formula: " + text);
			}
			return Double.parseDouble(text.substring(start, pos));
		}
	}

	/**
	 * Splits the string at the separator, taken literally (e.g. " ", "," or "|"; an escaped
	 * "\\|" or "\\," stands for its character), as String.split does: a leading separator
	 * gives an empty first piece, trailing empty pieces are dropped; an empty string gives [""]
	 */
	public List<String> split(String separator) {
		List<String> list = new ArrayList<>();
		for (String p : str.split(Pattern.quote(separator.length() == 2 && separator.charAt(0) == '\\' ? separator.substring(1) : separator))) {
			list.add(p);
		}
		return list;
	}

	/**
	 * Replaces every occurrence of oldStr by newStr (literal, not a regular expression)
	 */
	public String replace(String oldStr, String newStr) {
		if (oldStr == null || oldStr.length() == 0) {
			return str;
		}
		return str.replace(oldStr, newStr == null ? "" : newStr);
	}

	/**
	 * The text between the first occurrence of startTag and the next occurrence of endTag,
	 * or "" if either is not found
	 */
	public String matchValue(String startTag, String endTag) {
		int s = str.indexOf(startTag);
		if (s == -1) {
			return "";
		}
		s += startTag.length();
		int e = str.indexOf(endTag, s);
		if (e == -1) {
			return "";
		}
		return str.substring(s, e);
	}

	@Override
	public String toString() {
		return str;
	}
}
