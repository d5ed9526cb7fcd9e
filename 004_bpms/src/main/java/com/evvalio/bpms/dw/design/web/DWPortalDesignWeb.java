/*
 * Renders the data-window design console of one app as HTML fragments and JSON replies: the page
 * for creating a model, the per-category list of models, creation and removal of models, and
 * lookups for layout sources, action fields and navigation entries. Each public method reads
 * platform caches (process definitions, data-window models, navigation) for the app id and user
 * context held by DesignConfig. It filters entries by the user's rights, then either merges a
 * macro map into a page template or returns a ResponseObject as a string. getDWListHtml is the
 * shared row renderer: openDWPage embeds its rows, and dwRemove and refreshDWListHtml return them
 * so the client can replace its table after a change. The constructor stores the user and session
 * markup that later calls rely on.
 */
package com.evvalio.bpms.dw.design.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.dao.ProcessDesignDaoFactory;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessListWeb;
import com.evvalio.bpms.bpmn.modeler.imp.BpmnTemplate;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationFunction;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.dao.AWSDWDaoFactory;
import com.evvalio.bpms.dw.design.dao.DWUserProfileDao;
import com.evvalio.bpms.dw.design.dao.DWUserProfileDaoFactory;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 
 * <pre>
 *  描述:快速开发--数据窗口应用类
 * </pre>
 * 
 */
public class DWPortalDesignWeb extends DesignConfig {
	/**
	 * Hidden form field carrying the user's session id, built once by the constructor.
	 */
	String _sid = "";//SessionId隐藏域
	/**
	 * The user passed to the constructor, kept here in addition to what the superclass receives.
	 */
	UserContext _user;

	/**
	 * 
	 * <pre>
	 * 描述:数据窗口引擎于快速应用资源设计引擎整合功能构造器
	 * </pre>
	 * 
	 * @param user
	 * @param appId         所属应用
	 * @param processGroupName 数据窗口名称
	 * @param processGroupId 数据窗口编号
	 */
	public DWPortalDesignWeb(UserContext user, String appId, String processGroupName, String processGroupId) {
		// The superclass keeps these values; the appId field that several methods read without a
		// parameter of that name, and getContext() and getConfigUtil(), come from it, not from
		// this class.
		super(user, appId, processGroupName, processGroupId);
		_user = user;
		// The session id is taken once, at construction, so a later change of session is not
		// reflected in this markup.
		_sid = "<input type=hidden name=sid id=sid value=" + user.getSessionId() + " />\n";
	}

	/**
	 * <pre>
	 * 新建页面
	 * </pre>
	 * 
	 * @param categoryName
	 * @return
	 */
	public String createDWProcess(String appId, String categoryName) {
		// Session markup local to this page; the template gets both this hidden input under "sid"
		// and the raw id under "sessionId".
		String sid = "<input type=hidden  id = 'sid' name=sid value=" + this.getContext().getSessionId() + ">\n";//页面安全校验
		// 方案页面
		String data = I18nRes.findValue("_bpm.platform", "默认");
		// 页面名称
		String title = "";
		// ------------- 流程组名称下拉列表 -------------
		StringBuffer selectFlowGroup = new StringBuffer();
		// The first dropdown lists process groups that a new data window can be attached to,
		// grouped by owning app and category.
		selectFlowGroup.append("<select id='flowgroup' name='flowgroup' style='width:100%' class='awsui-select2'>");
		selectFlowGroup.append("<option value='0'>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		// Dependencies include the app itself, sorted, so groups of the app and of every app it
		// depends on are offered.
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		List<AppContext> dependencies = AppsAPIManager.getInstance()
				.queryDependenciesIncludeSelfAndSort(appContext);
		ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appId);
		// The categories of appId only gate the loop; inside it the list is reloaded for each
		// dependency app.
		if (cs != null) {
			for (AppContext context : dependencies) {
				String id = context.getId();
				cs = AppsAPIManager.getInstance().getCategorys(id);
				for (String c : cs) {
					// Super masters and system masters see every group; other users only see
					// groups whose definition names them as administrator.
					boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(this.getContext().getUID())|| GradeSecurityUtil.isSystemMaster(this.getContext().getUID());
					String[] groups1 = ProcessDefCache.getInstance().getGroupIds(id);
					StringBuilder options = new StringBuilder();
					for (int j = 0; j < groups1.length; j++) {
						String groupName1 = groups1[j];
						List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupId(id, groupName1);
						// The first definition of a group stands for the whole group, and its id
						// becomes the option value.
						ProcessDefinition model = processList.get(0);
						if (model != null && model.getCategoryName().equals(c) && (isSuperMaster || ProcessDefUtil.isProcessDefAdminitrator(model, this.getContext().getUID()))) {
							// Only definitions with engine type 0 are offered here.
							if (model.getEngineType() == 0) {
								options.append("<option value='" + model.getId() + "'>" + model.getProcessGroupName() + "</option>");
							}
						}
					}
					// A category with no visible group adds no optgroup; e.g. app B with category
					// "Sales" and two eligible groups yields optgroup "B - Sales" holding two
					// options.
					if (options.length() > 0) {
						selectFlowGroup.append("<optgroup label='" + context.getName() + " - " + c + "'>").append(options).append("</optgroup>");
					}
				}
			}
		}
		selectFlowGroup.append("</select>");
		// ------------- 流程分类下拉列表 --------------
		StringBuffer selectGroupName = new StringBuffer();
		selectGroupName.append("<select name='groupName' style='width:100%' class='awsui-select2'>");
		cs = AppsAPIManager.getInstance().getCategorys(appId);
		// Tracks whether the requested category already exists; categoryName must not be null
		// because equals is called on it.
		boolean isNewCategoryName = true;
		for (String c : cs) {
			// The same escaped text is used for the option value and its label, since both sit
			// inside single-quoted or plain HTML.
			String cHtml = escapeHtml(c);
			if (categoryName.equals(c)) {
				isNewCategoryName = false;
				selectGroupName.append("<option value='" + cHtml + "' selected>" + cHtml + "</option>");
			} else {
				selectGroupName.append("<option value='" + cHtml + "'>" + cHtml + "</option>");
			}
		}
		// A category not yet among the app's categories is appended and preselected; e.g. existing
		// [HR, Finance] with categoryName "Ops" gives three options with Ops selected.
		if (isNewCategoryName) {
			String categoryNameHtml = escapeHtml(categoryName);
			selectGroupName
					.append("<option value='" + categoryNameHtml + "' selected>" + categoryNameHtml + "</option>");
		}
		selectGroupName.append("</select>");
		// 保存参数
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("flowgroup", selectFlowGroup);
		// Localized default label for the data plan field.
		macroLibraries.put("dataplan", data);
		macroLibraries.put("title", title);
		macroLibraries.put("groupName", selectGroupName.toString());
		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", this.getContext().getSessionId());
		// The template's processGroupName slot holds the category name, not a process group name.
		macroLibraries.put("processGroupName", categoryName);
		macroLibraries.put("appId", appId);
		//图标显示名称
		String appIcon = AppsAPIManager.getInstance().getIcon64URL(appId,this.getContext());
		String appName = AppsAPIManager.getInstance().getAppContext(appId).getName();
		String iconDisplay = "";
		String imgDisplay = "";
		String iconColor = "";
		String iconCode = "";
		// Exactly one of the two display styles becomes "display:none;": icon-font apps hide the
		// image and supply the glyph color and code, other apps hide the glyph and show the 64px
		// icon URL.
		if(appContext.isIconFont()){
			imgDisplay = "display:none;";
			iconColor = appContext.getIconFontColor();
			iconCode = appContext.getIconFontCode();
		}else{
			iconDisplay = "display:none;";
		}
		macroLibraries.put("iconDisplay", iconDisplay);
		macroLibraries.put("imgDisplay", imgDisplay);
		macroLibraries.put("iconColor", iconColor);
		macroLibraries.put("iconCode", iconCode);
		macroLibraries.put("appIcon", appIcon);
		macroLibraries.put("appName", appName);
		macroLibraries.put("newAppName", AMCUtil.getAppNewName(appName,17));
		// All values are merged into the creation page template of the _bpm.platform app.
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.user.model.htm", macroLibraries);
	}

