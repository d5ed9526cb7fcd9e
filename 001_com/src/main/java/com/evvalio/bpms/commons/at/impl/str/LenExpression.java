/*
 * Resolves @len as the count of UTF-16 chars, so a character outside the Basic Multilingual Plane
 * counts as 2. Spaces are not trimmed.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @len(*str)：字符串长度
 */
public class LenExpression extends AbstExpression {

	public LenExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getParameter(expression, 1).length());
	}
}
