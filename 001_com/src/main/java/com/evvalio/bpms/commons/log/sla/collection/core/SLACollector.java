package com.evvalio.bpms.commons.log.sla.collection.core;

import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;

/**
 * A pull collector of a metric of aws-sla.xml (the clazz attribute of the metric): called once a
 * pull interval by PullMetricDataCollector, and every few seconds on the "Pull For MVC" thread for
 * the live charts.
 */
public interface SLACollector {

	/**
	 * Measures the metric of the context now
	 */
	public MetricData collection(SLACollectionContext ctx);
}
