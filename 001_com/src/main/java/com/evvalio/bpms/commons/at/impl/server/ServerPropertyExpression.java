/*
 * Resolves @serverProperty by looking up the trimmed first parameter among the server's configured
 * properties. A name with no configured value yields an empty string instead of null.
 */
package com.evvalio.bpms.commons.at.impl.server;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.sdk.local.SDK;

/**
 * @serverProperty(*name)：管理员在server.xml中配置的扩展参数值，未配置时为空
 */
public class ServerPropertyExpression extends AbstExpression {

	public ServerPropertyExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String v = SDK.getConfAPI().getServerProperty(getParameter(expression, 1).trim());
		return v == null ? "" : v;
	}
}
