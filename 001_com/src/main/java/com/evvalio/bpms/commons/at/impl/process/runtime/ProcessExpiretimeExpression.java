/*
 * Reports how many milliseconds a finished process instance ran past the time limit on its
 * definition, which is fetched from ProcessDefCache by the instance's definition id.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @processExpireTime(contextType,contextId)：流程实例执行超时时间(毫秒)：结束的流程实例的总耗时超出流程定义合理完成时限的部分；
 * 未结束或流程定义未设置时限时为空，未超时为0
 */
public class ProcessExpiretimeExpression extends AbstProcessExpression {

	/**
	 * Durations of a definition are kept in minutes
	 */
	private static final long DURATION_UNIT_MS = 60L * 1000L;

	public ProcessExpiretimeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		// A run can only be measured once it has both a start and an end, so a running instance
		// gives empty text.
		if (processInst.getEndTime() == null || processInst.getStartTime() == null) {
			return "";
		}
		ProcessDefinition def = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		// A missing definition or a limit of zero or less means no limit applies.
		if (def == null || def.getTimeDuration() <= 0) {
			return "";
		}
		long cost = processInst.getEndTime().getTime() - processInst.getStartTime().getTime();
		// Example: a 30-minute limit is 1,800,000 ms, so a run of 2,000,000 ms gives 200,000, and
		// a run inside the limit is clamped to 0.
		return String.valueOf(Math.max(0L, cost - def.getTimeDuration() * DURATION_UNIT_MS));
	}
}
