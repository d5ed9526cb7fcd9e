/*
 * Builds the button bar for a data window, returning the mobile toolbar for a mobile user on a
 * type that supports mobile display, else the desktop Toolbar.
 */
package com.evvalio.bpms.dw.exec.component.factory;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.Toolbar;
import com.evvalio.bpms.dw.exec.component.mobile.ToolbarMobile;
import com.evvalio.bpms.server.UserContext;

public class ToolbarFactory {
	/***
	 * 实例化数据窗口按钮条
	 * 
	 * @param me
	 *            用户信息
	 * @param awsdw
	 *            数据窗口模型
	 * @return 数据窗口按钮条
	 */
	public static Toolbar createModel(UserContext me, DWModel awsdw) {

		// The type check also applies to mobile users, who get the desktop Toolbar when it fails.
		if (DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(awsdw.getDwType()))
			return new ToolbarMobile(me);
		else
			return new Toolbar(me);
	}
}
