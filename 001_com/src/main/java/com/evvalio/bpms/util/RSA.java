/*
 * Creates RSA key pairs stored as serialized Java key objects, loads them back, and encrypts or
 * decrypts byte arrays with the default RSA transformation. The file-based encrypt and decrypt
 * reload the key on every call and return null, rather than throwing, when it cannot be read.
 * decryptJsValue takes hex ciphertext, decrypts it with a private key file and returns the
 * trailing payload as UTF-8 text. main is a console tool that reads a file name and key size and
 * calls genKeys.
 */
package com.evvalio.bpms.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSA {
	/**
	 * Returns false after printing the stack trace if any step fails, including a keySize that
	 * KeyPairGenerator.initialize rejects.
	 */
	public static boolean genKeys(String fileName, int keySize) {
		boolean flag = true;
		ObjectOutputStream oos = null;
		try {
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
			keyPairGen.getProvider().setProperty("Provider", "");
			keyPairGen.getProvider().setProperty("Create Date", new Date().toString());
			keyPairGen.initialize(keySize);

			KeyPair keyPair = keyPairGen.generateKeyPair();

			RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
			RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();

			System.out.println("Public Key Modulus (hex):");
			System.out.println(publicKey.getModulus().toString(16));

			oos = new ObjectOutputStream(new FileOutputStream(fileName + ""));
			oos.writeObject(publicKey);
			// The first stream is closed before oos is reused, so the finally block only has to
			// close the second one.
			oos.close();
			oos = new ObjectOutputStream(new FileOutputStream(fileName + ""));
			oos.writeObject(privateKey);

		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (Exception e) {

			}
		}
		return flag;
	}

	/**
	 * Masks each byte with 0xFF so negative values give two digits, and left-pads single digits:
	 * 0x0A gives a, padded to 0A, and -1 gives FF.
	 */
	private static String parseByte2HexStr(byte buf[]) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			String hex = Integer.toHexString(buf[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}

	public static boolean genKeys(String fileName) {
		// Without a size, keys are 2048 bits, while main falls back to 1024.
		return genKeys(fileName, 2048);
	}

	public static byte[] encrypt(String publicKeyFile, byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException,
			IllegalBlockSizeException {
		RSAPublicKey pubKey = getRSAPublicKey(publicKeyFile);
		// A key file that cannot be read or cast yields null, and the caller gets null instead of
		// an exception.
		if (pubKey == null)
			return null;
		return encrypt(pubKey, data);
	}

	public static byte[] decrypt(String privateKeyFile, byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException,
			IllegalBlockSizeException {
		RSAPrivateKey privateKey = getRSAPrivateKey(privateKeyFile);
		if (privateKey == null)
			return null;
		return decrypt(privateKey, data);
	}

	public static String decryptJsValue(String privateKeyFile, String jsValue) throws Exception {
		byte[] input = org.bouncycastle.util.encoders.Hex.decode(jsValue);
		byte[] raw = decrypt(privateKeyFile, input);
		// the payload starts right after the last zero byte of the padded block
		int i = raw.length - 1;
		for (; i >= 0 && raw[i] != '\0'; i--) {
		}
		i++;
		byte[] data = new byte[raw.length - i];
		for (int j = i; j < raw.length; j++) {
			data[j - i] = raw[j];
		}
		return new String(data, "UTF-8");
	}

	private static RSAPublicKey getRSAPublicKey(String publicKeyFile) {
		RSAPublicKey pubKey = null;
		ObjectInputStream ois = null;
		try {
			FileInputStream in = new FileInputStream(publicKeyFile);
			ois = new ObjectInputStream(in);
			// A file holding the other key type fails this cast; that and any I/O error are
			// printed and turned into null.
			pubKey = (RSAPublicKey) ois.readObject();

		} catch (IOException ioe) {
			ioe.printStackTrace();
			pubKey = null;
		} catch (Exception e) {
			e.printStackTrace();
			pubKey = null;
		} finally {
			try {
				if (ois != null) {
					ois.close();
					ois = null;
				}
			} catch (Exception e) {

			}
		}
		return pubKey;
	}

	private static RSAPrivateKey getRSAPrivateKey(String privateKeyFile) {
		RSAPrivateKey privateKey = null;
		ObjectInputStream ois = null;
		try {
			FileInputStream in = new FileInputStream(privateKeyFile);
			ois = new ObjectInputStream(in);
			privateKey = (RSAPrivateKey) ois.readObject();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			privateKey = null;
		} catch (Exception e) {
			e.printStackTrace();
			privateKey = null;
		} finally {
			try {
				if (ois != null) {
					ois.close();
					ois = null;
				}
			} catch (Exception e) {

			}
		}
		return privateKey;
	}

	private static byte[] encrypt(RSAPublicKey publicKey, byte[] srcBytes) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		if (publicKey != null) {
			// The bare RSA name uses the provider's default mode and padding, and doFinal handles
			// a single block, so input longer than the key allows fails with
			// IllegalBlockSizeException.
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return cipher.doFinal(srcBytes);
		}
		return null;
	}

	private static byte[] decrypt(RSAPrivateKey privateKey, byte[] srcBytes) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		if (privateKey != null) {
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			return cipher.doFinal(srcBytes);
		}
		return null;
	}

	public static void main(String[] args) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("-----------------------------------------");
			System.out.println("RSA证书生成工具");
			System.out.println("RSA Certificate Generation Tool");
			System.out.println("");
			System.out.print("");
			String fileName = in.readLine();
			System.out.print("");
			String sizeStr = in.readLine();
			int keySize = 1024;
			try {
				// A blank or non-numeric size, or end of input leaving sizeStr null, is caught
				// here and keeps 1024.
				keySize = Integer.parseInt(sizeStr.trim());
			} catch (Exception e) {
				System.out.print("密钥长度非法，默认使用1024位\n");
			}
			RSA.genKeys(fileName, keySize);
			System.out.print("证书已生成，按任意键结束(Certificate File Generated)\n");
			// Waits for one byte of input before exiting.
			System.in.read();
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
