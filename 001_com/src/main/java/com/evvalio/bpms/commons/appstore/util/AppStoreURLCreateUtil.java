package com.evvalio.bpms.commons.appstore.util;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AppStoreException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The addresses of the app store's API, below the store address of conf/apps-platform.xml.
 * Values are URL-encoded here, except the keyword, which callers pass encoded already.
 */
public final class AppStoreURLCreateUtil {

	private AppStoreURLCreateUtil() {
	}

	static String base() {
		String url = AppPlatformConfig.getAppStoreURL();
		if (UtilString.isEmpty(url)) {
			throw new AppStoreException("应用商店地址未配置");
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	static String enc(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getLoginUrl() {
		return base() + "/api/login";
	}

	public static String getAppCategorysUrl(String sid) {
		return base() + "/api/categorys?sid=" + enc(sid);
	}

	public static String getAppsByTagUrl(String sid, String tag, int page, int size) {
		return base() + "/api/apps?sid=" + enc(sid) + "&tag=" + enc(tag) + "&page=" + page + "&size=" + size;
	}

	public static String getAppByKeywordUrl(String sid, String encodedKeyword, String where, String sort, int page, int size) {
		return base() + "/api/apps?sid=" + enc(sid) + "&keyword=" + (encodedKeyword == null ? "" : encodedKeyword) + "&where=" + enc(where) + "&sort=" + enc(sort) + "&page=" + page + "&size=" + size;
	}

	public static String getAppByCategoryUrl(String sid, String categoryType, String categoryId, String where, String sort, int page, int size) {
		return base() + "/api/apps?sid=" + enc(sid) + "&categoryType=" + enc(categoryType) + "&categoryId=" + enc(categoryId) + "&where=" + enc(where) + "&sort=" + enc(sort) + "&page=" + page + "&size=" + size;
	}

	public static String getCheckAppsNeedUpgardeUrl(String sid) {
		return base() + "/api/apps/upgradable?sid=" + enc(sid);
	}

	public static String getAppDetailUrl(String sid, String appId) {
		return base() + "/api/app?sid=" + enc(sid) + "&appId=" + enc(appId);
	}

	/**
	 * Asks the store whether the package of a product may be downloaded (paid or free).
	 */
	public static String getCheckAppBeforeDownUrl(String sid, String productId) {
		return base() + "/api/check?sid=" + enc(sid) + "&productId=" + enc(productId);
	}

	public static String getAppDownloadUrl(String sid, String productId) {
		return base() + "/api/download?sid=" + enc(sid) + "&productId=" + enc(productId);
	}

	/**
	 * Asks the store whether this installation paid for a product.
	 */
	public static String getPaidUrl(String productId) {
		return base() + "/api/paid?productId=" + enc(productId);
	}

	public static String getSolutionPackages(String sid, String encodedKeyword) {
		return base() + "/api/solutions?sid=" + enc(sid) + "&keyword=" + (encodedKeyword == null ? "" : encodedKeyword);
	}

	public static String installSolutionPackage(String sid, String spId) {
		return base() + "/api/solution/install?sid=" + enc(sid) + "&spId=" + enc(spId);
	}

	/**
	 * A picture of an app in the store; an address given in full is kept.
	 */
	public static String getAppPicUrl(String appId, String pic) {
		if (UtilString.isEmpty(pic)) {
			return "";
		}
		if (pic.startsWith("http://") || pic.startsWith("https://")) {
			return pic;
		}
		return base() + "/pic/" + enc(appId) + "/" + enc(pic);
	}
}
