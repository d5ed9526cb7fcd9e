/*
 * Routes the modeler's console and client commands for process definitions to designer web
 * helpers. These commands cover definition and group lists, version management, user task forms,
 * audit menus and routes, service task and event mappings, call activities, XML import and export,
 * and process documents. Each handler builds a new helper with the caller's UserContext and
 * adjusts a few request values. It URL-decodes category names, reverses JavaScript escaping on
 * JSON text, swaps null for empty or default values and parses integers, then returns the helper's
 * string result unchanged. The class has no fields, so requests share no state through the
 * controller.
 */
package com.evvalio.bpms.bpmn.modeler;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.model.def.NotifyPolicyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.designer.MappingWeb;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessAttrFilterWeb;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessDocumentWeb;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessListWeb;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessVersionWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.CallActivityPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ExclusiveGatewayPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ProcessPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ServiceTaskPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.UserTaskPropertiesActiveAppWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.UserTaskPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSONArray;

import jodd.util.URLDecoder;

@Controller
public class ProcessDesignController {

	/**
	 * Only categoryName is URL-decoded as UTF-8 before the page is built; searchKey and appId go
	 * to the helper as received.
	 */
	@Mapping("CONSOLE_M_PROCESS_DEF_LIST_PAGE")
	public String getProcessDefList(UserContext me, String appId,
			String categoryName, String searchKey) {
		ProcessListWeb web = new ProcessListWeb(me);
		return web.getProcessDefListPage(appId,
				URLDecoder.decode(categoryName, "UTF-8"), searchKey);
	}

	/**
	 * Same decoding as the list page, so a category name sent URL-encoded reaches
	 * getProcessGroupList in readable form.
	 */
	@Mapping("CONSOLE_M_PROCESS_DEF_GET_PROCESS_GROUP_LIST")
	public String getProcessGroupList(UserContext me, String appId,
			String categoryName) {
		ProcessListWeb web = new ProcessListWeb(me);
		return web.getProcessGroupList(appId,
				URLDecoder.decode(categoryName, "utf-8"));
	}

	/**
	 * processGroupId goes through untouched; only the category name is decoded.
	 */
	@Mapping("CONSOLE_M_PROCESS_DEF_CREATE_PAGE")
	public String getProcessDefCreate(UserContext me, String appId,
			String categoryName, String processGroupId) {
		ProcessListWeb web = new ProcessListWeb(me);
		return web.getProcessDefCreatePage(appId,
				URLDecoder.decode(categoryName, "utf-8"), processGroupId);
	}

	/**
	 * Unlike the page handlers above, categoryName reaches getCategoryMap exactly as received,
	 * with no URL decoding.
	 */
	@Mapping("CONSOLE_M_PROCESS_DEF_CATEGORY_JSON")
	public String getProcessDefCategoryJSON(UserContext me, String appId,
			String categoryName) {
		ProcessListWeb web = new ProcessListWeb(me);
		return web.getCategoryMap(appId, categoryName);
	}

	/**
	 * All six values are forwarded without decoding or null checks, in the order the request
	 * supplies them, so moveProcess sees categoryName in its raw form.
	 */
	@Mapping("CONSOLE_M_PROCESS_DEF_MOVE_SAVE")
	public String moveProcessDef(UserContext me, String sourceAppId,
			String targetAppId, String processDefId, String newGroupId,
			String newGroup, String categoryName) {
		ProcessListWeb web = new ProcessListWeb(me);
		return web.moveProcess(sourceAppId, targetAppId, processDefId,
				newGroupId, newGroup, categoryName);
	}

	/**
	 * The work is done by removeProcessGroup, keyed by groupId within appId, so what is removed is
	 * a group, not a single definition id.
	 */
	@Mapping("CONSOLE_M_PROCESS_REMOVE")
	public String removeProcessDef(UserContext me, String appId, String groupId) {
		ProcessListWeb web = new ProcessListWeb(me);
		return web.removeProcessGroup(appId, groupId);
	}

	@Mapping("CONSOLE_M_PROCESS_RUNTIMECLASS_GETCLASSBYEVENT")
	public String getClassInfoByEvent(UserContext me,
			@Param("rtType") String eventName, String className, String appId) {
		ProcessPropertiesWeb web = new ProcessPropertiesWeb(me);
		// The ListenerModel exists only to carry the event type (request value rtType) and the
		// class name to the helper.
		ListenerModel model = new ListenerModel();
		model.setEvent(eventName);
		model.setClazz(className);
		// Here the helper takes the appId string itself, whereas the validation handler below
		// resolves an AppContext first.
		return web.getClassInfoByEvent(appId, model);
	}

