/*
 * Yields the id of the company that OrgContext resolves from arguments 1 and 2, or an empty string
 * when there is none.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.CompanyModel;

/**
 * 单位的Id
 */
public class CompanyIdExpression extends AbstCompanyExpression {

	public CompanyIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(CompanyModel model) {
		return model.getId();
	}
}
