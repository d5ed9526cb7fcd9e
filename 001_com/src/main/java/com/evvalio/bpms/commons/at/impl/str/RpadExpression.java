/*
 * Resolves @rpad by right-filling the first parameter with repeated copies of padStr up to len
 * characters. The second parameter must parse as an integer after trimming.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @rpad(*str,*len,padStr)：长度为len的字符串，不足时在右侧补充padStr(默认0)，超长时截取左侧len个字符
 */
public class RpadExpression extends AbstExpression {

	public RpadExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String str = getParameter(expression, 1);
		int len = Integer.parseInt(getParameter(expression, 2).trim());
		String padStr = getParameter(expression, 3);
		if (padStr.length() == 0) {
			padStr = "0";
		}
		// A string as long as len or longer is cut to its first len characters. A negative len
		// gives an empty string.
		if (str.length() >= len) {
			return str.substring(0, Math.max(0, len));
		}
		StringBuilder fill = new StringBuilder();
		while (fill.length() < len - str.length()) {
			fill.append(padStr);
		}
		// Overshoot from the last copy of padStr is cut off. Example: str "7", len 4, padStr "ab"
		// gives fill "aba" and result "7aba".
		fill.setLength(len - str.length());
		return str + fill;
	}
}
