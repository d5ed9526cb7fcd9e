/*
 * Keeps a separate counter for each calendar month by adding an underscore and the current yyyyMM,
 * in the server's default time zone, to the name given to Sequence.
 */
package com.evvalio.bpms.commons.at.impl.sequence;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @sequenceMonth(varName,padLen,padStr)：序列varName的月份值，每月重新从1计数；参数同@sequence
 */
public class SequenceMonthExpression extends SequenceExpression {

	public SequenceMonthExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getSequenceName(String varName) {
		return varName + "_" + new SimpleDateFormat("yyyyMM").format(new Date());
	}
}
