/*
 * Base for formulas on a process definition. When no contextId is given, execute uses the
 * definition held by the expression context. Otherwise the inherited process-instance lookup runs,
 * and getValue(ProcessInstance) maps the instance to its cached definition for the subclass.
 */
package com.evvalio.bpms.commons.at.impl.process.def;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.at.impl.process.runtime.AbstProcessExpression;
import com.evvalio.bpms.util.UtilString;

/**
 * The process definition formulas @name(contextType,contextId): the definition of the process
 * instance the arguments name, or the definition of the context.
 */
public abstract class AbstProcessDefExpression extends AbstProcessExpression {

	/**
	 * Durations of a definition are kept in minutes; the formulas give milliseconds
	 */
	protected static final long DURATION_UNIT_MS = 60L * 1000L;

	public AbstProcessDefExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	protected abstract String getValue(ProcessDefinition processDef);

	@Override
	protected String getValue(ProcessInstance processInst) {
		ProcessDefinition def = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		// A definition missing from ProcessDefCache gives an empty string.
		return def == null ? "" : getValue(def);
	}

	@Override
	public String execute(String expression) {
		// Only contextId, the second argument, is checked: an empty id with a context definition
		// short-circuits, so contextType alone never changes the result. Without a context
		// definition the instance route is taken instead.
		if (UtilString.isEmpty(getParameter(expression, 2).trim()) && getAtContext().getProcessDefinition() != null) {
			String v = getValue(getAtContext().getProcessDefinition());
			return v == null ? "" : v;
		}
		return super.execute(expression);
	}
}
