/*
 * Returns extension field 7 of the task selected by the taskInstId parameter or the context.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 任务实例的扩展字段7的值。参数taskInstId指定任务实例，默认为上下文的任务
 */
public class TaskExt7Expression extends AbstTaskExpression {

	public TaskExt7Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(TaskInstance taskInst) {
		// Passed back as stored, with no formatting or default.
		return taskInst.getExt7();
	}
}
