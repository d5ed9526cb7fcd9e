/*
 * Builds the HTML property panel for a call-activity (sub-process) node in the process designer.
 * getPropertiesPage reads the node model from the JSON sent by the designer and fills one macro
 * map step by step: the sub-process choice list, the target field list, the listener events, the
 * matrix peer and service type options and the gateway entries. That map is merged into HTML
 * templates. The two toolbar fragments are merged before the main page, so each fragment sees only
 * the entries put in the map before its own merge. The sub-process and target lists come either
 * from the local process caches or, when a service location is set, from a remote peer through
 * SubProcessInstanceUtil.callMatrix.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.constant.values.CallActivityListenerNames;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ServiceTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.helper.SubProcessInstanceUtil;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.CallActivityUtil;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.internal.RepositoryAPIImpl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 子流程属性面板
 * 
 */
@SuppressWarnings("serial")
public class CallActivityPropertiesWeb extends BasePropertiesWeb {

	public CallActivityPropertiesWeb(UserContext me) {
		super(me);
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		ProcessDefinition pd = new ProcessDefinition();
		JSONObject json = JSONObject.parseObject(extendParamJson);
        // The empty pd is handed to getModel along with the parsed JSON, and pd is read afterwards
        // for processVersion and the listener lookup; the cast assumes getPropertyType() names a
        // call-activity node.
        CallActivityModel callActivityModel = (CallActivityModel) ProcessDefPropertiesUtil.getModel(pd, json,
                elementId, getPropertyType());
		CallActivityUtil callUtil = new CallActivityUtil(callActivityModel);
		// 填充宏值
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", getOperateType());
		macroLibraries.put("sid", super.getSIDFlag());
		// The raw JSON is passed through JavascriptEscape before it goes into the template, unlike
		// the other values in this map.
		macroLibraries.put("extendParamJson", JavascriptEscape.escape(extendParamJson));
        macroLibraries.put("branchGatewayType", callActivityModel.getBranchGatewayType());
        macroLibraries.put("incomingGatewayType", callActivityModel.getIncomingGatewayType());

		macroLibraries.put("extendProperty", callActivityModel.getExtendProperty());
		macroLibraries.put("customUniqueId", callActivityModel.getCustomUniqueId());
		// 编号
		macroLibraries.put("no", callActivityModel.getNo());

		macroLibraries.put("appId", getAppId());
		// For a local sub-process the data is the option HTML built by getLocalList; for a remote
		// one it is the option HTML built from the peer's response.
		macroLibraries.put("subProcessList",
				getSubProcessList(getAppId(), callUtil.getServiceLocation(), callUtil.getSubProcessDefId(),
						callUtil.getSubProcessDefTitle()).getData());
		macroLibraries.put("callactivityDefId", callUtil.getSubProcessDefId());// 保存选择的Id
		// A local service type blanks the location, which sends getTargetList to the local caches
		// instead of calling the remote peer.
		String serviceLocation = callUtil.isServiceTypeLocal() ? "" : callUtil.getServiceLocation();
		macroLibraries.put("targetList", getTargetList(callUtil.getSubProcessDefId(), serviceLocation));// 返回子流程的变量、表单及控件
		// 返回节点的执行事件及对应的事件相关类信息
		getEvents(pd, callActivityModel, null, macroLibraries);
		macroLibraries.put("extension", callUtil.getExtend());
		// This merge must come after getEvents and the "extension" entry, because the event
		// template reads className, classInfo and rtType from the same map.
		macroLibraries.put("toolbar-event", HtmlPageTemplate.merge("_bpm.platform","console.m.process.design.usertask.properties.event.htm", macroLibraries));

		initMatrixList(macroLibraries, callUtil);
        initStealthyGateway(callActivityModel, macroLibraries);

        // Merged after initMatrixList and initStealthyGateway, so the gateway template sees
        // whatever entries those two calls have put in the map.
        macroLibraries.put("toolbar-gateway",
                HtmlPageTemplate.merge("_bpm.platform",
                        "console.m.process.design.usertask.properties.gateway.htm", macroLibraries));

        initExtendAttr(pd, callActivityModel, macroLibraries);
		// The main page is merged last so that it can embed the toolbar-event and toolbar-gateway
		// fragments that are already in the map.
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.process.design.callactivity.properties.htm", macroLibraries);
	}

