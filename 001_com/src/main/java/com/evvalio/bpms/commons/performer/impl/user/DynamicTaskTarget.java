/*
 * Resolves performers from one task whose id an @formula yields. The id is evaluated and the task
 * is loaded through the task API. TargetPerformers then turns its target into an account or, with
 * relation manager, into the department's managers.
 */
package com.evvalio.bpms.commons.performer.impl.user;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.Collections;
import java.util.Map;

/**
 * 与指定任务办理人相关: the performer of the task whose id the rule gives (params "taskId", an
 * @formula allowed), or (relation "manager") the manager of his department
 */
public class DynamicTaskTarget extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		String taskId = (String) params.get("taskId");
		if (UtilString.isEmpty(taskId)) {
			return "";
		}
		taskId = SDK.getRuleAPI().executeAtScript(taskId.trim(), user, processInst, taskInst, params).trim();
		TaskInstance task = SDK.getTaskAPI().getInstanceById(taskId);
		// An id that matches no task gives "" rather than an error.
		if (task == null) {
			return "";
		}
		// processInst may be null here; a null process id is then passed on to the manager lookup.
		return TargetPerformers.of(Collections.singletonList(task), processInst == null ? null : processInst.getId(), params);
	}
}
