/*
 * Resolves @decode by trimming the parameter, decoding it with the basic Base64 decoder and
 * reading the bytes as UTF-8.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * @decode(*str)：将Base64解码成字符串(UTF-8)
 */
public class DecodeBase64Expression extends AbstExpression {

	public DecodeBase64Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		// The basic decoder throws IllegalArgumentException on characters outside the alphabet,
		// inner line breaks included; invalid UTF-8 bytes become U+FFFD.
		return new String(Base64.getDecoder().decode(getParameter(expression, 1).trim()), StandardCharsets.UTF_8);
	}
}
