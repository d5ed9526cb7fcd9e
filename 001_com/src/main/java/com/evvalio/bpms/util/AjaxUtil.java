/*
 * Builds the strings exchanged with page grids: the opening of a grid XML response, and the
 * space-led list form of selected keys.
 */
package com.evvalio.bpms.util;

/**
 * Helpers of the XML and key lists that the grids of the pages exchange with the server
 */
public class AjaxUtil {

	/**
	 * The head of a grid data document: the XML declaration and the opening GridResponse element
	 * (the caller closes it), with the service name as a comment
	 */
	public static String getXDataDocumentHead(String serviceName) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// An XML comment may not contain "--", so each one is split into "- -"; a null name gives
		// an empty comment.
		sb.append("<!-- ").append(serviceName == null ? "" : serviceName.replace("--", "- -")).append(" -->\n");
		sb.append("<GridResponse>\n");
		return sb.toString();
	}

	/**
	 * Turns the selected keys of a grid (["a","b"], [a,b] or a,b) into the list " a b": each key
	 * after one space, so that a split at " " gives an empty first piece and then the keys
	 */
	public static String formatExtSelectedKeys(String selectedKeys) {
		if (selectedKeys == null) {
			return "";
		}
		// Example: ["a","b"] loses its brackets, splits into "a" and "b" with their quotes
		// removed, and gives " a b". An input of "[]", and any blank key, add nothing.
		String s = selectedKeys.trim();
		if (s.startsWith("[") && s.endsWith("]")) {
			s = s.substring(1, s.length() - 1);
		}
		StringBuilder sb = new StringBuilder();
		for (String key : s.split(",")) {
			String k = key.trim();
			// The length check keeps a lone quote character as a key instead of cutting it to an
			// empty string.
			if (k.length() > 1 && ((k.startsWith("\"") && k.endsWith("\"")) || (k.startsWith("'") && k.endsWith("'")))) {
				k = k.substring(1, k.length() - 1);
			}
			if (k.length() > 0) {
				sb.append(' ').append(k);
			}
		}
		return sb.toString();
	}
}
