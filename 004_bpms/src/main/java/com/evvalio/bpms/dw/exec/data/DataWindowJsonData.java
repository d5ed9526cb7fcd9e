/*
 * Answers the data window's client requests with JSON or HTML: left-side condition trees, grid,
 * calendar, chart and report data, cascading select options, button counts, record deletion, cell
 * pop-ups and background exports. Nearly every public method first fetches the cached DataWindow
 * and DataView for this instance's appId and processGroupId, then hands the work to a data source
 * from DataSourceFactory, a grid component, the SDK rule API (which expands @-scripts) or a direct
 * JDBC query. Trees load in stages: getTreeJson emits group, label and fixed or sql leaf nodes;
 * getTreeSubJson expands one treesql node per click; getTreeSearch rebuilds whole treesql paths to
 * mark matches. Exports register an IAEModel in IAECache, run on their own thread and are later
 * polled by cache id.
 */
package com.evvalio.bpms.dw.exec.data;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.BOPropertyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.worklist.web.WorkListWeb;
import com.evvalio.bpms.commons.at.ExpressionContextImpl;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.dataview.IDataViewCategory;
import com.evvalio.bpms.dw.design.dwexception.ReportException;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.event.DataWindowTreeFilterEventInterface;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.TreeSqlModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.CommonGrid;
import com.evvalio.bpms.dw.exec.component.Condition;
import com.evvalio.bpms.dw.exec.component.CrossGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.ShowRule;
import com.evvalio.bpms.dw.exec.component.Toolbar;
import com.evvalio.bpms.dw.exec.data.grid.Grid;
import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.bpms.dw.exec.data.grid.GridRow;
import com.evvalio.bpms.dw.exec.exportdata.AbstractDWExport;
import com.evvalio.bpms.dw.exec.exportdata.chart.ExportChartDataCSV;
import com.evvalio.bpms.dw.exec.exportdata.chart.ExportChartDataExcel;
import com.evvalio.bpms.dw.exec.exportdata.chart.ExportChartDataExcel2007;
import com.evvalio.bpms.dw.exec.exportdata.chart.ExportChartDataPDF;
import com.evvalio.bpms.dw.exec.exportdata.dataGrid.ExportDWDataCSV;
import com.evvalio.bpms.dw.exec.exportdata.dataGrid.ExportDWDataExcel;
import com.evvalio.bpms.dw.exec.exportdata.dataGrid.ExportDWDataExcel2007;
import com.evvalio.bpms.dw.exec.exportdata.dataGrid.ExportDWDataPDF;
import com.evvalio.bpms.dw.exec.exportdata.report.ExportReportDataCSV;
import com.evvalio.bpms.dw.exec.exportdata.report.ExportReportDataExcel;
import com.evvalio.bpms.dw.exec.exportdata.report.ExportReportDataExcel2007;
import com.evvalio.bpms.dw.exec.exportdata.report.ExportReportDataPDF;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineContextHelper;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.adv.logophoto.FormUIComponentLogoPhotoImpl;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSEngineException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends ActionWeb, so getContext() returns the UserContext passed to the constructor. Methods
 * resolve their data window through this.appId and this.processGroupId, so the three-argument
 * constructor must be used before calling any method that looks up a view.
 */
public class DataWindowJsonData extends ActionWeb {
	/**
	 * Data source name used whenever a tree SQL model names no data source of its own; it is
	 * passed to UIDBSourceUtil.open.
	 */
	public static final String BPMSOURCE = "local";
	/**
	 * Hidden-input HTML that carries the session id; only the three-argument constructor sets it.
	 */
	private String _sid;
	private String processGroupId;
	private String appId;

	/**
	 * Leaves appId and processGroupId null; only methods that take neither from the fields work
	 * correctly on such an instance.
	 */
	public DataWindowJsonData(UserContext user) {
		super(user);
	}

	public DataWindowJsonData(UserContext user, String appId, String processGroupId) {
		super(user);
		_sid = "<input type=\"hidden\" id=\"sid\" name=\"sid\" value=\"" + user.getSessionId() + "\"/>";
		this.processGroupId = processGroupId;
		// An empty appId falls back to the platform app; a null appId is stored as null, because
		// "".equals(null) is false.
		if ("".equals(appId)) {
			appId = "_bpm.platform";
		}
		this.appId = appId;
	}

	/**
	 * 向 Map 中添加通用的 Json 信息
	 * 
	 * @param map
	 * @param tsm
	 */
	private void putSameJsonInfo(Map map, TreeSqlModel tsm) {
		// Group, label and treesql nodes in all three tree builders carry these three keys, so
		// every node can be traced back to the condition that produced it.
		map.put("conditioncolumn", tsm.getConditionColumn());
		map.put("conditionid", tsm.getConditionId());
		map.put("treefilter", tsm.getTreeFilter());
	}

