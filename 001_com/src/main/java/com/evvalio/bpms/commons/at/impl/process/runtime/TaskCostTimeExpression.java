/*
 * Gives a finished task's duration in milliseconds, preferring the value stored in the task's row
 * and falling back to end time minus begin time.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;

/**
 * @taskCostTime(taskInstId)：任务实例执行耗时(毫秒)：任务结束时统计的耗时，没有统计值时为结束时间减开始时间；未结束时为空
 */
public class TaskCostTimeExpression extends AbstTaskExpression {

	public TaskCostTimeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(TaskInstance taskInst) {
		if (taskInst.getEndTime() == null) {
			return "";
		}
		RowMap row = getTaskRow(taskInst.getId());
		Object cost = row == null ? null : row.get("COSTTTIME");
		// Only a positive number is used; a missing row, null, zero or non-numeric value falls
		// through.
		if (cost instanceof Number && ((Number) cost).longValue() > 0) {
			return String.valueOf(((Number) cost).longValue());
		}
		// Example: begin at 10:00:00 and end at 10:00:05 gives "5000"; with no begin time the
		// result is empty.
		return taskInst.getBeginTime() == null ? "" : String.valueOf(taskInst.getEndTime().getTime() - taskInst.getBeginTime().getTime());
	}
}
