/*
 * Holds one organisational unit record as a bean, with string constants naming the entity and its
 * fields. setModel copies every field from another VUnitModel through its getters. Most string
 * getters lazily turn a null field into "" and store it, so readers never see null for those
 * fields. Only getId and getStatus return the raw value. isActive derives the unit's activity from
 * the numeric status.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.VUnitModel;

public class VUnitModelImpl extends PlatformMetaModelBean implements VUnitModel {
	private final static long serialVersionUID = 1L;
	public final static String DATABASE_ENTITY = "VORGUNIT";
    public final static String FIELD_ID="ID";
    public final static String FIELD_STATUS="STATUS";
    public final static String FIELD_UNITNAME="UNITNAME";
    public final static String FIELD_ADMINISTRATORS="ADMINISTRATORS";
    public final static String FIELD_UNITGROUP="UNITGROUP";
    public final static String FIELD_UNITDESC="UNITDESC";
    public final static String FIELD_EXT1="EXT1";
    public final static String FIELD_EXT2="EXT2";
    public final static String FIELD_EXT3="EXT3";
    public final static String FIELD_EXT4="EXT4";
    public final static String FIELD_EXT5="EXT5";
    public final static String FIELD_RDEPTID="RDEPTID";
    

	private String id; 
	private int status;
	private String rDeptId;
	private String name;
	private String administrators;
	private String group;
	private String desc;
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;

	/**
	 * Casts to VUnitModel, so a null argument throws NullPointerException and any other type
	 * throws ClassCastException. Because it reads through the source's getters, null strings in
	 * the source arrive here as "", except id, which is copied as is.
	 */
	public void setModel(Object model)
	{
		VUnitModel m = (VUnitModel) model;
		setId(m.getId());
		setDesc(m.getDesc());
		setGroup(m.getGroup());
		setAdministrators(m.getAdministrators());
		setName(m.getName());
		setStatus(m.getStatus());
		setExt1(m.getExt1());
		setExt2(m.getExt2());
		setExt3(m.getExt3());
		setExt4(m.getExt4());
		setExt5(m.getExt5());
		setrDeptId(m.getrDeptId());
	}
	
	/**
	 * Only status 0 counts as active; for example, status 1 or -1 returns false. A new instance
	 * has status 0 and is therefore active by default.
	 */
	@Override
	public boolean isActive() {
		return getStatus() == 0;
	}
	
	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	@Override
	public String getrDeptId() {
		if(rDeptId == null)rDeptId = "";
		return rDeptId;
	}

	public void setrDeptId(String rDeptId) {
		this.rDeptId = rDeptId;
	}

	@Override
	public String getName() {
		if(name == null)name = "";
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAdministrators() {
		if(administrators == null)administrators = "";
		return administrators;
	}

	public void setAdministrators(String administrators) {
		this.administrators = administrators;
	}

	@Override
	public String getGroup() {
		if(group == null)group = "";
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	public String getDesc() {
		if(desc == null)desc = "";
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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
