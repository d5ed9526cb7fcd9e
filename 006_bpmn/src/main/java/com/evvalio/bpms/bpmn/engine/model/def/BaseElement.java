/*
 * Gives every model element an id and a name, both "" until set. It also derives the element type
 * name from the class name, and toString uses that name too.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * Base of the engine model elements: every element of a process definition has an id and a name.
 */
public abstract class BaseElement implements ProcessElement {
	private String id = "";
	private String name = "";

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

	public String getProcessElemenetType() {
		// The BPMN element name is the class name without the "Model" suffix, first letter in lower case.
		String s = getClass().getSimpleName();
		if (s.endsWith("Model")) {
			// 5 is the length of "Model", so UserTaskModel becomes UserTask.
			s = s.substring(0, s.length() - 5);
		}
		// A class named just Model leaves "", which the length check returns as it is. Otherwise
		// UserTask gives userTask, and toString shows userTask[t1].
		return s.length() == 0 ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	@Override
	public String toString() {
		return getProcessElemenetType() + "[" + id + "]";
	}
}
