/*
 * Serves i18n metadata requests for a given user: saving an app's translations for a key, reading
 * translations for one or more keys of an active app, and listing the portal's configured
 * languages. Each method answers with a ResponseObject serialized to a JSON string.
 */
package com.evvalio.i18n.web;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.portal.LanguageModel;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;

public class I18NWeb {
    private UserContext me = null;

    public UserContext getMe() {
        return me;
    }

    public I18NWeb(UserContext me) {
        this.me = me;
    }

    public String saveMetadata(String appId, String metadataType, String key, String res){
         // res arrives JavaScript-escaped, so it is unescaped and parsed as JSON, then
         // re-serialized and read back as a String-to-String map for I18nMetadataUtil.setRes.
         JSONObject data = JSONObject.parseObject(JavascriptEscape.unescape(res));
         Map<String,String> params = JSONObject.parseObject(data.toJSONString(), new TypeReference<Map<String,String> >(){}, new Feature[0]);
         I18nMetadataUtil.setRes(appId,key,params);
         return  ResponseObject.newOkResponse().toString();
    }

    public String queryMetadata(String appId, String metadataType, String key){
    	if(SDK.getAppAPI().isActive(appId)){
    		// key may list several keys separated by commas, so "a,b" yields entries a and b. A
    		// key with no values maps to an empty object, so every requested key is present in
    		// dataInfos.
    		String[] keys = key.split(",");
            JSONObject dataInfos = new JSONObject();
            for (String k :keys) {
                JSONObject data = SDK.getI18NAPI().findValues(appId, k);
                dataInfos.put(k,data == null ? new JSONObject() : data);
            }
            ResponseObject ro = ResponseObject.newOkResponse();
            ro.put("dataInfos", dataInfos);
            return ro.toString();
    	}else{
    		ResponseObject ro = ResponseObject.newWarnResponse().msg(I18nRes.findValue("_bpm.platform", "该导航的应用未安装或未启动"));
        	return ro.toString();
    	}
    }

    public String getMetadataLangs(){
         ResponseObject ro =ResponseObject.newOkResponse();
         List<LanguageModel> languages = AWSPortalConf.getLanguages();
    	 JSONArray array = new JSONArray();
 		for (LanguageModel language : languages) {
 			JSONObject object = new JSONObject();
 			object.put("name", language.getName());
 			object.put("title", language.getTitle());

    		if(language.isDefault()){
    			 // The default language is moved to the front, and the others keep their
    			 // configured order.
    			 array.add(0,object);
    		}else{
    			array.add(object);
    		}
 		}
    	// Without the i18n quota the list is left out and isI18n=false is sent instead. Otherwise
    	// the list goes in as a JSON string rather than a nested array.
    	if(Quota.isI18n()){
            ro.put("langList", array.toString());
        }else{
            ro.put("isI18n", false);
        }
        return ro.toString();
    }
}
