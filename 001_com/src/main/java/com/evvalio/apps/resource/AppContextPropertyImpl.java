/*
 * Plain holder for one parameter whose package-private fields AppContextWrapper writes. The
 * defaults make a new parameter a text input with empty strings instead of nulls.
 */
package com.evvalio.apps.resource;

public class AppContextPropertyImpl implements AppContextProperty {

	String name;
	String group = "";
	String title = "";
	/**
	 * The default type is input, the plain text field.
	 */
	String type = "input";
	String value = "";
	String ref = "";
	String desc = "";
	boolean system;
	String action = "";

	public AppContextPropertyImpl() {
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getRef() {
		return ref;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isSystem() {
		return system;
	}

	public String getAction() {
		return action;
	}
}
