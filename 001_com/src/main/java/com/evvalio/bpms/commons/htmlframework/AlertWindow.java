/*
 * Builds a complete HTML page as a String for each kind of message. Each public method passes a
 * fixed type to getMessagePage, which escapes the title and message and writes the type into a CSS
 * class that picks the heading colour. The class keeps no state, and every call builds a new page.
 */
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.bpms.util.Html;

/**
 * Small whole pages that tell the user why the page asked for cannot be shown: an object not
 * found, no permission, content not available yet, a warning, an error, information or no content
 */
public class AlertWindow {

	/**
	 * Each value becomes the suffix of the class aws-alert-<type>, so it must match a selector in
	 * the style block below, or the heading falls back to the default colour.
	 */
	private static final String TYPE_NOT_FOUND = "notfound";
	private static final String TYPE_AUTHORITY = "authority";
	private static final String TYPE_WAIT = "wait";
	private static final String TYPE_WARNING = "warning";
	private static final String TYPE_ERROR = "error";
	private static final String TYPE_INFO = "info";
	private static final String TYPE_NO_CONTENT = "nocontent";

	public static String getNotFoundMessagePage(String title, String message) {
		return getMessagePage(TYPE_NOT_FOUND, title, message);
	}

	public static String getAuthorityMessagePage(String title, String message) {
		return getMessagePage(TYPE_AUTHORITY, title, message);
	}

	public static String getWaitMessagePage(String title, String message) {
		return getMessagePage(TYPE_WAIT, title, message);
	}

	public static String getWarningMessagePage(String title, String message) {
		return getMessagePage(TYPE_WARNING, title, message);
	}

	public static String getErrorMessagePage(String title, String message) {
		return getMessagePage(TYPE_ERROR, title, message);
	}

	public static String getInfoMessagePage(String title, String message) {
		return getMessagePage(TYPE_INFO, title, message);
	}

	public static String getNoContentMessagePage(String title, String message) {
		return getMessagePage(TYPE_NO_CONTENT, title, message);
	}

	/**
	 * The page; title and message are shown as text (HTML in them is escaped), line breaks of
	 * the message are kept. The page's title is the title, a space and the message, as callers
	 * look for "Not find this html file " in it.
	 */
	private static String getMessagePage(String type, String title, String message) {
		// A null title or message is shown as an empty string.
		String t = Html.escape(title == null ? "" : title);
		// The text is escaped first and only then are line breaks turned into <br>, so the
		// inserted tags are not escaped. \r\n is replaced before \n; the other order would leave a
		// stray \r before each <br>. For example, "a\r\nb" becomes "a<br>b".
		String m = Html.escape(message == null ? "" : message).replace("\r\n", "<br>").replace("\n", "<br>");
		StringBuilder html = new StringBuilder(1024);
		html.append("<!DOCTYPE html>\n");
		html.append("<html>\n<head>\n<meta charset=\"UTF-8\">\n");
		html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
		// The title element takes the escaped message without <br>, as it cannot hold markup; for
		// example, title "Error" and message "x" give "Error x".
		html.append("<title>").append(t).append(' ').append(Html.escape(message == null ? "" : message)).append("</title>\n");
		// The path is relative to the page's URL and points one directory up.
		html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"../commons/css/awsui.css\">\n");
		html.append("<style>\n");
		// These inline rules apply whether or not the linked stylesheet loads.
		html.append(".aws-alert-window{margin:80px auto;max-width:560px;padding:24px 28px;border:1px solid #e0e0e0;border-radius:4px;font-family:Arial,sans-serif;background:#fff;}\n");
		html.append(".aws-alert-window h3{margin:0 0 12px 0;font-size:18px;}\n");
		html.append(".aws-alert-window .aws-alert-msg{font-size:13px;color:#666;word-break:break-all;}\n");
		html.append(".aws-alert-notfound h3,.aws-alert-wait h3,.aws-alert-nocontent h3{color:#555;}\n");
		html.append(".aws-alert-authority h3,.aws-alert-error h3{color:#c0392b;}\n");
		html.append(".aws-alert-warning h3{color:#d68910;}\n");
		html.append(".aws-alert-info h3{color:#2471a3;}\n");
		html.append("</style>\n");
		html.append("</head>\n<body>\n");
		// The type is written unescaped; it only ever comes from the constants above, because the
		// method is private.
		html.append("<div class=\"aws-alert-window aws-alert-").append(type).append("\">\n");
		html.append("<h3>").append(t).append("</h3>\n");
		html.append("<div class=\"aws-alert-msg\">").append(m).append("</div>\n");
		html.append("</div>\n</body>\n</html>");
		return html.toString();
	}
}
