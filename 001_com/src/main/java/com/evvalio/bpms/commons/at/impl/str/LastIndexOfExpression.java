/*
 * Resolves @lastIndexOf with String.lastIndexOf on the untrimmed parameters and returns the
 * position as text. An empty second parameter gives the length of the first, e.g. "3" for "abc".
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @lastIndexOf(*str1,*str2)：str2在str1中最右边出现的位置(从0起)，未匹配返回-1
 */
public class LastIndexOfExpression extends AbstExpression {

	public LastIndexOfExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getParameter(expression, 1).lastIndexOf(getParameter(expression, 2)));
	}
}
