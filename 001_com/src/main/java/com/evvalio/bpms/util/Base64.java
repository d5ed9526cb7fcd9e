/*
 * Wraps java.util.Base64. The encoders give standard Base64 with padding, or URL-safe Base64
 * without it. Every decoding path ends in decodeBase64, which rewrites the text into the standard
 * alphabet before the JDK decoder sees it.
 */
package com.evvalio.bpms.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648) of bytes. decode() reads both the standard and the URL-safe alphabet,
 * with or without padding, and skips line breaks and blanks.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * The URL-safe alphabet ('-' and '_' for '+' and '/'), without padding
	 */
	public static byte[] encodeURL(byte[] data) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encode(data);
	}

	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static String encodeBase64String(byte[] data) {
		return encodeBytes(data);
	}

	public static byte[] decode(byte[] data) {
		// ISO-8859-1 maps each byte to exactly one char, so the bytes reach the text unchanged.
		return decodeBase64(new String(data, StandardCharsets.ISO_8859_1));
	}

	public static byte[] decodeBase64(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// URL-safe characters are mapped back to '+' and '/', and every '=' and white space is
			// dropped. The JDK decoder accepts the missing padding, so "YQ==" and "YQ" both decode
			// to the single byte of "a". Any other stray character makes it throw
			// IllegalArgumentException.
			if (c == '-') {
				sb.append('+');
			} else if (c == '_') {
				sb.append('/');
			} else if (c == '=' || Character.isWhitespace(c)) {
				continue;
			} else {
				sb.append(c);
			}
		}
		return java.util.Base64.getDecoder().decode(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * true if every byte is a character of Base64 (either alphabet, padding or white space)
	 */
	public static boolean isArrayByteBase64(byte[] data) {
		if (data == null) {
			return false;
		}
		// An empty array has no byte to fail the test, so it gives true.
		for (byte b : data) {
			char c = (char) (b & 0xFF);
			boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '-' || c == '_' || c == '=' || c == '\r' || c == '\n' || c == ' ' || c == '\t';
			if (!ok) {
				return false;
			}
		}
		return true;
	}
}
