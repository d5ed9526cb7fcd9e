/*
 * Gives the mobile number of an account. It falls back to the office telephone when the mobile is
 * empty by UtilString.isEmpty, and that office number may itself be empty.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;

/**
 * @userTel(uidAliasName,delimiter)：账户的联系电话(手机，没有手机时为办公电话)
 */
public class UserTelExpression extends AbstUserExpression {

	public UserTelExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(UserModel user) {
		return UtilString.isEmpty(user.getMobile()) ? user.getOfficeTel() : user.getMobile();
	}
}
