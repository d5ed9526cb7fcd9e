/*
 * Resolves @indexOf with String.indexOf on the untrimmed parameters and returns the position as
 * text. An empty second parameter gives "0", since an empty string matches at the start.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @indexOf(*str1,*str2)：str2在str1中第一次出现的位置(从0起)，未匹配返回-1
 */
public class IndexOfExpression extends AbstExpression {

	public IndexOfExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getParameter(expression, 1).indexOf(getParameter(expression, 2)));
	}
}
