/*
 * Plain bean for one resource granted by a permission group, a row of SYS_PERMISSIONLIST. Every
 * string field starts as "" except id, which starts as null. setModel copies all six fields from
 * another instance, and toString prints only the ids and the resource type.
 */
package com.evvalio.bpms.commons.security.basic.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

/**
 * A resource that a permission group (security group) grants: a row of SYS_PERMISSIONLIST. The
 * resource is named by its type (FunctionObject, process, MobileApp, BO ...) and id; ACCESSMODE
 * is the number of the access mode in text form, EXT1 holds the field settings of data
 * permissions.
 */
public class PermissionListModel extends PlatformMetaModelBean {
	private static final long serialVersionUID = 1L;
	public static final String DATABASE_ENTITY = "SYS_PERMISSIONLIST";

	/**
	 * Starts as null, unlike the other fields, until it is set or read from a row.
	 */
	private String id;
	private String permissionId = "";
	private String resourceType = "";
	private String resourceId = "";
	/**
	 * Text form of the mode number, for example "0", not an int as in AccessControlModel.
	 */
	private String accessMode = "";
	private String ext1 = "";

	/**
	 * Copies all fields of another PermissionListModel
	 */
	public void setModel(Object _model) {
		// The cast throws ClassCastException for any object that is not a PermissionListModel.
		PermissionListModel pm = (PermissionListModel) _model;
		// All six fields are copied by reference, overwriting this instance's values, including a
		// null id.
		this.setId(pm.getId());
		this.setPermissionId(pm.getPermissionId());
		this.setResourceType(pm.getResourceType());
		this.setResourceId(pm.getResourceId());
		this.setAccessMode(pm.getAccessMode());
		this.setExt1(pm.getExt1());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPermissionId() {
		return permissionId;
	}

	public void setPermissionId(String permissionId) {
		this.permissionId = permissionId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(String accessMode) {
		this.accessMode = accessMode;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String toString() {
		// Access mode and ext1 are left out; for example
		// ID:x,PERMISSIONID:p,RESOURCETYPE:t,RESOURCEID:r.
		return "ID:" + id + ",PERMISSIONID:" + permissionId + ",RESOURCETYPE:" + resourceType + ",RESOURCEID:" + resourceId;
	}
}
