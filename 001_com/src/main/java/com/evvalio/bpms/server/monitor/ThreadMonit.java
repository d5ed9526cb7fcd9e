package com.evvalio.bpms.server.monitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the threads that are busy now, each with the work it runs, for the SLA and dashboard
 * views. Every start must be paired with an end in a finally block.
 */
public final class ThreadMonit {

	private static final Map<Long, ThreadTopModel> running = new ConcurrentHashMap<Long, ThreadTopModel>();

	/**
	 * Marks the current thread busy with work of the given type.
	 */
	public static void start(int type, Object... info) {
		Thread t = Thread.currentThread();
		running.put(t.getId(), new ThreadTopModel(t.getName(), type, info, System.currentTimeMillis()));
	}

	public static void end() {
		running.remove(Thread.currentThread().getId());
	}

	/**
	 * Number of busy threads of every type.
	 */
	public static int size() {
		return running.size();
	}

	/**
	 * Number of busy threads of one type.
	 */
	public static int size(int type) {
		int n = 0;
		for (ThreadTopModel model : running.values()) {
			if (model.getType() == type) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The busy threads, longest running first.
	 */
	public static List<ThreadTopModel> getTopN() {
		List<ThreadTopModel> list = new ArrayList<ThreadTopModel>(running.values());
		Collections.sort(list, new Comparator<ThreadTopModel>() {
			@Override
			public int compare(ThreadTopModel o1, ThreadTopModel o2) {
				return Long.compare(o1.getStartTime(), o2.getStartTime());
			}
		});
		return list;
	}
}
