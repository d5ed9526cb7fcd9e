/*
 * Gives the process definition's warning limit in milliseconds, its minutes times
 * DURATION_UNIT_MS; for example 60 becomes 3600000, and a limit of 0 stays 0.
 */
package com.evvalio.bpms.commons.at.impl.process.def;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 流程定义的宽延警告时限(毫秒)，未设置时为0。参数contextType、contextId选择流程实例，默认为上下文的流程
 */
public class ProcessWarningTimeExpression extends AbstProcessDefExpression {

	public ProcessWarningTimeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ProcessDefinition processDef) {
		return String.valueOf(processDef.getWariningTimeDuration() * DURATION_UNIT_MS);
	}
}
