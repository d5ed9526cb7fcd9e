package com.evvalio.bpms.cc;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.PushMetricDataCollector;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAccessControlException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CCUtil
{
	/**
	 * Both type and name are compared case-insensitively. The first match in the map's iteration
	 * order wins, and null is returned when the app has no entries.
	 */
	static CCModel getByName(String appId, String type, String name) {
		Map<Integer, CCModel> appList = (Map) CCCache.getInstance().getList().get(appId);
		if(appList != null){
			for (CCModel cc : appList.values()) {
				if (cc.getType().equalsIgnoreCase(type) && cc.getName().equalsIgnoreCase(name)) {
					return cc;
				}
			}			
		}
		return null;
	}
	
	public static String getStackTraceAsString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }
	
	public static boolean exist(String id){
		Object obj=CCCache.getInstance().getModel(id);
		if(obj!=null)
			return true;
		return false;
	}
	
	public static Map<Integer,CCModel> getListByType(String type){
		return CCCache.getInstance().getListByType(type);
	}
	
	/**
	 * Prefers the model's name field and falls back to the "name" property. Returns null for a
	 * null model.
	 */
	public static String getName(CCModel model){
		if(model != null && model.getName()!=null)
			return model.getName();
		if(model != null && model.getProperties()!=null)
			return model.optString("name");
		return null;
		
	}

    public static Map<String, String> getDiyData(CCModel model) {
        return getDiyData(model, "diyData");
    }


	/**
	 * The property under key must be a JSON array of {"key","value"} objects. Both parts are
	 * resolved as @ expressions. An entry whose raw key is empty is skipped, and an entry whose
	 * resolved value is empty is dropped. When two entries resolve to the same key, the later one
	 * wins. Example: [{"key":"a","value":"x"},{"key":"","value":"y"}] gives {a=x}. A null model, a
	 * missing key or an empty string gives an empty map.
	 */
	public static Map<String, String> getDiyData(CCModel model, String key) {
        Map<String, String> h = new HashMap<>();
        if (model == null || model.getProperties() == null) {
            return h;
        }
	    JSONObject jo = JSONObject.parseObject(model.getProperties());
        if (!jo.containsKey(key)|| "".equals(jo.get(key))) {
            return h;
        }
        JSONArray ja = JSONArray.parseArray(jo.getString(key));
        for (int i = 0; i < ja.size(); i++) {
            JSONObject kv = ja.getJSONObject(i);
            if(kv == null || UtilString.isEmpty(kv.getString("key"))){
                continue;
            }
            String k = CCUtil.getAt(model, kv.getString("key"));
            String v = CCUtil.getAt(model, kv.getString("value"));
            if (!UtilString.isEmpty(v)) {
                h.put(k, v);
            }
        }
        return h;
    }

	public static String getString(CCModel cc,String key){
		String s=cc.getString(key);
		return getAt(cc,s);
	}
	
	public static String getAt(CCModel cc,String v){
        //解析变量
        return SDK.getRuleAPI().executeAtScript(v);
	}
	
	/**
	 * Never returns null. It throws CCException for a null id and for an id with no cached model.
	 */
	static CCModel profileExistCheck(String id) throws CCException {
		CCModel model = null;
		if (id == null){
			throw new CCException("ID不能为空！");
		}
				
		if((model=CCCache.getInstance().getModel(id))==null){
			throw new CCException("ID："+id+" 对应的模型不存在！");			
		}
		return model;
	}

    public static boolean isNewCcFlag() {
        boolean flag = false;
        String newCcFlag = SDK.getAppAPI().getProperty("_bpm.platform", "newCcFlag");
        // Only the exact value "1" turns the flag on.
        if (newCcFlag.equals("1")) {
            flag = true;
        }
        return flag;
    }

	/**
	 * The property of a policy, identity or service model that switches it on or off.
	 */
	private static final String STATUS_EFFECT = "status.effect";

	/**
	 * A policy (or identity, or published service) is in force unless it was switched off: a model
	 * without the switch counts as on.
	 */
	public static boolean isPolicyEffect(CCModel cc) {
		if (cc == null) {
			return false;
		}
		Object effect = cc.get(STATUS_EFFECT);
		return effect == null || "".equals(effect) || Boolean.parseBoolean(String.valueOf(effect));
	}

	/**
	 * A REST service (Web API) model.
	 */
	public static boolean isWebAPI(CCModel cc) {
		return cc != null && "httpApi".equals(cc.getType());
	}

	/**
	 * Whether the calls of a service go to the service-level monitor (property "sla").
	 */
	public static boolean isSla(CCModel cc) {
		return cc != null && cc.optBoolean("sla");
	}

	/**
	 * The access-control policy of a service: the model named by "accessControl" (or "policy"),
	 * when it is in force.
	 */
	private static CCModel getAccessControl(CCModel cc) {
		String id = cc.optString("accessControl");
		if (UtilString.isEmpty(id)) {
			id = cc.optString("policy");
		}
		if (UtilString.isEmpty(id)) {
			return null;
		}
		CCModel ac = CCCache.getInstance().getModel(id);
		return ac != null && isPolicyEffect(ac) ? ac : null;
	}

	/**
	 * Refuses a call from an address that the access-control policy of the service does not allow.
	 * The policy lists the allowed addresses in "ipWhiteList" (separated by commas, semicolons or
	 * line breaks; "*" matches any part, e.g. "192.168.1.*"); an empty list allows every address.
	 *
	 * @param resource what is called (a method, a path), named in the refusal
	 */
	public static void checkAccessControlIp(CCModel cc, String resource) {
		if (cc == null) {
			return;
		}
		CCModel ac = getAccessControl(cc);
		if (ac == null) {
			return;
		}
		String list = ac.optString("ipWhiteList");
		if (UtilString.isEmpty(list)) {
			return;
		}
		RequestContext ctx = DispatcherRequest.getContext();
		String ip = ctx == null ? null : ctx.getIp();
		if (ip == null) {
			ip = "";
		}
		for (String allowed : list.split("[,;\\s]+")) {
			String a = allowed.trim();
			if (a.length() == 0) {
				continue;
			}
			String regex = a.replace(".", "\\.").replace("*", "[0-9a-fA-F:.]*");
			if (ip.matches(regex)) {
				return;
			}
		}
		throw new AWSAccessControlException("服务[" + cc.getName() + "][" + resource + "]拒绝来自" + ip + "的访问");
	}

	/**
	 * The measurement of the service call running on this thread.
	 */
	private static final ThreadLocal<SLATimeCollectionContext> API_CALL = new ThreadLocal<SLATimeCollectionContext>();

	/**
	 * Starts the measurement of a service call (ended by collectSuccess or collectError).
	 */
	public static void apiBegin(CCModel cc) {
		API_CALL.set(PushMetricDataCollector.getInstance().begin());
	}

	private static String getCallName(CCModel cc, String method, int kind) {
		return new StringBuilder().append(cc.getName()).append("[").append(kind == 1 ? "REST " : "SOAP ").append(method).append("]").toString();
	}

	/**
	 * Ends the measurement of a successful call (kind 1: REST, 2: SOAP) as metric CC.SR.execute.
	 */
	public static void collectSuccess(Object result, CCModel cc, String method, List<Object> params, int kind) {
		SLATimeCollectionContext ctx = API_CALL.get();
		API_CALL.remove();
		if (cc != null) {
			PushMetricDataCollector.getInstance().collection(ctx, "CC.SR.execute", cc.getAppId(), cc.getId(), getCallName(cc, method, kind), null);
		}
	}

	/**
	 * Ends the measurement of a failed call as metric CC.SR.failing, with its error and parameters.
	 */
	public static void collectError(CCModel cc, String method, List<Object> params, Throwable e, int kind) {
		SLATimeCollectionContext ctx = API_CALL.get();
		API_CALL.remove();
		if (cc != null) {
			String detail = getCallName(cc, method, kind) + (params == null || params.isEmpty() ? "" : " " + params);
			PushMetricDataCollector.getInstance().collection(ctx, "CC.SR.failing", cc.getAppId(), cc.getId(), detail, e);
		}
	}

	/**
	 * Reports the answer of a service call to the service-level monitor (metric CC.SR.response),
	 * with the start of the answer as its detail.
	 */
	public static void responsePublisher(SLATimeCollectionContext ctx, CCModel cc, String response) {
		if (cc == null) {
			return;
		}
		SLATimeCollectionContext c = ctx == null ? PushMetricDataCollector.getInstance().begin() : ctx;
		String detail = response == null ? "" : (response.length() > 200 ? response.substring(0, 200) + "..." : response);
		PushMetricDataCollector.getInstance().collection(c, "CC.SR.response", cc.getAppId(), cc.getId(), detail, null);
	}

	/**
	 * The system identity that a call of the running request authenticated with (request parameter
	 * "cc.ctx#user"; "cc.ctx#sysidentity" holds its model).
	 */
	public static void setContextUser(String user, CCModel cc) {
		RequestContext ctx = DispatcherRequest.getContext();
		if (ctx != null) {
			ctx.setParam("cc.ctx#user", user);
			ctx.setParam("cc.ctx#sysidentity", cc);
		}
	}

	/**
	 * Replaces each placeholder open+name+close of the text with the value of that name; a name
	 * without a value becomes "". safeStr escapes the values as XML text (&amp; &lt; &gt; &quot; ').
	 */
	public static String replace(String text, Map<String, Object> values, String open, String close, boolean safeStr) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		while (true) {
			int b = text.indexOf(open, from);
			if (b < 0) {
				break;
			}
			int e = text.indexOf(close, b + open.length());
			if (e < 0) {
				break;
			}
			sb.append(text, from, b);
			String name = text.substring(b + open.length(), e);
			Object v = values == null ? null : values.get(name);
			String s = v == null ? "" : String.valueOf(v);
			if (safeStr) {
				s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
			}
			sb.append(s);
			from = e + close.length();
		}
		sb.append(text.substring(from));
		return sb.toString();
	}

	/**
	 * The text of a model in the audit log: its id, name, type and app.
	 */
	public static String getModelAudit(CCModel cc) {
		JSONObject jo = new JSONObject();
		jo.put("id", cc.getId());
		jo.put("name", cc.getName());
		jo.put("type", cc.getType());
		jo.put("appId", cc.getAppId());
		return jo.toString();
	}

	/**
	 * The published SOAP services (wsprovider) of an app: id, name, serviceId, in force or not.
	 */
	public static JSONArray findSoapServices(String appId) {
		JSONArray list = new JSONArray();
		Iterator<CCModel> it = CCCache.getInstance().getListByType2("wsprovider");
		while (it.hasNext()) {
			CCModel cc = it.next();
			if (appId != null && !appId.equals(cc.getAppId())) {
				continue;
			}
			JSONObject jo = new JSONObject();
			jo.put("id", cc.getId());
			jo.put("name", cc.getName());
			jo.put("serviceId", cc.optString("serviceId"));
			jo.put("effect", isPolicyEffect(cc));
			list.add(jo);
		}
		return list;
	}
}
