/*
 * Lists the "servicetask" entries that CCCache returns for an app and user as nodes for a tree.
 * getNoGroup returns the ungrouped entries, meaning those with an empty group or "未分类", directly
 * under the given parent. getGroup returns one folder node per remaining group, each followed by
 * that group's entries. Between them the two methods split the cached list without overlap.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.service;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaTypeModel extends ServiceTypeModel {

	@Override
	public List<Map<String, Object>> getNoGroup(List<Map<String, Object>> list, String parentId, String appId, String uid) {
		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		List<CCModel> models = CCCache.getInstance().getList(appId, "servicetask", uid);
		for (CCModel model : models) {
			// Keeps only entries with an empty group or a group that trims to "未分类". For groups
			// null, "A" and "未分类", the first and third become nodes here.
			if (!UtilString.isEmpty(model.getGroup()) && !"未分类".equals(model.getGroup().trim())) {
				continue;
			}
			nodes.add(model2Json(model, parentId));
		}
		return nodes;
	}

	@Override
	public List<Map<String, Object>> getGroup(List<Map<String, Object>> list, String parentId, String appId, String uid) {
		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		List<CCModel> models = CCCache.getInstance().getList(appId, "servicetask", uid);
		// Stays null until a grouped entry appears, so an app with no grouped entries returns an
		// empty list.
		Map<String, List<CCModel>> keyed = null;
		for (CCModel model : models) {
			if (UtilString.isEmpty(model.getGroup()) || "未分类".equals(model.getGroup().trim())) {
				continue;
			}
			if (keyed == null) {
				keyed = new HashMap<String, List<CCModel>>();
			}
			// The key is the untrimmed group string, so " A" and "A" pass the trimmed filter yet
			// become separate folders.
			List<CCModel> groupList = keyed.get(model.getGroup());
			if (groupList == null) {
				groupList = new ArrayList<CCModel>();
				keyed.put(model.getGroup(), groupList);
			}
			groupList.add(model);
		}
		if (keyed != null) {
			// HashMap iteration gives no fixed order, so the folder order can differ between
			// calls.
			for (Map.Entry<String, List<CCModel>> entry : keyed.entrySet()) {
				String group = entry.getKey();
				// A fresh UUID is generated for each folder on every call, so folder ids are not
				// stable across requests. The children use it as their pid to attach under the
				// folder.
				String id = UUIDGener.getUUID();
				nodes.add(group2Json(id, group, parentId));
				List<CCModel> glist = entry.getValue();
				for (CCModel model : glist) {
					nodes.add(model2Json(model, id));
				}
			}
		}
		return nodes;
	}

	private Map<String, Object> model2Json(CCModel ccModel, String parentId) {
		Map<String, Object> serviceModel = new HashMap<String, Object>();
		serviceModel.put("id", ccModel.getId());
		serviceModel.put("pid", parentId);
		serviceModel.put("name", ccModel.getName());
		serviceModel.put("icon", "../apps/_bpm.platform/img/integration/description_obj.gif");
		serviceModel.put("graphIconicon", "icon");
		// An "icon" option on the model replaces the default image path set above.
		String icon = ccModel.optString("icon");
		if (!UtilString.isEmpty(icon)) {
			serviceModel.put("icon", icon);
		}
		// optSetting carries the model id under ID and this type's id under TYPEID; resolveTitle
		// later reads the ID key back.
		Map optSetting = new HashMap<String, String>();
		optSetting.put("name", ccModel.getName());
		optSetting.put(ServiceTypeModel.ID, ccModel.getId());
		optSetting.put(ServiceTypeModel.TYPEID, this.getId());
		serviceModel.put("optSetting", optSetting);
		return serviceModel;
	}
}
