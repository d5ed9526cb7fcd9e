/*
 * Shows a lookup popup that lists rows from a configured dictionary data source with checkboxes,
 * then copies the checked rows into the dictionary's target business object table for the current
 * process. getMainPage loads the dictionary model from XML, filters its saved queries, renders the
 * first grid page through the inherited getGridRows (which calls getGridRow per row) and fills the
 * template macros. insert2Grid takes the checked row IDs and queries them again with an ID IN
 * condition. It builds one BO per returned row through getInsertGrid2Data, which maps each field
 * through getDbRset for JDBC results or getJSONData for JSON results, then applies defaults and
 * not-null rules. It fires FORM_BEFORE_SAVE, creates all BOs on one shared connection and fires
 * FORM_AFTER_SAVE; attr and jsAttr escape values placed into HTML attributes and inline script.
 */
package com.evvalio.bpms.commons.dictionary.impl.copy2grid;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.DictionaryContext;
import com.evvalio.bpms.commons.dictionary.core.base.DBResult;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.core.datasource.soap.JSONArrayResult;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.commons.dictionary.util.DictCommonUtil;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * Dictionary object of the copy-to-grid kind; the DictionaryContext passed in (app id, XML file,
 * user, process and task instances, BO id, condition) is what the instance methods read through
 * the inherited context field.
 */
public class Copy2GridDictionaryImpl extends AbstractDictionaryObject {

	public Copy2GridDictionaryImpl(DictionaryContext context) {
		super(context);

	}

