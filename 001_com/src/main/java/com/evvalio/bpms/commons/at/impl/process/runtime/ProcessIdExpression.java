/*
 * Yields a process instance id, either the one bound to a business key given as parameter 1 or the
 * one the base class resolves from context.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @processId(businessKey)：当前流程实例Id；指定businessKey时为绑定该业务主键的流程实例Id
 */
public class ProcessIdExpression extends AbstProcessExpression {

	public ProcessIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String businessKey = getParameter(expression, 1).trim();
		if (businessKey.length() > 0) {
			// A key with no bound instance gives empty text instead of null.
			String id = getProcessInstIdOfBusinessKey(businessKey);
			return id == null ? "" : id;
		}
		return super.execute(expression);
	}

	@Override
	protected int getContextTypeIndex() {
		// The context type is read from parameter 2 because parameter 1 holds the business key.
		return 2;
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		return processInst.getId();
	}
}
