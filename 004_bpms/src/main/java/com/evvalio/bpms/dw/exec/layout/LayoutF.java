/*
 * Renders a print-capable variant with empty top, left, right and bottom regions. When the data
 * window is printing, the center starts with a print button whose tooltip is localised for the
 * user and whose click calls DWPrint(). The rest of the center is LayoutA's center markup for the
 * same user, view and data window.
 */
package com.evvalio.bpms.dw.exec.layout;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;

public class LayoutF extends AbstractLayout {

	public LayoutF(UserContext me, DataView view, DataWindow dw) {
		super(me,view,dw);
	}

	/**
	 * 获取上部布局页面显示代码
	 */
	@Override
	public String getTop() {
		return "";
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
		StringBuilder v=new StringBuilder();
		// The tooltip text "打印" is looked up in the "_bpm.portal" resources for the user's
		// language.
		if (dw.isPrinting()) {
			v.append("<div  class='printDiv'");

			v.append("'><div id='DWprintDiv' ");
			v.append("awsui-qtip='");
			v.append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "打印"));
			v.append("' onclick='DWPrint();' class='awsui-iconfont' style='font-size:16px;color:#43A047'>&#xe7b1;</div></div>");
		}
		// A new LayoutA is built on each call with the same context, and its center HTML is
		// appended after the optional print button.
		v.append(new LayoutA(me,view,dw).getCenter());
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
