/*
 * Renders the properties panel for a sequence flow in the process designer. getPropertiesPage
 * loads the flow model and its process definition from the JSON sent by the page. It orders the
 * flow's condition items and fills a map of template values, which HtmlPageTemplate merges into
 * the sequence-flow properties page. getRuntimeConditionArray builds the HTML option list offered
 * when editing a condition, grouping user-task comment actions, process variables, BO fields from
 * getBoOptions, process-instance data, task-instance data and a custom entry. Each option's value
 * packs pipe-separated fields, and most options carry a type attribute telling the page whether
 * the operand is a string, number or date.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.model.def.ConditionItem;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Properties page builder for sequence flows; request state comes from the UserContext given to
 * the base class and from the method arguments, and the class declares no fields of its own.
 */
public class SequenceFlowPropertiesWeb extends BasePropertiesWeb {

	/**
	 * Passes the user context to BasePropertiesWeb, whose getContext is read later for the session
	 * id and the user id.
	 */
	public SequenceFlowPropertiesWeb(UserContext me) {
		super(me);
	}

	/**
	 * Returns the merged HTML of the properties page. extendParamJson must parse to a JSON object;
	 * it supplies the flow model and the isUsertaskOrExclusiveGateway flag, which fastjson's
	 * getBooleanValue reads as false when the key is absent.
	 */
	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		JSONObject json = JSONObject.parseObject(extendParamJson);
		// pd starts with only the app id set and is handed to getModel; the reads of user tasks,
		// id and history version below all come after that call, so it must stay first.
		ProcessDefinition pd = new ProcessDefinition();
		pd.setAppId(getAppId());
		SequenceFlowModel sequenceFlowModel = (SequenceFlowModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId, getPropertyType());
		List<UserTaskModel> userTaskModels = pd.getUserTaskList();
		// When true, the option list also gets the user-task comment group and the BO field group.
		boolean isUsertaskOrExclusiveGateway = json.getBooleanValue("isUsertaskOrExclusiveGateway");
		List<ConditionItem> conditionItems = sequenceFlowModel.getConditionItem();
		StringBuilder sb = new StringBuilder();
		String option = "";
		// Built once here and sent to the template under the option key.
		option = getRuntimeConditionArray(pd, "", isUsertaskOrExclusiveGateway, userTaskModels);
		int size = conditionItems.size();
		// Orders condition items ascending by group order index; Collections.sort is stable, so
		// items sharing an index keep their prior order. For group indexes 3, 1, 2 the result is
		// 1, 2, 3.
		Collections.sort(conditionItems, new Comparator<ConditionItem>() {
			@Override
			public int compare(ConditionItem o1, ConditionItem o2) {
				return o1.getGroupOrderIndex() - o2.getGroupOrderIndex();
			}
		});
		JSONArray jaConditionItems = new JSONArray();
		// Each item is round-tripped through fastjson into a JSONObject so that an index field can
		// be added; index is the position after sorting, so in the example above the item with
		// group index 1 gets index 0.
		for (int i = 0; i < size; i++) {
			ConditionItem conditionItem = conditionItems.get(i);
			JSONObject joConditionItem = JSONObject.parseObject(JSON.toJSONString(conditionItem));
			joConditionItem.put("index", Integer.valueOf(i));
			jaConditionItems.add(joConditionItem);
		}
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("html", sb.toString());
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("sessionId", getContext().getSessionId());
		// ciSize and jaConditionItems describe the same sorted list, the first as a count and the
		// second as JSON text whose entries carry index fields.
		macroLibraries.put("ciSize", Integer.valueOf(conditionItems.size()));
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("elementName", sequenceFlowModel.getName());
		macroLibraries.put("orderIndex", sequenceFlowModel.getOrderIndex());
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		// The compensating SQL is held Base64-encoded on the model and is decoded here so the page
		// receives plain text.
		macroLibraries.put("Sql", Base64Util.base64Decoder(sequenceFlowModel.getCompensateSQL()));
		macroLibraries.put("operateType", getOperateType());
		macroLibraries.put("option", option);
		macroLibraries.put("jaConditionItems", jaConditionItems.toString());
		// The buttons are hidden by an inline style unless at least one of the two AMCAPIManager
		// checks passes for this app id and user id; either check alone leaves btnStyle empty.
		boolean isDevelopApp = false, isManageApp = false;
		String btnStyle = "";
		if (AMCAPIManager.isDevelopApp(pd.getAppId(), super.getContext().getUID())) {
			isDevelopApp = true;
		}
		if (AMCAPIManager.isManagementApp(pd.getAppId(), super.getContext().getUID())) {
			isManageApp = true;
		}
		if (!isManageApp && !isDevelopApp) {
			btnStyle = "display:none;";
		}
		macroLibraries.put("btnStyle", btnStyle);
		// Merges the map into the sequence-flow properties template under the _bpm.platform key
		// and returns the result.
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.sequenceflow.properties.htm",
				macroLibraries);
	}

	/**
	 * Builds condition operands as option and optgroup markup. The list always starts with an
	 * empty-valued placeholder and ends with the custom group. The order is fixed: comment actions
	 * if the flag is set, then process variables if pd is non-null and has any, then BO fields if
	 * the flag is set, then the process-instance and task-instance groups. Labels come from
	 * I18nRes under _bpm.platform.
	 */
	private String getRuntimeConditionArray(ProcessDefinition pd, String formId, boolean isUsertaskOrExclusiveGateway,
			List<UserTaskModel> userTakModels) {
		StringBuilder sb = new StringBuilder();
		sb.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		if (isUsertaskOrExclusiveGateway) {
			sb.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "审核菜单") + "'>");
			// Lists comment actions of every user task; an action is offered only when its action
			// type is empty, so actions with a type are left out.
			for (UserTaskModel userTaskModel : userTakModels) {
				List<CommentModel> commentModels = userTaskModel.getCommentModels();
				for (CommentModel comment : commentModels) {
					if (UtilString.isEmpty(comment.getActionType())) {
						// Value is id|actionName|USER_COMMENT|isDefault; the text is the task name
						// with the action in brackets, plus the default marker for the default
						// action, so a default action Approve on task Review shows as
						// Review[Approve<default label>].
						sb.append("<option type='comment' value='" + comment.getId() + "|");
						sb.append(comment.getActionName()).append("|");
						sb.append("USER_COMMENT").append("|");
						sb.append(comment.isDefault() + "'>");
						sb.append(userTaskModel.getName() + "["
								+ (comment.isDefault()
										? comment.getActionName() + "<"
												+ I18nRes.findValue("_bpm.platform", "默认") + ">"
										: comment.getActionName())
								+ "]");
						sb.append("</option>");
					}
				}
			}
			sb.append("</optgroup>");
		}
		// Process variables are read in the map's value iteration order; the whole group is
		// omitted when the map is empty.
		if (pd != null) {
			if (pd.getProcessVars().size() > 0) {
				Iterator<ProcessVarModel> it = pd.getProcessVars().values().iterator();
				sb.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "流程变量") + "'>");
				while (it.hasNext()) {
					ProcessVarModel model = it.next();
					String type = "";
					// Number and Double variables are typed number and all others string; a Double
					// variable amount with default 0 becomes value
					// PROCESS_VAR|amount|PROCESS_VAR|0 with type number, shown as amount.
					if (model.getVariableType().equals("Number") || model.getVariableType().equals("Double")) {
						type = "number";
					} else {
						type = "string";
					}
					sb.append("<option type='").append(type).append("' value='");
					sb.append("PROCESS_VAR").append("|");
					sb.append(model.getVariableName()).append("|");
					sb.append("PROCESS_VAR").append("|");
					sb.append(model.getDefaultValue() + "'>");
					sb.append(model.getVariableName());
					sb.append("</option>");
				}
				sb.append("</optgroup>");
			}
		}
		// BO fields come from forms bound to the user tasks, so they are listed only when the flag
		// is set.
		if (isUsertaskOrExclusiveGateway) {
			sb.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "业务参数") + "'>");
			sb.append(getBoOptions(userTakModels));
			sb.append("</optgroup>");
		}
		// In process-instance options the first and last value fields wrap a localized label in
		// underscores, the second names the data item such as UID or UNAME, and the third is
		// PROCESS_INST_DATA, which keeps them distinct from the same item codes in the task group.
		sb.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "流程实例参数") + "'>");
		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人的帐户"))
				+ "_|" + "UID" + "|" + "PROCESS_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人的帐户"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者")).append("[")
						.append(I18nRes.findValue("_bpm.platform", "账户")).append("]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人的姓名"))
				+ "_|" + "UNAME" + "|" + "PROCESS_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人的姓名"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者")).append("[")
						.append(I18nRes.findValue("_bpm.platform", "姓名")).append("]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人的角色"))
				+ "_|" + "UROLE" + "|" + "PROCESS_INST_DATA" + "|" + "'>"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者")).append("[")
						.append(I18nRes.findValue("_bpm.platform", "角色")).append("]</option>"));
		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "起草人的职务")) + "_|" + "UPOSITIONNAME" + "|"
				+ "PROCESS_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人的职务"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者")).append("[")
						.append(I18nRes.findValue("_bpm.platform", "职务")).append("]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人的职等"))
				+ "_|" + "UPOSITIONLAYERNAME" + "|" + "PROCESS_INST_DATA"
				+ "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人的职等"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者")).append("[")
						.append(I18nRes.findValue("_bpm.platform", "职等")).append("]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人的职位编码"))
				+ "_|" + "UPOSITIONLAYERNO" + "|" + "PROCESS_INST_DATA"
				+ "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人的职位编码"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者")).append("[")
						.append(I18nRes.findValue("_bpm.platform", "职位编码")).append("]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人所在部门"))
				+ "_|" + "UDEPART" + "|" + "PROCESS_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人所在部门"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者")).append("[")
						.append(I18nRes.findValue("_bpm.platform", "部门")).append("]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人所在单位"))
				+ "_|" + "UCOMPANY" + "|" + "PROCESS_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人所在单位"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者")).append("[")
						.append(I18nRes.findValue("_bpm.platform", "单位")).append("]</option>"));

		// Five extension markers share one label key; the digit appended after the label and after
		// UEXTEND keeps their values distinct, e.g. the third gives
		// _<label>3_|UEXTEND3|PROCESS_INST_DATA|_<label>3_.
		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人扩展标记"))
				+ "1_|" + "UEXTEND1" + "|" + "PROCESS_INST_DATA" + "|"
				+ "_" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人扩展标记"))
				+ "1_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "扩展标记")).append("1]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人扩展标记"))
				+ "2_|" + "UEXTEND2" + "|" + "PROCESS_INST_DATA" + "|"
				+ "_" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人扩展标记"))
				+ "2_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "扩展标记")).append("2]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人扩展标记"))
				+ "3_|" + "UEXTEND3" + "|" + "PROCESS_INST_DATA" + "|"
				+ "_" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人扩展标记"))
				+ "3_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "扩展标记")).append("3]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人扩展标记"))
				+ "4_|" + "UEXTEND4" + "|" + "PROCESS_INST_DATA" + "|"
				+ "_" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人扩展标记"))
				+ "4_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "扩展标记")).append("4]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人扩展标记"))
				+ "5_|" + "UEXTEND5" + "|" + "PROCESS_INST_DATA" + "|"
				+ "_" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "起草人扩展标记"))
				+ "5_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例创建者"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "扩展标记")).append("5]</option>"));

		// The instance title option's text is a single label with no bracketed suffix, unlike the
		// creator options above.
		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "工作流标题"))
				+ "_|" + "WTITLE" + "|" + "PROCESS_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "工作流标题"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "流程实例标题"))
				+ "</option>");

		sb.append("</optgroup>");

		// Task-instance options follow the same value layout with TASK_INST_DATA as the third
		// field, and add MASTER and TTITLE to the item codes.
		sb.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "任务实例参数") + "'>");
		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人的帐户"))
				+ "_|" + "UID" + "|"
				+ "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人的帐户"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "帐户")).append("]</option>"));

		// The MASTER option's text is left open here; the next append adds the yes/no hint and
		// closes the tag, so these two statements must stay together and in this order.
		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人是否为主管"))
				+ "_|" + "MASTER" + "|"
				+ "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人是否为主管"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "是否主管")).append("]"));
		sb.append("(" + I18nRes.findValue("_bpm.platform", "是") + "/"
				+ I18nRes.findValue("_bpm.platform", "否") + ")</option>");
		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本节点办理人的姓名")) + "_|" + "UNAME" + "|"
				+ "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人的姓名"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "姓名")).append("]</option>"));

		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本节点办理人的角色")) + "_|" + "UROLE" + "|"
				+ "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人的角色"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "角色")).append("]</option>"));

		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本节点办理人的职务")) + "_|" + "UPOSITIONNAME"
				+ "|" + "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人的职务"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "职务")).append("]</option>"));

		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本点办理人的职等")) + "_|" + "UPOSITIONLAYERNAME"
				+ "|" + "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本点办理人的职等"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "职等")).append("]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder()
						.append(I18nRes.findValue("_bpm.platform", "本节点办理人的职位编码"))
				+ "_|" + "UPOSITIONLAYERNO" + "|"
				+ "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人的职位编码"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "职位编码")).append("]</option>"));

		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本节点办理人所在部门")) + "_|" + "UDEPART" + "|"
				+ "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人所在部门"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "部门")).append("]</option>"));

		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本节点办理人所在单位")) + "_|" + "UCOMPANY"
				+ "|" + "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人所在单位"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "单位")).append("]</option>"));

		// As with the creator markers, each task extension marker takes its digit after the label
		// and after UEXTEND.
		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本节点办理人扩展标记")) + "1_|" + "UEXTEND1"
				+ "|" + "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人扩展标记"))
				+ "1_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "扩展标记"))
						.append("1]</option>"));

		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本节点办理人扩展标记")) + "2_|" + "UEXTEND2"
				+ "|" + "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人扩展标记"))
				+ "2_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "扩展标记"))
						.append("2]</option>"));

		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本节点办理人扩展标记")) + "3_|" + "UEXTEND3"
				+ "|" + "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人扩展标记"))
				+ "3_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "扩展标记"))
						.append("3]</option>"));

		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本节点办理人扩展标记")) + "4_|" + "UEXTEND4"
				+ "|" + "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人扩展标记"))
				+ "4_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "扩展标记"))
						.append("4]</option>"));

		sb.append("<option type='string' value='_" + new StringBuilder().append(I18nRes.findValue(
				"_bpm.platform", "本节点办理人扩展标记")) + "5_|" + "UEXTEND5"
				+ "|" + "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "本节点办理人扩展标记"))
				+ "5_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务办理人"))
						.append("[").append(I18nRes.findValue("_bpm.platform", "扩展标记"))
						.append("5]</option>"));

		sb.append("<option type='string' value='_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务标题"))
				+ "_|" + "TTITLE" + "|"
				+ "TASK_INST_DATA" + "|" + "_"
				+ new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务标题"))
				+ "_'>" + new StringBuilder().append(I18nRes.findValue("_bpm.platform", "任务标题"))
				+ "</option>");

		sb.append("</optgroup>");

		// The custom entry uses value -999 and has no type attribute, so it carries none of the
		// pipe-separated fields.
		sb.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "自定义") + "'>");
		sb.append("<option value='-999'>" + I18nRes.findValue("_bpm.platform", "自定义条件")
				+ "</option>");
		sb.append("</optgroup>");
		return sb.toString();
	}

	/**
	 * Builds the BO field options from every form bound to every user task. Each BO is listed
	 * once, keyed by its id in listedBoIds. The first form item that reaches a BO therefore decides
	 * its grid flag and whether the "主表:" prefix is shown. Later items using the same BO add
	 * nothing.
	 */
	private String getBoOptions(List<UserTaskModel> userTasks) {
		StringBuilder sb = new StringBuilder();
		List<BOItemModel> boItemList = new ArrayList<>();
		// Used only as a set of BO ids already emitted; the stored value is the id again.
		Map<String, String> listedBoIds = new HashMap<>();
		for (UserTaskModel userTask : userTasks) {
			List<FormSetModel> formSetList = userTask.getFormSets();
			for (FormSetModel formSet : formSetList) {
				// Form sets whose form is not found in FormCache are skipped.
				FormModel formModel = FormCache.getInstance().getModel(formSet.getFormId());
				if (formModel != null) {
					List<FormItemModel> formItemModelList = formModel.getFormItems();
					for (FormItemModel formItemModel : formItemModelList) {
						if (formItemModel != null) {
							BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
							// The item list is fetched anew for every form item, including items
							// whose BO was already listed; only the id test below stops those from
							// adding options.
							boItemList = BOCache.getInstance().getBOItemList(boModel);
							if (boItemList.size() > 0) {
								boolean grid = formItemModel.isGrid();
								// Non-grid items get the localized 主表 label and a colon before the
								// BO title; grid items get no prefix.
								String gridType = (grid) ? "" : I18nRes.findValue("_bpm.platform", "主表") + ":";
								if (!listedBoIds.containsKey(boModel.getId())) {
									listedBoIds.put(boModel.getId(), boModel.getId());
									for (BOItemModel model : boItemList) {
										if (model != null) {
											String type = "";
											// A DATE column is typed date only with the AWSUI.Date
											// or AWSUI.DateTime component; a DATE column with
											// another component falls to string, and NUMBER
											// columns become number.
											if (model.getColumnType().equals("DATE")
													&& (model.getComponentId().equals("AWSUI.Date")
															|| model.getComponentId().equals("AWSUI.DateTime"))) {
												type = "date";
											} else if (model.getColumnType().equals("NUMBER")) {
												type = "number";
											} else {
												type = "string";
											}
											// Value is boName|itemName|BO_DATA|trimmed item title;
											// the text is the prefix, BO title, a dot and the
											// untrimmed item title, so a non-grid BO titled Order
											// with item Amount shows as <主表 label>:Order.Amount.
											sb.append("<option grid='").append(grid).append("' type='").append(type)
													.append("' value='");
											sb.append(boModel.getName()).append("|");
											sb.append(model.getName()).append("|");
											sb.append("BO_DATA").append("|");
											sb.append(model.getTitle().trim()).append("'>")
													.append(gridType).append(boModel.getTitle()).append(".")
													.append(model.getTitle()).append("</option>");
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Empty when no user task has a form whose BO yields items.
		return sb.toString();
	}
}
