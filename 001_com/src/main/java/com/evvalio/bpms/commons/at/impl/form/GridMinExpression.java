/*
 * Returns the smallest value of a sub-table column over the records bound to a process instance,
 * narrowed by the optional clause. The database computes MIN and NumUtil.toText formats the
 * result.
 */
package com.evvalio.bpms.commons.at.impl.form;

import java.math.BigDecimal;
import java.util.List;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.at.impl.num.NumUtil;

/**
 * @gridMin(*boName,*fieldName,sqlClause,processInstId)：表单子表字段的最小值，没有记录时为空
 */
public class GridMinExpression extends AbstGridExpression {

	public GridMinExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		BOModel bo = getBO(getParameter(expression, 1));
		String column = getColumn(bo, getParameter(expression, 2));
		List<BigDecimal> values = query(bo, "MIN(" + column + ")", getParameter(expression, 3), getBindId(getParameter(expression, 4)), null, BigDecimal.class);
		// MIN over no rows gives one NULL row, hence an empty string; values 3, 1.20 and 5 give
		// 1.2.
		return values.isEmpty() || values.get(0) == null ? "" : NumUtil.toText(values.get(0));
	}
}
