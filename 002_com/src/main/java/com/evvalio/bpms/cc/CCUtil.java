package com.evvalio.bpms.cc;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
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
				
		if((model=(CCModel) CCCache.getInstance().getModel(id))==null){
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
}
