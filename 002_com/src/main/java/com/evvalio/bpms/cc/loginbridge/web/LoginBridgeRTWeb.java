/*
 * Renders and saves one user's personal login values for a login bridge definition, then builds a
 * form that submits those values to the bridge's form action. getLoginPage builds an entry form
 * from the bridge's field map. Its client script packs every field into one string as
 * _name[value]name_. savaProfile unpacks that string with the same markers, replaces the user's
 * stored rows, reloads the runtime cache and hands off to getAutoLoginPage. getAutoLoginPage
 * writes every stored value as a hidden input, and falls back to getLoginPage when any field has
 * no stored value.
 */
package com.evvalio.bpms.cc.loginbridge.web;

import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeCache;
import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeMapCache;
import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeRTCache;
import com.evvalio.bpms.cc.loginbridge.dao.LoginBridgeDaoFactory;
import com.evvalio.bpms.cc.loginbridge.dao.LoginBridgeRT;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeMapModel;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeModel;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeRTModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class LoginBridgeRTWeb extends ActionWeb {
  public LoginBridgeRTWeb(UserContext me) {
    super(me);
  }

  public String getLoginPage(String loginBridge) {
    StringBuilder sb = new StringBuilder();
    StringBuilder javaScript = new StringBuilder();
    // When no definition exists, only a not-found message is written, and the template is still
    // merged with an empty title.
    LoginBridgeModel loginBridgeModel = LoginBridgeCache.getModel(loginBridge);
    if (loginBridgeModel != null) {
      sb.append("<table border=0 width=100%><tr><td colspan=2>&nbsp;</td></tr>");
      Hashtable fieldList = LoginBridgeMapCache.getListOfLoginBridge(loginBridge);
      boolean isExist = false;
      // The field map is read with autoboxed Integer keys 0 to size-1, so every index in that
      // range must be present or the cast and field access will fail.
      for (int idx = 0; idx < fieldList.size(); idx++) {
        LoginBridgeMapModel model = (LoginBridgeMapModel) fieldList.get(idx);
        // The cmd check ignores case, so a defined "CMD" field also stops the extra cmd input from
        // being added after the table.
        if (model._fieldName.toLowerCase().equals("cmd"))
          isExist = true;
        // Only _INPUT and _PWD get an explicit type; any other visible type leaves the attribute
        // out, and browsers then render a text box.
        if (!model._fieldType.equals("_HIDDEN")) {
          sb.append("<tr><td width=50%><b>").append(model._fieldTitle).append(
              "</b></td>");
          String type = "";
          if (model._fieldType.equals("_INPUT"))
            type = "type=text";
          if (model._fieldType.equals("_PWD"))
            type = "type=password";
          sb.append("<td><input class=evvalioInput ").append(type).append(
              " name=").append(model._fieldName).append(" value=\"").append(
              escapeAttribute(model._defaultValue)).append("\">");
          sb.append("</td></tr>");
        }
        else {
          // Hidden fields get no table row, but they are still packed by the client script below.
          sb.append("<input type=hidden name=").append(model._fieldName)
              .append(" value=\"").append(escapeAttribute(model._defaultValue)).append("\">");
        }
        // client script collects each field as _name[value]name_
        javaScript.append("\n keyValues=keyValues+ \"_").append(model._fieldName)
            .append("[\"+frmMain.").append(model._fieldName).append(
                ".value+\"]").append(model._fieldName).append("_ \";");
      }
      sb
          .append("<tr><td colspan=2>&nbsp;</tr></td>");
      sb
          .append("<tr><td colspan=2><input type=button value='保存个人登录配置信息'  class ='evvalioButton' onclick=\'saveProfile();return false;\'  border=\'0\'></tr></td>");
      sb.append("</table>");
      if (!isExist) {
        sb.append("<input type=hidden name=cmd>");
      }
    }
    else {
      sb.append("没有发现这个LoginBridge定义!");
    }

    Map<String,Object> macroLibraries = new HashMap<String,Object>();
    macroLibraries.put("loginBridge", sb.toString());
    macroLibraries.put("javaScript", javaScript.toString());
    macroLibraries.put("title", loginBridgeModel != null ? loginBridgeModel._title : "");
    macroLibraries.put("sid",  super.getSIDFlag());
    macroLibraries.put("loginBridgeId", loginBridge);
    return HtmlPageTemplate.merge("_bpm.platform", "client.i.service.loginbridge.rt1.htm", macroLibraries);
  }

  public String savaProfile(String loginBridge, String keyValues) {
    UtilString us = new UtilString(keyValues);
    LoginBridgeRT rtDao = LoginBridgeDaoFactory.createLoginBridgeRT();
    Hashtable fieldList = LoginBridgeMapCache.getListOfLoginBridge(loginBridge);
    // All of this user's rows for the bridge are removed first, so saving replaces the profile
    // rather than adding duplicate rows.
    rtDao.remove(loginBridge, super.getContext().getUID());
    for (int idx = 0; idx < fieldList.size(); idx++) {
      LoginBridgeMapModel model = (LoginBridgeMapModel) fieldList.get(idx);
      // With keyValues "_user[bob]user_ _pwd[x]pwd_ ", field user is matched between "_user[" and
      // "]user_", giving bob.
      String value = us.matchValue(new StringBuilder("_").append(model._fieldName).append("[").toString(), new StringBuilder("]").append(model._fieldName).append("_").toString());
      LoginBridgeRTModel rtModel = new LoginBridgeRTModel();

      // The password is encrypted and then Base64-encoded so it can be stored as text;
      // getAutoLoginPage reverses these steps in the opposite order.
      if (model._fieldType.equals("_PWD"))
        try {
          value = new String(Base64.encode(AES.encrypt(value.getBytes(),
              "AES_KEY_PLACEHOLDER")));
        } catch (Exception e) {
        }
      rtModel._loginBridgeId = loginBridge;
      rtModel._mapId = model._id;
      // A hidden field always stores the definition's default value, whatever the client sent.
      if (model._fieldType.equals("_HIDDEN"))
        rtModel._mapValue = model._defaultValue;
      else
        rtModel._mapValue = value;
      rtModel._uid = super.getContext().getUID();
      rtDao.insert(rtModel);
    }
    // The cache is reloaded before rendering so that getAutoLoginPage reads the rows just
    // inserted.
    LoginBridgeRTCache.reload();
    return getAutoLoginPage(loginBridge);
  }

  public String getAutoLoginPage(String loginBridgeId) {
    StringBuilder sb = new StringBuilder();
    LoginBridgeModel loginBridgeModel = LoginBridgeCache.getModel(loginBridgeId);
    if (loginBridgeModel != null) {
      String actionURL = loginBridgeModel._formAction;
      // The stored action is run through the rule API's script evaluation with the current user
      // context before it is written into the form.
      actionURL = SDK.getRuleAPI().executeAtScript(actionURL, getContext());
      sb.append("<form name=").append(loginBridgeModel._formName).append(
          " method=").append(loginBridgeModel._formMethod).append(" action=\"").append(actionURL).append("\"").append(' ').append(
          loginBridgeModel._formOther).append(" >");
      sb.append(
          "<table border=0 width=100%><tr><td colspan=2>&nbsp;</td></tr>");
      Hashtable fieldList = LoginBridgeMapCache.getListOfLoginBridge(loginBridgeId);
      boolean isExist = false;
      for (int idx = 0; idx < fieldList.size(); idx++) {
        LoginBridgeMapModel model = (LoginBridgeMapModel) fieldList.get(idx);
        // The stored value is looked up by the current user's UID together with the map row id.
        LoginBridgeRTModel rtModel = LoginBridgeRTCache.getModel(
            super.getContext().getUID(), model._id);
        // The stored text is Base64-decoded first and then decrypted, which undoes savaProfile's
        // encrypt-then-encode.
        if (model._fieldType.equals("_PWD"))
          try {
            rtModel._mapValue = new String(AES.decrypt(Base64.decode(rtModel._mapValue.getBytes()), "AES_KEY_PLACEHOLDER"));
          } catch (Exception e) {
            e.printStackTrace(System.err);
          }
        // One missing stored value means the profile is incomplete, so the partly built output is
        // dropped and the entry form is shown instead.
        if (rtModel != null)
        {
          if (model._fieldName.toLowerCase().equals("cmd"))
            isExist = true;
          // Every field, passwords included, is sent as a hidden input so the form can post the
          // whole profile to the external action.
          sb.append("<input type=hidden name=").append(model._fieldName)
              .append(" value=\"").append(escapeAttribute(rtModel._mapValue)).append("\">");
        }
        else {
          return getLoginPage(loginBridgeId);
        }
      }sb.append("<tr><td colspan=2>&nbsp;</tr></td>");
      sb.append("</table>");
      if (!isExist) {
        sb.append("<input type=hidden name=cmd>");
      }
      // The bridge id travels as its own hidden field next to the user-defined ones.
      sb.append("<input type=hidden name=loginBridgeId value=").append(
          loginBridgeId).append('>');
      sb.append("</form>");
    }
    else {
      sb.append("没有发现这个LoginBridge定义!");
    }
    
    Map<String,Object> macroLibraries = new HashMap<String,Object>();
    macroLibraries.put("loginBridge", sb.toString());
    macroLibraries.put("formName",  loginBridgeModel != null ? loginBridgeModel._formName : "");
    macroLibraries.put("title", loginBridgeModel != null ? loginBridgeModel._title : "");
    macroLibraries.put("sid",super.getContext().getSessionId());
    macroLibraries.put("loginBridgeId", loginBridgeId);
    return HtmlPageTemplate.merge("_bpm.platform", "client.i.service.loginbridge.rt2.htm", macroLibraries);
  }

  /**
   * Replaces the five HTML-special characters with entities so a value cannot end a double-quoted
   * attribute; for example, a"b<c becomes a&quot;b&lt;c. A null value is returned as null.
   */
  private static String escapeAttribute(String value) {
    if (value == null)
      return null;
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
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
}
