package com.evvalio.bpms.commons.at;

import java.lang.reflect.Constructor;

import com.evvalio.apps.resource.AppContext;

/**
 * One registered @formula: its name (without @), group, syntax, title, description and the
 * constructor (ExpressionContext, String) of its expression class.
 */
public class ConfigExpressionModel {

	private String id;
	private String groupName;
	private String syntax;
	private String title;
	private String desc;
	private String implementsClass;
	private AppContext appContext;
	private Constructor<?> cons;

	public ConfigExpressionModel(String id, String groupName, String syntax, String title, String desc, String implementsClass, AppContext appContext, Constructor<?> cons) {
		this.id = id;
		this.groupName = groupName;
		this.syntax = syntax;
		this.title = title;
		this.desc = desc;
		this.implementsClass = implementsClass;
		this.appContext = appContext;
		this.cons = cons;
	}

	/**
	 * The formula name without @, e.g. "nextDate"
	 */
	public String getId() {
		return id;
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

	public String getImplementsClass() {
		return implementsClass;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	/**
	 * A new expression of this formula for one evaluation
	 */
	public AbstExpression newExpression(ExpressionContext context, String expressionValue) throws ReflectiveOperationException {
		return (AbstExpression) cons.newInstance(context, expressionValue);
	}
}
