/*
 * Records one sample per finished operation. begin hands out a timing context only while the SLA
 * service runs. collection turns that context into a sample of the named metric and passes it to
 * PullMetricDataCollector.accept. The subclasses are singletons that map their domain objects to
 * the metric id, app, resource and detail.
 */
package com.evvalio.bpms.commons.log.sla.collection.core.collector;

import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;
import com.evvalio.bpms.server.conf.sla.ResourceMetric;

/**
 * Collects the metrics whose samples come from the code that does the work: the caller takes a
 * context with begin() before the operation and hands it back with the metric id once the
 * operation is done. A metric of unit "times" counts the operations, any other takes the time the
 * operation took (ms). Samples go to the interval store of PullMetricDataCollector; nothing is kept
 * while the SLA service is off or for a metric that aws-sla.xml does not name.
 */
public class PushMetricDataCollector {
	private static final PushMetricDataCollector instance = new PushMetricDataCollector();

	protected PushMetricDataCollector() {
	}

	public static PushMetricDataCollector getInstance() {
		return instance;
	}

	/**
	 * Starts a measurement; null while the SLA service is off (the ends then do nothing)
	 */
	public SLATimeCollectionContext begin() {
		if (!PullMetricDataCollector.isStart()) {
			return null;
		}
		return new SLATimeCollectionContext();
	}

	/**
	 * Ends a measurement and keeps its sample
	 *
	 * @param ctx the context of begin(), may be null
	 * @param metricId resource.name of the metric in aws-sla.xml
	 * @param appId the app the operation ran for
	 * @param resourceId what the operation worked on (a service id, a form id ...)
	 * @param detail a text shown with an alarm, may be null
	 * @param e the error of a failing operation, may be null
	 */
	public void collection(SLACollectionContext ctx, String metricId, String appId, String resourceId, String detail, Throwable e) {
		// The service is checked again because it may have stopped between begin and the end of
		// the operation.
		if (ctx == null || !PullMetricDataCollector.isStart()) {
			return;
		}
		// Looked up by id among the configured metrics; an unknown id drops the sample silently.
		ResourceMetric metric = AWSSLAConf.getMetrics().get(metricId);
		if (metric == null) {
			return;
		}
		MetricData data = new MetricData(metric, appId, resourceId);
		if ("times".equals(metric.getUnit())) {
			// A counted metric takes 1 per operation, and the interval value is the number of
			// these samples.
			data.setValue(1);
		} else if (ctx instanceof SLATimeCollectionContext) {
			data.setValue(((SLATimeCollectionContext) ctx).getCostTime());
		} else {
			// A plain context has no monotonic start, so the wall-clock difference since its
			// creation is used.
			data.setValue(System.currentTimeMillis() - ctx.getCollectionTime());
		}
		if (e != null) {
			// The error is appended to the detail: "select 1" becomes "select 1 " followed by the
			// error's toString, and with no detail only the error text remains.
			detail = (detail == null ? "" : detail + " ") + e.toString();
		}
		data.setDetail(detail);
		PullMetricDataCollector.accept(data);
	}
}
