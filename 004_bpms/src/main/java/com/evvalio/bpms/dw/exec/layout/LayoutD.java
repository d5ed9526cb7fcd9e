/*
 * Renders a data window layout whose center embeds an external page, with the title in the top
 * region and empty left, right and bottom regions. The title is built the same way as in LayoutC.
 * The view's configured URL is first passed through the rule API's at-script evaluation for the
 * current user, and the result becomes the src of a full-size iframe. A hidden inner pane follows
 * it.
 */
package com.evvalio.bpms.dw.exec.layout;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.Title;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;

public class LayoutD extends AbstractLayout {

    public LayoutD(UserContext me, DataView view, DataWindow dw) {
        super(me, view, dw);
    }

    /**
     * 获取上部布局页面显示代码
     */
    @Override
    public String getTop() {
        DataWindow dw = super.getDw();
        Title title = dw.getTitle();
        title.setMe(me);
        title.setDw(dw);

        HashMap params = new HashMap();
        params.put("ShowType", view.getShowType());
        params.put("AllViews", dw.getViews());
        params.put("DwViewId", view.getId());

        title.init(params);
        return title.toString();
    }

    /**
     * 获取左侧布局页面显示代码
     */
    @Override
    public String getLeft() {
        return "";
    }

    /**
     * 获取中间布局页面显示代码
     */
    @Override
    public String getCenter() {
        StringBuffer v = new StringBuffer();
        // Marks the page as not single-record for client scripts.
        v.append("<script language=\"javascript\">var isSingleRecord=false;</script>\n");
        String url = view.getURL();
        // Runs the configured URL through executeAtScript with the user context, so that any
        // at-expressions in it are evaluated for this user before the URL is embedded.
        url = SDK.getRuleAPI().executeAtScript(url, me);

        // An empty evaluated URL is swapped for the system page sys_alert_no_url.htm, so the
        // iframe never gets an empty src.
        if (url.equals("")) {
            url = "../aws_html/sys_alert_no_url.htm";
        }

        v.append("<div id=\"DW_URL_Layout_Div\" style=\"width:100%; height:100%; border:0px; position:absolute;\" >\n");
        v.append(
                "<iframe id='pageFrame' name='pageFrame' width='100%' height='100%' allowfullscreen='true' webkitallowfullscreen='true' src='"
                        + url + "' frameborder='0' style='width:100%;height:100%'></iframe>");
        v.append("</div>\n");

        // The same hidden InnerPane iframe as in LayoutC.
        v.append("<div id='InnerPane' style='display:none;'><iframe id='InnerIframe' name='InnerIframe'  src='' width='100%' height='100%'></iframe></div>\n");

        return v.toString();
    }

    /**
     * 获取右侧布局页面显示代码
     */
    @Override
    public String getRight() {
        return "";
    }

    /**
     * 获取下部布局页面显示代码
     */
    @Override
    public String getBottom() {
        return "";
    }

}
