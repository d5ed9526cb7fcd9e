/*
 * Helpers for the organization module: they parse selected-key strings, build the HTML identity
 * picker a user sees when starting work, list work calendars from an add-on app, and classify
 * request commands as organization commands. The picker path starts in getUserLocalSelect, which
 * writes a warning and the opening select tag. It then goes to getUserLocalSelectJSON, which adds
 * the primary identity option, then one option per extra position mapped to the user, and closes
 * the tag. When the _bpm.portal property processStartUserMapCheckProcessPermission is on, options
 * are filtered through PermAPIManager start checks and the process's access-control list, with
 * putDepartmentTree testing department ancestry.
 */
package com.evvalio.bpms.org.util;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.ProcessStartACCM;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.RequestContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 组织应用的工具类
 */
public class OrgUtil {

	/**
	 * Column keys, in order, for rows of a batch department registration; the first entry
	 * identifies the row.
	 */
	public static final String[] BATCH_REG_DEPARTMENT = { "rowId", "parentDepartmentId", "departmentName",
			"departmentNo","departmentZone" ,"departmentType", "ext1", "ext2", "ext3", "ext4", "ext5" }; 
	/**
	 * The same department columns as BATCH_REG_DEPARTMENT, without departmentType.
	 */
	public static final String[] BATCH_REG_VODEPARTMENT = { "rowId", "parentDepartmentId", "departmentName",
		"departmentNo","departmentZone" , "ext1", "ext2", "ext3", "ext4", "ext5" };
	
	/**
	 * Column keys, in order, for rows of a batch role registration.
	 */
	public static final String[] BATCH_REG_ROLE = { "rowId", "groupName", "roleName", "roleDesc", "roleNo",
			"lookAndFeel", "ext1", "ext2", "ext3", "ext4", "ext5" };
	/**
	 * Column keys, in order, for rows of a batch user registration; officeTel and mobile come
	 * after the five ext columns.
	 */
	public static final String[] BATCH_REG_USER = { "rowId", "uid", "userName", "roleId", "isManager", "userNo",
			"positionLayer", "positionNo", "positionName", "ext1", "ext2", "ext3", "ext4", "ext5", "officeTel",
			"mobile" };

	/**
	 * Turns a selection string into space-separated keys. The trimmed text is treated as a list
	 * only when it contains '[', ']' and a double quote. Each comma-separated piece of the
	 * bracketed part then loses its quotes and is kept as is. If keyType is non-blank and occurs
	 * in the piece, the piece instead loses its first five characters, whatever keyType's length:
	 * with keyType "cde", "abcdeXYZ" becomes "XYZ". Any other input comes back trimmed and
	 * unchanged, and a null selectedKeys throws at the first trim.
	 */
	public static String formatSelectedKeys(String keyType, String selectedKeys) {
		selectedKeys = selectedKeys.trim();
		StringBuilder keys = new StringBuilder();
		if (selectedKeys.indexOf("[") > -1 && selectedKeys.indexOf("]") > -1 && selectedKeys.indexOf("\"") > -1) {
			UtilString us = new UtilString(selectedKeys);
			us = new UtilString(us.matchValue("[", "]"));
			List<String> idList = us.split(",");
			for (int i = 0; i < idList.size(); i++) {
				String strValue = idList.get(i);
				strValue = strValue.replace("\"", "");
				if ((!keyType.trim().equals("")) && strValue.indexOf(keyType) > -1) {
					keys.append(strValue.substring(5)).append(" ");
				} else {
					keys.append(strValue).append(" ");
				}
			}
			return keys.toString().trim();
		} else {
			return selectedKeys.trim();
		}
	}

	/**
	 * Same parsing with an empty keyType, so no piece is ever shortened.
	 */
	public static String formatSelectedKeys(String selectedKeys) {
		return formatSelectedKeys("", selectedKeys);
	}

