/*
 * Turns objects into JSON text and store answers back into objects with fastjson; parse failures
 * come out as AppStoreException with a message for the user.
 */
package com.evvalio.bpms.commons.appstore.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.evvalio.exception.AppStoreException;

import java.util.List;

/**
 * JSON of the app store's messages.
 */
public final class AppStoreJsonUtil {

	private AppStoreJsonUtil() {
	}

	public static String getJsonString4JavaPOJO(Object pojo) {
		// Dates are written in fastjson's date format, and an object met twice is written out in
		// full each time rather than as a "$ref" pointer.
		return JSON.toJSONString(pojo, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect);
	}

	public static String getJsonString4JavaArray(Object array) {
		return getJsonString4JavaPOJO(array);
	}

	/**
	 * @throws AppStoreException if the text is not a JSON object of that class
	 */
	public static <T> T getObject4JsonString(String json, Class<T> clazz) {
		try {
			T t = JSON.parseObject(json, clazz);
			// fastjson gives null for empty or null text, which counts as the store sending
			// nothing.
			if (t == null) {
				throw new AppStoreException("应用商店没有返回数据");
			}
			return t;
		} catch (RuntimeException e) {
			// Our own exception is passed on as it is, so its message is not replaced by the
			// generic one.
			if (e instanceof AppStoreException) {
				throw e;
			}
			throw new AppStoreException("应用商店返回的数据无法识别", e);
		}
	}

	public static <T> List<T> getList4Json(String json, Class<T> clazz) {
		try {
			return JSON.parseArray(json, clazz);
		} catch (RuntimeException e) {
			throw new AppStoreException("应用商店返回的数据无法识别", e);
		}
	}
}
