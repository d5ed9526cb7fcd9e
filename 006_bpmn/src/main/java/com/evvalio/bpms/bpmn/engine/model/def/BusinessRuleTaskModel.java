/*
 * Holds a business rule task's settings as strings plus a RuleFormat. The format can be set as the
 * enum or by name, and a name is resolved by RuleFormat.fromValue.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A business rule task: the rules, the rule set, the input variables and the variable that takes the result.
 */
public class BusinessRuleTaskModel extends AutoTaskModel {
	private String rules = "";
	private String rulesetPath = "";
	/**
	 * Starts null, unlike the string fields, so no format is chosen until one is set.
	 */
	private RuleFormat ruleFormat;
	private String inputVariables = "";
	private String resultVariable = "";

	public BusinessRuleTaskModel() {
	}

	/** a new element with this id in the given process definition */
	public BusinessRuleTaskModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

	public String getRules() {
		return rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

	public String getRulesetPath() {
		return rulesetPath;
	}

	public void setRulesetPath(String rulesetPath) {
		this.rulesetPath = rulesetPath;
	}

	public RuleFormat getRuleFormat() {
		return ruleFormat;
	}

	public void setRuleFormat(RuleFormat ruleFormat) {
		this.ruleFormat = ruleFormat;
	}

	/** sets the format by its name; an unknown name leaves no format */
	public void setRuleFormat(String ruleFormat) {
		// A name that matches nothing also clears a format that was set before.
		this.ruleFormat = RuleFormat.fromValue(ruleFormat);
	}

	public String getInputVariables() {
		return inputVariables;
	}

	public void setInputVariables(String inputVariables) {
		this.inputVariables = inputVariables;
	}

	public String getResultVariable() {
		return resultVariable;
	}

	public void setResultVariable(String resultVariable) {
		this.resultVariable = resultVariable;
	}

	/** formats a rule set may be written in */
	public static enum RuleFormat {
		Drools("Drools"), DecisionTable("DecisionTable");

		private final String name;

		private RuleFormat(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** the format with this name (case ignored), or null */
		public static RuleFormat fromValue(String value) {
			// A null name gives null here, before trim could throw.
			if (value == null) {
				return null;
			}
			for (RuleFormat f : values()) {
				// The value is trimmed and compared, ignoring case, with both the display name and
				// the constant name. For example, " drools " gives Drools, "decisiontable" gives
				// DecisionTable, and "Excel" gives null.
				if (f.name.equalsIgnoreCase(value.trim()) || f.name().equalsIgnoreCase(value.trim())) {
					return f;
				}
			}
			return null;
		}
	}
}
