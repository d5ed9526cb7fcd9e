/*
 * Builds the expression editor's frameset page by merging three command URLs into a template, each
 * carrying the caller's session id; only the right-hand URL carries the target name and value.
 */
package com.evvalio.bpms.commons.at.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ExpressionEditorMainWeb
{
  private UserContext _me = null;

  public ExpressionEditorMainWeb(UserContext me)
  {
    this._me = me;
  }

  public String getMainWeb(String target, String target_value) {
    String cgi = "./w";
    String sid = this._me.getSessionId();
    Map<String, Object> macroLibraries = new HashMap<String, Object>(4);
    macroLibraries.put("top", new StringBuilder(String.valueOf(cgi)).append("?sid=").append(sid).append("&cmd=CONSOLE_M_AT_TOP_OPEN").toString());
    macroLibraries.put("left", new StringBuilder(String.valueOf(cgi)).append("?sid=").append(sid).append("&cmd=CONSOLE_M_AT_LEFT_TREE_OPEN").toString());

    // Target and value are URL-encoded so that characters such as & or = in them cannot split the
    // query.
    macroLibraries.put("right", new StringBuilder(String.valueOf(cgi)).append("?sid=").append(sid).append("&cmd=CONSOLE_M_AT_RIGHT_EDITOR_OPEN&target=").append(encodeParam(target)).append("&target_value=").append(encodeParam(target_value)).toString());

    return HtmlPageTemplate.merge("_bpm.platform", "console.m.at.editor.frame.htm", macroLibraries);
  }

  /**
   * Null becomes the literal text "null", as plain appending would give; UTF-8 is a required
   * charset, so the wrapped exception is not expected.
   */
  private static String encodeParam(String value) {
    if (value == null) {
      return "null";
    }
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
