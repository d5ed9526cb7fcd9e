/*
 * Turns searcher input into SQL fragments and runs the queries behind grids, reports and
 * calendars. Each instance keeps one map of named parameters. The condition builders add values to
 * it through newParam and return text with :DWPn placeholders, and the query methods pass the same
 * map to JQueryParser or DBSql. The where and order fragments must therefore be built on the same
 * instance that runs the statement, and before it. readValue turns nulls, dates, CLOBs and byte
 * arrays into text for the JSON rows.
 */
package com.evvalio.bpms.dw.exec.data;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.dw.design.dataview.IDataViewCategory;
import com.evvalio.bpms.dw.design.constant.ReportConst;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DWQueryModel;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.dw.exec.component.ShowRule;
import com.evvalio.bpms.dw.exec.component.chartReport.ReportColumn;
import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 数据窗口的查询引擎：把查询器传来的条件转成带命名参数（:name）的WHERE子句和排序子句，
 * 执行分页查询并把结果集转成表格、报表和日历所用的JSON。
 *
 * 条件JSON的格式：{"cond":{"likeC":[{"Field","Compare","Type","ConditionValue"}...],"xCond":"模糊值"},
 * "tcond":{...},"innerCond":[...],"queryOrder":"排序组id","headOrder":[{"dataIndx","dir"}...]}。
 * 条件值一律作为参数绑定，字段名只接受列模型中的字段或合法的标识符。
 */
public class DataSourceEngine {

	/**
	 * 字段名只能是标识符或 表.字段 的形式
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)?$");

	/**
	 * Shared by every call on this instance and never cleared here, so it keeps growing across
	 * calls and parameter names stay unique.
	 */
	private final Map<String, Object> sqlParams = new HashMap<String, Object>();
	/**
	 * Counter behind the generated names; the first parameter is DWP1.
	 */
	private int paramIndex = 0;

	public DataSourceEngine() {
	}

	/**
	 * 本引擎生成的WHERE子句里的命名参数及其值，执行语句时一并传给DBSql或JQueryParser
	 */
	public Map<String, Object> getSqlParams() {
		return sqlParams;
	}

	/**
	 * Returns the placeholder with its colon: the first call gives ":DWP1" and stores the value
	 * under DWP1. The loop skips names already present, so an existing DWP2 pushes the next name
	 * to DWP3.
	 */
	private String newParam(Object value) {
		paramIndex++;
		String name = "DWP" + paramIndex;
		while (sqlParams.containsKey(name)) {
			paramIndex++;
			name = "DWP" + paramIndex;
		}
		sqlParams.put(name, value);
		return ":" + name;
	}

	/**
	 * 按数据视图的列生成全部查询条件，结果以 " AND " 开头，没有条件时为空串
	 */
	@SuppressWarnings("rawtypes")
	public String getSQLWhereConditionAll(UserContext me, HashMap cols, JSONObject condition, DataView view) {
		// A null condition means no filter at all.
		if (condition == null) {
			return "";
		}
		StringBuilder where = new StringBuilder();
		// cond and tcond are handled the same way: first likeC, then qk, then the fuzzy xCond
		// text. innerCond is added last. Each clause is prefixed with its connector, giving for
		// example " AND NAME = :DWP1 AND (A LIKE :DWP2 ESCAPE '/')".
		for (String group : new String[] { "cond", "tcond" }) {
			JSONObject c = condition.getJSONObject(group);
			if (c == null) {
				continue;
			}
			appendConditionArray(where, me, cols, c.getJSONArray("likeC"), view);
			appendConditionArray(where, me, cols, c.getJSONArray("qk"), view);
			String fuzzy = c.getString("xCond");
			if (UtilString.isNotEmpty(fuzzy)) {
				appendFuzzyCondition(where, cols, fuzzy.trim(), view);
			}
		}
		Object inner = condition.get("innerCond");
		if (inner instanceof JSONArray) {
			appendConditionArray(where, me, cols, (JSONArray) inner, view);
		}
		return where.toString();
	}

