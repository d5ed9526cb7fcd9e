/*
 * Quartz job for an intermediate timer: it rebuilds a task context from the trigger's
 * processInstId and taskInstId, then lets TimerCatchEventBehavior.fire complete the waiting event.
 * Unlike the boundary job, it passes no event id, and runtime failures reach Quartz as
 * JobExecutionException.
 */
package com.evvalio.bpms.bpmn.engine.core.behavior.jobs;

import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.behavior.TimerCatchEventBehavior;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 中间定时事件到时：完成等待中的事件任务，流程继续
 */
public class IntermediateTimerJob implements Job {

	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap data = context.getMergedJobDataMap();
		try {
			TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(data.getString("processInstId"), data.getString("taskInstId"), null, null);
			new TimerCatchEventBehavior().fire(ctx);
		} catch (RuntimeException e) {
			throw new JobExecutionException(e);
		}
	}
}
