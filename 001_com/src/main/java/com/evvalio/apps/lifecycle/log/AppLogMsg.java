/*
 * An immutable log entry with a random id, a level, a text and its creation time; only the read
 * flag changes afterwards.
 */
package com.evvalio.apps.lifecycle.log;

import java.util.UUID;

/**
 * One message (its time in milliseconds) of the app container about an app (level info, warn or err).
 */
public class AppLogMsg {

	private final String id;
	private final String level;
	private final String msg;
	private final long time;
	/**
	 * Volatile because the message center may mark an entry read on a different thread than the
	 * one that logs it.
	 */
	private volatile boolean read;

	AppLogMsg(String level, String msg) {
		// without "-": the console names a message as <appId>-<id>
		this.id = UUID.randomUUID().toString().replace("-", "");
		this.level = level;
		this.msg = msg;
		this.time = System.currentTimeMillis();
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


	public long getTime() {
		return time;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
