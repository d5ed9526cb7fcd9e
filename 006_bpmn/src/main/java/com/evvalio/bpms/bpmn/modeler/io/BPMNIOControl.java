/*
 * Maps BPMN element type names to BPMNIOHandler instances and converts between modeler elements,
 * the engine's ProcessDefinition models and JSON property sets. A static initializer fills two
 * insertion-ordered registries before any lookup can run: one for element kinds and one for typed
 * event variants. Every lookup method only reads these registries. getInitOfEngineModel finds or
 * creates the engine model for a node type inside the cached definition (or a new one) and sets
 * its name, order and event definitions; getJsonInitOfEngineModel then turns that model into JSON.
 * getJsonFromBPMNIOModel goes the other way, reading the engine model by element id and merging
 * its properties into a caller-supplied array, while getNodeType derives the registry key from a
 * modeler element's class.
 */
package com.evvalio.bpms.bpmn.modeler.io;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ArtifactModel;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.BusinessRuleTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CompensateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ComplexGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ErrorEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventBasedGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.GroupModel;
import com.evvalio.bpms.bpmn.engine.model.def.InclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateCatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateThrowEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ManualTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ParallelGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ReceiveTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SendTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.TerminateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.TextAnnotationModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.modeler.io.handler.AssociationHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.BoundaryEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.CallActivityHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.CollaborationHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.ComplexGatewayHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.DefinitionsHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.EndEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.EventBasedGatewayHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.ExclusiveGatewayHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.GateWayHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.GroupHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.InclusiveGatewayHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.IntermediateCatchEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.IntermediateThrowEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.ParallelGatewayHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.ProcessHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.SequenceFlowHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.StartEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.SubProcessHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.TaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.TextAnnotationHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.BoundaryCompensationEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.BoundaryErrorEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.BoundaryMessageEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.BoundarySignalEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.BoundaryTimerEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.CompensationEndEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.ErrorEndEventHandler;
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
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.TerminateEndEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.evt.TimerStartEventHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.BusinessRuleTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ManualTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ReceiveTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ScriptTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.SendTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ServiceTaskHandler;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.UserTaskHandler;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.artifact.Group;
import com.evvalio.bpms.bpmn.modeler.model.artifact.TextAnnotation;
import com.evvalio.bpms.bpmn.modeler.model.linker.SequenceFlow;
import com.evvalio.bpms.bpmn.modeler.model.node.CallActivity;
import com.evvalio.bpms.bpmn.modeler.model.node.SubProcess;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.BoundaryEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.EndEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateCatchEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateThrowEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.StartEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.ComplexGateway;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.EventBasedGateway;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.ExclusiveGateway;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.InclusiveGateway;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.ParallelGateway;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.BusinessRuleTask;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.ManualTask;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.ReceiveTask;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.ScriptTask;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.SendTask;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.ServiceTask;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.UserTask;
import com.evvalio.bpms.bpmn.modeler.util.AWSPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.omg.spec.bpmn.x20100524.model.TBaseElement;

/**
 * Used only through static members. The two registries it holds are shared by every caller in the
 * JVM and are written only while the class is being initialized.
 */
public class BPMNIOControl {
	
	/**
	 * Registry key for DefinitionsHandler. Unlike the other keys it starts with a capital letter,
	 * and the direct map lookups are case-sensitive, so getHandler(String) must be given exactly
	 * "Definitions".
	 */
	public static final String HANDLER_DEFINITIONS = "Definitions";
	
	
	//协作配置
	public static final String HANDLER_COLLABORATION = "collaboration";
	

	/**
	 * Main registry from node-type string to handler. LinkedHashMap keeps registration order, and
	 * both getHandler(TBaseElement) and getHandlerEventFirst rely on it: they scan from first to
	 * last and stop at the first match. In that order the specific kinds, such as userTask or
	 * exclusiveGateway, come before the general "task" and "gateway" entries.
	 */
	private static Map<String,BPMNIOHandler> handlers = new LinkedHashMap<String,BPMNIOHandler>();

	/**
	 * Secondary registry for event variants that carry an event definition (message, timer,
	 * signal, error, compensate, terminate). Each key is the variant prefix plus the base event
	 * name, e.g. "timer" + "StartEvent". It is read by getHandlerEventDefFirst and as the fallback
	 * in getHandler(String, Class).
	 */
	private static Map<String,BPMNIOHandler> subHandlers = new LinkedHashMap<String,BPMNIOHandler>();

	static {
		// Runs once during class initialization, so both maps are complete before any static
		// lookup method executes. The two calls fill separate maps, so their relative order does
		// not matter.
		regist();
		registSub();
	}

