/*
 * Turns SQL with :name markers into JDBC SQL with ? placeholders and binds values by name. The
 * constructor scans the text once and splits it into fixed texts and marker names. buildSql
 * rebuilds the SQL for a given value map, and bind walks the names again with the same sizing
 * rule, so the number of ? written always equals the number of values bound. The parsed lists
 * never change after construction.
 */
package com.evvalio.bpms.commons.database;

import com.evvalio.exception.AWSDataAccessException;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 命名参数SQL解析器。
 * <p>
 * SQL中以:name标记参数，例如 select * from T where ID=:ID and TYPE in (:TYPES)。
 * 字符串常量、带引号的标识符、注释及::(类型转换)中的冒号不视为参数。
 * 参数值为集合或数组时展开为多个?，例如TYPES为[a,b]时得到 TYPE in (?,?)
 */
public class JQueryParser {

	/**
	 * The SQL split at each marker: texts.get(i) stands before names.get(i), and the last text
	 * follows the last marker.
	 */
	private final List<String> texts = new ArrayList<String>();

	/**
	 * Marker names without the colon, in order of appearance; this list always has one entry fewer
	 * than texts.
	 */
	private final List<String> names = new ArrayList<String>();

	private final String sql;

	/**
	 * Used only by getPreparedSql; both buildStatement methods take their own map instead.
	 */
	private final Map<String, ?> paraMap;

	public JQueryParser(String sql) {
		this(sql, null);
	}

	/**
	 * @param sql 命名参数SQL
	 * @param paraMap 参数值，getPreparedSql按其中的集合值展开占位符，可以为null
	 */
	public JQueryParser(String sql, Map<String, ?> paraMap) {
		if (sql == null) {
			throw new AWSDataAccessException("SQL不能为空");
		}
		this.sql = sql;
		this.paraMap = paraMap;
		parse(sql);
	}

