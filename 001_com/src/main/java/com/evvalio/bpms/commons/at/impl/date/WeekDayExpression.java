/*
 * Returns Calendar's day of the week of the first argument, or of today, for @weekDay, where 1 is
 * Sunday and 7 is Saturday.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @weekDay(date)：当前(或date的)星期数，1=星期天，2=星期一……7=星期六
 */
public class WeekDayExpression extends AbstDateExpression {

	public WeekDayExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getCalendar(expression, 1).get(Calendar.DAY_OF_WEEK));
	}
}
