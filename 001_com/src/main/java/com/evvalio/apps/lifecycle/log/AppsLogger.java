/*
 * Every message is stored in a bounded in-memory queue per app id and echoed to the console at the
 * matching level. getLogs and clearLogs serve the message center from those queues.
 */
package com.evvalio.apps.lifecycle.log;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message log of the app container, kept per app in memory (the latest
 * {@value #MAX_LOGS} messages) and printed on the console. The console's message center reads it.
 */
public final class AppsLogger {

	/**
	 * Capacity of each app's queue.
	 */
	private static final int MAX_LOGS = 200;
	private static final Map<String, RoundQueue<AppLogMsg>> LOGS = new ConcurrentHashMap<String, RoundQueue<AppLogMsg>>();

	private AppsLogger() {
	}

	private static void log(AppContext app, String level, String msg, String solution, Throwable e) {
		// Messages with no app are kept under the empty id.
		String appId = app == null ? "" : app.getId();
		String text = msg;
		if (e != null) {
			// The exception's message is appended to the stored text, and its stack trace is
			// printed.
			text = msg + " " + ExceptionUtil.getMessage(e);
			e.printStackTrace();
		}
		// computeIfAbsent creates each app's queue only once, even when threads log concurrently.
		LOGS.computeIfAbsent(appId, k -> new RoundQueue<AppLogMsg>(MAX_LOGS)).add(new AppLogMsg(level, text));
		// App Demo with message x and solution y prints "[Demo]x(y)"; without a solution no
		// parentheses are added.
		String line = "[" + (app == null ? "" : app.getName()) + "]" + text + (solution == null || solution.length() == 0 ? "" : "(" + solution + ")");
		if ("err".equals(level)) {
			ConsolePrinter.err(line);
		} else if ("warn".equals(level)) {
			ConsolePrinter.warn(line);
		} else {
			ConsolePrinter.info(line);
		}
	}

	public static void info(AppContext app, String msg) {
		log(app, "info", msg, null, null);
	}

	public static void warn(AppContext app, String msg) {
		log(app, "warn", msg, null, null);
	}

	public static void err(AppContext app, String msg) {
		log(app, "err", msg, null, null);
	}

	/**
	 * @param solution what the reader should do about it
	 */
	public static void err(AppContext app, String msg, String solution) {
		log(app, "err", msg, solution, null);
	}

	public static void err(AppContext app, String msg, String solution, Throwable e) {
		log(app, "err", msg, solution, e);
	}

	/**
	 * The messages of an app, oldest first; empty when there are none.
	 */
	public static List<AppLogMsg> getLogs(String appId) {
		RoundQueue<AppLogMsg> q = appId == null ? null : LOGS.get(appId);
		// A null or unknown id gives a new empty list.
		return q == null ? new ArrayList<AppLogMsg>() : q.get();
	}

	public static void clearLogs(String appId) {
		RoundQueue<AppLogMsg> q = appId == null ? null : LOGS.get(appId);
		if (q != null) {
			q.clear();
		}
	}
}
