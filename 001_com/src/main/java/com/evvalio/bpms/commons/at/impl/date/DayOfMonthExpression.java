/*
 * Returns the day of the month, 1 to 31, of the first argument for @dayOfMonth, or of today when
 * the argument is empty.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @dayOfMonth(date)：当前(或date的)月份中天数，1到31
 */
public class DayOfMonthExpression extends AbstDateExpression {

	public DayOfMonthExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getCalendar(expression, 1).get(Calendar.DAY_OF_MONTH));
	}
}
