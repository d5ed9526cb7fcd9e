/*
 * Stores each user's display settings for a view as rows in SYS_DW_USER_PROFILE and keeps
 * DWUserProfileCache in step with the table. The plain insert and update run parameterized SQL
 * and, when a row changed, read that row back by ID and put it in the cache. The overloads that
 * take a Connection run the same SQL on the caller's connection and do not touch the cache. Reads
 * go through the inherited query helpers, with rows built by DWUserProfileMapper. Each cache-aware
 * delete evicts the matching cache entries only when at least one row was removed.
 */
package com.evvalio.bpms.dw.design.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.dw.design.cache.DWUserProfileCache;
import com.evvalio.bpms.dw.design.model.DWUserProfileModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Links the generic DAO base to the user-profile table through entityName and rowMapper.
 */
public class DWUserProfileDao extends DaoObject<DWUserProfileModel> {
	@Override
	public String entityName() {
		return "SYS_DW_USER_PROFILE";
	}

	@Override
	public int insert(DWUserProfileModel model) throws AWSDataAccessException {
		// Checks run in this order: empty UID, then a UID the organization API does not know, then
		// an empty view ID, then an empty profile value. The first failure throws before any ID is
		// assigned or any SQL runs.
		if (UtilString.isEmpty(model.getUid())) {
			throw new AWSDataAccessException("用户UID不允许为空");
		}
		UserModel um = SDK.getORGAPI().getUser(model.getUid());
		if (um == null) {
			throw new AWSDataAccessException("给定的UID[" + model.getUid() + "]不存在");
		}
		if (UtilString.isEmpty(model.getViewId())) {
			throw new AWSDataAccessException("视图ID不允许为空");
		}
		if (UtilString.isEmpty(model.getProfileVal())) {
			throw new AWSDataAccessException("ProfileVal不允许为空");
		}
		// A fresh UUID replaces any ID the caller set, so the model passed in holds the new key
		// after the call.
		model.setId(UUIDGener.getUUID());
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(entityName()).append("(");
		sql.append("ID").append(",");
		sql.append("USERID").append(",");
		sql.append("VIEWID").append(",");
		sql.append("PROFILE_TYPE").append(",");
		sql.append("PROFILE_VAL").append(",");
		sql.append("WIDTH").append(",");
		sql.append("PAGE").append(",");
		sql.append("ISDISPLAY").append(",");
		sql.append("ORDERINDEX");
		// The nine placeholders match the array below by position, and the display flag is stored
		// as 1 or 0.
		sql.append(") VALUES(?,?,?,?,?,?,?,?,?)");
		int r = DBSql.update(sql.toString(),
				new Object[] { model.getId(), model.getUid(), model.getViewId(), model.getProfileType(),
						model.getProfileVal(), model.getWidth(), model.getPage(), model.isDisplay() ? 1 : 0,
						model.getOrderIndex() });
		// The row is read back by ID instead of caching the passed model, so the cache holds what
		// the database stored.
		if (r > 0) {
			DWUserProfileCache.putModel(getModel(model.getId()));
		}
		return r;
	}

	/**
	 * Uses the same checks and SQL as insert(model), but on the supplied connection and without
	 * changing the cache, so the statement joins whatever transaction that connection holds.
	 */
	public int insert(Connection conn, DWUserProfileModel model) throws AWSDataAccessException {
		if (UtilString.isEmpty(model.getUid())) {
			throw new AWSDataAccessException("用户UID不允许为空");
		}
		UserModel um = SDK.getORGAPI().getUser(model.getUid());
		if (um == null) {
			throw new AWSDataAccessException("给定的UID[" + model.getUid() + "]不存在");
		}
		if (UtilString.isEmpty(model.getViewId())) {
			throw new AWSDataAccessException("视图ID不允许为空");
		}
		if (UtilString.isEmpty(model.getProfileVal())) {
			throw new AWSDataAccessException("ProfileVal不允许为空");
		}
		model.setId(UUIDGener.getUUID());
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(entityName()).append("(");
		sql.append("ID").append(",");
		sql.append("USERID").append(",");
		sql.append("VIEWID").append(",");
		sql.append("PROFILE_TYPE").append(",");
		sql.append("PROFILE_VAL").append(",");
		sql.append("WIDTH").append(",");
		sql.append("PAGE").append(",");
		sql.append("ISDISPLAY").append(",");
		sql.append("ORDERINDEX");
		sql.append(") VALUES(?,?,?,?,?,?,?,?,?)");
		int r = DBSql.update(conn, sql.toString(),
				new Object[] { model.getId(), model.getUid(), model.getViewId(), model.getProfileType(),
						model.getProfileVal(), model.getWidth(), model.getPage(), model.isDisplay() ? 1 : 0,
						model.getOrderIndex() });
		return r;
	}

