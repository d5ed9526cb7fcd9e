/*
 * Returns TRUE when the first argument exactly equals one of the others, without trimming. Empty
 * arguments 3 to 5 are skipped, so unused slots never match an empty first argument.
 */
package com.evvalio.bpms.commons.at.impl.logic;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @in(*str1,*str2,str3,str4,str5)：str1与str2..str5之一相等时返回TRUE，否则返回FALSE
 */
public class INExpression extends AbstExpression {

	public INExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String str1 = getParameter(expression, 1);
		for (int i = 2; i <= 5; i++) {
			// The second argument is always compared, so two empty arguments give TRUE.
			if (i > 2 && getParameter(expression, i).length() == 0) {
				continue;
			}
			if (str1.equals(getParameter(expression, i))) {
				return "TRUE";
			}
		}
		return "FALSE";
	}
}
