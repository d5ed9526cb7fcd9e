/*
 * Adds two to five numbers in exact decimal arithmetic. The first two are required and empty later
 * arguments are skipped.
 */
package com.evvalio.bpms.commons.at.impl.num;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.math.BigDecimal;

/**
 * @numAdd(*num1,*num2,num3,num4,num5)：num1与num2..num5相加的结果
 */
public class NumAddExpression extends AbstExpression {

	public NumAddExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		BigDecimal result = NumUtil.toNumber(getParameter(expression, 1));
		for (int i = 2; i <= 5; i++) {
			String p = getParameter(expression, i).trim();
			if (i > 2 && p.length() == 0) {
				continue;
			}
			// Decimal addition avoids binary rounding, so 0.1 and 0.2 give exactly 0.3.
			result = result.add(NumUtil.toNumber(p));
		}
		return NumUtil.toText(result);
	}
}
