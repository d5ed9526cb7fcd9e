/*
 * Plain mutable holder of one session's state, together with the SYS_SESSION column names used by
 * the DAO's insert, update and mapper. Times are epoch milliseconds, and the closed flag makes
 * SessionCache treat the session as gone. The ext params map is never null, because it starts
 * empty and the setter replaces null with a new map.
 */
package com.evvalio.bpms.commons.session.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One signed-in session: row of SYS_SESSION, kept in SessionCache while it is open.
 * The session scope is "A" for the console, "P" for the portal/client, "C" for the PAL client.
 */
public class SessionModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Table name the DAO builds its SQL from.
	 */
	public static final String DATABASE_ENTITY = "SYS_SESSION";

	/**
	 * Column names read by SessionModelMapper; the DAO's insert and update spell the same names
	 * literally.
	 */
	public static final String FIELD_SESSIONID = "SESSIONID";

	public static final String FIELD_USERID = "USERID";

	public static final String FIELD_SESSIONSCOPE = "SESSIONSCOPE";

	public static final String FIELD_IP = "IP";

	public static final String FIELD_LANG = "LANG";

	public static final String FIELD_DEVICETYPE = "DEVICETYPE";

	public static final String FIELD_STARTTIME = "STARTTIME";

	public static final String FIELD_REFRESHTIME = "REFRESHTIME";

	public static final String FIELD_CLOSED = "CLOSED";

	public static final String FIELD_ISSDK = "ISSDK";

	public static final String FIELD_EXTPARAMS = "EXTPARAMS";

	private String sessionId;

	private String uid;

	private String sessionScope;

	private String ip;

	private String language;

	private String deviceType;

	/**
	 * Epoch milliseconds; 0 when the stored start time was null.
	 */
	private long startTime;

	/**
	 * Epoch milliseconds of the last request seen; expiry is measured from here.
	 */
	private long refreshTime;

	/**
	 * Set on the cached object when the session closes.
	 */
	private boolean closed;

	private boolean sdk;

	private Map<String, Object> extParams = new HashMap<String, Object>();

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSessionScope() {
		return sessionScope;
	}

	public void setSessionScope(String sessionScope) {
		this.sessionScope = sessionScope;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * "pc", "tablet" or "mobile"; never null.
	 */
	public String getDeviceType() {
		// Falls back to "pc" when the field is null, so insert stores "pc" even if no type was
		// set.
		return deviceType == null ? "pc" : deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * True for a session opened through the SDK (by code, not by a sign-in page).
	 */
	public boolean isSdk() {
		return sdk;
	}

	public void setSdk(boolean sdk) {
		this.sdk = sdk;
	}

	/**
	 * Returns the live map; changes made through it are stored with the next update.
	 */
	public Map<String, Object> getExtParams() {
		return extParams;
	}

	public void setExtParams(Map<String, Object> extParams) {
		this.extParams = extParams == null ? new HashMap<String, Object>() : extParams;
	}
}
