/*
 * Finds a query's top-level select list and FROM clause by scanning outside parentheses and single
 * quotes. It splits the FROM clause into tables with aliases and resolves each select item against
 * them. The database is read only to expand star items, through one connection opened when first
 * needed and closed in the finally block.
 */
package com.evvalio.bpms.dw.design.util;

import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads the structure of a data window SQL statement: the tables of its outer FROM clause with their
 * aliases, the items of its select list and, for each "*" or "alias.*" item, the columns that the
 * star stands for. Only the outer statement is parsed; sub queries stay whole.
 */
public class DWSQLParser {

	/**
	 * A plain name or a name with one dot; it tells simple columns from expressions and limits
	 * which table names columnsOf puts into SQL.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)?$");

	/**
	 * Each match is replaced by a comma, so joined tables split like a comma list.
	 */
	private static final Pattern JOIN = Pattern.compile("(?i)\\b(LEFT|RIGHT|FULL|INNER|CROSS)?\\s*(OUTER\\s+)?JOIN\\b");

	/**
	 * Padded with spaces because whitespace is collapsed first; the earliest one after FROM ends
	 * the clause, e.g. WHERE in FROM t WHERE a=1 ORDER BY a.
	 */
	private static final String[] FROM_END = new String[] { " WHERE ", " GROUP BY ", " ORDER BY ", " HAVING ", " UNION ", " LIMIT " };

	private DWSQLParser() {
	}

	/**
	 * @param tableAndAlias filled with {table (or sub query), alias}; the alias is the table name when
	 *        none is given
	 * @param columnsInfo filled with one column per select item: name (the expression, "*" or
	 *        "alias.*"), alias, table and table alias
	 * @param starColumnInfo filled, for each star item in order, with the upper-case column names of
	 *        the table(s) it covers
	 * @param sql the statement
	 * @param dataSource the data source of the statement (the local database or a CC connection), used
	 *        to read the columns behind a star
	 */
	public static void getTablesStructureBySqlAndConn(List<String[]> tableAndAlias, List<GridColumn> columnsInfo, List<List<String>> starColumnInfo, String sql, String dataSource) {
		String s = sql.replaceAll("\\s+", " ").trim();
		String upper = s.toUpperCase(Locale.ENGLISH);
		int select = indexOfTopLevel(upper, "SELECT ", 0);
		int from = indexOfTopLevel(upper, " FROM ", select < 0 ? 0 : select);
		if (select < 0 || from < 0) {
			return;
		}
		String selectList = s.substring(select + "SELECT ".length(), from).trim();
		if (selectList.toUpperCase(Locale.ENGLISH).startsWith("DISTINCT ")) {
			selectList = selectList.substring("DISTINCT ".length()).trim();
		}
		int fromEnd = s.length();
		for (String end : FROM_END) {
			int i = indexOfTopLevel(upper, end, from + 1);
			if (i > -1 && i < fromEnd) {
				fromEnd = i;
			}
		}
		parseTables(s.substring(from + " FROM ".length(), fromEnd).trim(), tableAndAlias);
		for (String item : splitTopLevel(selectList, ',')) {
			columnsInfo.add(parseColumn(item.trim(), tableAndAlias));
		}
		Connection conn = null;
		try {
			for (GridColumn c : columnsInfo) {
				String name = c.getColumnName();
				// A bare * adds one list per table, so SELECT * FROM a, b adds two lists for one
				// item.
				if (name.equals("*")) {
					for (String[] t : tableAndAlias) {
						starColumnInfo.add(conn == null ? columnsOf(conn = DataWindowUtil.getConnection(dataSource), t[0]) : columnsOf(conn, t[0]));
					}
				} else if (name.endsWith(".*")) {
					// The table that parseColumn resolved; an unknown qualifier leaves it empty,
					// and columnsOf then returns an empty list.
					String table = c.getColumnTable();
					if (conn == null) {
						conn = DataWindowUtil.getConnection(dataSource);
					}
					starColumnInfo.add(columnsOf(conn, table));
				}
			}
		} catch (RuntimeException e) {
			// Runtime exceptions pass unchanged; checked ones are wrapped with the statement text.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the columns of [" + sql + "]", e);
		} finally {
			if (conn != null) {
				DataWindowUtil.dbClose(conn, dataSource);
			}
		}
	}

	private static void parseTables(String fromClause, List<String[]> tableAndAlias) {
		String normalized = replaceJoinsTopLevel(fromClause);
		for (String ref : splitTopLevel(normalized, ',')) {
			String r = ref.trim();
			// Drops the join condition: a x LEFT JOIN b y ON x.id=y.id becomes the pieces a x and
			// b y ON x.id=y.id, and the second is cut to b y.
			int on = indexOfTopLevel(r.toUpperCase(Locale.ENGLISH), " ON ", 0);
			if (on > -1) {
				r = r.substring(0, on).trim();
			}
			if (r.length() == 0) {
				continue;
			}
			String table;
			String alias;
			if (r.startsWith("(")) {
				// A sub query keeps its parentheses as the table name; AS before its alias is
				// removed.
				int close = matchingParen(r, 0);
				table = r.substring(0, close + 1);
				alias = r.substring(close + 1).trim().replaceFirst("(?i)^AS\\s+", "");
			} else {
				String[] parts = r.split(" ");
				table = parts[0];
				// The alias is the last word, so t, t x and t AS x give t, x and x.
				alias = parts.length > 1 ? parts[parts.length - 1] : parts[0];
			}
			tableAndAlias.add(new String[] { table, alias.length() == 0 ? table : alias });
		}
	}

