/*
 * Resolves which account, department, company and role the org formulas read, from a context type
 * and an optional id. The constructor fills the four ids once. They come from a process instance,
 * a task instance, an id looked up in the user, department and company caches, or the operator.
 * The gaps are then filled from the account and its department. The getters look up the models in
 * the caches on every call and return null for a blank id or an unknown model.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

/**
 * The account, department, company and role the org formulas read, chosen by contextType:
 * org (default, the operator; contextId may name an account, department or company), process
 * (the creator of the process instance, contextId its id), taskOwner and taskTarget (the owner or
 * the performer of the task, contextId its id).
 */
public class OrgContext {

	/**
	 * These ids stay null unless the constructor sets them, and any that stay empty make the
	 * matching getter return null.
	 */
	private String uid;
	private String departmentId;
	private String companyId;
	private String roleId;

	public OrgContext(ExpressionContext context, String contextType, String contextId) {
		// Null arguments are treated as blank, and the type is compared ignoring letter case.
		String type = contextType == null ? "" : contextType.trim();
		String id = contextId == null ? "" : contextId.trim();
		if (type.equalsIgnoreCase("process")) {
			// For process, a given id names the instance. Without one, the expression's own
			// instance is used, and failing that, the instance of the current task.
			ProcessInstance processInst = UtilString.isEmpty(id) ? context.getProcessInstance() : SDK.getProcessAPI().getInstanceById(id);
			if (processInst == null && UtilString.isEmpty(id) && context.getTaskInstance() != null) {
				processInst = SDK.getProcessAPI().getInstanceById(context.getTaskInstance().getProcessInstId());
			}
			if (processInst != null) {
				uid = processInst.getCreateUser();
				departmentId = processInst.getCreateUserDeptId();
				companyId = processInst.getCreateUserOrgId();
			}
		} else if (type.equalsIgnoreCase("taskOwner") || type.equalsIgnoreCase("taskTarget")) {
			// taskOwner sets only the account and department, while taskTarget also sets the
			// company and role, which the fallbacks below then leave as they are.
			TaskInstance taskInst = UtilString.isEmpty(id) ? context.getTaskInstance() : SDK.getTaskAPI().getInstanceById(id);
			if (taskInst != null) {
				if (type.equalsIgnoreCase("taskOwner")) {
					uid = taskInst.getOwner();
					departmentId = taskInst.getOwnerDepartmentId();
				} else {
					uid = taskInst.getTarget();
					departmentId = taskInst.getTargetDepartmentId();
					companyId = taskInst.getTargetCompanyId();
					roleId = taskInst.getTargetRoleId();
				}
			}
		} else if (!UtilString.isEmpty(id)) {
			// An unknown type with an id tries it as an account, then a department, then a
			// company. The first cache that knows it wins, so an id known to two caches resolves
			// as the account.
			if (UserCache.getModel(id) != null) {
				uid = id;
			} else if (DepartmentCache.getModel(id) != null) {
				departmentId = id;
			} else if (CompanyCache.getModel(id) != null) {
				companyId = id;
			}
		} else {
			// With no matching type and no id, the operator is used; without a user context every
			// id stays empty.
			UserContext me = context.getUserContext();
			if (me != null) {
				uid = me.getUID();
			}
		}
		UserModel user = UtilString.isEmpty(uid) ? null : UserCache.getModel(uid);
		// The department and role default to the account's own, so a taskOwner department recorded
		// on the task is kept and only a blank one is replaced.
		if (UtilString.isEmpty(departmentId) && user != null) {
			departmentId = user.getDepartmentId();
		}
		if (UtilString.isEmpty(roleId) && user != null) {
			roleId = user.getRoleId();
		}
		// The company is filled last, from whichever department was chosen above, so an id that
		// names only a department still yields its company.
		if (UtilString.isEmpty(companyId) && !UtilString.isEmpty(departmentId)) {
			DepartmentModel department = DepartmentCache.getModel(departmentId);
			if (department != null) {
				companyId = department.getCompanyId();
			}
		}
	}

	public String getUID() {
		return uid;
	}

	public DepartmentModel getDepartment() {
		return UtilString.isEmpty(departmentId) ? null : DepartmentCache.getModel(departmentId);
	}

	public CompanyModel getCompany() {
		return UtilString.isEmpty(companyId) ? null : CompanyCache.getModel(companyId);
	}

	public RoleModel getRole() {
		return UtilString.isEmpty(roleId) ? null : RoleCache.getModel(roleId);
	}
}
