/*
 * Subtracts each later number from the first in turn and writes the result with toText. The second
 * argument is required and empty arguments 3 to 5 are skipped, so 5.5 and 0.5 give 5.
 */
package com.evvalio.bpms.commons.at.impl.num;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.math.BigDecimal;

/**
 * @numSub(*num1,*num2,num3,num4,num5)：num1依次减去num2..num5的结果，如10、3、2为5
 */
public class NumSubExpression extends AbstExpression {

	public NumSubExpression(ExpressionContext atContext, String expressionValue) {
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
			result = result.subtract(NumUtil.toNumber(p));
		}
		return NumUtil.toText(result);
	}
}
