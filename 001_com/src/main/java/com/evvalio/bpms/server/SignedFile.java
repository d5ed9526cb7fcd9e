/*
 * Verifies a signed JSON envelope and returns its inner JSON. read parses the outer document and
 * decodes data and sign from base64. It loads the issuer key from its file on every call and
 * checks the RSA signature over the decoded bytes. Only then does it parse those bytes as JSON.
 * Every failure ends as null, with a line on stderr when an exception was thrown.
 */
package com.evvalio.bpms.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads a file that its issuer signed (the licence license.dat, the developer certificate
 * developer.csr): the JSON text {"data":"base64 of the JSON content","sign":"base64 of the
 * SHA256withRSA signature of the content"}. The content is only given back if the signature
 * verifies with the issuer's public key, the file conf/license.pub (X.509, base64, PEM lines
 * allowed). Without that key no file verifies.
 */
final class SignedFile {

	static final String ISSUER_KEY_FILE = "conf/license.pub";

	private SignedFile() {
	}

	/**
	 * The verified content of the file, null if the file is missing, broken or not signed by the issuer
	 */
	static JSONObject read(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			JSONObject doc = JSON.parseObject(text);
			if (doc == null) {
				return null;
			}
			String data = doc.getString("data");
			String sign = doc.getString("sign");
			if (data == null || sign == null) {
				return null;
			}
			// The MIME decoder ignores line breaks and other characters outside the base64
			// alphabet, so wrapped base64 still decodes.
			byte[] content = java.util.Base64.getMimeDecoder().decode(data);
			byte[] signature = java.util.Base64.getMimeDecoder().decode(sign);
			PublicKey key = issuerKey();
			if (key == null) {
				return null;
			}
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			// The signature covers the decoded content bytes, not the base64 text, so a different
			// base64 wrapping of the same data still verifies.
			verifier.update(content);
			if (!verifier.verify(signature)) {
				return null;
			}
			return JSON.parseObject(new String(content, StandardCharsets.UTF_8));
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			System.err.println("File " + file.getPath() + " cannot be verified: " + e);
			return null;
		}
	}

	private static PublicKey issuerKey() throws IOException, GeneralSecurityException {
		File f = new File(ISSUER_KEY_FILE);
		if (!f.isFile()) {
			return null;
		}
		StringBuilder b64 = new StringBuilder();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.US_ASCII)) {
			String l = line.trim();
			// Blank lines and PEM armour lines starting with dashes are dropped, leaving the
			// base64 body. The basic decoder then rejects any other stray character.
			if (l.length() > 0 && !l.startsWith("-----")) {
				b64.append(l);
			}
		}
		byte[] der = java.util.Base64.getDecoder().decode(b64.toString());
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}
}
