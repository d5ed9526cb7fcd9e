/*
 * Holds one row of SYS_AC as public fields, together with the table and column names that the
 * AccessControl DAO builds its SQL from. Every string field starts as "" and the mode starts at 0.
 */
package com.evvalio.bpms.commons.security.ac.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

/**
 * One grant of the access control list (SYS_AC): the resource (type and id) is granted in an
 * access mode to an assignee (a company, department, role, team or user id and its type)
 */
public class AccessControlModel extends PlatformMetaModelBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Table and column names shared by the insert, update and row mapper SQL in AccessControl.
	 */
	public static final String DATABASE_ENTITY = "SYS_AC";
	public static final String FIELD_ID = "ID";
	public static final String FIELD_RESOURCE_TYPE = "RESOURCETYPE";
	public static final String FIELD_RESOURCE_ID = "RESOURCEID";
	public static final String FIELD_ACCESS_MODE = "ACCESSMODE";
	public static final String FIELD_ASSIGNMENT_ID = "ASSIGNMENTID";
	public static final String FIELD_ASSIGNMENT_TYPE = "ASSIGNMENTTYPE";

	/**
	 * The values "" and "--" both make AccessControl.insert generate a new id.
	 */
	public String _id = "";
	public String _resourceType = "";
	public String _resourceId = "";
	/**
	 * Number of an ACAccessMode of the resource type, stored in the ACCESSMODE column.
	 */
	public int _accessModel = 0;
	public String _assignmentId = "";
	public String _assignmentType = "";

	public String toString() {
		// Example: a form f1 granted in mode 0 to user u1 prints as platform.form[f1]0->user:u1.
		return _resourceType + "[" + _resourceId + "]" + _accessModel + "->" + _assignmentType + ":" + _assignmentId;
	}
}
