/*
 * Keeps rolling command counts and total times in two concurrent maps, one keyed by 5-second slot
 * start and one by minute start. Every command end updates both, and the getters read back the
 * last 12 slots. The pushed metrics go through the inherited collection, which stores nothing
 * while the service is off.
 */
package com.evvalio.bpms.commons.log.sla.collection.core.collector;

import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects the web commands the dispatcher runs: the live counts of the SLA console (commands
 * and their average time by 5-second slot, commands by minute, the last 12 slots) and, while the
 * SLA service runs, the pushed metrics MVCFramework.cmd and MVCFramework.webCmd/dataCmd by the
 * response type of the command.
 */
public final class MVCCmdCollector extends PushMetricDataCollector {
	private static final MVCCmdCollector instance = new MVCCmdCollector();
	private static final int SLOTS = 12;
	private static final long SECOND_SLOT = 5000L;
	private static final long MINUTE_SLOT = 60000L;
	/**
	 * slot start -> {count, total ms}
	 */
	private static final Map<Long, long[]> seconds = new ConcurrentHashMap<Long, long[]>();
	/**
	 * Same layout as seconds, keyed by minute start.
	 */
	private static final Map<Long, long[]> minutes = new ConcurrentHashMap<Long, long[]>();

	private MVCCmdCollector() {
	}

	public static MVCCmdCollector getInstance() {
		return instance;
	}

	/**
	 * Starts the measurement of a command; the live counts are kept whether the SLA service runs
	 * or not
	 */
	@Override
	public SLATimeCollectionContext begin() {
		// Unlike the base begin, this never returns null, so end always has a context for the live
		// counts.
		return new SLATimeCollectionContext();
	}

	/**
	 * Ends the measurement of a command
	 *
	 * @param responseType W (page), JD (json data) ...
	 */
	public void end(SLATimeCollectionContext ctx, String cmd, String responseType, String appId) {
		if (ctx == null) {
			return;
		}
		long cost = ctx.getCostTime();
		long now = System.currentTimeMillis();
		// now is rounded down to the slot size: at now = 1,000,012,345 the 5-second slot is
		// 1,000,010,000 and the minute slot 999,960,000.
		add(seconds, now - now % SECOND_SLOT, cost, SECOND_SLOT);
		add(minutes, now - now % MINUTE_SLOT, cost, MINUTE_SLOT);
		if (PullMetricDataCollector.isStart()) {
			collection(ctx, "MVCFramework.cmd", appId, cmd, cmd, null);
			// Each command is recorded twice: once under the overall metric and once under web or
			// data, with "W" in any case counting as web. The command name serves as both resource
			// and detail.
			collection(ctx, "W".equalsIgnoreCase(responseType) ? "MVCFramework.webCmd" : "MVCFramework.dataCmd", appId, cmd, cmd, null);
		}
	}

	private static void add(Map<Long, long[]> store, long slot, long cost, long slotSize) {
		long[] v = store.get(slot);
		if (v == null) {
			synchronized (store) {
				// Checked again under the map's lock, so two threads reaching a new slot together
				// share one array and neither overwrites the other's counts.
				v = store.get(slot);
				if (v == null) {
					v = new long[2];
					store.put(slot, v);
					// Stale slots are pruned only when a new one is created. With 5-second slots,
					// keys at or before slot - 60000 are removed, which leaves the 12 slots the
					// getters read.
					long oldest = slot - SLOTS * slotSize;
					for (Iterator<Long> it = store.keySet().iterator(); it.hasNext();) {
						if (it.next() <= oldest) {
							it.remove();
						}
					}
				}
			}
		}
		// Count and total change under the array's lock, so a reader never sees one updated
		// without the other.
		synchronized (v) {
			v[0]++;
			v[1] += cost;
		}
	}

	/**
	 * slot start (ms) -> value, the last 12 slots oldest first, the running slot last
	 */
	private static Map<Long, Long> slots(Map<Long, long[]> store, long slotSize, boolean avg) {
		long now = System.currentTimeMillis();
		long last = now - now % slotSize;
		Map<Long, Long> r = new LinkedHashMap<Long, Long>();
		for (int i = SLOTS - 1; i >= 0; i--) {
			// i runs from 11 down to 0, giving the oldest slot first and the current one last; a
			// slot with no commands reads 0.
			long slot = last - i * slotSize;
			long[] v = store.get(slot);
			long value = 0;
			if (v != null) {
				synchronized (v) {
					// Integer average: 3 commands totalling 100 ms give 33.
					value = avg ? (v[0] == 0 ? 0 : v[1] / v[0]) : v[0];
				}
			}
			r.put(slot, value);
		}
		return r;
	}

	/**
	 * Commands run in each 5-second slot
	 */
	public static Map<Long, Long> getSecondData() {
		return slots(seconds, SECOND_SLOT, false);
	}

	/**
	 * Average time (ms) of the commands of each 5-second slot
	 */
	public static Map<Long, Long> getSecondAvgTime() {
		return slots(seconds, SECOND_SLOT, true);
	}

	/**
	 * Commands run in each minute
	 */
	public static Map<Long, Long> getMinuteData() {
		return slots(minutes, MINUTE_SLOT, false);
	}
}
