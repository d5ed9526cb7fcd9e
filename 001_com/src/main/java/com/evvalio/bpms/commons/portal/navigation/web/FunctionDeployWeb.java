package com.evvalio.bpms.commons.portal.navigation.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationDirectoryModelImpl;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationSystemModelImpl;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.NavACCM;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Deploys a page (a report, a data window, a single sign-on bridge ...) as a menu of the
 * navigation: as a function of a directory, as a new directory of a system, or as a new
 * first-level system
 */
public class FunctionDeployWeb extends ActionWeb {

	private static final String[] workTargets = { "mainFrame", "_blank", "sidebar" };

	private static final String[] workTargetsLabel = { "主工作区", "新窗口", "侧边栏" };

	public FunctionDeployWeb(UserContext me) {
		super(me);
	}

	/**
	 * The deploy dialog of a page
	 *
	 * @param model the url and the proposed name of the function
	 */
	public String getWeb(NavigationFunctionModelImpl model) {
		String lang = getContext().getLanguage();
		StringBuilder systemList = new StringBuilder();
		systemList.append("<select id='systemId' name='systemId' class='awsui-select' onchange='loadDirectory(this.value)'>");
		String firstSystemId = "";
		Iterator<NavigationSystemModel> systems = NavigationSystemCache.getCache().iteratorSorted(NavigationSystemCache.SORT_ORDERINDEX);
		while (systems.hasNext()) {
			NavigationSystemModel system = systems.next();
			if (NavigationUtil.isSystemNavigation(system) || !hasSystemRight(system.getId())) {
				continue;
			}
			if (firstSystemId.length() == 0) {
				firstSystemId = system.getId();
			}
			systemList.append("<option value=\"").append(Html.encodeForHTMLAttribute(system.getId())).append("\">")
					.append(Html.encodeForHTML(NavigationUtil.getLangName(lang, system.getSystemName()))).append("</option>");
		}
		systemList.append("</select>");

		StringBuilder workTarget = new StringBuilder();
		workTarget.append("<select id='workTarget' name='workTarget' class='awsui-select'>");
		for (int i = 0; i < workTargets.length; i++) {
			workTarget.append("<option value='").append(workTargets[i]).append("'");
			if (workTargets[i].equals(model.getLinkTarget())) {
				workTarget.append(" selected='selected'");
			}
			workTarget.append(">").append(workTargetsLabel[i]).append("</option>");
		}
		workTarget.append("</select>");

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("systemList", systemList.toString());
		macroLibraries.put("directoryList", getDirectoryOptions(firstSystemId));
		macroLibraries.put("functionName", Html.encodeForHTMLAttribute(model.getFunctionName()));
		macroLibraries.put("functionUrl", Html.encodeForHTMLAttribute(model.getLinkUrl()));
		macroLibraries.put("workTarget", workTarget.toString());
		macroLibraries.put("navDesc", Html.encodeForHTML(model.getNavDesc()));
		macroLibraries.put("navIcon", Html.encodeForHTMLAttribute(model.getIcon16()));
		return HtmlPageTemplate.merge("_bpm.platform", "console.p.nav.function.deploy.htm", macroLibraries);
	}

	/**
	 * The directories of a system, as the options of the directory list of the deploy dialog
	 */
	public String getMenuBySystemId(String systemId) {
		if (UtilString.isEmpty(systemId) || NavigationSystemCache.getModel(systemId) == null) {
			return ResponseObject.newErrResponse("导航系统不存在").toString();
		}
		if (!hasSystemRight(systemId)) {
			return ResponseObject.newErrResponse("无权操作该导航系统").toString();
		}
		return ResponseObject.newOkResponse().put("html", getDirectoryOptions(systemId)).toString();
	}

	private String getDirectoryOptions(String systemId) {
		StringBuilder options = new StringBuilder();
		if (UtilString.isEmpty(systemId)) {
			return "";
		}
		List<NavigationDirectoryModel> directories = NavigationDirectoryCache.getListOfSystem(systemId);
		for (NavigationDirectoryModel directory : directories) {
			options.append("<option value=\"").append(Html.encodeForHTMLAttribute(directory.getId())).append("\">")
					.append(Html.encodeForHTML(NavigationUtil.getLangName(getContext().getLanguage(), directory.getDirectoryName())))
					.append("</option>");
		}
		return options.toString();
	}

