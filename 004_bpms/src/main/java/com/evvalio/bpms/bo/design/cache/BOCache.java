/*
 * Serves business-object models held in the shared cache, loading each app's models through the BO
 * DAO and answering lookups over the cached entries. Every query scans the cached models, either
 * all of them through iterator() or one app's through getListByApp, then filters by entity type,
 * name, title, category or item, and several sort the result by entity name. The lookups through
 * getBOItemModel(BOModel, String), getAllBOItemList, getAllBOItemListByApp and the two entity item
 * lists record the owning model's id on each returned item, so callers can trace an item back to
 * its object.
 */
package com.evvalio.bpms.bo.design.cache;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.UtilString;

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

/**
 * The model type is fixed to BOModel, so the inherited getList, getListByApp and iterator hand
 * back BO models keyed by model id.
 */
public final class BOCache extends XModelCacheAbst<BOModel> {

	public BOCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Looks the instance up in CacheManager by this class's fully qualified name and casts it, so
	 * a different cache type registered under that name makes the cast throw.
	 */
	public final static BOCache getInstance() {
		return (BOCache) CacheManager.getCache(BOCache.class.getName());
	}

	@Override
	protected Map<String, BOModel> loadOfApp(AppContext app) {
		// Called from the base class's loadInstancesByApp; the keys of the returned map become the
		// cache keys for that app's models.
		return BODaoFactory.createBO().getInstanceByApp(app);
	}

	/**
	 * 查询结构对象列表
	 * 
	 * @return
	 */
	public List<BOModel> getStructureList() {
		// Unlike the other list queries, this one leaves the result unsorted, in hash-map
		// iteration order across all apps.
		List<BOModel> list = new ArrayList<BOModel>();
		Map<String, Map<String, BOModel>> map = getList();
		for (Map<String, BOModel> m : map.values()) {
			for (BOModel b : m.values()) {
				// Only models whose entity type equals STRUCTURE exactly, case included, are kept.
				if (b.getEntityType().equals("STRUCTURE")) {
					list.add(b);
				}
			}
		}
		return list;
	}

	/**
	 * 查询表对象列表
	 * 
	 * @return
	 */
	public List<BOModel> getBOTableList() {
		List<BOModel> list = new ArrayList<BOModel>();
		Map<String, Map<String, BOModel>> map = getList();
		for (Map<String, BOModel> m : map.values()) {
			for (BOModel b : m.values()) {
				if (b.getEntityType().equals("TABLE")) {
					list.add(b);
				}
			}
		}
		// Sorted with BOUtil.EntityNameComparator so callers get the models in name order instead
		// of hash-map order.
		Collections.sort(list, BOUtil.EntityNameComparator);
		return list;
	}

	/**
	 * 根据应用ID查询结构对象列表
	 * 
	 * @param appId
	 * @return
	 */
	public List<BOModel> getStructureList(String appId) {
		List<BOModel> list = new ArrayList<BOModel>();

		Map<String, BOModel> map = getListByApp(appId);
		for (BOModel b : map.values()) {
			if (b.getEntityType().equals("STRUCTURE")) {
				list.add(b);
			}
		}
		Collections.sort(list, BOUtil.EntityNameComparator);
		return list;
	}

	/**
	 * 根据对象名称查找对象
	 * 
	 * @param entityName
	 * @return
	 */
	public final BOModel getModelByEntityName(String entityName) {
		// Empty names return null before any scan; otherwise the first model across all apps whose
		// name matches ignoring case wins, so two apps holding the same name resolve to whichever
		// the iterator reaches first.
		if (UtilString.isEmpty(entityName)) {
			return null;
		}

		Iterator<BOModel> iterator = iterator();
		while (iterator.hasNext()) {
			BOModel boModel = iterator.next();
			if (boModel.getName().equalsIgnoreCase(entityName)) {
				return boModel;
			}
		}
		return null;
	}

	/**
	 * 根据对象标题查找对象
	 * 
	 * @param appId
	 * @param title
	 * @return
	 */
	public final BOModel getModelByTitle(String appId, String title) {
		// Only this app's models are searched and the title match ignores case; the first match in
		// hash-map order is returned.
		Map<String, BOModel> map = getListByApp(appId);
		for (BOModel model : map.values()) {
			if (model.getTitle().equalsIgnoreCase(title)) {
				return model;
			}
		}
		return null;
	}

	/**
	 * 过滤对象列表
	 * 
	 * @param appId
	 * @param filterValue
	 * @return
	 */
	public final List<BOModel> getListOfFilter(String appId, String filterValue) {
		List<BOModel> boList = new ArrayList<BOModel>();
		Map<String, BOModel> map = getListByApp(appId);
		for (BOModel model : map.values()) {
			// A case-sensitive substring test on category, title or name, e.g. filter "Ord"
			// matches the title "Order list" but not "order list".
			if (model.getCategoryName().indexOf(filterValue) > -1 || model.getTitle().indexOf(filterValue) > -1 || model.getName().indexOf(filterValue) > -1) {
				boList.add(model);
			}
		}
		return boList;
	}

