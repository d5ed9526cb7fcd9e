/*
 * Holds the design version of company models, loaded from the design DAO only when the
 * ORGDESIGNCOMPANY table exists; otherwise the cache stays empty and the log says so. doReload
 * fills a new instance completely and only then registers it with CacheManager, so readers keep
 * the old data until the swap. The static helpers work on the registered instance, cast to
 * CompanyCache.
 */
package com.evvalio.bpms.org.cache.version;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.dao.Company;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSDataAccessException;

import java.util.List;

/**
 * 设计版本单位根对象信息
 */
public class CompanyDesignCache extends CompanyCache {

	public CompanyDesignCache(CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void doReload() {
		// Loading runs before setCache, so a failing load leaves the previously registered cache
		// in place.
		CompanyDesignCache t = new CompanyDesignCache(getConfiguration());
		load(t);
		CacheManager.setCache(t);
	}
	
	@Override
	protected void load() {
		load(this);
	}

	@Override
    protected void load(Cache<String, CompanyModel> target) {
		String pmpt = "Cache加载单位对象实例（Design）";
		try {
			if (BOUtil.hasTables("ORGDESIGNCOMPANY")) {
				Company orgDao = OrgDaoFactory.createDesignCompany();
				List<CompanyModel> companyModels = orgDao.getInstance();
				if (companyModels != null) {
					for (CompanyModel model : companyModels) {
						target.put(model.getId(), model, false);
					}
				}
				pmpt = pmpt + " [" + (companyModels == null ? 0 : companyModels.size()) + "个][成功]";
			} else {
				pmpt = pmpt + " [未创建设计版本]";
			}
		} catch (AWSDataAccessException e) {
			ConsolePrinter.info(pmpt + "[设计版本未加载成功]");
			throw e;
		}
		ConsolePrinter.info(pmpt);
	}

	public static void putModel(CompanyModel model) {
		getCache().put(model.getId(), model);
	}

	public static void updateModel(CompanyModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	public static CompanyCache getCache() {
		return (CompanyCache) CacheManager.getCache(CompanyDesignCache.class);
	}

}
