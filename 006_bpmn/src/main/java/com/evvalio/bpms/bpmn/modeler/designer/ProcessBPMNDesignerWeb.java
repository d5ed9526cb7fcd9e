/*
 * Serves the web side of a BPMN process designer for the user in the given context. The page
 * methods fill a map of template variables and merge it into an HTML template; most other methods
 * return a ResponseObject serialized to a string. getBPMNDesignerPortal picks the no-support,
 * create, not-found or designer page, then lets setBPMNDesignerPageHashTags fill shared defaults
 * before later puts overwrite them. Definitions are loaded from BPMN files, converted to JSON and
 * saved back through BPMNIO. The quota of active definitions is checked on the create page, on a
 * "newversion" load, on a definition's first save and on copy. Version history is read from .draw
 * and .bpmn files in the definition's folder, and the checkout (edit lock) state is kept through
 * DesignerFileUtil.
 */
package com.evvalio.bpms.bpmn.modeler.designer;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.apps.resource.plugin.profile.BPMNImpPluginProfile;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.core.behavior.jobs.ProcessJobUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.modeler.constant.BPMNConstant;
import com.evvalio.bpms.bpmn.modeler.dao.ProcessDesignDaoFactory;
import com.evvalio.bpms.bpmn.modeler.designer.properties.factory.PropertiesWebFactory;
import com.evvalio.bpms.bpmn.modeler.imp.BPMNImpProfileManager;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.io.in.BpmnToJson;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.util.BPMNErrorUtil;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileFilter;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.bpmn.modeler.util.CallActivityUtil;
import com.evvalio.bpms.bpmn.modeler.util.CopyBPMNFile;
import com.evvalio.bpms.bpmn.modeler.util.FileComparator;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.ProcessStartACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.AWSServerEngineConfiguration;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.coe.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.coe.pal.repository.dao.PALRepository;
import com.evvalio.coe.pal.repository.model.PALRepositoryModel;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSQuotaException;
import com.evvalio.exception.BPMNDefException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.SADSupport;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Action handler bound to one UserContext; every permission check, checkout record and session
 * value below comes from getContext().
 */
public class ProcessBPMNDesignerWeb extends ActionWeb {
	public ProcessBPMNDesignerWeb(UserContext me) {
		super(me);
	}

