/*
 * Builds the access-control address-book page for a resource. It reads the resource type's plugin
 * profile, works out which assignment types apply, fills a flat list of tree-node maps and merges
 * them into an HTML template. Nodes are plain maps linked by id and pid: group nodes sit under
 * ROOT_ID and role leaves sit under their group. The role tree is built here from RoleCache, while
 * the organization tree is filled into the same list by ACAddressTreeWeb. The caller's showType
 * decides which of the two is built.
 */
package com.evvalio.bpms.org.addresstree;

import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.ac.ACProfileManager;
import com.evvalio.bpms.commons.security.ac.model.CompanyACCM;
import com.evvalio.bpms.commons.security.ac.util.SearchUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ACAddressBookWeb extends ActionWeb {

	/**
	 * Prefixes for node ids. A role-group id ends with the category's array index and a role id
	 * ends with the role's id.
	 */
	public final static String PREFIX_ROLE_GROUP = "AWS_NODE_RG_ID_";
	public final static String ROOT_ID = "AWS_TREE_ROOT";
	public final static String PREFIX_ROLE = "AWS_NODE_OR_ID_";

	/**
	 * Values accepted for showType: 1 builds the role tree and 0 the organization tree. Any other
	 * value leaves the node list empty.
	 */
	public final static int SHOW_TYPE_ROLE = 1;
	public final static int SHOW_TYPE_ORG = 0;

	public ACAddressBookWeb(UserContext me) {
		super(me);
	}

	/**
	 * Only the exact string Console turns permission filtering off. Null or any other value keeps
	 * the checks.
	 */
	public static boolean ignoreFilter(String invoke) {
		return "Console".equals(invoke);
	}

	/**
	 * 资源的地址簿页面
	 * @param resourceId 当前资源ID
	 * @param resourceType 当前资源类型
	 * @param defAssignmentTypes 默认的分配类型（用户、角色、部门）
	 * @param accessMode 访问模式（读写、只读）
	 * @param isRead 是否仅用作显示
	 * @param companyId 设置公司ID
	 * @param remindContent 提醒内容
	 * @param showType 显示地址格式（部门、角色）
	 * @param search 搜索关键字
	 * @param invoke 调用来源
	 * @return
	 */
	public String getAcAddressPage(String resourceId, String resourceType,
			String defAssignmentTypes, int accessMode,boolean isRead,String companyId,String remindContent,int showType, String search,String invoke) {
		ACPluginProfile pf = ACProfileManager.getProfile(resourceType);
		boolean isOrgAdminSecurity = false;
		if (pf != null) {
			isOrgAdminSecurity = pf.isOrgAdminSecurity();
		} else {
			isOrgAdminSecurity = true;
		}
		boolean isolationCompany = false;
		List<String> assignmentTypesList = null;
		// A null profile returns a warning page at this point, so every later step can rely on pf
		// and assignmentTypesList being non-null.
		if(pf != null){
			String[] assignmentTypes = pf.getAssignmentTypes();
			// A non-empty comma list from the caller replaces the profile's types. For example,
			// "user,role" gives [user, role]; the split keeps any spaces around the items.
			if(!UtilString.isEmpty(defAssignmentTypes)){
				assignmentTypes = defAssignmentTypes.split(",");
			}
			// When neither the caller nor the profile supplies types, department and user are
			// used.
			if(UtilString.isEmpty(assignmentTypes)) {
				String[] defaultAssignmentTypes ={ACPluginProfile.ASSN_TYPE_DEPARTMENT,ACPluginProfile.ASSN_TYPE_USER};
				assignmentTypes = defaultAssignmentTypes;
			}
			assignmentTypesList = Arrays.asList(assignmentTypes);
			// A profile with no access modes produces a not-found page instead of a tree.
			if(pf.getAccessModes() == null || pf.getAccessModes().length == 0){
				return AlertWindow.getNotFoundMessagePage("访问模式未定义", "[resourceType=" + resourceType + "]");
			}
		} else {
			return AlertWindow.getWarningMessagePage("参数不正确", "[resourceType=" + resourceType + "]");
		}
		
		//搜索的时候Console的视图不进行过滤
	    boolean notFilter = ignoreFilter(invoke);
		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();

		if (showType == SHOW_TYPE_ROLE) {
			initRoleData(nodes, notFilter, true, search);
		}else if(showType == SHOW_TYPE_ORG){
			// The organization tree is appended to the same nodes list. resourceType is supplied
			// in two argument positions.
			ACAddressTreeWeb acAddressTreeWeb=new ACAddressTreeWeb(getContext());
			acAddressTreeWeb.initACAddressTreeData(assignmentTypesList, nodes,search,notFilter,companyId,resourceType,true,resourceType);
		}
	
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", getContext().getSessionId());
	    // Round-trips the node list through fastjson to get a JSON array string for the template's
	    // treeList.
	    macroLibraries.put("treeList", JSONArray.parseArray(JSON.toJSONString(nodes)).toString());
	    macroLibraries.put("accessMode", accessMode);
	    macroLibraries.put("assignmentType", showType);
	    macroLibraries.put("resourceId", resourceId);
	    macroLibraries.put("resourceType", resourceType);
	    macroLibraries.put("invoke", invoke);
	    macroLibraries.put("companyId", companyId);
	    macroLibraries.put("isRead", isRead);
	    // The list is stored in its List.toString form, for example [department, user] for the
	    // default types.
	    macroLibraries.put("assignmentTypesList", assignmentTypesList.toString());
	    macroLibraries.put("ACAddress", true);
	    
		return HtmlPageTemplate.merge("_bpm.platform","client.common.ac.htm", macroLibraries);
	}

	
	
	private void initRoleData(List<Map<String, Object>> nodes,
			boolean notFilter, boolean searchFlag, String search) {
		String[] groupNames = RoleCache.getCategoryNames();
		// With no search term, every permitted category becomes a closed, uncheckable group node,
		// and its roles are added beneath it in role-name order.
		if (search.trim().length() == 0) {
			for (int i = 0; i < groupNames.length; i++) {
				String groupName = groupNames[i];
				String groupLabel = I18nMetadataUtil.findValue("_bpm.platform", "ROLE_GROUPNAME_",
		                groupName, getContext().getLanguage(), groupName);
				if (notFilter
						|| SecurityUtil.hasRoleAssignSec(getContext(),
								groupName)) {
					Map<String, Object> node = new HashMap<String, Object>();
					// The group id uses the category's index, so with categories [A, B] group B
					// gets AWS_NODE_RG_ID_1. The ids shift if the category order changes.
					String gid = (PREFIX_ROLE_GROUP + i);
					node.put("id", gid);
					node.put("pid", ROOT_ID);
					node.put("name", groupLabel);
					node.put("returnname", groupLabel);
					node.put("type", "RoleGroup");
					node.put("param1", groupLabel);
					node.put("iconCls", "x-tree-node-roleGroup");
					node.put("nocheck", true);
					node.put("open", false);
					nodes.add(node);
					// Each visible group scans the whole role cache and keeps only the roles of
					// that category.
					for (Iterator<RoleModel> roleList = RoleCache
							.getCache().iteratorSorted(
									RoleCache.SORT_ROLENAME); roleList
							.hasNext();) {
						RoleModel roleModel = roleList.next();

						if (roleModel.getCategoryName().equals(
								groupName)) {
							nodes.add(getNodeObjectOfRole(gid, roleModel));
						}
					}
				}
			}

		} else {
			// With a search term, count tracks the role nodes added and decides whether the
			// no-match placeholder is shown.
			int count = 0;
			String[] roleGroupNames = RoleCache.getCategoryNames();
			for (int i = 0; i < roleGroupNames.length; i++) {
				// Only categories whose name matches the search become open group nodes in this
				// pass.
				if (SearchUtil
						.matches(roleGroupNames[i], search)) {
					String groupName = roleGroupNames[i];
					String groupLabel = I18nMetadataUtil.findValue("_bpm.platform", "ROLE_GROUPNAME_",
			                groupName, getContext().getLanguage(), groupName);
					if ((notFilter)
							|| SecurityUtil.hasRoleAssignSec(
									getContext(), groupName)) {
						Map<String, Object> node = new HashMap<String, Object>();
						String id = PREFIX_ROLE_GROUP + i;
						node.put("id", id);
						node.put("pid", ROOT_ID);
						node.put("name", groupLabel);
						node.put("returnname", groupLabel);
						node.put("type", "RoleGroup");
						node.put("param1", groupLabel);
						node.put("iconCls", "x-tree-node-roleGroup");
						node.put("open", true);
						nodes.add(node);
						for (Iterator<RoleModel> roleList = RoleCache
								.getCache().iterator(); roleList
								.hasNext();) {
							RoleModel roleModel = roleList
									.next();

							if (roleModel.getCategoryName()
									.equals(groupName)) {
								nodes.add(getNodeObjectOfRole(id, roleModel));
								// Any role found under a matching group turns off the role-name
								// pass below. For example, if "fin" matches a group with three
								// roles, those three are listed, count is 3 and name matching is
								// skipped.
								searchFlag = false;
								count++;
							}
						}
					}
				}
			}
			// When no matching, visible group contributed a role, roles whose own names match are
			// listed directly under ROOT_ID.
			if (searchFlag) {
				for (Iterator<RoleModel> roleIterator = RoleCache
						.getCache().iterator(); roleIterator.hasNext();) {
					RoleModel roleModel = roleIterator.next();
					if (SearchUtil.matches(roleModel.getName(),
							search)) {
						nodes.add(getNodeObjectOfRole(ROOT_ID, roleModel));
						count++;
					}
				}
			}
			// 没有相匹配的信息
			if (count == 0) {
				Map<String, Object> node = new HashMap<String, Object>();
				node.put("id", "AWS_NODE_RG_ID");
				node.put("pid", ROOT_ID);
				node.put("name", I18nRes.findValue(
						"_bpm.platform", getContext()
								.getLanguage(), "没有相匹配的信息"));
				node.put("returnname", I18nRes.findValue(
						"_bpm.platform", getContext()
								.getLanguage(), "没有相匹配的信息"));
				node.put("type", "RoleGroup");
				node.put("iconCls", "x-tree-node-not");
				node.put("nocheck", true);
				nodes.add(node);
			}
		}
	
	}

	/**
	 * 选择公司方法
	 * @param companyId 所属公司ID
	 * @param isolationCompany 是否设置公司隔离
	 * @return
	 */
	@SuppressWarnings("unused")
	private String selectCompanyUnit(String companyId, boolean isolationCompany) {
		// Starts from the user's company and switches to companyId when one is given. If that
		// lookup yields null, the first option becomes a please-select entry with value 0.
		CompanyModel companyModel = getContext().getCompanyModel();
		if (!UtilString.isEmpty(companyId)) {
			companyModel = CompanyCache.getModel(companyId);
		}
		StringBuilder selectUnit = new StringBuilder("");
		// The select is named select_company and posts to CLIENT_UI_AC_ADDRESSBOOK_PAGE on change,
		// and that handler reads the same parameter name.
		selectUnit.append("<select name='select_company'  style=\'width:300px;\' class =\'awsui-select\' onchange=\"selectCompany(frmMain,'CLIENT_UI_AC_ADDRESSBOOK_PAGE');return false;\">");
		List<CompanyModel> companyList = CompanyCache.getList();
		if (companyList != null) {
			if (companyModel == null) {
				selectUnit.append("<option value=0><I18N#请选择></option>");
	        } else {
				selectUnit.append("<option value=" + companyModel.getId() + ">"
						+ I18nRes.findValue("_bpm.platform", getContext().getLanguage(), companyModel.getName())
						+ "</option>");
			}
			// Unless isolationCompany is set, other companies are appended when they are open,
			// when the user holds the manager right on them, and when they are not the company
			// shown first, so that company never appears twice.
			if (!isolationCompany) {
				for (int i = 0; i < companyList.size(); i++) {
					CompanyModel model = companyList.get(i);
					if ((!model.isClosed())
							&& (SecurityUtil.hasNotRestrictAC(
									getContext(),
									CompanyACCM.resourceType, model.getId(),
									CompanyACCM.MANAGER.getType()))
							&& (companyModel == null || !companyModel.getId().equals(model.getId()))) {
						selectUnit.append("<option value=" + model.getId()+" >"
								+ I18nRes.findValue("_bpm.platform", getContext().getLanguage(), model.getName())
								+ "</option>");
					}
				}
			}
			selectUnit.append("</select>");
		}
		return selectUnit.toString();
	}

	/**
	 * Builds a role leaf node. For example, a role with id r1 under the first group becomes id
	 * AWS_NODE_OR_ID_r1 with pid AWS_NODE_RG_ID_0.
	 */
	private Map<String, Object> getNodeObjectOfRole(String pid, RoleModel model) {
		Map<String, Object> node = new HashMap<String, Object>();
		 node.put("id", PREFIX_ROLE + model.getId());
	     node.put("pid", pid);
	     node.put("name", model.getName());
	     node.put("type", "Role");
	     node.put("iconCls", "role");
		return node;
	}
}
