/*
 * Turns a data view's stored chart and report settings into chart option JSON, designer and
 * runtime page HTML, and sheet-shaped export data. buildDataAndChart calls the subclass hook
 * buildSubDataAndChart, which can use the pie, bar, map, scatter or radar builders here. Each
 * builder walks the "chartDataSet.dataSetting" nodes and stores a DWQueryModel, the node config
 * and sometimes an "innerCond" filter in the shared getExtendParams() map before each getData
 * call. getReportData and getPieStatement read those same entries back to build and run SQL. The
 * cached defaultConfig is shared across calls, and rotateMap carries axis swaps from
 * build2DCoordinateSystem to buildPluginsParams, which each builder calls last.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.constant.ReportConst;
import com.evvalio.bpms.dw.design.dwexception.ReportException;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.util.FuncCustom;
import com.evvalio.bpms.dw.design.web.DesignConfigBase;
import com.evvalio.bpms.dw.design.web.DesignConfigReport;
import com.evvalio.bpms.dw.exec.component.chartReport.ReportColumn;
import com.evvalio.bpms.dw.exec.component.chartReport.ReportPlugin;
import com.evvalio.bpms.dw.exec.config.global.GlobalChartReport;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图表报表基类
 */
public abstract class AbstractChartsReport extends AbstractDataGrid {
	/**
	 * Parsed report settings (data source, group columns). Nothing in this code writes the field,
	 * so getReportSetting parses the view's stored string again on each call.
	 */
	private JSONObject reportSetting;
	/**
	 * Parsed chart settings (type, chartOption, chartDataSet, extendJSON). Nothing in this code
	 * writes the field, so getChartSetting parses again on each call and each caller gets its own
	 * object to mutate.
	 */
	private JSONObject chartSetting;
	/**
	 * Filled by the first getDefaultConfig call and then returned for every later call, whatever
	 * type is passed, including null.
	 */
	private JSONObject defaultConfig;
	/**
	 * Read only by getScatterExcelDatas. When true, continuation rows of a series are not shifted
	 * right by an empty leading cell.
	 */
	private boolean isExportingPdf = false;
	/**
	 * Node index mapped to the rotate flag "v". build2DCoordinateSystem adds entries and
	 * buildPluginsParams swaps the x and y axes of those nodes.
	 */
	protected Map<Integer, String> rotateMap = new HashMap<Integer, String>();

	/**
	 * Set before an export to choose the PDF row layout in getScatterExcelDatas.
	 */
	public void setExportingPdf(boolean isExportingPdf) {
		this.isExportingPdf = isExportingPdf;
	}

	public AbstractChartsReport(UserContext me) {
		super(me);
	}

	/**
	 * Unescapes and parses the view's chart setting when the field is null. Returns null when the
	 * view stores no chart setting.
	 */
	public JSONObject getChartSetting() {
		if (chartSetting == null) {
			DataView dataview = getView();
			if (!UtilString.isEmpty(dataview.getChartSetting())) {
				return JSONObject.parseObject(JavascriptEscape.unescape(dataview.getChartSetting()));
			}
		}
		return chartSetting;
	}

	/**
	 * Same parse-on-demand pattern as getChartSetting, applied to the view's report setting.
	 * Returns null when none is stored.
	 */
	public JSONObject getReportSetting() {
		if (reportSetting == null) {
			DataView dataview = getView();
			if (!UtilString.isEmpty(dataview.getReportSetting())) {
				return JSONObject.parseObject(JavascriptEscape.unescape(dataview.getReportSetting()));
			}
		}
		return reportSetting;
	}

	/**
	 * Asks DWGlobalConfigCache for the default option of a chart type, passing the view label
	 * under the key "tilte". The result is cached, so the type only matters on the first call, and
	 * the demo and error paths that add keys to it change that shared object.
	 */
	public JSONObject getDefaultConfig(String type) {
		if (defaultConfig != null) {
			return defaultConfig;
		}
		HashMap<String, String> mp = new HashMap<String, String>();

		mp.put("tilte", getView().getLabel());
		defaultConfig = DWGlobalConfigCache.getDefaultReportConfig(type, mp);
		return defaultConfig;
	}

