/*
 * Reads and writes WFC_PROCESS rows and keeps ProcessInstanceCache in step with them. insert and
 * update write the model and then put it in the cache, and getInstance serves from the cache,
 * caching what it reads on a miss. The single-column setters and delete remove the cached entry,
 * so the next getInstance reads the row again. toParaMap and ProcessInstanceMapper define the
 * column-to-field mapping in both directions.
 */
package com.evvalio.bpms.bpmn.engine.dao;

import com.evvalio.bpms.bpmn.engine.cache.ProcessInstanceCache;
import com.evvalio.bpms.bpmn.engine.model.run.ProcessInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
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
import java.util.Map;

/**
 * 流程实例数据访问：WFC_PROCESS
 */
public class ProcessInstanceExec {

	public static final String ENTITY = "WFC_PROCESS";

	/**
	 * Stores a new process instance; an empty id is given a new one.
	 */
	public int insert(ProcessInstanceModel model) throws AWSDataAccessException {
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		// A missing create time is set to now on the model, which is then cached along with it.
		if (model.getCreateTime() == null) {
			model.setCreateTime(new Timestamp(System.currentTimeMillis()));
		}
		Map<String, Object> paraMap = toParaMap(model);
		int r = DBSql.update(DBSql.getInsertStatement(ENTITY, paraMap), paraMap);
		// The model is cached only after the write has run.
		ProcessInstanceCache.put(model);
		return r;
	}

	/**
	 * Writes every column of the instance.
	 */
	public int update(ProcessInstanceModel model) throws AWSDataAccessException {
		Map<String, Object> paraMap = toParaMap(model);
		// The SET list follows toParaMap's key order and skips ID, which appears only in WHERE,
		// giving "UPDATE WFC_PROCESS SET PROCESSTITLE=:PROCESSTITLE,PROCESSDEFID=:PROCESSDEFID,...
		// WHERE ID=:ID".
		StringBuilder sql = new StringBuilder("UPDATE ").append(ENTITY).append(" SET ");
		// first keeps the comma off the first column.
		boolean first = true;
		for (String col : paraMap.keySet()) {
			if (col.equals("ID")) {
				continue;
			}
			sql.append(first ? "" : ",").append(col).append("=:").append(col);
			first = false;
		}
		sql.append(" WHERE ID=:ID");
		// Every column is written, so a field left null on the model overwrites the stored value.
		int r = DBSql.update(sql.toString(), paraMap);
		ProcessInstanceCache.put(model);
		return r;
	}

	/**
	 * The process instance with this id, or null.
	 */
	public ProcessInstance getInstance(String id) {
		// An empty id returns null without touching the cache or the database.
		if (UtilString.isEmpty(id)) {
			return null;
		}
		ProcessInstance cached = ProcessInstanceCache.get(id);
		if (cached != null) {
			return cached;
		}
		// Only a cache miss reaches the database.
		ProcessInstance processInst = DBSql.getObject("SELECT * FROM " + ENTITY + " WHERE ID=?", new ProcessInstanceMapper(), id);
		ProcessInstanceCache.put(processInst);
		return processInst;
	}

	/**
	 * How many instances of a process definition exist.
	 */
	public int getCountByProcessDef(Connection conn, String processDefId) {
		// Runs on the caller's connection rather than opening its own.
		return DBSql.getInt(conn, "SELECT COUNT(ID) FROM " + ENTITY + " WHERE PROCESSDEFID=?", new Object[] { processDefId });
	}

	/**
	 * How many sub process instances were started from this instance (by its call activities).
	 */
	public int getSubProcessInstCount(String processInstId) {
		// Counts rows whose parent is this instance; an instance that started no sub processes
		// gives 0.
		return DBSql.getInt("SELECT COUNT(ID) FROM " + ENTITY + " WHERE PARENTPROCESSINSTID=?", new Object[] { processInstId });
	}

	/**
	 * Sets the title of the instance.
	 */
	public int setTitle(String processInstId, String title) {
		// The cache entry is dropped first, so the next getInstance rereads the row instead of
		// serving the old title.
		ProcessInstanceCache.remove(processInstId);
		return DBSql.update("UPDATE " + ENTITY + " SET PROCESSTITLE=? WHERE ID=?", new Object[] { title, processInstId });
	}

	/**
	 * Counts one more reminder sent for the instance.
	 */
	public int setRemind(String processInstId) {
		ProcessInstanceCache.remove(processInstId);
		// The increment happens in SQL, so it counts from the stored value, not from any cached
		// model.
		return DBSql.update("UPDATE " + ENTITY + " SET REMINDTIMES=REMINDTIMES+1 WHERE ID=?", new Object[] { processInstId });
	}

	public int setSecurityLayer(String processInstId, int securityLayer) {
		// Follows the same cache rule as setTitle: drop the entry, then write.
		ProcessInstanceCache.remove(processInstId);
		return DBSql.update("UPDATE " + ENTITY + " SET SECURITYLAYER=? WHERE ID=?", new Object[] { securityLayer, processInstId });
	}

	/**
	 * Puts the instance into the recycle bin or takes it out.
	 */
	public int setTrash(String processInstId, boolean isTrash) {
		ProcessInstanceCache.remove(processInstId);
		// Stored as 1 for trash and 0 otherwise.
		return DBSql.update("UPDATE " + ENTITY + " SET ISTRASH=? WHERE ID=?", new Object[] { isTrash ? 1 : 0, processInstId });
	}

