/*
 * An AWSException subclass built from a BPMN error code. The message is the code itself; when
 * BPMNErrorConstant.BPMNErrorList has an entry for the code, a colon and the JSON that
 * BPMNErrorUtil.getErrorJSON returns for that entry are added. The constructors that take a cause
 * copy its stack trace onto this exception.
 */
package com.evvalio.exception;

import com.evvalio.bpms.bpmn.modeler.constant.BPMNErrorConstant;
import com.evvalio.bpms.bpmn.modeler.util.BPMNErrorUtil;

/**
 * BPMN错误代码异常
 *
 */
public class BPMNDefException extends AWSException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 创建一个带有详细描述的异常实例
	 * 
	 * @param errorCode
	 *            错误代码
	 */
	public BPMNDefException(String errorCode) {
		super(new StringBuilder(String.valueOf(errorCode))
				.append(BPMNErrorConstant.BPMNErrorList.get(errorCode) != null
						? new StringBuilder(":").append(BPMNErrorUtil.getErrorJSON(
								BPMNErrorConstant.BPMNErrorList.get(errorCode))).toString()
						: "")
				.toString());
	}

	/**
	 * 构造器
	 * 
	 * @param cause
	 */
	public BPMNDefException(Throwable cause) {
		// cause must not be null; only its message and stack trace are used here.
		super(cause.getMessage());
		setStackTrace(cause.getStackTrace());
	}

	/**
	 * 构造器
	 * 
	 * @param message
	 * @param cause
	 */
	public BPMNDefException(String message, Throwable cause) {
		super(message, cause);
		setStackTrace(cause.getStackTrace());
	}
}
