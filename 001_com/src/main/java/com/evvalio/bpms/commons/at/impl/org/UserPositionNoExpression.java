/*
 * Supplies the position code of an account as the per-account value for this formula; resolving
 * the accounts is left to AbstUserExpression.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @userPositionNo(uidAliasName,delimiter)：账户的职位编码
 */
public class UserPositionNoExpression extends AbstUserExpression {

	public UserPositionNoExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getPositionNo();
	}
}
