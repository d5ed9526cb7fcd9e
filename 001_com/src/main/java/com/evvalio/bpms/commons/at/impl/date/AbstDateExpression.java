/*
 * Gives the date formulas one way to read a date argument. getCalendar parses the index-th
 * argument and returns the current time when it is empty, and format writes a Calendar back out
 * with a pattern. hasTime lets a formula keep the time of day in its output when its input had
 * one.
 */
package com.evvalio.bpms.commons.at.impl.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * The date formulas: an optional date argument [yyyy-MM-dd or yyyy-MM-dd HH:mm:ss] stands for
 * the current date and time when it is left out.
 */
public abstract class AbstDateExpression extends AbstExpression {

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public AbstDateExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	/**
	 * The date of the index-th argument, now when it is empty
	 *
	 * @throws IllegalArgumentException when the argument is no date
	 */
	protected Calendar getCalendar(String expression, int index) {
		return parse(getParameter(expression, index).trim());
	}

	/**
	 * true when the index-th argument holds a time of day as well as a date
	 */
	protected boolean hasTime(String expression, int index) {
		// Judged only by length: "2020-02-28" has 10 characters, so any longer value counts as
		// carrying a time.
		return getParameter(expression, index).trim().length() > 10;
	}

	public static Calendar parse(String value) {
		Calendar c = Calendar.getInstance();
		if (value == null || value.length() == 0) {
			return c;
		}
		// The pattern follows the length: 19 characters take yyyy-MM-dd HH:mm:ss, 16 such as
		// "2020-02-28 09:30" take yyyy-MM-dd HH:mm, and 10 or fewer take yyyy-MM-dd.
		String pattern = value.length() > 16 ? DATETIME_FORMAT : value.length() > 10 ? "yyyy-MM-dd HH:mm" : DATE_FORMAT;
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		// Strict parsing turns a value such as "2020-02-30" into a ParseException instead of
		// rolling it over into March.
		f.setLenient(false);
		try {
			c.setTime(f.parse(value));
		} catch (ParseException e) {
			throw new IllegalArgumentException("[" + value + "]不是" + DATE_FORMAT + "或" + DATETIME_FORMAT + "格式的日期");
		}
		return c;
	}

	public static String format(Calendar c, String pattern) {
		return new SimpleDateFormat(pattern).format(c.getTime());
	}
}
