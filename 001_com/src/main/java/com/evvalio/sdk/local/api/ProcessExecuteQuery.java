package com.evvalio.sdk.local.api;

import java.util.List;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;

/**
 * The outcome of a process execution step (a start or a task completion).
 */
public interface ProcessExecuteQuery {

	/**
	 * The tracks of the execution: the elements passed and the tasks created.
	 */
	public List<ProcessExecutionTrack> fetch();
}