	@Mapping("CONSOLE_M_PROCESS_RUNTIMECLASS_VALIDATE")
	public String validateProcessDefRuntimeClass(UserContext me,
			@Param("rtType") String eventName, String className, String appId) {
		ProcessPropertiesWeb web = new ProcessPropertiesWeb(me);
		ListenerModel model = new ListenerModel();
		model.setEvent(eventName);
		model.setClazz(className);
		// validateListenerClass needs an AppContext, so the id is resolved through the
		// AppsAPIManager singleton before the call.
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		return web.validateListenerClass(app, model);
	}

	@Mapping("CONSOLE_M_PROCESS_EXCLUSIVEGATEWAY_DATA_JSON")
	public String getProcessDefExclusivegatewayJSON(UserContext me,
			String processDefId, String elementId, String type, String extJson) {
		ExclusiveGatewayPropertiesWeb web = new ExclusiveGatewayPropertiesWeb(
				me);
		// extJson is unescaped from JavaScript escaping first; note that type is passed last,
		// after the unescaped JSON, although the request lists it earlier.
		return web.getExclusiveGatewayJson(processDefId, elementId,
				JavascriptEscape.unescape(extJson), type);
	}

	@Mapping("CONSOLE_M_PROCESS_VERSION_MANAGER_PAGE")
	public String manageProcessDefProcessVersion(UserContext me,
			String processDefId, String appId) {
		// A null or blank id becomes "0", so e.g. "  " or a missing value opens the version page
		// with processDefId "0" instead of failing on trim.
		processDefId = processDefId == null || processDefId.trim().length() == 0 ? "0"
				: processDefId;
		ProcessVersionWeb web = new ProcessVersionWeb(me);
		return web.getProcessDefVersionListWeb(processDefId, appId);
	}

	/**
	 * Identical to the client variant below; both call getProcessDefVersionJSON with the same
	 * arguments, so changing one does not change the other.
	 */
	@Mapping("CONSOLE_M_PROCESS_VERSION_MANAGER_DATA_JSON")
	public String getProcessDefProcessVersionManagerGridJSON(UserContext me,
			String appId, String processDefId) {
		ProcessVersionWeb web = new ProcessVersionWeb(me);
		return web.getProcessDefVersionJSON(appId, processDefId);
	}

	/**
	 * Client-side command name for the same version grid data as the console command above.
	 */
	@Mapping("CLIENT_M_PROCESS_VERSION_MANAGER_DATA_JSON")
	public String getClientProcessDefProcessVersionManagerGridJSON(
			UserContext me, String appId, String processDefId) {
		ProcessVersionWeb web = new ProcessVersionWeb(me);
		return web.getProcessDefVersionJSON(appId, processDefId);
	}

	@Mapping("CONSOLE_M_PROCESS_VERSION_MANAGER_PUBLISH")
	public String publishProcessDefProcessVersionManagerVersion(
			UserContext me, String processDefId) {
		ProcessVersionWeb web = new ProcessVersionWeb(me);
		// The version to publish is chosen by processDefId alone; no appId is passed.
		return web.publishProcessVersion(processDefId);
	}

	@Mapping("CONSOLE_M_PROCESS_VERSION_MANAGER_REMOVE")
	public String removeProcessDefProcessVersionManagerVersion(UserContext me,
			String appId, String processDefId, String currentProcessDefId) {
		ProcessVersionWeb web = new ProcessVersionWeb(me);
		// Both the version to remove and the current definition id are forwarded, letting the
		// helper tell the target apart from the one being edited.
		return web.removeVersionProcess(appId, processDefId, currentProcessDefId);
	}

