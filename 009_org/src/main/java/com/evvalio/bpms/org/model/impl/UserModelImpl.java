/*
 * Holds one user record as a bean behind the UserModel interface, whose string getters turn a null
 * field into an empty string and store that back, so after the first read the field is no longer
 * null. A few getters compute a value on first use and cache it in a field: the session time can
 * fall back to a server setting, the two spell forms are built from userName through UtilSpell,
 * and the photo timestamp is read from the file system. setModel copies another instance into this
 * one through those getters, and equality and hashing follow the UID alone.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilSpell;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;

import java.io.File;
import java.sql.Timestamp;

public class UserModelImpl extends PlatformMetaModelBean implements UserModel {

	private static final long serialVersionUID = 1L;
	/**
	 * Entity and field name strings; nothing in this class reads them, and several fields (the
	 * cache counters, the spell forms, the photo timestamp, the isEntrypt flag) have no constant
	 * at all.
	 */
	public final static String DATABASE_ENTITY = "ORGUSER";
	public final static String DESIGN_DATABASE_ENTITY = "ORGDESIGNUSER";
	public final static String FIELD_ID = "ID";
	public final static String FIELD_USER_ID = "USERID";
	public final static String FIELD_PASSWORD = "PASSWORD";
	public final static String FIELD_DEPARTMENT_ID = "DEPARTMENTID";
	public final static String FIELD_ROLE_ID = "ROLEID";
	public final static String FIELD_SESSION_TIME = "SESSIONTIME";
	public final static String FIELD_CLOSED = "CLOSED";
	public final static String FIELD_USER_NAME = "USERNAME";
	public final static String FIELD_USER_NO = "USERNO";
	public final static String FIELD_IS_MANAGER = "ISMANAGER";
	public final static String FIELD_OFFICE_TEL = "OFFICETEL";
	public final static String FIELD_OFFICE_FAX = "OFFICEFAX";
	public final static String FIELD_MOBILE = "MOBILE";
	public final static String FIELD_EMAIL = "EMAIL";
	public final static String FIELD_ORDER_INDEX = "ORDERINDEX";
	public final static String FIELD_USER_IP = "USERIP";
	public final static String FIELD_IS_SINGLE_LOGIN = "ISSINGLELOGIN";
	public final static String FIELD_WORK_STATUS = "WORK_STATUS";
	public final static String FIELD_POSITION_NO = "POSITION_NO";
	public final static String FIELD_POSITION_NAME = "POSITION_NAME";
	public final static String FIELD_POSITION_LAYER = "POSITION_LAYER";
	public final static String FIELD_EXTEND_1 = "EXT1";
	public final static String FIELD_EXTEND_2 = "EXT2";
	public final static String FIELD_EXTEND_3 = "EXT3";
	public final static String FIELD_EXTEND_4 = "EXT4";
	public final static String FIELD_EXTEND_5 = "EXT5";
	public final static String FIELD_WORKCANLENDAR = "WORKCANLENDAR";
	public final static String FIELD_OUTERID = "OUTERID";
	public final static String FIELD_WECHAT = "WECHAT";
	public final static String FIELD_REPORTTO = "REPORTTO";
	public final static String FIELD_CLOSEDATE = "CLOSEDATE";
	public final static String FIELD_CREATEDATE = "CREATEDATE";
	public final static String FIELD_UPDATEDATE = "UPDATEDATE";
	public final static String FIELD_SECURITYLEVEL = "SECURITYLEVEL";
	public final static String FIELD_USER_SUMMARY = "USER_SUMMARY";

	private String uniqueId;
	private String uid;
	private String password;
	private boolean isEntrypt;
	private String departmentId;
	private String roleId;
	/**
	 * Starts at 12 * 60 = 720; getSessionTime consults the server setting only when this has been
	 * set to 0.
	 */
	private long sessionTime = 12 * 60;
	private boolean closed;
	private String userName;
	/**
	 * Stored by setUserNameAlias and filled by setModel, but getUserNameAlias builds its result
	 * from UID and userName and never reads this field.
	 */
	private String userNameAlias;
	private String userNo;
	private boolean manager = false;
	private String officeTel;
	private String officeFax;
	private String mobile;
	private String email;
	private int orderIndex;
	private String userIp;
	private boolean singleLogin;
	private String workStatus;
	private String positionNo;
	private String positionName;
	private String positionLayer;
	private String workcanlendar;
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;
	/**
	 * Copied by setModel like the persisted fields, though no FIELD_ constant names it or
	 * cachePauseTime.
	 */
	private int cacheLoginFailTimes;
	private long cachePauseTime;
	private String outerId;
	/**
	 * preSpell and spell stay null until their getters first run, and null means not yet computed;
	 * once set, they are not recomputed when userName changes.
	 */
	private String preSpell;
	private String spell;
	/**
	 * -1 marks the photo timestamp as not yet looked up; getPhotoLastModified stores 0 when the
	 * photo directory is missing.
	 */
	private long photoLastModified = -1;
	/**
	 * wechat and reportTo start as empty strings, so they are null only if a caller sets null;
	 * getWechat then returns that null as is, while getReportTo turns it back into an empty
	 * string.
	 */
	private String wechat = "";
	private String reportTo = "";
	private Timestamp closeDate;
	private Timestamp createDate;
	private Timestamp updateDate;
	private int securityLevel = 0;
	private String userSummary;

	/**
	 * Copies the other user through its getters, so null strings arrive as empty strings (and are
	 * also normalized in the source), and a source sessionTime of 0 arrives as the server setting.
	 * userNameAlias receives the source's computed alias, such as u01<Lee>. The argument must be a
	 * UserModelImpl, or the cast throws ClassCastException. userSummary, preSpell, spell and
	 * photoLastModified are not copied and keep their current values here.
	 */
	public void setModel(Object model) {
		UserModelImpl u = (UserModelImpl) model;
		this.setDepartmentId(u.getDepartmentId());
		this.setUniqueId(u.getUniqueId());
		this.setClosed(u.isClosed());
		this.setPassword(u.getPassword());
		this.setEntrypt(u.isEntrypt());
		this.setRoleId(u.getRoleId());
		this.setSessionTime(u.getSessionTime());
		this.setUID(u.getUID());
		this.setUserNameAlias(u.getUserNameAlias());
		this.setUserName(u.getUserName());
		this.setUserNo(u.getUserNo());
		this.setManager(u.isManager());
		this.setEmail(u.getEmail());
		this.setOfficeFax(u.getOfficeFax());
		this.setOfficeTel(u.getOfficeTel());
		this.setMobile(u.getMobile());
		this.setOrderIndex(u.getOrderIndex());
		this.setUserIp(u.getUserIp());
		this.setExt1(u.getExt1());
		this.setExt2(u.getExt2());
		this.setSingleLogin(u.isSingleLogin());
		this.setWorkStatus(u.getWorkStatus());
		this.setPositionNo(u.getPositionNo());
		this.setPositionName(u.getPositionName());
		this.setPositionLayer(u.getPositionLayer());
		this.setExt3(u.getExt3());
		this.setExt4(u.getExt4());
		this.setExt5(u.getExt5());
		this.setWorkcanlendar(u.getWorkcanlendar());
		this.setCacheLoginFailTimes(u.getCacheLoginFailTimes());
		this.setCachePauseTime(u.getCachePauseTime());
		this.setOuterId(u.getOuterId());

		this.setWechat(u.getWechat());
		this.setReportTo(u.getReportTo());
		this.setCloseDate(u.getCloseDate());
		this.setCreateDate(u.getCreateDate());
		this.setUpdateDate(u.getUpdateDate());
		this.setSecurityLevel(u.getSecurityLevel());

	}

	@Override
	public int getSecurityLevel() {
		return securityLevel;
	}

	
	@Override
	public String getUserSummary(){
		return userSummary;
	}
	public void setUserSummary(String userSummary){
		this.userSummary=userSummary;
	}
	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	@Override
	public Timestamp getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(Timestamp closeDate) {
		this.closeDate = closeDate;
	}

	@Override
	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}

	@Override
	public Timestamp getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Timestamp updateDate) {
		this.updateDate = updateDate;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Override
	public String getUniqueId() {
		// The first read replaces null with an empty string and stores it, so the field stays
		// non-null unless a setter passes null again; the other string getters follow the same
		// pattern.
		if (this.uniqueId == null) {
			this.uniqueId = "";
		}
		return this.uniqueId;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	@Override
	public String getUID() {
		if (this.uid == null) {
			this.uid = "";
		}
		return this.uid;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getPassword() {
		if (this.password == null) {
			this.password = "";
		}
		return this.password;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	@Override
	public String getDepartmentId() {
		if (this.departmentId == null) {
			this.departmentId = "";
		}
		return this.departmentId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	@Override
	public String getRoleId() {
		if (this.roleId == null) {
			this.roleId = "";
		}
		return this.roleId;
	}

	public void setSessionTime(long sessionTime) {
		this.sessionTime = sessionTime;
	}

	@Override
	public long getSessionTime() {
		// A stored 0 is replaced by AWSServerConf.getMainServerSessionTimeout() and kept, so later
		// reads skip the server setting; a negative value is returned unchanged.
		if (this.sessionTime == 0) {
			this.sessionTime = AWSServerConf.getMainServerSessionTimeout();
		}
		return this.sessionTime;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	@Override
	public boolean isClosed() {
		return this.closed;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String getUserName() {
		if (this.userName == null) {
			this.userName = "";
		}
		return this.userName;
	}

	public void setUserNameAlias(String userNameAlias) {
		this.userNameAlias = userNameAlias;
	}

	@Override
	public String getUserNameAlias() {
		// Example: UID u01 and userName Lee give u01<Lee>, and if the name equals the UID, say
		// both are u01, only u01 is returned. A null name reads as empty, giving u01<>.
		if (this.getUID().equals(this.getUserName())) {
			return this.getUID();
		}
		return this.getUID() + "<" + getUserName() + ">";
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	@Override
	public String getUserNo() {
		if (this.userNo == null) {
			this.userNo = "";
		}
		return this.userNo;
	}

	public void setManager(boolean manager) {
		this.manager = manager;
	}

	@Override
	public boolean isManager() {
		return this.manager;
	}

	public void setOfficeTel(String officeTel) {
		this.officeTel = officeTel;
	}

	@Override
	public String getOfficeTel() {
		if (this.officeTel == null) {
			this.officeTel = "";
		}
		return this.officeTel;
	}

	public void setOfficeFax(String officeFax) {
		this.officeFax = officeFax;
	}

	@Override
	public String getOfficeFax() {
		if (this.officeFax == null) {
			this.officeFax = "";
		}
		return this.officeFax;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	@Override
	public String getMobile() {
		if (this.mobile == null) {
			this.mobile = "";
		}
		return this.mobile;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getEmail() {
		if (this.email == null) {
			this.email = "";
		}
		return this.email;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	@Override
	public int getOrderIndex() {
		return this.orderIndex;
	}

	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	@Override
	public String getUserIp() {
		if (this.userIp == null) {
			this.userIp = "";
		}
		return this.userIp;
	}

	public void setSingleLogin(boolean singleLogin) {
		this.singleLogin = singleLogin;
	}

	@Override
	public boolean isSingleLogin() {
		return this.singleLogin;
	}

	public void setWorkStatus(String workStatus) {
		this.workStatus = workStatus;
	}

	@Override
	public String getWorkStatus() {
		if (this.workStatus == null) {
			workStatus = "";
		}
		return workStatus;
	}

	public void setPositionNo(String positionNo) {
		this.positionNo = positionNo;
	}

	@Override
	public String getPositionNo() {
		if (this.positionNo == null) {
			positionNo = "";
		}
		return positionNo;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	@Override
	public String getPositionName() {
		if (this.positionName == null) {
			positionName = "";
		}
		return positionName;
	}

	public void setPositionLayer(String positionLayer) {
		this.positionLayer = positionLayer;
	}

	@Override
	public String getPositionLayer() {
		if (this.positionLayer == null) {
			positionLayer = "";
		}
		return positionLayer;
	}

	public void setWorkcanlendar(String workcanlendar) {
		this.workcanlendar = workcanlendar;
	}

	@Override
	public String getWorkcanlendar() {
		if (this.workcanlendar == null) {
			this.workcanlendar = "";
		}
		return this.workcanlendar;
	}

	/**
	 * This pair shares the workcanlendar field with the getter and setter above, so both name
	 * pairs read and write the same value.
	 */
	public void setWorkCalendar(String workCalendar) {
		this.workcanlendar = workCalendar;
	}

	@Override
	public String getWorkCalendar() {
		if (this.workcanlendar == null) {
			this.workcanlendar = "";
		}
		return this.workcanlendar;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	@Override
	public String getExt1() {
		if (this.ext1 == null) {
			this.ext1 = "";
		}
		return this.ext1;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	@Override
	public String getExt2() {
		if (this.ext2 == null) {
			this.ext2 = "";
		}
		return this.ext2;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	@Override
	public String getExt3() {
		if (this.ext3 == null) {
			this.ext3 = "";
		}
		return this.ext3;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}

	@Override
	public String getExt4() {
		if (this.ext4 == null) {
			this.ext4 = "";
		}
		return this.ext4;
	}

	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}

	@Override
	public String getExt5() {
		if (this.ext5 == null) {
			this.ext5 = "";
		}
		return this.ext5;
	}

	public void setCacheLoginFailTimes(int cacheLoginFailTimes) {
		this.cacheLoginFailTimes = cacheLoginFailTimes;
	}

	@Override
	public int getCacheLoginFailTimes() {
		return this.cacheLoginFailTimes;
	}

	public void setCachePauseTime(long cachePauseTime) {
		this.cachePauseTime = cachePauseTime;
	}

	@Override
	public long getCachePauseTime() {
		return this.cachePauseTime;
	}

	@Override
	public String getOuterId() {
		// Unlike most getters here, a null outerId is mapped to an empty string without being
		// stored.
		return outerId == null ? "" : outerId;
	}

	public void setOuterId(String outerId) {
		this.outerId = outerId;
	}

	@Override
	public String getPreSpell() {
		// The first call derives the short form from the raw userName field via
		// UtilSpell.getShortSpell. Any exception is printed to standard error with the UID and
		// name, and the value falls back to an empty string, which is cached so the lookup is not
		// retried.
		if (preSpell == null) {
			try {
				setPreSpell(UtilSpell.getShortSpell(userName));
			} catch (Exception e) {
				System.err.println("setPreSpell err:" + getUID() + "," + userName);
			}
			if (preSpell == null)
				preSpell = "";
		}

		return preSpell == null ? "" : preSpell;
	}

	public void setPreSpell(String preSpell) {
		this.preSpell = preSpell;
	}

	@Override
	public String getSpell() {
		// Unlike getPreSpell, an exception from UtilSpell.getSpell is not caught here and reaches
		// the caller. spell is then left null, so the next call tries again.
		if (spell == null) {
			setSpell(UtilSpell.getSpell(userName));

			if (spell == null)
				spell = "";
		}
		return spell == null ? "" : spell;
	}

	public void setSpell(String spell) {
		this.spell = spell;
	}

	/**
	 * 重写equals方法
	 */
	@Override
	public boolean equals(Object obj) {
		// Any UserModel implementation counts as equal when its getUID() matches this object's raw
		// uid field; obj's class is not checked beyond the interface.
		if (obj instanceof UserModel) {
			return ((UserModel) obj).getUID().equals(uid);
		}
		return false;
	}

	/** 重写hashCode方法 */
	@Override
	public int hashCode() {
		// The empty string also hashes to 0, so the hash stays 0 whether uid is null or getUID()
		// has already turned it into an empty string.
		return uid == null ? 0 : uid.hashCode();
	}

	@Override
	public long getPhotoLastModified() {
		// A missing directory caches 0, while an existing but empty directory leaves -1 in place,
		// so the file system is checked again on the next call.
		if (this.photoLastModified == -1) {
			// The directory path comes from a DCContext built from the platform photo DC profile
			// together with this user's UID and uniqueId.
			DCPluginProfile photoDC = DCProfileManager.getDCProfile("_bpm.platform", "!photo-");
			DCContext dc = new DCContext(null, photoDC, "_bpm.platform", getUID(), getUniqueId(), "");
			File dir = new File(dc.getPath());
			if (dir != null && dir.exists()) {
				String[] fileNames = dir.list();
				// only the first file in the photo directory is considered
				for (String fileName : fileNames) {
					File photoFile = new File(dir.getPath() + "/" + fileName);
					// The loop stops after the first entry, so the cached value is that file's
					// lastModified time, which File reports as 0 if it cannot be read.
					this.setPhotoLastModified(photoFile.lastModified());
					break;
				}
			} else {
				this.photoLastModified = 0;
			}
		}
		return this.photoLastModified;
	}

	public void setPhotoLastModified(long photoLastModified) {
		this.photoLastModified = photoLastModified;
	}

	@Override
	public String getWechat() {
		return this.wechat;
	}

	public void setWechat(String wechat) {
		this.wechat = wechat;
	}

	@Override
	public String getReportTo() {
		if (this.reportTo == null) {
			this.reportTo = "";
		}
		return this.reportTo;
	}

	public void setReportTo(String reportTo) {
		this.reportTo = reportTo;
	}

	@Override
	public String getUserNameI18N() {
		// Looks up the translated name with the key prefix USER_NAME_, this user's uid and the
		// language from I18nRes.getUserLanguage(). The raw userName field is passed as the last
		// argument and may be null, since it is not normalized here.
		return I18nMetadataUtil.findValue("USER_NAME_", this.uid, I18nRes.getUserLanguage(), this.userName);
	}

	public boolean isEntrypt() {
		return isEntrypt;
	}

	public void setEntrypt(boolean entrypt) {
		isEntrypt = entrypt;
	}
}
