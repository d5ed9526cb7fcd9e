/*
 * Renders a rich-text HTML field of a business object form, either as an editable block for the
 * client-side ueditor or as a read-only view of its stored markup. getUI writes the element and
 * getInitScript writes the JavaScript that finds that element by the field name, so the two must
 * agree on the name and its "_htmlRead" suffix. Stored values pass through replaceSessionId before
 * display, so embedded sid parameters carry the current session. getEditGridHTMLJson reuses getUI
 * and getInitScript for inline grid editing and merges the result into a page template.
 */
package com.evvalio.bpms.ui.common.htmleditor;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormUIComponentHtmlEditorImpl extends AbstractUIComponent {

	public FormUIComponentHtmlEditorImpl(UIContext UIContext) {
		super(UIContext);
	}

	/**
	 * The markup that a read-only editor value keeps: text formatting, tables, images and links, with their styles
	 */
	private static final Safelist READONLY_HTML = Safelist.relaxed().addTags("hr", "font").addAttributes("font", "color", "face", "size").addAttributes(":all", "style", "class").addProtocols("img", "src", "data").preserveRelativeLinks(true);

	/**
	 * The stored value as the read-only view shows it, without scripts and event attributes
	 */
	private static String readonlyHtml(String html) {
		// The portal URL is the base URI for checking link protocols, while preserveRelativeLinks
		// keeps relative src and href values as written; prettyPrint(false) keeps the markup's own
		// whitespace.
		return Jsoup.clean(html, SDK.getConfAPI().getPortalUrl(), READONLY_HTML, new Document.OutputSettings().prettyPrint(false));
	}

	/*
	 * 替换Html链接中的sessionId为当前用户的sessionId
	 */
	private static String replaceSessionId(UserContext me, String html) {
		// Matches "sid=" up to the next &, quote, apostrophe or whitespace, e.g.
		// href="a?sid=abc&x=1" yields "sid=abc", which becomes "sid=" plus the current session id.
		Pattern pattern = Pattern.compile("sid=([^&\"'\\s]*)");
		Matcher matcher = pattern.matcher(html);
		while (matcher.find()) {
			String tmpFind = matcher.group();
			String replacement = "";
			replacement = "sid=" + me.getSessionId();
			// String.replace swaps every copy of the matched text in the whole value, while the
			// matcher keeps scanning the original input, so a repeated identical sid is already
			// replaced when found again.
			html = html.replace(tmpFind, replacement);
		}
		// The pattern holds no regex metacharacters, so only this exact text is removed, leaving
		// the rest of the style attribute.
		html = html.replaceAll("font-family:Wingdings", "");
		return html;
	}

	@Override
	public String getInitScript(UIContext UIContext, boolean readonly) {

		BOItemModel boItemModel = UIContext.getBoItemModel();
		StringBuilder initScript = new StringBuilder();

		/*
		 * 控件设置
		 */
		String config = "";
		// A component setting is first evaluated as an at-script against this context and must
		// parse as a JSON object; without one, fixed defaults are used, and both paths add the BO
		// and item ids.
		if (!UtilString.isEmpty(boItemModel.getComponentSetting())) {
			String resultStr = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), UIContext);
			JSONObject configStr = UtilSerialize.parseObject(resultStr);
			configStr.put("boDefId", boItemModel.getBoModelId());
			configStr.put("boItemId", boItemModel.getId());
			config = configStr.toString();
		} else {
			JSONObject configJson = new JSONObject();
			configJson.put("htmlHeight", "");
			configJson.put("isAdvance", false);
			configJson.put("htmlWidth", "");
			configJson.put("boDefId", boItemModel.getBoModelId());
			configJson.put("boItemId", boItemModel.getId());
			configJson.put("isPasteplain", false);
			config = configJson.toString();
		}

		// Only the config is JSON-encoded; the field name goes in unescaped between single quotes.
		initScript.append("UIInit.initUIComponentHtmlEditor('"
				+ boItemModel.getName() + "'," + Html.encodeForJSON(config) + ");\n");
		if (readonly) {
			// Targets the hidden read-only div that getUI writes with the same "_htmlRead" id.
			initScript.append("uParse('#"+boItemModel.getName()+"_htmlRead')\n");
		}
		return initScript.toString();
	}

	/**
	 * 获取展示HTML
	 */
	@Override
	public String getUI(UIContext UIContext, boolean readonly) {
		BOItemModel boItemModel = UIContext.getBoItemModel();
		JSONObject configJson = this.getConfigJson(boItemModel, UIContext); // BO定义上设置的信息
		StringBuilder html = new StringBuilder();
		// The trailing semicolon belongs to the value because the style string below appends
		// "white-space" directly after it; e.g. "300" gives "300px;", empty gives "100%;".
		String height = UtilString.isEmpty(configJson.getString("htmlHeight")) ? "100%;"
				: configJson.getString("htmlHeight") + "px;";
		String width = configJson.getString("htmlWidth");
		if (UtilString.isEmpty(width)) {
			width = "100%";
		} else {
			// A width such as "80%" is kept, "600" becomes "600px", and an empty one falls back to
			// "100%".
			if (!width.contains("%")) {
				width += "px";
			}
		}

		if (readonly) {

			// The hidden textarea keeps the raw value under the field's id and name, encoded for
			// HTML, while the div beside it shows the cleaned markup.
			html.append("<textarea ").append(" readonly='readonly'").append(" style='display:none;'");
			html.append(" id='").append(boItemModel.getName()).append("'  name='").append(boItemModel.getName())
					.append("'").append(">");
			html.append(Html.encodeForHTML(UIContext.getValue())).append("</textarea>");
			html.append("<div id='"+boItemModel.getName()+"_htmlRead' class='readonly-html-div' style='display:none;'><style>#"+boItemModel.getName()+"_htmlRead img{vertical-align:bottom}li{list-style: inherit;}</style>");
			html.append(readonlyHtml(replaceSessionId(UIContext.getUserContext(), UIContext.getValue())));
			html.append("</div>");
		} else {
			html.append("\n<script type='text/plain' ").append(boItemModel.getComponentExtendCode()).append(" id='"
					+ boItemModel.getName() + "' ");
			html.append(" name='").append(boItemModel.getName());
			// Any "</script" in the value, in any letter case, becomes "&lt;/" plus the original
			// letters, so stored content cannot end the enclosing script element early.
			html.append("' style='height:" + height + "white-space: normal;width:" + width + "' >\n")
					.append(replaceSessionId(UIContext.getUserContext(), UIContext.getValue()).replaceAll("(?i)</(script)", "&lt;/$1")).append("\n</script>\n");

			/**
			 * 如果非空，则为必填（required）
			 */
			StringBuilder isNull = new StringBuilder();
			// Only the editable, non-nullable case is wrapped in the required span; read-only
			// output is never wrapped.
			if (!boItemModel.isNullable()) {
				isNull.append("<span class='required'>").append(html.toString()).append("</span>");// span装饰紧挨着
				return isNull.toString();
			}
		}
		return html.toString();
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext UIContext, boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		UIContext.getFormModel().getAppId();
		columnHtml.append(eventStart);
		// A grid cell shows a localized link text between the caller's event markup instead of the
		// field value.
		columnHtml.append(I18nRes.findValue("_bpm.platform", "详细信息"));
		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}

	@Override
	public String getValidateScript(UIContext UIContext, boolean readonly) {
		BOItemModel boItemModel = UIContext.getBoItemModel();

		JSONObject configJson = super.getConfigJson(boItemModel, UIContext); // BO定义上设置的信息
		String boName = "";
		// boName stays empty when the BO model is not in the cache.
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}

		// cellvalue and record are names that must exist in the client script that runs this call.
		return "UIValidate.validateUIComponentHtmlEditor('" 
				+ boName // BO编号
				+ "','" + boItemModel.getName()
				+ "','" + this.getI18NValue(UIContext, boItemModel.getTitle()) // 字段名称
				+ "'," + Html.encodeForJSON(configJson.toString()) // 控件配置项
				+ ", cellvalue, record)\n";
	}

	/**
	 * 内联编辑查看
	 */
	public String getEditGridHTMLJson(UserContext me, String boId, String boItemName, boolean readonly,
			String boDefName, String rowIndx) {
		Map<String, Object> macroLibraries = new HashMap<>();
		BOModel boModel = BOCache.getInstance().getModelByEntityName(boDefName);
		BOItemModel model = null;
		StringBuffer fieldHtml = new StringBuffer();
		if (boModel != null) {
			List<BOItemModel> boItemModels = boModel.getBoItems();
			// Takes the first item whose name matches; if none does, model stays null.
			for (BOItemModel boItemModel : boItemModels) {
				if(boItemModel.getName().equals(boItemName)){
					model = boItemModel;
					break;
				}
			}
			UIContextImpl UIContext = new UIContextImpl();
			UIContext.setId(boId);
			UIContext.setDeviceType(me.getDeviceType());
			UIContext.setBoItemModel(model);
			UIContext.setUserContext(me);
			// The value is left empty here; the read-only branch fetches the stored value
			// separately.
			UIContext.setValue("");
			String UICode = this.getUI(UIContext, readonly);
			if (!UtilString.isEmpty(UICode)) {
				// Inline grid editing drops the required styling that getUI adds for non-nullable
				// fields.
				UICode = UICode.replace("class='required'", "");
			}
			String UIScript = this.getInitScript(UIContext, readonly);
			fieldHtml.append(UICode);
			if (!readonly) {
				StringBuffer uiScript = new StringBuffer("\n<script type='text/javascript'>\n");
				// The init call is renamed so the grid page's own initHTML function runs instead.
				uiScript.append(UIScript.replace("UIInit.initUIComponentHtmlEditor", "initHTML"));
				uiScript.append("</script>\n");
				fieldHtml.append(uiScript);
				macroLibraries.put("htmlHtml", fieldHtml); // 编辑，传回页面，组装脚本
			} else {
				// This stored value is cleaned but does not pass through replaceSessionId.
				String readonlyHtml = (String) SDK.getBOAPI().query(boDefName, true).detailByField(boId, boItemName);
				readonlyHtml = UtilString.isEmpty(readonlyHtml) ? "" : readonlyHtml(readonlyHtml);
				macroLibraries.put("htmlHtml", "<div id='"+boItemName+"_htmlRead' name='"+boItemName+"_htmlRead' style='padding: 0px 4px;'>"+readonlyHtml+"</div>"); // 只读，传回数据，页面组装parse转换
			}
		}
		// These keys are set even when the BO lookup fails; then "htmlHtml" is absent and
		// boDefName and boDefId are empty strings. The sid comes from the dispatcher's request
		// context, not from me.
		macroLibraries.put("sid", DispatcherRequest.getUserContext().getSessionId());
		macroLibraries.put("readonly", readonly);
		macroLibraries.put("boId", boId);
		macroLibraries.put("rowIndx", rowIndx);
		macroLibraries.put("boItemName", boItemName);
		macroLibraries.put("boDefName", boModel == null ? "" : boModel.getName());
		macroLibraries.put("boDefId", boModel == null ? "" : boModel.getId());
		return HtmlPageTemplate.merge("_bpm.platform", "console.common.html.htm", macroLibraries);
	}

	@Override
	public String getCustomUIJoinScript(UIContext UIContext) {
		String language = UIContext.getUserContext().getLanguage();
		// Simplified Chinese is the default for an empty or unmatched language; only "en" and
		// "big5" pick another pack.
		String lanJs = "<script type='text/javascript' src='../commons/plug-in/ueditor/lang/zh-cn/zh-cn.js'></script>\n" ;
		if(!UtilString.isEmpty(language)){
			if("en".equals(language)){
				lanJs = "<script type='text/javascript' src='../commons/plug-in/ueditor/lang/en/en.js'></script>\n" ;
			}else if("big5".equals(language)){
				lanJs = "<script type='text/javascript' src='../commons/plug-in/ueditor/lang/zh-big5/zh-big5.js'></script>\n" ;
			}
		}
		StringBuilder sb = new StringBuilder();
		// Scripts are emitted in this fixed order, with the language pack after the core editor
		// script.
		sb.append("<link type='text/css' rel='stylesheet' href='../commons/plug-in/ueditor/themes/default/css/ueditor.css' />\n");
		sb.append("<script type='text/javascript' src='../commons/plug-in/ueditor/ueditor.config.js'></script>\n");
		sb.append("<script type='text/javascript' src='../commons/plug-in/ueditor/ueditor.all.js'></script>\n");
		sb.append(lanJs);
		sb.append("<script type='text/javascript' src='../commons/js/jquery/scripts/ui/aws.ueditor.config.js'></script>\n");
		sb.append("<script type='text/javascript' src='../commons/plug-in/ueditor/ueditor.parse.js'></script>\n");
		sb.append("<script type='text/javascript' src='../commons/js/jquery/scripts/jquery.md5.js'></script>\n");
		
		return sb.toString();
	}
}
