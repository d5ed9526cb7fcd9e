/*
 * Each filter method adds one condition to the query kept by AbstRuntimeQuery and returns this, so
 * calls chain and all conditions apply together. count, list and listPage then run the built SQL,
 * either on a connection handed in through connection or, when none is set, through the
 * superclass. Filters given a null or empty list add the always-false 1 <> 1, so the result is
 * empty rather than unfiltered.
 */
package com.evvalio.sdk.local.api.internal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.dao.ProcessInstanceExec;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.ProcessQueryAPI;

/**
 * A query on the process instances (WFC_PROCESS). ISEND marks an ended instance; CONTROLSTATE is
 * active, suspend, cancel or terminate. A connection given to the query is used instead of a new one.
 */
public class ProcessQueryAPIImpl extends AbstRuntimeQuery<ProcessQueryAPI, ProcessInstance> implements ProcessQueryAPI {
	/**
	 * Null until connection is called; while null, count, list and listPage defer to the
	 * superclass.
	 */
	private Connection conn;

	@Override
	protected String getTable() {
		return ProcessInstanceExec.ENTITY;
	}

	@Override
	protected RowMapper<ProcessInstance> rowMapper() {
		// The DAO is created once per rowMapper call; the history flag of MarkedRowMapper is
		// ignored, so every row maps the same way.
		final ProcessInstanceExec exec = ProcessRuntimeDaoFactory.createProcessInstance();
		return marked(new MarkedRowMapper<ProcessInstance>() {
			@Override
			public ProcessInstance mapRow(ResultSet rs, int rowNum, boolean history) throws SQLException {
				return exec.new ProcessInstanceMapper().mapRow(rs, rowNum);
			}
		});
	}

	@Override
	public ProcessQueryAPI connection(Connection conn) {
		this.conn = conn;
		return this;
	}

	@Override
	public long count() {
		if (conn == null) {
			return super.count();
		}
		// Counts by wrapping the whole built query as a subquery with the same parameters and
		// reading column C.
		String sql = "SELECT COUNT(*) AS C FROM (" + getSql() + ") T_COUNT";
		return DBSql.getLong(conn, sql, "C", getSqlParameters());
	}

	@Override
	public List<ProcessInstance> list() {
		if (conn == null) {
			return super.list();
		}
		return DBSql.query(conn, getSql(), getSqlParameters(), rowMapper());
	}

	@Override
	public List<ProcessInstance> listPage(int firstRow, int rowCount) {
		if (conn == null) {
			return super.listPage(firstRow, rowCount);
		}
		// The paging SQL is built from the given connection, so it matches the database behind
		// that connection.
		return DBSql.query(conn, SQLPagination.getPaginitionSQL(conn, getSql(), firstRow, rowCount), getSqlParameters(), rowMapper());
	}

