/*
 * Holds one department row of the VORGDEPT entity, with string getters that store and return an
 * empty string in place of null and int fields that default to 0. pathName, pathId and
 * isExistSubModel have no FIELD_ constant and are filled only through their setters or setModel.
 * isRoot finds the top of the tree from the parent id, and setModel copies every field of another
 * instance.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.VDeptModel;

public class VDeptModelImpl extends PlatformMetaModelBean implements VDeptModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Entity and field name strings; nothing in this class reads them.
	 */
	public final static String DATABASE_ENTITY = "VORGDEPT";
	public final static String FIELD_ID = "ID";
	public final static String FIELD_DEPARTMENTNAME = "DEPARTMENTNAME";
	public final static String FIELD_UNITID = "UNITID";
	public final static String FIELD_PARENTDEPARTMENTID = "PARENTDEPARTMENTID";
	public final static String FIELD_DEPARTMENTNO = "DEPARTMENTNO";
	public final static String FIELD_LAYER = "LAYER";
	public final static String FIELD_ORDERINDEX = "ORDERINDEX";
	public final static String FIELD_EXT1 = "EXT1";
	public final static String FIELD_EXT2 = "EXT2";
	public final static String FIELD_EXT3 = "EXT3";
	public final static String FIELD_EXT4 = "EXT4";
	public final static String FIELD_EXT5 = "EXT5";
	public final static String FIELD_ADMINISTRATORS = "ADMINISTRATORS";
	private String id;
	private String name;
	private String unitId;
	private String parentId;
	private String administrators;
	private String no;
	/**
	 * layer and orderIndex are plain ints that default to 0 and are returned unchanged by their
	 * getters.
	 */
	private int layer;
	private int orderIndex;
	/**
	 * pathName and pathId have no FIELD_ constant; their getters normalize null to an empty string
	 * like the rest.
	 */
	private String pathName;
	private String pathId;
	/**
	 * Not backed by a FIELD_ constant; reported by isExistSubModel and copied by setModel.
	 */
	private boolean isExistSubModel;
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;

	/**
	 * Copies all sixteen fields through the getters, so null strings in the source become empty
	 * strings in both objects. An argument that is not a VDeptModelImpl fails the cast with
	 * ClassCastException.
	 */
	public void setModel(Object model) {
		VDeptModelImpl m = (VDeptModelImpl) model;
		this.setId(m.getId());
		this.setName(m.getName());
		this.setUnitId(m.getUnitId());
		this.setParentId(m.getParentId());
		this.setNo(m.getNo());
		this.setLayer(m.getLayer());
		this.setOrderIndex(m.getOrderIndex());
		this.setPathName(m.getPathName());
		this.setPathId(m.getPathId());
		this.setExistSubModel(m.isExistSubModel());
		this.setExt1(m.getExt1());
		this.setExt2(m.getExt2());
		this.setExt3(m.getExt3());
		this.setExt4(m.getExt4());
		this.setExt5(m.getExt5());
		this.setAdministrators(m.getAdministrators());
	}

	@Override
	public String getId() {
		// As in the other string getters, the first read of a null id stores an empty string, so
		// the field stays non-null afterwards.
		if (this.id == null)
			this.id = "";
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		if (this.name == null) {
			this.name = "";
		}
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getUnitId() {
		if (this.unitId == null) {
			this.unitId = "";
		}
		return this.unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	@Override
	public String getParentId() {
		if (this.parentId == null) {
			this.parentId = "";
		}
		return this.parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Override
	public String getAdministrators() {
		if (this.administrators == null) {
			this.administrators = "";
		}
		return this.administrators;
	}

	public void setAdministrators(String administrators) {
		this.administrators = administrators;
	}

	@Override
	public String getNo() {
		if (this.no == null) {
			this.no = "";
		}
		return this.no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	@Override
	public int getLayer() {
		return this.layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	@Override
	public int getOrderIndex() {
		return this.orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	@Override
	public String getPathName() {
		if (this.pathName == null) {
			this.pathName = "";
		}
		return this.pathName;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	@Override
	public String getPathId() {
		if (this.pathId == null) {
			this.pathId = "";
		}
		return this.pathId;
	}

	public void setPathId(String pathId) {
		this.pathId = pathId;
	}

	@Override
	public boolean isExistSubModel() {
		return this.isExistSubModel;
	}

	public void setExistSubModel(boolean isExistSubModel) {
		this.isExistSubModel = isExistSubModel;
	}

	@Override
	public String getExt1() {
		if (this.ext1 == null) {
			this.ext1 = "";
		}
		return this.ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	@Override
	public String getExt2() {
		if (this.ext2 == null) {
			this.ext2 = "";
		}
		return this.ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	@Override
	public String getExt3() {
		if (this.ext3 == null) {
			this.ext3 = "";
		}
		return this.ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	@Override
	public String getExt4() {
		if (this.ext4 == null) {
			this.ext4 = "";
		}
		return this.ext4;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}

	@Override
	public String getExt5() {
		if (this.ext5 == null) {
			this.ext5 = "";
		}
		return this.ext5;
	}

	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}

	@Override
	public boolean isRoot() {
		// A department is root only when its parent id is exactly "0". A parent of "0" gives true,
		// while a null parent reads as "" and gives false, as does any other id such as "D12".
		return "0".equals(getParentId());
	}

}
