/*
 * Plain serializable bean for the result, msg, errorCode and data of an API reply; isOk is its
 * only logic. Subclasses add their own answer on top of these four fields.
 */
package com.evvalio.bpms.api.common;

import java.io.Serializable;

/**
 * The answer of an API call as a client reads it: the JSON {"result":"ok"|"error"|"warning",
 * "msg":..., "errorCode":..., "data":...} that a command gives back. An API whose method returns
 * nothing answers with this class; an API with its own answer class extends it.
 */
public class ApiResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String result;
	private String msg;
	private String errorCode;
	/**
	 * data is untyped, so a reader must know the API to cast it.
	 */
	private Object data;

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

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * true if the call succeeded
	 */
	public boolean isOk() {
		// An exact, case-sensitive compare: "warning", "OK" and a null result all count as not ok.
		return "ok".equals(result);
	}
}
