/*
 * Turns the property JSON sent by the process designer into engine model objects: either a whole
 * ProcessDefinition, or one element picked by its type name. getProcessDefinition and getModel are
 * the entry points. Each first fills the definition, through getProcessDefModel or at least
 * through the node-list pass, so later lookups by element id through findProcessNode and
 * getTaskList can resolve nodes parsed earlier. Per-element conversion hands most property mapping
 * to handlers fetched from BPMNIOControl by type name, and builds incoming and outgoing sequence
 * flows from the linker JSON. Two further methods render HTML option lists of gateway types with
 * localized labels.
 */
package com.evvalio.bpms.bpmn.modeler.io;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.BaseElement;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.BusinessRuleTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CompensateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ComplexGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ConditionItem;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ErrorEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventBasedGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.InclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateCatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateThrowEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ManualTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.ReceiveTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SendTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.io.handler.CallActivityHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.ComplexGatewayHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.EndEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.EventBasedGatewayHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.ExclusiveGatewayHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.io.handler.InclusiveGatewayHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.IntermediateCatchEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.IntermediateThrowEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.ProcessHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.BoundarySignalEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.BoundaryTimerEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.IntermediateCatchMessageEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.IntermediateCatchSignalEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.IntermediateCatchTimerEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.IntermediateThrowCompensationEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.IntermediateThrowMessageEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.IntermediateThrowSignalEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.MessageEndEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.MessageStartEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.SignalEndEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.SignalStartEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.TimerStartEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.BusinessRuleTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ManualTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ReceiveTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ScriptTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.SendTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ServiceTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.UserTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToEngineModelUtil;
import com.evvalio.bpms.bpmn.modeler.model.node.task.GatewayType;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 将设计器提交的json属性转换为引擎模型
 *
 */
public class ProcessDefPropertiesUtil {
	/**
	 * Builds a definition according to operateType. A value starting with "new" creates a fresh
	 * ProcessDefinition, and one starting with "edit" loads the cached model for processDefId. Any
	 * other value returns null without touching extendParamJson. In the edit case the cached model
	 * must exist, since getProcessDefModel calls setters on it. operateType must not be null.
	 */
	public static ProcessDefinition getProcessDefinition(JSONObject extendParamJson, String operateType) {
		String processDefId = UtilJson.optString(extendParamJson, "processDefId");
		ProcessDefinition processDef = null;
		// Parsed up front, but only read in the "new" branch, where it is handed to the process
		// handler.
		JSONObject processPropertyJO = JSONObject
				.parseObject(UtilJson.optString(extendParamJson, "processProperties"));
		String processName = UtilJson.optString(extendParamJson, "processName");
		if (operateType.startsWith("new")) {
			processDef = new ProcessDefinition();
			processDef.setId(processDefId);
			processDef.setName(processName);
			BPMNIOHandler handler = BPMNIOControl.getHandler("process");
			String s = handler.initDefaultPropertiesValue(null, processPropertyJO);
			// The handler's returned string replaces processProperties in extendParamJson.
			// getProcessDefModel reparses that key instead of taking processPropertyJO, so it
			// works on the handler's output rather than the original JSON.
			extendParamJson.put("processProperties", s);
			getProcessDefModel(processDef, processDefId, processName, extendParamJson);
		} else if (operateType.startsWith("edit")) {
			processDef = ProcessDefCache.getInstance().getModel(processDefId);
			getProcessDefModel(processDef, processDefId, processName, extendParamJson);
			initNodeListOfProcessDefinition(processDef, extendParamJson);
		}
		return processDef;
	}

	/**
	 * Fills def in a fixed order: id and name, then base properties through ProcessHandler,
	 * process variables, signals and messages, execution listeners, and last the node-list tasks.
	 * This way tasks are attached to a definition whose process-level data is already set. The
	 * processProperties key must hold a JSON object, since its arrays are read without a null
	 * check on the parsed object.
	 */
	@SuppressWarnings("unchecked")
	private static void getProcessDefModel(ProcessDefinition def, String processDefId, String processName,
			JSONObject extendParamJson) {
		JSONObject processProperties = JSONObject.parseObject(UtilJson.optString(extendParamJson, "processProperties"));

		def.setId(processDefId);
		def.setName(processName);
		ProcessHandler.setBaseProperties(def, processDefId, processName, processProperties);

		// Each entry becomes one ProcessVarModel carrying defaultValue, variableName and
		// variableType as strings. A missing processVars array adds no variables, and nothing here
		// removes variables the definition already has.
		JSONArray processVars = processProperties.getJSONArray("processVars");

		if (processVars != null) {
			int size = processVars.size();
			for (int i = 0; i < size; i++) {
				JSONObject processVar = processVars.getJSONObject(i);
				ProcessVarModel variable = new ProcessVarModel();
				variable.setDefaultValue(UtilJson.optString(processVar, "defaultValue"));
				variable.setVariableName(UtilJson.optString(processVar, "variableName"));
				variable.setVariableType(UtilJson.optString(processVar, "variableType"));
				def.addProcessVar(variable);
			}
		}

		// Signal and message parsing is delegated to JsonToEngineModelUtil, which reads from the
		// same processProperties object.
		JsonToEngineModelUtil.parseSignal(def, processProperties);
		JsonToEngineModelUtil.parseMessage(def, processProperties);

		JSONArray executionListeners = processProperties.getJSONArray("executionListeners");
		if (executionListeners != null) {
			int size = executionListeners.size();
			for (int i = 0; i < size; i++) {
				JSONObject executionListener = executionListeners.getJSONObject(i);
				ListenerModel listener = new ListenerModel();
				listener.setClazz(UtilJson.optString(executionListener, "clazz"));
				listener.setEvent(UtilJson.optString(executionListener, "event"));
				// The event value serves twice: as the listener's own event field and as the key
				// passed to addExecutionListener.
				def.addExecutionListener(UtilJson.optString(executionListener, "event"), listener);
			}
		}
		initNodeListOfProcessDefinition(def, extendParamJson);
	}

	/**
	 * Runs the task pass only when nodeList is present and is a JSON array. Without it, the
	 * definition keeps whatever tasks it already has.
	 */
	private static void initNodeListOfProcessDefinition(ProcessDefinition processDef, JSONObject extendParamJson) {
		if (extendParamJson.containsKey("nodeList")) {
			JSONArray nodeListJA = extendParamJson.getJSONArray("nodeList");
			if (nodeListJA != null) {
				initTaskOfProcessDefinition(processDef, nodeListJA);
			}
		}
	}

