/*
 * Returns the week of the year for @weekOfYear. Weeks start on Sunday and the week of 1 January is
 * week 1, whatever the server's locale settings.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @weekOfYear(date)：当前(或date)是当年第几周，1月1日所在的周为第一周，星期天为一周的第一天
 */
public class WeekOfYearExpression extends AbstDateExpression {

	public WeekOfYearExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		Calendar c = getCalendar(expression, 1);
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.setMinimalDaysInFirstWeek(1);
		int week = c.get(Calendar.WEEK_OF_YEAR);
		// the last days of December that lie in the week of the next 1 January stay in this year
		if (week == 1 && c.get(Calendar.MONTH) == Calendar.DECEMBER) {
			// Stepping back 7 days lands in the previous week of the same year. If that date reads
			// 52, a late-December date that Calendar calls week 1 becomes 53.
			Calendar prior = (Calendar) c.clone();
			prior.add(Calendar.DAY_OF_MONTH, -7);
			week = prior.get(Calendar.WEEK_OF_YEAR) + 1;
		}
		return String.valueOf(week);
	}
}
