/*
 * Quartz job for a boundary timer: it rebuilds a task context from the trigger's processInstId and
 * taskInstId, then hands the trigger's eventId to TimerCatchEventBehavior.fireBoundary.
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
 * 边界定时事件到时：宿主任务仍在办理时，按事件设置中断（或不中断）该任务并沿事件的出口流转
 */
public class BoundaryTimerJob implements Job {

	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap data = context.getMergedJobDataMap();
		try {
			TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(data.getString("processInstId"), data.getString("taskInstId"), null, null);
			new TimerCatchEventBehavior().fireBoundary(ctx, data.getString("eventId"));
		} catch (RuntimeException e) {
			// Runtime failures are wrapped so Quartz sees a job failure instead of an unchecked
			// exception.
			throw new JobExecutionException(e);
		}
	}
}
