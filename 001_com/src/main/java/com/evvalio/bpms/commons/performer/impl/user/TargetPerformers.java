/*
 * Used by the task-related rules to turn task targets into performer text. of walks a list of
 * tasks, and add handles one target. Both write into an insertion-ordered set that the callers
 * join with spaces.
 */
package com.evvalio.bpms.commons.performer.impl.user;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The accounts related to the performers of tasks, by the "relation" of the rule: "self" (the
 * default) the performers in the posts they acted in, "manager" the managers of their
 * departments (their report-to users first)
 */
final class TargetPerformers {
	static final String RELATION_MANAGER = "manager";

	private TargetPerformers() {
	}

	static String of(Collection<? extends TaskInstance> tasks, String processInstId, Map<String, Object> params) {
		Set<String> performers = new LinkedHashSet<String>();
		for (TaskInstance task : tasks) {
			add(performers, task.getTarget(), task.getTargetDepartmentId(), task.getTargetRoleId(), processInstId, params);
		}
		return String.join(" ", performers);
	}

	/**
	 * Skips empty or unknown uids. A missing department falls back to the user's main one, so the
	 * plain uid is written.
	 */
	static void add(Set<String> performers, String uid, String departmentId, String roleId, String processInstId, Map<String, Object> params) {
		if (UtilString.isEmpty(uid)) {
			return;
		}
		UserModel user = UserCache.getModel(uid);
		if (user == null) {
			return;
		}
		if (UtilString.isEmpty(departmentId)) {
			departmentId = user.getDepartmentId();
		}
		// With relation manager the managers are added even for a closed user; otherwise a closed
		// user is dropped, and one acting outside his main department is written uid<dept|role>,
		// e.g. u1<d2|r3>.
		if (RELATION_MANAGER.equals(params.get("relation"))) {
			PerformerUtil.buildMapByList(performers, PerformerUtil.getUserManager(departmentId, uid, processInstId, isSupportMap(params)));
		} else if (user.isClosed()) {
			return;
		} else if (departmentId.equals(user.getDepartmentId())) {
			performers.add(uid);
		} else {
			performers.add(uid + "<" + departmentId + "|" + (roleId == null ? "" : roleId) + ">");
		}
	}

	/**
	 * Accepts a Boolean, or text equal to true with case ignored; absent means false.
	 */
	static boolean isSupportMap(Map<String, Object> params) {
		Object o = params.get("isSupportMap");
		return o instanceof Boolean ? ((Boolean) o).booleanValue() : o != null && "true".equalsIgnoreCase(o.toString());
	}
}
