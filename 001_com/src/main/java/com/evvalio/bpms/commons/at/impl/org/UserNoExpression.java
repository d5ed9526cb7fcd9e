package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @userNo(uidAliasName,delimiter)：账户的员工代码
 */
public class UserNoExpression extends AbstUserExpression {

	public UserNoExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getUserNo();
	}
}
