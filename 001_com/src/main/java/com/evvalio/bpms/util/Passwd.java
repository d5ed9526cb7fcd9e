package com.evvalio.bpms.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Passwords of the configuration files (e.g. the database password of server.xml). A value is
 * either the password as it is, or "ENC(base64)": the password encrypted by {@link AES} with the
 * key that the system property aws.config.key gives to the server.
 */
public class Passwd {

	public static final String KEY_PROPERTY = "aws.config.key";

	private static final String PREFIX = "ENC(";
	private static final String SUFFIX = ")";

	/**
	 * The plain password of a configured value; null gives ""
	 *
	 * @throws IllegalStateException if the value is encrypted and the key is not set or does not fit
	 */
	public static String decrypt(String value) {
		if (value == null) {
			return "";
		}
		String v = value.trim();
		if (!(v.startsWith(PREFIX) && v.endsWith(SUFFIX))) {
			return value;
		}
		String key = System.getProperty(KEY_PROPERTY);
		if (UtilString.isEmpty(key)) {
			throw new IllegalStateException("The password is encrypted, but the system property " + KEY_PROPERTY + " is not set");
		}
		String data = v.substring(PREFIX.length(), v.length() - SUFFIX.length());
		try {
			return new String(AES.decrypt(Base64.decodeBase64(data), key), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("The encrypted password cannot be decrypted with the key of " + KEY_PROPERTY, e);
		}
	}
}