	/**
	 * 添加任务到流程定义中
	 * 
	 * @param def
	 * @param nodeListJA
	 */
	public static void initTaskOfProcessDefinition(ProcessDefinition def, JSONArray nodeListJA) {
		// For each designer node, finds its stored engine properties and converts them into a task
		// added to def, but only for userTask and serviceTask nodes; every other bpmnName is
		// skipped. Each node must carry a dataAttributes array, since that array is iterated
		// without a null check.
		for (Object object : nodeListJA) {
			JSONObject node = (JSONObject) object;
			// A missing bpmnName falls back to the node's name. The value is written into the
			// caller's node object, so the input array is changed in place.
			if (UtilJson.optString(node, "bpmnName").equals("")) {
				node.put("bpmnName", UtilJson.optString(node, "name"));
			}
			JSONArray dataAttributesJA = node.getJSONArray("dataAttributes");
			String awsProcessStr = null;
			// The first attribute named AWSProperties supplies the properties. Its value is run
			// through JavascriptEscape.unescape, and the loop stops at that match.
			for (Object dataAttribute : dataAttributesJA) {
				JSONObject dataAttributeJO = (JSONObject) dataAttribute;
				if ("AWSProperties".equals(UtilJson.optString(dataAttributeJO, "name"))) {
					awsProcessStr = JavascriptEscape.unescape(UtilJson.optString(dataAttributeJO, "value"));
					break;
				}
			}
			if (UtilJson.optString(node, "bpmnName").equals("userTask")) {
				JSONObject awsProcess = null;
				// With no stored properties, a freshly constructed UserTaskModel is converted to a
				// JSONObject and used as the base, and its executionListeners entry is replaced by
				// an empty array.
				if (awsProcessStr != null && !awsProcessStr.equals("")) {
					awsProcess = JSONObject.parseObject(awsProcessStr);
				} else {
					awsProcessStr = JSON.toJSONString(new UserTaskModel());
					awsProcess = (JSONObject) JSON.toJSON(new UserTaskModel());
					awsProcess.put("executionListeners", new JSONArray());
				}
				// The node's display text and orderIndex override name and no from the stored
				// properties. fastjson's getLongValue yields 0 when orderIndex is missing.
				awsProcess.put("name", UtilJson.optString(node, "text"));
				awsProcess.put("no", node.getLongValue("orderIndex"));
				// An empty name is passed, so getUserTaskModel keeps the name set just above
				// instead of overriding it.
				def.addTask(getUserTaskModel(awsProcess, UtilJson.optString(node, "id"), def, ""));
			} else if (UtilJson.optString(node, "bpmnName").equals("serviceTask")) {
				JSONObject awsProcess = null;
				// Same default-and-override steps as the user task branch, except that no is read
				// with getIntValue.
				if (awsProcessStr != null && !awsProcessStr.equals("")) {
					awsProcess = JSONObject.parseObject(awsProcessStr);
				} else {
					awsProcessStr = JSON.toJSONString(new ServiceTaskModel());
					awsProcess = (JSONObject) JSON.toJSON(new ServiceTaskModel());
					awsProcess.put("executionListeners", new JSONArray());
				}
				awsProcess.put("name", UtilJson.optString(node, "text"));
				awsProcess.put("no", node.getIntValue("orderIndex"));
				def.addTask(getServiceTaskModel(def, UtilJson.optString(node, "id"), awsProcess));
			}
		}
	}

	/**
	 * 处理json信息转引擎模型UserTask
	 * 
	 */
	private static UserTaskModel getUserTaskModel(JSONObject propertiesMap, String elementId, ProcessDefinition pd,
			String name) {
		// Writes elementId into the properties so the handler sees the element's own id. The name
		// is overridden only when a non-empty name is given, and name must not be null. A null pd
		// is replaced by a new empty definition, which the new task is then bound to and which no
		// caller holds.
		propertiesMap.put("id", elementId);
		if (!name.equals("")) {
			propertiesMap.put("name", name);
		}
		if (pd == null) {
			pd = new ProcessDefinition();
		}
		UserTaskModel userTaskModel = null;
		// Reuses a task already in pd's list with this id and type, otherwise builds a new one
		// bound to pd. The loop has no break, so if several tasks share elementId, the last
		// UserTaskModel among them is taken. UserTaskHandler.setOfJson then copies the properties
		// onto the chosen model.
		for (ActivityModel aModel : pd.getTaskList()) {
			if (aModel.getId().equals(elementId) && aModel instanceof UserTaskModel) {
				userTaskModel = (UserTaskModel) aModel;
			}
		}
		if (userTaskModel == null) {
			userTaskModel = new UserTaskModel(elementId, pd);
		}

		UserTaskHandler usertaskHandler = BPMNIOControl.getHandler("userTask", UserTaskHandler.class);
		usertaskHandler.setOfJson(userTaskModel, propertiesMap);

		return userTaskModel;
	}

	/**
	 * Builds a new end event bound to pd, applies EndEventHandler.setOfJson, then maps
	 * eventDefinitions by propertyType through setEventFromJson. Only errorEndEvent has a matching
	 * branch there. For endEvent or terminateEndEvent, a present eventDefinitions array yields an
	 * empty definition list.
	 */
	private static EndEventModel getEndEventModel(ProcessDefinition pd, String elementId, JSONObject propertiesMap,
			String propertyType) {
		EndEventModel endEventModel = new EndEventModel(elementId, pd);
		EndEventHandler usertaskHandler = BPMNIOControl.getHandler("endEvent", EndEventHandler.class);
		EndEventHandler.setOfJson(endEventModel, propertiesMap);
		setEventFromJson(endEventModel, propertiesMap, propertyType);
		return endEventModel;
	}

	/**
	 * 处理json信息转引擎模型 ScriptTask
	 * 
	 */
	private static ScriptTaskModel getScriptTaskModel(JSONObject propertiesMap) {
		// No elementId or pd is passed in, so anything beyond what the no-argument constructor
		// sets must come from ScriptTaskHandler.setOfJson reading the properties.
		ScriptTaskModel scriptTaskModel = new ScriptTaskModel();
		ScriptTaskHandler scriptTaskHandler = BPMNIOControl.getHandler("scriptTask", ScriptTaskHandler.class);
		scriptTaskHandler.setOfJson(scriptTaskModel, propertiesMap);
		return scriptTaskModel;
	}

	/**
	 * 处理json信息转引擎模型 BusinessRuleTask
	 * 
	 */
	private static BusinessRuleTaskModel getBusinessRuleTaskModel(JSONObject propertiesMap) {
		// Same pattern as the script task: no elementId or pd, and all content comes from
		// BusinessRuleTaskHandler.setOfJson.
		BusinessRuleTaskModel businessRuleTaskModel = new BusinessRuleTaskModel();
		BusinessRuleTaskHandler businessRuleTaskHandler = BPMNIOControl.getHandler("businessRuleTask",
				BusinessRuleTaskHandler.class);
		businessRuleTaskHandler.setOfJson(businessRuleTaskModel, propertiesMap);
		return businessRuleTaskModel;
	}

	/**
	 * The id and name are copied from the properties JSON before ManualTaskHandler runs. The id is
	 * therefore whatever the properties carry, not the element id that getModel received.
	 */
	private static ManualTaskModel getManualTaskModel(JSONObject propertiesMap) {
		ManualTaskModel manualTaskModel = new ManualTaskModel();
		manualTaskModel.setId(UtilJson.optString(propertiesMap, "id"));
		manualTaskModel.setName(UtilJson.optString(propertiesMap, "name"));
		ManualTaskHandler manualTaskHandler = BPMNIOControl.getHandler("manualTask", ManualTaskHandler.class);
		manualTaskHandler.setOfJson(manualTaskModel, propertiesMap);
		return manualTaskModel;
	}

	/*
	 * SendTask
	 */
	private static SendTaskModel getSendTaskModel(JSONObject propertiesMap) {
		// As with the manual task, the id and name come from the properties JSON, then
		// SendTaskHandler.setOfJson fills the rest.
		SendTaskModel sendTaskModel = new SendTaskModel();
		sendTaskModel.setId(UtilJson.optString(propertiesMap, "id"));
		sendTaskModel.setName(UtilJson.optString(propertiesMap, "name"));
		SendTaskHandler sendTaskHandler = BPMNIOControl.getHandler("sendTask", SendTaskHandler.class);
		sendTaskHandler.setOfJson(sendTaskModel, propertiesMap);
		return sendTaskModel;
	}