	/**
	 * Builds the designer page. It prepares the option without running @-scripts, collects the
	 * group and aggregate column lists, the map script options, the toolbar script and the
	 * action-mapping sources, then merges them into the reportChart template.
	 */
	@SuppressWarnings("deprecation")
	public String getDesignHTML() {
		// Pairs of [field, title] for group columns shown in the designer.
		JSONArray showValue = new JSONArray();
		// Pairs of [aggregate expression, title] for columns with a count type.
		JSONArray getValue = new JSONArray();
		DataView view = super.getDw().getDefaultView();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", getMe().getSessionId());
		macroLibraries.put("appId", super.getAppId());
		macroLibraries.put("dwViewId", view.getId());
		macroLibraries.put("processGroupId", view.getDw().getProcessGroupId());
		// Never null: defaults to a pie setting and fills chartOption from the default config when
		// it is missing.
		JSONObject set = getDefaultOrSetConfig();
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		String chartType = set.getString("type");
		String extendJSON = set.getString("extendJSON");
		JSONObject dataSetting = getReportSetting();
		if (dataSetting != null) {
			JSONObject sourceconfig = dataSetting.getJSONObject("sourceConfig");
			// Assumes sourceConfig is present whenever a report setting exists.
			JSONArray groupColumn = sourceconfig.getJSONArray("groupColumn");
			if (groupColumn != null) {
				Map<String, String> wordsMap = new HashMap<String, String>();
				int size = groupColumn.size();
				for (int i = 0; i < size; i++) {
					JSONObject jo = groupColumn.getJSONObject(i);
					// Qualifies the field with its table alias or table name.
					String field = getQueryFieldByObj(jo);
					String title = jo.getString("title");
					String type = jo.getString("type");
					// A group column entry without COLUMN_GROUP counts as not grouped.
					boolean isGroup = Boolean.TRUE.equals(jo.getBoolean("COLUMN_GROUP"));
					// With type "SUM" and field "O.AMOUNT" this gives "SUM(O.AMOUNT)". With no
					// type it stays "O.AMOUNT" and the column goes only to showValue when grouped.
					String countColumn = UtilString.isEmpty(type) ? field : type + "(" + field + ")";
					String countColumnTitle = title;
					if (!UtilString.isEmpty(type)) {
						getValue.add(new String[] { countColumn, countColumnTitle });
					}
					if (isGroup) {
						showValue.add(new String[] { field, title });
					}
				}
			}
		}

		JSONObject option = null;
		try {
			// Passing false keeps @-script text in the title, so the template can receive both the
			// raw and the evaluated option.
			option = this.buildDataAndChart(set, false);
			// A read-only user gets a toolbox with an empty feature set, which removes the toolbox
			// actions in the designer preview.
			if (AMCAPIManager.isJustReadonlyAppAuth(super.getAppId(), getMe().getUID())) {
				if (option.containsKey("toolbox")) {
					JSONObject toolbox = new JSONObject();
					toolbox.put("feature", new JSONObject());
					option.put("toolbox", toolbox);
				}
			}
		} catch (Exception e) {
			option = new JSONObject();
			option.put("error", e.getMessage());
		}
		// On error the default config fills both option slots and the event map is empty, so the
		// designer still renders a chart with the error message.
		if (option.getString("error") != null) {
			JSONObject baseopt = getDefaultConfig(set.getString("type"));
			macroLibraries.put("option", baseopt);
			macroLibraries.put("noAtOption", baseopt);
			macroLibraries.put("errorMsg", option.getString("error"));
			macroLibraries.put("events", "{}");
		} else {
			macroLibraries.put("errorMsg", "");
			// Serialized before excuteAtByJson rewrites the title, so noAtOption keeps the
			// unevaluated @-script text.
			macroLibraries.put("noAtOption", option.toString());
			excuteAtByJson(option);
			macroLibraries.put("option", option);
			macroLibraries.put("events", getChartEvent(getChartSetting()));
		}
		StringBuilder mapJSPathOption = new StringBuilder();
		String grougTemp = "";
		// Each MAPJSPATHS row holds a label, a script file name, a group label and an optional
		// fourth map type, which defaults to the label. Rows of one group must be adjacent, or
		// that group opens a second optgroup.
		for (int i = 0, size = ReportConst.MAPJSPATHS.length; i < size; i++) {
			String[] ss = ReportConst.MAPJSPATHS[i];
			String maptype = ss.length == 4 ? ss[3] : ss[0];
			// A change of group label closes the previous optgroup (except before the first row)
			// and opens a new one. The branch at the last row closes the final group.
			if (!grougTemp.equals(ss[2])) {
				if (i != 0) {
					mapJSPathOption.append("</optgroup>");
				}
				grougTemp = ss[2];
				mapJSPathOption.append("<optgroup label=\"").append(ss[2]).append("\">");
			}
			mapJSPathOption.append("<option mapType=\"").append(maptype).append("\" value=\"")
					.append("../commons/js/jquery/scripts/ui/echarts/mapJsonJs/").append("").append(ss[1]).append("")
					.append(".js").append("\">").append(ss[0]).append("</option>");
			if (i == size - 1) {
				mapJSPathOption.append("</optgroup>");
			}
		}
		// Columns of the report data source, passed to the template as JSON.
		JSONArray columns = getReportAllColumns();
		for (int i = 0, size = columns.size(); i < size; i++) {
			JSONObject column = columns.getJSONObject(i);
		}
		macroLibraries.put("type", chartType);
		macroLibraries.put("typeOption", getChartTypeHtml(chartType));
		macroLibraries.put("getValue", getValue);
		macroLibraries.put("showValue", showValue);
		macroLibraries.put("userExtendJs", JavascriptEscape.unescape(view.getUserExtendJs()));
		macroLibraries.put("jsAfterEventCode", view.getEventCode());
		macroLibraries.put("columns", columns.toJSONString());
		macroLibraries.put("setting", chartDataSet != null ? chartDataSet.toString() : "{}");
		macroLibraries.put("extendJSON", extendJSON != null ? extendJSON : "");
		// The toolbar needs the data window set before getContent can produce the button script.
		Toolbar toolbar = view.getToolbar();
		toolbar.setDw(dw);
		JSONObject toolbars = toolbar.getContent();
		macroLibraries.put("buttonjavascript", toolbars.getString("htmlCode"));
		Map<String, Object> subMacros = new HashMap<String, Object>();
		String categoryOption = DesignConfigBase.getCategoryOptionByApp(getMe(), getAppId(),
				DWCache.getInstance().getModel(getAppId(), dw.getProcessGroupId()).getViewById(view.getId()));
		subMacros.put("categoryOption", categoryOption);
		JSONArray mappingSource = new JSONArray();
		// The loop reads keys 0 to size-1, so this map must be keyed by position for each
		// condition to be found.
		HashMap likeConditions = view.getSearcher().getLikeConditions();
		JSONObject valuesource = new JSONObject();
		// "$[value]" is the mapping entry for the chart value itself. Each search condition adds
		// an entry like "#[O.STATUS3]" for field "O.STATUS" and condition id "3".
		valuesource.put("id", "$[value]");
		valuesource.put("text", I18nRes.findValue("_bpm.portal", "图形值"));
		mappingSource.add(valuesource);
		for (int i = 0; i < likeConditions.size(); i++) {
			LikeCondition likeCondition = (LikeCondition) likeConditions.get(i);
			JSONObject item = new JSONObject();
			item.put("id", "#[" + likeCondition.getField() + likeCondition.getId() + "]");
			item.put("text", likeCondition.getLabel() + "(" + I18nRes.findValue("_bpm.portal", "条件查询") + ")");
			mappingSource.add(item);
		}
		subMacros.put("mappingSource", JavascriptEscape.escape(mappingSource.toString()));
		// Merged before mapJSPathOption is added to subMacros, so the action dialog template does
		// not get the map option list. The extend template merged next does.
		subMacros.put("columnActionDialog",
				HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.action.htm", subMacros));
		subMacros.put("mapJSPathOption", mapJSPathOption);
		macroLibraries.put("extendTemplate",
				HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.reportChartExtend.htm", subMacros));
		String readonlyStyle = "";
		// Read-only users get controls hidden through an inline style hook in the template.
		if (AMCAPIManager.isJustReadonlyAppAuth(super.getAppId(), me.getUID())) {
			readonlyStyle = "display:none;";
		}
		macroLibraries.put("readonlyStyle", readonlyStyle);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.reportChart.htm", macroLibraries);
	}

	/**
	 * Runs the rule engine's @-script evaluation on title.text and title.subtext and writes the
	 * results back in place. If the option has no title object, getStringByPath yields "" and
	 * nothing is changed.
	 */
	public void excuteAtByJson(JSONObject opt) {
		String titleText = getStringByPath(opt, new String[] { "title", "text" });
		if (!UtilString.isEmpty(titleText)) {
			opt.getJSONObject("title").put("text", SDK.getRuleAPI().executeAtScript(titleText, me));
		}
		String subText = getStringByPath(opt, new String[] { "title", "subtext" });
		if (!UtilString.isEmpty(subText)) {
			opt.getJSONObject("title").put("subtext", SDK.getRuleAPI().executeAtScript(subText, me));
		}
	}

	/**
	 * Subclass hook that produces the chart option for one settings object. buildDataAndChart adds
	 * the toolbox and optional @-script evaluation around it.
	 */
	protected abstract JSONObject buildSubDataAndChart(final JSONObject set);

	/**
	 * Builds from a freshly parsed chart setting, with @-script titles evaluated.
	 */
	public JSONObject getBuilderDataOption() throws ReportException {
		final JSONObject set = getChartSetting();
		return this.buildDataAndChart(set);
	}

	/**
	 * For users without read-only app access, the toolbox is replaced by the view toolbar's chart
	 * form, built from whatever toolbox the subclass produced. Read-only users keep the subclass
	 * toolbox unchanged.
	 */
	protected JSONObject buildDataAndChart(final JSONObject set, boolean isExcuteAt) {
		JSONObject opt = this.buildSubDataAndChart(set);
		Toolbar toolbar = this.getView().getToolbar();
		toolbar.setDw(this.getDw());
		// 判断是否有只读权限
		if (!AMCAPIManager.isJustReadonlyAppAuth(super.getAppId(), getMe().getUID())) {
			opt.put("toolbox", this.getView().getToolbar().toChartJSONObject(opt.getJSONObject("toolbox")));
		}
		if (isExcuteAt) {
			excuteAtByJson(opt);
		}
		return opt;
	}

	/**
	 * The runtime and export entry point; it always evaluates @-script titles.
	 */
	protected JSONObject buildDataAndChart(final JSONObject set) {
		return buildDataAndChart(set, true);
	}

	/**
	 * Per-type export rows. Subclasses can delegate to the pie, map, scatter, radar or bar helpers
	 * below. Each helper returns a list of sheets {title, data}.
	 */
	public abstract JSONArray getChartExcelDatas();

	/**
	 * 饼图导出数据
	 * 
	 * @return
	 */
	protected JSONArray getPieExcelDatas() {
		JSONObject set = getChartSetting();
		JSONObject jo = buildDataAndChart(set);
		JSONArray series = jo.getJSONArray("series");
		JSONArray datas = new JSONArray();
		Map<String, Integer> keyHelper = new HashMap<String, Integer>();
		for (int i = 0, size = series.size(); i < size; i++) {
			JSONArray seriesDatas = new JSONArray();
			JSONObject data = series.getJSONObject(i);
			JSONArray titles = data.getJSONArray("hideTitle");
			JSONArray dats = data.getJSONArray("data");

			for (int j = 0, sized = dats.size(); j < sized; j++) {
				JSONArray newData = new JSONArray();
				if (j == 0) {
					JSONArray newTitle = new JSONArray();
					for (int k = 0, sizek = titles.size(); k < sizek; k++) {
						JSONObject n = new JSONObject();
						n.put("value", titles.getString(k));
						newTitle.add(n);
					}
					seriesDatas.add(newTitle);
				}

				JSONObject d = dats.getJSONObject(j);
				JSONObject n = new JSONObject();
				n.put("value", d.getString("name"));
				newData.add(n);
				JSONObject n2 = new JSONObject();
				n2.put("value", d.getString("value"));
				newData.add(n2);
				seriesDatas.add(newData);
			}
			JSONObject seriesBody = new JSONObject();
			String seriesName = data.getString("name");
			String key = null;
			// Sheet titles are made unique per series name. Three series named "Sales" become
			// "Sales", "Sales 1" and "Sales 2".
			if (keyHelper.get(seriesName) == null) {
				keyHelper.put(seriesName, 0);
				key = seriesName;
			} else {
				keyHelper.put(seriesName, keyHelper.get(seriesName) + 1);
				key = seriesName + " " + keyHelper.get(seriesName);
			}
			seriesBody.put("title", key);
			seriesBody.put("data", seriesDatas);
			datas.add(seriesBody);
		}
		return datas;
	}

	/**
	 * 地图导出数据
	 * 
	 * @return
	 */
	protected JSONArray getMapExcelDatas() {
		JSONObject set = getChartSetting();
		JSONObject jo = buildDataAndChart(set);
		JSONArray series = jo.getJSONArray("series");
		JSONArray datas = new JSONArray();
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		if (chartDataSet == null) {
			return null;
		}
		JSONArray dataSetting = chartDataSet.getJSONArray("dataSetting");

		int sizet = dataSetting.size();
		Map<String, String> wordsMap = new HashMap<String, String>();
		Map<String, Integer> wordsIndexMap = new HashMap<String, Integer>();
		for (int k = 0; k < sizet; k++) {
			JSONObject datat = dataSetting.getJSONObject(k);
			String seriesName = datat.getString("seriesName");
			JSONArray sheetDatas = null;
			int rniFlag = -1;
			for (int i = 0, size = series.size(); i < size; i++) {
				JSONObject data = series.getJSONObject(i);
				int rni = data.getInteger("DWReportNodeIndex");
				if (k == rni) {
					// The header row is created when the first series of node k is met. If no
					// series belongs to node k, sheetDatas stays null and that sheet's data is
					// null.
					if (rniFlag != rni) {
						rniFlag = rni;
						sheetDatas = new JSONArray();
						JSONArray datasTitle = new JSONArray();
						datasTitle.add(getGroupColumnName(datat.getString("xAxisColumn")));
						sheetDatas.add(datasTitle);
					}
					sheetDatas.getJSONArray(0).add(getGroupColumnName(datat.getString("yAxisColumn")));
					JSONArray dats = data.getJSONArray("data");
					if (dats != null) {
						for (int m = 0, sizem = dats.size(); m < sizem; m++) {
							JSONObject da = dats.getJSONObject(m);
							String name = da.getString("name");
							String value = da.getString("value");
							boolean isExist = false;
							// Appends the value to an existing row with the same region name.
							for (int j = 1, sizej = sheetDatas.size(); j < sizej; j++) {
								JSONArray ja = sheetDatas.getJSONArray(j);
								if (ja != null && ja.getString(0) != null && ja.getString(0).equals(name)) {
									isExist = true;
									ja.add(value);
								}
							}
							// Padding uses i, the series position in the whole series array. Trace
							// with series 0 {A:1, B:2} and series 1 {B:5, C:7}: B gives [B,2,5]. C
							// pads rows of length 2, so [A,1] becomes [A,1,空], then adds [C,空,7].
							// A row is padded only when a new name arrives.
							if (!isExist) {
								for (int j = 1, sizej = sheetDatas.size(); j < sizej; j++) {
									JSONArray ja = sheetDatas.getJSONArray(j);
									if (ja.size() == i + 1) {
										ja.add(I18nRes.findValue("_bpm.portal", me.getLanguage(), "空"));
									}
								}
								JSONArray ja = new JSONArray();
								ja.add(name);
								for (int n = 0, sizen = i; n < sizen; n++) {
									ja.add(I18nRes.findValue("_bpm.portal", me.getLanguage(), "空"));
								}
								ja.add(value);
								sheetDatas.add(ja);
							}
						}
					}
				}
			}
			JSONObject seriesBody = new JSONObject();
			seriesBody.put("title", seriesName);
			seriesBody.put("data", sheetDatas);
			datas.add(seriesBody);
		}
		return datas;
	}

	/**
	 * 散点导出数据
	 * 
	 * @return
	 */
	protected JSONArray getScatterExcelDatas() {
		JSONObject set = getChartSetting();
		JSONObject jo = buildDataAndChart(set);
		JSONArray series = jo.getJSONArray("series");
		JSONArray datas = new JSONArray();
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		if (chartDataSet == null) {
			return null;
		}
		JSONArray dataSetting = chartDataSet.getJSONArray("dataSetting");

		int sizet = dataSetting.size();
		Map<String, String> wordsMap = new HashMap<String, String>();
		Map<String, Integer> wordsIndexMap = new HashMap<String, Integer>();
		for (int k = 0; k < sizet; k++) {
			JSONObject datat = dataSetting.getJSONObject(k);
			String seriesName = datat.getString("seriesName");
			JSONArray sheetDatas = null;
			int rniFlag = -1;
			for (int i = 0, size = series.size(); i < size; i++) {
				JSONObject data = series.getJSONObject(i);
				int rni = data.getInteger("DWReportNodeIndex");
				if (k == rni) {
					if (rniFlag != rni) {
						rniFlag = rni;
						sheetDatas = new JSONArray();
						JSONArray datasTitle = new JSONArray();
						JSONArray titles = data.getJSONArray("hideTitle");
						if (UtilString.isEmpty(titles.getString(3))) {
							datasTitle.add(seriesName);
						} else {
							datasTitle.add(titles.getString(3));
						}
						datasTitle.add(titles.getString(0));
						datasTitle.add(titles.getString(1));
						if (titles.getString(2) != null) {
							datasTitle.add(titles.getString(2));
						}

						sheetDatas.add(datasTitle);
					}
					JSONArray dats = data.getJSONArray("data");
					// The first row of each series starts with a cell holding the series name and
					// "mergeRow" equal to the point count. A series with three points gives
					// [{name, mergeRow:3}, x1, y1, …], then ["", x2, y2, …] and ["", x3, y3, …]
					// when not exporting PDF.
					JSONObject firstStr = new JSONObject();
					firstStr.put("value", data.getString("name"));
					firstStr.put("mergeRow", dats.size());
					JSONArray firstrow = new JSONArray();
					firstrow.add(firstStr);
					for (int m = 0, sizem = dats.size(); m < sizem; m++) {
						JSONArray da = dats.getJSONArray(m);
						if (m == 0) {
							firstrow.addAll(da);
							sheetDatas.add(firstrow);
						} else {
							// For PDF the continuation rows are added without the leading blank
							// cell. The arrays are changed in place inside the option's series
							// data.
							if (!isExportingPdf) {
								da.add(0, "");
							}
							sheetDatas.add(da);
						}
					}
				}

			}
			JSONObject seriesBody = new JSONObject();
			seriesBody.put("title", seriesName);
			seriesBody.put("data", sheetDatas);
			datas.add(seriesBody);
		}
		return datas;
	}

	/**
	 * 雷达导出数据
	 * 
	 * @return
	 */
	protected JSONArray getRadarExcelDatas() {
		JSONObject set = getChartSetting();
		JSONObject jo = buildDataAndChart(set);
		JSONArray series = jo.getJSONArray("series");
		JSONArray datas = new JSONArray();
		Map<String, Integer> keyHelper = new HashMap<String, Integer>();
		for (int i = 0, size = series.size(); i < size; i++) {
			JSONArray seriesDatas = new JSONArray();
			JSONObject data = series.getJSONObject(i);
			JSONArray dats = data.getJSONArray("data");
			int rindex = data.getInteger("radarIndex");
			JSONObject rjson = jo.getJSONArray("radar").getJSONObject(rindex);
			if (rjson != null) {
				JSONArray indicator = rjson.getJSONArray("indicator");
				JSONArray newData = new JSONArray();
				newData.add("");
				for (int j = 0, sizej = indicator.size(); j < sizej; j++) {
					JSONObject t = indicator.getJSONObject(j);
					String ca = t.getString("text");
					newData.add(ca);
				}
				seriesDatas.add(newData);
			}

			for (int j = 0, sized = dats.size(); j < sized; j++) {
				JSONArray newData = new JSONArray();
				JSONObject d = dats.getJSONObject(j);
				newData.add(d.getString("name"));
				newData.addAll(d.getJSONArray("value"));
				seriesDatas.add(newData);
			}
			JSONObject seriesBody = new JSONObject();
			String seriesName = data.getString("name");
			String key = null;
			if (keyHelper.get(seriesName) == null) {
				keyHelper.put(seriesName, 0);
				key = seriesName;
			} else {
				keyHelper.put(seriesName, keyHelper.get(seriesName) + 1);
				key = seriesName + " " + keyHelper.get(seriesName);
			}
			seriesBody.put("title", key);
			seriesBody.put("data", seriesDatas);
			datas.add(seriesBody);
		}
		return datas;
	}

	/**
	 * 
	 * 条形图导出数据
	 * 
	 * @return
	 */
	protected JSONArray getBarExcelDatas() {
		JSONObject set = getChartSetting();
		JSONObject jo = buildDataAndChart(set);
		JSONArray series = jo.getJSONArray("series");
		JSONArray datas = new JSONArray();
		Map<String, Integer> keyHelper = new HashMap<String, Integer>();
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		if (chartDataSet == null) {
			return null;
		}
		JSONArray dataSetting = chartDataSet.getJSONArray("dataSetting");

		int sizet = dataSetting.size();
		// Written by buildBarDataAndChart as {"<nodeIndex>": [x title, y title]} only for nodes
		// with one y column and no z column.
		JSONObject jsonTitle = jo.getJSONObject("hideTitle");

		for (int k = 0; k < sizet; k++) {
			JSONObject datat = dataSetting.getJSONObject(k);
			String seriesName = datat.getString("seriesName");
			JSONArray sheetDatas = null;
			int rniFlag = -1;
			for (int i = 0, size = series.size(); i < size; i++) {
				JSONObject data = series.getJSONObject(i);
				int rni = data.getInteger("DWReportNodeIndex");
				if (k == rni) {
					if (rniFlag != rni) {
						rniFlag = rni;
						sheetDatas = new JSONArray();
						JSONArray caDatas = null;
						int xindex = data.getInteger("xAxisIndex");
						int yindex = data.getInteger("yAxisIndex");
						JSONObject xjson = jo.getJSONArray("xAxis").getJSONObject(xindex);
						JSONObject yjson = jo.getJSONArray("yAxis").getJSONObject(yindex);
						if (xjson != null && "category".equals(xjson.getString("type"))) {
							caDatas = xjson.getJSONArray("data");
						} else if (yjson != null && "category".equals(yjson.getString("type"))) {
							caDatas = yjson.getJSONArray("data");
						}
						// When that title exists it is the header and series names are not added.
						// Otherwise the header starts with "" and collects one series name per
						// series.
						if (jsonTitle != null && jsonTitle.getJSONArray(k + "") != null) {
							sheetDatas.add(jsonTitle.getJSONArray(k + ""));
						} else {
							JSONArray datasTitle = new JSONArray();
							datasTitle.add("");
							sheetDatas.add(datasTitle);
						}
						for (int ic = 0, sizec = caDatas.size(); ic < sizec; ic++) {
							JSONArray twoDatas = new JSONArray();
							twoDatas.add(caDatas.getString(ic));
							sheetDatas.add(twoDatas);
						}
					}
					JSONArray dats = data.getJSONArray("data");
					if (jsonTitle == null || jsonTitle.getJSONArray(k + "") == null) {
						sheetDatas.getJSONArray(0).add(data.getString("name"));
					}
					for (int m = 1, sizem = sheetDatas.size(); m < sizem; m++) {
						JSONArray sheet = sheetDatas.getJSONArray(m);
						sheet.add(dats.get(m - 1));
					}
				}
			}
			JSONObject seriesBody = new JSONObject();
			seriesBody.put("title", seriesName);
			seriesBody.put("data", sheetDatas);
			datas.add(seriesBody);
		}
		return datas;
	}

	/**
	 * 获得报表事件
	 * 
	 * @param chartSetting
	 * @return
	 */
	public static JSONObject getChartEvent(JSONObject chartSetting) {
		JSONArray dataSetting = getArrayByPath(chartSetting, new String[] { "chartDataSet", "dataSetting" });
		JSONObject events = new JSONObject();
		if (dataSetting == null) {
			return events;
		}
		for (int i = 0, sizet = dataSetting.size(); i < sizet; i++) {
			JSONObject datat = dataSetting.getJSONObject(i);
			JSONObject seriesEvents = datat.getJSONObject("seriesEvents");
			if (seriesEvents != null) {
				String key = "event" + i;
				events.put(key, seriesEvents);
			}
		}
		return events;
	}

	/**
	 * Builds pie or gauge series, one per dataSetting node, each from a deep copy of the default
	 * config's first series. Data comes from one getData call per node with the show and value
	 * columns in the query model. A node whose columns do not match the report's group columns
	 * returns the default config flagged as a demo.
	 */
	protected JSONObject buildPieDataAndChart(final JSONObject set) {
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		JSONObject option = set.getJSONObject("chartOption");
		if (chartDataSet == null) {
			return option;
		}
		ShowRule showRule = new ShowRule(getMe(), getAppId());
		showRule.setExpData(true);
		JSONObject series0 = getJsonByPath(getDefaultConfig(set.getString("type")),
				new String[] { "series", "array0" });
		JSONArray dataSetting = chartDataSet.getJSONArray("dataSetting");
		JSONObject pluginsParams = chartDataSet.getJSONObject("pluginsParams");
		JSONArray legends = new JSONArray();
		JSONArray series = new JSONArray();
		int noDataFlag = 0;
		int sizet = dataSetting.size();
		for (int i = 0; i < sizet; i++) {
			JSONObject datat = dataSetting.getJSONObject(i);
			String type = datat.getString("type");
			String seriesName = datat.getString("seriesName");
			ReportColumn defaultShowColumn = new ReportColumn(datat, "showColumn", true);
			ReportColumn defaultValueColumn = new ReportColumn(datat, "valueColumn", false);
			// The value column is always checked. The show column is skipped only for "gauge",
			// which can have no category name.
			if (!this.isValidByColumns(defaultValueColumn.getFieldName())
					|| (!type.equals("gauge") && !this.isValidByColumns(defaultShowColumn.getFieldName()))) {
				JSONObject demo = getDefaultConfig(type);
				demo.put("isDemo", true);
				return demo;
			}

			DWQueryModel dwQueryModel = new DWQueryModel(getColumns());
			dwQueryModel.setShowRule(showRule);

			if (!UtilString.isEmpty(defaultShowColumn.getFieldName())) {
				dwQueryModel.setWillgetValue(defaultShowColumn);
			}
			dwQueryModel.setWillgetValue(defaultValueColumn);
			// getData reads these two entries. They are replaced for every node, so each query
			// uses the current node's columns and config.
			getExtendParams().put("DWQueryModel", dwQueryModel);
			getExtendParams().put("nodeConfig", datat);
			JSONObject datas = getData();
			if (datas.getString("error") != null) {
				return datas;
			}
			JSONArray chartData = new JSONArray();
			JSONArray ja = datas.getJSONArray("items");
			if (ja.size() != 0) {
				for (int j = 0, size = ja.size(); j < size; j++) {
					JSONObject data = ja.getJSONObject(j);
					String name = seriesName;
					String baseName = null;
					JSONObject temp = new JSONObject();
					if (!UtilString.isEmpty(defaultShowColumn.getFieldName())) {
						// The "showRuleSuffix" field holds the display-formatted category, used
						// for the label and legend. baseName keeps the raw value. Without a show
						// column every point is named after the series.
						name = data.getString(defaultShowColumn.getAsField() + "showRuleSuffix");
						baseName = data.getString(defaultShowColumn.getAsField());
					}
					String value = data.getString(defaultValueColumn.getAsField());
					temp.put("name", name);
					temp.put("baseName", baseName);
					temp.put("value", value);
					// Per-point hook that does nothing by default; only this builder calls it.
					buildingPutDataParam(temp, datat, option, i, 0, j);
					chartData.add(temp);
					legends.add(name);
				}
			} else {
				// Counts nodes whose query returned no rows. When every node is empty, the option
				// is flagged noData.
				noDataFlag++;
			}

			JSONObject baseSet = JSONObject.parseObject(series0.toJSONString());
			baseSet.put("type", type);
			baseSet.put("name", seriesName);
			buildingPutVal(baseSet, datat, option, i, 0);
			baseSet.put("data", chartData);
			baseSet.put("DWReportNodeIndex", i);
			// Export headers for getPieExcelDatas: localized generic name and value labels when
			// there is no show column, otherwise the titles of the show and value columns.
			baseSet.put("hideTitle",
					new String[] {
							UtilString.isEmpty(defaultShowColumn.getFieldName())
									? I18nRes.findValue("_bpm.portal", "名称")
									: getGroupColumnName(defaultShowColumn.getFieldName()),
							UtilString.isEmpty(defaultShowColumn.getFieldName())
									? I18nRes.findValue("_bpm.portal", "值")
									: getGroupColumnName(defaultValueColumn.getFieldName()) });
			series.add(baseSet);
		}
		option.put("series", series);
		if (sizet == noDataFlag) {
			option.put("noData", true);
		}
		// 清除多余的series
		if (series.size() > sizet) {
			for (int i = sizet, size = series.size(); i < size; i++) {
				series.remove(series.size() - 1);
			}
		}
		// The legend lists every point name of every node, in query order.
		JSONObject legend = option.getJSONObject("legend");
		if (legend != null) {
			legend.put("data", legends);
		}
		buildPluginsParams(pluginsParams, dataSetting, option);
		return option;
	}

	/**
	 * Builds bar-style series. For each node, the x column's distinct values are fetched first,
	 * then one query pivots every y aggregate over those values with CASE WHEN columns. The rows
	 * returned (one per z value, or a single row without a z column) each become a series. grid,
	 * xAxis, yAxis and hideTitle are cleared so they are rebuilt per node.
	 */
	protected JSONObject buildBarDataAndChart(final JSONObject set) {
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		JSONObject optionset = set.getJSONObject("chartOption");
		if (chartDataSet == null) {
			return optionset;
		}
		HashMap<String, String> mp = new HashMap<String, String>();
		mp.put("title", getView().getLabel());
		JSONObject defaultConfig = getDefaultConfig(set.getString("type"));
		JSONObject series0 = getJsonByPath(defaultConfig, new String[] { "series", "array0" });
		JSONArray dataSetting = chartDataSet.getJSONArray("dataSetting");
		JSONObject pluginsParams = chartDataSet.getJSONObject("pluginsParams");
		JSONArray legends = new JSONArray();
		int noDataFlag = 0;
		int sizet = dataSetting.size();
		optionset.put("grid", null);
		optionset.put("xAxis", null);
		optionset.put("yAxis", null);
		optionset.put("hideTitle", null);
		ShowRule showRule = new ShowRule(getMe(), getAppId());
		showRule.setExpData(true);
		for (int i = 0; i < sizet; i++) {
			JSONObject datat = dataSetting.getJSONObject(i);
			String type = datat.getString("type");
			String seriesName = datat.getString("seriesName");
			ReportColumn xColumn = new ReportColumn(datat, "xAxisColumn", false);
			String yColumn = datat.getString("yAxisColumn");
			ReportColumn zColumn = new ReportColumn(datat, "zAxisColumn", true);
			JSONObject yshowRule = getJsonByPath(datat, new String[] { "showRule", "yAxisColumn" });
			ReportColumn stack = new ReportColumn(datat, "stack", true);
			// Only the y columns are validated here. An empty x category list is handled
			// separately below with a "no data" message.
			if (!this.isValidByColumns(yColumn)) {
				JSONObject demo = getDefaultConfig(type);
				demo.put("isDemo", true);
				return demo;
			}
			getExtendParams().put("nodeConfig", datat);
			// Runs a DISTINCT query on the x column. The category order sets the column order of
			// every series and the row order of the bar export.
			JSONArray xcategory = getCategoryByColumn(xColumn);
			if (xcategory.size() == 0) {
				JSONObject demo = getDefaultConfig(type);
				demo.put("isDemo", true);
				demo.put("msgInfo", I18nRes.findValue("_bpm.portal", "暂无可统计的数据"));
				return demo;
			}
			DWQueryModel dwQueryModel = new DWQueryModel(getColumns());
			dwQueryModel.setShowRule(showRule);
			JSONArray xAxisJsonArray = new JSONArray();
			List<List<ReportColumn>> mpYRCs = new ArrayList<List<ReportColumn>>();
			// Several aggregates can be configured as "SUM(O.AMOUNT),COUNT(O.ID)". Each gets its
			// own name suffix and set of pivot columns.
			String[] yColumns = yColumn.split(",");
			List<String> nameList = new ArrayList<String>();
			JSONArray titleForExport = null;
			if (yColumns.length == 1 && UtilString.isEmpty(zColumn.getFieldName())) {
				titleForExport = new JSONArray();
				titleForExport.add(getGroupColumnName(xColumn.getFieldName()));
			}
			for (int m = 0, size = yColumns.length; m < size; m++) {
				String yc = yColumns[m];
				String name = yColumns.length > 1 ? getGroupColumnName(yc) : "";
				nameList.add(name);
				List<ReportColumn> yRCs = new ArrayList<ReportColumn>();
				// Aliases are the key prefix plus the category index. For aggregate 1 and category
				// 3 this gives "DW_R_KEY13".
				String asKey = getAsKey(m);
				for (int j = 0, sizej = xcategory.size(); j < sizej; j++) {
					JSONObject dat = xcategory.getJSONObject(j);
					String ca = dat.getString(xColumn.getAsField());
					if (m == 0) {
						// Axis labels use the display-formatted category and are collected only in
						// the first aggregate pass, so there is one label per category.
						xAxisJsonArray.add(dat.getString(xColumn.getAsField() + "showRuleSuffix"));
					}
					// Strips the function: "SUM(O.AMOUNT)" becomes "O.AMOUNT". Text without
					// parentheses is unchanged.
					String paramName = yc.replaceAll("^(.*)\\((.*)\\)", "$2");
					String s = null;
					String sqlName = xColumn.getSqlName();
					// A DATE x column without an expression rule is compared through a date
					// expression: "second" when the category text is longer than 10 characters,
					// "day" otherwise. This makes the CASE comparison match the precision of the
					// category value.
					if (xColumn.getExpRule() == null && "DATE".equals(xColumn.getDataType())) {
						sqlName = xColumn.buildSqlExpression(
								JSONObject.parseObject(
										"{\"dateExpression\":\"" + (ca != null && ca.length() > 10 ? "second" : "day") + "\"}"),
								sqlName);
					}
					// 值写入SQL字符串常量时转义单引号
					String caSql = ca == null ? null : ca.replace("'", "''");
					// Trace with x column O.REGION and category "North". "SUM(O.AMOUNT)" becomes
					// SUM(CASE WHEN O.REGION = 'North' THEN O.AMOUNT  END). "COUNTDISTINCT(O.ID)"
					// becomes COUNT(DISTINCT CASE WHEN O.REGION = 'North' THEN O.ID  END).
					if (yc.startsWith("COUNTDISTINCT(")) {
						s = "COUNT(DISTINCT CASE WHEN " + sqlName + " = '" + caSql + "' THEN " + paramName + "  END)";
					} else {
						s = yc.replaceAll("^(.*)\\((.*)\\)", "$1") + "(CASE WHEN " + sqlName + " = '" + caSql
								+ "' THEN " + paramName + "  END)";
					}
					ReportColumn rcyc = new ReportColumn(paramName, s, asKey + j);
					rcyc.setShowRule(yshowRule);
					dwQueryModel.setWillgetValue(rcyc);
					yRCs.add(rcyc);
				}
				mpYRCs.add(yRCs);
				if (yColumns.length == 1 && UtilString.isEmpty(zColumn.getFieldName())) {
					titleForExport.add(getGroupColumnName(yc));
				}
			}
			// With one aggregate and no z column, the export header [x title, y title] is stored
			// under the node index as a string key.
			if (yColumns.length == 1 && UtilString.isEmpty(zColumn.getFieldName())) {
				JSONObject titleJson = optionset.getJSONObject("hideTitle");
				if (titleJson == null) {
					titleJson = new JSONObject();
					optionset.put("hideTitle", titleJson);
				}
				titleJson.put(i + "", titleForExport);
			}
			// A z column splits rows into separate series. A stack column is queried too unless
			// the "all_Stack" option stacks everything together.
			if (!UtilString.isEmpty(zColumn.getFieldName())) {
				dwQueryModel.setWillgetValue(zColumn);
				if (!UtilString.isEmpty(stack.getFieldName()) && !"all_Stack".equals(stack.getFieldName())) {
					dwQueryModel.setWillgetValue(stack);
				}
			}
			getExtendParams().put("DWQueryModel", dwQueryModel);
			JSONObject obj = getData();
			JSONArray datas = obj.getJSONArray("items");
			if (obj.getString("error") != null) {
				return obj;
			}
			if (datas.size() != 0) {
				JSONArray series = new JSONArray();
				int v = 0;
				// For each aggregate v and result row z, a series is built with one point per
				// category. Its name is the z display value (or the series name) followed by the
				// aggregate title, which is empty when there is a single aggregate.
				for (List<ReportColumn> listR : mpYRCs) {
					String name = nameList.get(v);
					String yc = yColumns[v];
					for (int z = 0, sizez = datas.size(); z < sizez; z++) {
						JSONObject d = datas.getJSONObject(z);
						JSONObject baseSet = JSONObject.parseObject(series0.toJSONString());
						baseSet.put("type", type);
						String ca = null;
						if (UtilString.isEmpty(zColumn.getFieldName())) {
							ca = seriesName;
						} else {
							ca = d.getString(zColumn.getAsField() + "showRuleSuffix");
						}
						baseSet.put("name", ca + name);
						legends.add(ca + name);
						baseSet.put("xAxisIndex", i);
						baseSet.put("yAxisIndex", i);
						baseSet.put("DWReportNodeIndex", i);
						JSONArray data = new JSONArray();
						baseSet.put("data", data);
						for (int k = 0, sizek = listR.size(); k < sizek; k++) {
							ReportColumn rc = listR.get(k);
							JSONObject itemData = new JSONObject();
							itemData.put("baseName", xcategory.getJSONObject(k).getString(xColumn.getAsField()));
							itemData.put("value", d.getString(rc.getAsField()));
							data.add(itemData);
						}

						// "all_Stack" puts every series in one stack. Otherwise the stack group is
						// the aggregate title plus the row's stack value, and with no stack column
						// the template's stack key is removed.
						if (!UtilString.isEmpty(stack.getFieldName())) {
							if ("all_Stack".equals(stack.getFieldName())) {
								baseSet.put("stack", "all_Stack");
							} else {
								String sta = d.getString(stack.getAsField());
								baseSet.put("stack", name + sta);
							}
						} else {
							baseSet.remove("stack");
						}
						// Trace with 2 aggregates and 3 rows: v=1, z=2 gives seriesIndex 1*2+2=4.
						// seriesIndex 0 is the first series of the node, where the coordinate
						// builders create the node's grid and axes.
						this.buildingPutVal(baseSet, datat, optionset, i, v * mpYRCs.size() + z);
						series.add(baseSet);
						// Expects buildingPutVal to have created xAxis[i] by this point;
						// getJsonByPath returns null otherwise.
						JSONObject xAxisData = getJsonByPath(optionset, new String[] { "xAxis", "array" + i });
						xAxisData.put("data", xAxisJsonArray);
					}
					v++;
				}
				// Node 0 replaces any series left in chartOption. Later nodes append to it.
				if (i == 0) {
					optionset.put("series", series);
				} else {
					optionset.getJSONArray("series").addAll(series);
				}
				dwQueryModel.getValue().remove(dwQueryModel.getValue().size() - 1);
			}
			getExtendParams().remove("innerCond");
		}

		// Flags noData when no node produced series.
		if (optionset.get("series") == null || optionset.getJSONArray("series").size() == 0) {
			optionset.put("noData", true);
		}

		JSONObject legend = optionset.getJSONObject("legend");
		if (legend != null) {
			legend.put("data", legends);
		}
		buildPluginsParams(pluginsParams, dataSetting, optionset);
		return optionset;
	}

	/**
	 * Builds map series on geo coordinates. Per node and per y column, each z category (or a
	 * single pseudo category named after the series) gets a series and its own getData call. That
	 * call is filtered by an "innerCond" equality on the z field, and its rows become {name,
	 * baseName, value} points.
	 */
	protected JSONObject buildMapDataAndChart(final JSONObject set) {
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		JSONObject optionset = set.getJSONObject("chartOption");
		if (chartDataSet == null) {
			return optionset;
		}
		HashMap<String, String> mp = new HashMap<String, String>();
		mp.put("title", getView().getLabel());
		JSONObject defaultConfig = getDefaultConfig(set.getString("type"));
		JSONObject series0 = getJsonByPath(defaultConfig, new String[] { "series", "array0" });
		JSONArray dataSetting = chartDataSet.getJSONArray("dataSetting");
		JSONObject pluginsParams = chartDataSet.getJSONObject("pluginsParams");
		JSONArray legends = new JSONArray();
		int sizet = dataSetting.size();
		optionset.put("geo", null);
		ShowRule showRule = new ShowRule(getMe(), getAppId());
		showRule.setExpData(true);
		for (int i = 0; i < sizet; i++) {
			JSONObject datat = dataSetting.getJSONObject(i);
			String type = datat.getString("type");
			String seriesName = datat.getString("seriesName");
			// "china" is used unless coordinateData names another map. Region names are normalized
			// only for "china".
			String mapType = "china";
			if (datat.getJSONObject("coordinateData") != null) {
				mapType = datat.getJSONObject("coordinateData").getString("mapType");
			}
			ReportColumn xColumn = new ReportColumn(datat, "xAxisColumn", true);
			String yColumn = datat.getString("yAxisColumn");
			ReportColumn zColumn = new ReportColumn(datat, "zAxisColumn", false);
			JSONObject yshowRule = getJsonByPath(datat, new String[] { "showRule", "yAxisColumn" });

			if (!this.isValidByColumns(xColumn.getFieldName()) || !this.isValidByColumns(yColumn)) {
				JSONObject demo = getDefaultConfig(type);
				demo.put("isDemo", true);
				return demo;
			}

			// Reached only if validation passed with a null y column. The option is then returned
			// unfilled.
			if (yColumn == null) {
				return optionset;
			}

			JSONArray zcategory = null;

			DWQueryModel dwQueryModel = new DWQueryModel(getColumns());
			dwQueryModel.setShowRule(showRule);

			// Without a z column a single pseudo category is created with asField "temp" and its
			// display key set to the series name. This keeps the loops below running exactly once.
			if (!UtilString.isEmpty(zColumn.getFieldName())) {
				zcategory = getCategoryByColumn(zColumn);
			} else {
				zcategory = new JSONArray();
				zColumn.setAsField("temp");
				zcategory.add(
						JSONObject.parseObject("{\"tempshowRuleSuffix\":\"" + seriesName + "\"}"));
			}
			String[] yColumns = yColumn.split(",");
			for (int j = 0, size = yColumns.length; j < size; j++) {
				JSONArray series = new JSONArray();
				ReportColumn rc = new ReportColumn(datat, "yAxisColumn", yColumns[j], false);
				// The y column title is appended to series names only when there are several y
				// columns.
				String ycName = size > 1 ? getGroupColumnName(rc.getFieldName()) : "";
				rc.setShowRule(yshowRule);
				dwQueryModel.setWillgetValue(rc);
				if (!UtilString.isEmpty(zColumn)) {
					for (int m = 0, sizem = zcategory.size(); m < sizem; m++) {
						JSONObject baseSet = JSONObject.parseObject(series0.toJSONString());
						baseSet.put("type", type);
						JSONObject dat = zcategory.getJSONObject(m);
						String formatername = dat.getString(zColumn.getAsField() + "showRuleSuffix");
						baseSet.put("name", formatername + ycName);
						legends.add(formatername + ycName);
						baseSet.remove("data");
						baseSet.put("coordinateSystem", "geo");
						baseSet.put("geoIndex", i);
						baseSet.put("DWReportNodeIndex", i);
						this.buildingPutVal(baseSet, datat, optionset, i, m);
						series.add(baseSet);
					}
				} else {
					JSONObject baseSet = JSONObject.parseObject(series0.toJSONString());
					baseSet.put("type", type);
					baseSet.put("name", seriesName);
					legends.add(seriesName + ycName);
					baseSet.remove("data");
					baseSet.put("coordinateSystem", "geo");
					baseSet.put("geoIndex", 0);
					baseSet.put("DWReportNodeIndex", i);
					this.buildingPutVal(baseSet, datat, optionset, i, 0);
					series.add(baseSet);
				}
				// Added after the y column, so the query model lists y then x. The removal at the
				// end of this pass drops the last entry, which is x again.
				dwQueryModel.setWillgetValue(xColumn);
				getExtendParams().put("DWQueryModel", dwQueryModel);
				getExtendParams().put("nodeConfig", datat);
				// Series r is filled from query r, so the series order must follow the z category
				// order built above.
				for (int r = 0, sizer = zcategory.size(); r < sizer; r++) {
					if (!UtilString.isEmpty(zColumn)) {
						JSONObject dat = zcategory.getJSONObject(r);
						String ca = dat.getString(zColumn.getAsField());
						// Filters the next query to one z value, e.g. Field "O.REGION", Compare
						// "=", ConditionValue "North". The entry stays in the shared params until
						// it is removed after the node.
						JSONArray innerCondArray = new JSONArray();
						JSONObject innerCond = new JSONObject();
						innerCond.put("Type", "TEXT");
						innerCond.put("Compare", "=");
						innerCond.put("Field", zColumn.getFieldName());
						innerCond.put("ConditionValue", ca);
						innerCondArray.add(innerCond);
						getExtendParams().put("innerCond", innerCondArray);
					}
					JSONObject obj = getData();
					JSONArray datas = obj.getJSONArray("items");
					if (obj.getString("error") != null) {
						return obj;
					}
					if (datas.size() != 0) {
						JSONObject ser = series.getJSONObject(r);
						JSONArray data = ser.getJSONArray("data");
						if (data == null) {
							data = new JSONArray();
							ser.put("data", data);
						}
						for (int z = 0, sizez = datas.size(); z < sizez; z++) {
							JSONObject d = datas.getJSONObject(z);
							JSONObject val = new JSONObject();
							String value = d.getString(rc.getAsField());
							String name = d.getString(xColumn.getAsField() + "showRuleSuffix");
							if ("china".equals(mapType) && name != null) {
								// 去掉"省"后缀，直辖市和自治区只保留名称
								val.put("name",
										name.replaceAll("省$", "").replaceAll(
												"^(北京|上海|天津|重庆|新疆|西藏|内蒙古|宁夏|广西).*",
												"$1"));
							} else {
								val.put("name", name);
							}
							val.put("baseName", d.getString(xColumn.getAsField()));
							val.put("value", value);
							data.add(val);
						}
					}
				}
				// The very first pass replaces the series of chartOption. Every later pass
				// appends.
				if (i == 0 && j == 0) {
					optionset.put("series", series);
				} else {
					optionset.getJSONArray("series").addAll(series);
				}
				dwQueryModel.getValue().remove(dwQueryModel.getValue().size() - 1);
			}
			getExtendParams().remove("innerCond");
		}

		if (optionset.get("series") == null || optionset.getJSONArray("series").size() == 0) {
			optionset.put("noData", true);
		}

		JSONObject legend = optionset.getJSONObject("legend");
		if (legend != null) {
			legend.put("data", legends);
		}
		buildPluginsParams(pluginsParams, dataSetting, optionset);
		// Map-only hook for extra option entries. It does nothing by default.
		buildOtherOption(dataSetting, optionset);
		return optionset;
	}

	/**
	 * Builds scatter series on cartesian or geo coordinates. Each point is an array [x, y, z
	 * display values…, category display values…], and series are split by an optional
	 * series-category column using one filtered query per category value.
	 */
	protected JSONObject buildScatterDataAndChart(final JSONObject set) {
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		JSONObject optionset = set.getJSONObject("chartOption");
		if (chartDataSet == null) {
			return optionset;
		}
		ShowRule showRule = new ShowRule(getMe(), getAppId());
		showRule.setExpData(true);
		HashMap<String, String> mp = new HashMap<String, String>();
		mp.put("title", getView().getLabel());
		JSONObject defaultConfig = getDefaultConfig(set.getString("type"));
		JSONObject series0 = getJsonByPath(defaultConfig, new String[] { "series", "array0" });
		JSONArray dataSetting = chartDataSet.getJSONArray("dataSetting");
		JSONObject typeSetting = chartDataSet.getJSONObject("pluginsParams");
		JSONArray legends = new JSONArray();
		int noDataFlag = 0;
		int sizet = dataSetting.size();
		optionset.put("grid", null);
		optionset.put("geo", null);
		optionset.put("xAxis", null);
		optionset.put("yAxis", null);
		Map<String, Integer> mstype = new HashMap<String, Integer>();
		for (int i = 0; i < sizet; i++) {
			JSONObject datat = dataSetting.getJSONObject(i);
			String coordinateSystem = datat.getString("coordinateSystem");
			String type = datat.getString("type");
			// Numbers nodes within their coordinate system. Nodes [cartesian2d, map, cartesian2d]
			// get typeIndex 0, 0, 1, so each cartesian node gets its own axis pair and each map
			// node its own geo.
			mstype.put(coordinateSystem,
					mstype.get(coordinateSystem) == null ? 0 : mstype.get(coordinateSystem) + 1);
			int typeIndex = mstype.get(coordinateSystem);
			String seriesName = datat.getString("seriesName");
			ReportColumn xColumn = new ReportColumn(datat, "xAxisColumn", true);
			boolean xIsCategory = false;
			boolean yIsCategory = false;
			ReportColumn yColumn = new ReportColumn(datat, "yAxisColumn", true);
			String zColumn = datat.getString("zAxisColumn");

			if (!this.isValidByColumns(xColumn.getFieldName()) || !this.isValidByColumns(yColumn.getFieldName())) {
				JSONObject demo = getDefaultConfig(type);
				demo.put("isDemo", true);
				return demo;
			}
			ReportColumn seriesCategory = new ReportColumn(datat, "seriesCategory", false);
			String category = datat.getString("category");
			JSONArray seriesCategorys = null;

			if (!UtilString.isEmpty(seriesCategory.getFieldName())) {
				// Without a series-category column a single empty placeholder keeps the query loop
				// running once, unfiltered.
				seriesCategorys = getCategoryByColumn(seriesCategory);
			} else {
				seriesCategorys = new JSONArray();
				seriesCategorys.add(new JSONObject());
			}

			DWQueryModel dwQueryModel = new DWQueryModel(getColumns());
			dwQueryModel.setShowRule(showRule);

			dwQueryModel.setWillgetValue(xColumn);
			dwQueryModel.setWillgetValue(yColumn);

			String name = "";

			JSONArray series = new JSONArray();
			if (!UtilString.isEmpty(seriesCategory.getFieldName())) {
				for (int m = 0, sizem = seriesCategorys.size(); m < sizem; m++) {
					JSONObject baseSet = JSONObject.parseObject(series0.toJSONString());
					baseSet.put("type", type);
					JSONObject dat = seriesCategorys.getJSONObject(m);
					String ca = dat.getString(seriesCategory.getAsField() + "showRuleSuffix");
					baseSet.put("name", ca + name);
					legends.add(ca + name);
					if (coordinateSystem.equals("cartesian2d")) {
						baseSet.put("xAxisIndex", typeIndex);
						baseSet.put("yAxisIndex", typeIndex);
						baseSet.put("coordinateSystem", "cartesian2d");
					} else if (coordinateSystem.equals("map")) {
						baseSet.put("geoIndex", typeIndex);
						baseSet.put("coordinateSystem", "geo");
					}
					baseSet.put("DWReportNodeIndex", i);
					baseSet.remove("data");
					buildingPutVal(baseSet, datat, optionset, typeIndex, m);
					// Four export labels: x, y, z (null when no z column) and series category.
					// getScatterExcelDatas reads slots 0 to 3 by position.
					baseSet.put("hideTitle", new String[] { getGroupColumnName(xColumn.getFieldName()),
							getGroupColumnName(yColumn.getFieldName()), zColumn == null ? null : getGroupColumnName(zColumn),
							getGroupColumnName(seriesCategory.getFieldName()) });
					series.add(baseSet);
				}
			} else {
				JSONObject baseSet = JSONObject.parseObject(series0.toJSONString());
				baseSet.put("type", type);
				baseSet.put("name", seriesName);
				legends.add(seriesName);
				if (coordinateSystem.equals("cartesian2d")) {
					baseSet.put("xAxisIndex", typeIndex);
					baseSet.put("yAxisIndex", typeIndex);
					baseSet.put("coordinateSystem", "cartesian2d");
				} else if (coordinateSystem.equals("map")) {
					baseSet.put("geoIndex", typeIndex);
					baseSet.put("coordinateSystem", "geo");
				}
				baseSet.put("DWReportNodeIndex", i);
				baseSet.remove("data");
				buildingPutVal(baseSet, datat, optionset, typeIndex, 0);
				baseSet.put("hideTitle", new String[] { getGroupColumnName(xColumn.getFieldName()),
						getGroupColumnName(yColumn.getFieldName()), zColumn == null ? null : getGroupColumnName(zColumn),
						getGroupColumnName(seriesCategory.getFieldName()) });
				series.add(baseSet);
			}

			// Both z and category settings may be comma lists. Each entry is added to the query
			// and read back through its display-formatted field.
			String[] zColumns = UtilString.isEmpty(zColumn) ? null : zColumn.split(",");
			String[] categorys = UtilString.isEmpty(category) ? null : category.split(",");
			List<ReportColumn> zColumnsRc = new ArrayList<ReportColumn>();
			if (zColumns != null) {
				for (String zc : zColumns) {
					ReportColumn rc = new ReportColumn(datat, "zAxisColumn", zc, false);
					dwQueryModel.setWillgetValue(rc);
					zColumnsRc.add(rc);
				}

			}
			List<ReportColumn> categorysRc = new ArrayList<ReportColumn>();
			if (categorys != null) {
				for (String ca : categorys) {
					ReportColumn rc = new ReportColumn(datat, "category", ca, false);
					dwQueryModel.setWillgetValue(rc);
					categorysRc.add(rc);
				}
			}
			getExtendParams().put("DWQueryModel", dwQueryModel);
			getExtendParams().put("nodeConfig", datat);
			// Series r receives the rows of the query filtered to category r, so the series and
			// category order must match.
			for (int r = 0, sizer = seriesCategorys.size(); r < sizer; r++) {
				if (!UtilString.isEmpty(seriesCategory)) {
					JSONObject dat = seriesCategorys.getJSONObject(r);
					String ca = dat.getString(seriesCategory.getAsField());
					JSONArray innerCondArray = new JSONArray();
					JSONObject innerCond = new JSONObject();
					innerCond.put("Type", "TEXT");
					innerCond.put("Compare", "=");
					innerCond.put("Field", seriesCategory.getFieldName());
					innerCond.put("ConditionValue", ca);
					innerCondArray.add(innerCond);
					getExtendParams().put("innerCond", innerCondArray);
				}
				JSONObject obj = getData();
				JSONArray datas = obj.getJSONArray("items");
				if (obj.getString("error") != null) {
					return obj;
				}
				if (datas.size() != 0) {
					JSONObject ser = series.getJSONObject(r);
					JSONArray data = ser.getJSONArray("data");
					if (data == null) {
						data = new JSONArray();
						ser.put("data", data);
					}
					JSONArray xAxisDatas = xIsCategory ? new JSONArray() : null;
					JSONArray yAxisDatas = yIsCategory ? new JSONArray() : null;
					for (int z = 0, sizez = datas.size(); z < sizez; z++) {
						JSONObject d = datas.getJSONObject(z);
						JSONArray val = new JSONArray();
						String xAxis = d.getString(xColumn.getAsField());
						String yAxis = d.getString(yColumn.getAsField());
						val.add(xAxis);
						val.add(yAxis);
						if (zColumns != null) {
							for (ReportColumn zc : zColumnsRc) {
								val.add(d.getString(zc.getAsField() + "showRuleSuffix"));
							}
						}
						if (categorys != null) {
							for (ReportColumn zc : categorysRc) {
								val.add(d.getString(zc.getAsField() + "showRuleSuffix"));
							}
						}
						data.add(val);
						if (xIsCategory) {
							xAxisDatas.add(xAxis);
						}
						if (yIsCategory) {
							yAxisDatas.add(yAxis);
						}
					}
					// Cartesian nodes get their axis types set once data exists. Geo nodes have no
					// axes to adjust.
					if (!"map".equals(coordinateSystem)) {
						JSONObject xAxisData = getJsonByPath(optionset, new String[] { "xAxis", "array" + typeIndex });
						if (xIsCategory) {
							xAxisData.put("type", "category");
							xAxisData.put("data", xAxisDatas);
						} else {
							xAxisData.put("type", "value");
						}
						JSONObject yAxisData = getJsonByPath(optionset, new String[] { "yAxis", "array" + typeIndex });
						if (yIsCategory) {
							yAxisData.put("type", "category");
							yAxisData.put("data", yAxisDatas);
						} else {
							yAxisData.put("type", "value");
						}
					}
				}

			}

			if (i == 0) {
				optionset.put("series", series);
			} else {
				optionset.getJSONArray("series").addAll(series);
			}
			dwQueryModel.getValue().remove(dwQueryModel.getValue().size() - 1);
			getExtendParams().remove("innerCond");
		}

		if (optionset.get("series") == null || optionset.getJSONArray("series").size() == 0) {
			optionset.put("noData", true);
		}

		JSONObject legend = optionset.getJSONObject("legend");
		if (legend != null) {
			legend.put("data", legends);
		}
		buildPluginsParams(typeSetting, dataSetting, optionset);
		return optionset;
	}

	/**
	 * Builds radar series. The query holds the x column and every y column, and each result row
	 * becomes one radar item whose value array holds the y display values, one per indicator. A z
	 * column splits rows into one series per z value, each filled by a filtered query.
	 */
	protected JSONObject buildRadarDataAndChart(final JSONObject set) {
		JSONObject chartDataSet = set.getJSONObject("chartDataSet");
		JSONObject optionset = set.getJSONObject("chartOption");
		if (chartDataSet == null) {
			return optionset;
		}
		HashMap<String, String> mp = new HashMap<String, String>();
		mp.put("title", getView().getLabel());
		JSONObject defaultConfig = getDefaultConfig(set.getString("type"));
		JSONObject series0 = getJsonByPath(defaultConfig, new String[] { "series", "array0" });
		JSONArray dataSetting = chartDataSet.getJSONArray("dataSetting");
		JSONObject pluginsParams = chartDataSet.getJSONObject("pluginsParams");
		JSONArray legends = new JSONArray();
		int sizet = dataSetting.size();
		optionset.put("radar", null);
		ShowRule showRule = new ShowRule(getMe(), getAppId());
		showRule.setExpData(true);
		Map<String, Integer> mstype = new HashMap<String, Integer>();
		for (int i = 0; i < sizet; i++) {
			JSONObject datat = dataSetting.getJSONObject(i);
			String coordinateSystem = datat.getString("coordinateSystem");
			String type = datat.getString("type");
			// Same per-coordinate-system numbering as the scatter builder. It becomes the series
			// radarIndex, so each radar node uses its own radar.
			mstype.put(coordinateSystem,
					mstype.get(coordinateSystem) == null ? 0 : mstype.get(coordinateSystem) + 1);
			int typeIndex = mstype.get(coordinateSystem);
			String seriesName = datat.getString("seriesName");
			ReportColumn xColumn = new ReportColumn(datat, "xAxisColumn", true);
			String yColumn = datat.getString("yAxisColumn");
			ReportColumn zColumn = new ReportColumn(datat, "zAxisColumn", true);
			JSONObject yshowRule = getJsonByPath(datat, new String[] { "showRule", "yAxisColumn" });

			if (!this.isValidByColumns(xColumn.getFieldName()) || !this.isValidByColumns(yColumn)) {
				JSONObject demo = getDefaultConfig(type);
				demo.put("isDemo", true);
				return demo;
			}
			JSONArray zCategorys = null;

			if (UtilString.isEmpty(zColumn.getFieldName())) {
				zCategorys = new JSONArray();
				zCategorys.add(new JSONObject());
			} else {
				zCategorys = getCategoryByColumn(zColumn);
			}

			DWQueryModel dwQueryModel = new DWQueryModel(getColumns());
			dwQueryModel.setShowRule(showRule);
			dwQueryModel.setWillgetValue(xColumn);
			String[] yColumns = yColumn.split(",");
			List<ReportColumn> yColumnsColumns = new ArrayList<ReportColumn>();
			for (String yc : yColumns) {
				ReportColumn rc = new ReportColumn(datat, "yAxisColumn", yc, false);
				rc.setShowRule(yshowRule);
				dwQueryModel.setWillgetValue(rc);
				yColumnsColumns.add(rc);
			}
			String name = "";
			JSONArray series = new JSONArray();
			if (UtilString.isEmpty(zColumn.getFieldName())) {
				{
					JSONObject baseSet = JSONObject.parseObject(series0.toJSONString());
					baseSet.put("type", type);
					baseSet.put("name", seriesName);
					baseSet.put("radarIndex", typeIndex);
					baseSet.put("DWReportNodeIndex", i);
					baseSet.remove("data");
					buildingPutVal(baseSet, datat, optionset, typeIndex, 0);
					series.add(baseSet);
				}
			} else {
				for (int m = 0, sizem = zCategorys.size(); m < sizem; m++) {
					JSONObject baseSet = JSONObject.parseObject(series0.toJSONString());
					baseSet.put("type", type);
					JSONObject dat = zCategorys.getJSONObject(m);
					// Unlike the other builders, z series names use the raw z value, not the
					// display-formatted one.
					String ca = dat.getString(zColumn.getAsField());
					baseSet.put("name", ca + name);
					baseSet.put("radarIndex", typeIndex);
					baseSet.put("DWReportNodeIndex", i);
					baseSet.remove("data");
					buildingPutVal(baseSet, datat, optionset, typeIndex, m);
					series.add(baseSet);
				}
			}

			getExtendParams().put("DWQueryModel", dwQueryModel);
			getExtendParams().put("nodeConfig", datat);
			for (int r = 0, sizer = zCategorys.size(); r < sizer; r++) {
				if (!UtilString.isEmpty(zColumn.getFieldName())) {
					JSONObject dat = zCategorys.getJSONObject(r);
					String ca = dat.getString(zColumn.getAsField());
					JSONArray innerCondArray = new JSONArray();
					JSONObject innerCond = new JSONObject();
					innerCond.put("Type", "TEXT");
					innerCond.put("Compare", "=");
					innerCond.put("Field", zColumn.getFieldName());
					innerCond.put("ConditionValue", ca);
					innerCondArray.add(innerCond);
					getExtendParams().put("innerCond", innerCondArray);
				}
				JSONObject obj = getData();
				JSONArray datas = obj.getJSONArray("items");
				if (obj.getString("error") != null) {
					return obj;
				}
				if (datas.size() != 0) {
					JSONObject ser = series.getJSONObject(r);
					JSONArray data = ser.getJSONArray("data");
					if (data == null) {
						data = new JSONArray();
						ser.put("data", data);
					}

					for (int z = 0, sizez = datas.size(); z < sizez; z++) {
						JSONObject d = datas.getJSONObject(z);
						JSONObject dat = new JSONObject();
						JSONArray val = new JSONArray();
						for (ReportColumn yc : yColumnsColumns) {
							val.add(d.getString(yc.getAsField() + "showRuleSuffix"));
						}

						// The legend gets one entry per item (the x display value), not per
						// series.
						legends.add(d.getString(xColumn.getAsField() + "showRuleSuffix"));
						dat.put("value", val);

						dat.put("baseName", d.getString(xColumn.getAsField()));
						dat.put("name", d.getString(xColumn.getAsField() + "showRuleSuffix"));

						data.add(dat);
					}
				}
			}
			if (i == 0) {
				optionset.put("series", series);
			} else {
				optionset.getJSONArray("series").addAll(series);
			}
			dwQueryModel.getValue().remove(dwQueryModel.getValue().size() - 1);
			getExtendParams().remove("innerCond");
		}

		if (optionset.get("series") == null || optionset.getJSONArray("series").size() == 0) {
			optionset.put("noData", true);
		}

		JSONObject legend = optionset.getJSONObject("legend");
		if (legend != null) {
			legend.put("data", legends);
		}
		buildPluginsParams(pluginsParams, dataSetting, optionset);
		return optionset;
	}

	/**
	 * Runs only for the first series of a node (seriesIndex 0) and creates that node's grid, x
	 * axis and y axis at position nodeIndex. Each is a deep copy of the default config's first
	 * entry, adjusted by the node's coordinateData.
	 */
	protected void build2DCoordinateSystem(JSONObject setOpt, JSONObject getOpt, JSONObject option, int nodeIndex,
			int seriesIndex) {
		if (seriesIndex == 0) {
			JSONObject coordinateData = getOpt.getJSONObject("coordinateData");
			coordinateData = coordinateData == null ? new JSONObject() : coordinateData;
			// With a null type this returns the config cached by an earlier typed call, if there
			// was one.
			JSONObject defaultConfig = getDefaultConfig(null);
			JSONArray gridarray = null;
			JSONArray xAxisarray = null;
			JSONArray yAxisarray = null;
			if (defaultConfig.getJSONArray("grid") != null) {
				gridarray = JSONArray.parseArray(defaultConfig.getJSONArray("grid").toJSONString());
			}
			if (defaultConfig.getJSONArray("xAxis") != null) {
				xAxisarray = JSONArray.parseArray(defaultConfig.getJSONArray("xAxis").toJSONString());
			}
			if (defaultConfig.getJSONArray("yAxis") != null) {
				yAxisarray = JSONArray.parseArray(defaultConfig.getJSONArray("yAxis").toJSONString());
			}
			JSONObject grid = null;
			if (gridarray != null) {
				grid = gridarray.getJSONObject(0);
			} else {
				grid = new JSONObject();
			}
			// hardPutVal removes the key when the setting is empty, so an unset size or offset
			// leaves the entry without that key rather than with an empty string.
			this.hardPutVal(grid, "height", coordinateData.getString("height"));
			this.hardPutVal(grid, "width", coordinateData.getString("width"));
			this.hardPutVal(grid, "left", coordinateData.getString("left"));
			this.hardPutVal(grid, "top", coordinateData.getString("top"));
			this.putArrayObj(option, nodeIndex, "grid", grid);
			String xname = coordinateData.getString("xname");
			String yname = coordinateData.getString("yname");
			JSONObject xAxis = null;
			if (xAxisarray != null) {
				xAxis = xAxisarray.getJSONObject(0);
			} else {
				xAxis = new JSONObject();
			}
			JSONObject yAxis = null;
			if (yAxisarray != null) {
				yAxis = yAxisarray.getJSONObject(0);
			} else {
				yAxis = new JSONObject();
			}
			Boolean inverse = coordinateData.getBoolean("inverse");
			// An unset inverse is stored as false, not left unset.
			inverse = inverse != null ? inverse : false;
			this.hardPutVal(yAxis, "inverse", inverse);
			String xposition = coordinateData.getString("xposition");
			String yposition = coordinateData.getString("yposition");
			this.hardPutVal(yAxis, "position", yposition);
			this.hardPutVal(xAxis, "position", xposition);

			xAxis.put("name", xname);
			yAxis.put("name", yname);

			// Ties both axes to this node's grid.
			xAxis.put("gridIndex", nodeIndex);
			yAxis.put("gridIndex", nodeIndex);

			this.putArrayObj(option, nodeIndex, "xAxis", xAxis);
			this.putArrayObj(option, nodeIndex, "yAxis", yAxis);
			// Extra per-axis settings from coordinateData are copied onto the axis objects after
			// they have been placed in the option.
			JSONObject configx = coordinateData.getJSONObject("xAxis");
			JSONObject configy = coordinateData.getJSONObject("yAxis");
			if (configx != null) {
				xAxis.putAll(configx);
			}
			if (configy != null) {
				yAxis.putAll(configy);
			}
			// Only "v" is recorded. buildPluginsParams swaps the axes of recorded nodes after all
			// series are built.
			String rotate = coordinateData.getString("rotate");
			if ("v".equals(rotate)) {
				rotateMap.put(nodeIndex, rotate);
			}
		}
	}

	/**
	 * Seriesindex-0 builder for a node's geo entry: a copy of the default geo with size and offset
	 * from coordinateData, roam defaulting to false and the map defaulting to "china".
	 */
	protected void buildMapCoordinateSystem(JSONObject setOpt, JSONObject getOpt, JSONObject option, int nodeIndex,
			int seriesIndex) {
		if (seriesIndex == 0) {
			JSONObject coordinateData = getOpt.getJSONObject("coordinateData");
			coordinateData = coordinateData == null ? new JSONObject() : coordinateData;
			JSONObject defaultConfig = getDefaultConfig(null);
			JSONArray geoarray = null;
			if (defaultConfig.getJSONArray("geo") != null) {
				geoarray = JSONArray.parseArray(defaultConfig.getJSONArray("geo").toJSONString());
			}
			JSONObject geo = null;
			if (geoarray != null) {
				geo = geoarray.getJSONObject(0);
			} else {
				geo = new JSONObject();
			}
			this.hardPutVal(geo, "height", coordinateData.getString("height"));
			this.hardPutVal(geo, "width", coordinateData.getString("width"));
			this.hardPutVal(geo, "left", coordinateData.getString("left"));
			this.hardPutVal(geo, "top", coordinateData.getString("top"));
			geo.put("roam",
					coordinateData.getBoolean("roam") == null ? false : coordinateData.getBoolean("roam"));
			geo.put("map", coordinateData.getString("mapType") == null ? "china" : coordinateData.getString("mapType"));
			this.putArrayObj(option, nodeIndex, "geo", geo);
		}
	}

	/**
	 * Seriesindex-0 builder for a node's radar entry: a copy of the default radar with center,
	 * radius, shape, split count and start angle from coordinateData, plus one indicator per y
	 * column.
	 */
	protected void buildRadarCoordinateSystem(JSONObject setOpt, JSONObject getOpt, JSONObject option, int nodeIndex,
			int seriesIndex) {
		if (seriesIndex == 0) {
			JSONObject coordinateData = getOpt.getJSONObject("coordinateData");
			coordinateData = coordinateData == null ? new JSONObject() : coordinateData;
			JSONObject defaultConfig = getDefaultConfig(null);
			JSONArray radararray = null;
			if (defaultConfig.getJSONArray("radar") != null) {
				radararray = JSONArray.parseArray(defaultConfig.getJSONArray("radar").toJSONString());
			}
			JSONObject radar = null;
			if (radararray != null) {
				radar = radararray.getJSONObject(0);
			} else {
				radar = new JSONObject();
			}
			String radius = getStringByPath(coordinateData, new String[] { "radius" });
			JSONArray center = getArrayByPath(coordinateData, new String[] { "center" });
			// center is a JSONArray and goes to the array overload. radius is a String and goes to
			// the Object overload, which turns array text into a JSONArray.
			softPutVal(radar, "center", center);
			softPutVal(radar, "radius", radius);
			this.hardPutVal(radar, "shape", coordinateData.getString("shape"));
			this.hardPutVal(radar, "splitNumber", coordinateData.getString("splitNumber"));
			this.hardPutVal(radar, "startAngle", coordinateData.getString("startAngle"));
			String yColumn = getOpt.getString("yAxisColumn");
			JSONArray indicator = new JSONArray();
			int k = 0;
			String maxstr = coordinateData.getString("max");
			// "max" is a ";" list matched to y columns by position, with the last entry reused.
			// "100;200" with three y columns gives 100, 200, 200. An empty setting gives 150 for
			// all.
			String[] maxs = UtilString.isEmpty(maxstr) ? new String[] { "150" } : maxstr.split(";");
			JSONObject yshowRule = getJsonByPath(getOpt, new String[] { "showRule", "yAxisColumn" });
			ShowRule showRule = new ShowRule(getMe(), getAppId());
			showRule.setExpData(true);
			for (String yc : yColumn.split(",")) {
				JSONObject jo = new JSONObject();
				jo.put("max", k < maxs.length ? maxs[k] : maxs[maxs.length - 1]);
				// The indicator label is the group column title, then the default-value rule, then
				// the y show rule, each applied to the previous result.
				String name = getGroupColumnName(yc);
				name = ShowRule.getColumnDfValue(this.getAppId(), I18nRes.findValue("_bpm.portal", "图表"), me,
						yshowRule, name, "TEXT");
				name = showRule.getColumnShowRuleValue(getMe(), yshowRule, yc, name, null);
				jo.put("text", name);
				indicator.add(jo);
				k++;
			}
			radar.put("indicator", indicator);
			this.putArrayObj(option, nodeIndex, "radar", radar);
		}
	}

	/**
	 * Per-data-point hook, called only by buildPieDataAndChart. It does nothing by default.
	 */
	protected void buildingPutDataParam(JSONObject setOpt, JSONObject getOpt, JSONObject option, int nodeIndex,
			int seriesIndex, int dataIndex) {

	}

	/**
	 * Per-series hook. nodeIndex selects the node's coordinate entries and seriesIndex 0 marks the
	 * node's first series.
	 */
	protected abstract void buildingPutVal(JSONObject setOpt, JSONObject getOpt, JSONObject option, int nodeIndex,
			int seriesIndex);

	protected void buildOtherOption(JSONArray dataSetting, JSONObject optionset) {

	}

	/**
	 * First swaps xAxis[i] and yAxis[i] for every node i recorded as "v" in rotateMap. Series keep
	 * their axis indices, so they are drawn against the swapped axes. Then, when plugin params
	 * exist, ReportPlugin applies them with the default config.
	 */
	protected void buildPluginsParams(JSONObject baseOpt, JSONArray dataSetting, JSONObject option) {
		JSONArray xaxisArray = option.getJSONArray("xAxis");
		if (xaxisArray != null && rotateMap.size() > 0) {
			JSONArray yaxisArray = option.getJSONArray("yAxis");
			for (int i = 0, size = xaxisArray.size(); i < size; i++) {
				String rotate = rotateMap.get(i);
				if (rotate != null && "v".equals(rotate)) {
					JSONObject temp = xaxisArray.getJSONObject(i);
					xaxisArray.set(i, yaxisArray.getJSONObject(i));
					yaxisArray.set(i, temp);
				}
			}
		}
		if (baseOpt == null) {
			return;
		}
		ReportPlugin rp = new ReportPlugin(getDefaultConfig(null));
		rp.buildPlugInsOption(baseOpt, option, dataSetting);
	}

	/**
	 * Used only by the designer. Missing settings become {"type":"pie"} and a missing chartOption
	 * becomes the cached default config for that type.
	 */
	private JSONObject getDefaultOrSetConfig() {
		JSONObject set = getChartSetting();
		if (set == null) {
			set = new JSONObject();
			set.put("type", "pie");
		}
		JSONObject option = set.getJSONObject("chartOption");
		if (option == null) {
			set.put("chartOption", getDefaultConfig(set.getString("type")));
		}
		return set;
	}

	/**
	 * 获取图表类型选择的html
	 * 
	 * @param type
	 * @return
	 */
	private StringBuilder getChartTypeHtml(String type) {
		StringBuilder html = new StringBuilder();
		DWGlobalConfigCache.getCache();
		HashMap<String, GlobalChartReport> chartReport = DWGlobalConfigCache.getModel().getChartReport();
		Set set = chartReport.entrySet();
		Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);
		Arrays.sort(entries, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				int key1 = ((GlobalChartReport) ((Map.Entry) arg0).getValue()).getIndex();
				int key2 = ((GlobalChartReport) ((Map.Entry) arg1).getValue()).getIndex();
				return Integer.valueOf(key1).compareTo(key2);
			}
		});

