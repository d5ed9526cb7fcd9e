/*
 * Gives the control state of the process instance chosen by the context parameters, returned as
 * the engine stores it, without any mapping or translation.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 流程实例的控制状态(active、suspend、end、terminate、cancel)。参数contextType、contextId选择流程实例
 */
public class ProcessStatusExpression extends AbstProcessExpression {

	public ProcessStatusExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		return processInst.getControlState();
	}
}
