/*
 * Stores department rows and keeps DepartmentCache and the OrganizationSyncEvent listeners in step
 * with each change. Each write follows a fixed order: check the company and department caches,
 * derive layer, company id and order index from the parent, ask the before-event for approval, run
 * the SQL, then refresh the cache and fire the after-event. Methods without a Connection open one,
 * hand off to the overload that takes a connection, and close it in finally. Moving a department
 * to another parent or company rewrites layer and company id down its whole subtree, both in the
 * database and on the cached sub-department models.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.bo.engine.SQLNullValue;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.event.OrganizationSyncEvent;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * 部门对象DAO类<br>
 *
 */
@SuppressWarnings("rawtypes")
public class Department extends OrgDaoObject<DepartmentModelImpl> {

	/**
	 * Throws on the first failing check, in this order: the company is missing from CompanyCache;
	 * the parent is neither cached nor "0", which marks a top-level department directly under its
	 * company; the name is empty. These checks read only the caches, not the database.
	 */
	private static void validateParams(DepartmentModelImpl model) {
		if (CompanyCache.getModel(model.getCompanyId()) == null) {
			throw new AWSObjectNotFindException("单位["+model.getCompanyId()+"]不存在");
		} else if (DepartmentCache.getModel(model.getParentDepartmentId()) == null
				&& !("0".equals(model.getParentDepartmentId()))) {
			throw new AWSObjectNotFindException("上级部门["+model.getParentDepartmentId()+"]不存在");
		} else if (UtilString.isEmpty(model.getName())) {
			throw new AWSIllegalArgumentException("部门名称", "EMPT");
		}
	}

