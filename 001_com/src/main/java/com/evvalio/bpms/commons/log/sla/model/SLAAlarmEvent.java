/*
 * Read-only view of an SLA alarm event, exposing its instance, metric, level, measured value and
 * detail, related ids, time and read flag.
 */
package com.evvalio.bpms.commons.log.sla.model;

import java.sql.Timestamp;

public interface SLAAlarmEvent {

	String getId();

	String getInstName();

	int getAlarmLevel();

	String getMetricId();

	String getAlarmName();

	double getTakeValue();

	String getTakeDetail();

	String getAppId();

	String getResourceId();

	Timestamp getEventTime();

	boolean isRead();
}
