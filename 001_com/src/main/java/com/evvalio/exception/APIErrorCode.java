/*
 * Holds the string error codes that the exceptions in this package return from getAPIErrorCode,
 * and turns a code into a display title. The codes form a default group (400 to 502) and an
 * enterprise group (520 to 800), which covers service and app lifecycle states and the quota
 * limit. getTitle runs through a fixed chain of comparisons. For the first code that matches, it
 * returns the result of I18nRes.findValue, called with the resource name _bpm.platform and a
 * Chinese default text as the key. Codes with no branch give null. The class is final and holds
 * only constants and this one static method.
 */
package com.evvalio.exception;

import com.evvalio.i18n.I18nRes;

public final class APIErrorCode {

	/********************以下是默认标准错误代码********************/
	//客户端请求错误
	/** 错误的参数请求 */
	public static final String ERR_400 = "400";
	
	//未经授权，拒绝访问
	/** 未授权被拒绝 */
	public static final String ERR_401 = "401";
	
	//禁止访问
	/** 访问被拒绝 */
	public static final String ERR_403 = "403";

	//未找到
	/** 找不到资源对象 */
	public static final String ERR_404 = "404";
	
	//405 请求方法不允许
	public static final String ERR_405 = "405";
	
	/** 资源请求超时 */
	public static final String ERR_408 = "408";
	
	/**
	 * No branch in getTitle compares against this code, so getTitle("409") falls through to null
	 * like an unknown code.
	 */
	public static final String ERR_409 = "409";
	
	/** 内部错误 */
	public static final String ERR_500 = "500";
	
	/** 重复的请求 */
	public static final String ERR_502 = "502";

	/********************以下是企业标准错误代码********************/
	/** 引擎错误 */
	public static final String ERR_520 = "520";
	
	/** 传输转换错误 */
	public static final String ERR_521 = "521";
	
	/** 应用容器错误 */
	public static final String ERR_530 = "530";
		
	/** 应用商店错误 */
	public static final String ERR_540 = "540";
	
	/** 业务错误 */
	public static final String ERR_550 = "550";
	
	/** 服务正在启动 */
	public static final String ERR_760 = "760";
	
	/** 服务正在关闭 */
	public static final String ERR_761 = "761";
	
	/** 服务脱机 */
	public static final String ERR_762 = "762";
	
	/** 应用正在启动 */
	public static final String ERR_770 = "770";
	
	/** 应用正在关闭 */
	public static final String ERR_771 = "771";
	
	/** 应用脱机 */
	public static final String ERR_772 = "772";
	
	/** 应用卸载 */
	public static final String ERR_773 = "773";
	
	/** 应用出错暂停 */
	public static final String ERR_774 = "774";
	
	/** 许可配额限制 */
	public static final String ERR_800 = "800";

	/**
	 * 返回错误代码对应的标题，未知代码返回null
	 */
	public static String getTitle(String errorCode) {
		// errorCode must not be null, because the first test calls a method on it. Each test
		// returns at once and the constants are distinct, so the first match wins. The codes are
		// all digits, so ignoring case has no effect. For example, "404" fails the 400, 401 and
		// 403 tests and returns the lookup for the not-found text.
		if (errorCode.equalsIgnoreCase(ERR_400)) {
			return I18nRes.findValue("_bpm.platform", "错误的参数请求");
		}
		if (errorCode.equalsIgnoreCase(ERR_401)) {
			return I18nRes.findValue("_bpm.platform", "未授权被拒绝");
		}
		if (errorCode.equalsIgnoreCase(ERR_403)) {
			return I18nRes.findValue("_bpm.platform", "访问被拒绝");
		}
		if (errorCode.equalsIgnoreCase(ERR_404)) {
			return I18nRes.findValue("_bpm.platform", "找不到资源对象");
		}
		if (errorCode.equalsIgnoreCase(ERR_405)) {
			return I18nRes.findValue("_bpm.platform", "请求方法不允许");
		}
		if (errorCode.equalsIgnoreCase(ERR_408)) {
			return I18nRes.findValue("_bpm.platform", "资源请求超时");
		}
		if (errorCode.equalsIgnoreCase(ERR_500)) {
			return I18nRes.findValue("_bpm.platform", "内部错误");
		}
		if (errorCode.equalsIgnoreCase(ERR_502)) {
			return I18nRes.findValue("_bpm.platform", "重复的请求");
		}
		if (errorCode.equalsIgnoreCase(ERR_520)) {
			return I18nRes.findValue("_bpm.platform", "引擎内部出错");
		}
		if (errorCode.equalsIgnoreCase(ERR_521)) {
			return I18nRes.findValue("_bpm.platform", "传输转换错误");
		}
		if (errorCode.equalsIgnoreCase(ERR_530)) {
			return I18nRes.findValue("_bpm.platform", "应用容器错误");
		}
		if (errorCode.equalsIgnoreCase(ERR_540)) {
			return I18nRes.findValue("_bpm.platform", "应用商店错误");
		}
		if (errorCode.equalsIgnoreCase(ERR_550)) {
			return I18nRes.findValue("_bpm.platform", "业务错误");
		}
		if (errorCode.equalsIgnoreCase(ERR_760)) {
			return I18nRes.findValue("_bpm.platform", "服务正在启动");
		}
		if (errorCode.equalsIgnoreCase(ERR_761)) {
			return I18nRes.findValue("_bpm.platform", "服务正在关闭");
		}
		if (errorCode.equalsIgnoreCase(ERR_762)) {
			return I18nRes.findValue("_bpm.platform", "服务脱机");
		}
		if (errorCode.equalsIgnoreCase(ERR_770)) {
			return I18nRes.findValue("_bpm.platform", "应用正在启动");
		}
		if (errorCode.equalsIgnoreCase(ERR_771)) {
			return I18nRes.findValue("_bpm.platform", "应用正在关闭");
		}
		if (errorCode.equalsIgnoreCase(ERR_772)) {
			return I18nRes.findValue("_bpm.platform", "应用脱机");
		}
		if (errorCode.equalsIgnoreCase(ERR_773)) {
			return I18nRes.findValue("_bpm.platform", "应用已卸载");
		}
		if (errorCode.equalsIgnoreCase(ERR_774)) {
			return I18nRes.findValue("_bpm.platform", "应用出错暂停");
		}
		if (errorCode.equalsIgnoreCase(ERR_800)) {
			return I18nRes.findValue("_bpm.platform", "许可配额限制");
		}
		// This line is reached for 409, for any code outside the constants above, and for near
		// matches such as " 404", because no trimming is done.
		return null;
	}
}
