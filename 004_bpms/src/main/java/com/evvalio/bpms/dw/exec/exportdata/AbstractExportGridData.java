/*
 * Exports a data-window grid view. The constructor turns the view's grid column models into
 * runtime Column objects, keeping only the requested, back-end visible and access-checked ones,
 * and stores each kept column's show-rule JSON by field. It also builds the multi-header layout
 * when the grid has one, and looks up an optional formatGridExport hook on the grid's format event
 * class. run() gets rows either from a custom grid-data event or by executing the SQL, with the
 * row total capped at getMaxNum(). It records progress on the IAE cache entry and passes the
 * ResultSet to the subclass's exportData, which calls the value helpers below per cell.
 */
package com.evvalio.bpms.dw.exec.exportdata;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.ShowRule;
import com.evvalio.bpms.dw.exec.exportdata.datas.ResultSetDatas;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.common.number.FormUIComponentNumberImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;

/**
 * Subclasses implement exportData only; the column list, show rules, message head and format hook
 * they rely on are all fixed by the constructor.
 */
public abstract class AbstractExportGridData extends AbstractDWExport {

	private UserContext me;
	private DWModel dw;
	private String viewId;
	private String cacheId;
	private JSONObject configJson;
	private Connection conn;
	private String countSQL;
	private String sql;
	private ShowRule showRuleModel;
	/**
	 * Show-rule JSON parsed from each kept column's showrule, keyed by field; columns with an
	 * empty showrule have no entry, so lookups return null for them.
	 */
	private Map<String, JSONObject> msjrule = new HashMap<String, JSONObject>();
	/**
	 * Columns that passed the field-list, back-hide and access checks, in export order.
	 */
	private List<Column> showColumnList = new ArrayList<Column>();
	/**
	 * Filled by parserMultiHeader only when the grid has a multi-header; getShowColumnList returns
	 * this list instead of showColumnList then.
	 */
	private List<Column> headerShowColumnList = new ArrayList<Column>();
	private JSONObject multiHeaderJson;
	/**
	 * Built in the constructor from the category, view title and view label, and passed to the
	 * show-rule value formatter.
	 */
	private String msgTitle = "";