	/**
	 * 查询指定分组中的对象列表,该列表根据对象名称进行排序
	 * 
	 * @param appId
	 * @param categoryName
	 * @return
	 */
	public final List<BOModel> getListByCategoryName(String appId, String categoryName) {
		return getListByCategoryName(appId, categoryName, null);
	}

	/**
	 * @param appId
	 * @param categoryName
	 * @param comparator
	 *            自定义排序,为null时使用默认对象名称排序
	 * @return
	 */
	public final List<BOModel> getListByCategoryName(String appId, String categoryName, Comparator<BOModel> comparator) {
		List<BOModel> boList = new ArrayList<BOModel>();
		Map<String, BOModel> map = getListByApp(appId);
		for (BOModel model : map.values()) {
			// A null category keeps every model of the app; otherwise the category must match
			// exactly, case included.
			if (categoryName != null && model.getCategoryName().equals(categoryName)) {
				boList.add(model);
			} else if (categoryName == null) {
				boList.add(model);
			}
		}
		// A null comparator falls back to ordering by entity name, which the two-argument overload
		// relies on.
		if (comparator == null) {
			comparator = BOUtil.EntityNameComparator;
		}
		Collections.sort(boList, comparator);
		return boList;
	}

	/**
	 * 查询某个应用下的分组列表
	 * 
	 * @param appId
	 * @return
	 */
	public final String[] getCategoryNameList(String appId) {
		// Keying and valuing the map by category name collapses duplicates, e.g. models in
		// categories A, B, A yield the two groups A and B.
		Map<String, String> categoryNames = new HashMap<String, String>();
		Map<String, BOModel> boList = getListByApp(appId);

		for (BOModel m : boList.values()) {
			categoryNames.put(m.getCategoryName(), m.getCategoryName());
		}
		String[] groups = new String[categoryNames.size()];
		int i = 0;
		for (String group : categoryNames.values()) {
			groups[i] = group;
			i++;
		}
		// Sorted with a Chinese-locale Collator so category names follow that locale's collation
		// instead of raw char order.
		Arrays.sort(groups, Collator.getInstance(Locale.CHINA));
		return groups;
	}

	/**
	 * Resolves the object by name across all apps, then the item by name ignoring case; the result
	 * is null if either is not found.
	 */
	public final BOItemModel getBOItemModelByBOName(String entityName, String itemName) {
		BOModel boModel = getModelByEntityName(entityName);
		return getBOItemModelByItemName(boModel, itemName);
	}

	/**
	 * Unlike the BOModel overload, this one does not record the owning model id on the item.
	 */
	public final BOItemModel getBOItemModel(String boDefId, String id) {
		BOModel boModel = getModel(boDefId);
		if (boModel != null) {
			return boModel.getItemModel(id);
		}
		return null;
	}

