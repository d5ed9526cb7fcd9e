/*
 * Reads one named variable of the chosen process instance through ProcessVariableInstance and
 * returns it as text.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.variable.ProcessVariableInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @processVar(*varName,contextType,contextId)：流程实例变量的值，变量名区分大小写；变量不存在时为空
 */
public class ProcessVarExpression extends AbstProcessExpression {

	/**
	 * Set by execute and read by getValue, so execute must run before each evaluation.
	 */
	private String varName;

	public ProcessVarExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		varName = getParameter(expression, 1).trim();
		if (varName.length() == 0) {
			return "";
		}
		return super.execute(expression);
	}

	@Override
	protected int getContextTypeIndex() {
		// The context type is read from parameter 2 because parameter 1 names the variable.
		return 2;
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		Object v = ProcessVariableInstance.getInstance().getVariable(processInst, varName, null);
		// Any non-null value, numeric or otherwise, becomes its String.valueOf text.
		return v == null ? "" : String.valueOf(v);
	}
}
