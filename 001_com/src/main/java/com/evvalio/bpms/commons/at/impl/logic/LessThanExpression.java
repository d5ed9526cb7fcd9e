/*
 * Compares two numbers read by NumUtil.toNumber by value, not by text or scale, so 2.0 and 2 give
 * FALSE and 999 against 1,000 gives TRUE.
 */
package com.evvalio.bpms.commons.at.impl.logic;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.at.impl.num.NumUtil;

/**
 * @lessThan(*num1,*num2)：num1小于num2返回TRUE，否则返回FALSE
 */
public class LessThanExpression extends AbstExpression {

	public LessThanExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return NumUtil.toNumber(getParameter(expression, 1)).compareTo(NumUtil.toNumber(getParameter(expression, 2))) < 0 ? "TRUE" : "FALSE";
	}
}
