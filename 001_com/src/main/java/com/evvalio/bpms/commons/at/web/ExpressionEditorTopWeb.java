/*
 * Renders the top pane of the expression editor by merging a hidden sid input, holding the user's
 * session id, into its page template.
 */
package com.evvalio.bpms.commons.at.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;

public class ExpressionEditorTopWeb {
    private UserContext _me;

    public ExpressionEditorTopWeb(UserContext me) {
        this._me = me;
    }

    public String getWeb() {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", new StringBuilder("<input type=hidden name=sid value=").append(this._me.getSessionId()).append(">\n").toString());
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.at.editor.top.htm", macroLibraries);
    }
}
