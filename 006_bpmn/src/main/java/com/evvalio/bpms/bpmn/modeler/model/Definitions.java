/*
 * Holds the top level of a BPMN model: the processes, an optional collaboration and a diagram
 * model, reached through plain accessors with no checks.
 */
package com.evvalio.bpms.bpmn.modeler.model;

import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNDiagramModel;

import java.util.ArrayList;
import java.util.List;

public class Definitions {
	/**
	 * Starts as an empty mutable list so processes can be added without a setter call;
	 * setProcesses swaps in the caller's list itself.
	 */
	private List<Process> processes = new ArrayList<Process>();
	private Collaboration collaboration;
	private BPMNDiagramModel bpmnDiagramModel;

	public List<Process> getProcesses() {
		return processes;
	}

	public void setProcesses(List<Process> processes) {
		this.processes = processes;
	}

	public Collaboration getCollaboration() {
		return collaboration;
	}

	public void setCollaboration(Collaboration collaboration) {
		this.collaboration = collaboration;
	}

	public BPMNDiagramModel getBpmnDiagramModel() {
		return bpmnDiagramModel;
	}

	public void setBpmnDiagramModel(BPMNDiagramModel bpmnDiagramModel) {
		this.bpmnDiagramModel = bpmnDiagramModel;
	}

}
