/*
 * Holds one user row in two parts: the raw cell values set by UserImport.parseCellValue, and the
 * two results of validation, roleId and update, that tell executeImport how to write the row.
 * Fields are plain, with getters, setters and no checks. Limits such as uid at most 64 characters
 * and userName at most 128 are enforced in UserImport.validateRow, not here.
 */
package com.evvalio.bpms.org.expimp.imp.model;

/**
 * One row of the user sheet, in the column order the user export writes. Dates are kept as the
 * text of the cell (yyyy-MM-dd).
 */
public class UserImportModel extends ImportModel {

	private static final long serialVersionUID = 1L;

	// unique id of the account (ORGUSER.ID)
	private String id;
	/**
	 * Name of the company under which the department path is resolved; required.
	 */
	private String companyName;
	// "/"-separated department names, ending with "/"
	private String departmentFullPath;
	/**
	 * Employee code, optional and copied as given.
	 */
	private String userNo;
	/**
	 * Account name: required, unique among the imported rows, and the key that UserCache is
	 * searched by.
	 */
	private String uid;
	/**
	 * Display name; required.
	 */
	private String userName;
	/**
	 * Empty means the account gets the default password on insert. The password is not applied
	 * when the row updates an existing account.
	 */
	private String password;
	// true when password holds the stored (encoded) value
	private boolean encrypted;
	// "category/name"
	private String role;
	/**
	 * Set by UserImport.isTrue, so anything but 是, true or 1 reads as false.
	 */
	private boolean manager;
	/**
	 * Level number from the security list; 0 when the cell is empty or names no listed level.
	 */
	private int securityLevel;
	private String positionName;
	private String positionNo;
	private String positionLayer;
	private String officeTel;
	private String officeFax;
	private String mobile;
	private String email;
	private String wechat;
	/**
	 * Free text copied as given; nothing checks that it names an existing account.
	 */
	private String reportTo;
	/**
	 * Read from the sheet but not written to the account by UserImport.fillModel; the same holds
	 * for updateDate.
	 */
	private String createDate;
	private String updateDate;
	/**
	 * When non-empty, the account is marked closed on import and this text is parsed as the close
	 * date.
	 */
	private String closeDate;
	/**
	 * The five extension marks are copied to the account unchanged.
	 */
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;
	// resolved from role during validation
	private String roleId;
	// true when the row rewrites an existing account
	private boolean update;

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

	public String getDepartmentFullPath() {
		return departmentFullPath;
	}

	public void setDepartmentFullPath(String departmentFullPath) {
		this.departmentFullPath = departmentFullPath;
	}

	public String getUserNo() {
		return userNo;
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isManager() {
		return manager;
	}

	public void setManager(boolean manager) {
		this.manager = manager;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	public String getPositionNo() {
		return positionNo;
	}

	public void setPositionNo(String positionNo) {
		this.positionNo = positionNo;
	}

	public String getPositionLayer() {
		return positionLayer;
	}

	public void setPositionLayer(String positionLayer) {
		this.positionLayer = positionLayer;
	}

	public String getOfficeTel() {
		return officeTel;
	}

	public void setOfficeTel(String officeTel) {
		this.officeTel = officeTel;
	}

	public String getOfficeFax() {
		return officeFax;
	}

	public void setOfficeFax(String officeFax) {
		this.officeFax = officeFax;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWechat() {
		return wechat;
	}

	public void setWechat(String wechat) {
		this.wechat = wechat;
	}

	public String getReportTo() {
		return reportTo;
	}

	public void setReportTo(String reportTo) {
		this.reportTo = reportTo;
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

	public String getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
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

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}
}
