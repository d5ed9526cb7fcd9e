/*
 * Converts a BPMN process between four forms: the XmlBeans XML of a definitions document, the
 * modeler's Process model with its lanes and diagram, the engine's ProcessDefinition, and the
 * designer's JSON. On XML import, xmlToEngineModel builds a Process. xml2Model turns the
 * extendProcess extension into a property JSON, and setBaseProperties copies that JSON onto the
 * definition. Child elements go to handlers found through BPMNIOControl, and transitions are wired
 * last. jsonToBPMNIOAndEngine builds the same pair plus diagram entries from designer JSON.
 * bpmnIOModelToXML writes each Process back: setTProcessFromJson emits signals, messages and the
 * extension, then per-type writers add the children in a fixed order.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import cn.com.evvalio.bpmn.ExtendProcessDocument;
import cn.com.evvalio.bpmn.TExtendProcess;
import cn.com.evvalio.bpmn.TListener;
import cn.com.evvalio.bpmn.TVariable;

import com.evvalio.bpms.bpmn.engine.model.def.MessageModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDocumentModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessType;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.constant.BPMNFileConstant;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNDiagramModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNEdgeModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNShapeModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BaseElementDi;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControlUtil;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOHandler;
import com.evvalio.bpms.bpmn.modeler.io.DefinitionsUtil;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Collaboration;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Documentation;
import com.evvalio.bpms.bpmn.modeler.model.LaneSet;
import com.evvalio.bpms.bpmn.modeler.model.Participant;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.artifact.Group;
import com.evvalio.bpms.bpmn.modeler.model.artifact.TextAnnotation;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.LinkerExtension;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.NodeExtension;
import com.evvalio.bpms.bpmn.modeler.model.linker.SequenceFlow;
import com.evvalio.bpms.bpmn.modeler.model.node.Lane;
import com.evvalio.bpms.bpmn.modeler.type.ElementNodeType;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlIDREF;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.CategoryDocument;
import org.omg.spec.bpmn.x20100524.model.MessageDocument;
import org.omg.spec.bpmn.x20100524.model.ProcessDocument;
import org.omg.spec.bpmn.x20100524.model.SignalDocument;
import org.omg.spec.bpmn.x20100524.model.TArtifact;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TCategory;
import org.omg.spec.bpmn.x20100524.model.TCategoryValue;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TDocumentation;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TFlowElement;
import org.omg.spec.bpmn.x20100524.model.TLane;
import org.omg.spec.bpmn.x20100524.model.TLaneSet;
import org.omg.spec.bpmn.x20100524.model.TMessage;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TProcessType;
import org.omg.spec.bpmn.x20100524.model.TRootElement;
import org.omg.spec.bpmn.x20100524.model.TSignal;

/**
 * 流程基本信息
 */
public class ProcessHandler extends HandlerSupport {

