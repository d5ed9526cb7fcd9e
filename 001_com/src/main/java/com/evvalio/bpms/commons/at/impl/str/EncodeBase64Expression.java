/*
 * Resolves @encode by taking the parameter's UTF-8 bytes and encoding them with the basic Base64
 * encoder, without line breaks. The parameter is not trimmed, so leading and trailing spaces are
 * encoded too.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * @encode(*str)：将字符串(UTF-8)编码成Base64
 */
public class EncodeBase64Expression extends AbstExpression {

	public EncodeBase64Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		return Base64.getEncoder().encodeToString(getParameter(expression, 1).getBytes(StandardCharsets.UTF_8));
	}
}
