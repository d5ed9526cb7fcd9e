/*
 * Renders a dictionary picker in multi-select checkbox mode as HTML. getMainPage loads the
 * dictionary model from the app's XML file and builds page 1 of the rows through getGridRows. It
 * then fills a map of template variables (header, condition widgets, saved query groups, scripts,
 * context ids) and merges the "client.xmldict.multichoice.htm" template. getPage serves later
 * pages. getGridRow builds each row with a checkbox whose value is the row's target-field values
 * joined by the separator, so the client can collect several selections.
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
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.commons.dictionary.util.DictCommonUtil;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * 多选选择框模式
 */
public class MultiChoiceDictionaryImpl extends AbstractDictionaryObject {
	
	/**
	 * All later work reads the DictionaryContext held by the superclass: app id, XML file, BO id,
	 * condition, user, process and task.
	 */
	public MultiChoiceDictionaryImpl(DictionaryContext context) {
		super(context);
		
	}
	
	@Override
	public String getMainPage(String uiConfig,boolean isFuzzySearch,String runModel,Map<String, String> custom) {
		// uiConfig must be JSON; its "separator" entry becomes symbo, which is passed down to row
		// building to join the target values of each row.
		JSONObject config=JSONObject.parseObject(uiConfig);
		String symbo = UtilJson.optString(config,"separator");
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), true);

		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		String searchValue ="";
		
		// The condition is a JSON array and only the first element's "value" is shown as search
		// text, e.g. [{"value":"abc"}] gives "abc"; the condition must not be null here, and an
		// empty string skips parsing.
		if (isFuzzySearch) {  //是否开启模糊匹配
			String c = context.getCondition();
			if (!c.equals("")) {
				JSONArray array = JSONArray.parseArray(c);
				if (array.size() > 0) {
					searchValue = UtilJson.optString(array.getJSONObject(0),"value");
				}
			}
			
		}

		int pager = dictModel.getPage();
		// Called before getGridRows, and the target/select state it prepares is published to the
		// template further down.
		initTargetAndSelectFiedlds(true);
		
		// Always page 1; the returned JSON carries the row HTML under "content" and a "uiJsonArr"
		// entry that are put separately into the template.
		JSONObject json=getGridRows(1, isFuzzySearch, custom,symbo);
		String content=json.getString("content");
		macroLibraries.put("uiJsonArr", json.getString("uiJsonArr"));
        
		macroLibraries.put("content", content);
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("parentBoItemName", config.getString("boItemName"));
		macroLibraries.put("page_title","<I18N#"+context.getXmlFile()+">");
		macroLibraries.put("pageIndex", context.getPageIndex());
		macroLibraries.put("processId", context.getProcessInstance()==null?"":context.getProcessInstance().getId());
		macroLibraries.put("taskId", context.getTaskInstance()==null?"":context.getTaskInstance().getId());
		macroLibraries.put("js", getDiyJavaScript());
		macroLibraries.put("bindValue", JavascriptEscape.escape(context.getBindValue()));
		macroLibraries.put("xmlFile", context.getXmlFile());
		macroLibraries.put("thead", getHeader());
		
		macroLibraries.put("conditionGroup",getConditionGroup());

		// totalPage is an inherited field, read here only after getGridRows has run for page 1.
		macroLibraries.put("totalPage", totalPage);
		macroLibraries.put("pager", pager);

		macroLibraries.put("appId", context.getAppId());
		macroLibraries.put("boId", context.getBoId());
		macroLibraries.put("uiConfig", uiConfig);

		macroLibraries.put("fields", getfields());

		macroLibraries.put("fieldList", DictCommonUtil.getFiles(context, true, ""));
		macroLibraries.put("searchList", DictCommonUtil.getSearchFiles(context, true, ""));
		macroLibraries.put("uiList", DictCommonUtil.getUIFiles(context, true, ""));

        macroLibraries.put("searchValue", searchValue);
        String jsBefore = dictModel.getJsBefore() == null ? "" : dictModel.getJsBefore();
		String jsAfter = dictModel.getJsAfter() == null ? "" : dictModel.getJsAfter();

		// In "simulated" run mode the before/after scripts are blanked; otherwise their
		// @-expressions are evaluated against the current user, process instance and task
		// instance.
		if (runModel.equals("simulated")) {
			jsBefore = "";
			jsAfter = "";
		} else {
			jsBefore = SDK.getRuleAPI().executeAtScript(jsBefore, context.getUserContext(), context.getProcessInstance(), context.getTaskInstance(), null);
			jsAfter = SDK.getRuleAPI().executeAtScript(jsAfter, context.getUserContext(), context.getProcessInstance(), context.getTaskInstance(), null);
		}
		// Reads the raw "config" request parameter of the current dispatcher request, which must
		// be present JSON; an "exticName" such as "dept_tict_other_name" yields dictOtherName
		// "dept" and extictTag true, any other value leaves "" and false.
		String back_config = DispatcherRequest.getContext().getExchange().getParameters().get("config");
		JSONObject exdictJson = JSONObject.parseObject(back_config);
		boolean extictTag = false;
		String dictOtherName = "";
		String exdictName = exdictJson.getString("exticName");
		if(StringUtils.isNotEmpty(exdictName) && exdictName.contains("_tict_other_name")) {
			dictOtherName = exdictName.substring(0, exdictName.indexOf("_tict_other_name"));
			extictTag = true;
		}
		macroLibraries.put("dictOtherName", dictOtherName);
		macroLibraries.put("extictTag", extictTag);

		macroLibraries.put("targetFields", this.targetFields);
        macroLibraries.put("JsBefore", jsBefore);
        macroLibraries.put("JsAfter", jsAfter);
		macroLibraries.put("DWIDs", this.DWIDs);
		macroLibraries.put("selectFields", this.selectFields);

		macroLibraries.put("sourceTableId", this.sourceTableId);
		macroLibraries.put("fieldList", DictCommonUtil.getFiles(context, true, ""));
		macroLibraries.put("searchList", DictCommonUtil.getSearchFiles(context, true, ""));
		macroLibraries.put("containerType", context.getContainerType());
		macroLibraries.put("containerId", context.getContainerId());
		//为界面传额外参数
		macroLibraries.put("condition", context.getCondition());
		macroLibraries.put("iScroll",super.getIScroll());
		// The list area is shown (empty style) only when the "mode" entry is "list", otherwise it
		// gets "none".
		macroLibraries.put("display", UtilJson.optString(config,"mode").equals("list")  ? "" : "none");
		macroLibraries.put("runModel", runModel);
        
        // custom must be non-null; missing keys are passed to the template as "".
        String customField= (custom.get("customField")==null) ?"":custom.get("customField");
        String customVal= (custom.get("customVal")==null) ?"":custom.get("customVal");
        macroLibraries.put("customField",customField);
        macroLibraries.put("customVal", customVal);
		macroLibraries.put("isFuzzySearch", isFuzzySearch);
		macroLibraries.put("isGrid", context.getIsGrid());
		
		macroLibraries.put("rowIndx", (custom.get("rowIndx")==null) ?"":custom.get("rowIndx"));
		// A boDefName from custom wins; otherwise it is looked up in BOCache by the config's
		// boDefId, and stays "" when neither is given.
		String boDefName ="";
		if(UtilString.isEmpty(custom.get("boDefName"))){
			if(!UtilString.isEmpty(UtilJson.optString(config,"boDefId"))){
				boDefName =BOCache.getInstance().get(config.getString("boDefId")).getName();
			}
		}else{
			boDefName =custom.get("boDefName");
		}
		macroLibraries.put("boDefName",boDefName );
		String tableListItemWidth="100%";
		String optionsDisplay="display:none;";
		// With the choose panel enabled the list narrows to 77% width and the options area becomes
		// visible; otherwise the list takes full width and options are hidden.
		boolean isShowChoose = dictModel.isShowChoose();
		if(isShowChoose){
			tableListItemWidth="77%";
			optionsDisplay="";
		}
		//当前用户是字典创建者时 shared 为 true
		boolean shared=false;
		String createUser = dictModel.getCreateUser();
		// The creator match ignores case, and both values must be non-empty for shared to become
		// true.
		String  uid = context.getUserContext().getUID();
		if (UtilString.isNotEmpty(createUser) 
				&& UtilString.isNotEmpty(uid) && createUser.equalsIgnoreCase(uid)) {
			  shared =true;
		}
		macroLibraries.put("shared", shared);
		macroLibraries.put("optionsDisplay", optionsDisplay);
		macroLibraries.put("tableListItemWidth",tableListItemWidth);
		return mergeTemplate("_bpm.portal", "client.xmldict.multichoice.htm", macroLibraries);
	}

	@Override
	public String getfields() {
		// Builds the first condition row, whose ids all end in 0: field select, comparison select,
		// a value input named compareValue0, and a delete link calling deleteCon(0).
		StringBuilder fieldSelect = new StringBuilder();
		fieldSelect.append(DictCommonUtil.getFieldsSelect(context, true));
		StringBuilder sb = new StringBuilder();
		sb.append("<div class='tddiv' id='expval_0'  >\n");
		sb.append(fieldSelect.toString());
		sb.append("</div>\n");
		sb.append("<div class='tddiv' id='comdiv_0' >\n");
        sb.append(DictCommonUtil.getcompareSelectHtml());
		sb.append("</div>\n");
		sb.append("<div class='tddiv' id='comvaldiv_0' ><span class='required'><input class='txt awsui-input' id='compareValue0' name='compareValue0' style='width:175px;'/></span></div>");
		sb.append("<a id='span_0' class='select_field_con_del'  onclick='deleteCon(0);'><i class='awsui-iconfont'>&#58918;</i></a>\n");
		return sb.toString();
	}

	@Override
	public String getHeader() {
		StringBuilder thead = new StringBuilder();
        // The XML is read and parsed on each call, so the header always follows the current field
        // definitions.
        Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), true);
        List<DictFieldModel> fields=Xml2DictUtil.parserField(doc);
        BOModel boModel = BOCache.getInstance().getModel(context.getBoId());
        List<BOItemModel> boItems = null; //业务对象元素（扩展字段）
        if (boModel != null) {
            boItems = boModel.getBoItems();
        }
		// The first column holds the select-all checkbox with id multiChoice; it shares group
		// 'all' with the row checkboxes from getGridRow.
		thead.append("<td style='width:20px;padding-left:5px'>")
			.append(" <input type='checkbox' class='awsui-checkbox check-all' callback='selectAll($(this).prop(\"checked\"), $(this).attr(\"id\"))'  group='all' id='multiChoice'  /></td>");
        		
		if (fields.size() > 0) {
			for (DictFieldModel model : fields) {
				// Hidden fields get no header cell, matching getGridRow, which also skips them, so
				// header and row columns line up.
				if(!model.isHidden()){ 
					String width =model.getWidth();
					// An empty width stays empty, a width with "%" after its first character is
					// kept, anything else gets "px": "120" becomes "120px", "30%" stays "30%".
					if(UtilString.isEmpty(width)){
						width="";
					}else if(width.indexOf("%")<=0){
						width=width+"px";
					}
				thead.append("<td style='width:").append(width).append(";'>")
					 .append("<div style='width:"+width+";white-space: nowrap;overflow: hidden;text-overflow: ellipsis;'>").append(I18nRes.findValue(context.getAppId(),context.getUserContext().getLanguage(), model.getTitle())).append("</div></td>");
				}
			}
		}
		return thead.toString();
	}

	@Override
	public String getConditionGroup() {
		StringBuilder builder = new StringBuilder();
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), true);
		List<QueryModel> models = dictModel.getQueryList();
		List<QueryModel> copyList = new ArrayList<QueryModel>();
		// Keeps only queries that are shared or whose owner equals the current user's UID, so
		// private queries of other users never reach the condition group.
		for (QueryModel model : models) {
			if(!model.isShare()&&!context.getUserContext().getUID().equals(model.getUser())){
				continue;
			}
			copyList.add(model);
		}
		if(copyList.isEmpty()){
			assert CollectionUtils.isEmpty(copyList);
			System.out.println("ss");
		}
		
		// XmlUtil renders the kept queries, with a mobile variant chosen by the user's client
		// type.
		builder = XmlUtil.getConditionGroup(builder, copyList, context.getUserContext().isMobileClient());
		return builder.toString();
	}

	public String getPage(int page,boolean isFuzzySearch , Map<String, String> custom,String symbo) {
		// Returns the string form of the JSONObject from getGridRows followed by "|" and
		// totalPage, which the client splits on the pipe.
		return getGridRows(page, isFuzzySearch , custom,symbo) + "|" + totalPage;
	}
	@Override
	public String getGridRow(DataResult dataResult, StringBuilder colGroup, int currentLine, Map<String, String> custom,String symbo) throws AWSDataAccessException {
		String wrapCss ="";
		StringBuilder row = new StringBuilder();
		String returnVal = "";
		StringBuilder td = new StringBuilder();
		// The dictionary model is fetched again for every row; isWordWrap decides whether cells
		// clip with an ellipsis or wrap.
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), true);
		 boolean isWrap=dictModel.isWordWrap();
		String boId = "";
		List<DictFieldModel> _fields = dictModel.getFieldList();
		if (_fields != null && _fields.size() > 0) {
			for (int i = 0; i < _fields.size(); i++) { 
				boolean isHtml = false;
				DictFieldModel model = _fields.get(i);
				Object obj = dataResult.getFiledValue(model);
				String value = changeObjectToString(obj, model, dictModel);
				// 取展示值
				boolean isFile = false;
				String showValue = value;
				// For each field the BO model behind the dictionary's data SQL is consulted; a BO
				// item matches when its name equals the field name ignoring case.
				BOModel bm = super.getBoModelBySql(dictModel.getData());
				if(bm!= null) {
					for (BOItemModel mmo : bm.getBoItems()) {
						if(mmo.getName().equalsIgnoreCase(model.getName())) {
							// File-storage items show a link that calls openHTML with the BO name,
							// row id and item, and the value becomes the stored detail fetched by
							// that row id; isHtml keeps this link from being escaped later.
							if(mmo.isFileStorage()){
					        	isHtml = true;
					        	// boId is taken once from the row's "ID" column and reused for
					        	// every matching field and for the row checkbox.
					        	if("".equals(boId)) {
									boId = (String)dataResult.getFiledValue("ID");
								}
					        	Object oval = SDK.getBOAPI().query(bm.getName(), true).detailByField(boId, mmo.getName());
					        	value = (oval!=null) ? (String)oval :value;
					        	showValue="<a onclick=\"openHTML('"+bm.getName().trim().toUpperCase()+"','"+boId+"','"+mmo.getName()+"');return false;\">详细信息</a>";
					        }
							if(mmo.getComponentId().equals("AWSUI.File")) {
								if("".equals(boId)) {
									boId = (String)dataResult.getFiledValue("ID");
								}
								isFile = true;
								// For AWSUI.File components the shown value replaces each "@@@@"
								// separator with a comma.
								showValue = (value != null) ? value.replaceAll("@@@@", ",") : value;
							}
						}
					}
				}
				// targetValue keeps the value before display formatting, so target fields can
				// return it without the <br> and leading-zero changes.
				String targetValue = value;
				if (value == null) {
					value = "";
				}

				value = new UtilString(value).replace("\n", "<br>");
				value = new UtilString(value).replace("__eol__", "<br>");
				// A value starting with a dot gets a leading zero: ".5" becomes "0.5".
				if (value.indexOf(".") == 0) {
					value = "0" + value;
				}

				//时间替换
				if ("日期".equals(model.getNameType()) && !UtilString.isEmpty(value) && value.lastIndexOf("00:00:00") > 0) {
					showValue = (new UtilString(value).replace("00:00:00", "")).trim();
					value = (new UtilString(value).replace("00:00:00", "")).trim();
				}
				// Every ".0" occurrence is removed from a date value that contains one after its
				// first character, dropping a trailing fractional-second part.
				if ("日期".equals(model.getNameType()) && !UtilString.isEmpty(obj) && value.lastIndexOf(".0") > 0) {
					showValue = (new UtilString(value).replace(".0", "")).trim();
					value = (new UtilString(value).replace(".0", "")).trim();
				}

				// Target fields restart from the raw targetValue; only "__eol__" becomes <br> and
				// the date cleanup is repeated, here removing "00:00:00" wherever it appears.
				if (!model.getTargetName().equals("")) {//判断字段是否是获取目标字段
					value = targetValue;
					if (value == null) {
						value = "";
					}
					value = new UtilString(value).replace("__eol__", "<br>");

					//时间替换
					if ("日期".equals(model.getNameType()) && !UtilString.isEmpty(value)) {
						value = (new UtilString(value).replace("00:00:00", "")).trim();
					}
					if ("日期".equals(model.getNameType()) && !UtilString.isEmpty(obj) && value.lastIndexOf(".0") > 0) {
						showValue = (new UtilString(value).replace(".0", "")).trim();
						value = (new UtilString(value).replace(".0", "")).trim();
					}

				}
				// Every target field appends separator plus value in field order: with "," and
				// values "A", "B" this builds ",A,B", trimmed to "A,B" below; an empty separator
				// makes the trim a no-op.
				if(!StringUtil.isEmpty(model.getTargetName())) {
					returnVal += symbo + value;
				}
				String width = model.getWidth();
				if(UtilString.isEmpty(width)) {
					width = "";
				} else if(width.indexOf("%") > 0) {

				} else {
					width = width + "px";
				}
				if(!model.isHidden()){
					if(!isWrap){
						wrapCss ="width:"+width+";white-space: nowrap;overflow: hidden;text-overflow: ellipsis;";
					}else{
						wrapCss ="width:"+width+";";
					}
					// Empty values display as a single space; otherwise the display text is
					// translated as an i18n key if one matches.
					showValue =UtilString.isEmpty(value) ?" ":I18nRes.findValue(context.getAppId(),context.getUserContext().getLanguage(), showValue);
					// The tooltip is dropped when the text contains "<", and text is escaped
					// unless it is the details link built above.
					String title = showValue.contains("<") ? "" : Html.encodeForHTMLAttribute(showValue);
					if(!isHtml) {
						showValue = Html.htmlEscape(showValue);
					}
					// The title attribute appears only for non-empty values when wrapping is off,
					// since wrapped cells show their full text.
					td.append("<td style='width:"+width+"' ")
					.append(UtilString.isEmpty(value) ? "" : isWrap?"" : ("title='" +title  + "'"))
					.append(">").append("<div style='"+wrapCss+"'"  + "  >")
					.append(showValue).append("</div>").append("</td>");
				}
			}
		}
		if (returnVal.startsWith(symbo)) {
			returnVal = returnVal.substring(symbo.length(), returnVal.length());
		}
		// The joined target values are attribute-encoded and passed to getValue together with this
		// row's checkbox id, so clicking the row drives its checkbox.
		returnVal = Html.encodeForHTMLAttribute(returnVal);
		String click = Html.toHtmlJSEvent("onclick", "getValue", new Object[]{ returnVal, "multiChoice"+currentLine, false, true,Html.toJSObj("event") });
		
		row.append("<tr style='cursor:pointer;' ").append(click).append('>');
		// Quotes are replaced again before the value is placed in the single-quoted checkbox value
		// attribute.
		returnVal = returnVal.replaceAll("\"", "&quot;").replaceAll("'", "&#39;");
	
		// The checkbox id multiChoice plus the line number matches the id given to getValue; boId
		// stays empty unless a file field set it.
		row.append("<td style='width:20px; padding-left: 5px;'><input  type=checkbox class=awsui-checkbox  group='all' boId='").append(boId).append("'  id='multiChoice"+currentLine+"' name='multiChoice' value='")
				.append(returnVal).append("'></td>");
	
		row.append(td.toString());
		row.append("</tr>\n");
		return row.toString();
	}
	

}
