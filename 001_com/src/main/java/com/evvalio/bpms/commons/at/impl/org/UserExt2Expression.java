/*
 * Supplies extension field 2 of an account as the per-account value for this formula; resolving
 * the accounts is left to AbstUserExpression.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @userExt2(uidAliasName,delimiter)：账户的扩展字段2的值
 */
public class UserExt2Expression extends AbstUserExpression {

	public UserExt2Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getExt2();
	}
}
