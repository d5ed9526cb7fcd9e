/*
 * Holds one department-to-role link as a mutable bean with a department id, a role id, an order
 * index, five extension strings and upper-case name constants. State lives only in the fields and
 * changes only through the setters. No method here checks values or ties one field to another.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.DepartmentRoleModel;

public class DepartmentRoleModelImpl  extends PlatformMetaModelBean implements DepartmentRoleModel{
	
	/**
	 * Two entity-name constants, a plain one and a DESIGN one; no code in this class chooses
	 * between them.
	 */
	public final static String DATABASE_ENTITY="ORGDEPARTMENTROLE";
	public final static String DESIGN_DATABASE_ENTITY="ORGDESIGNDEPARTMENTROLE";
	
	/**
	 * Field-name constants spell each bean property in upper case with no separators, such as
	 * DEPARTMENTID for departmentId.
	 */
	public final static String FIELD_ID="ID";//关联ID
	public final static String FIELD_ORDER_INDEX="ORDERINDEX";//排序
	public final static String FIELD_DEPARTMENT_ID="DEPARTMENTID";//部门ID
	public final static String FIELD_ROLE_ID="ROLEID";//角色ID
	public final static String FIELD_EXT1="EXT1";//扩展字段
	public final static String FIELD_EXT2="EXT2";//扩展字段
	public final static String FIELD_EXT3="EXT3";//扩展字段
	public final static String FIELD_EXT4="EXT3";//扩展字段
	public final static String FIELD_EXT5="EXT3";//扩展字段
	
	private static final long serialVersionUID = 1L;

	private String id;
	private String departmentId;
	private String roleId;
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;
	/**
	 * Starts at -1, so a new link reports -1 rather than 0 until setOrderIndex runs.
	 */
	private int orderIndex=-1;
	
	@Override
	public String getId() {
		// Replaces a null id with an empty string and stores it, so this getter never returns
		// null; setId(null) clears it again until the next call.
		if (this.id == null) {
			this.id = "";
		}
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public String getDepartmentId() {
		// Unlike getId, this returns null while the field is unset.
		return departmentId;
	}
	
	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}
	
	@Override
	public String getRoleId() {
		return roleId;
	}
	
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	
	@Override
	public int getOrderIndex() {
		return this.orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
	
	@Override
	public String getExt1() {
		return ext1;
	}
	
	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}
	
	@Override
	public String getExt2() {
		return ext2;
	}
	
	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}
	
	@Override
	public String getExt3() {
		return ext3;
	}
	
	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}
	
	@Override
	public String getExt4() {
		return ext4;
	}
	
	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}
	
	@Override
	public String getExt5() {
		return ext5;
	}
	
	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}
	
}
