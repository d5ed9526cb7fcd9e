/*
 * Wraps a message event definition's extension JSON and fills defaults for the name and both
 * mappings. It reads the name, the send flag, the correlation and other string settings. It also
 * reads the input and output mappings, either parsed into SimpleMapper lists or as JSON arrays.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.SimpleMapper;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ServiceTaskHandler;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class MessageEventUtil {
	JSONObject jsonObject = null;

	public MessageEventUtil(MessageEventDefModel messageEventDefModel) {
		this.jsonObject = messageEventDefModel.getExtension();
		if (this.jsonObject == null) {
			this.jsonObject = new JSONObject();
		}
		// Defaults go into the held object itself, so getExtend shows them too; the mappings
		// default to the text "[]".
		if (!this.jsonObject.containsKey("name")) {
			this.jsonObject.put("name", "");
		}
		if (!this.jsonObject.containsKey("inMapping")) {
			this.jsonObject.put("inMapping", "[]");
		}
		if (!this.jsonObject.containsKey("outMapping")) {
			this.jsonObject.put("outMapping", "[]");
		}
	}

	public String getName() {
		return UtilJson.optString(this.jsonObject, "name");
	}

	public String getMeAt() {
		return UtilJson.optString(this.jsonObject, "meAt");
	}

	/**
	 * 是否需要发送（send_ws）
	 */
	public boolean sendService() {
		// False when the key is absent.
		return this.jsonObject.getBooleanValue("send_ws");
	}

	public String getCC() {
		return UtilJson.optString(this.jsonObject, "cc");
	}

	/**
	 * 捕获事件
	 */
	public String getCatchEvt() {
		return UtilJson.optString(this.jsonObject, "catchEvt");
	}

	/**
	 * 入参
	 */
	public List<SimpleMapper> getInMapping() {
		return ServiceTaskHandler.parseMapper(UtilJson.optString(this.jsonObject, "inMapping"));
	}

	/**
	 * 出参
	 */
	public List<SimpleMapper> getOutMapping() {
		return ServiceTaskHandler.parseMapper(UtilJson.optString(this.jsonObject, "outMapping"));
	}

	/**
	 * If the cast to an array fails, a string value that starts and ends with a double quote is
	 * unwrapped and parsed as an array. Otherwise, or when nothing was found, a new empty array is
	 * returned.
	 */
	public JSONArray getInMappingArray() {
		JSONArray ja = null;
		try {
			ja = this.jsonObject.getJSONArray("inMapping");
		} catch (ClassCastException e) {
			String str = this.jsonObject.getString("inMapping");
			if (str.startsWith("\"") && str.endsWith("\"")) {
				str = str.substring(1, str.length() - 1);
				ja = JSONArray.parseArray(str);
			}
		}
		return (ja == null) ? new JSONArray() : ja;
	}

	public JSONArray getOutMappingArray() {
		JSONArray ja = this.jsonObject.getJSONArray("outMapping");
		return ja == null ? new JSONArray() : ja;
	}

	public String getCorelation() {
		return UtilJson.optString(this.jsonObject, "corelation");
	}

	/**
	 * 获取扩展属性
	 */
	public JSONObject getExtend() {
		// Returns the live object, not a copy.
		return this.jsonObject;
	}
}
