/*
 * Tracks in-progress writes in two concurrent maps keyed by file path: addWatch records the thread
 * name and start time, removeWatch clears both, and the getters read them without locking.
 */
package com.evvalio.bpms.server.fs.file;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files being written into the file store right now, each with the thread that writes it.
 */
public final class DCFileQueue {

	private static final Map<String, Long> startTimes = new ConcurrentHashMap<String, Long>();

	private static final Map<String, String> watches = new ConcurrentHashMap<String, String>();

	public static void addWatch(String file, String threadName) {
		// A null thread name is stored as "", because ConcurrentHashMap rejects null values.
		watches.put(file, threadName == null ? "" : threadName);
		startTimes.put(file, System.currentTimeMillis());
	}

	public static void removeWatch(String file) {
		watches.remove(file);
		startTimes.remove(file);
	}

	/**
	 * A copy of the files in writing: file path -> writing thread.
	 */
	public static Map<String, String> getWatches() {
		return new LinkedHashMap<String, String>(watches);
	}

	/**
	 * When the writing of the file began (ms), or 0 when it is not in writing.
	 */
	public static long getStartTime(String file) {
		Long t = startTimes.get(file);
		// Returning 0 lets callers tell that a file is not being written without a null check.
		return t == null ? 0 : t.longValue();
	}
}
