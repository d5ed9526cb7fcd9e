/*
 * Returns extension field 4 of the process instance that the base class picks from the
 * expression's context parameters.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 流程实例的扩展字段4的值。参数contextType、contextId选择流程实例
 */
public class ProcessExt4Expression extends AbstProcessExpression {

	public ProcessExt4Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		// Passed back as stored, with no formatting or default.
		return processInst.getExt4();
	}
}