	@Override
	public RowMapper<DWUserProfileModel> rowMapper() {
		return new DWUserProfileMapper();
	}

	/**
	 * Rewrites every column except ID for the row whose ID equals model.getId(). Unlike insert, no
	 * fields are validated here.
	 */
	@Override
	public int update(DWUserProfileModel model) throws AWSDataAccessException {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(entityName()).append(" SET ");
		sql.append("USERID").append("=?,");
		sql.append("VIEWID").append("=?,");
		sql.append("PROFILE_TYPE").append("=?,");
		sql.append("PROFILE_VAL").append("=?,");
		sql.append("WIDTH").append("=?,");
		sql.append("PAGE").append("=?,");
		sql.append("ISDISPLAY").append("=?,");
		sql.append("ORDERINDEX").append("=?");
		sql.append(" WHERE ").append("ID").append("=?");
		int r = DBSql.update(sql.toString(),
				new Object[] { model.getUid(), model.getViewId(), model.getProfileType(), model.getProfileVal(),
						model.getWidth(), model.getPage(), model.isDisplay() ? 1 : 0, model.getOrderIndex(),
						model.getId() });

		// When no row matches the ID, zero rows are affected and the cache stays unchanged.
		if (r > 0) {
			DWUserProfileCache.updateModel(getModel(model.getId()));
		}
		return r;
	}

	/**
	 * Connection variant of update: it runs the same statement and does not refresh the cache.
	 */
	public int update(Connection conn, DWUserProfileModel model) throws AWSDataAccessException {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(entityName()).append(" SET ");
		sql.append("USERID").append("=?,");
		sql.append("VIEWID").append("=?,");
		sql.append("PROFILE_TYPE").append("=?,");
		sql.append("PROFILE_VAL").append("=?,");
		sql.append("WIDTH").append("=?,");
		sql.append("PAGE").append("=?,");
		sql.append("ISDISPLAY").append("=?,");
		sql.append("ORDERINDEX").append("=?");
		sql.append(" WHERE ").append("ID").append("=?");
		int r = DBSql.update(conn, sql.toString(),
				new Object[] { model.getUid(), model.getViewId(), model.getProfileType(), model.getProfileVal(),
						model.getWidth(), model.getPage(), model.isDisplay() ? 1 : 0, model.getOrderIndex(),
						model.getId() });
		return r;
	}

