/*
 * Reads and writes one of the slot tables for a subclass that names the table, the row model and
 * the current slot. insert, update and purgeBefore all wrap their values as rows of one batch. The
 * private batch method binds each row's values by position onto one prepared statement, so the row
 * arrays must follow the column order of the SQL. rowMapper marks the rows of the slot still
 * running.
 */
package com.evvalio.bpms.commons.log.sla.dao;

import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.log.sla.model.SLACollectionData;
import com.evvalio.bpms.commons.log.sla.model.impl.AbstSLACollectionDataModel;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * The DAO of a collected data table (ID, INSTNAME, METRICID, VAVG, VMAX, VMIN, VCOUNT, VTIME). The
 * statements that write the table go through DBSql.batch, which does not measure the statements
 * of the SLA tables.
 *
 * @param <M> the row model of the table
 */
public abstract class AbstSLACollectionDataDao<M extends AbstSLACollectionDataModel> extends DaoObject<SLACollectionData> {

	private static final String COLUMNS = "ID,INSTNAME,METRICID,VAVG,VMAX,VMIN,VCOUNT,VTIME";

	/**
	 * A new row model
	 */
	protected abstract M newModel();

	/**
	 * The slot of the time now in the format of the table
	 */
	protected abstract String currentZone();

	public String newId() {
		return UUIDGener.getUUID();
	}

	@Override
	public int insert(SLACollectionData model) {
		// A model without an id gets a new UUID, which is not stored back into the model; the
		// array order matches COLUMNS.
		int[] r = insertBatch(Collections.singletonList(new Object[] { model.getId() == null ? newId() : model.getId(), model.getInstName(), model.getMetricId(), model.getvAvg(), model.getvMax(), model.getvMin(), model.getvCount(), model.getvTime() }));
		// Returns 0 when the batch reports no count.
		return r.length == 0 ? 0 : r[0];
	}

	@Override
	public int update(SLACollectionData model) {
		// The id goes last to fill the WHERE clause; INSTNAME, METRICID and VTIME are never
		// changed here.
		int[] r = updateBatch(Collections.singletonList(new Object[] { model.getvAvg(), model.getvMax(), model.getvMin(), model.getvCount(), model.getId() }));
		return r.length == 0 ? 0 : r[0];
	}

	/**
	 * Inserts rows given as {ID, INSTNAME, METRICID, VAVG, VMAX, VMIN, VCOUNT, VTIME}
	 */
	public int[] insertBatch(List<Object[]> rows) {
		return batch("INSERT INTO " + entityName() + "(" + COLUMNS + ") VALUES(?,?,?,?,?,?,?,?)", rows);
	}

	/**
	 * Updates rows given as {VAVG, VMAX, VMIN, VCOUNT, ID}
	 */
	public int[] updateBatch(List<Object[]> rows) {
		return batch("UPDATE " + entityName() + " SET VAVG=?,VMAX=?,VMIN=?,VCOUNT=? WHERE ID=?", rows);
	}

	/**
	 * Deletes the slots older than the given one
	 */
	public int purgeBefore(String vtime) {
		// Compares VTIME as text, so the argument must have the table's slot format; on the hour
		// table, a yyyyMMddHH value removes every hour before it.
		int[] r = batch("DELETE FROM " + entityName() + " WHERE VTIME<?", Collections.singletonList(new Object[] { vtime }));
		return r.length == 0 ? 0 : r[0];
	}

	private int[] batch(String sql, final List<Object[]> rows) {
		// An empty list returns an empty array without a database call.
		if (rows.isEmpty()) {
			return new int[0];
		}
		return DBSql.batch(sql, new BatchPreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				Object[] row = rows.get(i);
				for (int k = 0; k < row.length; k++) {
					// JDBC parameters count from 1, so value k goes to parameter k+1.
					ps.setObject(k + 1, row[k]);
				}
			}

			@Override
			public int getBatchSize() {
				return rows.size();
			}
		});
	}

	@Override
	public RowMapper<SLACollectionData> rowMapper() {
		// The slot is taken once, when the mapper is made, so all rows of one query are compared
		// against the same slot even if the clock crosses a slot boundary while they are read.
		final String zone = currentZone();
		return new RowMapper<SLACollectionData>() {
			@Override
			public SLACollectionData mapRow(ResultSet rs, int rowNum) throws SQLException {
				M model = newModel();
				model.setId(rs.getString("ID"));
				model.setInstName(rs.getString("INSTNAME"));
				model.setMetricId(rs.getString("METRICID"));
				// getDouble and getLong give 0 for SQL NULL.
				model.setvAvg(rs.getDouble("VAVG"));
				model.setvMax(rs.getDouble("VMAX"));
				model.setvMin(rs.getDouble("VMIN"));
				model.setvCount(rs.getLong("VCOUNT"));
				model.setvTime(rs.getString("VTIME"));
				model.setProcessing(zone.equals(model.getvTime()));
				return model;
			}
		};
	}
}
