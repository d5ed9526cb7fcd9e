package com.evvalio.bpms.server.monitor;

/**
 * One busy thread as ThreadMonit sees it: what it runs (type and info) and since when.
 * Type 1 is a web request (info[0] is its Exchange), 2 a job, 3 a service call, 4 a pooled task.
 */
public class ThreadTopModel {

	private final String title;

	private final int type;

	private final Object[] info;

	private final long startTime;

	public ThreadTopModel(String title, int type, Object[] info, long startTime) {
		this.title = title;
		this.type = type;
		this.info = info == null ? new Object[0] : info;
		this.startTime = startTime;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public Object[] getInfo() {
		return info;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Milliseconds the thread has been busy with this work so far.
	 */
	public long getOptime() {
		return System.currentTimeMillis() - startTime;
	}
}
