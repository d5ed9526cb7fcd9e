/*
 * Finds data-view models whose identifiers or names match a key, looking only at apps that the
 * given owner can see and that are active. Candidates come from DWCache per app; each one is kept
 * only if the owner is a super or system master or an administrator of that model. Matches are put
 * into the caller's map keyed by model id, so the method returns nothing and repeated ids
 * overwrite.
 */
package com.evvalio.bpms.dw.design.search;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWSearch {

	public static void getSearchResult(String findKey, HashMap<String, DWModel> result, String owner) {

		// Upper-casing both sides gives case-insensitive matching; a null findKey throws here.
		findKey = findKey.toUpperCase();

		List<AppContext> apps = AMCAPIManager.getVisibleInstalledDevAndManageAndReadApps(owner);
		List<DWModel> dwModelList = new ArrayList<>();

		for (AppContext appContext : apps) {
			// Apps in any state other than "ACTIVE" are skipped, so their models are never
			// searched.
			if (appContext.getRuntimeState().equals("ACTIVE")) {
				Map<String, DWModel> map = DWCache.getInstance().getListByApp(appContext.getId());
				for (String key : map.keySet()) {
					DWModel model = map.get(key);
					dwModelList.add(model);
				}
			}
		}

		for (DWModel model : dwModelList) {
			// Depends only on owner, so it gives the same answer for every model in the loop.
			boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(owner) || GradeSecurityUtil.isSystemMaster(owner);

			if (isSuperMaster || model.isAdministrator(owner)) {

				// Id and process group id must equal the key; group name and title label need only
				// contain it. Example: key "ord" becomes "ORD", and a group named "Orders" matches
				// through indexOf.
				if (model.getProcessGroupId().toUpperCase().equals(findKey) || model.getProcessGroupName().toUpperCase().indexOf(findKey) > -1
						|| model.getTitle().getLabel().toUpperCase().indexOf(findKey) > -1 || model.getId().toUpperCase().equals(findKey)) {
					result.put(model.getId(), model);
				} else {
					// type 2 views have no process definitions to match against
					if (model.getDwType() != 2) {
						String appId = model.getAppId();
						// Only the first definition in the group is tested, by substring match on
						// its id; a null or empty list adds nothing.
						List<ProcessDefinition> h = ProcessDefCache.getInstance().getListOfGroupId(appId, model.getProcessGroupId());
						if (h != null && h.size() > 0) {
							ProcessDefinition pd = h.get(0);
							if (pd.getId().toUpperCase().indexOf(findKey) > -1) {
								result.put(model.getId(), model);
							}
						}
					}
				}
			}
		}
	}

}
