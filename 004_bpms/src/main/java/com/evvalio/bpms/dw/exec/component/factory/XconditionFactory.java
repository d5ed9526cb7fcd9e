/*
 * Builds the condition-template component for a data window, giving the mobile variant to a mobile
 * user on a type with mobile display support and the desktop XCondition otherwise.
 */
package com.evvalio.bpms.dw.exec.component.factory;

import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.XCondition;
import com.evvalio.bpms.dw.exec.component.mobile.searcher.XconditionMobile;
import com.evvalio.bpms.server.UserContext;

public class XconditionFactory {
	/***
	 * 实例化数据窗口条件模板
	 * 
	 * @param me
	 *            用户信息
	 * @param awsdw
	 *            数据窗口模型
	 * @return 数据窗口条件模板
	 */
	public static XCondition createModel(UserContext me, DWModel awsdw) {
		// Being mobile is not sufficient; the data window type check must also pass for the mobile
		// variant.
		if(DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(awsdw.getDwType()))
			return new XconditionMobile(me);
		else
			return new XCondition(me);
	}
}
