/*
 * Gives the photo URL of an account from the portal API, passing the user context of the
 * expression context. Only the first account the first argument resolves to is used. No account
 * gives an empty string, and no delimiter is read.
 */
package com.evvalio.bpms.commons.at.impl.org;

import java.util.List;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.sdk.local.SDK;

/**
 * @userPhoto(uidAliasName)：账户头像的URL地址
 */
public class UserPhotoExpression extends AbstUserExpression {

	public UserPhotoExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		List<UserModel> users = getUsers(getParameter(expression, 1));
		return users.isEmpty() ? "" : getValue(users.get(0));
	}

	@Override
	protected String getValue(UserModel user) {
		return SDK.getPortalAPI().getUserPhoto(getAtContext().getUserContext(), user.getUID());
	}
}
