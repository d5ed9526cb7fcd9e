/*
 * Stores the assignment of users to departments in the VORGUSER table and keeps VUserCache in step
 * with it: insert, delete and update change the cache only when the database reports at least one
 * affected row. A new row gets a fresh UUID and an order index one past the largest in its
 * department. upIndex and downIndex move a user within its department by swapping order indexes
 * with the nearest neighbour through two calls to update. Query results are built by VUserMapper,
 * which turns ISMANAGER 1 into true and null EXT columns into empty strings.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.MapResultSetExtractor;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.model.impl.VUserModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VUser extends DaoObject<VUserModel> {

	@Override
	public int insert(VUserModel obj) {
		VUserModelImpl model = (VUserModelImpl) obj;
		model.setId("");
		model.setId(UUIDGener.getUUID());
		// The index is read before the insert, so the new row is not counted; if the department's
		// current maximum is 4, the new row gets 5 and sorts last.
		model.setOrderIndex(getMaxIndex(model.getDeptId()));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", model.getId());
		params.put("USERID", model.getUID());
		params.put("ROLEID", model.getRoleId());
		params.put("ISMANAGER", model.isManager() ? 1 : 0);
		params.put("DEPARTMENTID", model.getDeptId());
		params.put("ORDERINDEX", model.getOrderIndex());
		params.put("EXT1", model.getExt1());
		params.put("EXT2", model.getExt2());
		params.put("EXT3", model.getExt3());
		params.put("EXT4", model.getExt4());
		params.put("EXT5", model.getExt5());
		// The INSERT is built from the keys of params, so the columns written are exactly the ones
		// put above, and the cache is filled only after the row is stored.
		int result = DBSql.update(DBSql.getInsertStatement(entityName(), params), params);
		if (result > 0) {
			VUserCache.putModel(model);
		}
		return result;
	}

	/**
	 * Only rows already in the cache for this uid are found, and each is removed through delete so
	 * that its cache entry goes with it.
	 */
	public void remove2(String uid) {
		List<VUserModel> models = VUserCache.getListOfUid(uid);
		for (int i = 0; i < models.size(); i++) {
			VUserModel model = models.get(i);
			delete(model.getId());
		}
	}

	@Override
	public int delete(Object oid) {
		String id = (String) oid;
		// The cache entry is removed only when a row was actually deleted, so a missing id leaves
		// the cache as it was.
		int result = super.delete(id);
		if (result > 0) {
			VUserCache.removeModel(id);
		}
		return result;
	}

	/**
	 * Swaps order indexes with the next higher row in the same department; the query sorts
	 * ascending so the nearest larger index comes first, e.g. indexes 3, 5, 7 with the model at 3
	 * give the model 5 and the other row 3, and when no higher row exists nothing changes.
	 */
	public void downIndex(String id, String departmentId) {
		VUserModel model = VUserCache.getModel(id);
		// Saved before the model is overwritten, because the target row must take this old value.
		int oldIndex = model.getOrderIndex();
		String sql = "select * from " + entityName() + " where " + "ORDERINDEX" + ">? and " + "DEPARTMENTID" + "=? order by " + "ORDERINDEX" + " asc";
		VUserModel targetModel = DBSql.getObject(sql, new VUserMapper(), new Object[] { model.getOrderIndex(), departmentId });
		if (targetModel != null) {
			((VUserModelImpl) model).setOrderIndex(targetModel.getOrderIndex());
			this.update(model);
			((VUserModelImpl) targetModel).setOrderIndex(oldIndex);
			this.update(targetModel);
		}
	}

	/**
	 * Mirrors downIndex: sorting descending on smaller indexes puts the nearest lower neighbour
	 * first, so the user moves one place up.
	 */
	public void upIndex(String id, String departmentId) {
		VUserModel model = VUserCache.getModel(id);
		int oldIndex = model.getOrderIndex();
		String sql = "select * from " + entityName() + " where ORDERINDEX<? and DEPARTMENTID=? order by " + "ORDERINDEX" + " desc";
		VUserModel targetModel = DBSql.getObject(sql, new VUserMapper(), new Object[] { model.getOrderIndex(), departmentId });
		if (targetModel != null) {
			((VUserModelImpl) model).setOrderIndex(targetModel.getOrderIndex());
			this.update(model);
			((VUserModelImpl) targetModel).setOrderIndex(oldIndex);
			this.update(targetModel);
		}
	}

	@Override
	public int update(VUserModel obj) {
		// USERID is not in the SET list, so an update can never move a row to another user; ID is
		// used only in the WHERE clause.
		VUserModelImpl model = (VUserModelImpl) obj;
		VUserModelImpl oldModel = new VUserModelImpl();
		oldModel.setModel(VUserCache.getModel(model.getId()));
		StringBuilder SQL = new StringBuilder();
		SQL.append("UPDATE ").append(entityName()).append(" SET ");
		SQL.append("ROLEID").append("=:").append("ROLEID").append(',');
		SQL.append("ISMANAGER").append("=:").append("ISMANAGER").append(',');
		SQL.append("DEPARTMENTID").append("=:").append("DEPARTMENTID").append(',');
		SQL.append("ORDERINDEX").append("=:").append("ORDERINDEX").append(',');
		SQL.append("EXT1").append("=:").append("EXT1").append(',');
		SQL.append("EXT2").append("=:").append("EXT2").append(',');
		SQL.append("EXT3").append("=:").append("EXT3").append(',');
		SQL.append("EXT4").append("=:").append("EXT4").append(',');
		SQL.append("EXT5").append("=:").append("EXT5");
		SQL.append(" WHERE ").append("ID").append("=:").append("ID");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", model.getId());
		params.put("ROLEID", model.getRoleId());
		params.put("ISMANAGER", model.isManager() ? 1 : 0);
		params.put("DEPARTMENTID", model.getDeptId());
		params.put("ORDERINDEX", model.getOrderIndex());
		params.put("EXT1", model.getExt1());
		params.put("EXT2", model.getExt2());
		params.put("EXT3", model.getExt3());
		params.put("EXT4", model.getExt4());
		params.put("EXT5", model.getExt5());
		int result = 0;
		try {
			result = DBSql.update(SQL.toString(), params);
		} finally {
			// This runs in finally; if DBSql.update throws, result is still 0, the cache is left
			// alone and the exception propagates.
			if (result > 0) {
				// The row is read back from the database, so the cache holds what was stored
				// rather than the caller's object.
				VUserCache.updateModel(queryById(model.getId()));
			}
		}
		return result;
	}

	public VUserModel getInstanceByUID(String uid) {
		String sql = "select * from " + entityName() + " where " + "USERID" + "=?";
		return DBSql.getObject(sql, new VUserMapper(), new Object[] { uid });
	}

	public Map<Integer, VUserModel> getInstance() {
		// Rows come ordered by department and then by order index before the extractor builds the
		// map.
		String sql = "select * from " + entityName() + " order by DEPARTMENTID asc,ORDERINDEX asc";
		return (Map) DBSql.query(sql, new MapResultSetExtractor(new VUserMapper()), new Object[0]);
	}

	private int getMaxIndex(String departmentId) {
		String sql = "select max(ORDERINDEX) as m from " + entityName() + " where departmentid=?";
		// One more than the current maximum, e.g. a maximum of 6 yields 7.
		return DBSql.getInt(sql, new Object[] { departmentId }) + 1;
	}

	private class VUserMapper implements RowMapper<VUserModel> {
		@Override
		public com.evvalio.bpms.org.model.VUserModel mapRow(java.sql.ResultSet rset, int rowNum) throws SQLException {
			VUserModelImpl model = new VUserModelImpl();
			model.setId(rset.getString("ID"));
			model.setUID(rset.getString("USERID"));
			model.setRoleId(rset.getString("ROLEID"));
			// Any stored value other than 1, including 0, maps to false.
			model.setManager(rset.getInt("ISMANAGER") == 1 ? true : false);
			model.setOrderIndex(rset.getInt("ORDERINDEX"));
			model.setDeptId(rset.getString("DEPARTMENTID"));
			model.setExt1(nullToEmpty(rset.getString("EXT1")));
			model.setExt2(nullToEmpty(rset.getString("EXT2")));
			model.setExt3(nullToEmpty(rset.getString("EXT3")));
			model.setExt4(nullToEmpty(rset.getString("EXT4")));
			model.setExt5(nullToEmpty(rset.getString("EXT5")));
			return model;
		}
	}

	private String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	public String entityName() {
		return "VORGUSER";
	}

	public RowMapper<VUserModel> rowMapper() {
		return new VUserMapper();
	}
}
