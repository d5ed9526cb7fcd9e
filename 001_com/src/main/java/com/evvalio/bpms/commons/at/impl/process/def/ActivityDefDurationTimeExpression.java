/*
 * Gives the time limit of the task's node in milliseconds: a UserTaskModel duration in minutes
 * times DURATION_UNIT_MS, so 30 becomes 1800000. Any other node type gives 0.
 */
package com.evvalio.bpms.commons.at.impl.process.def;

import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 任务所在节点定义的合理完成时限(毫秒)，人工节点之外为0。参数taskInstId指定任务实例，默认为上下文的任务
 */
public class ActivityDefDurationTimeExpression extends AbstActivityDefExpression {

	public ActivityDefDurationTimeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ActivityModel activity) {
		return activity instanceof UserTaskModel ? String.valueOf(((UserTaskModel) activity).getTimeDuration() * DURATION_UNIT_MS) : "0";
	}
}
