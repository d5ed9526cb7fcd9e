/*
 * Returns the first argument unless it is empty or exactly the text null; in that case the second
 * argument is returned as given.
 */
package com.evvalio.bpms.commons.at.impl.logic;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @nullValue(*str1,*str2)：str1为空串时返回str2，否则返回str1
 */
public class NullValueExpression extends AbstExpression {

	public NullValueExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String str1 = getParameter(expression, 1);
		// The match is case-sensitive and untrimmed, so NULL or a blank value is returned
		// unchanged.
		return str1.length() == 0 || "null".equals(str1) ? getParameter(expression, 2) : str1;
	}
}
