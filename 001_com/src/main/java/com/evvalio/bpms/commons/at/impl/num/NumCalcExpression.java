/*
 * Evaluates an arithmetic expression by recursive descent. execute rejoins all arguments into one
 * text with the commas removed, Parser reads it left to right keeping its place in pos, and any
 * text left after the outermost sum is an error. Precedence comes from the call nesting, sum over
 * product over factor, so 2+3*4 gives 14.
 */
package com.evvalio.bpms.commons.at.impl.num;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import java.math.BigDecimal;
import java.math.MathContext;

/**
 * @calc(*expression)：算术表达式(+ - * / 括号)的结果，如((10+2)/2)+19.5为25.5
 */
public class NumCalcExpression extends AbstExpression {

	public NumCalcExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String text = getExpressionText(expression);
		Parser p = new Parser(text);
		BigDecimal v = p.parseSum();
		p.skipBlanks();
		// Text that stops parseSum, such as the ) in 1+2), is reported here with a 1-based
		// position, character 4 in that case.
		if (p.pos < text.length()) {
			throw new IllegalArgumentException("表达式[" + text + "]在第" + (p.pos + 1) + "个字符处有误");
		}
		return NumUtil.toText(v);
	}

	/**
	 * The whole argument text: an expression has no commas, so all arguments are taken together
	 */
	private String getExpressionText(String expression) {
		StringBuilder sb = new StringBuilder(getParameter(expression, 1));
		for (int i = 2; getParameter(expression, i).length() > 0; i++) {
			sb.append(',').append(getParameter(expression, i));
		}
		// Joining stops at the first empty argument, and every comma is dropped, so 1,000+1 gives
		// 1001.
		return sb.toString().replace(",", "");
	}

	/**
	 * sum := product (('+'|'-') product)*; product := factor (('*'|'/') factor)*;
	 * factor := ('+'|'-') factor | number | '(' sum ')'
	 */
	private static class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		void skipBlanks() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		BigDecimal parseSum() {
			BigDecimal v = parseProduct();
			while (true) {
				skipBlanks();
				if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
					// Operators of one level fold from the left, so 10-3-2 gives 5, not 9.
					char op = text.charAt(pos++);
					BigDecimal r = parseProduct();
					v = op == '+' ? v.add(r) : v.subtract(r);
				} else {
					return v;
				}
			}
		}

		BigDecimal parseProduct() {
			BigDecimal v = parseFactor();
			while (true) {
				skipBlanks();
				if (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
					char op = text.charAt(pos++);
					BigDecimal r = parseFactor();
					if (op == '*') {
						v = v.multiply(r);
					} else {
						if (r.signum() == 0) {
							throw new IllegalArgumentException("除数不能为0");
						}
						// DECIMAL64 keeps 16 significant digits, so 1/3 gives 0.3333333333333333
						// instead of the ArithmeticException an exact divide throws for a
						// non-terminating result.
						v = v.divide(r, MathContext.DECIMAL64);
					}
				} else {
					return v;
				}
			}
		}

		BigDecimal parseFactor() {
			skipBlanks();
			if (pos >= text.length()) {
				throw new IllegalArgumentException("表达式[" + text + "]不完整");
			}
			char c = text.charAt(pos);
			// Signs recurse, so --5 gives 5 and -(2+3) gives -5.
			if (c == '+' || c == '-') {
				pos++;
				BigDecimal v = parseFactor();
				return c == '-' ? v.negate() : v;
			}
			if (c == '(') {
				pos++;
				BigDecimal v = parseSum();
				skipBlanks();
				if (pos >= text.length() || text.charAt(pos) != ')') {
					throw new IllegalArgumentException("表达式[" + text + "]缺少右括号");
				}
				pos++;
				return v;
			}
			int start = pos;
			// Digits and dots are collected as they come and BigDecimal validates them, so 1.2.3
			// throws NumberFormatException.
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			if (start == pos) {
				throw new IllegalArgumentException("表达式[" + text + "]在第" + (pos + 1) + "个字符处有误");
			}
			return new BigDecimal(text.substring(start, pos));
		}
	}
}
