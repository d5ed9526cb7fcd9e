/*
 * Resolves @trim with String.trim, which strips only chars up to U+0020, so full-width spaces
 * remain.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @trim(*str)：去除前后空格
 */
public class TrimExpression extends AbstExpression {

	public TrimExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return getParameter(expression, 1).trim();
	}
}
