/*
 * Moves a date by a number of years, months, weeks or days for @dateAdd. datepart is matched
 * ignoring case, and any other value throws IllegalArgumentException.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @dateAdd(*datepart,*number,*date)：date加上number个datepart(year、month、week、day)后的日期；number可为负数。date带时间时结果也带时间
 */
public class DateAddExpression extends AbstDateExpression {

	public DateAddExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String part = getParameter(expression, 1).trim().toLowerCase();
		String number = getParameter(expression, 2).trim();
		int field;
		if (part.equals("year")) {
			field = Calendar.YEAR;
		} else if (part.equals("month")) {
			field = Calendar.MONTH;
		} else if (part.equals("week")) {
			field = Calendar.WEEK_OF_YEAR;
		} else if (part.equals("day")) {
			field = Calendar.DAY_OF_MONTH;
		} else {
			throw new IllegalArgumentException("datepart[" + part + "]应为year、month、week或day");
		}
		// A leading + is removed before Integer.parseInt; a count that is not a number throws
		// NumberFormatException.
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		Calendar c = getCalendar(expression, 3);
		// Calendar.add clamps the day when the target month is shorter, so adding 1 month to
		// 2020-01-31 gives 2020-02-29.
		c.add(field, Integer.parseInt(number));
		// Input with a time, even HH:mm only, is written back with seconds: "2020-02-28 09:30"
		// plus 1 day gives "2020-02-29 09:30:00".
		return format(c, hasTime(expression, 3) ? DATETIME_FORMAT : DATE_FORMAT);
	}
}
