/*
 * Carries the parameters of one version-package request into a background thread: the constructor
 * captures the user context and the version attributes, and run hands the stored version id to the
 * subclass's download. Subclasses read the other values through the getters, so each one must be
 * set before the thread starts.
 */
package com.evvalio.bpms.commons.patch.web;

import com.evvalio.bpms.server.UserContext;

public abstract class AbstractVersionThread implements Runnable{

	private UserContext userContext;
	private String versionid;
	private String filesize;
	private String url;
	private String md5digest;
	private String isdegrade;
	private String releasetype;
	
	public UserContext getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	public String getVersionid() {
		return versionid;
	}
	public void setVersionid(String versionid) {
		this.versionid = versionid;
	}
	public String getFilesize() {
		return filesize;
	}
	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getMd5digest() {
		return md5digest;
	}
	public void setMd5digest(String md5digest) {
		this.md5digest = md5digest;
	}
	public String getIsdegrade() {
		return isdegrade;
	}
	public void setIsdegrade(String isdegrade) {
		this.isdegrade = isdegrade;
	}
	public String getReleasetype() {
		return releasetype;
	}
	public void setReleasetype(String releasetype) {
		this.releasetype = releasetype;
	}
	public AbstractVersionThread(UserContext me,String versionid,String filesize,String url,String md5digest,String isdegrade,String releasetype) {
		this.userContext = me;
		this.versionid = versionid;
		this.filesize = filesize;
		this.url = url;
		this.md5digest = md5digest;
		this.isdegrade = isdegrade;
		this.releasetype = releasetype;
	}
	
	
	/**
	 * Implemented by subclasses to fetch and record the package for the given version; run is its
	 * only caller here and passes the id stored at construction.
	 */
	public abstract void download(String versionid);
	@Override
	public void run() {
		download(getVersionid());
	}
	
	
	
}
