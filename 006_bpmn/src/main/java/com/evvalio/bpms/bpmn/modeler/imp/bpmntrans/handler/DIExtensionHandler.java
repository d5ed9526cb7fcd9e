/*
 * Turns a parsed BPMN 2.0 definitions tree into the diagram editor's extension models, one element
 * at a time. Each update method first finds the DI BPMNShape or BPMNEdge whose bpmnElement equals
 * the element id. It then builds a NodeExtension or LinkerExtension and a schema, either from a
 * named component template filled with a tags map or field by field in code. It hands the model
 * and the DI object to a fresh DefinitionsHandler. Every x and y it stores is the DI value plus
 * offsetCanvasX or offsetCanvasY. Unsupported kinds raise AWSForbiddenException, and a shape
 * lookup that does not find exactly one match raises a plain Exception, while the two linker
 * methods catch and print their own failures.
 */
package com.evvalio.bpms.bpmn.modeler.imp.bpmntrans.handler;

import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNEdgeModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNShapeModel;
import com.evvalio.bpms.bpmn.modeler.imp.BpmnTemplateHelper;
import com.evvalio.bpms.bpmn.modeler.io.handler.DefinitionsHandler;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.ElementSchema;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.LinkerExtension;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.NodeExtension;
import com.evvalio.bpms.bpmn.modeler.type.ElementNodeType;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.di.BPMNEdge;
import org.omg.spec.bpmn.x20100524.di.BPMNShape;
import org.omg.spec.bpmn.x20100524.model.TActivity;
import org.omg.spec.bpmn.x20100524.model.TAdHocSubProcess;
import org.omg.spec.bpmn.x20100524.model.TArtifact;
import org.omg.spec.bpmn.x20100524.model.TAssociation;
import org.omg.spec.bpmn.x20100524.model.TBoundaryEvent;
import org.omg.spec.bpmn.x20100524.model.TBusinessRuleTask;
import org.omg.spec.bpmn.x20100524.model.TCallActivity;
import org.omg.spec.bpmn.x20100524.model.TChoreography;
import org.omg.spec.bpmn.x20100524.model.TCollaboration;
import org.omg.spec.bpmn.x20100524.model.TCompensateEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TComplexGateway;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TEndEvent;
import org.omg.spec.bpmn.x20100524.model.TErrorEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TEventBasedGateway;
import org.omg.spec.bpmn.x20100524.model.TEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TExclusiveGateway;
import org.omg.spec.bpmn.x20100524.model.TFlowElement;
import org.omg.spec.bpmn.x20100524.model.TGroup;
import org.omg.spec.bpmn.x20100524.model.TInclusiveGateway;
import org.omg.spec.bpmn.x20100524.model.TIntermediateCatchEvent;
import org.omg.spec.bpmn.x20100524.model.TIntermediateThrowEvent;
import org.omg.spec.bpmn.x20100524.model.TLane;
import org.omg.spec.bpmn.x20100524.model.TLaneSet;
import org.omg.spec.bpmn.x20100524.model.TLinkEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TManualTask;
import org.omg.spec.bpmn.x20100524.model.TMessageEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TParallelGateway;
import org.omg.spec.bpmn.x20100524.model.TParticipant;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TReceiveTask;
import org.omg.spec.bpmn.x20100524.model.TRootElement;
import org.omg.spec.bpmn.x20100524.model.TScriptTask;
import org.omg.spec.bpmn.x20100524.model.TSendTask;
import org.omg.spec.bpmn.x20100524.model.TSequenceFlow;
import org.omg.spec.bpmn.x20100524.model.TServiceTask;
import org.omg.spec.bpmn.x20100524.model.TSignalEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TStartEvent;
import org.omg.spec.bpmn.x20100524.model.TSubProcess;
import org.omg.spec.bpmn.x20100524.model.TTask;
import org.omg.spec.bpmn.x20100524.model.TTerminateEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TText;
import org.omg.spec.bpmn.x20100524.model.TTextAnnotation;
import org.omg.spec.bpmn.x20100524.model.TTimerEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TUserTask;

/**
 * The only state is the two public offset fields; every method builds its own models and its own
 * DefinitionsHandler, so one call depends on earlier ones only through those offsets.
 */
public class DIExtensionHandler {
	
	/**
	 * Horizontal shift added to every x this class stores: shape positions, lane and pool bounds,
	 * and linker end and bend points. Example: a DI shape at x 100 is stored at x 230.
	 * generateAngle compares raw DI values on both sides and does not use it.
	 */
	public int offsetCanvasX = 130;
	/**
	 * Vertical counterpart of offsetCanvasX: a DI y of 50 is stored as 130. Changing either field
	 * between calls makes elements of one diagram land in different coordinate spaces.
	 */
	public int offsetCanvasY = 80;// 坐标偏移量
	
	/**
	 * Passes an empty sourceForm, so each lane keeps the orientation read from its own DI shape
	 * instead of being forced to horizontal.
	 */
	public void updateLaneDI(TProcess tProcess, TDefinitions tDefinitions) throws Exception {
		updateLaneDI(tProcess, tDefinitions, "");
	}
	
	public void updateLaneDI(TProcess tProcess, TDefinitions tDefinitions,String sourceForm) throws Exception  {
		// Pool bounds are worked out first because the lane pass below clamps each lane to them;
		// the two passes must keep this order.
		TLaneSet[] tLaneSets = tProcess.getLaneSetArray();
		TRootElement[] tRootElements = tDefinitions.getRootElementArray();
		double poolX = 0;
		double poolY = 0;
		double poolW = 0.0;
		double poolH = 0.0;
		// Pool bounds come from the participant whose processRef is this process. A participant
		// without a processRef also sets them, and the last one seen wins. With no
		// participant the values stay 0, and a horizontal lane gets x 40 and width -40.
		for (int i = 0; i < tRootElements.length; i++) {
			if (tRootElements[i] instanceof TCollaboration) {
				TCollaboration tCollaboration = (TCollaboration) tRootElements[i];
				TParticipant[] tParticipants = tCollaboration.getParticipantArray();
				for(TParticipant tParticipant:tParticipants){
					String id = tParticipant.getId();
					// The shape lookup and the uniqueness check run before the processRef filter
					// below. A participant of another process whose shape is missing or duplicated
					// therefore still aborts the lane import with the 'id不唯一' Exception.
					BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
					if(bpmnShapes==null||bpmnShapes.length!=1){
						throw new Exception("id不唯一："+id);
					}
					BPMNShape bpmnShape = bpmnShapes[0];
					if (tParticipant.getProcessRef() != null
							&& !tProcess.getId().equals(tParticipant.getProcessRef().getLocalPart())) {
						continue;
					}
					// The pool origin gets the same canvas offsets as the lane origin, so the lane
					// clamp below compares two values in the same shifted space.
					poolX = bpmnShape.getBounds().getX()+ this.offsetCanvasX;
					poolY = bpmnShape.getBounds().getY()+ this.offsetCanvasY;
					poolW = bpmnShape.getBounds().getWidth();
					poolH = bpmnShape.getBounds().getHeight();
				}
			}
		}
		
		for (TLaneSet tLaneSet : tLaneSets) {
			TLane[] tLanes = tLaneSet.getLaneArray();
			for (TLane tLane : tLanes) {
				String id = tLane.getId();
				// Same exactly-one rule as for participants: zero or several BPMNShape elements
				// with this bpmnElement both raise the Exception and leave the remaining lanes
				// unprocessed.
				BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
				if(bpmnShapes==null||bpmnShapes.length!=1){
					throw new Exception("id不唯一："+id);
				}
				BPMNShape bpmnShape = bpmnShapes[0];
				// The DI isHorizontal flag selects the horizontalLane or verticalLane template.
				// That name goes to the template helper as it is, not through getFileName.
				boolean isHorizontal = bpmnShape.getIsHorizontal();
				String laneType = "";
				if (isHorizontal) {
					laneType = "horizontalLane";
				} else {
					laneType = "verticalLane";
				}
				
				// With the source form "activiti" every lane is treated as horizontal whatever its
				// DI flag says, and that also selects the horizontal clamp below.
				if (UtilString.isNotEmpty(sourceForm) && "activiti".equals(sourceForm)) {
					laneType = "horizontalLane";
				}
				
				// Template placeholders: uuid carries the BPMN id, title the lane name, and no and
				// AWSProperties get fixed defaults.
				Map<String, Object> tags = new HashMap<String, Object>();
				tags.put("uuid", id);
				tags.put("title", tLane.getName());
				tags.put("no", "0");
				tags.put("AWSProperties", "");
				// Lane bounds start as the DI bounds plus the canvas offsets; one axis is then
				// replaced by values derived from the pool.
				double laneX = bpmnShape.getBounds().getX() + this.offsetCanvasX;
				double laneY =  bpmnShape.getBounds().getY()+ this.offsetCanvasY;
				double laneH = bpmnShape.getBounds().getHeight();
				double laneW =  bpmnShape.getBounds().getWidth();
				// 修正坐标
				if ("horizontalLane".equals(laneType)) {
					// The expression reduces to poolX + 40. Every horizontal lane starts 40 units
					// right of the pool's left edge and spans the pool width minus 40, and its own
					// DI x and width are dropped. Example: a pool at DI x 100 with width 600 gives
					// poolX 230, lane x 270 and lane width 560, while lane y and height keep their
					// DI values.
					laneX = laneX - (laneX - poolX - 40);
					laneW = poolW - 40;
				}else{
					// Mirror case for vertical lanes: y becomes poolY + 40 and the height poolH -
					// 40, while x and width keep the lane's DI values. Example: a pool at DI y 20
					// with height 500 gives lane y 140 and lane height 460.
					laneY = laneY - (laneY - poolY - 40);
					laneH = poolH - 40;
				}
				//添加宽高
				tags.put("h", laneH);
				tags.put("w", laneW);
				tags.put("x", laneX);
				tags.put("y", laneY);
				// The helper returns the template text with the tags filled in. fastjson then
				// parses it, and toJavaObject maps it onto NodeExtension.
				String jsonStr = BpmnTemplateHelper.getComponentJsonFromBPMNImpTemplate(laneType, tags);
				JSONObject jsonObject = JSONObject.parseObject(jsonStr);
				BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
				NodeExtension nodeExtension = new NodeExtension();
				// When the mapping yields null, the empty NodeExtension created just above is kept
				// and only the fields set below get values. Every template-based method here
				// follows the same pattern.
				Object obj = JSONObject.toJavaObject(jsonObject, NodeExtension.class);
				if(obj!=null&&obj instanceof NodeExtension){
					nodeExtension = (NodeExtension)obj;
				}
				// After the template, the structural fields are set explicitly: an empty children
				// list, an empty parentId as for pools, and an ElementNodeType carrying the lane
				// type chosen above.
				nodeExtension.setChildrenElement(new ArrayList<String>());
				nodeExtension.setParentId("");
				ElementNodeType elementNodeType = new ElementNodeType();
				elementNodeType.setNodeType(laneType);
				elementNodeType.setName("");
				elementNodeType.setGroup("");
				nodeExtension.setElementNodeType(elementNodeType);

				bpmnShapeModel.setNodeExtension(nodeExtension);
				// The same NodeExtension serves both as the node extension and as the schema. Each
				// is passed with the DI shape to the handler, with setNodeExtension before the
				// schema is set.
				DefinitionsHandler definitionsHandler = new DefinitionsHandler();
				definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
				
				bpmnShapeModel.setSchema(nodeExtension);
				definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
				

			}
		}
	}

