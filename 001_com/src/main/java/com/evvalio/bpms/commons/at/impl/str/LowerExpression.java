/*
 * Resolves @lower with String.toLowerCase, which follows the JVM's default locale.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @lower(*str)：转换成小写
 */
public class LowerExpression extends AbstExpression {

	public LowerExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return getParameter(expression, 1).toLowerCase();
	}
}
