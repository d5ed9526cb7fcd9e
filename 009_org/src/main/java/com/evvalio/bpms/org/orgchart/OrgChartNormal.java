/*
 * Default node styling plugin. It sets shared CSS for clipping and font, picks a background image
 * by the node's place in the tree, and scales the font size to the block width. For company nodes
 * it rebuilds the inner HTML as a table holding the node content and a row of links to virtual
 * units tied to the department. For virtual nodes it only wraps the content in a padded div. cv
 * and js escape text for HTML and for JavaScript strings.
 */
package com.evvalio.bpms.org.orgchart;

import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.util.UtilString;

import java.util.Hashtable;
import java.util.List;

public class OrgChartNormal implements OrgChartNodeStyleSchemeInterface {
    @Override
    public void personalizeOrgChartNode(OrgChartNode node,CompanyModel cModel, DepartmentModel dMmodel, Hashtable parmas) {
        node.setStyle("white-space", "nowrap");
        node.setStyle("text-overflow", "ellipsis");
        node.setStyle("overflow", "hidden");
        node.setStyle("font-family", "Arial");
        // Root is tested before leaf, so a root without children still gets the root background.
        if (node.isRootNode()) {
            node.setStyle("background", "url(../aws_img/bk05.gif)");
        } else if (node.isLeafNode()) {
            node.setStyle("background", "url(../aws_img/bk03.gif)");
        } else {
            node.setStyle("background", "url(../aws_img/bk04.gif)");
        }
        int width = node.getBlockWidth();
        // The bands are closed at the top, so width 180 gets 16px and width 250 still gets 18px.
        // Widths of 100 or less set no font-size.
        if (width > 100 && width <= 150) {
            node.setStyle("font-size", "14px");
        } else if (width > 150 && width <= 200) {
            node.setStyle("font-size", "16px");
        } else if (width > 200 && width <= 250) {
            node.setStyle("font-size", "18px");
        } else if (width > 250) {
            node.setStyle("font-size", "20px");
        }

        String innerHtml = "<div style='padding:0 2px 0 2px;'>"
                +"<table style='border:1px solid red;width:100%'>"
                +"<tr><td>"
                +node.getInnerHtml()
                +"</td></tr><tr><td>???</td></tr>"
                +"</table></div>";
        // The top margin is 7% of the block width, concatenated as a Java double, so it may print
        // with a long decimal fraction.
        String s = "<table style='width:100%;height:90%'>"
                +"<td style=\"max-width:"+width+"px;\"><div align =\"center\" class=\"ui-name\" style=\"margin-top: "+(0.07*width)+"px;\">"
                +node.getInnerHtml()
                +"</div></td></tr><tr align='right'><td>"
                +getVUnitLink(dMmodel)//虚拟组织链接
                +"</td></tr>"
                +"</table>";
        node.setInnerHtml(innerHtml);
        node.setInnerHtml(s);
    }

    /**
     * Adds one link icon for each virtual unit tied to the department, separated by &nbsp;. An
     * empty id or an empty list yields a single &nbsp;, so the cell always has content.
     */
    private static String getVUnitLink(DepartmentModel dMmodel){
        StringBuilder sb = new StringBuilder();
        if(!UtilString.isEmpty(dMmodel.getId())){
            List<VUnitModel> units = VCompanyCache.getRDeptList(dMmodel);
            for(int i=0;i<units.size();i++){
                VUnitModel vUnit = units.get(i);
                // Id and name are escaped for a JavaScript string first and for HTML second,
                // because the onclick value is decoded as an HTML attribute before it runs as
                // script. The title only needs HTML escaping.
                sb.append("<a href='#' onclick = \"showVORGHome(frmMain,'"+cv(js(String.valueOf(vUnit.getId())))+"','"+cv(js(vUnit.getName()))+"');return false;\" title = \"虚拟组织："+cv(vUnit.getName())+"\">"
                        + "<img src='../apps/_bpm.platform/img/model/org-1.gif'>"
                        + "</a>");
                // A separator goes only between icons, so three units give icon, &nbsp;, icon,
                // &nbsp;, icon.
                if (i != units.size() - 1) sb.append("&nbsp;");
            }
        }
        return sb.length() == 0 ? "&nbsp;" : sb.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities, so the result fits element content
     * and quoted attributes; for example a&b<c becomes a&amp;b&lt;c. Null gives an empty string.
     */
    private static String cv(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String js(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '&': sb.append("\\u0026"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    @Override
    public void personalizeOrgChartNode(OrgChartNode node, VUnitModel cModel, VDeptModel dMmodel, Hashtable parmas) {
        node.setStyle("white-space", "nowrap");
        node.setStyle("text-overflow", "ellipsis");
        node.setStyle("overflow", "hidden");
        node.setStyle("font-family", "Arial");
        if (node.isRootNode()) {
            node.setStyle("background", "url(../aws_img/bk05.gif)");
        } else if (node.isLeafNode()) {
            node.setStyle("background", "url(../aws_img/bk03.gif)");
        } else {
            node.setStyle("background", "url(../aws_img/bk04.gif)");
        }
        // Line height equals block height, which keeps a single line of text vertically centered.
        node.setStyle("line-height", node.getBlockHeight() + "px");
        int width = node.getBlockWidth();
        if (width > 100 && width <= 150) {
            node.setStyle("font-size", "14px");
        } else if (width > 150 && width <= 200) {
            node.setStyle("font-size", "16px");
        } else if (width > 200 && width <= 250) {
            node.setStyle("font-size", "18px");
        } else if (width > 250) {
            node.setStyle("font-size", "20px");
        }
        // Unlike the company overload, no virtual unit link row is added.
        String innerHtml = "<div style='padding:0 2px 0 2px;'>" + node.getInnerHtml() + "</div>";
        node.setInnerHtml(innerHtml);
    }
}
