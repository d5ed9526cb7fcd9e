/*
 * Draws the next value of a named counter from Sequence and can left-pad it, while subclasses
 * change only the stored counter name through getSequenceName.
 */
package com.evvalio.bpms.commons.at.impl.sequence;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.Sequence;

/**
 * @sequence(varName,padLen,padStr)：序列varName的下一个值(SYS_SEQUENCE)。未给出varName时为上下文的流程组Id；
 * 给出padLen时不足长度的值在左侧补充padStr(默认0)，如padLen为5时42为00042
 */
public class SequenceExpression extends AbstExpression {

	public SequenceExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String name = getParameter(expression, 1).trim();
		if (name.length() == 0) {
			// A missing name defaults to the process group id, taken from the context's process
			// instance first and from its definition second.
			if (getAtContext().getProcessInstance() != null) {
				name = getAtContext().getProcessInstance().getProcessGroupId();
			} else if (getAtContext().getProcessDefinition() != null) {
				name = getAtContext().getProcessDefinition().getProcessGroupId();
			}
		}
		if (name == null || name.length() == 0) {
			// With neither a name nor a process group, evaluation fails with an exception instead
			// of returning text.
			throw new IllegalArgumentException("未指定序列名，上下文中也没有流程");
		}
		long value = Sequence.nextValue(getSequenceName(name));
		return pad(String.valueOf(value), getParameter(expression, 2).trim(), getParameter(expression, 3));
	}

	/**
	 * The name the counter is stored under; the yearly and monthly sequences add their period
	 */
	protected String getSequenceName(String varName) {
		return varName;
	}

	private static String pad(String value, String padLen, String padStr) {
		if (padLen.length() == 0) {
			return value;
		}
		// A non-numeric padLen makes parseInt throw NumberFormatException.
		int len = Integer.parseInt(padLen);
		if (padStr.length() == 0) {
			padStr = "0";
		}
		StringBuilder fill = new StringBuilder();
		while (fill.length() + value.length() < len) {
			fill.append(padStr);
		}
		// A multi-character padStr can overshoot, so the fill is cut back: padLen 5, padStr "ab"
		// and value 42 give "aba42", and a value already longer than padLen comes back unchanged.
		if (fill.length() + value.length() > len) {
			fill.setLength(Math.max(0, len - value.length()));
		}
		return fill + value;
	}
}
