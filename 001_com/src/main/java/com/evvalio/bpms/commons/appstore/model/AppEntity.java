/*
 * Holds one app-store catalog entry as a mutable bean. It covers identity (product and app ids),
 * classification codes each paired with a display name, version and pricing strings, popularity
 * counters, dates, banner and screenshot references, and download status. Accessors read and write
 * fields directly with no validation, so keeping a code in step with its name, or a Date with its
 * string form, is up to whatever fills the object. Every int field except updateSec defaults to
 * zero, rating to a zero BigDecimal, updateSec to 1, platformEnv to an empty string, and the rest
 * to null.
 */
package com.evvalio.bpms.commons.appstore.model;

import java.math.BigDecimal;
import java.util.Date;

public class AppEntity {

    /**
     * productId and appId are separate keys; no setter derives one from the other.
     */
    private String productId;// 软件包Id
	private String appId;// 应用Id
	private String appName;// 应用名称
	/**
	 * Each classification below is stored as a code and a separate name field; setting one never
	 * updates the other.
	 */
	private String categoryNo;// 应用所属大分类
	private String categoryName;// 应用所属大分类名称
	private String itemNo;// 应用所属小分类
    private String itemName;// 应用所属小分类名称，预留
	/**
	 * version, buildNo and fileSize are plain strings, so this class does no numeric comparison or
	 * unit conversion on them.
	 */
	private String version;
	private String buildNo;
	private String fileSize;
	private String keyWord;
	private String overView;
	private String description;
	private String language;
	private String languageName;// 应用使用语言名称，预留
	private String industry;
	private String industryName;// 应用所属行业名称
	private String appType;
	private String appTypeName;// 应用分类，预留
	private String osType;
	private String osTypeName;// 支持平台，预留
	private String serviceType;
	private String serviceTypeName;// 服务类型，预留
	private String licenseType;
	private String licenseTypeName;// 版本类型，预留
	private String dependAppId;
	/**
	 * pricing and pdPricing are both free-form strings; nothing here parses them as amounts.
	 */
	private String pricing;
	private String pdPricing;
	/**
	 * Starts as a BigDecimal of zero rather than null, so a reader gets a number before setRating
	 * runs; setRating(null) still replaces it with null.
	 */
	private BigDecimal rating = new BigDecimal(0);
	/**
	 * ratingStars is an int kept apart from rating; no code here derives one from the other.
	 */
	private int ratingStars; // 五星评级
	/**
	 * These counters are plain ints with no increment methods; callers set whole values.
	 */
	private int views;
   private int installs;
    private int ratedTimes;// 评级人数，预留
	/**
	 * releaseTime and updateTime have matching string fields further down; both forms are stored
	 * independently.
	 */
	private Date releaseTime;
	private Date updateTime;
	private int favorites; // 收藏人数
	/**
	 * state is a free-form string; no enum limits which listing states it can hold.
	 */
	private String isvId;// 供应商ID、所属ISV
	private String state;// 应用上下架状态
	/**
	 * dependversions sits beside dependAppId as a single string, and this class imposes no
	 * structure on it.
	 */
	private String dependversions;// 依赖版本
	private String appFile;// 应用图标，预留
	private String banner1;// 首页Banner，预留
	private String banner2;// 首页Banner，预留
	private String banner3;// 首页Banner，预留
	private String banner4;// 首页Banner，预留
	/**
	 * screens is one string rather than a list, so any multi-image format is decided outside this
	 * class.
	 */
	private String screens;// 截图信息
	private String releaseTimeStr;
	private String updateTimeStr;
	/**
	 * The two reason strings are kept separately; setting one never clears the other.
	 */
	private String downReason;// 应用下下架原因
	private String stopReason;// 应用停用原因
	private String banner4exist;
	private Date recommendDate;// 应用推荐时间，预留
	
	/**
	 * loadStatus and loadErrMsg track a download attempt rather than catalog data, so one instance
	 * mixes store facts with local progress.
	 */
	private String loadStatus; //下载状态
	private String loadErrMsg; //下载错误信息
	/**
	 * Starts at 1 instead of the int default of 0; nothing here recalculates it when updateTime
	 * changes.
	 */
	private int updateSec = 1; //更新时间，该值是略过时分秒后的时间值

	 private String companyName; // 公司的名称

    /**
     * The platformEnv accessors come before the field's declaration; Java allows this because
     * declaration order only matters between field initializers.
     */
    public String getPlatformEnv() {
		return platformEnv;
	}

	public void setPlatformEnv(String platformEnv) {
		this.platformEnv = platformEnv;
	}

	/**
	 * Defaults to an empty string, so getPlatformEnv returns non-null until a caller sets null.
	 */
	private String platformEnv = ""; // 支持的平台
	
	public int getUpdateSec() {
		return updateSec;
	}

