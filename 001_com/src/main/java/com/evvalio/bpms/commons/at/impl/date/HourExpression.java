/*
 * Returns the hour, 0 to 23, of the first argument or of now for @hour; a date without a time
 * gives 0.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @hour(date)：当前(或date的)小时，0到23
 */
public class HourExpression extends AbstDateExpression {

	public HourExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getCalendar(expression, 1).get(Calendar.HOUR_OF_DAY));
	}
}
