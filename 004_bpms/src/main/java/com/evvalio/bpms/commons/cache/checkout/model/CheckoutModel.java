/*
 * Serializable cache record of who has a form definition or page checked out, from where and since
 * when, plus the queue of users waiting for it. It has plain getters and setters; only setUserMap
 * and setFirstUser normalize null, so userMap and firstUser are never null.
 */
package com.evvalio.bpms.commons.cache.checkout.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 检出记录：表单定义或表单页面被某个用户签出编辑的状态
 */
public class CheckoutModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id = "";

	private String appId = "";

	/**
	 * 签出的用户，空字符串表示无人签出
	 */
	private String user = "";

	private String ip = "";

	/**
	 * IDLE未签出，CHECKOUT已签出
	 */
	private String state = "";

	private String clientType = "";

	/**
	 * Null until set; unlike the string fields it has no default.
	 */
	private Timestamp time;

	/**
	 * 最后一次有人在页面上活动（定时刷新）的时间，用来判断编辑人是否已离开
	 */
	private Timestamp activeTime;

	/**
	 * 等待编辑权的用户及其排队序号（序号小的在前）
	 */
	private Map<String, Integer> userMap = new LinkedHashMap<String, Integer>();

	/**
	 * 等待队列中排在最前的用户
	 */
	private String firstUser = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public Timestamp getTime() {
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}

	public Timestamp getActiveTime() {
		return activeTime;
	}

	public void setActiveTime(Timestamp activeTime) {
		this.activeTime = activeTime;
	}

	public Map<String, Integer> getUserMap() {
		// Returns the live map, so a caller that changes it changes this record.
		return userMap;
	}

	public void setUserMap(Map<String, Integer> userMap) {
		// The default LinkedHashMap keeps insertion order; a map passed in is stored as given, so
		// its own ordering applies.
		this.userMap = userMap == null ? new LinkedHashMap<String, Integer>() : userMap;
	}

	public String getFirstUser() {
		return firstUser;
	}

	public void setFirstUser(String firstUser) {
		this.firstUser = firstUser == null ? "" : firstUser;
	}
}
