/*
 * Server-side console actions for an app's process models. They render HTML pages through
 * HtmlPageTemplate, return JSON responses for the list, create and group-rename screens, and move
 * or delete process definitions. Every read goes through the ProcessDefCache singleton, and
 * results are filtered per user: super or system masters (and, in the create and group-tree paths,
 * the uid admin) see everything, while others see only definitions they administer. The list page
 * calls getProcessDefListOfCategory, which emits one block per process group and then calls
 * getListFromProcessGroup for the version blocks nested inside it. The ul/li tags opened in one
 * method are therefore closed in the other.
 */
package com.evvalio.bpms.bpmn.modeler.designer;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.dao.AWSDWDaoFactory;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.coe.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.evvalio.sdk.local.api.SADSupport;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户端流程模型相关服务类
 */
public class ProcessListWeb extends ActionWeb {

	/**
	 * Passes the user context to ActionWeb. Every later getContext() and getSIDFlag() call reads
	 * from it, so it supplies the uid, language and session id used in all filtering and
	 * templates.
	 */
	public ProcessListWeb(final UserContext me) {
		super(me);
	}

	/**
	 * 根据模型分组获取流程模型列表
	 *
	 * @param appId
	 *            应用ID
	 * @param categoryName
	 *            分组名称
	 * @param searchKey
	 *            查询关键字
	 * @return 流程模型列表
	 */
	public String getProcessDefListPage(final String appId, final String categoryName, final String searchKey) {
		// 搜索条件
		final String search = "<input type=hidden name=searchKey class=evvalioInput size=30  value='" + escapeHtmlAttribute(searchKey) + "'>";
		// Both toolbar snippets stay empty unless the user is a developer of the app, so
		// non-developers get a page without the new and save-as controls.
		String addButton = "";
		String addtoolbar = "";
		boolean isDevelopApp = false;
		// A single isDevelopApp check drives both the button HTML and the isDevelopApp template
		// flag, so the two cannot disagree.
		if (AMCAPIManager.isDevelopApp(appId, getContext().getUID())) {
			addButton = "<button id='add' type='button' class='awsui-btn awsui-btn-blue' style='display:inline-block;;margin-right:10px;'>"
					+ I18nRes.findValue("_bpm.platform", "新建") + "</button>" + "<button id='saveAs' type='button' class='awsui-btn'"
					+ " onclick='saveAsBut();return false;' style='margin-right:10px;display:none;'>" + I18nRes.findValue("_bpm.platform", "另存为")
					+ "</button>";
			addtoolbar = "<a class='awsui-linkbutton' id='add' onclick='createBizModel()' awsui-qtip='" + I18nRes.findValue("_bpm.platform", "新建")
					+ "'> <img src='../apps/_bpm.platform/img/model/add.gif'> </a>";
			isDevelopApp = true;
		}
		// 模板参数
		final Map<String, Object> macroLibraries = new HashMap<>();
		// The template receives the already rendered process list HTML under processList; the
		// search box is passed as a ready-made hidden input rather than as a raw value.
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("fileName", categoryName);
		macroLibraries.put("categoryName", categoryName);
		macroLibraries.put("isDevelopApp", isDevelopApp);
		macroLibraries.put("search", search);
		macroLibraries.put("appId", appId);
		// searchKey is forwarded unchanged and is matched there against process group ids, not
		// names.
		macroLibraries.put("processList", getProcessDefListOfCategory(appId, categoryName, searchKey));
		macroLibraries.put("addButton", addButton);
		macroLibraries.put("addtoolbar", addtoolbar);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.list.htm", macroLibraries);
	}

