/*
 * Mutable default cloud state that starts with cloud and push enabled and every identifier empty,
 * with a plain setter for each property. AbstDCStore.calCloudState returns a fresh instance, so
 * the cloud check in DCStoreUtil passes unless a setter changes it.
 */
package com.evvalio.bpms.server.fs.dc.cloud;

public class InitCloudState implements CloudState {
	private boolean isCloud = true;
	private boolean isPush = true;
	private String cloudId = "";
	private String cloudAppId = "";
	private String cloudInfo = "";
	private String sysFilesId = "";
	
	public InitCloudState() {
		
	}
	public boolean isCloud() {
		return isCloud;
	}

	public void setCloud(boolean isCloud) {
		this.isCloud = isCloud;
	}

	public boolean isPush() {
		return isPush;
	}

	public void setPush(boolean isPush) {
		this.isPush = isPush;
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
	
	public String getSysFilesId() {
		return sysFilesId;
	}

	public void setSysFilesId(String sysFilesId) {
		this.sysFilesId = sysFilesId;
	}

}
