/*
 * Encodes bytes as Base64 text through the JDK's basic encoder, with no line breaks inserted.
 */
package com.evvalio.bpms.cc.app;

/**
 * Base64 (RFC 4648, standard alphabet, with padding) of the ERP gateway credentials.
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
