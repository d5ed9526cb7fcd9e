/*
 * Builds the node list for an organization-tree address picker as comma-terminated JSON objects
 * appended to a caller-supplied StringBuilder. The public list methods each take one parent id and
 * choose which departments, virtual departments and users to emit and in what order. They apply
 * the closed and valid flags, root hiding, excluded users and an optional filter class, all read
 * from the AdvancedAddressModel. The private getJsonOf helpers turn one cached model into a node
 * object, and getCustomCallBack adds configured extra fields to department and user nodes. Listing
 * concurrent-post users also writes each shown entry into the request's addressUserMap parameter,
 * so callers need an active DispatcherRequest context.
 */
package com.evvalio.bpms.ui.dict.address.util;

import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Title: AdvancedAdrressUtil.java
 * @Package com.evvalio.bpms.ui.dict.address.util
 * @Description: 高级组织架构工具类
 */
public class AdvancedAdrressUtil {

	/**
	 * 获得低优先级的组织架构列表
	 * 
	 * @param me
	 * @param sb
	 * @param rootId
	 * @param util
	 * @param model
	 * @param param
	 * @param pid
	 */
	public void getPeopleListPriorityLow(UserContext me, StringBuilder sb, String rootId, AddressUIUtil util,
			AdvancedAddressModel model, String param, String pid) {
		// rootId may join several department ids with "|". For example, "d1|d2" splits into two
		// ids, and each id becomes its own node at the same level.
		String ids[] = rootId.split("\\|");
		// The multi-id branch runs only when rootId equals the configured root and holds more than
		// one id. A single id, including a child id sent on expansion, takes the else branch,
		// which lists that department's children and users.
		if (model.getRootDetpId().equals(rootId) && ids.length > 1) {
			for (int k = 0; k < ids.length; k++) {
				// The try is inside the loop, so an exception for one id (for instance a null
				// cache lookup) is printed and that id is skipped while the rest are still
				// emitted.
				try {
					AddressUIFilterInterface addressUIFilterInterface = AddressUIUtil
							.getAddressUIFlexFilterInstance(model.getFilterClass());
					DepartmentModel departmentModel = DepartmentCache.getModel(ids[k]);
					// A department is emitted only if it is open, is not a unit hidden by the
					// root-hide setting, passes the filter when one is configured, and is valid.
					if (!departmentModel.isClosed() && !(model.isRootHide() && departmentModel.isUnit())
							&& (addressUIFilterInterface == null || addressUIFilterInterface
									.addressUIFlexDepartmentFilter(me, departmentModel, model))) {
						if (departmentModel.isValid()) {
							sb.append(getJsonOfDepartment(departmentModel, model, pid)).append(",");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// 判断下级有没有部门，有的话添加进来
			List<DepartmentModel> subDepartmentList = util.getNodeDepartmentList(model, rootId);
			// When getNodeDepartmentList returns null, no department nodes are added, but users
			// below are still listed.
			if (subDepartmentList != null) {
				// One try wraps the whole loop, so an exception here drops every remaining
				// sub-department for this parent.
				try {
					AddressUIFilterInterface addressUIFilterInterface = AddressUIUtil
							.getAddressUIFlexFilterInstance(model.getFilterClass());
					for (int i = 0; i < subDepartmentList.size(); i++) {
						DepartmentModel departmentModel = subDepartmentList.get(new Integer(i));
						if (!departmentModel.isClosed() && !(model.isRootHide() && departmentModel.isUnit())) {
							if (addressUIFilterInterface == null
									|| addressUIFilterInterface.addressUIFlexDepartmentFilter(me, departmentModel,
											model)) {
								if (departmentModel.isValid()) {
									sb.append(getJsonOfDepartment(departmentModel, model, pid)).append(",");
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Users are appended after the child departments, which gives the low-priority layout
			// its departments-first order.
			if (model.getLeafType().equals("user")) {
				getPeoplelistUser(me, sb, rootId, util, model, pid);
			}
		}
	}

	/**
	 * 获得低优先用户级的组织架构列表
	 * 
	 * @param me
	 * @param sb
	 * @param rootId
	 * @param util
	 * @param model
	 * @param pid
	 */
	public void getPeoplelistUser(UserContext me, StringBuilder sb, String rootId, AddressUIUtil util,
			AdvancedAddressModel model, String pid) {
		// Users are emitted in four passes: direct managers, concurrent-post managers, direct
		// non-managers, then concurrent-post non-managers. userListExist holds unique ids so that
		// a person already shown under this department is not shown again by a later pass.
		if (model.getLeafType().equals("user")) {

			// This iterator is used up by the first pass, which is why it is fetched again before
			// the non-manager pass.
			Iterator<UserModel> userHash = UserCache.getUserListOfDepartment(rootId);
			Set<String> userListExist = new HashSet<String>();
			// Exceptions here are swallowed without output, and the rest of this pass is silently
			// dropped.
			try {
				AddressUIFilterInterface addressUIFilterInterface = AddressUIUtil
						.getAddressUIFlexFilterInstance(model.getFilterClass());

				while (userHash.hasNext()) {
					UserModel userModel = userHash.next();
					if (!userModel.isClosed()) {

						if (userModel.isManager() && !model.isExcludeUser(userModel.getUID())) {
							if (addressUIFilterInterface == null
									|| addressUIFilterInterface.addressUIFlexUserFilter(me, userModel, model)) {
								sb.append(getJsonOfUser(userModel, model, null, pid, false)).append(",");
								userListExist.add(userModel.getUniqueId());
							}
						}
					}
				}
			} catch (Exception e) {
			}

			// 判断兼任用户是否为管理员，是的话先显示出来
			List<UserMapModel> userMapHash = UserMapCache.getMapListOfDepartment(rootId);
			if (userMapHash != null) {
				try {
					AddressUIFilterInterface addressUIFilterInterface = AddressUIUtil
							.getAddressUIFlexFilterInstance(model.getFilterClass());
					for (int i = 0; i < userMapHash.size(); i++) {
						UserMapModel userMapModel = userMapHash.get(new Integer(i));
						// Map entries store only a UID; entries whose user is missing from the
						// cache or closed are skipped.
						UserModel userModel = UserCache.getModel(userMapModel.getUID());
						if (userModel != null && !userModel.isClosed()) {
							if (userMapModel.isManager() && !model.isExcludeUser(userModel.getUID())) {
								// A person already shown as a direct manager is not repeated as a
								// concurrent-post node.
								if (!userListExist.contains(userModel.getUniqueId())) {
									// A concurrent-post entry appears only when the entry itself
									// is marked shown and the model allows concurrent posts.
									if (userMapModel.isShow() && model.isDisplayMap()) {
										// The entry is set on the shared model before the filter
										// runs so the filter can see which post is being judged.
										// It stays set after this method returns.
										model.setUserMapModel(userMapModel);
										if (addressUIFilterInterface == null
												|| addressUIFilterInterface.addressUIFlexUserFilter(me, userModel,
														model)) {
											sb.append(getJsonOfUser(userModel, model, userMapModel, pid, true))
													.append(",");
											userListExist.add(userModel.getUniqueId());

											// addressUserMap maps UID to map-entry id and builds
											// up across calls within the same request. For
											// example, "{}" becomes {"u1":"m9"} after user u1 is
											// shown through entry m9. A second entry for u1
											// overwrites m9.
											Map<String, String> parameters = DispatcherRequest.getContext()
													.getExchange().getParameters();

											String addressUserMapJOStr = "{}";
											if (parameters.containsKey("addressUserMap")) {
												addressUserMapJOStr = parameters.get("addressUserMap").toString();
											}
											JSONObject addressUserMapJO = JSONObject.parseObject(addressUserMapJOStr);
											addressUserMapJO.put(userMapModel.getUID(), userMapModel.getId());
											parameters.put("addressUserMap", addressUserMapJO.toString());
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
			// The iterator is fetched again because the manager pass left the first one exhausted.
			userHash = UserCache.getUserListOfDepartment(rootId);
			try {
				AddressUIFilterInterface addressUIFilterInterface = AddressUIUtil
						.getAddressUIFlexFilterInstance(model.getFilterClass());

				// 再取非管理员
				while (userHash.hasNext()) {
					UserModel userModel = userHash.next();
					if (!userModel.isClosed()) {

						// Direct non-managers are not checked against userListExist, so this pass
						// depends on the manager pass having taken only managers.
						if (!userModel.isManager() && !model.isExcludeUser(userModel.getUID())) {
							if (addressUIFilterInterface == null
									|| addressUIFilterInterface.addressUIFlexUserFilter(me, userModel, model)) {
								sb.append(getJsonOfUser(userModel, model, null, pid, false)).append(",");
								userListExist.add(userModel.getUniqueId());
							}
						}
					}
				}
			} catch (Exception e) {
			}

			if (userMapHash != null) {
				try {
					// 再取兼任用户
					AddressUIFilterInterface addressUIFilterInterface = AddressUIUtil
							.getAddressUIFlexFilterInstance(model.getFilterClass());
					for (int i = 0; i < userMapHash.size(); i++) {
						UserMapModel userMapModel = userMapHash.get(new Integer(i));
						UserModel userModel = UserCache.getModel(userMapModel.getUID());
						if (userModel != null && !userModel.isClosed()) {
							// Non-manager concurrent posts are marked as seen before the display
							// checks. An entry that is hidden or rejected by the filter still
							// blocks any later entry for the same person under this department.
							if (!userMapModel.isManager() && !userListExist.contains(userModel.getUniqueId())
									&& !model.isExcludeUser(userModel.getUID())) {

								// 兼职用户不存在
								userListExist.add(userModel.getUniqueId());

								// The map-id bookkeeping below matches the manager pass, so the
								// client receives the entry id for every concurrent-post node it
								// shows.
								if (model.isDisplayMap()) {
									/* true 允许兼职 */
									if (userMapModel.isShow()) {

										model.setUserMapModel(userMapModel);
										if (addressUIFilterInterface == null
												|| addressUIFilterInterface.addressUIFlexUserFilter(me, userModel,
														model)) {
											sb.append(getJsonOfUser(userModel, model, userMapModel, pid, true))
													.append(",");

											Map<String, String> parameters = DispatcherRequest.getContext()
													.getExchange().getParameters();

											String addressUserMapJOStr = "{}";
											if (parameters.containsKey("addressUserMap")) {
												addressUserMapJOStr = parameters.get("addressUserMap").toString();
											}
											JSONObject addressUserMapJO = JSONObject.parseObject(addressUserMapJOStr);
											addressUserMapJO.put(userMapModel.getUID(), userMapModel.getId());
											parameters.put("addressUserMap", addressUserMapJO.toString());
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 获得自定义回调的参数
	 * 
	 * @param type
	 * @param user
	 * @param dept
	 * @return
	 */
	public static JSONObject getCustomCallBack(String type, UserModel user, DepartmentModel dept) {
		// boItemName comes from the "boItemName" key of the request's "config" JSON parameter. It
		// stays empty when there is no exchange, no config, no such key, or the config cannot be
		// parsed.
		String boItemName = "";

		if (DispatcherRequest.getContext().getExchange() != null) {
			Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
			String config = parameters.get("config");

			if (UtilString.isNotEmpty(config)) {
				try {
					JSONObject jsonObject = UtilSerialize.parseObject(config);
					String name = jsonObject.getString("boItemName");
					boItemName = name == null ? "" : name;
				} catch (Exception e) {

				}
			}
		}

		JSONObject json = new JSONObject();
		// The portal property holds a JSON array of entries with type, fieldName and value. Each
		// entry whose type matches adds one field to the node.
		String addressAdvModeCustomCallback = SDK.getAppAPI().getProperty("_bpm.portal", "addressAdvModeCustomCallback");

		if (!UtilString.isEmpty(addressAdvModeCustomCallback)) {
			UserContext uc = UserContext.fromUID("admin");
			JSONArray arr = JSONArray.parseArray(addressAdvModeCustomCallback);
			for (int i = 0; i < arr.size(); i++) {
				JSONObject item = arr.getJSONObject(i);
				if (item.containsKey("type")) {
					// type is "user" or "dept". A user entry substitutes #user# with the UID, and
					// any other type substitutes #dept# with the department id. Callers pass the
					// model that matches the type, and the other argument is null.
					if (type.equals(item.getString("type"))) {
						String fieldName = item.getString("fieldName");
						String value = item.getString("value");
						if (type.equals("user")) {
							value = value.replaceAll("#user#", user.getUID());
							uc = UserContext.fromUID(user.getUID());
						} else {
							value = value.replaceAll("#dept#", dept.getId());
						}
						// boItemName is inserted only when it consists of word characters. For
						// example, "ORDER_NO" is kept, while "a-b" or "x'y" is replaced by an
						// empty string.
						value = value.replaceAll("#boItemName#", boItemName.matches("\\w*") ? boItemName : "");
						// The final value is escaped for JavaScript and wrapped in [[ ]] before it
						// is stored under fieldName. A later entry with the same fieldName
						// replaces an earlier one.
						value = "[[" + JavascriptEscape.escape(value) + "]]";
						json.put(fieldName, value);
					}
				}
			}
		}
		// An empty object is returned when the property is unset, so putAll on it leaves the node
		// unchanged.
		return json;
	}

	/**
	 * param1 and param2 carry the department and company ids, and pid links the node to its
	 * parent. The caller passes these back when the node is expanded.
	 */
	private String getJsonOfDepartment(DepartmentModel model, AdvancedAddressModel addressUIModel, String pid) {
		CompanyModel companyModel = CompanyCache.getModel(model.getCompanyId());
		JSONObject node = new JSONObject();
		// The AWS_NODE_OD_ID_ prefix plus the department id forms the node id, so ordinary and
		// virtual departments share one id scheme.
		node.put("id", "AWS_NODE_OD_ID_" + model.getId());
		node.put("type", "Department");
		node.put("requestType", "Department");
		node.put("open", false);

		node.put("param1", model.getId());
		node.put("param2", model.getCompanyId());
		node.put("pid", pid);
		node.put("name", model.getName());
		node.put("iconCls", "department");

		// The company is looked up from the department's company id, and its name, id and number
		// are copied onto the node.
		node.put("COMPANYNAME", companyModel.getName());
		node.put("COMPANYID", companyModel.getId());
		node.put("COMPANYNO", companyModel.getNo());
		node.put("DEPTID", model.getId());
		node.put("DEPTNAME", model.getName());
		node.put("DEPTFULLPATHID", model.getPathIdOfCache());
		node.put("DEPTFULLPATHNAME", model.getPathNameOfCache());
		node.put("DEPTNO", model.getNo());
		node.put("DEPTZONE", model.getZone());
		node.put("EXT1", model.getExt1());
		node.put("EXT2", model.getExt2());
		node.put("EXT3", model.getExt3());
		node.put("EXT4", model.getExt4());
		node.put("EXT5", model.getExt5());

		// Custom fields are merged last, so a configured fieldName that matches a key above
		// overwrites that key.
		node.putAll(AdvancedAdrressUtil.getCustomCallBack("dept", null, model));
		return node.toString();
	}

	/**
	 * 获得虚拟部门节点列表
	 * 
	 * @param me
	 * @param sb
	 * @param rootId
	 * @param util
	 * @param model
	 * @param param
	 */
	public void getVListLow(UserContext me, StringBuilder sb, String rootId, AddressUIUtil util,
			AdvancedAddressModel model, String param, String pid) {
		// Virtual sub-departments are emitted before virtual users. They get no filter, closed or
		// excluded-user checks.
		List<VDeptModel> subDepartmentList = VDeptCache.getSubDepartmentList(rootId);
		if (subDepartmentList != null && subDepartmentList.size() > 0) {
			for (int i = 0; i < subDepartmentList.size(); i++) {
				VDeptModel vModel = subDepartmentList.get(i);
				sb.append(getJsonOfVDept(vModel, pid)).append(",");
			}
		}
		if (model.getLeafType().equals("user")) {
			// Virtual members whose underlying user account is closed are skipped. The filter and
			// excluded-user list are not applied here.
			List<VUserModel> vUserList = VUserCache.getUserListOfDepartment(rootId);
			if (vUserList.size() > 0) {
				for (int i = 0; i < vUserList.size(); i++) {
					VUserModel vUser = vUserList.get(i);
					UserModel userModel = UserCache.getModel(vUser.getUID());
					if (userModel.isClosed()) {
						continue;
					}
					sb.append(getJsonOfVUser(vUser, pid)).append(",");
				}
			}
		}
	}

	/**
	 * 获得虚拟组织高优先级节点列表
	 * 
	 * @param me
	 * @param sb
	 * @param vDeptId
	 * @param util
	 * @param model
	 * @param param
	 * @param pid
	 */
	public void getVListHigh(UserContext me, StringBuilder sb, String vDeptId, AddressUIUtil util,
			AdvancedAddressModel model, String param, String pid) {
		// This is the reverse of getVListLow: virtual users first, then virtual sub-departments.
		if (model.getLeafType().equals("user")) {
			List<VUserModel> vUserList = VUserCache.getUserListOfDepartment(vDeptId);
			if (vUserList.size() > 0) {
				for (int i = 0; i < vUserList.size(); i++) {
					VUserModel vUser = vUserList.get(i);
					UserModel userModel = UserCache.getModel(vUser.getUID());
					if (userModel.isClosed()) {
						continue;
					}
					sb.append(getJsonOfVUser(vUser, pid)).append(",");
				}
			}
		}

		List<VDeptModel> subDepartmentList = VDeptCache.getSubDepartmentList(vDeptId);
		if (subDepartmentList != null && subDepartmentList.size() > 0) {
			for (int i = 0; i < subDepartmentList.size(); i++) {
				VDeptModel vModel = subDepartmentList.get(i);
				sb.append(getJsonOfVDept(vModel, pid)).append(",");
			}
		}
	}

	/**
	 * type stays "Department" for display, while requestType "VD" marks the node so that expanding
	 * it asks for virtual-organization children. The company fields come from the virtual unit.
	 */
	private String getJsonOfVDept(VDeptModel vModel, String pid) {
		VUnitModel unit = VCompanyCache.getModel(vModel.getUnitId());
		JSONObject node = new JSONObject();
		node.put("id", "AWS_NODE_OD_ID_" + vModel.getId());
		node.put("type", "Department");
		node.put("requestType", "VD");
		node.put("open", false);

		node.put("param1", vModel.getId());
		node.put("param2", vModel.getUnitId());
		node.put("pid", pid);
		node.put("name", vModel.getName());
		node.put("iconCls", "department");

		node.put("COMPANYNAME", unit.getName());
		node.put("COMPANYID", unit.getId());
		node.put("COMPANYNO", "");
		node.put("DEPTID", vModel.getId());
		node.put("DEPTNAME", vModel.getName());
		// DEPTFULLPATHID holds only the parent id here. COMPANYNO and DEPTZONE are empty because
		// virtual units and departments supply neither.
		node.put("DEPTFULLPATHID", vModel.getParentId());
		node.put("DEPTFULLPATHNAME", vModel.getPathName());
		node.put("DEPTNO", vModel.getNo());
		node.put("DEPTZONE", "");
		node.put("EXT1", vModel.getExt1());
		node.put("EXT2", vModel.getExt2());
		node.put("EXT3", vModel.getExt3());
		node.put("EXT4", vModel.getExt4());
		node.put("EXT5", vModel.getExt5());
		return node.toString();
	}

	/**
	 * 获得虚拟组织节点的人员节点json
	 * 
	 * @param vUser
	 * @param pid
	 * @return
	 */
	private String getJsonOfVUser(VUserModel vUser, String pid) {
		// The company is resolved through the virtual department's unit, and the user details come
		// from the real user record found by UID.
		VDeptModel vDept = VDeptCache.getModel(vUser.getDeptId());
		VUnitModel vCompany = VCompanyCache.getModel(vDept.getUnitId());
		UserModel uModel = UserCache.getModel(vUser.getUID());
		JSONObject json = new JSONObject();
		// The node id is built from the user's unique id and pid with the same OU prefix as a
		// direct user node.
		json.put("id", "AWS_NODE_OU_ID_" + uModel.getUniqueId() + "_" + pid);
		json.put("name", uModel.getUserName() + SDK.getPortalAPI().getOnlineIcon(uModel.getUID()));
		json.put("ROLEID", vUser.getRoleId());
		// The icon follows the manager flag of the virtual membership, not the user's own manager
		// flag.
		if (vUser.isManager()) {
			json.put("iconCls", "manager");
		} else {
			json.put("iconCls", "user");
		}

		json.put("pid", pid);
		json.put("type", "user");
		json.put("requestType", "user");

		json.put("COMPANYNAME", vCompany.getName());
		json.put("COMPANYID", vCompany.getId());
		json.put("COMPANYNO", "");
		json.put("USERNAME", uModel.getUserName());
		json.put("USERNAMEALIAS", uModel.getUserNameAlias());
		json.put("USERID", uModel.getUniqueId());
		json.put("UID", uModel.getUID());

		// The path values are built from the virtual department tree, not from the user's ordinary
		// department.
		json.put("DEPTFULLPATHID", VDeptCache.getFullID(vDept.getId()));
		json.put("DEPTFULLPATHNAME", VDeptCache.getFullName(vDept.getId()));

		json.put("DEPTID", vDept.getId());
		json.put("DEPTNO", vDept.getNo());
		json.put("USERNO", uModel.getUserNo());
		json.put("POSITIONNAME", uModel.getPositionName());
		json.put("POSITIONNO", uModel.getPositionNo());
		json.put("POSITIONLAYER", uModel.getPositionLayer());
		json.put("EMAIL", uModel.getEmail());
		json.put("OFFICETEL", uModel.getOfficeTel());
		json.put("MOBILE", uModel.getMobile());
		json.put("OFFICEFAX", uModel.getOfficeFax());
		json.put("DEPTNAME", vDept.getName());
		json.put("ROLE", RoleCache.getModel(vUser.getRoleId()));

		json.put("EXT1", vUser.getExt1());
		json.put("EXT2", vUser.getExt2());
		json.put("EXT3", vUser.getExt3());
		json.put("EXT4", vUser.getExt4());
		json.put("EXT5", vUser.getExt5());

		// Custom user fields are merged last and can override any key set above.
		json.putAll(AdvancedAdrressUtil.getCustomCallBack("user", uModel, null));

		return json.toString();
	}

	/**
	 * isMap marks a concurrent-post node. userMapModel, when given, decides which department and
	 * company the node reports.
	 */
	private String getJsonOfUser(UserModel model, AdvancedAddressModel addressUIModel, UserMapModel userMapModel,
			String pid, boolean isMap) {
		// For a concurrent post, the department comes from the map entry, so the path and company
		// fields describe that post instead of the home department.
		String deptId = model.getDepartmentId();
		if (userMapModel != null) {
			deptId = userMapModel.getDepartmentId();
		}
		DepartmentModel departmentModel = DepartmentCache.getModel(deptId);
		CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());

		JSONObject node = new JSONObject();
		// Concurrent-post nodes use the AWS_NODE_OUMAP_ID_ prefix, so the same person shown
		// directly and through a post under one pid gets two distinct ids.
		if (isMap) {
			node.put("id", "AWS_NODE_OUMAP_ID_" + model.getUniqueId() + "_" + pid);
			String mapStr = "(兼)";
			// The "(兼)" suffix marks a concurrent post in the name. It is left out only when the
			// portal property is exactly "false".
			if ("false".equals(SDK.getAppAPI().getProperty("_bpm.portal", "isDisplayMapText"))) {
				mapStr = "";
			}
			node.put("name", model.getUserName() + mapStr + SDK.getPortalAPI().getOnlineIcon(model.getUID()));
			node.put("ROLEID", userMapModel.getRoleId());
		} else {
			node.put("id", "AWS_NODE_OU_ID_" + model.getUniqueId() + "_" + pid);
			node.put("name", model.getUserName() + SDK.getPortalAPI().getOnlineIcon(model.getUID()));
			node.put("ROLEID", model.getRoleId());
		}

		// The manager icon is shown if either the concurrent post or the user's own record is
		// flagged as manager.
		if ((userMapModel != null && userMapModel.isManager()) || model.isManager()) {
			node.put("iconCls", "manager");
		} else {
			node.put("iconCls", "user");
		}

		node.put("pid", pid);
		node.put("UID", model.getUID());
		node.put("type", "user");
		node.put("requestType", "user");

		// userFields collects every field the node could expose; which of them reach the node is
		// decided by sourceField below.
		JSONObject userFields = new JSONObject();
		userFields.put("COMPANYNAME", companyModel.getName());
		userFields.put("COMPANYID", companyModel.getId());
		userFields.put("COMPANYNO", companyModel.getNo());
		userFields.put("EMAIL", model.getEmail());
		userFields.put("USERNAME", model.getUserName());
		userFields.put("DEPTID", deptId);
		DepartmentModel dept = DepartmentCache.getModel(deptId);
		userFields.put("DEPTFULLPATHID", dept.getPathIdOfCache());
		userFields.put("DEPTFULLPATHNAME", dept.getPathNameOfCache());
		userFields.put("DEPTFULLPATHNAMEWITHCOMPNAY", companyModel.getName() + "//" + dept.getPathNameOfCache());
		userFields.put("DEPTNAME", departmentModel.getName());
		userFields.put("DEPTNO", departmentModel.getNo());
		userFields.put("UID", model.getUID());
		userFields.put("USERID", model.getUniqueId());
		userFields.put("ROLEID", model.getRoleId());

		userFields.put("USERNO", model.getUserNo());
		userFields.put("EMAIL", model.getEmail());
		userFields.put("OFFICETEL", model.getOfficeTel());
		userFields.put("MOBILE", model.getMobile());
		userFields.put("OFFICEFAX", model.getOfficeFax());
		userFields.put("POSITIONNAME", model.getPositionName());
		userFields.put("POSITIONNO", model.getPositionNo());
		userFields.put("POSITIONLAYER", model.getPositionLayer());
		userFields.put("EXT1", model.getExt1());
		userFields.put("EXT2", model.getExt2());
		userFields.put("EXT3", model.getExt3());
		userFields.put("EXT4", model.getExt4());
		userFields.put("EXT5", model.getExt5());
		userFields.putAll(AdvancedAdrressUtil.getCustomCallBack("user", model, null));
		// Only the comma-separated keys named in sourceField are copied from userFields onto the
		// node. A name that userFields lacks is stored with a null value. If ROLEID is listed, it
		// replaces the ROLEID set above with the user's own role id, map nodes included.
		String[] sourceFields = addressUIModel.getSourceField().split(",");
		for (String field : sourceFields) {
			node.put(field, userFields.getString(field));
		}
		// USERNAMEALIAS is added whatever sourceField lists, and it overwrites a copied value of
		// the same name.
		node.put("USERNAMEALIAS", model.getUserNameAlias());
		return node.toString();
	}

	/**
	 * 获取用户的高优级别数据
	 * 
	 * @param me
	 * @param sb
	 * @param rootId
	 * @param util
	 * @param model
	 * @param param
	 * @param pid
	 */
	public void getPeopleListPriorityHigh(UserContext me, StringBuilder sb, String rootId, AddressUIUtil util,
			AdvancedAddressModel model, String param, String pid) {
		// Users come first and sub-departments after them. When the leaf type is not "user", this
		// method adds nothing, not even departments.
		if (model.getLeafType().equals("user")) {
			this.getPeoplelistUser(me, sb, rootId, util, model, pid);

			// 判断下级有没有部门，有的话添加进来
			List subDepartmentList = util.getNodeDepartmentList(model, rootId);
			if (subDepartmentList != null) {
				try {
					AddressUIFilterInterface addressUIFilterInterface = AddressUIUtil
							.getAddressUIFlexFilterInstance(model.getFilterClass());
					for (int i = 0; i < subDepartmentList.size(); i++) {
						DepartmentModel departmentModel = (DepartmentModel) subDepartmentList.get(new Integer(i));
						// Unlike the low-priority listing, the root-hide setting is not checked
						// here, so unit departments are included when open, accepted and valid.
						if (!departmentModel.isClosed()) {
							if (addressUIFilterInterface == null
									|| addressUIFilterInterface.addressUIFlexDepartmentFilter(me, departmentModel,
											model)) {
								if (departmentModel.isValid()) {
									sb.append(getJsonOfDepartment(departmentModel, model, pid)).append(",");
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
