/*
 * Renders a multi-line text field: a hidden textarea that carries the value under the item name,
 * plus a visible textarea when editable or a div when read-only. Stored line breaks arrive as
 * __eol__ or <br> markers and are turned back into newlines before display. Editable fields also
 * get hidden character-count hints, and validation reuses the single-line text validator.
 */
package com.evvalio.bpms.ui.common.textarea;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class FormUIComponentTextareaImpl extends AbstractUIComponent {
	public FormUIComponentTextareaImpl(UIContext context) {
		super(context);
	}

	@Override
	public String getConfigWebPage(UIContext context) {
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder settingHtml = new StringBuilder();
		// Adds 26 option tags, one per letter A to Z, each letter used as value and label; the
		// list reaches the config page as option.
		for (char c = 'A'; c <= 'Z'; c++) {
			settingHtml.append("<option " + c + " value='").append(c).append("'>").append(c);
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("option", settingHtml.toString());
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		macroLibraries.put("dataSource",
				UIDBSourceUtil.getTextUISettingDBSource("", boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("runtest", UIDBSourceUtil.getRunTest("textarea"));
		return getCommonConfigWebPage(context, macroLibraries);
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		// Unlike the text component, the setting is evaluated without the form context and passed
		// on with no empty-value fallback.
		initScript.append("UIInit.initUIComponentTextarea('" + boItemModel.getName() + "',"
				+ Html.encodeForJSON(SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting())) + ");\n");
		return initScript.toString();
	}

	@Override
	public String getUI(UIContext context, boolean readonly) {
		boolean isMobile = isMobile(context.getUserContext());
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder html = new StringBuilder();
		String fieldValue = new UtilString(context.getValue()).replace("__eol__", "\n");
		String id = boItemModel.getName();
		// The visible element gets a _Readonly suffix when read-only so it does not share an id
		// with the hidden textarea, which keeps the plain item name.
		if (readonly) {
			id += "_Readonly";
		}
		String length = boItemModel.getLength();
		// Same Oracle rule as the text field: above 1300 the limit is cut to two thirds, e.g. 1500
		// becomes 1000.
		if ((Integer.parseInt(length) > 1300) && (AWSServerConf.isOracle())) {
			int len = Integer.parseInt(length) * 2 / 3;
			length = String.valueOf(len);
		}
		html.append("<textarea maxlength= '" + length + "' id='" + boItemModel.getName() + "' name='"
				+ boItemModel.getName() + "' style='display:none' ");
		html.append(">").append(Html.encodeForHTML(fieldValue)).append("</textarea>");

		// A hidden item renders only the hidden textarea.
		if (!boItemModel.isDisplay()) {
			return html.toString();
		}
		StringBuilder fieldHtml = new StringBuilder();
		// Read-only output keeps the hidden textarea in front of the div so the value still has a
		// field under the item name; editable output instead relies on the visible textarea, which
		// uses that name itself.
		if (readonly) {
			fieldHtml.append(html);
		}
		fieldValue = new UtilString(fieldValue).replace("<br>", "\n");
		fieldValue = new UtilString(fieldValue).replace(" ", " ");

		JSONObject config = this.getConfigJson(boItemModel, context);
		String innerClass = getInnerHtml(config, boItemModel, "awsui-textarea", "mui-input-clear", isMobile, readonly);
		// 只读时用div显示内容
		String tagName = readonly ? "div" : "textarea";
		fieldHtml.append("<").append(tagName).append(" ");
		// The read-only div uses pre-line white space so restored newlines show as line breaks,
		// with no border or background.
		if (readonly) {
			fieldHtml.append(" readonly='readonly'").append(" class='awsui-textarea'")
					.append(" style='padding:0px;white-space: pre-line;border: transparent;background-color: transparent;'");
		} else {
			fieldHtml.append(innerClass);
		}
		fieldHtml.append(" id='").append(id).append("'  name='").append(id).append("'");

		fieldHtml.append(" title='")
				.append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context))).append("'");
		fieldHtml.append(" maxlength='").append(length).append("'");
		fieldHtml.append(" >");

		// 翻译只读状态下的值并进行html编码
		if (readonly) {
			// Only read-only values are translated to their display form before HTML encoding;
			// editable values keep the stored text.
			fieldValue = FormEngineHelper.getInstance().getBoItemDisplayValue(context.getUserContext(),
					BOCache.getInstance().get(context.getBoItemModel().getBoModelId()).getAppId(),
					context.getBoItemModel(), fieldValue);
		}
		fieldValue = Html.encodeForHTML(fieldValue);
		fieldHtml.append(fieldValue);
		fieldHtml.append("</").append(tagName).append(">");
		if (!readonly) {
			// Two hidden hint divs, id_validdiv with counter id_lengthtip and id_invaliddiv with
			// counter id_invalidtip, both starting at 0; their texts come from the _bpm.portal
			// bundle.
			fieldHtml.append("<div id='" + id + "_validdiv' style='display:none;'>" + I18nRes.findValue("_bpm.portal", "还可输入")
					+ "<span id='" + id + "_lengthtip'>0</span>" + I18nRes.findValue("_bpm.portal", "个字符") + "</div>");
			fieldHtml.append("<div id='" + id + "_invaliddiv' style='display:none;'>"
					+ I18nRes.findValue("_bpm.portal", "已超出") + "<span id='" + id
					+ "_invalidtip'>0</span>" + I18nRes.findValue("_bpm.portal", "个字符") + "</div>");
		}

		StringBuilder isNotNull = new StringBuilder();

		// Only an editable, non-nullable field gets the required span, and it then skips the
		// mobile row wrapper.
		if (!readonly && !boItemModel.isNullable()) {// 不可为空
			isNotNull.append("<span class='required'>").append(fieldHtml.toString()).append("</span>");
			return isNotNull.toString();
		} else {
			if (isMobile) {
				return "<span class ='mui-input-row'>" + fieldHtml.toString() + "</span>";
			} else {
				return fieldHtml.toString();
			}
		}
	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);

		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}

		return "UIValidate.validateUIComponentText('" + boName + "','" + boItemModel.getName() + "','"
				+ getI18NValue(context, boItemModel.getTitle()) + "'," + Html.encodeForJSON(configJson.toString())
				+ ",cellvalue, record)\n";
	}
}
