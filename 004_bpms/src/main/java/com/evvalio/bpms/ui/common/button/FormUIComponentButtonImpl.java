/*
 * Renders a form field as a clickable button. getUI reads the field's JSON setting, decides
 * whether clicks are bound, and resolves the label through i18n and @-script evaluation. It then
 * emits either a URL-opening button or one that calls a generated JavaScript function, always
 * followed by the hidden field markup. getGridDisplayHtmlValue draws a simpler span for grid
 * cells. No init script and no validation script are produced.
 */
package com.evvalio.bpms.ui.common.button;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

/**
 * 按钮模型实例
 */
public class FormUIComponentButtonImpl extends AbstractUIComponent {

	public FormUIComponentButtonImpl(UIContext context) {
		super(context);
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		return "";
	}

	@Override
	public String getUI(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = getConfigJson(boItemModel, context);

		boolean isMobile = isMobile(context.getUserContext());
		StringBuilder html = new StringBuilder();
		String buttonValue = configJson.getString("buttonValue");
		String cursor = "";

		// Clicks are bound when the field is editable, or when it is readonly and the setting has
		// readonlyEfficient set to true. For example, readonly with readonlyEfficient false gives
		// doClick false.
		boolean doClick = (readonly == false ? true : (configJson.containsKey("readonlyEfficient") && configJson.getBoolean("readonlyEfficient")));// 控制只读模式下是否绑定事件
		// The default arrow cursor is used whenever the button cannot be clicked. This includes an
		// extend code that contains disable or readonly in any letter case.
		if (!doClick || boItemModel.getComponentExtendCode().toLowerCase().indexOf("disable") > -1 || boItemModel.getComponentExtendCode().toLowerCase().indexOf("readonly") > -1 || readonly) {
			cursor = "cursor:default";
		}

		// The label is found in this order: translate buttonName within the form's app, then
		// evaluate @ expressions. If the result is empty, it falls back to the platform's
		// not-configured text.
		String name = I18nRes.findValue(context.getFormModel().getAppId(),configJson.getString("buttonName"));
		
		name = SDK.getRuleAPI().executeAtScript(name, context);
		if (UtilString.isEmpty(name)) {
			name = I18nRes.findValue("_bpm.platform","未配置名称");
		}
		String commonClass =  " class ='button blue' ";
		if (isMobile) {
			commonClass =  "class='mui-btn mui-btn-primary'";
		}

		// An empty buttonValue produces a disabled placeholder button, but only when the component
		// setting is empty. Otherwise only the hidden markup is output.
		if ("".equals(buttonValue)) {
			if (boItemModel.getComponentSetting().length() == 0) {
				html.append("<button  type=button  ").append(boItemModel.getComponentExtendCode()).append(commonClass).append(" style='").append(cursor).append("'   border='0' disabled>").append(name).append("</button>\n");
			}
		}

		else {
			html.append("<button type='button' id='BTN_").append(boItemModel.getName()).append("'  ").append(boItemModel.getComponentExtendCode()).append(commonClass).append(" style='").append(cursor).append("'");
			html.append(" title='").append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context))).append("' ");
			html.append(!doClick ? "disabled" : "");
			if (configJson.getBoolean("URL")) {
				if (doClick) {
					if (!isMobile) {
						// On desktop, the evaluated URL opens through $.AWSOpen, targeting the
						// parent window. On mobile, winOpen is called with the field name and the
						// URL.
						html.append(" onclick=\"$.AWSOpen('").append(SDK.getRuleAPI().executeAtScript(buttonValue, context)).append("',{'findTarget':window.parent}").append(");return false;\"");
					} else {
						html.append(" onclick=\"winOpen('").append(boItemModel.getName()).append("','").append(SDK.getRuleAPI().executeAtScript(buttonValue, context)).append("');return false;\"");
					}
				}
				html.append("  border='0'>").append(name).append("</button>\n");
			} else if (configJson.getBoolean("JavaScript")) {
				if (doClick) {
					html.append(" onclick=\"jsButtonClick").append(boItemModel.getName()).append("();return false;\"");
				}
				html.append("  border='0'>").append(name).append("</button>\n");
				// The function body is the evaluated buttonValue. The function is named after the
				// field, so several buttons on one form get distinct names. It is emitted even
				// when doClick is false; only the onclick attribute is left out.
				html.append("<script language='javascript'>\n").append("function jsButtonClick").append(boItemModel.getName()).append("(){\n").append(SDK.getRuleAPI().executeAtScript(buttonValue, context)).append(";\n}").append("</script>\n");
			}
		}
		html.append(getHiddenUI(context));

		return html.toString();
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String currentData = context.getValue();
		BOItemModel model = context.getBoItemModel();
		columnHtml.append(eventStart);
		// Readonly grid cells are empty. Editable cells show the evaluated buttonName without the
		// i18n lookup that getUI applies, and the setting is parsed straight from the component
		// setting.
		if (readonly) {
			currentData = "";
		} else {
			JSONObject configJson = UtilSerialize.parseObject(model.getComponentSetting());
			String name = SDK.getRuleAPI().executeAtScript(configJson.getString("buttonName"), context);
			currentData = "<span class='button blue' >" + name + "</span>";
		}

		columnHtml.append(currentData);
		columnHtml.append(eventEnd);
		return columnHtml.toString();

	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		return null;
	}

}
