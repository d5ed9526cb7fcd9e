/*
 * Builds the console pages and data for configuring portal skins, which are look-and-feel apps,
 * and saves which companies, roles and navigation subsystems use a skin. getMainPage lists the
 * skins, and validateSkinApp gates editing one. getEditPage then opens either the
 * inheritance-strategy page (a company checklist plus a role tree fed by initRoleData and
 * getRoleData) or the desk layout page (one panel per navigation subsystem, each embedding an
 * iframe that getNavSubSystemDeskContent renders). saveSkinStyle turns the submitted choices into
 * one SQL batch and reloads the role, company and navigation caches afterwards. The extend-model
 * methods read and rewrite a navigation system's portal-locked string through StyleManagerUtil,
 * keeping the database, the navigation cache and the access-control records in step.
 */
package com.evvalio.bpms.commons.portal.skins.mgt;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationSystemModelImpl;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsManager;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsModel;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.NavExtACCM;
import com.evvalio.bpms.commons.security.ac.util.SearchUtil;
import com.evvalio.bpms.maintain.process.util.ProcessRuntimeUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.portal.PortalXML;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Action handler tied to the calling UserContext; every public method returns a finished string,
 * either merged HTML or a serialized ResponseObject or JSON array, so callers only forward the
 * result.
 */
public class StyleManagerWeb extends ActionWeb {
	public StyleManagerWeb(UserContext uc) {
		super(uc);
	}

	/**
	 * 首页Html
	 * 
	 * @return
	 */
	public String getMainPage() {
		// Collects one list item per skin; the whole buffer goes to the template under
		// lookAndFeelHtml.
		StringBuffer lookAndFeelHtml = new StringBuffer();
		// Id of the portal-wide default skin; each skin's app id is compared with it to decide
		// which tile gets the check-mark flag.
		String defaultLookAndFeel = AWSPortalConf.getProperty("client.default.lookandfeel");
		List<PortalSkinsModel> portalSkinsModels = PortalSkinsManager.getList();
		// 对portalSkinsModels进行排序
		Collections.sort(portalSkinsModels, new Comparator<PortalSkinsModel>() {
			@Override
			public int compare(PortalSkinsModel p1, PortalSkinsModel p2) {
				AppContext o1 = p1.getAppContext();
				AppContext o2 = p2.getAppContext();
				Collator myCollator = Collator.getInstance(java.util.Locale.CHINA);
				return myCollator.compare(o1.getName(), o2.getName());
			}
		});
		if (portalSkinsModels != null && portalSkinsModels.size() != 0) {
			for (int i = 0; i < portalSkinsModels.size(); i++) {
				PortalSkinsModel psm = portalSkinsModels.get(i);
				if (psm == null) {
					continue;
				}
				SkinsPluginProfile profile = psm.getProfile();
				AppContext appContext = psm.getAppContext();
				// Defaults describe a non-default skin: no flag row and 16px top padding for the
				// icon block.
				String defaultFlagImg = "";
				String paddingTop = "16px;";
				// For the default skin, the 16px flag row replaces the 16px padding, so the icon
				// still sits at the same height as the icons on other tiles.
				if (appContext.getId().equals(defaultLookAndFeel)) {
					defaultFlagImg = "<p style='width:165px;height:16px;'>"
							+ "<span><i class='awsui-iconfont' style='font-size:13px;color:#37ab6e;float:right;'>&#59035;</i></span>"
							+ "</p>\n";
					paddingTop = "0px;";
				}
				// The click handler receives the app id, display name and portlet-container flag,
				// all embedded as quoted literals in the onclick attribute.
				lookAndFeelHtml
						.append("<li appId=\"" + appContext.getId() + "\" onclick=\"openConfigDialog('" + appContext.getId()
								+ "','" + appContext.getName() + "','" + profile.isPortletContainer() + "');\" >\n");
				lookAndFeelHtml.append("<span class=\"entity\">\n");
				lookAndFeelHtml.append(defaultFlagImg);
				lookAndFeelHtml.append("<div style=\"width:165px;padding-top:" + paddingTop + "\">\n");
				lookAndFeelHtml.append("<img src=\"" + psm.getIcon64URL(this.getContext()) + "\">\n");
				lookAndFeelHtml.append("</div>\n");
				lookAndFeelHtml.append("<ul class=\"affiliate\">\n");
				lookAndFeelHtml.append("<li class=\"title\" style=\"text-align: center;\">\n");
				lookAndFeelHtml.append(appContext.getName()).append("\n");
				lookAndFeelHtml.append("</li>\n");
				lookAndFeelHtml.append("</ul>\n");
				lookAndFeelHtml.append("</span>\n");
				lookAndFeelHtml.append("</li>\n");
			}
		}
		// Template variables: session id, the generated tile HTML and the sid flag used by the
		// page's requests.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sessionId", super.getContext().getSessionId());
		macroLibraries.put("lookAndFeelHtml", lookAndFeelHtml);
		macroLibraries.put("sid", super.getSIDFlag());
		return HtmlPageTemplate.merge("_bpm.platform", "console.p.lf.home.htm", macroLibraries);
	}

