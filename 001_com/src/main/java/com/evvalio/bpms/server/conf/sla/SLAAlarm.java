/*
 * Keeps one alarm rule as plain mutable state. The string setters turn null into "", so the string
 * getters never return null, and setLevel turns the file's text into one of the three level
 * constants. continuous is the number of collections in a row that must meet the condition, and
 * evaluateTimes is the running count kept against it by whoever evaluates the rule. The class
 * itself never compares, increments or resets the two.
 */
package com.evvalio.bpms.server.conf.sla;

/**
 * An alarm rule of aws-sla.xml: when the metric (when) is greater or less than (condition) the
 * value for continuous collections in a row, an alarm of the level is raised
 */
public class SLAAlarm {

	public static final int LEVEL_INFO = 0;
	public static final int LEVEL_WARN = 1;
	public static final int LEVEL_ERROR = 2;

	private boolean service = false;
	/**
	 * Defaults to 1, so without a setting a single collection that meets the condition is enough.
	 */
	private int continuous = 1;
	private int level = LEVEL_WARN;
	private String when = "";
	private String name = "";
	private String value = "";
	private String condition = "";
	private String happen = "";
	private String scope = "";
	/**
	 * How many collections in a row have met the condition so far
	 */
	private int evaluateTimes = 0;

	/**
	 * true if the alarm is in force
	 */
	public boolean isService() {
		return service;
	}

	public void setService(boolean service) {
		this.service = service;
	}

	public int getContinuous() {
		return continuous;
	}

	public void setContinuous(int continuous) {
		this.continuous = continuous;
	}

	/**
	 * {@link #LEVEL_INFO}, {@link #LEVEL_WARN} or {@link #LEVEL_ERROR}
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * The level as written in the file: a number (0, 1, 2) or a name (info, warn, err); an
	 * empty or unknown text gives warn
	 */
	public void setLevel(String level) {
		// Trims and lower-cases first, so " INFO " and "0" both give LEVEL_INFO, while "1",
		// "warn", "" and any unknown word fall through to LEVEL_WARN.
		String l = level == null ? "" : level.trim().toLowerCase();
		if ("0".equals(l) || "info".equals(l)) {
			this.level = LEVEL_INFO;
		} else if ("2".equals(l) || "err".equals(l) || "error".equals(l)) {
			this.level = LEVEL_ERROR;
		} else {
			this.level = LEVEL_WARN;
		}
	}

	/**
	 * The id of the metric the alarm watches
	 */
	public String getWhen() {
		return when;
	}

	public void setWhen(String when) {
		// Null is stored as "", so callers can compare the metric id without a null check.
		this.when = when == null ? "" : when;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	/**
	 * "is greater than" or "is less than"
	 */
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition == null ? "" : condition;
	}

	public String getHappen() {
		return happen;
	}

	public void setHappen(String happen) {
		this.happen = happen == null ? "" : happen;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope == null ? "" : scope;
	}

	public int getEvaluateTimes() {
		return evaluateTimes;
	}

	public void setEvaluateTimes(int evaluateTimes) {
		this.evaluateTimes = evaluateTimes;
	}
}
