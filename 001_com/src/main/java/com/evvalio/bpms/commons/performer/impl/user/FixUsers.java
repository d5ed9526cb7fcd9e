/*
 * Resolves fixed accounts. The task model's performer text, or the users param when that text is
 * empty, is evaluated as an @formula. Commas are turned into spaces, and the org API's getUserIds
 * filters the result to accounts it knows.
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

import java.util.Map;

/**
 * 固定账户: the performers are fixed accounts (separated by spaces or commas), or an @formula
 * giving them, such as a field of the form; accounts that do not exist are left out
 */
public class FixUsers extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		String users = userTaskDefModel.getPerformerOwner();
		// The model's text takes precedence; the users param is used only when that text is empty.
		if (UtilString.isEmpty(users) && params.get("users") != null) {
			users = params.get("users").toString();
		}
		users = convertAtAndTrim(users, user, processInst, hasUserTaskInstModel(taskInst), userTaskDefModel);
		// An empty evaluation result skips the org lookup.
		if (users.length() == 0) {
			return "";
		}
		// For example, "u1,u2 u3" is passed on as "u1 u2 u3".
		return SDK.getORGAPI().getUserIds(users.replace(',', ' ')).trim();
	}
}
