/*
 * Records the sequence flows a process instance took, one row per flow, on a connection the caller
 * passes in. insert adds a row, filling in the id and creation time when missing. closeByTarget
 * sets ISACTIVE to 0 for every flow into a node once that node is done. The two readers split the
 * instance's flows by that flag and return them in creation order.
 */
package com.evvalio.bpms.bpmn.engine.dao;

import com.evvalio.bpms.bpmn.engine.model.run.TransitionInstanceModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 流转记录数据访问：WFC_TRANSITION
 *
 * One row for each sequence flow the engine took in a process instance. ISACTIVE is 1 while the
 * flow leads to a node that is still running (a task to do, a gateway waiting for its other
 * flows) and 0 once that node is done.
 */
public class TransitionInstanceExec {

	public static final String ENTITY = "WFC_TRANSITION";

	public int insert(Connection conn, TransitionInstanceModel model) throws AWSDataAccessException {
		// The id and time are written back into the model, so the caller holds the stored values.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		if (model.getCreateTime() == null) {
			model.setCreateTime(new Timestamp(System.currentTimeMillis()));
		}
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("ID", model.getId());
		p.put("PROCESSINSTID", model.getProcessInstId());
		p.put("TASKINSTID", model.getTaskInstId());
		p.put("SEQUENCEFLOWDEFID", model.getSequenceFlowDefId());
		p.put("SOURCEDEFID", model.getSourceDefId());
		p.put("SOURCETYPE", model.getSourceType());
		p.put("TARGETDEFID", model.getTargetDefId());
		p.put("TARGETTYPE", model.getTargetType());
		// The boolean is stored as 1 or 0 and read back as true only for 1.
		p.put("ISACTIVE", model.isActive() ? 1 : 0);
		p.put("CREATETIME", model.getCreateTime());
		return DBSql.update(conn, DBSql.getInsertStatement(ENTITY, p), p);
	}

	/**
	 * Marks the flows into a node of a process instance as done.
	 */
	public int closeByTarget(Connection conn, String processInstId, String targetDefId) {
		// Closes every flow into the node at once, e.g. all three flows that reached a joining
		// gateway, along with any earlier visits to the same node. Running it twice changes
		// nothing further.
		return DBSql.update(conn, "UPDATE " + ENTITY + " SET ISACTIVE=0 WHERE PROCESSINSTID=? AND TARGETDEFID=?", new Object[] { processInstId, targetDefId });
	}

	/**
	 * The flows into nodes that are still running.
	 */
	public List<TransitionInstanceModel> getTransitionByProcessInstId(Connection conn, String processInstId) {
		// Only rows with exactly ISACTIVE=1 match, oldest first.
		return DBSql.query(conn, "SELECT * FROM " + ENTITY + " WHERE PROCESSINSTID=? AND ISACTIVE=1 ORDER BY CREATETIME", new TransitionMapper(), processInstId);
	}

	/**
	 * The flows into nodes that are done.
	 */
	public List<TransitionInstanceModel> getHistoryTransitionByProcessInstId(Connection conn, String processInstId) {
		// Ordered by CREATETIME like the active list, so the flows come back in the order they
		// were recorded.
		return DBSql.query(conn, "SELECT * FROM " + ENTITY + " WHERE PROCESSINSTID=? AND ISACTIVE=0 ORDER BY CREATETIME", new TransitionMapper(), processInstId);
	}

	private static String str(ResultSet rs, String col) throws SQLException {
		String s = rs.getString(col);
		return s == null ? "" : s;
	}

	private class TransitionMapper implements RowMapper<TransitionInstanceModel> {
		@Override
		public TransitionInstanceModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			TransitionInstanceModel m = new TransitionInstanceModel();
			m.setId(rs.getString("ID"));
			m.setProcessInstId(str(rs, "PROCESSINSTID"));
			m.setTaskInstId(str(rs, "TASKINSTID"));
			m.setSequenceFlowDefId(str(rs, "SEQUENCEFLOWDEFID"));
			m.setSourceDefId(str(rs, "SOURCEDEFID"));
			m.setSourceType(str(rs, "SOURCETYPE"));
			m.setTargetDefId(str(rs, "TARGETDEFID"));
			m.setTargetType(str(rs, "TARGETTYPE"));
			m.setActive(rs.getInt("ISACTIVE") == 1);
			m.setCreateTime(rs.getTimestamp("CREATETIME"));
			return m;
		}
	}
}
