package com.evvalio.bpms.org.addresstree;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.ui.dict.address.util.AddressUIUtil;
import com.evvalio.bpms.ui.dict.address.util.AdvancedAdrressUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the address-book tree as a flat JSON array of node maps. Nodes whose ids start with
 * "AWS_NODE_" are group, root or placeholder nodes.
 */
public class OrganizationAddressBookWeb extends ActionWeb {
	UserContext _me;

	/**
	 * 获取组织架构图JSON<BR>
	 * 含筛选器接口
	 */
	public String getAddressJSON(String companyId, int groupStyle, AdvancedAddressModel addressModel, String addressType) {
		// For groupStyle 0, a company found in VCompanyCache takes the virtual-unit tree, and none
		// of the logic below runs.
		VUnitModel vModel = VCompanyCache.getModel(companyId);
		if (groupStyle == 0 && vModel != null)
			return getVDeptAddressJson(vModel, addressModel, addressType);
		List<Map<String, Object>> treeMapList = new ArrayList();
		List<DepartmentModel> rootDepartmentList = null;
		// When the portal property userRange is "ownerdept" and users are being picked, the
		// department tree is limited to the caller's own department.
		String userRange = SDK.getAppAPI().getProperty("_bpm.portal", "userRange");
		String ownerDeptId = getContext().getDepartmentModel().getId();
		String deptIdForHideSubDept = null;
		if (addressModel != null && groupStyle == 0) {
			AddressUIUtil util = AddressUIUtil.getInstance();
			rootDepartmentList = util.getRootDepartmentList(addressModel, companyId, getContext());
			if (addressModel.isHideSubDeptAsCompany()) {
				List<Integer> indexList = new ArrayList<Integer>();
				if (addressModel.isHideSubDeptAsCompany()) {
					// Removing by index shifts later items left. size-- and i-- make the loop test
					// the item that moved into slot i. Example: [A(unit), B] removes A, so size
					// becomes 1 and i becomes -1, and the next pass checks B at index 0.
					for (int i = 0, size = rootDepartmentList.size(); i < size; i++) {
						if (rootDepartmentList.get(i).isUnit()) {
							rootDepartmentList.remove(i);
							size--;
							i--;
						}
					}
				}
			}

			// A single hidden root is replaced by its sub-departments. Its id is kept so that its
			// own users are appended at the end of the tree.
			if (rootDepartmentList.size() == 1 && addressModel.isRootHide()) {
				deptIdForHideSubDept = rootDepartmentList.get(0).getId();
				rootDepartmentList = DepartmentCache.getSubDepartments(deptIdForHideSubDept);
				if (addressModel.isHideSubDeptAsCompany()) {
					for (int i = 0, size = rootDepartmentList.size(); i < size; i++) {
						if (rootDepartmentList.get(i).isUnit()) {
							rootDepartmentList.remove(i);
							size--;
							i--;
						}
					}
				}
			}
			AddressUIFilterInterface addressUIFlexFilterInterface;
			if (rootDepartmentList != null) {

				// In owner-department mode the configured roots are replaced. Only the caller's
				// own valid department from the company list is emitted, and it is opened.
				if ("ownerdept".equals(userRange) && "user".equals(addressType)) {
					rootDepartmentList = DepartmentCache.getListOfCompany(companyId);
					if (rootDepartmentList != null) {
						for (DepartmentModel rootModel : rootDepartmentList) {
							if (!rootModel.isValid())
								continue;
							if (rootModel.getId().equals(ownerDeptId)) {
								treeMapList.add(getNodeObjectOfDept("root", rootModel, true));
							}

						}
					}
				} else {
					// If the filter class named in addressModel cannot be instantiated, an error
					// response string is returned instead of a tree array.
					try {
						addressUIFlexFilterInterface = AddressUIUtil.getAddressUIFlexFilterInstance(addressModel.getFilterClass());
					} catch (Exception e) {
						ResponseObject responseObject = ResponseObject.newErrResponse(e.getMessage());
						return responseObject.toString();
					}
					for (DepartmentModel rootModel : rootDepartmentList) {
						if (!rootModel.isValid())
							continue;
						// When a filter instance exists, it can veto each valid root department.
						if (addressUIFlexFilterInterface != null) {
							if (!addressUIFlexFilterInterface.addressUIFlexDepartmentFilter(super.getContext(), rootModel, addressModel))
								continue;
						}

						if (addressUIFlexFilterInterface == null && addressModel.getFilterClass().trim().length() > 0) {
						}

						treeMapList.add(getNodeObjectOfDept("root", rootModel, false));
					}

					// Departments from the caller's part-time mappings are added as extra roots.
					// They are added only when they are valid, belong to a company other than the
					// caller's own, are not in the requested company (already shown), and the
					// caller holds security rights on that company.
					if (addressModel.isDisplayOtherMap()) {
						List<UserMapModel> map = UserMapCache.getMapListOfUser(getContext().getUID());

						if (map != null) {
							for (UserMapModel userMapModel : map) {
								String ownCompanyId = getContext().getCompanyModel().getId();
								DepartmentModel departmentModel = DepartmentCache.getModel(userMapModel.getDepartmentId());
								if (departmentModel.isValid()) {
									if (!departmentModel.getCompanyId().equals(ownCompanyId)) {
										if (departmentModel.getCompanyId().equals(companyId))
											continue;
										if (!SecurityUtil.hasCompanySec(_me, departmentModel.getCompanyId()))
											continue;
										treeMapList.add(getNodeObjectOfDept("root", departmentModel, true));
									}
								}
							}
						}
					}

				}
			}

		}

		// With no address model, only valid top-level departments (parent id "0") are listed. In
		// owner-department mode, only the caller's department is listed.
		if (groupStyle == 0 && addressModel == null) {
			rootDepartmentList = DepartmentCache.getListOfCompany(companyId);
			if (rootDepartmentList != null) {
				for (DepartmentModel rootModel : rootDepartmentList) {
					if ("ownerdept".equals(userRange) && "user".equals(addressType)) {
						if (rootModel != null && rootModel.getId().equals(ownerDeptId) && rootModel.isValid())
							treeMapList.add(getNodeObjectOfDept("root", rootModel, true));
					} else {
						if (rootModel != null && rootModel.getParentDepartmentId().equals("0") && rootModel.isValid()) {
							treeMapList.add(getNodeObjectOfDept("root", rootModel, true));
						}
					}
				}
			}
		} else if (groupStyle == 1) {
			String[] groupNames = RoleCache.getCategoryNames();
			int size = groupNames.length;
			String rootCompanyId = _me.getCompanyModel().getId();
			for (int i = 0; i < size; i++) {
				boolean hasRole = false;
				String groupName = groupNames[i];
				Map<String, Object> roleGroupJson = new HashMap<String, Object>();
				// Group node ids use the category's index, so the ids change if the order of
				// category names changes.
				roleGroupJson.put("id", "AWS_NODE_RG_ID_" + i);
				roleGroupJson.put("name", groupName);
				roleGroupJson.put("param1", groupName);
				roleGroupJson.put("requestType", "RoleGroup");
				roleGroupJson.put("iconCls", "roleGroup");
				roleGroupJson.put("type", "RoleGroup");
				roleGroupJson.put("open", false);
				roleGroupJson.put("nocheck", true);

				List<RoleModel> roleList = RoleCache.getCache().getListOfGroup(groupName);
				List<Map<String, Object>> tempMapList = new ArrayList<Map<String, Object>>();
				for (RoleModel roleModel : roleList) {
					boolean hasUser = false;
					List<CompanyModel> companyModelList = CompanyCache.getList();
					for (CompanyModel companyModel : companyModelList) {
						if (companyModel.isValid()) {
							// hasUser becomes true only for a valid company whose id equals the
							// caller's company id and on which SecurityUtil grants the caller
							// rights. The result does not vary by roleModel.
							if (companyModel.getId().equals(_me.getCompanyModel().getId()) || (SecurityUtil.hasCompanySec(_me, companyModel.getId()))) {
								if (SecurityUtil.hasCompanySec(_me, companyModel.getId()) && (companyModel.getId().equals(rootCompanyId))) {
									hasUser = true;
									break;
								}
							}
						}

					}

					if (hasUser) {
						hasRole = true;
						tempMapList.add(getNodeObjectOfRole("AWS_NODE_RG_ID_" + i, roleModel, "AWS_NODE_RG_ID_" + i, companyId));
					}
				}

				// A role group is emitted only if at least one of its roles was accepted. The
				// group node is added before its roles so the flat list keeps the parent ahead of
				// its children.
				if (hasRole) {
					treeMapList.add(roleGroupJson);
					treeMapList.addAll(tempMapList);
				}
			}
		} else if (groupStyle == 2) {
			List<TeamModel> publicTeamList = TeamCache.getListOfPublic(_me.getUID());
			// The public-team root is hidden when the address model's root id is "private", and
			// also when there are no public teams.
			if (addressModel == null || !addressModel.getRootDetpId().equals("private")) {
				if (publicTeamList.size() > 0) {
					Map<String, Object> publicRoot = new HashMap<String, Object>();
					publicRoot.put("id", "AWS_NODE_OT_ID_public");
					publicRoot.put("name", I18nRes.findValue("_bpm.portal", "公共群组"));
					publicRoot.put("param1", "public");
					publicRoot.put("requestType", "Team");
					publicRoot.put("iconCls", "roleGroup");
					publicRoot.put("type", "TeamRoot");
					publicRoot.put("open", false);
					publicRoot.put("nocheck", true);
					treeMapList.add(publicRoot);
				}
			}
			List<TeamModel> privateTeamList = TeamCache.getListOfPrivate(_me.getUID());
			// Without an address model the private root is always shown. With one, it is shown
			// only when private teams exist.
			if (addressModel == null || privateTeamList.size() > 0) {
				Map<String, Object> privateRoot = new HashMap<String, Object>();
				privateRoot.put("id", "AWS_NODE_OT_ID_private");
				privateRoot.put("name", I18nRes.findValue("_bpm.portal", "私有群组"));
				privateRoot.put("param1", "private");
				privateRoot.put("requestType", "Team");
				privateRoot.put("iconCls", "roleGroup");
				privateRoot.put("type", "TeamRoot");
				privateRoot.put("open", false);
				privateRoot.put("nocheck", true);
				treeMapList.add(privateRoot);
			}

			// If neither team root was added, a single open "no data" node is returned.
			if (treeMapList.size() == 0) {
				Map<String, Object> noTeam = new HashMap<String, Object>();
				noTeam.put("iconCls", "roleGroup");
				noTeam.put("name", I18nRes.findValue("_bpm.portal", "暂无数据"));
				noTeam.put("open", true);
				noTeam.put("id", "AWS_NODE_TEAM_ID_ROOT");
				treeMapList.add(noTeam);
			}
		} else if (groupStyle == 3) {

			DepartmentModel model = getContext().getDepartmentModel();

			CompanyModel companyModel = CompanyCache.getModel(model.getCompanyId());
			// The caller's main department is shown only when it belongs to the requested company.
			if (model.getCompanyId().equals(companyId)) {
				if (model.isValid()) {
					Map<String, Object> departmentJson = new HashMap<String, Object>();
					departmentJson.put("id", "AWS_NODE_OD_ID_" + model.getId());
					departmentJson.put("iconCls", "department");
					departmentJson.put("open", false);
					departmentJson.put("COMPANYNAME", companyModel.getName());
					departmentJson.put("COMPANYID", model.getCompanyId());
					departmentJson.put("COMPANYNO", companyModel.getNo());
					departmentJson.put("FULLDEPTNAME", model.getPathNameOfCache());
					departmentJson.put("FULLDEPTID", model.getPathIdOfCache());
					departmentJson.put("DEPTNAME", model.getName());
					departmentJson.put("DEPTID", model.getId());
					departmentJson.put("DEPTFULLPATHID", model.getPathIdOfCache());
					departmentJson.put("DEPTFULLPATHNAME", model.getPathNameOfCache());
					departmentJson.put("DEPTNO", model.getNo());
					departmentJson.put("DEPTZONE", model.getZone());
					departmentJson.put("EXT1", model.getExt1());
					departmentJson.put("EXT2", model.getExt2());
					departmentJson.put("EXT3", model.getExt3());
					departmentJson.put("EXT4", model.getExt4());
					departmentJson.put("EXT5", model.getExt5());
					departmentJson.put("name", model.getName());
					departmentJson.put("type", "Department");
					departmentJson.put("requestType", "Department");
					departmentJson.put("param1", String.valueOf(model.getId()));
					departmentJson.putAll(AdvancedAdrressUtil.getCustomCallBack("dept", null, model));
					treeMapList.add(departmentJson);
				}
			}
			// 调用兼职数据
			List<UserMapModel> userMap = UserMapCache.getMapListOfUser(getContext().getUID());
			// Part-time departments in the requested company get the prefix
			// "AWS_NODE_OD_ID_USERMAP_". This keeps their ids distinct from the main-department
			// node when both refer to the same department.
			for (UserMapModel mapModel : userMap) {
				DepartmentModel departmentModel = DepartmentCache.getModel(mapModel.getDepartmentId());
				Map<String, Object> departmentJson = new HashMap<String, Object>();
				if (departmentModel.getCompanyId().equals(companyId)) {
					if (departmentModel.isValid()) {

						departmentJson.put("id", "AWS_NODE_OD_ID_USERMAP_" + departmentModel.getId());
						departmentJson.put("iconCls", "department");
						departmentJson.put("open", false);
						departmentJson.put("COMPANYNAME", companyModel.getName());
						departmentJson.put("COMPANYID", departmentModel.getCompanyId());
						departmentJson.put("COMPANYNO", companyModel.getNo());
						departmentJson.put("FULLDEPTNAME", departmentModel.getPathNameOfCache());
						departmentJson.put("FULLDEPTID", departmentModel.getPathIdOfCache());
						departmentJson.put("DEPTNAME", departmentModel.getName());
						departmentJson.put("DEPTID", departmentModel.getId());
						departmentJson.put("DEPTFULLPATHID", departmentModel.getPathIdOfCache());
						departmentJson.put("DEPTFULLPATHNAME", departmentModel.getPathNameOfCache());
						departmentJson.put("DEPTNO", departmentModel.getNo());
						departmentJson.put("DEPTZONE", departmentModel.getZone());
						departmentJson.put("EXT1", departmentModel.getExt1());
						departmentJson.put("EXT2", departmentModel.getExt2());
						departmentJson.put("EXT3", departmentModel.getExt3());
						departmentJson.put("EXT4", departmentModel.getExt4());
						departmentJson.put("EXT5", departmentModel.getExt5());
						departmentJson.put("name", departmentModel.getName());
						departmentJson.put("type", "Department");
						departmentJson.put("requestType", "Department");
						departmentJson.put("param1", String.valueOf(departmentModel.getId()));
						departmentJson.putAll(AdvancedAdrressUtil.getCustomCallBack("dept", null, model));
						treeMapList.add(departmentJson);
					}
				}

			}

			List<UserMapModel> map = UserMapCache.getMapListOfUser(getContext().getUID());
			if (map != null) {
				// This pass covers part-time departments in companies other than the caller's
				// where the caller lacks company security rights. Each one is added through
				// getNodeObjectOfDept as a root node.
				for (UserMapModel userMapModel : map) {
					// 当前登录用户的主部门公司Id
					String ownCompanyId = getContext().getCompanyModel().getId();
					DepartmentModel departmentModel = DepartmentCache.getModel(userMapModel.getDepartmentId());
					Map<String, Object> departmentJson = new HashMap<String, Object>();

					if (!departmentModel.getCompanyId().equals(ownCompanyId)) {
						if (!SecurityUtil.hasCompanySec(_me, departmentModel.getCompanyId())) {

							if (departmentModel.isValid()) {
								departmentJson.put("id", "AWS_NODE_OD_ID_" + departmentModel.getId());
								departmentJson.put("iconCls", "department");
								departmentJson.put("open", false);
								departmentJson.put("COMPANYNAME", companyModel.getName());
								departmentJson.put("COMPANYID", departmentModel.getCompanyId());
								departmentJson.put("COMPANYNO", companyModel.getNo());
								departmentJson.put("FULLDEPTNAME", departmentModel.getPathNameOfCache());
								departmentJson.put("FULLDEPTID", departmentModel.getPathIdOfCache());
								departmentJson.put("DEPTNAME", departmentModel.getName());
								departmentJson.put("DEPTID", departmentModel.getId());
								departmentJson.put("DEPTFULLPATHID", departmentModel.getPathIdOfCache());
								departmentJson.put("DEPTFULLPATHNAME", departmentModel.getPathNameOfCache());
								departmentJson.put("DEPTNO", departmentModel.getNo());
								departmentJson.put("DEPTZONE", departmentModel.getZone());
								departmentJson.put("EXT1", departmentModel.getExt1());
								departmentJson.put("EXT2", departmentModel.getExt2());
								departmentJson.put("EXT3", departmentModel.getExt3());
								departmentJson.put("EXT4", departmentModel.getExt4());
								departmentJson.put("EXT5", departmentModel.getExt5());
								departmentJson.put("name", departmentModel.getName());
								departmentJson.put("type", "Department");

								departmentJson.put("requestType", "NoOpenDept");
								departmentJson.put("FULLDEPTNAME", model.getPathNameOfCache());
								departmentJson.put("FULLDEPTID", model.getPathIdOfCache());
								departmentJson.put("param1", String.valueOf(departmentModel.getId()));
								departmentJson.putAll(AdvancedAdrressUtil.getCustomCallBack("dept", null, model));
								treeMapList.add(getNodeObjectOfDept("root", departmentModel, true));
							}
						}

					}

				}
			}
		} else if (groupStyle == 4) {
			// Virtual departments are skipped only when their unit is found and inactive. A
			// department whose unit is missing from VCompanyCache is still listed.
			List<VDeptModel> vDMap = VDeptCache.getAllDepartmentList(getContext().getUID());
			if (vDMap != null && vDMap.size() > 0) {
				for (VDeptModel model : vDMap) {
					VUnitModel vUnit = VCompanyCache.getModel(model.getUnitId());
					if (vUnit != null)
						if (!vUnit.isActive())
							continue;
					Map<String, Object> vDparment = new HashMap<String, Object>();
					vDparment.put("id", "AWS_NODE_VD_ID_" + model.getId());
					vDparment.put("name", model.getName());
					vDparment.put("open", false);
					vDparment.put("type", "VD");
					vDparment.put("param1", String.valueOf(model.getId()));
					vDparment.put("requestType", "VD");

					vDparment.put("COMPANYNAME", model.getName());
					vDparment.put("COMPANYID", model.getId());
					vDparment.put("COMPANYNO", model.getId());

					vDparment.put("DEPTNAME", model.getName());
					vDparment.put("DEPTID", model.getId());
					vDparment.put("DEPTNO", model.getNo());
					vDparment.put("EXT1", model.getExt1());
					vDparment.put("EXT2", model.getExt2());
					vDparment.put("EXT3", model.getExt3());
					vDparment.put("EXT4", model.getExt4());
					vDparment.put("EXT5", model.getExt5());
					vDparment.put("FULLDEPTNAME", model.getPathName());
					vDparment.put("FULLDEPTID", model.getPathId());
					vDparment.put("iconCls", "department");
					treeMapList.add(vDparment);
				}
			} else {
				Map<String, Object> vDparment = new HashMap<String, Object>();
				vDparment.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
				vDparment.put("name", I18nRes.findValue("_bpm.portal", "暂无数据"));
				vDparment.put("open", true);
				vDparment.put("id", "AWS_NODE_VD_ID_ROOT");
				treeMapList.add(vDparment);
			}

		}

		// An empty result is never returned. A lone open placeholder node stands in so the client
		// always gets at least one element.
		if (treeMapList.size() == 0) {
			Map<String, Object> dept = new HashMap<String, Object>();
			dept.put("icon", "../apps/_bpm.platform/img/model/org-1.gif");
			dept.put("name", I18nRes.findValue("_bpm.portal", "暂无数据"));
			dept.put("open", true);
			dept.put("id", "AWS_NODE_VD_ID_ROOT");
			treeMapList.add(dept);
		}

		// The hidden root's users are appended after all other nodes.
		if (deptIdForHideSubDept != null) {
			StringBuilder jsonStr = new StringBuilder();
			AddressUIUtil util = AddressUIUtil.getInstance();
			AdvancedAdrressUtil util2 = new AdvancedAdrressUtil();
			util2.getPeoplelistUser(getContext(), jsonStr, deptIdForHideSubDept, util, addressModel, null);
			// getPeoplelistUser writes comma-terminated JSON objects. The last character is
			// dropped and the text is wrapped in brackets. Example: {"id":"u1"}, becomes
			// [{"id":"u1"}]. A length of 2 or less is treated as no users.
			if (jsonStr.length() > 2) {
				jsonStr.deleteCharAt(jsonStr.length() - 1);
				JSONArray ja = JSONArray.parseArray("[" + jsonStr.toString() + "]");
				List jaList = JSON.parseArray(ja.toJSONString(), Map.class);
				treeMapList.addAll(jaList);
			}
		}

		// Serialising and reparsing with fastjson turns the list of maps into a JSON array string.
		return JSONArray.parseArray(JSON.toJSONString(treeMapList)).toString();
	}

}
