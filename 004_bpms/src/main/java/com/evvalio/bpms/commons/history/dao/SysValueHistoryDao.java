/*
 * Stores and reads rows of SYS_VALUE_HISTORY, each row recording one field's old value (OV) and
 * new value (NV) together with who changed it, when, from which IP, and for which process and task
 * instance. Inserts go through the batch path even for one model, and ids are filled with UUIDs
 * when empty. Deletes match a caller-named column against one value or a list of values. Queries
 * filter by PROCESSINSTID, newest change first, and turn rows into models through the inner
 * Mapper.
 */
package com.evvalio.bpms.commons.history.dao;

import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.history.model.HistoryValueModel;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysValueHistoryDao extends DaoObject<HistoryValueModel> {
	
	@Override
	public int insert(HistoryValueModel model) throws AWSDataAccessException {
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		List<HistoryValueModel> list = new ArrayList<HistoryValueModel>();
		list.add(model);
		// A single model is sent as a one-element batch; 1 is returned if the driver reports no
		// counts.
		int[] rs = batchInsert(list);
		if (rs.length > 0) {
			return rs[0];
		}
		return 1;
	}

	
	public int[] batchInsert(final List<HistoryValueModel> list) {
		String sql = "INSERT INTO SYS_VALUE_HISTORY (ID,TABLENAME,FIELDNAME,"
						+ "FIELDTYPE,FIELDTITLE,SOURCEID,"
						+ "OV,NV,MODIFYUID,"
						+ "MODIFYUSER,MODIFYTIME,IP,PROCESSINSTID,"
						+ "TASKINSTID,"
						+ "EXTDATA1,EXTDATA2)"
						+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// Each index fills the sixteen placeholders in column order from list.get(index);
		// getBatchSize tells the batch how many rows to run.
		int[] r = DBSql.batch(sql.toString(), new BatchPreparedStatementSetter() {
			public void setValues(PreparedStatement pst, int index) throws SQLException {
				HistoryValueModel model = list.get(index);
				// The ID column takes model.getId(); a model without an id gets a fresh UUID.
				if (UtilString.isEmpty(model.getId())) {
					model.setId(UUIDGener.getUUID());
				}
				pst.setString(1, model.getId());
				pst.setString(2, model.getTableName());
				pst.setString(3, model.getFieldName());
				pst.setString(4, model.getFieldType());
				pst.setString(5, model.getFieldTitle());
				pst.setString(6, model.getSourceId());
				// OV and NV are written as bytes in the platform default charset, so both must be
				// non-null; Mapper decodes them with the same default.
				pst.setBytes(7, model.getOv().getBytes());
				pst.setBytes(8, model.getNv().getBytes());
				pst.setString(9, model.getModifyUid());
				pst.setString(10, model.getModifyUser());
				pst.setTimestamp(11, model.getModifyTime());
				pst.setString(12, model.getIp());
				pst.setString(13, model.getProcessInstId());
				pst.setString(14, model.getTaskInstId());
				pst.setString(15, model.getExtData1());
				// EXTDATA2 is bound as a primitive int, so a value is always written.
				pst.setInt(16, model.getExtData2());
			}

			public int getBatchSize() {
				return list.size();
			}
		});
		return r;
	}
	public int removeByField(String field, String value) {
		// The column name is joined into the SQL text as given and only the value is bound, so
		// field must be a real column of this table.
		String SQL = "DELETE FROM " + this.entityName() + " WHERE " + field + "=?";
		return DBSql.update(SQL, new Object[] { value });
	}

	public int[] batchRemoveHistoryValueByField(String field, final List<String> list) {
		// One DELETE runs per list element, each bound to that element's toString().
		String sql = "DELETE FROM " + entityName() + " WHERE " + field + "=?";
		int[] r = DBSql.batch(sql.toString(), new BatchPreparedStatementSetter() {
			public void setValues(PreparedStatement pst, int index) throws SQLException {
				pst.setString(1, list.get(index).toString());
			}

			public int getBatchSize() {
				return list.size();
			}
		});
		return r;
	}
	

	
	public List<HistoryValueModel> queryHistoryValue(String processInstId, int start, int limit){
		String sql = "select * from "+entityName()+" where PROCESSINSTID=? ORDER BY MODIFYTIME DESC,SOURCEID";
		// SQLPagination wraps the sorted query to return a page starting at start with up to limit
		// rows; the SOURCEID tie-breaker orders rows that share a MODIFYTIME.
		sql = SQLPagination.getPaginitionSQL(sql, start, limit);
		return DBSql.query(sql, new Mapper(), new Object[] {processInstId});
	}
	/**
	 * 按流程实例ID查询全部历史值（不分页）
	 * @param processInstId 流程实例ID
	 * @return 历史值列表
	 */
	public List<HistoryValueModel> queryHistoryValueByProcessInstId(String processInstId){
		String sql = "select * from "+entityName()+" where PROCESSINSTID=? ORDER BY MODIFYTIME DESC,SOURCEID";
		return DBSql.query(sql, new Mapper(), new Object[] {processInstId});
	}
	
	public int queryHistoryCount(String processInstId){
		String sql = "select count(*) from "+entityName()+" where PROCESSINSTID=?";
		// Gives the row total for the same filter, for pairing with the paged query.
		return DBSql.getInt(sql, new Object[] {processInstId});
	}

	@Override
	public int update(HistoryValueModel model) throws AWSDataAccessException {
		// History rows are not updated; this reports 0 affected rows and touches nothing.
		return 0;
	}
	
	private class Mapper implements RowMapper<HistoryValueModel> {

		@Override
		public HistoryValueModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			Map<String, String> map = new HashMap<String, String>();
			
			HistoryValueModel model = new HistoryValueModel();
			model.setId(rset.getString("ID"));
			model.setTaskInstId(rset.getString("TASKINSTID"));
			model.setTableName(rset.getString("TABLENAME"));
			model.setSourceId(rset.getString("SOURCEID"));
			model.setProcessInstId(rset.getString("PROCESSINSTID"));
			// A null OV or NV column becomes an empty string, so mapped models never carry null
			// for either value.
			if(rset.getBytes("OV") != null){
				model.setOv(new String(rset.getBytes("OV")));
			}else{
				model.setOv("");
			}
			if(rset.getBytes("NV") != null){
				model.setNv(new String(rset.getBytes("NV")));
			}else{
				model.setNv("");
			}
			
			model.setFieldTitle(rset.getString("FIELDTITLE"));
			model.setModifyUser(rset.getString("MODIFYUSER"));
			model.setIp(rset.getString("IP"));
			model.setModifyTime(rset.getTimestamp("MODIFYTIME"));
			model.setModifyUid(rset.getString("MODIFYUID"));
			// getInt yields 0 for a SQL NULL, so a missing EXTDATA2 reads as 0.
			model.setExtData2(rset.getInt("EXTDATA2"));
			model.setExtData1(rset.getString("EXTDATA1"));
			model.setFieldName(rset.getString("FIELDNAME"));
			model.setFieldType(rset.getString("FIELDTYPE"));
			return model;
		}
		
	}

	public String entityName() {
		return "SYS_VALUE_HISTORY";
	}


	public RowMapper<HistoryValueModel> rowMapper() {
		// The queries here pass new Mapper() directly instead of using this method.
		return null;
	}

}