		html.append("<div id=\"selectRType\" class=\"selectRType\">");
		for (int i = 0, size = entries.length; i < size; i++) {
			String t = (String) entries[i].getKey();
			String name = chartReport.get(t).getName();
			String img = "<img  src=\"../apps/_bpm.platform/img/model/show-" + t + ((t.equals(type)) ? "-sel" : "")
					+ ".png\"/>";
			html.append("<div class=\"node ").append((t.equals(type)) ? " sel" : "")
					.append((i == size - 1) ? " last" : "").append("\" value=\"").append(t).append("\">").append(img)
					.append("<span>").append(name).append("</span></div>");
		}
		html.append("</div>");
		return html;
	}

	public abstract String getChartDesignHTML();

	/**
	 * Alias prefix for the bar pivot columns. The caller appends the category index.
	 */
	public String getAsKey(int i) {
		return "DW_R_KEY" + i;
	}

	/**
	 * Builds the alias by removing parentheses and dots and adding "d": "SUM(O.AMOUNT)" gives
	 * "SUMOAMOUNTd". It leaves its DWQueryModel in the shared params and removes nodeConfig after
	 * the query.
	 */
	@Deprecated
	protected JSONArray getCategoryByColumn(String column, final JSONObject datat) {
		JSONObject cond = null;
		Object o = getExtendParams().get("condition");
		if (o != null) {
			String condstr = (String) o;
			if (!"".equals(condstr)) {
				cond = JSONObject.parseObject(condstr);
			}
		}
		DWQueryModel dwQueryModel = new DWQueryModel(getColumns());
		ReportColumn rc = new ReportColumn(datat, column, false);
		dwQueryModel.setCategory(rc.getFieldName());
		rc.setAsField(rc.getFieldName().replaceAll("[\\)\\(\\.]", "") + "d");
		dwQueryModel.setWillgetValue(rc);
		getExtendParams().put("DWQueryModel", dwQueryModel);
		getExtendParams().put("nodeConfig", datat);
		JSONObject result = getReportData(me, getView(), cond);
		JSONArray datas = result.getJSONArray("items");
		getExtendParams().remove("nodeConfig");
		return datas;
	}

	/**
	 * Fetches distinct values of one column through getReportData with the current "condition",
	 * which may be a JSONObject or a JSON string. It overwrites DWQueryModel and clears nodeConfig
	 * in the shared params; the map, scatter and radar builders set both again after calling it.
	 */
	private JSONArray getCategoryByColumn(ReportColumn columnField) {
		JSONObject cond = null;
		Object o = getExtendParams().get("condition");
		if (o != null) {
			if (o instanceof JSONObject) {
				cond = (JSONObject) o;
			} else {
				String condstr = (String) o;
				if (!"".equals(condstr)) {
					cond = JSONObject.parseObject(condstr);
				}
			}
		}
		DWQueryModel dwQueryModel = new DWQueryModel(getColumns());
		dwQueryModel.setCategory(columnField.getSqlName());
		dwQueryModel.setWillgetValue(columnField);
		ShowRule showRule = new ShowRule(getMe(), getAppId());
		showRule.setExpData(true);
		dwQueryModel.setShowRule(showRule);
		getExtendParams().put("DWQueryModel", dwQueryModel);
		JSONObject result = getReportData(me, getView(), cond);
		JSONArray datas = result.getJSONArray("items");
		getExtendParams().remove("nodeConfig");
		return datas;
	}

	/**
	 * Merges URL conditions into cond.likeC. An existing likeC list is appended to (or created),
	 * and with no condition at all a new {"cond":{"likeC":[…]}} is built.
	 */
	public JSONObject getPieData() {
		JSONObject cond = getCondByExtendParams(getExtendParams());
		JSONArray urlCondition = getCondition();
		if (urlCondition != null) {
			if (cond != null) {
				if (cond.getJSONObject("cond") != null) {
					JSONObject jo = cond.getJSONObject("cond");
					if (jo == null) {
						jo = new JSONObject();
					}
					JSONArray ja = jo.getJSONArray("likeC");
					if (ja == null) {
						ja = new JSONArray();
						jo.put("likeC", ja);
					}
					ja.addAll(urlCondition);
				}
			} else {
				cond = new JSONObject();
				JSONObject jo = new JSONObject();
				jo.put("likeC", urlCondition);
				cond.put("cond", jo);
			}
		}
		return getReportData(me, getView(), cond);
	}

	/**
	 * Gets the statement from the view's datagrid, runs @-script evaluation on it, hands the
	 * engine's collected SQL parameters back to the datagrid, and lets the user format-SQL event
	 * rewrite it. The result is run with the query model from the shared params. Data access
	 * errors are rethrown as they are, and other failures are wrapped in AWSException.
	 */
	public JSONObject getReportData(UserContext me, DataView view, JSONObject condition) {
		AbstractDataGrid datagrid = view.getDatagrid();
		AbstractDataGrid dg = view.getDatagrid();
		DataSourceEngine dse = new DataSourceEngine();
		DWQueryModel dwQueryModel = (DWQueryModel) getExtendParams().get("DWQueryModel");
		String sql = SDK.getRuleAPI().executeAtScript(datagrid.getStatement(me, view, condition, dse), me);
		view.getDatagrid().setSqlParams(dse.getSqlParams());
		String userFormatSql = DataWindowEvent.executeFormatSQLEvent(me, dg.getEvent(), view, sql);
		try {
			return dse.getReportData(userFormatSql, dwQueryModel, getReportSetting());
		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AWSException(e);
		}
	}

	/**
	 * Assembles report SQL from the report data source and the runtime query model in the shared
	 * params. When the setting, source config or data source is missing, it returns an info page
	 * string instead of SQL.
	 */
	public String getPieStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
		DWQueryModel dwQueryModel = (DWQueryModel) getExtendParams().get("DWQueryModel");// 从运行时查询
		JSONObject nodeConfig = null != getExtendParams().get("nodeConfig")
				? (JSONObject) getExtendParams().get("nodeConfig")
				: null;
		// 获取运行时的group列
		String category = dwQueryModel != null ? dwQueryModel.getCategory() : null;
		Map<String, ReportColumn> runTimeGroupColumn = dwQueryModel != null ? dwQueryModel.getGroupColumn() : null;
		List<ReportColumn> runTimeGetValue = dwQueryModel != null ? dwQueryModel.getValue() : null;
		JSONObject set = this.getReportSetting();

		if (set == null) {
			return getPage(I18nRes.findValue("_bpm.portal", "数据源不存在"),
					I18nRes.findValue("_bpm.portal", "请确认是否配置数据源"), "info");
		}
		JSONObject sourceConfig = set.getJSONObject("sourceConfig");
		if (sourceConfig == null) {

			return getPage(I18nRes.findValue("_bpm.portal", "数据源不存在"),
					I18nRes.findValue("_bpm.portal", "请确认是否配置数据源"), "info");
		}
		JSONObject dataSource = sourceConfig.getJSONObject("dataSource");
		if (dataSource == null) {
			return getPage(I18nRes.findValue("_bpm.portal", "数据源不存在"),
					I18nRes.findValue("_bpm.portal", "请确认是否配置数据源"), "info");
		}
		StringBuilder reportStr = new StringBuilder();
		String sqlType = dataSource.getString("type");
		StringBuilder groupStr = new StringBuilder();
		StringBuilder sortStr = new StringBuilder();
		StringBuilder selectStr = new StringBuilder();
		JSONArray groupColumn = sourceConfig.getJSONArray("groupColumn");
		JSONArray sortColumn = getArrayByPath(nodeConfig, new String[] { "orderRule", "orderList" });
		Map<String, String> groupColumnFlag = new HashMap<String, String>();
		if (groupColumn != null) {
			int m = 0;
			for (int i = 0, size = groupColumn.size(); i < size; i++) {
				JSONObject jo = groupColumn.getJSONObject(i);
				String field = getQueryFieldByObj(jo);
				String type = jo.getString("type");
				Boolean isGroup = jo.getBoolean("COLUMN_GROUP");
				// The stored COLUMN_GROUP flag is overridden: a column is grouped only if the
				// runtime query model has a column for this field marked as group.
				ReportColumn rc = runTimeGroupColumn.get(field);
				isGroup = rc != null ? rc.isGroup() : false;
				if (isGroup) {
					groupColumnFlag.put(field, "true");
					if (m == 0) {
						groupStr.append(" GROUP BY ").append(rc.getSqlName());
						m++;
					} else {
						groupStr.append(",").append(rc.getSqlName());
					}
				}
				// Without runtime value columns, the select list comes from the stored group
				// columns through buildSelectSql. With them, it is exactly those columns with
				// their aliases.
				if (runTimeGetValue == null) {
					buildSelectSql(selectStr, type, field, isGroup);
				}
			}
			if (runTimeGetValue != null) {
				int k = 0;
				for (int i = 0, size = runTimeGetValue.size(); i < size; i++) {
					ReportColumn rc = runTimeGetValue.get(i);
					if (k != 0) {
						selectStr.append(",");
					}
					selectStr.append(" ").append(rc.getSqlName());
					if (!UtilString.isEmpty(rc.getAsField())) {
						selectStr.append(" as ").append(rc.getAsField());
					}
					k++;
				}
			}
		}
		if (sortColumn != null) {
			int count = 0;
			for (int i = 0, size = sortColumn.size(); i < size; i++) {
				JSONObject jo = sortColumn.getJSONObject(i);
				String field = getQueryFieldByObj(jo);
				// Without a category, a sort field that is neither grouped nor an aggregate like
				// "SUM(x)" is added to GROUP BY so it can appear in ORDER BY. With a category,
				// only sort fields equal to it or ending in ".<category>" are kept.
				if (UtilString.isEmpty(category)) {
					if (groupColumnFlag.size() > 0 && UtilString.isEmpty(groupColumnFlag.get(field))
							&& !field.matches(".*\\(.*\\)")) {
						groupStr.append(",").append(field);
					}
				} else {
					if (!field.equals(category) && field.indexOf("." + category) == -1) {
						continue;
					}
				}
				if (count == 0) {
					count++;
					sortStr.append(" ORDER BY ").append(field).append(" ").append(jo.getString("sort"));
				} else {
					sortStr.append(",").append(field).append(" ").append(jo.getString("sort"));
				}
			}
		}
		// Category (distinct value) queries replace the select list with DISTINCT(category)
		// aliased to the first value column and drop GROUP BY. The first value column must
		// therefore exist.
		if (!UtilString.isEmpty(category)) {
			selectStr = new StringBuilder(
					"DISTINCT(" + category + ") as " + runTimeGetValue.get(0).getAsField());
			groupStr = new StringBuilder();
		}
		if ("bo".equals(sqlType)) {
			if (selectStr.length() == 0) {
				selectStr.append(" * ");
			}
			StringBuilder tableStr = new StringBuilder();
			StringBuilder relationStr = new StringBuilder();
			String extendSQL = dataSource.getString("extendSQL");
			String formId = dataSource.getString("formId");
			List<BOModel> boModelList = getDatasourceByFormId(formId);
			String preTableTemp = "";
			boolean isFirstFlag = true;

			// Tables are chosen by substring match of each BO name in the select text, and later
			// tables join the previous one on BINDID. With A and B selected this gives FROM A,B
			// WHERE 1=1 AND A.BINDID=B.BINDID.
			for (int i = 0, size = boModelList.size(); i < size; i++) {
				BOModel bm = boModelList.get(i);
				if (selectStr.toString().contains(bm.getName())) {
					if (isFirstFlag) {
						tableStr.append(bm.getName());
						isFirstFlag = false;
					} else {
						tableStr.append(",").append(bm.getName());
						relationStr.append(" AND ").append(preTableTemp).append(".BINDID=").append(bm.getName())
								.append(".BINDID ");
					}
					preTableTemp = bm.getName();
				}
			}
			String sqlWhere = dse.getSQLWhereConditionAll(me, formId, condition, view);
			reportStr.append("SELECT ").append(selectStr).append(" FROM ").append(tableStr);
			reportStr.append(" WHERE 1=1 ").append(relationStr).append(sqlWhere).append(" ")
					.append(UtilString.isEmpty(extendSQL) ? "" : " AND " + extendSQL).append(groupStr)
					.append(sortStr);
		} else if ("sql".equals(sqlType)) {
			// For custom SQL, GROUP BY and ORDER BY are merged through changeOrderBy, and the
			// "???" placeholder is replaced with 1=1 plus the generated conditions.
			String sql = dataSource.getString("sql");
			if (groupStr.length() > 0) {
				sql = changeOrderBy(sql, groupStr.toString().replace("GROUP BY ", ""), "group");
			}
			if (sortStr.length() > 0) {
				sql = changeOrderBy(sql, sortStr.toString().replace("ORDER BY ", ""), "order");
			}
			String sqlWhere = dse.getSQLWhereConditionAll(me, this.getColumns(), condition, view);
			if (sqlWhere.length() > 0) {
				sql = sql.replaceAll("\\u003F\\u003F\\u003F", "1=1" + sqlWhere);
			} else {
				sql = sql.toString().replaceAll("\\u003F\\u003F\\u003F", "1=1");
			}
			String sqlUp = sql.toUpperCase();
			reportStr.append(sql);
			if (selectStr.length() > 0) {
				// Replaces the text between the first "SELECT " and the first " FROM", located
				// case-insensitively through an uppercase copy, with the built select list.
				// Subqueries before the main FROM would shift these positions.
				reportStr.replace(sqlUp.indexOf("SELECT ") + "SELECT ".length(), sqlUp.indexOf(" FROM"),
						selectStr.toString());
			}
		}
		return reportStr.toString();

	}

	/**
	 * Appends one column's select text. Grouped field "O.AMOUNT" with type "SUM" gives "O.AMOUNT,
	 * SUM(O.AMOUNT)". "COUNTDISTINCT" on "O.ID" gives " COUNT(DISTINCT O.ID) as
	 * COUNTDISTINCTOID". type must not be null, since a switch on a null String throws.
	 */
	protected void buildSelectSql(StringBuilder selectStr, String type, String field, boolean isGroup) {
		StringBuilder selectStrTemp = new StringBuilder();
		if (isGroup) {
			selectStrTemp.append(field);
		}
		if (selectStrTemp.length() != 0 && !UtilString.isEmpty(type)) {
			selectStrTemp.append(",");
		}
		switch (type) {
		case "COUNT":
			selectStrTemp.append(" ").append(type).append("(").append(field).append(")");
			break;
		case "COUNTDISTINCT":
			selectStrTemp.append(" ").append("COUNT").append("(DISTINCT ").append(field).append(") as ").append(" ")
					.append(type).append(field.replace(".", ""));
			break;
		case "SUM":
			selectStrTemp.append(" ").append(type).append("(").append(field).append(")");
			break;
		case "MAX":
			selectStrTemp.append(" ").append(type).append("(").append(field).append(")");
			break;
		case "MIN":
			selectStrTemp.append(" ").append(type).append("(").append(field).append(")");
			break;
		case "AVG":
			selectStrTemp.append(" ").append(type).append("(").append(field).append(")");
			break;
		default:
			break;
		}
		// Separates this column's text from what the list already holds.
		if (selectStrTemp.length() > 0 && selectStr.length() > 0) {
			selectStr.append(" , ");
		}
		selectStr.append(selectStrTemp);
	}

	public abstract JSONObject getData();

	/**
	 * Renders the runtime chart. The option is built only when the searcher's default search is 0,
	 * otherwise an empty option is sent. The script then assigns the option, the escaped
	 * extendJSON, one per-node extendJSON entry (an empty object when unset, keeping node
	 * positions) and the event map.
	 */
	@Override
	public String toString() {
		StringBuilder html = new StringBuilder();
		JSONObject set = this.getChartSetting();
		if (set == null) {
			return getPage(I18nRes.findValue("_bpm.portal", "图表配置信息有误"),
					I18nRes.findValue("_bpm.portal", "未配置图表信息请检查。") + "。", "info");
		}
		JSONObject option = null;
		try {
			option = 0 == getView().getSearcher().getDefaultSerch() ? this.buildDataAndChart(set) : new JSONObject();
		} catch (ReportException e) {
			e.printStackTrace();
			return getPage(I18nRes.findValue("_bpm.portal", "出现错误"), e.getMessage(), "error");
		}
		html.append(this.settingScriptHTML()).append(toExecString());
		html.append("<script>dwChartBuilder.option=").append(option.toString());
		html.append(";\ndwChartBuilder.extendJSON = \"")
				.append(JavascriptEscape.escape(set.getString("extendJSON"))).append("\";");
		JSONArray ja = getArrayByPath(set, new String[] { "chartDataSet", "dataSetting" });
		JSONArray seriesExtendJSON = new JSONArray();
		if (ja != null) {
			for (int i = 0, size = ja.size(); i < size; i++) {
				JSONObject jo = ja.getJSONObject(i);
				JSONObject jo2 = new JSONObject();
				if (!UtilString.isEmpty(jo.getString("extendJSON"))) {
					jo2.put("extendJSON", jo.getString("extendJSON"));
				}
				seriesExtendJSON.add(jo2);
			}
		}
		html.append(";\ndwChartBuilder.seriesExtendJSON = ").append(seriesExtendJSON.toJSONString()).append(";");
		html.append(";\ndwChartBuilder.events = ").append(getChartEvent(set)).append(";");
		html.append("</script>");
		return html.toString();
	}

	public abstract String settingScriptHTML();

	public abstract String toExecString();

	/**
	 * Returns the data source columns through DesignConfigReport, or [] when there is no report
	 * setting, no data source or no result.
	 */
	public JSONArray getReportAllColumns() {
		JSONArray allColumns = new JSONArray();
		JSONObject dataSetting = this.getReportSetting();
		if (dataSetting != null) {
			JSONObject sourceconfig = dataSetting.getJSONObject("sourceConfig");
			JSONObject dataSource = sourceconfig.getJSONObject("dataSource");
			if (dataSource != null) {
				DesignConfigReport dcr = new DesignConfigReport(getMe(), this.getAppId(), getView().getId(),
						getProcessGroupId());
				JSONArray ja = dcr.getReportDataColumnByParams(dataSource);
				if (ja != null) {
					allColumns = ja;
				}
			}
		}
		return allColumns;
	}

	/**
	 * 根据字段名称获取分组列的标题
	 * 
	 * @param name
	 * @return
	 */
	private String getGroupColumnName(String name) {
		JSONObject dataSetting = this.getReportSetting();
		JSONObject sourceconfig = dataSetting.getJSONObject("sourceConfig");
		JSONArray groupColumn = sourceconfig.getJSONArray("groupColumn");
		if (groupColumn != null) {
			String type = "";
			if (name.indexOf("(") > -1) {
				type = name.replaceAll("^(.*)\\(.*", "$1");
			}
			// 取括号内的字段
			name = name.replaceAll("^.*\\((.*)\\)", "$1");
			for (int i = 0, size = groupColumn.size(); i < size; i++) {
				JSONObject cset = groupColumn.getJSONObject(i);
				String field = cset.getString("field");
				// Matches either the table-qualified or the alias-qualified form unless the stored
				// field is already qualified.
				String tableNamefield = field.indexOf(".") > -1 ? field
						: cset.getString("tableName") + "." + field;
				String tableNameAliasfield = field.indexOf(".") > -1 ? field
						: cset.getString("tableNameAlias") + "." + field;
				Boolean isGroup = cset.getBoolean("COLUMN_GROUP") == null ? false
						: cset.getBoolean("COLUMN_GROUP");
				if ((tableNamefield.equals(name) || tableNameAliasfield.equals(name))
						&& (isGroup || type.equals(cset.getString("type")))) {
					return cset.getString("title");
				}
			}
		}
		return null;
	}

	/**
	 * A comma list is valid when at least one part resolves to a group column title. Null or empty
	 * input is invalid.
	 */
	protected boolean isValidByColumns(String field) {
		boolean isValid = false;
		if (UtilString.isEmpty(field)) {
			return isValid;
		}
		String[] fs = field.split(",");
		for (int i = 0, size = fs.length; i < size; i++) {
			if (null != getGroupColumnName(fs[i])) {
				isValid = true;
				break;
			}
		}
		return isValid;
	}

	/**
	 * 根据计算方式获取名称
	 * 
	 * @param type
	 * @return
	 */
	public static String getNameByCountType(String type) {
		// 根据计算不同计算方式获取名称
		String name = "";
		switch (type) {
		case "COUNT":
			name = I18nRes.findValue("_bpm.portal", "计数");
			break;
		case "COUNTDISTINCT":
			name = I18nRes.findValue("_bpm.portal", "不重复计数");
			break;
		case "SUM":
			name = I18nRes.findValue("_bpm.portal", "求和");
			break;
		case "MAX":
			name = I18nRes.findValue("_bpm.portal", "最大值");
			break;
		case "MIN":
			name = I18nRes.findValue("_bpm.portal", "最小值");
			break;
		case "AVG":
			name = I18nRes.findValue("_bpm.portal", "平均值");
			break;
		default:
		}
		return name;
	}

	/**
	 * 根据路径获取对应的值，如xAxis.array0.data.array0.name
	 * 
	 * @param opt json对象
	 * @param paramsPath 路径
	 * @return
	 */
	public static String getStringByPath(final JSONObject opt, final String... paramsPath) {
		JSONObject temp = opt;
		JSONArray tempa = null;
		for (int i = 0, size = paramsPath.length; i < size; i++) {
			if (temp == null) {
				return "";
			}
			String key = paramsPath[i];
			if (key.matches("^array[0-9]+$")) {
				if (tempa == null) {
					return "";
				}
				temp = tempa.getJSONObject(Integer.parseInt(key.replace("array", "")));
			} else {
				if (size - 1 == i) {
					return temp.getString(key);
				}
				String tempkey = paramsPath[i + 1];
				if (tempkey.matches("^array[0-9]+$")) {
					tempa = temp.getJSONArray(key);
				} else {
					temp = temp.getJSONObject(key);
				}
			}
		}
		return "";
	}

	/**
	 * 设置json根据路径设置值,路径对应的值是字符串如xAxis.array0.data.array0.name
	 * 
	 * @param opt
	 * @param value
	 * @param paramsPath
	 */
	public static void setStringByPath(final JSONObject opt, final String value, final String[] paramsPath) {
		JSONObject temp = opt;
		JSONArray tempa = null;
		for (int i = 0, size = paramsPath.length; i < size; i++) {
			String key = paramsPath[i];
			if (key.matches("^array[0-9]+$")) {
				temp = tempa.getJSONObject(Integer.parseInt(key.replace("array", "")));
			} else {
				if (size - 1 == i) {
					String trimVal = value == null ? null : value.trim();
					if (value != null && trimVal.startsWith("$EVAL[") && trimVal.endsWith("]")) {
						temp.put(key, new FuncCustom(trimVal.replaceAll("^\\$EVAL\\[(.*)\\]$", "$1")));
					} else {
						temp.put(key, value);
					}
					return;
				}
				String tempkey = paramsPath[i + 1];
				if (tempkey.matches("^array[0-9]+$")) {
					tempa = temp.getJSONArray(key);
					if (tempa == null) {
						tempa = new JSONArray();
						temp.put(key, tempa);
					}
				} else {
					JSONObject tempk = temp.getJSONObject(key);
					if (tempk == null) {
						tempk = new JSONObject();
						temp.put(key, tempk);
					}
					temp = tempk;
				}
			}
		}
	}

	/**
	 * 根据路径获取对应的json对象，如xAxis.array0
	 * 
	 * @param opt json对象
	 * @param paramsPath 路径
	 * @return
	 */
	public static JSONObject getJsonByPath(final JSONObject opt, final String[] paramsPath) {
		JSONObject temp = opt;
		JSONArray tempa = null;
		for (int i = 0, size = paramsPath.length; i < size; i++) {
			if (temp == null) {
				return null;
			}
			String key = paramsPath[i];
			if (key.matches("^array[0-9]+$")) {
				if (tempa == null) {
					return null;
				}
				temp = tempa.getJSONObject(Integer.parseInt(key.replace("array", "")));
				if (size - 1 == i) {
					return temp;
				}
			} else {
				if (size - 1 == i) {
					return temp.getJSONObject(key);
				}
				String tempkey = paramsPath[i + 1];
				if (tempkey.matches("^array[0-9]+$")) {
					tempa = temp.getJSONArray(key);
				} else {
					temp = temp.getJSONObject(key);
				}
			}
		}
		return null;
	}

	/**
	 * 根据路径获取json数组
	 * 
	 * @param opt
	 * @param paramsPath
	 * @return
	 */
	public static JSONArray getArrayByPath(final JSONObject opt, final String... paramsPath) {
		JSONObject temp = opt;
		JSONArray tempa = null;
		for (int i = 0, size = paramsPath.length; i < size; i++) {
			if (temp == null) {
				return null;
			}
			String key = paramsPath[i];
			if (key.matches("^array[0-9]+$")) {
				if (tempa == null) {
					return null;
				}
				temp = tempa.getJSONObject(Integer.parseInt(key.replace("array", "")));
			} else {
				if (size - 1 == i) {
					return temp.getJSONArray(key);
				}
				String tempkey = paramsPath[i + 1];
				if (tempkey.matches("^array[0-9]+$")) {
					tempa = temp.getJSONArray(key);
				} else {
					temp = temp.getJSONObject(key);
				}
			}
		}
		return null;
	}

	/**
	 * Skips null and "". A string that parses as a JSON array, such as "[\"50%\",\"60%\"]", is
	 * stored as an array. Otherwise, e.g. "70%", the parse error is swallowed and the string is
	 * stored.
	 */
	public static void softPutVal(final JSONObject opt, final String key, Object value) {
		if (value != null) {
			JSONArray ja = null;
			if (value instanceof String) {
				String valStr = String.valueOf(value);
				if (!valStr.equals("")) {
					try {
						ja = JSONArray.parseArray(valStr);
					} catch (Exception e) {
					}
					if (ja != null) {
						opt.put(key, ja);
					} else {
						opt.put(key, value);
					}
				}
			} else {
				opt.put(key, value);
			}
		}
	}

	/**
	 * Chosen over the Object overload for JSONArray arguments. It stores the array only when
	 * UtilString.isEmpty reports it as not empty.
	 */
	public static void softPutVal(final JSONObject opt, final String key, JSONArray value) {
		if (!UtilString.isEmpty(value)) {
			opt.put(key, value);
		}
	}

	/**
	 * 强制put 当value为空时删除key
	 * 
	 * @param opt
	 * @param key
	 * @param value
	 */
	public static void hardPutVal(final JSONObject opt, final String key, Object value) {
		// Non-string values such as Boolean false are stored as they are. Only null and "" remove
		// the key.
		if (value != null) {
			if (value instanceof String && "".equals(value)) {
				opt.remove(key);
			} else {
				opt.put(key, value);
			}
		} else {
			opt.remove(key);
		}
	}

	/**
	 * Chosen for JSONObject arguments; stores only when not empty.
	 */
	public static void softPutVal(final JSONObject opt, final String key, final JSONObject value) {
		if (!UtilString.isEmpty(value)) {
			opt.put(key, value);
		}
	}

	/**
	 * An index at or past the end appends, so index 3 on a one-element array lands at position 1.
	 * An existing index has the value's keys merged into the element already there.
	 */
	protected void putArrayObj(JSONObject opt, int index, String key, JSONObject value) {
		JSONArray ja = opt.getJSONArray(key);
		if (ja == null) {
			ja = new JSONArray();
			opt.put(key, ja);
		}
		if (ja.size() <= index) {
			ja.add(value);
		} else {
			JSONObject temp = ja.getJSONObject(index);
			temp.putAll(value);
		}
	}

	/**
	 * 修改sql中order by栏位，替换成字段，目前支持group和order
	 * 
	 * @param sql
	 * @param str
	 * @param type
	 * @return
	 */
	protected String changeOrderBy(String sql, String str, String type) {
		String regex = "";
		if (isContains(type + "\\s+by", sql)) {
			regex = "(" + type + "\\s+by)(.+?)(\\))";
			String orders = getMatchedString(regex, sql);
			if (orders == null) {
				regex = "(" + type + "\\s+by)(.+)($)";
				// quoteReplacement keeps any "$" or "\" in the new column list literal.
				sql = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(sql)
						.replaceFirst("$1" + Matcher.quoteReplacement(" " + str));
			}
			return sql;
		} else {
			return sql + " " + type.toUpperCase() + " BY " + str;
		}
	}

	/**
	 * Returns capture group 2 of the first case-insensitive match, or null.
	 */
	private String getMatchedString(String regex, String sql) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);
		if (matcher.find()) {
			return matcher.group(2);
		}
		return null;
	}

	private boolean isContains(String regex, String sql) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);
		return matcher.find();
	}

	/**
	 * Qualifies a bare field with the table alias, or the table name when there is no alias:
	 * "AMOUNT" with alias "O" gives "O.AMOUNT". A field already containing "." is returned
	 * unchanged.
	 */
	protected String getQueryFieldByObj(JSONObject jo) {
		String field = jo.getString("field");
		if (field.indexOf(".") > -1) {
			return field;
		} else {
			String tableName = jo.getString("tableName");
			String tableNameAlias = jo.getString("tableNameAlias");
			String queryPrefix = UtilString.isEmpty(tableNameAlias) ? tableName : tableNameAlias;
			return queryPrefix + "." + field;
		}
	}

	/**
	 * 获取表达式中的字段
	 * 
	 * @param formula
	 * @return
	 */
	protected List<String> getFieldByFormula(String formula) {
		if (formula == null) {
			return new ArrayList<String>();
		}
		List<String> fields = new ArrayList<String>();
		String REGEX = "\\$\\[.+?\\]";
		Pattern pattern = Pattern.compile(REGEX);
		Matcher matcher = pattern.matcher(formula);
		// 字段中不能包含其他的$[XXXXX]符号
		while (matcher.find()) {
			String $field = matcher.group();
			fields.add($field);
		}
		return fields;
	}

	/**
	 * json copy，带“;”的字符串按dataIndex取其中一项
	 * 
	 * @param jsonObject
	 * @param nodeIndex
	 * @param seriesIndex
	 * @param dataIndex
	 * @return
	 */
	protected JSONObject copyEachParamOnlyArray(final JSONObject jsonObject, int nodeIndex, int seriesIndex,
			int dataIndex) {
		JSONObject jo = new JSONObject();
		for (Map.Entry<String, Object> es : jsonObject.entrySet()) {
			String key = es.getKey();
			if (es.getValue() instanceof JSONObject) {
				JSONObject j = copyEachParamOnlyArray((JSONObject) es.getValue(), nodeIndex, seriesIndex, dataIndex);
				if (j != null && j.size() > 0) {
					jo.put(key, j);
				}
			} else {
				String vals = null;
				if (es.getValue() instanceof String) {
					vals = (String) es.getValue();
				}
				if (vals != null && vals.indexOf(";") > -1) {
					String[] valArray = vals.split(";");
					jo.put(key, valArray[dataIndex % valArray.length]);
				} else {
					jo.put(key, es.getValue());
				}
			}
		}
		return jo;
	}

	/**
	 * Both branches store the value unchanged, so the copy mirrors the input except that nested
	 * objects are rebuilt and empty nested objects are dropped.
	 */
	protected JSONObject copyEachParamOnlySingle(final JSONObject jsonObject, int nodeIndex, int seriesIndex) {
		JSONObject jo = new JSONObject();
		for (Map.Entry<String, Object> es : jsonObject.entrySet()) {
			String key = es.getKey();
			if (es.getValue() instanceof JSONObject) {
				JSONObject j = copyEachParamOnlySingle((JSONObject) es.getValue(), nodeIndex, seriesIndex);
				if (j != null && j.size() > 0) {
					jo.put(key, j);
				}
			} else {
				String vals = null;
				if (es.getValue() instanceof String) {
					vals = (String) es.getValue();
				}
				if (vals != null && vals.indexOf(";") == -1) {
					jo.put(key, vals);
				} else {
					jo.put(key, es.getValue());
				}
			}
		}
		return jo;
	}

	/**
	 * json copy，带“;”的字符串按dataIndex取其中一项
	 * 
	 * @param jsonObject
	 * @param nodeIndex
	 * @param seriesIndex
	 * @param dataIndex
	 * @return
	 */
	protected JSONObject copyEachParamArray(final JSONObject jsonObject, int nodeIndex, int seriesIndex, int dataIndex) {
		JSONObject jo = new JSONObject();
		for (Map.Entry<String, Object> es : jsonObject.entrySet()) {
			String key = es.getKey();
			if (es.getValue() instanceof JSONObject) {
				JSONObject j = copyEachParamArray((JSONObject) es.getValue(), nodeIndex, seriesIndex, dataIndex);
				if (j != null && j.size() > 0) {
					jo.put(key, j);
				}
			} else {
				String vals = null;
				if (es.getValue() instanceof String) {
					vals = (String) es.getValue();
				}
				if (vals != null && vals.indexOf(";") > -1) {
					String[] valArray = vals.split(";");
					jo.put(key, valArray[dataIndex % valArray.length]);
				} else {
					jo.put(key, es.getValue());
				}
			}
		}
		return jo;
	}
}
