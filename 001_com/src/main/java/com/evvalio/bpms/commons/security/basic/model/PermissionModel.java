/*
 * Holds one permission record with its id, name, description, system flag and category, plus
 * constants naming the SYS_PERMISSION table and its columns. Equality is by id alone, setModel
 * copies every field from another instance, and toName builds a category/name label.
 */
package com.evvalio.bpms.commons.security.basic.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

/**
 * 系统角色业务模型类，用于封装系统角色的基本信息：角色名称,角色描述
 */
public class PermissionModel extends PlatformMetaModelBean {
	
	public static final String DATABASE_ENTITY="SYS_PERMISSION";
	public static final String FIELD_ID="ID";
	public static final String FIELD_PERMISSION_NAME = "PERMISSIONNAME";
	public static final String FIELD_PERMISSION_DESC = "PERMISSIONDESC";
	public static final String FIELD_IS_SYSTEM = "ISSYSTEM";
	public static final String FIELD_CATEGORYNAME = "CATEGORYNAME";
	
	
	private String id ="";
	
	private String permissionName="";
	
	/**
	 * The description defaults to the Chinese word for "none" rather than to an empty string.
	 */
	private String permissionDesc="无";
	
	private boolean isSystem;

	private String categoryName = "" ;

	public void setModel(Object _model) {
		PermissionModel pm = (PermissionModel) _model;
		this.setPermissionDesc(pm.getPermissionDesc());
		this.setPermissionName(pm.getPermissionName());
		this.setId(pm.getId());
		this.setSystem(pm.isSystem());
		this.setCategoryName(pm.getCategoryName());

	}
	
	/**
	 * A null id is mapped to the empty string, so equals never compares a null; as a result, two
	 * models with null or empty ids count as equal.
	 */
	public String getId() {
		if(id==null){
			return "";
		}
		return id;
	}

	public void setId(String _id) {
		this.id = _id;
	}
	
	public String getPermissionDesc() {
		return permissionDesc;
	}

	public void setPermissionDesc(String _GroupDesc) {
		this.permissionDesc = _GroupDesc;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public void setPermissionName(String _groupName) {
		this.permissionName = _groupName;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean _isSystem) {
		this.isSystem = _isSystem;
	}

	public String getCategoryName(){
		return categoryName;
	}

	/**
	 * Only ids are compared, through getId; subclasses also pass the instanceof check, and a null
	 * argument returns false.
	 */
	public boolean equals(Object o){
		if( ! (o instanceof PermissionModel)){
			return false ;
		}
		return this.getId().equals(((PermissionModel) o ).getId() );
	}

	public void setCategoryName(String _categoryName) {
		this.categoryName = _categoryName;
	}

	@Override
	public String toString() {
		// Reads the raw id field, so a null id prints as null here even though getId would return
		// an empty string.
		return "PermissionModel{" +
				"id='" + id + '\'' +
				", permissionName='" + permissionName + '\'' +
				", permissionDesc='" + permissionDesc + '\'' +
				", isSystem=" + isSystem +
				", categoryName='" + categoryName + '\'' +
				'}';
	}

	/**
	 * With category "Sys" and name "Admin" this returns "Sys/Admin"; an empty category gives
	 * "/Admin".
	 */
	public String toName(){
		return this.getCategoryName()+"/"+this.getPermissionName()	;
	}
}