	/**
	 * Registers one handler per main node type. Each name here appears once. A repeated name would
	 * replace the earlier handler through Map.put, and LinkedHashMap would keep the first
	 * insertion position.
	 */
	private static void regist(){
		// 添加BPMN2流程UI中各个元素的处理器
		// 处理器handler与UI的BPMN元素的类型是一一对应的
		
		regist(HANDLER_DEFINITIONS, new DefinitionsHandler());
		
		regist(HANDLER_COLLABORATION, new CollaborationHandler());
		
		regist("process", new ProcessHandler());
		
		regist("linker", new SequenceFlowHandler());
		
		regist("callActivityCallingProcess", new CallActivityHandler());

		regist("textAnnotation", new TextAnnotationHandler());

		regist("association", new AssociationHandler());
		
		regist("group", new GroupHandler());
		
		regist("startEvent", new StartEventHandler());

		regist("endEvent", new EndEventHandler());
		//边界事件
		regist("boundaryInterrputingEvent", new BoundaryEventHandler());

		regist("intermediateCatchEvent", new IntermediateCatchEventHandler());

		regist("intermediateThrowingEvent", new IntermediateThrowEventHandler());
		
		regist("parallelGateway", new ParallelGatewayHandler());

		regist("inclusiveGateway", new InclusiveGatewayHandler());
		
		regist("exclusiveGateway", new ExclusiveGatewayHandler());

		regist("eventBasedGateway", new EventBasedGatewayHandler());
		
		regist("complexGateway", new ComplexGatewayHandler());
		
		regist("gateway", new GateWayHandler());
		
		regist("userTask", new UserTaskHandler());
		
		regist("scriptTask", new ScriptTaskHandler());
		
		regist("manualTask", new ManualTaskHandler());
		
		regist("businessRuleTask", new BusinessRuleTaskHandler());
		
		regist("serviceTask", new ServiceTaskHandler());
		
		regist("sendTask", new SendTaskHandler());
		
		regist("receiveTask", new ReceiveTaskHandler());
		
		regist("task", new TaskHandler());
		
		regist("subProcess", new SubProcessHandler());
	}
	/**
	 * Registers handlers for typed events. Every key here contains, case-insensitively, one of the
	 * base keys startEvent, endEvent, boundaryInterrputingEvent, intermediateCatchEvent or
	 * intermediateThrowingEvent. That substring lets getHandlerEventFirst resolve these names to
	 * the matching base handler.
	 */
	private static void registSub(){
		// 添加事件子类型的处理器
		// BPMN2中的事件具备一定的子类型，其在模型转换过程中作为事件下的定义器来处理
		registSub("messageStartEvent", new MessageStartEventHandler());

		registSub("timerStartEvent", new TimerStartEventHandler());
		
		registSub("signalStartEvent", new SignalStartEventHandler());
		
		registSub("terminateEndEvent", new TerminateEndEventHandler());
		
		registSub("messageEndEvent", new MessageEndEventHandler());
		
		registSub("signalEndEvent", new SignalEndEventHandler());
		
		registSub("errorEndEvent", new ErrorEndEventHandler());
		
		registSub("compensateEndEvent", new CompensationEndEventHandler());
		
		registSub("compensateBoundaryInterrputingEvent", new BoundaryCompensationEventHandler());
		
		registSub("errorBoundaryInterrputingEvent", new BoundaryErrorEventHandler());
		
		registSub("messageBoundaryInterrputingEvent", new BoundaryMessageEventHandler());
		
		registSub("signalBoundaryInterrputingEvent", new BoundarySignalEventHandler());
		
    	registSub("timerBoundaryInterrputingEvent", new BoundaryTimerEventHandler());

		registSub("timerIntermediateCatchEvent", new IntermediateCatchTimerEventHandler());

		registSub("messageIntermediateCatchEvent", new IntermediateCatchMessageEventHandler());

		registSub("signalIntermediateCatchEvent", new IntermediateCatchSignalEventHandler());

		registSub("messageIntermediateThrowingEvent", new IntermediateThrowMessageEventHandler());

		registSub("signalIntermediateThrowingEvent", new IntermediateThrowSignalEventHandler());
		
		registSub("compensateIntermediateThrowingEvent", new IntermediateThrowCompensationEventHandler());
	}
	
	/**
	 * Stores the handler under its exact name, with no case folding.
	 */
	private static void regist(String name,BPMNIOHandler handler){
		handlers.put(name, handler);
	}

	/**
	 * Same as the main registration but writes to subHandlers, which getHandler(String) and
	 * getHandlerEventFirst never read.
	 */
	private static void registSub(String name,BPMNIOHandler handler){
		subHandlers.put(name, handler);
	}
	
	
	/**
	 * Asks each main handler, in registration order, whether it handles the schema element and
	 * returns the first that accepts. subHandlers are not consulted, and null is returned when no
	 * handler accepts.
	 */
	public static BPMNIOHandler getHandler(TBaseElement flowElement){
		for(BPMNIOHandler handler : handlers.values()){
			if(handler.isElementHandler(flowElement)){
				return handler;
			}
		}
		return null;
	}
	
	/**
	 * Exact, case-sensitive lookup in the main registry only. Typed event names such as
	 * "timerStartEvent" return null here.
	 */
	public static BPMNIOHandler getHandler(String name){
		return handlers.get(name);
	}

	/**
	 * Resolves a name to a main handler, first by exact key and then by case-insensitive
	 * substring. Example: "messageStartEvent" has no exact entry. Scanning the keys in order, the
	 * first whose lowercase form occurs in "messagestartevent" is "startEvent", so
	 * StartEventHandler is returned. name must be non-null, because the scan calls toLowerCase on
	 * it.
	 */
	public static BPMNIOHandler getHandlerEventFirst(String name){
		if(handlers.get(name) != null) {
			return handlers.get(name);
		}
		for(String key:handlers.keySet()) {
			// The scan stops at the first hit, so registration order settles names that contain
			// two keys. A name containing both "group" and "task" resolves to GroupHandler,
			// because "group" was registered earlier.
			if(name.toLowerCase().indexOf(key.toLowerCase()) != -1) {
				return getHandler(key);
			}
		}
		return null;
	}
	
	/**
	 * Prefers the typed-event handler, then falls back to the exact main key. Example:
	 * "timerStartEvent" yields TimerStartEventHandler, while "startEvent" misses subHandlers and
	 * yields StartEventHandler. A name in neither map returns null.
	 */
	public static BPMNIOHandler getHandlerEventDefFirst(String name){
		BPMNIOHandler handler = subHandlers.get(name);
		if(handler == null){
			handler = getHandler(name);
		}
		return handler;
	}
	
	/**
	 * Derives the key from the modeler element's class through getNodeType. Every string that
	 * method returns is a main registry key. Its empty-string result for an unrecognised element
	 * finds no entry, giving null.
	 */
	public static BPMNIOHandler getHandlerByNodeType(BaseElement baseElement){
		String name = getNodeType(baseElement);
		return handlers.get(name);
	}
	/**
	 * Looks in the main registry first and then in subHandlers, so unlike getHandler(String) it
	 * can reach both kinds of handler.
	 */
	public static <T> T getHandler(String name,Class<T> cast){
		BPMNIOHandler h = handlers.get(name);
		if(h == null){
			h = subHandlers.get(name);
		}
		// Class.cast returns null when no handler was found. It throws ClassCastException when the
		// found handler is not an instance of cast.
		return cast.cast(h);
	}
	
