/*
 * Renders the mobile version of a dictionary picker as HTML. getMainPage loads the dictionary
 * model and keeps only shared queries or queries owned by the current user. It reads the fuzzy
 * search text, then fills a map of template variables that is merged into the mobile portal
 * template. The page body comes from the inherited getGridRows. getGridRow builds one selectable
 * row: a nested label/value table for the visible fields, plus a radio button that carries the
 * pipe-joined values of the target-mapped fields.
 */
package com.evvalio.bpms.commons.dictionary.impl.optiongrid;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.DictionaryContext;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mobile picker layout: each record becomes a card-like row rather than a column grid, so the
 * column group is empty.
 */
public class CommonDictionaryMobileImpl extends AbstractDictionaryObject{

	public CommonDictionaryMobileImpl(DictionaryContext context) {
		super(context);
	}

	@Override
	public String getGridRow(DataResult dataResult, StringBuilder colGroup, int index,Map<String,String> custom,String symbo) {
		StringBuilder row = new StringBuilder();
		DictModel dictModel=Xml2DictUtil.getModel(context.getAppId(),context.getXmlFile(),true);
		List<DictFieldModel> _fields=dictModel.getFieldList();
		String returnVal="";
		StringBuilder clickEvent=new StringBuilder();  //关闭弹出层所需的参数
		StringBuffer innerTable=new StringBuffer();
		// Filled lazily from the record's "ID" column by the first file-storage or AWSUI.File
		// field. It ends up as the boId attribute of the row, so it stays empty when no such field
		// exists.
		String boId="";
		boolean isHtml=false;
		innerTable.append("<table style='width:100%;'>");
		for(int i=0;i<_fields.size();i++){
			DictFieldModel model=_fields.get(i);
			if(!model.isHidden()){
				innerTable.append("<tr style='height:30px;line-height:30px;'>");
			}
			boolean isFile=false;//创建中的文件字段特殊判断
			// Reset per field, because only a file-storage field makes its value raw HTML that
			// must bypass escaping.
			isHtml=false;
			//获取字段值
			Object obj=dataResult.getFiledValue(model);
			String value=changeObjectToString(obj,model, dictModel);
			//进行前台页面展示的时候不能展示事件的替换后的文件ID名字
			String showValue = value;
			//判断字段是否存储到附件里面
			BOModel bm=super.getBoModelBySql(dictModel.getData());
			if(bm!=null){
				for(BOItemModel mmo:bm.getBoItems()){
					if(mmo.getName().equalsIgnoreCase(model.getName())){
						//判断字段是否多文件时
						if(mmo.isFileStorage()){
							if("".equals(boId)){
								boId=(String) dataResult.getFiledValue("ID");
							}
							// For file storage, the displayed value is replaced by the BO API's
							// detail for this record and field. The stored value is kept when that
							// detail is null.
							Object oval=SDK.getBOAPI().query(bm.getName(), true).detailByField(boId,mmo.getName());
							value=oval !=null ? (String) oval : value;
							isHtml=true;
						}
						//判断创建中的文件类型
						if(mmo.getComponentId().equals("AWSUI.File")){
							if("".equals(boId)){
								boId=(String) dataResult.getFiledValue("ID");
							}
							isFile=true;
							// Stored multi-file names are joined with "@@@@", so the display turns
							// "a.pdf@@@@b.pdf" into "a.pdf,b.pdf".
							showValue=value != null ? value.replaceAll("@@@@", ",") : value;
						}
					}
				}
			}
			// Keeps the raw value before newline and decimal normalisation, so target-mapped
			// fields pass the unaltered data back to the caller.
			String targetValue=value;
			if(value==null){
				value="";
			}
			//获取字段对应的 值
			value=new UtilString(value).replace("\n", "<br>");
			value=new UtilString(value).replace("__eol__", "<br>");
			// Values such as ".5" become "0.5" for display.
			if(value.indexOf(".")==0){
				value="0"+value;
			}
			//判断显示字段是否是 日期格式
			if("日期".equals(model.getNameType())&&!UtilString.isEmpty(obj)&&value.lastIndexOf("00:00:00")>0){
				showValue = new UtilString(value).replace("00:00:00", "").trim();
				value = new UtilString(value).replace("00:00:00", "").trim();
			}
			if("日期".equals(model.getNameType())&&!UtilString.isEmpty(obj)&&value.lastIndexOf(".0")>0){
				showValue = new UtilString(value).replace(".0", "").trim();
				value = new UtilString(value).replace(".0", "").trim();
			}
			//判断字段是否有对应的联动目标字段映射
			if(!model.getTargetName().equals("")){
				value=targetValue;
				if(value==null){
					value="";
				}
				value=new UtilString(value).replace("__eol__", "<br>");
				//判断目标字段是否是 日期格式
				if("日期".equals(model.getNameType())&&!UtilString.isEmpty(value)){
					value=UtilDate.datetimeFormat((Date) obj);
				}	
				if("日期".equals(model.getNameType())&&!UtilString.isEmpty(obj)&&value.lastIndexOf(".0")>0){
					showValue = new UtilString(value).replace(".0", "").trim();
					value = new UtilString(value).replace(".0", "").trim();
				}
				
				clickEvent.append("_P_").append(value).append("')");
				// Each target value is HTML-escaped unless the field is a file-storage field,
				// whose value is passed through as-is.
				returnVal+="|"+(isHtml ? value : Html.htmlEscape(value));
			}	
			if(!model.isHidden()){
				// Escaping happens only here, after all replacements, so the inserted "<br>" tags
				// are escaped too unless the value is raw HTML.
				if(!isHtml){
					value=Html.htmlEscape(value);	
					showValue=Html.htmlEscape(showValue);	
				}				
				innerTable.append("<td style='width:92px;color: #909090;'>").append(I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(), model.getTitle())).append("</td>\n");				
				// An empty value yields an empty cell. Otherwise the display value is looked up as
				// an i18n key, so plain data that is not a key is shown as the data itself.
				innerTable.append("<td style='color:#333333;'>").append((value==null || "".equals(value))?"":I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(), showValue) ).append("</td>\n");
				innerTable.append("</tr>");
			}
		}
		innerTable.append("</table>");
		// Removes the separator added before the first target value.
		if(returnVal.startsWith("|")){
			returnVal=returnVal.substring(1,returnVal.length());
		}
		String customField = custom.get("customField") == null ? "" : custom.get("customField") ;
		String customVal = custom.get("customVal") == null ? "" : custom.get("customVal");
		// The click handler receives the target values, whether the picker serves a grid, the
		// caller's customField and customVal (empty when absent), and the clicked row element.
		String click=Html.toHtmlJSEvent("onclick", "getValue",new Object[]{returnVal,!UtilString.isEmpty(context.getIsGrid()),customField, customVal,Html.toJSObj("this")});	
		row.append("<tr  boId='"+Html.htmlEscape(boId)+"' ").append(click).append("").append(">\n");
		try {
			row.append("<td style='width:85%;border-bottom: 15px solid #F8F8F8;'>").append(innerTable).append("</td>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The radio button holds the same pipe-joined values as the click handler, escaped for the
		// attribute.
		row.append("<td  style='width:15%;border-bottom: 15px solid #F8F8F8;'><div class='mui-radio'>"
							+ "<input name='radio' style='right:0px;top:-13px;' value='"+Html.htmlEscape(returnVal)+"' type='radio'></div></td>\n");
		row.append("</tr>\n");
		return row.toString();
	}

	/**
	 * The mobile layout has no column group, so an empty string is returned.
	 */
	public String getcolGroupHtml() {		
		return "";
	}
	
	@Override
	public String getConditionGroup() {
		return super.getConditionGroup();
	}
	
	
	/**
	 * Older renderer of the nested field table. It adds a row for every field, including hidden
	 * ones, and re-parses and reformats every date field instead of trimming time suffixes.
	 */
	@Deprecated
	public String getInnerTable(List<DictFieldModel> _fields,DataResult dataResult)throws Exception{
		StringBuffer innerTable=new StringBuffer();
		innerTable.append("<table style='width:100%;'>");
		for(int i=0;i<_fields.size();i++){
			innerTable.append("<tr style='height:30px;line-height:30px;'>");
			DictFieldModel model=_fields.get(i);
			Object obj=dataResult.getFiledValue(model);
			String value=obj==null?"":String.valueOf(obj);
			String targetValue=value;
			if(value==null){
				value="";
			}
			//获取字段对应的 值
			value=new UtilString(value).replace("\n", "<br>");
			value=new UtilString(value).replace("__eol__", "<br>");
			//判断显示字段是否是 日期格式
			if("日期".equals(model.getNameType())){
				value=UtilDate.datetimeFormat(UtilDate.parseDatetime(value));
			}
			if(value.indexOf(".")==0){
				value="0"+value;
			}
			if(!model.isHidden()){
				innerTable.append("<td style='width:92px;font-weight:bold;'>").append(I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(), model.getTitle())).append("</td>\n");				
				innerTable.append("<td>").append((value==null || "".equals(value))?"":I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(), value) ).append("</td>\n");
			}	

			//判断字段是否有对应的联动目标字段映射
			if(!model.getTargetName().equals("")){
				value=targetValue;
				if(value==null){
					value="";
				}
				value=new UtilString(value).replace("__eol__", "<br>");
				//判断目标字段是否是 日期格式
				if("日期".equals(model.getNameType())){
					value=UtilDate.datetimeFormat(UtilDate.parseDatetime(value));
				}			
			}
			innerTable.append("</tr>");
		}
		innerTable.append("</table>");
		return innerTable.toString();
	}
	
	@Override
	public String getMainPage(String uiConfig,boolean isFuzzySearch,String runModel,Map<String,String> custom) {
		JSONObject config = JSONObject.parseObject(uiConfig);
		String symbo = UtilJson.optString(config, "separator");
		Map<String, Object> macroLibraries=new HashMap<String,Object>();
		DictModel dictModel=Xml2DictUtil.getModel(context.getAppId(),context.getXmlFile(),true);
		List<QueryModel> list=dictModel.getQueryList();		
		List<QueryModel> copyList=new ArrayList<QueryModel>();	
		for(QueryModel model:list){
				// Queries are kept when they are shared or owned by the current user. The filtered
				// list replaces the model's list before rendering.
				if(model.isShare() || context.getUserContext().getUID().equals(model.getUser())){
					copyList.add(model);				
				}	
		}
		dictModel.setQueryList(copyList);
		String searchValue="";
		// For fuzzy search, the condition is a JSON array, and the search box is pre-filled from
		// the "value" of its first element. An empty condition string skips parsing.
		if(isFuzzySearch){
			String c=context.getCondition();
			if(!c.equals("")){
				JSONArray array=JSONArray.parseArray(c);
				if(array.size()>0){
					JSONObject json=array.getJSONObject(0);
					searchValue=UtilJson.optString(json, "value");
				}		
			}
		}
		// Runs before getGridRows and before targetFields and selectFields are copied into the
		// template map.
		initTargetAndSelectFiedlds(true);
		// Always renders page 1. The "content" entry holds the row HTML.
		JSONObject json=getGridRows(1,isFuzzySearch,custom,symbo);
		String content=json.getString("content");
		// When there are no rows, a hidden "no data" placeholder is placed in the content instead
		// of leaving it empty.
		macroLibraries.put("content", "".equals(content)?"<div id='dict_NoData'  style='text-align:center;display:none;'>"+I18nRes.findValue("_bpm.portal", context.getUserContext().getLanguage(), "暂无数据") +"</div>" :content);
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("parentBoItemName", config.getString("boItemName"));
		macroLibraries.put("page_title","<I18N#" +  context.getXmlFile() + ">");
		macroLibraries.put("pageIndex", context.getPageIndex());
		macroLibraries.put("processId", context.getProcessInstance()==null?"":context.getProcessInstance().getId());
		macroLibraries.put("taskId", context.getTaskInstance()==null?"":context.getTaskInstance().getId());
		macroLibraries.put("js", getDiyJavaScript());
		macroLibraries.put("DWIDs", DWIDs);
		macroLibraries.put("bindValue", JavascriptEscape.escape(context.getBindValue()));
		macroLibraries.put("xmlFile", context.getXmlFile());
		macroLibraries.put("thead", getHeader());
		String radioHtml="";
		
		macroLibraries.put("radioHtml", radioHtml);
		macroLibraries.put("pager",dictModel.getPage());
		macroLibraries.put("conditionGroup", getConditionGroup());
		macroLibraries.put("totalPage", totalPage);	
		macroLibraries.put("appId", context.getAppId());
		macroLibraries.put("boId", context.getBoId());
		macroLibraries.put("uiConfig", uiConfig);
		macroLibraries.put("fields", getfields());
		macroLibraries.put("searchValue",searchValue);
		macroLibraries.put("fieldList", DictCommonUtil.getFiles(context,true,""));
		macroLibraries.put("searchList", DictCommonUtil.getSearchFiles(context,true,""));
		macroLibraries.put("uiList", DictCommonUtil.getUIFiles(context,true,""));
		macroLibraries.put("targetFields", targetFields);
		macroLibraries.put("selectFields", selectFields);
		macroLibraries.put("sourceTableId", sourceTableId);
		//获取容器的类型及ID
		macroLibraries.put("containerType", context.getContainerType());
		macroLibraries.put("containerId", context.getContainerId());
		
		String jsBefore=dictModel.getJsBefore()==null?"":dictModel.getJsBefore();
		String jsAfter=dictModel.getJsAfter()==null?"":dictModel.getJsAfter();
		//模拟环境下不执行前后脚本
		if(runModel.equals("simulated")){			
			jsBefore="";
			jsAfter="";
		}else{
			jsBefore=SDK.getRuleAPI().executeAtScript(jsBefore, context.getUserContext(), context.getProcessInstance(), context.getTaskInstance(), null);
			jsAfter=SDK.getRuleAPI().executeAtScript(jsAfter, context.getUserContext(), context.getProcessInstance(), context.getTaskInstance(), null);
		}		
		macroLibraries.put("JsBefore", jsBefore);
		macroLibraries.put("JsAfter", jsAfter);
		macroLibraries.put("condition", context.getCondition());
		// The main list is visible only when the configured mode is "list".
		macroLibraries.put("display", UtilJson.optString(config, "mode").equals("list")? "" : "none");
		macroLibraries.put("iScroll", getIScroll());
		macroLibraries.put("runModel", runModel);
		macroLibraries.put("isFuzzySearch", isFuzzySearch);
		macroLibraries.put("isGrid", context.getIsGrid());
		macroLibraries.put("rowIndx", custom.get("rowIndx")==null?"":custom.get("rowIndx"));
		String boDefName="";
		// An explicit boDefName from the caller wins. Otherwise it is resolved through BOCache
		// from the configured boDefId, and it stays empty when neither is given.
		if(UtilString.isEmpty(custom.get("boDefName"))){
			if(!UtilString.isEmpty(UtilJson.optString(config, "boDefId"))){
				BOModel model=	BOCache.getInstance().get(config.getString("boDefId"));
				boDefName=model.getName();
			}
		}else{
			boDefName = custom.get("boDefName");
		}		
		macroLibraries.put("boDefName",boDefName);
		macroLibraries.put("customField", custom.get("customField")==null?"":custom.get("customField"));
		macroLibraries.put("customVal", custom.get("customVal")==null?"":custom.get("customVal"));
		boolean shared =  false;
		String createUser = dictModel.getCreateUser();
		String uid = context.getUserContext().getUID();
		// shared is true only when the dictionary's creator matches the current user ID, ignoring
		// case.
		if(UtilString.isNotEmpty(createUser) && UtilString.isNotEmpty(uid) && createUser.equalsIgnoreCase(uid)){
			shared = true;
		}
		macroLibraries.put("extictTag", false);
		macroLibraries.put("shared", shared);
		// The map's keys are the variable names the mobile template expects.
		return mergeTemplate("_bpm.portal","client.xmldict.main.mobile.htm",macroLibraries);
	}
}
