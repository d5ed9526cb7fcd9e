/*
 * Builds the toolbar button component for a data window, picking the mobile variant only for a
 * mobile user whose data window type supports mobile display, else the desktop Button.
 */
package com.evvalio.bpms.dw.exec.component.factory;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.Button;
import com.evvalio.bpms.dw.exec.component.mobile.toolbar.ButtonMobile;
import com.evvalio.bpms.server.UserContext;

public class ButtonFactory {
	/***
	 * 实例化数据窗口按钮
	 * 
	 * @param me
	 *            用户信息
	 * @param awsdw
	 *            数据窗口模型
	 * @return 数据窗口按钮
	 */
	public static Button createModel(UserContext me,DWModel awsdw) {
		// Both checks must pass: a mobile user on an unsupported data window type still gets the
		// desktop Button.
		if(DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(awsdw.getDwType()))
			return new ButtonMobile(me);
		else
			return new Button(me);
	}
}
