/*
 * Groups the panels and lines of a data mapping into one serializable object, together with the id
 * held in endNodeId. Both lists start empty, and the getters return the lists themselves, so
 * callers can fill them in place or replace them through the setters.
 */
package com.evvalio.bpms.bpmn.engine.model.def.ext;

import java.util.ArrayList;
import java.util.List;

/**
 * Data mapping of a service task: panels (sources and targets) and the lines between them.
 */
public class SimpleMapper implements java.io.Serializable {
	private String endNodeId = "";
	private List<MappingLine> lines = new ArrayList<MappingLine>();
	private List<MappingPanel> panels = new ArrayList<MappingPanel>();

	public String getEndNodeId() {
		return endNodeId;
	}

	public void setEndNodeId(String endNodeId) {
		this.endNodeId = endNodeId;
	}

	public List<MappingLine> getLines() {
		return lines;
	}

	public void setLines(List<MappingLine> lines) {
		this.lines = lines;
	}

	public List<MappingPanel> getPanels() {
		return panels;
	}

	public void setPanels(List<MappingPanel> panels) {
		this.panels = panels;
	}

}
