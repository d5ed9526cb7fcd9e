/*
 * Rounds a number to the given scale, 2 when empty, with HALF_UP, which rounds ties away from
 * zero. toPlainString keeps trailing zeros, so 2.5 gives 2.50 and -2.345 gives -2.35.
 */
package com.evvalio.bpms.commons.at.impl.num;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.math.RoundingMode;

/**
 * @round(*num,scale)：num按scale(默认2)位小数四舍五入，如2.345为2.35
 */
public class NumRoundExpression extends AbstExpression {

	public NumRoundExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		int scale = NumUtil.toScale(getParameter(expression, 2), 2);
		return NumUtil.toNumber(getParameter(expression, 1)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}
}
