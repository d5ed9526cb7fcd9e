/*
 * Renders a form field whose value is picked from a flat dictionary, backed either by a configured
 * dictionary key or by an SQL data source. getConfigJson does the shared work: it expands
 * @-expressions in the field's component setting, fills in dictionary data when a dictKey is set,
 * and adds the encoded original SQL plus the BO model and item ids. getUI, getInitScript and
 * getValidateScript all build on that result. getUI emits a hidden value input and a visible
 * display input, and getInitScript emits the browser call that sets them up. The grid methods
 * parse the raw setting themselves and resolve a display label only for a non-empty value.
 */
package com.evvalio.bpms.ui.dict.flatdictionary;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.dict.flatdictionary.run.web.FlatDictionaryWeb;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormUIComponentFlatDictionaryImpl extends AbstractUIComponent {

	public FormUIComponentFlatDictionaryImpl(UIContext context) {
		super(context);
	}
	/**
	 * Builds the dictionary selector for the config page. When the app has the dictionary
	 * dependency, it walks the app and its dependencies in the order returned and lists their
	 * dictionaries. Otherwise it returns a prompt with a link that calls UIUtil.saveRequire for
	 * this appId.
	 */
	public static String getDictKeyHtml(String appId){
		StringBuilder dictKeyHtml = new StringBuilder();
		StringBuilder dictOptionsHtml = new StringBuilder();
		boolean isRequire = UIDictUtil.isRequire(appId);
		if(isRequire){
			AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
			JSONObject configObject = new JSONObject();
			List<AppContext> list = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);
			dictKeyHtml.append("<select id ='dictkey' name='dictkey' onchange='UIUtil.dictkeyFieldChange(this)' style=\"width:81%;\"");
			dictKeyHtml.append(" >");
			for(AppContext context: list){
				String id = context.getId();
				// The _bpm.portal app is skipped, so its dictionaries never appear in the list.
				if(id.equals("_bpm.portal")){
					continue;
				}
				ResponseObject response = UIDictUtil.getDictKey(id);
				JSONObject dataObj = UtilSerialize.parseObject(response.toString()).getJSONObject("data");
				// A response without a data object yields an empty array, so that app contributes
				// no options instead of failing.
				JSONArray dataArray = (dataObj == null ? new JSONArray() :dataObj.getJSONArray("list"));
				for(int i = 0;i<dataArray.size();i++){
					JSONObject dictObj = dataArray.getJSONObject(i);
					String dictKey=  dictObj.getString("dictKey");
					String dictName = dictObj.getString("dictName");
					// A missing code rule becomes empty, which counts as one level and is
					// therefore filtered out below.
					String codeRule = dictObj.getString("codeRule") == null ? "":dictObj.getString("codeRule");
					Pattern p = Pattern.compile("-");
					Matcher m = p.matcher(codeRule);
					// The level count is the number of dashes plus one: codeRule "2-2" gives 2 and
					// "2-2-3" gives 3, so both are listed, while "2-2-2-2" gives 4 and is dropped.
					int levelNum = 1;
					while(m.find()){
						levelNum++;
					}
					//只列出编码规则为两级或三级的字典
					if(levelNum == 2 || levelNum ==3){
						// The codeRule is stored as an option attribute next to the dictKey value;
						// only the dictionary name is HTML-escaped.
						dictOptionsHtml.append("<option codeRule=\"" +codeRule+"\" value=\"").append(dictKey).append("\">").append(Html.escape(dictName))
						.append("</option>\n");
					}
					
				}
			}
			if("".equals(dictKeyHtml.toString())){
				dictKeyHtml.append("<option value=''>").append(I18nRes.findValue("_bpm.platform","请选择")).append("...</option>\n");
			}
			// Options are collected in a separate builder and appended after the select opening
			// tag so that they land inside it.
			dictKeyHtml.append(dictOptionsHtml.toString());
			dictKeyHtml.append("</select>");
		}else {
			dictKeyHtml.append("<span id='require'>");
			dictKeyHtml.append(I18nRes.findValue("_bpm.platform","尚未设置与基础字典应用关联点击"));
			dictKeyHtml.append("[<a href='#' onclick='UIUtil.saveRequire(\""+appId+"\")'>");
			dictKeyHtml.append(I18nRes.findValue("_bpm.platform","此处"));
			dictKeyHtml.append("</a>]");
			dictKeyHtml.append(I18nRes.findValue("_bpm.platform","自动完成关联"));
			dictKeyHtml.append("</span>");
		}
		return dictKeyHtml.toString();
	}
	/**
	 * Supplies three template macros to the common config page: the data-source tree for the BO
	 * model's app, the dictionary selector, and the run-test control for flatDict.
	 */
	@Override
	public String getConfigWebPage(UIContext context) {
		BOItemModel boItemModel = context.getBoItemModel();
		BOModel boModel =BOCache.getInstance().getModel(boItemModel.getBoModelId());
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("dataSource", UIDBSourceUtil.getTreeDictSettingDBSourceNoHttp("",boModel.getAppId(),context.getUserContext().getUID()));
		macroLibraries.put("dictKey", getDictKeyHtml(boModel.getAppId()));
		macroLibraries.put("runtest", UIDBSourceUtil.getRunTest("flatDict"));
		return getCommonConfigWebPage(context,macroLibraries);
	}

	/**
	 * Produces the script that calls UIInit.initUIComponentFlatDictionary with the field name and
	 * the JSON-encoded config.
	 */
	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject originalJson=UtilSerialize.parseObject(boItemModel.getComponentSetting());
		StringBuilder initScript = new StringBuilder();
		JSONObject configJson = getConfigJson(boItemModel,context);
		// With a dictKey the dictionary data is filled into the config; otherwise the SQL branch
		// prepares the query for the client.
		if(configJson.get("dictKey")!=null){
			UIDictUtil.setConfigJsonDictData(context,configJson,boItemModel);
		}else {
			JSONObject data = configJson.getJSONObject("data");
			String sql = data.getString("sql");
			// originalJson is parsed from the setting before @-expansion, so originalSql here is
			// the unexpanded query and replaces the value getConfigJson derived from the expanded
			// setting. If the raw setting has no data object, the sql already in the config is
			// used instead.
			JSONObject originalData = originalJson.getJSONObject("data");
			String originalSql = sql;
			if(originalData!=null) {
				originalSql = originalData.getString("sql");
			}
			data.put("originalSql",UIDBSourceUtil.encodeSqlToBase64(originalSql));
			// Process and task instance ids become empty strings when the form is not running
			// inside an instance.
			data.put("processInstId", context.getProcessInstance()!=null?context.getProcessInstance().getId():"");
			data.put("taskInstId", context.getTaskInstance()!=null?context.getTaskInstance().getId():"");
			// Only the sql that is sent is @-expanded against this context; originalSql keeps its
			// stored form, Base64-encoded.
			sql = SDK.getRuleAPI().executeAtScript(sql, context);
			data.put("sql",sql);
			configJson.put("data",data);
		}
		// The field name is inserted as a raw JavaScript string literal, while the config goes
		// through Html.encodeForJSON.
		initScript.append("UIInit.initUIComponentFlatDictionary(\"" + boItemModel.getName() + "\","+Html.encodeForJSON(configJson.toString())+");\n\n");
		return initScript.toString();
	}

	/**
	 * Renders the editable field, or returns the readonly UI when readonly is set.
	 */
	@Override
	public String getUI(UIContext context, boolean readonly) {
		boolean isMobile = isMobile(context.getUserContext());
		StringBuilder html = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = getConfigJson(boItemModel,context);
		String value = context.getValue();
		FlatDictionaryWeb web = new FlatDictionaryWeb();
		// The display label is resolved on the server from the stored value, so the visible input
		// shows the label rather than the raw code.
		String displayValue = web.getDisplayValue(configJson, value);
		String type="text";
		// Mobile clients get a search input instead of a text input.
		if(isMobile){
			type="search";
		}
		String innerClass = getInnerHtml(configJson, boItemModel, "txt dict", "mui-input-clear", isMobile,readonly);
		if(readonly){
			html.append(getReadonlyUI(context));
			return html.toString();
		}
		String mode = configJson.getString("mode");
		StringBuilder isNotNull = new StringBuilder();
		String title = Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context));
		// Both branches emit the hidden value input and the _DISPLAY input. Any mode other than
		// dialog also adds a hidden popbox div holding an iframe named popbox_<name>_frm.
		if(!mode.equals("dialog")){
			html.append("<input type='hidden' name='"+boItemModel.getName()+"' id='").append(boItemModel.getName()).append("' ");
			html.append(" componentid ='").append(boItemModel.getComponentId()).append("'");
			html.append(" value='").append(Html.escape(value)).append("' >");
			html.append("<input type='" + type + "' "+innerClass+" name='").append(boItemModel.getName()).append("_DISPLAY' title='");
			html.append(title).append("'").append(" id='").append(boItemModel.getName() + "_DISPLAY' ");
			html.append(" value=\"").append(displayValue).append("\">");
			html.append("<div id='popbox_" + boItemModel.getName() + "_DISPLAY' class='awsui-popbox' style='display:none;border: 1px solid #C0C2C4;' >");
			html.append("<iframe name='popbox_" + boItemModel.getName()
					+ "_frm' id='popbox_" + boItemModel.getName()
					+ "_frm'  frameborder='0' style='width:100%;height:100%' src=''></iframe></div>");
		}else {
			html.append("<input type='hidden' name='"+boItemModel.getName()+"' id='").append(boItemModel.getName()).append("' ");
			html.append(" componentid ='").append(boItemModel.getComponentId()).append("'");
			html.append(" value='").append(Html.escape(value)).append("' >");
			html.append("<input type='" + type + "'  "+innerClass+"  name='").append(boItemModel.getName()).append("_DISPLAY' title='");
			html.append(title).append("'").append(" id='").append(boItemModel.getName() + "_DISPLAY' ");
			html.append(" value=\"").append(displayValue).append("\">");
		}
		
		// For a non-nullable field, the entire markup is wrapped in a span with class required.
		if(!boItemModel.isNullable()){
			isNotNull.append("<span class='required'>").append(html.toString()).append("</span>");
			return isNotNull.toString();
		}

		return html.toString();
	}

	/**
	 * Wraps the display label in the caller's eventStart and eventEnd markup; an empty value is
	 * passed through unchanged.
	 */
	@Override
	public String getGridDisplayHtmlValue(UIContext context,boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String value=context.getValue();
		String displayValue = value;
		if(!UtilString.isEmpty(value)){
			BOItemModel boItemModel = context.getBoItemModel();
			// The setting is read from this component's own context and parsed without
			// @-expansion, unlike in getConfigJson. The user's language is put into the config
			// before the dictionary data is filled in.
			String componentSetting = getContext().getBoItemModel().getComponentSetting();
			JSONObject configJson = UtilSerialize.parseObject(componentSetting);
			if(configJson.get("dictKey") != null){
				configJson.put("lang", context.getUserContext().getLanguage());
				UIDictUtil.setConfigJsonDictData(context,configJson,boItemModel);
			}
			FlatDictionaryWeb web = new FlatDictionaryWeb();
			displayValue = web.getDisplayValue(configJson, value);
		}
		columnHtml.append(eventStart).append(displayValue).append(eventEnd);
		return columnHtml.toString();
	}

	/**
	 * Does the same lookup as the grid display but returns the bare label and takes the language
	 * from the form engine context. An empty or null value is returned as is.
	 */
	@Override
	public String getEditGridDisplayValue(FormEngineContext formEngineContext){
		String value = getContext().getValue();
		if (!UtilString.isEmpty(value)){
			BOItemModel boItemModel = getContext().getBoItemModel();
			String componentSetting = getContext().getBoItemModel().getComponentSetting();
			JSONObject configJson = UtilSerialize.parseObject(componentSetting);
			if (configJson.get("dictKey") != null) {
				configJson.put("lang",formEngineContext.getUserContext().getLanguage());
				UIDictUtil.setConfigJsonDictData(getContext(), configJson, boItemModel);
			}
			FlatDictionaryWeb web = new FlatDictionaryWeb();
			return web.getDisplayValue(configJson, value);
		}
		return value;
	}

	/**
	 * Emits a UIValidate.validateUITreeDictionary call; the BO name stays blank when the model is
	 * not in the cache. The config comes from the parent's getConfigJson, not from the override in
	 * this class.
	 */
	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel,context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(
				 boItemModel.getBoModelId());
		if(model != null){
			boName = model.getName();
		}
		StringBuilder validateScript = new StringBuilder();
		// cellvalue and record are written as bare names, to be resolved in the scope where the
		// generated script runs.
		validateScript.append("UIValidate.validateUITreeDictionary('").append(boName).append("','").append(boItemModel.getName()).append("','")
  		.append(getI18NValue(context, boItemModel.getTitle())).append("',").append(Html.encodeForJSON(configJson.toString())).append(",cellvalue, record)\n");
		return validateScript.toString();
	}

	/**
	 * Returns the parsed component setting, enriched for both the client and validation.
	 */
	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel,UIContext context) {
		// @-expressions are expanded over the whole setting text before parsing, so they may
		// appear anywhere in it.
		String componentSetting = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), context);
		JSONObject configJson = UtilSerialize.parseObject(componentSetting);
		if(configJson.get("dictKey")!=null){
			UIDictUtil.setConfigJsonDictData(context,configJson,boItemModel);
		}
		try {
			JSONObject originalData = configJson.getJSONObject("data");
			// This top-level sql is used only when the config has no data object.
			String sql = configJson.getString("sql");
			String originalSql = sql;
			if (originalData != null) {
				originalSql = originalData.getString("sql");
			}
			// When the setting has no data object, originalData is null and this call throws. The
			// catch then returns the config without originalSql, boDefId or boItemId.
			originalData.put("originalSql", UIDBSourceUtil.encodeSqlToBase64(originalSql));
			configJson.put("data", originalData);
			// boDefId and boItemId identify the BO model and the item that the config belongs to.
			configJson.put("boDefId", boItemModel.getBoModelId());
			configJson.put("boItemId", boItemModel.getId());
			return configJson;
		}catch (Exception ex){
			return configJson;
		}
	}
}
