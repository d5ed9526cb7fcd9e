/*
 * Wraps script text that fastjson writes into the JSON unquoted, via toJSONString. The text is
 * fixed at construction, and null becomes an empty string.
 */
package com.evvalio.bpms.dw.design.util;

import com.alibaba.fastjson.JSONAware;

/**
 * A JavaScript function put into chart and toolbar options: fastjson writes its text raw, so the
 * browser receives a function rather than a string.
 */
public class FuncCustom implements JSONAware {

	private final String function;

	public FuncCustom(String function) {
		this.function = function == null ? "" : function;
	}

	@Override
	public String toJSONString() {
		return function;
	}

	@Override
	public String toString() {
		return function;
	}
}
