/*
 * Returns a new random UUID in its 36-character hyphenated text form on every call, ignoring the
 * expression's parameters.
 */
package com.evvalio.bpms.commons.at.impl.sequence;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.UUID;

/**
 * @uuid：一个36位长度的不重复字符串
 */
public class UUIDExpression extends AbstExpression {

	public UUIDExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return UUID.randomUUID().toString();
	}
}
