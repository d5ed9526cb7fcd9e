/*
 * Rebuilds the organisation design area from the live data as one background job. On a single
 * non-auto-commit connection it drops the eight design tables, recreates them from the live
 * tables' DDL, copies the live rows across and replaces the version record numbered -1. It then
 * commits and reloads the design cache. Progress and the outcome go to the IAE model found by the
 * cache id, so a poller can follow each step.
 */
package com.evvalio.bpms.org.versionchange;

import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.org.cache.OrgCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.Version;
import com.evvalio.bpms.org.model.impl.VersionModelImpl;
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

public class VersionCreateDesign extends VersionChange {

	public VersionCreateDesign(UserContext me, String cahceId, RequestContext context) {
		super(me, cahceId, context);
	}

	@Override
	public void run() {
		IAEModel iaeModel = IAECache.getValue(getCacheId());
		Connection conn = DBSql.open();

		// Each pair is {live table, design table}; every loop below walks the pairs in this order,
		// so a new organisation table needs an entry here.
		String[][] orgs = new String[][] { { "ORGCOMPANY", "ORGDESIGNCOMPANY" },
				{ "ORGDEPARTMENT", "ORGDESIGNDEPARTMENT" }, { "ORGUSER", "ORGDESIGNUSER" },
				{ "ORGTEAM", "ORGDESIGNTEAM" }, { "ORGTEAM_MEMBER", "ORGDESIGNTEAM_MEMBER" },
				{ "ORGROLE", "ORGDESIGNROLE" }, { "ORGDEPARTMENTROLE", "ORGDESIGNDEPARTMENTROLE" },
				{ "ORGUSERMAP", "ORGDESIGNUSERMAP" } };

		try {
			CONTEXT.set(getrCContext());

			SDK.getLogAPI().auditClient("org", getMe().getUID(), "update", "org", "创建设计版本开始",
					getMe().getClientIP(), Level.INFO);
			// Auto-commit is off so the version-record changes commit together with the data copy;
			// finally restores it before the connection is closed.
			conn.setAutoCommit(false);
			VersionModelImpl designVersionModelnew = new VersionModelImpl();
			designVersionModelnew.setId(UUIDGener.getUUID());
			designVersionModelnew.setCreateDate(new Timestamp(new Date().getTime()));
			/**
			 * 删除设计表
			 */
			iaeModel.setState("deleteDesignTable");

			int size = orgs.length;
			for (int i = 0; i < size; i++) {
				// Drops come first because the CREATE statements below would fail if a design
				// table from an earlier run still existed; a missing table yields null and is
				// skipped.
				String sql = getDeleteTableSqlByName(orgs[i][1]);
				dbSqlUpdateIgnoreNull(conn, sql);
			}
			iaeModel.setState("createDesignTable");
			/**
			 * 创建设计表
			 */
			int size1 = orgs.length;
			for (int i = 0; i < size1; i++) {
				List<String> sql = getCopyTableSqlByName(orgs[i][1], orgs[i][0]);
				for (String s : sql) {
					DBSql.update(conn, s);
				}
			}

			/**
			 * 生成设计区数据
			 */
			int size2 = orgs.length;
			// Runs after table creation; the design tables carry the live DDL, so columns line up
			// for the INSERT…SELECT *.
			for (int i = 0; i < size2; i++) {
				iaeModel.setState("copyDatas-" + orgs[i][1]);
				String sql = getCopyDatasTableSqlByName(orgs[i][1], orgs[i][0]);
				DBSql.update(conn, sql);
			}
			iaeModel.setState("refreshCache");
			/**
			 * 原创建设计版本删除
			 */
			Version versionDao = OrgDaoFactory.createVersion();
			// Only one design version record is kept: any existing -1 record is removed before the
			// new one is inserted.
			VersionModelImpl designVersionModelold = versionDao.getModelByVersionNo(conn, "-1");
			if (designVersionModelold != null) {
				versionDao.delete(conn, designVersionModelold.getId());
			}
			/**
			 * 创建版本
			 */
			designVersionModelold = new VersionModelImpl();
			designVersionModelold.setId(UUIDGener.getUUID());
			designVersionModelnew.setArchiveDate(new Timestamp(new Date().getTime()));
			designVersionModelnew.setVersionNo("-1");
			designVersionModelnew.setOrderIndex(-1);
			designVersionModelnew.setVersionState(1);
			designVersionModelnew.setDesc("创建设计版");
			versionDao.insert(conn, designVersionModelnew);
			conn.commit();

			// Reloaded only after commit, so the cache reads the committed design tables.
			OrgCache.reloadOrgDesignCahce();

			iaeModel.setState("success");
			iaeModel.setComplete(true);
			SDK.getLogAPI().auditClient("org", getMe().getUID(), "update", "org", "创建设计版本结束",
					getMe().getClientIP(), Level.INFO);

		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			JSONObject error = new JSONObject();
			error.put("msg", e.getMessage());
			iaeModel.error(error.toJSONString());
			SDK.getLogAPI().auditClient("org", getMe().getUID(), "update", "org", "创建设计版本失败",
					getMe().getClientIP(), Level.WARN);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			JSONObject error = new JSONObject();
			// Falls back to toString when the exception has no message, so a bare
			// NullPointerException still reports its class name.
			error.put("msg", e.getMessage() == null ? e.toString() : e.getMessage());
			iaeModel.error(error.toJSONString());
			SDK.getLogAPI().auditClient("org", getMe().getUID(), "update", "org", "创建设计版本失败",
					getMe().getClientIP(), Level.WARN);
		} finally {
			CONTEXT.set(null);
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Complete is set here too, so a poller stops waiting after a failure as well, once
			// iaeModel.error has recorded the message.
			iaeModel.setComplete(true);
			DBSql.close(conn);
		}

	}

}
