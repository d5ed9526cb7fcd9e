/*
 * Lists the manager accounts of the department that OrgContext resolves from arguments 2 and 3,
 * joined by single blanks, and can leave out the current operator.
 */
package com.evvalio.bpms.commons.at.impl.org;

import java.util.LinkedHashSet;
import java.util.Set;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;

/**
 * @departmentManager(isIgnoreMe,contextType,contextId)：部门管理者账户，多个空格隔开；isIgnoreMe为true时不含当前操作者
 */
public class DepartmentManagerExpression extends AbstExpression {

	public DepartmentManagerExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		// Argument 1 counts as true only for "true" in any letter case or for "1". Anything else,
		// including a blank, keeps the operator in the list.
		boolean ignoreMe = "true".equalsIgnoreCase(getParameter(expression, 1).trim()) || "1".equals(getParameter(expression, 1).trim());
		DepartmentModel department = new OrgContext(getAtContext(), getParameter(expression, 2), getParameter(expression, 3)).getDepartment();
		if (department == null) {
			return "";
		}
		UserContext me = getAtContext().getUserContext();
		// The process instance id is null outside a process; it is passed to getUserManager
		// together with the department id.
		String processInstId = getAtContext().getProcessInstance() == null ? null : getAtContext().getProcessInstance().getId();
		// A LinkedHashSet drops repeated accounts while keeping the order in which getUserManager
		// returns them.
		Set<String> uids = new LinkedHashSet<String>();
		for (UserModel manager : UserCache.getUserManager(department.getId(), null, processInstId, true)) {
			// The operator is skipped only when ignoring was asked for and a user context exists.
			if (ignoreMe && me != null && manager.getUID().equals(me.getUID())) {
				continue;
			}
			uids.add(manager.getUID());
		}
		return String.join(" ", uids);
	}
}
