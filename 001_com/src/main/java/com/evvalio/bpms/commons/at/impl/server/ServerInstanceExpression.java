/*
 * Resolves @serverInstance by returning the instance name from the server configuration; it
 * ignores any parameter and the user context.
 */
package com.evvalio.bpms.commons.at.impl.server;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.sdk.local.SDK;

/**
 * @serverInstance：当前服务的实例名
 */
public class ServerInstanceExpression extends AbstExpression {

	public ServerInstanceExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return SDK.getConfAPI().getInstanceName();
	}
}
