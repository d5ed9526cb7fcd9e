/*
 * Keeps the access control grants in memory by id, loaded from the DAO, with a secondary index
 * that groups them by resource type and id. putModel and removeModel change the cache by id.
 * getACList and getACModel read through the index without a query of their own, and
 * AccessControlAPI answers every check from here.
 */
package com.evvalio.bpms.commons.security.ac.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.commons.security.ac.dao.AccessControlDaoFactory;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.Iterator;
import java.util.List;

/**
 * The access control list in memory, by id and indexed by resource (type and id)
 */
public class AccessControlCache extends Cache<String, AccessControlModel> {

	/**
	 * Files each grant under the key type|id, so all grants of one resource share one list.
	 */
	private static final class ResourceIndex extends ListValueIndex<String, AccessControlModel> {
		@Override
		public String key(AccessControlModel v) {
			return resourceKey(v._resourceType, v._resourceId);
		}
	}

	public AccessControlCache(CachePluginProfile configuration) {
		super(configuration);
		// The index is registered under its own class, the same key getACList uses to read it.
		registeIndex(ResourceIndex.class, new ResourceIndex());
	}

	/**
	 * For example, type "nav" and id "7" give "nav|7"; a null part becomes the text "null".
	 */
	private static String resourceKey(String resourceType, String resourceId) {
		return resourceType + "|" + resourceId;
	}

	public static AccessControlCache getCache() {
		return CacheManager.getCache(AccessControlCache.class);
	}

	public static void putModel(AccessControlModel model) {
		getCache().put(model._id, model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	public static AccessControlModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * The grants of the resource
	 */
	public static Iterator<AccessControlModel> getACList(String resourceType, String resourceId) {
		return getCache().getByIndex(ResourceIndex.class, resourceKey(resourceType, resourceId));
	}

	/**
	 * The grant of the resource in the access mode to the assignee, null if there is none
	 */
	public static AccessControlModel getACModel(String resourceType, String resourceId, String assignmentType, String assignmentId, int accessMode) {
		// A linear scan of one resource's grants. assignmentType and assignmentId must not be
		// null, since equals is called on them.
		Iterator<AccessControlModel> it = getACList(resourceType, resourceId);
		while (it.hasNext()) {
			AccessControlModel model = it.next();
			if (model._accessModel == accessMode && assignmentType.equals(model._assignmentType) && assignmentId.equals(model._assignmentId)) {
				return model;
			}
		}
		return null;
	}

	@Override
	protected void load() {
		List<AccessControlModel> list = AccessControlDaoFactory.creatAccessControl().getList();
		for (AccessControlModel model : list) {
			// Loaded grants are put with the flag false, while putModel uses the two-argument put.
			put(model._id, model, false);
		}
		ConsolePrinter.info("Cache加载访问控制列表 [" + list.size() + "个][成功]");
	}
}