	/**
	 * 开始节点
	 * 
	 * @throws Exception
	 */
	public void updateStartEventDI(TProcess tProcess, TDefinitions tDefinitions)
			throws Exception {
		TStartEvent[] tStartEvents;
		
		// Start events are selected by a path query on the process element instead of from a flow
		// element array. When nothing matches, the method returns and no start shape is produced.
		XmlObject[] xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:startEvent");
		if(xmlObjects==null||xmlObjects.length==0){
			return;
		}
		tStartEvents = (TStartEvent[]) xmlObjects;
		for (TStartEvent tStartEvent : tStartEvents) {
			// 设置节点类型
			TEventDefinition[] tEventDefinitions = tStartEvent.getEventDefinitionArray();
			String nodeType = "startEvent";
			// Only the first event definition decides the type, and any further ones are ignored.
			// No definition gives a plain startEvent and the "start" template. A timer, message or
			// signal definition picks the matching start template; any other first definition
			// throws AWSForbiddenException.
			if (tEventDefinitions.length > 0) {
				TEventDefinition tEventDefinition = tEventDefinitions[0];
				if (tEventDefinition instanceof TTimerEventDefinition) {
					nodeType = "timerStartEvent";
				} else if(tEventDefinition instanceof TMessageEventDefinition){
					nodeType = "messageStartEvent";
				} else if(tEventDefinition instanceof TSignalEventDefinition){
					nodeType = "signalStartEvent";
				} else {
					// The message embeds the event name; Java string concatenation turns a null
					// name into the text null. Start events handled earlier in the loop have
					// already been passed to the handler when this throws.
					throw new AWSForbiddenException("存在AWS引擎不支持的图形[" + tStartEvent.getName() + "]");
				}
			}

			String id = tStartEvent.getId();
			// Exactly one DI shape must match the start event id; zero or several stop the loop
			// with the Exception.
			BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
			if(bpmnShapes==null||bpmnShapes.length!=1){
				throw new Exception("id不唯一："+id);
			}
			BPMNShape bpmnShape = bpmnShapes[0];
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			
			NodeExtension nodeExtension = new NodeExtension();
			Map<String, Object> tags = new HashMap<String, Object>();
			tags.put("uuid", id);
			tags.put("title", tStartEvent.getName());
			tags.put("no", "0");
			tags.put("AWSProperties", "");
			// Only the position is passed to the template. The DI width and height are not sent,
			// so the size is whatever the template defines.
			tags.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			tags.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			String jsonStr = BpmnTemplateHelper.getComponentJsonFromBPMNImpTemplate(getFileName(nodeType), tags);
			JSONObject jsonObject = JSONObject.parseObject(jsonStr);
			Object obj = JSONObject.toJavaObject(jsonObject, NodeExtension.class);
			if(obj!=null&&obj instanceof NodeExtension){
				nodeExtension = (NodeExtension)obj;
			}
			nodeExtension.setChildrenElement(new ArrayList<String>());
			// Start events are parented to the process id; lanes and pools, by contrast, get an
			// empty parentId.
			nodeExtension.setParentId(tProcess.getId());
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType(nodeType);
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);

			bpmnShapeModel.setNodeExtension(nodeExtension);
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
			
			bpmnShapeModel.setSchema(nodeExtension);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
		}
	}

	/**
	 * 更新结束节点
	 * 
	 * @throws Exception
	 */
	public void updateEndEventDI(TProcess tProcess, TDefinitions tDefinitions)
			throws Exception {
		TEndEvent[] tEndEvents;
		
		// Same path-based selection as for start events; a process without end events returns with
		// no error.
		XmlObject[] xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:endEvent");
		if(xmlObjects==null||xmlObjects.length==0){
			return;
		}
		tEndEvents = (TEndEvent[]) xmlObjects;
		for (TEndEvent tEndEvent : tEndEvents) {
			// 设置节点类型
			TEventDefinition[] tEventDefinitions = tEndEvent.getEventDefinitionArray();
			String nodeType = "endEvent";
			// First definition only: terminate, message, signal and error map to their end
			// templates, and any other kind throws. With no definition the plain "end" template is
			// used.
			if (tEventDefinitions.length > 0) {
				TEventDefinition tEventDefinition = tEventDefinitions[0];
				if (tEventDefinition instanceof TTerminateEventDefinition) {
					nodeType = "terminateEndEvent";
				}else if (tEventDefinition instanceof TMessageEventDefinition) {
					nodeType = "messageEndEvent";
				}else if (tEventDefinition instanceof TSignalEventDefinition) {
				     nodeType = "signalEndEvent";
				}else if (tEventDefinition instanceof TErrorEventDefinition) {
				     nodeType = "errorEndEvent";
				} else {
					throw new AWSForbiddenException("存在AWS引擎不支持的图形[" + tEndEvent.getName() + "]");
				}
			}

			String id = tEndEvent.getId();
			// Exactly-one lookup as for start events; earlier end events in the loop stay
			// processed if this one throws.
			BPMNShape[] bpmnShapes =(BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
			if(bpmnShapes==null||bpmnShapes.length!=1){
				throw new Exception("id不唯一："+id);
			}
			BPMNShape bpmnShape = bpmnShapes[0];
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			
			NodeExtension nodeExtension = new NodeExtension();
			Map<String, Object> tags = new HashMap<String, Object>();
			tags.put("uuid", id);
			tags.put("title", tEndEvent.getName());
			tags.put("no", "0");
			tags.put("AWSProperties", "");
			// As for start events, only x and y reach the template, so the DI size of the end
			// event is not carried over.
			tags.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			tags.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			String jsonStr = BpmnTemplateHelper.getComponentJsonFromBPMNImpTemplate(getFileName(nodeType), tags);
			JSONObject jsonObject = JSONObject.parseObject(jsonStr);
			Object obj = JSONObject.toJavaObject(jsonObject, NodeExtension.class);
			if(obj!=null&&obj instanceof NodeExtension){
				nodeExtension = (NodeExtension)obj;
			}
			
			nodeExtension.setChildrenElement(new ArrayList<String>());
			nodeExtension.setParentId(tProcess.getId());
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType(nodeType);
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);

			bpmnShapeModel.setNodeExtension(nodeExtension);
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
			
			
			bpmnShapeModel.setSchema(nodeExtension);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
			

		}
	}

	/**
	 * 用户任务、服务任务、脚本任务、人工任务、接受/发送任务、业务规则任务
	 * @param tFlowElement
	 */

	private void updateUserTaskDI(TFlowElement tFlowElement,TProcess tProcess, TDefinitions tDefinitions)
			throws Exception {
		// updateFlowElementDI routes only TTask instances here. The instanceof chain covers seven
		// task subtypes. A plain task element matches none of them, so noteType stays empty and
		// the method throws AWSForbiddenException before any DI lookup.
		TTask tTask = (TTask) tFlowElement;
		String noteType = "";
		if (tTask instanceof TUserTask) {
			noteType = "userTask";
		} else if (tTask instanceof TServiceTask) {
			noteType = "serviceTask";
		} else if (tTask instanceof TScriptTask) {
			noteType = "scriptTask";
		} else if (tTask instanceof TManualTask) {
			noteType = "manualTask";
		} else if (tTask instanceof TReceiveTask) {
			noteType = "receiveTask";
		} else if (tTask instanceof TSendTask) {
			noteType = "sendTask";
		} else if (tTask instanceof TBusinessRuleTask) {
			noteType = "businessRuleTask";
		}

		if (UtilString.isEmpty(noteType)) {
			throw new AWSForbiddenException("存在AWS引擎不支持的图形");
		}

		String id = tTask.getId();
		// The match count is checked in the if and the failure thrown from the else branch; the
		// outcome matches the other methods: one shape, or the 'id不唯一' Exception.
		BPMNShape[] bpmnShapes = (BPMNShape[])  tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");

		if(bpmnShapes!=null&&bpmnShapes.length==1){
			BPMNShape bpmnShape = bpmnShapes[0];
			Map<String, Object> tags = new HashMap<String, Object>();
			tags.put("uuid", id);
			tags.put("title", tTask.getName());
			tags.put("no", "0");
			tags.put("AWSProperties", "");
			// As with the other template-based nodes, only the offset position is put in the tags.
			tags.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			tags.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			String jsonStr = BpmnTemplateHelper.getComponentJsonFromBPMNImpTemplate(getFileName(noteType), tags);
			JSONObject jsonObject = JSONObject.parseObject(jsonStr);
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			NodeExtension nodeExtension = new NodeExtension();
			Object obj = JSONObject.toJavaObject(jsonObject, NodeExtension.class);
			if(obj!=null&&obj instanceof NodeExtension){
				nodeExtension = (NodeExtension)obj;
			}
			nodeExtension.setChildrenElement(new ArrayList<String>());
			nodeExtension.setParentId(tProcess.getId());
			// The DI width is copied into props after parsing, so a widened task keeps its width
			// while its height stays at the template value. The parsed template must therefore
			// have produced a non-null props map.
			nodeExtension.getProps().put("w",bpmnShape.getBounds().getWidth());
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType(noteType);
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);

			bpmnShapeModel.setNodeExtension(nodeExtension);
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
			
			bpmnShapeModel.setSchema(nodeExtension);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
		}else{
			throw new Exception("id不唯一："+id);
		}
	}

	/**
	 * 更新边界事件
	 * 
	 * @throws Exception
	 */
	private void updateBoundaryEventDI(TFlowElement tFlowElement,TProcess tProcess, TDefinitions tDefinitions)
			throws Exception {
		// The cast assumes updateFlowElementDI's type check. The cancelActivity flag is never
		// read, so every supported boundary event uses an interrupting template.
		TBoundaryEvent tBoundaryEvent = (TBoundaryEvent) tFlowElement;
		TEventDefinition[] tEventDefinitions = tBoundaryEvent.getEventDefinitionArray();
		String noteType = "";
		// Only the first definition is examined: timer, signal, message, compensate and error each
		// map to their boundary template, and any other first definition throws. With no
		// definitions this block is skipped and noteType stays empty.
		if (tEventDefinitions != null && tEventDefinitions.length > 0) {
			TEventDefinition tEventDefinition = tEventDefinitions[0];
			// 定时边界事件
			if (tEventDefinition instanceof TTimerEventDefinition) {
				noteType = "timerBoundaryInterrputingEvent";
			}
			// 中断信号边界事件
			else if (tEventDefinition instanceof TSignalEventDefinition) {
				noteType = "signalBoundaryInterrputingEvent";
			}
			// 中断消息边界事件
			else if (tEventDefinition instanceof TMessageEventDefinition) {
				noteType = "messageBoundaryInterrputingEvent";
			}
			// 补偿边界事件
			else if (tEventDefinition instanceof TCompensateEventDefinition) {
				noteType = "compensateBoundaryInterrputingEvent";
			}
			// 错误边界事件
			else if (tEventDefinition instanceof TErrorEventDefinition) {
				noteType = "errorBoundaryInterrputingEvent";
			}

			if (UtilString.isEmpty(noteType)) {
				throw new AWSForbiddenException("存在AWS引擎不支持的图形");
			}
		}

		String id = tBoundaryEvent.getId();
		// Boundary events need exactly one DI shape like every other node; the else branch throws
		// otherwise.
		BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
		if(bpmnShapes!=null&&bpmnShapes.length==1){
			BPMNShape bpmnShape = bpmnShapes[0];
			Map<String, Object> tags = new HashMap<String, Object>();
			tags.put("uuid", id);
			tags.put("title", tBoundaryEvent.getName());
			tags.put("no", "0");
			tags.put("AWSProperties", "");
			tags.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			tags.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			String jsonStr = BpmnTemplateHelper.getComponentJsonFromBPMNImpTemplate(getFileName(noteType), tags);
			JSONObject jsonObject = JSONObject.parseObject(jsonStr);
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			NodeExtension nodeExtension = new NodeExtension();
			Object obj = JSONObject.toJavaObject(jsonObject, NodeExtension.class);
			if(obj!=null&&obj instanceof NodeExtension){
				nodeExtension = (NodeExtension)obj;
			}
			nodeExtension.setChildrenElement(new ArrayList<String>());
			nodeExtension.setParentId(tProcess.getId());
			// attachedToRef must be present. Its local part, the id of the host activity, is
			// stored as attachTo, next to the process id as parentId.
			nodeExtension.setAttachTo(tBoundaryEvent.getAttachedToRef().getLocalPart());
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType(noteType);
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);

			bpmnShapeModel.setNodeExtension(nodeExtension);
			// Here the schema is set before the handler receives the model, the reverse of the
			// lane and task methods; both slots hold the same NodeExtension.
			bpmnShapeModel.setSchema(nodeExtension);
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel, bpmnShape);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
		}else{
			throw new Exception("id不唯一："+id);
		}
	}

	/**
	 * 获取元素对应的模板文件名
	 * 
	 * @param noteType
	 * @return
	 */
	private String getFileName(String noteType) {
		// Maps an editor node type to a template name by exact, case-sensitive comparison. Most
		// entries hyphenate the camel case, for example timerBoundaryInterrputingEvent becomes
		// timer-boundary-interrputing-event. Start and end types drop the word event
		// (messageStartEvent gives message-start), and eventBasedGateway gives eventbased-gateway.
		// Any other value returns the empty string, and a null argument throws
		// NullPointerException at the first equals. Lane and pool templates are named by their
		// callers directly.
		if (noteType.equals("userTask")) {
			return "user-task";
		} else if (noteType.equals("serviceTask")) {
			return "service-task";
		} else if (noteType.equals("manualTask")) {
			return "manual-task";
		} else if (noteType.equals("sendTask")) {
			return "send-task";
		} else if (noteType.equals("receiveTask")) {
			return "receive-task";
		} else if (noteType.equals("scriptTask")) {
			return "script-task";
		} else if (noteType.equals("businessRuleTask")) {
			return "business-rule-task";
		} else if (noteType.equals("signalBoundaryInterrputingEvent")) {
			return "signal-boundary-interrputing-event";
		} else if (noteType.equals("compensateBoundaryInterrputingEvent")) {
			return "compensate-boundary-interrputing-event";
		} else if (noteType.equals("errorBoundaryInterrputingEvent")) {
			return "error-boundary-interrputing-event";
		} else if (noteType.equals("messageBoundaryInterrputingEvent")) {
			return "message-boundary-interrputing-event";
		} else if (noteType.equals("timerBoundaryInterrputingEvent")) {
			return "timer-boundary-interrputing-event";
		} else if (noteType.equals("timerIntermediateCatchEvent")) {
			return "timer-intermediate-catch-event";
		} else if (noteType.equals("messageIntermediateCatchEvent")) {
			return "message-intermediate-catch-event";
		} else if (noteType.equals("signalIntermediateCatchEvent")) {
			return "signal-intermediate-catch-event";
		} else if (noteType.equals("compensateIntermediateThrowingEvent")) {
			return "compensate-intermediate-throwing-event";
		} else if (noteType.equals("messageIntermediateThrowingEvent")) {
			return "message-intermediate-throwing-event";
		} else if (noteType.equals("signalIntermediateThrowingEvent")) {
			return "signal-intermediate-throwing-event";
		} else if (noteType.equals("textAnnotation")) {
			return "text-annotation";
		} else if (noteType.equals("complexGateway")) {
			return "complex-gateway";
		} else if (noteType.equals("eventBasedGateway")) {
			return "eventbased-gateway";
		} else if (noteType.equals("messageStartEvent")) {
			return "message-start";
		} else if (noteType.equals("timerStartEvent")) {
			return "timer-start";
		} else if (noteType.equals("signalStartEvent")) {
			return "signal-start";
		} else if (noteType.equals("startEvent")) {
			return "start";
		} else if (noteType.equals("endEvent")) {
			return "end";
		} else if (noteType.equals("terminateEndEvent")) {
			return "terminate-end";
		} else if (noteType.equals("messageEndEvent")) {
			return "message-end";
		} else if (noteType.equals("signalEndEvent")) {
			return "signal-end";
		} else if (noteType.equals("errorEndEvent")) {
			return "error-end";
		} else if (noteType.equals("cancelEndEvent")) {
			return "cancel-end";
		} else {
			return "";
		}
	}

	/**
	 * 更新调用活动
	 * 
	 * @throws Exception
	 */
	private void updateCallActivityDI(TFlowElement tFlowElement,TProcess tProcess, TDefinitions tDefinitions)
			throws Exception {
		// Call activities are built field by field in code rather than from a template. The
		// TActivity view supplies the id and name.
		TActivity tActivity = (TActivity) tFlowElement;
		String id = tActivity.getId();
		BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
		
		// Same exactly-one shape rule as the other nodes, with the Exception in the else branch.
		if(bpmnShapes!=null && bpmnShapes.length==1){
			BPMNShape bpmnShape = bpmnShapes[0];
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			
			NodeExtension nodeExtension = new NodeExtension();
			// Four connection anchors written as expressions of w and h: top middle, bottom
			// middle, left middle and right middle, evaluated against the shape's size.
			String anchors = "[{\"x\":\"w/2\",\"y\":\"0\"},{\"x\":\"w/2\",\"y\":\"h\"},{\"x\":\"0\",\"y\":\"h/2\"},{\"x\":\"w\",\"y\":\"h/2\"}]";
			nodeExtension.setAnchors(JSONArray.parseArray(anchors));
			
			JSONObject attribute = new JSONObject();
			// container is true here, while the gateways and the group set it to false. markers
			// adds a single expand marker, drawn markerOffset 5 in.
			attribute.put("container", true);
			attribute.put("visible", true);
			attribute.put("rotatable", false);
			attribute.put("linkable", true);
			attribute.put("markerOffset", 5);
			attribute.put("editable", true);
			attribute.put("markers",
					JSONArray.parseArray("[\"expand\"]"));
			
			nodeExtension.setAttribute(attribute);
			
			nodeExtension.setCategory("bpmn");
			
			nodeExtension.setChildren(new JSONArray());
			
			String fillStyle = "{\"type\":\"gradient\",\"color\":\"255,255,255\",\"gradientType\":\"linear\",\"beginColor\":\"201,201,252\",\"endColor\":\"160,160,211\",\"angle\":0}";
			nodeExtension.setFillStyle(JSONObject.parseObject(fillStyle));
			
			nodeExtension.setGroupName("");
			
			nodeExtension.setLink("");
			
			nodeExtension.setParent("");
			
			// Two drawing layers trace the same rounded rectangle with corner radius 4. The first
			// is stroked at lineWidth + 2, and the second has zero line width and no fill. Example
			// for w 100 and h 80: the top edge runs from (4,0) to (96,0), with quadratic curves
			// whose control points are the corners (0,0) and (100,0).
			String path = "[{\"lineStyle\":{\"lineWidth\":\"lineWidth + 2\",\"lineStyle\":\"solid\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"4\"},{\"action\":\"quadraticCurve\",\"x1\":\"0\",\"y1\":\"0\",\"x\":\"4\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w-4\",\"y\":\"0\"},{\"action\":\"quadraticCurve\",\"x1\":\"w\",\"y1\":\"0\",\"x\":\"w\",\"y\":\"4\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h-4\"},{\"action\":\"quadraticCurve\",\"x1\":\"w\",\"y1\":\"h\",\"x\":\"w-4\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"4\",\"y\":\"h\"},{\"action\":\"quadraticCurve\",\"x1\":\"0\",\"y1\":\"h\",\"x\":\"0\",\"y\":\"h-4\"},{\"action\":\"close\"}]},{\"lineStyle\":{\"lineWidth\":0},\"fillStyle\":{\"type\":\"none\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"4\"},{\"action\":\"quadraticCurve\",\"x1\":\"0\",\"y1\":\"0\",\"x\":\"4\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w-4\",\"y\":\"0\"},{\"action\":\"quadraticCurve\",\"x1\":\"w\",\"y1\":\"0\",\"x\":\"w\",\"y\":\"4\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h-4\"},{\"action\":\"quadraticCurve\",\"x1\":\"w\",\"y1\":\"h\",\"x\":\"w-4\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"4\",\"y\":\"h\"},{\"action\":\"quadraticCurve\",\"x1\":\"0\",\"y1\":\"h\",\"x\":\"0\",\"y\":\"h-4\"},{\"action\":\"close\"}]}]";
			nodeExtension.setPath(JSONArray.parseArray(path));

			// All four corners, tl, tr, br and bl, are resize handles; the gateways and the group
			// use the same list.
			JSONArray resizeDir = new JSONArray();
			resizeDir.add("tl");
			resizeDir.add("tr");
			resizeDir.add("br");
			resizeDir.add("bl");
			nodeExtension.setResizeDir(resizeDir);
			
			// Label box relative to the shape: 10 in from the left, at the top edge, 80 wide and
			// 70 high.
			JSONObject textBlock = new JSONObject();
			textBlock.put("x", 10);
			textBlock.put("y", 0);
			textBlock.put("w", 80);
			textBlock.put("h", 70);
			nodeExtension.setTextBlock(textBlock);
			
			JSONObject shapeStyle = new JSONObject();
			shapeStyle.put("alpha", 1);
			nodeExtension.setShapeStyle(shapeStyle);
			
			// The node extension is completed and handed to the handler on its own first. The
			// schema below is a separate ElementSchema, not the node extension reused as in the
			// template-based methods.
			nodeExtension.setChildrenElement(new ArrayList<String>());
			nodeExtension.setParentId(tProcess.getId());
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType("callActivityCallingProcess");
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);
			
			bpmnShapeModel.setNodeExtension(nodeExtension);
			
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
			
			ElementSchema elementSchema = new ElementSchema();
			elementSchema.setLocked(false);
			elementSchema.setGroup("");
			
			// Schema props carry the full DI bounds: x and y shifted by the canvas offsets, width
			// and height unchanged, zindex 1 and angle 0. Example: DI bounds (50, 60, 120, 80)
			// become x 180, y 140, w 120, h 80.
			JSONObject props = new JSONObject();
			props.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			props.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			props.put("w", bpmnShape.getBounds().getWidth());
			props.put("h", bpmnShape.getBounds().getHeight());
			props.put("zindex", 1);
			props.put("angle", 0);
			elementSchema.setProps(props);
			
			elementSchema.setOrderIndex(1);
			
			elementSchema.setDefultLine("");
			
			elementSchema.setBpmnName("callActivityCallingProcess");
			// Title and text both take the BPMN name of the activity.
			elementSchema.setTitle(tActivity.getName());
			elementSchema.setText(tActivity.getName());
			elementSchema.setName("callActivityCallingProcess");
			
			String fontStyle = "{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\",\"vAlign\":\"middle\",\"orientation\":\"vertical\"}";
			elementSchema.setFontStyle(JSONObject.parseObject(fontStyle));
			
			String lineStyle = "{\"lineWidth\":2,\"lineColor\":\"50,50,50\",\"lineStyle\":\"solid\"}";
			elementSchema.setLineStyle(JSONObject.parseObject(lineStyle));
			
			//dataAttributes
			JSONArray dataAttributes = new JSONArray();
			
			// Twelve editable properties follow. Each is an object with name, type, an initial
			// value, category default, and an id from its own call to UUIDGener.getObjectId().
			// Their values are not copied from the BPMN element.
			JSONObject nameJO = new JSONObject();
			nameJO.put("name", "Name");
			nameJO.put("type", "string");
			nameJO.put("value", "");
			nameJO.put("category", "default");
			nameJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(nameJO);
			
			JSONObject documentationJO = new JSONObject();
			documentationJO.put("name", "documentation");
			documentationJO.put("type", "string");
			documentationJO.put("value", "");
			documentationJO.put("category", "default");
			documentationJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(documentationJO);
			
			JSONObject AWSPropertiesJO= new JSONObject();
			AWSPropertiesJO.put("name", "AWSProperties");
			AWSPropertiesJO.put("type", "string");
			AWSPropertiesJO.put("value", "");
			AWSPropertiesJO.put("category", "default");
			AWSPropertiesJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(AWSPropertiesJO);
			
			JSONObject loopCharacteristicsJO = new JSONObject();
			loopCharacteristicsJO.put("name", "loopCharacteristics");
			loopCharacteristicsJO.put("type", "list");
			loopCharacteristicsJO.put("value", "");
			loopCharacteristicsJO.put("category", "default");
			// A list-typed property: listItems offers three choices, the first an empty string,
			// and the value starts empty.
			loopCharacteristicsJO.put("listItems",
					JSONArray.parseArray("[\"\",\"StandardLoopCharacteristics\",\"MultipleLoopCharacteristics\"]"));
			loopCharacteristicsJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(loopCharacteristicsJO);
			
			JSONObject isSequantialJO= new JSONObject();
			isSequantialJO.put("name", "isSequantial");
			isSequantialJO.put("type", "boolean");
			// Boolean properties hold their values as the strings "true" and "false", not as JSON
			// booleans.
			isSequantialJO.put("value", "true");
			isSequantialJO.put("category", "default");
			isSequantialJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(isSequantialJO);
			
			JSONObject isForCompensationJO = new JSONObject();
			isForCompensationJO.put("name", "isForCompensation");
			isForCompensationJO.put("type", "boolean");
			isForCompensationJO.put("value", "false");
			isForCompensationJO.put("category", "default");
			isForCompensationJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(isForCompensationJO);
			
			JSONObject renderingsJO = new JSONObject();
			renderingsJO.put("name", "renderings");
			renderingsJO.put("type", "string");
			renderingsJO.put("value", "");
			renderingsJO.put("category", "default");
			renderingsJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(renderingsJO);
			
			JSONObject implementationJO= new JSONObject();
			implementationJO.put("name", "implementation");
			implementationJO.put("type", "string");
			implementationJO.put("value", "");
			implementationJO.put("category", "default");
			implementationJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(implementationJO);
			
			JSONObject resourcesJO = new JSONObject();
			resourcesJO.put("name", "resources");
			resourcesJO.put("type", "string");
			resourcesJO.put("value", "");
			resourcesJO.put("category", "default");
			resourcesJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(resourcesJO);
			
			JSONObject ioSpecificationJO = new JSONObject();
			ioSpecificationJO.put("name", "ioSpecification");
			ioSpecificationJO.put("type", "string");
			ioSpecificationJO.put("value", "");
			ioSpecificationJO.put("category", "default");
			ioSpecificationJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(ioSpecificationJO);
			
			JSONObject dataInputAssociationsJO = new JSONObject();
			dataInputAssociationsJO.put("name", "dataInputAssociations");
			dataInputAssociationsJO.put("type", "string");
			dataInputAssociationsJO.put("value", "");
			dataInputAssociationsJO.put("category", "default");
			dataInputAssociationsJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(dataInputAssociationsJO);
			
			JSONObject dataOutputAssociationsJO = new JSONObject();
			dataOutputAssociationsJO.put("name", "dataOutputAssociations");
			dataOutputAssociationsJO.put("type", "string");
			dataOutputAssociationsJO.put("value", "");
			dataOutputAssociationsJO.put("category", "default");
			dataOutputAssociationsJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(dataOutputAssociationsJO);
			
			elementSchema.setDataAttributes(dataAttributes);
			
			bpmnShapeModel.setSchema(elementSchema);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
			System.out.println("tActivity_____Id:"+tActivity.getId());
		}else{
			throw new Exception("id不唯一："+id);
		}

	}

	/**
	 * 更新子流程
	 * 
	 * @throws Exception
	 */
	private void updateSubProcessDI(TFlowElement tFlowElement,TProcess tProcess, TDefinitions tDefinitions)
			throws Exception {
		TSubProcess tSubProcess = (TSubProcess) tFlowElement;
		String id = tSubProcess.getId();
		BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
		
		if(bpmnShapes!=null && bpmnShapes.length==1){
			BPMNShape bpmnShape = bpmnShapes[0];
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			Map<String, Object> tags = new HashMap<String, Object>();
			tags.put("uuid", id);
			tags.put("title", tFlowElement.getName());
			tags.put("no", "0");
			tags.put("AWSProperties", "");
			tags.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			tags.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			String jsonStr = BpmnTemplateHelper.getComponentJsonFromBPMNImpTemplate("call-activity", tags);
			JSONObject jsonObject = JSONObject.parseObject(jsonStr);
			NodeExtension nodeExtension = new NodeExtension();
			Object obj = JSONObject.toJavaObject(jsonObject, NodeExtension.class);
			if(obj!=null&&obj instanceof NodeExtension){
				nodeExtension = (NodeExtension)obj;
			}
			
			nodeExtension.setChildrenElement(new ArrayList<String>());
			nodeExtension.setParentId(tProcess.getId());
			nodeExtension.setText(tFlowElement.getName());
			
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType("callActivityCallingProcess");
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);

			bpmnShapeModel.setNodeExtension(nodeExtension);
			bpmnShapeModel.setSchema(nodeExtension);
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
		}else{
			throw new Exception("id不唯一："+id);
		}
	}

	/**
	 * 更新排他网关
	 * 
	 * @param tFlowElement
	 */
	private void updateExclusiveGatewayDI(TFlowElement tFlowElement,TProcess tProcess,TDefinitions tDefinitions)
			throws Exception{
		// Exclusive gateways are built field by field in code like call activities, but as a
		// diamond. container is false, the group name is bpmnGateway, and the label box sits below
		// the shape.
		TExclusiveGateway tExclusiveGateway = (TExclusiveGateway)tFlowElement;
		String id = tExclusiveGateway.getId();
		BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
		if(bpmnShapes!=null&&bpmnShapes.length==1){
			BPMNShape bpmnShape = bpmnShapes[0];
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			
			NodeExtension nodeExtension = new NodeExtension();
			String anchors = "[{\"x\":\"w/2\",\"y\":\"0\"},{\"x\":\"w/2\",\"y\":\"h\"},{\"x\":\"0\",\"y\":\"h/2\"},{\"x\":\"w\",\"y\":\"h/2\"}]";
			nodeExtension.setAnchors(JSONArray.parseArray(anchors));
			
			JSONObject attribute = new JSONObject();
			attribute.put("container", false);
			attribute.put("visible", true);
			attribute.put("rotatable", false);
			attribute.put("linkable", true);
			attribute.put("markerOffset", 5);
			attribute.put("editable", true);
			
			nodeExtension.setAttribute(attribute);
			
			nodeExtension.setCategory("bpmn");
			
			nodeExtension.setChildren(new JSONArray());
			
			String fillStyle = "{\"type\":\"gradient\",\"color\":\"255,255,255\",\"gradientType\":\"linear\",\"beginColor\":\"157,215,237\",\"endColor\":\"137,157,192\",\"angle\":0}";
			nodeExtension.setFillStyle(JSONObject.parseObject(fillStyle));
			
			nodeExtension.setGroupName("bpmnGateway");
			
			nodeExtension.setLink("");
			
			nodeExtension.setParent("");
			
			// Four layers. The first is the diamond outline through (0,h/2), (w/2,0), (w,h/2) and
			// (w/2,h). The next two are thin filled quadrilaterals that form the X, reaching 0.4
			// of the half size from the centre with a 0.02 thickness offset. The last is an
			// unfilled, zero-width copy of the diamond. Example for w = h = 40: the first bar
			// starts at (27.2, 11.2).
			String path = "[{\"lineStyle\":{\"lineStyle\":\"solid\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"close\"}]},{\"lineStyle\":{\"lineWidth\":0,\"lineStyle\":\"solid\"},\"fillStyle\":{\"type\":\"solid\",\"color\":\"11,108,195\"},\"actions\":[{\"action\":\"move\",\"x\":\"w*0.5 + w*0.5*0.4 - w*0.02\",\"y\":\"h*0.5 - h*0.5*0.4 - h*0.02\"},{\"action\":\"line\",\"x\":\"w*0.5 - w*0.5*0.4 - w*0.02\",\"y\":\"h*0.5 + h*0.5*0.4 - h*0.02\"},{\"action\":\"line\",\"x\":\"w*0.5 - w*0.5*0.4 + w*0.02\",\"y\":\"h*0.5 + h*0.5*0.4 + h*0.02\"},{\"action\":\"line\",\"x\":\"w*0.5 + w*0.5*0.4 + w*0.02\",\"y\":\"h*0.5 - h*0.5*0.4 + h*0.02\"},{\"action\":\"line\",\"x\":\"w*0.5 + w*0.5*0.4 - w*0.02\",\"y\":\"h*0.5 - h*0.5*0.4 - h*0.02\"},{\"action\":\"close\"}]},{\"lineStyle\":{\"lineWidth\":0,\"lineStyle\":\"solid\"},\"fillStyle\":{\"type\":\"solid\",\"color\":\"11,108,195\"},\"actions\":[{\"action\":\"move\",\"x\":\"w*0.5\",\"y\":\"h*0.5\"},{\"action\":\"move\",\"x\":\"w*0.5 - w*0.5*0.4 + w*0.02\",\"y\":\"h*0.5 - h*0.5*0.4 - h*0.02\"},{\"action\":\"line\",\"x\":\"w*0.5 + w*0.5*0.4 + w*0.02\",\"y\":\"h*0.5 + h*0.5*0.4 - h*0.02\"},{\"action\":\"line\",\"x\":\"w*0.5 + w*0.5*0.4 - w*0.02\",\"y\":\"h*0.5 + h*0.5*0.4 + h*0.02\"},{\"action\":\"line\",\"x\":\"w*0.5 - w*0.5*0.4 - w*0.02\",\"y\":\"h*0.5 - h*0.5*0.4 + h*0.02\"},{\"action\":\"close\"}]},{\"lineStyle\":{\"lineWidth\":0},\"fillStyle\":{\"type\":\"none\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"close\"}]}]";			
			nodeExtension.setPath(JSONArray.parseArray(path));

			JSONArray resizeDir = new JSONArray();
			resizeDir.add("tl");
			resizeDir.add("tr");
			resizeDir.add("br");
			resizeDir.add("bl");
			nodeExtension.setResizeDir(resizeDir);
			
			// The label box starts 35 left of the shape and 50 below its top, and is 120 wide. For
			// a 50 by 50 gateway it spans x -35 to 85, reaching 35 beyond each side, and starts
			// just below the bottom edge.
			JSONObject textBlock = new JSONObject();
			textBlock.put("x", -35);
			textBlock.put("y", 50);
			textBlock.put("w", 120);
			textBlock.put("h", 30);
			nodeExtension.setTextBlock(textBlock);
			
			JSONObject shapeStyle = new JSONObject();
			shapeStyle.put("alpha", 1);
			nodeExtension.setShapeStyle(shapeStyle);
			
			nodeExtension.setChildrenElement(new ArrayList<String>());
			nodeExtension.setParentId(tProcess.getId());
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType("exclusiveGateway");
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);
			
			bpmnShapeModel.setNodeExtension(nodeExtension);
			
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
			
			ElementSchema elementSchema = new ElementSchema();
			elementSchema.setLocked(false);
			elementSchema.setGroup("");
			
			// Same props as the call activity: offset DI position, DI size, zindex 1 and angle 0.
			JSONObject props = new JSONObject();
			props.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			props.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			props.put("w", bpmnShape.getBounds().getWidth());
			props.put("h", bpmnShape.getBounds().getHeight());
			props.put("zindex", 1);
			props.put("angle", 0);
			elementSchema.setProps(props);
			
			// orderIndex is 0 for the gateways and the group, and 1 for the call activity and both
			// linker kinds.
			elementSchema.setOrderIndex(0);
			
			elementSchema.setDefultLine("");
			
			elementSchema.setBpmnName("exclusiveGateway");
			elementSchema.setTitle(tExclusiveGateway.getName());
			elementSchema.setText(tExclusiveGateway.getName());
			elementSchema.setName("exclusiveGateway");
			
			String fontStyle = "{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\",\"vAlign\":\"middle\",\"orientation\":\"vertical\"}";
			elementSchema.setFontStyle(JSONObject.parseObject(fontStyle));
			
			String lineStyle = "{\"lineWidth\":2,\"lineColor\":\"11,108,195\",\"lineStyle\":\"solid\"}";
			elementSchema.setLineStyle(JSONObject.parseObject(lineStyle));
			
			//dataAttributes
			JSONArray dataAttributes = new JSONArray();
			
			JSONObject nameJO = new JSONObject();
			nameJO.put("name", "Name");
			nameJO.put("type", "string");
			nameJO.put("value", "");
			nameJO.put("category", "default");
			nameJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(nameJO);
			
			JSONObject documentationJO = new JSONObject();
			documentationJO.put("name", "documentation");
			documentationJO.put("type", "string");
			documentationJO.put("value", "");
			documentationJO.put("category", "default");
			documentationJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(documentationJO);
			
			JSONObject AWSPropertiesJO= new JSONObject();
			AWSPropertiesJO.put("name", "AWSProperties");
			AWSPropertiesJO.put("type", "string");
			AWSPropertiesJO.put("value", "");
			AWSPropertiesJO.put("category", "default");
			AWSPropertiesJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(AWSPropertiesJO);
			
			// gatewayDirection is a list property. Its listItems array is parsed from a
			// one-element JSON array whose single string holds all four names separated by commas.
			JSONObject gatewayDirectionJO = new JSONObject();
			gatewayDirectionJO.put("name", "gatewayDirection");
			gatewayDirectionJO.put("type", "list");
			gatewayDirectionJO.put("value", "");
			gatewayDirectionJO.put("category", "default");
			gatewayDirectionJO.put("listItems",
					JSONArray.parseArray("[\"Unspecified,Converging,Diverging,Mixed\"]"));
			gatewayDirectionJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(gatewayDirectionJO);
			
			// The default property starts empty; the gateway's own default attribute is not read
			// here.
			JSONObject defaultJO = new JSONObject();
			defaultJO.put("name", "default");
			defaultJO.put("type", "string");
			defaultJO.put("value", "");
			defaultJO.put("category", "default");
			defaultJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(defaultJO);
			
			elementSchema.setDataAttributes(dataAttributes);
			
			bpmnShapeModel.setSchema(elementSchema);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
		}else{
			throw new Exception("id不唯一："+id);
		}
	}

	/**
	 * 更新并行网关
	 * 
	 * @param tFlowElement
	 */
	private void updateParallelGatewayDI(TFlowElement tFlowElement,TProcess tProcess,TDefinitions tDefinitions)
			throws Exception{
		// Identical to the exclusive gateway apart from the middle drawing layer and the node type
		// parallelGateway.
		TParallelGateway tParallelGateway = (TParallelGateway)tFlowElement;
		String id = tParallelGateway.getId();
		BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
		if(bpmnShapes!=null&&bpmnShapes.length==1){
			BPMNShape bpmnShape = bpmnShapes[0];
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			
			NodeExtension nodeExtension = new NodeExtension();
			String anchors = "[{\"x\":\"w/2\",\"y\":\"0\"},{\"x\":\"w/2\",\"y\":\"h\"},{\"x\":\"0\",\"y\":\"h/2\"},{\"x\":\"w\",\"y\":\"h/2\"}]";
			nodeExtension.setAnchors(JSONArray.parseArray(anchors));
			
			JSONObject attribute = new JSONObject();
			attribute.put("container", false);
			attribute.put("visible", true);
			attribute.put("rotatable", false);
			attribute.put("linkable", true);
			attribute.put("markerOffset", 5);
			attribute.put("editable", true);
			
			nodeExtension.setAttribute(attribute);
			
			nodeExtension.setCategory("bpmn");
			
			nodeExtension.setChildren(new JSONArray());
			
			String fillStyle = "{\"type\":\"gradient\",\"color\":\"255,255,255\",\"gradientType\":\"linear\",\"beginColor\":\"157,215,237\",\"endColor\":\"137,157,192\",\"angle\":0}";
			nodeExtension.setFillStyle(JSONObject.parseObject(fillStyle));
			
			nodeExtension.setGroupName("bpmnGateway");
			
			nodeExtension.setLink("");
			
			nodeExtension.setParent("");
			
			// The middle layer draws a plus sign. A vertical bar of half-thickness min(w,h)*0.04
			// spans h/4 above and below the centre, followed by a horizontal bar of the same
			// thickness spanning w/4 either side. Example for a 40 by 40 gateway: the vertical bar
			// covers x 18.4 to 21.6 and y 10 to 30.
			String path = "[{\"lineStyle\":{\"lineStyle\":\"solid\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"close\"}]},{\"lineStyle\":{\"lineWidth\":0,\"lineStyle\":\"solid\"},\"fillStyle\":{\"type\":\"solid\",\"color\":\"11,108,195\"},\"actions\":[{\"action\":\"move\",\"x\":\"w*0.5 - Math.min(w,h)*0.04\",\"y\":\"h*0.5 - h*0.5*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5 - Math.min(w,h)*0.04\",\"y\":\"h*0.5 + h*0.5*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5 + Math.min(w,h)*0.04\",\"y\":\"h*0.5 + h*0.5*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5 + Math.min(w,h)*0.04\",\"y\":\"h*0.5 - h*0.5*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5 - Math.min(w,h)*0.04\",\"y\":\"h*0.5 - h*0.5*0.5\"},{\"action\":\"close\"},{\"action\":\"move\",\"x\":\"w*0.5 - w*0.5*0.5\",\"y\":\"h*0.5 - Math.min(w,h)*0.04\"},{\"action\":\"line\",\"x\":\"w*0.5 - w*0.5*0.5\",\"y\":\"h*0.5 + Math.min(w,h)*0.04\"},{\"action\":\"line\",\"x\":\"w*0.5 + w*0.5*0.5\",\"y\":\"h*0.5 + Math.min(w,h)*0.04\"},{\"action\":\"line\",\"x\":\"w*0.5 + w*0.5*0.5\",\"y\":\"h*0.5 - Math.min(w,h)*0.04\"},{\"action\":\"line\",\"x\":\"w*0.5 - w*0.5*0.5\",\"y\":\"h*0.5 - Math.min(w,h)*0.04\"},{\"action\":\"close\"}]},{\"lineStyle\":{\"lineWidth\":0},\"fillStyle\":{\"type\":\"none\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"close\"}]}]";			
			nodeExtension.setPath(JSONArray.parseArray(path));

			JSONArray resizeDir = new JSONArray();
			resizeDir.add("tl");
			resizeDir.add("tr");
			resizeDir.add("br");
			resizeDir.add("bl");
			nodeExtension.setResizeDir(resizeDir);
			
			JSONObject textBlock = new JSONObject();
			textBlock.put("x", -35);
			textBlock.put("y", 50);
			textBlock.put("w", 120);
			textBlock.put("h", 30);
			nodeExtension.setTextBlock(textBlock);
			
			JSONObject shapeStyle = new JSONObject();
			shapeStyle.put("alpha", 1);
			nodeExtension.setShapeStyle(shapeStyle);
			
			nodeExtension.setChildrenElement(new ArrayList<String>());
			nodeExtension.setParentId(tProcess.getId());
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType("parallelGateway");
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);
			
			bpmnShapeModel.setNodeExtension(nodeExtension);
			
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
			
			ElementSchema elementSchema = new ElementSchema();
			elementSchema.setLocked(false);
			elementSchema.setGroup("");
			
			JSONObject props = new JSONObject();
			props.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			props.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			props.put("w", bpmnShape.getBounds().getWidth());
			props.put("h", bpmnShape.getBounds().getHeight());
			props.put("zindex", 1);
			props.put("angle", 0);
			elementSchema.setProps(props);
			
			elementSchema.setOrderIndex(0);
			
			elementSchema.setDefultLine("");
			
			elementSchema.setBpmnName("parallelGateway");
			elementSchema.setTitle(tParallelGateway.getName());
			elementSchema.setText(tParallelGateway.getName());
			elementSchema.setName("parallelGateway");
			
			String fontStyle = "{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\",\"vAlign\":\"middle\",\"orientation\":\"vertical\"}";
			elementSchema.setFontStyle(JSONObject.parseObject(fontStyle));
			
			String lineStyle = "{\"lineWidth\":2,\"lineColor\":\"11,108,195\",\"lineStyle\":\"solid\"}";
			elementSchema.setLineStyle(JSONObject.parseObject(lineStyle));
			
			//dataAttributes
			JSONArray dataAttributes = new JSONArray();
			
			JSONObject nameJO = new JSONObject();
			nameJO.put("name", "Name");
			nameJO.put("type", "string");
			nameJO.put("value", "");
			nameJO.put("category", "default");
			nameJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(nameJO);
			
			JSONObject documentationJO = new JSONObject();
			documentationJO.put("name", "documentation");
			documentationJO.put("type", "string");
			documentationJO.put("value", "");
			documentationJO.put("category", "default");
			documentationJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(documentationJO);
			
			JSONObject AWSPropertiesJO= new JSONObject();
			AWSPropertiesJO.put("name", "AWSProperties");
			AWSPropertiesJO.put("type", "string");
			AWSPropertiesJO.put("value", "");
			AWSPropertiesJO.put("category", "default");
			AWSPropertiesJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(AWSPropertiesJO);
			
			JSONObject gatewayDirectionJO = new JSONObject();
			gatewayDirectionJO.put("name", "gatewayDirection");
			gatewayDirectionJO.put("type", "list");
			gatewayDirectionJO.put("value", "");
			gatewayDirectionJO.put("category", "default");
			gatewayDirectionJO.put("listItems",
					JSONArray.parseArray("[\"Unspecified,Converging,Diverging,Mixed\"]"));
			gatewayDirectionJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(gatewayDirectionJO);
			
			JSONObject defaultJO = new JSONObject();
			defaultJO.put("name", "default");
			defaultJO.put("type", "string");
			defaultJO.put("value", "");
			defaultJO.put("category", "default");
			defaultJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(defaultJO);
			
			elementSchema.setDataAttributes(dataAttributes);
			
			bpmnShapeModel.setSchema(elementSchema);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
		}else{
			throw new Exception("id不唯一："+id);
		}
	}

	/**
	 * 复杂网关,事件网关
	 * 
	 * @param tFlowElement
	 */
	private void updateGatewayDI(TFlowElement tFlowElement,TProcess tProcess, TDefinitions tDefinitions)
			throws Exception{
		// Complex and event-based gateways use templates, named complex-gateway and
		// eventbased-gateway through getFileName.
		String noteType = "";
		if (tFlowElement instanceof TComplexGateway) {
			noteType = "complexGateway";
		} else if (tFlowElement instanceof TEventBasedGateway) {
			noteType = "eventBasedGateway";
		}

		if (UtilString.isEmpty(noteType)) {
			throw new AWSForbiddenException("存在AWS引擎不支持的图形");
		}

		String id = tFlowElement.getId();
		BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");

		if(bpmnShapes!=null&&bpmnShapes.length==1){
			BPMNShape bpmnShape = bpmnShapes[0];
			Map<String, Object> tags = new HashMap<String, Object>();
			tags.put("uuid", id);
			tags.put("title", tFlowElement.getName());
			tags.put("no", "0");
			tags.put("AWSProperties", "");
			tags.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			tags.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			String jsonStr = BpmnTemplateHelper.getComponentJsonFromBPMNImpTemplate(getFileName(noteType), tags);
			JSONObject jsonObject = JSONObject.parseObject(jsonStr);
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			NodeExtension nodeExtension = new NodeExtension();
			Object obj = JSONObject.toJavaObject(jsonObject, NodeExtension.class);
			if(obj!=null&&obj instanceof NodeExtension){
				nodeExtension = (NodeExtension)obj;
			}
			nodeExtension.setChildrenElement(new ArrayList<String>());
			nodeExtension.setParentId(tProcess.getId());
			// The BPMN name is also written as the node text, which the task and event methods
			// here do not do.
			nodeExtension.setText(tFlowElement.getName());
			
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType(noteType);
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);

			bpmnShapeModel.setNodeExtension(nodeExtension);
			bpmnShapeModel.setSchema(nodeExtension);
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
		}else{
			throw new Exception("id不唯一："+id);
		}
	}

	/**
	 * 更新包容网关
	 * 
	 * @param tFlowElement
	 */
	private void updateInclusiveGatewayDI(TFlowElement tFlowElement,TProcess tProcess, TDefinitions tDefinitions)
			throws Exception{
		// Same field-by-field build as the other two inline gateways, with an ellipse inside the
		// diamond, zindex 2 instead of 1, and the id printed to standard output at the end.
		TInclusiveGateway tInclusiveGateway = (TInclusiveGateway) tFlowElement;
		String id = tInclusiveGateway.getId();
		BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
		if(bpmnShapes!=null&&bpmnShapes.length==1){
			BPMNShape bpmnShape = bpmnShapes[0];
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			
			NodeExtension nodeExtension = new NodeExtension();
			String anchors = "[{\"x\":\"w/2\",\"y\":\"0\"},{\"x\":\"w/2\",\"y\":\"h\"},{\"x\":\"0\",\"y\":\"h/2\"},{\"x\":\"w\",\"y\":\"h/2\"}]";
			nodeExtension.setAnchors(JSONArray.parseArray(anchors));
			
			JSONObject attribute = new JSONObject();
			attribute.put("container", false);
			attribute.put("visible", true);
			attribute.put("rotatable", false);
			attribute.put("linkable", true);
			attribute.put("markerOffset", 5);
			attribute.put("editable", true);
			
			nodeExtension.setAttribute(attribute);
			
			nodeExtension.setCategory("bpmn");
			
			nodeExtension.setChildren(new JSONArray());
			
			String fillStyle = "{\"type\":\"gradient\",\"color\":\"255,255,255\",\"gradientType\":\"linear\",\"beginColor\":\"157,215,237\",\"endColor\":\"137,157,192\",\"angle\":0}";
			nodeExtension.setFillStyle(JSONObject.parseObject(fillStyle));
			
			nodeExtension.setGroupName("bpmnGateway");
			
			nodeExtension.setLink("");
			
			nodeExtension.setParent("");
			
			// The middle layer is an ellipse made of two cubic curves between (w/4, h/2) and
			// (3w/4, h/2), with control points h/3 above and below the centre. It has a solid
			// outline and a solid fill. Example for 40 by 40: the curves run from (10,20) to
			// (30,20) with control points at y 6.67 and 33.33.
			String path = "[{\"lineStyle\":{\"lineStyle\":\"solid\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"close\"}]},{\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"11,108,195\"},\"fillStyle\":{\"type\":\"solid\",\"color\":\"193,214,230\"},\"actions\":[{\"action\":\"move\",\"x\":\"w*0.5 - w*0.25\",\"y\":\"h*0.5\"},{\"action\":\"curve\",\"x1\":\"w*0.5 - w*0.25\",\"y1\":\"h*0.5 - h*2/3*0.5\",\"x2\":\"w*0.5 + w*0.25\",\"y2\":\"h*0.5 - h*2/3*0.5\",\"x\":\"w*0.5 + w*0.25\",\"y\":\"h*0.5\"},{\"action\":\"curve\",\"x1\":\"w*0.5 + w*0.25\",\"y1\":\"h*0.5 + h*2/3*0.5\",\"x2\":\"w*0.5 - w*0.25\",\"y2\":\"h*0.5 + h*2/3*0.5\",\"x\":\"w*0.5 - w*0.25\",\"y\":\"h*0.5\"},{\"action\":\"close\"}]},{\"lineStyle\":{\"lineWidth\":0},\"fillStyle\":{\"type\":\"none\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h*0.5\"},{\"action\":\"line\",\"x\":\"w*0.5\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"0\",\"y\":\"h*0.5\"},{\"action\":\"close\"}]}]";			
			nodeExtension.setPath(JSONArray.parseArray(path));

			JSONArray resizeDir = new JSONArray();
			resizeDir.add("tl");
			resizeDir.add("tr");
			resizeDir.add("br");
			resizeDir.add("bl");
			nodeExtension.setResizeDir(resizeDir);
			
			JSONObject textBlock = new JSONObject();
			textBlock.put("x", -35);
			textBlock.put("y", 50);
			textBlock.put("w", 120);
			textBlock.put("h", 30);
			nodeExtension.setTextBlock(textBlock);
			
			JSONObject shapeStyle = new JSONObject();
			shapeStyle.put("alpha", 1);
			nodeExtension.setShapeStyle(shapeStyle);
			
			nodeExtension.setChildrenElement(new ArrayList<String>());
			nodeExtension.setParentId(tProcess.getId());
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType("inclusiveGateway");
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);
			
			bpmnShapeModel.setNodeExtension(nodeExtension);
			
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
			
			ElementSchema elementSchema = new ElementSchema();
			elementSchema.setLocked(false);
			elementSchema.setGroup("");
			
			JSONObject props = new JSONObject();
			props.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			props.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			props.put("w", bpmnShape.getBounds().getWidth());
			props.put("h", bpmnShape.getBounds().getHeight());
			// zindex 2 here, while the exclusive and parallel gateways use 1.
			props.put("zindex", 2);
			props.put("angle", 0);
			elementSchema.setProps(props);
			
			elementSchema.setOrderIndex(0);
			
			elementSchema.setDefultLine("");
			
			elementSchema.setBpmnName("inclusiveGateway");
			elementSchema.setTitle(tInclusiveGateway.getName());
			elementSchema.setText(tInclusiveGateway.getName());
			elementSchema.setName("inclusiveGateway");
			
			String fontStyle = "{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\",\"vAlign\":\"middle\",\"orientation\":\"vertical\"}";
			elementSchema.setFontStyle(JSONObject.parseObject(fontStyle));
			
			String lineStyle = "{\"lineWidth\":2,\"lineColor\":\"11,108,195\",\"lineStyle\":\"solid\"}";
			elementSchema.setLineStyle(JSONObject.parseObject(lineStyle));
			
			//dataAttributes
			JSONArray dataAttributes = new JSONArray();
			
			JSONObject nameJO = new JSONObject();
			nameJO.put("name", "Name");
			nameJO.put("type", "string");
			nameJO.put("value", "");
			nameJO.put("category", "default");
			nameJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(nameJO);
			
			JSONObject documentationJO = new JSONObject();
			documentationJO.put("name", "documentation");
			documentationJO.put("type", "string");
			documentationJO.put("value", "");
			documentationJO.put("category", "default");
			documentationJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(documentationJO);
			
			JSONObject AWSPropertiesJO= new JSONObject();
			AWSPropertiesJO.put("name", "AWSProperties");
			AWSPropertiesJO.put("type", "string");
			AWSPropertiesJO.put("value", "");
			AWSPropertiesJO.put("category", "default");
			AWSPropertiesJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(AWSPropertiesJO);
			
			JSONObject gatewayDirectionJO = new JSONObject();
			gatewayDirectionJO.put("name", "gatewayDirection");
			gatewayDirectionJO.put("type", "list");
			gatewayDirectionJO.put("value", "");
			gatewayDirectionJO.put("category", "default");
			gatewayDirectionJO.put("listItems",
					JSONArray.parseArray("[\"Unspecified,Converging,Diverging,Mixed\"]"));
			gatewayDirectionJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(gatewayDirectionJO);
			
			JSONObject defaultJO = new JSONObject();
			defaultJO.put("name", "default");
			defaultJO.put("type", "string");
			defaultJO.put("value", "");
			defaultJO.put("category", "default");
			defaultJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(defaultJO);
			
			elementSchema.setDataAttributes(dataAttributes);
			
			bpmnShapeModel.setSchema(elementSchema);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
			
			System.out.println("tInclusiveGateway_____Id:"+ tInclusiveGateway.getId());
		}else{
			throw new Exception("id不唯一："+id);
		}
	}

	
	
	/**
     * 根据当前点计算指向哪个边（id）,决定旋转角度
     */
    private double generateAngle(double x, double y, String id, TDefinitions tDefinitions) throws Exception {
        // Finds which side of the shape named by id a point lies nearest, using the Manhattan
        // distance to the midpoint of each side, and returns the angle for that side. x and y must
        // be raw DI coordinates, because the shape bounds are read without offsets.
        double n_x, n_y;
        XmlObject[] xmlObjects=tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
        // A referenced id with no DI shape yields angle 0 instead of an error, so the linker end
        // still gets a direction.
        if(xmlObjects==null||xmlObjects.length==0){
        	return 0;
        }
        BPMNShape[] bpmnShapes = (BPMNShape[])xmlObjects;
        if(bpmnShapes==null||bpmnShapes.length!=1){
        	throw new Exception("id不唯一："+id);
        }
        BPMNShape bpmnShape = bpmnShapes[0];
        //左上角位置
        n_x = bpmnShape.getBounds().getX();
        n_y = bpmnShape.getBounds().getY();
        // The angles are 0, π/2, π and 3π/2 as floats, in the same order as the midpoints below:
        // left, top, right, bottom.
        double[] angleArr = {0, 1.5707964, 3.1415927, 4.7123891};
        List< SimpleEntry<Double, Double> > coord = new ArrayList< SimpleEntry<Double, Double> >();
        coord.add(new SimpleEntry<Double, Double>(n_x, n_y + bpmnShape.getBounds().getHeight()/ 2.0));
        coord.add(new SimpleEntry<Double, Double>(n_x + bpmnShape.getBounds().getWidth()/ 2.0, n_y));
        coord.add(new SimpleEntry<Double,Double>(n_x + bpmnShape.getBounds().getWidth(), n_y + bpmnShape.getBounds().getHeight()/ 2.0));
        coord.add(new SimpleEntry<Double,Double>(n_x + bpmnShape.getBounds().getWidth()/ 2.0, n_y + bpmnShape.getBounds().getHeight()));
        // The start distance of 100000000 only has to exceed any real distance. The strict
        // less-than keeps the earlier side on ties, so a point equally near the left and top
        // midpoints gets angle 0.
        double temp, distance = 100000000;
        int index = 0;
 
        // Example: bounds x 100, y 50, w 100, h 80 give the midpoints (100,90), (150,50), (200,90)
        // and (150,130). For the point (200,95) the distances are 105, 95, 5 and 85, so index 2
        // wins and the result is 3.1415927.
        for (int i = 0; i < 4; i++) {
            temp = Math.abs(x - coord.get(i).getKey())+ Math.abs(y - coord.get(i).getValue());
            if (temp < distance) {
                index = i;
                distance = temp;
            }
        }
        return angleArr[index];
    }

	/**
	 * 更新连接线
	 * 
	 * @param tFlowElement
	 */
	public void updateSequenceFlowDI(TFlowElement tFlowElement,TProcess tProcess, TDefinitions tDefinitions)
			throws Exception{
		// Turns one sequence flow's DI edge into a broken-line linker. All work below sits in a
		// try block whose catch only prints the stack trace. A missing or duplicated edge, an
		// empty waypoint list or a failing handler call therefore never reaches the caller despite
		// the throws clause, and the flow gets no editor data.
		double  angle = 0;
		TSequenceFlow tSequenceFlow = (TSequenceFlow)tFlowElement;
		String sequenceFlowId = tSequenceFlow.getId();
		try {
		// Edges are matched by bpmnElement on BPMNEdge rather than BPMNShape. Zero matches throw
		// into the catch below instead of returning as associations do.
		BPMNEdge[] bpmnEdges = (BPMNEdge[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNEdge[@bpmnElement='"+sequenceFlowId+"']");
		if(bpmnEdges==null||bpmnEdges.length!=1){
			throw new Exception("id不唯一："+sequenceFlowId);
		}
		BPMNEdge bpmnEdge = bpmnEdges[0];
		BPMNEdgeModel bpmnEdgeModel = new BPMNEdgeModel();
		
		LinkerExtension linkerExtension = new LinkerExtension();
		
		JSONObject fromJO = new JSONObject();
		// The first waypoint becomes the start of the linker. Its angle comes from generateAngle
		// on the raw waypoint and the source node's shape, and sourceRef is used as a plain string
		// id.
		fromJO.put("x",bpmnEdge.getWaypointArray()[0].getX() + this.offsetCanvasX);
		fromJO.put("y", bpmnEdge.getWaypointArray()[0].getY() +this.offsetCanvasY);
        angle=generateAngle( bpmnEdge.getWaypointArray()[0].getX(),bpmnEdge.getWaypointArray()[0].getY(),tSequenceFlow.getSourceRef(),tDefinitions);
        fromJO.put("angle", angle);
        fromJO.put("id", tSequenceFlow.getSourceRef());
        
        //获取对应id，坐标，方向
        int finalIndex = bpmnEdge.getWaypointArray().length-1;
        
        // finalIndex points at the last waypoint. With one waypoint the start and end coincide;
        // with none it is -1 and the array access throws into the catch.
        JSONObject toJO = new JSONObject();
		toJO.put("id", tSequenceFlow.getTargetRef());
		toJO.put("x", bpmnEdge.getWaypointArray()[finalIndex].getX() + this.offsetCanvasX);
		toJO.put("y", bpmnEdge.getWaypointArray()[finalIndex].getY() + this.offsetCanvasY);
        angle=generateAngle( bpmnEdge.getWaypointArray()[finalIndex].getX(),bpmnEdge.getWaypointArray()[finalIndex].getY(),tSequenceFlow.getTargetRef(),tDefinitions);
		toJO.put("angle", angle);
		
		linkerExtension.setFrom(fromJO);
		linkerExtension.setTo(toJO);
		
        linkerExtension.setLinkerType("broken");
        
        JSONArray points = new JSONArray();
        // Waypoints strictly between the first and last become bend points. Example: five
        // waypoints give finalIndex 4 and bend points from indexes 1, 2 and 3; two waypoints give
        // none.
        if(finalIndex>1){
            for(int j=1;j<finalIndex;j++){
            	JSONObject bendPoint = new JSONObject();
            	bendPoint.put("x", bpmnEdge.getWaypointArray()[j].getX() + this.offsetCanvasX);
            	bendPoint.put("y", bpmnEdge.getWaypointArray()[j].getY() + this.offsetCanvasY);
            	points.add(bendPoint);
            }
        }
        
        linkerExtension.setPoints(points);
        linkerExtension.setParent("");
        linkerExtension.setChildrenElement(new ArrayList<String>());
        linkerExtension.setParentId(tProcess.getId());
		ElementNodeType elementNodeType = new ElementNodeType();
		elementNodeType.setNodeType("linker");
		elementNodeType.setName("");
		elementNodeType.setGroup("");
		linkerExtension.setElementNodeType(elementNodeType);
		
		bpmnEdgeModel.setLinkerExtension(linkerExtension);
		
		ElementSchema elementSchema = new ElementSchema();
		elementSchema.setLocked(false);
		elementSchema.setGroup("");
		
		JSONObject props = new JSONObject();
		// Sequence-flow linkers get zindex 6, compared with 1 or 2 on the inline shapes and 3 on
		// associations.
		props.put("zindex", 6);
		elementSchema.setProps(props);
		
		elementSchema.setOrderIndex(1);
		
		elementSchema.setDefultLine("");
		
		elementSchema.setBpmnName("linker");
		elementSchema.setTitle(tSequenceFlow.getName());
		elementSchema.setText(tSequenceFlow.getName());
		elementSchema.setName("linker");
		
		String fontStyle = "{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\"}";
		elementSchema.setFontStyle(JSONObject.parseObject(fontStyle));
		
		// Solid line ending in a solid arrow, with no arrow at the start.
		String lineStyle = "{\"lineWidth\":2,\"lineColor\":\"50,50,50\",\"lineStyle\":\"solid\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\"}";
		elementSchema.setLineStyle(JSONObject.parseObject(lineStyle));
		
		//dataAttributes
		JSONArray dataAttributes = new JSONArray();
		
		// The single AWSProperties attribute here has no id field, unlike the attributes built for
		// shapes.
		JSONObject AWSPropertiesJO= new JSONObject();
		AWSPropertiesJO.put("name", "AWSProperties");
		AWSPropertiesJO.put("type", "string");
		AWSPropertiesJO.put("value", "");
		AWSPropertiesJO.put("category", "default");
		dataAttributes.add(AWSPropertiesJO);
		
		elementSchema.setDataAttributes(dataAttributes);
		
		
		bpmnEdgeModel.setSchema(elementSchema);
		DefinitionsHandler definitionsHandler = new DefinitionsHandler();
		// The edge model goes to setLinkerExtension instead of setNodeExtension, and then to
		// setSchemaExtension with the same edge.
		definitionsHandler.setLinkerExtension(bpmnEdgeModel,bpmnEdge);
		
		
		definitionsHandler.setSchemaExtension(bpmnEdgeModel, bpmnEdge);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新流元素集合
	 * 
	 * @param tFlowElements
	 */
	public void updateFlowElementDI(TFlowElement[] tFlowElements,TProcess tProcess, TDefinitions tDefinitions)
			throws Exception{
		// Dispatches each flow element by runtime type in array order. A failure on one element
		// stops all later ones. A subprocess throws AWSForbiddenException, while unlisted types
		// such as start and end events or data objects pass through untouched; start and end
		// events have their own public methods. generateAngle reads DI bounds directly, so
		// sequence flows may come before their endpoint nodes in the array.
		for (TFlowElement tFlowElement : tFlowElements) {
			if (tFlowElement instanceof TTask) {
				// 用户任务、服务任务、脚本任务、人工任务、接受/发送任务、业务规则任务
				updateUserTaskDI(tFlowElement, tProcess, tDefinitions);
			}

			// Tasks go through the separate if above, and a TTask is none of the types in this
			// chain, so each task is handled once.
			if (tFlowElement instanceof TBoundaryEvent) {
				// 中间边界事件
				updateBoundaryEventDI(tFlowElement,tProcess,tDefinitions);
			} else if (tFlowElement instanceof TCallActivity) {
				// Call activities use the field-by-field builder rather than a template.
				updateCallActivityDI(tFlowElement, tProcess, tDefinitions);
			} else if (tFlowElement instanceof TExclusiveGateway) {
				updateExclusiveGatewayDI(tFlowElement,tProcess,tDefinitions);
			} else if (tFlowElement instanceof TParallelGateway) {
				updateParallelGatewayDI(tFlowElement, tProcess, tDefinitions);
			} else if (tFlowElement instanceof TComplexGateway
					|| tFlowElement instanceof TEventBasedGateway) {
				updateGatewayDI(tFlowElement, tProcess, tDefinitions);
			} else if (tFlowElement instanceof TInclusiveGateway) {
				updateInclusiveGatewayDI(tFlowElement,tProcess,tDefinitions);
			} else if (tFlowElement instanceof TIntermediateCatchEvent
					|| tFlowElement instanceof TIntermediateThrowEvent) {
				// Intermediate catch and throw events share one method that picks the template
				// from the first event definition.
				updateIntermediateEventDI(tFlowElement, tProcess, tDefinitions);
			} else if (tFlowElement instanceof TSequenceFlow) {
				// 连接线
				updateSequenceFlowDI(tFlowElement, tProcess, tDefinitions);
			} else if (tFlowElement instanceof TSubProcess) {
				throw new AWSForbiddenException("存在AWS引擎不支持的图形["
						+ tFlowElement.getName() + "]");
			} 
		}
	}


	private void updateIntermediateEventDI(TFlowElement tFlowElement,TProcess tProcess, TDefinitions tDefinitions)
			throws Exception {
		// noteType is the generic catch or throw type stored as the node type, while fileNameType,
		// chosen below, selects the concrete template.
		String noteType = "intermediateCatchEvent";
		if (tFlowElement instanceof TIntermediateThrowEvent) {
			noteType = "intermediateThrowingEvent";
		}

		if (UtilString.isEmpty(noteType)) {
			throw new AWSForbiddenException("存在AWS引擎不支持的图形");
		}

		String id = tFlowElement.getId();
		BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
		if(bpmnShapes!=null&&bpmnShapes.length==1){
			BPMNShape bpmnShape = bpmnShapes[0];
			Map<String, Object> tags = new HashMap<String, Object>();
			tags.put("uuid", id);
			tags.put("title", tFlowElement.getName());
			tags.put("no", "0");
			tags.put("AWSProperties", "");
			tags.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			tags.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			String fileNameType = "";
			TEventDefinition[] eventDefinitionArray = null;
			if(tFlowElement instanceof TIntermediateCatchEvent){
				eventDefinitionArray =((TIntermediateCatchEvent)tFlowElement).getEventDefinitionArray();
			}else if(tFlowElement instanceof TIntermediateThrowEvent){
				eventDefinitionArray =((TIntermediateThrowEvent)tFlowElement).getEventDefinitionArray();
			}
			// An intermediate event with no event definition at all is rejected before any
			// template work, for catch and throw events alike.
			if (eventDefinitionArray.length == 0) {
				throw new AWSForbiddenException("AWS引擎不支持无类型的捕获事件");
			}else{
				// The first definition decides: a supported kind sets fileNameType and breaks, and
				// anything else, link definitions included, throws, so later definitions are never
				// read. Catch events support timer, message and signal; throw events support
				// message, signal and compensate. Example: a throw event whose first definition is
				// a timer throws even when a message definition follows.
				for(TEventDefinition tEventDefinition:eventDefinitionArray){
					if(noteType.equals("intermediateCatchEvent")){
						if(tEventDefinition instanceof TTimerEventDefinition){
							fileNameType = "timerIntermediateCatchEvent";
							break;
						}else if(tEventDefinition instanceof TMessageEventDefinition){
							fileNameType = "messageIntermediateCatchEvent";
							break;
						}else if(tEventDefinition instanceof TSignalEventDefinition){
							fileNameType = "signalIntermediateCatchEvent";
							break;
						}else if(tEventDefinition instanceof TLinkEventDefinition){
							throw new AWSForbiddenException("存在AWS引擎不支持的图形["
									+tFlowElement.getName() + "]");
						}else{
							throw new AWSForbiddenException("存在AWS引擎不支持的图形["
									+tFlowElement.getName() + "]");
						}
					}else{
						if(noteType.equals("intermediateThrowingEvent")){
							if(tEventDefinition instanceof TMessageEventDefinition){
								fileNameType = "messageIntermediateThrowingEvent";
								break;
							}else if(tEventDefinition instanceof TSignalEventDefinition){
								fileNameType = "signalIntermediateThrowingEvent";
								break;
							}else if(tEventDefinition instanceof TCompensateEventDefinition){
								fileNameType = "compensateIntermediateThrowingEvent";
								break;
							}else if(tEventDefinition instanceof TLinkEventDefinition){
								throw new AWSForbiddenException("存在AWS引擎不支持的图形["
										+tFlowElement.getName() + "]");
							}else{
								throw new AWSForbiddenException("存在AWS引擎不支持的图形["
										+tFlowElement.getName() + "]");
							}
						}
					}
					
				}
			}
			// fileNameType feeds getFileName while the stored node type stays generic. A timer
			// catch event is thus saved as intermediateCatchEvent but built from the
			// timer-intermediate-catch-event template.
			if(UtilString.isNotEmpty(fileNameType)){
				String jsonStr = BpmnTemplateHelper.getComponentJsonFromBPMNImpTemplate(getFileName(fileNameType), tags);
				JSONObject jsonObject = JSONObject.parseObject(jsonStr);
				BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
				NodeExtension nodeExtension = new NodeExtension();
				Object obj = JSONObject.toJavaObject(jsonObject, NodeExtension.class);
				if(obj!=null&&obj instanceof NodeExtension){
					nodeExtension = (NodeExtension)obj;
				}
				nodeExtension.setChildrenElement(new ArrayList<String>());
				nodeExtension.setParentId(tProcess.getId());
				ElementNodeType elementNodeType = new ElementNodeType();
				elementNodeType.setNodeType(noteType);
				elementNodeType.setName("");
				elementNodeType.setGroup("");
				nodeExtension.setElementNodeType(elementNodeType);

				bpmnShapeModel.setNodeExtension(nodeExtension);
				bpmnShapeModel.setSchema(nodeExtension);
				DefinitionsHandler definitionsHandler = new DefinitionsHandler();
				definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
				definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
			}
		}else{
			throw new Exception("id不唯一："+id);
		}

	}

	@SuppressWarnings("unused")
	private void updateIntermediateThrowEventDI(TFlowElement tFlowElement,
			TProcess tProcess, TDefinitions tDefinitions) throws Exception  {
	}

	/**
	 * 注释
	 * 
	 * @param tArtifact
	 */
	public void updateTextAnnotationDI(TArtifact tArtifact, TProcess tProcess,
			TDefinitions tDefinitions) throws Exception{
		// For text annotations a missing DI shape is an error raised as AWSForbiddenException;
		// when the annotation has a text child, that text is used in the message.
		TTextAnnotation tTextAnnotation = (TTextAnnotation) tArtifact;
		String noteType = "textAnnotation";

		if (UtilString.isEmpty(noteType)) {
			throw new AWSForbiddenException("存在AWS引擎不支持的图形");
		}

		String id = tArtifact.getId();
		BPMNShape bpmnShape =null;
		XmlObject[] xmlObjects = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
		if(xmlObjects==null||xmlObjects.length<=0){
			// 图形信息不存在
			TText tText = tTextAnnotation.getText();
			if(tText!=null){
				// The cursor selects $this on the text element and moves onto that selection, so
				// getTextValue returns the text content of the text element itself.
				XmlCursor selectionCursor = tText.newCursor();
				selectionCursor.selectPath(
						"declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
				selectionCursor.toNextSelection();
				throw new AWSForbiddenException(selectionCursor.getTextValue() + "的图形信息不存在");
			}
			throw new AWSForbiddenException("注释的图形信息不存在");
		}else{
			// Several matching shapes give the 'id不唯一' Exception, and exactly one continues.
			BPMNShape[] bpmnShapes =(BPMNShape[])xmlObjects;
			//图形信息存在
			if(bpmnShapes!=null&&bpmnShapes.length==1){
				bpmnShape =  bpmnShapes[0];
				// Without a text child the title stays the empty string.
				String title ="";
				TText tText = tTextAnnotation.getText();
				if(tText!=null){
					XmlCursor selectionCursor = tText.newCursor();
					selectionCursor.selectPath(
							"declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
					selectionCursor.toNextSelection();
					title = selectionCursor.getTextValue();	
				}
				
				Map<String, Object> tags = new HashMap<String, Object>();
				tags.put("uuid", id);
				// The annotation's text, not a name attribute, becomes the template title.
				tags.put("title", title);
				tags.put("no", "0");
				tags.put("AWSProperties", "");
				tags.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
				tags.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
				String jsonStr = BpmnTemplateHelper
						.getComponentJsonFromBPMNImpTemplate(getFileName(noteType), tags);
				JSONObject jsonObject = JSONObject.parseObject(jsonStr);
				BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
				NodeExtension nodeExtension = new NodeExtension();
				Object obj = JSONObject.toJavaObject(jsonObject, NodeExtension.class);
				if(obj!=null&&obj instanceof NodeExtension){
					nodeExtension = (NodeExtension)obj;
				}
				nodeExtension.setChildrenElement(new ArrayList<String>());
				nodeExtension.setParentId(tProcess.getId());
				ElementNodeType elementNodeType = new ElementNodeType();
				elementNodeType.setNodeType(noteType);
				elementNodeType.setName("");
				elementNodeType.setGroup("");
				nodeExtension.setElementNodeType(elementNodeType);

				bpmnShapeModel.setNodeExtension(nodeExtension);
				bpmnShapeModel.setSchema(nodeExtension);
				DefinitionsHandler definitionsHandler = new DefinitionsHandler();
				definitionsHandler.setNodeExtension(bpmnShapeModel, bpmnShape);
				definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
			}else{
				throw new Exception("id不唯一："+id);
			}
		}
		
		
		
	}

	public void updateGroupDI(TArtifact tArtifact, TProcess tProcess,
			TDefinitions tDefinitions) throws Exception {
		// Groups are built field by field in code like the gateways. The shape is a rounded
		// rectangle with corner radius 4, drawn dashed with no fill and a 180 by 140 label box.
		// Title and text are the fixed string 组, and the group name is the literal string "null".
		TGroup tGroup = (TGroup) tArtifact;
		String id = tGroup.getId();
		BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
		if(bpmnShapes!=null&&bpmnShapes.length==1){
			BPMNShape bpmnShape = bpmnShapes[0];
			BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
			
			NodeExtension nodeExtension = new NodeExtension();
			String anchors = "[{\"x\":\"w/2\",\"y\":\"0\"},{\"x\":\"w/2\",\"y\":\"h\"},{\"x\":\"0\",\"y\":\"h/2\"},{\"x\":\"w\",\"y\":\"h/2\"}]";
			nodeExtension.setAnchors(JSONArray.parseArray(anchors));
			
			JSONObject attribute = new JSONObject();
			attribute.put("container", false);
			attribute.put("visible", true);
			attribute.put("rotatable", false);
			attribute.put("linkable", true);
			attribute.put("markerOffset", 5);
			attribute.put("editable", true);
			
			nodeExtension.setAttribute(attribute);
			
			nodeExtension.setCategory("bpmn");
			
			nodeExtension.setChildren(new JSONArray());
			
			String fillStyle = "{\"type\":\"solid\",\"color\":\"255,255,255\"}";
			nodeExtension.setFillStyle(JSONObject.parseObject(fillStyle));
			
			nodeExtension.setGroupName("null");
			
			nodeExtension.setLink("");
			
			nodeExtension.setParent("");
			
			String path = "[{\"lineStyle\":{\"lineWidth\":2,\"lineStyle\":\"dashed\"},\"fillStyle\":{\"type\":\"none\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"4\"},{\"action\":\"quadraticCurve\",\"x1\":\"0\",\"y1\":\"0\",\"x\":\"4\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w-4\",\"y\":\"0\"},{\"action\":\"quadraticCurve\",\"x1\":\"w\",\"y1\":\"0\",\"x\":\"w\",\"y\":\"4\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h-4\"},{\"action\":\"quadraticCurve\",\"x1\":\"w\",\"y1\":\"h\",\"x\":\"w-4\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"4\",\"y\":\"h\"},{\"action\":\"quadraticCurve\",\"x1\":\"0\",\"y1\":\"h\",\"x\":\"0\",\"y\":\"h-4\"},{\"action\":\"close\"}]}]";			
			nodeExtension.setPath(JSONArray.parseArray(path));

			JSONArray resizeDir = new JSONArray();
			resizeDir.add("tl");
			resizeDir.add("tr");
			resizeDir.add("br");
			resizeDir.add("bl");
			nodeExtension.setResizeDir(resizeDir);
			
			JSONObject textBlock = new JSONObject();
			textBlock.put("x", 10);
			textBlock.put("y", 0);
			textBlock.put("w", 180);
			textBlock.put("h", 140);
			nodeExtension.setTextBlock(textBlock);
			
			JSONObject shapeStyle = new JSONObject();
			shapeStyle.put("alpha", 1);
			nodeExtension.setShapeStyle(shapeStyle);
			
			nodeExtension.setChildrenElement(new ArrayList<String>());
			nodeExtension.setParentId(tProcess.getId());
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType("group");
			elementNodeType.setName("");
			elementNodeType.setGroup("");
			nodeExtension.setElementNodeType(elementNodeType);
			
			bpmnShapeModel.setNodeExtension(nodeExtension);
			
			DefinitionsHandler definitionsHandler = new DefinitionsHandler();
			definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
			
			ElementSchema elementSchema = new ElementSchema();
			elementSchema.setLocked(false);
			elementSchema.setGroup("");
			
			JSONObject props = new JSONObject();
			// Group props keep the DI size with the offset position. Example: DI bounds (0, 0,
			// 300, 200) become x 130, y 80, w 300, h 200, with zindex 2.
			props.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
			props.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
			props.put("w", bpmnShape.getBounds().getWidth());
			props.put("h", bpmnShape.getBounds().getHeight());
			props.put("zindex", 2);
			props.put("angle", 0);
			elementSchema.setProps(props);
			
			elementSchema.setOrderIndex(0);
			
			elementSchema.setDefultLine("");
			
			elementSchema.setBpmnName("group");
			elementSchema.setTitle("组");
			elementSchema.setText("组");
			elementSchema.setName("group");
			
			String fontStyle = "{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"top\",\"vAlign\":\"left\",\"orientation\":\"vertical\"}";
			elementSchema.setFontStyle(JSONObject.parseObject(fontStyle));
			
			String lineStyle = "{\"lineWidth\":2,\"lineColor\":\"50,50,50\",\"lineStyle\":\"solid\"}";
			elementSchema.setLineStyle(JSONObject.parseObject(lineStyle));
			
			// Only three attributes here, Name, documentation and AWSProperties, each with its own
			// generated id.
			JSONArray dataAttributes = new JSONArray();
			
			JSONObject nameJO = new JSONObject();
			nameJO.put("name", "Name");
			nameJO.put("type", "string");
			nameJO.put("value", "");
			nameJO.put("category", "default");
			nameJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(nameJO);
			
			JSONObject documentationJO = new JSONObject();
			documentationJO.put("name", "documentation");
			documentationJO.put("type", "string");
			documentationJO.put("value", "");
			documentationJO.put("category", "default");
			documentationJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(documentationJO);
			
			JSONObject AWSPropertiesJO= new JSONObject();
			AWSPropertiesJO.put("name", "AWSProperties");
			AWSPropertiesJO.put("type", "string");
			AWSPropertiesJO.put("value", "");
			AWSPropertiesJO.put("category", "default");
			AWSPropertiesJO.put("id", UUIDGener.getObjectId());
			dataAttributes.add(AWSPropertiesJO);
			
			elementSchema.setDataAttributes(dataAttributes);
			
			bpmnShapeModel.setSchema(elementSchema);
			definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
			
			System.out.println("tGroup_____Id:"+ tGroup.getId());
		}else{
			throw new Exception("id不唯一："+id);
		}
	}

	/**
	 * 池
	 */
	public void updateParticipantDI(TCollaboration tCollaboration, TDefinitions tDefinitions)
			throws Exception {
		// Empty sourceForm, so each pool's orientation comes from its DI flag.
		updateParticipantDI(tCollaboration,tDefinitions,"");
	}

	public void updateParticipantDI(TCollaboration tCollaboration, TDefinitions tDefinitions,String sourceForm)
			throws Exception{
		// Every participant of the collaboration needs exactly one DI shape, and the first one
		// without it throws and leaves the rest unprocessed. Unlike lanes, pools keep their DI x,
		// y, width and height, shifted only by the canvas offsets.
		TParticipant[] tParticipants = tCollaboration.getParticipantArray();
		for (TParticipant participant : tParticipants) {
			String id = participant.getId();
			BPMNShape[] bpmnShapes = (BPMNShape[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+id+"']");
			if(bpmnShapes!=null&&bpmnShapes.length==1){
				BPMNShape bpmnShape = bpmnShapes[0];
				boolean isHorizontal = bpmnShape.getIsHorizontal();
				// horizontalPool is the starting value and also the result for a true DI flag.
				// False switches to verticalPool, and the activiti source form forces horizontal
				// again.
				String poolType = "horizontalPool";
				if (isHorizontal) {
					poolType = "horizontalPool";
				} else {
					poolType = "verticalPool";
				}
				
				if (UtilString.isNotEmpty(sourceForm) && "activiti".equals(sourceForm)) {
					poolType = "horizontalPool";
				}
				
				Map<String, Object> tags = new HashMap<String, Object>();
				tags.put("uuid", id);
				tags.put("title", participant.getName());
				tags.put("no", "0");
				tags.put("AWSProperties", "");
				// Pools pass height and width to the template along with the position; of the
				// other template-based nodes only lanes do the same.
				tags.put("h", bpmnShape.getBounds().getHeight());
				tags.put("w", bpmnShape.getBounds().getWidth());
				tags.put("x", bpmnShape.getBounds().getX()+ this.offsetCanvasX);
				tags.put("y", bpmnShape.getBounds().getY()+ this.offsetCanvasY);
				String jsonStr = BpmnTemplateHelper.getComponentJsonFromBPMNImpTemplate(poolType,
						tags);
				JSONObject jsonObject =JSONObject.parseObject(jsonStr);
				BPMNShapeModel bpmnShapeModel = new BPMNShapeModel();
				NodeExtension nodeExtension = new NodeExtension();
				Object obj = JSONObject.toJavaObject(jsonObject, NodeExtension.class);
				if(obj!=null&&obj instanceof NodeExtension){
					nodeExtension = (NodeExtension)obj;
				}
				nodeExtension.setChildrenElement(new ArrayList<String>());
				// Pools get an empty parentId, as lanes do, while flow nodes are parented to the
				// process id.
				nodeExtension.setParentId("");
				ElementNodeType elementNodeType = new ElementNodeType();
				elementNodeType.setNodeType(poolType);
				elementNodeType.setName("");
				elementNodeType.setGroup("");
				nodeExtension.setElementNodeType(elementNodeType);

				bpmnShapeModel.setNodeExtension(nodeExtension);
				DefinitionsHandler definitionsHandler = new DefinitionsHandler();
				definitionsHandler.setNodeExtension(bpmnShapeModel,bpmnShape);
				bpmnShapeModel.setSchema(nodeExtension);
				definitionsHandler.setSchemaExtension(bpmnShapeModel, bpmnShape);
			}else{
				throw new Exception("id不唯一："+id);
			}
		}
	}

	/**
	 * 关联线
	 * 
	 * @param tArtifact
	 */
	public void updateAssociationDI(TArtifact tArtifact
			, TProcess tProcess , TDefinitions tDefinitions)
			throws Exception {
		// Turns an association's DI edge into a straight linker. A missing edge returns quietly,
		// unlike sequence flows. Other failures, such as a duplicated edge, a null sourceRef or
		// targetRef, or an empty waypoint list, are caught and printed, so they never reach the
		// caller.
		double  angle = 0;
		TAssociation tAssociation = (TAssociation)tArtifact;
		String sequenceFlowId = tAssociation.getId();
		try{
		XmlObject[] xmlObjects = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNEdge[@bpmnElement='"+sequenceFlowId+"']");
		if(xmlObjects==null||xmlObjects.length==0){
			return;
		}
		BPMNEdge[] bpmnEdges = (BPMNEdge[]) xmlObjects;
		if(bpmnEdges==null||bpmnEdges.length!=1){
			throw new Exception("id不唯一："+sequenceFlowId);
		}
		BPMNEdge bpmnEdge = bpmnEdges[0];
		BPMNEdgeModel bpmnEdgeModel = new BPMNEdgeModel();
		
		LinkerExtension linkerExtension = new LinkerExtension();
		
		JSONObject fromJO = new JSONObject();
		fromJO.put("x",bpmnEdge.getWaypointArray()[0].getX() + this.offsetCanvasX);
		fromJO.put("y", bpmnEdge.getWaypointArray()[0].getY() +this.offsetCanvasY);
        // sourceRef and targetRef are QNames. Their local part is used for the DI lookup and is
        // stored as the linker end id.
        angle=generateAngle( bpmnEdge.getWaypointArray()[0].getX(),bpmnEdge.getWaypointArray()[0].getY(),tAssociation.getSourceRef().getLocalPart(),tDefinitions);
        fromJO.put("angle", angle);
        fromJO.put("id", tAssociation.getSourceRef().getLocalPart());
        
        //获取对应id，坐标，方向
        int finalIndex = bpmnEdge.getWaypointArray().length-1;
        
        // Start and end come from the first and last waypoints exactly as for sequence flows, and
        // the same rule for one or zero waypoints applies.
        JSONObject toJO = new JSONObject();
		toJO.put("id", tAssociation.getTargetRef().getLocalPart());
		toJO.put("x", bpmnEdge.getWaypointArray()[finalIndex].getX() + this.offsetCanvasX);
		toJO.put("y", bpmnEdge.getWaypointArray()[finalIndex].getY() + this.offsetCanvasY);
        angle=generateAngle( bpmnEdge.getWaypointArray()[finalIndex].getX(),bpmnEdge.getWaypointArray()[finalIndex].getY(),tAssociation.getTargetRef().getLocalPart(),tDefinitions);
		toJO.put("angle", angle);
		
		linkerExtension.setFrom(fromJO);
		linkerExtension.setTo(toJO);
		
        // Linker type normal instead of broken as for sequence flows; bend points are still copied
        // from the inner waypoints in the same way.
        linkerExtension.setLinkerType("normal");
        
        JSONArray points = new JSONArray();
        if(finalIndex>1){
            for(int j=1;j<finalIndex;j++){
            	JSONObject bendPoint = new JSONObject();
            	bendPoint.put("x", bpmnEdge.getWaypointArray()[j].getX() + this.offsetCanvasX);
            	bendPoint.put("y", bpmnEdge.getWaypointArray()[j].getY() + this.offsetCanvasY);
            	points.add(bendPoint);
            }
        }
        
        linkerExtension.setPoints(points);
        linkerExtension.setParent("");
        linkerExtension.setChildrenElement(new ArrayList<String>());
        linkerExtension.setParentId(tProcess.getId());
		ElementNodeType elementNodeType = new ElementNodeType();
		elementNodeType.setNodeType("linker");
		elementNodeType.setName("");
		elementNodeType.setGroup("");
		linkerExtension.setElementNodeType(elementNodeType);
		
		bpmnEdgeModel.setLinkerExtension(linkerExtension);
		
		ElementSchema elementSchema = new ElementSchema();
		elementSchema.setLocked(false);
		elementSchema.setGroup("");
		
		JSONObject props = new JSONObject();
		// zindex 3 here, compared with 6 for sequence-flow linkers.
		props.put("zindex", 3);
		elementSchema.setProps(props);
		
		elementSchema.setOrderIndex(1);
		
		elementSchema.setDefultLine("");
		
		elementSchema.setBpmnName("linker");
		// Associations carry no label: title and text are empty strings.
		elementSchema.setTitle("");
		elementSchema.setText("");
		elementSchema.setName("linker");
		
		String fontStyle = "{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\"}";
		elementSchema.setFontStyle(JSONObject.parseObject(fontStyle));
		
		// Dotted line with no arrowhead at either end.
		String lineStyle = "{\"lineWidth\":2,\"lineColor\":\"50,50,50\",\"lineStyle\":\"dot\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"none\"}";
		elementSchema.setLineStyle(JSONObject.parseObject(lineStyle));
		
		//dataAttributes
		JSONArray dataAttributes = new JSONArray();
		
		JSONObject AWSPropertiesJO= new JSONObject();
		AWSPropertiesJO.put("name", "AWSProperties");
		AWSPropertiesJO.put("type", "string");
		AWSPropertiesJO.put("value", "");
		AWSPropertiesJO.put("category", "default");
		dataAttributes.add(AWSPropertiesJO);
		
		elementSchema.setDataAttributes(dataAttributes);
		
		
		bpmnEdgeModel.setSchema(elementSchema);
		DefinitionsHandler definitionsHandler = new DefinitionsHandler();
		definitionsHandler.setLinkerExtension(bpmnEdgeModel,bpmnEdge);
		
		
		definitionsHandler.setSchemaExtension(bpmnEdgeModel, bpmnEdge);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateChoreographyDI(TChoreography tChoreography,
			TDefinitions tDefinitions) {
		// The first flow element of any type throws AWSForbiddenException with its name, so the
		// method returns normally only when the choreography has no flow elements. The missing
		// throws clause shows that AWSForbiddenException is unchecked.
		TFlowElement[] tFlowElements = tChoreography.getFlowElementArray();
		for (TFlowElement tFlowElement : tFlowElements) {
			if(tFlowElement instanceof TAdHocSubProcess){
				throw new AWSForbiddenException("存在AWS引擎不支持的图形["+ tFlowElement.getName() + "]");
			}else if (tFlowElement instanceof TSubProcess) {
				throw new AWSForbiddenException("存在AWS引擎不支持的图形["+ tFlowElement.getName() + "]");
			}else{
				throw new AWSForbiddenException("存在AWS引擎不支持的图形["
						+ tFlowElement.getName() + "]");
			}
		}
	}
}
