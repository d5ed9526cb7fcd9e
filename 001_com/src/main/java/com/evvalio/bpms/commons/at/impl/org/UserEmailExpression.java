/*
 * Yields the email of each user named by argument 1, or of the operator when it is blank, joined
 * by argument 2, with a blank by default.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @userEmail(uidAliasName,delimiter)：账户的外部邮箱地址
 */
public class UserEmailExpression extends AbstUserExpression {

	public UserEmailExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getEmail();
	}
}
