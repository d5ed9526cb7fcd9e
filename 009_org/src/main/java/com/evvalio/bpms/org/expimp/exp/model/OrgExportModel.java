/*
 * Adds company name and department full path to the inherited row number. Both are plain
 * properties that start null, with no checks on the values set.
 */
package com.evvalio.bpms.org.expimp.exp.model;

public class OrgExportModel extends ExportModel {

	 private String companyName;
	 
	 private String departmentFullPath;

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getDepartmentFullPath() {
		return departmentFullPath;
	}

	public void setDepartmentFullPath(String departmentFullPath) {
		this.departmentFullPath = departmentFullPath;
	}
}