	public AbstractExportGridData(UserContext me, DWModel dw, String viewId, Connection conn, String countSQL,
			String sql, String cacheId, JSONObject configJson) {
		this.me = me;
		this.showRuleModel = new ShowRule(me, dw.getAppId());
		this.showRuleModel.setExpData(true);
		this.dw = dw;
		this.viewId = viewId;
		this.conn = conn;
		this.sql = sql;
		this.countSQL = countSQL;
		this.cacheId = cacheId;
		this.configJson = configJson;
		// hideName is a comma-separated list of field names; the loops below export only the
		// columns whose field appears in it.
		String hideF = DataWindowUtil.jsonNullDef(configJson, "hideName");
		boolean isUserOrder = DataWindowUtil.jsonNullDef(configJson, "isUserOrder", true);
		String[] hideFields = null;
		// An empty hideName leaves hideFields null, and then every column of the grid is
		// considered.
		if (!"".equals(hideF)) {
			hideFields = hideF.split(",");
		}
		// 获取所有的column
		DataGridModel dgm = dw.getViewById(viewId).getDatagrid();
		DataGrid dg = new DataGrid(me);
		dg.setAppId(this.getDw().getAppId());
		dg.setDwViewId(viewId);
		dg.setMultiHeader(dgm.getMultiHeader());
		dg.setDynamicRule(dgm.getDynamicRule());
		List<ColumnModel> columnList = dgm.getColumn();
		String djHeader = dg.getMultiHeaderBase();
		// Strips one leading '[' and one trailing ']' so that fields can be appended below with a
		// leading comma; e.g. '[{a},{b}]' becomes '{a},{b}'.
		djHeader = djHeader.replaceAll("(^\\[)|(\\]$)", "");

		String dataSource = dgm.getDatasource();
		boolean isBo = DataWindowUtil.getDataSourceType(dataSource).equals("bo");
		BOModel boModel = null;
		if (isBo) {
			// The entity name is the text after the first ':' of the data source, e.g. 'bo:ORDERS'
			// gives 'ORDERS'.
			boModel = BOCache.getInstance().getModelByEntityName(dataSource.substring(dataSource.indexOf(":") + 1));
		}
		// Without a list of fields there is no user order: every column is exported in the
		// grid's order.
		if (isUserOrder && hideFields != null) {
			// The outer loop walks the listed fields, so the export follows the order of hideName
			// and not the grid; a listed field that matches no column adds nothing.
			for (String hiddenField : hideFields) {
				ColumnModel cm = null;
				for (int i = 0; i < columnList.size(); i++) {
					cm = columnList.get(i);
					if (cm.getField().equals(hiddenField)) {
						// 初始化查询列
						Column c = new Column(this.getMe());
						c.setId(cm.getId());
						c.setSort(cm.getSort());
						c.setIsFilter(cm.isIsfilter());
						c.setBgColor(cm.getBgcolor());
						c.setFontColor(cm.getFontcolor());
						c.setFontSize(cm.getFontsize());
						c.setWidth(cm.getWidth());
						c.setAlign(cm.getAlign());
						// Each column's showrule is parsed once here; getShowRuleByField and the
						// value helpers read it later.
						if (cm.getShowrule().length() > 0) {
							msjrule.put(cm.getField(), JSONObject.parseObject(cm.getShowrule()));
						}
						// extend2 carries the count flag as text; any value other than 'true'
						// (case-insensitive) gives false.
						c.setCount(Boolean.parseBoolean(cm.getExtend2()));
						c.setHandleType(cm.getHandleType());
						c.setField(cm.getField());
						c.setLabel(cm.getLabel());
						c.setOrderIndex(cm.getOrderindex());
						c.setDataType(cm.getDatatype());
						c.setIshidden(cm.isIshidden());
						c.setColTable(cm.getColTable());
						c.setColTableAlias(cm.getColTableAlias());
						if (isBo) {
							c.getExtendParams().put("boItemModel", BOCache.getInstance()
									.getBOItemModelByItemName(boModel, cm.getField()));
						}
						// The custom component event runs before filterChangeColumn, so the
						// built-in label and hidden settings override it for the fields that
						// method handles.
						DataWindowEvent.executeCustomizeComponentEvent(me, c);

						filterChangeColumn(c);

						if (!cm.isBackHide()) {
							// 后台水平权限
							if (SecurityAcUtil.checkAC(this.getMe(), c)) {
								if (djHeader.length() > 0) {
									// A placeholder "<#FIELD>" in the header template is replaced
									// by a field object; a field without a placeholder is appended
									// at the end, so every kept column appears in the header.
									if (djHeader.indexOf("\"<#" + c.getField() + ">\"") > -1) {
										djHeader = djHeader.replaceAll("\"<#" + c.getField() + ">\"",
												"{field:\"" + c.getField() + "\"}");
									} else {
										djHeader += ",{field:\"" + c.getField() + "\"}";
									}
								}
								this.showColumnList.add(c);
								// The scan stops at the first column that is kept; a listed field
								// rejected by back-hide or the access check lets the scan go on to
								// later columns with the same field.
								break;
							}
						}
					}
				}
			}
		} else {
			// Grid order: with hideFields present, columns not in it are skipped; with none, all
			// columns are taken.
			for (int i = 0; i < columnList.size(); i++) {
				ColumnModel cm = columnList.get(i);
				Column c = new Column(this.getMe());
				if (null != hideFields) {
					boolean isContinue = true;
					for (String hiddenField : hideFields) {
						if (cm.getField().equals(hiddenField)) {
							isContinue = false;
							break;
						}
					}
					if (isContinue) {
						continue;
					}
				}
				c.setId(cm.getId());
				c.setSort(cm.getSort());
				c.setIsFilter(cm.isIsfilter());
				c.setBgColor(cm.getBgcolor());
				c.setFontColor(cm.getFontcolor());
				c.setFontSize(cm.getFontsize());
				c.setWidth(cm.getWidth());
				c.setAlign(cm.getAlign());
				if (cm.getShowrule().length() > 0) {
					msjrule.put(cm.getField(), JSONObject.parseObject(cm.getShowrule()));
				}
				c.setCount(Boolean.parseBoolean(cm.getExtend2()));
				c.setHandleType(cm.getHandleType());
				c.setField(cm.getField());
				c.setLabel(cm.getLabel());
				c.setOrderIndex(cm.getOrderindex());
				c.setDataType(cm.getDatatype());
				c.setIshidden(cm.isIshidden());
				c.setColTable(cm.getColTable());
				c.setColTableAlias(cm.getColTableAlias());
				if (isBo) {
					c.getExtendParams().put("boItemModel",
							BOCache.getInstance().getBOItemModelByItemName(boModel, cm.getField()));
				}
				DataWindowEvent.executeCustomizeComponentEvent(me, c);

				filterChangeColumn(c);

				// 后台水平权限
				if (!cm.isBackHide()) {
					if (SecurityAcUtil.checkAC(this.getMe(), c)) {
						if (djHeader.length() > 0) {
							if (djHeader.indexOf("\"<#" + c.getField() + ">\"") > -1) {
								djHeader = djHeader.replaceAll("\"<#" + c.getField() + ">\"",
										"{field:\"" + c.getField() + "\"}");
							} else {
								djHeader += ",{field:\"" + c.getField() + "\"}";
							}
						}
						this.showColumnList.add(c);
					}
				}
			}
		}

		ProcessDefinition pdf = ProcessDefCache.getInstance().getFirstProcessByGroupId(this.getDw().getProcessGroupId());

		// A data window of a BO table may stand in a group without a process: its own category
		// heads the messages then.
		msgTitle = ShowRule.makeMsgHead(pdf == null ? this.getDw().getCategoryName() : pdf.getCategoryName(), "数据窗口", this.getDw().getTitle().getLabel(),
				this.getDw().getViewById(this.getViewId()).getLabel());

		// Resolved once here so execInterfaceMethod needs no reflection lookup per cell.
		setMethod();

		// Parsed after all columns are collected, because parserMultiHeader needs the final
		// showColumnList and the completed header string.
		if (dg.isMultiHeader()) {
			this.multiHeaderJson = dg.parserMultiHeader(djHeader, this.showColumnList, headerShowColumnList);
		}

	}

