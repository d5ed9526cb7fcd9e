/*
 * Mutable envelope of an app store answer, whose data map keeps insertion order.
 */
package com.evvalio.bpms.commons.appstore.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The envelope of the app store's answers: result (ok, warning, error), msg and data.
 */
public class APIData {

	private String result;
	private String msg;
	private Map<String, Object> data = new LinkedHashMap<String, Object>();

	public APIData() {
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		// A null argument is replaced by a new empty map, so getData never returns null.
		this.data = data == null ? new LinkedHashMap<String, Object>() : data;
	}
}