	public void setUpdateSec(int updateSec) {
		this.updateSec = updateSec;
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

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getCategoryNo() {
		return categoryNo;
	}

	public void setCategoryNo(String categoryNo) {
		this.categoryNo = categoryNo;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	

	public String getItemNo() {
		return itemNo;
	}

	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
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

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public String getOverView() {
		return overView;
	}

	public void setOverView(String overView) {
		this.overView = overView;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public String getDependAppId() {
		return dependAppId;
	}

	public void setDependAppId(String dependAppId) {
		this.dependAppId = dependAppId;
	}

	public String getPricing() {
		return pricing;
	}

	public void setPricing(String pricing) {
		this.pricing = pricing;
	}

	public String getPdPricing() {
		return pdPricing;
	}

	public void setPdPricing(String pdPricing) {
		this.pdPricing = pdPricing;
	}

	public BigDecimal getRating() {
		return rating;
	}

	/**
	 * Accepts any BigDecimal, including null, with no scale or range check.
	 */
	public void setRating(BigDecimal rating) {
		this.rating = rating;
	}

	public int getRatingStars() {
		return ratingStars;
	}

	public void setRatingStars(int ratingStars) {
		this.ratingStars = ratingStars;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getInstalls() {
		return installs;
	}

	public void setInstalls(int installs) {
		this.installs = installs;
	}

	public Date getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(Date releaseTime) {
		this.releaseTime = releaseTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public int getFavorites() {
		return favorites;
	}

	public void setFavorites(int favorites) {
		this.favorites = favorites;
	}

	public String getIsvId() {
		return isvId;
	}

	public void setIsvId(String isvId) {
		this.isvId = isvId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDependversions() {
		return dependversions;
	}

	public void setDependversions(String dependversions) {
		this.dependversions = dependversions;
	}

	public String getAppFile() {
		return appFile;
	}

	public void setAppFile(String appFile) {
		this.appFile = appFile;
	}

	public String getBanner1() {
		return banner1;
	}

	public void setBanner1(String banner1) {
		this.banner1 = banner1;
	}

	public String getBanner2() {
		return banner2;
	}

	public void setBanner2(String banner2) {
		this.banner2 = banner2;
	}

	public String getBanner3() {
		return banner3;
	}

	public void setBanner3(String banner3) {
		this.banner3 = banner3;
	}

	public String getScreens() {
		return screens;
	}

	public void setScreens(String screens) {
		this.screens = screens;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public int getRatedTimes() {
		return ratedTimes;
	}

	public void setRatedTimes(int ratedTimes) {
		this.ratedTimes = ratedTimes;
	}

	/**
	 * The string form is set separately from releaseTime; setReleaseTime does not refresh it.
	 */
	public String getReleaseTimeStr() {
		return releaseTimeStr;
	}

	public void setReleaseTimeStr(String releaseTimeStr) {
		this.releaseTimeStr = releaseTimeStr;
	}

	public String getUpdateTimeStr() {
		return updateTimeStr;
	}

	public void setUpdateTimeStr(String updateTimeStr) {
		this.updateTimeStr = updateTimeStr;
	}

	public String getBanner4() {
		return banner4;
	}

	public void setBanner4(String banner4) {
		this.banner4 = banner4;
	}

	public String getLanguageName() {
		return languageName;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}

	public String getIndustryName() {
		return industryName;
	}

	public void setIndustryName(String industryName) {
		this.industryName = industryName;
	}

	public String getAppTypeName() {
		return appTypeName;
	}

	public void setAppTypeName(String appTypeName) {
		this.appTypeName = appTypeName;
	}

	public String getOsTypeName() {
		return osTypeName;
	}

	public void setOsTypeName(String osTypeName) {
		this.osTypeName = osTypeName;
	}

	public String getServiceTypeName() {
		return serviceTypeName;
	}

	public void setServiceTypeName(String serviceTypeName) {
		this.serviceTypeName = serviceTypeName;
	}

	public String getLicenseTypeName() {
		return licenseTypeName;
	}

	public void setLicenseTypeName(String licenseTypeName) {
		this.licenseTypeName = licenseTypeName;
	}

	public String getDownReason() {
		return downReason;
	}

	public void setDownReason(String downReason) {
		this.downReason = downReason;
	}

	public String getStopReason() {
		return stopReason;
	}

	public void setStopReason(String stopReason) {
		this.stopReason = stopReason;
	}

	/**
	 * banner4exist is a String, not a boolean, and setBanner4 never updates it.
	 */
	public String getBanner4exist() {
		return banner4exist;
	}

	public void setBanner4exist(String banner4exist) {
		this.banner4exist = banner4exist;
	}

	public Date getRecommendDate() {
		return recommendDate;
	}

	public void setRecommendDate(Date recommendDate) {
		this.recommendDate = recommendDate;
	}

	/**
	 * No fixed set of values is enforced for loadStatus here; any string is stored as given.
	 */
	public String getLoadStatus() {
		return loadStatus;
	}

	public void setLoadStatus(String loadStatus) {
		this.loadStatus = loadStatus;
	}

	public String getLoadErrMsg() {
		return loadErrMsg;
	}

	public void setLoadErrMsg(String loadErrMsg) {
		this.loadErrMsg = loadErrMsg;
	}

	/**
	 * The class overrides neither equals nor hashCode, so two entries with the same ids still
	 * compare by identity.
	 */
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}



}
