/*
 * Multiplies two numbers exactly. The product's scale is the sum of the inputs' scales, which
 * toText strips, so 1.5 and 2.0 give 3.
 */
package com.evvalio.bpms.commons.at.impl.num;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @numMul(*num1,*num2)：num1与num2相乘的结果
 */
public class NumMulExpression extends AbstExpression {

	public NumMulExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return NumUtil.toText(NumUtil.toNumber(getParameter(expression, 1)).multiply(NumUtil.toNumber(getParameter(expression, 2))));
	}
}
