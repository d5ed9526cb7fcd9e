/*
 * Answers "TRUE" when the current operator is among the managers of the department that OrgContext
 * resolves from arguments 1 and 2, and "FALSE" otherwise.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;

/**
 * @isDepartmentManager(contextType,contextId)：当前操作者是该部门的管理者时返回TRUE，否则FALSE
 */
public class IsDepartmentManagerExpression extends AbstExpression {

	public IsDepartmentManagerExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		UserContext me = getAtContext().getUserContext();
		DepartmentModel department = new OrgContext(getAtContext(), getParameter(expression, 1), getParameter(expression, 2)).getDepartment();
		// With no operator or no department the answer is always FALSE, never an empty string.
		if (me == null || department == null) {
			return "FALSE";
		}
		// No process instance id is passed to getUserManager here, unlike the manager-list
		// formula. The loop returns on the first matching account.
		for (UserModel manager : UserCache.getUserManager(department.getId(), null, null, true)) {
			if (manager.getUID().equals(me.getUID())) {
				return "TRUE";
			}
		}
		return "FALSE";
	}
}
