/*
 * Holds one user assignment record as a bean, with string constants naming the entity and its
 * fields. setModel copies all eleven fields from another instance through its getters. The uid,
 * roleId, deptId and ext getters replace a null field with "" and keep it. id, isManager and
 * orderIndex are returned unchanged. Unset, isManager defaults to false and orderIndex to 0.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.VUserModel;

public class VUserModelImpl extends PlatformMetaModelBean implements VUserModel {
	
	private final static long serialVersionUID = 1L;
	
	public final static String DATABASE_ENTITY = "VORGUSER";
    public final static String FIELD_ID="ID";
    public final static String FIELD_UID="USERID";	
    public final static String FIELD_ROLEID="ROLEID";
    public final static String FIELD_ISMANAGER="ISMANAGER";
    public final static String FIELD_DEPARTMENTID="DEPARTMENTID";
    public final static String FIELD_ORDERINDEX="ORDERINDEX";
    public final static String FIELD_EXT1="EXT1";
    public final static String FIELD_EXT2="EXT2";
    public final static String FIELD_EXT3="EXT3";
    public final static String FIELD_EXT4="EXT4";
    public final static String FIELD_EXT5="EXT5";
    
    private String id; 
    private String uid;
    private String roleId;
    private boolean isManager;
    private int orderIndex;
    private String deptId;
    private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;
	
	/**
	 * The cast is to the concrete VUserModelImpl, not the VUserModel interface, so another
	 * VUserModel implementation throws ClassCastException, and null throws NullPointerException.
	 * Normalised getters mean copied null strings become "", while id stays as the source holds
	 * it.
	 */
	public void setModel(Object model)
	{
		VUserModelImpl m = (VUserModelImpl) model;
		setId(m.getId());
		setUID(m.getUID());
		setDeptId(m.getDeptId());
		setRoleId(m.getRoleId());
		setManager(m.isManager());
		setOrderIndex(m.getOrderIndex());
		setExt1(m.getExt1());
		setExt2(m.getExt2());
		setExt3(m.getExt3());
		setExt4(m.getExt4());
		setExt5(m.getExt5());
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getUID() {
		if(uid == null)uid = "";
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	@Override
	public String getRoleId() {
		if(roleId == null)roleId = "";
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	@Override
	public boolean isManager() {
		return isManager;
	}

	public void setManager(boolean isManager) {
		this.isManager = isManager;
	}

	@Override
	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	@Override
	public String getDeptId() {
		if(deptId == null)deptId = "";
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	@Override
	public String getExt1() {
		if(ext1 == null)ext1 = "";
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	@Override
	public String getExt2() {
		if(ext2 == null)ext2 = "";
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	@Override
	public String getExt3() {
		if(ext3 == null)ext3 = "";
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	@Override
	public String getExt4() {
		if(ext4 == null)ext4 = "";
		return ext4;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}

	@Override
	public String getExt5() {
		if(ext5 == null)ext5 = "";
		return ext5;
	}

	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}
}
