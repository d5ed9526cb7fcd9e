/*
 * Backs the report and chart designer for a single view of a data-window model. The view's report
 * setting is kept in the model as escaped JSON. Settings are read by unescaping and parsing it,
 * and rewritten by merging request parameters into it, configuring the view's data grid, escaping
 * the result and saving the whole model. After a successful save, the response is built from a
 * fresh DataView obtained from the ConfigUtil: an SQL preview for grid reports, or built chart
 * options for charts. previewChartSetting builds chart options from unsaved options without
 * persisting them. getReportDataColumnByParams lists the columns available to a report, taken
 * either from a form's business objects or from a trial SQL statement.
 */
package com.evvalio.bpms.dw.design.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.dwexception.ReportException;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.control.ComponentsMgr;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;

public class DesignConfigReport extends DesignConfig {
	/**
	 * Hidden-input markup with the session id left unquoted in its value.
	 */
	String _sid;
	/**
	 * Hides the inherited processGroupId. This class sets its own copy in the constructor.
	 */
	String processGroupId;
	/**
	 * The view that every method here edits or reads. It is resolved once in the constructor.
	 */
	private DataViewModel defaultView;
	UserContext _user;

	/**
	 * Needs a non-blank process group id so that the inherited dwModel is loaded. Otherwise the
	 * view lookup dereferences null. An unknown dwViewId leaves defaultView null.
	 */
	public DesignConfigReport(UserContext user, String appId, String dwViewId, String processGroupId) {
		super(user, appId, "", processGroupId);
		defaultView = dwModel.getViewById(dwViewId);
		_user = user;
		_sid = "<input type=hidden name=sid id=sid value=" + user.getSessionId() + " />\n";
		this.processGroupId = processGroupId;
	}

	private JSONObject getReportSetting() {
		// Gives null when the stored setting is empty after unescaping, so callers can start from
		// a new object.
		String set = JavascriptEscape.unescape(defaultView.getReportSetting());
		if (UtilString.isEmpty(set))
			return null;
		return JSONObject.parseObject(set);
	}

	private String escapeReportSetting(String set) {
		return JavascriptEscape.escape(set);
	}

	/**
	 * Only the types "groupColumn" and "sortColumn" return data, wrapped in an OK response under
	 * the same key. Any other type, a missing setting or a missing sourceConfig gives an empty
	 * string.
	 */
	public String getReportJson(String type) {
		JSONObject set = getReportSetting();
		if (set == null)
			return "";
		JSONObject sourceconfig = set.getJSONObject("sourceConfig");
		if (sourceconfig != null) {
			if ("groupColumn".equals(type)) {
				JSONArray groupColumn = sourceconfig.getJSONArray("groupColumn");
				return (ResponseObject.newOkResponse().put("groupColumn", groupColumn)).toString();
			}
			if ("sortColumn".equals(type)) {
				JSONArray groupColumn = sourceconfig.getJSONArray("sortColumn");
				return (ResponseObject.newOkResponse().put("sortColumn", groupColumn)).toString();
			}
		}
		return "";
	}

