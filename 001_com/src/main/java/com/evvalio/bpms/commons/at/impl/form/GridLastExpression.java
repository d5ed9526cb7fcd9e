/*
 * Returns the chosen field of the latest sub-table record for a process instance. query sorts by
 * CREATEDATE and then ID, both descending, and only the first row's value is used.
 */
package com.evvalio.bpms.commons.at.impl.form;

import java.util.List;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @gridLast(*boName,*fieldName,sqlClause,processInstId)：表单子表按创建时间的最后一条记录的字段值，没有记录时为空
 */
public class GridLastExpression extends AbstGridExpression {

	public GridLastExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		BOModel bo = getBO(getParameter(expression, 1));
		String column = getColumn(bo, getParameter(expression, 2));
		// ID breaks ties between records created at the same moment, so the same record is picked
		// on every call; no row or a NULL value gives an empty string.
		List<String> values = query(bo, column, getParameter(expression, 3), getBindId(getParameter(expression, 4)), "CREATEDATE DESC, ID DESC", String.class);
		return values.isEmpty() || values.get(0) == null ? "" : values.get(0);
	}
}
