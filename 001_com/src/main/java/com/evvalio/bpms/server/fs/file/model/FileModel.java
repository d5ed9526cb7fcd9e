/*
 * Carries one SYS_FILE row as a mutable bean with no checks; FileDao fills it column by column and
 * writes it back in the same shape. Any field may be null except the two flags, which start as
 * false.
 */
package com.evvalio.bpms.server.fs.file.model;

import java.sql.Timestamp;

/**
 * One file kept outside the local file store (in a cloud storage): row of SYS_FILE. groupValue,
 * fileValue, repositoryName and fileName name it as the document center does; cloudId,
 * cloudAppId and cloudInfo tell where the cloud keeps it. push is true for a file the platform
 * pushed to the cloud, false for one a user picked from the cloud.
 */
public class FileModel {

	/**
	 * The table name that FileDao builds its SQL from.
	 */
	public static final String DATABASE_ENTITY = "SYS_FILE";

	private String id;

	private String appId;

	private String repositoryName;

	private String groupValue;

	private String fileValue;

	private String fileName;

	/**
	 * Kept as text; FileDao reads and writes it with getString and no conversion.
	 */
	private String fileSize;

	/**
	 * FileDao stores this as 1 or 0 in ISCLOUD.
	 */
	private boolean cloud;

	/**
	 * FileDao stores this as 1 or 0 in ISPUSH, and a new model starts with false.
	 */
	private boolean push;

	private String cloudId;

	private String cloudAppId;

	/**
	 * FileDao stores and reads it back as plain text without parsing.
	 */
	private String cloudInfo;

	private String createUser;

	/**
	 * FileDao.insert fills this with the current time when it is null.
	 */
	private Timestamp createDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getGroupValue() {
		return groupValue;
	}

	public void setGroupValue(String groupValue) {
		this.groupValue = groupValue;
	}

	public String getFileValue() {
		return fileValue;
	}

	public void setFileValue(String fileValue) {
		this.fileValue = fileValue;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isCloud() {
		return cloud;
	}

	public void setCloud(boolean cloud) {
		this.cloud = cloud;
	}

	public boolean isPush() {
		return push;
	}

	public void setPush(boolean push) {
		this.push = push;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudAppId() {
		return cloudAppId;
	}

	public void setCloudAppId(String cloudAppId) {
		this.cloudAppId = cloudAppId;
	}

	public String getCloudInfo() {
		return cloudInfo;
	}

	public void setCloudInfo(String cloudInfo) {
		this.cloudInfo = cloudInfo;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}
}
