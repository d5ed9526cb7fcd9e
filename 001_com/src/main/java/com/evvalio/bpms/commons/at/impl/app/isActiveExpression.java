/*
 * Answers @isActive with "true" or "false" according to whether an app is both installed and
 * active.
 */
package com.evvalio.bpms.commons.at.impl.app;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.sdk.local.SDK;

/**
 * @isActive(*appId)：应用已安装并启用时为true，未安装或停用时为false
 */
public class isActiveExpression extends AbstExpression {

	public isActiveExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String appId = getParameter(expression, 1).trim();
		// The && chain stops early: an empty id gives "false" without an SDK call, and isActive is
		// asked only about installed apps.
		return String.valueOf(appId.length() > 0 && SDK.getAppAPI().isInstalled(appId) && SDK.getAppAPI().isActive(appId));
	}
}
