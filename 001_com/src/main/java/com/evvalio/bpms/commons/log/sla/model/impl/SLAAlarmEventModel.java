/*
 * Settable bean implementation of SLAAlarmEvent. Most getters return stored values, but several
 * normalise on read: three legacy metric ids are renamed, null text fields become "", and a
 * missing event time is filled with the current time. These substitutions are written back into
 * the fields, so later reads see the same value.
 */
package com.evvalio.bpms.commons.log.sla.model.impl;

import com.evvalio.bpms.commons.log.sla.model.SLAAlarmEvent;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

import java.sql.Timestamp;

public class SLAAlarmEventModel extends PlatformMetaModelBean implements SLAAlarmEvent {

	private static final long serialVersionUID = 1L;
	private String id;
	private String instName;
	private String alarmName;
	private Timestamp eventTime;
	private int alarmLevel;
	private String metricId;
	private double takeValue;
	private String takeDetail;
	private String appId;
	private String resourceId;
	private boolean read;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		this.instName = instName;
	}

	public int getAlarmLevel() {
		return alarmLevel;
	}

	public void setAlarmLevel(int alarmLevel) {
		this.alarmLevel = alarmLevel;
	}

	/**
	 * Maps three metric ids to shorter names and returns any other id unchanged. For example,
	 * "CC.JDBC.sqlExecute" is returned as "CC.JDBC.execute". Because equals is called on the
	 * field, metricId must be set before this is called, or a NullPointerException follows.
	 */
	public String getMetricId() {
		if (metricId.equals("LocalDatabase.dbFailing")) {
			return "LocalDatabase.failing";
		}
		if (metricId.equals("LocalDatabase.sqlExecute")) {
			return "LocalDatabase.execute";
		}
		if (metricId.equals("CC.JDBC.sqlExecute")) {
			return "CC.JDBC.execute";
		}

		return metricId;
	}

	public void setMetricId(String metricId) {
		this.metricId = metricId;
	}

	public String getAlarmName() {
		return alarmName;
	}

	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}

	public double getTakeValue() {
		return takeValue;
	}

	public void setTakeValue(double takeValue) {
		this.takeValue = takeValue;
	}

	public String getTakeDetail() {
		// A null detail is replaced by "" and stored, so callers never receive null.
		if (takeDetail == null) {
			takeDetail = "";
		}
		return takeDetail;
	}

	public void setTakeDetail(String takeDetail) {
		this.takeDetail = takeDetail;
	}

	public String getAppId() {
		if (appId == null) {
			appId = "";
		}
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getResourceId() {
		// Like appId and takeDetail, a null value is turned into "" here and kept in the field.
		if (resourceId == null) {
			resourceId = "";
		}
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public Timestamp getEventTime() {
		// With no time set, the first read stamps the current time and keeps it, so later reads
		// return that same instant rather than a fresh one.
		if (eventTime == null) {
			eventTime = new Timestamp(System.currentTimeMillis());
		}
		return eventTime;
	}

	public void setEventTime(Timestamp eventTime) {
		this.eventTime = eventTime;
	}

	@Override
	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * Produces text like " #cpuHigh#->93.5" from the alarm name and the measured value.
	 */
	public String toString() {
		return new StringBuilder(" #").append(getAlarmName()).append("#").append("->").append(getTakeValue()).toString();
	}

}