	/**
	 * 判断是否可以进入编辑页面
	 * 
	 * @param appId
	 * @return
	 */
	public String validateSkinApp(String appId) {
		// Three outcomes: an error response when no skin has this id, an OK response with an empty
		// message when the current user can manage the app, otherwise a warning that the user may
		// not configure this skin.
		PortalSkinsModel portalSkinsModel = PortalSkinsManager.getSkinsModel(appId);
		if (portalSkinsModel == null) {
			return ResponseObject.newErrResponse().msg("系统异常").toString();
		}
		if (AMCAPIManager.isManagementApp(appId, this.getContext().getUID())) {
			return ResponseObject.newOkResponse().msg("").toString();
		}
		return ResponseObject.newWarnResponse().msg("您无权配置这个主题风格").toString();
	}

	/**
	 * 显示编辑页面
	 * 
	 * @param editType
	 * @param appId
	 * @return
	 */
	public String getEditPage(String editType,String appId) {
		// Only "AppStrategy" and "PortalDeskLayout" are recognised; editType must be non-null
		// because equals is called on it, and any other value returns a plain error text instead
		// of a page.
		if(editType.equals("AppStrategy")){
			return getAppStrategyEditPage(appId);
		}else if(editType.equals("PortalDeskLayout")){
			return getPortalDeskLayoutEditPage(appId);
		}
		return "editType 参数出错";
	}
	
	/**
	 * 主题风格-继承策略编辑页面
	 * @param appId
	 * @return
	 */
	public String getAppStrategyEditPage(String appId) {
		// An unknown app id yields an empty page rather than an error response.
		PortalSkinsModel portalSkinsModel = PortalSkinsManager.getSkinsModel(appId);
		if (portalSkinsModel == null) {
			return "";
		}
		StringBuilder orgHtml = new StringBuilder();
		List<CompanyModel> companyList = CompanyCache.getList();
		// One list item per company; the checkbox id is the company id so the label's for
		// attribute toggles it.
		for (int i = 0; i < companyList.size(); i++) {
			CompanyModel companyModel = companyList.get(i);
			String img = "<span style='margin-right: 2px;'><i class='awsui-iconfont' style='font-size:15px;color:#555;cursor:pointer;'>&#59318;</i></span>";
			String checkboxId = companyModel.getId();
			String checkbox = "";
			// A company's box starts checked only when its look-and-feel equals this skin's app
			// id, so the page shows the current assignment.
			if (companyModel.getLookAndFeel().equals(portalSkinsModel.getAppContext().getId())) {
				checkbox = new StringBuilder("<input class='awsui-checkbox' type=checkbox id='").append(checkboxId)
						.append("' name='companyListCheckBut' value =").append(companyModel.getId()).append(" checked >")
						.toString();
			} else {
				checkbox = new StringBuilder("<input class='awsui-checkbox' type=checkbox id='").append(checkboxId)
						.append("' name='companyListCheckBut' value =").append(companyModel.getId()).append("  >")
						.toString();
			}
			String lable = new StringBuilder("<label class='awsui-checkbox-label' for='").append(checkboxId)
					.append("'>").append(companyModel.getName()).append("</label>").toString();
			orgHtml.append("<li class='navNode'>").append(img).append(checkbox).append(lable).append("</li>");
		}
		// The default-skin flag drives the "cheked" variable (spelled as the template expects),
		// which is "checked" only when this skin is already the portal default.
		String defaultLookAndFeel = AWSPortalConf.getProperty("client.default.lookandfeel");
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("sessionId", super.getContext().getSessionId());
		macroLibraries.put("appId", portalSkinsModel.getAppContext().getId());
		macroLibraries.put("isPortletContainer", portalSkinsModel.getProfile().isPortletContainer());
		macroLibraries.put("orgList", orgHtml.toString());
		macroLibraries.put("cheked", portalSkinsModel.getAppContext().getId().equals(defaultLookAndFeel) ? "checked" : "");
		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		// Called with notFilter true and an empty search, so every role group gets a node but only
		// the first is expanded and filled with roles; getRoleData builds the same role nodes for
		// any other group by name.
		this.initRoleData(nodes, true, false, "", portalSkinsModel.getAppContext().getId());
		macroLibraries.put("roleNodes", JSON.toJSONString(nodes));
		return HtmlPageTemplate.merge("_bpm.platform", "console.p.lf.style.designpage.edit.lookandfeel.htm", macroLibraries);
	}