	/**
	 * Chooses the page in order: isSupport false gives the no-support page, an empty processDefId
	 * gives the create page, and an id missing from the cache gives a not-found page. Outside
	 * track mode the caller must be super master, send previewTpl "0" (which later forces
	 * read-only) or be an administrator of the definition.
	 */
	public String getBPMNDesignerPortal(String appId, String processDefId, String extendJson, String categoryName,
			String processName, String processGroupId, String processGroupName, boolean isSupport, String previewTpl) {
		String user = super.getContext().getUID();
		if (!isSupport) {
			return getNoSupportPage();
		}
		// "".equals keeps a null id from throwing here; a null id goes on to the cache lookup.
		if ("".equals(processDefId)) {
			return getCreateProcessPage(appId, categoryName, processName, processGroupId, processGroupName);
		}
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processDefId);
		if (processDefinition == null) {
			return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.platform", "流程定义未找到"),
					"[processDefId=" + processDefId + "]");
		}
		// 判断是否流程追踪，是则关闭编辑功能
		JSONObject extJson = JSONObject.parseObject(extendJson);
		// Parsing can yield null, so an empty object is used and the containsKey and isEmpty
		// checks below have something to work on.
		if (extJson == null) {
			extJson = new JSONObject();
		}
		// Only extendType "track" skips the design-permission check, because that view is rendered
		// read-only further down.
		if (!extJson.containsKey("extendType") || !extJson.getString("extendType").equals("track")) {
			// 设计人员与管理员可以继续访问
			boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(super.getContext().getUID());
			if (!isSuperMaster && !"0".equals(previewTpl) && processDefinition != null
					&& !ProcessDefUtil.isProcessDefAdminitrator(processDefinition, super.getContext().getUID())) {
				return AlertWindow.getAuthorityMessagePage(I18nRes.findValue("_bpm.platform", "访问被拒绝"),
						I18nRes.findValue("_bpm.platform", "您没有该流程的设计权限暂时无法访问"));
			}
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		// Must run before the puts below: it writes defaults such as editable, isRunning and
		// checkoutstate "IDLE" that the checkout branch overwrites.
		setBPMNDesignerPageHashTags(processDefinition, false, macroLibraries, extJson);

		// A null operateType with version 0 loads the current file and keeps its uuid; on a parse
		// failure the error JSON becomes the "definition" variable instead.
		ResponseObject defineJSONObject = getDefineJSONObject(appId, processDefId, null, 0);

		macroLibraries.put("definition", defineJSONObject.getData());

		// Any extend key at all, not only track, skips the checkout handling and leaves
		// checkoutstate at "IDLE".
		if (extJson.isEmpty()) {// 加判断，防止在流程追踪时，还能获取编辑权限
			// No checkout yet lets the current user take it; a checkout held by this user is
			// refreshed with the client IP; any other holder makes the page read-only.
			boolean isCheckout = DesignerFileUtil.isCheckoutStatus(appId, processDefId, user);
			if (!isCheckout) {// 未签出，走正常流程
				DesignerFileUtil.createOrUpdateCheckFile(appId, processDefId, user, super.getContext().getClientIP());
			} else {// 已签出，判断是否为签出用户
				boolean isCheckOutUser = DesignerFileUtil.isCheckoutUser(appId, user, processDefId);
				if (isCheckOutUser) {
					DesignerFileUtil.createOrUpdateCheckFile(appId, processDefId, user,
							super.getContext().getClientIP());
				} else {// 非签出用户，不可编辑，并反显签出用户信息
					// Overwrites the editable value set by setBPMNDesignerPageHashTags, and clears
					// the running flag for this viewer.
					macroLibraries.put("editable", "0");
					macroLibraries.put("isRunning", "");
				}
			}
			// Sets checkoutstate to "CHECKOUT" and exposes the holder's id, name, time and IP to
			// the page.
			setCheckoutHashMap(appId, processDefId, macroLibraries);
		}
		macroLibraries.put("appId", appId);
		// 获取流程定义者
		StringBuilder members = new StringBuilder();// 定义流程定义者用户ID用","连接起来，给到前端判断
		// Merges the members of every team of the definition's creator, keeping first-seen order
		// without duplicates; teams [a,b] and [b,c] give "a,b,c," with a trailing comma for the
		// front end to split.
		List<String> all = new ArrayList<String>();
		List<AppTeam> teams = AppPlatformConfig.getAppTeamsByMember(processDefinition.getCreateUser());// 获取所有应用开发团队
		if (teams.size() > 0) {
			for (AppTeam team : teams) {
				List<String> list = team.getMembers();
				for (String string : list) {
					if (!all.contains(string)) {
						all.add(string);
					}
				}
			}
		}
		for (String string : all) {
			members.append(string).append(",");
		}
		// 如果开启高安全性，且ID是系统安全管理员，也加入列表
		if (HighSecurity.isON() && HighSecurity.is3PSysAdmin(this.getContext())) {
			// With high security on, a system security administrator is added to the same comma
			// list.
			members.append(this.getContext().getUID()).append(",");
		}
		macroLibraries.put("devTeam", members);

		String impTpl = "";
		// 如果模板插件存在，显示模板功能
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.processdeftpl")) {
			// 非模板流程才显示引用模板按钮
			if (!processDefinition.isTpl()) {
				// The toolbar entry for importing a template is only offered on definitions that
				// are not templates themselves.
				impTpl = "<li id='toolbar-template'><div class='ico_aws imp_tpl'></div>" + I18nRes
						.findValue("_bpm.platform", "引用一个模版流程") + "</li>";
			}
			macroLibraries.put("isTpl", processDefinition.isTpl());
			macroLibraries.put("tplSource", processDefinition.getTplSource());
			boolean hasDerive = false;
			// hasDerive is true when at least one definition has been derived from this one as its
			// template.
			Map<String, ProcessDefinition> map = ProcessDefUtil.getProcessDefinitonByTpl(processDefinition.getId(),
					getContext());
			if (map.size() != 0) {
				hasDerive = true;
			}
			macroLibraries.put("hasDerive", hasDerive);
		}
		macroLibraries.put("impTpl", impTpl);
		/**
		 * 判断是否流程追踪，为流程追踪时只读
		 */
		if ("track".equals(UtilJson.optString(extJson, "extendType"))) {
			// Track mode uses its own template and is forced read-only; editable is an integer
			// here, while other branches put strings "0" or "1".
			macroLibraries.put("editable", 0);
			return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.bpmn.designer.track.htm",
					macroLibraries);
		} else {
			boolean isPatActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.pat");
			boolean isPatUsable = false;
			// The PAT features are offered only when that app is active and the licence runs in
			// DEV or QAS mode.
			if (isPatActive && (Quota.isDEV() || Quota.isQAS())) {
				isPatUsable = true;
			}
			macroLibraries.put("isPatUsable", isPatUsable);

			// 应用是否只读权限
			boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID());
			// A user holding only read-only app rights gets "display:none" on the designer
			// container.
			String styleStr = "";
			if (isReadOnlyAppAuth) {// 只有应用的只读权限
				styleStr = "display:none";// 设计器div不可见
			}
			// previewTpl "0" is the case that passes the permission check without admin rights, so
			// here it is forced read-only.
			if ("0".equals(previewTpl)) {// previewTpl为0时设置为只读
				macroLibraries.put("editable", 0);
			}

			// 判断pal流程是否有锁
			boolean PALProcessLockState = PALRepositoryQueryAPIManager.getInstance().isLockStructure(processDefId);
			macroLibraries.put("PALProcessLockState", PALProcessLockState);

			macroLibraries.put("styleStr", styleStr);
			// A locked PAL structure hides the PAL-dependent parts of the page with its own style
			// string.
			macroLibraries.put("palstyleStr", PALProcessLockState ? "display:none;" : "");
			macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
			return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.bpmn.designer.htm",
					macroLibraries);
		}
	}

	/**
	 * Builds the HTML options of the import-adapter dropdown: each plugin's class name as value
	 * and title as text; with no plugins a single option with an empty value carries a notice.
	 */
	private void initBPMNImpList(Map<String, Object> macroLibraries) {
		StringBuilder option = new StringBuilder();
		List<BPMNImpPluginProfile> list = BPMNImpProfileManager.getList();
		if (list.size() > 0) {
			for (BPMNImpPluginProfile bpmnImpPluginProfile : list) {
				option.append("<option value=\"").append(bpmnImpPluginProfile.getClazzName()).append("\">")
						.append(bpmnImpPluginProfile.getTitle()).append("</option>");
			}
		} else {
			option.append("<option value=\"\">")
					.append(I18nRes.findValue("_bpm.platform", "未安装导入适配器应用")).append("</option>");
		}
		macroLibraries.put("BPMNImpAppList", option.toString());
	}

	/**
	 * Switches the page to the checkout state and fills holder details; the current user's own id
	 * and name are added so the front end can compare them with the holder.
	 */
	private void setCheckoutHashMap(String appId, String processDefId, Map<String, Object> macroLibraries) {

		macroLibraries.put("checkoutstate", "CHECKOUT");
		String checkOutUser = DesignerFileUtil.getCheckOutUser(appId, processDefId);
		macroLibraries.put("checkoutuser", checkOutUser);
		macroLibraries.put("checkoutusername", getUserName(checkOutUser));
		macroLibraries.put("checkouttime",
				UtilDate.getAliasDatetime(DesignerFileUtil.getCheckOutTime(appId, processDefId)));
		macroLibraries.put("checkoutip", DesignerFileUtil.getCheckOutIP(appId, processDefId));
		macroLibraries.put("user", getContext().getUID());

		UserModel model = UserCache.getModel(getContext().getUID());
		macroLibraries.put("currentUserName", model.getUserName());
	}

	/**
	 * Turns a space-separated list of ids into display names: each token is resolved through the
	 * ORG API and UserCache, and an id without a user model is kept as written. "u1  u2" gives
	 * "Name1 Name2"; blank input gives "", and any exception in the loop also gives "".
	 */
	public static String getUserName(String nameList) {
		StringBuilder fullName = new StringBuilder();
		// trim runs before the try, so a null list throws instead of returning "".
		nameList = nameList.trim();
		if (nameList.equals("")) {
			return "";
		}
		nameList = nameList + " ";
		UtilString myStr = new UtilString(nameList);
		List<String> myArray = myStr.split(" ");
		int i = 0;
		String uid = "";
		try {
			for (i = 0; i < myArray.size(); i++) {
				uid = myArray.get(i).toString();
				if (!uid.trim().equals("")) {
					uid = SDK.getORGAPI().getUserId(uid);
					UserModel model = UserCache.getModel(uid);
					String name = uid;
					if (model != null) {
						// 找不到的组织ID,直接返回组织ID
						name = model.getUserName();
					}
					fullName.append(name).append(' ');
				}
			}
			return fullName.toString().trim();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The no-support template gets an empty variable map.
	 */
	private String getNoSupportPage() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.bpmn.designer.nosupportpage.htm",
				macroLibraries);
	}

	/**
	 * Builds the designer page for a definition that does not exist yet. At or above the licence
	 * quota it throws AWSQuotaException instead of returning a page. A placeholder definition with
	 * an empty id, version 1 and status 0 feeds the shared variables, then a fresh uuid becomes
	 * the page's processDefId.
	 */
	private String getCreateProcessPage(String appId, String categoryName, String processName,
			String tmpProcessGroupId, String tmpProcessGroupName) {
		int activeDefSize = ProcessDefCache.getInstance().getActiveDefs().size();
		int maxDefSize = Quota.getMaxprocess();
		if (activeDefSize >= maxDefSize) {
			throw new AWSQuotaException(I18nRes.findValue("_bpm.platform", "流程数超出最大配额"));
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		ProcessDefinition processDefinition = new ProcessDefinition();
		processDefinition.setId("");
		processDefinition.setName(processName);
		processDefinition.setProcessGroupId(tmpProcessGroupId);
		processDefinition.setProcessGroupName(tmpProcessGroupName);
		processDefinition.setCategoryName(categoryName);
		processDefinition.setVersionNo(1);
		processDefinition.setVersionStatus(0);
		processDefinition.setVersionId("");
		// isNew true gives editable "1", and the empty id makes isStartPermission return true.
		setBPMNDesignerPageHashTags(processDefinition, true, macroLibraries, null);
		String uuid = UUIDGener.getObjectId();
		// The initial process properties come from BPMNIOControl's defaults for a "process"
		// element and are then tagged with the group and category passed in.
		JSONObject processProperties = BPMNIOControl.getJsonInitOfEngineModel("process", null, "", processName, null);
		processProperties.put("processGroupId", tmpProcessGroupId);
		processProperties.put("processGroupName", tmpProcessGroupName);
		processProperties.put("categoryName", categoryName);
		JSONObject createJson = new JSONObject();
		createJson.put("uuid", uuid);
		createJson.put("processName", processName);
		// Default canvas for a new diagram: 1600 wide, 2500 high, 60 padding, a grid of 15 and a
		// white background.
		createJson.put("page", JSONObject.parseObject(
				"{\"height\":2500,\"width\":1600,\"padding\":60,\"showGrid\":true,\"gridSize\":15,\"backgroundColor\":\"255,255,255\"}"));
		createJson.put("processProperties", processProperties);
		createJson.put("processDocument", "");
		macroLibraries.put("definition", createJson);
		// Overwrites the empty processDefId put by setBPMNDesignerPageHashTags with the new uuid
		// the front end will save under.
		macroLibraries.put("processDefId", uuid);
		macroLibraries.put("appId", appId);

		String impTpl = "";

		// Unlike the edit page, the template import entry is shown without checking isTpl, since
		// the placeholder is not a template; hasDerive is looked up with the placeholder's empty
		// id.
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.processdeftpl")) {
			impTpl = "<li id='toolbar-template'><div class='ico_aws imp_tpl'></div>"
					+ I18nRes.findValue("_bpm.platform", "引用一个模版流程") + "</li>";
			macroLibraries.put("isTpl", processDefinition.isTpl());
			macroLibraries.put("tplSource", processDefinition.getTplSource());
			boolean hasDerive = false;
			Map<String, ProcessDefinition> map = ProcessDefUtil.getProcessDefinitonByTpl(processDefinition.getId(),
					getContext());
			if (map.size() != 0) {
				hasDerive = true;
			}
			macroLibraries.put("hasDerive", hasDerive);
		}
		macroLibraries.put("impTpl", impTpl);
		// Checkout details are read for the new uuid, before any file for it has been saved.
		setCheckoutHashMap(appId, uuid, macroLibraries);

		boolean isPatActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.pat");
		boolean isPatUsable = false;
		if (isPatActive && (Quota.isDEV() || Quota.isQAS())) {
			isPatUsable = true;
		}
		macroLibraries.put("isPatUsable", isPatUsable);
		// An empty test-case array is supplied only on the create page.
		macroLibraries.put("testCaseJA", new JSONArray().toString());

		// 判断pal流程是否有锁
		boolean PALProcessLockState = false;
		// A definition not saved yet has no PAL lock and no app read-only check, so both flags are
		// false.
		macroLibraries.put("PALProcessLockState", PALProcessLockState);

		String styleStr = "";
		macroLibraries.put("styleStr", styleStr);
		macroLibraries.put("palstyleStr", PALProcessLockState ? "display:none;" : "");

		// 应用是否只读权限
		boolean isReadOnlyAppAuth = false;
		macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.bpmn.designer.htm", macroLibraries);
	}

	/**
	 * Returns true when the designer must be locked, so the caller maps true to editable "0".
	 * Closed definitions, version status 1 or -1, and track mode all lock it.
	 */
	private boolean getDesignerEditStatus(ProcessDefinition processDef, Map<String, Object> macroLibraries,
			JSONObject extendJson) {
		if (processDef.isClosed() || processDef.getVersionStatus() == 1 || processDef.getVersionStatus() == -1) {
			return true;
		}
		// 流程追踪时不可编辑
		if (extendJson.containsKey("extendType") && extendJson.getString("extendType").equals("track")) {
			return true;
		}
		return false;
	}

	/**
	 * Fills the template variables shared by the create and edit pages. A null extendJson becomes
	 * an empty object so "extend" is always serialized. Several values written here (editable,
	 * checkoutstate, processDefId, isRunning) are defaults that callers overwrite afterwards.
	 */
	private void setBPMNDesignerPageHashTags(ProcessDefinition processDefinition, boolean isNew,
			Map<String, Object> macroLibraries, JSONObject extendJson) {
		if (extendJson == null) {
			extendJson = new JSONObject();
		}
		// The platform property is compared with "true", so any other value turns the
		// default-parameter option off.
		macroLibraries.put("isSetProcessParamDefault",
				SDK.getAppAPI().getProperty("_bpm.platform", "isSetProcessParamDefault").equals("true"));
		macroLibraries.put("sid", super.getSIDFlag());

		macroLibraries.put("sessionId", getContext().getSessionId());

		macroLibraries.put("processDefId", processDefinition.getId());

		macroLibraries.put("processVersion", processDefinition.getVersionNo());
		macroLibraries.put("processVersionID", processDefinition.getVersionId());
		macroLibraries.put("processDefVersionId", processDefinition.getVersionId());
		macroLibraries.put("processName", processDefinition.getName());
		macroLibraries.put("processGroupId", processDefinition.getProcessGroupId());
		macroLibraries.put("processGroupName", processDefinition.getProcessGroupName());
		macroLibraries.put("categoryName", processDefinition.getCategoryName());
		// Status 1 injects a script fragment setting role to "running" for the front end; other
		// statuses inject nothing.
		if (processDefinition.getVersionStatus() == 1) { // 运行中
			macroLibraries.put("isRunning", "role = \"running\";");
		} else {
			macroLibraries.put("isRunning", "");
		}
		// A new definition is editable, uses engine type 0 and status 0; an existing one takes
		// these from the model, with engineType as a string.
		if (isNew) {
			macroLibraries.put("editable", "1");
			macroLibraries.put("engineType", 0);// 流程引擎类型
			macroLibraries.put("operateType", "new");
			macroLibraries.put("versionStatus", 0);
			macroLibraries.put("versionName",
					I18nRes.findValue("_bpm.platform", ProcessDefVersionUtil.getVersionName(0)));
		} else {
			macroLibraries.put("editable", getDesignerEditStatus(processDefinition, macroLibraries, extendJson)
					? "0"
					: "1");
			macroLibraries.put("engineType", String.valueOf(processDefinition.getEngineType()));
			macroLibraries.put("operateType", "edit");
			macroLibraries.put("versionStatus", processDefinition.getVersionStatus());
			macroLibraries.put("versionName", I18nRes.findValue("_bpm.platform",
					ProcessDefVersionUtil.getVersionName(processDefinition.getVersionStatus())));
		}
		macroLibraries.put("checkoutstate", "IDLE");

		macroLibraries.put("extend", extendJson.toString());

		StringBuilder bpmnElementConst = new StringBuilder();

		// Exposes every public field of BPMNConstant to the page as a JavaScript string variable,
		// so the front end uses the same element names; a field X holding "y" becomes the line var
		// X = "y";. field.get ignores its argument for static fields, and a field that cannot be
		// read is printed and skipped.
		Class constantsClass = BPMNConstant.class;
		Field[] fields = constantsClass.getFields();
		for (Field field : fields) {
			try {
				bpmnElementConst.append("var ").append(field.getName()).append(" = \"")
						.append(field.get(field.getName())).append("\";\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} // 这里将BPMN定义字段读入到前台页面，使前台页面的字段定义统一
		macroLibraries.put("bpmnElementConst", bpmnElementConst);
		macroLibraries.put("random", "");
		macroLibraries.put("BPMNSupport", AWSServerEngineConfiguration.getEngineBPMNSupport());
		macroLibraries.put("BPMNLevel0", AWSServerEngineConfiguration.getEngineBPMNLevel0());
		macroLibraries.put("BPMNLevel1", AWSServerEngineConfiguration.getEngineBPMNLevel1());
		macroLibraries.put("BPMNLevel2", AWSServerEngineConfiguration.getEngineBPMNLevel2());
		initBPMNImpList(macroLibraries);
		// 判断BPA应用是否存在
		boolean hasActiveBPA = false;
		// BPA counts as present when an app context exists for it; unlike other add-ons here,
		// activity is not checked.
		AppAPI appApi = SDK.getAppAPI();
		AppContext appContext = appApi.getAppContext("com.evvalio.apps.coe.bpa");
		if (appContext != null) {
			hasActiveBPA = true;
		}
		macroLibraries.put("hasActiveBPA", hasActiveBPA);

		String processDesignerOpenByTab = SDK.getAppAPI().getProperty("_bpm.portal", "processDesignerOpenByTab");
		macroLibraries.put("processDesignerOpenByTab", processDesignerOpenByTab);

		String processdeftpl_js = "";
		// The properties-template script and stylesheet are injected only when that add-on is both
		// installed and active.
		if (SDK.getAppAPI().isInstalled("com.evvalio.apps.addons.propertiestpl")
				&& SDK.getAppAPI().isActive("com.evvalio.apps.addons.propertiestpl")) {
			processdeftpl_js = "<script type='text/javascript' charset='UTF-8' src='../apps/com.evvalio.apps.addons.propertiestpl/js/com.evvalio.apps.addons.tpl.properties.js'></script>";

			processdeftpl_js += "<link rel=\"stylesheet\" href=\"../apps/com.evvalio.apps.addons.propertiestpl/css/com.evvalio.apps.addons.tpl.properties.css\">";
		}
		macroLibraries.put("processdeftpl_js", processdeftpl_js);

		boolean isManageProperties = false;
		// Only an existing definition linked to a PAL repository record gets the
		// managed-properties view.
		if (!isNew) {
			PALRepositoryQueryAPIManager queryManager = PALRepositoryQueryAPIManager.getInstance();
			String plid = queryManager.queryPlIdByPlAwsId(processDefinition.getId());
			if (!UtilString.isEmpty(plid)) {
				PALRepository palRepository = new PALRepository();
				PALRepositoryModel plModel = palRepository.getInstance(plid);
				if (plModel != null) {
					isManageProperties = true;
				}
			}
		}
		macroLibraries.put("isManageProperties", isManageProperties);

		// 判断当前用户是否可以直接发起X流程
		boolean isStartPermission = false;
		// New definitions pass their id and existing ones their version id; for the create page
		// the id is empty, which yields true.
		isStartPermission = isStartPermission(isNew ? processDefinition.getId() : processDefinition.getVersionId());
		macroLibraries.put("isStartPermission", isStartPermission);

	}

	/**
	 * True means starting the process is not restricted: no permission-list assignment and no
	 * process-start access-control entry exist for the version id. An empty id is treated as
	 * unrestricted.
	 */
	private boolean isStartPermission(String processDefVersionId) {
		if (processDefVersionId.equals("")) {
			return true;
		} else {
			List<PermissionListModel> processPermissionAssnList = PermissionListCache
					.getProcessPermissionAssnListByProcessDefId(processDefVersionId);
			Iterator acIterator = AccessControlCache.getACList(ProcessStartACCM.resourceType, processDefVersionId);
			if ((processPermissionAssnList.size() > 0) || (acIterator.hasNext())) {
				return false;
			} else
				return true;
		}
	}

	/**
	 * 保存历史版本流程到新建流程中
	 * 
	 * @param appId
	 * @param processDefId
	 * @param operateType
	 * @return String
	 */
	public String restoreVersion(String appId, String processDefId, String operateType) {
		// Restores a history version as a new definition. operateType is split on "|" and needs at
		// least three fields: the third is the version to read and the second is passed to
		// getLatestVersion. For example "restoreversion|g|3" with latest version 5 saves version
		// 3's content under a new id with "newversion|g|5". Missing fields or a failed save end in
		// the generic catch as an error response.
		ResponseObject ro = ResponseObject.newOkResponse().msg("");

		String data = "";
		BPMNFile bpmnFile = BPMNFile.getInstance(appId, processDefId);
		Definitions definitions = null;
		try {
			int varsionNo = Integer.parseInt(operateType.split("\\|")[2]);
			definitions = bpmnFile.parseBPMN(operateType, varsionNo);
			int maxProcessVer = ProcessDesignDaoFactory.createProcessDef()
					.getLatestVersion(appId, operateType.split("\\|")[1]);
			// 新版本号取数据库中该流程的最大版本号
			String newOperateType = "newversion|" + operateType.split("\\|")[1] + "|" + maxProcessVer;
			data = new BpmnToJson().getJsonString(definitions);
			String newProcessDefId = UUIDGener.getObjectId();
			JSONObject define = JSONObject.parseObject(data);
			// The uuid inside the JSON is replaced so it matches the new id given to save.
			if (!operateType.equals("")) {
				// 使用新的流程ID
				define.put("uuid", newProcessDefId);
			}
			// save returns a serialized ResponseObject; only its "data" object is passed back,
			// wrapped in this response.
			String result = JSONObject.parseObject(save(appId, newProcessDefId, newOperateType, define.toString(), true,
					"")).getJSONObject("data").toString();
			ro.setData(JSONObject.parseObject(result));
			return ro.toString();
		} catch (BPMNDefException e) {
			ro.err();
			ro.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
			return ro.toString();
		} catch (Exception e) {
			ro.err();
			ro.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
			return ro.toString();
		}
	}

	/**
	 * The quota is checked only when operateType starts with "newversion", because only that load
	 * leads to a new definition; at or above the quota an error response is returned without
	 * reading the file.
	 */
	public String getDefine(String appId, String processDefId, String operateType, int historyVersionNo) {
		String data = "";
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		ResponseObject responseObject = ResponseObject.newOkResponse().msg("");
		// 判断流程数是否超最大配额，是则返回错误提示
		int activeDefSize = ProcessDefCache.getInstance().getActiveDefs().size();
		int maxDefSize = Quota.getMaxprocess();
		if (!UtilString.isEmpty(operateType) && operateType.startsWith("newversion")) {
			if (activeDefSize >= maxDefSize) {
				responseObject.err();
				responseObject.setData(
						JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(new AWSQuotaException(I18nRes.findValue("_bpm.platform", "流程数超出最大配额")))));
				return responseObject.toString();
			}
		}
		return getDefineJSONObject(appId, processDefId, operateType, historyVersionNo).toString();
	}

	/**
	 * Reads the BPMN file and converts it to designer JSON. A "restoreversion" operateType takes
	 * the version from its third "|" field and ignores historyVersionNo; otherwise
	 * historyVersionNo is used. Parse errors become an error response carrying BPMNErrorUtil's
	 * JSON.
	 */
	public ResponseObject getDefineJSONObject(String appId, String processDefId, String operateType,
			int historyVersionNo) {
		ResponseObject responseObject = ResponseObject.newOkResponse().msg("");

		BPMNFile bpmnFile = BPMNFile.getInstance(appId, processDefId);
		Definitions definitions = null;
		try {
			if (operateType != null && operateType.startsWith("restoreversion")) {
				int versionNo = Integer.parseInt(operateType.split("\\|")[2]);
				definitions = bpmnFile.parseBPMN(operateType, versionNo);
			} else {
				definitions = bpmnFile.parseBPMN(operateType, historyVersionNo);
			}
		} catch (BPMNDefException e) {
			e.printStackTrace();
			responseObject.err();
			responseObject.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
			return responseObject;
		} catch (Exception e) {
			e.printStackTrace();
			responseObject.err();
			responseObject.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
			return responseObject;
		}
		JSONObject define = new BpmnToJson().getJsonObject(definitions);
		// 有操作类型时使用新的流程ID
		if (operateType != null && !operateType.equals("")) {
			define.put("uuid", UUIDGener.getObjectId());
		}
		responseObject.setData(define);
		return responseObject;
	}

	/**
	 * Saves designer JSON through BPMNIO. Managed models are refused with AWSForbiddenException.
	 * The model is read before saving, so null means this id has not been stored yet. A "failure"
	 * result is returned as data without the start-permission flag or the save event.
	 */
	public String save(String appId, String processDefId, String op, String define, boolean isAjax, String drawMessage) {
		ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);
		if (ManagedControl.getInstance().isManaged(model)) {
			throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform","模型受管操作被拒绝"));
		}
		// The first save of an id creates the definition (a new process, a new version, a
		// restored or imported one), so it is held to the same quota as the create page.
		if (model == null && isOverProcessQuota()) {
			// Thrown instead of returned, so callers such as restoreVersion turn it into their own
			// error response.
			throw new AWSQuotaException(I18nRes.findValue("_bpm.platform", "流程数超出最大配额"));
		}

		ResponseObject responseObject = ResponseObject.newOkResponse();
		String result = BPMNIO.saveJsonToBPMNFile(getContext(), appId, processDefId, op, define, isAjax, drawMessage);
		JSONObject jsonObject = JSONObject.parseObject(result);
		if (jsonObject.containsKey("result") && "failure".equals(jsonObject.getString("result"))) {
			responseObject.setData(jsonObject);
			return responseObject.toString();
		}
		// 判断是否有启动权限
		boolean isStartPermission = isStartPermission(model !=null ? model.getVersionId():processDefId);
		jsonObject.put("isStartPermission", isStartPermission);

		// Notifies the job handling that this definition changed; it runs only after a save that
		// did not report failure.
		ProcessJobUtil.onProcessSaveEvent(processDefId);

		responseObject.setData(jsonObject);
		return responseObject.toString();
	}

	/**
	 * Whether the active definitions already reach the licence's quota of processes.
	 */
	private static boolean isOverProcessQuota() {
		// With 50 active definitions and a quota of 50 this is already true, so a 51st is blocked.
		return ProcessDefCache.getInstance().getActiveDefs().size() >= Quota.getMaxprocess();
	}

	/**
	 * 对当前文件进行校验，校验后结果作为JSON传给前台页面
	 *
	 * @param processDefId
	 * @return String
	 */
	public String bpmnValidate(String appId, String processDefId, String define) {
		// The success message is preset; on either exception the message becomes the failure text
		// and the data holds BPMNErrorUtil's error JSON for the page's validation list.
		ResponseObject responseObject = ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform","文件校验成功"));
		String result = "";
		try {
			result = BPMNIO.validateBPMNFile(getContext(), appId, processDefId, define);
			responseObject.setData(JSONObject.parseObject(result));
			return responseObject.toString();
		} catch (BPMNDefException e) {
			e.printStackTrace();
			responseObject.err(I18nRes.findValue("_bpm.platform","文件校验失败请查看右侧校验信息列表。") + "。");
			responseObject.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
			return responseObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
			responseObject.err(I18nRes.findValue("_bpm.platform","文件校验失败请查看右侧校验信息列表。") + "。");
			responseObject.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
			return responseObject.toString();
		}
	}

	public String viewBPMNXMLText(String processDefId, String define) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// The XML is produced from the posted JSON and returned under "xml".
		String xml = BPMNIO.getProcessBPMNXMLText(getContext(), processDefId, define);
		ro.put("xml", xml);
		return ro.toString();
	}

	/**
	 * 获取流程大图
	 *
	 * @param processDefId
	 * @return 图片uri
	 */
	public String loadBigImage(String appId, String processDefId, int historyVer) {
		String url = "";
		try {
			// Any failure is printed and leaves the URL as an empty string.
			url = BPMNIO.getBPMNDiagramUrl(appId, processDefId, 1, getContext().getSessionId(), historyVer);
		} catch (AWSException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * 获取流程小图
	 *
	 * @param processDefId
	 * @return 图片uri
	 */
	public String loadSmalliImage(String appId, String processDefId, int historyVer) {

		// historyVer 0 names the current image; otherwise the version is put before the suffix, so
		// "p1" with version 3 gives "p1_3_small.png" and version 0 gives "p1_small.png".
		String name = processDefId + (historyVer == 0 ? "" : "_" + historyVer) + "_small.png";

		return getImagelUrl(appId, processDefId, name);
	}

	private String getImagelUrl(String appId, String processDefId, String fileName) {
		// Builds a download URL for the image inside the app resource profile, under "bpmnimg" and
		// the definition id.
		DCContext dc = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "!appresource"),
				appId, "bpmnimg", processDefId, fileName);
		return dc.getDownloadURL();
	}

	/**
	 * 根据propertyType获取对应的属性编辑面板html
	 *
	 * @param appId
	 * @param propertyType
	 * @param operateType
	 * @param processDefId
	 *            流程ID
	 * @param elementId
	 *            当前选中元素ID
	 */
	public String getPropertiesPage(String appId, String propertyType, String operateType, String processDefId,
			String elementId, String extendParmaJson, String activeTabId) {
		// The extra parameters arrive JavaScript-escaped and are unescaped before the factory's
		// panel for propertyType builds the HTML.
		return PropertiesWebFactory.creator(getContext(), appId, propertyType, operateType, activeTabId)
				.getPropertiesPage(processDefId, elementId, JavascriptEscape.unescape(extendParmaJson));
	}

	/**
	 * 查找父流程中存在对当前流程的子流程引用的usertask
	 *
	 * @param appId
	 * @param processDefId
	 *            流程ID
	 */
	public String getParentProcessUsertaskJson(String appId, String processDefId) {
		// Finds the definitions of the app whose call activities point to processDefId and lists
		// every user task of those parents. The target id of each call activity is evaluated as an
		// @-script through the rule API before comparing. A parent with two matching call
		// activities is added twice, so its tasks then appear twice.
		List<ProcessDefinition> parentProcessDefs = new ArrayList<ProcessDefinition>();
		Iterator<ProcessDefinition> processDefList = ProcessDefCache.getInstance().getListByApp(appId).values()
				.iterator();
		ProcessDefinition processDefinition = null;
		while (processDefList.hasNext()) {
			processDefinition = processDefList.next();
			List<ActivityModel> activityModels = processDefinition.getTaskList();
			for (ActivityModel activityModel : activityModels) {
				if (activityModel instanceof CallActivityModel) {
					CallActivityModel callActivityModel = (CallActivityModel) activityModel;
					CallActivityUtil callUtil = new CallActivityUtil(callActivityModel);
					if (processDefId.equals(SDK.getRuleAPI().executeAtScript(callUtil.getSubProcessDefId()))) {
						parentProcessDefs.add(processDefinition);
					}
				}
			}
		}
		JSONArray array = new JSONArray();
		int size = parentProcessDefs.size();
		for (int j = 0; j < size; j++) {
			ProcessDefinition pd = parentProcessDefs.get(j);
			List<UserTaskModel> userTaskModels = pd.getUserTaskList();
			UserTaskModel userTaskModel = null;
			int tsize = userTaskModels.size();
			for (int i = 0; i < tsize; i++) {
				userTaskModel = userTaskModels.get(i);
				JSONObject json = new JSONObject();
				json.put("label", pd.getName());
				json.put("value", userTaskModel.getId());
				// Each entry pairs the parent's name as label with a user task id as value.
				array.add(json);
			}

		}
		ResponseObject obj = ResponseObject.newOkResponse().msg("");

		obj.setData(array);
		return obj.toString();
	}

	/********************************************************************************** 开始获取历史版本信息 */
	/**
	 * 返回历史版本
	 *
	 * @param processDefId
	 * @return
	 */
	public String historyVersions(String appId, String processDefId) {
		// Returns the version list plus a map from the current user's id to that user's name.
		JSONObject json = new JSONObject();
		JSONArray versions = new JSONArray();

		versions = this.getVersionsJAFromPath(appId, processDefId);

		JSONObject users = new JSONObject();
		UserModel model = UserCache.getModel(getContext().getUID());

		users.put(getContext().getUID(), model.getUserName());

		json.put("users", users);
		json.put("versions", versions);

		ResponseObject ro = ResponseObject.newOkResponse().msg("");
		ro.setData(json);

		return ro.toString();
	}

	/**
	 * Gives the same "users" and "versions" entries as historyVersions, as a plain map for
	 * server-side callers.
	 */
	public Map<String, Object> getHistoryVersions(String appId, String processDefId) {
		JSONObject json = new JSONObject();
		JSONArray versions = new JSONArray();
		versions = this.getVersionsJAFromPath(appId, processDefId);
		JSONObject users = new JSONObject();
		Map<String, Object> map = new HashMap<String, Object>();

		UserModel model = UserCache.getModel(getContext().getUID());
		users.put(getContext().getUID(), model.getUserName());
		map.put("users", users);
		map.put("versions", versions);

		ResponseObject ro = ResponseObject.newOkResponse().msg("");
		ro.setData(json);
		return map;
	}

	/**
	 * Lists history versions from the definition's folder. A .draw file counts only if a .bpmn
	 * file with the same base name exists. Draw files are sorted with BPMNFileVersionDESC, then
	 * fed to putItemToArray from last to first; since each item is inserted at index 0, the final
	 * array keeps the sorted order.
	 */
	private JSONArray getVersionsJAFromPath(String appId, String processDefId) {
		String rootPath = BPMNFileUtil.getBPMNFileRealpath(appId, processDefId);
		JSONArray itemArray = new JSONArray();
		File fileDir = new File(rootPath);
		File[] historyfiles = fileDir.listFiles(new BPMNFileFilter().new HistoryFilter());
		List<String> bpmnFileList = new ArrayList<String>();
		List<File> drawFileList = new ArrayList<File>();

		// 遍历所有历史文件
		if (!UtilString.isEmpty(historyfiles)) {
			for (File file : historyfiles) {
				// 先获取bpmn文件列表
				if (file.getName().endsWith(".bpmn") && file.exists()) {
					String key = file.getName().substring(0, file.getName().lastIndexOf("."));
					bpmnFileList.add(key);
				}
				// 再获取draw列表
				if (file.getName().endsWith(".draw")) {
					drawFileList.add(file);
				}
			}
			// 对获取的draw文件列表进行排序
			Collections.sort(drawFileList, new FileComparator.BPMNFileVersionDESC());
			// 对获取的draw文件列表进行过滤
			List<String> processDefNames = new ArrayList<String>();
			if (drawFileList != null && drawFileList.size() > 0) {
				for (File file : drawFileList) {
					String key = file.getName().substring(0, file.getName().lastIndexOf("."));
					if (bpmnFileList.contains(key)) {
						processDefNames.add(file.getName());
					}
				}
			}
			// 将文件按照版本排倒序
			if (processDefNames.size() > 0) {
				int size = processDefNames.size();
				// Going backwards lets each new item be compared with the one inserted just before
				// it, which is its neighbour in the sorted list.
				for (int i = size - 1; i >= 0; i--) {
					putItemToArray(rootPath, itemArray, processDefNames.get(i));
				}
			}
		}

		return itemArray;
	}

	/**
	 * isAC is true when at least one access-control entry of type "platform.process" exists for
	 * this id; only the data part of the response is returned.
	 */
	public String getAccessSecurity(String processDefId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		Iterator<AccessControlModel> acList = AccessControlCache.getACList("platform.process", processDefId);

		boolean isAC = false;
		if (acList.hasNext()) {
			isAC = true;
		}
		JSONObject json = new JSONObject();
		json.put("isAC", isAC);
		ro.setData(json);
		return ro.toDataString();
	}

	/**
	 * Reads one .draw file as JSON and prepends it; a missing or unparsable file adds nothing.
	 */
	private void putItemToArray(String rootPath, JSONArray itemArray, String processDefName) {
		UtilFile uf = new UtilFile(rootPath + processDefName);
		if (!uf.exists()) {
			return;
		}
		String itemStr = uf.readStrUTF8();

		JSONObject item = UtilSerialize.parseObject(itemStr);
		if (item == null) {
			return;
		}
		// The first four characters are dropped; of the rest, the text between the last "_" and
		// the last "." is the versionId, so a remainder of "p1_7.draw" gives "7" and one without
		// "_" gives "0".
		String tmpProcessDefName = processDefName.substring(4);
		String fileNameVersionId = tmpProcessDefName.indexOf("_") == -1 ? "0" : tmpProcessDefName
				.substring(tmpProcessDefName.lastIndexOf('_') + 1, tmpProcessDefName.lastIndexOf('.'));
		item.put("versionId", fileNameVersionId);
		item.put("filePath", rootPath + processDefName);

		String updateTimeFormat = "yyyy-MM-dd HH:mm:ss";
		// The first element is the previous item; its file is read again for updateTime and the
		// absolute gap is printed with Joda-Time, where zero fields are usually omitted, so
		// 10:00:00 to 12:30:05 prints as 2时30分5秒.
		if (itemArray.size() != 0) {
			JSONObject json = itemArray.getJSONObject(0);
			String filePath = json.getString("filePath");

			UtilFile olderFile = new UtilFile(filePath);
			String olderItemStr = olderFile.readStrUTF8();

			JSONObject olderItem = UtilSerialize.parseObject(olderItemStr);

			DateTime dateTime = new DateTime(UtilDate.getTimes(item.getString("updateTime"), updateTimeFormat));
			DateTime lastDateTime = new DateTime(UtilDate.getTimes(olderItem.getString("updateTime"), updateTimeFormat));

			PeriodFormatter periodFormatter = (new PeriodFormatterBuilder()).appendYears().appendSuffix("年")
					.appendMonths().appendSuffix("月").appendDays().appendSuffix("日").appendHours().appendSuffix("时")
					.appendMinutes().appendSuffix("分").appendSeconds().appendSuffix("秒").toFormatter();
			Period period = null;
			// Start and end are ordered so the Period is never negative, whichever file is newer.
			if (lastDateTime.getMillis() - dateTime.getMillis() > 0) {
				period = new Period(dateTime, lastDateTime);
			} else {
				period = new Period(lastDateTime, dateTime);
			}
			item.put("interval", periodFormatter.print(period));
			// Only the element at the head keeps filePath, because the next comparison reads just
			// that one.
			json.remove("filePath");

		}
		// Adds a display alias of updateTime, parsed with the same yyyy-MM-dd HH:mm:ss pattern.
		item.put("updateTimeAlias",
				UtilDate.getAliasDatetime(new Timestamp(UtilDate.getTimes(item.getString("updateTime"), updateTimeFormat))));
		item.put("updateTime", item.getString("updateTime"));

		// Inserting at the front puts this item at the head for the next call.
		itemArray.add(0, item);
	}

	/**
	 * A versionId equal to the definition id edits the current "<id>.draw"; any other value edits
	 * "<id>_<versionId>.draw". A path resolving outside the definition's folder returns "-1"
	 * without writing.
	 */
	public String updateVersionRemark(String appId, String processDefId, String versionId, String remark) {
		String versionNo = "";
		if (!processDefId.equals(versionId)) {
			versionNo = "_" + versionId;
		}
		String rootPath = BPMNFileUtil.getBPMNFileRealpath(appId, processDefId);
		String path = rootPath + processDefId + versionNo + ".draw";
		if (!isInsideFolder(rootPath, path)) {
			return "-1";
		}
		return this.updateVersionRemarkForPath(path, remark);
	}

	/**
	 * Compares canonical paths, so ".." steps are resolved first; the trailing separator stops
	 * "/a/bc" from counting as inside "/a/b". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private String updateVersionRemarkForPath(String path, String newremark) {
		// The lock is this handler object, so only remark updates made through the same instance
		// wait for each other.
		synchronized (this) {
			UtilFile uf = new UtilFile(path);
			String jsonStr = uf.readStrUTF8();
			// An empty file is left as it is, yet "1" is still returned.
			if (!jsonStr.equals("")) {
				JSONObject json = JSONObject.parseObject(jsonStr);
				// 备注以最新编辑为准
				json.put("remark", newremark);
				uf.writeUTF8(json.toString());
			}
		}
		return "1";
	}

	public String updateCheckOutState(String appId, String processDefId, String state, String closeUser) {
		// Returns "1" when DesignerFileUtil reports the state change succeeded and "-1" otherwise.
		boolean f = DesignerFileUtil.modifyCheckoutState(appId, processDefId, state, closeUser);
		if (f) {
			return "1";
		}
		return "-1";
	}

	public String getCheckoutRight(String appId, String processDefId) {
		// Takes or refreshes the checkout for the current user and client IP.
		boolean f = DesignerFileUtil.createOrUpdateCheckFile(appId, processDefId, getContext().getUID(),
				getContext().getClientIP());
		if (f) {
			return "1";
		}
		return "-1";
	}

	// 获取签出信息
	public String getCheckOutInfo(String appId, String processDefId) {
		// A definition not in the cache reports version status 0 next to the checkout record.
		ProcessDefinition process = ProcessDefCache.getInstance().getModel(processDefId);
		int versionStatus = 0;
		if (process != null) {
			versionStatus = process.getVersionStatus();
		}
		JSONObject data = new JSONObject();
		ResponseObject ro = ResponseObject.newOkResponse().msg("");
		data.put("checkoutJSON", JSON.parseObject(DesignerFileUtil.getCheckoutInfo(appId, processDefId)));
		data.put("versionStatus", versionStatus);
		ro.setData(data);
		return ro.toString();
	}

	// 验证用户ID是否存在
	public String checkUser(String userIds) {
		String msg = "";
		// An empty result means all ids are valid users; otherwise the space-separated unmatched
		// ids are checked as roles, and only those that are neither go into the warning. For "r1
		// x" where r1 is a role, users becomes "x " and the response turns into a warning; isExist
		// is true either way.
		String result = SDK.getORGAPI().validateUsers(userIds);
		ResponseObject ro = ResponseObject.newOkResponse().msg(msg);
		boolean isExist = false;
		String users = "";
		if (result.equals("")) {
			isExist = true;
		} else {
			String[] roles = result.split(" ");
			for (int i = 0; i < roles.length; i++) {
				RoleModel role = RoleCache.getModel(roles[i]);
				if (role == null) {
					users += roles[i] + " ";
				}
			}
			if (users.length() > 0) {
				msg = I18nRes.findValue("_bpm.platform","用户或者角色") + "[" + users.trim() + "]" + I18nRes.findValue("_bpm.platform","不存在请重新输入");
				ro.msg(msg);
				ro.warn();
			}
			isExist = true;
		}
		JSONObject info = new JSONObject();
		info.put("isExist", isExist);
		info.put("user", users);
		ro.setData(info);
		return ro.toString();
	}

	/**
	 * Refuses node deletion in order: open tasks, then finished history tasks, then tasks in
	 * archived partitions; the first hit returns a warning, and with none the plain OK response is
	 * returned.
	 */
	public String removeNodeCheck(String appId, String processDefId, String elementId, String nodeType) {
		ResponseObject ro = ResponseObject.newOkResponse();

		// 增加节点待办数量判定--当前待办、归档、归档之后的待办实例都需要判定
		long count = SDK.getTaskQueryAPI().processDefId(processDefId).activityDefId(elementId).count();
		if (count > 0) {
			ro.warn(I18nRes.findValue("_bpm.platform","节点已经存在活动任务实例不允许删除。建议在新的流程版本上执行该类操作。") + "。");
			return ro.toString();
		}

		long historyCount = SDK.getHistoryTaskQueryAPI().processDefId(processDefId).activityDefId(elementId).count();
		if (count == 0 && historyCount > 0) {
			// 说明待办已经走完了
			ro.warn(I18nRes.findValue("_bpm.platform","节点已经存在历史任务实例不允许删除。建议在新的流程版本上执行该类操作。") + "。");
			return ro.toString();
		}

		// An id is found only when history tasks of this node exist in an archived partition; its
		// "subject" names that archive in the warning.
		String id = SADUtil.getExistData((SADSupport) SDK.getHistoryTaskQueryAPI().processDefId(processDefId)
				.activityDefId(elementId));
		if (!(UtilString.isEmpty(id))) {
			// 说明待办已经归档
			ro.warn(I18nRes.findValue("_bpm.platform","节点在归档") + "["
					+ SDK.getSADAPI().getPartition(id).get("subject") + "]"
					+ I18nRes.findValue("_bpm.platform","存在历史任务实例") + "，" + I18nRes.findValue("_bpm.platform","不允许删除。建议在新的流程版本上执行该类操作。") + "。");
			return ro.toString();
		}
		return ro.toString();
	}

	/***********************************************
	 * 复制流程
	 */
	public String copyProcessDef(String appId, String sourceProcessDefId, String newFlowName, String newProcessGroupId,
			String newGroupName, String categoryName, String managed) {
		// Copies a definition's BPMN file into a new definition. At or above the quota an error
		// with an empty newProcessDefId is returned without copying. An empty group id gets a
		// freshly generated group; category and managed flag are only passed when non-empty. A
		// RuntimeException from the copy becomes the error message, and newProcessDefId stays "".
		ResponseObject ro = ResponseObject.newOkResponse();
		// A copy is a new definition: the quota of the create page applies.
		if (isOverProcessQuota()) {
			ro.err(I18nRes.findValue("_bpm.platform", "流程数超出最大配额"));
			ro.put("newProcessDefId", "");
			return ro.toString();
		}
		CopyBPMNFile cp = new CopyBPMNFile();
		Map<String, String> params = new HashMap<String, String>();
		params.put("processName", newFlowName);
		params.put("processGroupId", UtilString.isEmpty(newProcessGroupId) ? UUIDGener.getObjectId() : newProcessGroupId);
		params.put("processGroupName", newGroupName);
		params.put("appId", appId);
		if (!UtilString.isEmpty(categoryName)) {
			params.put("categoryName", categoryName);
		}
		if (!UtilString.isEmpty(managed)) {
			params.put("isManaged", managed);
		}
		// The copy starts at status 0 and open, owned by the current user, with create and update
		// time set to the same moment.
		params.put("versionStatus", String.valueOf(0));
		params.put("isClosed", String.valueOf(false));
		params.put("createUser", getContext().getUID());
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = formatter.format(date);
		params.put("createTime", time);
		params.put("updateUser", getContext().getUID());
		params.put("updateTime", time);

		String newProcessDefId = "";
		try {
			newProcessDefId = cp.copyBpmnFile(sourceProcessDefId, params);
		} catch (RuntimeException e) {
			ro.err(ExceptionUtil.getMessage(e));
		}
		ro.put("newProcessDefId", newProcessDefId);

		return ro.toString();
	}

}
