/*
 * Caches each user's saved list-view settings, keyed by model id: column width, order and
 * visibility, condition settings, page settings and multi-header settings. load fills the cache
 * from the DAO query. It reads every row sorted by ORDERINDEX, regroups the rows by user, view and
 * profile type, and merges each split type 4 setting into one entry. Every static helper reaches
 * the single instance through CacheManager. Apart from getModelById, each query scans all cached
 * models in iteration order, so the first match wins and there is no index by user or view.
 * setUserConfigToColumn applies the cached settings to a map of Column objects.
 */
package com.evvalio.bpms.dw.design.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.dw.design.dao.DWUserProfileDaoFactory;
import com.evvalio.bpms.dw.design.model.DWUserProfileModel;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 处理列表视图中自定义用户配置界面
 *
 */
public class DWUserProfileCache extends Cache<String, DWUserProfileModel> {

	/**
	 * Multi-header settings (profile type 4) are stored as several rows and merged into one cached
	 * entry here. Rows are grouped by user, view and type, then sorted by ORDERINDEX. A segment with orderIndex 0 starts a new value
	 * and later segments append to it, so the segments of one setting must arrive consecutively
	 * with the 0 segment first.
	 */
	@Override
	protected void load() {

		// lable holds the log message; the row count and the success marker are appended after the
		// cache is filled.
		String lable = "Cache加载用户数据窗口自定义设置对象";

		// The query orders rows by ORDERINDEX only; the sort below regroups them and keeps that
		// order inside each group.
		List<DWUserProfileModel> list = DWUserProfileDaoFactory.createDWUserProfileDao().query().orderBy("ORDERINDEX").asc().list();
		// Copying into an ArrayList gives Collections.sort a list it can reorder, whatever list
		// type the query returns.
		list = new ArrayList<DWUserProfileModel>(list);
		// Collections.sort is stable, so rows equal on uid, viewId and profileType keep their
		// ORDERINDEX order. That is what lets the loop meet each multi-header setting's segments
		// in sequence.
		Collections.sort(list, new Comparator<DWUserProfileModel>() {
			@Override
			public int compare(DWUserProfileModel a, DWUserProfileModel b) {
				// Groups by user first, then by view, then by profile type in ascending order.
				int c = a.getUid().compareTo(b.getUid());
				if (c == 0) {
					c = a.getViewId().compareTo(b.getViewId());
				}
				if (c == 0) {
					c = a.getProfileType() - b.getProfileType();
				}
				return c;
			}
		});

		//多表头配置分段存储，按段合并后放入缓存
		String tempProfileVal = "";
		DWUserProfileModel tempCurrentObj = null;
		// Example: type 4 rows of one user and view with orderIndex 0, 1 and 2 and values "a", "b"
		// and "c" produce one cached model with value "abc". It is stored under the id of the
		// orderIndex 2 row, because tempCurrentObj moves to each segment in turn.
		for (DWUserProfileModel obj : list) {
			if (obj.getProfileType() == 4) {
				if (obj.getOrderIndex() == 0) {
					// A new 0 segment means the previous setting is complete, so that setting is
					// stored before the buffered value is replaced.
					if (tempCurrentObj != null) {
						tempCurrentObj.setProfileVal(tempProfileVal);
						getCache().put(tempCurrentObj.getId(), tempCurrentObj, false);
						tempCurrentObj = null;
					}
					tempProfileVal = obj.getProfileVal();
				} else {
					tempProfileVal += obj.getProfileVal();
				}
				// The pending model is not stored yet; it is put only when the next setting
				// starts, a row of another type arrives, or the list ends.
				tempCurrentObj = obj;
				continue;
			} else if (tempCurrentObj != null) {
				tempCurrentObj.setProfileVal(tempProfileVal);
				getCache().put(tempCurrentObj.getId(), tempCurrentObj, false);
				tempCurrentObj = null;
			}
			getCache().put(obj.getId(), obj, false);
		}
		// Stores the last multi-header setting when the list ends on a type 4 row.
		if (tempCurrentObj != null) {
			tempCurrentObj.setProfileVal(tempProfileVal);
			getCache().put(tempCurrentObj.getId(), tempCurrentObj, false);
		}
		// The count is of rows read, so it exceeds the number of cached entries whenever
		// multi-header segments were merged.
		lable += " [" + list.size() + "个][成功]";
		ConsolePrinter.info(lable);
	}

