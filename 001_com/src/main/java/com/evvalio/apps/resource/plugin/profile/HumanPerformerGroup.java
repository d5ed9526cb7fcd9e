/*
 * Fixed set of participant route groups, each carrying a display label.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * The groups of participant (human performer) routes in the process designer.
 */
public enum HumanPerformerGroup {

	USER("账户"), DEPARTMENT("部门"), ROLE("角色"), TEAM("团队"), COMPANY("单位"), COMPLEX_MANAGER("复合主管"), SERVICE("服务"), OTHER("其他");

	private final String name;

	HumanPerformerGroup(String name) {
		this.name = name;
	}

	/**
	 * Returns the label given to the constructor, not the constant's name(): USER answers its
	 * label, while name() answers "USER".
	 */
	public String getName() {
		return name;
	}
}
