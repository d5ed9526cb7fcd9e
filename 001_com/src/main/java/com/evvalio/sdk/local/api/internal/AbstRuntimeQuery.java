/*
 * Builds the FROM part of the runtime queries. getEntityName returns a plain table name when a
 * single table is read with no extra conditions. Otherwise it returns a sub-query, T_Q, that joins
 * every selected table with UNION ALL, adds the HISTORY_MARK_ column and applies the compound
 * conditions inside each branch. Subclasses supply the table and, through prepareCompounds,
 * conditions that are added once, on the first call to getEntityName or getSqlParameters.
 * addCompound rewrites each ? into a named parameter, and getSqlParameters merges those parameters
 * with the ones of AbstQuery. Row mappers wrapped by marked learn whether each row came from
 * history.
 */
package com.evvalio.sdk.local.api.internal;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.query.AbstQuery;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.SADAPI;

/**
 * The base of the queries on the runtime tables of the process engine (process instances, working
 * and history tasks).
 * <p>
 * Besides the AND conditions of AbstQuery, a query may hold compound conditions (with their own
 * named parameters, X1, X2 ...) and may read the archive (SAD) partitions: the archive app keeps the
 * rows of a partition in tables named after the working table and the partition id
 * (&lt;table&gt;_&lt;partitionId&gt;). When compound conditions or several tables are involved, the
 * entity of the query is a sub-query.
 *
 * @param <Q> the query type
 * @param <T> the record type
 */
public abstract class AbstRuntimeQuery<Q, T> extends AbstQuery<Q, T> {
	/**
	 * The column a union sub-query adds to tell the history rows (1) from the working rows (0).
	 */
	protected static final String HISTORY_MARK = "HISTORY_MARK_";

	/**
	 * Compound clauses, each already wrapped in parentheses, joined with AND inside every branch
	 * of the sub-query.
	 */
	private final List<String> compounds = new ArrayList<String>();
	/**
	 * Values for the names X1, X2 and so on. The next name is derived from the size of this map,
	 * so entries must never be removed.
	 */
	private final Map<String, Object> compoundParameters = new HashMap<String, Object>();
	/**
	 * Validated partition ids, or null to read the working table; when set, the array always holds
	 * at least one id.
	 */
	private String[] partitions;
	/**
	 * Set by supportUnion and never cleared. It has no effect while partitions are set, because
	 * tables() returns before reading it.
	 */
	private boolean union;

	/**
	 * The working table of the query.
	 */
	protected abstract String getTable();

	/**
	 * The tables read besides the working table when the query reads the working data and the
	 * archives together (for the history tasks: the working tasks).
	 */
	protected String[] getUnionWorkingTables() {
		// By default there are no extra tables, so a union reads the working table plus the
		// archive partitions only.
		return new String[0];
	}

	/**
	 * The conditions worked out when the query runs (e.g. from the user given to the query).
	 */
	protected void prepareCompounds() {
	}

	/**
	 * Adds a condition whose parameters are marked by "?" in the clause, in the order of the values.
	 */
	protected Q addCompound(String clause, Object... values) {
		// Each ? takes the next value and a fresh name. Example: with no earlier parameters,
		// addCompound("A = ? OR B IN ?", 5, list) stores X1=5 and X2=list and adds (A = :X1 OR B
		// IN (:X2)). Fewer values than markers throws ArrayIndexOutOfBoundsException, and extra
		// values are ignored.
		StringBuilder sb = new StringBuilder();
		int v = 0;
		for (int i = 0; i < clause.length(); i++) {
			char c = clause.charAt(i);
			if (c == '?') {
				Object value = values[v++];
				String name = "X" + (compoundParameters.size() + 1);
				compoundParameters.put(name, value);
				// Collections and arrays are written as (:Xn), the form used for an IN list. A
				// byte[] counts as a single value.
				boolean list = value instanceof Collection || (value != null && value.getClass().isArray() && !(value instanceof byte[]));
				sb.append(list ? "(:" + name + ")" : ":" + name);
			} else {
				sb.append(c);
			}
		}
		// Wrapping the clause in parentheses keeps an OR inside it from binding across the AND
		// that joins the compounds.
		compounds.add("(" + sb.toString() + ")");
		return self();
	}

	public Q partition(String... partitionIds) {
		// Null or no ids send the query back to the working tables, clearing any partitions set
		// earlier.
		if (partitionIds == null || partitionIds.length == 0) {
			this.partitions = null;
		} else {
			List<String> ids = new ArrayList<String>();
			for (String id : partitionIds) {
				// Empty ids are skipped; a list made only of empty ids also ends as null.
				if (!UtilString.isEmpty(id)) {
					// Ids are pasted directly into table names, so only letters, digits and
					// underscore are allowed. Any other character throws and leaves the previous
					// partitions unchanged, since the field is assigned only after the loop.
					if (!id.matches("[A-Za-z0-9_]+")) {
						throw new IllegalArgumentException("partition id: " + id);
					}
					ids.add(id);
				}
			}
			this.partitions = ids.isEmpty() ? null : ids.toArray(new String[ids.size()]);
		}
		return self();
	}

	public boolean isPartition() {
		return partitions != null;
	}

	public Q supportUnion() {
		this.union = true;
		return self();
	}

