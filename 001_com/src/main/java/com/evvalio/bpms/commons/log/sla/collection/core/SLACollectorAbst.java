/*
 * Builds the skeleton sample for a pull collector. The app is the platform app, the resource is
 * the metric's resource name and the collection time is copied from the context; the value is left
 * for the subclass.
 */
package com.evvalio.bpms.commons.log.sla.collection.core;

import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;
import com.evvalio.bpms.server.conf.sla.ResourceMetric;

/**
 * Base of the pull collectors: gives a sample of the metric of the context, taken by this server
 * instance for the platform, whose value the subclass sets.
 */
public abstract class SLACollectorAbst implements SLACollector {

	public MetricData collection(SLACollectionContext ctx) {
		ResourceMetric metric = ctx.getMetric();
		// A context without a metric gives a sample with no resource id.
		MetricData data = new MetricData(metric, MetricData.PLATFORM_APP, metric == null ? null : metric.getResourceName());
		data.setCollectionTime(ctx.getCollectionTime());
		return data;
	}
}
