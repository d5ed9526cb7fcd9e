/*
 * Maps data window runtime commands from the client to helper objects that build the response
 * string: portal and custom tree pages, tree, grid, cross, chart, calendar and record data,
 * buttons and cascades, export steps, record removal, form pages, design grid saves and per-user
 * column settings. Each method takes the UserContext plus request values, creates a fresh helper
 * such as DataWindowJsonData, SysDWPortalWeb, SysDWDataWeb, DesignConfigDataGrid or
 * SysDWUserProfile, and returns its string. The controller has no fields, so no state is shared
 * and no call order is required here. Its own logic is only value defaulting and one process
 * instance lookup.
 */
package com.evvalio.bpms.dw.exec;

import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.client.form.UserTaskFormsWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.TreeSqlModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.design.web.DesignConfigDataGrid;
import com.evvalio.bpms.dw.exec.data.DataWindowJsonData;
import com.evvalio.bpms.dw.exec.web.SysDWDataWeb;
import com.evvalio.bpms.dw.exec.web.SysDWPortalWeb;
import com.evvalio.bpms.dw.exec.web.SysDWUserProfile;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.exception.AWSObjectNotFindException;

@Controller
public class DWExecController {
	/**
	 * 获取数据窗口门户页
	 * 
	 * @param me
	 * @param params
	 * @return
	 */
	@Mapping("CLIENT_DW_PORTAL")
	public String getSysDWportal(UserContext me, RequestParams params) {
		// dwViewId and appId select the view for the helper, but the whole RequestParams is still
		// handed to getPortalWeb, so it can read any further request values itself.
		String dwViewId = params.get("dwViewId");
		String appId = params.get("appId");
		SysDWPortalWeb web = new SysDWPortalWeb(me, dwViewId, appId);
		return web.getPortalWeb(params);
	}

	/**
	 * 获取数据窗口树形数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param condition
	 * @return
	 */
	@Mapping("CLIENT_DW_DATA_TREEJSON")
	public String getSysDWGetTreeJson(UserContext me, String appId, String processGroupId, String dwViewId,
			String condition) {
		// The user context goes into the constructor and again into getTreeJson, together with the
		// view id and the raw condition string.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getTreeJson(dwViewId, me, condition);
	}

	/**
	 * 获取树形数据的子数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param condition
	 * @param scope
	 * @param treeIconJsonStr
	 * @param pid
	 * @param treeNodeId
	 * @return
	 */
	@Mapping("CLIENT_DW_DATA_TREESUBJSON")
	public String getSysDWGetTreeSubJson(UserContext me, String appId, String processGroupId, String dwViewId,
			String condition, String scope, String treeIconJsonStr, String pid, String treeNodeId) {
		// scope, the icon JSON text, pid and treeNodeId are forwarded exactly as received, with no
		// parsing or defaults applied here.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getTreeSubJson(dwViewId, me, condition, scope, treeIconJsonStr, pid, treeNodeId);
	}

	/**
	 * 获取树形模糊查询数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param condition
	 * @param allData
	 * @param searchchKey
	 * @return
	 */
	@Mapping("CLIENT_DW_DATA_TREESEARCH")
	public String getSysDWGetTreeSearch(UserContext me, String appId, String processGroupId, String dwViewId,
			String condition, String allData, String searchchKey) {
		// allData and searchchKey pass through untouched, so empty or null search keys reach
		// getTreeSearch as they are.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getTreeSearch(dwViewId, me, condition, allData, searchchKey);

	}

	/***
	 * 获取数据窗口下打印列表页
	 * 
	 * @param me
	 * @param dwViewId
	 * @param processGroupId
	 * @param appId
	 * @param condition
	 * @param pageNow
	 * @param st
	 * @param backUrl
	 * @param printConfig
	 * @return
	 */
	@Mapping("CLIENT_DW_PRINT")
	public String getSysDWportalPrint(UserContext me, String dwViewId, String processGroupId, String appId,
			String condition, int pageNow, String st, String backUrl, String printConfig) {
		// Uses the same portal helper as the portal page, but calls the overload that takes
		// separate values with the final flag set to true, whereas the portal page passes the
		// whole RequestParams.
		SysDWPortalWeb web = new SysDWPortalWeb(me, dwViewId, appId);
		return web.getPortalWeb(dwViewId, processGroupId, condition, st, backUrl, true);
	}

