/*
 * Stores permission groups in SYS_PERMISSION and mirrors every successful change into
 * PermissionCache. An insert can join a caller's transaction through the Connection overload; the
 * plain insert opens and closes its own connection around that overload. Deleting a group cascades
 * through PermissionDaoFactory to the group's listed resources and assignments before the group
 * row goes. Renaming a category updates the table first and then the cached groups of the old
 * category.
 */
package com.evvalio.bpms.commons.security.basic.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The permission groups (SYS_PERMISSION); every change is put into PermissionCache at once
 */
public class Permission extends DaoObject<PermissionModel> {

	/**
	 * The placeholder order must match the argument array in insert(Connection, ...); the system
	 * flag is stored as 1 or 0.
	 */
	private static final String INSERT = "INSERT INTO " + PermissionModel.DATABASE_ENTITY + "(" + PermissionModel.FIELD_ID + "," + PermissionModel.FIELD_PERMISSION_NAME + "," + PermissionModel.FIELD_PERMISSION_DESC + "," + PermissionModel.FIELD_IS_SYSTEM + "," + PermissionModel.FIELD_CATEGORYNAME + ") VALUES(?,?,?,?,?)";

	@Override
	public int insert(PermissionModel model) {
		// The connection is closed in finally, so it is released even when validation or the
		// update throws.
		Connection conn = DBSql.open();
		try {
			return insert(conn, model);
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * Inserts the group in the transaction of the connection; a model without id gets a new one
	 */
	public int insert(Connection conn, PermissionModel model) {
		if (UtilString.isEmpty(model.getId())) {
			// The generated id is set on the model itself, so the caller sees it after the call.
			model.setId(UUIDGener.getUUID());
		}
		if (UtilString.isEmpty(model.getPermissionName())) {
			throw new AWSIllegalArgumentException("PermissionName", "EMPT");
		}
		int r = DBSql.update(conn, INSERT, new Object[] { model.getId(), model.getPermissionName(), model.getPermissionDesc(), model.isSystem() ? 1 : 0, model.getCategoryName() });
		// Only a counted row reaches the cache, so a failed insert leaves the cache as it was.
		if (r > 0) {
			PermissionCache.putModel(model);
		}
		return r;
	}

	@Override
	public int update(PermissionModel model) {
		// The row is matched by id; name, description, system flag and category are all
		// overwritten.
		String sql = "UPDATE " + entityName() + " SET " + PermissionModel.FIELD_PERMISSION_NAME + "=?," + PermissionModel.FIELD_PERMISSION_DESC + "=?," + PermissionModel.FIELD_IS_SYSTEM + "=?," + PermissionModel.FIELD_CATEGORYNAME + "=? WHERE " + PermissionModel.FIELD_ID + "=?";
		int r = DBSql.update(sql, new Object[] { model.getPermissionName(), model.getPermissionDesc(), model.isSystem() ? 1 : 0, model.getCategoryName(), model.getId() });
		if (r > 0) {
			// Like insert, a zero count leaves the cache as it was.
			PermissionCache.updateModel(model);
		}
		return r;
	}

	/**
	 * Deletes the group with the resources it grants and its assignments
	 */
	@Override
	public int delete(Object id) {
		String permissionId = (String) id;
		// Listed resources and assignments go first, so no row still names the group once its own
		// row is deleted; the assignment DAO also clears PermissionAssnCache.
		PermissionDaoFactory.createPermissionList().removeByPermissionId(permissionId);
		PermissionDaoFactory.createPermissionAssn().removeByPermissionId(permissionId);
		// r counts only the group row, not the listed resources or assignments removed with it.
		int r = super.delete(permissionId);
		PermissionCache.removeModel(permissionId);
		return r;
	}

	/**
	 * All groups by category and name
	 */
	public List<PermissionModel> getList() {
		// Sorted by category first, then by name within each category.
		return query().orderBy(PermissionModel.FIELD_CATEGORYNAME).orderBy(PermissionModel.FIELD_PERMISSION_NAME).list();
	}

	/**
	 * Renames a category of groups
	 */
	public int modifyCategory(String category, String newCategory) {
		// Example: renaming A to B rewrites every row of A in one statement, then the loop moves
		// each cached group of A to B so table and cache agree; r is the number of table rows
		// changed.
		int r = DBSql.update("UPDATE " + entityName() + " SET " + PermissionModel.FIELD_CATEGORYNAME + "=? WHERE " + PermissionModel.FIELD_CATEGORYNAME + "=?", new Object[] { newCategory, category });
		// The cache is looked up by the old name, so this must run before any cached group is
		// renamed.
		for (PermissionModel model : PermissionCache.getListOfCategory(category)) {
			model.setCategoryName(newCategory);
			PermissionCache.updateModel(model);
		}
		return r;
	}

	@Override
	public String entityName() {
		return PermissionModel.DATABASE_ENTITY;
	}

	@Override
	public RowMapper<PermissionModel> rowMapper() {
		return new RowMapper<PermissionModel>() {
			@Override
			public PermissionModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				PermissionModel model = new PermissionModel();
				model.setId(rs.getString(PermissionModel.FIELD_ID));
				model.setPermissionName(rs.getString(PermissionModel.FIELD_PERMISSION_NAME));
				String desc = rs.getString(PermissionModel.FIELD_PERMISSION_DESC);
				// A NULL description leaves the model's own default in place.
				if (desc != null) {
					model.setPermissionDesc(desc);
				}
				// Any stored value other than 1 reads as not a system group.
				model.setSystem(rs.getInt(PermissionModel.FIELD_IS_SYSTEM) == 1);
				String category = rs.getString(PermissionModel.FIELD_CATEGORYNAME);
				// A NULL category becomes "", so a category is never null after a read.
				model.setCategoryName(category == null ? "" : category);
				return model;
			}
		};
	}
}
