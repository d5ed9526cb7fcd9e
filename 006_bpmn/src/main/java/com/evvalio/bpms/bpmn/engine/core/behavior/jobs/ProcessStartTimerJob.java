/*
 * Quartz job of a timer start event: it reads the definition named by the trigger data, then
 * creates and starts an instance at the stored start event.
 */
package com.evvalio.bpms.bpmn.engine.core.behavior.jobs;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 定时启动事件到时：以流程管理员（未设置时admin）的身份创建并启动一个流程实例
 */
public class ProcessStartTimerJob implements Job {

	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap data = context.getMergedJobDataMap();
		String processDefId = data.getString("processDefId");
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		// A definition that is gone or closed is skipped without error.
		if (pd == null || pd.isClosed()) {
			return;
		}
		try {
			// The administrator setting may hold several ids; the first is used, e.g. "u1 u2"
			// gives "u1".
			String uid = pd.getProcessAdministrator() == null || pd.getProcessAdministrator().trim().length() == 0 ? "admin" : pd.getProcessAdministrator().trim().split("\\s+")[0];
			ProcessInstance pi = ProcessAPIManager.getInstance().createProcessInstance(processDefId, null, uid, null, null, pd.getName(), null, null);
			ProcessAPIManager.getInstance().start(pi, data.getString("startEventId"), null);
		} catch (RuntimeException e) {
			throw new JobExecutionException(e);
		}
	}
}