	/**
	 * Builds the property JSON for one element of a modeler Definitions and merges it into
	 * businessProperties. The engine model is fetched by elementId from the ProcessDefinition
	 * attached to the process extension model, in the map that matches nodeType, and converted by
	 * AWSPropertiesUtil.getAWSProperties. Some types then add execution listeners or Base64-encode
	 * text fields. A nodeType that matches no branch leaves value as a new empty JSONObject.
	 */
	public static JSONArray getJsonFromBPMNIOModel(Definitions definitions,String nodeType,String elementId,JSONArray businessProperties){
		// Only the first process of the definitions is read, so every lookup below goes through
		// that process's ProcessDefinition.
		com.evvalio.bpms.bpmn.modeler.model.Process process = definitions.getProcesses().get(0);
		JSONObject value = new JSONObject();
		// nodeType uses the same strings as the registry keys. Each branch casts the looked-up
		// model to the class its type implies, so an id stored under a different model class
		// throws ClassCastException.
		if("linker".equals(nodeType)){
			SequenceFlowModel sequenceFlowModel = process.getProcessExtensionModel().getProcessDef().getSequenceFlows().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType,sequenceFlowModel);
		}else if("userTask".equals(nodeType)){
			UserTaskModel userTaskModel = (UserTaskModel) process.getProcessExtensionModel().getProcessDef().getTasks().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, userTaskModel);
			
