/*
 * Renders the create and edit pages for a keystore connector configuration and manages the
 * keystore file attached to it. Both page methods fill a map of template variables and merge it
 * into the same keystore page template. The edit page also adds a download link for the stored
 * file. removeKeyStore and setKeyStoreName both read the cached model, rewrite the "storefile"
 * entry in its JSON properties and persist the model through the DAO.
 */
package com.evvalio.bpms.cc.wscenter;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WsKeyStoreProfile extends CCPropertiesWeb
{
  /**
   * Key names for the model's JSON properties; the methods below write the literal "storefile"
   * rather than these constants.
   */
  public static final String KEY_STORETYPE = "storetype";
  public static final String KEY_STOREFILE = "storefile";
  public static final String KEY_storepwd = "storepwd";

  public String getCreateWeb(String appId)
  {
    Map macroLibraries = new HashMap();
    macroLibraries.put("appId", appId);

    // The empty JSON object gives the page a parseable properties value before any have been
    // saved.
    macroLibraries.put("properties", "{}");

    macroLibraries.put("id", "");
    macroLibraries.put("name", "");
    
    macroLibraries.put("desc", "");
    macroLibraries.put("debug", getRadioGroup("debug", true));
    macroLibraries.put("type", "keystore");
    setManagedInfo(appId, null, macroLibraries);
    String ccPage = "console.i.cc.keystore.info.page.htm";
    return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
  }

  public String getEditWeb(String id, String appId)
  {
    Map macroLibraries = new HashMap();
    CCModel model = CCCache.getInstance().getModel(id);
   
    // The app id shown on the page comes from the stored model, while setManagedInfo below
    // receives the caller's appId.
    macroLibraries.put("appId", model.getAppId());
    macroLibraries.put("id", id);
    macroLibraries.put("properties", model.getProperties());
    macroLibraries.put("name", model.getName());
    macroLibraries.put("desc", model.getDesc());
    macroLibraries.put("debug", getRadioGroup("debug", true));
    macroLibraries.put("type", "keystore");

    String fn = model.optString("storefile");
    // The file location is built from the app's "cc" profile, the "keystore" category, the
    // connector id and the stored file name, so the link points at the same file removeKeyStore
    // deletes.
    DCContext dc = new DCContext(DispatcherRequest.getUserContext(), DCProfileManager.getDCProfile(model.getAppId(),"cc"), model.getAppId(), "keystore", id, fn);

    macroLibraries.put("href", dc.getDownloadURL());
    setManagedInfo(appId, model, macroLibraries);
    String ccPage = "console.i.cc.keystore.info.page.htm";
    return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
  }

  public String removeKeyStore(String id)
  {
    ResponseObject ro = ResponseObject.newOkResponse();

    CCModel ccModel = CCCache.getInstance().getModel(id);
    JSONObject jo = JSONObject.parseObject(ccModel.getProperties());
    //delete file
    String fn = jo.getString("storefile");
    DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(ccModel.getAppId(), "cc"), ccModel.getAppId(), "keystore", id, fn);
    // The property is cleared only after the file is deleted; on failure the properties stay
    // unchanged and the response keeps its ok status with a warning attached.
    if (dc.delete())
    {
      //delete property
      jo.put("storefile", "");
      ccModel.setProperties(jo.toString());
      CCDaoFactory.createCC().store(ccModel);
    }
    else {
      ro.warn("keyStore文件删除不成功，但原因未知");
    }

    return ro.toString();
  }

  public void setKeyStoreName(String id, String keystore)
  {
    CCModel ccModel = CCCache.getInstance().getModel(id);
    JSONObject jo = JSONObject.parseObject(ccModel.getProperties());
    // Overwrites any existing file name; the file itself is not touched here.
    jo.put("storefile", keystore);
    ccModel.setProperties(jo.toString());
    CCDaoFactory.createCC().store(ccModel);
  }
}
