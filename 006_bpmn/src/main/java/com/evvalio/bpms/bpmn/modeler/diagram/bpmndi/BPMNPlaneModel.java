package com.evvalio.bpms.bpmn.modeler.diagram.bpmndi;

import java.util.ArrayList;
import java.util.List;

/**
 * Plane for one rendered BPMN element, holding the diagram elements drawn on it.
 */
public class BPMNPlaneModel extends BaseElementDi {
	/**
	 * //A reference to the BPMN element that is rendered
	 */
	private String bpmnElement;
	/**
	 * 当前平面中存在的模型
	 */
	private List<BaseElementDi> bpmnDIModels = new ArrayList<BaseElementDi>();

	/**
	 * @return the bpmnDIModels
	 */
	public List<BaseElementDi> getBpmnDIModels() {
		// Returns the live list, so adding to it adds to this plane. The setter may replace it
		// with null.
		return bpmnDIModels;
	}

	/**
	 * @param bpmnDIModels the bpmnDIModels to set
	 */
	public void setBpmnDIModels(List<BaseElementDi> bpmnDIModels) {
		this.bpmnDIModels = bpmnDIModels;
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
	
	
}
