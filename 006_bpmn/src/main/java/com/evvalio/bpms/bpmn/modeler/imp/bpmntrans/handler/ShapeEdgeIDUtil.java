/*
 * Renames a BPMN element id inside an XmlBeans BPMN document by rewriting the references to the
 * old id: the diagram shape, the source and target ends of sequence flows and diagram edges, lane
 * flow-node lists, and association ends. Each method runs an XPath query built from oldId, casts
 * the matches to the typed array and sets newId on them. The methods share no state, so a caller
 * renaming one element must call each one it needs. Only updateLaneFlowNodeRef rethrows caught
 * exceptions; the others print them and return normally.
 */
package com.evvalio.bpms.bpmn.modeler.imp.bpmntrans.handler;

import com.evvalio.exception.AWSException;
import com.evvalio.exception.BPMNDefException;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.di.BPMNEdge;
import org.omg.spec.bpmn.x20100524.di.BPMNShape;
import org.omg.spec.bpmn.x20100524.model.TAssociation;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TLane;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TSequenceFlow;

public class ShapeEdgeIDUtil {
	public static void updateBPMNShape(TDefinitions tDefinitions, String oldId,
			String newId) throws Exception {
		XmlObject[] shape = null;
		try {
			// The path is relative to tDefinitions, so only shapes in a BPMNPlane directly under a
			// BPMNDiagram child of the definitions are found.
			shape = tDefinitions
					.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"
							+ oldId + "']");
			if ((shape == null) || (shape.length == 0)) {
				return;
			}
			BPMNShape[] bpmnShapes = (BPMNShape[]) shape;
			// Zero matches already returned above, so this fires only for two or more shapes on
			// oldId; the exception is caught below and printed, so the caller sees a normal return
			// with nothing changed.
			if ((bpmnShapes == null) || (bpmnShapes.length != 1)) {
				throw new Exception("id不唯一：" + oldId);
			}
			BPMNShape bpmnShape = bpmnShapes[0];
			bpmnShape.setBpmnElement(new QName(newId));
			// The shape id is derived from the new element id, e.g. newId obj_2 gives shape id
			// AWS_obj_2.
			bpmnShape.setId("AWS_" + newId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Repoints every sequence flow whose sourceRef is oldId, and sets sourceElement on every edge
	 * whose sourceElement is oldId. Failures are printed, not thrown.
	 */
	public static void updateSourceSequenceFlowAndBPMNEdge(
			TDefinitions tDefinitions, TProcess tProcess, String oldId,
			String newId) {
		try {
			// Flows are searched under the process but edges under the definitions, because the
			// BPMNDiagram is a child of the definitions, not of the process.
			XmlObject[] sequenceFlows = tProcess
					.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:sequenceFlow[@sourceRef='"
							+ oldId + "']");
			if ((sequenceFlows != null) && (sequenceFlows.length != 0)) {
				TSequenceFlow[] tSequenceFlows = (TSequenceFlow[]) sequenceFlows;
				for (TSequenceFlow tSequenceFlow : tSequenceFlows) {
					// Sequence flow refs are set as plain id strings, while edge and association
					// ends take a QName built from newId.
					tSequenceFlow.setSourceRef(newId);
				}
			}
			XmlObject[] bpmnEdges = tDefinitions
					.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNEdge[@sourceElement='"
							+ oldId + "']");
			if ((bpmnEdges != null) && (bpmnEdges.length != 0)) {
				BPMNEdge[] bpmnEdges2 = (BPMNEdge[]) bpmnEdges;
				for (BPMNEdge bpmnEdge : bpmnEdges2) {
					bpmnEdge.setSourceElement(new QName(newId));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateTargetSequenceFlowAndBPMNEdge(
			TDefinitions tDefinitions, TProcess tProcess, String oldId,
			String newId) {
		try {
			XmlObject[] sequenceFlows = tProcess
					.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:sequenceFlow[@targetRef='"
							+ oldId + "']");
			if ((sequenceFlows != null) && (sequenceFlows.length != 0)) {
				TSequenceFlow[] tSequenceFlows = (TSequenceFlow[]) sequenceFlows;
				for (TSequenceFlow tSequenceFlow : tSequenceFlows) {
					tSequenceFlow.setTargetRef(newId);
				}
			}
			XmlObject[] bpmnEdges = tDefinitions
					.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNEdge[@targetElement='"
							+ oldId + "']");
			if ((bpmnEdges != null) && (bpmnEdges.length != 0)) {
				BPMNEdge[] bpmnEdges2 = (BPMNEdge[]) bpmnEdges;
				for (BPMNEdge bpmnEdge : bpmnEdges2) {
					bpmnEdge.setTargetElement(new QName(newId));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateLaneFlowNodeRef(TDefinitions tDefinitions,
			TProcess tProcess, String oldId, String newId) throws AWSException {
		try {
			// Matches flowNodeRef elements anywhere in the definitions whose text is oldId and
			// steps to their parent, the lane holding the reference.
			XmlObject[] lanes = tDefinitions
					.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:flowNodeRef[text()='"
							+ oldId + "']/parent::*");
			if ((lanes == null) || (lanes.length == 0)) {
				return;
			}
			TLane[] tLanes = (TLane[]) lanes;
			if (tLanes.length != 1) {
				// An element may sit in only one lane; this exception, like any other here, is
				// wrapped in AWSException by the catch below.
				throw new BPMNDefException("元素出现在多个泳道下：" + oldId);
			}
			TLane tLane = tLanes[0];
			String[] flowNodeRefs = tLane.getFlowNodeRefArray();
			for (int i = 0; i < flowNodeRefs.length; i++) {
				if (oldId.equals(flowNodeRefs[i])) {
					// Removing and inserting at the same index keeps the list order, e.g. refs [a,
					// b, c] with oldId b become [a, newId, c]; only the first match is replaced.
					tLane.removeFlowNodeRef(i);
					tLane.insertFlowNodeRef(i, newId);
					break;
				}
			}
		} catch (Exception e) {
			throw new AWSException(e);
		}
	}

	public static void updateSourceAssociation(TProcess tProcess, String oldId,
			String newId) {
		try {
			XmlObject[] associations = tProcess
					.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:association[@sourceRef='"
							+ oldId + "']");
			if ((associations != null) && (associations.length != 0)) {
				TAssociation[] tAssociations = (TAssociation[]) associations;
				for (TAssociation tAssociation : tAssociations) {
					tAssociation.setSourceRef(new QName(newId));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateTargetAssociation(TProcess tProcess, String oldId,
			String newId) {
		try {
			XmlObject[] associations = tProcess
					.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:association[@targetRef='"
							+ oldId + "']");
			if ((associations != null) && (associations.length != 0)) {
				TAssociation[] tAssociations = (TAssociation[]) associations;
				for (TAssociation tAssociation : tAssociations) {
					tAssociation.setTargetRef(new QName(newId));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
