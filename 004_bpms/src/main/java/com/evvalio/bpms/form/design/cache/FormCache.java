/*
 * Caches form models per app, loading each app's map through the form DAO in loadOfApp, and
 * answers lookups over those maps by title, category, filter text, business-object model id and
 * item id. The one instance is fetched from CacheManager by class name, and several methods go
 * through getInstance() rather than this. Item lookups call setFormId on the item they return so
 * the caller can tell which form owns it. deleteUserTaskACResource is separate from the cache: it
 * scans the app's "repository/form" folder and removes access-control records for the forms found
 * there.
 */
package com.evvalio.bpms.form.design.cache;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.cache.XModelCacheAbst;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.FormACCM;
import com.evvalio.bpms.form.design.dao.FormDaoFactory;
import com.evvalio.bpms.form.design.model.FormItemDisplayModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.util.UtilString;

import java.io.File;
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
 *
 * 描述：表单的缓存
 */
public final class FormCache extends XModelCacheAbst<FormModel> {

	public FormCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * 获取缓存实例
	 * @return
	 */
	public final static FormCache getInstance() {
		// The cast assumes CacheManager registered a FormCache under this class name; any other
		// cache type there throws ClassCastException.
		return (FormCache) CacheManager.getCache(FormCache.class.getName());
	}

	/**
	 * 加载表单列表
	 */
	@Override
	protected Map<String, FormModel> loadOfApp(AppContext app) {
		// Each load creates a Form DAO and returns every form model stored for the app.
		return FormDaoFactory.createForm().getInstanceByApp(app);
	}


	/**
	 * 获得表单模型
	 *
	 * @param formTitle  表单模型标题为标识
	 * @return
	 */
	public final FormModel getModelByTitle(String appId, String formTitle) {
		// Linear scan with an exact, case-sensitive title match; the first match wins, and null is
		// returned when the app has no map or no title matches.
		FormModel formModel = null;
		Map<String, FormModel> formMap = getListByApp(appId);
		if (formMap != null) {
			for (FormModel model : formMap.values()) {
				if (model.getTitle().equals(formTitle)) {
					formModel = model;
					break;
				}
			}

		}
		return formModel;
	}

