/*
 * Returns the day before the first argument, or before today, for @preDate. Calendar.add rolls
 * back across month starts, so 2020-03-01 gives 2020-02-29.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @preDate(date)：当前日期(或date)的前一天，格式为yyyy-MM-dd
 */
public class PreDateExpression extends AbstDateExpression {

	public PreDateExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		Calendar c = getCalendar(expression, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);
		return format(c, DATE_FORMAT);
	}
}
