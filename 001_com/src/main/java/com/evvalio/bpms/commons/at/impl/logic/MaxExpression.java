/*
 * Returns the largest of two to five numbers, formatted by NumUtil.toText. Empty arguments 3 to 5
 * are skipped, so 3, 10.50 and 7 give 10.5.
 */
package com.evvalio.bpms.commons.at.impl.logic;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.at.impl.num.NumUtil;
import java.math.BigDecimal;

/**
 * @max(*num1,*num2,num3,num4,num5)：一组数字中的最大值
 */
public class MaxExpression extends AbstExpression {

	public MaxExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		BigDecimal result = NumUtil.toNumber(getParameter(expression, 1));
		for (int i = 2; i <= 5; i++) {
			String p = getParameter(expression, i).trim();
			// Only slots 3 to 5 may be empty; an empty second argument reaches toNumber and
			// throws.
			if (i > 2 && p.length() == 0) {
				continue;
			}
			result = result.max(NumUtil.toNumber(p));
		}
		return NumUtil.toText(result);
	}
}
