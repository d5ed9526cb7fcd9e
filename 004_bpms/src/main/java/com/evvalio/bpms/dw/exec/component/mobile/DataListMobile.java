/*
 * Renders the mobile data list as a script block rather than grid markup. It runs
 * customize-component events and guard checks, then reads the "mobile" section of the view's mode
 * config. The template, page size, type and timer field from that section go into
 * DWMobile.dataModel. The row behavior is resolved from the global behavior registry or the data
 * window's user-extended behaviors, and it becomes the body of a rowEvent function.
 */
package com.evvalio.bpms.dw.exec.component.mobile;

import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.PQDataGrid;
import com.evvalio.bpms.dw.exec.config.global.GlobalBehavior;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public class DataListMobile extends PQDataGrid {
    public DataListMobile(UserContext me) {
        super(me);
    }

    @Override
    public String toString() {
        // Customize-component events run before the checks below, so anything they set on this
        // component is what those checks see.
        DataWindowEvent.executeCustomizeComponentEvent(me, this);

        DataWindow dw = super.getDw();

        // A hidden list or an empty data source returns an info page instead of script, and a
        // missing mode config returns an empty string.
        if (!this.getIsShow())
            return this.getPage(I18nRes.findValue("_bpm.portal", "无法显示"), I18nRes.findValue("_bpm.portal", "对不起该数据列表被隐藏无法显示"), "info");

        if ("".equals(this.getDataSource()))
            return this.getPage(I18nRes.findValue("_bpm.portal", "数据源不存在"), I18nRes.findValue("_bpm.portal", "请确认是否配置数据源"), "info");

        DataView dataview = dw.getViewById(this.getDwViewId());

        JSONObject con = DataWindowUtil.getModeConfig(dataview.getDataParams());

        if (con == null)
            return "";

        JSONObject mobileConfig = con.getJSONObject("mobile");

        String type = mobileConfig.getString("type");
        mobileConfig.getString("width");
        String field = mobileConfig.getString("field");
        String template = mobileConfig.getString("template");

        StringBuilder htmlCodeTemplateScript = new StringBuilder();
        htmlCodeTemplateScript.append("<script>");
        // The condition script for the "other" target is written first, inside the same script tag
        // as the data model settings.
        htmlCodeTemplateScript.append(this.getJSCondition("other")).append("\n");

        // 非 BO 数据源不支持全局行为
        final String dsType =  DataWindowUtil.getDataSourceType(dataview.getDatagrid().getDataSource());
        // notBo is true for any data source type other than "bo"; it makes a global behavior's
        // call be replaced with noSupport2().
        boolean notBo = false;
        if(!dsType.equals("bo")){
            notBo = true;
        }

        String gridBehaviorCall = "";
        String gridBehaviorScript = "";
        String gridBehaviorTarget = "";
        this.initBehaviorTarget();

        // The template is escaped here and unescaped in the browser, so quotes or line breaks in
        // it cannot end the JavaScript string literal early.
        htmlCodeTemplateScript.append("DWMobile.dataModel.template = unescape(\"").append(JavascriptEscape.escape(template)).append("\");\n");
        htmlCodeTemplateScript.append("DWMobile.dataModel.rPP = ").append(super.getPageSize()).append(";\n");
        htmlCodeTemplateScript.append("DWMobile.dataModel.type = \"").append(type).append("\";\n");
        // Only the timer type sets timeIndx, using the configured field.
        if ("timer".equals(type))
            htmlCodeTemplateScript.append("DWMobile.dataModel.timeIndx = \"").append(field).append("\";\n");


        // Mobile clients read the "behaviorMobile" target parameter and others read "behavior".
        // The same id is then looked up among the data window's user-extended behaviors.
        GlobalBehavior gb = DWGlobalConfigCache.getModel().getBehaviorById(
                (this.getTargetParams().get(me.isMobileClient() ? "behaviorMobile" : "behavior")));

        UserExtendBehavior ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(), (this.getTargetParams().get(me.isMobileClient() ? "behaviorMobile" : "behavior")));

        new HashMap<>();

        // A global behavior takes precedence over a user-extended one, and with neither the call
        // and script stay empty. For example, a global behavior on a non-bo source gives call
        // noSupport2() but still emits its script.
        gridBehaviorCall = (gb != null) ?
                (notBo ? "noSupport2()" : gb.getTemplateCall()) :
                ((ueb!=null) ?
                        ueb.getTemplateCall():"");
        gridBehaviorScript = (gb != null) ? gb.getTemplateScript() : (ueb!=null) ? ueb.getTemplateScript() : "";
        gridBehaviorTarget = this.getBehaviorTarget().trim();

        // The call is merged with the trimmed behavior target to form the body of rowEvent, which
        // receives the row data, row index and browser event.
        String colBehaviorCallFunction = this.getBehaviorCall(gridBehaviorCall, gridBehaviorTarget, true);
        String colBehaviorFunction = this.getBehaviorScript(gridBehaviorScript);
        htmlCodeTemplateScript.append("\nDWMobile.dataModel.rowEvent = function(rowData,rowIndx,e){").append(colBehaviorCallFunction).append("}\n");
        htmlCodeTemplateScript.append(colBehaviorFunction);

        htmlCodeTemplateScript.append("</script>");

        return htmlCodeTemplateScript.toString();
    }
}
