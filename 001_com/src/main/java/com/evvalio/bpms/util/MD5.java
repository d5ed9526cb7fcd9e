package com.evvalio.bpms.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of texts as 32 lower-case hex digits
 */
public class MD5 {

	/**
	 * The digest of the text in the platform's default charset
	 */
	public String toDigest(String text) {
		return hex(digest(text.getBytes()));
	}

	/**
	 * The digest of the text in the charset
	 *
	 * @throws IllegalArgumentException if the charset is unknown
	 */
	public String toDigest(String text, String charset) {
		try {
			return hex(digest(text.getBytes(charset)));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unknown charset " + charset, e);
		}
	}

	/**
	 * The digest of the UTF-8 bytes of the text
	 */
	public static String toDigestUTF8(String text) {
		return hex(digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
