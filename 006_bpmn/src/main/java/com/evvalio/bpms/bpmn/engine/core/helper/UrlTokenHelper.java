/*
 * Keeps WFC_URLTOKEN rows that let a link open a task. createToken inserts a row for a task,
 * getToken reads it back, and accessToken records each use on both the row and the caller's token
 * object.
 */
package com.evvalio.bpms.bpmn.engine.core.helper;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.UrlToken;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 任务链接令牌：邮件中的链接凭令牌打开一个任务（WFC_URLTOKEN）
 */
public class UrlTokenHelper {

	private static final String ENTITY = "WFC_URLTOKEN";

	/**
	 * A new token for the task; answers its id.
	 */
	public String createToken(TaskInstance taskInst) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		// The id is generated here and returned, so the caller needs no second read to learn it.
		p.put("ID", UUIDGener.getUUID());
		p.put("TASKINSTID", taskInst.getId());
		p.put("CREATETIME", now);
		// ACCESSTIME starts equal to CREATETIME until accessToken is called.
		p.put("ACCESSTIME", now);
		DBSql.update(DBSql.getInsertStatement(ENTITY, p), p);
		return (String) p.get("ID");
	}

	/**
	 * The token with this id, or null.
	 */
	public UrlToken getToken(String tokenId) {
		return DBSql.getObject("SELECT * FROM " + ENTITY + " WHERE ID=?", new RowMapper<UrlToken>() {
			public UrlToken mapRow(ResultSet rs, int rowNum) throws SQLException {
				UrlToken t = new UrlToken();
				t.setId(rs.getString("ID"));
				t.setTaskInstId(rs.getString("TASKINSTID"));
				// A token never accessed has no ACCESSUSER, which is read as "" rather than null.
				t.setUid(rs.getString("ACCESSUSER") == null ? "" : rs.getString("ACCESSUSER"));
				t.setCreateTime(rs.getTimestamp("CREATETIME"));
				t.setAccessTime(rs.getTimestamp("ACCESSTIME"));
				return t;
			}
		}, tokenId);
	}

	/**
	 * Records an access with the token: who, from where, on which device and language.
	 */
	public void accessToken(UrlToken token, String uid, String ip, String deviceType, String lang) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The row gets time, user, ip, device and language.
		DBSql.update("UPDATE " + ENTITY + " SET ACCESSTIME=?, ACCESSUSER=?, ACCESSIP=?, DEVICETYPE=?, LANG=? WHERE ID=?", new Object[] { now, uid, ip, deviceType, lang, token.getId() });
		// The passed token is updated too, so the caller's object matches the stored time and user
		// without reading the row again.
		token.setAccessTime(now);
		token.setUid(uid);
	}
}