	/**
	 * Removes the instance row.
	 */
	public int delete(Connection conn, String processInstId) {
		ProcessInstanceCache.remove(processInstId);
		// Runs on the caller's connection; the cache entry is removed before the delete.
		return DBSql.update(conn, "DELETE FROM " + ENTITY + " WHERE ID=?", new Object[] { processInstId });
	}

	/**
	 * Builds column-to-value parameters in a fixed order that both insert and update rely on, so a
	 * new column needs an entry here and in ProcessInstanceMapper.
	 */
	private Map<String, Object> toParaMap(ProcessInstanceModel m) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("ID", m.getId());
		p.put("PROCESSTITLE", m.getTitle());
		p.put("PROCESSDEFID", m.getProcessDefId());
		p.put("PROCESSGROUPID", m.getProcessGroupId());
		p.put("PROCESSPROFILEID", m.getProcessProfileId());
		p.put("CREATEUSER", m.getCreateUser());
		p.put("CREATEUSERDEPTID", m.getCreateUserDeptId());
		p.put("CREATEUSERORGID", m.getCreateUserOrgId());
		p.put("CREATEUSERROLEID", m.getCreateUserRoleId());
		p.put("CREATETIME", m.getCreateTime());
		p.put("STARTTIME", m.getStartTime());
		p.put("ENDTIME", m.getEndTime());
		p.put("STARTACTIVITYID", m.getStartActivityId());
		p.put("STARTTASKINSTID", m.getStartTaskInstId());
		p.put("PARENTPROCESSINSTID", m.getParentProcessInstId());
		p.put("PARENTTASKINSTID", m.getParentTaskInstId());
		p.put("SUBINSTTYPE", m.getSubInstType());
		p.put("CONTROLSTATE", m.getControlState());
		p.put("SECURITYLAYER", m.getSecurityLayer());
		// Booleans are stored as 1 or 0.
		p.put("ISEND", m.isEnd() ? 1 : 0);
		p.put("ISPROCESS", m.isProcess() ? 1 : 0);
		p.put("IOBD", m.getIOBD());
		p.put("IOR", m.getIOR());
		p.put("IOS", m.getIOS());
		p.put("IOC", m.getIOC());
		p.put("EXT1", m.getExt1());
		p.put("EXT2", m.getExt2());
		p.put("EXT3", m.getExt3());
		p.put("EXT4", m.getExt4());
		p.put("EXT5", m.getExt5());
		p.put("BUSINESSKEY", m.getBusinessKey());
		p.put("EXT6", m.getExt6());
		p.put("EXT7", m.getExt7());
		p.put("EXT8", m.getExt8());
		return p;
	}

	private static String str(ResultSet rs, String col) throws SQLException {
		String s = rs.getString(col);
		return s == null ? "" : s;
	}

	/**
	 * Reads a row of WFC_PROCESS.
	 */
	public class ProcessInstanceMapper implements RowMapper<ProcessInstanceModel> {
		@Override
		public ProcessInstanceModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			ProcessInstanceModel m = new ProcessInstanceModel();
			m.setId(rs.getString("ID"));
			m.setTitle(str(rs, "PROCESSTITLE"));
			m.setProcessDefId(str(rs, "PROCESSDEFID"));
			m.setProcessGroupId(str(rs, "PROCESSGROUPID"));
			m.setProcessProfileId(str(rs, "PROCESSPROFILEID"));
			m.setCreateUser(str(rs, "CREATEUSER"));
			m.setCreateUserDeptId(str(rs, "CREATEUSERDEPTID"));
			m.setCreateUserOrgId(str(rs, "CREATEUSERORGID"));
			m.setCreateUserRoleId(str(rs, "CREATEUSERROLEID"));
			m.setCreateTime(rs.getTimestamp("CREATETIME"));
			m.setStartTime(rs.getTimestamp("STARTTIME"));
			m.setEndTime(rs.getTimestamp("ENDTIME"));
			m.setStartActivityId(str(rs, "STARTACTIVITYID"));
			m.setStartTaskInstId(str(rs, "STARTTASKINSTID"));
			m.setParentProcessInstId(str(rs, "PARENTPROCESSINSTID"));
			m.setParentTaskInstId(str(rs, "PARENTTASKINSTID"));
			// Numeric columns use getInt, which gives 0 for SQL NULL.
			m.setSubInstType(rs.getInt("SUBINSTTYPE"));
			m.setControlState(str(rs, "CONTROLSTATE"));
			m.setSecurityLayer(rs.getInt("SECURITYLAYER"));
			// Only the value 1 reads as true.
			m.setProcess(rs.getInt("ISPROCESS") == 1);
			m.setIOBD(str(rs, "IOBD"));
			m.setIOR(str(rs, "IOR"));
			m.setIOS(str(rs, "IOS"));
			m.setIOC(str(rs, "IOC"));
			m.setExt1(str(rs, "EXT1"));
			m.setExt2(str(rs, "EXT2"));
			m.setExt3(str(rs, "EXT3"));
			m.setExt4(str(rs, "EXT4"));
			m.setExt5(str(rs, "EXT5"));
			m.setBusinessKey(str(rs, "BUSINESSKEY"));
			m.setExt6(str(rs, "EXT6"));
			m.setExt7(str(rs, "EXT7"));
			m.setExt8(str(rs, "EXT8"));
			return m;
		}
	}
}
