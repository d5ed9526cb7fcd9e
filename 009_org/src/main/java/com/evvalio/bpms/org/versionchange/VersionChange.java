/*
 * Shared base for background organisation-version jobs: a subclass gets the user, a progress-cache
 * key and the request context, then runs as a Runnable. The static helpers here build the DROP,
 * DELETE, INSERT…SELECT and CREATE statements those jobs run on one connection. Subclasses set
 * CONTEXT at the start of run and clear it in finally.
 */
package com.evvalio.bpms.org.versionchange;

import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.server.RequestContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public abstract class VersionChange implements Runnable {

	private UserContext me;
	private String cacheId;
	private RequestContext rCContext;
	/**
	 * Holds the request context only for the thread running a job; getRequestContext returns null
	 * on any other thread or once the job has cleared it.
	 */
	protected static final ThreadLocal<RequestContext> CONTEXT = new ThreadLocal<RequestContext>();

	public VersionChange(UserContext me, String cahceId, RequestContext context) {
		super();
		this.me = me;
		this.cacheId = cahceId;
		this.rCContext = context;
	}

	public RequestContext getrCContext() {
		return this.rCContext;
	}

	public UserContext getMe() {
		return me;
	}

	public void setMe(UserContext me) {
		this.me = me;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public static RequestContext getRequestContext() {
		return CONTEXT.get();
	}

	/**
	 * Lets callers pass the null that getDeleteTableSqlByName gives for a missing table straight
	 * in: an empty statement is skipped and reported as 0 affected rows.
	 */
	public static int dbSqlUpdateIgnoreNull(Connection conn, String sql) {
		if (UtilString.isEmpty(sql)) {
			return 0;
		}
		return DBSql.update(conn, sql);
	}

	/**
	 * 根据表名获得 DROP 删除表 Sql 语句，表不存在时返回 null
	 */
	public static String getDeleteTableSqlByName(String tableName) {
		if (BOUtil.hasTables(tableName)) {
			return "DROP TABLE " + tableName;
		}
		return null;
	}

	/**
	 * 清空数据
	 */
	public static String getDeleteTableDatasSqlByName(String tableName) {
		return "DELETE FROM " + tableName;
	}

	/**
	 * 复制数据
	 * 
	 * @param tableNameNew
	 *            被复制到的表名
	 * @param tableNameOld
	 *            需复制数据的表名
	 */
	public static String getCopyDatasTableSqlByName(String tableNameNew, String tableNameOld) {

		// SELECT * maps columns by position, so the target must have the source's column order,
		// which holds when it was built by getCopyTableSqlByName from the source's own DDL.
		return "INSERT INTO " + tableNameNew + " SELECT * FROM " + tableNameOld;
	}

	/**
	 * 从SQL设置中获得当前数据库的建表语句，替换表名后返回
	 * 
	 * @param tableName
	 *            需要创建的表名
	 * @param oldTableName
	 *            要复制的表名
	 */
	public static List<String> getCopyTableSqlByName(String tableName, String oldTableName) {
		String sqlSetting = SDK.getAppAPI().getProperty("_bpm.platform", AWSServerConf.getDatabaseProvider());
		if (UtilString.isEmpty(sqlSetting)) {
			throw new AWSIllegalArgumentException(
					"设置表结构SQL:" + AWSServerConf.getDatabaseProvider() + "配置错误或未配置，请联系运维人员");
		}
		List<String> sqlList = new ArrayList<String>();
		sqlSetting = sqlSetting.toUpperCase();
		String temp_dr_table = "TEMP_DR_TABLE";
		String temp_tm_table = "TEMP_TM_TABLE";
		String temp_um_table = "TEMP_UM_TABLE";

		// The three longer names are swapped for placeholders first because ORGDEPARTMENT, ORGTEAM
		// and ORGUSER are prefixes of them; when copying ORGTEAM, a CREATE TABLE ORGTEAM_MEMBER
		// statement now reads TEMP_TM_TABLE and is no longer picked up, while copying
		// ORGTEAM_MEMBER looks for TEMP_TM_TABLE instead.
		sqlSetting = sqlSetting.replaceAll("ORGDEPARTMENTROLE", temp_dr_table);
		sqlSetting = sqlSetting.replaceAll("ORGTEAM_MEMBER", temp_tm_table);
		sqlSetting = sqlSetting.replaceAll("ORGUSERMAP", temp_um_table);
		if ("ORGDEPARTMENTROLE".equals(oldTableName)) {
			oldTableName = temp_dr_table;
		}
		if ("ORGTEAM_MEMBER".equals(oldTableName)) {
			oldTableName = temp_tm_table;
		}
		if ("ORGUSERMAP".equals(oldTableName)) {
			oldTableName = temp_um_table;
		}

		// Each ;-separated statement that mentions the source table is kept with that name
		// rewritten to the target; the list is empty when none matches, and replaceAll treats the
		// name as a regular expression.
		String[] sqlSettings = sqlSetting.split(";");
		for (String sql : sqlSettings) {
			if (UtilString.isNotEmpty(sql) && sql.indexOf(oldTableName.toUpperCase()) > -1) {
				sqlList.add(sql.replaceAll(oldTableName, tableName));
			}
		}

		return sqlList;
	}
}
