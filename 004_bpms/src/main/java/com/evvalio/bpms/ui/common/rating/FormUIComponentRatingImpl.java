/*
 * Renders a star rating form field, and supplies its settings page and its client validation call.
 * The getConfigJson override adds a "data" list of selectable scores to the stored settings. getUI
 * reads the settings through that override, caps the stored value, and merges the macros into the
 * rating display template. getValidateScript reads the base settings instead, so its JSON carries
 * no "data" list.
 */
package com.evvalio.bpms.ui.common.rating;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 星级评定的组件
 */
public class FormUIComponentRatingImpl extends AbstractUIComponent
{
	public FormUIComponentRatingImpl(UIContext anBaseUIContext)
	{
		super(anBaseUIContext);
	}

	@Override
	public String getInitScript(UIContext anUIContext, boolean reandonly)
	{
		return "";
	}

	@Override
	public String getConfigWebPage(UIContext context)
	{
		BOItemModel boItemModel = context.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		// Macros for the shared settings page: the text data source for the BO's app and the
		// current user, and the run-test snippet for the rating type.
		Map<String, Object> anMacroMap = new HashMap<String, Object>();
		anMacroMap.put("dataSource",
				UIDBSourceUtil.getTextUISettingDBSource("", boModel.getAppId(), context.getUserContext().getUID()));
		anMacroMap.put("runtest", UIDBSourceUtil.getRunTest("rating"));
		return this.getCommonConfigWebPage(context, anMacroMap);
		
	}

	@Override
	public String getUI(UIContext anUIContext, boolean readonly)
	{
		BOItemModel boItemModel = anUIContext.getBoItemModel();
		JSONObject configJsonMap = getConfigJson(boItemModel, anUIContext);
		Map<String, Object> anMacroMap = new HashMap<String, Object>();
		anMacroMap.put("name", boItemModel.getName());
		// An empty stored value shows as 0 stars; any other value must parse as an integer.
		int value = 0;
		if (!"".equals(anUIContext.getValue()))
		{
			try
			{
				value = Integer.parseInt(anUIContext.getValue());
				// The ceiling is points per star times the number of stars. For example, starScore
				// 2 and starCount 5 give 10, so a stored 12 is shown as 10. A non-numeric
				// starScore or starCount also ends in the catch below.
				int maxValue = Integer.parseInt(configJsonMap.getString("starScore")) * Integer.parseInt(configJsonMap.getString("starCount"));
				if (value > maxValue)
				{
					value = maxValue;
				}
			}
			catch (Exception e)
			{
				// On any parse failure the field renders as a localized message in place of the
				// control.
				return I18nRes.findValue("_bpm.platform","字段需要数值类型");
			}
		}
		anMacroMap.put("value", Integer.toString(value));
		anMacroMap.put("star_radio", configJsonMap.getString("starScore"));
		anMacroMap.put("star_select", configJsonMap.getString("starCount"));
		anMacroMap.put("star_isView", configJsonMap.getBoolean("isShowScore"));
		anMacroMap.put("componentid", boItemModel.getComponentId());
		// Editable fields get a pointer cursor, plus a required marker when the item is not
		// nullable; read-only fields leave the required macro unset.
		if (!readonly)
		{
			String required = "";
			anMacroMap.put("isEditable", "true");
			anMacroMap.put("cursors", "cursor:pointer");
			if (!boItemModel.isNullable())
			{
				required="required";
			}
			anMacroMap.put("required", required);
		}
		else
		{
			anMacroMap.put("cursors", "cursor:default");
			anMacroMap.put("isEditable", "false");
		}
		return HtmlPageTemplate.merge("_bpm.platform","console.m.ui.design.common.rating.display.htm", anMacroMap);
	}
	
	@Override
	public String getValidateScript(UIContext anUIContext, boolean readonly)
	{
		// Read-only fields get no validation call.
		if (readonly)
		{
			return null;
		}
		BOItemModel boItemModel = anUIContext.getBoItemModel();
		// Uses the base settings, so the JSON sent to the client lacks the data list that the
		// override below builds.
		JSONObject configJsonMap = super.getConfigJson(boItemModel, anUIContext);
		String boName = "";
		// If the BO model is not cached, the BO name passed is empty.
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null)
		{
			boName = model.getName();
		}
		return "UIValidate.validateUIRating('" + boName + "','" + boItemModel.getName() + "','" + getI18NValue(anUIContext, boItemModel.getTitle())
				+ "'," + Html.encodeForJSON(configJsonMap.toString()) + ",cellvalue, record)\n";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext uiContext)
	{
		JSONObject retJson = super.getConfigJson(boItemModel, uiContext);

		int starScore = retJson.getIntValue("starScore");
		int starCount = retJson.getIntValue("starCount");

		JSONArray starDataArray = new JSONArray();
		// Builds starCount + 1 options starting at 0. With starScore 1 the values run from 0 to
		// starCount; any other starScore doubles them, so starCount 5 gives 0, 2, 4, 6, 8, 10. A
		// missing starCount reads as 0 and yields the single option 0.
		for (int i = 0; i <= starCount; i++)
		{
			JSONObject starDataJson = new JSONObject();
			if (starScore == 1)
			{
				starDataJson.put("label", String.valueOf(i));
				starDataJson.put("value", String.valueOf(i));
			}
			else
			{
				starDataJson.put("label", String.valueOf(2 * i));
				starDataJson.put("value", String.valueOf(2 * i));
			}
			starDataArray.add(starDataJson);
		}
		retJson.put("data", starDataArray);
		return retJson;
	}
}
