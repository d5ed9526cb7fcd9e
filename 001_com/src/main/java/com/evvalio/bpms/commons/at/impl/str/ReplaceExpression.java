/*
 * Resolves @replace by replacing every literal occurrence of oldStr in str with the third
 * parameter. No regular expressions are used and nothing is trimmed.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @replace(*str,*oldStr,*newStr)：将str中的oldStr全部替换成newStr
 */
public class ReplaceExpression extends AbstExpression {

	public ReplaceExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String str = getParameter(expression, 1);
		String oldStr = getParameter(expression, 2);
		// An empty oldStr returns str unchanged; String.replace would otherwise insert newStr
		// between every pair of characters.
		if (oldStr.length() == 0) {
			return str;
		}
		return str.replace(oldStr, getParameter(expression, 3));
	}
}
