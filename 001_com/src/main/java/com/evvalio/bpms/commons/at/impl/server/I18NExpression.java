/*
 * Looks up a translated text by key and app id through the app API, in a language that is given or
 * else inferred.
 */
package com.evvalio.bpms.commons.at.impl.server;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

/**
 * @i18n(*key,*appId,lang)：应用appId中键key的多语言值；未给出lang时为当前操作者的语言
 */
public class I18NExpression extends AbstExpression {

	public I18NExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String key = getParameter(expression, 1).trim();
		String appId = getParameter(expression, 2).trim();
		String lang = getParameter(expression, 3).trim();
		if (lang.length() == 0) {
			UserContext me = getAtContext().getUserContext();
			// Without an explicit lang, the current user's language is used, or the platform
			// default when there is no user or the user has no language set.
			lang = me != null && me.getLanguage() != null ? me.getLanguage() : SDK.getPlatformAPI().getDefaultLanguage();
		}
		String v = SDK.getAppAPI().i18NValue(appId, lang, key);
		return v == null ? "" : v;
	}
}
