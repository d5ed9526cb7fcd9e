/*
 * Holds one slow statement as an unchangeable value: the constructor sets the statement text, the
 * caller's stack and the milliseconds, and the getters only return them. It is Serializable, so it
 * can be passed or stored as bytes.
 */
package com.evvalio.bpms.commons.log.sla.model;

import java.io.Serializable;

/**
 * A slow SQL statement the database monitor of the SLA console lists: the statement, the code that
 * ran it and the time it took
 */
public class DBTrackModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final String stack;
	private final long optime;

	public DBTrackModel(String name, String stack, long optime) {
		this.name = name;
		this.stack = stack;
		this.optime = optime;
	}

	/**
	 * The SQL statement
	 */
	public String getName() {
		return name;
	}

	/**
	 * The stack of the thread that ran it, lines separated by ThreadStackTraceInfo.lineSeparator
	 */
	public String getStack() {
		return stack;
	}

	/**
	 * Milliseconds the statement took
	 */
	public long getOptime() {
		return optime;
	}
}
