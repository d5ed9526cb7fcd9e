/*
 * Keeps user mapping records (UserMapModel) in memory keyed by record id, with a second index that
 * groups records by user UID. Each static helper reaches the live instance through CacheManager,
 * and takes the design-version cache (UserMapDesignCache) when isDesignVersion() is true. Lookups
 * by user go through the index. Lookups by department, by role or by department-role pair scan
 * every entry. The bulk removals first collect the matching records and then remove each by id. A
 * reload fills a fresh instance from the user map DAO and registers it with CacheManager only
 * after loading finishes.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.version.UserMapDesignCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.DepartmentRoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserMapCache extends OrgCache<String, UserMapModel> {

	public UserMapCache(CachePluginProfile configuration) {
		super(configuration);
		// Registering the UID index here, before any put, lets getMapListOfUser look records up by
		// user without scanning the whole cache.
		this.registeIndex(UserMapUserIndex.class, new UserMapUserIndex());
	}

	public static void putModel(UserMapModel model) {
		getCache().put(model.getId(), model);
	}

	/**
	 * An update is a plain put under the same id, so it replaces the earlier record.
	 */
	public static void updateModel(UserMapModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	/**
	 * The matches are copied into a list before any removal, so removing entries never runs during
	 * an iteration of the cache itself.
	 */
	public static void removeByUser(String uid){
		List<UserMapModel> list = getMapListOfUser(uid);
		for(UserMapModel model:list){
			removeModel(model.getId());
		}
	}
	
	public static void removeByRole(String roleId){
		List<UserMapModel> list = getMapListOfRole(roleId);
		for(UserMapModel model:list){
			removeModel(model.getId());
		}
	}
	
	public static void removeByDepartment(String departmentId){
		List<UserMapModel> list = getMapListOfDepartment(departmentId);
		for(UserMapModel model:list){
			removeModel(model.getId());
		}
	}
	
	/**
	 * The design or runtime cache is chosen from the current context's isDesignVersion().
	 */
	public static List<UserMapModel> getMapListOfUser(String uid) {
		return getMapListOfUser(uid, isDesignVersion());
	}

	public static List<UserMapModel> getMapListOfUser(String uid, boolean isDesign) {
		Iterator<UserMapModel> it = getCache(isDesign).getByIndex(UserMapUserIndex.class, uid);
		return iteratorToList(it);
	}
	
	public static List<UserMapModel> getMapListOfDepartmentRole(DepartmentRoleModel departmentRoleModel) {
		// A null argument returns null rather than an empty list, so callers must check for it.
		if (departmentRoleModel == null) {
			return null;
		}
		return getMapListOfDepartmentRole(departmentRoleModel.getDepartmentId(), departmentRoleModel.getRoleId());
	}

	/**
	 * This is a full scan. Every cached record needs a non-null departmentId and roleId, because
	 * equals is called on them. For departmentId D1 and roleId R1, only records carrying both D1
	 * and R1 are returned. Unlike the user lookup, this always reads the cache that the context
	 * selects.
	 */
	public static List<UserMapModel> getMapListOfDepartmentRole(String departmentId, String roleId) {
		List<UserMapModel> h = new ArrayList<UserMapModel>();
		Iterator<UserMapModel> it = getCache().iterator();
		while (it.hasNext()) {
			UserMapModel model = it.next();
			if (model.getDepartmentId().equals(departmentId) && model.getRoleId().equals(roleId)) {
				h.add(model);
			}
		}
		return h;
	}
	
	public static List<UserMapModel> getMapListOfDepartment(String departmentId) {
		List<UserMapModel> h = new ArrayList<UserMapModel>();
		Iterator<UserMapModel> it = getCache().iterator();
		while (it.hasNext()) {
			UserMapModel model = it.next();
			// A record with a null departmentId makes this scan throw when equals is called on it.
			if (model.getDepartmentId().equals(departmentId)) {
				h.add(model);
			}
		}
		return h;
	}
	
	public static List<UserMapModel> getMapListOfRole(String roleId) {
		List<UserMapModel> h = new ArrayList<UserMapModel>();
		Iterator<UserMapModel> it = getCache().iterator();
		while (it.hasNext()) {
			UserMapModel model = it.next();
			// The roleId of each record must also be non-null for this scan.
			if (model.getRoleId().equals(roleId)) {
				h.add(model);
			}
		}
		return h;
	}

	public static UserMapModel getModel(String id) {
		return getCache().get(id);
	}

	@Override
	protected void doReload() {
		// The replacement instance is loaded completely before CacheManager.setCache swaps it in,
		// so lookups never see a half-filled cache through getCache().
		UserMapCache t = new UserMapCache(this.getConfiguration());
		load(t);
		CacheManager.setCache(t);
	}
	
	@Override
	protected void load() {
		load(this);
	}

	protected void load(Cache<String, UserMapModel> t) {
		String pmpt = "Cache加载用户兼职对象实例";
		// A null result from the DAO is treated as zero records, and the log message then reports
		// a count of 0.
		List<UserMapModel> _list = OrgDaoFactory.createUserMap().getInstance();
		if (_list != null) {
			for (UserMapModel model : _list) {
				t.put(model.getId(), model,false);
			}
		}
		pmpt += " [" + (_list == null ? 0 : _list.size()) + "个][成功]";
		ConsolePrinter.info(pmpt);
	}
	
	public static UserMapCache getCache(){
		return getCache(isDesignVersion());
	}
	
	/**
	 * The design cache is cast to UserMapCache, so both branches return one type and every static
	 * helper works on either one unchanged.
	 */
	public static UserMapCache getCache(boolean isDesign){
		return isDesign?
			(UserMapCache) CacheManager.getCache(UserMapDesignCache.class):
			CacheManager.getCache(UserMapCache.class);
	}
}
