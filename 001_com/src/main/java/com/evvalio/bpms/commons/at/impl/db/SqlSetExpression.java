/*
 * Joins the first column of every row for @sqlSet with the separator, which is used untrimmed and
 * defaults to a comma when empty. Null values become empty items, so a, null, b gives a,,b.
 */
package com.evvalio.bpms.commons.at.impl.db;

import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @sqlSet(*sql,separator,cc)：sql全部记录中第一个字段的值，用separator(默认逗号)隔开；给出CC JDBC连接器配置Id时由该数据源执行
 */
public class SqlSetExpression extends AbstSqlExpression {

	public SqlSetExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String separator = getParameter(expression, 2);
		if (separator.length() == 0) {
			separator = ",";
		}
		return String.join(separator, queryFirstColumn(getParameter(expression, 1), getParameter(expression, 3), 0));
	}
}
