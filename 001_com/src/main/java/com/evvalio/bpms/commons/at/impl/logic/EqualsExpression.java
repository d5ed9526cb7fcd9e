/*
 * Compares the two arguments exactly, case-sensitive and without trimming them itself, so a and A
 * give FALSE.
 */
package com.evvalio.bpms.commons.at.impl.logic;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @equals(*str1,*str2)：两个字符串相等返回TRUE，否则返回FALSE
 */
public class EqualsExpression extends AbstExpression {

	public EqualsExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return getParameter(expression, 1).equals(getParameter(expression, 2)) ? "TRUE" : "FALSE";
	}
}
