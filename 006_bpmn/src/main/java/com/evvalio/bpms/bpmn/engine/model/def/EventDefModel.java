/*
 * Base of the event definitions. It adds to the id and name one fastjson JSONObject of settings,
 * which can be set as an object or parsed from text.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * An event definition (the trigger or result of an event).
 */
public abstract class EventDefModel extends BaseElement {
	/** settings of the definition kept by the designer (time, message or signal settings) */
	private JSONObject extension = new JSONObject();

	public JSONObject getExtension() {
		return extension;
	}

	public void setExtension(JSONObject extension) {
		this.extension = extension;
	}

	/** sets the settings from their JSON text; empty text gives empty settings */
	public void setExtension(String extension) {
		// Whitespace-only text counts as empty; any other text must parse as a JSON object.
		this.extension = extension == null || extension.trim().length() == 0 ? new JSONObject() : JSON.parseObject(extension);
	}
}
