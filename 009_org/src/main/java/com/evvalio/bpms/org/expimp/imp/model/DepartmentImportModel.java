/*
 * Plain holder for one department row: every field has a getter and setter and no checks, so
 * values stay exactly as the importer set them. companyId and parentDepartId are filled while the
 * row is imported rather than read from a cell. UserImport also builds one from a user row,
 * setting only row, companyName and departmentFullPath and leaving the rest null, 0 or false.
 */
package com.evvalio.bpms.org.expimp.imp.model;

/**
 * One row of the department sheet, in the column order the department export writes. Dates are
 * kept as the text of the cell (yyyy-MM-dd) and parsed when the department is written.
 */
public class DepartmentImportModel extends ImportModel {

	private String id;
	private String companyName;
	// resolved from the company name when the row is imported
	private String companyId;
	// "/"-separated names from the top department down, ending with "/"
	private String departmentFullPath;
	// "0" for a top-level department
	private String parentDepartId;
	// number of path segments
	private int layer;
	private String departmentType;
	private String departmentDes;
	/**
	 * Kept as a String, so a code such as 007 is not turned into a number.
	 */
	private String departmentNo;
	private String departmentZone;
	private String createDate;
	private String updateDate;
	/**
	 * The five extension marks are free text carried through unchanged.
	 */
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;
	/**
	 * beginDate and endDate hold cell text like the other dates; nothing here checks that one
	 * comes before the other.
	 */
	private String beginDate;
	private String endDate;
	/**
	 * Exposed as getIsClosed and setIsClosed, so bean-style access sees a property named isClosed.
	 */
	private boolean isClosed;
	/**
	 * Text of the close date. Nothing here ties it to isClosed, so a caller must keep the two
	 * consistent.
	 */
	private String closeDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getDepartmentFullPath() {
		return departmentFullPath;
	}

	public void setDepartmentFullPath(String departmentFullPath) {
		this.departmentFullPath = departmentFullPath;
	}

	public String getParentDepartId() {
		return parentDepartId;
	}

	public void setParentDepartId(String parentDepartId) {
		this.parentDepartId = parentDepartId;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public String getDepartmentType() {
		return departmentType;
	}

	public void setDepartmentType(String departmentType) {
		this.departmentType = departmentType;
	}

	public String getDepartmentDes() {
		return departmentDes;
	}

	public void setDepartmentDes(String departmentDes) {
		this.departmentDes = departmentDes;
	}

	public String getDepartmentNo() {
		return departmentNo;
	}

	public void setDepartmentNo(String departmentNo) {
		this.departmentNo = departmentNo;
	}

	public String getDepartmentZone() {
		return departmentZone;
	}

	public void setDepartmentZone(String departmentZone) {
		this.departmentZone = departmentZone;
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

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public boolean getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	public String getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}
}
