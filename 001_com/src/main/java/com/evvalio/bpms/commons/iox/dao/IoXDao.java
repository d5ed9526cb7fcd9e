/*
 * Stores IoX entries in table SYS_IOX, each with an id, one of four advance types (IOBD, IOC, IOR,
 * IOS) and an order index, and writes to IoXCache after each insert, update or delete that affects
 * at least one row. Deleting looks the entry up in the cache and is refused while any process,
 * active task or archived task still references it. merge moves those references from discarded
 * entries to a main entry in WFC_PROCESS, WFC_TASK and WFH_TASK, then removes the discarded
 * entries from the i18n resource file, the table and the cache. queryUp, queryDown and getMaxIndex
 * read order indexes within one type.
 */
package com.evvalio.bpms.commons.iox.dao;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessInstanceCache;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.iox.cache.IoXCache;
import com.evvalio.bpms.commons.iox.model.IoXModel;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nDao;
import com.evvalio.i18n.I18nRes;
import com.evvalio.i18n.model.I18nModel;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IoXDao extends DaoObject<IoXModel>{
	@Override
	public int insert(IoXModel model)
			throws AWSDataAccessException {
		// Any advance type other than the four accepted here is rejected before SQL runs, so only
		// these four reach the table; a null type fails with a NullPointerException instead.
		if(!model.getAdvanceType().equals("IOBD") && !model.getAdvanceType().equals("IOC")
				&& !model.getAdvanceType().equals("IOR") && !model.getAdvanceType().equals("IOS")){
			throw new AWSIllegalArgumentException("advanceType", "FORMAT", "只允许是InstanceAdvanceExtendConst常量定义的类型");
		}
		// Uses named parameters, so the keys in paraMap must match the :ID, :ADVANCETYPE and
		// :ORDERINDEX placeholders exactly.
		String sql = new StringBuilder("INSERT INTO ")
				.append(entityName())
				.append("(ID").append(",ADVANCETYPE").append(",ORDERINDEX").append(")VALUES")
				.append("(:ID").append(",:ADVANCETYPE").append(",:ORDERINDEX").append(")").toString();
		Map<String,Object> paraMap = new HashMap<String,Object>();
		paraMap.put("ID",model.getId());
		paraMap.put("ADVANCETYPE",model.getAdvanceType());
		paraMap.put("ORDERINDEX",model.getOrderIndex());
		int r = DBSql.update(sql, paraMap);
		// The cache is written only when the insert affected a row, so a failed insert leaves the
		// cache unchanged.
		if(r>0){
			//真实生效时添加进缓存
			IoXCache.putModel(model);
		}
		return r;
	}
	
	public int delete(Object id, String language) throws AWSDataAccessException {
		// The entry is resolved from the cache rather than the table, so a row that exists only in
		// the database is reported as not found.
		IoXModel model = IoXCache.getModel((String)id);
		if(model==null){
			throw new AWSObjectNotFindException(new StringBuilder("IoXModel未找到。id:").append(id).toString());
		}
		// Gets the localized name of the advance type, used in the refusal messages below.
		String i18nName = I18nRes.findValue("com.evvalio.apps.addons.iox", language, model.getAdvanceType());
		String valueId = (String)id;
		// Each type checks its own column through the process, task and history-task query APIs,
		// in that order; the first count above zero throws and stops the delete. A type outside
		// the four skips every check.
		if(model.getAdvanceType().equals("IOBD")){
			//在流程实例中被关联
			if(SDK.getProcessQueryAPI().IOBD(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在流程实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
			//在任务活动实例中被关联
			if(SDK.getTaskQueryAPI().IOBD(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在任务活动实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
			//在任务归档实例中被关联
			if(SDK.getHistoryTaskQueryAPI().IOBD(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在任务归档实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
		}else if(model.getAdvanceType().equals("IOC")){
			//在流程实例中被关联
			if(SDK.getProcessQueryAPI().IOC(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在流程实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
			//在任务活动实例中被关联
			if(SDK.getTaskQueryAPI().IOC(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在任务活动实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
			//在任务归档实例中被关联
			if(SDK.getHistoryTaskQueryAPI().IOC(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在任务归档实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
		}else if(model.getAdvanceType().equals("IOR")){
			//在流程实例中被关联
			if(SDK.getProcessQueryAPI().IOR(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在流程实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
			//在任务活动实例中被关联
			if(SDK.getTaskQueryAPI().IOR(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在任务活动实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
			//在任务归档实例中被关联
			if(SDK.getHistoryTaskQueryAPI().IOR(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在任务归档实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
		}else if(model.getAdvanceType().equals("IOS")){
			//在流程实例中被关联
			if(SDK.getProcessQueryAPI().IOS(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在流程实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
			//在任务活动实例中被关联
			if(SDK.getTaskQueryAPI().IOS(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在任务活动实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
			//在任务归档实例中被关联
			if(SDK.getHistoryTaskQueryAPI().IOS(valueId).count()>0){
				throw new AWSForbiddenException(new StringBuilder("在任务归档实例中").append(i18nName).append("已被关联，操作被拒绝。").toString());
			}
		}
		// Reached only when no reference was found; the cache entry is removed only if a row was
		// actually deleted.
		int r = super.delete(id);
		if(r>0){
			//真实生效后删除缓存
			IoXCache.removeById((String)id);
		}
		return r;
	}

	@Override
	public int update(IoXModel model) throws AWSDataAccessException {
		// Positional parameters; the id is bound twice, once for the SET list and once for the
		// WHERE clause, so the argument order must match the placeholder order.
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE ").append(entityName()).append(" SET ");
		sql.append("ID").append("=?,");
		sql.append("ADVANCETYPE").append("=?,");
		sql.append("ORDERINDEX").append("=?");
		sql.append(" WHERE ").append("ID").append("=?");
		int r = DBSql.update(sql.toString(), new Object[]{
				model.getId()
				,model.getAdvanceType()
				,model.getOrderIndex()
				,model.getId()
		});
		// Replaces the cached model only when the update matched a row.
		if(r>0){
			//真实生效后添加更新缓存
			IoXCache.putModel(model);
		}
		return r;
	}
	
	/**
	 * 将另一个扩展信息(指被删除的扩展信息)合并到该扩展信息中来
	 * @param mainModel
	 * @param deleteList
	 * @param i18nModel
	 * @return
	 */
	public int merge(IoXModel mainModel,List<IoXModel> deleteList,I18nModel i18nModel){
		I18nDao i18nDao = new I18nDao();
		// Resolves the resource.xml file of the iox app's i18n folder; the same file is updated
		// with the merged name and then stripped of each discarded entry's key.
		File file = new File(new StringBuilder(String.valueOf(AppsAPIManager.getInstance().getResourceRealpath("com.evvalio.apps.addons.iox","i18n"))).append("/resource.xml").toString());
		// The i18n file is rewritten before any database work, so it stays changed even if a later
		// SQL step throws.
		i18nDao.update("com.evvalio.apps.addons.iox", file, i18nModel);
		// One connection is shared by all the repointing updates and closed in the finally block
		// whatever happens.
		Connection conn = null;
		try{
			String sql = "";
			conn = DBSql.open();
			// For each discarded entry, every row whose column of that type holds its id is
			// switched to the main entry's id. For example, discarding IOR entry B into A rewrites
			// ior=B to ior=A in all three tables.
			for(IoXModel model:deleteList){
				Map<String,Object> paraMap = new HashMap<String,Object>();
				paraMap.put("mainiox", mainModel.getId());
				paraMap.put("deliox", model.getId());
				
				if(model.getAdvanceType().equals("IOBD")){
					 sql = "update WFC_PROCESS set iobd=:mainiox where iobd=:deliox";
					 DBSql.update(conn, sql, paraMap);
					 // Process rows were changed in the database, so the whole process instance
					 // cache is cleared and no stale iobd/ior/ios/ioc value is served from it.
					 ProcessInstanceCache.removeAll();
				}else if(model.getAdvanceType().equals("IOR")){
					sql = "update WFC_PROCESS set ior=:mainiox where ior=:deliox";
					DBSql.update(conn, sql, paraMap);
					ProcessInstanceCache.removeAll();
				}else if(model.getAdvanceType().equals("IOS")){
					sql = "update WFC_PROCESS set ios=:mainiox where ios=:deliox";
					DBSql.update(conn, sql, paraMap);
					ProcessInstanceCache.removeAll();
				}else if(model.getAdvanceType().equals("IOC")){
					sql = "update WFC_PROCESS set ioc=:mainiox where ioc=:deliox";
					DBSql.update(conn, sql, paraMap);
					ProcessInstanceCache.removeAll();
				}
				// Same repointing for active task rows; no cache is cleared for tasks.
				if(model.getAdvanceType().equals("IOBD")){
					sql = "update WFC_TASK set iobd=:mainiox where iobd=:deliox";
					DBSql.update(conn, sql, paraMap);
				}else if(model.getAdvanceType().equals("IOR")){
					sql = "update WFC_TASK set ior=:mainiox where ior=:deliox";
					DBSql.update(conn, sql, paraMap);
				}else if(model.getAdvanceType().equals("IOS")){
					sql = "update WFC_TASK set ios=:mainiox where ios=:deliox";
					DBSql.update(conn, sql, paraMap);
				}else if(model.getAdvanceType().equals("IOC")){
					sql = "update WFC_TASK set ioc=:mainiox where ioc=:deliox";
					DBSql.update(conn, sql, paraMap);
				}
				
				// Same repointing for archived task rows.
				if(model.getAdvanceType().equals("IOBD")){
					 sql = "update WFH_TASK set iobd=:mainiox where iobd=:deliox";
					 DBSql.update(conn, sql, paraMap);
				}else if(model.getAdvanceType().equals("IOR")){
					sql = "update WFH_TASK set ior=:mainiox where ior=:deliox";
					DBSql.update(conn, sql, paraMap);
				}else if(model.getAdvanceType().equals("IOS")){
					sql = "update WFH_TASK set ios=:mainiox where ios=:deliox";
					DBSql.update(conn, sql, paraMap);
				}else if(model.getAdvanceType().equals("IOC")){
					sql = "update WFH_TASK set ioc=:mainiox where ioc=:deliox";
					DBSql.update(conn, sql, paraMap);
				}
				// Removes the discarded entry's key from the i18n resource file.
				i18nDao.delete("com.evvalio.apps.addons.iox", file,model.getId());
				// Calls the inherited single-argument delete, not delete(Object, String), so the
				// reference checks are not run here; the references were already moved above.
				delete(model.getId());
				// Evicts the discarded entry from the cache directly, since the inherited delete
				// does not touch IoXCache.
				IoXCache.getCache().remove(model.getId());
			}
		}catch(Exception e){
			// Any failure, including one partway through the list, surfaces as
			// AWSDataAccessException; entries handled before the failure stay processed.
			throw new AWSDataAccessException(e);
		}finally{
			DBSql.close(conn);
		}
		// Returns 1 whenever no exception was thrown, whatever the number of rows changed.
		return 1;
	}
	
	private class Mapper implements RowMapper<IoXModel>{

		@Override
		public IoXModel mapRow(ResultSet rset, int rowNum)
				throws SQLException {
			IoXModel model = new IoXModel();
			// A failed column read is printed and swallowed, so the caller gets a model with only
			// the fields read before the failure.
			try {
				model.setId(rset.getString("ID"));
				model.setAdvanceType(rset.getString("ADVANCETYPE"));
				model.setOrderIndex(rset.getInt("ORDERINDEX"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return model;
		}
		
	}
	
	/**
	 * 获取第一个orderIndex小于传入值的信息
	 * @param id 主键
	 * @param orderIndex 索引
	 * @param advancetype 类型
	 * @return
	 */
	public IoXModel queryUp(String id,int orderIndex,String advancetype) throws AWSDataAccessException {
		// Sorting descending puts the entry with the nearest lower index first. With indexes 1, 3
		// and 5 and orderIndex 5, the first row is the one at 3.
		String sql = new StringBuilder("select * from ").append(entityName())
				.append(" where orderindex<? and ")
				.append("ADVANCETYPE")
				.append("=? order by orderindex desc").toString();
		return DBSql.getObject(sql, rowMapper(), orderIndex,advancetype);
	}
	
	/**
	 * 获取第一个orderIndex大于传入值的信息
	 * @param id 主键
	 * @param orderIndex 索引
	 * @param advancetype 类型
	 * @return
	 */
	public IoXModel queryDown(String id,int orderIndex,String advancetype)throws AWSDataAccessException {
		String sql = new StringBuilder("select * from ").append(entityName())
				.append(" where orderindex>? and ")
				.append("ADVANCETYPE")
				.append("=? order by orderindex asc").toString();
		// Ascending order puts the nearest higher index first; with indexes 1, 3 and 5 and
		// orderIndex 3, the first row is the one at 5.
		return DBSql.getObject(sql, rowMapper(), orderIndex,advancetype);
	}

	@Override
	public String entityName() {
		return "SYS_IOX";
	}

	@Override
	public RowMapper<IoXModel> rowMapper() {
		// A new mapper is created for each call; it holds no state.
		return new Mapper();
	}

	/**
	 * 获取指定IO类型最大的orderIndex
	 * @param advanceType
	 * @return
	 */
	public int getMaxIndex(String advanceType){
		// MAX over the rows of one advance type; DBSql.getInt turns the single result into the int
		// returned.
		String sql = new StringBuilder("SELECT MAX(ORDERINDEX) FROM ").append(entityName()).append(" WHERE ADVANCETYPE=:ADVANCETYPE").toString();
		Object[] args=new Object[]{advanceType};
		return DBSql.getInt(sql, args);
	}
}
