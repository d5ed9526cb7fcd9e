/*
 * Renders a cross-tab report as HTML: one row per combination of group columns, one summed column
 * per distinct value of a dynamic column, and a total column. getStatement reads the report
 * setting, records the group columns, queries the distinct dynamic values and builds a SUM(CASE
 * ...) pivot statement. Along the way it fills the list, crossField, groupMap and config fields
 * that every later step reads. getDatas runs that statement and turns the rows into a JSON matrix
 * of header, data, subtotal and total cells, adding up widths and sums as it goes. getTableHtml
 * lays the matrix into four tables split at the frozen-column boundary, and toString wraps them in
 * the page, filling width, colgroup and reportData placeholders that only exist after the data
 * pass.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.util.ReportUtil;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-render state in instance fields that getStatement and getDatas fill and getTableHtml
 * and toString read back. Apart from list in getDStotal, nothing here resets these builders, maps
 * or widths, so rendering again on the same instance appends to them.
 */
public class CrossGrid extends AbstractDataGrid {

	// 存放所有需要以json格式返回到前端的结果
	JSONObject columnAction = new JSONObject();

	// 存放配置中需要使用的所有函数
	StringBuilder functionStr = new StringBuilder();

	/**
	 * Column configs in display order. Group columns come first as five-element arrays {qualified
	 * field, column type, label, width, width unit}, then each dynamic column as {C_n, "INT",
	 * distinct value}, and last CROSSSUM. Header, data, subtotal and total rows all walk this
	 * list, so its order fixes the cell order of every row.
	 */
	private List<String[]> list = new ArrayList<String[]>();

	/**
	 * Qualified group field to its BO item model, filled only for fields the BO cache resolves;
	 * getDatas uses it for a default display value when no show rule changed the value.
	 */
	private Map<String, BOItemModel> boItemModelMap = new HashMap<String, BOItemModel>();

	/**
	 * Qualified group field to its group column config, in configuration order; getDatas reads
	 * each group cell's show rule and style from here.
	 */
	private Map<String, JSONObject> groupMap = new LinkedHashMap<String, JSONObject>();

	// 存放所有交叉报表的交叉字段（X,Y一样）
	private Map<String, String> crossField = new LinkedHashMap<String, String>();

	// 存放动态字段的showRule
	private String crossShowRule = "";

	// 存放组合字段下的合计
	private Map<String, String> sumMap = new LinkedHashMap<String, String>();

	// 动态列的columnSet
	private JSONObject dynamicColumnJson;

	// 统计列的columnSet
	private JSONObject statisColumnJson;

	// 第一个table的宽度
	private double table_1_width = 0;

	// 第二个table的宽度
	private double table_2_width = 0;

	// 每一行数据，以行id为键
	private JSONObject reportData = new JSONObject();

	// 第一个table的col
	private StringBuilder colgroup_1 = new StringBuilder();

	// 第二个table的col
	private StringBuilder colgroup_2 = new StringBuilder();

	public CrossGrid(UserContext me) {
		super(me);
	}

