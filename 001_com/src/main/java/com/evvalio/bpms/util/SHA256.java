/*
 * Computes HMAC-SHA256 digests of strings and makes random keys for them. generateKey draws a key
 * from the JCE KeyGenerator and returns it as a String through Hex.parseHexBinary. toDigest signs
 * the text's bytes with the given key and returns the MAC through the same Hex call. main chains
 * the two: the generated key string is fed back in as the password.
 */
package com.evvalio.bpms.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SHA256 {

	public static final String KEY_ALGORITHM = "HmacSHA256";

	/**
	 * Each call yields a fresh random key, so digests made with one key can only be checked again
	 * with that same key.
	 */
	public static String generateKey() {
		return Hex.parseHexBinary(getKey());
	}

	private static byte[] getKey() {
		KeyGenerator keyGenerator = null;
		try {
			keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			// Only the exception's message is kept in the unchecked exception, not its cause.
			throw new RuntimeException(e.getMessage());
		}
		SecretKey secretKey = keyGenerator.generateKey();
		return secretKey.getEncoded();
	}

	/**
	 * The key bytes come from String.getBytes with the platform default charset, so the same
	 * password can give different digests on hosts with different default encodings.
	 */
	public static String toDigest(String str, String password) throws Exception {
		return toDigest(str, password.getBytes());
	}

	public static String toDigest(String str, byte[] password) throws Exception {

		Mac mac = null;
		// The raw bytes are used directly as the HMAC key; an empty array makes SecretKeySpec
		// throw IllegalArgumentException.
		SecretKeySpec signingKey = new SecretKeySpec(password, KEY_ALGORITHM);
		mac = Mac.getInstance(KEY_ALGORITHM);
		mac.init(signingKey);

		byte[] rawHmac = mac.doFinal(str.getBytes());
		return Hex.parseHexBinary(rawHmac);
	}

	public static void main(String[] args) throws Exception {
		String password = generateKey();
		System.out.println("摘要口令=" + password);
		System.out.println(SHA256.toDigest("BPM业务流程管理", password));
	}
}