	/*
	 * ReceiveTask
	 */
	private static ReceiveTaskModel getReceiveTaskModel(JSONObject propertiesMap) {
		// Same as the send task, but the handler entry point is setReceiveTaskFromJson.
		ReceiveTaskModel receiveTaskModel = new ReceiveTaskModel();
		receiveTaskModel.setId(UtilJson.optString(propertiesMap, "id"));
		receiveTaskModel.setName(UtilJson.optString(propertiesMap, "name"));
		ReceiveTaskHandler receiveTaskHandler = BPMNIOControl.getHandler("receiveTask", ReceiveTaskHandler.class);
		receiveTaskHandler.setReceiveTaskFromJson(receiveTaskModel, propertiesMap);
		return receiveTaskModel;
	}

	/**
	 * 处理json信息转引擎模型 SequenceFlow
	 * 
	 */
	private static SequenceFlowModel getSequenceFlowModel(ProcessDefinition pd, String elementId, String name,
			String sourceId, String targetId, JSONObject propertiesMap) {
		// Builds a flow from an explicit id, name and endpoints plus the properties JSON.
		// orderIndex is 0 if absent. compensateSQL is an empty string if absent, otherwise the
		// value's toString.
		SequenceFlowModel sequenceFlowModel = new SequenceFlowModel();
		sequenceFlowModel.setId(elementId);
		sequenceFlowModel.setName(name);
		sequenceFlowModel.setOrderIndex(propertiesMap.getIntValue("orderIndex"));
		sequenceFlowModel.setCompensateSQL(
				propertiesMap.get("compensateSQL") == null ? "" : propertiesMap.get("compensateSQL").toString());

		List<ConditionItem> conditionItems = new ArrayList<ConditionItem>();
		// conditionItem must be a JSON array if present, since it is cast directly. A null entry
		// still adds a blank ConditionItem, so the list length always equals the array length. For
		// example, [{"itemName":"a"}, null] gives two items, the second with no fields set.
		JSONArray cond = (JSONArray) propertiesMap.get("conditionItem");
		if (cond != null) {
			for (int i = 0; i < cond.size(); i++) {
				ConditionItem c = new ConditionItem();
				if (cond.get(i) != null) {
					JSONObject jsonObject = (JSONObject) cond.get(i);
					c.setItemName(jsonObject.getString("itemName"));
					c.setItemTitle(jsonObject.getString("itemTitle"));
					c.setCompareType(jsonObject.getString("compareType"));
					c.setCompareValue(jsonObject.getString("compareValue"));
					c.setContextScope(jsonObject.getString("contextScope"));
					c.setResourceSet(jsonObject.getString("resourceSet"));
					c.setGroup(UtilJson.optString(jsonObject, "group"));
				}
				conditionItems.add(c);
			}
		}
		sequenceFlowModel.setConditionItem(conditionItems);
		// Null endpoint ids become "", so findProcessNode is never called with null.
		sequenceFlowModel.setSource(pd.findProcessNode(sourceId == null ? "" : sourceId));
		sequenceFlowModel.setTarget(pd.findProcessNode(targetId == null ? "" : targetId));
		return sequenceFlowModel;
	}

	/**
	 * Maps the properties onto bean fields with fastjson, lets ExclusiveGatewayHandler apply its
	 * own mapping, and sets the default flow passed in from extendParamJO. It then merges the
	 * out-linker array into the outgoing flows through setGatewayModel. outLinkerOrderIndexArray
	 * must not be null, because setGatewayModel reads its size.
	 */
	private static ExclusiveGatewayModel getExclusiveGatewayModel(JSONObject propertiesMap,
			JSONArray outLinkerOrderIndexArray, ProcessDefinition pd, String defaultSequenceFlow) {
		Map<String, Class> map = new HashMap<String, Class>();
		map.put("outgoing", SequenceFlowModel.class);
		map.put("incoming", SequenceFlowModel.class);
		map.put("conditionItem", ConditionItem.class);
		ExclusiveGatewayModel exclusiveGatewayModel = JSONObject.toJavaObject(propertiesMap,
				ExclusiveGatewayModel.class);
		ExclusiveGatewayHandler exclusiveGatewayHandler = BPMNIOControl.getHandler("exclusiveGateway",
				ExclusiveGatewayHandler.class);
		exclusiveGatewayHandler.setGatewayFromJson(exclusiveGatewayModel, propertiesMap);
		exclusiveGatewayModel.setDefaultSequenceFlow(defaultSequenceFlow);
		setGatewayModel(outLinkerOrderIndexArray, pd, exclusiveGatewayModel);
		return exclusiveGatewayModel;
	}

	/**
	 * Same fastjson mapping and handler step as the exclusive gateway, followed by setting the
	 * default flow given by the caller.
	 */
	private static InclusiveGatewayModel getInclusiveGatewayModel(JSONObject propertiesMap,
			JSONArray outLinkerOrderIndexArray, ProcessDefinition pd, String defaultSequenceFlow) {
		Map map = new HashMap<String, Class>();
		map.put("outgoing", SequenceFlowModel.class);
		map.put("incoming", SequenceFlowModel.class);
		InclusiveGatewayModel inclusiveGatewayModel = JSONObject.toJavaObject(propertiesMap,
				InclusiveGatewayModel.class);
		InclusiveGatewayHandler inclusiveGatewayHandler = BPMNIOControl.getHandler("inclusiveGateway",
				InclusiveGatewayHandler.class);
		inclusiveGatewayHandler.setGatewayFromJson(inclusiveGatewayModel, propertiesMap);
		inclusiveGatewayModel.setDefaultSequenceFlow(defaultSequenceFlow);
		return inclusiveGatewayModel;
	}

	/**
	 * After fastjson and ComplexGatewayHandler have filled the model, four values are read again
	 * as plain strings from the properties and set explicitly: complexImpl, activationCondition,
	 * cancelIncoming and defaultSequenceFlow. These four therefore always hold the JSON strings,
	 * whatever the earlier steps put there.
	 */
	private static ComplexGatewayModel getComplexGatewayModel(JSONObject propertiesMap, ProcessDefinition pd) {
		Map map = new HashMap<String, Class>();
		map.put("outgoing", SequenceFlowModel.class);
		map.put("incoming", SequenceFlowModel.class);
		ComplexGatewayModel complexGatewayModel = JSONObject.toJavaObject(propertiesMap, ComplexGatewayModel.class);
		ComplexGatewayHandler complexGatewayHandler = BPMNIOControl.getHandler("complexGateway",
				ComplexGatewayHandler.class);
		complexGatewayHandler.setGatewayFromJson(complexGatewayModel, propertiesMap);
		String complexImpl = UtilJson.optString(propertiesMap, "complexImpl");
		String activationCount = UtilJson.optString(propertiesMap, "activationCondition");
		String cancelIncoming = UtilJson.optString(propertiesMap, "cancelIncoming");
		String defaultSequenceFlow = UtilJson.optString(propertiesMap, "defaultSequenceFlow");
		complexGatewayModel.setComplexImpl(complexImpl);
		complexGatewayModel.setActivationCondition(activationCount);
		complexGatewayModel.setCancelIncoming(cancelIncoming);
		complexGatewayModel.setDefaultSequenceFlow(defaultSequenceFlow);
		complexGatewayModel.setCancelIncoming(cancelIncoming);
		return complexGatewayModel;
	}

