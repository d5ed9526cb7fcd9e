/*
 * Renders the mobile multi-select dictionary page. getMainPage reads the UI config and dictionary
 * model and renders the first page of rows through getGridRows. It then fills a macro map and
 * merges it into a template. getGridRow turns each data row into a card: a label/value table of
 * the visible fields, plus a checkbox whose value joins, with the separator, the values of the
 * fields that have a target name. getPage serves later pages for scrolling. The inherited fields
 * totalPage, DWIDs, targetFields, selectFields and sourceTableId are put into the map only after
 * initTargetAndSelectFiedlds and getGridRows have run.
 */
package com.evvalio.bpms.commons.dictionary.impl.checkgrid;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.DictionaryContext;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.DictCommonUtil;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

/**
 * 移动端多选字典
 */
public class MultiChoiceDictionaryMobileImpl extends AbstractDictionaryObject {

	/**
	 * Keeps the dictionary context, from which every method reads the app id, XML file, user,
	 * process and task.
	 */
	public MultiChoiceDictionaryMobileImpl(DictionaryContext context) {
		super(context);
	}

	/**
	 * uiConfig must be JSON, and runModel and custom must be non-null, because they are parsed or
	 * dereferenced without checks.
	 */
	@Override
	public String getMainPage(String uiConfig, boolean isFuzzySearch, String runModel,
			Map<String, String> custom) {
		JSONObject config = JSONObject.parseObject(uiConfig);
		// The separator joins a row's target-field values into its checkbox value in getGridRow.
		String symbo = UtilJson.optString(config, "separator");

		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), true);
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		String searchValue = "";
		//如果是模糊查询
		if(isFuzzySearch){
			// The condition must be non-null; it is parsed as a JSON array and only the first
			// element's value is used, so [{"value":"abc"},{"value":"x"}] gives searchValue "abc".
			String condition = context.getCondition();
			if (!condition.equals("")) {
				JSONArray array = JSONArray.parseArray(condition);
				if(array.size()>0){
					searchValue = UtilJson.optString(array.getJSONObject(0), "value");
				}
			}
		}
		
		// Page size from the model, passed to the template as pager.
		int pager = dictModel.getPage();

		// 初始化相关的展示字段和返回字段（targetFields:返回字段；selectFields:展示字段）
		this.initTargetAndSelectFiedlds(true);
		// The initial render always shows page 1; later pages come through getPage.
		JSONObject json = this.getGridRows(1, isFuzzySearch, custom, symbo);
		String content = json.getString("content");
		
		// With no rows, a hidden centered no-data div with the localized text replaces the row
		// content.
		macroLibraries.put("content", "".equals(content)?"<div id='dict_NoData' style='text-align:center;display:none;'>"+I18nRes.findValue("_bpm.portal",
						context.getUserContext().getLanguage(), "暂无数据")+"</div>":content);
		macroLibraries.put("sid", this.getSIDFlag());
		macroLibraries.put("parentBoItemName", config.getString("boItemName"));
		// Passed as an I18N token built from the XML file name rather than translated here.
		macroLibraries.put("page_title", "<I18N#" + context.getXmlFile() + ">");
		macroLibraries.put("pageIndex", context.getPageIndex());
		macroLibraries.put("processId",
				(context.getProcessInstance() == null ? "" : context.getProcessInstance().getId()));
		macroLibraries
				.put("taskId", (context.getTaskInstance() == null ? "" : context.getTaskInstance().getId()));
		macroLibraries.put("js", this.getDiyJavaScript());
		// Escaped so the bound value can be embedded in the page's JavaScript.
		macroLibraries.put("bindValue", JavascriptEscape.escape(context.getBindValue()));
		macroLibraries.put("xmlFile", context.getXmlFile());
		macroLibraries.put("thead", this.getHeader());// 表头
		macroLibraries.put("conditionGroup", this.getConditionGroup()); // 查询框
		// Read from inherited state after getGridRows has run.
		macroLibraries.put("totalPage", totalPage); // 总页数
		macroLibraries.put("pager", pager);// 每页行数
		macroLibraries.put("DWIDs", DWIDs);// 过滤条件
		macroLibraries.put("appId", context.getAppId());
		macroLibraries.put("boId", context.getBoId());
		macroLibraries.put("uiConfig", uiConfig);
		macroLibraries.put("fields", this.getfields());
		macroLibraries.put("searchValue", searchValue);

		String jsBefore = dictModel.getJsBefore() == null ? "" : dictModel.getJsBefore();
		String jsAfter = dictModel.getJsAfter() == null ? "" : dictModel.getJsAfter();
		// 如果是预览，则不执行脚本
		if (runModel.equals("simulated")) {
			jsBefore = "";
			jsAfter = "";
		}
		// 否则，执行前置和后置脚本
		else {
			jsBefore = SDK.getRuleAPI().executeAtScript(jsBefore, context.getUserContext(), context.getProcessInstance(),
					context.getTaskInstance(), null);
			jsAfter = SDK.getRuleAPI().executeAtScript(jsAfter, context.getUserContext(), context.getProcessInstance(),
					context.getTaskInstance(), null);

		}
		macroLibraries.put("JsBefore", jsBefore);
		macroLibraries.put("JsAfter", jsAfter);
		macroLibraries.put("targetFields", targetFields);
		macroLibraries.put("selectFields", selectFields);
		macroLibraries.put("sourceTableId", sourceTableId);

		macroLibraries.put("fieldList", DictCommonUtil.getFiles(context, true, ""));
		macroLibraries.put("searchList", DictCommonUtil.getSearchFiles(context, true, ""));
		macroLibraries.put("uiList", DictCommonUtil.getUIFiles(context, true, ""));
		macroLibraries.put("containerType", context.getContainerType());
		macroLibraries.put("containerId", context.getContainerId());
		macroLibraries.put("condition", context.getCondition());
		macroLibraries.put("iScroll", super.getIScroll());

		// The list area is shown only when the config mode is "list" and is hidden with
		// display:none otherwise.
		macroLibraries.put("display", UtilJson.optString(config, "mode").equals("list") ? "" : "none");
		macroLibraries.put("runModel", runModel);
		// Missing custom entries become empty strings so the template always receives a value.
		String customField = (custom.get("customField") == null ? "" : custom.get("customField"));
		String customVal = (custom.get("customVal") == null ? "" : custom.get("customVal"));
		macroLibraries.put("customField", customField);
		macroLibraries.put("customVal", customVal);
		macroLibraries.put("isFuzzySearch", isFuzzySearch);
		macroLibraries.put("isGrid", context.getIsGrid());
		macroLibraries.put("rowIndx", custom.get("rowIndx") == null ? "" : custom.get("rowIndx"));
		String boDefName = "";
		// A boDefName passed in custom takes precedence; otherwise the name is looked up in
		// BOCache by the config's boDefId, and it stays empty when neither is given.
		if(UtilString.isEmpty(custom.get("boDefName"))){
			// 参数中未传入时，根据配置中的业务对象定义id取名称
			if (!UtilString.isEmpty(UtilJson.optString(config, "boDefId"))) {
				boDefName = BOCache.getInstance().get(config.getString("boDefId")).getName();
			}
		}else{
			boDefName = custom.get("boDefName");
		}
		
		// 当前用户为字典创建者时可共享已有数据
		boolean shared = false;
		String createUser = dictModel.getCreateUser();
		String uid = context.getUserContext().getUID();
		if (UtilString.isNotEmpty(createUser) && UtilString.isNotEmpty(uid) && createUser.equalsIgnoreCase(uid)) {
			shared = true;
		}
		macroLibraries.put("shared", shared);
		macroLibraries.put("boDefName", boDefName);
		macroLibraries.put("extictTag", false);
		
		return mergeTemplate("_bpm.portal", "client.xmldict.multichoice.mobile.htm", macroLibraries);
	}

	/**
	 * Builds one table row: a 85% cell holding the field table and a 15% cell holding the
	 * checkbox.
	 */
	@Override
	public String getGridRow(DataResult dataResult, StringBuilder colGroup, int currentLine,
			Map<String, String> custom, String symbo) {
		
		StringBuilder row = new StringBuilder();
		String returnVal = "";
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), true);
		List<DictFieldModel> fields = dictModel.getFieldList();
		// Filled lazily from the row's ID column the first time an attachment-storage or file
		// field is met; otherwise it stays empty in the checkbox boId attribute.
		String boId = "";
		//innerTable用于在多选控件中展示字段
		StringBuffer innerTable  = new StringBuffer();
		boolean isHtml = false;
		if (fields != null && fields.size() > 0) {
			innerTable.append("<table style='width:100%;'>");
			for (int i = 0; i < fields.size(); i++) {
				DictFieldModel model = fields.get(i);
				// Hidden fields get no table row, but they still contribute to returnVal when they
				// have a target name.
				if(!model.isHidden()){
					innerTable.append("<tr style='height:30px;line-height:30px;'>");
				}
				Object obj = dataResult.getFiledValue(model);
				String value = changeObjectToString(obj, model, dictModel);
				isHtml = false;
				boolean isFile = false;// 关联字典附件
				String showValue = value;// 显示值
				// Business object fields are matched to dictionary fields by name, ignoring case.
				BOModel boModel = super.getBoModelBySql(dictModel.getData());// 获取绑定业务对象
				if (boModel != null) {
					for (BOItemModel mmo : boModel.getBoItems()) {
						if (mmo.getName().equalsIgnoreCase(model.getName())) {
							// 判定是否存在业务字段启用附件存储设置
							if (mmo.isFileStorage()) {
								if("".equals(boId)){
									boId = (String) dataResult.getFiledValue("ID");
								}
								Object detailValue = SDK.getBOAPI().query(boModel.getName(), true).detailByField(boId, mmo.getName());
								value = (detailValue != null) ? (String) detailValue : value;
								isHtml = true;
							}
							// For file component fields, only the display value swaps "@@@@" for
							// commas, so "a.pdf@@@@b.pdf" shows as "a.pdf,b.pdf" while value keeps
							// the raw text.
							if (mmo.getComponentId().equals("AWSUI.File")) {
								if("".equals(boId)){
									boId = (String) dataResult.getFiledValue("ID");
								}
								isFile = true;
								showValue = (value != null) ? value.replaceAll("@@@@", ",") : value;
							}
						}
					}
				}

				// The raw value is kept before display formatting, for use when the field has a
				// target name.
				String targetValue = value;
				if (value == null) {
					value = "";
				}
				// Newlines and "__eol__" markers both become <br> for display.
				value = new UtilString(value).replace("\n", "<br>");
				value = new UtilString(value).replace("__eol__", "<br>");
				// A leading dot gets a zero prefix, so ".5" becomes "0.5".
				if (value.indexOf(".") == 0) {
					value = "0" + value;
				}
				// 日期类型的值去掉" 00:00:00"
				if ("日期".equals(model.getNameType()) && !UtilString.isEmpty(obj)
						&& value.lastIndexOf("00:00:00") > 0) {
					showValue = new UtilString(value).replace("00:00:00", "").trim();
					value = new UtilString(value).replace("00:00:00", "").trim();
				}
				// Removes ".0" from date values, such as the fractional seconds of a timestamp
				// string.
				if("日期".equals(model.getNameType()) && !UtilString.isEmpty(obj) && value.lastIndexOf(".0") > 0){
					showValue = new UtilString(value).replace(".0", "").trim();
					value = new UtilString(value).replace(".0", "").trim();
				}

				// Fields with a target name fall back to the raw value with only "__eol__"
				// converted, so newlines and the zero prefix are not applied; date values are
				// reformatted from obj, which must then be a Date.
				if (!model.getTargetName().equals("")) {
					value = targetValue;
					if (value == null) {
						value = "";
					}
					value = new UtilString(value).replace("__eol__", "<br>");
					if ("日期".equals(model.getNameType()) && !UtilString.isEmpty(value)) {
						value = UtilDate.datetimeFormat((Date) obj);
					}
					if("日期".equals(model.getNameType()) && !UtilString.isEmpty(obj) && value.lastIndexOf(".0") > 0){
						showValue = new UtilString(value).replace(".0", "").trim();
						value = new UtilString(value).replace(".0", "").trim();
					}
				}
				// Each target value is prefixed with the separator, so "," with values A and B
				// builds ",A,B", which becomes "A,B" once the leading separator is cut below.
				if (!StringUtil.isEmpty(model.getTargetName())) {
					returnVal = returnVal + symbo + (isHtml?value:Html.htmlEscape(value));
				}
				String width = model.getWidth();
				if (UtilString.isEmpty(width)) {
					width = "";
				} else if (width.indexOf("%") > 0) {
					width = width + "%";
				} else {
					width = width + "px";
				}
				if(!model.isHidden()){
					// 附件存储的HTML内容不转义
					if(!isHtml){
						value = Html.htmlEscape(value);
						showValue =Html.htmlEscape(showValue);
					}
					// Label cell with the field title translated for the user's language.
					innerTable.append("<td style='width:80px;color: #909090;'>").append(I18nRes.findValue(context.getAppId(),
							context.getUserContext().getLanguage(), model.getTitle())).append("</td>\n");
					// The display value is itself looked up as an i18n key, and the cell is empty
					// when the value is empty.
					innerTable.append("<td style='color:#333333;'>").append(
							(value != null && !"".equals(value)) ? I18nRes.findValue(context.getAppId(),
									context.getUserContext().getLanguage(), showValue) : "").append("</td>\n");
					innerTable.append("</tr>");
				}
			}
			innerTable.append("</table>");
		}

		// Removes the leading separator added by the first append; with an empty separator,
		// substring(0) leaves the text unchanged.
		if (returnVal.startsWith(symbo)) {
			returnVal = returnVal.substring(symbo.length(), returnVal.length());
		}
		row.append("<tr>");
		try{
			row.append("<td style='width:85%; border-bottom: 15px solid #F8F8F8;'>").append(innerTable).append("</td>");
		}catch(Exception e){
			e.printStackTrace();
		}
		// The checkbox id is numbered by currentLine, and its value carries the joined target
		// values read on selection.
		row.append("<td  style='width:15%; border-bottom: 15px solid #F8F8F8;'><div ><input type='checkbox' class='awsui-checkbox'  style='right:0px; top:-13px;' name='multiChoice' boId='").append(boId).append("'  id='multiChoice"+currentLine+"' value='"+returnVal+"'></div></td>\n");
		row.append("</tr>\n");
		return row.toString();
	}

	/**
	 * Builds the field table on its own: every field gets a table row, but hidden fields get no
	 * cells; labels are bold, and date values are parsed and reformatted.
	 */
	@Deprecated
	public String getInnerTable(List<DictFieldModel> fields,DataResult dataResult) throws Exception{
		StringBuffer innerTable = new StringBuffer();
		innerTable.append("<table style='width:100%;'>");
		for(int i=0; i < fields.size();i++){
			innerTable.append("<tr style='height:30px;line-height:30px;'>");
			DictFieldModel model = fields.get(i);
			Object obj = dataResult.getFiledValue(model);
			String value = obj == null?"":String.valueOf(obj);
			String targetValue = value;
			if (value == null) {
				value = "";
			}
			value = new UtilString(value).replace("\n", "<br>");
			value = new UtilString(value).replace("__eol__", "<br>");
			if("日期".equals(model.getNameType())){
				value = UtilDate.datetimeFormat(UtilDate.parseDatetime(value));
			}
			if (value.indexOf(".") == 0) {
				value = "0"+value;
			}
			
			if(!model.getTargetName().equals("")){
				value =targetValue;
				if(value == null){
					value = "";
				}
				value = new UtilString(value).replace("__eol__", "<br>"); 
				if("日期".equals(model.getNameType())){
					value = UtilDate.datetimeFormat(UtilDate.parseDatetime(value));
				}
			}
			String width = model.getWidth();
			if(UtilString.isEmpty(width)){
				width = "";
			}else{
				if(width.indexOf("%")>0){
					width = width+"%";
				}else{
					width = width +"px";
				}
			}
			if(!model.isHidden()){
				innerTable.append("<td style='width:80px;font-weight:bold;'>").append(I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(), model.getTitle())).append("</td>\n");
				innerTable.append("<td>").append((value != null && !"".equals(value))?I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(), value):"").append("</td>\n");	
			}
			innerTable.append("</tr>");
		}
		innerTable.append("</table>");
		return innerTable.toString();
	
	}
	
	/**
	 * Returns the row HTML for the page followed by "|" and the total page count, so page 2 of 5
	 * yields "<rows>|5".
	 */
	public String getPage(int page, boolean isFuzzySearch, Map<String, String> custom, String symbo) {

		return getGridRows(page, isFuzzySearch, custom, symbo) + "|" + totalPage;
	}

}
