/*
 * Renders the mobile free-text search box for an XCondition as a single input tag, using its
 * title, placeholder and id.
 */
package com.evvalio.bpms.dw.exec.component.mobile.searcher;

import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.exec.component.XCondition;
import com.evvalio.bpms.server.UserContext;

public class XconditionMobile extends XCondition {

	public XconditionMobile(UserContext me) {
		super(me);
	}
	
	/**
	 * 输出搜索输入框HTML
	 * @return
	 */
	@Override
	public  String toString(){
		// Runs the customize-component event first so that handlers can change visibility, title
		// or placeholder before they are read below.
		DataWindowEvent.executeCustomizeComponentEvent(me, this);
		// A hidden component renders as the empty string rather than null, so callers can
		// concatenate the result directly.
		if(!this.getIsShow()){
			return "";
		}
		StringBuffer xCondition = new StringBuffer();
		xCondition.append("<input type='text' title='"+escapeHtml(this.getxTitleText())+"' placeHolder='"+escapeHtml(this.getxPlaceHoldText())+"'");
		xCondition.append(" id=\"").append(escapeHtml(getId())).append("\" name=\"xcond\"  class=\"awsui-input\" ");
		xCondition.append("/>");
		return xCondition.toString();
	}

	/**
	 * Replaces ampersand first so the entities added afterwards are not escaped a second time;
	 * null is returned unchanged.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