	public DWUserProfileCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Puts the model under its id and replaces any entry with that id; it uses the two-argument
	 * put, unlike load.
	 */
	public static void putModel(DWUserProfileModel obj) {
		getCache().put(obj.getId(), obj);
	}

	/**
	 * Behaves exactly like putModel.
	 */
	public static void updateModel(DWUserProfileModel obj) {
		putModel(obj);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	/**
	 * A direct lookup by id; it is the one query here that does not scan the cache.
	 */
	public static DWUserProfileModel getModelById(String id) {
		return getCache().get(id);
	}

	/**
	 * Resolves the registered instance from CacheManager on every call, and every static helper
	 * goes through it.
	 */
	public static DWUserProfileCache getCache() {
		return CacheManager.getCache(DWUserProfileCache.class);
	}

	/**
	 * For column settings profileVal holds the column field, which is how setUserConfigToColumn
	 * finds a column's model. Returns the first model matching all three values, or null. The
	 * profile type is not checked, so a model of any type with that value can match.
	 */
	public static DWUserProfileModel getModel(String uid, String viewId, String profileVal) {
		DWUserProfileModel modelResult = null;
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			if (obj.getUid().equals(uid) && obj.getViewId().equals(viewId) && obj.getProfileVal().equals(profileVal)) {
				modelResult = obj;
				break;
			}
		}
		return modelResult;
	}

