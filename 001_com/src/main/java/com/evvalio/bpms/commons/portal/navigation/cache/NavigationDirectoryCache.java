/*
 * Holds navigation directory models in the shared cache keyed by id, with a secondary index by
 * system id registered at construction. The static methods all reach the single instance through
 * CacheManager, so callers such as the directory DAO can write to it after each database change.
 * load fills the cache from every row the directory DAO returns.
 */
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationDirectoryModelImpl;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.Comparator;
import java.util.List;

public class NavigationDirectoryCache extends Cache<String, NavigationDirectoryModel> {

	public NavigationDirectoryCache(CachePluginProfile configuration) {
		super(configuration);
		registeIndex(NavDirIndex.class, new NavDirIndex());
	}

	/**
	 * Orders directories by ascending order index, e.g. 2 before 5; a null on either side compares
	 * as equal.
	 */
	private static Comparator<NavigationDirectoryModel> SORT_ORDERINDEX = (
			NavigationDirectoryModel o1, NavigationDirectoryModel o2) -> {
		if (o1 != null && o2 != null) {
			return o1.getOrderIndex() - o2.getOrderIndex();
		}
		return 0;
	};

	public static void putModel(NavigationDirectoryModel model) {
		getCache().put(model.getId(), model);
	}

	public static void updateModel(NavigationDirectoryModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	public static NavigationDirectoryModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * Returns the system's directories sorted by order index, found through the system-id index
	 * rather than a full scan.
	 */
	public static List<NavigationDirectoryModel> getListOfSystem(String systemId) {
		return iteratorToList(
				getCache().getByIndex(NavDirIndex.class, systemId, SORT_ORDERINDEX));
	}

	public static NavigationDirectoryCache getCache() {
		return CacheManager.getCache(NavigationDirectoryCache.class);
	}

	@Override
	public void load() {
		String msg = "Cache加载菜单目录导航对象实例";
		List<NavigationDirectoryModelImpl> _list = NavigationDaoFactory.createNavigationDirectory().getModelList();
		if (_list != null) {
			for (NavigationDirectoryModel nd : _list) {
				getCache().put(nd.getId(), nd, false);
			}
		}
		msg += " [" + _list.size() + "个][成功]";
		ConsolePrinter.info(msg);
	}

}
