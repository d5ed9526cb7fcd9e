/*
 * Renders a form field whose value is a comma-separated list of process definition ids, or
 * "defId|taskId" pairs naming one user task, as HTML and script for the form, grid and DW views.
 * getUI resolves each stored entry through the process definition cache into a display label, and
 * getProcessDef wraps each label in a tag that can be removed. getInitScript and getValidateScript
 * emit client calls that pass on the field name and its component setting. getConfigWebPage gives
 * the designer the other fields of the same BO and a fixed list of process attributes. The
 * component setting JSON (processType, showAllProcess, isAdvMode and others) is read in several
 * methods and decides both the labels and the layout.
 */
package com.evvalio.bpms.ui.process.scope;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class FormUIComponentProcessDefScopeImpl extends AbstractUIComponent {

	public FormUIComponentProcessDefScopeImpl(UIContext ctx) {
		super(ctx);
	}

	@Override
	public String getInitScript(UIContext ctx, boolean readonly) {
		BOItemModel boItemModel = ctx.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		// The stored setting first goes through the rule API's @-script evaluation against this
		// context. An empty result is replaced by "{}" so the client call always receives a JSON
		// object.
		String setting = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), ctx);
		if(UtilString.isEmpty(setting)) {
			setting = "{}";
		}
		// The field name is placed inside a single-quoted JS string literal, while the setting is
		// inserted as encoded JSON and not as a string.
		initScript.append("processScopeInit.initProcessScope('" + boItemModel.getName() + "'," + Html.encodeForJSON(setting) +");\n");
		return initScript.toString();
	}

	@Override
	public String getUI(UIContext ctx, boolean readonly) {
		BOItemModel boItemModel = ctx.getBoItemModel();
		String componentSetting = boItemModel.getComponentSetting();
		StringBuilder scopeUiInit = new StringBuilder();
		StringBuilder processInit = new StringBuilder();
		// With no setting, the empty object makes the later getString calls return null and the
		// getBooleanValue calls return false.
		JSONObject initConfig = UtilString.isEmpty(componentSetting) ? new JSONObject() : JSON.parseObject(componentSetting);
		scopeUiInit.append("<div id='" + boItemModel.getName() + "UserSuper' class='awsui-superinput' style='width:100%;max-height: 280px;overflow: hidden;padding-right:0px;position: relative;overflow-y:auto'>");
		
		String process = ctx.getValue();
		if (StringUtils.isNotEmpty(process)) {
			// Example: the value "p1,p2|t3" splits into "p1", read as a plain definition id, and
			// "p2|t3", read as task t3 of definition p2.
			String[] processArr = process.split(",");
			for (String processId : processArr) {
				boolean processTask = processId.contains("|");
				String processType = initConfig.getString("processType");
				// The pair is read as a task whenever processType is anything other than
				// "completeProcess", including null when the key is absent. With
				// "completeProcess", the whole string, pipe included, is looked up as a definition
				// id in the else branch.
				if (processTask && !"completeProcess".equals(processType)) {// 如果是模型任务并且类型是多流程或混合型需要流程做判断
					String[] processTaskAndId = processId.split("\\|");
					String processDefId = processTaskAndId[0];
					String processTaskId = processTaskAndId[1];
					ProcessDefinition processDefinition = ProcessDefCache.getInstance()
							.get(processDefId);
					// When the cache has no definition, the raw entry is escaped and shown as its
					// own label, so the stored value stays visible and can still be removed.
					if (processDefinition == null) {
						processInit.append(getProcessDef(escapeHtml(processId), boItemModel.getName(), processId, readonly));
						continue;
					}
					String processDefName = processDefinition.getName();
					List<ActivityModel> taskModelList = processDefinition.getTaskList();
					// The task list is sorted in place by its number. Only a UserTaskModel whose
					// id equals the task part produces a label. If no task matches, nothing is
					// appended for this entry.
					Collections.sort(taskModelList, new Comparator<ActivityModel>() {
						public int compare(ActivityModel o1, ActivityModel o2) {
							return o1.getNo() - o2.getNo();
						}
					});
					for (ActivityModel activityModel : taskModelList) {
						if (activityModel instanceof UserTaskModel) {
							String activityModelId = activityModel.getId();
							if (activityModelId.equals(processTaskId)) {
								// Example: definition "Leave" with user task no 3 named "Approve"
								// gives the label "Leave/3.Approve".
								String activityModelName = processDefName + "/" + activityModel.getNo() + "."
										+ activityModel.getName();
								processInit.append(getProcessDef(activityModelName, boItemModel.getName(), processId, readonly));
							}
						}
					}
				} else {
					ProcessDefinition processDefinition = ProcessDefCache.getInstance()
							.get(processId);
					if (processDefinition == null) {
						processInit.append(getProcessDef(escapeHtml(processId), boItemModel.getName(), processId, readonly));
						continue;
					}
					// When showAllProcess is set, the name comes from ProcessDefVersionUtil in the
					// user's language. Otherwise it is the definition name looked up through
					// I18nRes under its app id.
					Boolean showAllProcess = initConfig.getBooleanValue("showAllProcess");
					String processName = showAllProcess
							? ProcessDefVersionUtil.getProcessNameOfVersion(ctx.getUserContext().getLanguage(),
									processDefinition)
							: I18nRes.findValue(processDefinition.getAppId(), processDefinition.getName());
					processInit.append(getProcessDef(processName, boItemModel.getName(), processId, readonly));
				}
			}

		}
		/**
		 * 填充流程
		 */
		scopeUiInit.append("<div id='"+boItemModel.getName()+"ScopeDate' >"+processInit+"</div>");
		//只读的话不需要图标
		if(!readonly) {
			/**
			 * 流程图标
			 */
			scopeUiInit.append(
					"<button id='" + boItemModel.getName() + "AddScopeButton' type='button' value='" + boItemModel.getName()
							+ "' class='button'  ");
			// The absolute position places the add button at the right edge of the outer div
			// opened above, which has position relative.
			scopeUiInit.append(
					"style='position: absolute;right: 0px;margin:-4px -1px auto 3px; width:28px; height:30px; padding-left:5px; padding-right:5px; padding-top:1px;' >");
			scopeUiInit.append(
					"<img src='../apps/_bpm.platform/ui/process/relatedprocesstask/img/but_add.gif' border='0'>");
			scopeUiInit.append("</button>");
			
		}
		
		// This closes the outer div opened at the start, so the tag list and the add button sit
		// inside the scrollable box.
		scopeUiInit.append("</div>");
		/**
		 * 隐藏域
		 */
		scopeUiInit.append("<input type='hidden'  name='" + boItemModel.getName() + "VAL' id='" + boItemModel.getName()
				+ "VAL' value=''>");
		// This hidden input, named after the field itself, carries the raw stored value, escaped
		// for the single-quoted attribute. The VAL input above it always starts empty.
		scopeUiInit.append("<input type='hidden'  name='" + boItemModel.getName() + "' id='" + boItemModel.getName() + "' "
				+ " value='" + escapeHtml(ctx.getValue()) + "' componentid='" + boItemModel.getComponentId() + "'>");
		
		// Advanced mode adds a hidden input holding the configured scopeTargetField, with the
		// delimiter taken from the processDefSetting object.
		if(initConfig.getBooleanValue("isAdvMode")) {
			JSONObject object = initConfig.getJSONObject("processDefSetting");
			scopeUiInit.append("<input id='scopeTargetField_").append(boItemModel.getName()).append("' delimiter='"+object.getString("delimiter")+"' type='hidden' name='scopeTargetField_").append(boItemModel.getName()).append("' value='").append(initConfig.getString("scopeTargetField")).append("'>");
		}
		

		// A field that cannot be empty has its whole markup wrapped in a span with class required.
		if (!boItemModel.isNullable()) {
			StringBuilder isNotNull = new StringBuilder();
			isNotNull.append("<span class='required'>").append(scopeUiInit.toString()).append("</span>");
			return isNotNull.toString();
		} else {
			return scopeUiInit.toString();
		}
	}

	/**
	 * processName is appended as given, so each caller passes either a resolved name or an already
	 * escaped raw entry. processId is escaped here because it goes into an attribute. The close
	 * span is added only when the field is editable, and every close span of the field shares the
	 * id "close" plus the field name.
	 */
	private String getProcessDef(String processName, String boItemName, String processId, boolean readonly) {
		StringBuilder processInit = new StringBuilder();
		processInit.append("<span class='awsui-supertext-items " + boItemName + "' style='display: block;'>");
		processInit.append(processName);
		if(!readonly) {
			processInit.append("<span class='forms-icon down close' id='close" + boItemName
					+ "' value='" + escapeHtml(processId) + "'></span>");
		}
		processInit.append("</span>");
		return processInit.toString();
	}

	/**
	 * Null passes through unchanged. After HTML4 escaping, single quotes also become &#39;,
	 * because the generated markup uses single-quoted attributes.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return StringEscapeUtils.escapeHtml4(value).replace("'", "&#39;");
	}

	/**
	 * The BO name is looked up from the item's model id and stays empty when the cache has no
	 * model. cellvalue and record are emitted as bare identifiers, to be filled in where the
	 * script runs.
	 */
	@Override
	public String getValidateScript(UIContext ctx, boolean readonly) {
		BOItemModel boItemModel = ctx.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, ctx);
		String boName = "";
		/**
		 * getBoName
		 */
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}
		return "UIValidate.validateUIProcessDefScope('" + boName + "','" + boItemModel.getName() + "','"
				+ this.getI18NValue(ctx, boItemModel.getTitle()) + "'," + Html.encodeForJSON(configJson.toString()) + ",cellvalue, record)\n";
	}

	/**
	 * Builds the designer page data. It lists every field of the same BO except this one, each
	 * with the same name as id and value and "NAME(Title)" as text and label. For example, field
	 * AMOUNT titled Amount gives "AMOUNT(Amount)".
	 */
	@Override
	public String getConfigWebPage(UIContext ctx) {
		BOItemModel boItemModel = ctx.getBoItemModel();
		String componentSetting = boItemModel == null ? "0" : boItemModel.getComponentSetting();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String boId = boItemModel.getBoModelId();
		BOModel model = BOCache.getInstance().getModel(boId);
		List<BOItemModel> boItemModels = BOCache.getInstance().getBOItemList(model);
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		Map<String, String> map;
		for (BOItemModel item : boItemModels) {
			if (boItemModel.getName().equals(item.getName())) {
				continue;
			}
			map = new HashMap<String, String>();
			map.put("id", item.getName());
			map.put("text", item.getName() + "(" + item.getTitle() + ")");
			map.put("value", item.getName());
			map.put("label", item.getName() + "(" + item.getTitle() + ")");
			items.add(map);
		}
		macroLibraries.put("fields", JSON.toJSONString(items));
		// userFields is the fixed attribute list from getProcessContentField, already serialized
		// as a JSON string.
		macroLibraries.put("userFields", getProcessContentField());
		macroLibraries.put("sid", ctx.getUserContext().getSessionId());
		macroLibraries.put("uid", ctx.getUserContext().getUID());
		macroLibraries.put("componentSetting", componentSetting);
		return getCommonConfigWebPage(ctx, macroLibraries);
	}

	/**
	 * Loads the client script and stylesheet that the markup and scripts above rely on.
	 */
	@Override
	public String getCustomUIJoinScript(UIContext ctx) {
		StringBuilder html = new StringBuilder();
		html.append(
				"<script type='text/javascript' src='../commons/js/jquery/scripts/ui/aws.process.scope.js'></script>\n");
		html.append("<link rel='stylesheet' type='text/css' href='../commons/css/aws.process.scope.css'>");
		return html.toString();
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext ctx, boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		BOItemModel boItemModel = ctx.getBoItemModel();
		// The value is escaped first, and then "__eol__" markers and newlines become <br>, all
		// before splitting on commas.
		String currentData = escapeHtml(ctx.getValue());
		currentData = new UtilString(currentData).replace("__eol__", "<br>");
		currentData = new UtilString(currentData).replace("\n", "<br>");
		String[] processIds = currentData.split(",");
		String componentSetting = boItemModel.getComponentSetting();
		// Unlike getUI, entries here are always looked up whole as definition ids, so a
		// "defId|taskId" pair falls through to its raw text.
		JSONObject initConfig = JSONObject.parseObject(componentSetting);
		for (int i = 0; i < processIds.length; i++) {
			ProcessDefinition processDefinition = ProcessDefCache.getInstance()
					.get(processIds[i]);
			Boolean showAllProcess = initConfig.getBooleanValue("showAllProcess");
			String processName = "";
			if (processDefinition != null) {
				processName = showAllProcess
						? ProcessDefVersionUtil.getProcessNameOfVersion(ctx.getUserContext().getLanguage(),
								processDefinition)
						: I18nRes.findValue(processDefinition.getAppId(), processDefinition.getName());
			} else {
				// An id with no cached definition is shown as its escaped raw text.
				processName = processIds[i];
			}
			columnHtml.append("<span class='awsui-supertext-items " + boItemModel.getName() + "'>" + processName
					+ "</span>");
		}
		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}

	@Override
	public String getDWGridDisplayHtml(UserContext uc, BOItemModel boItemModel, ProcessInstance pi, String value,
			Map<String, Object> context) {
		StringBuilder dwColumnHtml = new StringBuilder();
		// The DW value is parsed as a JSON array of objects, and each object's name is escaped
		// into one tag. For example, [{"name":"A"},{"name":"B"}] gives two spans. A null parse
		// result returns an empty string.
		JSONArray dwDisplayHtmlArray = JSON.parseArray(value);
		if (dwDisplayHtmlArray == null) {
			return dwColumnHtml.toString();
		}
		for (int i = 0; i < dwDisplayHtmlArray.size(); i++) {
			dwColumnHtml.append("<span class='awsui-supertext-items " + boItemModel.getName() + "'>" + 
			escapeHtml(((JSONObject)(dwDisplayHtmlArray.get(i))).getString("name")) + "</span>");
		}
		return dwColumnHtml.toString();
	}
	
	@Override
	public String getEditGridDisplayValue(FormEngineContext formEngineContext) {
		// The value comes from this component's own context and not from the passed
		// FormEngineContext.
		return getContext().getValue();
	}

	/**
	 * Builds a fixed JSON array of id/text pairs naming process attributes, with Chinese display
	 * labels, for the designer. The two arrays are parallel: condition[i] pairs with value[i], and
	 * the loop bound is value.length, so both arrays must be extended together.
	 */
	private String getProcessContentField() {
		String[] condition = new String[] { "APPID", "APPNAME", "CATEGORYNAME", "PROCESSGROUPID", "PROCESSGROUPNAME",
				"PROCESSID", "PROCESSNAME" };
		String[] value = new String[] { "应用ID", "应用名称", "模型分类", "流程组ID", "流程组名称", "流程ID", "流程名称" };
		// 返回值
		JSONArray unitArray = new JSONArray();
		for (int i = 0; i < value.length; i++) {
			JSONObject json = new JSONObject();
			json.put("id", condition[i]);
			json.put("text", value[i]);
			unitArray.add(json);
		}
		return unitArray.toString();
	}

}