	/***
	 * 获取数据窗口主表分页json(拆分为主表和从表)
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param pageNow
	 * @param condition
	 * @param limit
	 * @return
	 */
	@Mapping("CLIENT_DW_TABLE_PAGE")
	public String getTablePage(UserContext me, String appId, String processGroupId, String dwViewId, int pageNow,
			String condition, String limit) {
		// A page of 0 becomes 1, so a caller sending 0 gets the first page; negative values are
		// not changed and pass through as sent.
		if (pageNow == 0) {
			pageNow = 1;
		}
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getTablePage(dwViewId, pageNow, condition);
	}

	/***
	 * 获取数据窗口主表数据(拆分为主表和从表)
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param condition
	 * @return
	 */
	@Mapping("CLIENT_DW_TABLE_CROSS")
	public String getCrossPage(UserContext me,String appId, String processGroupId, String dwViewId, String condition) {
		// Only the view id and the condition reach getCrossPage; this path takes no page number.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getCrossPage(dwViewId, condition);
	}

	/***
	 * 获取数据窗口主表的BIND_ID(拆分为主表和从表)
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param boName
	 * @param boId
	 * @return
	 */
	@Mapping("CLIENT_DW_TABLE_BINDID")
	public String getBindIdByBoId(UserContext me,String appId, String processGroupId, String boName, String boId) {
		// This lookup is keyed by the business object name and id rather than by a view id.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getBindIdByBoId(boName, boId);
	}

	/**
	 * 获取数据窗口表格数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param pageNow
	 * @param condition
	 * @param limit
	 * @param extend
	 * @return
	 */
	@Mapping("CLIENT_DW_DATA_GRIDJSON")
	public String getSysDWGetGridJson(UserContext me, String appId, String processGroupId, String dwViewId,
			String pageNow, String condition, String limit, String extend) {
		// null, an empty string and "0" all become "1", so "0" gives page 1 and "3" gives page 3.
		// Any non-numeric text such as "x" makes Integer.parseInt throw NumberFormatException
		// before the helper runs.
		if (((pageNow == null) || (pageNow.equals("")) || pageNow.equals("0"))) {
			pageNow = "1";
		}
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getGridJson(dwViewId, Integer.parseInt(pageNow), condition, extend);
	}

	/**
	 * 获取数据窗口自定义日历的数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param condition
	 * @param rangeParam
	 * @return
	 */
	@Mapping("CLIENT_DW_CALENDAR_RANGE_DATA")
	public String getCalendarRangeData(UserContext me, String appId, String processGroupId, String dwViewId,
			String condition, String rangeParam) {
		// rangeParam is forwarded as raw text; any parsing of the range happens inside
		// getCalendarRangeData.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getCalendarRangeData(dwViewId, condition, rangeParam);
	}

	/***
	 * 获取数据窗口图表数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param condition
	 * @return
	 */
	@Mapping("CLIENT_DW_DATA_CHARTJSON")
	public String getSysDWGetReport(UserContext me, String appId, String processGroupId, String dwViewId,
			String condition) {
		// Both chart routes build the same helper: this one calls getSysDWGetChartJSON and the
		// next one getSysDWGetReportDataView, each with only the view id and the condition.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getSysDWGetChartJSON(dwViewId, condition);
	}

	/***
	 * 切换图表类型获取图表查询数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param condition
	 * @return
	 */
	@Mapping("CLIENT_DW_DATA_CHARTVIEWJSON")
	public String getSysDWGetReportDataView(UserContext me, String appId, String processGroupId, String dwViewId,
			String condition) {
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getSysDWGetReportDataView(dwViewId, condition);
	}

	/***
	 * 获取根据事件配置获取显示的按钮
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param condition
	 * @return
	 */
	@Mapping("CLIENT_DW_QUERYBTDATA_JSON")
	public String getDWQueryBtnJson(UserContext me, String appId, String processGroupId, String dwViewId,
			String condition) {
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getQueryBtnJson(dwViewId, condition);
	}

