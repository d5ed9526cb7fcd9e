/*
 * Returns the year of the first argument for @year, or the current year when the argument is
 * empty.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @year(date)：当前(或date的)年份
 */
public class YearExpression extends AbstDateExpression {

	public YearExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(getCalendar(expression, 1).get(Calendar.YEAR));
	}
}