	/**
	 * 表单（BO）数据源的查询条件：字段按标识符校验后直接使用，带表名的字段只接受该表单用到的BO表
	 */
	public String getSQLWhereConditionAll(UserContext me, String formId, JSONObject condition, DataView view) {
		// Collects the upper-cased BO table names used by the form and sets formTables only for
		// the delegated call. The finally block resets it, so later calls on this engine are not
		// restricted. The empty column map sends every field through the identifier path of
		// resolveField.
		java.util.Set<String> tables = new java.util.HashSet<String>();
		for (FormItemModel item : FormCache.getInstance().getFormItemList(formId)) {
			BOModel bo = BOCache.getInstance().getModel(item.getBoModelId());
			if (bo != null) {
				tables.add(bo.getName().toUpperCase());
			}
		}
		formTables = tables;
		try {
			return getSQLWhereConditionAll(me, new HashMap<Integer, Column>(), condition, view);
		} finally {
			formTables = null;
		}
	}

	/**
	 * 生成表单数据源条件时该表单的BO表名（大写），其余时候为null
	 */
	private java.util.Set<String> formTables = null;

	/**
	 * An entry may use the long keys Field, Compare, Type and ConditionValue or the short keys fd,
	 * cp, tp and cv. A matching searcher condition supplies its own field expression and
	 * relationship; otherwise resolveField maps the field to a column or identifier, and
	 * expressions rejected by isSafeExpression are dropped. AND clauses are appended one by one,
	 * while OR clauses are gathered into one group such as " AND (A LIKE :DWP2 ESCAPE '/' OR B =
	 * :DWP3)".
	 */
	@SuppressWarnings("rawtypes")
	private void appendConditionArray(StringBuilder where, UserContext me, HashMap cols, JSONArray conds, DataView view) {
		if (conds == null) {
			return;
		}
		StringBuilder orWhere = new StringBuilder();
		for (int i = 0; i < conds.size(); i++) {
			Object o = conds.get(i);
			if (!(o instanceof JSONObject)) {
				continue;
			}
			JSONObject jo = (JSONObject) o;
			String field = jo.containsKey("Field") ? jo.getString("Field") : jo.getString("fd");
			String compare = jo.containsKey("Compare") ? jo.getString("Compare") : jo.getString("cp");
			String type = jo.containsKey("Type") ? jo.getString("Type") : jo.getString("tp");
			String value = jo.containsKey("ConditionValue") ? jo.getString("ConditionValue") : jo.getString("cv");
			if (UtilString.isEmpty(field) || value == null || value.length() == 0) {
				continue;
			}
			// The value may contain @ formulas, which are evaluated for the current user before
			// binding. An entry whose result is empty is skipped.
			value = SDK.getRuleAPI().executeAtScript(value, me);
			if (UtilString.isEmpty(value)) {
				continue;
			}
			String relationship = "AND";
			LikeCondition lc = findLikeCondition(view, field);
			String expr;
			if (lc != null) {
				expr = lc.getField();
				if ("OR".equalsIgnoreCase(lc.getRelationship())) {
					relationship = "OR";
				}
			} else {
				expr = resolveField(cols, field);
			}
			if (expr == null || !isSafeExpression(expr)) {
				continue;
			}
			String clause = buildClause(expr, compare, type, value);
			if (clause.length() > 0) {
				if ("OR".equals(relationship)) {
					if (orWhere.length() > 0) {
						orWhere.append(" OR ");
					}
					orWhere.append(clause);
				} else {
					where.append(" ").append(relationship).append(" ").append(clause);
				}
			}
		}
		if (orWhere.length() > 0) {
			where.append(" AND (").append(orWhere).append(")");
		}
	}