	/**
	 * Opens its own connection, so the insert is not part of any caller transaction; the
	 * connection is closed even when insert throws.
	 */
	public int insert(DepartmentModelImpl model) throws AWSException {
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = insert(con, model);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

	/**
	 * 添加为不允许同名的情况
	 */
	
	public int insert(Connection conn, DepartmentModelImpl model) throws AWSException {
		// A "refreshCache" entry in getParams() can turn off validation, the derivation of layer,
		// company id and order index, and the cache put and ADD after-event. With it off, the
		// caller must fill those fields. A non-Boolean value there fails the cast.
		boolean refreshCache =true;
		if(getParams().containsKey("refreshCache")){
			refreshCache = (boolean)getParams().get("refreshCache");
		}
		if(refreshCache){
		    validateParams(model);
		}
	    // A caller-supplied id is kept, and a UUID is generated only when it is empty.
	    if(UtilString.isEmpty(model.getId())){
	    	model.setId(UUIDGener.getUUID());
	    }
	    
	    // Duplicate names are checked only when the platform property isSameName is false. Its
	    // default of true skips the whole block.
	    if(!SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isSameName", true)){
		    // A top-level department is compared against the other departments with parent "0" in
		    // the same company.
		    if (model.getParentDepartmentId().equals("0")) {// 添加单位
				List<DepartmentModel> listOfCompany = DepartmentCache.getListOfParentDepartment(model.getCompanyId(), "0");
				CompanyModel companyModel = CompanyCache.getModel(model.getCompanyId());
				for (DepartmentModel departmentModel : listOfCompany) {
					if (departmentModel.getName().equals(model.getName())) {
						throw new AWSForbiddenException("部门名称["+model.getName()+"]已经在单位["+companyModel.getName()+"]存在");
					}
				}
			} else {
				// If the parent is not cached, no duplicate check happens at all.
				DepartmentModel parentDept = DepartmentCache.getModel(model.getParentDepartmentId());
				if(parentDept!=null){
					List<DepartmentModel> listOfParentDepartment = DepartmentCache.getSubDepartments(parentDept.getId()); // 同上级部门同名
					for (DepartmentModel departmentModel : listOfParentDepartment) {
						if (departmentModel.getName().equals(model.getName())) {
							throw new AWSForbiddenException("部门名称["+model.getName()+"]已经在父部门["+parentDept.getName()+"]存在");
						}
					}
					String pathNameOfCache = parentDept.getPathNameOfCache();
					// The leading "/" makes the name match only a whole path segment. For example,
					// the path "Head/Sales/Asia" becomes "/Head/Sales/Asia", which contains
					// "/Sales/", so the name Sales is rejected but Sal is not.
					if(("/"+pathNameOfCache).contains("/"+model.getName()+"/")){
						throw new AWSForbiddenException("部门名称["+model.getName()+"]已经在父部门路径["+pathNameOfCache+"]存在");
					}
				}
			}
	    }
	    if(refreshCache){
		    // Layer is the parent's layer plus 1, and the company id is taken from the parent,
		    // overriding what the caller passed. A root department gets layer 1.
		    if(!model.isRoot()){
		    	model.setLayer(DepartmentCache.getLayer(model.getParentDepartmentId()) + 1);
		    	DepartmentModel pModel = DepartmentCache.getModel(model.getParentDepartmentId());
		    	model.setCompanyId(pModel.getCompanyId());
		    }else{
		    	//单位
		    	model.setLayer(1);
		    }

		    // An order index of -1 means not set. It becomes the current maximum under the same
		    // company and parent plus 1.
		    if(model.getOrderIndex()==-1){
		    	 //更新排序ID
			    model.setOrderIndex(getNextOrderIndexValue(model.getCompanyId(), model.getParentDepartmentId()));
		    }
	    }
	    // Create and update dates start as the same instant.
	    model.setCreateDate(new Timestamp(System.currentTimeMillis()));
        model.setUpdateDate(model.getCreateDate());
		// The before-event gets null as the old model. A veto throws before any SQL runs.
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(null, model, OrganizationSyncEvent.ADD);
		if (!approve) {
			throw new AWSException("组织变化监听事件阻止了此次操作");
		}
		// 24 columns with 24 placeholders; the value array below must follow exactly this column
		// order. Booleans are stored as 1/0.
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(entityName()).append("(");
		sql.append("ID").append(",");
		sql.append("COMPANYID").append(",");
		sql.append("DEPARTMENTNAME").append(",");
		sql.append("DEPARTMENTNO").append(",");
		sql.append("DEPARTMENTDESC").append(",");
		sql.append("LAYER").append(",");
		sql.append("ORDERINDEX").append(",");
		sql.append("PARENTDEPARTMENTID").append(",");
		sql.append("DEPARTMENTZONE").append(",");
		sql.append("OUTERID").append(",");
		sql.append("WORKCANLENDAR").append(",");
		sql.append("EXT1").append(",");
		sql.append("EXT2").append(",");
		sql.append("EXT3").append(",");
		sql.append("EXT4").append(",");
		sql.append("EXT5").append(",");
		sql.append("DEPARTMENTTYPE").append(",");
		sql.append("CLOSED").append(",");
		sql.append("CLOSEDATE").append(",");
		sql.append("BEGINDATE").append(",");
		sql.append("ENDDATE").append(",");
		sql.append("CREATEDATE").append(",");
		sql.append("UPDATEDATE").append(",");
		sql.append("ISUNIT");
		sql.append(") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		int r = DBSql.update(conn, sql.toString(), new Object[] { model.getId(), model.getCompanyId(), model.getName(),model.getNo(), model.getDesc(), model.getLayer(),
				model.getOrderIndex(), model.getParentDepartmentId(), model.getZone(),model.getOuterId(),model.getWorkCalendar(),model.getExt1(),model.getExt2(),model.getExt3(),model.getExt4(),model.getExt5(), model.getType(),model.isClosed() ? 1 : 0, model.getCloseDate(), model.getBeginDate(), model.getEndDate(), model.getCreateDate(),model.getUpdateDate(),model.isUnit()?1:0});
		// The cache put and the ADD after-event happen only when a row was written and
		// refreshCache is on. Listeners receive a separate DepartmentModelImpl filled by setModel.
		if(r>0){
			if(refreshCache){
				DepartmentCache.putModel(model);
				DepartmentModelImpl newModel = new DepartmentModelImpl();
				newModel.setModel(model);
				OrganizationSyncEvent.executeEvent(null, newModel, OrganizationSyncEvent.ADD);
			}
		}
		return r;
	}

