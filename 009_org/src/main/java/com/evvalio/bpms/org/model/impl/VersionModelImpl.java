/*
 * Holds one version record as a bean, with constants for the entity, its fields, two version
 * numbers and three version states. setModel copies every field from another instance through its
 * getters. id, desc and the ext getters replace a null with "" and store it. versionNo and both
 * timestamps are returned as held and may be null. orderIndex and versionState start at -1 to mark
 * them as unset.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.VersionModel;

import java.sql.Timestamp;

public class VersionModelImpl extends PlatformMetaModelBean implements VersionModel {
	public final static String DATABASE_ENTITY = "ORGVERSION";
	public final static String FIELD_ID="ID";
	public final static String FIELD_ORDER_INDEX="ORDERINDEX";
	public final static String FIELD_VERSION_STATE="VERSIONSTATE";
	public final static String FIELD_VERSION_DESC="REMARKS";
	public final static String FIELD_VERSION_NO="VERSIONNO";
	public final static String FIELD_ARCHIVE_DATE="ARCHIVEDATE";
	public final static String FIELD_CREATE_DATE="CREATEDATE";
	public final static String FIELD_EXT1="EXT1";
	public final static String FIELD_EXT2="EXT2";
	public final static String FIELD_EXT3="EXT3";
	/**
	 * Version number strings: "0" and "-1" are distinct values a caller can compare against
	 * getVersionNo.
	 */
	public final static String RELEASE_VERSION_NO = "0";
    public final static String DESIGN_VERSION_NO = "-1";
    /**
     * State codes 0, 1 and 2; the field default of -1 matches none of them, so an unset state is
     * distinguishable.
     */
    public final static int VERSION_STATE_RELEASE=0;
    public final static int VERSION_STATE_DESING=1;
    public final static int VERSION_STATE_HISTORY=2;
    
    private final static long serialVersionUID = 1L;
	private String id; 
	private String desc;
	private String versionNo;
	/**
	 * -1 means no value has been assigned; setModel copies it across unchanged if the source was
	 * never set.
	 */
	private int orderIndex=-1;
	private int versionState=-1;
	private String ext1;
	private String ext2;
	private String ext3;
	private Timestamp archiveDate;
	private Timestamp createDate;
	
	@Override
	public String getId() {
		if(id == null) {
			id = "";
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Typed to VersionModelImpl, so no cast is needed, but a null argument throws
	 * NullPointerException. The Timestamp references are stored directly, so both objects share
	 * the same mutable Timestamp instances.
	 */
	public void setModel(VersionModelImpl model) {
		setArchiveDate(model.getArchiveDate());
		setId(model.getId());
		setVersionState(model.getVersionState());
		setVersionNo(model.getVersionNo());
		setDesc(model.getDesc());
		setCreateDate(model.getCreateDate());
		setOrderIndex(model.getOrderIndex());
		setExt1(model.getExt1());
		setExt2(model.getExt2());
		setExt3(model.getExt3());
	}

	@Override
	public String getDesc() {
		if(desc == null) {
			desc = "";
		}
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	@Override
	public String getExt1() {
		if(ext1 == null) {
			ext1 = "";
		}
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	@Override
	public String getExt2() {
		if(ext2 == null) {
			ext2 = "";
		}
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	@Override
	public String getExt3() {
		if(ext3 == null) {
			ext3 = "";
		}
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	@Override
	public String getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
	}

	@Override
	public int getVersionState() {
		return versionState;
	}

	public void setVersionState(int versionState) {
		this.versionState = versionState;
	}

	@Override
	public Timestamp getArchiveDate() {
		return archiveDate;
	}

	public void setArchiveDate(Timestamp archiveDate) {
		this.archiveDate = archiveDate;
	}

	@Override
	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}
}
