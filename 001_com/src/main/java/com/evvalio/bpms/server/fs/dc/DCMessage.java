/*
 * Collects the outcome of one file transfer and renders it as JSON; attrs keep insertion order,
 * and toJson writes type, message and then data, in that order.
 */
package com.evvalio.bpms.server.fs.dc;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer of the file store to an upload or download: a type ("ok", "warning", "error"), a
 * message and named values (url, fileName, width ...).
 */
public class DCMessage {

	private String type;

	private String message;

	/**
	 * A LinkedHashMap, so the data object lists the attrs in the order addAttr was called.
	 */
	private Map<String, Object> attrs = new LinkedHashMap<String, Object>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, Object> getAttrs() {
		return attrs;
	}

	public DCMessage addAttr(String name, Object value) {
		attrs.put(name, value);
		return this;
	}

	/**
	 * {"type":..,"message":..,"data":{attrs}}; attrs that clash with type or message stay in data.
	 */
	public String toJson() {
		// The true flag makes fastjson keep keys in insertion order, so type and message always
		// come before data.
		JSONObject jo = new JSONObject(true);
		jo.put("type", type);
		jo.put("message", message);
		jo.put("data", new JSONObject(attrs));
		return jo.toJSONString();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
