/*
 * Wraps the JDK form encoder and decoder with UTF-8, so that a null input gives an empty string
 * instead of an exception.
 */
package com.evvalio.bpms.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding in UTF-8; null gives ""
 */
public class UtilURL {

	/**
	 * Form encoding: "a b&c" becomes "a+b%26c".
	 */
	public static String URLEncode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	public static String URLDecode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
