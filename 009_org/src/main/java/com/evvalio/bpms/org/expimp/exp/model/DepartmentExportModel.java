/*
 * Holds one department row for export: description, number, zone and two extension values, on top
 * of the company name, department path and row number it inherits.
 */
package com.evvalio.bpms.org.expimp.exp.model;

/**
 * All fields start null and change only through the setters, which do no checks.
 */
public class DepartmentExportModel extends OrgExportModel {

	private String departmentDes;
	
	private String departmentNo;
	
	private String departmentZone;
	
	private String ext1;
	
	private String ext2;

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
	
}
