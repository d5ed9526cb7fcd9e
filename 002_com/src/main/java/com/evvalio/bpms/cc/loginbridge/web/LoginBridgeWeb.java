/*
 * Builds the console list of login bridge definitions and removes selected ones.
 * getLoginBridgeList writes one table row per cached definition, each with a checkbox carrying the
 * definition id and a link that opens it. It merges those rows with the create and remove buttons
 * into the list template. removeLoginBridge deletes the ids in a space-separated string and then
 * re-renders the same list.
 */
package com.evvalio.bpms.cc.loginbridge.web;

import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeCache;
import com.evvalio.bpms.cc.loginbridge.dao.LoginBridgeDaoFactory;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginBridgeWeb extends ActionWeb
{
  /**
   * These buttons send console command names through execMyCommand on frmMain, while the close
   * button only closes the window.
   */
  private static final String _newButton = "<input type=button value='创  建'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'CONSOLE_I_CC_LOGINBRIDGE_CREATE');return false;\"  border='0'>";
  private static final String _removeButton = "<input type=button value='删除选择'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'CONSOLE_I_CC_LOGINBRIDGE_REMOVE');return false;\"  border='0'>";
  private static final String _cancelButton = "<input type=button value='关  闭'  class ='evvalioButton' onClick=\"window.close();return false;\"  border='0'>";

  public LoginBridgeWeb(UserContext uc)
  {
    super(uc);
  }

  public String getLoginBridgeList()
  {
    StringBuilder htmlList = new StringBuilder("");
    Map loginBridges = LoginBridgeCache.getList();
    if (loginBridges != null) {
      // The cached map is read with Integer keys 0 to size-1; checkbox names are one-based (chk_1,
      // chk_2, ...), and each checkbox value is the definition id.
      for (int idx = 0; idx < loginBridges.size(); idx++) {
        LoginBridgeModel model = (LoginBridgeModel)loginBridges.get(idx);
        htmlList.append("<tr>");
        htmlList
          .append("<td class ='evvalioReportData' align='center'>")
          .append(idx + 1)
          .append("&nbsp;<input type=checkbox name='chk_")
          .append(idx + 1)
          .append("' value =")
          .append(model._id)
          .append(" ></td>");
        // The link passes the definition id and the open command to execMyCommand2, and it returns
        // false so the empty href is not followed.
        htmlList
          .append("<td class ='evvalioReportData' ><a href='' ")
          .append(" onclick=\"execMyCommand2(frmMain,'")
          .append(model._id)
          .append("','CONSOLE_I_CC_LOGINBRIDGE_OPEN'); return false;\"><img src='../aws_img/rule.gif' border=0>&nbsp;")
          .append(model._title).append("</a></td>");
        htmlList.append("</tr>");
      }
    }

    Map<String,Object> macroLibraries = new HashMap<String,Object>();
    macroLibraries.put("button1", _newButton);
    macroLibraries.put("button2", _removeButton);
    macroLibraries.put("list", htmlList.toString());
    macroLibraries.put("sid",  super.getSIDFlag());
    macroLibraries.put("page_title", "自动登录外部B/S应用系统");
    loginBridges = null;
    return HtmlPageTemplate.merge("_bpm.platform", "client.i.service.loginbridge.list.htm", macroLibraries);
  }

  public String removeLoginBridge(String list)
  {
    UtilString myStr = new UtilString(list);
    List<String> myArray = myStr.split(" ");
    // Only tokens after the first are treated as ids. A token that fails to parse or to delete is
    // printed and skipped, so the remaining ids are still deleted.
    for (int idx = 1; idx < myArray.size(); idx++)
      try {
        LoginBridgeDaoFactory.createLoginBridge().delete(Integer.parseInt(myArray.get(idx).toString()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    // The list is rebuilt from the cache after deleting, so the returned page reflects what the
    // cache holds at that point.
    return getLoginBridgeList();
  }
}
