/*
 * Renders the right (trailing) region as a plain div with a fixed id, a 200px default width and a
 * placeholder token for its body.
 */
package com.evvalio.bpms.dw.exec.layout.contentpane;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;

public class Right extends AbstractContentPane {
	public Right(DataView view) {
		super(view);
		this.region = "trailing";
		this.style = "width:200px;";
	}

	@Override
	public String toString(UserContext me) {
		StringBuffer sb = new StringBuffer();
		// Unlike Bottom, this div has no dojoType attribute, though the layout attributes are
		// written the same way.
		sb.append("<div ");
		sb.append(" id=\"DataWindow_Right_Container\"");
		sb.append(" region=\"").append(this.region).append("\"");
		sb.append(" style=\"").append(this.style).append("\"");
		sb.append(" splitter=\"").append(this.splitter).append("\"");
		sb.append(" gutter=\"false\"");
		sb.append(">");
		sb.append("<#ContentPaneRight>");
		sb.append("</div>\n");
		return sb.toString();
	}
}
