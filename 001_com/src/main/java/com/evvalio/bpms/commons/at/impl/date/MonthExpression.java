/*
 * Returns the month, 1 to 12, of the first argument or of today for @month; Calendar counts months
 * from 0, hence the +1.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @month(date)：当前(或date的)月份，1到12
 */
public class MonthExpression extends AbstDateExpression {

	public MonthExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getCalendar(expression, 1).get(Calendar.MONTH) + 1);
	}
}
