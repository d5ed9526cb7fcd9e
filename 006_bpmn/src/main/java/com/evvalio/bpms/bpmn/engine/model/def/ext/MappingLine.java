/*
 * Holds one line of a data mapping as four strings, from, to, source and target, all starting
 * empty. SimpleMapper keeps these lines in a list next to its panels, and nothing here checks that
 * they refer to existing panels.
 */
package com.evvalio.bpms.bpmn.engine.model.def.ext;

/**
 * One mapping line from a source field to a target field.
 */
public class MappingLine implements java.io.Serializable {
	private String from = "";
	private String to = "";
	private String source = "";
	private String target = "";

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

}
