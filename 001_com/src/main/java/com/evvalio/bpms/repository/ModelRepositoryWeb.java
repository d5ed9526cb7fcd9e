/*
 * Backs the model-repository console by building HTML fragments, merged page templates and JSON or
 * ResponseObject strings for business object (BO), form, data-window, process and dictionary
 * models. It also copies, searches, grants administration over, transfers and re-categorises those
 * models. An instance is bound to the UserContext held in _me, which supplies the session id used
 * in page macros and the UID used for search visibility and administrator checks. Copy requests
 * enter through copyModel, which dispatches to copyBOModel, copyFormModel or copyDWModel. Each of
 * those clones a cached model, applies overrides from the extendParams map, stores the clone and
 * may then repoint process user tasks or navigation entries at it. Outcomes travel back as the
 * ok/err state and msg text of a serialized ResponseObject.
 */
package com.evvalio.bpms.repository;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.search.BOSearch;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.web.BOBaseDataTabWeb;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessSearch;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.modeler.util.CopyBPMNFile;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.search.DictionarySearch;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelHelper;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationFunction;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.dao.AWSDWDaoFactory;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.search.DWSearch;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.dao.FormDaoFactory;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.search.FormSearch;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.design.util.FormTemplateUtil;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSQuotaException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelRepositoryWeb {
	/**
	 * Current user's context, read through getSessionId for page macros and getUID for searches
	 * and permission checks; it stays null when the no-argument constructor is used.
	 */
	private UserContext _me;

	public ModelRepositoryWeb(UserContext me) {
		this._me = me;
	}

	/**
	 * Leaves _me null, so any method that calls a getter on _me throws NullPointerException on an
	 * instance built this way. These include getSIDFlag and the page builders that use it,
	 * getSearchModelDataToJSON and updateCategory.
	 */
	public ModelRepositoryWeb() {

	}

	/**
	 * Static pass-through to AMCAPIManager, usable without a user context because it takes the uid
	 * explicitly.
	 */
	public static List<AppContext> getVisibleInstalledApps(String uid) {
		return AMCAPIManager.getVisibleInstalledApps(uid);
	}

	/**
	 * Static pass-through like the one above, returning the development and management apps
	 * visible to uid.
	 */
	public static List<AppContext> getVisibleInstalledDevAndManagementApps(String uid) {
		return AMCAPIManager.getVisibleInstalledDevAndManagementApps(uid);
	}

	/**
	 * Picks the copy routine by upper-casing modelType, so "bo", "Bo" and "BO" all reach
	 * copyBOModel, and FM and DW work the same way. Any other value produces an error response
	 * with a localized message. A null modelType throws NullPointerException from toUpperCase.
	 */
	public String copyModel(String appId, String modelType, String modelId, Map extendParams) {
		ResponseObject ro = ResponseObject.newOkResponse();
		if (modelType.toUpperCase().equals("BO")) {
			return copyBOModel(modelId, extendParams);
		} else if (modelType.toUpperCase().equals("FM")) {
			return copyFormModel(modelId, extendParams);
		} else if (modelType.toUpperCase().equals("DW")) {
			return copyDWModel(modelId, extendParams);
		} else {
			ro.err();
			ro.msg(I18nRes.findValue("_bpm.platform", "复制模型时提供的模型类型参数错误"));
		}
		return ro.toString();
	}

	/**
	 * Builds the copy dialog's field table and returns it as the msg of a ok response. The
	 * response starts in the err state, so the unknown-type branch only has to set a message. BMRP
	 * emits no fields but still reaches the ok path, with an empty fragment as its msg.
	 */
	public String getCopyModelPage(String modelType, String modelId, String category, String appid) {
		ResponseObject ro = ResponseObject.newErrResponse();
		ro.err();
		StringBuilder html = new StringBuilder();

		// 处理表单类型
		if (modelType.equals("BMForm")) {
			// A form id that is missing from FormCache gives a null model and a
			// NullPointerException on the title call below. The title has angle brackets replaced
			// because it is written as element text.
			FormModel model = FormCache.getInstance().getModel(modelId);
			html.append("<table class='awsui-ux'>");
			html.append("<tbody>");
			html.append("<tr><td class='awsui-ux-title'>")
					.append(I18nRes.findValue("_bpm.platform", "源模型"))
					.append("</td><td>")
					.append(model.getTitle().replace("<", "&lt;").replace(">", "&gt;"))
					.append("</td></tr>");
			html.append("<tr><td class='awsui-ux-title'>")
					.append(I18nRes.findValue("_bpm.platform", "表单名称"))
					.append("</td><td>"
							+ "<span class='required'>"
							+ "<input id ='reportTitle' name='reportTitle' class='txt' type='text'>"
							+ "</span></td></tr>");
			html.append("<tr><td class='awsui-ux-title'>")
					.append(I18nRes.findValue("_bpm.platform", "分类"))
					.append("</td><td>")
					.append(getSelectGroupName(model.getCategoryName(), appid))
					.append("</td></tr>");
			html.append("</tbody>");
			html.append("</table>");

		}

		// 处理BO类型
		else if (modelType.equals("BMBO")) {
			BOModel model = BOCache.getInstance().getModel(modelId);
			String lable = "";
			String entityExitValue = "";
			String length = "";
			// The prefix is looked up for the target app passed as appid, which is the same prefix
			// that copyBOModel later prepends for the copy's app.
			String tablePrefix = AppsAPIManager.getInstance().getAppContext(appid).getTablePrefix();
			// TABLE models show a read-only "BO_<prefix>_" part and every other entity type shows
			// "VIEW_<prefix>_". For example, prefix HR on a table gives BO_HR_ in front of the
			// name the user types.
			if (model.getEntityType().equals("TABLE")) {
				lable = I18nRes.findValue("_bpm.platform", "表名称");
				entityExitValue = "BO_" + tablePrefix + "_";
				length = "2";
			} else {
				lable = I18nRes.findValue("_bpm.platform", "视图名称");
				entityExitValue = "VIEW_" + tablePrefix + "_";
				length = "4";
			}
			html.append("<table class='awsui-ux'>");
			html.append("<tbody>");
			html.append("<tr><td class='awsui-ux-title'>")
					.append(I18nRes.findValue("_bpm.platform", "源模型"))
					.append("</td><td class=''>")
					.append(model.getName()).append("</td></tr>");
			// The read-only prefix box is display only, and the user types just the suffix into
			// entityName, which is capped at 20 characters. copyBOModel rebuilds the full name on
			// the server from the entity type and the app prefix.
			html.append("<tr><td class='awsui-ux-title'>")
					.append(lable)
					.append("</td><td>"
							+ "<input name='entityExit' id='entityExit' class='awsui-textbox' type='text' value='")
					.append(entityExitValue)
					.append("' readonly=\"readonly\">"
							+ "</td><td>"
							+ "<span class='required'>"
							+ "<input name='entityName' id='entityName' class='awsui-textbox' type='text' size='20' maxlength='20'>"
							+ "</span></td></tr>");
			html.append("<tr><td class='awsui-ux-title'>")
					.append(I18nRes.findValue("_bpm.platform", "标题"))
					.append("</td><td colspan=2>"
							+ "<span class='required'>"
							+ "<input id='entityTitle' name='entityTitle' class='awsui-textbox' type='text' size='35' maxlength='100'>"
							+ "</span>"
							+ "</td></tr>");
			html.append("<tr><td class='awsui-ux-title'>")
					.append(I18nRes.findValue("_bpm.platform", "分类"))
					.append("</td><td colspan=2>")
					.append(getSelectGroupName(model.getCategoryName(), appid))
					.append("</td></tr>");
			html.append("</tbody>");
			// The hidden boType field carries the source model's entity type along with the
			// dialog's submitted values.
			html.append("</table>").append(
					"<input type='hidden' name='boType' value='" + model.getEntityType() + "'/>");
		}
		else if (modelType.equals("BMRP")) {

		} else {
			ro.msg(I18nRes.findValue("_bpm.platform", "系统读取复制模型的页面时提供的模型类型参数错误"));
			return ro.toString();
		}

		// On success the generated HTML is carried in the msg field, not in a separate data field.
		ro.ok();
		ro.msg(html.toString());
		return ro.toString();

	}

	/**
	 * Emits one option per category of the app and marks the option equal to currentcategory as
	 * selected. If no category matches, nothing is marked and the first option shows.
	 * currentcategory must be non-null because equals is called on it.
	 */
	private String getSelectGroupName(String currentcategory, String appid) {
		StringBuilder selectGroupName = new StringBuilder();
		selectGroupName
				.append("<select id='newGroupName' name='newGroupName' class='awsui-select' style='width:316px;'>");
		ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appid);
		for (String c : cs) {
			selectGroupName.append("<option value='" + c + "'" + (currentcategory.equals(c) ? " selected" : "") + ">"
					+ c + "</option>");
		}
		selectGroupName.append("</select>");
		return selectGroupName.toString();
	}

	/**
	 * Throws AWSQuotaException before rendering anything when the developer service is not
	 * licensed. Otherwise it merges the sid hidden input, the session id and the app id for new
	 * models into the portal template.
	 */
	public String getAWSBizModelPortal(String createNewModelByAppId) {
		if (!Quota.isDeveloperService()) {
			throw new AWSQuotaException(I18nRes.findValue("_bpm.platform", "许可未授权该功能"));
		}
		Map<String, Object> macroLibraries = new HashMap();
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("sessionId", this._me.getSessionId());
		macroLibraries.put("createNewModelByAppId", createNewModelByAppId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.bm.portal.htm", macroLibraries);
	}

	/**
	 * Renders the form-creation wizard first with empty or zero defaults and then embeds the
	 * resulting HTML as formWizard in the navigation page. Both merges use the same macro map, so
	 * the navigation page also receives every wizard key as well as formWizard and subAdminPower.
	 */
	public String getAWSBizModelNavigation(String createNewModelByAppId) {
		Map<String, Object> macroLibraries = new HashMap();
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("sessionId", this._me.getSessionId());
		macroLibraries.put("createNewModelByAppId", createNewModelByAppId);
		macroLibraries.put("wizardOptionJs", FormDesignUtil.getWizardOptionsString(""));
		macroLibraries.put("formCount", Integer.valueOf(0));
		macroLibraries.put("mastFormItemId", Integer.valueOf(0));
		macroLibraries.put("subJson", "[]");
		macroLibraries.put("class", "class=\"awsui-wizard-content-item\"");
		// Stored as the string "true" or "false": true when the user is either a super master or a
		// system master.
		macroLibraries.put("isAdmin",
				String.valueOf((GradeSecurityUtil.isSuperMaster(this._me.getUID()))
						|| (GradeSecurityUtil.isSystemMaster(this._me.getUID()))));
		macroLibraries.put("hashStepName", "");
		macroLibraries.put("formDefId", "");
		macroLibraries.put("BoTypeGroupSelect", "[]");
		String formWizard = HtmlPageTemplate.merge("_bpm.platform", "console.m.form.createform.wizard.htm",
				macroLibraries);
		macroLibraries.put("formWizard", formWizard);
		// subAdminPower is "true" only when the processdeftpl app has a non-empty subAdminRole
		// property and the user holds that role; otherwise it is an empty string rather than
		// "false".
		String subAdminRole = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.processdeftpl", "subAdminRole");
		String subAdminPower = "";
		if ((!UtilString.isEmpty(subAdminRole)) && (RoleCache.confirmRole(this._me.getUID(), subAdminRole))) {
			subAdminPower = "true";
		}
		macroLibraries.put("subAdminPower", subAdminPower);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.bm.navigation.htm", macroLibraries);
	}

	/**
	 * Wraps only the first occurrence of query in a highlight span. Only str is upper-cased here,
	 * so query must already be upper case for the match to be case-insensitive. Because the pieces
	 * are cut from the original str, its casing is kept: str "Order Form" with query "FORM" gives
	 * index 6 and len 4, producing "Order <span class='awsui-search-highlight'>Form</span>". An
	 * empty query matches at index 0 and prepends an empty span.
	 */
	public String setHigheLight(String str, String query) {
		int index = str.toUpperCase().indexOf(query);
		int len = query.length();
		if (index > -1) {
			str = str.substring(0, index) + "<span class='awsui-search-highlight'>"
					+ str.substring(index, len + index) + "</span>"
					+ str.substring(len + index, str.length());
		}
		return str;
	}

	/**
	 * Runs the searches in a fixed order (BOs, BO fields, forms, processes, data windows, then the
	 * two dictionary kinds) and appends one row per kept hit to data. Each row has four parts:
	 * type, which is icon HTML plus a localized label; name, with the query highlighted; params,
	 * which describe the tree node to open; and path, which runs app > category > section. Paging
	 * is applied only after every search has run.
	 */
	public String getSearchModelDataToJSON(String appId, String query, int limit, int currentPage) {
		// currentPage is 1-based: page 3 with limit 20 gives start 40, so rows 40 to 59 are
		// returned.
		int start = (currentPage - 1) * limit;
		// The query is upper-cased once here so that every setHigheLight call below receives an
		// upper-case query.
		query = query.toUpperCase();
		JSONObject result = new JSONObject();
		JSONArray data = new JSONArray();

		this._me.getSessionId();
		String prefix = "000000000000000";
		int resultSize = 0;
		String cls = "";
		// A single map is reused for every search: each search fills it, its rows are built, and
		// it is cleared before the next search. Rows within a group therefore follow HashMap
		// iteration order and are not sorted.
		HashMap maps = new HashMap();
		BOSearch.getSearchBOResult(query, maps, this._me.getUID());
		for (Object cs : maps.entrySet()) {
			JSONObject boJson = new JSONObject();
			String type = "";
			BOModel model = (BOModel) ((Map.Entry) cs).getValue();
			if ((model.getEntityType().equals("VIEW")) && (model.getViewType().equals("BOVIEW"))) {
				cls = "BMBOVBOView";
			} else if ((model.getEntityType().equals("VIEW")) && (model.getViewType().equals("COMMON"))) {
				cls = "BMBOVCommon";
			} else {
				cls = "BMBO";
			}
			// The type label maps TABLE to the storage label and STRUCTURE to the structure label;
			// every other entity type, such as VIEW, gets the view label.
			if (model.getEntityType().equals("TABLE")) {
				type = "<i class='awsui-iconfont' style='color:#f5bd5e;font-size: 16px;vertical-align: middle;'>&#58898;</i>"
						+ I18nRes.findValue("_bpm.platform", "存储");
			} else if (model.getEntityType().equals("STRUCTURE")) {
				type = "<i class='awsui-iconfont' style='color:#9cc153;font-size: 16px;vertical-align: middle;'>&#59177;</i>"
						+ I18nRes.findValue("_bpm.platform", "结构");
			} else {
				type = "<i class='awsui-iconfont' style='color:#f48552;font-size: 16px;vertical-align: middle;'>&#xe7cc;</i>"
						+ I18nRes.findValue("_bpm.platform", "视图");
			}
			boJson.put("type", type);
			boJson.put("name", setHigheLight(model.getTitle(), query) + "&nbsp;(" + setHigheLight(model.getName(), query) + ")");

			JSONObject node = new JSONObject();
			// The tree icon class separates BO views (VIEW plus BOVIEW), common views (VIEW plus
			// COMMON), STRUCTURE models and everything else.
			if ((model.getEntityType().equals("VIEW")) && (model.getViewType().equals("BOVIEW"))) {
				node.put("iconCls", "treeBMBOVBOView");
				node.put("iconClsName", "treeBMBOVBOView");
			} else if ((model.getEntityType().equals("VIEW")) && (model.getViewType().equals("COMMON"))) {
				node.put("iconCls", "treeBMBOVCommon");
				node.put("iconClsName", "treeBMBOVCommon");
			} else if (model.getEntityType().equals("STRUCTURE")) {
				node.put("iconCls", "treeBMBOStructure");
				node.put("iconClsName", "treeBMBOStructure");
			} else {
				node.put("iconCls", "treeBMBO");
				node.put("iconClsName", "treeBMBO");
			}
			node.put("category", model.getCategoryName());
			node.put("id", prefix + model.getId());
			node.put("baseId", model.getId());
			node.put("type", "BMBO");
			node.put("name", model.getTitle());
			node.put("appid", model.getAppId());
			boJson.put("params", node);
			// The path for a BO hit is the app name, then the category, then the localized
			// storage-model section label.
			boJson.put("path",
					SDK.getAppAPI().getAppContext(model.getAppId()).getName() + " > " + model.getCategoryName() + " > "
							+ I18nRes.findValue("_bpm.platform", "存储模型"));
			data.add(boJson);
		}
		resultSize += maps.size();
		maps.clear();

		// 获取字段模型
		BOSearch.getSearchBOItemResult(query, maps, this._me.getUID());
		for (Object cs : maps.entrySet()) {
			JSONObject boItemJson = new JSONObject();

			BOItemModel model = (BOItemModel) ((Map.Entry) cs).getValue();
			// A field hit is shown as its owning BO: params point at the parent model and the path
			// ends with the parent's title. Hits whose parent is not in BOCache are left out of
			// data.
			BOModel metaModel = BOCache.getInstance().getModel(model.getBoModelId());
			if (metaModel != null) {
				boItemJson.put("type", "<i class='awsui-iconfont' style='color:#f6c77b;font-size: 16px;vertical-align: middle;'>&#59254;</i>"
						+ I18nRes.findValue("_bpm.platform", "字段"));
				boItemJson.put("name", setHigheLight(model.getName(), query) + "[" + setHigheLight(model.getTitle(), query) + "]");

				JSONObject node = new JSONObject();
				if ((metaModel.getEntityType().equals("VIEW")) && (metaModel.getViewType().equals("BOVIEW"))) {
					node.put("iconCls", "treeBMBOVBOView");
					node.put("iconClsName", "treeBMBOVBOView");
				} else if ((metaModel.getEntityType().equals("VIEW")) && (metaModel.getViewType().equals("COMMON"))) {
					node.put("iconCls", "treeBMBOVCommon");
					node.put("iconClsName", "treeBMBOVCommon");
				} else if (metaModel.getEntityType().equals("STRUCTURE")) {
					node.put("iconCls", "treeBMBOStructure");
					node.put("iconClsName", "treeBMBOStructure");
				} else {
					node.put("iconCls", "treeBMBO");
					node.put("iconClsName", "treeBMBO");
				}
				node.put("category", metaModel.getCategoryName());
				node.put("id", prefix + metaModel.getId());
				node.put("baseId", metaModel.getId());
				node.put("type", "BMBO");
				node.put("name", metaModel.getTitle());
				node.put("appid", metaModel.getAppId());
				boItemJson.put("params", node);

				boItemJson.put("path",
						SDK.getAppAPI().getAppContext(metaModel.getAppId()).getName() + " > " + metaModel.getCategoryName() + " > "
								+ I18nRes.findValue("_bpm.platform", "存储模型") + " > " + metaModel.getTitle());
				data.add(boItemJson);
			}
		}
		resultSize += maps.size();
		maps.clear();

		// 获取表单模型
		FormSearch.getSearchResult(query, maps, this._me.getUID());
		for (Object entry : maps.entrySet()) {
			JSONObject formJson = new JSONObject();
			FormModel model = (FormModel) ((Map.Entry) entry).getValue();
			formJson.put("type", "<i class='awsui-iconfont' style='color:#57c6bc;font-size: 16px;vertical-align: middle;'>&#xe706;</i>"
					+ I18nRes.findValue("_bpm.platform", "表单"));
			formJson.put("name", setHigheLight(model.getTitle(), query));

			JSONObject node = new JSONObject();
			node.put("category", model.getCategoryName());
			node.put("id", prefix + model.getId());
			node.put("baseId", model.getId());
			node.put("type", "BMForm");
			node.put("name", model.getTitle());
			node.put("appid", model.getAppId());
			formJson.put("params", node);

			formJson.put("path",
					SDK.getAppAPI().getAppContext(model.getAppId()).getName() + " > " + model.getCategoryName());
			data.add(formJson);

		}
		resultSize += maps.size();
		maps.clear();

		// 获取流程模型
		ProcessSearch.getSearchProcessDefResult(query, maps, this._me.getUID());
		for (Object entry : maps.entrySet()) {
			JSONObject processJson = new JSONObject();
			ProcessDefinition model = (ProcessDefinition) ((Map.Entry) entry).getValue();
			// Process definitions whose engine type is 1 are left out of the results.
			if (model.getEngineType() != 1) {
				processJson.put("type", "<i class='awsui-iconfont' style='color:#73abec;font-size: 16px;vertical-align: middle;'>&#58981;</i>"
						+ I18nRes.findValue("_bpm.platform", "流程"));
				processJson.put("name", setHigheLight(ProcessDefVersionUtil.getProcessNameOfVersion(model), query));

				JSONObject node = new JSONObject();
				// capdId is the MD5 group key built by getGroupId from the process group id,
				// category and group name.
				node.put("capdId", getGroupId(model));
				node.put("category", model.getCategoryName());
				node.put("id", prefix + model.getId());
				node.put("baseId", model.getId());
				node.put("type", "BMPD");
				node.put("name", ProcessDefVersionUtil.getProcessNameOfVersion(model));
				node.put("appid", model.getAppId());
				processJson.put("params", node);

				processJson.put("path",
						SDK.getAppAPI().getAppContext(model.getAppId()).getName() + " > " + model.getCategoryName()
								+ " > " + I18nRes.findValue("_bpm.platform", "流程模型"));
				data.add(processJson);
			}
		}
		resultSize += maps.size();
		maps.clear();

		resultSize += maps.size();
		maps.clear();

		// 获取数据窗口模型
		DWSearch.getSearchResult(query, maps, this._me.getUID());
		// Looks each data window up by key from the map, and skips null values.
		for (Object defId : maps.keySet()) {
			DWModel dwModel = (DWModel) maps.get(defId);
			if (dwModel != null) {
				JSONObject dwJson = new JSONObject();
				dwJson.put("type", "<i class='awsui-iconfont' style='color:#5bc376;font-size: 16px;vertical-align: middle;'>&#59804;</i>"
						+ I18nRes.findValue("_bpm.platform", "视图"));
				dwJson.put("name", setHigheLight(dwModel.getTitle().getLabel(), query));

				JSONObject node = new JSONObject();
				ProcessDefinition processDef = null;
				// For data windows whose type is not 2, baseId becomes the first process
				// definition of the window's process group after sortByCreateTime. When that group
				// has no processes, a warning is logged against the app passed as appId and baseId
				// falls back to the data window's own id. Type 2 windows always use their own id.
				if (dwModel.getDwType() != 2) {
					List<ProcessDefinition> processDefList = ProcessDefCache.getInstance()
							.getListOfGroupId(dwModel.getAppId(), dwModel.getProcessGroupId());
					if ((processDefList == null) || (processDefList.size() == 0)) {
						AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
						AppsLogger.warn(app, I18nRes.findValue("_bpm.platform", "数据窗口模型") + "：" + dwModel.getProcessGroupId()
								+ I18nRes.findValue("_bpm.platform", "对应的流程已丢失如果需要恢复该数据窗口模型请联系开发人员。") + "。");
					} else {
						ProcessDefCache.getInstance().sortByCreateTime(processDefList);
						processDef = processDefList.get(0);
					}
				}
				node.put("processGroupId", dwModel.getProcessGroupId());
				node.put("category", dwModel.getCategoryName());
				node.put("id", prefix + dwModel.getId());
				node.put("baseId", processDef == null ? dwModel.getId() : processDef.getId());
				node.put("type", "DWDetailed");
				node.put("name", dwModel.getTitle().getLabel());
				node.put("appid", dwModel.getAppId());
				dwJson.put("params", node);

				dwJson.put("path", SDK.getAppAPI().getAppContext(dwModel.getAppId()).getName() + " > "
						+ dwModel.getCategoryName());
				data.add(dwJson);
			}
		}
		resultSize += maps.size();
		maps.clear();

		// 获取数据字典模型
		DictionarySearch.getSearchDictionaryResult(query, maps, this._me.getUID(), true);
		// First dictionary pass, with the flag set to true. Its rows use XD_ ids and the BMDICXD
		// type, while the second pass uses CD_ ids and BMDICCD.
		for (Object app : maps.keySet()) {
			DictModel dictModel = (DictModel) maps.get(app);
			JSONObject dwJson = new JSONObject();
			dwJson.put("type", "<i class='awsui-iconfont' style='color:#fb9a66;font-size: 16px;vertical-align: middle;'>&#xe7dc;</i>"
					+ I18nRes.findValue("_bpm.platform", "字典"));
			dwJson.put("name", setHigheLight(dictModel.getTitle(), query));

			JSONObject node = new JSONObject();
			node.put("isDic", Boolean.valueOf(true));
			node.put("xmlName", dictModel.getName());
			node.put("id", "XD_" + dictModel.getId());
			node.put("baseId", dictModel.getId());
			node.put("type", "BMDICXD");
			node.put("name", dictModel.getTitle());
			node.put("appid", dictModel.getAppId());
			node.put("category", dictModel.getCategoryName());
			dwJson.put("params", node);

			// The app id is everything before the last underscore of the map key, so a key such as
			// "app.demo_dict1" resolves to app "app.demo". A key without any underscore makes
			// lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
			String tmpAppId = app.toString().substring(0, app.toString().lastIndexOf("_"));
			AppContext appContext = SDK.getAppAPI().getAppContext(tmpAppId);
			// Path label used when the key's app can no longer be resolved.
			String appName = "App" + I18nRes.findValue("_bpm.platform", "不存在");
			if (appContext != null) {
				appName = appContext.getName();
			}
			dwJson.put("path", appName + " > " + dictModel.getCategoryName() + " > "
					+ I18nRes.findValue("_bpm.platform", "字典模型"));
			data.add(dwJson);

		}

		resultSize += maps.size();
		maps.clear();

		// Second dictionary pass with the flag set to false; apart from the icon, ids and type it
		// builds the same rows as the first pass.
		DictionarySearch.getSearchDictionaryResult(query, maps, this._me.getUID(), false);
		for (Object app : maps.keySet()) {
			DictModel dictModel = (DictModel) maps.get(app);
			JSONObject dwJson = new JSONObject();
			dwJson.put("type", "<i class='awsui-iconfont' style='color:#f87b79;font-size: 16px;vertical-align: middle;'>&#59063;</i>"
					+ I18nRes.findValue("_bpm.platform", "字典"));
			dwJson.put("name", setHigheLight(dictModel.getTitle(), query));

			JSONObject node = new JSONObject();
			node.put("isDic", Boolean.valueOf(false));
			node.put("xmlName", dictModel.getName());
			node.put("id", "CD_" + dictModel.getId());
			node.put("baseId", dictModel.getId());
			node.put("type", "BMDICCD");
			node.put("name", dictModel.getTitle());
			node.put("appid", dictModel.getAppId());
			node.put("category", dictModel.getCategoryName());
			dwJson.put("params", node);

			String appStr = app.toString();
			AppContext appContext = SDK.getAppAPI().getAppContext(appStr.substring(0, appStr.lastIndexOf("_")));
			String appName = "App" + I18nRes.findValue("_bpm.platform", "不存在");
			if (appContext != null) {
				appName = appContext.getName();
			}
			dwJson.put("path", appName + " > " + dictModel.getCategoryName() + " > "
					+ I18nRes.findValue("_bpm.platform", "字典模型"));
			data.add(dwJson);
		}

		resultSize += maps.size();
		maps.clear();

		JSONArray pageData = new JSONArray();
		// Copies one page slice. The second bound stops early on the last partial page: 45 rows
		// with limit 20 on page 3 copies i = 40 through 44. A page beyond the end yields an empty
		// data array.
		for (int i = start; (i < start + limit) && (i <= data.size() - 1); i++) {
			pageData.add(data.get(i));
		}
		// totalRecords counts only the rows actually built, so it excludes orphan field hits,
		// engine-type-1 processes and null data windows.
		result.put("totalRecords", Integer.valueOf(data.size()));
		result.put("curPage", Integer.valueOf(currentPage));
		result.put("data", pageData);
		return result.toString();
	}

	/**
	 * Builds "<groupId>_<category>_<groupName>", with spaces removed and dots and hyphens turned
	 * into underscores, then returns its MD5 digest. Group g1, category "Sales Dept." and name
	 * "Order-Flow" give "g1_SalesDept__Order_Flow" before hashing. The double underscore comes
	 * from the trailing dot plus the separator.
	 */
	private String getGroupId(ProcessDefinition processDef) {
		MD5 md5 = new MD5();
		StringBuilder id = new StringBuilder();

		id.append(processDef.getProcessGroupId() + "_");

		id.append(processDef.getCategoryName().replaceAll(" ", "").replaceAll("\\.", "_").replaceAll("-",
				"_") + "_");

		id.append(processDef.getProcessGroupName().replaceAll(" ", "").replaceAll("\\.", "_").replaceAll("-",
				"_"));
		return md5.toDigest(id.toString());
	}

	/**
	 * 获取模板的管理页面
	 * 
	 * @param boDefId
	 *            boDefId来自URL链接
	 * @param templateType
	 *            类型来自URL链接
	 */
	public String getTemplatePage(String boDefId, String templateType) {
		// 获取存储模型的字段列表
		Map<String, Object> macroLibraries = new HashMap();
		// The field list is read from the cached model for boDefId; a null list simply leaves
		// mapList empty.
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		List<BOItemModel> boItems = BOCache.getInstance().getBOItemList(boModel);

		// Every field name is wrapped in its own pair of pipes, so fields A and B give "|A||B|".
		// Each name is bounded by "|" on both sides, so a search for "|NAME|" cannot match a
		// longer name.
		StringBuilder mapList = new StringBuilder();
		if (boItems != null) {
			for (BOItemModel refModel : boItems) {
				mapList.append("|" + refModel.getName() + "|");
			}
		}
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("sessionId", this._me.getSessionId());
		macroLibraries.put("boDefId", boDefId);
		macroLibraries.put("templateType", templateType);
		macroLibraries.put("mapList", mapList.toString());

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.template.page.htm", macroLibraries);
	}

	public String getColumnExtPage(String boDefId) {
		Map<String, Object> macroLibraries = new HashMap();
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("sessionId", this._me.getSessionId());
		macroLibraries.put("boDefId", boDefId);
		// Stored item properties are passed as-is, and "[]" is substituted when they are empty so
		// the columnExt macro is never blank.
		String props = boModel.getItemProps();
		if (UtilString.isEmpty(props)) {
			props = "[]";
		}
		macroLibraries.put("columnExt", props);

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.column.ext.page.htm", macroLibraries);
	}

	/**
	 * Writes colExt as the BO's item properties through the DAO. The response is always ok, and
	 * exceptions thrown by storeBO propagate to the caller.
	 */
	public String saveColumnExt(String boDefId, String colExt) {
		ResponseObject ro = ResponseObject.newOkResponse();
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		// Changes are made on a new BOModel filled via setModel, not by calling setItemProps on
		// the instance returned by BOCache.
		BOModel copy = new BOModel();
		copy.setModel(boModel);
		copy.setItemProps(colExt);
		BODaoFactory.createBO().storeBO(copy);
		return ro.toString();
	}

	private String copyFormModel(String modelId, Map extendParams) {
		// The response starts in the err state, so the name-clash early return only has to set a
		// message.
		ResponseObject ro = ResponseObject.newErrResponse();
		FormModel originalModel = FormCache.getInstance().getModel(modelId);

		// 主表单
		FormModel model = FormDesignUtil.cloneFormModel(originalModel);
		model.setId(XDaoUtil.uuid());
		// Renaming, item re-identification and template copying all happen only inside this block.
		// With null or empty params the clone is stored under its new id and timestamps, but its
		// items keep the source ids and template references.
		if ((extendParams != null) && (extendParams.size() > 0)) {
			if (extendParams.containsKey("REPORT_TITLE")) {
				model.setTitle(extendParams.get("REPORT_TITLE").toString());
			}
			if (extendParams.containsKey("GROUP_NAME")) {
				model.setCategoryName(extendParams.get("GROUP_NAME").toString());
			}
			if (extendParams.containsKey("APPID")) {
				model.setAppId(extendParams.get("APPID").toString());
			}
			// Only the exact string "true" turns managed on; any other value, including "TRUE",
			// sets it to false.
			if (extendParams.containsKey("MANAGED")) {
				boolean managed = false;
				if ("true".equals(extendParams.get("MANAGED").toString())) {
					managed = true;
				}
				model.setManagedNoCheck(managed);
			}

			// 处理表单的各个表格的表单名称
			List<FormItemModel> items = model.getFormItems();
			if (items != null) {
				String html = "";
				for (FormItemModel formItem : items) {
					formItem.setId(XDaoUtil.uuid());
					formItem.setFormId(model.getId());

					// 读取原表单条目的模板文件名
					JSONObject templeteObj = JSONArray.parseObject(formItem.getTemplateFile());
					String originalFormName = UtilJson.optString(templeteObj, "pc");
					String modelName = model.getCategoryName() + "-" + model.getTitle() + ".htm";
					// 非表格条目检查同名模板文件是否已存在
					if (!formItem.isGrid()) {
						List<String> fs = HtmlFormTemplate.getTemplateFileNames(model.getAppId());
						if (fs != null) {
							for (String fn : fs) {
								if (fn.equals(modelName)) {
									ro.err();
									ro.msg(I18nRes.findValue("_bpm.platform", "表单名称") + " [" + model.getTitle() + "] "
											+ I18nRes.findValue("_bpm.platform", "已经存在请重新命名"));
									return ro.toString();
								}
							}
						}
					}
					JSONObject templateFile = new JSONObject();
					// File naming: non-grid items use "Category-Title.htm", and grid items add
					// their own title, so category Sales, title Order and grid Lines give
					// "Sales-Order-Lines.htm". The item title used here is still the source title,
					// because setTitle only runs at the end of this iteration.
					String newFormName = model.getCategoryName() + "-" + model.getTitle() + ".htm";
					if (formItem.isGrid()) {
						newFormName = model.getCategoryName() + "-" + model.getTitle()
								+ "-" + formItem.getTitle() + ".htm";
					}
					if (UtilString.isNotEmpty(originalFormName)) {
						html = FormTemplateUtil.getHtmlFile(model.getAppId(), originalFormName);
						if (!UtilString.isEmpty(html)) {
							// String.replace swaps every literal occurrence of the source form's
							// title in the copied HTML for the new title.
							html = html.replace(originalModel.getTitle(), model.getTitle());
							FormTemplateUtil.saveHtmlFile(model.getAppId(), html, newFormName);
							// The pc and tablet layouts share one copied file.
							templateFile.put("pc", newFormName);
							templateFile.put("tablet", newFormName);
						}
					}
					// 复制移动端的html文件
					String originalMobileFormName = UtilJson.optString(templeteObj, "mobile");
					// Mobile files follow the same scheme with "_m" before the extension, for
					// example "Sales-Order_m.htm".
					String newMobileFormName = model.getCategoryName() + "-" + model.getTitle() + "_m.htm";
					if (formItem.isGrid()) {
						newMobileFormName = model.getCategoryName() + "-" + model.getTitle() + "-" + formItem.getTitle() + "_m.htm";
					}
					if (UtilString.isNotEmpty(originalMobileFormName)) {
						html = FormTemplateUtil.getHtmlFile(model.getAppId(), originalMobileFormName);
						if (!UtilString.isEmpty(html)) {
							html = html.replace(originalModel.getTitle(), model.getTitle());
							FormTemplateUtil.saveHtmlFile(model.getAppId(), html, newMobileFormName);
							templateFile.put("mobile", newMobileFormName);
						}
					}
					formItem.setTitle(model.getTitle());
					// templateFile is only overwritten when at least one file was copied;
					// otherwise the item keeps pointing at the source's template names.
					if (templateFile.size() > 0) {
						formItem.setTemplateFile(templateFile.toString());
					}
					// Reloads the app's HTML template instances once per form item, after that
					// item's files have been written.
					HtmlPageTemplate.loadInstancesByApp(model.getAppId());
				}
			}
		}
		model.setUpdateTime(UtilDate.datetimeFormat(new Date()));
		model.setCreateTime(UtilDate.datetimeFormat(new Date()));
		FormDaoFactory.createForm().storeNoCheck(model);

		// Rebinding process user tasks happens only after the copy is stored, and only when both
		// APPID and PRODEFIDS were supplied.
		if (extendParams != null && extendParams.containsKey("APPID")
				&& extendParams.containsKey("PRODEFIDS")) {
			updatePorcessForm(extendParams.get("PRODEFIDS").toString(), model, modelId);
		}

		ro.ok();
		ro.msg(I18nRes.findValue("_bpm.platform", "保存成功"));

		return ro.toString();
	}

	/**
	 * 更新流程节点绑定表单的处理
	 * 
	 * @param appIdProDefIds
	 * @param newmodel
	 * @param oldFormDefId
	 */
	public void updatePorcessForm(String appIdProDefIds, FormModel newmodel, String oldFormDefId) {
		// Does nothing for an empty list; otherwise rebinds the user tasks of each listed process
		// definition from oldFormDefId to the new form.
		if (UtilString.isEmpty(appIdProDefIds)) {
			return;
		}
		// The list holds comma-separated "appId|processDefId" pairs, such as "app1|p1,app2|p2"; an
		// entry that does not split into exactly two parts is skipped.
		List<String> arrs = Arrays.asList(appIdProDefIds.split(","));
		for (String str : arrs) {
			String[] arr = str.split("\\|");
			if (arr.length == 2) {
				// attrMap carries a single userTasks entry whose usertask map is reused for every
				// task of the process. Its id, forms and operatingAuthorization keys are
				// overwritten as each task is handled.
				Map<String, Object> attrMap = new HashMap();
				List<Map<String, Object>> usertasks = new ArrayList();
				attrMap.put("userTasks", usertasks);

				Map<String, Object> usertask = new HashMap();
				usertasks.add(usertask);
				Map<String, ActivityModel> tasks = (ProcessDefCache.getInstance()
						.getModel(arr[1])).getTasks();
				for (ActivityModel activityModel : tasks.values()) {
					// Only UserTaskModel activities can hold form sets; other activities are
					// passed over.
					if ((activityModel instanceof UserTaskModel)) {
						UserTaskModel userTaskModel = (UserTaskModel) activityModel;
						List<FormSetModel> formSets = userTaskModel.getFormSets();
						usertask.put("id", userTaskModel.getId());

						// 查找是否绑定了该模型
						for (FormSetModel formSet : formSets) {
							// Calling equals on oldFormDefId means a form set with a null form id
							// simply does not match.
							if (oldFormDefId.equals(formSet.getFormId())) {
								String operatingAuthorization = userTaskModel
										.getOperatingAuthorization();
								// 更新操作权限
								if (!UtilString.isEmpty(operatingAuthorization)) {
									JSONArray arrop = JSONArray.parseArray(operatingAuthorization);
									JSONArray newOpera = new JSONArray();
									for (int m = 0; m < arrop.size(); m++) {
										JSONObject objItem = arrop.getJSONObject(m);
										String bindFormId = objItem.getString("mainFormID");
										// An entry bound to the old form is rebuilt under the new
										// id, so {mainFormID: F1, F1: {...}} becomes {mainFormID:
										// F2, F2: {...}}; entries for other forms are copied
										// unchanged.
										if (bindFormId.equals(oldFormDefId)) {
											// 需要更新该节点数据
											JSONObject paramObj = objItem.getJSONObject(bindFormId);

											JSONObject newObjItem = new JSONObject();
											newObjItem.put("mainFormID", newmodel.getId());
											newObjItem.put(newmodel.getId(), paramObj);
											newOpera.add(newObjItem);
										} else {
											newOpera.add(objItem);
										}
									}
									// The rewritten authorization JSON goes both into the update
									// map and onto the in-memory UserTaskModel.
									usertask.put("operatingAuthorization", newOpera.toString());
									userTaskModel.setOperatingAuthorization(newOpera.toString());
								}

								List<Map<String, Object>> forms = new ArrayList();
								usertask.put("forms", forms);
								Map<String, Object> form = new HashMap();
								forms.add(form);
								form.put("id", formSet.getId());
								form.put("formId", newmodel.getId());
								// There is one updateProcessDefinition call per matching task. The
								// break stops at that task's first matching form set.
								ProcessDefUtil.updateProcessDefinition(arr[0], arr[1], attrMap);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clones a cached BO under a new id, renames it from extendParams with the target app's
	 * prefix, refuses duplicate entity names, then creates it.
	 */
	private String copyBOModel(String modelId, Map extendParams) {
		ResponseObject ro = ResponseObject.newErrResponse();
		BOModel originalModel = BOCache.getInstance().getModel(modelId);
		// The clone is given a new id and fresh create and update timestamps before any overrides
		// are applied.
		BOModel model = BOUtil.cloneBOModel(originalModel);
		model.setId(XDaoUtil.uuid());
		model.setCreateTime(UtilDate.datetimeFormat(new Date()));
		model.setUpdateTime(UtilDate.datetimeFormat(new Date()));
		// ENTITY_NAME, ENTITY_TITLE, GROUP_NAME, BOTYPE and APPID override the clone's values only
		// when present. Note that BOTYPE changes which prefix is applied below.
		if ((extendParams != null) && (extendParams.size() > 0)) {
			if (extendParams.containsKey("ENTITY_NAME")) {
				model.setName(extendParams.get("ENTITY_NAME").toString());
			}
			if (extendParams.containsKey("ENTITY_TITLE")) {
				model.setTitle(extendParams.get("ENTITY_TITLE").toString());
			}
			if (extendParams.containsKey("GROUP_NAME")) {
				model.setCategoryName(extendParams.get("GROUP_NAME").toString());
			}
			if (extendParams.containsKey("BOTYPE")) {
				model.setEntityType(extendParams.get("BOTYPE").toString());
			}
			if (extendParams.containsKey("APPID")) {
				model.setAppId(extendParams.get("APPID").toString());
			}
			if (extendParams.containsKey("MANAGED")) {
				boolean managed = false;
				if ("true".equals(extendParams.get("MANAGED").toString())) {
					managed = true;
				}
				model.setManagedNoCheck(managed);
			}
		}
		// A name equal to the localized system-default text is replaced by the current time in
		// milliseconds.
		if (model.getName().equals(I18nRes.findValue("_bpm.platform", "系统默认"))) {
			model.setName(Long.toString(System.currentTimeMillis()));
		}
		// The prefix is taken from the model's app after any APPID override, so the copy is named
		// for its target app.
		String tablePrefix = AppsAPIManager.getInstance().getAppContext(model.getAppId()).getTablePrefix();

		// TABLE names get "BO_<prefix>_" and VIEW names get "VIEW_<prefix>_"; other types such as
		// STRUCTURE keep the name as entered. Prefix HR, name LEAVE and type TABLE give
		// BO_HR_LEAVE.
		if (model.getEntityType().equals("TABLE")) {
			model.setName("BO_" + tablePrefix + "_" + model.getName());
		}
		if (model.getEntityType().equals("VIEW")) {
			model.setName("VIEW_" + tablePrefix + "_" + model.getName());
		}
		// The duplicate check looks up the upper-cased entity name. A hit returns an error before
		// any item ids change or anything is created.
		BOModel existing = BOCache.getInstance().getModelByEntityName(model.getName().toUpperCase());
		if (existing != null) {
			ro.err();
			ro.msg(I18nRes.findValue("_bpm.platform", "存储模型") + " [" + model.getName() + "] "
					+ I18nRes.findValue("_bpm.platform", "已经存在请重新命名"));
			return ro.toString();
		}
		try {
			// Items get fresh ids and point at the new model id before creation, so the copy
			// shares no item rows with the source.
			List<BOItemModel> items = model.getBoItems();
			if (items != null) {
				for (BOItemModel itemModel : items) {
					itemModel.setId(XDaoUtil.uuid());
					itemModel.setBoModelId(model.getId());
				}
			}
			// Views are created through BOBaseDataTabWeb with the current user; every other entity
			// type goes through the DAO that BODaoFactory chooses for the model.
			if (model.getEntityType().equals("VIEW")) {
				BOBaseDataTabWeb web = new BOBaseDataTabWeb(this._me);
				web.createBO(model);
			} else {
				BODaoFactory.createBO(model).create(model);
			}
		} catch (Exception e) {
			e.printStackTrace();
			BODaoFactory.createBO().remove(model.getId());
			ro.err();
			ro.msg(e.getMessage());
			return ro.toString();
		}
		ro.ok();
		ro.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
		return ro.toString();
	}

	/**
	 * Unlike the other copy paths, this one needs a non-null extendParams, because containsKey is
	 * called on it directly.
	 */
	private String copyDWModel(String modelId, Map extendParams) {
		ResponseObject ro = ResponseObject.newErrResponse();
		// DataWindowUtil produces the copied model, and the overrides below are applied to that
		// copy.
		DWModel model = DataWindowUtil.copyDWModel(this._me, modelId);

		String appId = "";
		String dwTitle = "";
		String catogaryName = "";
		String managedStr = "false";

		// Defaults stay empty when keys are missing. managedStr defaults to "false" and is
		// forwarded to copyProcessDef.
		if (extendParams.containsKey("DW_TITLE")) {
			dwTitle = extendParams.get("DW_TITLE").toString();
			model.getTitle().setLabel(dwTitle);
		}
		if (extendParams.containsKey("CATEGORY_NAME")) {
			catogaryName = extendParams.get("CATEGORY_NAME").toString();
			model.setCategoryName(catogaryName);
		}
		if (extendParams.containsKey("APPID")) {
			appId = extendParams.get("APPID").toString();
			model.setAppId(appId);
		}
		if (extendParams.containsKey("MANAGED")) {
			boolean managed = false;
			managedStr = extendParams.get("MANAGED").toString();
			if ("true".equals(managedStr)) {
				managed = true;
			}
			model.setManagedNoCheck(managed);
		}
		// 普通
		if (model.getDwType() == 1) {
			String proGroupId = copyProcessDef(appId, extendParams.get("PROCESSDEFID")
					.toString(), dwTitle,
					"", dwTitle, catogaryName, managedStr);
			if (UtilString.isEmpty(proGroupId)) {
				ro.err();
				ro.msg(I18nRes.findValue("_bpm.platform", "操作失败"));
				return ro.toString();
			}
			model.setProcessGroupId(proGroupId);
		} else {
			// 其他类型不复制流程，只生成新的流程组ID
			model.setProcessGroupId(UUIDGener.getObjectId());
		}
		// The group name is the new title, which is empty when DW_TITLE was not supplied.
		model.setProcessGroupName(dwTitle);
		// The window is persisted before any navigation entries are repointed at its process
		// group.
		AWSDWDaoFactory.createAwsDw().store2(model);
		// NAVIDS lists the navigation function ids to redirect to the copied window.
		if (extendParams.containsKey("NAVIDS")) {
			updateDwNavFun(extendParams.get("NAVIDS").toString(), model
					.getAppId(), model.getProcessGroupId(),
					model.getProcessGroupName());
		}
		ro.ok();
		ro.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
		return ro.toString();
	}

	/**
	 * Renames each listed navigation entry to groupName, moves it to appId and points its link at
	 * the data-window portal for proGroupId.
	 */
	public void updateDwNavFun(String navIds, String appId, String proGroupId, String groupName) {
		// Ids are comma-separated and trimmed before lookup; ids that match no entry are skipped.
		List<String> navIdList = Arrays.asList(navIds.split(","));
		NavigationFunction dao = new NavigationFunction();
		for (String navid : navIdList) {
			NavigationFunctionModelImpl model = dao.queryById(navid.trim());
			if (model != null) {
				// Group g9 in app a1 gives
				// "./w?sid=@sid&cmd=CLIENT_DW_PORTAL&processGroupId=g9&appId=a1". The @sid token
				// is stored literally in the URL.
				String linkurl = "./w?sid=@sid&cmd=CLIENT_DW_PORTAL&processGroupId="
						+ proGroupId + "&appId="
						+ appId;
				model.setFunctionName(groupName);
				model.setAppId(appId);
				model.setLinkUrl(linkurl);
				try {
					// The cache is updated only after the database update succeeds. Any failure is
					// rethrown as AWSException, which stops processing of the remaining ids.
					dao.update(model);
					NavigationFunctionCache.updateModel(model);
				} catch (Exception e) {
					e.printStackTrace();
					throw new AWSException(e);
				}
			}
		}
	}

	/**
	 * Copies a BPMN definition through CopyBPMNFile and returns the new definition's process group
	 * id. It returns an empty string when the copy throws a RuntimeException, and callers treat
	 * that as failure.
	 */
	public String copyProcessDef(String appId, String sourceProcessDefId, String newFlowName, String newProcessGroupId, String newGroupName, String categoryName, String managed) {
		CopyBPMNFile cp = new CopyBPMNFile();
		Map<String, String> params = new HashMap();
		params.put("processName", newFlowName);
		// A blank newProcessGroupId gets a generated id; copyDWModel always passes an empty
		// string, so its copies always get a new group.
		params.put("processGroupId", UtilString.isEmpty(newProcessGroupId) ? UUIDGener.getObjectId()
				: newProcessGroupId);
		params.put("processGroupName", newGroupName);
		params.put("appId", appId);
		// The category and managed flag are only sent when non-empty, so CopyBPMNFile applies its
		// own handling for absent keys.
		if (!UtilString.isEmpty(categoryName)) {
			params.put("categoryName", categoryName);
		}
		if (!UtilString.isEmpty(managed)) {
			params.put("isManaged", managed);
		}
		// The new copy is always created with version status 0 and not closed.
		params.put("versionStatus", String.valueOf(0));
		params.put("isClosed", String.valueOf(false));

		String newProcessDefId = "";
		String proGroupId = "";
		try {
			// The new id is resolved through ProcessDefCache to read the group id assigned to the
			// copy.
			newProcessDefId = cp.copyBpmnFile(sourceProcessDefId, params);

			ProcessDefinition newProcessDefinition = ProcessDefCache.getInstance()
					.getModel(newProcessDefId);
			proGroupId = newProcessDefinition.getProcessGroupId();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
		return proGroupId;
	}

	/**
	 * Renders a fieldset headed by the form title, with one labelled div per form item whose BO is
	 * found in BOCache. Items that are null or whose BO is unknown are skipped.
	 */
	private String getHTMLCode(FormModel formModel) {
		StringBuilder html = new StringBuilder();
		String img = "../apps/_bpm.platform/img/model/form.gif";
		html.append("<fieldset class='form_fieldset'>\n<legend><div class='form'");
		html.append(" title='").append(formModel.getTitle()).append("'");
		html.append(">\n");
		html.append("<div class='form_inner'>");

		html.append(formModel.getTitle());
		html.append("</div></div></legend>\n");

		// The items are read from FormCache by the form's id.
		List<FormItemModel> formItems = FormCache.getInstance().getFormItemList(formModel.getId());

		for (int j = 0; j < formItems.size(); j++) {
			FormItemModel formItemModel = formItems.get(j);
			if (formItemModel != null) {
				BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
				if (boModel != null) {
					html.append("<div class='bo'>");
					html.append("<div class='bo_inner' title='").append(boModel.getTitle()).append("'>");
					html.append(boModel.getTitle());
					html.append("</div></div>\n");
				}
			}
		}
		html.append("</fieldset>\n");
		return html.toString();
	}

	/**
	 * Hidden sid input, which the page builders pass as the sid macro.
	 */
	private String getSIDFlag() {
		return "<input type=hidden name=sid value=" + this._me.getSessionId() + ">\n";
	}

	/**
	 * Returns an error when the BO's table already holds rows, because the field type cannot then
	 * be changed; an empty table returns ok.
	 */
	public String validateFieldType(String boDefId, String boItemId) {
		ResponseObject object = ResponseObject.newOkResponse();
		BOModel model = BOCache.getInstance().getModel(boDefId);
		String boItemTile = "";
		// The last field whose id matches wins. If none matches, the name stays empty.
		for (BOItemModel itemsModel : model.getBoItems()) {
			if (itemsModel.getId().equals(boItemId)) {
				boItemTile = itemsModel.getName();
			}
		}
		// COUNT over a quoted string literal counts every row, so the result equals the table's
		// total row count whichever field is named.
		int rowCount = DBSql.getInt("SELECT COUNT('" + boItemTile + "') as cnt FROM " + model.getName(), "cnt");
		if (rowCount > 0) {
			object = ResponseObject.newErrResponse();
			object.msg(I18nRes.findValue("_bpm.platform", "数据库中已存在数据不能更换类型"));
		}
		return object.toString();
	}

	/**
	 * Adds target as an administrator of every listed model of the given type. Unknown ids and
	 * unknown types are ignored, and the response is always ok.
	 */
	public String batchLicense(String type, String modelId, String target, String appId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// modelId holds space-separated ids.
		String[] ids = modelId.split(" ");
		if (type.equals("process")) {
			for (String id : ids) {
				ProcessDefinition process = ProcessDefCache.getInstance().getModel(id);
				if (process != null) {
					PlatformXMetaModelHelper.addAdministrator(process, target);
				}
			}
		} else if (type.equals("bo")) {
			for (String id : ids) {
				BOModel bo = BOCache.getInstance().getModel(id);
				if (bo != null) {
					PlatformXMetaModelHelper.addAdministrator(bo, target);
				}
			}
		} else if (type.equals("form")) {
			for (String id : ids) {
				FormModel form = FormCache.getInstance().getModel(id);
				if (form != null) {
					PlatformXMetaModelHelper.addAdministrator(form, target);
				}
			}
		} else if (type.equals("dw")) {
			for (String id : ids) {
				DWModel dw = DWCache.getInstance().getModel(id);
				if (dw != null) {
					PlatformXMetaModelHelper.addAdministrator(dw, target);
				}
			}
		} else if (type.equals("dict")) {
			// Dictionary ids look like "orders:true" or "orders:false". The flag selects which
			// kind of dictionary file is loaded, and ids without ":" are skipped.
			for (String id : ids) {
				if (id.contains(":")) {
					String[] parts = id.split(":");
					String fileName = parts[0];
					boolean isdic = parts[1].equals("true");
					DictModel dict = Xml2DictUtil.getModel(appId, fileName, isdic);
					if (dict != null) {
						PlatformXMetaModelHelper.addAdministrator(dict, appId, fileName, isdic, target);
					}
				}
			}
		}
		ro.ok(I18nRes.findValue("_bpm.platform", "操作成功"));
		return ro.toString();
	}

	/**
	 * Uses the same id format and type dispatch as batchLicense, but hands each model over to
	 * target. The _me parameter here is a String that shadows the UserContext field and is passed
	 * to PlatformXMetaModelHelper.transfer.
	 */
	public String transfer(String _me, String type, String modelId, String target, String appId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String[] ids = modelId.split(" ");
		if (type.equals("process")) {
			for (String id : ids) {
				ProcessDefinition process = ProcessDefCache.getInstance().getModel(id);
				if (process != null) {
					PlatformXMetaModelHelper.transfer(_me, process, target);
				}
			}
		} else if (type.equals("bo")) {
			for (String id : ids) {
				BOModel bo = BOCache.getInstance().getModel(id);
				if (bo != null)
					PlatformXMetaModelHelper.transfer(_me, bo, target);
			}
		} else if (type.equals("form")) {
			for (String id : ids) {
				FormModel form = FormCache.getInstance().getModel(id);
				if (form != null)
					PlatformXMetaModelHelper.transfer(_me, form, target);
			}
		} else if (type.equals("dw")) {
			for (String id : ids) {
				DWModel dw = DWCache.getInstance().getModel(id);
				if (dw != null)
					PlatformXMetaModelHelper.transfer(_me, dw, target);
			}
		} else if (type.equals("dict")) {
			for (String id : ids) {
				if (id.contains(":")) {
					String[] parts = id.split(":");
					String fileName = parts[0];
					boolean isdic = parts[1].equals("true");
					DictModel dict = Xml2DictUtil.getModel(appId, fileName, isdic);
					if (dict != null) {
						PlatformXMetaModelHelper.transfer(_me, dict, appId, fileName, isdic, target);
					}
				}
			}
		}
		ro.ok(I18nRes.findValue("_bpm.platform", "操作成功"));
		return ro.toString();
	}

	/**
	 * Moves every model in the category to newCategoryName across processes, forms, BOs, data
	 * windows and both dictionary kinds. Only models the current user administers are changed; the
	 * rest stay in the old category.
	 */
	public String updateCategory(String appId, String category, String newCategoryName) {
		String uid = this._me.getUID();
		ResponseObject ro = ResponseObject.newOkResponse();
		boolean failed = false;

		// Process definitions are updated through ProcessDefUtil. Exceptions from that call are
		// not caught and abort the remaining steps.
		List<ProcessDefinition> pddwAll = ProcessDefCache.getInstance().getListOfCategory(appId, category);
		for (ProcessDefinition p : pddwAll) {
			if (ProcessDefUtil.isProcessDefAdminitrator(p, uid)) {
				Map<String, Object> map = new HashMap();
				map.put("categoryName", newCategoryName);
				ProcessDefUtil.updateProcessDefinition(appId, p.getId(), map);
				// The cached ProcessDefinition is also patched directly after the update call.
				p.setCategoryName(newCategoryName);
			}
		}
		List<FormModel> formListAll = FormCache.getInstance().getListByCategoryName(appId, category);
		for (FormModel fm : formListAll) {
			if (fm.isAdministrator(uid)) {
				PlatformXMetaModelHelper.migrateCatetory(fm, newCategoryName);
			}
		}
		List<BOModel> boListAll = BOCache.getInstance().getListByCategoryName(appId, category);
		for (BOModel bm : boListAll) {
			if (bm.isAdministrator(uid)) {
				PlatformXMetaModelHelper.migrateCatetory(bm, newCategoryName);
			}
		}

		List<DWModel> dwList = DWCache.getInstance().getListByAppAndCategoryName(appId, category);
		for (DWModel dw : dwList) {
			if (dw.isAdministrator(uid)) {
				PlatformXMetaModelHelper.migrateCatetory(dw, newCategoryName);
			}
		}
		// First dictionary kind; a failed property write marks the response as failed, and the
		// loop moves on to the next dictionary.
		List<DictModel> dictList = Xml2DictUtil.getList(appId, true, category, this._me.getUID());
		for (DictModel dict : dictList) {
			if (dict.isAdministrator(uid)) {
				JSONObject json = new JSONObject();
				String fileName = dict.getName();
				json.put("categoryName", newCategoryName);
				try {
					Xml2DictUtil.setXmlProperty(appId, fileName, true, json);
				} catch (Exception e) {
					ro.err(I18nRes.findValue("_bpm.platform", "操作失败"));
					failed = true;
				}
			}
		}
		// Second dictionary kind, with the same failure handling as the first.
		dictList = Xml2DictUtil.getList(appId, false, category, this._me.getUID());
		for (DictModel dict : dictList) {
			if (dict.isAdministrator(uid)) {
				JSONObject json = new JSONObject();
				String fileName = dict.getName();
				json.put("categoryName", newCategoryName);
				try {
					Xml2DictUtil.setXmlProperty(appId, fileName, false, json);
				} catch (Exception e) {
					ro.err(I18nRes.findValue("_bpm.platform", "操作失败"));
					failed = true;
				}
			}
		}
		// ok is set only when no dictionary write failed; otherwise the earlier err state and
		// message are returned.
		if (!failed) {
			ro.ok(I18nRes.findValue("_bpm.platform", "操作成功"));
		}
		return ro.toString();
	}

	/**
	 * Delegates to updateCategory, so a move is the same per-model rename limited to models the
	 * user administers.
	 */
	public String moveCategory(String appId, String category, String newCategoryName) {
		ResponseObject.newOkResponse();
		return updateCategory(appId, category, newCategoryName);
	}
}