	/**
	 * Builds the popup page and merges it into the client.xmldict.copy2grid.htm template of the
	 * _bpm.portal app. uiConfig is expected to be a JSON object (its separator and boItemName keys
	 * are read), and the current request is expected to carry a config parameter holding JSON.
	 */
	@Override
	public String getMainPage(String uiConfig, boolean isFuzzySearch, String runModel,Map<String,String> custom) {
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), false);
		List<QueryModel> list = dictModel.getQueryList();
		List<QueryModel> copyList = new ArrayList<QueryModel>();
		// Private queries (isShare false) are kept only when their user equals the current UID;
		// shared ones are kept for everyone. Example: queries A shared, B private to u1, C private
		// to u2, viewed by u1, give [A, B].
		for (QueryModel model : list) {
			if (!model.isShare()) {
				//不是共享查询
				if (!context.getUserContext().getUID().equals(model.getUser())) {
					continue;
				}
			}
			copyList.add(model);
		}
		
		// The filtered list replaces the query list on this loaded model, so later reads from
		// dictModel in this method see only the visible queries.
		dictModel.setQueryList(copyList);
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String searchValue ="";
		JSONObject config = JSONObject.parseObject(uiConfig);
		String symbo = UtilJson.optString(config, "separator");
		// In fuzzy search mode the condition is a JSON array, and only the value of its first
		// element is echoed back as searchValue; an empty condition string or an empty array
		// leaves searchValue blank.
		if (isFuzzySearch) {
			String c = context.getCondition();
			if (!c.equals("")) {
				JSONArray array = JSONArray.parseArray(c);
				if (array.size() > 0) {
					searchValue = UtilJson.optString(array.getJSONObject(0), "value");
				}
			}
		} 
		// Renders the rows of page 1; the returned JSON carries the row HTML under content and a
		// uiJsonArr string, and both go to the template.
		JSONObject json = getGridRows(1, isFuzzySearch,custom,symbo);
		String content = json.getString("content");
		macroLibraries.put("parentBoItemName",config.getString("boItemName"));
		macroLibraries.put("uiJsonArr", json.getString("uiJsonArr"));
		initTargetAndSelectFiedlds(false);
		macroLibraries.put("content", content);
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("page_title", "<I18N#" + context.getXmlFile() + ">");
		macroLibraries.put("pageIndex", context.getPageIndex());
		// Process, task and form item ids fall back to empty strings when the process instance,
		// task instance or form item id is missing.
		macroLibraries.put("processId",
				context.getProcessInstance() == null ? "" : context.getProcessInstance().getId());
		macroLibraries.put("taskId", context.getTaskInstance() == null ? "" : context.getTaskInstance().getId());
		macroLibraries.put("formItemDefId",
				UtilString.isEmpty(context.getFormItemDefId()) ? "" : context.getFormItemDefId());
		macroLibraries.put("js", getDiyJavaScript());//自定义js
		macroLibraries.put("bindValue", JavascriptEscape.escape(context.getBindValue()));//附加绑定数据
		macroLibraries.put("xmlFile", context.getXmlFile());
		macroLibraries.put("thead", getHeader());
		macroLibraries.put("conditionGroup", getConditionGroup());
		macroLibraries.put("totalPage", totalPage);
		macroLibraries.put("pager", dictModel.getPage());
		macroLibraries.put("appId", context.getAppId());
		macroLibraries.put("boId", context.getBoId());
		macroLibraries.put("uiConfig", uiConfig);
		macroLibraries.put("searchValue", searchValue);
		// Before and after scripts default to empty. In the simulated run model they are blanked;
		// otherwise @ formulas in them are evaluated against the current user, process and task
		// through the rule API.
		String jsBefore = (dictModel.getJsBefore() == null ? "" : dictModel.getJsBefore());
		String jsAfter = (dictModel.getJsAfter() == null ? "" : dictModel.getJsAfter());
		if (runModel.equals("simulated")) {
			jsBefore = "";
			jsAfter = "";
		} else {
			jsBefore = SDK.getRuleAPI().executeAtScript(jsBefore, context.getUserContext(),
					context.getProcessInstance(), context.getTaskInstance(), null);
			jsAfter = SDK.getRuleAPI().executeAtScript(jsAfter, context.getUserContext(), context.getProcessInstance(),
					context.getTaskInstance(), null);
		}
		// The raw config request parameter is read separately from uiConfig. If its exticName
		// contains _tict_other_name, the text before the first occurrence of that marker becomes
		// dictOtherName and extictTag turns true. Example: exticName supx_tict_other_name gives
		// dictOtherName supx.
		String back_config = DispatcherRequest.getContext().getExchange().getParameters().get("config");
		JSONObject exdictJson = JSONObject.parseObject(back_config);
		boolean extictTag = false;
		String dictOtherName ="";
		String exdictName = exdictJson.getString("exticName");
		if(StringUtils.isNotEmpty(exdictName) && exdictName.contains("_tict_other_name")) {
			dictOtherName = exdictName.substring(0, exdictName.indexOf("_tict_other_name"));
			extictTag = true;
		}
		macroLibraries.put("dictOtherName",dictOtherName);
		macroLibraries.put("extictTag",extictTag);
		
		macroLibraries.put("targetFields", targetFields);
		macroLibraries.put("JsBefore", jsBefore);//运行前事件
		macroLibraries.put("JsAfter", jsAfter);//运行后事件
		macroLibraries.put("fields", getfields());
		macroLibraries.put("selectFields", selectFields);
		
		macroLibraries.put("sourceTableId", sourceTableId);
		macroLibraries.put("containerType", context.getContainerType());
		macroLibraries.put("containerId", context.getContainerId());
		macroLibraries.put("condition", context.getCondition());//condition参数
		macroLibraries.put("display", "none");
		// fieldList is built for the dictionary's target BO name, while searchList and uiList are
		// built with an empty name.
		String boName = dictModel.getTarget();
		macroLibraries.put("fieldList",
				DictCommonUtil.getFiles(context,false,boName));

		macroLibraries.put("searchList",
				DictCommonUtil.getSearchFiles(context,false,""));
		macroLibraries.put("uiList",
				DictCommonUtil.getUIFiles(context,false,""));

		macroLibraries.put("runModel", runModel);
		//设定是否对当前用户共享查询按钮
		boolean shared = false;
		String createUser = dictModel.getCreateUser();
		String uid = context.getUserContext().getUID();
		// The comparison ignores case and requires both the create user and the current UID to be
		// non-empty.
		if(UtilString.isNotEmpty(createUser) && UtilString.isNotEmpty(uid) && createUser.equalsIgnoreCase(uid)) {
			shared = true;
		}
		macroLibraries.put("shared", shared);
		return mergeTemplate("_bpm.portal", "client.xmldict.copy2grid.htm",
				macroLibraries);
	}
		
	/**
	 * Returns the HTML of the first condition row: a field select, a comparison select and a value
	 * input, with ids ending in 0 to match the index 0 passed to deleteCon. The mobile branch
	 * wraps them in mui-styled markup with a label and a text delete link; the desktop branch lays
	 * them out as tddiv cells with an icon delete link.
	 */
	@Override
	public String getfields() {
		StringBuilder fieldSelect = new StringBuilder();
		fieldSelect.append(DictCommonUtil.getFieldsSelect(context,false));
		StringBuilder sb = new StringBuilder();
		if (context.getUserContext().isMobileClient()) {
			sb.append("<div class=\"searchview_extended_prop_and mobile_and\"><I18N#且></div>");
			sb.append("<div class='mobile_select_con'>");
			sb.append("<table width=\"100%\">");
			sb.append("<tr>");
			sb.append("<td>");
			sb.append("<div id='expval_0' class='mobile_select'>"+fieldSelect.toString()+"</div>");
			sb.append("</td>");
			sb.append("<td>");
			sb.append("<div id='comdiv_0'>"+DictCommonUtil.getcompareSelectHtml()+"</div>");
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("</table>");
			sb.append("</div>");

			sb.append("<div id='comvaldiv_0' class='mui-input-row con_content_mobile con_content_mobile_val'>");
			sb.append("<span class='required'><input type='text' id='compareValue0' name='compareValue0' "
					+ "class='mui-input-clear con_content_mobile_input' placeholder='请输入内容'></span></div>");
			sb.append("<div class='mobile_remove'><div class='mobile_remove_text'>"
					+ "<span onclick='deleteCon(0);'>删除</span></div>");
			sb.append("</div>");
			
		} else {
			sb.append("<div class='tddiv' id='expval_0'  >\n");
			sb.append(fieldSelect.toString());
			sb.append("</div>\n");
			sb.append("<div class='tddiv' id='comdiv_0' >\n");
			sb.append(DictCommonUtil.getcompareSelectHtml());
			sb.append("</div>\n");
			sb.append(
					"<div class='tddiv' id='comvaldiv_0' ><span class='required'><input class='txt awsui-input' id='compareValue0' name='compareValue0' style='width:175px;'/></span></div>");
			sb.append("<a id='span_0' class='select_field_con_del'  onclick='deleteCon(0);'>"
					+ "<i class='awsui-iconfont'>&#58918;</i></a>\n");
		}
		return sb.toString();
	}

	/**
	 * Builds the header cells: a select-all checkbox cell first, then one cell per non-hidden
	 * field in document order, its title translated for the user's language. The fields are parsed
	 * directly from the XML document here, while getGridRow reads them from the dictionary model,
	 * so the columns line up only while both yield the same fields in the same order.
	 */
	@Override
	public String getHeader() {
		StringBuilder thead = new StringBuilder();
		Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), false);
		List<DictFieldModel> fields = Xml2DictUtil.parserField(doc);
		thead.append("<td style='width:20px;padding-left:5px;'>").append(
				" <input type='checkbox'  class='awsui-checkbox check-all' callback='AutoSelect(frmMain)' group='all' id='copy2grid'  /></td>");
		if (fields.size() > 0) {
			for (DictFieldModel model : fields) {
				if (!model.isHidden()) {
					String width = model.getWidth();
					if (UtilString.isEmpty(width)) {
						width = "";
					} else {
						// A width without % gets px appended; because the test is indexOf <= 0, a
						// value that starts with % is also given px. Example: 120 becomes 120px,
						// while 30% stays 30%.
						if (width.indexOf("%") <= 0) {
							width = width + "px";
						}
					}
					thead.append("<td style='width:").append(width)
							.append(";'><div style='width:"+width+";white-space: nowrap;overflow: hidden;text-overflow: ellipsis;'>").append(I18nRes.findValue(context.getAppId(),
									context.getUserContext().getLanguage(), model.getTitle())).append("</div></td>");
				}
			}
		}

		return thead.toString();
	}

	/**
	 * Renders the saved query groups for the condition area. It reloads the model, applies the
	 * same shared-or-owner filter as getMainPage, and hands the list to XmlUtil together with the
	 * mobile flag.
	 */
	@Override
	public String getConditionGroup() {
		StringBuilder builder = new StringBuilder();
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), false);
		List<QueryModel> list = dictModel.getQueryList();
		List<QueryModel> copyList = new ArrayList<QueryModel>();
		for (QueryModel model : list) {
			if (!model.isShare()) {
				//不是共享查询
				if (!context.getUserContext().getUID().equals(model.getUser())) {
					continue;
				}
			}
			copyList.add(model);
		}
		builder = XmlUtil.getConditionGroup(builder, copyList,context.getUserContext().isMobileClient());
		return builder.toString();
	}

	/**
	 * Returns another page as the grid JSON text, a pipe, then totalPage. Example: page 2 of 5
	 * yields {...}|5. String concatenation evaluates getGridRows first, so totalPage is read after
	 * that call has run.
	 */
	public String getPage(int page, boolean isFuzzySearch,Map<String,String> custom,String symbo) {
		return getGridRows(page, isFuzzySearch,custom,symbo) + "|" + totalPage;
	}
	/**
	 * 先把字段去掉空格，再拆分
	 */
	public JSONObject insert2Grid(UserContext me, DictionaryContext context, String ids, String config,
			boolean isFuzzySearch,String fieldTableBindId) {
		// Copies the checked dictionary rows into the target BO table and returns {msg, res}. res
		// is 1 when the BO create call returns as many entries as rows were built, otherwise 0;
		// msg holds a localized warning when a required target field stayed empty. ids is a
		// pipe-separated list of source row IDs. A non-empty fieldTableBindId replaces the process
		// instance id as the bind id of the new rows.
		JSONObject data = new JSONObject();
		int flag = 0;
		List<String> list = new UtilString(ids.trim()).split("|");
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), false);
		setDictModel(dictModel);
		DataResult dataResult = null;
		Connection conn = null;
		try {
			// One connection serves the whole copy: it is passed to each row build and to the BO
			// create call, then closed in finally.
			conn = DBSql.open();
			String value = "";
			String condition = "";
			if (list.size() > 0) {
				// Empty segments are skipped. Each id is wrapped in single quotes with inner
				// quotes doubled, and the ids are joined with commas. Example: ids a|b'c give
				// 'a','b''c'.
				for (int i = 0; i < list.size(); i++) {
					String id = list.get(i);
					if (!UtilString.isEmpty(id)) {
						if ("".equals(value)) {
							value = "'" + id.replace("'", "''") + "'";
						} else {
							value += ",'" + id.replace("'", "''") + "'";
						}
					}
				}
			}
			
			// A process instance is required here; its id is also the default bind id of the new
			// rows.
			String processInstId = context.getProcessInstance().getId();
			List<String> nullList = new ArrayList<String>();
			BOModel boModel = BOCache.getInstance().getModel(context.getBoId());
			// When no non-empty id remains, nothing is queried or created, no save events fire,
			// and res stays 0.
			if(!UtilString.isEmpty(value)) {
				condition = "[{\"field\":\"ID\",\"op\":\"in\",\"value\":\"("+value+")\",\"type\":\"\"}]";
				dataResult = dictModel.getDataFactory().queryData(this, condition, 0, 0, false);
				int i = 0;
				List<BO> dataList =new ArrayList<>();
				List<String> rowIds = new ArrayList<String>();
				// The row counter i becomes o in getInsertGrid2Data. There it picks rowIds.get(o) as
				// BOID, which is the ID of the current returned row.
				while (dataResult != null && dataResult.next()) {
					// The ID is appended before the row is built, so index i already exists in
					// rowIds when getInsertGrid2Data reads it. Appending after the call would make
					// that lookup go out of range.
					rowIds.add(String.valueOf(dataResult.getFiledValue("ID")));
					BO bo = getInsertGrid2Data(dictModel, processInstId,rowIds,dataResult,i,
							conn,fieldTableBindId,nullList);
					// For each dictionary field that the context BO defines as file storage, the
					// content is fetched through the BO API from that BO by the row's BOID entry
					// (the source row ID written during mapping). The result is stored under the
					// item's name.
					if(!UtilString.isEmpty(boModel.getName())) {
						List<DictFieldModel> _fields = dictModel.getFieldList();
						for(DictFieldModel field : _fields) {
							String fieldName = field.getName();
							BOItemModel mm = BOCache.getInstance().getBOItemModelByBOName(boModel.getName(), fieldName);
							if(mm != null && mm.isFileStorage()) {
								String oval = (String) SDK.getBOAPI().query(boModel.getName(),true).detailByField(bo.getString("BOID"),fieldName);
								bo.set(mm.getName(), oval);
							}
						}
					}
					dataList.add(bo);
					i++;
				}
				// The event context is built only after every row is mapped, so that $GRIDDATA
				// holds the complete list of new BOs.
				TaskBehaviorContext taskContext = BehaviorController.getInstance().initTaskContextFromValue(me,
						context.getProcessInstance(), context.getTaskInstance(), null);
				// 获取此次的表单实例以判断是否处于只读状态
				FormEngine formEngine = new FormEngine(taskContext);
				FormItemModel formItemModel = FormCache.getInstance().getItemModel(context.getFormItemDefId());
				FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
				boolean formReadonly = FormEngineHelper.getInstance().isTaskReadonlyState(formEngine.getContext(),
						formModel, formItemModel);
				taskContext.setParameter("$READONLY", formReadonly);
				taskContext.setParameter("$BOID", "");//boid
				taskContext.setParameter("$FORMID", formItemModel.getFormId());//表单定义Id
				taskContext.setParameter("$BONAME", dictModel.getTarget());//实体名称（关联实体id应设置该参数）
				taskContext.setParameter("$FORMDATA", null);//表单控件数据（对于关联实体，存放内部控件的数据）
				taskContext.setParameter("$GRIDDATA", dataList);//表单控件内部表格单元格数据（含增删改空）
				// Creation runs only when the FORM_BEFORE_SAVE handler returns true, while
				// FORM_AFTER_SAVE fires in either case.
				boolean isReachable = EventBus.getInstance().handlerFormInterruptEvent(taskContext,
						formEngine.getContext(), "FORM_BEFORE_SAVE");
				if (isReachable) {
					// Example: with 3 rows built and an array of 3 returned, flag is 1; with 2
					// returned, flag is 0.
					flag  = SDK.getBOAPI().create(dictModel.getTarget(), dataList, taskContext.getProcessInstance(),getContext(),conn).length ==dataList.size()?1:0;
				}
				EventBus.getInstance().handlerFormExecuteEvent(taskContext, formEngine.getContext(), "FORM_AFTER_SAVE");
			}
			String msg = "";
			// nullList is only a marker. getInsertGrid2Data adds one entry the first time a
			// required field is empty while after-save alerts are on, so any entry triggers the
			// warning.
			if (nullList.size() > 0) {
				msg = I18nRes.findValue("_bpm.platform", context.getUserContext().getLanguage(), "录入成功，必填字段有空值，请检查");
			}
			data.put("msg", msg);
			data.put("res", String.valueOf(flag));
			return data;
		} catch (AWSDataAccessException e) {
            throw new AWSDataAccessException(e);
        } catch (Exception e) {
			throw new AWSDataAccessException(e);
		} finally {
			DBSql.close(conn);
			if (dataResult != null) {
				dataResult.close();
			}
		}
	}
	
	/**
	 * Builds one new BO for source row o, with a fresh UUID, the current user and company, the
	 * process definition, a bind id and a create date. Values are gathered in a map keyed by
	 * target item name, along with the targetBoId, targetBOName and BOID entries that the mappers
	 * read, and are applied with setAll at the end. Throws AWSDataAccessException when a
	 * non-nullable target item stays empty and the dictionary has checkNotNull set.
	 */
	public BO getInsertGrid2Data(DictModel dictModel,String processInstId,
			List<String> ids, DataResult dataResult,int o, Connection conn,
			String fieldTableBindId, List<String> nullList)
			throws AWSDataAccessException {
		boolean isJson =  dataResult instanceof JSONArrayResult;
		BO bo = new BO();
		// Offsetting by o seconds gives rows of one batch distinct, increasing create dates in
		// result order. Example: row 0 gets now and row 2 gets now plus 2 seconds.
		bo.setCreateDate(new Timestamp(new Date().getTime() +o*1000));
		bo.setCreateUser(getContext().getUID());
		bo.setProcessDefId(context.getProcessInstance().getProcessDefId());
		if(UtilString.isEmpty(fieldTableBindId)) {
			bo.setBindId(processInstId);
		} else {
			bo.setBindId(fieldTableBindId);
		}
		bo.setId(UUIDGener.getUUID());
		bo.setOrgId(getContext().getCompanyModel().getId());
		
		List<DictFieldModel> _fields = dictModel.getFieldList();
		
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("targetBoId", bo.getId());
		data.put("targetBOName", dictModel.getTarget());
		// newmap renumbers from 0 the fields that have a target name, so the next loop can walk
		// them by index. For a JDBC result, a date field is kept only if its column reads as a
		// timestamp; a SQLException drops that field from the copy.
		Map<Integer,DictFieldModel> newmap = new HashMap<>();
		int count = 0;
		for(int i=0;i<_fields.size();i++) {
			DictFieldModel model = _fields.get(i);
			if(!model.getTargetName().equals("")) {
				//区分时间格式不同的时间
				if (!isJson && model.getNameType().equals("日期")) {
					try {
						((DBResult) dataResult).getRs().getTimestamp(model.getName());
						newmap.put(count, model);
						count++;
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					newmap.put(count, model);
					count++;
				}
			}
		}
		for(int i=0;i<newmap.size();i++) {
			DictFieldModel model = newmap.get(i);
			if (!model.getTargetName().equals("")) {
				//获取目标实体Model
			    BOModel targetModel = BOCache.getInstance().getModelByEntityName(dictModel.getTarget());
			    BOItemModel targetBoItem = null;
			    BOItemModel sourceBoItem = null;
			    if (targetModel != null) {
			        List<BOItemModel> itemModel = targetModel.getBoItems();
			        for (BOItemModel boItemModel : itemModel) {
			        	if (boItemModel.getName().equals(model.getTargetName())) {
			        		targetBoItem = boItemModel;
			        		break;
						}
					}
				}
			    // JSON results go through getJSONData and JDBC results through getDbRset. Both
			    // receive ids.get(o), the current row's ID, as the source BOID.
			    if (isJson) {
			    		getJSONData(data, model, ids.get(o), (JSONArrayResult) dataResult,sourceBoItem, processInstId, targetBoItem);
			    } else {
			    		//source :nameType,fieldName,targetField,reset,sourceModel, processDefId; target:BOItemModel
			    		//设置源表单组件类型，域名，目标列名,数据集
			    		//根据目标实体model设置目标组件信息和settting格式化信息
    		    		getDbRset(data,model.getNameType(),ids.get(o),
							model.getName(),model.getTargetName(),((DBResult) dataResult).getRs(),sourceBoItem,processInstId, targetBoItem);
			    }
			}
		}
		// Target items that mapping left unset get their configured default value. For DATE
		// columns, the default is parsed as a date or datetime timestamp depending on the
		// component, and null is stored when the default is empty. A DATE item with another
		// component and a non-empty default gets no entry.
		if (newmap.size() > 0) {
			 BOModel targetModel = BOCache.getInstance().getModelByEntityName(dictModel.getTarget());
			 if (targetModel != null) {
				 List<BOItemModel> itemModel = targetModel.getBoItems();
			 	 for (BOItemModel boItemModel : itemModel) {
					if (!data.containsKey(boItemModel.getName().trim())) {
						String fieldValue =  FormEngineHelper.getInstance().getBoItemDefaultValue(null,
								null, boItemModel, context.getUserContext(), context.getProcessInstance(),
								context.getTaskInstance());
						if ("DATE".equals(boItemModel.getColumnType())) {
							if (!UtilString.isEmpty(fieldValue)) {
								if (boItemModel.getComponentId().equals("AWSUI.Date")) {
									data.put(boItemModel.getName(), UtilDate.parseTsFromDate(fieldValue));
								} else if (boItemModel.getComponentId().equals("AWSUI.DateTime")) {
									data.put(boItemModel.getName(), UtilDate.parseTsFromDateTime(fieldValue));
								}
							} else {
								data.put(boItemModel.getName(), null);
							}
						} else {
							data.put(boItemModel.getName(), fieldValue);
						}
					}
					// A non-nullable item that is still empty either throws, which aborts the
					// whole copy before anything is created, or marks nullList once when
					// after-save alerts are enabled.
					if (!boItemModel.isNullable()) {
						if (UtilString.isEmpty(data.get(boItemModel.getName()))) {
							if (dictModel.isCheckNotNull()) {
								throw new AWSDataAccessException(
										"[" + boItemModel.getTitle() + "]字段不能为空");
							} else {
								if (dictModel.isAftersaveAlert() && nullList.size() == 0) {
									nullList.add("1");
								}
							}
						}
					}
				}
	 		 }
		}
		bo.setAll(data);
		return bo;
	}
	/**
	 * Maps one field of the current JSON row into data under targetField, converting according to
	 * the source nameType. Text is normalized to the target component's date or time format,
	 * numbers become Double or a floored long, and dates become timestamps for date components.
	 * Any exception is printed and ends the mapping of that field.
	 */
	public void getJSONData(Map<String,Object> data,DictFieldModel model,
			Object nowId, JSONArrayResult jsonArrayResult,BOItemModel sourceModel,
			String processDefId,BOItemModel targetModel) {
		String nameType = model.getNameType();
		String fieldName = model.getName(); 
		String targetField = model.getTargetName();
		try {
			// BOID is written with the same source ID for each field; insert2Grid reads it back
			// from the built BO.
			data.put("BOID", nowId);
			//解析@公式
			fieldName = SDK.getRuleAPI().executeAtScript(fieldName, DispatcherRequest.getUserContext());
			String tempValue = (String) jsonArrayResult.getFiledValue(fieldName);
			if (tempValue == null) {
				tempValue = "";
			}
			//是否有默认值
			if("".equals(tempValue) && targetModel != null) {
				if(targetModel.getDefaultValue() != null) {
					//需要计算默认值
					tempValue = FormEngineHelper.getInstance().getBoItemDefaultValue(null,
							null, targetModel, context.getUserContext(), context.getProcessInstance(),
							context.getTaskInstance());
				}
			}
			if (nameType.equals("文本")) {
				//普通字段、AWSUI.File字段
				if (!UtilString.isEmpty(tempValue)) {
					//去除零点时间
					if(tempValue.lastIndexOf(" 00:00:00.0") > 0) {
						tempValue = new UtilString(tempValue).replace(" 00:00:00.0" , "");
					}
					//按目标字段的组件类型进行转换
					if (targetModel.getComponentId().equals("AWSUI.DateTime")) {
						//日期控件转日期控件
						String fmt = "yyyy-MM-dd HH:mm:ss";
						try {
							JSONObject json = JSONObject.parseObject(targetModel.getComponentSetting());
							if(json.containsKey("dateFmt") && !UtilString.isEmpty(UtilJson.optString(json, "dateFmt"))) {
								fmt =  UtilJson.optString(json, "dateFmt");
							}
							// Missing minutes and seconds are padded so the value parses with a
							// format that contains mm or ss. Example: with yyyy-MM-dd HH:mm:ss, a
							// value ending 08 (one part when split on colons) gains :00 twice and
							// becomes ...08:00:00, and ...08:30 gains one :00. If parsing fails,
							// the padded text is kept.
							String[] tempValues = tempValue.split(":");
							if(fmt.indexOf("mm") > 0 && tempValues.length == 1) {
								tempValue += ":00";
							}
							if(fmt.indexOf("ss") > 0 && tempValues.length < 3) {
								tempValue += ":00";
							}
							Date date = UtilDate.parse(tempValue, fmt);
							tempValue = UtilDate.datetimeFormat(date, fmt);
						} catch (Exception e) {

						}
					} else if (targetModel.getComponentId().equals("AWSUI.Time")) {
						//时间控件转时间控件
						String fmt = "HH:mm:ss";
						try {
							JSONObject json = JSONObject.parseObject(targetModel.getComponentSetting());
							if(json.containsKey("dateFmt") && !UtilString.isEmpty(UtilJson.optString(json, "dateFmt"))) {
								fmt =  UtilJson.optString(json, "dateFmt");
							}
							// Same padding as the datetime branch, with HH:mm:ss as the default
							// format. Example: 9 becomes 9:00:00 before parsing.
							String[] tempValues = tempValue.split(":");
							if(fmt.indexOf("mm") > 0 && tempValues.length == 1) {
								tempValue += ":00";
							}
							if(fmt.indexOf("ss") > 0 && tempValues.length < 3) {
								tempValue += ":00";
							}
							Date date = UtilDate.parse(tempValue, fmt);
							tempValue = UtilDate.datetimeFormat(date, fmt);
						} catch (Exception e) {

						}
					} else {
						if (targetModel.getComponentId().equals("AWSUI.File")) {
						}
					}
					data.put(targetField, tempValue);
				}
			} else if (nameType.equals("数值")) {
				//直接插入
				if (targetModel.getLength().indexOf(',') != -1) {
					if (!UtilString.isEmpty(tempValue)) {
						data.put(targetField, Double.parseDouble(tempValue));
					} else {
						Object val  = jsonArrayResult.getFiledValue(model);
						data.put(targetField, val);
					}
				} else {
					if (!UtilString.isEmpty(tempValue)) {
						data.put(targetField, (long)Math.floor(Double.valueOf(tempValue)));
					} else {
				    		Object val  = jsonArrayResult.getFiledValue(model);
						data.put(targetField, val);
					}
				}
			} else if (nameType.equals("日期")) {
				// With AWSUI.Date or AWSUI.DateTime targets the text is parsed into a timestamp,
				// and other targets keep the text with a midnight time removed. An empty value
				// puts nothing into data.
				if (!UtilString.isEmpty(tempValue)) {
					if (targetModel.getComponentId().equals("AWSUI.Date")) {
						data.put(targetField, UtilDate.parseTsFromDate(tempValue));
					} else if (targetModel.getComponentId().equals("AWSUI.DateTime")) {
						//处理日期控件时间取值的问题
						data.put(targetField, UtilDate.parseTsFromDateTime(tempValue));
					} else {
						//时间控件转字符串,去除时分秒
						if(tempValue.lastIndexOf("00:00:00.0") > 0) {
							tempValue = new UtilString(tempValue).replace("00:00:00.0" , "").trim();
						}
						data.put(targetField, tempValue);
					}
				}
			} else if(nameType.indexOf("HTML") != -1) {

			}
		}catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * JDBC counterpart of getJSONData. It reads the current row of rset by the evaluated field
	 * name and applies the same conversions, with three differences: empty numbers are read again
	 * with getDouble or getLong, empty dates store getTimestamp, and an AWSUI.File target copies
	 * the file to the new BO.
	 */
	public void getDbRset(Map<String,Object> data, String nameType, Object nowId ,String fieldName,
							 String targetField, ResultSet rset, BOItemModel sourceModel, String processDefId, BOItemModel targetModel) {
			try {
				data.put("BOID", nowId);
				//解析@公式
				fieldName = SDK.getRuleAPI().executeAtScript(fieldName, DispatcherRequest.getUserContext());
				String tempValue = rset.getString(fieldName);
				if (tempValue == null) {
					tempValue = "";
				}
				//是否有默认值
				if("".equals(tempValue) && targetModel != null) {
					if(targetModel.getDefaultValue() != null) {
						//需要计算默认值
						tempValue = FormEngineHelper.getInstance().getBoItemDefaultValue(null,
								null, targetModel, context.getUserContext(), context.getProcessInstance(),
								context.getTaskInstance());
					}
				}
				if (nameType.equals("文本")) {
					//普通字段、AWSUI.File字段
					if (!UtilString.isEmpty(tempValue)) {
						//去除零点时间
						if(tempValue.lastIndexOf(" 00:00:00.0") > 0) {
							tempValue = new UtilString(tempValue).replace(" 00:00:00.0" , "");
						}
						//按目标字段的组件类型进行转换
						if (targetModel.getComponentId().equals("AWSUI.DateTime")) {
							//日期控件转日期控件
							String fmt = "yyyy-MM-dd HH:mm:ss";
							try {
								JSONObject json = JSONObject.parseObject(targetModel.getComponentSetting());
								if(json.containsKey("dateFmt") && !UtilString.isEmpty(UtilJson.optString(json, "dateFmt"))) {
									fmt =  UtilJson.optString(json, "dateFmt");
								}
								String[] tempValues = tempValue.split(":");
								if(fmt.indexOf("mm") > 0 && tempValues.length == 1) {
									tempValue += ":00";
								}
								if(fmt.indexOf("ss") > 0 && tempValues.length < 3) {
									tempValue += ":00";
								}
								Date date = UtilDate.parse(tempValue, fmt);
								tempValue = UtilDate.datetimeFormat(date, fmt);
							} catch (Exception e) {

							}
						} else if (targetModel.getComponentId().equals("AWSUI.Time")) {
							//时间控件转时间控件
							String fmt = "HH:mm:ss";
							try {
								JSONObject json = JSONObject.parseObject(targetModel.getComponentSetting());
								if(json.containsKey("dateFmt") && !UtilString.isEmpty(UtilJson.optString(json, "dateFmt"))) {
									fmt =  UtilJson.optString(json, "dateFmt");
								}
								String[] tempValues = tempValue.split(":");
								if(fmt.indexOf("mm") > 0 && tempValues.length == 1) {
									tempValue += ":00";
								}
								if(fmt.indexOf("ss") > 0 && tempValues.length < 3) {
									tempValue += ":00";
								}
								Date date = UtilDate.parse(tempValue, fmt);
								tempValue = UtilDate.datetimeFormat(date, fmt);
							} catch (Exception e) {

							}
						} else {
							// copyFileTo reads targetBoId and targetBOName, which
							// getInsertGrid2Data puts into data before any field is mapped. The
							// current task instance must exist here.
							if (targetModel.getComponentId().equals("AWSUI.File")) {
								//如果目标字段是文件控件，则调用数据引擎方法，将当前文件获取到目标实体中去
								//boid,数据字段，目标boid，目标数据字段、流程id、节点id
								SDK.getBOAPI().copyFileTo(nowId.toString(), fieldName,
										data.get("targetBoId").toString(),data.get("targetBOName").toString(),targetField,
										context.getProcessInstance().getId(),context.getTaskInstance().getId());
							}							
						}
						data.put(targetField, tempValue);
					}
				} else if (nameType.equals("数值")) {
					//直接插入
					if (targetModel.getLength().indexOf(',') != -1) {
						if (!UtilString.isEmpty(tempValue)) {
							data.put(targetField, Double.parseDouble(tempValue));
						} else {
							// JDBC getDouble and getLong return 0 for SQL NULL, so a null numeric
							// source becomes 0 rather than null.
							data.put(targetField, rset.getDouble(fieldName));
						}
					} else {
						if (!UtilString.isEmpty(tempValue)) {
							data.put(targetField, (long)Math.floor(Double.valueOf(tempValue)));
						} else {
							data.put(targetField, rset.getLong(fieldName));
						}
					}
				} else if (nameType.equals("日期")) {
					if (!UtilString.isEmpty(tempValue)) {
						if (targetModel.getComponentId().equals("AWSUI.Date")) {
							data.put(targetField, UtilDate.parseTsFromDate(tempValue));
						} else if (targetModel.getComponentId().equals("AWSUI.DateTime")) {
							//处理日期控件时间取值的问题
							data.put(targetField, UtilDate.parseTsFromDateTime(tempValue));
						} else {
							//时间控件转字符串,去除时分秒
							if(tempValue.lastIndexOf("00:00:00.0") > 0) {
								tempValue = new UtilString(tempValue).replace("00:00:00.0" , "").trim();
							}
							data.put(targetField, tempValue);
						}
					} else {
						// An empty date copies the column's timestamp, which is null for SQL NULL.
						data.put(targetField, rset.getTimestamp(fieldName));
					}
				} else if(nameType.indexOf("HTML") != -1) {

				}
			}catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	
	/**
	 * Renders the current row of dataResult: a checkbox cell whose value is the row ID, then one
	 * td per non-hidden field. The tr carries the ID and a value attribute that joins each field's
	 * escaped text with commas, including hidden fields but excluding detail links. index goes
	 * into the checkbox id copy2Grid<index> and into the getValue click call.
	 */
	@Override
	public String getGridRow(DataResult dataResult, StringBuilder colGroup,
			int index, Map<String, String> custom,String symbo) throws AWSDataAccessException {
		StringBuilder row = new StringBuilder();
		StringBuilder tr = new StringBuilder();
		// Each call reloads the model from XML and applies the same shared-or-owner query filter
		// as getMainPage.
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), false);
		List<QueryModel> list = dictModel.getQueryList();
		List<QueryModel> copyList = new ArrayList<QueryModel>();
		for (QueryModel model : list) {
			if (!model.isShare()) {
				//不是共享查询
				if (!context.getUserContext().getUID().equals(model.getUser())) {
					continue;
				}
			}
			copyList.add(model);
		}
		dictModel.setQueryList(copyList);
		String boId = "";
		boolean isWrap = dictModel.isWordWrap();
		String wrapCss = "";
		List<DictFieldModel> _fields = dictModel.getFieldList();
		String trVal = "";
		BOModel boModel = BOCache.getInstance().getModel(context.getBoId());
		String resultId = String.valueOf(dataResult.getFiledValue("ID"));
		for (int i = 0; i < _fields.size(); i++) {

			boolean isHtml = false;
			DictFieldModel model = _fields.get(i);
			Object obj = dataResult.getFiledValue(model);
			String value = changeObjectToString(obj, model, dictModel);
			boolean isFile = false;
			String showValue = value;
			// When the dictionary SQL resolves to a BO, a file-storage column shows a 详细信息 link
			// that calls openHTML with that BO name, the row ID and the item name. An AWSUI.File
			// column shows its @@@@-separated names joined by commas.
			BOModel bm = super.getBoModelBySql(dictModel.getData());
			if (bm != null) {
				for (BOItemModel mmo : bm.getBoItems()) {
					if (mmo.getName().equalsIgnoreCase(model.getName())) {
						if (mmo.isFileStorage()) {
							if ("".equals(boId)) {
								// 避免重复获取
								boId = (String) dataResult.getFiledValue("ID");
							}
							Object oval = SDK.getBOAPI()
									.query(bm.getName(),true)
									.detailByField(boId, mmo.getName());
							value = oval != null ? (String) oval : value;
							showValue = "<a onclick=\"openHTML('"
									+ bm.getName().trim().toUpperCase() + "','"
									+ jsAttr(boId) + "','" + mmo.getName() + "');return false;\">详细信息</a>";

						}
						if (mmo.getComponentId().equals("AWSUI.File")) {
							if ("".equals(boId)) {
								// 避免重复获取
								boId = (String) dataResult.getFiledValue("ID");
							}
							isFile = true;
							showValue = value != null ? value.replaceAll("@@@@", ",") : value;
						}
					}
				}
			}
			String targetValue = value;
			// Null becomes a single space so the replacements below can run. Newlines and the
			// __eol__ marker become <br>.
			if (value == null) {
				value = " ";
			}
			value = new UtilString(value).replace("\n" , "<br>");
			value = new UtilString(value).replace("__eol__" , "<br>");
			// For fields with a target name, value goes back to the untransformed text. If the
			// context BO has a file-storage item of that name, value becomes a detail link, and
			// isHtml keeps it from being escaped later.
			if (boModel != null && !model.getTargetName().equals("")) {
				value = targetValue;
				if (!UtilString.isEmpty(boModel.getName())) {
					String fieldName = model.getName();
					BOItemModel mm = BOCache.getInstance().getBOItemModelByBOName(boModel.getName(), fieldName);
					if (mm != null && mm.isFileStorage()) {
						isHtml = true;
						value = "<a onclick=\"openHTML('"
								+ boModel.getName().trim().toUpperCase()
								+ "','" + jsAttr(resultId) + "','" + fieldName
								+ "');return false;\">详细信息</a>";
					}
				}
			}
			// 字典表格去除时分秒
			if ("日期".equals(model.getNameType()) && !UtilString.isEmpty(obj)
					&& value.lastIndexOf("00:00:00") > 0) {
				//有值则去除时分秒
				if (value.lastIndexOf("00:00:00") > 0) {
					value = new UtilString(value).replace("00:00:00", "").trim();
				}
			} else if ("数值".equals(model.getNameType())) {
				if (value.indexOf(".") == 0) {
					value = "0" + value;
				}
			} else {
				if (value.lastIndexOf(" 00:00:00.0") > 0) {
					value = new UtilString(value).replace(" 00:00:00.0", "");
				}
			}
			// A date that has a value also loses its .0 fraction. Example: a value ending
			// 12:30:00.0 ends 12:30:00.
			if ("日期".equals(model.getNameType())) {
				if (!UtilString.isEmpty(obj)) {
					if (value.lastIndexOf(".0") > 0) {
						value = new UtilString(value).replace(".0", "").trim();
					}
				}
			}
			// Same width rule as getHeader, so cells match the header columns.
			String width = model.getWidth();
			if (UtilString.isEmpty(width)) {
				width = "";
			} else {
				if (width.indexOf("%") > 0) {
				} else {
					width = width + "px";
				}
			}
			// Hidden fields produce no cell, but their text still reaches the row's value
			// attribute below.
			if (!model.isHidden()) {
				if (!isWrap) {
					wrapCss = "width:" + width
							+ ";white-space: nowrap;overflow: hidden;text-overflow: ellipsis;";
				} else {
					wrapCss = "width:" + width + ";";
				}
				//转义标签
				if(UtilString.isEmpty(value)) {
					value = "";
				} else if(!isHtml){
					value = value.replaceAll("<", "&lt;").replaceAll(">", "&gt; ");
				}
				String dispalyVal = UtilString.isEmpty(value) ? "" : isHtml ? value : I18nRes.findValue(context.getAppId(),
								context.getUserContext().getLanguage(), showValue);

				if(!isHtml) {
					dispalyVal  = Html.htmlEscape(dispalyVal);
				}
				if (isWrap) {
					tr.append("<td style='width:" + width + "'>")
							.append("<div style='" + wrapCss + "'>").append(dispalyVal)
							.append("</div>").append("</td>");
				} else {
					tr.append("<td style='width:" + width + "'>")
							.append("<div title='" + (value.indexOf("openHTML(") > -1 ? "" : attr(dispalyVal)) + "' style='" + wrapCss + "'>")
							.append(dispalyVal).append("</div>").append("</td>");
				}
			}
			if (!isHtml) {
				//转义标签
				value = value.replaceAll("<", "&lt;").replaceAll(">", "&gt; ");
				trVal = trVal + value + ",";
			}
		}
		// The trailing comma is dropped. Example: fields with values x and y give value x,y.
		if (trVal.endsWith(",")) {
			trVal = trVal.substring(0, trVal.length() - 1);
		}
		// The row id and the checkbox value go through attr, and the getValue argument goes
		// through jsAttr because it sits inside a quoted script within an attribute.
		row.append("<tr id='").append(attr(resultId))
				.append("' style='cursor:pointer;' value='").append(attr(trVal))
				.append("'   onclick=\"getValue('" + jsAttr(resultId) + "','copy2Grid"
						+ index + "');return false;\"")
				.append('>');
		row.append(
				"<td style='width:20px; padding-left: 5px;'><input   type=checkbox class=awsui-checkbox  group='all'   id='copy2Grid"
						+ index + "' name='copy2Grid' value='").append(attr(resultId))
				.append("'></td>");
		row.append(tr.toString());
		row.append("</tr>\n");
		return row.toString();
	}

	/**
	 * Replaces single and double quotes with HTML entities so the value can sit inside either kind
	 * of quoted attribute. Example: It's "x" becomes It&#39;s &quot;x&quot;. Null passes through.
	 */
	private static String attr(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("'", "&#39;").replace("\"", "&quot;");
	}

	/**
	 * Escapes for a single-quoted JavaScript string and then, through attr, for the HTML attribute
	 * holding that script. Example: a'b becomes a\'b and then a\&#39;b; the browser decodes the
	 * entity back to a\'b before running the script. Null passes through.
	 */
	private static String jsAttr(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again.
		// CR and LF become \r and \n so the literal stays on one line.
		return attr(s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n"));
	}

}
