/*
 * Maps SessionModel to SYS_SESSION rows with DBSql. Times are written as SQL timestamps from epoch
 * milliseconds, flags as 1 or 0, and the ext params as a JSON string; SessionModelMapper reverses
 * each of these when reading. update touches only the fields that change during a session, and
 * close marks the row ended without deleting it.
 */
package com.evvalio.bpms.commons.session.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SYS_SESSION: one row per session, kept after the session closes for the audit log.
 */
public class Session {

	private static final String TABLE = SessionModel.DATABASE_ENTITY;

	public int insert(SessionModel model) {
		// The device type is read through its getter, so a null device type is stored as "pc".
		String sql = "INSERT INTO " + TABLE + "(SESSIONID,USERID,SESSIONSCOPE,IP,LANG,DEVICETYPE,STARTTIME,REFRESHTIME,CLOSED,ISSDK,EXTPARAMS) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
		return DBSql.update(sql, new Object[] { model.getSessionId(), model.getUid(), model.getSessionScope(), model.getIp(), model.getLanguage(), model.getDeviceType(), new Timestamp(model.getStartTime()), new Timestamp(model.getRefreshTime()), model.isClosed() ? 1 : 0, model.isSdk() ? 1 : 0, toJSON(model.getExtParams()) });
	}

	/**
	 * Stores the refresh time, the closed flag and the ext params of the session.
	 */
	public int update(SessionModel model) {
		// User, scope, IP, device and start time are written once by insert and never changed
		// here.
		String sql = "UPDATE " + TABLE + " SET REFRESHTIME=?,CLOSED=?,LANG=?,EXTPARAMS=? WHERE SESSIONID=?";
		return DBSql.update(sql, new Object[] { new Timestamp(model.getRefreshTime()), model.isClosed() ? 1 : 0, model.getLanguage(), toJSON(model.getExtParams()), model.getSessionId() });
	}

	public int close(String sessionId) {
		// REFRESHTIME is overwritten with now, so a closed row records when it was closed.
		return DBSql.update("UPDATE " + TABLE + " SET CLOSED=1,REFRESHTIME=? WHERE SESSIONID=?", new Object[] { new Timestamp(System.currentTimeMillis()), sessionId });
	}

	public SessionModel getModel(String sessionId) {
		List<SessionModel> list = DBSql.query("SELECT * FROM " + TABLE + " WHERE SESSIONID=?", new SessionModelMapper(), sessionId);
		// Only the first row is used if several rows share the id.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Sessions not closed, for the cache at start.
	 */
	public List<SessionModel> getOpenSessions() {
		return DBSql.query("SELECT * FROM " + TABLE + " WHERE CLOSED=0", new SessionModelMapper());
	}

	private static String toJSON(Map<String, Object> extParams) {
		// Null or empty params store NULL rather than "{}"; the mapper turns that back into an
		// empty map.
		if (extParams == null || extParams.isEmpty()) {
			return null;
		}
		return JSON.toJSONString(extParams);
	}

	public static class SessionModelMapper implements RowMapper<SessionModel> {
		@Override
		public SessionModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			SessionModel model = new SessionModel();
			model.setSessionId(rs.getString(SessionModel.FIELD_SESSIONID));
			model.setUid(rs.getString(SessionModel.FIELD_USERID));
			model.setSessionScope(rs.getString(SessionModel.FIELD_SESSIONSCOPE));
			model.setIp(rs.getString(SessionModel.FIELD_IP));
			model.setLanguage(rs.getString(SessionModel.FIELD_LANG));
			model.setDeviceType(rs.getString(SessionModel.FIELD_DEVICETYPE));
			Timestamp start = rs.getTimestamp(SessionModel.FIELD_STARTTIME);
			// A null start time reads as 0, and a null refresh time falls back to the start time.
			model.setStartTime(start == null ? 0 : start.getTime());
			Timestamp refresh = rs.getTimestamp(SessionModel.FIELD_REFRESHTIME);
			model.setRefreshTime(refresh == null ? model.getStartTime() : refresh.getTime());
			// Any CLOSED value other than 1 counts as open; the same rule applies to ISSDK.
			model.setClosed(rs.getInt(SessionModel.FIELD_CLOSED) == 1);
			model.setSdk(rs.getInt(SessionModel.FIELD_ISSDK) == 1);
			String ext = rs.getString(SessionModel.FIELD_EXTPARAMS);
			Map<String, Object> extParams = new HashMap<String, Object>();
			if (!UtilString.isEmpty(ext)) {
				// The parsed entries are copied into a plain HashMap, so the model never holds a
				// null map.
				extParams.putAll(JSONObject.parseObject(ext));
			}
			model.setExtParams(extParams);
			return model;
		}
	}
}
