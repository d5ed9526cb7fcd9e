/*
 * Returns the whole seconds since the Unix epoch for @timestemp. Dividing the milliseconds by 1000
 * drops the fraction, and any arguments are ignored.
 */
package com.evvalio.bpms.commons.at.impl.date;

import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @timestemp：从世界时1970年1月1日0时0分0秒起至现在的总秒数
 */
public class TimestempExpression extends AbstDateExpression {

	public TimestempExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}
}
