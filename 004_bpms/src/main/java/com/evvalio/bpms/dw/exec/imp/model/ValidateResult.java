package com.evvalio.bpms.dw.exec.imp.model;

import java.io.Serializable;

/**
 * A validation outcome: one of three level codes plus an optional message. The constructor is
 * private, so instances come only from the three factory methods, though setResult can later
 * change the level.
 */
public class ValidateResult implements Serializable {
	public static final int VALIDATE_ERROR = -1;
	public static final int VALIDATE_WARN = 0;
	public static final int VALIDATE_OK = 1;

	private String msg;
	/**
	 * The initializer is always overwritten by the constructor, so the level comes from the
	 * factory used.
	 */
	private int result = VALIDATE_OK;

	private ValidateResult(int result){
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public static ValidateResult newOkResult(){
		return new ValidateResult(VALIDATE_OK);
	}

	public static ValidateResult newWarnResult(){
		return new ValidateResult(VALIDATE_WARN);
	}

	public static ValidateResult newErrorResult(){
		return new ValidateResult(VALIDATE_ERROR);
	}

	/**
	 * Maps -1, 0 and 1 to the error, warning and normal labels. Any other code, such as 5, falls
	 * through to the normal label.
	 */
	public static String getLevel(int result){
		switch (result){
			case VALIDATE_ERROR: {
				return "错误";
			}
			case VALIDATE_OK: {
				return "正常";
			}
			case VALIDATE_WARN: {
				return "警告";
			}
		}
		return "正常";
	}
}