	/***
	 * 导出excel
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param condition
	 * @param type
	 * @param config
	 * @return
	 */
	@Mapping("CLIENT_DW_DATA_EXPORT")
	public String exportSysDWGridData(UserContext me, String appId, String processGroupId, String dwViewId,
			String condition, String type, String config) {
		// type and config are passed as raw strings, so the export format and settings are read
		// inside exportDWGridData.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.exportDWGridData(dwViewId, condition, type, config);
	}

	/***
	 * 判断数据窗口是否正在导入数据
	 * 
	 * @param me
	 * @param dwId
	 * @param dwViewId
	 * @return
	 */
	@Mapping("CLIENT_DW_DATA_IMPORT_RUNNING_CHECK")
	public String isImportDatas(UserContext me, String dwId, String dwViewId) {
		// No helper instance is built here: the static DataWindowUtil.isDWImporting result is put
		// under the key isImport in an OK ResponseObject, which is then serialized with toString.
		return ResponseObject.newOkResponse().put("isImport", DataWindowUtil.isDWImporting(dwId, dwViewId)).toString();
	}

	/***
	 * 检查当前导出请求动作
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param cacheId
	 * @param order
	 * @param type
	 * @return
	 */
	@Mapping("CLIENT_DW_DATA_EXPORT_CHECK")
	public String exportSysDWGridDataCheck(UserContext me, String appId, String processGroupId, String cacheId,
			String order, String type) {
		// The export check is keyed by cacheId rather than a view id, with order and type
		// forwarded as received.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.exportDWGridDataCheck(cacheId, order, type);
	}

	/***
	 * 获取数据窗口下导出的历史记录列表
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @return
	 */
	@Mapping("CLIENT_DW_DATA_EXPORT_HISTORY")
	public String exportSysDWGridDataHistory(UserContext me, String appId, String processGroupId, String dwViewId) {
		// History is requested by view id alone; the user and app reach the helper only through
		// its constructor.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.exportDWGridDataHistory(dwViewId);
	}

	/***
	 * 获取数据窗口下的record老数据格式表格数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param pageNow
	 * @param condition
	 * @return
	 */
	@Mapping("CLIENT_DW_RECORD_DATA_JSON")
	public String getSysDWGetRecode(UserContext me, String appId, String processGroupId, String dwViewId,
			String pageNow, String condition) {
		// Unlike the grid route, only null and empty become "1"; "0" is parsed and reaches
		// getRecordJson as page 0, and non-numeric text throws NumberFormatException.
		if (((pageNow == null) || (pageNow.equals("")))) {
			pageNow = "1";
		}
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		// processGroupId is given to the constructor and again as an argument of getRecordJson.
		return web.getRecordJson(me, processGroupId, dwViewId, Integer.parseInt(pageNow), condition);
	}

	/**
	 * 移除数据窗口数据
	 * 
	 * @param me
	 * @param appId
	 * @param id
	 * @param bindid
	 * @param boName
	 * @param processGroupId
	 * @param dwViewId
	 * @return
	 */
	@Mapping("CLIENT_DW_BODATA_REMOVE")
	public String deleteDWBOData(UserContext me, String appId, String id, String bindid, String boName,
			String processGroupId, String dwViewId) {
		// The user context is passed a second time to deleteDWBOdata, along with id, bindid,
		// boName and the view id.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.deleteDWBOdata(me, id, bindid, boName, dwViewId);
	}

	/***
	 * 单个记录双击时加载单个数据表单记录页面
	 * 
	 * @param me
	 * @param bindid
	 * @return
	 */
	@Mapping("CLIENT_DW_RECORD_OPEN")
	public String openSingleRecord(UserContext me, String bindid) {
		// Only bindid identifies the record, and the false flag is passed to getDWFormPage on
		// every call.
		UserTaskFormsWeb web = new UserTaskFormsWeb(me);
		return web.getDWFormPage(bindid, false);
	}