	/**
	 * For type 4, profileVal is ignored and the values of every matching model are concatenated in
	 * a copy of the first one found. If none match, the shared iterator is already used up, so the
	 * loop below finds nothing and null is returned.
	 */
	public static DWUserProfileModel getModel(String uid, String viewId, String profileVal, int profileType) {
		DWUserProfileModel modelResult = null;
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		//多表头：合并该用户该视图的所有多表头配置
		if (profileType == 4) {
			List<DWUserProfileModel> multiList = new ArrayList<DWUserProfileModel>();
			while (modelsIt.hasNext()) {
				DWUserProfileModel obj = modelsIt.next();
				if (obj.getUid().equals(uid) && obj.getViewId().equals(viewId) && obj.getProfileType() == profileType) {
					multiList.add(obj);
				}
			}
			if (multiList.size() > 0) {
				// The values are merged into a copy, so the cached models keep their own values.
				modelResult = new DWUserProfileModel();
				XDaoUtil.copyProperties(modelResult, multiList.get(0));
				int n = multiList.size();
				for (int i = 1; i < n; i++) {
					DWUserProfileModel newObj = multiList.get(i);
					modelResult.setProfileVal(modelResult.getProfileVal() + newObj.getProfileVal());
				}
				return modelResult;
			}
		}
		// Lookups for types other than 4 are answered here, and all four values must match.
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			if (obj.getUid().equals(uid) && obj.getViewId().equals(viewId) && obj.getProfileVal().equals(profileVal) && obj.getProfileType() == profileType) {
				modelResult = obj;
				break;
			}
		}
		return modelResult;
	}

	/**
	 * Returns every model of the user and view whatever its type, or an empty list when there are
	 * none.
	 */
	public static List<DWUserProfileModel> getModel(String uid, String viewId) {
		List<DWUserProfileModel> listResult = new ArrayList<DWUserProfileModel>();
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			if (obj.getUid().equals(uid) && obj.getViewId().equals(viewId)) {
				listResult.add(obj);
			}
		}
		return listResult;
	}

	/**
	 * Keeps only column-type models with a non-empty value; setUserConfigToColumn uses their count
	 * as an order offset.
	 */
	public static List<DWUserProfileModel> getCustomColumnsModel(String uid, String viewId) {
		List<DWUserProfileModel> listResult = new ArrayList<DWUserProfileModel>();
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			if (obj.getUid().equals(uid) && obj.getViewId().equals(viewId) && !UtilString.isEmpty(obj.getProfileVal()) && obj.getProfileType() == DWUserProfileModel.PROFILE_TYPE_COLUMN) {
				listResult.add(obj);
			}
		}
		return listResult;
	}

	/**
	 * Uses the same filter as getCustomColumnsModel, but for the condition type.
	 */
	public static List<DWUserProfileModel> getCustomConditionsModel(String uid, String viewId) {
		List<DWUserProfileModel> listResult = new ArrayList<DWUserProfileModel>();
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			if (obj.getUid().equals(uid) && obj.getViewId().equals(viewId) && !UtilString.isEmpty(obj.getProfileVal()) && obj.getProfileType() == DWUserProfileModel.PROFILE_TYPE_CONDITION) {
				listResult.add(obj);
			}
		}
		return listResult;
	}

	/**
	 * Returns the models whose display flag is off, of any profile type.
	 */
	public static List<DWUserProfileModel> getModelByHide(String uid, String viewId) {
		List<DWUserProfileModel> listResult = new ArrayList<DWUserProfileModel>();
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			if (obj.getUid().equals(uid) && obj.getViewId().equals(viewId) && !obj.isDisplay()) {
				listResult.add(obj);
			}
		}
		return listResult;
	}

	/**
	 * Returns the first page-type model for the user and view, or null.
	 */
	public static DWUserProfileModel getFreezeColModel(String uid, String viewId) {
		DWUserProfileModel modelResult = null;
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			if (obj.getUid().equals(uid) && obj.getViewId().equals(viewId) && obj.getProfileType() == DWUserProfileModel.PROFILE_TYPE_PAGE) {
				modelResult = obj;
				break;
			}
		}
		return modelResult;
	}

	/**
	 * The "" profile value has no effect in the type 4 branch, which ignores it; a match returns
	 * the merged copy, not a cached model.
	 */
	public static DWUserProfileModel getMultiHeaderModel(String uid, String viewId) {
		DWUserProfileCache cache = DWUserProfileCache.getCache();
		return getModel(uid, viewId, "", 4);
	}

	public static void removeCacheByUID(String uid) {
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			// Removes each cached model of the user through removeModel.
			if (obj.getUid().equals(uid)) {
				removeModel(obj.getId());
			}
		}
	}

	public static void removeCacheByViewId(String viewId) {
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			if (obj.getViewId().equals(viewId)) {
				removeModel(obj.getId());
			}
		}
	}

	public static void removeCacheByViewIdAndField(String viewId, String field) {
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			// profileVal is matched against the field name, so this removes that field's settings
			// for every user of the view. Models of other types whose value equals the field are
			// removed too.
			if (obj.getViewId().equals(viewId) && obj.getProfileVal().equals(field)) {
				removeModel(obj.getId());
			}
		}
	}

	/**
	 * 自定义设置情况加入显示
	 */
	@SuppressWarnings("rawtypes")
	public static void setUserConfigToColumn(String uid, String viewId, HashMap columnMap, boolean customType) {
		// When customType is false nothing changes, and the columns keep their own widths and
		// order.
		if (customType) {
			// customSize is the number of non-empty custom column settings, and columns without a
			// user-set position are pushed back by it. Example: with customSize 3, a column with
			// default orderIndex 2 gets 5, while a displayed column whose model has orderIndex 1
			// keeps 1.
			int customSize = getCustomColumnsModel(uid, viewId).size();
			for (Iterator it = columnMap.values().iterator(); it.hasNext();) {
				Column column = (Column) it.next();
				//配置Cache获得
				DWUserProfileModel model = DWUserProfileCache.getModel(uid, viewId, column.getField());
				if (model != null) {
					//设置列宽
					if (!model.getWidth().equals("")) {
						column.setWidth(model.getWidth());
					}
					//排序
					if (model.isDisplay()) {
						// -1 marks a displayed column that has no user-set position.
						if (model.getOrderIndex() != -1) {
							column.setOrderIndex(model.getOrderIndex());
						} else {
							column.setOrderIndex(customSize + column.getOrderIndex());
						}
					} else {
						column.setOrderIndex(customSize + column.getOrderIndex());
					}
					// Set to 1 when the user shows the column and 0 when the user hides it;
					// columns without a model leave it untouched.
					column.setUserHideType(model.isDisplay() ? 1 : 0);
				} else {
					// Columns with no setting keep their relative order but come after the
					// custom-positioned ones.
					column.setOrderIndex(customSize + column.getOrderIndex());
				}
			}
		}
	}

	public static void removeCacheByUIDAndViewId(String uid, String viewId) {
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			if (obj.getViewId().equals(viewId) && obj.getUid().equals(uid)) {
				removeModel(obj.getId());
			}
		}
	}

	public static void removeCacheByUIDAndViewIdAndType(String uid, String viewId, int type) {
		Iterator<DWUserProfileModel> modelsIt = getCache().iterator();
		while (modelsIt.hasNext()) {
			DWUserProfileModel obj = modelsIt.next();
			// Removes only models of the given profile type for the user and view; for example,
			// type 4 clears the multi-header settings.
			if (obj.getViewId().equals(viewId) && obj.getUid().equals(uid) && obj.getProfileType() == type) {
				removeModel(obj.getId());
			}
		}
	}

}
