/*
 * Gives the start time of the process instance chosen by the context parameters, turned into text
 * by the format helper that the task time expressions also use.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 流程实例的启动时间。参数contextType、contextId选择流程实例
 */
public class ProcessStartTimeExpression extends AbstProcessExpression {

	public ProcessStartTimeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		return format(processInst.getStartTime());
	}
}
