/*
 * Lists the "ws" entries that CCCache returns for an app and user as nodes for a tree. getNoGroup
 * returns entries with an empty group or "未分类" under the given parent. getGroup returns one folder
 * node per other group, each followed by its entries parented to that folder. Every entry node
 * gets a default web service icon and an optSetting naming the entry and this type.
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

public class SoapTypeModel extends ServiceTypeModel {
	@Override
	public List<Map<String, Object>> getNoGroup(List<Map<String, Object>> list, String parentId, String appId, String uid) {
		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		CCCache cache = CCCache.getInstance();
		List<CCModel> models = cache.getList(appId, "ws", uid);
		for (CCModel model : models) {
			// Skips grouped entries unless their trimmed group is "未分类". For groups "X", "" and "
			// 未分类 ", only the last two become nodes.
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
		CCCache cache = CCCache.getInstance();
		List<CCModel> models = cache.getList(appId, "ws", uid);
		// Stays null if nothing is grouped, which makes the method return an empty list.
		Map<String, List<CCModel>> keyed = null;
		for (CCModel model : models) {
			if (UtilString.isEmpty(model.getGroup()) || "未分类".equals(model.getGroup().trim())) {
				continue;
			}
			if (keyed == null) {
				keyed = new HashMap<String, List<CCModel>>();
			}
			// Groups are keyed on the raw string while the filter trims it, so names that differ
			// only in whitespace become separate folders.
			List<CCModel> groupList = keyed.get(model.getGroup());
			if (groupList == null) {
				groupList = new ArrayList<CCModel>();
				keyed.put(model.getGroup(), groupList);
			}
			groupList.add(model);
		}
		if (keyed != null) {
			// Folder order follows HashMap iteration and is not fixed between calls.
			for (Map.Entry<String, List<CCModel>> entry : keyed.entrySet()) {
				String group = entry.getKey();
				// Each folder gets a new UUID on every call; its entries use that UUID as their
				// pid.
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
		Map<String, Object> wsNode = new HashMap<String, Object>();
		wsNode.put("id", ccModel.getId());
		wsNode.put("pid", parentId);
		wsNode.put("name", ccModel.getName());
		wsNode.put("icon", "../apps/_bpm.platform/img/integration/webservice.gif");
		// graphIcon holds the model's "icon" option as read, while "icon" keeps the default image
		// unless that option is non-empty.
		wsNode.put("graphIcon", ccModel.optString("icon"));
		String icon = ccModel.optString("icon");
		if (!UtilString.isEmpty(icon)) {
			wsNode.put("icon", icon);
		}
		// TYPEID records this type's registered id, so a selected node can be traced back to the
		// SOAP type.
		Map<String, Object> optSetting = new HashMap<String, Object>();
		optSetting.put("name", ccModel.getName());
		optSetting.put(ServiceTypeModel.ID, ccModel.getId());
		optSetting.put(ServiceTypeModel.TYPEID, this.getId());
		wsNode.put("optSetting", optSetting);
		return wsNode;
	}
}
