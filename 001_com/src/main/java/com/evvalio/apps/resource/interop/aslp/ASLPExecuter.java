/*
 * Keeps one process-wide map from service name to ASLPPluginProfile, which registerPlugin fills
 * and destoryPlugin empties as apps declare and withdraw services; every instance from
 * createService reads the same map. A call resolves the profile with getProfile and checks that
 * both apps are active. It then validates the parameters against metadata read from the @Meta
 * annotation on the service's call(Map) method. Finally it instantiates the class in the owning
 * app's class loader and runs it with that loader as the thread's context loader. Failures of call
 * come back as error ResponseObjects, not exceptions.
 */
package com.evvalio.apps.resource.interop.aslp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.exception.ExceptionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the ASLP services the active apps offer, and their calls.
 */
public class ASLPExecuter {

	/**
	 * Addresses starting with this prefix are looked up only by exact key, never by the getAslp
	 * scan.
	 */
	private static final String PREFIX = "aslp://";
	/**
	 * Static and concurrent, so registration, removal and lookup from different threads and
	 * instances all see the same map; keys are getServiceName().
	 */
	private static final Map<String, ASLPPluginProfile> SERVICES = new ConcurrentHashMap<String, ASLPPluginProfile>();

	private ASLPExecuter() {
	}

	public static ASLPExecuter createService() {
		return new ASLPExecuter();
	}

	/**
	 * Registers an ASLP service of its declaring app; false when the address is taken.
	 */
	public static boolean registerPlugin(AppContext app, ASLPPluginProfile profile) {
		String address = profile.getServiceName();
		// putIfAbsent makes the check and the insert one atomic step. Registering the same profile
		// object twice returns true; a different profile at a taken address keeps the first one
		// and is logged against the registering app.
		ASLPPluginProfile old = SERVICES.putIfAbsent(address, profile);
		if (old != null && old != profile) {
			AppsLogger.err(app, "注册ASLP服务[" + address + "]冲突，原因是该地址已被[" + old.getAppContext().getName() + "]声明");
			return false;
		}
		return true;
	}

	public static boolean destoryPlugin(AppContext app, ASLPPluginProfile profile) {
		// The two-argument remove deletes the entry only while the address still maps to this
		// exact profile, so withdrawing a profile that lost a conflict leaves the other app's
		// service in place.
		SERVICES.remove(profile.getServiceName(), profile);
		return true;
	}

	/**
	 * The profile of a service, by its full address or, when that is unique, by its name alone.
	 */
	public ASLPPluginProfile getProfile(String aslp) {
		if (aslp == null) {
			return null;
		}
		// The exact key is tried first; a prefixed address that misses stops here with null.
		ASLPPluginProfile p = SERVICES.get(aslp);
		if (p != null || aslp.startsWith(PREFIX)) {
			return p;
		}
		ASLPPluginProfile found = null;
		// A name without the prefix is matched against each profile's getAslp(); a second match
		// returns null, so an ambiguous name never picks a service arbitrarily.
		for (ASLPPluginProfile item : SERVICES.values()) {
			if (aslp.equals(item.getAslp())) {
				if (found != null) {
					return null;
				}
				found = item;
			}
		}
		return found;
	}

	private Method callMethod(ASLPPluginProfile profile) throws ReflectiveOperationException {
		// The class is loaded and initialized through the app's bound class loader; getMethod
		// finds only a public call(Map) and throws otherwise.
		Class<?> c = Class.forName(profile.getClazzName(), true, profile.getAppContext().getBindClassLoader());
		return c.getMethod("call", Map.class);
	}

