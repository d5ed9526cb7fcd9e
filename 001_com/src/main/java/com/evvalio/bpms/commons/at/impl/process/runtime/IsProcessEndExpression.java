/*
 * Gives TRUE when the chosen process instance has ended and FALSE otherwise, through toLogic; an
 * instance that is not found gives an empty string.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 流程实例的是否已结束，结束返回TRUE。参数contextType、contextId选择流程实例
 */
public class IsProcessEndExpression extends AbstProcessExpression {

	public IsProcessEndExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		return toLogic(processInst.isEnd());
	}
}
