/*
 * Writes one line to standard output and returns it: a type prefix and colon, the current time in
 * brackets in 24-hour form, then the message. info, warn and err all pass the same prefix to
 * print.
 */
package com.evvalio.bpms.util;

import java.sql.Timestamp;

public final class ConsolePrinter {

	public static final String info(String msg) {
		return print("", msg);
	}

	public static final String warn(String msg) {
		return print("", msg);
	}

	public static final String err(String msg) {
		return print("", msg);
	}

	private static final String print(String infoType, String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append(infoType).append(": ");
		sb.append("[").append(UtilDate.datetimeFormat24(new Timestamp(System.currentTimeMillis()))).append("]");
		sb.append(msg);
		System.out.println(sb.toString());
		return sb.toString();
	}
}
