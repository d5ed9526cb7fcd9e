/*
 * Gives the Quartz trigger group of a task's timers, its process instance id, matching the
 * grouping ProcessJobUtil describes.
 */
package com.evvalio.bpms.bpmn.engine.core.helper;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;

/**
 * 事件订阅（定时器）的查询
 */
public class EventSubscriptionUtil {

	/**
	 * The group of the timer triggers of a task: the triggers of an instance are grouped by the
	 * instance id.
	 */
	public static String getJobGroup(TaskInstance taskInst) {
		return taskInst.getProcessInstId();
	}
}