			// The user task branch tolerates both a null value and a missing model. Listeners are
			// added only when the model exists, and extendProperty is re-encoded only when the key
			// is already present.
			if (value != null) {
				if (userTaskModel != null) {
					// The listener values are serialized with fastjson and parsed back. The result
					// is a JSONArray of plain JSON objects rather than the listener instances
					// themselves.
					value.put("executionListeners", JSONArray.parseArray(JSON.toJSONString(userTaskModel.getExecutionListeners().values())));
				}
				if (value.containsKey("extendProperty"))
					value.put("extendProperty",
							Base64Util.base64Encoder(UtilJson.optString(value, "extendProperty")));
			}
		}else if("exclusiveGateway".equals(nodeType)){
			ExclusiveGatewayModel exclusiveGatewayModel = (ExclusiveGatewayModel) process.getProcessExtensionModel().getProcessDef()
					.getGateways().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, exclusiveGatewayModel);
		}else if("parallelGateway".equals(nodeType)){
			ParallelGatewayModel parallelGatewayModel = (ParallelGatewayModel) process.getProcessExtensionModel().getProcessDef()
					.getGateways().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, parallelGatewayModel);
		}else if("inclusiveGateway".equals(nodeType)){
			InclusiveGatewayModel inclusiveGatewayModel = (InclusiveGatewayModel) process.getProcessExtensionModel().getProcessDef()
					.getGateways().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, inclusiveGatewayModel);
		}else if("complexGateway".equals(nodeType)){
			ComplexGatewayModel complexGatewayModel = (ComplexGatewayModel) process.getProcessExtensionModel().getProcessDef()
					.getGateways().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, complexGatewayModel);
		}else if("serviceTask".equals(nodeType)){
			ServiceTaskModel serviceTaskModel = (ServiceTaskModel) process.getProcessExtensionModel().getProcessDef()
					.getTasks().get(elementId);
			// Unlike the user task branch, a missing service task leaves value empty. For a found
			// model, extendProperty is written whether or not getAWSProperties supplied that key.
			if(serviceTaskModel!=null){
				value = AWSPropertiesUtil.getAWSProperties(nodeType, serviceTaskModel);
				
				value.put("executionListeners", JSONArray.parseArray(JSON.toJSONString(serviceTaskModel.getExecutionListeners().values())));
				
				value.put("extendProperty", Base64Util.base64Encoder(UtilJson.optString(value, "extendProperty")));
			}
		}else if("scriptTask".equals(nodeType)){
			ScriptTaskModel scriptTaskModel = (ScriptTaskModel) process.getProcessExtensionModel().getProcessDef()
					.getTasks().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, scriptTaskModel);
			// The script body and extendProperty are Base64-encoded in place, replacing the plain
			// values that getAWSProperties put under those keys.
			value.put("script", Base64Util.base64Encoder(UtilJson.optString(value, "script")));
			value.put("extendProperty", Base64Util.base64Encoder(UtilJson.optString(value, "extendProperty")));
		}else if("manualTask".equals(nodeType)){
			ManualTaskModel manualTaskModel = (ManualTaskModel) process.getProcessExtensionModel().getProcessDef()
					.getTasks().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, manualTaskModel);
		}else if("businessRuleTask".equals(nodeType)){
			BusinessRuleTaskModel businessRuleTaskModel = (BusinessRuleTaskModel) process.getProcessExtensionModel().getProcessDef()
					.getTasks().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, businessRuleTaskModel);
		}else if("sendTask".equals(nodeType)){
			SendTaskModel sendTaskModel = (SendTaskModel) process.getProcessExtensionModel().getProcessDef()
					.getTasks().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, sendTaskModel);
		}else if("receiveTask".equals(nodeType)){
			ReceiveTaskModel receiveTaskModel = (ReceiveTaskModel) process.getProcessExtensionModel().getProcessDef()
					.getTasks().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, receiveTaskModel);
		}else if("callActivityCallingProcess".equals(nodeType)){
			CallActivityModel callActivityModel = (CallActivityModel) process.getProcessExtensionModel().getProcessDef()
					.getTasks().get(elementId);
			if(callActivityModel!=null){
				value = AWSPropertiesUtil.getAWSProperties(nodeType, callActivityModel);
				// The extension object goes on the JSON as the model returns it, next to the
				// listener array and the encoded extendProperty.
				value.put("extension", callActivityModel.getExtension());
				value.put("executionListeners", JSONArray.parseArray(JSON.toJSONString(callActivityModel.getExecutionListeners().values())));
				value.put("extendProperty", Base64Util.base64Encoder(UtilJson.optString(value, "extendProperty")));
			}
		}else if(isEvent(nodeType)){
			// Reached only after every explicit type has failed to match. isEvent accepts names
			// like "timerStartEvent" or "errorBoundaryInterrputingEvent". The event model is then
			// read by id as a plain EventModel, with no cast to a concrete class.
			EventModel evtModel = process.getProcessExtensionModel().getProcessDef()
					.getEvents().get(elementId);
			value = AWSPropertiesUtil.getAWSProperties(nodeType, evtModel);
		}
		BPMNIOControlUtil.setExtendNodeToJSONValue(businessProperties,value);
		// Returns the same array instance that was passed in, not a new one.
		return businessProperties;
	}
	
	/**
	 * Case-insensitive substring test against a list of event keywords; null gives false. Example:
	 * "timerIntermediateCatchEvent" contains "timer" and returns true. Plain
	 * "intermediateCatchEvent" or "boundaryInterrputingEvent" contain none of the keywords and
	 * return false, so in getJsonFromBPMNIOModel those untyped names keep an empty value.
	 */
	private static boolean isEvent(String nodeType) {
		if(nodeType==null)
			return false;
		String[] ss = {"startEvent","endEvent","signal","message","cancel","compensate","terminate","error","timer"};
		for(String s:ss) {
			// Both sides are upper-cased before indexOf, so "TimerStartEvent" and
			// "timerStartEvent" both match "timer".
			if(nodeType.toUpperCase().indexOf(s.toUpperCase())!=-1)
				return true;
		}
		return false;
	}

	/**
	 * Initializes or reuses the engine model through getInitOfEngineModel and returns its property
	 * JSON, so the same arguments and preconditions apply.
	 */
	public static JSONObject getJsonInitOfEngineModel(String nodeType,JSONObject element,String defId,String proname,JSONArray elements){
		com.evvalio.bpms.bpmn.engine.model.def.BaseElement e = getInitOfEngineModel(nodeType, element, defId, proname,elements);
		return AWSPropertiesUtil.getAWSProperties(nodeType, e);
	}

	/**
	 * Returns the engine model for one diagram element. The instance already held by the
	 * ProcessDefinition under the element id is reused when present; otherwise a new one is built
	 * bound to that definition. The name, orderIndex for most nodes and the event-definition list
	 * for typed events are then written onto it. A reused model is mutated in place, so a cached
	 * definition sees the new name at once. nodeType must be non-null.
	 */
	public static com.evvalio.bpms.bpmn.engine.model.def.BaseElement getInitOfEngineModel(String nodeType,JSONObject element,String defId,String proname,JSONArray elements){

		// When nothing is cached for defId, a fresh definition is built from the given id and
		// name. This method does not put it into the cache.
		ProcessDefinition def = ProcessDefCache.getInstance().getModel(defId);
		if(def == null) {
			def = new ProcessDefinition();
			def.setId(defId);
			def.setName(proname);
		}
		
		// defaultSequenceFlow is never reassigned. Exclusive and inclusive gateways newly created
		// here get an empty default flow.
		String id="",name="", defaultSequenceFlow = "";
		// With a null element, id and name stay empty strings. Branches that read orderIndex
		// (start, end and intermediate events, and tasks) would then throw NullPointerException on
		// element.getIntValue.
		if(element != null) {
			// toString is called on the raw values, so a missing id or text key throws
			// NullPointerException rather than yielding an empty string.
			id = element.get("id").toString();
			name = element.get("text").toString();
		}
		
		Object o = null;
		// For "process" the definition itself is returned, and element, id and name are not
		// applied to it.
		if(nodeType.equals("process")){
			o = def;
		}else if(nodeType.equals("linker")){
			// Sequence flows are reused by id or created. Only the name is updated here; source
			// and target are not touched.
			SequenceFlowModel sequenceFlowModel = def.getSequenceFlows().get(id);
			if(sequenceFlowModel == null){
				sequenceFlowModel = new SequenceFlowModel(id,def);
			}
			sequenceFlowModel.setName(name);
			o = sequenceFlowModel;

		}else if(nodeType.equals("startEvent")){
			// The existing event is cast without a type check, so an id already used by a
			// non-start event throws ClassCastException. Branches that test instanceof instead
			// replace such a model with a new one.
			EventModel eventModle = def.getEvents().get(id);
			StartEventModel startModel = null;
			if(eventModle != null) {
				startModel = (StartEventModel) eventModle;
			}else {
				startModel = new StartEventModel(id,def);
			}
			startModel.setName(name);
			// orderIndex from the element JSON becomes the node's sequence number. fastjson's
			// getIntValue returns 0 when the key is absent.
			startModel.setNo(element.getIntValue("orderIndex"));
			//------会去除画出来的却没有关系的线----------
			List<Integer> nullList = new ArrayList<>();
			// Positions are collected first and removed afterwards. Removing inside the for-each
			// would modify the list being iterated and raise ConcurrentModificationException.
			for(SequenceFlowModel s : startModel.getOutgoing()){
				if(s.getSource()==null && s.getTarget()==null){
					nullList.add(startModel.getOutgoing().indexOf(s));
				}
			}
			// 从后往前删除，避免下标偏移
			for(int k = nullList.size() - 1; k >= 0; k--){
				// i is a primitive int, so List.remove(int) removes by position; with an Integer
				// it would call remove(Object) and search for an equal flow. Example: outgoing [a,
				// x, b, y] with x and y unconnected gives nullList [1, 3]. Removing 3 and then 1
				// leaves [a, b], whereas removing 1 first would shift y to index 2 and make
				// remove(3) throw.
				int i = nullList.get(k);
				startModel.getOutgoing().remove(i);
			}
			//-----------------------------------------------------------------------------
			startModel.setEventDefinitions(null);
			o = startModel;
		}else if(nodeType.equals("messageStartEvent")){
			EventModel eventModle = def.getEvents().get(id);
			StartEventModel startEventModel = null;
			if(eventModle != null) {
				startEventModel = (StartEventModel) eventModle;
			}else {
				startEventModel = new StartEventModel(id,def);
			}
			
			startEventModel.setName(name);
			startEventModel.setNo(element.getIntValue("orderIndex"));
			// Typed start events replace the whole definition list with a single new definition.
			// Any definition already on a reused model is discarded, and the new one gets no
			// details here.
			MessageEventDefModel medm = new MessageEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(medm);
			startEventModel.setEventDefinitions(eventDefinitions);
			o = startEventModel;
		}else if(nodeType.equals("timerStartEvent")){
			EventModel eventModle = def.getEvents().get(id);
			StartEventModel startEventModel = null;
			if(eventModle != null) {
				startEventModel = (StartEventModel) eventModle;
			}else {
				startEventModel = new StartEventModel(id,def);
			}
			startEventModel.setName(name);
			startEventModel.setNo(element.getIntValue("orderIndex"));
			TimerEventDefModel tedm = new TimerEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(tedm);
			startEventModel.setEventDefinitions(eventDefinitions);;
			o = startEventModel;
		}else if(nodeType.equals("signalStartEvent")){
			EventModel eventModle = def.getEvents().get(id);
			StartEventModel startEventModel = null;
			if(eventModle != null) {
				startEventModel = (StartEventModel) eventModle;
			}else {
				startEventModel = new StartEventModel(id,def);
			}
			startEventModel.setName(name);
			startEventModel.setNo(element.getIntValue("orderIndex"));
			SignalEventDefModel sedm = new SignalEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(sedm);
			startEventModel.setEventDefinitions(eventDefinitions);
			o = startEventModel;
		}else if(nodeType.equals("endEvent")){
			EventModel eventModle = def.getEvents().get(id);
			EndEventModel endEventModel = null;
			if(eventModle != null) {
				endEventModel = (EndEventModel) eventModle;
			}else {
				endEventModel = new EndEventModel(id,def);
			}
			endEventModel.setName(name);
			// A plain end event keeps whatever event definitions the reused model already had,
			// because this branch does not touch them.
			endEventModel.setNo(element.getIntValue("orderIndex"));
			o = endEventModel;
		}else if(nodeType.equals("terminateEndEvent")){
			EventModel eventModle = def.getEvents().get(id);
			EndEventModel endEventModel = null;
			if(eventModle != null) {
				endEventModel = (EndEventModel) eventModle;
			}else {
				endEventModel = new EndEventModel(id,def);
			}
			endEventModel.setName(name);
			endEventModel.setNo(element.getIntValue("orderIndex"));
			TerminateEventDefModel tedm = new TerminateEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(tedm);
			endEventModel.setEventDefinitions(eventDefinitions);
			o = endEventModel;
		}else if(nodeType.equals("messageEndEvent")){
			EventModel eventModle = def.getEvents().get(id);
			EndEventModel endEventModel = null;
			if(eventModle != null) {
				endEventModel = (EndEventModel) eventModle;
			}else {
				endEventModel = new EndEventModel(id,def);
			}
			endEventModel.setName(name);
			endEventModel.setNo(element.getIntValue("orderIndex"));
			MessageEventDefModel medm = new MessageEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(medm);
			endEventModel.setEventDefinitions(eventDefinitions);
			o = endEventModel;
		}else if(nodeType.equals("signalEndEvent")){
			EventModel eventModle = def.getEvents().get(id);
			EndEventModel endEventModel = null;
			if(eventModle != null) {
				endEventModel = (EndEventModel) eventModle;
			}else {
				endEventModel = new EndEventModel(id,def);
			}
			endEventModel.setName(name);
			endEventModel.setNo(element.getIntValue("orderIndex"));
			SignalEventDefModel sedm = new SignalEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(sedm);
			endEventModel.setEventDefinitions(eventDefinitions);
			o = endEventModel;
		}else if(nodeType.equals("errorEndEvent")){
			EventModel eventModle = def.getEvents().get(id);
			EndEventModel endEventModel = null;
			if(eventModle != null) {
				endEventModel = (EndEventModel) eventModle;
			}else {
				endEventModel = new EndEventModel(id,def);
			}
			endEventModel.setName(name);
			endEventModel.setNo(element.getIntValue("orderIndex"));
			ErrorEventDefModel eedm = new ErrorEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(eedm);
			endEventModel.setEventDefinitions(eventDefinitions);
			o = endEventModel;
		}else if(nodeType.equals("compensateEndEvent")){
			EventModel eventModle = def.getEvents().get(id);
			EndEventModel endEventModel = null;
			if(eventModle != null) {
				endEventModel = (EndEventModel) eventModle;
			}else {
				endEventModel = new EndEventModel(id,def);
			}
			endEventModel.setName(name);
			endEventModel.setNo(element.getIntValue("orderIndex"));
			CompensateEventDefModel compensateEventDefModel = new CompensateEventDefModel();
			// This branch appends to the existing list instead of replacing it, so calling it
			// again for the same id adds another CompensateEventDefModel. The signal boundary and
			// compensate throw branches append in the same way.
			endEventModel.getEventDefinitions().add(compensateEventDefModel);
			o = endEventModel;
		}else if(nodeType.equals("timerBoundaryInterrputingEvent")){
			// The boundary event branches set only the name; unlike the other event branches, they
			// do not read orderIndex from element.
			EventModel eventModle = def.getEvents().get(id);
			BoundaryEventModel boundaryEventModel = null;
			if(eventModle != null) {
				boundaryEventModel = (BoundaryEventModel) eventModle;
			}else {
				boundaryEventModel = new BoundaryEventModel(id,def);
			}
			boundaryEventModel.setName(name);
			TimerEventDefModel cedm = new TimerEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(cedm);
			boundaryEventModel.setEventDefinitions(eventDefinitions);
			o = boundaryEventModel;
		}else if(nodeType.equals("signalBoundaryInterrputingEvent")){
			// The cast runs before the null check, so a non-boundary event already stored under
			// this id throws ClassCastException.
			BoundaryEventModel eventModle = (BoundaryEventModel) def.getEvents().get(id);
			if(eventModle == null) {
				eventModle = new BoundaryEventModel(id,def);
			}
			eventModle.setName(name);
			SignalEventDefModel signalEventDefModel = new SignalEventDefModel();
			eventModle.getEventDefinitions().add(signalEventDefModel);
			o = eventModle;
		}else if(nodeType.equals("compensateBoundaryInterrputingEvent")){
			EventModel eventModle = def.getEvents().get(id);
			BoundaryEventModel boundaryEventModel = null;
			if(eventModle != null) {
				boundaryEventModel = (BoundaryEventModel) eventModle;
			}else {
				boundaryEventModel = new BoundaryEventModel(id,def);
			}
			boundaryEventModel.setName(name);
			CompensateEventDefModel cedm = new CompensateEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(cedm);
			boundaryEventModel.setEventDefinitions(eventDefinitions);
			o = boundaryEventModel;
		}else if(nodeType.equals("errorBoundaryInterrputingEvent")){
			EventModel eventModle = def.getEvents().get(id);
			BoundaryEventModel boundaryEventModel = null;
			// Here an existing event of another class is replaced by a new BoundaryEventModel
			// rather than cast. The intermediate event, task and gateway branches use the same
			// guard.
			if(eventModle != null && (eventModle instanceof BoundaryEventModel)) {
				boundaryEventModel = (BoundaryEventModel) eventModle;
			}else {
				boundaryEventModel = new BoundaryEventModel(id,def);
			}
			boundaryEventModel.setName(name);
			ErrorEventDefModel eedm = new ErrorEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(eedm);
			boundaryEventModel.setEventDefinitions(eventDefinitions);
			o = boundaryEventModel;
		}else if(nodeType.equals("messageBoundaryInterrputingEvent")){
			EventModel eventModle = def.getEvents().get(id);
			BoundaryEventModel boundaryEventModel = null;
			if(eventModle != null && (eventModle instanceof BoundaryEventModel)) {
				boundaryEventModel = (BoundaryEventModel) eventModle;
			}else {
				boundaryEventModel = new BoundaryEventModel(id,def);
			}
			boundaryEventModel.setName(name);
			MessageEventDefModel medm = new MessageEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(medm);
			boundaryEventModel.setEventDefinitions(eventDefinitions);
			o = boundaryEventModel;
		}else if(nodeType.equals("compensateBoundaryInterrputingEvent")){
			EventModel eventModle = def.getEvents().get(id);
			BoundaryEventModel boundaryEventModel = null;
			if(eventModle != null && (eventModle instanceof BoundaryEventModel)) {
				boundaryEventModel = (BoundaryEventModel) eventModle;
			}else {
				boundaryEventModel = new BoundaryEventModel(id,def);
			}
			boundaryEventModel.setName(name);
			CompensateEventDefModel compensateEventDefModel = new CompensateEventDefModel();
			boundaryEventModel.getEventDefinitions().add(compensateEventDefModel);
			o = boundaryEventModel;
		}else if(nodeType.equals("timerIntermediateCatchEvent")){
			EventModel eventModle = def.getEvents().get(id);
			IntermediateCatchEventModel intermediateCatchEventModel = null;
			if(eventModle != null && (eventModle instanceof IntermediateCatchEventModel)) {
				intermediateCatchEventModel = (IntermediateCatchEventModel) eventModle;
			}else {
				intermediateCatchEventModel = new IntermediateCatchEventModel(id,def);
			}
			intermediateCatchEventModel.setName(name);
			intermediateCatchEventModel.setNo(element.getIntValue("orderIndex"));
			TimerEventDefModel tedm = new TimerEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(tedm);
			intermediateCatchEventModel.setEventDefinitions(eventDefinitions);
			o = intermediateCatchEventModel;
		}else if(nodeType.equals("messageIntermediateCatchEvent")){
			EventModel eventModle = def.getEvents().get(id);
			IntermediateCatchEventModel intermediateCatchEventModel = null;
			if(eventModle != null && (eventModle instanceof IntermediateCatchEventModel)) {
				intermediateCatchEventModel = (IntermediateCatchEventModel) eventModle;
			}else {
				intermediateCatchEventModel = new IntermediateCatchEventModel(id,def);
			}
			intermediateCatchEventModel.setName(name);
			intermediateCatchEventModel.setNo(element.getIntValue("orderIndex"));
			MessageEventDefModel medm = new MessageEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(medm);
			intermediateCatchEventModel.setEventDefinitions(eventDefinitions);
			o = intermediateCatchEventModel;
		}else if(nodeType.equals("signalIntermediateCatchEvent")){
			EventModel eventModle = def.getEvents().get(id);
			IntermediateCatchEventModel intermediateCatchEventModel = null;
			if(eventModle != null && (eventModle instanceof IntermediateCatchEventModel)) {
				intermediateCatchEventModel = (IntermediateCatchEventModel) eventModle;
			}else {
				intermediateCatchEventModel = new IntermediateCatchEventModel(id,def);
			}
			intermediateCatchEventModel.setName(name);
			intermediateCatchEventModel.setNo(element.getIntValue("orderIndex"));
			SignalEventDefModel sedm = new SignalEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(sedm);
			intermediateCatchEventModel.setEventDefinitions(eventDefinitions);
			o = intermediateCatchEventModel;
		}else if(nodeType.equals("messageIntermediateThrowingEvent")){
			EventModel eventModle = def.getEvents().get(id);
			IntermediateThrowEventModel intermediateThrowEventModel = null;
			if(eventModle != null && (eventModle instanceof IntermediateThrowEventModel)) {
				intermediateThrowEventModel = (IntermediateThrowEventModel) eventModle;
			}else {
				intermediateThrowEventModel = new IntermediateThrowEventModel(id,def);
			}
			intermediateThrowEventModel.setName(name);
			intermediateThrowEventModel.setNo(element.getIntValue("orderIndex"));
			MessageEventDefModel medm = new MessageEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(medm);
			intermediateThrowEventModel.setEventDefinitions(eventDefinitions);
			o = intermediateThrowEventModel;
		}else if(nodeType.equals("signalIntermediateThrowingEvent")){
			EventModel eventModle = def.getEvents().get(id);
			IntermediateThrowEventModel intermediateThrowEventModel = null;
			if(eventModle != null && (eventModle instanceof IntermediateThrowEventModel)) {
				intermediateThrowEventModel = (IntermediateThrowEventModel) eventModle;
			}else {
				intermediateThrowEventModel = new IntermediateThrowEventModel(id,def);
			}
			intermediateThrowEventModel.setName(name);
			intermediateThrowEventModel.setNo(element.getIntValue("orderIndex"));
			SignalEventDefModel sedm = new SignalEventDefModel();
			List<EventDefModel> eventDefinitions = new  ArrayList<>();
			eventDefinitions.add(sedm);
			intermediateThrowEventModel.setEventDefinitions(eventDefinitions);
			o = intermediateThrowEventModel;
		}else if(nodeType.equals("compensateIntermediateThrowingEvent")){
			EventModel eventModle = def.getEvents().get(id);
			IntermediateThrowEventModel intermediateThrowEventModel = null;
			if(eventModle != null && (eventModle instanceof IntermediateThrowEventModel)) {
				intermediateThrowEventModel = (IntermediateThrowEventModel) eventModle;
			}else {
				intermediateThrowEventModel = new IntermediateThrowEventModel(id,def);
			}
			intermediateThrowEventModel.setName(name);
			intermediateThrowEventModel.setNo(element.getIntValue("orderIndex"));
			CompensateEventDefModel compensateEventDefModel = new CompensateEventDefModel();
			intermediateThrowEventModel.getEventDefinitions().add(compensateEventDefModel);
			o = intermediateThrowEventModel;
		}else if(nodeType.equals("userTask")){
			ActivityModel taskModel = def.getTasks().get(id);
			UserTaskModel userTaskModel = null;
			// Task branches follow one pattern. They reuse the model stored under id in
			// def.getTasks() only if it already has the requested class, otherwise they construct
			// a new one, and then set name and orderIndex. Changing a node's task type therefore
			// yields a new model object rather than reusing the old one.
			if(taskModel != null && (taskModel instanceof UserTaskModel)) {
				userTaskModel = (UserTaskModel) taskModel;
			}else {
				userTaskModel = new UserTaskModel(id,def);
			}
			
			userTaskModel.setName(name);
			userTaskModel.setNo(element.getIntValue("orderIndex"));
			o = userTaskModel;
		}else if(nodeType.equals("serviceTask")){
			ActivityModel taskModel = def.getTasks().get(id);
			ServiceTaskModel serviceTaskModel = null;
			if(taskModel != null && (taskModel instanceof ServiceTaskModel)) {
				serviceTaskModel = (ServiceTaskModel) taskModel;
			}else {
				serviceTaskModel = new ServiceTaskModel(id,def);
			}
			serviceTaskModel.setName(name);
			serviceTaskModel.setNo(element.getIntValue("orderIndex"));
			o = serviceTaskModel;
		}else if(nodeType.equals("scriptTask")){
			ActivityModel taskModel = def.getTasks().get(id);
			ScriptTaskModel scriptTaskModel = null;
			if(taskModel != null && (taskModel instanceof ScriptTaskModel)) {
				scriptTaskModel = (ScriptTaskModel) taskModel;
			}else {
				scriptTaskModel = new ScriptTaskModel(id,def);
			}
			scriptTaskModel.setName(name);
			scriptTaskModel.setNo(element.getIntValue("orderIndex"));
			o = scriptTaskModel;
		}else if(nodeType.equals("manualTask")){
			ActivityModel taskModel = def.getTasks().get(id);
			ManualTaskModel manualTaskModel = null;
			if(taskModel != null && (taskModel instanceof ManualTaskModel)) {
				manualTaskModel = (ManualTaskModel) taskModel;
			}else {
				manualTaskModel = new ManualTaskModel(id,def);
			}
			manualTaskModel.setName(name);
			manualTaskModel.setNo(element.getIntValue("orderIndex"));
			o = manualTaskModel;
		}else if(nodeType.equals("businessRuleTask")){
			ActivityModel taskModel = def.getTasks().get(id);
			BusinessRuleTaskModel businessRuleTaskModel = null;
			if(taskModel != null && (taskModel instanceof BusinessRuleTaskModel)) {
				businessRuleTaskModel = (BusinessRuleTaskModel) taskModel;
			}else {
				businessRuleTaskModel = new BusinessRuleTaskModel(id,def);
			}
			businessRuleTaskModel.setName(name);
			businessRuleTaskModel.setNo(element.getIntValue("orderIndex"));
			o = businessRuleTaskModel;
		}else if(nodeType.equals("sendTask")){
			ActivityModel taskModel = def.getTasks().get(id);
			SendTaskModel sendTaskModel = null;
			if(taskModel != null && (taskModel instanceof SendTaskModel)) {
				sendTaskModel = (SendTaskModel) taskModel;
			}else {
				sendTaskModel = new SendTaskModel(id,def);
			}
			sendTaskModel.setName(name);
			sendTaskModel.setNo(element.getIntValue("orderIndex"));
			o = sendTaskModel;
		}else if(nodeType.equals("receiveTask")){
			ActivityModel taskModel = def.getTasks().get(id);
			ReceiveTaskModel receiveTaskModel = null;
			if(taskModel != null && (taskModel instanceof ReceiveTaskModel)) {
				receiveTaskModel = (ReceiveTaskModel) taskModel;
			}else {
				receiveTaskModel = new ReceiveTaskModel(id,def);
			}
			receiveTaskModel.setName(name);
			receiveTaskModel.setNo(element.getIntValue("orderIndex"));
			o = receiveTaskModel;
		}else if(nodeType.equals("subProcess")){

		}else if(nodeType.equals("callActivityCallingProcess")){
			ActivityModel taskModel = def.getTasks().get(id);
			CallActivityModel callActivityModel = null;
			if(taskModel != null) {
				// Unlike the other task branches, any existing activity under the id is cast to
				// CallActivityModel without checking its class.
				callActivityModel = (CallActivityModel) taskModel;
			}else {
				callActivityModel = new CallActivityModel(id,def);
			}
			callActivityModel.setName(name);
			callActivityModel.setNo(element.getIntValue("orderIndex"));
			o = callActivityModel;
		}else if(nodeType.equals("exclusiveGateway")){
			//排他网关
			GatewayModel gatewayModel = def.getGateways().get(id);
			ExclusiveGatewayModel exclusiveGatewayModel = null;
			if(gatewayModel != null && (gatewayModel instanceof ExclusiveGatewayModel)) {
				exclusiveGatewayModel = (ExclusiveGatewayModel) gatewayModel;
			}else {
				exclusiveGatewayModel = new ExclusiveGatewayModel(id,def);
				exclusiveGatewayModel.setDefaultSequenceFlow(defaultSequenceFlow);
			}
			exclusiveGatewayModel.setName(name);
			o = exclusiveGatewayModel;
			// Only the exclusive gateway branch calls
			// AWSPropertiesUtil.setGateWayIncomingAndOutgoing. It passes element, def, the
			// gateway's freshly built property JSON and the full elements array. o must be
			// assigned before this call because that JSON is built from it.
			AWSPropertiesUtil.setGateWayIncomingAndOutgoing(element,def, AWSPropertiesUtil.getAWSProperties(nodeType, (com.evvalio.bpms.bpmn.engine.model.def.BaseElement)o), elements);
		}else if(nodeType.equals("parallelGateway")){
			GatewayModel gatewayModel = def.getGateways().get(id);
			ParallelGatewayModel parallelGatewayModel = null;
			if(gatewayModel != null && (gatewayModel instanceof ParallelGatewayModel)) {
				parallelGatewayModel = (ParallelGatewayModel) gatewayModel;
			}else {
				parallelGatewayModel = new ParallelGatewayModel(id,def);
			}
			parallelGatewayModel.setName(name);
			o = parallelGatewayModel;
		}else if(nodeType.equals("inclusiveGateway")){
			GatewayModel gatewayModel = def.getGateways().get(id);
			InclusiveGatewayModel inclusiveGatewayModel = null;
			if(gatewayModel != null && (gatewayModel instanceof InclusiveGatewayModel)) {
				inclusiveGatewayModel = (InclusiveGatewayModel) gatewayModel;
			}else {
				inclusiveGatewayModel = new InclusiveGatewayModel(id,def);
				inclusiveGatewayModel.setDefaultSequenceFlow(defaultSequenceFlow);
			}
			inclusiveGatewayModel.setName(name);
			o = inclusiveGatewayModel;
		}else if(nodeType.equals("complexGateway")){
			GatewayModel gatewayModel = def.getGateways().get(id);
			ComplexGatewayModel complexGatewayModel = null;
			if(gatewayModel != null && (gatewayModel instanceof ComplexGatewayModel)) {
				complexGatewayModel = (ComplexGatewayModel) gatewayModel;
			}else {
				complexGatewayModel = new ComplexGatewayModel(id,def);
			}
			complexGatewayModel.setName(name);
			o = complexGatewayModel;
		}else if(nodeType.equals("eventBasedGateway")){
			GatewayModel gatewayModel = def.getGateways().get(id);
			EventBasedGatewayModel eventBasedGatewayModel = null;
			if(gatewayModel != null && (gatewayModel instanceof EventBasedGatewayModel)) {
				eventBasedGatewayModel = (EventBasedGatewayModel) gatewayModel;
			}else {
				eventBasedGatewayModel = new EventBasedGatewayModel(id,def);
			}
			eventBasedGatewayModel.setName(name);
			o = eventBasedGatewayModel;
		}else if(nodeType.equals("textAnnotation")){
			// Text annotations and groups are both looked up in def.getGroups(). The (Object)
			// casts let instanceof and the downcast compile whatever the type relation between
			// ArtifactModel and the target class. A non-matching entry is replaced by a new model
			// with only its id set, and neither branch applies the name.
			ArtifactModel artifactModel = def.getGroups().get(id);
			TextAnnotationModel textAnnotationModel = null;
			if(artifactModel != null && ((Object) artifactModel instanceof TextAnnotationModel)) {
				textAnnotationModel = (TextAnnotationModel) (Object) artifactModel;
			}else {
				textAnnotationModel = new TextAnnotationModel();
				textAnnotationModel.setId(id);
			}
			o = textAnnotationModel;
		}else if(nodeType.equals("group")){
			ArtifactModel artifactModel = def.getGroups().get(id);
			GroupModel groupModel = null;
			if(artifactModel != null && ((Object) artifactModel instanceof GroupModel)) {
				groupModel = (GroupModel) (Object) artifactModel;
			}else {
				groupModel = new GroupModel();
				groupModel.setId(id);
			}
			o = groupModel;
		}else{
			// Any nodeType without a branch ends here with IllegalArgumentException, so each new
			// node type needs its own branch in this chain.
			throw new IllegalArgumentException("BPMN2["+nodeType+"]类型引擎模型初始化未实现，请到BPMNIOControl中增加");
		}
		
		// The subProcess branch leaves o null, so that type returns null. Every other completed
		// branch holds an engine BaseElement subclass, which this cast relies on.
		return (com.evvalio.bpms.bpmn.engine.model.def.BaseElement) o;
	}

	
	/**
	 * Maps a modeler element to its main registry key by testing instanceof in order and taking
	 * the first match. Only base keys are produced; none of the typed-event keys registered in
	 * subHandlers can come out of this method.
	 */
	public static String getNodeType(BaseElement baseElement){

		// Stays empty when nothing matches, including for a null baseElement, because instanceof
		// is false for null.
		String type = "";
		if(baseElement instanceof StartEvent){
			type = "startEvent";
		}else if(baseElement instanceof SequenceFlow){
			type = "linker";
		}else if(baseElement instanceof UserTask){
			type = "userTask";
		}else if(baseElement instanceof ServiceTask){
			type = "serviceTask";
		}else if(baseElement instanceof ScriptTask){
			type = "scriptTask";
		}else if(baseElement instanceof ManualTask){
			type = "manualTask";
		}else if(baseElement instanceof BusinessRuleTask){
			type = "businessRuleTask";
		}else if(baseElement instanceof SendTask){
			type = "sendTask";
		}else if(baseElement instanceof ReceiveTask){
			type = "receiveTask";
		}else if(baseElement instanceof ExclusiveGateway){
			type = "exclusiveGateway";
		}else if(baseElement instanceof InclusiveGateway){
			type = "inclusiveGateway";
		}else if(baseElement instanceof ParallelGateway){
			type = "parallelGateway";
		}else if(baseElement instanceof ComplexGateway){
			type = "complexGateway";
		}else if(baseElement instanceof EventBasedGateway){
			type = "eventBasedGateway";
		}else if(baseElement instanceof SubProcess){
			type = "subProcess";
		}else if(baseElement instanceof CallActivity){
			type = "callActivityCallingProcess";
		}else if(baseElement instanceof TextAnnotation){
			type = "textAnnotation";
		}else if(baseElement instanceof Group){
			type = "group";
		}else if(baseElement instanceof EndEvent) {
			type = "endEvent";
		}else if(baseElement instanceof BoundaryEvent) {
			type = "boundaryInterrputingEvent";
		}else if(baseElement instanceof IntermediateThrowEvent) {
			type = "intermediateThrowingEvent";
		}else if(baseElement instanceof IntermediateCatchEvent) {
			type = "intermediateCatchEvent";
		}
		
		return type;
	}

}
