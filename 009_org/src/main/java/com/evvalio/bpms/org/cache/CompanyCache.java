/*
 * Caches company models by id and answers lookups and listings sorted by orderIndex: all
 * companies, companies of one type, companies a user manages or may access, and the highest
 * orderIndex. Every static method goes through getCache(), which takes the live instance from
 * CacheManager. It picks the design-version class or this class by isDesignVersion(), so reads and
 * writes hit whichever cache is current. Loading pulls every company from the company DAO. A
 * reload fills a new instance completely before registering it, so readers see the old contents
 * until the swap.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.version.CompanyDesignCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CompanyCache extends OrgCache<String, CompanyModel> {
	public CompanyCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * 用于本地缓存风格显示的排序
	 */
	public final static Comparator<CompanyModel> SORT_ORDERINDEX = new Comparator<CompanyModel>() {
		@Override
		public int compare(CompanyModel o1, CompanyModel o2) {
			int compare_Result;
			if (o1.getOrderIndex() > o2.getOrderIndex()) {
				compare_Result = 1;
			} else if (o1.getOrderIndex() < o2.getOrderIndex()) {
				compare_Result = -1;
			} else {
				compare_Result = 0;
			}
			return compare_Result;
		}
	};

	/**
	 * Goes through getCache(), so in design mode the model lands in the design cache; the id is
	 * the key.
	 */
	static public void putModel(CompanyModel model) {
		getCache().put(model.getId(), model);
	}

	/**
	 * An update is the same put under the model's id.
	 */
	static public void updateModel(CompanyModel model) {
		putModel(model);
	}

	static public void removeModel(String id) {
		getCache().remove(id);
	}

	@Override
	protected void doReload() {
		// The replacement is filled before CacheManager.setCache, so lookups never see a
		// half-loaded cache.
		CompanyCache newCache = new CompanyCache(getConfiguration());
		load(newCache);
		CacheManager.setCache(newCache);
	}

	@Override
	protected void load() {
		load(this);
	}

	protected void load(Cache<String, CompanyModel> cache) {
		String message = "Cache加载单位对象实例";
		List<CompanyModel> companyModels = OrgDaoFactory.createCompany().getInstance();
		// A null DAO result loads nothing and is logged as 0 entries.
		if (companyModels != null) {
			for (CompanyModel model : companyModels) {
				cache.put(model.getId(), model, false);
			}
		}
		message += " [" + ((companyModels == null) ? 0 : companyModels.size()) + "个][成功]";
		ConsolePrinter.info(message);
	}

	static public CompanyModel getModel(String id) {
		return getModel(id, isDesignVersion());
	}

	static public CompanyModel getModel(String id, boolean isDesign) {
		return getCache(isDesign).get(id);
	}

	static public List<CompanyModel> getCompanyOfType(String type) {
		List<CompanyModel> list = new ArrayList<CompanyModel>();
		// Results keep orderIndex order; the type match is an exact, case-sensitive equals.
		Iterator<CompanyModel> it = CompanyCache.getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			CompanyModel model = it.next();
			if (model.getType().equals(type)) {
				list.add(model);
			}
		}
		return list;
	}

	static public List<CompanyModel> getCompanyByUser(UserContext uc) {
		List<CompanyModel> list = new ArrayList<CompanyModel>();
		Iterator<CompanyModel> it = CompanyCache.getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			CompanyModel model = it.next();
			// A company qualifies if the user is its manager or read-only manager. A global or
			// security master qualifies for every company.
			if (SecurityUtil.isCompanyManager(uc, model.getId()) || SecurityUtil.isCompanyReadonlyManager(uc, model.getId()) || GradeSecurityUtil.isGlobalMaster(uc.getUID())
					|| GradeSecurityUtil.isSecurityMaster(uc.getUID())) {
				list.add(model);
			}
		}
		return list;
	}

	static public List<CompanyModel> getAccessedCompanyByUser(UserContext uc) {
		List<CompanyModel> list = new ArrayList<CompanyModel>();
		Iterator<CompanyModel> it = CompanyCache.getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			CompanyModel model = it.next();
			// Access is decided per company id by SecurityUtil.hasCompanySec; the order stays
			// ascending by orderIndex.
			if (SecurityUtil.hasCompanySec(uc, model.getId())) {
				list.add(model);
			}
		}
		return list;
	}

	static public List<CompanyModel> getList() {
		List<CompanyModel> list = new ArrayList<CompanyModel>();
		// With no cache registered, the result is an empty list.
		if (CompanyCache.getCache() != null) {
			Iterator<CompanyModel> it = CompanyCache.getCache().iteratorSorted(SORT_ORDERINDEX);
			while (it.hasNext()) {
				CompanyModel model = it.next();
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * Collects the companies in ascending orderIndex order and returns the last one's index. For
	 * example, indexes 3, 7 and 5 sort to 3, 5, 7 and give 7. An empty or missing cache gives 0.
	 */
	static public int getMaxOrderIndex() {
		List<CompanyModel> list = new ArrayList<CompanyModel>();
		if (CompanyCache.getCache() != null) {
			Iterator<CompanyModel> it = CompanyCache.getCache().iteratorSorted(SORT_ORDERINDEX);
			while (it.hasNext()) {
				CompanyModel model = it.next();
				list.add(model);
			}
		}
		if (list.size() > 0) {
			return list.get(list.size() - 1).getOrderIndex();
		}
		return 0;
	}

	static public CompanyCache getCache() {
		return getCache(isDesignVersion());
	}

	static public CompanyCache getCache(boolean isDesign) {
		// The design cache is fetched by its own class and cast, so CompanyDesignCache must be a
		// CompanyCache.
		return (isDesign) ? (CompanyCache) CacheManager.getCache(CompanyDesignCache.class) : CacheManager.getCache(CompanyCache.class);
	}
}
