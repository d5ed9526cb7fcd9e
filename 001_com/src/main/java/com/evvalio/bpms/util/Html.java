/*
 * Encodes text for each place it can land in a page, and builds JavaScript calls from Java values.
 * toCallJS turns each argument into a JS literal through toJSValue, which picks the quoting by
 * type. toHtmlJSEvent then encodes the whole call for a double-quoted attribute, so a string
 * argument passes through JS encoding first and HTML encoding second. toJSObj and encodeForJSON
 * let JSON text sit in a page unquoted.
 */
package com.evvalio.bpms.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Builds safe HTML and JavaScript text: encodes values for an HTML body, an attribute, a JS string
 * or a JSON value inside a page, and writes calls of JS functions with their arguments.
 */
public class Html {

	/**
	 * A piece of JavaScript given as it is (an expression, a variable name, a JSON object), not quoted
	 * as a string when it is an argument of {@link Html#toCallJS(String, Object...)}
	 */
	public static class JSObj {
		private final String code;

		/**
		 * The constructor is package-private, so code outside the package gets a JSObj through
		 * toJSObj.
		 */
		JSObj(String code) {
			this.code = code;
		}

		@Override
		public String toString() {
			return code;
		}
	}

	/**
	 * Wraps JavaScript code (or a JSON object or array) to be written as it is
	 */
	public static JSObj toJSObj(Object code) {
		// null becomes the JS literal null, and JSON objects and arrays are serialised and made
		// page-safe. Anything else is taken as code through its toString.
		if (code == null) {
			return new JSObj("null");
		}
		if (code instanceof JSONObject || code instanceof JSONArray) {
			return new JSObj(encodeForJSON(((JSON) code).toJSONString()));
		}
		return new JSObj(code.toString());
	}

	/**
	 * A call of the JS function with the arguments: strings are written as quoted JS strings,
	 * numbers and booleans as they are, JSObj as code, JSON, maps and collections as JSON, null as null.
	 * E.g. toCallJS("edit", "a'b", 1) gives <code>edit('a\x27b',1)</code>.
	 */
	public static String toCallJS(String function, Object... args) {
		StringBuilder sb = new StringBuilder(function).append('(');
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(toJSValue(args[i]));
			}
		}
		return sb.append(')').toString();
	}

	/**
	 * An event attribute that calls the JS function, e.g. toHtmlJSEvent("onclick", "edit", new Object[] { id })
	 * gives <code>onclick="edit('id');"</code>
	 */
	public static String toHtmlJSEvent(String event, String function, Object... args) {
		// Example: event "onclick", function "edit" and argument a"b give
		// onclick="edit('a\x22b');", because the JS step has already turned the quote into \x22.
		// The attribute step matters for JSObj code that still holds quotes or ampersands.
		return event + "=\"" + encodeForHTMLAttribute(toCallJS(function, args) + ";") + "\"";
	}

	private static String toJSValue(Object o) {
		if (o == null) {
			return "null";
		}
		// JSObj is tested first, so code is never quoted; numbers and booleans follow as bare
		// literals.
		if (o instanceof JSObj) {
			return o.toString();
		}
		if (o instanceof Number || o instanceof Boolean) {
			return o.toString();
		}
		if (o instanceof JSON) {
			return encodeForJSON(((JSON) o).toJSONString());
		}
		if (o instanceof Map || o instanceof Collection || o.getClass().isArray()) {
			return encodeForJSON(JSON.toJSONString(o));
		}
		// Strings and any other object, such as a Character or a Date, become a quoted JS string
		// of their toString.
		return "'" + encodeForJavaScript(o.toString()) + "'";
	}

	/**
	 * Encodes &amp; &lt; &gt; &quot; and ' so that the text shows as it is in HTML; null gives ""
	 */
	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The same as {@link #escape(String)}
	 */
	public static String htmlEscape(String s) {
		return escape(s);
	}

	/**
	 * Encodes text for the body of an HTML element
	 */
	public static String encodeForHTML(String s) {
		if (s == null) {
			return "";
		}
		// '/' is also encoded, so "</b>" becomes "&lt;&#x2F;b&gt;".
		return escape(s).replace("/", "&#x2F;");
	}

	/**
	 * Encodes text for an HTML attribute value in single or double quotes (also line breaks and tabs)
	 */
	public static String encodeForHTMLAttribute(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			// Line breaks and tabs become numeric references, so the encoded value stays on one
			// line.
			case '\n':
				sb.append("&#10;");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\t':
				sb.append("&#9;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Encodes text for a JS string in single or double quotes, also safe inside a script element
	 * and an HTML attribute
	 */
	public static String encodeForJavaScript(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			// Quotes, angle brackets and ampersands become \x escapes, so the result holds nothing
			// that ends a JS string, a script element or an attribute; for example, "</script>"
			// gives "\x3C/script\x3E".
			case '\'':
				sb.append("\\x27");
				break;
			case '"':
				sb.append("\\x22");
				break;
			case '<':
				sb.append("\\x3C");
				break;
			case '>':
				sb.append("\\x3E");
				break;
			case '&':
				sb.append("\\x26");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			// U+2028 and U+2029 end a line in older JavaScript string literals, so they are
			// escaped as well.
			case '\u2028':
				sb.append("\\u2028");
				break;
			case '\u2029':
				sb.append("\\u2029");
				break;
			default:
				// The remaining control characters become two-digit hex escapes, so char 1 gives
				// \x01.
				if (c < 0x20) {
					sb.append(String.format("\\x%02X", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Makes JSON text safe to write into a page (a script element or an attribute): the characters
	 * &lt; &gt; &amp; and the line separators are written as \\u escapes, which JSON reads back the same
	 */
	public static String encodeForJSON(String json) {
		if (json == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(json.length() + 16);
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			switch (c) {
			case '<':
				sb.append("\\u003c");
				break;
			case '>':
				sb.append("\\u003e");
				break;
			case '&':
				sb.append("\\u0026");
				break;
			case '\u2028':
				sb.append("\\u2028");
				break;
			case '\u2029':
				sb.append("\\u2029");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * URL-encodes the text in UTF-8 (a space gives %20); null gives ""
	 */
	public static String encodeURLUtf8(String s) {
		if (s == null) {
			return "";
		}
		try {
			// URLEncoder writes a space as '+' and a real '+' as %2B, so the replacement changes
			// only spaces; for example, "a b+c" gives "a%20b%2Bc".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