	/**
	 * Imports one TProcess. The Process and ProcessDefinition passed in only seed the app id, id,
	 * name, creator and four flags. A fresh Process is built, and its own extension definition
	 * becomes the engine model that xml2Model and the child handlers fill.
	 */
	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition processDefModel, TDefinitions tDefinitions, TBaseElement tRootElement, String operateType) {
		// A new Process is always created, so the caller's process object is never added to
		// definitions; only its app id is reused.
		Process newProcess = new Process();
		if (process != null) {
			newProcess.setAppId(process.getAppId());
		}
		// The cast relies on this handler being chosen for TProcess elements, which
		// isElementHandler checks by schema type.
		TProcess tProcess = (TProcess) tRootElement;
		newProcess.setId(tProcess.getId());
		newProcess.setName(tProcess.getName());

		// These four flags default to true when no definition is given. xml2Model writes them into
		// the property JSON before the extension's values, so the extension overrides them when it
		// is present.
		String createUser = "";
		boolean isCancelProcess = true;
		boolean isDraftRemove = true;
		boolean isIgnoreMapRoleSelect = true;
		boolean isResetLostHistory = true;
		// Id and name from the given definition take priority over the XML's; a null definition id
		// keeps the XML id.
		if (processDefModel != null) {
			newProcess.setName(processDefModel.getName());
			if (processDefModel.getId() != null) {
				newProcess.setId(processDefModel.getId());
			}
			createUser = processDefModel.getCreateUser();
			isCancelProcess = processDefModel.isCancelProcess();
			isDraftRemove = processDefModel.isDraftRemove();
			isIgnoreMapRoleSelect = processDefModel.isIgnoreMapRoleSelect();
			isResetLostHistory = processDefModel.isResetLostHistory();
		}

		// Imported XML carries no page layout, so a fixed page style is set instead of a saved
		// one.
		JSONObject pageStyle = JSONObject.parseObject("{\"height\":2500,\"width\":1600,\"padding\":60,\"showGrid\":true,\"gridSize\":15,\"backgroundColor\":\"255,255,255\"}");
		newProcess.setPage(pageStyle);

		// From here processDefModel refers to the new Process's own definition. The parameter's
		// object is no longer touched, which is why its values were copied into locals first.
		processDefModel = newProcess.getProcessExtensionModel().getProcessDef();

		if (process != null) {
			processDefModel.setAppId(process.getAppId());
		}

		// The seeded values must be set before xml2Model, because it reads them back from the
		// definition as JSON defaults.
		processDefModel.setCreateUser(createUser);
		processDefModel.setCancelProcess(isCancelProcess);
		processDefModel.setDraftRemove(isDraftRemove);
		processDefModel.setIgnoreMapRoleSelect(isIgnoreMapRoleSelect);
		processDefModel.setResetLostHistory(isResetLostHistory);

		// Fills the definition and the process property JSON first, so listeners, variables,
		// signals and messages are already on the definition when the flow element handlers below
		// use it.
		xml2Model(processDefModel, newProcess, tDefinitions, tProcess, operateType);

		// 查找泳池的编码
		String poolId = "";// id
		// Lanes get the id of the first participant in the collaboration as their parent. Without
		// a collaboration or without participants, the parent stays an empty string.
		Collaboration collaboration = definitions.getCollaboration();
		if (collaboration != null) {
			List<Participant> pools = collaboration.getParticipants();
			if (pools.size() > 0) {
				Participant pool = pools.get(0);
				poolId = pool.getId();
			}
		}
		// 设置泳道聚合
		TLaneSet[] tLaneSets = tProcess.getLaneSetArray();
		// Each lane set is set on the process in turn and overwrites the previous one, so with
		// several lane sets only the last is kept.
		for (TLaneSet tLaneSet : tLaneSets) {

			LaneSet laneSet = new LaneSet();
			laneSet.setId(tLaneSet.getId());
			TLane[] tLanes = tLaneSet.getLaneArray();
			List<Lane> lanes = new ArrayList<Lane>();
			for (TLane tLane : tLanes) {
				Lane lane = new Lane();
				lane.setId(tLane.getId());
				lane.setName(tLane.getName());
				lane.setParent(poolId);
				List<String> flowReferences = new ArrayList<String>();
				String[] flowNodeRefArray = tLane.getFlowNodeRefArray();
				// A lane keeps only the ids of the nodes it references; the nodes themselves are
				// created by the flow element handlers below.
				for (String flowNodeRef : flowNodeRefArray) {
					flowReferences.add(flowNodeRef);
				}
				lane.setFlowReferences(flowReferences);
				lanes.add(lane);
			}
			laneSet.setLanes(lanes);
			newProcess.setLaneSet(laneSet);
		}
		// 所有的连线和其他节点
		TFlowElement[] flowElements = tProcess.getFlowElementArray();
		// Each flow element, sequence flows included, goes to its own handler together with the
		// new process and definition, which the handlers populate.
		for (TFlowElement flowElement : flowElements) {
			BPMNIOHandler handler = BPMNIOControl.getHandler(flowElement);
			// A flow element type without a handler aborts the whole import with an
			// AWSForbiddenException naming the element.
			if (handler == null) {
				throw new AWSForbiddenException("AWS引擎不支持" + flowElement.getName() + "导入");
			}
			handler.xmlToEngineModel(definitions, newProcess, processDefModel, tDefinitions, flowElement, operateType);
		}
		// 所有工件
		TArtifact[] tArtifacts = tProcess.getArtifactArray();
		// Unlike flow elements, an artifact without a handler is skipped without stopping the
		// import.
		for (TArtifact tArtifact : tArtifacts) {
			BPMNIOHandler handler = BPMNIOControl.getHandler(tArtifact);
			// 没有处理器的工件直接跳过
			if (handler != null) {
				handler.xmlToEngineModel(definitions, newProcess, processDefModel, tDefinitions, tArtifact, operateType);
			}
		}
		// The process is added only after every child handler returned. An exception above leaves
		// definitions without it.
		definitions.getProcesses().add(newProcess);
		// This must run last, because it needs both the SequenceFlow objects and the process nodes
		// that the handlers registered on the definition.
		setSequenceModelSourceAndTarget(newProcess, processDefModel);
	}

	/**
	 * jsonToBPMNIOAndEngine-基本流程属性
	 * 
	 * @param definitionJson
	 * @param defintions
	 * @param elements
	 *            所有元素集合
	 * @param bpmnDiagramModel
	 * @param allPools
	 *            参与者
	 * @param pool
	 *            流程节点
	 */
	public void jsonToBPMNIOAndEngine(JSONObject definitionJson, Definitions defintions, JSONArray elements, BPMNDiagramModel bpmnDiagramModel, List<Participant> allPools, Participant pool) {
		// 初始化流程属性
		JSONObject processPropertiesJO = null;
		// processProperties may arrive as a JSON object or as a string holding JSON. getJSONObject
		// fails on the string form, so the string is then read and parsed instead.
		try {
			processPropertiesJO = definitionJson.getJSONObject("processProperties");
		} catch (Exception e) {
			String ss = definitionJson.getString("processProperties");
			processPropertiesJO = JSONObject.parseObject(ss);
		}
		// This string is what the process stores as its properties unless the operation is "new".
		String processProperties = processPropertiesJO.toString();
		// 如果为新建的BPMN文件则初始化默认值
		if (this.getOperateType().equals("new")) {
			// For a new file the platform defaults are put into processPropertiesJO itself. The
			// definition built below from that object therefore sees them, not just the returned
			// string.
			processProperties = initDefaultPropertiesValue(null, processPropertiesJO);
		}
		// 构建流程对象
		Process process = new Process();
		// The uuid becomes the id of the process and of the diagram plane, and every shape and
		// edge later gets it as parent id.
		String processId = UtilJson.optString(definitionJson, "uuid");
		process.setId(processId);
		String processName = UtilJson.optString(definitionJson, "processName");
		process.setName(processName);
		process.setAppId(UtilJson.optString(definitionJson, "appId"));
		process.setProperties(processProperties);
		// Exactly one documentation entry is stored, even when processDocument is absent;
		// bpmnIOModelToXML writes only the first entry.
		List<Documentation> documentations = new ArrayList<Documentation>();
		Documentation documentation = new Documentation();
		documentation.setContent(UtilJson.optString(definitionJson, "processDocument"));
		documentations.add(documentation);
		process.setDocumentations(documentations);
		// 添加流程的页面信息
		JSONObject pageStyle = definitionJson.getJSONObject("page");
		// The designer's page style is kept as given, unlike the XML import, which sets a fixed
		// one.
		process.setPage(pageStyle);

		// 特殊说明 linkProcess应该设置至Lane后，设置LaneSet
		if (pool != null) {
			// Lanes are gathered only when a pool is given, and that pool then references this
			// process by id.
			List<Lane> lanesList = DefinitionsUtil.getALLLanes(elements);
			pool.setProcessRef(process.getId());
			LaneSet laneSet = null;
			// A lane set is created only if some lane exists. With no lanes, laneSet stays null
			// and the process gets a null lane set.
			if (lanesList.size() > 0) {
				laneSet = new LaneSet();
				laneSet.setId(UUIDGener.getObjectId());
			}
			// Only lanes whose parent is this pool's id are added, so lanes that all belong to
			// other pools give an empty lane set. laneSet is not null inside the loop, because the
			// loop body runs only for a non-empty list.
			for (Lane lane : lanesList) {
				if (lane.getParent().equals(pool.getId())) {
					laneSet.addLane(lane);
				}
			}
			process.setLaneSet(laneSet);
		}
		// The collaboration's participant list is replaced by all pools passed in.
		Collaboration collaboration = defintions.getCollaboration();
		if (collaboration != null) {
			collaboration.setParticipants(allPools);
		}

		// The engine definition is built from the possibly defaulted properties before the
		// elements are walked, because each element's engine handler adds its nodes to it.
		ProcessDefinition processDefinition = DefinitionsUtil.initProcessDefinitionByJSON(process, processPropertiesJO, processProperties);
		// 添加appId
		processDefinition.setAppId(UtilJson.optString(definitionJson, "appId"));

		String parentId = process.getId();
		// Whether the diagram has a pool changes how element handlers and node extensions place
		// each element.
		boolean isPool = DefinitionsUtil.hasPool(elements);
		// 遍历所有元素，构建出流程
		for (int i = 0; i < elements.size(); i++) {
			// Each element goes through these steps in order. First the modeler element is built
			// and its properties defaulted, then the diagram entry is added, and last the engine
			// model is built from those properties.
			JSONObject element = elements.getJSONObject(i);
			String nodeType = JsonToBpmnUtil.getNodeType(element);

			// When no handler is found, the element still gets a diagram entry but no modeler
			// element and no engine node.
			BPMNIOHandler handler = BPMNIOControl.getHandlerEventFirst(nodeType);
			String properties = null;
			if (handler != null) {
				// The returned element holds the designer's properties as a JSON array string,
				// which the next step parses and may rewrite.
				BaseElement baseElement = handler.jsonToBPMNIOModel(nodeType, isPool, process, processDefinition, element, elements);

				// 初始已有属性赋予默认值
				InitStateModel stateModel = this.makeInitBPMNIOProperties(baseElement, process, nodeType, element, elements);
				// This is the string jsonToEngineModel receives below, so engine models see the
				// generated, defaulted or boundary-updated values.
				properties = stateModel.getProperties();
				// Platform defaults are applied only when the element's settings were just
				// generated from scratch, not when the designer already supplied them.
				if (stateModel.isInit()) {
					properties = initDefaultPropValue(handler, stateModel.getProperties());
					baseElement.setProperties(properties);
				}
				// 设置工件
				if (collaboration != null && nodeType.equals("textAnnotation")) {
					// With a collaboration, text annotations are kept on it rather than on the
					// process. bpmnIOModelToXML therefore writes process-level annotations only
					// when there is no collaboration.
					collaboration.getTextAnnotations().add((TextAnnotation) baseElement);
				}
			}
			// 构建节点的图式化关系
			String group = "";
			// The group is always empty here.
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType(nodeType);
			elementNodeType.setGroup(group);
			// The node extension is computed for every element, linkers included, but only
			// non-linkers use it.
			NodeExtension parentNodeExtension = BPMNIOControlUtil.getNodeExtensionHasPool(element, isPool, elementNodeType);
			// Linkers become diagram edges carrying a linker extension; every other element
			// becomes a shape carrying the node extension.
			if ("linker".equals(elementNodeType.getNodeType())) {
				LinkerExtension linkerExtension = DefinitionsUtil.getLinkerExtension(element, elementNodeType);
				// 制作特殊的处理
				DefinitionsUtil.setBPMNDiagram(bpmnDiagramModel, element, linkerExtension, processId, process);
			} else {
				DefinitionsUtil.setBPMNDiagram(bpmnDiagramModel, element, parentNodeExtension, processId, process);
			}
			// 生成引擎模型
			if (handler != null) {
				// The engine-model handler is looked up separately through getHandlerEventDefFirst
				// and may differ from the one above. It is only sought for node types that had a
				// modeler handler.
				handler = BPMNIOControl.getHandlerEventDefFirst(nodeType);
				handler.jsonToEngineModel(properties, nodeType, process, processDefinition, element, elements);
			}
		}

		// 把所有图形的ParentId直接设置为流程Id
		List<BaseElementDi> diList = bpmnDiagramModel.getBpmnPlane().getBpmnDIModels();
		// Index i addresses both lists, so this relies on the plane holding one diagram entry per
		// element, in the same order as elements.
		for (int i = 0; i < elements.size(); i++) {
			// Any entry that is not a shape is cast to an edge.
			BaseElementDi baseElementDi = diList.get(i);
			if (baseElementDi instanceof BPMNShapeModel) {
				BPMNShapeModel bpmnShapeModel = (BPMNShapeModel) baseElementDi;
				bpmnShapeModel.getNodeExtension().setParentId(parentId);
			} else {
				BPMNEdgeModel bpmnEdgeModel = (BPMNEdgeModel) baseElementDi;
				bpmnEdgeModel.getLinkerExtension().setParentId(parentId);
			}
		}
		// The plane refers to the process id as its BPMN element.
		bpmnDiagramModel.getBpmnPlane().setBpmnElement(processId);
		// 设置连线与其他节点的关联关系(非常重要)
		DefinitionsUtil.setSequenceFlowSourceAndTargetByJson(processDefinition, elements);
		// The definition is attached only after its sequence flows have been linked to their
		// source and target nodes.
		process.getProcessExtensionModel().setProcessDef(processDefinition);
		// The process and diagram are added to definitions last, after every element handler ran.
		defintions.getProcesses().add(process);
		defintions.setBpmnDiagramModel(bpmnDiagramModel);

	}

	/**
	 * 初始化默认属性
	 * 
	 * @param handler
	 * @param properties
	 * @return
	 */
	private String initDefaultPropValue(BPMNIOHandler handler, String properties) {
		// properties is a JSON array of name/value entries, and only the first entry named
		// AWSProperties is rewritten.
		JSONArray jsonArray = JSONArray.parseArray(properties);
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject property = jsonArray.getJSONObject(i);
			if (property.get("name").equals("AWSProperties")) {
				// The value is stored escaped, so it is unescaped before parsing and escaped again
				// after the handler adds its defaults.
				String value = JavascriptEscape.unescape(UtilJson.optString(property, "value"));
				JSONObject json = JSONObject.parseObject(value);
				// 直接重设默认值
				String awsProperties = handler.initDefaultPropertiesValue(null, json);
				// If the handler returns an empty string, that empty string is what gets stored,
				// escaped.
				property.put("value", JavascriptEscape.escape(awsProperties));
				break;
			}
		}
		// Without an AWSProperties entry, the array is returned re-serialized and otherwise
		// unchanged.
		return jsonArray.toString();
	}

	/**
	 * Runs the array-level version on the element's stored properties and writes the result back
	 * to the element. The element and the returned state thus hold the same string.
	 */
	private InitStateModel makeInitBPMNIOProperties(BaseElement baseElement, Process process, String nodeType, JSONObject element, JSONArray elements) {
		String properties = baseElement.getProperties();
		JSONArray jsonArray = JSONArray.parseArray(properties);
		InitStateModel stateModel = this.makeInitBPMNIOProperties(jsonArray, nodeType, element, process.getId(), process.getName(), elements);
		baseElement.setProperties(stateModel.getProperties());
		return stateModel;
	}

	/**
	 * 返回是否初始化完毕
	 * 
	 * @param businessProperties
	 * @param nodeType
	 * @param element
	 * @return
	 */
	private InitStateModel makeInitBPMNIOProperties(JSONArray businessProperties, String nodeType, JSONObject element, String defId, String proname, JSONArray elements) {
		// init stays false unless a default value is generated here. The caller adds platform
		// defaults only in that case.
		InitStateModel state = new InitStateModel();
		for (int i = 0; i < businessProperties.size(); i++) {
			JSONObject property = businessProperties.getJSONObject(i);
			// Only the first AWSProperties entry is examined, and the loop stops after it.
			if (property.get("name").equals("AWSProperties")) {
				String value = UtilJson.optString(property, "value");
				// An empty value means no engine settings were saved for this element yet. The
				// initial JSON model for this node type is generated, escaped and stored, and the
				// state is marked as initialised.
				if ("".equals(value)) {
					// 首先设置默认值JSON
					value = BPMNIOControl.getJsonInitOfEngineModel(nodeType, element, defId, proname, elements).toString();
					// 对JSON进行转义
					property.put("value", JavascriptEscape.escape(value));
					state.setInit(true);
				}
				if (nodeType.indexOf("Boundary") != -1) {
					// For node types containing the exact text "Boundary", the value is parsed
					// again and attachedTo is set from the element's attachTo key. Both freshly
					// generated and existing settings thus follow the element's current
					// attachment.
					JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(UtilJson.optString(property, "value")));
					json.put("attachedTo", UtilJson.optString(element, "attachTo"));
					property.put("value", JavascriptEscape.escape(json.toString()));
				}
				break;
			}
		}
		// The whole array is returned, with its other entries untouched.
		state.setProperties(businessProperties.toString());
		return state;
	}

	/**
	 * Only an element whose schema type equals TProcess.type is handled here.
	 */
	@Override
	public boolean isElementHandler(TBaseElement flowElement) {
		return flowElement.schemaType().equals(TProcess.type);
	}

	/**
	 * 设置序列的源和目标
	 * 
	 * @param process
	 * @param def
	 */
	private void setSequenceModelSourceAndTarget(Process process, ProcessDefinition def) {
		// Replaces each parsed SequenceFlowModel with one created through the source node's
		// createOutgoingTransition, so the source node also records the outgoing transition; the
		// target node records it as incoming.
		// Compensate SQL, condition, name, order index and target are copied onto the new model.
		// Flows whose model, source node or target node is missing are left as they were.
		List<SequenceFlow> sequenceFlows = process.getSequenceFlows();
		Map seqMap = def.getSequenceFlows();
		for (int i = 0; i < sequenceFlows.size(); i++) {
			SequenceFlow iosf = sequenceFlows.get(i);
			SequenceFlowModel seqModel = (SequenceFlowModel) seqMap.get(iosf.getId());
			if (seqModel == null) {
				continue;
			}
			// Source and target are looked up in the definition by the ids recorded on the modeler
			// flow.
			ProcessNode sourceNode = def.findProcessNode(iosf.getSourceRef());
			ProcessNode targetNode = def.findProcessNode(iosf.getTargetRef());
			if (targetNode == null || sourceNode == null) {
				continue;
			}
			// The modeler flow takes the engine model's order index, so both sides agree on flow
			// order.
			iosf.setOrderIndex(seqModel.getOrderIndex());
			// A source node without a process definition gets this one before the transition is
			// created from it.
			if (sourceNode.getProcessDefinition() == null) {
				sourceNode.setProcessDefinition(def);
			}
			SequenceFlowModel transition = sourceNode.createOutgoingTransition(seqModel.getId());
			transition.setCompensateSQL(seqModel.getCompensateSQL());
			transition.setConditionItem(seqModel.getConditionItem());
			transition.setName(seqModel.getName());
			transition.setOrderIndex(seqModel.getOrderIndex());
			transition.setTarget(targetNode);
			targetNode.getIncoming().add(transition);

			// Replacing the map entry means later lookups by flow id return the transition the
			// nodes hold, not the parsed model.
			seqModel = transition;
			seqMap.put(iosf.getId(), seqModel);
		}
	}

	/**
	 * Writes every process in definitions, not just one. The incoming process and tProcess
	 * parameters are not used; each writer below receives the process currently being written.
	 */
	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions, Process nullprocess, TProcess nulltProcess, BaseElement baseElement, File bpmn, String processDefId) throws Exception {
		List<Process> processes = definitions.getProcesses();
		for (Process process : processes) {
			// addNewRootElement creates a generic root element, and substitute turns it into a
			// process element of type TProcess so it serializes as a process.
			TProcess tProcess = (TProcess) tDefinitions.addNewRootElement().substitute(ProcessDocument.type.getDocumentElementName(), TProcess.type);
			// The process properties must parse as a JSON object; setTProcessFromJson reads every
			// extension value from it.
			JSONObject propertiesMap = JSONObject.parseObject(process.getProperties());
			// 设置process的其他属性
			setTProcessFromJson(tDefinitions, tProcess, process, propertiesMap);

			// TDocumentation
			TDocumentation tDocumentation = tProcess.addNewDocumentation();
			// Only the first documentation is written. An empty list writes empty documentation.
			// The JSON import always adds one.
			Documentation documentation = process.getDocumentations().isEmpty() ? null : process.getDocumentations().get(0);

			// Text is written through a cursor: toNextToken moves inside the empty element,
			// insertChars adds the content there, and the cursor is disposed afterwards.
			XmlCursor tDocumentationCursor = tDocumentation.newCursor();

			tDocumentationCursor.toNextToken();
			tDocumentationCursor.insertChars(documentation == null ? "" : documentation.getContent());
			tDocumentationCursor.toPrevToken();

			tDocumentationCursor.dispose();

			// 只支持一个泳道聚合
			LaneSet laneSet = process.getLaneSet();
			// 泳道聚合
			if (laneSet != null) {
				// Only the process's single lane set is written, with each lane's node references
				// as flowNodeRef entries.
				TLaneSet tLaneSet = tProcess.addNewLaneSet();

				tLaneSet.setId(laneSet.getId());

				List<Lane> lanes = laneSet.getLanes();

				for (Lane lane : lanes) {
					TLane tLane = tLaneSet.addNewLane();

					tLane.setId(lane.getId());
					tLane.setName(lane.getName());

					List<String> flowReferences = lane.getFlowReferences();

					for (String flowReference : flowReferences) {
						// Each reference becomes an IDREF value naming a flow node id.
						XmlIDREF xmlIDREF = tLane.addNewFlowNodeRef();
						xmlIDREF.setStringValue(flowReference);
					}
				}
			}
			// sequenceFlow
			BPMNIOControl.getHandler("linker").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			// startEvent
			BPMNIOControl.getHandler("startEvent").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			// endEvent
			BPMNIOControl.getHandler("endEvent").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			// task
			BPMNIOControl.getHandler("task").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			// gateway
			BPMNIOControl.getHandler("gateway").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			// The writers in this sequence run in a fixed order, which fixes where each kind of
			// element appears in the output. Call activities come after gateways and before
			// subprocesses.
			BPMNIOControl.getHandler("callActivityCallingProcess").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			// subProcess
			BPMNIOControl.getHandler("subProcess").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			// textAnnotation
			if (definitions.getCollaboration() == null) {
				// Text annotations are written at process level only when there is no
				// collaboration, because the JSON import stores them on the collaboration when one
				// exists.
				BPMNIOControl.getHandler("textAnnotation").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			}

			// 如果存在Group 则先写组类别
			List<Group> groups = process.getGropus();
			// A group category root element is written before the groups, once for each process
			// that has any group.
			if (groups.size() > 0) {
				TCategory tCategory = (TCategory) tDefinitions.addNewRootElement().substitute(CategoryDocument.type.getDocumentElementName(), TCategory.type);
				// The category and category value ids are fixed constants, not generated per
				// document.
				tCategory.setId("obj_b4457c9bb3534ae887200ffc1867fcbf");
				TCategoryValue tCategoryValue = tCategory.addNewCategoryValue();
				tCategoryValue.setId("obj_9eff6c8ca2d54137b6c5aebcf436282b");
				tCategoryValue.setValue("Group");
				// Uses the same cursor pattern as the documentation, inserting empty text into the
				// category.
				XmlCursor tCategoryCursor = tCategory.newCursor();
				tCategoryCursor.toNextToken();
				tCategoryCursor.insertChars("");
				tCategoryCursor.toPrevToken();
				tCategoryCursor.dispose();
			}
			// group
			BPMNIOControl.getHandler("group").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			// boundary
			BPMNIOControl.getHandler("boundaryInterrputingEvent").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			// IntermediateThrowEvent
			BPMNIOControl.getHandler("intermediateThrowingEvent").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
			// IntermediateCatchEvent
			BPMNIOControl.getHandler("intermediateCatchEvent").bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, null, bpmn, processDefId);
		}
	}

	/**
	 * Returns the XML Schema namespace when s equals the local part of any QName in
	 * BPMNFileConstant.XS_TYPES, and an empty string otherwise. The match is case-sensitive and
	 * ignores each QName's namespace.
	 */
	private static String getNamespace(String s) {
		QName[] xs = BPMNFileConstant.XS_TYPES;
		for (int i = 0; i < xs.length; i++) {
			if (xs[i].getLocalPart().equals(s)) {
				return "http://www.w3.org/2001/XMLSchema";
			}
		}
		// An empty namespace leads the caller to build an unqualified QName.
		return "";

	}

	/**
	 * 设置process的其他属性从Json
	 * 
	 * @param tDefinitions
	 * @param tProcess
	 * @param process
	 * @param propertiesMap
	 */
	private void setTProcessFromJson(TDefinitions tDefinitions, TProcess tProcess, Process process, JSONObject propertiesMap) {
		// The extension is built in a separate new document and copied into the process's
		// extension elements at the end.
		TExtendProcess tExtendProcess = ExtendProcessDocument.Factory.newInstance().addNewExtendProcess();
		JSONArray signals = propertiesMap.getJSONArray("signals");
		// Signals and messages are written as root elements of the definitions, not inside the
		// process.
		if (signals != null) {
			for (int i = 0; i < signals.size(); i++) {
				JSONObject jo = signals.getJSONObject(i);
				TSignal tSignal = (TSignal) tDefinitions.addNewRootElement().substitute(SignalDocument.type.getDocumentElementName(), TSignal.type);
				// Each signal gets a newly generated id, so the id that xml2Model put in the JSON
				// is not reused here.
				tSignal.setId(UUIDGener.getObjectId());
				tSignal.setName(jo.getString("name"));
				if (!"".equals(UtilJson.optString(jo, "type"))) {
					// QName.valueOf reads the "{namespace}local" form that xml2Model produces
					// through QName.toString; a plain name gives an empty namespace.
					QName qn = QName.valueOf(jo.getString("type"));
					if (qn.getNamespaceURI() != null && !"".equals(qn.getNamespaceURI())) {
						// Types in the BPMN model namespace are written with only their local
						// part, while any other namespace is kept as given.
						if (qn.getNamespaceURI().equals("http://www.omg.org/spec/BPMN/20100524/MODEL")) {
							tSignal.setStructureRef(new QName(qn.getLocalPart()));
						} else {
							tSignal.setStructureRef(qn);
						}
					} else {
						// Without a namespace, getNamespace supplies the XML Schema namespace for
						// the schema type names it knows and an empty one otherwise.
						tSignal.setStructureRef(new QName(getNamespace(jo.getString("type")), jo.getString("type")));
					}
				}
			}
		}
		JSONArray messages = propertiesMap.getJSONArray("messages");
		if (messages != null) {
			for (int i = 0; i < messages.size(); i++) {
				JSONObject jo = messages.getJSONObject(i);
				// Messages follow the same rules as signals, with the type going to itemRef
				// instead of structureRef.
				TMessage tMessage = (TMessage) tDefinitions.addNewRootElement().substitute(MessageDocument.type.getDocumentElementName(), TMessage.type);
				tMessage.setId(UUIDGener.getObjectId());
				tMessage.setName(jo.getString("name"));
				if (!"".equals(UtilJson.optString(jo, "type"))) {
					QName qn = QName.valueOf(jo.getString("type"));
					if (qn.getNamespaceURI() != null && !"".equals(qn.getNamespaceURI())) {
						if (qn.getNamespaceURI().equals("http://www.omg.org/spec/BPMN/20100524/MODEL")) {
							tMessage.setItemRef(new QName(qn.getLocalPart()));
						} else {
							tMessage.setItemRef(qn);
						}
					} else {
						tMessage.setItemRef(new QName(getNamespace(jo.getString("type")), jo.getString("type")));
					}
				}
			}
		}

		JSONArray processVars = propertiesMap.getJSONArray("processVars");
		if (processVars != null) {
			int size = processVars.size();
			for (int i = 0; i < size; i++) {
				JSONObject processVar = processVars.getJSONObject(i);
				// Each process variable becomes a variable element with its default value, name
				// and type, each read through optString.
				TVariable tVariable = tExtendProcess.addNewVariable();
				tVariable.setDefaultValue(UtilJson.optString(processVar, "defaultValue"));
				tVariable.setVariableName(UtilJson.optString(processVar, "variableName"));
				tVariable.setVariableType(UtilJson.optString(processVar, "variableType"));
			}
		}

		JSONArray executionListeners = propertiesMap.getJSONArray("executionListeners");
		if (executionListeners != null) {
			int size = executionListeners.size();
			for (int i = 0; i < size; i++) {
				JSONObject executionListener = executionListeners.getJSONObject(i);
				// Each execution listener keeps only its class and its event.
				TListener tListener = tExtendProcess.addNewListener();
				tListener.setClazz(UtilJson.optString(executionListener, "clazz"));
				tListener.setEvent(UtilJson.optString(executionListener, "event"));
			}
		}
		// getIntValue gives 0 for keys that are absent.
		tExtendProcess.setAccessSecurityType(propertiesMap.getIntValue("accessSecurityType"));
		tExtendProcess.setArchivesId(propertiesMap.getIntValue("archivesId"));
		tExtendProcess.setCancelProcessExclusiveActivities(UtilJson.optString(propertiesMap, "cancelProcessExclusiveActivities", ""));
		tExtendProcess.setCancelProcessExclusiveRule(UtilJson.optString(propertiesMap, "cancelProcessExclusiveRule", ""));
		tExtendProcess.setDefaultInstanceTitle(UtilJson.optString(propertiesMap, "defaultInstanceTitle", ""));
		tExtendProcess.setExtendProperty(UtilJson.optString(propertiesMap, "extendProperty", ""));
		tExtendProcess.setIOBD(UtilJson.optString(propertiesMap, "IOBD"));
		tExtendProcess.setIOR(UtilJson.optString(propertiesMap, "IOR"));
		tExtendProcess.setIOS(UtilJson.optString(propertiesMap, "IOS"));
		tExtendProcess.setIOC(UtilJson.optString(propertiesMap, "IOC"));
		tExtendProcess.setDescription(UtilJson.optString(propertiesMap, "description"));
		tExtendProcess.setIconFontColor(UtilJson.optString(propertiesMap, "iconFontColor"));
		tExtendProcess.setIconFontCode(UtilJson.optString(propertiesMap, "iconFontCode"));
		tExtendProcess.setProcessLevelType(propertiesMap.getIntValue("processLevelType"));
		tExtendProcess.setShortMessageNotifyTemplate(UtilJson.optString(propertiesMap, "shortMessageNotifyTemplate", ""));
		tExtendProcess.setMailNotifyTemplate(UtilJson.optString(propertiesMap, "mailNotifyTemplate", ""));
		tExtendProcess.setTimeDuration(propertiesMap.getIntValue("timeDuration"));
		tExtendProcess.setTimeDurationText(UtilJson.optString(propertiesMap, "timeDurationText", ""));
		// trackDiagramType is written as "0" when the key is absent.
		tExtendProcess.setTrackDiagramType(UtilJson.optString(propertiesMap, "trackDiagramType", "0"));
		tExtendProcess.setTaskOpenType(UtilJson.optString(propertiesMap, "taskOpenType", ""));
		tExtendProcess.setWariningTimeDuration(propertiesMap.getIntValue("wariningTimeDuration"));
		tExtendProcess.setWariningTimeDurationText(UtilJson.optString(propertiesMap, "wariningTimeDurationText", ""));
		// Each flag is read from its "isX" key, falling back to the "x" key, because xml2Model
		// writes the first form and initDefaultPropertiesValue the second. For example, JSON
		// holding only cancelProcess true writes isCancelProcess as true.
		tExtendProcess.setIsAutoArchives(UtilJson.optBoolean(propertiesMap, "isAutoArchives", propertiesMap.getBooleanValue("autoArchives")));
		tExtendProcess.setIsCancelProcess(UtilJson.optBoolean(propertiesMap, "isCancelProcess", propertiesMap.getBooleanValue("cancelProcess")));
		tExtendProcess.setIsCancelTask(UtilJson.optBoolean(propertiesMap, "isCancelTask", propertiesMap.getBooleanValue("cancelTask")));
		tExtendProcess.setIsDataShare(UtilJson.optBoolean(propertiesMap, "isDataShare", propertiesMap.getBooleanValue("dataShare")));
		tExtendProcess.setIsDraftRemove(UtilJson.optBoolean(propertiesMap, "isDraftRemove", propertiesMap.getBooleanValue("draftRemove")));
		tExtendProcess.setIsMobileStart(UtilJson.optBoolean(propertiesMap, "isMobileStart", propertiesMap.getBooleanValue("mobileStart")));
		tExtendProcess.setIsQuickStart(UtilJson.optBoolean(propertiesMap, "isQuickStart", propertiesMap.getBooleanValue("quickStart")));
		tExtendProcess.setIsSecurityLayer(UtilJson.optBoolean(propertiesMap, "isSecurityLayer", propertiesMap.getBooleanValue("securityLayer")));
		tExtendProcess.setIsTrackForm(UtilJson.optBoolean(propertiesMap, "isTrackForm", propertiesMap.getBooleanValue("trackForm")));
		tExtendProcess.setIsWorklistPopMini(UtilJson.optBoolean(propertiesMap, "isWorklistPopMini", propertiesMap.getBooleanValue("worklistPopMini")));
		tExtendProcess.setIsTransferPriority(UtilJson.optBoolean(propertiesMap, "isTransferPriority", propertiesMap.getBooleanValue("transferPriority")));
		tExtendProcess.setIsMatrixDistributed(UtilJson.optBoolean(propertiesMap, "isMatrixDistributed", propertiesMap.getBooleanValue("matrixDistributed")));
		tExtendProcess.setIsResetLostHistory(UtilJson.optBoolean(propertiesMap, "isResetLostHistory", propertiesMap.getBooleanValue("resetLostHistory")));
		tExtendProcess.setIsTpl(UtilJson.optBoolean(propertiesMap, "isTpl", propertiesMap.getBooleanValue("tpl")));
		tExtendProcess.setTplSource(UtilJson.optString(propertiesMap, "tplSource"));
		tExtendProcess.setTplUpdateLog(UtilJson.optString(propertiesMap, "tplUpdateLog"));
		tExtendProcess.setTplLockedInfo(UtilJson.optString(propertiesMap, "tplLockedInfo"));
		tExtendProcess.setProcessAccessPerm(UtilJson.optString(propertiesMap, "processAccessPerm"));
		tExtendProcess.setNotifyConfig(UtilJson.optString(propertiesMap, "notifyConfig"));
		
		// initSecurityLayer is written as -1 when absent, whereas setBaseProperties reads a
		// missing one as 0.
		tExtendProcess.setInitSecurityLayer(UtilJson.optInt(propertiesMap, "initSecurityLayer", -1));
		tExtendProcess.setVersionId(UtilJson.optString(propertiesMap, "versionId"));
		tExtendProcess.setProcessGroupId(UtilJson.optString(propertiesMap, "processGroupId"));
		tExtendProcess.setProcessGroupName(UtilJson.optString(propertiesMap, "processGroupName"));
		tExtendProcess.setCategoryName(UtilJson.optString(propertiesMap, "categoryName"));
		tExtendProcess.setEngineType(propertiesMap.getIntValue("engineType"));
		// The versionNo key is written to the processVer attribute, and xml2Model maps it back to
		// versionNo.
		tExtendProcess.setProcessVer(propertiesMap.getIntValue("versionNo"));
		tExtendProcess.setVersionStatus(propertiesMap.getIntValue("versionStatus"));
		tExtendProcess.setProcessAdministrator(UtilJson.optString(propertiesMap, "processAdministrator"));
		tExtendProcess.setCreateUser(UtilJson.optString(propertiesMap, "createUser"));
		tExtendProcess.setCreateTime(UtilJson.optString(propertiesMap, "createTime"));
		tExtendProcess.setUpdateUser(UtilJson.optString(propertiesMap, "updateUser", ""));
		tExtendProcess.setUpdateTime(UtilJson.optString(propertiesMap, "updateTime", ""));
		tExtendProcess.setHistoryMaxVersion(propertiesMap.getIntValue("historyMaxVersion"));
		tExtendProcess.setReleaseUser(UtilJson.optString(propertiesMap, "releaseUser", ""));
		tExtendProcess.setReleaseTime(UtilJson.optString(propertiesMap, "releaseTime", ""));
		tExtendProcess.setMessageDigest(UtilJson.optString(propertiesMap, "messageDigest", ""));
		tExtendProcess.setIsManaged(UtilJson.optBoolean(propertiesMap, "isManaged", propertiesMap.getBooleanValue("managed")));
		tExtendProcess.setIsIgnoreMapRoleSelect(UtilJson.optBoolean(propertiesMap, "isIgnoreMapRoleSelect", propertiesMap.getBooleanValue("ignoreMapRoleSelect")));
		tExtendProcess.setIsMapRoleSelectAtStart(UtilJson.optBoolean(propertiesMap, "isMapRoleSelectAtStart", propertiesMap.getBooleanValue("mapRoleSelectAtStart")));

		// 保存至扩展字段
		TExtensionElements tExtensionElements = tProcess.getExtensionElements();
		// Existing extension elements are reused, so the extendProcess element is added next to
		// whatever is already there.
		if (tExtensionElements == null) {
			tExtensionElements = tProcess.addNewExtensionElements();
		}
		// toNextToken moves the cursor inside extensionElements. beginElement then inserts an
		// empty extendProcess element in the extension namespace and leaves the cursor inside it,
		// and toPrevToken steps back onto its start so getObject returns that element.
		XmlCursor anyElementCursor = tExtensionElements.newCursor();
		anyElementCursor.toNextToken();
		anyElementCursor.beginElement(new QName("http://www.evvalio.com.cn/bpmn", "extendProcess"));
		anyElementCursor.toPrevToken();
		XmlObject schemaXML = anyElementCursor.getObject();
		anyElementCursor.dispose();
		// set replaces the new element's content with the extension built above.
		schemaXML.set(tExtendProcess);

		// 设置其他属性
		tProcess.setId(process.getId());
		// The process's own attributes are set after the extension, taken from the modeler object
		// rather than the JSON.
		tProcess.setName(process.getName());
		tProcess.setIsClosed(process.getIsClosed());
		// The enum is looked up by the process type's name; forString gives null for a name it
		// does not know.
		tProcess.setProcessType(TProcessType.Enum.forString(process.getProcessType().toString()));
		tProcess.setIsExecutable(process.getIsExecutable());
	}

	/**
	 * Builds the process property JSON with the keys setTProcessFromJson reads, then fills the
	 * definition from it through setBaseProperties. It also copies listeners, variables, signals,
	 * messages and documentation onto the definition.
	 */
	private void xml2Model(ProcessDefinition def, Process process, TDefinitions tDefinitions, TProcess tProcess, String operateType) {
		JSONObject processPropertyJsonObject = new JSONObject();
		XmlObject schemaXML = null;
		if (tProcess.getExtensionElements() != null) {
			XmlCursor extensionElementsCursor = tProcess.getExtensionElements().newCursor();
			// The XPath finds an extendProcess element in the extension namespace at any depth
			// below extensionElements.
			extensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendProcess");
			// If nothing matches, the cursor stays on extensionElements, whose object is not a
			// TExtendProcess, so the extension block below is skipped.
			extensionElementsCursor.toNextSelection();
			schemaXML = extensionElementsCursor.getObject();
		}
		TExtendProcess tExtendProcess = null;
		// These defaults come from the definition seeded by xmlToEngineModel, and createTime is
		// the current time in the pattern setBaseProperties parses.
		processPropertyJsonObject.put("createUser", def.getCreateUser());
		processPropertyJsonObject.put("createTime", UtilDate.datetimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss"));

		processPropertyJsonObject.put("isCancelProcess", def.isCancelProcess());
		processPropertyJsonObject.put("isDraftRemove", def.isDraftRemove());
		processPropertyJsonObject.put("isIgnoreMapRoleSelect", def.isIgnoreMapRoleSelect());
		processPropertyJsonObject.put("isResetLostHistory", def.isResetLostHistory());

		// Values from the extension replace the defaults above for isCancelProcess, isDraftRemove,
		// isIgnoreMapRoleSelect, isResetLostHistory, createUser and createTime.
		if (schemaXML instanceof TExtendProcess) {
			tExtendProcess = (TExtendProcess) schemaXML;
			processPropertyJsonObject.put("accessSecurityType", tExtendProcess.getAccessSecurityType());
			processPropertyJsonObject.put("archivesId", tExtendProcess.getArchivesId());
			processPropertyJsonObject.put("isAutoArchives", tExtendProcess.getIsAutoArchives());

			processPropertyJsonObject.put("isCancelProcess", tExtendProcess.getIsCancelProcess());
			processPropertyJsonObject.put("isTransferPriority", tExtendProcess.getIsTransferPriority());
			processPropertyJsonObject.put("isMatrixDistributed", tExtendProcess.getIsMatrixDistributed());
			processPropertyJsonObject.put("cancelProcessExclusiveActivities", tExtendProcess.getCancelProcessExclusiveActivities());
			processPropertyJsonObject.put("cancelProcessExclusiveRule", tExtendProcess.getCancelProcessExclusiveRule());

			processPropertyJsonObject.put("isCancelTask", tExtendProcess.getIsCancelTask());
			processPropertyJsonObject.put("defaultInstanceTitle", tExtendProcess.getDefaultInstanceTitle());
			processPropertyJsonObject.put("extendProperty", tExtendProcess.getExtendProperty());
			processPropertyJsonObject.put("IOBD", tExtendProcess.getIOBD());
			processPropertyJsonObject.put("IOR", tExtendProcess.getIOR());
			processPropertyJsonObject.put("IOS", tExtendProcess.getIOS());
			processPropertyJsonObject.put("IOC", tExtendProcess.getIOC());
			processPropertyJsonObject.put("description", tExtendProcess.getDescription());
			processPropertyJsonObject.put("iconFontCode", tExtendProcess.getIconFontCode());
			processPropertyJsonObject.put("iconFontColor", tExtendProcess.getIconFontColor());

			processPropertyJsonObject.put("isDataShare", tExtendProcess.getIsDataShare());
			processPropertyJsonObject.put("isDraftRemove", tExtendProcess.getIsDraftRemove());
			processPropertyJsonObject.put("isMobileStart", tExtendProcess.getIsMobileStart());
			processPropertyJsonObject.put("isQuickStart", tExtendProcess.getIsQuickStart());
			processPropertyJsonObject.put("isSecurityLayer", tExtendProcess.getIsSecurityLayer());
			processPropertyJsonObject.put("initSecurityLayer", tExtendProcess.getInitSecurityLayer());
			processPropertyJsonObject.put("isTrackForm", tExtendProcess.getIsTrackForm());
			processPropertyJsonObject.put("isWorklistPopMini", tExtendProcess.getIsWorklistPopMini());
			processPropertyJsonObject.put("isResetLostHistory", tExtendProcess.getIsResetLostHistory());
			processPropertyJsonObject.put("processLevelType", tExtendProcess.getProcessLevelType());

			processPropertyJsonObject.put("shortMessageNotifyTemplate", tExtendProcess.getShortMessageNotifyTemplate());
			processPropertyJsonObject.put("mailNotifyTemplate", tExtendProcess.getMailNotifyTemplate());
			processPropertyJsonObject.put("timeDuration", tExtendProcess.getTimeDuration());
			processPropertyJsonObject.put("timeDurationText", tExtendProcess.getTimeDurationText());
			processPropertyJsonObject.put("trackDiagramType", tExtendProcess.getTrackDiagramType());
			processPropertyJsonObject.put("taskOpenType", tExtendProcess.getTaskOpenType());
			processPropertyJsonObject.put("wariningTimeDuration", tExtendProcess.getWariningTimeDuration());
			processPropertyJsonObject.put("wariningTimeDurationText", tExtendProcess.getWariningTimeDurationText());

			processPropertyJsonObject.put("versionId", tExtendProcess.getVersionId());
			processPropertyJsonObject.put("processGroupId", tExtendProcess.getProcessGroupId());
			processPropertyJsonObject.put("processGroupName", tExtendProcess.getProcessGroupName());
			processPropertyJsonObject.put("categoryName", tExtendProcess.getCategoryName());
			processPropertyJsonObject.put("engineType", tExtendProcess.getEngineType());
			// processVer goes under versionNo, the key setTProcessFromJson and setBaseProperties
			// both use.
			processPropertyJsonObject.put("versionNo", tExtendProcess.getProcessVer());
			processPropertyJsonObject.put("versionStatus", tExtendProcess.getVersionStatus());
			processPropertyJsonObject.put("processAdministrator", tExtendProcess.getProcessAdministrator());
			processPropertyJsonObject.put("createUser", tExtendProcess.getCreateUser());
			processPropertyJsonObject.put("createTime", tExtendProcess.getCreateTime());
			processPropertyJsonObject.put("updateUser", tExtendProcess.getUpdateUser());
			processPropertyJsonObject.put("updateTime", tExtendProcess.getUpdateTime());
			processPropertyJsonObject.put("historyMaxVersion", tExtendProcess.getHistoryMaxVersion());
			processPropertyJsonObject.put("releaseUser", tExtendProcess.getReleaseUser());
			processPropertyJsonObject.put("releaseTime", tExtendProcess.getReleaseTime());
			processPropertyJsonObject.put("messageDigest", tExtendProcess.getMessageDigest());

			processPropertyJsonObject.put("isManaged", tExtendProcess.getIsManaged());
			processPropertyJsonObject.put("isIgnoreMapRoleSelect", tExtendProcess.getIsIgnoreMapRoleSelect());
			processPropertyJsonObject.put("isMapRoleSelectAtStart", tExtendProcess.getIsMapRoleSelectAtStart());

			processPropertyJsonObject.put("isTpl", tExtendProcess.getIsTpl());
			processPropertyJsonObject.put("tplSource", tExtendProcess.getTplSource());
			processPropertyJsonObject.put("tplUpdateLog", tExtendProcess.getTplUpdateLog());
			processPropertyJsonObject.put("tplLockedInfo", tExtendProcess.getTplLockedInfo());
			processPropertyJsonObject.put("processAccessPerm", tExtendProcess.getProcessAccessPerm());
			processPropertyJsonObject.put("notifyConfig", tExtendProcess.getNotifyConfig());
		}
		// These attributes come from the process element itself and are set on every import, with
		// or without the extension.
		def.setClosed(tProcess.getIsClosed());
		// 设置类型
		def.setProcessType(ProcessType.valueOf(tProcess.getProcessType().toString()));
		def.setExecutable(tProcess.getIsExecutable());
		// Listeners and variables exist only in the extension, so without it neither JSON array is
		// added.
		if (tExtendProcess != null) {
			JSONArray ja = new JSONArray();

			TListener[] eventListeners = tExtendProcess.getListenerArray();
			TListener tListener = null;
			int size = eventListeners.length;
			for (int i = 0; i < size; i++) {
				JSONObject jo = new JSONObject();
				tListener = eventListeners[i];
				ListenerModel lm = new ListenerModel();
				lm.setClazz(tListener.getClazz());
				lm.setEvent(tListener.getEvent());
				// Each listener is registered on the definition under its event and also echoed
				// into the JSON with clazz and event.
				def.addExecutionListener(tListener.getEvent(), lm);

				jo.put("clazz", lm.getClazz());
				jo.put("event", lm.getEvent());

				ja.add(jo);
			}
			processPropertyJsonObject.put("executionListeners", ja);

			ja = new JSONArray();
			TVariable[] tVariables = tExtendProcess.getVariableArray();
			TVariable tVariable = null;
			int size1 = tVariables.length;
			for (int i = 0; i < size1; i++) {
				JSONObject jo1 = new JSONObject();
				ProcessVarModel pvm = new ProcessVarModel();
				tVariable = tVariables[i];
				pvm.setDefaultValue(tVariable.getDefaultValue());
				pvm.setVariableName(tVariable.getVariableName());
				pvm.setVariableType(tVariable.getVariableType());
				def.addProcessVar(pvm);

				// The variable model is serialized and parsed back, so the JSON holds its
				// properties as fastjson names them.
				ja.add(JSONObject.parseObject(JSON.toJSONString(pvm)));
			}
			processPropertyJsonObject.put("processVars", ja);
		}

		// Signals and messages are read from all root elements of the definitions document, so
		// every process in it gets all of them.
		TRootElement[] roots = tDefinitions.getRootElementArray();
		if (roots != null) {
			JSONArray ja = new JSONArray();
			JSONArray msgs = new JSONArray();
			for (int i = 0; i < roots.length; i++) {
				if (roots[i] instanceof TSignal) {
					TSignal s = (TSignal) roots[i];
					SignalModel signalModel = new SignalModel();
					signalModel.setName(s.getName());
					signalModel.setType(s.getStructureRef());
					def.addSignalModel(signalModel);
					JSONObject jo = new JSONObject();
					jo.put("id", s.getId());
					jo.put("name", s.getName());
					if (s.getStructureRef() != null) {
						// The type is stored only when a structure reference exists, as
						// QName.toString text that setTProcessFromJson can parse again.
						jo.put("type", s.getStructureRef().toString());
					}
					ja.add(jo);
				} else if (roots[i] instanceof TMessage) {
					TMessage s = (TMessage) roots[i];
					MessageModel messageModel = new MessageModel();
					messageModel.setName(s.getName());
					messageModel.setItemRef(s.getItemRef());
					def.addMessageModel(messageModel);
					JSONObject jo = new JSONObject();
					jo.put("id", s.getId());
					jo.put("name", s.getName());
					if (s.getItemRef() != null) {
						jo.put("type", s.getItemRef().toString());
					}
					msgs.add(jo);
				}
			}
			// Both arrays are put even when empty.
			processPropertyJsonObject.put("signals", ja);
			processPropertyJsonObject.put("messages", msgs);
		}
		// setBaseProperties reads "x" keys first and falls back to the "isX" keys written here.
		setBaseProperties(def, process.getId(), process.getName(), processPropertyJsonObject);

		// The process keeps this JSON text, which bpmnIOModelToXML later parses when writing the
		// process back.
		process.setProperties(processPropertyJsonObject.toString());

		List<Documentation> documentations = new ArrayList<Documentation>();

		TDocumentation[] tDocumentations = tProcess.getDocumentationArray();

		for (TDocumentation tDocumentation : tDocumentations) {
			Documentation documentation = new Documentation();
			documentation.setId(tDocumentation.getId());

			XmlCursor selectionCursor = tDocumentation.newCursor();

			// The path "$this" selects the documentation element itself, so getTextValue returns
			// its whole text.
			selectionCursor.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
			selectionCursor.toNextSelection();

			documentation.setContent(selectionCursor.getTextValue());

			documentations.add(documentation);
		}

		process.setDocumentations(documentations);

		// Documentation models are keyed by id, so documentations sharing an id leave only the
		// last in the map.
		Map<String, ProcessDocumentModel> documentationModels = new HashMap<String, ProcessDocumentModel>();

		for (Documentation documentation : documentations) {
			ProcessDocumentModel documentationModel = new ProcessDocumentModel();
			documentationModel.setId(documentation.getId());
			documentationModel.setDocument(documentation.getContent());

			documentationModels.put(documentationModel.getId(), documentationModel);
		}

		def.setDocumentationModels(documentationModels);
	}

	/**
	 * Copies a property JSON onto the definition: id and name come from the arguments, everything
	 * else from keys of the JSON.
	 */
	public static void setBaseProperties(ProcessDefinition def, String processDefId, String processName, JSONObject processPropertyJsonObject) {
		def.setId(processDefId);
		def.setName(processName);
		// Flags read the "x" key first and fall back to "isX". For example, JSON holding
		// isDataShare true and no dataShare key gives true.
		def.setDataShare(UtilJson.optBoolean(processPropertyJsonObject, "dataShare", processPropertyJsonObject.getBooleanValue("isDataShare")));
		def.setQuickStart(UtilJson.optBoolean(processPropertyJsonObject, "quickStart", processPropertyJsonObject.getBooleanValue("isQuickStart")));
		def.setDefaultInstanceTitle(UtilJson.optString(processPropertyJsonObject, "defaultInstanceTitle"));
		def.setTrackForm(UtilJson.optBoolean(processPropertyJsonObject, "trackForm", processPropertyJsonObject.getBooleanValue("isTrackForm")));
		def.setSecurityLayer(UtilJson.optBoolean(processPropertyJsonObject, "securityLayer", processPropertyJsonObject.getBooleanValue("isSecurityLayer")));
		// Integer fields go through getIntValue, which yields 0 for a missing key.
		def.setInitSecurityLayer(processPropertyJsonObject.getIntValue("initSecurityLayer"));
		def.setAccessSecurityType(processPropertyJsonObject.getIntValue("accessSecurityType"));
		def.setMobileStart(UtilJson.optBoolean(processPropertyJsonObject, "mobileStart", processPropertyJsonObject.getBooleanValue("isMobileStart")));
		def.setTimeDurationText(UtilJson.optString(processPropertyJsonObject, "timeDurationText"));
		def.setTimeDuration(processPropertyJsonObject.getIntValue("timeDuration"));
		def.setWariningTimeDuration(processPropertyJsonObject.getIntValue("wariningTimeDuration"));
		def.setWariningTimeDurationText(UtilJson.optString(processPropertyJsonObject, "wariningTimeDurationText"));
		def.setExtendProperty(UtilJson.optString(processPropertyJsonObject, "extendProperty"));
		def.setIOBD(UtilJson.optString(processPropertyJsonObject, "IOBD"));
		def.setIOR(UtilJson.optString(processPropertyJsonObject, "IOR"));
		def.setIOS(UtilJson.optString(processPropertyJsonObject, "IOS"));
		def.setIOC(UtilJson.optString(processPropertyJsonObject, "IOC"));
		def.setDescription(UtilJson.optString(processPropertyJsonObject, "description"));
		def.setIconFontColor(UtilJson.optString(processPropertyJsonObject, "iconFontColor"));
		def.setIconFontCode(UtilJson.optString(processPropertyJsonObject, "iconFontCode"));
		def.setWorklistPopMini(UtilJson.optBoolean(processPropertyJsonObject, "worklistPopMini", processPropertyJsonObject.getBooleanValue("isWorklistPopMini")));
		def.setCancelTask(UtilJson.optBoolean(processPropertyJsonObject, "cancelTask", processPropertyJsonObject.getBooleanValue("isCancelTask")));
		def.setTrackDiagramType(UtilJson.optString(processPropertyJsonObject, "trackDiagramType"));
		def.setTaskOpenType(UtilJson.optString(processPropertyJsonObject, "taskOpenType"));
		def.setDraftRemove(UtilJson.optBoolean(processPropertyJsonObject, "draftRemove", processPropertyJsonObject.getBooleanValue("isDraftRemove")));
		def.setShortMessageNotifyTemplate(UtilJson.optString(processPropertyJsonObject, "shortMessageNotifyTemplate"));
		def.setMailNotifyTemplate(UtilJson.optString(processPropertyJsonObject, "mailNotifyTemplate"));
		def.setCancelProcess(UtilJson.optBoolean(processPropertyJsonObject, "cancelProcess", processPropertyJsonObject.getBooleanValue("isCancelProcess")));
		def.setTransferPriority(UtilJson.optBoolean(processPropertyJsonObject, "transferPriority", processPropertyJsonObject.getBooleanValue("isTransferPriority")));
		def.setMatrixDistributed(UtilJson.optBoolean(processPropertyJsonObject, "matrixDistributed", processPropertyJsonObject.getBooleanValue("isMatrixDistributed")));
		def.setResetLostHistory(UtilJson.optBoolean(processPropertyJsonObject, "resetLostHistory", processPropertyJsonObject.getBooleanValue("isResetLostHistory")));

		def.setTpl(UtilJson.optBoolean(processPropertyJsonObject, "tpl", processPropertyJsonObject.getBooleanValue("isTpl")));
		def.setTplSource(UtilJson.optString(processPropertyJsonObject, "tplSource"));
		def.setTplUpdateLog(UtilJson.optString(processPropertyJsonObject, "tplUpdateLog"));
		def.setTplLockedInfo(UtilJson.optString(processPropertyJsonObject, "tplLockedInfo"));
		def.setProcessAccessPerm(UtilJson.optString(processPropertyJsonObject, "processAccessPerm"));
		def.setNotifyConfig(UtilJson.optString(processPropertyJsonObject, "notifyConfig"));

		def.setCancelProcessExclusiveActivities(UtilJson.optString(processPropertyJsonObject, "cancelProcessExclusiveActivities"));
		def.setCancelProcessExclusiveRule(UtilJson.optString(processPropertyJsonObject, "cancelProcessExclusiveRule"));
		def.setProcessLevelType(processPropertyJsonObject.getIntValue("processLevelType"));

		def.setVersionId(UtilJson.optString(processPropertyJsonObject, "versionId"));
		def.setProcessGroupName(UtilJson.optString(processPropertyJsonObject, "processGroupName"));
		def.setCategoryName(UtilJson.optString(processPropertyJsonObject, "categoryName"));
		def.setProcessGroupId(UtilJson.optString(processPropertyJsonObject, "processGroupId"));
		def.setEngineType(processPropertyJsonObject.getIntValue("engineType"));
		def.setVersionNo(processPropertyJsonObject.getIntValue("versionNo"));
		def.setVersionStatus(processPropertyJsonObject.getIntValue("versionStatus"));
		def.setProcessAdministrator(UtilJson.optString(processPropertyJsonObject, "processAdministrator"));
		def.setCreateUser(UtilJson.optString(processPropertyJsonObject, "createUser"));

		String createTime = UtilJson.optString(processPropertyJsonObject, "createTime");
		// Times that are empty or the text "null" become null. Any other value must match
		// yyyy-MM-dd HH:mm:ss, the pattern xml2Model uses for createTime.
		def.setCreateTime("".equals(createTime) || "null".equals(createTime) ? null : new Timestamp(UtilDate.getTimes(createTime, "yyyy-MM-dd HH:mm:ss")));
		def.setUpdateUser(UtilJson.optString(processPropertyJsonObject, "updateUser"));
		String updateTime = UtilJson.optString(processPropertyJsonObject, "updateTime");
		def.setUpdateTime("".equals(updateTime) || "null".equals(updateTime) ? null : new Timestamp(UtilDate.getTimes(updateTime, "yyyy-MM-dd HH:mm:ss")));
		def.setHistoryMaxVersion(processPropertyJsonObject.getIntValue("historyMaxVersion"));
		def.setReleaseUser(UtilJson.optString(processPropertyJsonObject, "releaseUser"));
		String releaseTime = UtilJson.optString(processPropertyJsonObject, "releaseTime");
		def.setReleaseTime("".equals(releaseTime) || "null".equals(releaseTime) ? null : new Timestamp(UtilDate.getTimes(releaseTime, "yyyy-MM-dd HH:mm:ss")));
		def.setMessageDigest(UtilJson.optString(processPropertyJsonObject, "messageDigest"));
		def.setManaged(UtilJson.optBoolean(processPropertyJsonObject, "managed", processPropertyJsonObject.getBooleanValue("isManaged")));
		def.setIgnoreMapRoleSelect(UtilJson.optBoolean(processPropertyJsonObject, "ignoreMapRoleSelect", processPropertyJsonObject.getBooleanValue("isIgnoreMapRoleSelect")));
		def.setMapRoleSelectAtStart(UtilJson.optBoolean(processPropertyJsonObject, "mapRoleSelectAtStart", processPropertyJsonObject.getBooleanValue("isMapRoleSelectAtStart")));
	}

	/**
	 * The process itself is built by jsonToBPMNIOAndEngine, not per element, and this method
	 * always throws.
	 */
	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, Process process, ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Likewise always throws; engine models for the process come from jsonToBPMNIOAndEngine and
	 * xmlToEngineModel.
	 */
	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process process, ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Puts defaults from the _bpm.platform app settings into the given JSON and returns it as
	 * text. The JSON is changed in place, which jsonToBPMNIOAndEngine relies on.
	 */
	@Override
	public String initDefaultPropertiesValue(com.evvalio.bpms.bpmn.engine.model.def.BaseElement engineModel, JSONObject awsPropertiesJson) {
		AppAPI appApi = SDK.getAppAPI();
		// Defaults are applied only when the isSetProcessParamDefault setting is exactly the text
		// "true".
		boolean isSetProcessParamDefault = appApi.getProperty("_bpm.platform", "isSetProcessParamDefault").equals("true");
		if (isSetProcessParamDefault) {
			boolean isMapRoleSelectAtStart = appApi.getProperty("_bpm.platform", "isMapRoleSelectAtStart").equals("true");
			boolean isMobileStart = appApi.getProperty("_bpm.platform", "isMobileStart").equals("true");
			boolean isQuickStart = appApi.getProperty("_bpm.platform", "isQuickStart").equals("true");
			String defaultInstanceTitle = appApi.getProperty("_bpm.platform", "defaultInstanceTitle");
			boolean isCancelTask = appApi.getProperty("_bpm.platform", "isCancelTask").equals("true");
			boolean isIgnoreMapRoleSelect = appApi.getProperty("_bpm.platform", "isIgnoreMapRoleSelect").equals("true");
			// These two settings are read as booleans with false as fallback, while the others
			// compare the setting text to "true".
			boolean isTrackForm = appApi.getPropertyBooleanValue("_bpm.platform", "isTrackForm", false);
			boolean isSecurityLayer = appApi.getPropertyBooleanValue("_bpm.platform", "isSecurityLayer", false);
			// The keys use the "x" form, which setBaseProperties and setTProcessFromJson both
			// accept.
			if (awsPropertiesJson != null) {
				awsPropertiesJson.put("mapRoleSelectAtStart", isMapRoleSelectAtStart);
				awsPropertiesJson.put("mobileStart", isMobileStart);
				awsPropertiesJson.put("quickStart", isQuickStart);
				awsPropertiesJson.put("cancelTask", isCancelTask);
				awsPropertiesJson.put("defaultInstanceTitle", defaultInstanceTitle);
				awsPropertiesJson.put("ignoreMapRoleSelect", isIgnoreMapRoleSelect);
				awsPropertiesJson.put("trackForm", isTrackForm);
				awsPropertiesJson.put("securityLayer", isSecurityLayer);
				return awsPropertiesJson.toString();
			} else {
				// A null JSON gives an empty string, whether or not defaults are enabled.
				return "";
			}
		} else {
			// With defaults disabled, the JSON is returned unchanged.
			if (awsPropertiesJson != null) {
				return awsPropertiesJson.toString();
			} else {
				return "";
			}
		}

	}
}
