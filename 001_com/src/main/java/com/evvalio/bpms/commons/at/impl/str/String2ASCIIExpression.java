/*
 * Resolves @ascii by writing the decimal value of each char, separated by single spaces; @char
 * reads this format back.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @ascii(*str)：每个字符的十进制编码，空格隔开，如AB为65 66
 */
public class String2ASCIIExpression extends AbstExpression {

	public String2ASCIIExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String str = getParameter(expression, 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// Values are UTF-16 units, so a character outside the Basic Multilingual Plane gives
			// two numbers, and an empty input gives "".
			sb.append((int) str.charAt(i));
		}
		return sb.toString();
	}
}
