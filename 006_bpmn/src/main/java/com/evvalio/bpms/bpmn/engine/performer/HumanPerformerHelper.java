/*
 * Turns a space-separated participant list into performer models, dropping invalid ids, duplicates
 * and, if asked, the sender, and records the post of each mapped performer when a process instance
 * is given.
 */
package com.evvalio.bpms.bpmn.engine.performer;

import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskPropertiesActorUtil;
import com.evvalio.bpms.bpmn.engine.dao.TaskInstanceExec;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 参与者列表的解析
 */
public class HumanPerformerHelper {

	/**
	 * The valid performers of a participant list (ids separated by spaces), each once, in list
	 * order. When the route settings do not include the sender (includeSelf false), the sender
	 * is left out. When the route settings carry the process instance ("processInst"), the post
	 * of each mapped performer is recorded for the tasks about to be created.
	 */
	public static List<HumanPerformerUserModel> getHumanPerformerUserModelList(String senderUid, String participants, Map<String, Object> routeParams) {
		List<HumanPerformerUserModel> list = new ArrayList<HumanPerformerUserModel>();
		// Null or empty participants give an empty list before routeParams are read.
		if (UtilString.isEmpty(participants)) {
			return list;
		}
		boolean includeSelf = true;
		ProcessInstance processInst = null;
		if (routeParams != null) {
			Object self = routeParams.get(UserTaskPropertiesActorUtil.KEY_INCLUDESELF);
			if (self != null) {
				// includeSelf defaults to true. A Boolean is taken as it is; any other value means
				// false only when it is "0" or "false" in any case.
				includeSelf = self instanceof Boolean ? ((Boolean) self).booleanValue() : !"0".equals(self.toString()) && !"false".equalsIgnoreCase(self.toString());
			}
			if (routeParams.get("processInst") instanceof ProcessInstance) {
				processInst = (ProcessInstance) routeParams.get("processInst");
			}
		}
		Set<String> ids = new LinkedHashSet<String>();
		for (String id : participants.trim().split("\\s+")) {
			if (id.length() == 0) {
				continue;
			}
			HumanPerformerUserModel performer = new HumanPerformerUserModel(id);
			// Duplicates are judged on the normalized id, so "u1" and "u1<d1|r1>", where d1 and r1
			// are u1's own post, count as one. An invalid id is rejected before it is recorded.
			if (!performer.isValid() || !ids.add(performer.toID())) {
				continue;
			}
			if (!includeSelf && performer.getUID().equals(senderUid)) {
				continue;
			}
			// A toID that differs from the uid means the performer acts in a post other than his
			// own; only then is the mapping stored, with an empty task id.
			if (processInst != null && !performer.toID().equals(performer.getUID())) {
				TaskInstanceExec.setRouteORGMapping(performer.getUID(), processInst.getId(), "", performer.getDepartmentId(), performer.getRoleId());
			}
			list.add(performer);
		}
		return list;
	}
}