	public String saveSetting(RequestParams params) {
		// The marker <''!_!''> in the submitted data source is turned back into "+" before the
		// JSON is parsed.
		String dataSource = params.get("dataSource").replaceAll("<''!_!''>", "+");
		String groupColumn = params.get("groupColumn");
		String sortColumn = params.get("sortColumn");
		String column = params.get("column");
		String reportExtend = params.get("reportExtend");
		String freezeCols = params.get("freezeCols");
		String isShowNumberCol = params.get("isShowNumberCol");
		// A missing flag defaults to "0". Only the value 1 turns the number column on, and a
		// non-numeric value makes parseInt throw.
		if (UtilString.isEmpty(isShowNumberCol)) {
			isShowNumberCol = "0";
		}
		JSONObject set = getReportSetting();
		// Keeps every existing top-level key, so only what follows is overwritten.
		set = set != null ? set : new JSONObject();
		JSONObject sourceObject = new JSONObject();
		JSONArray groupColumnArray = getJSONArrayByString(groupColumn);
		JSONArray sortColumnArray = getJSONArrayByString(sortColumn);
		JSONObject dataSourceObj = getJSONObjectByString(dataSource);
		// The group and sort lists are written only when supplied, but sourceConfig is rebuilt
		// from scratch. Lists that are left out are therefore dropped from the saved setting.
		if (groupColumnArray != null || sortColumnArray != null) {
			if (groupColumnArray != null)
				sourceObject.put("groupColumn", groupColumnArray);
			if (sortColumnArray != null)
				sourceObject.put("sortColumn", sortColumnArray);
		}
		sourceObject.put("dataSource", dataSourceObj);
		if (!UtilString.isEmpty(reportExtend))
			set.putAll(JSONObject.parseObject(reportExtend));
		set.put("sourceConfig", sourceObject);

		DataGridModel dg = this.defaultView.getDatagrid();
		dg.setIsshownumbercol(Integer.parseInt(isShowNumberCol) == 1);
		dg.setColumn(DesignConfigDataGrid.getColumnJsonArrayToHash(column));
		// A blank value becomes 0 frozen columns. The parameter must be present, because trim is
		// called on it.
		if (freezeCols.trim().length() == 0) {
			freezeCols = "0";
		}

		dg.setFreezeCols(Integer.parseInt(freezeCols));
		dg.setDataBaseConn(set.containsKey("dataBaseConn") ? set.getString("dataBaseConn") : "");

		// The merged setting is stored escaped, matching how getReportSetting reads it.
		defaultView.setReportSetting(escapeReportSetting(set.toJSONString()));
		// Uses the unchecked getter, so this save is not blocked for managed models.
		String msg = getConfigUtil().saveOrUpdateModel(dwModel);
		if (msg == null) {
			// Report type 3 gets an empty sqlShow and skips building a statement.
			if (defaultView.getDwReportType() == 3) {
				return (ResponseObject.newOkResponse(msg)).put("sqlShow", "").toString();
			}
			DataView view = getConfigUtil().getViewById(defaultView.getId());
			String sqlReference = view.getDatagrid().getStatement(getContext(), view, null, new DataSourceEngine());
			// A statement that contains the localized data-source text is not shown.
			if (sqlReference.indexOf(I18nRes.findValue("_bpm.platform", "数据源")) > -1) {
				sqlReference = "";
			}
			// Long statements are cut for display. For example, a 1500-character statement becomes
			// its first 1000 characters followed by "...", 1003 characters in all.
			if (sqlReference.length() > 1000)
				sqlReference = sqlReference.substring(0, 1000) + "...";
			return (ResponseObject.newOkResponse(msg)).put("sqlShow", sqlReference).toString();
		}
		return (ResponseObject.newErrResponse(msg)).toString();
	}
	
