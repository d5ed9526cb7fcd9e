/*
 * Keeps a separate counter for each calendar year by adding an underscore and the current yyyy, in
 * the server's default time zone, to the name given to Sequence.
 */
package com.evvalio.bpms.commons.at.impl.sequence;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @sequenceYear(varName,padLen,padStr)：序列varName的年度值，每年重新从1计数；参数同@sequence
 */
public class SequenceYearExpression extends SequenceExpression {

	public SequenceYearExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getSequenceName(String varName) {
		return varName + "_" + new SimpleDateFormat("yyyy").format(new Date());
	}
}
