/*
 * Carries what one sample needs besides its value: the metric, if known, and the wall-clock time
 * the context was created. The collectors copy that time into the sample as its collection time.
 */
package com.evvalio.bpms.commons.log.sla.collection.core;

import com.evvalio.bpms.server.conf.sla.ResourceMetric;

/**
 * The context of one collection: the metric being collected (null while a push measurement runs;
 * the push names its metric when it records the value) and the time the collection took place.
 */
public class SLACollectionContext {
	private ResourceMetric metric;
	private long collectionTime;

	public SLACollectionContext() {
		this.collectionTime = System.currentTimeMillis();
	}

	public SLACollectionContext(ResourceMetric metric) {
		// Chained so this constructor stamps the time as well.
		this();
		this.metric = metric;
	}

	public ResourceMetric getMetric() {
		return metric;
	}

	/**
	 * Milliseconds since the epoch at which the context was made
	 */
	public long getCollectionTime() {
		return collectionTime;
	}
}
