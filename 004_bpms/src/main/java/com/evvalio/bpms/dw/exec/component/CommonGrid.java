/*
 * Renders a report view as an HTML grid in two halves: a frozen-column pair of tables (header
 * table_1, body table_3) and a scrolling pair (table_2, table_4), plus inline scripts carrying
 * per-row data and paging settings. getHeaderDatas builds the header rows and fills the shared
 * sortColumns and hiddenValueColumns lists. getBodyDatas then reads one page of records in that
 * column order and adds subtotal and total rows. getTheadHtml and getTbodyHtml turn these JSON
 * cell arrays into HTML that still holds width and colgroup tokens. initColgroup must run after
 * both, because the tokens are replaced with widths computed from sortColumns and the possibly
 * widened freeze count.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.dw.design.util.ReportUtil;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.common.currency.FormUIComponentCurrencyImpl;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonGrid extends AbstractDataGrid {

	/**
	 * Paging block from the last successful getBodyDatas query; null until then, which leaves the
	 * print footer's from/to blank.
	 */
	private JSONObject pageInfo;

	/**
	 * Row count parsed from pageInfo; stays 0 when the query returns an error or has not run.
	 */
	private int total = 0;
	/**
	 * Pixel widths summed by initColgroup for the frozen (1) and scrolling (2) tables; they
	 * replace the table_1_width and table_2_width tokens in the built HTML.
	 */
	private double table_1_width = 0;
	private double table_2_width = 0;
	/**
	 * Header nesting depth; reset by getHeaderDatas, raised by parseHeader, then overwritten with
	 * the value from doParserMultiHeader.
	 */
	private int maxDeep = 0;
	/**
	 * Columns in display order, appended while headers are built; body cells, subtotal and total
	 * rows, and colgroups all follow this order. Nothing here clears it.
	 */
	private List<Column> sortColumns = new ArrayList<Column>();
	/**
	 * Hidden columns flagged as used-value; their values are carried in each row's hiddenValue and
	 * end up in reportData, not in visible cells.
	 */
	private List<Column> hiddenValueColumns = new ArrayList<Column>();
	/**
	 * When set, its keys are the field names to export: it limits which columns are built and
	 * switches getShowRuleValue to its export branch.
	 */
	private JSONObject exportJson;
	/**
	 * Map from each body row's generated rowId to that row's field values, filled by getTbodyHtml
	 * and written into the page as the reportData script variable.
	 */
	private JSONObject reportData = new JSONObject();

	/**
	 * Col elements for the frozen and scrolling tables, appended by initColgroup and substituted
	 * for the %colgroup_1% and %colgroup_2% tokens.
	 */
	private StringBuilder colgroup_1 = new StringBuilder();
	private StringBuilder colgroup_2 = new StringBuilder();

	public CommonGrid(UserContext me) {
		super(me);
	}

	/**
	 * 返回该表中数据总数
	 * 
	 * @return
	 */
	public int getTotal() {
		return total;
	}

	public void setExportJson(JSONObject exportJson) {
		this.exportJson = exportJson;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		DataView view = getView();
		// The report setting is escaped JSON; a null parse means nothing is configured, so an info
		// page is returned instead of the grid.
		JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getReportSetting()));
		if (set == null) {
			return getPage(I18nRes.findValue("_bpm.portal", "数据源不存在"), I18nRes.findValue("_bpm.portal", "请确认是否配置数据源"), "info");
		}
		boolean isPrint = view.getDw().isPrinting();
		b.append("<link rel='stylesheet' href='../apps/_bpm.portal/css/dataWindow/client.dw.table.css'>");
		b.append("<script type='text/javascript' src='../apps/_bpm.portal/js/client.dw.report.common.js'></script>");
		if (!me.isMobileClient()) {
			b.append(view.getToolbar().getReportToolBar());
		}
		if (set.containsKey("title")) {
			String title = set.getString("title");
			if (!UtilString.isEmpty(title)) {
				b.append("<div id='title'>").append(SDK.getRuleAPI().executeAtScript(title, me)).append("</div>");
			}
		}
		// Each column with an action config is resolved through ReportUtil; the function text of
		// each resolved item is appended to the script block, and the item is stored under the
		// column's field name.
		HashMap columns = getColumns();

		Iterator it = columns.keySet().iterator();
		JSONObject columnAction = new JSONObject();
		String function = "";
		while (it.hasNext()) {
			Column c = (Column) columns.get(it.next());
			String s = c.getColumnAction();
			if (!UtilString.isEmpty(s)) {
				JSONObject item = JSONObject.parseObject(s);
				item = ReportUtil.getColumnActionItem(item, dw, me);
				if (item != null) {
					function += item.getString("function") + "\n";
					columnAction.put(c.getFieldName(), item);
				}
			}
		}
		b.append("\n<script type='text/javascript'>\n");
		// Placeholder only: it is replaced at the end, after getTbodyHtml has filled reportData.
		b.append("%reportData%\n");
		b.append("var isPrint=").append(isPrint).append(";\n");
		b.append("var columnAction=").append(columnAction).append(";\n");
		b.append(function).append("\n");
		b.append("</script>\n");

		String clazz = "";
		// Missing color or scheme settings default to green and normal, so the container class is,
		// for example, "green normal", or "green normal print" when printing.
		String color = set.containsKey("color") ? set.getString("color") : "green";
		clazz += " " + color;
		String scheme = set.containsKey("scheme") ? set.getString("scheme") : "normal";
		clazz += " " + scheme;
		b.append("<div id='content_div' class='").append(clazz.trim()).append(isPrint ? " print" : "").append("'>");
		if (set.containsKey("header")) {
			b.append("<div id='d_header'>");
			b.append(SDK.getRuleAPI().executeAtScript(set.getString("header"), me));
			b.append("</div>");
		}

		Map params = getExtendParams();
		// The page number defaults to 1 when the pageNow parameter is empty; otherwise it is cast
		// to int, so the stored value must be an Integer.
		int pageNow = UtilString.isEmpty(params.get("pageNow")) ? 1 : (int) params.get("pageNow");
		JSONObject cond = null;
		// A condition passed in the extend params is used as is; otherwise getCondition() is
		// wrapped as {"cond":{"likeC":...}}.
		cond = (JSONObject) getExtendParams().get("condition");
		if (cond == null) {
			JSONObject likeC = new JSONObject();
			likeC.put("likeC", getCondition());
			cond = new JSONObject();
			cond.put("cond", likeC);
		}
		b.append("<div id='table_div'>");
		String tableAlign = set.containsKey("tableAlign") ? set.getString("tableAlign") : "left";
		String tableWidth = set.containsKey("tableWidth") ? set.getString("tableWidth") : "";
		// "totalWidth" inside the style is a token; before returning it becomes the sum of both
		// table widths, for example 40.0 + 480.0 gives "width:520.0px;".
		b.append("<table id='center_Table' class='" + tableAlign + "' style='width:totalWidthpx;'>");
		// Headers must be built before the body, because getHeaderDatas fills sortColumns and
		// hiddenValueColumns, which getBodyDatas reads.
		JSONArray array = getHeaderDatas();
		b.append(getTheadHtml(array));
		if (isAutoSearch()) {
			// With auto search on, rows are queried only when the searcher's default search value
			// is below 1.
			if (view.getSearcher().getDefaultSerch() < 1) {
				array = getBodyDatas(pageNow, cond);
			}
		} else {// 未开启自动查询时不加载数据
			// With auto search off, the default search value is reset and an empty body is
			// rendered, so only the headers appear.
			getView().getSearcher().setDefaultSerch(0);
			array = new JSONArray();
		}
		b.append(getTbodyHtml(array));
		b.append("<tfoot></tfoot>");
		b.append("</table>");
		b.append("</div>");
		if (set.containsKey("footer")) {
			b.append("<div id='d_footer'>");
			b.append(SDK.getRuleAPI().executeAtScript(set.getString("footer"), me));
			b.append("</div>");
		}
		b.append("</div>");
		// The print footer shows the page's from/to range and the total; the on-screen layout gets
		// an empty Pagination container.
		if (isPrint) {
			b.append("<div id='printPagDiv'>");

			String from = pageInfo == null ? "" : pageInfo.getString("from"), to = pageInfo == null ? "" : pageInfo.getString("to");

			b.append(I18nRes.findValue("_bpm.portal", "显示") + " ").append(from).append(" " + I18nRes.findValue("_bpm.portal", "到") + " ").append(to)
					.append(" " + I18nRes.findValue("_bpm.portal", "AWS_DW_条") + "，" + I18nRes.findValue("_bpm.portal", "共") + " ").append(total)
					.append(" " + I18nRes.findValue("_bpm.portal", "AWS_DW_条"));

			b.append("</div>");
		} else {
			b.append("<div id='pagDiv'><div id='Pagination'></div></div>");
		}
		b.append(getConfig());
		String s = b.toString();
		// initColgroup runs only after all HTML is built, because it needs the final sortColumns
		// and a freeze count that getTheadHtml may have widened.
		initColgroup();
		// "totalWidth" is replaced first; the table_1_width and table_2_width tokens do not
		// contain it, so the order of these replacements does not change them.
		s = s.replace("totalWidth", (table_1_width + table_2_width) + "");
		s = s.replace("table_1_width", table_1_width + "").replace("table_2_width", table_2_width + "");
		s = s.replace("%colgroup_1%", colgroup_1.toString()).replace("%colgroup_2%", colgroup_2.toString());
		// The row data is serialized with fastjson's BrowserSecure feature so that the JSON can be
		// placed inside the inline script block.
		s = s.replace("%reportData%", "var reportData = " + JSON.toJSONString(reportData, SerializerFeature.BrowserSecure) + ";\n");
		return s;
	}

	/**
	 * Walks a colModel tree recursively. String entries are skipped. Objects with a title become
	 * group cells that span the colspans and widths of their direct children. Other objects become
	 * one-column leaf cells and append their Column to sortColumns. Example: a group with leaves
	 * of width 80 and 120 gets colspan 2 and width 200. getHeaderDatas ignores the returned array
	 * and relies on the sortColumns side effect.
	 */
	private JSONArray parseHeader(JSONArray header, int deep) {
		deep += 1;
		maxDeep = maxDeep > deep ? maxDeep : deep;
		JSONArray arr = new JSONArray();
		for (int i = 0; i < header.size(); i++) {
			Object o = header.get(i);
			JSONObject item = new JSONObject();
			if (!(o instanceof String)) {
				item = (JSONObject) o;
				if (item.containsKey("title")) {
					JSONObject json = new JSONObject();
					json.put("deep", deep);
					json.put("colspan", 0);
					json.put("width", "0");
					json.put("title", "true");
					json.put("value", item.getString("title"));
					// Children are parsed first so the group's span can be summed from them; a
					// group left with no children is not added, and the depth counters are reduced
					// again.
					JSONArray children = parseHeader(item.getJSONArray("colModel"), deep);
					if (children.size() > 0) {
						arr.add(json);
					} else {
						maxDeep--;
						deep--;
					}
					for (int j = 0; j < children.size(); j++) {
						JSONObject child = children.getJSONObject(j);
						// Only direct children (deep + 1) are summed, because nested groups
						// already carry the totals of their own leaves.
						if (child.getInteger("deep").equals(deep + 1)) {
							json.put("colspan", json.getInteger("colspan") + child.getInteger("colspan"));
							json.put("width", UtilNumber.add(json.getString("width"), child.getString("width")));
						}
					}
					arr.addAll(children);
				} else {
					String field = item.getString("field");
					// In export mode a leaf is kept only when its field is a key of exportJson.
					if (exportJson == null || exportJson.containsKey(field)) {
						Column c = getColumnByField(field);
						sortColumns.add(c);
						JSONObject json = new JSONObject();
						json.put("title", "true");
						json.put("colspan", 1);
						json.put("value", field);
						json.put("deep", deep > 0 ? deep : 1);
						String width = c.getWidth().replaceAll("px", "");
						// A percentage width is converted with the tableWidth setting: "25%" with
						// tableWidth "800" gives 800 * 25 / 100 = "200.0". If tableWidth does not
						// parse, the number is kept without the percent sign. A percent sign at
						// index 0 is not converted.
						if (width.indexOf("%") > 0) {
							DataView view = getView();
							JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getReportSetting()));
							String tableWidth = set.containsKey("tableWidth") ? set.getString("tableWidth") : "";
							width = width.replace("%", "");
							try {
								width = Double.parseDouble(tableWidth) * Integer.parseInt(width) / 100 + "";
							} catch (Exception e) {

							}
						}
						json.put("width", width);
						arr.add(json);
					}
				}
			}
		}

		return arr;
	}

	/**
	 * Linear search of listShowColumns by field; returns null when no column matches.
	 */
	private Column getColumnByField(String field) {
		for (Column c : listShowColumns) {
			if (field.equals(c.getField())) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Builds the header as a list of rows, each row a JSONArray of cell objects that begins with
	 * the sequence-number cell. With a multi-level header config it lays out a maxDeep by
	 * maxLength grid; otherwise it returns a single row of all shown columns. Both paths fill
	 * sortColumns and hiddenValueColumns.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public JSONArray getHeaderDatas() {
		maxDeep = 0;
		JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(getView().getReportSetting()));
		// mergeRows is how many leading columns merge equal consecutive values; when it is
		// nonzero, no header gets the sort marker.
		int mergeRowNum = UtilString.isEmpty(set.get("mergeRows")) ? 0 : set.getInteger("mergeRows");
		String djHeader = getMultiHeaderBase();
		// The outer brackets and empty "" pairs are stripped so that column entries can be spliced
		// in or appended with commas before the text is wrapped in brackets again.
		djHeader = djHeader.replaceAll("(^\\[)|(\\]$)", "").replace("\"\"", "");
		JSONArray arr = new JSONArray();
		JSONObject indexJson = new JSONObject();
		indexJson.put("value", I18nRes.findValue("_bpm.portal", "序号"));
		indexJson.put("type", "NUMBER");
		indexJson.put("index", "true");
		indexJson.put("title", "true");
		indexJson.put("width", "40");
		arr.add(indexJson);
		HashMap columns = getColumns();
		Iterator it = columns.keySet().iterator();

		JSONArray array = new JSONArray();
		if (!UtilString.isEmpty(djHeader)) {
			String nullHeader = I18nRes.findValue("_bpm.portal", "此字段无权访问或未配置");
			String nullHeaderStr = "{title:\"" + nullHeader
					+ "\",width:90,editable: false, hidden:true, align:'center',cellStyles: 'text-align:left;color:black;font-size:12px;'}";
			JSONObject cj = new JSONObject();
			// For each visible column, a quoted "<#FIELD>" placeholder in the config becomes
			// {"field":"FIELD"}; a column with no placeholder is appended at the end, so every
			// visible column appears in the header.
			while (it.hasNext()) {
				Column c = (Column) columns.get(it.next());
				if (c.getIshidden() && c.getIsUsedValue()) {
					hiddenValueColumns.add(c);
				}
				if (isFinalHideAndPublicSet(c)) {
					continue;
				}

				cj.put(c.getField(), c);
				if (djHeader.length() > 0) {
					if (djHeader.indexOf("\"<#" + c.getField() + ">\"") > -1) {
						djHeader = djHeader.replaceAll("\"<#" + c.getField() + ">\"", "{\"field\":\"" + c.getField() + "\"}");
					} else {
						djHeader = djHeader + ",{\"field\":\"" + c.getField() + "\"}";
					}
				}
			}
			// Placeholders that remain for columns that were skipped are removed together with
			// their trailing comma.
			djHeader = djHeader.replaceAll("\"<#.*?>\",", "");
			JSONArray headerArray = JSONArray.parseArray("[" + djHeader + "]");
			// In export mode, exported leaves are marked first, then unmarked leaves, and groups
			// with no marked descendant, are pruned from the tree.
			if (exportJson != null && exportJson.size() > 0) {
				for (Map.Entry<String, Object> entry : exportJson.entrySet()) {
					setFieldShow(headerArray, entry.getKey());
				}
				filterNoExportFieldAndHeader(headerArray);
			}

			// Called here for its side effect of filling sortColumns in header order.
			parseHeader(headerArray, 0);
			List<Column> headerShowColumnList = new ArrayList<Column>();
			// The parser returns entries positioned by x (column) and y (row), each optionally
			// carrying c (colspan), a title or a field, together with the grid's maxLength and
			// maxDeep.
			JSONObject multiHeaderJSON = super.doParserMultiHeader(headerArray, getListShowColumns(), headerShowColumnList);
			JSONArray multiHeaderArray = multiHeaderJSON.getJSONArray("multiHeaderList");
			int maxLength = multiHeaderJSON.getInteger("maxLength");
			maxDeep = multiHeaderJSON.getInteger("maxDeep");
			indexJson.put("mergeRow", maxDeep);
			// Each of the maxDeep rows gets maxLength cells. Row 0 starts with the index cell,
			// which spans every row through mergeRow; later rows start with a placeholder so that
			// column positions stay aligned.
			for (int i = 0; i < maxDeep; i++) {
				arr = new JSONArray();
				if (i == 0) {
					arr.add(indexJson);
				} else {
					JSONObject json = new JSONObject();
					json.put("placeholder", "true");
					arr.add(json);
				}
				for (int j = 0; j < maxLength; j++) {
					JSONObject json = new JSONObject();
					boolean findHeader = false;
					// Linear search for the entry at (i, j); a matched entry is removed so that
					// later searches scan fewer entries.
					for (int k = 0; k < multiHeaderArray.size(); k++) {
						JSONObject h = multiHeaderArray.getJSONObject(k);
						if (h.getInteger("y") == i && h.getInteger("x") == j) {
							findHeader = true;
							if (h.containsKey("c")) {
								json.put("colspan", h.getInteger("c"));
							}
							if (h.containsKey("title")) {
								json.put("value", h.getString("title"));
							} else {
								Column c = (Column) cj.get(h.getString("field"));
								if (c != null) {
									if (mergeRowNum == 0 && c.getTableheadsort()) {
										json.put("sort", "true");
									}
									// A leaf spans from its row to the bottom: with maxDeep 3, a
									// leaf at y 0 gets mergeRow 3 and one at y 1 gets 2.
									json.put("mergeRow", maxDeep - h.getInteger("y"));
									json.put("type", c.getDataType());
									json.put("fieldName", c.getFieldName());
									json.put("value", c.getLabel());
									String width = c.getWidth();
									if (width.indexOf("%") > 0) {
										String tableWidth = set.containsKey("tableWidth") ? set.getString("tableWidth") : "";
										width = width.replace("%", "");
										try {
											// Integer arithmetic here: tableWidth "800" and "25%"
											// give 200. A non-integer tableWidth such as "800.5"
											// throws, and the width stays "25".
											width = (Integer.parseInt(tableWidth) * Integer.parseInt(width) / 100) + "";
										} catch (Exception e) {

										}

									}
									json.put("width", width);
								}
							}
							multiHeaderArray.remove(k);
							break;
						}
					}
					// Grid positions with no entry become placeholders, which are not rendered; a
					// neighbouring cell's colspan or rowspan covers them.
					if (!findHeader) {
						json.put("placeholder", "true");
					}
					arr.add(json);
				}
				array.add(arr);
			}
		} else {
			// Flat header path. In export mode only exportJson keys are kept and no hidden-value
			// columns are collected; otherwise hidden used-value columns are collected and columns
			// that are finally hidden are skipped.
			it = columns.keySet().iterator();
			while (it.hasNext()) {
				Column c = (Column) columns.get(it.next());
				if (exportJson == null) {
					if (c.getIshidden() && c.getIsUsedValue()) {
						hiddenValueColumns.add(c);
					}
					if (isFinalHideAndPublicSet(c)) {
						continue;
					}
				} else {
					if (!exportJson.containsKey(c.getField())) {
						continue;
					}
				}
				sortColumns.add(c);

				JSONObject json = new JSONObject();
				if (mergeRowNum == 0 && c.getTableheadsort()) {
					json.put("sort", "true");
				}
				json.put("type", c.getDataType());
				json.put("fieldName", c.getFieldName());
				json.put("value", c.getLabel());
				json.put("title", "true");
				String width = c.getWidth();
				if (width.indexOf("%") > 0) {
					String tableWidth = set.containsKey("tableWidth") ? set.getString("tableWidth") : "";
					width = width.replace("%", "");
					try {
						width = (Integer.parseInt(tableWidth) * Integer.parseInt(width) / 100) + "";
					} catch (Exception e) {

					}
				}
				json.put("width", width);
				arr.add(json);
			}
			array.add(arr);
		}
		return array;
	}

	/**
	 * Queries one page and turns each record into a row: an index cell carrying hiddenValue, then
	 * one cell per sortColumns entry. Leading mergeRows columns are merged across equal values.
	 * When any column is counted, a subtotal row is inserted after each multi-row group, and two
	 * labelled rows are appended whose values come from the totalsum block in pageInfo.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public JSONArray getBodyDatas(int pageNow, JSONObject condition) {
		JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(getView().getReportSetting()));
		int mergeRowNum = UtilString.isEmpty(set.get("mergeRows")) ? 0 : set.getInteger("mergeRows");
		JSONObject mergeJson = new JSONObject();
		String groupValue = "";
		boolean hasCount = false;
		Map<String, String> sumMap = new LinkedHashMap<String, String>();
		Map<String, String> alignMap = new LinkedHashMap<String, String>();
		JSONArray array = new JSONArray();
		// A result with an error key yields no rows and leaves pageInfo and total untouched.
		JSONObject result = getDatasByCondition(pageNow, condition);
		JSONArray dataSource = new JSONArray();
		int from = 1;
		JSONObject totalsum = new JSONObject();
		if (!result.containsKey("error")) {
			dataSource = result.getJSONArray("items");
			pageInfo = result.getJSONObject("pageInfo");
			// Row numbers continue from pageInfo's from value only when isNumberCellTotal is set;
			// otherwise each page counts from 1. Values below 1 are clamped to 1.
			from = pageInfo.containsKey("from") && isNumberCellTotal() ? Integer.parseInt(pageInfo.getString("from")) : 1;
			totalsum = pageInfo.getJSONObject("totalsum");
			if(from<1){
				from=1;
			}
			total = Integer.parseInt(pageInfo.getString("total"));
		}
		int lastMergeRow = 0;
		// 处理每一行
		String fieldName = "", field = "";
		for (int i = 0; i < dataSource.size(); i++) {
			JSONObject item = dataSource.getJSONObject(i);
			JSONArray arr = new JSONArray();
			JSONObject json = new JSONObject();
			json.put("index", "true");
			json.put("value", from++);
			// The row's bind id, record id and hidden used-value fields travel in the index cell;
			// getTbodyHtml copies them into reportData.
			JSONObject hiddenValue = new JSONObject();
			String bindId = item.containsKey("_BINDID") ? item.getString("_BINDID") : "";
			String boId = item.containsKey("_ID") ? item.getString("_ID") : "";
			hiddenValue.put("_BINDID", bindId);
			hiddenValue.put("boId", boId);
			for (Column c : hiddenValueColumns) {
				String f = c.getField();
				if (item.containsKey(f)) {
					hiddenValue.put(c.getFieldName(), item.getString(f));
				}
			}
			json.put("hiddenValue", hiddenValue);
			arr.add(json);

			for (int j = 0; j < sortColumns.size(); j++) {
				Column c = sortColumns.get(j);
				json = new JSONObject();
				String backgroundColor = c.getBgColor();
				String fontCol = c.getFontColor();
				String fontSize = c.getFontSize();
				String wid = c.getWidth();
				StringBuilder styleStr = new StringBuilder();
				if (!UtilString.isEmpty(backgroundColor))
					styleStr.append("background-color: " + backgroundColor + " !important;");
				if (!UtilString.isEmpty(fontCol))
					styleStr.append("color: " + fontCol + "!important;");
				if (!UtilString.isEmpty(fontSize))
					styleStr.append("font-Size: " + fontSize + "!important;");

				json.put("style", styleStr.toString());
				field = c.getField();
				fieldName = c.getFieldName();
				json.put("fieldName", fieldName);
				String value = item.getString(field);
				// The entity name is fieldName with ".field" removed, e.g. "BO_X.AMT" with field
				// "AMT" gives "BO_X". HTML-editor items are passed to
				// getDisplayValueResultByField, which replaces file-stored content with
				// tag-stripped text.
				String boName = fieldName.replace("." + field, "");
				BOModel metaDataModel = BOCache.getInstance().getModelByEntityName(boName);
				if (metaDataModel != null) {
					BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByItemName(metaDataModel, field);
					if (boItemModel != null && boItemModel.getComponentId().equals("AWSUI.HTMLEditor")) {
						// 处理大文本存储后里面内容的显示
						value = getDisplayValueResultByField(metaDataModel, boItemModel, boId, value);

					}
				}
				json.put("value", value);
				// groupValue tracks the current value of the first column, which keys the subtotal
				// sums.
				if (i == 0 && j == 0) {
					groupValue = value;
				}
				// The field's leading underscore is dropped before looking up a precomputed
				// display value. Values containing the org-user marker are resolved through
				// ReportUtil.getUserProfile, using the isExport parameter when it is present.
				String f = field.replaceAll("^_", "");
				if (item.containsKey(f + "_SHOW_RULE_SUFFIX")) {
					String displayValue = item.getString(f + "_SHOW_RULE_SUFFIX");
					if (displayValue.indexOf("AWS_OBJ_ORG_USER") > -1) {
						displayValue = ReportUtil.getUserProfile(displayValue, getExtendParams().containsKey("isExport") ? (boolean) getExtendParams().get("isExport") : false);
					}
					json.put("displayValue", displayValue);
				} else {
					if ("NUMBER".equals(c.getDataType())) {
						json.put("type", "NUMBER");
					}

					// Without a precomputed value, currency items are flagged with their length,
					// and a show-rule display value is kept only when it differs from the raw
					// value.
					BOItemModel boItem = BOCache.getInstance().getBOItemModelByBOName(c.getColTable(), c.getField());
					if (boItem != null) {
						String type = boItem.getComponentId();
						if (type.equals("AWSUI.Currency")) {
							json.put("type", "CURRENCY");
							json.put("length", boItem.getLength());
						}
						String displayValue = getShowRuleValue(c, value, bindId, boId);
						if (displayValue != null && !displayValue.equals(value)) {
							json.put("displayValue", displayValue);
						}
					}

				}
				json.put("mergeRow", 1);
				String align = c.getAlign();
				json.put("align", align);
				// Counted values have commas stripped and are summed under "fieldName.groupValue",
				// with null counted as 0. Example: "1,200" then "300" in one group store "1500",
				// because stripTrailingZeros and toPlainString drop the ".0".
				if (c.isCount()) {
					hasCount = true;
					json.put("number", "true");
					value = value == null ? null : value.replaceAll(",", "");
					String key = fieldName + "." + groupValue;
					String addend = value == null ? "0" : value;
					if (sumMap.containsKey(key)) {
						sumMap.put(key, java.math.BigDecimal.valueOf(UtilNumber.add(addend, sumMap.get(key))).stripTrailingZeros().toPlainString());
					} else {
						sumMap.put(key, addend);
					}
					if (!alignMap.containsKey(fieldName)) {
						alignMap.put(fieldName, align);
					}
				}
				// For merge columns, mergeJson holds the anchor cell whose run is in progress. An
				// equal value turns this cell into a placeholder and extends the anchor's run.
				// When the run would grow longer than the anchor's in the column to the left, this
				// cell becomes a new anchor instead, taking the left anchor's mergeRow.
				if (mergeRowNum > j) {
					json.put("group", "true");
					if (i == 0) {
						mergeJson.put(j + "", json);
					} else {
						JSONObject temp = mergeJson.getJSONObject(j + "");
						int mergeRow = temp.getInteger("mergeRow");
						if (value == null ? temp.getString("value") == null : value.equals(temp.getString("value"))) {
							json.put("placeholder", "true");
							if (mergeJson.containsKey((j - 1) + "")) {
								JSONObject prev = mergeJson.getJSONObject((j - 1) + "");
								if (mergeRow + 1 > prev.getInteger("mergeRow")) {
									json.put("mergeRow", prev.getInteger("mergeRow"));
									json.remove("placeholder");
									mergeJson.put(j + "", json);
								}
							}
							if (json.containsKey("placeholder")) {
								temp.put("mergeRow", mergeRow + 1);
							}
							// On the last record, the run length still open in this column is
							// recorded so that the final subtotal can be decided after the loop.
							if (i == dataSource.size() - 1) {
								lastMergeRow = temp.getInteger("mergeRow");
							}
						} else {
							// When the first column's value changes after a run of more than one
							// row and counted columns exist, the finished group's subtotal row is
							// inserted before the current row. Example: A, A, B puts a subtotal
							// for A ahead of the B row.
							if (j == 0 && mergeRow > 1 && hasCount) {
								JSONArray mergeArr = getSubSum(sumMap, groupValue, alignMap);
								array.add(mergeArr);
								mergeRow = 1;
							}
							mergeJson.put(j + "", json);
							if (j == 0) {
								groupValue = value;
							}
						}
					}
				}
				arr.add(json);
			}
			array.add(arr);
		}
		// The last group gets its subtotal only when its run spanned more than one row; the two
		// total rows follow and read the "sum" and "total" entries of totalsum for each counted
		// field.
		if (hasCount) {
			if (lastMergeRow > 1) {
				JSONArray mergeArr = getSubSum(sumMap, groupValue, alignMap);
				array.add(mergeArr);
			}
			JSONArray arr = new JSONArray();
			JSONObject json = new JSONObject();
			json.put("value", I18nRes.findValue("_bpm.portal", "合计"));
			json.put("class", "sum");
			json.put("tal", "true");
			arr.add(json);

			for (Column c : sortColumns) {
				json = new JSONObject();
				fieldName = c.getFieldName();
				field = c.getField();
				json.put("fieldName", fieldName);
				json.put("class", "sum");
				if (c.isCount()) {
					json.put("number", "true");
					String sum = totalsum.getJSONObject(field).getString("sum");
					json.put("value", getShowRuleValue(c, sum, null, null));
					if (alignMap.containsKey(fieldName)) {
						json.put("align", alignMap.get(fieldName));
					}
					arr.add(json);
				} else {
					json.put("empty", "true");
					arr.add(json);
				}

			}

			array.add(arr);

			arr = new JSONArray();
			json = new JSONObject();
			json.put("value", I18nRes.findValue("_bpm.portal", "总计"));
			json.put("class", "sum");
			json.put("tal", "true");
			arr.add(json);

			for (Column c : sortColumns) {
				json = new JSONObject();
				fieldName = c.getFieldName();
				field = c.getField();
				json.put("fieldName", fieldName);
				json.put("class", "sum");
				if (c.isCount()) {
					json.put("number", "true");
					String sum = totalsum.getJSONObject(field).getString("total");
					json.put("value", getShowRuleValue(c, sum, null, null));
					if (alignMap.containsKey(fieldName)) {
						json.put("align", alignMap.get(fieldName));
					}
					arr.add(json);
				} else {
					json.put("empty", "true");
					arr.add(json);
				}

			}
			array.add(arr);
		}
		return array;
	}
	
	/**
	 * 处理大文本存储字段的显示值
	 *
	 * @param boModel
	 * @param boItemModel
	 * @param boId
	 * @param val
	 * @return
	 */
	public String getDisplayValueResultByField(BOModel boModel, BOItemModel boItemModel, String boId, String val) {
		// 处理大文本存储后里面内容的显示
		String result = val;
		// Only file-stored items are reloaded by record id, and their text is stripped of tags;
		// when the item is not file-stored or the record is not found, val is returned unchanged.
		if (boItemModel != null) {
			if (boItemModel.isFileStorage()) {
				BO bo = SDK.getBOAPI().query(boModel.getName(), true).detailById(boId);
				if (bo != null) {
					String text = bo.getString(boItemModel.getName());
					result = fixedBigTextStr(text);
				}
			}
		}
		return result;
	}

	/**
	 * 去除大字段文本的HTML标签
	 *
	 * @param str
	 * @return
	 */
	private String fixedBigTextStr(String str) {
		// Null or empty input is returned unchanged, so the regex step always receives non-empty
		// text.
		if (UtilString.isEmpty(str))
			return str;
		return delHTMLTag(str);
	}
	
	/**
	 * 去除标签
	 *
	 * @param htmlStr
	 * @return
	 */
	public static String delHTMLTag(String htmlStr) {
		// Removes whole script and style blocks first so their contents do not survive as text,
		// then every remaining tag, case-insensitively. Example:
		// "<p>a&nbsp;<b>b</b></p><script>x()</script>" gives "a b".
		String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>"; // 定义script的正则表达式
		String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>"; // 定义style的正则表达式
		String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
		Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
		Matcher m_script = p_script.matcher(htmlStr);
		htmlStr = m_script.replaceAll("");// 过滤script标签

		Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
		Matcher m_style = p_style.matcher(htmlStr);
		htmlStr = m_style.replaceAll("");// 过滤style标签

		Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
		Matcher m_html = p_html.matcher(htmlStr);
		htmlStr = m_html.replaceAll("");// 过滤html标签
		// Only &nbsp; is decoded; other entities stay as they are.
		htmlStr = htmlStr.replaceAll("&nbsp;", " ");
		return htmlStr;// 返回文本字符串
	}

	/**
	 * Builds one subtotal row for the group key: a label cell, then, in sortColumns order, each
	 * counted column's sum read from "fieldName.key" and each other column as an empty cell. A
	 * missing sum yields a null value.
	 */
	private JSONArray getSubSum(Map<String, String> sumMap, String key, Map<String, String> alignMap) {
		JSONArray arr = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("value", I18nRes.findValue("_bpm.portal", "小计"));
		json.put("class", "subSum");
		json.put("tal", "true");
		arr.add(json);

		for (Column c : sortColumns) {
			json = new JSONObject();
			String fieldName = c.getFieldName();
			json.put("fieldName", fieldName);
			json.put("class", "subSum");
			if (c.isCount()) {
				json.put("number", "true");
				// Currency items are formatted by the currency component before the column's show
				// rule is applied.
				String value = sumMap.get(fieldName + "." + key);
				BOItemModel boItem = BOCache.getInstance().getBOItemModelByBOName(c.getColTable(), c.getField());
				if (boItem != null && boItem.getComponentId().equals("AWSUI.Currency")) {
					value = FormUIComponentCurrencyImpl.getShowValue(boItem, value, true);
				}
				json.put("value", getShowRuleValue(c, value, null, null));
				if (alignMap.containsKey(fieldName)) {
					json.put("align", alignMap.get(fieldName));
				}
				arr.add(json);
			} else {
				json.put("empty", "true");
				arr.add(json);
			}

		}
		return arr;
	}

	/**
	 * Without export, the value goes through ReportUtil.getSpecialDisplayValue, and any exception
	 * returns the raw value. In export mode a value starting with "{" is reduced to its "value"
	 * entry (empty when absent, unchanged when unparseable), then ShowRule.getValueWithPAndS is
	 * applied when the column has a show rule.
	 */
	private String getShowRuleValue(Column c, String value, String bindId, String boId) {
		if (exportJson == null) {
			try {
				BOItemModel boItem = BOCache.getInstance().getBOItemModelByBOName(c.getColTable(), c.getField());
				value = ReportUtil.getSpecialDisplayValue(me, boItem, value, bindId, boId, c.getColTable(), c.getField(), c.getWidth());
			} catch (Exception e) {
				return value;
			}
		} else {
			if (value != null && value.startsWith("{")) {
				try {
					JSONObject json = JSONObject.parseObject(value);
					value = json.containsKey("value") ? json.getString("value") : "";
				} catch (Exception e) {

				}
			}
			ShowRule sr = new ShowRule(me, getAppId());
			try {
				if (c.getShowRule().length() > 0) {
					value = ShowRule.getValueWithPAndS(JSONObject.parseObject(c.getShowRule()), value);
				}
			} catch (Exception e) {
				return value;
			}
		}
		return value;
	}

	/**
	 * Splits each header row into two tables: cells at positions below freezeCols go to table_1,
	 * the rest to table_2. The index cell at position 0 is omitted when the number column is off,
	 * and placeholder cells are not emitted. Width and colgroup tokens are left for the caller to
	 * replace.
	 */
	public String getTheadHtml(JSONArray array) {

		int freezeCols = getFreezeCols();

		StringBuilder theadHtml = new StringBuilder();
		StringBuilder table_1 = new StringBuilder();
		StringBuilder table_2 = new StringBuilder();
		table_1.append("<table id='table_1' class='item_table' style='width:table_1_widthpx;'><colgroup>%colgroup_1%</colgroup><tbody><tr>");
		table_2.append("<table id='table_2' class='item_table' style='width:table_2_widthpx;'><colgroup>%colgroup_2%</colgroup><tbody><tr>");

		String value = "";
		int mergeRow = 0;
		List<Integer> lockNum = new ArrayList<Integer>();
		for (int i = 0; i < array.size(); i++) {
			JSONArray arr = array.getJSONArray(i);
			for (int j = 0; j < arr.size(); j++) {
				// Position 0 is the sequence-number cell in every row, so hiding the number column
				// just skips that position.
				if (getIsShowNumbercol() || j != 0) {
					StringBuilder temp = new StringBuilder();

					JSONObject item = arr.getJSONObject(j);
					if ("true".equals(item.getString("placeholder")))
						continue;

					temp.append("<th ");
					value = item.getString("value");
					if (value == null)
						value = "";
					int colspan = 1;
					if (item.containsKey("colspan") && item.getInteger("colspan") != 1) {
						colspan = item.getInteger("colspan");
						temp.append("colspan=" + colspan);
					}
					if (i == 0)
						lockNum.add(colspan);
					if (item.containsKey("mergeRow") && item.getInteger("mergeRow") != 1) {
						mergeRow = item.getInteger("mergeRow");
						temp.append("rowspan=" + mergeRow);
					}
					String clazz = item.getString("class");
					if (clazz == null) {
						clazz = "";
					}
					if (item.containsKey("index")) {
						clazz += " tac";
					}
					if ("true".equals(item.getString("index"))) {
						clazz += " index";
					}
					if (item.containsKey("group")) {
						clazz += " group";
					}
					if (item.containsKey("sort")) {
						clazz += " sort";
					}
					temp.append(" class='").append(clazz.trim()).append("'");
					if (!UtilString.isEmpty(item.getString("fieldName")))
						temp.append(" name='").append(item.getString("fieldName")).append("'");
					if (item.containsKey("type"))
						temp.append(" type='").append(item.getString("type")).append("'");
					if (item.containsKey("style"))
						temp.append(" style='").append(item.getString("style")).append("'");

					if (item.containsKey("displayValue")) {
						temp.append(" value='").append(value).append("'>").append(item.getString("displayValue"));
					} else {
						temp.append(">").append(value);
					}
					temp.append("</th>");

					if (j < freezeCols) {
						table_1.append(temp);
					} else {
						table_2.append(temp);
					}
				}
			}
			// 冻结列跨越合并表头时，扩展到表头边界
			if (i == 0 && freezeCols != 0) {
				// The first row's colspans are summed in order. If the sum lands exactly on
				// freezeCols, nothing changes; if it jumps past it, the freeze count is widened to
				// that boundary and stored. Example: freezeCols 3 with spans 1, 1, 3 gives sums 2
				// then 5, so it becomes 5, and later rows, the body and initColgroup use that
				// value.
				int k = 0;
				for (int n : lockNum) {
					k += n;
					if (k == freezeCols) {
						break;
					} else if (k > freezeCols) {
						freezeCols = k;
						setFreezeCols(freezeCols);
						break;
					}
				}
			}
			table_1.append("</tr>");
			table_2.append("</tr>");
		}
		table_1.append("</tbody></table>");
		table_2.append("</tbody></table>");
		// The result ends with an open "<tr>"; getTbodyHtml's output supplies the matching cells
		// and the closing "</tr></tbody>".
		theadHtml.append("<tbody><tr>");
		theadHtml.append("<td><div id='div_1' class='item_div'>").append(table_1.toString()).append("</div></td>");
		theadHtml.append("<td><div id='div_2' class='item_div'>").append(table_2.toString()).append("</div></td>");
		theadHtml.append("</tr><tr>");

		return theadHtml.toString();
	}

	/**
	 * Splits each body row between table_3 (positions below freezeCols) and table_4, giving both
	 * parts the same generated rowId. Raw values are HTML-escaped into the cells, and each named
	 * cell's raw value is recorded in reportData under that rowId.
	 */
	public String getTbodyHtml(JSONArray array) {

		int freezeCols = getFreezeCols();

		StringBuilder bodyHtml = new StringBuilder();
		StringBuilder table_3 = new StringBuilder();
		StringBuilder table_4 = new StringBuilder();
		table_3.append("<table id='table_3' class='item_table' style='width:table_1_widthpx;'><colgroup>%colgroup_1%</colgroup><tbody>");
		table_4.append("<table id='table_4' class='item_table' style='width:table_2_widthpx;'><colgroup>%colgroup_2%</colgroup><tbody>");

		String value = "";
		int mergeRow = 0;
		for (int i = 0; i < array.size(); i++) {
			JSONArray arr = array.getJSONArray(i);
			String rowId = UUIDGener.getUUID();
			JSONObject reportDataItem = new JSONObject();
			for (int j = 0; j < arr.size(); j++) {
				JSONObject item = arr.getJSONObject(j);
				// A row's <tr> is opened at position 0 and again at the freeze boundary, so each
				// table half gets its own row element.
				if (j == 0 || j == freezeCols) {
					StringBuilder tr = new StringBuilder();
					tr.append("<tr rowId='").append(rowId).append("'>");
					// The index cell's hiddenValue fields become part of the row's reportData
					// entry without being rendered.
					if (item.containsKey("hiddenValue")) {
						JSONObject hiddenValue = item.getJSONObject("hiddenValue");
						for (String k : hiddenValue.keySet()) {
							reportDataItem.put(k, hiddenValue.getString(k));
						}
					}

					if (j < freezeCols) {
						table_3.append(tr);
					} else {
						table_4.append(tr);
					}
				}
				if ("true".equals(item.getString("placeholder")))
					continue;
				if (getIsShowNumbercol() || j != 0) {
					StringBuilder temp = new StringBuilder();
					temp.append("<td ");
					value = item.getString("value");
					if (value == null)
						value = "";

					int colspan = 1;
					if (item.containsKey("colspan") && item.getInteger("colspan") != 1) {
						colspan = item.getInteger("colspan");
						temp.append("colspan=" + colspan);
					}
					if (item.containsKey("mergeRow") && item.getInteger("mergeRow") != 1) {
						mergeRow = item.getInteger("mergeRow");
						temp.append("rowspan=" + mergeRow);
					}
					String clazz = item.getString("class");
					if (clazz == null) {
						clazz = "";
					}
					// Index cells are always centered; otherwise the column's align value maps
					// left, center and right to tal, tac and tar, and any other value adds no
					// class.
					if (item.containsKey("index")) {
						clazz += " tac";
					} else if (item.containsKey("align")) {
						String align = item.getString("align");
						switch (align) {
						case "left":
							clazz += " tal";
							break;
						case "center":
							clazz += " tac";
							break;
						case "right":
							clazz += " tar";
							break;
						default:
							break;
						}
					}
					if ("true".equals(item.getString("index"))) {
						clazz += " index";
					}
					if (item.containsKey("group")) {
						clazz += " group";
					}
					if (item.containsKey("sort")) {
						clazz += " sort";
					}
					temp.append(" class='").append(clazz.trim()).append("'");

					if (!UtilString.isEmpty(item.getString("fieldName"))) {
						String name = item.getString("fieldName");
						temp.append(" name='").append(name).append("'");
						reportDataItem.put(name, value);
					}
					if (item.containsKey("style"))
						temp.append(" style='").append(item.getString("style")).append("'");
					// When a display value exists, the raw value goes in the value attribute and
					// the display value becomes the cell text.
					if (item.containsKey("displayValue")) {
						temp.append(" value='").append(Html.escape(value)).append("'>").append(item.getString("displayValue"));
					} else {
						temp.append(">").append(Html.escape(value));
					}
					temp.append("</td>");
					if (j < freezeCols) {
						table_3.append(temp);
					} else {
						table_4.append(temp);
					}
				}
			}
			// The rowId attribute on both halves of the row matches this key, which links an HTML
			// row to its data.
			reportData.put(rowId, reportDataItem);
			table_3.append("</tr>");
			table_4.append("</tr>");
		}
		table_3.append("</tbody></table>");
		table_4.append("</tbody></table>");

		bodyHtml.append("<td style='vertical-align:top;'><div id='div_3' class='item_div'>").append(table_3.toString()).append("</div></td>");
		bodyHtml.append("<td><div id='div_4' class='item_div'>").append(table_4.toString()).append("</div></td>");
		bodyHtml.append("</tr></tbody>");
		return bodyHtml.toString();
	}

	/**
	 * Appends a col element per column and sums the table widths: the 40px number column goes to
	 * the frozen table when freezeCols is above 0, and each sortColumns width goes to the frozen
	 * table when j + 1 < freezeCols, because the index cell occupies position 0. Example:
	 * freezeCols 3 freezes sortColumns 0 and 1.
	 */
	private void initColgroup() {
		JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(getView().getReportSetting()));
		String tableWidth = set.containsKey("tableWidth") ? set.getString("tableWidth") : "";
		int freezeCols = getFreezeCols();
		String col = "";
		if (getIsShowNumbercol()) {
			col = "<col style='width:40px;'></col>";
			if (freezeCols > 0) {
				table_1_width += 40;
				colgroup_1.append(col);
			} else {
				table_2_width += 40;
				colgroup_2.append(col);
			}
		}
		for (int j = 0; j < sortColumns.size(); j++) {
			Column c = sortColumns.get(j);
			String width = c.getWidth();
			// Percentages become pixels from the tableWidth setting, e.g. "25%" at "800" gives
			// 200.0. If tableWidth does not parse, "25%" falls through to 25.0.
			if (width.indexOf("%") > 0) {
				width = width.replace("%", "");
				try {
					width = (Double.parseDouble(tableWidth) * Integer.parseInt(width) / 100) + "px";
				} catch (Exception e) {

				}
			}
			// A width that is not numeric once px and % are removed throws NumberFormatException
			// out of the render.
			Double w = Double.parseDouble(width.replace("px", "").replaceAll("%", ""));
			col = "<col style='width:" + w + "px;'></col>";
			if (j + 1 < freezeCols) {
				table_1_width = UtilNumber.add(table_1_width, w);
				colgroup_1.append(col);
			} else {
				table_2_width = UtilNumber.add(table_2_width, w);
				colgroup_2.append(col);
			}
		}
	}

	/**
	 * Renders only the split table, without toolbar, scripts or pager, after checking that the
	 * view is shown and a data source is configured. Unlike toString it always queries the page
	 * and does not replace the totalWidth token.
	 */
	public String getTablePage(int pageNow, JSONObject condition) {
		StringBuilder b = new StringBuilder();
		if (!getIsShow()) {
			return getPage(I18nRes.findValue("_bpm.portal", "无法显示"), I18nRes.findValue("_bpm.portal", "对不起该数据列表被隐藏无法显示"), "info");
		}
		if ("".equals(getDataSource())) {
			return getPage(I18nRes.findValue("_bpm.portal", "数据源不存在"), I18nRes.findValue("_bpm.portal", "请确认是否配置数据源"), "info");
		}
		JSONArray array = getHeaderDatas();
		b.append(getTheadHtml(array));

		JSONArray dataSource = getBodyDatas(pageNow, condition);
		b.append(getTbodyHtml(dataSource));
		String s = b.toString();
		// Column widths are computed after both parts are built, as in toString.
		initColgroup();
		s = s.replace("table_1_width", table_1_width + "").replace("table_2_width", table_2_width + "");
		s = s.replace("%colgroup_1%", colgroup_1.toString()).replace("%colgroup_2%", colgroup_2.toString());
		return s.toString();
	}

	/**
	 * Holds the rows built by getTbodyHtml during this instance's renders.
	 */
	public JSONObject getReportData() {
		return reportData;
	}



	/**
	 * Delegates statement building to getStatementString with the same arguments.
	 */
	@Override
	public String getStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
		return getStatementString(me, view, condition, dse);
	}

	/**
	 * Emits the dwPageInfo script used by the pager. total is only set after getBodyDatas, so this
	 * must run after the body is built; pageNow is always written as 1.
	 */
	public String getConfig() {
		JSONObject config = new JSONObject();
		config.put("total", getTotal());
		config.put("pageSize", getPageSize());
		config.put("pageNow", 1);
		StringBuilder b = new StringBuilder();
		b.append("\n<script>\nvar dwPageInfo = ").append(config.toString()).append(";\n</script>\n");
		return b.toString();
	}
	
	/**
	 * Searches the colModel tree depth-first and marks the first leaf at a level whose field
	 * equals key with exportShow; the return stops that level only, so enclosing levels keep
	 * scanning.
	 */
	private void setFieldShow(JSONArray colModel, String key){
		int size = colModel.size();
		for(int i =0;i<size;i++){
			JSONObject item = colModel.getJSONObject(i);
			if(item.containsKey("colModel")){
				setFieldShow(item.getJSONArray("colModel"), key);
			}else if(key.equals(item.getString("field"))){
				item.put("exportShow",true);
				return;
			}
		}
	}
	
	/**
	 * Prunes colModel in place, keeping marked leaves and groups that still contain a marked
	 * descendant, and reports whether anything at this level was kept. Example: [A marked,
	 * G{colModel:[B]}] becomes [A].
	 */
	private boolean filterNoExportFieldAndHeader(JSONArray colModel){
		boolean hasField = false;
		int size = colModel.size();
		for(int i =0;i<size;i++){
			JSONObject item = colModel.getJSONObject(i);
			if(item.containsKey("exportShow")){
				hasField = true;
			}else{
				if(item.containsKey("colModel")){
					boolean subHasField = filterNoExportFieldAndHeader(item.getJSONArray("colModel"));
					if(subHasField){
						hasField = true;
						continue;
					}
				}
				// After a removal the next entry shifts into index i, so i and size are both
				// decreased to avoid skipping it.
				colModel.remove(i);
				i--;
				size--;
			}
		}
		return hasField;
	}
	
}
