/*
 * Builds the console create and edit pages for a keystore connector by filling a map of template
 * values and merging it into one HTML template. The edit page reads the cached CCModel and adds a
 * download link for its stored keystore file. setKeyStoreName writes a file name into the model's
 * JSON properties and persists the model through the DAO.
 */
package com.evvalio.bpms.cc.wscenter;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WsKeyStoreProfile extends CCPropertiesWeb {
	
	/**
	 * Property keys inside the connector's JSON properties.
	 */
	public static final String KEY_STORETYPE="storetype";
	public static final String KEY_STOREFILE="storefile";
	public static final String KEY_storepwd="storepwd";
	
	
	@Override
	public String getCreateWeb(String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("appId", appId);
		macroLibraries.put("properties", "{}");
		macroLibraries.put("id", "");
		macroLibraries.put("name", "");
		macroLibraries.put("desc", "");
		macroLibraries.put("debug", getRadioGroup("debug", true));
		macroLibraries.put("type", "keystore");
		// No model exists yet on the create page, so null is passed in its place.
		setManagedInfo(appId, null, macroLibraries);
		String ccPage ="console.i.cc.keystore.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}
	
	
	@Override
	public String getEditWeb(String id, String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		CCModel model =CCCache.getInstance().getModel(id);
		// The app id shown comes from the stored model, while setManagedInfo below still receives
		// the appId parameter.
		macroLibraries.put("appId", model.getAppId());
		macroLibraries.put("id", id);
		macroLibraries.put("properties", model.getProperties());
		macroLibraries.put("name", model.getName());
		macroLibraries.put("desc", model.getDesc());
		macroLibraries.put("debug", getRadioGroup("debug", true));
		macroLibraries.put("type", "keystore");
		String fn = model.optString( KEY_STOREFILE);
		// The download context is built from the app's "cc" profile, the "keystore" group, the
		// connector id and the stored file name.
		DCContext dc =new DCContext(DispatcherRequest.getUserContext(),DCProfileManager.getDCProfile(model.getAppId(), "cc"),model.getAppId(),"keystore",id,fn);
		macroLibraries.put("href",dc.getDownloadURL());
		setManagedInfo(appId, model, macroLibraries);
		String ccPage ="console.i.cc.keystore.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}
	
	public void setKeyStoreName(String id,String keystore){
		CCModel ccModel=CCCache.getInstance().getModel(id);
		JSONObject jo=JSONObject.parseObject(ccModel.getProperties());
		// The literal "storefile" is the same key as KEY_STOREFILE, so getEditWeb reads back the
		// name written here.
		jo.put("storefile", keystore);
		ccModel.setProperties(jo.toString());
		CCDaoFactory.createCC().store(ccModel);
	}

	
}
