/*
 * Divides the first number by the second with HALF_UP rounding to the given scale, 2 when empty.
 * toPlainString keeps trailing zeros, so 10 and 4 give 2.50.
 */
package com.evvalio.bpms.commons.at.impl.num;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * @numDiv(*num1,*num2,scale)：num1除以num2的结果，四舍五入保留scale(默认2)位小数，如10除以3为3.33
 */
public class NumDivExpression extends AbstExpression {

	public NumDivExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		int scale = NumUtil.toScale(getParameter(expression, 3), 2);
		BigDecimal divisor = NumUtil.toNumber(getParameter(expression, 2));
		// A zero divisor is rejected here with a clear message before divide would throw
		// ArithmeticException.
		if (divisor.signum() == 0) {
			throw new IllegalArgumentException("除数不能为0");
		}
		return NumUtil.toNumber(getParameter(expression, 1)).divide(divisor, scale, RoundingMode.HALF_UP).toPlainString();
	}
}
