/*
 * Base for formulas that read one field of the company which OrgContext resolves from arguments 1
 * and 2. execute builds the context, and each subclass only maps the company model to a string in
 * getValue.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.CompanyModel;

/**
 * The company formulas @name(contextType,contextId): a value of the company of the org context (see
 * OrgContext), empty when there is none.
 */
public abstract class AbstCompanyExpression extends AbstExpression {

	public AbstCompanyExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	protected abstract String getValue(CompanyModel model);

	@Override
	public String execute(String expression) {
		CompanyModel model = new OrgContext(getAtContext(), getParameter(expression, 1), getParameter(expression, 2)).getCompany();
		if (model == null) {
			return "";
		}
		String v = getValue(model);
		// A null field becomes an empty string, as a missing company does above, so these formulas
		// never yield null.
		return v == null ? "" : v;
	}
}
