/*
 * Builds report output from stored settings. getColumnActionItem turns a column's click
 * configuration into a named JavaScript function. getUserProfile renders user lists as text or as
 * HTML escaped by a shared helper. getSpecialDisplayValue hands a BO field value to its UI
 * component. None of the methods keeps state.
 */
package com.evvalio.bpms.dw.design.util;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of report (cross grid and common grid) views: column click actions, user names in cells
 * and the display values of special UI components.
 */
public class ReportUtil {

	private ReportUtil() {
	}

	/**
	 * Completes the click action configured for a report column. The action is one of
	 * {"type":"behavior","behavior":"behaviorId"} (a user-defined behavior of the data window) or
	 * {"type":"url","url":"...<#FIELD>..."} (opens the URL with the row's values put into the
	 * placeholders). The returned item carries the JavaScript "function" that the grid calls with the
	 * clicked row and its name in "method"; null when the action is incomplete or its behavior no
	 * longer exists.
	 */
	public static JSONObject getColumnActionItem(JSONObject item, DataWindow dw, UserContext me) {
		if (item == null) {
			return null;
		}
		String type = item.getString("type");
		// Without an id, the name comes from the hex hash of the item's JSON text, so the same
		// settings give the same name.
		String id = UtilString.isEmpty(item.getString("id")) ? Integer.toHexString(item.toJSONString().hashCode()) : item.getString("id");
		// Other characters become underscores to keep a valid JavaScript name: id col-1.a gives
		// dwColumnAction_col_1_a.
		String method = "dwColumnAction_" + id.replaceAll("[^A-Za-z0-9_]", "_");
		StringBuilder fn = new StringBuilder();
		if ("behavior".equals(type)) {
			// The behavior is looked up in the data window, so without one there is no action.
			if (dw == null) {
				return null;
			}
			UserExtendBehavior ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(), item.getString("behavior"));
			if (ueb == null) {
				return null;
			}
			// The function runs the behavior's template script and then its call, with the clicked
			// row in scope as record; either part may be empty.
			fn.append("function ").append(method).append("(record){\n");
			if (UtilString.isNotEmpty(ueb.getTemplateScript())) {
				fn.append(ueb.getTemplateScript()).append("\n");
			}
			if (UtilString.isNotEmpty(ueb.getTemplateCall())) {
				fn.append(ueb.getTemplateCall()).append(";\n");
			}
			fn.append("}");
		} else if ("url".equals(type)) {
			String url = item.getString("url");
			if (UtilString.isEmpty(url)) {
				return null;
			}
			fn.append("function ").append(method).append("(record){\n");
			// The URL is inserted escaped by JavascriptEscape and is decoded by unescape() in the
			// browser.
			fn.append("  var url = unescape(\"").append(JavascriptEscape.escape(url)).append("\");\n");
			// Each row key, with one leading underscore removed, replaces every <#key> with its
			// URI-encoded value, null counting as empty: with record {_NAME:'a b'}, <#NAME>
			// becomes a%20b.
			fn.append("  for (var k in record) { url = url.split('<#' + k.replace(/^_/, '') + '>').join(encodeURIComponent(record[k] == null ? '' : record[k])); }\n");
			// <#sid> takes the page's frmMain.sid value when present, otherwise nothing, and the
			// URL opens in a new window.
			fn.append("  window.open(url.replace(/<#sid>/g, (typeof frmMain != 'undefined' && frmMain.sid) ? frmMain.sid.value : ''), '_blank');\n");
			fn.append("}");
		} else {
			return null;
		}
		// The given item is changed and returned, not copied.
		item.put("method", method);
		item.put("function", fn.toString());
		return item;
	}

	/**
	 * Shows the users that a show rule produced, {typeS:'AWS_OBJ_ORG_USER',userid,username} for one
	 * or {typeS,sep,values:[{userid,username}|{value}]} for several. An export gets the names as
	 * text; the page gets each name in a span carrying the user id, for the user card.
	 */
	public static String getUserProfile(String displayValue, boolean isExport) {
		JSONObject jo;
		// Text that fails to parse, or parses to null, is shown as given.
		try {
			jo = JSONObject.parseObject(displayValue);
		} catch (Exception e) {
			return displayValue;
		}
		if (jo == null) {
			return displayValue;
		}
		JSONArray values = jo.getJSONArray("values");
		// The single-user form is wrapped in a one-element array so that one loop serves both
		// forms.
		if (values == null) {
			values = new JSONArray();
			values.add(jo);
		}
		String sep = jo.containsKey("sep") ? jo.getString("sep") : ",";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			JSONObject v = values.getJSONObject(i);
			if (sb.length() > 0) {
				sb.append(sep);
			}
			// Entries with a userid show the username and others show their value; with sep ; two
			// users A and B give A;B in an export.
			if (v.containsKey("userid")) {
				String name = v.getString("username");
				if (isExport) {
					sb.append(name);
				} else {
					sb.append("<span class='aws-user-profile' userid='").append(escape(v.getString("userid"))).append("'>").append(escape(name)).append("</span>");
				}
			} else {
				sb.append(isExport ? v.getString("value") : escape(v.getString("value")));
			}
		}
		return sb.toString();
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		// & is replaced first so the entities added after it are not escaped again; ' is escaped
		// because the span's attribute uses single quotes.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	/**
	 * The display value of a BO field in a report cell, as the field's UI component shows it in a
	 * data window grid (files, org objects, dictionaries …). Without a BO field the value is kept.
	 */
	public static String getSpecialDisplayValue(UserContext me, BOItemModel boItem, String value, String bindId, String boId, String table, String field, String width) {
		// Without a BO field, or with an empty value, the value is returned as it is.
		if (boItem == null || UtilString.isEmpty(value)) {
			return value;
		}
		UIComponent ui = FormUIManager.getInstance(boItem, value);
		if (ui == null) {
			return value;
		}
		// The process instance is looked up only when a bindId is given; otherwise the component
		// receives null.
		ProcessInstance processInst = UtilString.isEmpty(bindId) ? null : ProcessAPIManager.getInstance().getInstance(bindId);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("boId", boId);
		params.put("bindId", bindId);
		params.put("boName", table);
		params.put("field", field);
		params.put("width", width);
		String html = ui.getDWGridDisplayHtml(me, boItem, processInst, value, params);
		// If the component renders nothing, the raw value is shown.
		return html == null ? value : html;
	}
}
