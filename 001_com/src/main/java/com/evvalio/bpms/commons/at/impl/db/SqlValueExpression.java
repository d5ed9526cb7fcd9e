/*
 * Returns the first column of the first row for @sqlValue, or "" when there are no rows or the
 * value is null. A maxRows of 1 stops reading after that row.
 */
package com.evvalio.bpms.commons.at.impl.db;

import java.util.List;

import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @sqlValue(*sql,cc)：sql第1条记录中第一个字段的值，没有记录时为空；给出CC JDBC连接器配置Id时由该数据源执行
 */
public class SqlValueExpression extends AbstSqlExpression {

	public SqlValueExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		List<String> values = queryFirstColumn(getParameter(expression, 1), getParameter(expression, 2), 1);
		return values.isEmpty() ? "" : values.get(0);
	}
}