	/**
	 * 模糊查询：任一可过滤列包含输入值
	 */
	@SuppressWarnings("rawtypes")
	private void appendFuzzyCondition(StringBuilder where, HashMap cols, String value, DataView view) {
		// Enabled searcher like-conditions supply the fields. Grid columns marked as filters are
		// used only when there are none. One parameter is shared by all fields: input "a_b" binds
		// "%a/_b%" once and yields "(F1 LIKE :DWP4 ESCAPE '/' OR F2 LIKE :DWP4 ESCAPE '/')".
		List<String> fields = new ArrayList<String>();
		if (view != null && view.getSearcher() != null) {
			HashMap lcs = view.getSearcher().getLikeConditions();
			for (Object o : lcs.values()) {
				LikeCondition lc = (LikeCondition) o;
				if (!lc.isDisable() && isSafeExpression(lc.getField()) && !fields.contains(lc.getField())) {
					fields.add(lc.getField());
				}
			}
		}
		if (fields.isEmpty() && cols != null) {
			for (Object o : cols.values()) {
				Column c = (Column) o;
				if (c.getIsFilter() && isSafeExpression(c.getFieldName())) {
					fields.add(c.getFieldName());
				}
			}
		}
		// With no usable field, the fuzzy text is ignored instead of matching nothing.
		if (fields.isEmpty()) {
			return;
		}
		String p = newParam("%" + escapeLike(value) + "%");
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			if (sb.length() > 0) {
				sb.append(" OR ");
			}
			sb.append(f).append(" LIKE ").append(p).append(" ESCAPE '/'");
		}
		where.append(" AND (").append(sb).append(")");
	}

	/**
	 * An exact match on field or alias is tried across all conditions first. Only then is a
	 * trailing "2" removed, so "AMOUNT2" finds the condition for AMOUNT when no condition is named
	 * AMOUNT2.
	 */
	private LikeCondition findLikeCondition(DataView view, String field) {
		if (view == null || view.getSearcher() == null) {
			return null;
		}
		HashMap<?, ?> lcs = view.getSearcher().getLikeConditions();
		String base = field.endsWith("2") ? field.substring(0, field.length() - 1) : null;
		for (Object o : lcs.values()) {
			LikeCondition lc = (LikeCondition) o;
			if (field.equals(lc.getField()) || field.equals(lc.getAsField())) {
				return lc;
			}
		}
		if (base != null) {
			for (Object o : lcs.values()) {
				LikeCondition lc = (LikeCondition) o;
				if (base.equals(lc.getField()) || base.equals(lc.getAsField())) {
					return lc;
				}
			}
		}
		return null;
	}

	/**
	 * 把条件字段换成列的完整字段名（带表名或表别名），找不到列时接受合法的标识符
	 */
	@SuppressWarnings("rawtypes")
	private String resolveField(HashMap cols, String field) {
		// Everything from the first "OBJ_" onward is dropped, so "NAMEOBJ_1" becomes "NAME". A
		// column matches by field or alias, with or without a leading underscore and ignoring case
		// for the alias, and its full field name is returned. Otherwise the underscore is removed
		// and the text must be an identifier or table.field. When formTables is set, the table
		// prefix must be one of the form's tables.
		String f = field.split("OBJ_")[0];
		if (cols != null) {
			for (Object o : cols.values()) {
				Column c = (Column) o;
				if (f.equals(c.getField()) || f.equalsIgnoreCase(c.getColALias()) || f.equals("_" + c.getField())
						|| f.equalsIgnoreCase("_" + c.getColALias())) {
					return c.getFieldName();
				}
			}
		}
		if (f.startsWith("_")) {
			f = f.substring(1);
		}
		if (!IDENTIFIER.matcher(f).matches()) {
			return null;
		}
		if (formTables != null && f.indexOf('.') > 0 && !formTables.contains(f.substring(0, f.indexOf('.')).toUpperCase())) {
			return null;
		}
		return f;
	}

	/**
	 * Passes only non-blank text with no semicolon, no double dash and no single quote. Configured
	 * expressions such as function calls still pass, so this check does not require an identifier.
	 */
	private boolean isSafeExpression(String expr) {
		return expr != null && expr.trim().length() > 0 && expr.indexOf(';') < 0 && expr.indexOf("--") < 0 && expr.indexOf('\'') < 0;
	}

	/**
	 * Uses / as the escape character to match ESCAPE '/'. The slash is doubled first so later
	 * escapes are not doubled again: "50%_x" becomes "50/%/_x" and "a/b" becomes "a//b".
	 */
	private String escapeLike(String value) {
		return value.replace("/", "//").replace("%", "/%").replace("_", "/_");
	}

	/**
	 * 生成单个条件，值全部以参数绑定
	 */
	private String buildClause(String expr, String compare, String type, String value) {
		// A null comparison means equality. Operators are trimmed and lower-cased before they are
		// matched.
		String op = compare == null ? "=" : compare.trim().toLowerCase();
		// Types are detected by substring, in English (ignoring case) or in Chinese.
		boolean isDate = type != null && (type.toUpperCase().contains("DATE") || type.contains("日期") || type.contains("时间"));
		boolean isNumber = type != null && (type.toUpperCase().contains("NUMBER") || type.contains("数值") || type.contains("数字"));
		Object v = value;
		// Numbers are parsed to BigDecimal only for plain comparisons; like and in forms keep the
		// text. Unparseable input drops the whole condition by returning an empty clause.
		if (isNumber && !"like".equals(op) && !"not like".equals(op) && !op.endsWith("in")) {
			try {
				v = new java.math.BigDecimal(value.trim());
			} catch (NumberFormatException e) {
				return "";
			}
		}
		switch (op) {
		case "like":
			return expr + " LIKE " + newParam("%" + escapeLike(value) + "%") + " ESCAPE '/'";
		case "not like":
			return expr + " NOT LIKE " + newParam("%" + escapeLike(value) + "%") + " ESCAPE '/'";
		case "left like":
		case "start":
			return expr + " LIKE " + newParam(escapeLike(value) + "%") + " ESCAPE '/'";
		case "right like":
		case "end":
			return expr + " LIKE " + newParam("%" + escapeLike(value)) + " ESCAPE '/'";
		case "in":
		case "not in": {
			StringBuilder sb = new StringBuilder();
			// Each comma-separated item gets its own parameter: "a, b,,c" gives IN
			// (:DWP1,:DWP2,:DWP3). If no item is non-blank there is no clause. Items stay text
			// even for number columns.
			for (String part : value.split(",")) {
				if (part.trim().length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(newParam(part.trim()));
			}
			if (sb.length() == 0) {
				return "";
			}
			return expr + ("in".equals(op) ? " IN (" : " NOT IN (") + sb + ")";
		}
		case "=":
		case "<>":
		case "!=":
		case ">":
		case ">=":
		case "<":
		case "<=":
			// A value exactly 10 characters long is taken as a whole day. = becomes a range from
			// 00:00:00 to 23:59:59, and <= and > compare against 23:59:59, so <= includes the day
			// and > excludes it.
			if (isDate && value.trim().length() == 10) {
				// 只有日期时，等于按当天范围比较，小于等于包含当天
				if ("=".equals(op)) {
					return "(" + expr + " >= " + newParam(value.trim() + " 00:00:00") + " AND " + expr + " <= " + newParam(value.trim() + " 23:59:59") + ")";
				}
				if ("<=".equals(op)) {
					return expr + " <= " + newParam(value.trim() + " 23:59:59");
				}
				if (">".equals(op)) {
					return expr + " > " + newParam(value.trim() + " 23:59:59");
				}
			}
			// != is written as <>. The value is bound as a parameter, as a BigDecimal when it was
			// parsed above.
			return expr + " " + ("!=".equals(op) ? "<>" : op) + " " + newParam(v);
		default:
			// An unrecognized operator falls back to equality, so operator text from the client
			// never reaches the SQL.
			return expr + " = " + newParam(v);
		}
	}

	/**
	 * 表头点击排序：[{"dataIndx":"_NAME","dir":"up"}]，up/asc为升序，down/desc为降序
	 */
	public String getSQLOrderBy(JSONArray headOrder) {
		// headOrder must not be null. The field key may be dataIndx, field or Field; one leading
		// underscore is removed, and anything that is not an identifier or table.field is skipped.
		// Only down or desc sorts descending: [{"dataIndx":"_NAME","dir":"down"}] gives "NAME
		// DESC".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < headOrder.size(); i++) {
			Object o = headOrder.get(i);
			if (!(o instanceof JSONObject)) {
				continue;
			}
			JSONObject jo = (JSONObject) o;
			String field = jo.containsKey("dataIndx") ? jo.getString("dataIndx") : jo.containsKey("field") ? jo.getString("field") : jo.getString("Field");
			if (UtilString.isEmpty(field)) {
				continue;
			}
			field = field.replaceAll("^_", "");
			if (!IDENTIFIER.matcher(field).matches()) {
				continue;
			}
			String dir = jo.containsKey("dir") ? jo.getString("dir") : jo.getString("sort");
			boolean desc = dir != null && ("down".equalsIgnoreCase(dir) || "desc".equalsIgnoreCase(dir));
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(field).append(desc ? " DESC" : " ASC");
		}
		return sb.toString();
	}

	/**
	 * 按列设置的排序方向生成排序子句，列按orderIndex的先后
	 */
	@SuppressWarnings("rawtypes")
	public String getSQLOrderBy(HashMap cols) {
		StringBuilder sb = new StringBuilder();
		if (cols == null) {
			return "";
		}
		// Columns without a sort setting, or whose field is rejected by isSafeExpression, are
		// skipped. The result has no ORDER BY keyword and is empty when no column sorts.
		List<Column> list = new ArrayList<Column>();
		for (Object o : cols.values()) {
			list.add((Column) o);
		}
		// Sorting a copy leaves the column map itself untouched.
		list.sort((a, b) -> Integer.compare(a.getOrderIndex(), b.getOrderIndex()));
		for (Column c : list) {
			String sort = c.getSort();
			if (UtilString.isEmpty(sort) || !isSafeExpression(c.getFieldName())) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(c.getFieldName()).append("desc".equalsIgnoreCase(sort.trim()) ? " DESC" : " ASC");
		}
		return sb.toString();
	}

	/**
	 * 数据窗口的最终分页SQL（用于设计器中的参考SQL），@公式已计算
	 */
	public String getDataWindowSql(UserContext me, String dbSupply, Connection conn, String sql, int pageNow, int limit) {
		// Only the text before the !sql_count! marker is used. The page number becomes a 1-based
		// start row, so page 3 with limit 20 starts at row 41.
		String data = sql.split("!sql_count!")[0];
		data = SDK.getRuleAPI().executeAtScript(data, me);
		int start = (pageNow - 1) * limit + 1;
		return SQLPagination.getPaginitionSQL(conn, dbSupply, data, start, limit);
	}

	/**
	 * 执行一页数据查询。每行以 "_"+列名 为键，再合并视图分类提供的通用列和扩展列的值；
	 * 返回 {"items":[...],"totalsum":{}}，totalsum是统计列在本页的合计
	 */
	public JSONObject getGridRecord(DataView view, IDataViewCategory vc, UserContext me, String dbSupply, Connection conn, String sql, int pageNow, int limit, int total, JSONObject condition) {
		// 1-based start row: pageNow 2 with limit 25 gives 26.
		int start = (pageNow - 1) * limit + 1;
		String pageSql = SQLPagination.getPaginitionSQL(conn, dbSupply, sql, start, limit);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		JSONArray items = new JSONArray();
		JSONObject totalsum = new JSONObject();
		try {
			// Binds the parameters gathered by the where-building methods, which must already have
			// run on this engine.
			stmt = new JQueryParser(pageSql).buildStatement(conn, sqlParams);
			rset = stmt.executeQuery();
			ResultSetMetaData md = rset.getMetaData();
			int count = md.getColumnCount();
			while (rset.next()) {
				// new JSONObject(true) keeps insertion order, so row keys follow the result set
				// columns.
				JSONObject row = new JSONObject(true);
				for (int i = 1; i <= count; i++) {
					// Keys are "_" plus the upper-cased label, so column name becomes "_NAME".
					// Common and extended values are merged afterwards and overwrite equal keys.
					String label = md.getColumnLabel(i).toUpperCase();
					row.put("_" + label, readValue(rset, i, md.getColumnType(i)));
				}
				if (vc != null) {
					JSONObject common = vc.getCommonColumnValue(conn, rset, view);
					if (common != null) {
						row.putAll(common);
					}
					JSONObject extend = vc.getExtendColumnValue(conn, rset, view);
					if (extend != null) {
						row.putAll(extend);
					}
				}
				items.add(row);
			}
			// The totals cover only the rows of this page. total is passed through, not counted.
			sumColumns(view, items, totalsum);
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		} finally {
			DBSql.close(stmt, rset);
		}
		JSONObject grid = new JSONObject();
		grid.put("items", items);
		grid.put("totalsum", totalsum);
		grid.put("total", total);
		return grid;
	}

	/**
	 * 统计列（isCount）在本页的合计
	 */
	@SuppressWarnings("rawtypes")
	private void sumColumns(DataView view, JSONArray items, JSONObject totalsum) {
		// The key mirrors the row keys: "_" plus the upper-cased alias, or the field when there is
		// no alias. Empty and non-numeric cells are skipped, so "10", "", "x" and "2.5" sum to
		// 12.5, written as plain text.
		if (view == null || view.getDatagrid() == null) {
			return;
		}
		HashMap cols = view.getDatagrid().getColumns();
		for (Object o : cols.values()) {
			Column c = (Column) o;
			if (!c.isCount()) {
				continue;
			}
			String key = "_" + (UtilString.isEmpty(c.getColALias()) ? c.getField() : c.getColALias()).toUpperCase();
			java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
			for (int i = 0; i < items.size(); i++) {
				String v = items.getJSONObject(i).getString(key);
				if (UtilString.isNotEmpty(v)) {
					try {
						sum = sum.add(new java.math.BigDecimal(v));
					} catch (NumberFormatException e) {
					}
				}
			}
			totalsum.put(key, sum.toPlainString());
		}
	}

	/**
	 * 读取一个字段：空值为""，日期时间格式化为文本，CLOB读成文本
	 */
	private Object readValue(ResultSet rset, int i, int sqlType) throws SQLException {
		// Checks run in order: null, CLOB, declared DATE, declared TIMESTAMP, any other Date
		// object, then bytes read as UTF-8. Anything else is returned as the driver's object.
		Object v = rset.getObject(i);
		if (v == null) {
			return "";
		}
		if (v instanceof Clob) {
			Clob clob = (Clob) v;
			// The whole CLOB is read, with its length narrowed to int.
			return clob.getSubString(1, (int) clob.length());
		}
		if (sqlType == Types.DATE) {
			return UtilDate.dateFormat(rset.getDate(i));
		}
		if (sqlType == Types.TIMESTAMP) {
			return UtilDate.datetimeFormat(rset.getTimestamp(i));
		}
		if (v instanceof java.util.Date) {
			return UtilDate.datetimeFormat((java.util.Date) v);
		}
		if (v instanceof byte[]) {
			return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
		}
		return v;
	}

	/**
	 * 组装返回给表格的数据：每行加上选中标识列 AWS_DW_SELECTED_ID，并执行格式化表格事件
	 */
	public JSONObject buildNewJson(DataView view, JSONArray items, String identifier, int pageNow, int pageCount, JSONObject pageInfo, JSONObject condition) {
		// A null identifier becomes "". The lookup tries the identifier as given, then "_" plus
		// its upper-cased form used by getGridRecord rows, so "id" finds "_ID". A miss stores "".
		String idKey = identifier == null ? "" : identifier;
		boolean isSelect = view.getDatagrid().isSelect();
		for (int i = 0; i < items.size(); i++) {
			JSONObject row = items.getJSONObject(i);
			Object id = row.get(idKey);
			if (id == null && !idKey.startsWith("_")) {
				id = row.get("_" + idKey.toUpperCase());
			}
			row.put("AWS_DW_SELECTED_ID", id == null ? "" : id);
			row.put("ISSELECT", isSelect);
		}
		JSONObject json = new JSONObject();
		// The format grid event runs over the same items list that goes into the result. A
		// non-empty error also adds the event class name.
		String error = DataWindowEvent.executeFormatGridEvent(view.getMe(), view.getDatagrid(), items, view.getAppId());
		json.put("checkClassError", error);
		if (!"".equals(error)) {
			json.put("event", DataWindowEvent.getEventClassName("format_grid", view.getDatagrid().getEvent()));
		}
		json.put("identifier", identifier);
		json.put("pageNow", pageNow);
		json.put("pageCount", pageCount);
		json.put("pageInfo", pageInfo);
		json.put("condition", condition);
		json.put("items", items);
		return json;
	}

	/**
	 * 日历插件的数据：按日期字段统计每天的记录数。calendar.field是日期列，
	 * condition.calendar的start、end限定日期范围。返回 {"items":[{"date","count"}]}
	 */
	public JSONObject getCalendarDatas(String countSQL, JSONObject calendar, JSONObject condition, Connection conn) {
		JSONObject result = new JSONObject();
		JSONArray items = new JSONArray();
		result.put("items", items);
		if (calendar == null) {
			return result;
		}
		// The field key may be field or dateField. After one leading underscore is removed it must
		// be an identifier; otherwise the empty item list is returned.
		String field = calendar.containsKey("field") ? calendar.getString("field") : calendar.getString("dateField");
		if (UtilString.isEmpty(field)) {
			return result;
		}
		field = field.replaceAll("^_", "");
		if (!IDENTIFIER.matcher(field).matches()) {
			return result;
		}
		// countSQL must start with SELECT COUNT(...), with an optional alias, followed by FROM,
		// and everything after FROM is reused. "SELECT COUNT(*) AS C FROM T WHERE X=:DWP1" becomes
		// "SELECT DATE(F) AS CALDATE, COUNT(*) AS CNT FROM T WHERE X=:DWP1 GROUP BY DATE(F) ORDER
		// BY CALDATE". Any other shape gives no items.
		java.util.regex.Matcher m = Pattern.compile("^\\s*SELECT\\s+COUNT\\s*\\([^)]*\\)(\\s+(AS\\s+)?\\w+)?\\s+FROM\\s", Pattern.CASE_INSENSITIVE).matcher(countSQL);
		if (!m.find()) {
			return result;
		}
		String dayExpr = "DATE(" + field + ")";
		StringBuilder sql = new StringBuilder("SELECT ").append(dayExpr).append(" AS CALDATE, COUNT(*) AS CNT FROM ");
		sql.append(countSQL.substring(m.end()));
		sql.append(" GROUP BY ").append(dayExpr);
		JSONObject range = condition == null ? null : condition.getJSONObject("calendar");
		// The range applies only when both start and end are non-empty. It filters the grouped
		// days through HAVING with two bound values.
		if (range != null && UtilString.isNotEmpty(range.getString("start")) && UtilString.isNotEmpty(range.getString("end"))) {
			sql.append(" HAVING ").append(dayExpr).append(" BETWEEN ").append(newParam(range.getString("start"))).append(" AND ").append(newParam(range.getString("end")));
		}
		sql.append(" ORDER BY CALDATE");
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			// sqlParams carries both the parameters already inside countSQL and the range values.
			stmt = new JQueryParser(sql.toString()).buildStatement(conn, sqlParams);
			rset = stmt.executeQuery();
			while (rset.next()) {
				JSONObject day = new JSONObject();
				java.sql.Date d = rset.getDate(1);
				day.put("date", d == null ? "" : UtilDate.dateFormat(d));
				day.put("count", rset.getInt(2));
				items.add(day);
			}
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		} finally {
			DBSql.close(stmt, rset);
		}
		return result;
	}

	/**
	 * 从查询语句的结果集元数据得到列：列名加"_"前缀，BO数据源时用BO字段的标题和长度
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getColumn(DataView view, List extendColumnList, UserContext me, String datasource, Connection conn, String statement) {
		// A datasource written as "bo:" plus an entity name loads that BO model, so titles and
		// lengths come from its items.
		List list = new ArrayList();
		BOModel boModel = null;
		if (datasource != null && datasource.startsWith("bo:")) {
			boModel = BOCache.getInstance().getModelByEntityName(datasource.substring(3));
		}
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = conn.createStatement();
			// The statement runs once to read its metadata. "???" is replaced by 1=1 and @
			// formulas are evaluated first. A plain Statement is used, so no named parameters are
			// bound here.
			rset = stmt.executeQuery(SDK.getRuleAPI().executeAtScript(statement.replaceAll("\\u003F\\u003F\\u003F", "1=1"), me));
			ResultSetMetaData md = rset.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String label = md.getColumnLabel(i).toUpperCase();
				// Columns already in extendColumnList, compared as "_" plus label ignoring case,
				// are left out so they are not listed twice.
				if (containsColumn(extendColumnList, "_" + label)) {
					continue;
				}
				GridColumn gc = new GridColumn();
				gc.setColumnName("_" + label);
				gc.setColumnAlias(label);
				gc.setBaseField(md.getColumnName(i));
				gc.setColumnTable(md.getTableName(i));
				gc.setColumnType(DataWindowUtil.getTypeByDBDate(md.getColumnType(i)));
				gc.setColumnLength(String.valueOf(md.getColumnDisplaySize(i)));
				gc.setOrderIndex(i);
				String title = label;
				if (boModel != null) {
					BOItemModel item = BOCache.getInstance().getBOItemModelByItemName(boModel, label);
					if (item != null) {
						title = item.getTitle();
						gc.setBoColumn(true);
						gc.setColumnLength(item.getLength());
					}
				}
				gc.setColumnTitle(title);
				// DATE columns get a width of 135 and all others 100.
				gc.setColumnWidth("DATE".equals(gc.getColumnType()) ? "135" : "100");
				gc.setHidden(false);
				gc.setUsedValue(true);
				list.add(gc);
			}
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		} finally {
			DBSql.close(stmt, rset);
		}
		return list;
	}

	@SuppressWarnings("rawtypes")
	private boolean containsColumn(List columns, String name) {
		if (columns == null) {
			return false;
		}
		for (Object o : columns) {
			if (o instanceof GridColumn && name.equalsIgnoreCase(((GridColumn) o).getColumnName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 图表数据：按报表设置取连接执行语句，行以列别名为键；有查询模型时只取模型中的列，
	 * 每列另以"别名+showRuleSuffix"为键放它按显示规则的显示值
	 */
	public JSONObject getReportData(String sql, DWQueryModel dwQueryModel, JSONObject reportSetting) {
		// A non-empty query model limits the read to its columns, keyed by alias or field name.
		// Each column also gets a key ending in SHOWRULESUFFIX that holds its display value, or
		// the raw value when the model has no show rule. The connection is always closed.
		Connection conn = openReportConnection(reportSetting);
		try {
			List<String[]> columns = null;
			if (dwQueryModel != null && dwQueryModel.getValue().size() > 0) {
				columns = new ArrayList<String[]>();
				for (ReportColumn rc : dwQueryModel.getValue()) {
					String name = UtilString.isEmpty(rc.getAsField()) ? rc.getFieldName() : rc.getAsField();
					columns.add(new String[] { name, rc.getDataType(), name });
				}
			}
			JSONObject data = getReportData(sql, columns, conn, null);
			if (columns != null) {
				ShowRule showRule = dwQueryModel.getShowRule();
				for (Object o : data.getJSONArray("items")) {
					JSONObject row = (JSONObject) o;
					for (ReportColumn rc : dwQueryModel.getValue()) {
						String name = UtilString.isEmpty(rc.getAsField()) ? rc.getFieldName() : rc.getAsField();
						String value = row.getString(name);
						row.put(name + ReportConst.SHOWRULESUFFIX, showRule == null ? value : showRule.getColumnShowRuleValue(showRule.getMe(), rc.getShowRule(), name, value, null));
					}
				}
			}
			return data;
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * 交叉表数据：连接取自报表设置；simpleSql不为空时另外统计它的记录数放到total
	 */
	public JSONObject getReportData(String sql, List<String[]> list, JSONObject set, String simpleSql) {
		Connection conn = openReportConnection(set);
		try {
			return getReportData(sql, list, conn, simpleSql);
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * 在给定连接上执行语句。list的每项是 {列名(可带表名前缀), 类型(STRING/NUMBER/DATE), 标题}，
	 * 值取结果集中同名的列，键为列名；为空时取结果集的全部列（键为列别名）。返回 {"items":[...]}
	 */
	public JSONObject getReportData(String sql, List<String[]> list, Connection conn, String simpleSql) {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		JSONArray items = new JSONArray();
		JSONObject result = new JSONObject();
		try {
			stmt = new JQueryParser(sql).buildStatement(conn, sqlParams);
			rset = stmt.executeQuery();
			ResultSetMetaData md = rset.getMetaData();
			Map<String, Integer> labels = new LinkedHashMap<String, Integer>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				labels.put(md.getColumnLabel(i).toUpperCase(), i);
			}
			while (rset.next()) {
				JSONObject row = new JSONObject(true);
				// Without a column list, every column is copied under its label as the driver
				// returns it, without upper-casing.
				if (list == null || list.isEmpty()) {
					for (Map.Entry<String, Integer> e : labels.entrySet()) {
						row.put(md.getColumnLabel(e.getValue()), readValue(rset, e.getValue(), md.getColumnType(e.getValue())));
					}
				} else {
					for (String[] col : list) {
						// Result columns are matched by the part after the last dot, upper-cased.
						// "T.amount" reads column AMOUNT but is stored under "T.amount", and
						// unmatched names are skipped.
						Integer idx = labels.get(col[0].substring(col[0].lastIndexOf('.') + 1).toUpperCase());
						if (idx == null) {
							continue;
						}
						Object v = readValue(rset, idx, md.getColumnType(idx));
						row.put(col[0], v);
					}
				}
				items.add(row);
			}
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		} finally {
			DBSql.close(stmt, rset);
		}
		result.put("items", items);
		if (UtilString.isNotEmpty(simpleSql)) {
			// Runs after the main statement closes. It wraps simpleSql as a subquery with the same
			// parameters, on the connection the caller still holds.
			result.put("total", DBSql.getInt(conn, "SELECT COUNT(*) AS TOTAL FROM (" + simpleSql + ") T", sqlParams));
		}
		return result;
	}

	/**
	 * The connection is chosen in this order: a sourceConfig.dataSource object, then a named
	 * dataBaseConn other than "local", then the default. The caller owns the connection, and both
	 * report overloads close it in finally.
	 */
	private Connection openReportConnection(JSONObject set) {
		if (set != null && set.getJSONObject("sourceConfig") != null && set.getJSONObject("sourceConfig").getJSONObject("dataSource") != null) {
			return AbstractDataGrid.getConnectionBySet(set);
		}
		if (set != null && UtilString.isNotEmpty(set.getString("dataBaseConn")) && !"local".equals(set.getString("dataBaseConn"))) {
			return com.evvalio.bpms.cc.Adapter.DB.binding(set.getString("dataBaseConn")).open();
		}
		return DBSql.open();
	}
}
