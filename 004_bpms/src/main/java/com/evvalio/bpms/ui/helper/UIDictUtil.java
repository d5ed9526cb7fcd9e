/*
 * Connects UI and designer code to a separate dictionary app by calling its ASLP services through
 * the SDK's AppAPI: key list, item data, table fields and single value. Each call is made only
 * when that app's context exists and is active. Higher-level helpers turn the returned JSON "data"
 * payload into option arrays, maps or field lists. They build filter arrays from a configuration's
 * dictkeyField, dkFieldS and dkFieldValue entries, resolving "$" references against form data.
 * HTML builders render the designer's key select, filter controls and status label, and
 * saveRequire writes the dictionary dependency into an app's manifest and then re-renders those
 * controls.
 */
package com.evvalio.bpms.ui.helper;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextRequire;
import com.evvalio.apps.resource.AppContextRequireImpl;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UIDictUtil {
	/**
	 * Id of the dictionary app; every ASLP URL in this class targets it, and isRequire and
	 * saveRequire check or write dependencies against it.
	 */
	private final static String dict_appId="com.evvalio.apps.dict";
	
	/**
	 * True when appId is the dictionary app itself, or when its requires list has an entry with
	 * that id; a null requires list gives false. The app context for appId must exist, since it is
	 * dereferenced without a check.
	 */
	public static boolean isRequire(String appId) {
		if(dict_appId.equals(appId)) {
			return true;
		}
		AppContext app=SDK.getAppAPI().getAppContext(appId);
		List<AppContextRequire>  requires=app.getRequires();
		if(requires!=null) {
			for(AppContextRequire r:requires) {
				if(r.getAppId().equals(dict_appId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Asks the dictionary app's queryKVDict service for the keys visible to appId. When the
	 * dictionary app is missing or inactive, the untouched OK response comes back with no data, so
	 * callers must accept a missing "data" entry, as getDictKeyHtml does.
	 */
	public static ResponseObject getDictKey(String appId) {
		ResponseObject ro= ResponseObject.newOkResponse(); 
		AppAPI	appAPI=SDK.getAppAPI();
		AppContext dictApp=appAPI.getAppContext(dict_appId);
		AppContext app=appAPI.getAppContext(appId);
		
		if(dictApp!=null && SDK.getAppAPI().isActive(dictApp.getId())){
			String aslp="aslp://com.evvalio.apps.dict/queryKVDict";
			Map<String,Object> params=new HashMap<String,Object>();
			try {
				params.put("appId", appId);
				// The call is issued in appId's own context rather than dictApp's, with appId also
				// passed as a parameter; an error result is logged against that app, and a thrown
				// exception becomes an error message on ro.
				ro=appAPI.callASLP(appAPI.getAppContext(appId), aslp, params);
				if(ro.isErr()) {
					AppsLogger.err(app,"调用"+aslp+"返回"+ro.getMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
				ro.err(e.getMessage());
			}
		}
		return ro;
	}

	/**
	 * 获取数据字典数据，isActive默认为true，可由UserContext扩展参数isActive指定
	 * @param uc
	 * @param dictKey 字典主键ID
	 * @param lang 语言环境
	 * @param filter 过滤条件
	 * @param appId   应用ID
	 * @return
	 */
	public static ResponseObject getDictData(UserContext uc,String dictKey,String lang,String filter,String appId) {
		// Stays the initial OK response unless the dictionary app exists and is active, so an
		// inactive dictionary yields no data, which the parsing helpers below turn into empty
		// results.
		ResponseObject ro= ResponseObject.newOkResponse(); 
		AppAPI	appAPI=SDK.getAppAPI();
		AppContext dictApp=appAPI.getAppContext(dict_appId);
		AppContext app=appAPI.getAppContext(appId);
		if(dictApp!=null && SDK.getAppAPI().isActive(dictApp.getId())){
			String aslp="aslp://com.evvalio.apps.dict/queryKVData";
			Map<String,Object> params=new HashMap<String,Object>();
			try {
				boolean isActive=true;
				// Any non-empty isActive extension parameter is parsed with Boolean.valueOf, so
				// only "true" in any case keeps it on; for example "yes" or "1" both turn it off.
				if(!UtilString.isEmpty(uc.getExtParam("isActive"))){
					isActive=Boolean.valueOf(uc.getExtParam("isActive").toString());
				}
				params.put("isActive", isActive);
				params.put("dictKey", dictKey);
				// A null or empty lang falls back to the user's language; the tree, map and array
				// helpers always pass "", so they always use the user's language.
				if(lang==null || lang.equals(""))
					lang=uc.getLanguage();
				params.put("lang", lang);
				// filter is the JSON text of an array built by getFilterJSONArray, or whatever the
				// caller put in its StringBuffer.
				params.put("filter", filter);
				ro=appAPI.callASLP(app, aslp, params);
				if(ro.isErr()) {
					AppsLogger.err(app,"调用"+aslp+"返回"+ro.getMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
				ro.err(e.getMessage());
			}
		}
		return ro; 
	}

	/**
	 * 设置字典选择框的数据源，动态创建option
	 * @param uiContext
	 * @param configJson 字典key配置信息
	 * @param boItemModel 业务对象项
	 */
	public static void setConfigJsonDictData(UIContext uiContext, JSONObject configJson,
			BOItemModel boItemModel) {
		// Fills the options of a dictionary select from the form configuration, modifying
		// configJson in place; "data" and "dataSource" both receive the same array, which stays
		// empty when no data came back.
		JSONArray dictJa=new JSONArray();
		String dictKey=configJson.getString("dictKey");
		JSONArray filterJA=getFilterJSONArray(configJson,uiContext);
		// The owning BO model supplies the app id the dictionary call runs under.
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		String lang="";
		if(configJson.containsKey("lang")){
			lang=configJson.getString("lang");
		}
		ResponseObject response=UIDictUtil.getDictData(uiContext.getUserContext(),dictKey,lang,filterJA.toString(),boModel.getAppId());
		// The response is serialised and reparsed so its "data" object can be read as plain JSON.
		JSONObject dataJO=UtilSerialize.parseObject(response.toString()).getJSONObject("data");
		if(dataJO!=null){
			JSONArray dataArray=dataJO.getJSONArray("items");// 源数据
			for(int i=0;i<dataArray.size();i++){
				JSONObject dictJo=new JSONObject(); //目标数据
				JSONObject dictObj=dataArray.getJSONObject(i);
				// Every source column is copied as a string. A PNO column also adds tree styling:
				// empty PNO marks a top-level node, non-empty a child. For example
				// {ITEMNO:"01",PNO:""} gets iconCls parentIconCls, and rows without PNO get no
				// styling.
				Iterator<String> it = dictObj.keySet().iterator();
				while(it.hasNext()){
					String key=it.next();
					String val=dictObj.getString(key);
					dictJo.put(key, val);
					if(key.equals("PNO")){
						 if(UtilString.isEmpty(val)){
							dictJo.put("iconCls", "parentIconCls");
							dictJo.put("cls", "parentCls");
						}else{
							dictJo.put("iconCls", "leafIconCls");
							dictJo.put("cls", "leafCls");
						} 
					}
				}
				String itemNo=dictObj.getString("ITEMNO");
				String name=dictObj.getString("NAME");
				dictJo.put("value", itemNo);
				// Only an empty NAME falls back to ITEMNO; for example ITEMNO "A1" with NAME ""
				// gives value "A1" and label "A1", while a missing NAME leaves the label null.
				if("".equals(name))
					name=itemNo;
				dictJo.put("label", name);
				dictJa.add(dictJo);
			}
		}
		configJson.put("data", dictJa);
		configJson.put("dataSource", dictJa);
	}

	/**
	 * 设置字典选择框的数据源，动态创建option，联动使用
	 * @param userContext
	 * @param configJson 字典key配置信息
	 */
	public static void setConfigJsonTreeDictData(UserContext userContext, JSONObject configJson,String appId,String pid,String processInstId,String taskInstId) {
		// Same row conversion as setConfigJsonDictData, but for cascading selects: the caller
		// supplies appId and a parent number pid, only children of pid are fetched, and only
		// "data" is set.
		JSONArray dictJa=new JSONArray();
		String dictKey=configJson.getString("dictKey");
		JSONArray filterJA=getFilterJSONArray(configJson,userContext,processInstId,taskInstId);
		// The PNO = pid condition is appended after any configured filter, so both go to
		// queryKVData; pid "01" adds {"filter":"PNO","filterValue":"01","filterCondition":"="}.
		JSONObject pidJO=new JSONObject();
		pidJO.put("filter", "PNO");
		pidJO.put("filterValue", pid);
		pidJO.put("filterCondition", "=");
		filterJA.add(pidJO);
		
		ResponseObject response=getDictData(userContext, dictKey,"",filterJA.toString(),appId);
		JSONObject dataJO=UtilSerialize.parseObject(response.toString()).getJSONObject("data");
		// The presence test reads the response through toJsonObject, while the rows come from
		// dataJO reparsed from the same response.
		if(response.toJsonObject().get("data")!=null){
			JSONArray dataArray=dataJO.getJSONArray("items");// 源数据
			for(int i=0;i<dataArray.size();i++){
				JSONObject dictJo=new JSONObject(); //目标数据
				JSONObject dictObj=dataArray.getJSONObject(i);
				Iterator<String> it = dictObj.keySet().iterator();
				while(it.hasNext()){
					String key=it.next();
					String val=dictObj.getString(key);
					dictJo.put(key, val);
					if(key.equals("PNO")){
						 if(UtilString.isEmpty(val)){
							dictJo.put("iconCls", "parentIconCls");
							dictJo.put("cls", "parentCls");
						}else{
							dictJo.put("iconCls", "leafIconCls");
							dictJo.put("cls", "leafCls");
						} 
					}
				}
				String itemNo=dictObj.getString("ITEMNO");
				String name=dictObj.getString("NAME");
				dictJo.put("value", itemNo);
				if("".equals(name))
					name=itemNo;
				dictJo.put("label", name);
				dictJa.add(dictJo);
			}
		}
		configJson.put("data", dictJa);
	}	
	
	/**
	 * Builds a filter array of zero or one entries for form rendering. The dkFieldValue expression
	 * is first evaluated by the rule API's @-script support with the UI context. A filter is
	 * emitted only when the field, the condition and the evaluated value are all non-empty.
	 */
	private static JSONArray getFilterJSONArray(JSONObject configJson,UIContext ui) {
		String dictkeyField=configJson.getString("dictkeyField");
		String dictkeyFieldV=SDK.getRuleAPI().executeAtScript(configJson.getString("dkFieldValue"),ui);
		String dictkeyFieldS=configJson.getString("dkFieldS");
		
		JSONArray filterJA=new JSONArray();
		if(!UtilString.isEmpty(dictkeyField) && !UtilString.isEmpty(dictkeyFieldV) && !UtilString.isEmpty(dictkeyFieldS)){
			// A value starting with "$" names a form field and is read from the current BO data.
			// For "$getForm(NAME)", detected case-insensitively, the 9-character prefix and the
			// last character are cut, leaving NAME; for "$NAME" only the "$" is dropped. Without
			// BO data, the evaluated text is kept as the filter value.
			if(dictkeyFieldV.startsWith("$") && ui.getFormEngineContext().getBoData()!=null){
				BO bo=ui.getFormEngineContext().getBoData();
				if(dictkeyFieldV.toLowerCase().contains("$getform")) {
					dictkeyFieldV=dictkeyFieldV.substring("$getForm(".length(),dictkeyFieldV.length()-1);
				}else {
					dictkeyFieldV=dictkeyFieldV.substring(1);
				}
				String newVal=bo.getString(dictkeyFieldV);
				dictkeyFieldV=newVal;
			}
			JSONObject jo=new JSONObject();
			jo.put("filter", dictkeyField);
			jo.put("filterCondition", dictkeyFieldS);
			jo.put("filterValue", dictkeyFieldV);
			filterJA.add(jo);
			return filterJA;
		}
		return filterJA;
		
	}
	
	/**
	 * Variant for calls outside the form engine: the script is evaluated with the user, process
	 * and task ids, and "$" references are resolved against a JSON string stored in configJson
	 * under "boData".
	 */
	public static JSONArray getFilterJSONArray(JSONObject configJson,UserContext userContext,String processInstId,String taskInstId) {
		String dictkeyField=configJson.getString("dictkeyField");
		String dictkeyFieldV=SDK.getRuleAPI().executeAtScript(configJson.getString("dkFieldValue") ,userContext,processInstId, taskInstId, null);
		String dictkeyFieldS=configJson.getString("dkFieldS");
		
		JSONArray filterJA=new JSONArray();
		if(!UtilString.isEmpty(dictkeyField) && !UtilString.isEmpty(dictkeyFieldV) && !UtilString.isEmpty(dictkeyFieldS)){
			// Three reference shapes are handled. "$getForm(F)" and "$getgrid(F)" each cut a
			// 9-character prefix and the closing character, and plain "$F" drops the "$". A key
			// absent from boData yields "". Without "boData", the evaluated value is kept.
			if(dictkeyFieldV.toLowerCase().contains("$getform(") && configJson.containsKey("boData")){
				String boDataStr=configJson.getString("boData");
				JSONObject boData=UtilSerialize.parseObject(boDataStr);
				String key=dictkeyFieldV.substring("$getForm(".length(),dictkeyFieldV.length()-1);
				String newVal=boData.containsKey(key)?boData.getString(key):"";
				dictkeyFieldV=newVal;
			}else if(dictkeyFieldV.toLowerCase().contains("$getgrid(") && configJson.containsKey("boData")){
				String boDataStr=configJson.getString("boData");
				JSONObject boData=UtilSerialize.parseObject(boDataStr);
				String key=dictkeyFieldV.substring("$getgrid(".length(),dictkeyFieldV.length()-1);
				String newVal=boData.containsKey(key)?boData.getString(key):"";
				dictkeyFieldV=newVal;
			}else if(dictkeyFieldV.startsWith("$") && configJson.containsKey("boData")){
				String boDataStr=configJson.getString("boData");
				JSONObject boData=UtilSerialize.parseObject(boDataStr);
				String key=dictkeyFieldV.substring(1);
				String newVal=boData.containsKey(key)?boData.getString(key):"";
				dictkeyFieldV=newVal;
			}
			JSONObject jo=new JSONObject();
			jo.put("filter", dictkeyField);
			jo.put("filterCondition", dictkeyFieldS);
			jo.put("filterValue", dictkeyFieldV);
			filterJA.add(jo);
			return filterJA;
		}
		return filterJA;
		
	}

	/**
	 * Maps each ITEMNO to its NAME; when ITEMNOs repeat, the last row wins. A null sf becomes an
	 * empty filter string, and missing or empty data gives an empty map.
	 */
	public static Map<String,String> getDictData(UserContext uc,String dictKey,String appId,StringBuffer sf){
		Map<String,String> dictJa=new HashMap<String,String>();
		ResponseObject response=UIDictUtil.getDictData(uc,dictKey,"",sf==null?"":sf.toString(),appId);
		JSONObject dataObj=UtilSerialize.parseObject(response.toString()).getJSONObject("data");
		if(dataObj==null || dataObj.size()==0)
			return dictJa;
		JSONArray dataArray=dataObj.getJSONArray("items");// 源数据
		for(int i=0;i<dataArray.size();i++){
			JSONObject dictObj=dataArray.getJSONObject(i);
			String itemNo=dictObj.getString("ITEMNO");
			String name=dictObj.getString("NAME");
			dictJa.put(itemNo, name);
		}
		return dictJa;
	}
	
	/**
	 * Runs the same query but returns the raw "items" array, or a new empty array when there is no
	 * data.
	 */
	public static JSONArray getDictDataArray(UserContext uc,String dictKey,String appId,StringBuffer sf){
		Map<String,String> dictJa=new HashMap<String,String>();
		ResponseObject response=UIDictUtil.getDictData(uc,dictKey,"",sf==null?"":sf.toString(),appId);
		JSONObject dataObj=UtilSerialize.parseObject(response.toString()).getJSONObject("data");
		if(dataObj==null || dataObj.size()==0)
			return new JSONArray();
		JSONArray dataArray=dataObj.getJSONArray("items");// 源数据
		return dataArray;
	}
	
	/***
	 * 获取数据字典 表格字段名数据
	 * @param uc
	 * @param dictKey
	 * @param lang
	 * @param appId
	 * @return
	 */
	public static ResponseObject getDictTableFieldData(UserContext uc,String dictKey,String lang,String appId) {
		// Queries queryKVTableField for a dictionary's column names, with the same active check
		// and error handling as getDictData but without filter or isActive parameters.
		ResponseObject ro= ResponseObject.newOkResponse(); 
		AppAPI	appAPI=SDK.getAppAPI();
		AppContext dictApp=appAPI.getAppContext(dict_appId);
		AppContext app=appAPI.getAppContext(appId);
		
		if(dictApp!=null && SDK.getAppAPI().isActive(dictApp.getId())){
			String aslp="aslp://com.evvalio.apps.dict/queryKVTableField";
			Map<String,Object> params=new HashMap<String,Object>();
			try {
				params.put("dictKey", dictKey);
				if(lang==null || lang.equals(""))
					lang=uc.getLanguage();
				params.put("lang", lang);
				ro=appAPI.callASLP(appAPI.getAppContext(appId), aslp, params);
				if(ro.isErr()) {
					AppsLogger.err(app,"调用"+aslp+"返回"+ro.getMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
				ro.err(e.getMessage());
			}
		}
		return ro; 
	}
	
	/***
	 * 获取数据字典 表格字段名数据
	 * @param uc
	 * @param dictKey
	 * @return list
	 */
	public static List<String> getDictTableFieldData(UserContext uc,String dictKey,String appId){
		// Reads "dictTableFields" as strings in order; missing or empty data gives an empty list.
		List<String> fieldList = new ArrayList<String>();
		ResponseObject response=UIDictUtil.getDictTableFieldData(uc,dictKey,uc.getLanguage(),appId);
		JSONObject dataObj=UtilSerialize.parseObject(response.toString()).getJSONObject("data");
		if(dataObj==null || dataObj.isEmpty())
			return fieldList;
		JSONArray dataArray=dataObj.getJSONArray("dictTableFields");// 源数据
		for(int i=0;i<dataArray.size();i++){
			fieldList.add(dataArray.getString(i));
		}
		return fieldList;
	}
	
	/***
	 * 获取数据字典下拉列表Html
	 * @param appId 应用ID
	 * @return
	 */
	public static String getDictKeyHtml(String appId) {
		// When the app depends on the dictionary, renders a select of all keys found in the app
		// and its dependencies. Otherwise renders a notice whose link triggers the client-side
		// UIUtil.saveRequire for this app.
		StringBuilder html = new StringBuilder();
		boolean isRequire = isRequire(appId);
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		JSONObject  uniJson=new JSONObject();
		
		// The app itself is included with its dependencies, so its own keys are listed in the
		// sorted order returned here.
		List<AppContext> list = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);
		if(isRequire){
			html.append("<select id ='dictkey' name='dictkey' onchange='UIUtil.dictkeyFieldChange(this)' style=\"width:81%;\"").append(" >");
			StringBuilder options = new StringBuilder();
			for(AppContext context: list){
				String id = context.getId();
				if(id.equals("_bpm.portal"))
					continue;
				ResponseObject response=getDictKey(id);
				JSONObject dataObj=UtilSerialize.parseObject(response.toString()).getJSONObject("data");
				JSONArray dataArray=dataObj==null?new JSONArray():dataObj.getJSONArray("list");// 源数据
				for(int i=0;i<dataArray.size();i++){
					JSONObject dictObj=dataArray.getJSONObject(i);
					String dictKey = dictObj.getString("dictKey");
					// uniJson serves as a seen-set, so a key offered by several apps appears once,
					// labelled with the app from the first response that contains it.
					if(!uniJson.containsKey(dictKey)){
						uniJson.put(dictKey, "1");
						String dictName = dictObj.getString("dictName");
						String codeRule = dictObj.getString("codeRule");	//获取基础字典的编码规则
						// Every value is HTML-escaped. The label is the row's appId, a dash, then
						// the dictName translated via I18nRes; codeRule is kept as an attribute
						// for client script.
						options.append("<option codeRule=\""+Html.escape(String.valueOf(codeRule))+"\" value=\"").append(Html.escape(String.valueOf(dictKey))).append("\">").append(Html.escape(String.valueOf(dictObj.getString("appId")))).append("-").append(Html.escape(I18nRes.findValue("_bpm.platform", dictName))).append("</option>\n");
					}
				}
			}
			// A placeholder option keeps the select non-empty when no key was found.
			if(options.length()==0)
				options.append("<option value=''><I18N#请选择>...</option>\n");
			html.append(options);
			html.append("</select>");
		}else{
			html.append("<span id='require'>");
			html.append(I18nRes.findValue("_bpm.platform","尚未设置与基础字典应用关联点击"));
			// appId sits inside a JavaScript string within a single-quoted onclick attribute,
			// hence escapeJsString.
			html.append("["+"<a href='#' onclick='UIUtil.saveRequire(\""+escapeJsString(appId)+"\")'>");
			html.append(I18nRes.findValue("_bpm.platform","此处"));
			html.append("</a>]");
			html.append(I18nRes.findValue("_bpm.platform","自动完成关联"));
			html.append("</span>");
		}
		return html.toString();
	}
	
	private static String escapeJsString(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/***
	 * 检查键值字典应用是否启动，如已启动显示键值字典标签，否则显示键值字典应用未启动的标签
	 * @return
	 */
	public static String getDictRadioHtml(){
		// Returns one of two translated labels, chosen by whether the dictionary app exists and is
		// active.
		String dictRadioHtml = I18nRes.findValue("_bpm.platform", "键值字典未启动");
		AppAPI	appAPI=SDK.getAppAPI();
		AppContext dictApp=appAPI.getAppContext(dict_appId);
		if(dictApp!=null && SDK.getAppAPI().isActive(dictApp.getId())){
			dictRadioHtml = I18nRes.findValue("_bpm.platform", "键值字典");
		}
		return dictRadioHtml;
	}
	
	/***
	 * 获取数据字典表格字段名下拉列表数据
	 * @return
	 */
	public static String getDictFilterHtml(UserContext uc,String dictKey,String appId) {
		// Renders three filter controls whose names match the configJson keys read by
		// getFilterJSONArray: dictkeyField, dkFieldS and dkFieldValue. The result is empty when
		// the app does not depend on the dictionary, and the field select gets options only for a
		// non-empty dictKey.
		StringBuilder dictKeyHtml = new StringBuilder("");
		boolean isRequire = isRequire(appId);
		if(isRequire){
			dictKeyHtml.append("<span style='padding-right:5px;'>");
			dictKeyHtml.append("<select id ='dictkeyField' name='dictkeyField' class='awsui-select' style='width:25%;'").append(" >");
			List<String> list = new ArrayList<String>();
			if(!UtilString.isEmpty(dictKey)){
				list = getDictTableFieldData(uc,dictKey,appId);
				boolean isHavaName = false;
				for(int i =0;i<list.size();i++){
					String field = list.get(i).toString();
					dictKeyHtml.append("<option value=\"").append(Html.escape(field)).append("\">").append(Html.escape(field)).append("</option>\n");
				}
			}	
			dictKeyHtml.append("</select>");
			dictKeyHtml.append("</span>");
			
			dictKeyHtml.append("<span style='padding-right:1px;'>");
			dictKeyHtml.append("<select id = 'dkFieldS' name= 'dkFieldS' class='awsui-select' style='width:10%;'>");
			// Option values are the literal operators stored as dkFieldS and sent as
			// filterCondition.
			dictKeyHtml.append("<option value='>'>"+I18nRes.findValue("_bpm.platform", "大于")+"</option>");
			dictKeyHtml.append("<option value='='>"+I18nRes.findValue("_bpm.platform", "等于")+"</option>");
			dictKeyHtml.append("<option value='<'>"+I18nRes.findValue("_bpm.platform", "小于")+"</option>");
			dictKeyHtml.append("<option value='包含'>"+I18nRes.findValue("_bpm.platform", "包含")+"</option>");
			dictKeyHtml.append("<option value='不包含'>"+I18nRes.findValue("_bpm.platform", "不包含")+"</option>");
			dictKeyHtml.append("</select>");
			dictKeyHtml.append("</span>");
			dictKeyHtml.append("<input id='dkFieldValue' name='dkFieldValue' class='txt' type='text' style='width:35%;padding-right:6px;float:right' title=\"");
			dictKeyHtml.append(I18nRes.findValue("_bpm.platform", "模糊查询条件SQL语句填写完整的SQL支持获取表单数据配置字段名的格式获取"));
			dictKeyHtml.append("\"/>");
		}

		return dictKeyHtml.toString();
	}
	
	/***
	 * 获取数据字典表格字段名下拉列表数据
	 * @return
	 */
	public static String getDictFilterData(UserContext uc,String dictKey,String appId) {
		// Returns JSON with a "list" of field names, leaving out any field whose name is a
		// substring of "ORDERINDEX", such as ORDERINDEX, ORDER or INDEX.
		ResponseObject response = ResponseObject.newOkResponse(); 
		List<String> list = new ArrayList<String>();
		if(!UtilString.isEmpty(dictKey)){
			List<String> ls = getDictTableFieldData(uc,dictKey,appId);
			boolean isHavaName = false;
			for(int i =0;i<ls.size();i++){
				String field = ls.get(i).toString();
				if(!"ORDERINDEX".contains(field)){
					list.add(field);
				}
			}
		}	
		response.put("list", list);
		return response.toString();
	}
	
	/**
	 * 根据字典项编码获取名称，未取到时返回编码
	 * @param appId
	 * @param dictKey
	 * @param itemNo
	 * @param lang
	 * @return
	 */
	public static String getDictValueByKV(String appId,String dictKey,String itemNo,String lang){
		// Looks up one item's display name. itemNo is returned when the dictionary app is
		// inactive, when the call throws, or when the name is empty; lang is passed on as given,
		// with no fallback.
		ResponseObject ro= ResponseObject.newOkResponse();
		AppAPI	appAPI=SDK.getAppAPI();
		AppContext dictApp=appAPI.getAppContext(dict_appId);
		AppContext app=appAPI.getAppContext(appId);
		
		if(dictApp!=null && SDK.getAppAPI().isActive(dictApp.getId())){
			String aslp="aslp://com.evvalio.apps.dict/valueOfKV";
			Map<String,Object> params=new HashMap<String,Object>();
			try {
				params.put("dictKey", dictKey);
				params.put("itemNo", itemNo);
				params.put("lang", lang);
				ro=appAPI.callASLP(appAPI.getAppContext(appId), aslp, params);
				if(ro.isErr()) {
					AppsLogger.err(app,"调用"+aslp+"返回"+ro.getMsg());
				}
				// If "name" is not a String, the cast throws, and the catch returns itemNo.
				String name=(String) ro.get("name");
				if(UtilString.isEmpty(name))
					return itemNo;
				return name;
			} catch (Exception e) {
				e.printStackTrace();
				ro.err(e.getMessage());
				return itemNo;
			}
		}
		return itemNo;
	}
	
	/***
	 * 关联 字典应用
	 * @param appId 应用ID
	 * @return
	 */
	public static String saveRequire(String appId) {
		// Adds a dependency on the dictionary app, with not-active handler "warning", to appId's
		// manifest. A failure returns an error response carrying the exception message. Success
		// returns the regenerated key select and filter controls as dictKeyHtml and dictKeyFilter.
		ResponseObject reponseObject = ResponseObject.newOkResponse();
		AppsAPIManager instance=AppsAPIManager.getInstance();
		AppContextRequireImpl require = new AppContextRequireImpl();
		require.setAppId(dict_appId);
		require.setNotActiveHandler("warning");
		List<AppContextRequire> list=new ArrayList<AppContextRequire>();
		list.add(require);
		try{
			instance.addRequires(instance.getAppManifestXMLFile(appId), list);
			AppContext app=SDK.getAppAPI().getAppContext(appId);
		}catch(Exception e) {
			reponseObject=ResponseObject.newErrResponse("关联失败："+e.getMessage());
			return reponseObject.toString();
		}
		// Both fragments are rendered after addRequires; the filter controls get an empty dictKey,
		// so their field select has no options.
		reponseObject.put("dictKeyHtml", getDictKeyHtml(appId));
		reponseObject.put("dictKeyFilter", getDictFilterHtml(DispatcherRequest.getUserContext(),"",appId));
		reponseObject.msg("关联成功");
		return reponseObject.toString();
	}
}
