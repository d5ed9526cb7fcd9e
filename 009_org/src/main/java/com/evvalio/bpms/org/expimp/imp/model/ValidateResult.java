/*
 * Carries the outcome of one validation check as a level (-1 error, 0 warning, 1 ok) and an
 * optional message. Instances come only from the three factory methods because the constructor is
 * private, though setResult can still change the level afterwards. getLevel turns a level into a
 * Chinese display label.
 */
package com.evvalio.bpms.org.expimp.imp.model;

import java.io.Serializable;

public class ValidateResult implements Serializable{

	public static final int VALIDATE_ERROR = -1;
	public static final int VALIDATE_WARN = 0;
	public static final int VALIDATE_OK = 1;
	
	private String msg;
	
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
	
	   /**
     * 创建成功的校验结果
     * @return
	 */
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
	 * Any value other than -1 or 0 is labelled the same as VALIDATE_OK. For example, 5 gives the
	 * same label as 1.
	 */
	public static String getLevel(int result){
		String str = "";
		switch (result) {
		case VALIDATE_ERROR:
			str = "错误";
			break;
		case VALIDATE_WARN:
			str = "警告";
			break;
		case VALIDATE_OK:
			str = "正常";
			break;
		default:
			str = "正常";
		}
		return str;
	}
}