	/**
	 * Scans every cached model in iterator order and returns the first non-null item that a
	 * model's getItemModel yields for this id.
	 */
	public final BOItemModel getBOItemModel(String boItemId) {
		Iterator<BOModel> iterator = iterator();
		while (iterator.hasNext()) {
			BOModel boModel = iterator.next();
			BOItemModel item = boModel.getItemModel(boItemId);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 返回对象中指定ID的属性并设置所属对象ID
	 * 
	 * @param boModel
	 * @param id
	 * @return
	 */
	public final BOItemModel getBOItemModel(BOModel boModel, String id) {
		if (boModel != null) {
			BOItemModel itemModel = boModel.getItemModel(id);
			if (itemModel != null) {
				// Records the owning model's id on the returned item so callers can navigate back
				// to its object.
				itemModel.setBoModelId(boModel.getId());
			}
			return itemModel;
		}
		return null;
	}

	/**
	 * 根据属性名称查找属性
	 * 
	 * @param boModel
	 * @param name
	 * @return
	 */
	public final BOItemModel getBOItemModelByItemName(BOModel boModel, String name) {
		if (boModel != null) {
			for (BOItemModel model : boModel.getBoItems()) {
				// name is the receiver, so the comparison ignores case and an item with a null
				// name simply fails to match.
				if (name.equalsIgnoreCase(model.getName())) {
					return model;
				}
			}
		}
		return null;
	}

	/**
	 * 从缓存中返回BO的所有属性列表
	 * 
	 * @return
	 */
	public final Map<String, BOItemModel> getAllBOItemList() {
		Map<String, BOItemModel> items = new HashMap<String, BOItemModel>();
		Iterator<BOModel> iterator = iterator();
		while (iterator.hasNext()) {
			BOModel boModel = iterator.next();

			for (BOItemModel m : boModel.getBoItems()) {
				m.setBoModelId(boModel.getId());
				// Items from all apps are keyed by item id, so a later model carrying the same
				// item id replaces the earlier entry.
				items.put(m.getId(), m);
			}
		}
		return items;
	}

	/**
	 * 从某个应用的缓存中返回BO的所有属性列表
	 * 
	 * @param appId
	 * @return
	 */
	public final Map<String, BOItemModel> getAllBOItemListByApp(String appId) {
		Map<String, BOItemModel> items = new HashMap<String, BOItemModel>();
		Map<String, BOModel> boModels = getListByApp(appId);
		for (BOModel boModel : boModels.values()) {
			for (BOItemModel m : boModel.getBoItems()) {
				m.setBoModelId(boModel.getId());
				items.put(m.getId(), m);
			}
		}
		return items;
	}

	/**
	 * 返回对象包含的属性列表
	 * 
	 * @param boModel
	 * @return
	 */
	public final List<BOItemModel> getBOItemList(BOModel boModel) {
		if (boModel != null) {
			return boModel.getBoItems();
		}
		// A null model yields a new empty list instead of null, so callers can iterate the result
		// directly.
		return new ArrayList<BOItemModel>();
	}

	/**
	 * 返回对象包含的属性列表
	 * 
	 * @param boModel
	 * @param comparator
	 *            自定义比较器
	 * @return
	 */
	public final List<BOItemModel> getBOItemSortedList(BOModel boModel, Comparator<BOItemModel> comparator) {
		List<BOItemModel> list = getBOItemList(boModel);
		// Sorting is skipped for an empty list or a null comparator, which leaves the items in the
		// order getBoItems gives them.
		if (list.size() > 0 && comparator != null) {
			Collections.sort(list, comparator);
		}
		return list;
	}

	/**
	 * 返回指定类型为实体类型的属性
	 * 
	 * @param boModel
	 * @return
	 */
	public final List<BOItemModel> getEntityBOItemList(BOModel boModel) {
		List<BOItemModel> boItemList = new ArrayList<BOItemModel>();
		List<BOItemModel> list = getBOItemList(boModel);
		for (BOItemModel item : list) {
			// Keeps only items whose persistence type is exactly ENTITY and records the owner id
			// on each; a null model yields an empty list.
			if (item.getPersistenceType().equals("ENTITY")) {
				item.setBoModelId(boModel.getId());
				boItemList.add(item);
			}
		}
		return boItemList;
	}

	/**
	 * 返回对象的所有属性列表,并设置所属对象ID
	 * 
	 * @param boModel
	 * @return
	 */
	public final List<BOItemModel> getAllEntityBOItemList(BOModel boModel) {
		List<BOItemModel> boItemList = new ArrayList<BOItemModel>();
		List<BOItemModel> list = getBOItemList(boModel);
		for (BOItemModel item : list) {
			// Every item is kept whatever its persistence type, unlike getEntityBOItemList.
			item.setBoModelId(boModel.getId());
			boItemList.add(item);
		}
		return boItemList;
	}

	/**
	 * 返回对象包含的索引列表
	 * 
	 * @param boModel
	 * @return
	 */
	public final List<BOIndexModel> getBOIndexList(BOModel boModel) {
		if (boModel != null) {
			// Wrapped read-only so callers cannot add or remove indexes through the returned list.
			return Collections.unmodifiableList(boModel.getBoIndexes());
		}
		return new ArrayList<BOIndexModel>();
	}

	/**
	 * 返回应用关系列表
	 * 
	 * @param appId
	 * @return
	 */
	public final List<BORelationModel> getBORelationList(final String appId) {
		List<BORelationModel> list = new ArrayList<BORelationModel>();
		Map<String, BOModel> map = getListByApp(appId);
		for (BOModel model : map.values()) {
			if (model != null) {
				list.addAll(model.getBoRelations());
			}
		}
		// The relations of all the app's models are merged into one read-only list.
		return Collections.unmodifiableList(list);
	}

	/**
	 * 返回对象关系列表
	 * 
	 * @param boModel
	 * @return
	 */
	public final List<BORelationModel> getBORelationList(BOModel boModel) {
		if (boModel == null) {
			return new ArrayList<BORelationModel>();
		}
		return boModel.getBoRelations();
	}

	/**
	 * 搜索指定ID的关系对象
	 * 
	 * @param id
	 * @return
	 */
	public final BORelationModel getBORelationModel(String id) {
		Iterator<BOModel> iterator = iterator();
		while (iterator.hasNext()) {
			BOModel boModel = iterator.next();
			for (BORelationModel m : boModel.getBoRelations()) {
				// Compares the relation's name with the given id, exact and case-sensitive, and
				// returns the first hit across all cached models.
				if (m.getName().equals(id)) {
					return m;
				}
			}
		}
		return null;
	}
}
