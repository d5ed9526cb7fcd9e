/*
 * Stores department-to-role links in a versioned table and keeps DepartmentRoleCache in step with
 * inserts and deletes. Each overload that takes no Connection opens one through DBSql, hands it to
 * the overload that does, and closes it in a finally block. A new link for a department and role
 * pair gets a UUID id and an order index one past the department's current maximum. It is skipped
 * when the cache already holds that pair. The table name comes from entityName, which depends on
 * the versionState entry that OrgDaoFactory places in the params map.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.org.cache.DepartmentRoleCache;
import com.evvalio.bpms.org.model.DepartmentRoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.DepartmentRoleModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepartmentRole extends OrgDaoObject<DepartmentRoleModelImpl> {

	@Override
	public int insert(DepartmentRoleModelImpl obj) throws AWSException {
		// The connection is closed in the finally block even when insert throws, so callers never
		// hold it.
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = insert(con, obj);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

	@Override
	public int update(DepartmentRoleModelImpl t) throws AWSException {
		return -1;
	}
	
	@Override
	public int delete(Object id) throws AWSDataAccessException {
		// A null connection is handed to the inherited delete, and the cache entry, keyed by
		// String.valueOf(id), is dropped only when at least one row was removed.
		int r = super.delete(null, id);
		if (r > 0) {
			DepartmentRoleCache.removeModel(String.valueOf(id));
		}
		return r;
	}

	public int insert(Connection conn, DepartmentRoleModelImpl model) throws AWSException {
		// One column-to-value map supplies both the generated INSERT statement and its named
		// parameters, so a column added here is written with no other change.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("DEPARTMENTID", model.getDepartmentId());
		paraMap.put("ROLEID", model.getRoleId());
		paraMap.put("ORDERINDEX", model.getOrderIndex());
		paraMap.put("EXT1", model.getExt1());
		paraMap.put("EXT2", model.getExt2());
		paraMap.put("EXT3", model.getExt3());
		String sql = DBSql.getInsertStatement(entityName(), paraMap);
		int r = DBSql.update(conn, sql, paraMap);
		// The cache is refreshed by default; putting Boolean false under "refreshCache" in the
		// params map turns it off for this DAO instance.
		boolean refreshCache = true;
		if (this.getParams().containsKey("refreshCache")) {
			refreshCache = (Boolean) this.getParams().get("refreshCache");
		}
		if (r > 0 && refreshCache) {
			DepartmentRoleCache.putModel(model);
		}
		return r;
	}

	public DepartmentRoleModelImpl getModel(String id) {
		return queryById(id);
	}

	public List<DepartmentRoleModel> getInstance() {
		return getInstance("ORDERINDEX");
	}

	public List<DepartmentRoleModel> getInstance(String sortname) {
		// Rows are copied into a list typed by the model interface, sorted ascending on the given
		// column.
		List<DepartmentRoleModel> models = new ArrayList<DepartmentRoleModel>(320);
		List<DepartmentRoleModelImpl> rows = query().orderBy(sortname).asc().list();
		for (DepartmentRoleModelImpl model : rows) {
			models.add(model);
		}
		return models;
	}

	public int getMaxIndexByDepartmentId(Connection conn, String departmentId) {
		String sql = "SELECT max(ORDERINDEX) as M from " + entityName() + " where DEPARTMENTID =:DEPARTMENTID";
		HashMap<String, Object> hso = new HashMap<String, Object>();
		hso.put("DEPARTMENTID", departmentId);
		// The result is the next free index: with existing ORDERINDEX values 1, 2 and 5 in the
		// department, MAX gives 5 and the method returns 6.
		return DBSql.getInt(conn, sql, "M", hso) + 1;
	}

	public int getMaxIndexByDepartmentId(String departmentId) {
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = getMaxIndexByDepartmentId(con,departmentId);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

	public int insertDepartmentRoleByUserModel(UserModel userModel) {
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = insertDepartmentRoleByUserModel(con,userModel);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

	public int insertDepartmentRoleByUserModel(Connection conn, UserModel userModel) {
		return insertDepartmentRoleByDeptIdAndRoleId(conn, userModel.getDepartmentId(), userModel.getRoleId());
	}

	public int insertDepartmentRoleByDeptIdAndRoleId(Connection conn, String deptId, String roleId) {
		// The duplicate check consults only the cache, not the table, and a hit returns 0 with
		// nothing written.
		if (DepartmentRoleCache.getDepartmentRoleOfDepartmentIdAndRoleId(deptId, roleId) != null) {
			return 0;
		}
		int max = getMaxIndexByDepartmentId(conn, deptId);
		// The EXT fields stay unset, and the new link lands after the department's existing ones
		// in ORDERINDEX order.
		DepartmentRoleModelImpl drml = new DepartmentRoleModelImpl();
		drml.setRoleId(roleId);
		drml.setId(UUIDGener.getUUID());
		drml.setDepartmentId(deptId);
		drml.setOrderIndex(max);
		return insert(conn, drml);
	}

	private class departmentRoleMapper implements RowMapper<DepartmentRoleModelImpl> {

		@Override
		public DepartmentRoleModelImpl mapRow(ResultSet rset, int rowNum) throws SQLException {
			DepartmentRoleModelImpl model = new DepartmentRoleModelImpl();
			model.setId(rset.getString("ID"));
			model.setDepartmentId(rset.getString("DEPARTMENTID"));
			model.setRoleId(rset.getString("ROLEID"));
			model.setOrderIndex(rset.getInt("ORDERINDEX"));
			model.setExt1(rset.getString("EXT1"));
			model.setExt2(rset.getString("EXT2"));
			model.setExt3(rset.getString("EXT3"));
			model.setExt4(rset.getString("EXT3"));
			model.setExt5(rset.getString("EXT3"));
			return model;
		}

	}

	@Override
	public String entityName() {
		// With the design flag this resolves to ORGDESIGNDEPARTMENTROLE, and with a history
		// version such as "7" to ORG_7_DEPARTMENTROLE.
		return getEntityNameByVersion("ORGDEPARTMENTROLE");
	}

	@Override
	public RowMapper<DepartmentRoleModelImpl> rowMapper() {
		return new departmentRoleMapper();
	}
}
