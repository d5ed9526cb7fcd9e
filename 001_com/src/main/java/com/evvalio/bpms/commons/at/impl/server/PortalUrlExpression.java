/*
 * Resolves @portalUrl by returning the portal URL held in the server configuration, unchanged and
 * without reading any parameter or user context.
 */
package com.evvalio.bpms.commons.at.impl.server;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.sdk.local.SDK;

/**
 * @portalUrl：用户访问门户的根URL
 */
public class PortalUrlExpression extends AbstExpression {

	public PortalUrlExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return SDK.getConfAPI().getPortalUrl();
	}
}
