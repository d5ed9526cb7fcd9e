/*
 * Resolves @urlEncode with URLEncoder's form encoding, which writes spaces as "+". An empty
 * charset parameter means UTF-8.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * @urlEncode(*str,charset)：将字符串以URL编码，字符集默认为utf-8
 */
public class URLEncodeExpression extends AbstExpression {

	public URLEncodeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String charset = getParameter(expression, 2).trim();
		try {
			return URLEncoder.encode(getParameter(expression, 1), charset.length() == 0 ? "UTF-8" : charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name is rethrown as IllegalArgumentException naming the charset,
			// so callers see one exception type.
			throw new IllegalArgumentException("不支持的字符集[" + charset + "]");
		}
	}
}