	/**
	 * 策略设置-获取角色数据
	 * @param appId
	 * @param pid
	 * @param roleGroup
	 * @return
	 */
	public String getRoleData(String appId, String pid, String roleGroup) {
		// Roles sorted by role name are filtered to the requested category; each node carries pid
		// as its parent id and is checked when its look-and-feel equals appId, with appId itself
		// required to be non-null.
		List<RoleModel> roleList = Cache.iteratorToList(RoleCache.getCache().iteratorSorted(RoleCache.SORT_ROLENAME));
		String groupName = roleGroup;
		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		for (RoleModel roleModel : roleList) {
			if (roleModel.getCategoryName().equals(groupName)) {
				nodes.add(this.getNodeObjectOfRole(pid, roleModel, appId.equals(roleModel.getLookAndFeel())));
			}
		}
		return JSON.toJSONString(nodes);
	}

	/**
	 * 策略设置-获取角色数据操作
	 * @param nodes
	 * @param notFilter
	 * @param searchFlag
	 * @param search
	 * @param appId
	 */
	@SuppressWarnings("unchecked")
	private void initRoleData(List<Map<String, Object>> nodes, boolean notFilter, boolean searchFlag, String search, String appId) {
		// Group nodes use the array index as their id, e.g. categories ["A","B","C"] become nodes
		// "0","1","2", and A's roles are added with pid "0".
		String[] groupNames = RoleCache.getCategoryNames();
		// Empty search: list all permitted groups. Non-empty search: list matching groups with
		// their roles, else fall back to roles whose own name matches.
		if (search.trim().length() == 0) {
			List<RoleModel> roleList = Cache
					.iteratorToList(RoleCache.getCache().iteratorSorted(RoleCache.SORT_ROLENAME));
			for (int i = 0; i < groupNames.length; i++) {
				String groupName = groupNames[i];
				// notFilter skips the role-assignment permission check; otherwise groups the
				// current user may not assign are left out entirely.
				if (notFilter || SecurityUtil.hasRoleAssignSec(getContext(), groupName)) {
					Map<String, Object> node = new HashMap<String, Object>();
					String gid = new StringBuilder().append(i).toString();
					node.put("id", gid);
					node.put("name", I18nRes.findValue("_bpm.platform", groupName));
					node.put("type", "RoleGroup");
					node.put("iconCls", "roleGroup");
					node.put("iconFont", "&#xe749;");
					node.put("nocheck", true);
					// Only the first group starts expanded, and only its roles are added here,
					// which keeps the initial tree small.
					node.put("open", i == 0);
					nodes.add(node);
					if (i == 0) {
						for (RoleModel roleModel : roleList) {
							if (roleModel.getCategoryName().equals(groupName)) {
								nodes.add(this.getNodeObjectOfRole(gid, roleModel, roleModel.getLookAndFeel().equals(appId)));
							}
						}
					}
				}
			}
		} else {
			int count = 0;
			// Indexes of this array and groupNames are used interchangeably below, so both calls
			// must return the categories in the same order.
			String[] roleGroupNames = RoleCache.getCategoryNames();
			for (int i = 0; i < roleGroupNames.length; i++) {
				if (SearchUtil.matches(roleGroupNames[i], search)) {
					if (notFilter || SecurityUtil.hasRoleAssignSec(getContext(), roleGroupNames[i])) {
						String groupName = groupNames[i];
						Map<String, Object> node = new HashMap<String, Object>();
						String id = new StringBuilder().append(i).toString();
						node.put("id", id);
						node.put("name", I18nRes.findValue("_bpm.platform", groupName));
						node.put("type", "RoleGroup");
						node.put("iconCls", "roleGroup");
						node.put("iconFont", "&#xe749;");
						// Matching groups are expanded and all their roles added with a null check
						// flag, so those role nodes get "nocheck" and cannot be ticked.
						node.put("open", true);
						nodes.add(node);
						Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
						while (roleList.hasNext()) {
							RoleModel roleModel = roleList.next();
							if (roleModel.getCategoryName().equals(groupName)) {
								nodes.add(this.getNodeObjectOfRole(id, roleModel, null));
								// searchFlag is cleared only when a matched group actually
								// contributes a role; a group match with no roles still lets the
								// role-name search run.
								searchFlag = false;
								count++;
							}
						}
					}
				}
			}
			// Fallback search by role name: matches are added flat with an empty parent id and
			// carry their checked state against appId.
			if (searchFlag) {
				Iterator<RoleModel> roleHash = RoleCache.getCache().iterator();
				while (roleHash.hasNext()) {
					RoleModel roleModel = roleHash.next();
					if (SearchUtil.matches(roleModel.getName(), search)) {
						nodes.add(this.getNodeObjectOfRole("", roleModel,
								roleModel.getLookAndFeel().equals(appId)));
						count++;
					}
				}
			}
			// count tallies role nodes only, so a search that matched only empty groups still
			// appends the "no matching information" placeholder, which has no checkbox.
			if (count == 0) {
				Map<String, Object> node = new HashMap<String, Object>();
				node.put("id", "AWS_NODE_RG_ID");
				node.put("name", I18nRes.findValue("_bpm.platform", getContext().getLanguage(), "没有相匹配的信息"));
				node.put("type", "RoleGroup");
				node.put("iconCls", "x-tree-node-not");
				node.put("nocheck", true);
				nodes.add(node);
			}
		}
	}
	
