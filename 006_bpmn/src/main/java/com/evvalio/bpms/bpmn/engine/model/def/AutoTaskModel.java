/*
 * Adds one field to ActivityModel, the error strategy. It stays null until set, so callers must
 * allow for a task without a strategy.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.bpmn.engine.model.def.ext.ErrorStrategyModel;

/**
 * A task the engine runs by itself (service, script, business rule), with the strategy applied when it fails.
 */
public abstract class AutoTaskModel extends ActivityModel {
	private ErrorStrategyModel errorStrategyModel;

	public ErrorStrategyModel getErrorStrategyModel() {
		return errorStrategyModel;
	}

	public void setErrorStrategyModel(ErrorStrategyModel errorStrategyModel) {
		this.errorStrategyModel = errorStrategyModel;
	}

}
