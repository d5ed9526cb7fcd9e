/*
 * Serves data-window models for each app from a cache whose per-app maps come from the DAO
 * factory. Most lookups fetch the app's map through getListByApp and then either read it by
 * process group or scan its values by process group name, category or type. Views are found by
 * scanning a model's data views by id, and DataWindow objects are built by passing the model to
 * ComponentsMgr. When an app has no map, lookups return null and list queries return an empty
 * list.
 */
package com.evvalio.bpms.dw.design.cache;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.cache.XModelCacheAbst;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.dw.design.dao.AWSDWDaoFactory;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.control.ComponentsMgr;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DWCache extends XModelCacheAbst<DWModel> {

	public DWCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Fetches the instance that CacheManager holds under this class's name; the cast requires that
	 * entry to be a DWCache.
	 */
	public static final DWCache getInstance() {
		return (DWCache) CacheManager.getCache(DWCache.class.getName());
	}

	@Override
	protected Map<String, DWModel> loadOfApp(AppContext app) {
		return AWSDWDaoFactory.createAwsDw().getInstanceByApp(app);
	}

	// 根据流程组名称查找
	public final DWModel getModelByTitle(String appId, String processGroupname) {
		Map<String, DWModel> awsdwMap = getListByApp(appId);
		if (awsdwMap != null) {
			for (DWModel model : awsdwMap.values()) {
				if (model.getProcessGroupName().equals(processGroupname)) {
					return model;
				}
			}
		}
		return null;
	}

	public final DWModel getModel(String appId, String processGroup) {
		Map<String, DWModel> myDw = getListByApp(appId);
		if (myDw != null) {
			return myDw.get(processGroup);
		}
		return null;
	}
	
	public final DataViewModel getDataViewModel(String appId, String processGroup, String dwViewId) {
		Map<String, DWModel> myDw = getListByApp(appId);
		if (myDw != null) {
			return getDataViewModel(myDw.get(processGroup), dwViewId);
		} 
		return null;
	}
	
	/**
	 * Scans the model's data views in order and returns the first whose id matches; a null model
	 * or no match gives null.
	 */
	public final DataViewModel getDataViewModel(DWModel dwModel, String dwViewId) {
		if (dwModel != null) {
			for (DataViewModel dvm : dwModel.getDataView()) {
				if (dvm.getId().equals(dwViewId)) {
					return dvm;
				}
			}
		}
		return null;
	}
	
	//根据流程组名称 和数据视图id 获得视图对象
	public final DataWindow getAwsdwView(UserContext me, String appId, String processGroup, String defaultdwId) {
		Map<String, DWModel> mydw = getListByApp(appId);
		if (mydw != null) {
			return ComponentsMgr.getDataWindow(me, appId, mydw.get(processGroup), defaultdwId);
		} else {
			return null;
		}
	}

	/**
	 * 加载默认视图（不指定数据视图id）
	 */
	public final DataWindow getAwsDwView(UserContext me, String appId, String processGroup) {
		Map<String, DWModel> mydw = getListByApp(appId);
		if (mydw != null) {
			return ComponentsMgr.getDataWindow(me, appId, mydw.get(processGroup), "");
		} else {
			return null;
		}
	}
	
	public List<DWModel> getReportListByAppAndCategoryName(String appId, String categoryName) {
		Map<String, DWModel> map = getListByApp(appId);
		List<DWModel> list = new ArrayList<DWModel>();
		// An app without a loaded map yields an empty list.
		if (map == null) {
			return list;
		}
		for (String key : map.keySet()) {
			DWModel dw = map.get(key);
			// Only models whose type is 2 are included here, and the category must match exactly.
			if (dw.getDwType() == 2 && dw.getCategoryName().equals(categoryName)) {
				list.add(dw);
			}
		}
		return list;
	}
	
	public List<DWModel> getListByAppAndCategoryName(String appId, String categoryName) {
		Map<String, DWModel> map = getListByApp(appId);
		List<DWModel> list = new ArrayList<DWModel>();
		if (map == null) {
			return list;
		}
		for (String key : map.keySet()) {
			DWModel dw = map.get(key);
			if (dw.getCategoryName().equals(categoryName)) {
				list.add(dw);
			}
		}
		return list;
	}

	
	/**
	 * Resolves the process group to a model first because the inherited removal works by model id;
	 * an unknown group does nothing.
	 */
	public final void removeModel(String appId, String processGroup) {
		DWModel model = getModel(appId, processGroup);
		if (model != null) {
			this.removeModel(model.getId());
		}
	}
	
	/**
	 * Walks every model the cache iterator yields, so cost grows with the number of cached models;
	 * the first model that resolves the view id is returned.
	 */
	public final DWModel getModelByDwViewId(String dwViewId) {
		for (Iterator<DWModel> iterator = this.iterator(); iterator.hasNext();) {
			DWModel model = iterator.next();
			if (model.getViewById(dwViewId) != null) {
				return model;
			}
		}
		return null;
	}
}
