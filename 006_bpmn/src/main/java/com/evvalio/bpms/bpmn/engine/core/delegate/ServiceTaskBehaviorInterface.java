package com.evvalio.bpms.bpmn.engine.core.delegate;

/**
 * 自动任务（服务任务）行为
 */
public interface ServiceTaskBehaviorInterface {

	/**
	 * Runs the service task of the context again: its task is the context's task, else the last
	 * task recorded as "[create]" in the context's tracks. On success the task is done and the
	 * process goes on; on failure the task stays with the control state "error".
	 */
	public boolean execute(TaskBehaviorContext ctx);
}
