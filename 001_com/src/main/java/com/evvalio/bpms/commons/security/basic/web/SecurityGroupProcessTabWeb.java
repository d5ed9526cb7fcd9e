/*
 * Shows and saves which BPA processes a security group may use. getBPAProcessList fills template
 * variables, including tree data that getBPATreeData fetches through an ASLP call to the BPA app.
 * When that app is inactive or the call yields no data, the tree is an empty JSON array.
 * saveBPAProcessList splits the submitted ids, drops one fixed id and passes the rest to
 * assentSecurity under resource type bpaprocess.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityGroupProcessTabWeb {
	private UserContext _me;

	public SecurityGroupProcessTabWeb(UserContext me) {
		this._me = me;
	}

	public String getBPAProcessList(String groupId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Here sid is the raw session id, not the hidden-input markup that the other tabs pass.
		macroLibraries.put("sid", this._me.getSessionId());
		PermissionModel sercurityGroupmodel = PermissionCache.getModel(groupId);
		// Only super master or MANAGER of platform.secGroupAdmin on the group's category sets this
		// flag; the security-master check used by the other tabs is not made here.
		boolean isSuperMaster = (GradeSecurityUtil.isSuperMaster(this._me.getUID())) || (AccessControlAPI.getInstance().havingPermission(this._me, "platform.secGroupAdmin",
				sercurityGroupmodel.getCategoryName(), SecurityGroupACCM.MANAGER.getType()));
		macroLibraries.put("isSuperMaster", String.valueOf(isSuperMaster));
		macroLibraries.put("groupId", groupId);
		JSONArray array = getBPATreeData(groupId);
		macroLibraries.put("bpaTreeData", array);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.page.process.htm", macroLibraries);
	}

	public JSONArray getBPATreeData(String groupId) {
		JSONArray bpaTreeData = new JSONArray();
		AppAPI appAPI = SDK.getAppAPI();
		// If the BPA app is not active, no call is made and the empty array is returned.
		if (appAPI.isActive("com.evvalio.apps.coe.bpa")) {
			String sourceAppId = "_bpm.platform";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("sid", this._me.getSessionId());
			params.put("groupId", groupId);
			// Called from the _bpm.platform app context with the caller's session id and the group
			// id as parameters.
			ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.coe.bpa/getBPAProcessList", params);
			// The tree is read from data.data of the response; a null, non-OK or data-less
			// response keeps the empty array.
			if ((responseObject != null) && (responseObject.isOk()) && (responseObject.toJSONObject().get("data") != null)) {
				bpaTreeData = responseObject.toJSONObject().getJSONObject("data").getJSONArray("data");
			}
		}
		return bpaTreeData;
	}

	public String saveBPAProcessList(String groupId, String securityList) {
		ResponseObject response = ResponseObject.newOkResponse("授权成功");
		securityList = securityList.trim();
		UtilString myStr = new UtilString(securityList);
		List<String> myArray = new ArrayList<String>();
		// A blank input skips the split, so assentSecurity receives an empty list.
		if (!UtilString.isEmpty(securityList)) {
			myArray = myStr.split(" ");
		}
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		for (int i = 0; i < myArray.size(); i++) {
			// This fixed id is never added to the saved list, whatever the input.
			if (!myArray.get(i).toString().equals("10f882f7-ae01-4430-b54d-e504246bf0e3")) {
				PermissionListModel model = new PermissionListModel();
				model.setResourceId(myArray.get(i).toString());
				list.add(model);
			}
		}
		try {
			PermissionDaoFactory.createPermissionList().assentSecurity(groupId, "bpaprocess", list);
		} catch (Exception e) {
			e.printStackTrace();
			// The error message appends the exception's text to the failure notice.
			response.err(new StringBuilder("操作失败!").append(e.toString()).toString());
			return response.toString();
		}
		return response.toString();
	}
}
