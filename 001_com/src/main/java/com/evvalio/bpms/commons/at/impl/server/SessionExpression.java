/*
 * Resolves @sid to the session id of the current operator's user context. Both a missing context
 * and a context without a session give an empty string, never null.
 */
package com.evvalio.bpms.commons.at.impl.server;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.server.UserContext;

/**
 * @sid：当前操作者的会话Id；没有会话时为空
 */
public class SessionExpression extends AbstExpression {

	public SessionExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		UserContext me = getAtContext().getUserContext();
		if (me == null) {
			return "";
		}
		return me.getSessionId() == null ? "" : me.getSessionId();
	}
}
