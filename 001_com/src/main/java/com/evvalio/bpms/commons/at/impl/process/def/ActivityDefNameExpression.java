/*
 * Gives the name of the node definition behind the chosen task, or empty when the task or node is
 * not found.
 */
package com.evvalio.bpms.commons.at.impl.process.def;

import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 任务所在节点定义的名称。参数taskInstId指定任务实例，默认为上下文的任务
 */
public class ActivityDefNameExpression extends AbstActivityDefExpression {

	public ActivityDefNameExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ActivityModel activity) {
		return activity.getName();
	}
}
