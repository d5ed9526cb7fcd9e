/*
 * Builds a readable description of a throwable by following its cause chain. It unwraps an
 * InvocationTargetException to its target and reports a NullPointerException with its top stack
 * frame. For other types it joins this throwable's message with the cause's description on a
 * Caused by line. It skips a level when the message only repeats the cause's toString.
 */
package com.evvalio.exception;

import com.evvalio.bpms.util.UtilString;

import java.lang.reflect.InvocationTargetException;

/**
 * 异常工具类
 */
public class ExceptionUtil {

	/**
	 * 返回异常的原因描述
	 */
	public static String getMessage(Throwable t) {
		return getMsg(t);
	}

	private static String getMsg(Throwable t) {
		if(t instanceof InvocationTargetException) {
			return getMsg(((InvocationTargetException)t).getTargetException());
		}else if(t instanceof NullPointerException){
			StackTraceElement[] sts = t.getStackTrace();
			if (sts != null && sts.length > 0) {
				return t + "\nCaused by: " + sts[0];
			}
			return t.toString();
		}else if(t instanceof ClassNotFoundException){
			return t.toString();
		}else if(t instanceof NoSuchMethodException){
			return t.toString();
		}
		String s = t.getMessage();
		// For example, new RuntimeException(ioe) has ioe.toString() as its message, so only ioe's
		// own description is returned.
		if(t.getCause()!=null&&t.getCause().toString().equals(s)) {
			return getMsg(t.getCause());
		}else if(t.getCause()==null) {
			if(UtilString.isEmpty(s)) {
				return t.toString();
			}else {
				return s;
			}
		}else {
			String cause = getMsg(t.getCause());
			if(UtilString.isNotEmpty(s)&&UtilString.isNotEmpty(cause)) {
				return s+"\nCaused by: " +getMsg(t.getCause());
			}
			if(UtilString.isEmpty(s)&&UtilString.isNotEmpty(cause)) {
				return cause;
			}
		}
		return s;
	}
}
