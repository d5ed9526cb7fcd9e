/*
 * Keeps navigation function models in the shared cache keyed by id, with an index by directory id
 * registered at construction. The static helpers reach the one instance through CacheManager.
 * Lookups by directory use the index, while lookups by app id or link URL scan every cached entry.
 * load fills the cache from the DAO's full model list.
 */
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class NavigationFunctionCache extends Cache<String, NavigationFunctionModel> {
	
	public NavigationFunctionCache(CachePluginProfile configuration) {
		super(configuration);
		registeIndex(NavFunIndex.class, new NavFunIndex());
	}
	
	/**
	 * Sorts by ascending order index; a null on either side compares as equal.
	 */
	private static Comparator<NavigationFunctionModel> SORT_ORDERINDEX = (NavigationFunctionModel o1,
			NavigationFunctionModel o2) -> {
		if (o1 != null && o2 != null) {
			return o1.getOrderIndex() - o2.getOrderIndex();
		}
		return 0;
	};

	public static void putModel(NavigationFunctionModel model) {

		getCache().put(model.getId(), model);
	}

	public static void updateModel(NavigationFunctionModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	public static List<NavigationFunctionModel> getListOfDirectory(String directoryId) {
		return iteratorToList(getCache().getByIndex(NavFunIndex.class, directoryId, SORT_ORDERINDEX));
	}

	/**
	 * Scans all functions in order-index order and keeps those whose app id equals appId, so the
	 * result stays sorted.
	 */
	public static List<NavigationFunctionModel> getListOfAppId(String appId) {
		List<NavigationFunctionModel> list = new ArrayList<NavigationFunctionModel>();
		Iterator<NavigationFunctionModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
		while (it.hasNext()) {
			NavigationFunctionModel model = it.next();
			if (model.getAppId().equals(appId)) {
				list.add(model);
			}
		}
		return list;
	}

	public static NavigationFunctionModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * Resolves the URL to an id first, then fetches that id from the cache.
	 */
	public static NavigationFunctionModel getModelByURL(String url) {
		return getCache().get(getNavigationId(url));
	}

	/**
	 * Linear scan in cache iteration order; returns the id of the first function whose link URL
	 * equals url, or an empty string when none matches.
	 */
	public static String getNavigationId(String url) {
		Iterator<NavigationFunctionModel> it = getCache().iterator();
		NavigationFunctionModel nf = null;
		while (it.hasNext()) {
			nf = it.next();
			if (nf.getLinkUrl().equals(url)) {
				return nf.getId();
			}
		}
		return "";
	}

	@Override
	public void load() {
		String msg = "Cache加载功能模块导航对象实例";
		List<NavigationFunctionModel> _list = NavigationDaoFactory.createNavigationFunction().getModelList();
		if (_list != null) {
			for (NavigationFunctionModel model : _list) {
				getCache().put(model.getId(), model, false);
			}
		}
		msg += " [" + _list.size() + "个][成功]";
		ConsolePrinter.info(msg);
	}
	
	

	public static NavigationFunctionCache getCache() {
		return CacheManager.getCache(NavigationFunctionCache.class);
	}

}
