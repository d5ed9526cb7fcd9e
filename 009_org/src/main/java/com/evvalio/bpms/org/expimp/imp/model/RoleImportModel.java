/*
 * Plain holder with a getter and setter per field and no checks. Values arrive exactly as the
 * importer passes them, and nothing here trims, defaults or validates them. The row number comes
 * from ImportModel.
 */
package com.evvalio.bpms.org.expimp.imp.model;

/**
 * One row of the role sheet, in the column order the role export writes: id, group, name, code,
 * dates, description and five extension marks. Dates are kept as the text of the cell.
 */
public class RoleImportModel extends ImportModel {

	/**
	 * Role id from the sheet, kept as text like every other column.
	 */
	private String id;
	// role category
	private String group;
	private String name;
	/**
	 * Kept as a String, so a code with leading zeros stays as typed.
	 */
	private String roleNo;
	private String createDate;
	private String updateDate;
	/**
	 * The accessors keep this spelling, so callers must use getDescrtption and setDescrtption.
	 */
	private String descrtption;
	/**
	 * The five extension marks are free text carried through unchanged.
	 */
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoleNo() {
		return roleNo;
	}

	public void setRoleNo(String roleNo) {
		this.roleNo = roleNo;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getDescrtption() {
		return descrtption;
	}

	public void setDescrtption(String descrtption) {
		this.descrtption = descrtption;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public String getExt3() {
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	public String getExt4() {
		return ext4;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}

	public String getExt5() {
		return ext5;
	}

	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}
}