	/**
	 * Puts two option lists in the map. "serviceLocation" is a blank prompt, followed by the peer
	 * names from BO_ACT_MATRIX_PEER only when the matrix app is active; a peer is selected when it
	 * matches the current location, ignoring case. "serviceType" offers local and remote, selected
	 * from the call activity's settings.
	 */
	private void initMatrixList(Map<String, Object> macroLibraries, CallActivityUtil callUtil) {
		// 异构系统
		StringBuilder sb = new StringBuilder();
		sb.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.matrix")) {
			// 是否有 Matrix 组件
			List<String> ns = DBSql.getList("SELECT MNAME FROM BO_ACT_MATRIX_PEER ORDER BY MNAME", String.class);
			if (!UtilString.isEmpty(ns)) {
				for (String n : ns) {
					sb.append("<option value='" + n + "'"
							+ (n.equalsIgnoreCase(callUtil.getServiceLocation()) ? " selected" : "") + ">" + n
							+ "</option>");
				}
			}
		}
		macroLibraries.put("serviceLocation", sb.toString());
		// value=“local|remote”
		StringBuilder serviceTypeOptions = new StringBuilder();
		SDK.getAppAPI().isActive("com.evvalio.apps.addons.matrix");
		serviceTypeOptions.append("<option value=\"local\"" + (callUtil.isServiceTypeLocal() ? " selected" : "") + ">"
				+ I18nRes.findValue("_bpm.platform", "本地") + "AWS(local)</option>");
		serviceTypeOptions.append("<option value=\"remote\"" + (callUtil.isServiceTypeRemote() ? " selected" : "") + ">"
				+ I18nRes.findValue("_bpm.platform", "远程") + "AWS(remote)</option>");
		macroLibraries.put("serviceType", serviceTypeOptions.toString());
	}

	/**
	 * Uses empty defId and title, so no option is preselected and an empty result from a remote
	 * peer falls back to the "please select" option; it returns the ResponseObject's toString
	 * form.
	 */
	public String getSubProcessList(String appId, String serviceLocation) {
		return getSubProcessList(appId, serviceLocation, "", "").toString();
	}

	/**
	 * An empty service location lists local processes. Otherwise the remote peer's
	 * "getProcessList" reply is read as an array of groups, each with "text" and "children"
	 * entries that carry id, pn and text, and each group becomes an optgroup. On an exception the
	 * trace is printed and r is returned as it stood; if callMatrix itself threw, that is the
	 * fresh ok response with no data set.
	 */
	public ResponseObject getSubProcessList(String appId, String serviceLocation, String defId, String title) {
		ResponseObject r = ResponseObject.newOkResponse();
		if (UtilString.isEmpty(serviceLocation)) {
			r.setData(getLocalList(appId, defId));
		} else {
			try {
				r = (ResponseObject) SubProcessInstanceUtil.callMatrix("getProcessList", new Object[] { serviceLocation });
				boolean find = false;
				StringBuilder sb = new StringBuilder();
				// A reply that is not ok leaves sb empty, but the fallback option below is still
				// inserted and replaces the reply data.
				if (r.isOk()) {
					JSONArray ja = r.getData(JSONArray.class);
					for (int i = 0; i < ja.size(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						String og = jo.getString("text");
						JSONArray ta = jo.getJSONArray("children");
						sb.append(" <optgroup label=\"" + Html.encodeForHTMLAttribute(og) + "\">");
						for (int j = 0; j < ta.size(); j++) {
							JSONObject tjo = ta.getJSONObject(j);
							boolean eq = tjo.getString("id").equalsIgnoreCase(defId);
							if (eq) {
								find = true;
							}
							sb.append("<option pn=\"" + Html.encodeForHTMLAttribute(tjo.getString("pn"))
									+ "\" value='" + Html.encodeForHTMLAttribute(tjo.getString("id")) + "'" + (eq ? " selected" : "") + ">"
									+ Html.encodeForHTML(tjo.getString("text")) + "</option>");
						}
						sb.append("</optgroup>");
					}
				}
				// A saved defId that is missing from the peer's list is still shown, as a selected
				// option labelled with the stored title; with no defId a "please select" entry is
				// prepended instead.
				if (find == false) {
					if (!UtilString.isEmpty(defId)) {
						sb.insert(0, "<option value='" + Html.encodeForHTMLAttribute(defId) + "' selected>"
								+ Html.encodeForHTML(title) + "</option>");
					} else {
						sb.insert(0, "<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>");
					}
				}
				r.setData(sb.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	/**
	 * Walks the app and its sorted dependencies. For each app it keeps the definitions the current
	 * user may access whose versionStatus is not -1, sorts them, and writes them as one optgroup
	 * labelled "name(id)". Apps with nothing kept are skipped, but an app whose kept definitions
	 * all fail the filter below still yields an empty optgroup.
	 */
	private String getLocalList(String appId, String def) {
		boolean find = false;
		StringBuilder sb = new StringBuilder();
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		List<AppContext> list = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);
		for (AppContext ctx : list) {
			Map<String, ProcessDefinition> processList = ProcessDefCache.getInstance().getListByApp(ctx.getId());
			List<ProcessDefinition> ps = new ArrayList<>();
			if (!UtilString.isEmpty(processList)) {
				Iterator<ProcessDefinition> it = processList.values().iterator();
				while (it.hasNext()) {
					ProcessDefinition pd = it.next();
					if (AMCAPIManager.isXModelAccess(pd, getContext().getUID())) {
						if (pd.getVersionStatus() != -1) {
							ps.add(pd);
						}
					}
				}
			}
			Collections.sort(ps, new Comparator<ProcessDefinition>() {

				@Override
				public int compare(ProcessDefinition o1, ProcessDefinition o2) {
					// Orders by category, then process group, then name, each compared with a
					// Chinese-locale collator; for example, two definitions in the same category
					// and group are ordered by name alone.
					Collator myCollator = Collator.getInstance(Locale.CHINA);
					int i = myCollator.compare(o1.getCategoryName(), o2.getCategoryName());
					if (i == 0) {
						i = myCollator.compare(o1.getProcessGroupName(), o2.getProcessGroupName());
						if (i == 0) {
							i = myCollator.compare(o1.getName(), o2.getName());
						}
					}
					return i;
				}
			});
			if (UtilString.isEmpty(ps)) {
				continue;
			}
			sb.append(" <optgroup label=\"" + ctx.getName() + "(" + ctx.getId() + ")\">");
			for (ProcessDefinition processDef : ps) {
				// 1.是BPMN 2.版本启用（1） 和测试中（0） 3.不是自由流程
				if (processDef.getEngineType() == 0
						&& (processDef.getVersionStatus() == 1 || processDef.getVersionStatus() == 0)
						&& processDef.getProcessLevelType() != 1) {
					boolean eq = processDef.getId().equals(def);
					if (eq) {
						find = true;
					}
					sb.append("<option value='" + processDef.getId() + "'" + (eq ? " selected" : "") + ">"
							+ Html.encodeForHTML(processDef.getProcessGroupName()) + "/"
							+ ProcessDefVersionUtil.getProcessNameOfVersion(processDef) + "</option>");
				}
			}
			sb.append("</optgroup>");
		}

		// When the saved id matched no option, the first installed app that returns active
		// definitions for it supplies a version chosen by selectVersion as the label. With no
		// match at all the raw id is shown, so the stored value stays selected either way.
		if (!find && !UtilString.isEmpty(def)) {
			List<AppContext> tapps = AppsAPIManager.getInstance().getInstalledApps();
			ProcessDefinition d = null;
			for (AppContext a : tapps) {
				List<ProcessDefinition> tmp = ProcessDefCache.getInstance().getActiveDefsOfVersion(a.getId(), def);
				if (!UtilString.isEmpty(tmp)) {
					d = RepositoryAPIImpl.selectVersion(tmp);
					break;
				}
			}
			if (d != null) {
				sb.insert(0, "<option value='" + Html.encodeForHTMLAttribute(def) + "' selected>" + Html.encodeForHTML(d.getProcessGroupName()) + "/" + d.getName()
						+ "</option>");
			} else {
				sb.insert(0, "<option value='" + Html.encodeForHTMLAttribute(def) + "' selected>" + Html.encodeForHTML(def) + "</option>");
			}
		}

		return sb.toString();
	}

	/**
	 * Looks up the node's listener for rtType and falls back to an empty ListenerModel when there
	 * is none. listenerTypes and listenerNames are read by the same index, so each name must sit
	 * at the position of its type. Options are numbered with two digits: the first is "01.", the
	 * tenth "10.".
	 */
	private void getEvents(ProcessDefinition processDefModel, CallActivityModel callActivityModel, String rtType,
			Map<String, Object> macroLibraries) {
		if (rtType == null || rtType.equals("")) {
			// 动作执行前事件：监听流向离开
			rtType = "ACTIVITY_BEFORE_LEAVE";
		}
		// 获取对应的监听列表
		ListenerModel listenerModel = ServiceTaskDefUtil.getListenerOfRtType(processDefModel.getId(),
				callActivityModel.getId(), rtType);
		if (listenerModel == null) {
			listenerModel = new ListenerModel();
		}
		List<String> listenerTypes = CallActivityListenerNames.getListenerTypes();
		List<String> listenerNames = CallActivityListenerNames.getListenerNames();
		StringBuilder listenerTypeHtml = new StringBuilder();
		int no = 1;
		for (int i = 0; i < listenerTypes.size(); i++) {
			listenerTypeHtml.append("<option value='").append(listenerTypes.get(i)).append("' ")
					.append(listenerModel.getEvent().equals(listenerTypes.get(i)) ? "selected" : "").append('>')
					.append(no >= 10 ? no : "0" + no).append(".")
					.append(listenerTypes.get(i) + "  "
							+ I18nRes.findValue("_bpm.platform", listenerNames.get(i)))
					.append("</option>");
			no++;
		}
		// 得到所有的事件类型对应的class信息
		StringBuilder classInfo = new StringBuilder();
		// classInfo covers every execution listener on the node, not just the one for rtType.
		Map<String, ListenerModel> listenerList = callActivityModel.getExecutionListeners();
		if (listenerList != null) {
			AppContext app = AppsAPIManager.getInstance().getAppContext(getAppId());
			for (String key : listenerList.keySet()) {
				ListenerModel currentListenerModel = listenerList.get(key);
				classInfo.append(validateListenerClass(app, currentListenerModel));
			}
		}
		macroLibraries.put("className", Html.encodeForHTML(listenerModel.getClazz()));
		macroLibraries.put("classInfo", classInfo.toString());
		macroLibraries.put("rtType", listenerTypeHtml.toString());
	}

	/**
	 * Falls back to a new, empty definition when the id is not cached, so callers get an object
	 * rather than null.
	 */
	private ProcessDefinition getSubProcessDefinition(String subProcessDefId) {
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(subProcessDefId);
		if (pd == null) {
			pd = new ProcessDefinition();
		}
		return pd;
	}

	/**
	 * With a service location the remote peer's "getTargetList" data is returned as the finished
	 * HTML, and any failure is rethrown as AWSException. Locally it builds a select with a blank
	 * prompt, the sub-process starter ("createUser"), the process variables, and then the BO
	 * fields of each form used by the sub-process, with values of the form "boName.itemName".
	 */
	public String getTargetList(String processDefId, String serviceLocation) {
		if (!UtilString.isEmpty(serviceLocation)) {
			// 当服务位置不为空时，说明是异构系统
			try {
				ResponseObject r = (ResponseObject) SubProcessInstanceUtil
						.callMatrix("getTargetList", new Object[] { serviceLocation, processDefId });
				return (String) r.getData();
			} catch (Exception e) {
				throw new AWSException(e);
			}
		}
		ProcessDefinition processDefModel = getSubProcessDefinition(processDefId);
		StringBuilder sb = new StringBuilder();
		sb.append("<select name=\"arrayTarget\" id='arrayTarget' class='awsui-select awsui-select-nofit'>");
		sb.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>");// 增加一个请选择

		sb.append("<option value='createUser'>"
				+ I18nRes.findValue("_bpm.platform", "子流程启动者") + "</option>");// 增加子流程启动者
		// 返回变量列表
		Map<String, ProcessVarModel> varMap = processDefModel.getProcessVars();
		// Each optgroup here is closed straight away, so it acts as a label line and the options
		// that follow sit after it, not inside it.
		if (varMap.size() > 0) {
			sb.append("<optgroup label=" + I18nRes.findValue("_bpm.platform", "流程变量") + "></optgroup>");
			for (ProcessVarModel processVarModel : varMap.values()) {
				sb.append("<option value='" + processVarModel.getVariableName() + "'>");
				sb.append(processVarModel.getVariableName());
				sb.append("</option>");
			}
		}
		// 返回子流程下加载的表单列表
		Set<FormModel> formList = getFormsOfProcess(processDefModel);
		for (FormModel formModel : formList) {
			if (formModel != null) {
				// Fields come from the BO bound to the form's master item; forms without a master
				// item or a cached BO add nothing.
				FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(formModel.getId());
				if (formItemModel != null) {
					BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
					if (boModel != null) {
						sb.append("<optgroup label=" + boModel.getTitle() + "(" + boModel.getName() + ")></optgroup>");
						List<BOItemModel> boItems = BOCache.getInstance().getBOItemList(boModel);
						for (BOItemModel itemModel : boItems) {
							sb.append("<option value='" + boModel.getName() + "." + itemModel.getName() + "'>");
							sb.append(itemModel.getName() + "|" + Html.escape(itemModel.getTitle()));
							sb.append("</option>");
						}
					}
				}
			}
		}
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * Collects the form of every form set on every user task. The LinkedHashSet keeps first-seen
	 * order and drops a form shared by several tasks. A form id that is missing from the cache
	 * adds null, which getTargetList skips.
	 */
	private Set<FormModel> getFormsOfProcess(ProcessDefinition processDefModel) {
		List<UserTaskModel> userTasks = processDefModel.getUserTaskList();
		Set<FormModel> set = new LinkedHashSet<FormModel>();
		for (UserTaskModel userTaskModel : userTasks) {
			if (userTaskModel != null) {
				for (FormSetModel formSetModel : userTaskModel.getFormSets()) {
					if (formSetModel != null) {
						FormModel formModel = FormCache.getInstance().getModel(formSetModel.getFormId());
						set.add(formModel);
					}
				}
			}
		}
		return set;
	}

}