	/**
	 * 获取指定分类下的表单
	 *
	 * @param appId
	 * @param categoryName
	 * @return
	 */
	public final List<FormModel> getListByCategoryName(String appId, String categoryName) {
		List<FormModel> list = new ArrayList<FormModel>();
		// Exact, case-sensitive category match; the result is a new list, so callers can sort or
		// change it without touching the cached map.
		for (FormModel model : getListByApp(appId).values()) {
			if (model.getCategoryName().equals(categoryName)) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * 获取指定分类下并排序好的表单
	 *
	 * @param appId
	 * @param categoryName
	 * @param comparator
	 * @return
	 */
	public final List<FormModel> getListByCategoryName(String appId, String categoryName, Comparator<FormModel> comparator) {
		List<FormModel> list = getListByCategoryName(appId, categoryName);
		// A null comparator falls back to FormDesignUtil.TitleComparator; the sort is in place on
		// the fresh list.
		if (comparator == null) {
			comparator = FormDesignUtil.TitleComparator;
		}
		Collections.sort(list, comparator);
		return list;
	}

	/**
	 * 获取表单分类列表
	 *
	 * @param appId
	 * @return
	 */
	public final String[] getCategoryNameList(String appId) {
		String[] groups = null;
		// The map serves as a set, so a category shared by several forms is listed once; empty
		// category names are skipped.
		Map<String, String> m = new HashMap<String, String>();
		for (FormModel model : getListByApp(appId).values()) {
			if (!model.getCategoryName().equals("")) {
				m.put(model.getCategoryName(), model.getCategoryName());
			}
		}
		// The array holds one slot more than the distinct names, and that last slot stays null.
		// Example: categories "A", "B", "A", "" give two distinct names, an array of length 3 and
		// a result of [A, B, null], with the names ordered by the Chinese-locale Collator.
		groups = new String[m.size() + 1];
		int i = 0;
		for (String categoryName : m.values()) {
			groups[i] = categoryName;
			i++;
		}
		// 只排序已填充的分类，末尾的空位不参与比较
		Arrays.sort(groups, 0, i, Collator.getInstance(Locale.CHINA));
		return groups;
	}

	/**
	 * 获得关联了指定Bo模型的表单模型列表
	 *
	 * @param boModelId
	 * @return
	 */
	public final Map<String, FormModel> getListByBoModelId(String boModelId) {
		Map<String, FormModel> forms = new HashMap<String, FormModel>();
		// Walks every cached form across all apps; keying the result by form id lists a form once
		// even when several of its items use the model.
		Iterator<FormModel> iterator = iterator();
		while(iterator.hasNext()) {
			FormModel model = iterator.next();
			List<FormItemModel> items = model.getFormItems();
			if (items != null) {
				for (FormItemModel item : items) {
					if (item.getBoModelId().equals(boModelId)) {
						forms.put(model.getId(), model);
					}
				}
			}
		}
		return forms;
	}

	/**
	 * 根据分类或标题过滤表单
	 *
	 * @param filter
	 * @return
	 */
	public final List<FormModel> getListOfFilter(String appId, String filter) {
		List<FormModel> list = new ArrayList<FormModel>();
		for (FormModel model : getListByApp(appId).values()) {
			// Case-insensitive substring match on category or title; an empty filter matches every
			// form, since indexOf("") returns 0.
			if ((model.getCategoryName().toLowerCase().indexOf(filter.toLowerCase()) > -1)
					|| (model.getTitle().toLowerCase().indexOf(filter.toLowerCase()) > -1)) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * 获得表单的明细模型
	 *
	 * @param formId   表单ID
	 * @param formItemDefId
	 * @return
	 */
	public final FormItemModel getItemModel(String formId, String formItemDefId) {
		// Returns null when the form id is not cached.
		FormModel fm = getInstance().getModel(formId);
		if (fm != null) {
			return fm.getItemModel(formItemDefId);
		}
		return null;
	}
	/**
	 * 从所有表单中获得表单明细模型
	 *
	 * @param formItemDefId
	 * @return
	 */
	public final FormItemModel getItemModel(String formItemDefId) {
		// Ids that UtilString.isEmpty rejects return null before any search.
		if (UtilString.isEmpty(formItemDefId)) {
			return null;
		}
		// Searches every app's forms in map order and returns the first item with this id, after
		// stamping the owning form's id onto it.
		Map<String, Map<String, FormModel>> formsByApp = getInstance().getList();
		if (formsByApp != null) {
			for (Map<String, FormModel> formMap : formsByApp.values()) {
				for (FormModel fm : formMap.values()) {
					FormItemModel itemModel = fm.getItemModel(formItemDefId);
					if (itemModel != null) {
						itemModel.setFormId(fm.getId());
						return itemModel;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获得表单下的所明细列表(包括主表明细)
	 *
	 * @param formId   表单ID
	 * @return
	 */
	public final List<FormItemModel> getFormItemList(String formId) {
		// An unknown form id gives a new empty list instead of null.
		FormModel fm = getInstance().getModel(formId);
		if (fm != null) {
			return fm.getFormItems();
		}
		return new ArrayList<FormItemModel>();
	}

	/**
	 * 获得子表列表
	 *
	 * @param formDefId
	 * @return
	 */
	public final List<FormItemModel> getSubFormItemList(String formDefId) {
		// Collects the grid (sub-table) items in their list order, setting each one's formId; an
		// unknown form gives an empty list.
		FormModel fm = FormCache.getInstance().getModel(formDefId);
		List<FormItemModel> subSheetList = new ArrayList<FormItemModel>();
		if (fm != null) {
			List<FormItemModel> list = fm.getFormItems();
			for (FormItemModel model : list) {
				if (model.isGrid()) {
					model.setFormId(fm.getId());
					subSheetList.add(model);
				}
			}
		}
		return subSheetList;
	}


	/**
	 * Returns the first non-grid item, the main-table item, with its formId set; null when the
	 * form is unknown or has only grid items.
	 */
	public final FormItemModel getMastFormItemModel(String formDefId) {
		FormModel fm = FormCache.getInstance().getModel(formDefId);
		if (fm != null) {
			List<FormItemModel> list = fm.getFormItems();
			for (FormItemModel model : list) {
				if (!model.isGrid()) {
					model.setFormId(fm.getId());
					return model;
				}
			}
		}
		return null;
	}
	/**
	 * 获得子表中明细类型
	 *
	 * @param formItemDefId   子表明细ID
	 * @param fieldName 子表字段名
	 * @return
	 */
	public final FormItemDisplayModel getSheetDisplayByFieldName(String formItemDefId, String fieldName) {
		// Uses the cross-app item search, then picks that item's display entry for the field; null
		// when no item has this id.
		FormItemModel itemModel = getInstance().getItemModel(formItemDefId);
		if (itemModel != null) {
			return itemModel.getItemDisplayModelByFieldName(fieldName);
		}
		return null;
	}

	/**
	 * 移除用户对所有表单的资源授权
	 */
	public final void deleteUserTaskACResource(String appId) {
		// listFiles gives null when the path is not a readable directory, and then nothing is
		// removed.
		String resourceRealpath = AppsAPIManager.getInstance().getResourceRealpath(appId, "repository/form");
		File file = new File(resourceRealpath);
		File fs[] = file.listFiles();
		try {
			if (fs != null) {
				for (File fails : fs) {
					String id = fails.getName();
					if (AppsResource.isIgnoreResource(fails))
						continue;
					// Only names that begin with '_' are handled, and the form id is the rest of
					// the name: "_abc" gives "abc".
					if (id.indexOf('_') != 0)
						continue;
					id = id.substring(1);

					// Every access-control record of the form resource type for this id is removed
					// by its _id.
					Iterator<AccessControlModel> listByResource = AccessControlAPI
							.getInstance().getListByResource(FormACCM.resourceType, id);
					while (listByResource.hasNext()) {
						AccessControlModel next = listByResource.next();
						AccessControlAPI.getInstance().removeACResource(next._id);
					}
				}
			}
		} catch (Exception e) {
		}

	}

}
