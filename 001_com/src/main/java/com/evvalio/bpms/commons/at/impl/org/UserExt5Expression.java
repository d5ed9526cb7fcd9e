/*
 * Supplies extension field 5 of an account as the per-account value for this formula; resolving
 * the accounts is left to AbstUserExpression.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @userExt5(uidAliasName,delimiter)：账户的扩展字段5的值
 */
public class UserExt5Expression extends AbstUserExpression {

	public UserExt5Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getExt5();
	}
}
