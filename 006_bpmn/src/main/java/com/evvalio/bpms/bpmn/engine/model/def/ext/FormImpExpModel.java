/*
 * Holds one import or export setting of a user task as four string properties: id, exchangeType,
 * actionType and sourceId. Each starts empty rather than null, so callers can compare them with
 * equals before anything is set, unless a setter stores null.
 */
package com.evvalio.bpms.bpmn.engine.model.def.ext;

/**
 * Form data import or export of a user task: the exchange type, the action and its source.
 */
public class FormImpExpModel implements java.io.Serializable {
	private String id = "";
	private String exchangeType = "";
	private String actionType = "";
	private String sourceId = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getExchangeType() {
		return exchangeType;
	}

	public void setExchangeType(String exchangeType) {
		this.exchangeType = exchangeType;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

}
