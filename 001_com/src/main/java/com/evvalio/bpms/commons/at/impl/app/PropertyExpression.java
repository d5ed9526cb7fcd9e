/*
 * Reads an app property for @getProperty, taking the app from the second argument, then from the
 * context's process definition, and otherwise using the platform app _bpm.platform.
 */
package com.evvalio.bpms.commons.at.impl.app;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.sdk.local.SDK;

/**
 * @getProperty(*name,appId)：应用appId的参数name的值；未给出appId时为上下文流程所在的应用，没有流程时为平台应用_bpm.platform
 */
public class PropertyExpression extends AbstExpression {

	public PropertyExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String name = getParameter(expression, 1).trim();
		String appId = getParameter(expression, 2).trim();
		if (appId.length() == 0) {
			appId = getAtContext().getProcessDefinition() != null ? getAtContext().getProcessDefinition().getAppId() : "_bpm.platform";
		}
		// A property that is not set comes back as "" rather than null, so the result is always a
		// string.
		String v = SDK.getAppAPI().getProperty(appId, name);
		return v == null ? "" : v;
	}
}