	/**
	 * The declared parameters of a service: name, required, allowEmpty, maxLen, desc.
	 */
	public List<Map<String, Object>> getParameterMetas(String aslp) throws ReflectiveOperationException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ASLPPluginProfile profile = getProfile(aslp);
		if (profile == null) {
			return list;
		}
		// The annotation is read from the call method, not the class; without it the list is empty
		// and no parameter is checked.
		Meta meta = callMethod(profile).getAnnotation(Meta.class);
		if (meta != null) {
			for (String p : meta.parameter()) {
				// Each entry is wrapped in braces and parsed as a JSON object, so an entry
				// "name":"id","maxLen":32 becomes an object that then gets required false and
				// allowEmpty true as defaults.
				JSONObject o = JSON.parseObject("{" + p + "}");
				if (!o.containsKey("required")) {
					o.put("required", Boolean.FALSE);
				}
				if (!o.containsKey("allowEmpty")) {
					o.put("allowEmpty", Boolean.TRUE);
				}
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * Calls a service for the caller app. The caller and the service's app must be active, and
	 * the parameters must satisfy the service's {@link Meta} declaration.
	 */
	public ResponseObject call(AppContext caller, String aslp, Map<String, Object> params) {
		// Caller, caller state, service and owner state are all checked before any class is
		// loaded.
		if (caller == null) {
			return ResponseObject.newErrResponse("ASLP调用方不能为空");
		}
		if (!AppsAPIManager.getInstance().isActive(caller)) {
			return ResponseObject.newErrResponse("ASLP调用方[" + caller.getId() + "]未启动");
		}
		ASLPPluginProfile profile = getProfile(aslp);
		if (profile == null) {
			return ResponseObject.newErrResponse("ASLP服务[" + aslp + "]不存在或其应用未启动");
		}
		if (!AppsAPIManager.getInstance().isActive(profile.getAppContext())) {
			return ResponseObject.newErrResponse("ASLP服务[" + aslp + "]所属应用未启动");
		}
		try {
			// The service name is a direct key, so this lookup cannot hit the ambiguous-name case;
			// the first failing parameter ends the call.
			for (Map<String, Object> meta : getParameterMetas(profile.getServiceName())) {
				String error = check(meta, params);
				if (error != null) {
					return ResponseObject.newErrResponse(error);
				}
			}
			// A new instance is built on every call, so no service state carries over between
			// calls made here.
			Object service = Class.forName(profile.getClazzName(), true, profile.getAppContext().getBindClassLoader()).getDeclaredConstructor().newInstance();
			if (!(service instanceof ASLP)) {
				return ResponseObject.newErrResponse("ASLP服务[" + aslp + "]的实现类不是ASLP");
			}
			// The owning app's loader becomes the context loader for the call, and the finally
			// block restores the previous one even when the service throws.
			ClassLoader old = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(profile.getAppContext().getBindClassLoader());
			try {
				ResponseObject ro = ((ASLP) service).call(params);
				return ro == null ? ResponseObject.newErrResponse("ASLP服务[" + aslp + "]没有返回结果") : ro;
			} finally {
				Thread.currentThread().setContextClassLoader(old);
			}
		} catch (Exception e) {
			// Reflection, metadata and service errors are all logged under the service's app and
			// returned as an error response carrying the exception message.
			AppsLogger.err(profile.getAppContext(), "调用ASLP服务[" + aslp + "]出错", "检查错误日志", e);
			return ResponseObject.newErrResponse(ExceptionUtil.getMessage(e));
		}
	}

	private static String check(Map<String, Object> meta, Map<String, Object> params) {
		String name = (String) meta.get("name");
		Object v = params == null ? null : params.get(name);
		// required checks only that the key is present: a key mapped to null passes, and the
		// checks below then skip it because the value is null.
		if (Boolean.TRUE.equals(meta.get("required")) && (params == null || !params.containsKey(name))) {
			return "缺少参数[" + name + "]";
		}
		// With allowEmpty false, a value whose toString is blank, such as "  ", is rejected.
		if (v != null && Boolean.FALSE.equals(meta.get("allowEmpty")) && v.toString().trim().length() == 0) {
			return "参数[" + name + "]不能为空";
		}
		Object maxLen = meta.get("maxLen");
		// Length is counted on the untrimmed toString: with maxLen 5, "abcdef" (6) fails. A maxLen
		// given as a JSON string is not a Number and is ignored.
		if (v != null && maxLen instanceof Number && v.toString().length() > ((Number) maxLen).intValue()) {
			return "参数[" + name + "]长度不能超过" + maxLen;
		}
		return null;
	}
}
