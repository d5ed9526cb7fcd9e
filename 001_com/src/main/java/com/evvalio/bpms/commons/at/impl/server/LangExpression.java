/*
 * Resolves @lang from the current operator's user context. When there is no context, or the
 * context holds no language, it falls back to the platform default language, so a null language
 * never reaches the caller.
 */
package com.evvalio.bpms.commons.at.impl.server;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

/**
 * @lang：当前操作者的界面语言名称；没有操作者时为平台默认语言
 */
public class LangExpression extends AbstExpression {

	public LangExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		UserContext me = getAtContext().getUserContext();
		if (me == null || me.getLanguage() == null) {
			return SDK.getPlatformAPI().getDefaultLanguage();
		}
		return me.getLanguage();
	}
}
