/*
 * Resolves the sender of the task being routed. hasUserTaskInstModel gives the previous task, and
 * its target, department and role go to TargetPerformers.add. When there is no previous task, the
 * current user takes its place with his context department and role. The set is joined with
 * spaces.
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
 * 与上个任务办理人相关: the performer of the previous user task, or (relation "manager") the
 * manager of his department
 */
public class PreTaskTarget extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		String processInstId = processInst == null ? null : processInst.getId();
		TaskInstance preTask = hasUserTaskInstModel(taskInst);
		Set<String> performers = new LinkedHashSet<String>();
		if (preTask == null) {
			// the process is starting: the user who starts it sends the first task
			TargetPerformers.add(performers, user.getUID(), getCurrentContextDepartmentId(user, processInst, null), user.getRoleModel() == null ? "" : user.getRoleModel().getId(), processInstId, params);
		} else {
			// The target's department and role are passed along, so a performer who acted in a
			// part-time post is returned in that post, e.g. u1<d2|r3>.
			TargetPerformers.add(performers, preTask.getTarget(), preTask.getTargetDepartmentId(), preTask.getTargetRoleId(), processInstId, params);
		}
		return String.join(" ", performers);
	}
}
