/*
 * Holds two shared monitors for the SLA console. Statement timings are filtered by a threshold and
 * kept in a bounded, newest-first list. The thread monitor joins ThreadMonit's top list with the
 * live thread table by name. The thresholds are volatile fields that the pull thread writes
 * through refreshThresholds and that every thread ending a statement reads.
 */
package com.evvalio.bpms.commons.log.sla;

import com.evvalio.bpms.commons.log.sla.model.DBTrackModel;
import com.evvalio.bpms.commons.log.sla.model.ThreadTrackModel;
import com.evvalio.bpms.server.monitor.ThreadMonit;
import com.evvalio.bpms.server.monitor.ThreadTopModel;
import com.evvalio.bpms.util.ThreadStackTraceInfo;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.framework.io.Exchange;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The runtime monitors of the SLA console: the busy threads (ThreadMonit) and the slow SQL
 * statements. Thresholds are properties of the platform app: sla.monitThreshold (seconds a
 * thread must run before the top-N list shows it, default 0) and sla.dbTrackThreshold (ms a
 * statement must take to be tracked, default 1000); they are read again on each SLA pull.
 */
public final class SLAUtil {
	private static final String PLATFORM = "_bpm.platform";
	/**
	 * Bound of dbTracks: when a 101st statement is added, the oldest is dropped.
	 */
	private static final int DB_TRACK_SIZE = 100;
	private static final LinkedList<DBTrackModel> dbTracks = new LinkedList<DBTrackModel>();
	private static volatile int monitThreshold = 0;
	private static volatile long dbTrackThreshold = 1000;

	private SLAUtil() {
	}

	/**
	 * Reads the thresholds from the platform properties; called by the SLA pull, never while a
	 * statement is measured
	 */
	public static void refreshThresholds() {
		monitThreshold = intProperty("sla.monitThreshold", monitThreshold);
		// The current value is passed as the fallback, so a missing or non-numeric property keeps
		// the last good value rather than resetting to the default.
		dbTrackThreshold = intProperty("sla.dbTrackThreshold", (int) dbTrackThreshold);
	}

	private static int intProperty(String name, int defaultValue) {
		try {
			String v = SDK.getAppAPI().getProperty(PLATFORM, name);
			// Any failure, including a property that does not parse, yields the fallback.
			return UtilString.isEmpty(v) ? defaultValue : Integer.parseInt(v.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Seconds a thread must run before the top-N monitor shows it
	 */
	public static int getMonitThreshold() {
		return monitThreshold;
	}

	/**
	 * Average running time (ms) of the n threads that run longest now, 0 if none runs
	 */
	public static double getTopNTimeAvg(int n) {
		List<ThreadTopModel> list = ThreadMonit.getTopN();
		// With n=3 and two running threads of 500 and 300 ms, size is 2 and the result is 800 / 2
		// = 400.
		int size = Math.min(n, list.size());
		if (size == 0) {
			return 0;
		}
		long total = 0;
		for (int i = 0; i < size; i++) {
			total += list.get(i).getOptime();
		}
		return (double) total / size;
	}

	/**
	 * Keeps a statement slower than the tracking threshold, with the stack that ran it
	 */
	public static void trackDB(String sql, long cost) {
		// With the default 1000, a statement of 999 ms is skipped and one of exactly 1000 ms is
		// kept.
		if (cost < dbTrackThreshold) {
			return;
		}
		// The stack is captured outside the lock, on the thread that ran the statement, so the
		// lock guards only the list change.
		DBTrackModel model = new DBTrackModel(sql, ThreadStackTraceInfo.getCurrentThreadStackTraces(), cost);
		synchronized (dbTracks) {
			dbTracks.addFirst(model);
			while (dbTracks.size() > DB_TRACK_SIZE) {
				dbTracks.removeLast();
			}
		}
	}

	/**
	 * "thread": the threads running a command or job now (List of ThreadTrackModel), longest
	 * running first; any other type: the tracked slow statements (List of DBTrackModel), slowest
	 * first
	 */
	public static List<?> getTrack(String monitorType) {
		if ("thread".equals(monitorType)) {
			// One snapshot of all stacks serves both the name matching and the stack of each
			// result.
			Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
			List<ThreadTrackModel> list = new ArrayList<ThreadTrackModel>();
			for (ThreadTopModel top : ThreadMonit.getTopN()) {
				for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
					Thread t = e.getKey();
					// Threads are matched to the entry's title by name; when several share a name,
					// only the first one the map yields is taken.
					if (!t.getName().equals(top.getTitle())) {
						continue;
					}
					ThreadTrackModel model = new ThreadTrackModel();
					model.setId(t.getId());
					model.setName(t.getName());
					model.setState(t.getState());
					model.setOptime(top.getOptime());
					model.setThreadGroup(t.getThreadGroup() == null ? "" : t.getThreadGroup().getName());
					// The request is attached only to entries of type 1 whose first info element
					// is an Exchange.
					if (top.getType() == 1 && top.getInfo() != null && top.getInfo().length > 0 && top.getInfo()[0] instanceof Exchange) {
						model.setExreq((Exchange) top.getInfo()[0]);
					}
					model.setStackTraceElements(ThreadStackTraceInfo.getStackArray(all, t));
					list.add(model);
					break;
				}
			}
			return list;
		}
		List<DBTrackModel> list;
		synchronized (dbTracks) {
			// The list is copied under the lock and sorted outside it, so threads ending
			// statements wait only for the copy.
			list = new ArrayList<DBTrackModel>(dbTracks);
		}
		Collections.sort(list, new Comparator<DBTrackModel>() {
			@Override
			public int compare(DBTrackModel o1, DBTrackModel o2) {
				return Long.compare(o2.getOptime(), o1.getOptime());
			}
		});
		return list;
	}
}
