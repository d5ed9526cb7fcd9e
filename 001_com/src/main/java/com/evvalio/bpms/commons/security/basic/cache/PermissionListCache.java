/*
 * Keeps permission-group resource assignments (PermissionListModel) in a shared cache keyed by
 * model id, with two secondary indexes: one by permission id and one by the part of the resource
 * id before the first "|". load() fills the cache from the permission DAO, and every static helper
 * reaches the instance registered with CacheManager through getCache(). Lookups for one permission
 * group walk the permission index and then filter by resource type. Lookups by resource either
 * scan the whole cache or use the prefix index. Removals first copy candidates into a list and
 * then remove each match by its model id.
 */
package com.evvalio.bpms.commons.security.basic.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.IteratorUtils;

/**
 * 权限组下的资源列表
 */
public class PermissionListCache extends Cache<String, PermissionListModel> {

	/**
	 * Groups models by permission id; getListOfPermission reads this index.
	 */
	private final class PermissionIndex extends ListValueIndex<String, PermissionListModel> {

		@Override
		public String key(PermissionListModel v) {

			return v.getPermissionId();
		}

	}
	
	/**
	 * Groups models by the resource-id text before the first "|", so "bo1|f1" is indexed under
	 * "bo1", and an id without "|" is indexed under itself.
	 */
	private final class ResourceIdIndex extends ListValueIndex<String, PermissionListModel> {

		@Override
		public String key(PermissionListModel v) {
			return v.getResourceId().split("\\|")[0];
		}

	}

	/**
	 * Each index is registered under its own class, which getListOfPermission and
	 * getListOfPermissionByBoDefId later pass as the lookup key.
	 */
	public PermissionListCache(CachePluginProfile configuration) {
		super(configuration);
		registeIndex(PermissionIndex.class, new PermissionIndex());
		registeIndex(ResourceIdIndex.class, new ResourceIdIndex());
	}

