/*
 * A mutable holder for mobile portal settings, filled by AWSPortalConf from the attributes of the
 * mobilePortal element. Callers share a single instance through
 * AWSPortalConf.getMobilePortalConfig and read it through plain accessors.
 */
package com.evvalio.bpms.server.conf.portal;

public class MobilePortalConfig {

	/**
	 * Defaults to false when the mobilePortal element is absent or its enabled attribute is empty.
	 */
	private boolean enabled;
	
	/**
	 * Becomes true when the element is present but the attribute is missing or empty; stays false
	 * when the element is absent.
	 */
	private boolean mdmEnabled;
	
	private String padBackground;
	
	private String phoneBackground;
	
	private String bannerUrl;
	
	private String bannerLink;
	
	private String iOSMDMPermPwd;
	
	private String appleId;
	
	/**
	 * False unless the attribute is present and reads "true".
	 */
	private boolean apnsCreate;
	
	/**
	 * Like multiDevice, defaults to true when the element exists but the attribute is missing or
	 * empty.
	 */
	private boolean userUnregister;
	
	private boolean multiDevice;

	public boolean isApnsCreate() {
		return apnsCreate;
	}

	public void setApnsCreate(boolean apnsCreate) {
		this.apnsCreate = apnsCreate;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getPadBackground() {
		return padBackground;
	}

	public void setPadBackground(String padBackground) {
		this.padBackground = padBackground;
	}

	public String getPhoneBackground() {
		return phoneBackground;
	}

	public void setPhoneBackground(String phoneBackground) {
		this.phoneBackground = phoneBackground;
	}

	/**
	 * The accessor follows the field's lower-case first letter, so callers must use
	 * getiOSMDMPermPwd.
	 */
	public String getiOSMDMPermPwd() {
		return iOSMDMPermPwd;
	}

	public void setiOSMDMPermPwd(String iOSMDMPermPwd) {
		this.iOSMDMPermPwd = iOSMDMPermPwd;
	}

	public String getAppleId() {
		return appleId;
	}

	public void setAppleId(String appleId) {
		this.appleId = appleId;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public boolean isMdmEnabled() {
		return mdmEnabled;
	}

	public void setMdmEnabled(boolean mdmEnabled) {
		this.mdmEnabled = mdmEnabled;
	}

	public String getBannerLink() {
		return bannerLink;
	}

	public void setBannerLink(String bannerLink) {
		this.bannerLink = bannerLink;
	}

	public boolean isUserUnregister() {
		return userUnregister;
	}

	public void setUserUnregister(boolean userUnregister) {
		this.userUnregister = userUnregister;
	}

	public boolean isMultiDevice() {
		return multiDevice;
	}

	public void setMultiDevice(boolean multiDevice) {
		this.multiDevice = multiDevice;
	}

}
