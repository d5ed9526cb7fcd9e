/*
 * Resolves @strAdd by joining the first and second parameters as given, with no trimming, so
 * surrounding spaces stay in the result.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @strAdd(str1,str2)：str1与str2连接
 */
public class AddExpression extends AbstExpression {

	public AddExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return getParameter(expression, 1) + getParameter(expression, 2);
	}
}
