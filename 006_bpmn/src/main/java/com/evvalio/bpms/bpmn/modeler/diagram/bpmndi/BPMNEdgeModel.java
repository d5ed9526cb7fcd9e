package com.evvalio.bpms.bpmn.modeler.diagram.bpmndi;

import com.evvalio.bpms.bpmn.modeler.diagram.di.WayPointModel;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.LinkerExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * Diagram edge: ties a connection id to its source and target element ids, its waypoints, an
 * optional label and a linker extension.
 */
public class BPMNEdgeModel extends BaseElementDi {
	/**
	 * //A reference to the id of the bpmn connection such as sequence flow,
	 *  message flow, and association
	 */
	private String bpmnElement;
	/** //A reference to a connectable element such as an activity, gateway, or
	 * event subprocess.  */
	private String sourceElemment;
	/** //A reference to a connectable element such as an activity, gateway, or
	 * event subprocess.  */
	private String targetElemment;
	private BPMNLabelModel bpmnLabel;
	/**
	 * Starts empty rather than null, so waypoints can be appended at once. The setter replaces the
	 * reference and may leave it null.
	 */
	private List<WayPointModel> wayPointModels = new ArrayList<WayPointModel>();
	private LinkerExtension linkerExtension;

	/**
	 * @return the linkerExtension
	 */
	public LinkerExtension getLinkerExtension() {
		return linkerExtension;
	}

	/**
	 * @param linkerExtension the linkerExtension to set
	 */
	public void setLinkerExtension(LinkerExtension linkerExtension) {
		this.linkerExtension = linkerExtension;
	}

	/**
	 * @return the bpmnLabel
	 */
	public BPMNLabelModel getBpmnLabel() {
		return bpmnLabel;
	}

	/**
	 * @param bpmnLabel the bpmnLabel to set
	 */
	public void setBpmnLabel(BPMNLabelModel bpmnLabel) {
		this.bpmnLabel = bpmnLabel;
	}

	/**
	 * @return the bpmnElement
	 */
	public String getBpmnElement() {
		return bpmnElement;
	}

	/**
	 * @param bpmnElement the bpmnElement to set
	 */
	public void setBpmnElement(String bpmnElement) {
		this.bpmnElement = bpmnElement;
	}

	/**
	 * @return the sourceElemment
	 */
	public String getSourceElemment() {
		return sourceElemment;
	}

	/**
	 * @param sourceElemment the sourceElemment to set
	 */
	public void setSourceElemment(String sourceElemment) {
		this.sourceElemment = sourceElemment;
	}

	/**
	 * @return the targetElemment
	 */
	public String getTargetElemment() {
		return targetElemment;
	}

	/**
	 * @param targetElemment the targetElemment to set
	 */
	public void setTargetElemment(String targetElemment) {
		this.targetElemment = targetElemment;
	}

	/**
	 * @return the wayPointModels
	 */
	public List<WayPointModel> getWayPointModels() {
		// Returns the live list, so changes made through it alter this edge.
		return wayPointModels;
	}

	/**
	 * @param wayPointModels the wayPointModels to set
	 */
	public void setWayPointModels(List<WayPointModel> wayPointModels) {
		this.wayPointModels = wayPointModels;
	}
	
}
