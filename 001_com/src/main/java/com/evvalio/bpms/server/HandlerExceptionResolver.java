/*
 * Turns an error or a message into the text of a response. resolveThrowable unwraps a reflective
 * invocation error and prints the trace when shouldLog says so. It then picks a result level and
 * an API code from the exception type and hands them to resolveMessage. resolveMessage fills the
 * placeholders, finds a title and renders HTML, a SOAP fault or JSON, by the type given to
 * getInstance. Each instance holds only that type and the print flag.
 */
package com.evvalio.bpms.server;

import java.sql.SQLException;

import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.Html;
import com.evvalio.exception.APIErrorCode;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.AWSQuotaException;
import com.evvalio.exception.AWSAccessControlException;
import com.evvalio.exception.BPMNError;
import com.evvalio.exception.ExceptionUtil;

/**
 * Writes an error (or another message) as the answer of a request, in the form its response type
 * asks for: "W" an HTML page, "S" a SOAP fault, any other type ("JD", "UF", "DF" ...) the JSON of
 * a {@link ResponseObject}.
 */
public class HandlerExceptionResolver {

	public static final String TYPE_HTML = "W";
	public static final String TYPE_SOAP = "S";
	public static final String TYPE_JSON = "JD";

	private final String responseType;
	private boolean printStackTrace = true;

	private HandlerExceptionResolver(String responseType) {
		// A null type falls back to JSON. Upper-casing lets "w" or "s" still match TYPE_HTML and
		// TYPE_SOAP.
		this.responseType = responseType == null ? TYPE_JSON : responseType.toUpperCase();
	}

	/**
	 * A resolver for the response type of a request
	 */
	public static HandlerExceptionResolver getInstance(String responseType) {
		return new HandlerExceptionResolver(responseType);
	}

	/**
	 * Whether resolveThrowable prints the stack trace of the error to stderr (true by default)
	 */
	public HandlerExceptionResolver printStackTrace(boolean printStackTrace) {
		// Returns this so it chains, e.g.
		// getInstance("W").printStackTrace(false).resolveThrowable(e).
		this.printStackTrace = printStackTrace;
		return this;
	}

	/**
	 * true if the error is worth logging: false for the errors a user causes in normal work (an
	 * object not found, no permission, a wrong argument, the quota reached, a business error of a
	 * process) and for a lost database connection; true for null causes false
	 */
	public static boolean shouldLog(Throwable t) {
		if (t == null) {
			return false;
		}
		if (t instanceof AWSObjectNotFindException || t instanceof AWSForbiddenException || t instanceof AWSIllegalArgumentException
				|| t instanceof AWSQuotaException || t instanceof AWSAccessControlException || t instanceof BPMNError) {
			return false;
		}
		// SQL states of class "08" are connection exceptions in the SQL standard, e.g. "08S01",
		// and are not logged. Any other state, or a null one, is logged.
		if (t instanceof SQLException) {
			String state = ((SQLException) t).getSQLState();
			if (state != null && state.startsWith("08")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The answer for an error: its message and its API error code
	 */
	public String resolveThrowable(Throwable t) {
		Throwable e = t;
		// A method called by reflection wraps what it threw. Unwrapping here makes the code, level
		// and message come from the real cause. A wrapper with no target is kept as it is.
		if (e instanceof java.lang.reflect.InvocationTargetException && ((java.lang.reflect.InvocationTargetException) e).getTargetException() != null) {
			e = ((java.lang.reflect.InvocationTargetException) e).getTargetException();
		}
		if (printStackTrace && shouldLog(e)) {
			e.printStackTrace(System.err);
		}
		String code;
		String result = "error";
		// An API code is used only when present. Only BPMNError answers as "warning". Any
		// exception outside these types gets ERR_500.
		if (e instanceof AWSAPIException && ((AWSAPIException) e).getAPIErrorCode() != null) {
			code = ((AWSAPIException) e).getAPIErrorCode();
		} else if (e instanceof AWSException) {
			code = ((AWSException) e).getAPIErrorCode();
		} else if (e instanceof BPMNError) {
			code = ((BPMNError) e).getAPIErrorCode();
			result = "warning";
		} else {
			code = APIErrorCode.ERR_500;
		}
		return resolveMessage(result, e, ExceptionUtil.getMessage(e), code);
	}

	/**
	 * The answer for a message
	 *
	 * @param result "error", "warning" or "ok"/"info"
	 * @param cause the error behind the message, or null
	 * @param msg the message shown to the user
	 * @param errorCode the API error code ({@link APIErrorCode}), or null
	 * @param args values put in the places {0}, {1} ... of the message
	 */
	public String resolveMessage(String result, Throwable cause, String msg, String errorCode, String... args) {
		String message = msg == null ? "" : msg;
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// Each {i} becomes args[i], and a null arg becomes empty text. E.g. "User {0} not
				// found" with "u1" gives "User u1 not found". Placeholders with no matching arg
				// stay as they are.
				message = message.replace("{" + i + "}", args[i] == null ? "" : args[i]);
			}
		}
		String title = null;
		if (errorCode != null) {
			title = APIErrorCode.getTitle(errorCode);
		}
		// With no code, or a code without a known title, the title follows the result. Any result
		// other than "error" or "warning", e.g. "ok", gives "Info".
		if (title == null) {
			title = "error".equals(result) ? "Error" : ("warning".equals(result) ? "Warning" : "Info");
		}
		if (TYPE_HTML.equals(responseType)) {
			// The page shows the code in brackets on a line after the message.
			String detail = errorCode == null ? message : message + "\n[" + errorCode + "]";
			if ("error".equals(result)) {
				return AlertWindow.getErrorMessagePage(title, detail);
			} else if ("warning".equals(result)) {
				return AlertWindow.getWarningMessagePage(title, detail);
			}
			return AlertWindow.getInfoMessagePage(title, detail);
		}
		if (TYPE_SOAP.equals(responseType)) {
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>");
			// "error" marks the fault as the server's, and any other result as the client's.
			// Message and code pass through Html.escape before entering the XML.
			sb.append("<faultcode>soap:").append("error".equals(result) ? "Server" : "Client").append("</faultcode>");
			sb.append("<faultstring>").append(Html.escape(message)).append("</faultstring>");
			if (errorCode != null) {
				sb.append("<detail><errorCode>").append(Html.escape(errorCode)).append("</errorCode></detail>");
			}
			sb.append("</soap:Fault></soap:Body></soap:Envelope>");
			return sb.toString();
		}
		ResponseObject ro;
		if ("error".equals(result)) {
			ro = ResponseObject.newErrResponse(message);
		} else if ("warning".equals(result)) {
			ro = ResponseObject.newWarnResponse(message);
		} else {
			ro = ResponseObject.newOkResponse(message);
		}
		// Every other type gets JSON, and the code is added only when given.
		if (errorCode != null) {
			ro.errorCode(errorCode);
		}
		return ro.toString();
	}
}
