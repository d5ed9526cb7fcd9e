/*
 * Parses a performer id string, or reads a task's target, into uid, department and role, and looks
 * the user up in the cache once. It then drops a post that is the user's own, so toID gives one
 * normal form. The getters fall back to the user's own department and role when no mapped post is
 * kept.
 */
package com.evvalio.bpms.bpmn.engine.performer;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;

/**
 * 任务参与者
 *
 * A performer as the participant lists write it: the user id alone, or the user id followed by
 * the department and role he acts in (a user mapped to another post), as
 * "uid&lt;departmentId|roleId&gt;".
 */
public class HumanPerformerUserModel {

	private String uid = "";
	private String departmentId = "";
	private String roleId = "";
	private UserModel userModel;

	/**
	 * Reads a performer id, e.g. "admin" or "admin&lt;d1|r2&gt;".
	 */
	public HumanPerformerUserModel(String id) {
		// Example: "admin<d1|r2>" gives lt 5, post "d1|r2", uid admin, department d1 and role r2.
		// "admin<d1>" gives role "", and "admin<d1" has no closing > so the whole string stays the
		// uid. Null is read as "".
		String s = id == null ? "" : id.trim();
		int lt = s.indexOf('<');
		if (lt > -1 && s.endsWith(">")) {
			String post = s.substring(lt + 1, s.length() - 1);
			s = s.substring(0, lt);
			int bar = post.indexOf('|');
			departmentId = bar > -1 ? post.substring(0, bar) : post;
			roleId = bar > -1 ? post.substring(bar + 1) : "";
		}
		uid = s;
		init();
	}

	/**
	 * The performer of a task: its target in the department and role the task was sent to.
	 */
	public HumanPerformerUserModel(TaskInstance taskInst) {
		uid = taskInst.getTarget() == null ? "" : taskInst.getTarget();
		departmentId = taskInst.getTargetDepartmentId() == null ? "" : taskInst.getTargetDepartmentId();
		roleId = taskInst.getTargetRoleId() == null ? "" : taskInst.getTargetRoleId();
		init();
	}

	private void init() {
		// An empty uid or an unknown user leaves userModel null, and the post is kept exactly as
		// parsed.
		userModel = UtilString.isEmpty(uid) ? null : UserCache.getModel(uid);
		if (userModel != null) {
			// a post that is the user's own is no mapping
			if (departmentId.equals(userModel.getDepartmentId()) && (roleId.length() == 0 || roleId.equals(userModel.getRoleId()))) {
				departmentId = "";
				roleId = "";
			}
		}
	}

	/**
	 * Whether the user exists and is not closed.
	 */
	public boolean isValid() {
		return userModel != null && !userModel.isClosed();
	}

	public String getUID() {
		return uid;
	}

	public UserModel getUserModel() {
		return userModel;
	}

	/**
	 * The department the performer acts in: the mapped one, else the user's own.
	 */
	public String getDepartmentId() {
		// For an unknown user the parsed value is returned even when it is empty.
		if (departmentId.length() > 0 || userModel == null) {
			return departmentId;
		}
		return userModel.getDepartmentId();
	}

	/**
	 * The role the performer acts in: the mapped one, else the user's own.
	 */
	public String getRoleId() {
		if (roleId.length() > 0 || userModel == null) {
			return roleId;
		}
		return userModel.getRoleId();
	}

	/**
	 * The performer id: the user id, with the mapped department and role when he acts in
	 * another post.
	 */
	public String toID() {
		// Only the department decides the form: a role without a department is not written out,
		// and a department without a role gives "uid<d1|>".
		if (departmentId.length() == 0) {
			return uid;
		}
		return uid + "<" + departmentId + "|" + roleId + ">";
	}

	@Override
	public String toString() {
		return toID();
	}
}
