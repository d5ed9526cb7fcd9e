/*
 * Reads the configured SLA metrics and their localized names, reads collected metric values and
 * pages through alarm events, and records new alarms. The three collection queries share one where
 * clause bound to a server instance name and a metric id, and differ only in the DAO, that is in
 * the time granularity of the table. Each returns its rows oldest first in a fresh list. Alarms
 * are stamped with this server's instance name and the current time, so queryAlarmData on that
 * name shows them newest first.
 */
package com.evvalio.sdk.local.api.internal;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.evvalio.bpms.commons.log.sla.dao.SLAAlarmEventDao;
import com.evvalio.bpms.commons.log.sla.dao.SLACollectionDataDDao;
import com.evvalio.bpms.commons.log.sla.dao.SLACollectionDataHDao;
import com.evvalio.bpms.commons.log.sla.dao.SLACollectionDataMDao;
import com.evvalio.bpms.commons.log.sla.model.SLAAlarmEvent;
import com.evvalio.bpms.commons.log.sla.model.SLACollectionData;
import com.evvalio.bpms.commons.log.sla.model.impl.SLAAlarmEventModel;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;
import com.evvalio.bpms.server.conf.sla.ResourceMetric;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.api.SLAAPI;

/**
 * The SLA API on the metrics of conf/aws-sla.xml (AWSSLAConf), the collected data tables (per
 * minute, hour and day) and the alarm event table.
 */
public class SLAAPIImpl implements SLAAPI {
	/**
	 * Bound in the order instance name, then metric id, by each of the three collection queries.
	 */
	private static final String WHERE_METRIC = "INSTNAME=? AND METRICID=?";

	@Override
	public List<ResourceMetric> getMetrics() {
		// Returns the sorted metric list, while getMetric looks a single metric up by id in the
		// metrics map.
		return AWSSLAConf.getMetricsOfSort();
	}

	@Override
	public ResourceMetric getMetric(String metricId) {
		return AWSSLAConf.getMetrics().get(metricId);
	}

	@Override
	public String getMetricName(String key, String lang) {
		// The key is resolved in the platform app's resources for the given language.
		return I18nRes.findValue("_bpm.platform", lang, key);
	}

	@Override
	public List<SLACollectionData> queryMinuteDataByMetricId(String instName, String metricId) {
		// Rows are sorted ascending by VTIME, and copying them into an ArrayList gives the caller
		// a list it can change.
		return new ArrayList<SLACollectionData>(new SLACollectionDataMDao().query(WHERE_METRIC, new Object[] { instName, metricId }).orderBy("VTIME").list());
	}

	@Override
	public List<SLACollectionData> queryHourDataByMetricId(String instName, String metricId) {
		return new ArrayList<SLACollectionData>(new SLACollectionDataHDao().query(WHERE_METRIC, new Object[] { instName, metricId }).orderBy("VTIME").list());
	}

	@Override
	public List<SLACollectionData> queryDayDataByMetricId(String instName, String metricId) {
		return new ArrayList<SLACollectionData>(new SLACollectionDataDDao().query(WHERE_METRIC, new Object[] { instName, metricId }).orderBy("VTIME").list());
	}

	@Override
	public List<SLAAlarmEvent> queryAlarmData(String instName, int firstRow, int rowCount) {
		// Events come newest first by EVENTTIME; firstRow and rowCount are passed to the DAO as
		// the page window, so the caller steps through the alarms of one instance page by page.
		return new ArrayList<SLAAlarmEvent>(new SLAAlarmEventDao().query("INSTNAME=?", new Object[] { instName }).orderBy("EVENTTIME").desc().list(firstRow, rowCount));
	}

	@Override
	public void throwAlarm(String alarmName, String resourceId, int level, String metricId, String appId, double value, String detail) {
		SLAAlarmEventModel event = new SLAAlarmEventModel();
		// Each call builds a new event with a fresh UUID, so repeating a call records the alarm
		// twice rather than updating the first one.
		event.setId(UUIDGener.getUUID());
		event.setInstName(AWSServerConf.getInstanceName());
		event.setAlarmName(alarmName);
		event.setAlarmLevel(level);
		event.setMetricId(metricId);
		event.setAppId(appId);
		event.setResourceId(resourceId);
		event.setTakeValue(value);
		event.setTakeDetail(detail);
		// The event time is the moment of the call, and the event starts out unread.
		event.setEventTime(new Timestamp(System.currentTimeMillis()));
		event.setRead(false);
		new SLAAlarmEventDao().insert(event);
	}
}