	/** **********应用实例 USERTASK ************* **/
	@Mapping("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_SELECTFORM_OPEN")
	public String openProcessDefUserTaskActiveAppSelectForm(UserContext me,
			String processDefId, String elementId, String appId, String from) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// Null ids are replaced with empty strings so getSelectForm always receives non-null
		// processDefId and elementId; appId and from stay as received.
		processDefId = processDefId == null ? "" : processDefId;
		elementId = elementId == null ? "" : elementId;
		return web.getSelectForm(processDefId, elementId, appId, from);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_FORM_DISPLAY_PREVIEW_PAGE")
	public String previewProcessDefUserTaskFormDisplay(UserContext me,
			String formDefId) {
		// The preview always uses the fixed device string "pc"; only formDefId comes from the
		// request.
		return new FormEngine(me).getFormPreview(formDefId, "pc");
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_ACCESSLIST_PAGE")
	public String getProcessDefUserTaskActiveAppAccessList(UserContext me ,RequestParams params) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(me);
		// Values are read from RequestParams by name rather than bound as parameters.
		String processDefId = params.get("processDefId");
		String elementId = params.get("elementId");
		// The two-argument get supplies "" when formId is absent.
		String formId =params.get("formId","");
		String formSets =params.get("formSets");
		// The request key "opa" carries the operating authorization value.
		String operatingAuthorization =params.get("opa");
		String isDw =params.get("isDw");
		return web.getBoPropertiesList(processDefId,elementId , formId,formSets,operatingAuthorization,isDw);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_SELECTFORM_DATA_JSON")
	public String getProcessDefUserTaskActiveAppSelectFormAjax(UserContext me,
			String categoryName, String filter, String appId, String type,
			String pid, String from, String processDefId) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// Seven filter values go straight to getFormsToJSON; their order differs from the request
		// order, with appId first.
		return web.getFormsToJSON(appId, categoryName, filter, type, pid, from,
				processDefId);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_BINDFORM_SAVE")
	public String saveProcessDefUserTaskActiveAppBindForm(UserContext me,
			String processDefId, String elementId, String formIdList) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// formIdList is forwarded as one string; splitting it is left to saveFormSetModel.
		return web.saveFormSetModel(processDefId, elementId, formIdList);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_COPYTOALL_SAVE")
	public String saveProcessDefUserTaskActiveAppCopyFormToAll(UserContext me,
			String userTaskDefIds, String formSets, String formImpExps,
			String commentModels, String executionListeners, String type) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// Copies the given form sets, import/export settings, comment models and execution
		// listeners onto every user task listed in userTaskDefIds; type is forwarded with them.
		return web.copyFormToAll(userTaskDefIds, formSets, formImpExps,
				commentModels, executionListeners, type);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_DEFAULT_PROPERTIES_JSON")
	public String getProcessDefUserTaskDefaultProperties(UserContext me,
			String userTaskDefId, String formSets) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// Default properties are looked up by userTaskDefId alone.
		return web.getDefaultUserTaskProperties(userTaskDefId);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_BINDFIELD_SAVE")
	public String saveProcessDefUserTaskActiveAppBindField(UserContext me,
			String formDefId, String boPorpertyStr, String formSets) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// Binds field properties for one form; boPorpertyStr and formSets are forwarded as
		// received.
		return web.saveBOPropertyModels(formDefId, boPorpertyStr, formSets);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_FIRSTNODE_INITDEFAULTPROPERTY")
	public String initFirstUserTaskDefaultVal(UserContext me ,String awsPropertiesJson){
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// The whole properties JSON string is handed to the helper, which initializes the first
		// task's defaults from it.
		return web.initFirstUserTaskDefaultVal(awsPropertiesJson);
	}
	@Mapping("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_FORM_ARRORUP_SAVE")
	public String getProcessDefUserTaskActiveAppFormArrorUp(UserContext me,
			String processDefId, String elementId, String idList, String formSets) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// Moves the selected entries in idList one place up within formSets; ARRORDOWN below is
		// its counterpart using downIndex.
		return web.upIndex(processDefId, elementId, idList, formSets);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_AUDITMENUS_PAGE")
	public String getProcessDefUserTaskAuditMenusList(UserContext me,
			String processDefId, String elementId, String extendParamJson) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// extendParamJson is passed as received here, not unescaped as in the mapping handlers.
		return web
				.getAuditMenuListHtml(processDefId, elementId, extendParamJson);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_AUDITMENUS_ARRORUP")
	public String setProcessDefUserTaskAuditMenusArrorUp(UserContext me,
			String idList, String processDefId, String auditSets) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// Audit menus are reordered within auditSets; down and remove below take the same three
		// values in the same order.
		return web.upCommentModelIndex(processDefId, idList, auditSets);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_AUDITMENUS_ARRORDOWN")
	public String setProcessDefUserTaskAuditMenusArrorDown(UserContext me,
			String idList, String processDefId, String auditSets) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// Mirror of the up handler, using downCommentModelIndex.
		return web.downCommentModelIndex(processDefId, idList, auditSets);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_AUDITMENUSLIST_REMOVE")
	public String removeProcessDefUserTaskProcessDefUserTaskAuditMenusList(
			UserContext me, String idList, String processDefId, String auditSets) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// Removes the audit menu entries named in idList from auditSets.
		return web.removeAuditMenuModel(processDefId, idList, auditSets);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_CONST_CREATE_DATA_JSON")
	public String createProcessDefUserTaskConst(UserContext me,
			String processDefId, String elementId, String extendParamJson) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// Returns the HTML shown after a constant is created for this element.
		return web.getCreateConstAfterHtml(processDefId, elementId,
				extendParamJson);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_CONST_REMOVE")
	public String removeProcessDefUserTaskConst(UserContext me,
			String processDefId, String idList, String constSets) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// The helper expects idList and constSets first and processDefId last, unlike the request
		// order.
		return web.removeConst(idList, constSets, processDefId);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_FORM_ARRORDOWN_SAVE")
	public String setProcessDefUserTaskActiveAppFormArrorDown(UserContext me,
			String processDefId, String elementId, String idList, String formSets) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// Counterpart of FORM_ARRORUP_SAVE, moving entries down through downIndex.
		return web.downIndex(processDefId, elementId, idList, formSets);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_FORM_SUB_REMOVE")
	public String removeProcessDefUserTaskActiveAppFormSub(UserContext me,
			String processDefId, String elementId, String isMain, String id,
			String formSets) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// isMain must be present; only the exact value "1" marks the main form, and any other
		// value, e.g. "0" or "true", counts as a sub form.
		return web.removeFormSetModel(processDefId, elementId, id,
				isMain.equals("1"), formSets);
	}

