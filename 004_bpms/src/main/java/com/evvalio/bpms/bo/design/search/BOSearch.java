/*
 * Finds BO models or BO fields that match a search key, ignoring case, and adds the ones the user
 * may see to a map the caller supplies, keyed by id. A model or field matches when its name or
 * title contains the key, or when its id equals it. Each search first scans the cached models or
 * fields for matches, then filters them by app rights and admin status, so the map only receives
 * entries that pass both checks.
 */
package com.evvalio.bpms.bo.design.search;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 搜索BO
 * @ClassName: BOSearch 
 */
public class BOSearch {
	
	/**
	 *  按技术名称，显示名称、ID搜索BO模型
	 * @param findKey
	 * @param boMap
	 * @param uid
	 */
	public static void getSearchBOResult(String findKey,HashMap<String,BOModel> boMap,String uid){
		
		// Uppercasing the key once lets every comparison below ignore case, and a null key throws
		// here. An empty key matches every model, because every name contains the empty string.
		findKey = findKey.toUpperCase();
		Map<String, Map<String, BOModel>> modelsByApp = BOCache.getInstance().getList();
		List<BOModel> boModelList = new ArrayList<BOModel>();
		Iterator<Map<String, BOModel>> it = modelsByApp.values().iterator();
		while(it.hasNext()){
			Map<String, BOModel> map = it.next();
			Iterator<BOModel> modelIt = map.values().iterator();
			while(modelIt.hasNext()){
				BOModel model = modelIt.next();
				// For example, the key "ord" matches a model named BO_ORDER through its name, but
				// an id matches only when it is the whole key.
				if(model.getName().toUpperCase().contains(findKey) || model.getTitle().toUpperCase().contains(findKey) || model.getId().toUpperCase().equals(findKey)){
					boModelList.add(model);
				}
			}
		}
		
		for(BOModel model:boModelList){
			boolean isDev = AMCAPIManager.isDevelopApp(model.getAppId(), uid);
			boolean isManage = AMCAPIManager.isManagementApp(model.getAppId(), uid);
			boolean isReadonly = AMCAPIManager.isReadonlyApp(model.getAppId(), uid);
			if(!(isDev || isManage || isReadonly)){
				continue;
			}
			// Read, develop or manage rights on the app are not enough on their own: the user must
			// also be super master or an administrator of this model. The map is not cleared
			// first, so earlier entries stay and a repeated id is overwritten.
			if(GradeSecurityUtil.isSuperMaster(uid) || model.isAdministrator(uid)){
				boMap.put(model.getId(), model);
			}
		}
		
	}
	
	
	/**
	 * 按技术名称，显示名称、ID搜索BO字段列表
	 * @param findKey
	 * @param boItemMap
	 * @param uid
	 */
	public static void getSearchBOItemResult(String findKey,HashMap<String,BOItemModel> boItemMap,String uid){
		
		findKey = findKey.toUpperCase();
		Map<String, BOItemModel> boItems = BOCache.getInstance().getAllBOItemList();
		List<BOItemModel> boItemModelList = new ArrayList<BOItemModel>();
		Iterator<BOItemModel> it = boItems.values().iterator();
		while(it.hasNext()){
			BOItemModel model = it.next();
			if(model.getName().toUpperCase().contains(findKey) || model.getTitle().toUpperCase().contains(findKey) || model.getId().toUpperCase().equals(findKey)){
				boItemModelList.add(model);
			}
		}
		
		for(BOItemModel model:boItemModelList){
			// Fields carry no app of their own, so rights are checked against the owning BO model,
			// which is looked up by the field's boModelId.
			BOModel metaModel = BOCache.getInstance().getModel(model.getBoModelId());
			boolean isDev = AMCAPIManager.isDevelopApp(metaModel.getAppId(), uid);
			boolean isManage = AMCAPIManager.isManagementApp(metaModel.getAppId(), uid);
			boolean isReadonly = AMCAPIManager.isReadonlyApp(metaModel.getAppId(), uid);
			if(!(isDev || isManage || isReadonly)){
				continue;
			}
			if(GradeSecurityUtil.isSuperMaster(uid) || metaModel.isAdministrator(uid)){
				boItemMap.put(model.getId(), model);
			}
		}
	}
	
}
