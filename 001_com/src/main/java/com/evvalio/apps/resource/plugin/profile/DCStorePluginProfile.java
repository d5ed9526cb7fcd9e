/*
 * Describes a document store with its id, name, class, scope and three flags: common, and whether
 * it supports pushing and pulling files. Every value is set once in the constructor, and no other
 * method changes it.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A document store the document center can push files to or pull files from.
 */
public class DCStorePluginProfile extends AWSPluginProfile {

	private String storeId;
	private String name;
	private String scope;
	private boolean common;
	/**
	 * Push and pull are independent flags, so a store may support either one, both or neither.
	 */
	private boolean supportPush;
	private boolean supportPull;

	public DCStorePluginProfile(String storeId, String name, String clazzName, String scope, boolean common, boolean supportPush, boolean supportPull) {
		super(clazzName);
		this.storeId = storeId;
		this.name = name;
		this.scope = scope;
		this.common = common;
		this.supportPush = supportPush;
		this.supportPull = supportPull;
	}

	public String getStoreId() {
		return storeId;
	}

	public String getName() {
		return name;
	}

	public String getScope() {
		return scope;
	}

	/**
	 * A common store serves every app.
	 */
	public boolean isCommon() {
		return common;
	}

	public boolean isSupportPush() {
		return supportPush;
	}

	public boolean isSupportPull() {
		return supportPull;
	}
}
