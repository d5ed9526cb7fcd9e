/*
 * Loads the developer certificate once on first use, keeps it as a JSON object and answers each
 * field as text, with "" for any missing field. reload replaces the cached object, and an
 * unreadable or missing file leaves an empty object. After that, later reads do not touch the file
 * again until the next reload. isISVKey combines the type, id and expiration fields, and signature
 * derives a per-model mark from the developer id.
 */
package com.evvalio.bpms.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.alibaba.fastjson.JSONObject;

/**
 * The developer certificate of the server, the file ../apps/developer.csr signed by the
 * licence issuer (see {@link SignedFile}). Its content: developerId, developerName,
 * developerUrl, appPrefix (the start of the ids of the developer's apps), tablePrefix (the start
 * of the developer's table names), expirationDate and type ("ISV" for an independent software
 * vendor). Without a valid certificate every value is "" and the server is no ISV.
 */
public final class DeveloperKey {

	public static final String CERTIFICATE_FILE = "../apps/developer.csr";

	private static final String TYPE_ISV = "ISV";

	/**
	 * Null only before the first load; volatile lets get read it without the lock.
	 */
	private static volatile JSONObject certificate;

	private DeveloperKey() {
	}

	/**
	 * Reads the certificate file again (after it was put in place or removed)
	 */
	public static synchronized void reload() {
		JSONObject jo = SignedFile.read(new File(CERTIFICATE_FILE));
		certificate = jo == null ? new JSONObject() : jo;
	}

	private static JSONObject get() {
		JSONObject c = certificate;
		// Two threads can both find null and both reload; the later assignment is the one kept.
		if (c == null) {
			reload();
			c = certificate;
		}
		return c;
	}

	private static String value(String key) {
		String v = get().getString(key);
		return v == null ? "" : v;
	}

	public static String getDeveloperId() {
		return value("developerId");
	}

	public static String getDeveloperName() {
		return value("developerName");
	}

	public static String getDeveloperUrl() {
		return value("developerUrl");
	}

	public static String getAppPrefix() {
		return value("appPrefix");
	}

	public static String getTablePrefix() {
		return value("tablePrefix");
	}

	/**
	 * The last day of the certificate (yyyy-MM-dd), "" without certificate
	 */
	public static String getExpirationDate() {
		return value("expirationDate");
	}

	/**
	 * true if the server holds a valid certificate of an independent software vendor that has not expired
	 */
	public static boolean isISVKey() {
		if (!TYPE_ISV.equalsIgnoreCase(value("type")) || getDeveloperId().length() == 0) {
			return false;
		}
		String exp = getExpirationDate();
		if (exp.length() == 0) {
			return false;
		}
		// Comparing the text works because both sides are yyyy-MM-dd, where text order equals date
		// order; the expiration day itself still counts as valid.
		return exp.compareTo(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())) >= 0;
	}

	/**
	 * The mark of the developer on a model of the developer, e.g. a process definition: the
	 * SHA-256 (hex) of the developer id and the model id; it tells which developer made the model
	 */
	public static String signature(String modelId) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] d = md.digest((getDeveloperId() + ":" + modelId).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(d.length * 2);
			for (byte b : d) {
				// Masking with 0xF drops the sign of negative bytes: byte 0xA5 shifts to -6, masks
				// to 10 and prints "a5" with its low half. The 32 bytes give 64 lowercase hex
				// digits.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
