/*
 * Returns the parent task instance id of the process instance chosen by the context parameters,
 * passed back as stored with no default applied.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 流程实例的父流程任务实例Id。参数contextType、contextId选择流程实例
 */
public class ProcessParentTaskIdExpression extends AbstProcessExpression {

	public ProcessParentTaskIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		return processInst.getParentTaskInstId();
	}
}
