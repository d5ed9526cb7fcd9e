/*
 * Runs the SLA interval on one daemon thread. Pushing threads add samples through accept into the
 * map current. Each pull adds the pull metrics' samples and swaps current for an empty map under
 * the same lock. It then works on the closed map alone: alarms first, then the three slot tables,
 * then an hourly purge. start and stop take the lock too, and stop runs one last pull after the
 * executor is gone.
 */
package com.evvalio.bpms.commons.log.sla.collection.core.collector;

import com.evvalio.bpms.commons.log.sla.SLAUtil;
import com.evvalio.bpms.commons.log.sla.alarm.AlarmExec;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollector;
import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;
import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricWebCollection;
import com.evvalio.bpms.commons.log.sla.collection.util.CollectionUtil;
import com.evvalio.bpms.commons.log.sla.dao.AbstSLACollectionDataDao;
import com.evvalio.bpms.commons.log.sla.dao.SLACollectionDataDDao;
import com.evvalio.bpms.commons.log.sla.dao.SLACollectionDataHDao;
import com.evvalio.bpms.commons.log.sla.dao.SLACollectionDataMDao;
import com.evvalio.bpms.commons.log.sla.model.SLACollectionData;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;
import com.evvalio.bpms.server.conf.sla.ResourceMetric;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SLA service: every pull interval of aws-sla.xml (pullCollectionInterval, seconds) it asks
 * the collector of each "pull" metric for a sample, sums up the samples pushed since the last
 * interval, evaluates the alarms on the interval's value of each metric and adds the interval to
 * the rows of its five-minute, hour and day slots (SYS_SLA_DIM_M/H/D). Old slots are purged: the
 * minute table keeps a day, the hour table 15 days, the day table a year.
 */
public final class PullMetricDataCollector {
	/**
	 * Guards started, executor and the swap of current.
	 */
	private static final Object lock = new Object();
	/**
	 * Volatile because push collectors read it on their own threads without taking the lock.
	 */
	private static volatile boolean started = false;
	private static ScheduledExecutorService executor;
	/**
	 * The samples of the running interval, by metric id
	 */
	private static Map<String, IntervalData> current = new HashMap<String, IntervalData>();
	/**
	 * Starts empty, so the first pull always purges.
	 */
	private static String lastPurgeHour = "";

	private PullMetricDataCollector() {
	}