	/**
	 * Linear search of the plain export list; returns the first column with that field or null,
	 * and ignores the multi-header list.
	 */
	public Column findColumnByList(String field) {
		for (Column c : this.showColumnList) {
			if (c.getField().equals(field)) {
				return c;
			}
		}
		return null;
	}

	public UserContext getMe() {
		return me;
	}

	public void setMe(UserContext me) {
		this.me = me;
	}

	public DWModel getDw() {
		return dw;
	}

	public void setDw(DWModel dw) {
		this.dw = dw;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public JSONObject getConfigJson() {
		return configJson;
	}

	public void setConfigJson(JSONObject configJson) {
		this.configJson = configJson;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	/**
	 * With a multi-header, the header-ordered list filled by parserMultiHeader is returned instead
	 * of the plain export list.
	 */
	public List<Column> getShowColumnList() {
		if (this.multiHeaderJson != null) {
			return headerShowColumnList;
		}
		return showColumnList;
	}

	/**
	 * Replaces only the plain list; while multiHeaderJson is set, getShowColumnList keeps
	 * returning the header list.
	 */
	public void setShowColumnList(List<Column> showColumnList) {
		this.showColumnList = showColumnList;
	}

	public JSONObject getMultiHeaderJson() {
		return multiHeaderJson;
	}

	public void setMultiHeaderJson(JSONObject multiHeaderJson) {
		this.multiHeaderJson = multiHeaderJson;
	}

	/**
	 * Null when the column had no show rule or was not kept.
	 */
	protected JSONObject getShowRuleByField(String field) {
		return msjrule.get(field);
	}

	/**
	 * Called by run with an open ResultSet; run closes it, the statement and the connection right
	 * after this returns, so rows must be consumed inside this call.
	 */
	public abstract void exportData(ResultSet rs);

	@Override
	public void run() {
		PreparedStatement st = null;
		ResultSet rs = null;
		// Progress entry for this export; run sets its total and state, and records any error on
		// it.
		IAEModel iaeModel = IAECache.getValue(this.getCacheId());
		try {
			Map<String, Object> eventParams = new HashMap<String, Object>();
			eventParams.put("isExport", true);
			eventParams.put("config", configJson);

			// The DataView travels in configJson under 'view' and is removed before the event, so
			// the config handed to the event in eventParams no longer carries it.
			DataView view = (DataView) configJson.get("view");
			configJson.remove("view");
			JSONObject customData = DataWindowEvent.executeCustomGridDataEvent(this.getMe(), view,
					configJson.getIntValue("pageNow"), (JSONObject) configJson.get("condition"), eventParams);
			Integer total;
			// A non-empty msg from the event aborts the export through the catch below, which
			// records a generic error on the progress entry.
			if (UtilString.isNotEmpty(customData.getString("msg"))) {
				throw new AWSException(customData.getString("msg"));
			}
			// Custom data replaces the SQL: the event's items are wrapped as a ResultSet, and no
			// total is set on the progress entry in this branch.
			if (customData.containsKey("dataInfo")) {
				JSONObject allData = (JSONObject) ((HashMap) customData.getJSONObject("dataInfo").get("data"))
						.get("maindata");
				rs = new ResultSetDatas(allData.getJSONArray("items"));
			} else {
				// A supplied currentTotal skips the count query; -1 marks it as missing.
				total = configJson.containsKey("currentTotal") ? configJson.getIntValue("currentTotal") : -1;
				// Exporting selected rows takes the total from the selected data and never runs
				// the count query or the max check.
				if (configJson.containsKey("exportType") && "exportSelected".equals(configJson.getString("exportType"))) {
					total = configJson.getJSONArray("exportSelectDatas").size();
				} else {
					// E.g. a count of 80000 with getMaxNum() of 50000 becomes 50000 before
					// checkMax; when checkMax returns false, run returns without reading, and the
					// finally block still closes the resources.
					if (total == -1) {
						total = DBSql.getInt(this.conn, this.countSQL, this.getSqlParams());
						if (total > this.getMaxNum()) {
							total = this.getMaxNum();
						}
						if (!(this.checkMax(iaeModel, total))) {
							return;
						}
					}
				}

				iaeModel.setTotal(new Long(total));
				// The main SQL runs unchanged with getSqlParams(); within run, total only feeds
				// the progress entry and does not limit the rows read.
				JQueryParser jp = new JQueryParser(this.sql);
				st = jp.buildStatement(this.conn, this.getSqlParams());
				rs = st.executeQuery();
			}
			iaeModel.setState("reading");
			exportData(rs);
		} catch (Exception e) {
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
			e.printStackTrace();
			return;
		} finally {
			// Runs on every path, including the early return after checkMax and the error return.
			DBSql.close(conn, st, rs);
		}
	}

	/**
	 * Applies only when the view's implementation class name lacks 'CommonDataView': _PRIORITY
	 * gets a fixed label and width 60, and _ISUNDO, _TRACK, _REVOKE and _PRESS are hidden. Other
	 * fields and common views are left as they are.
	 */
	public void filterChangeColumn(Column colModel) {
		if (this.getDw().getViewById(viewId).getImplClassName().indexOf("CommonDataView") == -1) {
			switch (colModel.getField()) {
			case "_PRIORITY":// 优先级
				colModel.setLabel("优先级");
				colModel.setWidth("60");
				break;
			case "_ISUNDO":// 是否撤回
				colModel.setIshidden(true);
				break;
			case "_TRACK":// 跟踪
				colModel.setIshidden(true);
				break;
			case "_REVOKE":// 撤回
				colModel.setIshidden(true);
				break;
			case "_PRESS":// 催办
				colModel.setIshidden(true);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the column's numeric value and, as a side effect, sets a number format on the given
	 * cellStyle, so the caller must pass a style it may change for this cell.
	 */
	public double getNumValueInResultByField(ResultSet rs, Column colModel, String fieldId, DataFormat format,
			CellStyle cellStyle) {

		// The show rule is looked up with the field as given, before the leading underscore is
		// removed.
		JSONObject showruleobj = msjrule.get(fieldId);

		// Result-set columns are read without one leading underscore, e.g. '_PRIORITY' is read as
		// 'PRIORITY'.
		if (fieldId.indexOf("_") == 0) {
			fieldId = fieldId.replaceFirst("_", "");
		}
		double value = 0.0;
		// A missing or unreadable column leaves the value at 0.0.
		try {
			value = rs.getDouble(fieldId);
		} catch (Exception e) {

		}
		// 如果有自定义格式，以自定义格式化为准
		boolean isFormated = false;
		// A dfconfig in the show rule takes priority; isFormated then stops the BO component
		// defaults below from overwriting the format.
		if (null != showruleobj && showruleobj.getJSONObject("dfconfig") != null) {
			JSONObject dfconfig = showruleobj.getJSONObject("dfconfig");
			switch (DataWindowUtil.jsonNullDef(dfconfig, "dftype")) {
			// An empty fmtnum falls back to '#', a whole number.
			case "num":
				isFormated = true;
				String fmt = DataWindowUtil.jsonNullDef(dfconfig, "fmtnum");
				if (!"".equals(fmt)) {
					cellStyle.setDataFormat(format.getFormat(fmt));
				} else {
					cellStyle.setDataFormat(format.getFormat("#"));
				}
				break;
			// fmtnum is the number of decimals, e.g. 2 builds '#0.00' and the cell shows '#0.00%';
			// a null fmtnum gives '#0%'.
			case "percent":
				isFormated = true;
				int digit = dfconfig.getInteger("fmtnum") != null ? dfconfig.getInteger("fmtnum") : 0;
				String fmstr = "#0";
				for (int i = 0; i < digit; i++) {
					if (i == 0) {
						fmstr += ".0";
					} else {
						fmstr += "0";
					}
				}
				cellStyle.setDataFormat(format.getFormat(fmstr + "%"));
				break;
			// Same decimal rule with a grouping pattern, e.g. 3 decimals give '###,##0.000'.
			case "currency":
				isFormated = true;
				digit = dfconfig.getInteger("fmtnum") != null ? dfconfig.getInteger("fmtnum") : 0;
				fmstr = "###,##0";
				for (int i = 0; i < digit; i++) {
					if (i == 0) {
						fmstr += ".0";
					} else {
						fmstr += "0";
					}
				}
				cellStyle.setDataFormat(format.getFormat(fmstr));
				break;
			default:
				break;
			}
		}
		// Only columns of a BO data source carry a boItemModel; other columns get no component
		// default format.
		BOItemModel bim = (BOItemModel) colModel.getExtendParams().get("boItemModel");
		if (bim != null) {
			String boId = null;
			try {
				boId = rs.getString("ID");
			} catch (Exception e) {

			}
			// The item model is looked up again by field name through getBOItemModel, replacing
			// the one stored on the column.
			bim = getBOItemModel(colModel.getField());
			showRuleModel.setBoItemModel(bim);
			showRuleModel.setBoId(boId);
			if (bim.getComponentId().equals("AWSUI.Number")) {
				if (!isFormated) {
					int point = 0;
					// Length has the form 'precision,scale', and the part after the comma gives
					// the decimals, e.g. '12,2' yields '#0.00'; without a comma the format is
					// '#0'.
					if (bim.getLength().indexOf(",") > -1) {
						point = Integer.parseInt(bim.getLength().substring(bim.getLength().indexOf(",") + 1,
								bim.getLength().length()));
					}
					String fmstr = "#0";
					for (int i = 0; i < point; i++) {
						if (i == 0) {
							fmstr += ".0";
						} else {
							fmstr += "0";
						}
					}
					cellStyle.setDataFormat(format.getFormat(fmstr));
				}
			} else if (bim.getComponentId().equals("AWSUI.Currency")) {
				if (!isFormated) {
					// Decimals are copied from the component's decimal pattern after its '.', and
					// appended to '#,###' behind a currency symbol.
					String numFormat = FormUIComponentNumberImpl.getDecimalFormatStr(bim.getLength());
					String[] doublef = numFormat.split("\\.");
					String currenyf = "#,###";
					if (doublef.length > 1) {
						currenyf += "." + doublef[1];
					}
					JSONObject config = JSONObject.parseObject(bim.getComponentSetting());
					// No currencySymbol in the component setting defaults to '￥'; 'EUR' and 'HK'
					// map to their signs, and other values are used as written.
					String symbol = config.get("currencySymbol") == null ? "￥"
							: config.getString("currencySymbol");
					switch(symbol){
					case "EUR":symbol="€";
						break;
					case "HK":symbol="HK$";
						break;
					default:
						break;
					}
					cellStyle.setDataFormat(format.getFormat(symbol + currenyf));
				}
			}
		}
		return value;
	}

	/**
	 * 获取当前列在结果集中的显示值
	 * 
	 * @param rs 结果集
	 * @param colModel 当前列
	 * @param fieldId 列id
	 * @return 显示值
	 */
	public String getStringValueInResultByField(ResultSet rs, Column colModel, String fieldId) {
		String fieldValue = null;
		JSONObject showruleobj = msjrule.get(fieldId);
		if (fieldId.indexOf("_") == 0) {
			fieldId = fieldId.replaceFirst("_", "");
		}
		BOItemModel bim = (BOItemModel) colModel.getExtendParams().get("boItemModel");
		String boId = null;
		// For BO columns, three component cases return early: file fields, virtual fields and
		// file-stored text.
		if (bim != null) {
			try {
				boId = rs.getString("ID");
			} catch (Exception e) {

			}
			if (bim != null) {
				BOModel boModel = BOCache.getInstance().getModel(bim.getBoModelId());
				// Stored file lists use '@@@@' as separator, e.g. 'a.pdf@@@@b.doc' becomes
				// 'a.pdf,b.doc'; a null value gives ''.
				if (bim.getComponentId().equals("AWSUI.File")) {
					try {
						fieldValue = rs.getString(fieldId);
					} catch (Exception e) {

					}
					fieldValue = fieldValue != null ? fieldValue.replaceAll("@@@@", ",") : "";
					return fieldValue;
				} else if ("VIRTUAL".equals(bim.getPersistenceType())) {
					// A virtual field's value comes from running the item's default value through
					// the rule API's @-script for this user, not from the row.
					return ShowRule.getColumnDfValue(this.getDw().getAppId(), msgTitle, me, showruleobj,
							SDK.getRuleAPI().executeAtScript(bim.getDefaultValue(), me), bim.getColumnType());
				} else if (bim.isFileStorage()) {
					// File-stored items are loaded through the BO API by the row's ID and stripped
					// of HTML; without an ID the cell is empty.
					if (boId != null) {
						BO bo = SDK.getBOAPI().query(boModel.getName(), true).detailById(boId);
						return fixedBigTextStr(bo.getString(bim.getName()));
					} else {
						return "";
					}
				}
			}
		}
		// showRuleModel is shared by all cells; its item and row ID are overwritten here on every
		// call before it is used.
		this.showRuleModel.setBoItemModel(bim);
		this.showRuleModel.setBoId(boId);
		// Handle type 3 columns take their value wholly from the show rule, with an empty raw
		// value.
		if (colModel.getHandleType() == 3) {
			return this.showRuleModel.getColumnShowRuleValue(this.getMe(), showruleobj, colModel.getField(), "", rs);
		}
		// An SQL error here records the export error on the progress entry, and this method then
		// continues.
		try {
			fieldValue = this.showRuleModel.getColumnDfValue(this.getDw().getAppId(), msgTitle, this.me, showruleobj,
					colModel.getDataType(), rs, fieldId);
		} catch (SQLException e) {
			IAEModel iaeModel = IAECache.getValue(this.getCacheId());
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
			e.printStackTrace();
		}
		// Number components get their decimals fixed here, unless a num, percent or currency
		// dfconfig applies.
		if (bim != null && bim.getComponentId().equals("AWSUI.Number")) {
			//如果有自定义格式，以自定义格式化为准
			boolean isFormated = false;
			if (showruleobj != null) {
				JSONObject jo = showruleobj.getJSONObject("dfconfig");
				if (jo != null && ("num".equals(DataWindowUtil.jsonNullDef(jo, "dftype"))
						|| "percent".equals(DataWindowUtil.jsonNullDef(jo, "dftype", ""))
						|| "currency".equals(DataWindowUtil.jsonNullDef(jo, "dftype", "")))) {
					isFormated=true;
				}
			}
			int point = 0;
			if (!isFormated) {
				if (bim.getLength().indexOf(",") > -1) {
					point = Integer.parseInt(
							bim.getLength().substring(bim.getLength().indexOf(",") + 1, bim.getLength().length()));
				}
				// If the formatted text is not numeric, the raw double is read again from the row
				// and fixed instead; when that read fails, the raw string is returned.
				try {
					Double.parseDouble(fieldValue);
					fieldValue = UtilNumber.fixPoint(fieldValue, point);
				} catch (Exception e) {
					double s = 0;
					try {
						s = rs.getDouble(fieldId);
					} catch (SQLException e1) {
						try {
							return rs.getString(fieldId);
						} catch (SQLException e2) {
							e1.printStackTrace();
							e1.printStackTrace();
						}
					}
					fieldValue = UtilNumber.fixPoint(s + "", point);

				}
			}
			// The pattern treats '', '0', '0.00' and '.' as zero; isShowZero '1' blanks them,
			// otherwise zero is written with the item's decimals.
			if ("".equals(fieldValue) || fieldValue.matches("^0*\\.*0*$")) {
				JSONObject configJson = JSONObject.parseObject(bim.getComponentSetting());
				String isShowZero = DataWindowUtil.jsonNullDef(configJson, "isShowZero");
				if ("1".equals(isShowZero)) {
					fieldValue = "";
				} else {
					if (!isFormated) {
						fieldValue = point > 0 ? UtilNumber.fixPoint("0.0", point) : "0";
					} else {
						// With a custom format, the zero is formatted from '0.0' by the static
						// show-rule formatter.
						fieldValue = ShowRule.getColumnDfValue(this.getDw().getAppId(), fieldId, me, showruleobj, "0.0",
								fieldId);
					}
				}
			}
		}
		String valuetemp = "";
		// 表单组件化显示值
		if (bim != null) {
			// When the form engine's display value is blank or equals the raw value, the column's
			// show rule is applied to the raw value instead.
			valuetemp = FormEngineHelper.getInstance().getBoItemDisplayValue(this.getMe(), colModel.getProcessGroupId(),
					bim, fieldValue);
			// 组件未转换出显示值时，按列的显示规则取值
			if (!UtilString.isEmpty(fieldValue) && (fieldValue.equals(valuetemp) || "".equals(valuetemp))) {
				valuetemp = this.showRuleModel.getColumnShowRuleValue(this.getMe(), showruleobj, colModel.getField(),
						fieldValue, rs);
			}
		} else {
			valuetemp = this.showRuleModel.getColumnShowRuleValue(this.getMe(), showruleobj, colModel.getField(), fieldValue,
					rs);
		}
		fieldValue = valuetemp;
		// Priority codes map 1 to 无, 2 to 中 and 3 to 高; any other code, including an empty one,
		// becomes 低.
		if ("_PRIORITY".equals(colModel.getField())) {
			switch (fieldValue) {
			case "1":
				fieldValue = "无";
				break;
			case "2":
				fieldValue = "中";
				break;
			case "3":
				fieldValue = "高";
				break;
			default:
				fieldValue = "低";
				break;
			}
		}
		fieldValue = replaceSpecialValue(fieldValue);
		return fieldValue;
	}

	/**
	 * Turns each LF into CRLF, so an existing CRLF becomes CR CR LF; value must not be null.
	 */
	public static String replaceSpecialValue(String value) {
		value = value.replaceAll("\n", "\r\n");
		return value;
	}

	/**
	 * Strips 'px' and parses the rest, e.g. '120px' gives 120; an empty width or a percentage such
	 * as '30%' gives 0.
	 */
	public int getColumnWidthNum(Column colModel) {
		int width = 0;
		String colwidth = colModel.getWidth().replaceAll("px", "");
		if (!"".equals(colwidth) && !(colwidth.indexOf("%") > -1)) {
			width = Integer.parseInt(colwidth);
		}
		return width;
	}

	/**
	 * Resolves the item by the data source's BO name on every call; returns null for non-BO
	 * sources.
	 */
	@Deprecated
	public BOItemModel getBOItemModel(String field) {
		DWModel dw = getDw();
		DataViewModel dvModel = dw.getViewById(viewId);
		String dataSource = dvModel.getDatagrid().getDatasource();
		String datasourceType = DataWindowUtil.getDataSourceType(dataSource);
		if (datasourceType.equals("bo")) {
			BOItemModel mdm = BOCache.getInstance().getBOItemModelByBOName(
					dataSource.substring(dataSource.indexOf(":") + 1, dataSource.length()), field);
			return mdm;
		} else {
			return null;
		}
	}

	/**
	 * Reflection target set once by setMethod; both stay null when the grid has no format event or
	 * the bean lacks formatGridExport.
	 */
	private Method method = null;
	private Object ro = null;

	/**
	 * Loads the grid's format_grid event bean from the app context and keeps its
	 * formatGridExport(UserContext, ResultSet, Column, String) method; lookup and class-loading
	 * failures leave the hook unset.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setMethod() {
		String eventClassName = DataWindowEvent.getEventClassName("format_grid",
				this.dw.getViewById(this.viewId).getDatagrid().getEvent());
		if (eventClassName.length() > 0) {
			try {
				AppContext appContext = SDK.getAppAPI().getAppContext(this.dw.getAppId());
				ro = DataWindowEvent.create(eventClassName).getBeans(eventClassName, appContext);
				if (ro != null) {
					try {
						method = ro.getClass().getMethod("formatGridExport",
								new Class[] { UserContext.class, ResultSet.class, Column.class, String.class });
					} catch (NoSuchMethodException e) {
					} catch (SecurityException e) {
					}
				}
			} catch (AWSClassLoaderException e) {

			} catch (ClassCastException e) {

			}
		}
	}

	/**
	 * Returns the hook's string for this cell, or null when no hook is set or the call throws.
	 */
	protected String execInterfaceMethod(ResultSet rs, Column colModel, String fieldId) {
		if (method != null) {
			try {
				return (String) method.invoke(ro, this.me, rs, colModel, fieldId);
			} catch (IllegalAccessException e) {
				System.out.println("DW的JAVA触发器格式化数据接口出错");
				e.printStackTrace();
				return null;
			} catch (IllegalArgumentException e) {
				System.out.println("DW的JAVA触发器格式化数据接口出错");
				e.printStackTrace();
				return null;
			} catch (InvocationTargetException e) {
				System.out.println("DW的JAVA触发器格式化数据接口出错");
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Null or empty text is returned as it is; otherwise the HTML is stripped by delHTMLTag.
	 */
	private String fixedBigTextStr(String str) {
		if (UtilString.isEmpty(str)) {
			return str;
		}
		str = delHTMLTag(str);
		return str;
	}

	/**
	 * 把字符串中的网页中的特定标签删除
	 * 
	 */
	public static String delHTMLTag(String htmlStr) {
		String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>"; // 定义script的正则表达式

		String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>"; // 定义style的正则表达式

		String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式

		// Script and style blocks are removed with their content first; the tag pattern then drops
		// the remaining tags but keeps their text, e.g. '<b>x</b><script>y</script>' gives 'x'.
		Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);

		Matcher m_script = p_script.matcher(htmlStr);

		htmlStr = m_script.replaceAll(""); // 过滤script标签

		Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);

		Matcher m_style = p_style.matcher(htmlStr);

		htmlStr = m_style.replaceAll(""); // 过滤style标签

		Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);

		Matcher m_html = p_html.matcher(htmlStr);

		htmlStr = m_html.replaceAll(""); // 过滤html标签

		// Only &nbsp; is decoded; other entities stay as they are.
		htmlStr = htmlStr.replaceAll("&nbsp;", " "); // 过滤空格

		return htmlStr; // 返回文本字符串

	}

}
