/*
 * Stores the links between users, roles and departments as rows of the ORGUSERMAP entity, and
 * keeps UserMapCache and the org-change listeners in step with them. Each write asks
 * OrgSyncManager's before-event for approval first and throws AWSException if it is refused. It
 * then runs the SQL, updates the cache and fires the matching after-event. Insert passes 1 to both
 * events, update passes 2 and every removal passes 3. The connection-less insert and update open
 * their own connection and delegate to the overloads that take a Connection, and reads build
 * models through UserMapMapper.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.event.OrgSyncManager;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.impl.UserMapModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 组织变化内部方法：人员与角色和部门的对应关系
 */
public class UserMap extends OrgDaoObject<UserMapModelImpl> {
	@Override
	public int insert(UserMapModelImpl model) {
		 
		// The connection is closed in finally even if the insert throws; the Connection overload
		// leaves closing to its caller.
		Connection con=DBSql.open();
		int r=0;
		try{
			r=insert(con,model);
		}finally{
			DBSql.close(con);
		}
		return r;
	}
	
	public int insert(Connection conn,UserMapModelImpl model) {
		// The before-event gets a null old model; refusal aborts before an ID is assigned or
		// anything is written.
		boolean approve = OrgSyncManager.fireBeforeUserMapChangedEvent(null, model, 1);
		if (!approve)
			throw new AWSException("组织变化监听事件阻止了此次操作");
		
		StringBuffer SQL = new StringBuffer();
		// A new UUID replaces any ID the caller set, so the passed model carries the generated key
		// after the call.
		model.setId(UUIDGener.getUUID());
		
		SQL.append("INSERT INTO ").append(entityName());
		SQL.append("(").append("ID").append(",");
		SQL.append("USERID").append(",");
		SQL.append("ROLEID").append(",");
		SQL.append("REPORTTO").append(",");
		SQL.append("OPERATIONTYPE").append(",");
		SQL.append("ISMANAGER").append(",");
		SQL.append("ISSHOW").append(",");
		SQL.append("DEPARTMENTID").append(")");
		SQL.append("VALUES(?,?,?,?,?,?,?,?)");
		// Booleans are stored as 1/0, which UserMapMapper turns back into true only for 1.
		int r = DBSql.update(conn,SQL.toString(),
				new Object[] { model.getId(), model.getUID(),
						model.getRoleId(), model.getReportTo(),
						model.getOperationType(), model.isManager()?1:0,model.isShow()?1:0, model.getDepartmentId() });
		
		// The "refreshCache" parameter defaults to true; a non-Boolean value throws
		// ClassCastException, and a null value throws NullPointerException on unboxing.
		boolean refreshCache=true;
		if(getParams().containsKey("refreshCache")){
			refreshCache=(Boolean) getParams().get("refreshCache");
		}
		DepartmentRole drDao = OrgDaoFactory.createDepartmentRole();
		//继承本对象的上下文环境
		drDao.getParams().putAll(this.getParams());
		// The department-role row is ensured on the same connection whether or not the user-map
		// insert wrote a row.
		drDao.insertDepartmentRoleByDeptIdAndRoleId(conn,model.getDepartmentId(), model.getRoleId());
		// The cache is filled only when a row was written and refreshCache is true.
		if (r > 0) {
			if(refreshCache)UserMapCache.putModel(model);
		}
		if (r > 0)
			OrgSyncManager.fireAfterUserMapChangedEvent(null, model, 1);
		return r;
	}
	
	@Override
	public int update(UserMapModelImpl model){
		Connection con=DBSql.open();
		int r=0;
		try{
			r=update(con,model);
		}finally{
			DBSql.close(con);
		}
		 return r;
	}
	
	public int update(Connection conn,UserMapModelImpl model) {
		// The previous state passed to the listeners comes from UserMapCache, not from a database
		// read.
		UserMapModel oldmodel = UserMapCache.getModel(model.getId());
		boolean approve = OrgSyncManager.fireBeforeUserMapChangedEvent(oldmodel, model, 2);
		if (!approve)
			throw new AWSException("组织变化监听事件阻止了此次操作");
		
		// Only ISMANAGER and ISSHOW are written, so a changed user, role, department or report-to
		// on the model is not stored, though the cache receives the whole model.
		String sql = "UPDATE " + entityName() + " SET " + "ISMANAGER" + "=?,"
				+ "ISSHOW" + "=? WHERE ID=?";
		
		int r = DBSql
				.update(conn,sql, new Object[] { model.isManager() ? 1 : 0,
						model.isShow() ? 1 : 0, model.getId() });
		
		// Unlike insert, this DepartmentRole DAO does not receive this object's params.
		OrgDaoFactory.createDepartmentRole().insertDepartmentRoleByDeptIdAndRoleId(conn,model.getDepartmentId(),model.getRoleId());
		// The cache put and the after-event run whatever r is, including when no row matched the
		// ID.
		UserMapCache.putModel(model);
		OrgSyncManager.fireAfterUserMapChangedEvent(oldmodel, model, 2);
		return r;
	}
	
