/*
 * Holds the design version of department-role relations, keyed by each relation's id and loaded
 * only when the ORGDESIGNDEPARTMENTROLE table exists. load() fills this instance, while doReload
 * fills a new one and registers it with CacheManager only after loading completes, so a failed
 * reload keeps the old cache. Data access errors are logged with a not-loaded note and rethrown,
 * and a null list from the DAO counts as 0 entries. The static helpers act on the registered
 * instance.
 */
package com.evvalio.bpms.org.cache.version;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.DepartmentRoleCache;
import com.evvalio.bpms.org.dao.DepartmentRole;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.DepartmentRoleModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSDataAccessException;

import java.util.List;

/**
 * 设计版本部门与角色对象
 */
public class DepartmentRoleDesignCache extends DepartmentRoleCache {

	public DepartmentRoleDesignCache(CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void doReload() {
		DepartmentRoleDesignCache t = new DepartmentRoleDesignCache(getConfiguration());
		load(t);
		CacheManager.setCache(t);
	}

	@Override
    protected void load() {
		load(this);
	}

	@Override
    protected void load(Cache<String, DepartmentRoleModel> target) {
		String pmpt = "Cache加载部门角色关系对象实例（Design）";
		try {
			if (BOUtil.hasTables("ORGDESIGNDEPARTMENTROLE")) {
				DepartmentRole orgDao = OrgDaoFactory
						.createDesignDepartmentRole();
				List<DepartmentRoleModel> departmentRoleModelList = orgDao
						.getInstance();
				if (departmentRoleModelList != null) {
					for (DepartmentRoleModel model : departmentRoleModelList) {
						target.put(model.getId(), model, false);
					}
				}
				pmpt = pmpt
						+ " ["
						+ (departmentRoleModelList == null ? 0
								: departmentRoleModelList.size()) + "个][成功]";
			} else {
				pmpt = pmpt + " [未创建设计版本]";
			}
		} catch (AWSDataAccessException e) {
			ConsolePrinter.info(pmpt + "[设计版本未加载成功]");
			throw e;
		}
		ConsolePrinter.info(pmpt);
	}

	/**
	 * Casts the registered instance, so callers see the inherited DepartmentRoleCache API.
	 */
	public static DepartmentRoleCache getCache() {
		return (DepartmentRoleCache) CacheManager.getCache(DepartmentRoleDesignCache.class);
	}

	public static void putModel(DepartmentRoleModel model) {
		getCache().put(model.getId(), model);
	}

	public static void updateModel(DepartmentRoleModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}
}
