/*
 * Keeps permission records in memory keyed by id; load fills them from the permission DAO, and
 * putModel, updateModel and removeModel update them afterwards. Lookups scan all cached
 * permissions: by id, by one category sorted by name, by a space-separated list of categories, or
 * to collect the distinct category names. The static methods reach the registered instance through
 * getCache.
 */
package com.evvalio.bpms.commons.security.basic.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.util.ConsolePrinter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PermissionCache extends Cache<String, PermissionModel>{
	
	public PermissionCache(CachePluginProfile configuration) {
		super(configuration);
	}

	public static void putModel(PermissionModel model) {
		getCache().put(model.getId(), model);
	}

	/**
	 * Identical to putModel; an update is just a put under the model's id.
	 */
	public static void updateModel(PermissionModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	/**
	 * The map serves only as a set of names, so each category appears once however many
	 * permissions share it. The names are then sorted with the Chinese-locale collator.
	 */
	public static String[] getCategorys() {
		Map<String, String> categoryNames = new HashMap<>();
		Iterator<PermissionModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionModel model = it.next();
			categoryNames.put(model.getCategoryName(), model.getCategoryName());
		}
		String[] groupNames = new String[categoryNames.keySet().size()];
		int index = 0;
		Iterator<String> keyIterator = categoryNames.keySet().iterator();
		while (keyIterator.hasNext()) {
			String groupName = categoryNames.get(keyIterator.next());
			groupNames[index] = groupName;
			index++;
		}
		Arrays.sort(groupNames, Collator.getInstance(Locale.CHINA));
		return groupNames;
	}

	public static List<PermissionModel> getListOfCategorys(String categorys) {
		// Padding with spaces lets each category match only as a whole word: "A B" becomes " A B
		// ", which contains " A " and " B " but not " AB ". categorys must be non-null because of
		// trim, and the result is left unsorted.
		categorys = " " + categorys.trim() + " ";
		List<PermissionModel> permissions = new ArrayList<>();
		Iterator<PermissionModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionModel model = it.next();
			if (categorys.indexOf(" " + model.getCategoryName() + " ") > -1) {
				permissions.add(model);
			}
		}
		return permissions;
	}

	public static List<PermissionModel> getListOfCategory(String category) {
		List<PermissionModel> permissions = new ArrayList<>();
		Iterator<PermissionModel> it = getCache().iterator();
		while (it.hasNext()) {
			PermissionModel model = it.next();
			if (model.getCategoryName().equals(category)){
				permissions.add(model);
			}
		}
		// Comparing collation keys orders permission names by Chinese-locale rules rather than by
		// raw char values.
		Collections.sort(permissions, new Comparator<PermissionModel>() {
			Collator collator = Collator.getInstance(Locale.CHINA);

			@Override
			public int compare(PermissionModel o1, PermissionModel o2) {
				return collator.getCollationKey(o1.getPermissionName()).compareTo(collator.getCollationKey(o2.getPermissionName()));
			}
		});
		
		return permissions;
	}
	

	public static PermissionModel getModel(String id) {
		return getCache().get(id);
	}

	public static PermissionCache getCache() {
		return CacheManager.getCache(PermissionCache.class);
	}
	@Override
	public void load() {
		String pmpt = "Cache加载权限组对象实例";
		List<PermissionModel> _list = PermissionDaoFactory.createPermission().getList(); //加载组对象
		if (_list != null) {
			Iterator<PermissionModel> it = _list.iterator();
			while (it.hasNext()) {
				PermissionModel model = it.next();
				getCache().put(model.getId(), model, false);
			}
		}
		pmpt += " [" + (_list == null ? 0 : _list.size()) + "个][成功]";
		ConsolePrinter.info(pmpt);
	}
}