	/**
	 * Stored under the model id, which is the key removeModel and the remove helpers use.
	 */
	public static void putModel(PermissionListModel model) {
		getCache().put(model.getId(), model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	/**
	 * No index covers the full resource id, so this walks every cached model and keeps exact
	 * matches on navId with type "FunctionObject"; the result is read-only.
	 */
	public static List<PermissionListModel> getNavPermissionAssnList(String navId) {
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceId().equals(navId)
					&& model.getResourceType().equals("FunctionObject")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Uses the permission index so only that group's models are visited, then keeps type
	 * "MobileApp". getMobileAppUnit applies the same filter but returns a modifiable list.
	 */
	public static List<PermissionListModel> getMobileAppList(String permissionId) {
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getListOfPermission(permissionId);
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceType().equals("MobileApp")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	public static List<PermissionListModel> getMobilePolicyList(String permissionId) {
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getListOfPermission(permissionId);
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceType().equals("MobilePolicy")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Finds which groups hold a given app, the reverse of getMobileAppList, by scanning the whole
	 * cache for an exact resource-id match.
	 */
	public static List<PermissionListModel> getMobileAppPermissionAssnList(String appId) {
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceId().equals(appId)
					&& model.getResourceType().equals("MobileApp")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	public static List<PermissionListModel> getMobilePolicyPermissionAssnList(String policyId) {
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceId().equals(policyId)
					&& model.getResourceType().equals("MobilePolicy")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Keeps only type "process" within the group; the match is case-sensitive, so "Process" is
	 * skipped.
	 */
	public static List<PermissionListModel> getProcessPermissionList(String permissionId) {
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getListOfPermission(permissionId);
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceType().equals("process")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Any type other than "FormTable" or "FormField" is skipped. Unlike most sibling getters, the
	 * returned list is modifiable.
	 */
	public static List<PermissionListModel> getProcessPermissionFormList(String permissionId) {
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getListOfPermission(permissionId);
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (!model.getResourceType().equals("FormTable")
					&& !model.getResourceType().equals("FormField")) {
				continue;
			}
			list.add(model);
		}
		return list;
	}

	public static List<PermissionListModel> getProcessPermissionAssnListByProcessDefId(String processDefId) {
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceId().equals(processDefId)
					&& model.getResourceType().equals("process")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Same as the "process" lookup above, but matches type "bpaprocess".
	 */
	public static List<PermissionListModel> getProcessPermissionAssnListByBPAProcessDefId(String processDefId) {
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceId().equals(processDefId)
					&& model.getResourceType().equals("bpaprocess")) {
				list.add(model);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Returns resource ids rather than models, and requires both the resource type and the
	 * permission id to match.
	 */
	public static List<String> getProcessPermissionAssnListByBPAResourceType(String permissionId,
			String resourceType) {
		List<String> list = new ArrayList<String>();
		Iterator<PermissionListModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceType().equals(resourceType) && model.getPermissionId().equals(permissionId)) {
				list.add(model.getResourceId());
			}
		}
		return Collections.unmodifiableList(list);
	}

	public static void removeByPermissionId(String permissionId) {
		// Takes a snapshot of the group before removing, so the index is not walked while it is
		// changed; the id check repeats the index key.
		List<PermissionListModel> list = IteratorUtils.toList(getListOfPermission(permissionId));
		for (int i = 0; i < list.size(); i++) {
			PermissionListModel model = list.get(i);
			if (model.getPermissionId().equals(permissionId)) {
				removeModel(model.getId());
			}
		}
	}
	/**
	 * 通过资源ID删权限组缓存
	 */
	public static void removeByResourceId(String resourceId) {
		// Matches the full resource id exactly, so removing "bo1" leaves "bo1|f1" in the cache.
		List<PermissionListModel> list = IteratorUtils.toList(getCache().iterator());
		for (int i = 0; i < list.size(); i++) {
			PermissionListModel model = list.get(i);
			if (model.getResourceId().equals(resourceId)) {
				removeModel(model.getId());
			}
		}
	}

	public static void removeByPermissionIdResourceType(String permissionId, String type) {
		List<PermissionListModel> list = IteratorUtils.toList(getCache().iterator());
		for (int i = 0; i < list.size(); i++) {
			PermissionListModel model = list.get(i);
			// Calling type.equals means a model with a null resource type simply does not match,
			// while type itself must be non-null.
			if (model.getPermissionId().equals(permissionId) && type.equals(model.getResourceType())) {
				removeModel(model.getId());
			}
		}
	}

	public static List<PermissionListModel> getMobileAppUnit(String permissionId) {
		List<PermissionListModel> result = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getListOfPermission(permissionId);
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceType().equals("MobileApp")) {
				result.add(model);
			}
		}
		return result;
	}

	public static List<PermissionListModel> getMobilePolicyUnit(String permissionId) {
		List<PermissionListModel> result = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getListOfPermission(permissionId);
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceType().equals("MobilePolicy")) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * Keeps type "FunctionObject" within the group, the same type getNavPermissionAssnList
	 * matches.
	 */
	public static List<PermissionListModel> getAWFModelUnit(String permissionId) {
		List<PermissionListModel> result = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getListOfPermission(permissionId);
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceType().equals("FunctionObject")) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * Walks the group until a model matches both ids and returns the first such model, or null
	 * when the group is empty or nothing matches.
	 */
	public static PermissionListModel getPermissionByPermissionIdAndResourceId(String permissionId, String resourceId) {
		Iterator<PermissionListModel> it = getListOfPermission(permissionId);
		PermissionListModel model;
		do {
			if (!it.hasNext()) {
				return null;
			}
			model = it.next();
		} while (!model.getPermissionId().equals(permissionId) || !model.getResourceId().equals(resourceId));
		return model;
	}

	/**
	 * 根据资源ID，查找这个资源被哪些权限组设置
	 */
	public static Map<String, String> getPermissionsByResourceId(String resourceId) {
		// Map values are always empty strings, so the map works as a set of permission ids; a
		// group holding the resource twice appears once.
		Map<String, String> permissionIds = new HashMap<String, String>();
		// Example: "bo1|f1" gives "bo1", narrowing the search to the prefix index before the exact
		// id check.
		String boDefId = resourceId.split("\\|")[0];
		Iterator<PermissionListModel> it = getListOfPermissionByBoDefId(boDefId);
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceType().equals("FunctionObject")
					&& model.getResourceId().equals(resourceId)) {
				permissionIds.put(model.getPermissionId(), "");
			}
		}
		return permissionIds;
	}
	
	/**
	 * 根据资源ID，查找这个资源被哪些权限组设置(权限组编号与资源编号)
	 * @param resourceId 资源ID
	 * @param bufferData 缓存,如果有数据,则还取缓存数据
	 */
	public static List<PermissionListModel> getPermissionsListByResourceId(String resourceId,Map<String,List<PermissionListModel>> bufferData) {
		// bufferData is a caller-held map from prefix to the full list of models under that
		// prefix; it lets repeated calls in one pass skip the cache index.
		List<PermissionListModel> result = new ArrayList<PermissionListModel>();
		String boDefId = resourceId.split("\\|")[0];
		// Buffer hit: filter the stored list instead of the cache, so models added to the cache
		// after buffering are not seen.
		if(bufferData!=null&&bufferData.get(boDefId)!=null){
			for(PermissionListModel p : bufferData.get(boDefId)){
				if(p.getResourceId().equals(resourceId)){
					result.add(p);
				}
			}
		}else{
			//不包含这个BoDefId,去缓存中获取,并存入缓存
			List<PermissionListModel> bufferDataList	=	(bufferData!=null?new ArrayList<PermissionListModel>():null);
			Iterator<PermissionListModel> it = getListOfPermissionByBoDefId(boDefId);
			while (it.hasNext()) {
				PermissionListModel model = it.next();
				if (model.getResourceId().equals(resourceId)) {
					result.add(model);
				}
				// Every model under the prefix is buffered, not just the matches. For example, a
				// call for "bo1|a" stores all "bo1" models, and a later call for "bo1|b" is
				// answered from that list.
				if(bufferDataList!=null)bufferDataList.add(model);
			}
			if(bufferData!=null)bufferData.put(boDefId, bufferDataList);
		}
		return result;
	}

	/**
	 * 根据资源ID模糊查找,查找到的资源被哪些权限组设置(权限组编号与资源编号)
	 * @param resourceId 资源ID,模糊查找
	 * @param bufferData 缓存,如果有数据,则还取缓存数据
	 */
	public static List<PermissionListModel> getPermissionsListLikeByResourceId(String resourceId,Map<String,List<PermissionListModel>> bufferData) {
		List<PermissionListModel> result = new ArrayList<PermissionListModel>();
		String boDefId = resourceId.split("\\|")[0];
		if(bufferData!=null&&bufferData.get(boDefId)!=null){
			for(PermissionListModel p : bufferData.get(boDefId)){
				// The substring may occur anywhere in the resource id, but only models under the
				// same prefix are examined.
				if(p.getResourceId().indexOf(resourceId)>-1){
					result.add(p);
				}
			}
		}else{
			//不包含这个BoDefId,去缓存中获取,并存入缓存
			List<PermissionListModel> bufferDataList	=	(bufferData!=null?new ArrayList<PermissionListModel>():null);
			Iterator<PermissionListModel> it = getListOfPermissionByBoDefId(boDefId);
			while (it.hasNext()) {
				PermissionListModel model = it.next();
				if (model.getResourceId().indexOf(resourceId)>-1) {
					result.add(model);
				}
				if(bufferDataList!=null)bufferDataList.add(model);
			}
			if(bufferData!=null)bufferData.put(boDefId, bufferDataList);
		}
		return result;
	}
	
	/**
	 * Keeps type "DocumentLayerUnit" within the group and returns a modifiable list.
	 */
	public static List<PermissionListModel> getAWFDocumentLayerUnit(String permissionId) {
		List<PermissionListModel> result = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getListOfPermission(permissionId);
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceType().equals("DocumentLayerUnit")) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * Keeps type "RoleObject" within the group and returns a modifiable list.
	 */
	public static List<PermissionListModel> getAWFRoleUnit(String permissionId) {
		List<PermissionListModel> result = new ArrayList<PermissionListModel>();
		Iterator<PermissionListModel> it = getListOfPermission(permissionId);
		while (it.hasNext()) {
			PermissionListModel model = it.next();
			if (model.getResourceType().equals("RoleObject")) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * Every per-group helper above starts from this index lookup.
	 */
	public static Iterator<PermissionListModel> getListOfPermission(String permissionId) {
		return getCache().getByIndex(PermissionIndex.class, permissionId);
	}

	@Override
	public void load() {
		String pmpt = "Cache加载权限组资源列表实例";
		// The DAO map is keyed by an Integer, but each model is stored under its own id.
		Map<Integer, PermissionListModel> models = PermissionDaoFactory.createPermissionList().getPermissionList();
		if (models != null) {
			for (PermissionListModel model : models.values()) {
				getCache().put(model.getId(), model, false);
			}
		}
		// The count is 0 when the DAO returns null, so an empty load still logs success.
		pmpt += (" [" + (models == null ? 0 : models.size()) + "个]" + "[成功]");
		ConsolePrinter.info(pmpt);
	}
	
	/**
	 * The key must be the prefix alone, as produced by splitting on "|"; a full "bo1|f1" key would
	 * not match the index.
	 */
	public static Iterator<PermissionListModel> getListOfPermissionByBoDefId(String boDefId) {
		return getCache().getByIndex(ResourceIdIndex.class, boDefId);
	}

	/**
	 * All static helpers share the one instance that CacheManager holds for this class.
	 */
	public static PermissionListCache getCache() {
		return CacheManager.getCache(PermissionListCache.class);
	}
}
