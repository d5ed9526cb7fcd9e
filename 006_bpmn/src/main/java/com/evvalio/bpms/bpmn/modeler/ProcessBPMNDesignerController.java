/*
 * Maps designer command names to handlers for the BPMN process designer. Each handler reads its
 * parameters, creates a fresh ProcessBPMNDesignerWeb bound to the calling user, and returns
 * whatever string that object produces, so no state is kept between requests. Some handlers read
 * values from RequestParams with defaults, while others take them as bound method arguments. Only
 * getSubProcessInfo builds its response itself, from the process definition cache.
 */
package com.evvalio.bpms.bpmn.modeler;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessBPMNDesignerWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

import jodd.util.URLDecoder;

@Controller
public class ProcessBPMNDesignerController {

	/**
	 * 设计器
	 * 
	 * @param me
	 * @param request
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_PORTAL")
	public String getBPMNDesignerPortal(UserContext me, RequestParams request) {
		// The optional parameters below default to empty strings, so the web layer receives no
		// nulls for them. appId and processDefId are read without a default.
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		String appId = request.get("appId");
		String processDefId = request.get("processDefId");
		String extendJson = request.get("extend", "");
		String categoryName = request.get("categoryName", "");
		String processName = request.get("processName", "");
		String processGroupId = request.get("processGroupId", "");
		String processGroupName = request.get("processGroupName", "");
		// Boolean.valueOf yields true only for "true" in any letter case. A missing isSupport
		// therefore becomes true, but supplied text such as "1" becomes false.
		boolean isSupport = Boolean.valueOf(request.get("isSupport", "true"));
		String previewTpl = request.get("previewTpl", "");
		return designerWeb.getBPMNDesignerPortal(appId, processDefId, extendJson, categoryName, processName,
				processGroupId, processGroupName, isSupport, previewTpl);
	}

	/**
	 * 获取定义数据
	 * 
	 * @param me
	 * @param request
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_DEFINE_DATA_JSON")
	public String getDefine(UserContext me, RequestParams request) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		String appId = request.get("appId");
		// toString is called directly on these values, so the request must carry processDefId and
		// operateType. The final argument is the version number; getHistoryDefineData passes a
		// caller-chosen one in its place.
		String processDefId = request.get("processDefId").toString();
		String operateType = request.get("operateType").toString();
		return designerWeb.getDefine(appId, processDefId, operateType, 0);
	}

	@Mapping("CLIENT_M_PROCESS_DESIGNER_DEFINE_DATA_JSON")
	public String getDefineClient(UserContext me, RequestParams request) {
		// Same lookup as getDefine, exposed under a client command name.
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		String appId = request.get("appId");
		String processDefId = request.get("processDefId").toString();
		String operateType = request.get("operateType").toString();
		return designerWeb.getDefine(appId, processDefId, operateType, 0);
	}

	/**
	 * 验证当前流程定义数据格式是否符合BPMN规范
	 * 
	 * @param me
	 * @param request
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_VALIDATE")
	public String validateBPMN(UserContext me, RequestParams request) {
		// The raw define text from the request goes to bpmnValidate together with both ids.
		String appId = request.get("appId");
		String processDefId = request.get("processDefId");
		String define = request.get("define");
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		return designerWeb.bpmnValidate(appId, processDefId, define);
	}

	/**
	 * 保存BPMN数据
	 * 
	 * @param me
	 * @param request
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_SAVE")
	public String savaDesigner(UserContext me, RequestParams request) {
		String appId = request.get("appId");
		String processDefId = request.get("processDefId");
		String op = request.get("op");
		// Boolean.parseBoolean returns true only for "true" ignoring case, so a missing or any
		// other value passes false to save.
		String isAjax = request.get("");
		String define = request.get("define");
		String drawMessage = request.get("message", "");
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		return designerWeb.save(appId, processDefId, op, define, Boolean.parseBoolean(isAjax), drawMessage);
	}

	@Mapping("CONSOLE_M_PROCESS_DESIGNER_CHECKUSER")
	public String checkUser(UserContext me, String userIds) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		return designerWeb.checkUser(userIds);
	}

	@Mapping("CONSOLE_M_PROCESS_DESIGNER_PNG_URL_QUERY")
	public String loadBigImage(UserContext me, RequestParams request) {
		String appId = request.get("appId");
		String processDefId = request.get("processDefId");
		// 历史版本,0为当前版本
		String versionId = request.get("versionId", "0");
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		// versionId must be numeric, since Integer.parseInt throws NumberFormatException
		// otherwise. The default "0" selects the current version.
		return designerWeb.loadBigImage(appId, processDefId, Integer.parseInt(versionId));
	}

	@Mapping("CONSOLE_M_PROCESS_DESIGNER_VIEW_BPMN_DATA_XML")
	public String getViewBPMNXMLText(UserContext me, RequestParams request) {
		// Unlike most handlers, this one reads no appId; the definition text and its id alone go
		// to the XML view.
		String processDefId = request.get("processDefId");
		String define = request.get("define");
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		return designerWeb.viewBPMNXMLText(processDefId, define);
	}

	/**
	 * 获取属性界面
	 * 
	 * @param me
	 * @param request
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_PROPERTIES_PAGE")
	public String getPropertiesPage(UserContext me, RequestParams request) {
		String appId = request.get("appId");
		String processDefId = request.get("processDefId");
		String elementId = request.get("elementId");
		String operateType = request.get("operateType");
		String extendParamJson = request.get("extendParamJson");// 继承数据
		String propertyType = request.get("propertyType");
		String schemeId = request.get("schemeId");
		String activeTabId = request.get("activeTabId");
		// This must run before getPropertiesPage is called. It copies schemeId into the current
		// exchange's parameter map, so code further down that reads the current request's
		// parameters finds it, because schemeId is not among getPropertiesPage's arguments.
		DispatcherRequest.getContext().getExchange().getParameters().put("schemeId", schemeId); // 将schemeId写入当前请求参数
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		return designerWeb.getPropertiesPage(appId, propertyType, operateType, processDefId, elementId, extendParamJson,
				activeTabId);
	}

	/**
	 * 获取访问安全集合
	 * 
	 * @param me
	 * @param request
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_SECURITY_AJAX")
	public String getSecurityAjax(UserContext me, RequestParams request) {
		// Only processDefId is used to look up the access security set.
		String processDefId = request.get("processDefId");
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		return designerWeb.getAccessSecurity(processDefId);
	}

	/**
	 * 获取父流程选择节点的用户任务
	 * 
	 * @param me
	 * @param request
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_PARENTUSERTASK_DATA_JSON")
	public String getParentProcessUsertaskJson(UserContext me, RequestParams request) {
		String appId = request.get("appId");
		String processDefId = request.get("processDefId");
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		return designerWeb.getParentProcessUsertaskJson(appId, processDefId);
	}

	@Mapping("CONSOLE_M_PROCESS_DESIGNER_HISTORY_VERSIONS_DATA_JSON")
	public String getHistoryVersions(UserContext me, String appId, String processDefId) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		return designerWeb.historyVersions(appId, processDefId);
	}

	@Mapping("CONSOLE_M_PROCESS_DESIGNER_HISTORY_DEFINE_DATA_JSON")
	public String getHistoryDefineData(UserContext me, String appId, String processDefId, int versionNo) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		// operateType is null here, and versionNo selects which stored version getDefine returns,
		// in contrast to the fixed 0 used by the other define handlers.
		return designerWeb.getDefine(appId, processDefId, null, versionNo);
	}

	@Mapping("CONSOLE_M_PROCESS_DESIGNER_HISTORY_RESTORE_VERSION")
	public String restoreVersion(UserContext me, RequestParams request) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		// operateType, like the ids, is read without a default.
		String appId = request.get("appId");
		String processDefId = request.get("processDefId");
		String operateType = request.get("operateType");
		return designerWeb.restoreVersion(appId, processDefId, operateType);
	}

	@Mapping("CONSOLE_M_PROCESS_DESIGNER_REMARK_UPDATE")
	public String updateVersionRemark(UserContext me, String appId, String processDefId, String versionId,
			String remark) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		// versionId stays a string here, unlike in loadBigImage, which parses it to an int.
		return designerWeb.updateVersionRemark(appId, processDefId, versionId, remark);
	}

	/**
	 * 前台签入/签出
	 * 
	 * @param me
	 * @param appId
	 * @param processDefId
	 * @param state
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_CHECKOUT_STATE_UPDATE")
	public String updateCheckoutState(UserContext me, String appId, String processDefId, String state) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		// The acting user's id is taken from UserContext rather than from the request.
		return designerWeb.updateCheckOutState(appId, processDefId, state, me.getUID());
	}

	/**
	 * 获取签入/签出操作权限
	 * 
	 * @param me
	 * @param appId
	 * @param processDefId
	 * @param state
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_GET_CHECKOUT_RIGHT")
	public String getCheckoutRight(UserContext me, String appId, String processDefId, String state) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		return designerWeb.getCheckoutRight(appId, processDefId);
	}

	@Mapping("CLIENT_M_PROCESS_DESIGNER_GET_CHECKOUT_RIGHT")
	public String getCheckoutRightClient(UserContext me, String appId, String processDefId, String state) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		// Client command that mirrors getCheckoutRight with the same delegation.
		return designerWeb.getCheckoutRight(appId, processDefId);
	}

	/**
	 * 获取签入/签出用户信息
	 * 
	 * @param me
	 * @param appId
	 * @param processDefId
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_GET_CHECKOUT_INFO")
	public String getCheckoutUserName(UserContext me, String appId, String processDefId) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		return designerWeb.getCheckOutInfo(appId, processDefId);
	}

	/**
	 * 删除前检测对应节点是否可以删除
	 * 
	 * @param me
	 * @param processDefId 流程定义ID
	 * @param elementId    设计器节点ID
	 * @param nodeType     节点类型
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_REMOVE_NODE_CHECK")
	public String removeNodeCheck(UserContext me, String appId, String processDefId, String elementId,
			String nodeType) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		// All four identifiers go through unchanged, and the web layer decides whether the element
		// may be removed.
		return designerWeb.removeNodeCheck(appId, processDefId, elementId, nodeType);
	}

	/**
	 * @param appId             目标空间ID
	 * @param sourceProcessDefId 源流程定义ID
	 * @param newFlowName       新流程名称
	 * @param newProcessGroupId 目标分组ID
	 * @param newGroupName      目标分组名称
	 * @param categoryName      新流程类型名称
	 * @param managed
	 * @return
	 */
	@Mapping("CONSOLE_M_PROCESS_DESIGNER_COPY_PROCESSDEF")
	public String copyProcessDef(UserContext me, String appId, String sourceProcessDefId, String newFlowName,
			String newProcessGroupId, String newGroupName, String categoryName, String managed) {
		ProcessBPMNDesignerWeb designerWeb = new ProcessBPMNDesignerWeb(me);
		// The three display names are URL-decoded as UTF-8 before use, so "Sales%20Flow" becomes
		// "Sales Flow". The ids and the managed flag are passed as received.
		return designerWeb.copyProcessDef(appId, sourceProcessDefId, URLDecoder.decode(newFlowName, "utf-8"),
				newProcessGroupId, URLDecoder.decode(newGroupName, "utf-8"), URLDecoder.decode(categoryName, "utf-8"),
				managed);
	}

	@Mapping("CONSOLE_M_PROCESS_DESIGNER_DESIGN_SUBPROCESS")
	public String getSubProcessInfo(UserContext me, String subProcessDefId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Reads the definition from ProcessDefCache rather than through ProcessBPMNDesignerWeb. A
		// cache miss yields an error response naming the requested id instead of an exception.
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(subProcessDefId);
		if (pd != null) {
			// The name is computed by ProcessDefVersionUtil from the whole definition rather than
			// read as a plain field.
			ro.put("appId", pd.getAppId()).put("name", ProcessDefVersionUtil.getProcessNameOfVersion(pd));
		} else {
			ro.err("流程定义不存在，subProcessDefId：" + subProcessDefId);
		}
		// Both branches return the response serialized with toString.
		return ro.toString();
	}

}
