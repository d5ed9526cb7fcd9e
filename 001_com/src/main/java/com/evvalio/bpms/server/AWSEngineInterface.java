/*
 * Contract for a process engine: its version, startup start and end times, whether it has started,
 * and the startup entry point.
 */
package com.evvalio.bpms.server;

import com.evvalio.exception.AWSException;

public interface AWSEngineInterface {
	public String getProcessEngineVersion();

	public long getStartBeginTime();

	public long getStartEndTime();

	public boolean isStart();

	public void startup(String args[]) throws AWSException;
}
