/*
 * Returns the second, 0 to 59, of the first argument or of now for @second. A value without
 * seconds, such as a date or an HH:mm time, gives 0.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @second(date)：当前(或date的)秒钟，0到59
 */
public class SecondExpression extends AbstDateExpression {

	public SecondExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getCalendar(expression, 1).get(Calendar.SECOND));
	}
}
