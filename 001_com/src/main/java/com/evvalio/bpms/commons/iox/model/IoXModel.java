/*
 * Holds one SYS_IOX row as a bean: its id, its type and its sort position. The strings start as ""
 * and the order starts at 0.
 */
package com.evvalio.bpms.commons.iox.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * 流程实例的扩展归属信息(表SYS_IOX)：IOBD业务领域、IOC客户、IOR资源、IOS服务。名称在应用的多语言资源中以ID为键
 */
public class IoXModel extends ModelBean {

	private static final long serialVersionUID = 1L;

	private String id = "";

	/**
	 * IOBD、IOC、IOR或IOS
	 */
	private String advanceType = "";

	/**
	 * Sort position; 0 until set.
	 */
	private int orderIndex;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAdvanceType() {
		return advanceType;
	}

	public void setAdvanceType(String advanceType) {
		this.advanceType = advanceType;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
}
