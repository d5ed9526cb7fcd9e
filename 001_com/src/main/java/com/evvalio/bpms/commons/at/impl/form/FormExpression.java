/*
 * Reads one field of the form's main record. The BO and column are validated through the shared
 * helpers, the records bound to the process instance are ordered by creation time and then ID, and
 * the first row's value is returned.
 */
package com.evvalio.bpms.commons.at.impl.form;

import java.util.List;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @form(*boName,*fieldName,processInstId)：表单主表(绑定流程实例的BO记录)指定字段的值；未指定processInstId时为上下文的流程实例
 */
public class FormExpression extends AbstGridExpression {

	public FormExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		BOModel bo = getBO(getParameter(expression, 1));
		String column = getColumn(bo, getParameter(expression, 2));
		List<String> values = query(bo, column, "", getBindId(getParameter(expression, 3)), "CREATEDATE ASC, ID ASC", String.class);
		// No bound record and a NULL column value both yield an empty string.
		return values.isEmpty() || values.get(0) == null ? "" : values.get(0);
	}
}
