/*
 * Returns today's date for @date as yyyy-MM-dd, in the server's default time zone; any arguments
 * are ignored.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;
import java.util.Calendar;

/**
 * @date：当前日期，格式为yyyy-MM-dd
 */
public class DateExpression extends AbstDateExpression {

	public DateExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return format(Calendar.getInstance(), DATE_FORMAT);
	}
}
