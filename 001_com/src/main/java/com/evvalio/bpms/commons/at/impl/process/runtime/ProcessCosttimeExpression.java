/*
 * Gives the run time of a process instance in milliseconds as end time minus start time; a start
 * at 10:00:00 and an end at 10:05:00 give 300000. A missing end or start time gives an empty
 * string.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * 流程实例的执行总耗时(毫秒)，结束时的结束时间减启动时间；未结束时为空。参数contextType、contextId选择流程实例
 */
public class ProcessCosttimeExpression extends AbstProcessExpression {

	public ProcessCosttimeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		return processInst.getEndTime() == null || processInst.getStartTime() == null ? "" : String.valueOf(processInst.getEndTime().getTime() - processInst.getStartTime().getTime());
	}
}
