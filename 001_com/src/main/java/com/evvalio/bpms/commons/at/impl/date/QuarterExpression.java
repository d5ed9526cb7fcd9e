/*
 * Returns the quarter, 1 to 4, of the first argument or of today for @quarter: the 0-based month
 * divided by 3, plus 1, so August (7) gives 3.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @quarter(date)：当前(或date的)季度，1到4
 */
public class QuarterExpression extends AbstDateExpression {

	public QuarterExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getCalendar(expression, 1).get(Calendar.MONTH) / 3 + 1);
	}
}
