/*
 * Renders the create and edit pages for a web-service provider configuration. The page methods
 * fill a template map with the model's properties plus generated choices: a JSON list of policies
 * that are not calling-side, the service-type options "sr" and "soap", and a list of "ws"
 * connectors grouped by app for the proxy choice, with current values marked selected. The edit
 * page also shows the service's WSDL address, looked up by service id, in a read-only input. Ids,
 * names and labels taken from configurations are HTML-escaped before they enter markup.
 */
package com.evvalio.bpms.cc.wscenter;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.ws.WsServer;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WsproviderProfile extends CCPropertiesWeb
{
  /**
   * Property keys read from the provider model's JSON; "sr" and "soap" are the two values the
   * service-type options offer.
   */
  public static final String PROFILE_SERVICEINTERTYPE = "serviceInterType";
  public static final String PROFILE_SERVICEIMPLTYPE = "serviceImplType";
  public static final String PROFILE_SERVICESTRATYPE = "policy";
  public static final String PROFILE_SERVICETRANTYPE = "serviceTranType";
  public static final String PROFILE_SV_TYPE = "svType";
  public static final String PROFILE_SV_PROXY = "svProxy";
  public static final String PROFILE_SV_TYPE_REGISTE = "sr";
  public static final String PROFILE_SV_TYPE_PROXY = "soap";
  /**
   * Builds a complete policy select, skipping policies whose serviceType is "call" and marking
   * selected the option whose id equals s; when the cache has no "wspolicy" list only the prompt
   * option remains. s must be non-null because equals is called on it.
   */
  private String getPolicy(String s)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<select name=\"policy\" id=\"policy\"  class=\"awsui-select\" style='width:160px;'>");
    sb.append("<option value=\"\">请选择</option>");
    Map list = CCCache.getInstance().getListByType("wspolicy");
    if (list != null) {
      for (Iterator iterator = list.values().iterator(); iterator.hasNext(); ) { CCModel policy = (CCModel)iterator.next();
        String policyType = policy.optString("serviceType");
        if ("call".equals(policyType)) {
          continue;
        }
        sb.append(new StringBuilder("<option value=\"").append(escapeHtml(policy.getId())).append("\"").append(s.equals(policy.getId()) ? " selected" : "").append(">").append(escapeHtml(policy.getName())).append("</option>").toString()); }

    }

    sb.append("</select>");
    return sb.toString();
  }
  /**
   * Applies the same "call" filter as getPolicy but returns id/text pairs as JSON for the page to
   * build its own control; with no "wspolicy" list in the cache the array is empty.
   */
  private JSONArray getPolice() {
    JSONArray arrays = new JSONArray();
    Map list = CCCache.getInstance().getListByType("wspolicy");
    if (list != null) {
      for (Iterator iterator = list.values().iterator(); iterator.hasNext(); ) { CCModel policy = (CCModel)iterator.next();
        String policyType = policy.optString("serviceType");
        if ("call".equals(policyType)) {
          continue;
        }
        JSONObject jsObject=new JSONObject();
        jsObject.put("id", policy.getId());
        jsObject.put("text", policy.getName());
        arrays.add(jsObject);
        
      }

    } 
    return arrays;
    
  }
  /**
   * Returns option tags only, in LinkedHashMap insertion order, so "sr" always comes first; e.g.
   * sv "soap" marks the second option selected, and a value matching neither key selects none.
   */
  private String getSVType(String sv) {
    Map<String, String> kvs = new LinkedHashMap<String, String>();
    kvs.put("sr", "服务注册");
    kvs.put("soap", "服务代理");
    StringBuilder sb = new StringBuilder();
    for (Map.Entry e : kvs.entrySet()) {
      sb.append(new StringBuilder("<option ").append(sv.equals(e.getKey()) ? "selected " : "").append("value=\"").append((String)e.getKey()).append("\">").append((String)e.getValue()).append("</option>").toString());
    }

    return sb.toString();
  }

  /**
   * Sorting by app id puts each app's connectors next to each other, so the loop opens a new
   * optgroup only when the app id changes; e.g. app ids b, a, b sort to a, b, b and give two
   * groups. An absent "ws" list yields only the prompt option.
   */
  private String getProxyList(String cur)
  {
    Map list = CCCache.getInstance().getListByType("ws");
    List<CCModel> connectors = list == null ? new ArrayList() : new ArrayList(list.values());
    Collections.sort(connectors, new Comparator<CCModel>()
    {
      public int compare(CCModel o1, CCModel o2)
      {
        return o1.getAppId().compareTo(o2.getAppId());
      }
    });
    StringBuilder sb = new StringBuilder();
    sb.append("<option value =\"\">请选择</option>");
    // Starts as null so the first connector always opens a group.
    String appid = null;
    for (CCModel m : connectors) {
      if (!m.getAppId().equals(appid)) {
        appid = m.getAppId();
        AppContext c = SDK.getAppAPI().getAppContext(appid);
        // The label is the app's name followed by its id in parentheses when the app context
        // resolves, otherwise the raw app id.
        sb.append(new StringBuilder("<optgroup label=\"").append(escapeHtml(c == null ? m.getAppId() : new StringBuilder(String.valueOf(c.getName())).append("(").append(c.getId()).append(")").toString())).append("\">").toString());
      }

      // Marks selected the connector whose id equals cur; the create page passes "" for cur.
      sb.append(new StringBuilder("<option ").append(m.getId().equals(cur) ? "selected " : "").append("value =\"").append(escapeHtml(m.getId())).append("\">").append(escapeHtml(m.getName())).append("</option>").toString());
    }

    return sb.toString();
  }

  /**
   * Escapes both quote kinds because values go into double-quoted attributes; null input returns
   * null.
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

  public String getCreateWeb(String appId)
  {
    Map macroLibraries = new HashMap();
    macroLibraries.put("name", "");
    macroLibraries.put("group", "");
    macroLibraries.put("desc", "");
    macroLibraries.put("serviceInterType", "");
    macroLibraries.put("serviceImplType", "");
    // Create-page defaults: service type "sr" preselected, no policy or proxy chosen, audit and
    // debug on.
    macroLibraries.put("policylist", getPolice());
    macroLibraries.put("policyVal", "");
    macroLibraries.put("serviceTranType", "");
    macroLibraries.put("id", "");
    macroLibraries.put("serviceId", "");
    macroLibraries.put("group", "");
    macroLibraries.put("sei", "");
    macroLibraries.put("serviceImpl", "");
    macroLibraries.put("appId", appId);
    macroLibraries.put("audit", Boolean.valueOf(true));

    macroLibraries.put("properties", "{}");

    macroLibraries.put("wsdl", "");
    macroLibraries.put("svTypeVal", "sr");
    macroLibraries.put("svType", getSVType("sr"));
    macroLibraries.put("proxylist", getProxyList(""));
    macroLibraries.put("proxyVal", "");

    macroLibraries.put("debug", Boolean.valueOf(true));
    macroLibraries.put("type", "wsprovider");
    setManagedInfo(appId, null, macroLibraries);
    String ccPage = "console.i.cc.wsprovider.info.page.htm";
    return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
  }

  public String getEditWeb(String id, String appId) {
    Map macroLibraries = new HashMap();
    CCModel model = CCCache.getInstance().getModel(id);

    // An empty stored diyData becomes an empty JSON array, so the page always receives parseable
    // JSON.
    String dd = model.optString("diyData");
    if (UtilString.isEmpty(dd)) {
      dd = "[]";
    }
    macroLibraries.put("diyData", dd);

    macroLibraries.put("name", model.getName());
    macroLibraries.put("group", model.getGroup());
    macroLibraries.put("desc", model.getDesc());

    macroLibraries.put("serviceInterType", model.optString("serviceInterType"));
    macroLibraries.put("serviceImplType", model.optString("serviceImplType"));

    macroLibraries.put("policylist", getPolice());
    macroLibraries.put("policyVal", model.optString("policy"));

    macroLibraries.put("serviceTranType", model.optString("serviceTranType"));
    macroLibraries.put("serviceId", model.optString("serviceId"));
    macroLibraries.put("group", model.optString("group"));
    macroLibraries.put("sei", model.optString("sei"));
    macroLibraries.put("debug", Boolean.valueOf(model.isLog()));
    macroLibraries.put("audit", Boolean.valueOf(model.optBoolean("audit")));
    macroLibraries.put("proxylist", getProxyList(model.optString("svProxy")));
    macroLibraries.put("proxyVal", model.optString("svProxy"));
    macroLibraries.put("serviceImpl", model.optString("serviceImpl"));
    macroLibraries.put("svType", getSVType(model.optString("svType")));
    macroLibraries.put("svTypeVal", model.optString("svType"));

    // The WSDL address comes from the server by service id rather than from stored properties, and
    // is escaped because it is placed inside the value attribute after the fixed "Wsdl Address: "
    // label.
    String address = WsServer.getWsdl(model.optString("serviceId"));
    StringBuilder stringBuilder = new StringBuilder("<input type=\"text\" class =\"txt\"  readonly style='border:0px;padding-left:12px;font-size:13px;' value=\"Wsdl Address: ");
    String s = escapeHtml(address) + "\"/>";
    stringBuilder.append(s);

    macroLibraries.put("wsdl", stringBuilder.toString());

    macroLibraries.put("debug", Boolean.valueOf(model.isLog()));
    macroLibraries.put("id", id);
    macroLibraries.put("type", "wsprovider");
    macroLibraries.put("appId", appId);
    // The raw JSON properties are passed alongside the individual fields extracted above.
    macroLibraries.put("properties", model.getProperties());
    
    setManagedInfo(appId, model, macroLibraries);
    String ccPage = "console.i.cc.wsprovider.info.page.htm";
    return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
  }
}
