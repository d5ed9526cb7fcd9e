/*
 * Stores departments in the VORGDEPT table and updates VDeptCache after each successful write.
 * Insert and update work out the hierarchy fields. The layer is the parent's layer plus one, or 1
 * at the top. The unit id is copied from the parent, and the order index is one past the largest
 * sibling index. When a department changes parent or unit, the new unit and layers are pushed down
 * to every descendant, following the child lists from VDeptCache. upIndex and downIndex swap order
 * with the nearest sibling and then reload the whole cache. Deletion is refused with -1 while
 * child departments or users remain.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.impl.VDeptModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VDept extends DaoObject<VDeptModel> {

	/**
	 * Replaces any id on the model with a fresh UUID, works out layer, unit and order index, then
	 * inserts every column except ADMINISTRATORS. The cache receives the model only when at least
	 * one row was written.
	 */
	@Override
	public int insert(VDeptModel obj) {
		StringBuilder params = new StringBuilder();
		VDeptModelImpl model = (VDeptModelImpl) obj;
		model.setId(UUIDGener.getUUID());
		// An empty parent id or "0" marks a top-level department: layer 1, and the caller's unit
		// id is kept. Otherwise a parent at layer 2 gives layer 3, and the unit id is copied from
		// the cached parent.
		if (UtilString.isEmpty(model.getParentId()) || "0".equals(model.getParentId())) {
			model.setLayer(1);
		} else {
			model.setLayer(VDeptCache.getLayer(model.getParentId()) + 1);
			VDeptModel pModel = VDeptCache.getModel(model.getParentId());
			model.setUnitId(pModel.getUnitId());
		}
		// Runs after the unit id is settled, so the sibling search uses the final unit and parent.
		// For example, siblings at 1, 2 and 5 give 6.
		model.setOrderIndex(getNextOrderIndexValue(model.getUnitId(), model.getParentId()));
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("ID", model.getId());
		paramsMap.put("DEPARTMENTNAME", model.getName());
		paramsMap.put("DEPARTMENTNO", model.getNo());
		paramsMap.put("UNITID", model.getUnitId());
		paramsMap.put("PARENTDEPARTMENTID", model.getParentId());
		paramsMap.put("LAYER", model.getLayer());
		paramsMap.put("ORDERINDEX", model.getOrderIndex());
		paramsMap.put("EXT1", model.getExt1());
		paramsMap.put("EXT2", model.getExt2());
		paramsMap.put("EXT3", model.getExt3());
		paramsMap.put("EXT4", model.getExt4());
		paramsMap.put("EXT5", model.getExt5());
		int r = 0;
		r = DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
		if (r > 0) {
			VDeptCache.putModel(model);
		}
		return r;
	}

	/**
	 * Writes only the ADMINISTRATORS column, then re-reads the row through getModel so the cache
	 * gets the stored row.
	 */
	public void setAdministrators(String id, String administrators) {
		String sql = "update " + entityName() + " set "
				+ "ADMINISTRATORS" + "=? where id=? ";
		DBSql.update(sql, new Object[] { administrators, id });
		VDeptCache.updateModel(getModel(id));
	}

	/**
	 * Returns the row count of the final full update only. The layer write and the recursive
	 * descendant writes run before it and are not counted.
	 */
	@Override
	public int update(VDeptModel model) {
		// Taken from the cache before any write below; used only to compare the previous parent id
		// with the new one.
		VDeptModelImpl oldModel = new VDeptModelImpl();
		oldModel.setModel(VDeptCache.getModel(model.getId()));
		// 找到父节点部门，更新所属的公司编号
		if (!UtilString.isEmpty(model.getParentId())) {
			VDeptModel partmentModel = VDeptCache.getModel(model.getParentId());
			if (partmentModel != null) {
				// A parent in another unit pulls this department, and depth first all its
				// descendants, into the parent's unit. A parent missing from the cache leaves the
				// unit as given.
				if (!model.getUnitId().equals(partmentModel.getUnitId())) {
					((VDeptModelImpl) model).setUnitId(partmentModel.getUnitId());
					// 递归更新子部门所属公司
					changeSubDepartmentCompanyId(model.getId(), partmentModel.getUnitId());
				}
			}
		}
		// 变化了父部门，需要更新层次
		if (!oldModel.getParentId().equals(model.getParentId())) {
			// The layer must be set on the model before changeSubDepartmentLayer, because that
			// method reads it to number the children. A moved department also goes to the end of
			// its new sibling list.
			if (!UtilString.isEmpty(model.getParentId())) {
				// 获取父节点层次
				((VDeptModelImpl) model).setLayer(VDeptCache.getLayer(model.getParentId()) + 1);
			} else {
				((VDeptModelImpl) model).setLayer(1);
			}
			((VDeptModelImpl) model).setOrderIndex(getNextOrderIndexValue(model.getUnitId(), model.getParentId()));
			Map<String, Object> paramsMap = new HashMap<>();
			paramsMap.put("LAYER", model.getLayer());
			paramsMap.put("orderindex", model.getOrderIndex());
			paramsMap.put("id", model.getId());
			// LAYER is written only here, since the full update below has no LAYER column.
			DBSql.update("update " + entityName() + " set " + "LAYER"
					+ "=:" + "LAYER" + " , orderindex=:orderindex where id=:id", paramsMap);
			// 递归修改子部门层次
			changeSubDepartmentLayer(model);
		}

		// Writes every editable column except LAYER and ADMINISTRATORS. ORDERINDEX is the new
		// value after a parent change, or the caller's value otherwise.
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(entityName()).append(" SET ");
		sql.append("DEPARTMENTNAME").append("=:").append("DEPARTMENTNAME").append(',');
		sql.append("DEPARTMENTNO").append("=:").append("DEPARTMENTNO").append(',');
		sql.append("UNITID").append("=:").append("UNITID").append(',');
		sql.append("PARENTDEPARTMENTID").append("=:").append("PARENTDEPARTMENTID").append(',');
		sql.append("EXT1").append("=:").append("EXT1").append(',');
		sql.append("EXT2").append("=:").append("EXT2").append(',');
		sql.append("EXT3").append("=:").append("EXT3").append(',');
		sql.append("EXT4").append("=:").append("EXT4").append(',');
		sql.append("EXT5").append("=:").append("EXT5").append(',');
		sql.append("ORDERINDEX").append("=:").append("ORDERINDEX");
		sql.append(" WHERE ").append("ID").append("=:").append("ID");
		Map<String, Object> params = new HashMap<>();
		params.put("ID", model.getId());
		params.put("DEPARTMENTNAME", model.getName());
		params.put("DEPARTMENTNO", model.getNo());
		params.put("UNITID", model.getUnitId());
		params.put("PARENTDEPARTMENTID", model.getParentId());
		params.put("ORDERINDEX", model.getOrderIndex());
		params.put("EXT1", model.getExt1());
		params.put("EXT2", model.getExt2());
		params.put("EXT3", model.getExt3());
		params.put("EXT4", model.getExt4());
		params.put("EXT5", model.getExt5());
		int r = DBSql.update(sql.toString(), params);
		if (r > 0) {
			// The cache is refreshed from a new database read, not from the passed model.
			VDeptCache.updateModel(getModel(model.getId()));
		}
		return r;
	}

	/**
	 * Depth-first walk over the cached child lists. Each child's UNITID is written to the database
	 * and set on the child model before that child's own children are visited. An empty child list
	 * ends the recursion.
	 */
	private void changeSubDepartmentCompanyId(String departmentId, String newCompanyId) {
		List<VDeptModel> departmentList = VDeptCache.getSubDepartmentList(departmentId);
		for (VDeptModel departmentModel : departmentList) {
			Map<String, Object> paramsMap = new HashMap<>();
			paramsMap.put("id", departmentModel.getId());
			paramsMap.put("UNITID", newCompanyId);
			DBSql.update("update " + entityName() + " set " + "UNITID" + "=:" + "UNITID" + " where id=:id",
					paramsMap);
			((VDeptModelImpl) departmentModel).setUnitId(newCompanyId);
			changeSubDepartmentCompanyId(departmentModel.getId(), newCompanyId);
		}
	}

	/**
	 * Gives every descendant a layer one above its parent's. For example, a department moved to
	 * layer 2 makes its children 3 and its grandchildren 4. The child's layer is set on the model
	 * before recursing because the recursive call reads it.
	 */
	private void changeSubDepartmentLayer(VDeptModel parentDepartmentModel) {
		List<VDeptModel> departmentList = VDeptCache.getSubDepartmentList(parentDepartmentModel.getId());
		int layer = parentDepartmentModel.getLayer() + 1;
		if (departmentList.size() > 0) {
			for (int i = 0; i < departmentList.size(); i++) {
				VDeptModel departmentModel = departmentList.get(i);
				Map<String, Object> paramsMap = new HashMap<>();
				paramsMap.put("id", departmentModel.getId());
				paramsMap.put("LAYER", layer);
				DBSql.update("update " + entityName() + " set " + "LAYER" + "=:" + "LAYER" + " where id=:id",
						paramsMap);
				((VDeptModelImpl) departmentModel).setLayer(layer);
				changeSubDepartmentLayer(departmentModel);
			}
		}
	}

	/**
	 * Next order index among siblings with the same unit and parent: the largest existing
	 * ORDERINDEX plus one.
	 */
	private int getNextOrderIndexValue(String companyId, String parentDepartmentId) {
		// 获取最大序号，递增
		StringBuilder sql = new StringBuilder();
		sql.append("select max(orderIndex) as orderIndex from ").append(entityName()).append(" where ").append("UNITID").append("=? and ")
				.append("PARENTDEPARTMENTID").append("=?");
		return DBSql.getInt(sql.toString(), new Object[] { companyId, parentDepartmentId }) + 1;
	}

	// 下移序号
	public void downIndex(String companyId, String id) {
		// Swaps order index with the nearest following sibling under the same parent and the given
		// unit; the ascending sort puts the smallest larger index first. If no sibling has a
		// larger index, nothing is written.
		VDeptModel model = VDeptCache.getModel(id);
		final int oldIndex = model.getOrderIndex();
		String sql = "select * from " + entityName() + " where orderindex>? and " + "UNITID" + "=? and " + "PARENTDEPARTMENTID"
				+ "=? order by orderindex asc";
		VDeptModel nextSibling = DBSql.getObject(sql, new VDeptModelMapper(), new Object[] { model.getOrderIndex(), companyId, model.getParentId() });
		if (nextSibling != null) {
			Map<String, Object> paramsMap = new HashMap<>();
			paramsMap.put("id", id);
			paramsMap.put("orderindex", nextSibling.getOrderIndex());
			sql = "update " + entityName() + " set orderindex=:orderindex where id=:id";
			DBSql.update(sql, paramsMap);
			Map<String, Object> paramsSqlMap = new HashMap<>();
			paramsSqlMap.put("id", nextSibling.getId());
			paramsSqlMap.put("orderindex", oldIndex);
			sql = "update " + entityName() + " set orderindex=:orderindex where id=:id";
			DBSql.update(sql, paramsSqlMap);
			// The whole department cache is reloaded instead of patching the two swapped models.
			VDeptCache.getCache().reload(true);
		}
	}

	// 上移序号
	public void upIndex(String companyId, String id) {
		// Mirror of downIndex: swaps with the sibling holding the largest smaller index, filtered
		// by the given unit and the department's parent.
		VDeptModel model = VDeptCache.getModel(id);
		// Index 1 is treated as already first, so the query is skipped.
		if (model.getOrderIndex() == 1) {
			return;
		}
		final int oldIndex = model.getOrderIndex();
		String sql = "select * from " + entityName() + " where orderindex<? and " + "UNITID" + "=? and "  + "PARENTDEPARTMENTID"
				+ "=? order by orderindex desc";
		VDeptModel previousSibling = DBSql.getObject(sql, new VDeptModelMapper(), new Object[] { model.getOrderIndex(), companyId, model.getParentId() });
		if (previousSibling != null) {
			Map<String, Object> paramsMap = new HashMap<>();
			paramsMap.put("id", id);
			paramsMap.put("orderindex", previousSibling.getOrderIndex());
			sql = "update " + entityName() + " set orderindex=:orderindex where id=:id";
			DBSql.update(sql, paramsMap);
			Map<String, Object> params = new HashMap<>();
			params.put("id", previousSibling.getId());
			params.put("orderindex", oldIndex);
			sql = "update " + entityName() + " set orderindex=:orderindex where id=:id";
			DBSql.update(sql, params);
			VDeptCache.getCache().reload(true);
		}
	}

	/**
	 * Returns -1 without touching the database when the cache shows child departments or the user
	 * cache lists members. Otherwise it returns the inherited delete's row count, and the cache
	 * entry is dropped only when a row was removed.
	 */
	public int delete(final String id) {
		if (VDeptCache.isExistSubModel(id)) {
			return -1;
		}
		// 部门下有用户时不允许删除
		if (VUserCache.getUserListOfDepartment(id).size() > 0) {
			return -1;
		}
		int r = super.delete(id);
		if (r > 0) {
			VDeptCache.removeModel(id);
		}
		return r;
	}

	/**
	 * Reads from the database through queryById, not from VDeptCache; update and setAdministrators
	 * use this to refresh the cache.
	 */
	public VDeptModel getModel(final String id) {
		return queryById(id);
	}

	public Map<Integer, VDeptModel> getInstance() {
		return getInstance("ORDERINDEX");
	}

	/**
	 * Keys are positions 0, 1, 2 and so on in ascending order of the given column. The sort is
	 * carried by the key numbers, not by the map's iteration order.
	 */
	public Map<Integer, VDeptModel> getInstance(String sortname) {
		Map<Integer, VDeptModel> models = new HashMap<Integer, VDeptModel>();
		List<VDeptModel> rows = query().orderBy(sortname).asc().list();
		for (VDeptModel model : rows) {
			models.put(Integer.valueOf(models.size()), model);
		}
		return models;
	}

	/**
	 * Null text columns become empty strings, but UNITID, PARENTDEPARTMENTID and ADMINISTRATORS
	 * may stay null. LAYER and ORDERINDEX read as 0 when NULL, as JDBC getInt does.
	 */
	public class VDeptModelMapper implements RowMapper<VDeptModel> {
		@Override
		public VDeptModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			VDeptModelImpl model = new VDeptModelImpl();
			model.setId(rset.getString("ID"));
			model.setName(nullToEmpty(rset.getString("DEPARTMENTNAME")));
			model.setNo(nullToEmpty(rset.getString("DEPARTMENTNO")));
			model.setUnitId(rset.getString("UNITID"));
			model.setParentId(rset.getString("PARENTDEPARTMENTID"));
			model.setLayer(rset.getInt("LAYER"));
			model.setOrderIndex(rset.getInt("ORDERINDEX"));
			model.setExt1(nullToEmpty(rset.getString("EXT1")));
			model.setExt2(nullToEmpty(rset.getString("EXT2")));
			model.setExt3(nullToEmpty(rset.getString("EXT3")));
			model.setExt4(nullToEmpty(rset.getString("EXT4")));
			model.setExt5(nullToEmpty(rset.getString("EXT5")));
			model.setAdministrators(rset.getString("ADMINISTRATORS"));
			return model;
		}
	}

	private String nullToEmpty(String value) {
		return (value == null) ? "" : value;
	}

	/**
	 * Table name joined into every SQL string here; VUnit.delete repeats the same literal when
	 * counting a unit's departments.
	 */
	public String entityName() {
		return "VORGDEPT";
	}

	public RowMapper<VDeptModel> rowMapper() {
		return new VDeptModelMapper();
	}

}
