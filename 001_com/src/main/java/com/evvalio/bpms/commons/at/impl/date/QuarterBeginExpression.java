/*
 * Returns the first day of the quarter that holds the first argument, or today, for @quarterBegin
 * as yyyy-MM-dd.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @quarterBegin(date)：当前(或date)所在季度第一天的日期
 */
public class QuarterBeginExpression extends AbstDateExpression {

	public QuarterBeginExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		Calendar c = getCalendar(expression, 1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Months count from 0, so August (7) becomes 7 / 3 * 3 = 6, which is July.
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
		return format(c, DATE_FORMAT);
	}
}
