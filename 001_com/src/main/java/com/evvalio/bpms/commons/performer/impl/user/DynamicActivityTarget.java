/*
 * Finds the performers of a given node in the current process instance. The activityDefId param is
 * evaluated as an @formula. History tasks and open tasks of this instance are then both queried
 * for that node. TargetPerformers.of maps their targets to accounts, or to managers when the
 * relation param is manager.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 与指定节点办理人相关: all performers of the node of this process instance that the rule names
 * (params "activityDefId"), done or still open, or (relation "manager") the managers of their
 * departments
 */
public class DynamicActivityTarget extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		String activityDefId = (String) params.get("activityDefId");
		// Without a process instance there is nothing to query, so the result is "".
		if (processInst == null || UtilString.isEmpty(activityDefId)) {
			return "";
		}
		activityDefId = convertAtAndTrim(activityDefId, user, processInst, taskInst, userTaskDefModel);
		List<TaskInstance> tasks = new ArrayList<TaskInstance>();
		// History tasks are added first; with the set's first-seen order, earlier performers lead
		// the result and a repeat from the open tasks is dropped.
		tasks.addAll(SDK.getHistoryTaskQueryAPI().processInstId(processInst.getId()).activityDefId(activityDefId).list());
		tasks.addAll(SDK.getTaskQueryAPI().processInstId(processInst.getId()).activityDefId(activityDefId).list());
		return TargetPerformers.of(tasks, processInst.getId(), params);
	}
}