	/**
	 * Translates one key of a condition's tree icon config into display keys on a node map.
	 * Several calls in a row build one node; a later call can overwrite keys set by an earlier
	 * one, for example both iconCls and iconChildCls write "icon". An unknown key leaves the map
	 * unchanged.
	 */
	private void putIconJsonInfo(Map map, String iconclskey, JSONObject json) {
		// A missing config is replaced with one whose four keys are all empty, so each branch
		// below falls through to its default behaviour.
		if (null == json) {
			json = new JSONObject();
			json.put("cls", "");
			json.put("iconCls", "");
			json.put("iconOpenCls", "");
			json.put("iconCloseCls", "");
		}
		// Every branch below compares the value with "" to decide whether the config supplies it.
		String iconvalue = DataWindowUtil.jsonNullDef(json, iconclskey);
		switch (iconclskey) {
		// "cls" and "childrencls" both give the node the DWTree_cls class and copy any configured
		// value into the inline style.
		case "cls":
			map.put("cls", "DWTree_cls");
			if (!"".equals(iconvalue)) {
				map.put("style", iconvalue);
			}
			break;
		case "iconCls":
			if (!"".equals(iconvalue)) {
				map.put("icon", iconvalue);
			}
			break;
		// Fallback chain for the open icon: the configured iconOpenCls, then iconCls, then the
		// portal folder-open image. For example, an empty iconOpenCls with iconCls "a.png" gives
		// iconOpen "a.png".
		case "iconOpenCls":
			if (!"".equals(iconvalue)) {
				map.put("iconOpen", iconvalue);
			} else if (!UtilString.isEmpty(json.getString("iconCls"))) {
				map.put("iconOpen", json.getString("iconCls"));
			} else
				map.put("iconOpen", "../apps/_bpm.portal/img/dw/folder-open.png");

			break;
		// Same fallback chain as the open icon, ending with the folder-close image.
		case "iconCloseCls":
			if (!"".equals(iconvalue)) {
				map.put("iconClose", iconvalue);
			} else if (!UtilString.isEmpty(json.getString("iconCls"))) {
				map.put("iconClose", json.getString("iconCls"));
			} else
				map.put("iconClose", "../apps/_bpm.portal/img/dw/folder-close.png");
			break;
		case "childrencls":
			map.put("cls", "DWTree_cls");
			if (!"".equals(iconvalue)) {
				map.put("style", iconvalue);
			}
			break;
		// Leaf nodes get their icon from iconChildCls and get no icon key when it is empty.
		case "iconChildCls":
			if (!"".equals(iconvalue)) {
				map.put("icon", iconvalue);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 查询条件树结构加载
	 * 
	 * @param dwViewId
	 * @param me
	 * @param condition
	 * @return
	 */
	public String getTreeJson(String dwViewId, UserContext me, String condition) {
		// Builds the flat node list for the left-side condition tree. Each node carries an id and
		// a pid, and the client nests nodes by matching them. Every tree group yields a group node
		// with id i+1. Each labelled condition in that group yields a label node "i+1-j". Fixed
		// values and sql rows become leaves "i+1-j-k" below their label. A scope: condition yields
		// a single node "i+1-j" directly under the group. treesql labels are only marked here;
		// their children come later from getTreeSubJson.
		long s = System.currentTimeMillis();
		// The request condition is parsed once and passed to "sql:" queries as the "condition" ext
		// parameter of their @-script context.
		JSONArray urlCondition = new JSONArray();
		if (UtilString.isNotEmpty(condition)) {
			urlCondition = JSONArray.parseArray(condition);
		}
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		DataWindow dw = DWCache.getInstance().getAwsDwView(me, this.appId, this.processGroupId);
		DataView view = dw.getViewById(dwViewId);
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		String sqltype = "";
		// getGroup keeps one representative condition per tree group name. sortHashMap fixes the
		// order, and that order decides the numeric group ids.
		HashMap groupmap = getGroup(me, view);
		Map.Entry[] set = view.sortHashMap(groupmap);
		// One connection serves every "sql:" scope query in this call and is closed in the finally
		// block.
		conn = DBSql.open();

		try {
			// Example of the numbering: the second group gets id "2", its first label "2-0", and
			// the third row under that label "2-0-2".
			for (int i = 0; i < set.length; i++) {
				// 左固定字段键
				String field = "";
				// 左固定字段数据类型
				String type = "";
				// 固定值比较运算符
				String compare = "=";
				// 固定值
				String conditionValue = "";

				// Field, type, compare and conditionValue are declared per group, so within one
				// group they keep the values left by the previous condition until a fixed: or sql:
				// scope sets them again.
				Condition c = ((Condition) set[i].getValue());
				// Only conditions that are shown, pass the access check, are enabled, sit in the
				// tree and are placed on the left produce nodes.
				if (c.getIsShow()) {
					if (SecurityAcUtil.checkAC(me, c))
						if (!c.isDisable())
							if (c.getPositionType().equals("tree"))
								if (c.getPosition().equals("left")) {
									String gName = c.getGroup();
									String id = String.valueOf(i + 1);
									JSONObject treeIconJson = null;
									// The icon config is parsed only when present. A null config
									// makes putIconJsonInfo use its defaults.
									if (!"".equals(c.getTreeConfig())) {
										treeIconJson = JSONObject.parseObject(c.getTreeConfig());
									}
									Map tfather = new HashMap();
									tfather.put("id", id);
									tfather.put("name", I18nRes.findValue(me.getLanguage(), gName));
									tfather.put("value", gName);
									putIconJsonInfo(tfather, "cls", treeIconJson);
									putIconJsonInfo(tfather, "iconCls", treeIconJson);
									putIconJsonInfo(tfather, "iconOpenCls", treeIconJson);
									putIconJsonInfo(tfather, "iconCloseCls", treeIconJson);
									// A scope has the form "type:payload", for example
									// "treesql:{...}". sqltype is the text before the first colon,
									// and for treesql the payload is handed to TreeSqlModel.
									sqltype = c.getScope();
									if (c.getScope().startsWith("treesql")) {
										String sqlstr = sqltype.substring(sqltype.indexOf(":") + 1, sqltype.length());
										TreeSqlModel tstm = new TreeSqlModel(treeIconJson, sqlstr);
										putSameJsonInfo(tfather, tstm);
									}
									// The scope must contain a colon. Otherwise substring(0, -1)
									// throws, and the outer catch stops adding nodes for the
									// remaining groups.
									tfather.put("sqltype", sqltype.substring(0, sqltype.indexOf(":")));
									tfather.put("open", false);
									tfather.put("nodeType", "group");
									tfather.put("treeIconJson", treeIconJson);
									jsonArray.add(tfather);

									// Collects every visible, permitted, enabled tree condition of
									// this group, including the representative c, renumbered from
									// 0.
									HashMap scopelist = getScope(gName, c.getPositionType(), me, view);
									Map.Entry[] scopeEntries = view.sortHashMap(scopelist);
									for (int j = 0; j < scopeEntries.length; j++) {
										Condition cc = ((Condition) scopeEntries[j].getValue());
										String label = cc.getLabel();
										Map father = new HashMap();
										List father_nextClass = new ArrayList();
										// A label node is built only for a non-empty label. It is
										// added to the output further down, and only when its
										// scope is not a scope: expression.
										if (!label.equals("")) {
											father.put("id", id + "-" + j);
											father.put("pid", id);
											father.put("name", I18nRes.findValue(me.getLanguage(), label));
											father.put("value", label);
											father.put("conditionid", cc.getId());
											putIconJsonInfo(father, "cls", treeIconJson);
											putIconJsonInfo(father, "iconCls", treeIconJson);
											putIconJsonInfo(father, "iconOpenCls", treeIconJson);
											putIconJsonInfo(father, "iconCloseCls", treeIconJson);
											String cqltype = cc.getScope();
											if (cqltype.startsWith("treesql")) {
												String sqlstr = cqltype.substring(cqltype.indexOf(":") + 1,
														cqltype.length());
												TreeSqlModel treeSqlModel = new TreeSqlModel(treeIconJson, sqlstr);
												putSameJsonInfo(father, treeSqlModel);
											}
											father.put("sqltype", cqltype.substring(0, cqltype.indexOf(":")));
											father.put("open", false);
											father.put("nodeType", "label");
											father.put("treeIconJson", treeIconJson);
										}
										String scope = cc.getScope();
										if (!label.equals(""))
											if (scope.indexOf("scope:") == -1) {
												father.put("scope", scope);
												jsonArray.add(father);
											}
										// The group node's scope is overwritten on each pass, so
										// it ends up holding the scope of the group's last
										// condition.
										tfather.put("scope", scope);
										// fixed: payload is a JSON array of objects with Field,
										// Type, Compare and ConditionValue. A leading underscore
										// is stripped from Field, and ConditionValue is expanded
										// as an @-script before it is split.
										if (scope.indexOf("fixed:") > -1) {
											JSONArray jsonScopeArray = JSONArray
													.parseArray(scope.replace("fixed:", ""));
											for (int k = 0; k < jsonScopeArray.size(); k++) {
												JSONObject jsono = jsonScopeArray.getJSONObject(k);
												field = jsono.getString("Field");
												if (field.startsWith("_")) {
													field = field.substring(1);
												}
												type = jsono.getString("Type");
												compare = jsono.getString("Compare");
												conditionValue = jsono.getString("ConditionValue");
												conditionValue = SDK.getRuleAPI().executeAtScript(conditionValue,
														getContext());
												String fixed = conditionValue;
												if (fixed.length() > 0) {
													// Several values separated by "|" each become a
													// leaf, and "key:name" splits into value and display
													// name. For example, "1:Open|2:Closed" under label
													// 2-0 yields leaves 2-0-0 (value 1, name Open) and
													// 2-0-1 (value 2, name Closed).
													if (fixed.indexOf("|") > -1) {
														String[] keyandvalues = fixed.split("\\|");
														for (int zz = 0; zz < keyandvalues.length; zz++) {
															Map map = new HashMap();
															putIconJsonInfo(map, "iconChildCls", treeIconJson);
															putIconJsonInfo(map, "childrencls", treeIconJson);
															map.put("id", id + "-" + j + "-" + zz);
															map.put("pid", id + "-" + j);
															if (keyandvalues[zz].indexOf(":") > -1) {
																String[] keyandvalue = keyandvalues[zz].split("\\:");
																map.put("value", keyandvalue[0]);
																map.put("name", keyandvalue[1]);
															} else {
																map.put("value", keyandvalues[zz]);
																map.put("name", I18nRes.findValue(me.getLanguage(),
																		keyandvalues[zz]));
															}
															map.put("sqltype", "fixed");
															map.put("filename", field);
															map.put("Type", type);
															map.put("Compare", compare);
															map.put("ConditionValue", conditionValue);
															jsonArray.add(map);
														}
													} else {
														Map map = new HashMap();
														putIconJsonInfo(map, "iconChildCls", treeIconJson);
														putIconJsonInfo(map, "childrencls", treeIconJson);
														map.put("id", id + "-" + j + "-" + j);
														map.put("pid", id + "-" + j);
														if (fixed.indexOf(":") > -1) {
															String[] v = fixed.split(":");
															map.put("value", v[0]);
															map.put("name", I18nRes.findValue(me.getLanguage(), v[1]));
														} else {
															map.put("value", conditionValue);
															map.put("name", I18nRes.findValue(me.getLanguage(),
																	conditionValue));
														}
														map.put("sqltype", "fixed");
														map.put("filename", field);
														map.put("Type", type);
														map.put("Compare", compare);
														map.put("ConditionValue", conditionValue);
														jsonArray.add(map);
													}
												}
											}
										} else if (scope.indexOf("scope:") > -1) {
											String sc = scope.substring(scope.indexOf(":") + 1, scope.length());
											sc = SDK.getRuleAPI().executeAtScript(sc, me);
											if (sc.length() > 0) {
												Map map = new HashMap();
												map.put("id", id + "-" + j);
												map.put("pid", id);
												map.put("value", sc);
												map.put("name", label);
												map.put("sqltype", "scope");
												map.put("filename", field);
												map.put("sqltype", "scope");
												putIconJsonInfo(map, "iconChildCls", treeIconJson);
												putIconJsonInfo(map, "childrencls", treeIconJson);
												jsonArray.add(map);
											}
										}
										// 固定语句
										else if (scope.startsWith("sql:")) {
											String sqlstr = scope.substring(scope.indexOf(":") + 1, scope.length());
											JSONArray jsonScopeArray = JSONArray.parseArray(sqlstr);
											for (int k = 0; k < jsonScopeArray.size(); k++) {
												JSONObject jsono = jsonScopeArray.getJSONObject(k);
												field = jsono.getString("Field");
												if (field.startsWith("_")) {
													field = field.substring(1);
												}
												type = jsono.getString("Type");
												compare = jsono.getString("Compare");
												conditionValue = jsono.getString("ConditionValue");
											}
											String fieldname = field;
											// ConditionValue has the form
											// "valueColumn|displayColumn|query", for example
											// "ID|NAME|select ID,NAME from T". A value without "|"
											// produces no children.
											if (conditionValue.indexOf("|") > -1) {
												String[] sqlst = conditionValue.split("\\|");
												try {
													st = conn.createStatement();
													String sql = sqlst[2];
													// The query is expanded with a context that holds
													// both the user and the request's condition array.
													ExpressionContextImpl context = new ExpressionContextImpl();
													context.setUserContext(me);
													context.getExtParam().put("condition", urlCondition);
													rs = st.executeQuery(SDK.getRuleAPI().executeAtScript(sql, context));
													String displayRule = sqlst[1];
													String valRule = sqlst[0];
													// If one of the two column rules is empty, it takes
													// the value of the other, so "|NAME|..." uses NAME
													// for both value and display.
													if (UtilString.isEmpty(valRule)) {
														valRule = displayRule;
													} else if (UtilString.isEmpty(displayRule)
															&& UtilString.isNotEmpty(valRule)) {
														displayRule = valRule;
													}
													Map<String, String> filedType = new HashMap<String, String>();
													ResultSetMetaData metaData = rs.getMetaData();
													int size_k = metaData.getColumnCount();
													// Only the value and display columns get their SQL
													// type recorded. Metadata names are compared with
													// the upper-cased rule. buildValueByType uses the
													// recorded type to trim TIMESTAMP values.
													for (int k = 0; k < size_k; k++) {
														String tname = metaData.getColumnName(k + 1);
														if (tname.equals(displayRule.toUpperCase())) {
															filedType.put(displayRule,
																	metaData.getColumnTypeName(k + 1));
														} else if (tname.equals(valRule.toUpperCase())) {
															filedType.put(valRule, metaData.getColumnTypeName(k + 1));
														}
													}
													// 单值树生成
													int childIndex = 0;
													boolean hasNullCondition = false;
													while (rs.next()) {
														Map map = new HashMap();
														map.put("id", id + "-" + j + "-" + childIndex);
														map.put("pid", id + "-" + j);
														String display = "";
														String value = "";

														value = buildValueByType(rs, valRule, filedType);

														// A display rule containing "$" is a template:
														// "$[valueColumn]" is replaced by the row value and
														// the result is expanded as an @-script. For
														// example, "No. $[ID]" with ID 7 shows "No. 7".
														if (displayRule.indexOf("$") == -1) {
															display = buildValueByType(rs, displayRule, filedType);
														} else {
															display = displayRule.replaceAll("\\$\\[" + valRule + "\\]",
																	(value == null ? "" : value));
															display = SDK.getRuleAPI().executeAtScript(display, me);
														}
														map.put("name", display);
														map.put("value", value);

														// The first row with an empty value becomes a single
														// DW_TREE_NULLORNONE node. Later empty rows are
														// skipped without advancing childIndex, so the ids
														// of the remaining rows stay contiguous.
														if (UtilString.isEmpty(value)) {
															if (hasNullCondition) {
																continue;
															}
															map.put("value", "DW_TREE_NULLORNONE");
															hasNullCondition = true;
															map.put("name", "空");
														}

														map.put("sqltype", "sql");
														map.put("Compare", compare);
														map.put("Type", type);
														map.put("filename", fieldname);
														putIconJsonInfo(map, "iconChildCls", treeIconJson);
														putIconJsonInfo(map, "childrencls", treeIconJson);
														jsonArray.add(map);
														childIndex++;
													}
												} catch (SQLException e) {
													e.printStackTrace();
												}
											}
										}
										// 查询语句
										else if (scope.indexOf("treesql:") > -1) {
											father.put("sqltype", "treesql:");
										}
									}
								}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBSql.close(conn, st, rs);
		}
		json.put("identifier", "id");
		json.put("label", "name");
		DataWindowUtil.jsonElement(json, "items", jsonArray);
		// The client receives the flat array; nesting comes only from the id and pid of each node.
		return jsonArray.toString();
	}

	/**
	 * 判断树是否有子节点
	 * 
	 * @param nodeId
	 * @param tm
	 * @return
	 */
	private Map<String, Boolean> hasChildrenMap(String nodeId, TreeSqlModel tm, Connection con) {
		// Finds which children of nodeId have children of their own, using one grouped query
		// instead of a query per child. Example: the source "SELECT ID,PID,NAME FROM DEPT WHERE
		// PID='0'" with fdid ID and fpid PID is bound to ":treeNodeId". It is then split on WHERE
		// and cut after the last FROM, giving "SELECT PID AS I, COUNT(*) AS C FROM DEPT WHERE PID
		// IN ( SELECT ID FROM DEPT WHERE PID = :treeNodeId ) GROUP BY PID". The keys of the result
		// are child ids that have at least one child.
		Map<String, Boolean> hasChildrenMap = new HashMap<String, Boolean>();
		// An empty node id returns an empty map. getTreeSubJson treats that case as "every node
		// expandable".
		if (UtilString.isEmpty(nodeId)) {
			return hasChildrenMap;
		}
		String sql = "";
		sql = SDK.getRuleAPI().executeAtScript(tm.getSourceSql(), getContext());
		Map<String, Object> sqlParams = new HashMap<String, Object>();
		sql = bindParentId(sql, tm.getFpid(), nodeId, sqlParams);
		// The source SQL must contain WHERE, because sqls[1] is read. Only the text between the
		// first and second WHERE is kept as the condition.
		String[] sqls = Pattern.compile("(?i)WHERE").split(sql);
		String subSql = " SELECT " + tm.getFdid() + " FROM" + sqls[0].replaceAll("(?i).*FROM", "") + " WHERE "
				+ sqls[1];
		String querySql = "SELECT " + tm.getFpid() + " AS I, COUNT(*) AS C FROM "
				+ sqls[0].replaceAll("(?i).*FROM", "") + " WHERE " + tm.getFpid() + " IN ( " + subSql
				+ " ) GROUP BY " + tm.getFpid();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean isHaveData = false;
		try {
			JQueryParser jp = new JQueryParser(querySql);
			// The connection belongs to the caller; only the statement and result set are closed
			// here.
			stmt = jp.buildStatement(con, sqlParams, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery();
			while (rs.next()) {
				hasChildrenMap.put(rs.getString("I"), (rs.getInt("C") > 0));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBSql.close(stmt, rs);
		}
		return hasChildrenMap;
	}

	/**
	 * Returns true as soon as any row under pNodeId survives the tree filter event. A filter
	 * result of true means the row is skipped, the same as in the other tree methods.
	 */
	private boolean hasNextClass(String pNodeId, TreeSqlModel tm, Connection con) {
		String sql = "";
		sql = SDK.getRuleAPI().executeAtScript(tm.getSourceSql(), getContext());
		Map<String, Object> sqlParams = new HashMap<String, Object>();
		sql = bindParentId(sql, tm.getFpid(), pNodeId, sqlParams);
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean isHaveData = false;
		try {
			JQueryParser jp = new JQueryParser(sql);
			stmt = jp.buildStatement(con, sqlParams, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery();
			while (rs.next()) {
				boolean tf = DataWindowEvent.executeTreeSqlFiterEvent(tm.getTreeFilter(), this.appId, getContext(), rs);
				if (!tf) {
					isHaveData = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBSql.close(stmt, rs);
		}
		return isHaveData;
	}

	/**
	 * The tree query is taken only from a tree condition of the view that the user sees
	 */
	private boolean isTreeScopeOfView(UserContext me, String dwViewId, String scope) {
		DataView view = DWCache.getInstance().getAwsDwView(me, this.appId, this.processGroupId).getViewById(dwViewId);
		for (Object o : view.getSearcher().getConditions().values()) {
			Condition c = (Condition) o;
			// The scope must equal, character for character, the scope of a shown, permitted,
			// enabled tree condition of the view before getTreeSubJson runs its SQL.
			if (c.getIsShow() && SecurityAcUtil.checkAC(me, c) && !c.isDisable() && c.getPositionType().equals("tree") && c.getScope().equals(scope)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 查询条件树点击下拉加载
	 * 
	 * @param dwViewId
	 * @param me
	 * @return
	 */
	public String getTreeSubJson(String dwViewId, UserContext me, String condition, String scope,
			String treeIconJsonStr, String pid, String treeNodeId) {
		// Expands one treesql node by one level. The scope must name a treesql condition of this
		// view, otherwise the result is the empty array "[]". The source SQL is expanded with the
		// user and request condition. Its parent comparison is bound to the clicked node id, each
		// row surviving the filter becomes a node, and hasChildrenMap decides whether each node
		// gets folder or leaf styling.
		JSONArray urlCondition = new JSONArray();
		if (UtilString.isNotEmpty(condition)) {
			urlCondition = JSONArray.parseArray(condition);
		}
		ExpressionContextImpl context = new ExpressionContextImpl();
		context.setUserContext(me);
		context.getExtParam().put("condition", urlCondition);
		Connection conn = null;
		ResultSet rs = null;
		JSONArray jsonArray = new JSONArray();
		JSONObject treeIconJson = JSONObject.parseObject(treeIconJsonStr);
		if (scope.indexOf("treesql:") > -1 && isTreeScopeOfView(me, dwViewId, scope)) {
			String sqlstr = scope.substring(scope.indexOf(":") + 1, scope.length());
			TreeSqlModel tm = new TreeSqlModel(treeIconJson, sqlstr);
			String sql = "";
			sql = SDK.getRuleAPI().executeAtScript(tm.getSourceSql(), context);

			Map<String, Object> sqlParams = new HashMap<String, Object>();
			// Without a node id the source SQL runs as designed, which returns its root level.
			if (UtilString.isNotEmpty(treeNodeId)) {
				sql = bindParentId(sql, tm.getFpid(), treeNodeId, sqlParams);
			}
			PreparedStatement stmt = null;
			try {
				String db = tm.getDBSOURCE();
				if (db == null || "".equals(db)) {
					db = BPMSOURCE;
				}
				// Opens the tree's own data source. hasChildrenMap reuses this connection with a
				// second statement while the first result set is still open.
				conn = UIDBSourceUtil.open(db, me);
				JQueryParser jp = new JQueryParser(sql);
				List<TreeSqlModel> nodelist = new ArrayList<TreeSqlModel>();
				Map<String, String> fieldType = new HashMap<String, String>();
				stmt = jp.buildStatement(conn, sqlParams, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				rs = stmt.executeQuery();
				ResultSetMetaData metaData = rs.getMetaData();
				int size_k = metaData.getColumnCount();
				// Column types are recorded for every "|"-separated data field and for the text
				// field, so timestamps in either are trimmed the same way.
				for (int k = 0; k < size_k; k++) {
					String tname = metaData.getColumnName(k + 1);
					String[] v = tm.getDataField().split("\\|");
					if (v.length > 0) {
						for (int z = 0; z < v.length; z++) {
							if (tname.equals(v[z].toUpperCase())) {
								fieldType.put(v[z], metaData.getColumnTypeName(k + 1));
							}
						}
					}
					if (tname.equals(tm.getTextField().toUpperCase())) {
						fieldType.put(tm.getTextField(), metaData.getColumnTypeName(k + 1));
					}
				}

				Map<String, Boolean> hasChildrenMap = hasChildrenMap(treeNodeId, tm, conn);

				// Rows for which the tree filter event returns true are left out.
				while (rs.next()) {
					boolean tf = DataWindowEvent.executeTreeSqlFiterEvent(tm.getTreeFilter(), this.appId, getContext(),
							rs);
					if (!tf) {
						// The node value joins the data fields with "|". For example, dataField
						// "ID|CODE" on a row (10, D01) gives "10|D01".
						StringBuffer datafiledata = new StringBuffer();
						String[] v = tm.getDataField().split("\\|");
						if (v.length > 0) {
							for (int z = 0; z < v.length; z++) {
								String dataf = v[z];
								if (z == 0)
									datafiledata.append(buildValueByType(rs, dataf, fieldType));
								else {
									datafiledata.append("|").append(buildValueByType(rs, dataf, fieldType));
								}

							}
						}
						// Each surviving row becomes a TreeSqlModel that copies the design
						// settings and adds the row's own id, parent, text and data-field value.
						TreeSqlModel tsm = new TreeSqlModel();
						tsm.setDid(String.valueOf(rs.getObject(tm.getFdid())));
						tsm.setPid(String.valueOf(rs.getObject(tm.getFpid())));
						tsm.setCls(tm.getCls());
						tsm.setIconCls(tm.getIconCls());
						tsm.setTreeClick(tm.getTreeClick());
						tsm.setTreeDbClick(tm.getTreeDbClick());
						tsm.setConditionColumn(tm.getConditionColumn());
						tsm.setTextField(tm.getTextField());
						tsm.setDataField(tm.getDataField());
						tsm.setDataFieldData(datafiledata.toString());
						tsm.setText(buildValueByType(rs, tm.getTextField(), fieldType));
						tsm.setDBSOURCE(tm.getDBSOURCE());
						tsm.setFdid(tm.getFdid());
						tsm.setFpid(tm.getFpid());
						tsm.setSourceSql(tm.getSourceSql());
						tsm.setClickJs(tm.getClickJs());
						tsm.setDbclickJs(tm.getDbclickJs());
						tsm.setConditionId(tm.getConditionId());
						tsm.setIconChildCls(tm.getIconChildCls());
						tsm.setChildrenCls(tm.getChildrenCls());
						tsm.setIconOpenCls(tm.getIconOpenCls());
						tsm.setTreeFilter(tm.getTreeFilter());

						nodelist.add(tsm);
					}
				}
				if (nodelist.size() > 0) {
					for (int jj = 0; nodelist != null && jj < nodelist.size(); jj++) {
						TreeSqlModel tsm = nodelist.get(jj);
						Map tmap = new HashMap();
						putSameJsonInfo(tmap, tsm);
						// The row id gets a fixed prefix, so treesql ids cannot collide with the
						// numeric "i-j" ids from getTreeJson. pid is the id the client sent for
						// the clicked node.
						tmap.put("id", "aws-" + tsm.getDid());
						tmap.put("did", tsm.getDid());
						tmap.put("name", tsm.getText());
						tmap.put("value", tsm.getDataFieldData());
						tmap.put("fdid", tsm.getFdid());
						tmap.put("fpid", tsm.getFpid());
						tmap.put("text", tsm.getTextField());
						tmap.put("pid", pid);
						tmap.put("sqltype", "treesql");
						tmap.put("treeIconJson", treeIconJson);
						tmap.put("scope", scope);
						tmap.put("open", false);
						putIconJsonInfo(tmap, "cls", treeIconJson);
						putIconJsonInfo(tmap, "iconCls", treeIconJson);
						putIconJsonInfo(tmap, "iconOpenCls", treeIconJson);
						putIconJsonInfo(tmap, "iconCloseCls", treeIconJson);
						// On the root call every node stays expandable. Deeper down, a node whose
						// id has no entry in hasChildrenMap loses its folder keys and receives the
						// leaf icon and class instead.
						boolean hasnext = hasChildrenMap.get(tsm.getDid()) != null || UtilString.isEmpty(treeNodeId);
						if (!hasnext) {
							tmap.remove("open");
							tmap.remove("cls");
							tmap.remove("style");
							tmap.remove("iconCls");
							tmap.remove("iconOpen");
							tmap.remove("iconClose");
							putIconJsonInfo(tmap, "iconChildCls", treeIconJson);
							putIconJsonInfo(tmap, "childrencls", treeIconJson);
						}
						jsonArray.add(tmap);
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				DBSql.close(conn, stmt, rs);
			}
		}
		return jsonArray.toString();
	}

	/**
	 * Searches the treesql parts of the left tree. For every treesql condition it reads the root
	 * rows, then every row with the parent filter removed, and rebuilds each root's full subtree.
	 * It appends those nodes to the nodes the client already holds, marks nodes whose name or
	 * value contains searchchKey together with all their ancestors, and returns the marked nodes
	 * as queryDatas.
	 */
	public String getTreeSearch(String dwViewId, UserContext me, String condition, String allData, String searchchKey) {
		JSONArray queryDatas = new JSONArray();
		JSONArray allDatas = new JSONArray();
		JSONArray sourceArray = new JSONArray();
		if (UtilString.isNotEmpty(allData)) {
			sourceArray = JSONArray.parseArray(allData);
		}
		JSONArray urlCondition = new JSONArray();
		if (UtilString.isNotEmpty(condition)) {
			urlCondition = JSONArray.parseArray(condition);
		}
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		DataWindow dw = DWCache.getInstance().getAwsDwView(me, this.appId, this.processGroupId);
		DataView view = dw.getViewById(dwViewId);
		JSONArray rootArray = new JSONArray();
		HashMap groupmap = getGroup(me, view);
		Map.Entry[] set = view.sortHashMap(groupmap);
		try {
			for (int i = 0; i < set.length; i++) {
				Condition c = ((Condition) set[i].getValue());
				if (c.getPositionType().equals("tree"))
					if (c.getPosition().equals("left")) {
						String gName = c.getGroup();
						// indexId and j follow the same numbering as getTreeJson, so rebuilt root
						// nodes hang under the existing label node "indexId-j".
						int indexId = i + 1;
						JSONObject treeIconJson = null;
						if (!"".equals(c.getTreeConfig())) {
							treeIconJson = JSONObject.parseObject(c.getTreeConfig());
						}

						HashMap scopelist = getScope(gName, c.getPositionType(), me, view);
						Map.Entry[] scopeEntries = view.sortHashMap(scopelist);
						for (int j = 0; j < scopeEntries.length; j++) {
							Condition cc = ((Condition) scopeEntries[j].getValue());
							String scope = cc.getScope();

							if (scope.indexOf("treesql:") > -1) {
								String sqlstr = scope.substring(scope.indexOf(":") + 1, scope.length());
								TreeSqlModel tm = new TreeSqlModel(treeIconJson, sqlstr);
								String db = tm.getDBSOURCE();
								if (db == null || "".equals(db)) {
									db = "local";
								}
								// 创建预编译SQL集合
								Map<String, Object> params = new HashMap<String, Object>();
								String showText = tm.getTextField();
								String value = tm.getDataField();
								String fdid = tm.getFdid();
								String fpid = tm.getFpid();
								String[] valueArr = value.split("\\|");
								// Each treesql condition starts with an empty root list, so
								// buildParantPathTree only walks the roots of the current
								// condition.
								rootArray.clear();
								Map<String, String> filedType = new HashMap<String, String>();
								try {
									conn = UIDBSourceUtil.open(db, me);
									String baseSql = tm.getSourceSql();
									ExpressionContextImpl context = new ExpressionContextImpl();
									context.setUserContext(me);
									context.getExtParam().put("condition", urlCondition);
									String atSql = SDK.getRuleAPI().executeAtScript(baseSql, context);
									JQueryParser jp = new JQueryParser(atSql);
									stmt = jp.buildStatement(conn, params, ResultSet.TYPE_SCROLL_INSENSITIVE,
											ResultSet.CONCUR_READ_ONLY);
									rs = stmt.executeQuery();
									ResultSetMetaData metaData = rs.getMetaData();
									int size_k = metaData.getColumnCount();
									for (int k = 0; k < size_k; k++) {
										String tname = metaData.getColumnName(k + 1);

										if (valueArr.length > 0) {
											for (int z = 0; z < valueArr.length; z++) {
												if (tname.equals(valueArr[z].toUpperCase())) {
													filedType.put(valueArr[z], metaData.getColumnTypeName(k + 1));
												}
											}
										}
										if (tname.equals(tm.getTextField().toUpperCase())) {
											filedType.put(tm.getTextField(), metaData.getColumnTypeName(k + 1));
										}
									}
									// First pass: the source SQL as designed returns the root
									// level. Rows for which the filter event returns true are
									// dropped.
									while (rs.next()) {
										boolean isContinue = DataWindowEvent.executeTreeSqlFiterEvent(tm.getTreeFilter(),
												this.appId, me, rs);
										if (isContinue) {
											continue;
										}
										String fieldValue = buildValueByRS(valueArr, rs, filedType);
										JSONObject treeMap = new JSONObject();
										treeMap.put("id", "aws-" + rs.getString(fdid));
										treeMap.put("did", rs.getString(fdid));
										treeMap.put("name", buildValueByType(rs, showText, filedType));
										treeMap.put("value", fieldValue);
										putSameJsonInfo(treeMap, tm);
										treeMap.put("fdid", fdid);
										treeMap.put("fpid", fpid);
										treeMap.put("text", showText);
										treeMap.put("pid", indexId + "-" + j);
										treeMap.put("sqltype", "treesql");
										treeMap.put("datasource", db);
										treeMap.put("dataField", value);
										rootArray.add(treeMap);
									}
									// The first statement is closed before the second query reuses
									// the same connection.
									DBSql.close(stmt, rs);
									// Replaces the parent comparison with 1=1 so the query returns
									// every row of the tree. For example, "WHERE PID='0' AND X=1"
									// becomes "WHERE 1=1 AND X=1".
									String rootSql = atSql.replaceAll(
											"(" + tm.getFpid() + "\\s*=\\s*'?)((\\w|-|[\u4e00-\u9fa5])*)('?)", "1=1");
									jp = new JQueryParser(rootSql);
									stmt = jp.buildStatement(conn, params, ResultSet.TYPE_SCROLL_INSENSITIVE,
											ResultSet.CONCUR_READ_ONLY);
									rs = stmt.executeQuery();
									// Groups all rows by their raw parent id, which is the lookup
									// key buildParantPathTree uses to find children.
									Map<String, JSONArray> msl = new HashMap<String, JSONArray>();
									while (rs.next()) {

										boolean isContinue = DataWindowEvent.executeTreeSqlFiterEvent(tm.getTreeFilter(),
												this.appId, me, rs);
										if (isContinue) {
											continue;
										}
										String fieldValue = buildValueByRS(valueArr, rs, filedType);
										String fieldName = buildValueByType(rs, showText, filedType);
										String nodeId = rs.getString(fdid);
										String pid = rs.getString(fpid);
										JSONObject treeMap = new JSONObject();
										treeMap.put("id", "aws-" + nodeId);
										treeMap.put("did", nodeId);
										treeMap.put("name", fieldName);
										treeMap.put("value", fieldValue);
										putSameJsonInfo(treeMap, tm);
										treeMap.put("fdid", fdid);
										treeMap.put("fpid", fpid);
										treeMap.put("text", showText);
										treeMap.put("pid", "aws-" + pid);
										treeMap.put("sqltype", "treesql");
										treeMap.put("datasource", db);
										treeMap.put("dataField", value);
										if (msl.containsKey(pid)) {
											msl.get(pid).add(treeMap);
										} else {
											JSONArray lso = new JSONArray();
											lso.add(treeMap);
											msl.put(pid, lso);
										}
									}
									// 向上回溯递归生成树
									buildParantPathTree(allDatas, msl, rootArray, treeIconJson);

								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									DBSql.close(conn, stmt, rs);
								}
							}
						}
					}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Client nodes come first, followed by the rebuilt ones, so a node can appear twice.
		sourceArray.addAll(allDatas);

		for (int i = 0; i < sourceArray.size(); i++) {
			JSONObject source = sourceArray.getJSONObject(i);
			if (source.getString("name").indexOf(searchchKey) > -1 || source.getString("value").indexOf(searchchKey) > -1) {
				source.put("isRight", true);
			} else {
				source.put("isRight", false);
			}
		}
		JSONObject savePNode = new JSONObject();
		// The reverse pass carries matches up to ancestors. A marked node records its pid; an
		// unmarked node whose id was recorded becomes marked and records its own pid. This relies
		// on parents preceding children, which the pre-order output of buildParantPathTree gives.
		// Example: A is the parent of B, B of C, and only C matches. C records B, then B is marked
		// and records A, then A is marked.
		for (int i = sourceArray.size() - 1; i > -1; i--) {
			JSONObject source = sourceArray.getJSONObject(i);
			boolean isRight = source.getBoolean("isRight");
			if (isRight) {
				savePNode.put(source.getString("pid"), true);
			} else {
				if (savePNode.containsKey(source.getString("id"))) {
					savePNode.put(source.getString("pid"), true);
					source.put("isRight", true);
				}
			}
		}
		JSONObject firstChild = null;
		boolean findFirst = false;
		// Marked nodes are returned in array order, parents before their children.
		for (int i = 0; i < sourceArray.size(); i++) {
			JSONObject source = sourceArray.getJSONObject(i);
			if (source.getBoolean("isRight")) {
				if (firstChild != null) {
					if (!findFirst) {
						if (source.getString("pid").equals(firstChild.getString("id"))) {
							firstChild = source;
						} else {
							if (!firstChild.containsKey("open")) {
								findFirst = true;
							}
						}
					}
				} else {
					firstChild = source;
				}
				queryDatas.add(source);
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("queryDatas", queryDatas);
		return ro.toString();
	}

	/**
	 * Walks the tree depth first and appends each node before its children. A node with children
	 * under its did is opened and given folder icons, then its children are walked. A node without
	 * children gets leaf icons. Parent links must not form a cycle, since nothing tracks which
	 * nodes have already been visited.
	 */
	private void buildParantPathTree(JSONArray sourceArray, Map<String, JSONArray> msl, JSONArray rootArray,
			JSONObject treeIconJson) {
		int sizek = rootArray.size();
		for (int k = 0; k < sizek; k++) {
			JSONObject root = rootArray.getJSONObject(k);
			sourceArray.add(root);
			String pid = root.getString("did");
			if (msl.containsKey(pid)) {
				JSONArray ljs = msl.get(pid);
				root.put("open", true);
				putIconJsonInfo(root, "cls", treeIconJson);
				putIconJsonInfo(root, "iconCls", treeIconJson);
				putIconJsonInfo(root, "iconOpenCls", treeIconJson);
				putIconJsonInfo(root, "iconCloseCls", treeIconJson);
				buildParantPathTree(sourceArray, msl, ljs, treeIconJson);
			} else {
				putIconJsonInfo(root, "iconChildCls", treeIconJson);
				putIconJsonInfo(root, "childrencls", treeIconJson);
			}
		}
	}

	/**
	 * 构造树数据values项
	 * 
	 * @param valueArr
	 * @param rs
	 * @param filedType
	 * @return
	 * @throws SQLException
	 */
	private String buildValueByRS(String[] valueArr, ResultSet rs, Map<String, String> filedType) throws SQLException {
		// Joins the values of the given columns with "|". For example, ["ID","CODE"] on a row (10,
		// D01) gives "10|D01", and an empty array gives "".
		StringBuffer datafiledata = new StringBuffer();
		if (valueArr.length > 0) {
			for (int z = 0; z < valueArr.length; z++) {
				String dataf = valueArr[z];
				if (z == 0)
					datafiledata.append(buildValueByType(rs, dataf, filedType));
				else {
					datafiledata.append("|").append(buildValueByType(rs, dataf, filedType));
				}

			}
		}
		return datafiledata.toString();
	}

	/**
	 * 构造树数据
	 * 
	 * @param rs
	 * @param field
	 * @param fieldType
	 * @return
	 * @throws SQLException
	 */
	private String buildValueByType(ResultSet rs, String field, Map<String, String> fieldType) throws SQLException {
		// TIMESTAMP columns lose a trailing " 00:00:00" and/or a trailing ".mmm". A value ending
		// in " 00:00:00.000" keeps only its date, and one ending in " 12:30:00.000" keeps its time
		// without milliseconds. A null timestamp returns null, and columns of any other type, or
		// with no recorded type, come back as rs.getString.
		if ("TIMESTAMP".equals(fieldType.get(field))) {
			String date = rs.getString(field);
			if (date == null) {
				return null;
			}
			return date.replaceAll("( 00:00:00){0,1}(\\.[0-9]{3}){0,1}$", "");
		} else
			return rs.getString(field);
	}

	/**
	 * 将树父节点条件替换为命名参数
	 */
	private String bindParentId(String sql, String fpid, String nodeId, Map<String, Object> sqlParams) {
		// fpid is placed into the pattern without quoting. The value part accepts word characters,
		// hyphens and CJK ideographs, with optional quotes around it. Example: "WHERE PID='0'"
		// becomes "WHERE PID = :treeNodeId " with treeNodeId set to the node id.
		Matcher m = Pattern.compile("(" + fpid + "\\s*=\\s*'?)((\\w|-|[\u4e00-\u9fa5])*)('?)").matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// quoteReplacement keeps "$" or "\" in a column name from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(fpid + " = :treeNodeId "));
		}
		m.appendTail(sb);
		// The parameter is stored even when nothing matched; in that case the SQL comes back
		// unchanged.
		sqlParams.put("treeNodeId", nodeId);
		return sb.toString();
	}

	/**
	 * Recursively loads every descendant of pNodeId into list in pre-order, so each node is
	 * followed by its subtree. Each node's hasNext comes from the recursive call for its own id.
	 * Returns true when at least one row under pNodeId survived the filter. The statement stays
	 * open during the recursion, so tree depth sets how many statements are open at once on con.
	 */
	public boolean getNextClass(String pNodeId, TreeSqlModel tm, List<TreeSqlModel> list, Connection con,
			Map<String, String> fieldType) {
		String sql = "";
		sql = SDK.getRuleAPI().executeAtScript(tm.getSourceSql(), getContext());
		Map<String, Object> sqlParams = new HashMap<String, Object>();
		sql = bindParentId(sql, tm.getFpid(), pNodeId, sqlParams);
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean isHaveData = false;
		try {
			JQueryParser jp = new JQueryParser(sql);
			stmt = jp.buildStatement(con, sqlParams, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery();
			System.out.println(sql);
			int c = 0;
			while (rs.next()) {
				System.out.println(c++);
				boolean tf = DataWindowEvent.executeTreeSqlFiterEvent(tm.getTreeFilter(), this.appId, getContext(), rs);
				if (!tf) {
					StringBuffer datafiledata = new StringBuffer();
					String[] v = tm.getDataField().split("\\|");
					if (v.length > 0) {
						for (int z = 0; z < v.length; z++) {
							String dataf = v[z];
							if (z == 0)
								datafiledata.append(buildValueByType(rs, dataf, fieldType));
							else {
								datafiledata.append("|").append(buildValueByType(rs, dataf, fieldType));
							}

						}
					}
					TreeSqlModel tsm = new TreeSqlModel();
					tsm.setDid(String.valueOf(rs.getObject(tm.getFdid())));
					tsm.setPid(String.valueOf(rs.getObject(tm.getFpid())));
					tsm.setCls(tm.getCls());
					tsm.setIconCls(tm.getIconCls());
					tsm.setTreeClick(tm.getTreeClick());
					tsm.setTreeDbClick(tm.getTreeDbClick());
					tsm.setConditionColumn(tm.getConditionColumn());
					tsm.setTextField(tm.getTextField());
					tsm.setDataField(tm.getDataField());
					tsm.setDataFieldData(datafiledata.toString());
					tsm.setText(buildValueByType(rs, tm.getTextField(), fieldType));
					tsm.setDBSOURCE(tm.getDBSOURCE());
					tsm.setFdid(tm.getFdid());
					tsm.setFpid(tm.getFpid());
					tsm.setSourceSql(tm.getSourceSql());
					tsm.setClickJs(tm.getClickJs());
					tsm.setDbclickJs(tm.getDbclickJs());
					tsm.setConditionId(tm.getConditionId());
					tsm.setIconChildCls(tm.getIconChildCls());
					tsm.setChildrenCls(tm.getChildrenCls());
					tsm.setIconOpenCls(tm.getIconOpenCls());
					tsm.setTreeFilter(tm.getTreeFilter());

					list.add(tsm);
					tsm.setHasNext(getNextClass(tsm.getDid(), tm, list, con, fieldType));
					isHaveData = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBSql.close(stmt, rs);
		}
		return isHaveData;
	}

	/**
	 * 查询结果
	 * 
	 * @param dwViewId
	 * @param pageNow
	 * @param condition
	 * @param extend
	 * @return
	 */
	public String getGridJson(String dwViewId, int pageNow, String condition, String extend) {
		// Loads one page of grid data. A custom grid-data event may veto the load through "msg" or
		// supply the whole result through "dataInfo". Otherwise the view's data source builds the
		// page and, except on mobile clients, the button counts are added. When the extend JSON
		// asks for recovery, the BO data behind each row is checked first and the page is loaded
		// again.
		double begin = System.currentTimeMillis();
		JSONObject extendObj = new JSONObject();
		if (UtilString.isNotEmpty(extend)) {
			try {
				// An extend string that cannot be parsed is ignored, leaving an empty object.
				extendObj = JSONObject.parseObject(extend);
			} catch (Exception ex) {
			}
		}
		DataWindow dw = DWCache.getInstance().getAwsdwView(getContext(), this.appId, this.processGroupId, dwViewId);
		DataView view = dw.getViewById(dwViewId);
		if (view == null) {
			throw new AWSObjectNotFindException("未找到视图信息");
		}
		// While an import into a BO-backed view is running, a warning is returned instead of data.
		if (view.getDatagrid().getDataSource().indexOf("bo") > -1 && DataWindowUtil.isDWImporting(dw.getId(), view.getId())) {
			return ResponseObject.newWarnResponse(I18nRes.findValue("_bpm.portal", "存在正在导入的任务请稍后查询数据")).toString();
		}
		AbstractDataGrid grid = view.getDatagrid();
		String datasource = grid.getDataSource();
		JSONObject cond = null;
		if (!UtilString.isEmpty(condition)) {
			cond = JSONObject.parseObject(condition);
		}
		JSONObject returnJSON = null;
		JSONObject gridjson = null;
		// 自定义获取grid数据事件
		Map<String, Object> eventParams = new HashMap<String, Object>();
		// The custom event runs before the condition is stored on the view, so the event sees the
		// previous request's condition in the extend params.
		JSONObject customData = DataWindowEvent.executeCustomGridDataEvent(view.getMe(), view, pageNow, cond,
				eventParams);
		view.getExtendParams().put("condition", cond);
		if (UtilString.isNotEmpty(customData.getString("msg"))) {
			throw new AWSException(customData.getString("msg"));
		}
		if (customData.containsKey("dataInfo")) {
			returnJSON = customData.getJSONObject("dataInfo");
		} else {
			gridjson = DataSourceFactory.creator(this.appId, datasource).getDSJson(this.processGroupId, getContext(),
					view, pageNow, cond);
			// A data source reports failure through an "error" key rather than an exception.
			if (gridjson.getString("error") != null) {
				return ResponseObject.newErrResponse(gridjson.getString("error")).toString();
			}
			ResponseObject ok = ResponseObject.newOkResponse();
			ok.put("maindata", gridjson);
			if (!getContext().isMobileClient())
				ok.put("ls", getBtnTotals(view, condition));
			returnJSON = ok.toJSONObject();
		}
		DataWindowUtil.setSearchDataLog(getContext(), 1, dwViewId, condition, dw.getTitle().getLabel());
		// Recovery checks each row's BO data either by process instance (_BINDID) or by the task's
		// instance (_TASKID). The page is then loaded again with a null extend, so recovery runs
		// only once per call.
		if (extendObj.getBooleanValue("isRecovery")) {
			WorkListWeb workListWeb = new WorkListWeb();
			JSONArray items = gridjson.getJSONArray("items");
			int size = items.size();
			for (int i = 0; i < size; i++) {
				JSONObject item = items.getJSONObject(i);
				if (UtilString.isNotEmpty(item.getString("_BINDID"))) {
					ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance()
							.getInstance(item.getString("_BINDID"));
					if (processInst != null)
						workListWeb.checkExistBOData(getContext(), item.getString("_BINDID"), null,
								processInst.getProcessDefId(), null, false, null, null);
				} else if (UtilString.isNotEmpty(item.getString("_TASKID"))) {
					TaskInstance t = SDK.getTaskAPI().getInstanceById(item.getString("_TASKID"));
					if (t != null) {
						ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance()
								.getInstance(t.getProcessInstId());
						workListWeb.checkExistBOData(getContext(), t.getProcessInstId(), t.getId(),
								processInst.getProcessDefId(), t.getActivityDefId(), false, null,
								"00000000-0000-0000-0000-000000000000");
					}
				}
			}
			return getGridJson(dwViewId, pageNow, condition, null);
		}
		return returnJSON.toString();
	}

	/**
	 * 获取日历视图指定范围内的数据
	 * 
	 * @param dwViewId
	 * @param condition
	 * @param rangeParam
	 * @return
	 */
	public String getCalendarRangeData(String dwViewId, String condition, String rangeParam) {
		// Calendar data for the view. The optional range array is carried to the data source
		// inside the condition under "rangeParam". An empty condition becomes an empty object, so
		// the range can still be attached.
		DataWindow dw = DWCache.getInstance().getAwsdwView(getContext(), this.appId, this.processGroupId, dwViewId);
		DataView view = dw.getViewById(dwViewId);
		if (view == null) {
			throw new AWSObjectNotFindException("未找到视图信息");
		}
		AbstractDataGrid grid = view.getDatagrid();
		String datasource = grid.getDataSource();
		JSONObject cond = null;
		if (UtilString.isEmpty(condition)) {
			cond = new JSONObject();
		} else {
			cond = JSONObject.parseObject(condition);
		}
		if (UtilString.isNotEmpty(rangeParam)) {
			cond.put("rangeParam", JSONArray.parseArray(rangeParam));
		}
		JSONObject gridjson = DataSourceFactory.creator(this.appId, datasource).getCalendarJson(this.processGroupId,
				getContext(), view, cond);
		if (gridjson.getString("error") != null) {
			return ResponseObject.newErrResponse(gridjson.getString("error")).toString();
		}
		ResponseObject ok = ResponseObject.newOkResponse();
		ok.put("rangeData", gridjson);
		DataWindowUtil.setSearchDataLog(getContext(), 1, dwViewId, condition, dw.getTitle().getLabel());
		return ok.toString();
	}

	/**
	 * 获取报表、图表数据
	 * 
	 * @param dwViewId
	 * @param condition
	 * @return
	 */
	public String getSysDWGetChartJSON(String dwViewId, String condition) {
		// Chart or report data. Report type 2 returns the cross grid's string form. Every other
		// type is treated as a chart report whose option JSON is built from the condition string.
		// Errors from the builder or an "error" key in the option become an error response.
		DataWindow dw = DWCache.getInstance().getAwsdwView(getContext(), this.appId, this.processGroupId, dwViewId);
		DataView view = dw.getViewById(dwViewId);
		JSONObject ok = new JSONObject();
		JSONObject option = null;
		if (view == null) {
			throw new AWSObjectNotFindException("未找到视图信息");
		}

		AbstractDataGrid datagrid = view.getDatagrid();
		datagrid.getExtendParams().put("condition", condition);
		if (view.getDwReportType() == 2) {
			CrossGrid grid = (CrossGrid) datagrid;
			ok.put("data", datagrid.toString());
		} else {
			AbstractChartsReport grid = (AbstractChartsReport) datagrid;
			grid.getExtendParams().put("condition", condition);
			grid.setDw(dw);
			try {
				option = grid.getBuilderDataOption();
			} catch (ReportException e) {
				e.printStackTrace();
				return ResponseObject.newErrResponse(e.getMessage()).toString();
			}
			if (option.getString("error") != null) {
				return ResponseObject.newErrResponse(option.getString("error")).toString();
			}
			ok.put("data", option);
		}
		ok.put("result", "ok");
		return ok.toString();
	}

	/**
	 * 获取报表、图表数据
	 * 
	 * @param dwViewId
	 * @param condition
	 * @return
	 */
	public String getSysDWGetReportDataView(String dwViewId, String condition) {
		// Returns the chart report's tabular data. The grid is switched into PDF-export mode
		// before the data is read.
		DataWindow dw = DWCache.getInstance().getAwsdwView(getContext(), this.appId, this.processGroupId, dwViewId);
		DataView view = dw.getViewById(dwViewId);
		JSONObject ok = new JSONObject();
		if (view == null) {
			throw new AWSObjectNotFindException("未找到视图信息");
		}
		JSONArray datas;
		AbstractDataGrid datagrid = view.getDatagrid();
		AbstractChartsReport grid = (AbstractChartsReport) datagrid;
		grid.setExportingPdf(true);
		grid.getExtendParams().put("condition", condition);
		datas = grid.getChartExcelDatas();
		ok.put("data", datas);
		ok.put("result", "ok");
		return ok.toString();
	}

	/**
	 * Returns the data source's first record, or "-1" when the view or grid is missing or reading
	 * fails. This method uses the processGroupId argument, not the field.
	 */
	public String getRecordJson(UserContext me, String processGroupId, String dwViewId, int pageNow, String condition) {
		DataWindow dw = DWCache.getInstance().getAwsdwView(me, this.appId, processGroupId, dwViewId);
		DataView view = dw.getViewById(dwViewId);
		if (view == null) {
			return "-1";
		}
		AbstractDataGrid grid = view.getDatagrid();
		if (grid == null) {
			return "-1";
		}
		String datasource = grid.getDataSource();
		try {
			JSONObject cond = null;
			if (!"".equals(condition)) {
				cond = JSONObject.parseObject(condition);
			}
			return DataSourceFactory.creator(this.appId, datasource).getFirstRecord(me, view, pageNow, cond);
		} catch (Exception e) {
			e.printStackTrace();
			return "-1";
		}
	}

	/**
	 * Returns one condition per distinct tree group name, keyed 0 to n-1 in the order the groups
	 * are first met. The view's conditions are read by Integer keys 0 to size-1. Example: groups
	 * A, B, A, C give {0: first A, 1: B, 2: C}.
	 */
	public HashMap getGroup(UserContext me, DataView view) {
		HashMap seenGroups = new HashMap();
		HashMap group = new HashMap();
		HashMap cons = view.getSearcher().getConditions();
		for (int i = 0; i < cons.size(); i++) {
			Condition c = (Condition) cons.get(i);
			if ((SecurityAcUtil.checkAC(me, c)) && (!c.isDisable()))
				if (c.getIsShow())
					if ((c.getPositionType().equals("tree"))
							&& (!seenGroups.containsKey(c.getGroup()))) {
						seenGroups.put(c.getGroup(), c.getGroup());
						group.put(Integer.valueOf(group.size()), c);
					}
		}
		seenGroups = null;
		return group;
	}

	/**
	 * Returns every shown, permitted, enabled tree condition of groupName, renumbered 0 to n-1 in
	 * key order. The position type is always tested against "tree".
	 */
	public HashMap getScope(String groupName, String getPositionType, UserContext me, DataView view) {
		HashMap treeConditions = new HashMap();
		HashMap cons = view.getSearcher().getConditions();
		for (int i = 0; i < cons.size(); i++) {
			Condition c = (Condition) cons.get(i);
			if (c.getIsShow())
				if (SecurityAcUtil.checkAC(me, c))
					if (!c.isDisable())
						if (c.getGroup().equals(groupName))
							if (c.getPositionType().equals("tree")) {
								treeConditions.put(Integer.valueOf(treeConditions.size()), c);
							}
		}
		return treeConditions;
	}

	/**
	 * 处理数据源数据工具
	 * 
	 * @param condition
	 * @param grid
	 * @param identifier
	 * @return
	 */
	@Deprecated
	public JSONObject getJson(DataView view, Grid grid, String identifier, int pageNow, int pageCount,
			JSONObject pageInfo, String condition) {

		// Turns grid rows into JSON items. For bo sources the _BINDID column, and for sql sources
		// the identifier column, is copied into the AWS_DW_SELECTED_ID selection key. A row counts
		// as empty unless that key column is visible and non-blank; for other source types the
		// check never clears. Empty rows put the no-data text into their first visible column.
		view.getCategory();
		String datasource = view.getDatagrid().getDataSource();
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		String selectedColIDname = "AWS_DW_SELECTED_ID";
		String columnName = "";
		String columnValue = "";
		String firstColumn = "";

		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		boolean isSelect = view.getDatagrid().isSelect();
		String error = "";
		json.put("checkClassError", error);
		if (!error.equals("")) {
			json.put("event", DataWindowEvent.getEventClassName("format_grid", view.getDatagrid().getEvent()));
		}
		if (grid.getRows().size() > 0) {
			for (int i = 0; i < grid.getRows().size(); i++) {
				GridRow row = grid.getRow(i);
				HashMap map = new HashMap();
				boolean noData = true;
				firstColumn = "";
				for (int j = 0; j < row.getCols().size(); j++) {
					GridColumn col = row.getColumn(j);
					columnName = col.getColumnName();
					// For bo sources the first visible column must also be a BO column to receive
					// the no-data text.
					if (dsType.equals("bo")) {
						if ((firstColumn.equals("")) && (col.isBoColumn()) && (!col.isHidden())) {
							firstColumn = columnName;
						}
					} else if ((firstColumn.equals("")) && (!col.isHidden())) {
						firstColumn = columnName;
					}
					columnValue = col.getColumnValue();
					if ((dsType.equals("bo")) && (columnName.equals("_BINDID"))) {
						map.put(selectedColIDname, columnValue);
						if ((col.isBoColumn()) && (!columnValue.trim().equals("")))
							if (!col.isHidden()) {
								noData = false;
							}
					} else if ((dsType.equals("sql")) && (columnName.equals(identifier))) {
						map.put(selectedColIDname, columnValue);
						if ((!columnValue.trim().equals("")) && (!col.isHidden()))
							noData = false;
					}
					map.put(columnName, columnValue);
					map.put("ISSELECT", Boolean.valueOf(isSelect));
				}
				if (noData) {
					map.put(firstColumn, "无数据");
				}
				jsonArray.add(i, map);
			}
		}

		json.put("identifier", identifier);
		json.put("pageNow", Integer.valueOf(pageNow));
		json.put("pageCount", Integer.valueOf(pageCount));
		json.put("pageInfo", pageInfo);
		json.put("condition", condition);

		DataWindowUtil.jsonElement(json, "items", jsonArray);
		return json;
	}

	/**
	 * 处理报表求和条数数据
	 * 
	 * @param view
	 * @param gridRow
	 * @return
	 */
	public JSONObject getSumJson(DataView view, GridRow gridRow) {
		// Builds the summary row. Every visible column is included, and a hidden one only when its
		// value is marked as used. Every value except COUNT_HJ is parsed as a JSON object. The
		// no-data text goes into the first visible column when no visible column (only BO columns
		// for bo sources) has a non-blank value.
		view.getCategory();
		String datasource = view.getDatagrid().getDataSource();
		String dsType = DataWindowUtil.getDataSourceType(datasource);
		String columnName = "";
		String columnValue = "";
		String firstColumn = "";
		boolean isSelect = view.getDatagrid().isSelect();
		StringBuffer colsb = new StringBuffer();
		JSONObject map = new JSONObject();
		boolean noData = true;
		boolean isCountRow = false;
		firstColumn = "";
		for (int j = 0; j < gridRow.getCols().size(); j++) {
			colsb.setLength(0);
			GridColumn col = gridRow.getColumn(j);
			columnName = col.getColumnName();
			if (dsType.equals("bo")) {
				if ((firstColumn.equals("")) && (col.isBoColumn()) && (!col.isHidden())) {
					firstColumn = columnName;
				}
			} else if ((firstColumn.equals("")) && (!col.isHidden())) {
				firstColumn = columnName;
			}
			columnValue = col.getColumnValue();
			if (dsType.equals("bo")) {
				if ((col.isBoColumn()) && (!columnValue.trim().equals("")))
					if (!col.isHidden()) {
						noData = false;
					}
			} else if ((!columnValue.trim().equals("")) && (!col.isHidden())) {
				noData = false;
			}
			// 隐藏列是否显示于报表
			if (!col.isHidden() || (col.isHidden() && col.isUsedValue())) {
				if (!columnName.equals("COUNT_HJ")) {
					map.put(columnName, JSON.parseObject(columnValue));
				} else {
					map.put(columnName, columnValue);
				}
			}
			map.put("ISSELECT", Boolean.valueOf(isSelect));
		}
		if ((!isCountRow) && (noData)) {
			map.put(firstColumn, "无数据");
		}
		return map;
	}

	public String deleteRecordJson(UserContext me, String processGroupId, String dwViewId, int pageNow, String condition,
			String processInstId) {
		// Deletes one record through the view's data source. Returns "-1" when the view or grid is
		// missing or deletion throws.
		DataWindow dw = DWCache.getInstance().getAwsdwView(getContext(), this.appId, processGroupId, dwViewId);
		DataView view = dw.getViewById(dwViewId);
		if (view == null) {
			return "-1";
		}
		AbstractDataGrid grid = view.getDatagrid();
		if (grid == null) {
			return "-1";
		}
		String datasource = grid.getDataSource();
		try {
			return DataSourceFactory.creator(this.appId, datasource).deleteRecord(me, view, pageNow, processInstId);
		} catch (Exception e) {
			e.printStackTrace();
			return "-1";
		}
	}

	/**
	 * 获取流程新建URL
	 * 
	 * @param processDefId
	 * @return
	 */
	public String getSysDWGetNewPageUrl(String processDefId) {
		// Creates a BO process instance for the current user and returns a relative URL that opens
		// it for editing. Returns an empty string when the definition is not cached or the API
		// call fails.
		String url = "";
		ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);

		try {
			if (model != null) {
				ProcessInstance instanceModel = SDK.getProcessAPI().createBOProcessInstance(model.getId(),
						super.getContext().getUID(), "");

				if (instanceModel != null) {
					String processInstId = instanceModel.getId();
					url = "./w?sid=" + super.getContext().getSessionId()
							+ "&cmd=CLIENT_DW_RECORD_OPEN&bindid=" + processInstId + "&openstate=0&boId=canCreate";
				}
			}
		} catch (AWSAPIException e) {
			e.printStackTrace();
		}
		return url;
	}

	public String getNodeJsonList(String pid, TreeSqlModel tm) {
		JSONArray jsonArray = new JSONArray();
		return jsonArray.toString();
	}

	/**
	 * Checks that a tree-filter event class has a no-argument constructor and implements the
	 * filter interface. Returns "success" when instantiation works, a message with the class name
	 * when one of the handled failures occurs, and "" for an empty class name.
	 */
	public String checkTreeSqlFiterEvent(String className) {
		StringBuffer classInfo = new StringBuffer("");
		boolean error = false;
		String alertImage = "";
		Constructor cons = null;
		Class[] parameterTypes = new Class[0];
		DataWindowTreeFilterEventInterface treesqlevent = null;
		if (className.length() > 0) {
			try {
				cons = ClassReflect.getConstructor(className, parameterTypes);
				if (cons != null) {
					Object[] initargets = new Object[0];
					treesqlevent = (DataWindowTreeFilterEventInterface) cons.newInstance(initargets);
				} else {
					classInfo.append("构造器错误!");
					error = true;
				}
			} catch (InstantiationException ie) {
				classInfo.append(alertImage).append("实例化对象失败!");
				ie.printStackTrace(System.err);
			} catch (IllegalAccessException iie) {
				classInfo.append(alertImage).append("违法的访问异常错误,类模拟检验时失败!");
				iie.printStackTrace(System.err);
				error = true;
			} catch (InvocationTargetException ive) {
				classInfo.append(alertImage).append("方法调用异常错误,类模拟检验时失败!");
				ive.printStackTrace(System.err);
				error = true;
			} catch (ClassNotFoundException ce) {
				classInfo.append(alertImage).append("指定的类不存在,请检查classpath环境变量!");
				ce.printStackTrace(System.err);
				error = true;
			} catch (NoSuchMethodException ne) {
				classInfo.append(alertImage).append("方法调用异常错误,类模拟检验时失败!");
				ne.printStackTrace(System.err);
				error = true;
			} catch (ClassCastException cce) {
				classInfo.append(alertImage).append("类构造器匹配错误，可能使用了无效的父类或接口!");
				cce.printStackTrace(System.err);
				error = true;
			}
			if (error) {
				classInfo.append("Event:[" + className + "]在执行中发生异常：[" + classInfo + "]");
			} else {
				classInfo.append("success");
			}
		}
		return classInfo.toString();
	}

	public String getGridColumnOpen(String id, String nowPGId, String columnName, String fieldValue, UserContext me,
			String taskId, String state, ProcessInstance processInst, String stepId, String oneOrMore, String type,
			String rowIndx, String dwViewId, String boName) {
		// Renders the pop-up for one grid cell. The type prefix selects the branch (download,
		// AdvancedTypeset, multiline, XCode, LogoP), and a trailing "rd" means read-only; for
		// example, "multilinerd" is a read-only multiline view. Unknown types return "". The user
		// task comes from stepId, or else, depending on the engine type, from the first user task
		// or the default user task. The BO name comes from the task's first form when not given,
		// and a missing BO field model throws.
		String appId = this.appId;
		String processDefId = processInst.getProcessDefId();
		String processInstId = processInst.getId();
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
		boolean isWorkFlow = ProcessDefCache.getInstance().getEngineType(this.processGroupId) == 0;
		UserTaskModel userTaskModel = null;
		if (!"".equals(stepId))
			userTaskModel = ProcessDefUtil.getUserTaskModel(processDef.getId(), stepId);

		// Engine type 0 takes the first user task of the definition; other engine types ask
		// DataWindowUtil for the default user task.
		if (userTaskModel == null)
			if (isWorkFlow) {
				List<UserTaskModel> utkl = processDef.getUserTaskList();
				if ((utkl != null) && (utkl.size() > 0)) {
					userTaskModel = utkl.get(0);
				}
			} else {
				userTaskModel = DataWindowUtil.getDefaultUserTask(processDef.getId(), getContext());
			}
		if ((userTaskModel != null) && ("".equals(boName))) {
			List<FormSetModel> utls = userTaskModel.getFormSets();
			if ((utls != null) && (utls.size() > 0)) {
				String fmid = utls.get(0).getFormId();
				List<FormItemModel> bom = FormCache.getInstance().getFormItemList(fmid);
				if ((bom != null) && (bom.size() > 0)) {
					boName = BOCache.getInstance().getModel(bom.get(0).getBoModelId()).getName();
					// Line breaks in the BO name are replaced by spaces before the field lookup.
					boName = (boName != null) && (boName.indexOf("\n") > -1) ? boName.replaceAll("\n", " ") :
							boName;
				}
			}

		}

		BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boName, columnName);
		if (boItemModel == null) {
			throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "未找到存储字段模型，请检查数据源是否与表单主表数据源相对应"));
		}
		FormModel fm = null;
		if (userTaskModel != null) {
			fm = FormCache.getInstance()
					.getModel(UserTaskDefUtil.getAccessDefaultForm(userTaskModel, getContext()));
		}
		BOPropertyModel boPropertyModel = null;
		// The field's property model from the task's form set decides below whether the field UI
		// is rendered. A model with access settings suppresses it.
		if ((userTaskModel != null) && (fm != null))
			boPropertyModel = ProcessDefUtil.getUserTaskFormSetsOfBOPropertyModel(userTaskModel.getFormSets(),
					fm.getId(), boItemModel.getBoModelId(), boItemModel.getName());

		if (type.indexOf("download") == 0) {
			boolean isRead = false;
			if (type.replace("download", "").equals("rd")) {
				isRead = true;
			}
			// oneOrMore "0" returns an empty string without rendering.
			if (oneOrMore.equals("0")) {
				StringBuffer url = new StringBuffer();
				return url.toString();
			}
			StringBuffer fieldHtml = new StringBuffer();
			UIComponent uiComponent = FormUIManager.getInstance(boItemModel, fieldValue);
			// Unlike the other branches, the download branch renders nothing when no property
			// model was found.
			if ((boPropertyModel != null) && (!boPropertyModel.isACSetting())) {
				FormEngineContext formEngineContext = FormEngineContextHelper.getInstance()
						.getFormEngineContextById(getContext(), processInstId, "", Integer.parseInt(state), true);

				UIContextImpl context = new UIContextImpl();
				context.setId(id);
				context.setDeviceType(me.getDeviceType());
				context.setBoItemModel(boItemModel);
				context.setUserContext(me);
				context.setProcessInstance(processInst);
				context.setFormEngineContext(formEngineContext);
				context.setValue("");
				context.getExtendParams().put("appId", appId);
				context.getExtendParams().put("DWOpen", Boolean.valueOf(true));

				String UICode = uiComponent.getUI(context, isRead);

				StringBuffer uiScript = new StringBuffer("<script type='text/javascript'>\n");
				// rowIndx is encoded before being placed in a JavaScript string literal, because
				// it comes from the request.
				uiScript.append("var rowIndx='" + Html.encodeForJavaScript(rowIndx) + "'\n");

				// The component's init call is renamed to initFile, which the download page
				// template is expected to define.
				uiScript.append(
						uiComponent.getInitScript(context, isRead).replace("UIInit.initUIComponentFile", "initFile"));
				uiScript.append("</script>\n");
				fieldHtml.append(UICode);
				fieldHtml.append(uiScript.toString());
			}

			Map macroLibraries = new HashMap();
			macroLibraries.put("sid", me.getSessionId());
			macroLibraries.put("downlist", fieldHtml);
			macroLibraries.put("boId", id);
			macroLibraries.put("appId", appId);
			macroLibraries.put("processInstId", processInstId);
			macroLibraries.put("taskInstId", "0");
			return HtmlPageTemplate.merge("_bpm.portal", "client.dw.gridfiledownload.htm", macroLibraries);
		}
		if (type.indexOf("AdvancedTypeset") == 0) {
			// A non-empty cell value is replaced by the field's full value read from the BO
			// record.
			if (!"".equals(fieldValue)) {
				fieldValue = (String) SDK.getBOAPI().query(boName, true).detailByField(id, columnName);
			}

			boolean isRead = false;
			if (type.replace("AdvancedTypeset", "").equals("rd")) {
				isRead = true;
			}
			StringBuffer fieldHtml = new StringBuffer();

			UIComponent uiComponent = FormUIManager.getInstance(boItemModel, fieldValue);
			if ((boPropertyModel == null) || (!boPropertyModel.isACSetting())) {
				FormEngineContext formEngineContext = FormEngineContextHelper.getInstance()
						.getFormEngineContextById(getContext(), processInstId, "", Integer.parseInt(state), true);
				UIContextImpl context = new UIContextImpl();
				context.setId(id);
				context.setDeviceType(me.getDeviceType());
				// The editor's size is set on a copy, so the cached field model stays as designed.
				BOItemModel itemCopy = new BOItemModel();
				itemCopy.setModel(boItemModel);
				itemCopy.setComponentSetting("{'htmlHeight':'190','htmlWidth':'','isAdvance':false}");
				context.setBoItemModel(itemCopy);
				context.setUserContext(me);
				context.setProcessInstance(processInst);
				context.setFormEngineContext(formEngineContext);
				context.setValue(fieldValue);

				String UICode = uiComponent.getUI(context, isRead);
				fieldHtml.append(UICode);
				// Read-only mode only reveals the pre-rendered read view; edit mode adds the
				// editor init script, renamed to initHTML.
				if (isRead) {
					fieldHtml.append("<script type='text/javascript'>$('#" + boItemModel.getName()
							+ "_htmlRead').show()</script>");
				} else {
					StringBuffer uiScript = new StringBuffer("\n<script type='text/javascript'>\n");
					uiScript.append("var rowIndx='" + Html.encodeForJavaScript(rowIndx) + "'\n");
					uiScript.append(uiComponent.getInitScript(context, isRead).replace("UIInit.initUIComponentHtmlEditor",
							"initHTML"));
					uiScript.append("</script>\n");
					fieldHtml.append(uiScript);
				}
			}
			Map macroLibraries = new HashMap();
			macroLibraries.put("sid", me.getSessionId());
			macroLibraries.put("downlist", fieldHtml);
			macroLibraries.put("boId", id);
			macroLibraries.put("appId", appId);
			macroLibraries.put("processInstId", processInstId);
			macroLibraries.put("taskInstId", "0");
			return HtmlPageTemplate.merge("_bpm.portal", "client.dw.gridcolumninfo.htm", macroLibraries);
		}
		if (type.indexOf("multiline") == 0) {
			if (!"".equals(fieldValue)) {
				fieldValue = (String) SDK.getBOAPI().query(boName, true).detailByField(id, columnName);
			}

			boolean isRead = false;
			// In read-only mode, the show rule of the matching design column is applied to the
			// value. A column matches by its field name, or by "_" plus the name when its handle
			// type is 1.
			if (type.replace("multiline", "").equals("rd")) {
				isRead = true;
				DWModel dwModel = DWCache.getInstance().getModel(this.appId, nowPGId);

				List<ColumnModel> lc = dwModel.getViewById(dwViewId).getDatagrid().getColumn();
				for (ColumnModel c : lc) {
					if ((c.getField().equals(columnName))
							|| ((c.getField().equals("_" + columnName)) && (c.getHandleType() == 1))) {
						if (!"".equals(c.getShowrule())) {
							ShowRule sr = new ShowRule(me, this.appId);
							fieldValue = sr.getColumnShowRuleValue(me, JSONObject.parseObject(c.getShowrule()),
									columnName, fieldValue, null);
						}
						break;
					}
				}

			}

			StringBuffer fieldHtml = new StringBuffer();

			UIComponent uiComponent = FormUIManager.getInstance(boItemModel, fieldValue);
			if ((boPropertyModel == null) || (!boPropertyModel.isACSetting())) {
				FormEngineContext formEngineContext = FormEngineContextHelper.getInstance()
						.getFormEngineContextById(getContext(), processInstId, "", Integer.parseInt(state), true);
				UIContextImpl context = new UIContextImpl();
				context.setId(id);
				context.setDeviceType(me.getDeviceType());
				context.setBoItemModel(boItemModel);
				context.setUserContext(me);
				context.setProcessInstance(processInst);
				context.setFormEngineContext(formEngineContext);
				context.setValue(fieldValue);
				String UICode = uiComponent.getUI(context, isRead);
				// Resizing works by rewriting the exact textarea class attribute; different markup
				// from the component would leave the size unchanged.
				fieldHtml.append(UICode.replace("class='txt awsui-textarea'",
						"class='txt awsui-textarea' style='width:480px;height:238px'"));
				if (!isRead) {
					StringBuffer uiScript = new StringBuffer("\n<script type='text/javascript'>\n");

					uiScript.append("var rowIndx='" + Html.encodeForJavaScript(rowIndx) + "'\n");
					uiScript.append("</script>\n");
					fieldHtml.append(uiScript);
				}
			}
			Map macroLibraries = new HashMap();
			macroLibraries.put("sid", me.getSessionId());
			macroLibraries.put("downlist", fieldHtml);
			macroLibraries.put("boId", id);
			macroLibraries.put("appId", appId);
			macroLibraries.put("processInstId", processInstId);
			macroLibraries.put("taskInstId", "0");
			return HtmlPageTemplate.merge("_bpm.portal", "client.dw.gridcolumninfo.htm", macroLibraries);
		}
		if (type.indexOf("XCode") == 0) {
			StringBuffer fieldHtml = new StringBuffer();

			UIComponent uiComponent = FormUIManager.getInstance(boItemModel, fieldValue);

			if ((boPropertyModel == null) || (!boPropertyModel.isACSetting())) {
				FormEngineContext formEngineContext = FormEngineContextHelper.getInstance()
						.getFormEngineContextById(getContext(), processInstId, "", Integer.parseInt(state), true);

				UIContextImpl context = new UIContextImpl();
				context.setId(id);
				context.setDeviceType(me.getDeviceType());
				context.setBoItemModel(boItemModel);
				context.setUserContext(me);
				context.setProcessInstance(processInst);
				context.setFormEngineContext(formEngineContext);
				context.setValue(fieldValue);

				// XCode fields are always rendered read-only.
				fieldHtml.append(uiComponent.getUI(context, true));
			}
			Map macroLibraries = new HashMap();
			macroLibraries.put("xcode", fieldHtml);
			return HtmlPageTemplate.merge("_bpm.portal", "client.dw.XCodeInfo.htm", macroLibraries);
		}
		if (type.indexOf("LogoP") == 0) {
			boolean isRead = false;
			if (type.replace("LogoP", "").equals("rd")) {
				isRead = true;
			}
			// Logo or photo fields are delegated entirely to the logo-photo component's own
			// window.
			return FormUIComponentLogoPhotoImpl.openWin(me, columnName, appId, fieldValue, "", boName, "", "", "", "0",
					isRead);
		}

		return "";
	}

	/**
	 * Deletes rows given as comma-separated, index-aligned lists of process ids and BO ids. For
	 * example, bindid "A,B" with id "1,2" pairs A with 1 and B with 2. Failures are collected per
	 * row, and an after_delete event runs only if every row succeeded. The length check applies to
	 * the whole joined bindid string.
	 */
	public String deleteDWBOdata(UserContext me, String id, String bindid, String boName, String dwViewId) {
		if (bindid.length() < 32) {
			throw new AWSIllegalArgumentException("bindid", "EMPT", "未获得正确的流程ID");
		}
		int i = 0;
		String event = "";
		// The view's grid event configuration is looked up to see whether an after_delete handler
		// is set.
		if ((UtilString.isNotEmpty(this.processGroupId)) && (UtilString.isNotEmpty(dwViewId))) {
			DWModel dw = DWCache.getInstance().getModel(this.appId, this.processGroupId);
			for (DataViewModel dvm : dw.getDataView()) {
				if (dvm.getId().equals(dwViewId)) {
					event = dvm.getDatagrid().getEvent();
					break;
				}
			}
		}
		try {
			StringBuffer msg = new StringBuffer();
			String[] bindidArray = bindid.split(",");
			String[] idArray = id.split(",");
			int z;
			List<BO> boDatas = new ArrayList();
			boolean isEvent = UtilString.isNotEmpty(DataWindowEvent.getEventClassName("after_delete", event));
			for (int size = bindidArray.length; i < size; i++) {
				String tempbindid = bindidArray[i];
				// With a handler present, the affected BO records are read before deletion so the
				// event still receives them afterwards.
				if (isEvent) {
					if (UtilString.isNotEmpty(idArray[i]))
						boDatas.add(SDK.getBOAPI().query(boName).detailById(idArray[i]));
					else if (UtilString.isNotEmpty(tempbindid))
						boDatas.addAll(SDK.getBOAPI().query(boName).bindId(tempbindid).list());

				}

				boolean r = true;

				ProcessInstance tempO = SDK.getProcessAPI().getInstanceById(tempbindid);
				// Without a process instance, only the BO record is removed. Otherwise a BO that
				// is the main form's data deletes the whole instance, and a BO used as a grid
				// (sub) table removes just its record.
				if (tempO == null) {
					z = SDK.getBOAPI().remove(boName, idArray[i]);
					if (z < 1)
						msg.append("第" + (i + 1) + "条数据删除失败：无法删除该数据<br>");
				} else {
					boolean isSub = isSub(tempO, boName);
					if (!isSub) {
						r = SDK.getProcessAPI().delete(tempO, me);
						if (!r)
							msg.append("第" + (i + 1) + "条数据删除失败：无法删除该流程实例<br>");
					} else {
						z = SDK.getBOAPI().remove(boName, idArray[i]);
						if (z < 1)
							msg.append("第" + (i + 1) + "条数据删除失败：无法删除该数据<br>");
					}
				}
			}
			if (msg.length() > 0)
				return ResponseObject.newErrResponse(msg.toString().replaceAll("<br>$", "")).toString();
			if (isEvent) {
				DataWindowEvent.executeAfterDeleteEvent(me, event, boDatas, boName, this.appId);
			}
			return ResponseObject.newOkResponse().toString();
		} catch (Exception e) {
			// A BPMNError message is reduced to its error code. i points at the row that failed,
			// so the message names that row.
			String msg = ExceptionUtil.getMessage(e);
			if (!UtilString.isEmpty(msg))
				msg = msg.replaceAll("com\\.evvalio\\.exception\\.BPMNError:  \\(errorCode='(.*)'\\)", "$1");
			ResponseObject ro = ResponseObject.newErrResponse("第" + (i + 1) + "条数据删除失败：" + msg + "<br>");
			ro.put("BPMNError", Boolean.valueOf(true));
			return ro.toString();
		}
	}

	/**
	 * Decides whether boName is a grid (sub-table) BO of the process. For engine type 1 it returns
	 * false when the default form uses the BO as a non-grid item, and true otherwise, including
	 * when there is no default user task. For other engine types it returns true when any user
	 * task's form uses the BO as a grid item.
	 */
	private boolean isSub(ProcessInstance processInst, String boName) {
		ProcessDefinition pd = ProcessDefCache.getInstance()
				.getModel(processInst.getProcessDefId());
		if (pd.getEngineType() == 1) {
			UserTaskModel userTaskModel = DataWindowUtil.getDefaultUserTask(pd.getId(), getContext());
			if (userTaskModel != null) {
				String formId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, getContext());
				List<FormItemModel> bom = FormCache.getInstance().getFormItemList(formId);
				for (FormItemModel fm : bom) {
					String mainBoName = BOCache.getInstance().getModel(fm.getBoModelId()).getName();
					if ((!fm.isGrid()) && (mainBoName.equals(boName))) {
						return false;
					}
				}
			}
			return true;
		}
		List<ActivityModel> actimList = pd.getTaskList();
		for (ActivityModel am : actimList)
			if ((am instanceof UserTaskModel)) {
				UserTaskModel userTaskModel = (UserTaskModel) am;
				String formId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, getContext());
				List<FormItemModel> bom = FormCache.getInstance().getFormItemList(formId);
				for (FormItemModel fm : bom) {
					String mainBoName = BOCache.getInstance().getModel(fm.getBoModelId()).getName();
					if ((mainBoName.equals(boName)) && (fm.isGrid())) {
						return true;
					}
				}
			}
		return false;
	}

	/**
	 * Starts a background export. Only one unfinished export may exist per view and user, and a
	 * second request returns the running one's cache id and dialog. Reports and charts use
	 * dedicated exporters; grids get a data SQL and a count SQL from their data source. The
	 * IAEModel is cached before the thread starts, so the client can poll exportDWGridDataCheck
	 * with the returned cacheId.
	 */
	public String exportDWGridData(String dwViewId, String condition, String type, String config) {
		ResponseObject json = ResponseObject.newOkResponse();
		List<IAEModel> unFList = IAECache.getUnFinishedModelsByObjId(dwViewId + "~" + getContext().getUID());
		if (unFList.size() > 0) {
			json.msg("存在正在导出的任务，请等待导出完成或停止上个任务");
			json.put("cacheId", unFList.get(0).getId());
			json.put("html", getExportDataDialog(dwViewId));
			return json.toString();
		}

		JSONObject configJson = JSONObject.parseObject(config);
		if ("".equals(type)) {
			throw new AWSIllegalArgumentException("type", "EMPT", "不能为空");
		}
		DataWindow dw = DWCache.getInstance().getAwsdwView(getContext(), this.appId, this.processGroupId, dwViewId);
		DataView view = dw.getViewById(dwViewId);
		DWModel dwModel = DWCache.getInstance().getModel(this.processGroupId);
		if (view == null) {
			throw new AWSObjectNotFindException("找不到viewModel，processGroupId：" + this.processGroupId);
		}
		AbstractDataGrid grid = view.getDatagrid();
		if (grid == null) {
			throw new AWSObjectNotFindException("找不到gridModel，processGroupId：" + this.processGroupId);
		}
		try {
			String maxNum = "0";
			// The row limit comes from pageSize when isCp is set, otherwise from maxNum. An empty
			// value later becomes 0.
			if (DataWindowUtil.jsonNullDef(configJson, "isCp", false)) {
				maxNum = DataWindowUtil.jsonNullDef(configJson, "pageSize");
			} else {
				maxNum = DataWindowUtil.jsonNullDef(configJson, "maxNum");
			}
			JSONObject cond = new JSONObject();
			if (!"".equals(condition)) {
				cond = JSONObject.parseObject(condition);
			}
			// Exporting selected rows replaces the request condition with a single "=" condition
			// on the grid identifier. For example, selected ids ["a","b"] give ConditionValue
			// "a,b".
			if ((configJson.containsKey("exportType")) && ("exportSelected".equals(configJson.getString("exportType")))) {
				JSONArray expDatas = configJson.getJSONArray("exportSelectDatas");
				String expDataStr = "";
				for (int i = 0; i < expDatas.size(); i++) {
					expDataStr = expDataStr + (i > 0 ? "," : "") + expDatas.getString(i);
				}
				JSONObject expDatasCond = new JSONObject();
				expDatasCond.put("UT", "ck");
				expDatasCond.put("url", true);
				expDatasCond.put("ConditionValue", expDataStr);
				expDatasCond.put("Compare", "=");
				expDatasCond.put("Field", grid.getIdentifier());
				cond = new JSONObject();
				JSONObject c = cond.getJSONObject("cond");
				if (c == null) {
					c = new JSONObject();
					cond.put("cond", c);
				}
				if (c.containsKey("likeC")) {
					c.getJSONArray("likeC").add(expDatasCond);
				} else {
					JSONArray likeC = new JSONArray();
					likeC.add(expDatasCond);
					c.put("likeC", likeC);
				}
			}
			IAEModel iaeModel = new IAEModel(getContext());
			iaeModel.setAction("export");
			iaeModel.setState("loading");
			iaeModel.setObjectId(dwViewId + "~" + getContext().getUID());
			String fileTitle = I18nRes.findValue(getContext().getLanguage(),
					dwModel.getTitle().getLabel() + "（" + dwModel.getViewById(dwViewId).getLabel() + "）");
			iaeModel.setTitle(fileTitle);
			AbstractDWExport aegd = null;
			configJson.put("condition", cond);
			configJson.put("view", view);
			// Data window type 2 with report types 1, 2 or 3 is exported as a report or chart, and
			// type 3 selects the chart exporters.
			if ((dw.getDwType() == 2)
					&& ((view.getDwReportType() == 2) || (view.getDwReportType() == 1) || (view.getDwReportType() == 3))) {
				// cond is the same object already stored in configJson, so the exporter sees the
				// export flag.
				cond.put("export", Boolean.valueOf(true));
				switch (type) {
				case "excel":
					iaeModel.setFileName(fileTitle + ".xls");
					if (view.getDwReportType() == 3) {
						aegd = new ExportChartDataExcel(getContext(), dwModel, dwViewId, iaeModel.getId(), configJson);
					} else {
						aegd = new ExportReportDataExcel(getContext(), dwModel, dwViewId, iaeModel.getId(), configJson);
					}
					break;
				case "excel2007":
					iaeModel.setFileName(fileTitle + ".xlsx");
					if (view.getDwReportType() == 3) {
						aegd = new ExportChartDataExcel2007(getContext(), dwModel, dwViewId, iaeModel.getId(),
								configJson);
					} else {
						aegd = new ExportReportDataExcel2007(getContext(), dwModel, dwViewId, iaeModel.getId(),
								configJson);
					}

					break;
				case "pdf":
					iaeModel.setFileName(fileTitle + ".pdf");
					if (view.getDwReportType() == 3) {
						aegd = new ExportChartDataPDF(getContext(), dwModel, dwViewId, iaeModel.getId(), configJson);
					} else {
						aegd = new ExportReportDataPDF(getContext(), dwModel, dwViewId, iaeModel.getId(), configJson);
					}
					break;
				case "csv":
					iaeModel.setFileName(fileTitle + ".csv");
					if (view.getDwReportType() == 3) {
						aegd = new ExportChartDataCSV(getContext(), dwModel, dwViewId, iaeModel.getId(), configJson);
					} else {
						aegd = new ExportReportDataCSV(getContext(), dwModel, dwViewId, iaeModel.getId(), configJson);
					}

					break;
				default:
					throw new AWSIllegalArgumentException("type", "FORMAT",
							"格式错误（仅支持：excel/excel2007/pdf/csv）");
				}
			} else {
				DataSourceEngine dse = new DataSourceEngine();
				String implClassName = view.getImplClassName();
				IDataViewCategory vc = DataWindowUtil.getViewCategoryInstance(implClassName);
				if (vc == null) {
					throw new AWSEngineException(
							"系统在构造视图分类时出现问题，可能是未实现的视图分类，或者视图分类的实现类错误！错误视图分类路径：" + implClassName,
							AWSEngineException.ENGINE_DW);
				}
				String datasource = grid.getDataSource();
				Connection conn = null;
				// BO sources get their connection from the grid. Other sources strip their "type:"
				// prefix and use the rest as the connection source.
				if (datasource.indexOf("bo:") == 0) {
					conn = DataWindowUtil.getConnectionByDWDataSource(grid);
				} else {
					String dsType = DataWindowUtil.getDataSourceType(datasource);
					String assembledSQL = datasource.substring((dsType + ":").length());
					conn = DataWindowUtil.getConnection(assembledSQL);
				}
				String sql = DataSourceFactory.creator(this.appId, datasource).getExportDataSql(getContext(), view, cond,
						configJson, dse);
				// The data source returns both statements joined by "!sql_count!", so a result
				// without the marker fails on sqlAndCount[1].
				String[] sqlAndCount = sql.split("!sql_count!");
				sql = sqlAndCount[0];
				String countSQL = sqlAndCount[1];
				switch (type) {
				case "excel":
					iaeModel.setFileName(fileTitle + ".xls");
					aegd = new ExportDWDataExcel(getContext(), dwModel, dwViewId, conn, countSQL, sql, iaeModel.getId(),
							configJson);
					break;
				case "excel2007":
					iaeModel.setFileName(fileTitle + ".xlsx");
					aegd = new ExportDWDataExcel2007(getContext(), dwModel, dwViewId, conn, countSQL, sql,
							iaeModel.getId(), configJson);
					break;
				case "pdf":
					iaeModel.setFileName(fileTitle + ".pdf");
					aegd = new ExportDWDataPDF(getContext(), dwModel, dwViewId, conn, countSQL, sql, iaeModel.getId(),
							configJson);
					break;
				case "csv":
					iaeModel.setFileName(fileTitle + ".csv");
					aegd = new ExportDWDataCSV(getContext(), dwModel, dwViewId, conn, countSQL, sql, iaeModel.getId(),
							configJson);
					break;
				default:
					DBSql.close(conn);
					throw new AWSIllegalArgumentException("type", "FORMAT",
							"格式错误（仅支持：excel/excel2007/pdf/csv）");
				}

				// Named parameters collected by DataSourceEngine while the SQL was built are
				// handed to the exporter.
				aegd.setSqlParams(dse.getSqlParams());
			}
			IAECache.putValue(iaeModel.getId(), iaeModel);
			json.put("cacheId", iaeModel.getId());
			maxNum = "".equals(maxNum) ? "0" : maxNum;
			aegd.setMaxNum(Integer.parseInt(maxNum));
			Thread exp = new Thread(aegd);
			exp.setName("AWS-DW-IAE-export-" + getContext().getUID() + "-DWViewId:" + dwViewId);
			exp.start();
		} catch (Exception e) {
			e.printStackTrace();
			throw new AWSException("内部错误：" + e.getMessage());
		}
		// The cache is read again so the response carries the id of the oldest unfinished export
		// for this view and user.
		unFList = IAECache.getUnFinishedModelsByObjId(dwViewId + "~" + getContext().getUID());
		if (unFList.size() > 0) {
			IAEModel tempiae = unFList.get(0);
			json.put("cacheId", tempiae.getId());
		}
		json.put("html", getExportDataDialog(dwViewId));
		return json.toString();
	}

	public String exportDWGridDataCheck(String cacheId, String order, String type) {
		// Status polling is delegated to the shared import/export helper.
		return ImpExpHelper.getInstance().checkIAECacheState(cacheId, order, type);
	}

	public String exportDWGridDataHistory(String dwViewId) {
		ResponseObject json = ResponseObject.newOkResponse();
		// Looks for unfinished exports of this user across all views, and reports the first one's
		// id and total.
		List l = IAECache.getUnFinishedModelsByUser(getContext().getUID());
		json.put("html", getExportDataDialog(dwViewId));
		if (l.size() > 0) {
			IAEModel tempiae = (IAEModel) l.get(0);
			json.put("cacheId", tempiae.getId());
			json.put("total", tempiae.getTotal());
		}
		return json.toString();
	}

	/**
	 * Renders a hidden table of this user's running and completed exports for the view. It scrolls
	 * above five entries and is empty when there are none.
	 */
	public String getExportDataDialog(String dwViewId) {
		List<IAEModel> unFinishedList = IAECache
				.getUnFinishedModelsByObjId(dwViewId + "~" + super.getContext().getUID());
		List<IAEModel> unDownLoadList = IAECache
				.getCompletedModelsByObjId(dwViewId + "~" + super.getContext().getUID());
		StringBuilder v = new StringBuilder();
		int size = unFinishedList.size() + unDownLoadList.size();
		if (size > 0) {
			String maxHeight = "";
			if (size > 5) {
				maxHeight = "max-height: 300px;overflow: auto;";
			}
			v.append("<div id='fileExportInfos' style='display:none;'>");
			v.append("<div style=\"" + maxHeight + "\">");
			v.append("<table class='awsui-ux'>");
			v.append("<tbody><tr>");

			v.append("<td>");
			v.append("<table class='table table-thin table-hover' id='fileAllInfos'>");
			v.append("<thead>");
			v.append("<tr>");
			v.append("<th width='243px'>").append(I18nRes.findValue("_bpm.portal", "文件名")).append("</th>");
			v.append("<th width='180px'>").append(I18nRes.findValue("_bpm.portal", "执行时间")).append("</th>");
			v.append("<th width='170px'>").append(I18nRes.findValue("_bpm.portal", "状态")).append("</th>");
			v.append("<th width='78px'>").append(I18nRes.findValue("_bpm.portal", "操作")).append("</th>");
			v.append("</tr>");
			v.append("</thead>");
			v.append("<tbody>");
			v.append(ImpExpHelper.getInstance().getIAECacheHtml(unFinishedList, unDownLoadList));
			v.append("</tbody>");
			v.append("</table>");
			v.append("</td>");
			v.append("</tr>");
			v.append("</tbody></table>");
			v.append("</div>");
			v.append("</div>");
		}
		return v.toString();
	}

	/**
	 * 级联下拉框加载下一级选项
	 * 
	 * @param dwViewId
	 * @param searcherId
	 * @param level
	 * @param value
	 * @return
	 */
	public String getSelectCascade(String dwViewId, String searcherId, String level, String value) {
		// Loads the options for the next level of a cascading select. The condition's uiref is
		// expanded and parsed; its "datas" array holds one entry per level. level+1 selects the
		// entry, the response is flagged isLast when that entry is the final one, and a warning is
		// returned when there is no such entry.
		Map<String, DWModel> msd = DWCache.getInstance().getListByApp(this.appId);
		DWModel dw = msd.get(this.processGroupId);
		List<DataViewModel> views = dw.getDataView();
		DataViewModel dvm = null;
		for (DataViewModel dvmt : views) {
			if (dvmt.getId().equals(dwViewId)) {
				dvm = dvmt;
				break;
			}
		}
		if (dvm == null)
			return ResponseObject.newErrResponse().toString();

		LikeconditionModel ldm = null;
		for (LikeconditionModel ldmt : dvm.getSearcher().getLikecondition()) {
			if (ldmt.getId().equals(searcherId)) {
				ldm = ldmt;
				break;
			}
		}
		if (ldm == null)
			return ResponseObject.newErrResponse().toString();

		ResponseObject ro = ResponseObject.newOkResponse();
		String uiref = SDK.getRuleAPI().executeAtScript(ldm.getUiref(), getContext());
		JSONObject jo = JSONObject.parseObject(uiref);
		JSONArray ja = jo.getJSONArray("datas");
		int nowLevel = Integer.parseInt(level) + 1;
		if (ja.size() - 1 == nowLevel) {
			ro.put("isLast", true);
		}
		if (ja.size() <= nowLevel) {
			return ro.warn("没有下一级节点").toString();
		}
		JSONObject datajson = ja.getJSONObject(nowLevel);

		Connection conn = DBSql.open();
		PreparedStatement st = null;
		ResultSet rs = null;
		ro.put("defalut", DataWindowUtil.jsonNullDef(datajson, "UIDEFAULT", ""));
		List<Map> lm = new ArrayList<>();
		try {
			String sql = DataWindowUtil.jsonNullDef(datajson, "sql");
			StringBuilder newSql = new StringBuilder();
			Map<String, Object> sqlParams = new HashMap<String, Object>();
			int i = 0;
			int start = 0;

			String REGEX = "'.*?'";
			// Quoted literals containing "$" become named parameters, with "$" replaced by the
			// chosen value. For example, "where P='$'" with value 5 becomes "where P=:cascadeKey0
			// " with cascadeKey0 = "5". Literals without "$" are kept as written.
			Matcher matcher = Pattern.compile(REGEX).matcher(sql);
			while (matcher.find()) {
				String condvalue = matcher.group();
				newSql.append(sql.substring(start, matcher.start()));
				if (condvalue.indexOf("$") == -1) {
					// Setting start to the literal's own start makes the next append copy the
					// unchanged literal along with the text after it.
					start = matcher.end() - matcher.group().length();
				} else {
					newSql.append(":cascadeKey" + i + " ");
					sqlParams.put("cascadeKey" + i,
							condvalue.replaceAll("^'", "").replaceAll("'$", "").replace("$", value));
					start = matcher.end();
				}
				i++;
			}
			// When the SQL has no quoted literal at all, it is used as given.
			if (newSql.length() > 0) {
				newSql.append(sql.substring(start, sql.length()));
				sql = newSql.toString();
			}
			JQueryParser jp = new JQueryParser(sql);

			st = jp.buildStatement(conn, sqlParams);
			rs = st.executeQuery();
			String getField = DataWindowUtil.jsonNullDef(datajson, "getField", "");
			// The value column defaults to the display column when getField is empty.
			getField = "".equals(getField) ? DataWindowUtil.jsonNullDef(datajson, "showField", "") : getField;
			String showField = DataWindowUtil.jsonNullDef(datajson, "showField", "");
			while (rs.next()) {
				Map<String, String> mp = new HashMap<>();
				String getFieldValue = rs.getString(getField);
				String showFieldName = rs.getString(showField);
				mp.put("name", showFieldName);
				mp.put("value", getFieldValue);
				lm.add(mp);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBSql.close(conn, st, rs);
		}
		ro.put("options", lm);
		return ro.toString();
	}

	public String getQueryBtnJson(String dwViewId, String condition) {
		// Returns only the button counts for the view, with the data window attached to the view
		// first.
		DataWindow dw = DWCache.getInstance().getAwsDwView(getContext(), this.appId, this.processGroupId);
		DataView view = dw.getViewById(dwViewId);
		view.setDw(dw);
		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.put("ls", getBtnTotals(view, condition)).toString();
	}

	/**
	 * Counts rows per button condition, reading conditions by keys 0 to size-1. The customize
	 * event runs before the visibility checks, so it can change them. Only fixed: and scope:
	 * buttons add a count, so list positions follow those buttons and not the condition keys.
	 */
	public List<Integer> getBtnTotals(DataView view, String condition) {
		JSONObject jo = null;
		if (!"".equals(condition))
			jo = JSONObject.parseObject(condition);
		HashMap hm = view.getSearcher().getConditions();
		int hsize = hm.size();
		List<Integer> li = new ArrayList();
		for (int i = 0; i < hsize; i++) {
			Condition c = (Condition) hm.get(Integer.valueOf(i));
			if (c.getPositionType().equals("button")) {
				DataWindowEvent.executeCustomizeComponentEvent(getContext(), c);
				if (c.getIsShow())
					if (SecurityAcUtil.checkAC(getContext(), c))
						if (!c.isDisable()) {
							String scope = c.getScope();
							String conditionValue = "";
							String field = "";
							if (scope.indexOf("fixed:") > -1) {
								// For fixed: buttons, only the first array entry is used, with its
								// Field stripped of a leading underscore and its ConditionValue
								// expanded, both written back before counting.
								String list = scope.substring("fixed:".length());
								JSONArray jsonarray = JSONArray.parseArray(list);
								if ((null != jsonarray) && (jsonarray.size() > 0)) {
									JSONObject jsonitem = jsonarray.getJSONObject(0);
									conditionValue = jsonitem.getString("ConditionValue");
									conditionValue = SDK.getRuleAPI().executeAtScript(conditionValue, getContext());
									field = jsonitem.getString("Field");
									if (field.startsWith("_")) {
										field = field.substring(1);
									}
									DataWindowUtil.jsonElement(jsonitem, "Field", field);
									DataWindowUtil.jsonElement(jsonitem, "ConditionValue", conditionValue);
									int total = c.getSearcherTotal(getContext(), view, jsonarray, jo);
									li.add(Integer.valueOf(total));
								}
							} else if (scope.indexOf("scope:") > -1) {
								String sc = scope.substring(scope.indexOf(":") + 1, scope.length());
								sc = SDK.getRuleAPI().executeAtScript(sc, getContext());
								int total = c.getSearcherTotal(getContext(), view, JSONArray.parseArray(sc), jo);
								li.add(Integer.valueOf(total));
							}
						}
			}
		}
		return li;
	}

	/**
	 * Renders one HTML page of the view's common grid, together with report data, total and
	 * toolbar, and logs the search as type 2. The condition is parsed twice: once into the grid's
	 * extend params and once for the page call.
	 */
	public String getTablePage(String dwViewId, int pageNow, String condition) {
		DataWindow dw = DWCache.getInstance().getAwsdwView(super.getContext(), this.appId, this.processGroupId,
				dwViewId);
		CommonGrid cg = (CommonGrid) dw.getDefaultView().getDatagrid();
		// 动态过滤值
		JSONObject json = UtilString.isEmpty(condition) ? null : JSONObject.parseObject(condition);
		cg.getExtendParams().put("condition", json);
		cg.setDw(dw);
		ResponseObject ok = ResponseObject.newOkResponse();

		JSONObject condJson = UtilString.isEmpty(condition) ? null : JSONObject.parseObject(condition);

		ok.put("html", cg.getTablePage(pageNow, condJson));
		ok.put("reportData", cg.getReportData());
		ok.put("total", cg.getTotal());
		DataView view = dw.getDefaultView();
		Toolbar toolbar = view.getToolbar();
		toolbar.setDw(dw);
		ok.put("toolBar", toolbar.getReportToolBar());

		DataWindowUtil.setSearchDataLog(getContext(), 2, dwViewId, condition, dw.getTitle().getLabel());
		return ok.toString();
	}

	/**
	 * Renders the cross-table HTML and toolbar. Any exception is swallowed, so the response is
	 * still "ok" but without the keys that were not reached.
	 */
	public String getCrossPage(String dwViewId, String condition) {
		DataWindow dw = DWCache.getInstance().getAwsdwView(super.getContext(), this.appId, this.processGroupId,
				dwViewId);
		CrossGrid cg = (CrossGrid) dw.getDefaultView().getDatagrid();
		// 动态过滤值
		JSONObject json = UtilString.isEmpty(condition) ? null : JSONObject.parseObject(condition);
		cg.getExtendParams().put("condition", json);
		cg.setDw(dw);
		ResponseObject ok = ResponseObject.newOkResponse();

		try {
			ok.put("html", cg.getTableHtml());
			ok.put("reportData", cg.getReportData());
			DataView view = dw.getDefaultView();
			Toolbar toolbar = view.getToolbar();
			toolbar.setDw(dw);
			ok.put("toolBar", toolbar.getReportToolBar());
		} catch (Exception e) {
		}
		return ok.toString();
	}

	/**
	 * 通过boid获取bindid数据
	 */
	public String getBindIdByBoId(String boName, String boId) {
		// The BO record is looked up by id; a missing record gives an error response instead of a
		// bindId.
		BO bo = SDK.getBOAPI().query(boName, true).detailById(boId);
		ResponseObject ok = ResponseObject.newOkResponse();
		if (bo != null) {
			ok.put("bindId", bo.getBindId());
		} else {
			ok = ResponseObject.newErrResponse("未找到相关bo记录");
		}
		return ok.toString();
	}

}
