/*
 * Persists role records. Insert and update check that no other role in the same category has the
 * same name, ask OrganizationSyncEvent listeners to approve, write the row, then refresh RoleCache
 * and fire the after-event. Delete refuses while users, user maps or VORGUSER rows still reference
 * the role; after removing the row it also clears the role's user maps and permission
 * associations. Reordering swaps ORDERINDEX with the nearest neighbour in the category. Category
 * renames rewrite both the role table and SYS_AC rows, then reload the caches.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.RoleACCM;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.event.OrganizationSyncEvent;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.impl.RoleModelImpl;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Role extends OrgDaoObject<RoleModelImpl> {

	@Override
    public int insert(RoleModelImpl obj) throws AWSException {
		// Opens its own connection and closes it in finally even when the insert throws; callers
		// that already hold a connection should use the two-argument overload.
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = insert(con, obj);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

    public int insert(Connection conn, RoleModelImpl model)
			throws AWSException {
		// isDesignVersion decides which RoleCache variant the duplicate check reads.
		return insert(conn, model, isDesignVersion());
	}

	public int insert(Connection conn, RoleModelImpl model, boolean isDesign)
			throws AWSException {
		// An empty role name is rejected with an EMPT argument error before any cache lookup.
		if (UtilString.isEmpty(model.getName())) {
			throw new AWSIllegalArgumentException("\u89d2\u8272\u5206\u7c7b\u540d\u79f0", "EMPT");
		}

		// Every cached category is scanned, but only the one equal to the model's category is
		// searched, so the same role name may exist in different categories.
		String[] categoryNames = RoleCache.getCategoryNames(isDesign);
		for (int i = 0; i < categoryNames.length; i++) {
			String _categoryName = categoryNames[i];
			if (!model.getCategoryName().equals(_categoryName)) {
				continue;
			}
			List<RoleModel> h = RoleCache.getListOfGroup(_categoryName, isDesign);
			for (int k = 0; k < h.size(); k++) {
				RoleModelImpl roleModel = (RoleModelImpl) h.get(new Integer(k));
				// Null entries are skipped; a name match in the category raises a duplicate error.
				if ((roleModel != null) && (model.getName().equals(roleModel.getName()))) {
					throw new AWSDataAccessException("[" + model.toName() + "]\u4e0d\u80fd\u4e0e\u73b0\u6709\u8bb0\u5f55\u91cd\u590d");
				}
			}

		}

		// A caller-supplied id is kept; only an empty one gets a fresh UUID.
		if (UtilString.isEmpty(model.getId()))
			model.setId(UUIDGener.getUUID());
		// -1 means unset, so the role goes after the current maximum: with a highest ORDERINDEX of
		// 7, getMaxIndex returns 8.
		if (model.getOrderIndex() == -1)
			model.setOrderIndex(getMaxIndex());
		// Create and update dates start identical.
		model.setCreateDate(new Timestamp(System.currentTimeMillis()));
		model.setUpdateDate(model.getCreateDate());

		// Keys are column names; the same map is given to DBSql.getInsertStatement and then
		// supplies the values to DBSql.update.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("CATEGORYNAME", model.getCategoryName());
		paraMap.put("ROLENAME", model.getName());
		paraMap.put("ROLEDESC", model.getDesc());
		paraMap.put("ROLENO", model.getNo());
		paraMap.put("ORDERINDEX", model.getOrderIndex());
		paraMap.put("LOOKANDFEEL", model.getLookAndFeel());
		paraMap.put("EXT1", model.getExt1());
		paraMap.put("EXT2", model.getExt2());
		paraMap.put("EXT3", model.getExt3());
		paraMap.put("EXT4", model.getExt4());
		paraMap.put("EXT5", model.getExt5());
		paraMap.put("CREATEDATE", model.getCreateDate());
		paraMap.put("UPDATEDATE", model.getUpdateDate());

		// Listeners vote before the write; a veto throws and nothing is written.
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(null, model, OrganizationSyncEvent.ADD);
		if (!approve) {
			throw new AWSException("\u7ec4\u7ec7\u53d8\u5316\u76d1\u542c\u4e8b\u4ef6\u963b\u6b62\u4e86\u6b64\u6b21\u64cd\u4f5c");
		}
		String sql = DBSql.getInsertStatement(entityName(), paraMap);
		int r = DBSql.update(conn, sql, paraMap);

		// A refreshCache entry in getParams, which must be a Boolean, can turn off both the cache
		// put and the after-event; by default both run.
		boolean refreshCache = true;
		if (getParams().containsKey("refreshCache")) {
			refreshCache = ((Boolean) getParams().get("refreshCache")).booleanValue();
		}

		// Only a positive row count updates the cache. The after-event gets a copy built with
		// setModel, and its exceptions are printed rather than thrown, so the insert still returns
		// its count.
		if ((r > 0) && (refreshCache)) {
			RoleCache.putModel(model);
			RoleModelImpl newModel = new RoleModelImpl();
			newModel.setModel(model);
			try
			{
				OrganizationSyncEvent.executeEvent(null, newModel, OrganizationSyncEvent.ADD);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		return r;
	}

	@Override
    public int update(RoleModelImpl obj) throws AWSException {
		RoleModelImpl model = obj;
		if (UtilString.isEmpty(model.getName())) {
			throw new AWSIllegalArgumentException("\u89d2\u8272\u540d\u79f0", "EMPT");
		}
		if (UtilString.isEmpty(model.getCategoryName())) {
			throw new AWSIllegalArgumentException("\u89d2\u8272\u5206\u7c7b\u540d\u79f0", "EMPT");
		}
		String[] categoryNames = RoleCache.getCategoryNames();
		for (int i = 0; i < categoryNames.length; i++) {
			String _categoryName = categoryNames[i];
			if (!model.getCategoryName().equals(_categoryName)) {
				continue;
			}
			List<RoleModel> h = RoleCache.getListOfGroup(_categoryName);
			for (int k = 0; k < h.size(); k++) {
				RoleModel tempModel = (RoleModelImpl) h.get(new Integer(k));
				if ((model != null) && (model.getName().equals(tempModel.getName())) && (!(model.getId().equals(tempModel.getId()))))
					throw new AWSDataAccessException("[" + model.toName() + "]\u4e0d\u80fd\u4e0e\u73b0\u6709\u8bb0\u5f55\u91cd\u590d");
			}

		}

		// The placeholder order must match the Object[] below: name, category, number, look and
		// feel, order index, EXT1 to EXT5, update date, description, with ID last for the WHERE
		// clause.
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(entityName()).append(" SET ").append("ROLENAME").append("=?,").append("CATEGORYNAME").append("=?,").append("ROLENO").append("=?,").append("LOOKANDFEEL").append("=?,")
		.append("ORDERINDEX").append("=?").append(",EXT1=?,EXT2=?,EXT3=?,EXT4=?,EXT5=?,UPDATEDATE=?,ROLEDESC=? WHERE ").append("ID").append("=?");

		// The old state is copied from the cache before the write, so listeners see both the
		// before and after values.
		RoleModelImpl oldModel = new RoleModelImpl();
		oldModel.setModel(RoleCache.getModel(model.getId()));
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(oldModel, model, OrganizationSyncEvent.MODIFY);
		if (!approve) {
			throw new AWSException("\u7ec4\u7ec7\u53d8\u5316\u76d1\u542c\u4e8b\u4ef6\u963b\u6b62\u4e86\u6b64\u6b21\u64cd\u4f5c");
		}
		int r = 0;
		try {
			// The update timestamp is set on the caller's model object as well as written to the
			// row.
			model.setUpdateDate(new Timestamp(System.currentTimeMillis()));
			r = DBSql.update(sql
					.toString(),  new Object[] {model.getName(),
							model.getCategoryName(), model.getNo(),
							model.getLookAndFeel(),
							Integer.valueOf(model.getOrderIndex()),
							model.getExt1(), model.getExt2(), model.getExt3(),
							model.getExt4(), model.getExt5(),
							model.getUpdateDate(), model.getDesc(),
							model.getId() });
		}
		finally
		{
			// On success the row is reread through getModel, so the cache and after-event carry
			// the stored values rather than the caller's object. Unlike insert, an after-event
			// exception here propagates.
			if (r > 0) {
				RoleModelImpl newModel = new RoleModelImpl();
				model = (RoleModelImpl)getModel(model.getId());
				newModel.setModel(model);
				RoleCache.updateModel(model);
				OrganizationSyncEvent.executeEvent(oldModel, newModel, OrganizationSyncEvent.MODIFY);
			}
		}
		return r;
	}

	@Override
    public int delete(Object oid) throws AWSException {
		// oid must be a String id; any other type throws ClassCastException.
		String id = (String)oid;
		RoleModel model = RoleCache.getModel(id);
		// Three guards run in order: users in the versioned user table with this ROLEID, cached
		// user maps, then VORGUSER rows. Any hit throws before anything is removed.
		String sql = "SELECT count(*) as c FROM " + getVersionEntryName(UserModelImpl.class) + " WHERE ROLEID=?";
		if (DBSql.getInt(sql, new Object[] { id }) > 0) {
			throw new AWSException("\u89d2\u8272\u4e0b\u5b58\u5728\u7528\u6237\u4e0d\u5141\u8bb8\u88ab\u5220\u9664");
		}
		List<UserMapModel> mapListOfRole = UserMapCache.getMapListOfRole(id);
		if (mapListOfRole.size() > 0) {
			throw new AWSException("\u89d2\u8272\u4e0b\u5b58\u5728\u517c\u4efb\u7528\u6237\u4e0d\u5141\u8bb8\u88ab\u5220\u9664");
		}

		String sql1 = "SELECT count(*) as c FROM VORGUSER WHERE ROLEID=?";
		if (DBSql.getInt(sql1,  new Object[] { id }) > 0) {
			throw new AWSException("\u89d2\u8272\u4e0b\u5b58\u5728\u865a\u62df\u7528\u6237\u4e0d\u5141\u8bb8\u88ab\u5220\u9664");
		}

		// The model is the cached one fetched before the guards and is passed as the old value to
		// the REMOVE vote.
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(model, null, OrganizationSyncEvent.REMOVE);

		if (!approve) {
			throw new AWSException("\u7ec4\u7ec7\u53d8\u5316\u76d1\u542c\u4e8b\u4ef6\u963b\u6b62\u4e86\u6b64\u6b21\u64cd\u4f5c");
		}
		// After the row is removed, the cache entry, the role's user maps and its permission
		// associations are cleared in that order. The after-event follows, and its errors are only
		// printed.
		int r = super.delete(id);
		RoleCache.removeModel(id);

		OrgDaoFactory.createUserMap().removeByRole(id);
		PermissionDaoFactory.createPermissionAssn().removeByRoleId(id);

		try {
			OrganizationSyncEvent.executeEvent(null, model, OrganizationSyncEvent.REMOVE);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		return r;
	}
    
    /**
     * Moves every role from groupName into newGroupName and repoints SYS_AC rows of the role
     * resource type to the new name; only RoleCache is reloaded afterward.
     */
    public void mergeGroupName(String groupName,String newGroupName){
        
        Map<String,Object> paramsMap  =new HashMap<String,Object>();
        paramsMap.put("GROUPNAME",newGroupName);
        paramsMap.put("OLDGROUPNAME",groupName);
        DBSql.update("UPDATE "+this.entityName()+" SET CATEGORYNAME=:GROUPNAME WHERE CATEGORYNAME=:OLDGROUPNAME",paramsMap);
        
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("RESOURCE_ID", newGroupName);
        params.put("OLDRESOURCEID", groupName);
        DBSql.update("UPDATE SYS_AC SET RESOURCEID=:RESOURCE_ID WHERE RESOURCETYPE='"+RoleACCM.resourceType+"' AND RESOURCEID=:OLDRESOURCEID",params);  
        
        RoleCache.getCache().reload(true);
    }
    
    /**群组更名
     * @param oldGroupName
     * @param newGroupName
     */
    public void modifyGroupName(String oldGroupName,String newGroupName){
        // Performs the same table and SYS_AC rewrites as mergeGroupName, but RoleCache reloads
        // between them and AccessControlCache is also reloaded at the end.
        Map<String,Object> paramsMap  =new HashMap<String,Object>();
        paramsMap.put("groupname",newGroupName);
        paramsMap.put("oldGroupName",oldGroupName);
        DBSql.update("update "+this.entityName()+" set CATEGORYNAME=:groupname where CATEGORYNAME=:oldGroupName",paramsMap);
        
        RoleCache.getCache().reload(true);
        
    	Map<String,Object> params = new HashMap<String,Object>();
    	params.put("resource_id", newGroupName);
    	params.put("oldResourceId", oldGroupName);
    	DBSql.update("UPDATE SYS_AC set RESOURCEID=:resource_id where RESOURCETYPE='"+RoleACCM.resourceType+"' and RESOURCEID=:oldResourceId",params);  
    	
    	AccessControlCache.getCache().reload(true);
    }

	/**
	 * Swaps order with the next role in the same category. The query returns higher ORDERINDEX
	 * rows in ascending order and only the first is used: with roles at 3, 5 and 9, moving the one
	 * at 3 down gives it 5 and gives the other role 3. If no role is higher, nothing changes.
	 */
	public void downIndex(final String id) {
		// The id must be present in RoleCache; otherwise model is null and the next line throws
		// NullPointerException.
		RoleModelImpl model = (RoleModelImpl) RoleCache.getModel(id);
		final String categoryName = model.getCategoryName();
		final int oldIndex = model.getOrderIndex();
		String sql = "select * from " + entityName() + " where ORDERINDEX>? and CATEGORYNAME=? order by ORDERINDEX asc";
		final RowMapper<RoleModelImpl> mapper = rowMapper();
		DBSql.query(sql, new ResultSetHandler() {
            public void handle(ResultSet rset) throws SQLException {
				if (rset.next()) {
					RoleModelImpl targetModel = mapper.mapRow(rset, 0);

					model.setOrderIndex(targetModel.getOrderIndex());
					// Each side of the swap goes through the full update, so each runs its own
					// duplicate check, listener vote, cache refresh and after-event.
					Role.this.update(model);

					targetModel.setOrderIndex(oldIndex);
					Role.this.update(targetModel);
				}
			}
		}, new Object[] { Integer.valueOf(model.getOrderIndex()),categoryName });
	}

	/**
	 * Mirror of downIndex: lower ORDERINDEX values sorted descending pick the nearest lower
	 * neighbour, so the first role in its category stays where it is.
	 */
	public void upIndex(final String id) {
		RoleModelImpl model = (RoleModelImpl) RoleCache.getModel(id);
		final String categoryName = model.getCategoryName();
		final int oldIndex = model.getOrderIndex();
		String sql = "select * from " + entityName() + " where ORDERINDEX<? and CATEGORYNAME=? order by ORDERINDEX desc";
		final RowMapper<RoleModelImpl> mapper = rowMapper();
		DBSql.query(sql, new ResultSetHandler() {
            public void handle(ResultSet rset) throws SQLException {
				if (rset.next()) {
					RoleModelImpl targetModel = mapper.mapRow(rset, 0);

					model.setOrderIndex(targetModel.getOrderIndex());
					Role.this.update(model);

					targetModel.setOrderIndex(oldIndex);
					Role.this.update(targetModel);
				}
			}
		}, new Object[] { Integer.valueOf(model.getOrderIndex()),categoryName });
	}

	/**
	 * Reads the table through queryById rather than RoleCache; update relies on this to get the
	 * stored values.
	 */
	public RoleModel getModel(String id) {
		return (RoleModel) queryById(id);
	}

	public List<RoleModel> getInstance() {
		return getInstance("ORDERINDEX");
	}

	/**
	 * sortname is used as the orderBy column in ascending order; rows are copied into a
	 * List<RoleModel> to widen the element type.
	 */
	public List<RoleModel> getInstance(String sortname) {
		List<RoleModel> models = new ArrayList<RoleModel>(320);
		List<RoleModelImpl> rows = query().orderBy(sortname).asc().list();

		for (RoleModelImpl model : rows) {
			models.add(model);
		}
		return models;
	}

	/**
	 * Returns one above the largest ORDERINDEX in ORGROLE across all categories, so a new role
	 * sorts after every existing one.
	 */
	public int getMaxIndex(Connection conn) {
		String sql = "SELECT max(ORDERINDEX) as M from ORGROLE";
		return DBSql.getInt(conn, sql, "M") + 1;
	}

	public int getMaxIndex() {
		// Same open-and-close-in-finally pattern as the one-argument insert.
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = getMaxIndex(con);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

	/**
	 * Maps one row to a RoleModelImpl column by column; rowNum is ignored, and downIndex and
	 * upIndex pass 0.
	 */
	private class RoleMapper
	implements RowMapper<RoleModelImpl>
	{
		private RoleMapper()
		{
		}

		@Override
        public RoleModelImpl mapRow(ResultSet rset, int rowNum) throws SQLException
		{
			RoleModelImpl model = new RoleModelImpl();
			model.setId(rset.getString("ID"));
			model.setName(rset.getString("ROLENAME"));
			model.setDesc(rset.getString("ROLEDESC"));
			model.setNo(rset.getString("ROLENO"));
			model.setOrderIndex(rset.getInt("ORDERINDEX"));
			model.setCategoryName(rset.getString("CATEGORYNAME"));
			model.setLookAndFeel(rset.getString("LOOKANDFEEL"));
			model.setExt1(rset.getString("EXT1"));
			model.setExt2(rset.getString("EXT2"));
			model.setExt3(rset.getString("EXT3"));
			model.setExt4(rset.getString("EXT4"));
			model.setExt5(rset.getString("EXT5"));
			model.setCreateDate(rset.getTimestamp("CREATEDATE"));
			model.setUpdateDate(rset.getTimestamp("UPDATEDATE"));
			return model;
		}
	}

    /**
     * Most statements in this class target this versioned name; getMaxIndex uses the plain ORGROLE
     * table.
     */
    public String entityName() {
		return getEntityNameByVersion("ORGROLE");
	}

    /**
     * Returns a new RoleMapper on each call.
     */
    public RowMapper<RoleModelImpl> rowMapper() {
		return new RoleMapper();
	}
}
