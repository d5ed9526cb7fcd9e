/*
 * Base for formulas on the node definition behind a task. The inherited lookup picks the task
 * instance, and getValue(TaskInstance) finds its process definition in ProcessDefCache and the
 * node by the task's activity definition id. Subclasses then read one attribute of that
 * ActivityModel.
 */
package com.evvalio.bpms.commons.at.impl.process.def;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.at.impl.process.runtime.AbstTaskExpression;

/**
 * The node definition formulas @name(taskInstId): the node of the process definition the task
 * (of the id, or of the context) runs.
 */
public abstract class AbstActivityDefExpression extends AbstTaskExpression {

	/**
	 * Durations of a node are kept in minutes; the formulas give milliseconds
	 */
	protected static final long DURATION_UNIT_MS = 60L * 1000L;

	public AbstActivityDefExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	protected abstract String getValue(ActivityModel activity);

	@Override
	protected String getValue(TaskInstance taskInst) {
		ProcessDefinition def = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
		// A definition missing from the cache, or one without a task map, gives an empty string
		// instead of a null dereference.
		if (def == null || def.getTasks() == null) {
			return "";
		}
		ActivityModel activity = def.getTasks().get(taskInst.getActivityDefId());
		// An activity id absent from the definition's task map also gives an empty string.
		return activity == null ? "" : getValue(activity);
	}
}
