/*
 * Walks up the chain of parent task ids, loading each parent through the task API, and returns the
 * first one whose activity type is userTask.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import java.util.HashSet;
import java.util.Set;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

/**
 * @taskPreHumanTaskId(taskInstId)：沿父任务向前找到的第一个人工任务(userTask)的实例Id，没有时为空
 */
public class TaskPreHumanTaskIdExpression extends AbstTaskExpression {

	public TaskPreHumanTaskIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(TaskInstance taskInst) {
		// Visited ids stop the walk, so a chain that loops back on itself ends with empty text
		// instead of running forever.
		Set<String> seen = new HashSet<String>();
		String parentId = taskInst.getParentTaskInstId();
		while (!UtilString.isEmpty(parentId) && seen.add(parentId)) {
			TaskInstance parent = SDK.getTaskAPI().getInstanceById(parentId);
			if (parent == null) {
				// A parent id that loads no task ends the search.
				return "";
			}
			if ("userTask".equals(parent.getActivityType())) {
				return parent.getId();
			}
			parentId = parent.getParentTaskInstId();
		}
		return "";
	}
}
