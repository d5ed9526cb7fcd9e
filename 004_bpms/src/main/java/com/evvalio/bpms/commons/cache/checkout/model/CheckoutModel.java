package com.evvalio.bpms.commons.cache.checkout.model;

import java.io.Serializable;
import java.sql.Timestamp;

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

	private Timestamp time;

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
}
