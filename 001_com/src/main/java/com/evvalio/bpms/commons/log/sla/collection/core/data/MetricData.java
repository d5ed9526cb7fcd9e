/*
 * Holds one metric sample. The constructor stamps it with the server instance name and the current
 * time, and the collector then sets the value and, when there is one, the detail.
 * MetricWebCollection keeps these samples in its live lists; a host sample carries the aws-sla.xml
 * metric of the same name, or a null metric when the file names none.
 */
package com.evvalio.bpms.commons.log.sla.collection.core.data;

import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.conf.sla.ResourceMetric;

/**
 * One sample of a metric: its value, the app and resource it concerns, the server instance that
 * took it and when
 */
public class MetricData {
	/**
	 * The app of the samples the platform itself takes
	 */
	public static final String PLATFORM_APP = "_bpm.platform";

	private ResourceMetric metric;
	private double value;
	private String detail;
	private String instName;
	private String appId;
	private String resourceId;
	private long collectionTime;

	public MetricData(ResourceMetric metric, String appId, String resourceId) {
		this.metric = metric;
		this.appId = appId;
		this.resourceId = resourceId;
		this.instName = AWSServerConf.getInstanceName();
		this.collectionTime = System.currentTimeMillis();
	}

	public ResourceMetric getMetric() {
		return metric;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * What caused the value (a SQL, an error), shown with an alarm; may be null
	 */
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getInstName() {
		return instName;
	}

	public String getAppId() {
		return appId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public long getCollectionTime() {
		return collectionTime;
	}

	public void setCollectionTime(long collectionTime) {
		this.collectionTime = collectionTime;
	}

	/**
	 * A null metric prints as an empty id, giving "=0.42[_bpm.platform,Infrastructure]" for a host
	 * sample without a metric.
	 */
	public String toString() {
		return (metric == null ? "" : metric.getId()) + "=" + value + "[" + appId + "," + resourceId + "]";
	}
}
