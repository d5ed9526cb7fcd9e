/*
 * Resolves @upper with String.toUpperCase, which follows the JVM's default locale.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @upper(*str)：转换成大写
 */
public class UpperExpression extends AbstExpression {

	public UpperExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return getParameter(expression, 1).toUpperCase();
	}
}
