/*
 * Holds one row of the WFC_FORMFILES attachment table as a mutable bean and exposes it read-only
 * through the FormFile interface. The constants name the table and its columns as text for callers
 * that build SQL. Nothing in the class links a column constant to a field, so BO_FIELD_NAME and
 * the field boItemName are matched only by callers. Every String field except id starts as "", so
 * its getter returns an empty string rather than null until a setter runs.
 */
package com.evvalio.bpms.commons.formfile.model;

import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 表单附件，对应WFC_FORMFILES表
 */
public class FormFileModel extends ModelBean implements FormFile {

	private static final long serialVersionUID = 1L;

	/**
	 * Table name for callers that build SQL on this bean's columns.
	 */
	public static final String DATABASE_ENTITY = "WFC_FORMFILES";

	/**
	 * Column names exactly as they appear in the table; changing one here changes every query that
	 * uses the constant.
	 */
	public static final String ID = "ID";
	public static final String APP_ID = "APPID";
	public static final String PROCESS_INST_ID = "PROCESSINSTID";
	public static final String TASK_INST_ID = "TASKINSTID";
	public static final String BO_ID = "BOID";
	public static final String BO_NAME = "BONAME";
	public static final String BO_FIELD_NAME = "BOFIELDNAME";
	public static final String FILE_NAME = "FILENAME";
	public static final String FILE_SIZE = "FILESIZE";
	public static final String CREATE_USER = "CREATEUSER";
	public static final String CREATE_DATE = "CREATEDATE";
	public static final String REMARK = "REMARK";
	public static final String ORDER_INDEX = "ORDERINDEX";
	public static final String GROUP_NAME = "GROUPNAME";
	public static final String SECURITY_LEVEL = "SECURITYLEVEL";
	public static final String CLOUD_INFO = "CLOUDINFO";
	public static final String EXT1 = "EXT1";

	/**
	 * No default value, so the id stays null until it is set, unlike the String fields below.
	 */
	private String id;

	/**
	 * The "" defaults hold only until a setter runs; the setters store any value they are given,
	 * null included, so a getter can still return null after a set.
	 */
	private String appId = "";

	private String processInstId = "";

	private String taskInstId = "";

	private String boId = "";

	private String boName = "";

	private String boItemName = "";

	private String fileName = "";

	/**
	 * Size in bytes; 0 until set.
	 */
	private long fileSize;

	private String createUser = "";

	/**
	 * Null until set, as no default time is filled in here.
	 */
	private Timestamp createDate;

	private String remark = "";

	/**
	 * 0 until set, so records that were never given a position all share index 0.
	 */
	private int orderIndex;

	private String groupName = "";

	/**
	 * 0 until set, which is the first of the levels FormFile lists.
	 */
	private int securityLevel;

	/**
	 * Kept as raw text; this class never parses it.
	 */
	private String cloudInfo = "";

	private String ext1 = "";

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

	public String getProcessInstId() {
		return processInstId;
	}

	public void setProcessInstId(String processInstId) {
		this.processInstId = processInstId;
	}

	public String getTaskInstId() {
		return taskInstId;
	}

	public void setTaskInstId(String taskInstId) {
		this.taskInstId = taskInstId;
	}

	public String getBoId() {
		return boId;
	}

	public void setBoId(String boId) {
		this.boId = boId;
	}

	public String getBoName() {
		return boName;
	}

	public void setBoName(String boName) {
		this.boName = boName;
	}

	public String getBoItemName() {
		return boItemName;
	}

	public void setBoItemName(String boItemName) {
		this.boItemName = boItemName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	public String getCloudInfo() {
		return cloudInfo;
	}

	public void setCloudInfo(String cloudInfo) {
		this.cloudInfo = cloudInfo;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}
}
