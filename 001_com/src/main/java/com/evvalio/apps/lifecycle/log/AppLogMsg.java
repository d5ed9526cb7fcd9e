package com.evvalio.apps.lifecycle.log;

import java.util.Date;
import java.util.UUID;

/**
 * One message of the app container about an app (level info, warn or err).
 */
public class AppLogMsg {

	private final String id;
	private final String level;
	private final String msg;
	private final String solution;
	private final Date time;
	private volatile boolean read;

	AppLogMsg(String level, String msg, String solution) {
		this.id = UUID.randomUUID().toString();
		this.level = level;
		this.msg = msg;
		this.solution = solution == null ? "" : solution;
		this.time = new Date();
	}

	public String getId() {
		return id;
	}

	public String getLevel() {
		return level;
	}

	public String getMsg() {
		return msg;
	}

	public String getSolution() {
		return solution;
	}

	public Date getTime() {
		return time;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
