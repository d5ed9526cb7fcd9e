/*
 * Gives BPMN elements of an imported model fresh ids from UUIDGener while keeping references to
 * them consistent. Each public method handles one kind of element in an XMLBeans TProcess,
 * TCategory or TCollaboration. Elements are found through array getters or selectPath queries in
 * the BPMN model and DI namespaces. Every old/new id pair is handed to ShapeEdgeIDUtil helpers or
 * to the private updateBPMNEdge. The methods share no state, and each call draws new ids, so
 * running a method twice renames the same elements again.
 */
package com.evvalio.bpms.bpmn.modeler.imp.bpmntrans.handler;

import com.evvalio.bpms.util.UUIDGener;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.di.BPMNEdge;
import org.omg.spec.bpmn.x20100524.di.BPMNPlane;
import org.omg.spec.bpmn.x20100524.model.TActivity;
import org.omg.spec.bpmn.x20100524.model.TArtifact;
import org.omg.spec.bpmn.x20100524.model.TAssociation;
import org.omg.spec.bpmn.x20100524.model.TBoundaryEvent;
import org.omg.spec.bpmn.x20100524.model.TCategory;
import org.omg.spec.bpmn.x20100524.model.TCategoryValue;
import org.omg.spec.bpmn.x20100524.model.TCollaboration;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TEndEvent;
import org.omg.spec.bpmn.x20100524.model.TFlowElement;
import org.omg.spec.bpmn.x20100524.model.TGateway;
import org.omg.spec.bpmn.x20100524.model.TGroup;
import org.omg.spec.bpmn.x20100524.model.TIntermediateCatchEvent;
import org.omg.spec.bpmn.x20100524.model.TIntermediateThrowEvent;
import org.omg.spec.bpmn.x20100524.model.TLane;
import org.omg.spec.bpmn.x20100524.model.TLaneSet;
import org.omg.spec.bpmn.x20100524.model.TMessageEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TParticipant;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TSequenceFlow;
import org.omg.spec.bpmn.x20100524.model.TStartEvent;
import org.omg.spec.bpmn.x20100524.model.TSubProcess;

public class BPMNIdHandler {
	
