/*
 * Lists the accounts of the users of the role whose number is argument 1, joined by argument 2
 * through the inherited join. It overrides execute, so argument 1 is a role number and not a list
 * of accounts.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @roleNoUsers(*no,delimiter)：角色代码为no的角色的(未离岗)用户账户，多个值用delimiter(默认空格)隔开
 */
public class RoleNoUsersExpression extends AbstUserExpression {

	public RoleNoUsersExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String no = getParameter(expression, 1).trim();
		// A blank number, or one that matches no role, gives an empty string without reading the
		// user cache.
		RoleModel role = no.length() == 0 ? null : RoleCache.getModelByNo(no);
		if (role == null) {
			return "";
		}
		return join(UserCache.getUserListOfRole(role.getId()), getParameter(expression, 2));
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getUID();
	}
}
