/*
 * Computes a file's MD5 by streaming it through a MessageDigest in 8 KB blocks, then formats the
 * digest as hex.
 */
package com.evvalio.bpms.commons.appstore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums of downloaded app packages.
 */
public final class FileMD5Util {

	private FileMD5Util() {
	}

	/**
	 * The MD5 of a file's content as 32 lower-case hex digits.
	 */
	public static String getMD5(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this only keeps the method to the one
			// checked IOException.
			throw new IOException(e);
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			// Masking with 0xff turns a negative byte such as -1 into 255 ("ff"), and %02x pads 10
			// to "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
