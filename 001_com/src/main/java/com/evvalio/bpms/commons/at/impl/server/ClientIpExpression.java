/*
 * Returns the client IP address recorded in the current user context of the expression.
 */
package com.evvalio.bpms.commons.at.impl.server;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.server.UserContext;

/**
 * @clientIp：当前操作者的客户端IP地址
 */
public class ClientIpExpression extends AbstExpression {

	public ClientIpExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		UserContext me = getAtContext().getUserContext();
		if (me == null) {
			return "";
		}
		// A missing user context and a missing address both give empty text, so callers never
		// receive null.
		return me.getClientIP() == null ? "" : me.getClientIP();
	}
}