	/**
	 * The ids of all archive partitions, when the archive app runs.
	 */
	private static List<String> allPartitions() {
		List<String> ids = new ArrayList<String>();
		// Ids from the archive app get the same character check, but ids that fail it are dropped
		// silently instead of throwing.
		SADAPI sad = SDK.getSADAPI();
		if (sad.isSupportSAD()) {
			for (JSONObject p : sad.getPartitions()) {
				String id = p.getString("id");
				if (!UtilString.isEmpty(id) && id.matches("[A-Za-z0-9_]+")) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * The tables read, each with its history mark.
	 */
	private Map<String, Integer> tables() {
		// Insertion order decides the order of the UNION ALL branches. A repeated table keeps its
		// first position but takes the last mark written for it.
		Map<String, Integer> tables = new java.util.LinkedHashMap<String, Integer>();
		// Explicit partitions replace the working table entirely.
		if (partitions != null) {
			for (String p : partitions) {
				// Example: working table W and partition P1 give the table W_P1 with mark 1.
				tables.put(getTable() + "_" + p, 1);
			}
			return tables;
		}
		// The working table takes its mark from isHistoryTable, so a subclass whose table holds
		// history rows marks them 1.
		tables.put(getTable(), isHistoryTable() ? 1 : 0);
		if (union) {
			for (String t : getUnionWorkingTables()) {
				tables.put(t, 0);
			}
			// Adds every archive partition, asking SADAPI again each time the table list is built.
			for (String p : allPartitions()) {
				tables.put(getTable() + "_" + p, 1);
			}
		}
		return tables;
	}

	/**
	 * Whether the working table of the query holds history rows.
	 */
	protected boolean isHistoryTable() {
		return false;
	}

	/**
	 * Whether the rows of the query carry the history mark column.
	 */
	protected boolean hasHistoryMark() {
		// Even a single explicit partition counts as marked, so the sub-query form is always built
		// and the HISTORY_MARK_ column exists for isHistoryRow.
		return union || partitions != null;
	}

	/**
	 * Guards prepareCompounds, so its conditions are not added twice when both the entity name and
	 * the parameters are built.
	 */
	private boolean prepared;

	/**
	 * Whichever of getEntityName or getSqlParameters is called first triggers it; after that, both
	 * read the same compound lists.
	 */
	private void prepare() {
		if (!prepared) {
			prepared = true;
			prepareCompounds();
		}
	}

	@Override
	protected String getEntityName() {
		prepare();
		Map<String, Integer> tables = tables();
		// The short form is used only when nothing needs to be added: one table, no compounds, and
		// no mark column expected by isHistoryRow.
		if (tables.size() == 1 && compounds.isEmpty() && !hasHistoryMark()) {
			return tables.keySet().iterator().next();
		}
		StringBuilder sb = new StringBuilder("(");
		int i = 0;
		for (Map.Entry<String, Integer> t : tables.entrySet()) {
			if (i++ > 0) {
				sb.append(" UNION ALL ");
			}
			// Each branch selects all columns of its table, aliased S, plus a constant mark, so
			// all branches must have the same columns. Example with table W and a union over
			// partition P1: (SELECT S.*, 0 AS HISTORY_MARK_ FROM W S UNION ALL SELECT S.*, 1 AS
			// HISTORY_MARK_ FROM W_P1 S) T_Q.
			sb.append("SELECT S.*, ").append(t.getValue()).append(" AS ").append(HISTORY_MARK).append(" FROM ").append(t.getKey()).append(" S");
			// Compounds are repeated in every branch but reuse the same :Xn names, so one
			// parameter map serves all branches.
			if (!compounds.isEmpty()) {
				sb.append(" WHERE ");
				for (int c = 0; c < compounds.size(); c++) {
					sb.append(c == 0 ? "" : " AND ").append(compounds.get(c));
				}
			}
		}
		// The alias lets the sub-query stand wherever a table name is expected.
		sb.append(") T_Q");
		return sb.toString();
	}

	@Override
	public Map<String, Object> getSqlParameters() {
		prepare();
		// Compound parameters are added after the base ones and overwrite any base parameter with
		// the same name.
		Map<String, Object> params = super.getSqlParameters();
		params.putAll(compoundParameters);
		return params;
	}

	/**
	 * Reads the history mark of a row: true for a history row. Rows of a single table take the
	 * mark of the table.
	 */
	protected boolean isHistoryRow(ResultSet rs) throws SQLException {
		if (hasHistoryMark()) {
			// The column is present only when the sub-query form was built, and the same
			// hasHistoryMark test selects that form in getEntityName.
			return rs.getInt(HISTORY_MARK) == 1;
		}
		return isHistoryTable();
	}

	/**
	 * The first record of the query, null if there is none.
	 */
	protected T first() {
		// Requests a page of one row starting at 0.
		List<T> list = listPage(0, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * A row mapper that tells the mapper whether the row is a history row.
	 */
	protected interface MarkedRowMapper<R> {
		R mapRow(ResultSet rs, int rowNum, boolean history) throws SQLException;
	}

	/**
	 * Adapts a MarkedRowMapper to a RowMapper by computing the history flag for each row with
	 * isHistoryRow, so mapping code need not know which tables were read.
	 */
	protected RowMapper<T> marked(final MarkedRowMapper<T> mapper) {
		return new RowMapper<T>() {
			@Override
			public T mapRow(ResultSet rs, int rowNum) throws SQLException {
				return mapper.mapRow(rs, rowNum, isHistoryRow(rs));
			}
		};
	}
}