	/**
	 * Returns the portal setting people-list-priority as AWSPortalConf stores it, without parsing.
	 */
	public static String getOrgPeopleListPriority() {
		return AWSPortalConf.getProperty("people-list-priority");
	}

	/**
	 * 返回登录用户的当前登录身份
	 * 
	 * @param me
	 * @param domName
	 * @return
	 */
	public String getUserLocalSelect(UserContext me, String domName, String processDefId) {
		// The warning image is written only when UserMapCache lists at least one mapping for the
		// user. The primary option's value is companyId//departmentId|roleId, with nothing after
		// the bar when the user has no role, and its label joins the company name and the
		// department path. processDefId names the process whose start permission may filter the
		// options.
		StringBuilder createUserLocation = new StringBuilder();
		List mapList = UserMapCache.getMapListOfUser(me.getUID());
		if (mapList.size() > 0) {
			createUserLocation.append(
					"<img src='../commons/img/performance_warn.gif' align='absmiddle'><I18N#注意：您有兼任职位><br>");
		}
		createUserLocation.append("<select id='" + domName + "' name='" + domName + "' ")
				.append(me.isMobileClient() ? "" : " class ='awsui-select' style='width:120px;' ").append(">");
		String userMasterLocalName = me.getCompanyModel().getNameI18N() + "//"
				+ me.getDepartmentModel().getPathNameI18NOfCache();
		String userMasterLocal = me.getCompanyModel().getId() + "//" + me.getDepartmentModel().getId() + "|"
				+ ((me.getRoleModel() != null) ? me.getRoleModel().getId() : "");
		getUserLocalSelectJSON(me, createUserLocation, mapList, userMasterLocalName, userMasterLocal, processDefId);
		return createUserLocation.toString();
	}

	/**
	 * Builds the same markup as the overload above but passes null as processDefId to
	 * getUserLocalSelectJSON.
	 */
	public String getUserLocalSelect(UserContext me, String domName) {
		StringBuilder createUserLocation = new StringBuilder();
		List mapList = UserMapCache.getMapListOfUser(me.getUID());
		if (mapList.size() > 0) {
			createUserLocation.append(
					"<img src='../commons/img/performance_warn.gif' align='absmiddle'><I18N#注意：您有兼任职位><br>");
		}
		createUserLocation.append("<select id='" + domName + "' name='" + domName + "' ")
				.append(me.isMobileClient() ? "" : " class ='awsui-select' style='width:120px;' ").append(">");
		String userMasterLocalName = me.getCompanyModel().getNameI18N() + "//"
				+ me.getDepartmentModel().getPathNameI18NOfCache();
		String userMasterLocal = me.getCompanyModel().getId() + "//" + me.getDepartmentModel().getId() + "|"
				+ ((me.getRoleModel() != null) ? me.getRoleModel().getId() : "");
		getUserLocalSelectJSON(me, createUserLocation, mapList, userMasterLocalName, userMasterLocal, null);
		return createUserLocation.toString();
	}