	/**
	 * Same connection handling as the insert wrapper.
	 */
	public int update(DepartmentModelImpl model) throws AWSException {
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = update(con, model);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

	/**
	 * Unlike insert, validation always runs here, whatever getParams() holds.
	 */
	public int update(Connection conn, DepartmentModelImpl model) throws AWSException {

		validateParams(model);
		// The old state is snapshotted from the cache before any field is derived, so the
		// comparisons below see the values as they were before the call.
		DepartmentModelImpl oldModel = new DepartmentModelImpl();
		oldModel.setModel(DepartmentCache.getModel(model.getId()));
		// For a root department, a changed company id is pushed to the whole subtree. For a
		// non-root one, the company id is forced to the parent's. These subtree writes go through
		// separate DBSql.update calls, not conn, and they run before the MODIFY approval below.
		if (model.isRoot()) {// 保存部门为单位
			if (!oldModel.getCompanyId().equals(model.getCompanyId())) {
				changeSubDepartmentCompanyId(model.getId(),model.getCompanyId());
			}
		} else {
			DepartmentModel partmentModel = DepartmentCache.getModel(model.getParentDepartmentId());
			if(!model.getCompanyId().equals(partmentModel.getCompanyId())){
				model.setCompanyId(partmentModel.getCompanyId());
				changeSubDepartmentCompanyId(model.getId(), model.getCompanyId());
			}
		}

		// A new parent means a new layer, which then cascades to every descendant, and new cached
		// paths. The order index is reassigned only when it is 0, whereas insert treats -1 as
		// unset.
		if (!oldModel.getParentDepartmentId().equals(model.getParentDepartmentId())) {
			if (!model.isRoot()) {// 非根部门，层次为上级部门层次加一
				int layer = DepartmentCache.getLayer(model.getParentDepartmentId()) + 1;
				model.setLayer(layer);
			} else {
				model.setLayer(1);
			}

			if (model.getOrderIndex() == 0) {
				model.setOrderIndex(getNextOrderIndexValue(model.getCompanyId(), model.getParentDepartmentId()));
			}
			changeSubDepartmentLayer(model);// 同步更新所有下级部门的层次
			// 同步更新所有下级部门路径
			DepartmentCache.reCalPath(model);
		}
		
		// A rename changes the path names cached for this department and, through reCalPath, for
		// those below it.
		if(!oldModel.getName().equals(model.getName())){
			DepartmentCache.reCalPath(model);
		}
		
		// 父部门不变但更改了单位
		if (oldModel.getParentDepartmentId().equals(model.getParentDepartmentId())&&!oldModel.getCompanyId().equals(model.getCompanyId())) {
			if (!model.isRoot()) {// 非根部门，层次为上级部门层次加一
				int layer = DepartmentCache.getLayer(model.getParentDepartmentId()) + 1;
				model.setLayer(layer);
			} else {
				model.setLayer(1);
			}
			model.setOrderIndex(getNextOrderIndexValue(model.getCompanyId(), model.getParentDepartmentId()));
			changeSubDepartmentLayer(model);// 更新下级部门的层次
		}
		// A veto here throws, but any subtree company or layer rows already written above are not
		// undone by this method.
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(oldModel, model, OrganizationSyncEvent.MODIFY);
		if (!approve) {
			throw new AWSException("组织变化监听事件阻止了此次操作");
		}
		
		// Only these 20 columns plus the ID key are written. ADMINISTRATORS is changed by
		// setAdministrators, while OUTERID, ISUNIT and CREATEDATE keep their stored values.
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(entityName()).append(" SET ");
		sql.append("DEPARTMENTNAME").append("=?,");
		sql.append("DEPARTMENTDESC").append("=?,");
		sql.append("DEPARTMENTNO").append("=?,");
		sql.append("COMPANYID").append("=?,");
		sql.append("PARENTDEPARTMENTID").append("=?,");
		sql.append("DEPARTMENTZONE").append("=?,");
		sql.append("WORKCANLENDAR").append("=?,");
		sql.append("EXT1").append("=?,");
		sql.append("EXT2").append("=?,");
		sql.append("EXT3").append("=?,");
		sql.append("EXT4").append("=?,");
		sql.append("EXT5").append("=?,");
		sql.append("DEPARTMENTTYPE").append("=?,");
		sql.append("CLOSED").append("=?,");
		sql.append("CLOSEDATE").append("=?,");
		sql.append("BEGINDATE").append("=?,");
		sql.append("ENDDATE").append("=?,");
		sql.append("UPDATEDATE").append("=?,");
		sql.append("LAYER").append("=?,");
		sql.append("ORDERINDEX").append("=?");
		sql.append(" WHERE ").append("ID").append("=?");
		// The update date is set before the value array is built, so the same timestamp goes into
		// the row.
		model.setUpdateDate(new Timestamp(System.currentTimeMillis()));
		// An empty work calendar is written as a typed VARCHAR NULL rather than as an empty
		// string.
		int r = DBSql.update(conn, sql.toString(), new Object[] { model.getName(), model.getDesc(), model.getNo(), model.getCompanyId(), model.getParentDepartmentId(), model.getZone(),
				UtilString.isEmpty(model.getWorkCalendar()) ? SQLNullValue.newInstance(Types.VARCHAR) : model.getWorkCalendar(),
				model.getExt1(),model.getExt2(),model.getExt3(),model.getExt4(),model.getExt5(),
				model.getType(),model.isClosed()?1:0, model.getCloseDate(), model.getBeginDate(), model.getEndDate(), model.getUpdateDate(), model.getLayer(), model.getOrderIndex(), model.getId() });
		// The row is read back from the database, so the cache gets the stored state, including
		// columns not set here. Exceptions from the after-event are printed and swallowed, so the
		// returned count still reports the write.
		if(r > 0){
			DepartmentModel d = getModel(model.getId());
			DepartmentCache.updateModel(d);
			DepartmentModelImpl newModel = new DepartmentModelImpl();
			newModel.setModel(d);
			try {
				OrganizationSyncEvent.executeEvent(oldModel, newModel, OrganizationSyncEvent.MODIFY);
			}catch (Exception e){
				e.printStackTrace(System.err);
			}
		}
		return r;
	}

	/**
	 * Does nothing if the department is not cached or is already closed. The changes go on a
	 * separate model filled by setModel rather than on the cached object, which update then
	 * replaces with the stored row.
	 */
	public void closeDepartment(String id){
		DepartmentModelImpl model = (DepartmentModelImpl)DepartmentCache.getModel(id);
		if(model!=null && !model.isClosed()){
			DepartmentModelImpl copy = new DepartmentModelImpl();
			copy.setModel(model);
			model = copy;
			model.setClosed(true);
			model.setCloseDate(new Timestamp(System.currentTimeMillis()));
			update(model);
		}
	}
	
	/**
	 * Mirrors closeDepartment, and also clears the close date.
	 */
	public void activeDepartment(String id){
		DepartmentModelImpl model = (DepartmentModelImpl)DepartmentCache.getModel(id);
		if(model!=null && model.isClosed()){
			DepartmentModelImpl copy = new DepartmentModelImpl();
			copy.setModel(model);
			model = copy;
			model.setClosed(false);
			model.setCloseDate(null);
			update(model);
		}
	}
	
	/**
	 * 改变某个部门下所有部门的所属单位ID
	 * 
	 * @param departmentId 某个部门ID
	 * @param newCompanyId 新单位ID
	 */
	private void changeSubDepartmentCompanyId(String departmentId, String newCompanyId) {
		// Depth-first recursion over the cached children. Each child row gets the new company id,
		// and the cached child object is changed to match.
		List<DepartmentModel> departmentList = DepartmentCache.getSubDepartments(departmentId);
		for (int i = 0; i < departmentList.size(); i++) {
			DepartmentModelImpl departmentModel = (DepartmentModelImpl) departmentList.get(new Integer(i));
			DBSql.update("update ORGDEPARTMENT set companyid=? where id=?", new Object[] { newCompanyId, departmentModel.getId() });
			departmentModel.setCompanyId(newCompanyId);
			changeSubDepartmentCompanyId(departmentModel.getId(), newCompanyId);
		}
	}

	/**
	 * The model passed in must already hold its new layer. For example, a parent moved to layer 2
	 * gives its children 3 and their children 4.
	 */
	private void changeSubDepartmentLayer(DepartmentModel parentDepartmentModel) {
		int layer = parentDepartmentModel.getLayer() + 1;
		List<DepartmentModel> departmentList = DepartmentCache.getSubDepartments(parentDepartmentModel.getId());
		for (int i = 0; i < departmentList.size(); i++) {
			DepartmentModelImpl departmentModel = (DepartmentModelImpl) departmentList.get(i);
			DBSql.update("update ORGDEPARTMENT set layer=? where id=?", new Object[] { layer, departmentModel.getId() });
			departmentModel.setLayer(layer);
			changeSubDepartmentLayer(departmentModel);
		}
	}

	/**
	 * Returns the highest order index among the siblings plus 1. For example, siblings with 1, 2
	 * and 5 give 6.
	 */
	public int getNextOrderIndexValue(Connection conn, String companyId, String parentDepartmentId) {
		String sql = "select max(orderIndex) as orderIndex from " + entityName() + " where " + "COMPANYID" + "=? and "
				+ "PARENTDEPARTMENTID" + "=?";
		int orderIndex = DBSql.getInt( conn, sql, new Object[] { companyId, parentDepartmentId });
		return orderIndex + 1;
	}
	
	/**
	 * Opens and closes its own connection around the query.
	 */
	public int getNextOrderIndexValue(String companyId, String parentDepartmentId) {
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = getNextOrderIndexValue(con,companyId, parentDepartmentId);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

	/**
	 * The only method that writes ADMINISTRATORS. The cache is refreshed from a fresh read of the
	 * row.
	 */
	@SuppressWarnings("unchecked")
	public void setAdministrators(String id, String administrators) {
		String sql = "update " + entityName() + " set " + "ADMINISTRATORS" + "=? where id=? ";
		DBSql.update(sql, new Object[] { administrators, id });
		DepartmentCache.updateModel(getModel(id));
	}

	/**
	 * Filters by parent id alone, across all companies, and returns the raw maximum without adding
	 * 1.
	 */
	public int getMaxIndex(String deparmentId) {
		int maxIndexId = 0;
		Connection con = DBSql.open();
		try {
			maxIndexId = DBSql.getInt(con, "SELECT MAX(ORDERINDEX) AS MAXID FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=?", new Object[] { deparmentId });
		} finally {
			DBSql.close(con);
		}
		return maxIndexId;
	}
	
	/**
	 * Looks only at top-level departments, those with parent "0", in the given company.
	 */
	public int getCompanyMaxIndex(String companyId) {
		int maxIndexId = 0;
		Connection con = DBSql.open();
		try {
			maxIndexId = DBSql.getInt(con, "SELECT MAX(ORDERINDEX) AS MAXID FROM ORGDEPARTMENT WHERE COMPANYID=? and PARENTDEPARTMENTID='0'", new Object[] { companyId });
		} finally {
			DBSql.close(con);
		}
		return maxIndexId;
	}
	
	/**
	 * 同一个父级部门下，向下移动部门
	 * @param companyId
	 * @param id
	 */
	public void downIndex(String companyId, String id) {
		// The first row of the ascending query is the nearest sibling below. The two order indexes
		// are swapped through two full update calls, each with validation and events. The cached
		// model is changed directly before its update. At the bottom of the list nothing changes.
		DepartmentModelImpl model=(DepartmentModelImpl) DepartmentCache.getModel(id);
		int oldIndex=model.getOrderIndex();
		String sql="select * from "+entityName()+" where ORDERINDEX>? and COMPANYID=? and PARENTDEPARTMENTID=? order by orderindex asc";
		DepartmentModelImpl d=DBSql.getObject(sql, new DepartmentModelMapper(), new Object[]{
				model.getOrderIndex(),
				companyId,
				model.getParentDepartmentId()
		});
		if(d!=null){
			model.setOrderIndex(d.getOrderIndex());
			update(model);
			d.setOrderIndex(oldIndex);
			update(d);
		}
	}
	
	/**
	 * 同一个父级部门下，向上移动部门
	 * @param companyId
	 * @param id
	 */
	public void upIndex(String companyId, String id) {
		DepartmentModelImpl model=(DepartmentModelImpl) DepartmentCache.getModel(id);
		// An order index of 1 is treated as already first.
		if (model.getOrderIndex()==1) {
			return;
		}
		int oldIndex=model.getOrderIndex();
		// The descending order makes the returned row the nearest sibling above.
		String sql = "select * from "+entityName()+" where orderindex<? and companyid=? and parentdepartmentid=? order by orderindex desc";
		DepartmentModelImpl d=DBSql.getObject(sql, new DepartmentModelMapper(), new Object[]{
				model.getOrderIndex(),
				companyId,
				model.getParentDepartmentId()
		});
		if(d!=null){
			model.setOrderIndex(d.getOrderIndex());
			update(model);
			d.setOrderIndex(oldIndex);
			update(d);
		}
	}

	/**
	 * Refuses while the department has sub-departments or user accounts. After the approved delete
	 * it removes the cache entry and the user mappings for the department, then fires REMOVE with
	 * the model read before deletion.
	 */
	public int delete(Object id) throws AWSException {
		DepartmentModel model=DepartmentCache.getModel((String) id);
		DepartmentCache.reCalPath(model);
		if (DepartmentCache.isExistSubModel((String) id)) {
			throw new AWSDataAccessException("该部门存在子部门，不允许删除");
		} else if (UserCache.getUserListOfDepartment((String) id).hasNext()) {
			throw new AWSDataAccessException("该部门存在账户，不允许删除");
		}
		
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(model, null, OrganizationSyncEvent.REMOVE);
		if (!approve) {
			throw new AWSException("组织变化监听事件阻止了此次操作");
		}
		// The actual row deletion is done by the base DAO.
		int r = super.delete(id);
		if(r>0){
			DepartmentCache.removeModel((String) id);
			OrgDaoFactory.createUserMap().removeByDepartment((String) id);
			OrganizationSyncEvent.executeEvent(null, model, OrganizationSyncEvent.REMOVE);
		}
		return r;
	}

	/**
	 * Reads the row through the base query, not the cache, and is used after updates to get the
	 * stored state.
	 */
	public DepartmentModel getModel(String id) {
		return queryById(id);
	}
	
	public List<DepartmentModelImpl> getList() {
		return query().list();
	}

	/**
	 * The table name comes from the base class for the base name ORGDEPARTMENT.
	 */
	public String entityName() {
		return getEntityNameByVersion("ORGDEPARTMENT");
	}

	public RowMapper<DepartmentModelImpl> rowMapper() {
		return new DepartmentModelMapper();
	}

	/**
	 * Maps a full row to a model. Integer flag columns become true only for the value 1.
	 */
	public static class DepartmentModelMapper implements RowMapper<DepartmentModelImpl> {
		public DepartmentModelImpl mapRow(ResultSet rset, int rowNum) throws SQLException {
			DepartmentModelImpl model = new DepartmentModelImpl();
			model.setId(rset.getString("ID"));
			model.setName(rset.getString("DEPARTMENTNAME"));
			model.setDesc(rset.getString("DEPARTMENTDESC"));
			model.setNo(rset.getString("DEPARTMENTNO"));
			model.setZone(rset.getString("DEPARTMENTZONE"));
			model.setCompanyId(rset.getString("COMPANYID"));
			model.setParentDepartmentId(rset.getString("PARENTDEPARTMENTID"));
			model.setLayer(rset.getInt("LAYER"));
			model.setOrderIndex(rset.getInt("ORDERINDEX"));
			model.setAdministrators(rset.getString("ADMINISTRATORS"));
			model.setWorkCalendar(rset.getString("WORKCANLENDAR"));
			model.setOuterId(rset.getString("OUTERID"));
			model.setUnit(rset.getInt("ISUNIT") == 1);
			model.setExt1(rset.getString("EXT1"));
			model.setExt2(rset.getString("EXT2"));
			model.setExt3(rset.getString("EXT3"));
			model.setExt4(rset.getString("EXT4"));
			model.setExt5(rset.getString("EXT5"));
			model.setType(rset.getString("DEPARTMENTTYPE"));
			model.setClosed(rset.getInt("CLOSED") == 1);
			model.setCloseDate(rset.getTimestamp("CLOSEDATE"));
			model.setBeginDate(rset.getTimestamp("BEGINDATE"));
			model.setEndDate(rset.getTimestamp("ENDDATE"));
			model.setCreateDate(rset.getTimestamp("CREATEDATE"));
			model.setUpdateDate(rset.getTimestamp("UPDATEDATE"));
			return model;
		}
	}

}