	/**
	 * Replaces the five HTML-significant characters with entities and leaves every other character
	 * as is; null yields an empty string, e.g. R&D <'x'> becomes R&amp;D &lt;&#39;x&#39;&gt;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * <pre>
	 * 打开 数据窗口页面
	 * </pre>
	 * 
	 * @param formId
	 * @param categoryName
	 * @return
	 */
	public String openDWPage(String formId, String categoryName,boolean doAfter) {
		// Buttons stay empty unless the user's rights add them, so the template shows only what
		// the user may use.
		String addButton = "";
		String addtoolbar = "";
		String delButton = "";
		String saveAsButton = "";
		// App developers get the new and delete buttons and the toolbar link; the delete button
		// starts hidden and is left for the page script to reveal.
		if(AMCAPIManager.isDevelopApp(appId,this.getContext().getUID())){
			addButton = "<button id='add' type='button' class='awsui-btn awsui-btn-blue' style='margin-right:10px;'>"
					+ I18nRes.findValue("_bpm.platform", "新建")
					+ "</button>";
			delButton = "<button id='delete' type='button' class='awsui-btn awsui-btn-danger' style='display:none;margin-right:10px;'>"
					+ I18nRes.findValue("_bpm.platform", "删除") + "</button>";
			addtoolbar = "<a class='awsui-linkbutton' id='add' onclick='createBizModel()' awsui-qtip='"
					+ I18nRes.findValue("_bpm.platform", "新建")
					+ "'> <img src='../apps/_bpm.platform/img/model/add.gif'> </a>";
		}
		// Save-as is offered to every user whose authority on the app is not read-only, and also
		// starts hidden.
		if(!AMCAPIManager.isJustReadonlyAppAuth(appId, this.getContext().getUID())){
			saveAsButton = "<button id=\"saveAs\" type=\"button\" class=\"awsui-btn\" onclick=\"saveAsBut();return false;\" style=\"margin-right:10px;display: none;\">"
							+ I18nRes.findValue("_bpm.platform", "另存为") + "</button>";
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("categoryName", categoryName);
		// The table body is rendered on the server from the same routine that dwRemove and
		// refreshDWListHtml use.
		macroLibraries.put("list", getDWListHtml(categoryName));
		macroLibraries.put("appId", appId);
		macroLibraries.put("addButton", addButton);
		macroLibraries.put("delButton", delButton);
		macroLibraries.put("addtoolbar", addtoolbar);
		macroLibraries.put("saveAsButton", saveAsButton);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.list.htm", macroLibraries);
	}


	/**
	 * 
	 * <pre>
	 * 描述:外部查询xml文件后,获得XML列表
	 * </pre>
	 * 
	 * @param categoryName 大分类
	 * @return 数据窗口模型列表
	 */
	public String getDWListHtml(String categoryName) {
		// Localized tooltip for the marker shown next to models whose process no longer exists.
		String missingTitle = I18nRes.findValue("_bpm.platform", "对不起")+"，"
				+I18nRes.findValue("_bpm.platform", "对应的流程已丢失")+"，"
				+I18nRes.findValue("_bpm.platform", "如果需要恢复该数据窗口模型")+"，"
				+I18nRes.findValue("_bpm.platform", "请联系开发人员")+"。";
		// Red icon-font marker carrying that tooltip; it is prepended to the title only for rows
		// flagged as missing.
		String missingHtml = "<iconDiv class=\"awsui-iconfont\" title=\""+missingTitle+"\" style=\"display: inline-block;color: red;font-size: 20px;vertical-align: bottom;width: 20px;line-height: 18px;\">&#59197;</iconDiv>";
		String downLoad = "";
		String upLoad = "";
		StringBuffer listHtml = new StringBuffer();
		// Row number; it is advanced only for models that pass the rights check, so visible rows
		// are numbered 1..n without gaps.
		int count = 0;
		// An empty category name yields an empty string with no rows.
		if (!UtilString.isEmpty(categoryName)) {
			List<DWModel> list = DWCache.getInstance().getListByAppAndCategoryName(appId,categoryName);
			for(DWModel dw : list){
				// Same rule as the create page: super masters and system masters see all models,
				// others only models they administer.
				if (!GradeSecurityUtil.isSuperMaster(this.getContext().getUID())&& !GradeSecurityUtil.isSystemMaster(this.getContext().getUID()) && !dw.isAdministrator(this.getContext().getUID())) {
					continue;
				}
				boolean dwFileExsit = true;//XML文件始终视为存在
				count++;
				ProcessDefinition processDef = null;
				String processGroupName = dw.getProcessGroupName();
				String processGroupId = dw.getProcessGroupId();
				String processId = "";
				String processName = "";
				boolean isMissing = false;//缺失的流程（即在同一应用下开发模型已经被删除而数据窗口模型还存在）
				// External models (type 2) have no process; their own id and group name fill the
				// row.
				if (dw.getDwType() == 2) {//外部数据窗口模型
					processId = dw.getId();//流程ID取dw的ID
					processName = dw.getProcessGroupName();
				} else {
					//取数据窗口ID对应的流程模型是否存在
					List<ProcessDefinition> processDefList = DataWindowUtil.getProcessDefList(appId, dw.getProcessGroupId());
					// An empty, non-null list means the process was deleted while the model
					// remains: a warning with the group id is logged and the row uses the model's
					// own id and name with the missing marker.
					if (processDefList != null && processDefList.size() == 0) {//如果数据窗口模型找不到对应的流程模型，则输出该数据窗口模型信息
						AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
						AppsLogger.warn(app,I18nRes.findValue("_bpm.platform", "数据窗口模型")
								+"："+dw.getProcessGroupId()
								+I18nRes.findValue("_bpm.platform", "对应的流程已丢失")+"，"
								+I18nRes.findValue("_bpm.platform", "如果需要恢复该数据窗口模型")+"，"
								+I18nRes.findValue("_bpm.platform", "请联系开发人员")+"。");
						processId = dw.getId();
						processName = dw.getProcessGroupName();
						isMissing = true;//缺失模型
					} else {//正常存在的模型
						// Sorting by creation time makes the chosen definition independent of
						// cache order; the first entry supplies the id and name.
						ProcessDefCache.getInstance().sortByCreateTime(processDefList);
						processDef = processDefList.get(0);
						processId = processDef.getId();
						processName = processDef.getName();
					}
				}
				String isMissingHtml = isMissing ? missingHtml : "";
				// Attribute object put on the title link, with metadata type DW_NAME_ and the
				// model id and app id as keys.
				String i18nConfig = "i18n={'position':'right','css':{'line-height':'17px','height':19,'margin-left':2},'metadataType':'DW_NAME_','keyID':'"+dw.getId()+"','appId':'"+dw.getAppId()+"'}";
				// Rows for existing processes of engine type 0 go here; external models,
				// missing-process models and other engine types take the other branch, whose
				// checkbox also carries a dwTitle attribute.
				if (dw.getDwType() != 2 && processDef != null && processDef.getEngineType() == 0) {
					if (dwFileExsit) {
						listHtml.append("<tr>");
						listHtml.append("<td align='center'>");
						listHtml.append(count);
						listHtml.append("</td>");
						listHtml.append("<td style='text-align:center'>");
						// The checkbox value is the process definition id here, while in the other
						// branch it can be a model id; dwRemove resolves both kinds.
						listHtml.append("<input type=\"checkbox\" class=\"awsui-checkbox  small\" name='" + count + "' value=\"" + processId
								+ "\" gid=\"" + processGroupId + "\" dwType='" + dw.getDwType() + "'>");
						listHtml.append("</td>");
						listHtml.append("<td nowrap='nowrap' >");
						listHtml.append("<table cellspacing=1 width=100%><tr><td width=1><i class='awsui-iconfont' style='color:#5bc376;font-size: 32px;'>&#xe7cb;</i>&nbsp;</td><td>");
						String title = "";
						// A model without a title is shown under its process group name.
						if (dw.getTitle() == null) {
							title = processGroupName;
						} else {
							title = dw.getTitle().getLabel();
						}
						listHtml.append("<div style=\"float:left;width:326px;overflow-x: hidden;white-space: nowrap;text-overflow: ellipsis;\"><a href='#'  "+ i18nConfig +" onclick=\"createDataWindow(frmMain,'" + processId
								+ "','" + processGroupName + "','" + processGroupId
								+ "','" + title + "');return false;\" title='" + title + "' style='font-size:14px;font-weight:bold;' >" + title
								+ "</a>");
						//获得模型的xml文件名
						listHtml.append("<br/><font color='gray' class='monospaced center'>"+AWSDWDaoFactory.createAwsDw().getModelFile(dw.getAppId(), processGroupId).getName()+"</font></div>");
						// Upload is keyed by group name, download by process id plus the command
						// name CONSOLE_M_DW_XML_DOWNLOAD.
						listHtml.append("<div style=\"float:right;\"><a href='#' onclick=\"openXMLUploadDialog('" + processGroupName
								+ "');return false;\" title='" + upLoad + "' >" + upLoad + "</a> &nbsp;<a href='#' onclick=\"requestDownDWXMLDialog(document.frmMain,'" + processId
								+ "','CONSOLE_M_DW_XML_DOWNLOAD" + "','" + title + "');return false;\"; title='"
								+ I18nRes.findValue("_bpm.platform", "下载数据窗口模型配置文件") + "'>" + downLoad + "</a></div>");
						listHtml.append(" </td>");
						listHtml.append(" </tr>");
						listHtml.append(" </table>");
						listHtml.append("</td>");
						listHtml.append("<td class='monospaced center'>");
						listHtml.append(processId);
						listHtml.append("</td>");
						listHtml.append("</tr>");
					} else {
						count--;
					}
				} else {
					listHtml.append("<tr>");
					listHtml.append("<td align='center'>");
					listHtml.append(count);
					listHtml.append("</td>");
					listHtml.append("<td style='text-align:center'>");
					if (dwFileExsit) {
						// dwTitle repeats the display title so the client can read it straight
						// from the checkbox.
						listHtml.append("<input type=\"checkbox\" class=\"awsui-checkbox\" name='" + count + "' value=\"" + processId
								+ "\" gid=\"" + processGroupId + "\" dwType='" + dw.getDwType() + "' dwTitle='" + (dw.getTitle() == null ? processGroupName : dw.getTitle().getLabel()) + "'>");
					}
					listHtml.append("</td>");
					listHtml.append("<td  nowrap='nowrap'>");
					listHtml.append("<table cellspacing=1 width=100%><tr><td width=1><i class='awsui-iconfont' style='color:#5bc376;font-size: 32px;'>&#59804;</i> &nbsp;</td><td>");
					String title = "";
					if (dw.getTitle() == null) {
						title = processGroupName;
					} else {
						title = dw.getTitle().getLabel();
					}
					if (dwFileExsit) {
						// The missing marker, if any, is placed before the link so it shows in
						// front of the title.
						listHtml.append("<div style=\"float:left;width:326px;overflow-x: hidden;white-space: nowrap;text-overflow: ellipsis;\">").append(isMissingHtml).append("<a href='#' ").append(i18nConfig).append(" onclick=\"createDataWindow(frmMain,'" + processId
								+ "','" + processGroupName + "','" + processGroupId
								+ "','" + title + "');return false;\" title='" + title + "'  style='font-size:14px;font-weight:bold;' >" + title
								+ "</a>");
						//获得模型的xml文件名
						listHtml.append("<br/><font color='gray' class='monospaced center'>"+AWSDWDaoFactory.createAwsDw().getModelFile(dw.getAppId(), processGroupId).getName()+"</font></div>");
						listHtml.append("<div style=\"float:right;\"><a href='#' onclick=\"openXMLUploadDialog('" + processGroupName + "');\" title='" + upLoad
								+ "'>" + upLoad + "</a> &nbsp;<a href='#' onclick=\"requestDownDWXMLDialog(document.frmMain,'" + processId
								+ "','CONSOLE_M_DW_XML_DOWNLOAD" + "','" + title + "');return false;\" title='"
								+ I18nRes.findValue("_bpm.platform", "下载数据窗口模型配置文件") + "' >" + downLoad + "</a></div>");
						listHtml.append(" </td>");
						listHtml.append(" </tr>");
						listHtml.append(" </table>");
					} else {
						listHtml.append("<div style=\"float:left;\"><a href='#' ").append(i18nConfig).append(" onclick=\"createDataWindow(frmMain,'" + processId
								+ "','" + processGroupName + "','" + processGroupId
								+ "');return false;\" title='" + I18nRes.findValue("_bpm.platform", "创建数据窗口模型") + "'  style='font-size:14px;font-weight:bold;' >" + processName
								+ "</a>");
						listHtml.append("<br/><font color='gray'>" + I18nRes.findValue("_bpm.platform", "未配置") + "</font><div>");
						listHtml.append("<div style=\"float:right;\"><br><a href='#' onclick=\"openXMLUploadDialog('" + processGroupName
								+ "');\" title='" + upLoad + "' >" + upLoad + "</a></div>");
						listHtml.append(" </td>");
						listHtml.append(" </tr>");
						listHtml.append(" </table>");
					}
					listHtml.append("</td>");
					listHtml.append("<td class='monospaced center'>");
					listHtml.append(processId);
					listHtml.append("</td>");
					listHtml.append("</tr>");
				}
			}
		}
		// Rows only; the surrounding table markup belongs to the list template.
		return listHtml.toString();
	}

	/***
	 * 
	 * <pre>
	 * 描述:保存流程组名称
	 * </pre>
	 * 
	 * @param model 流程模型类
	 * @param formModelId
	 * @param initStepName
	 * @param step
	 * @param dwType 数据窗口类型
	 * @return
	 */
	public String saveProcessGroupAndCreateBoWFStep(String appId, ProcessDefinition model, String formModelId,
			String initStepName, String step, int dwType) {
		// Builds the reply that opens a newly created model in the client.
		ResponseObject ro = ResponseObject.newOkResponse();
		Map trace = new HashMap();
		trace.put(I18nRes.findValue("_bpm.platform", "流程组") + "[processGroupName]",
				model.getProcessGroupName());
		trace.put(I18nRes.findValue("_bpm.platform", "流程分类") + "[DWCatalog]",
				model.getCategoryName());
		trace.put(I18nRes.findValue("_bpm.platform", "数据窗口模型类型") + "[Type]",
				I18nRes.findValue("_bpm.platform", "数据应用视图"));
		String processGroupId = model.getProcessGroupId();
		String processDefId = "";
		// Only models of type other than 2 get a new process; e.g. with 50 active definitions and
		// a quota of 50, the request is refused before any file is written.
		if (dwType != 2) {
			// the process is a new definition: the licence's quota applies, as in the designer
			if (ProcessDefCache.getInstance().getActiveDefs().size() >= Quota.getMaxprocess()) {
				return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "流程数超出最大配额")).toString();
			}
			// The template call writes the new process from the given step name and form model and
			// returns its definition id, which the reply carries as processDefId.
			processDefId = new BpmnTemplate(this.getContext())
					.createBPMNBOFileOfTemplateForDw(appId, processGroupId, model.getProcessGroupName(),
							model.getCategoryName(), initStepName, formModelId, "", "", "");
			ro.put("processDefId", processDefId);
		}
		// The title is set to the group name, and the type key is "dw" so the client treats the
		// reply as a data-window model.
		ro.put("processGroupName", model.getProcessGroupName());
		ro.put("type", "dw");
		ro.put("dwType", dwType);
		ro.put("categoryName", model.getCategoryName());
		ro.put("title", model.getProcessGroupName());
		ro.put("processGroupId", processGroupId);
		ro.put("appId", appId);
		ro.ok().msg(I18nRes.findValue("_bpm.platform", "数据窗口模型") + "["
				+ model.getProcessGroupName() + "]" + I18nRes.findValue("_bpm.platform", "创建成功"));
		return ro.toString();
	}

	/**
	 * Returns the same reply as saveProcessGroupAndCreateBoWFStep without the quota check and
	 * without creating a process, so no processDefId key is set.
	 */
	public String createDWReport(String appId, ProcessDefinition model, String formModelId,
			String initStepName, String step, int dwType) {
		ResponseObject ro = ResponseObject.newOkResponse();
		Map trace = new HashMap();
		trace.put(I18nRes.findValue("_bpm.platform", "流程组") + "[processGroupName]",
				model.getProcessGroupName());
		trace.put(I18nRes.findValue("_bpm.platform", "流程分类") + "[DWCatalog]",
				model.getCategoryName());
		trace.put(I18nRes.findValue("_bpm.platform", "数据窗口模型类型") + "[Type]",
				I18nRes.findValue("_bpm.platform", "数据应用视图"));
		String processGroupId = model.getProcessGroupId();
		ro.put("processGroupName", model.getProcessGroupName());
		ro.put("type", "dw");
		ro.put("dwType", dwType);
		ro.put("categoryName", model.getCategoryName());
		ro.put("title", model.getProcessGroupName());
		ro.put("processGroupId", processGroupId);
		ro.put("appId", appId);
		ro.ok().msg(I18nRes.findValue("_bpm.platform", "数据窗口模型") + "["
				+ model.getProcessGroupName() + "]" + I18nRes.findValue("_bpm.platform", "创建成功"));
		return ro.toString();
	}

	/***
	 * 
	 * <pre>
	 * 描述:creaetFlowProcessView
	 * </pre>
	 * 
	 * @param title 标题
	 * @param processDefId 流程定义ID
	 * @param categoryName 大分类
	 * @return
	 */
	public String creaetFlowProcessView(String title, String processDefId, String categoryName) {
		ProcessDefCache.getInstance();
		// processDefId must be present in the cache, because the group name is read from the
		// result straight away.
		ProcessDefinition processDefModel = ProcessDefCache.getInstance()
				.getModel(processDefId);
		String processGroupName = processDefModel.getProcessGroupName();
		// The model file of the group decides the reply: if it does not exist the reply carries
		// what the client needs to create the view, with dwType 0; if it exists a warning names
		// the view already bound to the group.
		File xmlFile = AWSDWDaoFactory.createAwsDw().getModelFile(appId, processDefModel.getProcessGroupId());
		boolean ff = xmlFile.exists();
		ResponseObject ro = ResponseObject.newOkResponse();
		String mes = "";
		if (!ff) {
			ro.put("processDefId", processDefId);
			ro.put("processGroupName", processGroupName);
			ro.put("tpye", "dw");
			ro.put("dwType", 0);
			ro.put("categoryName", categoryName);
			ro.put("title", title);
			ro.put("processGroupId", processDefModel.getProcessGroupId());
			ro.put("appId", appId);
		} else {
			// The existing model is loaded only to put its group name into the warning.
			DWModel dwModel = AWSDWDaoFactory.createAwsDw().getInstance(appId,
					processDefModel.getProcessGroupId());
			ro.warn(I18nRes.findValue("_bpm.platform", "该流程组") + "【"
					+ processDefModel.getProcessGroupName() + "】"
					+ I18nRes.findValue("_bpm.platform", "已经存在视图") + "【"
					+ dwModel.getProcessGroupName() + "】," + I18nRes.findValue("_bpm.platform", "请重新选择流程"));
		}
		return ro.toString();
	}

	/***
	 * 
	 * <pre>
	 * 描述:新建流程时查找名称是否存在
	 * </pre>
	 * 
	 * @param model 原型模型
	 * @return #r 0
	 */
	public String saveProcessGroupAjax(ProcessDefinition model) {
		// The proposed name is compared with the app's group ids: a match returns "-1" followed by
		// a localized message, e.g. "-1" plus text naming the duplicate, otherwise the reply is
		// "0".
		String[] groups = ProcessDefCache.getInstance().getGroupIds(model.getAppId());
		for (int i = 0; i < groups.length; i++) {//检测数据方案名称是否重复
			if (groups[i].equals(model.getProcessGroupName())) {
				return "-1"
						+ I18nRes.findValue("_bpm.platform", "已经存在数据方案名称") + "【" + groups[i]
						+ "】，" + I18nRes.findValue("_bpm.platform", "请重新填写数据方案名称") + "！";
			}
		}
		int r = 0;
		return String.valueOf(r);
	}

	/***
	 * 
	 * <pre>
	 * 描述:数据窗口auiListUser 中的ids 可能是外部数据窗口的id或流程id。按遍历方式删除xml或数据窗口
	 * </pre>
	 * 
	 * @param ids 空格分隔
	 * @return 删除结果及刷新后的列表html
	 */
	public String dwRemove(String ids) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String removeResult = null;//删除结果
		// ids are split on single spaces; each token is either a process definition id or a
		// data-window model id.
		String[] strid = ids.split(" ");
		String messagejson = "";
		// Ends up holding the category of the last item that was resolved, and decides which list
		// is re-rendered in the reply.
		String ca = "";//记录选择的分类，使用每次删除后的刷新页面功能
		StringBuffer errorString = new StringBuffer();//删除错误日志
		// m is the number of tokens, count the number of failures; comparing them picks the final
		// message.
		int m = strid.length;//删除总数
		int count = 0;//删除错误
		for (int i = 0; i < m; i++) {
			String processDefIdOrDWID = strid[i];
			ProcessDefinition processDefModel = ProcessDefCache.getInstance()
					.getModel(processDefIdOrDWID);
			DWModel dm = null;
			String removeProcessGroupId = null;
			// A process id is resolved to the model of its group; the model's category is used,
			// falling back to the process's category when empty.
			if (processDefModel != null) {
				dm = DWCache.getInstance().getModel(processDefModel.getProcessGroupId());
				removeProcessGroupId = processDefModel.getProcessGroupId();
				ca = dm.getCategoryName();//模型的分类
				if (UtilString.isEmpty(ca)) {
					ca = processDefModel.getCategoryName();//如果模型分类不存在，获得流程的分类
				}
			} else {//流程不存在情况处理
				// Otherwise the token is taken as a model id; if no model matches, a failure is
				// recorded and the next token is processed.
				dm = DWCache.getInstance().getModel(processDefIdOrDWID);
				if (dm == null) {
					count++;
					errorString.append("<br/>" + I18nRes.findValue("_bpm.platform", "删除") + "["
							+ processDefIdOrDWID + "]" + I18nRes.findValue("_bpm.platform", "失败") + "，"
							+ I18nRes.findValue("_bpm.platform", "找不到指定资源"));
					continue;
				}
				ca = dm.getCategoryName();//模型的分类
				removeProcessGroupId = dm.getProcessGroupId();
			}
			String viewName = dm.getTitle() == null ? dm.getProcessGroupName() : dm.getTitle().getLabel();
			// Managed models are never removed; each one counts as a failure with its own message.
			if (ManagedControl.getInstance().isManaged(dm)) {
				count++;
				errorString.append("<br/>" + I18nRes.findValue("_bpm.platform", "删除") + "["
						+ viewName + "(" + removeProcessGroupId + ")]" + I18nRes.findValue("_bpm.platform", "失败") + ": "
						+ I18nRes.findValue("_bpm.platform", "模型受管") + "，" + I18nRes.findValue("_bpm.platform", "不允许删除"));
			} else {
				// Process-backed models that are not external are removed through the process
				// side; engine type 0 uses the data-window removal of the process DAO, where a
				// non-null result means failure.
				if (processDefModel != null && dm.getDwType() != 2) {
					if (processDefModel.getEngineType() == 0) {
						removeResult = ProcessDesignDaoFactory.createProcessDef()
								.removeProcessDataWindow(processDefModel.getAppId(), processDefModel.getProcessGroupId());
						if (removeResult != null) {//删除数据窗口失败
							count++;
							errorString.append("<br/>" + I18nRes.findValue("_bpm.platform", "删除") + "["
									+ viewName + "]" + I18nRes.findValue("_bpm.platform", "失败") + ","
									+ I18nRes.findValue("_bpm.platform", "文件名") + "：" + removeProcessGroupId + ".xml");
							// This break leaves the for loop, not only the branch, so tokens after
							// the failing one are not processed.
							break;
						} else {
							DWUserProfileDao dwupfd = DWUserProfileDaoFactory.createDWUserProfileDao();
							// After a successful removal, the stored user profiles of every view
							// of the model are removed too.
							for (DataViewModel dvm : dm.getDataView()) {
								dwupfd.removeByViewId(dvm.getId());
							}
						}
					} else {
						// Other engine types remove the whole process group through the process
						// list code, which replies with JSON.
						messagejson = new ProcessListWeb(this.getContext()).removeProcessGroup(
								processDefModel.getAppId(), processDefModel.getProcessGroupId());//删除混合流程
						JSONObject jo = JSONObject.parseObject(messagejson);
						//removeProcessGroup()返回值json
						switch (DataWindowUtil.jsonNullDef(jo, "result")) {
							case "error":
								count++;
								errorString.append("<br/>" + I18nRes.findValue("_bpm.platform", "删除") + "["
										+ viewName + "(" + removeProcessGroupId + ")]"
										+ I18nRes.findValue("_bpm.platform", "失败") + ","
										+ DataWindowUtil.jsonNullDef(jo, "msg"));
								break;
							case "warning":
								count++;
								errorString.append("<br/>" + I18nRes.findValue("_bpm.platform", "删除") + "["
										+ viewName + "(" + removeProcessGroupId + ")]"
										+ I18nRes.findValue("_bpm.platform", "时失败") + ","
										+ DataWindowUtil.jsonNullDef(jo, "msg"));
								break;
							// Any other result counts as success: view profiles are removed, then
							// the model itself.
							default:
								DWUserProfileDao dwupfd = DWUserProfileDaoFactory.createDWUserProfileDao();
								for (DataViewModel dvm : dm.getDataView()) {
									dwupfd.removeByViewId(dvm.getId());
								}
								//删除数据窗口.
								int r = AWSDWDaoFactory.createAwsDw().remove(dm.getId()) == null ? 1 : 0;
								if (r <= 0) {
									count++;
									errorString.append("<br/>" + I18nRes.findValue("_bpm.platform", "删除") + "["
											+ viewName + "(" + removeProcessGroupId + ")]"
											+ I18nRes.findValue("_bpm.platform", "时失败"));
								}
								break;
						}
					}
				} else {
					//删除数据窗口.
					int r = AWSDWDaoFactory.createAwsDw().remove(dm.getId()) == null ? 1 : 0;
					if (r <= 0) {
						count++;
						errorString.append("<br/>" + I18nRes.findValue("_bpm.platform", "删除") + "["
								+ viewName + "(" + removeProcessGroupId + ")]"
								+ I18nRes.findValue("_bpm.platform", "时失败"));
					}
				}
			}
		}
		// No failures gives a success message, all failed gives an error, anything between gives
		// an error with isrefresh set; e.g. three ids with one failure take the last case.
		if (count == 0) {
			ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
		} else if (count == m) {
			ro.err(I18nRes.findValue("_bpm.platform", "删除失败") + "：" + errorString.toString());
		} else {
			ro.put("isrefresh", true);
			ro.err(I18nRes.findValue("_bpm.platform", "删除操作未全部成功") + "：" + errorString.toString());
		}
		// The refreshed rows are always included; if no token resolved, ca stays empty and the
		// rows are empty.
		ro.put("html", getDWListHtml(ca));
		return ro.toString();
	}

	/***
	 * 
	 * <pre>
	 * 描述:重新刷新数据窗口列表
	 * </pre>
	 * 
	 * @param categoryName 流程分类
	 * @return
	 */
	public String refreshDWListHtml(String categoryName) {
		// Wraps the list rows in an OK reply under the key html, the same key dwRemove uses.
		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.put("html", getDWListHtml(categoryName)).toString();
	}

	/***
	 * 
	 * <pre>
	 * 描述:XML文件上传，仅返回固定提示
	 * </pre>
	 * 
	 * @param processGroupName
	 * @return
	 */
	public String XMLFlieUpload(String processGroupName) {
		// Returns the same fixed message as getDownloadDWXMLDialog and ignores its argument.
		return "使用DCContext重新写各类模型上传安装、下载的统一框架，上述代码把简单问题复杂化了!";
	}

	/***
	 * 
	 * <pre>
	 * 描述:下载数据窗口XML文件框，仅返回固定提示
	 * </pre>
	 * 
	 * @param processDefId
	 * @param title
	 * @return
	 */
	public String getDownloadDWXMLDialog(String processDefId, String title) {
		// Fixed message identical to XMLFlieUpload's; processDefId and title are not read.
		return "使用DCContext重新写各类模型上传安装、下载的统一框架，上述代码把简单问题复杂化了!";
	}

	/***
	 * 
	 * <pre>
	 * 描述:从应用中选择数据窗口(只针对往数据窗口添加布局数据源)
	 * </pre>
	 * 
	 * @param dwViewId
	 * @param appIdandCate
	 * @param isCheck
	 * @return
	 */
	public String getLayoutEData(String dwViewId, String appIdandCate, boolean isCheck) {
		// An empty selector yields only the placeholder option, with the count under the key num,
		// while the filled reply uses total.
		if (("").equals(appIdandCate)) {
			return ResponseObject.newOkResponse()
					.put("options",
							"<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>")
					.put("num", 0)
					.toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// The selector has the form appId|category and both parts must be present.
		String[] temps = appIdandCate.split("\\|");
		String appIdt = temps[0];
		String categoryName = temps[1];
		String dwUrl = "";
		// Unless checking, the view's current layout source is read so the matching option can be
		// returned as default.
		if (!isCheck) {
			dwUrl = this.getConfigUtil().getViewModelById(dwViewId).getLayoutECategoryTypeLast();//获取URL
		}
		StringBuffer sbf = new StringBuffer("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		int count = 0;
		if (!UtilString.isEmpty(categoryName)) {
			List<DWModel> list = DWCache.getInstance().getListByAppAndCategoryName(appIdt, categoryName);
			for (DWModel dw:list) {
				if (!GradeSecurityUtil.isSuperMaster(this.getContext().getUID())&& !GradeSecurityUtil.isSystemMaster(this.getContext().getUID()) && !dw.isAdministrator(this.getContext().getUID())) {
					continue;
				}
				boolean dwFileExsit = true;//XML文件始终视为存在
				count++;
				String processGroupName = dw.getProcessGroupName();
				String processGroupId = dw.getProcessGroupId();
				if (dwFileExsit) {
					String name = dw.getTitle() == null ? processGroupName : dw.getTitle().getLabel();
					StringBuffer sbOption = new StringBuffer();
					for (DataViewModel dvm : dw.getDataView()) {
						// The view being edited is left out so it cannot be chosen as its own
						// source.
						if (dvm.getId().equals(dwViewId)) {
							continue;
						}
						// Option values use the form groupId|viewId, the same form
						// getActionFieldSource splits.
						String value = processGroupId + "|" + dvm.getId();
						if (dwUrl.equals(value)) {
							ro.put("default", value);
						}
						sbOption.append("<option value='" + value + "'>" + dvm.getLabel() + "</option>");
					}
					// A model with no other views adds no optgroup.
					if (sbOption.length() > 0) {
						sbf.append("<optgroup label='" + name + "'>");
						sbf.append(sbOption);
						sbf.append("</optgroup>");
					}
				} else {
					count--;
				}
			}
		}
		// total counts every model that passed the rights check, including models that added no
		// option.
		return ro.put("options", sbf.toString())
				.put("total", count)//数据窗口总数
				.toString();
	}

	/***
	 * 
	 * <pre>
	 * 描述:获取指定数据视图的字段列表(表名.字段)
	 * </pre>
	 * 
	 * @param pgIdANDdvId 流程组ID|视图ID
	 * @return
	 */
	public String getActionFieldSource(String pgIdANDdvId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray fieldSource = new JSONArray();
		// Input form is groupId|viewId, as built by getLayoutEData; both parts must be present.
		String[] temps = pgIdANDdvId.split("\\|");
		String processGroupId = temps[0];
		String dwViewId = temps[1];
		DWModel dwModel = DWCache.getInstance().getModel(appId, processGroupId);
		if (dwModel == null) {
			// A missing model returns a bare empty JSON array instead of a ResponseObject.
			return "[]";
		}
		List<DataViewModel> list = dwModel.getDataView();
		for (DataViewModel dvm : list) {
			if (dvm.getId().equals(dwViewId)) {
				DataGridModel dg = dvm.getDatagrid();
				List<ColumnModel> columns = dg.getColumn();
				String dataSource = dg.getDatasource();
				String tableName = "";
				// A datasource of the form bo:NAME gives NAME as the default table, e.g.
				// bo:BO_ORDER gives BO_ORDER.
				if (dataSource != null && dataSource.startsWith("bo:")) {
					tableName = dataSource.substring(3);
				}
				for (int i = 0; i < columns.size(); i++) {
					ColumnModel c = columns.get(i);
					JSONObject item = new JSONObject();
					String value = c.getField();
					// Unqualified fields are prefixed with the column's table alias, else its
					// table, else the current tableName; tableName keeps its last value across
					// columns, so a column without alias or table uses whatever an earlier column
					// set.
					if (!value.contains(".")) {
						if (!UtilString.isEmpty(c.getColTableAlias())) {
							tableName = c.getColTableAlias();
						} else if (!UtilString.isEmpty(c.getColTable())) {
							tableName = c.getColTable();
						}
						if (!UtilString.isEmpty(tableName)) {
							value = tableName + "." + value;
						}
					}
					// id and text use the qualified name, field keeps the raw field, e.g. label
					// Name with field NAME gives "Name(BO_ORDER.NAME)".
					item.put("id", value);
					String text = c.getLabel() + "(" + value + ")";
					item.put("text", text);
					item.put("field", c.getField());
					fieldSource.add(item);
				}
			}
		}
		ro.put("fieldSource", fieldSource);
		return ro.toString();
	}

	/**
	 * <pre>
	 * 描述:获取url对应的导航树
	 * </pre>
	 */
	public String getDwNavList(String proGroupId,String appid) {
		// The reply starts as an error and is switched to OK once the rows are built.
		ResponseObject rs = ResponseObject.newErrResponse();
		NavigationFunction navDao = new NavigationFunction();
		// Navigation functions are matched on this exact link string built from the group id and
		// app id.
		String linkUrl = "cmd=CLIENT_DW_PORTAL&processGroupId=" + proGroupId+"&appId="+appid;
		List<NavigationFunctionModel> list = new ArrayList<>();
		// A runtime error from the lookup puts its message into the reply and leaves the list
		// empty.
		try {
			list = navDao.getFunModelByLinkUrl(linkUrl);
		} catch (RuntimeException e) {
			rs.err(ExceptionUtil.getMessage(e));
		}
		String htm = "";
		for (NavigationFunctionModel model : list) {
			// The shown path is system/directory/function, omitting levels that are not cached,
			// e.g. "Sys/Dir/Func" or just "Func".
			String dirNavId = model.getDirectoryId();
			NavigationDirectoryModel dirModel = NavigationDirectoryCache.getModel(dirNavId);
			String showName = "";
			if (dirModel != null) {
				NavigationSystemModel sys = NavigationSystemCache.getModel(dirModel.getSystemId());
				if (sys != null) {
					showName += sys.getSystemName() + "/";
				}
				showName += dirModel.getDirectoryName() + "/";
			}
			showName += model.getFunctionName();
			// Each row's checkbox value is the function id with a space on each side.
			htm += "<tr><td><span class='show_menu' title='" + showName + " '>" + showName
					+ "</span></td><td style=' text - align:center '><input class=\"awsui-checkbox nav-chk\" value=' "
					+ model.getId() + " ' type=\"checkbox\"></td></tr>";
		}
		rs.ok();
		rs.put("htm", htm);
		// The reply carries the rows under htm.
		return rs.toString();
	}

}
