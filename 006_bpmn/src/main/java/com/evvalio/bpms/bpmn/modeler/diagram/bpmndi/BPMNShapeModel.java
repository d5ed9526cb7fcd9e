package com.evvalio.bpms.bpmn.modeler.diagram.bpmndi;

import com.evvalio.bpms.bpmn.modeler.diagram.dc.BoundsModel;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.NodeExtension;

/**
 * Diagram shape for one BPMN element: its bounds, optional label, marker flag and node extension.
 */
public class BPMNShapeModel extends BaseElementDi {
	private String bpmnElement;
	/**
	 * Held as text, not a boolean, so it stays null when unset. It is never parsed in this class.
	 */
	private String isHorizontal;
	private BPMNLabelModel bpmnLabel;
	/**
	 * Hidden unless set; the marker is only shown once setMarkerVisible(true) is called.
	 */
	private boolean isMarkerVisible = false;
	private BoundsModel bpmnBoundsModel;
	
	
	/**
	 * 对BPMN扩展元素显示的支持
	 */
	private NodeExtension nodeExtension;
	
	/**
	 * @return the nodeExtension
	 */
	public NodeExtension getNodeExtension() {
		return nodeExtension;
	}

	/**
	 * @param nodeExtension the nodeExtension to set
	 */
	public void setNodeExtension(NodeExtension nodeExtension) {
		this.nodeExtension = nodeExtension;
	}

	/**
	 * @return the isMarkerVisible
	 */
	public boolean isMarkerVisible() {
		return isMarkerVisible;
	}

	/**
	 * @param isMarkerVisible the isMarkerVisible to set
	 */
	public void setMarkerVisible(boolean isMarkerVisible) {
		this.isMarkerVisible = isMarkerVisible;
	}

	/**
	 * @return the boundsModel
	 */
	public BoundsModel getBpmnBoundsModel() {
		return bpmnBoundsModel;
	}

	/**
	 * @param bpmnsModel the boundsModel to set
	 */
	public void setBpmnBoundsModel(BoundsModel bpmnsModel) {
		this.bpmnBoundsModel = bpmnsModel;
	}


	/**
	 * @return the bpmnLabel
	 */
	public BPMNLabelModel getBpmnLabel() {
		return bpmnLabel;
	}

	/**
	 * @param bpmnLanel the bpmnLabel to set
	 */
	public void setBpmnLabel(BPMNLabelModel bpmnLanel) {
		this.bpmnLabel = bpmnLanel;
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
	 * @return the isHorizontal
	 */
	public String getIsHorizontal() {
		return isHorizontal;
	}

	/**
	 * @param isHorizontal the isHorizontal to set
	 */
	public void setIsHorizontal(String isHorizontal) {
		this.isHorizontal = isHorizontal;
	}
	
}
