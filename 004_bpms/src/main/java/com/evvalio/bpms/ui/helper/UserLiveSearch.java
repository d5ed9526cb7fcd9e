/*
 * Emits an HTML script block that defines LiveSearch from a page template when the page lacks it,
 * then constructs a LiveSearch on document ready. The constructor receives the DOM id, the sid and
 * up to three optional string arguments, each escaped for a single-quoted JavaScript literal.
 */
package com.evvalio.bpms.ui.helper;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;

import java.util.HashMap;

public class UserLiveSearch {
	/**
	 * Optional extra arguments; any that are null are omitted from the constructor call.
	 */
	String param1, param2, param3;
	private String domId = "";
	private String sid = null;

	public UserLiveSearch(String domId) {
		this.domId = domId;
	}

	public UserLiveSearch(String domId, String sid) {
		this.domId = domId;
		this.sid = sid;
	}

	public UserLiveSearch(String domId, String sid, String param1,
			String param2, String param3) {
		this.domId = domId;
		this.sid = sid;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
	}

	public String getHtmls() {
		return toString();
	}

	public String toString() {
		StringBuilder scriptModel = new StringBuilder();
		scriptModel.append("\n<script type = 'text/javascript'>\n");
		// The merged template runs only when window.LiveSearch is still undefined, so repeated
		// blocks on one page define it once.
		scriptModel.append("if(window.LiveSearch==null){\n");
		scriptModel.append(HtmlPageTemplate.merge("_bpm.platform",
				"livesearch.htm", new HashMap()));
		scriptModel.append("}\n");

		// Only non-null arguments are appended, so they shift left: with just param2 set, the call
		// is new LiveSearch('d','s','p2').
		String extraArgs = "";
		if (param1 != null)
			extraArgs = extraArgs + ",'" + jsString(param1) + "'";
		if (param2 != null)
			extraArgs = extraArgs + ",'" + jsString(param2) + "'";
		if (param3 != null)
			extraArgs = extraArgs + ",'" + jsString(param3) + "'";
		scriptModel.append("$(document).ready(function(){new LiveSearch('"
				+ jsString(this.domId) + "','" + jsString(this.sid) + "'" + extraArgs + ");});\n");

		scriptModel.append("</script>\n");
		return scriptModel.toString();
	}

	private static String jsString(String s) {
		// String.valueOf turns a null sid into the text null.
		String v = String.valueOf(s);
		StringBuilder b = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '\\': b.append("\\\\"); break;
			case '\'': b.append("\\'"); break;
			case '"': b.append("\\\""); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			// Angle brackets become \x3c and \x3e, so a value containing </script> does not close
			// the enclosing script element.
			case '<': b.append("\\x3c"); break;
			case '>': b.append("\\x3e"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
