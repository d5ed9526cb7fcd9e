/*
 * Copies six fields of a SessionModel when built and exposes them read-only. It is therefore a
 * snapshot: a later refresh or close of the session does not show in it.
 */
package com.evvalio.bpms.commons.session.model;

/**
 * A user seen online: one open session as the dashboard lists it.
 */
public class OnlineUserModel {

	private final String uid;

	private final String sessionId;

	private final String deviceType;

	private final String ip;

	private final long startTime;

	private final long refreshTime;

	public OnlineUserModel(SessionModel session) {
		this.uid = session.getUid();
		this.sessionId = session.getSessionId();
		// Never null, because SessionModel.getDeviceType defaults to "pc".
		this.deviceType = session.getDeviceType();
		this.ip = session.getIp();
		this.startTime = session.getStartTime();
		this.refreshTime = session.getRefreshTime();
	}

	public String getUid() {
		return uid;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getIp() {
		return ip;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getRefreshTime() {
		return refreshTime;
	}
}
