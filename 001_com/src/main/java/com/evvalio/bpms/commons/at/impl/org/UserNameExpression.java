package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @userName(uidAliasName,delimiter)：账户的姓名
 */
public class UserNameExpression extends AbstUserExpression {

	public UserNameExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getUserName();
	}
}
