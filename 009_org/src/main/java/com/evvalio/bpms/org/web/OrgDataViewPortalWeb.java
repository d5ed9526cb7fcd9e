/*
 * Renders the organization chart data view pages. getOrgDataViewPortal builds the outer page with
 * a zoom selector and the chosen root node. getOrgDataViewHtml asks OrgChartBasicArchitecture for
 * the chart markup at a given size and wraps it in the list template. getMessageBox is a static
 * helper that merges a title and text into a message page.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.org.orgchart.OrgChartBasicArchitecture;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.i18n.I18nRes;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class OrgDataViewPortalWeb
{
  public String getOrgDataViewPortal(UserContext uc, String rootNodeType, String id)
  {
    // The placeholder page appears only when both values are empty. If just one is empty, the
    // method goes on to build the view.
    if (("".equals(rootNodeType)) && ("".equals(id)))
    {
      return AlertWindow.getNoContentMessagePage(I18nRes.findValue("_bpm.platform", "暂无内容"), 
        I18nRes.findValue("_bpm.platform", "请在左侧组织机构树中点击一个根节点"));
    }
    // Lower-cased so any casing of the node type reaches the template the same way.
    rootNodeType = rootNodeType.toLowerCase();
    String sid = "<input type=hidden name=sid value='" + uc.getSessionId() + "'>\n";
    StringBuilder scaleSelect = new StringBuilder();
    scaleSelect.append("<select name='scaleSelect' class='awsui-select' onChange='execChangeScale(frmMain, this.value);return false;'>");
    String s = "";
    String s1 = "";
    String s2 = "";
    // Each scale entry must contain a colon. The text before the first colon becomes the option
    // label, and the text after it becomes the option value. The entry labelled "100%" is
    // preselected.
    for (int i = 0; i < OrgChartBasicArchitecture.scale.length; i++)
    {
      s = OrgChartBasicArchitecture.scale[i];
      s1 = s.substring(0, s.indexOf(":"));
      s2 = s.substring(s.indexOf(":") + 1);
      scaleSelect.append("<option value='");
      scaleSelect.append(s2 + "'");
      if (s1.equals("100%")) {
        scaleSelect.append(" selected");
      }
      scaleSelect.append(">");
      scaleSelect.append(s1);
      scaleSelect.append("</option>");
    }
    scaleSelect.append("</select>");    
    Map<String, Object> macroLibraries = new HashMap<String, Object>();
    macroLibraries.put("sid", sid);
    macroLibraries.put("sessionId", uc.getSessionId());
    macroLibraries.put("scaleSelect", scaleSelect.toString());
    macroLibraries.put("rootNodeType", Html.escape(rootNodeType));
    macroLibraries.put("nodeId", Html.escape(String.valueOf(id)));
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.dataview.open.htm", macroLibraries);
  }
  
  public String getOrgDataViewHtml(UserContext uc, String rootNodeType, String id, int width, int height, int margin, int vHeight, Hashtable params)
  {
    rootNodeType = rootNodeType.toLowerCase();
    String sid = "<input type=hidden name=sid value='" + uc.getSessionId() + "'>\n";
    // Width, height, margin and params shape the chart itself, while vHeight only goes to the
    // template.
    OrgChartBasicArchitecture orgChart = new OrgChartBasicArchitecture(uc, width, height, margin, params);
    
    String dataview = orgChart.getDataViewHtml(rootNodeType, id, uc);
    
    Map<String, Object> macroLibraries = new HashMap<String, Object>();
    macroLibraries.put("sid", sid);
    macroLibraries.put("dataview", dataview);
    macroLibraries.put("width", String.valueOf(width));
    macroLibraries.put("height", String.valueOf(height));
    macroLibraries.put("margin", String.valueOf(margin));
    macroLibraries.put("vHeight", String.valueOf(vHeight));
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.dataview.list.htm", macroLibraries);
  }
  
  public static String getMessageBox(UserContext uc, String title, String info)
  {
    Map<String, Object> macroLibraries = new HashMap<String, Object>();
    // Static, so it needs no instance. Unlike the other two methods, this sid value is written
    // without quotes.
    macroLibraries.put("sid", "<input type=hidden name=sid value=" + uc.getSessionId() + ">");
    macroLibraries.put("title", title);
    macroLibraries.put("info", info);
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.message.open.htm", macroLibraries);
  }
}
