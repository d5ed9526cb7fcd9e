/*
 * Resolves @substring from a start position and a count of characters. Both values are trimmed,
 * must parse as integers when not empty, and are clamped to the string's bounds.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @substring(*str,begin,end)：从位置begin(从0起，默认0)开始截取长度为end的子串；未给出end时截取到末尾
 */
public class SubstringExpression extends AbstExpression {

	public SubstringExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String str = getParameter(expression, 1);
		String b = getParameter(expression, 2).trim();
		String l = getParameter(expression, 3).trim();
		int begin = b.length() == 0 ? 0 : Math.max(0, Integer.parseInt(b));
		if (begin >= str.length()) {
			return "";
		}
		// The third parameter is a length, not an end index. Example: "abcdef" with 2 and 3 gives
		// begin 2 and end min(6, 5) = 5, so "cde". A negative length gives "".
		int end = l.length() == 0 ? str.length() : Math.min(str.length(), begin + Math.max(0, Integer.parseInt(l)));
		return str.substring(begin, end);
	}
}
