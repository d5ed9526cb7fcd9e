/*
 * Stores the assignments of permission groups to users, departments and roles in
 * SYS_PERMISSIONASSN and mirrors every change into PermissionAssnCache. insert and update reach
 * the cache only when a row was counted, while delete and the bulk removers clear the cache
 * whatever the database reported. Permission.delete calls removeByPermissionId during its cascade.
 * removePermAssn runs through delete row by row, so each removed assignment also leaves the cache.
 */
package com.evvalio.bpms.commons.security.basic.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The assignments of the permission groups to users, departments and roles (SYS_PERMISSIONASSN);
 * every change is put into PermissionAssnCache at once
 */
public class PermissionAssn extends DaoObject<PermissionAssnModel> {

	@Override
	public int insert(PermissionAssnModel model) {
		if (UtilString.isEmpty(model.getId())) {
			// The generated id is written back onto the model.
			model.setId(UUIDGener.getUUID());
		}
		// Group id and assignee id are required; the assignment type is stored as given.
		if (UtilString.isEmpty(model.getPermissionId())) {
			throw new AWSIllegalArgumentException("PermissionId", "EMPT");
		}
		if (UtilString.isEmpty(model.getAssignmentId())) {
			throw new AWSIllegalArgumentException("AssignmentId", "EMPT");
		}
		String sql = "INSERT INTO " + entityName() + "(" + PermissionAssnModel.FIELD_ID + "," + PermissionAssnModel.FIELD_PERMISSION_ID + "," + PermissionAssnModel.FIELD_ASSIGNMENT_ID + "," + PermissionAssnModel.FIELD_ASSIGNMENT_TYPE + ") VALUES(?,?,?,?)";
		int r = DBSql.update(sql, new Object[] { model.getId(), model.getPermissionId(), model.getAssignmentId(), model.getAssignmentType() });
		if (r > 0) {
			PermissionAssnCache.putModel(model);
		}
		return r;
	}

	@Override
	public int update(PermissionAssnModel model) {
		// The row is matched by id; group, assignee and type are all overwritten, with none of
		// insert's checks.
		String sql = "UPDATE " + entityName() + " SET " + PermissionAssnModel.FIELD_PERMISSION_ID + "=?," + PermissionAssnModel.FIELD_ASSIGNMENT_ID + "=?," + PermissionAssnModel.FIELD_ASSIGNMENT_TYPE + "=? WHERE " + PermissionAssnModel.FIELD_ID + "=?";
		int r = DBSql.update(sql, new Object[] { model.getPermissionId(), model.getAssignmentId(), model.getAssignmentType(), model.getId() });
		if (r > 0) {
			PermissionAssnCache.putModel(model);
		}
		return r;
	}

	@Override
	public int delete(Object id) {
		int r = super.delete(id);
		// The cache entry is dropped even when no row was deleted.
		PermissionAssnCache.removeModel((String) id);
		return r;
	}

	/**
	 * Every assignment, unfiltered and in database order.
	 */
	public List<PermissionAssnModel> getList() {
		return query().list();
	}

	public int removeByPermissionId(String permissionId) {
		// One statement removes every assignment of the group; the cache is then cleared by the
		// same key.
		int r = DBSql.update("DELETE FROM " + entityName() + " WHERE " + PermissionAssnModel.FIELD_PERMISSION_ID + "=?", new Object[] { permissionId });
		PermissionAssnCache.removeByPermissionId(permissionId);
		return r;
	}

	public int removeByRoleId(String roleId) {
		// Only rows typed "role" match, so a user or department with the same id keeps its
		// assignments.
		int r = DBSql.update("DELETE FROM " + entityName() + " WHERE " + PermissionAssnModel.FIELD_ASSIGNMENT_ID + "=? AND " + PermissionAssnModel.FIELD_ASSIGNMENT_TYPE + "=?", new Object[] { roleId, "role" });
		PermissionAssnCache.removeByRoleId(roleId);
		return r;
	}

	public int removeByUserId(String userId) {
		// Only rows typed "user" match, so other assignee kinds with the same id keep theirs.
		int r = DBSql.update("DELETE FROM " + entityName() + " WHERE " + PermissionAssnModel.FIELD_ASSIGNMENT_ID + "=? AND " + PermissionAssnModel.FIELD_ASSIGNMENT_TYPE + "=?", new Object[] { userId, "user" });
		PermissionAssnCache.removeByUserId(userId);
		return r;
	}

	/**
	 * Takes the permission groups of the list (ids separated by spaces) from the assignee
	 *
	 * @param assignmentId a user, department or role id
	 * @param assignmentType user, department or role
	 */
	public int removePermAssn(String assignmentId, String assignmentType, String securityList) {
		int r = 0;
		// Example: " p1  p2" splits into "", "p1", "", "p2"; the blanks are skipped and only p1
		// and p2 are looked up.
		for (String permissionId : securityList.split(" ")) {
			if (permissionId.trim().length() == 0) {
				continue;
			}
			// Assignee id, type and the trimmed group id must all match; an assignee can hold more
			// than one row for the same group.
			List<PermissionAssnModel> list = query(PermissionAssnModel.FIELD_ASSIGNMENT_ID + "=? AND " + PermissionAssnModel.FIELD_ASSIGNMENT_TYPE + "=? AND " + PermissionAssnModel.FIELD_PERMISSION_ID + "=?", assignmentId, assignmentType, permissionId.trim()).list();
			for (PermissionAssnModel model : list) {
				// Going through delete keeps the cache in step for each row, and r adds up the
				// rows deleted across all groups.
				r += delete(model.getId());
			}
		}
		return r;
	}

	@Override
	public String entityName() {
		return PermissionAssnModel.DATABASE_ENTITY;
	}

	@Override
	public RowMapper<PermissionAssnModel> rowMapper() {
		return new RowMapper<PermissionAssnModel>() {
			@Override
			public PermissionAssnModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				PermissionAssnModel model = new PermissionAssnModel();
				model.setId(rs.getString(PermissionAssnModel.FIELD_ID));
				model.setPermissionId(rs.getString(PermissionAssnModel.FIELD_PERMISSION_ID));
				model.setAssignmentId(rs.getString(PermissionAssnModel.FIELD_ASSIGNMENT_ID));
				model.setAssignmentType(rs.getString(PermissionAssnModel.FIELD_ASSIGNMENT_TYPE));
				return model;
			}
		};
	}
}
