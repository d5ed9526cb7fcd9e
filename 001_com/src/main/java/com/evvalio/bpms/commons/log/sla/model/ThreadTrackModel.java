/*
 * Serializable snapshot of one thread: its id, name, state, group, stack as strings, an attached
 * Exchange and an elapsed time. All fields are plain get/set pairs except the time, which is
 * converted to a duration when set.
 */
package com.evvalio.bpms.commons.log.sla.model;

import com.evvalio.framework.io.Exchange;

import java.io.Serializable;
import java.lang.Thread.State;
import java.util.List;

public class ThreadTrackModel implements Serializable {
	private static final long serialVersionUID = -2692066271711939883L;
	private long id;
	private String name;
	private State state;
	private long optime;
	private String threadGroup;
	private Exchange exreq;
	private List<String> stackTraceElements;
	
	public Exchange getExreq() {
		return exreq;
	}

	public void setExreq(Exchange exreq) {
		this.exreq = exreq;
	}

	public List<String> getStackTraceElements() {
		return stackTraceElements;
	}

	public void setStackTraceElements(List<String> stackTraceElements) {
		this.stackTraceElements = stackTraceElements;
	}

	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public long getOptime() {
		return optime;
	}

	/**
	 * Takes a start timestamp in milliseconds and stores the time elapsed since it, so getOptime
	 * returns a duration. For example, a start 500 ms before the call stores 500.
	 */
	public void setOptime(long optime) {
		this.optime = (System.currentTimeMillis() - optime);
	}

	public String getThreadGroup() {
		return threadGroup;
	}

	public void setThreadGroup(String threadGroup) {
		this.threadGroup = threadGroup;
	}

}
