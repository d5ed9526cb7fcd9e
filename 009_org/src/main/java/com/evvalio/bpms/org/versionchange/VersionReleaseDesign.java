/*
 * Publishes the organisation design area as the new live organisation in one background job. The
 * caller sets maxNo and config before run. On one connection, run optionally syncs request data,
 * snapshots each live table into a history table named ORG_<maxNo>_..., empties the live tables
 * and refills them from the design tables. It then rewrites the version records, drops the design
 * tables, commits and reloads both caches. On failure errorExec rolls back, drops the history
 * tables and reports on the IAE model found by the cache id.
 */
package com.evvalio.bpms.org.versionchange;

import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.org.cache.OrgCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.Version;
import com.evvalio.bpms.org.model.impl.VersionModelImpl;
import com.evvalio.bpms.org.web.OrgWeb;
import com.evvalio.bpms.server.RequestContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class VersionReleaseDesign extends VersionChange {

	public VersionReleaseDesign(UserContext me, String cahceId, RequestContext context) {
		super(me, cahceId, context);
	}

	/**
	 * Number for the history snapshot; it becomes the version number, the order index and part of
	 * each history table name.
	 */
	private int maxNo = 0;

	/**
	 * Request settings; run calls containsKey on it, so it must be set before run, and a "data"
	 * key triggers syncReleaseData.
	 */
	private JSONObject config = null;

	public int getMaxNo() {
		return maxNo;
	}

	public void setMaxNo(int maxNo) {
		this.maxNo = maxNo;
	}

	public JSONObject getConfig() {
		return config;
	}

	public void setConfig(JSONObject config) {
		this.config = config;
	}

	@Override
	public void run() {
		IAEModel iaeModel = IAECache.getValue(getCacheId());
		Connection conn = DBSql.open();
		int maxNo = getMaxNo();

		// Each row is {live, design, history}; with maxNo 3 the first row is ORGCOMPANY,
		// ORGDESIGNCOMPANY, ORG_3_COMPANY.
		String[][] orgs = new String[][] { { "ORGCOMPANY", "ORGDESIGNCOMPANY", "ORG_" + maxNo + "_COMPANY" },
				{ "ORGDEPARTMENT", "ORGDESIGNDEPARTMENT", "ORG_" + maxNo + "_DEPARTMENT" },
				{ "ORGUSER", "ORGDESIGNUSER", "ORG_" + maxNo + "_USER" },
				{ "ORGTEAM", "ORGDESIGNTEAM", "ORG_" + maxNo + "_TEAM" },
				{ "ORGTEAM_MEMBER", "ORGDESIGNTEAM_MEMBER", "ORG_" + maxNo + "_TEAM_MEMBER" },
				{ "ORGROLE", "ORGDESIGNROLE", "ORG_" + maxNo + "_ROLE" },
				{ "ORGDEPARTMENTROLE", "ORGDESIGNDEPARTMENTROLE", "ORG_" + maxNo + "_DEPARTMENTROLE" },
				{ "ORGUSERMAP", "ORGDESIGNUSERMAP", "ORG_" + maxNo + "_USERMAP" } };
		try {
			CONTEXT.set(getrCContext());
			SDK.getLogAPI().auditClient("org", getMe().getUID(), "update", "org", "发布设计版本开始",
					getMe().getClientIP(), Level.INFO);
			conn.setAutoCommit(false);
			/**
			 * 新版本数据模型
			 */
			VersionModelImpl vmModel = new VersionModelImpl();
			vmModel.setVersionNo(maxNo + "");
			vmModel.setOrderIndex(maxNo);
			vmModel.setVersionState(2);
			vmModel.setCreateDate(new Timestamp(new Date().getTime()));

			if ((this.getConfig()).containsKey("data")) {
				iaeModel.setState("syncDatas");
				new OrgWeb(this.getMe()).syncReleaseData(conn, this.getConfig());
			}

			iaeModel.setState("createHistortyTable");
			/**
			 * 创建版本备份数据表
			 */
			int size = orgs.length;
			for (int i = 0; i < size; i++) {
				// History tables take the live tables' DDL, e.g.
				// getCopyTableSqlByName("ORG_3_TEAM", "ORGTEAM"), so the SELECT * copy below lines
				// up column for column.
				List<String> sql = getCopyTableSqlByName(orgs[i][2], orgs[i][0]);
				for (String s : sql) {
					DBSql.update(conn, s);
				}
			}

			/**
			 * 备份版本数据
			 */
			int size1 = orgs.length;
			// Live rows are saved to history before the live tables are emptied; swapping these
			// two loops would lose the previous release.
			for (int i = 0; i < size1; i++) {
				iaeModel.setState("copyToHistoryDatas-" + orgs[i][2]);
				String sql = getCopyDatasTableSqlByName(orgs[i][2], orgs[i][0]);
				DBSql.update(conn, sql);
			}
			iaeModel.setState("deleteReleaseTable");
			/**
			 * 清空正式区表数据
			 */
			int size2 = orgs.length;
			// Emptying first keeps the design rows from being added on top of the old live rows.
			for (int i = 0; i < size2; i++) {
				String sql = getDeleteTableDatasSqlByName(orgs[i][0]);
				DBSql.update(conn, sql);
			}
			/**
			 * 复制设计表到正式表
			 */
			int size3 = orgs.length;
			for (int i = 0; i < size3; i++) {
				// The progress label names the history table, although this step fills the live
				// table from the design table.
				iaeModel.setState("copyToReleaseDatas-" + orgs[i][2]);
				String sql = getCopyDatasTableSqlByName(orgs[i][0], orgs[i][1]);
				DBSql.update(conn, sql);
			}

			/**
			 * 修改正式版本数据
			 */
			Version versionDao = OrgDaoFactory.createVersion();
			// The live version record "0" only has its dates refreshed; the record inserted below
			// stands for the snapshot maxNo.
			VersionModelImpl releaseVersionModel = versionDao.getModelByVersionNo(conn, "0");
			releaseVersionModel.setCreateDate(new Timestamp(new Date().getTime()));
			releaseVersionModel.setArchiveDate(new Timestamp(new Date().getTime()));
			versionDao.update(releaseVersionModel);
			/**
			 * 清除设计版数据
			 */
			VersionModelImpl designVersionModel = versionDao.getModelByVersionNo(conn, "-1");
			if (designVersionModel != null) {
				versionDao.delete(conn, designVersionModel.getId());
			}
			vmModel.setArchiveDate(new Timestamp(new Date().getTime()));
			vmModel.setDesc("备份[" + maxNo + "]版本");
			vmModel.setId(UUIDGener.getUUID());
			versionDao.insert(conn, vmModel);

			iaeModel.setState("refreshCache");
			iaeModel.setState("clearDesignTable");
			/**
			 * 删除设计表
			 */
			int size4 = orgs.length;
			// Design tables are dropped last, after every copy that reads them.
			for (int i = 0; i < size4; i++) {
				String sql = getDeleteTableSqlByName(orgs[i][1]);
				dbSqlUpdateIgnoreNull(conn, sql);
			}

			conn.commit();

			// Both caches are reloaded only after commit, as both the live and the design tables
			// changed.
			OrgCache.reloadOrgCahce();
			OrgCache.reloadOrgDesignCahce();

			iaeModel.setState("success");
			iaeModel.setComplete(true);
			SDK.getLogAPI().auditClient("org", getMe().getUID(), "update", "org", "创建设计版本结束",
					getMe().getClientIP(), Level.INFO);

		} catch (SQLException e) {
			e.printStackTrace();
			errorExec(e, conn, iaeModel, orgs);
		} catch (Exception e) {
			e.printStackTrace();
			errorExec(e, conn, iaeModel, orgs);
		} finally {
			CONTEXT.set(null);
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			iaeModel.setComplete(true);
			DBSql.close(conn);
		}

	}

	/**
	 * Shared failure path for both catch blocks; the history tables are dropped after the rollback
	 * so a retry with the same maxNo can create them again, and missing ones are skipped.
	 */
	private void errorExec(Exception e, Connection conn, IAEModel iaeModel, String[][] orgs) {
		try {
			conn.rollback();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		int size = orgs.length;
		for (int i = 0; i < size; i++) {
			String sql = getDeleteTableSqlByName(orgs[i][2]);
			dbSqlUpdateIgnoreNull(conn, sql);
		}
		JSONObject error = new JSONObject();
		error.put("msg", e.getMessage() == null ? e.toString() : e.getMessage());
		iaeModel.error(error.toJSONString());
		SDK.getLogAPI().auditClient("org", getMe().getUID(), "update", "org", "创建设计版本失败", getMe().getClientIP(),
				Level.WARN);
	}

}
