/*
 * Renders the single-record data window layout as HTML fragments, one per page region, with only
 * the top and center regions holding content. The top region is the data window's title. The
 * center region holds, in order: the searcher, the toolbar, an empty form iframe, a hidden inner
 * pane, the data grid inside a popup container, and the hidden sub-table dialog and side panel.
 * Each component is given the current user and data window before it is rendered. The title and
 * searcher are also initialised with a map of show type, all views and this view's id. The
 * toolbar's "toolbars" JSON is passed on to the mobile toolbar builder and to the grid.
 */
package com.evvalio.bpms.dw.exec.layout;

import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.Searcher;
import com.evvalio.bpms.dw.exec.component.Title;
import com.evvalio.bpms.dw.exec.component.Toolbar;
import com.evvalio.bpms.dw.exec.component.mobile.ToolbarMobile;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public class LayoutC extends AbstractLayout {

    public LayoutC(UserContext me, DataView view, DataWindow dw) {
        super(me, view, dw);
    }

    /**
     * 获取上部布局页面显示代码
     */
    @Override
    public String getTop() {
        // Gives the data window's title the current user and the data window, then initialises it
        // with the show type, every view of the data window and this view's id before rendering
        // it; LayoutD and LayoutE build the title the same way.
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
        StringBuffer html = new StringBuffer();
        // The client-side flag isSingleRecord is set to true here, while LayoutD and LayoutE set
        // it to false.
        html.append("<script language=\"javascript\">var isSingleRecord=true;</script>\n");

        html.append("<script type='text/javascript' src='../apps/_bpm.portal/js/client.dw.recode.js'></script>\n");
        //引入processFormAPI业务表单RunTime API
        html.append("<script type='text/javascript' src='../commons/js/api/processFormAPI.js'></script>\n");
        //=========SEARCHER 条件区开始================================================
        html.append("<!--条件区开始-->\n");
        // The searcher gets the same user, data window and parameter map as the title, and its
        // init call comes only after setMe and setDw.
        Searcher searcher = view.getSearcher();
        searcher.setMe(me);
        searcher.setDw(this.dw);
        HashMap params = new HashMap();
        params.put("ShowType", view.getShowType());
        DataWindow dw = super.getDw();
        params.put("AllViews", dw.getViews());
        params.put("DwViewId", view.getId());
        searcher.init(params);
        html.append(searcher.toString()); //搜索器显示代码
        html.append("<!--条件区结束-->\n");
        //=========SEARCHER 条件区结束================================================

        Toolbar toolbar = view.getToolbar();
        toolbar.setMe(me);
        toolbar.setDw(dw);
        // If toObject returns null, no toolbar div is written and toobarScript stays null, so null
        // is what reaches the mobile toolbar builder and the grid below.
        JSONObject toolbarJson = toolbar.toObject();
        JSONObject toobarScript = null;
        if (toolbarJson != null) {
            toobarScript = toolbarJson.getJSONObject("toolbars");
            html.append("<div  id=\"toolbar\" class=\"aws-grid\" style=\"margin-top:-1px;\"></div>").append(toolbarJson.getString("htmlCode"));
        }

        if (DataWindowUtil.isMobile(me)) {
            // On mobile clients the view's toolbar has to be a ToolbarMobile instance, otherwise
            // this cast throws ClassCastException.
            ToolbarMobile toobarMobile = (ToolbarMobile) toolbar;
            html.append(toobarMobile.buildToolbarHTMLcode(toobarScript));
        }

        //表单数据区开始
        html.append("<div style=\"width:100%; height:100%;\" id=\"pageFrameDiv\">\n");
        // The form iframe is written with no src, so nothing is loaded into it by this method.
        html.append("<iframe id='pageFrame' name='pageFrame' frameborder='0' allowfullscreen='true' webkitallowfullscreen='true' style='width:100%;height:100%'></iframe>");
        html.append("</div>\n");
        //隐藏的InnerPane
        html.append("<div id='InnerPane' style='display:none;'><iframe id='InnerIframe' name='InnerIframe'  src='' width='100%' height='100%'></iframe></div>\n");
        //表单数据区结束,接下来是表格形式的布局，非HTML文档时默认style中为display:none
        //弹出窗体的id固定为 singleDlg
        AbstractDataGrid datagrid = view.getDatagrid();
        datagrid.setMe(me);
        datagrid.setDw(dw);
        // This first rendering, without the toolbar script, is used only to test the grid output
        // for a full HTML document marker.
        String dGrid = datagrid.toString();
        String hideD = "display:none;";
        int isDGg = dGrid.indexOf("<!DOCTYPE html>");
        if (isDGg > -1) {
            hideD = "";
        }
        html.append("<div id='singleDlg' ").append(""); //弹出框的尺寸在此处记录
        // When the grid output has no "<!DOCTYPE html>", singleDlg is hidden and sized to 50% by
        // 50%; when the marker is present, the container is opened with no style and shows at
        // once.
        if (dGrid.indexOf("<!DOCTYPE html>") == -1) {
            html.append("style='display:none;width:50%;height:50%;'>");
        } else {
            html.append(">");
        }
        html.append("<div  style=\"width:100%;height:97%;border:0px; margin:-5px 0px -5px 0px;\">").append(
                datagrid.toString(toobarScript)).append("</div>");
        html.append("</div>");
        html.append(getLayoutCExtendHtml());

        return html.toString();
    }

    /**
     * Builds the extra markup that every call to getCenter appends last: a sub-table dialog with
     * previous, next and close buttons, three hidden inputs, and a collapsed side panel. The
     * dialog and the side panel both start with display:none, and both iframes start on the wait
     * page.
     */
    private String getLayoutCExtendHtml() {

        StringBuffer extHtml = new StringBuffer();

        extHtml.append("<!--子表/字段子表对话框-->");
        extHtml.append("<div id=\"dialog_c_m_page\" style=\"width:525px;display:none\">");
        extHtml.append("    <div id=\"dialog_c_m_page_area\" style=\"height:260px;\" class=\"dlg-content\">");
        extHtml.append("        <iframe id=\"dialog_c_m_page_frame\" name=\"dialog_c_m_page_frame\" src=\"../commons/wait.htm\" frameborder=\"0\" width=\"100%\" height=\"100%\"></iframe>");
        extHtml.append("    </div>");
        extHtml.append("    <div class=\"dialog-button-wrap\" style=\"text-align:right\">");
        extHtml.append("        <div class=\"dlg-button\" style=\"text-align:right;\">");
        // The previous and next buttons start hidden and pass their own rowBoId attribute to
        // AWSFormMainUtil.commonGridNavBtnAction; that attribute is not set in this markup.
        extHtml.append("<button id=\"FORM_S_BTN_PrevBtn\" class=\"button green\" style=\"display: none;\" onclick=\"return AWSFormMainUtil.commonGridNavBtnAction($(this).attr('rowBoId'));\">上一条</button>");
        extHtml.append("<button id=\"FORM_S_BTN_NextBtn\" class=\"button green\" style=\"display: none;\" onclick=\"return AWSFormMainUtil.commonGridNavBtnAction($(this).attr('rowBoId'));\">下一条</button>");
        // Close shuts the dialog through the jQuery dialog API and returns false, so the button
        // press does nothing else.
        extHtml.append("<button class=\"button\" onclick=\"$('#dialog_c_m_page').dialog('close');return false;\">关闭</button>");
        extHtml.append("        </div>");
        extHtml.append("    </div>");
        extHtml.append("</div>");

        // These hidden inputs are written with no value.
        extHtml.append("<input type=hidden id=\"prevFormItemDefId\"/>");
        extHtml.append("<input type=hidden id=\"prevBoId\"/>");
        extHtml.append("<input type=hidden id=\"fieldTableBindId\"/>");

        // The side panel starts hidden with zero width.
        extHtml.append("<div id=\"side_c_m_page\" class=\"dw-upd-container\" style=\"width:0px;right: 0px;display:none;\">");
        extHtml.append("    <div class=\"aws-form-side-operate\" title=\"隐藏\">&gt;&gt;</div>");
        extHtml.append("    <div class=\"aws-form-side-content-container\">");
        extHtml.append("\t<iframe id=\"side_c_m_page_frame\" name=\"side_c_m_page_frame\" src=\"../commons/wait.htm\" frameborder=\"0\" width=\"100%\" height=\"100%\"></iframe>");
        extHtml.append("    </div>");
        extHtml.append("</div>");

        return extHtml.toString();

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
