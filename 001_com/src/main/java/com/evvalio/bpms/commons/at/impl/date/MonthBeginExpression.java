/*
 * Returns the first day of the month of the first argument, or of today, for @monthBegin as
 * yyyy-MM-dd, dropping any time.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @monthBegin(date)：当前(或date)月份第一天的日期
 */
public class MonthBeginExpression extends AbstDateExpression {

	public MonthBeginExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		Calendar c = getCalendar(expression, 1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return format(c, DATE_FORMAT);
	}
}
