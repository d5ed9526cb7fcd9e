/*
 * Base for caches of metadata models keyed by model id, where each model records the app it
 * belongs to. Loading runs per app: the subclass's loadOfApp reads that app's models, the app's
 * current entries are removed, and the new ones are put in, so a reload replaces an app's models
 * as a set. Queries build new maps on each call by scanning iterator(): grouping by app id,
 * keeping one app, or keeping an app plus its dependencies and only the models a given user may
 * access.
 */
package com.evvalio.bpms.bo.design.cache;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.xmetadata.XCacheModel;
import com.evvalio.bpms.commons.xmetadata.XModelCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class XModelCacheAbst<V extends XCacheModel> extends Cache<String, V> implements XModelCache<V> {
	public XModelCacheAbst(CachePluginProfile configuration) {
		super(configuration);
	}

	public Map<String, V> loadInstancesByApp(AppContext app) {

		// The new models are read before the old ones are dropped, so if loadOfApp throws, the
		// app's cached models stay in place.
		Map<String, V> models = loadOfApp(app);

		destoryInstancesByApp(app.getId());

		for (Map.Entry<String, V> e : models.entrySet()) {
			// Keys come from the map that loadOfApp returned, not from each model's getId.
			put(e.getKey(), e.getValue(), false);
		}

		return models;
	}

	protected abstract Map<String, V> loadOfApp(final AppContext app);

	/**
	 * Loads the models of every installed app when the cache is created or reloaded; an app
	 * whose models cannot be read is reported and the others go on.
	 */
	public void load() {
		for (AppContext app : AppsAPIManager.getInstance().getInstalledApps()) {
			try {
				loadInstancesByApp(app);
			} catch (RuntimeException e) {
				ConsolePrinter.err("[" + app.getId() + "][" + getClass().getSimpleName() + "]模型加载失败[" + e + "]");
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public V getModel(String id) {
		return get(id);
	}

	@Override
	public void putModel(V obj) {
		put(obj.getId(), obj);

	}

	@Override
	public void updateModel(V obj) {
		// Update goes through putModel, so it stores the model under its own id exactly as an
		// insert does.
		putModel(obj);
	}

	public void removeModel(String id) {
		remove(id);
	}

	public Map<String, Map<String, V>> getList() {
		Map<String, Map<String, V>> ret = new HashMap<String, Map<String, V>>();
		Iterator<V> iterator = iterator();
		while (iterator.hasNext()) {
			V model = iterator.next();
			// Models are bucketed by app id, each bucket keyed by model id; e.g. models a1 and a2
			// of app A and b1 of app B give {A:{a1,a2}, B:{b1}}.
			Map<String, V> appModels = ret.get(model.getAppId());
			if (appModels == null) {
				appModels = new HashMap<String, V>();
				ret.put(model.getAppId(), appModels);
			}
			appModels.put(model.getId(), model);
		}
		return ret;
	}

	public Map<String, V> getListByApp(String appId) {
		Map<String, V> models = new HashMap<String, V>();
		Iterator<V> iterator = iterator();
		while (iterator.hasNext()) {
			V model = iterator.next();
			if (model.getAppId().equals(appId)) {
				models.put(model.getId(), model);
			}
		}
		return models;
	}

	public Map<String, Map<String, V>> getListByDependencies(String appId, String uid) {
		Map<String, Map<String, V>> appModels = new LinkedHashMap<String, Map<String, V>>();
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		if (appContext == null) {
			return appModels;
		}
		List<AppContext> depends = AppDependencyHelper.queryDependencies(appContext);
		// The app itself goes first, so the LinkedHashMap lists its models before those of its
		// dependencies.
		depends.add(0, appContext);

		// Pre-creating a bucket per app means apps with no visible models still appear with an
		// empty map, and models of apps outside this set are dropped because their bucket lookup
		// returns null.
		for (AppContext app : depends) {
			appModels.put(app.getId(), new HashMap<String, V>());
		}
		Iterator<V> iterator = iterator();
		while (iterator.hasNext()) {
			V model = iterator.next();
			// Only models that AMCAPIManager.isXModelAccess allows for uid are kept.
			if (AMCAPIManager.isXModelAccess(model, uid)) {
				Map<String, V> m = appModels.get(model.getAppId());
				if (m != null) {
					m.put(model.getId(), model);
				}
			}
		}
		return appModels;
	}

	/**
	 * Removes every cached model of the app and returns them, so the caller can see what was
	 * dropped.
	 */
	public Map<String, V> destoryInstancesByApp(final String appId) {
		Map<String, V> models = getListByApp(appId);
		for (String id : models.keySet()) {
			remove(id, false);
		}
		return models;
	}

}
