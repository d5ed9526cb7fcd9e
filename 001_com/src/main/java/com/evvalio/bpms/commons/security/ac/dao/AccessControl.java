/*
 * Reads and writes the grants of the SYS_AC table and keeps AccessControlCache in step with it.
 * insert and update put the model into the cache only when the database reports at least one
 * changed row, and delete drops the id from the cache after deleting the row. Every SQL statement
 * is built from the column constants of AccessControlModel, and the row mapper reads the same
 * constants back, so a column change must touch both sides. Callers get instances from
 * AccessControlDaoFactory.
 */
package com.evvalio.bpms.commons.security.ac.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The access control list (SYS_AC); every change is put into AccessControlCache at once
 */
public class AccessControl extends DaoObject<AccessControlModel> {

	@Override
	public int insert(AccessControlModel model) {
		// An empty id or the "--" marker gets a fresh UUID written onto the model, so the caller
		// can read the generated id after the call.
		if (UtilString.isEmpty(model._id) || "--".equals(model._id)) {
			model._id = UUIDGener.getUUID();
		}
		// Resource type and assignee id are required; resource id and assignment type may stay
		// empty.
		if (UtilString.isEmpty(model._resourceType)) {
			throw new AWSIllegalArgumentException("ResourceType", "EMPT");
		}
		if (UtilString.isEmpty(model._assignmentId)) {
			throw new AWSIllegalArgumentException("AssignmentId", "EMPT");
		}
		String sql = "INSERT INTO " + entityName() + "(" + AccessControlModel.FIELD_ID + "," + AccessControlModel.FIELD_RESOURCE_TYPE + "," + AccessControlModel.FIELD_RESOURCE_ID + "," + AccessControlModel.FIELD_ACCESS_MODE + "," + AccessControlModel.FIELD_ASSIGNMENT_ID + "," + AccessControlModel.FIELD_ASSIGNMENT_TYPE + ") VALUES(?,?,?,?,?,?)";
		int r = DBSql.update(sql, new Object[] { model._id, model._resourceType, model._resourceId, model._accessModel, model._assignmentId, model._assignmentType });
		// A zero row count leaves the cache untouched, so reads from the cache never see a row the
		// database did not take.
		if (r > 0) {
			AccessControlCache.putModel(model);
		}
		return r;
	}

	@Override
	public int update(AccessControlModel model) {
		// The row is matched by _id alone, and every other column is overwritten with the model's
		// values; none of the checks made in insert run here.
		String sql = "UPDATE " + entityName() + " SET " + AccessControlModel.FIELD_RESOURCE_TYPE + "=?," + AccessControlModel.FIELD_RESOURCE_ID + "=?," + AccessControlModel.FIELD_ACCESS_MODE + "=?," + AccessControlModel.FIELD_ASSIGNMENT_ID + "=?," + AccessControlModel.FIELD_ASSIGNMENT_TYPE + "=? WHERE " + AccessControlModel.FIELD_ID + "=?";
		int r = DBSql.update(sql, new Object[] { model._resourceType, model._resourceId, model._accessModel, model._assignmentId, model._assignmentType, model._id });
		if (r > 0) {
			AccessControlCache.putModel(model);
		}
		return r;
	}

	@Override
	public int delete(Object id) {
		int r = super.delete(id);
		// The cache entry is removed whatever r is, so the cache also loses the id when no row
		// matched.
		AccessControlCache.removeModel((String) id);
		return r;
	}

	/**
	 * The whole list, read when the cache loads
	 */
	public List<AccessControlModel> getList() {
		// No filter or order: every grant of every resource type comes back in the order the
		// database returns it.
		return query().list();
	}

	@Override
	public String entityName() {
		return AccessControlModel.DATABASE_ENTITY;
	}

	@Override
	public RowMapper<AccessControlModel> rowMapper() {
		return new RowMapper<AccessControlModel>() {
			@Override
			public AccessControlModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				AccessControlModel model = new AccessControlModel();
				model._id = rs.getString(AccessControlModel.FIELD_ID);
				model._resourceType = rs.getString(AccessControlModel.FIELD_RESOURCE_TYPE);
				model._resourceId = rs.getString(AccessControlModel.FIELD_RESOURCE_ID);
				// getInt yields 0 for a NULL mode column, so such a row reads as mode 0.
				model._accessModel = rs.getInt(AccessControlModel.FIELD_ACCESS_MODE);
				model._assignmentId = rs.getString(AccessControlModel.FIELD_ASSIGNMENT_ID);
				model._assignmentType = rs.getString(AccessControlModel.FIELD_ASSIGNMENT_TYPE);
				return model;
			}
		};
	}
}
