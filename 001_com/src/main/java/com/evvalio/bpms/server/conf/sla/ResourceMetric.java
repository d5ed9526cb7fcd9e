/*
 * Declares the read-only view of one SLA metric: its collector, owning resource, name, id, type,
 * unit, quality trend and collection policy.
 */
package com.evvalio.bpms.server.conf.sla;

import com.evvalio.bpms.commons.log.sla.collection.core.SLACollector;

public abstract interface ResourceMetric {

	public abstract SLACollector getCollector();

	public abstract String getResourceName();

	public abstract String getName();

	public abstract String getQualityTrend();

	public abstract String getId();

	public abstract String getType();

	public abstract String getUnit();

	public abstract String getCollectionPolicy();
}
