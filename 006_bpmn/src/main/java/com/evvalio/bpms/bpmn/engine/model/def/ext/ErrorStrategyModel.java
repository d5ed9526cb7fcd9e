/*
 * Carries the failure-handling settings of an automatic task as plain properties: a strategy code,
 * a retry count, a retry period and the id of the activity to roll back to. Only rollbackId starts
 * as an empty string.
 */
package com.evvalio.bpms.bpmn.engine.model.def.ext;

/**
 * What the engine does when an automatic task fails: retry a number of times with a period, roll back to an activity, or stop.
 */
public class ErrorStrategyModel implements java.io.Serializable {
	private int strategyType;
	private int retrytimes;
	/**
	 * Boxed, so it stays null until set, and callers that unbox it must check for null first.
	 */
	private Long retryPeriod;
	private String rollbackId = "";

	public int getStrategyType() {
		return strategyType;
	}

	public void setStrategyType(int strategyType) {
		this.strategyType = strategyType;
	}

	public int getRetrytimes() {
		return retrytimes;
	}

	public void setRetrytimes(int retrytimes) {
		this.retrytimes = retrytimes;
	}

	public Long getRetryPeriod() {
		return retryPeriod;
	}

	public void setRetryPeriod(Long retryPeriod) {
		this.retryPeriod = retryPeriod;
	}

	public String getRollbackId() {
		return rollbackId;
	}

	public void setRollbackId(String rollbackId) {
		this.rollbackId = rollbackId;
	}

}
