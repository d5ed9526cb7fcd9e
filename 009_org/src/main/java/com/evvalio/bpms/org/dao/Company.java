/*
 * Data access for company rows, keeping CompanyCache and organization sync listeners in step with
 * each write. Insert, update and delete first ask
 * OrganizationSyncEvent.beforeOperationExecuteEvent for approval and throw if refused. They then
 * write the row, refresh the cache and fire the matching after-event. closeCompany, activeCompany
 * and the two index moves all route their changes through doUpdate, the index moves by swapping
 * ORDERINDEX between two companies. getInstance also rewrites the default company's name to match
 * Quota before listing all rows.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.event.OrganizationSyncEvent;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.impl.CompanyModelImpl;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Company extends OrgDaoObject<CompanyModelImpl> {
	/**
	 * Opens its own connection and closes it in finally even when insert throws; the two-argument
	 * form lets a caller supply a connection instead.
	 */
	public int insert(CompanyModelImpl obj) throws AWSException {
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = insert(con, obj);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

	public int insert(Connection con, CompanyModelImpl obj) throws AWSException {
		CompanyModelImpl model = obj;
		if (UtilString.isEmpty(model.getName())) {
			throw new AWSIllegalArgumentException("单位名称", "EMPT");
		}
		// A caller-supplied id is kept; only an empty one is replaced with a new UUID.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		// New companies go to the end: the cache's highest ORDERINDEX plus one, e.g. 4 when
		// existing indexes are 1 to 3. Any index set by the caller is overwritten.
		model.setOrderIndex(getMaxIndex());
		model.setCreateDate(new Timestamp(System.currentTimeMillis()));
		model.setUpdateDate(model.getCreateDate());

		Map<String, Object> paraMap = new HashMap();
		paraMap.put("ID", model.getId());
		paraMap.put("COMPANYNAME", model.getName());
		paraMap.put("COMPANYDESC", model.getDesc());
		paraMap.put("COMPANYTYPE", model.getType());
		paraMap.put("COMPANYNO", model.getNo());
		paraMap.put("ORDERINDEX", model.getOrderIndex());
		paraMap.put("LOOKANDFEEL", model.getLookAndFeel());
		paraMap.put("WORKCANLENDAR", model.getWorkCalendar());
		paraMap.put("EXT1", model.getExt1());
		paraMap.put("EXT2", model.getExt2());
		paraMap.put("EXT3", model.getExt3());
		paraMap.put("EXT4", model.getExt4());
		paraMap.put("EXT5", model.getExt5());
		paraMap.put("CLOSED", Integer.valueOf(model.isClosed() ? 1 : 0));

		paraMap.put("BEGINDATE", model.getBeginDate());
		paraMap.put("ENDDATE", model.getEndDate());
		paraMap.put("CREATEDATE", model.getCreateDate());
		paraMap.put("UPDATEDATE", model.getUpdateDate());

		// Approval is asked after the model has been given its id, index and dates but before any
		// SQL, so a veto leaves the database unchanged while the passed model keeps those values.
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(null, model, OrganizationSyncEvent.ADD);
		if (!approve) {
			throw new AWSException("组织变化监听事件阻止了此次操作");
		}
		String sql = DBSql.getInsertStatement(entityName(), paraMap);

		int r = DBSql.update(con, sql, paraMap);
		// A refreshCache entry in the DAO params, if present, must be a Boolean. False skips both
		// the cache put and the after-event, so neither the cache nor listeners learn of the new
		// row from here.
		boolean refreshCache = true;
		if (getParams().containsKey("refreshCache")) {
			refreshCache = ((Boolean) getParams().get("refreshCache")).booleanValue();
		}
		if ((r > 0) && (refreshCache)) {
			CompanyCache.putModel(model);
			// Listeners receive a new CompanyModelImpl filled by setModel rather than the instance
			// just put in the cache.
			CompanyModelImpl newModel = new CompanyModelImpl();
			newModel.setModel(model);
			OrganizationSyncEvent.executeEvent(null, newModel, OrganizationSyncEvent.ADD);
		}
		return r;
	}

	public int update(CompanyModelImpl obj) throws AWSException {
		return doUpdate(obj);
	}

	private int doUpdate(CompanyModelImpl obj) throws AWSException {
		CompanyModelImpl model = obj;
		if (UtilString.isEmpty(model.getName())) {
			throw new AWSIllegalArgumentException("单位名称", "EMPT");
		}
		// The fixed default company may be updated but never saved as closed; closeCompany reaches
		// this check too through doUpdate.
		if ((obj.getId().equals("8911e732-b42a-4556-853f-ad32761bcbee")) && (obj.isClosed())) {
			throw new AWSForbiddenException("系统默认单位不允许注销");
		}

		// Every column except ID and CREATEDATE is set, so fields left null on the model are
		// written as null. The bind array below must follow this exact order, with ID last for the
		// WHERE clause.
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(entityName());
		sql.append(" SET ").append("COMPANYNAME").append("=?,");
		sql.append("COMPANYDESC").append("=?,");
		sql.append("COMPANYTYPE").append("=?,");
		sql.append("COMPANYNO").append("=?,");
		sql.append("ORDERINDEX").append("=?,");
		sql.append("LOOKANDFEEL").append("=?,");
		sql.append("EXT1").append("=?,");
		sql.append("EXT2").append("=?,");
		sql.append("EXT3").append("=?,");
		sql.append("EXT4").append("=?,");
		sql.append("EXT5").append("=?,");
		sql.append("CLOSED").append("=?,");
		sql.append("CLOSEDATE").append("=?,");

		sql.append("BEGINDATE").append("=?,");
		sql.append("ENDDATE").append("=?,");
		sql.append("UPDATEDATE").append("=?,");
		sql.append("WORKCANLENDAR=? ");
		sql.append(" WHERE ");
		sql.append("ID").append("=?");

		// The previous state for listeners comes from the cache, not the database, and is placed
		// in a new object.
		CompanyModelImpl oldModel = new CompanyModelImpl();
		oldModel.setModel(CompanyCache.getModel(model.getId()));
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(oldModel, model, OrganizationSyncEvent.MODIFY);
		if (!approve) {
			throw new AWSException("组织变化监听事件阻止了此次操作");
		}
		int r = 0;
		try {
			// UPDATEDATE is stamped only after approval, just before the write.
			model.setUpdateDate(new Timestamp(System.currentTimeMillis()));
			r = DBSql.update(sql.toString(), new Object[] { model.getName(), model.getDesc(), model.getType(),
					model.getNo(), Integer.valueOf(model.getOrderIndex()), model.getLookAndFeel(), model.getExt1(),
					model.getExt2(), model.getExt3(), model.getExt4(), model.getExt5(),
					Integer.valueOf(model.isClosed() ? 1 : 0), model.getCloseDate(), model.getBeginDate(),
					model.getEndDate(), model.getUpdateDate(), model.getWorkCalendar(), model.getId() });
		} finally {
			// The refresh sits in finally but needs r > 0, and r stays 0 if the update throws, so
			// a failure leaves the cache untouched. On success the row is re-read from the
			// database, so the cache and the after-event hold what was stored.
			if (r > 0) {
				CompanyModel cmodel = getModel(model.getId());
				CompanyCache.updateModel(cmodel);
				CompanyModelImpl newModel = new CompanyModelImpl();
				newModel.setModel(cmodel);
				OrganizationSyncEvent.executeEvent(oldModel, newModel, OrganizationSyncEvent.MODIFY);
			}
		}
		return r;
	}

	/**
	 * Acts only on a cached, open company; an unknown or already closed id does nothing. A copy is
	 * edited, and the cached entry is then replaced by doUpdate's re-read.
	 */
	public void closeCompany(String id) {
		if (id.equals("8911e732-b42a-4556-853f-ad32761bcbee")) {
			throw new AWSForbiddenException("系统默认单位不允许注销");
		}
		CompanyModelImpl model = (CompanyModelImpl) CompanyCache.getModel(id);
		if ((model != null) && (!model.isClosed())) {
			CompanyModelImpl copy = new CompanyModelImpl();
			copy.setModel(model);
			model = copy;
			model.setClosed(true);
			model.setCloseDate(new Timestamp(System.currentTimeMillis()));
			doUpdate(model);
		}
	}

	/**
	 * Reopens a cached, closed company and clears its close date; unlike closeCompany it has no
	 * default-company check.
	 */
	public void activeCompany(String id) {
		CompanyModelImpl model = (CompanyModelImpl) CompanyCache.getModel(id);
		if ((model != null) && (model.isClosed())) {
			CompanyModelImpl copy = new CompanyModelImpl();
			copy.setModel(model);
			model = copy;
			model.setClosed(false);
			model.setCloseDate(null);
			doUpdate(model);
		}
	}

	/**
	 * Refuses the default company and any company that DepartmentCache lists departments for; only
	 * then are listeners asked, the row deleted through the superclass and the cache entry
	 * removed.
	 */
	public int delete(Object oid) throws AWSException {
		String id = (String) oid;
		if (id.equals("8911e732-b42a-4556-853f-ad32761bcbee")) {
			throw new AWSForbiddenException("系统默认单位不允许删除");
		}
		List<DepartmentModel> list = DepartmentCache.getListOfCompany(id);
		if (list.size() > 0) {
			throw new AWSDataAccessException("单位存在部门不允许删除");
		}
		CompanyModel model = CompanyCache.getModel(id);
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(model, null, OrganizationSyncEvent.REMOVE);
		if (!approve) {
			throw new AWSException("组织变化监听事件阻止了此次操作");
		}
		int r = super.delete(id);
		if (r > 0) {
			CompanyCache.removeModel(id);
			// The after-event receives the model read from the cache before the delete, as the new
			// value: the only one that the sync adapter is given.
			OrganizationSyncEvent.executeEvent(null, model, OrganizationSyncEvent.REMOVE);
		}
		return r;
	}

	/**
	 * Swaps ORDERINDEX with the next company down. The query sorts ascending, so the nearest
	 * larger index comes first; e.g. indexes 2 and 5 with nothing between become 5 and 2. The last
	 * company finds no row and nothing changes. Each side is saved by its own update, so listeners
	 * see two MODIFY events.
	 */
	public void downIndex(String id) {
		CompanyModelImpl model = (CompanyModelImpl) CompanyCache.getModel(id);
		int oldIndex = model.getOrderIndex();
		String sql = "select * from " + entityName() + " where ORDERINDEX>" + model.getOrderIndex() + " order by ORDERINDEX asc";

		CompanyModelImpl targetModel = null;
		try {
			targetModel = DBSql.getObject(sql, new CompanyModelMapper(), new Object[0]);
		} catch (AWSDataAccessException e) {
			// Any data access failure in the lookup is replaced by a new exception with a fixed
			// message.
			throw new AWSDataAccessException("向下排序一个单位显示位置时被拒绝");
		}
		if (targetModel != null) {
			model.setOrderIndex(targetModel.getOrderIndex());
			update(model);
			targetModel.setOrderIndex(oldIndex);
			update(targetModel);
		}
	}

	/**
	 * Same as downIndex in the other direction: descending order puts the nearest smaller index
	 * first, and the first company has no row to swap with.
	 */
	public void upIndex(String id) {
		CompanyModelImpl model = (CompanyModelImpl) CompanyCache.getModel(id);
		int oldIndex = model.getOrderIndex();
		String sql = "select * from " + entityName() + " where ORDERINDEX<" + model.getOrderIndex()
				+ " order by ORDERINDEX desc";

		CompanyModelImpl targetModel = null;
		try {
			targetModel = DBSql.getObject(sql, new CompanyModelMapper(), new Object[0]);
		} catch (AWSDataAccessException e) {
			throw new AWSDataAccessException("向下排序一个单位显示位置时被拒绝");
		}
		if (targetModel != null) {
			model.setOrderIndex(targetModel.getOrderIndex());
			update(model);
			targetModel.setOrderIndex(oldIndex);
			update(targetModel);
		}
	}

	/**
	 * Reads the database through queryById, not the cache; doUpdate relies on this to refresh the
	 * cache with the stored row.
	 */
	public CompanyModel getModel(String id) {
		return (CompanyModel) queryById(id);
	}

	public List<CompanyModel> getInstance() {
		return getInstance("ORDERINDEX");
	}

	/**
	 * Fails when the default company row is missing, and renames it to Quota.getCompanyName() when
	 * the names differ. That rename targets ORGCOMPANY directly rather than entityName(), with no
	 * events or cache update. The rows are then returned sorted ascending by the given column.
	 */
	public List<CompanyModel> getInstance(String sortname) {
		CompanyModel companyModel = getModel("8911e732-b42a-4556-853f-ad32761bcbee");
		if (companyModel == null) {
			throw new AWSObjectNotFindException(
					"单位[8911e732-b42a-4556-853f-ad32761bcbee]必须存在，但当前已找不到。可以被外部误删除，请及时恢复并重启服务！");
		}
		if (!companyModel.getName().equals(Quota.getCompanyName())) {
			HashMap<String, Object> param = new HashMap();
			param.put("ID", "8911e732-b42a-4556-853f-ad32761bcbee");
			param.put("COMPANYNAME", Quota.getCompanyName());

			String sql = "UPDATE ORGCOMPANY SET COMPANYNAME=:COMPANYNAME WHERE ID=:ID";
			DBSql.update(sql, param);
		}

		return new ArrayList<CompanyModel>(query().orderBy(sortname).asc().list());
	}

	private int getMaxIndex() {
		int maxIndex = CompanyCache.getMaxOrderIndex();
		return maxIndex + 1;
	}

	/**
	 * Maps one result row to a model column by column; CLOSED is true only for the value 1, so any
	 * other number reads as open.
	 */
	private class CompanyModelMapper implements RowMapper<CompanyModelImpl> {
		private CompanyModelMapper() {
		}

		public CompanyModelImpl mapRow(ResultSet rset, int rowNum) throws SQLException {
			CompanyModelImpl model = new CompanyModelImpl();
			model.setId(rset.getString("ID"));
			model.setName(rset.getString("COMPANYNAME"));
			model.setNo(rset.getString("COMPANYNO"));
			model.setDesc(rset.getString("COMPANYDESC"));
			model.setType(rset.getString("COMPANYTYPE"));
			model.setOrderIndex(rset.getInt("ORDERINDEX"));
			model.setLookAndFeel(rset.getString("LOOKANDFEEL"));
			model.setWorkCalendar(rset.getString("WORKCANLENDAR"));
			model.setExt1(rset.getString("EXT1"));
			model.setExt2(rset.getString("EXT2"));
			model.setExt3(rset.getString("EXT3"));
			model.setExt4(rset.getString("EXT4"));
			model.setExt5(rset.getString("EXT5"));
			model.setClosed(rset.getInt("CLOSED") == 1);
			model.setCloseDate(rset.getTimestamp("CLOSEDATE"));

			model.setBeginDate(rset.getTimestamp("BEGINDATE"));
			model.setEndDate(rset.getTimestamp("ENDDATE"));
			model.setCreateDate(rset.getTimestamp("CREATEDATE"));
			model.setUpdateDate(rset.getTimestamp("UPDATEDATE"));
			return model;
		}
	}

	/**
	 * All statements here except the rename in getInstance use this resolved name rather than
	 * ORGCOMPANY directly.
	 */
	public String entityName() {
		return getEntityNameByVersion("ORGCOMPANY");
	}

	public RowMapper<CompanyModelImpl> rowMapper() {
		return new CompanyModelMapper();
	}
}
