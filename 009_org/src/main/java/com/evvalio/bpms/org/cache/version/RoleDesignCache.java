/*
 * Holds the design version of role models, loaded only when the ORGDESIGNROLE table exists,
 * otherwise logging that no design version was created. doReload fills a fresh instance before
 * swapping it into CacheManager, and a data access failure is logged and rethrown. The static
 * helpers put, update and remove through the registered instance cast to RoleCache.
 */
package com.evvalio.bpms.org.cache.version;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.Role;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSDataAccessException;

import java.util.List;

/**
 * 设计版本角色对象
 */
public class RoleDesignCache extends RoleCache {

	public RoleDesignCache(CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void doReload() {
		RoleDesignCache t = new RoleDesignCache(getConfiguration());
		load(t);
		CacheManager.setCache(t);
	}

	@Override
    protected void load(Cache<String, RoleModel> target) {
		String pmpt = "Cache加载角色对象实例（Design）";
		try {
			if (BOUtil.hasTables("ORGDESIGNROLE")) {
				Role orgDao = OrgDaoFactory.createDesignRole();
				List<RoleModel> roleList = orgDao.getInstance();
				if (roleList != null) {
					for (RoleModel role : roleList) {
						target.put(role.getId(), role, false);
					}
				}
				pmpt = pmpt + " [" + (roleList == null ? 0 : roleList.size()) + "个][成功]";
			} else {
				pmpt = pmpt + " [未创建设计版本]";
			}
		} catch (AWSDataAccessException e) {
			ConsolePrinter.info(pmpt + "[设计版本未加载成功]");
			throw e;
		}
		ConsolePrinter.info(pmpt);
	}

	@Override
    public void load() {
		load(this);
	}

	public static void putModel(RoleModel model) {
		getCache().put(model.getId(), model);
	}

	public static void updateModel(RoleModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	public static RoleCache getCache() {
		return (RoleCache) CacheManager.getCache(RoleDesignCache.class);
	}

}
