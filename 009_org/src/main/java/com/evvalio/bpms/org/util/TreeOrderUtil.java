/*
 * Reorders rows of the ORGDEPARTMENT, ORGCOMPANY, ORGUSER, VORGDEPT and VORGUSER tables by
 * rewriting ORDERINDEX when a source record is placed just above or just below a dest record. Each
 * public sort method has a private builder that selects the rows lying between source and dest,
 * ordered in the direction of travel. The method walks those rows and moves each into the slot of
 * the row before it, starting from the source's slot. It then gives the source the last slot freed
 * and reloads the matching cache. The five pairs share no state; each call creates its own DAO and
 * counter.
 */
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.commons.database.RowCallbackHandler;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.dao.Company;
import com.evvalio.bpms.org.dao.Department;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.User;
import com.evvalio.bpms.org.dao.VDept;
import com.evvalio.bpms.org.dao.VOrgDaoFactory;
import com.evvalio.bpms.org.dao.VUser;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.model.impl.CompanyModelImpl;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.model.impl.VDeptModelImpl;
import com.evvalio.bpms.org.model.impl.VUserModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 树排序工具类
 */
public class TreeOrderUtil {

	/**
	 * Picks rows by ORDERINDEX range, limited to dest's siblings (same parent, company and layer);
	 * source's own row is never included. With isAbove the range includes dest only when moving
	 * up. Without isAbove it includes dest only when moving down. Example: source 5, dest 2,
	 * isAbove selects 4, 3, 2 in descending order. Equal indexes fall into the down branch, and
	 * both down ranges are then empty.
	 */
	private static String getDepartmentSortSql(DepartmentModel source,DepartmentModel dest,boolean isAbove) {
		StringBuilder sb = new StringBuilder();
		String index = "ORDERINDEX";
		sb.append("select * from ORGDEPARTMENT where ");
		// The sibling filter comes from dest, not source. Rows are only renumbered inside dest's
		// group.
		String condition = (" and PARENTDEPARTMENTID='"+dest.getParentDepartmentId()+"' and COMPANYID='"+dest.getCompanyId()+"' and LAYER='"+dest.getLayer()+"'");
		if(isAbove) {
			if(source.getOrderIndex()>dest.getOrderIndex()) {
				//向上移动
				sb.append(index+">="+dest.getOrderIndex());
				sb.append(" and "+index+"<"+source.getOrderIndex());
				sb.append(condition);
				sb.append(" order by "+index+" desc ");
				
			} else {
				//向下移动
				sb.append(index+">"+source.getOrderIndex());
				sb.append(" and "+index+"<"+dest.getOrderIndex());
				sb.append(condition);
				sb.append(" order by "+index);
			}
			
		} else {
			// Moving below a higher row excludes dest, so dest keeps its slot. Example: source 5,
			// dest 2 selects 4, 3.
			if(source.getOrderIndex()>dest.getOrderIndex()) {
				//向上移动
				sb.append(index+">"+dest.getOrderIndex());
				sb.append(" and "+index+"<"+source.getOrderIndex());
				sb.append(condition);
				sb.append(" order by "+index+" desc ");
				
			} else {
				//向下移动
				sb.append(index+">"+source.getOrderIndex());
				// Moving below a lower row includes dest, so dest shifts up one slot. Example:
				// source 2, dest 5 selects 3, 4, 5.
				sb.append(" and "+index+"<="+dest.getOrderIndex());
				sb.append(condition);
				sb.append(" order by "+index);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * The query runs first; the source update and cache reload run after it. The source must be a
	 * DepartmentModelImpl, because it is cast before it is updated. Its order index is changed on
	 * the passed object itself.
	 */
	public static void sortDepartment(DepartmentModel source,DepartmentModel dest,boolean isAbove) throws AWSDataAccessException {
		String sql = getDepartmentSortSql(source,dest,isAbove);
		RowMapper<DepartmentModelImpl> departMapper = new Department.DepartmentModelMapper();
		Department departDao = OrgDaoFactory.createDepartment();
		// AtomicInteger acts as a mutable holder that the anonymous callback can change, since a
		// captured local must be effectively final. It always holds the slot freed by the last row
		// moved.
		AtomicInteger index = new AtomicInteger(source.getOrderIndex());
		/**
		 * 查询出源节点与目标节点之间需要移动位置的部门集合，进行位置上的调整
		 */
		try {
			DBSql.query(sql,new RowCallbackHandler(){
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					// Each row takes the slot currently held in index, and its old slot becomes
					// the next one to hand out. Example: source 5, dest 2, isAbove: row 4 becomes
					// 5, 3 becomes 4, 2 becomes 3, leaving index at 2.
					DepartmentModelImpl targetModel = departMapper.mapRow(rs, 0);
					int tempIndex = targetModel.getOrderIndex();
					targetModel.setOrderIndex(index.get());
					index.set(tempIndex);
					departDao.update(targetModel);
				}
				
			});
		} catch (AWSDataAccessException e) {
			// A query failure is printed and passed on to the caller, so the source update and
			// cache reload below do not run.
			e.printStackTrace();
			throw e;
		}
		
		
		// If no rows matched, index still equals the source's index, so nothing is written.
		// Example: source 2, dest 3, isAbove is already in place. Otherwise the source takes the
		// last freed slot, 2 in the example above.
		if(source.getOrderIndex()!=index.get()) {
			((DepartmentModelImpl)source).setOrderIndex(index.get());
			departDao.update(((DepartmentModelImpl)source));
		}
		//刷新部门缓存
		DepartmentCache.getCache().reload(true);
	}
	
	/**
	 * Same range rules as the department builder, but with no sibling filter. Every company row in
	 * the range is renumbered.
	 */
	private static String getCompanySortSql(CompanyModel source,CompanyModel dest,boolean isAbove) {
		StringBuilder sb = new StringBuilder();
		String index = "ORDERINDEX";
		sb.append("select * from ORGCOMPANY where ");
		if(isAbove) {
			if(source.getOrderIndex()>dest.getOrderIndex()) {
				//向上移动
				sb.append(index+">="+dest.getOrderIndex());
				sb.append(" and "+index+"<"+source.getOrderIndex());
				sb.append(" order by "+index+" desc ");
				
			} else {
				//向下移动
				sb.append(index+">"+source.getOrderIndex());
				sb.append(" and "+index+"<"+dest.getOrderIndex());
				sb.append(" order by "+index);
			}
			
		} else {
			if(source.getOrderIndex()>dest.getOrderIndex()) {
				//向上移动
				sb.append(index+">"+dest.getOrderIndex());
				sb.append(" and "+index+"<"+source.getOrderIndex());
				sb.append(" order by "+index+" desc ");
				
			} else {
				//向下移动
				sb.append(index+">"+source.getOrderIndex());
				sb.append(" and "+index+"<="+dest.getOrderIndex());
				sb.append(" order by "+index);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Follows the same steps as sortDepartment, with the row mapper taken from the company DAO.
	 * There is no catch here, so a query failure reaches the caller directly and skips the update
	 * and reload. The source must be a CompanyModelImpl.
	 */
	public static void sortCompany(CompanyModel source,CompanyModel dest,boolean isAbove) {
		String sql = getCompanySortSql(source,dest,isAbove);
		Company companyDao = OrgDaoFactory.createCompany();
		AtomicInteger index = new AtomicInteger(source.getOrderIndex());
		/**
		 * 查询出源节点与目标节点之间需要移动位置的单位集合，进行位置上的调整
		 */
		DBSql.query(sql,new RowCallbackHandler(){
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// The same slot hand-off as the department callback: the row takes index, and
				// index takes the row's old value.
				CompanyModelImpl targetModel = companyDao.rowMapper().mapRow(rs, 0);
				int tempIndex = targetModel.getOrderIndex();
				targetModel.setOrderIndex(index.get());
				index.set(tempIndex);
				companyDao.update(targetModel);
			}
			
		});
		
		// Reached only after the whole result set has been walked. index then holds the lowest
		// freed slot when moving up, or the highest when moving down.
		if(source.getOrderIndex()!=index.get()) {
			((CompanyModelImpl)source).setOrderIndex(index.get());
			companyDao.update(((CompanyModelImpl)source));
		}
		
		// The reload comes after all updates, so the cache sees the final order.
		CompanyCache.getCache().reload(true);
	}
	
	
	/**
	 * Same range rules, limited to users whose DEPARTMENTID equals dest's. The closing quote of
	 * the department value is written at the start of the next append.
	 */
	private static String getUserSortSql(UserModel source,UserModel dest,boolean isAbove) {
		StringBuilder sb = new StringBuilder();
		String index = "ORDERINDEX";
		sb.append("select * from ORGUSER where ");
		if(isAbove) {
			if(source.getOrderIndex()>dest.getOrderIndex()) {
				//向上移动
				sb.append(index+">="+dest.getOrderIndex());
				sb.append(" and "+index+"<"+source.getOrderIndex());
				sb.append(" and DEPARTMENTID='"+dest.getDepartmentId());
				sb.append("' order by "+index+" desc ");
				
			} else {
				//向下移动
				sb.append(index+">"+source.getOrderIndex());
				sb.append(" and "+index+"<"+dest.getOrderIndex());
				sb.append(" and DEPARTMENTID='"+dest.getDepartmentId());
				sb.append("' order by "+index);
			}
			
		} else {
			if(source.getOrderIndex()>dest.getOrderIndex()) {
				//向上移动
				sb.append(index+">"+dest.getOrderIndex());
				sb.append(" and "+index+"<"+source.getOrderIndex());
				sb.append(" and DEPARTMENTID='"+dest.getDepartmentId());
				sb.append("' order by "+index+" desc ");
				
			} else {
				//向下移动
				sb.append(index+">"+source.getOrderIndex());
				sb.append(" and "+index+"<="+dest.getOrderIndex());
				sb.append(" and DEPARTMENTID='"+dest.getDepartmentId());
				sb.append("' order by "+index);
			}
		}
		return sb.toString();
	}
	
	/**
	 * The source must be a UserModelImpl. Only users in dest's department are shifted, while the
	 * source simply receives the freed slot.
	 */
	public static void sortUser(UserModel source,UserModel dest,boolean isAbove) {
		String sql = getUserSortSql(source,dest,isAbove);
		User userDao = OrgDaoFactory.createUser();
		AtomicInteger index = new AtomicInteger(source.getOrderIndex());
		/**
		 * 查询出源节点与目标节点之间需要移动位置的用户集合，进行位置上的调整
		 */
		DBSql.query(sql,new RowCallbackHandler(){
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				UserModelImpl targetModel = userDao.rowMapper().mapRow(rs, 0);
				int tempIndex = targetModel.getOrderIndex();
				targetModel.setOrderIndex(index.get());
				index.set(tempIndex);
				userDao.update(targetModel);
			}
			
		});
		// Example for moving below a lower user: source 2, dest 5 moves 3, 4, 5 to 2, 3, 4. The
		// source then gets 5, just after dest.
		if(source.getOrderIndex()!=index.get()) {
			((UserModelImpl)source).setOrderIndex(index.get());
			userDao.update(((UserModelImpl)source));
		}
		//刷新用户缓存
		UserCache.getCache().reload(true);
	}
	
	/**
	 * Same range rules as departments, filtered by dest's parent id and unit id. Unlike
	 * ORGDEPARTMENT, no layer column is used.
	 */
	private static String getVDeptSortSql(VDeptModel source,VDeptModel dest,boolean isAbove) {
		StringBuilder sb = new StringBuilder();
		String index = "ORDERINDEX";
		sb.append("select * from VORGDEPT where ");
		// Unlike the department filter, a trailing space ends this condition. The order clause
		// that follows adds its own leading space, so either form joins correctly.
		String condition = (" and PARENTDEPARTMENTID='"+dest.getParentId()+"' and UNITID='"+dest.getUnitId()+"' ");
		if(isAbove) {
			if(source.getOrderIndex()>dest.getOrderIndex()) {
				//向上移动
				sb.append(index+">="+dest.getOrderIndex());
				sb.append(" and "+index+"<"+source.getOrderIndex());
				sb.append(condition);
				sb.append(" order by "+index+" desc ");
				
			} else {
				//向下移动
				sb.append(index+">"+source.getOrderIndex());
				sb.append(" and "+index+"<"+dest.getOrderIndex());
				sb.append(condition);
				sb.append(" order by "+index);
			}
			
		} else {
			if(source.getOrderIndex()>dest.getOrderIndex()) {
				//向上移动
				sb.append(index+">"+dest.getOrderIndex());
				sb.append(" and "+index+"<"+source.getOrderIndex());
				sb.append(condition);
				sb.append(" order by "+index+" desc ");
				
			} else {
				//向下移动
				sb.append(index+">"+source.getOrderIndex());
				sb.append(" and "+index+"<="+dest.getOrderIndex());
				sb.append(condition);
				sb.append(" order by "+index);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Uses the VOrgDaoFactory DAO. The mapped row is cast to VDeptModelImpl, and the source must
	 * be one as well.
	 */
	public static void sortVDept(VDeptModel source,VDeptModel dest,boolean isAbove) {
		String sql = getVDeptSortSql(source,dest,isAbove);
		VDept vDeptDao = VOrgDaoFactory.createDepartment();
		AtomicInteger index = new AtomicInteger(source.getOrderIndex());
		/**
		 * 查询出源节点与目标节点之间需要移动位置的部门集合，进行位置上的调整
		 */
		DBSql.query(sql,new RowCallbackHandler(){
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// The row mapper's result is cast to VDeptModelImpl before its order index is
				// swapped and it is written back.
				VDeptModelImpl targetModel = (VDeptModelImpl) vDeptDao.rowMapper().mapRow(rs, 0);
				int tempIndex = targetModel.getOrderIndex();
				targetModel.setOrderIndex(index.get());
				index.set(tempIndex);
				vDeptDao.update(targetModel);
			}
			
		});
		// Example for moving below a higher row: source 5, dest 2 moves 4, 3 to 5, 4. The source
		// gets 3, just after dest.
		if(source.getOrderIndex()!=index.get()) {
			((VDeptModelImpl)source).setOrderIndex(index.get());
			vDeptDao.update(((VDeptModelImpl)source));
		}
		//刷新部门缓存
		VDeptCache.getCache().reload(true);
	}
	
	
	/**
	 * Same range rules as users, but over VORGUSER. The department comes from dest.getDeptId().
	 */
	private static String getVUserSortSql(VUserModel source,VUserModel dest,boolean isAbove) {
		StringBuilder sb = new StringBuilder();
		String index = "ORDERINDEX";
		sb.append("select * from VORGUSER where ");
		if(isAbove) {
			if(source.getOrderIndex()>dest.getOrderIndex()) {
				//向上移动
				sb.append(index+">="+dest.getOrderIndex());
				sb.append(" and "+index+"<"+source.getOrderIndex());
				sb.append(" and DEPARTMENTID='"+dest.getDeptId());
				sb.append("' order by "+index+" desc ");
				
			} else {
				//向下移动
				sb.append(index+">"+source.getOrderIndex());
				sb.append(" and "+index+"<"+dest.getOrderIndex());
				sb.append(" and DEPARTMENTID='"+dest.getDeptId());
				sb.append("' order by "+index);
			}
			
		} else {
			if(source.getOrderIndex()>dest.getOrderIndex()) {
				//向上移动
				sb.append(index+">"+dest.getOrderIndex());
				sb.append(" and "+index+"<"+source.getOrderIndex());
				sb.append(" and DEPARTMENTID='"+dest.getDeptId());
				sb.append("' order by "+index+" desc ");
				
			} else {
				//向下移动
				sb.append(index+">"+source.getOrderIndex());
				sb.append(" and "+index+"<="+dest.getOrderIndex());
				sb.append(" and DEPARTMENTID='"+dest.getDeptId());
				sb.append("' order by "+index);
			}
		}
		return sb.toString();
	}
	
	/**
	 * The last of the five variants. A VUserModelImpl source is required, and the counter logic is
	 * the same as in the other four.
	 */
	public static void sortVUser(VUserModel source,VUserModel dest,boolean isAbove) {
		String sql = getVUserSortSql(source,dest,isAbove);
		VUser vUserDao = VOrgDaoFactory.createUser();
		AtomicInteger index = new AtomicInteger(source.getOrderIndex());
		/**
		 * 查询出源节点与目标节点之间需要移动位置的用户集合，进行位置上的调整
		 */
		DBSql.query(sql,new RowCallbackHandler(){
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// The cast matches the one in sortVDept. Each row is written back as soon as it is
				// shifted.
				VUserModelImpl targetModel = (VUserModelImpl) vUserDao.rowMapper().mapRow(rs, 0);
				int tempIndex = targetModel.getOrderIndex();
				targetModel.setOrderIndex(index.get());
				index.set(tempIndex);
				vUserDao.update(targetModel);
			}
			
		});
		// Example for moving above a lower row: source 2, dest 5, isAbove moves 3, 4 to 2, 3. The
		// source gets 4, just before dest.
		if(source.getOrderIndex()!=index.get()) {
			((VUserModelImpl)source).setOrderIndex(index.get());
			vUserDao.update(((VUserModelImpl)source));
		}
		//刷新用户缓存
		VUserCache.getCache().reload(true);
	}
}
