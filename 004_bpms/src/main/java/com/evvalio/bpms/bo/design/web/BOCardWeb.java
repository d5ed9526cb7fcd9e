/*
 * Builds the HTML frame page of the business-object design console for one model definition. The
 * main getBOPage looks up the model in BOCache and refuses users who lack access. It then maps the
 * requested page type to the command that loads the inner content, builds a tab list that fits the
 * model's entity type, and merges these values into the console.m.bo.page.htm template. The
 * two-argument overload reads the entity type from the cached model and delegates to it.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Map;

public class BOCardWeb {
	/**
	 * The current user: its UID drives the access checks, and its session id goes into every
	 * generated URL and the hidden sid field.
	 */
	private UserContext _me = null;
	/**
	 * Page type codes: the same numbers are written into the tab entries, so each tab's number
	 * matches the command chosen for pageUrl.
	 */
	public final static int PAGE_TYPE_BASE = 0;
	public final static int PAGE_TYPE_MAP = 1;
	public final static int PAGE_TYPE_INDEX = 2;
	public final static int PAGE_TYPE_RELATION = 22;
	public final static int PAGE_TYPE_DISPLAY = 3;
	public final static int PAGE_TYPE_DV = 4;
	public final static int PAGE_TYPE_XML = 5;
	public final static int PAGE_TYPE_VIEW = 6;
	public final static int PAGE_TYPE_VIEW_MAP = 7;
	private final static String _returnButton = "<input type=button value='" + I18nRes.findValue("_bpm.platform","  关闭       ") + "' "
			+ " class ='evvalioButton'"
			+ " onClick=\"window.close();return false;\" " + " border='0'>";

	public BOCardWeb(UserContext me) {
		this._me = me;
	}

	public String getBOPage(String boDefId, int pageType) {
		// If the cache has no model for this id, calling getEntityType throws a
		// NullPointerException.
		BOModel model = BOCache.getInstance().getModel(boDefId);
		return getBOPage(boDefId, pageType, model.getEntityType());
	}

	public String getBOPage(String boId, int pageType, String boType) {
		BOModel boModel = BOCache.getInstance().getModel(boId);
		// The page is refused only when all three hold: AMCAPIManager denies model access, the
		// model exists, and the user is not the model's administrator, so either permission on its
		// own is enough.
		if (!AMCAPIManager.isXModelAccess(boModel, _me.getUID()) && boModel!=null && !boModel.isAdministrator(_me.getUID())) {
			return "<br><br><br><div align=center>" + I18nRes.findValue("_bpm.platform"," 对不起您无权修改此模型") + "</div>";
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String cgi = "/w";
		String sid = _me.getSessionId();
		// Each page type selects one console command for the inner frame; for example, pageType 22
		// yields cmd=CONSOLE_M_BO_DESIGN_RELATION_OPEN. Any unlisted type returns a plain error
		// string without using the template.
		if (pageType == PAGE_TYPE_BASE) {
			macroLibraries.put("pageUrl", cgi + "?sid=" + sid + "&cmd=CONSOLE_M_BO_DESIGN_BASEDATA_OPEN&boDefId=" + boId);
		} else if (pageType == PAGE_TYPE_MAP) {
			macroLibraries.put("pageUrl", cgi + "?sid=" + sid + "&cmd=CONSOLE_M_BO_DESIGN_MAP_OPEN&boDefId=" + boId);
		} else if (pageType == PAGE_TYPE_INDEX) {
			macroLibraries.put("pageUrl", cgi + "?sid=" + sid + "&cmd=CONSOLE_M_BO_DESIGN_INDEX_OPEN&boDefId=" + boId);
		} else if (pageType == PAGE_TYPE_RELATION) {
            macroLibraries.put("pageUrl", cgi + "?sid=" + sid + "&cmd=CONSOLE_M_BO_DESIGN_RELATION_OPEN&boDefId=" + boId);
        } else if (pageType == PAGE_TYPE_DISPLAY) {
			macroLibraries.put("pageUrl", cgi + "?sid=" + sid + "&cmd=CONSOLE_M_BO_DESIGN_DISPLAY_OPEN&boDefId=" + boId);
		} else if (pageType == PAGE_TYPE_DV) {
			macroLibraries.put("pageUrl", cgi + "?sid=" + sid + "&cmd=MetaData_Design_DV_Open&boDefId=" + boId);
		} else if (pageType == PAGE_TYPE_XML) {
			macroLibraries.put("pageUrl", cgi + "?sid=" + sid + "&cmd=CONSOLE_M_BO_DESIGN_XML_OPEN&boDefId=" + boId);
		} else if (pageType==PAGE_TYPE_VIEW) {
			macroLibraries.put("pageUrl", cgi + "?sid=" + sid + "&cmd=CONSOLE_M_BO_DESIGN_VIEW_OPEN&boDefId=" + boId);
		} else if (pageType==PAGE_TYPE_VIEW_MAP) {
			macroLibraries.put("pageUrl", cgi + "?sid=" + sid + "&cmd=CONSOLE_M_BO_DESIGN_VIEW_MAP_OPEN&boDefId=" + boId);
		} else {
			return "PageType param is error";
		}
		// 生成页签
		StringBuilder tabArray = new StringBuilder();
		// Each tab is a quoted 'label|pageType|command' entry followed by a comma. TABLE models
		// get four tabs, VIEW models three and STRUCTURE models two; boType must not be null.
		if (boType.equals("TABLE")) {
			tabArray.append("'" + I18nRes.findValue("_bpm.platform","基本信息")).append("|").append("0").append("|")
					.append("CONSOLE_M_BO_DESIGN_BASEDATA_OPEN").append("',");
			tabArray.append("'" + I18nRes.findValue("_bpm.platform","结构")).append("|").append("1").append("|")
					.append("CONSOLE_M_BO_DESIGN_MAP_OPEN").append("',");
			tabArray.append("'" + I18nRes.findValue("_bpm.platform","索引")).append("|").append("2").append("|")
					.append("CONSOLE_M_BO_DESIGN_INDEX_OPEN").append("',");
            tabArray.append("'" + I18nRes.findValue("_bpm.platform","约束")).append("|").append(PAGE_TYPE_RELATION).append("|")
                    .append("CONSOLE_M_BO_DESIGN_RELATION_OPEN").append("',");
		} else if (boType.equals("VIEW")) {
			tabArray.append("'" + I18nRes.findValue("_bpm.platform","基本信息")).append("|").append("0").append("|")
					.append("CONSOLE_M_BO_DESIGN_BASEDATA_OPEN").append("',");
			tabArray.append("'").append("SQL").append("|").append("6").append("|")
					.append("CONSOLE_M_BO_DESIGN_VIEW_OPEN").append("',");
			tabArray.append("'" + I18nRes.findValue("_bpm.platform","元数据")).append("|").append("7").append("|")
					.append("CONSOLE_M_BO_DESIGN_VIEW_MAP_OPEN").append("',");
		} else if (boType.equals("STRUCTURE")) {
			tabArray.append("'" + I18nRes.findValue("_bpm.platform","基本信息")).append("|").append("0").append("|")
					.append("CONSOLE_M_BO_DESIGN_BASEDATA_OPEN").append("',");
			tabArray.append("'" + I18nRes.findValue("_bpm.platform","结构")).append("|").append("1").append("|")
					.append("CONSOLE_M_BO_DESIGN_MAP_OPEN").append("',");
		}
		// Drops the trailing comma so the entries read as a list. If boType matched none of the
		// three types, the builder is empty and setLength(-1) throws
		// StringIndexOutOfBoundsException.
		tabArray.setLength(tabArray.length() - 1);

		macroLibraries.put("sessionId", _me.getSessionId());
	    macroLibraries.put("pageType",Integer.toString(pageType));
		macroLibraries.put("tabArray", tabArray.toString());
		// Breadcrumb shaped as app name » category » title(name), using HTML entities for spacing
		// and arrows.
		macroLibraries.put("groupName", SDK.getAppAPI().getAppContext(boModel.getAppId()).getName()+"&nbsp;"+"&raquo;&nbsp;"+ boModel.getCategoryName()+"&nbsp;"+"&raquo;&nbsp;"+boModel.getTitle()+"("+boModel.getName()+")");
		// Lets forms in the template post the session id.
		macroLibraries.put("sid", "<input type=hidden name=sid value=" + _me.getSessionId() + ">\n");
		macroLibraries.put("boDefId", boId);
		// Writes the same key as above with the same value, which replaces the earlier entry.
		macroLibraries.put("pageType", Integer.toString(pageType));
		macroLibraries.put("page_title", boModel.getTitle()+"("+boModel.getName()+")");

		// Tells the template whether the user holds only read-only authority on the model's app.
		macroLibraries.put("isReadOnlyAppAuth", AMCAPIManager.isJustReadonlyAppAuth(boModel.getAppId(), _me.getUID()));
		// Each macro named in the template is filled from the map entry with the same key.
		return HtmlPageTemplate.merge("_bpm.platform","console.m.bo.page.htm", macroLibraries);
	}

}
