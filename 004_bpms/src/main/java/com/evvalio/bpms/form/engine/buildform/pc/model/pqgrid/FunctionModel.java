/*
 * Wraps two script strings that never read back as null, since both start empty and both setters
 * turn null into an empty string.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

/**
 * A JavaScript function written raw (unquoted) into the grid options. function holds the whole
 * function text; event holds the bare handler body that the mobile toolbar reads.
 */
public class FunctionModel {

	private String function = "";
	private String event = "";

	public FunctionModel() {
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function == null ? "" : function;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event == null ? "" : event;
	}

	/**
	 * Returns only the function text, so string concatenation of this object inserts that text and
	 * leaves event out.
	 */
	@Override
	public String toString() {
		return function;
	}
}
