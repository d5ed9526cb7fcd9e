/*
 * Mutable bean implementing VersionModel, filled from SYS_PATCH rows by VersionPatchDao's row
 * mapper and passed back to its insert. The constants are OPSTATE values. The DAO skips degraded
 * rows, and its planning list also matches 'deplanning', which has no constant here.
 */
package com.evvalio.bpms.commons.patch.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

public class VersionPatchModel extends ModelBean implements VersionModel {

	/**
	 * <b>功能描述：下载中</b>
	 */
	public final static String STATE_DOWNLOADING = "downloading";
	/**
	 * <b>功能描述：已完成下载</b>
	 */
	public final static String STATE_DOWNLOADED = "downloaded";
	/**
	 * <b>功能描述：计划中</b>
	 */
	public final static String STATE_PLANNING = "planning";
	/**
	 * <b>功能描述：部署中（升级操作中）</b>
	 */
	public final static String STATE_UPGRADING = "upgrading";
	/**
	 * <b>功能描述：已部署完成(已升级)</b>
	 */
	public final static String STATE_UPGRADEED = "upgraded";
	/**
	 * <b>功能描述：补丁已被回退</b>
	 */
	public final static String STATE_DEGRADEED = "degraded";

	/**
	 * Left empty for a new record so that insert assigns a UUID and sets the current time as
	 * opdate.
	 */
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	private String downloadid;

	public String getDownloadid() {
		return downloadid;
	}

	public void setDownloadid(String downloadid) {
		this.downloadid = downloadid;
	}

	private String versionid;

	public String getVersionid() {
		return versionid;
	}

	public void setVersionid(String versionid) {
		this.versionid = versionid;
	}

	private String opstate;

	public String getOpstate() {
		return opstate;
	}

	public void setOpstate(String opstate) {
		this.opstate = opstate;
	}

	/**
	 * Set on insert only when id is empty, and overwritten by updateVersionState.
	 */
	private Timestamp opdate;

	public Timestamp getOpdate() {
		return opdate;
	}

	public void setOpdate(Timestamp opdate) {
		this.opdate = opdate;
	}

	private String md5digest;

	public String getMd5digest() {
		return md5digest;
	}

	public void setMd5digest(String md5digest) {
		this.md5digest = md5digest;
	}

	/**
	 * Kept as text but written as a short by insert, so it must hold a number in short range;
	 * releasetype follows the same rule.
	 */
	private String isdegrade;

	public String getIsdegrade() {
		return isdegrade;
	}

	public void setIsdegrade(String isdegrade) {
		this.isdegrade = isdegrade;
	}

	private String releasetype;

	public String getReleasetype() {
		return releasetype;
	}

	public void setReleasetype(String releasetype) {
		this.releasetype = releasetype;
	}
}
