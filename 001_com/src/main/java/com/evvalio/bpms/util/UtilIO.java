package com.evvalio.bpms.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers
 */
public class UtilIO {

	private static final int BUFFER = 8192;

	/**
	 * Copies what in gives into out; neither stream is closed
	 *
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER];
		long total = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
		}
		out.flush();
		return total;
	}

	/**
	 * Copies what in gives into out and closes in (out stays open)
	 *
	 * @return the number of bytes copied, Integer.MAX_VALUE for 2 GB or more
	 */
	public static int copyAndCloseInput(InputStream in, OutputStream out) throws IOException {
		try {
			return (int) Math.min(copy(in, out), Integer.MAX_VALUE);
		} finally {
			in.close();
		}
	}

	/**
	 * All bytes of the stream, which is read to its end and not closed
	 */
	public static byte[] readBytesFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/**
	 * The UTF-8 text of the stream, which is read to its end and closed
	 */
	public static String toString(InputStream in) throws IOException {
		try {
			return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
