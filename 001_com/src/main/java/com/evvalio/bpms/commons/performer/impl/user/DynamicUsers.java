/*
 * Supplies the performers the task model proposes. The model's performer text, an account list or
 * an @formula, is evaluated by convertAtAndTrim together with the task that hasUserTaskInstModel
 * returns, and the result is returned as it is.
 */
package com.evvalio.bpms.commons.performer.impl.user;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * 任意指定: the sender of the previous task chooses the performers of this task from the address
 * book; the performers the task model proposes (an account list or @formula) are offered first.
 */
public class DynamicUsers extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		// userTaskDefModel is dereferenced, so it must not be null; params are not read by this
		// rule.
		return convertAtAndTrim(userTaskDefModel.getPerformerOwner(), user, processInst, hasUserTaskInstModel(taskInst), userTaskDefModel);
	}
}