	/**
	 * Stores the options string exactly as received and saves the model. Only after a successful
	 * save is the chart rebuilt, from a fresh view whose data grid must be an
	 * AbstractChartsReport.
	 */
	public String saveChartSetting(RequestParams params){
		String option = params.get("options");
 		defaultView.setChartSetting(option);
		String msg=getConfigUtil().saveOrUpdateModel(dwModel);
		if(msg==null){ 
			DataView view=getConfigUtil().getViewById(defaultView.getId());
			AbstractChartsReport acr=(AbstractChartsReport) view.getDatagrid();
			acr.setDw(getConfigUtil().getDataWindow());
			JSONObject ro=new JSONObject();
			ro.put("result", "ok");
			JSONObject opt=null;
			try {
				opt=acr.getBuilderDataOption();
			} catch (ReportException e) { 
				// Builder failures become error responses that carry the builder's message.
				return (ResponseObject.newErrResponse("组建数据时发生错误："+e.getMessage()).toString());
			} catch (Exception e) {
				return (ResponseObject.newErrResponse("组建数据时发生错误："+e.getMessage()).toString());
			}
			// The builder reports a data problem through an "error" key in the options rather than
			// by throwing.
			if(opt.getString("error")!=null){
				return (ResponseObject.newErrResponse(opt.getString("error")).toString());
			}
			ro.put("events", AbstractChartsReport.getChartEvent(acr.getChartSetting()));
			ro.put("option", opt); 
			return ro.toString();
		} 
		return (ResponseObject.newErrResponse(msg).toString());
	}
	/**
	 * Previews without saving. The parsed options are merged over the default configuration for
	 * the chart type, and the result is set, escaped, on the fresh DataView only, while the model
	 * stays unchanged.
	 */
	public String previewChartSetting(RequestParams params){
		String option = params.get("options"); 
	    JSONObject nowOpt=JSONObject.parseObject(JavascriptEscape.unescape(option));
		String nowType=nowOpt.getString("type");
		// Sets the preview type on the shared ConfigUtil before the view is fetched from it.
		getConfigUtil().setPreviewType(nowType);
		DataView view=getConfigUtil().getViewById(defaultView.getId());
		AbstractChartsReport acr=(AbstractChartsReport) view.getDatagrid();
		acr.setDw(getConfigUtil().getDataWindow());
		HashMap<String, String> mp = new HashMap<String, String>();
		mp.put("title",defaultView.getLabel());
		JSONObject baseModel=DWGlobalConfigCache.getDefaultReportConfig(nowType, mp);
		// Values from the request override the defaults, because they are merged last. The default
		// title is the view label.
		baseModel.putAll(nowOpt.getJSONObject("chartOption"));
		nowOpt.put("chartOption", baseModel); 
		view.setChartSetting(JavascriptEscape.escape(nowOpt.toString()));
		JSONObject ro=new JSONObject();
		ro.put("result", "ok");
		try {
			JSONObject opt=acr.getBuilderDataOption();
			if(opt.getString("error")!=null){
				return (ResponseObject.newErrResponse(opt.getString("error")).toString());
			}
			ro.put("events", AbstractChartsReport.getChartEvent(nowOpt));
			ro.put("option", opt);  
		} catch (ReportException e) { 
			return ResponseObject.newErrResponse(e.getMessage()).toString(); 
		}catch (Exception e) {
			e.printStackTrace();
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
		return ro.toString();
	}

	/**
	 * Turns an empty string into null, so callers can tell an absent value from an empty JSON
	 * array.
	 */
	private JSONArray getJSONArrayByString(String str) {
		if (UtilString.isEmpty(str))
			return null;
		return JSONArray.parseArray(str);
	}

	private JSONObject getJSONObjectByString(String str) {
		if (UtilString.isEmpty(str))
			return null;
		return JSONArray.parseObject(str);
	}

	/**
	 * Builds a DataWindow for the view and gives the same user context and window to the window,
	 * its default view and the chart component, so getDesignHTML renders with them.
	 */
	public String getChartSettingWeb(String dwViewId) {
		DataWindow dataWindow = ComponentsMgr.getDataWindow(getContext(), appId,
				getConfigUtil().getAwsDwModel(), dwViewId);
		DataView view = dataWindow.getDefaultView();
		dataWindow.setMe(getContext());
		view.setMe(getContext());
		view.setDw(dataWindow);
		AbstractChartsReport acr = (AbstractChartsReport) view.getDatagrid();
		acr.setMe(getContext());
		acr.setDw(dataWindow);
		return acr.getDesignHTML();
	}

	/**
	 * 获取报表对应的数据字段。
	 * 
	 * @param params type为bo或sql
	 */
	public JSONArray getReportDataColumnByParams(JSONObject params) {
		// A null type throws at equals. A type other than "bo" or "sql" returns an empty array.
		String sqlType = params.getString("type");

		JSONArray ja = new JSONArray();// 返回的结果数据。

		// Lists every item of every business object behind the form's items. Each column is named
		// table.field, for example ORDERS and AMOUNT give ORDERS.AMOUNT.
		if (sqlType.equals("bo")) {
			String formId = params.getString("formId");// 获取表单模型
			// A missing form id gives null rather than an empty array.
			if (UtilString.isEmpty(formId))
				return null;
			List<FormItemModel> forms = FormCache.getInstance().getFormItemList(formId);
			for (FormItemModel fm : forms) {
				BOModel boModel = BOCache.getInstance().get(fm.getBoModelId());
				List<BOItemModel> boitem = boModel.getBoItems();
				for (BOItemModel bm : boitem) {
					JSONObject jo = new JSONObject();
					jo.put("COLUMN_TABLE", boModel.getName());
					jo.put("FIELD", bm.getName());
					jo.put("HANDLETYPE", 1);
					jo.put("COLUMN_DATATYPE", bm.getColumnType());
					jo.put("COLUMN_LABEL", bm.getTitle());
					jo.put("COLUMN_LENGTH", bm.getLength());
					jo.put("COLUMN_FIELD", boModel.getName() + "." + bm.getName());
					ja.add(jo);
				}
			}

		} else if (sqlType.equals("sql")) {
			String ccID = params.getString("ccId");// 数据源ID
			String sql = params.getString("sql");// sql内容
			// Both the data source id and the SQL are required, or null is returned.
			if (UtilString.isEmpty(ccID) || UtilString.isEmpty(sql))
				return null;
			// Placeholders are swapped for literal conditions, with 1=2 for the first pattern and
			// 1=1 for !sql_count!, and the "+" marker is restored, so the statement can be run
			// just to read its columns.
			sql = sql.replaceAll("\\u003F\\u003F\\u003F", "1=2").replaceAll("!sql_count!", " 1=1 ").replaceAll("<''!_!''>", "+");
			DesignConfigDataGrid dcdg = new DesignConfigDataGrid(_user, appId, "", processGroupId);
			// The data source id "local" selects the "awsdf" kind. Any other id selects "awscc".
			String tmpSqlDataSource = DataWindowUtil.assemble(ccID.equals("local") ? "awsdf" : "awscc", sql, ccID);
			// The column descriptors are added to ja by this call.
			String msg = dcdg.getDatabaseColumnJSONData(null, ja, null, tmpSqlDataSource, "sql", "");
			if (!UtilString.isEmpty(msg)) {
			}

		}
		return ja;

	}

}
