/*
 * Renders the left navigation area: a placeholder token, followed by a hidden container that holds
 * a tree search box and an empty tree list.
 */
package com.evvalio.bpms.dw.exec.layout.contentpane;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;

public class Left extends AbstractContentPane {
	public Left(DataView view) {
		super(view);
		this.region = "leading";
		this.style = "width:200px;";
		this.splitter = true;
	}

	@Override
	public String toString(UserContext me) {
		StringBuffer sb = new StringBuffer();
		// The placeholder comes before the hidden div, not inside it, unlike the other panes.
		sb.append("<#ContentPaneLeft>");
		
		sb.append("<div id=\"simple-left\" style=\"display:none;\">\n");
		
		sb.append("<div class=\"DW_nav").append(" scheme_navtree_defaultcolor").append("\"");
		sb.append(" id=\"DataWindow_Left_Container\"");

		sb.append(">");
		sb.append("<div id=\"dw_tree_searcherDiv\" class=\"tree-searcher\">");
		// Tooltip and placeholder texts are looked up in the _bpm.portal bundle by their literal
		// keys.
		sb.append("<span class=\"tree-reset\" title=\"").append(I18nRes.findValue("_bpm.portal", "重置")).append("\"></span>");
		sb.append("<span class=\"tree-search\" title=\"").append(I18nRes.findValue("_bpm.portal", "搜索")).append("\"></span>");
		sb.append("<input  id=\"dw_tree_searcherInput\"  class=\"tree-searcher-input\" placeholder=\"").append(I18nRes.findValue("_bpm.portal", "搜索")).append("\" /></div>");
		sb.append("<ul id=\"tree\"></ul>");
		sb.append("</div>\n");
		sb.append("</div>\n");
		return sb.toString();
	}
}
