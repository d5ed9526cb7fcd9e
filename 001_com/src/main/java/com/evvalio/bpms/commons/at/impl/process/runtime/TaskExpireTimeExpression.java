/*
 * Gives how many milliseconds a finished task ended after the due time that getDueTime returns for
 * it.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import java.sql.Timestamp;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @taskExpireTime(taskInstId)：任务实例执行超时时间(毫秒)：结束的任务超出执行期限的部分，未超时为0；
 * 未结束或未设置期限(节点KPI)时为空
 */
public class TaskExpireTimeExpression extends AbstTaskExpression {

	public TaskExpireTimeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(TaskInstance taskInst) {
		if (taskInst.getEndTime() == null) {
			return "";
		}
		Timestamp due = getDueTime(taskInst.getId());
		if (due == null) {
			return "";
		}
		// Example: ending 5,000 ms after the due time gives "5000", while ending before it is
		// clamped to "0".
		return String.valueOf(Math.max(0L, taskInst.getEndTime().getTime() - due.getTime()));
	}
}
