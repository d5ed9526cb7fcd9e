/*
 * Returns TRUE as soon as one of up to five trimmed arguments passes IFExpression.isTrue. Empty
 * arguments are simply false, so unused slots need no skipping, unlike in AND.
 */
package com.evvalio.bpms.commons.at.impl.logic;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @or(*logical1,*logical2,logical3,logical4,logical5)：给出的参数有一个为真(TRUE、true或1)时返回TRUE，否则返回FALSE
 */
public class ORExpression extends AbstExpression {

	public ORExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		for (int i = 1; i <= 5; i++) {
			if (IFExpression.isTrue(getParameter(expression, i).trim())) {
				return "TRUE";
			}
		}
		return "FALSE";
	}
}