	/**
	 * Replaces the five HTML-significant characters with entities so that a value can sit inside a
	 * single- or double-quoted attribute or element text. For example, a'b<c becomes a&#39;b&lt;c.
	 * A null input yields the four-letter string null, because String.valueOf(Object) is chosen
	 * for a null String.
	 */
	private static String escapeHtmlAttribute(final String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		// The initial capacity is the input length; escaped characters grow the builder beyond it
		// as needed.
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			switch (c) {
			// & must be escaped too, so that existing entity-like text in the value is shown
			// literally instead of being interpreted.
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 新建流程定义
	 *
	 * @param appId
	 *            应用标识
	 * @param categoryName
	 *            流程模型的分组
	 * @param processGroupId
	 *            流程模型组ID
	 * @return 新建页面HTML
	 */
	public String getProcessDefCreatePage(final String appId, final String categoryName, final String processGroupId) {
		final Map<String, Object> macroLibraries = new HashMap<>();
		final StringBuilder select = new StringBuilder();
		// appIcon is always computed, but the page shows either this image or the icon font; which
		// one depends on isIconFont below.
		final String appIcon = com.evvalio.apps.lifecycle.api.AppsAPIManager.getInstance().getIcon64URL(appId, super.getContext());
		final AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		String iconDisplay = "";
		String imgDisplay = "";
		String iconColor = "";
		String iconCode = "";
		// Exactly one of iconDisplay and imgDisplay becomes display:none, so the template hides
		// the unused icon form. Color and code are filled only for icon-font apps.
		if (appContext.isIconFont()) {
			imgDisplay = "display:none;";
			iconColor = appContext.getIconFontColor();
			iconCode = appContext.getIconFontCode();
		} else {
			iconDisplay = "display:none;";
		}
		final String appName = AppsAPIManager.getInstance().getAppContext(appId).getName();
		// The requested category is appended when the app does not list it and it is non-empty, so
		// the select box can still preselect it. An empty category adds no option, and no option
		// gets selected.
		final ArrayList<String> categories = AppsAPIManager.getInstance().getCategorys(appId);
		if (!categories.contains(categoryName)) {
			if (!"".equals(categoryName)) {
				categories.add(categoryName);
			}
		}
		for (final String c : categories) {
			// Category names are written into the option value and text without escaping.
			select.append("<option value=\"" + c + "\"  " + (c.equals(categoryName) ? "selected" : "") + ">" + c + "</option>");
		}

		// Builds the JSON list of group names the user may choose for a new definition, using the
		// same qualifying rule as getProcessGroupData.
		final Map<String, String> groups = ProcessDefCache.getInstance().getGroups(appId);
		boolean isAccess = false;
		final JSONArray defGroupNames = new JSONArray();// 构建流程分组下拉框
		for (final String groupId : groups.keySet()) {

			final String processGroupName = groups.get(groupId);
			// isAccess is reset per group and set on the first qualifying definition, so each
			// group name is added at most once even when several definitions match.
			isAccess = false;
			final List<ProcessDefinition> defList = ProcessDefCache.getInstance().getListOfGroupId(appId, groupId);
			for (int index = 0; index < defList.size(); index++) {
				final ProcessDefinition model = defList.get(new Integer(index));
				// A definition qualifies when its engine type is not 1, it is not closed, and its
				// category equals categoryName; a null category never matches.
				if (model.getEngineType() != 1 && (!model.isClosed() && model.getCategoryName() != null && model.getCategoryName().equals(categoryName))) {
					// The uid admin bypasses the administrator check here, unlike the list page,
					// which relies on the super/system master checks.
					if ((getContext().getUID().equals("admin") || ProcessDefUtil.isProcessDefAdminitrator(model, super.getContext().getUID())) && !isAccess) {
						isAccess = true;
						defGroupNames.add(processGroupName);
					}
				}
			}
		}

		macroLibraries.put("selectGroupName", select.toString());
		macroLibraries.put("defGroupName", defGroupNames.toString());
		macroLibraries.put("appIcon", appIcon);
		macroLibraries.put("iconDisplay", iconDisplay);
		macroLibraries.put("imgDisplay", imgDisplay);
		macroLibraries.put("iconColor", iconColor);
		macroLibraries.put("iconCode", iconCode);
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("appId", appId);
		macroLibraries.put("groupName", categoryName);
		macroLibraries.put("appName", appName);
		// AMCUtil.getAppNewName is given the app name and 17, and its result is exposed to the
		// template as newAppName.
		macroLibraries.put("newAppName", com.evvalio.bpms.commons.amc.util.AMCUtil.getAppNewName(appName, 17)); // 过长的中文名称处理
		macroLibraries.put("processGroupId", processGroupId);
		// An unknown processGroupId yields an empty group name rather than null in the template.
		macroLibraries.put("processGroupName", (groups.get(processGroupId) == null ? "" : groups.get(processGroupId)));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.create.htm", macroLibraries);
	}

	/**
	 * 获取分类下的流程组数据
	 *
	 * @param appId
	 * @return 包含categoryJson的数据串
	 */
	public String getCategoryMap(final String appId, final String categoryName) {
		// Returns one key, categoryName, whose value is a JSON string of group-name pairs (name
		// mapped to itself) for every group holding at least one definition in that category.
		final ResponseObject ro = ResponseObject.newOkResponse();
		final JSONObject categoryJson = new JSONObject();
		final Map<String, String> groups = ProcessDefCache.getInstance().getGroups(appId);

		// item is created once outside the loop and accumulates across groups, so each iteration
		// overwrites categoryJson's single key with the growing set. The final value lists all
		// matching groups. With no groups at all, categoryJson stays empty.
		JSONObject item = new JSONObject();
		for (final String processGroupId : groups.keySet()) {
			final String processGroupName = groups.get(processGroupId);
			final List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfProcessGroup(appId, processGroupId);
			// The sort does not affect the result, because item is keyed by group name and
			// repeated matches overwrite the same key.
			ProcessDefCache.getInstance().sortByCreateTimeDesc(processList);
			for (final ProcessDefinition processDef : processList) {
				if (processDef.getCategoryName() != null && processDef.getCategoryName().equals(categoryName)) {
					item.put(processGroupName, processGroupName);
				}
			}
			// The value is stored as a string of JSON, not a nested object, so the client has to
			// parse it again.
			categoryJson.put(categoryName, item.toString());
		}
		ro.put("categoryJson", categoryJson);
		return ro.toDataString();
	}

	/**
	 * 获取应用指定分类的流程列表
	 *
	 * @param appId
	 *            应用ID
	 * @param categoryName
	 *            分类名称
	 * @return 流程列表Html
	 */
	private String getProcessDefListOfCategory(final String appId, final String categoryName, final String searchKey) {

		boolean isMax = false;
		final StringBuilder listHtml = new StringBuilder("");

		final int max = Quota.getMaxprocess();
		if (ProcessDefCache.getInstance().getActiveDefs(appId).size() > max) {
			isMax = true;
		} else {
			isMax = false;
		}

		// An empty category or an app without groups returns an empty string, and the page
		// template then shows no list.
		final String[] groups = ProcessDefCache.getInstance().getGroupIds(appId);
		if (categoryName.equals("") || groups.length == 0) {
			return "";
		}

		boolean isDevelopApp = false;
		boolean isManageApp = false;
		if (AMCAPIManager.isDevelopApp(appId, getContext().getUID())) {
			isDevelopApp = true;
		}
		if (AMCAPIManager.isManagementApp(appId, getContext().getUID())) {
			isManageApp = true;
		}

		// Super masters and system masters skip the per-definition administrator check below;
		// everyone else sees only definitions they administer.
		final boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(super.getContext().getUID()) || GradeSecurityUtil.isSystemMaster(super.getContext().getUID());

		final List<ProcessDefinition> processAllList = new ArrayList<>();
		// The labelled continue keeps only the first engine-type-0 definition of each group as
		// that group's representative. processAllList therefore holds at most one entry per group,
		// and each entry produces one group block.
		out: for (int i = 0; i < groups.length; i++) {
			final String processGroupId = groups[i];
			// The cache call already takes the category and uid, yet the loop below still
			// re-checks category, engine type and administrator rights on each representative.
			final List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupIdAndCategoryName(appId, processGroupId, categoryName, super.getContext().getUID());
			if (processList.size() == 0) {
				continue;
			}
			for (final ProcessDefinition model : processList) {
				if (model.getEngineType() == 0) {
					processAllList.add(model);
					continue out;
				}
			}
		}

		// When the _bpm.coe app property IS_PAL_MANAGE is true (default false), the PAL repository
		// decides whether group names are editable and whether each version is shown.
		final boolean editProcess = SDK.getAppAPI().getPropertyBooleanValue("_bpm.coe", "IS_PAL_MANAGE", false);
		// Sorting by name orders the group blocks before rendering; it acts on the representative
		// definitions, one per group.
		ProcessDefCache.getInstance().sortByName(processAllList);
		for (final ProcessDefinition model : processAllList) {
			if (model == null) {
				continue;
			}
			if (model.getCategoryName() == null || !model.getCategoryName().equals(categoryName)) {
				continue;
			}
			if (model.getEngineType() != 0) {
				continue;
			}

			if (!isSuperMaster) {
				if (!ProcessDefUtil.isProcessDefAdminitrator(model, super.getContext().getUID())) {
					continue;
				}
			}
			// A non-blank searchKey is treated as a process group id and keeps only that one
			// group's block.
			if (searchKey.trim().length() > 0 && !model.getProcessGroupId().equals(searchKey)) {
				continue;
			}
			if (model.getEngineType() == 1) {
				continue;
			}

			// Defaults to true, so without PAL management every group title is editable by
			// developers or managers. With PAL management, the repository's answer for all version
			// ids of the group decides.
			boolean changeProcessNamePAL = true;// 使用PAL菜单分组
			if (editProcess) {// 是否由PAL管理流程菜单分组
				final List<ProcessDefinition> list = ProcessDefCache.getInstance().getVersionListOfGroupId(appId, model.getProcessGroupId());
				final List<String> versionIdList = new ArrayList<>();
				for (final ProcessDefinition proDefItem : list) {
					versionIdList.add(proDefItem.getVersionId());
				}
				changeProcessNamePAL = PALRepositoryQueryAPIManager.getInstance().BpmUpdateGroup(versionIdList);
			}

			// 流程组--开始
			listHtml.append("\n<!--" + I18nRes.findValue("_bpm.platform", "流程组开始") + "-->\n");
			listHtml.append("<li>\n");
			listHtml.append("	<ul class='content_layout_gorup'>\n");
			// The changeProcessNamePAL flag is written onto the header element so client script
			// can read whether renaming is allowed.
			listHtml.append("<li class='header' changeProcessNamePAL=" + changeProcessNamePAL + ">\n");
			// The group title is the localized PROCESS_GROUPNAME_ metadata for the group id,
			// falling back to the stored group name.
			final String groupTitle = I18nMetadataUtil.findValue(model.getAppId(), "PROCESS_GROUPNAME_", model.getProcessGroupId(), getContext().getLanguage(), model.getProcessGroupName());
			String titleStr = escapeHtmlAttribute(groupTitle);
			// Except in English, spaces become &nbsp; after escaping, so the title does not break
			// across lines; the escaped form is used for display.
			if (!getContext().getLanguage().equals("en")) {
				titleStr = titleStr.replace(" ", "&nbsp;"); // 空格替换为&nbsp;
			}
			// The editable title with the i18n hook and rename icon appears only when renaming is
			// allowed and the user develops or manages the app; otherwise a plain title is shown.
			if (changeProcessNamePAL && (isDevelopApp == true || isManageApp == true)) {
				listHtml.append("<div class='title' i18n=\"{'iconCss':{'font-weight':'normal'},'css':{'height':'32px'},'position':'right','metadataType':'PROCESS_GROUPNAME_','keyID':'" + model.getProcessGroupId() + "'}\">" + titleStr + "</div>");
				// 编辑动作开始
				listHtml.append("<div name='titleModifyImg' style='margin-left:20px,float:left;'>");
				// The dialog receives the unescaped title encoded for JavaScript, because it sits
				// inside a JS string literal, not in HTML text.
				listHtml.append("<span title='" + I18nRes.findValue("_bpm.platform", "修改流程组名称") + "'" + " onclick='showModifyProcessGroupDialog(\"" + model.getProcessGroupId() + "\",\"" + Html.encodeForJavaScript(groupTitle) + "\");' >"
						+ "<i class='awsui-iconfont' style='font-size:16px;color:#e69b43;margin-left:4px;cursor:pointer;'>&#58934;</i>" + "</span>");
				listHtml.append("</div>\n");
				// 编辑动作结束
			} else {
				listHtml.append("<div class='title'>" + titleStr + "</div>");
			}
			listHtml.append("<div name='operateEventImg' style='float:right; margin-right:7px;height: 40px;'>\n");
			// The run and show-list icons pass the representative definition's id, group id and
			// group name to client-side handlers through Html.toHtmlJSEvent.
			listHtml.append("<span " + Html.toHtmlJSEvent("onclick", "runProcess", new Object[] { model.getId(), model.getProcessGroupId(), model.getProcessGroupName() }) + " style='cursor:pointer;padding-left:0px;padding-top:10px;' >"
					+ "<i class='awsui-iconfont' style='font-size:15px;color:#656565;'>&#59526;</i>" + "</span>\n");
			listHtml.append("<span " + Html.toHtmlJSEvent("onclick", "showList", new Object[] { model.getId(), model.getProcessGroupId(), model.getProcessGroupName(), Html.toJSObj("this") })
					+ " style='cursor:pointer;padding-left:4px;padding-top:12px;margin-right: 0px;' >" + "<i class='awsui-iconfont' style='font-size:15px;color:#656565;'>&#xe62b;</i>" + "</span>\n");

			listHtml.append("</div>\n");
			listHtml.append("</li>\n");

			// The version blocks are emitted inside the group's ul, before it is closed two lines
			// later, so they nest under the group header.
			listHtml.append(getListFromProcessGroup(appId, model.getProcessGroupId(), categoryName, changeProcessNamePAL));

			listHtml.append("	</ul>\n");
			listHtml.append("</li>\n");
			listHtml.append("<!--" + I18nRes.findValue("_bpm.platform", "流程组结束") + "-->\n");
		}

		return listHtml.toString();
	}

	/**
	 * Renders the version blocks for one process group. For each version in the group, it lists
	 * that version's definitions visible to the user. A header li opens a nested ul when the
	 * version id changes, and that ul is closed once the number of emitted rows j reaches verSize.
	 */
	private String getListFromProcessGroup(final String appId, final String processGroupId, final String categoryName, final boolean changeProcessNamePAL) {
		final StringBuilder listHtml = new StringBuilder();
		// An empty group id yields no HTML, leaving the caller's group block with only its header.
		if ("".equals(processGroupId)) {
			return "";
		}

		final List<ProcessDefinition> list = ProcessDefCache.getInstance().getVersionListOfGroupId(appId, processGroupId);
		ProcessDefCache.getInstance().sortByCreateTimeDesc(list);
		if (list == null) {
			return "";
		}

		// Reads the same IS_PAL_MANAGE property as the caller, so both methods agree on whether
		// PAL filtering applies.
		final boolean editProcess = SDK.getAppAPI().getPropertyBooleanValue("_bpm.coe", "IS_PAL_MANAGE", false);
		// 版本列表--开始
		for (final ProcessDefinition versionModel : list) {
			List<ProcessDefinition> processDefList = new ArrayList<>();
			/** 获取流程版本列表 */
			processDefList = ProcessDefCache.getInstance().getListOfProcessVersionAndAuth(appId, versionModel.getVersionId(), super.getContext().getUID());

			ProcessDefCache.getInstance().sortByCreateTimeDesc(processDefList);

			// wfVersionUUID and j restart for every version, so the first row that gets emitted
			// always opens a new header.
			String wfVersionUUID = "";
			int j = 0;
			// verSize starts as the number of definitions and is decremented for each skipped one,
			// so it ends as the count of rows actually emitted. For example, with three
			// definitions where the last is hidden: rows 0 and 1 give j=2, then the skip drops
			// verSize to 2. Since j equals verSize, the closing tags are written at the skip. If
			// the middle one is hidden instead, verSize becomes 2 while j is 1, and the close
			// happens after the third row.
			int verSize = processDefList.size();

			for (int i = 0; processDefList != null && i < processDefList.size(); i++) {
				final ProcessDefinition model = processDefList.get(i);

				if (editProcess) {// 是否由PAL管理流程
					boolean isShow = PALRepositoryQueryAPIManager.getInstance().isShowBpmProcess(model.getId());
					if (!isShow) {
						verSize = verSize - 1;
						// The close is written on a skip only when rows were already emitted
						// (j>0), because a block that never opened has nothing to close.
						if (j > 0) {
							if (j == verSize) {
								listHtml.append("</ul>\n");
								listHtml.append("</li>\n");
								listHtml.append("<!--" + I18nRes.findValue("_bpm.platform", "版本分组结束") + "-->\n");
							}
						}
						continue;
					}
				}

				boolean isSuperMaster = false;
				// This is recomputed for every definition but depends only on the current uid, so
				// it has the same value throughout the call.
				isSuperMaster = GradeSecurityUtil.isSuperMaster(super.getContext().getUID()) || GradeSecurityUtil.isSystemMaster(super.getContext().getUID());

				if (!isSuperMaster) {
					if (model != null) {
						if (!ProcessDefUtil.isProcessDefAdminitrator(model, super.getContext().getUID())) {
							verSize = verSize - 1;
							if (j > 0) {
								if (j == verSize) {
									listHtml.append("</ul>\n");
									listHtml.append("</li>\n");
									listHtml.append("<!--" + I18nRes.findValue("_bpm.platform", "版本分组结束") + "-->\n");
								}
							}
							continue;
						} // process auth
					}
				}

				// Definitions from other categories are dropped with the same verSize and close
				// handling as hidden or unauthorized ones.
				if (model.getCategoryName() == null || !model.getCategoryName().equals(categoryName)) {
					verSize = verSize - 1;
					if (j > 0) {
						if (j == verSize) {
							listHtml.append("</ul>\n");
							listHtml.append("</li>\n");
							listHtml.append("<!--" + I18nRes.findValue("_bpm.platform", "版本分组结束") + "-->\n");
						}
					}
					continue;
				}

				// Engine type 1 definitions are skipped without changing verSize.
				if (model.getEngineType() == 1) {
					continue;
				}

				String verStatusStyle = "close";
				// Version status 0 maps to the design style, 1 to release, and any other value
				// keeps close; the result becomes a CSS class on the row.
				verStatusStyle = model.getVersionStatus() == 0 ? "design" : verStatusStyle;
				verStatusStyle = model.getVersionStatus() == 1 ? "release" : verStatusStyle;
				// 版本分组--开始
				if (!wfVersionUUID.equals(model.getVersionId())) {
					j = 0;
					listHtml.append("\n<!--" + I18nRes.findValue("_bpm.platform", "版本分组开始") + "-->\n");
					listHtml.append("<li>\n<ul class='content_layout_version_gorup'>\n");
					listHtml.append("<li class='header' style='font-weight:normal;'>\n");
					listHtml.append("<div class='' style='color:#999; width:100%;'>\n");
					listHtml.append("<div style='float:left; margin-left:20px;'>ProcessVerId(" + I18nRes.findValue("_bpm.platform", "流程版本") + "ID): <b class='monospaced'>"
							+ model.getVersionId() + "</b></div>\n");
					listHtml.append("<div style=' vertical-align:middle;float:right; margin-right:20px; line-height:40px; height: 40px;'>\n");
					listHtml.append("</div>\n");
					listHtml.append("</div>\n");
					listHtml.append("</li>\n");
				}

				listHtml.append("<li style='height:36px;' type='li' class='file_item list_item ");
				listHtml.append(verStatusStyle + "' ");
				listHtml.append("bigImg='' ");
				listHtml.append("id='" + model.getId() + "' ");
				// The versionId attribute carries the definition id, while the anchor below
				// carries the real version id.
				listHtml.append("versionId='" + model.getId() + "' ");
				listHtml.append("processGroupId='" + model.getProcessGroupId() + "' ");
				listHtml.append("tp='chart' ");
				// The creator is shown by user name when UserCache knows the id; otherwise the raw
				// id is written. The publisher below follows the same rule.
				listHtml.append("createusr='" + (UserCache.getModel(model.getCreateUser()) == null ? model.getCreateUser() : UserCache.getModel(model.getCreateUser()).getUserName()) + "' ");
				listHtml.append("img='" + new ProcessBPMNDesignerWeb(getContext()).loadSmalliImage(appId, model.getId(), 0) + "' ");
				listHtml.append("date='" + UtilDate.datetimeFormat(model.getCreateTime()) + "' ");
				listHtml.append("modify='" + UtilDate.datetimeFormat(model.getUpdateTime()) + "' ");
				// Publisher and publish date are filled only for released versions (status 1);
				// other rows get empty attributes.
				if (model.getVersionStatus() == 1) {
					listHtml.append(" pubuser='" + (UserCache.getModel(model.getReleaseUser()) == null ? model.getReleaseUser() : UserCache.getModel(model.getReleaseUser()).getUserName()) + "' ");
					listHtml.append("pubdate='" + UtilDate.datetimeFormat(model.getReleaseTime()) + "'");
				} else {
					listHtml.append(" pubuser='' ");
					listHtml.append("pubdate=''");
				}
				listHtml.append("tit='" + ProcessDefVersionUtil.getProcessNameOfVersion(getContext().getLanguage(), model) + "'>\n");
				// 生成当前节点的XML描述信息
				listHtml.append("<textarea style='display:none;'>");

				// The full process document is escaped into a hidden textarea, so its markup is
				// kept as text for client script rather than parsed by the browser.
				listHtml.append(escapeHtmlAttribute(SDK.getRepositoryAPI().getProcessDocument(model.getId())));

				listHtml.append("</textarea>\n");

				// 字段--开始
				listHtml.append("<div class='item_row'>\n");
				listHtml.append("<div class='title'>\n");
				// The checkbox id is j, the row's position within its version block, so ids repeat
				// across blocks.
				listHtml.append("<input class='awsui-checkbox' id='" + j + "' value='" + model.getId() + "' procGroupId='" + model.getProcessGroupId() + "' type='checkbox'>\n");
				listHtml.append("<span class='ico diagram'><i class='awsui-iconfont awsui-tab-curent-text' style='color:#73abec;font-size: 20px;vertical-align: middle;margin-top: -20px;display: inline-block;'>&#58981;</i></span>\n");

				String noUpdateCls = "";
				// Rows in renameable groups get the bare updateCls attribute on the anchor, for
				// use by client script.
				if (changeProcessNamePAL) {
					noUpdateCls = "updateCls";
				}
				String name = ProcessDefVersionUtil.getProcessNameOfVersion(getContext().getLanguage(), model);
				// sname holds the localized PROCESS_NAME_ value for the version id; the displayed
				// name and the openProcessDefCard argument come from ProcessDefVersionUtil.
				listHtml.append("<a " + noUpdateCls + " sname='" + I18nMetadataUtil.findValue(model.getAppId(), "PROCESS_NAME_", model.getVersionId(), getContext().getLanguage(), model.getName())
						+ "' href='#' versionId='" + model.getVersionId() + "' id='n_edit_" + model.getId() + "' onclick=\"parent.openProcessDefCard('" + model.getId() + "','" + name
						+ "','iconBMWF',frmMain.appId.value); return false;\" >" + name + "</a>\n");
				listHtml.append("</div>\n");
				listHtml.append("<div flag='version_img' style='float:right;'>");
				listHtml.append(ProcessDefVersionUtil.getVersionImg(getContext().getLanguage(), model));
				listHtml.append("</div>\n");

				listHtml.append("</div>\n");
				// 字段--结束
				listHtml.append("</li>\n");
				// Recording the version id after the row makes the next row with the same id
				// continue the open block instead of starting a new header.
				wfVersionUUID = model.getVersionId();
				j++;
				// Closes the version block once every non-skipped row has been emitted; a later
				// skip can also close it, through the checks above.
				if (j == verSize) {
					listHtml.append("</ul>");
					listHtml.append("</li>\n");
					listHtml.append("<!--" + I18nRes.findValue("_bpm.platform", "版本分组结束") + "-->\n");
				}
			}
		}
		// 版本列表--结束

		return listHtml.toString();
	}

	/**
	 * 移动流程
	 *
	 * @param sourceAppId
	 *            源应用ID
	 * @param targetAppId
	 *            目标应用ID
	 * @param processDefId
	 *            流程定义数据对象 ID
	 * @param newProcessGroupId
	 *            新流程分类ID
	 * @param newProcessGroupName
	 *            新流程分类名称
	 * @param categoryName
	 *            流程模型组
	 * @return 1表示成功 -1表示失败
	 */
	public String moveProcess(final String sourceAppId, final String targetAppId, final String processDefId, final String newProcessGroupId, final String newProcessGroupName, final String categoryName) {
		// Every version of the definition is moved, not only the one whose id was passed.
		final List<ProcessDefinition> versionList = ProcessDefCache.getInstance().getListOfProcessVersion(sourceAppId, processDefId);
		final StringBuilder sb = new StringBuilder();
		// All versions are attempted even after one fails; each result is appended as 1 or -1.
		for (final ProcessDefinition model : versionList) {
			final boolean moved = ProcessDefUtil.moveProcess(sourceAppId, targetAppId, model.getId(), newProcessGroupId, newProcessGroupName, categoryName, super.getContext());
			if (moved) {
				sb.append("1");
			} else {
				sb.append("-1");
			}
		}
		// The answer is -1 if any version failed and 1 otherwise. An empty version list also
		// yields 1.
		if (sb.toString().indexOf("-1") > -1) {
			return "-1";
		} else {
			return "1";
		}
	}

	/**
	 * 删除流程分组
	 *
	 * @param appId
	 *            应用ID
	 * @param grouId
	 *            流程组ID
	 * @return 响应结果
	 */
	public String removeProcessGroup(final String appId, final String grouId) {

		final ResponseObject ro = ResponseObject.newOkResponse();
		// Deletes each definition of the group in order, stopping at the first one still
		// referenced. Definitions processed before that point stay removed.
		final List<ProcessDefinition> defList = ProcessDefCache.getInstance().getListOfGroupId(appId, grouId);

		if (defList != null) {
			for (int i = 0; i < defList.size(); i++) {
				final ProcessDefinition model = defList.get(i);

				int count = 0;
				// A fresh connection is opened per definition and always closed in finally, even
				// when the count query throws and the method returns early.
				final Connection conn = DBSql.open();
				try {
					// The number of process instances of this definition; any instance blocks
					// deletion.
					count = ProcessRuntimeDaoFactory.createProcessInstance().getCountByProcessDef(conn, model.getId());
				} catch (final Exception e) {
					e.printStackTrace();
					ro.warn(I18nRes.findValue("_bpm.platform", "删除失败"));
					return ro.toString();
				} finally {
					DBSql.close(conn);
				}
				final String scName = ProcessDefVersionUtil.getProcessNameOfVersion(model);
				// The warning names the item as a process, or as a data scheme when the engine
				// type is 1; a data scheme with an empty name gets a generic view wording.
				if (count > 0) {
					// 流程版本正被使用，不能删除
					String type = I18nRes.findValue("_bpm.platform", "流程") + "[" + scName + "]";
					if (model.getEngineType() == 1) {
						type = "".equals(scName) ? I18nRes.findValue("_bpm.platform", "该视图的数据方案") : I18nRes.findValue("_bpm.platform", "数据方案") + "[" + scName + "]";
					}
					ro.warn(type + I18nRes.findValue("_bpm.platform", "正在被使用不能执行删除操作若必须删除请将相关数据清空"));
					break;
				}
				final SADSupport<ProcessQueryAPI> api = (SADSupport<ProcessQueryAPI>) SDK.getProcessQueryAPI().processDefId(model.getId());
				// A non-empty id means SAD data references this definition. The warning then
				// includes the subject of that SAD partition, and the loop stops.
				final String id = SADUtil.getExistData(api);

				if (!UtilString.isEmpty(id)) {
					// 流程版本[***]被SAD应用：[***]使用不能执行删除操作若必须删除请将相关数据清空
					String type = I18nRes.findValue("_bpm.platform", "流程") + "[" + scName + "]";
					if (model.getEngineType() == 1) {
						type = "".equals(scName) ? I18nRes.findValue("_bpm.platform", "该视图的数据方案") : I18nRes.findValue("_bpm.platform", "数据方案") + "[" + scName + "]";
					}
					ro.warn(type + I18nRes.findValue("_bpm.platform", "被SAD应用") + "：[" + SDK.getSADAPI().getPartition(id).get("subject") + "]" + I18nRes.findValue("_bpm.platform", "使用不能执行删除操作若必须删除请将相关数据清空"));
					break;
				}
				int removeResult = 0;
				removeResult = ProcessDefUtil.removeProcess(model.getId());
				// The group record itself is removed only after the last definition's removal
				// succeeds. A null return from remove counts as success (1), any other return as
				// failure (0). An empty group leaves the record and returns an ok response with no
				// message.
				if (removeResult > 0 && i == defList.size() - 1) {
					removeResult = (AWSDWDaoFactory.createAwsDw().remove(grouId) == null ? 1 : 0);
				}
				if (removeResult > 0) {
					ro.ok(I18nRes.findValue("_bpm.platform", "删除成功"));
				} else {
					// A failed removal stops the loop, so later definitions in the group are left
					// untouched.
					ro.ok(I18nRes.findValue("_bpm.platform", "删除失败"));
					break;
				}
			} // end for
		} // end if

		return ro.toString();
	}

	/**
	 * Kept only so existing callers still resolve; it returns a fixed message and does nothing
	 * else.
	 */
	@Deprecated
	public String getDownloadXMLDialog(final String appId, final String list) {
		return "导入导出重新实现";
	}

	/**
	 * Returns the same fixed message without installing anything.
	 */
	@Deprecated
	public String installUploadXML(final String appId, final String processGroupName) {
		return "导入导出重新实现";
	}

	/**
	 * Returns the same fixed message without building a page.
	 */
	@Deprecated
	public String getUpFilePage() {
		return "导入导出重新实现";
	}

	/**
	 * 验证流程组名称(控制台重命名流程分组)
	 */
	public String verifyProcessGroupName(final String appId, final String processGroupId, final String newName) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// 更新分组名称
		final boolean isOK = ProcessDefUtil.modifyProcessGroupName(appId, processGroupId, newName);
		if (isOK) {
			// 同步更新导航菜单名称
			final String linkUrl = "./w?sid=@sid&cmd=CLIENT_BPM_WORKLIST_MAIN&processGroupId=" + processGroupId + "&boxTitle=";
			final NavigationFunctionModelImpl model = (NavigationFunctionModelImpl) NavigationFunctionCache.getModelByURL(linkUrl);
			if (model != null) {
				final AppContext app = SDK.getAppAPI().getAppContext(appId);
				final String appName = app.getName();
				String appImg = "";
				// The notification's app badge uses the icon font in its color when the app has
				// one, and otherwise the 16-pixel icon image; the app name follows in both cases.
				if (app.isIconFont()) {
					appImg = "<div style='width:99%;overflow:hidden;margin-bottom:5px;margin-top:3px;'>" + "<span style='margin-left:2px;margin-right:7px;height:17px;width:17px;line-height:17px;text-align:center;border-radius:50%;display:inline-block;background:" + app.getIconFontColor() + "'>" + "<i class=\"awsui-iconfont\" style='font-size:12px;color:#fff;'>" + app.getIconFontCode() + "</i></span>" + appName + "</div>";
				} else {
					appImg = "<div style='width:99%;overflow:hidden;margin-bottom:5px;'>" + "<img style='margin-right:7px;vertical-align:sub;' src='" + app.getIcon16Url(getContext()) + "'>" + appName + "</div>";
				}

				final String oldName = model.getFunctionName();
				// The model is renamed in place and then pushed back with updateModel, so readers
				// of NavigationFunctionCache see the new name.
				model.setFunctionName(newName);
				// 更新缓存
				NavigationFunctionCache.updateModel(model);

				final JSONObject procNotify = new JSONObject();
				procNotify.put("title", I18nRes.findValue("_bpm.platform", "智能分析了流程模型部署导航菜单名称自动校对完毕"));
				// The new name is HTML-encoded here because the description is shown as HTML; the
				// audit text below stores it unencoded.
				procNotify.put("description", appImg + "[" + Html.encodeForHTML(newName) + "]");
				final String auditObject = I18nRes.findValue("_bpm.platform", "流程组名称") + "：" + newName;
				final String logInfo = I18nRes.findValue("_bpm.platform", "更新相关部署导航菜单名原导航菜单名称") + "：" + oldName + "，" + I18nRes.findValue("_bpm.platform", "当前导航菜单名") + "：" + newName;
				// The audit entry records the old and new menu names under the current SDK user's
				// uid and client IP at INFO level.
				SDK.getLogAPI().auditClient("model", SDK.getAppAPI().getUserContext().getUID(), "update", auditObject, logInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
				ro.put("procNotify", procNotify);
			}
			return ro.toString();
		} else {
			ro = ResponseObject.newErrResponse();
			return ro.toString();
		}
	}

	/**
	 * 检测元素的脚本节点，当前固定返回空字符串
	 */
	public String checkElementInstance(String appId, String elementId, String elementType) {
		// Always returns an empty string; the arguments are ignored.
		return "";
	}

	/**
	 * 获取流程定义提交时的ztree流程分组树结构
	 */
	public String getProcessGroupList(final String appId, String categoryName) {
		final ResponseObject rs = ResponseObject.newOkResponse();
		// Passing true makes each node id carry groupId|groupName, which a submit form can split
		// into both values.
		final JSONArray procGroupArr = getProcessGroupData(appId, categoryName, true);
		rs.ok();
		rs.put("procGroupArr", procGroupArr);
		return rs.toString();
	}

	/**
	 * Builds tree nodes for every group with at least one definition that is not engine type 1,
	 * not closed and in categoryName, and that the user administers (the uid admin always
	 * qualifies). isAccess keeps each group to one node. Node text is looked up through I18nRes
	 * with the group name as key.
	 */
	public JSONArray getProcessGroupData(final String appId, final String categoryName, final boolean addName) {
		final JSONArray procGroupArr = new JSONArray();
		final Map<String, String> groups = ProcessDefCache.getInstance().getGroups(appId);
		boolean isAccess = false;
		for (final String groupId : groups.keySet()) {
			final String processGroupName = groups.get(groupId);
			isAccess = false;
			final List<ProcessDefinition> defList = ProcessDefCache.getInstance().getListOfGroupId(appId, groupId);
			for (int index = 0; index < defList.size(); index++) {
				final ProcessDefinition model = defList.get(new Integer(index));
				if (model.getEngineType() != 1 && (!model.isClosed() && model.getCategoryName() != null && model.getCategoryName().equals(categoryName))) {
					if ((getContext().getUID().equals("admin") || ProcessDefUtil.isProcessDefAdminitrator(model, getContext().getUID())) && !isAccess) {
						isAccess = true;
						JSONObject obj = new JSONObject();
						// With addName false the id is just the group id; for example, group g1
						// named Sales gives g1|Sales or g1.
						String id = addName ? (groupId + "|" + processGroupName) : groupId;
						obj.put("id", id);
						obj.put("text", I18nRes.findValue("_bpm.platform", processGroupName));
						procGroupArr.add(obj);
					}
				}
			}
		}

		// The JSONArray is copied into a list so Collections.sort can order it; a fresh array is
		// then built from the sorted list.
		List<JSONObject> objectList = new ArrayList<JSONObject>();
		for (int i = 0; i < procGroupArr.size(); i++) {
			objectList.add(procGroupArr.getJSONObject(i));
		}

		Collections.sort(objectList, new Comparator<JSONObject>() {
			private static final String KEY_NAME = "text";

			@Override
			public int compare(JSONObject a, JSONObject b) {
				String aStr = a.getString(KEY_NAME);
				String bStr = b.getString(KEY_NAME);
				// Negating b.compareTo(a) has the same sign as a.compareTo(b), so nodes end up in
				// ascending text order: for A and B, -("B".compareTo("A")) is negative, and A
				// comes first.
				return -bStr.compareTo(aStr);
			}
		});
		JSONArray procArr = new JSONArray();
		for (JSONObject obj : objectList) {
			procArr.add(obj);
		}
		return procArr;
	}

}
