/*
 * Returns the device type recorded in the current user context of the expression.
 */
package com.evvalio.bpms.commons.at.impl.server;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.server.UserContext;

/**
 * @deviceType：当前操作者使用的设备类型(pc、mobile、tablet)
 */
public class DeviceTypeExpression extends AbstExpression {

	public DeviceTypeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		UserContext me = getAtContext().getUserContext();
		if (me == null) {
			return "";
		}
		// A missing user context and a missing device type both give empty text, so callers never
		// receive null.
		return me.getDeviceType() == null ? "" : me.getDeviceType();
	}
}
