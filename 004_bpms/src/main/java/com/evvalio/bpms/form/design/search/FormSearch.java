/*
 * Searches the cached forms of every app for a key and puts into the caller's map, keyed by form
 * id, the matches the owner may see. A form matches when its title contains the key or its id
 * equals it, with both sides compared in upper case, so the key "ord" finds the title "Purchase
 * Order".
 */
package com.evvalio.bpms.form.design.search;

import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormSearch
{
	public static void getSearchResult(String findKey,
			HashMap<String, FormModel> result, String owner)
	{
	    findKey = findKey.toUpperCase();
		Map<String, Map<String, FormModel>> formsByApp = FormCache.getInstance()
				.getList();
		List<FormModel> formModelList = new ArrayList<FormModel>();
		for (Map<String, FormModel> formMap : formsByApp.values())
		{
			for (FormModel model : formMap.values())
			{
				if (model.getTitle().toUpperCase().indexOf(findKey) > -1
						|| model.getId().toUpperCase().equals(findKey))
				{
					formModelList.add(model);
				}
			}
		}
		for (FormModel model : formModelList)
		{
			boolean isDev = AMCAPIManager.isDevelopApp(model.getAppId(), owner);
			boolean isManage = AMCAPIManager.isManagementApp(model.getAppId(),
					owner);
			boolean isReadonly = AMCAPIManager.isReadonlyApp(model.getAppId(),
					owner);
			// A form is kept only when the owner has some access to its app (develop, manage or
			// read-only) and also holds form-level rights, as super master or as that form's
			// administrator.
			if ((isDev || isManage || isReadonly)
					&& (GradeSecurityUtil.isSuperMaster(owner) || model
							.isAdministrator(owner)))
			{
				result.put(model.getId(), model);
			}
		}
	}
}
