/*
 * Keeps in memory the recent samples the SLA console charts read. start schedules sample on one
 * daemon thread. Each run measures the host values, then asks every pull collector of the
 * configuration for a sample. keep appends each result to the per-name lists of the seconds store
 * and, on every twelfth run, to the minutes store too. getData and latest read those lists under
 * the lock of the store map, the same lock keep writes under.
 */
package com.evvalio.bpms.commons.log.sla.collection.core.data;

import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollector;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;
import com.evvalio.bpms.server.conf.sla.ResourceMetric;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The live samples of the SLA console charts: while the SLA service runs, the "Pull For MVC"
 * thread samples every 5 seconds the host (cpu as a fraction, memory in GB) and the pull metrics
 * of aws-sla.xml, and keeps the last 24 samples of each metric name taken every 5 seconds and the
 * last 24 taken every minute.
 */
public final class MetricWebCollection {
	public static final int SIZE = 24;
	public static final int SECOND_INTERVAL = 5;
	/**
	 * 12 runs of 5 seconds make a minute, so runs 0, 12, 24 and so on feed the minute lists.
	 */
	private static final int TICKS_OF_MINUTE = 60 / SECOND_INTERVAL;
	private static final String[] HOST_METRICS = { "cpu", "maxJVMMemory", "freeJVMMemory", "maxPhysicalMemory", "freePhysicalMemory" };
	private static final double GB = 1024.0 * 1024.0 * 1024.0;

	private static final Map<String, LinkedList<MetricData>> seconds = new HashMap<String, LinkedList<MetricData>>();
	private static final Map<String, LinkedList<MetricData>> minutes = new HashMap<String, LinkedList<MetricData>>();
	private static ScheduledExecutorService executor;
	private static long ticks = 0;

	private MetricWebCollection() {
	}

	/**
	 * Does nothing when already started. The first sample runs at once; each later one starts 5
	 * seconds after the previous run ends, so a slow collector stretches the interval.
	 */
	public static synchronized void start() {
		if (executor != null) {
			return;
		}
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "AWS SLA Pull For MVC");
			t.setDaemon(true);
			return t;
		});
		executor.scheduleWithFixedDelay(MetricWebCollection::sample, 0, SECOND_INTERVAL, TimeUnit.SECONDS);
	}

	public static synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * The samples of the metric name, oldest first, at most 24
	 *
	 * @param sec true: taken every 5 seconds, false: every minute
	 */
	public static MetricData[] getData(String metricName, boolean sec) {
		Map<String, LinkedList<MetricData>> store = sec ? seconds : minutes;
		// Returns an array copy, so callers read it without holding the lock while sampling adds
		// to the list.
		synchronized (store) {
			LinkedList<MetricData> list = store.get(metricName);
			return list == null ? new MetricData[0] : list.toArray(new MetricData[0]);
		}
	}

	/**
	 * A sample of a pull metric that has no collector of its own: the host value of the metric's
	 * name (the last live sample, or measured now), null for another name
	 */
	public static MetricData latest(ResourceMetric metric) {
		// Looks first for the newest live sample of the name, whatever collected it. Only when
		// there is none does it measure a host value, which is null for names outside the host
		// list.
		Double v = null;
		synchronized (seconds) {
			LinkedList<MetricData> list = seconds.get(metric.getName());
			if (list != null && !list.isEmpty()) {
				v = list.getLast().getValue();
			}
		}
		if (v == null) {
			v = hostValue(metric.getName());
		}
		if (v == null) {
			return null;
		}
		MetricData data = new MetricData(metric, MetricData.PLATFORM_APP, metric.getResourceName());
		data.setValue(v);
		return data;
	}

	private static void sample() {
		try {
			// True on the first run and then on every twelfth; the same decision applies to all
			// samples of this run.
			boolean minute = ticks++ % TICKS_OF_MINUTE == 0;
			for (String name : HOST_METRICS) {
				Double v = hostValue(name);
				if (v != null) {
					MetricData data = new MetricData(findMetric(name), MetricData.PLATFORM_APP, "Infrastructure");
					data.setValue(v);
					keep(name, data, minute);
				}
			}
			for (ResourceMetric metric : new ArrayList<ResourceMetric>(AWSSLAConf.getMetricsOfSort())) {
				SLACollector collector = metric.getCollector();
				// Pull metrics that share a host name are skipped, because the host loop already
				// recorded that name in this run.
				if (collector == null || !"pull".equalsIgnoreCase(metric.getCollectionPolicy()) || isHost(metric.getName())) {
					continue;
				}
				try {
					MetricData data = collector.collection(new SLACollectionContext(metric));
					if (data != null) {
						keep(metric.getName(), data, minute);
					}
				} catch (Exception e) {
					// A failing collector is printed and skipped, so the other metrics of the run
					// are still sampled.
					e.printStackTrace(System.err);
				}
			}
		} catch (Throwable e) {
			// Catching every Throwable keeps the schedule alive, since an exception escaping a
			// scheduleWithFixedDelay task cancels all its later runs.
			e.printStackTrace(System.err);
		}
	}

	private static void keep(String name, MetricData data, boolean minute) {
		keep(seconds, name, data);
		if (minute) {
			keep(minutes, name, data);
		}
	}

	private static void keep(Map<String, LinkedList<MetricData>> store, String name, MetricData data) {
		synchronized (store) {
			LinkedList<MetricData> list = store.get(name);
			if (list == null) {
				list = new LinkedList<MetricData>();
				store.put(name, list);
			}
			list.add(data);
			// Drops the oldest entries beyond 24, so after 30 runs the seconds list holds runs 7
			// to 30.
			while (list.size() > SIZE) {
				list.removeFirst();
			}
		}
	}

	private static boolean isHost(String name) {
		for (String s : HOST_METRICS) {
			if (s.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The metric of aws-sla.xml of the host name, null if the file names none
	 */
	private static ResourceMetric findMetric(String name) {
		for (ResourceMetric metric : AWSSLAConf.getMetricsOfSort()) {
			if (name.equals(metric.getName())) {
				return metric;
			}
		}
		return null;
	}

	/**
	 * cpu: the load of the host (0..1); memory: GB
	 */
	private static Double hostValue(String name) {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		// The com.sun extension gives CPU load and physical memory. Without it, only cpu (through
		// the load average) and the JVM values are available.
		com.sun.management.OperatingSystemMXBean sun = os instanceof com.sun.management.OperatingSystemMXBean ? (com.sun.management.OperatingSystemMXBean) os : null;
		Runtime rt = Runtime.getRuntime();
		switch (name) {
		case "cpu":
			if (sun != null) {
				double load = sun.getCpuLoad();
				// getCpuLoad reports a negative value when it is unavailable, and that reads as 0.
				return load < 0 ? 0 : load;
			}
			double avg = os.getSystemLoadAverage();
			// The load average is spread over the processors and capped at 1: 3.0 on 4 processors
			// gives 0.75, and 6.0 gives 1.0. A negative average gives no sample.
			return avg < 0 ? null : Math.min(1.0, avg / os.getAvailableProcessors());
		case "maxJVMMemory":
			return rt.maxMemory() / GB;
		case "freeJVMMemory":
			// Heap still available: free space in the current heap plus room to grow. For example,
			// max 4 GB, total 2 GB and free 0.5 GB give 2.5.
			return (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / GB;
		case "maxPhysicalMemory":
			return sun == null ? null : sun.getTotalMemorySize() / GB;
		case "freePhysicalMemory":
			return sun == null ? null : sun.getFreeMemorySize() / GB;
		default:
			return null;
		}
	}
}
