/*
 * Chooses between the second and third argument by the truth of the first, returned as given. It
 * also holds isTrue, which AND and OR share.
 */
package com.evvalio.bpms.commons.at.impl.logic;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @if(*logical,*valueTrue,*valueFalse)：logical为真(TRUE、true或1)时取valueTrue，否则取valueFalse
 */
public class IFExpression extends AbstExpression {

	public IFExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return isTrue(getParameter(expression, 1).trim()) ? getParameter(expression, 2) : getParameter(expression, 3);
	}

	/**
	 * TRUE (any case) and 1 are true, every other value is false
	 */
	public static boolean isTrue(String logical) {
		// Only true in any case or exactly 1 count, so yes, 2, 1.0 and empty are false; callers
		// trim first.
		return "true".equalsIgnoreCase(logical) || "1".equals(logical);
	}
}
