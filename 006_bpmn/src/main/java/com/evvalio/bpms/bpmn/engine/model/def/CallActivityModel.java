/*
 * Holds a call activity's settings in one fastjson JSONObject, which can be set as an object or
 * parsed from text.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A call activity that starts a sub process; its settings are kept in the extension JSON.
 */
public class CallActivityModel extends AutoTaskModel {
	private JSONObject extension = new JSONObject();

	public CallActivityModel() {
	}

	/** a new element with this id in the given process definition */
	public CallActivityModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

	public JSONObject getExtension() {
		return extension;
	}

	public void setExtension(JSONObject extension) {
		// This setter stores whatever it is given, including null.
		this.extension = extension;
	}

	public void setExtension(String extension) {
		// Null, empty or whitespace-only text gives a new empty object; any other text must parse
		// as a JSON object.
		this.extension = extension == null || extension.trim().length() == 0 ? new JSONObject() : JSON.parseObject(extension);
	}
}