	/**
	 * Appends every option and the closing select tag to createUserLocation, so the caller must
	 * already have written the opening tag. The primary identity comes first, then one option per
	 * mapping in mapList order.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void getUserLocalSelectJSON(UserContext me, StringBuilder createUserLocation, List mapList,
			String userMasterLocalName, String userMasterLocal, String processDefId) {
		StringBuilder mainRole = new StringBuilder();
		mainRole.append("<option value='").append(userMasterLocal).append("'>").append(userMasterLocalName)
				.append(me.getRoleModel() != null ? "(" + me.getRoleModel().getCategoryNameI18N() + "/" + me.getRoleModel().getNameI18N() + ")" : "")
				.append("</option>\n");

		// versionId stays null when no definition is cached for processDefId; it is the key for
		// every permission and access-control lookup below.
		ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);
		String versionId = model != null ? model.getVersionId() : null;

		// When this property is off, which is its default, every option is listed with no
		// permission checks.
		boolean processStartUserMapCheckProcessPermission = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal",
				"processStartUserMapCheckProcessPermission", false);
		if (processStartUserMapCheckProcessPermission) {
			boolean user = PermAPIManager.getInstance().checkProcessStartOfUser(me.getUID(), versionId);
			boolean role = me.getRoleModel() != null && PermAPIManager.getInstance().checkProcessStartOfRole(me.getRoleModel().getId(), versionId);
			boolean orgRole = me.getRoleModel() != null && PermAPIManager.getInstance().checkProcessStartOfOrgRole(me.getDepartmentModel().getId(),
					me.getRoleModel().getId(), versionId);
			// The three branches append the same option. The primary identity therefore appears
			// when any of the user, role or department-role start checks passes, and is left out
			// only when all three fail. The role checks count as failed when the user has no role.
			if (role) {
				createUserLocation.append(mainRole);
			} else if (orgRole) {
				createUserLocation.append(mainRole);
			} else if (user) {
				createUserLocation.append(mainRole);
			}
		} else {
			createUserLocation.append(mainRole);
		}

		if (mapList.size() > 0) {
			UserModel userMod = UserCache.getModel(me.getUID());
			boolean currentDeptHasAc = false;

			// currentDeptHasAc becomes true when a department-type entry in the process-start
			// access list names the user's own department. After that, every mapped position whose
			// department is cached passes the department test below.
			if (processStartUserMapCheckProcessPermission && !UtilString.isEmpty(processDefId)) {
				Iterator<AccessControlModel> l = AccessControlCache.getACList(ProcessStartACCM.resourceType,
						versionId);
				while (l.hasNext()) {
					AccessControlModel acControlModel = l.next();
					if ("department".equals(acControlModel._assignmentType)) {
						DepartmentModel deptModel = DepartmentCache.getModel(userMod.getDepartmentId());
						if (deptModel != null && deptModel.getId().equals(acControlModel._assignmentId)) {
							currentDeptHasAc = true;
						}
					}
				}
			}

			for (int i = 0; i < mapList.size(); i++) {
				// new Integer(i) unboxes to List.get(int), so this reads the i-th mapping by
				// position.
				UserMapModel mapModel = (UserMapModel) mapList.get(new Integer(i));
				if (mapModel != null) {
					RoleModel roleModel = RoleCache.getModel(mapModel.getRoleId());

					// Filtering needs the switch on, a cached role and a processDefId that
					// UtilString.isEmpty does not reject. A mapping whose role is missing from
					// RoleCache skips filtering and is still listed with a missing-role label.
					if (processStartUserMapCheckProcessPermission && roleModel != null
							&& !UtilString.isEmpty(processDefId)) {
						boolean isAc = false;
						Iterator<AccessControlModel> h = AccessControlCache.getACList(ProcessStartACCM.resourceType,
								versionId);

						// isAc is set when any entry matches. A department entry matches the
						// mapping's department directly, through currentDeptHasAc, or when the
						// assigned department is an ancestor per putDepartmentTree. A company
						// entry matches the company owning the mapping's department, and a role
						// entry matches the mapping's role id.
						while (h.hasNext()) {
							AccessControlModel acControlModel = h.next();
							if ("department".equals(acControlModel._assignmentType)) {
								DepartmentModel mapDeptModel = DepartmentCache
										.getModel(mapModel.getDepartmentId());
								if (mapDeptModel != null) {
									// 如果权限指派中的部门id与注册部门id相等可发起.
									// 或者部门树中的子节点存在于注册部门，同样可发起
									// 也包括不选择注册部门，按权限部门路径进行发起.

									if (mapDeptModel.getId().equals(acControlModel._assignmentId) || currentDeptHasAc
											|| this.putDepartmentTree(
													DepartmentCache
															.getModel(acControlModel._assignmentId),
													mapDeptModel.getId()))
										isAc = true;
								}
							} else if ("company".equals(acControlModel._assignmentType)) {
								DepartmentModel mapDeptModel = DepartmentCache
										.getModel(mapModel.getDepartmentId());
								if (mapDeptModel != null) {
									CompanyModel mapCompanyModel = CompanyCache
											.getModel(mapDeptModel.getCompanyId());
									if (mapCompanyModel != null) {
										if (acControlModel._assignmentId.equals(mapCompanyModel.getId())) {
											isAc = true;
										}
									}
								}

							} else if ("role".equals(acControlModel._assignmentType)) {
								if (mapModel != null && acControlModel._assignmentId.equals(mapModel.getRoleId())) {
									isAc = true;
								}
							}
						}
						boolean bUser = PermAPIManager.getInstance().checkProcessStartOfUser(mapModel.getUID(),
								versionId);
						boolean bRole = PermAPIManager.getInstance().checkProcessStartOfRole(roleModel.getId(),
								versionId);
						boolean bOrgRole = PermAPIManager.getInstance().checkProcessStartOfOrgRole(mapModel.getDepartmentId(),
								mapModel.getRoleId(), versionId);
						// A mapping is dropped only when the user, role and department-role start
						// checks and the access-list scan all fail.
						if (!bUser && !bRole && !isAc && !bOrgRole) {
							continue;
						}

					}

					DepartmentModel departmentModel = DepartmentCache
							.getModel(mapModel.getDepartmentId());
					// A mapping whose department or company is not cached produces no option.
					if (departmentModel != null) {
						CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());
						if (companyModel != null) {
							String userMapLocal = companyModel.getId() + "//" + departmentModel.getId();
							String userMapLocalName = companyModel.getNameI18N() + "//"
									+DepartmentCache.getFullName(departmentModel.getId());
							String roleId="";
							if (roleModel == null) {
								userMapLocalName = userMapLocalName + "("
										+ I18nRes.findValue("_bpm.platform", "兼任角色不存在") + ")";
							} else {
							    roleId=roleModel.getId();
								userMapLocalName = userMapLocalName + "(" + roleModel.getCategoryNameI18N() + "/"
										+ roleModel.getNameI18N() + ")";
							}
							// The value keeps the primary option's companyId//departmentId|roleId
							// layout, with an empty role part when the role is missing. The label
							// carries the I18N prefix marker.
							createUserLocation.append("<option value='").append(userMapLocal+"|"+roleId).append("'>")
									.append("<I18N#兼>:").append(userMapLocalName).append("</option>\n");
						}
					}
				}
			}
			// The select is closed on both branches, so the markup is complete whether or not the
			// user has mappings.
			createUserLocation.append("</select>");
		} else {
			createUserLocation.append("</select>");
		}
	}

	/**
	 * Tests whether assignmentModel's department lies on mapDepartmentId's path by searching for
	 * its id, wrapped in slashes, inside "/" plus DepartmentCache.getFullID. If getFullID gives
	 * "A/B/C", the searched text is "/A/B/C" and assignment "B" matches through "/B/". The slashes
	 * keep "B" from matching inside an id such as "BB". A null assignmentModel, as when the
	 * assigned id is not in DepartmentCache, yields false.
	 */
	private boolean putDepartmentTree(DepartmentModel assignmentModel, String mapDepartmentId) {
		String departmentFullId = "/" + DepartmentCache.getFullID(mapDepartmentId);

		if (assignmentModel != null) {
			String sourceDepartmentId = "/" + assignmentModel.getId() + "/";
			if (departmentFullId.indexOf(sourceDepartmentId) != -1) {
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * 读取工作日历的值 返回json 格式的id,text;
	 * 
	 * @return
	 */
	public static JSONArray getWorkcalendarJsonValue() {
		// Returns an empty array when the work-calendar app is not installed or not active, or
		// when its ASLP call throws; the exception is only printed.
		JSONArray ja = new JSONArray();
		AppContext app = SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.workcalendar");
		if (app != null) {
			if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.workcalendar")) {
				String aslp = "aslp://com.evvalio.apps.addons.workcalendar/queryWorkCalendar";
				try {
					ResponseObject ro = SDK.getAppAPI().callASLP(app, aslp, null);
					// 有异常
					if (ro.isErr()) {
						AppsLogger.err(app, "调用" + aslp + "返回" + ro.getMsg());
					}
					// 有返回值
					Object o = ro.get("workcalendar");
					if (o != null) {
						// Each row becomes an object with id from its BINDID field and text from
						// its WCNAME field. A failure inside this loop is caught below, and the
						// rows added so far are returned.
						JSONArray j = (JSONArray) o;
						int size = j.size();
						for (int i = 0; i < size; i++) {
							JSONObject jo = new JSONObject();
							jo.put("id", j.getJSONObject(i).get("BINDID"));
							jo.put("text", j.getJSONObject(i).get("WCNAME"));
							ja.add(jo);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
  
		return ja;
	}

	/**
	 * 返回当前是否是组织接口（适用于权限和资源管理）
	 * 
	 * @param cmd
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean isOrgCmd(String cmd) {
		// The command set is rebuilt on every call. A cmd counts when it is in this set or starts
		// with CONSOLE_M_ORG. For example, CONSOLE_M_ORG_USER matches by prefix and
		// CLIENT_M_ORG_TEAM_OPEN matches by the set. Input that UtilString.isNotEmpty rejects
		// returns false.
		Map specialCmd = new HashMap();
		specialCmd.put("CLIENT_M_ORG_TEAM_OPEN", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MEMBER_ARRORUP", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MEMBER_ARRORDOWN", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MEMBER_REMOVE", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MANAGER", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MANAGER_MEMBER_PAGE", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MANAGER_ADDORUPDATE", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MANAGER_DELETE", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MANAGER_MEMBER_ADD", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MANAGER_MEMBER_DEL", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MANAGER_MEMBER_UPORDER", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_MANAGER_MEMBER_DOWNORDER", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_ADDRESS_MANAGER", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_ADDRESS_OPEN", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_ADDRESS_OPENBASEFORM", true);
		specialCmd.put("CLIENT_M_ORG_TEAM_ADDRESS_OPENEXTFORM", true);
		specialCmd.put("CLIENT_M_ORG_TEAMMEMBER_DATA_JSON", true);
		specialCmd.put("com.evvalio.apps.org.helper_home", true);
		specialCmd.put("CLIENT_AWSUI_ADDRESS_SUBJSON", true);
		specialCmd.put("CLIENT_AWSUI_ADDRESS_SEARCH", true);
		specialCmd.put("CLIENT_AWSUI_ADDRESSBOOK", true);
		specialCmd.put("CLIENT_AWSUI_ADDRESSBOOK_GROUPDATA", true);
		specialCmd.put("CONSOLE_M_TREEDICT_DEPARTMENT_SEARCH", true);
		specialCmd.put("CONSOLE_M_TREEDICT_DEPARTMENT", true);
		if (UtilString.isNotEmpty(cmd)) {
			if (specialCmd.containsKey(cmd) || cmd.startsWith("CONSOLE_M_ORG")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 是否是组织模型设计模式
	 * 
	 * @param r
	 * @return
	 */
	public static boolean isOrgDesignVersion(RequestContext r) {
		// True only for an organization command whose session has scope "A" and a versionState ext
		// parameter of "design". A null context or any other command gives false. The session is
		// looked up by the request's sid.
		boolean isDesign = false;
		if (r != null) {
			if (isOrgCmd(r.getExchange().getCmd())) {
				SessionModel sm = SessionCache.getModel(r.getSid());
				if (sm.getSessionScope().equals("A") && "design".equals(sm.getExtParams().get("versionState"))) {
					isDesign = true;
				} else {
					isDesign = false;
				}
			}
		}
		return isDesign;
	}

}
