package com.evvalio.bpms.bpmn.engine.performer;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 人工任务参与者规则
 *
 * A rule that computes the performers of a user task (the route type of its route settings):
 * its settings in the designer, the performers it gives at run time and the page on which the
 * sender chooses among them.
 */
public interface HumanPerformerInterface {

	/**
	 * The HTML and script of the rule's settings in the user task designer; params carry the
	 * user task under "####usertaskmodel####".
	 */
	public String getSetting(UserContext user, Map<String, Object> params);

	/**
	 * The performers: ids separated by spaces (a user id, or a user id with the department and
	 * role he acts in), or for a claim rule the resource to claim.
	 */
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params);

	/**
	 * The page on which the sender of a task chooses the performers of the next user task.
	 */
	public String getPage(UserContext user, boolean isBranch, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, JSONObject routeParams);
}
