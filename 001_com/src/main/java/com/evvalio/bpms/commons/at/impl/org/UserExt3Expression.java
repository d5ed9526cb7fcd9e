/*
 * Supplies extension field 3 of an account as the per-account value for this formula; resolving
 * the accounts is left to AbstUserExpression.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @userExt3(uidAliasName,delimiter)：账户的扩展字段3的值
 */
public class UserExt3Expression extends AbstUserExpression {

	public UserExt3Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getExt3();
	}
}
