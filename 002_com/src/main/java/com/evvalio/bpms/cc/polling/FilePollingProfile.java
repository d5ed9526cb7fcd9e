/*
 * Builds the HTML for the create and edit forms of a file polling connector. Each method fills a
 * macro map and merges it into the same page template. The create form gets default values,
 * unchecked checkboxes and a select of every cached vfs connector. The edit form is filled from
 * the stored model, with its current VFS choice listed first. The keys in the map match the
 * property names that FilePollingHandler reads.
 */
package com.evvalio.bpms.cc.polling;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;

import java.util.HashMap;
import java.util.Map;

public class FilePollingProfile
  extends CCPropertiesWeb
{
  public static final String PROFILE_LISTENER = "listener";
  public static final String PROFILE_ENABLE = "enable";
  public static final String PROFILE_PERIOD = "period";
  public static final String PROFILE_VFS_INSTANCE = "vfsInstance";
  public static final String PROFILE_RECURSIVE = "recursive";
  
  public String getCreateWeb(String appId)
  {
    Map<String, Object> macroLibraries = new HashMap();
    macroLibraries.put("name", "");
    // Default delay of 300000 ms, which fromInner passes to setDelay: five minutes.
    macroLibraries.put("period", "300000");
    macroLibraries.put("listener", "com.evvalio.bpms.cc.polling.MyFileChangeListener");
    macroLibraries.put("recursive", getCheckbox("recursive", "", false));
    StringBuilder sb = new StringBuilder();
    sb.append("<select class='awsui-select'  name=\"vfsInstance\" value = '' id=\"vfsInstance\" >");
    sb.append("<option value=''>请选择</option>");
    // Lists every cached vfs connector after an empty placeholder option; like Polling.execute, it
    // reads keys 0 to size-1.
    Map<Integer, CCModel> h = CCCache.getInstance().getListByType("vfs");
    for (int i = 0; i < h.size(); i++)
    {
      CCModel model = h.get(Integer.valueOf(i));
      sb.append("<option value=\"" + model.getId() + "\">" + model.getName() + "</option>");
    }
    sb.append("</select>");
    macroLibraries.put("vfsInstance", sb.toString());
    macroLibraries.put("appId", appId);
    macroLibraries.put("id", "");
    macroLibraries.put("enable", getCheckbox("enable", "", false));
    macroLibraries.put("debug", Boolean.valueOf(true));
    macroLibraries.put("type", "filepoll");
    return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.polling.file.create.page.htm", macroLibraries);
  }
  
  public String getEditWeb(String id, String appId)
  {
    Map<String, Object> macroLibraries = new HashMap();
    CCModel model = CCCache.getInstance().getModel(id);
    macroLibraries.put("period", model.optString("period"));
    macroLibraries.put("name", model.getName());
    macroLibraries.put("listener", model.optString("listener"));
    String s = model.optString("recursive");
    macroLibraries.put("recursive", getCheckbox("recursive", "", yes(s)));
    
    String dbp = model.optString("vfsInstance");
    
    StringBuilder sb = new StringBuilder();
    sb.append("<select class='txt' value = '" + dbp + "' " + "name=\"" + "vfsInstance" + 
      "\" id=\"" + "vfsInstance" + "\" class=\"txt\" >");
    Map<Integer, CCModel> h = CCCache.getInstance().getListByType("vfs");
    // The current VFS model goes first and the loop then skips its id, so for current b and models
    // a, b, c the options read b, a, c. An empty dbp lists every model, and an id that is not
    // cached gives no first option but still lists all models.
    CCModel m = CCCache.getInstance().getModel(dbp);
    if (m != null) {
      sb.append("<option value=\"" + m.getId() + "\" >" + m.getName() + "</option>");
    }
    for (int i = 0; i < h.size(); i++)
    {
      CCModel vfsModel = h.get(Integer.valueOf(i));
      if (("".equals(dbp)) || (!vfsModel.getId().equals(dbp))) {
        sb.append("<option value=\"" + vfsModel.getId() + "\" >" + vfsModel.getName() + "</option>");
      }
    }
    sb.append("</select>");
    macroLibraries.put("vfsInstance", sb.toString());
    
    s = model.optString("enable");
    macroLibraries.put("enable", getCheckbox("enable", "", yes(s)));
    macroLibraries.put("appId", appId);
    // debug carries the model's log flag, where the create form always passes true.
    macroLibraries.put("debug", Boolean.valueOf(model.isLog()));
    macroLibraries.put("id", id);
    macroLibraries.put("type", "filepoll");
    return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.polling.file.create.page.htm", macroLibraries);
  }
}
