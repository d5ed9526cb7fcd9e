/*
 * Returns the last day of the month of the first argument, or of today, for @monthEnd.
 * getActualMaximum follows the month and the leap year, so 2020-02-10 gives 2020-02-29.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @monthEnd(date)：当前(或date)月份最后一天的日期
 */
public class MonthEndExpression extends AbstDateExpression {

	public MonthEndExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		Calendar c = getCalendar(expression, 1);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return format(c, DATE_FORMAT);
	}
}
