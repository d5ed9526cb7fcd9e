/*
 * Gives the business key bound to the chosen process instance, read again from WFC_PROCESS by
 * instance id; an instance created without one gives its own id.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 流程实例的绑定的外部业务系统主键值。参数contextType、contextId选择流程实例
 */
public class ProcessBusinessKeyExpression extends AbstProcessExpression {

	public ProcessBusinessKeyExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		return getBusinessKey(processInst.getId());
	}
}