	/**
	 * 策略设置-角色信息转jsonObject对象
	 * @param pid
	 * @param model
	 * @param check
	 * @return
	 */
	private Map<String, Object> getNodeObjectOfRole(String pid, RoleModel model, Boolean check) {
		// Builds a tree node for one role with localized name and parent id pid.
		Map<String, Object> node = new HashMap<String, Object>();
		node.put("id", model.getId());
		node.put("pid", pid);
		node.put("name", I18nRes.findValue("_bpm.platform", model.getName()));
		node.put("type", "role");
		node.put("iconCls", "role");
		node.put("iconFont", "&#59048;");
		// A null check flag stores "nocheck" as the string "true", while a non-null flag stores a
		// boolean "checked"; the two paths never set both keys.
		if (check == null) {
			node.put("nocheck", "true");
		} else {
			node.put("checked", check);
		}
		return node;
	}

	/**
	 * 门户布局-页面布局及样式编辑页面
	 * @return
	 */
	public String getPortalDeskLayoutEditPage(String appId) {
		PortalSkinsModel portalSkinsModel = PortalSkinsManager.getSkinsModel(appId);
		if (portalSkinsModel == null) {
			return "";
		}
		// Walks all navigation systems, building a tab strip and a matching hidden or visible edit
		// panel per system.
		Iterator<NavigationSystemModel> map = NavigationSystemCache.getCache().iterator();
		StringBuffer navSubSystemHtml = new StringBuffer();
		StringBuffer portalDeskEditHtml = new StringBuffer();
		int n = 0;
		String currentNavSubSystemId = "";
		if (map != null) {
			while (map.hasNext()) {
				NavigationSystemModel systemModel = map.next();
				// This one fixed system id is always excluded from the tabs and panels.
				if ("obj_ed721d4f4b5e468caa6fb5e0438c9918".equals(systemModel.getId())) {
					continue;
				}
				String itemClass = "navSubSystem-items";
				boolean isShow = false;
				// The first system not skipped becomes the current tab, gets the only visible
				// panel and is passed to the template as currentNavSubSystemId; e.g. systems X
				// then Y give X the "current" class and Y a display:none panel.
				if (n == 0) {
					itemClass += " current";
					isShow = true;
					currentNavSubSystemId = systemModel.getId();
				}
				n++;
				navSubSystemHtml
						.append("<a id=\"" + systemModel.getId() + "\" href=\"javascript:void(0)\" onclick=\"selectNavSubSystem(this);\" class=\""
								+ itemClass + "\">")
						.append(NavigationUtil.getLangName(getContext().getLanguage(), systemModel.getSystemName()))
						.append("</a>");
				portalDeskEditHtml.append(this.getPortalDeskEditPage(systemModel.getId(), isShow));
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sessionId", super.getContext().getSessionId());
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("appId", portalSkinsModel.getAppContext().getId());
		macroLibraries.put("isPortletContainer", portalSkinsModel.getProfile().isPortletContainer());
		macroLibraries.put("navSubSystemHtml", navSubSystemHtml.toString());
		macroLibraries.put("portalDeskEditHtml", portalDeskEditHtml.toString());
		macroLibraries.put("currentNavSubSystemId", currentNavSubSystemId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.p.lf.style.designpage.edit.navsubsystem.htm",
				macroLibraries);
	}

	/**
	 * 门户布局-获取页面布局及样式编辑页面
	 * 
	 * @param navSubSystemId
	 * @param isShow
	 * @return
	 */
	public String getPortalDeskEditPage(String navSubSystemId, boolean isShow) {
		// isShow controls whether the whole panel cell is visible, independent of the system's own
		// hidden flag used further down.
		String tdDisplay;
		if (isShow) {
			tdDisplay = "";
		} else {
			tdDisplay = "display:none;";
		}
		// An unknown subsystem id contributes no panel at all.
		NavigationSystemModel systemModel = NavigationSystemCache.getModel(navSubSystemId);
		if (systemModel == null) {
			return "";
		}
		String deskStyleHtml = "";
		// Every element id is suffixed with the subsystem id, so one page can hold one panel per
		// subsystem without id clashes.
		String iframeId = new StringBuilder("deskContent_").append(navSubSystemId).toString();

		// The iframe loads the CONSOLE_P_LF_STYLE_NSDC command for this subsystem inside the
		// current session; its content is the template merged by getNavSubSystemDeskContent.
		String iframeSrc = new StringBuilder("./w?sid=").append(super.getContext().getSessionId())
				.append("&cmd=CONSOLE_P_LF_STYLE_NSDC").append("&navSubSystemId=").append(navSubSystemId).toString();
		// 页面布局及样式
		String deskContentHtml = new StringBuilder("<iframe id='")
				.append(iframeId)
				.append("' class='awsui-layout-iframe'  scrolling='no' src='")
				.append(iframeSrc)
				.append("' style='width:100%;height:135px;margin:0px;padding:0px;'></iframe>")
				.toString();

		// A system that is not hidden shows the "provide independent Portal desk" box checked and
		// its settings div visible; a hidden one shows both cleared and collapsed.
		String checked = systemModel.isHidden() ? "" : "checked";
		String display = systemModel.isHidden() ? "display:none;" : "";
		String tdId = new StringBuilder("portalDeskLayout_").append(navSubSystemId).toString();
		String divId = new StringBuilder("portalDeskDiv_").append(navSubSystemId).toString();

		String checkBoxId = new StringBuilder("isShowPortalDesk_").append(navSubSystemId).toString();
		// The checkbox value is the subsystem id and its onchange calls changeShowPortalDesk with
		// the element.
		String checkBox = new StringBuilder("<input class='awsui-checkbox' id='").append(checkBoxId)
				.append("' type='checkbox' value='").append(navSubSystemId)
				.append("' onchange='changeShowPortalDesk(this);' ").append(checked)
				.append("><label class='awsui-checkbox-label' for='").append(checkBoxId).append("'>提供独立的Portal桌面</label>")
				.toString();

		StringBuilder portalDeskHtml = new StringBuilder();
		portalDeskHtml.append("<td valign=\"top\" style=\"width:77%;" + tdDisplay + "\" id=\"" + tdId + "\">\n");
		portalDeskHtml.append("   <span>").append(checkBox).append("</span>\n");
		portalDeskHtml.append("   <div id=\"" + divId + "\" style=\"" + display + "\">\n");
		portalDeskHtml.append("       <table border=\"0\" width=\"100%\" height=\"\">\n");
		portalDeskHtml.append("             <tr>\n");
		portalDeskHtml.append("                 <td style=\"\" valign=\"top\">\n");
		portalDeskHtml.append("                     <div class=\"myLable\">\n");
		portalDeskHtml.append(
				"                          <span style=\"font-size:13px;margin-left:2px;color:#222;float:left\">桌面风格</span>\n");
		portalDeskHtml.append("                     </div>\n");
		// deskStyleHtml is assigned an empty string and never changed, so the desk-style section
		// contains only its label.
		portalDeskHtml.append(deskStyleHtml);
		portalDeskHtml.append("                 </td>\n");
		portalDeskHtml.append("             </tr>\n");
		portalDeskHtml.append("              <tr>\n");
		portalDeskHtml.append("                  <td valign=\"top\">\n");
		portalDeskHtml.append("                       <div class=\"myLable\">\n");
		portalDeskHtml.append(
				"                            <span style=\"font-size:13px;margin-left:2px;color:#222;float:left\">桌面内容&raquo;门户继承策略</span>\n");
		portalDeskHtml.append("                       </div>\n");
		portalDeskHtml.append(deskContentHtml);
		portalDeskHtml.append("                   </td>\n");
		portalDeskHtml.append("              </tr>\n");
		portalDeskHtml.append("          </table>\n");
		portalDeskHtml.append("    <div>\n");
		portalDeskHtml.append("</td>\n");
		return portalDeskHtml.toString();
	}

	
	/**
	 * 门户布局-页面风格配置
	 * @param navSubSystemId
	 * @return
	 */
	public String getNavSubSystemDeskContent(String navSubSystemId) {
		// Renders the iframe content for one subsystem, passing only the sid flag and the
		// subsystem id to the template.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("navSubSystemId", navSubSystemId);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.p.lf.style.designpage.edit.navsubsystem.deskContent.htm", macroLibraries);
	}

	
	/**
	 * 保存设置的风格及配置
	 * @param defCheck
	 * @param roless
	 * @param companys
	 * @param navSubSystemParams
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String saveSkinStyle(String appId, boolean defCheck, String roless, String companys,
			String navSubSystemParams) {
		// The skin is looked up first; an unknown app id fails before any SQL is built or any
		// setting is written.
		PortalSkinsModel portalSkinsModel = PortalSkinsManager.getSkinsModel(appId);
		if (portalSkinsModel == null) {
			return ResponseObject.newErrResponse().msg("保存配置策略失败").toString();
		}
		List<String> sqlList = new ArrayList<String>();
		Set<String> addRoleLookandfeel = new HashSet<String>();
		Set<String> removeRoleLookandfeel = new HashSet<String>();
		try {
			// roless is a JSON object mapping role id to a checked flag; only roles whose stored
			// look-and-feel differs from the submitted state produce SQL.
			JSONObject jo = JSON.parseObject(roless);
			Iterator<Map.Entry<String, Object>> it = jo.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> e = it.next();
				String roleId = e.getKey();
				// Example: {"r1":true,"r2":false} where r1 currently has another skin and r2 has
				// this one adds r1 to the set list and r2 to the clear list; unknown role ids are
				// skipped.
				boolean check = jo.getBooleanValue(roleId);
				RoleModel r = RoleCache.getModel(roleId);
				if (r == null) {
					continue;
				}
				if (check) {
					if (!r.getLookAndFeel().equals(appId)) {
						addRoleLookandfeel.add(roleId);
					}
				} else {
					if (r.getLookAndFeel().equals(appId)) {
						removeRoleLookandfeel.add(roleId);
					}
				}
			}
			// 移除Role主题风格
			for (String id : removeRoleLookandfeel) {
				// Clearing also requires the row to still carry this skin, so a role that
				// meanwhile got another skin is not blanked.
				String roleSql = new StringBuilder("UPDATE ORGROLE SET LOOKANDFEEL = ''  WHERE LOOKANDFEEL= '")
						.append(portalSkinsModel.getAppContext().getId()).append("' AND ID='").append(id).append("'")
						.toString();
				sqlList.add(roleSql);
			}
			// 设置Role主题风格
			for (String roleId : addRoleLookandfeel) {
				StringBuffer sql = new StringBuffer();
				sql.append("UPDATE ORGROLE SET LOOKANDFEEL = '").append(portalSkinsModel.getAppContext().getId())
						.append("' WHERE ID = '").append(roleId).append("'");
				sqlList.add(sql.toString());
			}
			// 主题风格统一位空串
			String companySql = new StringBuilder("UPDATE ORGCOMPANY SET LOOKANDFEEL = '' WHERE LOOKANDFEEL = '")
					.append(portalSkinsModel.getAppContext().getId()).append("'").toString();
			sqlList.add(companySql);
			// 设置与此策略相关的机构主题风格属性
			if (companys != null && companys.trim().length() > 0) {
				// companys is a space-separated list of company ids; each id is trimmed and its
				// single quotes doubled before it goes into the literal.
				String[] companyList = companys.split(" ");
				for (int i = 0; i < companyList.length; i++) {
					StringBuffer sql = new StringBuffer();
					sql.append("UPDATE ORGCOMPANY SET LOOKANDFEEL = '")
							.append(portalSkinsModel.getAppContext().getId()).append("' WHERE ID = '")
							.append(companyList[i].trim().replace("'", "''")).append("'");
					sqlList.add(sql.toString());
				}
			}
			// 设置默认主题风格配置
			if (defCheck) {
				String defaultLookAndFeel = AWSPortalConf.getProperty("client.default.lookandfeel");
				 if (!portalSkinsModel.getAppContext().getId().equals(defaultLookAndFeel)) {
					 Map<String, String> values = new HashMap<String, String>();
					 values.put("client.default.lookandfeel", portalSkinsModel.getAppContext().getId());
					 File appConfigFile = new File("conf/aws-portal.xml");
					 PortalXML.getInstance().saveProperty(appConfigFile, values);
			 	}
			}

			// 更新导航配置属性
			if (portalSkinsModel.getProfile().isPortletContainer() && navSubSystemParams != null
					&& navSubSystemParams.trim().length() > 0) {
				// Format is "[id show (layout) locked" groups closed by "]", e.g. "[n1 true (abc)
				// x][n2 false" gives n1 ISHIDDEN 0, layout "abc", locked "x", and n2 ISHIDDEN 1
				// with both empty.
				String[] navSubSystemlayoutOptList = navSubSystemParams.split("]");
				for (int i = 0; i < navSubSystemlayoutOptList.length; i++) {
					String layoutOpt = navSubSystemlayoutOptList[i];
					// A segment not starting with "[", such as one preceded by a space, is
					// skipped; tokens are split on spaces, so no field may contain one.
					if (layoutOpt.startsWith("[")) {
						String[] optParts = layoutOpt.substring(1, layoutOpt.length()).split(" ");
						String navSubSystemId = optParts[0];
						String isShowPortalDesk = optParts[1];
						String portalLayout = "";
						String portalLocked = "";
						if (optParts.length > 2) {
							// The layout token loses its first and last characters, the wrapping
							// brackets in the example above.
							portalLayout = optParts[2].substring(1, optParts[2].length() - 1);
						}
						if (optParts.length > 3) {
							portalLocked = optParts[3];
						}
						StringBuffer sql = new StringBuffer();
						// Any show value other than the exact string "true" marks the subsystem
						// hidden.
						int isHidden = isShowPortalDesk.equals("true") ? 0 : 1;
						sql.append("UPDATE SYS_NAV_SYSTEM SET ").append("ISHIDDEN = ").append(isHidden).append(", ")
						   .append("PORTALLAYOUT = '").append(portalLayout.replace("'", "''")).append("', ")
						   .append("PORTALLOCKED = '").append(portalLocked.replace("'", "''")).append("', ")
						   .append("APPID = '").append(portalSkinsModel.getAppContext().getId()).append("' ")
						   .append("WHERE ID = '").append(navSubSystemId.replace("'", "''")).append("'");
						sqlList.add(sql.toString());
					}
				}
			}
			// 执行sql语句
			DBSql.batch(sqlList.toArray(new String[0]));
			// 更新缓存
			RoleCache.getCache().reload(true);
			CompanyCache.getCache().reload(true);
			NavigationSystemCache.getCache().reload(true);
		} catch (Exception e) {
			// Any failure during parsing, SQL execution or reload returns the same error response,
			// and the caches are not reloaded.
			e.printStackTrace(System.err);
			return ResponseObject.newErrResponse().msg("保存配置策略失败").toString();
		}
		return ResponseObject.newOkResponse().msg("保存配置策略成功").toString();
	}

	/**
	 * 获取配置子系统User json数据
	 * @param navSubSystemId
	 * @return
	 */
	public String getNavSystemExtendsJsonData(String navSubSystemId) {
		// Unknown systems and systems with an empty portal-locked string both yield an empty JSON
		// array.
		NavigationSystemModel systemModel = NavigationSystemCache.getModel(navSubSystemId);
		if (systemModel == null) {
			return "[]";
		}
		String extendsAdmin = systemModel.getPortalLocked();
		JSONArray jsonArray = new JSONArray();
		if (extendsAdmin != null && extendsAdmin.trim().length() > 0) {
			// The portal-locked string is decoded into extend models; each becomes an object with
			// key, offer, order index and the inheritor list looked up for that system and model
			// id.
			NavigationSystemExtendModel[] data = StyleManagerUtil.decodingNavagationSystemExtendStr(extendsAdmin);
			for (int i = 0; i < data.length; i++) {
				NavigationSystemExtendModel model = data[i];
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("key", model.getId());
				jsonObj.put("offer", model.getOffer());
				jsonObj.put("inheritor", StyleManagerUtil.getInheritorList(navSubSystemId,model.getId()));
				jsonObj.put("orderIndex", model.getOderIndex());
				jsonArray.add(jsonObj);
			}
		}
		return jsonArray.toString();
	}

	/**
	 * Always answers with an OK response carrying id -1.
	 */
	public String getNavSystemExtendsGetId() {
		int id = -1;
		ResponseObject responseObject = ResponseObject.newOkResponse().msg("");
		responseObject.put("id", id);
		return responseObject.toString();
	}

	/**
	 * 保存配置子系统User参数
	 * @param navSubSystemId
	 * @param isExtendAdmin
	 * @return
	 */
	public String saveNavSystemExtends(String navSubSystemId, String isExtendAdmin) {
		// The cached model must be a NavigationSystemModelImpl for the cast to succeed.
		NavigationSystemModelImpl systemModel = (NavigationSystemModelImpl) NavigationSystemCache
				.getModel(navSubSystemId);
		if (systemModel == null) {
			return ResponseObject.newErrResponse().msg("保存失败").toString();
		}
		// The whole portal-locked string is replaced with the submitted value, with no merging
		// with the previous one.
		systemModel.setPortalLocked(isExtendAdmin);
		int r = NavigationDaoFactory.createNavigationSystem().update(systemModel);
		// The DAO returns -1 on failure; the cache is updated only after a successful write.
		if (r == -1) {
			return ResponseObject.newErrResponse().msg("保存失败").toString();
		} else {
			NavigationSystemCache.updateModel(systemModel);
		}
		return ResponseObject.newOkResponse().msg("保存成功").toString();
	}

	/**
	 * 移除配置子系统User参数
	 * @param navSubSystemId
	 * @param selectKey
	 * @return
	 */
	public String removeNavSystemExtends(String navSubSystemId, String selectKey) {
		// Removes selected extend entries from a navigation system and deletes their
		// access-control rows.
		NavigationSystemModelImpl systemModel = (NavigationSystemModelImpl) NavigationSystemCache
				.getModel(navSubSystemId);
		if (systemModel == null) {
			return ResponseObject.newErrResponse().msg("删除失败").toString();
		}
		String extendsAdmin = systemModel.getPortalLocked();
		// Decoded from the current portal-locked string, the array is edited in place and
		// re-encoded after the deletions.
		NavigationSystemExtendModel[] data = StyleManagerUtil.decodingNavagationSystemExtendStr(extendsAdmin);
		// selectKey is normalised into a space-separated list of ids; blank entries are skipped
		// and each remaining one must parse as an int.
		String array = ProcessRuntimeUtil.getNewList(selectKey);
		String[] resArray = array.split(" ");
		List<String> sqlList = new ArrayList<String>();
		try {
			for (int i = 0; i < resArray.length; i++) {
				String resId = resArray[i];
				if (resId == null || resId.trim().length() <= 0) {
					continue;
				}
				int id = Integer.parseInt(resId);
				// Only the first entry with a matching id is nulled; e.g. ids [1,2,3] with
				// selection "2" leave [1,null,3], and the encoder receives the array with that
				// gap.
				for (int j = 0; j < data.length; j++) {
					if (data[j] == null) {
						continue;
					}
					if (id == data[j].getId()) {
						data[j] = null;
						break;
					}
				}
				// 移除相应的继承者数据
				String sql = new StringBuilder("DELETE FROM SYS_AC WHERE RESOURCEID = '").append(resId)
						.append("' AND RESOURCETYPE = '").append(NavExtACCM.resourceType).append("'").toString();
				sqlList.add(sql.toString());
			}
			// Access-control rows are deleted and that cache reloaded before the model is
			// re-saved, so a failing model update leaves the access-control rows already removed.
			DBSql.batch(sqlList.toArray(new String[0]));
			//更新ac缓存
			AccessControlCache.getCache().reload(true);
			
			systemModel.setPortalLocked(StyleManagerUtil.encodingNavagationSystemExtendStr(data));
			int r = NavigationDaoFactory.createNavigationSystem().update(systemModel);
			if (r == -1) {
				return ResponseObject.newErrResponse().msg("删除失败").toString();
			} else {
				NavigationSystemCache.updateModel(systemModel);
			}
		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
			return ResponseObject.newErrResponse().msg("删除失败").toString();
		}
		return ResponseObject.newOkResponse().msg("删除成功").toString();
	}

	/**
	 * 获取系统所有人员信息
	 * @return
	 */
	public String getUsers() {
		// Only active users are listed; an empty or null list is reported as an error rather than
		// as an empty success.
		List<UserModel> activeUsers = UserCache.getActiveList();
		if (activeUsers == null || activeUsers.size() == 0) {
			return ResponseObject.newErrResponse().msg("获得用户列表失败").toString();
		}
		ResponseObject responseObject = ResponseObject.newOkResponse().msg("");
		Iterator<UserModel> it = activeUsers.iterator();
		while (it.hasNext()) {
			UserModel value = it.next();
			// Each user becomes an object with userId from getUID and userName from getUserName,
			// added to the response's data in the list's order.
			responseObject.addObject().put("userId", value.getUID()).put("userName", value.getUserName());
		}
		return responseObject.toString();
	}

}
