/*
 * Holds one user assignment as a mutable bean with user id, department id, role id, report-to,
 * operation type, and manager and show flags. Getters for id, user id, department and role turn
 * null into an empty string and store it. getReportTo returns whatever was set, null included.
 * setModel copies all eight properties from another instance through its getters.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.UserMapModel;

/**
 * UserMapModel的实现类
 */
public class UserMapModelImpl  extends PlatformMetaModelBean implements UserMapModel{
	
	private final static long serialVersionUID = 1L;
	
	public final static String DATABASE_ENTITY="ORGUSERMAP";
	public final static String DESIGN_DATABASE_ENTITY="ORGDESIGNUSERMAP";
	
	public final static String FIELD_ID = "ID";
	public final static String FIELD_USER_ID = "USERID";
	public final static String FIELD_DEPARTMENT_ID = "DEPARTMENTID";
	public final static String FIELD_ROLE_ID = "ROLEID";
	public final static String FIELD_REPORT_TO = "REPORTTO";
	public final static String FIELD_OPERATION_TYPE = "OPERATIONTYPE";
	public final static String FIELD_IS_MANAGER = "ISMANAGER";
	public final static String FIELD_IS_SHOW = "ISSHOW";
	
	private String id;
	private String uid;
	private String departmentId;
	private String roleId;
	/**
	 * The operation type starts at 0, and both flags start false.
	 */
	private int operationType = 0;
	private String reportTo;
	private boolean isManager;
	private boolean show;
	
	/**
	 * The cast rejects any argument that is not a UserMapModelImpl. Copying through the getters
	 * means null ids on the source become empty strings here, while a null reportTo stays null.
	 */
	public void setModel(Object obj) {
		UserMapModelImpl model = (UserMapModelImpl)obj;
		setDepartmentId(model.getDepartmentId());
		setId(model.getId());
		setUID(model.getUID());
		setOperationType(model.getOperationType());
		setReportTo(model.getReportTo());
		setRoleId(model.getRoleId());
		setManager(model.isManager());
		setShow(model.isShow());
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		if (this.id == null) {
			this.id = "";
		}
		return id;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	@Override
	public String getUID() {
		if (this.uid == null) {
			this.uid = "";
		}
		return uid;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	@Override
	public String getDepartmentId() {
		if(this.departmentId ==null){
			this.departmentId="";
		}
		return departmentId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	@Override
	public String getRoleId() {
		if(this.roleId == null){
			this.roleId = "";
		}
		return roleId;
	}

	public void setManager(boolean isManager) {
		this.isManager = isManager;
	}

	@Override
	public boolean isManager() {
		return isManager;
	}

	@Override
	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	@Override
	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	@Override
	public String getReportTo() {
		// Unlike the id getters, this does no null replacement, so callers must handle null.
		return reportTo;
	}

	public void setReportTo(String reportTo) {
		this.reportTo = reportTo;
	}
	
	
}
