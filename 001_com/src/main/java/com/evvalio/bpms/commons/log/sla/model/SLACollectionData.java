/*
 * Read-only view of one aggregated metric sample: average, maximum, minimum, count and time for an
 * instance and metric.
 */
package com.evvalio.bpms.commons.log.sla.model;

public interface SLACollectionData {

	String getId();

	String getInstName();

	String getMetricId();

	double getvAvg();

	double getvMax();

	double getvMin();

	long getvCount();

	String getvTime();

	boolean isProcessing();
}
