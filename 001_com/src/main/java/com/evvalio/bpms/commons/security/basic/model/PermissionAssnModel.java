/*
 * Holds one permission-assignment row that links a permission id to an assignment target id and
 * type, with constants naming the SYS_PERMISSIONASSN table and its columns; setModel copies all
 * four values from another instance of the same class.
 */
package com.evvalio.bpms.commons.security.basic.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

/**
 * 系统角色分配业务模型类，用于封装系统角色分配的基本信息：角色ID,角色分配类型,分配对象ID
 */
public class PermissionAssnModel extends PlatformMetaModelBean {
	private static final long serialVersionUID=1L;
	public static final String DATABASE_ENTITY = "SYS_PERMISSIONASSN";
	public static final String FIELD_ID = "ID";
	public static final String FIELD_PERMISSION_ID = "PERMISSIONID";
	public static final String FIELD_ASSIGNMENT_ID = "ASSIGNMENTID";
	public static final String FIELD_ASSIGNMENT_TYPE = "ASSIGNMENTTYPE";
	
	/**
	 * Unlike the other three fields, id has no default and stays null until it is set.
	 */
	private String id;
	private String assignmentId="";
	private String permissionId ="";
	private String assignmentType = "";

	/**
	 * Casts without checking, so an argument that is not a PermissionAssnModel throws
	 * ClassCastException, and a null argument throws NullPointerException at the first getter.
	 */
	public void setModel(Object _model) {
		PermissionAssnModel pm = (PermissionAssnModel) _model;
		this.setId(pm.getId());
		this.setAssignmentId(pm.getAssignmentId());
		this.setPermissionId(pm.getPermissionId());
		this.setAssignmentType(pm.getAssignmentType());
		
	}
	
	public String getId() {
		return id;
	}

	public void setId(String _id) {
		this.id = _id;
	}
	
	public String getAssignmentType() {
		return assignmentType;
	}

	public void setAssignmentType(String _assignmentType) {
		this.assignmentType = _assignmentType;
	}

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String _assignmentId) {
		this.assignmentId = _assignmentId;
	}

	public String getPermissionId() {
		return permissionId;
	}

	public void setPermissionId(String _permissionId) {
		this.permissionId = _permissionId;
	}

	
}
