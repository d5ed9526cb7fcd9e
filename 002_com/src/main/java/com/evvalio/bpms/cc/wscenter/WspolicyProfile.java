/*
 * Renders the create and edit pages for a web-service policy configuration, saves its security
 * sections, and serves the key upload page. Both page methods fill a template map that includes
 * four drop-down selects built from the cache: two list system identity configurations and two
 * list keystore configurations, with ids and names HTML-escaped before they enter markup.
 * getWSSecSaveWeb replaces only the security entries of the stored properties and persists the
 * model, restoring its previous properties if the store fails.
 */
package com.evvalio.bpms.cc.wscenter;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WspolicyProfile extends CCPropertiesWeb
{
  /**
   * serviceType separates a publishing-side policy ("publish") from a calling-side one ("call");
   * the provider page leaves out "call" policies.
   */
  public static final String SERVICETYPE = "serviceType";
  public static final String PROFILE_SEC = "sec";
  public static final String TYPE_PROVIDER = "publish";
  public static final String TYPE_CONSUMER = "call";
  public static final String KEY_STORE = "keystore";
  public static final String KEY_TRUSTSTORE = "truststore";

  public String getCreateWeb(String appId)
  {
    Map macroLibraries = new HashMap();
    macroLibraries.put("appId", appId);
    macroLibraries.put("properties", "{}");

    macroLibraries.put("desc", "");

    // For the server identity the map key and the select element id differ, so the page finds that
    // element as "sysIdentity", while the client select uses "clientSysId" for both.
    initSysIdentity(macroLibraries, "serverSysId", "sysIdentity");
    initSysIdentity(macroLibraries, "clientSysId", "clientSysId");

    // Both the keystore and truststore selects list configurations of type "keystore"; each name
    // serves as both map key and element id.
    store(macroLibraries, "keystore");
    store(macroLibraries, "truststore");

    macroLibraries.put("id", "");
    macroLibraries.put("name", "");
    // New policies default to the publishing side.
    macroLibraries.put("serviceType", "publish");
    macroLibraries.put("type", "wspolicy");
    setManagedInfo(appId, null, macroLibraries);
    String ccPage = "console.i.cc.wspolicy.info.page.htm";
    return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
  }

  public String getEditWeb(String id, String appId) {
    Map macroLibraries = new HashMap();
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

    // Only the edit page adds a debug radio group; the create page sets no debug entry.
    macroLibraries.put("debug", getRadioGroup("debug", true));
    macroLibraries.put("type", "wspolicy");

    setManagedInfo(appId, ccModel, macroLibraries);
    String ccPage = "console.i.cc.wspolicy.info.page.htm";
    return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
  }

  /**
   * Builds a select whose element id is id, headed by an empty-valued prompt option and followed
   * by one option per sysidentity configuration in cache iteration order, then stores the markup
   * under tag. No option is marked selected, so with identities A and B the select has three
   * options and the prompt shows first.
   */
  private void initSysIdentity(Map macroLibraries, String tag, String id) {
    StringBuilder sb = new StringBuilder();
    sb.append(new StringBuilder("<select   id='").append(id).append("'>").toString());
    sb.append("<option value=''>请选择</option>");
    Map list = CCCache.getInstance().getListByType("sysidentity");
    for (Iterator iterator = list.values().iterator(); iterator.hasNext(); ) {
      CCModel ccModel = (CCModel)iterator.next();
      sb.append(new StringBuilder("<option value='").append(escapeHtml(ccModel.getId())).append("'>").append(escapeHtml(ccModel.getName())).append("</option>").toString());
    }

    sb.append("</select>");
    macroLibraries.put(tag, sb.toString());
  }

  /**
   * Same shape as initSysIdentity but over keystore configurations, with one name used for both
   * the map key and the element id.
   */
  private void store(Map macroLibraries, String id) {
    StringBuilder sb = new StringBuilder();
    sb.append(new StringBuilder("<select id='").append(id).append("'>").toString());
    sb.append("<option value=''>请选择</option>");
    Map list = CCCache.getInstance().getListByType("keystore");
    for (Iterator iterator = list.values().iterator(); iterator.hasNext(); ) {
      CCModel ccModel = (CCModel)iterator.next();
      sb.append(new StringBuilder("<option value='").append(escapeHtml(ccModel.getId())).append("'>").append(escapeHtml(ccModel.getName())).append("</option>").toString());
    }

    sb.append("</select>");
    macroLibraries.put(id, sb.toString());
  }

  /**
   * Escapes both quote kinds because values sit inside quoted attributes, e.g. "a<b'c" becomes
   * "a&lt;b&#39;c". A null input returns null, which StringBuilder appends as "null".
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Only "sec" and "R_sec" from config replace the stored values; other properties stay. A key
   * absent from config is written as null. A failed store restores the cached properties and is
   * rethrown; "ok" is returned only after a successful store.
   */
  public String getWSSecSaveWeb(String id, String config)
  {
    CCModel model = CCCache.getInstance().getModel(id);
    String oldProperties = model.getProperties();
    JSONObject jo = JSONObject.parseObject(oldProperties);
    JSONObject cfg = JSONObject.parseObject(config);
    jo.put("sec", cfg.get("sec"));
    jo.put("R_sec", cfg.get("R_sec"));
    model.setProperties(jo.toString());
    try {
      CCDaoFactory.createCC().store(model);
    } catch (Exception e) {
      e.printStackTrace();
      // Resetting the properties before rethrowing keeps this model object from holding values
      // that were never persisted.
      model.setProperties(oldProperties);
      throw new RuntimeException(e);
    }

    return "ok";
  }

  public String getWPKeyUpload(String id, String type, String fn) {
    return "";
  }

  public String wsKeyStore(String flag1, String flag2, String rootDir, String maxFileSize, String maxUpLength, String filesToFilter)
  {
    Map macroLibraries = new HashMap();
    macroLibraries.put("maxFileSize", maxFileSize);

    return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.wspolicy.upload.htm", macroLibraries);
  }
}
