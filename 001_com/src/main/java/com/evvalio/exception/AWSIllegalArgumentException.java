/*
 * Signals a bad argument with API error code 400 and can record the argument's name and a type
 * tag. The constructors that take an argument name build the message through formatMsg before
 * super runs, then store the name and the tag. The message-only constructors leave both null. The
 * tags NULL, EMPT and FORMAT each select a fixed phrase; any other tag is copied into the message
 * as written.
 */
package com.evvalio.exception;

import com.evvalio.i18n.I18nRes;

public class AWSIllegalArgumentException extends AWSException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 空
	 */
	public static final String NULL = "NULL";
	
	/**
	 * 空白或空串
	 */
	public static final String EMPT = "EMPT";
	
	/**
	 * 格式非法
	 */
	public static final String FORMAT = "FORMAT";
	
	private String argumentName;
	
	private String illegalType;
	
	@Override
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_400;
	}
	
	/**
	 * @return argumentName
	 */
	public String getArgumentName() {
		return argumentName;
	}

	/**
	 * @return illegalType, 转为大写
	 */
	public String getIllegalType() {
		// Upper-casing means a tag passed as "null" reads back as NULL, which matches the
		// case-insensitive tests in formatMsg.
		return illegalType == null ? null : illegalType.toUpperCase();
	}

	public AWSIllegalArgumentException(String message) {
		super(message);
	}

	public AWSIllegalArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public AWSIllegalArgumentException(String argumentName, String illegalType) {
		super(formatMsg(argumentName, illegalType, ""));
		this.argumentName = argumentName;
		this.illegalType = illegalType;
	}
	
	public AWSIllegalArgumentException(String argumentName,String illegalType,String message) {
		super(formatMsg(argumentName, illegalType, message));
		this.argumentName = argumentName;
		this.illegalType = illegalType;
	}
	
	public AWSIllegalArgumentException(String argumentName,String illegalType,Throwable cause) {
		super(formatMsg(argumentName, illegalType, ""),cause);
		this.argumentName = argumentName;
		this.illegalType = illegalType;
	}

	public AWSIllegalArgumentException(String argumentName,String illegalType,String message,Throwable cause) {
		super(formatMsg(argumentName, illegalType, message),cause);
		this.argumentName = argumentName;
		this.illegalType = illegalType;
	}
	
	/**
	 * illegalType must not be null, because the first test calls a method on it. For the three
	 * known tags the result is the localized word for parameter, the name in square brackets, the
	 * tag's fixed phrase and then message. For example, name userId with tag EMPT gives that word,
	 * then [userId], then the required-phrase text.
	 */
	private static String formatMsg(String argumentName, String illegalType, String message) {
		if (illegalType.equalsIgnoreCase(AWSIllegalArgumentException.NULL)) {
			return new StringBuilder(String.valueOf(I18nRes.findValue("_bpm.platform","参数"))).append("[")
					.append(argumentName).append("]")
					.append(I18nRes.findValue("_bpm.platform","不允许为空")).append(message).toString();
		} else if (illegalType.equalsIgnoreCase(AWSIllegalArgumentException.EMPT)) {
			return new StringBuilder(String.valueOf(I18nRes.findValue("_bpm.platform","参数"))).append("[")
					.append(argumentName).append("]")
					.append(I18nRes.findValue("_bpm.platform","是必须的")).append(message).toString();
		} else if (illegalType.equalsIgnoreCase(AWSIllegalArgumentException.FORMAT)) {
			return new StringBuilder(String.valueOf(I18nRes.findValue("_bpm.platform","参数"))).append("[")
					.append(argumentName)
					.append("]")
					.append(I18nRes.findValue("_bpm.platform","值非法")).append(message)
					.toString();
		} else {
			// Handles an unknown tag, which serves as the description. For example, name id, tag
			// "too long" and message "max 10" give the parameter word, [id], too long, 。 and then
			// max 10. An empty or null name drops the bracket part.
			StringBuilder sb = new StringBuilder();
			if (argumentName != null && argumentName.length() > 0) {
				sb.append(new StringBuilder(String.valueOf(I18nRes.findValue("_bpm.platform","参数"))).append("[").append(argumentName)
						.append("]").toString());
			}
			if (illegalType != null) {
				sb.append(illegalType);
			}
			if (sb.length() > 0) {
				sb.append("。");
			}
			if (message != null) {
				sb.append(message);
			}
			return sb.toString();
		}
	}
}
