/*
 * Returns the day of the year of the first argument, or of today, for @dayOfYear. 31 December
 * gives 365, or 366 in a leap year.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @dayOfYear(date)：当前(或date的)年份中天数，1到366
 */
public class DayOfYearExpression extends AbstDateExpression {

	public DayOfYearExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getCalendar(expression, 1).get(Calendar.DAY_OF_YEAR));
	}
}
