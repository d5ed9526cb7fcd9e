/*
 * Returns the last day of the quarter that holds the first argument, or today, for @quarterEnd as
 * yyyy-MM-dd.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @quarterEnd(date)：当前(或date)所在季度最后一天的日期
 */
public class QuarterEndExpression extends AbstDateExpression {

	public QuarterEndExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		Calendar c = getCalendar(expression, 1);
		// Setting day 1 before changing the month keeps a 31st from spilling into the following
		// month. 2020-05-31 then moves to June, and June's maximum gives 2020-06-30.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3 + 2);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return format(c, DATE_FORMAT);
	}
}
