/*
 * Resolves the process creator. His account, his department at creation and the process id go to
 * TargetPerformers.add. That gives him, him in that department, or the department's managers,
 * depending on the relation param.
 */
package com.evvalio.bpms.commons.performer.impl.user;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 与流程申请人相关: the creator of the process in the department he created it in, or (relation
 * "manager") the manager of that department
 */
public class ProcessCreater extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		// Without a process instance there is no creator, so the result is "".
		if (processInst == null) {
			return "";
		}
		Set<String> performers = new LinkedHashSet<String>();
		// No role is known for the creator, so a department other than his main one is written
		// with an empty role, e.g. u1<d2|>.
		TargetPerformers.add(performers, processInst.getCreateUser(), processInst.getCreateUserDeptId(), null, processInst.getId(), params);
		return String.join(" ", performers);
	}
}
