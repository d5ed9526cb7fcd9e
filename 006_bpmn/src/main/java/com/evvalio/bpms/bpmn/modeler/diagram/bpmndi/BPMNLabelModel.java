package com.evvalio.bpms.bpmn.modeler.diagram.bpmndi;

import com.evvalio.bpms.bpmn.modeler.diagram.dc.BoundsModel;

/**
 * Optional label of a shape or edge. Its bounds stay null until set.
 */
public class BPMNLabelModel extends BaseElementDi {
	/**
	 * //The subelement to the bpmndi:BPMNShape, or bpmndi:BPMNEdge is an optional
	 * //marker, or label
	 */
	private BoundsModel boundsModel;

	/**
	 * @return the boundsModel
	 */
	public BoundsModel getBoundsModel() {
		return boundsModel;
	}

	/**
	 * @param boundsModel the boundsModel to set
	 */
	public void setBoundsModel(BoundsModel boundsModel) {
		this.boundsModel = boundsModel;
	}
	
}