	/**
	 * Stores the deployed page as a menu
	 *
	 * @param model the function: name, url, target, description, icon; its directory id names the
	 *            directory (a function), the system (isCreateDir) or nothing (isCreateSys)
	 * @param isCreateSys the page becomes a new first-level system
	 * @param isCreateDir the page becomes a new directory of the system model.getDirectoryId()
	 */
	public String deploy(NavigationFunctionModelImpl model, boolean isCreateSys, boolean isCreateDir) {
		if (UtilString.isEmpty(model.getFunctionName())) {
			return ResponseObject.newErrResponse("菜单名称不能为空").toString();
		}
		if (UtilString.isEmpty(model.getLinkUrl())) {
			return ResponseObject.newErrResponse("链接地址不能为空").toString();
		}
		String target = UtilString.isEmpty(model.getLinkTarget()) ? "mainFrame" : model.getLinkTarget();
		if (isCreateSys) {
			if (!isNavAdmin()) {
				return ResponseObject.newErrResponse("无权创建导航系统").toString();
			}
			NavigationSystemModelImpl system = new NavigationSystemModelImpl();
			system.setSystemName(model.getFunctionName());
			system.setLinkUrl(model.getLinkUrl());
			system.setLinkTarget(target);
			system.setNavDesc(model.getNavDesc());
			system.setIcon16(model.getIcon16());
			system.setActivity(true);
			NavigationDaoFactory.createNavigationSystem().insert(system);
			HighSecurity.addNavSysAdministrator(getContext(), system.getId());
			return ResponseObject.newOkResponse("发布成功").put("id", system.getId()).put("type", "system").toString();
		}
		if (isCreateDir) {
			String systemId = model.getDirectoryId();
			if (UtilString.isEmpty(systemId) || NavigationSystemCache.getModel(systemId) == null) {
				return ResponseObject.newErrResponse("导航系统不存在").toString();
			}
			if (!hasSystemRight(systemId)) {
				return ResponseObject.newErrResponse("无权操作该导航系统").toString();
			}
			NavigationDirectoryModelImpl directory = new NavigationDirectoryModelImpl();
			directory.setSystemId(systemId);
			directory.setDirectoryName(model.getFunctionName());
			directory.setLinkUrl(model.getLinkUrl());
			directory.setLinkTarget(target);
			directory.setNavDesc(model.getNavDesc());
			directory.setIcon16(model.getIcon16());
			directory.setActivity(true);
			NavigationDaoFactory.createNavigationDirectory().insert(directory);
			return ResponseObject.newOkResponse("发布成功").put("id", directory.getId()).put("type", "directory").toString();
		}
		NavigationDirectoryModel directory = NavigationDirectoryCache.getModel(model.getDirectoryId());
		if (directory == null) {
			return ResponseObject.newErrResponse("导航目录不存在").toString();
		}
		if (!hasSystemRight(directory.getSystemId())) {
			return ResponseObject.newErrResponse("无权操作该导航系统").toString();
		}
		// an existing function is replaced only by a user who may manage its own system as well
		NavigationFunctionModel function = UtilString.isEmpty(model.getId()) ? null : NavigationFunctionCache.getModel(model.getId());
		NavigationDirectoryModel functionDirectory = function == null ? null : NavigationDirectoryCache.getModel(function.getDirectoryId());
		if (functionDirectory != null && !hasSystemRight(functionDirectory.getSystemId())) {
			return ResponseObject.newErrResponse("无权操作该导航系统").toString();
		}
		model.setLinkTarget(target);
		model.setActivity(true);
		if (UtilString.isEmpty(model.getId())) {
			NavigationDaoFactory.createNavigationFunction().insert(model);
		} else {
			NavigationDaoFactory.createNavigationFunction().update(model);
		}
		return ResponseObject.newOkResponse("发布成功").put("id", model.getId()).put("type", "function").toString();
	}

	private boolean isNavAdmin() {
		return "admin".equals(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID());
	}

	private boolean hasSystemRight(String systemId) {
		return isNavAdmin() || AccessControlAPI.getInstance().havingPermission(getContext(), NavACCM.resourceType, systemId, NavACCM.MANAGER.getType());
	}
}
