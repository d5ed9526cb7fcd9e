/*
 * Renders a mobile, card-style "copy to grid" dictionary page. getMainPage keeps only the saved
 * queries that are shared or belong to the current user, and fetches page 1 of records through
 * getGridRows. It then fills a macro map that is merged into the mobile template. getGridRows runs
 * the model's data factory query and calls getGridRow once per record; each row wraps a
 * label/value table from getInnerTable and a checkbox carrying the record ID. getGridRows writes
 * the inherited totalPage field, which getMainPage reads afterwards. Inserting the selected rows
 * is handed to the parent class.
 */
package com.evvalio.bpms.commons.dictionary.impl.copy2grid;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.dictionary.core.DictionaryContext;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.commons.dictionary.util.DictCommonUtil;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Copy2GridDictionaryMobileImpl extends Copy2GridDictionaryImpl {

	public Copy2GridDictionaryMobileImpl(DictionaryContext context) {
		super(context);
	}

	@Override
	public String getMainPage(String uiConfig,
			boolean isFuzzySearch, String runModel, Map<String,String> custom) {
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(),
				context.getXmlFile(),false);
		List<QueryModel> list = dictModel.getQueryList();
		List<QueryModel> copylist = new ArrayList<QueryModel>();
		// A query is kept when it is flagged shared or when its user equals the current UID; every
		// other query is dropped from the list set back on the model.
		for (QueryModel model : list) {
			if (model.isShare() == true
					|| context.getUserContext().getUID()
							.equals(model.getUser())) {
				copylist.add(model);
			} else {
				continue;
			}
		}
		dictModel.setQueryList(copylist);

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String searchValue = "";
		JSONObject config = JSONObject.parseObject(uiConfig);
		String symbo = UtilJson.optString(config, "separator");
		// For fuzzy search the context condition is parsed as a JSON array, and only the first
		// element's "value" becomes searchValue; an empty condition or an empty array leaves it
		// "".
		if (isFuzzySearch) {// 模糊查询
			String condition = context.getCondition();
			if (!condition.equals("")) {
				JSONArray array = JSONArray.parseArray(condition);
				if (array.size() > 0) {
					searchValue = UtilJson.optString(array.getJSONObject(0), "value");
				}
			}
		}
		// Always renders page 1. It must run before the "totalPage" entry is put, because
		// getGridRows assigns totalPage.
		JSONObject json = getGridRows(1, isFuzzySearch,custom, symbo);
		String content = json.getString("content");
		macroLibraries.put("content", content);
		
		// Called ahead of the reads of targetFields, selectFields and sourceTableId further down.
		initTargetAndSelectFiedlds(false);
		
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("page_title", "<I18N#" + context.getXmlFile() + ">");
		macroLibraries.put("pageIndex", context.getPageIndex());
		macroLibraries.put("processId",
				context.getProcessInstance() == null ? "" : context
						.getProcessInstance().getId());
		macroLibraries
				.put("taskId",
						context.getTaskInstance() == null ? "" : context
								.getTaskInstance().getId());
		macroLibraries
				.put("formItemDefId",
						UtilString.isEmpty(context.getFormItemDefId()) ? ""
								: context.getFormItemDefId());
		macroLibraries.put("js", getDiyJavaScript());
		macroLibraries.put("bindValue",
				JavascriptEscape.escape(context.getBindValue()));
		macroLibraries.put("xmlFile", context.getXmlFile());
		macroLibraries.put("thead", getHeader());
		macroLibraries.put("conditionGroup", getConditionGroup());
		macroLibraries.put("totalPage", totalPage);
		macroLibraries.put("pager", dictModel.getPage());
		macroLibraries.put("appId", context.getAppId());
		macroLibraries.put("boId", context.getBoId());
		macroLibraries.put("uiConfig", uiConfig);
		macroLibraries.put("searchValue", searchValue);
		String jsBefore = dictModel.getJsBefore() == null ? ""
				: dictModel.getJsBefore();
		String jsAfter = dictModel.getJsAfter() == null ? "" : dictModel
				.getJsAfter();

		// In "simulated" run mode both script snippets are blanked. Otherwise each one goes
		// through the rule API's @-expression evaluation with the current user, process instance
		// and task instance.
		if (runModel.equals("simulated")) {
			jsBefore = "";
			jsAfter = "";
		} else {
			jsBefore = SDK.getRuleAPI().executeAtScript(jsBefore,
					context.getUserContext(),
					context.getProcessInstance(), context.getTaskInstance(),
					null);
			jsAfter = SDK.getRuleAPI().executeAtScript(jsAfter,
					context.getUserContext(),
					context.getProcessInstance(), context.getTaskInstance(),
					null);
		}
		macroLibraries.put("JsBefore", jsBefore);
		macroLibraries.put("JsAfter", jsAfter);

		macroLibraries.put("fields", getfields());// 取请选择字段
		
		macroLibraries.put("targetFields", targetFields);
		macroLibraries.put("selectFields", selectFields);
		macroLibraries.put("sourceTableId", sourceTableId); // 判断来源表ID

		// This entry is replaced further down by the list built with the target BO name, since the
		// map keeps only the last value for a key.
		macroLibraries.put("fieldList",
				DictCommonUtil.getFiles(context, true, ""));
		macroLibraries.put("searchList",
				DictCommonUtil.getSearchFiles(context, true, ""));
		macroLibraries.put("uiList", DictCommonUtil.getUIFiles(context, true, ""));
		
		macroLibraries.put("containerType", context.getContainerType());
		macroLibraries.put("containerId", context.getContainerId());
		macroLibraries.put("condition", context.getCondition());
		macroLibraries.put("display", "none");
		// 方案共享变量
		String boName = dictModel.getTarget();
		// shared becomes true only when the dictionary's creator and the current UID are both
		// non-empty and match, ignoring case.
		boolean shared = false;
		 String createUser = dictModel.getCreateUser();
		 String uid = context.getUserContext().getUID();
		 if(UtilString.isNotEmpty(createUser) && UtilString.isNotEmpty(uid)){
			 if(createUser.equalsIgnoreCase(uid)){
				 shared = true;
			 }
		 }
		 macroLibraries.put("shared", shared);
		// 执行插入JS标识
		macroLibraries.put("extictTag", false);
		macroLibraries.put("fieldList",DictCommonUtil.getFiles(context, false, boName));
		macroLibraries.put("runModel", runModel);
		
		return mergeTemplate("_bpm.portal",
				"client.xmldict.copy2grid.mobile.htm", macroLibraries);
	}
	
	/**
	 * The mobile layout renders each record as a card, so no column header is produced.
	 */
	@Override
	public String getHeader() {
		return "";
	}
	/**
	 * @param page        当前页面
	 * @param isFuzzySearch 是否模糊查询
	 * @param symbo       多选数据分隔符
	 */
	@Override
	public JSONObject getGridRows(int page, boolean isFuzzySearch
			, Map<String,String> custom, String symbo) {
		StringBuilder html = new StringBuilder();
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(),
				context.getXmlFile(),false);
		DataResult dataResult = null;
		// currentLine starts at the offset of the page's first record. For example, page 3 with a
		// page size of 10 gives 20, so the first row rendered gets index 21. The same offset is
		// passed to queryData.
		int currentLine = (page - 1) * dictModel.getPage();//当前第几行
		int lineNumber = dictModel.getPage();//查出几条数据
		try {
			dataResult = dictModel.getDataFactory().queryData(this,
					context.getCondition(), lineNumber * (page - 1), lineNumber,isFuzzySearch);
			while (dataResult != null && dataResult.next()) {
				// When the result reports database paging, the record produces no HTML; only
				// non-paged results are rendered here.
				if (dataResult.isUsePaging()) {
					// 使用数据库分页查询
				} else {
					currentLine++;
					html.append(getGridRow(dataResult,currentLine));
				}
			}
		} catch (AWSDataAccessException e) {
			throw e;
		} finally {
			if (dataResult != null) {
				// Closing in finally releases the result even when the query throws; the
				// AWSDataAccessException is rethrown unchanged.
				dataResult.close(); // 需要手动关闭对象内部的Connection
			}
		}
		// totalPage is set from the context's total record count, with a floor of 1, so zero
		// records still yields 1.
		totalPage = context.getTotalRecord();
		if (totalPage == 0) {
			totalPage = 1;
		}
		JSONObject json = new JSONObject();
		json.put("content", html.toString());
		json.put("totalPage", totalPage);
		return json;
	}
	
	
	/**
	 * Each record becomes one <tr>. An 85% cell holds the field table, and a 15% cell holds a
	 * checkbox named copy2Grid whose id ends with the row index and whose value is the record's ID
	 * column, so checked rows can be collected by name.
	 */
	public String getGridRow(DataResult dataResult, int index) throws AWSDataAccessException{
		StringBuilder row = new StringBuilder();
		DictModel dictModel = Xml2DictUtil.getModel(super.context.getAppId(),
				super.context.getXmlFile(), false);
		List<DictFieldModel> _fields = dictModel.getFieldList();
		String resultId = String.valueOf(dataResult.getFiledValue("ID"));
		row.append("<tr>");
		row.append("<td style='width:85%; border-bottom: 15px solid #F8F8F8;'>")
		   .append(getInnerTable(_fields, dataResult, dictModel))
		   .append("</td>");
		row.append("<td style='width:15%; border-bottom: 15px solid #F8F8F8;'>" +
			       "<div class='mui-checkbox'><input type='checkbox' style='right:0px; top:-13px;'" +
			       " id='copy2Grid"+index+"' name='copy2Grid' value='").append(resultId)
			   .append("'></div></td>");
		row.append("</tr>\n");
		return row.toString();
	}
	
	/**
	 * Emits one label/value row for each non-hidden field. The value starts from
	 * changeObjectToString and is then adjusted for BO file fields, line breaks, dates and leading
	 * decimal points.
	 */
	public String getInnerTable( List<DictFieldModel> _fields , DataResult dataResult ,DictModel dictModel) throws AWSDataAccessException
	{
		StringBuffer innerTable = new StringBuffer(); 
		innerTable.append("<table style='width:100%;'>");
		String boId = "";
		for (int i = 0; i < _fields.size(); i++) {
			DictFieldModel model = _fields.get(i);
			if(model.isHidden()){
				continue;
			}
			Object obj = dataResult.getFiledValue(model);
	    	String value = changeObjectToString(obj, model, dictModel);
			final String targetValue = value;
    	    // The BO model is looked up from the dictionary's data source for every field; a null
    	    // result skips all BO-based adjustments.
    	    BOModel bm =  super.getBoModelBySql(dictModel.getData());
    		if(bm != null){
    			for(BOItemModel mmo : bm.getBoItems()){
    				if(mmo.getName().equalsIgnoreCase(model.getName())){
    					// For file-storage items the value is read again through the BO API by
    					// record ID and field name, and a null result keeps the current value.
    					// boId is loaded from the ID column at most once per call.
    					if(mmo.isFileStorage()){// 文件存储字段，从BO重新读取值
    						if("".equals(boId)){
    							boId = (String)dataResult.getFiledValue("ID");
    						}
    						Object  oval = SDK.getBOAPI().query(bm.getName(), true).detailByField(boId, mmo.getName());
    						 value = oval != null ? (String)oval : value;
    					}
    					// For the file component, "@@@@" separators become commas, so
    					// "a.pdf@@@@b.pdf" shows as "a.pdf,b.pdf".
    					if(mmo.getComponentId().equals("AWSUI.File")){// 文件组件，@@@@分隔符替换为逗号
    						if("".equals(boId)){
    							boId = (String)dataResult.getFiledValue("ID");
    						}
    						value = value != null ? value.replaceAll("@@@@", ",") : value;
    					}
    				}
    			}
    		}
			if (value == null) {
				value = "";
			}
			// Newlines and "__eol__" markers are both turned into <br> for display.
			value = new UtilString(value).replace("\n", "<br>");
			value = new UtilString(value).replace("__eol__", "<br>");
			// For date-typed fields the raw object is formatted as a datetime, which requires it
			// to be a Date.
			if("\u65e5\u671f".equals(model.getNameType())){//日期类型
				if(obj != null){
					value = UtilDate.datetimeFormat((Date)obj);
				}
			}	
			// A midnight time suffix after position 0 is removed, so "X 00:00:00" becomes "X".
			if(value.lastIndexOf("00:00:00")>0){//去掉日期中的00:00:00
				value = new UtilString(value).replace("00:00:00", "").trim();
			}
			// A leading decimal point gets a zero prefix, so ".5" becomes "0.5".
			if(value.indexOf(".")==0){
				value = "0"+value;
			}
			   
			// When the field has a target name, the adjusted value is discarded and rebuilt from
			// the value before BO adjustments. In this branch "\n" is not replaced, the
			// leading-zero fix is not applied, and BO item names are compared case-sensitively.
			if(!model.getTargetName().equals("")){ 
				value = targetValue;
				if (value == null) {
					value = "";
				}
				value = new UtilString(value).replace("__eol__", "<br>");
				if("\u65e5\u671f".equals(model.getNameType())){//日期类型
					// Here the date is formatted only when the string value is non-empty.
					if(!UtilString.isEmpty(value)){
						value = UtilDate.datetimeFormat((Date)obj);
					}
				}
				if(value.lastIndexOf("00:00:00")>0){
					value = new UtilString(value).replace("00:00:00", "").trim();
				}
				if(bm != null){
    				for(BOItemModel mmo : bm.getBoItems()){
    					if(mmo.getName().equals(model.getName())){
    						if(mmo.isFileStorage()){// 文件存储字段，从BO重新读取值
        						if("".equals(boId)){
        							boId = (String)dataResult.getFiledValue("ID");
        						}
								Object  oval = SDK.getBOAPI().query(bm.getName(), true).detailByField(boId, mmo.getName());
			    				 value = oval != null ? (String)oval : value;
        					}
        					if(mmo.getComponentId().equals("AWSUI.File")){// 文件组件，@@@@分隔符替换为逗号
        						if("".equals(boId)){
        							boId = (String)dataResult.getFiledValue("ID");
        						}
        						value = value != null ? value.replaceAll("@@@@", ",") : value;
        					}
    					}
    				}
    			}
			}
			// Only the value is HTML-escaped; the field title is appended as it is.
			value = Html.htmlEscape(value);
			innerTable.append("<tr style='height:30px;line-height:30px;'>");
			innerTable.append("<td style='width:80px;color: #909090;'>").append(model.getTitle()).append("</td>\n");
			innerTable.append("<td style='color:#333333;'>").append(value != null && !"".equals(value) ? value :"").append("</td>\n");
			innerTable.append("</tr>");
		}
		innerTable.append("</table>");
		return innerTable.toString();
	}
	
	/**
	 * Delegates to the parent with false and an empty string for the two extra arguments.
	 */
	public JSONObject insert2Grid(UserContext me,
			DictionaryContext context, String ids, String config){
		return super.insert2Grid(me, context, ids,config,false,"");
	}
	
	/**
	 * Inserts nothing and returns 0 for any input.
	 */
	public int insertData2Grid(DictModel dictModel, String processInstId,
			List<String> ids, DataResult dataResult,int index
			,Connection conn){
		return 0;
	}
	
	/**
	 * Passes every argument to the parent implementation unchanged.
	 */
	@Override
	public void getDbRset(Map<String, Object> data, String nameType,
			Object nowId, String fieldName, String targetField,
			ResultSet rset, BOItemModel sourceModel, String processDefId,
			BOItemModel targetModel) {
		super.getDbRset(data, nameType, nowId, fieldName, targetField, rset,
				sourceModel, processDefId, targetModel);
	}

	
}
