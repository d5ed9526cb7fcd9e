/*
 * Stores and maintains the SYS_PERMISSIONLIST rows, each linking a permission id to a resource by
 * type and id, with an access mode and an extra field. Public write methods open a connection,
 * call private helpers that take a Connection, then commit or roll back and close it. After
 * writing, they either reload PermissionListCache or evict the matching cache entries. The remove
 * methods that take a Connection evict cache entries immediately, so callers that combine them
 * with inserts in one transaction reload the cache afterwards. Reads by resource type and of the
 * whole table query the database, not the cache.
 */
package com.evvalio.bpms.commons.security.basic.dao;

import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.commons.database.MapResultSetExtractor;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PermissionList extends DaoObject<PermissionListModel> {


	/**
	 * Builds one model per result row by column name; ACCESSMODE is read as a string even though
	 * the writes bind it as an int.
	 */
	public static class PermissionListModelMapper implements RowMapper<PermissionListModel> {
		public PermissionListModel mapRow(ResultSet rs, int i) throws SQLException {
			PermissionListModel model = new PermissionListModel();
			model.setId(rs.getString("ID"));
			model.setPermissionId(rs.getString("PERMISSIONID"));
			model.setResourceType(rs.getString("RESOURCETYPE"));
			model.setResourceId(rs.getString("RESOURCEID"));
			model.setAccessMode(rs.getString("ACCESSMODE"));
			model.setExt1(rs.getString("EXT1"));
			return model;
		}
	}

	/**
	 * Replaces every row of one permission and resource type with the given list, deleting and
	 * inserting under LocalTxManager. Failures are printed and rolled back, not rethrown. The
	 * reload after the try runs in both cases, because removeByResourceType has already evicted
	 * cache entries before the commit or rollback.
	 */
	public void assentSecurity(String permissionId, String resourceType, List<PermissionListModel> list) {
			try {
					LocalTxManager.getInstance().begin();
					Connection conn = DBSql.open();
					removeByResourceType(conn,permissionId, resourceType);
					createModels(conn,permissionId, resourceType, list);
					LocalTxManager.getInstance().commit();
			} catch (Throwable e) {
					e.printStackTrace();
					LocalTxManager.getInstance().rollback();
			}
			PermissionListCache.getCache().reload(true);

	}

	/**
	 * Models with an empty id are inserted and all others are updated by id, with updates run
	 * before inserts on one connection and one commit. A null or empty list does nothing and skips
	 * the cache reload.
	 */
	public void batchCreateOrUpdate(List<PermissionListModel> list) {
		if (list != null && list.size() > 0) {
			Connection conn = null;
			try {
				conn = DBSql.open();
				conn.setAutoCommit(false);
				List<PermissionListModel> listAdd = new ArrayList<PermissionListModel>();
				List<PermissionListModel> listUpdate = new ArrayList<PermissionListModel>();
				for (PermissionListModel pm : list) {
					// An inserted row gets a fresh UUID inside createModels, and that id is not
					// written back to the model.
					if (UtilString.isEmpty(pm.getId())) {
						listAdd.add(pm);
					} else {
						listUpdate.add(pm);
					}
				}

				if (listUpdate.size() > 0) {
					updateModels(conn, listUpdate);
				}
				if (listAdd.size() > 0) {
					createModels(conn, listAdd);
				}
				conn.commit();
			} catch (Throwable e) {
				e.printStackTrace();
				try {
					conn.rollback();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} finally {
				DBSql.close(conn);
			}
			PermissionListCache.getCache().reload(true);
		}

	}

	/**
	 * securityList is space-separated permission ids; blank tokens from repeated spaces are
	 * dropped, and the map is used only as a set. For example, "p1  p2" gives {p1, p2}. Matching
	 * cache entries for the resource id and type are then deleted one by one through delete, which
	 * also evicts each from the cache.
	 */
	public void removeFromPermissions(String resource, String type, String securityList) {
		UtilString myStr = new UtilString(securityList);
		List<String> myArray = myStr.split(" ");
		Map<String, String> perms = new HashMap<String, String>();
		for (int i = 0; i < myArray.size(); i++) {
			if (!myArray.get(i).toString().equals("")) {
				perms.put(myArray.get(i).toString(), "");
			}
		}
		Iterator<PermissionListModel> it = PermissionListCache.getCache().iterator();
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceId().equals(resource) && perms.containsKey(model.getPermissionId())
					&& model.getResourceType().equals(type))
				delete(model.getId());
		}
	}

	@Override
	public int delete(Object oid) {
		String id = (String) oid;
		int r = super.delete(id);
		PermissionListCache.removeModel(id);
		return r;
	}

	/**
	 * 给资源赋值 权限列表
	 * 
	 * @param navId
	 * @param securityList
	 */
	public void assentMenuSecurity(String navId, String securityList) {
			// The first two characters of navId are dropped to get the resource id, so "abX1"
			// becomes "X1".
			String naviid = navId.substring(2);
			String[] permissions = securityList.split(",");
			List<PermissionListModel> list=new ArrayList<PermissionListModel>();
			for (int i = 0; i < permissions.length; i++) {
					// Blank entries are skipped, but non-blank ones are stored untrimmed, so " p1,
					// ,p2" yields " p1" and "p2".
					if (permissions[i].trim().length() == 0) {
							continue;
					}
					PermissionListModel model = new PermissionListModel();
					model.setPermissionId(permissions[i]);
					model.setResourceId(naviid);
					model.setResourceType("FunctionObject");
					list.add(model);
			}

			Connection conn=null;
			try {
					conn=DBSql.open();
					conn.setAutoCommit(false);
					// Deleting the old FunctionObject rows and inserting the new ones share one
					// commit, so a failure leaves the previous assignment in place.
					removeByResource(conn,naviid);
					createModels(conn,list);
					conn.commit();
			} catch (Throwable e) {
					e.printStackTrace();
					try {
							conn.rollback();
					} catch (Exception e2) {
							e2.printStackTrace();
					}
			} finally {
					DBSql.close(conn);
			}
			PermissionListCache.getCache().reload(true);
	}

	/**
	 * Stamps the permission and type onto each model, inserts them on a fresh connection, closes
	 * it, then reloads the whole cache.
	 */
	public void createModels(String permissionId, String resourceType, List<PermissionListModel> list) {
			Connection conn = DBSql.open();
			try {
					createModels(conn, permissionId, resourceType, list);
			} finally {
					DBSql.close(conn);
			}
			PermissionListCache.getCache().reload(true);

	}

	/**
	 * Overwrites permissionId and resourceType on the caller's model objects in place; a null list
	 * inserts nothing.
	 */
	private void createModels(Connection conn, String permissionId, String resourceType,
			List<PermissionListModel> list) {
		if (list != null) {
			for (PermissionListModel model : list) {
				model.setPermissionId(permissionId);
				model.setResourceType(resourceType);
			}
			createModels(conn, list);
		}
	}

	/**
	 * Inserts the whole list as one JDBC batch sized to the list.
	 */
	private void createModels(Connection conn, final List<PermissionListModel> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ");
		sb.append("SYS_PERMISSIONLIST");
		sb.append("(").append("ID");
		sb.append(',').append("PERMISSIONID");
		sb.append(',').append("RESOURCETYPE");
		sb.append(',').append("RESOURCEID");
		sb.append(',').append("ACCESSMODE");
		sb.append(',').append("EXT1").append(")VALUES(?,?,?,?,?,?)");

		DBSql.batch(conn, sb.toString(), new BatchPreparedStatementSetter() {
			public int getBatchSize() {
				return list.size();
			}

			public void setValues(PreparedStatement ps, int i) throws SQLException {
				PermissionListModel model = list.get(i);
				// Each row gets a new UUID whatever the model's id holds.
				ps.setString(1, UUIDGener.getUUID());// id
				ps.setString(2, model.getPermissionId());
				ps.setString(3, model.getResourceType());
				ps.setString(4, model.getResourceId());
				// ACCESSMODE is written as 0 on insert; the model's access mode is ignored here.
				ps.setInt(5, 0);
				ps.setString(6, model.getExt1());

			}
		});

	}

	/**
	 * Updates rows by ID as one batch, rewriting every other column from the model.
	 */
	private void updateModels(Connection conn, final List<PermissionListModel> listUpdate) {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append("SYS_PERMISSIONLIST").append(" SET ");
		sb.append("PERMISSIONID").append("=?,");
		sb.append("RESOURCETYPE").append("=?,");
		sb.append("RESOURCEID").append("=?,");
		sb.append("ACCESSMODE").append("=?,");
		sb.append("EXT1").append("=?");
		sb.append(" WHERE ").append("ID").append("=?");

		DBSql.batch(conn, sb.toString(), new BatchPreparedStatementSetter() {
			public int getBatchSize() {
				return listUpdate.size();
			}

			public void setValues(PreparedStatement ps, int i) throws SQLException {
				PermissionListModel model = listUpdate.get(i);
				ps.setString(1, model.getPermissionId());
				ps.setString(2, model.getResourceType());
				ps.setString(3, model.getResourceId());
				// An empty access mode becomes 0; a non-numeric one throws NumberFormatException,
				// which batchCreateOrUpdate catches and rolls back.
				ps.setInt(4, !UtilString.isEmpty(model.getAccessMode()) ? Integer.parseInt(model.getAccessMode()) : 0);
				ps.setString(5, model.getExt1());
				ps.setString(6, model.getId());

			}
		});
	}

	/**
	 * For each entry, deletes the permission's rows whose resource id starts with it, in one
	 * transaction. A null or empty list does nothing and skips the cache reload.
	 */
	public void deleteModelsByPermissionIdAndLikeType(final String permissionId, final List<String> resourceIdList) {
		if (resourceIdList != null && resourceIdList.size() > 0) {
			Connection conn = null;
			try {
				conn = DBSql.open();
				conn.setAutoCommit(false);
				deleteModelsByPermissionIdAndLikeType(conn, permissionId, resourceIdList);
				conn.commit();
			} catch (Throwable e) {
				e.printStackTrace();
				try {
					conn.rollback();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} finally {
				DBSql.close(conn);
			}
			PermissionListCache.getCache().reload(true);
		}

	}

	private void deleteModelsByPermissionIdAndLikeType(Connection conn, final String permissionId,
			final List<String> resourceIdList) {
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ").append("SYS_PERMISSIONLIST").append(" WHERE ");
		sb.append("PERMISSIONID").append("=? AND ");
		sb.append("RESOURCEID").append(" LIKE ?");
		DBSql.batch(conn, sb.toString(), new BatchPreparedStatementSetter() {
			public int getBatchSize() {
				return resourceIdList.size();
			}

			public void setValues(PreparedStatement ps, int i) throws SQLException {
				String resourceId = resourceIdList.get(i);
				ps.setString(1, permissionId);
				// The entry becomes a LIKE prefix: "nav1" gives "nav1%", matching "nav1" and
				// "nav10"; a null entry becomes "null%" through String.valueOf.
				ps.setString(2, new StringBuilder(String.valueOf(resourceId)).append("%").toString());
			}
		});
	}

	/**
	 * 从一个权限对象里面删除全部的某个类型的资源模型,同时删除缓存中对应的模型
	 * 
	 * @param conn
	 * @param permissionId
	 * @param resourceType
	 */
	public void removeByResourceType(Connection conn, String permissionId, String resourceType) {
		StringBuilder sql = new StringBuilder();
	
			// Uses named parameters that DBSql fills from paraMap by key, so the placeholder names
			// must match the map keys.
			sql.append("delete from SYS_PERMISSIONLIST where PERMISSIONID=:FIELD_PERMISSION_ID and RESOURCETYPE=:APPLICATION_MODEL");
			Map<String, Object> paraMap = new HashMap<String,Object>();
			paraMap.put("FIELD_PERMISSION_ID", permissionId);
			paraMap.put("APPLICATION_MODEL", resourceType);
			DBSql.update(conn, sql.toString(),paraMap);
		// Cache entries are evicted right after the delete, before the caller commits.
		PermissionListCache.removeByPermissionIdResourceType(permissionId, resourceType);
	}

	public void removeByResource(Connection conn, String resourceId) {
		StringBuilder sql = new StringBuilder();
			// Only FunctionObject rows are removed, for every permission on that resource.
			sql.append("delete from SYS_PERMISSIONLIST where RESOURCEID=? and RESOURCETYPE=?");
			DBSql.update(conn, sql.toString(),new Object[] { resourceId, "FunctionObject" });
		PermissionListCache.removeByResourceId(resourceId);
	}

	/**
	 * Runs on its own connection with no cache reload; the eviction inside the inner call keeps
	 * the cache in step.
	 */
	public void removeByResource(String resourceId) {
			Connection conn = DBSql.open();
			try {
					removeByResource(conn, resourceId);
			} finally {
					DBSql.close(conn);
			}
	}

	public void removeByResourceTypeAndResourceId(Connection conn, String permissionId, String resourceType,
			String resourceId) {
		StringBuilder sql = new StringBuilder();
			sql.append("delete from SYS_PERMISSIONLIST where RESOURCEID=? and RESOURCETYPE=? and PERMISSIONID=?");
			DBSql.update(conn,sql.toString(), new Object[] { resourceId,resourceType,permissionId });
		// The cache is evicted with the same permission, type and resource filter used on the table.
		List<String> ids = new ArrayList<String>();
		// Matching ids are collected first and evicted after the loop, so the cache is not changed
		// while its iterator is in use.
		Iterator<PermissionListModel> it = PermissionListCache.getCache().iterator();
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceId().equals(resourceId) && model.getResourceType().equals(resourceType)
					&& model.getPermissionId().equals(permissionId))
				ids.add(model.getId());
		}
		for (String id : ids) {
			PermissionListCache.removeModel(id);
		}
	}

	public void removeByResourceTypeAndResourceId(String permissionId, String resourceType,
			String resourceId) {
		// Opens and closes its own connection around the delete; no transaction is started here.
		Connection conn = DBSql.open();
		try {
			 removeByResourceTypeAndResourceId(conn,permissionId, resourceType,resourceId);
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * 获取PermissionId等于参数值，指定resouceType的PermissionList
	 * 
	 * @param permissionId
	 * @param resourceType
	 * @param accessMode
	 */
	public List<PermissionListModel> getListByResourceType(String permissionId, String resourceType, int accessMode) {
		StringBuilder sb1 = new StringBuilder();
		sb1.append("SELECT * FROM ");
		sb1.append("SYS_PERMISSIONLIST");
		sb1.append(" WHERE ");
		sb1.append("PERMISSIONID").append("=? ");
		sb1.append(" AND ");
		sb1.append("RESOURCETYPE").append("=? ");
		sb1.append(" AND ");
		sb1.append("ACCESSMODE").append("=?");
		// Reads from the table rather than the cache, binding accessMode as an int to match how
		// the writes store it.
		return DBSql.query(sb1.toString(), rowMapper(), permissionId,resourceType,accessMode);
	}
	
	
	public Map<Integer, PermissionListModel> getPermissionList() {
		StringBuilder sql = new StringBuilder();
			sql.append("select * from ");
			sql.append("SYS_PERMISSIONLIST");
			// Loads the whole table in one query through MapResultSetExtractor with the same row
			// mapper.
			return DBSql.query(sql.toString(), new MapResultSetExtractor<Integer, PermissionListModel>(rowMapper()));
	  }

	public void removeByPermissionId(String permissionId) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("PERMISSIONID", permissionId);
		// Deletes through DBSql without a caller-supplied connection, then evicts that
		// permission's entries from the cache.
		DBSql.update("delete from SYS_PERMISSIONLIST where PERMISSIONID=:PERMISSIONID", paramsMap);
		PermissionListCache.removeByPermissionId(permissionId);
	}

	public int insert(PermissionListModel model) throws AWSDataAccessException {
		// A missing id is generated and written back to the model, so the cache entry put below
		// carries the same id as the row.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		// Resource id and permission id are required and checked before any database work;
		// resource type is not checked.
		if (UtilString.isEmpty(model.getResourceId())) {
			throw new AWSIllegalArgumentException("ResourceId", "EMPT");
		}
		if (UtilString.isEmpty(model.getPermissionId())) {
			throw new AWSIllegalArgumentException("PermissionId", "EMPT");
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ID", model.getId());
		map.put("RESOURCEID", model.getResourceId());
		map.put("RESOURCETYPE", model.getResourceType());
		map.put("PERMISSIONID", model.getPermissionId());
		// Access mode follows the same rule as in updateModels: empty becomes 0, otherwise parsed
		// as an int.
		map.put("ACCESSMODE", !UtilString.isEmpty(model.getAccessMode()) ? Integer.parseInt(model.getAccessMode()) : 0);
		map.put("EXT1", model.getExt1());
		String sql = DBSql.getInsertStatement(entityName(), map);
		int r = DBSql.update(sql, map);
		// The cache is updated only after the insert statement returns without throwing.
		PermissionListCache.putModel(model);
		return r;
	}

	public int update(PermissionListModel model) throws AWSDataAccessException {
		// Single-row updates are not supported; batchCreateOrUpdate updates rows that already have
		// an id.
		throw new UnsupportedOperationException();
	}

	@Override
	public String entityName() {
		// Table name used by insert to build its statement through DBSql.getInsertStatement.
		return "SYS_PERMISSIONLIST";
	}

	@Override
	public RowMapper<PermissionListModel> rowMapper() {
		// Returns a new mapper on each call; the mapper keeps no state between rows.
		return new PermissionListModelMapper();
	}

}
