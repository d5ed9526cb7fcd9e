/*
 * Renders the top header div around a placeholder token, adding the xpages class when the URL
 * config asks for it.
 */
package com.evvalio.bpms.dw.exec.layout.contentpane;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;

public class Top extends AbstractContentPane {
	public Top(DataView view) {
		super(view);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public String toString(UserContext me) {
		StringBuffer sb = new StringBuffer();
		//是否xpages
		boolean isXpages = ((HashMap)this.view.getDw().getExtendParams().get("urlConfig")).get("xpages")!=null;
		sb.append("<div id=\"simple-head\" style=\"background:#fff;\"  ").append((isXpages?"class='xpages'":""))
		  .append(">");
		sb.append("<#ContentPaneTop>");

		sb.append("</div>");
		return sb.toString();
	}
}
