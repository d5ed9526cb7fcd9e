/*
 * Offers one static blank-text check; the private constructor keeps the class from being
 * instantiated.
 */
package com.evvalio.bpms.cc.connector.ws;

/**
 * Text checks of the connection center.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * True for null, "" and text of white space only.
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
