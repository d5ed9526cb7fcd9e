/*
 * Drives the index tab of a business-object model designer. getIndexPage lists the model's
 * existing indexes as numbered checkbox rows and merges them into a page template. getIndexForm
 * lists the columns that can be picked for a new index. saveIndex turns the picked column names
 * into a comma list and creates the index through the DAO. dropIndex removes the chosen indexes
 * from the database and from the model, stores the model, then returns either the refreshed index
 * page or a warning page that lists the failures.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOManageUtil;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BOIndexTabWeb
{
  private UserContext _me;

  public BOIndexTabWeb(UserContext me)
  {
    this._me = me;
  }

  /**
   * Entity-escapes <, >, &, double and single quotes so that index ids, names and types cannot
   * break out of the attribute or cell they are written into; null stays null.
   */
  private static String escapeHtml(Object value) {
    if (value == null) {
      return null;
    }
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public String getIndexPage(String boDefId) {
    BOModel boModel = BOCache.getInstance().getModel(boDefId);
    // Hidden form field that carries the session id into the template, so the page's later
    // requests can send it back.
    String sid = new StringBuilder().append("<input type=hidden name=sid value=").append(this._me.getSessionId()).append(">\n").toString();

    StringBuilder htmlList = new StringBuilder();
    List<BOIndexModel> indexes = BOCache.getInstance().getBOIndexList(boModel);
    String boItems = "";
    String boTypes = "";
    if (indexes != null)
    {
      // Row numbers and checkbox names are 1-based: the first index gets number 1 and checkbox
      // chk_1, and its value is the index id.
      int i = 0;
      for (BOIndexModel model : indexes) {
        htmlList.append("<tr>");
        htmlList.append("<td  align='center'>" + (i + 1) + "</td>");
        htmlList.append(new StringBuilder().append("<td  align='center'><input class='awsui-checkbox' type=checkbox name='chk_").append(i + 1).append("' value='").append(escapeHtml(model.getId())).append("'></td>").toString());
        htmlList.append(new StringBuilder().append("<td  align='left'>").append(escapeHtml(model.getType())).append("</td>").toString());
        htmlList.append(new StringBuilder().append("<td  align='left'>").append(escapeHtml(model.getBoItems())).append("</td>").toString());
        htmlList.append(new StringBuilder().append("<td  align='left'>").append(escapeHtml(model.getName())).append("</td>").toString());
        htmlList.append("</tr>");

        // Pipe-terminated lists handed to the template. For example, two indexes whose items are
        // A,B and C give A,B|C|, with their types collected in the same order.
        boItems = boItems + model.getBoItems() + "|";
        boTypes = boTypes + model.getType() + "|";
        i++;
      }
    }

    Map macroLibraries = new HashMap();
    // Users who only have read access to the model's app get btnStyle display:none, which hides
    // the buttons; the flag itself is also passed to the template.
    boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(boModel.getAppId(), this._me.getUID());
    String btnStyle = "";
    if (isReadOnlyAppAuth) {
      btnStyle = "display:none;";
    }
    macroLibraries.put("btnStyle", btnStyle);
    macroLibraries.put("isReadOnlyAppAuth", Boolean.valueOf(isReadOnlyAppAuth));
    macroLibraries.put("sid", sid);
    macroLibraries.put("list", htmlList.toString());
    macroLibraries.put("boDefId", boDefId);
    macroLibraries.put("boItems", boItems);
    macroLibraries.put("boTypes", boTypes);
    // The template receives the assembled rows and lists through the keys set above.
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.index.page.htm", macroLibraries);
  }

  public String getIndexForm(String boDefId) {
    BOModel boModel = BOCache.getInstance().getModel(boDefId);
    String sid = new StringBuilder().append("<input type=hidden name=sid value=").append(this._me.getSessionId()).append(">\n").toString();

    List<BOItemModel> boItems = BOCache.getInstance().getBOItemList(boModel);

    StringBuilder htmlList = new StringBuilder();

    // Three system columns are always offered first, as rows 1 to 3 with checkboxes chk_0 to
    // chk_2, ahead of the model's own items.
    htmlList.append("<tr>");
    htmlList.append("<td  align='center'>1</td>");
    htmlList.append("<td  align='center'><input class='awsui-checkbox' type=checkbox name='chk_0' value =BINDID></td>");
    htmlList.append("<td  align='left'>BINDID</td>");
    htmlList.append(new StringBuilder().append("<td  align='left'>* ").append(I18nRes.findValue("_bpm.platform", "实例")).append("ID</td>").toString());
    htmlList.append("</tr>");

    htmlList.append("<tr>");
    htmlList.append("<td  align='center'>2</td>");
    htmlList.append("<td  align='center'><input class='awsui-checkbox' type=checkbox name='chk_1' value =ORGID></td>");
    htmlList.append("<td  align='left'>ORGID</td>");
    htmlList.append(new StringBuilder().append("<td  align='left'>* ").append(I18nRes.findValue("_bpm.platform", "创建者所在组织")).append("ID</td>").toString());
    htmlList.append("</tr>");

    htmlList.append("<tr>");
    htmlList.append("<td  align='center'>3</td>");
    htmlList.append("<td  align='center'><input class='awsui-checkbox' type=checkbox name='chk_2' value =CREATEDATE></td>");
    htmlList.append("<td  align='left'>CREATEDATE</td>");
    htmlList.append(new StringBuilder().append("<td  align='left'>* ").append(I18nRes.findValue("_bpm.platform", "插入时间")).append("</td>").toString());
    htmlList.append("</tr>");

    if (boItems.size() > 0) {
      // Counting starts at 3, so the first stored item gets row number 4 and checkbox chk_4. The
      // next gets 5 and chk_5, and so on.
      int i = 3;
      for (BOItemModel model : boItems) {
        // VIRTUAL items are skipped before i is incremented, so the row numbers of stored items
        // stay contiguous.
        if (model.getPersistenceType().equals("VIRTUAL"))
          continue;
        htmlList.append("<tr>");
        htmlList.append(new StringBuilder().append("<td  align='center'>").append(i + 1).append("</td>").toString());
        htmlList.append(new StringBuilder().append("<td  align='center'><input class='awsui-checkbox' type=checkbox name='chk_").append(i + 1).append("' value ='").append(escapeHtml(model.getName())).append("' ></td>").toString());
        htmlList.append(new StringBuilder().append("<td  align='left'>").append(escapeHtml(model.getName())).append("</td>").toString());
        htmlList.append(new StringBuilder().append("<td  align='left'>").append(escapeHtml(model.getTitle())).append("</td>").toString());
        htmlList.append("</tr>");
        i++;
      }
    }
    boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(boModel.getAppId(), this._me.getUID());
    String btnStyle = "";
    if (isReadOnlyAppAuth) {
      btnStyle = "display:none;";
    }
    Map macroLibraries = new HashMap();
    macroLibraries.put("isReadOnlyAppAuth", Boolean.valueOf(isReadOnlyAppAuth));
    macroLibraries.put("btnStyle", btnStyle);
    macroLibraries.put("sid", sid);
    macroLibraries.put("list", htmlList.toString());
    macroLibraries.put("boDefId", boDefId);
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.indexform.htm", macroLibraries);
  }

  public String saveIndex(BOIndexModel model) {
    // The chosen columns arrive separated by spaces and are rejoined with commas before the index
    // is created; for example NAME AGE becomes NAME,AGE.
    List myArray = new UtilString(model.getBoItems().trim()).split(" ");
    String fieldName = "";
    for (int i = 0; i < myArray.size(); i++) {
      if (i == 0)
        fieldName = myArray.get(i).toString();
      else {
        fieldName = new StringBuilder().append(fieldName).append(",").append(myArray.get(i).toString()).toString();
      }
    }
    model.setBoItems(fieldName);
    BOModel boModel = BOCache.getInstance().getModel(model.getBoModelId());
    // Records the current user as the model's updater on the cached model before the index is
    // created.
    boModel.setUpdateUser(this._me.getUID());
    BODaoFactory.createBOIndex(boModel).create(model);
    return ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", "索引新建成功")).toString();
  }

  public String dropIndex(String boDefId, String indexList) {
    List list = new ArrayList();

    BOModel orig = BOCache.getInstance().getModel(boDefId);

    // Changes are made on the model returned by cloneBOModel, and it is written back only if at
    // least one index was removed.
    BOModel boModel = BOUtil.cloneBOModel(orig);
    if (boModel != null) {
      List indexs = boModel.getBoIndexes();
      if (indexs != null) {
        boolean update = false;
        Iterator it = indexs.iterator();
        List boIndexModels = BOManageUtil.getIndexsFromDB(boModel);

        while (it.hasNext()) {
          BOIndexModel index = (BOIndexModel)it.next();
          index.setBoModelId(boDefId);
          // Padding both the list and the id with spaces makes the test match whole ids only. In "
          // ix1 ix2 ", the id ix2 is found as " ix2 ", while ix is not matched because " ix " does
          // not occur.
          if ((new StringBuilder().append(" ").append(indexList).append(" ").toString().indexOf(new StringBuilder().append(" ").append(index.getId()).append(" ").toString()) != -1)) {
            try {
              // An index missing from the database is not dropped there, but it is still removed
              // from the model.
              if (BOManageUtil.hasIndex(index, boIndexModels)) {
                try {
                  BODaoFactory.createBOIndex(boModel).dropIndex(boModel, index);
                } catch (Exception e) {
                  // If the database drop fails and isDatabaseUsage is true, the error is ignored
                  // and the index is removed anyway. Otherwise the error reaches the outer catch,
                  // the index stays in the model, and a message is recorded.
                  if (!BOUtil.isDatabaseUsage()) {
                    throw e;
                  }
                }
              }
              it.remove();
              update = true;
            } catch (Exception e) {
              list.add(new StringBuilder().append(I18nRes.findValue("_bpm.platform", "索引")).append(index.getName()).append(I18nRes.findValue("_bpm.platform", "删除异常")).append(": ").append(ExceptionUtil.getMessage(e)).toString());
            }
          }
        }
        // The model is stored only when some index was removed, so a request with no matching ids
        // writes nothing.
        if (update) {
          BODaoFactory.createBO(boModel).store(boModel);
        }
      }
    }
    // When any drop failed, the warning page is returned instead of the index page, even if other
    // indexes were removed and stored.
    if (list.size() > 0) {
      String msg = UtilString.join(list, "<br/>;");
      return AlertWindow.getWarningMessagePage(I18nRes.findValue("_bpm.platform", "删除索引时发生错误"), msg);
    }
    return getIndexPage(boDefId);
  }
}
