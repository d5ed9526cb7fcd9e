/*
 * Returns the absolute value of the number, read and written through NumUtil, so -1,250.50 gives
 * 1250.5.
 */
package com.evvalio.bpms.commons.at.impl.num;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @abs(*num)：num的绝对值
 */
public class AbsExpression extends AbstExpression {

	public AbsExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return NumUtil.toText(NumUtil.toNumber(getParameter(expression, 1)).abs());
	}
}
