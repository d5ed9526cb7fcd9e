/*
 * Base for formulas that read one field of the department which OrgContext resolves from arguments
 * 1 and 2. execute finds the department, and each subclass only maps the model to a string in
 * getValue.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.DepartmentModel;

/**
 * The department formulas @name(contextType,contextId): a value of the department of the org context (see
 * OrgContext), empty when there is none.
 */
public abstract class AbstDepartmentExpression extends AbstExpression {

	public AbstDepartmentExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	protected abstract String getValue(DepartmentModel model);

	@Override
	public String execute(String expression) {
		DepartmentModel model = new OrgContext(getAtContext(), getParameter(expression, 1), getParameter(expression, 2)).getDepartment();
		if (model == null) {
			return "";
		}
		String v = getValue(model);
		// A null from getValue becomes an empty string, the same result as when there is no
		// department at all.
		return v == null ? "" : v;
	}
}
