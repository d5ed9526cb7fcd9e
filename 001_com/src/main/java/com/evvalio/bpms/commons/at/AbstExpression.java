package com.evvalio.bpms.commons.at;

import java.util.ArrayList;
import java.util.List;

/**
 * One @formula evaluation. The script engine creates the expression with the context and the
 * formula text (e.g. "@nextDate(2020-02-28)", inner formulas already replaced by their values) and
 * calls execute with that text; the expression reads its arguments with getParameter.
 */
public abstract class AbstExpression {

	private ExpressionContext atContext;
	private String expressionValue;
	private List<String> parameters;

	public AbstExpression(ExpressionContext atContext, String expressionValue) {
		this.atContext = atContext == null ? new ExpressionContextImpl() : atContext;
		this.expressionValue = expressionValue;
	}

	/**
	 * The value of the formula text, never null (an empty string for nothing)
	 */
	public abstract String execute(String expression);

	public ExpressionContext getAtContext() {
		return atContext;
	}

	/**
	 * The arguments the script engine split and evaluated; used when getParameter is asked for the
	 * text the expression was created for, so that values holding commas stay whole.
	 */
	void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * The index-th argument (from 1) of a formula text: "@substring(abc,1,2)" gives "abc" for 1.
	 * An argument wholly wrapped in single or double quotes is given without them. A missing
	 * argument gives an empty string.
	 */
	public String getParameter(String expression, int index) {
		List<String> list;
		if (parameters != null && expression != null && expression.equals(expressionValue)) {
			list = parameters;
		} else {
			list = parseParameters(expression);
		}
		if (index < 1 || index > list.size()) {
			return "";
		}
		String p = list.get(index - 1);
		return p == null ? "" : unquote(p);
	}

	private static String unquote(String p) {
		String t = p.trim();
		if (t.length() >= 2) {
			char first = t.charAt(0);
			if ((first == '\'' || first == '"') && t.charAt(t.length() - 1) == first) {
				return t.substring(1, t.length() - 1);
			}
		}
		return p;
	}

	/**
	 * The arguments between the first "(" and its closing ")", split at the commas that stand
	 * outside parentheses and quotes.
	 */
	static List<String> parseParameters(String expression) {
		List<String> list = new ArrayList<String>();
		if (expression == null) {
			return list;
		}
		int open = expression.indexOf('(');
		if (open < 0) {
			return list;
		}
		int close = AtScriptEngine.findClose(expression, open);
		if (close < 0) {
			close = expression.length();
		}
		return AtScriptEngine.splitArguments(expression.substring(open + 1, close));
	}
}
