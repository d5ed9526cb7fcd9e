/*
 * Supplies the position name of an account as the per-account value for this formula; resolving
 * the accounts is left to AbstUserExpression.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @userPositionName(uidAliasName,delimiter)：账户的职位名称
 */
public class UserPositionNameExpression extends AbstUserExpression {

	public UserPositionNameExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getPositionName();
	}
}
