/*
 * Labels a user task by its state code, while tasks of any other activity type give empty text.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @taskHumanType(taskInstId)：人工任务的类型：办理(待办任务)、传阅(传阅任务)、挂起(挂起的任务)；非人工任务为空
 */
public class TaskHumanTypeExpression extends AbstTaskExpression {

	public TaskHumanTypeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(TaskInstance taskInst) {
		if (!"userTask".equals(taskInst.getActivityType())) {
			return "";
		}
		switch (taskInst.getState()) {
		case 1:
			return "办理";
		case 2:
			return "传阅";
		case 11:
			return "挂起";
		default:
			// States other than 1, 2 and 11 fall back to the raw code, so state 3 yields "3".
			return String.valueOf(taskInst.getState());
		}
	}
}
