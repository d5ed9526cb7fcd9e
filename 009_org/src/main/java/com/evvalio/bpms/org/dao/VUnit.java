/*
 * Stores units in the VORGUNIT table and reflects each successful insert, update, status change
 * and delete in VCompanyCache. Writes use named-parameter SQL whose values come from maps keyed by
 * column name. A unit cannot be deleted while any department in VORGDEPT still points to it; that
 * check throws instead of returning a code. getModel and getInstance read from the database, not
 * from the cache.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.impl.VUnitModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VUnit extends DaoObject<VUnitModel> {

	/**
	 * Replaces any id on the model with a new UUID and inserts all columns. The cache receives the
	 * passed model only when a row was written.
	 */
	@Override
	public int insert(VUnitModel obj) {
		VUnitModelImpl model = (VUnitModelImpl) obj;
		model.setId(UUIDGener.getUUID());
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("ID", model.getId());
		paramsMap.put("STATUS", model.getStatus());
		paramsMap.put("UNITNAME", model.getName());
		paramsMap.put("ADMINISTRATORS", model.getAdministrators());
		paramsMap.put("UNITGROUP", model.getGroup());
		paramsMap.put("UNITDESC", model.getDesc());
		paramsMap.put("RDEPTID", model.getrDeptId());
		paramsMap.put("EXT1", model.getExt1());
		paramsMap.put("EXT2", model.getExt2());
		paramsMap.put("EXT3", model.getExt3());
		paramsMap.put("EXT4", model.getExt4());
		paramsMap.put("EXT5", model.getExt5());
		int r = DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
		if (r > 0) {
			VCompanyCache.putModel(model);
		}
		return r;
	}

	/**
	 * Writes every column but ID from the passed model. The cache is updated with that same object
	 * rather than a database re-read, so it holds exactly what the caller sent.
	 */
	@Override
	public int update(VUnitModel obj) {
		VUnitModel model = obj;

		StringBuilder SQL = new StringBuilder();
		SQL.append("UPDATE " + entityName() + " SET ");
		SQL.append("UNITNAME").append("=:").append("UNITNAME").append(',');
		SQL.append("ADMINISTRATORS").append("=:").append("ADMINISTRATORS").append(',');
		SQL.append("UNITGROUP").append("=:").append("UNITGROUP").append(',');
		SQL.append("UNITDESC").append("=:").append("UNITDESC").append(',');
		SQL.append("EXT1").append("=:").append("EXT1").append(',');
		SQL.append("EXT2").append("=:").append("EXT2").append(',');
		SQL.append("EXT3").append("=:").append("EXT3").append(',');
		SQL.append("EXT4").append("=:").append("EXT4").append(',');
		SQL.append("EXT5").append("=:").append("EXT5").append(',');
		SQL.append("RDEPTID").append("=:").append("RDEPTID").append(',');
		SQL.append("STATUS").append("=:").append("STATUS");
		SQL.append(" WHERE ").append("ID").append("=:").append("ID");

		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("ID", model.getId());
		paramsMap.put("STATUS", model.getStatus());
		paramsMap.put("RDEPTID", model.getrDeptId());
		paramsMap.put("UNITNAME", model.getName());
		paramsMap.put("ADMINISTRATORS", model.getAdministrators());
		paramsMap.put("UNITGROUP", model.getGroup());
		paramsMap.put("UNITDESC", model.getDesc());
		paramsMap.put("EXT1", model.getExt1());
		paramsMap.put("EXT2", model.getExt2());
		paramsMap.put("EXT3", model.getExt3());
		paramsMap.put("EXT4", model.getExt4());
		paramsMap.put("EXT5", model.getExt5());

		int r = DBSql.update(SQL.toString(), paramsMap);
		if (r > 0) {
			VCompanyCache.updateModel(model);
		}
		return r;
	}

	/**
	 * Writes only STATUS, using whatever value the model carries. On success, that status is set
	 * on the cached copy, so the cache's other fields stay as they were.
	 */
	public int disableAccount(VUnitModel obj) {
		VUnitModel model = obj;

		StringBuilder SQL = new StringBuilder();
		SQL.append("UPDATE " + entityName() + " SET ");
		SQL.append("STATUS").append("=:").append("STATUS");
		SQL.append(" WHERE ").append("ID").append("=:").append("ID");

		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("ID", model.getId());
		paramsMap.put("STATUS", model.getStatus());
		int r = DBSql.update(SQL.toString(), paramsMap);
		if (r > 0) {
			VUnitModelImpl vml = (VUnitModelImpl) VCompanyCache.getModel(model.getId());
			vml.setStatus(model.getStatus());
			VCompanyCache.updateModel(vml);
		}
		return r;
	}

	/**
	 * Counts departments whose UNITID equals the id and throws AWSDataAccessException if there is
	 * at least one. Otherwise it returns the inherited delete's count and drops the cache entry on
	 * success; the id is cast to String for the cache.
	 */
	@Override
	public int delete(Object id) {
		StringBuilder sql = new StringBuilder("select count(*) as c from ");
		sql.append("VORGDEPT").append(" where ").append("UNITID").append("=:").append("UNITID");
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("UNITID", id);
		int r = DBSql.getInt(sql.toString(), "c", paramsMap);
		if (r > 0) {
			throw new AWSDataAccessException("有子部门不允许删除");
		}
		r = super.delete(id);
		if (r > 0) {
			VCompanyCache.removeModel((String) id);
		}
		return r;
	}

	public VUnitModel getModel(String id) {
		return queryById(id);
	}

	public Map<Integer, VUnitModel> getInstance() {
		return getInstance("UNITGROUP");
	}

	/**
	 * Same position-keyed layout as VDept.getInstance, held in a ConcurrentHashMap. The
	 * no-argument form sorts by UNITGROUP.
	 */
	public Map<Integer, VUnitModel> getInstance(String sortname) {
		Map<Integer, VUnitModel> models = new ConcurrentHashMap<Integer, VUnitModel>();
		List<VUnitModel> rows = query().orderBy(sortname).asc().list();
		for (VUnitModel model : rows) {
			models.put(Integer.valueOf(models.size()), model);
		}
		return models;
	}

	/**
	 * Returns the ID that sorts first in the database's ordering of the ID column, read back
	 * through the MIN alias.
	 */
	public String getRootId() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT MIN(").append("ID").append(")AS MIN FROM ").append(entityName());
		return DBSql.getString(sql.toString(), "MIN");
	}

	/**
	 * Text columns read as null become empty strings, except RDEPTID, which may stay null. STATUS
	 * reads as 0 when NULL.
	 */
	private class VUnitModelMapper implements RowMapper<VUnitModel> {
		@Override
		public VUnitModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			VUnitModelImpl model = new VUnitModelImpl();
			model.setId(rset.getString("ID"));
			model.setName(nullToEmpty(rset.getString("UNITNAME")));
			model.setAdministrators(nullToEmpty(rset.getString("ADMINISTRATORS")));
			model.setGroup(nullToEmpty(rset.getString("UNITGROUP")));
			model.setDesc(nullToEmpty(rset.getString("UNITDESC")));
			model.setStatus(rset.getInt("STATUS"));
			model.setrDeptId(rset.getString("RDEPTID"));
			model.setExt1(nullToEmpty(rset.getString("EXT1")));
			model.setExt2(nullToEmpty(rset.getString("EXT2")));
			model.setExt3(nullToEmpty(rset.getString("EXT3")));
			model.setExt4(nullToEmpty(rset.getString("EXT4")));
			model.setExt5(nullToEmpty(rset.getString("EXT5")));
			return model;
		}
	}

	private String nullToEmpty(String value) {
		return (value == null) ? "" : value;
	}

	/**
	 * Table name used in every statement built in this class.
	 */
	public String entityName() {
		return "VORGUNIT";
	}

	public RowMapper<VUnitModel> rowMapper() {
		return new VUnitModelMapper();
	}

}
