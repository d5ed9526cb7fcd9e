/*
 * Builds the designer's property panel and its JSON fragments for a service task.
 * getPropertiesPage parses the designer's extend-parameter JSON into a ServiceTaskModel, fills a
 * macro map with gateway, listener, mapping and service-configuration values, and merges that map
 * into page templates. The task's saved service configuration (a JSON object with id, typeId and
 * configData) drives getConfigArea, which combines getInfoArea (a description or an error for
 * delegate, Java or SOAP services), getInputsArea (the configuration form) and getInfoName.
 * getServiceComponents separately returns a JSON tree of the registered services, grouped under
 * the active apps the current user manages.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bpmn.constant.values.ActivityListenerNames;
import com.evvalio.bpms.bpmn.engine.cache.util.ServiceTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.listener.BizBeanInterface;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.engine.servicetask.HelperService;
import com.evvalio.bpms.bpmn.engine.servicetask.ServiceDelegate;
import com.evvalio.bpms.bpmn.engine.servicetask.soap.SoapModelingUI;
import com.evvalio.bpms.bpmn.modeler.designer.properties.service.ServiceRegister;
import com.evvalio.bpms.bpmn.modeler.designer.properties.service.ServiceTypeModel;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.ws.WSConfUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Relies on AutoTaskPropertiesWeb for the user context, property type, operate type, SID flag, the
 * auto-task page fragment, validateListenerClass and initExtendAttr.
 */
public class ServiceTaskPropertiesWeb extends AutoTaskPropertiesWeb {

	public ServiceTaskPropertiesWeb(UserContext me) {
		super(me);
	}

