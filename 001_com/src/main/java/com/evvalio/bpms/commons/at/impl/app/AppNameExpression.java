/*
 * Returns the name of an app for @getAppName, falling back to the app of the context's process
 * definition when no id is given.
 */
package com.evvalio.bpms.commons.at.impl.app;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.sdk.local.SDK;

/**
 * @getAppName(appId)：应用的名称；未给出appId时为上下文流程所在的应用；应用不存在时为空
 */
public class AppNameExpression extends AbstExpression {

	public AppNameExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String appId = getParameter(expression, 1).trim();
		// With no argument and no process definition, appId stays empty and the result is ""
		// without calling the SDK. An unknown id also gives "".
		if (appId.length() == 0 && getAtContext().getProcessDefinition() != null) {
			appId = getAtContext().getProcessDefinition().getAppId();
		}
		AppContext app = appId.length() == 0 ? null : SDK.getAppAPI().getAppContext(appId);
		return app == null ? "" : app.getName();
	}
}
