/*
 * Renders a radio-button group form field as settings-page HTML, field markup, client init script
 * and validation script. getUI and getMobileInitRadio read the field config and pick an option
 * loader by dataType: constant text, dictionary, JSON data source, or an SQL query for anything
 * else. Every loader passes each row through putData, producing a list of {key, label} pairs. That
 * list becomes a table of radios on desktop, a slider or tap-to-open text box on mobile, or, in
 * milestone mode, only a hidden input. The overridden getConfigJson replaces "data" with an array
 * built by GridCheckboxGroups, so callers using this.getConfigJson and super.getConfigJson see
 * different "data" shapes.
 */
package com.evvalio.bpms.ui.common.radiogroups;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.common.checkboxgroups.run.GridCheckboxGroups;
import com.evvalio.bpms.ui.common.combobox.FormUIComponentComboBoxImpl;
import com.evvalio.bpms.ui.helper.FormUIComponentUtil;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Options travel between methods as two-element String arrays, key first and display label second;
 * the key is compared with the field's current value to decide which option is checked or shown.
 */
public class FormUIComponentRadioImpl extends AbstractUIComponent {
	public FormUIComponentRadioImpl(UIContext context) {

		super(context);

	}

	@Override
	public String getConfigWebPage(UIContext context) {
		// Collects the settings-page fragments into a macro map and hands it to
		// getCommonConfigWebPage. These are the database source picker, JSON source picker,
		// run-test block and the dictionary radio, key and filter blocks, all scoped to the BO
		// model's app id.
		BOItemModel boItemModel = context.getBoItemModel();
		UserContext uc = context.getUserContext();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("dataSource",
				UIDBSourceUtil.getRadioImplUISettingDBSource(
						"", boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("jsonDataSource", UIJsonDataSourceUtil.getDataSourceSelect("",boModel.getAppId(),
				context.getUserContext().getUID()));
		macroLibraries.put("runtest", UIDBSourceUtil.getRunTest("radio"));
		macroLibraries.put("dictRadioHtml", UIDictUtil.getDictRadioHtml());
		macroLibraries.put("dictKey", UIDictUtil.getDictKeyHtml(boModel.getAppId()));
		macroLibraries.put("dictKeyFilter", UIDictUtil.getDictFilterHtml(uc, "", boModel.getAppId()));

		macroLibraries.put("appId",boModel.getAppId());

		return getCommonConfigWebPage(context, macroLibraries);
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		// Uses the overridden getConfigJson, so "data" is the array of objects with value and
		// label that the milestone block reads.
		JSONObject configJson = getConfigJson(boItemModel, context);
		// A missing isRM key counts as false.
		boolean isRM = configJson.get("isRM")==null?false:configJson.getBooleanValue("isRM");

		/*****************
		 * 里程碑是否启用
		 *****************/
		boolean isMilestone=configJson.containsKey("isMilestone")&&configJson.getBooleanValue("isMilestone");
		// Milestone mode turns each option into a node {id, name, status}, and every node starts
		// at status 3 (greyed).
		if(isMilestone) {
			JSONArray data=configJson.getJSONArray("data");
			JSONArray array=new JSONArray();
			for(int i=0; i<data.size(); i++) {
				JSONObject item=data.getJSONObject(i);
				String val=item.getString("value");
				String label=item.getString("label");
				JSONObject json=new JSONObject();
				json.put("id",val);
				json.put("name",label);
				json.put("status",3);//默认置灰
				array.add(json);
			}

			String value=context.getValue();
			// With a current value, nodes before the match become 1 (done), the match becomes 2
			// (in progress) and later nodes keep 3. For options A, B, C and value B this gives
			// A=1, B=2, C=3. If no node matches, all of them end as 1.
			if(!UtilString.isEmpty(value)) {
				for(int i=0; i<array.size(); i++) {
					JSONObject milestoneNode=array.getJSONObject(i);
					if(milestoneNode.getString("id").equals(value)) {
						milestoneNode.put("status",2);
						break;
					}
					else { //状态值，1已完成，2进行中，3为置灰
						milestoneNode.put("status",1);
					}
				}
			}
			// The nodes ride inside configJson, which the desktop init call below serializes.
			configJson.put("milestoneDatas",array);
		}
		
		// Editable mobile fields that are neither RM nor milestone get the script from
		// getMobileInitRadio. The readonly mobile case adds nothing here, so the method returns an
		// empty string.
		if (isMobile(context.getUserContext()) && !isRM && !isMilestone) {// 移动端初始化不同
			if (!readonly) {
				return getMobileInitRadio(context, readonly);
			}
		} else {
			// The config is run through executeAtScript and JSON-encoded before being embedded.
			// The value is JavaScript-encoded, and String.valueOf turns a null value into the text
			// "null".
			initScript.append("UIInit.initUIComponentRadio('" + boItemModel.getName() + "',"
					+ Html.encodeForJSON(SDK.getRuleAPI().executeAtScript(configJson.toString())) + "," + "'"
					+ Html.encodeForJavaScript(String.valueOf(context.getValue())) + "'," + readonly + ");\n");
		}
		return initScript.toString();
	}



	/**
	 * Builds the mobile init script for an editable radio field. It loads options the same way
	 * getUI does and serializes them for the mobile dialog, or binds a per-row click handler when
	 * the field sits in a grid.
	 */
	public String getMobileInitRadio(UIContext context, boolean readonly) {
		StringBuilder initScript = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = this.getConfigJson(boItemModel, context);
		StringBuilder html = new StringBuilder();
		// The loaders get the raw config, not the override. getCommonAndConstant reads "data" as a
		// delimited string and getCommonAndSql reads it as an object.
		JSONObject config = super.getConfigJson(boItemModel, context);
		if (configJson != null) {
			String dataType = configJson.getString("dataType");
			List<String[]> dataList = new ArrayList<String[]>();
			if (dataType.equals("sampleText")) {
				dataList = getCommonAndConstant(context, readonly, config, html);
			} else if (dataType.equals("dictKey")) {// 字典
				UIDictUtil.setConfigJsonDictData(context, config, boItemModel);
				dataList = getCommonAndDict(context, readonly, config, html);
			} else if (dataType.equals("json")) {
				dataList = getCommonAndJson(context, readonly, config, html);
			}  else {// 数据源
				dataList = getCommonAndSql(context, readonly, config, html);
			}
			
			// Options are serialized as {key, value} with labels HTML-escaped. The separator is
			// fixed to a comma and multiple to false.
			JSONObject obj = new JSONObject();
			JSONArray dataArray = new JSONArray();
			for (int i = 0; i < dataList.size(); i++) {
				String[] data = dataList.get(i);
				JSONObject json = new JSONObject();
				String key = data[0];
				String value = Html.escape(data[1]);
				json.put("key", key);
				json.put("value", value);
				dataArray.add(json);
			}
			String separator =",";
			boolean multiple=false;
			obj.put("separator", separator);
			obj.put("multiple", multiple);
			obj.put("data", dataArray);
			obj.put("uiType", boItemModel.getComponentId());
			// The call arguments are the quoted field name followed by the options object; a grid
			// row appends its row id.
			String evenParams = "'" + boItemModel.getName() + "'," + obj.toString();
			// Matches the name and id of the text input that getRadioMobileChoose renders.
			String name = boItemModel.getName() + "_mobileopen";
			// 字典拼接
			if(!UtilString.isEmpty(configJson.getString("dkFieldValue")))
			{
				// When a dictionary field value is configured, a dictInit call carrying the item
				// and BO entity names is emitted before the dialog setup.
				configJson.put("boItemName", boItemModel.getName());
				configJson.put("boEntityName", BOCache.getInstance().get(boItemModel.getBoModelId()).getName());
				initScript.append("mobileRadioOrCheckboxUI.dictInit(" + configJson.toString() + ");\n");
			}
			// Grid rows share the input name, so the handler is scoped to the row element whose id
			// comes from the "boRowDataId" extend parameter. Calling off('click') before
			// on('click') keeps handlers from stacking when the script runs again.
			if (isMultiGrid(context)) {// grid中的radio或checkbox控件以click事件调用，按行数据id区分
				String boRowDataId = context.getExtendParams().get("boRowDataId").toString();
				evenParams += ",'" + boRowDataId + "'";
				initScript.append(
						"$('#" + boRowDataId + "').find(\"input[name='" + name + "']\").off('click').on('click',function(){\n");
				initScript.append("$(this).blur();\n");
				initScript.append("mobileRadioOrCheckboxUI.openDialog(" + evenParams + ");\n");
				initScript.append("})");
			} else {
				initScript.append("mobileRadioUI.init(" + evenParams + ");\n");
			}

		}
		return initScript.toString();
	}

	@Override
	public String getUI(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder html = new StringBuilder();
		JSONObject config = super.getConfigJson(boItemModel, context);
		// Uses the raw config; missing isRM or isMilestone flags count as false.
		boolean isRM = config.get("isRM")==null?false:config.getBooleanValue("isRM");
		boolean isMilestone = config.get("isMilestone")==null?false:config.getBooleanValue("isMilestone");
		// Without a dataType the field returns a localized message instead of markup.
		if (!config.containsKey("dataType")) {
			return I18nRes.findValue("_bpm.platform", context.getUserContext().getLanguage(), "单选按钮组:没有给出参考值，请在数据模型中配置此字段！");
		}

		// Any dataType other than sampleText, dictKey or json, including localJDBC, goes to the
		// SQL loader.
		String dataType = config.getString("dataType");
		List<String[]> dataList = new ArrayList<String[]>();
		if (dataType.equals("sampleText")) {
			dataList = getCommonAndConstant(context, readonly, config, html);
		} else if (dataType.equals("dictKey")) {// 字典
			// Dictionary options are filled into config by UIDictUtil before getCommonAndDict
			// reads "data".
			UIDictUtil.setConfigJsonDictData(context, config, boItemModel);
			dataList = getCommonAndDict(context, readonly, config, html);
		} else if (dataType.equals("json")) {
			dataList = getCommonAndJson(context, readonly, config, html);
		} else {// 数据源
			dataList = getCommonAndSql(context, readonly, config, html);
		}

		// Milestone mode renders only the hidden input; the milestone nodes reach the client
		// through getInitScript.
		if (isMilestone) {
			String pmHtml = getMilestoneHtml(context, readonly, boItemModel, dataList);
			html.append(pmHtml);
		} else {
			boolean isMobile = isMobile(context.getUserContext());
			if (isMobile) {// 移动端展现方式
				// Non-RM mobile fields return the tap-to-open markup directly, and that markup
				// applies its own required wrapper. RM fields use the slider and fall through to
				// the wrapper below.
				if (!isRM) {
					return getRadioMobileChoose(context, readonly, config, html, dataList);// 点击input响应弹框展现
				}
				getRadioMobile(context, readonly, config, html, dataList);// 滑动展现
			} else {
				// isMobile is always false on this branch.
				getRadioHtmls(context, readonly, html, config, dataList, isMobile);
			}
			StringBuilder isNull = new StringBuilder();
			// Editable fields that are not nullable are wrapped in a span with class required.
			if (!readonly && !boItemModel.isNullable()) {
				isNull.append("<span class='required'>").append(html.toString()).append("</span>");
				return isNull.toString();
			}
		}
		return html.toString();
	}

	/**
	 * Ignores the passed model and re-reads it from the context.
	 */
	private String getMilestoneHtml(UIContext context, boolean readonly, BOItemModel boItemModel, List<String[]> dataList) {
		StringBuilder html=new StringBuilder();
		boItemModel = context.getBoItemModel();
		// The class and extend code are spliced into the hidden input by text replacement, so they
		// only take effect if getHiddenUI's markup contains "<input " and "/>".
		String inputHtml = getHiddenUI(context);
		inputHtml = inputHtml.replace("<input ", "<input class='txt' ");
		String extentCode = boItemModel.getComponentExtendCode();
		if (!UtilString.isEmpty(extentCode)) {
			inputHtml = inputHtml.replace("/>", " " + extentCode + " />");
		}
		html.append(inputHtml);
		// The required wrapper here also carries the name_Tip id.
		if (!boItemModel.isNullable() && !readonly) {
			StringBuilder rHtml = new StringBuilder();
			rHtml.append("<span class='required' id='" + boItemModel.getName() + "_Tip'>").append(html.toString())
					.append("</span>");
			return rHtml.toString();
		}
		return html.toString();
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {

		// Grid cells are rendered by the combo box implementation, so a radio field displays in a
		// grid the same way a combo box does.
		FormUIComponentComboBoxImpl ui = new FormUIComponentComboBoxImpl(context);
		
		return ui.getGridDisplayHtmlValue(context, readonly, eventStart, eventEnd);
	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		// Uses the raw config, and the BO name stays empty when the model is not cached.
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}
		// The script refers to cellvalue and record, which must be in scope where the client
		// evaluates it.
		return "UIValidate.validateUIRadioGroup('" + boName + "','" + boItemModel.getName() + "','"
				+ getI18NValue(context, boItemModel.getTitle()) + "'," + Html.encodeForJSON(configJson.toString())
				+ ",cellvalue, record)\n";
	}

	private void getRadioHtmls(UIContext context, boolean readonly, StringBuilder html, JSONObject config,
			List<String[]> dataList, boolean isMobile) {
		BOItemModel boItemModel = context.getBoItemModel();
		// num is the number of radios per table row; each cell's width is 100/num percent by
		// integer division, so num 3 gives 33%.
		int num = config.getIntValue("num");
		String tdStyle = "width:" + (100 / num) + "%;vertical-align: top;";
		if (!isMobile) {
			html.append("<table style='width:100%;table-layout: fixed;word-wrap: break-word;'>");
		}
		int dsize = dataList.size();
		for (int i = 0; i < dsize; i++) {
			String[] data = dataList.get(i);
			if (!isMobile) {
				// A row opens at every multiple of num and closes after each num-th item.
				if (i % num == 0) {
					html.append("<tr>");
				}
			}
			getRadioUIHtml(context, readonly, html, boItemModel, data[0], tdStyle, data[1], i);
			if (!isMobile) {
				if (((i + 1) % num) == 0 && i != 0) {
					html.append("</tr>");
				}
			}
		}

		// Closes a partly filled last row. With 5 options and num 2, the rows are [0,1], [2,3] and
		// [4], and the last one is closed here.
		if (dsize != 0 && dsize % num != 0) {
			html.append("</tr>");
		}

		if (!isMobile) {
			html.append("</table>");
		}
	}

	private void getRadioMobile(UIContext context, boolean readonly, JSONObject config, StringBuilder html,
			List<String[]> dataList) {
		BOItemModel boItemModel = context.getBoItemModel();
		String oldvalue = context.getValue();
		// Readonly mobile shows the label of the option whose key equals the value, or an empty
		// label if none matches. A hidden input next to it keeps the raw value.
		if (readonly) {
			String showValue = "";
			if (UtilString.isEmpty(oldvalue)) {
				oldvalue = "";
			}
			int dsize = dataList.size();
			for (int i = 0; i < dsize; i++) {
				String[] data = dataList.get(i);
				if (oldvalue.equals(data[0])) {
					showValue = data[1];
					break;
				}
			}
			html.append("<input type='hidden' value='" + Html.escape(context.getValue()) + "' name='" + boItemModel.getName() + "'"
					+ " id='" + boItemModel.getName() + "'" + " componentid='" + boItemModel.getComponentId() + "'>");
			html.append("<label " + "id='" + boItemModel.getName() + "_Readonly" + "'>" + Html.escape(showValue) + "</label>");
			return;
		}
		// Editable mobile renders a horizontal slider of option divs between left and right
		// arrows; the left arrow starts disabled.
		String id = "id='" + boItemModel.getName() + "'";
		html.append("<div class=\"moveSliderDiv\" ").append(id).append(" name=\"form_ui_moveSliderDiv\">");
		html.append("<div class=\"moveSlider\" name=\"form_ui_moveSlider\">");
		html.append("<div class=\"lr left mdisable\" boItemName = '" + boItemModel.getName()
				+ "' name=\"form_ui_left\"><span class='awsui-iconfont lr-left-icon'>&#xe715;</span></div>");
		html.append("<div class=\"sliders\"" + "  name='form_ui_sliders_" + boItemModel.getName() + "'>");
		if (UtilString.isEmpty(oldvalue)) {
			oldvalue = "";
		}
		int dsize = dataList.size();
		for (int i = 0; i < dsize; i++) {
			String[] data = dataList.get(i);
			// The first option gets noborder, and the option matching the current value gets
			// select.
			String isNoBorder = i != 0 ? "" : "noborder";
			String cla = "";
			if (oldvalue.equals(data[0])) {
				cla = "select ";
			}
			html.append("<div class=\"slider " + cla).append(isNoBorder)
					.append("\" name=\"form_ui_slider\" value=\"").append(data[0]).append("\">").append(data[1])
					.append("</div>");
		}
		html.append("</div>");
		html.append("<div class=\"lr right\" boItemName = '" + boItemModel.getName()
				+ "' name=\"form_ui_right\"><span class='awsui-iconfont lr-right-icon'>&#xe717;</span></div>");
		html.append("</div>");
		html.append("<input type=\"hidden\" name=\"" + boItemModel.getName() + "\"/>");
		html.append("</div>");
	}
	
	/**
	 * 移动端点击响应模态框
	 */
	private String getRadioMobileChoose(UIContext context, boolean readonly, JSONObject config, StringBuilder html,
			List<String[]> dataList) {
			// Builds a readonly text box showing the chosen label, which the mobile dialog fills.
			// A hidden input holds the real key.
			JSONArray dataArray = new JSONArray();
			BOItemModel boItemModel = context.getBoItemModel();
			String innerClass = getInnerHtml(config, boItemModel, "txt", "mui-input-right", true,
					readonly);
			String uiValue = context.getValue();
		String separator =",";
		// Only adv mode reads a custom separator from config; otherwise a comma is used.
		if("adv".equals(config.getString("mode"))) {//adv模式下使用自定义分隔符
			separator = config.getString("separator");
		}

			// 处理数据源数据，修改数据格式
			String uiText = "";
			// uiText becomes the escaped label of the option whose key equals the value, and stays
			// empty when none matches.
			for (int i = 0; i < dataList.size(); i++) {
				String[] data = dataList.get(i);
				JSONObject json = new JSONObject();
				String key = data[0];
				String value = Html.escape(data[1]);
				json.put("key", key);
				json.put("value", value);
				if (key.equals(uiValue)) {
					uiText = value;
				}
				dataArray.add(json);
			}
			StringBuilder uiHtml = new StringBuilder();
			String uiName = boItemModel.getName();
		boolean isMultiChose = false;//adv模式下是否多选
		// Multi-choice is only possible in adv mode with multiple set.
		if ("adv".equals(config.getString("mode")) && config.getBoolean("multiple")) {
			isMultiChose = true;
		}
			if (!readonly) {// 可写移动端
				uiHtml.append("<div class='mui-icon-div'>");
			// The isMultichose and separator attributes tell the client dialog how to join
			// selections.
			uiHtml.append("<input type='text' isMultichose = '"+isMultiChose+"' separator ='"+separator+"' ");
				String componentExtendCode = context.getBoItemModel().getComponentExtendCode();			
				String style = " style='position:relative;";
				if (!UtilString.isEmpty(componentExtendCode)) {
					// Every style="..." in the extend code is appended after position:relative.
					// For example, style="color:red" yields style='position:relative;color:red'.
					String REGEX = "style=\"(.*?)\"";
					Pattern pattern = Pattern.compile(REGEX);
					Matcher matcher = pattern.matcher(boItemModel.getComponentExtendCode());
					while (matcher.find()) {
						style += matcher.group(1);
					}
				}
				style += "'";
				uiHtml.append(style);
				// The visible input holds the label and is readonly, so it never carries the
				// submitted value itself.
				uiHtml.append(innerClass + " name='" + uiName + "_mobileopen" + "' uitype='"+boItemModel.getComponentId()+"' " + " value='"
						+ uiText + "' id='" + uiName + "_mobileopen" + "' readonly />");
							//存储配置信息
				uiHtml.append("<input type='hidden' name='CONFIG_"+BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName()+boItemModel.getName()+"' value = '"+config.toJSONString()+"' id='CONFIG_"+BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName()+boItemModel.getName()+"' >");
				uiHtml.append("<span class='mui-icon-span'>");
				uiHtml.append("<span class='mui-icon mui-input-right'></span>");// 拼接小箭头
				uiHtml.append("</span>");
				uiHtml.append("</div>");
			} else {// 只读，仅显示文本
				// Readonly shows only the label text.
				uiHtml.append("<label " + "id='" + uiName + "_Readonly" + "'>" + uiText + "</label>");
			}
			
		// The hidden input named after the field holds the escaped key and the separator for the
		// client.
		uiHtml.append("<input separator= '" + separator + "'  type='hidden' name='" + uiName + "' value='" + Html.escape(uiValue) + "' id='" + uiName
				+ "'/>");// 隐藏域
			// Required wrapping is done here because getUI returns this markup without its own
			// wrapper.
			if (!boItemModel.isNullable() && !readonly) {// 可写必填
				StringBuilder required = new StringBuilder();
				required.append("<span class='required'>").append(uiHtml.toString()).append("</span>");
				return required.toString();
			}
			return uiHtml.toString();
	}

	/**
	 * Parses the constant list. Entries are split on '|' and key from label on ':'; blank entries
	 * are skipped. An entry without ':' uses its text as both key and label, so "A:Apple|B" yields
	 * {A, Apple} and {B, B}. The list is escaped before splitting and each piece unescaped
	 * afterwards.
	 */
	private List<String[]> getCommonAndConstant(UIContext context, boolean readonly, JSONObject config,
			StringBuilder html) {
		List<String[]> dataList = new ArrayList<String[]>();
		UtilString us = new UtilString(config.getString("data"));
		us = FormUIComponentUtil.EscapeComponentList(us);// 换成特殊字符
		List<String> items = us.split("|");
		for (int i = 0; i < items.size(); i++) {
			String key = "";
			String displayValue = "";
			String data = items.get(i);
			data = data.trim();
			if (data.length() > 0) {
				UtilString itemText = new UtilString(data);
				List<String> keyAndLabel = itemText.split(":");
				// An empty split keeps the raw text as the label with an empty key.
				if (keyAndLabel.size() == 0) {
					displayValue = itemText.toString();
				} else if (keyAndLabel.size() == 1) {
					key = displayValue = FormUIComponentUtil.UnescapeComponentList(keyAndLabel.get(0).toString());
				} else {
					key = FormUIComponentUtil.UnescapeComponentList(keyAndLabel.get(0).toString());
					displayValue = FormUIComponentUtil.UnescapeComponentList(keyAndLabel.get(1).toString());
				}
				putData(context, readonly, config, dataList, key, displayValue);
			}

		}
		return dataList;
	}

	/**
	 * Decides whether an option is listed. Only readonly, non-milestone fields that have a value
	 * and readonlyDisplayAll set to false keep just the option whose key equals the value. For
	 * example, value B with that flag false lists only B; in every other case all options are
	 * kept.
	 */
	private void putData(UIContext context, boolean readonly, JSONObject config, List<String[]> dataList, String key,
			String displayValue) {
		String value = context.getValue();
		boolean isMilestone = config.get("isMilestone")==null?false:config.getBooleanValue("isMilestone");
		/*
		 * 如果是只读展现，增加了“只读时全部显示”的配置
		 */
		boolean readonlyDisplayAll = (config.getBoolean("readonlyDisplayAll") == null) ? true
				: config.getBooleanValue("readonlyDisplayAll");
		if (readonly && !isMilestone) {
			if (UtilString.isEmpty(value)) {
				dataList.add(new String[] { key, displayValue });
			} else {
				if (readonlyDisplayAll) {
					dataList.add(new String[] { key, displayValue });
				} else {
					if (key.equals(value)) {
						dataList.add(new String[] { key, displayValue });
					}
				}
			}
		} else {
			dataList.add(new String[] { key, displayValue });
		}
	}
	
	private List<String[]> getCommonAndJson(UIContext context, boolean readonly, JSONObject config, StringBuilder html) {	
		// Overwrites "data" in the caller's config with the fetched rows, so the config object is
		// changed for later readers.
		config.put("data", UIJsonDataSourceUtil.getDataSource(context.getUserContext(), config));
		JSONArray data=config.getJSONArray("data");
		List<String[]> dataList = new ArrayList<String[]>();
		for (int i=0; i<data.size(); i++) {
			String key = "";
			String displayValue = "";
			JSONObject dictJo = data.getJSONObject(i);
			key = dictJo.getString("value");
			displayValue = dictJo.getString("label");
			putData(context, readonly, config, dataList, key,
					displayValue);
		}
		return dataList;
	}

	private List<String[]> getCommonAndDict(UIContext context, boolean readonly, JSONObject config, StringBuilder html) {
		// 字典key展现
		JSONArray dictJa = config.getJSONArray("data");
		List<String[]> dataList = new ArrayList<String[]>();
		for (int i = 0; i < dictJa.size(); i++) {
			String key = "";
			String displayValue = "";
			JSONObject dictJo = dictJa.getJSONObject(i);
			key = dictJo.getString("value");
			displayValue = dictJo.getString("label");
			putData(context, readonly, config, dataList, key,
					displayValue);
		}
		return dataList;
	}

	private List<String[]> getCommonAndSql(UIContext context, boolean readonly, JSONObject config, StringBuilder html) {
		List<String[]> dataList = new ArrayList<String[]>();
		String dataType = config.getString("dataType");
		String display = config.getString("display");
		JSONObject mapping = config.getJSONObject("mapping");
		JSONObject data = config.getJSONObject("data");
		// The stored SQL is Base64-decoded and run through executeAtScript with getContext()
		// before it is executed.
		String sql = UIDBSourceUtil.decodeBase64Sql(data.getString("sql"));
		sql = SDK.getRuleAPI().executeAtScript(sql, getContext());
		String source = mapping.getString("source");
		String ccId = "";

		// localJDBC uses the "local" connection id; other source types take the id from the data
		// object.
		if (dataType.equals("localJDBC")) {
			ccId = "local";
		} else {
			ccId = data.getString("id");
		}
		Connection conn = null;
		try {
			conn = UIDBSourceUtil.open(ccId, context.getUserContext());
			DBSql.query(conn, sql, new ResultSetHandler() {
				public void handle(ResultSet rset) throws SQLException {
					while (rset.next()) {
						String key = "";
						String displayValue = "";
						// The mapping's source column gives the key. An empty display column makes
						// the key double as the label.
						if ("".equals(display)) {
							key = rset.getString(source);
							displayValue = key;
						} else {
							displayValue = rset.getString(display);
							key = rset.getString(source);
						}
						putData(context, readonly, config, dataList, key,
								displayValue);
					}
				}
			});
		} catch (Exception e) {
			// On failure the error text goes into the caller's html buffer and the rows read so
			// far are still returned. getUI places that text ahead of the radios, while
			// getMobileInitRadio's buffer is discarded.
			e.printStackTrace(System.err);
			html.append(I18nRes.findValue("_bpm.platform", "配置错误") + "[" + e.getMessage() + "]>");
		} finally {
			// The connection is closed whether the query succeeded or failed.
			UIDBSourceUtil.close(ccId, conn);
		}
		return dataList;
	}

	private void getRadioUIHtml(UIContext context, boolean readonly, StringBuilder html, BOItemModel boItemModel,
			String value, String tdStyle, String displayValue, int index) {
		boolean isMobile = isMobile(context.getUserContext());
		// Desktop wraps each radio in a table cell, and only the first cell gets the name_Tip id;
		// mobile uses a div row.
		if (!isMobile) {
			html.append("<td style='" + tdStyle + "'")
					.append((index == 0) ? " id='" + boItemModel.getName() + "_Tip'" : "").append(">");
		} else {
			html.append("<div class='mui-input-row mui-radio mui-left'>");
		}
		html.append(getRadioComponentHtml(context, boItemModel, value, displayValue, index, readonly));
		if (!isMobile) {
			html.append("</td>");
		} else {
			html.append("</div>");
		}
	}

	private String getRadioComponentHtml(UIContext context, BOItemModel boItemModel, String value, String displayValue,
			int index, boolean isReadOnly) {
		boolean isMobile = isMobile(context.getUserContext());
		StringBuilder html = new StringBuilder();
		// Labels are emitted inside an <I18N#...> token rather than as plain text. A radio is
		// checked only when the current value is non-empty and equals its key.
		if (isMobile) {
			html.append("<label> ").append("<I18N#").append(displayValue).append(">");
			html.append("</label>");
			html.append("<input type='radio' ");
			html.append(boItemModel.getComponentExtendCode());
			if (!"".equals(context.getValue())) {
				if (value.equals(context.getValue())) {
					html.append(" checked='checked' ");
				}
			}
			html.append(" name='").append(boItemModel.getName()).append("' ");
			html.append(" id='").append(boItemModel.getName()).append("_" + index + "' ");
			html.append(" value='").append(value).append("'");
			html.append(" />");
		} else {
			String labelClass="class='awsui-radio-label'";
			// Readonly desktop shows an image of the checked or unchecked state, hidden when the
			// portal property radioHiddenReadonly is "true". A disabled, hidden radio keeps the
			// checked state.
			if (isReadOnly) {
				html.append("<img");
				if("true".equals(SDK.getAppAPI().getProperty("_bpm.portal", "radioHiddenReadonly"))) {
					html.append(" style='display:none;'");//隐藏只读状态下的单选框图标
				}
				if (!"".equals(context.getValue())) {
					if (value.equals(context.getValue())) {
						html.append(" src='../apps/_bpm.portal/img/icheck_radio_check.png'>");
					} else {
						html.append(" src='../apps/_bpm.portal/img/icheck_radio_uncheck.png'>");
					}
			} else {
				html.append(" src='../apps/_bpm.portal/img/icheck_radio_uncheck.png'>");
			}
				html.append("<input style='display:none;' type='radio' disabled");
				if (!"".equals(context.getValue())) {
					if (value.equals(context.getValue())) {
						html.append(" checked='checked' ");
					}
			}
			html.append(" name='").append(boItemModel.getName()).append("' ");
			html.append(" id='").append(boItemModel.getName()).append("_" + index + "' ");
			html.append(" value='").append(value).append("'");
			html.append(" />");
				html.append("<label ").append(labelClass).append(" for=" + boItemModel.getName() + "_" + index + ">")
						.append("<I18N#").append(displayValue).append(">");
				html.append("</label>");
			} else {
				html.append("<input class='awsui-radio' type='radio' ");
				html.append(boItemModel.getComponentExtendCode());
				if (!"".equals(context.getValue())) {
					if (value.equals(context.getValue())) {
						html.append(" checked='checked' ");
					}
			}
			// The tooltip is evaluated by executeAtScript against the context and HTML-escaped
			// before becoming the title.
			if (!UtilString.isEmpty(boItemModel.getTooltip())) {
				html.append(" title='")
                        .append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context)))
                        .append("' ");
				}
				html.append(" name='").append(boItemModel.getName()).append("' ");
				html.append(" id='").append(boItemModel.getName()).append("_" + index + "' ");
				html.append(" value='").append(value).append("'");
				html.append(" />");
				html.append("<label ").append(labelClass).append(" for=" + boItemModel.getName() + "_" + index + ">")
                        .append("<I18N#").append(displayValue).append(">");
				html.append("</label>");
			}
		}
		return html.toString();
	}
	 
	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
		// Replaces "data" with the array that GridCheckboxGroups builds from the
		// at-script-evaluated component setting. getInitScript and getMobileInitRadio use this
		// override, while getUI and the loaders use the raw super config.
		JSONObject config = super.getConfigJson(boItemModel, context);
		// 配置数据统一到gridcheckboxs的配置
		GridCheckboxGroups gridCheckboxGroups = new GridCheckboxGroups();
		String data = gridCheckboxGroups.getConfig(context,
				SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), context));
		config.put("data", UtilSerialize.parseArray(data));
		return config;
	}

	@Override
	public String getCustomUIJoinScript(UIContext context) {
		// No custom join script is produced; the result is always an empty string.
		StringBuffer html = new StringBuffer();
		return html.toString();
	}
}
