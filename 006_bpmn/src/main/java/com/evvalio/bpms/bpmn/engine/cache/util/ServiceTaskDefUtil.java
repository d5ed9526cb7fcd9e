/*
 * Finds the execution listener that an activity registers for an event type, going from the cached
 * definition by id to its activity by id. A definition that is not cached, or an activity id not
 * among its tasks, gives null rather than an error.
 */
package com.evvalio.bpms.bpmn.engine.cache.util;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;

/**
 * 自动任务（服务任务、调用活动）定义的读取
 */
public class ServiceTaskDefUtil {

	/**
	 * The listener an activity of a cached definition registers for an event (the rt type), or
	 * null.
	 */
	public static ListenerModel getListenerOfRtType(String processDefId, String activityDefId, String rtType) {
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		if (pd == null) {
			return null;
		}
		ActivityModel activity = pd.getTasks().get(activityDefId);
		return activity == null ? null : activity.getExecutionListener(rtType);
	}
}
