/*
 * Hex conversion through DatatypeConverter: one overload turns a string into bytes, the other
 * turns bytes into uppercase hex.
 */
package com.evvalio.bpms.util;

import javax.xml.bind.DatatypeConverter;

public class Hex {

	public static byte[] parseHexBinary(String str) {
		return DatatypeConverter.parseHexBinary(str);
	}

	public static String parseHexBinary(byte[] data) {
		return DatatypeConverter.printHexBinary(data);
	}
}
