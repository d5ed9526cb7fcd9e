/*
 * Holds script text that fastjson, through JSONAware, writes unquoted; unlike FuncCustom, the text
 * can be replaced later.
 */
package com.evvalio.bpms.dw.design.util;

import com.alibaba.fastjson.JSONAware;

/**
 * A piece of JavaScript (a function or an expression) that is written raw, without quotes, when the
 * object holding it is serialized to JSON or to a JavaScript object literal.
 */
public class FuncCustomObj implements JSONAware {

	private String str;

	public FuncCustomObj(String str) {
		this.str = str == null ? "" : str;
	}

	public String getStr() {
		return str;
	}

	public void setStr(String str) {
		// Like the constructor, the setter turns null into an empty string, so toJSONString never
		// returns null.
		this.str = str == null ? "" : str;
	}

	@Override
	public String toJSONString() {
		return str;
	}

	@Override
	public String toString() {
		return str;
	}
}
