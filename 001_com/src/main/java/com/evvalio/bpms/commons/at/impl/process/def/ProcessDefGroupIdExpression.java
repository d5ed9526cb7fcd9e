/*
 * Gives the process group id of the process definition, taken from the context definition or from
 * the chosen instance's definition; a missing definition gives empty.
 */
package com.evvalio.bpms.commons.at.impl.process.def;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 流程定义的流程组Id。参数contextType、contextId选择流程实例，默认为上下文的流程
 */
public class ProcessDefGroupIdExpression extends AbstProcessDefExpression {

	public ProcessDefGroupIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ProcessDefinition processDef) {
		return processDef.getProcessGroupId();
	}
}
