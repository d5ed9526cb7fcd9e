/*
 * Mutable record of one app store operation. Product, package size, checksum and version are set
 * before the work starts. The worker then updates status, errorMsg and percent while other threads
 * read them.
 */
package com.evvalio.bpms.commons.appstore.model;

/**
 * The state of one download-and-install (or upgrade) of an app from the app store. Status:
 * loding (downloading), insting, uping, instover, upover, cancel, loaderr, insterr, uperr.
 */
public class AppDownLog {

	private String productId;
	private String appId;
	private String operateType;
	private String filename;
	/**
	 * A null or non-positive size turns off the size check after download.
	 */
	private Integer filesize;
	/**
	 * A null or empty checksum turns off the checksum check; when set, it is compared ignoring
	 * case.
	 */
	private String appMd5;
	private String version;
	private String buildNo;
	/**
	 * These three fields are volatile because the worker writes them while other threads read
	 * them. A status of "cancel" written from outside also tells the worker to stop.
	 */
	private volatile String status;
	private volatile String errorMsg;
	private volatile int percent;

	public AppDownLog() {
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * install (also free, try) or upgrade
	 */
	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Integer getFilesize() {
		return filesize;
	}

	public void setFilesize(Integer filesize) {
		this.filesize = filesize;
	}

	public String getAppMd5() {
		return appMd5;
	}

	public void setAppMd5(String appMd5) {
		this.appMd5 = appMd5;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBuildNo() {
		return buildNo;
	}

	public void setBuildNo(String buildNo) {
		this.buildNo = buildNo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * The downloaded share of the package, 0-100.
	 */
	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
