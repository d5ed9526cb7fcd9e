/*
 * Counts the sub-table records bound to a process instance that match the optional clause. It
 * takes no field, so the clause is parameter 2 and the process instance is parameter 3.
 */
package com.evvalio.bpms.commons.at.impl.form;

import java.util.List;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @gridCount(*boName,sqlClause,processInstId)：表单子表的记录数
 */
public class GridCountExpression extends AbstGridExpression {

	public GridCountExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		BOModel bo = getBO(getParameter(expression, 1));
		List<Long> values = query(bo, "COUNT(*)", getParameter(expression, 2), getBindId(getParameter(expression, 3)), null, Long.class);
		// COUNT yields a row even with no matches, so an empty sub-table normally gives 0 from the
		// query itself.
		return values.isEmpty() || values.get(0) == null ? "0" : String.valueOf(values.get(0));
	}
}
