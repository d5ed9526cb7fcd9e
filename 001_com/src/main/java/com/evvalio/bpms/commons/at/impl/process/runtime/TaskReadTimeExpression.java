/*
 * Gives the first read time of the chosen task, turned into text by AbstProcessExpression.format,
 * the helper shared with the other time expressions.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 任务实例的第一次阅读时间。参数taskInstId指定任务实例，默认为上下文的任务
 */
public class TaskReadTimeExpression extends AbstTaskExpression {

	public TaskReadTimeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(TaskInstance taskInst) {
		return AbstProcessExpression.format(taskInst.getReadTime());
	}
}
