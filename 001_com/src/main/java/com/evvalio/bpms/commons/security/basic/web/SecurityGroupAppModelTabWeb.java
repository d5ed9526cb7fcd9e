/*
 * Grants navigation menu entries and process resources to a security group: it saves the grant
 * lists and renders two HTML pages. saveSecurity splits one JSON payload into a menu list and a
 * process list and hands each to saveNewSecurity, which rewrites the group's permission-list rows
 * for a single resource type. getSecurityTree and openSystemNavPage walk the same sorted system,
 * directory and function navigation caches and compare them with the ids the group already holds.
 * The first shows the granted part of the tree; the second shows the part not yet granted, for an
 * add dialog. Both pages decide visibility from the caller's master status and per-system manage
 * permission, then merge the result into a page template.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.NavACCM;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.basic.util.PermUtil;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecurityGroupAppModelTabWeb {
	/**
	 * Caller context, set once by the constructor; it supplies the session id, user id, permission
	 * checks and audit log identity for every method.
	 */
	private UserContext _me = null;

	public SecurityGroupAppModelTabWeb(UserContext me) {
		this._me = me;
	}

	/**
	 * 文件安全组保存安全控制
	 * 
	 * @param groupId
	 * @param securityList
	 * @return
	 */
	public String saveSecurity(String groupId, String securityList) {
		// Starts as OK and is overwritten by the results of the two saves below.
		ResponseObject response = ResponseObject.newOkResponse("保存成功");
		// securityList must be non-null; a null value throws before the try block, so no error
		// response is built for it.
		securityList = securityList.trim();
		try {
			JSONObject jsonStr=JSONObject.parseObject(securityList);
			String navSecList = jsonStr.getString("navselected");
			String dwSecList = jsonStr.getString("dwselected");
			// Menu grants are stored under resource type "FunctionObject" and process grants under
			// "process", so each save only touches rows of its own type.
			ResponseObject navResponse = saveNewSecurity(groupId, navSecList,
					"FunctionObject");
			// The process save runs even if the menu save failed, and its response becomes the
			// default result.
			response = saveNewSecurity(groupId, dwSecList,
					"process");
			// A menu failure takes priority over the process result, so an OK is returned only
			// when both saves succeed.
			if (!navResponse.isOk()) {
				response = navResponse;
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.err("操作失败!" + e.toString());
			return response.toString();
		}
		// The audit entry is written whenever no exception escaped, even if one of the inner saves
		// reported an error.
		HighSecurity.auditLog(_me, "access", "授权", groupId, "授权菜单权限",
				Level.INFO);
		return response.toString();
	}

	/**
	 * 防止重复授权
	 * 
	 * @param groupId
	 * @param idsList
	 * @param resourceType
	 * @return
	 */
	public ResponseObject saveNewSecurity(String groupId, String idsList,
			String resourceType) {
		// Takes a JSON array of {id, isChecked} items; every listed id has its old row removed,
		// and only the checked ids are written back.
		ResponseObject response = ResponseObject.newOkResponse("保存成功");

		List<PermissionListModel> PList = new ArrayList<PermissionListModel>();
		List<String> selectList = new ArrayList<String>();
		List<String> unselectList = new ArrayList<String>();
		try {
			// An empty or null list returns OK without removing or creating anything, so resources
			// not listed keep their existing grants.
			if (!UtilString.isEmpty(idsList)) {
				JSONArray arr = JSONArray.parseArray(idsList);
				if (arr != null && arr.size() > 0) {
					for (int i = 0; i < arr.size(); i++) {
						JSONObject json = arr.getJSONObject(i);
						String id = json.getString("id");
						// Unchecked or missing isChecked reads as false, so that id is removed and
						// not re-added.
						boolean isPerm = json.getBooleanValue("isChecked");
						// 先删除资源
						PermissionDaoFactory.createPermissionList()
								.removeByResourceTypeAndResourceId(groupId,
										resourceType, id);
						// 重新添加
						if (isPerm) {
							// Example:
							// [{id:a,isChecked:true},{id:b,isChecked:false},{id:a,isChecked:true}]
							// removes a, b, a and collects [a, a] here.
							selectList.add(id);
						}
					}
				}

				if (selectList != null && selectList.size() > 0) {
					// The HashSet removes duplicates (the [a, a] above becomes [a]) but loses the
					// original order.
					selectList = new ArrayList<String>(new HashSet<String>(
							selectList));
					for (int i = 0; i < selectList.size(); i++) {
						PermissionListModel model = new PermissionListModel();
						// Empty ids are skipped, so no row is created with a blank resource id.
						if (!selectList.get(i).toString().equals("")) {
							model.setPermissionId(groupId);
							model.setResourceId(selectList.get(i).toString());
							model.setResourceType(resourceType);
							PList.add(model);
						}

					}
				}
				// Called even when PList is empty, for example when every item was unchecked;
				// removals already made above are not undone by this method if this call throws.
				PermissionDaoFactory.createPermissionList().createModels(
						groupId, resourceType, PList);

			}
		} catch (Exception e) {
			e.printStackTrace();
			response.err("操作失败!" + e.toString());
			return response;
		}
		return response;
	}

	/**判断子系统是否显示**/
	public String getSecurityTree(String groupId) {
		/**基本信息**/
		String sid = "<input type=hidden name=sid value=" + _me.getSessionId()
				+ ">\n";
		/** 结果集 **/
		JSONArray navArr = new JSONArray();

		/**超级管理员**/
		PermissionModel sercurityGroupmodel = PermissionCache.getModel(groupId);
		// True when the caller may manage security groups in this group's category; getModel must
		// return a model, or getCategoryName throws.
		boolean isAccess = AccessControlAPI
				.getInstance()
				.havingPermission(
						_me,
						"platform.secGroupAdmin",
						sercurityGroupmodel.getCategoryName(),
						SecurityGroupACCM.MANAGER.getType());
		/**是否超级安全员**/
		boolean isSuperMaster=false;
		// Super masters and security masters see every non-system navigation entry, whatever their
		// per-system control.
		boolean isMaster = GradeSecurityUtil
				.isSuperMaster(_me.getUID())
				|| GradeSecurityUtil.isSecurityMaster(_me.getUID());
		boolean isControl = false;
		// isSuperMaster is only passed to the template; the hiding and the forbidden check below
		// use isMaster alone.
		if(isMaster||isAccess){
			isSuperMaster = true;
		}
		// Systems are first sorted by order index, then re-sorted by PermUtil before the walk.
		Iterator<NavigationSystemModel> systemList = NavigationSystemCache
				.getCache().iteratorSorted(
						NavigationSystemCache.SORT_ORDERINDEX);
		/** 以系统的排序方式生成HASHMAP **/
		List<NavigationSystemModel> list = PermUtil.getNavigationSystemListByResort(systemList);
		systemList = list.iterator();
		// Used as a set of the "true"/"false" control results seen across all systems; only the
		// keys matter.
		Map<String, String> isAllNotControl = new HashMap<String, String>();
		if (systemList != null) {
			// 已有管理权限的资源
			List<PermissionListModel> permissionList = PermissionListCache
					.getAWFModelUnit(groupId);
			// Ids of every resource the group already holds, at any level, for quick membership
			// tests.
			Set<String> fs = new HashSet<String>();
			for (PermissionListModel p : permissionList) {
				fs.add(p.getResourceId());
			} // 判断能否被管理
			/**生成tree的字符串**/
			JSONArray sysArray = new JSONArray();
			// Each system becomes a JSON copy of its model with nested "directory" and "function"
			// arrays, and each level gets an isManager flag.
			while (systemList.hasNext()) {
				NavigationSystemModel navigationSystemModel = systemList
						.next();
				boolean isHidden = false;
				// 获取当前login对于此系统是否有控制权限
				isControl = AccessControlAPI.getInstance().havingPermission(
						_me, NavACCM.resourceType, navigationSystemModel.getId(),
						NavACCM.MANAGER.getType());
				// After the loop the map holds "false" alone only if the caller controls none of
				// the systems.
				isAllNotControl.put(String.valueOf(isControl),
						String.valueOf(isControl));
				// Non-masters never see system navigation entries or systems they cannot manage.
				if (!isMaster && (NavigationUtil.isSystemNavigation(navigationSystemModel) || !isControl)) {
					isHidden = true;// 不显示
				}
				// When HighSecurity is on, system navigation entries are hidden even from masters.
				if(NavigationUtil.isSystemNavigation(navigationSystemModel) && HighSecurity.isON()){ 			//判断双人模式
					isHidden = true;
				}
				if (!isHidden) {
					JSONObject sysObject = JSONObject
							.parseObject(JSON
									.toJSONString(navigationSystemModel));
					String systemId = navigationSystemModel.getId();					
					// isManagerD and isManagerF are reset for each system and OR-ed across all of
					// its directories and functions.
					boolean isManagerS = fs.contains(systemId);
					boolean isManagerD = false;
					boolean isManagerF = false;
					sysObject.put("isManager", isManagerS);
					JSONArray directoryArray = new JSONArray();
					List<NavigationDirectoryModel> directoryList = NavigationDirectoryCache
							.getListOfSystem(systemId);
					if (directoryList != null) {
						for (Iterator it = directoryList.iterator(); it
								.hasNext();) {
							NavigationDirectoryModel navigationDirectoryModel = (NavigationDirectoryModel) it
									.next();
							JSONObject directoryObject = JSONObject
									.parseObject(JSON
											.toJSONString(navigationDirectoryModel));
							String directoryId = navigationDirectoryModel
									.getId();
							boolean isManagerDir = fs.contains(directoryId);
							isManagerD = isManagerD || isManagerDir;
							directoryObject.put("isManager", isManagerDir);
							List<NavigationFunctionModel> functionList = NavigationFunctionCache
									.getListOfDirectory(directoryId);
							JSONArray functionArr = new JSONArray();
							if (functionList != null) {
								for (NavigationFunctionModel navigationFunctionModel : NavigationFunctionCache
										.getListOfDirectory(directoryId)) {
									String functionId = navigationFunctionModel
											.getId();
									boolean isManagerFun = fs.contains(functionId);
									isManagerF = isManagerF || isManagerFun;
									JSONObject functionObject = JSONObject
											.parseObject(JSON
													.toJSONString(navigationFunctionModel));
									functionObject.put("isManager", isManagerFun);								
									/**以下是判断双人流程权限授权和办理权限控制中心是否显示**/
									functionObject.put("showDWSec", false);
									String linkUrl = navigationFunctionModel
											.getLinkUrl();
									JSONObject urlParams = PermUtil
											.getUrlParams(linkUrl);
									// Functions whose link opens CLIENT_DW_PORTAL with a
									// processGroupId may show a process grant option; every other
									// function keeps showDWSec false.
									if (urlParams != null) {
										String cmd = urlParams.getString("cmd");
										if (!UtilString.isEmpty(cmd)
												&& cmd.equals("CLIENT_DW_PORTAL")) {
											String processGroupId = urlParams
													.getString("processGroupId");
											String appId = urlParams
													.getString("appId");
											if (!UtilString
													.isEmpty(processGroupId)) {
												List<ProcessDefinition> definitionList = ProcessDefCache
														.getInstance()
														.getListOfProcessGroup(
																appId,
																processGroupId);
												// Only the first definition in the group decides;
												// engine type 1 turns on showDWSec and adds the ids
												// the page needs to grant the process.
												if (definitionList.size() > 0) {
													ProcessDefinition processDefinition = definitionList
															.get(0);
													if (processDefinition
															.getEngineType() == 1) {
														functionObject.put("showDWSec", true);	
														functionObject.put("processGroupId", processGroupId);
														functionObject.put("processDefId", processDefinition.getId());
														/**是否授权该流程**/
														boolean isHaveDWsec = PermAPIManager.getInstance().havingPorcessInPermissionList(processDefinition.getId(), groupId);
														functionObject.put("isHaveDWsec", isHaveDWsec);
														
													}
												}
											}
										}
									}
									functionArr.add(functionObject);
								}
								directoryObject.put("function", functionArr);
							}
							directoryArray.add(directoryObject);
						}
						sysObject.put("directory", directoryArray);
					}
					// 如果有权限在排序后添加到sysArray中
					if (isManagerS || isManagerD || isManagerF) {
						// A system is listed only if the system itself, any of its directories or
						// any of its functions is already granted; fully ungranted systems are
						// left to the add dialog.
						sysArray.add(sysObject);
					} 
				}
			}
			// navArr always wraps the whole system list as its single element.
			navArr.add(sysArray);
		}
		
		// The check runs after the tree is built. Masters are exempt, but isAccess alone does not
		// exempt a caller. With no systems the map is empty and nothing is thrown.
		if (!isMaster && isAllNotControl.size() == 1
				&& isAllNotControl.containsKey("false")) {
			throw new AWSForbiddenException("没有可访问的子系统资源");
		}
		/** 返回页面 **/
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Template values are strings except navArr; sid here is a ready-made hidden input
		// element.
		macroLibraries.put("isSuperMaster", String.valueOf(isSuperMaster));
		macroLibraries.put("navArr", navArr);
		macroLibraries.put("sid", sid);
		macroLibraries.put("isAccess", String.valueOf(isAccess));
		macroLibraries.put("groupId", groupId);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.sec.group.page.appmodel.htm", macroLibraries);
	}

	/**
	 * Builds the add dialog, which shows the inverse of getSecurityTree: the systems, directories
	 * and functions the group does not hold yet. It uses the same visibility rules and does not
	 * throw when the caller controls nothing.
	 */
	public String openSystemNavPage(String groupId) {
		/** 模板路径替换 **/
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		/** 结果集 **/
		JSONArray navArr = new JSONArray();
		/**超级管理员**/
		PermissionModel sercurityGroupmodel = PermissionCache.getModel(groupId);
		boolean isAccess = AccessControlAPI
				.getInstance()
				.havingPermission(
						_me,
						"platform.secGroupAdmin",
						sercurityGroupmodel.getCategoryName(),
						SecurityGroupACCM.MANAGER.getType());
		/**是否超级安全员**/
		boolean isSuperMaster=false;
		boolean isMaster = GradeSecurityUtil
				.isSuperMaster(_me.getUID())
				|| GradeSecurityUtil.isSecurityMaster(_me.getUID());
		boolean isControl = false;
		if(isMaster||isAccess){
			isSuperMaster = true;
		}
		Iterator<NavigationSystemModel> systemList = NavigationSystemCache
				.getCache().iteratorSorted(
						NavigationSystemCache.SORT_ORDERINDEX);
		/** 以系统的排序方式生成HASHMAP **/
		List<NavigationSystemModel> list = PermUtil.getNavigationSystemListByResort(systemList);
		systemList = list.iterator();
		Map<String, String> isAllNotControl = new HashMap<String, String>();
		// The isAllNotControl map is filled as in getSecurityTree, but this method never checks
		// it.
		if (systemList != null) {
			// 已有管理权限的资源
			List<PermissionListModel> permissionList = PermissionListCache
					.getAWFModelUnit(groupId);
			Set<String> fs = new HashSet<String>();
			for (PermissionListModel p : permissionList) {
				fs.add(p.getResourceId());
			} // 判断能否被管理
				/**生成tree的字符串**/
			JSONArray sysArray = new JSONArray();
			while (systemList.hasNext()) {
				NavigationSystemModel navigationSystemModel = systemList
						.next();
				boolean isHidden = false;
				// 获取当前login对于此系统是否有控制权限
				isControl = AccessControlAPI.getInstance().havingPermission(
						_me, NavACCM.resourceType, navigationSystemModel.getId(),
						NavACCM.MANAGER.getType());
				isAllNotControl.put(String.valueOf(isControl),
						String.valueOf(isControl));
				if (!isMaster && (NavigationUtil.isSystemNavigation(navigationSystemModel) || !isControl)) {
					isHidden = true;// 不显示
				}
				if(NavigationUtil.isSystemNavigation(navigationSystemModel) && HighSecurity.isON()){ 			//判断双人模式
					isHidden = true;
				}
				
				if (!isHidden) {
					JSONObject sysObject = JSONObject
							.parseObject(JSON
									.toJSONString(navigationSystemModel));
					String systemId = navigationSystemModel.getId();
					// A granted system is left out entirely, together with everything under it.
					boolean isManager = fs.contains(systemId);
					if (!isManager) {
						JSONArray directoryArray = new JSONArray();
						List<NavigationDirectoryModel> directoryList = NavigationDirectoryCache
								.getListOfSystem(systemId);
						if (directoryList != null) {
							for (Iterator it = directoryList.iterator(); it
									.hasNext();) {
								NavigationDirectoryModel navigationDirectoryModel = (NavigationDirectoryModel) it
										.next();
								JSONObject directoryObject = JSONObject
										.parseObject(JSON
												.toJSONString(navigationDirectoryModel));
								String directoryId = navigationDirectoryModel
										.getId();
								// isManager is reused for each directory and function, so after
								// the loops it holds the last id tested.
								isManager = fs.contains(directoryId);
								if (!isManager) {
									// Inside this branch isManager is false, so the flag written
									// is always true; it marks an ungranted directory.
									directoryObject.put("isManager", !isManager);
									List<NavigationFunctionModel> functionList = NavigationFunctionCache
											.getListOfDirectory(directoryId);
									JSONArray functionArr = new JSONArray();
									if (functionList != null) {
										for (NavigationFunctionModel navigationFunctionModel : NavigationFunctionCache
												.getListOfDirectory(directoryId)) {
											String functionId = navigationFunctionModel
													.getId();
											// Already granted functions are skipped; a granted
											// directory is skipped above with all its functions.
											isManager = fs.contains(functionId);
											if (!isManager) {
												JSONObject functionObject = JSONObject
														.parseObject(JSON
																.toJSONString(navigationFunctionModel));
												// Written as true for every listed function, the
												// same as for directories.
												functionObject.put("isManager",!isManager);				
												/**以下是判断双人流程权限授权和办理权限控制中心是否显示**/
												functionObject.put("showDWSec", false);
												String linkUrl = navigationFunctionModel
														.getLinkUrl();
												JSONObject urlParams = PermUtil
														.getUrlParams(linkUrl);
												if (urlParams != null) {
													String cmd = urlParams
															.getString("cmd");
													if (!UtilString
															.isEmpty(cmd)
															&& cmd.equals("CLIENT_DW_PORTAL")) {
														String processGroupId = urlParams
																.getString("processGroupId");
														String appId = urlParams
																.getString("appId");
														if (!UtilString
																.isEmpty(processGroupId)) {
															List<ProcessDefinition> definitionList = ProcessDefCache
																	.getInstance()
																	.getListOfProcessGroup(
																			appId,
																			processGroupId);
															if (definitionList
																	.size() > 0) {
																ProcessDefinition processDefinition = definitionList
																		.get(0);
																if (processDefinition
																		.getEngineType() == 1) {
																	// The process grant option appears here as in
																	// getSecurityTree, but isHaveDWsec is always false
																	// because only ungranted items are listed.
																	functionObject.put("showDWSec", true);	
																	functionObject.put("processGroupId", processGroupId);
																	functionObject.put("processDefId", processDefinition.getId());
																	/**是否授权该流程**/
																	functionObject.put("isHaveDWsec", false);
																}
															}
														}
													}
												}
												functionArr
														.add(functionObject);
											}
										}
										directoryObject.put("function",
												functionArr);
									}
									directoryArray.add(directoryObject);
								}
							}
							sysObject.put("directory", directoryArray);
						}
						// The system flag comes from the last directory or function tested above,
						// or from the system test if there were none.
						sysObject.put("isManager", !isManager);
						sysArray.add(sysObject);
					}
				}
			}
			navArr.add(sysArray);
		}
		// Unlike getSecurityTree, sid is the bare session id and not a hidden input element.
		macroLibraries.put("sid", _me.getSessionId());
		macroLibraries.put("isSuperMaster", String.valueOf(isSuperMaster));
		macroLibraries.put("navArr", navArr);
		macroLibraries.put("isAccess", String.valueOf(isAccess));
		macroLibraries.put("groupId", groupId);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.sec.group.page.appmodel.addsystem.dlg.htm",
				macroLibraries);
	}
}
