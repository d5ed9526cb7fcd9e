/*
 * Encrypts and decrypts byte arrays with DES, the key built from caller-supplied password bytes;
 * each call creates a fresh key and Cipher, so nothing is shared between calls.
 */
package com.evvalio.bpms.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {
	public static final String KEY_ALGORITHM = "DES";

	/**
	 * DESKeySpec takes the first 8 bytes of the password; a shorter array throws
	 * InvalidKeyException.
	 */
	private static Key toKey(byte[] key) throws Exception {
		DESKeySpec des = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
		return keyFactory.generateSecret(des);
	}

	public static byte[] encrypt(byte[] data, byte[] password) throws Exception {
		// The bare algorithm name leaves mode and padding to the provider default, so decrypt must
		// use the same name to reverse encrypt.
		Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, toKey(password));
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, byte[] password) throws Exception {
		Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, toKey(password));
		return cipher.doFinal(data);
	}

	public static void main(String[] args) throws Exception {
		String str = "";
		String password = "";
		// Round-trip demo: encrypt, encode with Base64.encodeURL and print, then decode and
		// decrypt back to text.
		str = new String(Base64.encodeURL(encrypt(str.getBytes(), password.getBytes())));
		System.out.println("" + str);
		str = new String(decrypt(Base64.decode(str.getBytes()), password.getBytes()));
		System.out.println("" + str);
	}
}
