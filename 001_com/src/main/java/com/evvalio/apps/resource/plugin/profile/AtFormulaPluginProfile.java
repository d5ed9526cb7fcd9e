/*
 * Declares an @formula. The id comes from the syntax string, while the group, title and
 * description are kept as given for the formula editor.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * An @formula: its group in the formula editor, its syntax (e.g. "@getProperty(*name,appId)",
 * a leading * marks a required argument), the implementing expression class, title and description.
 */
public class AtFormulaPluginProfile extends AWSPluginProfile {

	private String groupName;
	private String syntax;
	private String title;
	private String desc;

	public AtFormulaPluginProfile(String groupName, String syntax, String clazzName, String title, String desc) {
		super(clazzName);
		this.groupName = groupName;
		this.syntax = syntax;
		this.title = title;
		this.desc = desc;
	}

	/**
	 * The formula name with its @, without arguments: "@getProperty(*name,appId)" gives "@getProperty".
	 */
	public String getId() {
		// syntax must not be null. The id is the text before the first parenthesis, trimmed; for
		// example, " @now " with no parentheses gives "@now".
		int i = syntax.indexOf('(');
		return (i > -1 ? syntax.substring(0, i) : syntax).trim();
	}

	public String getGroupName() {
		return groupName;
	}

	public String getSyntax() {
		return syntax;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}
}