	/**
	 * 获取数据窗口下的删除条件数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param pageNow
	 * @param condition
	 * @param processInstId
	 * @return
	 */
	@Mapping("CLIENT_DW_RECORD_REMOVE")
	public String deleteSysDWRecord(UserContext me, String appId, String processGroupId, String dwViewId,
			String pageNow, String condition, String processInstId) {
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		// pageNow gets no default here: null or an empty string makes Integer.parseInt throw
		// NumberFormatException before deleteRecordJson is reached.
		return web.deleteRecordJson(me, processGroupId, dwViewId, Integer.parseInt(pageNow), condition, processInstId);
	}

	/***
	 * 获取数据窗口新建后的页面地址
	 * 
	 * @param me
	 * @param processDefId
	 * @return
	 */
	@Mapping("CLIENT_DW_GETADDSINGLERECORD_URL")
	public String getSysDWGetNewPageUrl(UserContext me, String processDefId) {
		// Uses the one-argument constructor, so no app or process group id is supplied; only
		// processDefId reaches getSysDWGetNewPageUrl.
		DataWindowJsonData web = new DataWindowJsonData(me);
		return web.getSysDWGetNewPageUrl(processDefId);
	}

	/***
	 * 数据设计界面下数据触发动作-参照数据改变触发配置设计的数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param updateDatas
	 * @param beforeUpdateDatas
	 * @param condition
	 * @param extendParam
	 * @return
	 */
	@Mapping("CLIENT_DW_DESIGN_DATAGRID_DATA_SAVE")
	public String setSysDWDesignDataGridUpdateData(UserContext me, String appId, String processGroupId, String dwViewId,
			String updateDatas, String beforeUpdateDatas, String condition, String extendParam) {
		// The third constructor argument is an empty string here, as it is in the rule save route
		// below.
		DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, "", processGroupId);
		return web.updateData(dwViewId, updateDatas, beforeUpdateDatas, condition, extendParam);

	}

	/***
	 * 数据设计界面下--无限级树形实例点击同步动作同步的数据
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @param updateDatas
	 * @param beforeUpdateDatas
	 * @param countName
	 * @param isCount
	 * @param condition
	 * @param page
	 * @param limit
	 * @return
	 */
	@Mapping("CLIENT_DW_DESIGN_DATAGRID_RULE_SAVE")
	@Deprecated
	public String setSysDWDesignDataGridUpdateRule(UserContext me, String appId, String processGroupId, String dwViewId,
			String updateDatas, String beforeUpdateDatas, String countName, boolean isCount, String condition,
			String page, String limit) {
		// An empty page becomes "1" and an empty limit becomes "15". null values pass unchanged,
		// because "".equals(null) is false.
		if (("".equals(page))) {
			page = "1";
		}
		if (("".equals(limit))) {
			limit = "15";
		}
		DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, "", processGroupId);
		// updateBO takes limit before page, the reverse of this method's parameter order; keep
		// that in mind when editing either call.
		return web.updateBO(dwViewId, updateDatas, beforeUpdateDatas, countName, isCount, condition, limit, page);
	}

	/**
	 * 表单增加URL
	 * 
	 * @param me
	 * @param bindid
	 * @param boName
	 * @param formDefId
	 * @param taskInstId
	 * @param dwId
	 * @param dwViewId
	 * @return
	 */
	@Mapping("CLIENT_DW_FORM_OPENPAGE")
	public String getSysDWData(UserContext me, String bindid, String boName, String formDefId, String taskInstId,
			String dwId, String dwViewId) {
		// The three form routes build SysDWDataWeb from dwId and dwViewId the same way and differ
		// only in the method called: getForm, getEditForm or getReadOnlyForm. Each call passes
		// bindid before boName.
		SysDWDataWeb web = new SysDWDataWeb(me, dwId, dwViewId);
		return web.getForm(me, bindid, boName, taskInstId, formDefId);
	}

	/**
	 * 表单修改URL
	 * 
	 * @param me
	 * @param boName
	 * @param bindid
	 * @param formDefId
	 * @param taskInstId
	 * @param dwId
	 * @param dwViewId
	 * @return
	 */
	@Mapping("CLIENT_DW_FORM_MODIFYPAGE")
	public String getSysDWModifyData(UserContext me, String boName, String bindid, String formDefId, String taskInstId,
			String dwId, String dwViewId) {
		// The parameters arrive as boName, bindid, but getEditForm takes bindid first, so this
		// swap must be kept if either signature changes.
		SysDWDataWeb web = new SysDWDataWeb(me, dwId, dwViewId);
		return web.getEditForm(me, bindid, boName, taskInstId, formDefId);
	}

	/**
	 * 表单查看URL
	 * 
	 * @param me
	 * @param boName
	 * @param bindid
	 * @param formDefId
	 * @param taskInstId
	 * @param dwId
	 * @param dwViewId
	 * @return
	 */
	@Mapping("CLIENT_DW_FORM_READONLYPAGE")
	public String getSysDWReadonlyData(UserContext me, String boName, String bindid, String formDefId,
			String taskInstId, String dwId, String dwViewId) {
		SysDWDataWeb web = new SysDWDataWeb(me, dwId, dwViewId);
		return web.getReadOnlyForm(me, bindid, boName, taskInstId, formDefId);
	}

	/**
	 * 表单PAGE
	 * 
	 * @param me
	 * @param bindId
	 * @param boName
	 * @param boId
	 * @param formDefId
	 * @param taskInstId
	 * @param action
	 * @param dwId
	 * @param dwViewId
	 * @return
	 */
	@Mapping("CLIENT_REPORT_FORM_OPENPAGE")
	public String getSysFormPage(UserContext me, String bindId, String boName, String boId, String formDefId,
			String taskInstId, String action, String dwId, String dwViewId) {
		// action and boId are forwarded here, which the three form routes above do not pass.
		SysDWDataWeb web = new SysDWDataWeb(me, dwId, dwViewId);
		return web.getFormPage(me, bindId, boName, boId, formDefId, taskInstId, action);
	}

	// 无限级树形获取子节点的sql节点数据
	@Mapping("CLIENT_DW_DATA_TREE_NEXT_JSON")
	public String getSysDWGetTreeNextJson(UserContext me, String appId, String did, String pid, String datafile,
			String textfile, String sqltype, String conditioncolumn, String zk, String datasource, String fdid,
			String fpid, String conditionId, String treenodeclick, String treenodedbclick, String cls, String iconCls,
			String sql, String clickjs, String dbclickjs, String iconChildCls, String iconOpenCls, String childrencls,
			String treefilter) {
		// Copies the request values one by one into a TreeSqlModel. Setter names differ from the
		// parameter names (datafile goes to setDataField, textfile to setTextField, datasource to
		// setDBSOURCE, sql to setSourceSql), so match fields by setter when adding one.
		TreeSqlModel tm = new TreeSqlModel();
		tm.setDid(did);
		tm.setPid(pid);
		tm.setDataField(datafile);
		tm.setTextField(textfile);
		tm.setConditionColumn(conditioncolumn);
		tm.setDBSOURCE(datasource);
		tm.setTreeClick(treenodeclick);
		tm.setTreeDbClick(treenodedbclick);
		tm.setCls(cls);
		tm.setIconCls(iconCls);
		tm.setFdid(fdid);
		tm.setFpid(fpid);
		tm.setSourceSql(sql);
		tm.setConditionId(conditionId);
		tm.setClickJs(clickjs);
		tm.setDbclickJs(dbclickjs);
		tm.setIconChildCls(iconChildCls);
		tm.setIconOpenCls(iconOpenCls);
		tm.setChildrenCls(childrencls);
		tm.setTreeFilter(treefilter);
		// The process group id is an empty string here, and did is passed both inside the model
		// and as a separate argument to getNodeJsonList.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, "");
		return web.getNodeJsonList(did, tm);
	}

	/***
	 * 自定义数据窗口多表头模板页面
	 * 
	 * @param me
	 * @param value
	 * @return
	 */
	@Mapping("CLIENT_DW_CUSTOM_MULTIHEADER_OPEN")
	public String openMultiHeader(UserContext me, String value) {
		// A static call: only value reaches openMultiHeader, and no helper instance or user
		// context is involved.
		return SysDWPortalWeb.openMultiHeader(value);
	}

	/***
	 * 自定义列时间列数据对象
	 * 
	 * @param me
	 * @param appId
	 * @param nowPGId
	 * @param dwViewId
	 * @param id
	 * @param columnName
	 * @param taskId
	 * @param state
	 * @param bindId
	 * @param stepId
	 * @param oneOrMore
	 * @param type
	 * @param fileValue
	 * @param rowIndx
	 * @param boName
	 * @return
	 */
	@Mapping("CLIENT_DW_GRID_COLUMN_OPEN")
	public String openSysDWGridColumn(UserContext me, String appId, String nowPGId, String dwViewId, String id,
			String columnName, String taskId, String state, String bindId, String stepId, String oneOrMore,
			String type, String fileValue, String rowIndx, String boName) {
		// equals is called on taskId and state, so both must be non-null. An empty taskId becomes
		// "0" and an empty state becomes "1".
		if (taskId.equals("")) {
			taskId = "0";
		}
		if (state.equals("")) {
			state = "1";
		}
		// The process instance is loaded by bindId before anything else. If it is missing,
		// AWSObjectNotFindException is thrown and no helper is created.
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(bindId);
		if (processInst == null) {
			throw new AWSObjectNotFindException("对不起，流程实例未找到");
		}
		// The helper's process group comes from the loaded instance, not from nowPGId; nowPGId and
		// the instance itself are both passed separately to getGridColumnOpen.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processInst.getProcessGroupId());
		return web.getGridColumnOpen(id, nowPGId, columnName, fileValue, me, taskId, state, processInst, stepId,
				oneOrMore, type, rowIndx, dwViewId, boName);
	}

	/***
	 * 选择查询-级联选择
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param searcherId
	 * @param value
	 * @param level
	 * @param dwViewId
	 * @return
	 */
	@Mapping("CLIENT_DW_SEARCHER_CASCADE")
	public String selectCascade(UserContext me, String appId, String processGroupId, String searcherId, String value,
			String level, String dwViewId) {
		// level must be non-null, since equals is called on it; an empty level becomes "0".
		if (level.equals("")) {
			level = "0";
		}
		DataWindowJsonData web = new DataWindowJsonData(me, appId, processGroupId);
		return web.getSelectCascade(dwViewId, searcherId, level, value);
	}

	/***
	 * 
	 * 保存用户自定义设置
	 */
	@Mapping("CLIENT_DW_CUSTOMCOLUMN_SAVE")
	public String saveUserCustomColumnSet(UserContext me, String appId, String processGroupId, String dwViewId,
			String type, String config, String freezeCols, String fieId, String width, int page) {
		// The profile receives its process group and app id through setters before saving, because
		// its constructor takes only the user context.
		SysDWUserProfile web = new SysDWUserProfile(me);
		web.setProcessGroupId(processGroupId);
		web.setAppId(appId);
		// A page of 0 becomes -1 and any other value is kept, so 0 gives -1 and 2 stays 2 when
		// saveCusColumnSet receives it.
		page = (page == 0) ? (page = -1) : page;
		return web.saveCusColumnSet(dwViewId, type, config, freezeCols, fieId, width, page);
	}

	/***
	 * 
	 * 重置用户自定义列配置
	 */
	@Mapping("CLIENT_DW_CUSTOMCOLUMN_REMOVE")
	public String resetUserCustomColumnSet(UserContext me, String appId, String processGroupId, String dwViewId) {
		// Only the user context and dwViewId reach the reset. Unlike the save route, no process
		// group or app id is set on the profile.
		SysDWUserProfile web = new SysDWUserProfile(me);
		return web.resetCusColumnSet(dwViewId);
	}

	/***
	 * 获取自定义树页面
	 * 
	 * @param me
	 * @param appId
	 * @param processGroupId
	 * @param dwViewId
	 * @return
	 */
	@Mapping("CLIENT_DW_EXEC_CUSTOMTREE_OPEN")
	public String customtreeopen(UserContext me, String appId, String processGroupId, String dwViewId) {
		// dwViewId goes into the portal helper's constructor and again into getCustomTreeHtml.
		SysDWPortalWeb web = new SysDWPortalWeb(me, dwViewId, appId);
		return web.getCustomTreeHtml(dwViewId);
	}

}
