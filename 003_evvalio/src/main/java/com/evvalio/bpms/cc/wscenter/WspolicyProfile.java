/*
 * Builds the console create and edit pages for a WS policy connector and saves its WS-Security
 * settings. Both pages fill the same template map and add HTML select boxes: two list system
 * identity connectors and two list keystore connectors. getWSSecSaveWeb merges the posted security
 * settings into the stored JSON properties and persists the model. wsKeyStore renders the upload
 * page.
 */
package com.evvalio.bpms.cc.wscenter;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WspolicyProfile extends CCPropertiesWeb {

	public static final String SERVICETYPE = "serviceType";
	/**
	 * The "sec" property holds the WS-Security policy, and "R_sec" is saved alongside it.
	 */
	public static final String PROFILE_SEC = "sec";// wsPolicy 的属性代表WSSecurity的策略
	/**
	 * Policy serviceType values: "publish" marks a provider-side policy, and "call" marks a
	 * consumer-side one that WsproviderProfile leaves out of its lists.
	 */
	public static final String TYPE_PROVIDER = "publish";
	public static final String TYPE_CONSUMER = "call";
	public static final String KEY_STORE = "keystore";
	public static final String KEY_TRUSTSTORE = "truststore";

	@Override
	public String getCreateWeb(String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("appId", appId);
		macroLibraries.put("properties", "{}");
		macroLibraries.put("desc", "");
		initSysIdentity(macroLibraries, "serverSysId", "sysIdentity");
		initSysIdentity(macroLibraries, "clientSysId", "clientSysId");
		store(macroLibraries, "keystore");
		store(macroLibraries, "truststore");
		macroLibraries.put("id", "");
		macroLibraries.put("name", "");
		// New policies default to the provider type.
		macroLibraries.put("serviceType", TYPE_PROVIDER);
		macroLibraries.put("type", "wspolicy");
		setManagedInfo(appId, null, macroLibraries);
		String ccPage = "console.i.cc.wspolicy.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	@Override
	public String getEditWeb(String id, String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		CCModel ccModel = CCCache.getInstance().getModel(id);
		macroLibraries.put("appId", appId);
		macroLibraries.put("properties", ccModel.getProperties());
		macroLibraries.put("desc", ccModel.getDesc());
		initSysIdentity(macroLibraries, "serverSysId", "sysIdentity");
		initSysIdentity(macroLibraries, "clientSysId", "clientSysId");
		store(macroLibraries, "keystore");
		store(macroLibraries, "truststore");
		macroLibraries.put("id", id);
		macroLibraries.put("name", ccModel.getName());
		// Only the edit page supplies a debug radio group.
		macroLibraries.put("debug", getRadioGroup("debug", true));
		macroLibraries.put("type", "wspolicy");
		setManagedInfo(appId, ccModel, macroLibraries);
		String ccPage = "console.i.cc.wspolicy.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	/**
	 * 初始化系统标示对象的下拉选择框
	 * 
	 * @param macroLibraries
	 * @param tag
	 * @param id
	 */
	private void initSysIdentity(Map<String, Object> macroLibraries, String tag, String id) {
		// The select's element id comes from the id argument, and the HTML is stored under tag.
		// For example, tag "serverSysId" holds a select whose id is "sysIdentity".
		StringBuilder sb = new StringBuilder();
		sb.append("<select   id='" + id + "'>");
		// An empty-valued placeholder option comes first, so nothing is chosen by default.
		sb.append("<option value=''>" + "请选择" + "</option>");
		Map<Integer, CCModel> list = CCCache.getInstance().getListByType("sysidentity");
		for (CCModel ccModel : list.values()) {
			sb.append("<option value='" + ccModel.getId() + "'>" + ccModel.getName() + "</option>");
		}
		sb.append("</select>");
		macroLibraries.put(tag, sb.toString());
	}
	
	/**
	 * The map key and the select's element id are the same string.
	 */
	private void store(Map<String, Object> macroLibraries, String id){
		StringBuilder sb = new StringBuilder();
		sb.append("<select id='" + id + "'>");
		sb.append("<option value=''>" + "请选择" + "</option>");
		// Both the keystore and the truststore selects list connectors of type "keystore".
		Map<Integer, CCModel> list = CCCache.getInstance().getListByType("keystore");
		for(CCModel ccModel:list.values()){
			sb.append("<option value='"+ccModel.getId()+"'>"+ccModel.getName()+"</option>");
		}
		sb.append("</select>");
		macroLibraries.put(id, sb.toString());
	}

	/**
	 * 保存WSSECURITY配置
	 * 
	 * @param id
	 * @param config
	 * @return
	 */
	public String getWSSecSaveWeb(String id, String config) {
		CCModel model = CCCache.getInstance().getModel(id);
		JSONObject jo = JSONObject.parseObject(model.getProperties());
		JSONObject cfg = JSONObject.parseObject(config);
		// Only "sec" and "R_sec" are taken from the posted config. Every other key in the stored
		// properties keeps its value.
		jo.put(PROFILE_SEC, cfg.get(PROFILE_SEC));
		jo.put("R_" + PROFILE_SEC, cfg.get("R_" + PROFILE_SEC));
		model.setProperties(jo.toString());
		try {
			CCDaoFactory.createCC().store(model);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// The reply is "ok" only when the store call succeeds. A failure is passed on to the
		// caller as an exception.
		return "ok";
	}

	public String getWPKeyUpload(String id, String type, String fn) {
		return "";
	}

	public String wsKeyStore(String flag1, String flag2, String rootDir, String maxFileSize, String maxUpLength,
			String filesToFilter) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Of the arguments, only maxFileSize reaches the upload template.
		macroLibraries.put("maxFileSize", maxFileSize);
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.wspolicy.upload.htm", macroLibraries);
	}

}
