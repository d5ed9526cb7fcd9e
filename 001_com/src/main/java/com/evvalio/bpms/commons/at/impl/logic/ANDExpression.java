/*
 * Returns TRUE only when every given argument passes IFExpression.isTrue after trimming. The first
 * two arguments are always checked, while empty arguments 3 to 5 are skipped.
 */
package com.evvalio.bpms.commons.at.impl.logic;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @and(*logical1,*logical2,logical3,logical4,logical5)：给出的参数全部为真(TRUE、true或1)时返回TRUE，否则返回FALSE
 */
public class ANDExpression extends AbstExpression {

	public ANDExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		for (int i = 1; i <= 5; i++) {
			String p = getParameter(expression, i).trim();
			// An empty first or second argument is not skipped and counts as false, so @and(1,)
			// gives FALSE.
			if (i > 2 && p.length() == 0) {
				continue;
			}
			if (!IFExpression.isTrue(p)) {
				return "FALSE";
			}
		}
		return "TRUE";
	}
}