	private static GridColumn parseColumn(String item, List<String[]> tableAndAlias) {
		GridColumn gc = new GridColumn();
		String expr = item;
		String alias = "";
		// Split at top-level spaces, so calls and sub queries stay single words.
		List<String> words = splitTopLevel(item, ' ');
		// For x.name AS nm the alias is nm; the two cuts remove nm and then AS, leaving x.name.
		if (words.size() >= 3 && "AS".equalsIgnoreCase(words.get(words.size() - 2).trim())) {
			alias = words.get(words.size() - 1).trim();
			expr = item.substring(0, item.length() - alias.length()).trim();
			expr = expr.substring(0, expr.length() - 2).trim();
		} else if (words.size() >= 2 && !expr.endsWith(")") && IDENTIFIER.matcher(words.get(words.size() - 1).trim()).matches()
				&& !"END".equalsIgnoreCase(words.get(words.size() - 1).trim()) && !words.get(words.size() - 2).trim().matches(".*[-+*/%|=<>]$")) {
			// An implicit alias is taken only when the last word is a name other than END and the
			// word before ends in no operator: price total gives TOTAL, while a + b gives none.
			alias = words.get(words.size() - 1).trim();
			expr = item.substring(0, item.length() - alias.length()).trim();
		}
		alias = alias.replaceAll("^[\"'`]|[\"'`]$", "");
		String table = "";
		String tableAlias = "";
		String name = expr;
		int dot = expr.indexOf('.');
		// The second test catches alias.*, which fails IDENTIFIER because of the star.
		if (dot > 0 && IDENTIFIER.matcher(expr).matches() || expr.endsWith(".*")) {
			String qualifier = expr.substring(0, expr.lastIndexOf('.'));
			for (String[] t : tableAndAlias) {
				if (t[1].equalsIgnoreCase(qualifier) || t[0].equalsIgnoreCase(qualifier)) {
					table = t[0];
					tableAlias = t[1];
					break;
				}
			}
			if (!expr.endsWith(".*")) {
				name = expr.substring(expr.lastIndexOf('.') + 1);
			}
		} else if (tableAndAlias.size() == 1) {
			table = tableAndAlias.get(0)[0];
			tableAlias = tableAndAlias.get(0)[1];
		}
		gc.setColumnName(expr.endsWith("*") ? name : name.toUpperCase(Locale.ENGLISH));
		gc.setColumnAlias(alias.toUpperCase(Locale.ENGLISH));
		gc.setColumnTable(table.startsWith("(") ? table : table.toUpperCase(Locale.ENGLISH));
		gc.setColumnTableAlias(tableAlias);
		return gc;
	}

	/**
	 * The upper-case column names of a table (or sub query), read from an empty result.
	 */
	private static List<String> columnsOf(Connection conn, String table) {
		List<String> names = new ArrayList<String>();
		boolean subQuery = table.startsWith("(");
		// Only identifier names and parenthesized sub queries go into the statement; anything else
		// yields an empty list.
		if (!subQuery && !IDENTIFIER.matcher(table).matches()) {
			return names;
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			// 1=2 is never true, so only metadata comes back; a sub query gets the alias T, e.g.
			// SELECT * FROM (SELECT a FROM b) T WHERE 1=2.
			rs = stmt.executeQuery("SELECT * FROM " + table + (subQuery ? " T" : "") + " WHERE 1=2");
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				names.add(md.getColumnLabel(i).toUpperCase(Locale.ENGLISH));
			}
		} catch (SQLException e) {
			e.printStackTrace(System.err);
		} finally {
			DBSql.close(stmt, rs);
		}
		return names;
	}

	/**
	 * Scanning starts at depth 0, so the start index must be at top level; each single quote
	 * toggles quoting, so a doubled quote inside a literal cancels out.
	 */
	private static int indexOfTopLevel(String s, String token, int from) {
		int depth = 0;
		boolean quote = false;
		for (int i = Math.max(0, from); i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				quote = !quote;
			} else if (!quote && c == '(') {
				depth++;
			} else if (!quote && c == ')') {
				depth--;
			} else if (!quote && depth == 0 && s.startsWith(token, i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Top-level parenthesized groups are copied verbatim and JOIN is applied only to the text
	 * between them; if parentheses are left open, the rest is copied unchanged.
	 */
	private static String replaceJoinsTopLevel(String s) {
		StringBuilder out = new StringBuilder();
		int depth = 0;
		int start = 0;
		boolean quote = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				quote = !quote;
			} else if (!quote && c == '(') {
				if (depth == 0) {
					out.append(JOIN.matcher(s.substring(start, i)).replaceAll(","));
					start = i;
				}
				depth++;
			} else if (!quote && c == ')') {
				depth--;
				if (depth == 0) {
					out.append(s, start, i + 1);
					start = i + 1;
				}
			}
		}
		out.append(depth == 0 ? JOIN.matcher(s.substring(start)).replaceAll(",") : s.substring(start));
		return out.toString();
	}

	/**
	 * Ignores quotes; with no match it returns the last index, so the rest of the text becomes the
	 * table.
	 */
	private static int matchingParen(String s, int open) {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			if (s.charAt(i) == '(') {
				depth++;
			} else if (s.charAt(i) == ')') {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return s.length() - 1;
	}

	/**
	 * Pieces are not trimmed and blank ones are dropped, so repeated spaces make no empty words.
	 */
	private static List<String> splitTopLevel(String s, char sep) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		boolean quote = false;
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				quote = !quote;
			} else if (!quote && c == '(') {
				depth++;
			} else if (!quote && c == ')') {
				depth--;
			}
			if (c == sep && depth == 0 && !quote) {
				if (cur.toString().trim().length() > 0) {
					parts.add(cur.toString());
				}
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		if (cur.toString().trim().length() > 0) {
			parts.add(cur.toString());
		}
		return parts;
	}
}
