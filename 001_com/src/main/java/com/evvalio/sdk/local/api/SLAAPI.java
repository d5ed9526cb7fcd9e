/*
 * SLA monitoring access. Metric definitions are read by id, and the samples collected for them are
 * queried per server instance name at minute, hour or day granularity. Alarm events are paged with
 * firstRow and rowCount, and throwAlarm records a new one. getMetricName resolves display text for
 * a language.
 */
package com.evvalio.sdk.local.api;

import java.util.List;

import com.evvalio.bpms.commons.log.sla.model.SLAAlarmEvent;
import com.evvalio.bpms.commons.log.sla.model.SLACollectionData;
import com.evvalio.bpms.server.conf.sla.ResourceMetric;

/**
 * SLA: the resource metrics, their collected data and alarms.
 */
public interface SLAAPI {

	public List<ResourceMetric> getMetrics();

	public ResourceMetric getMetric(String metricId);

	/**
	 * The name of a metric (or of an i18n key of the SLA) in a language; the key itself if none.
	 */
	public String getMetricName(String key, String lang);

	/**
	 * instName selects the server instance and metricId the metric; the three granularity queries
	 * share this pair of arguments.
	 */
	public List<SLACollectionData> queryMinuteDataByMetricId(String instName, String metricId);

	public List<SLACollectionData> queryHourDataByMetricId(String instName, String metricId);

	public List<SLACollectionData> queryDayDataByMetricId(String instName, String metricId);

	/**
	 * The latest alarm events of a server instance.
	 */
	public List<SLAAlarmEvent> queryAlarmData(String instName, int firstRow, int rowCount);

	/**
	 * Raises an alarm: stores the alarm event of this server instance.
	 */
	public void throwAlarm(String alarmName, String resourceId, int level, String metricId, String appId, double value, String detail);
}
