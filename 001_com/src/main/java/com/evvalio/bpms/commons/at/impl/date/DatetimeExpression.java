/*
 * Returns the current date and time for @datetime as yyyy-MM-dd HH:mm:ss, in the server's default
 * time zone; any arguments are ignored.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @datetime：当前日期时间，格式为yyyy-MM-dd HH:mm:ss
 */
public class DatetimeExpression extends AbstDateExpression {

	public DatetimeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return format(Calendar.getInstance(), DATETIME_FORMAT);
	}
}