	/**
	 * Only fastjson mapping and EventBasedGatewayHandler.setGatewayFromJson; getModel sets the
	 * name afterwards.
	 */
	private static EventBasedGatewayModel getEventBasedGatewayModel(JSONObject propertiesMap, ProcessDefinition pd) {
		Map map = new HashMap<String, Class>();
		map.put("outgoing", SequenceFlowModel.class);
		map.put("incoming", SequenceFlowModel.class);
		EventBasedGatewayModel eventBasedGatewayModel = JSONObject.toJavaObject(propertiesMap,
				EventBasedGatewayModel.class);
		EventBasedGatewayHandler eventBasedGatewayHandler = BPMNIOControl.getHandler("eventBasedGateway",
				EventBasedGatewayHandler.class);
		eventBasedGatewayHandler.setGatewayFromJson(eventBasedGatewayModel, propertiesMap);
		return eventBasedGatewayModel;
	}

	/**
	 * Converts one designer element into its engine model. It first rebuilds pd from
	 * extendParamJO, then copies data from the cached definition when one exists, and turns
	 * inLinkers and outLinkers into incoming and outgoing flows. An empty elementProperties string
	 * then produces a default model per propertyType. A non-empty one is unescaped, parsed and
	 * passed to that type's converter or handler. parallelGateway yields null in both branches,
	 * and an unsupported type throws IllegalArgumentException.
	 */
	@SuppressWarnings("deprecation")
	public static BaseElement getModel(ProcessDefinition pd, JSONObject extendParamJO, String elementId,
			String propertyType) {
		String processDefId = UtilJson.optString(extendParamJO, "processDefId");
		String processName = UtilJson.optString(extendParamJO, "processName");
		String processPropertiesStr = UtilJson.optString(extendParamJO, "processProperties");
		JSONObject processPropertyJO = JSONObject.parseObject(processPropertiesStr);
		// Properties holding exactly the two keys categoryName and processGroupName take a light
		// path that sets only id, name and node-list tasks. For example,
		// {"categoryName":"a","processGroupName":"b"} has size 2 and skips process-level parsing.
		// Adding any third key sends it through getProcessDefModel instead.
		if (processPropertyJO.containsKey("categoryName") && processPropertyJO.containsKey("processGroupName")
				&& processPropertyJO.size() == 2) {
			pd.setId(processDefId);
			pd.setName(processName);
			initNodeListOfProcessDefinition(pd, extendParamJO);
		} else {
			getProcessDefModel(pd, processDefId, processName, extendParamJO);
		}
		// When the cache holds this processDefId, pd takes the cached app id, groups and
		// documentation models as the same objects. Events and gateways are put into new HashMaps,
		// so adding or removing entries on pd leaves the cached maps unchanged, while the entry
		// values stay shared.
		ProcessDefinition cachedPd = ProcessDefCache.getInstance().getModel(processDefId);
		if (cachedPd != null) {
			pd.setAppId(cachedPd.getAppId());
			pd.setEvents(new HashMap<>(cachedPd.getEvents()));
			pd.setGateways(new HashMap<>(cachedPd.getGateways()));
			pd.setGroups(cachedPd.getGroups());
			pd.setDocumentationModels(cachedPd.getDocumentationModels());
		}
		String elementPropertiesStr = UtilJson.optString(extendParamJO, "elementProperties");
		// elementName must be present, since it is trimmed without a null check.
		String name = extendParamJO.getString("elementName");
		name = name.trim();
		JSONArray inLinkers = extendParamJO.getJSONArray("inLinkers");
		JSONArray outLinkers = extendParamJO.getJSONArray("outLinkers");
		// Missing linker arrays become empty ones, giving empty incoming or outgoing lists.
		if (inLinkers == null) {
			inLinkers = new JSONArray();
		}

		if (outLinkers == null) {
			outLinkers = new JSONArray();
		}
		List<SequenceFlowModel> incoming = new ArrayList<SequenceFlowModel>();
		List<SequenceFlowModel> outgoing = new ArrayList<SequenceFlowModel>();
		// Each incoming linker becomes a new SequenceFlowModel carrying only id, name, and the
		// source and target nodes looked up in pd. A missing from or to object is looked up with
		// "" as its id. These flows carry no conditions or order index.
		for (int i = 0; i < inLinkers.size(); i++) {
			JSONObject seq = inLinkers.getJSONObject(i);
			JSONObject from = seq.getJSONObject("from");
			JSONObject to = seq.getJSONObject("to");
			String fromId = from != null ? UtilJson.optString(from, "id") : "";
			String toId = to != null ? UtilJson.optString(to, "id") : "";
			ProcessNode fromNodeModel = pd.findProcessNode(fromId);
			ProcessNode toNodeModel = pd.findProcessNode(toId);
			SequenceFlowModel seqModel = new SequenceFlowModel();
			seqModel.setId(UtilJson.optString(seq, "id"));
			seqModel.setName(UtilJson.optString(seq, "name"));
			seqModel.setSource(fromNodeModel);
			seqModel.setTarget(toNodeModel);
			incoming.add(seqModel);
		}

		// Outgoing linkers are converted the same way into the outgoing list.
		for (int i = 0; i < outLinkers.size(); i++) {
			JSONObject seq = outLinkers.getJSONObject(i);
			JSONObject from = seq.getJSONObject("from");
			JSONObject to = seq.getJSONObject("to");
			String fromId = from != null ? UtilJson.optString(from, "id") : "";
			String toId = to != null ? UtilJson.optString(to, "id") : "";
			ProcessNode fromNodeModel = pd.findProcessNode(fromId);
			ProcessNode toNodeModel = pd.findProcessNode(toId);
			SequenceFlowModel seqModel = new SequenceFlowModel();
			seqModel.setId(UtilJson.optString(seq, "id"));
			seqModel.setName(UtilJson.optString(seq, "name"));
			seqModel.setSource(fromNodeModel);
			seqModel.setTarget(toNodeModel);
			outgoing.add(seqModel);
		}
		// no is 0 when absent. It is set on task models in the default branch and injected into
		// the element properties in the other branch.
		int no = extendParamJO.getIntValue("no");
		// With no element properties, only a default model is built from the type, name, no and
		// linker lists.
		if (elementPropertiesStr.equals("")) {
			elementPropertiesStr = JavascriptEscape.escape("{}");
			// The handler is fetched for every default case. Only userTask and the end event kinds
			// use it, calling initDefaultPropertiesValue on the new model.
			BPMNIOHandler handler = BPMNIOControl.getHandlerEventFirst(propertyType);
			if (propertyType.equals("serviceTask")) {
				// The service, user, script, business rule and manual task defaults get name, no
				// and both flow lists. The send, receive and call activity defaults further down
				// get only name and no.
				ServiceTaskModel serviceTaskModel = new ServiceTaskModel(elementId, pd);
				serviceTaskModel.setName(name);
				serviceTaskModel.setNo(no);
				serviceTaskModel.setIncoming(incoming);
				serviceTaskModel.setOutgoing(outgoing);
				return serviceTaskModel;
			} else if (propertyType.equals("userTask")) {
				UserTaskModel userTaskModel = new UserTaskModel(elementId, pd);
				userTaskModel.setName(name);
				userTaskModel.setNo(no);
				userTaskModel.setIncoming(incoming);
				userTaskModel.setOutgoing(outgoing);
				handler.initDefaultPropertiesValue(userTaskModel, null);
				return userTaskModel;
			} else if (propertyType.equals("inclusiveGateway")) {
				InclusiveGatewayModel inclusiveGatewayModel = new InclusiveGatewayModel(elementId, pd);
				inclusiveGatewayModel.setName(name);
				return inclusiveGatewayModel;
			} else if (propertyType.equals("eventBasedGateway")) {
				EventBasedGatewayModel eventBasedGatewayModel = new EventBasedGatewayModel(elementId, pd);
				eventBasedGatewayModel.setName(name);
				return eventBasedGatewayModel;
			} else if (propertyType.equals("complexGateway")) {
				ComplexGatewayModel complexGatewayModel = new ComplexGatewayModel(elementId, pd);
				complexGatewayModel.setName(name);
				return complexGatewayModel;
			} else if (propertyType.equals("exclusiveGateway")) {
				// The default exclusive gateway still merges the out-linker array stored under the
				// array key. That key must be present, since setGatewayModel reads its size.
				ExclusiveGatewayModel exclusiveGatewayModel = new ExclusiveGatewayModel(elementId, pd);
				exclusiveGatewayModel.setName(name);
				exclusiveGatewayModel.setDefaultSequenceFlow(UtilJson.optString(extendParamJO, "defaultSequenceFlow"));
				JSONArray array = (JSONArray) extendParamJO.get("array");
				setGatewayModel(array, pd, exclusiveGatewayModel);
				return exclusiveGatewayModel;
			} else if (propertyType.equals("parallelGateway")) {
				// Parallel gateways get no model here; callers receive null.
				return null;
			} else if (propertyType.equals("linker")) {
				SequenceFlowModel sequenceFlowModel = new SequenceFlowModel(elementId, pd);
				sequenceFlowModel.setName(name);
				// In the default branch a linker reads only sourceId and the top-level orderIndex.
				sequenceFlowModel.setSource(pd.findProcessNode(UtilJson.optString(extendParamJO, "sourceId")));
				sequenceFlowModel.setOrderIndex(extendParamJO.getIntValue("orderIndex"));
				return sequenceFlowModel;
			} else if (propertyType.equals("scriptTask")) {
				ScriptTaskModel scriptTaskModel = new ScriptTaskModel(elementId, pd);
				scriptTaskModel.setName(name);
				scriptTaskModel.setNo(no);
				scriptTaskModel.setIncoming(incoming);
				scriptTaskModel.setOutgoing(outgoing);
				return scriptTaskModel;
			} else if (propertyType.equals("businessRuleTask")) {
				BusinessRuleTaskModel businessRuleTaskModel = new BusinessRuleTaskModel(elementId, pd);
				businessRuleTaskModel.setName(name);
				businessRuleTaskModel.setNo(no);
				businessRuleTaskModel.setIncoming(incoming);
				businessRuleTaskModel.setOutgoing(outgoing);
				return businessRuleTaskModel;
			} else if (propertyType.equals("manualTask")) {
				ManualTaskModel manualTaskModel = new ManualTaskModel(elementId, pd);
				manualTaskModel.setName(name);
				manualTaskModel.setNo(no);
				manualTaskModel.setIncoming(incoming);
				manualTaskModel.setOutgoing(outgoing);
				return manualTaskModel;
			} else if (propertyType.equals("sendTask")) {
				SendTaskModel sendTaskModel = new SendTaskModel(elementId, pd);
				sendTaskModel.setName(name);
				sendTaskModel.setNo(no);
				return sendTaskModel;
			} else if (propertyType.equals("receiveTask")) {
				ReceiveTaskModel receiveTaskModel = new ReceiveTaskModel(elementId, pd);
				receiveTaskModel.setName(name);
				receiveTaskModel.setNo(no);
				return receiveTaskModel;
			} else if (propertyType.equals("callActivityCallingProcess")) {
				CallActivityModel callActivityModel = new CallActivityModel(elementId, pd);
				callActivityModel.setName(name);
				callActivityModel.setNo(no);
				return callActivityModel;
			} else if (propertyType.equals("compensateEndEvent")
					|| propertyType.equals("errorEndEvent") || propertyType.equals("signalEndEvent")
					|| propertyType.equals("endEvent") || propertyType.equals("terminateEndEvent")
					|| propertyType.equals("messageEndEvent")) {
				// Six end-event kinds share one plain EndEventModel. The only step here that
				// depends on the exact type is the handler chosen by
				// getHandlerEventFirst(propertyType).
				EndEventModel endEventModel = new EndEventModel(elementId, pd);
				endEventModel.setName(name);
				handler.initDefaultPropertiesValue(endEventModel, null);
				return endEventModel;
			} else if (propertyType.equals("messageStartEvent") || propertyType.equals("timerStartEvent")
					|| propertyType.equals("signalStartEvent")) {
				// Start events get only a name. Among the boundary events below, the error,
				// compensate and message kinds get a name, and the timer and signal kinds get
				// nothing beyond id and pd.
				StartEventModel startEventModel = new StartEventModel(elementId, pd);
				startEventModel.setName(name);
				return startEventModel;
			} else if (propertyType.equals("errorBoundaryInterrputingEvent")) {
				BoundaryEventModel boundaryEventModel = new BoundaryEventModel(elementId, pd);
				boundaryEventModel.setName(name);
				return boundaryEventModel;
			} else if (propertyType.equals("compensateBoundaryInterrputingEvent")) {
				BoundaryEventModel boundaryEventModel = new BoundaryEventModel(elementId, pd);
				boundaryEventModel.setName(name);
				return boundaryEventModel;
			} else if (propertyType.equals("messageBoundaryInterrputingEvent")) {
				BoundaryEventModel boundaryEventModel = new BoundaryEventModel(elementId, pd);
				boundaryEventModel.setName(name);
				return boundaryEventModel;
			} else if (propertyType.equals("timerBoundaryInterrputingEvent")) {
				return new BoundaryEventModel(elementId, pd);
			} else if (propertyType.equals("signalBoundaryInterrputingEvent")) {
				return new BoundaryEventModel(elementId, pd);
			} else if (propertyType.equals("timerIntermediateCatchEvent")) {
				// Only the timer catch event receives the incoming and outgoing lists; the other
				// catch and throw kinds are returned with just id and pd.
				IntermediateCatchEventModel intermediateCatchEventModel = new IntermediateCatchEventModel(elementId,
						pd);
				intermediateCatchEventModel.setIncoming(incoming);
				intermediateCatchEventModel.setOutgoing(outgoing);
				return intermediateCatchEventModel;
			} else if (propertyType.equals("messageIntermediateCatchEvent")) {
				return new IntermediateCatchEventModel(elementId,
						pd);
			} else if (propertyType.equals("signalIntermediateCatchEvent")) {
				return new IntermediateCatchEventModel(elementId,
						pd);
			} else if (propertyType.equals("messageIntermediateThrowingEvent")) {
				return new IntermediateThrowEventModel(elementId,
						pd);
			} else if (propertyType.equals("signalIntermediateThrowingEvent")) {
				return new IntermediateThrowEventModel(elementId,
						pd);
			} else if (propertyType.equals("compensateIntermediateThrowingEvent")) {
				return new IntermediateThrowEventModel(elementId,
						pd);
			} else {
				// Any other type fails, with a message naming propertyType.
				throw new IllegalArgumentException("BPMN2" + "[" + propertyType + "]类型默认引擎模型转换未实现，请到"
						+ ProcessDefPropertiesUtil.class.getSimpleName() + "中增加");
			}
		} else {
			// The stored properties are unescaped before parsing. no is then put into them, so
			// converters and handlers see the same order number that the default branch uses.
			JSONObject elementProperties = JSONObject
					.parseObject(JavascriptEscape.unescape(elementPropertiesStr));
			elementProperties.put("no", no);

			if (propertyType.equals("serviceTask")) {
				// The task converters reuse or create the model; the linker lists are attached
				// here rather than inside the converters.
				ServiceTaskModel serviceTaskModel = getServiceTaskModel(pd, elementId, elementProperties);
				serviceTaskModel.setIncoming(incoming);
				serviceTaskModel.setOutgoing(outgoing);
				return serviceTaskModel;
			} else if (propertyType.equals("userTask")) {
				// The trimmed element name is passed, so it overrides any name inside the
				// properties unless it is empty.
				UserTaskModel userTaskModel = getUserTaskModel(elementProperties, elementId, pd, name);
				userTaskModel.setIncoming(incoming);
				userTaskModel.setOutgoing(outgoing);
				return userTaskModel;
			} else if (propertyType.equals("inclusiveGateway")) {
				// For both gateway kinds, the out-linker array and the default flow come from
				// extendParamJO's top level, not from the element properties.
				JSONArray array = (JSONArray) extendParamJO.get("array");
				String defaultSequenceFlow = UtilJson.optString(extendParamJO, "defaultSequenceFlow");
				return getInclusiveGatewayModel(elementProperties, array, pd,
						defaultSequenceFlow);
			} else if (propertyType.equals("exclusiveGateway")) {
				JSONArray array = (JSONArray) extendParamJO.get("array");
				String defaultSequenceFlow = UtilJson.optString(extendParamJO, "defaultSequenceFlow");
				return getExclusiveGatewayModel(elementProperties, array, pd,
						defaultSequenceFlow);
			} else if (propertyType.equals("parallelGateway")) {
				return null;
			} else if (propertyType.equals("eventBasedGateway")) {
				EventBasedGatewayModel eventBasedGatewayModel = getEventBasedGatewayModel(elementProperties, pd);
				eventBasedGatewayModel.setName(name);
				return eventBasedGatewayModel;
			} else if (propertyType.equals("complexGateway")) {
				ComplexGatewayModel complexGatewayModel = getComplexGatewayModel(elementProperties, pd);
				complexGatewayModel.setName(name);
				return complexGatewayModel;
			} else if (propertyType.equals("linker")) {
				// getSequenceFlowModel first sets orderIndex from the element properties. The next
				// line replaces it with extendParamJO's top-level orderIndex, so the top-level
				// value wins, and is 0 if absent.
				SequenceFlowModel sequenceFlowModel = getSequenceFlowModel(pd, elementId, name,
						UtilJson.optString(extendParamJO, "sourceId"), UtilJson.optString(extendParamJO, "targetId"),
						elementProperties);
				sequenceFlowModel.setOrderIndex(extendParamJO.getIntValue("orderIndex"));
				return sequenceFlowModel;
			} else if (propertyType.equals("scriptTask")) {
				ScriptTaskModel scriptTaskModel = getScriptTaskModel(elementProperties);
				scriptTaskModel.setIncoming(incoming);
				scriptTaskModel.setOutgoing(outgoing);
				return scriptTaskModel;
			} else if (propertyType.equals("businessRuleTask")) {
				BusinessRuleTaskModel businessRuleTaskModel = getBusinessRuleTaskModel(elementProperties);
				businessRuleTaskModel.setIncoming(incoming);
				businessRuleTaskModel.setOutgoing(outgoing);
				return businessRuleTaskModel;
			} else if (propertyType.equals("manualTask")) {
				ManualTaskModel manualTaskModel = getManualTaskModel(elementProperties);
				manualTaskModel.setIncoming(incoming);
				manualTaskModel.setOutgoing(outgoing);
				return manualTaskModel;
			} else if (propertyType.equals("sendTask")) {
				// Send, receive and call activity models are returned without the incoming and
				// outgoing lists.
				return getSendTaskModel(elementProperties);
			} else if (propertyType.equals("receiveTask")) {
				return getReceiveTaskModel(elementProperties);
			} else if (propertyType.equals("callActivityCallingProcess")) {
				return getCallActivityModel(pd, elementId, elementProperties);
			} else if (propertyType.equals("endEvent")) {
				// endEvent, terminateEndEvent and errorEndEvent go through getEndEventModel, where
				// only errorEndEvent maps event definitions. Message and signal end events are
				// built by their own handlers' jsonToEngineModel.
				return getEndEventModel(pd, elementId, elementProperties, propertyType);
			} else if (propertyType.equals("terminateEndEvent")) {
				return getEndEventModel(pd, elementId, elementProperties, propertyType);
			} else if (propertyType.equals("messageEndEvent")) {
				return BPMNIOControl.getHandler(propertyType, MessageEndEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("signalEndEvent")) {
				return BPMNIOControl.getHandler(propertyType, SignalEndEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("errorEndEvent")) {
				return getEndEventModel(pd, elementId, elementProperties, propertyType);
			} else if (propertyType.equals("errorBoundaryInterrputingEvent")) {
				// Error, compensate and message boundary events go through getBoundaryEventModel,
				// which sets only event definitions. Signal and timer boundary events use their
				// dedicated handlers.
				return getBoundaryEventModel(pd, elementId, elementProperties, "errorBoundaryInterrputingEvent");
			} else if (propertyType.equals("compensateBoundaryInterrputingEvent")) {
				return getBoundaryEventModel(pd, elementId, elementProperties, "compensateBoundaryInterrputingEvent");
			} else if (propertyType.equals("messageBoundaryInterrputingEvent")) {
				return getBoundaryEventModel(pd, elementId, elementProperties, "messageBoundaryInterrputingEvent");
			} else if (propertyType.equals("signalBoundaryInterrputingEvent")) {
				return BPMNIOControl.getHandler(propertyType, BoundarySignalEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("timerBoundaryInterrputingEvent")) {
				return BPMNIOControl.getHandler(propertyType, BoundaryTimerEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("timerIntermediateCatchEvent")) {
				return BPMNIOControl.getHandler(propertyType, IntermediateCatchTimerEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("messageIntermediateCatchEvent")) {
				return BPMNIOControl.getHandler(propertyType, IntermediateCatchMessageEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("signalIntermediateCatchEvent")) {
				return BPMNIOControl.getHandler(propertyType, IntermediateCatchSignalEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("messageIntermediateThrowingEvent")) {
				return BPMNIOControl.getHandler(propertyType, IntermediateThrowMessageEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("signalIntermediateThrowingEvent")) {
				return BPMNIOControl.getHandler(propertyType, IntermediateThrowSignalEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("timerStartEvent")) {
				return BPMNIOControl.getHandler(propertyType, TimerStartEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("messageStartEvent")) {
				return BPMNIOControl.getHandler(propertyType, MessageStartEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("signalStartEvent")) {
				return BPMNIOControl.getHandler(propertyType, SignalStartEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else if (propertyType.equals("compensateIntermediateThrowingEvent")) {
				return BPMNIOControl.getHandler(propertyType, IntermediateThrowCompensationEventHandler.class).jsonToEngineModel(elementProperties, pd);
			} else {
				// 根据类型名推断事件模型与事件定义模型
				Class<?> evtCls = null;
				Class<?> evtDefCls = null;
				
				// The event class is chosen by the first keyword found in the upper-cased type,
				// checked in the order START, END, BOUNDARY, THROW, CATCH. The definition class is
				// chosen the same way from SIGNAL, TIMER, MESSAGE, COMPENSATE. For example,
				// compensateEndEvent has no explicit branch above; it contains END and COMPENSATE,
				// so HandlerSupport builds an EndEventModel with a CompensateEventDefModel.
				// Matching is by substring, so a type containing SEND also counts as END unless
				// START matched first.
				if(propertyType.toUpperCase().indexOf("START") != -1) {
					evtCls = StartEventModel.class;
				}else if(propertyType.toUpperCase().indexOf("END") != -1) {
					evtCls = EndEventModel.class;
				}else if(propertyType.toUpperCase().indexOf("BOUNDARY") != -1) {
					evtCls = BoundaryEventModel.class;
				}else if(propertyType.toUpperCase().indexOf("THROW") != -1) {
					evtCls = IntermediateThrowEventModel.class;
				}else if(propertyType.toUpperCase().indexOf("CATCH") != -1) {
					evtCls = IntermediateCatchEventModel.class;
				}
				
				if(propertyType.toUpperCase().indexOf("SIGNAL") != -1) {
					evtDefCls = SignalEventDefModel.class;
				}else if(propertyType.toUpperCase().indexOf("TIMER") != -1) {
					evtDefCls = TimerEventDefModel.class;
				}else if(propertyType.toUpperCase().indexOf("MESSAGE") != -1) {
					evtDefCls = MessageEventDefModel.class;
				}else if(propertyType.toUpperCase().indexOf("COMPENSATE") != -1) {
					evtDefCls = CompensateEventDefModel.class;
				}
				
				// Both classes must be found. errorStartEvent, for instance, matches START but no
				// definition keyword, and so throws.
				if(evtCls != null && evtDefCls != null) {
					return HandlerSupport.jsonToEngineModel(elementProperties, pd, evtCls, evtDefCls);
				} else {
					throw new IllegalArgumentException(
							"BPMN2" + "[" + propertyType + "]类型引擎模型转换未实现，请到" + ProcessDefPropertiesUtil.class.getSimpleName() + "中增加");
				}
			}
		}
	}

	/**
	 * Merges the out-linker array into the gateway's outgoing flows in two passes. The first pass
	 * appends a new flow, named from title, for each uuid not already in the list returned by
	 * getOutgoing. The second pass pairs list position i with array entry i. Only when the flow's
	 * id equals that entry's uuid does it set orderIndex, compensateSQL and condition items from
	 * the entry's AWSProperties. For example, an empty list with array [A, B] gives flows [A, B],
	 * both updated. A list [A] with array [B, A] gives [A, B], and neither position matches.
	 */
	@SuppressWarnings("deprecation")
	private static void setGatewayModel(JSONArray outLinkerOrderIndexArray, ProcessDefinition pd,
			ExclusiveGatewayModel exclusiveGatewayModel) {
		List<SequenceFlowModel> sequenceFlowModels = exclusiveGatewayModel.getOutgoing();
		for (int i = 0; i < outLinkerOrderIndexArray.size(); i++) {
			JSONObject obj = outLinkerOrderIndexArray.getJSONObject(i);
			// A flow object is built for every entry, but only those whose ids are not yet present
			// are kept.
			SequenceFlowModel seq = new SequenceFlowModel(UtilJson.optString(obj, "uuid"), pd);
			boolean f = isHas(sequenceFlowModels, seq.getId());
			if (!f) {
				seq.setName(UtilJson.optString(obj, "title"));
				sequenceFlowModels.add(seq);
			}
		}
		for (int i = 0; i < sequenceFlowModels.size(); i++) {
			SequenceFlowModel seq = sequenceFlowModels.get(i);
			JSONObject obj = null;
			if (i < outLinkerOrderIndexArray.size()) {
				obj = outLinkerOrderIndexArray.getJSONObject(i);
			}
			if (obj != null) {
				String uuid = UtilJson.optString(obj, "uuid");
				String jsonStr = UtilJson.optString(obj, "AWSProperties");
				// Unescaped first; an entry with empty properties is parsed as an empty object and
				// gets no conditions.
				jsonStr = JavascriptEscape.unescape(jsonStr);
				if (jsonStr.equals("")) {
					jsonStr = "{}";
				}
				JSONObject aws = JSONObject.parseObject(jsonStr);

				List<ConditionItem> conditionItem = new ArrayList<>();
				JSONArray conditionItemJSON = aws.getJSONArray("conditionItem");
				if (conditionItemJSON != null) {
					// Condition items are bound to ConditionItem by fastjson. Without a
					// conditionItem array, a matching flow gets an empty list, replacing any
					// earlier conditions.
					conditionItem = conditionItemJSON.toJavaList(ConditionItem.class);
				}
				String compensateSQL = UtilJson.optString(aws, "compensateSQL");
				int orderIndex = obj.getIntValue("orderIndex");
				if (seq.getId().equals(uuid)) {
					seq.setOrderIndex(orderIndex);
					seq.setCompensateSQL(compensateSQL);
					seq.setConditionItem(conditionItem);
				}
			}
		}
	}

	/**
	 * Linear scan for a flow with the given id. Each existing flow's id must be non-null, since
	 * equals is called on it.
	 */
	private static boolean isHas(List<SequenceFlowModel> sequenceFlowModels, String id) {
		boolean f = false;
		for (SequenceFlowModel sequenceFlowModel : sequenceFlowModels) {
			if (sequenceFlowModel.getId().equals(id)) {
				f = true;
				break;
			}

		}
		return f;
	}

	/**
	 * 处理json信息转引擎模型 ServiceTask
	 * 
	 */
	private static ServiceTaskModel getServiceTaskModel(ProcessDefinition pd, String elementId,
			JSONObject propertiesMap) {
		// Works like getUserTaskModel: the last ServiceTaskModel in pd's task list with elementId
		// is reused, otherwise a new one bound to pd is made.
		// ServiceTaskHandler.setServiceTaskFromJson then copies the properties onto it. pd must
		// not be null here.
		ServiceTaskModel cacheModel = null;
		for (ActivityModel aModel : pd.getTaskList()) {
			if (aModel.getId().equals(elementId) && aModel instanceof ServiceTaskModel) {
				cacheModel = (ServiceTaskModel) aModel;
			}
		}
		ServiceTaskModel serviceTaskModel = cacheModel;
		if (serviceTaskModel == null) {
			serviceTaskModel = new ServiceTaskModel(elementId, pd);
		}

		ServiceTaskHandler serviceTaskHandler = BPMNIOControl.getHandler("serviceTask",
				ServiceTaskHandler.class);

		serviceTaskHandler.setServiceTaskFromJson(serviceTaskModel, propertiesMap);
		return serviceTaskModel;
	}

	/**
	 * 处理json信息转引擎模型 CallActivity
	 * 
	 */
	private static CallActivityModel getCallActivityModel(ProcessDefinition pd, String elementId,
			JSONObject propertiesMap) {
		// Always builds a new call activity bound to pd, filled by
		// CallActivityHandler.setCallActivityFromJson; no existing task is looked up.
		CallActivityModel callActivityModel = new CallActivityModel(elementId, pd);
		CallActivityHandler callActivityHandler = BPMNIOControl.getHandler("callActivityCallingProcess",
				CallActivityHandler.class);
		callActivityHandler.setCallActivityFromJson(callActivityModel, propertiesMap);
		return callActivityModel;
	}

	/**
	 * 处理json信息转引擎模型 BoundaryEvent
	 * 
	 */
	private static BoundaryEventModel getBoundaryEventModel(ProcessDefinition pd, String elementId,
			JSONObject propertiesMap, String propertyType) {
		// No handler runs for these boundary events. Besides id and pd, only the event definitions
		// from setEventFromJson are set.
		BoundaryEventModel boundaryEventModel = new BoundaryEventModel(elementId, pd);
		setEventFromJson(boundaryEventModel, propertiesMap, propertyType);

		return boundaryEventModel;
	}

	/**
	 * Builds event definitions from the eventDefinitions array according to propertyType. The two
	 * error kinds give ErrorEventDefModel with errorCode set explicitly. The compensate boundary
	 * gives CompensateEventDefModel with activityRef and waitForCompletion, which is false if
	 * absent. The message and timer boundaries rely on fastjson mapping alone, and any other type
	 * adds nothing per entry. A present array replaces the model's definitions even when the
	 * resulting list is empty, so endEvent with [{}] sets an empty list. An absent array leaves
	 * them as they were.
	 */
	private static void setEventFromJson(EventModel boundaryEventModel, JSONObject propertiesMap, String propertyType) {
		List<EventDefModel> eventDefModels = new ArrayList<EventDefModel>();
		JSONArray eventDefList = propertiesMap.getJSONArray("eventDefinitions");
		if (eventDefList != null) {
			for (int i = 0; i < eventDefList.size(); i++) {
				JSONObject eventDefJson = eventDefList.getJSONObject(i);
				if ("errorBoundaryInterrputingEvent".equals(propertyType)
						|| "errorEndEvent".equals(propertyType)) {
					// errorEvent
					ErrorEventDefModel ev = JSONObject.toJavaObject(eventDefJson, ErrorEventDefModel.class);
					ev.setErrorCode(UtilJson.optString(eventDefJson, "errorCode"));
					eventDefModels.add(ev);
				} else if ("compensateBoundaryInterrputingEvent".equals(propertyType)) {
					// compensateEvent
					CompensateEventDefModel cv = JSONObject.toJavaObject(eventDefJson, CompensateEventDefModel.class);
					cv.setActivityRef(UtilJson.optString(eventDefJson, "activityRef"));
					cv.setWaitForCompletion(eventDefJson.getBooleanValue("waitForCompletion"));
					eventDefModels.add(cv);
				} else if ("messageBoundaryInterrputingEvent".equals(propertyType)) {
					// messageEvent
					MessageEventDefModel mv = JSONObject.toJavaObject(eventDefJson, MessageEventDefModel.class);
					eventDefModels.add(mv);
				} else if ("timerBoundaryInterrputingEvent".equals(propertyType)) {
					// timerEvent
					TimerEventDefModel tv = JSONObject.toJavaObject(eventDefJson, TimerEventDefModel.class);
					eventDefModels.add(tv);
				}
			}
			boundaryEventModel.setEventDefinitions(eventDefModels);
		}
	}

	/**
	 * 处理json信息转引擎模型 IntermediateCatchEvent
	 * 
	 */
	private static IntermediateCatchEventModel getIntermediateCatchEventModel(ProcessDefinition pd, String elementId,
			JSONObject propertiesMap, String propertyType) {
		// Always a new intermediate catch event bound to pd, filled by
		// IntermediateCatchEventHandler.setIntermediateCatchEventFromJson.
		IntermediateCatchEventModel intermediateCatchEventModel = new IntermediateCatchEventModel(elementId, pd);
		IntermediateCatchEventHandler intermediateCatchEventHandler = BPMNIOControl
				.getHandler("intermediateCatchEvent", IntermediateCatchEventHandler.class);
		intermediateCatchEventHandler.setIntermediateCatchEventFromJson(intermediateCatchEventModel, propertiesMap);
		return intermediateCatchEventModel;

	}

	/**
	 * 处理json信息转引擎模型 IntermediateThrowEvent
	 * 
	 */
	private static IntermediateThrowEventModel getIntermediateThrowEventModel(ProcessDefinition pd, String elementId,
			JSONObject propertiesMap, String propertyType) {
		// Always a new intermediate throw event bound to pd, filled by
		// IntermediateThrowEventHandler.setIntermediateThrowEventFromJson.
		IntermediateThrowEventModel intermediateThrowEventModel = new IntermediateThrowEventModel(elementId, pd);
		IntermediateThrowEventHandler intermediateThrowEventHandler = BPMNIOControl
				.getHandler("intermediateThrowingEvent", IntermediateThrowEventHandler.class);
		intermediateThrowEventHandler.setIntermediateThrowEventFromJson(intermediateThrowEventModel, propertiesMap);
		return intermediateThrowEventModel;

	}

	/**
	 * Lookup keys for I18nRes.findValue. Indices 0, 1 and 2 label the Parallel, Inclusive and
	 * Exclusive options built by getIncomingGatewayTypeList.
	 */
	private static String[] incomingGatewayTypeList = new String[] { "并行汇聚", "包容汇聚", "排他汇聚" };
	/**
	 * Same role for getBranchGatewayTypeList, with the same index-to-option order.
	 */
	private static String[] branchGatewayTypeList = new String[] { "并行分支", "包容分支", "排他分支" };

	/**
	 * 获取流程汇聚网关类型列表
	 * @param me
	 * @param defaultType
	 * @return
	 */
	public static String getIncomingGatewayTypeList(UserContext me, String defaultType) {
		// Returns three HTML option elements in the fixed order Parallel, Inclusive, Exclusive.
		// Each is valued by its GatewayType name and labeled by the text found in the
		// _bpm.platform resource for me's language. A null or empty defaultType falls back to
		// Parallel. The option whose name equals defaultType is marked selected, so "Inclusive"
		// selects the second, and a value matching none leaves all unselected. me must not be
		// null.
		if (defaultType == null || defaultType.equals("")) {
			defaultType = GatewayType.Parallel.name();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<option value='").append(GatewayType.Parallel.name()).append("' ")
				.append(GatewayType.Parallel.name().equals(defaultType) ? "selected" : "").append('>')
				.append(I18nRes.findValue("_bpm.platform", me.getLanguage(), incomingGatewayTypeList[0])).append("</option>"); // 并行网关类型
		sb.append("<option value='").append(GatewayType.Inclusive.name()).append("' ")
				.append(GatewayType.Inclusive.name().equals(defaultType) ? "selected" : "").append('>')
				.append(I18nRes.findValue("_bpm.platform", me.getLanguage(), incomingGatewayTypeList[1])).append("</option>"); // 包容网关类型
		sb.append("<option value='").append(GatewayType.Exclusive.name()).append("' ")
				.append(GatewayType.Exclusive.name().equals(defaultType) ? "selected" : "").append('>')
				.append(I18nRes.findValue("_bpm.platform", me.getLanguage(), incomingGatewayTypeList[2])).append("</option>"); // 排他网关类型
		return sb.toString();
	}

	/**
	 * 获取流程分支网关类型列表
	 * @param me
	 * @param defaultType
	 * @return
	 */
	public static String getBranchGatewayTypeList(UserContext me, String defaultType) {
		// Same output shape as getIncomingGatewayTypeList, labeled from branchGatewayTypeList.
		// Passing "Exclusive" marks the third option selected, and null or empty falls back to
		// Parallel.
		if (defaultType == null || defaultType.equals("")) {
			defaultType = GatewayType.Parallel.name();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<option value='").append(GatewayType.Parallel.name()).append("' ")
				.append(GatewayType.Parallel.name().equals(defaultType) ? "selected" : "").append('>')
				.append(I18nRes.findValue("_bpm.platform", me.getLanguage(), branchGatewayTypeList[0])).append("</option>"); // 并行网关类型
		sb.append("<option value='").append(GatewayType.Inclusive.name()).append("' ")
				.append(GatewayType.Inclusive.name().equals(defaultType) ? "selected" : "").append('>')
				.append(I18nRes.findValue("_bpm.platform", me.getLanguage(), branchGatewayTypeList[1])).append("</option>"); // 包容网关类型
		sb.append("<option value='").append(GatewayType.Exclusive.name()).append("' ")
				.append(GatewayType.Exclusive.name().equals(defaultType) ? "selected" : "").append('>')
				.append(I18nRes.findValue("_bpm.platform", me.getLanguage(), branchGatewayTypeList[2])).append("</option>"); // 排他网关类型
		return sb.toString();
	}
}