	/**
	 * For "select * from T where ID=:ID and TYPE in (:TYPES)" this yields the texts "select * from
	 * T where ID=", " and TYPE in (" and ")" and the names ID and TYPES.
	 */
	private void parse(String s) {
		StringBuilder text = new StringBuilder();
		int len = s.length();
		int i = 0;
		while (i < len) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"' || c == '`') {
				// Quoted text runs to the matching quote; a doubled quote stays inside it.
				int end = i + 1;
				while (end < len) {
					if (s.charAt(end) == c) {
						if (end + 1 < len && s.charAt(end + 1) == c) {
							end += 2;
							continue;
						}
						break;
					}
					// Inside single quotes a backslash also escapes the next character, so in
					// 'a\'b' the middle quote does not end the string.
					if (c == '\'' && s.charAt(end) == '\\' && end + 1 < len) {
						end += 2;
						continue;
					}
					end++;
				}
				// The closing quote is included; an unterminated quote swallows the rest of the
				// SQL, so no marker after it is found.
				end = Math.min(end + 1, len);
				text.append(s, i, end);
				i = end;
			} else if (c == '-' && i + 1 < len && s.charAt(i + 1) == '-') {
				// A line comment runs up to the newline but not past it, and the newline is then
				// copied by the plain-character branch; with no newline it runs to the end.
				int end = s.indexOf('\n', i);
				end = end == -1 ? len : end;
				text.append(s, i, end);
				i = end;
			} else if (c == '/' && i + 1 < len && s.charAt(i + 1) == '*') {
				int end = s.indexOf("*/", i + 2);
				// An unterminated block comment runs to the end of the SQL.
				end = end == -1 ? len : end + 2;
				text.append(s, i, end);
				i = end;
			} else if (c == ':' && i + 1 < len && s.charAt(i + 1) == ':') {
				// A double colon is kept whole, so a cast such as x::int is not read as the marker
				// :int.
				text.append("::");
				i += 2;
			} else if (c == ':' && i + 1 < len && Character.isJavaIdentifierStart(s.charAt(i + 1)) && s.charAt(i + 1) != '$') {
				int end = i + 1;
				while (end < len && Character.isJavaIdentifierPart(s.charAt(end)) && s.charAt(end) != '$') {
					end++;
				}
				// Closing the current text segment here keeps texts.get(i) directly before
				// names.get(i).
				this.texts.add(text.toString());
				text.setLength(0);
				this.names.add(s.substring(i + 1, end));
				i = end;
			} else {
				text.append(c);
				i++;
			}
		}
		// The trailing text, which may be empty, keeps texts one entry longer than names.
		this.texts.add(text.toString());
	}

	/**
	 * 参数名列表，按在SQL中出现的顺序，重复出现的参数名重复列出
	 */
	public List<String> getParaNames() {
		return Collections.unmodifiableList(this.names);
	}

	/**
	 * 把命名参数替换为?后的SQL，集合值按构造时传入的参数展开
	 */
	public String getPreparedSql() {
		return buildSql(this.paraMap);
	}

	/**
	 * A null map, a missing name or a single value gives one ?. For example, TYPES = [a, b] gives
	 * "TYPE in (?,?)".
	 */
	private String buildSql(Map<String, ?> values) {
		StringBuilder r = new StringBuilder(this.sql.length());
		for (int i = 0; i < this.names.size(); i++) {
			r.append(this.texts.get(i));
			Object v = values == null ? null : values.get(this.names.get(i));
			int n = sizeOf(v);
			if (n < 0) {
				r.append('?');
			} else if (n == 0) {
				// An empty list matches nothing: "in (null)" is valid SQL on every database.
				r.append("null");
			} else {
				for (int j = 0; j < n; j++) {
					if (j > 0) {
						r.append(',');
					}
					r.append('?');
				}
			}
		}
		r.append(this.texts.get(this.texts.size() - 1));
		return r.toString();
	}

	/**
	 * Element count of a collection or array value, -1 for a single value. Byte arrays are one
	 * binary value.
	 */
	private static int sizeOf(Object v) {
		if (v instanceof Collection) {
			return ((Collection<?>) v).size();
		}
		// A byte[] stays one binary value and is not spread into one ? per byte.
		if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
			return Array.getLength(v);
		}
		return -1;
	}

	/**
	 * 创建预编译语句并按参数名绑定参数值，参数表中没有的参数绑定为null
	 */
	public PreparedStatement buildStatement(Connection conn, Map<String, ?> values) throws SQLException {
		// The SQL is built from the same map that is then bound, which keeps the placeholder count
		// and the value count equal.
		PreparedStatement ps = conn.prepareStatement(buildSql(values));
		return bind(ps, values);
	}

	/**
	 * 创建指定结果集类型与并发方式的预编译语句，并按参数名绑定参数值
	 *
	 * @param resultSetType 例如ResultSet.TYPE_SCROLL_INSENSITIVE
	 * @param resultSetConcurrency 例如ResultSet.CONCUR_READ_ONLY
	 */
	public PreparedStatement buildStatement(Connection conn, Map<String, ?> values, int resultSetType, int resultSetConcurrency) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(buildSql(values), resultSetType, resultSetConcurrency);
		return bind(ps, values);
	}

	private PreparedStatement bind(PreparedStatement ps, Map<String, ?> values) throws SQLException {
		try {
			// JDBC positions start at 1 and advance once per bound value, so after a marker
			// expanded into three values the next marker binds at the fourth position.
			int index = 1;
			for (int j = 0; j < this.names.size(); j++) {
				Object v = values == null ? null : values.get(this.names.get(j));
				int n = sizeOf(v);
				if (n < 0) {
					// Null and missing values also take this branch and bind as null.
					setValue(ps, index++, j, v, this.names);
				} else if (v instanceof Collection) {
					for (Iterator<?> it = ((Collection<?>) v).iterator(); it.hasNext();) {
						setValue(ps, index++, j, it.next(), this.names);
					}
				} else {
					for (int k = 0; k < n; k++) {
						setValue(ps, index++, j, Array.get(v, k), this.names);
					}
				}
			}
		} catch (SQLException e) {
			// The statement is closed because the caller never receives it after a failure.
			ps.close();
			throw e;
		}
		return ps;
	}

	/**
	 * 绑定一个参数值
	 *
	 * @param ps 预编译语句
	 * @param index JDBC参数位置，从1开始
	 * @param paraIndex 参数在paraNames中的位置，从0开始
	 * @param value 参数值
	 * @param paraNames 参数名列表
	 */
	public void setValue(PreparedStatement ps, int index, int paraIndex, Object value, List<String> paraNames) throws SQLException {
		try {
			DBUtils.setParameterValue(ps, index, value);
		} catch (SQLException e) {
			// The name used in the message falls back to the JDBC position when the list is null
			// or paraIndex is out of range.
			String name = paraNames != null && paraIndex >= 0 && paraIndex < paraNames.size() ? paraNames.get(paraIndex) : String.valueOf(index);
			// The SQLState, vendor error code and cause are kept, so callers can still inspect
			// them.
			throw new SQLException("参数[" + name + "]绑定失败：" + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
		}
	}

}
