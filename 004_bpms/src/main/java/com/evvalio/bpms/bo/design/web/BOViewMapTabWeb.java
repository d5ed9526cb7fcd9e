/*
 * Builds the HTML for the business-object design console. It renders a table of one object's
 * entity field mappings and an edit form for a single mapping. Each method reads models from
 * BOCache and builds HTML fragments as strings. It collects them with the session id in a macro
 * map, and HtmlPageTemplate.merge fills that map into a named template. Buttons and links post
 * commands through execMyCommand or execMyCommand2 on the frmMain form, and names, titles and
 * defaults pass through escapeHtml before output.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponentModel;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BOViewMapTabWeb {
	/**
	 * The user context whose session id goes into every page, both as a hidden sid input and as
	 * the sessionId macro.
	 */
	private UserContext _me;
	private static final String _newButton = "";
	/**
	 * The button markup is static, so its I18nRes lookups run once when the class is initialized,
	 * and the same strings are shared by every instance.
	 */
	private static final String _removeButton = "<input type=button value='"
			+ I18nRes.findValue("_bpm.platform", "删除选择")
			+ "'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'BO_Design_Map_Remove');return false;\" name='cr'  border='0'>";
	private static final String _saveButton = "<input type=button value='"
			+ I18nRes.findValue("_bpm.platform", "保存")
			+ "'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'BO_Design_Map_Save');return false;\" name='sa'  border='0'>";
	private static final String _returnButton = "<input type=button value='"
			+ I18nRes.findValue("_bpm.platform", "返回列表")
			+ "'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'BO_Design_View_Map_Open');return false;\" name='ret'  border='0'>";

	public BOViewMapTabWeb(UserContext me) {
		this._me = me;
	}

	/**
	 * Escapes the five HTML-special characters so names, titles and defaults can be placed in text
	 * or quoted attributes; for example a<b'c becomes a&lt;b&#39;c. Each input character is
	 * handled once, so nothing gets escaped twice. Null input returns null, not an empty string.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		// The input length is only the starting capacity, because each escaped character appends
		// up to six characters and the builder grows as needed.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds one table row per entity item, numbered from 1, with reorder arrows, and merges them
	 * into the view-map template. For three items, row 1 gets only a down arrow, row 2 gets both
	 * arrows and row 3 gets only an up arrow.
	 */
	public String getViewMapPage(String boDefId) {
		String sid = "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n";

		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		List<BOItemModel> mpHash = BOCache.getInstance().getEntityBOItemList(boModel);

		StringBuilder htmlList = new StringBuilder();

		// With no items, no rows are built and the list macro is an empty string.
		if (mpHash.size() > 0)
			for (int i = 0; i < mpHash.size(); i++) {
				BOItemModel model = mpHash.get(new Integer(i));
				htmlList.append("<tr>");
				htmlList.append("<td class='' align='center'>" + (i + 1) + "</td>");
				// Checkbox names use the 1-based row number (chk_1, chk_2, …), and each checkbox
				// value is the item id.
				htmlList.append("<td class='' align='center'><input type=checkbox name='chk_" + (i + 1) + "' value ="
						+ model.getId() + " ></td>");
				htmlList.append("<td class='' >" + model.getId() + "</td>");
				htmlList.append("<td class='' >" + model.getPersistenceType() + "</td>");
				htmlList.append("<td class='' ><a href='' onclick=\"execMyCommand2(frmMain," + model.getId()
						+ ",'MetaData_Design_View_Map_View'); return false;\">" + escapeHtml(model.getName()) + "</a></td>");

				htmlList.append("<td class='' ><a href='' onclick=\"execMyCommand2(frmMain," + model.getId()
						+ ",'MetaData_Design_View_Map_View'); return false;\" >" + escapeHtml(model.getTitle()) + "</a></td>");

				htmlList.append("<td class='' align=center>" + model.getColumnType() + "</td>");

				// The yes/no text is looked up through I18nRes from the item's nullable flag for
				// each row.
				htmlList.append("<td class='' align=center>" + (model.isNullable() ? I18nRes.findValue("_bpm.platform", "否") : I18nRes.findValue("_bpm.platform", "是")) + "</td>");

				String buttonUp = "<a href='' onClick=\"execMyCommand2(frmMain," + model.getId()
						+ ",'MetaData_Design_View_Map_View_ArrorUp');return false;\"><img src='../apps/_bpm.platform/img/model/navup.gif' alt='" + I18nRes.findValue("_bpm.platform", "上移一个位置") + "' border=0></a>";

				String buttonDown = "&nbsp;<a href=''  onClick=\"execMyCommand2(frmMain," + model.getId()
						+ ",'MetaData_Design_View_Map_View_ArrorDown');return false;\"><img src='../apps/_bpm.platform/img/model/navdown.gif' alt='" + I18nRes.findValue("_bpm.platform", "下移一个位置") + "' border=0></a>";

				// An up arrow needs i > 0, which already implies more than one item, and a down
				// arrow needs a following row. The single & evaluates both sides, which is
				// harmless here.
				htmlList.append("<td class='' align='center'>").append(
						((i > 0 ? true : false) & (mpHash.size() > 1 ? true : false)) ? buttonUp : "").append(
								i < mpHash.size() - 1 ? buttonDown : "").append("</td>");

				htmlList.append("<td class='' align='center'>" + model.getId() + "</td>");
				htmlList.append("</tr>\n");
			}
		Map<String, Object> macroLibraries = new HashMap<>();
		JSONObject icon = new JSONObject();
		// Builds a JSON object keyed by UI component id, each entry holding iconUrl and a
		// localized title, and passes it to the template as a string.
		Map<String, UIComponentModel> map = FormUIManager.getUIList();
		for (UIComponentModel ui : map.values()) {
			JSONObject obj = new JSONObject();
			obj.put("iconUrl", ui.getIcon());
			obj.put("title", I18nRes.findValue("_bpm.platform", ui.getTitle()));
			icon.put(ui.getId(), obj);
		}
		macroLibraries.put("uiList", icon.toString());
		macroLibraries.put("sessionId", this._me.getSessionId());
		macroLibraries.put("sid", sid);
		macroLibraries.put("list", htmlList.toString());
		macroLibraries.put("boDefId", boDefId);
		// The boview flag is true only when the model's view type equals BOVIEW exactly.
		macroLibraries.put("boview", boModel.getViewType().equals("BOVIEW"));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.viewmap.htm", macroLibraries);
	}

	/**
	 * Builds the edit form for one mapping. An empty mapId yields a blank item and a disabled name
	 * field. Otherwise the item is read from BOCache, and a null result falls back to a blank item
	 * so the getters below still have an object. mapId must not be null, because equals is called
	 * on it.
	 */
	public String getViewMapForm(String boDefId, String mapId) {
		String sid = "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n";
		BOItemModel model = new BOItemModel();
		if (!mapId.equals("")) {
			model = BOCache.getInstance().getBOItemModel(boDefId, mapId);
		}
		if (model == null) {
			model = new BOItemModel();
		}
		// Browsers do not submit disabled inputs, so fieldName is not posted when mapId is empty.
		String fieldName = "<input type='text' " + (mapId.equals("") ? "disabled" : "")
				+ " name='fieldName'  class ='evvalioInput' size='20' maxlength='50' value='" + escapeHtml(model.getName())
				+ "'>";
		String fieldTitle = "<input type='text' name='fieldTitle'  class ='evvalioInput' size='25' maxlength='50' value='"
				+ escapeHtml(model.getTitle()) + "'>";
		StringBuilder fieldType = new StringBuilder();
		String fieldLength = "";
		StringBuilder isNotNull = new StringBuilder();
		// Type, length, nullability, persistence type and default are read-only here: each is a
		// hidden input that carries the value back on submit, followed by the same value as text.
		fieldType.append("<input type='hidden' name='fieldType' value='" + model.getColumnType() + "'>").append(
				model.getColumnType());
		fieldLength = "<input type='hidden' name='fieldLength' value='" + model.getLength() + "'/>" + model.getLength();

		String value = "";
		if (model.isNullable()) {
			value = I18nRes.findValue("_bpm.platform", "不允许");
		} else {
			value = I18nRes.findValue("_bpm.platform", "允许");
		}

		isNotNull.append("<input type='hidden' name='isNotNull' value='" + value + "'>" + value);

		StringBuilder mapType = new StringBuilder();
		mapType.append("<input type='hidden' name='mapType' value='" + model.getPersistenceType() + "'>")
				.append(model.getPersistenceType());

		String fieldDefault = "";
		fieldDefault = "<input type='hidden' name='fieldDefault' value='" + escapeHtml(model.getDefaultValue()) + "'/>"
				+ escapeHtml(model.getDefaultValue());

		Map<String, Object> macroLibraries = new HashMap<>();
		// The template receives the save button as button1 and the return-to-list button as
		// button2.
		macroLibraries.put("button1", _saveButton);
		macroLibraries.put("button2", _returnButton);
		macroLibraries.put("sid", sid);
		macroLibraries.put("fieldName", fieldName);
		macroLibraries.put("fieldTitle", fieldTitle);
		macroLibraries.put("mapType", mapType.toString());
		macroLibraries.put("fieldType", fieldType.toString());
		macroLibraries.put("fieldLength", fieldLength);
		macroLibraries.put("isNotNull", isNotNull.toString());
		macroLibraries.put("fieldDefault", fieldDefault);
		macroLibraries.put("boDefId", boDefId);
		macroLibraries.put("mapId", mapId);

		return HtmlPageTemplate.merge("_bpm.platform", "bo_Page_MapForm.htm", macroLibraries);
	}
}