	/**
	 * The tree is returned as a flat JSON list rather than nested maps: each app node's generated
	 * id is handed to the registered service types as the parent id, so their child nodes point
	 * back to it.
	 */
	public String getServiceComponents(String processDefId) {
		List<Map<String, Object>> treeNodes = new ArrayList<Map<String, Object>>();
		List<AppContext> apps = AMCAPIManager.getManagerApps(getContext().getUID());
		if (apps != null && apps.size() > 0) {
			for (AppContext app : apps) {
				// Inactive apps are skipped entirely, so none of their services appear.
				if (!AppsAPIManager.getInstance().isActive(app)) {
					continue;
				}
				Map<String, Object> appNode = new HashMap<String, Object>();
				// A fresh random UUID is made on every call, so node ids differ between requests
				// and must not be stored.
				appNode.put("id", UUIDGener.getUUID());
				appNode.put("name", app.getName());
				appNode.put("open", true);
				appNode.put("iconCls", app.getIcon16Url(getContext()));
				appNode.put("isSelect", false);
				// Ensures the app node is appended at most once, and only once some service type
				// has returned a node for it, so apps without services get no empty folder.
				boolean added = false;

				Map<String, ServiceTypeModel> map = ServiceRegister.getList();

				Collection<ServiceTypeModel> categoryList = map.values();

				List<Map<String, Object>> noGroup = new ArrayList<Map<String, Object>>();
				// Ungrouped services from every registered type are collected first, so they
				// follow the app node directly, ahead of grouped ones.
				for (ServiceTypeModel serviceModel : categoryList) {
					List<Map<String, Object>> child = serviceModel.getNoGroup(treeNodes,
							appNode.get("id").toString(), app.getId(), getContext().getUID());
					noGroup.addAll(child);
				}
				if (noGroup != null && noGroup.size() > 0) {
					if (!added) {
						added = true;
						treeNodes.add(appNode);
					}
					treeNodes.addAll(noGroup);
				}

				// Grouped services are appended in the iteration order of the ServiceRegister map,
				// one service type after another.
				for (ServiceTypeModel serviceModel : categoryList) {
					List<Map<String, Object>> child = serviceModel.getGroup(treeNodes,
							appNode.get("id").toString(), app.getId(), getContext().getUID());
					if(child != null && child.size()>0){
						if (!added) {
							added = true;
							treeNodes.add(appNode);
						}
					}
					treeNodes.addAll(child);
				}
			}
		}
		return JSON.toJSONString(treeNodes);
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		JSONObject json = JSONObject.parseObject(extendParamJson);
		// This empty definition is filled by getModel as a side effect; its history version and
		// appId are read further down.
		ProcessDefinition pd = new ProcessDefinition();
		ServiceTaskModel serviceTaskModel = (ServiceTaskModel) ProcessDefPropertiesUtil.getModel(pd, json,
				elementId, getPropertyType());

		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		boolean isMultiSinkModel = true;
		boolean isMultiBranchModel = true;

		// With zero or one incoming flow the join-gateway selector is rendered disabled; for
		// example, one incoming flow yields "disabled=disabled", while two yield an empty string.
		if (serviceTaskModel.getIncoming().size() <= 1) {
			isMultiSinkModel = false;
		}
		if (serviceTaskModel.getOutgoing().size() <= 1) {
			isMultiBranchModel = false;
		}
		macroLibraries.put("isMultiSinkModel", (isMultiSinkModel ? "" : "disabled=disabled"));
		macroLibraries.put("isMultiBranchModel", (isMultiBranchModel ? "" : "disabled=disabled"));
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", getOperateType());
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("extendProperty", serviceTaskModel.getExtendProperty());
		macroLibraries.put("customUniqueId", serviceTaskModel.getCustomUniqueId());
		// Escaped because the page template embeds the raw designer JSON inside a JavaScript
		// string.
		macroLibraries.put("extendParamJson", JavascriptEscape.escape(extendParamJson));
		macroLibraries.put("service_class", ServiceDelegate.class.getName());
		macroLibraries.put("type_default", "delegateService");
		macroLibraries.put("appId", pd.getAppId());
		macroLibraries.put(getAutoTaskHtmlTAG(),
				getAutoTaskPropertiesPage(processDefId, pd, serviceTaskModel));
		macroLibraries.put("errorStrategyModel",
				serviceTaskModel == null ? "{}"
						: Html.escape(UtilSerialize.toJson(serviceTaskModel.getErrorStrategyModel())));
		macroLibraries.put("incomingGatewayType", serviceTaskModel.getIncomingGatewayType());
		macroLibraries.put("branchGatewayType", serviceTaskModel.getBranchGatewayType());
		macroLibraries.put("incomingGatewayTypeList", ProcessDefPropertiesUtil.getIncomingGatewayTypeList(
				getContext(), serviceTaskModel.getIncomingGatewayType()));
		macroLibraries.put("branchGatewayTypeList", ProcessDefPropertiesUtil.getBranchGatewayTypeList(
				getContext(), serviceTaskModel.getBranchGatewayType()));

		// Adds className, classInfo and rtType to the map, which the event toolbar template merged
		// below reads.
		this.getEvents(pd, serviceTaskModel, null, macroLibraries);

		// Reuses the same builder the designer calls when the chosen service changes; the form
		// HTML is read from the response's "data" object.
		JSONObject obj = JSONObject
				.parseObject(getConfigArea(serviceTaskModel.getId(), serviceTaskModel.getOptSetting(), extendParamJson));
		macroLibraries.put("serviceTaskName", serviceTaskModel.getName());
		macroLibraries.put("isAsync", serviceTaskModel.isAsync());
		macroLibraries.put("configArea", UtilJson.optString(obj.getJSONObject("data"), "configArea"));
		macroLibraries.put("infoArea", getInfoArea(serviceTaskModel.getOptSetting(), pd));
		macroLibraries.put("serviceConfig",serviceTaskModel.getOptSetting());
		
		macroLibraries.put("inMapping", Html.encodeForHTMLAttribute(JSON.toJSONString(serviceTaskModel.getInMapping())));
		macroLibraries.put("outMapping",
				Html.encodeForHTMLAttribute(JSON.toJSONString(serviceTaskModel.getOutMapping())));
		
		// Both toolbar fragments are merged from the map as it stands at this point, so any value
		// they need must already be in it; attributes added later by initExtendAttr are not
		// visible to them.
		macroLibraries.put("toolbar-event", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.event.htm",
				macroLibraries));
		macroLibraries.put("toolbar-gateway", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.gateway.htm",
				macroLibraries));
		
		this.initExtendAttr(null, serviceTaskModel, macroLibraries);

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.servicetask.properties.htm", macroLibraries);
	}
	
	/**
	 * javaService and soapService ids are both looked up in the connector cache; any other typeId,
	 * including delegateService, yields null, and getConfigArea then omits "name".
	 */
	private String getInfoName(String serviceConfig, ProcessDefinition pd){
		String result = null;
		JSONObject jo = JSONObject.parseObject(serviceConfig);
		String id = UtilJson.optString(jo, "id");
		String typeId = UtilJson.optString(jo, "typeId");

		CCModel ccModel = null;
		if ("javaService".equals(typeId)) {
			ccModel = CCCache.getInstance().getModel(id);
		} else if ("soapService".equals(typeId)) {
			ccModel = CCCache.getInstance().getModel(id);
		}
		result = ccModel==null?null:ccModel.getName();
		return result;
	}

	/**
	 * For delegateService the id is itself a class name that must extend ServiceDelegate; for
	 * javaService the id is a cached connector whose "className" property must implement
	 * HelperService. The result is always wrapped in the info_area_tr div, which stays empty for
	 * an unknown typeId.
	 */
	private String getInfoArea(String serviceConfig, ProcessDefinition pd) {
		JSONObject jo = JSONObject.parseObject(serviceConfig);
		String id = UtilJson.optString(jo, "id");
		String typeId = UtilJson.optString(jo, "typeId");

		String info = "";
		if ("delegateService".equals(typeId)) {
			info = getClsInfo(id, pd.getAppId(), ServiceDelegate.class);
		} else if ("javaService".equals(typeId)) {
			if(!UtilString.isEmpty(id)&& CCCache.getInstance().getModel(id)!=null){
				CCModel ccModel = CCCache.getInstance().getModel(id);
				String serviceCls = ccModel.optString("className");
				info = getClsInfo(serviceCls, ccModel.getAppId(), HelperService.class);
			}else{
				// An empty id reports that the service configuration is incorrect; otherwise the
				// message reports that no service exists for the escaped id.
				info = UtilString.isEmpty(id)?"服务配置不正确，请重试":"服务不存在，id = "+Html.escape(id);
			}
		} else if ("soapService".equals(typeId)) {
			CCModel ccModel = CCCache.getInstance().getModel(id);

			// A missing SOAP connector gives an empty info string, because getSoapInfo returns ""
			// for a null model.
			info = getSoapInfo(ccModel);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<div id='info_area_tr'>");
		if (!UtilString.isEmpty(info)) {
			sb.append(info);
		}
		sb.append("	</div>");
		return sb.toString();
	}
	
	/**
	 * Renders each configuration field declared by the service as a table row containing a form UI
	 * component, and collects the components' init scripts into a single document-ready script.
	 * Values present in configData overwrite those held in the service's configValues map, which
	 * is created if absent and modified in place. An empty or null field list yields "".
	 */
	public static String buildUI(HelperService service, JSONObject jo) {
		List<BOItemModel> fields = service.getConfig();
		JSONObject configData = jo.getJSONObject("configData");
		if (configData == null) {
			configData = new JSONObject();
		}
		StringBuilder inputs = new StringBuilder();
		if (fields != null && fields.size() > 0) {
			StringBuilder t = new StringBuilder();
			StringBuilder jsReady = new StringBuilder();

			jsReady.append("\n<script>\n");

			jsReady.append("$(document).ready(function(){\n");

			List<String> filter = new ArrayList<String>();

			for (BOItemModel field : fields) {
				StringBuilder html = new StringBuilder();
				String fieldValue = UtilJson.optString(configData, field.getName());
				if (service.getConfigValues() == null) {
					service.setConfigValues(new HashMap<String, String>());
				}
				// Only keys that are present in configData replace stored values; the other fields
				// keep whatever the service already holds, or "" when it holds nothing.
				if (configData.containsKey(field.getName())) {
					service.getConfigValues().put(field.getName(),
							UtilJson.optString(configData, field.getName()));
				}
				fieldValue = service.getConfigValues().get(field.getName());
				if (fieldValue == null) {
					fieldValue = "";
				}
				UIContextImpl uiContext = FormEngineHelper.getInstance().getUIContext(null, null, field, "",
						fieldValue, "");

				UIComponent ui = FormUIManager.getInstance(field, fieldValue);

				// Configuration inputs are always rendered editable.
				boolean uiReadonly = false;
				String init = ui.getInitScript(uiContext, uiReadonly);
				String uiHtml = ui.getUI(uiContext, uiReadonly);

				html.append(uiHtml).append("\n");

				if (init != null) {
					// 额外的JS片段
					jsReady.append(init).append("\n");
				}

				t.append("<tr>");

				t.append("<td class=\"awsui-ux-title\">" + field.getTitle() + "</td>");
				t.append("<td>" + html + "</td>");
				t.append("</tr>");

				filter.add(field.getName());
			}

			// The service's own init script runs after all the field scripts, inside the same
			// ready handler.
			jsReady.append(service.getInitJs(jo));
			jsReady.append("});").append("\n");
			jsReady.append("\n</script>\n");

			inputs.append("<table width=\"100%\" class=\"awsui-ux\" border=\"0\">");
			inputs.append(t);
			// The hidden boItemList carries the comma-joined field names, so the client knows
			// which inputs to collect, for example "host,port" for two fields.
			inputs.append("<tr><td colspan='2'><input id='boItemList' type='hidden' value=\""
					+ StringUtils.join(filter, ",") + "\"></td></tr>");
			inputs.append("</table>");

			inputs.append(jsReady);

		}
		return inputs.toString();
	}

	/**
	 * Returns "" for any typeId other than javaService or soapService. For javaService the class
	 * is instantiated through the app's class loading; a reflection failure is only printed, and
	 * no form is produced.
	 */
	private String getInputsArea(String serviceConfig, ProcessDefinition pd) {
		JSONObject jo = JSONObject.parseObject(serviceConfig);
		String id = UtilJson.optString(jo, "id");
		String typeId = UtilJson.optString(jo, "typeId");
		StringBuilder inputs = new StringBuilder();
		if ("javaService".equals(typeId)) {
			if(!UtilString.isEmpty(id)&& CCCache.getInstance().getModel(id)!=null){
				CCModel ccModel = CCCache.getInstance().getModel(id);
				String serviceCls = ccModel.optString("className");
				HelperService service = null;
				try {
					service = (HelperService) ClassReflect.getInstance(serviceCls, null, null,
							ccModel.getAppId());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (service != null) {
					List<BOItemModel> fields = service.getConfig();
					JSONObject configData = jo.getJSONObject("configData");
					if (configData == null) {
						configData = new JSONObject();
					}
					// The form markup itself comes from the service's getUI, and only when the
					// service declares at least one field.
					if(fields != null && fields.size()>0){
						inputs.append(service.getUI(jo));
					}
				}
			}
		} else if("soapService".equals(typeId)){
			JSONObject configData = jo.getJSONObject("configData");
			if (configData == null) {
				configData = new JSONObject();
			}
			// The SOAP form lists only the error-part key in boItemList, joined with ";" rather
			// than the "," used in buildUI.
			List<String> filter = new ArrayList<String>();
			filter.add(SoapModelingUI.OPTKEY_ERR_PART);
			inputs.append("<table width=\"100%\" class=\"\" border=\"0\">");
			inputs.append(new SoapModelingUI(id, UtilJson.optString(configData, SoapModelingUI.OPTKEY_ERR_PART)).getSettingWeb());
			inputs.append("<tr><td colspan='2'><input id='boItemList' type='hidden' value=\""
					+ StringUtils.join(filter, ";") + "\"></td></tr>");
			inputs.append("</table>");
		}
		return inputs.toString();
	}

	/**
	 * Produces WSDL, operation and access-policy lines. A failure while resolving the operation is
	 * rendered in red in place of the name instead of propagating, and a missing policy is shown
	 * as "无".
	 */
	private String getSoapInfo(CCModel ccModel) {
		StringBuilder sb = new StringBuilder();
		if (ccModel != null) {
			WSConfUtil util = new WSConfUtil(ccModel);
			sb.append("		服务WSDL:" + util.getWsdl() + "<br>");
			try {
				sb.append("		操作:" + util.getOperation().getName() + "<br>");
			} catch (Exception e) {
				sb.append("		操作:" + errFormat(ExceptionUtil.getMessage(e)) + "<br>");
			}
			sb.append("		访问策略:" + (util.getPolicyUtil() == null ? "无"
					: util.getPolicyUtil().getModel().getName()) + "<br>");
		}
		return sb.toString();
	}

	private String errFormat(Object info) {
		return "<font color='red'>" + info + "</font>";
	}

	/**
	 * A class that is not found gives a red error message, and a class that is not a subtype of
	 * extend gives a red message naming the required base class. Otherwise the class is
	 * instantiated and read as a BizBeanInterface for its provider, description and version, with
	 * nulls shown as empty.
	 */
	private String getClsInfo(String cls, String appId, Class<?> extend) {
		String info = null;
		Class<?> serviceCls = null;
		try {
			serviceCls = ClassReflect.forName(cls, appId);
			if (!extend.isAssignableFrom(serviceCls)) {
				info = errFormat("服务实现不正确，需继承：" + extend.getName()) + "<br>";
			} else {
				try {
					BizBeanInterface service = (BizBeanInterface) ClassReflect.getInstance(cls, null,
							null, appId);
					StringBuilder sb = new StringBuilder();
							sb.append("<div id=\"info_area_left\">");
							sb.append("<span>");
							sb.append("		提供商:" + (service.getProvider()==null?"":service.getProvider()));
							sb.append("</span></br>");
							sb.append("<span class=\"area_text\">");
							sb.append("说明: " + (service.getDescription()==null?"":service.getDescription()));
							sb.append("</span>");
							sb.append("</div>");
							sb.append("<div id=\"inf_area_right\"><span class=\"area_text\"> 版本:");
							sb.append("		版本号:" + (service.getVersion()==null?"":service.getVersion()));
							sb.append("</span></div>");

							info = sb.toString();
				} catch (Exception e) {
					// A failure while instantiating or casting the service is reported in red;
					// here the line break sits inside the red font element.
					info = errFormat(ExceptionUtil.getMessage(e) + "<br>");
				}
			}
		} catch (ClassNotFoundException e) {
			// When the class is not found, an empty class name is reported as "service class not
			// set", and a non-empty one as missing from the escaped app id.
			info = errFormat(
					(UtilString.isEmpty(cls) ? "服务类未设置" : "类[" + Html.escape(cls) + "]不存在，APP = " + Html.escape(appId)))
							+ "<br>";
		}
		return info;
	}

	/**
	 * Returns a ResponseObject JSON carrying infoArea, configArea and, when it can be resolved,
	 * the service's name. The definition parsed from extendParamJson supplies the appId that the
	 * delegate-class lookup in getInfoArea needs.
	 */
	public String getConfigArea(String elementId, String serviceConfig, String extendParamJson) {

		ResponseObject ro = ResponseObject.newOkResponse();

		ProcessDefinition pd = new ProcessDefinition();

		JSONObject json = JSONObject.parseObject(extendParamJson);

		ProcessDefPropertiesUtil.getModel(pd, json, elementId, getPropertyType());

		String info = getInfoArea(serviceConfig, pd);

		String input = getInputsArea(serviceConfig, pd);
		if (!UtilString.isEmpty(input)) {
			StringBuilder sb = new StringBuilder();
			sb.append(input);
			input = sb.toString();
		}
		
		String name = getInfoName(serviceConfig, pd);
		if(name != null){
			ro.put("name", name);
		}
		
		ro.put("infoArea", info);
		ro.put("configArea", input);

		return ro.toString();
	}
	
	private void getEvents(ProcessDefinition processDefModel, ServiceTaskModel serviceTaskModel, String rtType,
			Map<String, Object> macroLibraries) {
		// getPropertiesPage passes null, so the panel opens on the ACTIVITY_BEFORE_LEAVE listener.
		if (rtType == null || rtType.equals("")) {
			rtType = "ACTIVITY_BEFORE_LEAVE";
		}
		ListenerModel listenerModel = ServiceTaskDefUtil.getListenerOfRtType(processDefModel.getId(),
				serviceTaskModel.getId(), rtType);
		if (listenerModel == null) {
			// An empty model stands in when no listener of that type is defined, so the page still
			// renders with nothing selected.
			listenerModel = new ListenerModel();
		}
		List<String> listenerTypes = ActivityListenerNames.getListenerTypes();
		List<String> listenerNames = com.evvalio.bpms.bpmn.constant.values.ActivityListenerNames.getListenerNames();
		StringBuilder listenerTypeHtml = new StringBuilder();
		int no = 1;

		// listenerNames is read at the same index as listenerTypes, so the two lists must stay
		// aligned. Only the six task and leave event types are offered.
		for (int i = 0; i < listenerTypes.size(); i++) {
			if (listenerTypes.get(i).equals("TASK_BEFORE_COMPLETE")
					|| listenerTypes.get(i).equals("TASK_AFTER_COMPLETE")
					|| listenerTypes.get(i).equals("ACTIVITY_BEFORE_LEAVE")
					|| listenerTypes.get(i).equals("ACTIVITY_AFTER_LEAVE")
					|| listenerTypes.get(i).equals("TASK_SUSPEND") || listenerTypes.get(i).equals("TASK_RESUME")) {
				// The number counts only the options shown, padded to two digits: the first option
				// gets "01" and the tenth gets "10". The option whose type matches the listener's
				// event is marked selected.
				listenerTypeHtml.append("<option value='").append(listenerTypes.get(i)).append("' ")
						.append(listenerModel.getEvent().equals(listenerTypes.get(i)) ? "selected" : "").append('>')
						.append(no >= 10 ? no : "0" + no).append(".")
						.append(listenerTypes.get(i) + "  " + listenerNames.get(i)).append("</option>");
				no++;
			}
		}
		StringBuilder classInfo = new StringBuilder();
		// Every execution listener on the task is checked against the process's app, and the
		// resulting messages are concatenated into classInfo.
		Map<String, ListenerModel> listenerList = serviceTaskModel.getExecutionListeners();
		if (listenerList != null) {
			AppContext app = AppsAPIManager.getInstance().getAppContext(processDefModel.getAppId());
			for (String key : listenerList.keySet()) {
				ListenerModel currentListenerModel = listenerList.get(key);
				classInfo.append(validateListenerClass(app, currentListenerModel));
			}
		}
		// The class name shown is the one from the listener of the selected type, encoded for HTML
		// output.
		macroLibraries.put("className", Html.encodeForHTML(listenerModel.getClazz()));

		macroLibraries.put("classInfo", classInfo.toString());
		macroLibraries.put("rtType", listenerTypeHtml.toString());
	}
}
