/*
 * Renders the bottom region as a Dojo dijit ContentPane with a fixed id and a 100px default
 * height, wrapping a placeholder token for the pane's body.
 */
package com.evvalio.bpms.dw.exec.layout.contentpane;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;

public class Bottom extends AbstractContentPane {
	public Bottom(DataView view) {
		super(view);
		this.region = "bottom";
		this.style = "height:100px;";
	}

	@Override
	public String toString(UserContext me) {
		StringBuffer sb = new StringBuffer();
		sb.append("<div dojoType=\"dijit.layout.ContentPane\"");
		sb.append(" id=\"DataWindow_Bottom_Container\"");
		sb.append(" region=\"").append(this.region).append("\"");
		sb.append(" style=\"").append(this.style).append("\"");
		// splitter stays false here, because this constructor keeps the base default.
		sb.append(" splitter=\"").append(this.splitter).append("\"");
		sb.append(" gutter=\"false\"");
		sb.append(">");

		sb.append("<#ContentPaneBottom>");
		sb.append("</div>\n");
		return sb.toString();
	}
}
