/*
 * Resolves @char by splitting the trimmed parameter on runs of whitespace and appending the
 * character for each decimal code, in order.
 */
package com.evvalio.bpms.commons.at.impl.str;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @char(*ascii)：空格隔开的十进制编码所对应的字符串，@ascii的反向
 */
public class ASCII2StringExpression extends AbstExpression {

	public ASCII2StringExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		StringBuilder sb = new StringBuilder();
		for (String code : getParameter(expression, 1).trim().split("\\s+")) {
			if (code.length() > 0) {
				// The cast keeps only the low 16 bits, so 65601 gives the same character as 65. A
				// token that is not a decimal integer throws NumberFormatException.
				sb.append((char) Integer.parseInt(code));
			}
		}
		return sb.toString();
	}
}
