/*
 * Renders and saves a security group's grants over organization and role nodes, stored under
 * resource type "bpaorg". getBPAOrgList joins the organization and role trees from CompanyWeb,
 * marks the nodes the group already holds and merges the result into a page template.
 * saveBPAORGList takes the space-separated id list the page posts back and passes it to the
 * permission-list DAO's assentSecurity for this group.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.web.CompanyWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityGroupBPAOrgTabWeb {
	/**
	 * Caller context, set once by the constructor; it supplies the session id, user id and
	 * permission checks.
	 */
	private UserContext _me = null;

	public SecurityGroupBPAOrgTabWeb(UserContext me) {
		this._me = me;
	}

	/**
	 * 获取用户树
	 *
	 * @param groupId
	 * @return
	 */
	public String getBPAOrgList(String groupId) {
		/** 模板路径替换 **/
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		/** 基本信息 **/
		macroLibraries.put("sid", _me.getSessionId());
		/** 判断是否是维护安全控制的模块中初始化页面 **/
		PermissionModel sercurityGroupmodel = PermissionCache.getModel(groupId);
		// Unlike the app-model tab, only super masters and managers of the group's category count
		// here; security masters do not.
		boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(_me.getUID())
				|| AccessControlAPI.getInstance().havingPermission(_me,
						"platform.secGroupAdmin",
						sercurityGroupmodel.getCategoryName(),
						SecurityGroupACCM.MANAGER.getType());
		
		CompanyWeb web = new CompanyWeb(_me);
		// Organization nodes come first and role nodes are appended after them, so the page gets
		// one flat top-level array.
		String orgJsonStr = web.getOrganizationTreeJsonData("OrgRoot", "0", "", ""); 
		JSONArray array= JSONArray.parseArray(orgJsonStr);
		
		String orgJsonStr_role = web.getOrganizationTreeJsonData("RoleRoot", "", "", "");
		JSONArray role = JSONArray.parseArray(orgJsonStr_role);
		for(int i=0;i<role.size();i++){
			JSONObject jsonObject = role.getJSONObject(i);
			array.add(jsonObject);
		}
		
		macroLibraries.put("isSuperMaster", String.valueOf(isSuperMaster));
		macroLibraries.put("groupId", groupId);
		// Ids the group already holds under "bpaorg"; they are compared with each node's "id"
		// below.
		List<String> resourceIdList=PermissionListCache.getProcessPermissionAssnListByBPAResourceType(groupId, "bpaorg");
		// With no grants the nodes get no "checked" key at all. Otherwise every top-level node
		// gets true or false, for example ids [r2] over nodes o1, r2 gives false and true.
		if(resourceIdList.size()>0){
			JSONArray resultTree = new JSONArray(); 
			for(int i=0;i<array.size();i++){
				JSONObject jsonObject = array.getJSONObject(i);
				String id =UtilJson.optString(jsonObject,"id");
				if(resourceIdList.contains(id)){
					jsonObject.put("checked", true);
				}else{
					jsonObject.put("checked", false);
				}
				resultTree.add(jsonObject);
			}
			array=resultTree;
		}
		macroLibraries.put("selectedDatas", resourceIdList);
		macroLibraries.put("array", array);
		
		return HtmlPageTemplate.merge("_bpm.platform","console.m.sec.group.page.bpaorg.htm",
				macroLibraries);
	}

	/**
	 * Example: " o1 r2 " is trimmed and split on spaces into two models with only the resource id
	 * set. An empty string passes an empty list to assentSecurity.
	 */
	public String saveBPAORGList(String groupId, String securityList) {
		ResponseObject response = ResponseObject.newOkResponse("授权成功");
		securityList = securityList.trim();
		UtilString myStr = new UtilString(securityList);
		List<String> myArray = new ArrayList<String>();
		if (!UtilString.isEmpty(securityList)) {
			myArray = myStr.split(" ");
		}
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		for (int i = 0; i < myArray.size(); i++) {
			PermissionListModel model = new PermissionListModel();
			String idString = myArray.get(i).toString();
			model.setResourceId(idString);
			list.add(model);
		}
		try {
			// Exceptions from the DAO come back as an error response carrying the exception text,
			// not as a thrown exception.
			PermissionDaoFactory.createPermissionList().assentSecurity(groupId, "bpaorg",list);
		} catch (Exception e) {
			e.printStackTrace();
			response.err("操作失败!" + e.toString());
			return response.toString();
		}
		return response.toString();
	}

}
