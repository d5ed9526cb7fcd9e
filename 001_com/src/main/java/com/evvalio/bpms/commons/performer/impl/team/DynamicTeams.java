/*
 * Resolves performers from teams whose ids an @formula yields at run time. The inherited
 * convertAtAndTrim evaluates the teamIds text against the current process and task.
 * FixTeams.membersOf then expands the resulting ids into the open member accounts.
 */
package com.evvalio.bpms.commons.performer.impl.team;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * 动态群组: the members of the teams an @formula of the rule gives at run time (params "teamIds")
 */
public class DynamicTeams extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		Object ids = params.get("teamIds");
		// Without teamIds no formula is evaluated, and the result is "".
		if (ids == null) {
			return "";
		}
		return FixTeams.membersOf(convertAtAndTrim(ids.toString(), user, processInst, taskInst, userTaskDefModel));
	}
}