	public static void start() {
		synchronized (lock) {
			if (started) {
				return;
			}
			int interval = AWSSLAConf.getPullCollectionInterval();
			executor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "AWS SLA Pull");
				t.setDaemon(true);
				return t;
			});
			// With a fixed delay, the next pull starts one interval after the previous one
			// finished, so a slow pull shifts the schedule rather than overlapping it. The first
			// pull comes one interval after start.
			executor.scheduleWithFixedDelay(PullMetricDataCollector::pull, interval, interval, TimeUnit.SECONDS);
			started = true;
			MetricWebCollection.start();
			ConsolePrinter.info("SLA Service start, interval=" + interval + "s, metrics=" + AWSSLAConf.getMetricsOfSort().size());
		}
	}

	public static void stop() {
		synchronized (lock) {
			if (!started) {
				return;
			}
			started = false;
			executor.shutdownNow();
			executor = null;
			MetricWebCollection.stop();
		}
		// the samples of the broken interval are stored too
		pull();
		ConsolePrinter.info("SLA Service stop");
	}

	public static boolean isStart() {
		return started;
	}

	/**
	 * Keeps a sample in the running interval
	 */
	static void accept(MetricData data) {
		// A pull collector that failed leaves data null, and the sample is dropped here.
		if (data == null || data.getMetric() == null) {
			return;
		}
		String id = data.getMetric().getId();
		synchronized (lock) {
			IntervalData d = current.get(id);
			if (d == null) {
				d = new IntervalData(data.getMetric());
				current.put(id, d);
			}
			d.add(data);
		}
	}

	/**
	 * One pull: samples the pull metrics, closes the interval, evaluates the alarms and stores it
	 */
	private static void pull() {
		try {
			SLAUtil.refreshThresholds();
			for (ResourceMetric metric : new ArrayList<ResourceMetric>(AWSSLAConf.getMetricsOfSort())) {
				if (!"pull".equalsIgnoreCase(metric.getCollectionPolicy())) {
					continue;
				}
				MetricData data = null;
				try {
					SLACollector collector = metric.getCollector();
					if (collector != null) {
						data = collector.collection(new SLACollectionContext(metric));
					} else {
						// the host metrics (cpu, memory) that the live sampler measures
						data = MetricWebCollection.latest(metric);
					}
				} catch (Exception e) {
					// A failing collector loses only its own sample; the remaining metrics are
					// still pulled.
					e.printStackTrace(System.err);
				}
				accept(data);
			}
			Map<String, IntervalData> closed;
			synchronized (lock) {
				closed = current;
				// After the swap, pushes go to the new interval and closed belongs to this thread
				// alone, so the rest of the pull reads it without the lock.
				current = new HashMap<String, IntervalData>();
			}
			if (closed.isEmpty()) {
				// An interval with no samples writes no rows and skips the purge.
				return;
			}
			for (IntervalData d : closed.values()) {
				try {
					// Alarms see one value per metric for the interval, not the individual
					// samples.
					AlarmExec.getInstance().evaluater(d.toMetricData());
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
			// All three slots come from the same now, so an interval lands in matching minute,
			// hour and day rows.
			long now = System.currentTimeMillis();
			store(new SLACollectionDataMDao(), CollectionUtil.getMinuteDataZone(now), closed);
			store(new SLACollectionDataHDao(), CollectionUtil.getHourDataZone(now), closed);
			store(new SLACollectionDataDDao(), CollectionUtil.getDayDataZone(now), closed);
			purge(now);
		} catch (Throwable e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Adds the intervals to the rows of the slot: existing rows are merged (weighted average, max,
	 * min, count added), the others inserted
	 */
	private static void store(AbstSLACollectionDataDao<?> dao, String vtime, Map<String, IntervalData> closed) {
		String inst = AWSServerConf.getInstanceName();
		Map<String, SLACollectionData> rows = new HashMap<String, SLACollectionData>();
		// Rows are keyed by instance and slot, so each server instance keeps its own row for the
		// same slot.
		for (SLACollectionData row : dao.query("INSTNAME=? AND VTIME=?", inst, vtime).list()) {
			rows.put(row.getMetricId(), row);
		}
		List<Object[]> inserts = new ArrayList<Object[]>();
		List<Object[]> updates = new ArrayList<Object[]>();
		for (Map.Entry<String, IntervalData> e : closed.entrySet()) {
			IntervalData d = e.getValue();
			SLACollectionData row = rows.get(e.getKey());
			if (row == null) {
				// Insert parameters in order: id, instance, metric id, average, max, min, count,
				// slot.
				inserts.add(new Object[] { dao.newId(), inst, e.getKey(), d.avg(), d.max, d.min, d.count, vtime });
			} else {
				long count = row.getvCount() + d.count;
				// The average is weighted by count. A row with average 100 over 4 samples, merged
				// with an interval summing 600 over 2, gives (400 + 600) / 6 ≈ 166.7.
				double avg = count == 0 ? 0 : (row.getvAvg() * row.getvCount() + d.sum) / count;
				// Update parameters in order: average, max, min, count, then the row id.
				updates.add(new Object[] { avg, Math.max(row.getvMax(), d.max), Math.min(row.getvMin(), d.min), count, row.getId() });
			}
		}
		dao.insertBatch(inserts);
		dao.updateBatch(updates);
	}

	private static void purge(long now) {
		String hour = CollectionUtil.getHourDataZone(now);
		// Runs at most once per hour slot, however short the interval.
		if (hour.equals(lastPurgeHour)) {
			return;
		}
		lastPurgeHour = hour;
		long day = 24L * 60 * 60 * 1000;
		// Cut-offs: the minute table drops slots older than one day, the hour table older than 15
		// days, the day table older than 365 days.
		new SLACollectionDataMDao().purgeBefore(CollectionUtil.getMinuteDataZone(now - day));
		new SLACollectionDataHDao().purgeBefore(CollectionUtil.getHourDataZone(now - 15 * day));
		new SLACollectionDataDDao().purgeBefore(CollectionUtil.getDayDataZone(now - 365 * day));
	}

	/**
	 * The samples of one metric in one interval
	 */
	private static final class IntervalData {
		private final ResourceMetric metric;
		private double sum = 0;
		private double max = 0;
		private double min = 0;
		private long count = 0;
		/**
		 * The sample of the highest value, whose app, resource and detail an alarm shows
		 */
		private MetricData top;
		private MetricData last;

		IntervalData(ResourceMetric metric) {
			this.metric = metric;
		}

		void add(MetricData data) {
			double v = data.getValue();
			// The first sample sets max and min, so the zero start values never count as samples.
			if (count == 0) {
				max = v;
				min = v;
			} else {
				max = Math.max(max, v);
				min = Math.min(min, v);
			}
			// With >=, a tie goes to the later sample.
			if (top == null || v >= top.getValue()) {
				top = data;
			}
			last = data;
			sum += v;
			count++;
		}

		double avg() {
			return count == 0 ? 0 : sum / count;
		}

		/**
		 * The value of the interval: the number of operations for a pushed "times" metric, the
		 * average for the others
		 */
		MetricData toMetricData() {
			// top and last are never null here, because an IntervalData is made only in accept,
			// which adds a sample right away.
			MetricData data = new MetricData(metric, top.getAppId(), top.getResourceId());
			boolean counted = "times".equals(metric.getUnit()) && !"pull".equalsIgnoreCase(metric.getCollectionPolicy());
			// Five pushes of a "times" metric, each with value 1, give 5. A pulled "times" metric
			// gives the average of its samples instead.
			data.setValue(counted ? count : avg());
			data.setDetail(top.getDetail());
			// The interval takes the time of its last sample.
			data.setCollectionTime(last.getCollectionTime());
			return data;
		}
	}
}