	/** **********USERTASK ************* **/
	@Mapping("CONSOLE_M_PROCESS_USERTASK_SETTINGROUTEREF_PAGE")
	public String setProcessDefUserTaskSettingRouteRef(UserContext me,
			String processDefId, String elementId, String routeType,
			String index, String transferRestriction,String tempRouteRef) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// Only transferRestriction is defaulted to ""; routeType is parsed with Integer.parseInt,
		// so a missing or non-numeric value throws NumberFormatException.
		if (transferRestriction == null) {
			transferRestriction = "";
		}
		// index is passed before transferRestriction in the helper call, the reverse of the
		// request order.
		return web.getRouteRefPage(processDefId, elementId,
				Integer.parseInt(routeType), transferRestriction, index,tempRouteRef);
	}
	
	
	
	
	/**
	 * 获取自定义表单的字段
	 * @param me
	 * @param source
	 * @param extend
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_USERTASK_GETFORMCOLUMNINFO")
	public String getColumnInfoBySource(UserContext me,String source,String extend){
		// The static helper takes the UserContext directly; extend is unescaped from JavaScript
		// escaping first.
		return UserTaskPropertiesWeb.getColumnInfoBySource(me, source, JavascriptEscape.unescape(extend));
	}

	/**
	 * 权限角色组选择对话框
	 * 
	 * @param me
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_USERTASK_SETTINGROUTEREF_ROLEGROUP_DATA_JSON")
	public String getProcessDefUserTaskSettingRouteRefAjaxRoleGroup(
			UserContext me, String requestType, String param1, String param2,
			String param3) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// The three generic parameters are forwarded unchanged; requestType tells the helper how
		// to read them.
		return web.getJsonOfRoleGroup(requestType, param1, param2, param3);
	}

	/**
	 * 保存路由参与者设置
	 * 
	 * @param me
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_USERTASK_SETTINGROUTEREF_SAVE")
	public String saveProcessDefUserTaskSettingRouteRef(UserContext me,
			String processDefId, String elementId, String selectRouteType,
			String OPT, String transferRestriction, String index,
			String tempRouteRef, String sourceId) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// Both selectRouteType and OPT must be numeric strings or parsing throws; unlike the route
		// page handler, transferRestriction is not defaulted here, and sourceId moves to fourth
		// place.
		return web.saveRouteRefObj(processDefId, elementId,
				Integer.parseInt(selectRouteType), sourceId,
				Integer.parseInt(OPT), transferRestriction, index, tempRouteRef);
	}

	/**
	 * 验证监听类
	 */
	@Mapping("CONSOLE_M_PROCESS_USERTASK_RUNTIMECLASS_VALIDATE")
	public String regProcessDefUSERTASKRuntimeClassvalidate(UserContext me,
			String appId, String rtType, String className) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		ListenerModel model = new ListenerModel();
		model.setEvent(rtType);
		model.setClazz(className);
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		// Same validation as the process-level handler, but run through UserTaskPropertiesWeb with
		// rtType bound by its own name.
		return web.validateListenerClass(app, model);
	}

	/** **********USERTASK ************* **/

	/** **********SERVICETASK ************* **/
	@Mapping("CONSOLE_M_PROCESS_SERVICE_TYPE_INFO")
	public String validateSERVICETASKService(UserContext me, String elementId,
			String propertyType, String optSetting, String extendParamJson) {
		ServiceTaskPropertiesWeb web = new ServiceTaskPropertiesWeb(me);
		// The property type is set on the fresh helper before getConfigArea runs on it, so it must
		// come first.
		web.setPropertyType(propertyType);
		return web.getConfigArea(elementId, optSetting,
				JavascriptEscape.unescape(extendParamJson));
	}

	@Mapping("CONSOLE_M_PROCESS_SERVICETASK_MAPPING_PAGE")
	public String mappingProcessDefServiceTask(UserContext me, String options) {
		MappingWeb web = new MappingWeb(me);
		// options is passed raw, without the unescaping the other mapping handlers apply.
		return web.getMappingFrameWeb(options);
	}

	/**
	 * 显示serviceTask的映射
	 * 
	 * @param me
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_SERVICE_MAPPING")
	public String getServiceMapping(UserContext me, String elementId,
			String optSetting, String extendParamJson) {
		MappingWeb web = new MappingWeb(me);
		// extendParamJson is unescaped before the mapping is built from elementId and optSetting.
		return web.getServiceTaskMapping(elementId, optSetting,
				JavascriptEscape.unescape(extendParamJson));
	}

	@Mapping("CONSOLE_M_PROCESS_EVENT_SIGNAL_MAPPING")
	public String getSignalEventMapping(UserContext me, String propertyType,
			String elementId, String signalName, String extendParamJson) {
		MappingWeb web = new MappingWeb(me);
		// The helper takes elementId before propertyType, the reverse of the request order.
		return web.getSignalMapping(elementId, propertyType, signalName,
				JavascriptEscape.unescape(extendParamJson));
	}

	@Mapping("CONSOLE_M_PROCESS_EVENT_MESSAGE_MAPPING")
	public String getMessageEventMapping(UserContext me, String propertyType,
			String elementId, String messageName, String cc, String evt,
			String extendParamJson) {
		MappingWeb web = new MappingWeb(me);
		// cc and evt go through untouched; only the JSON text is unescaped.
		return web.getMessageMapping(elementId, propertyType, messageName, cc,
				evt, JavascriptEscape.unescape(extendParamJson));
	}

	@Mapping("CONSOLE_M_PROCESS_CALLACTIVITY_MAPPING_JSON")
	public String showProcessDefCallActivityMapping(UserContext me,
			String processDefId, String elementId, String subProcessId,
			String serviceLocation, String extendParamJson) {
		MappingWeb web = new MappingWeb(me);
		// The sub-process mapping is built from the parent definition, its element, the chosen
		// sub-process and serviceLocation.
		return web.getCallActivityMapping(processDefId, elementId, subProcessId,
				serviceLocation, JavascriptEscape.unescape(extendParamJson));
	}

	/**
	 * serviceTask验证
	 */
	@Mapping("CONSOLE_M_PROCESS_SERVICETASK_RUNTIMECLASS_VALIDATE")
	public String validateSERVICETASKRuntimeClass(UserContext me, String appId,
			String rtType, String className) {
		ServiceTaskPropertiesWeb web = new ServiceTaskPropertiesWeb(me);
		ListenerModel model = new ListenerModel();
		model.setEvent(rtType);
		model.setClazz(className);
		// If the model holds no class name after the set, an empty string is stored so validation
		// always gets a non-null name.
		if (model.getClazz() == null) {
			model.setClazz("");
		}
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		return web.validateListenerClass(app, model);
	}

	@Mapping("CONSOLE_M_PROCESS_SERVICETASK_SERVICELIST_DATA_JSON")
	public String getProcessDefServiceTaskServiceList(UserContext me,
			String processDefId) {
		ServiceTaskPropertiesWeb web = new ServiceTaskPropertiesWeb(me);
		// Service components are listed for one definition id.
		return web.getServiceComponents(processDefId);
	}

	/** **********SERVICETASK ************* **/

	@Mapping("CONSOLE_M_PROCESS_USERTASK_BUTTON_EXEC_CHECK")
	public String checkProcessDefUserTaskButtonExec(UserContext me,
			String butExec, String appId) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// butExec is checked within the app given by appId.
		return web.checkButExec(butExec, appId);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_BUTTON_SAVE")
	public String saveProcessDefUserTaskButton(UserContext me) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// No request values are read; the response is just the value from getUUID.
		return web.getUUID();
	}

	@Mapping("CONSOLE_M_PROCESS_DOC_TAB_OPEN")
	public String openProcessDefProcessDocTab(UserContext me, String processDefId) {
		ProcessDocumentWeb web = new ProcessDocumentWeb(me);
		// Opens the document tab for one definition id.
		return web.openProcessTab(processDefId);
	}

	@Mapping("CONSOLE_M_PROCESS_USERTASK_MESSAGE_CREATE")
	public String createProcessDefUserTaskMessage(UserContext me,
			String processDefId, int messagePolicy, String messageType,
			String listMessageMaxNum, String messageUser, String stepList,
			String auditMenuName, String userTaskList, String mailNo,
			String taskTitle, String notify_className,String notify_msgTemplate) {
		UserTaskPropertiesWeb web = new UserTaskPropertiesWeb(me);
		// The definition is built from request data alone: only the id is set, and its tasks come
		// from the userTaskList JSON array, with nothing loaded by id here.
		ProcessDefinition pd = new ProcessDefinition();
		pd.setId(processDefId);
		ProcessDefPropertiesUtil.initTaskOfProcessDefinition(pd,
				JSONArray.parseArray(userTaskList));
		// Missing audit menu names and mail template numbers become empty strings before being
		// copied into the model.
		if(auditMenuName == null){
			auditMenuName = "";
		}
		if(mailNo == null){
			mailNo = "";
		}
		// An empty buffer is handed to getNotifyHtmlList, which builds the list markup into it.
		StringBuilder listHtml = new StringBuilder();
		NotifyPolicyModel model = new NotifyPolicyModel();
		model.setAuditMenuName(auditMenuName);
		// Each call makes a fresh object id, so two identical requests yield two policies with
		// different ids.
		model.setId(UUIDGener.getObjectId());
		model.setMailTemplate(mailNo);
		model.setNotifyTitle(taskTitle);
		model.setNotifyType(messageType);
		model.setMessagePolicy(messagePolicy);
		model.setMsgTemplate(notify_msgTemplate);
		model.setClassName(notify_className);
		// -2 targets tasks, with stepList as the range; -1 targets users, with messageUser as the
		// range; any other value, e.g. 3, becomes rangeType "3" with no range set.
		if (messagePolicy == -2) {
			model.setRange(stepList);
			model.setRangeType(NotifyPolicyModel.RANGE_TYPE_TASKS);
		} else if (messagePolicy == -1) {
			model.setRange(messageUser);
			model.setRangeType(NotifyPolicyModel.RANGE_TYPE_USERS);
		} else {
			model.setRangeType(messagePolicy + "");
		}
		// listMessageMaxNum must parse as an integer or the request fails with
		// NumberFormatException.
		return web.getNotifyHtmlList(pd, listHtml,
				Integer.parseInt(listMessageMaxNum), model);
	}

	@Mapping("CONSOLE_M_PROCESS_CALLACTIVITY_CREATOR_PAGE")
	public String showProcessDefCallActivitycreator(UserContext me,
			String subProcessId, String serviceLocation) {
		CallActivityPropertiesWeb web = new CallActivityPropertiesWeb(me);
		// Lists targets for the given sub-process at the given service location.
		return web.getTargetList(subProcessId, serviceLocation);
	}

	@Mapping("CONSOLE_M_PROCESS_CALLACTIVITY_SUBPROCESS_DATA")
	public String getSubProcessList(UserContext me, String appId,
			String serviceLocation) {
		CallActivityPropertiesWeb web = new CallActivityPropertiesWeb(me);
		// Sub-processes are listed per app and service location.
		return web.getSubProcessList(appId, serviceLocation);
	}

	@Mapping("CONSOLE_M_PROCESS_DOWNLOADXML_DATA_JSON")
	public String downloadProcessDefXML(UserContext me, String appId,
			String workFlowId) {
		ProcessListWeb web = new ProcessListWeb(me);
		// workFlowId names the definition whose XML download dialog is built.
		return web.getDownloadXMLDialog(appId, workFlowId);
	}

	@Mapping("CONSOLE_M_PROCESS_UPLOADXML_SAVE")
	public String importProcessDefUploadXML(UserContext me, String appId,
			String workFlowStyle) {
		ProcessListWeb web = new ProcessListWeb(me);
		// workFlowStyle is forwarded as received to the helper that installs the uploaded XML into
		// appId.
		return web.installUploadXML(appId, workFlowStyle);
	}

	@Mapping("Process_Def_UploadXMLWindow")
	public String openProcessDefUploadXMLWindow(UserContext me) {
		ProcessListWeb web = new ProcessListWeb(me);
		// Takes no request values; only the upload page is returned.
		return web.getUpFilePage();
	}

	@Mapping("CONSOLE_M_PROCESS_GROUPNAME_SAVE")
	public String modifyProcessDefProcessGroupName(UserContext me, String appId,
			String processGroupId, String newName) {
		ProcessListWeb web = new ProcessListWeb(me);
		// Despite the save command name, the new group name is handed to verifyProcessGroupName.
		return web.verifyProcessGroupName(appId, processGroupId, newName);
	}

	@Mapping("CONSOLE_M_PROCESS_CHECK_ELEMENT_INSTANCE")
	public String checkElementInstance(UserContext me, String appId,
			String elementId,String elementType) {
		ProcessListWeb web = new ProcessListWeb(me);
		// Checks instances for one element, given its id and type, within appId.
		return web.checkElementInstance(appId, elementId,elementType);
	}

	@Mapping("CONSOLE_M_PROCESS_DOCUMENT_GETDOC")
	public String getWFDocumentDoc(UserContext me, String processDefId,
			String docType, String processDocument) {
		ProcessDocumentWeb web = new ProcessDocumentWeb(me);
		// The document data depends on docType and on the processDocument text sent with the
		// request.
		return web.getProcessDocData(processDefId, docType, processDocument);
	}

	@Mapping("CONSOLE_M_PROCESS_ATTRIBUTE_FILTER_DATA_SAVE")
	public String saveProcessAttributeFilter(UserContext me, String data) {
		// This helper is the only one built without the UserContext, so it gets no user
		// information from here.
		ProcessAttrFilterWeb web = new ProcessAttrFilterWeb();
		return web.saveProcessAttrFilterData(data);
	}

	@Mapping("CONSOLE_M_PROCESS_DOCUMENT_MAIN_READ")
	public String getWFDocumentMainReadPage(UserContext me, String uuid) {
		ProcessDocumentWeb web = new ProcessDocumentWeb(me);
		// Null becomes an empty string, so getMainWeb never receives null; an empty uuid stays as
		// it is.
		if (uuid == null || "".equals(uuid)) {
			uuid = "";
		}
		return web.getMainWeb(uuid);
	}

	@Mapping("CLIENT_COMMON_FORM_COPY")
	public String getFormCopyPage(UserContext me, String resourceId,
			String formSets, String processDefId, String elementId,
			String userTaskModelVersionId, String userTaskProcessActivityId,
			String copyOrHistoryType) {
		UserTaskPropertiesActiveAppWeb web = new UserTaskPropertiesActiveAppWeb(
				me);
		// The UserContext goes both to the constructor and to getFormCopyPage itself; the other
		// seven values are forwarded in request order.
		return web.getFormCopyPage(me, resourceId, formSets, processDefId,
				elementId, userTaskModelVersionId, userTaskProcessActivityId,
				copyOrHistoryType);
	}
}
