/*
 * Returns the time of day of the first argument, or of now, for @time as HH:mm:ss; a date without
 * a time gives 00:00:00.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @time(datetime)：当前时间(或datetime的时间)，格式为HH:mm:ss
 */
public class TimeExpression extends AbstDateExpression {

	public TimeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return format(getCalendar(expression, 1), "HH:mm:ss");
	}
}
