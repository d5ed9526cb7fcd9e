/*
 * Returns the id of the task held in the expression context, ignoring any parameters, or empty
 * text when the context has no task.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @taskId()：上下文的任务实例Id，没有任务时为空
 */
public class TaskIdExpression extends AbstExpression {

	public TaskIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return getAtContext().getTaskInstance() == null ? "" : getAtContext().getTaskInstance().getId();
	}
}
