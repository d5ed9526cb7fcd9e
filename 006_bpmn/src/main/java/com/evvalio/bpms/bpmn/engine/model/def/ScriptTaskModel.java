/*
 * Holds a script task's script text and its language. The language can be set either as an enum
 * constant or from a string that is looked up by name.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A script task: the script and the language it is written in.
 */
public class ScriptTaskModel extends AutoTaskModel {
	private String script = "";
	/**
	 * Starts null, unlike the script, so a task has no format until one is set.
	 */
	private ScriptFormat scriptFormat;

	public ScriptTaskModel() {
	}

	/** a new element with this id in the given process definition */
	public ScriptTaskModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public ScriptFormat getScriptFormat() {
		return scriptFormat;
	}

	public void setScriptFormat(ScriptFormat scriptFormat) {
		this.scriptFormat = scriptFormat;
	}

	/** sets the format by its name; an unknown name leaves no format */
	public void setScriptFormat(String scriptFormat) {
		// Overwrites any earlier format, so an unrecognized name such as "Python" clears it back
		// to null.
		this.scriptFormat = ScriptFormat.fromValue(scriptFormat);
	}

	/** script languages a script task accepts */
	public static enum ScriptFormat {
		Groovy("Groovy"), JavaScript("JavaScript");

		private final String name;

		private ScriptFormat(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** the format with this name (case ignored), or null */
		public static ScriptFormat fromValue(String value) {
			if (value == null) {
				return null;
			}
			for (ScriptFormat f : values()) {
				// The input is trimmed and compared, ignoring case, with both the display name and
				// the constant name; for example " groovy " gives Groovy.
				if (f.name.equalsIgnoreCase(value.trim()) || f.name().equalsIgnoreCase(value.trim())) {
					return f;
				}
			}
			return null;
		}
	}
}