	public int removeByUser(String uid) {
		// Every cached mapping of the user must be approved before the delete; one refusal throws
		// and nothing is deleted.
		List<UserMapModel> models= UserMapCache.getMapListOfUser(uid);
		for(UserMapModel model:models){
			boolean approve = OrgSyncManager.fireBeforeUserMapChangedEvent(model, null, 3);
			if (!approve)
				throw new AWSException("组织变化监听事件阻止了此次操作");
		}
		
	
		String SQL = "DELETE FROM " + entityName() + " WHERE USERID=?";
		// This delete uses DBSql's own connection rather than a caller-supplied one.
		int r = DBSql.update(SQL, new Object[] { uid });
		// The cache is cleared after the delete, then one after-event fires per mapping collected
		// before it.
		UserMapCache.removeByUser(uid);
		for(UserMapModel m:models){
			OrgSyncManager.fireAfterUserMapChangedEvent(m, null, 3);
		}
		return r;
	}
	
	public int removeByRole(String roleId) {
		// Same approve, delete, clear cache and notify order as removeByUser, keyed on ROLEID.
		List<UserMapModel> models= UserMapCache.getMapListOfRole(roleId);
		for(UserMapModel model:models){
			boolean approve = OrgSyncManager.fireBeforeUserMapChangedEvent(model, null, 3);
			if (!approve)
				throw new AWSException("组织变化监听事件阻止了此次操作");
		}
		
	
		String SQL = "DELETE FROM " + entityName() + " WHERE ROLEID=?";
		int r = DBSql.update(SQL, new Object[] { roleId });
		UserMapCache.removeByRole(roleId);
		for(UserMapModel m:models){
			OrgSyncManager.fireAfterUserMapChangedEvent(m, null, 3);
		}
		return r;
	}
	
	public int removeByDepartment(String departmentId) {
		// Same approve, delete, clear cache and notify order as removeByUser, keyed on
		// DEPARTMENTID.
		List<UserMapModel> models= UserMapCache.getMapListOfDepartment(departmentId);
		for(UserMapModel model:models){
			boolean approve = OrgSyncManager.fireBeforeUserMapChangedEvent(model, null, 3);
			if (!approve)
				throw new AWSException("组织变化监听事件阻止了此次操作");
		}
		
	
		String SQL = "DELETE FROM " + entityName() + " WHERE DEPARTMENTID=?";
		int r= DBSql.update(SQL, new Object[] { departmentId });
		UserMapCache.removeByDepartment(departmentId);
		for(UserMapModel m:models){
			OrgSyncManager.fireAfterUserMapChangedEvent(m, null, 3);
		}
		return r;
	}
	
	@Override
	public int delete(Object oid) {
		// A non-String id throws ClassCastException before any event fires.
		String id = (String) oid;
		UserMapModel model = UserMapCache.getModel(id);
		boolean approve = OrgSyncManager.fireBeforeUserMapChangedEvent(model, null, 3);
		if (!approve)
			throw new AWSException("组织变化监听事件阻止了此次操作");
		// The parent class removes the row by ID.
		int r =super.delete(id);
		
		
		// The cache entry is removed and the after-event fires regardless of how many rows were
		// deleted.
		UserMapCache.removeModel(id);
		OrgSyncManager.fireAfterUserMapChangedEvent(model, null, 3);
		return r;
	}
	public UserMapModel getModel(String id) {
		return (UserMapModel)queryById(id);
	}
	
	
	public List<UserMapModel> getInstance() {
		// The default ordering is by ID.
		return getInstance("ID");
	}
	
	public List<UserMapModel> getInstance(String sortname) {
		return getInstance(sortname, null);
	}
	
	
	public List<UserMapModel> getInstance(String sortname, String sorttype) {
		List<UserMapModel> models = new ArrayList<UserMapModel>();
		// Rows are ordered ascending on sortname and copied into a list typed by the model
		// interface.
		List<UserMapModelImpl> rows = query().orderBy(sortname).asc().list();
		for (UserMapModel model : rows) {
			models.add(model);
		}
		return models;
	}
	
	/**
	 * Maps one ORGUSERMAP row back into a model; ISMANAGER and ISSHOW become true only when stored
	 * as 1.
	 */
	private class UserMapMapper implements RowMapper<UserMapModelImpl> {
		@Override
		public UserMapModelImpl mapRow(ResultSet rset, int rowNum)
				throws SQLException {
			UserMapModelImpl model = new UserMapModelImpl();
			model.setId(rset.getString("ID"));
			model.setDepartmentId(rset.getString("DEPARTMENTID"));
			model.setManager(rset.getInt("ISMANAGER") == 1);
			model.setUID(rset.getString("USERID"));
			model.setReportTo(rset.getString("REPORTTO"));
			model.setOperationType(rset.getInt("OPERATIONTYPE"));
			model.setRoleId(rset.getString("ROLEID"));
			model.setShow(rset.getInt("ISSHOW") == 1);
			return model;
		}
	}

	public String entityName() {
		// The table name is resolved through getEntityNameByVersion from the base name ORGUSERMAP.
		return getEntityNameByVersion("ORGUSERMAP");
	}

	public RowMapper<UserMapModelImpl> rowMapper() {
		return new UserMapMapper();
	}

	

}
