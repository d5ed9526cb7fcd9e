/*
 * Yields the account of each user named by argument 1, or of the operator when it is blank, joined
 * by argument 2.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @uid(uidAliasName,delimiter)：账户的登录账户名
 */
public class UIDExpression extends AbstUserExpression {

	public UIDExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getUID();
	}
}