	/**
	 * Builds the whole report page. totalWidth, table_1_width, table_2_width, %colgroup_n% and
	 * %reportData% are written as placeholders first and replaced at the end, because widths,
	 * colgroups and row data only exist after getTableHtml has run getDatas.
	 */
	@Override
	public String toString() {
		DataView view = getView();

		JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getReportSetting()));

		// 判断组的显隐控制
		if (!this.getIsShow()) {
			return getPage(I18nRes.findValue("_bpm.portal", "无法显示"), I18nRes.findValue("_bpm.portal", "对不起该数据列表被隐藏无法显示"), "info");
		}

		if (set == null) {
		    return getPage(I18nRes.findValue("_bpm.portal", "无法显示"),I18nRes.findValue("_bpm.portal", "对不起数据列表配置错误"), "info");
		}

		// In print mode, content_div gets an extra print class and the flag is also exposed to the
		// page script.
		boolean isPrint = view.getDw().isPrinting();
		StringBuilder b = new StringBuilder();
		b.append("<link rel='stylesheet' href='../apps/_bpm.portal/css/dataWindow/client.dw.table.css'>");
		b.append("<script type='text/javascript' src='../apps/_bpm.portal/js/client.dw.report.cross.js'></script>");

		if (!me.isMobileClient()) {
			// 加载工具条
			b.append(view.getToolbar().getReportToolBar());
		}
		// 标题
		if (set.containsKey("title")) {
			String title = set.getString("title");
			if (!UtilString.isEmpty(title)) {
				b.append("<div id='title'>").append(SDK.getRuleAPI().executeAtScript(title, me)).append("</div>");
			}
		}

		JSONObject sourceConfig = set.getJSONObject("sourceConfig");

		if (sourceConfig == null) {
		    return getPage(I18nRes.findValue("_bpm.portal", "数据源不存在"), I18nRes.findValue("_bpm.portal", "请确认是否配置数据源"), "info");
		}

		//获取节点行为
        JSONArray groupColumn = sourceConfig.getJSONArray("groupColumn");
        // Only group columns (COLUMN_STATE "0") that carry a COLUMN_ACTION are registered. Each
        // action's function source is added to functionStr, and the action is stored in
        // columnAction under a table-qualified name, e.g. field AMT of table ORDERS becomes
        // ORDERS.AMT.
        for (int i = 0; i < groupColumn.size(); i++) {
            JSONObject column = groupColumn.getJSONObject(i);
            if("0".equals(column.getString("COLUMN_STATE")) && column.containsKey("COLUMN_ACTION")){
                JSONObject item = column.getJSONObject("COLUMN_ACTION");
                if(item!=null){
                    item = ReportUtil.getColumnActionItem(item, dw , me);
                    if(item!=null){
                        functionStr.append(item.getString("function")).append("\n");
                        String fieldName = column.getString("field");
                        if(fieldName.indexOf(".") < 0) {
                            fieldName = column.getString("COLUMN_TABLE") + "."  + fieldName;
                        }
                        columnAction.put(fieldName, item);
                    }
                }
            }
        }

		String clazz = "";
		// Color and scheme default to green and normal and become CSS classes on content_div.
		String color = set.containsKey("color") ? set.getString("color") : "green";
		clazz += " " + color;
		String scheme = set.containsKey("scheme") ? set.getString("scheme") : "normal";
		clazz += " " + scheme;
		b.append("<div id='content_div' class='").append(clazz.trim()).append(isPrint ? " print" : "").append("'>");

		// 头部
		if (set.containsKey("header")) {
			b.append("<div id='d_header'>");
			b.append(SDK.getRuleAPI().executeAtScript(set.getString("header"), me));
			b.append("</div>");
		}

		b.append("<div id='table_div'>");

		// 报表表格
		String tableAlign = set.containsKey("tableAlign") ? set.getString("tableAlign") : "left";
		String tableWidth = set.containsKey("tableWidth") ? set.getString("tableWidth") : "";
		// totalWidthpx stays literal until the end of this method, when the width of both halves
		// is known.
		b.append("<table id='center_Table' class='" + tableAlign + "' style='width:totalWidthpx;'>");
		// An exception of the platform's own type replaces the whole page with its message. Any
		// other exception is dropped here, so the page still renders, with an empty report table.
		try {
			b.append(this.getTableHtml());
		} catch (Exception e) {
			if (e instanceof AWSException) {
			    return getPage(I18nRes.findValue("_bpm.portal", "异常"), e.getMessage(), "info");
			}
		}
		b.append("</table>");
		b.append("</div>");

		// 底部
		if (set.containsKey("footer")) {
			b.append("<div id='d_footer'>");
			b.append(SDK.getRuleAPI().executeAtScript(set.getString("footer"), me));
			b.append("</div>");
		}
		b.append("</div>");
		b.append("\n<script type='text/javascript'>\n");
		b.append("%reportData%\n");
		b.append("var isPrint=").append(isPrint).append(";\n");
		// DisableCircularReferenceDetect matters because getDatas stores the same statistic action
		// object under every dynamic column name; without it fastjson would write $ref references
		// instead of repeating the object.
		b.append("var columnAction=").append(JSON.toJSONString(
				columnAction,SerializerFeature.DisableCircularReferenceDetect)).append(";\n");
		b.append(functionStr).append("\n");
		b.append("</script>\n");

		String s = b.toString();
		// A configured non-zero tableWidth wins. Otherwise the width is the sum of both halves,
		// e.g. 140.0 frozen plus 600.0 scrolling gives width:740.0px, since the doubles print with
		// a decimal.
		if (!UtilString.isEmpty(tableWidth) && !"0".equals(tableWidth)) {
			s = s.replace("totalWidth", tableWidth);
		} else {
			s = s.replace("totalWidth", (table_1_width + table_2_width) + "");
		}
		s = s.replace("table_1_width", table_1_width + "").replace("table_2_width", this.table_2_width + "");
		s = s.replace("%colgroup_1%", colgroup_1.toString()).replace("%colgroup_2%", colgroup_2.toString());
		// reportData holds one entry per body row, keyed by the rowId written on its tr, mapping
		// field names to raw values. It is serialized with fastjson's BrowserSecure feature
		// because it is written inside a script element.
		s = s.replace("%reportData%", "var reportData = " + JSON.toJSONString(reportData, SerializerFeature.BrowserSecure) + ";\n");
		return s;
	}

	/**
	 * Returns the report as a matrix. Element 0 is the header row; then come data rows, with
	 * subtotal rows interleaved when subSum is not "false", and finally a grand total row. Element
	 * 0 of each row is the sequence-number cell. Column positions follow list, which getStatement
	 * fills, so the statement is built before any other step here. Widths, colgroups and sums
	 * accumulate into fields as a side effect.
	 */
	public JSONArray getDatas(boolean isExport) throws Exception {
		JSONArray array = new JSONArray();
		DataView view = getView();
		JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getReportSetting()));
		String tableWidth = set.containsKey("tableWidth") ? set.getString("tableWidth") : "";
		String subSum = set.containsKey("subSum") ? set.getString("subSum") : "";
		// 交叉报表统计字段Crosssum的显隐
		String crossSum = set.containsKey("crossSum") ? set.getString("crossSum") : "";
		UserContext me = getMe();
		ShowRule showRule = new ShowRule(getMe(), this.getAppId());
		DataSourceEngine dse = new DataSourceEngine();
		JSONObject cond = null;
		// A caller-supplied condition takes precedence; otherwise the grid's own filter is wrapped
		// as {cond:{likeC:...}}.
		cond = (JSONObject) getExtendParams().get("condition");

		// 没有查询条件，需要构建查询条件
		if (cond == null) {
			JSONObject likeC = new JSONObject();
			likeC.put("likeC", this.getCondition());
			cond = new JSONObject();
			cond.put("cond", likeC);
		}

		String sql = this.getStatement(me, view, cond, dse);

		HashMap<String, Object> params = getExtendParams();
		// The row cap defaults to 50000 and can be overridden through the exportLimit extend
		// param, which must hold an Integer for the cast to succeed.
		int exportLimit = 50000;
		if (params.containsKey("exportLimit")) {
			exportLimit = (Integer) params.get("exportLimit");
		}

		sql = DataWindowEvent.executeFormatSQLEvent(me, this.getEvent(), view, sql);
		// simpleSql keeps the statement before pagination and is passed to the data engine along
		// with the paged one.
		String simpleSql = sql;

		// 获取数据库类型
		Connection conn = getConnectionBySet(set);
		try {
			// The product name is normalised for the pagination helper by lower-casing it and
			// removing spaces and the "microsoft" prefix, e.g. "Some DB" becomes "somedb".
			String dbSupply = conn.getMetaData().getDatabaseProductName().toLowerCase().replaceAll(" ", "")
					.replace("microsoft", "");
			// Rows 0 to exportLimit are requested; the connection is only used to build this SQL
			// and is closed right after.
			sql = SQLPagination.getPaginitionSQL(conn, dbSupply, sql, 0, exportLimit);
		} finally {
			DBSql.close(conn);
		}

		JSONArray dataSource = dse.getReportData(sql, list, set, simpleSql).getJSONArray("items");

		String error = DataWindowEvent.executeFormatGridEvent(view.getMe(), view.getDatagrid(), dataSource,
				view.getAppId());
		// Any non-empty error text from the format event aborts the report.
		if (!error.equals("")) {
			throw new AWSException(I18nRes.findValue("_bpm.portal", "格式化数据异常请检查格式化配置"));
		}

		// mergeJson is the first-column cell of the current group's first row; its mergeRow grows
		// as equal values follow. groupField is that group's value and prefixes the subtotal keys
		// in sumMap.
		int mergeRow = 1;
		String groupField = "";
		JSONArray arr = new JSONArray();
		JSONObject json = new JSONObject();
		JSONObject mergeJson = new JSONObject();

		json.put("value", I18nRes.findValue("_bpm.portal", "序号"));
		json.put("index", "true");
		json.put("title", "true");
		json.put("width", "40");
		arr.add(json);

		// freezeCols counts cells including the sequence-number cell at position 0, which is why
		// list index i is compared as i + 1 below.
		int freezeCols = this.getFreezeCols();

		JSONObject statisColumnAction = new JSONObject();
		// statisColumnJson was set by getStatement above; the statistic column's action is
		// resolved once here and later attached to every dynamic column.
		if(statisColumnJson.containsKey("COLUMN_ACTION")) {
			JSONObject item = statisColumnJson.getJSONObject("COLUMN_ACTION");
			if(item!=null){
				statisColumnAction = ReportUtil.getColumnActionItem(item, dw , me);
				if(statisColumnAction != null) {
					functionStr.append(statisColumnAction.getString("function")).append("\n");
				}
			}
		}


		// The 40px number column joins the frozen side when anything is frozen; on the scrolling
		// side only its col is added, not its width.
		if (this.getIsShowNumbercol()) {
			if (freezeCols > 0) {
				table_1_width += 40;
				colgroup_1.append("<col style='width:40px;'></col>");
			} else {
				colgroup_2.append("<col style='width:40px;'></col>");
			}
		}

		for (int i = 0; i < list.size(); i++) {
			json = new JSONObject();
			String[] field = list.get(i);
			String fieldName = field[0];
			String label = field[2];
			// Each list entry, CROSSSUM included, is added to the export and show column lists
			// before the CROSSSUM test below.
			com.evvalio.bpms.dw.exec.component.Column c = new com.evvalio.bpms.dw.exec.component.Column(me);
			c.setField(fieldName);
			c.setLabel(label);
			listExportColumns.add(c);
			listShowColumns.add(c);
			if (this.crossField.containsKey(fieldName)) {

				// crossSum "false" hides the total column. The same test is repeated for data and
				// total rows so their cells stay aligned with the header.
				if (crossSum.equals("false") && "CROSSSUM".equals(fieldName)) {
					continue;
				}

				// 配置了显示规则的需要特殊处理
				if (!UtilString.isEmpty(this.crossShowRule) && !("CROSSSUM".equals(fieldName))) {
					JSONObject rule = JSONObject.parseObject(this.crossShowRule);
					label = ShowRule.getColumnDfValue(this.getAppId(), I18nRes.findValue("_bpm.portal", "交叉报表"), me, rule, label, "TEXT");
					label = showRule.getColumnShowRuleValue(this.getMe(), rule, label, label, null);
				}

				// 动态列，设置单独的样式
				String style = getStyleByFontColor(dynamicColumnJson);
				String width = getWidth(dynamicColumnJson);

				// Percent widths are converted against tableWidth, e.g. tableWidth "800" and "15%"
				// give 800 * 15 / 100 = 120.0. If tableWidth is empty or not a number, the
				// exception is swallowed and the bare "15" is used as pixels.
				if (width.endsWith("%")) {
					width = width.replace("%", "");
					try {
						width = Double.parseDouble(tableWidth) * Integer.parseInt(width) / 100 + "";
					} catch (Exception e) {
					}
				}

				width = width.replace("px", "");

				String col = "<col style='width:" + width + "px;'></col>";
				UtilString util = new UtilString(width);
				// With freezeCols 3, list entries 0 and 1 (cells 1 and 2) go to the frozen
				// colgroup and add to table_1_width; the rest go to the scrolling side.
				if (i + 1 < freezeCols) {
					colgroup_1.append(col);
					table_1_width = UtilNumber.add(table_1_width, Double.parseDouble(width));
				} else {
					colgroup_2.append(col);
					table_2_width = UtilNumber.add(table_2_width, Double.parseDouble(width));
				}

				json.put("style", style);

				// The one statistic action is stored under each dynamic column name, so every
				// pivot cell resolves to it in columnAction.
				if(statisColumnAction.size() > 0) {
				    this.columnAction.put(fieldName,statisColumnAction);
				}

				json.put("width", width);

			}
			json.put("fieldName", field[0]);
			json.put("value", label);
			json.put("title", "true");
			// Only group column configs have five elements, so this path never runs for dynamic
			// columns. The cell width keeps its unit, e.g. "120px", while the col gets the pixel
			// number.
			if (field.length == 5) {
				json.put("width", field[3] + field[4]);
				String width = field[3];
				if ("%".equals(field[4])) {
					try {
						width = Double.parseDouble(tableWidth) * Integer.parseInt(width) / 100 + "";
					} catch (Exception e) {
					}
				}
				String col = "<col style='width:" + width + "px;'></col>";
				if (i + 1 < freezeCols) {
					colgroup_1.append(col);
					table_1_width = UtilNumber.add(table_1_width, Double.parseDouble(width));
				} else {
					colgroup_2.append(col);
					table_2_width = UtilNumber.add(table_2_width, Double.parseDouble(width));
				}
			}
			arr.add(json);
		}

		array.add(arr);

		// One body row per result row: the sequence cell numbered from 1, then one cell per list
		// entry with its raw value and optional displayValue, style and merge data.
		for (int i = 0; i < dataSource.size(); i++) {

			JSONObject item = dataSource.getJSONObject(i);
			arr = new JSONArray();
			json = new JSONObject();
			json.put("index", "true");
			json.put("value", (i + 1));
			json.put("width", "40px");
			arr.add(json);
			String value = "";

			for (int j = 0; j < list.size(); j++) {
				String fieldName = list.get(j)[0];
				if (crossSum.equals("false") && "CROSSSUM".equals(fieldName)) {
					continue;
				}
				value = item.getString(fieldName);
				// A column missing from the result becomes an empty string, so the equality checks
				// and sums below never see null.
				if (value == null) {
					value = "";
				}
				json = new JSONObject();
				json.put("fieldName", fieldName);
				json.put("value", value);
				json.put("mergeRow", 1);

				if (this.groupMap.containsKey(fieldName)) {

					JSONObject groupJson = this.groupMap.get(fieldName);
					String fontColor = groupJson.getString("COLUMN_FONTCOLOR");
					// 配置过样式显示
					String cs = groupJson.getString("COLUMN_SHOWRULE");
					String displayValue = value;
					// A value changed by the show rule wins. Only when the rule leaves it
					// unchanged does the BO item's default display apply, and displayValue is
					// stored only when it differs from the raw value.
					if (!UtilString.isEmpty(cs)) {
						JSONObject rule = JSONObject.parseObject(cs);
						displayValue = ShowRule.getColumnDfValue(this.getAppId(), I18nRes.findValue("_bpm.portal", "交叉报表"), me, rule, value, "TEXT");
						displayValue = showRule.getColumnShowRuleValue(this.getMe(), rule, fieldName, displayValue, null);
					}
					if (value.equals(displayValue)) {
						// boitem 的默认显示
						if (boItemModelMap.containsKey(fieldName)) {
							BOItemModel boItem = boItemModelMap.get(fieldName);
							displayValue = showRule.getBOItemDisplayValue(value, fieldName, null, boItem, null, 0);
						}
					}

					// 显示规则
					if (!value.equals(displayValue)) {
						// A display value containing the user-object marker string is turned into
						// a user profile, with isExport passed through.
						if(displayValue.indexOf("AWS_OBJ_ORG_USER") > -1){
		                    displayValue = ReportUtil.getUserProfile(displayValue,isExport);
		                }
						json.put("displayValue", displayValue);
					}
					String style = getStyleByFontColor(groupJson);
					json.put("style", style);
				} else if (this.crossField.containsKey(fieldName)) {
					String cs = this.statisColumnJson.getString("COLUMN_SHOWRULE");
					String displayValue = value;
					if (!UtilString.isEmpty(cs)) {
						JSONObject rule = JSONObject.parseObject(cs);
						displayValue = ShowRule.getColumnDfValue(this.getAppId(), I18nRes.findValue("_bpm.portal", "交叉报表"), me, rule, value, "TEXT");
						displayValue = showRule.getColumnShowRuleValue(this.getMe(), rule, fieldName, displayValue, null);
					}
					if (!value.equals(displayValue)) {
						json.put("displayValue", displayValue);
					}
					String style = getStyleByFontColor(statisColumnJson);
					json.put("style", style);
				}

				// 如果是合计区域，生成小计信息
				if (this.crossField.containsKey(fieldName)) {
					json.put("number", "true");

					// Group columns come before cross columns in list, so groupField has already
					// switched to this row's group at j == 0. Keys join group value and column,
					// e.g. group "East" and column C_2 give "East.C_2". The first value is stored
					// as is; later ones are added and normalised through BigDecimal, dropping
					// trailing zeros, so a sum of 12.0 is stored as "12".
					String groupTitle = groupField + "." + fieldName;
					if (this.sumMap.containsKey(groupTitle)) {
						this.sumMap.put(groupTitle, java.math.BigDecimal.valueOf(UtilNumber.add(value, this.sumMap.get(groupTitle))).stripTrailingZeros().toPlainString());
					} else {
						this.sumMap.put(groupTitle, value);
					}
				}

				// Trace for first-column values A, A, B. Row 0 starts group A. Row 1 matches, so
				// row 0's cell gets mergeRow 2 and this cell becomes a placeholder that
				// getTableHtml skips. Row 2 differs, so A's subtotal row is added before it and
				// group B starts. When subSum is "false", mergeJson and groupField are never set,
				// so nothing merges and every sum key starts with ".".
				if (j == 0) {
					if (value.equals(mergeJson.getString("value"))) {
						mergeJson.put("mergeRow", mergeJson.getInteger("mergeRow") + 1);
						json.put("placeholder", "true");
						mergeRow += 1;
					} else {
						// 不是第一行的时候，生成小计行
						if (!"false".equals(subSum)) {
							if (i > 0) {
								array.add(getSubSum(groupField));
								mergeRow = 1;
							}
							mergeJson = json;
							groupField = value;
						}
					}
				}
				arr.add(json);
			}
			array.add(arr);
		}

		// The last group's subtotal is added after the loop, since no following row triggers it.
		if (!"false".equals(subSum)) {
			array.add(getSubSum(groupField));
		}

		// crossField values, which held header labels, are overwritten with grand totals. Each key
		// restarts at "0" and adds every sumMap entry whose key ends with that column key.
		for (String key : this.crossField.keySet()) {
			this.crossField.put(key, "0");
			for (String k : sumMap.keySet()) {
				if (k.endsWith(key)) {
					this.crossField.put(key, java.math.BigDecimal.valueOf(UtilNumber.add(sumMap.get(k), this.crossField.get(key))).stripTrailingZeros().toPlainString());
				}
			}
		}

		// 生成合计行
		if (!"false".equals(subSum)) {
			// The grand total row follows the subtotal setting: a "总计" label cell, then the total
			// for each cross column and an empty cell elsewhere. It is only appended when
			// exportLimit is positive.
			arr = new JSONArray();
			json = new JSONObject();
			json.put("value", I18nRes.findValue("_bpm.portal", "总计"));
			json.put("index", "true");
			json.put("class", "sum");
			arr.add(json);
			for (int j = 0; j < list.size(); j++) {
				json = new JSONObject();
				json.put("class", "sum");
				String fieldName = list.get(j)[0];
				if (crossSum.equals("false") && "CROSSSUM".equals(fieldName)) {
					continue;
				}
				json.put("fieldName", fieldName);
				if (this.crossField.containsKey(fieldName)) {
					json.put("number", "true");
					String value = this.crossField.get(fieldName);
					json.put("value", value);
					String cs = this.statisColumnJson.getString("COLUMN_SHOWRULE");
					if (!UtilString.isEmpty(cs)) {
						JSONObject rule = JSONObject.parseObject(cs);
						String displayValue = ShowRule.getColumnDfValue(this.getAppId(), I18nRes.findValue("_bpm.portal", "交叉报表"), me, rule, value, "TEXT");
						displayValue = showRule.getColumnShowRuleValue(this.getMe(), rule, fieldName, displayValue, null);
						if (!value.equals(displayValue)) {
							json.put("displayValue", displayValue);
						}
					}
					String style = getStyleByFontColor(statisColumnJson);
					json.put("style", style);
					arr.add(json);
				} else {
					json.put("empty", "true");
					arr.add(json);
				}
			}
			if (exportLimit > 0) {
				array.add(arr);
			}
		}
		return array;
	}

	/**
	 * 生成子合计行
	 *
	 * @param groupField
	 * @return mergeArr
	 */
	@SuppressWarnings({ "unused", "static-access" })
	private JSONArray getSubSum(String groupField) {
		// Builds one subtotal row for the given group value: a label cell, then for each list
		// entry either the sum stored under group.column with the statistic column's show rule and
		// style, or an empty cell. A key that was never summed gives a null value, and the value
		// != null check keeps that case from being compared.
		ShowRule showRule = new ShowRule(this.getMe(), this.getAppId());
		JSONArray mergeArr = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("value", I18nRes.findValue("_bpm.portal", "小计"));
		json.put("index", "true");
		json.put("class", "subSum");
		json.put("tal", "true");
		mergeArr.add(json);
		for (int j = 0; j < list.size(); j++) {
			json = new JSONObject();
			json.put("class", "subSum");
			String fieldName = list.get(j)[0];
			json.put("fieldName", fieldName);
			if (this.crossField.containsKey(fieldName)) {
				json.put("number", "true");
				String value = this.sumMap.get(groupField + "." + fieldName);
				json.put("value", value);
				String cs = this.statisColumnJson.getString("COLUMN_SHOWRULE");
				if (!UtilString.isEmpty(cs)) {
					JSONObject rule = JSONObject.parseObject(cs);
					String displayValue = ShowRule.getColumnDfValue(this.getAppId(),I18nRes.findValue("_bpm.portal", "交叉报表"), me, rule, value, "TEXT");
					displayValue = showRule.getColumnShowRuleValue(this.getMe(), rule, fieldName, displayValue, null);
					if (value != null && !value.equals(displayValue)) {
						json.put("displayValue", displayValue);
					}
				}
				String style = getStyleByFontColor(statisColumnJson);
				json.put("style", style);
				mergeArr.add(json);
			} else {
				json.put("empty", "true");
				mergeArr.add(json);
			}
		}
		return mergeArr;
	}

	/**
	 * 获取列宽
	 *
	 * @param json
	 * @return styleStr.toString()
	 */
	private String getWidth(JSONObject json) {
		// Reads the width from the _colWidth and _colWidthUnits markers inside the
		// COLUMN_FONTCOLOR config string and returns width followed by unit, or an empty string
		// when no width is found.
		String fontColor = json.getString("COLUMN_FONTCOLOR");
		StringBuilder styleStr = new StringBuilder();
		UtilString util = new UtilString(fontColor);
		String cw = util.matchValue("_colWidth{", "}colWidth_");
		String wu = util.matchValue("_colWidthUnits{", "}colWidthUnits_");

		if (!UtilString.isEmpty(cw)) {
			styleStr.append(cw + wu);
		}
		return styleStr.toString();
	}

	/**
	 * 记录前端单元格样式
	 *
	 * @param json
	 * @return styleStr.toString()
	 */
	private String getStyleByFontColor(JSONObject json) {
		// Builds an inline style from the background, font color and font size markers in
		// COLUMN_FONTCOLOR plus COLUMN_ALIGN. Each rule carries !important so it overrides the
		// stylesheet's cell rules.
		String fontColor = json.getString("COLUMN_FONTCOLOR");
		StringBuilder styleStr = new StringBuilder();
		UtilString util = new UtilString(fontColor);
		String cw = util.matchValue("_colWidth{", "}colWidth_");
		String wu = util.matchValue("_colWidthUnits{", "}colWidthUnits_");
		String fontSize = util.matchValue("__fontSize{", "}fontSize_");
		String fontCol = util.matchValue("_fontColor{", "}fontColor_");
		String backgroundColor = util.matchValue("_backgroundColor{", "}backgroundColor_");

		if (!UtilString.isEmpty(backgroundColor)) {
			styleStr.append("background-color: " + backgroundColor + " !important;");
		}
		if (!UtilString.isEmpty(fontCol)) {
			styleStr.append("color: " + fontCol + " !important;");
		}
		if (!UtilString.isEmpty(fontSize)) {
			styleStr.append("font-Size: " + fontSize + " !important;");
		}
		if (json.containsKey("COLUMN_ALIGN")) {
			styleStr.append("text-align:" + json.getString("COLUMN_ALIGN") + " !important;");
		}

		return styleStr.toString();
	}

	/**
	 * Escapes the five HTML-special characters so a value can sit in element text or a
	 * single-quoted attribute; null becomes an empty string.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Lays the getDatas matrix into four tables. Header and body are each split at freezeCols into
	 * a frozen part (table_1, table_3) and a scrolling part (table_2, table_4), arranged in a
	 * two-by-two layout. Matrix row 0 becomes th cells and later rows td cells. It also fills
	 * reportData, so it must run before toString serializes that.
	 */
	public String getTableHtml() throws Exception {
		int freezeCols = this.getFreezeCols();
		StringBuilder center_Table = new StringBuilder();
		StringBuilder table_1 = new StringBuilder();
		StringBuilder table_2 = new StringBuilder();
		StringBuilder table_3 = new StringBuilder();
		StringBuilder table_4 = new StringBuilder();

		table_1.append("<table id='table_1' class='item_table'><colgroup>%colgroup_1%</colgroup><tbody><tr>");
		table_2.append("<table id='table_2' class='item_table' style='width:table_2_widthpx;'>")
				.append("<colgroup>").append("%colgroup_2%")
				.append("</colgroup><tbody>");
		table_3.append("<table id='table_3' class='item_table'><colgroup>%colgroup_1%</colgroup><tbody>");
		table_4.append("<table id='table_4' class='item_table' style='width:table_2_widthpx;'>")
				.append("<colgroup>").append("%colgroup_2%")
				.append("</colgroup><tbody>");

		// Computing the matrix also fills the width and colgroup fields that the placeholder
		// replacement at the end of this method needs.
		JSONArray array = this.getDatas(false);

		String value = "";
		int mergeRow = 0;
		StringBuilder temp = new StringBuilder();

		for (int i = 0; i < array.size(); i++) {
			JSONArray arr = array.getJSONArray(i);
			String rowId = UUIDGener.getUUID();
			JSONObject reportDataItem = new JSONObject();

			for (int j = 0; j < arr.size(); j++) {
				temp = new StringBuilder();
				JSONObject item = arr.getJSONObject(j);
				// 开头加tr
				if ((i != 0 && j == 0) || j == freezeCols) {
					temp.append("<tr rowId='").append(rowId).append("'>");
				}

				// 跳过隐藏的序号列和占位单元格
				if ((this.getIsShowNumbercol() || j != 0) && !"true".equals(item.getString("placeholder"))) {
					String clazz = item.getString("class");
					if (clazz == null) {
						clazz = "";
					}
					value = item.getString("value");
					if (value == null) {
						value = "";
					}
					temp.append(i == 0 ? "<th " : "<td ");

					// 合并列
					if (j == 0 && item.containsKey("mergeColumn") && item.getInteger("mergeColumn") != 1) {
						temp.append("colspan=" + item.getInteger("mergeColumn"));
					}
					// 合并行
					if (j == 1) {
						if (item.containsKey("mergeRow") && item.getInteger("mergeRow") != 1) {
							mergeRow = item.getInteger("mergeRow");
							temp.append("rowspan=" + mergeRow);
						}
						if (i != 0) {
							clazz += " group";
						}
					}

					// Numeric cells are right-aligned, index cells centred and all others
					// left-aligned.
					if ("true".equals(item.getString("number"))) {
						clazz += " tar";
					} else if (item.containsKey("index")) {
						clazz += " tac";
					} else {
						clazz += " tal";
					}

					// 锁定行
					if ("true".equals(item.getString("lockRow"))) {
						clazz += " lockRow";
					}

					// 序号
					if ("true".equals(item.getString("index"))) {
						clazz += " index";
					}

					temp.append(" class='").append(clazz.trim()).append("'");

					// Each named body cell stores its raw value in this row's reportData entry.
					// Placeholders are skipped above, so only a group's first row holds the merged
					// value.
					if (!UtilString.isEmpty(item.getString("fieldName"))) {
						String name = item.getString("fieldName");
						temp.append(" name='").append(name).append("'");
						if (i != 0) {
							reportDataItem.put(name, value);
						}
					}

					String style = item.getString("style");
					if (!UtilString.isEmpty(style)) {
						temp.append(" style='").append(style).append("'");
					}

					// With a display value, the raw value goes into an escaped value attribute and
					// the display text is shown; otherwise body values are shown escaped.
					if (item.containsKey("displayValue")) {
						temp.append(" value='").append(escapeHtml(value)).append("'>").append(item.getString("displayValue"));
					} else {
						temp.append(">").append(i == 0 ? value : escapeHtml(value));
					}

					temp.append(i == 0 ? "</th>" : "</td>");
				}

				// Cells before freezeCols go to the frozen table, the rest to the scrolling one.
				if (i == 0) {
					if (j < freezeCols) {
						table_1.append(temp);
					} else {
						table_2.append(temp);
					}
				} else {
					if (j < freezeCols) {
						table_3.append(temp);
					} else {
						table_4.append(temp);
					}
				}
			}

			if (i == 0) {
				table_1.append("</tr>");
				table_2.append("</tr>");
			} else {
				// Body rows are registered under the same random rowId written on their tr.
				this.reportData.put(rowId, reportDataItem);
				table_3.append("</tr>");
				table_4.append("</tr>");
			}
		}

		table_1.append("</tbody></table>");
		table_2.append("</tbody></table>");
		table_3.append("</tbody></table>");
		table_4.append("</tbody></table>");

		center_Table.append("<tbody><tr>");
		center_Table.append("<td><div id='div_1' class='item_div'>").append(table_1.toString()).append("</div></td>");
		center_Table.append("<td><div id='div_2' class='item_div'>").append(table_2.toString()).append("</div></td>");
		center_Table.append("</tr><tr>");
		center_Table.append("<td style='vertical-align:top;'><div id='div_3' class='item_div' style='width:table_1_widthpx;'>")
				.append(table_3.toString()).append("</div></td>");
		center_Table.append("<td><div id='div_4' class='item_div'>").append(table_4.toString()).append("</div></td>");
		center_Table.append("</tr></tbody>");

		center_Table.append("<tfoot></tfoot>");
		String s = center_Table.toString();
		// The width placeholders become the totals getDatas added up, e.g. 180.0. replaceAll works
		// here because the placeholders contain no regex metacharacters.
		s = s.replaceAll("table_1_width", table_1_width + "").replaceAll("table_2_width", table_2_width + "");
		s = s.replace("%colgroup_1%", colgroup_1.toString()).replace("%colgroup_2%", colgroup_2.toString());

		return s;

	}

	/**
	 * Builds the pivot statement and, as a side effect, the column model. COLUMN_STATE "1" marks
	 * the dynamic column whose distinct values become columns, "2" the value column that is
	 * summed, and any other state a group column. A distinct query runs now, so the column count
	 * depends on the data at call time. Example: group R, dynamic K with values A and B, value V
	 * gives SELECT R, SUM(CASE K WHEN 'A' THEN V END) AS C_0, SUM(CASE K WHEN 'B' THEN V END) AS
	 * C_1, SUM(V) AS CROSSSUM FROM ... GROUP BY R.
	 */
	@Override
	public String getStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {

		JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getReportSetting()));

		if (set == null) {
            return getPage(I18nRes.findValue("_bpm.portal", "数据源不存在"), I18nRes.findValue("_bpm.portal", "请确认是否配置数据源"), "info");
		}

		JSONObject sourceConfig = set.getJSONObject("sourceConfig");
		if (sourceConfig == null) {
			return "";
		}

		JSONObject source = sourceConfig.getJSONObject("dataSource");
		String extendSQL = source.getString("extendSQL");
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		JSONArray groupColumn = sourceConfig.getJSONArray("groupColumn");
		String dynamic = "";
		String field_temp = "";
		for (int i = 0, j = groupColumn.size(); i < j; i++) {
			JSONObject columnJson = groupColumn.getJSONObject(i);
			String field = columnJson.getString("field");
			String COLUMN_STATE = columnJson.getString("COLUMN_STATE");

			// If several columns share state "1" or "2", the last one wins.
			if ("1".equals(COLUMN_STATE)) // table列
			{
				dynamic = field;
				dynamicColumnJson = columnJson;
				this.crossShowRule = columnJson.getString("COLUMN_SHOWRULE");
			} else if ("2".equals(COLUMN_STATE)) // data列
			{
				statisColumnJson = columnJson;
				field_temp = field;
			} else // group列
			{
				String fontColor = columnJson.getString("COLUMN_FONTCOLOR");
				UtilString util = new UtilString(fontColor);
				String colWidth = util.matchValue("_colWidth{", "}colWidth_");
				String colWidthUnits = util.matchValue("_colWidthUnits{", "}colWidthUnits_");

				String[] column = new String[2];
				// A field given as TABLE.COLUMN is split for the BO lookup. Otherwise a table name
				// from the config is prefixed, e.g. field AMT with table ORDERS becomes
				// ORDERS.AMT.
				if (field.contains(".")) {
					column = field.split("\\.");
				} else {
					// 如果groupColumn里没有table和field的值，使用column里的代替
					column[0] = UtilString.isEmpty(columnJson.getString("COLUMN_TABLEALIAS")) ? columnJson.getString("COLUMN_TABLE") : columnJson.getString("COLUMN_TABLEAlias");
					column[1] = field;
					field = column[0] + "." + column[1];
				}

				sql.append(field).append(",");
				String[] columnCfg = new String[5];
				columnCfg[0] = field;

				// Label precedence: the BO item title or else the field itself, then COLUMN_LABEL,
				// then title, each overriding the one before when non-empty.
				BOItemModel boItem = BOCache.getInstance().getBOItemModelByBOName(column[0], column[1]);
				if (boItem != null) {
					columnCfg[1] = boItem.getColumnType();
					columnCfg[2] = boItem.getTitle();
					this.boItemModelMap.put(field, boItem);
				} else {
					columnCfg[1] = "STRING";
					columnCfg[2] = field;
				}

				String label = columnJson.getString("COLUMN_LABEL");
				if (!UtilString.isEmpty(label)) {
					columnCfg[2] = label;
				}

				String fieldTitle = columnJson.getString("title");
				if (!UtilString.isEmpty(fieldTitle)) {
					columnCfg[2] = fieldTitle;
				}

				columnCfg[3] = colWidth;
				columnCfg[4] = colWidthUnits;

				groupMap.put(field, columnJson);
				list.add(columnCfg);
			}
		}

		Connection conn = this.getConnectionBySet(set);
		Statement stmt = null;
		ResultSet rset = null;
		JSONArray items = new JSONArray();
		try {
			stmt = conn.createStatement();
			// The distinct query reuses the FROM/WHERE part without grouping and sorts by the
			// dynamic column, so C_0, C_1 ... follow that sort order.
			String s = "SELECT DISTINCT " + dynamic + " AS DYNAMIC " + getWhere(dse, sourceConfig, extendSQL, false, condition) + " ORDER BY " + dynamic;
			s = SDK.getRuleAPI().executeAtScript(s, me);
			List<String[]> ls = new ArrayList<String[]>();
			String[] tt = new String[3];
			tt[0] = "DYNAMIC";
			tt[1] = "STRING";
			tt[2] = "DYNAMIC";

			ls.add(tt);
			items = dse.getReportData(s, ls, conn, null).getJSONArray("items");

			for (int j = 0; j < items.size(); j++) {
				String colValue = items.getJSONObject(j).getString("DYNAMIC");

				// Null or empty values get no column, but the index still advances, so values "",
				// "A", "B" produce C_1 and C_2 and no C_0.
				if (colValue != null && !colValue.equals("")) {
					crossField.put("C_" + j, colValue);
					// 给动态列增加列标题名称
					String[] colField = new String[3];
					colField[0] = "C_" + j;
					colField[1] = "INT";
					colField[2] = colValue;
					list.add(colField);

					UtilString util = new UtilString(colValue);

					// 单引号转义后再拼入SQL字面量
					colValue = util.replace("(", "_").replace(")", "_").replace("/", "_").replace(" ","").replace("'", "''");

					// Oracle connections get decode(dynamic, value, amount, null), others the
					// equivalent CASE; both sum only the rows whose dynamic value matches.
					if (AWSServerConf.isOracle() || "oracle".equals(conn.getMetaData().getDatabaseProductName().toLowerCase())) {
						sql.append("SUM").append("(decode(" + dynamic + ",'" + colValue + "'," + field_temp + ",null)) AS C_").append(j).append(",");
					} else {
						sql.append("SUM").append("(CASE " + dynamic + " WHEN '" + colValue + "' THEN " + field_temp + " END) AS C_").append(j).append(",");
					}
				}
			}
			// CROSSSUM comes after all dynamic columns and sums the value column over the whole
			// group, which makes it the row total.
			this.crossField.put("CROSSSUM", "CROSSSUM");
			String[] colField = new String[3];
			colField[0] = "CROSSSUM";
			colField[1] = "INT";
			colField[2] = I18nRes.findValue("_bpm.portal","合计");
			list.add(colField);

			sql.append("SUM").append("(" + field_temp + ") AS CROSSSUM ,");
			// Drops the trailing comma left by the last select item.
			sql.setLength(sql.length() - 1);
		} catch (SQLException sqle) {
			sqle.printStackTrace(System.err);
		} finally {
			DBSql.close(conn, stmt, rset);
		}

		String _where = getWhere(dse, sourceConfig, extendSQL, true, condition);
		sql.append(_where);
		return sql.toString();
	}

	/**
	 * 生成查询语句where部分
	 *
	 * @param dse
	 * @param sourceConfig
	 * @param extendSQL
	 * @param doGroup
	 * @param condition
	 * @return 查询语句where部分
	 */
	private String getWhere(DataSourceEngine dse, JSONObject sourceConfig, String extendSQL, boolean doGroup, JSONObject condition) {

		// Returns the statement tail from FROM onward. doGroup adds GROUP BY over state "0"
		// columns, plus ORDER BY for BO sources; it is false for the distinct query. The result
		// goes through the rule API's @-script expansion.
		extendSQL = UtilString.isEmpty(extendSQL) ? "" : extendSQL;
		String formId = sourceConfig.getJSONObject("dataSource").getString("formId");
		JSONObject dataSource = sourceConfig.getJSONObject("dataSource");
		String dataType = dataSource.getString("type");
		JSONArray groupColumn = sourceConfig.getJSONArray("groupColumn");
		StringBuilder _where = new StringBuilder();
		StringBuilder _form = new StringBuilder();
		StringBuilder _formrel = new StringBuilder();
		StringBuilder _group = new StringBuilder();
		StringBuilder _order = new StringBuilder();

		if ("bo".equals(dataType)) {
			// 获取主表子表关系
			List<BOModel> _tempList = this.getDatasourceByFormId(formId);
			String preTableTemp = "";
			// Form tables are listed in order, and each is joined to the previous one on BINDID,
			// e.g. A, B, C give FROM A,B,C with A.BINDID=B.BINDID AND B.BINDID=C.BINDID.
			for (int i = 0, size = _tempList.size(); i < size; i++) {
				BOModel bm = _tempList.get(i);
				if (i == 0) {
					_form.append(bm.getName());
				} else {
					_form.append(",").append(bm.getName());
					_formrel.append(" AND ").append(preTableTemp).append(".BINDID=").append(bm.getName()).append(".BINDID ");
				}
				preTableTemp = bm.getName();
			}

			if (doGroup) {
				if (groupColumn != null) {
					_group.append("GROUP BY ");
					_order.append(" ORDER BY ");
					for (int i = 0; i < groupColumn.size(); i++) {
						JSONObject columnJson = groupColumn.getJSONObject(i);
						String COLUMN_STATE = columnJson.getString("COLUMN_STATE");
						if ("0".equals(COLUMN_STATE)) {
							String field = columnJson.getString("field");
							_group.append(field).append(",");
							_order.append(field).append(",");
						}
					}
					_group.setLength(_group.length() - 1);
					_order.setLength(_order.length() - 1);
				}
			}

			String _where_tmp = dse.getSQLWhereConditionAll(me, formId, condition, this.getView());
			_where.append(" FROM ").append(_form).append(" WHERE 1=1 ").append(_formrel).append(_where_tmp)
					.append(" ");

			if (!UtilString.isEmpty(extendSQL)) {
				_where.append("AND (").append(extendSQL).append(") ");
			}
			_where.append(doGroup ? _group : "");
			if (!_order.toString().equals(" ORDER BY ")) {
				_where.append(_order);
			}
		}
		// sql数据源
		else if ("sql".equals(dataType)) {
			String sql = dataSource.getString("sql");
			String _where_tmp = dse.getSQLWhereConditionAll(me, this.getColumns(), condition, this.getView());
			if (_where_tmp.length() > 0) {
				sql = sql.replaceAll("\\u003F\\u003F\\u003F", "1=1" + _where_tmp);
			} else {
				sql = sql.toString().replaceAll("\\u003F\\u003F\\u003F", "1=1");
			}

			String sqlUp = sql.toUpperCase();

			// An ORDER BY after the start of the SQL is cut off and re-appended after GROUP BY.
			// Only the text from the first FROM onward is kept, because getStatement builds the
			// select list itself.
			if (sqlUp.indexOf("ORDER BY") > 0) {
				_order.append(sql.substring(sqlUp.indexOf("ORDER BY")));
				sql = sql.substring(0, sqlUp.indexOf("ORDER BY"));
			}

			_where.append(" ").append(sql.substring(sqlUp.indexOf("FROM"), sql.length()));

			if (doGroup) {
				if (groupColumn != null) {
					_group.append("GROUP BY ");
					for (int i = 0; i < groupColumn.size(); i++) {
						JSONObject columnJson = groupColumn.getJSONObject(i);
						String COLUMN_STATE = columnJson.getString("COLUMN_STATE");
						if ("0".equals(COLUMN_STATE)) {
							String field = columnJson.getString("field");
							_group.append(field).append(",");
						}
					}
					_group.setLength(_group.length() - 1);
					// 交叉sql
					_where.append(" ").append(_group);
					if (_order.length() > 0) {
						_where.append(" ").append(_order);
					}
				}
			}
		}

		return SDK.getRuleAPI().executeAtScript(_where.toString(), me);

	}

	/**
	 * Counts the rows the pivot statement returns for the given condition. The caller's condition
	 * object gets the grid filter under cond when one exists. list is cleared after getStatement,
	 * so the query runs with an empty column list.
	 */
	public int getDStotal(DataView view, JSONObject condition) {
		JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getReportSetting()));
		DataSourceEngine dse = new DataSourceEngine();

		JSONObject likeC = new JSONObject();
		JSONArray cond = this.getCondition();
		likeC.put("likeC", cond);
		if (cond != null && cond.size() > 0) {
			condition.put("cond", likeC);
		}
		String sql = getStatement(me, view, condition, dse);
		list.clear();
		System.out.println(sql);

		JSONArray dataSource = dse.getReportData(sql, list, set, sql).getJSONArray("items");

		return dataSource.size();
	}

	/**
	 * Row values keyed by rowId, filled by getTableHtml; empty before a render.
	 */
	public JSONObject getReportData(){
	    return this.reportData;
	}

}
