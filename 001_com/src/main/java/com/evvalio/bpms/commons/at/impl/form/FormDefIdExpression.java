/*
 * Returns the form definition id held by the expression context, or an empty string when the
 * context has none, so callers never receive null.
 */
package com.evvalio.bpms.commons.at.impl.form;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @formDefId()：上下文中当前表单模型定义Id
 */
public class FormDefIdExpression extends AbstExpression {

	public FormDefIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return getAtContext().getFormDefId() == null ? "" : getAtContext().getFormDefId();
	}
}
