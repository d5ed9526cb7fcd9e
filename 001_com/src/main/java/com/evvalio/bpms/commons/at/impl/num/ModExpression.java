/*
 * Returns the remainder of the first number divided by the second via BigDecimal.remainder, whose
 * sign follows the dividend. So -7 and 3 give -1, and 7.5 and 2 give 1.5. A zero divisor throws
 * before dividing.
 */
package com.evvalio.bpms.commons.at.impl.num;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.math.BigDecimal;

/**
 * @mod(*num1,*num2)：num1被num2除后的余数，如7和3为1
 */
public class ModExpression extends AbstExpression {

	public ModExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		BigDecimal divisor = NumUtil.toNumber(getParameter(expression, 2));
		if (divisor.signum() == 0) {
			throw new IllegalArgumentException("除数不能为0");
		}
		return NumUtil.toText(NumUtil.toNumber(getParameter(expression, 1)).remainder(divisor));
	}
}
