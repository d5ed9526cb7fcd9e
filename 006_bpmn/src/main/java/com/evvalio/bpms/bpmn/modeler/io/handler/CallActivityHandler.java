/*
 * Converts call activity nodes between BPMN XML, the modeler IO model (CallActivity entries in a
 * Process), designer JSON and the engine's CallActivityModel held in a ProcessDefinition task map.
 * On XML import, the node is first added to the process IO model, and then its attributes and a
 * JSON payload in a custom extension element are merged into the engine task stored under its id.
 * On export, every call activity of the process becomes a flow element, and its properties are
 * serialised back into that same extension element, which the import later parses. The JSON path
 * builds the IO model from a node and its linkers, and separately builds the engine model from
 * prepared JSON.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.CallActivity;
import com.evvalio.bpms.bpmn.modeler.model.node.task.GatewayType;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.CallActivityDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TCallActivity;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class CallActivityHandler extends HandlerSupport {

	@Override
	public void xmlToEngineModel(Definitions definitionsModel,
			Process processIOModel, ProcessDefinition defModel,
			TDefinitions tDefinitions, TBaseElement tBaseElement,
			String operateType) {
		// The cast relies on isElementHandler having matched TCallActivity for this element.
		TCallActivity tCallActivity = (TCallActivity) tBaseElement;
		CallActivity callActivity = new CallActivity();
		callActivity.setId(tCallActivity.getId());
		callActivity.setName(tCallActivity.getName());
		processIOModel.getCallActivitys().add(callActivity);
		setFromXml(defModel, callActivity, tCallActivity, operateType);
	}

	private void setFromXml(ProcessDefinition defModel, CallActivity callActivity, TCallActivity tCallActivity, String operateType) {
		// A task already registered under this id is reused and re-bound to defModel; otherwise a
		// fresh model is created. If the id maps to a different task type, the cast throws
		// ClassCastException.
		CallActivityModel callActivityModel = (CallActivityModel) defModel.getTasks().get(callActivity.getId());
		if (callActivityModel == null) {
			callActivityModel = new CallActivityModel(callActivity.getId(), defModel);
		} else {
			callActivityModel.setProcessDefinition(defModel);
		}
		String id = tCallActivity.getId();
		String name = tCallActivity.getName();

		TExtensionElements tExtensionElements = tCallActivity.getExtensionElements();
		// Id, name, compensation flag and default flow are copied only when extension elements
		// exist; without them, the model keeps its constructor values but is still put into the
		// task map below.
		if (tExtensionElements != null) {
			callActivityModel.setId(id);
			callActivityModel.setName(name);
			callActivityModel.setIsForCompensation(tCallActivity.getIsForCompensation());
			callActivityModel.setDefaultSequenceFlow(tCallActivity.getDefault());
			XmlCursor textensionElementsCursor = tExtensionElements.newCursor();
			// Only the first extension child in the custom namespace is read; any later matches
			// are ignored.
			textensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this/any:extension");
			XmlObject schemaXML = textensionElementsCursor.toNextSelection() ? textensionElementsCursor.getObject() : null;
			if (schemaXML != null) {
				// The text value is the JSON string written by setFromJson.
				String textValue = schemaXML.newCursor().getTextValue();
				// A parse failure or non-object payload is swallowed here, leaving no unset; a
				// missing key yields 0 from getIntValue.
				try {
					int no = JSONObject.parseObject(textValue).getIntValue("no");
					callActivity.setNo(no);
					callActivityModel.setNo(no);
				} catch (Exception e) {}
				// The raw text is stored, and getExtension is then read back as a JSON object for
				// the fields below.
				callActivityModel.setExtension(textValue);
				callActivityModel.setExtendProperty(callActivityModel.getExtension().getString("extendProperty"));

				JSONArray executionListeners = callActivityModel.getExtension().getJSONArray("executionListeners");
				if (executionListeners != null && executionListeners.size() > 0) {
					int size = executionListeners.size();
					for (int i = 0; i < size; i++) {
						// Only clazz and event are copied here, whereas setCallActivityFromJson
						// maps the whole listener object; listeners are registered under their
						// event name.
						JSONObject elObj = executionListeners.getJSONObject(i);
						ListenerModel lm = new ListenerModel();
						lm.setClazz(UtilJson.optString(elObj, "clazz"));
						lm.setEvent(UtilJson.optString(elObj, "event"));
						callActivityModel.addExecutionListener(lm.getEvent(), lm);
					}
				}
			}
		}
		// Runs even when extension elements are absent, so the task map always gains an entry for
		// this id.
		defModel.getTasks().put(id, callActivityModel);
	}

	@Override
	public void bpmnIOModelToXML(Definitions definitionsModel,
			TDefinitions tDefinitions, Process processIOModel,
			TProcess tProcess, BaseElement baseElementIOModel, File bpmn,
			String processDefId) throws Exception {

		List<CallActivity> callActivities = processIOModel.getCallActivitys();
		// The loop covers the whole process list on each call, not just baseElementIOModel.
		for (CallActivity callActivity : callActivities) {

			// A generic flowElement is added and substituted so that it is serialised as a
			// callActivity element of type TCallActivity.
			TCallActivity tCallActivity = (TCallActivity) tProcess.addNewFlowElement().substitute(CallActivityDocument.type.getDocumentElementName(), TCallActivity.type);
			tCallActivity.setId(callActivity.getId());
			tCallActivity.setName(callActivity.getName());
			// When no property JSON is returned, only the id and name are written and no extension
			// element is created.
			JSONObject propertiesMap = getAWSProperties(callActivity);
			if (propertiesMap != null) {
				// The IO model's number overrides any no already in the properties, so the
				// exported value follows setNo (for example, the orderIndex from JSON).
				propertiesMap.put("no", callActivity.getNo());
				setFromJson(tCallActivity, propertiesMap);
			}
		}

	}

	private void setFromJson(TCallActivity tCallActivity, JSONObject propertiesMap) {
		String defaultSequenceFlow = UtilJson.optString(propertiesMap, "defaultSequenceFlow");
		// An empty or missing default flow leaves the default attribute unset; a missing
		// isForCompensation becomes false.
		if (defaultSequenceFlow != null && !"".equals(defaultSequenceFlow)) {
			tCallActivity.setDefault(defaultSequenceFlow);
		}
		tCallActivity.setIsForCompensation(propertiesMap.getBooleanValue("isForCompensation"));
		TExtensionElements tExtensionElements = tCallActivity.getExtensionElements();
		if (tExtensionElements == null) {
			tExtensionElements = tCallActivity.addNewExtensionElements();
		}

		// An existing extension object is reused and its keys below overwritten, so unrelated keys
		// in it survive the round trip.
		JSONObject jo = propertiesMap.getJSONObject("extension");
		if (jo == null) {
			jo = new JSONObject();
		}
		jo.put("extendProperty", UtilJson.optString(propertiesMap, "extendProperty"));
		jo.put("customUniqueId", UtilJson.optString(propertiesMap, "customUniqueId"));
		JSONArray ja = propertiesMap.getJSONArray("executionListeners");
		if (ja == null) {
			ja = new JSONArray();
		}
		jo.put("executionListeners", ja);
		// Absent gateway types default to the Parallel name.
		jo.put("incomingGatewayType", UtilJson.optString(propertiesMap, "incomingGatewayType", GatewayType.Parallel.name()));
		jo.put("branchGatewayType", UtilJson.optString(propertiesMap, "branchGatewayType", GatewayType.Parallel.name()));
		jo.put("no", propertiesMap.getIntValue("no"));
		XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
		// The cursor starts at the extensionElements start token; moving one token puts it inside,
		// so beginElement creates a child there and leaves the cursor inside it, where insertChars
		// writes the JSON as the element's text.
		extensionElementsCursor.toNextToken();
		extensionElementsCursor.beginElement("extension", "http://www.evvalio.com.cn/bpmn");
		extensionElementsCursor.insertChars(jo.toString());
		extensionElementsCursor.dispose();
	}

	public void setCallActivityFromJson(CallActivityModel callActivityModel, JSONObject propertiesMap) {

		// Listeners are bound from their JSON objects whole and registered by event; a missing
		// array adds none.
		JSONArray executionListeners = propertiesMap.getJSONArray("executionListeners");
		if (executionListeners != null) {
			int size = executionListeners.size();
			for (int i = 0; i < size; i++) {
				ListenerModel lm = JSONObject.toJavaObject(executionListeners.getJSONObject(i), ListenerModel.class);
				callActivityModel.addExecutionListener(lm.getEvent(), lm);
			}
		}
		JSONObject extend = propertiesMap.getJSONObject("extension");
		// A missing no becomes 0, and a missing extension is passed on as null.
		callActivityModel.setNo(propertiesMap.getIntValue("no"));
		callActivityModel.setExtension(extend);
		callActivityModel.setExtendProperty(UtilJson.optString(propertiesMap, "extendProperty"));
		callActivityModel.setIOBD(UtilJson.optString(propertiesMap, "IOBD"));
		callActivityModel.setIOR(UtilJson.optString(propertiesMap, "IOR"));
		callActivityModel.setIOS(UtilJson.optString(propertiesMap, "IOS"));
		callActivityModel.setIOC(UtilJson.optString(propertiesMap, "IOC"));
		callActivityModel.setCustomUniqueId(UtilJson.optString(propertiesMap, "customUniqueId"));
		// Auto-task settings are applied last, after all fields above.
		setAutoTaskFromJson(propertiesMap, callActivityModel);
	}

	@Override
	public boolean isElementHandler(TBaseElement baseElement) {
		return baseElement.schemaType().equals(TCallActivity.type);
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, Process processIOModel, ProcessDefinition defModel,
			JSONObject element, JSONArray elements) {
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements, element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements, element);
		JSONArray businessProperties = element.getJSONArray("dataAttributes");
		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");
		CallActivity callActivity = new CallActivity();
		callActivity.setId(id);
		callActivity.setName(name);
		// The designer's orderIndex becomes the node number, 0 when absent.
		callActivity.setNo(element.getIntValue("orderIndex"));
		callActivity.setProperties(businessProperties.toString());
		if (isPool) {
			// The parent is recorded only when the node sits in a pool.
			callActivity.setParent(UtilJson.optString(element, "parent"));
		}
		callActivity.setInComming(inLinkers.toJavaList(String.class));
		callActivity.setOutGoing(outLinkers.toJavaList(String.class));
		processIOModel.getCallActivitys().add(callActivity);
		return callActivity;
	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process processIOModel, ProcessDefinition defModel, JSONObject element, JSONArray elements) {
		JSONObject json = prepareJson(properties, nodeType, element, processIOModel, elements);
		CallActivityModel callActivityModel = (CallActivityModel) toBean(json, CallActivityModel.class, getClassMap());
		// The element's text replaces the bean's name only when it is non-empty.
		if (!UtilString.isEmpty(UtilJson.optString(element, "text"))) {
			callActivityModel.setName(UtilJson.optString(element, "text"));
		}
		setCallActivityFromJson(callActivityModel, json);
		defModel.addTask(callActivityModel);
	}
}