	/**
	 * Association artifacts are drawn as diagram edges and other artifacts as shapes, so the
	 * diagram element is updated in the matching place. Association source and target references
	 * are then updated as well, since an artifact can be an endpoint of another association.
	 */
	public void replaceArtifactId(TProcess tProcess,
			TDefinitions tDefinitions) throws Exception {
		TArtifact[] tArtifacts = tProcess.getArtifactArray();
		
		for (TArtifact tArtifact : tArtifacts) {
			String oldId = tArtifact.getId();
			String newId = UUIDGener.getObjectId();
			//artifactId 有可能是connection
			if(tArtifact instanceof TAssociation){
				updateBPMNEdge(tDefinitions, oldId, newId);
			}else{
				ShapeEdgeIDUtil.updateBPMNShape(tDefinitions, oldId, newId);
			}
			ShapeEdgeIDUtil.updateSourceAssociation(tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateTargetAssociation(tProcess, oldId, newId);
			// The artifact itself is renamed only after every helper has been given the old id.
			tArtifact.setId(newId);
			
		}
	}

	/*
	 * 只替换lane的id，laneSet的id保持不变
	 */
	public void replaceLaneId(TProcess tProcess, TDefinitions tDefinitions) throws Exception {
		// Only lanes listed directly in each of the process's lane sets are visited, and only
		// their diagram shapes are rewritten; lanes inside a child lane set nested in a lane are
		// not reached by these loops.
		TLaneSet[] tLaneSets = tProcess.getLaneSetArray();
		
		for (TLaneSet tLaneSet : tLaneSets) {
			TLane[] tLanes = tLaneSet.getLaneArray();
			
			for (TLane tLane : tLanes) {
				String newId = UUIDGener.getObjectId();
				String oldId  = tLane.getId();
				
				ShapeEdgeIDUtil.updateBPMNShape(tDefinitions, oldId, newId);
				
				tLane.setId(newId);
			}
		}
	}
	
	

	/**
	 * 替换开始事件的ID  需要替换的地方：
	 * 1.BPMNShape的 bpmnElement
	 * 2.sequenceFlow的sourceRef
	 * 3.BPMNEdge的bpmnElement
	 * 4.lane的flowNodeRef
	 * 5.开始事件的id
	 * @param tProcess
	 * @param tDefinitions
	 * @throws Exception 
	 */
	public void replaceStartEventId(TProcess tProcess, TDefinitions tDefinitions) throws Exception{
		
		// The leading // searches descendants of the process at any depth, so start events inside
		// subprocesses are renamed too; a null or empty result ends the method.
		XmlObject[] xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:startEvent");
		if (xmlObjects == null || xmlObjects.length == 0) {
			return;
		}
		// The cast needs the array returned by selectPath to have TStartEvent as its component
		// type.
		TStartEvent[] tStartEvents = (TStartEvent[]) xmlObjects;
		for (TStartEvent tStartEvent : tStartEvents) {
			String oldId = tStartEvent.getId();
			String newId = UUIDGener.getObjectId();
			
			ShapeEdgeIDUtil.updateBPMNShape(tDefinitions, oldId, newId);
			// Only the source side of sequence flows is updated, as a start event has no incoming
			// sequence flow in BPMN.
			ShapeEdgeIDUtil.updateSourceSequenceFlowAndBPMNEdge(tDefinitions, tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateLaneFlowNodeRef(tDefinitions, tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateSourceAssociation(tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateTargetAssociation(tProcess, oldId, newId);
			tStartEvent.setId(newId);
			
		}
	}
	
	
	/**
	 * 结束事件
	 * 1.BPMNShape的 bpmnElement
	 * 2.sequenceFlow的targetRef
	 * @param tProcess
	 * @param tDefinitions
	 * @throws Exception 
	 */
	public void replaceEndEventId(TProcess tProcess, TDefinitions tDefinitions) throws Exception {
		XmlObject[] xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:endEvent");
		if (xmlObjects != null && xmlObjects.length > 0) {
			TEndEvent[] tEndEvents = (TEndEvent[]) xmlObjects;
			for (TEndEvent tEndEvent : tEndEvents) {
				String oldId = tEndEvent.getId();
				String newId = UUIDGener.getObjectId();
				
				ShapeEdgeIDUtil.updateBPMNShape(tDefinitions, oldId, newId);
				// Only the target side is updated, as an end event has no outgoing sequence flow
				// in BPMN.
				ShapeEdgeIDUtil.updateTargetSequenceFlowAndBPMNEdge(tDefinitions, tProcess, oldId, newId);
				ShapeEdgeIDUtil.updateLaneFlowNodeRef(tDefinitions, tProcess, oldId, newId);
				ShapeEdgeIDUtil.updateSourceAssociation(tProcess, oldId, newId);
				ShapeEdgeIDUtil.updateTargetAssociation(tProcess, oldId, newId);
				tEndEvent.setId(newId);
			}
		}
	}
	
	
	/**
	 * 
	 * 中间捕获事件
	 * 1.BPMNShape的 bpmnElement
	 * 2.sequenceFlow的sourceRef
	 * 3.sequenceFlow的targetRef
	 * @param tProcess
	 * @param tDefinitions
	 * @throws Exception 
	 */
	public void replaceIntermediateCatchEventId(TProcess tProcess, TDefinitions tDefinitions) throws Exception {
		XmlObject[] xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:intermediateCatchEvent");
		if (xmlObjects.length == 0) {
			return;
		}
		
		TIntermediateCatchEvent[] tIntermediateCatchEvents = (TIntermediateCatchEvent[]) xmlObjects;
		
		if (tIntermediateCatchEvents == null || tIntermediateCatchEvents.length == 0) {
			return;
		}
		
		for (TIntermediateCatchEvent tIntermediateCatchEvent : tIntermediateCatchEvents) {
			String oldId = tIntermediateCatchEvent.getId();
			String newId = UUIDGener.getObjectId();
			
			ShapeEdgeIDUtil.updateBPMNShape(tDefinitions, oldId, newId);
			// Intermediate events can sit at either end of a sequence flow, so both the
			// source-side and the target-side updates run.
			ShapeEdgeIDUtil.updateSourceSequenceFlowAndBPMNEdge(tDefinitions, tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateTargetSequenceFlowAndBPMNEdge(tDefinitions, tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateLaneFlowNodeRef(tDefinitions, tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateSourceAssociation(tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateTargetAssociation(tProcess, oldId, newId);
			tIntermediateCatchEvent.setId(newId);
		}
	}
	
	
	/**
	 * 
	 * 中间抛出事件
	 * 1.BPMNShape的 bpmnElement
	 * 2.sequenceFlow的sourceRef
	 * 3.sequenceFlow的targetRef
	 * @param tProcess
	 * @param tDefinitions
	 * @throws Exception 
	 */
	public void replaceIntermediateThrowEventId(TProcess tProcess, TDefinitions tDefinitions) throws Exception {
		XmlObject[] xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:intermediateThrowEvent");
		if (xmlObjects.length == 0) {
			return;
		}
		
		TIntermediateThrowEvent[] tIntermediateThrowEvents = (TIntermediateThrowEvent[]) xmlObjects;
		
		if (tIntermediateThrowEvents == null || tIntermediateThrowEvents.length == 0) {
			return;
		}
		
		for (TIntermediateThrowEvent tIntermediateThrowEvent : tIntermediateThrowEvents) {
			String oldId = tIntermediateThrowEvent.getId();
			String newId = UUIDGener.getObjectId();
			
			ShapeEdgeIDUtil.updateBPMNShape(tDefinitions, oldId, newId);
			ShapeEdgeIDUtil.updateTargetSequenceFlowAndBPMNEdge(tDefinitions, tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateSourceSequenceFlowAndBPMNEdge(tDefinitions, tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateLaneFlowNodeRef(tDefinitions, tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateSourceAssociation(tProcess, oldId, newId);
			ShapeEdgeIDUtil.updateTargetAssociation(tProcess, oldId, newId);
			tIntermediateThrowEvent.setId(newId);
		}
	}
	
	
	/**
	 * messageEventDefinition替换
	 * @param tProcess
	 * @throws Exception 
	 */
	public void replaceMessageEventId(TProcess tProcess) throws Exception {
		try {
			// Event definitions are only renamed and re-pointed in associations; no shape or
			// sequence flow is touched. Any exception here, such as a failed cast, ends the method
			// quietly.
			TMessageEventDefinition[] tMessageEventDefinitions = (TMessageEventDefinition[]) tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:messageEventDefinition");
			for (TMessageEventDefinition tMessageEventDefinition : tMessageEventDefinitions) {
				String oldId = tMessageEventDefinition.getId();
				String newId = UUIDGener.getObjectId();
				ShapeEdgeIDUtil.updateSourceAssociation(tProcess, oldId, newId);
				ShapeEdgeIDUtil.updateTargetAssociation(tProcess, oldId, newId);
				tMessageEventDefinition.setId(newId);
			}
		} catch (Exception e) {
			return;
		}
	}
	
	
	/**
	 * task,subprocess,网关替换
	 * 
	 * @param tFlowElements
	 * @param tProcess
	 * @param tDefinitions
	 * @throws Exception
	 */
	public void replaceTFlowElementId(TFlowElement[] tFlowElements,
			TProcess tProcess, TDefinitions tDefinitions) throws Exception {
		//旧ID到新ID的映射，用于替换boundaryEvent的attachedToRef
		Map<String, String> idsMap = new HashMap<String, String>();
		// idsMap receives the old-to-new pair of every element, including those whose id this
		// method leaves unchanged, such as events that are not boundary events.
		if (tFlowElements != null) {
			//替换BPMNShape,lane的flowNodeRef
			for (TFlowElement tFlowElement : tFlowElements) {
				String oldId = tFlowElement.getId();
				String newId = UUIDGener.getObjectId();
				idsMap.put(oldId, newId);
				
				// Activities, gateways and boundary events take the new id and pass through every
				// ShapeEdgeIDUtil helper. Sequence flows only have their BPMNEdge updated, and any
				// other flow element keeps its id.
				if (tFlowElement instanceof TActivity || tFlowElement instanceof TGateway || tFlowElement instanceof TBoundaryEvent) {
					tFlowElement.setId(newId);
					
					if (tFlowElement instanceof TSubProcess) {
						try {
							// For a subprocess, the query takes the parent of each flowNodeRef
							// equal to the old id, and matching entries are replaced in that
							// parent's list. Example: refs [a, sub1, b] with old id sub1 and new
							// id n7 become [a, n7, b]. A query or cast failure is printed and
							// skipped.
							XmlObject[] xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:flowNodeRef[.='"+oldId+"']/parent::*");
							
							if(xmlObjects == null || xmlObjects.length == 0){
								//没找到lane
							}else{
								TLane[] tLanes = (TLane[]) xmlObjects;
								for (TLane tLane : tLanes) {
									String[] flowNodeRefs = tLane.getFlowNodeRefArray();
									for (int i = 0; i < flowNodeRefs.length; i++) {
										String flowNodeRef = flowNodeRefs[i];
										if(flowNodeRef.equals(oldId)){
											flowNodeRefs[i] = newId;
										}
									}
									tLane.setFlowNodeRefArray(flowNodeRefs);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					ShapeEdgeIDUtil.updateBPMNShape(tDefinitions, oldId, newId);
					ShapeEdgeIDUtil.updateSourceSequenceFlowAndBPMNEdge(tDefinitions, tProcess, oldId, newId);
					ShapeEdgeIDUtil.updateTargetSequenceFlowAndBPMNEdge(tDefinitions, tProcess, oldId, newId);
					ShapeEdgeIDUtil.updateLaneFlowNodeRef(tDefinitions, tProcess, oldId, newId);
					ShapeEdgeIDUtil.updateSourceAssociation(tProcess, oldId, newId);
					ShapeEdgeIDUtil.updateTargetAssociation(tProcess, oldId, newId);
				} else if (tFlowElement instanceof TSequenceFlow) {
					tFlowElement.setId(newId);
					updateBPMNEdge(tDefinitions, oldId, newId);
				}
			}
			
			//替换boundaryEvent的attachedToRef
			for (TFlowElement tFlowElement : tFlowElements) {
				if (tFlowElement instanceof TBoundaryEvent) {
					// Only the local part of attachedToRef is looked up, and the replacement QName
					// carries no namespace.
					String localPart = ((TBoundaryEvent) tFlowElement).getAttachedToRef().getLocalPart();
					String newId = idsMap.get(localPart);
					((TBoundaryEvent) tFlowElement).setAttachedToRef(new QName(newId));
				}
			}
			
		}
	}
	
	/**
	 * Groups are searched across the whole definitions, because one category value can be
	 * referenced by several groups. The value's own id can be set before the search since the
	 * query uses only the old id.
	 */
	public void replaceCategoryValueId(TCategory tCategory, TDefinitions tDefinitions) {
		//msp.替换categoryValue和group
		TCategoryValue[] tCategoryValues = tCategory.getCategoryValueArray();
		if (tCategoryValues != null) {
			for (TCategoryValue tCategoryValue : tCategoryValues) {
				String oldId = tCategoryValue.getId();
				String newId = UUIDGener.getObjectId();
				
				//msp.替换categoryValue的id
				tCategoryValue.setId(newId);
				
				//msp.替换group的categoryValueRef(一对多)
				XmlObject[] xmlObjects = tDefinitions.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:group[@categoryValueRef='" + oldId + "']");

				if (xmlObjects == null || xmlObjects.length == 0) {
					continue;
				}
				
				TGroup[] tGroups = (TGroup[]) xmlObjects;
				for (TGroup tGroup : tGroups) {
					tGroup.setCategoryValueRef(new QName(newId));
				}
			}
		}
	}
	
	
	/**
	 * collaboration替换
	 * @param tCollaboration
	 * @param tDefinitions
	 */
	public void replaceCollaborationId(TCollaboration tCollaboration, TDefinitions tDefinitions) {
		// The plane is searched relative to tDefinitions, so only BPMNDiagram elements directly
		// under it are seen. Any query or cast failure is printed, and the plane keeps its old
		// reference.
		String oldId = tCollaboration.getId();
		String newId = UUIDGener.getObjectId();
		
		tCollaboration.setId(newId);
		
		BPMNPlane[] bpmnPlanes;
		try {
			bpmnPlanes = (BPMNPlane[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane[@bpmnElement='"+oldId+"']");
			for (BPMNPlane bpmnPlane : bpmnPlanes) {
				bpmnPlane.setBpmnElement(new QName(newId));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Participants only have their diagram shape rewritten here; their processRef is set
	 * separately by replaceParticipantProcessRef.
	 */
	public void replaceParticipantId(TCollaboration tCollaboration, TDefinitions tDefinitions) throws Exception {
		TParticipant[] tParticipants = tCollaboration.getParticipantArray();
		
		for (TParticipant tParticipant : tParticipants) {
			String oldId = tParticipant.getId();
			String newId = UUIDGener.getObjectId();
			
			ShapeEdgeIDUtil.updateBPMNShape(tDefinitions, oldId, newId);
			
			tParticipant.setId(newId);
		}
	}
	
	
	/**
	 * Sets every participant's processRef to newProcessDefId in the BPMN model namespace, whatever
	 * process it referenced before.
	 */
	public void replaceParticipantProcessRef(TCollaboration tCollaboration, String newProcessDefId) throws Exception {
		TParticipant[] tParticipants = tCollaboration.getParticipantArray();
		
		for (TParticipant tParticipant : tParticipants) {
			tParticipant.setProcessRef(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newProcessDefId));
		}
	}
	
	
	
	
	/**
	 * Finds the BPMNEdge under a diagram plane whose bpmnElement is the old id, points it at the
	 * new id and sets the edge's own id to AWS_ plus the new id; for example, a new id of k3 gives
	 * AWS_k3. Anything other than exactly one match raises an exception that the catch below
	 * prints. In that case the edge is left unchanged and the caller continues.
	 */
	private void updateBPMNEdge(TDefinitions tDefinitions, String oldId, String newId) throws Exception {
		try {
			BPMNEdge[] bpmnEdges = (BPMNEdge[]) tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNEdge[@bpmnElement='"+oldId+"']");
			if (bpmnEdges == null || bpmnEdges.length != 1) {
				throw new Exception("id不唯一："+oldId);
			}
			BPMNEdge bpmnEdge = bpmnEdges[0];
			bpmnEdge.setBpmnElement(new QName(newId));
			bpmnEdge.setId("AWS_"+newId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
