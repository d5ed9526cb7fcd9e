/*
 * Supplies the internal unique id of an account as the per-account value for this formula;
 * resolving the accounts is left to AbstUserExpression.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @userUniqueId(uidAliasName,delimiter)：账户的内部注册ID
 */
public class UserUniqueIdExpression extends AbstUserExpression {

	public UserUniqueIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getUniqueId();
	}
}
