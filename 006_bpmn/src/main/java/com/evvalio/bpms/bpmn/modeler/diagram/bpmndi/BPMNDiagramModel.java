/*
 * A plain bean for one BPMN diagram. Id, name and documentation start as empty text, and the plane
 * stays null until set, so callers must check it before reading its elements.
 */
package com.evvalio.bpms.bpmn.modeler.diagram.bpmndi;

/**
 * A BPMN diagram: its plane with the drawn elements.
 */
public class BPMNDiagramModel {
	private String id = "";
	private String name = "";
	private String documentation = "";
	private BPMNPlaneModel bpmnPlane;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public BPMNPlaneModel getBpmnPlane() {
		return bpmnPlane;
	}

	public void setBpmnPlane(BPMNPlaneModel bpmnPlane) {
		this.bpmnPlane = bpmnPlane;
	}

}
