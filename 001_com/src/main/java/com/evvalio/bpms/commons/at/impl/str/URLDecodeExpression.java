/*
 * Resolves @urlDecode with URLDecoder in UTF-8, which turns "+" into a space and throws
 * IllegalArgumentException on a malformed percent sequence. The parameter is not trimmed.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * @urlDecode(*str)：将URL编码(utf-8)解码成字符串
 */
public class URLDecodeExpression extends AbstExpression {

	public URLDecodeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return URLDecoder.decode(getParameter(expression, 1), StandardCharsets.UTF_8);
	}
}
