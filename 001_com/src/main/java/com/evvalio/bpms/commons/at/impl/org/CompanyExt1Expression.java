/*
 * Yields extension field 1 of the company that OrgContext resolves; the base class gives an empty
 * string when the company or the field is missing.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.CompanyModel;

/**
 * 单位的扩展字段1的值
 */
public class CompanyExt1Expression extends AbstCompanyExpression {

	public CompanyExt1Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(CompanyModel model) {
		return model.getExt1();
	}
}
