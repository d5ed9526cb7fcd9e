/*
 * Renders the create and edit pages for a system identity connector configuration, merging a map
 * of template variables into a single identity page template. The create page starts with empty
 * fields and debug set to true. The edit page fills the same keys from the cached model.
 */
package com.evvalio.bpms.cc.wscenter;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;

import java.util.HashMap;
import java.util.Map;

public class WsSysIdentityProfile extends CCPropertiesWeb
{
  public static final String KEY_ut_pwd = "ut_pwd";
  public static final String KEY_keypass = "keypass";

  public String getCreateWeb(String appId)
  {
    Map macroLibraries = new HashMap();
    macroLibraries.put("appId", appId);

    macroLibraries.put("properties", "{}");

    macroLibraries.put("id", "");
    macroLibraries.put("name", "");

    macroLibraries.put("desc", "");
    // Both pages always pass an empty JSON array for rules.
    macroLibraries.put("rules", "[]");

    macroLibraries.put("debug", Boolean.valueOf(true));
    macroLibraries.put("type", "sysidentity");
    setManagedInfo(appId, null, macroLibraries);
    String ccPage = "console.i.cc.identity.info.page.htm";
    return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
  }

  public String getEditWeb(String id, String appId)
  {
    Map macroLibraries = new HashMap();
    CCModel ccModel = CCCache.getInstance().getModel(id);

    macroLibraries.put("appId", appId);
    macroLibraries.put("id", id);
    macroLibraries.put("desc", ccModel.getDesc());
    macroLibraries.put("properties", ccModel.getProperties());
    // Unlike the create page, debug here follows the model's log flag rather than a fixed true.
    macroLibraries.put("debug", Boolean.valueOf(ccModel.isLog()));
    macroLibraries.put("rules", "[]");
    macroLibraries.put("name", ccModel.getName());
    macroLibraries.put("type", "sysidentity");

    setManagedInfo(appId, ccModel, macroLibraries);
    String ccPage = "console.i.cc.identity.info.page.htm";
    return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
  }
}
