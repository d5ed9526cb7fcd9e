/*
 * Encrypts and decrypts byte arrays and streams with a password. Every public method builds a
 * fresh Cipher through getCipher and either runs it over a whole array or feeds a stream through
 * transfer. No cipher is shared between calls, so calls may run at the same time. The variants
 * that return an InputStream hold the whole result in memory first.
 */
package com.evvalio.bpms.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC, PKCS5 padding) with a key and an initial vector derived from a password
 * (SHA-256 of the UTF-8 password). The same password and data always give the same result,
 * so that an encrypted name can be found again by encrypting the name.
 */
public class AES {

	/**
	 * The charset of texts that are encrypted
	 */
	public static final String CHARTSET = "UTF-8";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int BUFFER = 8192;

	/**
	 * A null password fails with GeneralSecurityException before any hashing. Otherwise the
	 * 32-byte SHA-256 hash is split: its first 16 bytes form the AES key and its last 16 the IV.
	 */
	private static Cipher getCipher(int mode, String password) throws GeneralSecurityException {
		if (password == null) {
			throw new GeneralSecurityException("password is null");
		}
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		System.arraycopy(hash, 0, key, 0, 16);
		System.arraycopy(hash, 16, iv, 0, 16);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public static byte[] encrypt(byte[] data, String password) throws GeneralSecurityException {
		// PKCS5 padding always adds 1 to 16 bytes, so 20 bytes encrypt to 32, and 16 bytes also
		// encrypt to 32.
		return getCipher(Cipher.ENCRYPT_MODE, password).doFinal(data);
	}

	public static byte[] decrypt(byte[] data, String password) throws GeneralSecurityException {
		// Data encrypted under another password, or cut short, usually fails here with a padding
		// error, which is a GeneralSecurityException.
		return getCipher(Cipher.DECRYPT_MODE, password).doFinal(data);
	}

	/**
	 * Encrypts what in gives into out; neither stream is closed
	 */
	public static void encrypt(InputStream in, OutputStream out, String password) throws GeneralSecurityException, IOException {
		transfer(getCipher(Cipher.ENCRYPT_MODE, password), in, out);
	}

	/**
	 * Decrypts what in gives into out; neither stream is closed
	 */
	public static void decrypt(InputStream in, OutputStream out, String password) throws GeneralSecurityException, IOException {
		transfer(getCipher(Cipher.DECRYPT_MODE, password), in, out);
	}

	/**
	 * The encrypted content of the stream, which is read to its end
	 */
	public static InputStream encrypt(InputStream is, String password) throws GeneralSecurityException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encrypt(is, out, password);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * The decrypted content of the stream, which is read to its end
	 */
	public static InputStream decrypt(InputStream is, String password) throws GeneralSecurityException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		decrypt(is, out, password);
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static void transfer(Cipher cipher, InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
		byte[] buf = new byte[BUFFER];
		int n;
		while ((n = in.read(buf)) != -1) {
			// update returns null while the input has not yet filled a block, so only real output
			// is written.
			byte[] part = cipher.update(buf, 0, n);
			if (part != null) {
				out.write(part);
			}
		}
		// doFinal gives the last block, adding the padding when encrypting and checking and
		// removing it when decrypting; without it the output would lack its end.
		out.write(cipher.doFinal());
		out.flush();
	}
}
