/*
 * Lists the accounts of the users of the role whose id is argument 1, joined by argument 2 through
 * the inherited join, with a blank as the default delimiter.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @roleUsers(*roleId,delimiter)：角色的(未离岗)用户账户，多个值用delimiter(默认空格)隔开
 */
public class RoleUsersExpression extends AbstUserExpression {

	public RoleUsersExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String roleId = getParameter(expression, 1).trim();
		// A blank role id gives an empty string without any cache lookup.
		if (roleId.length() == 0) {
			return "";
		}
		return join(UserCache.getUserListOfRole(roleId), getParameter(expression, 2));
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getUID();
	}
}