	public static class DWUserProfileMapper implements RowMapper<DWUserProfileModel> {
		@Override
		public DWUserProfileModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			DWUserProfileModel model = new DWUserProfileModel();
			model.setId(rset.getString("ID"));
			model.setUid(rset.getString("USERID"));
			model.setProfileType(rset.getInt("PROFILE_TYPE"));
			model.setProfileVal(rset.getString("PROFILE_VAL"));
			model.setViewId(rset.getString("VIEWID"));
			model.setWidth(rset.getString("WIDTH"));
			model.setPage(rset.getInt("PAGE"));
			// Any ISDISPLAY value other than 1, for example 0 or 2, maps to false.
			model.setDisplay(rset.getInt("ISDISPLAY") == 1);
			model.setOrderIndex(rset.getInt("ORDERINDEX"));
			return model;
		}
	}

	/**
	 * Loads a single row by primary key. The write methods use it to refresh the cache.
	 */
	private DWUserProfileModel getModel(String id) {
		return queryById(id);
	}

	/**
	 * Returns the column-type entries for one user, view and profile value. The result is a list
	 * because nothing here prevents duplicate rows.
	 */
	public List<DWUserProfileModel> getModel(String uid, String viewId, String profileVal) {
		return query("USERID=? AND VIEWID=? AND PROFILE_VAL=? AND PROFILE_TYPE=?",
				new Object[] { uid, viewId, profileVal, DWUserProfileModel.PROFILE_TYPE_COLUMN }).list();
	}

	public List<DWUserProfileModel> getModel(String uid, String viewId) {
		return query("USERID=? AND VIEWID=? AND PROFILE_TYPE=?", new Object[] { uid, viewId, DWUserProfileModel.PROFILE_TYPE_COLUMN }).list();
	}

	/**
	 * Uses the same user and view filter as getModel(uid, viewId), but selects PROFILE_TYPE_PAGE
	 * rows instead of column rows.
	 */
	public List<DWUserProfileModel> getFreezeColModel(String uid, String viewId) {
		return query("USERID=? AND " + "VIEWID=? AND " + "PROFILE_TYPE=?", new Object[] { uid, viewId, DWUserProfileModel.PROFILE_TYPE_PAGE }).list();
	}

	public int removeByUID(String UID) {
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ").append(entityName()).append(" WHERE ");
		sb.append("USERID").append(" = ?");
		// Removes every profile row of the user across all views.
		int r = DBSql.update(sb.toString(), new Object[] { UID });
		if (r > 0) {
			DWUserProfileCache.removeCacheByUID(UID);
		}
		return r;
	}

	public int removeByViewId(String viewId) {
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ").append(entityName()).append(" WHERE ");
		sb.append("VIEWID").append(" = ?");
		int r = DBSql.update(sb.toString(), new Object[] { viewId });
		if (r > 0) {
			DWUserProfileCache.removeCacheByViewId(viewId);
		}
		return r;
	}

	public int removeByUIDAndViewId(String uid, String viewId) {
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ").append(entityName()).append(" WHERE ");
		sb.append("USERID").append(" = ? AND ");
		sb.append("VIEWID").append(" = ?");
		int r = DBSql.update(sb.toString(), new Object[] { uid, viewId });
		if (r > 0) {
			DWUserProfileCache.removeCacheByUIDAndViewId(uid, viewId);
		}
		return r;
	}

	/**
	 * The type is written into the SQL text, while user and view are bound as parameters. The
	 * statement runs on the caller's connection and evicts no cache entries.
	 */
	public int removeByUIDAndViewIdAndTypeSql(String uid, String viewId, int type, Connection conn) {
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ").append(entityName()).append(" WHERE ");
		sb.append("USERID").append(" = ? AND ");
		sb.append("PROFILE_TYPE").append(" = ").append(type).append(" AND ");
		sb.append("VIEWID").append(" = ?");
		return DBSql.update(conn, sb.toString(), new Object[] { uid, viewId });
	}

	public int removeByViewIdAndField(String viewId, String fieldid) {
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ").append(entityName()).append(" WHERE ");
		sb.append("VIEWID").append(" = ?");
		sb.append(" AND ").append("PROFILE_VAL").append(" = ?");
		// Only column-type rows for the field are deleted. For example, viewId V and fieldid F
		// remove the rows with VIEWID=V, PROFILE_VAL=F and the column type, and leave V's
		// page-type rows in place.
		sb.append(" AND ").append("PROFILE_TYPE").append(" = ").append(DWUserProfileModel.PROFILE_TYPE_COLUMN);
		int r = DBSql.update(sb.toString(), new Object[] { viewId, fieldid });
		if (r > 0) {
			DWUserProfileCache.removeCacheByViewIdAndField(viewId, fieldid);
		}
		return r;
	}

}
