/*
 * Returns the minute, 0 to 59, of the first argument or of now for @minute; a date without a time
 * gives 0.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @minute(date)：当前(或date的)分钟，0到59
 */
public class MinuteExpression extends AbstDateExpression {

	public MinuteExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getCalendar(expression, 1).get(Calendar.MINUTE));
	}
}