	@Override
	public ProcessQueryAPI ids(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return addQuery("1 <> 1", null);
		}
		return addQuery("ID IN", ids);
	}

	/**
	 * Instances bound to the business keys of an outside system.
	 */
	@Override
	public ProcessQueryAPI keys(List<String> businessKeys) {
		if (businessKeys == null || businessKeys.isEmpty()) {
			return addQuery("1 <> 1", null);
		}
		return addQuery("BUSINESSKEY IN", businessKeys);
	}

	@Override
	public ProcessQueryAPI processDefId(String processDefId) {
		return addQuery("PROCESSDEFID =", processDefId);
	}

	/**
	 * Instances of any definition of a process version.
	 */
	@Override
	public ProcessQueryAPI processDefVerId(String processDefVerId) {
		// Resolves the version to the ids of the active definitions that carry it, then filters on
		// those. A version with no active definition yields no instances, and a null
		// processDefVerId throws.
		List<String> defIds = new ArrayList<String>();
		for (ProcessDefinition def : ProcessDefCache.getInstance().getActiveDefs()) {
			if (processDefVerId.equals(def.getVersionId())) {
				defIds.add(def.getId());
			}
		}
		if (defIds.isEmpty()) {
			return addQuery("1 <> 1", null);
		}
		return addQuery("PROCESSDEFID IN", defIds);
	}

	@Override
	public ProcessQueryAPI processGroupId(String processGroupId) {
		return addQuery("PROCESSGROUPID =", processGroupId);
	}

	@Override
	public ProcessQueryAPI processGroupIds(List<String> processGroupIds) {
		if (processGroupIds == null || processGroupIds.isEmpty()) {
			return addQuery("1 <> 1", null);
		}
		return addQuery("PROCESSGROUPID IN", processGroupIds);
	}

	@Override
	public ProcessQueryAPI parentProcessInstId(String parentProcessInstId) {
		return addQuery("PARENTPROCESSINSTID =", parentProcessInstId);
	}

	@Override
	public ProcessQueryAPI createBy(String uid) {
		return addQuery("CREATEUSER =", uid);
	}

	/**
	 * Instances created at or before the date (the date lies after their creation).
	 */
	@Override
	public ProcessQueryAPI createdAfter(Date date) {
		return addQuery("CREATETIME <=", new Timestamp(date.getTime()));
	}

	/**
	 * Instances created at or after the date (the date lies before their creation).
	 */
	@Override
	public ProcessQueryAPI createdBefore(Date date) {
		return addQuery("CREATETIME >=", new Timestamp(date.getTime()));
	}

	@Override
	public ProcessQueryAPI titleLike(String title) {
		// A title that already contains % is used as the caller's own pattern; otherwise it is
		// wrapped, so "leave" becomes "%leave%". A null title throws.
		String t = title.indexOf('%') > -1 ? title : "%" + title + "%";
		return addQuery("PROCESSTITLE LIKE", t);
	}

	@Override
	public ProcessQueryAPI lessThanSecurityLevel(int securityLevel) {
		// The OR lets rows with a null SECURITYLAYER match too: with 3, null and layers up to 3
		// match, while 4 does not.
		return addCompound("SECURITYLAYER IS NULL OR SECURITYLAYER <= ?", securityLevel);
	}

	@Override
	public ProcessQueryAPI unfinished() {
		// Both a null ISEND and 0 count as not ended.
		return addCompound("ISEND IS NULL OR ISEND = ?", 0);
	}

	@Override
	public ProcessQueryAPI finished() {
		return addQuery("ISEND =", 1);
	}

	@Override
	public ProcessQueryAPI activeProcess() {
		// Adds the unfinished condition as well, so an ended instance whose state still reads
		// active does not match.
		unfinished();
		return addQuery("CONTROLSTATE =", "active");
	}

	@Override
	public ProcessQueryAPI suspendedProcess() {
		return addQuery("CONTROLSTATE =", "suspend");
	}

	@Override
	public ProcessQueryAPI canceledProcess() {
		return addQuery("CONTROLSTATE =", "cancel");
	}

	@Override
	public ProcessQueryAPI terminatedProcess() {
		return addQuery("CONTROLSTATE =", "terminate");
	}

	@Override
	public ProcessQueryAPI IOBD(String id) {
		return addQuery("IOBD =", id);
	}

	@Override
	public ProcessQueryAPI IOC(String id) {
		return addQuery("IOC =", id);
	}

	@Override
	public ProcessQueryAPI IOR(String id) {
		return addQuery("IOR =", id);
	}

	@Override
	public ProcessQueryAPI IOS(String id) {
		return addQuery("IOS =", id);
	}

	@Override
	public ProcessQueryAPI orderByCreateTime() {
		return orderBy("CREATETIME");
	}

	@Override
	public ProcessQueryAPI orderByStartTime() {
		return orderBy("STARTTIME");
	}

	@Override
	public ProcessInstance detailById(String processInstId) {
		// Adds an ID condition to this same query and returns its first row, so any filters added
		// earlier still apply, and the condition stays on the query afterwards.
		addQuery("ID =", processInstId);
		return first();
	}
}
