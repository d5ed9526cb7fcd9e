/*
 * Carries one slot row between the collected-data DAOs and their callers. The DAO maps each column
 * to a setter and back, and each table (minute, hour, day) gets its own concrete model class from
 * the DAO's newModel.
 */
package com.evvalio.bpms.commons.log.sla.model.impl;

import com.evvalio.bpms.commons.log.sla.model.SLACollectionData;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

/**
 * One row of a collected data table (SYS_SLA_DIM_M/H/D): the average, maximum, minimum and
 * number of the samples of a metric of a server instance in one time slot (VTIME)
 */
public abstract class AbstSLACollectionDataModel extends PlatformMetaModelBean implements SLACollectionData {

	private static final long serialVersionUID = 1L;
	/**
	 * May stay null on a new model; AbstSLACollectionDataDao.insert then writes a fresh UUID
	 * without storing it back here.
	 */
	private String id;
	private String instName;
	private String metricId;
	private double vAvg;
	private double vMax;
	private double vMin;
	private long vCount;
	private String vTime;
	/**
	 * Not a column, so insert and update never write it. Only the DAO's rowMapper sets it, by
	 * comparing vTime with the slot current when the mapper was made.
	 */
	private boolean processing;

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

	public String getMetricId() {
		return metricId;
	}

	public void setMetricId(String metricId) {
		this.metricId = metricId;
	}

	public double getvAvg() {
		return vAvg;
	}

	public void setvAvg(double vAvg) {
		this.vAvg = vAvg;
	}

	public double getvMax() {
		return vMax;
	}

	public void setvMax(double vMax) {
		this.vMax = vMax;
	}

	public double getvMin() {
		return vMin;
	}

	public void setvMin(double vMin) {
		this.vMin = vMin;
	}

	public long getvCount() {
		return vCount;
	}

	public void setvCount(long vCount) {
		this.vCount = vCount;
	}

	public String getvTime() {
		return vTime;
	}

	public void setvTime(String vTime) {
		this.vTime = vTime;
	}

	/**
	 * true while the slot is the running one, whose values still grow
	 */
	public boolean isProcessing() {
		return processing;
	}

	public void setProcessing(boolean processing) {
		this.processing = processing;
	}
}
