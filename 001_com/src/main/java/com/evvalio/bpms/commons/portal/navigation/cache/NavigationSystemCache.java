/*
 * Caches navigation system models by id; unlike the directory and function caches it registers no
 * secondary index. Callers reach the single instance through CacheManager via the static helpers,
 * and load copies every row from the system DAO into it.
 */
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationSystemModelImpl;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.Comparator;
import java.util.List;

public class NavigationSystemCache extends Cache<String, NavigationSystemModel> {

	public NavigationSystemCache(CachePluginProfile configuration) {
		super(configuration);

	}

	/**
	 * Public so other code can sort systems by ascending order index; a null on either side
	 * compares as equal.
	 */
	public static Comparator<NavigationSystemModel> SORT_ORDERINDEX = (
			NavigationSystemModel o1, NavigationSystemModel o2) -> {
		if (o1 != null && o2 != null) {
			return o1.getOrderIndex() - o2.getOrderIndex();
		}
		return 0;
	};

	public static void putModel(NavigationSystemModel model) {

		getCache().put(model.getId(), model);
	}

	/**
	 * Delegates to putModel, storing the model under its id.
	 */
	public static void updateModel(NavigationSystemModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	public static NavigationSystemModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * Logs the number of loaded systems after filling the cache.
	 */
	@Override
	public void load() {
		String msg = "Cache加载系统子系统导航对象实例";
		List<NavigationSystemModelImpl> list = NavigationDaoFactory
				.createNavigationSystem().getModelList();
		if (list != null) {
			for (NavigationSystemModel model : list) {
				getCache().put(model.getId(), model, false);
			}
		}
		msg += " [" + list.size() + "个][成功]";
		ConsolePrinter.info(msg);
	}

	public static NavigationSystemCache getCache() {
		return CacheManager.getCache(NavigationSystemCache.class);
	}

}
