/*
 * Holds one row of the dashboard's recent operations as plain strings, with every field except id
 * starting as an empty string.
 */
package com.evvalio.bpms.commons.portal.console.dashboard.web;

/**
 * A line of the recent operations of the console dashboard: an app installed, upgraded or removed
 * (audit log), a version upgrade (SYS_PATCH) or a patch (SYS_PATCH_BOOTSTRAP). opeDate is
 * "yyyy-MM-dd HH:mm:ss#alias", which the dashboard sorts and shows.
 */
public class DashBoardModel {
	/**
	 * id alone has no default, so getId returns null until setId is called; the other getters
	 * return an empty string until set.
	 */
	private String id;
	private String appId = "";
	private String appName = "";
	private String operate = "";
	private String opeDate = "";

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

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public String getOpeDate() {
		return opeDate;
	}

	public void setOpeDate(String opeDate) {
		this.opeDate = opeDate;
	}
}
