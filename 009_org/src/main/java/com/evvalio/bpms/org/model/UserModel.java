/*
 * Getter-only, serializable view of a user account: login identity and password, department and
 * role, contact details, position data, five extension fields, the closed flag and close date, and
 * session and login-failure values.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;
import java.sql.Timestamp;

public interface UserModel extends Serializable {
	public String getUID();
	public String getUniqueId();
	public String getPassword();
	public String getDepartmentId();
	public String getRoleId();
	public long getSessionTime();
	public boolean isClosed();
	public Timestamp getCloseDate();
	public String getUserName();
	public String getUserNameAlias();
	public String getUserNo();
	public boolean isManager();
	public String getOfficeTel();
	public String getOfficeFax();
	public String getMobile();
	public String getEmail();
	public int getOrderIndex();
	public String getUserIp();
	public boolean isSingleLogin();
	public String getWorkStatus();
	public String getPositionNo();
	public String getPositionName();
	public String getPositionLayer();
	/**
	 * Both calendar getters, including the one spelled getWorkcanlendar, belong to the contract,
	 * so every implementation must supply both.
	 */
	public String getWorkcanlendar();
	public String getWorkCalendar();
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public String getExt4();
	public String getExt5();
	public String getOuterId();
	public String getPreSpell();
	public String getSpell();
	public int getCacheLoginFailTimes();
	public long getCachePauseTime();
	public long getPhotoLastModified();
	public String getWechat();
	public String getReportTo();
	public Timestamp getCreateDate();
	public Timestamp getUpdateDate();
	public int getSecurityLevel();
	public String getUserSummary();
	public String getUserNameI18N();
}
