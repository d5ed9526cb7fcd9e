/*
 * Turns bytes written to a standard stream into log events, one per line. Bytes collect in a
 * buffer until a newline, then the line is decoded and logged at the stream's level. A
 * thread-local flag marks a thread that is inside logger.log, so a line the logging writes back to
 * this stream during that call goes to the raw console descriptor instead of being logged again in
 * a loop.
 */
package com.evvalio.bpms.commons.log.logging;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * System.out and System.err of the server: each line written becomes a log event of the level
 * (logger "System.out" or "System.err"). A line that the logging itself writes back to the
 * console while an event is logged goes straight to the original console.
 */
public class LoggingOutputStream extends OutputStream {

	/**
	 * Set only while logger.log runs on the current thread; it is removed in finally, so a failing
	 * log call leaves no flag behind.
	 */
	private static final ThreadLocal<Boolean> LOGGING = new ThreadLocal<Boolean>();

	private final Level level;
	private final Logger logger;
	private final PrintStream console;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);

	public LoggingOutputStream(Level level) {
		this.level = level;
		// isMoreSpecificThan(WARN) holds for WARN, ERROR and FATAL, so Level.ERROR picks
		// "System.err" and the err descriptor, while Level.INFO picks "System.out".
		boolean err = level.isMoreSpecificThan(Level.WARN);
		this.logger = LogManager.getLogger(err ? "System.err" : "System.out");
		// Writes to the file descriptor directly, not through System.out or System.err, which may
		// be this very stream; println flushes at once.
		this.console = new PrintStream(new FileOutputStream(err ? FileDescriptor.err : FileDescriptor.out), true);
	}

	@Override
	public synchronized void write(int b) throws IOException {
		if (b == '\n') {
			flushLine();
		} else {
			buffer.write(b);
		}
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			write(b[i]);
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (buffer.size() > 0) {
			flushLine();
		}
	}

	private void flushLine() {
		// Bytes are decoded only as whole lines, so a multi-byte character split across write
		// calls stays intact.
		String line = new String(buffer.toByteArray(), Charset.defaultCharset());
		// The buffer is reset before logging, so a line the logging writes back on the same thread
		// starts from an empty buffer and does not get the pending line in front of it.
		buffer.reset();
		// "abc\r\n" arrives here as "abc\r" and is logged as "abc"; blank lines are dropped.
		if (line.endsWith("\r")) {
			line = line.substring(0, line.length() - 1);
		}
		if (line.length() == 0) {
			return;
		}
		if (Boolean.TRUE.equals(LOGGING.get())) {
			console.println(line);
			return;
		}
		LOGGING.set(Boolean.TRUE);
		try {
			logger.log(level, line);
		} finally {
			LOGGING.remove();
		}
	}
}
