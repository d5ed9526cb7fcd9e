/*
 * Returns the form sub-table definition id held by the expression context, or an empty string when
 * the context has none, so callers never receive null.
 */
package com.evvalio.bpms.commons.at.impl.form;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @formItemDefId()：上下文中当前表单子表模型定义Id
 */
public class FormItemDefIdExpression extends AbstExpression {

	public FormItemDefIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return getAtContext().getFormItemDefId() == null ? "" : getAtContext().getFormItemDefId();
	}
}
