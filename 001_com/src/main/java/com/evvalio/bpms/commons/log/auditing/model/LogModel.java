/*
 * One row of the audit log. Its column-name constants are what LogDao uses for insert parameters
 * and row mapping, and it also defines the level and role numbers. The String getters turn null
 * and the literal text "null" into "". checkLogDistort recomputes the MD5 that LogDao.insert
 * stored in LOG_SUMMARY and returns true when the two differ.
 */
package com.evvalio.bpms.commons.log.auditing.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;

import java.sql.Timestamp;

public class LogModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	public final static String ID = "ID";
	public final static String LOG_CHANNEL = "LOG_CHANNEL";
	public final static String LOG_CATALOG = "LOG_CATALOG";
	public final static String LOG_OBJECT = "LOG_OBJECT";
	public final static String OP = "OP";
	public final static String OP_TIME = "OP_TIME";
	public final static String OP_IP = "OP_IP";
	public final static String OP_INFO = "OP_INFO";
	public final static String OP_LEVEL = "OP_LEVEL";
	public final static String OP_USER = "OP_USER";
	public final static String AUDIT_ROLE = "AUDIT_ROLE";
	public final static String EXT1 = "EXT1";
	public final static String LOG_SUMMARY = "LOG_SUMMARY";
	/**
	 * The column name is "INSTNAME", without the underscore that the constant's name suggests.
	 */
	public final static String INST_NAME = "INSTNAME";

	/**
	 * auditRole defaults to 1, the value of ROLE_SYSTEM.
	 */
	public final static int ROLE_SYSTEM = 1;
	public final static int ROLE_SECURITY = 2;
	public final static int ROLE_AUDITOR = 3;
	
	/**
	 * Higher means more severe. opLevel defaults to 5, LEVEL_INFO, and LogDao.query filters on
	 * these numbers.
	 */
	public final static int LEVEL_ERR = 9;
	public final static int LEVEL_WARN = 7;
	public final static int LEVEL_INFO = 5;

	private String id;
	private String logChannel = "";
	private String logCatalog = "";
	private String logObj = "";
	private String op = "";
	/**
	 * Stays null until LogDao.insert fills in the current time.
	 */
	private Timestamp opTime;
	private String opIp = "";
	private String opInfo = "";
	private int opLevel = 5;
	private String opUser = "";
	private String ext1 = "";
	private int auditRole = 1;
	private String logSummary = "";
	private String instName = "";
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLogChannel() {
		return safeNull(logChannel);
	}

	public void setLogChannel(String logChannel) {
		this.logChannel = logChannel;
	}

	public String getLogCatalog() {
		return safeNull(logCatalog);
	}

	public void setLogCatalog(String logCatalog) {
		this.logCatalog = logCatalog;
	}

	public String getLogObj() {
		return safeNull(logObj);
	}

	public void setLogObj(String logObj) {
		this.logObj = logObj;
	}

	public String getOp() {
		return safeNull(op);
	}

	public void setOp(String op) {
		this.op = op;
	}

	public Timestamp getOpTime() {
		return opTime;
	}

	public void setOpTime(Timestamp opTime) {
		this.opTime = opTime;
	}

	public String getOpIp() {
		return safeNull(opIp);
	}

	public void setOpIp(String opIp) {
		this.opIp = opIp;
	}

	public String getOpInfo() {
		return safeNull(opInfo);
	}

	public void setOpInfo(String opInfo) {
		this.opInfo = opInfo;
	}

	public int getOpLevel() {
		return opLevel;
	}

	public void setOpLevel(int opLevel) {
		this.opLevel = opLevel;
	}

	public String getOpUser() {
		return safeNull(opUser);
	}

	public void setOpUser(String opUser) {
		this.opUser = opUser;
	}

	public int getAuditRole() {
		return auditRole;
	}

	public void setAuditRole(int auditRole) {
		this.auditRole = auditRole;
	}

	/**
	 * Returns the stored value without passing it through safeNull, so it can be null.
	 */
	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	/**
	 * null gives "", the text "null" gives "", and "x" gives "x"; a stored "null" is therefore
	 * read back as empty.
	 */
	private String safeNull(String s) {
		return s == null ? "" : "null".equals(s) ? "" : s;
	}

	/**
	 * 获取日志摘要信息
	 * @return
	 */
	public String getLogSummary() {
		return logSummary;
	}

	public void setLogSummary(String logSummary) {
		this.logSummary = logSummary;
	}
	
	/**
	 * 核对日志是否被篡改
	 * @return
	 */
	public boolean checkLogDistort() {
		// Uses the same fields in the same order as LogDao.insert; empty or null text fields are
		// appended as "".
		StringBuilder sb = new StringBuilder();
		sb.append(getId())
		.append(UtilString.isEmpty(logChannel) ? "" : logChannel)
		.append(UtilString.isEmpty(logCatalog) ? "" : logCatalog)
		.append(UtilString.isEmpty(logObj) ? "" : logObj)
		.append(op)

		.append(UtilString.isEmpty(opInfo) ? "" : opInfo)
		.append(UtilString.isEmpty(opIp) ? "" : opIp)
		.append(opLevel)
		.append(UtilDate.datetimeFormat(opTime))
		.append(UtilString.isEmpty(opUser) ? "" : opUser)
		.append(UtilString.isEmpty(ext1) ? "" : ext1)
		.append(auditRole);
		// true means the recomputed digest does not match the stored summary, that is, the row has
		// changed since it was written.
		return (!MD5.toDigestUTF8(sb.toString()).equals(logSummary));
	}

	/**
	 * The server instance (cluster node) that wrote the entry
	 */
	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		// null is turned into "" when the name is set, while most other text fields are cleaned up
		// only when read.
		this.instName = instName == null ? "" : instName;
	}
}
