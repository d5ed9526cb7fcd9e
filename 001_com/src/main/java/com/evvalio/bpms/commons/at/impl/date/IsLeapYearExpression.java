/*
 * Answers @isLeapYear with "true" or "false" for the year of the first argument, or for the
 * current year, using the Gregorian leap-year rule.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @isLeapYear(date)：当前(或date的)年份是闰年时为true，否则为false
 */
public class IsLeapYearExpression extends AbstDateExpression {

	public IsLeapYearExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		int year = getCalendar(expression, 1).get(Calendar.YEAR);
		return String.valueOf(new java.util.GregorianCalendar().isLeapYear(year));
	}
}
