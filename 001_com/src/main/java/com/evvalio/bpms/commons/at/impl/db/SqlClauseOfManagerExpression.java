/*
 * Builds a SQL condition on a department column for @sqlClauseOfManager from the departments the
 * current user manages. It takes the user's main department when the user is a manager, plus each
 * mapped department whose UserMapModel marks them as manager. It can add all sub-departments, then
 * writes the set as an IN list of quoted ids.
 */
package com.evvalio.bpms.commons.at.impl.db;

import java.util.LinkedHashSet;
import java.util.Set;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;

/**
 * @sqlClauseOfManager(*fieldName,isSubDepartment)：当前操作者管辖的全部部门的sql片断，如 DEPTID IN ('a','b')。
 * 管辖的部门是操作者作为管理者所在的部门(含兼职)，isSubDepartment为true时含其下级部门；不管辖部门时为 1=2
 */
public class SqlClauseOfManagerExpression extends AbstExpression {

	public SqlClauseOfManagerExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String fieldName = getParameter(expression, 1).trim();
		// Only a plain identifier or one qualified by a single dot passes, such as DEPTID or
		// D.DEPTID, because the name goes into the SQL text unquoted.
		if (!fieldName.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?")) {
			throw new IllegalArgumentException("字段名[" + fieldName + "]不合法");
		}
		String sub = getParameter(expression, 2).trim();
		// Only "true" in any case, or "1", turns sub-departments on; anything else, including an
		// empty value, leaves them off.
		boolean withSub = "true".equalsIgnoreCase(sub) || "1".equals(sub);
		Set<String> departments = new LinkedHashSet<String>();
		UserContext me = getAtContext().getUserContext();
		// With no user context or no cached user, the set stays empty and the result is 1=2.
		UserModel user = me == null ? null : UserCache.getModel(me.getUID());
		if (user != null) {
			if (user.isManager()) {
				departments.add(user.getDepartmentId());
			}
			for (UserMapModel map : UserMapCache.getMapListOfUser(user.getUID())) {
				if (map.isManager()) {
					departments.add(map.getDepartmentId());
				}
			}
		}
		if (withSub) {
			// The loop walks a copy because addSubDepartments adds to departments, and changing a
			// set while iterating over it breaks the iteration.
			for (String id : new LinkedHashSet<String>(departments)) {
				addSubDepartments(id, departments);
			}
		}
		if (departments.isEmpty()) {
			// 1=2 is always false, so a query using it returns no rows instead of failing.
			return "1=2";
		}
		StringBuilder sb = new StringBuilder(fieldName).append(" IN (");
		int i = 0;
		for (String id : departments) {
			if (i++ > 0) {
				sb.append(',');
			}
			// Single quotes in an id are doubled. Ids a and b give DEPTID IN ('a','b').
			sb.append('\'').append(id.replace("'", "''")).append('\'');
		}
		return sb.append(')').toString();
	}

	private static void addSubDepartments(String departmentId, Set<String> departments) {
		for (DepartmentModel sub : DepartmentCache.getSubDepartments(departmentId)) {
			// Recursion goes only through departments not yet in the set, so a department reached
			// twice is walked once.
			if (departments.add(sub.getId())) {
				addSubDepartments(sub.getId(), departments);
			}
		}
	}
}
